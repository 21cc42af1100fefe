/*
 * Full-screen window for a purchase notice. It paints a gradient background, a centred title, the
 * wrapped text through paintLines, and soft-key labels at the bottom. Once dismissed is set, the
 * two labels become a single confirm label.
 */
package main;

import javax.microedition.lcdui.Graphics;

/**
 * 全屏的购买说明画面：顶部标题，中间可滚动的说明文字，底部左右软键提示。
 */
final class MessageBox extends Window {
	String title;
	/** 购买完成后为 true，此时左软键只表示确定 */
	boolean dismissed;

	public MessageBox(int x, int y, int width, int height) {
		super(x, y, width, height);
		typeId = 9;
		startColor = 0x8B753C;
		endColor = 0x635244;
		int lineHeight_ = GameScreen.fontHeight + 2;
		// 标题与软键各占一行，中间是说明文字
		setBounds(x + 10, y + lineHeight_ + 16, width - 20, height - (lineHeight_ << 1) - 32);
		// Characters per line are the text width divided by the Chinese glyph width (the divisor
		// is at least 1), capped at 127 to fit in a byte.
		setWrap((byte) Math.min(127, (width - 20) / Math.max(1, GameScreen.chineseCharWidth)), lineHeight_);
	}

	public final void paint(Graphics g) {
		g.setClip(x, y, width, height);
		paintBackground(g);
		if (title != null) {
			GameScreen.drawOutlinedText(g, title, 0xFFFF00, 0, x + width / 2, y + 8, Graphics.HCENTER | Graphics.TOP);
		}
		paintLines(g);
		// Restores the full-window clip before drawing the soft-key labels.
		g.setClip(x, y, width, height);
		if (dismissed) {
			GameScreen.drawOutlinedText(g, "确定", 0xFFFFFF, 0, x + 4, y + height - 4, Graphics.LEFT | Graphics.BOTTOM);
		} else {
			GameScreen.drawOutlinedText(g, "发送", 0xFFFFFF, 0, x + 4, y + height - 4, Graphics.LEFT | Graphics.BOTTOM);
			GameScreen.drawOutlinedText(g, "返回", 0xFFFFFF, 0, x + width - 4, y + height - 4, Graphics.RIGHT | Graphics.BOTTOM);
		}
	}
}
