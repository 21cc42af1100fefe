/*
 * Shows an engine Actor's animation inside a widget, drawing the current frame at the widget's (x,
 * y) point. The owner sets actor and mode directly; update advances the actor each tick and paint
 * draws it. In mode 3 the current action plays once more and is then no longer drawn.
 */
package main;

import javax.microedition.lcdui.Graphics;

import lib.engine.core.game.actor.Actor;

/**
 * 显示引擎角色动画的控件：角色当前帧画在控件的 (x, y) 点上。
 * mode 为3时把当前动作再完整播放一次，播完后不再绘制。
 */
final class ActorWidget extends Widget implements Updatable {
	Actor actor;
	int mode;
	private boolean finishing;

	public ActorWidget(int x_, int y_, int width_, int height_) {
		super(x_, y_, width_, height_);
		typeId = 73;
	}

	public final void playAnimation(int action_, boolean loop_) {
		finishing = false;
		if (actor != null) {
			actor.setAction(action_, loop_);
		}
	}

	/**
	 * 循环播放动作 action_
	 */
	public final void playLoop(int action_) {
		playAnimation(action_, true);
	}

	public final void update(int deltaTime_) {
		if (actor == null) {
			return;
		}
		if (mode != 3) {
			finishing = false;
		} else if (!finishing) {
			finishing = true;
			actor.setAction(actor.getAction(), false);
		}
		actor.update(deltaTime_);
	}

	public final void paint(Graphics g_) {
		if (actor == null || (finishing && actor.isActionDone())) {
			return;
		}
		g_.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		actor.paint(g_, x, y);
	}

	public final void clearImage() {
		super.clearImage();
		actor = null;
	}
}
