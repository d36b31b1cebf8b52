import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import unnamed.FullScreenCanvas;

/**
 * Example of the canvas library: shows the last key code that reached handleKeyPress, after
 * FullCn's soft key translation, drawn through FullScreenCanvas's paint.
 */
public class KeyCodeExample extends MIDlet {
	/**
	 * An anonymous subclass; the tests read its lastKey field and the MIDlet's canvas field by
	 * name, so renaming either breaks them.
	 */
	private final FullScreenCanvas canvas = new FullScreenCanvas() {
		private int lastKey;
		
		public void draw(Graphics g) {
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(0);
			g.drawString("Key: " + lastKey, getWidth() >> 1, getHeight() >> 1, Graphics.HCENTER | Graphics.BASELINE);
		}
		
		public void handleKeyPress(int keyCode) {
			lastKey = keyCode;
			// draw reads lastKey on the next paint, so the new code shows only after this.
			repaint();
		}
	};
	
	protected void startApp() {
		Display.getDisplay(this).setCurrent(canvas);
	}
	
	protected void pauseApp() {
	}
	
	protected void destroyApp(boolean unconditional) {
	}
}
