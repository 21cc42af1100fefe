/*
 * Widget that paints an optional background colour and image within its own rectangle, then one
 * string inside a separate text rectangle. The string is aligned by the chosen anchors and
 * optionally outlined. The text rectangle starts equal to the widget's bounds, but setBounds can
 * move it. Painting switches the clip to it, so text is not limited to the widget.
 */
package main;

import javax.microedition.lcdui.Graphics;

// TEXT标签渲染类，继承自Widget类
class TextLabel extends Widget {
	String text;

	/*********************
	 * 指定画布显示坐标
	 *********************/
	int clipX;
	int clipY;
	int clipWidth;
	int clipHeight;

	/*********************
	 * 指定文字和文字阴影颜色
	 *********************/
	int foreColor, shadowColor;

	/*********************
	 * 对齐方式
	 *********************/
	int alignX, alignY;

	/****************************************************
	 * 构造函数
	 ****************************************************/
	public TextLabel(int x, int y, int width, int height) {
		super(x, y, width, height);
		// This -1 is overwritten below, so a label made with this constructor defaults to white
		// text with a red outline.
		shadowColor = -1;
		super.typeId = 1;
		setBounds(x, y, width, height);
		setAlign(Graphics.LEFT, Graphics.TOP);
		foreColor = 0xFFFFFF;
		shadowColor = 0xFF0000;
	}

	/****************************************************
	 * 构造函数，同时指定文字颜色和阴影颜色（小于0为无阴影）
	 ****************************************************/
	public TextLabel(int x, int y, int width, int height, int foreColor, int shadowColor) {
		this(x, y, width, height);
		// Runs after the four-argument constructor, so these colours replace its white and red
		// defaults.
		setColors(foreColor, shadowColor);
	}

	/**************************************************************************
	 * 方法：设置文本渲染区域，在界面坐标区域，对指定坐标的矩形区域加以渲染
	 * 参数：x–区域屏幕左上角X，y–区域屏幕左上角Y，width–区域宽，height–区域高
	 *************************************************************************/
	public final void setBounds(int x, int y, int width, int height) {
		this.clipX = x;
		this.clipY = y;
		this.clipWidth = width;
		this.clipHeight = height;
	}

	/********************************************************
	 * 设置文本
	 * @param text : 显示的文本
	 ********************************************************/
	public void setText(String text) {
		this.text = text;
	}

	/*********************************************
	 * 设置横向、纵向对齐
	 * @param anchorX : 横向对齐
	 * @param anchorY : 纵向对齐
	 *********************************************/
	public final void setAlign(final int anchorX, final int anchorY) {
		this.alignX = anchorX;
		this.alignY = anchorY;
	}

	/*********************************************
	 * 设置文字颜色和阴影颜色（小于0为无阴影）
	 *********************************************/
	public final void setColors(final int foreColor, final int shadowColor) {
		this.foreColor = foreColor;
		this.shadowColor = shadowColor;
	}

	/***************************************************************
	 * 绘图方法，绘制文本，同Widget.paint
	 ***************************************************************/
	public void paint(final Graphics graphics) {
		graphics.setClip(x, y, width, height);

		/*************************************************
		 * 填充背景色
		 *************************************************/
		if (startColor >= 0) {
			graphics.setColor(startColor);
			graphics.fillRect(x, y, width, height);
		}

		if (image != null) {
			graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
		}

		if (text != null) {
			graphics.setColor(foreColor);
			graphics.setClip(clipX, clipY, clipWidth, clipHeight);
			// 横向对齐方式
			int textX = 0;
			// The offset pairs with alignX used as the anchor: for HCENTER and a clipWidth of 100,
			// text is centred on clipX + 50.
			if (alignX == Graphics.RIGHT) {
				textX = clipWidth;
			} else if (alignX == Graphics.HCENTER) {
				textX = clipWidth / 2;
			}

			// 纵向对齐方式
			int anchorY = alignY;
			int textY = 0;
			if (alignY == Graphics.BOTTOM) {
				textY = clipHeight;
			} else if (alignY == Graphics.VCENTER) {
				anchorY = Graphics.TOP;
				textY = (clipHeight - graphics.getFont().getHeight()) / 2;
			}

			// 绘制阴影和文字
			if (shadowColor >= 0) {
				GameScreen.drawOutlinedText(graphics, text, foreColor, shadowColor, clipX + textX, clipY + textY, alignX | anchorY);
			} else {
				graphics.drawString(text, clipX + textX, clipY + textY, alignX | anchorY);
			}

		}
	}

	/****************************************************
	 * 重写自Widget.clearImage方法
	 ****************************************************/
	public void clearImage() {
		super.clearImage();

		// The text is released along with the images, so setText is needed before it shows again.
		this.text = null;
	}
}
