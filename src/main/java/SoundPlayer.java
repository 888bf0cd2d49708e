/** STUB skeleton: replaced by the real class. */
public final class SoundPlayer {
   public static byte soundMode;

   public static void init() {
   }

   public static void play(int track, int loops) {
   }

   public static void stop() {
   }

   public static int getVolume() {
      return 0;
   }

   public static void setVolume(int volume) {
   }
}
