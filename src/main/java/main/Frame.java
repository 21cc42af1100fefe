/*
 * Describes a skill. Static tables indexed by skill number hold the level needed, name,
 * description, mana cost and power, while each Frame holds one index and its icon. A combatant
 * casts through use, which pays the mana and calls Combatant.cast. When the cast action ends,
 * Combatant calls hit, which strikes ahead with power scaled by the caster's attack and spirit.
 */
package main;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * 技能：0-9 是主角的技能（8、9 为第三击时按几率触发的被动技能），10-13 是四个首领的兵器。
 */
public final class Frame {

	// 主角学会技能 0-9 的等级
	public static final byte[] levels = { 1, 3, 1, 6, 10, 14, 19, 25, 8, 16 };

	public static final String[] names = { "火焰斩", "旋风击", "雷霆击", "寒冰刃", "烈风破", "地裂斩", "天火降", "万剑诀",
			"连环击", "破甲击", "开山斧", "毒龙刺", "寒霜剑", "雷神鞭" };

	public static final String[] descriptions = { "挥出火焰，伤害前方的敌人。消耗法力10。", "旋身横扫，伤害前方的敌人。消耗法力15。",
			"召来雷电，重击前方的敌人。消耗法力20。", "掷出冰刃，伤害前方的敌人。消耗法力25。", "卷起狂风，伤害前方的敌人。消耗法力30。",
			"劈裂大地，重击前方的敌人。消耗法力35。", "天降烈火，重击前方的敌人。消耗法力40。", "万剑齐发，重创前方的敌人。消耗法力50。",
			"被动技能：第三击时有几率追加一击。", "被动技能：第三击时有几率打出破甲重击。", "首领的兵器：巨斧开山，力大无穷。", "首领的兵器：长枪如龙，带有剧毒。",
			"首领的兵器：寒气逼人的宝剑。", "首领的兵器：雷光闪闪的长鞭。" };

	// 法力消耗，威力（攻击加灵力的十分之几）
	private static final byte[] COSTS = { 10, 15, 20, 25, 30, 35, 40, 50, 0, 0, 25, 25, 25, 25 };
	/**
	 * Powers are in tenths: skill 0 with attack 40 and spirit 20 gives 60 × 15 / 10 = 90 before
	 * defense.
	 */
	private static final byte[] POWERS = { 15, 18, 20, 23, 26, 30, 34, 40, 15, 20, 12, 13, 14, 15 };

	// 技能图标（技能栏）
	public ImageSprite icon;
	private final int index;
	private long value;

	private Frame(int i) {
		index = i;
	}

	/** 创建第 i 个技能及其图标 /GameUI/icon<i>.png（没有图片就不显示）。 */
	public static Frame create(int i) {
		Frame skill = new Frame(i);
		skill.icon = new ImageSprite(0, 0, 30, 30);
		// A missing icon leaves image2 unset instead of failing creation.
		try {
			skill.icon.image2 = Image.createImage("/GameUI/icon" + i + ".png");
		} catch (IOException e) {
		}
		return skill;
	}

	public int getIconIndex() {
		return index;
	}

	/** 主角等级够了就学会；首领的兵器总是可用。 */
	public boolean isLearned() {
		// Indexes past the levels table (the boss weapons) count as learned for everyone.
		if (index >= levels.length) {
			return true;
		}
		Hero hero = NezhaGame.getInstance().getPlayer();
		return hero != null && hero.getLevel() >= levels[index];
	}

	/** 是否装在主角的技能槽中。 */
	public boolean isEquipped() {
		Hero hero = NezhaGame.getInstance().getPlayer();
		if (hero != null) {
			Frame[] slots = hero.getEquippedSkills();
			for (int i = 0; i < slots.length; i++) {
				if (slots[i] == this) {
					return true;
				}
			}
		}
		return false;
	}

	/** 被动技能的触发几率（百分比）。 */
	public int getChance() {
		return index == 8 ? 30 : (index == 9 ? 20 : 0);
	}

	public void setValue(long v) {
		value = v;
	}

	/** 法力足够时施放：扣法力，进入状态 12，动作播完时由 hit 结算伤害。 */
	public boolean use(Combatant user) {
		// A cost higher than the current mana changes nothing and returns false, so callers can
		// fall back to another action.
		if (user.getMp() < COSTS[index]) {
			return false;
		}
		user.setMp((short) (user.getMp() - COSTS[index]));
		user.cast(this);
		return true;
	}

	/** 施放动作结束：按攻击与灵力重击前方 150 像素内的敌人。 */
	void hit(Combatant user) {
		user.strike(150, 40, (user.getAttack() + user.getSpirit()) * POWERS[index] / 10, true);
	}
}
