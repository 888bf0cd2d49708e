/*
 * Runs the whole MIDlet front end on one thread. On a first launch run() shows a language picker;
 * it then loads strings and a packed image resource while drawing splash screens and a progress
 * bar, and enters runGameLoop, which polls input, advances either the current Menu or the
 * GameScreen, and repaints about 13 times a second. The key and pointer callbacks only record
 * masks and coordinates. The loop reads them according to the current screen's style and passes
 * them to Menu.handleKey, which calls handleAction here to switch screens. Progress, options and
 * unlocks live in static fields, and saveGame writes them to a record store at each milestone.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The Canvas callbacks (keys, pointer, paint, show and hide) run beside run(), the Runnable entry
 * point, and share state with it only through the plain fields below.
 */
public final class GameCanvas extends Canvas implements Runnable
{
	private Main midlet;
	private static GameCanvas instance;

	/**
	 * Set at the start of every paint, so static helpers such as drawBackground and drawFade can
	 * draw without a parameter. It is only meaningful while a paint call is running.
	 */
	static Graphics graphics;

	private GameScreen game;
	/**
	 * Screen state: -1 paints black, 0, 1 and 4 are intro splash states, 5 shows currentScreen, 6
	 * runs the level, 8 and 9 start or restart a level on the next frame, and -10 is the touch
	 * cheat keypad.
	 */
	private byte state = -1;
	private boolean exitRequested;
	
	/**
	 * Fixed layout centre for the 240 x 320 design; run() sets both again before anything is
	 * drawn.
	 */
	public static int centerX = 120;
	private static int centerY = 160;
	
	/**
	 * Shared image table filled by initScreens from "/i". Entry k (k at least 2) sits at stream
	 * position k + imageBase, so slots 15 to 17, 38, 46 and 47 can be reloaded later by skipping
	 * that many entries. Several of them are set to null again when their screen closes.
	 */
	public static Image[] images = new Image[48];
	/**
	 * Incremented once per splash shown in initScreens, ending at 2 after the three splashes.
	 * Together with the one skipped entry this makes skipImages(stream, k + imageBase) land on the
	 * entry for images[k]; for example images[38] is entry 40.
	 */
	public static byte imageBase = -1;

	private static final int GAME_WIDTH = 240;
	private static final int GAME_HEIGHT = 320;

	private static final byte STATE_INIT = 0;
	private static final byte STATE_SHOW_GMG = 1;
	private static final byte STATE_GAME = 6;
	private static final byte STATE_MENU = 5;
	private static final byte STATE_NEXT_LEVEL = 8;

	private static final byte STATE_RESET_LEVEL = 9;

	private static final int COLOR_WHITE = 0xFFFFFF;
	private static final int COLOR_BLACK = 0;
	
	/**
	 * Characters typed after '#' until '*' confirms them; cheatEntry is true between those two
	 * keys.
	 */
	private StringBuffer cheatInput = new StringBuffer ( 10 );
	private boolean cheatEntry;

	private static final char KEY_CHEAT_START = '#';
	private static final char KEY_CONFIRMATION = '*';

	/**
	 * Digits built on the touch keypad (state -10). They are copied into cheatInput when Ok is
	 * tapped, so both entry paths meet in keyPressed.
	 */
	private StringBuffer cheatCode = new StringBuffer () ;
	
	private byte stateBeforeCheat ;

	private static Font smallFont = Font.getFont( 32 , 0 , 16 );	
	private static Font boldFont = Font.getFont( 32 , 1 , 0 );
	/**
	 * Set by a press inside the top-left 44-pixel square and used by a release inside the
	 * top-right one, which opens the keypad.
	 */
	private boolean cheatButtonArmed = false ;

	private static boolean debugInfoShown = false;
	
	/**
	 * Current level index: 0 to 11 are the map levels, and 12 to 15 are extra levels reached from
	 * levels 3, 5, 7 and 9 (see finishLevel).
	 */
	public static int level = 2;
	/**
	 * unlockedLevel is the level that Continue resumes: -1 with no game in progress and 12 after
	 * the last level, and Continue is enabled only for 1 to 11. highestLevel is the highest map
	 * level finished, capped at 11, and map slots up to highestLevel + 1 can be chosen.
	 */
	private static int unlockedLevel = -1;
	private static int highestLevel = -1;
	private byte selectedSlot = 0;
	/**
	 * True when the level was picked from the map. Such runs neither advance progress nor add the
	 * total to the score screen.
	 */
	private boolean retrying;
	
	/**
	 * Running total of the current playthrough. highScores is kept in descending order, with five
	 * entries.
	 */
	private static int score;
	private static int[] highScores = new int[5];

	/**
	 * Target frames per second: the loop sleeps 1000 / 13 = 76 ms minus the time the frame itself
	 * took, and a value of 0 or less turns the sleep off.
	 */
	private static int frameRate = 13;
	public static boolean musicOn;
	protected static boolean vibrationEnabled = true;

	/**
	 * keyMask holds a bit from mapKeyCode (soft keys 2 and 4, digits 0x100 to 0x20000). actionMask
	 * holds one from mapKeyToAction (8 fire, 16 up, 32 down, 64 left, 128 right). inputPending
	 * tells the loop that a press is waiting, and keyIsUp that the key has been released.
	 */
	private int keyMask;
	private int actionMask;
	private boolean inputPending = false;
	private boolean keyIsUp = false;

	/**
	 * Null while a level is being played. previousScreen is where the style-31 info screen returns
	 * to when it is dismissed.
	 */
	Menu currentScreen;
	private Menu previousScreen;

	private Menu mainMenu;
	private Menu optionsMenu;
	private Menu pauseMenu;
	private Menu infoScreen;
	private Menu transitionScreen;
	private Menu characterScreen;
	private Menu difficultyMenu;
	private Menu levelStartScreen;
	private Menu upgradeScreen;
	private MenuItem startItem;
	private MenuItem continueItem;
	private MenuItem levelMapItem;
	private MenuItem optionsItem;
	private MenuItem helpItem;
	private MenuItem aboutItem;
	private MenuItem scoresItem;
	private MenuItem gmgItem;
	private MenuItem resumeItem;
	private MenuItem restartItem;
	private MenuItem quitItem;
	private MenuItem menuExitItem;
	private MenuItem exitItem;
	private MenuItem musicItem;
	private MenuItem vibrationItem;
	private MenuItem languageItem;
	private MenuItem leftSoftKey;
	private MenuItem rightSoftKey;

	/**
	 * languageData holds one charset byte per language, read from "/li" and indexed by
	 * languageIndex for ScrollHelper.setCharset. savedLanguage lets the options screen detect a
	 * change.
	 */
	private static byte languageIndex = 0;
	private byte languageCount = 0;
	private byte savedLanguage = 0;
	private byte[] languageData;
	
	/**
	 * String tables read from "/l" plus the language index. A table whose checksum does not match
	 * is left null.
	 */
	public static String[] texts;
	public static String[] extraTexts;	

	private static String authorText;
	private static String appTitle;

	/**
	 * progressWidth is the filled pixel width out of barWidth (200), computed by setProgress.
	 */
	private static boolean progressVisible;
	private static short progressWidth;
	private static short barWidth ;
	/**
	 * Drive drawFade: fadeStep runs from 0 to 7 and moves one step on every paint while one of the
	 * two flags is set.
	 */
	private static boolean fadingIn;
	private static boolean fadingOut;

	private static byte fadeStep;
	/**
	 * Seven 16 x 16 tiles of black pixels, built in initScreens, whose alpha falls from 224 in row
	 * 0 to 32 in row 6.
	 */
	public static int[][] fadePalettes = new int[7][256];
	/**
	 * The alpha ramp of startTransition, from 255 down to 0 and back up. It is public so other
	 * drawing code can read it. transitionDown tells which half is running and transitionActive
	 * whether any is.
	 */
	public static int transitionAlpha = 255;

	private boolean transitionDown = true;
	private boolean transitionActive = false;
	private static boolean[] unlockedCharacters = new boolean[3];

	public static byte characterIndex = 0;
	public static byte speedLevel = 0;
	public static byte armorLevel = 0;
	public static byte powerLevel = 0;

	private static byte savedCharacter = 0;
	private static byte upgradeSelection = 0;
	
	/**
	 * unlockedDifficulty gates difficultyMenu choices. pendingDifficulty is the saved difficulty
	 * of the game in progress, and Continue restores it.
	 */
	public static boolean[] unlockedDifficulty = new boolean[3];
	public static byte difficulty = 1;
	private static byte pendingDifficulty = 0;
	/**
	 * One flag per map level, set when the level was finished with GameScreen.isAllCollected()
	 * true; getRatingTier counts them.
	 */
	public static boolean[] levelCleared = new boolean[12];
	/**
	 * True once the upgrade screen's explanation text has been dismissed, so the text is not added
	 * again.
	 */
	private static boolean upgradesDone = false;

	/**
	 * Music track for each level from 0 to 15, passed to SoundPlayer.play. Track 0 is played in
	 * menus and track 5 when resuming a paused game.
	 */
	private static final byte[] levelTracks = { 2, 2, 2, 1, 1, 1, 3, 3, 3, 4, 4, 4, 1, 1, 3, 4 };

	private static final byte STATE_CHEAT_KEYPAD = -10 ;
	/**
	 * Last pointer position, -1 when none. The loop clears the fields after acting on a touch so
	 * that one tap is handled once.
	 */
	private int touchX = -1;
	private int touchY = -1;
	private boolean pointerHandled;
	/**
	 * Counts down once per frame. While it is positive, input handling is skipped, and on the
	 * frame it equals 1 pendingAction runs (1 opens difficultyMenu, 2 starts the level).
	 */
	private byte actionTimer = 0;
	private byte pendingAction = -1;

	/**
	 * Entries 0 to 2 come from the game1 to game3 keys of "/GMG/gmg.txt" and entry 3 from the
	 * operator keys. gameTexts[4] holds operator.text.nowap. The images are loaded only on
	 * entering the games screen.
	 */
	private static String[] gameLinks = new String[5];
	private static String[] gameTexts = new String[5];
	private String gmgUrl = null;
	private Image[] gameImages = new Image[5];
	private byte selectedGame = 0;
	private boolean multipleLinks;
	private boolean sfrOperator;

	/**
	 * Appended to the about text when the debug cheat has toggled debugInfoShown on.
	 */
	private static final String debugSuffix = new StringBuffer()
			.append( "~||SE_W950 15-09-2010 15:38".toUpperCase() )
			.append( "|jdoe".toUpperCase() )
			.append( "|ACME TEST" ).toString();

	/**
	 * Set by hideNotify, so that startLevel, which blocks while the level loads, opens the paused
	 * info screen afterwards instead of starting play.
	 */
	private boolean screenChanged;
	/**
	 * Frame counter from 0 to 7. Shifted right once it gives a 0 to 3 pixel bob for the arrow
	 * images.
	 */
	private byte animFrame = 0;

	/**
	 * Centres of the 12 level markers, relative to the map image's top-left corner. Touch tests
	 * accept 16 pixels either side of each centre.
	 */
	private static final int[] slotX = { 143, 167, 116, 88, 37, 64, 37, 64, 88, 143, 116, 167 };
	private static final int[] slotY = { 175, 131, 131, 175, 175, 131, 87, 43, 87, 87, 43, 43 };

	/**
	 * All saving and loading here goes through the record store of the first name, record 1.
	 */
	private static final String[] saveSlotNames = { "COMMON", "SLOT_1", "SLOT_2", "SLOT_3" };
	
	// Linear congruential random generator
	private static final long MULT = 25214903917l;
	/**
	 * The multiplier, increment and 48-bit mask are those of java.util.Random, but the seed is
	 * taken straight from the clock without that class's scrambling.
	 */
	private static final long MOD = 0xFFFFFFFFFFFFl;
	private static final long INCR = 0xB;
	private static long randomSeed = System.currentTimeMillis();
	
	/**
	 * Stores the midlet and publishes it as Main.instance. Nothing else is set up until run().
	 */
	public GameCanvas(Main midlet)
	{
		this.midlet = midlet;
		Main.instance = midlet;
	}

	/**
	 * Low 32 bits of the clock. The splash timing only compares it against a start value plus
	 * 2000.
	 */
	public static int timeMillis()
	{
		return (int) System.currentTimeMillis();
	}

	/**
	 * Two passes of runGameLoop. The first exists only when no save exists and ends when a
	 * language is picked. The second is the whole game and ends when exitRequested is set by an
	 * exit confirmation or a link being opened, after which the midlet is destroyed.
	 */
	public final void run()
	{
		setFullScreenMode( true );
		// Waits 250 ms after switching to full-screen mode before any drawing starts.
		int pause = 250;
		try
		{
			Thread.sleep( pause );
		}
		catch ( Exception e )
		{
		}

		centerX = 120;
		centerY = GAME_HEIGHT >> 1;
		instance = this;
		barWidth = 200;

		// "/li" holds a count byte, one charset byte per language, one name image per language,
		// then one logo per language (see loadLanguageLogo). If reading fails, languageCount stays
		// 0.
		DataInputStream indexStream = new DataInputStream( Main.openResource( "/li" ) );
		try
		{
			languageCount = indexStream.readByte();
			languageData = new byte[languageCount];
			readFully( indexStream, languageData );
		}
		catch ( Exception e )
		{
		}

		// With a save present, its languageIndex is used and the picker is skipped. Otherwise the
		// picker reads the name images that follow the charset bytes, so indexStream must stay
		// open until after it.
		if ( hasSavedGame() )
			loadGame( 0 );
		else
		{
			Menu languageMenu = new Menu( 0, 0, GAME_WIDTH, GAME_HEIGHT, -1 );
			for ( int index = 0; index < languageCount; index++ )
				languageMenu.addItem( new MenuItem( (byte) 3 , readImage( indexStream, 0, true ) ) );

			languageMenu.leftItem = new MenuItem( (byte) -1 , null );
			languageMenu.style = 0;
			languageMenu.owner = this;
			languageMenu.layout();
			// Shift binds looser than minus, so this centres the list: content 120 pixels tall
			// gives (320 - 120) >> 1 = 100.
			languageMenu.scrollY = GAME_HEIGHT - languageMenu.contentHeight >> 1;
			// handleAction case 0 stores the chosen index and sets exitRequested, which ends this
			// first loop.
			state = STATE_MENU;
			currentScreen = languageMenu;
			runGameLoop();
		}
		try
		{
			indexStream.close();
		}
		catch ( Exception e )
		{
		}

		// Clears the picker for the second loop; state -1 paints black while strings and images
		// load.
		currentScreen = null;
		exitRequested = false;
		state = -1;
		repaintScreen();
		loadStrings();
		
		ScrollHelper.setCharset( languageData[languageIndex] );
		
		initScreens();
		images[0] = null;
		state = STATE_MENU;
		// Style-1 screen with yes and no soft keys. handleAction case 1 turns music on or off from
		// the answer, then moves to the main menu.
		Menu initScreen = new Menu( 0, 0, GAME_WIDTH, GAME_HEIGHT, 1 );
		initScreen.addItem( new MenuItem( 7 ) );
		initScreen.leftItem = new MenuItem( (byte) 3, images[3] );
		initScreen.rightItem = new MenuItem( (byte) 3, images[4] );
		initScreen.style = 1;
		initScreen.owner = this;
		initScreen.layout();
		// Places the content one sixth of the free height from the top; content 140 pixels tall
		// gives (320 - 140) / 6 = 30.
		initScreen.scrollY = ( GAME_HEIGHT - initScreen.contentHeight ) / 6;
		// startTransition sets everything up, then the next three lines skip the fade-out half:
		// alpha starts at 0 and rises, so the first menu only fades in.
		startTransition( initScreen );
		currentScreen = transitionScreen;
		transitionAlpha = 0;
		transitionDown = false;
		runGameLoop();

		try
		{
			midlet.destroyApp( true );
		}
		catch ( Exception e )
		{
		}
		
		try
		{
			midlet.notifyDestroyed();
			
			return;
		}
		catch ( Exception e )
		{
			return;
		}
	}
	
