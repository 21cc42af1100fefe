/*
 * A fixed rectangle that paints only its inherited background, clipped to its own bounds so
 * nothing spills outside.
 */
package main;

import javax.microedition.lcdui.Graphics;

/**
 * 用两种颜色横向渐变填充的底板
 */
final class Panel extends Widget {

	public Panel(int x_, int y_, int width_, int height_, int startColor_, int endColor_) {
		super(x_, y_, width_, height_);
		typeId = 7;
		startColor = startColor_;
		endColor = endColor_;
	}

	public final void paint(Graphics g_) {
		g_.setClip(x, y, width, height);
		paintBackground(g_);
	}
}
