import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/** The fight: a foe wave comes, hits the player, is shot and killed; the HUD count drops. */
public class FightJobTest {
   /**
    * A new run for each test. Null when launch failed, so stop is skipped.
    */
   private GameHarness h;

   @After
   public void stop() throws Exception {
      if (h != null) {
         h.stop();
      }
   }

   private int game(String field) {
      return ((Number) h.get(h.game(), field)).intValue();
   }

   /** New game, first character, normal difficulty, level 0, dialogue skipped: play (state 6). */
   static void toPlay(GameHarness h) {
      MenusTest.toMainMenu(h, true, false);
      h.chooseItem(1);
      h.waitUntil(() -> {
         // Fire skips the dialogue in state 32. The menus on the way (styles 13..15 and 17) take
         // the left soft key.
         if (h.game() != null && ((Number) h.get(h.game(), "state")).intValue() == 32) {
            h.key(-5);
         } else if (h.style() == 17 || h.style() == 13 || h.style() == 14 || h.style() == 15) {
            h.key(-6);
         }
         // Four frames pass between keys, since the game loop drops input while a screen opens.
         h.waitFrames(4);
         return h.game() != null && ((Number) h.get(h.game(), "state")).intValue() == 6;
      }, 60000);
   }

   @Test
   public void foesComeHitAndDie() throws Exception {
      h = GameHarness.launch();
      toPlay(h);
      int count = game("foesLeft");
      int health = game("health");
      Vector<?> foes = (Vector<?>) h.get(h.game(), "foes");
      // the joystick pushed right walks the player onto the level's first wave hotspot
      h.press(50, 270);
      h.dragTo(85, 270);
      // The first wave is two foes, and the fight puts the game in state 7.
      h.waitUntil(() -> foes.size() == 2, 20000);
      h.release(85, 270);
      assertEquals(7, game("state"));
      h.waitUntil(() -> game("health") < health, 20000);
      // turned toward a foe, the player's shots hurt it
      Object foe = foes.elementAt(0);
      // A short drag of 20 pixels toward the foe's side turns the player to face it.
      int side = (Integer) h.get(foe, "x") < (Integer) h.get(h.get(h.game(), "player"), "x") ? -20 : 20;
      h.press(50, 270);
      h.dragTo(50 + side, 270);
      h.waitFrames(1);
      h.release(50 + side, 270);
      h.waitUntil(() -> {
         h.tap(215, 295);
         // Done once a foe has died, or this foe's hp is below the full hp of kind 0.
         return foes.size() < 2 || ((Number) h.get(foe, "hp")).intValue() < ((byte[][]) h.get("Foe", "stats"))[0][0];
      }, 20000);
      h.type("#2662*");
      h.waitUntil(() -> foes.isEmpty(), 10000);
      // Two foes killed lower the HUD count by 2 and give 2 coins.
      assertEquals(count - 2, game("foesLeft"));
      assertEquals(2, ((Number) h.get("GameScreen", "coinCount")).intValue());
      // the wave is over: play goes on (the level script may open a dialogue at once)
      assertNotEquals(7, game("state"));
   }
}
