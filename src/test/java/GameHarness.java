import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the real MIDlet (class Main) in MicroEmulator in this JVM, headless, with an in-memory
 * record store, as org.microemu.app.Headless does. MicroEmulator loads the game's classes through
 * its own class loader (fresh statics each launch), so game state is read by reflection. Input
 * goes through the emulator's event queue like a player's.
 */
public final class GameHarness {
   /** Every Display.vibrate(ms) and every URL the game opened (platformRequest), in order. */
   public static final List<Integer> vibrations = new ArrayList<>();
   /**
    * Static lists fill across every launch and are never cleared here.
    */
   public static final List<String> platformRequests = new ArrayList<>();
   /** Milliseconds of one game frame (13 a second). */
   public static final int FRAME = 77;

   private final NoUiDisplayComponent screen = new NoUiDisplayComponent();
   private final Common emulator;
   private final MIDlet midlet;
   private final ClassLoader loader;
   private Thread gameThread;

   /** The device, recording vibrations. */
   public static final class RecordingDevice extends J2SEDevice {
      /**
       * Reports each vibration as carried out.
       */
      public boolean vibrate(int duration) {
         vibrations.add(duration);
         return true;
      }
   }

   private final class Context implements EmulatorContext {
      private final InputMethod input = new J2SEInputMethod();
      private final DeviceDisplay display = new J2SEDeviceDisplay(this);
      private final FontManager fonts = new J2SEFontManager();

      public DisplayComponent getDisplayComponent() { return screen; }
      public InputMethod getDeviceInputMethod() { return input; }
      public DeviceDisplay getDeviceDisplay() { return display; }
      public FontManager getDeviceFontManager() { return fonts; }
      public InputStream getResourceAsStream(String name) {
         // Resources are loaded through the MIDlet's own class, so its class loader finds the
         // game's files.
         return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
      }
      public boolean platformRequest(String url) {
         platformRequests.add(url);
         // Records the URL; false tells the MIDlet it need not exit for the request to go on.
         return false;
      }
   }

   private GameHarness(RecordStoreManager store, String... properties) throws Exception {
      // Set before the emulator touches AWT, so no window is needed.
      System.setProperty("java.awt.headless", "true");
      File jad = File.createTempFile("game", ".jad");
      jad.deleteOnExit();
      try (FileWriter out = new FileWriter(jad)) {
         // MIDlet-1 names class Main as the MIDlet to run; the extra properties follow, one to a
         // line.
         out.write("MIDlet-1: Game, , Main\nMIDlet-Name: Game\nMIDlet-Vendor: Game\nMIDlet-Version: 1.0.0\n");
         for (String line : properties) {
            out.write(line + "\n");
         }
      }
      // Threads taken before the start, so the new GameCanvas.run thread can be told apart from
      // those of runs still ending.
      Set<Thread> before = gameThreads();
      emulator = new Common(new Context());
      // An in-memory store and a 240 x 320 screen; every tap point the tests use is in these
      // pixels.
      emulator.initParams(new ArrayList<>(List.of("--quiet", "--rms", "memory", "--resizableDevice", "240", "320",
            "Main", "--propertiesjad", jad.getPath())),
            new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
            RecordingDevice.class);
      // Only relaunch passes a store, so saved data carries into the next run.
      if (store != null) {
         emulator.setRecordStoreManager(store);
      }
      emulator.initMIDlet(false);
      midlet = MIDletBridge.getCurrentMIDlet();
      loader = midlet.getClass().getClassLoader();
      waitUntil(() -> {
         for (Thread thread : gameThreads()) {
            if (!before.contains(thread)) {
               gameThread = thread;
            }
         }
         return gameThread != null;
      }, 5000);
   }

   private static Set<Thread> gameThreads() {
      Set<Thread> threads = new HashSet<>();
      // A thread counts as the game's while its stack is inside GameCanvas.run.
      Thread.getAllStackTraces().forEach((thread, stack) -> {
         for (StackTraceElement frame : stack) {
            if (frame.getClassName().equals("GameCanvas") && frame.getMethodName().equals("run")) {
               threads.add(thread);
            }
         }
      });
      return threads;
   }

   /** Starts the game on a fresh record store; properties: extra "Key: value" application properties. */
   public static GameHarness launch(String... properties) throws Exception {
      return new GameHarness(null, properties);
   }

