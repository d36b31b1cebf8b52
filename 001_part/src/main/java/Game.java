/*
 * Runs a MIDP falling-block game in which flat pieces drop into a 5 by 5 by 6 well, slide, take
 * quarter turns about three axes, and fill layers that clear when complete. The same code also
 * runs the loader, the menus, the text screens, a nick-entry dialog, and all resource, font and
 * record store work. All state is static and shared. The entry points drawScreen, handleKey,
 * handleSoftKey and tickScreen first route to the dialog while dialogState is non-zero, and
 * otherwise by screenState: 1 is the loader, 2 is the screen picked by screenId, and 3 is the
 * game, where tickGameMode runs banners or the block physics. Settings, high scores and a running
 * game live in three record stores; the game is written in destroyApp and read back in startApp.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The three lifecycle methods are the only instance methods. All other logic and all state are
 * static, and the constructor publishes the instance through midlet.
 */
public final class Game extends MIDlet {
	
	// Platform
	private static Random random = new Random();
	/**
	 * Set by the constructor. quitApp and vibrate reach the running instance through it, so both
	 * need the MIDlet to exist first.
	 */
	public static Game midlet;

	// Game objects
	public static GameScreen screen;
	
	// Screen
	private static int screenState;
	
	// Dialog
	private static int dialogState;
	
	// Music
	private static Player[] musicPlayers;
	/**
	 * Index of the player that playTrack started last. It is 0 until the first call. playTrack
	 * sets it to -1 before each start, so a start that throws leaves -1 and the next call
	 * deallocates nothing.
	 */
	private static int currentTrack;
	
	// Images
	private static int[] imageInfo = new int[24];
	/**
	 * Eight image slots. imageInfo keeps three entries per slot. Entries 0 to 7 hold the state: 0
	 * is not loaded, -1 is a blank canvas from loadImageSized, and any other value is the first
	 * four bytes read from the resource. Entries 8 to 15 hold the width and 16 to 23 the height.
	 */
	private static Image[] images = new Image[8];
	/**
	 * The Graphics last returned by getImageGraphicsBound, and the slot it draws into.
	 */
	private static Graphics drawTarget;
	private static int drawImageIndex;
	
	// Fonts
	private static int[] fontInfo = new int[15];
	/**
	 * fontInfo keeps five groups of three, one entry per font slot 0 to 2: the kind at 0 to 2 (0
	 * not loaded, -1 system Font, -3 bitmap charset), the extra gap between glyphs at 3 to 5, the
	 * baseline at 6 to 8, the system font color at 9 to 11, and the animation slot holding the
	 * glyph frames at 12 to 14. A null width list here makes a bitmap font fixed width.
	 */
	private static final byte[][] fontWidths = new byte[3][];
	/**
	 * Per slot, maps a character's offset from the space character to a glyph frame index. Null
	 * means the offset is itself the frame index.
	 */
	private static final byte[][] fontMaps = new byte[3][];
	/**
	 * System fonts, for slots whose kind in fontInfo is -1.
	 */
	private static final Font[] fonts = new Font[3];
	
	// Sine table, 64 steps per full turn, 8.8 fixed point
	private static final int[] sineTable = {
		0, 25, 49, 74, 97, 120, 142, 162, 181, 197, 212, 225, 236, 244, 251, 254,
		256, 254, 251, 244, 236, 225, 212, 197, 181, 162, 142, 120, 97, 74, 49, 25,
		-1, -26, -50, -75, -98, -121, -143, -163, -182, -198, -213, -226, -237, -245, -252, -255,
		-256, -255, -252, -245, -237, -226, -213, -198, -182, -163, -143, -121, -98, -75, -50, -26
	};
	
	// Resources
	private static final String[] resourcePaths = {
		"/a", "/b", "/c", "/d", "/e", "/f", "/g", "/h", "/i", "", "", "", "/j:0", "/j:7", "/j:1", "/j:2", "/j:3", "/j:4", "/j:5", "/j:6", "/k", "/l"
	};
	/**
	 * soundOn gates playTrack and vibraOn gates vibrate. loadSettings gives both their defaults
	 * and stored values, and only saveSettings writes them back.
	 */
	public static boolean soundOn;
	public static boolean vibraOn;
	
	// Animation
	private static final int[] animInfo = new int[6];
	/**
	 * animInfo keeps three pairs, one entry per animation slot 0 or 1: the header word at 0 and 1,
	 * the cell width at 2 and 3, and the cell height at 4 and 5. animOffsets holds four shorts per
	 * frame: width, height, hot spot x and hot spot y.
	 */
	private static final short[][] animOffsets = new short[2][];
	private static final Image[][] animFrames = new Image[2][];
	
	// Application:
	
	// Screen
	private static int screenId;
	
	// Game
	private static transient int gameMode;
	/**
	 * Ticks spent in the current game mode, cleared by setGameMode. Game modes are 0 for no game,
	 * 1 for the new-game banner, 2 for the level banner, and anything else for play. The two
	 * banner modes end after 12 ticks.
	 */
	private static transient int modeTimer;
	private static transient int score;
	/**
	 * Zero-based. The banner shows level + 1, and updateBlocks adds 4 * level to the fall speed.
	 */
	private static transient int level;
	
	// Highscores
	public static final int[] defaultScores = { 300, 150, 50 };
	/**
	 * Together with defaultScores, this table is used when the high score store is missing or
	 * unreadable.
	 */
	public static final String[] defaultNames = { "Ace!", "Pixel", "Cubix" };
	/**
	 * Kept in descending order, with highNames holding the matching nick for each slot.
	 * findScoreSlot and insertScore rely on that order.
	 */
	private static final int[] highScores = new int[3];
	private static final String[] highNames = new String[3];

	// Screen: Loader
	private static int loadMode, loadIndex, loadTotal, loadNext;
	/**
	 * Set by drawLoading and cleared only by startLoad. The first step after startLoad therefore
	 * waits until one progress frame has been drawn, and later steps run one per tick.
	 */
	private static boolean loadDrawn;
	
	// Screen: Menu
	public static byte menuFlag = 0;
	
	/**
	 * Parallel to menuIds. Index 0 (Continue, id 0) is dropped by refreshOptions when no game is
	 * running, so an entry is identified by its id, not its index.
	 */
	private static final String[] menuItems = { "Continue", "New Game", "Highscores", "Options", "Help", "About", "Exit" };
	private static final byte[] menuIds = { 0, 1, 2, 3, 4, 5, 6 };
	/**
	 * 0 is the main menu and 1 is the sound and vibration page.
	 */
	public static int menuPage;
	/**
	 * Rebuilt by refreshOptions for the current page. optionIds holds, for each label, the id that
	 * chooseOption switches on.
	 */
	private static String[] optionLabels;
	private static byte[] optionIds;
	/**
	 * optionIndex is not kept in range: optionNext and optionPrev just step it, and lookups pass
	 * it through wrapIndex. optionScroll is the drawn position in 8.8 fixed point and moves toward
	 * optionIndex << 8.
	 */
	public static int optionIndex, optionScroll;
	
	// Screen: Editor
	private static final String[] keyLetters = { " 0", ".,1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9" };
	/**
	 * Maximum length of the text typed in the input dialog. beginTextInput sets it and typeDigit
	 * stops appending once it is reached. keyLetters lists, per digit key, the characters that key
	 * cycles through.
	 */
	private static int inputMaxLen;
	private static StringBuffer inputText;
	/**
	 * cursorPos is the index of the character being edited; a key press while it sits on a
	 * character cycles that character. idleTicks counts ticks since the last digit, and blinkTicks
	 * drives the cursor blink.
	 */
	private static int cursorPos, idleTicks, blinkTicks;
	
	// Screen: About
	private static int lineHeight, scrollStep;
	/**
	 * Wrapped credit lines. aboutFirstLine is the line drawn at the top, aboutScroll is its upward
	 * offset in 8.8 pixels, and aboutTimer counts ticks since the screen opened.
	 */
	private static String[] aboutLines;
	private static int aboutFirstLine, aboutScroll, aboutTimer;
	
	// Screen: Dialog
	private static int dialogMode;
	private static String dialogTitle;
	/**
	 * Font slot for the dialog body and the input line, taken from fontIndex(10).
	 */
	private static int dialogFont;
	/**
	 * The message split into lines after wrapping it to panelWidth.
	 */
	private static String[] dialogLines;
	/**
	 * Soft key captions; null hides that key.
	 */
	private static String leftButton, rightButton;
	
	// Screen: Help
	private static int helpLineH, helpScrollStep;
	private static String[] helpLines;
	/**
	 * Offset into the wrapped help text in 8.8 pixels, kept between 0 and helpHeight minus the
	 * panel height.
	 */
	private static int helpScroll;
	
	// Screen: Highscores
	private static int highscoreLineH;
	/**
	 * 0 when the table was opened from the menu, 1 after a score entry. It decides whether going
	 * back leads to the menu or to the title.
	 */
	private static int highscoreMode;
	
	// Gameplay
	private static final boolean[][][] shapeCells = {
		{
			{ true, true, false },
			{ true, true, false }
		},
		{
			{ true, true, false },
			{ false, true, false }
		},
		{
			{ true, true, false },
			{ false, true, true }
		},
		{
			{ true, true, true },
			{ false, false, false }
		},
		{
			{ false, true, false },
			{ true, true, true }
		},
		{
			{ true, false, false },
			{ true, true, true }
		}
	};
	/**
	 * Width and height in cells of each shape in shapeCells, in the same order. Only drawPreview
	 * uses them, to centre the next shape.
	 */
	private static final int[] pieceW = { 2, 2, 3, 3, 3, 3 };
	private static final int[] pieceH = { 2, 2, 2, 1, 2, 2 };
	
	// Block
	private static transient int boardX, boardY, boardZ, nextShape, shape, prevShape, pieceCount;
	/**
	 * The falling piece as [x][y][z] inside a 3 by 3 by 3 box. applyShape puts a new piece flat in
	 * layer z 0, and the turns shift the result back to the low corner, so blockWidth, blockHeight
	 * and blockDepth give its extents.
	 */
	private static boolean[][][] pieceCells = new boolean[3][3][3];
	/**
	 * Scratch box that a turn writes into before the result is shifted back into pieceCells.
	 */
	private static boolean[][][] rotateBuffer = new boolean[3][3][3];
	
	// Block
	private static WireCube[] cubeRenderers = new WireCube[4];
	/**
	 * Tilt applied to the drawn cubes while a quarter turn animates. The turn commits when one of
	 * these reaches 15 or -15.
	 */
	private static int animRotX, animRotY, animRotZ;

	// Block
	private static int velocityX, velocityY, velocityZ;
	/**
	 * Sub-cell slide progress in 8.8 fixed point. A move is committed to boardX or boardY once it
	 * passes 250 in either direction.
	 */
	private static int offsetX, offsetY, offsetZ;

	/**
	 * Slide speed added to offsetX and offsetY each tick and then halved. moveX and moveY set it
	 * to 128 or -128.
	 */
	private static int slideX, slideY;
	private static int fallProgress;	// Drop progress

	// Block:
	private static int shiftX, shiftY, shiftZ;
	/**
	 * shiftX, shiftY and shiftZ are 8.8 offsets added to the drawn position during a turn. They
	 * are fed by these velocities, which halve each tick.
	 */
	private static int shiftVelocityX;
	private static int shiftVelocityY;

	private static int shiftVelocityZ;
	/**
	 * Extra displacement set up for pieces three cells long. A roll crossing 221 or -221 moves the
	 * board one cell along its axis.
	 */
	private static int rollX, rollY, rollZ;
	/**
	 * Added to the rolls each tick and then halved, like the other velocities.
	 */
	private static int rollVelocityX, rollVelocityY, rollVelocityZ;

	// Block:
	private static boolean needsRedraw, userMoved;

	// Block:
	private static int drawCount = 0;
	/**
	 * True from the start of a turn until updateBlocks commits it. canTurnX, canTurnY and canTurnZ
	 * refuse a new turn while it is set.
	 */
	private static boolean pieceMoving = false;
	
	// Cube face colors per well layer
	private static final int[] faceColors = {
		0x9955BB,
		0xFF00BB,
		0xFF0000,
		0xFF8800,
		0xFFDD00,
		0x00AA33
	};

	// Cube edge colors per well layer
	private static final int[] edgeColors = {
		0x220033,
		0x330033,
		0x220000,
		0x221100,
		0x442200,
		0x003322
	};

	// Well
	private static final Rect viewMin = Projection.getScreenRect();
	/**
	 * viewMin comes from Projection.getScreenRect and viewMax from Projection.getFocusRect.
	 * drawWellImage draws the well grid between the two, and screenWidth and screenHeight size the
	 * board image from viewMin.
	 */
	private static final Rect viewMax = Projection.getFocusRect();
	/**
	 * Set whenever the well changes. drawBoardScene repaints the board image only while it is
	 * true.
	 */
	private static boolean needsBoardRedraw;
	/**
	 * Image slot of the board canvas. It is always 7, since createImageBlank uses that slot.
	 */
	private static int boardImageIndex;
	/**
	 * Graphics on the board image, created once by initBoardImage and reused afterwards.
	 */
	private static Graphics boardGraphics;
	/**
	 * Number of occupied layers counted from the floor, taken from stackHeight and shown by
	 * drawLevelBar.
	 */
	private static int fillHeight;
	/**
	 * Settled cubes as [x][y][z]. z 0 is the top layer and z 5 is the floor. 0 means empty; any
	 * other value is the color id plus one. faceColors and edgeColors are picked by layer, not by
	 * this value.
	 */
	private static final int[][][] well = new int[5][5][6];
	
	static {
		// Both rectangles are lifted 3 pixels. drawPlayfield translates by 3 and the board image
		// is drawn at y 3, which puts them back in place on screen.
		viewMin.move(0, -3);
		viewMax.move(0, -3);
	}
	
	public Game() {
		midlet = this;
	}

	public final void startApp() {
		
		// Check if this is not a resume case
		if (screen == null) {
			
			// Initialize application
			initSettings();
			// Settings load first, so the sound flag is known before the title step of the loader
			// calls playTrack.
			loadSettings();
			loadMusic();
			loadHighScores();
			loadAll();
			
			// The menu is built after loadAll, so a restored game, which sets gameMode, puts
			// Continue in the list and selects it.
			setMenuPage(0);
			selectOptionId(isPlaying() ? 0 : 1);
			
			// Setup main loop
			startLoad(2, 0);
			
			// startLoad has already run its first step synchronously; the screen is created and
			// shown after that.
			screen = new GameScreen();
			Display.getDisplay(this).setCurrent(screen);
			
			// Setup loop
			screen.start();
		} else {
			// Resume path: the existing screen is shown again. No state is reloaded.
			Display.getDisplay(this).setCurrent(screen);
			
			// Resume loop
			screen.resume();
		}
	}

	public final void pauseApp() {
		// The system may pause before startApp has created the screen, hence the null check.
		if (screen != null)
			screen.pause();
	}

	public static final void quitApp() {
		// destroyApp(false) saves the running game before notifyDestroyed ends the MIDlet.
		midlet.destroyApp(false);
		midlet.notifyDestroyed();
	}

	public final void destroyApp(boolean unconditional) {
		
		// Need to check, system may call it before start
		if (screen != null)
			screen.stop();
		
		// Save application
		saveAll();
	}
	
	// Random number generator
	
	public static final int randomInt(int min, int max) {
		// Returns a value from min up to max - 1. Example randomInt(1, 6): nextInt() % 5 lies in
		// -4..4, its absolute value in 0..4, giving 1..5. max must exceed min; equal bounds divide
		// by zero.
		return min + Math.abs(random.nextInt() % (max - min));
	}
	
	// Accessors
	
	public static final int getScreenState() {
		return screenState;
	}
	
	public static final void setScreenState(int id) {
		// Screen states are 1 for the loader, 2 for a screen chosen by screenId, and 3 for the
		// game.
		screenState = id;
	}
	
	private static final void setDialogState(int id) {
		// Dialog state 1 is the nick entry after a high score; 0 means no dialog is open.
		dialogState = id;
	}
	
	private static final void resetDialogState() {
		dialogState = 0;
	}
	
	public static final void dialogConfirm(int id) {
		// Only dialog state 1 acts. The typed text is stored as the nick, the dialog closes, and
		// the high score table opens in mode 1, so its back key leads to the title.
		if (dialogState == 1) {
			submitScore(getScore(), inputText());
			resetDialogState();
			showHighscores(1);
		}
	}
	
	public static final void loadPauseMenu() {
		// Goes through the loader in mode 3, which rebuilds the main menu over several steps and
		// then sets screen state 2.
		startLoad(2, 3);
	}
	
	public static final void loadNewGame() {
		// Loader mode 1 starts a new game in its step 2 and then switches to state 3.
		startLoad(3, 1);
	}
	
	public static final void continueGame() {
		// Shows screen 4, whose tick calls resumeGame, so continuing also passes through the
		// loader.
		openResumeScreen();
	}
	
	public static final void resumeGame() {
		// Loader mode 2 has no work and reaches state 3 after its two empty steps.
		startLoad(3, 2);
	}
	
	public static final void showScreen(int id) {
		// Every path to a menu screen switches the state to 2. setScreenId runs even when the
		// state was already 2, so leaveScreen still sees the outgoing screen.
		if (getScreenState() != 2)
			setScreenState(2);
		setScreenId(id);
	}
	
