import javax.microedition.lcdui.Graphics;

/** STUB skeleton: replaced by the real class. */
public final class MenuItem {
   public static String[] sharedTexts = new String[5];
   public byte kind;
   public int width;
   public int height;
   public int anchor;
   public int highlight;
   public int action;
   public Menu submenu;
   public byte value;

   public MenuItem(byte kind, Object data) {
      this.kind = kind;
   }

   public MenuItem(int textId) {
   }

   public MenuItem(int textId, int number) {
   }

   public final void draw(Graphics graphics, int x, int y, int anchor) {
   }

   public final boolean isSelectable() {
      return true;
   }

   public final void setEnabled(boolean enabled) {
   }

   public final void reset() {
   }

   public final void activate(int key) {
   }

   public final void setSecondText(String text) {
   }

   public final void setLabelId(int textId) {
   }
}
