import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Music through MMAPI: tracks 0 title, 1..4 levels, 5 paused game, 6 level end, 7 death, each a
 * MIDI resource /m0../m7 held in a Player. One track plays at a time, only while
 * GameCanvas.musicOn. A track whose Player cannot be made or started (no MIDI device) stays
 * silent.
 */
public final class SoundPlayer {
   // Saved and loaded with the progress; nothing else reads it
   public static byte soundMode;
   private static Player[] players = new Player[8];
   private static Player current;
   private static int volume = 100;

   public static void init() {
      for (int lcv = 0; lcv < 8; lcv++) {
         load(lcv);
      }
   }

   private static void load(int track) {
      try {
         players[track] = Manager.createPlayer(Main.openResource("/m" + track), "audio/midi");
         players[track].realize();
      } catch (Exception e) {
         // A null Player stays silent; play() skips it.
         players[track] = null;
      }
   }

   /** loops: how many times the track plays, -1 for ever. */
   public static void play(int track, int loops) {
      // Stops first, so only one track plays and switching music off also silences the current
      // one.
      stop();
      if (!GameCanvas.musicOn) {
         return;
      }
      current = players[track];
      if (current == null) {
         return;
      }
      try {
         // MicroEmulator closes a MIDI Player when its last loop ends: that track is made anew.
         if (current.getState() == Player.CLOSED) {
            load(track);
            current = players[track];
         }
         current.setLoopCount(loops);
         // Rewinds, so every play starts the track from the beginning.
         current.setMediaTime(0);
         // The volume is applied again on every play, including a Player just rebuilt.
         applyVolume();
         current.start();
      } catch (Exception e) {
      }
   }

   public static void stop() {
      if (current != null) {
         try {
            current.stop();
            // Gives the MIDI device back, so the next track can take it.
            current.deallocate();
         } catch (Exception e) {
         }
         current = null;
      }
   }

   public static int getVolume() {
      return volume;
   }

   /** volume: 0..100; the playing track takes it at once. */
   public static void setVolume(int volume) {
      // Kept even when nothing plays, so the next play() takes it.
      SoundPlayer.volume = volume;
      if (current != null) {
         applyVolume();
      }
   }

   private static void applyVolume() {
      VolumeControl control = (VolumeControl) current.getControl("VolumeControl");
      if (control != null) {
         control.setLevel(volume);
      }
   }
}