	/**
	 * Builds the fade tiles, shows the splash sequence while reading the first images, loads the
	 * other images and subsystems with progress updates, and creates the menus that stay alive for
	 * the whole run. It must finish before the second loop, since paint and handleAction use these
	 * fields.
	 */
	private void initScreens()
	{
		for ( int i = 1; i < 8; i++ )
		{
			// For i = 1, 7 << 5 = 224 goes into the alpha byte, giving 0xE0000000. For i = 7 it
			// gives 0x20000000. The RGB part is always 0, so every tile is black.
			int paletteFill = ( 8 - i ) << 5 << 24;
			for ( int index = 0; index < fadePalettes[i - 1].length; index++ )
				fadePalettes[i-1][index] = paletteFill;
		}

		// Loads images[1] for the chosen language, which the state-4 splash draws.
		loadLanguageLogo();

		DataInputStream introStream = new DataInputStream( Main.openResource( "/i" ) );
		state = -1;

		images[0] = readImage( introStream , 0, false );

		// State runs 0, 1, 2, 3, 4. States 2 and 3 are skipped, so splashes show at 0 and 1 for
		// two seconds each, then at 4 without a wait. imageBase rises only on the three shown
		// passes, from -1 to 2.
		for ( int i = 0; i < 5; i++ )
		{
			state++;
			if ( state == 2 || state == 3 )
				continue;
			setTransition( true ); 

			int startTime = timeMillis();
			if ( i != 4 )
			{
				// Show each splash screen for two seconds
				while ( timeMillis() < startTime + 2000 )
				{
					int delay = 100;
					try
					{
						Thread.sleep( delay );
					}
					catch ( Exception e )
					{
					}
				}

				setTransition( false );
			}

			// After states 0 and 1 the next splash is read into images[0], so three entries are
			// consumed in all.
			if ( state < 3 )
				images[0] = readImage( introStream,  0, false ); 		
			imageBase++;
		}

		setProgress( 0 );
		// Skips entry 3, so images[2] is read from entry 4 and images[k] from entry k + 2,
		// matching imageBase.
		skipImages( introStream , 1 );
		for ( int imageIndex = 2; imageIndex < 48; imageIndex++ )
		{
			images[imageIndex] = readImage( introStream, 0, false );
			// Moves the bar toward the full value of 102400; image 47 gives 60160, which is 117 of
			// 200 pixels.
			setProgress( imageIndex * 1280 );
		}

		try
		{
			introStream.close();
		}
		catch ( Exception e )
		{
		}
		
		// On the first run the defaults are written so that later starts find a record.
		if ( !hasSavedGame() )
		{
			resetProgress();
			saveGame( 0 );
		}
		else
			loadGame( 0 );
		
		Renderer.init();

		// Further milestones of 102400: 71680 fills 140 pixels, 76800 fills 150 and 92160 fills
		// 180.
		setProgress( 71680 );
		GameScreen.loadLevelData();
		setProgress( 0x12C00 );

		SoundPlayer.init();

		setProgress( 0x16800 );
		
		Effect.load();
		leftSoftKey = new MenuItem( (byte) 3, images[3]);
		rightSoftKey = new MenuItem( (byte) 3, images[5] );
		optionsMenu = new Menu( 0, 0, GAME_WIDTH, GAME_HEIGHT, 1 );
		buildOptionsMenu();
		optionsMenu.leftItem = leftSoftKey;
		optionsMenu.rightItem = rightSoftKey;
		optionsMenu.style = 6;
		optionsMenu.owner = this;
		optionsMenu.layout();
		startItem = new MenuItem( 1 );
		continueItem = new MenuItem( 2 );
		levelMapItem = new MenuItem( 47 );
		optionsItem = new MenuItem( 3 );
		helpItem = new MenuItem( 4 );
		aboutItem = new MenuItem( 5 );
		scoresItem = new MenuItem( 24 );
		gmgItem = new MenuItem( 41 );
		// Continue works only while a game is in progress at map levels 1 to 11.
		continueItem.setEnabled( unlockedLevel > 0 && unlockedLevel < 12 );
		levelMapItem.setEnabled( true );
		mainMenu = new Menu( 0, 0, GAME_WIDTH, GAME_HEIGHT, 1 );
		mainMenu.addItem( continueItem );
		mainMenu.addItem( startItem );
		mainMenu.addItem( levelMapItem );
		mainMenu.addItem( gmgItem );
		// Runs after gmgItem exists because it enables or disables that item.
		loadGmgLinks();
		mainMenu.addItem( optionsItem );
		mainMenu.addItem( scoresItem );
		mainMenu.addItem( helpItem );
		mainMenu.addItem( aboutItem );
		menuExitItem = new MenuItem( 6 );
		mainMenu.addItem( menuExitItem );
		mainMenu.leftItem = leftSoftKey;
		mainMenu.rightItem = rightSoftKey;
		mainMenu.style = 2;
		mainMenu.owner = this;
		mainMenu.layout();
		resumeItem = new MenuItem( 10 );
		restartItem = new MenuItem( 29 );
		pauseMenu = new Menu( 0, 0, GAME_WIDTH, GAME_HEIGHT, 1 );
		pauseMenu.addItem( resumeItem );
		pauseMenu.addItem( restartItem );
		pauseMenu.addItem( optionsItem );
		pauseMenu.addItem( helpItem );
		quitItem = new MenuItem( 11 );
		pauseMenu.addItem( quitItem );
		exitItem = new MenuItem( 6 );
		pauseMenu.addItem( exitItem );
		pauseMenu.leftItem = leftSoftKey;
		pauseMenu.style = 5;
		pauseMenu.owner = this;
		pauseMenu.layout();
		buildInfoScreen();
		// The character screen's text area starts below the portrait, at the height of images[15]
		// plus 8.
		final int HEIGHT = images[15].getHeight();
		characterScreen = new Menu( 0, HEIGHT + 8, GAME_WIDTH, GAME_HEIGHT - HEIGHT - 8, -1 );
		characterScreen.leftItem = leftSoftKey;
		characterScreen.rightItem = rightSoftKey;
		characterScreen.style = 13;
		characterScreen.owner = this;
		characterScreen.anchor = 20;
		characterScreen.indent = 16;
		characterScreen.wrap = false;
		characterScreen.mode = 2;
		characterScreen.layout();
		difficultyMenu = new Menu( 0, 0, GAME_WIDTH, GAME_HEIGHT, -1 );
		difficultyMenu.addItem( new MenuItem( 67 ) );
		difficultyMenu.addItem( new MenuItem( 68 ) );
		difficultyMenu.addItem( new MenuItem( 69 ) );
		difficultyMenu.leftItem = leftSoftKey;
		difficultyMenu.rightItem = rightSoftKey;
		difficultyMenu.style = 14;
		difficultyMenu.owner = this;
		difficultyMenu.layout();
		difficultyMenu.scrollY = GAME_HEIGHT - difficultyMenu.contentHeight >> 1;
		levelStartScreen = new Menu( 0, 0, GAME_WIDTH, GAME_HEIGHT, -1 );
		levelStartScreen.leftItem = leftSoftKey;
		levelStartScreen.rightItem = rightSoftKey;
		levelStartScreen.style = 15;
		levelStartScreen.owner = this;
		levelStartScreen.layout();
		// Occupies the lower half of the screen; the upper half shows the portrait and the upgrade
		// grid.
		upgradeScreen = new Menu( 0, centerY, GAME_WIDTH, centerY, -1 );
		upgradeScreen.leftItem = leftSoftKey;
		upgradeScreen.style = 16;
		upgradeScreen.mode = 2;
		upgradeScreen.owner = this;
		upgradeScreen.wrap = false;
		upgradeScreen.layout();

		setProgress( 0x19000 );
		// A negative value hides the bar.
		setProgress( -1 );
	}
	
	/**
	 * Reads the title, the author text and both string tables for languageIndex. The title gets
	 * the MIDlet-Version attribute appended. If anything fails, the fields read before the failure
	 * keep their new values and the rest keep the old ones.
	 */
	private void loadStrings()
	{
		try
		{
			DataInputStream stringsStream = new DataInputStream(
					Main.openResource( "/l" + languageIndex ) );
			appTitle = stringsStream.readUTF() + " "
					+ midlet.getAppProperty( "MIDlet-Version" );
			authorText = stringsStream.readUTF();

			texts = readStringArray( stringsStream );
			extraTexts = readStringArray( stringsStream );

			stringsStream.close();
		}
		catch ( Exception e )
		{
		}
	}

	/**
	 * Reads a short count, that many UTF strings and a trailing short checksum: the sum of each
	 * non-empty string's first character. For "Ab", "" and "C" the sum is 65 + 67 = 132. On a
	 * mismatch or a read error, the result is null.
	 */
	private static String[] readStringArray( DataInputStream stream )
	{
		String[] result = null;
		try
		{
			int count = stream.readShort();
	
			result = new String[count];
			short checksum = 0;
			for ( int i = 0; i < count; i++ )
			{
				result[i] = stream.readUTF();
				if ( result[i].length() > 0 )
					checksum += result[i].charAt( 0 );
			}
			
			// The sum is kept in a short, so it wraps at 16 bits like the stored value.
			if ( checksum != stream.readShort() )
				result = null;
		}
		catch ( Exception e )
		{
		}
		
		return result;
	}
	
	/**
	 * Parses "/GMG/gmg.txt" as "key: value" lines to fill the link and text tables and decide
	 * whether gmgItem is shown. The GMG-Modes and GMG-URL application attributes then override the
	 * file. Everything is reset first, so a missing file leaves the item disabled.
	 */
	private void loadGmgLinks()
	{
		gmgItem.setEnabled( false );
		gmgUrl = null;
		multipleLinks = false;
		sfrOperator = false;
		for ( int i = 0; i < gameLinks.length; i++ )
		{
			gameLinks[i] = null;
			gameTexts[i] = "";
		}
	
		try
		{
			DataInputStream gmgStream = new DataInputStream(
					Main.openResource( "/GMG/gmg.txt" ) );
	
			// available() is taken as the whole file length.
			byte[] data = new byte[gmgStream.available()];
			readFully( gmgStream, data );
			gmgStream.close();
			// Skip the UTF-8 byte order mark
			int pos = 3;
			String key = "";
			String value = "";
			boolean readingKey = true;
			byte linkCount = 0;
			while ( pos < data.length )
			{
				// Decodes UTF-8 by hand: one byte below 0x80, two bytes when bit 0x20 of the lead
				// byte is clear, otherwise three. For example 0xC3 0xA9 gives (0x03 << 6) | 0x29 =
				// 0xE9.
				int byte1 = data[pos++] & 0xff;
				char current;
				if ( ( byte1 & 0x80 ) == 0 )
					current = (char) byte1;
				else
				{
					int byte2 = data[pos++] & 0xff;
					if ( ( byte1 & 0x20 ) == 0 )
						current = (char) ( ( ( byte1 & 0x1f ) << 6 ) | ( byte2 & 0x3f ) );
					else
					{
						int byte3 = data[pos++] & 0xff;
						current = (char) ( ( ( byte1 & 0xf ) << 12 ) | ( ( byte2 & 0x3f ) << 6 ) | ( byte3 & 0x3f ) );
					}
				}
	
				// Only the first colon separates key from value; later colons stay in the value,
				// so a value such as a:b keeps its colon.
				if ( current == ':' )
				{ 
					if ( readingKey )
					{
						readingKey = false;
						continue;
					}
					else
					{
						value += current;
						continue;
					}
				}
	
				// A line is applied only when its line break is read, so each entry needs one
				// after it. The empty line between CR and LF has an empty key and matches nothing.
				if ( current == '\n' || current == '\r' ) 
				{
					key = key.trim();
					value = value.trim();
					if ( key.equals( "GMG-Modes" ) )
					{
						if ( value.equals( "On" ) )
							gmgItem.setEnabled( true );
						else
							gmgItem.setEnabled( false );
					}
					else if ( key.equals( "GMG-URL" ) )
					{
						gmgUrl = value;
					}
					else if ( key.equals( "game1.link" ) )
					{
						gameLinks[0] = value;
						linkCount++;
					}
					else if ( key.equals( "game1.text" ) )
					{
						gameTexts[0] = value;
					}
					else if ( key.equals( "game2.link" ) )
					{
						gameLinks[1] = value;
						linkCount++;
					}
					else if ( key.equals( "game2.text" ) )
					{
						gameTexts[1] = value;
					}
					else if ( key.equals( "game3.link" ) )
					{
						gameLinks[2] = value;
						linkCount++;
					}
					else if ( key.equals( "game3.text" ) )
					{
						gameTexts[2] = value;
					}
	
					// A separate chain, so operator keys are checked even after a game key has
					// matched.
					if ( key.equals( "operator.name" ) )
					{
						if ( value.toUpperCase().equals( "SFR" ) )
							sfrOperator = true;
					}
					else if ( key.equals( "operator.text.wap" ) )
					{
						gameTexts[3] = value;
					}
					else if ( key.equals( "operator.text.nowap" ) )
					{
						gameTexts[4] = value;
					}
					else if ( key.equals( "operator.link" ) )
					{
						gameLinks[3] = value;
						linkCount++;
					}
	
					key = "";
					value = "";
					readingKey = true;
				}
				else
				{
					if ( readingKey )
						key += current;
					else
						value += current;
				}
			}
	
			// Application attributes win over the file for the mode switch and the URL.
			String attr = midlet.getAppProperty( "GMG-Modes" );
			if ( attr != null )
				if ( attr.equals( "On" ) )
					gmgItem.setEnabled( true );
				else
					gmgItem.setEnabled( false );
	
			attr = midlet.getAppProperty( "GMG-URL" );
			if ( attr != null )
				gmgUrl = attr;
	
			// With more than one link, the games screen draws arrows and allows cycling.
			if ( linkCount > 1 )
				multipleLinks = true;
	
			// With no links and no URL there is nothing to open, so the item stays hidden whatever
			// GMG-Modes says.
			if ( linkCount == 0 )
				if ( gmgUrl == null || gmgUrl.equals( "" ) )
					gmgItem.setEnabled( false );
		}
		catch ( Exception e )
		{
		}
	}
	