   /** Ends this run (stop) and starts the game again on the same record store. */
   public GameHarness relaunch(String... properties) throws Exception {
      stop();
      return new GameHarness(emulator.getRecordStoreManager(), properties);
   }

   /** Ends the run: sets GameCanvas.exitRequested until GameCanvas.run returns. End every test with it. */
   public void stop() throws Exception {
      // Set again each frame for up to 15 seconds, until the game thread has ended.
      for (long end = System.currentTimeMillis() + 15000; !ended() && System.currentTimeMillis() < end; ) {
         set(canvas(), "exitRequested", true);
         waitFrames(1);
      }
   }

   /** Whether GameCanvas.run has returned: the app ended itself. */
   public boolean ended() {
      return !gameThread.isAlive();
   }

   // ---- input, queued like the emulator's own events ----

   private DisplayAccess display() {
      return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
   }

   /** Codes: '0'..'9', '*', '#'; -6 / -7 left / right soft key; -1..-5 up, down, left, right, fire. */
   public void keyPress(int code) {
      display().keyPressed(code);
   }

   public void keyRelease(int code) {
      display().keyReleased(code);
   }

   /** Press, release, two frames. */
   public void key(int code) {
      keyPress(code);
      keyRelease(code);
      // Two frames let the game loop see the key before the next one comes.
      waitFrames(2);
   }

   public void type(String keys) {
      for (char c : keys.toCharArray()) {
         // Each char goes in as its own key code: '0'..'9', '*', '#'.
         key(c);
      }
   }

   public void press(int x, int y) {
      display().pointerPressed(x, y);
   }

   public void dragTo(int x, int y) {
      display().pointerDragged(x, y);
   }

   public void release(int x, int y) {
      display().pointerReleased(x, y);
   }

   /** A touch held two frames (the game loop polls touches), then two frames. */
   public void tap(int x, int y) {
      press(x, y);
      // Held two frames, since a shorter touch can fall between two polls of the game loop.
      waitFrames(2);
      release(x, y);
      waitFrames(2);
   }

   /** Where item index of the shown menu is drawn: {x, y} of its middle. */
   public int[] itemPoint(int index) {
      Object menu = screen();
      // Mirrors the menu's layout: its top plus scrollY, then the icon's height and a 20-pixel
      // gap, then the heights of the visible items before index.
      int y = (Integer) get(menu, "y") + (Integer) get(menu, "scrollY");
      int icon = (Integer) get(menu, "iconIndex");
      if (icon >= 0) {
         y += ((Image[]) get("GameCanvas", "images"))[icon].getHeight() + 20;
      }
      Vector<?> items = (Vector<?>) get(menu, "items");
      for (int i = (Integer) get(menu, "firstVisible"); i < index; i++) {
         y += (Integer) get(items.elementAt(i), "height");
      }
      return new int[] { (Integer) get(menu, "x") + (Integer) get(menu, "indent"),
            y + (Integer) get(items.elementAt(index), "height") / 2 };
   }

   /** Taps item index of the shown menu: selects it, or confirms it when it is selected. */
   public void tapItem(int index) {
      int[] point = itemPoint(index);
      tap(point[0], point[1]);
   }

   /** Selects item index of the shown menu and confirms it. */
   public void chooseItem(int index) {
      // A tap on an unselected item only selects it, so a second tap is needed to confirm it.
      if (((Number) get(screen(), "selected")).intValue() != index) {
         tapItem(index);
      }
      tapItem(index);
   }

   /** Focus loss, as the platform reports it (Canvas.hideNotify). */
   public void hideNotify() throws Exception {
      call(canvas(), "hideNotify");
   }

   // ---- time ----

   public void waitFrames(int frames) {
      try {
         // The cast to long keeps frames * FRAME from overflowing an int.
         Thread.sleep((long) frames * FRAME);
      } catch (InterruptedException e) {
         throw new RuntimeException(e);
      }
   }

   /** Waits until the condition holds; AssertionError after timeoutMillis. */
   public void waitUntil(BooleanSupplier condition, long timeoutMillis) {
      long end = System.currentTimeMillis() + timeoutMillis;
      while (!condition.getAsBoolean()) {
         if (System.currentTimeMillis() > end) {
            // Names the shown style, and whether the app had already ended, to explain the
            // timeout.
            throw new AssertionError("condition not met in " + timeoutMillis + " ms (style " + style()
                  + (gameThread == null || gameThread.isAlive() ? ")" : ", the app ended)"));
         }
         waitFrames(1);
      }
   }

