import java.util.Vector;

/**
 * Everything that flies: the player's five weapons, rescue bombs, explosions, foe shots and
 * bombs, thrown chests and barrels. A projectile keeps its ground position (spriteX, spriteY:
 * what the draw order and the hit tests use) and a height drawn above it; it is drawn and
 * tested through the shared fixture sprite of its type, which it borrows for the moment.
 */
public final class Projectile {
   public static Vector projectiles = new Vector();
   /**
    * Indexed by projectile type: fixtures[type] is the sprite made from spriteTypes[type].
    */
   public static byte[] spriteTypes = { 3, 4, 5, 6, 7, 8, 9, 21, 22, 23, 20, 24 };
   // per weapon: [0] damage a hit, [1] cooldown ticks, [2] speed px a tick
   public static byte[][] fireTable = new byte[5][3];
   // the throw distance of a chest or barrel in pixels
   public static int tileSize;
   // how far weapon 1's outer shots drift up or down before they fly level
   public static byte spreadHeight;
   // the throw's arc: its peak is speed / 4 pixels
   public static int speed;
   // the longest a shot flies, in milliseconds (a tick is 1000 / 13 ms)
   public static int lifeFrames;
   public static byte bulletSpeed;
   // the blast radius of a rescue bomb or a foe bomb
   public static byte spawnRadius;
   public static byte damage;
   private static final int TICK_MS = 77;
   private static final int BOMB_TICKS = 16;
   private static final int BOMB_HEIGHT = 32;
   private static final int DROP_HEIGHT = 240;
   private static final int BLAST_RADIUS = 40;
   private static final int THROW_DAMAGE = 3;
   private static Sprite[] fixtures;
   public int spriteX;
   public int spriteY;
   public int spriteType;
   public boolean consumed;
   public Sprite marker;
   // position and velocity in 1/256 pixels
   private int fx;
   private int fy;
   private int vx;
   private int vy;
   private int startX;
   private int startY;
   private int height;
   private int yOffset;
   private int age;
   private boolean exploding;
   private int animation;
   private int frame;
   private byte delay;
   private boolean playing;

   /** The fixture sprites made from spriteTypes; each shows animation 0 unless set. */
   public static void bind(Sprite[] fixtures) {
      Projectile.fixtures = fixtures;
      for (int lcv = 0; lcv < fixtures.length; lcv++) {
         if (fixtures[lcv].animation < 0) {
            fixtures[lcv].stop(0);
         }
      }
   }

   /**
    * A new projectile on the ground at (x, y), drawn yOffset pixels lower, moving vx, vy pixels
    * a tick; a foe bomb (8) is given the whole way to where it lands instead, and a rescue bomb
    * (5) falls from above at vy pixels a tick onto (x, y).
    */
   public static void spawn(byte type, int x, int y, int vx, int vy, int yOffset) {
      Projectile proj = new Projectile();
      proj.spriteType = type;
      proj.marker = fixtures[type];
      // Fixed point with 8 fraction bits: x = 10 is stored as 2560.
      proj.fx = x << 8;
      proj.fy = y << 8;
      proj.vx = vx << 8;
      proj.vy = vy << 8;
      if (type == 8) {
         // The foe bomb's vx, vy are the whole distance, spread over BOMB_TICKS. For example, 64
         // pixels is 16384, which becomes 1024, i.e. 4 pixels a tick.
         proj.vx = proj.vx / BOMB_TICKS;
         proj.vy = proj.vy / BOMB_TICKS;
      } else if (type == 5) {
         proj.height = DROP_HEIGHT;
      }
      proj.spriteX = x;
      proj.spriteY = y;
      proj.startX = x;
      proj.startY = y;
      proj.yOffset = yOffset;
      proj.playing = true;
      projectiles.addElement(proj);
   }

