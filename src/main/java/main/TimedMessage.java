/*
 * A text window at a fixed spot that removes itself from the HUD renderer once more than 3000 time
 * units have accumulated. setText sizes it to its line count, and resetTimer restarts the
 * countdown.
 */
package main;

import javax.microedition.lcdui.Graphics;

/**
 * 定时消失的文字消息
 */
final class TimedMessage extends Window implements Updatable {

	public TimedMessage(int x_, int y_, int width_, int height_) {
		// The passed x, y and width give way to a fixed 10, 70 and 150; only the height argument
		// is kept.
		super(10, 70, 150, height_);

		typeId = 76;
		setImage(null, -1);
		setAlign(Graphics.LEFT, Graphics.TOP);
		setBounds(10, 70, 150, height_);
	}

	public final void paint(Graphics g_) {
		super.paint(g_);
	}

	/**
	 * 清除资源
	 */
	public final void clearImage() {
		super.clearImage();
	}

	/**
	 * 重置计时器
	 */
	public final void resetTimer() {
		elapsed = 0;
	}

	/**
	 * Three wrapped lines at a line height of 16 give a box 48 pixels tall.
	 */
	public final void setText(String line_) {
		super.setLine(line_);
		// 文字区域随行数增高，否则习得技能的第二、三行显示不出
		setBounds(10, 70, 150, lines.length * lineHeight);
	}

	/**
	 * 累计时间，超过3000后移除
	 */
	public final void update(int deltaTime_) {
		// Removal depends on summed deltaTime_, not on the number of updates; resetTimer sets
		// elapsed back to 0 to keep a message up longer.
		elapsed += deltaTime_;
		if (elapsed > 3000) {
			NezhaGame.getInstance().getHud().getRenderer().remove(this);
		}
	}
}
