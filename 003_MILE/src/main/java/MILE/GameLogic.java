/*
 * Runs one level-crossing episode on a GameScreen in three calls: setup, draw once per frame, then
 * cleanup. State lives in statics, so the episode number survives between the calls. setup picks
 * the language from the locale and shows the loading label while it loads the sounds, the three
 * run frames and the level's column heights. It then resets the view and the runner. draw moves
 * the runner with the held key slots, places it on the ground of its column and scrolls the camera
 * with it. It signals frameDone once the last column is reached. cleanup frees what setup loaded
 * and advances the episode, marking the game finished after the seventh.
 */
package MILE;

import javax.microedition.lcdui.Graphics;

/**
 * Each pass of GameScreen's loop is one episode: the runner crosses level /L/n from its first
 * column to its last. After the seventh episode the game is finished.
 */
final class GameLogic {
    SoundClip[] sounds = new SoundClip[3];

    /**
     * Starts at 1 and indexes levelData[episode - 1].
     */
    private static int episode = 1;
    private static int languageIndex;
    private static boolean loading;
    private static final Sprite[] frames = new Sprite[3];
    // One byte per column: the height of its ground in pixels
    private static final byte[] ground = new byte[64];
    private static int columns;
    private static int runnerX;
    private static int facing;
    private static int firstFrame;

    void setup(GameScreen s) {
        String locale = System.getProperty("microedition.locale");
        languageIndex = 0;
        // Takes the first language code that the upper-cased locale starts with. A null locale, or
        // no match, keeps index 0.
        for (int i = 0; locale != null && i < Strings.languageCodes.length; i++) {
            if (locale.toUpperCase().startsWith(Strings.languageCodes[i])) {
                languageIndex = i;
                break;
            }
        }
        Strings.language = Strings.languageCodes[languageIndex];
        // The loading flag is set before the immediate repaint, so draw shows only the label while
        // resources load.
        loading = true;
        s.repaintNow();

        s.loadSounds();
        s.prepareSound(2);
        for (int i = 0; i < frames.length; i++) {
            frames[i] = s.loadImage(frames[i], GameScreen.runPictures[i]);
        }
        // Gives the number of columns read into ground, which has room for 64.
        columns = s.readResource(GameScreen.levelData[episode - 1], ground);
        s.resetView();
        s.setBounds(0, 0, columns * s.unitWidth, GameScreen.viewHeight);
        runnerX = 0;
        facing = 0;
        // Frame at which the episode began, used to show its label for the first 18 frames.
        firstFrame = s.frameCount;
        loading = false;
        s.playSound(0, 0);
    }

    static void draw(GameScreen s) {
        Graphics g = GameScreen.graphics;
        s.fillColorRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 0x000000);
        if (loading) {
            g.setColor(0xFFFFFF);
            g.drawString(Strings.loadingLabels[languageIndex], GameScreen.screenWidth >> 1, GameScreen.screenHeight >> 1,
                    Graphics.HCENTER | Graphics.BASELINE);
            return;
        }

        // Slots 21 and 22 are left and right; transform bit 0 mirrors the runner to face left.
        if (GameScreen.lastKeyState[21] != 0) {
            runnerX -= 8;
            facing = 1;
        }
        if (GameScreen.lastKeyState[22] != 0) {
            runnerX += 8;
            facing = 0;
        }
        if (runnerX < 0) {
            runnerX = 0;
        }
        if (GameScreen.keyPressedEdge[23] != 0) {
            s.playSound(2, 1);
            s.shakeTimer = 6;
        }

        // Column under the runner's centre. With unitWidth 16 and runnerX 8: (8 + 8) / 16 = 1.
        int column = (runnerX + (s.unitWidth >> 1)) / s.unitWidth;
        if (column >= columns - 1) {
            column = columns - 1;
            s.frameDone = 1;
        }
        // Masking with 0xFF reads heights of 128 to 255 as positive.
        int runnerY = GameScreen.viewHeight - (ground[column] & 0xFF) - s.unitHeight;
        s.updateCamera(runnerX + (s.unitWidth >> 1), runnerY + (s.unitHeight >> 1), 0);

        s.fillColorRect(GameScreen.cameraBaseX, GameScreen.cameraBaseY, GameScreen.viewWidth, GameScreen.viewHeight, 0x6699CC);
        // Starts at the first column in view and stops past the view's right edge or the last
        // column.
        for (int c = GameScreen.cameraX / s.unitWidth; c < columns && c * s.unitWidth < GameScreen.cameraX + GameScreen.viewWidth; c++) {
            int height = ground[c] & 0xFF;
            s.fillColorRect(GameScreen.cameraBaseX + c * s.unitWidth - GameScreen.cameraX,
                    GameScreen.cameraBaseY + GameScreen.viewHeight - height - GameScreen.cameraY, s.unitWidth, height, 0x338833);
        }
        s.drawSprite(frames[s.frameCount % frames.length], runnerX, runnerY, s.unitWidth, s.unitHeight, 0, 0, facing);

        if (s.frameCount - firstFrame < 18) {
            g.setColor(0xFFFFFF);
            g.drawString(Strings.episodeLabels[languageIndex] + episode, GameScreen.screenWidth >> 1, GameScreen.cameraBaseY + 8,
                    Graphics.HCENTER | Graphics.TOP);
        }
    }

    static void cleanup(GameScreen s) {
        for (int i = 0; i < frames.length; i++) {
            frames[i] = s.freeImage(frames[i]);
        }
        s.closeSound(0);
        s.closeSound(2);
        // The seventh cleanup raises episode to 8 and sets finished.
        if (++episode > 7) {
            s.finished = 1;
        }
    }
}
