/**
 * A point of the level in pixels, filled from the level block of /d: route stops for the camera
 * and nodes of the chase graph (neighbors holds waypoint indices).
 */
public final class Waypoint {
   /**
    * Replaced as a whole array; every byte in neighbors is an index into it.
    */
   public static Waypoint[] waypoints;
   public short x;
   public short y;
   public byte[] neighbors;
}
