/*
 * A number that moves for a short time and then removes itself from the HUD renderer. Types 0 and
 * 1 jump 20 pixels sideways on the first update for directions 3 and 4, then drift 3 pixels per
 * update while falling by age squared. Types 2 and 3 are centred on x when their value is set and
 * rise 2 pixels per update.
 */
package main;

/**
 * 飘动的数字效果，一段时间后自动移除
 */
final class Particle extends NumberDisplay implements Updatable {

	private byte type;
	private byte direction;
	private int age = 0;
	private int baseY = 0;

	public Particle(int x_, int y_, int width_, int height_, byte type_, byte direction_) {
		super(x_, y_, width_, height_);
		typeId = 71;

		type = type_;
		direction = direction_;
	}

	public final void setValue(long value_) {
		super.setValue(value_);

		// 类型2、3横坐标居中
		if ((type == 2) || (type == 3)) {
			// Shifts left by half the digit count times glyph 0's width: three digits of width 13
			// move x left by 19. digitWidths must be set through setImage before setValue.
			setPosition(x - ((getDigitCount() * digitWidths[0]) / 2), y);
		}
	}

	public final void update(int deltaTime_) {
		// 运动
		switch (type) {
		case 0:
		case 1: // 横向移动并下落
			// 确定初始位置
			if (age == 0) {

				// 只需要初始化一次
				baseY = this.y; // 记录下落起点的纵坐标

				// 横坐标
				if (direction == 3) {
					x -= 20;
				} else if (direction == 4) {
					x += 20;
				}
			}

			if (direction == 3) {
				x -= 3; // 向左移动
			} else if (direction == 4) {
				x += 3; // 向右移动
			}

			// 纵坐标
			y = baseY + (age * age); // 按 age 的平方下落
			age += 1; // age越大，下落速度越快
			break;
		case 2:
		case 3: // 由下往上飘动
			age += 1;
			y -= 2;
			break;
		default:
			break;
		}

		// 超过16次更新后移除
		if (age > 16) {
			NezhaGame.getInstance().getHud().getRenderer().remove(this);
		}
	}

}
