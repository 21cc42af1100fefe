/*
 * Player character built on Combatant, with levels and stats, experience, item slots, a
 * status-driven input state machine and two Actor panels drawn over the character. setLevel
 * derives every stat from the level in three formula tiers. addExperience feeds it, levelling up
 * in a loop and restarting the result panel, and updateInput shows the level-up message once that
 * panel's action has finished. processState runs the per-status key handling through tryUseItem
 * and checkShortcutKeys. createPanels must run before a level-up or a paint with a panel open,
 * since both panels start null and release sets them back to null.
 */
package main;

import lib.engine.core.game.actor.Actor;
import lib.util.core.common.data.MathUtil;
import javax.microedition.lcdui.Graphics;

/**
 * 玩家角色类
 */
public final class Hero extends Combatant {

	// 当前经验值、升级所需经验值
	private long experience;
	/**
	 * Threshold for the current level only; addExperience subtracts it on each level-up, so
	 * experience holds what is left toward the next level.
	 */
	private long experienceToNext;
	// 菜单面板
	private Actor menuPanel;
	// 结果面板（用于升级）
	private Actor resultPanel;

	private String levelUpMessage; // 升级提示文字缓存

	/**
	 * 构造函数
	 */
	public Hero(byte level, boolean loop, short x, short y, short z, short w, short h,
			short offset) {
		super(level, true, x, y, z, w, h, offset);
		setAnimation(0, 0);

		animTable = new byte[][] { { 0, 1 }, { 1, 1 }, { 2, 0 }, { 3, 0 }, { 4, 0 }, { 5, 0 }, { 6, 0 }, { 7, 0 },
				{ 8, 0 }, { 8, 0 }, null, { 9, 0 }, null, null };

		// 使用工厂方法生成技能对象
		this.skills = new Frame[10];
		// Skill i comes from Frame.create(i), and the same index i is matched against
		// Frame.levels[i] and Frame.names[i] in addExperience.
		for (int i = 0; i < 10; i++) {
			this.skills[i] = Frame.create(i);
		}

		// 技能放在5个技能槽中
		this.slots = new Frame[5];
	}

	/**
	 * 设置角色等级，并按等级段设置各项属性及升级所需经验
	 */
	public final void setLevel(byte level_) {
		super.setLevel(level_);
		// Each tier also sets HP to its new maximum, so a level-up refills it. Level 10 gives max
		// HP 550, attack 210, defense 55, spirit 30 and 3000 to next; level 20 gives max HP 1300
		// and 8000 to next; level 40 gives max HP 3550 and 20000 to next. A level outside 1 to 99
		// matches no tier, so only MP and SP change and experienceToNext keeps its old value.
		if ((level_ > 0) && (level_ <= 15)) {
			setMaxHp((short) (level_ * 50 + 50));
			setHp((short) (level_ * 50 + 50));
			setAttack((short) (level_ * 20 + 10));
			setDefense((short) (level_ * 5 + 5));
			setSpirit((short) (level_ * 2 + 10));
			experienceToNext = level_ * level_ * 30;
		} else if ((level_ > 15) && (level_ <= 35)) {
			setMaxHp((short) (level_ * 100 - 700));
			setHp((short) (level_ * 100 - 700));
			setAttack((short) (level_ * 25 - 65));
			setDefense((short) (level_ * 10 - 70));
			setSpirit((short) (level_ * 4 - 22));
			experienceToNext = level_ * level_ * 30 - 4000;
		} else if ((level_ > 35) && (level_ <= 99)) {
			setMaxHp((short) (level_ * 150 - 2450));
			setHp((short) (level_ * 150 - 2450));
			setAttack((short) (level_ * 30 - 240));
			setDefense((short) (level_ * 15 - 245));
			setSpirit((short) (level_ * 8 - 162));
			experienceToNext = level_ * level_ * 30 - 28000;
		}
		// MP uses one formula at every level, for example 200 at level 10, and is refilled; SP is
		// fixed at 100.
		setMaxMp((short) (level_ * 15 + 50));
		setMp((short) (level_ * 15 + 50));
		setMaxSp((short) 100);
		setSp((short) 100);
	}

