import javax.microedition.lcdui.Graphics;

/** STUB skeleton: replaced by the real class. */
public final class ScrollHelper {
   public static Graphics graphics;

   public static void setCharset(byte family) {
   }

   public static String[] wrapText(String text, int width, int font) {
      return new String[] { text };
   }

   public static void reset() {
   }

   public static int getFontHeight(int font) {
      return 16;
   }

   public static int lineHeight(int font) {
      return 16;
   }

   public static int measureText(int font, String text) {
      return 0;
   }

   public static void drawText(int font, String text, int x, int y, int anchor) {
   }

   public static void drawLine(String text, int x, int y, int anchor) {
   }

   public static void drawTextAlpha(int font, String text, int x, int y, int anchor, int alpha) {
   }
}