	/**
	 * Builds the style-31 screen that hideNotify shows on suspension. Text 30 is wrapped to 208
	 * pixels and each line is centred. The block is centred vertically, then raised by the logo
	 * height.
	 */
	private void buildInfoScreen()
	{
		infoScreen = new Menu( 0, 0, GAME_WIDTH, GAME_HEIGHT, 1 );

		String[] paragraphs = ScrollHelper.wrapText( texts[30], 208, 1 );
		infoScreen.addTyped( (byte) 2, paragraphs );

		for ( int i = 0; i < infoScreen.items.size(); i++ )
			( (MenuItem) infoScreen.items.elementAt( i ) ).anchor = 33; 

		infoScreen.style = 31;
		infoScreen.owner = this;
		infoScreen.layout();
		infoScreen.scrollY = ( GAME_HEIGHT - infoScreen.contentHeight >> 1 )
				- images[1].getHeight();
	}

	/**
	 * The music item's labels are MenuItem.sharedTexts itself, so writing element 0 changes that
	 * array for everyone using it. The vibration choices are text ids 23 and 22, and value 1 means
	 * enabled. The language item gets one zero entry per language.
	 */
	private void buildOptionsMenu()
	{
		String[] musicLabels = MenuItem.sharedTexts;
		musicLabels[0] = texts[23];
		musicItem = new MenuItem( (byte) 4, musicLabels );
		musicItem.setLabelId( 14 );
		optionsMenu.addItem( musicItem );
		int[] choices = { 23, 22 };
		vibrationItem = new MenuItem( (byte) 4, choices );
		vibrationItem.setLabelId( 19 );
		vibrationItem.value = (byte) ( vibrationEnabled ? 1 : 0 );
		optionsMenu.addItem( vibrationItem );
		int[] langChoices = new int[languageCount];
		for ( int index = 1; index < languageCount; index++ )
			langChoices[index] = 0;
		languageItem = new MenuItem( (byte) 4, langChoices );
		languageItem.value = languageIndex;
		languageItem.setLabelId( 20 );
		optionsMenu.addItem( languageItem );
	}

	/**
	 * Builds a centred message with yes (images[3]) and no (images[4]) soft keys whose submenus
	 * are the given screens. Callers replace the style -1 with their own value so that
	 * handleAction can tell the dialogs apart.
	 */
	private Menu createMessageScreen( int x, int y, int width, int textId, Menu yesScreen, Menu noScreen )
	{
		Menu screen = new Menu( 0, 0, GAME_WIDTH, GAME_HEIGHT, 1 );

		String[] paragraphs = ScrollHelper.wrapText( texts[textId], 208, 1 );

		screen.addItem( new MenuItem( (byte) 2, paragraphs ) );

		for ( int i = 0; i < screen.items.size(); i++ )
			( (MenuItem) screen.items.elementAt( i ) ).anchor = 33;

		MenuItem yesItem = new MenuItem( (byte) 3, images[3] );
		MenuItem noItem = new MenuItem( (byte) 3, images[4] );
		yesItem.submenu = yesScreen;
		noItem.submenu = noScreen;
		screen.leftItem = yesItem;
		screen.rightItem = noItem;
		screen.owner = this;
		screen.style = -1;
		screen.layout();
		return screen;
	}

	/**
	 * Style 3 shows the author text (help) and style 4 the title with version (about), plus the
	 * debug suffix when that cheat is on. Mode 2 makes it scrollable.
	 */
	private Menu createInfoScreen( byte style )
	{
		Menu screen = new Menu( 0, 4, GAME_WIDTH, 316, -1 );

		ScrollHelper.reset(); 
		String content = "";
		if ( style == 3 )
			content = authorText;
		else if ( style == 4 )
		{
			content = appTitle;
			if ( debugInfoShown )
				content += debugSuffix;
		}
		screen.addTyped( (byte) 2, ScrollHelper.wrapText( content, 208, 1 ) );
		screen.wrap = false;

		screen.rightItem = new MenuItem( (byte) 3, images[5] );
		screen.owner = this;
		screen.style = style;
		screen.mode = 2;
		screen.layout();
		return screen;
	}

	private Menu createLevelMapScreen()
	{
		Menu screen = new Menu( 0, 0, GAME_WIDTH, GAME_HEIGHT, -1 );
		// Loads the map image before the screen exists, since paint draws it as soon as the screen
		// is current.
		loadLevelMap();
		screen.leftItem = new MenuItem( (byte) 3, images[3] );
		screen.rightItem = new MenuItem( (byte) 3, images[5] );
		screen.owner = this;
		screen.style = 8;
		screen.layout();
		return screen;
	}

	/**
	 * Decodes images[38] with loadDeferred true, after skipping 38 + imageBase entries. It then
	 * puts the cursor on unlockedLevel clamped to 0 to 11, so -1 becomes 0 and 12 becomes 11.
	 */
	private void loadLevelMap()
	{
		try
		{
			DataInputStream mapStream = new DataInputStream( Main.openResource( "/i" ) );
			skipImages( mapStream, 38 + GameCanvas.imageBase );
			images[38] = readImage( mapStream, 0, true );
			mapStream.close();
		}
		catch ( Exception e )
		{
		}
		selectedSlot = (byte) unlockedLevel;
		if ( selectedSlot < 0 )
			selectedSlot = 0;
		if ( selectedSlot >= 12 )
			selectedSlot = 11;
	}
	
	/**
	 * Reloads the three character portraits as consecutive entries; startLevel drops them while a
	 * level runs.
	 */
	private static void loadLevelImages()
	{
		try
		{
			DataInputStream imageStream = new DataInputStream( Main.openResource( "/i" ) );
			skipImages( imageStream, 15 + GameCanvas.imageBase );
			images[15] = readImage( imageStream, 0, true );
			images[16] = readImage( imageStream, 0, true );
			images[17] = readImage( imageStream, 0, true );
			imageStream.close();
		}
		catch ( Exception e )
		{
		}
	}

	/**
	 * Height of the text panel below a picture, at least 76. A 200-pixel image gives 320 - 200 - 4
	 * = 116, and a 260-pixel one gives 76.
	 */
	private static int getPanelHeight( Image image)
	{
		int res = GAME_HEIGHT - image.getHeight() - 4;
		if ( res < 76 )
			res = 76;
		return res;
	}

	/**
	 * New-game intro: picture 46 on top and text 91 in a scrollable panel below it. Its style 17
	 * leads to the character screen.
	 */
	private Menu createLevelIntro()
	{
		try
		{
			DataInputStream introStream = new DataInputStream( Main.openResource( "/i" ) );
			skipImages( introStream, 46 + GameCanvas.imageBase );
			images[46] = readImage( introStream, 0, true );
			introStream.close();
		}
		catch ( Exception e )
		{
		}

		Image image = images[46];
		Menu screen = new Menu( 0, GAME_HEIGHT - getPanelHeight( image ), GAME_WIDTH, getPanelHeight( image ), -1 );
		ScrollHelper.reset();
		screen.addTyped( (byte) 2, ScrollHelper.wrapText( extraTexts[91], 208, 1 ) );
		screen.leftItem = new MenuItem( (byte) 3, images[3] );
		screen.owner = this;
		screen.wrap = false;
		screen.style = 17;
		screen.mode = 2;
		screen.layout();
		return screen;
	}
	
	private Menu createLevelResult()
	{
		try
		{	
			DataInputStream resultStream = new DataInputStream( Main.openResource( "/i" ) );
			skipImages( resultStream, 47 + GameCanvas.imageBase );
			images[47] = readImage( resultStream, 0, true );
			resultStream.close();
		}
		catch ( Exception e )
		{
		}

		// Chooses one of extraTexts 88 to 90, depending on how many levels were cleared.
		int index = getRatingTier() ; 

		Image image = images[47] ;
		Menu screen = new Menu( 0, GAME_HEIGHT - getPanelHeight( image ), GAME_WIDTH, getPanelHeight( image ), -1 );
		ScrollHelper.reset();
		screen.addTyped( (byte) 2, ScrollHelper.wrapText( extraTexts[index + 88], 208, 1 ) );
		screen.leftItem = new MenuItem( (byte) 3, images[3] );
		screen.owner = this;
		screen.wrap = false;
		screen.style = 18;
		screen.mode = 2;
		screen.layout();
		return screen;
	}

	/**
	 * Returns 0 when all 12 levels are cleared, 1 for 6 to 11 and 2 for fewer. For example, 7
	 * cleared levels give tier 1.
	 */
	private static int getRatingTier()
	{
		int index = 2;
		int progress = 0;
		for ( int i = 0; i < levelCleared.length; i++ )
			if ( levelCleared[i] )
				progress++;
		if ( progress == 12 )
			index = 0;
		else if ( progress >= 6 && progress < 12 )
			index = 1;
		return index;
	}
	
	/**
	 * Grants at most one reward per completed game. Playing character 0 unlocks character 1,
	 * playing character 1 unlocks character 2, and otherwise difficulty 2 is unlocked after a
	 * difficulty-1 game with tier 0 or 1. The unlock is saved at once. With nothing to grant, the
	 * menu music starts and mainMenu is returned for the caller to show.
	 */
	private Menu createRewardScreen()
	{
		Menu screen = new Menu( 0, 0, GAME_WIDTH, GAME_HEIGHT, -1 );
		boolean awarded = false;
		String reason = null;
		if ( !unlockedCharacters[1] && characterIndex == 0 )
		{
			screen.addTyped( (byte) 3, images[16] );
			reason = texts[78] + "|" + texts[79];
			awarded = true;
			unlockedCharacters[1] = true;
		}
		else if ( !unlockedCharacters[2] && characterIndex == 1 )
		{
			screen.addTyped( (byte) 3, images[17] );
			reason = texts[78];
			awarded = true;
			unlockedCharacters[2] = true;
		}
		if ( !awarded )
			if ( difficulty == 1 )
				if ( unlockedDifficulty[2] == false )
					if ( getRatingTier() <= 1 )
					{
						reason = texts[80];
						awarded = true;
						unlockedDifficulty[2] = true;
					}
		if ( !awarded )
		{
			SoundPlayer.play( 0, -1 );
			return mainMenu;
		}
		saveGame( 0 );
		screen.addTyped( (byte) 2, ScrollHelper.wrapText( " |" + reason, 208, 1 ) );
		screen.leftItem = new MenuItem( (byte) 3, images[3] );
		screen.owner = this;
		screen.wrap = false;
		screen.style = 20;
		screen.layout();
		screen.scrollY = GAME_HEIGHT - screen.contentHeight >> 1;
		return screen;
	}

	/**
	 * The screen opens on the first of games 0 to 2 with a link, or on the operator page when
	 * operator.link is set. Images are loaded only for entries with links; if one load fails, the
	 * ones after it are skipped.
	 */
	private Menu createGamesScreen()
	{
		selectedGame = 0;
		// The screen opens on the first game that has a link.
		while ( selectedGame < 3 && ( gameLinks[selectedGame] == null || gameLinks[selectedGame].equals( "" ) ) )
			selectedGame++;
		try
		{
			if ( gameLinks[0] != null && !gameLinks[0].equals( "" ) )
				gameImages[0] = Image.createImage( "/GMG/game1.png" );
	
			if ( gameLinks[1] != null && !gameLinks[1].equals( "" ) )
				gameImages[1] = Image.createImage( "/GMG/game2.png" );
	
			if ( gameLinks[2] != null && !gameLinks[2].equals( "" ) )
				gameImages[2] = Image.createImage( "/GMG/game3.png" );
	
			if ( gameLinks[3] != null && !gameLinks[3].equals( "" ) )
			{
				gameImages[3] = Image.createImage( "/GMG/operator.png" );
				selectedGame = 3;
			}
		}
		catch ( Exception e )
		{
		}

		Menu screen = new Menu( 0, 0, GAME_WIDTH, GAME_HEIGHT, -1 );
		screen.leftItem = new MenuItem( (byte) 3, images[3] );
		screen.rightItem = new MenuItem( (byte) 3, images[5] );
		screen.owner = this;
		screen.wrap = false;
		screen.style = 126;
		layoutGamesScreen( screen );
		return screen;
	}

	/**
	 * Rebuilds the text for selectedGame. The operator page is centred vertically, while game
	 * pages start 10 pixels from the top so the game picture stays visible.
	 */
	private void layoutGamesScreen( Menu screen )
	{
		if ( selectedGame == 3 )
		{
			screen.items.removeAllElements();
			String text = gameTexts[3];
			screen.leftItem.setEnabled( true );
			screen.addTyped( (byte) 2, ScrollHelper.wrapText( text, 208, 1 ) );
			for ( int i = 0; i < screen.items.size(); i++ )
				( (MenuItem) screen.items.elementAt( i ) ).anchor = 33;
			screen.layout();
			screen.scrollY = GAME_HEIGHT - screen.contentHeight >> 1;
		}
		else
		{
			screen.items.removeAllElements();
		
			screen.addTyped( (byte) 2, ScrollHelper.wrapText( gameTexts[selectedGame], 208, 1 ) );
			screen.leftItem.setEnabled( true );
			
			screen.layout();
			screen.scrollY = 10;
		}
	}
	
	/**
	 * Trace for 3 languages with languageIndex 1: skip 3 charset bytes, 3 name images and 1 logo,
	 * then read the second logo into images[1].
	 */
	private static void loadLanguageLogo()
	{
		try
		{
			DataInputStream indexStream = new DataInputStream( Main.openResource( "/li" ) );
	
			byte languageCount = indexStream.readByte();
			skipBytes( indexStream, languageCount);
			skipImages( indexStream, languageCount );
			skipImages( indexStream, languageIndex );
			images[1] = readImage( indexStream, 0, true );
			indexStream.close();
		}
		catch ( Exception e )
		{
		}
	}
	
	/**
	 * Unlocked characters show their description (texts 70 to 72) and keep the confirm key. Locked
	 * ones show the unlock hint (text 83 for character 1, 84 for character 2) and disable it.
	 * Every call passes characterIndex.
	 */
	private void updateCharacterScreen( int character )
	{
		characterScreen.items.removeAllElements();
		ScrollHelper.reset(); 

		if ( unlockedCharacters[characterIndex] )
		{
			characterScreen.addTyped( (byte) 2, ScrollHelper.wrapText( texts[70 + characterIndex], 208, 1 ) );
			characterScreen.leftItem.setEnabled( true );
		}
		else
		{
			characterScreen.addTyped( (byte) 2, ScrollHelper.wrapText( texts[83 + (character - 1)], 208, 1 ) );
			characterScreen.leftItem.setEnabled( false );
		}

		characterScreen.layout();
	}

	/**
	 * Reads one entry of a packed image stream. The entry is a flag byte, an optional variant
	 * count (flag 2), then a base data chunk and one chunk per variant, each with an
	 * unsigned-short length. Flag 0x80 marks an empty entry. Any read or decode error gives null.
	 */
	public static Image readImage( DataInputStream stream, int index,
			boolean loadDeferred )
	{
		Image image = null;

		try
		{
			int flag = stream.readByte();
	
			if ( ( flag & 0x80 ) != 0 )
				return null;

			int imageCount = 0;
			if ( ( flag & 2 ) != 0 )
				imageCount = stream.readByte();

			// With flag bit 1 set and loadDeferred false, every chunk is skipped and null is returned.
			// The stream still ends up at the start of the next entry.
			if ( ( flag & 1 ) != 0 && !loadDeferred )
			{
				int chunkSize = stream.readUnsignedShort(); 
				skipBytes( stream, chunkSize );

				for ( int i = 0; i < imageCount; i++ )
				{
					chunkSize = stream.readUnsignedShort(); // Read chunk layer size
					skipBytes( stream, chunkSize );
				}
				
				return null;
			}
			else
			{
				int size = stream.readUnsignedShort();
				byte[] channels = new byte[size];
				readFully( stream, channels );

				// Index 0 keeps the base data, and index n copies variant n's chunk over the data
				// from offset 41. Every call in this class passes 0, so variants are skipped.
				for ( int i = 0; i < imageCount; i++ )
				{
					if ( i + 1 == index )
					{
						// Overwrite the palette with the selected variant
						size = stream.readUnsignedShort();
						readFullyAt( stream, channels, 41, size );
					}
					else
					{
						size = stream.readUnsignedShort();
						skipBytes( stream, size );
					}
				}
				
				image = Image.createImage( channels, 0, channels.length );
			}
		}
		catch ( Exception e )
		{
		}
		
		return image;
	}

