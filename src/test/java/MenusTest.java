/*
 * Drives the real menus through the harness as a player would, by keys, taps and soft keys, and
 * waits for each screen's style. The tests check the static fields of GameCanvas, the menu items
 * and what the harness records: platform requests and vibrations. Each test launches its own game,
 * and @After stops it. Several tests relaunch to show that a choice is kept in the saved record.
 * toMainMenu is also used by the level tests to reach the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/** The menus, each played through the game as Main starts it. */
public class MenusTest {
   /**
    * These are indices into the main menu's item vector; Continue is item 0.
    */
   private static final int NEW_GAME = 1, MORE_GAMES = 3, OPTIONS = 4, ABOUT = 7, EXIT = 8;
   private GameHarness h;

   @After
   public void stop() throws Exception {
      h.stop();
   }

   /** Launch to the main menu: a first launch picks the first language; answers the sound prompt. */
   static void toMainMenu(GameHarness h, boolean firstLaunch, boolean sound) {
      if (firstLaunch) {
         h.waitForStyle(0, 5000);
         h.key(-6);
      }
      h.waitForStyle(1, 20000);
      // -6 answers yes to the sound prompt and -7 answers no.
      h.key(sound ? -6 : -7);
      h.waitForStyle(2, 5000);
   }

   private Object item(int index) {
      return ((Vector<?>) h.get(h.screen(), "items")).elementAt(index);
   }

   private Object value(String field) {
      return h.get("GameCanvas", field);
   }

   private void open(int item, int style) {
      h.chooseItem(item);
      h.waitForStyle(style, 5000);
   }

   private String line(int index) {
      // '~' is taken out of item data before texts are compared.
      return ((String) h.get(item(index), "data")).replace("~", "");
   }

   @Test
   public void launch() throws Exception {
      h = GameHarness.launch();
      h.waitForStyle(0, 5000);
      // Item 1 picks the second language, whose strings the later text checks expect.
      h.tapItem(1);
      h.key(-6);
      h.waitUntil(() -> h.get(h.canvas(), "state").equals((byte) 1), 5000);
      h.waitUntil(() -> (Boolean) value("progressVisible"), 8000);
      h.waitForStyle(1, 10000);
      assertEquals("Français", h.text(0));
      h.key(-6);
      h.waitForStyle(2, 5000);
      assertTrue((Boolean) value("musicOn"));
      // The music item shows the volume in steps of 25, so a volume of 100 reads as 4.
      assertEquals((Integer) h.call("SoundPlayer", "getVolume") / 25, ((Number) h.get(h.get(h.canvas(), "musicItem"), "value")).intValue());
      // Continue is shown only when progress is saved, so this save makes item 0 selectable after
      // the relaunch.
      h.set("GameCanvas", "unlockedLevel", 3); // progress saved between levels: Continue shows
      h.call("GameCanvas", "saveGame", 0);

      h = h.relaunch();
      h.waitForStyle(1, 20000);
      assertEquals("Français", h.text(0));
      h.key(-7);
      h.waitForStyle(2, 5000);
      assertFalse((Boolean) value("musicOn"));
      assertEquals(true, h.call(item(0), "isSelectable"));
   }

   @Test
   public void mainMenu() throws Exception {
      h = GameHarness.launch();
      toMainMenu(h, true, false);
      for (int item = 0; item <= EXIT; item++) {
         // On a fresh launch only Continue is not selectable.
         assertEquals(item > 0, h.call(item(item), "isSelectable"));
      }
      // The style each item opens, indexed by item; entry 0 is never used because the loop starts
      // at New Game.
      int[] styles = { 0, 17, 8, 126, 6, 7, 3, 4 };
      for (int item = NEW_GAME; item < EXIT; item++) {
         open(item, styles[item]);
         if (item == ABOUT) {
            assertEquals("Brightwater Heroes 1.0.0", line(0));
         } else if (item == NEW_GAME) {
            // New Game leads to a second screen, style 13, before -7 goes back to the main menu.
            h.key(-6);
            h.waitForStyle(13, 5000);
         }
         h.key(-7);
         h.waitForStyle(2, 5000);
      }
      open(EXIT, -1);
      h.key(-6);
      h.waitUntil(h::ended, 5000);
   }

   @Test
   public void options() throws Exception {
      h = GameHarness.launch();
      toMainMenu(h, true, true);
      open(OPTIONS, 6);
      Object music = item(0);
      // Each '6' raises the music value by one step, and music is off only at 0; the loop stops at
      // 4, which gives a volume of 100.
      for (int step = 0; step < 5 && !h.get(music, "value").equals((byte) 4); step++) {
         h.key('6');
         assertEquals(!h.get(music, "value").equals((byte) 0), value("musicOn"));
      }
      assertEquals(100, h.call("SoundPlayer", "getVolume"));
      // One more '6' at the top turns music off, and '4' turns it back on.
      h.key('6');
      assertFalse((Boolean) value("musicOn"));
      h.key('4');
      assertTrue((Boolean) value("musicOn"));
      h.tapItem(2);
      h.key('6');
      assertEquals("Musique", h.text(14));
      h.tapItem(1);
      h.key('6');
      assertFalse((Boolean) value("vibrationEnabled"));
      h.key(-7);
      h.waitForStyle(2, 5000);

      h = h.relaunch();
      h.waitForStyle(1, 20000);
      assertEquals("Français", h.text(0));
      assertFalse((Boolean) value("vibrationEnabled"));
      assertEquals(100, h.call("SoundPlayer", "getVolume"));
   }

