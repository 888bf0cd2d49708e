import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/** STUB skeleton: replaced by the real class. */
public final class FrameSet {
   public FrameSet(DataInputStream stream) throws IOException {
   }

   public final void draw(Graphics graphics, int x, int y, int srcX, int srcY, int srcW, int srcH, int anchor) {
   }

   public final void draw(Graphics graphics, int x, int y, int srcX, int srcY, int srcW, int srcH, int scaleX, int scaleY, int anchor) {
   }
}
