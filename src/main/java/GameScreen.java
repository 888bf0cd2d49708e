/*
 * Runs one level of a side-scrolling action game: initLevel builds the tile map, player, effect
 * sprites and HUD layout, the canvas then calls update and render once per frame, and releaseLevel
 * frees everything again. update dispatches on the byte state (intro and outro text 0–5, normal
 * play 6–10 and 13, run mode 11, waypoint chase 12, dialogue 32, round intro panels 33–38, result
 * panels 39–44, switch cutscene 45), steers the camera, and rebuilds a y-sorted draw queue that
 * render paints under the HUD and overlays. Key and pointer callbacks only record bits and
 * coordinates, which handleInput reads during update. The public begin*, add*, lock* and placement
 * methods are called from other code to stage rounds, foes and camera moves, and several counters
 * are static so they persist across level loads and feed getScore and isAllCollected.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameScreen {

	private GameCanvas core;

	private Graphics graphics;
	/**
	 * Set by the constructor, so it refers to the most recently created screen.
	 */
	public static GameScreen instance;
	private TileMap tileMap;
	/**
	 * Bit mask of keys pressed since the last restoreKeys; bit 8 comes from pressKeys' extra
	 * argument and from mask 8192, and bits 2 and 4 are read by the dialogue state.
	 */
	public int pressedKeys;
	// weapons unlocked per level, one bit per weapon
	private static final byte[] weaponMasks = {1, 3, 3, 3, 7, 7, 7, 23, 23, 31, 31, 31, 1, 1, 1, 1};

	/**
	 * Current mode; update has one case group per value or range, and -1 matches no case, so only
	 * camera, projectiles and the draw queue keep running.
	 */
	public byte state;
	/**
	 * Stays -1 for the level-start dialogue, so endDialogue then moves to the intro text or switch
	 * cutscene; startDialogue stores the mode to return to here.
	 */
	private byte savedState = -1;
	/**
	 * Set by nextScene and acted on at the very end of update, after the frame's draw queue is
	 * built.
	 */
	private boolean exitPending = false;

	private Sprite player;

	private byte spriteType;
	/**
	 * Bit n set means weapon n can be selected; initLevel replaces this default with the level's
	 * entry from weaponMasks.
	 */
	private byte weaponMask = 31;
	private byte weaponIndex = 0;
	/**
	 * Weapon held before beginWeaponsLost forced weapon 0; resumePlay restores it.
	 */
	private byte savedWeapon;

	/**
	 * Ranges up to characterStats[type][0] plus twice speedLevel; reaching 0 or below starts the
	 * death sequence in hitPlayer.
	 */
	private byte health;
	/**
	 * Meter for the special power; its capacity is characterStats[type][2] minus armorLevel, and
	 * the power fires only when the meter is exactly at capacity.
	 */
	private byte ammo;

	/**
	 * Muzzle offsets unpacked from sprite attributes 3 (normal) and 9 (run mode), mirrored in x
	 * when the player faces left.
	 */
	private byte shotOffsetX;
	private byte shotOffsetY;
	private byte altOffsetX;
	private byte altOffsetY;

	/**
	 * Chase-mode speed, kept between minSpeed and maxSpeed; position advances by velocity times
	 * speed/4 per tick, so 4 gives one unit and 40 gives ten.
	 */
	private int speed;
	private int minSpeed = 4;
	private int maxSpeed = 40;
	/**
	 * Milliseconds after the last tap before speed starts dropping by one per tick.
	 */
	private int speedTimer = 250;
	private int speedStartTime = 0;
	/**
	 * Waypoint the chase is heading for; update reads it only in mode 12, after beginChase has set
	 * it.
	 */
	private int targetIndex = -1;

	/**
	 * Chase direction in 10-bit fixed point, from aimAtNode; the longer axis has magnitude 1024.
	 */
	private int velocityX;
	private int velocityY;

	/**
	 * Chase position in 10-bit fixed point; player.x and player.y are these shifted right by 10.
	 */
	private int fixedX;
	private int fixedY;
	/**
	 * Set by a tap within 48 pixels of the target waypoint; makes aimAtNode pick the branch with a
	 * trap on it.
	 */
	private boolean nearTarget = false;

	/**
	 * Object lifted by the player; it follows the player each tick and is released when thrown or
	 * when the player is hit.
	 */
	private Sprite carried;

	public Projectile lastProjectile = null;
	/**
	 * Set by pressKeys for the fire bit and consumed by the run-mode fire check, so one key press
	 * fires at most once.
	 */
	private boolean fireRequested = false;
	private boolean roundWon;
	/**
	 * Ticks of special power remaining; energyMax keeps the starting value so the HUD bar can show
	 * the fraction left.
	 */
	private short energy = 0;
	private short energyMax = 0;
	/**
	 * While nonzero, hitPlayer ignores damage and the player sprite blinks via blinkOn.
	 */
	private byte invulnerableTicks = 0;
	private boolean blinkOn = true;

	/**
	 * One row per playable character, filled by loadLevelData: [0] base health, [1] walking speed,
	 * [2] base meter capacity, [3] power duration read as an unsigned byte.
	 */
	private static byte[][] characterStats = new byte[3][4];
	/**
	 * Sixteen per-level starting values for foesLeft, filled by loadLevelData.
	 */
	private static byte[] levelEnemyCounts;

	private byte foesLeft;
	/**
	 * Index 7 doubles as hudIcon; releaseLevel frees and clears every entry.
	 */
	private Sprite[] fxSprites = new Sprite[8];
	private Sprite hudIcon;
	/**
	 * One sprite per entry of Projectile.spriteTypes, handed to Projectile.bind; render also
	 * borrows entry 9 to draw under certain foes.
	 */
	private Sprite[] fixtures = new Sprite[12];
	/**
	 * The sprite-type-47 obstacle found by loadSprites, animated and removed by the switch
	 * cutscene in mode 45.
	 */
	private Sprite switchSprite;
	Vector foes = new Vector();
	/**
	 * Most recent foe from addFoe; placeSpawn and poseLastFoe act on it.
	 */
	private Foe lastFoe = null;
	public static byte killCount = 0;
	private Vector obstacles = new Vector();
	private Vector items = new Vector();
	private Sprite target = null;
	private Sprite goArrow;
	/**
	 * Rebuilt by every update in ascending y and drawn in that order by render, so lower objects
	 * overlap higher ones.
	 */
	private Vector drawQueue = new Vector();
	private Sprite trapSprite;
	private Sprite pickupSprite;
	/**
	 * Ticks until the next shot; fire sets it from the weapon table and normal play counts it down
	 * once per tick.
	 */
	private byte cooldown = 0;
	private byte halfCooldown = 0;
	/**
	 * Camera goal (targetX, targetY) and current camera position (viewX, viewY); update eases the
	 * second toward the first.
	 */
	private int targetX;
	private int targetY;
	private int viewX;
	private int viewY;
	/**
	 * While set, update stops recomputing the camera goal from the player; it clears itself when
	 * an easing step no longer moves the camera.
	 */
	public static boolean cameraLocked = false;

	/**
	 * When set, any positive per-frame camera step is replaced by exactly 6 pixels.
	 */
	public static boolean fastScroll = false;

	/**
	 * roundTarget is how many pickups a timed round needs, roundProgress how many have been taken;
	 * timeLeft and timeMax are in update ticks.
	 */
	private byte roundTarget;
	private byte roundProgress;
	private short timeLeft;
	private short timeMax;
	/**
	 * Rectangle between two waypoints where rescue-round bombs land, with the bomb cadence and the
	 * previous landing point.
	 */
	private int fromX;
	private int toX;
	private int fromY;
	private int toY;
	private byte bombSpeed;
	private byte bombInterval;
	private byte bombTimer;
	private int lastBombX;
	private int lastBombY;
	/**
	 * -1 means no letterbox overlay; 0 draws solid black bars; 1 to 7 draw the bars with
	 * fadePalettes[flashIndex - 1]. flashStep moves the index once per render.
	 */
	private byte flashIndex = -1;
	private byte flashStep = 0;

	private String title;
	private String subtitle;
	/**
	 * textX is the title's x and textY the subtitle's x; both slide toward centerX while textAlpha
	 * rises, and textStart holds the time they arrived, 0 while still moving.
	 */
	private int textX;
	private int textY;
	private int textAlpha;
	private int textStart;

	/**
	 * Per-run totals reset by initLevel only for levels below 12: regular and strong foe spawns,
	 * rounds started, and stars available. isAllCollected compares them with the collected counts
	 * below.
	 */
	private static byte spawnCount;
	private static byte strongSpawnCount;
	private static byte roundCount;
	private static byte starTotal;

	public static byte coinCount;
	public static byte gemCount;
	public static byte starCount;
	public static byte roundsWon;

	/**
	 * Effects of the special power, cleared when energy runs out.
	 */
	public boolean shielded;
	private byte speedBonus;
	private Menu messageBox;
	/**
	 * While true, keys and pointer events go to messageBox and handleInput does nothing.
	 */
	private boolean messageShown = false;
	public static boolean paused = false;

	/**
	 * Shared with Effect; this class uses index 0 for pickup bursts and index 4 for the
	 * special-power aura.
	 */
	public Emitter[] emitters = Effect.emitters;
	/**
	 * Vertical offset of the aura above the player, bouncing by blinkStep in steps of 4.
	 */
	private byte blinkStep = 0;
	private int blinkTicks = 0;

	/**
	 * Position in routes[level]; each nextLevelStep moves to the next stop.
	 */
	public static byte stepIndex = 0;

	/**
	 * Per level, waypoint indices where the camera's right edge stops, ended by -1 meaning no
	 * limit (right edge 0x7fff).
	 */
	public static final byte[][] routes = {{1, 4, 21, 14, 12, -1}, {1, 11, 21, 30, 30, -1}
			, {1, 8, 17, 17, 29, 30, -1}, {5, 13, 21, 22, 23, -1, -1}
			, {3, 13, 14, 22, 30, -1}, {5, 12, 14, 21, 22, 32, -1}, {2, 3, 13, 22, 30, 32, -1}
			, {1, 8, 9, 16, 25, 26, -1}, {1, 13, 20, 21, 30, -1}, {1, 7, 15, 16, 23, 26, -1}
			, {5, 14, 24, 25, 38, 39, -1}, {1, 2, 13, 14, -1}};

	/**
	 * Bits of keys still held; releaseKeys clears bits here and restoreKeys applies them to
	 * pressedKeys.
	 */
	private int heldKeys = -1;
	public int touchX = -1;
	public int touchY = -1;
	public boolean touchDown = false;
	private boolean touchHandled;
	/**
	 * Virtual joystick: base at (50, homeY), knob drawn at (cursorX, cursorY).
	 */
	private int homeY = 270;
	private int cursorX = 50;
	private int cursorY = homeY;
	/**
	 * HUD bar geometry computed once in initLevel from the widths of images 20 and 21.
	 */
	private int healthBarX = 0;
	private int energyBarX = 0;
	private int healthBarW = 0;
	private int energyBarW = 0;
	/**
	 * Dialogue paging: scrollTop is the first of four visible lines, displayLine the line being
	 * typed and charIndex how many of its characters are shown.
	 */
	private byte scrollTop;
	private byte displayLine;
	private byte charIndex;
	private String[] textLines;
	private byte portrait;
	private boolean typing;
	private byte linePos;
	private byte[] lineIds;
	private byte[] portraitIds;
	private byte promptTicks = 0;
	/**
	 * One row per dialogue, each entry an index into GameCanvas.extraTexts; rows 0 to 11 are the
	 * level intros and startDialogue uses rows 12 and up.
	 */
	private static final byte[][] dialogueLines = {{0, 1}, {8, 9, 10}
			, {15, 16, 17}, {22, 23, 24, 25}, {32, 33, 34}, {38, 39, 40}, {44, 45, 46}
			, {50, 51, 52, 53, 54}, {57, 58}, {62, 63, 64}, {69, 70, 71, 72}
			, {77, 78, 79, 80, 81}, {2}, {3}, {11, 12}, {13}, {18}, {14}, {47}, {65}, {73}
			, {82, 83, 84, 85, 86}, {4, 5, 6, 7}, new byte[0], {19, 20, 21}
			, {26, 27, 28, 29, 30, 31}, {35, 36, 37}, {41, 42, 43}, {48, 49}, {55, 56}
			, {59, 60, 61}, {66, 67, 68}, {74, 75, 76}, {87}};
	/**
	 * Parallel to dialogueLines; each value selects portrait image 11 plus the value.
	 */
	private static final byte[][] dialoguePortraits = {{1, 2}, {0, 2, 0}, {2, 1, 2}
			, {3, 2, 3, 3}, {2, 1, 2}, {3, 1, 3}, {2, 0, 2}, {0, 0, 0, 2, 1}, {2, 0}, {2, 0, 2}
			, {1, 2, 1, 2}, {3, 2, 3, 0, 2}, {0}, {2}, {0, 1}, {1}, {0}, {2}, {1}, {1}, {3}
			, {3, 1, 0, 2, 3}, {0, 2, 1, 2}, new byte[0], {0, 1, 0}, {0, 2, 1, 0, 1, 2}
			, {0, 2, 1}, {2, 0, 2}, {1, 3}, {3, 3}, {1, 2, 1}, {1, 0, 1}, {3, 1, 3}, {3}};
	/**
	 * Stops the camera following the player after placeSpawn or poseLastFoe, until initLevel
	 * clears it.
	 */
	public static boolean suppressMove = false;
	/**
	 * Counted down by update except during dialogue; while nonzero it freezes input, timers and
	 * ActionHandler in normal play.
	 */
	private static int shakeTimer = 0;

	public GameScreen(GameCanvas core) {
		this.core = core;
		instance = this;
	}

	/**
	 * Builds a level in a fixed order: foe stats are reset from the base table and adjusted for
	 * difficulty, then the map, player, sprites, message box, ActionHandler, renderer and portrait
	 * images are set up. Loading progress is reported between steps. Later steps read earlier
	 * ones, for example the camera start uses the player position and Foe.bind needs the map.
	 */
	public final void initLevel(int mode) {
		// Stops the aura, pickup burst and emitter 1 left over from a previous level before
		// Effect.clear.
		emitters[4].stop();
		emitters[1].stop();
		emitters[0].stop();
		Effect.clear();
		// Levels 12 and above keep the running totals, so their score builds on the earlier
		// levels.
		if (GameCanvas.level < 12) {
			spawnCount = 0;
			strongSpawnCount = 0;
			roundCount = 0;
			coinCount = 0;
			gemCount = 0;
			roundsWon = 0;
			starCount = 0;
			starTotal = 0;
		}
		foesLeft = levelEnemyCounts[GameCanvas.level];
		cameraLocked = false;
		suppressMove = false;
		shakeTimer = 0;
		shielded = false;
		speedBonus = 0;
		GameCanvas.setProgress(10240);
		// Every level starts from the unmodified base stats, so difficulty adjustments never pile
		// up across loads.
		for (int lcv = 0; lcv < Foe.baseStats.length; lcv++) {
			System.arraycopy(Foe.baseStats[lcv], 0, Foe.stats[lcv], 0,
					Foe.baseStats[lcv].length);
		}

		// Easy: stat 0, which render uses as maximum hp, drops by 2 for ordinary kinds and is
		// halved for every fifth kind (4, 9, ... 44); stat 3 drops by 1 but not below 1. Example:
		// hp 20 on kind 4 becomes 10, hp 6 on kind 3 becomes 4.
		if (GameCanvas.difficulty == 0) {
			for (int lcv = 0; lcv < Foe.stats.length; lcv++) {
				if (lcv != 4 && lcv != 9 && lcv != 14 && lcv != 19
						&& lcv != 24 && lcv != 29 && lcv != 34 && lcv != 39
						&& lcv != 44)
					Foe.stats[lcv][0] -= 2;
				else
					Foe.stats[lcv][0] /= 2;
				Foe.stats[lcv][3]--;
				if (Foe.stats[lcv][3] < 1)
					Foe.stats[lcv][3] = 1;
			}
		} else {
			// Hard: every fifth kind gets 50% more hp, +2 on stat 2 and +4 on stat 3; other kinds
			// get +1 on stats 0, 2 and 3. All kinds get +1 on stat 1. Difficulty 1 keeps the base
			// values.
			if (GameCanvas.difficulty == 2) {
				for (int lcv = 0; lcv < Foe.stats.length; lcv++) {
					if (lcv == 4 || lcv == 9 || lcv == 14 || lcv == 19
							|| lcv == 24 || lcv == 29 || lcv == 34
							|| lcv == 39 || lcv == 44) {
						Foe.stats[lcv][0] += Foe.stats[lcv][0] / 2;
						Foe.stats[lcv][2] += 2;
						Foe.stats[lcv][3] += 4;
					} else {
						Foe.stats[lcv][0]++;
						Foe.stats[lcv][2]++;
						Foe.stats[lcv][3]++;
					}
					Foe.stats[lcv][1]++;
				}
			}
		}
		GameCanvas.setProgress(20480);
		// 240 by 296 pixels: the 320-pixel screen height less 24.
		TileMap.setViewSize(240, 296);
		tileMap = new TileMap(GameCanvas.level);
		GameCanvas.setProgress(30720);
		spriteType = GameCanvas.characterIndex;
		player = new Sprite(spriteType, 0, 0);
		// The player starts 24 pixels in from the left and 96 pixels above the bottom of the map.
		player.x = 24;
		player.y = tileMap.getHeight() - 96;
		player.play(0);
		player.layer = 0;
		carried = null;
		weaponMask = weaponMasks[GameCanvas.level];
		// Starts at full health: base health plus two per speedLevel.
		health = (byte) (characterStats[spriteType][0] + (GameCanvas.speedLevel << 1));
		// The meter starts full, which allows the special power at once, except on levels 0 and 1
		// where it starts one short.
		ammo = (byte) (characterStats[spriteType][2] - GameCanvas.armorLevel);
		if (GameCanvas.level <= 1)
			ammo--;
		fxSprites[0] = new Sprite(10, 0, 0);
		fxSprites[1] = new Sprite(12, 0, 0);
		fxSprites[2] = new Sprite(13, 0, 0);
		fxSprites[3] = new Sprite(15, 0, 0);
		fxSprites[4] = new Sprite(11, 0, 0);
		fxSprites[5] = new Sprite(14, 0, 0);
		fxSprites[6] = new Sprite(16, 0, 0);
		fxSprites[7] = new Sprite(17, 0, 0);
		hudIcon = fxSprites[7];
		hudIcon.play(0);
		hudIcon.visible = false;
		GameCanvas.setProgress(40960);
		for (int lcv = 0; lcv < fixtures.length; lcv++)
			fixtures[lcv] = new Sprite(Projectile.spriteTypes[lcv]);
		// Entry 9 is stopped at frame 3 when idle; render briefly switches its frame to draw foe
		// shadows.
		fixtures[9].play(3);
		Projectile.bind(fixtures);
		trapSprite = new Sprite(19);
		pickupSprite = new Sprite(18);
		// Drawn in screen coordinates near the top right; hidden until nextLevelStep shows it.
		goArrow = new Sprite(46);
		goArrow.x = 210;
		goArrow.y = 70;
		goArrow.play(0);
		goArrow.visible = false;
		messageBox = new Menu(5, 234, 230, 110, -1);
		messageBox.mode = 1;
		messageBox.wrap = false;
		messageBox.owner = core;
		messageBox.style = 100;
		messageBox.leftItem = new MenuItem((byte) 3, GameCanvas.images[3]);
		GameCanvas.setProgress(51200);
		// Stage 0 is ticked once here so level scripts can place foes and items before the first
		// frame.
		ActionHandler.setLevel(GameCanvas.level);
		ActionHandler.setStage(0);
		ActionHandler.tick();
		GameCanvas.setProgress(56320);
		Renderer.reset();
		GameCanvas.setProgress(81920);
		// Skips 11 + imageBase images in the archive and reads the four dialogue portraits into
		// slots 11 to 14; any read error leaves those slots as they were.
		try {
			DataInputStream dis = new DataInputStream(
					Main.openResource("/i"));
			GameCanvas.skipImages(dis, 11 + GameCanvas.imageBase);
			GameCanvas.images[11] = GameCanvas.readImage(dis, 0, true);
			GameCanvas.images[12] = GameCanvas.readImage(dis, 0, true);
			GameCanvas.images[13] = GameCanvas.readImage(dis, 0, true);
			GameCanvas.images[14] = GameCanvas.readImage(dis, 0, true);
			dis.close();
		} catch (Exception e) {
		}
		GameCanvas.setProgress(92160);
		// Each attribute packs x in the high byte and y in the low byte, both signed; 0x0A05 gives
		// offsets 10 and 5.
		short attr = player.getAttribute(3);
		shotOffsetX = (byte) (attr >> 8);
		shotOffsetY = (byte) attr;
		attr = player.getAttribute(9);
		altOffsetX = (byte) (attr >> 8);
		altOffsetY = (byte) attr;
		// The camera starts on the player, 24 pixels above, and is clamped to the map before the
		// first tile refresh.
		viewX = player.x;
		viewY = player.y - 24;
		tileMap.setPosition(viewX, viewY);
		tileMap.clampView();
		tileMap.refresh();
		// Both bars start after images 20 and 21 and stop 50 pixels short of the right edge; with
		// two 30-pixel images they run from x 63 for 127 pixels.
		healthBarX = 3 + GameCanvas.images[20].getWidth()
				+ GameCanvas.images[21].getWidth();
		energyBarX = healthBarX;
		healthBarW = 240 - healthBarX - 50;
		energyBarW = healthBarW;
		Foe.bind(player, tileMap);
		stepIndex = 0;
		// Levels below 12 limit scrolling to the first route stop (spawn index -1 keeps the left
		// edge at 0) and open with the level's intro dialogue, so play starts in mode 32.
		if (GameCanvas.level < 12) {
			scrollTo(-1, routes[GameCanvas.level][stepIndex]);
			playDialogue(0 + GameCanvas.level);
		}
		paused = false;
		GameCanvas.setProgress(102400);
	}

	/**
	 * Frees every sprite created for the level; tile data and renderer are reset only when asked,
	 * so the caller can keep them for a restart.
	 */
	public final void releaseLevel(boolean resetRenderer, boolean releaseTiles) {
		if (releaseTiles)
			TileMap.release();
		tileMap = null;
		player.release();
		int lcv;
		for (lcv = 0; lcv < fxSprites.length; lcv++) {
			if (fxSprites[lcv] != null) {
				fxSprites[lcv].release();
				fxSprites[lcv] = null;
			}
		}
		for (lcv = 0; lcv < foes.size(); lcv++) {
			Foe foe = (Foe) foes.elementAt(lcv);
			foe.release();
		}
		foes.removeAllElements();
		for (lcv = 0; lcv < fixtures.length; lcv++) {
			if (fixtures[lcv] != null) {
				fixtures[lcv].release();
				fixtures[lcv] = null;
			}
		}
		for (lcv = 0; lcv < obstacles.size(); lcv++) {
			Sprite sprite = (Sprite) obstacles.elementAt(lcv);
			if (sprite != null)
				sprite.release();
		}
		// Items may hold a chained sprite (chest contents), which must be released along with the
		// item.
		for (lcv = 0; lcv < items.size(); lcv++) {
			Sprite sprite = (Sprite) items.elementAt(lcv);
			if (sprite != null) {
				if (sprite.chained != null) {
					sprite.chained.release();
					sprite.chained = null;
				}
				sprite.release();
			}
		}
		Projectile.reset();
		trapSprite.release();
		pickupSprite.release();
		goArrow.release();
		if (carried != null) {
			carried.release();
			carried = null;
		}
		if (resetRenderer)
			Renderer.reset();
		ActionHandler.release();
		GameCanvas.images[11] = null;
		GameCanvas.images[12] = null;
		GameCanvas.images[13] = null;
		GameCanvas.images[14] = null;
	}

	public final void update() {
		// The shake countdown pauses during dialogue, so a shake started before a conversation
		// resumes afterwards.
		if (state != 32) {
			--shakeTimer;
			if (shakeTimer < 0)
				shakeTimer = 0;
		}
		switch (state) {
		case 0:
		case 2:
		case 4:
			// Intro text stage (states 0, 2, 4): the text slides in and fades up to full alpha, is
			// held for 1.5 s, then moves to the matching fade-out state (state+1).
			if (textStart == 0) {
				textX += 16;
				if (textX > GameCanvas.centerX)
					textX = GameCanvas.centerX;
				textY -= 16;
				// textY is the subtitle's x and slides left from 240, mirroring the title; with
				// centerX 120 both arrive after 8 frames, and alpha reaches 255 after 9 steps of
				// 30.
				if (textY < GameCanvas.centerX)
					textY = GameCanvas.centerX;
				textAlpha += 30;
				if (textAlpha > 255)
					textAlpha = 255;
				if (textX == GameCanvas.centerX && textY == GameCanvas.centerX
						&& textAlpha == 255)
					textStart = GameCanvas.timeMillis();
			} else if (GameCanvas.timeMillis() >= textStart + 1500) {
				state++;
			}
			break;

		// Fade-out: state 1 (level intro) continues into play, 3 (text from nextScene) finishes
		// the level as won, and 5 (death text from hitPlayer) finishes it as lost.
		case 1:
		case 3:
		case 5:
			textX += 16;
			textY -= 16;
			textAlpha -= 30;
			if (textAlpha < 0) {
				textAlpha = 0;
				if (state == 1) {
					state = 6;
					break;
				}
				boolean flag = state == 3;
				// Set before finishLevel, so nothing in update acts on the old mode if the canvas
				// calls back in.
				state = -1;
				core.finishLevel(flag);
				return;
			}
			break;

		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 13:
			// A nonzero shakeTimer freezes player input, timers and the ActionHandler, while
			// items and foes keep stepping.
			if (shakeTimer == 0) {
				// flashIndex -1 means no letterbox fade; during a fade the player cannot act and
				// timers hold.
				if (flashIndex == -1) {
					cooldown--;
					if (cooldown < 0)
						cooldown = 0;
					// The power is cleared one tick after the bar shows empty, when energy would
					// go negative.
					energy--;
					if (energy < 0) {
						energy = 0;
						shielded = false;
						speedBonus = 0;
						emitters[4].stop();
					}
					if (invulnerableTicks > 0) {
						blinkOn = !blinkOn;
						invulnerableTicks--;
						if (invulnerableTicks < 0) {
							invulnerableTicks = 0;
							blinkOn = true;
						}
					}
					// No control while the hurt animation 2 plays; its end event grants
					// invulnerability.
					if (player.animation != 2)
						handleInput();
				}
				if (carried != null) {
					carried.x = player.x;
					carried.y = player.y;
				}
			}
			updateItems();
			// Hotspots are keyed by the 24-pixel tile under the player.
			Hotspot.trigger(player.x / 24, player.y / 24);
			// ActionHandler is skipped when a hotspot has just opened a dialogue, and a tick that
			// ends the level (state -1) skips the rest of the frame.
			if (shakeTimer == 0 && state != 32) {
				ActionHandler.tick();
				if (state == -1)
					return;
			}
			// Backwards, because a foe can remove itself through handleSpriteEvent during its own
			// update.
			for (int lcv = foes.size() - 1; lcv >= 0; lcv--)
				((Foe) foes.elementAt(lcv)).update();

			if (state == 8 || state == 10 || state == 13) {
				if (state == 13) {
					// Every bombInterval ticks a bomb lands at a random point in the rescue
					// rectangle, rerolled until it is at least two spawn radii from the previous
					// landing point.
					bombTimer--;
					if (bombTimer <= 0) {
						bombTimer = bombInterval;
						int ix;
						int iy;
						do {
							ix = GameCanvas.randomInRange(fromX, toX);
							iy = GameCanvas.randomInRange(fromY, toY);
						} while (distance(lastBombX, lastBombY, ix, iy) < Projectile.spawnRadius << 1);
						lastBombX = ix;
						lastBombY = iy;
						Projectile.spawn((byte) 5, ix, iy, bombSpeed, bombSpeed, 0);
					}
				}
				timeLeft--;
				if (timeLeft < 0)
					timeLeft = 0;
				// A timed round (states 8, 10, 13) ends when every counted pickup has been taken
				// (roundProgress reaches roundTarget) or time runs out. Finishing with time left earns a
				// bonus life.
				if (roundProgress >= roundTarget || timeLeft == 0) {
					// Completing the pickups on the very tick time reaches 0 counts as a loss,
					// because timeLeft is already 0.
					roundWon = timeLeft > 0;
					if (roundWon)
						roundsWon++;
					buildScoreText();
					nextLevelStep();
				}
			}
			break;

		// Run mode: no fades or shake checks; fire needs the fire bit still set and a fresh press,
		// and handleInput keeps pushing the player right.
		case 11:
			cooldown--;
			if (cooldown < 0)
				cooldown = 0;
			energy--;
			if (energy < 0)
				energy = 0;
			invulnerableTicks--;
			if (invulnerableTicks < 0)
				invulnerableTicks = 0;
			if ((pressedKeys & 8) != 0 && fireRequested) {
				fireRequested = false;
				if (cooldown <= 0)
					fire(weaponIndex);
			}
			handleInput();
			for (int lcv = foes.size() - 1; lcv >= 0; lcv--)
				((Foe) foes.elementAt(lcv)).update();

			updateItems();
			// While running (animation 7), a roll of 0 or 1 from six random bits switches to
			// animation 8, which ends back in 7 via handleSpriteEvent.
			if (player.animation == 7 && GameCanvas.nextRandomBits(6) <= 1)
				setSpriteState(player, 8);
			Hotspot.trigger(player.x / 24, player.y / 24);
			ActionHandler.tick();
			break;

		// Waypoint chase: dx is measured before moving; passing the target's x (dx at or below 0)
		// makes aimAtNode choose the next leg from the target.
		case 12:
			timeLeft--;
			if (timeLeft < 0)
				timeLeft = 0;
			int dx = Waypoint.waypoints[targetIndex].x - player.x;
			if (dx > 48)
				nearTarget = false;
			// A tap on the bottom-right button adds 2 speed and restarts the decay timer; without
			// taps, speed falls by 1 per tick once speedTimer has passed.
			if (touchDown && touchX >= 190 && touchY >= 270) {
				touchDown = false;
				speed += 2;
				if (speed > maxSpeed)
					speed = maxSpeed;
				speedStartTime = GameCanvas.timeMillis();
				setSpriteState(player, 8);
				if (dx <= 48)
					nearTarget = true;
			} else if (GameCanvas.timeMillis() > speedStartTime
					+ speedTimer) {
				speed--;
				if (speed < minSpeed)
					speed = minSpeed;
			}
			// With speed 12 and velocityX 1024, fixedX grows by 3072, that is 3 pixels.
			fixedX += velocityX * (speed >> 2);
			fixedY += velocityY * (speed >> 2);
			player.x = fixedX >> 10;
			player.y = fixedY >> 10;
			// Vertical motion stops exactly at the target's y, so diagonal legs do not overshoot
			// while x keeps going.
			if (velocityY < 0
					&& fixedY >> 10 < Waypoint.waypoints[targetIndex].y) {
				fixedY = Waypoint.waypoints[targetIndex].y << 10;
				velocityY = 0;
			}
			if (velocityY > 0
					&& fixedY >> 10 > Waypoint.waypoints[targetIndex].y) {
				fixedY = Waypoint.waypoints[targetIndex].y << 10;
				velocityY = 0;
			}
			updateItems();
			if (dx <= 0)
				aimAtNode(targetIndex);
			Hotspot.trigger(player.x / 24, player.y / 24);
			ActionHandler.tick();
			break;

		// Dialogue: confirm (bit 8 or 2) first completes the typing page, then turns to the next
		// four lines, then moves to the next speaker entry; bit 4 skips the whole dialogue.
		case 32:
			if ((pressedKeys & 8) != 0 || (pressedKeys & 2) != 0) {
				if (typing) {
					// show the whole page at once
					displayLine = (byte) (scrollTop + 4);
					charIndex = 0;
					typing = false;
				} else {
					scrollTop += 4;
					if (scrollTop >= textLines.length) {
						linePos++;
						if (linePos >= lineIds.length) {
							endDialogue();
						} else {
							showDialogue(lineIds[linePos],
									portraitIds[linePos]);
						}
					} else {
						displayLine = scrollTop;
						typing = true;
					}
				}
				// Clears every key bit, so one press advances exactly one step.
				pressedKeys = 0;
			} else if ((pressedKeys & 4) != 0) {
				pressedKeys -= 4;
				endDialogue();
			}
			break;

		// Round intro panels: confirming subtracts 25 to enter the round, mapping 33 to 8, 34 to
		// 9, 35 to 10, 36 to 11, 37 to 12 and 38 to 13.
		case 33:
		case 34:
		case 35:
		case 36:
		case 37:
		case 38:
			if ((pressedKeys & 8) != 0 || (pressedKeys & 2) != 0) {
				state -= 25;
				pressedKeys = 0;
				messageShown = false;
				cursorX = 50;
				cursorY = homeY;
				touchX = -1;
				touchY = -1;
				touchDown = false;
			}
			// Entering the rescue round shows the HUD icon at a random on-screen x.
			if (state == 13) {
				hudIcon.x = GameCanvas.randomInRange(24, 216) + tileMap.scrollX;
				hudIcon.y = 71;
				hudIcon.play(0);
				hudIcon.visible = true;
			}
			break;

		case 39:
		case 40:
		case 41:
		case 42:
		case 43:
		case 44:
			// Result panels (39..44) return to normal play, or to state 7 while foes are still
			// alive.
			if ((pressedKeys & 8) != 0 || (pressedKeys & 2) != 0) {
				state = 6;
				if (foes.size() > 0)
					state = 7;
				pressedKeys = 0;
			}
			break;

		// Switch cutscene: the player walks right 4 pixels per tick to x 108, then the switch
		// plays animation 1 on a level-specific layer, and once event 47 has set it to animation 2
		// and its shake has ended the switch is removed and the intro text starts.
		case 45:
			if (player.x < 108) {
				player.x += 4;
				setSpriteState(player, 1);
			} else if (player.animation == 1) {
				if (GameCanvas.level == 1)
					switchSprite.layer = 1;
				if (GameCanvas.level == 4)
					switchSprite.layer = 0;
				if (GameCanvas.level == 7)
					switchSprite.layer = 2;
				if (GameCanvas.level == 9)
					switchSprite.layer = 3;
				switchSprite.play(1);
				setSpriteState(player, 0);
			} else if (switchSprite.animation == 2 && shakeTimer == 0) {
				obstacles.removeElement(switchSprite);
				switchSprite.release();
				switchSprite = null;
				setFade(false);
				state = 0;
				loadText(44);
			}
			break;
		}
		Effect.update();
		// The goal sits 72 pixels ahead of the player's facing (4 meaning left) and 24 above;
		// during animation 4, which hitPlayer uses for death, it looks behind instead.
		if (!cameraLocked && !suppressMove && shakeTimer == 0) {
			int xOffset = 72;
			if (player.facing == 4)
				xOffset = -72;
			if (player.animation != 4)
				targetX = player.x + xOffset;
			else
				targetX = player.x - xOffset;
			targetY = player.y - 24;
		}
		if (targetX != viewX || targetY != viewY) {
			int dx = targetX - viewX;
			int dy = targetY - viewY;
			int oldX = viewX;
			int oldY = viewY;
			int scrollRate = 8;
			int divY = 8;
			if (state == 11 || state == 12) {
				scrollRate = 2;
				divY = 2;
			}
			// Each frame moves 1/8 of the remaining distance (1/2 in modes 11 and 12); integer
			// division stops the camera up to 7 pixels short, at which point the step is 0 and a
			// locked camera unlocks.
			int deltaX = dx / scrollRate;
			if (fastScroll && deltaX > 0)
				deltaX = 6;
			dx = oldX + deltaX;
			int deltaY = dy / divY;
			if (fastScroll && deltaY > 0)
				deltaY = 6;
			dy = oldY + deltaY;
			// Only the right edge is clamped here, against the map's current scroll limit.
			if (dx > tileMap.getMaxScrollX())
				dx = tileMap.getMaxScrollX();
			// scroll at most one tile per refresh
			while (viewX != dx || viewY != dy) {
				if ((deltaX = dx - viewX) >= -24 && deltaX <= 24)
					viewX += deltaX;
				else
					viewX += deltaX > 0 ? 24 : -24;
				if ((deltaY = dy - viewY) >= -24 && deltaY <= 24)
					viewY += deltaY;
				else
					viewY += deltaY > 0 ? 24 : -24;
				tileMap.setPosition(viewX, viewY);
				tileMap.refresh();
			}
			if (oldX == dx && oldY == dy)
				cameraLocked = false;
		}
		// Projectiles are updated only within one tile beyond either screen edge.
		Projectile.update(tileMap.scrollX - 24, tileMap.scrollX + 240 + 24,
				foes, items, tileMap);
		drawQueue.removeAllElements();
		int objectCount = 0;
		// stepDone marks objects already placed in this frame's queue; out-of-range obstacles and
		// items are marked in advance so they are skipped.
		player.stepDone = false;
		int lcv = foes.size();
		while (--lcv >= 0)
			((Foe) foes.elementAt(lcv)).stepDone = false;
		lcv = obstacles.size();
		Sprite sprite;
		while (--lcv >= 0) {
			sprite = (Sprite) obstacles.elementAt(lcv);
			// Obstacles get three tiles of margin beyond the view, while items get only one.
			// Anything outside is marked done so the y-sort skips it.
			if (sprite.x >= tileMap.scrollX - (24 * 3)
					&& sprite.x <= tileMap.scrollX + 240 + (24 * 3)) {
				sprite.stepDone = false;
				objectCount++;
			} else
				sprite.stepDone = true;
		}
		lcv = items.size();
		while (--lcv >= 0) {
			sprite = (Sprite) items.elementAt(lcv);
			if (sprite.x >= tileMap.scrollX - 24
					&& sprite.x <= tileMap.scrollX + 240 + 24) {
				sprite.stepDone = false;
				objectCount++;
			} else {
				sprite.stepDone = true;
			}
		}
		lcv = Projectile.projectiles.size();
		Projectile proj;
		while (--lcv >= 0) {
			proj = (Projectile) Projectile.projectiles.elementAt(lcv);
			proj.consumed = false;
		}
		// One pass is made for each drawable: in-range obstacles and items, all foes, all
		// projectiles, and one for the player. Each pass removes the lowest-y remaining entry, so
		// the queue ends up sorted by y and is drawn back to front.
		objectCount += foes.size() + Projectile.projectiles.size() + 1;
		// sort everything visible by y into the draw queue
		for (int lcv1 = 0; lcv1 < objectCount; lcv1++) {
			// Objects are scanned in the order player, foes, obstacles, items, projectiles, and
			// only a strictly lower y replaces the pick, so on equal y the earlier group is drawn
			// first.
			int lowestY = 0x7fff;
			Object entry = null;
			sprite = player;
			if (sprite.y < lowestY && !sprite.stepDone) {
				entry = sprite;
				lowestY = sprite.y;
			}
			int lcv2 = foes.size();
			Foe foe;
			while (--lcv2 >= 0) {
				foe = (Foe) foes.elementAt(lcv2);
				if (!foe.stepDone
						&& foe.y < lowestY) {
					lowestY = foe.y;
					entry = foe;
				}
			}
			lcv2 = obstacles.size();
			while (--lcv2 >= 0) {
				sprite = (Sprite) obstacles.elementAt(lcv2);
				if (!sprite.stepDone && sprite.y < lowestY) {
					lowestY = sprite.y;
					entry = sprite;
				}
			}
			lcv2 = items.size();
			while (--lcv2 >= 0) {
				sprite = (Sprite) items.elementAt(lcv2);
				if (!sprite.stepDone && sprite.y < lowestY) {
					lowestY = sprite.y;
					entry = sprite;
				}
			}
			lcv2 = Projectile.projectiles.size();
			while (--lcv2 >= 0) {
				proj = (Projectile) Projectile.projectiles
						.elementAt(lcv2);
				if (!proj.consumed
						&& proj.spriteY < lowestY) {
					lowestY = proj.spriteY;
					entry = proj;
				}
			}

			drawQueue.addElement(entry);
			if (entry instanceof Projectile) {
				proj = (Projectile) entry;
				proj.consumed = true;
			} else {
				sprite = (Sprite) entry;
				// Animations advance only for objects that reach the queue, so off-screen
				// obstacles and items stay frozen.
				sprite.advance();
				sprite.stepDone = true;
			}
		}
		// Deferred to here so nextScene, which may run inside ActionHandler.tick, finishes the
		// level after the frame is complete.
		if (exitPending) {
			exitPending = false;
			core.finishLevel(true);
		}
	}

	public final void restoreKeys() {
		// heldKeys is a mask of keys still held (releaseKeys clears bits in it); this drops
		// released keys from pressedKeys and then resets the mask to all ones.
		pressedKeys &= heldKeys;
		heldKeys = -1;
	}

	/**
	 * Touches in the top band (y below 59) act as HUD buttons, the bottom-right corner is the
	 * fire/lift/throw button, and any other touch steers the virtual joystick. Each button path
	 * clears the touch, so a press triggers its action once.
	 */
	private void handleInput() {
		if (messageShown)
			return;
		if (touchDown && touchY < 59 && (state < 11 || state > 12)) {
			if (touchY < 49 && touchX >= 192 && touchX < 240) {
				// weapon selector
				if (carried == null) {
					touchDown = false;
					touchX = touchY = -1;
					// Steps to the next set bit of weaponMask with wraparound; with mask 3 and
					// weapon 1 selected it tries 2, 3 and 4 and lands on 0. The player's layer
					// shows the chosen weapon.
					do {
						weaponIndex++;
						if (weaponIndex > 4)
							weaponIndex = 0;
						if ((weaponMask & 1 << weaponIndex) != 0)
							break;
					} while (true);
					player.layer = weaponIndex;
				}
				return;
			}
			// Only the middle of the band, x 76 to 164, is the power button.
			if (touchX <= 75 || touchX >= 165)
				return;
			touchDown = false;
			touchX = touchY = -1;
			if (state >= 11 && state <= 12)
				return;
			// special power, only with a full meter
			if (ammo == characterStats[spriteType][2] - GameCanvas.armorLevel) {
				ammo = 0;
				player.play(5);
				energy = (short) (characterStats[spriteType][3] & 0xff);
				switch (spriteType) {
				case 0:
					speedBonus = 4;
					break;
				case 1:
					for (int lcv = foes.size() - 1; lcv >= 0; lcv--)
						((Foe) foes.elementAt(lcv)).stun();
					shielded = true;
					break;
				case 2:
					for (int lcv = foes.size() - 1; lcv >= 0; lcv--)
						((Foe) foes.elementAt(lcv)).hurt(10);
					break;
				}
				energyMax = energy;
				emitters[4].originX = player.x;
				emitters[4].originY = player.y;
				emitters[4].burst();
				blinkStep = -4;
				blinkTicks = 0;
				if (GameCanvas.vibrationEnabled)
					Main.vibrate(500);
			}
			return;
		} else {
			// touchHandled is reset only by pointerPressed, so holding the button does not repeat.
			if (touchX >= 190 && touchY >= 270 && !touchHandled) {
				touchHandled = true;
				if (state < 6 || state >= 32)
					return;
				// One button does three jobs: fire when empty-handed with nothing in reach, lift
				// the item in reach (target, set by moveBy), or throw what is carried.
				if (cooldown <= 0) {
					fireRequested = false;
					if (carried == null) {
						if (target == null) {
							// Treasure rounds (mode 10) disable shooting, so the button there only
							// lifts chests.
							if (state != 10) {
								if (cooldown <= 0)
									fire(weaponIndex);
							}
						} else {
							// When lifting an object, anything chained inside it is released back
							// into the items list.
							items.removeElement(target);
							if (target.chained != null)
								items.addElement(target.chained);
							carried = target;
							player.play(6);
							int carriedBank = carried
									.getBankId();
							// Carrying banks 24 and 20 switch the player to layers 6 and 5.
							if (carriedBank == 24)
								player.layer = 6;
							else if (carriedBank == 20)
								player.layer = 5;
							target = null;
						}
					} else {
						boolean occupied = false;
						int dropX = player.x;
						int dropY = player.y;
						int row;
						// Before throwing, the four 16-pixel steps ahead (in the facing direction,
						// facing 4 meaning left) are probed for solid tiles 10 pixels above and
						// below. Any hit blocks the throw.
						if (player.facing == 4) {
							for (row = 0; row < 4; row++) {
								dropX -= 16;
								if (tileMap.solidAt(dropX, dropY - 10) != 0
										|| tileMap.solidAt(dropX, dropY + 10) != 0) {
									occupied = true;
									break;
								}
							}
						} else {
							for (row = 0; row < 4; row++) {
								dropX += 16;
								if (tileMap.solidAt(dropX, dropY - 10) != 0
										|| tileMap.solidAt(dropX, dropY + 10) != 0) {
									occupied = true;
									break;
								}
							}
						}
						if (!occupied) {
							// The box ahead that the throw crosses: 64 pixels long, 24 high.
							int boxLeft = Math.min(player.x, dropX);
							int boxTop = dropY - 12;
							int boxWidth = Math.abs(player.x - dropX);
							// An obstacle whose frame box overlaps the throw box also blocks the
							// throw.
							int lcv = obstacles.size();
							while (--lcv >= 0) {
								Sprite entry = (Sprite) obstacles
										.elementAt(lcv);
								int entryBounds = entry.getFrameValue();
								int entryLeft = entryBounds >> 24;
								int entryTop = (byte) (entryBounds >> 16);
								int entryWidth = entryBounds >> 8 & 0xff;
								int entryHeight = entryBounds & 0xff;
								int collDY = boxTop
										- (entry.y + entryTop);
								if ((collDY <= 0 && collDY + 24 > 0)
										|| (collDY > 0 && collDY - entryHeight < 0)) {
									int collDX = boxLeft
											- (entry.x + entryLeft);
									if ((collDX <= 0 && collDX + boxWidth > 0)
											|| (collDX > 0 && collDX
													- entryWidth < 0)) {
										target = entry;
									}
									if ((collDX <= 0 && collDX + boxWidth > 0)
											|| (collDX > 0 && collDX
													- entryWidth < 0)) {
										occupied = true;
										break;
									}
								}
							}
						}
						if (!occupied) {
							player.layer = weaponIndex;
							player.play(0);
							int spawnOffset = shotOffsetX;
							if (player.facing == 4)
								spawnOffset = -spawnOffset;
							carried.x = player.x + spawnOffset;
							carried.y = player.y;
							int carriedBank = carried
									.getBankId();
							// Facing 8 throws right at +4, anything else left at -4; bank 20
							// becomes projectile type 10 and bank 24 type 11.
							int throwSpeed = player.facing != 8 ? -4 : 4;
							switch (carriedBank) {
							case 20:
								Projectile.spawn((byte) 10,
										carried.x, carried.y, throwSpeed, 0, 0);
								carried.release();
								break;

							case 24:
								Projectile.spawn((byte) 11,
										carried.x, carried.y, throwSpeed, 0, 0);
								carried.release();
								break;
							}
							// Takes the newest projectile, which is the one just spawned.
							lastProjectile = (Projectile) Projectile.projectiles
									.elementAt(Projectile.projectiles
											.size() - 1);
							carried = null;
							for (int lcv1 = foes.size() - 1; lcv1 >= 0; lcv1--) {
								Foe foe = (Foe) foes
										.elementAt(lcv1);
								foe.reset();
							}
						}
					}
					touchDown = false;
					touchX = touchY = -1;
				}
				// In run mode the button also nudges the player 7 pixels right, since the return
				// skips the movement code below.
				if (state == 11)
					moveBy(7, 0, (byte) 8);
				return;
			}
			// Touches within 58 pixels of the joystick base move the knob, limited to radius 30: a
			// touch at (90, 300) is 50 away and places the knob at (74, 288). Farther touches
			// leave the knob where it was.
			int dist = distance(50, homeY, touchX, touchY);
			if (dist < 58) {
				cursorX = touchX;
				cursorY = touchY;
				if (dist > 30) {
					cursorX = 50 + ((touchX - 50) * 30) / dist;
					cursorY = homeY + ((touchY - homeY) * 30) / dist;
				}
				// Run mode steers only vertically, so the knob's x is pinned to the base.
				if (state == 11)
					cursorX = 50;
			}
			// Directions 0 to 7 run clockwise from up; diagonals apply full speed on both axes,
			// and vertical moves keep the current facing.
			byte dir = Foe.pathTo(50, homeY, cursorX, cursorY);
			int velX = 0;
			int velY = 0;
			byte facing = player.facing;
			int speed = characterStats[spriteType][1]
					+ speedBonus;
			switch (dir) {
			case 0:
				velY = -speed;
				break;

			case 1:
				velX = speed;
				velY = -speed;
				facing = 8;
				break;

			case 2:
				velX = speed;
				facing = 8;
				break;

			case 3:
				velX = speed;
				velY = speed;
				facing = 8;
				break;

			case 4:
				velY = speed;
				break;

			case 5:
				velX = -speed;
				velY = speed;
				facing = 4;
				break;

			case 6:
				velX = -speed;
				facing = 4;
				break;

			case 7:
				velX = velY = -speed;
				facing = 4;
				break;
			}
			if (state == 11) {
				facing = 8;
				velX = 7;
			}
			if (velX != 0 || velY != 0) {
				moveBy(velX, velY, facing);
				return;
			}
			// Stopping returns to idle, except in run mode and while the fire (3) or power (5)
			// animation plays.
			if (state != 11 && player.animation != 3
					&& player.animation != 5)
				setSpriteState(player, 0);
			return;
		}
	}

	/**
	 * Sets the cooldown from the weapon table less powerLevel and spawns the shots at the muzzle
	 * offset. Weapon 1 fires three shots with vertical speeds 0, -speed/4 and +speed/4, so speed 8
	 * gives -2 and 2; the other weapons fire one straight shot.
	 */
	private void fire(byte shotType) {
		if (state == 11)
			player.play(9);
		else
			player.play(3);
		cooldown = (byte) (Projectile.fireTable[shotType][1] - GameCanvas.powerLevel);
		halfCooldown = (byte) (cooldown >> 1);
		int speed = Projectile.fireTable[shotType][2];
		int shotOffsetX = this.shotOffsetX;
		int shotOffsetY = this.shotOffsetY;
		// Run mode uses the second muzzle offset and fire animation 9.
		if (state == 11) {
			shotOffsetX = altOffsetX;
			shotOffsetY = altOffsetY;
		}
		if (player.facing == 4) {
			speed = -speed;
			shotOffsetX = -shotOffsetX;
		}
		switch (shotType) {
		case 0:
		case 3:
			Projectile.spawn(shotType, player.x + shotOffsetX,
					player.y, speed, 0, shotOffsetY);
			break;
		case 1:
			Projectile.spawn(shotType, player.x + shotOffsetX,
					player.y, speed, 0, shotOffsetY);
			Projectile.spawn(shotType, player.x + shotOffsetX,
					player.y, speed, -(speed >> 2), shotOffsetY);
			Projectile.spawn(shotType, player.x + shotOffsetX,
					player.y, speed, speed >> 2, shotOffsetY);
			break;
		case 2:
			Projectile.spawn(shotType, player.x + shotOffsetX,
					player.y, speed, 0, shotOffsetY);
			break;
		case 4:
			Projectile.spawn(shotType, player.x + shotOffsetX,
					player.y, speed, 0, shotOffsetY);
			break;
		}
	}

	/**
	 * Tiles are checked first at the destination. The player is then moved there on trial to test
	 * overlap with nearby obstacles, thrown type-10 projectiles and items; any block zeroes the
	 * step, and the trial move is undone before the final step is applied. The item pass also
	 * records the item in reach as target for lifting.
	 */
	private void moveBy(int dx, int dy, byte facing) {
		if (!collides(player, player.x + dx, player.y + dy, true)) {
			player.x += dx;
			player.y += dy;
			int pDeltaX = dx;
			int pDeltaY = dy;
			int lcv = obstacles.size();
			while (--lcv >= 0) {
				Sprite obstacle = (Sprite) obstacles.elementAt(lcv);
				if (obstacle.x >= player.x - 48
						&& obstacle.x <= player.x + 48
						&& obstacle.y >= player.y - 48
						&& obstacle.y <= player.y + 48
						&& player.collidesWith(obstacle)) {
					dx = 0;
					dy = 0;
					break;
				}
			}
			if (dx != 0 || dy != 0) {
				lcv = Projectile.projectiles.size();
				Projectile proj;
				while (--lcv >= 0) {
					proj = (Projectile) Projectile.projectiles
							.elementAt(lcv);
					if (proj.spriteType == 10
							&& proj.spriteX >= player.x - 48
							&& proj.spriteX <= player.x + 48
							&& proj.spriteY >= player.y - 48
							&& proj.spriteY <= player.y + 48) {
						// The projectile's marker sprite is moved to the projectile only for this
						// test and returned to (0, 0) afterwards.
						Sprite marker = proj.marker;
						marker.x = proj.spriteX;
						marker.y = proj.spriteY;
						if (player.collidesWith(marker)) {
							dx = 0;
							dy = 0;
							marker.x = 0;
							marker.y = 0;
							break;
						}
						marker.x = 0;
						marker.y = 0;
					}
				}
			}
			target = null;
			// Frame values pack, from the high byte down, a signed left offset, signed top offset,
			// width and height; 0xF4E81830 means left -12, top -24, width 24, height 48.
			int playerBounds = player.getFrameValue();
			int boundsLeft = playerBounds >> 24;
			int boundsTop = (byte) (playerBounds >> 16);
			int boundsWidth = playerBounds >> 8 & 0xff;
			int boundsHeight = playerBounds & 0xff;
			lcv = items.size();
			while (--lcv >= 0) {
				Sprite item = (Sprite) items.elementAt(lcv);
				if (item.x < player.x - 72
						|| item.x > player.x + 72
						|| item.y < player.y - 48
						|| item.y > player.y + 48)
					continue;
				int itemBank = item.getBankId();
				// Banks 18 and 19 are pickups and traps, which never block movement.
				if (itemBank == 18 || itemBank == 19)
					continue;
				int itemBounds = item.getFrameValue();
				int itemLeft = itemBounds >> 24;
				int itemTop = (byte) (itemBounds >> 16);
				int itemWidth = itemBounds >> 8 & 0xff;
				int itemHeight = itemBounds & 0xff;
				int deltaY = player.y + boundsTop
						- (item.y + itemTop);
				// Two vertical spans overlap when the player's top is above the item's and reaches
				// past it, or is below the item's top but above its bottom; the same test is used
				// for x.
				if ((deltaY <= 0 && deltaY + boundsHeight > 0)
						|| (deltaY > 0 && deltaY - itemHeight < 0)) {
					int deltaX = player.x + boundsLeft
							- (item.x + itemLeft);
					if ((deltaX <= 0 && deltaX + boundsWidth > 0)
							|| (deltaX > 0 && deltaX - itemWidth < 0)) {
						target = item;
					}
					// Overlap within 8 pixels only marks the item as a grab target; deeper
					// overlap blocks the move.
					if ((deltaX <= 0 && deltaX + boundsWidth > 8)
							|| (deltaX > 0 && deltaX - itemWidth < -8)) {
						dx = 0;
						dy = 0;
						break;
					}
				}
			}

			player.x -= pDeltaX;
			player.y -= pDeltaY;
			player.x += dx;
			player.y += dy;
			player.facing = facing;
			// Modes 11 and 12 and animation 12 keep their own animations; otherwise walking plays
			// 1, or 6 while carrying.
			if (state != 11 && state != 12
					&& player.animation != 12)
				if (carried == null)
					setSpriteState(player, 1);
				else
					setSpriteState(player, 6);
		} else if (state == 11)
			player.x += dx;
	}

	/**
	 * Tests the four corners of the sprite's frame box at (x, y) for tiles whose solidAt value is
	 * exactly 1; the throw probe in handleInput instead treats any nonzero value as solid. With
	 * clipToBounds, an x outside the map's current scroll limits also counts as a hit.
	 */
	public final boolean collides(Sprite sprite, int x, int y, boolean clipToBounds) {
		if (clipToBounds) {
			int minX = tileMap.getLeftLimit();
			int maxX = tileMap.getRightLimit();
			if (x < minX || x > maxX)
				return true;
		}
		int bounds = sprite.getFrameValue();
		int x1 = x + (bounds >> 24);
		int y1 = y + (byte) (bounds >> 16);
		int x2 = x1 + (bounds >> 8 & 0xff);
		int y2 = y1 + (bounds & 0xff);
		if (tileMap.solidAt(x1, y1) == 1)
			return true;
		if (tileMap.solidAt(x2, y1) == 1)
			return true;
		if (tileMap.solidAt(x1, y2) == 1)
			return true;
		return tileMap.solidAt(x2, y2) == 1;
	}

	/**
	 * Applies pickups and traps the player is touching: bank 18 pickups are consumed and removed,
	 * while bank 19 traps stay in the list.
	 */
	private void updateItems() {
		for (int lcv = items.size() - 1; lcv >= 0; lcv--) {
			Sprite sprite = (Sprite) items.elementAt(lcv);
			// Only items on screen and touching the player are resolved here.
			if (sprite.x < tileMap.scrollX
					|| sprite.x > tileMap.scrollX + 240
					|| !player.collidesWith(sprite))
				continue;
			boolean consumed = false;
			int bank = sprite.getBankId();
			Emitter emitter;
			switch (bank) {
			case 18:
				// Pickup animation 0 adds one to the meter, 1 restores two health and 2 counts a
				// star; the first two are capped at the level's maxima.
				if (sprite.animation == 0) {
					ammo++;
					if (ammo > characterStats[spriteType][2]
							- GameCanvas.armorLevel)
						ammo = (byte) (characterStats[spriteType][2] - GameCanvas.armorLevel);
					emitter = emitters[0];
					emitter.spawnAt(sprite.x, sprite.y - 24);
					emitter.burst();
				} else if (sprite.animation == 1) {
					health += 2;
					if (health > characterStats[spriteType][0]
							+ (GameCanvas.speedLevel << 1))
						health = (byte) (characterStats[spriteType][0] + (GameCanvas.speedLevel << 1));
					emitter = emitters[0];
					emitter.spawnAt(sprite.x, sprite.y - 24);
					emitter.burst();
				} else if (sprite.animation == 2) {
					starCount++;
				}
				consumed = true;
				// In timed rounds every pickup counts toward the round goal, whatever its kind.
				if (state == 8 || state == 10
						|| state == 13)
					roundProgress++;
				emitter = emitters[0];
				emitter.spawnAt(sprite.x, sprite.y - 24);
				emitter.burst();
				break;

			case 19:
				// A trap fires only in its idle animation 0 and then switches to 1, so it hits
				// once: one damage, a lost round in pickup and treasure rounds, and minimum speed
				// in a chase.
				if (sprite.animation == 0) {
					sprite.play(1);
					hitPlayer(1);
					if (state == 8 || state == 10) {
						buildScoreText();
						nextLevelStep();
						roundWon = false;
					} else if (state == 12)
						speed = minSpeed;
				}
				break;
			}
			if (consumed) {
				sprite.release();
				items.removeElementAt(lcv);
			}
		}

	}

	/**
	 * Records a press once per frame until restoreKeys runs. A second press of the same bit adds
	 * nothing, so the additions act like a bitwise OR. Mask 8192 is treated as the fire bit 8.
	 */
	public final void pressKeys(int mask, int extra) {
		if (messageShown)
			messageBox.handleKey(mask, extra);
		if (mask == 8192) {
			mask = 0;
			extra = 8;
		}
		if (extra != 0 && (pressedKeys & extra) == 0)
			pressedKeys += extra;
		else if (mask != 0 && (pressedKeys & mask) == 0)
			pressedKeys += mask;
		if (extra == 8)
			fireRequested = true;
	}

	/**
	 * Release only clears heldKeys, so pressedKeys keeps the bit until restoreKeys; a press and
	 * release within one frame is still seen by update.
	 */
	public final void releaseKeys(int mask, int extra) {
		if (mask == 8192) {
			mask = 0;
			extra = 8;
		}
		if (extra != 0 && (heldKeys & extra) != 0)
			heldKeys -= extra;
		if (mask != 0 && (heldKeys & mask) != 0)
			heldKeys -= mask;
	}

	/**
	 * During a message, touchDown stays true with coordinates -1, so drags go to the message box
	 * without reaching the joystick or buttons.
	 */
	public final void pointerPressed(int x, int y) {
		touchHandled = false;
		if (messageShown) {
			messageBox.handlePointer(x, y);
			touchX = touchY = -1;
			touchDown = true;
		}
		if (state < 32) {
			touchDown = true;
			touchX = x;
			touchY = y;
		}
	}

	public final void pointerReleased() {
		if (messageShown) {
			messageBox.resetDrag();
			touchDown = false;
		}
		touchX = -1;
		touchY = -1;
		// Releasing in a play state returns the joystick knob to its base.
		if (state < 32) {
			touchDown = false;
			cursorX = 50;
			cursorY = homeY;
		}
	}

	public final void pointerDragged(int x, int y) {
		if (messageShown && touchDown)
			messageBox.handleDrag(x, y);
		touchX = x;
		touchY = y;
	}

	/**
	 * Draws the map, then the draw queue built by update, then the HUD, effects, letterbox fade
	 * and the text or panel for the current mode. The fade index advances here, once per drawn
	 * frame.
	 */
	public final void render() {
		graphics = GameCanvas.graphics;
		tileMap.render(graphics, 0);
		int scrollX = tileMap.scrollX;
		// World objects are drawn 24 pixels lower than the map's scrollY.
		int scrollY = tileMap.scrollY - 24;
		for (int lcv = 0; lcv < drawQueue.size(); lcv++) {
			Object entry = drawQueue.elementAt(lcv);
			if (entry instanceof Projectile) {
				Projectile.draw((Projectile) entry, -scrollX, -scrollY);
			} else if (entry instanceof Foe) {
				Foe foe = (Foe) entry;
				if ((foe.kind >= 25 && foe.kind <= 29
						&& foe.charging)
						|| (foe.kind >= 40 && foe.kind <= 44
								&& foe.lift != 0)) {
					// The shadow frame follows the lift: lift 0 gives frame 6, lift 8 frame 7 and
					// lift 24 frame 9; entry 9 is put back on frame 3 afterwards.
					int stack = (-24 + foe.lift) / 8;
					fixtures[9].stop(stack + 9);
					fixtures[9].draw(foe.x - scrollX, foe.y
							- scrollY);
					fixtures[9].stop(3);
				}
				foe.draw(-scrollX, -scrollY + foe.lift);
				graphics.setColor(0xff0000);
				boolean drawBar = false;
				// The animation numbers listed mark the stunned state for each kind range, which
				// shows the stun bar instead of health.
				if (foe.kind >= 0 && foe.kind <= 29
						&& foe.animation == 8) {
					drawBar = true;
				} else if (foe.kind >= 30 && foe.kind <= 34
						&& foe.animation == 1) {
					drawBar = true;
				} else if (foe.kind >= 35 && foe.kind <= 44
						&& foe.animation == 8) {
					drawBar = true;
				}
				if (drawBar) {
					graphics.drawRect(foe.x - scrollX - 24, foe.y
							- scrollY - 80, 48, 8);
					// The bar shrinks over the 80 ticks of stunTimer; otherwise it shows hp relative to
					// the difficulty-adjusted maximum.
					int barLen = 48
							* (80 - foe.stunTimer) / 80;
					graphics.fillRect(foe.x - scrollX - 24, foe.y
							- scrollY - 80, barLen, 8);
				} else if (foe.hp > 0) {
					graphics.drawRect(foe.x - scrollX - 24, foe.y
							- scrollY - 80 + foe.lift, 48, 8);
					// Health bar relative to the adjusted maximum: hp 5 of 10 fills 24 of 48
					// pixels.
					int barLen = 48 * foe.hp
							/ Foe.stats[foe.kind][0];
					graphics.fillRect(foe.x - scrollX - 24, foe.y
							- scrollY - 80 + foe.lift, barLen, 8);
				}
			} else {
				Sprite sprite = (Sprite) entry;
				// While invulnerable the player is skipped on every other frame.
				if (!sprite.equals(player) || blinkOn) {
					sprite.draw(-scrollX, -scrollY);
					if (sprite.equals(player) && energy > 0) {
						// The aura's offset bounces from -4 to 76 in steps of 4 and is placed that
						// far above the player.
						blinkTicks += blinkStep;
						emitters[4].originX = player.x;
						emitters[4].originY = player.y
								- blinkTicks;
						if (blinkTicks > 72) {
							blinkStep = -4;
						} else if (blinkTicks < 0) {
							blinkStep = 4;
						}
					}
				}
			}
		}

		// In a chase, an arrow appears at a branching waypoint once it is within 120 pixels.
		if (state == 12) {
			int dx = Waypoint.waypoints[targetIndex].x - player.x;
			if (Waypoint.waypoints[targetIndex].neighbors.length > 1
					&& dx <= 120) {
				graphics.drawImage(GameCanvas.images[36],
						player.x - scrollX + 48, player.y
								- scrollY - 48 - 12, 17);
			}
		}
		hudIcon.draw(-scrollX, 0);
		hudIcon.advance();
		Graphics g = graphics;
		int leftW = GameCanvas.images[20].getWidth();
		int midX = leftW + GameCanvas.images[21].getWidth();
		int tileStart = midX + GameCanvas.images[22].getWidth();
		int tileW = GameCanvas.images[23].getWidth();
		int rightW = GameCanvas.images[29].getWidth();
		g.drawImage(GameCanvas.images[20], 0, 0, 20);
		ScrollHelper.drawText(0, "" + foesLeft, 24, 28, 17);
		g.drawImage(GameCanvas.images[21], leftW, 0, 20);
		// Health bar: healthBarW 127 with health 6 of 10 fills 76 pixels; the fill is tiled
		// 24-pixel images clipped to that width.
		int healthWidth = healthBarW * health
				/ (characterStats[spriteType][0] + (GameCanvas.speedLevel << 1));
		g.setColor(0x236cab);
		g.fillRect(healthBarX, 8, healthBarW, 14);
		g.setClip(healthBarX, 8, healthWidth, 14);
		int lcv = healthBarX;
		while (lcv < healthBarX + healthWidth) {
			g.drawImage(GameCanvas.images[31], lcv, 8, 20);
			lcv += 24;
		}
		g.setClip(0, 0, 240, 320);
		g.setColor(0x236cab);
		g.fillRect(energyBarX, 28, energyBarW, 14);
		// The second bar shows the meter fraction, or the power time left while a power is active.
		int energyWidth = energyBarW * ammo / (characterStats[spriteType][2] - GameCanvas.armorLevel);
		if (energy != 0)
			energyWidth = energyBarW * energy / energyMax;
		g.setClip(energyBarX, 28, energyWidth, 14);
		lcv = energyBarX;
		while (lcv < energyBarX + energyWidth) {
			g.drawImage(GameCanvas.images[32], lcv, 28, 20);
			lcv += 24;
		}
		g.setClip(0, 0, 240, 320);
		g.drawImage(GameCanvas.images[22], midX, 0, 20);
		for (lcv = tileStart; lcv < 240 - rightW; lcv += tileW) {
			g.drawImage(GameCanvas.images[23], lcv, 0, 20);
		}
		if (state != 8 && state != 10 && state != 13
				&& state != 12) {
			g.drawImage(GameCanvas.images[24 + weaponIndex], 240, 0, 24);
		} else {
			// countdown dial
			int arc = (-360 * timeLeft) / timeMax;
			g.setColor(0x236cab);
			g.fillArc(194, 5, 40, 40, 0, 360);
			g.setColor(0xff0000);
			g.fillArc(194, 5, 40, 40, 90, arc);
			g.drawImage(GameCanvas.images[29], 240, 0, 24);
		}
		goArrow.draw(0, 0);
		goArrow.advance();
		Effect.draw(graphics, -scrollX, -scrollY, false);
		// Letterbox bars 24 pixels high at the top and bottom: solid black at index 0, palette
		// tiles of 16 by 16 pixels for 1 to 7.
		if (flashIndex >= 0) {
			if (flashIndex == 0) {
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 24);
				graphics.fillRect(0, 320 - 24, 240, 24);
			} else {
				graphics.setClip(0, 0, 240, 24);
				for (lcv = 0; lcv < 24; lcv += 16) {
					for (int x = 224; x > -16; x -= 16) {
						graphics.drawRGB(GameCanvas.fadePalettes[flashIndex - 1], 0, 16,
								x, lcv, 16, 16, true);
					}
				}
				graphics.setClip(0, 320 - 24, 240, 24);

				for (lcv = 304; lcv > 272; lcv -= 16) {
					for (int x = 224; x > -16; x -= 16) {
						graphics.drawRGB(GameCanvas.fadePalettes[flashIndex - 1], 0, 16,
								x, lcv, 16, 16, true);
					}
				}
				graphics.setClip(0, 0, 240, 320);
			}
			// A fade-in (step -1) settles on 0 and keeps solid bars; a fade-out (step +1) runs
			// past 7 to -1 and removes the overlay.
			if (flashStep != 0) {
				flashIndex += flashStep;
				if (flashStep == -1 && flashIndex < 0) {
					flashIndex = 0;
					flashStep = 0;
				} else if (flashStep == 1 && flashIndex > 7) {
					flashIndex = -1;
					flashStep = 0;
				}
			}
		}
		if (state >= 0 && state <= 5) {
			// The shift binds after the subtraction: (320 - 2 × lineHeight) / 2, so a 20-pixel
			// line puts the title at 140 and the subtitle one line lower.
			int titleY = 320 - (ScrollHelper.lineHeight(32) << 1) >> 1;
			ScrollHelper.drawTextAlpha(32, title, textX, titleY, 17, textAlpha);
			ScrollHelper.drawTextAlpha(32, subtitle, textY, titleY
					+ ScrollHelper.lineHeight(32), 17, textAlpha);
		}
		if (state >= 32 && state < 45) {
			if (state == 32) {
				drawScroll(graphics);
				graphics.drawImage(GameCanvas.images[3], 2, 320 - 1, 36);
				graphics.drawImage(GameCanvas.images[4], 240 - 2, 320 - 1, 40);
			} else if (state <= 38) {
				drawFrame(graphics);

				messageBox.paint(graphics);
				graphics.drawImage(GameCanvas.images[3], 2, 320 - 1, 36);
			} else if (state != 45) {
				// Result panels 39 to 44 show header text 48 to 53, a win or loss line, and the
				// bonus line from buildScoreText only on a win.
				drawFrame(graphics);
				int lineHeight = ScrollHelper.lineHeight(1);
				ScrollHelper.drawLine(GameCanvas.texts[48 + (state - 39)], 125, 234, 17);
				int lineY = 234;
				lineY += lineHeight + 6;
				int textIndex = roundWon ? 60 : 61;
				ScrollHelper.drawLine(GameCanvas.texts[textIndex], 125, lineY, 17);
				lineY += lineHeight + 6;
				if (roundWon)
					ScrollHelper.drawLine(textLines[0], 125, lineY, 17);
				graphics.drawImage(GameCanvas.images[3], 2, 320 - 1, 36);
			}
		} else {
			// Play HUD: image 6 top left, joystick base and knob (hidden in chases) and the fire
			// button bottom right.
			graphics.drawImage(GameCanvas.images[6], 2, 2, 20);
			if (state != 12) {
				graphics.drawImage(GameCanvas.images[43], 50, homeY, 3);
				graphics.drawImage(GameCanvas.images[44], cursorX, cursorY, 3);
			}
			graphics.drawImage(GameCanvas.images[45], 240, 320, 40);
		}
	}

	/**
	 * Draws the panel behind dialogue and message boxes over the bottom of the screen, from y 226
	 * down, with 10-pixel corner cells from image 30. In dialogue the speaker's portrait takes the
	 * right-hand border's place.
	 */
	private void drawFrame(Graphics g) {
		g.setColor(0xafdeff);
		g.fillRect(2, 228, 240 - 4, 320 - 228 - 2);
		g.setColor(0x276fad);
		g.fillRect(4, 226, 240 - 8, 2);
		g.fillRect(4, 320 - 2, 240 - 8, 2);
		g.fillRect(0, 232, 2, 82);
		g.drawRegion(GameCanvas.images[30], 0 * 10, 0, 10, 10, 0, 0, 228 - 2, 20);
		g.drawRegion(GameCanvas.images[30], 2 * 10, 0, 10, 10, 0, 0, 320 - 10, 20);
		if (state == 32) {
			g.drawImage(GameCanvas.images[11 + portrait], 240, 320, 40);
		} else {
			g.fillRect(240 - 2, 232, 2, 82);
			g.drawRegion(GameCanvas.images[30], 1 * 10, 0, 10, 10, 0, 230, 228 - 2, 20);
			g.drawRegion(GameCanvas.images[30], 3 * 10, 0, 10, 10, 0, 230, 320 - 10, 20);
		}
	}

	/**
	 * Draws up to four lines of the current dialogue page and runs the typewriter: completed lines
	 * are drawn in full, the line in progress only up to charIndex, and later lines not at all.
	 */
	private void drawScroll(Graphics g) {
		drawFrame(g);

		int textY = 228;
		int textInc = 6;
		textY += textInc;
		// typewriter effect, one character per frame
		if (typing) {
			// charIndex advances once per render, so typing speed follows the frame rate.
			charIndex++;
			if (charIndex >= textLines[displayLine].length()) {
				charIndex = 0;
				displayLine++;
				if (displayLine >= 4 + scrollTop
						|| displayLine >= textLines.length)
					typing = false;
			}
		}
		ScrollHelper.reset();
		for (int i = scrollTop; i < 4 + scrollTop; i++) {
			if (i < textLines.length) {
				if (i >= displayLine) {
					ScrollHelper.drawLine(textLines[i].substring(0, charIndex),
							7, textY, 20);
					return;
				}
				ScrollHelper.drawLine(textLines[i], 7, textY, 20);
				// promptTicks cycles 0 to 8 once the page is fully shown.
				if (!typing
						&& (i == 4 + scrollTop - 1 || i == textLines.length - 1)) {
					promptTicks++;
					if (promptTicks > 8)
						promptTicks = 0;
				}
			}
			textY += ScrollHelper.lineHeight(1);
		}
	}

	/**
	 * Reacts to animation events raised by sprites and foes.
	 */
	public final void handleSpriteEvent(Sprite sprite, int eventId) {
		switch (eventId) {
		case 0:
		case 1:
		case 2:
			// After a fire or power animation the player idles; after hurt animation 2 the player
			// gets 20 ticks of invulnerability; run-mode animations 8 to 10 return to the run
			// animation 7, so hits in run mode give no invulnerability.
			if (sprite.animation == 3 || sprite.animation == 5)
				setSpriteState(player, 0);
			if (sprite.animation == 2) {
				invulnerableTicks = 20;
				setSpriteState(player, 0);
			}
			if (sprite.animation >= 8 && sprite.animation <= 10) {
				setSpriteState(player, 7);
			}
			break;

		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
			foes.removeElement(sprite);
			sprite.release();
			// Every removed foe except kind 11 lowers the remaining count shown in the HUD;
			// that count reaching 0 decides the state 11 bonus.
			if (eventId != 11)
				foesLeft--;
			// Removing the last foe ends a wave (mode 7) through nextLevelStep or a weapons-lost
			// round (mode 9) through resumePlay.
			if (foes.size() == 0) {
				if (state == 7)
					nextLevelStep();
				else if (state == 9)
					resumePlay(true);
			}
			break;

		// The rescue-round icon jumps to a new random on-screen x at the end of each of its
		// cycles.
		case 17:
			if (state == 13) {
				hudIcon.x = GameCanvas.randomInRange(24, 216) + tileMap.scrollX;
				hudIcon.y = 71;
				hudIcon.play(0);
				hudIcon.visible = true;
			} else
				hudIcon.visible = false;
			break;

		case 19:
			items.removeElement(sprite);
			sprite.release();
			break;

		case 46:
			goArrow.visible = false;
			break;

		// The switch's animation 2 is what mode 45 waits for, together with the 20-tick shake.
		case 47:
			switchSprite.play(2);
			shakeTimer = 20;
			break;
		}
	}

	/**
	 * Restarts only on a change or after the animation has stopped, so calling it every tick does
	 * not freeze the animation on its first frame.
	 */
	private static void setSpriteState(Sprite sprite, int anim) {
		if (!sprite.playing || sprite.animation != anim)
			sprite.play(anim);
	}

	/**
	 * Splits the text at its first '|' into title and subtitle, which it expects to be present,
	 * and starts them at x 0 and x 240, transparent, for the slide-in of modes 0, 2 and 4.
	 */
	private void loadText(int textIndex) {
		String text = GameCanvas.texts[textIndex];
		int y = 240;
		int startAlpha = 0;
		int pipePos = text.indexOf('|');
		title = text.substring(0, pipePos);
		subtitle = text.substring(pipePos + 1, text.length());
		textX = 0;
		textY = y;
		textAlpha = startAlpha;
		textStart = 0;
	}

	/**
	 * Fade-in starts at 7 and ends on solid bars; fade-out starts at 0 (or continues from 7) and
	 * ends with no bars. Fading out also unfreezes every foe.
	 */
	public final void setFade(boolean fadeIn) {
		if (fadeIn) {
			flashIndex = 7;
			flashStep = -1;
		} else {
			if (flashIndex != 7)
				flashIndex = 0;
			flashStep = 1;
		}
		if (fadeIn)
			setSpriteState(player, 0);
		if (!fadeIn)
			for (int lcv = 0; lcv < foes.size(); lcv++) {
				Foe foe = (Foe) foes.elementAt(lcv);
				foe.frozen = false;
			}
	}

	/**
	 * The left edge comes from the spawn waypoint or 0, the right edge stops 12 pixels before the
	 * stop waypoint or is unlimited when the index is negative.
	 */
	public final void scrollTo(int spawnIndex, int stopIndex) {
		int left = 0;
		if (spawnIndex >= 0)
			left = Waypoint.waypoints[spawnIndex].x;
		int right = 0x7fff;
		if (stopIndex >= 0)
			right = Waypoint.waypoints[stopIndex].x - 12;
		tileMap.setScrollTarget(left, right);
	}

	public final void beginWave() {
		state = 7;
		killCount = 0;
	}

	/**
	 * Timed rounds move to their result panel (8 to 39, 10 to 41, 13 to 44) with the joystick
	 * reset; anything else returns to play. The camera limit then opens to the next route stop,
	 * keeping the current left limit, and the go arrow appears.
	 */
	private void nextLevelStep() {
		if (state == 10) {
			state = 41;
			cursorX = 50;
			cursorY = homeY;
			touchX = -1;
			touchY = -1;
			touchDown = false;
		} else if (state == 8) {
			state = 39;
			cursorX = 50;
			cursorY = homeY;
			touchX = -1;
			touchY = -1;
			touchDown = false;
		} else if (state == 13) {
			state = 44;
			cursorX = 50;
			cursorY = homeY;
			touchX = -1;
			touchY = -1;
			touchDown = false;
		} else {
			state = 6;
		}
		stepIndex++;
		int right = 0x7fff;
		byte nextStop = routes[GameCanvas.level][stepIndex];
		if (nextStop >= 0)
			right = Waypoint.waypoints[nextStop].x - 12;
		tileMap.setScrollTarget(tileMap.getLeftLimit(), right);
		goArrow.visible = true;
		goArrow.play(0);
	}

	/**
	 * Ends a chase as won if time remained, or a run as won if foesLeft reached 0, and shows
	 * result panel 43 or 42.
	 */
	public final void completeRound() {
		cursorX = 50;
		cursorY = homeY;
		touchX = -1;
		touchY = -1;
		touchDown = false;
		if (state == 12) {
			state = 43;
			if (timeLeft > 0) {
				roundWon = true;
				roundsWon++;
			} else {
				roundWon = false;
			}
		} else if (state == 11) {
			state = 42;
			if (foesLeft == 0) {
				roundWon = true;
				roundsWon++;
			} else {
				roundWon = false;
			}
		}
		buildScoreText();
	}

	/**
	 * Starts a pickup round: the goal is the number of bank 18 pickups within the current scroll
	 * limits, and the intro panel (33) waits for confirmation before play switches to mode 8.
	 */
	public final void beginRound(short timeAllowed) {
		state = 33;
		roundCount++;
		roundTarget = 0;
		roundProgress = 0;
		timeLeft = timeMax = timeAllowed;
		for (int lcv = items.size() - 1; lcv >= 0; lcv--) {
			Sprite sprite = (Sprite) items.elementAt(lcv);
			if (sprite.getBankId() != 18)
				continue;
			if (sprite.x < tileMap.getLeftLimit())
				continue;
			if (sprite.x > tileMap.getRightLimit())
				continue;
			roundTarget++;
		}
		player.play(0);
		ScrollHelper.reset();
		messageBox.items.removeAllElements();
		messageBox.addTyped((byte) 2, ScrollHelper.wrapText(
				"~" + GameCanvas.texts[48] + "~||"
						+ GameCanvas.texts[54], 210, 1));
		messageBox.layout();
		messageShown = true;
	}

	/**
	 * Forces weapon 0 for a survive-the-wave round, saving the current weapon for resumePlay.
	 */
	public final void beginWeaponsLost() {
		state = 34;
		savedWeapon = weaponIndex;
		weaponIndex = 0;
		player.layer = weaponIndex;
		player.play(0);
		killCount = 0;
		roundCount++;
		ScrollHelper.reset();
		messageBox.items.removeAllElements();
		messageBox.addTyped((byte) 2, ScrollHelper.wrapText(
				"~" + GameCanvas.texts[49] + "~||"
						+ GameCanvas.texts[55], 210, 1));
		messageBox.layout();
		messageShown = true;
	}

	/**
	 * With repositionScroll the right scroll limit is lifted entirely.
	 */
	public final void resumePlay(boolean repositionScroll) {
		state = 40;
		// The weapons-lost round is won by surviving its wave: it earns the round bonus like the
		// other rounds, so its panel shows success and the bonus row.
		roundWon = true;
		roundsWon++;
		buildScoreText();
		weaponIndex = savedWeapon;
		player.layer = weaponIndex;
		if (repositionScroll)
			tileMap.setScrollTarget(tileMap.getLeftLimit(), 0x7fff);
		cursorX = 50;
		cursorY = homeY;
		touchX = -1;
		touchY = -1;
		touchDown = false;
	}

	/**
	 * Starts run mode via intro panel 36, with the player already in the run animation.
	 */
	public final void beginRun() {
		ScrollHelper.reset();
		messageBox.items.removeAllElements();
		messageBox.addTyped((byte) 2, ScrollHelper.wrapText(
				"~" + GameCanvas.texts[51] + "~||"
						+ GameCanvas.texts[57], 210, 1));
		messageBox.layout();
		messageShown = true;
		state = 36;
		player.play(7);
		roundCount++;
	}

	/**
	 * Puts the player on the start waypoint in fixed point and aims at the next leg before the
	 * intro panel (37) appears.
	 */
	public final void beginChase(int startWaypoint, short timeAllowed) {
		player.x = Waypoint.waypoints[startWaypoint].x;
		player.y = Waypoint.waypoints[startWaypoint].y;
		fixedX = player.x << 10;
		fixedY = player.y << 10;
		aimAtNode(startWaypoint);
		ScrollHelper.reset();
		messageBox.items.removeAllElements();
		messageBox.addTyped((byte) 2, ScrollHelper.wrapText(
				"~" + GameCanvas.texts[52] + "~||"
						+ GameCanvas.texts[58], 210, 1));
		messageBox.layout();
		messageShown = true;
		state = 37;
		player.play(7);
		speed = minSpeed;
		timeLeft = timeAllowed;
		timeMax = timeAllowed;
		roundCount++;
	}

	/**
	 * Picks the next chase waypoint from waypointIndex and sets velocityX and velocityY. A
	 * branching waypoint has a trap branch (source), the neighbour whose segment to the right at
	 * equal y holds a bank 19 item, and a free branch (dest), the last-listed neighbour other than
	 * source; nearTarget chooses the trap branch.
	 */
	private void aimAtNode(int waypointIndex) {
		Waypoint wp = Waypoint.waypoints[waypointIndex];
		byte[] options = wp.neighbors;
		if (options.length > 1) {
			int source = -1;
			int dest = -1;
			// find the branch that has a trap on it
			for (int lcv = items.size() - 1; lcv >= 0; lcv--) {
				Sprite sprite = (Sprite) items.elementAt(lcv);
				if (sprite.getBankId() == 19) {
					for (int lcv1 = options.length - 1; lcv1 >= 0; lcv1--) {
						Waypoint wp1 = Waypoint.waypoints[options[lcv1] & 0xff];
						if (sprite.x < wp1.x && sprite.y == wp1.y
								&& sprite.x >= wp.x && sprite.x <= wp1.x) {
							source = options[lcv1] & 0xff;
							break;
						}
					}
				}
				if (source >= 0)
					break;
			}

			for (int lcv = options.length - 1; lcv >= 0; lcv--) {
				if (options[lcv] != source) {
					dest = options[lcv] & 0xff;
					break;
				}
			}

			if (nearTarget)
				targetIndex = source;
			else
				targetIndex = dest;
		} else {
			targetIndex = options[0] & 0xff;
		}
		int x1 = Waypoint.waypoints[waypointIndex].x;
		int y1 = Waypoint.waypoints[waypointIndex].y;
		int x2 = Waypoint.waypoints[targetIndex].x;
		int y2 = Waypoint.waypoints[targetIndex].y;
		int dx = x2 - x1;
		int dy = y2 - y1;
		if (dx < 0)
			dx = -dx;
		if (dy < 0)
			dy = -dy;
		// The longer axis is the divisor, so from (0, 0) to (100, 50) the velocity is (1024, 512).
		int distance = dx <= dy ? dy : dx;
		velocityX = (x2 - x1 << 10) / distance;
		velocityY = (y2 - y1 << 10) / distance;
	}

	/**
	 * Starts a treasure round: four distinct chest numbers are drawn with randomInRange(0, 8), and
	 * the in-limit bank 20 chests of variant 0, numbered in reverse list order, get a random
	 * pickup if their number was drawn and a trap otherwise. The goal is four pickups.
	 */
	public final void beginTreasure(short timeAllowed) {
		roundCount++;
		// pick four distinct chests that hold a prize
		byte[] chosen = new byte[4];
		for (int lcv = 0; lcv < chosen.length; lcv++)
			chosen[lcv] = -1;
		int picked = 0;
		while (picked < chosen.length) {
			while (true) {
				int roll = GameCanvas.randomInRange(0, 8);
				boolean taken = false;
				for (int lcv = 0; lcv < chosen.length; lcv++) {
					if (chosen[lcv] == roll) {
						taken = true;
						break;
					}
				}
				if (!taken) {
					chosen[picked] = (byte) roll;
					picked++;
					break;
				}
			}
		}
		int chestIndex = 0;
		for (int lcv = items.size() - 1; lcv >= 0; lcv--) {
			Sprite sprite = (Sprite) items.elementAt(lcv);
			if (sprite.x > tileMap.getLeftLimit() && sprite.x < tileMap.getRightLimit()
					&& sprite.getBankId() == 20 && sprite.variant == 0) {
				boolean hasPrize = false;
				for (int lcv1 = chosen.length - 1; lcv1 >= 0; lcv1--) {
					if (chosen[lcv1] == chestIndex) {
						hasPrize = true;
						break;
					}
				}
				if (hasPrize) {
					sprite.chained = new Sprite(18);
					int anim = GameCanvas.randomInRange(0, 2);
					sprite.chained.play(anim);
					// Star pickups placed here raise starTotal, so all-collected needs them too.
					if (sprite.chained.animation == 2)
						starTotal++;
				} else {
					sprite.chained = new Sprite(19);
					sprite.chained.play(0);
				}
				sprite.chained.x = sprite.x;
				sprite.chained.y = sprite.y;
				chestIndex++;
			}
		}
		state = 35;
		roundTarget = 4;
		roundProgress = 0;
		timeLeft = timeAllowed;
		timeMax = timeAllowed;
		player.play(0);
		ScrollHelper.reset();
		messageBox.items.removeAllElements();
		messageBox.addTyped((byte) 2, ScrollHelper.wrapText(
				"~" + GameCanvas.texts[50] + "~||"
						+ GameCanvas.texts[56], 210, 1));
		messageBox.layout();
		messageShown = true;
	}

	/**
	 * Starts a rescue round with bombs landing between two waypoints; bombTimer 0 drops the first
	 * bomb on the first tick of mode 13. The goal counts in-limit bank 18 pickups as in
	 * beginRound.
	 */
	public final void beginRescue(int fromIndex, int toIndex, int dropSpeed, int dropInterval, short timeAllowed) {
		fromX = Waypoint.waypoints[fromIndex].x;
		toX = Waypoint.waypoints[toIndex].x;
		fromY = Waypoint.waypoints[fromIndex].y;
		toY = Waypoint.waypoints[toIndex].y;
		bombSpeed = (byte) dropSpeed;
		bombInterval = (byte) dropInterval;
		bombTimer = 0;
		lastBombX = 0;
		lastBombY = 0;
		roundCount++;
		state = 38;
		roundTarget = 0;
		roundProgress = 0;
		timeLeft = timeMax = timeAllowed;
		for (int lcv = items.size() - 1; lcv >= 0; lcv--) {
			Sprite sprite = (Sprite) items.elementAt(lcv);
			if (sprite.getBankId() != 18)
				continue;
			if (sprite.x < tileMap.getLeftLimit())
				continue;
			if (sprite.x > tileMap.getRightLimit())
				continue;
			roundTarget++;
		}
		player.play(0);
		ScrollHelper.reset();
		messageBox.items.removeAllElements();
		messageBox.addTyped((byte) 2, ScrollHelper.wrapText(
				"~" + GameCanvas.texts[53] + "~||"
						+ GameCanvas.texts[59], 210, 1));
		messageBox.layout();
		messageShown = true;
	}

	public final void addItem(int spriteType, int baseX, int baseY) {
		Sprite sprite = new Sprite(spriteType);
		sprite.play(0);
		sprite.x = baseX;
		sprite.y = baseY;
		items.addElement(sprite);
	}

	/**
	 * Levels 3, 5, 7 and 9 end by hiding the bank 45 obstacles and playing animation 11, leaving
	 * through exitPending at the end of update; other levels show text 45 in mode 2, whose
	 * fade-out finishes the level as won.
	 */
	public final void nextScene() {
		if (GameCanvas.level == 3 || GameCanvas.level == 5
				|| GameCanvas.level == 7 || GameCanvas.level == 9) {
			for (int lcv = 0; lcv < obstacles.size(); lcv++) {
				Sprite obstacle = (Sprite) obstacles.elementAt(lcv);
				if (obstacle.getBankId() == 45)
					obstacle.visible = false;
			}
			state = -1;
			player.play(11);
			exitPending = true;
		} else {
			SoundPlayer.play(6, 1);
			loadText(45);
			state = 2;
			player.play(0);
		}
		emitters[4].stop();
	}

	/**
	 * Facing is 4 when the player is at or right of the foe's x, else 8; facingRight is fixed for
	 * some kind ranges and random for the rest. In run mode new foes play animation 10 facing
	 * left.
	 */
	public final void addFoe(byte kind, short x, short y, boolean motionless) {
		Foe foe = new Foe(kind);
		foe.x = x;
		foe.y = y;
		foe.facing = player.x >= x ? (byte) 4 : (byte) 8;
		foe.play(0);
		if (foe.kind >= 15 && foe.kind <= 19)
			foe.facingRight = true;
		else if (foe.kind >= 35 && foe.kind <= 39) {
			foe.facingRight = false;
			foe.play(1);
		} else if (foe.kind >= 30 && foe.kind <= 34) {
			foe.facingRight = true;
			foe.play(0);
		} else {
			foe.facingRight = GameCanvas.nextRandomBits(1) == 1;
		}
		if (motionless)
			foe.freeze();
		if (state == 11) {
			foe.play(10);
			foe.facingRight = false;
		}
		foes.addElement(foe);
		lastFoe = foe;
		// Strong kinds (every fifth) count toward strongSpawnCount, which isAllCollected compares
		// with gemCount; others count toward spawnCount, compared with coinCount.
		if (kind == 4 || kind == 9
				|| kind == 14 || kind == 19
				|| kind == 24 || kind == 29
				|| kind == 34 || kind == 39
				|| kind == 44)
			strongSpawnCount++;
		else
			spawnCount++;
	}

	/**
	 * A carried object is flung backwards as a projectile, since offset and speed are the mirror
	 * of a normal throw. Health then drops; at 0 or below the death animation and text start mode
	 * 4, otherwise the hurt animation plays.
	 */
	public final void hitPlayer(int damage) {
		if (invulnerableTicks != 0)
			return;
		if (carried != null) {
			int throwSpeed = player.facing == 4 ? 4 : -4;
			int carriedBank = carried.getBankId();
			int spawnOffset = shotOffsetX;
			if (player.facing == 8)
				spawnOffset = -spawnOffset;
			carried.x = player.x + spawnOffset;
			carried.y = player.y;
			switch (carriedBank) {
			case 20:
				Projectile.spawn((byte) 10, carried.x, carried.y,
						throwSpeed, 0, 0);
				break;

			case 24:
				Projectile.spawn((byte) 11, carried.x, carried.y,
						throwSpeed, 0, 0);
				break;
			}
			carried.release();
			carried = null;
			player.layer = weaponIndex;
			player.play(0);
		}
		health -= damage;
		if (health <= 0) {
			if (state == 11 || state == 12)
				setSpriteState(player, 12);
			else
				setSpriteState(player, 4);
			loadText(46);
			state = 4;
			emitters[4].stop();
			SoundPlayer.play(7, 1);
		} else if (state == 11 || state == 12)
			setSpriteState(player, 10);
		else
			setSpriteState(player, 2);
	}

	/**
	 * Kind 6 is a player blast that skips charging foes of kinds 5 to 9 and 25 to 29. Kind 7 hurts
	 * the player except on result panel 44 and loses a rescue round on any hit. Kind 8 deals the
	 * fixed Projectile.damage.
	 */
	public final void damageArea(byte kind, int x, int y, int radius, int amount) {
		if (kind == 6) {
			for (int lcv = foes.size() - 1; lcv >= 0; lcv--) {
				Foe foe = (Foe) foes.elementAt(lcv);
				if (distance(x, y, foe.x, foe.y) > radius)
					continue;
				if ((foe.kind >= 25 && foe.kind <= 29 && foe.charging)
						|| (foe.kind >= 5 && foe.kind <= 9 && foe.charging))
					continue;
				foe.hurt(amount);
			}

		} else if (kind == 7) {
			if (distance(x, y, player.x, player.y) <= radius) {
				if (state != 44) {
					hitPlayer(amount);
				}
				if (state == 13) {
					roundWon = false;
					buildScoreText();
					nextLevelStep();
					return;
				}
			}
		} else if (kind == 8 && distance(x, y, player.x, player.y) <= radius)
			hitPlayer(Projectile.damage);
	}

	/**
	 * Distance from (3, 4) to (0, 0) is 5.
	 */
	private static int distance(int x, int y, int cx, int cy) {
		int dx = x - cx;
		int dy = y - cy;
		if (dx < 0)
			dx = -dx;
		if (dy < 0)
			dy = -dy;
		// The rounded-down Euclidean distance, so callers compare it against a plain radius.
		return GameCanvas.isqrt(dx * dx + dy * dy);
	}

	/**
	 * Skips sixteen length-prefixed blocks, then reads the global projectile settings, level foe
	 * counts and the character, weapon and foe tables, each table prefixed by its row count. Any
	 * read error stops the load and keeps the fields read so far.
	 */
	public static void loadLevelData() {
		try {
			DataInputStream dis =
					new DataInputStream(Main.openResource("/d"));
			for (int lcv = 0; lcv < 16; lcv++)
				GameCanvas.skipBytes(dis, dis.readUnsignedShort());
			// Tile count times 24 pixels; a value of 5 gives tileSize 120, speed 80 and lifeFrames
			// 2112.
			Projectile.tileSize = dis.readUnsignedByte() * 24;
			Projectile.spreadHeight = (byte) (dis.readUnsignedByte() * 24);
			Projectile.speed = (Projectile.tileSize << 1) / 3;
			Projectile.lifeFrames = 168960 / Projectile.speed;
			Projectile.bulletSpeed = dis.readByte();
			Projectile.spawnRadius = (byte) (dis.readByte() * 24);
			Projectile.damage = dis.readByte();
			Foe.kindCount = dis.readByte();
			levelEnemyCounts = new byte[16];
			GameCanvas.readFully(dis, levelEnemyCounts);
			int count = dis.readUnsignedShort();
			for (int lcv = 0; lcv < count; lcv++)
				GameCanvas.readFully(dis, characterStats[lcv]);

			count = dis.readUnsignedShort();
			for (int lcv = 0; lcv < count; lcv++)
				GameCanvas.readFully(dis, Projectile.fireTable[lcv]);

			count = dis.readUnsignedShort();
			for (int lcv = 0; lcv < count; lcv++)
				GameCanvas.readFully(dis, Foe.baseStats[lcv]);

			dis.close();
		} catch (Exception ignore) {
		}
	}

	public final int getCameraX() {
		return tileMap.scrollX;
	}

	public final int getCameraRight() {
		return tileMap.scrollX + 240;
	}

	/**
	 * Scans the column upward from the second-to-last row and returns the top y of the cell just
	 * below the first cell whose value is 1; with 10 rows and row 8 matching, it returns 216. With
	 * no match it returns 0.
	 */
	public final int groundY(int x) {
		int column = x / 24;
		int result = tileMap.getHeight() - 24;
		int row = tileMap.getRowCount() - 1;
		while (--row >= 0) {
			if (tileMap.cellAt(column, row) == 1) {
				return result;
			}
			result = row * 24;
		}
		return result;
	}

	public final int getBottomY() {
		return tileMap.getHeight() - 24;
	}

	/**
	 * Reads a count byte, then per sprite its type, construction animation, x, y, facing and
	 * starting animation. Types 18 to 20 become items and the rest obstacles. A read error keeps
	 * the sprites already added.
	 */
	public final void loadSprites(DataInputStream dis) {
		try {
			Sprite sprite;
			Vector list;
			for (int lcv = dis.readUnsignedByte(); lcv > 0; lcv--) {
				int spriteIndex = dis.readUnsignedByte();
				int anim = dis.readUnsignedByte();
				sprite = new Sprite(spriteIndex, 0, anim);
				sprite.x = dis.readUnsignedShort();
				sprite.y = dis.readUnsignedShort();
				sprite.facing = dis.readByte();
				sprite.play(dis.readUnsignedByte());
				// Sprite types 18 to 20 go to items and all others to obstacles. A type 20 chest
				// with animation 3..6 is given its contents and shown closed.
				if (spriteIndex != 18 && spriteIndex != 19
						&& spriteIndex != 20) {
					if (spriteIndex == 47)
						switchSprite = sprite;
					obstacles.addElement(sprite);
				} else {
					list = items;
					list.addElement(sprite);
					if (spriteIndex == 18
							&& sprite.animation == 2)
						starTotal++;
					if (spriteIndex == 20) {
						// Chest animation 3 holds a health pickup, 4 a meter pickup, 5 a star
						// (added to starTotal) and 6 a trap; such chests are then reset to
						// animation 0.
						if (sprite.animation == 3) {
							sprite.chained = new Sprite(18);
							sprite.chained.play(1);
						} else if (sprite.animation == 4) {
							sprite.chained = new Sprite(18);
							sprite.chained.play(0);
						} else if (sprite.animation == 5) {
							sprite.chained = new Sprite(18);
							sprite.chained.play(2);
							starTotal++;
						} else if (sprite.animation == 6) {
							sprite.chained = new Sprite(19);
							sprite.chained.play(0);
						}
						if (sprite.chained != null) {
							sprite.chained.x = sprite.x;
							sprite.chained.y = sprite.y;
							sprite.play(0);
						}
					}
				}
			}

		} catch (Exception e) {
		}
	}

	/**
	 * Three coins, one gem, two stars and one round won give 1500 + 2500 + 2000 + 5000 = 11000,
	 * plus 10000 if isAllCollected.
	 */
	public final int getScore() {
		int result = 0;
		result += coinCount * 500;
		result += gemCount * 2500;
		result += starCount * 1000;
		result += roundsWon * 5000;
		if (isAllCollected())
			result += 10000;
		return result;
	}

	public static boolean isAllCollected() {
		if (coinCount == spawnCount && gemCount == strongSpawnCount
				&& starCount == starTotal && roundsWon == roundCount)
			return true;
		return false;
	}

	/**
	 * Each recognised string runs one action: skip the current wave or round, deal 100 damage to
	 * every foe, end the scene, set the level to 11 with all, about half or none of the levels
	 * marked cleared, or kill the player. Other strings do nothing.
	 */
	public final void handleCheat(String s) {
		if (s.equals("946")) {
			if (state == 7) {
				nextLevelStep();
				foes.removeAllElements();
				ActionHandler.clear();
			} else if (state == 8 || state == 10) {
				nextLevelStep();
				ActionHandler.clear();
			}
		} else {
			if (s.equals("2662")) {
				int lcv = foes.size();
				while (--lcv >= 0)
					((Foe) foes.elementAt(lcv)).hurt(100);
			} else if (s.equals("363")) {
				nextScene();
			} else if (s.equals("346251")) {
				GameCanvas.level = 11;
				for (int i = 0; i < GameCanvas.levelCleared.length; i++) {
					GameCanvas.levelCleared[i] = true;
				}
				nextScene();
			} else if (s.equals("346252")) {
				GameCanvas.level = 11;
				for (int i = 0; i < GameCanvas.levelCleared.length; i++) {
					// With 12 entries, indices 0 to 6 are marked cleared.
					if (i <= GameCanvas.levelCleared.length / 2)
						GameCanvas.levelCleared[i] = true;
					else
						GameCanvas.levelCleared[i] = false;
				}
				nextScene();
			} else if (s.equals("346253")) {
				GameCanvas.level = 11;
				for (int i = 0; i < GameCanvas.levelCleared.length; i++) {
					GameCanvas.levelCleared[i] = false;
				}
				nextScene();
			} else if (s.equals("343")) {
				health = 0;
				setSpriteState(player, 4);
				loadText(46);
				state = 4;
			}
		}
	}

	/**
	 * Starts a dialogue row from its first entry; showDialogue switches to mode 32.
	 */
	private void playDialogue(int textIndex) {
		player.play(0);
		linePos = 0;
		lineIds = dialogueLines[textIndex];
		portraitIds = dialoguePortraits[textIndex];
		showDialogue(lineIds[linePos], portraitIds[linePos]);
	}

	private void endDialogue() {
		if (savedState == -1) {
			if (GameCanvas.level != 1 && GameCanvas.level != 4
					&& GameCanvas.level != 7 && GameCanvas.level != 9) {
				state = 0;
				loadText(44);
				return;
			}
			setFade(true);
			state = 45;
			return;
		}
		state = savedState;
	}

	/**
	 * Lines are wrapped to the width left beside the portrait, less 10 pixels, and the joystick
	 * and touch state are reset so the dialogue starts with no stale input.
	 */
	private void showDialogue(int textIndex, int portraitIndex) {
		state = 32;
		portrait = (byte) portraitIndex;
		scrollTop = 0;
		displayLine = 0;
		charIndex = 0;
		typing = true;
		cursorX = 50;
		cursorY = homeY;
		touchX = -1;
		touchY = -1;
		touchDown = false;
		int width = GameCanvas.images[11].getWidth();
		ScrollHelper.reset();
		textLines = ScrollHelper.wrapText(GameCanvas.extraTexts[textIndex], 240 - width - 10, 1);
	}

	/**
	 * Rows from 12 up are event dialogues; the current mode is saved so endDialogue returns to it.
	 */
	public final void startDialogue(int index) {
		savedState = state;
		playDialogue(index + 12);
	}

	/**
	 * Builds the single bonus line for the result panel: text 64, the two control characters
	 * carrying the pixel gap, then 5000, the same amount getScore adds per round won. The gap is
	 * the 210-pixel line less both text widths, capped at 127.
	 */
	private void buildScoreText() {
		textLines = new String[1];
		int gap = 210 - ScrollHelper.measureText(1, GameCanvas.texts[64])
				- ScrollHelper.measureText(1, "5000");
		if (gap > 127)
			gap = 127;
		String text = GameCanvas.texts[64];
		// the two control characters carry the gap before the score
		text = text + '\u00b0' + (char) gap;
		int score = 5000;
		text = text + score;
		textLines[0] = text;
		player.play(0);
	}

	/**
	 * Locks the camera goal to a fixed point until the camera stops moving.
	 */
	public final void lockCamera(int x, int y) {
		cameraLocked = true;
		targetX = x;
		targetY = y;
	}

	/**
	 * Same goal as normal following but without the 24-pixel lift, then locked.
	 */
	public final void lockCameraAhead() {
		cameraLocked = true;
		int xOffset = 72;
		if (player.facing == 4)
			xOffset = -72;
		if (player.animation != 4)
			targetX = player.x + xOffset;
		else
			targetX = player.x - xOffset;
		targetY = player.y;
	}

	/**
	 * Moves the last added foe to a waypoint and stops the camera following the player.
	 */
	public final void placeSpawn(int waypointIndex) {
		if (lastFoe != null) {
			short x = Waypoint.waypoints[waypointIndex].x;
			short y = Waypoint.waypoints[waypointIndex].y;
			lastFoe.moveTo(x, y);
			suppressMove = true;
		}
	}

	public final void poseLastFoe(int value) {
		if (lastFoe != null) {
			// The value 127 clears the last foe's pose instead of setting an animation.
			if (value == 127) {
				lastFoe.clear();
				return;
			}
			setSpriteState(lastFoe, value);
			suppressMove = true;
		}
	}

	public static void setShakeTimer(int i) {
		shakeTimer = i;
	}
}
