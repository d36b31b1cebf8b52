/*
 * Runs the KeyCodeExample MIDlet from target/test-classes and checks how its canvas maps key codes
 * and paints. The other tests build Probe canvases directly and call their hooks. A Probe logs
 * what its key hooks receive and remembers the Graphics it was drawn on, so the tests can tell the
 * platform's buffer from the library's own.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.FullScreenCanvas;

/** Job 14: the canvas library, through its example MIDlet and through canvases of its own. */
public class CanvasLibraryTest {
  private static Emu emu;

  @BeforeClass
  public static void start() {
    emu = new Emu("target/test-classes", "KeyCodeExample");
  }

  /** Records what reaches the subclass hooks; the platform's double buffering is switchable. */
  static final class Probe extends FullScreenCanvas {
    final boolean doubleBuffered;
    final StringBuffer log = new StringBuffer();
    /**
     * The Graphics passed to the latest draw call, or null if draw never ran.
     */
    Graphics drawnOn;

    Probe(boolean doubleBuffered) {
      this.doubleBuffered = doubleBuffered;
    }

    public boolean isDoubleBuffered() {
      return doubleBuffered;
    }

    public void draw(Graphics g) {
      drawnOn = g;
      g.setColor(0x00FF00);
      g.fillRect(0, 0, getWidth(), getHeight());
    }

    public void handleKeyPress(int keyCode) {
      log.append("press ").append(keyCode).append(' ');
    }

    public void handleKeyRelease(int keyCode) {
      log.append("release ").append(keyCode).append(' ');
    }
  }

  @Test
  public void exampleShowsEachKeyCodeAfterTheSoftKeyTranslation() throws Exception {
    Object canvas = emu.get(emu.midlet, "canvas");
    // Sent code, then the code handleKeyPress sees: 22 and -22 both become -7, 21 and -21 both
    // become -6. -7 and 53 pass through unchanged.
    int[][] sentAndShown = { { 22, -7 }, { -22, -7 }, { 21, -6 }, { -21, -6 }, { -7, -7 }, { 53, 53 } };
    for (int[] keys : sentAndShown) {
      emu.call(canvas, "keyPressed", keys[0]);
      assertEquals(keys[1], emu.get(canvas, "lastKey"));
    }
    Image screen = Image.createImage(176, 205);
    emu.call(canvas, "paint", screen.getGraphics());
    assertEquals(0xFFFFFF, Emu.pixel(screen, 1, 1));
  }

  @Test
  public void softKeysAreTheirOwnGameActionAndOtherKeysKeepThePlatformOnes() {
    Probe canvas = new Probe(true);
    assertEquals(-7, canvas.getGameAction(-7));
    assertEquals(-6, canvas.getGameAction(-6));
    assertEquals(Canvas.FIRE, canvas.getGameAction(-5));
    assertEquals(176, canvas.getWidth());
    assertEquals(205, canvas.getHeight());
  }

  @Test
  public void withoutPlatformBufferingOneOffscreenBufferIsDrawnAndCopied() {
    Probe canvas = new Probe(false);
    Image screen = Image.createImage(176, 205);
    Graphics g = screen.getGraphics();
    canvas.paint(g);
    Graphics buffer = canvas.drawnOn;
    // Without platform buffering, draw gets another Graphics. Its green still reaches the screen's
    // far corner, and the second paint reuses the same buffer.
    assertNotSame(g, buffer);
    assertEquals(0x00FF00, Emu.pixel(screen, 175, 204));
    canvas.paint(g);
    assertSame(buffer, canvas.drawnOn);

    Probe buffered = new Probe(true);
    buffered.paint(g);
    assertSame(g, buffered.drawnOn);
  }

  @Test
  public void hooksGoThroughSelf() {
    Probe canvas = new Probe(true);
    Probe other = new Probe(true);
    // With self pointing at another Probe, key codes and drawing all go to it. The original logs
    // nothing and is never drawn on.
    canvas.self = other;
    canvas.keyPressed(22);
    canvas.keyReleased(-21);
    canvas.paint(Image.createImage(176, 205).getGraphics());
    assertEquals("", canvas.log.toString());
    assertEquals("press -7 release -6 ", other.log.toString());
    assertSame(null, canvas.drawnOn);
  }
}
