/*
 * Tests Foe, Projectile and GameScreen rules without a display, against the world that
 * WorldRulesTest.loadWorld loads and a hand-built 10 x 13 TileMap set into the screen by
 * reflection. Foe.stats, the counters and the foe and projectile lists are static and shared, so
 * each test starts from copies of Foe.baseStats and empty lists. Projectile.update takes the foe
 * list, an item vector and the map, and the tests call it tick by tick, then count what remains in
 * Projectile.projectiles or was added to the items.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Fight rules without a display: damage and death, the strong tier, pathTo, projectiles. */
public class FightRulesTest {
   private static GameScreen screen;
   private static TileMap map;

   @BeforeClass
   public static void load() throws Exception {
      screen = WorldRulesTest.loadWorld();
      // a 10 x 13 map of our own: free floor, a wall (1) at column 5 and a throw-only block (2)
      // at column 2, both on row 4
      map = new TileMap(0);
      byte[] cells = new byte[10 * 13];
      // The cells are stored row by row, so row 4, column 5 is index 4 * 10 + 5 = 45.
      cells[4 * 10 + 5] = 1;
      cells[4 * 10 + 2] = 2;
      set(map, "columns", Integer.valueOf(10));
      set(map, "rows", Integer.valueOf(13));
      set(map, "cells", cells);
      set(screen, "tileMap", map);
      // One Sprite is built for each of the 12 projectile sprite types and handed to
      // Projectile.bind.
      Sprite[] fixtures = new Sprite[12];
      for (int lcv = 0; lcv < fixtures.length; lcv++) {
         fixtures[lcv] = new Sprite(Projectile.spriteTypes[lcv]);
      }
      Projectile.bind(fixtures);
   }

   @Before
   public void fresh() {
      // The values are copied into the existing stats arrays, so a stat changed by an earlier test
      // returns to its base value.
      for (int lcv = 0; lcv < Foe.baseStats.length; lcv++) {
         System.arraycopy(Foe.baseStats[lcv], 0, Foe.stats[lcv], 0, Foe.baseStats[lcv].length);
      }
      GameScreen.coinCount = 0;
      GameScreen.gemCount = 0;
      GameScreen.killCount = 0;
      screen.foes.removeAllElements();
      Projectile.projectiles.removeAllElements();
   }

   private static void set(Object owner, String name, Object value) throws Exception {
      Field field = owner.getClass().getDeclaredField(name);
      field.setAccessible(true);
      field.set(owner, value);
   }

   private static Object get(Object owner, String name) throws Exception {
      Field field = owner.getClass().getDeclaredField(name);
      field.setAccessible(true);
      return field.get(owner);
   }

   private static Foe foe(int kind) {
      Foe foe = new Foe((byte) kind);
      foe.play(0);
      screen.foes.addElement(foe);
      return foe;
   }

   @Test
   public void tablesLoadFromD() {
      assertEquals(45, Foe.kindCount);
      for (int lcv = 0; lcv < 45; lcv++) {
         // Entry 0 is the full hp (see damageHurtsAndDeathRemovesTheFoe): every fifth kind (4, 9,
         // ... 44) must have more than 10, and the others more than 3.
         assertTrue(Foe.baseStats[lcv][0] > (lcv % 5 == 4 ? 10 : 3));
         assertTrue(Foe.baseStats[lcv][3] >= 1);
      }
      assertTrue(Projectile.fireTable[3][1] < Projectile.fireTable[0][1]);
      // This is also the full throw distance checked in thrownChestLandsShortOfAWall.
      assertEquals(96, Projectile.tileSize);
   }

   @Test
   public void damageHurtsAndDeathRemovesTheFoe() {
      Foe foe = foe(0);
      int full = Foe.stats[0][0];
      assertEquals(full, foe.hp);
      foe.hurt(1);
      assertEquals(full - 1, foe.hp);
      // A hurt that leaves hp above 0 plays animation 3, a killing hurt plays 4, and hp stops at 0
      // rather than going negative.
      assertEquals(3, foe.animation);
      foe.hurt(100);
      assertEquals(0, foe.hp);
      assertEquals(4, foe.animation);
      foe.hurt(5);
      // Kind 0 counts as a coin, not a gem, and hurting the dead foe again counts no second kill.
      assertEquals(1, GameScreen.coinCount);
      assertEquals(0, GameScreen.gemCount);
      assertEquals(1, GameScreen.killCount);
      // the death animation ends in dispatch(10), and GameScreen removes the foe
      for (int lcv = 0; lcv < 40 && screen.foes.contains(foe); lcv++) {
         foe.advance();
      }
      assertFalse(screen.foes.contains(foe));
   }

