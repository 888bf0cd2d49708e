/** STUB skeleton: replaced by the real class. */
public final class ActionHandler {
   public static void setLevel(int level) {
   }

   public static void setStage(int stage) {
   }

   public static void tick() {
   }

   public static void perform(byte action) {
   }

   public static void clear() {
   }

   public static void release() {
   }
}
