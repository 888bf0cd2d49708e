import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The level's tile grid from /d and the camera over it. It loads a level block (grid,
 * waypoints, placed sprites, hotspots, script), answers solidity in pixels, keeps the player's
 * limits and draws the view below the 24-pixel HUD with a placeholder tile set.
 * The position is the centre of the view; scrollX and scrollY are its top-left corner.
 */
public final class TileMap {
   private static final int TILE = 24;
   // placeholder tile colours: 0 floor, 1 wall, 2 low block, 3..9 decor
   private static final int[] tileColours = { 0x9c8c6c, 0x404858, 0x7c6448, 0xa89870, 0x8ca070, 0xb09c78, 0x98886a, 0xa49478, 0x8c7c60, 0xb4a484 };
   private static int viewWidth;
   private static int viewHeight;
   private static Image tiles;
   public int scrollX;
   public int scrollY;
   private int columns;
   private int rows;
   private byte[] cells;
   private int positionX;
   private int positionY;
   private int leftLimit;
   private int rightLimit = 0x7fff;

   public static void setViewSize(int width, int height) {
      viewWidth = width;
      viewHeight = height;
   }

   /** Frees the tile set; render paints it again when needed. */
   public static void release() {
      tiles = null;
   }

   /**
    * Reads level block `level` of /d: the grid, the waypoints, the placed sprites (through
    * GameScreen.loadSprites), the hotspots, then the script block.
    */
   public TileMap(int level) {
      try {
         DataInputStream dis = new DataInputStream(Main.openResource("/d"));
         // Each block starts with its length as an unsigned short, so earlier levels are skipped
         // whole.
         for (int lcv = 0; lcv < level; lcv++) {
            GameCanvas.skipBytes(dis, dis.readUnsignedShort());
         }
         // This level's own length, not needed since the block is read in full.
         dis.readUnsignedShort();
         columns = dis.readUnsignedByte();
         rows = dis.readUnsignedByte();
         // Row-major: cell (column, row) is at row * columns + column.
         cells = new byte[columns * rows];
         GameCanvas.readFully(dis, cells);
         Waypoint.waypoints = new Waypoint[dis.readUnsignedByte()];
         for (int lcv = 0; lcv < Waypoint.waypoints.length; lcv++) {
            Waypoint waypoint = new Waypoint();
            // Read unsigned then cast, so values above 32767 turn negative.
            waypoint.x = (short) dis.readUnsignedShort();
            waypoint.y = (short) dis.readUnsignedShort();
            waypoint.neighbors = new byte[dis.readUnsignedByte()];
            GameCanvas.readFully(dis, waypoint.neighbors);
            Waypoint.waypoints[lcv] = waypoint;
         }
         // The stream is read in order, so the sprites must be read before the hotspots and the
         // script block.
         GameScreen.instance.loadSprites(dis);
         Hotspot.hotspots = new Hotspot[dis.readUnsignedByte()];
         for (int lcv = 0; lcv < Hotspot.hotspots.length; lcv++) {
            Hotspot.hotspots[lcv] = new Hotspot((short) dis.readUnsignedShort(), (short) dis.readUnsignedShort(), dis.readByte(), dis.readByte(), dis.readByte(), dis.readUnsignedByte() != 0, dis.readUnsignedByte() != 0);
         }
         ActionHandler.load(dis);
         dis.close();
      } catch (Exception e) {
      }
   }

   /** The map height in pixels (rows * 24). */
   public final int getHeight() {
      return rows * TILE;
   }

   public final int getRowCount() {
      return rows;
   }

   /** The raw cell value; outside the map counts as solid (1). */
   public final int cellAt(int column, int row) {
      if (column < 0 || column >= columns || row < 0 || row >= rows) {
         return 1;
      }
      return cells[row * columns + column];
   }

   /** Solidity at a pixel: 1 solid, 2 blocks throws only, 0 free (decor 3..9 is free). */
   public final int solidAt(int x, int y) {
      // Needed because division truncates toward zero: x = -5 would give column 0 instead of
      // outside.
      if (x < 0 || y < 0) {
         return 1;
      }
      int cell = cellAt(x / TILE, y / TILE);
      if (cell > 2) {
         return 0;
      }
      return cell;
   }

   /** Sets the centre of the view in map pixels. */
   public final void setPosition(int x, int y) {
      positionX = x;
      positionY = y;
   }

   /** Keeps the position where the view stays inside the map. */
   public final void clampView() {
      // When the map is narrower than the view, low exceeds high. clamp() then returns low, so the
      // centre sits at half the view.
      positionX = clamp(positionX, viewWidth / 2, columns * TILE - viewWidth / 2);
      positionY = clamp(positionY, viewHeight / 2, rows * TILE - viewHeight / 2);
   }

   /** Moves the drawn view toward the position, one tile at most on each axis. */
   public final void refresh() {
      // The view moves at most 24 pixels a call: a target 100 pixels away takes five calls.
      scrollX += clamp(clamp(positionX - viewWidth / 2, 0, columns * TILE - viewWidth) - scrollX, -TILE, TILE);
      scrollY += clamp(clamp(positionY - viewHeight / 2, 0, rows * TILE - viewHeight) - scrollY, -TILE, TILE);
   }

   /** Draws the tiles in view below the HUD. */
   public final void render(Graphics graphics, int layer) {
      if (tiles == null) {
         tiles = Image.createImage(TILE * tileColours.length, TILE);
         Graphics g = tiles.getGraphics();
         for (int lcv = 0; lcv < tileColours.length; lcv++) {
            g.setColor(tileColours[lcv]);
            g.fillRect(lcv * TILE, 0, TILE, TILE);
            g.setColor(0);
            g.drawRect(lcv * TILE, 0, TILE - 1, TILE - 1);
            if (lcv > 2) {
               // The dot's place depends on the index, so decor tiles look different from each
               // other.
               g.fillRect(lcv * TILE + lcv * 2, 6 + lcv, 4, 4);
            }
         }
      }
      // Clips to the view below the 24-pixel HUD, then opens the clip again over HUD and view.
      graphics.setClip(0, 24, viewWidth, viewHeight);
      for (int row = scrollY / TILE; row * TILE < scrollY + viewHeight && row < rows; row++) {
         for (int column = scrollX / TILE; column * TILE < scrollX + viewWidth && column < columns; column++) {
            // The cell value picks the tile's column in the strip, at x = value * 24.
            graphics.drawRegion(tiles, cells[row * columns + column] * TILE, 0, TILE, TILE, 0, column * TILE - scrollX, 24 + row * TILE - scrollY, Graphics.TOP | Graphics.LEFT);
         }
      }
      graphics.setClip(0, 0, viewWidth, 24 + viewHeight);
   }

   /** The player's limits (pixels): left and right may not be passed. */
   public final void setScrollTarget(int left, int right) {
      leftLimit = left;
      rightLimit = right;
   }

   public final int getLeftLimit() {
      return leftLimit;
   }

   public final int getRightLimit() {
      return rightLimit;
   }

   /**
    * The furthest centre the camera may take: the view's right edge stops at the route stop
    * (the right limit is 12 pixels short of its waypoint) and at the map's end.
    */
   public final int getMaxScrollX() {
      int right = columns * TILE;
      // Adds back the 12 pixels the right limit keeps short of its waypoint.
      if (rightLimit + 12 < right) {
         right = rightLimit + 12;
      }
      return right - viewWidth / 2;
   }

   private static int clamp(int value, int low, int high) {
      if (value > high) {
         value = high;
      }
      if (value < low) {
         value = low;
      }
      return value;
   }
}
