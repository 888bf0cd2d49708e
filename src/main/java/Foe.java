import java.util.Vector;

/**
 * A foe of the level: 45 kinds in nine groups of five (the fifth of each group the strong tier)
 * that walk toward the player, attack, get hurt, stunned and killed. Groups (kind / 5): 0 grunt,
 * 1 charger, 2 gunner, 3 bomber, 4 brute, 5 dust charger, 6 turret, 7 marcher, 8 digger.
 * Chargers wind up and rush along the player's row: while they rush (charging), blasts
 * pass them (GameScreen.damageArea skips them). Diggers sink into the ground (lift 0..24 pixels,
 * drawn lower by GameScreen.render), travel under it out of reach of shots and come up beside
 * the player. Stats per kind: [0] hp, [1] speed px a tick, [2] damage a hit, [3] attack rate.
 */
public final class Foe extends Sprite {
   public static int kindCount;
   public static byte[][] baseStats = new byte[45][4];
   public static byte[][] stats = new byte[45][4];
   // sprite bank per group; bank 11 (turrets) is the one the HUD count leaves out
   private static final byte[] banks = { 10, 12, 13, 14, 10, 12, 11, 15, 16 };
   // step per pathTo direction, 0 up and clockwise
   private static final int[] stepX = { 0, 1, 1, 1, 0, -1, -1, -1 };
   private static final int[] stepY = { -1, -1, 0, 1, 1, 1, 0, -1 };
   private static final int NONE = -1;
   private static final int REACH = 26;
   private static final int DEPTH = 24;
   // the player (Projectile tests foe shots against it)
   static Sprite player;
   public int kind;
   public int hp;
   public boolean charging;
   public int lift;
   public int stunTimer;
   public boolean frozen;
   public boolean facingRight;
   private int group;
   // the animation the foe itself chose last; another one was set by the level script (a pose)
   private int shown = -1;
   private int cooldown;
   private int chargeTicks;
   private int digStep;

   public Foe(byte kind) {
      // kind must be 0..44, giving banks index 0..8.
      super(banks[kind / 5], 0, 0);
      this.kind = kind;
      group = kind / 5;
      hp = stats[kind][0];
      cooldown = attackDelay();
   }

   public static void bind(Sprite player, TileMap tileMap) {
      Foe.player = player;
   }

   /**
    * The direction from (x0, y0) to (x1, y1): 0 up, 1 up-right, ... 7 up-left, each covering 45
    * degrees (5/12 is about tan 22.5); -1 when the points meet.
    */
   public static byte pathTo(int x0, int y0, int x1, int y1) {
      int dx = x1 - x0;
      int dy = y1 - y0;
      if (dx == 0 && dy == 0) {
         return NONE;
      }
      int ax = dx < 0 ? -dx : dx;
      int ay = dy < 0 ? -dy : dy;
      // dx 12, dy 4: 48 < 60 gives 2 (right); dx 12, dy 5: neither test holds, so dy > 0 gives 3.
      if (ay * 12 < ax * 5) {
         return (byte)(dx > 0 ? 2 : 6);
      }
      if (ax * 12 < ay * 5) {
         return (byte)(dy < 0 ? 0 : 4);
      }
      if (dy < 0) {
         return (byte)(dx > 0 ? 1 : 7);
      }
      return (byte)(dx > 0 ? 3 : 5);
   }

   /** One tick of the foe. */
   public final void update() {
      adopt();
      // frozen until the fade, dying, or held in a pose the script set (until clear)
      if (frozen || animation == 4 || animation != shown) {
         return;
      }
      if (cooldown > 0) {
         // The cooldown keeps counting down through a stun and a dig.
         cooldown--;
      }
      // a stun: stunTimer runs from 1 to 80
      if (stunTimer > 0) {
         // Starting at 1, the stun lasts 79 updates.
         if (++stunTimer >= 80) {
            stunTimer = 0;
            show(0);
         }
         return;
      }
      if (digStep != 0) {
         dig();
         return;
      }
      // attack, hurt, shoot, wind-up and surfacing end in dispatch
      if (!playing) {
         show(0);
      }
      // Attack, hurt, surfacing, shooting and wind-up hold the foe in place until dispatch ends
      // them.
      if (animation == 2 || animation == 3 || animation == 5 || animation == 6 || animation == 9) {
         return;
      }
      if (charging) {
         charge();
         return;
      }
      int dx = player.x - x;
      int dy = player.y - y;
      int distX = dx < 0 ? -dx : dx;
      int distY = dy < 0 ? -dy : dy;
      // The active window is 288 pixels wide, starting 24 pixels left of the camera.
      int left = GameScreen.instance.getCameraX() - 24;
      if (x < left || x > left + 288) {
         // off screen: marchers keep walking their way, the others wait
         if (group == 7 && !walk(x + (facingRight ? 24 : -24), y)) {
            facingRight = !facingRight;
         }
         face();
         if (group != 7) {
            show(0);
         }
         return;
      }
      facingRight = dx > 0;
      face();
      if (group == 2 || group == 3 || group == 6) {
         ranged(dx, dy, distX);
         return;
      }
      if (group == 8 && distX > 96) {
         digStep = 2;
         show(7);
         return;
      }
      if ((group == 1 || group == 5) && cooldown == 0 && distY <= 12 && distX > 48 && distX < 160) {
         show(9);
         return;
      }
      // Closer than 12 pixels it does not strike but walks back out to a side spot.
      if (distX <= REACH && distX >= 12 && distY <= 6) {
         if (cooldown == 0) {
            show(2);
            cooldown = attackDelay();
            strike();
         } else {
            // steps onto the player's row while it waits
            walk(x, player.y);
         }
         return;
      }
      // the near side of the player, or the far one when another foe stands there
      int side = dx > 0 ? -REACH + 6 : REACH - 6;
      if (taken(player.x + side)) {
         side = -side;
      }
      walk(player.x + side, player.y);
   }

