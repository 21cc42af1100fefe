/*
 * Draws a yellow frame 2 pixels wide just outside a widget's bounds, as two nested rectangles. The
 * clip covers the whole screen so the frame may extend past the widget.
 */
package main;

import javax.microedition.lcdui.Graphics;

/**
 * 高亮框：围绕控件范围画2像素宽的黄色边框
 */
final class Marker extends Widget {

	public Marker(int x_, int y_, int width_, int height_) {
		super(x_, y_, width_, height_);
		typeId = 11;
	}

	public final void paint(Graphics g_) {
		g_.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		g_.setColor(0xFFFF00);
		g_.drawRect(x - 1, y - 1, width + 1, height + 1);
		g_.drawRect(x - 2, y - 2, width + 3, height + 3);
	}
}
