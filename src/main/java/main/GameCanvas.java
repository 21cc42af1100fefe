/*
 * Full-screen canvas that owns the game thread. showNotify starts run once; run initialises
 * NezhaGame, then loops update, repaint and serviceRepaints about every 50 ms until shutdown
 * clears the flag. Key and pointer events go to NezhaGame, and hideNotify suspends play.
 */
package main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * 游戏画布：运行主循环，把按键、触摸和绘制交给 NezhaGame
 */
public final class GameCanvas extends Canvas implements Runnable {

	static GameCanvas instance;

	private static boolean running;

	/**
	 * paint draws nothing until init has finished on the game thread.
	 */
	private boolean started;

	public GameCanvas() {
		instance = this;
		setFullScreenMode(true);
	}

	/** 第一次显示时启动主循环 */
	protected void showNotify() {
		if (!running) {
			running = true;
			new Thread(this).start();
		}
	}

	public void run() {
		NezhaGame game = NezhaGame.getInstance();
		game.init();
		started = true;
		long last = System.currentTimeMillis();
		while (running) {
			long now = System.currentTimeMillis();
			// Elapsed time is capped at 200 ms so a stall never produces one huge step.
			game.update((int) Math.min(now - last, 200));
			last = now;
			repaint();
			serviceRepaints();
			// Sleeps for the rest of a 50 ms frame but at least 5 ms; a 30 ms frame sleeps 20.
			long wait = 50 - (System.currentTimeMillis() - now);
			try {
				Thread.sleep(wait > 5 ? wait : 5);
			} catch (InterruptedException e) {
			}
		}
	}

	/** 立即重绘 */
	public final void refresh() {
		repaint();
		serviceRepaints();
	}

	public static void shutdown() {
		running = false;
	}

	protected void paint(Graphics g) {
		if (started) {
			NezhaGame.getInstance().paint(g);
		}
	}

	protected void keyPressed(int keyCode) {
		NezhaGame.getInstance().addKeyHeld(keyCode);
	}

	protected void keyReleased(int keyCode) {
		NezhaGame.getInstance().releaseKey(keyCode);
	}

	protected void pointerPressed(int x, int y) {
		NezhaGame.getInstance().pointerPressed(x, y);
	}

	protected void pointerReleased(int x, int y) {
		NezhaGame.getInstance().pointerReleased(x, y);
	}

	/** 切到后台时暂停：记下当前状态，进入状态24 */
	protected void hideNotify() {
		NezhaGame game = NezhaGame.getInstance();
		// The check keeps a second hide from overwriting the saved state with 24 itself.
		if (started && game.getState() != 24) {
			game.suspendedState = game.getState();
			game.suspendedPaused = game.paused;
			game.paused = true;
			game.setState(24);
			sound.SoundPlayer.stop();
		}
	}
}
