import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/** Level rules without a display: hotspots, waiting steps, the route, the counters, the level data. */
public class LevelRulesTest {
   private static GameScreen screen;

   @BeforeClass
   public static void load() {
      screen = WorldRulesTest.loadWorld();
   }

   private static Field field(Class<?> type, String name) throws Exception {
      Field field = type.getDeclaredField(name);
      field.setAccessible(true);
      return field;
   }

   private static int shake() throws Exception {
      return field(GameScreen.class, "shakeTimer").getInt(null);
   }

   /** Gives ActionHandler a script, as TileMap does: u16 length, then the steps. */
   private static void script(int... bytes) throws Exception {
      byte[] block = new byte[bytes.length + 2];
      // Big-endian u16 with only its low byte set, so scripts built here must stay under 256
      // bytes.
      block[1] = (byte) bytes.length;
      for (int lcv = 0; lcv < bytes.length; lcv++) {
         block[lcv + 2] = (byte) bytes[lcv];
      }
      ActionHandler.load(new DataInputStream(new ByteArrayInputStream(block)));
      // Level, stage and shake are reset so each test's script starts from the same point.
      ActionHandler.setLevel(0);
      ActionHandler.setStage(0);
      GameScreen.setShakeTimer(0);
   }

   private static Hotspot hotspot(boolean oneShot) {
      // With these values, (2, 4) and (3, 6) fall inside the hotspot and (1, 6) outside, as the
      // test below shows.
      return new Hotspot((short) 2, (short) 4, (byte) 2, (byte) 8, (byte) 1, oneShot, true);
   }

   /** Each step of this script waits for action 1 and then sets the shake timer (opcode 18). */
   @Test
   public void aHotspotFiresOnceOrAgain() throws Exception {
      script(1, 1, 18, 5, 0, 1, 1, 18, 7, 0, 1, 1, 18, 9, 0);
      Hotspot.hotspots = new Hotspot[] {hotspot(true)};
      Hotspot.trigger(1, 6); // outside
      ActionHandler.tick();
      assertEquals(0, shake());
      Hotspot.trigger(3, 6);
      ActionHandler.tick();
      assertEquals(5, shake());
      // oneShot true: fired once, now disarmed
      GameScreen.setShakeTimer(0);
      Hotspot.trigger(3, 6);
      ActionHandler.tick();
      assertEquals(0, shake());
      // oneShot false: stays armed and fires again; each firing waits for its step
      Hotspot.hotspots = new Hotspot[] {hotspot(false)};
      Hotspot.trigger(2, 4);
      ActionHandler.tick();
      assertEquals(7, shake());
      Hotspot.trigger(2, 4);
      ActionHandler.tick();
      assertEquals(9, shake());
   }

   /** clear() (cheat 946) ends a wait for ticks or a state, never one for a hotspot. */
   @Test
   public void aWaitingStepIsCleared() throws Exception {
      // 4 ticks -> shake 2; 200 ticks -> shake 3; action 2 -> shake 4; state 6 -> shake 6
      script(2, 1, 18, 2, 0, 2, 50, 18, 3, 0, 1, 2, 18, 4, 0, 3, 6, 18, 6, 0);
      for (int lcv = 0; lcv < 3; lcv++) {
         ActionHandler.tick();
      }
      // Three of the four ticks leave the wait running; the fourth fires it.
      assertEquals(0, shake());
      ActionHandler.tick();
      assertEquals(2, shake());
      for (int lcv = 0; lcv < 20; lcv++) {
         ActionHandler.tick();
      }
      // Twenty of the 200 ticks pass without firing.
      assertEquals(2, shake());
      ActionHandler.clear();
      ActionHandler.tick();
      assertEquals(3, shake());
      // The wait for action 2 outlasts clear(); only perform(2) ends it.
      ActionHandler.clear();
      ActionHandler.tick();
      assertEquals(3, shake());
      ActionHandler.perform((byte) 2);
      ActionHandler.tick();
      assertEquals(4, shake());
      screen.state = 7;
      ActionHandler.tick();
      // State 7 does not satisfy the wait for state 6.
      assertEquals(4, shake());
      ActionHandler.clear();
      ActionHandler.tick();
      assertEquals(6, shake());
   }

