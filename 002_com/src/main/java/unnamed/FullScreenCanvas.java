/*
 * Template canvas: subclasses override draw and the handleKey hooks. paint picks a Graphics target
 * and passes it to draw. Translated presses and releases reach the handlers, but repeats do not.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FullScreenCanvas extends FullCanvas {
	private Image buffer;
	private Graphics bufferGraphics;
	public FullScreenCanvas self = this;
	
	public final void paint(Graphics g) {
		Graphics currentBuffer;
		if (isDoubleBuffered()) {
			currentBuffer = g;
		} else {
			// The off-screen image is created on the first paint, at the fixed getWidth/getHeight
			// size, and then reused.
			if (buffer == null) {
				buffer = Image.createImage(getWidth(), getHeight());
				bufferGraphics = buffer.getGraphics();
			}
			currentBuffer = bufferGraphics;
		}
		
		self.draw(currentBuffer);
		
		
		// Only the off-screen path needs to be copied to the screen.
		if (!isDoubleBuffered()) {
			g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
	}
	
	public void draw(Graphics g){}
	
	public void handleKeyPress(int keyCode){}
	
	public final void KEYPRESSED(int keyCode) {
		self.handleKeyPress(keyCode);
	}
	
	public void handleKeyRelease(int keyCode){}
	
	public final void KEYRELEASED(int keyCode) {
		self.handleKeyRelease(keyCode);
	}
	
}
