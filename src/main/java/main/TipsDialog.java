/*
 * A centred message window whose mode decides how it closes. show resets its scroll position and
 * timer, and update counts the elapsed time.
 */
package main;

import javax.microedition.lcdui.Graphics;

/**
 * 提示框：居中的文字窗口。模式1为是/否提问（GameScreen 同时显示是、否按钮），0为普通提示（3秒后消失），2为等待确认。
 */
final class TipsDialog extends Window implements Updatable {
	private byte mode;

	public TipsDialog(int x, int y, int width, int height) {
		super(x, y, width, height);
		typeId = 75;
		// 文字区域四周各留10像素
		setBounds(x + 10, y + 10, width - 20, height - 20);
		setAlign(Graphics.HCENTER, Graphics.TOP);
		// Characters per line are fitted to the inset width and capped at 127 so they fit in a
		// byte. Math.max keeps a zero character width from dividing by zero.
		setWrap((byte) Math.min(127, (width - 20) / Math.max(1, GameScreen.chineseCharWidth)), GameScreen.fontHeight);
	}

	public final void setMode(byte mode_) {
		mode = mode_;
	}

	public final byte getMode() {
		return mode;
	}

	/**
	 * 显示前调用：回到第一行，重新计时
	 */
	public final void show() {
		scrollIndex = 0;
		elapsed = 0;
	}

	/**
	 * 普通提示显示3秒后关闭
	 */
	public final void update(int deltaTime_) {
		elapsed += deltaTime_;
		if (mode == 0 && elapsed > 3000) {
			NezhaGame.getInstance().getHud().hideTipsDialog();
		}
	}
}