	/**
	 * Advances past count entries with the same layout readImage reads, without decoding them. A
	 * read error inside one entry is absorbed, and the loop moves on to the next.
	 */
	public static void skipImages( DataInputStream stream, int count )
	{
		if ( count <= 0 )
			return;

		for ( int k = 0; k < count; k++ )
		{
			int length = 0;

			try
			{
				int flags = stream.readByte();
	
				if ( ( flags & 0x80 ) != 0 )
					continue;

				if ( ( flags & 2 ) != 0 )
				{
					int layerCount = stream.readByte(); 
					length = stream.readUnsignedShort();
					skipBytes( stream, length );
					for ( int i = 0; i < layerCount; i++ )
					{
						length = stream.readUnsignedShort();
						skipBytes( stream, length );
					}
				} else
				{
					length = stream.readUnsignedShort();
					skipBytes( stream, length );
				}
			} catch ( Exception e )
			{
			}
		}
	}
	
	/**
	 * Runs one frame per pass until exitRequested. Each pass runs any deferred action, turns
	 * pending touch or key input into actions for the current screen, advances the level or the
	 * screen fade, repaints synchronously, and sleeps for the rest of the frame.
	 */
	private void runGameLoop()
	{
		while ( !exitRequested )
		{
			long frameStart = System.currentTimeMillis();
			
			// pendingAction runs on the frame when the timer reads 1. Set to 10 by the upgrade
			// screen, that is the tenth frame, about 0.7 s at 13 frames per second.
			if ( actionTimer == 1 )
			{
				switch ( pendingAction )
				{
				case 1:
					setTransition( false );
					currentScreen = difficultyMenu;
					setTransition( true );
					break;
				case 2:
					startLevel();
					break;
				}
				pendingAction = -1;
			}
			// Input is handled only once the timer drops below zero, so touches and keys are
			// ignored while a deferred action is waiting.
			if ( --actionTimer < 0 )
			{
				actionTimer = 0;
				if ( currentScreen != null )
				{
					// Any touch dismisses the info screen and returns to the saved screen. The
					// pause menu is laid out again because its items may have changed while
					// hidden.
					if ( currentScreen.style == 31 && touchX >= 0 && touchY >= 0 )
					{
						if ( game == null )
							SoundPlayer.play( 0, -1 );
						currentScreen = previousScreen;
						screenChanged = false;
						pointerHandled = true;
						if ( currentScreen == pauseMenu )
							currentScreen.layout();
					}
					else if ( currentScreen.style == 13 && !pointerHandled )
					{
						// Taps in the band as tall as the portrait act as arrows: x below 50 goes
						// to the previous character and x above 190 to the next, both wrapping
						// around 0 to 2.
						Image left = images[15 + characterIndex];
						int imageWidth = left.getWidth();
						int imageHeight = left.getHeight();
						if ( touchY >= 2 && touchY < imageHeight + 2 )
						{
							if ( touchX >= 0 && touchX < 50 )
							{
								if ( --characterIndex < 0 )
									characterIndex = 2;
								updateCharacterScreen( characterIndex );
								touchY = -1;
							}
							else if ( touchX > 190 && touchX < GAME_WIDTH )
							{
								if ( ++characterIndex >= 3 )
									characterIndex = 0;
								updateCharacterScreen( characterIndex );
								touchY = -1;
							}
							pointerHandled = true;
						}
					}
					else if ( ( currentScreen.style == 8 || currentScreen == levelStartScreen ) && !pointerHandled )
					{
						Image map = images[38];
						if ( map != null )
						{
							// Touches are made relative to the centred map. The added 16 shifts
							// the hit box up, so a marker with slotY 175 accepts map-relative y
							// from 143 to 175.
							int mapX = GAME_WIDTH - map.getWidth() >> 1;
							int mapY = GAME_HEIGHT - map.getHeight() >> 1;
							int mapTouchX = touchX - mapX;
							int mapTouchY = touchY - mapY + 16;
							for ( int i = 0; i < 12; i++ )
							{
								if ( mapTouchX >= slotX[i] - 16 && mapTouchX <= slotX[i] + 16 && mapTouchY >= slotY[i] - 16 && mapTouchY <= slotY[i] + 16 )
								{
									// Slots beyond highestLevel + 1 ignore taps. Tapping the slot
									// that is already selected fakes a fire press, which confirms
									// it.
									if ( i <= highestLevel + 1 )
									{
										if ( selectedSlot == i )
										{
											actionMask = 8;
											inputPending = true;
										}
										
										// On the level start screen the cursor stays where it is,
										// and only the confirm tap counts.
										if ( currentScreen != levelStartScreen )
											selectedSlot = (byte) i;
										touchX = -1;
										touchY = -1;
										pointerHandled = true;

										break;
									}
								}
							}
						}
					}
					else if ( currentScreen.style == 16 && !pointerHandled )
					{
						// Hit rows mirror the layout in paintCurrentScreen. Each row sits gap + 2
						// below its label and rows are height + 4 + gap + 2 apart. Rows are 32
						// pixels tall. The x range spans three icons plus 24 pixels of spacing.
						if ( currentScreen.items.isEmpty() )
						{
							int gap = ScrollHelper.getFontHeight( 2 ) ;
							int height = images[34].getHeight();
							int width = images[34].getWidth() ;
							int startY = 6 + images[15].getHeight();
							int startX = ( GAME_WIDTH - ( width * 3 ) - 24 ) >> 1;

							if ( touchX >= startX && touchX <= startX + width * 3 + 24 )
							{
								int rowY = startY + gap + 2;
								byte currentOption = upgradeSelection ;
								int pendingOption = -1 ;

								// A row whose stat is already above 2 cannot be picked;
								// currentOption becomes -1 so a tap there can never confirm.
								if ( touchY >= rowY && touchY <= rowY + 32 )
								{
									if ( speedLevel <= 2 )
										pendingOption = 0;
									else
										currentOption = -1;
								}
								rowY += height + 4 + gap + 2;
								if ( touchY >= rowY && touchY <= rowY + 32 )
								{
									if ( armorLevel <= 2 )
										pendingOption = 1;
									else
										currentOption = -1;
								}
								rowY += height + 4 + gap + 2;
								if ( touchY >= rowY && touchY <= rowY + 32 )
								{
									if ( powerLevel <= 2 )
										pendingOption = 2;
									else
										currentOption = -1;
								}
								touchX = -1;
								touchY = -1;
								// The first tap on a row selects it, and a second tap on the same
								// row fakes fire to buy that upgrade.
								if ( pendingOption == currentOption && pendingOption != -1 )
								{
									actionMask = 8;
									keyMask = 0;
									inputPending = true;
								}
								if ( pendingOption != -1 )
									upgradeSelection = (byte) pendingOption;
								pointerHandled = true;
							}
						}
					}
					else if ( currentScreen.style == 126 && !pointerHandled )
					{
						// The arrow zones are half the arrow image plus 4 pixels wide at each
						// edge, in a band as tall as half the image around centerY. They act as
						// left and right.
						Image arrow = images[7];
						int arrowWidth = ( arrow.getWidth() >> 1 ) + 4;
						int arrowHeight = arrow.getHeight() >> 1;
						if ( touchY >= centerY - arrowHeight && touchY <= centerY + arrowHeight )
						{
							if ( touchX >= 0 && touchX < arrowWidth )
							{
								actionMask = 64;
								keyMask = 0;
								inputPending = true;
							}
							else if ( touchX > GAME_WIDTH - arrowWidth && touchX < GAME_WIDTH )
							{
								actionMask = 128;
								keyMask = 0;
								inputPending = true;
							}
							pointerHandled = true;
						}
						touchX = -1;
						touchY = -1;
					}
				}

				// Each pending key or faked action goes to at most one target: the info screen,
				// the screen-specific handling below plus the menu, or the pause check while
				// playing.
				if ( inputPending )
				{
					if ( currentScreen != null )
					{
						// Fire or '5' (keyMask 8192) dismisses the info screen just as a tap does.
						if ( currentScreen.style == 31
								&& ( actionMask == 8 || keyMask == 8192 ) )
						{
							if ( game == null )
								if ( currentScreen != null
										&& currentScreen.style != 16 )
									SoundPlayer.play( 0, -1 );
							currentScreen = previousScreen;
							screenChanged = false;
							if ( currentScreen == pauseMenu )
								currentScreen.layout();
						}
						else
						{
							// Right or '6' moves to the next character and left or '4' to the
							// previous one, wrapping around.
							if ( currentScreen.style == 13 )
							{
								if ( actionMask == 128 || keyMask == 16384 )
								{
									if ( ++characterIndex >= 3 )
										characterIndex = 0;
									updateCharacterScreen( characterIndex );
								}
								else if ( actionMask == 64
										|| keyMask == 4096 )
								{
									if ( --characterIndex < 0 )
										characterIndex = 2;
									updateCharacterScreen( characterIndex );
								}
							}
							else if ( currentScreen.style == 16 )
							{
								// Only active after the explanation text has been removed.
								// Example: with speed 3, armor 1 and selection 2, pressing down
								// wraps to 0, skips speed because it is above 2, and stops at 1.
								if ( upgradeScreen.items.isEmpty() )
								{
									// Skip upgrades that are already at their maximum
									if ( actionMask == 32
											|| keyMask == 65536 )
									{
										do
										{
											if ( ++upgradeSelection >= 3 )
												upgradeSelection = 0;
										}
										while ( ( upgradeSelection != 0 || speedLevel > 2 )
												&& ( upgradeSelection != 1 || armorLevel > 2 )
												&& ( upgradeSelection != 2 || powerLevel > 2 ) );
										// Clearing the action keeps the menu's own handleKey from
										// also acting on the direction.
										actionMask = 0;
									}
									else if ( actionMask == 16
											|| keyMask == 1024 )
									{
										do
										{
											if ( --upgradeSelection < 0 )
												upgradeSelection = 2;
										}
										while ( ( upgradeSelection != 0 || speedLevel > 2 )
												&& ( upgradeSelection != 1 || armorLevel > 2 )
												&& ( upgradeSelection != 2 || powerLevel > 2 ) );
										actionMask = 0;
									}
								}
							}
							else if ( currentScreen.style == 8 )
							{
								// Up or '2' raises the slot, capped at highestLevel + 1 and at 11;
								// with highestLevel -1 the cap is 0. Down or '8' lowers it to a
								// minimum of 0.
								if ( actionMask == 16
										|| keyMask == 1024 )
								{
									if ( ++selectedSlot > highestLevel + 1 )
									{
										selectedSlot = (byte) ( highestLevel + 1 );
										if ( selectedSlot == -1 )
											selectedSlot = 0;
									}
									if ( selectedSlot >= 12 )
										selectedSlot = 11;
								}
								else if ( ( actionMask == 32 || keyMask == 65536 )
										&& --selectedSlot < 0 )
									selectedSlot = 0;
							}
							else if ( currentScreen.style == 126 )
							{
								// Cycles through entries 0 to 3, skipping those without a link,
								// and relays out only when the selection changed.
								byte previous = selectedGame;
								if ( actionMask == 128 || keyMask == 16384 )
								{
									do
									{
										selectedGame++;
										if ( selectedGame > 3 )
											selectedGame = 0;
									}
									while ( gameLinks[selectedGame] == null || gameLinks[selectedGame].equals( "" ) );
								}
								else if (actionMask == 64 || keyMask == 4096 )
								{
									do
									{
										selectedGame--;
										if ( selectedGame < 0 )
											selectedGame = 3;
									}
									while ( gameLinks[selectedGame] == null
											|| gameLinks[selectedGame].equals( "" ) );
								}
								if ( previous != selectedGame )
									layoutGamesScreen( currentScreen );
							}

							// While a startTransition ramp runs, keys do not reach the menu, so a
							// screen is not acted on while it is being swapped.
							if ( !transitionActive )
								currentScreen.handleKey( keyMask, actionMask );
						}
					}
					else if ( state == STATE_GAME )
						if ( keyMask == 2 )
						{
							// The left soft key pauses only in the game states below 32 or equal
							// to 45, and stops the music.
							if ( game.state < 32 || game.state == 45 )
							{
								pauseMenu.layout();
								currentScreen = pauseMenu;
								state = STATE_MENU;
								SoundPlayer.stop();
							}
						}
					// On scrollable (mode 2) screens, up and down stay pending until keyReleased
					// sets keyIsUp, so a held key scrolls every frame. Every other key is handled
					// once.
					if ( actionMask == 16 || actionMask == 32 || keyMask == 1024
							|| keyMask == 65536 )
					{
						// Scrolling keys repeat on scrollable screens until released
						if ( currentScreen != null && currentScreen.mode == 2 )
						{
							if ( keyIsUp )
								inputPending = false;
						}
						else
							inputPending = false;
					}
					else
						inputPending = false;
				}
			}

			switch ( state )
			{
			case STATE_GAME:
				game.update();
				// game is checked again because finishLevel sets it to null when a level ends
				// during update.
				if ( game != null )
					game.restoreKeys();
				break;
			case STATE_NEXT_LEVEL:
				startLevel();
				break;
			// Drops the current level and builds it again from scratch.
			case STATE_RESET_LEVEL:
				game.releaseLevel( false, false );
				game = null;
				startLevel();
				break;
			case STATE_MENU:
				// The ramp moves 32 per frame. Going down, 255 reaches -1 after 8 frames and is
				// clamped to 0; the screen swaps there. Going up, it reaches 255 after another 8
				// frames and the transition ends.
				if ( transitionActive )
					if ( transitionDown )
					{
						transitionAlpha -= 32;
						if ( transitionAlpha <= 0 )
						{
							transitionAlpha = 0;
							transitionDown = false;
							currentScreen = transitionScreen;
						}
					}
					else
					{
						transitionAlpha += 32;
						if ( transitionAlpha >= 255 )
						{
							transitionAlpha = 255;
							transitionDown = true;
							transitionActive = false;
						}
					}
				break;

			default:
				break;
			}

			repaintScreen();
			
			long frameEnd = System.currentTimeMillis();
			int sleepTime;
			// Sleeps only when the frame took less than its 76 ms budget.
			if ( frameRate > 0 && ( sleepTime = 1000 / frameRate - (int) ( frameEnd - frameStart ) ) > 0
					)
				try
				{
					Thread.sleep( sleepTime );
				}
				catch ( Exception e )
				{
				}
		}
	}

	/**
	 * When the app returns and the info screen covers the loading screen (style 9), goes straight
	 * back to the loading screen. Clearing screenChanged lets startLevel begin play normally.
	 */
	protected final void showNotify()
	{
		try
		{
			if ( currentScreen == infoScreen && previousScreen != null
					&& previousScreen.style == 9 )
			{
				currentScreen = previousScreen;
				previousScreen = null;
				screenChanged = false;
			}
		}
		catch ( Exception e )
		{
		}
	}

