import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Effects and music, played through the game in one run (in name order:
 * the menus' music first, then a level): music follows the sound prompt and the option, a pickup
 * bursts, the special power's aura follows the player and stops.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EffectsAndMusicTest {
   /**
    * One game run is shared by every test. Each test starts where the one before it (in name
    * order) left off.
    */
   private static GameHarness h;

   @BeforeClass
   public static void launch() throws Exception {
      h = GameHarness.launch();
      h.waitForStyle(0, 10000);
      // The left soft key answers the sound prompt with yes, so the first test finds the title
      // music (track 0).
      h.key(-6);
      h.waitForStyle(1, 20000);
      // A second left soft key leads to style 2, the menu the tests start from.
      h.key(-6);
      h.waitForStyle(2, 5000);
   }

   @AfterClass
   public static void end() throws Exception {
      h.stop();
   }

   /** The track SoundPlayer plays now, -1 for none. */
   private static int track() {
      Object current = h.get("SoundPlayer", "current");
      Object[] players = (Object[]) h.get("SoundPlayer", "players");
      for (int lcv = 0; lcv < players.length; lcv++) {
         // Compared by identity: current is one of the players itself. A null current gives -1.
         if (current != null && current == players[lcv]) {
            return lcv;
         }
      }
      return -1;
   }

   private static int number(Object target, String field) {
      return ((Number) h.get(target, field)).intValue();
   }

   private static Object emitter(int index) {
      return ((Object[]) h.get(h.game(), "emitters"))[index];
   }

   /** Effects alive now whose animation lies in first..last. */
   private static int effects(int first, int last) {
      Vector effects = (Vector) h.get("Effect", "effects");
      int count = 0;
      // The game thread changes the Vector while this counts, so this works on a copy of its
      // elements.
      for (Object effect : effects.toArray()) {
         int animation = number(effect, "animationIndex");
         count += animation >= first && animation <= last ? 1 : 0;
      }
      return count;
   }

   @Test
   public void musicFollowsThePromptAndTheOption() throws Exception {
      assertEquals("title music after yes", 0, track());
      // The value counts volume steps of 25, so 4 stands for a volume of 100.
      assertEquals(4, number(h.get(h.canvas(), "musicItem"), "value"));
      // The first tap selects the item at this point and the second opens it (style 6).
      h.tap(120, 162);
      h.tap(120, 162);
      h.waitForStyle(6, 3000);
      Object item = h.get(h.canvas(), "musicItem");
      // Each step of the option on the keypad ('4') turns the volume down 25 until 0 stops it.
      for (int volume = 75; volume >= 25; volume -= 25) {
         h.key('4');
         assertEquals(volume / 25, number(item, "value"));
         assertEquals(volume, h.call("SoundPlayer", "getVolume"));
         assertEquals(0, track());
      }
      // At volume 0 the music stops, and musicOn turns false.
      h.key('4');
      assertEquals(-1, track());
      assertFalse((Boolean) h.get("GameCanvas", "musicOn"));
      // Turning the option up starts the music again at 25, the lowest step, not at the volume it
      // had before.
      h.key('6');
      assertEquals(0, track());
      assertEquals(25, h.call("SoundPlayer", "getVolume"));
      // The right soft key goes back to style 2, where the next test starts.
      h.key(-7);
      h.waitForStyle(2, 3000);
   }

   @Test
   public void pickupBursts() throws Exception {
      // New game, story, character, difficulty, level map: each takes the left soft key.
      h.tap(120, 93);
      h.waitUntil(() -> {
         h.key(-6);
         // The left soft key is pressed each round until no menu is shown (style -100) and a level
         // exists.
         return h.game() != null && h.style() == -100;
      }, 20000);
      int level = number(h.canvas(), "level");
      // Every level plays its own track from levelTracks.
      assertEquals(((byte[]) h.get("GameCanvas", "levelTracks"))[level], track());
      // The opening dialogue and title end on fire.
      h.waitUntil(() -> {
         h.key(-5);
         // Fire is pressed until the state drops below 32 with no message shown.
         return number(h.game(), "state") < 32 && !(Boolean) h.get(h.game(), "messageShown");
      }, 20000);
      Object player = h.get(h.game(), "player");
      // A sprite of bank 18 playing animation 1 is set on the player's position, so it is picked
      // up at once.
      Object pickup = h.gameClass("Sprite").getConstructor(int.class).newInstance(18);
      h.call(pickup, "play", 1);
      h.set(pickup, "x", h.get(player, "x"));
      h.set(pickup, "y", h.get(player, "y"));
      ((Vector) h.get(h.game(), "items")).addElement(pickup);
      // The burst shows as 12 or more effects with animations 0..2.
      h.waitUntil(() -> effects(0, 2) >= 12, 3000);
      h.screenshot(new java.io.File("target/pickup-burst.png"));
   }

   @Test
   public void specialPowerAuraFollowsThePlayerAndStops() throws Exception {
      Object game = h.game();
      Object player = h.get(game, "player");
      Object aura = emitter(4);
      // The second round shows the aura starting again after the energy ran out.
      for (int round = 0; round < 2; round++) {
         byte[] stats = ((byte[][]) h.get("GameScreen", "characterStats"))[number(game, "spriteType")];
         // Ammo is set to the character's stats[2] less armorLevel every round, so the tap at the
         // top starts the aura.
         h.set(game, "ammo", (byte) (stats[2] - number(h.canvas(), "armorLevel")));
         h.tap(120, 30);
         h.waitUntil(() -> (Boolean) h.get(aura, "running") && effects(3, 5) > 0, 3000);
         if (round == 0) {
            // Walk right on the joystick: the aura's origin moves with the player.
            int startX = number(player, "x");
            h.press(50, 270);
            h.dragTo(90, 270);
            h.waitUntil(() -> number(player, "x") > startX + 24, 5000);
            h.release(90, 270);
            h.waitFrames(2);
            h.screenshot(new java.io.File("target/aura.png"));
            // The origin follows the player: within 24 pixels across, and 4 below to 76 above.
            assertTrue(Math.abs(number(aura, "originX") - number(player, "x")) <= 24);
            int dy = number(player, "y") - number(aura, "originY");
            assertTrue(dy >= -4 && dy <= 76);
            // The energy runs out.
            h.set(game, "energy", (short) 1);
            h.waitUntil(() -> !(Boolean) h.get(aura, "running"), 3000);
            h.waitUntil(() -> effects(3, 5) == 0, 3000);
         }
      }
      // The level ends (cheat 363): the aura stops, the level-end track plays once.
      h.type("#363*");
      h.waitUntil(() -> !(Boolean) h.get(aura, "running"), 3000);
      assertEquals(6, track());
   }
}
