/*
 * Tests effect rules without a display by feeding hand-built binary streams to the AnimationDef
 * and Emitter constructors, then reading Effect's private static effects list and its fields by
 * reflection. The effect list is static, so each test first empties it through Effect.clear and
 * counts from zero.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/** Effect rules: animation channels over an effect's life, an emitter's burst and stop. */
public class EffectRulesTest {
   /**
    * All shorts are written big-endian first and all bytes after them, so a constructor reading
    * this stream must take its shorts before its bytes.
    */
   private static DataInputStream stream(int[] shorts, int[] bytes) throws IOException {
      ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytesOut);
      for (int value : shorts) {
         out.writeShort(value);
      }
      for (int value : bytes) {
         out.writeByte(value);
      }
      return new DataInputStream(new ByteArrayInputStream(bytesOut.toByteArray()));
   }

   /** velX -3072..3072, velY -5120..-1024, life 8..14, animations 0..2, 12 a tick, spread 6. */
   private static Emitter emitter(int duration) throws IOException {
      // The duration byte sets how long spawning lasts: the tests below show that 1 gives a single
      // tick of 12 effects and 0 keeps spawning 12 every tick until stop.
      return new Emitter(stream(new int[] {-3072, 3072, -5120, -1024}, new int[] {8, 14, 0, 2, 12, duration, 6}));
   }

   /**
    * The field is static, so Field.get takes null as its target.
    */
   private static Vector effects() throws Exception {
      Field field = Effect.class.getDeclaredField("effects");
      field.setAccessible(true);
      return (Vector) field.get(null);
   }

   private static int get(Object effect, String name) throws Exception {
      Field field = Effect.class.getDeclaredField(name);
      field.setAccessible(true);
      // Going through Number lets byte, short and int fields all come back as an int.
      return ((Number) field.get(effect)).intValue();
   }

   /**
    * The effects list is shared by every test, so a count left over from an earlier test would
    * break the size assertions.
    */
   @Before
   public void clearEffects() {
      Effect.clear();
   }

   @Test
   public void channelsRunFromStartAtFullLifeToEndAtLifeZero() throws IOException {
      // Frame set 1; channels x 24..24, y 0..0, w 12..2, h 12..2, scale 150..25, 100..250.
      ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytesOut);
      out.writeByte(1);
      int[] values = {24, 24, 0, 0, 12, 2, 12, 2, 150, 25, 100, 250};
      for (int value : values) {
         out.writeShort(value);
      }
      AnimationDef def = new AnimationDef(new DataInputStream(new ByteArrayInputStream(bytesOut.toByteArray())));
      assertEquals(1, def.frameSetIndex);
      for (int channel = 0; channel < 6; channel++) {
         // At full life (10 of 10) a channel gives its first value, and at life 0 its second.
         assertEquals(values[channel * 2], def.valueAt(channel, 10, 10));
         assertEquals(values[channel * 2 + 1], def.valueAt(channel, 0, 10));
      }
      // The w channel runs from 12 to 2, so at life 5 of 10 it sits halfway: 2 + (12 - 2) * 5 / 10
      // = 7.
      assertEquals(7, def.valueAt(2, 5, 10));
      // Lives above 127 arrive as negative bytes and count as their unsigned value.
      assertEquals(150, def.valueAt(4, (byte) 200, (byte) 200));
      // Channel 5 runs from 100 to 250 with lives 100 of 200, giving 250 + (100 - 250) * 100 / 200
      // = 175.
      assertEquals(175, def.valueAt(5, (byte) 100, (byte) 200));
   }

   @Test
   public void burstSpawnsOneTickOfEffectsWithinTheRanges() throws Exception {
      Emitter emitter = emitter(1);
      emitter.update();
      assertEquals("not started yet", 0, effects().size());
      emitter.spawnAt(100, 200);
      // A second burst and a second update still leave 12 effects, so one burst spawns a single
      // tick's worth.
      emitter.burst();
      emitter.burst();
      emitter.update();
      emitter.update();
      Vector effects = effects();
      assertEquals(12, effects.size());
      for (int lcv = 0; lcv < effects.size(); lcv++) {
         Object effect = effects.elementAt(lcv);
         // The positions carry 10 fraction bits, so >> 10 gives pixels, and a spread of 6 keeps
         // them within 94..106 and 194..206.
         int x = get(effect, "posX") >> 10;
         int y = get(effect, "posY") >> 10;
         assertTrue(x >= 94 && x <= 106 && y >= 194 && y <= 206);
         int velX = get(effect, "velX");
         int velY = get(effect, "velY");
         assertTrue(velX >= -3072 && velX <= 3072 && velY >= -5120 && velY <= -1024);
         int life = get(effect, "life");
         // No effect has aged yet, so life still equals initialLife.
         assertTrue(life >= 8 && life <= 14 && life == get(effect, "initialLife"));
         int animation = get(effect, "animationIndex");
         assertTrue(animation >= 0 && animation <= 2);
      }
   }

   @Test
   public void anEndlessEmitterSpawnsEveryTickUntilStopped() throws Exception {
      Emitter emitter = emitter(0);
      emitter.burst();
      for (int lcv = 0; lcv < 5; lcv++) {
         emitter.update();
      }
      // Five updates at 12 effects a tick give 60.
      assertEquals(60, effects().size());
      emitter.stop();
      // After stop, an update adds nothing.
      emitter.update();
      assertEquals(60, effects().size());
   }
}
