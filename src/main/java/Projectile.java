import java.util.Vector;

/** STUB skeleton: replaced by the real class. */
public final class Projectile {
   public static Vector projectiles = new Vector();
   public static byte[] spriteTypes = { 3, 4, 5, 6, 7, 8, 9, 21, 22, 23, 20, 24 };
   public static byte[][] fireTable = new byte[5][3];
   public static int tileSize;
   public static byte spreadHeight;
   public static int speed;
   public static int lifeFrames;
   public static byte bulletSpeed;
   public static byte spawnRadius;
   public static byte damage;
   public int spriteX;
   public int spriteY;
   public int spriteType;
   public boolean consumed;
   public Sprite marker;

   public static void bind(Sprite[] fixtures) {
   }

   public static void spawn(byte type, int x, int y, int vx, int vy, int yOffset) {
   }

   public static void update(int minX, int maxX, Vector foes, Vector enemies, TileMap tileMap) {
   }

   public static void draw(Projectile projectile, int dx, int dy) {
   }

   public static void reset() {
   }
}
