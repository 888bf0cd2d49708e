import javax.microedition.lcdui.Graphics;

/** STUB skeleton: replaced by the real class. */
public final class Renderer {
   public static void init() {
   }

   public static Renderer create(int bank, int mode, int variant) {
      return new Renderer();
   }

   public static void reset() {
   }

   public final void step(Sprite sprite, int animation, int frame) {
   }

   public final void drawFrame(Graphics graphics, int x, int y, int animation, int frame, int width, int mode, int variant, int layer) {
   }

   public final void applyRender(int key, int mode) {
   }

   public final int frameValue(int animation, int frame) {
      return 0;
   }

   public final int frameFlags(int animation, int frame) {
      return 0;
   }

   public final short attributeOf(int index, int a, int b) {
      return 0;
   }

   public final int getFrameCount() {
      return 0;
   }
}
