/** STUB skeleton: replaced by the real class. */
public final class Foe extends Sprite {
   public static int kindCount;
   public static byte[][] baseStats = new byte[45][4];
   public static byte[][] stats = new byte[45][4];
   public int kind;
   public int hp;
   public boolean awake;
   public int lift;
   public int fadeTimer;
   public boolean frozen;
   public boolean facingRight;

   public Foe(byte kind) {
      super(10, 0, 0);
      this.kind = kind;
   }

   public static void bind(Sprite player, TileMap tileMap) {
   }

   public static byte pathTo(int x0, int y0, int x1, int y1) {
      return -1;
   }

   public final void stepAll() {
   }

   public final void hurt(int amount) {
   }

   public final void stun() {
   }

   public final void reset() {
   }

   public final void spawnOnce() {
   }

   public final void moveTo(int x, int y) {
   }

   public final void clear() {
   }
}
