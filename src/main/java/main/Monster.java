/*
 * A common monster: a Combatant with short reach, a 35% attack chance, a 1.2 s cooldown, a 25%
 * retreat chance and no weapon, whose stats follow its level.
 */
package main;

/**
 * 小怪：站在地图上，主角走近时上前攻击（AI 在 Combatant 中）。
 */
public final class Monster extends Combatant {

	public Monster(byte kind, boolean loop, short x, short y, short width, short height, short drawOffsetX,
			short drawOffsetY, short level) {
		super(kind, true, x, y, (short) 0, width, height, drawOffsetY);
		setRange((short) 40, (short) 15, (short) 200, (short) 100);
		setAttributes(35, 12, 0, 25);
		// 动作与首领相同：0 站立 1 走 2 攻击 5 受伤 6 倒下 7 起身
		animTable = new byte[][] { { 0, 1 }, { 1, 1 }, { 2, 0 }, { 2, 0 }, { 2, 0 }, { 3, 0 }, { 4, 0 }, { 5, 0 },
				{ 6, 0 }, { 6, 0 }, null, { 7, 0 }, null, null };
		// The super constructor already ran this override with kind as the level; this call
		// replaces those stats.
		setLevel((byte) level);
		setFacing((byte) 3);
		setAnimation(0, 0);
	}

	/** 按等级设置生命、攻击、防御，以及打倒它得到的经验。 */
	public final void setLevel(byte level) {
		super.setLevel(level);
		// At level 3 this gives 220 hp, attack 65, defense 24 and 37 exp as the reward.
		setMaxHp((short) (level * 60 + 40));
		setHp((short) (level * 60 + 40));
		setAttack((short) (level * 15 + 20));
		setDefense((short) (level * 8));
		setSpeed((short) 60);
		setRewardExp(level * level * 3 + 10);
	}
}
