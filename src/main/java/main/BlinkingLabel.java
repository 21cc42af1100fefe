/*
 * Text label whose colour alternates between red and white on every paint, drawn without an
 * outline.
 */
package main;

import javax.microedition.lcdui.Graphics;

// 闪烁的文本标签类，继承TextLabel
final class BlinkingLabel extends TextLabel
{
	/**************
	 * 闪烁计数标记
	 **************/
	private int count;
	
	/********************************************************
	 * 构造函数，指定界面位置、长宽
	 * @param x
	 * @param y
	 * @param width
	 * @param height
	 ********************************************************/
	public BlinkingLabel( int x, int y, int width, int height )
	{
		// A shadow colour of -1 makes TextLabel draw a plain string instead of an outlined one.
		super( x, y, width, height, 0xFF0000, -1 );
		count = 0;
		super.typeId = 16;
	}
	
	/*******************************************************************
	 * 绘图方法，文字红白交替闪烁，继承自Widget
	 *******************************************************************/
	public final void paint(Graphics graphics)
	{
		/* 每帧切换文字颜色 */
		count ++;
		// Even counts paint red and odd counts paint white, so the colour flips on each frame.
		if ( count % 2 == 0 )
			super.setColors( 0xFF0000, -1 );
		else
			super.setColors( 0xFFFFFF, -1 );
		
		// Resetting after 1000 keeps the counter small.
		if ( count > 1000 )
			count = 0;
		super.paint( graphics );
	}
}