   /**
    * One tick of every projectile: shots out of minX..maxX, older than lifeFrames or into a wall
    * are gone; hits hurt foes or the player; bombs and barrels explode; a thrown chest lands as an
    * open chest in items (its content was given out when it was lifted).
    */
   public static void update(int minX, int maxX, Vector foes, Vector items, TileMap tileMap) {
      // Runs backwards so removing the current element does not skip the next one.
      for (int lcv = projectiles.size() - 1; lcv >= 0; lcv--) {
         Projectile proj = (Projectile) projectiles.elementAt(lcv);
         proj.animate();
         // animate() runs first, so an exploding projectile's step() returns the playing state
         // just updated. It is dropped on the tick its one-shot animation ends.
         if (!proj.step(foes, items, tileMap) || proj.spriteX < minX || proj.spriteX > maxX) {
            projectiles.removeElement(proj);
         }
      }
   }

   public static void draw(Projectile projectile, int dx, int dy) {
      Sprite fixture = fixtures[projectile.spriteType];
      // The fixture is shared, so this projectile's animation state is copied onto it before
      // drawing. Its position is put back to 0 afterwards.
      projectile.lend(fixture);
      fixture.x = projectile.spriteX;
      fixture.y = projectile.spriteY + projectile.yOffset - projectile.height;
      // Renderer mirrors only facing 4; a projectile with vx of 0 faces right.
      fixture.facing = projectile.vx < 0 ? (byte)4 : (byte)8;
      fixture.draw(dx, dy);
      fixture.x = 0;
      fixture.y = 0;
   }

   public static void reset() {
      projectiles.removeAllElements();
      fixtures = null;
   }

   /** Moves and tests the projectile; false when it is gone. */
   private boolean step(Vector foes, Vector items, TileMap tileMap) {
      if (exploding) {
         // An exploding projectile no longer moves or tests hits; it lives while its animation
         // plays.
         return playing;
      }
      age++;
      switch (spriteType) {
      case 5:
         // vy is in 1/256 pixels, so >> 8 gives whole pixels a tick.
         height -= vy >> 8;
         if (height <= 0) {
            height = 0;
            explode(1);
            GameScreen.instance.damageArea((byte)7, spriteX, spriteY, spawnRadius, 1);
         }
         return true;
      case 8:
         move();
         // A parabola over 16 ticks with its peak at tick 8: 4 * 32 * 8 * 8 / 256 = 32 =
         // BOMB_HEIGHT.
         height = 4 * BOMB_HEIGHT * age * (BOMB_TICKS - age) / (BOMB_TICKS * BOMB_TICKS);
         if (age >= BOMB_TICKS) {
            height = 0;
            explode(1);
            if (hurtsPlayer()) {
               GameScreen.instance.damageArea((byte)8, spriteX, spriteY, spawnRadius, damage);
            }
         }
         return true;
      case 10:
      case 11:
         return fly(foes, items, tileMap);
      }
      move();
      // Comparing squares avoids taking an absolute value. Once the drift reaches spreadHeight
      // either way, the shot flies level.
      if (spriteType == 1 && vy != 0 && (spriteY - startY) * (spriteY - startY) >= spreadHeight * spreadHeight) {
         vy = 0;
      }
      // Age is in ticks and lifeFrames in milliseconds. For example, lifeFrames 1000 ends the shot
      // after its 13th tick (13 * 77 = 1001).
      if (age * TICK_MS > lifeFrames) {
         return false;
      }
      // Only cell value 1 stops shots; 2 stops throws only.
      boolean hit = tileMap.solidAt(spriteX, spriteY) == 1;
      if (spriteType == 7) {
         lend(marker);
         marker.x = spriteX;
         marker.y = spriteY;
         if (!hit && Foe.player.collidesWith(marker)) {
            hit = true;
            if (hurtsPlayer()) {
               GameScreen.instance.hitPlayer(damage);
            }
         }
      } else {
         Foe foe = hitFoe(foes);
         // The rocket does no direct damage; only its blast below hurts.
         if (foe != null && spriteType != 4) {
            foe.hurt(fireTable[spriteType][0]);
         }
         hit |= foe != null;
      }
      // Clears the shared marker's position after the tests.
      marker.x = 0;
      marker.y = 0;
      if (hit && spriteType == 4) {
         // the rocket stays as its blast until the blast animation ends
         blast(fireTable[4][0]);
         return true;
      }
      return !hit;
   }

