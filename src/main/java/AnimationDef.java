import java.io.DataInputStream;
import java.io.IOException;

/**
 * How an effect looks as it ages: the frame set it draws from and six channels (source x, y,
 * width, height, scale x, scale y in percent), each moving in a straight line from its start
 * value at full life to its end value at life 0.
 */
public final class AnimationDef {
   public int frameSetIndex;
   // Start and end value of each channel in turn
   private short[] values = new short[12];

   /** Reads u8 frame set index, then a short start and a short end value for each channel. */
   public AnimationDef(DataInputStream stream) throws IOException {
      frameSetIndex = stream.readUnsignedByte();
      for (int lcv = 0; lcv < 12; lcv++) {
         values[lcv] = stream.readShort();
      }
   }

   public final int valueAt(int channel, int life, int initialLife) {
      // Effect keeps lives in bytes and reads them back masked with 255.
      life &= 255;
      // initialLife must not end up 0 after the mask, or the division below fails.
      initialLife &= 255;
      int start = values[channel << 1];
      // Start 0, end 100, initialLife 40, life 10: 0 + 100 * 30 / 40 = 75.
      return start + (values[(channel << 1) + 1] - start) * (initialLife - life) / initialLife;
   }
}
