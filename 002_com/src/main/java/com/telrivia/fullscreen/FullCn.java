/*
 * Canvas base that turns the key codes 21 and 22 (either sign) into the soft key codes -6 and -7
 * before passing key events to upper-case hooks, which do nothing here. It also returns soft key
 * codes as their own game action and reports a fixed 176x205 size.
 */
package com.telrivia.fullscreen;

import javax.microedition.lcdui.Canvas;

public abstract class FullCn extends Canvas {
	// Maps Motorola soft key codes to the Nokia soft key codes (-6 left, -7 right)
	private int translateMotoKeyToNokiaSoft(int keyCode) {
		switch(keyCode) {
			case -22:
			case 22:
				return -7;
			case -21:
			case 21:
				return -6;
			default:
				return keyCode;
		}
	}
	
	public void KEYPRESSED(int keyCode){
		
	}
	
	/**
	 * Press, release and repeat events all go through the same translation, so the hooks only ever
	 * see -6/-7 for these keys.
	 */
	public void keyPressed(int keyCode) {
		KEYPRESSED(translateMotoKeyToNokiaSoft(keyCode));
	}
	
	public void KEYRELEASED(int keyCode){
		
	}
	
	public void keyReleased(int keyCode) {
		KEYRELEASED(translateMotoKeyToNokiaSoft(keyCode));
	}
	
	public void KEYREPEATED(int keyCode){
		
	}
	
	public void keyRepeated(int keyCode) {
		KEYREPEATED(translateMotoKeyToNokiaSoft(keyCode));
	}
	
	public int getGameAction(int keyCode) {
		// Soft key codes skip the Canvas lookup and come back as their own value.
		switch(keyCode) {
			case -7:
			case -6:
				return keyCode;
			default:
				return super.getGameAction(keyCode);
		}
	}
	
	public int getWidth() {
		return 176;
	}
	
	public int getHeight() {
		return 205;
	}
	
	protected FullCn() {
		super();
		
		this.setFullScreenMode(true);
	}
}
