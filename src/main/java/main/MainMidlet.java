package main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * 程序入口：显示游戏画布
 */
public final class MainMidlet extends MIDlet {

	static MainMidlet instance;

	public MainMidlet() {
		instance = this;
	}

	protected void startApp() {
		if (GameCanvas.instance == null) {
			new GameCanvas();
		}
		Display.getDisplay(this).setCurrent(GameCanvas.instance);
	}

	protected void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		GameCanvas.shutdown();
		notifyDestroyed();
	}
}
