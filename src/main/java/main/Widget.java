/*
 * Base for the screen widgets: holds position, size, an optional image and a background fill.
 * paintBackground, called by subclasses from their paint, fills a solid color or a left-to-right
 * gradient and then draws the image at the top-left corner.
 */
package main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 窗口控件基类
 */
abstract class Widget {

	int typeId;

	int x;
	int y;
	int width;
	int height;

	byte selected;
	byte highlighted;

	Image image;

	/**
	 * A negative color means no fill; startColor alone gives a solid fill, while both set and
	 * different give a gradient.
	 */
	int startColor = -1;
	int endColor = -1;

	public Widget(int x_, int y_, int width_, int height_) {
		x = x_;
		y = y_;
		width = width_;
		height = height_;
		selected = 0;
		highlighted = 0;
	}

	public void setPosition(int x_, int y_) {
		this.x = x_;
		this.y = y_;
	}

	public void setSize(int width_, int height_) {
		this.width = width_;
		this.height = height_;
	}

	/**
	 * Setting an image clears startColor, so the solid or gradient fill stops and only the image
	 * is drawn.
	 */
	public void setImage(Image image_, int id_) {
		image = image_;
		startColor = -1;
	}

	/**
	 * 取得类型ID
	 */
	public int getTypeId() {
		return typeId;
	}

	/**
	 * 绘制窗口背景（起止颜色不同时画横向渐变）
	 */
	public void paintBackground(Graphics g_) {
		// Each column i gets the start color plus i / width of the difference per channel: from
		// 0x000000 to 0xFF0000 over 4 columns the red values are 0, 63, 127 and 191, so the last
		// column stops short of the end color.
		if ((startColor >= 0) && (endColor >= 0) && (startColor != endColor)) {
			int r0 = (startColor >>> 16) & 0xff;
			int g0 = (startColor >>> 8) & 0xff;
			int b0 = startColor & 0xff;
			int r1 = (endColor >>> 16) & 0xff;
			int g1 = (endColor >>> 8) & 0xff;
			int b1 = endColor & 0xff;
			int rd = r1 - r0;
			int gd = g1 - g0;
			int bd = b1 - b0;
			for (int i = 0; i < width; i++) {
				g_.setColor(r0 + ((rd * i) / width), g0 + ((gd * i) / width), b0 + ((bd * i) / width));
				g_.fillRect(x + i, y, 1, height);
			}
		} else if (startColor >= 0) {
			g_.setColor(startColor);
			g_.fillRect(x, y, width, height);
		}
		if (image != null) {
			// Anchor 20 is TOP | LEFT, so the image is drawn over the fill at the widget's
			// top-left corner.
			g_.drawImage(image, x, y, 20);
		}
	}

	/**
	 * 绘制控件内容(子类都需要实现)
	 */
	public abstract void paint(Graphics g_);

	public void clearImage() {
		image = null;
	}

}
