import com.telrivia.fullscreen.FullCn;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas that drives the game: a background thread calls Game.tickScreen and repaints about every
 * 83 ms, while key events keep pressedKeys up to date.
 */
public final class GameScreen extends FullCn implements Runnable {

  // Game loop thread; the loop ends once this no longer refers to it
  private static volatile Thread gameThread;

  private static volatile boolean paused;

  // Bit mask of the keys currently held down, see keyToBit
  public static int pressedKeys;

  public GameScreen() {
    setFullScreenMode(true);
  }

  public final synchronized void start() {
    (gameThread = new Thread(this)).start();
  }

  /**
   * Clearing gameThread ends the loop at its next check; notifyAll wakes every loop parked in wait
   * so it can see the change.
   */
  public final synchronized void stop() {
    gameThread = null;
    notifyAll();
  }

  public final synchronized void pause() {
    paused = true;
  }

  /**
   * Waking the loop is required, since a paused loop waits with no timeout and would otherwise
   * never see the flag cleared. A loop replaced by a second start may be parked too, so all are
   * woken.
   */
  public final synchronized void resume() {
    paused = false;
    notifyAll();
  }

  /**
   * Drawing is clipped to 176 by 204 pixels before Game.drawScreen runs.
   */
  public final synchronized void paint(final Graphics g) {
    g.setClip(0, 0, 176, 204);
    Game.drawScreen(g);
  }

  /**
   * One frame every 83 ms, so 1000 / 83 gives about 12 frames per second.
   */
  private static final int FRAMERATE = 83; // for 12 FPS!

  /**
   * The loop keeps running only while gameThread is this thread, so a second start replaces it and
   * the older loop quits.
   */
  public final void run() {
    final Thread currentThread = Thread.currentThread();
    long frameDur;
    while (currentThread == gameThread) {
      // Pause the loop if requested
      while (paused && currentThread == gameThread) {
        try {
          synchronized (this) {
            this.wait();
          }
        } catch (final Exception e) {
        }
      }

      // Actually do the stuff that needs doing for the next frame...
      if (!paused) {
        // Do a frame, paint it, wait a while
        frameDur = System.currentTimeMillis();

        // Holding the lock keeps key handlers, which are synchronized too, from changing state in
        // the middle of a step.
        synchronized (this) {
          Game.tickScreen();
        }
        repaint();
        serviceRepaints();

        // Waits out the rest of the frame, e.g. 83 - 30 = 53 ms; wait also gives up the lock, so
        // stop and resume can break in early. Frames that took too long only yield.
        if ((frameDur = System.currentTimeMillis() - frameDur) < FRAMERATE) {
          try {
            synchronized (this) {
              this.wait(FRAMERATE - frameDur);
            }
          } catch (final Exception e) {
          }
        } else
          Thread.yield();
      }
    }
  }

  /**
   * The number keys 2, 4, 5, 6 and 8 act as arrows and fire; every other key falls back to the
   * default mapping.
   */
  public final int getGameAction(int keyCode) {
    switch (keyCode) {
    case Canvas.KEY_NUM2:
      return Canvas.UP;
    case Canvas.KEY_NUM4:
      return Canvas.LEFT;
    case Canvas.KEY_NUM5:
      return Canvas.FIRE;
    case Canvas.KEY_NUM6:
      return Canvas.RIGHT;
    case Canvas.KEY_NUM8:
      return Canvas.DOWN;
    default:
      return super.getGameAction(keyCode);
    }
  }

  /**
   * Gives one bit per key: 1 up, 2 down, 4 left, 8 right, 16 fire, 32 star, 64 zero, 128 pound,
   * and 0 for any other key.
   */
  public static final int keyToBit(final int k) {
    switch (Game.screen.getGameAction(k)) {
    case Canvas.UP:
      return 0x1;
    case Canvas.DOWN:
      return 0x2;
    case Canvas.RIGHT:
      return 0x8;
    case Canvas.LEFT:
      return 0x4;
    case Canvas.FIRE:
      return 0x10;
    }
    if (k == Canvas.KEY_STAR)
      return 0x20;
    else if (k == Canvas.KEY_NUM0)
      return 0x40;
    else if (k == Canvas.KEY_POUND)
      return 0x80;
    else
      return 0x0;
  }

  /**
   * The soft keys, which FullCn has already translated to -7 and -6, go to the soft-key handler
   * as 0 and 1, and are never added to pressedKeys.
   */
  public final synchronized void KEYPRESSED(final int k) {
    if (k == -7) {
      Game.handleSoftKey(0);
      return;
    }
    if (k == -6) {
      Game.handleSoftKey(1);
      return;
    }
    pressedKeys |= keyToBit(k);
    Game.handleKey(k);
  }

  public final synchronized void KEYRELEASED(final int k) {
    pressedKeys &= ~keyToBit(k);

  }

  /**
   * Keys may be let go while the screen is hidden, so the mask is cleared to keep them from
   * looking held.
   */
  public final void hideNotify() {
    pause();
    pressedKeys = 0;
  }

  public final void showNotify() {
    resume();
  }
}