   /** The opcodes of each level's script, in order (operands skipped). */
   private static int[] opcodes(int level) throws Exception {
      new TileMap(level);
      byte[] script = (byte[]) field(ActionHandler.class, "script").get(null);
      byte[] sizes = (byte[]) field(ActionHandler.class, "SIZES").get(null);
      int[] ops = new int[script.length];
      int count = 0;
      // Each step is a two-byte wait, its ops, then a 0: starting at 2 skips the first wait, and
      // adding 3 at each 0 skips that 0 and the next wait.
      for (int at = 2; at < script.length; at += 3) {
         // each op packed as opcode << 16 | its first operand byte
         for (; script[at] != 0; at += 1 + sizes[script[at]]) {
            // & 0xff keeps a negative operand byte from spreading sign bits into the opcode:
            // opcode 2 with operand 0x85 gives 0x20085.
            ops[count++] = script[at] << 16 | script[at + 1] & 0xff;
         }
      }
      return java.util.Arrays.copyOf(ops, count);
   }

   /**
    * Each wave, collect round, treasure hunt and rescue steps the route once: the limit moves to
    * the next stop (12 px short of its waypoint, the stops left to right), then opens at the end.
    */
   @Test
   public void theRouteStepsOncePerEvent() throws Exception {
      Method next = GameScreen.class.getDeclaredMethod("nextLevelStep");
      next.setAccessible(true);
      field(GameScreen.class, "goArrow").set(screen, new Sprite(46));
      for (int level = 0; level < 12; level++) {
         GameCanvas.level = level;
         TileMap map = new TileMap(level);
         field(GameScreen.class, "tileMap").set(screen, map);
         byte[] route = GameScreen.routes[level];
         screen.scrollTo(-1, route[0]);
         int stops = 0;
         int limit = -1;
         GameScreen.stepIndex = 0;
         // A negative entry ends the route.
         while (route[stops] >= 0) {
            int stop = Waypoint.waypoints[route[stops]].x - 12;
            assertTrue("level " + level, stop >= limit);
            limit = stop;
            assertEquals(limit, map.getRightLimit());
            screen.state = 7;
            next.invoke(screen);
            assertEquals(6, screen.state);
            stops++;
         }
         // 0x7fff, the largest short, leaves the limit open after the last stop.
         assertEquals(0x7fff, map.getRightLimit());
         int events = 0;
         int[] ops = opcodes(level);
         for (int lcv = 0; lcv < ops.length; lcv++) {
            int op = ops[lcv] >> 16;
            // Opcodes 1, 3, 6 and 9 start the events that each take one stop.
            if (op == 1 || op == 3 || op == 6 || op == 9) {
               events++;
            }
         }
         assertEquals("level " + level, stops, events);
      }
   }

   /** isAllCollected: every counter matches its total; the HUD count matches each level's foes. */
   @Test
   public void allCollectedAndTheHudCount() throws Exception {
      String[] names = {"spawnCount", "coinCount", "strongSpawnCount", "gemCount", "starTotal", "starCount", "roundCount", "roundsWon"};
      for (int lcv = 0; lcv < names.length; lcv++) {
         field(GameScreen.class, names[lcv]).setByte(null, (byte) 2);
      }
      assertTrue(GameScreen.isAllCollected());
      // Counters pair up as (count, total); lowering the second of any pair to 1 must break
      // isAllCollected.
      for (int lcv = 1; lcv < names.length; lcv += 2) {
         field(GameScreen.class, names[lcv]).setByte(null, (byte) 1);
         assertFalse(names[lcv], GameScreen.isAllCollected());
         field(GameScreen.class, names[lcv]).setByte(null, (byte) 2);
      }
      byte[] counts = (byte[]) field(GameScreen.class, "levelEnemyCounts").get(null);
      for (int lcv = 0; lcv < Foe.stats.length; lcv++) {
         // Restores stats from copies of baseStats, so the foes built below see base values and
         // later changes leave baseStats alone.
         Foe.stats[lcv] = Foe.baseStats[lcv].clone();
      }
      // Sixteen levels, bonus levels included; each must hold at least one counted foe.
      for (int level = 0; level < 16; level++) {
         int counted = 0;
         int[] ops = opcodes(level);
         for (int lcv = 0; lcv < ops.length; lcv++) {
            // opcode 2 adds a foe of the kind in its first operand; bank 11 is not counted
            if (ops[lcv] >> 16 == 2 && new Foe((byte) ops[lcv]).getBankId() != 11) {
               counted++;
            }
         }
         assertEquals("level " + level, counted, counts[level]);
         assertTrue(counted > 0);
      }
   }
}
