import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;

/** Levels played through the game (GameHarness): scripted events, progress, in-play cheats. */
public class LevelJobTest {
   private GameHarness h;
   /**
    * Game states act() has seen, gathered over every level of one test; the event test requires 2,
    * 6 to 13 and 32 to 45 among them.
    */
   private final Set<Integer> seen = new HashSet<>();

   @After
   public void stop() throws Exception {
      if (h != null) {
         h.stop();
      }
   }

   private int state() {
      Object game = h.game();
      // Gives -100 when no game exists, which matches none of the states compared in act() or in
      // the waits.
      return game == null ? -100 : ((Number) h.get(game, "state")).intValue();
   }

   private int number(Object target, String name) {
      return ((Number) h.get(target, name)).intValue();
   }

   private int level() {
      return number(h.canvas(), "level");
   }

   private void launch() throws Exception {
      h = GameHarness.launch();
      MenusTest.toMainMenu(h, true, false);
   }

   /** Starts a level from a menu, as the game does between a level and its bonus level. */
   private void start(int level) throws Exception {
      Object before = h.game();
      h.set("GameCanvas", "level", level);
      h.set(h.canvas(), "state", (byte) 8);
      // The new game object must differ from the one before, so a game still running does not
      // pass; style -100 means no menu screen is up.
      h.waitUntil(() -> h.game() != before && h.style() == -100 && state() >= 6, 20000);
   }

   /**
    * One frame of a quick player: dialogues are skipped, panels confirmed, waves ended with
    * 2662, rounds with 946 (a rescue by its clock), the chase boosted, and in free play the
    * player is put on the next hotspot (once the script took the last one), or at the limit.
    */
   private void act() throws Exception {
      Object game = h.game();
      int state = state();
      seen.add(state);
      if (state == 32) {
         h.key(-7);
      } else if (state >= 33 && state <= 44) {
         h.key(-5);
      } else if (state == 7 || state == 9) {
         h.call(game, "handleCheat", "2662"); // as typed on the keypad: cheatsInPlay types them
      } else if (state == 8 || state == 10) {
         h.call(game, "handleCheat", "946");
      } else if (state == 13) {
         h.set(game, "timeLeft", (short) 1);
      } else if (state == 12) {
         h.tap(200, 290);
      } else if (state == 6 && ((Number) h.get("ActionHandler", "actions")).intValue() == 0) {
         // straight to the next armed hotspot's column, or up to the limit
         Object player = h.get(game, "player");
         int x = number(player, "x");
         int next = ((Number) h.call(h.get(game, "tileMap"), "getRightLimit")).intValue();
         Object[] hotspots = (Object[]) h.get("Hotspot", "hotspots");
         for (int lcv = 0; lcv < hotspots.length; lcv++) {
            int column = number(hotspots[lcv], "x");
            // Hotspot columns are 24 px tiles, and the player is aimed at a column's centre:
            // column 5 gives x 132. next only shrinks, so the nearest armed hotspot right of the
            // player's column wins; with none, the player goes to the right limit.
            if ((Boolean) h.get(hotspots[lcv], "armed") && column > x / 24 && column * 24 + 12 < next) {
               next = column * 24 + 12;
            }
         }
         h.set(player, "x", next);
      }
      // One frame per call, so the game answers each input before the next one.
      h.waitFrames(1);
   }

   /** Plays the level in play to its end (a menu screen). */
   private void playLevel() throws Exception {
      Object game = h.game();
      long end = System.currentTimeMillis() + 90000;
      while (h.game() == game && h.style() == -100) {
         // Fails after 90 seconds instead of looping forever when a level never ends.
         assertTrue(System.currentTimeMillis() < end);
         act();
      }
   }

   /**
    * The six timed events with their intro and result panels (level 1: switch walk, treasure,
    * rescue; 2: collect, weapons lost; 11: chase; bonus 12: run), the waves, the level end.
    */
   @Test
   public void everyScriptedEventWithItsPanels() throws Exception {
      launch();
      int[] levels = {1, 2, 11, 12};
      for (int lcv = 0; lcv < levels.length; lcv++) {
         start(levels[lcv]);
         playLevel();
      }
      for (int s = 6; s <= 13; s++) {
         assertTrue("state " + s, seen.contains(s));
      }
      for (int s = 32; s <= 45; s++) {
         assertTrue("state " + s, seen.contains(s));
      }
      assertTrue(seen.contains(2));
   }

