import java.io.DataInputStream;
import java.io.IOException;

/**
 * Runs the script of the level in play. The script (the last block of a level in /d) is a list
 * of steps; a step is a condition byte, its argument byte, then commands (an opcode and its
 * operands) up to a 0 byte. The steps run in turn: tick() runs the current step's commands once
 * its condition holds, and then waits on the next step.
 */
public final class ActionHandler {
   // conditions: at once, a hotspot action fired, arg*4 ticks passed, state == arg, state < arg
   private static final int NOW = 0;
   private static final int ACTION = 1;
   private static final int TICKS = 2;
   private static final int STATE = 3;
   private static final int BELOW = 4;
   // operand bytes of each opcode 1..22 (see run)
   private static final byte[] SIZES = {0, 0, 6, 2, 0, 1, 2, 0, 3, 6, 0, 0, 1, 2, 4, 0, 1, 1, 1, 1, 5, 1, 0};

   private static byte[] script;
   private static int pc;
   private static int waited;
   private static int actions;
   private static boolean cleared;

   /** Reads the level's script block: u16 length, then the steps. */
   public static void load(DataInputStream dis) throws IOException {
      script = new byte[dis.readUnsignedShort()];
      dis.readFully(script);
   }

   /**
    * Hotspot actions left over from the previous level are dropped.
    */
   public static void setLevel(int level) {
      // the script of the level was already read by load() when its TileMap was built
      actions = 0;
   }

   public static void setStage(int stage) {
      pc = 0;
      // Skips the first stage steps; a stage past the script's end leaves pc at the end, and tick
      // then does nothing.
      for (int lcv = 0; lcv < stage && pc < script.length; lcv++)
         pc = skipStep(pc);
      waited = 0;
      cleared = false;
   }

   /** Runs the current step when its condition holds. */
   public static void tick() {
      if (pc >= script.length)
         return;
      int arg = script[pc + 1] & 0xff;
      // met starts from cleared so clear() ends a TICKS, STATE or BELOW wait; NOW and ACTION set
      // met outright, and an unknown condition waits for clear().
      boolean met = cleared;
      switch (script[pc]) {
      case NOW:
         met = true;
         break;
      case ACTION:
         // a step waiting for a hotspot is never cleared: the player has to reach it
         met = (actions & 1 << arg) != 0;
         // The bit is taken so one hotspot action satisfies only one step.
         if (met)
            actions &= ~(1 << arg);
         break;
      case TICKS:
         waited++;
         // The argument counts in fours: arg 5 waits 20 ticks.
         met |= waited >= arg << 2;
         break;
      case STATE:
         met |= GameScreen.instance.state == arg;
         break;
      case BELOW:
         met |= GameScreen.instance.state < arg;
         break;
      }
      if (!met)
         return;
      // pc, waited and cleared are settled before the commands run, so a setStage or clear made by
      // a command is not overwritten afterwards.
      int next = skipStep(pc);
      int start = pc + 2;
      pc = next;
      waited = 0;
      cleared = false;
      run(start);
   }

   /** A hotspot fired: the action is kept until a step waits for it. */
   public static void perform(byte action) {
      actions |= 1 << action;
   }

   /** Cheat 946: the current step stops waiting for ticks or a state. */
   public static void clear() {
      cleared = true;
   }

   public static void release() {
      script = null;
      actions = 0;
   }

   private static int skipStep(int at) {
      at += 2;
      // Opcodes are read as signed bytes; the 0 terminator ends the step.
      while (script[at] != 0)
         at += 1 + SIZES[script[at]];
      return at + 1;
   }

   private static int word(int at) {
      // Big-endian and unsigned: bytes 0xFF 0xFE give 65534, which the (short) casts in run turn
      // into -2.
      return (script[at] & 0xff) << 8 | script[at + 1] & 0xff;
   }

   private static void run(int at) {
      GameScreen game = GameScreen.instance;
      byte[] s = script;
      while (s[at] != 0) {
         int op = s[at];
         int p = at + 1;
         // at is moved past the operands first, so the switch cases need no bookkeeping and case
         // 21 can return straight away.
         at = p + SIZES[op];
         switch (op) {
         case 1:
            game.beginWave();
            break;
         case 2:
            game.addFoe(s[p], (short) word(p + 1), (short) word(p + 3), s[p + 5] != 0);
            break;
         case 3:
            game.beginRound((short) word(p));
            break;
         case 4:
            game.beginWeaponsLost();
            break;
         case 5:
            game.resumePlay(s[p] != 0);
            break;
         case 6:
            game.beginTreasure((short) word(p));
            break;
         case 7:
            game.beginRun();
            break;
         case 8:
            game.beginChase(s[p], (short) word(p + 1));
            break;
         case 9:
            game.beginRescue(s[p], s[p + 1], s[p + 2], s[p + 3], (short) word(p + 4));
            break;
         case 10:
            game.completeRound();
            break;
         case 11:
            game.nextScene();
            break;
         case 12:
            game.startDialogue(s[p]);
            break;
         case 13:
            game.scrollTo(s[p], s[p + 1]);
            break;
         case 14:
            game.lockCamera(word(p), word(p + 2));
            break;
         case 15:
            game.lockCameraAhead();
            break;
         case 16:
            game.placeSpawn(s[p]);
            break;
         case 17:
            game.poseLastFoe(s[p]);
            break;
         case 18:
            GameScreen.setShakeTimer(s[p] & 0xff);
            break;
         case 19:
            game.setFade(s[p] != 0);
            break;
         case 20:
            game.addItem(s[p], word(p + 1), word(p + 3));
            break;
         case 21:
            // the rest of the step runs only in the given state
            if (game.state != s[p])
               return;
            break;
         case 22:
            // placeSpawn and poseLastFoe hold the camera; this lets it follow the player again
            GameScreen.suppressMove = false;
            break;
         }
      }
   }
}
