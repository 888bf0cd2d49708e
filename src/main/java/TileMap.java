import javax.microedition.lcdui.Graphics;

/** STUB skeleton: replaced by the real class. */
public final class TileMap {
   public int scrollX;
   public int scrollY;

   public static void setViewSize(int width, int height) {
   }

   public static void release() {
   }

   public TileMap(int level) {
   }

   public final int getWidth() {
      return 312;
   }

   public final int getRowCount() {
      return 13;
   }

   public final int cellAt(int column, int row) {
      return 0;
   }

   public final int solidAt(int x, int y) {
      return 0;
   }

   public final void setPosition(int x, int y) {
   }

   public final void clampView() {
   }

   public final void refresh() {
   }

   public final void render(Graphics graphics, int layer) {
   }

   public final void setScrollTarget(int left, int right) {
   }

   public final int getLeftLimit() {
      return 0;
   }

   public final int getRightLimit() {
      return 0x7fff;
   }

   public final int getMaxScrollX() {
      return 0x7fff;
   }
}