   /** Confirms every screen (level map, results, upgrades, final result, rewards) until the condition holds. */
   private void confirmUntil(java.util.function.BooleanSupplier condition, Set<Integer> styles) {
      h.waitUntil(() -> {
         int style = h.style();
         styles.add(style);
         if (condition.getAsBoolean()) {
            return true;
         }
         // The condition is checked first, so the screen that satisfies it is never confirmed.
         if (style == 8 || style >= 12 && style <= 21) {
            h.key(-6);
         }
         return false;
      }, 40000);
   }

   private void skipDialogue() {
      h.waitUntil(() -> state() == 32 || state() == 36, 20000);
      if (state() == 32) {
         h.key(-7);
         h.waitUntil(() -> state() == 6, 10000);
      }
   }

   /** Progress: result, upgrades after the third level, Continue after a restart, a bonus level and back, the end. */
   @Test
   public void progressThroughResultsBonusAndTheEnd() throws Exception {
      launch();
      Set<Integer> styles = new HashSet<>();
      h.chooseItem(1);
      confirmUntil(() -> h.style() == -100 && state() == 32, styles);
      skipDialogue();
      // Setting level 2 and ending it with 363 makes the next level the third, after which the
      // upgrades screen (style 16) comes.
      h.set("GameCanvas", "level", 2);
      h.type("#363*");
      h.waitForStyle(12, 15000);
      assertTrue(((java.util.Vector<?>) h.get(h.screen(), "items")).size() >= 7);
      confirmUntil(() -> h.style() == -100 && state() == 32, styles);
      assertTrue(styles.contains(16));
      assertEquals(3, level());
      h = h.relaunch();
      MenusTest.toMainMenu(h, false, false);
      h.chooseItem(0); // Continue
      confirmUntil(() -> h.style() == -100 && state() == 32, styles);
      assertEquals(3, level());
      skipDialogue();
      h.type("#363*");
      // Ending level 3 leads into bonus level 15; ending that one returns to level 4.
      h.waitUntil(() -> level() == 15 && state() == 36, 20000);
      h.type("#363*");
      h.waitForStyle(12, 15000);
      assertEquals(4, level());
      confirmUntil(() -> h.style() == -100 && state() == 32, styles);
      skipDialogue();
      h.type("#346251*");
      confirmUntil(() -> h.style() == 2, styles);
      for (int style = 18; style <= 20; style++) {
         assertTrue("style " + style, styles.contains(style));
      }
      assertTrue(((int[]) h.get("GameCanvas", "highScores"))[0] > 0);
      assertTrue(((boolean[]) h.get("GameCanvas", "unlockedCharacters"))[1]);
   }

   private void walkTo(int target) throws Exception {
      // Checks before each act(), so on reaching target it returns without acting: the wave is
      // left for the typed cheat.
      while (state() != target) {
         act();
      }
   }

   /** Cheats in play: 946 skips a wave, 2662 ends one, 343 kills, 363 ends the level, 34625x rate the end. */
   @Test
   public void cheatsInPlay() throws Exception {
      launch();
      start(0);
      skipDialogue();
      walkTo(7);
      h.type("#946*");
      skipDialogue(); // the talk that follows the first wave
      assertEquals(1, number(h.game(), "stepIndex"));
      assertEquals(0, ((java.util.Vector<?>) h.get(h.game(), "foes")).size());
      walkTo(7);
      int count = number(h.game(), "foesLeft");
      h.type("#2662*");
      h.waitUntil(() -> state() == 6, 10000);
      assertEquals(2, number(h.game(), "stepIndex"));
      // 2662 removes two foes from foesLeft and moves on to the next step.
      assertEquals(count - 2, number(h.game(), "foesLeft"));
      h.type("#343*");
      // 343 kills the player; style 21 is confirmed and play resumes at a dialogue.
      h.waitForStyle(21, 15000);
      h.key(-6);
      h.waitUntil(() -> h.style() == -100 && state() == 32, 20000);
      skipDialogue();
      h.type("#363*");
      h.waitForStyle(12, 15000);
      for (int rating = 1; rating <= 3; rating++) {
         // level 11 itself counts as cleared only when all is collected so far: level 8 has no stars
         start(8);
         skipDialogue();
         h.type("#34625" + rating + "*");
         h.waitForStyle(12, 15000);
         h.key(-6);
         h.waitForStyle(18, 15000);
         // Cheats 346251 to 346253 give rating tiers 0 to 2.
         assertEquals(rating - 1, ((Number) h.call("GameCanvas", "getRatingTier")).intValue());
      }
   }
}