   @Test
   public void hurtAnimationEndKeepsTheFoe() {
      Foe foe = foe(7);
      foe.hurt(1);
      for (int lcv = 0; lcv < 20; lcv++) {
         foe.advance();
      }
      assertTrue(screen.foes.contains(foe));
      // Once the hurt animation ends, the foe goes back to animation 0.
      assertEquals(0, foe.animation);
   }

   @Test
   public void stunRunsOutAfter80Ticks() {
      Foe foe = foe(2);
      foe.stun();
      assertEquals(8, foe.animation);
      // After 78 updates the stun still shows; the 79th brings the timer to 0 and the animation
      // back to 0.
      for (int lcv = 0; lcv < 78; lcv++) {
         foe.update();
      }
      assertEquals(8, foe.animation);
      assertTrue(foe.stunTimer > 0);
      foe.update();
      assertEquals(0, foe.stunTimer);
      assertEquals(0, foe.animation);
      // turrets (kinds 30..34) show their stun as animation 1, as GameScreen.render expects
      Foe turret = foe(31);
      turret.stun();
      assertEquals(1, turret.animation);
   }

   @Test
   public void strongTierCountsAsGems() {
      // Kinds 4, 9, ... 44 are the nine strong kinds, each paired with the kind below it; 127
      // damage kills both, so there are 9 gems, 9 coins and 18 kills.
      for (int kind = 4; kind < 45; kind += 5) {
         foe(kind).hurt(127);
         foe(kind - 1).hurt(127);
      }
      assertEquals(9, GameScreen.gemCount);
      assertEquals(9, GameScreen.coinCount);
      assertEquals(18, GameScreen.killCount);
   }

   @Test
   public void pathToGivesEightDirectionsAndNone() {
      // Each case is {dx, dy, expected}: direction 0 is up (negative y) and the numbers go
      // clockwise to 7 at up-left; {30, -5} is mostly right and gives 2, and {5, 30} is mostly
      // down and gives 4.
      int[][] cases = { { 0, -10, 0 }, { 10, -10, 1 }, { 10, 0, 2 }, { 10, 10, 3 }, { 0, 10, 4 },
            { -10, 10, 5 }, { -10, 0, 6 }, { -10, -10, 7 }, { 30, -5, 2 }, { 5, 30, 4 } };
      for (int lcv = 0; lcv < cases.length; lcv++) {
         assertEquals(cases[lcv][2], Foe.pathTo(50, 270, 50 + cases[lcv][0], 270 + cases[lcv][1]));
      }
      assertEquals(-1, Foe.pathTo(50, 270, 50, 270));
   }

   @Test
   public void shotLeavesRangeAndStopsAtWalls() {
      Projectile.spawn((byte) 0, 30, 200, 10, 0, -24);
      Vector items = new Vector();
      // With 70 as the second argument, the shot from x 30 lasts the first update and is gone
      // after six in all.
      Projectile.update(0, 70, screen.foes, items, map);
      assertEquals(1, Projectile.projectiles.size());
      for (int lcv = 0; lcv < 5; lcv++) {
         Projectile.update(0, 70, screen.foes, items, map);
      }
      assertEquals(0, Projectile.projectiles.size());
      // a shot on row 4 passes the throw-only block and stops at the wall of column 5
      Projectile.spawn((byte) 0, 30, 108, 10, 0, -24);
      for (int lcv = 0; lcv < 9; lcv++) {
         Projectile.update(0, 240, screen.foes, items, map);
         // The shot is still present after the eighth update and gone after the ninth, which is
         // when it reaches the wall.
         if (lcv == 7) {
            assertEquals(1, Projectile.projectiles.size());
         }
      }
      assertEquals(0, Projectile.projectiles.size());
   }

   @Test
   public void shotHitsAFoe() {
      Foe foe = foe(0);
      foe.x = 100;
      foe.y = 200;
      Projectile.spawn((byte) 0, 60, 200, 10, 0, -24);
      for (int lcv = 0; lcv < 6; lcv++) {
         Projectile.update(0, 240, screen.foes, new Vector(), map);
      }
      // A single hit takes exactly fireTable[0][0] from the foe's hp, and the shot is removed.
      assertEquals(Foe.stats[0][0] - Projectile.fireTable[0][0], foe.hp);
      assertEquals(0, Projectile.projectiles.size());
   }