   @Test
   public void moreGames() throws Exception {
      h = GameHarness.launch();
      toMainMenu(h, true, false);
      open(MORE_GAMES, 126);
      // The selection starts on entry 3, and '6' wraps it to 0.
      assertEquals((byte) 3, h.get(h.canvas(), "selectedGame"));
      h.key('6');
      assertEquals((byte) 0, h.get(h.canvas(), "selectedGame"));
      // A tap on the right side of the screen moves the selection to entry 1, whose link -6 then
      // opens before the game ends.
      h.tap(230, 160);
      assertEquals((byte) 1, h.get(h.canvas(), "selectedGame"));
      h.key(-6);
      h.waitUntil(h::ended, 5000);
      assertEquals(((String[]) value("gameLinks"))[1], GameHarness.platformRequests.get(GameHarness.platformRequests.size() - 1));
   }

   @Test // links only for the second and third games
   public void moreGamesOpensOnTheFirstLink() throws Exception {
      h = GameHarness.launch();
      toMainMenu(h, true, false);
      String[] links = (String[]) value("gameLinks");
      // With entries 0 and 3 cleared, the screen opens on entry 1, the first game with a link.
      links[0] = null;
      links[3] = null;
      open(MORE_GAMES, 126);
      assertEquals((byte) 1, h.get(h.canvas(), "selectedGame"));
      h.key(-6);
      h.waitUntil(h::ended, 5000);
      assertEquals(links[1], GameHarness.platformRequests.get(GameHarness.platformRequests.size() - 1));
   }

   @Test // GMG-URL set
   public void moreGamesUrl() throws Exception {
      h = GameHarness.launch("GMG-URL: http://localhost/shop");
      toMainMenu(h, true, false);
      // With GMG-URL set, More Games opens a different screen, style 22, and -6 opens that URL.
      open(MORE_GAMES, 22);
      h.key(-6);
      h.waitUntil(h::ended, 5000);
      assertEquals("http://localhost/shop", GameHarness.platformRequests.get(GameHarness.platformRequests.size() - 1));
   }

   @Test
   public void cheats() throws Exception {
      h = GameHarness.launch();
      toMainMenu(h, true, false);
      open(ABOUT, 4);
      h.type("#28453*");
      h.key(-7);
      h.waitForStyle(2, 5000);
      open(ABOUT, 4);
      assertEquals("SE_W950 15-09-2010 15:38", line(2));
      h.key(-7);
      h.waitForStyle(2, 5000);

      // A swipe across the top opens the keypad screen, canvas state -10.
      h.press(10, 10);
      h.release(230, 10);
      h.waitUntil(() -> h.get(h.canvas(), "state").equals((byte) -10), 2000);
      int top = 20 + ((javax.microedition.lcdui.Font) value("smallFont")).getHeight();
      // The keypad has 4 rows below a header of 20 px plus the small font's height, and 3 columns
      // 80 px wide.
      int cell = (320 - top) / 4;
      for (int button : new int[] { 1, 3, 1, 6, 6, 9 }) { // 2 4 2 7 7 Ok
         // Button b sits in column b % 3 and row b / 3; for example button 6 is tapped at x 40, in
         // the middle of row 2.
         h.tap(button % 3 * 80 + 40, top + button / 3 * cell + cell / 2);
      }
      assertEquals("[true, true, true]", java.util.Arrays.toString((boolean[]) value("unlockedCharacters")));
      assertEquals((byte) 5, h.get(h.canvas(), "state"));
   }

   @Test
   public void focusLoss() throws Exception {
      h = GameHarness.launch();
      toMainMenu(h, true, false);
      Object menu = h.screen();
      h.hideNotify();
      // Losing focus shows the pause screen, style 31; a tap or key '5' must return to the same
      // menu object.
      assertEquals(31, h.style());
      h.tap(120, 160);
      assertEquals(menu, h.screen());
      h.hideNotify();
      h.key('5');
      assertEquals(menu, h.screen());
   }

   @Test
   public void vibration() throws Exception {
      h = GameHarness.launch();
      toMainMenu(h, true, false);
      open(OPTIONS, 6);
      h.tapItem(1);
      // The harness records each vibration length; turning vibration on again gives 500 after the
      // 0 of turning it off.
      GameHarness.vibrations.clear();
      h.key('6');
      h.key('6');
      assertEquals("[0, 500]", GameHarness.vibrations.toString());
   }
}
