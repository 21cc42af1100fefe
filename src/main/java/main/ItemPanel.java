/*
 * Window that also paints an animation view and an optional close button over itself, and swaps
 * the animation and text to match a shop entry.
 */
package main;

import javax.microedition.lcdui.Graphics;

import shop.ShopEntry;
import shop.ShopMenu;

/********************************************
 * 物品面板，显示动画和文本
 ********************************************/
final class ItemPanel extends Window {
	ActorWidget view;
	/** 对话框左上角上方的按钮，随对话框一起绘制 */
	Button closeButton;

	public ItemPanel( int x, int y, int width, int height )
	{
		super(0, y, width, height);
		super.typeId = 15;
	}
	
	public final void paint(Graphics g) {
		super.paint( g );
		// view must be set before painting. It is drawn after the window so it lies on top, with
		// the close button above both.
		view.paint( g );
		if( closeButton != null ) {
			closeButton.paint( g );
		}
	}

	
	public final void clearImage() {
		super.clearImage();
		// 清除动画
		if( this.view != null  ) {
			this.view.clearImage();
			this.view = null;
		}
	}
	
	// 应用项目到界面
	public final void applyItem(ShopEntry entry) {
		view.playLoop( ShopMenu.animations[entry.getIndex()] );	// 更新动画
		setText( entry.getText() );									// 更新TEXT标签
	}
	
}
