import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** The world played through the game (GameHarness): reaching a level, moving, pausing. */
public class WorldJobTest {
   private GameHarness h;

   /**
    * The launch can throw before h is assigned, so stop only a harness that was launched.
    */
   @After
   public void stop() throws Exception {
      if (h != null) {
         h.stop();
      }
   }

   private int state() {
      // Read through h.game() on every call, because restarts and level changes replace the game
      // object.
      return ((Number) h.get(h.game(), "state")).intValue();
   }

   private int field(String object, String name) {
      return ((Number) h.get(h.get(h.game(), object), name)).intValue();
   }

   /** Confirms every screen between the menus and play until the condition holds. */
   private void confirmUntil(java.util.function.BooleanSupplier condition) {
      // Each poll presses -6 once on a confirmable style, so one wait confirms a whole chain of
      // screens; the 30000 limit covers the entire chain.
      h.waitUntil(() -> {
         int style = h.style();
         if (style == 8 || style >= 12 && style <= 17) {
            h.key(-6);
         }
         return style == -100 && condition.getAsBoolean();
      }, 30000);
   }

   /** Chooses a main menu item and confirms every screen up to the level's opening dialogue. */
   private Object toLevel(int item) {
      Object before = h.game();
      h.chooseItem(item);
      // Identity against the earlier game object means a game still in state 32 from before the
      // choice cannot end the wait.
      confirmUntil(() -> h.game() != before && state() == 32);
      return h.game();
   }

   private int level() {
      return ((Number) h.get("GameCanvas", "level")).intValue();
   }

   /** Pause, Main menu, confirm. */
   private void quit() {
      pause();
      h.chooseItem(4);
      h.waitForStyle(-1, 5000);
      h.key(-6);
      h.waitForStyle(2, 8000);
   }

   /** Skips the opening dialogue and waits for play after the level title. */
   private void play() {
      h.key(-7);
      h.waitUntil(() -> state() == 6, 8000);
   }

   private void pause() {
      h.tap(4, 4);
      h.waitForStyle(5, 5000);
   }

   /** New game through character, difficulty and map to the level; Continue; replay. */
   @Test
   public void newGameContinueAndReplayReachALoadedLevel() throws Exception {
      h = GameHarness.launch();
      MenusTest.toMainMenu(h, true, false);
      toLevel(1);
      assertEquals(0, level());
      assertTrue(((Object[]) h.get("Waypoint", "waypoints")).length > 21);
      assertEquals(13, field("tileMap", "rows"));
      assertEquals(24, field("player", "x"));
      assertEquals(216, field("player", "y"));
      play();
      h.type("#363*"); // the level-end cheat: the result, then level 2 (index 1)
      Object first = h.game();
      // The cheat must yield a new game object, not just state 32 again on the finished level.
      confirmUntil(() -> h.game() != first && state() == 32);
      assertEquals(1, level());
      // Continue and the level map must later load this same map, so keep its width to compare.
      int columns = field("tileMap", "columns");
      play();
      quit();
      toLevel(0); // Continue
      assertEquals(1, level());
      assertEquals(columns, field("tileMap", "columns"));
      play();
      quit();
      toLevel(2); // the level map's reached level
      assertEquals(1, level());
      assertEquals(columns, field("tileMap", "columns"));
   }

   /** The joystick walks the player right; the player and the camera stop at the route stop. */
   @Test
   public void joystickWalksToTheRouteStop() throws Exception {
      h = GameHarness.launch();
      MenusTest.toMainMenu(h, true, false);
      toLevel(1);
      play();
      int stop = ((Number) h.get(((Object[]) h.get("Waypoint", "waypoints"))[1], "x")).intValue();
      h.press(50, 270);
      h.dragTo(65, 270);
      h.dragTo(80, 270);
      // Both waits pass only if the player reaches near the stop and the view's right edge
      // (scrollX + 240) lands on it.
      h.waitUntil(() -> field("player", "x") > stop - 24, 8000);
      h.waitUntil(() -> field("tileMap", "scrollX") + 240 == stop, 4000);
      // Keep pushing after arriving, so the asserts show the player and camera held at the stop
      // rather than passing through it.
      h.waitFrames(6);
      h.release(80, 270);
      assertTrue(field("player", "x") <= stop - 12);
      assertEquals(stop, field("tileMap", "scrollX") + 240);
   }

   /** Pause with the top-left corner, resume, restart the level, quit to the main menu. */
   @Test
   public void pauseResumeRestartQuit() throws Exception {
      h = GameHarness.launch();
      MenusTest.toMainMenu(h, true, false);
      Object first = toLevel(1);
      play();
      pause();
      h.tapItem(0); // Resume is the selected item: one tap confirms it
      h.waitUntil(() -> h.style() == -100, 5000);
      assertSame(first, h.game());
      pause();
      h.chooseItem(1);
      h.waitForStyle(11, 5000);
      h.key(-6);
      // The confirm restarts with a new game object, so wait for a different one back in state 32.
      h.waitUntil(() -> h.game() != first && h.style() == -100 && state() == 32, 15000);
      play();
      quit();
      // leaving the level released every sprite: the banks' images are freed
      Object player = ((Object[]) h.get("Renderer", "banks"))[0];
      assertEquals(0, ((Number) h.get(player, "users")).intValue());
      assertNull(h.get(player, "image"));
   }
}
