import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Jobs 15 to 20: MILEENTRY running in MicroEmulator, driven by key codes as the emulator sends
 * them; its keypad 4, 5 and 6 run left, fire and run right. Job 15 plays it to the end and starts
 * it again for the others.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MileJobsTest {
  /**
   * restart replaces this in job 15, and later jobs use the restarted MIDlet, so tests run in name
   * order.
   */
  static Emu emu;

  @BeforeClass
  public static void start() {
    emu = new Emu("MILE.MILEENTRY");
  }

  static Object screen() throws Exception {
    return emu.get(emu.midlet, "screen");
  }

  static int screenValue(String field) throws Exception {
    // Read as Number so any integer field type converts.
    return ((Number) emu.get(screen(), field)).intValue();
  }

  static int logic(String field) throws Exception {
    // GameLogic's fields are static, so they are read through the class name.
    return ((Number) emu.get("MILE.GameLogic", field)).intValue();
  }

  static int[] slots(String field) throws Exception {
    return (int[]) emu.get(screen(), field);
  }

  static Object sound(int id) throws Exception {
    return ((Object[]) emu.get(emu.get(screen(), "logic"), "sounds"))[id];
  }

  static int state(Object sound) throws Exception {
    return ((Player) emu.get(sound, "player")).getState();
  }

  static void hold(int key) throws Exception {
    emu.call(screen(), "keyPressed", key);
  }

  static void release(int key) throws Exception {
    emu.call(screen(), "keyReleased", key);
  }

  static boolean until(Callable<Boolean> condition) throws Exception {
    return Emu.until(8000, condition);
  }

  /** The colour shown at x, y of the screen. */
  static int shown(int x, int y) throws Exception {
    return Emu.pixel((Image) emu.get(screen(), "offscreenBuffer"), x, y);
  }

  /** The view is drawn, with white text where the episode label stands. */
  static boolean labelShown() throws Exception {
    // The sky colour at 170, 60 shows the view is drawn, not the loading screen.
    if (shown(170, 60) != 0x6699CC)
      return false;
    // The band where the label is drawn: y 35 is the view's top, 27, plus 8.
    for (int x = 40; x < 136; x++)
      for (int y = 35; y < 50; y++)
        if (shown(x, y) == 0xFFFFFF)
          return true;
    return false;
  }

  /** The halfway ramp ends on the runner's centre, or one pixel off it. */
  static boolean onTheRunner() throws Exception {
    // The runner's centre is runnerX + 16, and the 176-wide view centres it with the camera 88 to
    // its left.
    return Math.abs(screenValue("cameraX") - (logic("runnerX") + 16 - 88)) <= 1;
  }

  /** Fires, and waits for the shake to start and to end. */
  static void fire() throws Exception {
    // Waiting for the shake before releasing makes sure a frame saw the key held.
    hold('5');
    assertTrue(until(() -> screenValue("shakeTimer") > 0));
    release('5');
    assertTrue(until(() -> screenValue("shakeTimer") == 0));
  }

  @Test
  public void job15_episodesRunAtNineFramesASecondUntilTheLastThenTheMidletQuits()
    throws Exception {
    assertTrue(until(MileJobsTest::labelShown)); // "EPISODE 1"
    assertEquals(1, logic("episode"));
    int frames = screenValue("frameCount");
    Thread.sleep(2000);
    int perSecond = (screenValue("frameCount") - frames) / 2;
    // Between 6 and 9 frames a second, allowing for a slow host.
    assertTrue(perSecond >= 6 && perSecond <= 9);

    Object midlet = emu.midlet;
    // Holding right runs every level to its last column; the MIDlet is then given up to two
    // minutes to change.
    hold('6');
    assertTrue(until(() -> logic("episode") == 2));
    assertTrue(Emu.until(120000, () -> MIDletBridge.getCurrentMIDlet() != midlet));
    assertEquals(1, screenValue("finished"));
    // cleanup has left episode at 8, and every image has been freed.
    assertEquals(8, logic("episode"));
    assertEquals(0, screenValue("imageBytes"));

    // The later jobs need a running game, so it starts again.
    emu = emu.restart();
    assertTrue(until(() -> screenValue("frameCount") > 0));

    // stop() ends the loop in the middle of an episode, and with it the MIDlet.
    Thread loop = (Thread) emu.get(screen(), "thread");
    emu.call(screen(), "stop");
    assertTrue(until(() -> !loop.isAlive()));
    emu = emu.restart();
    assertTrue(until(() -> screenValue("frameCount") > 0));
  }

  @Test
  public void job16_keysFillTheirSlotsWithOneEdgeAndHidingClearsThemAndStopsTheSounds()
    throws Exception {
    hold('6');
    assertTrue(until(() -> slots("keyPressedEdge")[22] == 1));
    assertTrue(until(() -> slots("keyPressedEdge")[22] == 0));
    // One frame later the edge is gone but the slot stays held.
    assertEquals(1, slots("lastKeyState")[22]);
    int x = logic("runnerX");
    assertTrue(until(() -> logic("runnerX") > x));
    assertEquals(0, logic("facing"));
    release('6');
    hold('4');
    assertTrue(until(() -> logic("facing") == 1));
    // keyState records the raw key as well; index 7 is set while keypad 4 is held.
    assertEquals(1, slots("keyState")[7]);

    fire(); // the shot, rebuilt and started
    assertEquals(Player.STARTED, state(sound(0)));
    // hideNotify clears held keys and stops both sounds.
    emu.call(screen(), "hideNotify");
    assertEquals(0, slots("keyState")[7]);
    assertTrue(state(sound(0)) < Player.STARTED);
    assertTrue(state(sound(2)) < Player.STARTED);
    // The slot empties on the next frame's update.
    assertTrue(until(() -> slots("lastKeyState")[21] == 0));

    hold(-4); // the right arrow, whose code is the device's own
    assertTrue(until(() -> slots("lastKeyState")[22] == 1));
    release(-4);
    assertTrue(until(() -> slots("lastKeyState")[22] == 0));
  }

  @Test
  public void job17_cameraFollowsTheRunnerWithinTheBoundsAndShakes() throws Exception {
    hold('4');
    assertTrue(until(() -> logic("runnerX") == 0));
    release('4');
    assertTrue(until(() -> screenValue("cameraX") == 0)); // clamped at the level's start

    hold('6');
    // cameraX of 24 or more shows the camera has left the start.
    assertTrue(until(() -> screenValue("cameraX") >= 24));
    release('6');
    assertTrue(until(MileJobsTest::onTheRunner));
    // Lets the camera settle so that still is its resting x.
    Thread.sleep(300);
    int still = screenValue("cameraX");

    Set<Integer> shaken = new HashSet<>();
    hold('5');
    assertTrue(until(() -> screenValue("shakeTimer") > 0));
    release('5');
    while (screenValue("shakeTimer") > 0) {
      shaken.add(screenValue("cameraX"));
      Thread.sleep(10);
    }
    // Shaking either moves the camera between frames or keeps it off its resting x.
    assertTrue(shaken.size() > 1 || !shaken.contains(still));
    assertTrue(until(MileJobsTest::onTheRunner));
  }

  @Test
  public void job18_runnerFramesAreLoadedAsPngAndDrawnWhereTheCameraPutsThem()
    throws Exception {
    Object[] frames = (Object[]) emu.get("MILE.GameLogic", "frames");
    for (Object frame : frames) {
      assertEquals(32, emu.get(frame, "width"));
      assertEquals(40, emu.get(frame, "height"));
    }
    // Three 32 by 40 frames at 4 bytes a pixel: 15360 bytes.
    assertEquals(3 * 32 * 40 * 4, screenValue("imageBytes"));
    int runnerX = logic("runnerX");
    int x = runnerX - screenValue("cameraX") + 16;
    // The runner's centre on screen with cameraY at 0: over ground 24, 27 + 128 - 24 - 20 = 111.
    int y = 27 + 128 - ((byte[]) emu.get("MILE.GameLogic", "ground"))[(runnerX + 16) / 32] - 20;
    // Any of the three frames may be drawn there.
    assertTrue(until(() -> Arrays.asList(0xE0E0E0, 0xC0C0C0, 0xA0A0A0).contains(shown(x, y))));
  }

  @Test
  public void job19_theTuneLoopsAndTheShotIsRebuiltAfterTheTuneClosedIt() throws Exception {
    emu.call(screen(), "playSound", 0, 0);
    assertEquals(Player.STARTED, state(sound(0)));
    // The tune closes the shot, and the emulator closes a sampled player once it has played.
    for (int shots = 0; shots < 2; shots++) {
      Object shot = sound(2);
      assertEquals(Player.CLOSED, state(shot));
      fire();
      // Each shot replaces the closed player with a new one.
      assertNotSame(shot, sound(2));
    }

    // A tune whose resource is missing has no player: playing it does nothing.
    Object[] sounds = (Object[]) emu.get(emu.get(screen(), "logic"), "sounds");
    sounds[0] = emu.call(screen(), "loadSound", "/none.mid");
    emu.call(screen(), "playSound", 0, 0);
    assertNull(emu.get(sound(0), "player"));
  }

  @Test
  public void job20_theLevelIsReadFromItsResourceAndTheShakeDrawsRandomNumbers()
    throws Exception {
    // Level 1 has 10 columns; the eleventh byte is still 0, so only ten were read.
    assertEquals(10, logic("columns"));
    byte[] ground = (byte[]) emu.get("MILE.GameLogic", "ground");
    assertArrayEquals(new byte[] { 16, 16, 24, 24, 32, 24, 16, 16, 24, 32, 0 },
      Arrays.copyOf(ground, 11));
    int seed = screenValue("seed");
    fire();
    // A shake draws from the generator, so the seed changes.
    assertNotEquals(seed, screenValue("seed"));
  }
}