	/**
	 * On suspension, stops the music and replaces the current screen with the info screen,
	 * remembering the old one. During play, the pause menu becomes that remembered screen. States
	 * below 5 (intro and keypad) and the language picker are left alone.
	 */
	protected final void hideNotify()
	{
		try
		{
			if ( state < STATE_MENU )
				return;

			if ( musicOn )
				SoundPlayer.stop();

			if ( game != null && currentScreen == null )
			{
				currentScreen = pauseMenu;
				state = STATE_MENU;
			}
			if ( currentScreen == null || currentScreen.style == 0 )
					return;
			screenChanged = true;

			if ( !currentScreen.equals( infoScreen ) )
			{
				this.previousScreen = this.currentScreen;
				this.currentScreen = this.infoScreen;
				if ( this.previousScreen == this.pauseMenu )
					pauseMenu.layout();
			}
		}
		catch ( Exception e )
		{
		}
	}
	
	/**
	 * serviceRepaints blocks until paint has run, so each frame is fully drawn before the loop
	 * goes on.
	 */
	private static void repaintScreen()
	{
		instance.repaint();
		instance.serviceRepaints();
	}

	/**
	 * Draws the base layer for the state, then the progress bar if visible, then the fade overlay
	 * last so it covers everything.
	 */
	public final void paint( Graphics g )
	{
		graphics = g;
		ScrollHelper.graphics = g;
		switch ( state )
		{
		// A 3 x 4 grid below the typed code, with labels drawn at HCENTER | BASELINE (65) in each
		// cell's middle. pointerPressed uses the same geometry.
		case STATE_CHEAT_KEYPAD:
		{
			// On-screen keypad for entering cheat codes
			g.setColor( COLOR_WHITE );
			g.fillRect( 0, 0, getWidth(), getHeight() );
			String text = "CHEAT: " + cheatCode.toString();
			g.setColor( COLOR_BLACK );
			g.setFont( smallFont );
			g.drawString( text, 10, 10, 20 );
			String[] labels = { "1", "2", "3", "4", "5", "6", "7", "8", "9", "Ok", "0", "Clear" };
			int y = 20 + smallFont.getHeight();
			int cellWidth = getWidth() / 3;
			int cellHeight = ( getHeight() - y ) / 4;
			int labelIndex = 0;
			g.setFont( boldFont );
			g.drawLine( cellWidth, y, cellWidth, getHeight() );
			g.drawLine( getWidth() - cellWidth, y, getWidth() - cellWidth, getHeight() );
			for ( int row = 0; row < 4; row++ )
			{
				g.drawLine( 0, y, getWidth(), y );
				int x = 0;
				for ( int column = 0; column < 3; column++ )
				{
					g.drawString( labels[labelIndex++], x + cellWidth / 2, y + cellHeight / 2, 65 );
					x += cellWidth;
				}
				y += cellHeight;
			}
			return;
		}

		case -1:
			graphics.setColor( COLOR_BLACK );
			graphics.fillRect( 0, 0, GAME_WIDTH, GAME_HEIGHT );
			break;

		case STATE_INIT:
			graphics.setColor( COLOR_WHITE );
			graphics.fillRect( 0, 0, GAME_WIDTH, GAME_HEIGHT );
			graphics.drawImage( images[0], centerX, centerY, 3 );
			break;

		case STATE_SHOW_GMG:
			graphics.setColor( COLOR_WHITE );
			graphics.fillRect( 0, 0, GAME_WIDTH, GAME_HEIGHT );
			graphics.drawImage( images[0], centerX, centerY, 3 );
			break;

		// State 4 is the last splash, which adds the language logo at the top.
		case STATE_INIT + 4:
			graphics.setColor( COLOR_WHITE );
			graphics.fillRect( 0, 0, GAME_WIDTH, GAME_HEIGHT );
			graphics.drawImage( images[0], centerX, centerY, 3 );
			graphics.drawImage( images[1], centerX, 0, 17 );
			break;

		case STATE_MENU:
			// Draws the background for the screen's style; the Menu then draws its items over it.
			paintCurrentScreen( graphics );
			currentScreen.paint( graphics );
			break;

		case STATE_GAME:
			game.render();
			break;
		default:
			break;
		}

		if ( progressVisible )
		{
			int x = ( GAME_WIDTH - barWidth ) >> 1;
			int y = 304;
			int width = barWidth;
	
			// On the loading screen the bar sits at centerY + 40 = 200 instead of near the bottom.
			if ( currentScreen != null && currentScreen.style == 9 )
				y = centerY + 40;

			// Draw loading progress bar:
			// Draw border:
			graphics.setColor( 0x2B2631 );
			graphics.drawLine( x + 2, y, x + width - 3, y );
			graphics.drawLine( x + 1, y + 1, x + width - 2, y + 1 );
			graphics.drawLine( x, y + 2, x + width - 1, y + 2 );

			graphics.fillRect( x, y + 3, width, 6 );

			graphics.drawLine( x, y + 9, x + width - 1, y + 9 );
			graphics.drawLine( x + 1, y + 10, x + width - 2, y + 10 );
			graphics.drawLine( x + 2, y + 11, x + width - 3, y + 11 );
	
			if ( progressWidth > 0 )
			{
				graphics.setColor( 0xFBB2FD );
				graphics.drawLine( x + 2, y, x + progressWidth - 3, y );
				graphics.drawLine( x + 1, y + 1, x + progressWidth - 2, y + 1 );
				graphics.drawLine( x, y + 2, x + progressWidth - 1, y + 2 );

				graphics.setColor( 0xDE7EF2 );
				graphics.fillRect( x, y + 3, progressWidth, 3 );

				graphics.setColor( 0x66458A );
				graphics.fillRect( x, y + 6, progressWidth, 3 );

				graphics.setColor( 0x432D5B );
				graphics.drawLine( x, y + 9, x + progressWidth - 1, y + 9 );
				graphics.drawLine( x + 1, y + 10, x + progressWidth - 2, y + 10 );
				graphics.drawLine( x + 2, y + 11, x + progressWidth - 3, y + 11 );
			}
		}

		drawFade( graphics );
	}

	/**
	 * Picks the background by screen style: a plain list for the language picker, portrait and
	 * arrows, the upgrade grid, the level map, a picture with a text panel, the games page, or the
	 * default tiled scene.
	 */
	private void paintCurrentScreen( Graphics g )
	{
		if ( currentScreen.style == 0 )
		{
			g.setColor( COLOR_BLACK );
			g.fillRect( 0, 0, getWidth(), getHeight() );

			g.setColor( 0xDE7EF2 );
			// Rows are 14 pixels tall, so the highlight for row n starts at scrollY + 14 n. The
			// loop that follows draws a small triangle at the bottom-left corner.
			g.fillRect( 0, currentScreen.scrollY + ( ( currentScreen.selected ) * 14 ), GAME_WIDTH, 14 );
			g.setColor( 0xDE7EF2 );
			for ( int i = 0; i < 7; i++ )
			{
				g.drawLine( 9 - i, 310, 9 - i, 317 - i );
				g.drawLine( 9 + i, 310, 9 + i, 317 - i );
			}
		}

		else if ( currentScreen.style == 13 )
		{
			drawBackground();
			g.drawImage( images[15 + characterIndex], centerX, 2, 17 );

			// The arrows are centred vertically on the portrait and move 0 to 3 pixels with
			// animFrame: the left one from x 24 and the right one from x 203.
			int y = ( ( images[15 + characterIndex].getHeight() - 13 ) >> 1 ) + 2 ;
			if ( ++animFrame >= 8 )
				animFrame = 0;

			g.drawRegion( images[7], 0, 0, 13, 24, 0, 24 + ( animFrame >> 1 ), y, 20 );
			g.drawRegion( images[7], 13, 0, 13, 24, 0, 203 - ( animFrame >> 1 ), y, 20 );
		}

		else if ( currentScreen.style == 16 )
		{
			drawBackground();
			g.drawImage( images[15 + characterIndex], centerX, 2, 17);

			// Three rows of three 32-pixel icons cut from the images[33] strip, with images[35]
			// connectors between them. Bought levels show column 1, 2 or 3 of the strip for speed,
			// armor and power. The next level of the selected stat uses images[34]. Other icons
			// show column 0.
			if ( upgradeScreen.items.isEmpty() )
			{
				int gap = ScrollHelper.getFontHeight( 2 ) ;
				int width = images[34].getWidth() ;
				int height = images[34].getHeight();
				int startY = 6 + images[15].getHeight() ;
				int startX = ( GAME_WIDTH - ( width * 3 ) - 24 ) >> 1;

				ScrollHelper.drawText( 2, texts[73], centerX, startY, 17 );

				int y = startY + gap + 2;
				int x = startX;
				for ( int i = 0; i < 3; i++ )
				{
					if ( speedLevel > i)
					{
						g.setClip( x, y ,  32 , 32 ) ;
						g.drawImage( images[33], x - 32, y, 20 ) ;
						g.setClip( 0, 0, GAME_WIDTH, GAME_HEIGHT ) ;
					}
					else
					{
						if ( upgradeSelection == 0 && speedLevel == i )
							g.drawImage( images[34] , x - 2 , y - 2, 20 ) ;
						else
						{
							g.setClip( x, y ,  32 , 32 ) ;
							g.drawImage( images[33], x, y, 20 ) ;
							g.setClip( 0, 0, GAME_WIDTH, GAME_HEIGHT ) ;
						}
					}
					if ( i != 2 )
						g.drawImage( images[35], x + width + 3, y +(height >> 1) - 2, Graphics.LEFT | Graphics.VCENTER );
					x += width + 12 ;
				}
				
				startY = y + height + 4;
				x = GAME_WIDTH - ( width * 3 ) - 24 ;
				x >>= 1;
				ScrollHelper.drawText( 2, texts[74], centerX, startY, 17 );
				y = startY + gap + 2;
				for ( int i = 0; i < 3; i++ )
				{
					if ( armorLevel > i )
					{
						g.setClip( x, y ,  32 , 32 ) ;
						g.drawImage( images[33], x - ( 64), y, 20 ) ;
						g.setClip( 0, 0, GAME_WIDTH, GAME_HEIGHT ) ;
					}
					else
					{
						if ( upgradeSelection == 1 && armorLevel == i )
							g.drawImage( images[34], x - 2, y - 2, 20 );
						else
						{
							g.setClip( x, y ,  32 , 32 ) ;
							g.drawImage( images[33], x, y, 20 ) ;
							g.setClip( 0, 0, GAME_WIDTH, GAME_HEIGHT ) ;
						}
					}
					if ( i != 2 )
						g.drawImage( images[35], x + width + 3, y + ( height >> 1 ) - 2, Graphics.LEFT | Graphics.VCENTER );
					x += width + 12 ;
				}

				startY = y + height + 4 ;
				x = GAME_WIDTH - ( width * 3 ) - 24 ;
				x >>= 1;
				ScrollHelper.drawText( 2, texts[75], centerX, startY, 17 );
				y = startY + gap + 2;
				for ( int i = 0; i < 3; i++ )
				{
					if ( powerLevel > i )
					{
						g.setClip( x, y ,  32 , 32 ) ;
						g.drawImage( images[33], x - ( 32 * 3 ), y, 20 ) ;
						g.setClip( 0, 0, GAME_WIDTH, GAME_HEIGHT ) ;
					}
					else
					{
						if ( upgradeSelection == 2 && powerLevel == i )
							g.drawImage( images[34], x - 2, y - 2, 20 );
						else
						{
							g.setClip( x, y ,  32 , 32 ) ;
							g.drawImage( images[33], x, y, 20 ) ;
							g.setClip( 0, 0, GAME_WIDTH, GAME_HEIGHT ) ;
						}
					}
					if ( i != 2 )
						g.drawImage( images[35], x + width + 3, y + ( height >> 1 ) - 2, Graphics.LEFT | Graphics.VCENTER );
					x += width + 12 ;
				}
			}
		}

		else if ( currentScreen.style == 8 || currentScreen.style == 15 )
		{
			drawBackground();
			Image map = images[38];
			if ( map != null )
			{
				int mapX = GAME_WIDTH - map.getWidth() >> 1;
				int mapY = GAME_HEIGHT - map.getHeight() >> 1;
				g.drawImage( map, mapX, mapY, 20 );
				// Cleared levels get images[40], levels below unlockedLevel get images[39],
				// reachable ones get no marker, and the rest get the lock images[41]. The cursor
				// and the level number follow.
				for ( int i = 0; i < 12; i++ )
					if ( levelCleared[i] )
						g.drawImage( images[40], mapX + slotX[i], mapY + slotY[i], 3 );
					else if ( i < unlockedLevel )
						g.drawImage( images[39], mapX + slotX[i], mapY + slotY[i], 3 );
					else if ( i <= highestLevel + 1 || i == 0 && highestLevel == -1 )
						continue;
					else
						g.drawImage( images[41], mapX + slotX[i], mapY + slotY[i], 3 );

				g.drawImage( images[42], mapX + slotX[selectedSlot], mapY + slotY[selectedSlot], 3 );
				ScrollHelper.drawText( 2, texts[36] + " " + ( selectedSlot + 1 ), centerX, mapY + map.getHeight() + 8, 17 );
			}
		}

		else if ( currentScreen.style == 3 || currentScreen.style == 4 || currentScreen.style == 12 || currentScreen.style == 19 || currentScreen.style == 20 )
		{	
			drawBackground();
		}
		else if ( currentScreen.style == 17 )
		{
			g.setColor( COLOR_BLACK );
			g.fillRect( 0, 0, GAME_WIDTH, GAME_HEIGHT );
			g.drawImage( images[46] , centerX , 0 , 17 ) ;
			int startY = GAME_HEIGHT - images[46].getHeight() ;
			startY = ( startY < 82 ? 82 : startY ) ;
			drawPanel( g, GAME_HEIGHT - startY , startY );
		}
		else if ( currentScreen.style == 18 )
		{
			g.setColor( COLOR_BLACK );
			g.fillRect( 0, 0, GAME_WIDTH, GAME_HEIGHT );
			g.drawImage( images[47] , centerX , 0 , 17 ) ;
			int startY = GAME_HEIGHT - images[47].getHeight() ;
			startY = ( startY < 82 ? 82 : startY ) ;
			drawPanel( g, GAME_HEIGHT - startY , startY );
		}
		else if ( currentScreen.style == 126 )
		{
			drawGameBackground();
		}
		else
		{
			// Tiles images[8] across the top and stacks images[10] above images[9] at the bottom.
			int cloudWidth = images[8].getWidth();
			for ( int x = 0; x < GAME_WIDTH; x += cloudWidth )
				g.drawImage( images[8], x, 0, 20 );
			g.drawImage( images[9], centerX, GAME_HEIGHT, 33 );
			g.drawImage( images[10], centerX, GAME_HEIGHT - images[9].getHeight(), 33 );
		}
	}

