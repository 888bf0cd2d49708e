import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One sprite bank of /s shared by every sprite of that bank: animations of frames with their
 * durations and hitboxes, attributes, and a frame image painted at run time (placeholder art:
 * plain cells in the bank colour, one row per animation). Banks count their users so that reset
 * can free the images no live sprite needs.
 */
public final class Renderer {
   /**
    * Indexed by the bank id read from /s, so ids must stay below 48.
    */
   private static final Renderer[] banks = new Renderer[48];
   // look colours of layers 1..6 (weapons 1..4, carrying a chest, carrying a barrel)
   private static final int[] layerColours = { 0, 0x40ffff, 0xff40ff, 0xffa0a0, 0xa0ffa0, 0x8b5a2b, 0x6b4226 };
   private int id;
   private int colour;
   private int raise;
   private short[] attributes;
   // per animation: once, frames, ticks, box left, box top, box width, box height, box flags
   private byte[][] animations;
   private int[] rowTops;
   private int users;
   private Image image;

   public static void init() {
      try {
         DataInputStream dis = new DataInputStream(Main.openResource("/s"));
         for (int lcv = dis.readUnsignedByte(); lcv > 0; lcv--) {
            Renderer bank = new Renderer();
            bank.id = dis.readUnsignedByte();
            bank.colour = dis.readInt();
            bank.raise = dis.readUnsignedByte();
            bank.attributes = new short[dis.readUnsignedByte()];
            for (int lcv1 = 0; lcv1 < bank.attributes.length; lcv1++) {
               bank.attributes[lcv1] = dis.readShort();
            }
            bank.animations = new byte[dis.readUnsignedByte()][8];
            bank.rowTops = new int[bank.animations.length + 1];
            for (int lcv1 = 0; lcv1 < bank.animations.length; lcv1++) {
               GameCanvas.readFully(dis, bank.animations[lcv1]);
               // Row tops accumulate the cell heights. For example, heights 20 and 30 give tops 0,
               // 20 and 50, and the last entry is the image height.
               bank.rowTops[lcv1 + 1] = bank.rowTops[lcv1] + bank.cellHeight(lcv1);
            }
            banks[bank.id] = bank;
         }
         dis.close();
      } catch (Exception e) {
      }
   }

   /** The bank's shared renderer; mode and variant do not change the placeholder art. */
   public static Renderer create(int bank, int mode, int variant) {
      // Every create() counts a user and release() takes it back. reset() frees only banks with no
      // users left.
      banks[bank].users++;
      return banks[bank];
   }

   /** Frees the images of the banks no live sprite uses; drawFrame paints them again on demand. */
   public static void reset() {
      for (int lcv = 0; lcv < banks.length; lcv++) {
         if (banks[lcv] != null && banks[lcv].users <= 0) {
            banks[lcv].image = null;
         }
      }
   }

   /**
    * One tick of the sprite's animation: sprite.delay counts the ticks of the current frame. At
    * the end a looping animation wraps; a one-shot one stays on its last frame, stops playing and
    * calls dispatch with the bank id.
    */
   public final void step(Sprite sprite, int animation, int frame) {
      byte[] anim = animations[animation];
      sprite.delay++;
      // Each frame shows for anim[2] ticks. With anim[2] = 3, the frame changes on every third
      // call.
      if (sprite.delay < anim[2]) {
         return;
      }
      sprite.delay = 0;
      if (++frame < anim[1]) {
         sprite.frame = frame;
      } else if (anim[0] == 0) {
         sprite.frame = 0;
      } else {
         // The frame is left unchanged, so a finished one-shot animation keeps showing its last
         // frame.
         sprite.playing = false;
         sprite.dispatch(id);
      }
   }

