import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text drawing with the lcdui system fonts: fonts 0 (HUD number), 1 (body), 2 (headings) and 32
 * (selected item, titles). Texts carry control characters: '~' toggles the highlight colour, '|'
 * breaks a line (wrapText), and '\u00b0' followed by one char leaves a gap of that char's code in
 * pixels. The '~' state carries over from one drawn line to the next until reset().
 */
public final class ScrollHelper {
   /** The screen's Graphics, set by GameCanvas.paint. */
   public static Graphics graphics;

   private static final int TEXT_COLOR = 0x1A1A40;
   private static final int HIGHLIGHT_COLOR = 0xC02858;
   private static final int SHADOW_COLOR = 0xFFFFFF;

   private static final Font[] fonts = {
      Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL),
      Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
      Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
      Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE) };

   /** Alpha thresholds of the pixel rows, 8 rows a period (drawTextAlpha). */
   private static final int[] ROW_ORDER = { 0, 128, 64, 192, 32, 160, 96, 224 };

   private static boolean highlighted;

   /**
    * The language family from /li. The system fonts draw every script, so no charset has to be
    * switched here.
    */
   public static final void setCharset(byte family) {
   }

   /** Puts the '~' state back to its start (plain colour). */
   public static final void reset() {
      highlighted = false;
   }

   public static final int getFontHeight(int font) {
      return fontOf(font).getHeight();
   }

   public static final int lineHeight(int font) {
      return fontOf(font).getHeight() + 2;
   }

   /** Width in pixels, without the '~' marks and with the '\u00b0' gaps. */
   public static final int measureText(int font, String text) {
      return run(font, text, 0, 0, false);
   }

   /** Splits at '|' and wraps the words at the width; "||" gives an empty line. */
   public static final String[] wrapText(String text, int width, int font) {
      Vector lines = new Vector();
      StringBuffer line = new StringBuffer();
      StringBuffer word = new StringBuffer();
      int length = text.length();
      for (int lcv = 0; lcv <= length; lcv++) {
         // A closing '|' is appended so the last word and line are flushed. A text ending in '|'
         // therefore ends with an empty line.
         char c = lcv < length ? text.charAt(lcv) : '|';
         // The gap marker and its char stay in the word, so a gap char coded as space or '|' is
         // not taken as a break.
         if (c == '\u00b0' && lcv + 1 < length) {
            word.append(c).append(text.charAt(++lcv));
         } else if (c != ' ' && c != '|') {
            word.append(c);
         } else {
            if (word.length() > 0) {
               // A word wider than the width still gets a line of its own; words are never split.
               if (line.length() > 0 && measureText(font, line + " " + word) > width) {
                  lines.addElement(line.toString());
                  line.setLength(0);
               }
               if (line.length() > 0) {
                  line.append(' ');
               }
               line.append(word);
               word.setLength(0);
            }
            if (c == '|') {
               lines.addElement(line.toString());
               line.setLength(0);
            }
         }
      }
      String[] result = new String[lines.size()];
      lines.copyInto(result);
      return result;
   }

   /** Draws the text with its top at y (callers anchor at TOP); the anchor's horizontal part places x. */
   public static final void drawText(int font, String text, int x, int y, int anchor) {
      run(font, text, left(font, text, x, anchor), y, true);
   }

   /** One line of body text (font 1). */
   public static final void drawLine(String text, int x, int y, int anchor) {
      drawText(1, text, x, y, anchor);
   }

   /**
    * Text shown with alpha 0 (unseen) .. 255 (solid). Translucent drawing is not to be had (and
    * MicroEmulator's drawRGB does not blend), so an ordered pattern over the rows draws the share
    * alpha / 255 of the text's pixel rows.
    */
   public static final void drawTextAlpha(int font, String text, int x, int y, int anchor, int alpha) {
      x = left(font, text, x, anchor);
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();
      int width = measureText(font, text) + 1;
      // Each row pass starts from the same '~' state, so every row shows the same colours. The
      // state left after the last pass is the same as one drawn line's.
      boolean state = highlighted;
      for (int lcv = getFontHeight(font) + 1; --lcv >= 0; ) {
         if (ROW_ORDER[lcv & 7] < alpha) {
            // Puts back the caller's clip, then narrows it to one pixel row of the text.
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            graphics.clipRect(x, y + lcv, width, 1);
            highlighted = state;
            run(font, text, x, y, true);
         }
      }
      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   private static final Font fontOf(int font) {
      // Font 32 maps to the large font; 0..2 index the array directly.
      return fonts[font == 32 ? 3 : font];
   }

   private static final int left(int font, String text, int x, int anchor) {
      if ((anchor & Graphics.HCENTER) != 0) {
         return x - (measureText(font, text) >> 1);
      }
      if ((anchor & Graphics.RIGHT) != 0) {
         return x - measureText(font, text);
      }
      return x;
   }

   /**
    * Walks the text's runs between control characters; draws them from (x, y) top-left when
    * draw is set (with the '~' colours and a shadow) and answers the width.
    */
   private static final int run(int font, String text, int x, int y, boolean draw) {
      Font f = fontOf(font);
      int length = text.length();
      int start = 0;
      int width = 0;
      if (draw) {
         graphics.setFont(f);
      }
      for (int lcv = 0; lcv <= length; lcv++) {
         // A closing '~' is added to flush the last run. It does not toggle the state, because lcv
         // == length there.
         char c = lcv < length ? text.charAt(lcv) : '~';
         if (c != '~' && (c != '\u00b0' || lcv + 1 >= length)) {
            continue;
         }
         int runWidth = f.substringWidth(text, start, lcv - start);
         if (draw && lcv > start) {
            graphics.setColor(SHADOW_COLOR);
            // The shadow goes one pixel down and right, drawn first so the text lies on top.
            graphics.drawSubstring(text, start, lcv - start, x + width + 1, y + 1,
                  Graphics.TOP | Graphics.LEFT);
            // Font 32 swaps the colours: its plain parts use the highlight colour and '~' parts
            // the text colour.
            graphics.setColor(highlighted != (font == 32) ? HIGHLIGHT_COLOR : TEXT_COLOR);
            graphics.drawSubstring(text, start, lcv - start, x + width, y, Graphics.TOP | Graphics.LEFT);
         }
         width += runWidth;
         if (c == '\u00b0') {
            // The gap char's code is added as pixels, e.g. a char of code 28 leaves 28 pixels.
            width += text.charAt(++lcv);
         } else if (draw && lcv < length) {
            highlighted = !highlighted;
         }
         start = lcv + 1;
      }
      return width;
   }
}