	/**
	 * Draws a framed panel from y to the bottom of the screen. The caller passes the picture
	 * height as y: for a 200-pixel picture the panel starts at 200 and is 120 tall. The four
	 * 10-pixel corners are cut from images[30] at x offsets 0, 10, 20 and 30.
	 */
	private static void drawPanel( Graphics g, int y, int height )
	{
		g.setColor( 0x276FAD );
		g.fillRect( 0, y - 2, GAME_WIDTH, height + 2 );
		g.setColor( 0xAFDEFF );
		g.fillRect( 2, y, GAME_WIDTH - 4, height );
		g.setColor( 0x276FAD );
		g.fillRect( 4, y - 2, GAME_WIDTH - 8, 2);
		g.fillRect( 4, GAME_HEIGHT - 2, GAME_WIDTH - 8, 2);
		g.fillRect( 0, y + 4, 2, height );
		int cornerSize = 10;
		g.drawRegion( images[30], 0, 0, cornerSize, cornerSize, 0, 0, y - 2, 20 );
		g.drawRegion( images[30], cornerSize * 2, 0, cornerSize, cornerSize, 0, 0, GAME_HEIGHT - 10, 20 );
		g.drawRegion( images[30], cornerSize, 0, cornerSize, cornerSize, 0, 230, y - 2, 20 );
		g.drawRegion( images[30], cornerSize + (cornerSize * 2), 0, cornerSize, cornerSize, 0, 230, GAME_HEIGHT - 10, 20 );
	}

	/**
	 * Fills the screen and tiles images[18] down the left edge and images[19] down the right edge,
	 * as tall as images[18].
	 */
	private static void drawBackground()
	{
		int gap = images[18].getHeight() ;
		graphics.setColor( 0xF7F7F3 );
		graphics.fillRect( 0, 0, GAME_WIDTH, GAME_HEIGHT );
		for ( int y = 0; y < GAME_HEIGHT; y += gap )
		{
			graphics.drawImage( images[18], 0, y, 20 );
			graphics.drawImage( images[19], GAME_WIDTH, y, 24 );
		}
	}

	/**
	 * The operator page uses the striped or black background with its image at the bottom right.
	 * Game pages use grey with the game's picture centred. Arrows are drawn only when there is
	 * more than one link.
	 */
	private void drawGameBackground()
	{
		if ( selectedGame  == 3 )
		{
			if ( sfrOperator )
			{
				// The bands are 160 / 32 = 5 pixels tall and are drawn from the top and from the
				// bottom toward the middle. Each band adds 0x40000, raising red by 4, so the red
				// channel goes from 0x67 to 0xE3.
				int height = centerY / 32 ;
				graphics.setColor( 0xE72222 );
				graphics.fillRect( 0, 0, GAME_WIDTH, GAME_HEIGHT );

				int counter = 0x672222 ;
				// Draw lines:
				for ( int i = 0 ; i < 32 ; i++ )
				{
					graphics.setColor( counter ) ;
					graphics.fillRect( 0, i * height, GAME_WIDTH, height ) ;
					graphics.fillRect( 0, GAME_HEIGHT - height - i * height, GAME_WIDTH, height ) ;
					counter += 0x400 * 0x100;
				}
			}
			else
			{
				graphics.setColor( COLOR_BLACK );
				graphics.fillRect( 0, 0, GAME_WIDTH, GAME_HEIGHT );
			}

			if ( gameImages[3] != null )
				graphics.drawImage( gameImages[3], GAME_WIDTH - 4, GAME_HEIGHT - 20, 8 + 32 );
		}
		else
		{
			graphics.setColor( 0x808080 );
			graphics.fillRect( 0, 0, GAME_WIDTH, GAME_HEIGHT );
			graphics.drawImage( gameImages[selectedGame], centerX, centerY, 3 );
		}
		
		if ( multipleLinks )
		{
			if ( ++animFrame >= 8 )
				animFrame = 0;
			
			int y = 148;
			graphics.drawRegion( images[7], 0, 0, 13, 24, 0, 0 + ( animFrame >> 1 ), y, 20 );
			graphics.drawRegion( images[7], 13, 0, 13, 24, 0, 227 - ( animFrame >> 1 ), y, 20 );
		}
	}

	/**
	 * Any value of 0 or more shows the bar with 102400 as full: 51200 fills 100 of 200 pixels. A
	 * negative value hides it. Either way the screen is repainted at once.
	 */
	public static void setProgress( int progress )
	{
		if ( progress >= 0 )
		{
			progressVisible = true;
			progressWidth = (short) ( barWidth * progress / 102400 );
		}
		else
			progressVisible = false;

		repaintScreen();
	}

	/**
	 * '#' starts cheat entry, later keys are collected, and '*' checks the code: one code toggles
	 * the debug suffix, one unlocks every character and saves, and any other goes to the running
	 * level. Every key is then also recorded as normal input.
	 */
	public final void keyPressed( int key )
	{
		if ( ( key == KEY_CONFIRMATION ) && cheatEntry )
		{
			String cheat = cheatInput.toString();

			if ( cheat.equals( "28453" ) )
			{
				debugInfoShown = !debugInfoShown;
			}

			else if ( cheat.equals( "24277" ) )
			{
				// Unlock all characters
				for ( int index = 0; index < GameCanvas.unlockedCharacters.length; index++ )
					unlockedCharacters[index] = true;

				saveGame( 0 );
			} 

			else if ( game != null )
				// Pass on to the actual game!
				game.handleCheat( cheat );

			// Reset state:
			cheatEntry = false;
			cheatInput.setLength( 0 );
		}
		else if ( cheatEntry )
		{
			cheatInput.append( (char) key );
		}

		else if ( ( key == KEY_CHEAT_START ) && !cheatEntry )
		{
			cheatEntry = true;
		}

		keyMask = mapKeyCode( key );
		actionMask = mapKeyToAction( key );
		inputPending = true;
		keyIsUp = false;
		if ( state == STATE_GAME )
			game.pressKeys( keyMask, actionMask );
	}

	/**
	 * Only the level needs the release bits; menus just need keyIsUp to end scroll repeat.
	 */
	public final void keyReleased( int key )
	{
		if ( state == STATE_GAME )
			game.releaseKeys( mapKeyCode( key ), mapKeyToAction( key ) );
		keyIsUp = true;
	}

	/**
	 * Called back by a Menu when an item or soft key is chosen. The first switch acts on the
	 * screen's style; the second then applies the item's action code (1 exits, 3 abandons the
	 * level).
	 */
	public final void handleAction( Menu menu, MenuItem item )
	{
		Menu nextScreen;
		Menu screen ;
		switch ( menu.style )
		{
		// Language picker: stores the choice and ends the first loop in run().
		case 0:
			languageIndex = (byte) menu.selected;
			menu.reset();
			exitRequested = true;
			break;
		// Sound question: the right key turns music off. Otherwise music starts, and the item
		// value becomes volume / 25, so 75 shows as 3.
		case 1:
			if ( item.equals( menu.rightItem ) )
			{
				menu.reset();
				musicOn = false;
			}
			else
			{
				menu.reset();
				musicOn = true;

				SoundPlayer.play( 0, -1 );
				musicItem.value = (byte) ( SoundPlayer.getVolume() / 25 );
			}
			startTransition( mainMenu );
			break;
		case 2:
			if ( item.equals( startItem ) )
			{
				// A game is in progress, so a confirmation (style 10) comes before its progress is
				// reset.
				if ( unlockedLevel > 0 && unlockedLevel < 12 )
				{
					nextScreen = createMessageScreen( 0, 0, GAME_WIDTH, 26, null, null );
					nextScreen.style = 10;
					startTransition( nextScreen );
				}
				else
				{
					setTransition( false );
					currentScreen = createLevelIntro();
					setTransition( true );
				}
			}
			else if ( item.equals( continueItem ) )
			{
				// Continue restores the saved difficulty and character and resumes at
				// unlockedLevel.
				difficulty = pendingDifficulty;
				characterIndex = savedCharacter;
				level = unlockedLevel;
				startLevel();
				retrying = false;
			}
			else if ( item.equals( levelMapItem ) )
			{
				setTransition( false );
				currentScreen = createLevelMapScreen();
				setTransition( true );
			}
			else if ( item.equals( helpItem ) )
			{
				setTransition( false );
				currentScreen = createInfoScreen( (byte) 3 );
				setTransition( true );
			}
			else if ( item.equals( aboutItem ) )
			{
				setTransition( false );
				currentScreen = createInfoScreen( (byte) 4 );
				setTransition( true );
			}
			else if ( item.equals( optionsItem ) )
			{
				savedLanguage = languageIndex;
				languageItem.setEnabled( true );
				optionsMenu.layout();
				startTransition( optionsMenu );
			}
			else if ( item.equals( scoresItem ) )
			{
				// High score list: a title, a blank line, then five lines pairing text ids 85 to
				// 89 with the scores. Style 7 returns to the main menu.
				screen = new Menu( 0, 0, GAME_WIDTH, GAME_HEIGHT, 1 );
				MenuItem title = new MenuItem( (byte) 1, texts[24] );
				title.anchor = 0;
				screen.addItem( title );
				title = new MenuItem( (byte) 1, "" );
				screen.addItem( title );
				for ( int i = 0; i < highScores.length; i++ )
					screen.addItem( new MenuItem( 85 + i, highScores[i] ) );
				screen.rightItem = new MenuItem( (byte) 3, images[5] );
				screen.owner = this;
				screen.style = 7;
				screen.mode = 2;
				screen.layout();
				startTransition( screen );
			}
			else if ( item.equals( menuExitItem ) || item.equals( menu.rightItem ) )
			{
				// Exit confirmation: yes carries action 1, which sets exitRequested.
				screen = createMessageScreen( 0, 0, GAME_WIDTH, 12, mainMenu, mainMenu );
				screen.leftItem.action = 1;
				startTransition( screen );
			}
			else if ( item.equals( gmgItem ) )
			{
				// With a URL set, a confirmation (style 22) comes before it is opened; otherwise
				// the games screen opens.
				if ( gmgUrl != null && !gmgUrl.equals( "" ) )
				{
					screen = createMessageScreen( 0, 0, GAME_WIDTH, 43, null, null );
					screen.style = 22;
					startTransition( screen );
				}
				else
				{
					setTransition( false );
					currentScreen = createGamesScreen();
					setTransition( true );
				}
			}
			break;
		// Help and about return to wherever they were opened from: the main menu without a level,
		// the pause menu with one.
		case 3:
		case 4:
			if ( game == null )
			{
				setTransition( false );
				currentScreen = mainMenu;
				setTransition( true );
			}
			else
			{
				setTransition( false );
				currentScreen = pauseMenu;
				setTransition( true );
			}
			break;
		// Pause menu.
		case 5:
			if ( item.equals( resumeItem ) )
			{
				state = STATE_GAME;
				currentScreen = null;

				// A paused game gets track 5. Otherwise the track is chosen by level from
				// levelTracks, which covers levels 0 to 15.
				if ( GameScreen.paused )
					SoundPlayer.play( 5, -1 );
				else
					SoundPlayer.play( levelTracks[level], -1 );

				// Clears the level's input so a key or touch from the menu does not carry into
				// play.
				game.pressedKeys = 0;
				game.touchX = -1;
				game.touchY = -1;
				game.touchDown = false;
			}
			else if ( item.equals( helpItem ) )
			{
				setTransition( false );
				currentScreen = createInfoScreen( (byte) 3 );
				setTransition( true );
			}
			else if ( item.equals( optionsItem ) )
			{
				// The language cannot be changed while a level is loaded.
				languageItem.setEnabled( false );
				optionsMenu.layout();
				startTransition( optionsMenu );
			}
			else if ( item.equals( restartItem ) )
			{
				nextScreen = createMessageScreen( 0, 0, GAME_WIDTH, 12, null, null );
				nextScreen.style = 11;
				startTransition( nextScreen );
			}
			else if ( item.equals( quitItem ) )
			{
				// Quit confirmation: yes carries action 3, which releases the level and returns to
				// the main menu.
				nextScreen = createMessageScreen( 0, 0, GAME_WIDTH, 13, mainMenu, pauseMenu );
				nextScreen.leftItem.action = 3;
				startTransition( nextScreen );
			}
			else if ( item.equals( exitItem ) )
			{
				nextScreen = createMessageScreen( 0, 0, GAME_WIDTH, 82, pauseMenu, pauseMenu );
				nextScreen.leftItem.action = 1;
				startTransition( nextScreen );
			}
			break;
		// Options: the right soft key saves and goes back, and the logo is reloaded if the
		// language changed. Any other choice advances the option with the '6' key bit, the same
		// bit the loop treats as right.
		case 6:
			if ( item.equals( rightSoftKey ) )
			{
				// Back
				saveGame( 0 );

				if ( languageIndex != savedLanguage )
					loadLanguageLogo();
				if ( game != null )
				{
					startTransition( pauseMenu);
				}
				else
					startTransition( mainMenu );
			}
			else
			{
				MenuItem option = (MenuItem) menu.items.elementAt( menu.selected );
				option.activate( 0x4000 );

				handleOptionChange( option, option.value );
			}
			break;
		case 7 :
			startTransition( mainMenu );
			break ;
		// Level map: choosing a slot replays that level as a retry, starting from character
		// selection.
		case 8:
			if ( item.equals( menu.rightItem ) )
			{
				setTransition( false );
				currentScreen = mainMenu;
				images[38] = null;
				setTransition( true );
			}
			else
			{
				level = selectedSlot;
				setTransition( false );
				images[38] = null;
				characterIndex = 0;
				updateCharacterScreen( characterIndex );
				currentScreen = characterScreen;
				setTransition( true );

				retrying = true;
			}
			break;

		// Confirmed new game: resets the playthrough fields but keeps unlocks and high scores,
		// saves, and shows the intro.
		case 10:
			if ( item.equals( menu.rightItem ) )
			{
				startTransition( mainMenu );
				break;
			}
			setTransition( false );
			upgradesDone = false;
			unlockedLevel = -1;
			score = 0;
			level = 0;
			speedLevel = 0;
			armorLevel = 0;
			powerLevel = 0;
			continueItem.setEnabled( false );
			mainMenu.layout();
			saveGame( 0 );

			currentScreen = createLevelIntro();
			setTransition( true );

			break;
		// Restart confirmation: state 9 makes the next frame rebuild the level.
		case 11:
			if ( item.equals( menu.rightItem ) )
			{
				startTransition( pauseMenu );
				break;
			}
			state = STATE_RESET_LEVEL;
			break;
		// Level summary. level already points at the next level here. Values 3, 6 and 9 open the
		// upgrade screen, 12 (all map levels done) shows the result, and anything else shows the
		// level start map.
		case 12:
			if ( item.equals( menu.rightItem ) )
			{
				SoundPlayer.play( 0, -1 );
				startTransition( mainMenu );
				break;
			}
			else
				if ( level != 3 &&  level != 6 && level != 9 )
				{
					if ( level >= 12 )
					{
						// The score goes in front of the first lower entry and the rest shift
						// down. For example, 600 into 900, 500, 300, 0, 0 gives 900, 600, 500,
						// 300, 0. An equal score does not displace an entry.
						unlockedLevel = level;
						currentScreen = createLevelResult();
						// Update high scores:
						for ( int i = 0; i < 5; i++ )
							if ( score > highScores[i] )
							{
								// Shift scores, forget about the last:
								for ( int j = 5; --j > i; )
									highScores[j] = highScores[j - 1];

								highScores[i] = score;
								break;
							}
						saveGame( 0 );
					}
					else
					{
						setTransition( false );
						loadLevelMap();
						currentScreen = levelStartScreen;
						setTransition( true );
					}
				}
				else
				{
					// The explanation text is added the first time; later, no selection is set, so
					// the grid is active at once.
					setTransition( false );
					if ( !upgradesDone )
					{
						upgradeScreen.addTyped( (byte) 2, ScrollHelper.wrapText( texts[76], 208, 1 ) );
						upgradeScreen.layout();
					}
					else
						upgradeScreen.selected = -1;
	
					currentScreen = upgradeScreen;
					setTransition( true );
				}
			break;
		// Character screen: back returns to the map on a retry or to the main menu otherwise;
		// confirm opens the difficulty menu.
		case 13:
			if ( item.equals( menu.rightItem ) )
			{
				// Back
				setTransition( false );
				menu.leftItem.setEnabled( true );
				if ( retrying )
				{
					loadLevelMap();
					currentScreen = createLevelMapScreen();
				}
				else
					currentScreen = mainMenu;
				setTransition( true );
			}
			else
			{
				setTransition( false );
				currentScreen = difficultyMenu;
				setTransition( true );
			}
			break;
		// Locked difficulties ignore the confirm. A new game resets and saves the playthrough with
		// this difficulty and character, then shows the start map. A retry starts the level
		// directly.
		case 14:
			if ( item.equals( menu.rightItem ) )
			{
				setTransition( false );
				currentScreen = characterScreen;
				setTransition( true );
			}
			else
			{
				if ( unlockedDifficulty[difficultyMenu.selected] )
				{
					difficulty = (byte) difficultyMenu.selected;
					if ( !retrying )
					{
						// Only save progress here when starting a new game
						setTransition( false );
						pendingDifficulty = difficulty;
						upgradesDone = false;
						unlockedLevel = -1;
						score = 0;
						level = 0;
						speedLevel = 0;
						armorLevel = 0;
						powerLevel = 0;
						savedCharacter = characterIndex;
						saveGame( 0 );
						loadLevelMap();
						currentScreen = levelStartScreen;
						setTransition( true );
					}
					else
						startLevel();
				}
			}
			break;
		// Level start map: back drops the map image and restarts the menu music.
		case 15:
			if ( item.equals( menu.rightItem ) )
			{
				setTransition( false );
				images[38] = null;
				currentScreen = mainMenu;
				SoundPlayer.play( 0, -1 );
				setTransition( true );
			}
			else
				startLevel();
			break;
		// The first confirm only dismisses the explanation text. The next one buys the selected
		// upgrade, saves, and defers startLevel by 10 frames so the grid stays visible for a
		// moment.
		case 16:
			if ( !upgradeScreen.items.isEmpty() )
			{
				upgradeScreen.items.removeAllElements();
				upgradeScreen.layout();
				upgradesDone = true;
				break;
			}
			if ( item.equals( menu.leftItem ) )
			{
				if ( upgradeSelection == 0 )
					speedLevel++;
				else if ( upgradeSelection == 1 )
					armorLevel++;
				else if ( upgradeSelection == 2 )
					powerLevel++;
				saveGame( 0 );
				actionTimer = 10;
				pendingAction = 2;
			}
			break;
		// Intro finished: a new game starts, so every cleared flag is reset.
		case 17:
			retrying = false;
			setTransition( false );

			images[46] = null;
			characterIndex = 0;
			updateCharacterScreen( characterIndex );
			currentScreen = characterScreen;
			
			for ( int index = 0; index < levelCleared.length; index++ )
				levelCleared[index] = false;
			setTransition( true );
			break;
		// Result screen: shows the final score (style 19), which then leads to the reward screen.
		case 18:
			setTransition( false );
			images[47] = null;
			screen = new Menu( 0, 0, GAME_WIDTH, GAME_HEIGHT, -1 );
			MenuItem title = new MenuItem( (byte) 1, texts[90] );
			title.anchor = 32;
			screen.addItem( title );
			title = new MenuItem( (byte) 1, String.valueOf( score ) );
			title.anchor = 32;
			screen.addItem( title );
			screen.leftItem = new MenuItem( (byte) 3 , images[3] );
			screen.owner = this;
			screen.wrap = false;
			screen.style = 19;
			screen.layout();
			screen.scrollY = GAME_HEIGHT - screen.contentHeight >> 1;
			currentScreen = screen;
			setTransition( true );
			break;
		case 19:
			setTransition( false );
			currentScreen = createRewardScreen();
			setTransition( true );
			break;
		case 20:
			setTransition( false );
			currentScreen = createRewardScreen();
			setTransition( true );
			break;

		// Failure message: the right key gives up and returns to the main menu; the other retries
		// the same level.
		case 21:
			if ( item.equals( menu.rightItem ) )
			{
				game = null;
				startTransition( mainMenu );
			}
			else
				startLevel();
			break;
		// URL confirmation: opening it also ends the game loop.
		case 22:
			if ( item.equals( menu.rightItem ) )
			{
				startTransition( mainMenu );
			}
			else
			{
				SoundPlayer.stop();
				openUrl( gmgUrl );
			}
			break;
		// Games screen: back frees the game images; confirm opens the selected link and ends the
		// loop.
		case 126:
			if ( item.equals( menu.rightItem ) ) // back
			{
				setTransition( false );

				gameImages[0] = null;
				gameImages[1] = null;
				gameImages[2] = null;
				gameImages[3] = null;
				gameImages[4] = null;
				currentScreen = mainMenu;
				setTransition( true );
			}
			else
			{
				SoundPlayer.stop();

				openUrl( gameLinks[selectedGame] );
			}
			break;
		default:
			break;
		}

		// Item actions run after the screen handling above, so a quit confirmation first switches
		// screens and then releases the level.
		switch ( item.action )
		{
		case 1:
			exitRequested = true;
			break;
		case 2:
			break;
		case 3:
			game.releaseLevel( true, true );
			game = null;
			loadLevelImages();
			SoundPlayer.play( 0, -1 );
			break;
		}
	}