   /**
    * Draws the frame's cell with the feet at (x, y), mirrored when facing is 4. A layer above 0
    * (the weapon, what is carried, the switch look) shows as a coloured band across the cell.
    */
   public final void drawFrame(Graphics graphics, int x, int y, int animation, int frame, int facing, int mode, int variant, int layer) {
      if (animation < 0) {
         return;
      }
      if (image == null) {
         paint();
      }
      byte[] anim = animations[animation];
      int w = anim[5] & 255;
      int h = cellHeight(animation);
      int left = anim[3];
      int transform = 0;
      if (facing == 4) {
         // Mirrors the cell about x. For example, left -4 and width 16 become -12, so the box
         // keeps the same span on the other side.
         left = -left - w;
         transform = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
      }
      // raise lifts the cell so the extra rows it adds sit above the hitbox.
      int top = y + anim[4] - raise;
      graphics.drawRegion(image, frame * w, rowTops[animation], w, h, transform, x + left, top, Graphics.TOP | Graphics.LEFT);
      if (layer > 0) {
         graphics.setColor(layerColours[layer]);
         graphics.fillRect(x + left, top + h / 3, w, 4);
      }
   }

   /** A sprite of this bank is gone. */
   public final void release(int key, int mode) {
      users--;
   }

   /** The hitbox packed as bytes: signed left, signed top, width, height; 0 when nothing plays. */
   public final int frameValue(int animation, int frame) {
      if (animation < 0) {
         return 0;
      }
      byte[] anim = animations[animation];
      // The top byte is signed, so >> 24 recovers left with its sign; the other three are read
      // masked with & 255.
      return anim[3] << 24 | (anim[4] & 255) << 16 | (anim[5] & 255) << 8 | anim[6] & 255;
   }

   public final int frameFlags(int animation, int frame) {
      if (animation < 0) {
         return 0;
      }
      return animations[animation][7];
   }

   public final short attributeOf(int index, int a, int b) {
      return attributes[index];
   }

   /** The bank id (the game tells sprites apart by it). */
   public final int getBankId() {
      return id;
   }

   private int cellHeight(int animation) {
      // Box heights are read unsigned, up to 255, plus the bank's raise.
      return (animations[animation][6] & 255) + raise;
   }

   /**
    * Paints the placeholder frame image: a row of cells per animation, each cell as wide as the
    * hitbox and as tall as the box plus the bank's raise. The shade tells animations apart, a dark
    * strip marks the front (right) side and a light bar moving down marks the frame.
    */
   private void paint() {
      int width = 1;
      for (int lcv = 0; lcv < animations.length; lcv++) {
         // The image is as wide as the longest row: frames times cell width.
         int w = animations[lcv][1] * (animations[lcv][5] & 255);
         if (w > width) {
            width = w;
         }
      }
      image = Image.createImage(width, rowTops[animations.length]);
      Graphics g = image.getGraphics();
      for (int lcv = 0; lcv < animations.length; lcv++) {
         byte[] anim = animations[lcv];
         int w = anim[5] & 255;
         int h = cellHeight(lcv);
         // The shade runs 100, 88, 76, 64, 52, 40 and repeats every 6 animations.
         int shade = 100 - lcv % 6 * 12;
         int rgb = ((colour >> 16 & 255) * shade / 100) << 16 | ((colour >> 8 & 255) * shade / 100) << 8 | (colour & 255) * shade / 100;
         for (int lcv1 = 0; lcv1 < anim[1]; lcv1++) {
            int cellX = lcv1 * w;
            g.setColor(rgb);
            g.fillRect(cellX, rowTops[lcv], w, h);
            g.setColor(0);
            g.drawRect(cellX, rowTops[lcv], w - 1, h - 1);
            g.fillRect(cellX + w - w / 4, rowTops[lcv] + 1, w / 4, h / 2);
            g.setColor(0xffffff);
            // The bar moves down by (h - 3) / frames per frame, so each frame's cell looks
            // different.
            g.fillRect(cellX + 1, rowTops[lcv] + 1 + lcv1 * (h - 3) / anim[1], w - 2, 2);
         }
      }
   }
}
