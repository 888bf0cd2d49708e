import javax.microedition.lcdui.Graphics;

/**
 * Animated object that delegates frame stepping, drawing and frame data to a shared renderer.
 */
public class Sprite {
   private static Graphics graphics;
   private Renderer renderer;
   public int animation;
   public int frame;
   public boolean playing;
   public int x;
   public int y;
   public boolean visible = true;
   public byte speed;
   public byte delay;
   public byte facing = 8;
   private byte renderKey;
   private byte renderMode;
   public byte variant;
   public byte layer = 0;
   public boolean locked = false;
   public boolean stepDone;
   public Sprite chained = null;

   public Sprite(int index) {
      this.renderer = Renderer.create(index, 0, 0);
      this.renderKey = 0;
      this.renderMode = 0;
      this.variant = 0;
      this.reset();
   }

   /**
    * The raw variant, even if negative, is kept as the render key and passed to the renderer;
    * only the stored variant is clamped to zero.
    */
   public Sprite(int index, int mode, int variant) {
      this.renderKey = (byte)variant;
      this.renderer = Renderer.create(index, mode, variant);
      if (variant < 0) {
         variant = 0;
      }

      this.renderMode = (byte)mode;
      this.variant = (byte)variant;
      this.reset();
   }

   /**
    * Animation and frame of -1 mean nothing is selected, so advance does nothing until play or
    * stop is called.
    */
   private void reset() {
      this.animation = -1;
      this.frame = -1;
      this.playing = false;
   }

   public final void play(int animation) {
      this.animation = animation;
      this.frame = 0;
      this.speed = 0;
      this.delay = 0;
      this.playing = true;
   }

   /**
    * Selects an animation at frame 0 without playing it, so the first frame stays shown.
    */
   public final void stop(int animation) {
      this.animation = animation;
      this.frame = 0;
      this.speed = 0;
      this.delay = 0;
      this.playing = false;
   }

   public final void advance() {
      if (this.animation >= 0 && this.playing) {
         this.renderer.step(this, this.animation, this.frame);
      }

   }

   public void dispatch(int eventId) {
      GameScreen.instance.handleSpriteEvent(this, eventId);
   }

   public final void draw(int offsetX, int offsetY) {
      if (this.visible) {
         // The canvas graphics is read on every draw, so a replaced graphics context is picked up.
         graphics = GameCanvas.graphics;
         this.renderer.drawFrame(graphics, this.x + offsetX, this.y + offsetY, this.animation, this.frame, this.facing, this.renderMode, this.variant, this.layer);
      }
   }

   public final void release() {
      this.renderer.release(this.renderKey, this.renderMode);
   }

   public final boolean collidesWith(Sprite other) {
      // Frame bounds are packed as offsetX, offsetY, width, height bytes
      int boundsA = this.renderer.frameValue(this.animation, this.frame);
      int boundsB = other.renderer.frameValue(other.animation, other.frame);
      // The arithmetic shift keeps the top byte signed, and the cast does the same for the second,
      // so offsets may be negative while width and height are unsigned.
      int offXA = boundsA >> 24;
      byte offYA = (byte)(boundsA >> 16);
      int wA = boundsA >> 8 & 255;
      int hA = boundsA & 255;
      int offXB = boundsB >> 24;
      byte offYB = (byte)(boundsB >> 16);
      int wB = boundsB >> 8 & 255;
      int hB = boundsB & 255;
      int flagA = this.renderer.frameFlags(this.animation, this.frame);
      int flagB = other.renderer.frameFlags(other.animation, other.frame);
      // With frame flag 1 and facing 4 the box is mirrored horizontally: offset 2 and width 5
      // become -2-5-1 = -8.
      if (flagA == 1 && this.facing == 4) {
         offXA = (byte)(-offXA - wA - 1);
      }

      if (flagB == 1 && other.facing == 4) {
         offXB = (byte)(-offXB - wB - 1);
      }

      int dx;
      int dy;
      // Overlap test on each axis: boxes touch when this box starts at or before the other and
      // reaches past its start, or starts after it but no later than its last column or row.
      if (((dx = this.x + offXA - (other.x + offXB)) <= 0 && dx + wA > 0 || dx > 0 && dx - wB < 0) && ((dy = this.y + offYA - (other.y + offYB)) <= 0 && dy + hA > 0 || dy > 0 && dy - hB < 0)) {
         return true;
      }
         return false;
   }

   public final short getAttribute(int index) {
      return this.renderer.attributeOf(index, 0, 0);
   }

   public final int getBankId() {
      return this.renderer.getBankId();
   }

   public final int getFrameValue() {
      return this.renderer.frameValue(this.animation, this.frame);
   }
}
