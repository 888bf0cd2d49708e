import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: starts the one GameCanvas and its thread, opens packaged resources and drives the
 * phone's vibrator. GameCanvas.run ends the app itself (destroyApp, then notifyDestroyed).
 */
public class Main extends MIDlet {
   /** Set by GameCanvas' constructor. */
   public static Main instance;

   private GameCanvas canvas;

   /** The stream of a resource packaged with the game, such as "/i" or "/GMG/gmg.txt". */
   public static final InputStream openResource(String name) {
      // The name is taken from the root of the packaged classes; getResourceAsStream gives null
      // when there is no such resource.
      return Main.class.getResourceAsStream(name);
   }

   /** Runs the vibrator for the given milliseconds; 0 stops it. */
   public static final void vibrate(int millis) {
      // instance must be set by GameCanvas before this is called.
      Display.getDisplay(instance).vibrate(millis);
   }

   protected final void startApp() {
      // startApp runs again when the app resumes from a pause: the canvas is made only once.
      if (canvas == null) {
         canvas = new GameCanvas(this);
         Display.getDisplay(this).setCurrent(canvas);
         new Thread(canvas).start();
      }
   }

   protected final void pauseApp() {
   }

   protected final void destroyApp(boolean unconditional) {
      // Sound is stopped on every exit.
      SoundPlayer.stop();
   }
}
