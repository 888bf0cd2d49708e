/*
 * Checks the low-level rules behind the menus against one game launched once for the whole class
 * and left on the sound prompt: the byte layout of the saved record, the checksum on string
 * arrays, the link texts and their application-property overrides, and that skipping images
 * consumes the same bytes as reading them. Each test drives GameCanvas through the harness by
 * reflection: it sets static fields, calls methods and reads them back. The tests share that one
 * game, and gmgFileAndOverrides replaces it with a relaunched one.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the menus rest on: the saved record, string sums, gmg.txt, image skipping. */
public class MenuRulesTest {
   private static GameHarness h;

   /**
    * Style 0 is the first-launch language screen and -6 confirms the focused language; style 1 is
    * the sound prompt, where every test starts.
    */
   @BeforeClass
   public static void start() throws Exception {
      h = GameHarness.launch();
      h.waitForStyle(0, 5000);
      h.key(-6);
      h.waitForStyle(1, 20000);
   }

   @AfterClass
   public static void stop() throws Exception {
      h.stop();
   }

   private static DataInputStream stream(byte[] bytes) {
      return new DataInputStream(new ByteArrayInputStream(bytes));
   }

   /**
    * Resources come from the test class path, so /l0, /l1 and /i must be on it.
    */
   private static byte[] resource(String name) throws Exception {
      return MenuRulesTest.class.getResourceAsStream(name).readAllBytes();
   }

   /** saveGame writes the record in loadGame's order; loadGame reads it back. */
   @Test
   public void recordLayout() throws Exception {
      // Every field gets a value that differs from its default, so a byte written in the wrong
      // place breaks the array comparison.
      String c = "GameCanvas";
      boolean[] cleared = new boolean[12];
      cleared[0] = cleared[4] = cleared[11] = true;
      Object[] fields = { "languageIndex", (byte) 1, "vibrationEnabled", false, "unlockedLevel", 5, "highestLevel", 6,
            "score", 123456, "highScores", new int[] { 9, 8, 7, 6, 5 }, "pendingDifficulty", (byte) 2,
            "unlockedCharacters", new boolean[] { true, false, true }, "unlockedDifficulty", new boolean[] { true, true, true },
            "speedLevel", (byte) 1, "armorLevel", (byte) 2, "powerLevel", (byte) 3, "levelCleared", cleared.clone(),
            "upgradesDone", true, "savedCharacter", (byte) 2 };
      for (int i = 0; i < fields.length; i += 2) {
         h.set(c, (String) fields[i], fields[i + 1]);
      }
      h.call("SoundPlayer", "setVolume", 75);
      h.call(c, "saveGame", 0);

      // The game keeps everything in record 1 of the COMMON store, so the test reads the raw bytes
      // from there.
      RecordStore store = RecordStore.openRecordStore("COMMON", false);
      byte[] record = store.getRecord(1);
      store.closeRecordStore();
      ByteArrayOutputStream expected = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(expected);
      // The volume set above is stored as the byte 75; the third byte is copied from the record
      // itself and so is not checked; unlockedLevel 5 and highestLevel 6 follow.
      out.write(new byte[] { 1, 75, record[2], 0, 5, 6 });
      out.writeInt(123456);
      for (int score : new int[] { 9, 8, 7, 6, 5 }) {
         out.writeInt(score);
      }
      // The flag arrays are written one byte each, so unlockedCharacters {true, false, true}
      // becomes 1, 0, 1; the 12 levelCleared flags and the last two bytes follow.
      out.write(new byte[] { 2, 1, 0, 1, 1, 1, 1, 1, 2, 3 });
      for (boolean done : cleared) {
         out.writeBoolean(done);
      }
      out.write(new byte[] { 1, 2 });
      assertArrayEquals(expected.toByteArray(), record);

      // The fields are reset first, so the assertions can only pass if loadGame really restores
      // them.
      h.set(c, "languageIndex", (byte) 0);
      h.set(c, "score", 0);
      h.set(c, "levelCleared", new boolean[12]);
      h.set(c, "savedCharacter", (byte) 0);
      h.call(c, "loadGame", 0);
      assertEquals((byte) 1, h.get(c, "languageIndex"));
      assertEquals(123456, h.get(c, "score"));
      // loadGame also sets level from the saved unlockedLevel, which is 5 here.
      assertEquals(5, h.get(c, "level"));
      assertArrayEquals(cleared, (boolean[]) h.get(c, "levelCleared"));
      assertEquals((byte) 2, h.get(c, "savedCharacter"));
   }

