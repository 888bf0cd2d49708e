import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

/** STUB skeleton: replaced by the real class. */
public class Main extends MIDlet {
   public static Main instance;

   public static InputStream openResource(String name) {
      return Main.class.getResourceAsStream(name);
   }

   public static void vibrate(int millis) {
   }

   protected void startApp() {
   }

   protected void pauseApp() {
   }

   protected void destroyApp(boolean unconditional) {
   }
}
