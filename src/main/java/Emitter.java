import java.io.DataInputStream;
import java.io.IOException;

/**
 * Spawns effects around its origin through Effect.spawn. burst() starts it; it then spawns a set
 * number of effects a tick, with velocity, life and animation drawn from its ranges, for a set
 * number of ticks, or until stop() when that number is 0.
 */
public final class Emitter {
   public int originX;
   public int originY;
   // Velocity ranges in Effect's fixed point (1024 = one pixel a tick)
   private int velXMin;
   private int velXMax;
   private int velYMin;
   private int velYMax;
   private int lifeMin;
   private int lifeMax;
   private int animationMin;
   private int animationMax;
   private int perTick;
   private int duration;
   // Spawn positions lie up to this many pixels from the origin on each axis
   private int spread;
   private boolean running;
   private int ticksLeft;

   /**
    * Reads shorts velX min, max, velY min, max, then u8 life min, max, animation min, max, effects
    * a tick, duration in ticks (0: until stopped), spread.
    */
   public Emitter(DataInputStream stream) throws IOException {
      velXMin = stream.readShort();
      velXMax = stream.readShort();
      velYMin = stream.readShort();
      velYMax = stream.readShort();
      lifeMin = stream.readUnsignedByte();
      lifeMax = stream.readUnsignedByte();
      animationMin = stream.readUnsignedByte();
      animationMax = stream.readUnsignedByte();
      perTick = stream.readUnsignedByte();
      duration = stream.readUnsignedByte();
      spread = stream.readUnsignedByte();
   }

   public final void update() {
      if (!running) {
         return;
      }
      for (int lcv = 0; lcv < perTick; lcv++) {
         // The offset is drawn separately on each axis, so spawns fill a square around the origin;
         // velocity and life ranges are passed on for Effect to draw from.
         Effect.spawn(originX + GameCanvas.randomInRange(-spread, spread), originY + GameCanvas.randomInRange(-spread, spread), velXMin, velXMax, velYMin, velYMax, lifeMin, lifeMax, GameCanvas.randomInRange(animationMin, animationMax), false);
      }
      // With duration 0, ticksLeft is never counted down; with duration 3, spawning happens on
      // exactly three updates after burst.
      if (duration > 0 && --ticksLeft == 0) {
         running = false;
      }
   }

   /** Starts (or restarts) the emitter; a second burst before the first ends only restarts it. */
   public final void burst() {
      // ticksLeft is reset, so a repeated burst starts a full duration again.
      running = true;
      ticksLeft = duration;
   }

   public final void stop() {
      running = false;
   }

   /**
    * Only moves the origin; the emitter is not started.
    */
   public final void spawnAt(int x, int y) {
      originX = x;
      originY = y;
   }
}
