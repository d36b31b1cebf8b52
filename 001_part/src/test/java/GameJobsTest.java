/*
 * Runs the falling-blocks MIDlet once, in a single Emu started before the first test. It reads and
 * writes the Game class's statics through reflection in the MIDlet's own class loader. Name order
 * makes job01 run first and see the start-up, and later jobs begin from whatever screen the one
 * before left behind. Keys go to the current screen object as pressed-then-released pairs, and
 * most checks poll with an eight-second wait. Writes that change several fields at once are made
 * while holding the screen object's lock. Job 11 swaps the shared Emu for the restarted MIDlet's.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * Jobs 1 to 13: the falling-blocks MIDlet running in MicroEmulator, driven by the key codes the
 * emulator sends. The first test sees the MIDlet as it starts; job 11 restarts it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameJobsTest {
  /**
   * Negative codes that keyPressed receives for the left soft key (Menu or Back), the right soft
   * key (Select, Continue, More, Delete) and the select key. Digits, '#' and '*' are sent as their
   * character codes.
   */
  static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, SELECT = -5;

  /**
   * Shared by every job. Job 11 replaces it, so the jobs after it reach the relaunched MIDlet's
   * classes.
   */
  static Emu emu;

  @BeforeClass
  public static void start() {
    // Headless launch from target/classes. The emulator runs the MIDlet in this JVM, so the tests
    // can poll its state directly.
    emu = new Emu("Game");
  }

  /**
   * Read again on every call rather than cached, because a restart creates a new screen object.
   */
  static Object screen() throws Exception {
    return emu.get("Game", "screen");
  }

  static int value(String field) throws Exception {
    // Going through Number lets fields of any integral width be compared as int.
    return ((Number) emu.get("Game", field)).intValue();
  }

  /**
   * Each key is released right after it is pressed, so nothing stays held. Jobs 9 and 12 call
   * keyPressed alone when they need a held key.
   */
  static void press(int... keys) throws Exception {
    for (int key : keys) {
      emu.call(screen(), "keyPressed", key);
      emu.call(screen(), "keyReleased", key);
    }
  }

  static boolean until(Callable<Boolean> condition) throws Exception {
    return Emu.until(8000, condition);
  }

  /** Screen state 2 shows screenId: 1 title, 2 menu, 5 About, 6 Help, 7 scores, 8 Game Over. */
  static boolean on(int screenId) throws Exception {
    // dialogState must also be 0, so a screen with a dialog open over it does not count as shown.
    return value("screenState") == 2 && value("screenId") == screenId
      && value("dialogState") == 0;
  }

  static boolean playing() throws Exception {
    return value("screenState") == 3 && value("gameMode") == 3;
  }

  static String selected() throws Exception {
    // Turns the menu's current optionIndex into its label through the game's own lookup.
    return (String) emu.call("Game", "optionLabel", value("optionIndex"));
  }

  /** Title screen, with or without the running game. */
  static void title(boolean keepGame) throws Exception {
    // Resets to the title from any screen. With keepGame false, gameMode 0 ends the running game
    // first, so the title's fire key starts a new one.
    synchronized (screen()) {
      if (!keepGame)
        emu.call("Game", "setGameMode", 0);
      emu.set("Game", "dialogState", 0);
      emu.call("Game", "showTitleScreen");
    }
  }

  static boolean settled() throws Exception {
    // optionState 0 means the menu has finished sliding (job 3 shows optionScroll moving before it
    // settles). Reading the selection earlier could give a stale label.
    return (Integer) emu.call("Game", "optionState") == 0;
  }

  /** From the menu: steps down with 8 until the label is selected, then the Select soft key. */
  static void choose(String label) throws Exception {
    // The main menu has six items, so eight steps down reach any label. If the label is never
    // found, the assertion after the loop fails.
    for (int i = 0; i < 8; i++) {
      assertTrue(until(GameJobsTest::settled));
      if (selected().equals(label))
        break;
      press('8');
    }
    assertEquals(label, selected());
    press(RIGHT_SOFT);
  }

  /** From the title, without a game: the Menu soft key, then the item. */
  static void fromTheTitleMenuChoose(String label) throws Exception {
    // title(false) comes first so that the left soft key opens the main menu rather than
    // Continue's in-game menu.
    title(false);
    press(LEFT_SOFT);
    assertTrue(until(() -> on(2)));
    choose(label);
  }

  static int filledCells() throws Exception {
    // Counts every cell of the 5 by 5 by 6 well, z 0 to 5, by asking the game cell by cell.
    int cells = 0;
    for (int z = 0; z < 6; z++)
      for (int y = 0; y < 5; y++)
        for (int x = 0; x < 5; x++)
          if ((Boolean) emu.call("Game", "isCellFilled", x, y, z))
            cells++;
    return cells;
  }

  static void newGame() throws Exception {
    // On the title without a game, the select key starts a new one. The wait covers the banner
    // that comes before play.
    title(false);
    press(SELECT);
    assertTrue(until(GameJobsTest::playing));
  }

  static int[] imageInfo() throws Exception {
    return (int[]) emu.get("Game", "imageInfo");
  }

  static Image drawn() throws Exception {
    // 176 by 204 offscreen image. Drawing under the screen lock gives one consistent frame whose
    // pixels can be checked.
    Image image = Image.createImage(176, 204);
    synchronized (screen()) {
      emu.call("Game", "drawScreen", image.getGraphics());
    }
    return image;
  }

  @Test
  public void job01_startLoadsThenShowsTheTitleWithItsMusic() throws Exception {
    // Must run first: it waits through loading, which ends with loadIndex at 7.
    assertTrue(until(() -> on(1)));
    assertEquals(7, value("loadIndex"));
    int[] fonts = (int[]) emu.get("Game", "fontInfo");
    assertEquals(-1, fonts[2]); // the loading screen's system font
    assertEquals(-3, fonts[0]);
    assertEquals(-3, fonts[1]);
    // On the title, slots 0 and 4 hold this value. Job 10 shows slots 1 and 2 holding it only
    // while About is open.
    assertEquals(0x89504E47, imageInfo()[0]);
    assertEquals(0x89504E47, imageInfo()[4]);
    assertEquals(7, value("currentTrack"));
    Image title = drawn();
    // One corner pixel and the centre (88,102 of 176 by 204) tell the title drawing apart from a
    // blank frame.
    assertEquals(0x102040, Emu.pixel(title, 2, 2));
    assertEquals(0xC08020, Emu.pixel(title, 88, 102));
  }

  @Test
  public void job02_titleFireStartsOrContinuesAndOtherKeysOpenTheMenu() throws Exception {
    // First case: title(true) keeps the game, and fire ('5') continues it with its score. Second
    // case: with no game, any other key ('1') opens the menu on page 0.
    newGame();
    synchronized (screen()) {
      emu.set("Game", "score", 123);
    }
    title(true);
    press('5');
    assertTrue(until(GameJobsTest::playing));
    assertEquals(123, value("score"));

    title(false);
    press('1');
    assertTrue(until(() -> on(2)));
    assertEquals(0, value("menuPage"));
  }

  @Test
  public void job03_menuMovesWithTheSlideSelectsAndGoesBack() throws Exception {
    // '0' opens the menu too. '6' and '8' move down, '2' and '4' move up, and both wrap. From
    // Highscores, two ups give New Game and then Exit. A down then an up returns to Exit.
    title(false);
    press('0');
    assertTrue(until(() -> on(2)));
    assertArrayEquals(new String[] { "New Game", "Highscores", "Options", "Help", "About", "Exit" },
      (String[]) emu.get("Game", "optionLabels"));
    assertEquals("New Game", selected());
    press('6');
    assertEquals("Highscores", selected());
    assertTrue(until(() -> {
      int scroll = value("optionScroll");
      return scroll > 0 && scroll < 256;
    }));
    // A downward move settles optionScroll at 256 and an upward one at -256, after passing through
    // values in between.
    assertTrue(until(() -> value("optionScroll") == 256));
    press('2', '2');
    assertEquals("Exit", selected());
    assertTrue(until(() -> value("optionScroll") == -256));
    press('8', '4');
    assertTrue(until(GameJobsTest::settled));
    assertEquals("Exit", selected());
    // From Exit, choose goes down twice (New Game, then Highscores). Back from the table returns
    // to the menu, and back again returns to the title.
    choose("Highscores");
    assertTrue(until(() -> on(7)));
    press(LEFT_SOFT);
    assertTrue(until(() -> on(2)));
    press(LEFT_SOFT);
    assertTrue(until(() -> on(1)));
  }

  @Test
  public void job04_newGameBannerThenSlideTurnDropAndLock() throws Exception {
    // New game sequence: gameMode 1 with score 0 first, then play (mode 3) at level 0.
    title(false);
    press(SELECT);
    assertTrue(until(() -> value("gameMode") == 1 && value("score") == 0));
    assertTrue(until(GameJobsTest::playing));
    assertEquals(0, value("level"));

    int z = value("boardZ");
    assertTrue(until(() -> value("boardZ") > z)); // it falls

    synchronized (screen()) {
      emu.call("Game", "resetPiece"); // at 1,1 above the well
      emu.call("Game", "applyShape", 3); // three in a row
    }
    // From 1,1: '4' moves x to 0 and '8' moves y to 2. '#' then turns the row so it is 3 deep in
    // height and 1 wide.
    press('4');
    assertTrue(until(() -> value("boardX") == 0));
    press('8');
    assertTrue(until(() -> value("boardY") == 2));
    press('#'); // about Z: the row stands along y
    assertTrue(until(() -> (Integer) emu.call("Game", "blockHeight") == 3));
    assertEquals(1, emu.call("Game", "blockWidth"));

    int before = value("boardZ");
    // The drop key may lock at once, so either the piece went down or it is already counted. The
    // loop keeps dropping until one piece locks.
    press('5');
    assertTrue(value("boardZ") > before || value("pieceCount") == 1);
    for (int i = 0; i < 20 && value("pieceCount") == 0; i++)
      press('5');
    assertEquals(1, value("pieceCount"));
    // A lock that clears no layer scores 2. The rules test fullLayersClear gives the same figure.
    assertEquals(2, value("score"));
    assertEquals(3, filledCells());
    assertEquals(-2, value("boardZ")); // the next piece
  }

  @Test
  public void job05_softKeyInPlayOpensTheMenuAndContinueResumes() throws Exception {
    newGame();
    synchronized (screen()) {
      emu.set("Game", "score", 77);
    }
    press(LEFT_SOFT);
    assertTrue(until(() -> on(2)));
    assertEquals("Continue", selected());
    press(RIGHT_SOFT);
    assertTrue(until(GameJobsTest::playing));
    assertEquals(77, value("score"));
  }

  @Test
  public void job06_gameOverLeadsThroughTheNameDialogToTheTable() throws Exception {
    // Dropping repeatedly until gameMode reaches 0 ends the game. A score of 1000 then beats the
    // stored top entry.
    newGame();
    synchronized (screen()) {
      emu.set("Game", "score", 1000);
    }
    for (int i = 0; i < 400 && value("gameMode") != 0; i++)
      press('5');
    assertTrue(until(() -> on(8)));
    int score = value("score");
    press(RIGHT_SOFT); // Continue
    assertEquals(1, value("dialogState"));
    // Multi-tap: two presses of '2' give B, the pause commits it and moves cursorPos to 1, and '3'
    // adds D. Delete removes the last letter, and Save files "B" at slot 0.
    press('2', '2');
    assertTrue(until(() -> value("cursorPos") == 1)); // the pause commits "B"
    press('3');
    assertEquals("BD", emu.call("Game", "inputText"));
    press(RIGHT_SOFT); // Delete
    assertEquals("B", emu.call("Game", "inputText"));
    press(LEFT_SOFT); // Save
    assertTrue(until(() -> on(7)));
    assertEquals("B", ((String[]) emu.get("Game", "highNames"))[0]);
    assertEquals(score, ((int[]) emu.get("Game", "highScores"))[0]);
    // After the table shown from Game Over, back goes to the title. Job 7's table, opened from the
    // menu, goes back to the menu.
    press(LEFT_SOFT);
    assertTrue(until(() -> on(1)));
  }

  @Test
  public void job07_highscoresShowTheTableAndGoBack() throws Exception {
    fromTheTitleMenuChoose("Highscores");
    assertTrue(until(() -> on(7)));
    assertEquals(0, value("highscoreMode"));
    drawn();
    press(LEFT_SOFT);
    assertTrue(until(() -> on(2)));
  }

  @Test
  public void job08_optionsToggleAndBackStoresThem() throws Exception {
    // Options is menu page 1. The right soft key and '5' each toggle the selected item. Back
    // returns to page 0 with Options selected.
    fromTheTitleMenuChoose("Options");
    assertTrue(until(() -> value("menuPage") == 1));
    assertEquals("Sound on", selected());
    press(RIGHT_SOFT);
    assertEquals("Sound off", selected());
    press('8');
    assertTrue(until(() -> "Vibra off".equals(selected())));
    assertTrue(until(GameJobsTest::settled));
    press('5');
    assertEquals("Vibra on", selected());
    press(LEFT_SOFT);
    assertTrue(until(() -> value("menuPage") == 0));
    assertEquals("Options", selected());

    // Both flags are set to the opposite of what was chosen. loadSettings bringing the choices
    // back proves that Back stored them.
    synchronized (screen()) {
      emu.set("Game", "soundOn", true);
      emu.set("Game", "vibraOn", false);
      emu.call("Game", "loadSettings");
    }
    assertEquals(false, emu.get("Game", "soundOn"));
    assertEquals(true, emu.get("Game", "vibraOn"));
    // Sound is turned back on and stored, because job 13 expects tracks to play.
    synchronized (screen()) {
      emu.set("Game", "soundOn", true);
      emu.call("Game", "saveSettings");
    }
  }

  @Test
  public void job09_helpScrollsWhileHeldPagesDownAndGoesBack() throws Exception {
    fromTheTitleMenuChoose("Help");
    assertTrue(until(() -> on(6)));
    assertEquals(0, value("helpScroll"));
    // While '8' is held, helpScroll keeps rising. After release it must stay put for 300 ms.
    emu.call(screen(), "keyPressed", (int) '8');
    assertTrue(until(() -> value("helpScroll") > 0));
    emu.call(screen(), "keyReleased", (int) '8');
    int held = value("helpScroll");
    Thread.sleep(300);
    assertEquals(held, value("helpScroll"));
    // More pages down. The second More expects the text's end already reached, and leaves to the
    // menu.
    press(RIGHT_SOFT); // More
    assertTrue(value("helpScroll") > held);
    press(RIGHT_SOFT); // at the end, More leaves
    assertTrue(until(() -> on(2)));
  }

  @Test
  public void job10_aboutScrollsByItselfWithTheLogosAndGoesBack() throws Exception {
    fromTheTitleMenuChoose("About");
    assertTrue(until(() -> on(5)));
    // About scrolls without any key. It sets slots 1 and 2 of imageInfo while open and clears both
    // to 0 on leaving.
    assertTrue(until(() -> value("aboutScroll") > 0 || value("aboutFirstLine") > 0));
    assertTrue(until(() -> imageInfo()[1] == 0x89504E47 && imageInfo()[2] == 0x89504E47));
    press(LEFT_SOFT);
    assertTrue(until(() -> on(2)));
    assertEquals(0, imageInfo()[1]);
    assertEquals(0, imageInfo()[2]);
  }

  @Test
  public void job11_exitStoresTheGameAndTheNextStartContinuesIt() throws Exception {
    // A game is running and a named score is filed. Exit must end the MIDlet, and the restart must
    // bring both back, with select continuing at the stored score.
    newGame();
    synchronized (screen()) {
      emu.set("Game", "score", 4321);
      emu.call("Game", "submitScore", 4321, "Keep");
    }
    Object midlet = emu.midlet;
    press(LEFT_SOFT);
    assertTrue(until(() -> on(2)));
    choose("Exit");
    // Exit has finished only once the bridge's current MIDlet is no longer the old one.
    assertTrue(until(() -> MIDletBridge.getCurrentMIDlet() != midlet));

    emu = emu.restart();
    assertNotSame(midlet, emu.midlet);
    assertTrue(until(() -> on(1)));
    assertTrue((Boolean) emu.call("Game", "isPlaying"));
    assertEquals("Keep", ((String[]) emu.get("Game", "highNames"))[0]);
    press(SELECT);
    assertTrue(until(GameJobsTest::playing));
    assertEquals(4321, value("score"));
  }

  static boolean loopRuns() throws Exception {
    // Samples fallProgress 400 ms apart. This is meaningful only while a piece is falling in play.
    int counter = value("fallProgress");
    Thread.sleep(400);
    return value("fallProgress") != counter;
  }

  @Test
  public void job12_pausedOrHiddenTheLoopStopsAndHeldKeysClear() throws Exception {
    // Job 11 left the title with a game kept, so play may need starting.
    if (!playing())
      newGame();
    MIDletAccess platform = MIDletBridge.getMIDletAccess((MIDlet) emu.midlet);
    platform.pauseApp();
    assertFalse(loopRuns());
    // startApp sets the canvas current again, and the emulator answers that with a showNotify
    // and then a hideNotify for the same canvas: the loop waits for the next showNotify.
    platform.startApp();
    Thread.sleep(300);
    emu.call(screen(), "showNotify");
    assertTrue(loopRuns());

    emu.call(screen(), "keyPressed", (int) '8');
    // Holding '8' leaves pressedKeys at 2. hideNotify must reset it to 0 so no key stays held
    // while hidden.
    assertEquals(2, emu.get("GameScreen", "pressedKeys"));
    emu.call(screen(), "hideNotify");
    assertEquals(0, emu.get("GameScreen", "pressedKeys"));
    assertFalse(loopRuns());
    emu.call(screen(), "showNotify");
    assertTrue(loopRuns());

    // A second start while paused parks a second loop beside the first: showing the canvas wakes
    // both, the older one quits and the newer one runs.
    emu.call(screen(), "hideNotify");
    Thread older = (Thread) emu.get("GameScreen", "gameThread");
    // The older loop must be parked before start runs, or the two threads would not both be
    // waiting for showNotify.
    assertTrue(until(() -> older.getState() == Thread.State.WAITING));
    emu.call(screen(), "start");
    Thread newer = (Thread) emu.get("GameScreen", "gameThread");
    assertTrue(until(() -> newer.getState() == Thread.State.WAITING));
    emu.call(screen(), "showNotify");
    assertTrue(loopRuns());
    assertTrue(until(() -> !older.isAlive()));
  }

  @Test
  public void job13_eachTrackPlaysOnItsEventWhileSoundIsOn() throws Exception {
    // Track indices used below: title 7, menu movement 1, play 3, the '*' key 6, a new level 5,
    // game over 2.
    Player[] players = (Player[]) emu.get("Game", "musicPlayers");
    for (Player player : players)
      assertNotNull(player);
    title(false);
    assertEquals(7, value("currentTrack"));
    assertEquals(Player.STARTED, players[7].getState());
    press(LEFT_SOFT);
    assertTrue(until(() -> on(2)));
    press('8');
    assertEquals(1, value("currentTrack"));
    // Leaving the title must stop its player, not just switch currentTrack.
    assertTrue(players[7].getState() < Player.PREFETCHED);
    choose("New Game");
    assertTrue(until(GameJobsTest::playing));
    assertEquals(3, value("currentTrack"));
    press('*');
    assertEquals(6, value("currentTrack"));
    synchronized (screen()) {
      // Thirty locked pieces is the level-up count (see GameRulesTest), so the next lock-check
      // raises the level to 1.
      emu.set("Game", "pieceCount", 30);
    }
    assertTrue(until(() -> value("level") == 1 && value("currentTrack") == 5));
    for (int i = 0; i < 400 && value("gameMode") != 0; i++)
      press('5');
    assertEquals(2, value("currentTrack"));

    // With sound off the title does not change currentTrack, which stays 2.
    emu.set("Game", "soundOn", false);
    title(false);
    assertEquals(2, value("currentTrack"));
  }
}
