/*
 * Widget that paints its background and then one image at its top-left corner, either as is or
 * through a drawRegion transform chosen by frame.
 */
package main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 图片精灵渲染类，继承自Widget类
class ImageSprite extends Widget {
	/*******************
	 * 显示的图片
	 ********************/
	Image image2;
	/*******************
	 * 图片变换方式，0为不变换
	 *******************/
	int frame;
	/*******************
	 * 图片数组
	 *******************/
	private Image[] frames;

	/************************************************
	 * 构造函数
	 ************************************************/
	public ImageSprite(final int x, final int y, final int width, final int height) {
		super(x, y, width, height);
		frame = 0;
		frames = null;
		super.typeId = 2;
	}

	public final void clearImage() {
		super.clearImage();
		image2 = null;
	}

	/**************************************************************
	 * 绘图方法，绘制图片，同Widget.paint
	 **************************************************************/
	public final void paint(final Graphics graphics) {
		graphics.setClip(x, y, width, height);

		super.paintBackground(graphics);

		// With no image set, only the background is painted.
		if( image2 != null ) {
			// Frame 0 takes the plain drawImage path; any other value is passed as the transform
			// to drawRegion over the whole image.
			if(frame == 0) {
				graphics.drawImage(image2, x, y, Graphics.TOP | Graphics.LEFT);
				return;
			}
			ImageUtil.drawImageRegion(graphics, image2, 0, 0, image2.getWidth(), image2.getHeight(), frame, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

}
