/*
 * Draws the TextLabel background first, then the label image clipped to the button.
 */
package main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 按钮：背景图加一张文字图片 label，label 按对齐方式（setAlign）放在按钮里。
 */
final class Button extends TextLabel {
	Image label;

	public Button(int x, int y, int width, int height) {
		super(x, y, width, height);
		typeId = 6;
	}

	public final void paint(Graphics graphics) {
		super.paint(graphics);
		if (label != null) {
			// The anchor point follows the alignment so drawImage's anchor flags line up; for
			// example HCENTER with x 10 and width 80 gives an anchor x of 50.
			int labelX = x;
			if (alignX == Graphics.HCENTER) {
				labelX += width / 2;
			} else if (alignX == Graphics.RIGHT) {
				labelX += width;
			}
			int labelY = y;
			if (alignY == Graphics.VCENTER) {
				labelY += height / 2;
			} else if (alignY == Graphics.BOTTOM) {
				labelY += height;
			}
			graphics.setClip(x, y, width, height);
			graphics.drawImage(label, labelX, labelY, alignX | alignY);
		}
	}

	public final void clearImage() {
		super.clearImage();
		label = null;
	}
}