	/**
	 * 增加经验值，并判断是否升级
	 */
	public final void addExperience(long experience_) {
		// 经验翻倍
		if (NezhaGame.getInstance().smsSent) {
			// Doubling applies to the whole gain before the level-99 check.
			experience_ *= 2;
		}

		// 满级后，不再增加经验值
		if (getLevel() < 99) {

			experience += experience_;
			boolean recordLevelUp = false;
			boolean gotNewSkill = false;
			String newSkillNames = "";

			// At level 1 (30 to next), gaining 100 leaves 70 after the first level-up; level 2
			// needs 120, so the loop stops at level 2 with 70 kept. The level test stops the loop
			// at 99, keeping any surplus in experience.
			while (experience >= experienceToNext && getLevel() < 99) { // 可能一次升几级

				experience -= experienceToNext;
				setLevel((byte) (getLevel() + 1));

				recordLevelUp = true;

				// 判断是否获得新技能
				for (int i = 0; i < skills.length; i++) {
					// A skill is announced only when the level lands exactly on its listed level;
					// a multi-level jump announces each one passed, each name prefixed with ^.
					if (getLevel() == Frame.levels[i]) {
						newSkillNames += "^" + Frame.names[i];
						gotNewSkill = true;
					}
				}
			}

			// The message names only the final level, however many levels were gained.
			if (recordLevelUp) {
				levelUpMessage = "升至" + getLevel() + "级";
				if (gotNewSkill) {
					levelUpMessage += "^习得" + newSkillNames; // 获得新技能
				}

				// 等级提升、获得的新技能，都用Result面板来提示
				resultOpen = true;
				// Restarting the result panel's action is what lets updateInput later see
				// isActionDone and show levelUpMessage.
				resultPanel.setAction(0, false);
			}
		} else {
			// At level 99 the gain is discarded and the stored experience is zeroed.
			experience = 0; // 满级后，经验清零
		}
	}

	/**
	 * Runs the sound check, advances whichever panels are open, then returns Combatant's result
	 * unchanged.
	 */
	public final boolean updateInput(int dt) {

		// 特定区域与步骤内：开启声音，未锁定时切换声音选项
		if (((getAction() == 14) && (getFrame() > 2) && (getFrame() < 11))
				|| ((getAction() == 10) && (getFrame() > 0) && (getFrame() < 7))
				|| ((getAction() == 11) && (getFrame() > 1) && (getFrame() < 11))) {

			NezhaGame.getInstance();
			NezhaGame.setSoundOn();

			// The action and frame windows are checked on every call, so while the hero stays
			// inside one, soundChecked flips on each call unless locked.
			if (!this.locked) {
				NezhaGame.getInstance().soundChecked = !NezhaGame.getInstance().soundChecked;
			}
		}

		// 面板
		if (menuOpen) {
			menuPanel.update(dt);
		}
		if (resultOpen) { // 显示升级信息时
			resultPanel.update(dt);
			// The panel closes in the same call that its action finishes, so the message is shown
			// once per level-up.
			if (resultPanel.isActionDone()) {
				resultOpen = false; // 关闭面板
				NezhaGame.getInstance().showMessage(levelUpMessage); // 提示升级信息
			}
		}

		return super.updateInput(dt);
	}

	/**
	 * 处理角色状态,主要是使用物品，以及快捷键
	 */
	public final void processState(int keyState_) {
		// One status step per call. With HP left, status 7 runs 7, 9, 11, 0 over three calls; at
		// zero HP it runs 7, 8, 13, and 13 calls setFinished.
		switch (getStatus()) {
		case 0:
			if (!NezhaGame.getInstance().introPlaying) {
				// 没有使用道具时，才检查快捷键
				if (!tryUseItem()) {
					checkShortcutKeys();
				}
			}
			break;
		case 1:

			if (!NezhaGame.getInstance().introPlaying) {
				if (!tryUseItem()) {
					checkShortcutKeys();
				}

				// 松开与当前选项对应的方向键时，回到状态0
				if (NezhaGame.isKeyReleased(16448)) {
					if (getChoice() == 1) {
						setStatus((byte) 0);
					}
				} else if (NezhaGame.isKeyReleased(36864)) {
					if (getChoice() == 2) {
						setStatus((byte) 0);
					}
				} else if (NezhaGame.isKeyReleased(65792)) {
					if (getChoice() == 3) {
						setStatus((byte) 0);
					}
				} else if (NezhaGame.isKeyReleased(132096)) {
					if (getChoice() == 4) {
						setStatus((byte) 0);
					}
				}
			}
			break;
		case 2:
			// Statuses 2 and 3 each wait for another press of the mask that entered status 2 in
			// tryUseItem, so three presses in all reach status 4.
			if (NezhaGame.isKeyPressed(262656)) {
				setStatus((byte) 3);
			}
			break;
		case 3:
			if (NezhaGame.isKeyPressed(262656)) {
				setStatus((byte) 4);
			}
			break;
		case 4:
			// 按技能槽4中技能的几率随机使用
			int r = MathUtil.random(0, 100);
			// The slot-4 skill fires only when r is from 1 to chance - 1 and isActionDone holds, so a
			// chance of 30 fires for r from 1 to 29. An empty slot does nothing.
			if ((slots[4] == null) || (r <= 0) || (r >= slots[4].getChance())) {

			} else if (isActionDone()) {
				slots[4].use(this);
			}
			break;
		case 5:
		case 6:
			break;
		case 7:
			if (getHp() <= 0) {
				setStatus((byte) 8);
			} else {
				setStatus((byte) 9);
			}
			break;
		case 8:
			setStatus((byte) 13);
			break;
		case 9:
			setStatus((byte) 11);
			break;
		case 11:
			setStatus((byte) 0);
			break;
		case 12:
			break;
		case 13:
			setFinished(true);
			break;
		default:
			break;
		}
	}