   public final void hurt(int amount) {
      adopt();
      if (animation == 4) {
         return;
      }
      hp -= amount;
      if (hp <= 0) {
         hp = 0;
         charging = false;
         lift = 0;
         digStep = 0;
         show(4);
         // The fifth kind of each group (the strong tier) yields a gem, the others a coin.
         if (kind % 5 == 4) {
            GameScreen.gemCount++;
         } else {
            GameScreen.coinCount++;
         }
         GameScreen.killCount++;
      } else if (stunTimer == 0 && animation == shown) {
         // a hit ends a rush and throws a digger out of the ground
         charging = false;
         lift = 0;
         digStep = 0;
         show(3);
      }
   }

   public final void stun() {
      adopt();
      if (animation == 4) {
         return;
      }
      charging = false;
      lift = 0;
      digStep = 0;
      // 0 means not stunned, so the count starts at 1.
      stunTimer = 1;
      show(stunAnimation());
   }

   /** After a throw: the foe drops what it was doing (a wind-up or rush) and waits its delay. */
   public final void reset() {
      adopt();
      if (animation == 4 || animation != shown || stunTimer > 0) {
         return;
      }
      charging = false;
      cooldown = attackDelay();
      if (digStep == 0) {
         show(0);
      }
   }

   /** Spawned motionless: the first frame stays until GameScreen.setFade(false). */
   public final void freeze() {
      frozen = true;
      stop(animation);
   }

   public final void moveTo(int x, int y) {
      this.x = x;
      this.y = y;
   }

   /** Ends a pose the script set (GameScreen.poseLastFoe): the foe acts again from idle. */
   public final void clear() {
      frozen = false;
      show(0);
   }

   /** The end of a one-shot animation: only the death's end reaches GameScreen (removal). */
   public final void dispatch(int eventId) {
      if (animation == 4) {
         super.dispatch(eventId);
      } else if (animation == 9 && animation == shown) {
         charging = true;
         chargeTicks = 24;
         show(10);
      } else if (animation == 5) {
         digStep = 0;
         lift = 0;
         show(0);
      } else if (animation == shown) {
         show(0);
      }
   }

   /** addFoe's opening animation is the foe's own; any other set before it is a pose. */
   private void adopt() {
      // Runs before each tick, hurt, stun or reset, so the opening animation is taken as the foe's
      // own before any of them.
      if (shown == -1 && (animation == 0 || animation == 1 || animation == 10)) {
         shown = animation;
      }
   }

   private boolean taken(int spotX) {
      Vector foes = GameScreen.instance.foes;
      for (int lcv = foes.size() - 1; lcv >= 0; lcv--) {
         Foe foe = (Foe) foes.elementAt(lcv);
         int dx = foe.x - spotX;
         int dy = foe.y - player.y;
         // 144 is 12 squared: another living foe within 12 pixels of the spot takes it.
         if (foe != this && foe.hp > 0 && dx * dx + dy * dy < 144) {
            return true;
         }
      }
      return false;
   }

   private void show(int anim) {
      // A running animation is not restarted; shown is always updated.
      if (animation != anim || !playing) {
         play(anim);
      }
      shown = anim;
   }

   private void face() {
      facing = facingRight ? (byte)8 : (byte)4;
   }

   private int stunAnimation() {
      return group == 6 ? 1 : 8;
   }

