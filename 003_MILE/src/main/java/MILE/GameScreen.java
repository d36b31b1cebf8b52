/*
 * Runs the game on its own thread as a full-screen GameCanvas and gives GameLogic helpers for
 * drawing, the camera, images, sound, keys and resource reading. run() loops over sessions: it
 * calls logic.setup, draws paced frames until frameDone is set, then calls GameLogic.cleanup, and
 * stops when finished is set or stop() clears the thread. render() puts the frame's Graphics in
 * the static graphics field before GameLogic.draw, so the static draw helpers work only after a
 * render has begun. The key callbacks write keyState, and updateKeyEdges turns it into per-frame
 * snapshots and press edges. setBounds, resetView and updateCamera set the shared camera statics
 * that drawSprite subtracts.
 */
package MILE;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameScreen
        extends GameCanvas
        implements Runnable {
    /**
     * Volatile so that stop() on another thread is seen by both loops in run(), which check it on
     * each pass.
     */
    private volatile Thread thread = null;
    GameLogic logic;
    /**
     * Nonzero ends the outer loop in run(), and after that the app quits.
     */
    int finished = 0;
    /**
     * Nonzero ends the current session's frame loop, which leads to cleanup and a new setup.
     */
    int frameDone = 0;
    /**
     * Frames are drawn once more than 1000 / fps milliseconds have passed, so 9 gives 111 ms in
     * integer math.
     */
    int fps = 9;
    int frameCount;
    /**
     * State of the linear congruential generator in nextRandom(). It changes on every call.
     */
    int seed = 564356;
    static Graphics graphics;
    static int screenWidth;
    static int screenHeight;
    static int cameraBaseX;
    static int cameraBaseY;
    static int maxX;
    static int minX;
    static int viewWidth;
    static int maxY;
    static int minY;
    static int viewHeight;
    static int cameraX;
    static int cameraY;
    /**
     * While positive, updateCamera adds jitter and counts it down by one per call.
     */
    int shakeTimer = 0;
    /**
     * Running estimate of image memory at 4 bytes per pixel, kept by loadImage, createSprite and
     * freeImage.
     */
    int imageBytes = 0;
    int unitWidth = 32;
    int unitHeight = 40;
    /**
     * playSound starts a clip only when both are nonzero.
     */
    int soundOn, musicOn;
    /**
     * Raw held flags written by keyPressed/keyReleased on the event thread. Slots 0–17 are raw
     * keys, and 19–28 are only derived in the snapshot arrays.
     */
    static int[] keyState;
    /**
     * Snapshot from the frame before the current one, with the same derived slots as lastKeyState.
     */
    static int[] prevKeyState;
    /**
     * Snapshot of keyState for the current frame, plus combined slots 18–28.
     */
    static int[] lastKeyState;
    /**
     * A slot is 1 only on the frame where it goes from zero to nonzero.
     */
    static int[] keyPressedEdge;
    static String[] runPictures;
    static String[] levelData;

    static {
        new GameScreen();
        runPictures = new String[] { "/D/f1", "/D/f2", "/D/f3" };
        // The screen starts at 176x204 with the view covering all of it. resetView later narrows
        // the view.
        screenWidth = 176;
        screenHeight = 204;
        cameraBaseX = 0;
        cameraBaseY = 0;
        maxX = 0;
        minX = 0;
        viewWidth = 176;
        maxY = 0;
        minY = 0;
        viewHeight = 204;
        cameraX = 0;
        cameraY = 0;
        levelData = new String[] { "/L/1", "/L/2", "/L/3", "/L/4", "/L/5", "/L/6", "/L/7" };
        // All four key arrays have 29 slots; updateKeyEdges loops over exactly 29.
        keyState = new int[29];
        prevKeyState = new int[29];
        lastKeyState = new int[29];
        keyPressedEdge = new int[29];
    }

    public GameScreen() {
        // false: key events are not suppressed and reach keyPressed/keyReleased
        super(false);
        soundOn = 1;
        musicOn = 1;
        logic = new GameLogic();
    }

    public final void start() {
        // Each call makes a new thread. run() exits once stop() clears this reference.
        this.thread = new Thread(this);
        this.thread.start();
    }

    public final void stop() {
        this.thread = null;
    }

    public final void pauseThread() {
        Thread.yield();
    }

    public final void showNotify() {
    }

    /**
     * Each stop is in the try, so an empty sound slot or a null player just ends the attempt.
     */
    public final void hideNotify() {
        try {
            logic.sounds[0].player.stop();
            logic.sounds[2].player.stop();
        } catch (Exception e) {
        }

        // Release events may not arrive while hidden, so held keys are cleared so that none stays
        // stuck on return.
        clearKeys();
    }

    public final void run() {
        // This local Graphics shadows the static field. render() copies it into that field each
        // frame.
        Graphics graphics = getGraphics();
        long lastPaintTime = 0L;
        while (this.finished == 0 && this.thread != null) {
            setFullScreenMode(true);
            // The fixed 176x204 size is reported again at the start of each session.
            sizeChanged(screenWidth, screenHeight);
            // Setup and cleanup bracket every pass, so a new logic session runs each time
            // frameDone ends the inner loop. The outer loop stops when finished becomes nonzero,
            // or when stop() has cleared the thread.
            this.logic.setup(this);
            this.frameDone = 0;
            while (this.frameDone == 0 && this.thread != null) {
                long nowTimeMillis = System.currentTimeMillis();
                // While hidden, no frame is drawn and no keys are sampled, but the loop keeps
                // polling.
                if (!isShown()) {
                    continue;
                }
                // With fps 9, a frame at t=1000 ms followed by a check at t=1100 gives 100, which
                // is not over 111, so the next frame waits until after t=1111.
                if (nowTimeMillis - lastPaintTime > 1000 / fps) {
                    // key edges are updated once per frame
                    updateKeyEdges();
                    lastPaintTime = nowTimeMillis;
                    render(graphics);
                    Thread.yield();
                    this.frameCount++;
                }
            }
            // Runs when a session ends, including when stop() cleared the thread.
            GameLogic.cleanup(this);
        }
        MILEENTRY.quit();
    }

    final void render(Graphics g) {
        // The static helpers such as drawRegionClipped draw through this field, so it must be set
        // before GameLogic.draw.
        graphics = g;
        GameLogic.draw(this);
        flushGraphics();
    }

    final int nextRandom() {
        // int overflow wraps, which keeps the sequence in 32 bits.
        this.seed = this.seed * 1103515245 + 12345;
        // Signed division means the result ranges from -32767 to 32767, not only 0 to 32767.
        return this.seed / 65536 % 32768;
    }

    final int abs(int a) {
        if (a < 0) {
            return -a;
        }
        return a;
    }

    final void resetView() {
        // The view is 176x128, drawn 27 pixels below the top of the screen, through the cameraBase
        // offsets in drawSprite. The bounds are left unchanged.
        viewWidth = 176;
        viewHeight = 128;
        cameraBaseX = 0;
        cameraBaseY = 27;
    }

    /**
     * maxX/maxY are the far world edges. updateCamera keeps the camera at most max minus the view
     * size.
     */
    final void setBounds(int x0, int y0, int x1, int y1) {
        minX = x0;
        minY = y0;
        maxX = x1;
        maxY = y1;
    }

    final void updateCamera(int targetX, int targetY, int mode) {
        // mode: 1=jump 2=limited ramp otherwise ramp to target
        if (mode == 1) {
            // Mode 1 centres the view on the target at once.
            this.cameraX = targetX - (viewWidth >> 1);
        } else if (mode == 2) {
            int targetCameraX = targetX - (viewWidth >> 1);
            // Mode 2 moves 16 pixels toward the centred position, but only when it is more than 8
            // away. So cameraX 50 with target 100 becomes 66, and a gap of 8 or less does not
            // move.
            if (abs(targetCameraX - this.cameraX) > 8) {
                if (targetCameraX > this.cameraX) {
                    this.cameraX += 16;
                } else {
                    this.cameraX -= 16;
                }
            }
        } else {
            // Other modes go halfway: cameraX 0 with target X 200 gives 200-88=112, then
            // (0+112)>>1=56. The shift rounds toward negative infinity.
            this.cameraX += targetX - (viewWidth >> 1);
            this.cameraX >>= 1;
        }
        if (this.shakeTimer > 0) {
            // nextRandom()%3-2 lies in -4..0, so the shake pushes cameraX right by 0 to 4 pixels.
            this.cameraX -= this.nextRandom() % 3 - 2;
        }
        // The max clamp runs before the min clamp, so when the world is narrower than the view,
        // minX wins.
        if (this.cameraX > maxX - viewWidth) {
            this.cameraX = maxX - viewWidth;
        }
        if (this.cameraX < minX) {
            this.cameraX = minX;
        }
        if (mode == 1) {
            this.cameraY = targetY - (viewHeight >> 1);
        } else if (mode == 2) {
            // The vertical step is 12 pixels, against 16 horizontally.
            int targetCameraY = targetY - (viewHeight >> 1);
            if (abs(targetCameraY - this.cameraY) > 8) {
                if (targetCameraY > this.cameraY) {
                    this.cameraY += 12;
                } else {
                    this.cameraY -= 12;
                }
            }
        } else {
            this.cameraY += targetY - (viewHeight >> 1);
            this.cameraY >>= 1;
        }
        if (this.shakeTimer > 0) {
            // nextRandom()%4-3 lies in -6..0, so cameraY moves down by 0 to 6 pixels.
            this.cameraY -= this.nextRandom() % 4 - 3;
        }
        if (this.cameraY > maxY - viewHeight) {
            this.cameraY = maxY - viewHeight;
        }
        if (this.cameraY < minY) {
            this.cameraY = minY;
        }

        // Counted down once per call after both axes, so a value of n shakes for n camera updates.
        if (this.shakeTimer > 0) {
            this.shakeTimer--;
        }
    }

    /**
     * The passed sprite is ignored and a new one is returned. Callers get null on failure and must
     * check for it.
     */
    public final Sprite loadImage(Sprite p, String filename) {
        if (!filename.endsWith(".png")) {
            // Adds ".png" only when missing, so "/D/f1" and "/D/f1.png" load the same resource.
            filename = filename + ".png";
        }

        try {
            p = new Sprite();
            p.image = Image.createImage(filename);
        } catch (Exception e) {
            System.out.println("Failed to load image: " + filename);
            e.printStackTrace();
            return null;
        }
        p.width = p.image.getWidth();
        p.height = p.image.getHeight();

        System.out.println("Loaded: " + filename + ".png " + p.width + "*" + p.height);
        // For example, a 32x40 image adds 5120 bytes to the estimate.
        this.imageBytes += p.width * p.height * 4;
        System.out.println("Total Image space used: " + this.imageBytes + " bytes (" + (this.imageBytes / 2) + ")");
        logMemory(0);
        return p;
    }

    /**
     * Makes a blank mutable image that copyRegion can draw into. Image.createImage throws for a
     * zero or negative size, so that case returns null.
     */
    public final Sprite createSprite(Sprite p, int w, int h) {
        try {
            p = new Sprite();
            p.image = Image.createImage(w, h);
        } catch (Exception e) {
            System.out.println("Failed to create sprite " + w + "*" + h);
            e.printStackTrace();
            return null;
        }

        p.width = p.image.getWidth();
        p.height = p.image.getHeight();
        this.imageBytes += p.width * p.height * 4;
        System.out.println("Total Image space used: " + this.imageBytes + " bytes (" + (this.imageBytes / 2) + ")");

        return p;
    }

    public final Sprite freeImage(Sprite p) {
        if (p != null) {
            if (p.image != null) {
                // Subtracts the same per-pixel estimate that loading added, but only when an image
                // is present, so freeing twice does not count twice.
                this.imageBytes -= p.width * p.height * 4;
                System.out.println("Total Image space used: " + this.imageBytes + " bytes (" + (this.imageBytes / 2) + ")");
                p.image = null;
            }
            // This clears only the parameter. Callers drop their own reference by assigning the
            // returned null.
            p = null;
        }
        System.gc();
        return null;
    }

    /**
     * Draws a sprite region at world coordinates, offset by the camera.
     *
     * @param p         source sprite
     * @param xDest     destination X coord
     * @param yDest     destination Y coord
     * @param wSrc      source width
     * @param hSrc      source height
     * @param xSrc      source X coord
     * @param ySrc      source Y coord
     * @param transform flip flags
     */
    final void drawSprite(Sprite p, int xDest, int yDest, int wSrc, int hSrc, int xSrc, int ySrc, int transform) {
        // World to screen: with cameraBaseY 27, yDest 100 and cameraY 60, the sprite is drawn at
        // screen y 67.
        drawRegionClipped(p, this.cameraBaseX + xDest - this.cameraX, this.cameraBaseY + yDest - this.cameraY, wSrc, hSrc, xSrc, ySrc,
                transform);
    }

    /**
     *
     * @param dSprite       Source sprite
     * @param xDest         Destination X coord
     * @param yDest         Destination Y coord
     * @param wSrc          Source width
     * @param hSrc          Source height
     * @param xSrc          Source X coord on source image
     * @param ySrc          Source Y coord on source image
     * @param transform     bit 0 mirrors, bit 1 flips vertically
     */
    public static final void drawRegionClipped(Sprite dSprite, int xDest, int yDest, int wSrc, int hSrc, int xSrc, int ySrc, int transform) {
        int drawTransform = 0;
        boolean offScreen;
        if (dSprite == null)
            return;
        if (dSprite.image == null)
            return;
        // Maps to MIDP Sprite transform values: bit 0 gives TRANS_MIRROR (2) and bit 1 gives
        // TRANS_MIRROR_ROT180 (1). Both together give 3, TRANS_ROT180.
        if ((transform & 0x00000001) == 1)
            drawTransform = 2;
        if ((transform & 0x00000002) == 2)
            drawTransform |= 1;

        // Nothing is drawn unless at least one corner of the destination rectangle is on screen
        offScreen = true;
        // top left corner
        if (xDest >= 0 && xDest < screenWidth && yDest >= 0 && yDest < screenHeight)
            offScreen = false;
        // bottom right corner
        if (xDest + wSrc >= 0 && xDest + wSrc < screenWidth && yDest + hSrc >= 0 && yDest + hSrc < screenHeight)
            offScreen = false;
        // bottom left corner
        if (xDest >= 0 && xDest < screenWidth && yDest + hSrc >= 0 && yDest + hSrc < screenHeight)
            offScreen = false;
        // top right corner
        if (xDest + wSrc >= 0 && xDest + wSrc < screenWidth && yDest >= 0 && yDest < screenHeight)
            offScreen = false;

        // The test uses only the four corners, with xDest+wSrc and yDest+hSrc as the far edges. A
        // region larger than the screen with every corner outside is skipped.
        if (offScreen == true)
            return;

        // drawRegion throws when the source area passes the image edge, so such a call draws
        // nothing. For example, width 32 with xSrc 16 and wSrc 20 gives 36 > 32.
        if (xSrc + wSrc > dSprite.width)
            return;
        if (ySrc + hSrc > dSprite.height)
            return;
        graphics.drawRegion(dSprite.image, xSrc, ySrc, wSrc, hSrc, drawTransform, xDest, yDest, Graphics.TOP | Graphics.LEFT);
    }

    public static final void drawImage(Sprite dSprite, int xDest, int yDest) {
        if (dSprite == null)
            return;
        if (dSprite.image == null)
            return;

        // Uses screen coordinates with no camera offset and no off-screen test.
        graphics.drawRegion(dSprite.image, 0, 0, dSprite.width, dSprite.height, 0, xDest, yDest, Graphics.TOP
                | Graphics.LEFT);

    }

    public final void fillColorRect(int xDest, int yDest, int w, int h, int colour) {
        // Resets the clip to the whole screen first, so a smaller clip left on the shared graphics
        // cannot cut the fill. The full clip stays for later drawing.
        this.graphics.setClip(0, 0, screenWidth, screenHeight);
        this.graphics.setColor(colour);
        this.graphics.fillRect(xDest, yDest, w, h);
    }

    final void copyRegion(Sprite src, Sprite dest, int sx, int sy, int sw, int sh, int tx, int ty) {
        // getGraphics needs a mutable image, such as one from createSprite. An image loaded from a
        // resource makes it throw.
        Graphics tempGraphics = dest.image.getGraphics();
        tempGraphics.drawRegion(src.image, sx, sy, sw, sh, 0, tx, ty,
                Graphics.TOP | Graphics.LEFT);
    }

    public final void repaintNow() {
        // Draws one frame at once with fresh graphics, outside the frame pacing in run().
        render(getGraphics());
        Thread.yield();
    }

    final void loadSounds() {
        // Sound slots 0 and 2 are the only ones loaded, played or prepared here.
        this.logic.sounds[0] = loadSound("/tune2.mid");
        this.logic.sounds[2] = loadSound("/shot.wav");
    }

    final void prepareSound(int id) {
        // realizes and prefetches the shot sound ahead of playback
        if (id == 2) {
            try {
                this.logic.sounds[2].player.realize();
                this.logic.sounds[2].player.prefetch();
            } catch (Exception e) {
            }

        }

    }

    final SoundClip loadSound(String clipResourcePath) {
        // Always returns a clip. The path is kept so that playSound can reload it after the player
        // is closed.
        SoundClip clip = new SoundClip();
        clip.resourcePath = clipResourcePath;
        InputStream in = null;
        try {
            in = getClass().getResourceAsStream(clipResourcePath);
            // The MIME type comes only from the suffix: ".mid" is MIDI, and anything else is
            // treated as WAV.
            if (clipResourcePath.endsWith(".mid")) {
                clip.player = Manager.createPlayer(in, "audio/midi");
            } else {
                clip.player = Manager.createPlayer(in, "audio/x-wav");
            }
            clip.player.realize();
            clip.player.prefetch();
            // The stream is closed after prefetch, or when an exception stops the load. An
            // exception in createPlayer leaves the clip without a player, so callers must handle
            // a null player.
            in.close();
        } catch (Exception e) {
            System.out.println("CreateSound Error: " + e.getMessage());
            try {
                if (in != null)
                    in.close();
            } catch (Exception closeError) {
            }
        }

        return clip;
    }

    final void closeSound(int id) {
        if (this.logic.sounds[id] != null)
            try {
                // Closing sets the player to CLOSED, and the next playSound for this id reloads it
                // from its path.
                this.logic.sounds[id].player.stop();
                this.logic.sounds[id].player.close();
            } catch (Exception e) {
            }
    }

    final void playSound(int id, int loops) {
        if (id != 0 && id != 2)
            return;
        if (id == 0) {
            // Starting slot 0 closes slot 2 first, even when sound is off.
            closeSound(2);
        }
        if (soundOn == 0 || musicOn == 0)
            return;
        if (this.logic.sounds[id] != null && this.logic.sounds[id].player != null) {
            int state = this.logic.sounds[id].player.getState();
            String state_text = null;
            switch (state) {
                case Player.CLOSED: {
                    state_text = "Closed";
                    // A closed player cannot restart, so the slot gets a new clip from the same
                    // path before starting.
                    this.logic.sounds[id] = loadSound(this.logic.sounds[id].resourcePath);
                    break;
                }
                case Player.UNREALIZED: {
                    state_text = "Unrealised";
                    break;
                }
                case Player.REALIZED: {
                    state_text = "Realised";
                    break;
                }
                case Player.PREFETCHED: {
                    state_text = "Prefetched";
                    break;
                }
                case Player.STARTED: {
                    state_text = "Started";
                    break;
                }
                default: {
                    state_text = "Gone badly wrong";
                    break;
                }
            }
            System.out.println("Sound: " + id + " state: " + state_text);
            // Checked again because the reload in the CLOSED case can leave the player null.
            if (this.logic.sounds[id].player != null) {
                try {
                    // A loop count of 0 becomes -1, which MMAPI plays without end. So 0 loops
                    // forever and 1 plays once.
                    if (loops == 0)
                        loops = -1;
                    // setLoopCount throws on a STARTED player, so a clip that is already playing
                    // is not restarted. The exception is dropped.
                    this.logic.sounds[id].player.setLoopCount(loops);
                    this.logic.sounds[id].player.start();
                    System.out.println("Sound started");
                } catch (Exception e) {
                }
            }
        }
    }

    static final void updateKeyEdges() {
        // Shifts the previous frame into prevKeyState. The combined slots are computed the same
        // way as for lastKeyState below.
        for (int i = 0; i < 29; i++)
            prevKeyState[i] = lastKeyState[i];
        prevKeyState[19] = lastKeyState[0] | lastKeyState[5];
        prevKeyState[20] = lastKeyState[1] | lastKeyState[11];
        prevKeyState[21] = lastKeyState[2] | lastKeyState[7];
        prevKeyState[22] = lastKeyState[3] | lastKeyState[9];
        prevKeyState[23] = lastKeyState[8] | lastKeyState[18] | lastKeyState[16];
        prevKeyState[18] = lastKeyState[8] | lastKeyState[18];
        prevKeyState[25] = lastKeyState[11];
        prevKeyState[26] = lastKeyState[14];
        prevKeyState[24] = lastKeyState[13];
        prevKeyState[27] = lastKeyState[4];
        prevKeyState[28] = lastKeyState[6];

        for (int i = 0; i < 29; i++)
            lastKeyState[i] = keyState[i];

        // Combined slots: 19 is UP or 2, 20 is DOWN or 8, 21 is LEFT or 4, and 22 is RIGHT or 6.
        // Slot 23 is 5, code 20 or code 21, and 18 is 5 or code 20. Slots 24–28 copy 0, 8, *, 1
        // and 3.
        lastKeyState[19] = keyState[0] | keyState[5];
        lastKeyState[20] = keyState[1] | keyState[11];
        lastKeyState[21] = keyState[2] | keyState[7];
        lastKeyState[22] = keyState[3] | keyState[9];
        lastKeyState[23] = keyState[8] | keyState[18] | keyState[16];
        lastKeyState[18] = keyState[8] | keyState[18];
        lastKeyState[25] = keyState[11];
        lastKeyState[26] = keyState[14];
        lastKeyState[24] = keyState[13];
        lastKeyState[27] = keyState[4];
        lastKeyState[28] = keyState[6];

        for (int i = 0; i < 29; i++) {

            // Holding UP and then pressing 2 gives no new edge in slot 19, because the combined
            // slot was already nonzero.
            if (lastKeyState[i] != 0 && prevKeyState[i] == 0) {
                keyPressedEdge[i] = 1;
            } else
                keyPressedEdge[i] = 0;
        }
    }

    /**
     * Clears slots 0–23. Slots 24–28 are never set in keyState.
     */
    public static final void clearKeys() {
        keyState[0] = 0;
        keyState[1] = 0;
        keyState[2] = 0;
        keyState[3] = 0;
        keyState[18] = 0;
        keyState[16] = 0;
        keyState[17] = 0;
        keyState[4] = 0;
        keyState[5] = 0;
        keyState[6] = 0;
        keyState[7] = 0;
        keyState[8] = 0;
        keyState[9] = 0;
        keyState[10] = 0;
        keyState[11] = 0;
        keyState[12] = 0;
        keyState[13] = 0;
        keyState[14] = 0;
        keyState[15] = 0;
        keyState[19] = 0;
        keyState[20] = 0;
        keyState[21] = 0;
        keyState[22] = 0;
        keyState[23] = 0;
    }

    /**
     * Arrow keys send device-specific codes, negative on most handsets, so a negative code is
     * compared by its game action; the others are compared as they come.
     */
    protected final void keyPressed(int keyCode) {
        // Slot map: UP 0, DOWN 1, LEFT 2, RIGHT 3, 1–9 go to 4–12, 0 to 13, * to 14 and # to 15.
        // Raw codes 20, 21 and 22 go to 18, 16 and 17.
        switch (keyCode < 0 ? getGameAction(keyCode) : keyCode) {
            case UP:
                keyState[0] = 1;
                break;
            case LEFT:
                keyState[2] = 1;
                break;
            case RIGHT:
                keyState[3] = 1;
                break;
            case DOWN:
                keyState[1] = 1;
                break;
            case 20:
                keyState[18] = 1;
                break;
            case 21:
                keyState[16] = 1;
                break;
            case 22:
                keyState[17] = 1;
                break;
            case KEY_POUND: // key #
                keyState[15] = 1;
                break;
            case KEY_STAR:
                keyState[14] = 1;
                break;
            case KEY_NUM0:
                keyState[13] = 1;
                break;
            case KEY_NUM1:
                keyState[4] = 1;
                break;
            case KEY_NUM2:
                keyState[5] = 1;
                break;
            case KEY_NUM3:
                keyState[6] = 1;
                break;
            case KEY_NUM4:
                keyState[7] = 1;
                break;
            case KEY_NUM5:
                keyState[8] = 1;
                break;
            case KEY_NUM6:
                keyState[9] = 1;
                break;
            case KEY_NUM7:
                keyState[10] = 1;
                break;
            case KEY_NUM8:
                keyState[11] = 1;
                break;
            case KEY_NUM9:
                keyState[12] = 1;
                break;
            // Unmapped codes, and negative codes with no game action, change nothing.
            default: {
                break;
            }
        }

    }

    protected final void keyReleased(int keyCode) {
        // Uses the same mapping as keyPressed, clearing the slot it set.
        switch (keyCode < 0 ? getGameAction(keyCode) : keyCode) {
            case UP:
                keyState[0] = 0;
                break;
            case LEFT:
                keyState[2] = 0;
                break;
            case RIGHT:
                keyState[3] = 0;
                break;
            case DOWN:
                keyState[1] = 0;
                break;
            case 20:
                keyState[18] = 0;
                break;
            case 21:
                keyState[16] = 0;
                break;
            case 22:
                keyState[17] = 0;
                break;
            case KEY_POUND: // key #
                keyState[15] = 0;
                break;
            case KEY_STAR:
                keyState[14] = 0;
                break;
            case KEY_NUM0:
                keyState[13] = 0;
                break;
            case KEY_NUM1:
                keyState[4] = 0;
                break;
            case KEY_NUM2:
                keyState[5] = 0;
                break;
            case KEY_NUM3:
                keyState[6] = 0;
                break;
            case KEY_NUM4:
                keyState[7] = 0;
                break;
            case KEY_NUM5:
                keyState[8] = 0;
                break;
            case KEY_NUM6:
                keyState[9] = 0;
                break;
            case KEY_NUM7:
                keyState[10] = 0;
                break;
            case KEY_NUM8:
                keyState[11] = 0;
                break;
            case KEY_NUM9:
                keyState[12] = 0;
                break;
            default: {
                break;
            }
        }

    }

    /**
     * 
     * @param filename
     * @param buf
     * @return the number of bytes read, or zero if the resource is not found
     */
    final int readResource(String filename, byte[] buf) {
        // A resource longer than buf is cut off at buf.length. An exception partway returns the
        // bytes read so far.
        int total = 0;
        int count = 0;
        try {
            InputStream in = this.getClass().getResourceAsStream(filename);
            if (in == null)
                return 0;
            DataInputStream data = new DataInputStream(in);
            // Reads until the buffer is full or the stream ends.
            do {
                count = data.read(buf, total, buf.length - total);
                if (count > 0)
                    total += count;
            }
            while (count != -1 && total < buf.length);
            data.close();
        } catch (Exception e) {
        }
        return total;
    }

    /**
     * Runs the collector first, so the printed free memory reflects what is reclaimable.
     */
    final static void logMemory(int identifier) {
        System.gc();
        System.out.println("*** Mem Left [" + identifier + "]: " + Runtime.getRuntime().freeMemory());
    }

}
