/*
 * Entry point that creates the single GameCanvas on first start and shows it. System pauses use
 * the canvas's suspend logic, and destroy stops the game loop before exiting.
 */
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

	/** 被系统暂停时同隐藏画布一样暂停游戏 */
	protected void pauseApp() {
		GameCanvas.instance.hideNotify();
	}

	public void destroyApp(boolean unconditional) {
		GameCanvas.shutdown();
		notifyDestroyed();
	}
}