	/**
	 * 尝试使用道具
	 */
	private boolean tryUseItem() {
		// Only the first matching key in this chain is handled, and the status key comes first.
		// Slot keys map to slots 0 to 3. A slot key whose slot is empty returns false, so
		// processState then checks the shortcut keys in the same call.
		if (NezhaGame.isKeyPressed(262656)) {
			setStatus((byte) 2);

			return true;
		} else if (NezhaGame.isKeyPressed(2048)) {
			if (slots[0] != null) {
				slots[0].use(this);

				return true;
			}
		} else if (NezhaGame.isKeyPressed(8192)) {
			if (slots[1] != null) {
				slots[1].use(this);

				return true;
			}
		} else if (NezhaGame.isKeyPressed(4)) {
			if (slots[2] != null) {
				slots[2].use(this);

				return true;
			}
		} else if (NezhaGame.isKeyPressed(8)) {
			if (slots[3] != null) {
				slots[3].use(this);

				return true;
			}
		}

		return false;
	}

	/**
	 * 检查快捷键（选项对应的方向键）
	 */
	private void checkShortcutKeys() {
		// Options 1 to 4 use the same key masks that processState checks on release; when several
		// are held, the earliest in this chain wins.
		if (NezhaGame.isKeyHeld(16448)) {
			selectOption(1);
		} else if (NezhaGame.isKeyHeld(36864)) {
			selectOption(2);
		} else if (NezhaGame.isKeyHeld(65792)) {
			selectOption(3);
		} else if (NezhaGame.isKeyHeld(132096)) {
			selectOption(4);
		}
	}

	/**
	 * 绘制角色状态
	 */
	public final void paint(Graphics g_, int xOff, int yOff) {
		// Panels are drawn after the hero so they sit on top, with the result panel above the
		// menu.
		super.paint(g_, xOff, yOff);
		if (menuOpen) {
			menuPanel.paint(g_, xOff, yOff);
		}
		if (resultOpen) { // 升级提示
			resultPanel.paint(g_, xOff, yOff);
		}
	}

	/**
	 * 设置属性
	 */
	public final void setMaxHp(short v_) {
		super.setMaxHp(v_);
	}

	public final void setHp(short v_) {
		super.setHp(v_);
	}

	public final void setMaxMp(short v_) {
		super.setMaxMp(v_);
	}

	public final void setMp(short v_) {
		super.setMp(v_);
	}

	public final void setMaxSp(short v_) {
		super.setMaxSp(v_);
	}

	public final void setSp(short v_) {
		super.setSp(v_);
	}

	/**
	 * 角色经验值
	 */
	public final long getExperience() {
		return experience;
	}

	/**
	 * Sets the stored amount without running the level-up loop, so a value at or above
	 * experienceToNext stays until the next addExperience.
	 */
	public final void setExperience(long experience_) {
		experience = experience_;
	}

	public final long getExperienceToNext() {
		return experienceToNext;
	}

	/**
	 * 释放资源
	 */
	public final void release() {
		super.release();
		// 释放面板
		if (menuPanel != null) {
			menuPanel.release();
			menuPanel = null;
		}
		if (resultPanel != null) {
			resultPanel.release();
			resultPanel = null;
		}
	}

	public final void createPanels() {
		super.createPanels();

		// 创建两个面板
		menuPanel = new Actor((byte) 0, true, x, y, z, width, height, offset); // 菜单面板
		menuPanel.setSprite(SpriteCache.get((byte) 1));
		menuPanel.setAction(0, true);
		resultPanel = new Actor((byte) 0, true, x, y, z, width, height, offset); // 结果面板
		resultPanel.setSprite(SpriteCache.get((byte) 2));
		resultPanel.setAction(0, false);

	}

	/**
	 * 重设角色属性
	 */
	public final void reset() {
		// setLevel(1) restores level-1 stats and 30 to next; experience is zeroed afterwards, and
		// the slots are emptied while the ten skill objects stay with zeroed values.
		setLevel((byte) 1);
		experience = 0;
		resetProgress(); // 重设技能、重设分数
		// 清空技能槽
		for (int i = 0; i < slots.length; i++) {
			slots[i] = null;
		}
	}

	/**
	 * 重设游戏进度
	 */
	public final void resetProgress() {
		// 清空技能
		for (int i = 0; i < skills.length; i++) {
			// Skills are zeroed in place, so all entries must be non-null, as the constructor
			// builds them.
			skills[i].setValue(0L);
		}
		// 重设分数
		points = 0;

		menuOpen = false;
	}

}
