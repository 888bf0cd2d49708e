import java.io.DataInputStream;
import java.io.IOException;

/** STUB skeleton: replaced by the real class. */
public final class AnimationDef {
   public int frameSetIndex;

   public AnimationDef(DataInputStream stream) throws IOException {
   }

   public final int valueAt(int channel, int life, int initialLife) {
      return 0;
   }
}
