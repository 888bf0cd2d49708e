/*
 * Runs a pool of short-lived particles whose drawing and emitter data come from one resource. load
 * must run before anything else, since spawn, update and draw all index into the frame set,
 * animation and emitter arrays it reads. spawn adds a particle with a random velocity and lifetime
 * to the shared list. update ticks every emitter, then moves each live particle and drops the
 * expired ones. draw renders the remaining visible particles, taking their source rectangle and
 * scale from the animation at the particle's current life.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Effect {
   /**
    * Live particles shared by every static method; spawn caps the list by discarding the oldest
    * entry.
    */
   private static Vector effects = new Vector();
   private static FrameSet[] frameSets;
   private static AnimationDef[] animations;
   public static Emitter[] emitters;
   private byte animationIndex;
   private byte life;
   // Position in fixed point with 10 fractional bits
   private int posX;
   private int posY;
   private int velX;
   private int velY;
   private byte initialLife;
   private boolean hidden;

   public static void spawn(int x, int y, int velXMin, int velXMax, int velYMin, int velYMax, int lifeMin, int lifeMax, int animIndex, boolean hidden) {
      Effect effect;
      (effect = new Effect()).animationIndex = (byte)animIndex;
      // Positions and velocities carry 10 fractional bits, so a velocity of 1024 moves one pixel
      // per update.
      effect.posX = x << 10;
      effect.posY = y << 10;
      effect.hidden = hidden;
      int signX = 1;
      // A wholly negative range is mirrored to positive, drawn, then negated: -5..-2 becomes 2..5,
      // and a draw of 3 yields -3. Ranges that straddle zero are passed unchanged.
      if (velXMax < 0) {
         signX = 0;
         int tmp = velXMin;
         velXMin = -velXMax;
         velXMax = -tmp;
      }

      int velX = GameCanvas.randomInRange(velXMin, velXMax);
      if (signX == 0) {
         velX = -velX;
      }

      int signY = 1;
      if (velYMax < 0) {
         signY = 0;
         int tmp = velYMin;
         velYMin = -velYMax;
         velYMax = -tmp;
      }

      int velY = GameCanvas.randomInRange(velYMin, velYMax);
      if (signY == 0) {
         velY = -velY;
      }

      effect.velX = velX;
      effect.velY = velY;
      // life is a byte, and update and draw mask it with 255, so lifetimes from 128 to 255 still
      // count down as positive.
      effect.life = (byte)GameCanvas.randomInRange(lifeMin, lifeMax);
      effect.initialLife = effect.life;
      // Past 256 entries the oldest particle is dropped before adding, so the list peaks at 257.
      if (effects.size() > 256) {
         effects.removeElementAt(0);
      }

      effects.addElement(effect);
   }

   public static void update() {
      int length = emitters.length;

      while(--length >= 0) {
         emitters[length].update();
      }

      int size = effects.size();

      // Walking backward lets removeElementAt take out expired entries without skipping their
      // successors.
      while(--size >= 0) {
         Effect effect;
         if (((effect = (Effect)effects.elementAt(size)).life & 255) > 0) {
            effect.posX += effect.velX;
            effect.posY += effect.velY;
            // A particle that reaches zero here is removed on the next update; draw already skips
            // it.
            effect.life--;
         } else {
            effects.removeElementAt(size);
         }
      }

   }

   public static void draw(Graphics graphics, int offsetX, int offsetY, boolean flipped) {
      for(int i = 0; i < effects.size(); ++i) {
         Effect effect;
         if (((effect = (Effect)effects.elementAt(i)).life & 255) > 0 && !effect.hidden) {
            AnimationDef def = animations[effect.animationIndex];
            FrameSet frameSet = frameSets[def.frameSetIndex];
            // Six channels are evaluated from the remaining and initial life: source x, y, width
            // and height, then x and y scale in percent.
            int srcX = def.valueAt(0, effect.life, effect.initialLife);
            int srcY = def.valueAt(1, effect.life, effect.initialLife);
            int srcW = def.valueAt(2, effect.life, effect.initialLife);
            int srcH = def.valueAt(3, effect.life, effect.initialLife);
            int scaleX = def.valueAt(4, effect.life, effect.initialLife);
            int scaleY = def.valueAt(5, effect.life, effect.initialLife);
            int x = effect.posX >> 10;
            int y = effect.posY >> 10;
            // A scale of 100 on both axes means unscaled, so the plain draw overload is used.
            if (scaleX == 100 && scaleY == 100) {
               frameSet.draw(graphics, x + offsetX, y + offsetY, srcX, srcY, srcW, srcH, 3);
            } else {
               frameSet.draw(graphics, x + offsetX, y + offsetY, srcX, srcY, srcW, srcH, scaleX, scaleY, 3);
            }
         }
      }

   }

   public static void clear() {
      effects.removeAllElements();
   }

   public static void load() {
      try {
      DataInputStream stream;
      int frameSetCount;
      // Each section opens with an unsigned byte count, so each array holds at most 255 entries. A
      // failed read ends loading silently and leaves the remaining arrays null or partly filled.
      frameSets = new FrameSet[frameSetCount = (stream = new DataInputStream(Main.openResource("/p"))).readUnsignedByte()];

      for(int i = 0; i < frameSetCount; ++i) {
         frameSets[i] = new FrameSet(stream);
      }

      int animationCount;
      animations = new AnimationDef[animationCount = stream.readUnsignedByte()];

      for(int i = 0; i < animationCount; ++i) {
         animations[i] = new AnimationDef(stream);
      }

      int emitterCount;
      emitters = new Emitter[emitterCount = stream.readUnsignedByte()];

      for(int i = 0; i < emitterCount; ++i) {
         emitters[i] = new Emitter(stream);
      }

      stream.close();
      } catch (Exception e) {
      }
   }
}