	/**
	 * Music value n sets volume 25 n (2 gives 50), and 0 turns music off; the menu track starts
	 * only when no level is loaded. A language change reloads the strings and rebuilds every
	 * text-based screen. The music item is recreated, so its value is restored by hand.
	 */
	public final void handleOptionChange( MenuItem item, int index )
	{
		if ( item.equals( musicItem ) )
		{
			boolean oldMusicOn = musicOn;
			if ( index > 0 )
			{
				SoundPlayer.setVolume( index * 25 );
				musicOn = true;
			}
			else
				musicOn = false;
			if ( musicOn && !oldMusicOn )
			{
				if ( game == null )
					SoundPlayer.play( 0, -1 );
			}
			else if ( !musicOn && oldMusicOn )
				SoundPlayer.stop();
		}
		else if ( item.equals( vibrationItem ) )
		{
			vibrationEnabled = index != 0;
			if ( vibrationEnabled )
				Main.vibrate( 500 );
			else
				Main.vibrate( 0 );
		}

		if ( item.equals( languageItem ) )
		{
			byte musicIndex = musicItem.value;
			byte oldIndex = languageIndex;
			languageIndex = (byte) index;
			byte languageFamily = languageData[languageIndex];
			byte previousFamily = languageData[oldIndex];
			// The charset is reset only when the new or old language uses charset 10 or 11.
			if ( languageFamily == 10 || languageFamily == 11 || previousFamily == 10 || previousFamily == 11 )
				ScrollHelper.setCharset( languageFamily );
			loadStrings();
			optionsMenu.items.removeAllElements();
			buildOptionsMenu();
			buildInfoScreen();
			musicItem.value = musicIndex;
			loadGmgLinks();

			mainMenu.layout();
		}
	}
	
	/**
	 * Defaults for a first launch: no progress or high scores, only character 0 and difficulties 0
	 * and 1 unlocked, and no upgrades.
	 */
	private static void resetProgress()
	{
		level = 0;
		score = 0;
		for ( int index = 0; index < 5; index++ )
			highScores[index] = 0;
		unlockedCharacters[0] = true;
		unlockedCharacters[1] = false;
		unlockedCharacters[2] = false;
		unlockedDifficulty[0] = true;
		unlockedDifficulty[1] = true;
		unlockedDifficulty[2] = false;
		speedLevel = 0;
		armorLevel = 0;
		powerLevel = 0;

		for ( int i = 0; i < levelCleared.length; i++ )
			levelCleared[i] = false;

		upgradesDone = false;
	}

	/**
	 * Opening with create set makes the store if needed; only an existing record counts as a save.
	 */
	private static boolean hasSavedGame()
	{
		boolean result = false;
		try
		{
			RecordStore store = RecordStore.openRecordStore( saveSlotNames[0], true );
	
			if ( store.getNumRecords() > 0 )
				result = true;
			
			store.closeRecordStore();
			return result;
		}
		catch ( Exception rmsError )
		{
			return false;
		}
	}
	
	/**
	 * Serialises the settings and the playthrough in a fixed order that loadGame reads back field
	 * for field: six bytes, the score, five high scores, difficulty, six flags, three upgrade
	 * levels, twelve cleared flags, the upgradesDone flag and the character, 54 bytes in all.
	 * Errors are absorbed.
	 */
	private static void saveGame( int slot )
	{
		ByteArrayOutputStream bas = null;
		byte[] saveData = null;
		try
		{
			bas = new ByteArrayOutputStream( 150 );
			DataOutputStream stream = new DataOutputStream( bas );
			stream.writeByte( languageIndex );
			stream.writeByte( SoundPlayer.getVolume() );
			stream.writeByte( SoundPlayer.soundMode );
			stream.writeBoolean( vibrationEnabled );
			stream.writeByte( unlockedLevel );
			stream.writeByte( highestLevel );

			stream.writeInt( score );

			for ( int index = 0; index < 5; index++ )
				stream.writeInt( highScores[index] );

			stream.writeByte( pendingDifficulty );

			for ( int index = 0; index < 3; index++ )
				stream.writeBoolean( unlockedCharacters[index] );

			for ( int index = 0; index < 3; index++ )
				stream.writeBoolean( unlockedDifficulty[index] );

			stream.writeByte( speedLevel );
			stream.writeByte( armorLevel );
			stream.writeByte( powerLevel );
			for ( int index = 0; index < levelCleared.length; index++ )
				stream.writeBoolean( levelCleared[index] );
			stream.writeBoolean( upgradesDone );
			stream.writeByte( savedCharacter );
			stream.close();
			bas.close();
			saveData = bas.toByteArray();
		}
		catch ( Exception rmsError )
		{
		}
		
		if ( saveData != null )
		{
			try
			{
				RecordStore store = RecordStore.openRecordStore( saveSlotNames[0], true );
	
				// The first save adds record 1; later ones overwrite it.
				if ( store.getNumRecords() == 0 )
					store.addRecord( saveData, 0, saveData.length );
				else
					store.setRecord( 1, saveData, 0, saveData.length );
				
				store.closeRecordStore();
			}
			catch ( Exception rmsError )
			{
			}
		}
	}
	
	/**
	 * Reads the record into a 150-byte buffer. If it cannot be read, the buffer stays zero and
	 * every field loads as 0 or false. level is set to unlockedLevel so Continue resumes there.
	 */
	private static void loadGame( int slot )
	{
		DataInputStream stream = null;
		
		byte[] data = new byte[150];
		try
		{
			RecordStore store = RecordStore.openRecordStore( saveSlotNames[0], true );
			store.getRecord( 1, data, 0 );
			store.closeRecordStore();
		}
		catch ( Exception rmsError )
		{
		}
		
		try
		{
			stream = new DataInputStream( new ByteArrayInputStream( data ) );
			languageIndex = stream.readByte();

			{
				SoundPlayer.setVolume( stream.readByte() );
				SoundPlayer.soundMode = stream.readByte();
			}
			vibrationEnabled = stream.readBoolean();
			unlockedLevel = stream.readByte();
			highestLevel = stream.readByte();
			level = unlockedLevel;
			score = stream.readInt();
			for ( int i = 0; i < 5; i++ )
				highScores[i] = stream.readInt();
			pendingDifficulty = stream.readByte();
			for ( int index = 0; index < 3; index++ )
				unlockedCharacters[index] = stream.readBoolean();
			for ( int index = 0; index < 3; index++ )
				unlockedDifficulty[index] = stream.readBoolean();
			speedLevel = stream.readByte();
			armorLevel = stream.readByte();
			powerLevel = stream.readByte();
			for ( int index = 0; index < levelCleared.length; index++ )
				levelCleared[index] = stream.readBoolean();
			upgradesDone = stream.readBoolean();
			savedCharacter = stream.readByte();
		}
		catch ( Exception e )
		{
		}
	}
	
	/**
	 * Blocks for about 240 ms: eight repaints 30 ms apart, each moving fadeStep one step in
	 * drawFade, while the level keeps updating if one is running. Callers use it in pairs: fade
	 * out, change the screen, fade in. No repaint should come between the two, since the overlay
	 * is gone once the fade-out ends. A negative delay makes sleep throw, and the catch absorbs
	 * it.
	 */
	private void setTransition( boolean fadeIn )
	{
		if ( fadeIn )
		{
			fadingIn = true;
			fadingOut = false;
			fadeStep = 0;
		}
		else
		{
			fadingOut = true;
			fadingIn = false;
			fadeStep = 7;
		}
		for ( int i = 0; i < 8; i++ )
		{
			if ( this.state == STATE_GAME && this.game != null )
			{
				this.game.update();
				if ( this.game != null )
					this.game.restoreKeys();
			}

			long startTime = System.currentTimeMillis();
			repaintScreen();
			int delay = (int) ( 30 - ( System.currentTimeMillis() - startTime ) );

			try
			{
				Thread.sleep( delay );
			}
			catch ( Exception e )
			{
			}
		}

		if ( fadeIn )
		{
			if ( this.state == STATE_GAME && this.game != null )
			{
				this.game.update();
				if ( this.game != null )
					this.game.restoreKeys();
			}

			repaintScreen();
		}
	}
	
	/**
	 * Fading in paints solid black at step 0, then tiles of alpha 224 down to 32 for steps 1 to 7,
	 * and stops after step 7. Fading out runs the same steps backwards and ends on solid black.
	 * The 16-pixel tiles run from (224, 304) to (0, 0) and cover exactly 240 x 320.
	 */
	private static void drawFade( Graphics graphics )
	{
		if ( fadingIn || fadingOut )
		{
			if ( fadeStep == 0 )
			{
				graphics.setColor( COLOR_BLACK );
				graphics.fillRect( 0, 0, GAME_WIDTH, GAME_HEIGHT );
			}
			else
			{
				for ( int y = GAME_HEIGHT - 16; y > -16; y -= 16 )
					for ( int x = GAME_WIDTH - 16; x > -16; x -= 16 )
						graphics.drawRGB( fadePalettes[fadeStep - 1], 0, 16, x, y, 16, 16, true );
			}

			fadeStep += fadingIn ? 1 : -1;

			if ( fadeStep >= 8 || fadeStep < 0 )
			{
				fadingIn = false;
				fadingOut = false;
			}
		}
	}

	/**
	 * Asks the platform to open the URL, then ends the game loop whether or not the request
	 * succeeded.
	 */
	private void openUrl( String url )
	{
		try
		{
			midlet.platformRequest( url );
		}
		catch ( Exception platformError )
		{
		}
		exitRequested = true;
	}
	
