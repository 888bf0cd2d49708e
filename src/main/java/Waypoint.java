/** STUB skeleton: replaced by the real class. */
public final class Waypoint {
   public static Waypoint[] waypoints;
   public short x;
   public short y;
   public byte[] neighbors;
}
