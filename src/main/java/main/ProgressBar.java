/*
 * Draws a horizontal bar: the widget background across the full width, then fillImage clipped to
 * the fraction current / total of that width.
 */
package main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 进度条
 */
class ProgressBar extends Widget {

	/**
	 * Both must be set before paint, and total must not be zero, or the division in paint throws
	 * ArithmeticException.
	 */
	long current;
	long total;

	Image fillImage;

	public ProgressBar(int x_, int y_, int width_, int height_) {
		super(x_, y_, width_, height_);
		typeId = 12;
	}

	public final void clearImage() {
		super.clearImage();
		fillImage = null;
	}

	/**
	 * 绘制进度条
	 */
	public void paint(Graphics g_) {
		// 设置可操作区域为 ProgressBar 大小
		g_.setClip(x, y, width, height);
		// 绘制背景
		paintBackground(g_);
		// 恢复可操作区域
		g_.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		// 设置绘制区域到进度条“填充”区域
		int fillWidth = (int) ((current * width) / total);
		// The width is computed in long, multiplying first: current 30 of total 120 on an 80-pixel
		// bar fills 20 pixels.
		g_.setClip(x, y, fillWidth, height);
		// 绘制填充图片
		if (fillImage != null) {
			g_.drawImage(fillImage, x, y, 20);
		}
		// 恢复可操作区域
		g_.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
	}

}
