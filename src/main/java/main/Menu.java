/*
 * Image list widget. setItems supplies one image per row, setItemStyle sets the row height and the
 * row backgrounds, and setIndex sets the selection. paint scrolls the visible window so the
 * selected row stays shown, then draws each row's background and its centred item image.
 */
package main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 图片菜单：每行一个项目图片，画在行背景图上（选中行用选中背景）。行数多于控件高度能放下的行数时，
 * 随选中项滚动。
 */
final class Menu extends Widget {
	private Image[] items = new Image[0];
	private Image selectedImage;
	private Image normalImage;
	private int itemHeight = 1;
	private int index;
	private int top;
	/** setIndex 调用过才画光标框（只作显示用的菜单不画） */
	private boolean cursorShown;

	public Menu(int x_, int y_, int width_, int height_) {
		super(x_, y_, width_, height_);
		typeId = 3;
	}

	/**
	 * @param selectedImage_ 选中行背景，null 为无
	 * @param normalImage_   普通行背景，null 为无
	 * @param itemHeight_    行高
	 */
	public final void setItemStyle(Image selectedImage_, Image normalImage_, int itemHeight_, boolean unused_) {
		selectedImage = selectedImage_;
		normalImage = normalImage_;
		// The row height is kept at least 1 so paint never divides by zero.
		itemHeight = (itemHeight_ > 0) ? itemHeight_ : 1;
	}

	public final void setItems(Image[] items_, int unused_) {
		items = (items_ == null) ? new Image[0] : items_;
	}

	public final void setIndex(int index_) {
		index = index_;
		cursorShown = true;
	}

	public final int size() {
		return items.length;
	}

	public final void paint(Graphics g_) {
		g_.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		paintBackground(g_);
		int rows = height / itemHeight;
		if (rows < 1) {
			rows = 1;
		}
		// 保持选中项在可见行里
		if (index < top) {
			top = index;
		} else if (index >= top + rows) {
			top = index - rows + 1;
		}
		if (top > items.length - rows) {
			top = items.length - rows;
		}
		if (top < 0) {
			top = 0;
		}
		int centerX = x + width / 2;
		for (int row = 0; row < rows && top + row < items.length; row++) {
			int i = top + row;
			int rowY = y + row * itemHeight;
			Image background = (i == index) ? selectedImage : normalImage;
			if (background != null) {
				g_.drawImage(background, centerX, rowY + itemHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
			} else if (i == index && cursorShown && rows > 1) {
				g_.setColor(0xFFFF00);
				g_.drawRect(x, rowY, width - 1, itemHeight - 1);
			}
			if (items[i] != null) {
				g_.drawImage(items[i], centerX, rowY + itemHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
			}
		}
	}

	public final void clearImage() {
		super.clearImage();
		items = new Image[0];
		selectedImage = null;
		normalImage = null;
	}
}
