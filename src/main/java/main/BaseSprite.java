/*
 * Abstract Widget base that only adds an enabled flag, false by default.
 */
package main;

// 抽象控件类，继承自Widget类
abstract class BaseSprite extends Widget {
	boolean enabled = false;
	public BaseSprite(final int x, final int y, final int width, final int height) {
		super(x, y, width, height);
	}

}