   /**
    * Waits until the shown menu has this style and no transition or fade runs, then two frames
    * more (the game loop drops input that comes while it finishes opening a screen).
    */
   public void waitForStyle(int style, long timeoutMillis) {
      // The style alone is not enough: a transition or fade may still be running.
      waitUntil(() -> style() == style && !(Boolean) get(canvas(), "transitionActive")
            && !(Boolean) get("GameCanvas", "fadingIn") && !(Boolean) get("GameCanvas", "fadingOut"), timeoutMillis);
      waitFrames(2);
   }

   // ---- the game's state, by reflection ----

   public Object canvas() {
      Object main = get("Main", "instance");
      // Null until Main has set its instance.
      return main == null ? null : get(main, "canvas");
   }

   /** GameCanvas.currentScreen (a Menu), null while a level plays. */
   public Object screen() {
      Object canvas = canvas();
      return canvas == null ? null : get(canvas, "currentScreen");
   }

   /** The shown menu's style, -100 when none. */
   public int style() {
      Object screen = screen();
      return screen == null ? -100 : ((Number) get(screen, "style")).intValue();
   }

   /** GameScreen.instance. */
   public Object game() {
      return get("GameScreen", "instance");
   }

   public String text(int index) {
      return ((String[]) get("GameCanvas", "texts"))[index];
   }

   public Class<?> gameClass(String className) {
      try {
         // Loaded through the emulator's loader; the test's own loader would give a separate class
         // with its own statics.
         return Class.forName(className, true, loader);
      } catch (ClassNotFoundException e) {
         throw new RuntimeException(e);
      }
   }

   /** A static field of a game class (private too): get("GameCanvas", "level"). */
   public Object get(String className, String field) {
      return read(gameClass(className), null, field);
   }

   /** An instance field (private too, searched up the class chain). */
   public Object get(Object target, String field) {
      return read(target.getClass(), target, field);
   }

   public void set(Object target, String field, Object value) throws Exception {
      field(target.getClass(), field).set(target, value);
   }

   public void set(String className, String field, Object value) throws Exception {
      field(gameClass(className), field).set(null, value);
   }

   /** Calls a method (private too) of an object, or a static one when target is a class name. */
   public Object call(Object target, String method, Object... args) throws Exception {
      boolean byName = target instanceof String;
      // The first method found, from the class up through its superclasses, with this name and
      // argument count is called.
      for (Class<?> c = byName ? gameClass((String) target) : target.getClass(); c != null; c = c.getSuperclass()) {
         for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
               // A method handle: Method.invoke would define accessor classes in MicroEmulator's loader.
               m.setAccessible(true);
               MethodHandle handle = MethodHandles.lookup().unreflect(m);
               try {
                  // A static method is called unbound; any other is bound to target.
                  return (Modifier.isStatic(m.getModifiers()) ? handle : handle.bindTo(target)).invokeWithArguments(args);
               } catch (Exception | Error e) {
                  throw e;
               } catch (Throwable e) {
                  throw new RuntimeException(e);
               }
            }
         }
      }
      throw new NoSuchMethodException(method);
   }

   /** Saves the phone's screen as a PNG. */
   public void screenshot(File png) throws java.io.IOException {
      // The no-UI display keeps its picture as a J2SE mutable image backed by a BufferedImage.
      ImageIO.write((java.awt.image.BufferedImage) ((J2SEMutableImage) screen.getDisplayImage()).getImage(), "png", png);
   }

   private static Object read(Class<?> type, Object target, String name) {
      try {
         return field(type, name).get(target);
      } catch (ReflectiveOperationException e) {
         throw new RuntimeException(e);
      }
   }

   private static Field field(Class<?> type, String name) throws NoSuchFieldException {
      // Walks up from type, so inherited private fields are found too. A static field is read with
      // a null target.
      for (Class<?> c = type; c != null; c = c.getSuperclass()) {
         try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f;
         } catch (NoSuchFieldException e) {
            // the superclass may have it
         }
      }
      throw new NoSuchFieldException(name);
   }
}