	/**
	 * The soft keys (-6, -7) return no action, so they act only through keyMask. Other keys go
	 * through getGameAction.
	 */
	private int mapKeyToAction( int key )
	{
		if ( key == -6 || key == -7 )
			return 0; 

		int result;
		try
		{
			result = getGameAction( key );
		}
		catch ( Exception getGameActionError )
		{
			return 0;
		}
		switch ( result )
		{
		case UP:
			return 16;

		case LEFT:
			return 64;

		case RIGHT:
			return 128;

		case DOWN:
			return 32;

		case FIRE:
			return 8;
		}
		return 0;
	}

	/**
	 * Maps soft keys to 2 and 4 and the digit keys to bits 0x100 ('0') through 0x20000 ('9').
	 * Other keys give 0.
	 */
	private static int mapKeyCode( int key )
	{
		switch ( key )
		{
		case -6: 
			return 2;
		case -7: 
			return 4;

		case KEY_CHEAT_START: 
			return 0x40000; 
		case KEY_CONFIRMATION: 
			return 0x80000; 
		case '0':
			return 0x100;
		case '1':
			return 0x200;
		case '2':
			return 0x400;
		case '3':
			return 0x800;
		case '4':
			return 0x1000;
		case '5':
			return 0x2000;
		case '6':
			return 0x4000;
		case '7':
			return 0x8000;
		case '8':
			return 0x10000;
		case '9':
			return 0x20000;

		default:
			return 0;
		}
	}
	
	/**
	 * On the keypad, taps map to keys. Elsewhere a top-left press arms the cheat button, corner
	 * and bottom-band taps act as soft keys, and the position is stored for the loop and passed on
	 * to the level or the screen.
	 */
	public final void pointerPressed( int x, int y )
	{
		if ( state == STATE_CHEAT_KEYPAD )
		{
			int buttonHeight = 20 + smallFont.getHeight() ;

			if ( y < buttonHeight )
				return;

			int buttonWidth = getWidth() / 3 ;

			/** Cheat keypad layout:
			*
			*  1  2  3
			*  4  5  6
			*  7  8  9
			*  Ok 0  Clear
			*/

			int top = buttonHeight ;
			buttonHeight = ( getHeight() - top ) / 4 ;

			// Example on a 240 x 320 screen with the grid starting at 36: rows are 71 pixels tall
			// and columns 80 wide, so a tap at (100, 150) gives row 1 and column 1, index 4, which
			// appends '5'. Indexes 0 to 8 are digits 1 to 9, 9 is Ok, 10 is '0' and 11 is Clear.
			int buttonIndex = Math.min( 4 , ( y - top ) / ( buttonHeight ) ) * 3 + Math.min( 3 , x / buttonWidth ) ;

			if ( buttonIndex < 9 )
			{
				cheatCode.append( (char) ( buttonIndex + 0x31 ) ) ;
			}
			else if ( buttonIndex == 10 )
			{
				cheatCode.append( '0' ) ;
			}
			else if ( buttonIndex == 11 )
			{
				if ( cheatCode.length() > 0 )
					cheatCode.deleteCharAt( cheatCode.length() - 1 ) ;
			}
			else if ( buttonIndex == 9 )
			{
				state = stateBeforeCheat ;
				
				cheatEntry = true ;
				// Copy cheat code to the reserved input:
				cheatInput.setLength( 0 ) ; cheatInput.append( cheatCode ) ;
				
				// Replays the confirm key with cheatEntry set, so keyPressed checks the code as if
				// it had been typed.
				keyPressed( KEY_CONFIRMATION ) ;
			}

			return ;
		}
		// Arms only on a press in the top-left 44-pixel square; a second press there disarms it.
		if ( cheatButtonArmed || x >= 44 || y >= 44 )
			cheatButtonArmed = false ;
		else
			cheatButtonArmed = true ;
		pointerHandled = false;

		// During play, only the top-left 50-pixel square acts, as the pause soft key. In menus,
		// the bottom band below y 270 acts as the left soft key (x below 50) or the right one (x
		// from 190).
		if ( state == STATE_GAME && ( game.state < 32 || game.state == 45 ) )
		{
			if ( x >= 0 && x < 50 && y >= 0 && y < 50 )
				keyPressed( -6 );
		}
		else if ( y > 270 && y < GAME_HEIGHT )
			if ( x >= 0 && x < 50 )
				keyPressed( -6 );
			else if ( x < GAME_WIDTH && x >= 190 )
				keyPressed( -7 );
		touchX = x;
		touchY = y;

		if ( state == STATE_GAME )
			game.pointerPressed( x, y );
		else if ( currentScreen != null && currentScreen.style != 31 )
			currentScreen.handlePointer( x, y );
	}

	/**
	 * Releasing in the top-right 44-pixel square while armed opens the keypad and remembers the
	 * state to return to.
	 */
	public final void pointerReleased( int x, int y )
	{
		if ( cheatButtonArmed && x > this.getWidth() - 44 && y < 44 )
		{
			cheatButtonArmed = false ;
			cheatCode.setLength( 0 ) ;
			
			stateBeforeCheat = state ;
			state = STATE_CHEAT_KEYPAD ;
			
			return;
		}
		else
			cheatButtonArmed = false ;
		if ( state == STATE_GAME )
			game.pointerReleased();
		else if ( currentScreen != null && currentScreen.style != 31 )
			currentScreen.resetDrag();
		touchX = -1;
		touchY = -1;
	}

	/**
	 * Drags in the bottom soft-key band are ignored in menus.
	 */
	public final void pointerDragged( int x, int y )
	{
		if ( state == STATE_GAME )
			game.pointerDragged( x, y );
		else if ( currentScreen != null )
		{
			if ( y > 270 )
				return;
			if ( currentScreen.style != 31 )
				currentScreen.handleDrag( x, y );
		}
		touchX = x;
		touchY = y;
	}
	
	/**
	 * Advances the 48-bit seed and returns its top bits bits. With 31 the result is never
	 * negative.
	 */
	private static int nextRandom( int bits )
	{
		randomSeed = ( MULT * randomSeed + INCR ) & MOD;
		return (int) ( randomSeed >>> ( 48 - bits ) );
	}
	
	public static int nextRandomBits( int bits )
	{
		return nextRandom( bits );
	}
	
	/**
	 * For min 3 and max 5, a non-negative 31-bit value mod 3 gives 0 to 2, so the result is 3 to
	 * 5.
	 */
	public static int randomInRange( int min, int max )
	{
		return min + nextRandom( 31 ) % ( max - min + 1 );
	}
	
	/**
	 * Bit-by-bit integer square root that returns the floor. For n = 10, b falls to 4: the first
	 * step leaves x = 6 and s = 4, and the second leaves x = 1 and s = 3, so it returns 3. Zero
	 * and negative n return 0.
	 */
	public static int isqrt( int n )
	{
		int x = n, s = 0;
		int b = 1 << 30; 
	
		while ( b > n )
		{
			b >>= 2;
			if ( b == 0 )
				return 0;
		}

		while ( b != 0 )
		{
			if ( x >= s + b )
			{
				x -= s + b;
				s += ( b << 1 );
			}
			s >>= 1;
			b >>= 2;
		}
		return s;
	}
	
	/**
	 * Shows the loading screen (style 9) with an empty bar, builds the GameScreen, then switches
	 * to play and starts the level's track. It blocks until loading is done. If the app was hidden
	 * meanwhile, the pause info screen opens instead.
	 */
	private void startLevel()
	{
		// Keeps the hidden flag only if the info screen is already up when loading starts.
		if ( currentScreen != infoScreen )
			screenChanged = false;
		// Extra levels start without a fade-out.
		if ( level < 12 )
			setTransition( false );
		Menu screen;
		images[38] = null;

		screen = new Menu( 0, 0, GAME_WIDTH, GAME_HEIGHT, 1 );
		MenuItem header ;
		if ( level > 11 )
			header = new MenuItem( (byte) 0, "" ) ;
		else
			header = new MenuItem( (byte) 0, texts[36] + " " + (level + 1) ) ;
		header.setSecondText( texts[34] );
		screen.addItem( header );

		screen.style = 9;
		screen.owner = this;
		screen.layout();
		screen.scrollY = ( GAME_HEIGHT - screen.contentHeight >> 1 )
				- images[1].getHeight();
		currentScreen = screen;
		state = STATE_MENU;

		SoundPlayer.stop();
		progressVisible = true;
		progressWidth = 0;
		setTransition( true ); 

		// The portraits are not needed during play; loadLevelImages brings them back after the
		// level.
		images[15] = null;
		images[16] = null;
		images[17] = null;

		game = new GameScreen( this );
		
		game.initLevel( GAME_WIDTH );
		
		setTransition( false ); 

		state = STATE_GAME;
		currentScreen = null;
		previousScreen = null;
		// screenChanged is still true only if the app was hidden and not shown again during
		// loading. The fade is then cancelled and hideNotify opens the pause menu behind the info
		// screen.
		if ( !screenChanged )
		{
			progressVisible = false;
			SoundPlayer.play( levelTracks[level], -1 );
			setTransition( true ); 
		}
		else
		{
			fadeStep = 0;
			fadingIn = false;
			fadingOut = false;
			hideNotify();
			progressVisible = false;
		}
		screenChanged = false;
	}

	/**
	 * Releases the level, then follows the route between map and extra levels. Entering an extra
	 * level starts it at once on success. A success at map level 4, or on returning from extra
	 * level 12 to 5, is recorded (unless retrying) and shown with a score summary. A failure
	 * offers a retry.
	 */
	public final void finishLevel( boolean success )
	{
		setTransition( false );
		
		game.releaseLevel( true, true );
		
		SoundPlayer.stop();
		
		int old = level ;

		// Levels 3, 5, 7 and 9 lead to the extra levels 12-15 and back
		if ( level < 12 )
		{
			// For example, finishing level 5 leads to extra level 12, and finishing 12 returns to
			// 5, which is then recorded as done and moves on to 6.
			if ( level == 3 )
				level = 15 ;
			else if ( level == 5 )
				level = 12 ;
			else if ( level == 7 )
				level = 14 ;
			else if ( level == 9 )
				level = 13 ;
		}
		else 
		{
			if ( level == 12 )
				level = 5 ;
			else if ( level == 13 )
				level = 9 ;
			else if ( level == 14 )
				level = 7 ;
			else if ( level == 15 )
				level = 3 ;
		}

		if ( level >= 12 )
		{
			if ( success )
			{
				state = STATE_NEXT_LEVEL;
				game = null;
				return;
			}

			// A failed extra level keeps level at the extra index so the retry replays it.
			level = old ;			
			state = STATE_MENU;
			currentScreen = createMessageScreen( 0, 0, GAME_WIDTH, 91, null, null );

			currentScreen.style = 21;

			loadLevelImages();
			return;
		}
		else if ( success && !retrying )
		{
			// A level counts as cleared only when everything in it was collected.
			levelCleared[level] = GameScreen.isAllCollected() ;
			if ( level > highestLevel )
			{
				highestLevel = level;
				if ( highestLevel >= 12 )
					highestLevel = 11;
			}

			// Moving past 11 ends the playthrough, so Continue is turned off; otherwise Continue
			// resumes at the next level.
			level++ ; 
			if ( level >= 12 )
				continueItem.setEnabled( false );
			else
			{
				continueItem.setEnabled( true );
				unlockedLevel = level;
			}

			mainMenu.layout();
			saveGame( 0 );
		}

		state = STATE_MENU;

		if ( success )
		{
			Menu menu = new Menu( 0, 0, GAME_WIDTH, GAME_HEIGHT, -1 );
			MenuItem title = new MenuItem( (byte) 1, texts[66] );
			title.anchor = 0;
			menu.addItem( title );
			title = new MenuItem( (byte) 1, "" );
			menu.addItem( title );
			// Summary lines: 500 per coin and 2500 per gem, 1000 per star, 5000 per round won, and
			// 10000 when everything was collected. Ten coins and two gems give 10000. The total
			// added to score comes from game.getScore().
			int coins = GameScreen.coinCount * 500 + GameScreen.gemCount * 2500;
			int bonus = GameScreen.starCount * 1000;
			int lives = GameScreen.roundsWon * 5000;
			int streak = GameScreen.isAllCollected() ? 10000 : 0;
			menu.addItem( new MenuItem( 62, coins ) );
			menu.addItem( new MenuItem( 63, bonus ) );
			menu.addItem( new MenuItem( 64, lives ) );
			menu.addItem( new MenuItem( 65, streak ) );

			int total = game.getScore();
			score += total;
			if ( !retrying )
				menu.addItem( new MenuItem( 33, score ) );
			MenuItem left = new MenuItem( (byte) 3, images[3] );
			MenuItem right = new MenuItem( (byte) 3, images[5] );
			left.submenu = null;
			right.submenu = null;
			// A retry only offers back (right key) and shows no running total; a normal run offers
			// continue (left key).
			if ( retrying )
				menu.rightItem = right;
			else
				menu.leftItem = left;
			menu.owner = this;
			menu.style = 12;
			menu.layout();
			menu.scrollY = GAME_HEIGHT - menu.contentHeight >> 1;

			currentScreen = menu;
		}
		else
		{
			level = old ;
			currentScreen = createMessageScreen( 0, 0, GAME_WIDTH, 91, null, null );
			currentScreen.style = 21;
		}
		game = null;
		loadLevelImages();
		setTransition( true ); 
	}

	/**
	 * Starts the alpha ramp: the loop fades the current screen down, swaps in this screen at alpha
	 * 0 and fades back up, all without blocking.
	 */
	private void startTransition( Menu screen )
	{
		transitionScreen = screen;
		transitionDown = true;
		transitionActive = true;
		transitionAlpha = 255;
	}

	/**
	 * Loops because skip may skip fewer bytes than asked.
	 */
	public static final void skipBytes(DataInputStream in, int n)
	  {
	    try
	    {
	      while (n > 0)
	        n -= in.skip(n);
	    }
	    catch (Throwable ex)
	    {
	      throw GameCanvas.<RuntimeException>rethrow(ex);
	    }
	  }

	  /**
	   * Fills len bytes starting at pos, calling read until all have arrived.
	   */
	  public static final void readFullyAt(DataInputStream in, byte[] b, int pos, int len)
	  {
	    try
	    {
	      while (len > 0)
	      {
	        int c = in.read(b, pos, len);
	        len -= c;
	        pos += c;
	      }
	    }
	    catch (Throwable ex)
	    {
	      throw GameCanvas.<RuntimeException>rethrow(ex);
	    }
	  }

	  /**
	   * Fills the whole array, calling read until all of it has arrived.
	   */
	  public static final void readFully(DataInputStream in, byte[] b)
	  {
	    try
	    {
	      int len = b.length;
	      int pos = 0;
	      while (len > 0)
	      {
	        int c = in.read(b, pos, len);
	        len -= c;
	        pos += c;
	      }
	    }
	    catch (Throwable ex)
	    {
	      throw GameCanvas.<RuntimeException>rethrow(ex);
	    }
	  }

	  // Rethrows any exception without declaring it
	  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	  {
	    // The unchecked cast is erased, so the original Throwable, even a checked one, is thrown
	    // unchanged. Callers write throw in front of the call only to satisfy the compiler.
	    throw (T) thrown;
	  }
}