   @Test
   public void rocketBlastHurtsFoesAround() {
      Foe hit = foe(4);
      hit.x = 100;
      hit.y = 200;
      Foe near = foe(9);
      near.x = 120;
      near.y = 210;
      Projectile.spawn((byte) 4, 60, 200, 10, 0, -24);
      for (int lcv = 0; lcv < 4; lcv++) {
         Projectile.update(0, 240, screen.foes, new Vector(), map);
      }
      assertEquals(Foe.stats[4][0] - Projectile.fireTable[4][0], hit.hp);
      // The foe standing 20 and 10 pixels away from the hit foe takes the same blast damage.
      assertEquals(Foe.stats[9][0] - Projectile.fireTable[4][0], near.hp);
      // the blast shows until its animation ends
      assertEquals(1, Projectile.projectiles.size());
      // The rocket is replaced by a projectile of sprite type 6, which is removed within 40 more
      // updates.
      assertEquals(6, ((Projectile) Projectile.projectiles.elementAt(0)).spriteType);
      for (int lcv = 0; lcv < 40; lcv++) {
         Projectile.update(0, 240, screen.foes, new Vector(), map);
      }
      assertEquals(0, Projectile.projectiles.size());
   }

   @Test
   public void thrownChestLandsShortOfAWall() {
      Vector items = new Vector();
      // thrown right from x 70 on row 4: the throw-only block (2) at 48..71 is behind it,
      // the wall at 120..143 stops it before its full distance
      Projectile.spawn((byte) 10, 70, 108, 4, 0, 0);
      for (int lcv = 0; lcv < 40; lcv++) {
         Projectile.update(0, 240, screen.foes, items, map);
      }
      assertEquals(0, Projectile.projectiles.size());
      assertEquals(1, items.size());
      Sprite chest = (Sprite) items.elementAt(0);
      assertEquals(20, chest.getBankId());
      assertEquals(1, chest.animation);
      // The chest lands as a bank-20 sprite with animation 1, within one tile (112..119) short of
      // the wall at 120.
      assertTrue(chest.x < 120 && chest.x >= 112);
      // thrown left, the throw-only block stops it too
      Projectile.spawn((byte) 10, 110, 108, -4, 0, 0);
      for (int lcv = 0; lcv < 40; lcv++) {
         Projectile.update(0, 240, screen.foes, items, map);
      }
      chest = (Sprite) items.elementAt(1);
      // Thrown left from x 110, the chest stops just right of the block that ends at 71.
      assertTrue(chest.x >= 72 && chest.x < 80);
      // on a free row it flies the whole throw distance
      Projectile.spawn((byte) 10, 10, 200, 4, 0, 0);
      for (int lcv = 0; lcv < 40; lcv++) {
         Projectile.update(0, 240, screen.foes, items, map);
      }
      // On the free row it lands at 10 + 96 = 106.
      assertEquals(10 + Projectile.tileSize, ((Sprite) items.elementAt(2)).x);
   }

   /** Taps fire while carrying a chest: a barrel in the 64 pixels ahead blocks the throw, one behind does not. */
   @Test
   public void aPickupAheadBlocksTheThrow() throws Exception {
      Sprite player = new Sprite(0, 0, 0);
      player.play(0);
      player.x = 100;
      player.y = 200;
      Sprite barrel = new Sprite(24, 0, 0);
      barrel.play(0);
      // The barrel stands 40 pixels to the right of the player, inside the 64 pixels checked
      // ahead.
      barrel.x = 140;
      barrel.y = 200;
      Vector obstacles = (Vector) get(screen, "obstacles");
      obstacles.removeAllElements();
      obstacles.addElement(barrel);
      set(screen, "player", player);
      screen.state = 6;
      Method input = GameScreen.class.getDeclaredMethod("handleInput");
      input.setAccessible(true);
      for (int facing = 8; facing >= 4; facing -= 4) {
         player.facing = (byte) facing;
         set(screen, "carried", new Sprite(20, 0, 0));
         set(screen, "touchHandled", Boolean.FALSE);
         // Each pass sets a fresh carried chest, clears touchHandled and taps at (200, 290), so
         // handleInput takes the tap as a new fire press.
         screen.touchX = 200;
         screen.touchY = 290;
         input.invoke(screen);
         // facing right the barrel is ahead; facing left it is behind
         assertEquals(facing == 8, get(screen, "carried") != null);
         // A blocked throw keeps the chest and spawns no projectile, while a free throw drops the
         // chest and spawns one.
         assertEquals(facing == 8 ? 0 : 1, Projectile.projectiles.size());
      }
      // The obstacles list belongs to the shared screen, so the barrel is removed for the other
      // tests.
      obstacles.removeAllElements();
   }
}
