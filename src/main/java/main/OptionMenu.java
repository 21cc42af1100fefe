/*
 * Draws a vertical list of text options, one row per string, from the widget's top-left corner.
 * setOptions, setStyle and setIndex store the rows, their colours, two optional row backgrounds
 * and the selected row. paint reads all of these on every call.
 */
package main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 文字选项菜单：每行一个选项，行高为字高加10，选中行用 highlightColor（不小于0时）。
 */
final class OptionMenu extends Widget {
	private String[] options = new String[0];
	int[] optionColors;
	int highlightColor = -1;
	private Image selectedImage;
	private Image normalImage;
	private int index;

	public OptionMenu(int x_, int y_, int width_, int height_) {
		super(x_, y_, width_, height_);
		typeId = 4;
	}

	public final void setOptions(String[] options_) {
		// A null list becomes empty, so paint draws no rows instead of failing on options.length.
		options = (options_ == null) ? new String[0] : options_;
	}

	/**
	 * @param colors_         各选项的文字颜色
	 * @param highlightColor_ 选中项颜色，小于0时同普通颜色
	 * @param selectedImage_  选中行背景，null 为无
	 * @param normalImage_    普通行背景，null 为无
	 */
	public final void setStyle(byte unused_, int[] colors_, int highlightColor_, Image selectedImage_, Image normalImage_, boolean unused2_) {
		optionColors = colors_;
		highlightColor = highlightColor_;
		selectedImage = selectedImage_;
		normalImage = normalImage_;
	}

	public final void setIndex(int index_) {
		index = index_;
	}

	public final void paint(Graphics g_) {
		g_.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		paintBackground(g_);
		// Each row is the font height plus 10. With fontHeight 16, row 2 starts at y + 52 and its
		// text at y + 57, which leaves 5 pixels above and below the text.
		int rowHeight = GameScreen.fontHeight + 10;
		for (int i = 0; i < options.length; i++) {
			int rowY = y + i * rowHeight;
			Image background = (i == index) ? selectedImage : normalImage;
			if (background != null) {
				g_.drawImage(background, x, rowY, Graphics.TOP | Graphics.LEFT);
			}
			int color = 0xFFFFFF;
			// The selected row takes highlightColor only when that is 0 or more. Otherwise any row
			// uses its optionColors entry, or white when that array is null or too short.
			if (i == index && highlightColor >= 0) {
				color = highlightColor;
			} else if (optionColors != null && i < optionColors.length) {
				color = optionColors[i];
			}
			g_.setColor(color);
			g_.drawString(options[i], x, rowY + 5, Graphics.TOP | Graphics.LEFT);
		}
	}

	public final void clearImage() {
		super.clearImage();
		selectedImage = null;
		normalImage = null;
	}
}