	public static final void showGameOver() {
		// gameMode 0 makes isPlaying false, so a later saveAll stores no game and the menu drops
		// Continue.
		setGameMode(0);
		playTrack(2);
		openGameOverScreen();
	}
	
	public static final void submitHighscore() {
		int points;
		
		// Asks for a nick only when the score beats one of the three entries; otherwise goes
		// straight to the title.
		if (findScoreSlot(points = getScore()) >= 0) {
			showScoreEntry(points);
		} else {
			showTitleScreen();
		}
	}
	
	public static final void showMenu() {
		openMenu(0);
	}
	
	public static final void showTitleScreen() {
		openTitleScreen();
		playTrack(7);
	}
	
	public static final void openHelp() {
		openHelpScreen();
	}
	
	public static final void openAbout() {
		openAboutScreen();
	}
	
	public static final void showHighscores(int mode) {
		openHighscoresScreen(mode);
	}

	public static final void showScoreEntry(int points) {
		showScoreDialog(points);
	}
	
	public static final void showScoreDialog(int points) {
		// The nick is limited to 6 characters, and dialogState 1 tells dialogConfirm to store the
		// score once it is confirmed.
		openDialogWithInput("Bravo!",
				formatArgs("Points: %1\nType nick:", new String[] { Integer.toString(points) }), 6);
		setDialogState(1);
	}

	/**
	 * 1 draws the loader progress, 2 the screen picked by screenId, and 3 the game. Any other
	 * value draws nothing.
	 */
	public static final void drawByState(Graphics g, int id) {
		switch (id) {
			case 1: {
				drawLoading(g);
			} break;
			
			case 2: {
				drawScreenById(g);
			} break;
			
			case 3: {
				drawGameScreen(g);
			} break;
		}
	}

	public static final void drawScreen(Graphics g) {
		
		// Check current mode
		if (dialogState != 0) {		// Dialog
			// A dialog covers every screen. Background image 0 is drawn under it, and the screen
			// underneath is not drawn at all.
			drawImageAt(ensureImage(0), g, 0, 0, Graphics.TOP | Graphics.LEFT);
			drawDialog(g);
		} else {					// Screen
			drawByState(g, getScreenState());
		}
	}

	/**
	 * While a dialog is open it receives every key and the screens get none.
	 */
	public static final void handleKey(int keys) {

		// Check current mode
		if (dialogState != 0) {		// Dialog
			handleDialogKey(keys);
			return;
		}
		
		// Check current screen
		switch (getScreenState()) {

			// Menu
			case 2: {
				handleScreenKey(keys);
			} break;
			
			// Game
			case 3: {
				handleGameKey(keys);
			} break;
		}

	}

	/**
	 * During a dialog only the input blink and cursor advance run, so game and menu animations
	 * stand still.
	 */
	public static final void tickScreen() {

		// Check current mode
		if (dialogState != 0) {		// Dialog
			inputTick();
			return;
		}
		
		// Check current screen
		switch (getScreenState()) {
			
			// Loader
			case 1: {
				tickLoad();
			} break;

			// Menu
			case 2: {
				tickScreenById();
			} break;

			// Game
			case 3: {
				tickGameScreen();
			} break;
			
		}
	}
	
	/**
	 * Same routing for soft keys. The loader state 1 ignores them.
	 */
	public static final void handleSoftKey(int keys) {

		// Check current mode
		if (dialogState != 0) {		// Dialog
			handleDialogSoftKey(keys);
			return;
		}

		// Check current screen
		switch (getScreenState()) {
			
			// Menu
			case 2: {
				handleScreenSoftKey(keys);
			} break;
			
			// Game
			case 3: {
				handleGameSoftKey(keys);
			} break;
		}
	}

	// Application
	
	private static final void initSettings() {
	}

