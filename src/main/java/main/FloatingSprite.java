/*
 * Moves a sprite up from below the screen in a zigzag, then respawns it at a new random spot once
 * it has risen past a random height above the top. reset picks the start column, swing ranges,
 * rise speed and exit height. update, called each frame, steps x back and forth around the start
 * column and y upward by dy, then calls reset when y passes leaveBorder.
 */
package main;

import lib.util.core.common.data.MathUtil;

/**
 * 向上飘动并左右摆动的精灵，飘出屏幕后重新出现
 */
final class FloatingSprite extends ImageSprite implements Updatable {

	/**
	 * x swings around originX, and the 50-pixel threshold in update is measured from originY.
	 */
	private int originX, originY; // 起始点
	private boolean movingRight; // 向右移动

	private int swingRange; // 摆动范围
	private int risenSwingRange; // 上升后的摆动范围
	/**
	 * Negative y, between -100 and -300, that the sprite must rise past before it respawns.
	 */
	private int leaveBorder = 0;
	/**
	 * Stays true until the next reset once set; it halves the horizontal step and switches to
	 * risenSwingRange.
	 */
	private boolean fast = false;

	private int dy = 0; // 每次上升的距离

	public FloatingSprite(int x_, int y_, int width_, int height_) {
		// reset overwrites the position passed here.
		super(100, 320, width_, height_);

		typeId = 77;
		reset();
	}

	/**
	 * 随机重设位置和运动参数
	 */
	public final void reset() {
		x = MathUtil.random(20, 200);
		y = GameScreen.screenHeight; // 从屏幕下方开始

		originX = x;
		originY = y;

		movingRight = true;
		swingRange = MathUtil.random(4, 6);
		risenSwingRange = MathUtil.random(6, 8);

		fast = false;

		dy = MathUtil.random(3, 5);
		leaveBorder = -MathUtil.random(100, 300);
	}

	/**
	 * 更新位置：上升并左右摆动
	 */
	public final void update(int deltaTime_) {
		// With dy of 4, y falls below originY - 50 after 13 updates (52 pixels).
		if (y < (originY - 50)) { // 上升超过50后，摆动变慢、幅度变大
			fast = true;
		}

		// 左右移动
		if (movingRight) {
			if (fast) {
				x += 2;
			} else {
				x += 4;
			}
		} else {
			if (fast) {
				x -= 2;
			} else {
				x -= 4;
			}
		}

		// 碰到边界时改变移动方向
		if (fast) {
			// The direction flips only after the step that overshoots: with swingRange 5 and step
			// 4, x runs 4, 8, flips, then 4, 0, -4, -8 and flips again.
			if ((x - originX) > risenSwingRange || (x - originX) < -risenSwingRange) { // 振幅大一点
				movingRight = (!movingRight);
			}
		} else {
			if ((x - originX) > swingRange || (x - originX) < -swingRange) {
				movingRight = (!movingRight);
			}
		}
		y -= dy;

		if (y < leaveBorder) { // 已经飘远了
			reset();
		}
	}
}
