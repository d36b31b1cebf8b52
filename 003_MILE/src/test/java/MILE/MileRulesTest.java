/*
 * Checks MILE's game rules without playing: key slots and one-frame edges, camera following,
 * clamping and shaking, sprite drawing with flips and clipping, image byte counting, sound
 * rebuilding, resource reading, locale language and episode ending. The emulator is started once
 * before any test so canvases, images and players work. Most calls go to one shared GameScreen
 * whose key arrays, camera and Graphics are static, so each test resets the state it reads with
 * clearKeys, resetView or target. Frames are driven by hand through updateKeyEdges and render
 * rather than a running loop.
 */
package MILE;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

/**
 * The rules MILE's jobs rest on, on the test's own copies of its classes. MILEENTRY runs in the
 * emulator beside them (with copies of its own), so that canvases, images and players work.
 */
public class MileRulesTest {
    /**
     * Built once and shared by every test, so a test must not rely on values another test left
     * behind.
     */
    static GameScreen screen;

    @BeforeClass
    public static void start() {
        Headless.main(new String[] { "--appclasspath", "target/classes", "MILE.MILEENTRY" });
        screen = new GameScreen();
    }

    /** A black screen for the static Graphics that the drawing methods use. */
    static Image target() {
        // A new mutable image is white and a new Graphics draws in black, so this fill turns the
        // whole target black.
        Image image = Image.createImage(176, 204);
        GameScreen.graphics = image.getGraphics();
        GameScreen.graphics.fillRect(0, 0, 176, 204);
        return image;
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        // getRGB gives ARGB; masking off the alpha lets results compare with plain 0xRRGGBB
        // colours.
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /**
     * One call stands for one game frame: updateKeyEdges turns held keys into last states and
     * edges, then the slot's pair is checked.
     */
    static void frame(int slot, int last, int edge) {
        GameScreen.updateKeyEdges();
        assertEquals("slot " + slot, last, GameScreen.lastKeyState[slot]);
        assertEquals("edge " + slot, edge, GameScreen.keyPressedEdge[slot]);
    }

    @Test
    public void keysFillTheirSlotsAndAnEdgeLastsOneFrame() {
        int[][] keyAndSlot = { { Canvas.KEY_NUM2, 19 }, { GameScreen.UP, 19 }, { Canvas.KEY_NUM8, 20 },
            { Canvas.KEY_NUM4, 21 }, { GameScreen.LEFT, 21 }, { Canvas.KEY_NUM6, 22 }, { Canvas.KEY_NUM5, 23 },
            { Canvas.KEY_NUM5, 18 }, { 21, 23 }, { Canvas.KEY_NUM0, 24 }, { Canvas.KEY_NUM8, 25 },
            { Canvas.KEY_STAR, 26 }, { Canvas.KEY_NUM1, 27 }, { Canvas.KEY_NUM3, 28 } };
        // Clearing and one frame first make every slot start at zero, whatever earlier tests
        // pressed.
        GameScreen.clearKeys();
        GameScreen.updateKeyEdges();
        for (int[] pair : keyAndSlot) {
            screen.keyPressed(pair[0]);
            frame(pair[1], 1, 1);
            frame(pair[1], 1, 0);
            screen.keyReleased(pair[0]);
            frame(pair[1], 0, 0);
        }
        screen.keyPressed(21);
        frame(18, 0, 0); // the raw code 21 fires, but is not slot 18

        screen.keyPressed(Canvas.KEY_NUM2);
        screen.keyPressed(GameScreen.UP);
        frame(19, 1, 1);
        screen.keyReleased(Canvas.KEY_NUM2);
        frame(19, 1, 0); // still held through UP
        GameScreen.clearKeys();
        GameScreen.updateKeyEdges();
        // After clearKeys and one frame, all 29 slots read zero.
        assertArrayEquals(new int[29], GameScreen.lastKeyState);
    }

    @Test
    public void theCameraJumpsStepsOrHalvesThenClampsAndShakes() {
        screen.resetView();
        screen.setBounds(0, 0, 1000, 1000);
        screen.shakeTimer = 0;
        // Mode 1 jumps straight to the target: 500 - 88 = 412 across and 500 - 64 = 436 down.
        screen.updateCamera(500, 500, 1);
        assertEquals(412, GameScreen.cameraX);
        assertEquals(436, GameScreen.cameraY);
        // The new target is 512, 536; mode 2 moves at most 16 across and 12 down, giving 428, 448.
        screen.updateCamera(600, 600, 2);
        assertEquals(428, GameScreen.cameraX); // a step of 16, and 12 down
        assertEquals(448, GameScreen.cameraY);
        // The target 433, 453 is 5 and 5 away, under the threshold, so the camera does not move.
        screen.updateCamera(521, 517, 2);
        assertEquals(428, GameScreen.cameraX); // within 8: held
        assertEquals(448, GameScreen.cameraY);
        GameScreen.cameraX = 0;
        // Mode 0 halves the gap to 188 - 88 = 100: from 0 to 50, then to 75.
        screen.updateCamera(188, 564, 0);
        assertEquals(50, GameScreen.cameraX);
        screen.updateCamera(188, 564, 0);
        assertEquals(75, GameScreen.cameraX);

        // The view is clamped to the bounds: 1000 - 176 = 824 and 1000 - 128 = 872.
        screen.updateCamera(5000, 5000, 1);
        assertEquals(824, GameScreen.cameraX);
        assertEquals(872, GameScreen.cameraY);
        screen.updateCamera(-100, -100, 1);
        assertEquals(0, GameScreen.cameraX);
        assertEquals(0, GameScreen.cameraY);
        screen.setBounds(0, 0, 100, 1000);
        screen.updateCamera(500, 64, 1);
        assertEquals(0, GameScreen.cameraX); // narrower than the view: the lower bound wins

        screen.setBounds(0, 0, 1000, 1000);
        int seed = screen.seed;
        screen.shakeTimer = 2;
        // Each shaken frame lands within a few pixels of the unshaken 412, 436, uses the random
        // seed and takes one from the timer.
        for (int shaken = 2; shaken > 0; shaken--) {
            screen.updateCamera(500, 500, 1);
            assertTrue(GameScreen.cameraX >= 412 && GameScreen.cameraX <= 416);
            assertTrue(GameScreen.cameraY >= 436 && GameScreen.cameraY <= 442);
            assertEquals(shaken - 1, screen.shakeTimer);
        }
        assertTrue(seed != screen.seed);
        // With the timer at zero the camera is back on the exact target.
        screen.updateCamera(500, 500, 1);
        assertEquals(412, GameScreen.cameraX);
    }

    @Test
    public void spritesDrawWithTheCameraAndFlipsAndSkipWhatTheRulesSkip() {
        // Saved so the frees at the end can be checked to undo every count the sprites added.
        int before = screen.imageBytes;
        Sprite quads = screen.createSprite(null, 2, 2);
        Graphics g = quads.image.getGraphics();
        int[] colours = { 0xFF0000, 0x0000FF, 0x00FF00, 0xFFFFFF }; // top left, top right, bottom ...
        for (int i = 0; i < 4; i++) {
            g.setColor(colours[i]);
            // i & 1 is the column and i >> 1 the row, so red, blue, green and white fill the four
            // quadrants.
            g.fillRect(i & 1, i >> 1, 1, 1);
        }
        for (int transform = 0; transform < 4; transform++) { // none, mirror, flip, both
            Image image = target();
            // Each transform brings a different quadrant to the top-left pixel, in the same order
            // as the colour table.
            GameScreen.drawRegionClipped(quads, 10, 10, 2, 2, 0, 0, transform);
            assertEquals("transform " + transform, colours[transform], pixel(image, 10, 10));
        }

        Image image = target();
        screen.resetView();
        GameScreen.cameraX = 100;
        GameScreen.cameraY = 0;
        // The camera's 100 is taken off x, and 27 is added to y, putting the red pixel at 10, 27.
        screen.drawSprite(quads, 110, 0, 2, 2, 0, 0, 0);
        assertEquals(0xFF0000, pixel(image, 10, 27));
        GameScreen.drawRegionClipped(quads, 20, 20, 3, 2, 0, 0, 0); // wider than the sprite
        GameScreen.drawRegionClipped(null, 20, 20, 2, 2, 0, 0, 0);
        // Neither the oversized region nor the null sprite drew anything, so the pixel stays
        // black.
        assertEquals(0, pixel(image, 20, 20));

        Sprite wide = screen.createSprite(null, 180, 2);
        // One red pixel is copied to x 50 of the wide sprite, so drawn at -2 it would land at 48.
        screen.copyRegion(quads, wide, 0, 0, 1, 1, 50, 0);
        GameScreen.drawRegionClipped(wide, -2, 40, 180, 2, 0, 0, 0); // no corner on the screen
        assertEquals(0, pixel(image, 48, 40));
        // At width 177 the right end is at 175, on the screen, so this draw shows the red pixel.
        GameScreen.drawRegionClipped(wide, -2, 50, 177, 2, 0, 0, 0);
        assertEquals(0xFF0000, pixel(image, 48, 50));

        Sprite frame = screen.loadImage(null, "/D/f1");
        assertEquals(32, frame.width);
        assertEquals(40, frame.height);
        assertNull(screen.loadImage(null, "/D/none"));
        for (Sprite sprite : new Sprite[] { quads, wide, frame, frame })
            assertNull(screen.freeImage(sprite));
        assertNull(frame.image);
        assertEquals(before, screen.imageBytes);
    }

    @Test
    public void aClosedPlayerIsRebuiltOnlyWhenSoundIsOn() throws Exception {
        screen.logic.sounds[2] = screen.loadSound("/shot.wav");
        screen.closeSound(2);
        SoundClip closed = screen.logic.sounds[2];
        assertEquals(Player.CLOSED, closed.player.getState());
        screen.soundOn = 0;
        // With sound off the closed clip is left as it is.
        screen.playSound(2, 1);
        assertSame(closed, screen.logic.sounds[2]);
        screen.soundOn = 1;
        // With sound on a closed clip is replaced by a new one loaded from the same path.
        screen.playSound(2, 1);
        assertNotSame(closed, screen.logic.sounds[2]);
        assertEquals("/shot.wav", screen.logic.sounds[2].resourcePath);
    }

    @Test
    public void readResourceCountsTheBytesItRead() {
        byte[] buffer = new byte[64];
        assertEquals(10, screen.readResource("/L/1", buffer));
        assertEquals(32, buffer[9]);
        // The count stops at the buffer's size; a missing resource reads 0 bytes.
        assertEquals(4, screen.readResource("/L/7", new byte[4]));
        assertEquals(0, screen.readResource("/L/none", buffer));
    }

    @Test
    public void anEpisodeSpeaksTheLocalesLanguageEndsAtTheLastColumnAndTheSeventhFinishes() {
        // A locale's first two letters pick the language, and an unsupported one such as
        // Portuguese falls back to English.
        String[][] localeAndLanguage = { { "fr-FR", "FR" }, { "de", "DE" }, { "pt-BR", "EN" } };
        GameScreen s = new GameScreen();
        for (String[] pair : localeAndLanguage) {
            System.setProperty("microedition.locale", pair[0]);
            s.logic.setup(s);
            assertEquals(pair[1], Strings.language);
        }

        GameScreen.clearKeys();
        s.keyPressed(Canvas.KEY_NUM6);
        s.keyPressed(Canvas.KEY_NUM5);
        int frames = 0;
        // The cap of 100 frames keeps the loop finite should frameDone never be set.
        while (s.frameDone == 0 && frames < 100) {
            GameScreen.updateKeyEdges();
            s.render(target().getGraphics());
            if (frames++ == 0)
                assertEquals(5, s.shakeTimer); // the shot set 6, the camera took one
            // Releasing fire after the first frame means only one shot is fired.
            s.keyReleased(Canvas.KEY_NUM5);
        }
        assertEquals(34, frames); // 8 pixels a frame to the tenth column's middle

        // Each cleanup ends one episode; finished stays 0 through the first six and is set by the
        // seventh.
        for (int episode = 1; episode <= 7; episode++) {
            assertEquals(0, s.finished);
            GameLogic.cleanup(s);
        }
        assertEquals(1, s.finished);
    }
}
