import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/** World rules without a display: tile solidity and limits, camera clamp, animation stepping. */
public class WorldRulesTest {
   private static GameScreen screen;

   @BeforeClass
   public static void load() {
      // The tests share this one screen; the collision test swaps its tileMap by reflection.
      screen = loadWorld();
   }

   /** The sprite banks and /d tables loaded, and a GameScreen with no canvas (shared by the rule tests). */
   static GameScreen loadWorld() {
      Renderer.init();
      GameScreen.loadLevelData();
      TileMap.setViewSize(240, 296);
      return new GameScreen(null);
   }

   @Test
   public void solidityFollowsTheGridAndOutsideIsSolid() {
      TileMap map = new TileMap(0);
      assertEquals(13, map.getRowCount());
      assertEquals(312, map.getHeight());
      int free = 0;
      for (int row = 0; row < 13; row++) {
         for (int column = 0; column < 10; column++) {
            int cell = map.cellAt(column, row);
            // Only cell values 1 and 2 read back as solidity; every other cell reads 0.
            int expected = cell == 1 || cell == 2 ? cell : 0;
            // Probe each cell's last pixel column on its top row, e.g. column 2 at x 71 of 48..71,
            // so an off-by-one lands in the neighbour.
            assertEquals(expected, map.solidAt(column * 24 + 23, row * 24));
            free += expected == 0 ? 1 : 0;
         }
      }
      // Without a free cell the loop would only ever check the solid case.
      assertTrue(free > 0);
      assertEquals(1, map.solidAt(-1, 100));
      assertEquals(1, map.solidAt(30, -1));
      // The height is 13 * 24 = 312, so y 312 is the first pixel below the map.
      assertEquals(1, map.solidAt(30, 312));
      assertEquals(1, map.cellAt(0, 13));
      assertNotNull(Waypoint.waypoints);
      assertNotNull(Hotspot.hotspots);
   }

   @Test
   public void collisionStopsAtSolidTilesAndTheLimits() throws Exception {
      TileMap map = new TileMap(0);
      Field field = GameScreen.class.getDeclaredField("tileMap");
      field.setAccessible(true);
      field.set(screen, map);
      Sprite player = new Sprite(0, 0, 0);
      player.play(0);
      // the player's start is free; its row above the top solid band is not
      assertFalse(screen.collides(player, 24, 216, true));
      assertTrue(screen.collides(player, 24, 24, true));
      assertTrue(screen.collides(player, 24, 320, true));
      // With the limits off, the left edge still collides, because outside the map is solid.
      assertTrue(screen.collides(player, -4, 216, false));
      // The last collides argument turns these scroll limits on: 19 and 101 collide only with it
      // true.
      map.setScrollTarget(20, 100);
      assertTrue(screen.collides(player, 19, 216, true));
      assertTrue(screen.collides(player, 101, 216, true));
      assertFalse(screen.collides(player, 100, 216, true));
      assertFalse(screen.collides(player, 101, 216, false));
   }

   @Test
   public void cameraClampsToTheMapAndTheRouteStop() {
      TileMap map = new TileMap(0);
      map.setPosition(-500, -500);
      map.clampView();
      map.refresh();
      assertEquals(0, map.scrollX);
      assertEquals(0, map.scrollY);
      map.setPosition(30000, 30000);
      map.refresh();
      // one tile a call at most
      assertEquals(24, map.scrollX);
      // Y stops at 16 because the map's 312 height less the 296 view height leaves only 16.
      assertEquals(16, map.scrollY);
      for (int lcv = 0; lcv < 200; lcv++) {
         map.refresh();
      }
      // the view's right edge stops at the map's end, where outside (solid) begins
      int right = map.scrollX + 240;
      assertEquals(0, right % 24);
      assertEquals(1, map.cellAt(right / 24, 8));
      // Half the 240 view is 120, which the max scroll keeps short of the right edge.
      assertEquals(right - 120, map.getMaxScrollX());
      map.setScrollTarget(0, 300 - 12);
      assertEquals(300 - 120, map.getMaxScrollX());
      // Target 288 gives right limit 288 and max scroll 180, that is 288 + 12 - 120.
      assertEquals(288, map.getRightLimit());
   }

   /** Records the end-of-animation event instead of handing it to the game. */
   private static final class Probe extends Sprite {
      int event = -1;

      Probe(int bank) {
         super(bank, 0, 0);
      }

      public void dispatch(int eventId) {
         event = eventId;
      }
   }

   @Test
   public void oneShotAnimationStopsAndDispatchesTheBankId() {
      Probe sw = new Probe(47);
      assertEquals(47, sw.getBankId());
      sw.play(1); // switching: 6 frames of 4 ticks, once
      // 6 frames of 4 ticks make 24 ticks; after 23 the last frame is still playing.
      for (int lcv = 0; lcv < 23; lcv++) {
         sw.advance();
      }
      assertEquals(5, sw.frame);
      assertTrue(sw.playing);
      assertEquals(-1, sw.event);
      // The 24th tick ends the animation, dispatches the bank id once and leaves the last frame
      // showing.
      sw.advance();
      assertEquals(47, sw.event);
      assertFalse(sw.playing);
      assertEquals(5, sw.frame);
      sw.advance();
      assertEquals(5, sw.frame);
   }

   @Test
   public void loopingAnimationWrapsWithoutEvent() {
      Probe foe = new Probe(12);
      foe.play(1); // walk: 4 frames of 3 ticks
      int[] seen = new int[13];
      // The frame is advances / 3 mod 4: 3 gives 1, 11 gives 3, 12 wraps to 0; seen is indexed by
      // advance count.
      for (int lcv = 1; lcv <= 12; lcv++) {
         foe.advance();
         seen[lcv] = foe.frame;
      }
      assertEquals(1, seen[3]);
      assertEquals(3, seen[11]);
      assertEquals(0, seen[12]);
      assertTrue(foe.playing);
      assertEquals(-1, foe.event);
      foe.play(4); // death ends with the bank id
      for (int lcv = 0; lcv < 18; lcv++) {
         foe.advance();
      }
      assertEquals(12, foe.event);
   }

   @Test
   public void hitboxMirrorsWithTheSprite() {
      Sprite a = new Sprite(0, 0, 0);
      Sprite b = new Sprite(18, 0, 0);
      a.play(0);
      b.play(0);
      int box = a.getFrameValue();
      // The top two bytes are signed and the low two unsigned; -10 and 20 are the x offset and
      // width, so at x 80 the box spans 70..89.
      assertEquals(-10, box >> 24);
      assertEquals(-12, (byte) (box >> 16));
      assertEquals(20, box >> 8 & 255);
      assertEquals(16, box & 255);
      assertEquals((short) 0x10E8, a.getAttribute(3));
      a.x = 100;
      a.y = 200;
      b.y = 200;
      b.x = 80; // b's box spans 70..89, a's starts at 90 facing right
      assertFalse(a.collidesWith(b));
      // The boxes overlap inclusively, so sharing the edge pixel 90 counts as a hit.
      b.x = 81; // b's box ends on 90, where a's starts: they touch either way round
      assertTrue(a.collidesWith(b));
      assertTrue(b.collidesWith(a));
      b.x = 80;
      a.facing = 4; // mirrored, a's box starts at 89
      assertTrue(a.collidesWith(b));
   }
}