   /** A thrown chest or barrel: flies tileSize pixels in an arc, stopped by walls and foes. */
   private boolean fly(Vector foes, Vector items, TileMap tileMap) {
      // Looks one step ahead, so any non-free cell (1 or 2) stops the throw before it enters it.
      int nextX = (fx + vx) >> 8;
      boolean landed = tileMap.solidAt(nextX, spriteY) != 0;
      if (!landed) {
         move();
         Foe foe = hitFoe(foes);
         marker.x = 0;
         marker.y = 0;
         if (foe != null) {
            foe.hurt(THROW_DAMAGE);
            landed = true;
         }
      }
      int gone = spriteX - startX;
      if (gone < 0) {
         gone = -gone;
      }
      if (gone >= tileSize) {
         landed = true;
      }
      // The arc is 0 at both ends with a peak of speed / 4 at half the distance. For example,
      // tileSize 96 and speed 64 give 64 * 48 * 48 / 9216 = 16 pixels.
      height = speed * gone * (tileSize - gone) / (tileSize * tileSize);
      if (!landed) {
         return true;
      }
      height = 0;
      // A barrel (11) becomes a blast and stays until it ends. A chest (10) is replaced by an item
      // and the projectile is dropped.
      if (spriteType == 11) {
         blast(THROW_DAMAGE);
         return true;
      }
      Sprite chest = new Sprite(20, 0, 1);
      chest.play(1);
      chest.x = spriteX;
      chest.y = spriteY;
      items.addElement(chest);
      return false;
   }

   /** Turns this projectile into the blast of its own bank, hurting the foes around it. */
   private void blast(int amount) {
      // Switches to type 6's fixture, so the blast animation plays and the draw order uses the
      // blast's sprite.
      spriteType = 6;
      marker = fixtures[6];
      explode(0);
      GameScreen.instance.damageArea((byte)6, spriteX, spriteY, BLAST_RADIUS, amount);
   }

   private void explode(int anim) {
      exploding = true;
      vx = 0;
      vy = 0;
      animation = anim;
      frame = 0;
      delay = 0;
      playing = true;
   }

   /** Foe shots and bombs hurt only an unshielded player in play (not while the loss shows). */
   private static boolean hurtsPlayer() {
      GameScreen game = GameScreen.instance;
      // Only states 6..13 count as in play.
      return !game.shielded && game.state >= 6 && game.state <= 13;
   }

   private void move() {
      fx += vx;
      fy += vy;
      spriteX = fx >> 8;
      spriteY = fy >> 8;
   }

   /** The first live foe the marker overlaps; foes under ground are out of reach. */
   private Foe hitFoe(Vector foes) {
      lend(marker);
      marker.x = spriteX;
      marker.y = spriteY;
      for (int lcv = foes.size() - 1; lcv >= 0; lcv--) {
         Foe foe = (Foe) foes.elementAt(lcv);
         if (foe.hp > 0 && foe.lift < 24 && foe.collidesWith(marker)) {
            return foe;
         }
      }
      return null;
   }

   /** Advances this projectile's animation on its fixture. */
   private void animate() {
      if (!playing) {
         return;
      }
      Sprite fixture = fixtures[spriteType];
      lend(fixture);
      fixture.advance();
      // Copies the advanced state back, since the fixture is reused by every projectile of this
      // type.
      animation = fixture.animation;
      frame = fixture.frame;
      delay = fixture.delay;
      playing = fixture.playing;
   }

   private void lend(Sprite fixture) {
      fixture.animation = animation;
      fixture.frame = frame;
      fixture.delay = delay;
      fixture.playing = playing;
   }
}