   /** A string array ends with the sum of its first chars; a wrong sum gives null. /l0, /l1 pass. */
   @Test
   public void stringCheckSum() throws Exception {
      // The second pass adds 1 to the sum: 'A' + 'C' is 132, and 133 must make readStringArray
      // return null.
      for (int error = 0; error < 2; error++) {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         out.writeShort(3);
         out.writeUTF("Ab");
         out.writeUTF("");
         out.writeUTF("Cd");
         // The empty string has no first char and adds nothing to the sum.
         out.writeShort('A' + 'C' + error);
         Object read = h.call("GameCanvas", "readStringArray", stream(bytes.toByteArray()));
         if (error == 0) {
            assertArrayEquals(new String[] { "Ab", "", "Cd" }, (String[]) read);
         } else {
            assertNull(read);
         }
      }
      for (String language : new String[] { "/l0", "/l1" }) {
         // Each language file starts with two UTF strings before its two arrays of 92 texts, and
         // nothing may follow them.
         DataInputStream in = stream(resource(language));
         in.readUTF();
         in.readUTF();
         for (int array = 0; array < 2; array++) {
            String[] texts = (String[]) h.call("GameCanvas", "readStringArray", in);
            assertEquals(92, texts.length);
            // Only the first array is checked for the '|' separator in its entries 44 to 46.
            assertTrue(array == 1 || texts[44].contains("|") && texts[45].contains("|") && texts[46].contains("|"));
         }
         assertEquals(0, in.available());
      }
   }

   /** gmg.txt gives the links and texts; GMG-Modes and GMG-URL application properties override it. */
   @Test
   public void gmgFileAndOverrides() throws Exception {
      String[] links = (String[]) h.get("GameCanvas", "gameLinks");
      assertEquals("http://localhost/games/rocket-rally", links[0]);
      assertEquals("http://localhost/games/", links[3]);
      assertEquals("More games from your operator.", ((String[]) h.get("GameCanvas", "gameTexts"))[4]);
      assertNull(h.get(h.canvas(), "gmgUrl"));
      assertTrue((Boolean) h.get(h.canvas(), "multipleLinks"));
      assertTrue((Boolean) h.call(h.get(h.canvas(), "gmgItem"), "isSelectable"));

      // One game at a time: MicroEmulator's device and MIDlet bridge are shared statics.
      h.call("GameCanvas", "saveGame", 0);
      // The record saved above lets the relaunched game skip the language screen, so the wait is
      // for style 1.
      h = h.relaunch("GMG-Modes: Off", "GMG-URL: http://localhost/shop");
      h.waitForStyle(1, 20000);
      assertFalse((Boolean) h.call(h.get(h.canvas(), "gmgItem"), "isSelectable"));
      assertEquals("http://localhost/shop", h.get(h.canvas(), "gmgUrl"));
   }

   /** skipImages consumes exactly what readImage does, entry by entry. */
   @Test
   public void imageSkipping() throws Exception {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      // The stream starts with three hand-made entries ahead of the 50 in /i, so counts 0 to 53
      // cover every prefix.
      out.write(new byte[] { 2, 2, 0, 3, 'a', 'b', 'c', 0, 2, 'd', 'e', 0, 1, 'f' }); // two variants
      out.write(new byte[] { 3, 1, 0, 2, 'g', 'h', 0, 1, 'i' }); // flag 1: skipped unless asked
      out.write(0x80); // empty
      out.write(resource("/i"));
      byte[] data = bytes.toByteArray();
      // Both values of readImage's last argument must consume the same bytes, because skipImages
      // takes no such flag.
      for (int count = 0; count <= 53; count++) {
         for (int asked = 0; asked < 2; asked++) {
            DataInputStream read = stream(data);
            for (int entry = 0; entry < count; entry++) {
               h.call("GameCanvas", "readImage", read, 0, asked == 1);
            }
            DataInputStream skipped = stream(data);
            h.call("GameCanvas", "skipImages", skipped, count);
            assertEquals(read.available(), skipped.available());
         }
      }
      DataInputStream all = stream(resource("/i"));
      // This shows that /i holds exactly 50 entries.
      h.call("GameCanvas", "skipImages", all, 50);
      assertEquals(0, all.available());
   }
}
