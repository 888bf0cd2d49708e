import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One item of a Menu. Kinds: -1 nothing to show (a soft key that only confirms), 0 an entry
 * (texts[id] or a given string, with an optional second line), 1 a text line, 2 several lines in
 * one item, 3 a picture, 4 an option (a label and one of its choices). A disabled item is not
 * selectable, not drawn and 0 pixels high, so it takes no room in its menu.
 */
public final class MenuItem {
   /** The music option's choices: [0] becomes texts[23] (off), then the volume steps 1..4. */
   public static String[] sharedTexts = { "", "1", "2", "3", "4" };

   /** Width of the text column the menus wrap to. */
   private static final int TEXT_WIDTH = 208;

   public byte kind;
   public int width;
   public int height;
   /** When it holds horizontal anchor bits, they replace the menu's for this item's text. */
   public int anchor;
   /** The font the item's text is drawn with; Menu sets 32 on the selected item. */
   public int highlight = 1;
   /** 1 exits the app, 3 leaves the running level (GameCanvas.handleAction). */
   public int action;
   /** The screen the item opens. */
   public Menu submenu;
   /** An option's chosen index. */
   public byte value;

   private int textId = -1;
   /** String (kinds 0, 1), String[] (kind 2), Image (kind 3), String[] or int[] choices (kind 4). */
   private Object data;
   private String secondText;
   private int labelId;
   private boolean enabled = true;

   public MenuItem(byte kind, Object data) {
      this.kind = kind;
      this.data = data;
      measure();
   }

   /** An entry showing texts[textId], read when drawn so a language change shows at once. */
   public MenuItem(int textId) {
      this.textId = textId;
      measure();
   }

   /** A line with a label on the left and a number on the right (score rows). */
   public MenuItem(int textId, int number) {
      kind = 1;
      String label = GameCanvas.texts[textId];
      String digits = String.valueOf(number);
      int gap = TEXT_WIDTH - ScrollHelper.measureText(1, label) - ScrollHelper.measureText(1, digits);
      data = label + '\u00b0' + (char) (gap < 0 ? 0 : gap) + digits;
      measure();
   }

   public final void setSecondText(String text) {
      secondText = text;
      measure();
   }

   public final void setLabelId(int textId) {
      labelId = textId;
   }

   public final boolean isSelectable() {
      return enabled;
   }

   public final void setEnabled(boolean enabled) {
      this.enabled = enabled;
      measure();
   }

   /** Drops the picture of a picture item: the menu it was in is being left for good. */
   public final void reset() {
      if (kind == 3) {
         data = null;
      }
   }

   /** Steps an option's choice: 4096 back, 16384 forward, wrapping over the choices. */
   public final void activate(int key) {
      if (kind != 4) {
         return;
      }
      // int[] choices are text ids shown through GameCanvas.texts; String[] choices are shown as
      // they are.
      int count = data instanceof int[] ? ((int[]) data).length : ((String[]) data).length;
      if (key == 4096) {
         value--;
      } else if (key == 16384) {
         value++;
      }
      // Wraps both ways: back from 0 gives -1 and becomes count - 1, and forward past the last
      // choice becomes 0.
      if (value < 0) {
         value = (byte) (count - 1);
      } else if (value >= count) {
         value = 0;
      }
   }

   /** Draws the item with its top at y; anchor places it horizontally (and pictures fully). */
   public final void draw(Graphics graphics, int x, int y, int anchor) {
      if (!enabled) {
         return;
      }
      int across = Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT;
      // The item's own horizontal bits win over the menu's; the vertical part is always TOP.
      int textAnchor = Graphics.TOP
            | ((this.anchor & across) != 0 ? this.anchor & across : anchor & across);
      if (kind == 0 || kind == 4) {
         String text;
         if (kind == 4) {
            text = GameCanvas.texts[labelId] + ": " + (data instanceof int[]
                  ? GameCanvas.texts[((int[]) data)[value]] : ((String[]) data)[value]);
         } else {
            text = textId >= 0 ? GameCanvas.texts[textId] : (String) data;
         }
         // An entry, like a kind 2 block, is a text of its own: a '~' left open by earlier
         // text does not colour it.
         ScrollHelper.reset();
         int row = ScrollHelper.lineHeight(32) + 4;
         // The row is sized for font 32 plus 4 pixels, and the current font is centred in it.
         // Moving the highlight therefore does not shift the row. For example, a row of 30 and a
         // font 20 high put the text at y + 5.
         int top = y + (row - ScrollHelper.getFontHeight(highlight) >> 1);
         ScrollHelper.drawText(highlight, text, x, top, textAnchor);
         if (secondText != null) {
            ScrollHelper.drawText(1, secondText, x, y + row, textAnchor);
         }
      } else if (kind == 1) {
         ScrollHelper.drawText(highlight, (String) data, x, y, textAnchor);
      } else if (kind == 2) {
         ScrollHelper.reset();
         String[] lines = (String[]) data;
         for (int lcv = 0; lcv < lines.length; lcv++) {
            ScrollHelper.drawText(highlight, lines[lcv], x, y, textAnchor);
            // Lines are one body line height apart, matching the height measure() gives kind 2.
            y += ScrollHelper.lineHeight(1);
         }
      } else if (kind == 3 && data != null) {
         graphics.drawImage((Image) data, x, y, anchor);
      }
   }

   private final void measure() {
      width = TEXT_WIDTH;
      if (kind == 0 || kind == 4) {
         // This must match draw(): one row for font 32 plus 4, and one body line more when there
         // is a second text.
         height = ScrollHelper.lineHeight(32) + 4 + (secondText != null ? ScrollHelper.lineHeight(1) : 0);
      } else if (kind == 1) {
         height = ScrollHelper.lineHeight(1);
      } else if (kind == 2) {
         height = ScrollHelper.lineHeight(1) * ((String[]) data).length;
      } else if (kind == 3) {
         width = ((Image) data).getWidth();
         height = ((Image) data).getHeight();
      } else {
         width = 0;
         height = 0;
      }
      // The width is kept; only the height drops, so the menu stacks nothing for this item.
      if (!enabled) {
         height = 0;
      }
   }
}
