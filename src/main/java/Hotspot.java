/**
 * Holds rectangular trigger zones and tests a point against them. trigger scans the hotspots from
 * last to first and takes the first one whose box contains the point. If that hotspot is armed, it
 * runs the hotspot's action through ActionHandler.
 */
public final class Hotspot {
   public static Hotspot[] hotspots;
   private short x;
   private short y;
   private byte width;
   private byte height;
   private byte action;
   private boolean oneShot;
   private boolean armed;

   public Hotspot(short x, short y, byte width, byte height, byte action, boolean oneShot, boolean armed) {
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
      this.action = action;
      this.oneShot = oneShot;
      this.armed = armed;
   }

   public static void trigger(int px, int py) {
      int length = hotspots.length;

      int index;
      while(true) {
         if (--length < 0) {
            index = -1;
            break;
         }

         Hotspot hotspot = hotspots[length];
         // Bounds are half-open: a hotspot at x 10 with width 4 covers x 10 through 13.
         if (px >= hotspot.x && px < hotspot.x + hotspot.width && py >= hotspot.y && py < hotspot.y + hotspot.height) {
            index = length;
            break;
         }
      }

      // Only the highest-index match is considered, so an unarmed match also keeps lower
      // overlapping hotspots from firing.
      if (index >= 0 && hotspots[index].armed) {
         // A oneShot hotspot is disarmed after firing; the others stay armed and fire again.
         if (hotspots[index].oneShot) {
            hotspots[index].armed = false;
         }

         ActionHandler.perform(hotspots[index].action);
      }
   }
}