   private int attackDelay() {
      // Rate 1 gives 48 ticks, rate 4 gives 18; a rate of 0 divides by zero.
      return 8 + 40 / stats[kind][3];
   }

   private void strike() {
      // a shielded player is not hurt; the foe bounces off stunned
      if (GameScreen.instance.shielded) {
         stun();
         return;
      }
      GameScreen.instance.hitPlayer(stats[kind][2]);
   }

   /** Walks toward (toX, toY) at the kind's speed; false when it cannot move. */
   private boolean walk(int toX, int toY) {
      int speed = stats[kind][1];
      if (speed == 0 || x == toX && y == toY) {
         show(0);
         // A speed-0 foe reports that it cannot move, so an off-screen marcher with speed 0 turns
         // every tick.
         return speed != 0;
      }
      show(GameScreen.instance.state == 11 ? 10 : 1);
      return step(toX, toY, speed);
   }

   /** One step of speed pixels toward (toX, toY), never past it; false when walls stop it. */
   private boolean step(int toX, int toY, int speed) {
      int dir = pathTo(x, y, toX, toY);
      if (dir == NONE) {
         return true;
      }
      int vx = stepX[dir] * speed;
      int vy = stepY[dir] * speed;
      int dx = toX - x;
      int dy = toY - y;
      // Clamped so the step never overshoots: speed 3 with dx 2 moves 2.
      if (vx * vx > dx * dx) {
         vx = dx;
      }
      if (vy * vy > dy * dy) {
         vy = dy;
      }
      return move(vx, vy);
   }

   private boolean move(int vx, int vy) {
      GameScreen game = GameScreen.instance;
      // Tries the full step, then x alone, then y alone, so foes slide along walls.
      if (!game.collides(this, x + vx, y + vy, false)) {
         x += vx;
         y += vy;
      } else if (vx != 0 && !game.collides(this, x + vx, y, false)) {
         x += vx;
      } else if (vy != 0 && !game.collides(this, x, y + vy, false)) {
         y += vy;
      } else {
         return false;
      }
      return true;
   }

   /** Gunners, bombers and turrets keep their distance and shoot or lob a bomb at the player. */
   private void ranged(int dx, int dy, int distX) {
      if (cooldown == 0) {
         cooldown = attackDelay() + 10;
         show(6);
         int side = facingRight ? 12 : -12;
         if (group == 3) {
            Projectile.spawn((byte)8, x + side, y, dx - side, dy, 0);
         } else {
            // The +1 keeps the divisor above 0 and scales the shot to about bulletSpeed.
            int dist = GameCanvas.isqrt(dx * dx + dy * dy) + 1;
            Projectile.spawn((byte)7, x + side, y, dx * Projectile.bulletSpeed / dist, dy * Projectile.bulletSpeed / dist, -20);
         }
         return;
      }
      // Turrets never walk; the others hold 96..128 pixels away and otherwise head for 112.
      if (group == 6 || distX >= 96 && distX <= 128) {
         show(0);
         return;
      }
      walk(player.x + (dx > 0 ? -112 : 112), player.y);
   }

   /** A rush along the row; it ends on the player, a wall or after its ticks. */
   private void charge() {
      int dx = player.x - x;
      int dy = player.y - y;
      if ((dx < 0 ? -dx : dx) <= REACH && (dy < 0 ? -dy : dy) <= 12) {
         charging = false;
         cooldown = attackDelay();
         show(2);
         strike();
         return;
      }
      // Three times the speed plus 3: speed 2 rushes 9 pixels a tick.
      if (!move(facingRight ? 3 * stats[kind][1] + 3 : -3 * stats[kind][1] - 3, 0)) {
         // a rush into a wall stuns the charger
         stun();
         return;
      }
      if (--chargeTicks <= 0) {
         charging = false;
         cooldown = attackDelay();
         show(0);
      }
   }

   /** A digger sinks (digStep 2), moves under ground beside the player, then comes up. */
   private void dig() {
      if (digStep > 0) {
         // Sinking 2 a tick takes 12 ticks to reach 24; rising at 3 takes 8.
         lift += digStep;
         if (lift < DEPTH) {
            return;
         }
         lift = DEPTH;
         int dx = player.x - x;
         facingRight = dx > 0;
         face();
         int toX = player.x + (dx > 0 ? -REACH + 6 : REACH - 6);
         step(toX, player.y, stats[kind][1] + 2);
         // Less than 64 means within 8 pixels of the spot.
         if ((toX - x) * (toX - x) + (player.y - y) * (player.y - y) < 64) {
            digStep = -3;
            show(5);
         }
      } else {
         lift += digStep;
         if (lift <= 0) {
            lift = 0;
            digStep = 0;
         }
      }
   }
}