	/**
	 * Replaces the save completely. The old store is deleted first, and a new one is written only
	 * while a game is in progress, so no stale save survives after a game ends. The record is the
	 * first in a fresh store, so RMS gives it id 1, which loadAll reads.
	 */
	public static final void saveAll() {

		// Delete old record store
		try {
			RecordStore store = null;

			// Record 1 is deleted before the store itself. If opening fails, store is null and the
			// close in the handler throws, which is caught as well.
			try {
				store = RecordStore.openRecordStore("SaveGameStore", false);
				store.deleteRecord(1);
				store.closeRecordStore();
			} catch (Exception ex) {
				try {
					store.closeRecordStore();
				} catch (Exception ex2) {
				}
			}

			RecordStore.deleteRecordStore("SaveGameStore");
		} catch (Exception ex) {
		}

		// Make sure we have a game
		if (hasSavedGame()) {
			RecordStore store = null;

			// Save progress to a new record store
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream out;
				out = new DataOutputStream(bytes);
				// The whole game is serialized into memory first, so a failure in saveState leaves
				// no partly written record.
				saveState(out);
				out.close();

				byte[] data = bytes.toByteArray();
				store = RecordStore.openRecordStore("SaveGameStore", true);
				store.addRecord(data, 0, data.length);
				store.closeRecordStore();
			} catch (Exception ex) {
				try {
					store.closeRecordStore();
				} catch (Exception ex2) {
				}
			}
		}
	}

	/**
	 * Restores a game saved by saveAll. A missing store or a read failure is swallowed; with no
	 * store gameMode stays 0, so the menu starts without Continue.
	 */
	private static final void loadAll() {
		RecordStore store = null;

		try {
			DataInputStream in;
			store = RecordStore.openRecordStore("SaveGameStore", false);
			byte[] data = store.getRecord(1);
			in = new DataInputStream(new ByteArrayInputStream(data));
			loadState(in);
			in.close();
			store.closeRecordStore();
		} catch (Exception ex) {
			try {
				store.closeRecordStore();
			} catch (Exception ex2) {
			}
		}
	}
	
	// Synthesizer
	
	public static final void loadMusic() {
		// Eight players for resources 12 to 19, so playTrack type n plays resource 12 + n. A
		// player that fails to build stays null.
		musicPlayers = new Player[8];
		for (int i = musicPlayers.length; --i >= 0;)
			musicPlayers[i] = createPlayer(12 + i);
	}
	
	/**
	 * Returns null on any failure. playTrack's catch then absorbs the error when that track is
	 * played.
	 */
	private static final Player createPlayer(int setId) {
		try {
			Player player;

			// Open the song file as input stream
			player = Manager.createPlayer(openPackedStream(setId), "audio/midi");

			// Playback only one loop at once
			player.setLoopCount(1);

			return player;
		} catch (Exception e) {
			return null;
		}
	}
	
	public static final void playTrack(int type) {
		// Nothing plays while sound is off. A different previous track is deallocated first; the
		// same track is simply started again. Failures, including a null player, are swallowed.
		if (soundOn) {
			try {
				if (currentTrack >= 0) {
					if (currentTrack != type)
						musicPlayers[currentTrack].deallocate();
					currentTrack = -1;
				}
				musicPlayers[type].start();
				currentTrack = type;
			} catch (Exception ex) {
			}
		}
	}

	public static final void vibrate() {
		// A 50 millisecond pulse, only while vibration is enabled.
		if (vibraOn)
			Display.getDisplay(midlet).vibrate(50);
	}
	
	// Images
	
	private static final void loadImage(int setId, byte[] data, int offset, int length) {
		// Decodes the bytes into a slot and caches its size in imageInfo. The slot state is set by
		// the caller.
		images[setId] = decodeImage(data, offset, length);
		imageInfo[8 + setId] = images[setId].getWidth();
		imageInfo[16 + setId] = images[setId].getHeight();
	}
	
	private static final void loadImageSized(int setId, int imageWidth, int imageHeight) {
		images[setId] = Image.createImage(imageWidth, imageHeight);
		imageInfo[8 + setId] = images[setId].getWidth();
		imageInfo[16 + setId] = images[setId].getHeight();
		// -1 marks a mutable canvas. drawImageAt and drawImageClipped accept it just like a
		// decoded image.
		imageInfo[0 + setId] = -1;
	}
	
	private static final void loadImageFromRes(int setId, int imageId) {
		byte[] data;
		InputStream stream;
		
		// Load image resource (PNG or JPEG header)
		try {
			// Only the first four bytes are read, to check the format. For the two accepted header
			// values, the stream is closed and the whole resource is read again into memory for
			// decoding. Any other value stays in imageInfo as the slot state, with no image
			// loaded.
			stream = openPackedStream(imageId);
			imageInfo[0 + setId] = readInt32(stream);
			if (imageInfo[0 + setId] == 0x89504E47 || imageInfo[0 + setId] == -2555936) {
				stream.close();
				data = readResourceBytes(imageId);
				loadImage(setId, data, 0, data.length);
			}
		} catch (Exception ex) {
		}	
	}
	
	public static final int createImageBlank(int width, int height) {
		// Always slot 7, so a second blank image replaces the first.
		loadImageSized(7, width, height);
		return 7;
	}
	
	public static final void unloadImage(int setId) {
		if (setId != -1) {
			// State 0 lets ensureImage load the slot again on its next use. -1 passed in stands
			// for no image.
			imageInfo[0 + setId] = 0;
			images[setId] = null;
		}
	}
		
	public static final int imageHeight(int setId) {
		return imageInfo[16 + setId];
	}
	
	public static final Image getImage(int setId) {
		return images[setId];
	}
		
	public static final Graphics getImageGraphics(int setId) {
		return getImageGraphicsBound(setId);
	}
		
	public static final void drawImageAt(int setId, Graphics g, int atX, int atY, int atAnchor) {
		// Slots with an accepted state are drawn whole by the platform, which handles the anchor
		// itself.
		if (imageInfo[0 + setId] != 0x89504E47 && imageInfo[0 + setId] != -2555936 && imageInfo[0 + setId] != -1)
			drawImageClipped(setId, g, 0, 0, imageInfo[8 + setId], imageInfo[16 + setId], 0, atX, atY, atAnchor);
		else
			g.drawImage(getImage(setId), atX, atY, atAnchor);
	}
		
	/**
	 * Turns the anchor into a top-left position using the cached size, because drawImageRegion
	 * always draws from the top-left corner.
	 */
	public static final void drawImageClipped(int setId, Graphics g, int clipX, int clipY, int clipWidth, int clipHeight, int clipAnchor, int atX, int atY, int atAnchor) {
		
		// Correct coordinates according to anchor
		if ((atAnchor & Graphics.RIGHT) != 0)
			atX -= imageInfo[8 + setId];
		else if ((atAnchor & Graphics.HCENTER) != 0)
			atX -= (imageInfo[8 + setId] >> 1);
		
		if ((atAnchor & Graphics.BOTTOM) != 0)
			atY -= imageInfo[16 + setId];
		else if ((atAnchor & Graphics.VCENTER) != 0)
			atY -= (imageInfo[16 + setId] >> 1);
		
		if (imageInfo[0 + setId] == -1 || imageInfo[0 + setId] == 0x89504E47 || imageInfo[0 + setId] == -2555936) {
			drawImageRegion(g, getImage(setId), clipX, clipY, clipWidth, clipHeight, atX, atY);
		}
	}

	public static final int ensureImage(int setId) {
		// Slot and resource share the same id, so slot n loads resourcePaths[n]. A slot is loaded
		// only while its state is 0.
		if (imageInfo[0 + setId] == 0)
			loadImageFromRes(setId, setId);
		return setId;
	}

	public static final void releaseImage(int setId) {
		unloadImage(setId);
	}
	
	public static final Graphics getImageGraphicsBound(int setId) {
		// Each call takes a new Graphics from the image. MIDP gives one only for mutable images,
		// which here are the ones made by createImageBlank.
		drawTarget = getImage(setId).getGraphics();
		drawImageIndex = setId;
		return drawTarget;
	}

	/**
	 * clipRect intersects with the caller's clip, and the original clip is restored afterwards.
	 * The image is shifted so that its point (srcX, srcY) lands on (dstX, dstY).
	 */
	public static final void drawImageRegion(Graphics g, Image image, int srcX, int srcY, int clipW, int clipH, int dstX, int dstY) {
		int clipOldX, clipOldY, clipOldW, clipOldH;
	
		// Set clipping
		clipOldX = g.getClipX();
		clipOldY = g.getClipY();
	
		clipOldW = g.getClipWidth();
		clipOldH = g.getClipHeight();
	
		g.clipRect(dstX, dstY, clipW, clipH);
	
		// Draw image
		g.drawImage(image, dstX - srcX, dstY - srcY, Graphics.TOP | Graphics.LEFT);
	
		// Reset clipping
		g.setClip(clipOldX, clipOldY, clipOldW, clipOldH);
	}

	public static final void fillRectColor(Graphics g, int atX, int atY, int w, int h, int c) {
		
		// Set fill color
		g.setColor(c);
		
		// Fill the rectangle
		g.fillRect(atX, atY, w, h);
	}

	// Triangle filling is left empty on this platform
	
	public static final void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3, int color) {
	}
	
	// Fonts
	
	public static final void initFont(int setId, int face, int style, int size, int palette) {
		// Marks the slot as a system font and stores its color for drawText.
		fonts[setId] = Font.getFont(face, style, size);
		fontInfo[9 + setId] = palette;
		fontInfo[0 + setId] = -1;
	}
	
	public static final void initCharset(int setId, int imageType, int charDistance, int fontBaseline, byte[] widthList, byte[] charMap) {
		// Sets up a bitmap font whose glyphs are the frames of an animation resource. Kind -3
		// sends textWidth, charWidth and drawText down the raw path.
		fontInfo[3 + setId] = charDistance;
		fontInfo[6 + setId] = fontBaseline;
		fontWidths[setId] = widthList;
		fontMaps[setId] = charMap;
		fontInfo[12 + setId] = loadAnimIndex(imageType);
		fontInfo[0 + setId] = -3;
	}
	
	private static final void loadFontOrImage(int setId, int imageType) {
		InputStream stream;
		
		// Load font resource
		try {
			// If the resource for this id opens, it is only closed again. The built-in setup in
			// loadFallbackResource runs when openPackedStream returns null. An exception leaves
			// the kind at 0, so fontIndex tries again on its next call.
			stream = openPackedStream(imageType);
			if (stream != null) {
				stream.close();
			} else {
				loadFallbackResource(setId, imageType);
			}
		} catch (Exception ex) {
		}
	}
	
	private static final int charSpacing(int setId) {
		// For bitmap fonts, the cell width and cell height of the glyph animation stand in for
		// character width and line height.
		return animWidth(fontInfo[12 + setId]);
	}
	
	private static final int charLineHeight(int setId) {
		return animHeight(fontInfo[12 + setId]);
	}
	
	public static final int textWidth(int setId, String text) {
		int lineW, charPos;
		
		// Check font type
		if (fontInfo[0 + setId] == -1) {
			
			// System font
			return fonts[setId].stringWidth(text);
		} else {
			
			// Raw font
			if (fontWidths[setId] == null)
				return text.length() * charSpacing(setId);
			
			// Gaps go between glyphs only. Example: gap 1 and glyph widths 5 and 6 give 1 + 11 =
			// 12 for two characters; an empty string gives minus one gap.
			lineW = (text.length() - 1) * fontInfo[3 + setId];
			for (charPos = text.length(); --charPos >= 0;)
				lineW += charWidth(setId, text.charAt(charPos));
			return lineW;
		}
	}
	
	public static final int charWidth(int setId, char code) {
		int charIndex;
		
		// Check font type
		if (fontInfo[0 + setId] == -1) {
			
			// System font
			return fonts[setId].charWidth(code);
		} else {
			
			// Raw font
			if (fontWidths[setId] == null)
				return charSpacing(setId);
			
			// Find char index
			if ((charIndex = charGlyphIndex(setId, code)) != -1)
				return fontWidths[setId][charIndex];
			
			// Characters without a glyph count as zero width.
			return 0;
		}
	}
	
	public static final int fontHeight(int setId) {
		
		// Check font type
		if (fontInfo[0 + setId] == -1) {
			
			// System font
			return fonts[setId].getHeight();
		} else {
			
			// Raw font
			return charLineHeight(setId);
		}
	}
	
	public static final int fontBaseline(int setId) {

		// Check font type
		if (fontInfo[0 + setId] == -1) {
			
			// System font
			return fonts[setId].getBaselinePosition();
		} else {
			
			// Raw font
			return fontInfo[6 + setId];
		}
	}
	
	private static final int charGlyphIndex(int setId, char code) {
		int charIndex;
		
		// Example: 'A' is 65, so its offset is 33. With a map, that offset is looked up, and an
		// offset outside the map means no glyph.
		charIndex = (code - ' ');
		
		// Find char index in char map list
		if (fontMaps[setId] != null) {
			if (charIndex >= 0 && charIndex < fontMaps[setId].length)
				return fontMaps[setId][charIndex];
			return -1;
		}
		
		// Char index is just as code
		if (charIndex >= 0)
			return charIndex;
		return -1;
	}
	
	public static final void drawText(int setId, Graphics g, String text, int atX, int atY, int atAnchor) {
		// System fonts hand the anchor to the platform. Bitmap fonts convert RIGHT, HCENTER,
		// BOTTOM and BASELINE into a top-left position themselves and then draw glyph by glyph.
		int charPos, charIndex, penX;
		
		// Check font type
		if (fontInfo[0 + setId] == -1) {
			
			// System font
			g.setFont(fonts[setId]);
			g.setColor(fontInfo[9 + setId]);
			g.drawString(text, atX, atY, atAnchor);
		} else {
			
			// Raw font
			if ((atAnchor & Graphics.RIGHT) != 0)
				atX -= textWidth(setId, text);
			else if ((atAnchor & Graphics.HCENTER) != 0)
				atX -= (textWidth(setId, text) >> 1);
			
			if ((atAnchor & Graphics.BOTTOM) != 0)
				atY -= fontHeight(setId);
			else if ((atAnchor & Graphics.BASELINE) != 0)
				atY -= fontBaseline(setId);
			
			// Each drawn glyph advances the pen by the gap plus its width. Characters with no
			// glyph are skipped without advancing.
			for (charPos = 0, penX = atX; charPos < text.length(); charPos++) {
				
				// Check if char index was found
				if ((charIndex = charGlyphIndex(setId, text.charAt(charPos))) != -1) {
					
					// Draw char
					drawAnimAt(fontInfo[12 + setId], g, charIndex, penX, atY);
					penX += fontInfo[3 + setId];
					
					// Add char width
					if (fontWidths[setId] == null)
						penX += charSpacing(setId);
					else
						penX += fontWidths[setId][charIndex];
				}
			}
		}
	}
	
	public static final int fontIndex(int setId) {
		// Takes font ids 9 to 11 and returns slot 0 to 2, loading the font on first use. Example:
		// fontIndex(10) checks fontInfo[1] and, if it is 0, loads id 10 into slot 1.
		if (fontInfo[0 + (setId -= 9)] == 0) {
			loadFontOrImage(setId, setId + 9);
		}
		
		return setId;
	}
	
	// Utilities
	
	public static final int readBigEndianInt(byte[] data, int offset, int length) {
		return ((data[offset] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16) | ((data[offset + 2] & 0xFF) << 8)
				| (data[offset + 3] & 0xFF);
	}
	
	public static final int readInt32(InputStream stream) {
		try {
			return ((stream.read() & 0xFF) << 24) | ((stream.read() & 0xFF) << 16)
					| ((stream.read() & 0xFF) << 8) | (stream.read() & 0xFF);
		} catch (Throwable x) { throw sneakyThrow(x); }
	}

	public static final Image decodeImage(byte[] data, int offset, int length) {

		// Header is read, every format goes to the platform decoder
		switch (readBigEndianInt(data, offset, length)) {
			default: {
				return Image.createImage(data, offset, length);
			}
		}
	}
	
	public static final int sinValue(int angle) {
		
		// Handle negative values (as offset)
		if (angle < 0)
			return -sineTable[(-angle) & 63];
		// 64 steps make a full turn, so 16 is a quarter turn: sinValue(16) is 256, which is 1.0 in
		// 8.8. Negative angles use the odd symmetry, so sinValue(-16) gives -256.
		return sineTable[angle & 63];
	}
	
	public static final int cosValue(int angle) {
		
		// Handle negative values (as offset)
		if (angle < 0)
			return sineTable[(16 - angle) & 63];
		// Cosine is sine shifted by a quarter turn. cosValue(0) reads entry 16, which is 256;
		// cosValue(-4) reads entry 20, the same as cosValue(4).
		return sineTable[(16 + angle) & 63];
	}
	
	public static final int alignDown(int value) {
		// Clears the fraction of an 8.8 value. 300 gives 256 and -1 gives -256, because it rounds
		// toward minus infinity.
		return value & 0xFFFFFF00;
	}
	
	private static final InputStream openResource(String path) {
		// The paths start with '/', so they resolve from the JAR root whatever class performs the
		// lookup.
		return resourcePaths.getClass().getResourceAsStream(path);
	}

	/**
	 * Reads one entry of a pack resource. The pack starts with a table of four bytes per entry: an
	 * unsigned 16-bit offset from the start of the pack, then a 16-bit length. Example for entry
	 * 2: skip 8 bytes, read offset and length so the stream is at byte 12, skip offset - 12, then
	 * read length bytes.
	 */
	private static final byte[] readPackedEntry(String packPath, int entryIndex) throws IOException {
		DataInputStream in;
		int entryOffset, entryLength;
		byte[] data;
		
		in = new DataInputStream(openResource(packPath));
		in.skip(entryIndex << 2);
		entryOffset = in.readUnsignedShort();
		entryLength = in.readUnsignedShort();
		in.skip(entryOffset - (entryIndex << 2) - 4);
		data = new byte[entryLength];
		in.readFully(data);
		in.close();
		return data;
	}

	
	public static final InputStream openPackedStream(int resId) {
		String path;
		
		// A path such as "/j:3" names entry 3 of the pack "/j", which is read fully into memory.
		// Other paths stream straight from the JAR.
		if ((path = resourcePaths[resId]).indexOf(':') != -1)
			return new ByteArrayInputStream(readResourceBytes(resId));
		return openResource(path);
	}

	public static final byte[] readResourceBytes(int resId) {
		String path;
		InputStream in;
		
		try {
			// Returns null on any failure. For example, initCharset then receives a null width
			// list and treats that font as fixed width.
			if ((path = resourcePaths[resId]).indexOf(':') != -1)
				return readPackedEntry(path.substring(0, path.indexOf(':')),
						Integer.parseInt(path.substring(path.indexOf(':') + 1)));
			
			in = openPackedStream(resId);
			
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[256];
			int count;
			
			// The copy ends when read returns -1 at the end of the stream.
			while ((count = in.read(buffer, 0, buffer.length)) > 0)
				out.write(buffer, 0, count);
			in.close();
			
			return out.toByteArray();
		} catch (Exception x) {
			return null;
		}
	}
	
	public static final void loadFallbackResource(int setId, int imageType) {
		// Built-in font setups. Ids 9 and 10 make bitmap fonts from animations 7 and 8, with gap 1
		// and baseline 11, sharing the width list in resource 21 and the map in resource 20. Id 11
		// is a small, plain, proportional system font in white.
		switch (imageType) {
		case 9: initCharset(setId, 7, 1, 11, readResourceBytes(21), readResourceBytes(20)); break;
		case 10: initCharset(setId, 8, 1, 11, readResourceBytes(21), readResourceBytes(20)); break;
		case 11: initFont(setId, 64, 0, 8, 0x00FFFFFF); break;
		default:
		}
	}
	
	// Settings:
	public static final void toggleSound() {
		soundOn = !soundOn;
	}
	
	public static final void toggleVibra() {
		vibraOn = !vibraOn;
	}
	
	/**
	 * Sound on and vibration off remain in effect when the store or record is missing.
	 */
	public static final void loadSettings() {
		// Defaults
		soundOn = true;
		vibraOn = false;
		
		RecordStore store = null;
		
		try {
			byte[] settings;
			
			store = RecordStore.openRecordStore("SettingsStore", false);
			settings = store.getRecord(1);
			soundOn = (settings[0] != 0);
			vibraOn = (settings[1] != 0);
			store.closeRecordStore();
		} catch (Exception ex) {
			try {
				store.closeRecordStore();
			} catch (Exception ex2) {
			}
		}
	}
	
	public static final void saveSettings() {
		RecordStore store = null;
		
		try {
			store = RecordStore.openRecordStore("SettingsStore", true);
			
			// Record 1 holds two bytes, sound then vibration, in the order loadSettings reads
			// them. It is overwritten if present and added otherwise.
			byte[] data = {
				(byte) (soundOn ? 1 : 0), (byte) (vibraOn ? 1 : 0)
			};
			
			if (store.getNumRecords() >= 1)
				store.setRecord(1, data, 0, data.length);
			else
				store.addRecord(data, 0, data.length);
			
			store.closeRecordStore();
		} catch (Exception ex) {
			try {
				store.closeRecordStore();
			} catch (Exception ex2) {
			}
		}
	}
	
	/**
	 * Stream layout after the header word: frame count, cell width and cell height as unsigned
	 * shorts. Then, per frame, a signed x and y hot spot byte, an int length and that many image
	 * bytes. Frame width and height come from the decoded image, not the stream. Read errors
	 * propagate through sneakyThrow.
	 */
	private static final void loadAnimFrames(int setId, InputStream stream) {

		// Load frames animation resource
		try {
			DataInputStream in;
			int frameCount;
			
			// Open resource
			in = new DataInputStream(stream);
			
			// Read animation frames header
			frameCount = in.readUnsignedShort();
			animInfo[2 + setId] = in.readUnsignedShort();
			animInfo[4 + setId] = in.readUnsignedShort();
			
			// Prepare animation engine
			animFrames[setId] = new Image[frameCount];
			animOffsets[setId] = new short[frameCount << 2]; // Width, Height, Offset X, Offset Y
			
			// Load all frames
			for (int frame = 0; frame < frameCount; frame++) {
				byte[] data;
				
				// Read frame header
				animOffsets[setId][(frame << 2) + 2] = (short) in.readByte();	// Offset X
				animOffsets[setId][(frame << 2) + 3] = (short) in.readByte();	// Offset Y
				data = new byte[in.readInt()];
				
				// Load actual frame image
				in.readFully(data);
				
				animFrames[setId][frame] = decodeImage(data, 0, data.length);
				
				// Get frame actual size
				animOffsets[setId][(frame << 2) + 0] = (short) animFrames[setId][frame]
						.getWidth();
				animOffsets[setId][(frame << 2) + 1] = (short) animFrames[setId][frame]
						.getHeight();
			}
		} catch (Throwable x) {
			throw sneakyThrow(x);
		}
	}
	
	/**
	 * Only a stream whose first word matches the expected header is parsed. Otherwise the header
	 * stays in animInfo and the slot has no frames. Failures, including those rethrown by
	 * loadAnimFrames, stop here without a trace.
	 */
	private static final void loadAnimRecord(int setId, int imageType) {
		InputStream stream;
		
		// Load frames animation resource
		try {
			stream = openPackedStream(imageType);
			animInfo[0 + setId] = readInt32(stream);
			if (animInfo[0 + setId] == 0x53505232) {
				loadAnimFrames(setId, stream);
				stream.close();
			}
		} catch (Exception ex) {
		}	
	}
	
	public static final int loadAnimIndex(int animId) {
		// Resource ids 7 and 8 map to animation slots 0 and 1, and the slot number is returned.
		loadAnimRecord((animId -= 7), animId + 7);
		return animId;
	}
	
	public static final void drawAnimAt(int animId, Graphics g, int frameIndex, int atX, int atY) {
		drawAnimFrame(animId, g, frameIndex, atX, atY, 0);
	}

	/**
	 * The stored offsets are subtracted, so they act as the frame's hot spot.
	 */
	public static final void drawAnimFrame(int animId, Graphics g, int frameIndex, int atX, int atY, int transformation) {

		// Align pixels to proper frame location
		atX -= animOffsets[animId][(frameIndex << 2) + 2];
		atY -= animOffsets[animId][(frameIndex << 2) + 3];

		g.drawRegion(animFrames[animId][frameIndex], 0, 0, animFrames[animId][frameIndex]
				.getWidth(), animFrames[animId][frameIndex].getHeight(), transformation, atX, atY, Graphics.TOP | Graphics.LEFT);
	}

	public static final int animWidth(int animId) {
		return animInfo[2 + animId];
	}

	public static final int animHeight(int animId) {
		return animInfo[4 + animId];
	}
	
	public static final int wrapIndex(int value, int min, int max) {
		// Maps value into min to max - 1. Example wrapIndex(-1, 0, 5): -1 % 5 is -1, which is
		// below min, so 5 is added, giving 4. wrapIndex(7, 0, 5) gives 2.
		if ((value = min + (value - min) % (max - min)) >= min)
			return value;
		return value + (max - min);
	}
	
	public static final int clampRange(int value, int min, int max) {
		// When min exceeds max the result is min; scrollBy relies on that for help text shorter
		// than the panel.
		return Math.max(min, Math.min(value, max));
	}
	
	/**
	 * Returns one more entry than there are separators. Text ending in the separator leaves the
	 * last entry null: "a\nb\n" gives "a", "b", null. That is why drawAbout and drawHelp skip null
	 * lines.
	 */
	public static final String[] splitLines(String text, char separator) {
		String[] lines;
		int lineId;

		// Calculate number of lines
		lineId = 1;
		for (int i = (text.length()); --i >= 0;)
			if (text.charAt(i) == separator)
				lineId++;

		// Split text into lines
		lines = new String[lineId];
		lineId = 0;
		for (int i = 0, last = 0; i < text.length(); i = last + 1, lineId++) {
			if ((last = text.indexOf(separator, i)) == -1) {
				lines[lineId] = text.substring(i);
				break;
			}
			lines[lineId] = text.substring(i, last);
		}
			
		return lines;
	}
	
	/**
	 * Greedy word wrap. Words split at space, tab or newline are appended while the line still
	 * fits lineWidth, and a word that does not fit starts a new line. Source newlines are kept and
	 * reset the line width, and a single word wider than the line is kept whole.
	 */
	public static final String wrapText(String text, int fontId, int lineWidth) {
		StringBuffer buffer;
		int wordEnd, wordStart, spaceW, lineW;
		String word;
		int wordW, margin;

		buffer = new StringBuffer(text.length());

		// Create wrapped buffer, line by line
		wordEnd = 0;
		wordStart = 0;
		lineW = 0;
		// spaceW is the extra gap a font adds between glyphs. For a bitmap font, the width of two
		// spaces minus their two glyph widths leaves exactly one gap.
		for (spaceW = textWidth(fontId, "  ") - 2 * charWidth(fontId, ' '); wordStart <= text.length(); wordStart = wordEnd + 1) {
			
			// Find whole word or end of the line
			if ((wordEnd = indexOfAny(text, " \t\n", wordStart)) == -1) {
				wordEnd = text.length();
			}
			
			// Extract the word, and measure its width
			word = text.substring(wordStart, wordEnd);
			wordW = textWidth(fontId, word);

			// Append word to text buffer - if whole word fits to line, or move it to next line otherwise
			margin = (lineW > 0) ? (charWidth(fontId, ' ') + 2 * spaceW) : 0;
			if (lineW + margin + wordW > lineWidth) {
				
				// Move word to next line
				buffer.append('\n');
				lineW = 0;
			}

			// Add word to buffer
			if (lineW > 0) {
				buffer.append(' ');
				lineW += margin;
			}
			buffer.append(word);
			lineW += wordW;

			// Move carriage if text included newline char
			if (wordEnd < text.length()) {
				// A newline also ends the line in the output. A space or tab is dropped, and the
				// next word is rejoined with a single space.
				if (text.charAt(wordEnd) == '\n') {
					buffer.append(text.charAt(wordEnd));
					lineW = 0;
				}
			}
		}
		
		return buffer.toString();
	}
	
	/**
	 * This returns the smallest index at or after fromIndex of any char in chars, or -1 when none
	 * is found before the end.
	 */
	public static final int indexOfAny(String text, String chars, int fromIndex) {
		int first, found;
		
		// Try to find first and most close char index
		first = (text.length());
		for (int i = chars.length(); --i >= 0;)
			if ((found = text.indexOf(chars.charAt(i), fromIndex)) > 0)
				first = Math.min(found, first);

		// Return char index
		if (first < text.length()) {
			return first;
		}
		
		return -1;
	}
	
	public static final String replaceAll(String text, String source, String dest) {
		int index;
		// Each replacement recurses on the text after it, so a dest that contains source is not
		// replaced again. Example: replaceAll("a%%b%%", "%%", "%") gives "a%b%".
		return ((index = text.indexOf(source)) < 0) ?
			text : text.substring(0, index) + dest
			+ replaceAll(text.substring(index + source.length()), source, dest);
	}

	public static final int absDiff(int number, int relative) {
		return Math.abs(number - relative);
	}

	public static final boolean inRange(int number, int min, int max) {
		if (number < min || number > max)
			return false;
		return true;
	}
	
	public static final String formatArgs(String format, String[] args) {
		String text;
		
		// %% becomes % first. Placeholders are then replaced from the highest number down, so %12
		// is handled before %1 could match its prefix. Example: "Loading: %1%%" with "42" gives
		// "Loading: 42%".
		text = replaceAll(format, "%%", "%");
		for (int i = args.length; --i >= 0;)
			text = replaceAll(text, "%" + Integer.toString(i + 1), args[i]);

		return text;
	}
	
	// Selector:
	
	public static final void setScreenId(int id) {
		// leaveScreen switches on the outgoing screenId, so it must run before the id changes.
		// Leaving screen 1 frees image 0, and ensureImage reloads it on demand.
		leaveScreen();
		screenId = id;
	}
	
	public static final void drawScreenById(Graphics g) {
		// Every screen in state 2 draws over background image 0, reloading it if leaving the title
		// released it. Screen 4 has no case here and shows only the background.
		drawImageAt(ensureImage(0), g, 0, 0, Graphics.TOP | Graphics.LEFT);
		switch (screenId) {
			case 1: {
				drawTitleScreen(g);
			} break;
			
			case 2: {
				drawMenu(g);
			} break;

			case 5: {
				drawAbout(g);
			} break;

			case 6: {
				drawHelp(g);
			} break;

			case 7: {
				drawHighscores(g);
			} break;

			case 8: {
				drawGameOver(g);
			} break;
		}
	}
	
	/**
	 * Screen 4 only hands over to resumeGame on its tick. startLoad then leaves state 2, so the
	 * hand-over does not repeat.
	 */
	public static final void tickScreenById() {
		switch (screenId) {

			case 2: {
				tickMenu();
			} break;

			case 4: {
				resumeGame();
			} break;

			case 5: {
				advanceAbout();
			} break;

			case 6: {
				helpScrollInput();
			} break;
			
		}
	}
	
	public static final void handleScreenKey(int keyMask) {
		switch (screenId) {

			case 1: {
				handleTitleKey(keyMask);
			} break;

			case 2: {
				handleMenuKey(keyMask);
			} break;
			
		}
	}
	
	public static final void handleScreenSoftKey(int keyMask) {
		// Screens 5 to 8 react only to soft keys.
		switch (screenId) {

			case 1: {
				handleTitleSoftKey(keyMask);
			} break;

			case 2: {
				handleMenuSoftKey(keyMask);
			} break;

			case 5: {
				handleAbout(keyMask);
			} break;

			case 6: {
				handleHelp(keyMask);
			} break;
			
			case 7: {
				handleHighscoreKey(keyMask);
			} break;
			
			case 8: {
				handleGameOverKey(keyMask);
			} break;
			
		}
	}
	
	private static final void leaveScreen() {
		// Runs before screenId changes. Only the title screen frees anything: its background image
		// 0.
		switch (screenId) {

			case 1: {
				releaseBackground();
			} break;
			
		}
	}

	public static final void openTitleScreen() {
		showScreen(1);
	}
	
	public static final void openMenu(int page) {
		// The page is set before the screen shows, so its option list is rebuilt for the current
		// game and sound state.
		setMenuPage(page);
		showScreen(2);
	}
	
	public static final void openResumeScreen() {
		showScreen(4);
	}
	
	public static final void openHelpScreen() {
		// Help and about text are wrapped before the screen shows, because their draw methods
		// expect the lines to be ready.
		initHelp();
		showScreen(6);
	}

	public static final void openAboutScreen() {
		initAbout();
		showScreen(5);
	}
	
	public static final void openHighscoresScreen(int mode) {
		setHighscoreMode(mode);
		showScreen(7);
	}
	
	public static final void openGameOverScreen() {
		showScreen(8);
	}
	
	// Game
	
	public static final int getLevel() {
		return level;
	}
	
	public static final void nextLevel() {
		// Mode 2 shows the level banner for 12 ticks before play resumes in mode 3.
		level++;
		playTrack(5);
		setGameMode(2);
	}
	
	public static final void addScore(int points) {
		score += points;
	}
	
	public static final int getScore() {
		return score;
	}
	
	public static final boolean isPlaying() {
		// Any mode other than 0 counts as a running game, the banners included.
		if (gameMode != 0)
			return true;
		return false;
	}
	
	public static final boolean hasSavedGame() {
		return isPlaying();
	}
	
	public static final int getGameMode() {
		return gameMode;
	}
	
	public static final void setGameMode(int mode) {
		gameMode = mode;
		modeTimer = 0;
	}
	
	public static final void startNewGame() {
		// The board image is created on the first call only. initGame then resets the piece and
		// the counters.
		initBoardImage();
		initGame();
		score = 0;
		level = 0;
		playTrack(3);
		setGameMode(1);
	}
	
	public static final void tickGameMode() {
		// Mode 0 does nothing. Modes 1 and 2 count 12 ticks of banner and then switch to 3. Every
		// other value runs the block physics.
		switch (gameMode) {
			case 0: {
			} break;
			
			case 1: {
				if (++modeTimer >= 12)
					setGameMode(3);
			} break;
			
			case 2: {
				if (++modeTimer >= 12)
					setGameMode(3);
			} break;
			
			default: {
				updateBlocks();
			} break;
		}
	}
	
	public static final void checkLevelUp() {
		
		// Every 30 placed pieces advance level
		if (getPieceCount() > 0 && getPieceCount() % 30 == 0) {
			nextLevel();
			addScore(400);
			// This check runs every tick, so clearing the count stops the same count from raising
			// the level again.
			resetPieceCount();
		}
	}

	public static final void handlePieceKey(int mask) {
		// Bits 1 and 2 move along y, 4 and 8 along x, 16 drops one layer, and 32, 64 and 128 start
		// turns about x, y and z.
		switch (GameScreen.keyToBit(mask)) {
			case 1: {   moveY(-1);     	break; }
			case 2: {   moveY(1);  		break; }
			case 4: {   moveX(-1);    	break; }
			case 8: {   moveX(1);		break; }
			
			case 16: {  	dropStep();    		break; }
			case 32: {	startTurnX();     	break; }
			case 64: {	startTurnY();     	break; }
			case 128: {	startTurnZ();     	break; }
		}
	}
	
	public static final void gameOver() {
		showGameOver();
	}

	public static final void openPauseMenu(int mask) {
		// Any soft key during play opens the pause menu through the loader.
		loadPauseMenu();
	}
	
	public static final void saveState(DataOutputStream out) {
		try {
			// Record order: board fields, then 150 well bytes, then score, level, gameMode and
			// modeTimer. loadState must read the same order.
			writeBoard(out);
			writeWell(out);
			out.writeInt(score);
			out.writeInt(level);
			out.writeInt(gameMode);
			out.writeInt(modeTimer);
		} catch (Throwable x) { throw sneakyThrow(x); }
	}

	public static final void loadState(DataInputStream in) {
		try {
			// Reads the exact order that saveState writes. readBoard and readWell also reset the
			// piece and the board image before filling them in.
			readBoard(in);
			readWell(in);
			score = in.readInt();
			level = in.readInt();
			gameMode = in.readInt();
			modeTimer = in.readInt();
		} catch (Throwable x) { throw sneakyThrow(x); }
	}
	
	public static final int getHighScore(int scoreId) {
		return highScores[scoreId];
	}
	
	public static final String getHighName(int scoreId) {
		return highNames[scoreId];
	}
	
	public static final int findScoreSlot(int value) {
		// Returns the first entry the value beats strictly, so a tie does not rank. Example with
		// 300, 150, 50: 200 gives 1, and 50 gives -1.
		for (int orderId = 0; orderId < highScores.length; orderId++) {
			if (value > highScores[orderId]) {
				return orderId;
			}
		}
		return -1;
	}
	
	private static final void insertScore(int value, String nick, int slotId) {
		// Shifts the lower entries down, dropping the last one. Example: inserting 200 at slot 1
		// into 300, 150, 50 gives 300, 200, 150. The table is then saved.
		for (int orderId = highScores.length; --orderId > slotId;) {
			highNames[orderId] = highNames[orderId - 1];
			highScores[orderId] = highScores[orderId - 1];
		}
		highNames[slotId] = nick;
		highScores[slotId] = value;
		saveHighScores();
	}
	
	public static final void submitScore(int score, String nick) {
		int slotId;
		
		if ((slotId = findScoreSlot(score)) != -1)
			insertScore(score, nick, slotId);
	}
	
	public static final void loadHighScores() {
		// Three entries, each a UTF nick followed by an int score. Any failure, including a
		// missing store, falls back to the default table.
		boolean loaded = false;
		RecordStore store = null;
	
		try {
			store = RecordStore.openRecordStore("HighScoresStore", false);
			byte[] data = store.getRecord(1);
	
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, 0, data.length));
			for (int i = 0; i < highScores.length; i++) {
				highNames[i] = in.readUTF();
				highScores[i] = in.readInt();
			}
	
			in.close();
			store.closeRecordStore();
			loaded = true;
		} catch (Exception ex) {
			try {
				store.closeRecordStore();
			} catch (Exception ex2) {
			}
		}
	
		if (!loaded) {
			System.arraycopy(defaultScores, 0, highScores, 0, highScores.length);
			System.arraycopy(defaultNames, 0, highNames, 0, highNames.length);
		}
	}
	
	public static final void saveHighScores() {
	
		// Save scores to the record store
		RecordStore store = null;
		// Record 1 is replaced or created. If writing fails, the store is deleted so the next
		// start falls back to the defaults.
		try {
	
			store = RecordStore.openRecordStore("HighScoresStore", true);
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(buffer);
			for (int i = 0; i < highScores.length; i++) {
				out.writeUTF(highNames[i]);
				out.writeInt(highScores[i]);
			}
			out.close();
	
			byte[] data = buffer.toByteArray();
			if (store.getNumRecords() >= 1) {
				store.setRecord(1, data, 0, data.length);
			} else {
				store.addRecord(data, 0, data.length);
			}
	
			store.closeRecordStore();
	
			return;
		} catch (Exception ex) {
			try {
				store.closeRecordStore();
			} catch (Exception ex2) {
			}
		}
	
		try {
			RecordStore.deleteRecordStore("HighScoresStore");
		} catch (Exception ex) {
		}
	}
	
	// Screen: Loader
	
	public static final void startLoad(int nextScreenId, int mode) {

		// Initialize loading
		loadMode = mode;
		// loadIndex starts at -1 and the first step runs immediately, so step numbers run from -1
		// up to the total returned by loadStep, minus one.
		loadIndex = -1;
		loadNext = nextScreenId;
		loadDrawn = false;
		setScreenState(1);
		
		// Execute first load step
		advanceLoad();
	}
	
	/**
	 * Runs step loadIndex and then increments it. When the index reaches the total returned by
	 * that step, the loader hands over to the saved next screen state. Example at startup: the
	 * total is 7, steps run from -1 to 6, and after step 6 loadIndex is 7.
	 */
	private static final void advanceLoad() {

		// Load next artifact
		loadTotal = loadStep((loadIndex++));
		
		// Check if it was last one
		if (loadIndex >= loadTotal)
			setScreenState(loadNext);
	}
	
	/**
	 * Progress is loadIndex * 100 / loadTotal. At startup, after step 2 loadIndex is 3, so 3 * 100
	 * / 7 shows 42%.
	 */
	public static final void drawLoading(Graphics g) {
		
		// Clear background
		fillRectColor(g, 0, 0, 176, 204, 0);

		// Draw current processed quota
		drawText(fontIndex(11), g, formatArgs("Loading: %1%%",
				new String[] {
					Integer.toString((loadTotal > 0 ? ((loadIndex * 100) / loadTotal) : 0))
		}), 88, 102, Graphics.HCENTER | Graphics.BASELINE);
		
		// Next step may run once this frame was drawn
		loadDrawn = true;
	}
	
	public static final void tickLoad() {
		
		// Advance only after the progress was drawn
		if (loadDrawn)
			advanceLoad();
	}
	
	private static final int loadStep(int step) {
		// Each mode's step method returns its total number of steps on every call. A mode outside
		// 0 to 3 returns 0, and the loader finishes at once.
		if (loadMode == 0)
			return loadStepStartup(step);
		else if (loadMode == 1)
			return loadStepNewGame(step);
		else if (loadMode == 2)
			return loadStepResume(step);
		else if (loadMode == 3)
			return loadStepPauseMenu(step);
		return 0;
	}
	
	private static final int loadStepStartup(int step) {
		// Steps -1 to 1 do nothing. Steps 2 and 3 load the two bitmap fonts, 4 and 5 load images 0
		// and 4, and 6 shows the title, before the state switches to loadNext.
		switch (step) {
			
			case 1: {
			} break;
			
			case 2: {
				fontIndex(9);
			} break;
			
			case 3: {
				fontIndex(10);
			} break;
			
			case 4: {
				ensureImage(0);
			} break;
			
			case 5: {
				ensureImage(4);
			} break;
			
			case 6: {
				showTitleScreen();
			} break;
		}
		return 7;
	}
	
	private static final int loadStepNewGame(int step) {
		// Steps -1 to 1 do nothing, so the progress text gets drawn; step 2 starts the game.
		switch (step) {
			
			case 1: { } break;
			
			case 2: {
				startNewGame();
			} break;
			
		}
		return 3;
	}
	
	private static final int loadStepResume(int step) {
		// Two empty steps, -1 and 0, because the game state is already in memory.
		return 1;
	}
	
	private static final int loadStepPauseMenu(int step) {
		// Step 1 sets the menu screen, step 2 rebuilds the main page and selects Continue when a
		// game runs, and step 3 opens it; the total is 4.
		switch (step) {
			
			case 1: {
				setScreenId(2);
			} break;
			
			case 2: {
				setMenuPage(0);
				selectOptionId(isPlaying() ? 0 : 1);
			} break;

			case 3: {
				openMenu(0);
			} break;
		}
		return 4;
	}

	// Screen: Menu
	
	private static final String labelWithState(String label, boolean state) {
		StringBuffer buffer;

		// Append additional info to label
		buffer = new StringBuffer(label);
		// Produces labels such as "Sound on" or "Vibra off".
		buffer.append(' ').append((state ? "on" : "off"));
		return buffer.toString();
	}
	
	private static final void refreshOptions() {
		int prevId;
		
		// The selected id is read from the old list, so the same entry stays selected after the
		// rebuild, or index 0 is used when that entry is gone.
		prevId = getOptionId(optionIndex);
		if (menuPage == 0) {
			
			// Option list
			int skipped = (isPlaying() ? 0 : 1);
			// Copying from index skipped drops Continue when no game runs, keeping the ids lined
			// up with the labels.
			optionLabels = new String[menuItems.length - skipped];
			System.arraycopy(menuItems, skipped, optionLabels, 0, optionLabels.length);
			optionIds = new byte[menuIds.length - skipped];
			System.arraycopy(menuIds, skipped, optionIds, 0, optionIds.length);
		} else if (menuPage == 1) {
			
			// Option list
			optionLabels = new String[] { labelWithState("Sound", soundOn), labelWithState("Vibra", vibraOn)
				};
			optionIds = new byte[] { 7, 8 };
		}
		selectOptionId(prevId);
	}

	public static final void setMenuPage(int id) {
		// The selection resets only when the page actually changes. refreshOptions then keeps the
		// selected id where possible.
		if (menuPage != id)
			setOptionIndex(0);
		menuPage = id;
		refreshOptions();
	}
	
	public static final int optionState() {
		int offset;
		
		// Returns 1 while optionScroll is below its target, -1 while it is above, and 0 once it
		// has arrived. Keys that pick an option wait for 0.
		if ((offset = (optionScroll - (optionIndex << 8))) < 0)
			return 1;
		else if (offset > 0)
			return -1;
		return 0;
	}
	
	public static final int optionCount() {
		return optionLabels.length;
	}

	public static final String optionLabel(int id) {
		// Wraps any index, so drawMenu can ask for the entries around the selection without bounds
		// checks.
		if (optionLabels != null)
			return optionLabels[wrapIndex(id, 0, optionCount())];
		return null;
	}

	private static final int getOptionId(int id) {
		if (optionIds != null)
			return optionIds[wrapIndex(id, 0, optionCount())];
		return -1;
	}
	
	private static final void setOptionIndex(int id) {
		optionIndex = id;
		optionScroll = (optionIndex << 8);
	}
	
	public static final void selectOptionId(int id) {
		// Searches from the end down to index 1. An id that is not found, or is found at index 0,
		// selects index 0.
		for (int orderId = optionIds.length; --orderId > 0;) {
			if (optionIds[orderId] == id) {
				setOptionIndex(orderId);
				return;
			}
		}
		
		setOptionIndex(0);
	}
	
	public static final void optionNext() {
		// The move sound plays only when the list is at rest. The index steps without wrapping,
		// and scrollOptions animates toward it.
		if (optionCount() > 1) {
			if (optionState() == 0)
				playTrack(1);
			optionIndex++;
		}
	}
	
	public static final void optionPrev() {
		if (optionCount() > 1) {
			if (optionState() == 0)
				playTrack(1);
			optionIndex--;
		}
	}
	
	public static final void chooseOption() {
		// Switches on option ids from menuIds and from the options page. Each plays the select
		// track before acting, except exit and vibration.
		switch (getOptionId(optionIndex)) {
			
			case 0: {
				playTrack(0);
				continueGame();
			} break;
			
			case 1: {
				playTrack(0);
				loadNewGame();
			} break;
			
			case 2: {
				playTrack(0);
				showHighscores(0);
			} break;
			
			case 3: {
				playTrack(0);
				setMenuPage(1);
			} break;
			
			case 4: {
				playTrack(0);
				openHelp();
			} break;
			
			case 5: {
				playTrack(0);
				openAbout();
			} break;
			
			case 6: {
	
				// Close midlet
				quitApp();
			} break;
			
			// Game options:
			
			case 7: {
				// The click plays before and after the toggle. playTrack checks soundOn, so
				// switching sound on sounds the second click and switching it off sounds the
				// first.
				playTrack(0);
				toggleSound();
				refreshOptions();
				playTrack(0);
			} break;
			
			case 8: {
				// The same pattern as the sound toggle: switching vibration on buzzes after the
				// toggle, switching it off buzzes before.
				vibrate();
				toggleVibra();
				refreshOptions();
				vibrate();
			} break;
			
		}
	}

	public static final void scrollOptions() {
		boolean pass = false;
		
		// Animate only while scrolling
		if (optionState() != 0) {
			
			// Scroll right
			if (optionState() == 1) {
				// Moves 42 per tick and snaps once within 42 of the target. Example from 0 to 256:
				// after six ticks it is at 252, still short; after seven it is at 294, which lies
				// within 256 to 298, so it snaps to 256.
				pass = inRange((optionScroll += 42), (optionIndex << 8), ((optionIndex << 8) + 42));
			} else if (optionState() == -1) {
				
				// Scroll left
				pass = inRange((optionScroll -= 42), ((optionIndex << 8) - 42), (optionIndex << 8));
			}
			
			// Snap to the target
			if (pass)
				optionScroll = (optionIndex << 8);
		}
	}
	
	public static final void beginTextInput(int length) {
		// Starts an empty buffer with the cursor at 0. blinkTicks keeps counting from before.
		inputMaxLen = length;
		inputText = new StringBuffer();
		cursorPos = 0;
		idleTicks = 0;
	}
	
	public static final StringBuffer getInputBuffer() {
		return inputText;
	}
	
	public static final int getCursorPos() {
		return cursorPos;
	}
	
	private static final void typeDigit(int key) {
		int digit;
		
		// Multi-tap entry. At the end of the text the key's first letter is appended; on a
		// character under the cursor that belongs to this key, the key cycles it to the next
		// letter. Example: three presses of 2 give A, then B, then C. After 13 idle ticks
		// inputIdle moves the cursor on, so the next 2 appends a new A. A different key appends
		// its own first letter and advances.
		digit = (key - '0');
		if (cursorPos >= inputText.length()) {
			if (inputText.length() < inputMaxLen)
				inputText.append(keyLetters[digit].charAt(0));
		} else {
			for (int orderId = 0; orderId < keyLetters[digit].length(); orderId++) {
				if (keyLetters[digit].charAt(orderId) == inputText.charAt(cursorPos)) {
					inputText.setCharAt(cursorPos,
							keyLetters[digit].charAt(wrapIndex((orderId + 1), 0, keyLetters[digit]
									.length())));
					return;
				}
			}
			if (inputText.length() < inputMaxLen)
				inputText.append(keyLetters[digit].charAt(0));
			advanceCursor();
		}
	}
	
	public static final void backspace() {
		// At the end of the text the cursor first steps back one, so the last character goes. With
		// the cursor on a character still being cycled, that character and everything after it are
		// cut. Example: "AB" with the cursor at 2 becomes "A".
		if (cursorPos >= inputText.length())
			cursorPos = Math.max((cursorPos - 1), 0);
		inputText.setLength(cursorPos);
	}
	
	public static final void handleDigit(int keys) {
		// Keys arrive as character codes, so only '0' to '9' type anything. Each one restarts the
		// idle count.
		if (keys >= '0' && keys <= '9') {
			typeDigit(keys);
			idleTicks = 0;
		}
	}
	
	public static final void inputIdle() {
		// More than 12 idle ticks confirm the pending character by moving the cursor past it.
		// advanceCursor stops at the end, so later ticks change nothing.
		++blinkTicks;
		if (++idleTicks > 12)
			advanceCursor();
	}
	
	private static final void advanceCursor() {
		if (cursorPos < inputText.length())
			cursorPos++;
	}
	
	public static final boolean cursorVisible() {
		// The cursor shows for 4 ticks and hides for 4, following bit 2 of blinkTicks.
		if (((blinkTicks >> 2) & 1) != 0)
			return true;
		return false;
	}
	
	private static final int dialogX() {
		// Centres the 132-pixel dialog on the 176-pixel screen: (176 - 132) >> 1 = 22.
		return (176 - dialogWidth()) >> 1;
	}
	
	private static final int dialogY() {
		// With a line height of 11, this gives (204 - 153 - 6 - 11) >> 1 = 17.
		return (204 - dialogTop() - 6 - lineHeightInDialog()) >> 1;
	}
	
	/**
	 * Leaves g translated to the content origin and clipped to the panel. Every caller must pair
	 * it with resetClip, which undoes both translations.
	 */
	public static final void drawTitle(Graphics g, String title) {
		g.translate(dialogX(), dialogY());
		drawText(fontIndex(10), g, title.toUpperCase(), dialogWidth() >> 1, 29, Graphics.HCENTER
				| Graphics.BASELINE);
		g.translate(contentX(), contentY());
		g.setClip(0, 0, panelWidth(), panelHeight());
	}
	
	public static final void resetClip(Graphics g) {
		g.translate(-contentX(), -contentY());
		g.translate(-dialogX(), -dialogY());
		g.setClip(0, 0, 176, 204);
	}
	
	public static final int dialogWidth() {
		return 132;
	}
	
	public static final int dialogTop() {
		return 153;
	}
	
	public static final int contentX() {
		// The panel is wider than the dialog, so this is (132 - 150) >> 1 = -9, and content starts
		// left of the dialog edge.
		return (dialogWidth() - panelWidth()) >> 1;
	}
	
	public static final int contentY() {
		return 44;
	}
	
	public static final int panelWidth() {
		return 150;
	}
	
	public static final int panelHeight() {
		return 106;
	}
	
	public static final int lineHeightInDialog() {
		return fontHeight(fontIndex(9));
	}
	
	/**
	 * Soft key captions sit 4 pixels in from the side. A bottom anchor lifts the text by the line
	 * height plus 6, so it can then be drawn top-anchored.
	 */
	private static final void drawDialogLine(Graphics g, String text, int atX, int atY, int atAnchor) {
		int font;
		
		// Calculate rectangle
		font = fontIndex(9);
		if ((atAnchor & Graphics.RIGHT) != 0)
			atX -= (4 + (textWidth(font, text)));
		else
			atX += 4;
		
		if ((atAnchor & Graphics.BOTTOM) != 0)
			atY -= (6 + lineHeightInDialog());
		
		// Draw line text
		drawText(font, g, text, atX, atY, Graphics.TOP | Graphics.LEFT);
	}
	
	/**
	 * After the swap, side 8 is drawn at the bottom left and side 4 at the bottom right. Other
	 * values draw nothing.
	 */
	public static final void drawSoftKey(Graphics g, String text, int side) {
		
		// Calculate appropriate side
		if (side == 8)
			side = 4;
		else if (side == 4)
			side = 8;
		if (side == 8)
			drawDialogLine(g, text, 176, 204, Graphics.BOTTOM | Graphics.RIGHT);
		else if (side == 4)
			drawDialogLine(g, text, 0, 204, Graphics.BOTTOM | Graphics.LEFT);
	}
	
	/**
	 * The two lines written between <% and %> are markers; drawAbout replaces them with logo
	 * images 1 and 2.
	 */
	public static final void initAbout() {
		
		// Prepare about text
		aboutLines = splitLines(wrapText(
		"Jablox\n"
		+ "1.0.8\n\n"
		+ "Northwind Publishing\n\n"
		+ "<%mee%>\n\n"
		+ "Distribution:\n\n"
		+ "<%jabler%>\n\n"
		+ "Development:\n\n"
		+ "Bluefield Studio\n\n"
		+ "Project:\n"
		+ "Adam Nowicz\n\n"
		+ "Technology:\n"
		+ "Piotr Lasek\n\n"
		+ "Game Programming:\n"
		+ "Tomasz Brzoza\n\n"
		+ "Graphics:\n"
		+ "Adam Nowicz\n\n"
		+ "Sound:\n"
		+ "Kite Harbor\n"
		, fontIndex(10), panelWidth()), '\n');
		
		// Calculate steps
		lineHeight = fontHeight(fontIndex(10));
		// scrollStep is 83/600 of a line per tick, in 8.8 pixels. Example: a line height of 11
		// gives 2816 * 83 / 600 = 389, about 1.5 pixels per tick.
		scrollStep = (lineHeight << 8) * 83 / 600;
		aboutScroll = 0;
		aboutFirstLine = 0;
		aboutTimer = 0;
	}
	
	public static final void advanceAbout() {
		// The credits hold still for 24 ticks and then scroll by scrollStep each tick.
		if (++aboutTimer > 24)
			aboutScroll += scrollStep;
	}
	
	/**
	 * Key 1 leaves the screen and frees the text and both logo images. Other keys are ignored.
	 */
	public static final void handleAbout(int key) {
		
		// Check typed key
		if (key == 1) {
			
			// Release about text
			aboutLines = null;
			
			// Release logos and return to menu
			releaseImage(2);
			releaseImage(1);
			showMenu();
		}
	}
	
	public static final void drawAbout(Graphics g) {
		int line, lineY;
		String text;
		int s;
		int h;
		
		// Draw dialog
		drawTitle(g, "About");
		
		// Draw about text
		for (lineY = -(aboutScroll >> 8), line = aboutFirstLine; lineY < panelHeight(); line++) {
			// Lines repeat by modulo, so the credits loop endlessly. A logo marker draws its image
			// and advances by the image height instead of a text line.
			text = aboutLines[(line % aboutLines.length)];
			h = lineHeight;
			if (text != null) {
				if (text.equals("<%jabler%>") || text.equals("<%mee%>")) {
					drawImageAt(s = ensureImage(text.equals("<%jabler%>") ? 2 : 1), g,
							(panelWidth() >> 1), lineY, Graphics.HCENTER | Graphics.TOP);
					h = imageHeight(s);
				} else {
					drawText(fontIndex(10), g, text, (panelWidth() >> 1), lineY,
							Graphics.HCENTER | Graphics.TOP);
				}
			}
			lineY += h;
			// Once a line has scrolled fully above the panel, it is skipped from then on, and its
			// height in 8.8 comes off aboutScroll, keeping the scroll value small.
			if (lineY < 0) {
				aboutFirstLine++;
				aboutScroll -= (h << 8);
			}
		}
		
		// Clear dialog clip
		resetClip(g);
		
		// Draw softkeys
		drawSoftKey(g, "Back", 8);
	}
	
	public static final void setDialog(String title, String text) {
		// A plain message dialog with only an Ok key. drawDialog reads dialogMode 0 and the other
		// fields set here.
		dialogMode = 0;
		dialogFont = fontIndex(10);
		dialogTitle = title;
		dialogLines = splitLines(wrapText(text, dialogFont, panelWidth()), '\n');
		leftButton = null;
		rightButton = "Ok";
	}
	
	public static final void openDialogWithInput(String title, String message, int maxLength) {
		
		// Collect information about query
		setDialog(title, message);
		// Mode 3 adds the edit line and turns the soft keys into Delete and Save.
		dialogMode = 3;
		beginTextInput(maxLength);
		
		// Draw bottom button names
		leftButton = "Delete";
		rightButton = "Save";
	}
	
	public static final void drawDialog(Graphics g) {
		int h, y;
		
		// Draw dialog
		drawTitle(g, dialogTitle);
		
		// Draw query text lines
		y = 0;
		for (int orderId = 0; orderId < dialogLines.length; orderId++, y += fontHeight(dialogFont)) {
			drawText(dialogFont, g, dialogLines[orderId], panelWidth() >> 1, y, Graphics.HCENTER
					| Graphics.TOP);
		}
		
		// Draw input edit buffer
		if (dialogMode == 3) {
			// The typed text is centred as a whole below the message lines.
			String buffer = getInputBuffer().toString();
			h = textWidth(dialogFont, buffer);
			drawText(dialogFont, g, buffer, (panelWidth() - h) >> 1, y, Graphics.LEFT | Graphics.TOP);
			
			// Create cursor
			int cursorW, cursorX;
			cursorX = getCursorPos();
			// The cursor box covers the character under it plus one pixel, or the width of a space
			// at the end of the text.
			cursorW = 1 + charWidth(dialogFont, (cursorX < buffer.length() ? buffer.charAt(cursorX)
					: ' '));
			cursorX = ((panelWidth() - h) >> 1);
			cursorX += textWidth(dialogFont, buffer.substring(0, getCursorPos()));
			
			// Check if cursor is active now
			if (cursorVisible())
				fillRectColor(g, cursorX, y, cursorW, fontHeight(dialogFont), 0x00FFFFFF);
		}
		
		// Clear dialog clip
		resetClip(g);
		
		// Draw softkeys
		if (leftButton != null)
			drawSoftKey(g, leftButton, 4);
		if (rightButton != null)
			drawSoftKey(g, rightButton, 8);
	}
	
	public static final void inputTick() {
		// Only input dialogs use the tick.
		if (dialogMode == 3)
			inputIdle();
	}
	
	public static final String inputText() {
		return getInputBuffer().toString();
	}
	
	public static final void handleDialogKey(int key) {
		// In an input dialog every key goes to digit entry, so the centre key does not confirm.
		// Otherwise a key mapping to bit 16 confirms.
		if (dialogMode == 3) {
			handleDigit(key);
			return;
		}
		
		// Check if pressed key was central key
		if (GameScreen.keyToBit(key) == 16)
			confirmDialog();
	}
	
	private static final void confirmDialog() {
		// Plain and input dialogs confirm the same way; dialogConfirm then acts only on
		// dialogState.
		if (dialogMode == 3) {
			dialogConfirm(0);
		} else if (dialogMode == 0) {
			dialogConfirm(0);
		}
	}
	
	public static final void handleDialogSoftKey(int key) {
		// Soft key 0 deletes in an input dialog, and the other soft key confirms. Mode 2 maps the
		// two keys to ids 0 and 1.
		if (key == 0) {
			if (dialogMode == 3) {
				backspace();
			} else if (dialogMode == 2) {
				dialogConfirm(0);
			}
		} else {
			if (dialogMode == 2) {
				dialogConfirm(1);
			} else {
				confirmDialog();
			}
		}
	}
	
	public static final void drawGameScreen(Graphics g) {
		int font;

		// Draw background
		fillRectColor(g, 0, 0, 176, 204, 0);
		// Image 3 is bottom-anchored on the black clear. Then come the well and the level bar,
		// then either the falling piece or, in modes 1 and 2, the banner.
		drawImageAt(ensureImage(3), g, 0, 204, Graphics.BOTTOM | Graphics.LEFT);
		
		// Draw well, then piece or level banner
		drawBoardScene(g);
		if (getGameMode() != 1 && getGameMode() != 2) {
			drawPlayfield(g);
		} else {
			font = fontIndex(9);
			drawImageAt(ensureImage(6), g, 88, 102, Graphics.HCENTER | Graphics.VCENTER);
			// Shift binds more loosely than subtraction, so the y is (204 - font height) >> 1;
			// with a height of 11 that is 96.
			drawText(font, g, formatArgs("Level: %1", new String[] { Integer.toString(getLevel() + 1) }), 88, 204 - fontHeight(font) >> 1, Graphics.TOP | Graphics.HCENTER);
		}
		// The score sits 8 pixels above the bottom in every mode.
		drawText(fontIndex(9), g, Integer.toString(getScore()), 88, (204 - 8), Graphics.BOTTOM | Graphics.HCENTER);
	
	}
	
	public static final void tickGameScreen() {
		tickGameMode();
	}
	
	public static final void handleGameKey(int mask) {
		handlePieceKey(mask);
	}
	
	public static final void handleGameSoftKey(int mask) {
		openPauseMenu(mask);
	}
	
	public static final void drawGameOver(Graphics g) {
		int font;
		drawText((font = fontIndex(10)), g, "Game Over", 88, 51, Graphics.HCENTER | Graphics.TOP);
		drawText(font, g, formatArgs("Score: %1", new String[] { Integer.toString(getScore()) }), 88, 102, Graphics.HCENTER | Graphics.TOP);
		drawSoftKey(g, "Continue", 4);
	}
	
	public static final void handleGameOverKey(int key) {
		// Soft key 0 continues to the nick entry or to the title. Other keys do nothing.
		if (key == 0) {
			submitHighscore();
		}
	}
	
	// Help
	
	public static final void initHelp() {
		
		// Prepare text content
		helpLines = splitLines(wrapText("Jablox is a logic game. You have to arrange the blox to fill the bottom of the well. It's like tetris but in 3D. Have fun!\n\n"
		+ "Controls:\n"
		+ "2 (up), 4 (left), 8 (down), 6 (right) - move the blox;\n"
		+ "* - X-axis rotation;\n"
		+ "0 - Y-axis rotation;\n"
		+ "# - Z-axis rotation;\n"
		+ "5 (action) - lower the blox;"
		, fontIndex(10), panelWidth()), '\n');

		// Calculate steps
		helpScroll = 0;
		helpLineH = fontHeight(fontIndex(10));
		// Held keys scroll 83/600 of a line per tick, in the same 8.8 pixels as helpScroll.
		helpScrollStep = (helpLineH << 8) * 83 / 600;
	}
	
	/**
	 * Runs every tick, so scrolling lasts as long as the key bit stays set in pressedKeys. Bit 2
	 * moves down the text and bit 1 moves up.
	 */
	public static final void helpScrollInput() {

		// Scroll while keys are held
		if ((GameScreen.pressedKeys & 2) != 0)
			scrollBy(helpScrollStep);
		if ((GameScreen.pressedKeys & 1) != 0)
			scrollBy(-helpScrollStep);

	}
	
	/**
	 * Soft key 0 pages down by one panel height until the end is reached, then leaves the screen
	 * like the other key.
	 */
	public static final void handleHelp(int key) {
		
		// Check if typed key was menu
		if (key == 0) {
			
			// Detect scroll bound
			if (helpScroll < helpHeight() - (panelHeight() << 8)) {
				
				// Scroll down
				scrollBy(panelHeight() << 8);
			} else {
				
				// Return to menu
				helpLines = null;
				showMenu();
			}
		} else {
			
			// Return to menu
			helpLines = null;
			showMenu();
		}
	}
	
	public static final void drawHelp(Graphics g) {
		int line, lineY;
		
		drawTitle(g, "Help");
		// Division binds before the shift, so this is (helpScroll / helpLineH) >> 8, the first
		// visible line. Example: helpScroll 7680 (30 pixels) and a line height of 11 give 698 >> 8
		// = 2, drawn at 22 - 30 = -8.
		lineY = helpScroll / helpLineH >> 8;
		for (line = lineY, lineY = -(helpScroll >> 8) + lineY * helpLineH; line < helpLines.length
				&& lineY < panelHeight(); line++, lineY += helpLineH) {
			
			// Draw current line
			if (helpLines[line] != null)
				drawText(fontIndex(10), g, helpLines[line], 0, lineY, Graphics.TOP | Graphics.LEFT);
		}
		resetClip(g);
		
		// More appears only when the text is taller than the panel, which is exactly when soft key
		// 0 pages.
		if (helpHeight() > (panelHeight() << 8))
			drawSoftKey(g, "More", 4);
		drawSoftKey(g, "Back", 8);
	}
	
	private static final void scrollBy(int amount) {
		// Clamped between 0 and the text height minus one panel. For short text the upper bound is
		// negative, and clampRange returns 0.
		helpScroll = clampRange((helpScroll + amount), 0, helpHeight() - (panelHeight() << 8));
	}
	
	private static final int helpHeight() {
		// Total text height in 8.8 pixels.
		return (helpLines.length * helpLineH) << 8;
	}
	
	// Screen: Highscores
	
	public static final void setHighscoreMode(int mode) {
		highscoreMode = mode;

		// Prepare line height
		highscoreLineH = fontHeight(fontIndex(10));
	}
	
	/**
	 * Any key other than 0 goes back, to the menu or to the title depending on how the table was
	 * opened.
	 */
	public static final void handleHighscoreKey(int key) {

		// Check if typed key was back
		if (key != 0) {

			// Return to opener screen
			if (highscoreMode == 0) {
				showMenu();
			} else {
				showTitleScreen();
			}
		}
	
	}
	
	public static final void drawHighscores(Graphics g) {
		int orderId, leftW, y, slotW;
		int font;
		String line;
		StringBuffer label;

		drawTitle(g, "Highscores");
		
		for (font = fontIndex(10), y = 0, orderId = 0; orderId < 3; orderId++) {
			line = getHighName(orderId);
			drawText(font, g, line, 0, y, Graphics.LEFT | Graphics.TOP);
			leftW = textWidth(font, line);

			slotW = (panelWidth() - 0 - leftW);

			label = new StringBuffer();
			// Dots are inserted after the first space until the score column meets the name.
			// Example: for a 40-pixel name, dots are added while "  300" is narrower than 110
			// pixels.
			label.append("  ").append(Integer.toString(getHighScore(orderId)));
			while (textWidth(font, label.toString()) < slotW)
				label.insert(1, '.');
			drawText(font, g, label.toString(), panelWidth(), y, Graphics.RIGHT | Graphics.TOP);
			y += highscoreLineH;
		}
		
		resetClip(g);
		drawSoftKey(g, "Back", 8);
	}
	
	/**
	 * Draws a label split at x lineS: lineL shows left of the split and lineR right of it, both
	 * centred in the panel, so moving lineS wipes one label into the other. The clip replaces the
	 * one drawTitle set.
	 */
	private static final void drawTwoLines(Graphics g, boolean big, int lineY, int lineS, String lineL, String lineR) {
		int font;
		
		font = fontIndex((big ? 9 : 10));
		if (lineS > 0) {
			g.setClip(0, 0, lineS, 204);
			drawText(font, g, lineL, (panelWidth() >> 1), lineY - (fontHeight(font) >> 1), Graphics.HCENTER | Graphics.TOP);
		}
		g.setClip(lineS, 0, panelWidth() - lineS, 204);
		drawText(font, g, lineR, (panelWidth() >> 1), lineY - (fontHeight(font) >> 1), Graphics.HCENTER | Graphics.TOP);
	}
	
	public static final void drawMenu(Graphics g) {
		int lineY, offset, lineL, lineR, lineS;
		
		if (menuPage == 0) {			
			drawTitle(g, "Menu");
		} else if (menuPage == 1) {
			drawTitle(g, "Options");
		}
	
		// Check scroll offset
		switch (optionState()) {
			// Above the target: lineL is the entry below the scroll position and lineR the one
			// above it. Example: optionScroll 300 gives lineL 1, lineR 2 and offset 44, so lineS
			// is 150 * 44 >> 8 = 25.
			case -1: {
				
				// Left
				lineL = (optionScroll - 1) >> 8;
				lineR = lineL + 1;
				offset = optionScroll - alignDown(optionScroll - 1);
			} break;
			
			// Below the target: lineR is the entry the scroll has reached and lineL the next one.
			// Example: optionScroll 42 heading for 256 gives lineR 0, lineL 1 and offset 256 - 42
			// = 214, so lineS is 125.
			case 1: {
				
				// Right
				lineR = optionScroll >> 8;
				lineL = lineR + 1;
				offset = alignDown(optionScroll + 256 + 1) - optionScroll;
			} break;
			
			default: {
				
				// Center
				lineR = optionScroll >> 8;
				lineL = lineR;
				offset = 0;
			} break;
		}
		
		// The split point in pixels; offset gives the fraction of the panel width in 256ths.
		lineS = ((panelWidth() * offset) >> 8);
		
		// Draw option lines
		lineY = panelHeight() >> 1;
		// The neighbours above and below use the smaller font, with their split shifted 18 pixels,
		// which slants the wipe. With a single option only the centre line is drawn.
		if (optionCount() > 1)
			drawTwoLines(g, false, lineY - 18, lineS + 18, optionLabel(lineR - 1),
					optionLabel(lineL - 1));
		drawTwoLines(g, true, lineY, lineS, optionLabel(lineR), optionLabel(lineL));
		if (optionCount() > 1)
			drawTwoLines(g, false, lineY + 18, lineS - 18, optionLabel(lineR + 1),
					optionLabel(lineL + 1));
	
		// Clear dialog clip
		resetClip(g);
	
		// Draw softkeys
		drawSoftKey(g, "Select", 4);
		drawSoftKey(g, "Back", 8);
	}
	
	// Menu:
	
	public static final void tickMenu() {
		scrollOptions();
	}
	
	public static final void handleMenuSoftKey(int key) {
		
		// Check released option
		if (optionState() == 0) {
		
			// Select current option
			if (key == 0) {
				chooseOption();
			} else {
			
				// Go back
				if (menuPage == 0) {
					showTitleScreen();
				} else if (menuPage == 1) {
					saveSettings();
					setMenuPage(0);
					selectOptionId(3);
				}

			}
		}
	
	}
	
	public static final void handleMenuKey(int mask) {
		int bits;
		
		bits = GameScreen.keyToBit(mask);
		if ((bits & 0x10) != 0 && optionState() == 0) {
			chooseOption();
		}
		// Bits 1 and 4 step back, bits 2 and 8 step forward, and bit 16 above picks the option
		// once scrolling has stopped.
		if ((bits & 5) != 0) {
			optionPrev();
		}
		if ((bits & 0xA) != 0) {
			optionNext();
		}
	
	}
	
	public static final void handleTitleSoftKey(int key) {
		// Soft key 0 continues a running game or starts a new one. The other soft key opens the
		// menu.
		if (key == 0) {
			if (isPlaying()) {
				continueGame();
			} else {
				loadNewGame();
			}
		} else {
			showMenu();
		}
	}
	
	public static final void drawTitleScreen(Graphics g) {
		drawImageAt(ensureImage(0), g, 0, 0, Graphics.TOP | Graphics.LEFT);
		drawImageAt(ensureImage(4), g, 88, 102, Graphics.HCENTER | Graphics.VCENTER);
		drawSoftKey(g, (isPlaying() ? "Continue" : "Start"), 4);
		drawSoftKey(g, "Menu", 8);
	}
	
	public static final void handleTitleKey(int mask) {
		// The centre key acts as soft key 0; any other key opens the menu.
		handleTitleSoftKey(((GameScreen.keyToBit(mask) & 0x10) != 0 ? 0 : 1));
	}
	
	public static final void releaseBackground() {
		releaseImage(0);
	}
	
	// Selection
	
	public static void initGame() {
		
		// Create cube renderers
		for (int listId = 0; listId < 4; listId++) {
			// Four renderers are enough, because every shape in shapeCells has at most four cells
			// and turns only move them.
			cubeRenderers[listId] = new WireCube();
		}
		
		initShapes();
		// The first piece starts at 2, 2, two layers above the well. Later pieces start at 1, 1
		// through resetPiece.
		boardX = 2;
		boardY = 2;
		boardZ = -2;
		
		// Reset values to initial values
		resetMotion();
		needsRedraw = true;
		userMoved = false;
		pieceCount = 0;
	}
	
	private static void resetMotion() {
		animRotX = (animRotY = (animRotZ = 0));
		velocityX = (velocityY = (velocityZ = 0));
		fallProgress = (offsetX = (offsetY = (offsetZ = 0)));
		slideX = (slideY = 0);
		shiftX = (shiftY = (shiftZ = 0));
		shiftVelocityZ = 0;
		shiftVelocityY = (shiftVelocityX = 0);
		rollX = (rollY = (rollZ = 0));
		rollVelocityX = (rollVelocityY = (rollVelocityZ = 0));
		pieceMoving = false;
	}
	
	public static void drawPlayfield(Graphics g) {
		int cubeId;
		
		drawPreview(g);
		// The cube coordinates match the board image, which is drawn 3 pixels down. The clip keeps
		// the cubes within the well area.
		g.translate(0, 3);
		g.setClip(0, 0, screenWidth(), screenHeight());
		// Cube positions are recomputed only while a tilt runs or after something moved; otherwise
		// the last placement is drawn again.
		if (animRotX != 0 || animRotY != 0 || animRotZ != 0 || needsRedraw)
			placeCubes();
		
		// Draw all block segments
		for (cubeId = 0; cubeId < drawCount; cubeId++)
			cubeRenderers[cubeId].drawCube(g, 0x00FFFFFF);
		
		g.setClip(0, 0, 176, 204);
		g.translate(0, -3);
	}
	
	public static void updateBlocks() {
		
		// X Tilt:
		
		if (velocityX != 0) {
			// A velocity of 8 adds 8, 4, 2 and 1, so the tilt reaches exactly 15 on the fourth
			// tick and the turn commits.
			animRotX += velocityX;
			velocityX >>= 1;
		}
		// Either direction commits the same quarter turn. turnAboutX then rebuilds the cells and
		// clamps the board, and clearing pieceMoving allows the next turn.
		if (animRotX <= -15) {
			animRotX = (velocityX = (shiftY = (shiftVelocityY = 0)));
			pieceMoving = false;
			turnAboutX();
		}
		if (animRotX >= 15) {
			animRotX = (velocityX = (shiftY = (shiftVelocityY = 0)));
			pieceMoving = false;
			turnAboutX();
		}
		
		// Y Tilt:
		
		if (velocityY != 0) {
			animRotY += velocityY;
			velocityY >>= 1;
		}
		if (animRotY <= -15) {
			animRotY = (velocityY = (shiftX = (shiftVelocityX = 0)));
			pieceMoving = false;
			turnAboutY();
		}
		if (animRotY >= 15) {
			animRotY = (velocityY = (shiftX = (shiftVelocityX = 0)));
			pieceMoving = false;
			turnAboutY();
		}
		
		// Z Tilt:
		
		if (velocityZ != 0) {
			animRotZ += velocityZ;
			velocityZ >>= 1;
		}
		if (animRotZ <= -15) {
			animRotZ = (velocityZ = 0);
			// startTurnZ sets both shiftVelocityX and shiftVelocityY, so committing that turn
			// clears both shifts.
			shiftX = (shiftVelocityX = 0);
			shiftY = (shiftVelocityY = 0);
			pieceMoving = false;
			turnAboutZ();
		}
		if (animRotZ >= 15) {
			animRotZ = (velocityZ = 0);
			shiftX = (shiftVelocityX = 0);
			shiftY = (shiftVelocityY = 0);
			pieceMoving = false;
			turnAboutZ();
		}
		
		// Gravity, faster on higher levels:
		
		fallProgress += (8 + (4 * getLevel()));
		needsRedraw = true;
		// fallProgress is the 8.8 progress toward the next layer, growing by 8 + 4*level per
		// tick. Level 0 drops one layer every 32 ticks, and level 2 drops one every 16. It also
		// feeds absZ in placeCubes, so the piece glides between layers instead of jumping.
		if (fallProgress >= 256) {
			dropStep();
			fallProgress = 0;
		}
		
		// X Axis Slide:
		
		if (slideX != 0) {
			// A slide of 128 adds 128, 64, 32, 16, 8 and 4, reaching 252 on the sixth tick. That
			// is past 250, so the cell step commits.
			offsetX += slideX;
			slideX >>= 1;
		}
		if (offsetX >= 250) {
			boardX++;
			slideX = (offsetX = 0);
			clampBoard();
		} else if (offsetX <= -250) {
			// A negative x slide moves the board only after the player has moved the piece at
			// least once. The offset is cleared either way.
			if (userMoved)
				boardX--;
			slideX = (offsetX = 0);
			clampBoard();
		}
		
		// Y Axis Slide:
		
		if (slideY != 0) {
			offsetY += slideY;
			slideY >>= 1;
		}
		if (offsetY >= 250) {
			if (userMoved)
				boardY++;
			slideY = (offsetY = 0);
			clampBoard();
		} else if (offsetY <= -250) {
			if (userMoved)
				boardY--;
			slideY = (offsetY = 0);
			clampBoard();
		}
		
		// Z Shift:
		
		if (shiftVelocityZ != 0) {
			shiftZ += shiftVelocityZ;
			shiftVelocityZ >>= 1;
			
			if (shiftZ > 256) {
				shiftZ -= 256;
				boardZ++;
				// The part of the shift beyond one cell carries into fallProgress, so the drawn
				// depth does not jump.
				fallProgress += shiftZ;
				shiftZ = 0;
			}
			
			if (shiftZ < -256) {
				shiftZ += 256;
				boardZ--;
				fallProgress += shiftZ;
				shiftZ = 0;
			}
		}
		
		// Y Axis Shift:
		
		if (shiftVelocityY != 0) {
			shiftY += shiftVelocityY;
			shiftVelocityY >>= 1;
			
			if (shiftY > 256) {
				shiftY -= 256;
				boardY++;
			}
			
			if (shiftY < -256) {
				shiftY += 256;
				boardY--;
			}
		}
		
		// X Axis Shift:
		
		if (shiftVelocityX != 0) {
			shiftX += shiftVelocityX;
			shiftVelocityX >>= 1;
			
			if (shiftX > 256) {
				shiftX -= 256;
				boardX++;
			}
			
			if (shiftX < -256) {
				shiftX += 256;
				boardX--;
			}
		}

		// Z Axis Rolling:
		
		if (rollVelocityZ != 0) {
			rollZ += rollVelocityZ;
			rollVelocityZ >>= 1;
			
			// A roll of 128 accumulates 128, 192, 224, so it crosses 221 on the third tick.
			// Subtracting 256 leaves -32, which is pushed into fallProgress, so the cell step and
			// the drawn position stay continuous.
			if (rollZ >= 221) {
				rollZ -= 256;
				boardZ++;
				fallProgress += rollZ;
				rollZ = 0;
			}
			
			if (rollZ <= -221) {
				rollZ += 256;
				boardZ--;
				fallProgress += rollZ;
				rollZ = 0;
			}
		} else if (Math.abs(rollZ) <= 40) {
			// With no roll running, a small remainder of up to 40 is dropped.
			rollZ = (rollVelocityZ = 0);
		}
		
		// Y Axis Rolling:
		
		if (rollVelocityY != 0) {
			rollY += rollVelocityY;
			rollVelocityY >>= 1;
			
			if (rollY >= 221) {
				rollY -= 256;
				boardY++;
			}
			
			if (rollY <= -221) {
				rollY += 256;
				boardY--;
			}
		}

		// X Axis Rolling:
		
		if (rollVelocityX != 0) {
			rollX += rollVelocityX;
			rollVelocityX >>= 1;
			
			if (rollX >= 221) {
				rollX -= 256;
				boardX++;
			}
			
			if (rollX <= -221) {
				rollX += 256;
				boardX--;
			}
		}
		
		// Slides, shifts and rolls can push the board past the walls, so it is clamped once after
		// all of them.
		clampBoard();
	
		// Runs every tick, so the level changes as soon as the 30th piece locks.
		checkLevelUp();
	}
	
	public static int getPieceCount() {
		return pieceCount;
	}
	
	public static void resetPieceCount() {
		pieceCount = 0;
	}
	
	private static void placeCubes() {
		int cubeId;
		int absX;
		int absY;
		int absZ;
		int x, y, z;
		
		cubeId = 0;
		needsRedraw = false;
		
		// Piece position in 8.8 fixed point, including running animations
		absX = ((boardX << 8) + (128 * blockWidth()) + offsetX + shiftX + rollX);
		absY = ((boardY << 8) + (128 * blockHeight()) + offsetY + shiftY + rollY);
		absZ = ((boardZ << 8) + (128 * blockDepth()) + offsetZ + fallProgress + shiftZ + rollZ);
		
		// Place a cube renderer at every filled cell
		for (z = 0; z < 3; z++) {
			for (y = 0; y < 3; y++) {
				for (x = 0; x < 3; x++) {
					if (pieceCells[x][y][z]) {
						// Each cell passes its corner relative to that centre. With width 3, cell
						// x 0 gives 0 - 384 = -384.
						cubeRenderers[cubeId].setVertices(absX, absY, absZ,
								(x << 8) - (blockWidth() << 7), (y << 8) - (blockHeight() << 7),
								(z << 8) - (blockDepth() << 7));
						
						// Apply current X axis tilt
						if (animRotX != 0) {
							cubeRenderers[cubeId].rotateCube(0, animRotX);
						}
						
						// Apply current Y axis tilt
						if (animRotY != 0) {
							cubeRenderers[cubeId].rotateCube(1, animRotY);
						}
						
						// Apply current Z axis tilt
						if (animRotZ != 0) {
							cubeRenderers[cubeId].rotateCube(2, animRotZ);
						}
						
						cubeId++;
					}
				}
			}
		}
		
		// Only the first drawCount renderers are drawn, so renderers left over from a larger
		// earlier piece are ignored.
		drawCount = cubeId;
	}
	
	private static void clearCells() {
		int x, y, z;
		
		// Clear existing piece data
		for (y = 0; y < 3; y++) {
			for (z = 0; z < 3; z++) {
				for (x = 0; x < 3; x++) {
					pieceCells[z][y][x] = false;
				}
			}
		}
	}

	private static void awardLines(int layers) {

		// Add points for cleared layers
		switch (layers) {
			// One cleared layer scores 25, two score 75, and three or more score 200. lockPiece
			// adds 2 more for every locked piece.
			case 0: {
			} break;
			
			case 1: {
				addScore(25);
			} break;
			
			case 2: {
				addScore(75);
			} break;
			
			default: {
				addScore(200);
			} break;
		}
	}
	
	private static void lockPiece() {
		int x;
		int y;
		int z;
		int layers;
		int colorId;
		
		// Piece locked above the well ends the game
		if (boardZ < 0) {
			// showGameOver sets gameMode 0, so saveAll stores no game afterwards. dropStep still
			// calls resetPiece after this returns.
			gameOver();
		} else {
			// One color per piece, from 1 to 5, stored in the well as 2 to 6.
			for (colorId = randomInt(1, 6), z = 0; z < 3; z++) {
				for (y = 0; y < 3; y++) {
					for (x = 0; x < 3; x++) {
						if (pieceCells[x][y][z])
							setCell(x + boardX, y + boardY, z + boardZ, colorId);
					}
				}
			}
			
			// Clears one full layer per call until none is left, counting them.
			for (layers = 0; clearFullLayers(); layers++);
			awardLines(layers);
			addScore(2);
			
			// Counted only for pieces placed in the well; checkLevelUp reads this count.
			pieceCount++;
		}
	}
	
	/**
	 * shapeCells is indexed [y][x], so its rows become y and its columns x in layer 0. prevShape
	 * keeps the shape that was current before.
	 */
	private static void applyShape(int id) {

		// Build next shape
		clearCells();
		
		// Place flat shape on the first Z layer
		for (int y = 0; y < 2; y++)
			for (int x = 0; x < 3; x++)
				pieceCells[x][y][0] = shapeCells[id][y][x];
		
		// Remember shape change
		prevShape = shape;
		shape = id;
		needsRedraw = true;
	}

	/**
	 * The queued shape becomes the piece and id is queued in its place, so the preview shows the
	 * piece after the current one.
	 */
	private static void setPieceShape(int id) {
		
		// Build current nextShape
		applyShape(nextShape);
		
		// Make change in next id
		nextShape = id;
	}
	
	public static void nextShapeRandom() {
		int shapeId;
		
		// Avoid the same shape three times in a row
		if ((shapeId = randomInt(0, shapeCells.length)) == nextShape && shape == nextShape)
			shapeId = randomInt(0, 5);
		setPieceShape(shapeId);
	}
	
	private static void initShapes() {
		// Seeds the queue, so the first nextShapeRandom call has a shape to apply.
		nextShape = randomInt(0, shapeCells.length);
		nextShapeRandom();
	}
	
	private static void drawPreview(Graphics g) {
		int cell;
		int gridX, gridY;
		int y;
		int x;
		
		// Center next shape in the preview box
		cell = 7;
		// Centres the shape in a 25 by 15 box at 146, 186. Example: shape 3 is 3 by 1 cells of 7
		// pixels, so x is 146 + (25 - 21) / 2 = 148 and y is 186 + (15 - 7) / 2 = 190.
		gridX = 146 + ((25 - cell * pieceW[nextShape]) >> 1);
		gridY = 186 + ((15 - cell * pieceH[nextShape]) >> 1);
		
		// Prepare background
		fillRectColor(g, 146, 186, 3 * cell, 2 * cell, 0x00000000);
		
		// Draw shape
		for (y = 0; y < 2; y++)
			for (x = 0; x < 3; x++)
				if (shapeCells[nextShape][y][x])
					fillRectColor(g, cell * x + gridX, cell * y + gridY, cell - 1,
							cell - 1, 0x00FFFFFF);
	}
	
	private static void resetPiece() {
		// New pieces start two layers above the well at 1, 1. lockPiece has already stored the old
		// piece.
		boardZ = -2;
		boardX = (boardY = 1);
		
		resetMotion();
		nextShapeRandom();

		needsRedraw = true;
	}
	
	/**
	 * Quarter turn in the y-z plane: a cell at y, z moves to y' = 2 - z and z' = y. The box is
	 * then shifted so its first occupied y and z are 0. Example: cells at y 0 and 1 in layer 0 end
	 * up at y 0 in layers 0 and 1, so a height of 2 becomes a depth of 2.
	 */
	public static void turnAboutX() {
		int x, y, z;
		int p1, p2;
		
		// Using buffer to calculate end shape
		for (y = 0; y < 3; y++)
			for (z = 0; z < 3; z++)
				for (x = 0; x < 3; x++)
					rotateBuffer[x][2 - z][y] = pieceCells[x][y][z];
		
		p1 = findFirstZ();
		p2 = findFirstY();
		
		// Transfer shape back to main matrix
		clearCells();
		
		// Remove empty block side
		for (z = p2; z < 3; z++)
			for (x = 0; x < 3; x++)
				for (y = p1; y < 3; y++)
					pieceCells[x][z - p2][y - p1] = rotateBuffer[x][z][y];
		
		clampBoard();
		needsRedraw = true;
	}
	
	/**
	 * Quarter turn in the x-z plane: the new x is the old z and the new z is 2 minus the old x.
	 * The box is then shifted so its first occupied x and z are 0.
	 */
	public static void turnAboutY() {
		int x, y, z;
		int p1, p2;
		
		// Using buffer to calculate end shape
		for (y = 0; y < 3; y++)
			for (z = 0; z < 3; z++)
				for (x = 0; x < 3; x++)
					rotateBuffer[x][y][2 - z] = pieceCells[z][y][x];
		
		p1 = findFirstZ();
		p2 = findFirstX();
		
		// Transfer shape back to main matrix
		clearCells();
		
		// Remove empty block side
		for (z = 0; z < 3; z++)
			for (x = p2; x < 3; x++)
				for (y = p1; y < 3; y++)
					pieceCells[x - p2][z][y - p1] = rotateBuffer[x][z][y];
		
		clampBoard();
		needsRedraw = true;
	}
	
	/**
	 * Quarter turn in the x-y plane: the new x is 2 minus the old y, the new y is the old x, and z
	 * is unchanged. The box is then shifted so its first occupied x and y are 0.
	 */
	public static void turnAboutZ() {
		int x, y, z;
		int p1, p2;
		
		// Using buffer to calculate end shape
		for (y = 0; y < 3; y++)
			for (z = 0; z < 3; z++)
				for (x = 0; x < 3; x++)
					rotateBuffer[2 - y][z][x] = pieceCells[z][y][x];
		
		p1 = findFirstX();
		p2 = findFirstY();
		
		// Transfer shape back to main matrix
		clearCells();
		
		// Remove empty block side
		for (y = p2; y < 3; y++)
			for (z = p1; z < 3; z++)
				for (x = 0; x < 3; x++)
					pieceCells[z - p1][y - p2][x] = rotateBuffer[z][y][x];
		
		clampBoard();
		needsRedraw = true;
	}
	
	private static void clampBoard() {
		if (boardX < 0)
			boardX = 0;
		// Keeps x + width within the 5 cells. Example: width 3 at boardX 3 is pulled back to 2.
		if (boardX + blockWidth() > 4)
			boardX = (4 + 1) - blockWidth();
		if (boardY < 0)
			boardY = 0;
		if (boardY + blockHeight() > 4)
			boardY = (4 + 1) - blockHeight();
	}
	
	/**
	 * Besides the target cells, each piece cell is tested one layer deeper, because the drawn
	 * piece can sit up to a layer below boardZ while fallProgress runs. isCellFilled counts
	 * out-of-range cells as filled, so this also enforces the walls and the floor.
	 */
	private static boolean canMoveX(int forward) {

		// Above the well every position is open
		if (boardZ < 0)
			return true;
		
		for (int z = 0; z < blockDepth(); z++) {
			for (int y = 0; y < blockHeight(); y++) {
				for (int x = 0; x < blockWidth(); x++) {
					if (pieceCells[x][y][z]) {
						if (isCellFilled(boardX + x + forward, boardY + y, boardZ + z))
							return false;
					}
					if (pieceCells[x][y][z]) {
						if (isCellFilled(boardX + x + forward, boardY + y, boardZ + z + 1))
							return false;
					}
				}
			}
		}

		return true;
	}

	private static boolean canMoveY(int forward) {

		// Above the well every position is open
		if (boardZ < 0)
			return true;
		
		for (int z = 0; z < blockDepth(); z++) {
			for (int y = 0; y < blockHeight(); y++) {
				for (int x = 0; x < blockWidth(); x++) {
					if (pieceCells[x][y][z]) {
						if (isCellFilled(boardX + x, boardY + y + forward, boardZ + z))
							return false;
					}
					if (pieceCells[x][y][z]) {
						if (isCellFilled(boardX + x, boardY + y + forward, boardZ + z + 1))
							return false;
					}
				}
			}
		}

		return true;
	}
	
	public static void moveX(int forward) {
		// A move past the low wall pins boardX at 0 instead of sliding. A move past the far wall
		// is ignored.
		if (boardX + forward < 0) {
			boardX = 0;
			return;
		}
		
		if (boardX + forward + blockWidth() > (4 + 1))
			return;

		if (canMoveX(forward)) {
			// Only the slide starts here; updateBlocks commits the cell step a few ticks later.
			// canMoveX is checked against the current position.
			slideX = forward << 7;
			clampBoard();
			needsRedraw = true;
			userMoved = true;
		}
	}
	
	public static void moveY(int forward) {
		if (boardY + forward < 0) {
			boardY = 0;
			return;
		}
		
		if (boardY + forward + blockHeight() > (4 + 1))
			return;

		if (canMoveY(forward)) {
			slideY = forward << 7;
			clampBoard();
			needsRedraw = true;
			userMoved = true;
		}
	}
	
	private static boolean hasLandedBlock() {
		int x, y, z;

		// The piece lands when its bottom reaches the floor at layer 6, or when a cell of its
		// deepest layer has a filled cell right below it. Example: depth 1 at boardZ 5 reaches 6
		// and lands. Only the deepest layer of the piece is compared with the well.
		if ((z = boardZ + blockDepth()) >= (4 + 2)) {
			return true;
		}

		// Check positions below the bottom of shape
		for (z = blockDepth() - 1, x = 0; x < 3; x++) {
			for (y = 0; y < 3; y++) {
				if (pieceCells[x][y][z] && isCellFilled(x + boardX, y + boardY, boardZ + blockDepth()))
					return true;
			}
		}

		return false;
	}
	
	public static void dropStep() {
		// Moves down first; if the piece now rests on something, it locks at the new boardZ and
		// the next piece spawns.
		boardZ++;
		needsRedraw = true;

		// Make sure piece has not hit ground
		if (hasLandedBlock()) {
			lockPiece();
			resetPiece();
		}
	}
	
	/**
	 * Extent along z: the highest occupied layer plus one, or 0 for an empty box. blockWidth and
	 * blockHeight do the same along x and y.
	 */
	public static int blockDepth() {
		int x;
		int y;
		int count;
		int z;

		for (z = 2; z >= 0; z--) {
			for (count = 0, x = 0; x < 3; x++) {
				for (y = 0; y < 3; y++) {
					if (pieceCells[x][y][z])
						count++;
				}
			}
			if (count > 0)
				return (z + 1);
		}
		return (0);
	}
	
	public static int blockWidth() {
		int x;
		int y;
		int count;
		int z;

		for (x = 2; x >= 0; x--) {
			for (count = 0, y = 0; y < 3; y++) {
				for (z = 0; z < 3; z++) {
					if (pieceCells[x][z][y])
						count++;
				}
			}
			if (count > 0)
				return (x + 1);
		}
		return (0);
	}
	
	public static int blockHeight() {
		int x;
		int y;
		int count;
		int z;

		for (y = 2; y >= 0; y--) {
			for (count = 0, x = 0; x < 3; x++) {
				for (z = 0; z < 3; z++) {
					if (pieceCells[z][y][x])
						count++;
				}
			}
			if (count > 0)
				return (y + 1);
		}
		return (0);
	}
	
	private static int findFirstZ() {
		int x;
		int y;
		int count;
		int z;

		// Index of the first occupied layer in rotateBuffer, or 3 when the buffer is empty, which
		// then leaves every cell out of the copy loop.
		for (z = 0; z < 3; z++) {
			for (count = 0, x = 0; x < 3; x++) {
				for (y = 0; y < 3; y++) {
					if (rotateBuffer[x][y][z])
						count++;
				}
			}
			if (count > 0)
				return (z);
		}
		return (3);
	}
	
	private static int findFirstY() {
		int x;
		int y;
		int count;
		int z;

		for (y = 0; y < 3; y++) {
			for (count = 0, x = 0; x < 3; x++) {
				for (z = 0; z < 3; z++) {
					if (rotateBuffer[x][y][z])
						count++;
				}
			}
			if (count > 0)
				return (y);
		}
		return (3);
	}
	
	private static int findFirstX() {
		int x;
		int y;
		int count;
		int z;

		for (y = 0; y < 3; y++) {
			for (count = 0, z = 0; z < 3; z++) {
				for (x = 0; x < 3; x++) {
					if (rotateBuffer[y][x][z])
						count++;
				}
			}
			if (count > 0)
				return (y);
		}
		return (3);
	}
	
	private static boolean isAnimating() {
		return pieceMoving;
	}
	
	/**
	 * A quarter turn through turnAboutX makes the new depth equal to the current height. That
	 * depth must still end above layer 6, and no new turn may start while one is animating.
	 */
	private static boolean canTurnX() {
		if (isAnimating())				// Animated
			return false;
		else if (boardZ + blockHeight() >= (4 + 2))	// Out of playing field
			return false;
		return true;
	}
	
	/**
	 * The turn through turnAboutY makes the new depth equal to the current width, so that width
	 * is what must fit above layer 6.
	 */
	private static boolean canTurnY() {
		if (isAnimating())				// Animated
			return false;
		else if (boardZ + blockWidth() >= (4 + 2))	// Out of playing field
			return false;
		return true;
	}
	
	private static boolean canTurnZ() {
		if (isAnimating())				// Animated
			return false;
		return true;
	}
	
	public static void startTurnX() {
		if (canTurnX()) {
			pieceMoving = true;
			playTrack(6);
			// Tilt speed for the quarter-turn animation; updateBlocks commits the turn after four
			// ticks.
			velocityX = 8;
			
			// Shift to keep the piece in place while it turns
			shiftVelocityY = ((blockDepth() - blockHeight()) << 8) >> 2;
			// placeCubes centres the piece at 128 * extent, so a turn that changes an extent by d
			// cells moves the centre by 128*d. This halving offset starts at 64*d and sums to
			// 127*d, which cancels that shift. Example: depth 1 and height 2 give -64, about half
			// a cell back.
			shiftVelocityZ = -shiftVelocityY;
			
			// Extra movements for long pieces
			if (blockDepth() == 3) {
				// A piece three cells deep or tall also rolls along z and y in opposite
				// directions. A roll steps the board when it crosses 221.
				rollVelocityZ = 1 << 7;
				rollVelocityY = -(1 << 7);
			}
			if (blockHeight() == 3) {
				rollVelocityZ = -1 << 7;
				rollVelocityY = 1 << 7;
			}
			
			// Disable extra movements if piece is on edge of playing field
			if (boardY < (blockDepth() >> 1)) {
				// Closer to the y = 0 wall than half the depth, no roll is applied.
				rollVelocityZ = 0;
				rollVelocityY = 0;
			}
			
			// Near the far wall, the y roll gets an extra -128, so it heads away from that wall.
			if (boardY > 5 - (blockDepth() >> 1))
				rollVelocityY -= 1 << 7;
		}
	}
	
	public static void startTurnY() {
		if (canTurnY()) {
			pieceMoving = true;
			playTrack(6);
			velocityY = 8;
			// Mirror of startTurnX with x in place of y: the difference between depth and width
			// sets the x and z shifts.
			shiftVelocityX = ((blockDepth() - blockWidth()) << 8) >> 2;
			shiftVelocityZ = -shiftVelocityX;
			
			if (blockWidth() == 3) {
				rollVelocityX = 1 << 7;
				rollVelocityZ = -(1 << 7);
			}
			
			if (blockDepth() == 3) {
				rollVelocityX = -(1 << 7);
				rollVelocityZ = (1 << 7);
			}
			
			if (boardX < (blockDepth() >> 1)) {
				rollVelocityX = 0;
				rollVelocityZ = 0;
			}
			
			if (boardX > 5 - (blockDepth() >> 1))
				rollVelocityX -= 1 << 7;
		}
	}
	
	public static void startTurnZ() {
		if (canTurnZ()) {
			pieceMoving = true;
			playTrack(6);
			velocityZ = 8;
			// A z turn swaps width and height, so x and y shift by opposite amounts, each a
			// quarter of the difference.
			shiftVelocityX = ((blockHeight() - blockWidth()) << 8) >> 2;
			shiftVelocityY = ((blockWidth() - blockHeight()) << 8) >> 2;
			
			// Rolls for pieces three wide or three tall apply only when boardY or boardX,
			// respectively, is at least 2.
			if (blockWidth() == 3 && boardY >= 2) {
				rollVelocityX = 1 << 7;
				rollVelocityY = -(1 << 7);
			}
			
			if (blockHeight() == 3 && boardX >= 2) {
				rollVelocityX = -(1 << 7);
				rollVelocityY = 1 << 7;
			}
			
			if (boardY < (blockWidth() >> 1) || boardX < (blockHeight() >> 1)) {
				rollVelocityX = 0;
				rollVelocityY = 0;
			}
			
			// The far-wall correction for y is 256, twice the one for x.
			if (boardY > 5 - (blockWidth() >> 1))
				rollVelocityY -= 1 << 8;
			
			if (boardX > 5 - (blockHeight() >> 1))
				rollVelocityX -= 1 << 7;
		}
	}
	
	/**
	 * Writes 31 ints in a fixed order that readBoard reads back one for one, so the two must
	 * change together.
	 */
	public static final void writeBoard(DataOutputStream out) {
		try {
			out.writeInt(boardX);
			out.writeInt(boardY);
			out.writeInt(boardZ);
			out.writeInt(nextShape);
			out.writeInt(shape);
			out.writeInt(pieceCount);
			
			out.writeInt(animRotX);
			out.writeInt(animRotY);
			out.writeInt(animRotZ);
			
			out.writeInt(velocityX);
			out.writeInt(velocityY);
			out.writeInt(velocityZ);
			
			out.writeInt(offsetX);
			out.writeInt(offsetY);
			out.writeInt(offsetZ);
			
			out.writeInt(slideX);
			out.writeInt(slideY);
			out.writeInt(fallProgress);
			
			out.writeInt(shiftX);
			out.writeInt(shiftY);
			out.writeInt(shiftZ);

			out.writeInt(shiftX);
			out.writeInt(shiftY);
			out.writeInt(shiftZ);
			
			out.writeInt(rollX);
			out.writeInt(rollY);
			out.writeInt(rollZ);
			
			out.writeInt(rollVelocityX);
			out.writeInt(rollVelocityY);
			out.writeInt(rollVelocityZ);
			
			out.writeInt(drawCount);
		} catch (Throwable x) { throw sneakyThrow(x); }
	}

	public static final void readBoard(DataInputStream in) {
		try {
			// initGame first creates the cube renderers and resets motion, which the restored
			// values then overwrite. It also draws random shapes, which the stored nextShape and
			// shape replace.
			initGame();

			boardX = in.readInt();
			boardY = in.readInt();
			boardZ = in.readInt();
			nextShape = in.readInt();
			shape = in.readInt();
			pieceCount = in.readInt();
			
			animRotX = in.readInt();
			animRotY = in.readInt();
			animRotZ = in.readInt();
			
			velocityX = in.readInt();
			velocityY = in.readInt();
			velocityZ = in.readInt();
			
			offsetX = in.readInt();
			offsetY = in.readInt();
			offsetZ = in.readInt();
			
			slideX = in.readInt();
			slideY = in.readInt();
			fallProgress = in.readInt();
			
			shiftX = in.readInt();
			shiftY = in.readInt();
			shiftZ = in.readInt();


			shiftX = in.readInt();
			shiftY = in.readInt();
			shiftZ = in.readInt();
			
			rollX = in.readInt();
			rollY = in.readInt();
			rollZ = in.readInt();
			
			rollVelocityX = in.readInt();
			rollVelocityY = in.readInt();
			rollVelocityZ = in.readInt();
			
			drawCount = in.readInt();
			
			// pieceCells is not part of the record, so the piece is rebuilt flat in layer 0 from
			// shape.
			applyShape(shape);
		} catch (Throwable x) { throw sneakyThrow(x); }
	}
	
	// Well
	
	public static void initBoardImage() {
		
		// Clear field
		clearWell();
		
		// Create well image
		if (boardGraphics == null) {
			
			// Create well image and its graphics
			boardImageIndex = createImageBlank(viewMin.width() + 1, viewMin.height() + 1);
			// The canvas is one pixel wider and taller than viewMin. It is made only once, and
			// later games reuse it by repainting.
			boardGraphics = getImageGraphics(boardImageIndex);
		}
	}
	
	private static void clearWell() {
		int backX, backY, backZ;
		
		// Clear all used stack positions
		backZ = (6);
		// Empties all 150 cells, and the repaint flag set below makes the board image redraw.
		while (--backZ >= 0) {
			backY = 5;
			while (--backY >= 0) {
				backX = 5;
				while (--backX >= 0) {
					well[backX][backY][backZ] = 0;
				}
			}
		}
		
		fillHeight = 0;
		
		// Well image needs redrawing
		needsBoardRedraw = true;
	}
	
	/**
	 * Projects the top corners of the cell at depth backZ and the same corners one layer deeper,
	 * then joins the two layers with four edges in that layer's edge color.
	 */
	private static void drawWellCube(Graphics g, int backX, int backY, int backZ) {
		int p1x, p1y, p2x, p2y, p3x, p3y, p4x, p4y;
		int color;
		
		p1x = Projection.perspectiveX(backX << 8, backY << 8, backZ << 8);
		p1y = Projection.perspectiveY(backX << 8, backY << 8, backZ << 8);
		
		p2x = Projection.perspectiveX((backX + 1) << 8, (backY + 1) << 8, backZ << 8);
		p2y = Projection.perspectiveY((backX + 1) << 8, (backY + 1) << 8, backZ << 8);
		
		p3x = Projection.perspectiveX(backX << 8, backY << 8, ((backZ + 1) << 8));
		p3y = Projection.perspectiveY(backX << 8, backY << 8, ((backZ + 1) << 8));
		
		p4x = Projection.perspectiveX((backX + 1) << 8, (backY + 1) << 8, ((backZ + 1) << 8));
		p4y = Projection.perspectiveY((backX + 1) << 8, (backY + 1) << 8, ((backZ + 1) << 8));
		
		// Layer color
		color = faceColors[backZ];
		
		fillTriangle(g, p2x - 1, p1y + 1, p4x - 1, p3y + 1, p4x - 1, p4y - 1, color | 0xFF000000);
		fillTriangle(g, p2x - 1, p1y + 1, p2x - 1, p2y - 1, p4x - 1, p4y - 1, color | 0xFF000000);
		fillTriangle(g, p1x + 1, p1y + 1, p2x - 1, p1y + 1, p4x - 1, p3y + 1, color | 0xFF000000);
		fillTriangle(g, p1x + 1, p1y + 1, p3x + 1, p3y + 1, p4x - 1, p3y + 1, color | 0xFF000000);
		
		fillTriangle(g, p1x + 1, p1y + 1, p1x + 1, p2y - 1, p3x + 1, p3y + 1, color | 0xFF000000);
		fillTriangle(g, p1x + 1, p2y - 1, p3x + 1, p3y + 1, p3x + 1, p4y - 1, color | 0xFF000000);
		fillTriangle(g, p1x + 1, p2y - 1, p2x - 1, p2y - 1, p3x + 1, p4y - 1, color | 0xFF000000);
		fillTriangle(g, p2x - 1, p2y - 1, p4x - 1, p4y - 1, p3x + 1, p4y - 1, color | 0xFF000000);
		
		g.setColor(edgeColors[backZ]);
		g.drawLine(p3x, p3y, p1x, p1y);
		g.drawLine(p4x, p4y, p2x, p2y);
		g.drawLine(p3x, p4y, p1x, p2y);
		g.drawLine(p4x, p3y, p2x, p1y);
	}
	
	/**
	 * Fills the square face at depth backZ in the layer's face color and outlines it.
	 */
	private static void drawCell(Graphics g, int backX, int backY, int backZ) {
		int p1x, p1y, p2x, p2y;
		
		p1x = Projection.perspectiveX(backX << 8, backY << 8, backZ << 8);
		p1y = Projection.perspectiveY(backX << 8, backY << 8, backZ << 8);
		
		p2x = Projection.perspectiveX((backX + 1) << 8, (backY + 1) << 8, backZ << 8);
		p2y = Projection.perspectiveY((backX + 1) << 8, (backY + 1) << 8, backZ << 8);
		
		fillRectColor(g, p1x, p1y, p2x - p1x, p2y - p1y, faceColors[backZ]);
		
		// Outline the top face
		g.setColor(edgeColors[backZ]);
		g.drawRect(p1x, p1y, p2x - p1x, p2y - p1y);
	}
	
	private static void drawWell(Graphics g) {
		
		// Draw layers from the bottom up, side faces first, then top faces
		
		for (int backZ = 6; --backZ >= 0;) {
			
			// Layers are drawn from the floor up, so faces of higher layers cover those below.
			// Within a layer, all side edges come before any top face.
			for (int backY = 0; backY < 5; backY++)
				for (int backX = 0; backX < 5; backX++)
					if (well[backX][backY][backZ] != 0)
						drawWellCube(g, backX, backY, backZ);
			
			for (int backY = 0; backY < 5; backY++)
				for (int backX = 0; backX < 5; backX++)
					if (well[backX][backY][backZ] != 0)
						drawCell(g, backX, backY, backZ);
			
		}
	}
	
	private static void drawWellImage(Graphics g) {
		int backIndex, p1x, p2x, p2y;
		
		// Draw well grid
		{
			// Draws into the board image: a black background, then grid lines interpolated in
			// fifths between viewMin and viewMax.
			g.setClip(0, 0, screenWidth(), screenHeight());
			fillRectColor(g, 0, 0, screenWidth(), screenHeight(), 0);
			g.setColor(0xDD);
			
			for (backIndex = 0; backIndex < 5; backIndex++) {
				p1x = (viewMin.left) + ((backIndex * (viewMin.width())) / 5);
				p2x = (viewMax.left) + ((backIndex * (viewMax.width())) / 5);
				g.drawLine(p1x, (viewMin.top), p2x, (viewMax.top));
				g.drawLine(p1x, (viewMin.bottom), p2x, (viewMax.bottom));
				g.drawLine(p2x, (viewMax.top), p2x, (viewMax.bottom));
			}
			
			g.drawLine((viewMin.right), (viewMin.top), (viewMax.right), (viewMax.top));
			g.drawLine((viewMax.right), (viewMax.bottom), (viewMin.right), (viewMin.bottom));
			
			for (backIndex = 0; backIndex < 5; backIndex++) {
				g.drawLine((viewMin.left), (viewMin.top) + ((backIndex * (viewMin.height())) / 5),
						(viewMax.left), (viewMax.top) + ((backIndex * (viewMax.height())) / 5));
				g.drawLine((viewMax.right),
						(viewMax.top) + ((backIndex * (viewMax.height())) / 5), (viewMin.right),
						(viewMin.top) + ((backIndex * (viewMin.height())) / 5));
				g.drawLine((viewMax.left),
						(viewMax.top) + ((backIndex * (viewMax.height())) / 5), (viewMax.right),
						(viewMax.top) + ((backIndex * (viewMax.height())) / 5));
			}
			
			viewMin.draw(g, 0xDD);
			viewMax.draw(g, 0xDD);
			
			// Depth rings along the well walls
			for (backIndex = 0; backIndex < 1792; backIndex += (256)) {
				// Seven rectangles, each inset by backIndex / 1792 of the gap between the two
				// rectangles, for backIndex 0 to 1536 in steps of 256.
				p2x = backIndex * ((viewMax.left) - (viewMin.left)) / 1792;
				p2y = backIndex * ((viewMax.top) - (viewMin.top)) / 1792;
				g.drawRect(p2x, p2y, (viewMin.right) - (viewMin.left) - 2 * p2x, (viewMin.bottom) - (viewMin.top) - 2 * p2y);
			}
			
			// Settled cubes are painted over the grid.
			drawWell(g);
		}
		
		// Well image is up to date
		needsBoardRedraw = false;
	}
	
	public static final int screenWidth() {
		return viewMin.width();
	}
	
	public static final int screenHeight() {
		return viewMin.height();
	}
	
	public static void setCell(int x, int y, int z, int code) {
		// Stores code + 1, so every stored color differs from the empty value 0. A z beyond the
		// floor stores nothing, but the repaint flag is still set.
		if (z < 6)
			well[x][y][z] = code + 1;
		
		// Need to redraw stack view
		needsBoardRedraw = true;
	}
	
	public static boolean isCellFilled(int x, int y, int z) {
		// Anything outside the well, including above it, counts as filled, so callers need no
		// bounds checks.
		if (x < 0 || x >= 5)
			return true;
		if (y < 0 || y >= 5)
			return true;
		if (z < 0 || z >= 6)
			return true;

		if (well[x][y][z] != 0)
			return true;

		return false;
	}
	
	private static void clearLayer(int layer) {
		int x;
		int y;
		int z;
		
		// Shift the layers above the cleared one down by one
		if (layer > 0) {
			// Copies from the cleared layer upward, so each layer moves down before its source is
			// overwritten; then the top layer is emptied. For layer 0 only the emptying happens.
			for (z = layer - 1; z >= 0; z--) {
				for (y = 0; y < 5; y++) {
					for (x = 0; x < 5; x++) {
						well[x][y][z + 1] = well[x][y][z];
					}
				}
			}
		}

		for (y = 0; y < 5; y++) {
			for (x = 0; x < 5; x++) {
				well[x][y][0] = 0;
			}
		}
	}
	
	public static boolean clearFullLayers() {
		int z;
		int x;
		int y;
		int count;

		// Scans from the floor up and clears only the first full layer it finds, returning true.
		// lockPiece calls it until it returns false, since the shift can bring another full layer
		// into place.
		for (z = 5; z >= 0; z--) {
			
			// Count layer elements
			
			for (count = 0, y = 0; y < 5; y++)
				for (x = 0; x < 5; x++)
					if (well[x][y][z] != 0)
						count++;

			// Remove last full layer
			
			if (count == 5*5) {
				clearLayer(z);
				vibrate();
				needsBoardRedraw = true;
				return true;
			}
		}
		return false;
	}
	
	public static int stackHeight() {
		int backX;
		int backY;
		int count;
		int backZ;

		for (backZ = 5; backZ >= 0; backZ--) {
			for (count = 0, backY = 0; backY < 5; backY++)
				for (backX = 0; backX < 5; backX++)
					if (well[backX][backY][backZ] != 0)
						count++;
			// Returns how many layers from the floor are occupied before the first empty one. An
			// empty floor gives 0; layers 5 and 4 occupied with layer 3 empty give 2; all six
			// occupied gives 6.
			if (count == 0)
				return ((6 - backZ) - 1);
		}
		
		return 6;
	}
	
	// Visual Level
	
	public static void drawLevelBar(Graphics g) {
		int barMax, barFill, barX, barY;
		
		// Draw level bar background
		drawImageAt(ensureImage(5), g, barX = 5, barY = 185, Graphics.TOP | Graphics.LEFT);
		
		// Calculate increments
		barMax = 25;
		// The bar is 25 pixels long. fillHeight 3 gives 12, and black covers the remaining 13
		// pixels on the right.
		barFill = (fillHeight * barMax) / 6;
		
		// Fill with black
		fillRectColor(g, barX + barFill, barY, barMax - barFill, 15, 0);
	}
	
	public static void drawBoardScene(Graphics g) {
		
		// Redraw only when needed
		if (needsBoardRedraw) {
			// The well image is repainted only when flagged, and fillHeight is updated at the same
			// time.
			drawWellImage(boardGraphics);
			fillHeight = stackHeight();
		}
		
		// Draw well
		drawLevelBar(g);
		drawImageAt(boardImageIndex, g, 0, 3, Graphics.TOP | Graphics.LEFT);
	}
	
	/**
	 * Writes the 150 cells as bytes, with z from the floor up and y and x counting down. readWell
	 * reads them in the same order.
	 */
	public static final void writeWell(DataOutputStream out) {
		try {
			int backX, backY, backZ;
			
			backZ = 6;
			while (--backZ >= 0) {
				backY = 5;
				while (--backY >= 0) {
					backX = 5;
					while (--backX >= 0) {
						out.writeByte(well[backX][backY][backZ]);
					}
				}
			}
		} catch (Throwable x) { throw sneakyThrow(x); }
	}

	public static final void readWell(DataInputStream in) {
		try {
			int backX, backY, backZ;

			// Prepare visual field
			initBoardImage();
			
			// initBoardImage clears the well and flags a repaint before the saved cells are read
			// back.
			backZ = 6;
			while (--backZ >= 0) {
				backY = 5;
				while (--backY >= 0) {
					backX = 5;
					while (--backX >= 0) {
						well[backX][backY][backZ] = in.readByte();
					}
				}
			}
		} catch (Throwable x) { throw sneakyThrow(x); }
	}
	
	// Rethrows any exception without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at each call, so checked exceptions pass through
		// without a throws clause. Callers write throw sneakyThrow(x) so the compiler sees that
		// the method ends there.
		throw (T) thrown;
	}

}
