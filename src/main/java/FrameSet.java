import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The picture effects draw from: a row of plain coloured cells built at run time (placeholder
 * art), drawn by source region either as is or scaled in percent with nearest-neighbour pixels,
 * since MIDP cannot scale images.
 */
public final class FrameSet {
   private Image image;

   /** Reads u8 cell width, u8 cell height, u8 cell count, then one ARGB int a cell. */
   public FrameSet(DataInputStream stream) throws IOException {
      int cellWidth = stream.readUnsignedByte();
      int cellHeight = stream.readUnsignedByte();
      int cellCount = stream.readUnsignedByte();
      int width = cellWidth * cellCount;
      int[] colours = new int[cellCount];
      for (int lcv = 0; lcv < cellCount; lcv++) {
         colours[lcv] = stream.readInt();
      }
      int[] pixels = new int[width * cellHeight];
      for (int lcv = 0; lcv < pixels.length; lcv++) {
         // x is lcv % width and its cell is x / cellWidth: cells 4 wide, 3 of them, x 9 is cell 2.
         pixels[lcv] = colours[lcv % width / cellWidth];
      }
      // Width and height must both be positive for createRGBImage; the colours' alpha is used.
      image = Image.createRGBImage(pixels, width, cellHeight, true);
   }

   public final void draw(Graphics graphics, int x, int y, int srcX, int srcY, int srcW, int srcH, int anchor) {
      // 0 is Sprite.TRANS_NONE of lcdui.game (the game's own Sprite class hides that name).
      graphics.drawRegion(image, srcX, srcY, srcW, srcH, 0, x, y, anchor);
   }

   public final void draw(Graphics graphics, int x, int y, int srcX, int srcY, int srcW, int srcH, int scaleX, int scaleY, int anchor) {
      // srcW 10 at 150 percent is 15 pixels wide.
      int width = srcW * scaleX / 100;
      int height = srcH * scaleY / 100;
      // A scale that rounds a side down to 0 draws nothing.
      if (width <= 0 || height <= 0) {
         return;
      }
      int[] source = new int[srcW * srcH];
      // The source region must lie inside the image, or getRGB throws.
      image.getRGB(source, 0, srcW, srcX, srcY, srcW, srcH);
      int[] scaled = new int[width * height];
      for (int lcv = 0; lcv < height; lcv++) {
         // Nearest source row: srcH 10 drawn 15 high maps row 7 to 70 / 15 = 4.
         int row = lcv * srcH / height * srcW;
         for (int lcv1 = 0; lcv1 < width; lcv1++) {
            scaled[lcv * width + lcv1] = source[row + lcv1 * srcW / width];
         }
      }
      // An image rather than drawRGB: MicroEmulator's drawRGB ignores translation, clip and
      // alpha, and throws past the screen's edge.
      graphics.drawImage(Image.createRGBImage(scaled, width, height, true), x, y, anchor);
   }
}
