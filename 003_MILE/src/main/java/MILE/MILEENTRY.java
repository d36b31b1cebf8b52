package MILE;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MILEENTRY extends MIDlet {
    private static MILEENTRY midlet;
    private GameScreen screen;

    protected void startApp() {
        // startApp can run again after a pause; the screen and its loop are built only once.
        if (screen == null) {
            midlet = this;
            screen = new GameScreen();
            // GameScreen.run takes its Graphics before its own first full-screen request, and that
            // request would replace the buffer it draws to, so the canvas is full-screen already.
            screen.setFullScreenMode(true);
            Display.getDisplay(this).setCurrent(screen);
            screen.start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    static void quit() {
        midlet.notifyDestroyed();
    }
}
