/*
 * Serves as the MIDlet entry point: the first startApp builds the GameState canvas and makes it
 * current, later starts call GameState.resume, and pauseApp forwards to the canvas.
 */
package com.game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {
	public GameMIDlet() {
		instance = this;
		display = Display.getDisplay(this);
	}

	protected void destroyApp(boolean unconditional) {
	}

	protected void pauseApp() {
		//暂停
		gameCanvas.pause();
	}

	protected void startApp() {
		//开始游戏
		if (gameCanvas == null) {
			gameCanvas = new GameState(instance);
			display.setCurrent(gameCanvas);
		} else {
			GameState.resume();
		}
	}
	private static Display display;
	private GameState gameCanvas;
	private static GameMIDlet instance;
}
