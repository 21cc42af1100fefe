/*
 * Splits a text into display lines and paints a scrolled slice of them inside the inherited text
 * area. setLine and setWrap rebuild lines from the kept source. scrollUp and scrollDown keep
 * scrollIndex within what fits, and paint draws the background and then the lines.
 */
package main;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 可滚动的多行文字窗口。'^' 换行，每行最多 charsPerLine 个字符；从 scrollIndex 行开始画在文字区域里。
 */
class Window extends TextLabel {
	String[] lines = new String[0];
	int scrollIndex;
	int lineHeight;
	/** 计时（毫秒），供子类使用 */
	int elapsed;

	private byte charsPerLine;
	private String source = "";

	public Window(int x, int y, int width, int height) {
		super(x, y, width, height);
		typeId = 5;
		lineHeight = GameScreen.fontHeight;
		if (GameScreen.chineseCharWidth > 0) {
			// charsPerLine stays 0 when the character width is unknown, which turns off wrapping
			// by count.
			charsPerLine = (byte) Math.min(127, width / GameScreen.chineseCharWidth);
		}
	}

	/**
	 * 设置文本并按 '^' 与每行字数重新分行
	 */
	public final void setLine(String text_) {
		source = (text_ == null) ? "" : text_;
		wrap();
	}

	public void setText(String text_) {
		setLine(text_);
	}

	/**
	 * 设置每行字数和行高并重新分行。charsPerLine 不大于0时不按字数折行。
	 */
	public final void setWrap(byte charsPerLine_, int lineHeight_) {
		charsPerLine = charsPerLine_;
		lineHeight = lineHeight_;
		wrap();
	}

	private void wrap() {
		Vector result = new Vector();
		int start = 0;
		while (true) {
			int end = source.indexOf('^', start);
			String part = source.substring(start, (end < 0) ? source.length() : end);
			// The do-while adds a line even for an empty part, so "a^" gives "a" and "". With
			// charsPerLine 2, "abcde^fg" gives ab, cd, e and fg.
			do {
				int n = (charsPerLine > 0 && part.length() > charsPerLine) ? charsPerLine : part.length();
				result.addElement(part.substring(0, n));
				part = part.substring(n);
			} while (part.length() > 0);
			if (end < 0) {
				break;
			}
			start = end + 1;
		}
		String[] wrapped = new String[result.size()];
		result.copyInto(wrapped);
		lines = wrapped;
	}

	/** 文字区域能显示的行数 */
	final int visibleLines() {
		return (lineHeight > 0) ? clipHeight / lineHeight : lines.length;
	}

	public final void scrollUp() {
		if (scrollIndex > 0) {
			scrollIndex--;
		}
	}

	public final void scrollDown() {
		// With 5 lines and 3 visible, the index stops at 2. When all lines fit, the bound is 0 or
		// less and nothing scrolls.
		if (scrollIndex < lines.length - visibleLines()) {
			scrollIndex++;
		}
	}

	public void paint(Graphics g) {
		// text 始终为空，TextLabel 只画背景色和背景图
		super.paint(g);
		paintLines(g);
	}

	/**
	 * 在文字区域里从 scrollIndex 行开始画各行，横向按 alignX 对齐，alignY 为 VCENTER 时整体纵向居中
	 */
	final void paintLines(Graphics g) {
		g.setClip(clipX, clipY, clipWidth, clipHeight);
		int textX = clipX;
		if (alignX == Graphics.RIGHT) {
			textX += clipWidth;
		} else if (alignX == Graphics.HCENTER) {
			textX += clipWidth / 2;
		}
		int first = (scrollIndex > 0) ? scrollIndex : 0;
		int textY = clipY;
		int blockHeight = (lines.length - first) * lineHeight;
		// Centring measures only the lines from scrollIndex on, and applies only when they are
		// shorter than the area. A longer block starts at the top.
		if (alignY == Graphics.VCENTER && blockHeight < clipHeight) {
			textY += (clipHeight - blockHeight) / 2;
		}
		for (int i = first; i < lines.length && textY < clipY + clipHeight; i++) {
			if (shadowColor >= 0) {
				GameScreen.drawOutlinedText(g, lines[i], foreColor, shadowColor, textX, textY, alignX | Graphics.TOP);
			} else {
				g.setColor(foreColor);
				g.drawString(lines[i], textX, textY, alignX | Graphics.TOP);
			}
			textY += lineHeight;
		}
	}
}
