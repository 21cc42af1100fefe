/*
 * Base for the fighting actors. Here processState is the AI, and subclasses may override it. Each
 * tick update runs updateInput, which advances the animation, regenerates mana, runs processState,
 * lands melee swings, ends attack and cast states when their action is done, and moves while
 * status is 1. setStatus picks the action from animTable, and think chooses between walking and
 * attacking. strike finds targets in the shared World and calls takeHit, which sets status 7 so
 * the hurt, fall, rise and death sequence plays on later ticks. Skills enter through Frame.use,
 * which calls cast, and resolve through Frame.hit.
 */
package main;

import javax.microedition.lcdui.Graphics;

import engine.util.data.struct.list.ObjectList;
import lib.engine.core.game.actor.Actor;
import lib.engine.core.game.actor.GameObject;
import lib.engine.core.game.event.Event;
import lib.engine.core.game.map.TileMap;
import lib.engine.core.game.map.World;
import lib.util.core.common.data.MathUtil;

/**
 * 角色基类：主角（Hero）、首领（Player）和小怪（Monster）共用的状态、属性、移动与战斗。
 * 状态：0 站立，1 移动，2-4 三段攻击，7 受伤，8 死亡中，9 倒地，11 起身，12 施放技能，13 死亡。
 * 基类的 processState 是小怪和首领的 AI，主角覆盖它处理按键。
 */
public class Combatant extends Actor {

	// 每个状态对应的 {动作, 循环(1)/单次(0)}，null 表示保持当前动作
	byte[][] animTable;
	// 主角的十个技能，五个技能槽（按键 7 9 * #，槽 4 为第三击的被动技能）
	Frame[] skills;
	Frame[] slots = new Frame[5];
	// 首领的兵器，防御指示帧
	Frame[] weaponFrames;
	Frame[] defenseFrames;
	// 地图上的坐标
	short mapX;
	short mapY;
	boolean resultOpen;
	boolean menuOpen;
	boolean locked;
	int points;

	private byte status;
	private byte level;
	private short hp, maxHp, mp, maxMp, sp, maxSp, attack, defense, spirit, dodge;
	private short speed = 100;
	private int rewardExp;

	private World world;
	private ObjectList obstacles = new ObjectList();
	private byte choice;
	private boolean finished;
	private int moveRemainder;
	private int regenTime;

	// 攻击距离与视野（中心到中心的横向、纵向距离）
	private short reachX = 60, reachY = 20, sightX = 200, sightY = 100;
	// AI：攻击几率、冷却（百毫秒）、使用兵器的几率、攻击后后退的几率（百分比）
	private int attackChance = 40, cooldownTime = 10, skillChance, retreatChance;
	private int cooldown;
	private boolean retreating;
	// 受到重击时倒地
	private boolean knocked;
	// 正在施放的技能及其特效
	private Frame casting;
	private Actor effect;

	/**
	 * id 同时是初始等级（主角以它的等级创建；首领和小怪随后设置自己的等级）。
	 */
	public Combatant(byte id, boolean loop, short x, short y, short z, short w, short h, short offset) {
		super(id, loop, x, y, z, w, h, offset);
		// setLevel is virtual, so a subclass override runs here before the subclass constructor
		// body; Monster derives stats from id first and resets them from its level argument
		// afterwards.
		setLevel(id);
	}

	public final byte getKind() {
		return getId();
	}

	// ---------- 状态 ----------

	public final byte getStatus() {
		return status;
	}

	/** 设置状态并开始该状态的动作。 */
	public void setStatus(byte s) {
		status = s;
		// A status outside the table or with a null row keeps the current action playing and only
		// changes the number.
		if (animTable != null && s >= 0 && s < animTable.length && animTable[s] != null) {
			setAction(animTable[s][0], animTable[s][1] == 1);
		}
	}

	/** 设置状态；第二个参数不用。 */
	public final void setAnimation(int s, int unused) {
		setStatus((byte) s);
	}

	public final byte getChoice() {
		return choice;
	}

	/** 朝一个方向移动：1 上 2 下 3 左 4 右。 */
	public final void selectOption(int dir) {
		choice = (byte) dir;
		if (dir == 3 || dir == 4) {
			setFacing((byte) dir);
		}
		if (status != 1) {
			setStatus((byte) 1);
		}
	}

	public final void stop() {
		moveRemainder = 0;
		if (status == 1) {
			setStatus((byte) 0);
		}
	}

	public void resetState() {
		finished = false;
		knocked = false;
		retreating = false;
		casting = null;
		cooldown = 0;
		moveRemainder = 0;
		setVisible(true);
		setStatus((byte) 0);
	}

	public final void startAttack() {
		setStatus((byte) 2);
	}

	public final boolean isDead() {
		return status == 13;
	}

	public final void setFinished(boolean f) {
		finished = f;
	}

	/** 战斗结束：停止施法与冷却，活着就回到站立。 */
	public final void endBattle() {
		casting = null;
		cooldown = 0;
		retreating = false;
		if (status != 13) {
			setStatus((byte) 0);
		}
	}

	public final void setWorld(World w) {
		world = w;
	}

	/** 不能走进的物体。 */
	public final ObjectList getObstacles() {
		return obstacles;
	}

	/** 攻击距离 (reachX, reachY) 与视野 (sightX, sightY)。 */
	public final void setRange(short rx, short ry, short vx, short vy) {
		reachX = rx;
		reachY = ry;
		sightX = vx;
		sightY = vy;
	}

	/** AI：攻击几率、冷却（百毫秒）、使用兵器的几率、攻击后后退的几率（百分比）。 */
	public final void setAttributes(int attackPercent, int coolTenths, int skillPercent, int retreatPercent) {
		attackChance = attackPercent;
		cooldownTime = coolTenths;
		skillChance = skillPercent;
		retreatChance = retreatPercent;
	}

	public void createPanels() {
	}

	// ---------- 技能 ----------

	public final Frame getSkill(int i) {
		return skills[i];
	}

	public final Frame getEquippedSkill(int slot) {
		return slots[slot];
	}

	public final Frame[] getEquippedSkills() {
		return slots;
	}

	/** skillIndex 为 -1 时清空该槽。 */
	public final void equipSkill(int slot, int skillIndex) {
		slots[slot] = (skillIndex < 0 || skills == null) ? null : skills[skillIndex];
	}

	/** 开始施放技能（Frame.use 调用）：主角用动作 10，其他角色用攻击动作。 */
	final void cast(Frame skill) {
		casting = skill;
		setStatus((byte) 12);
		// The effect actor is created once and reused; its action is chosen by the skill's index.
		setAction(this instanceof Hero ? 10 : 2, false);
		if (effect == null) {
			effect = new Actor((byte) 4, false, (short) 0, (short) 0, (short) 0, (short) 0, (short) 0, (short) 40);
		}
		effect.setSprite(SpriteCache.get((byte) 4));
		effect.setAction(skill.getIconIndex(), false);
	}

	// ---------- 循环 ----------

	public void update(int delta) {
		tickIfNotPaused(delta);
	}

	public void tickIfNotPaused(int dt) {
		if (!NezhaGame.getInstance().paused) {
			updateInput(dt);
		}
	}

	/**
	 * 播放动作、处理状态、结算攻击和技能、移动。受伤、倒地、死亡等状态在动作播完后才处理。
	 */
	public boolean updateInput(int dt) {
		super.update(dt);
		if (effect != null) {
			effect.update(dt);
		}
		// The cooldown is in milliseconds, set from cooldownTime × 100 in think; it may go below
		// zero, which also counts as ready.
		if (cooldown > 0) {
			cooldown -= dt;
		}
		regenTime += dt;
		// Once per accumulated second, mana rises by 1 plus maxMp/50, capped at maxMp; for example
		// maxMp 120 gives 3 per second. A dead combatant (status 13) gains none.
		if (regenTime >= 1000) {
			regenTime -= 1000;
			if (mp < maxMp && status != 13) {
				mp = (short) Math.min(maxMp, mp + 1 + maxMp / 50);
			}
		}
		// s and done are captured before processState so the checks below can tell whether this
		// tick changed the status.
		byte s = status;
		boolean done = isActionDone();
		// States 0-4 and 12 are processed every tick; hurt, falling, rising and dying advance only
		// once their action is done.
		if (s <= 4 || s == 12 || done) {
			processState(0);
		}
		// 一击在动作结束或接上下一击时命中
		if (s >= 2 && s <= 4 && (done || status != s) && (status < 7 || status == 12)) {
			// The third hit (status 4) and every Player swing knock the target down; the third hit
			// deals attack × 3/2, so attack 50 gives 75.
			boolean heavy = s == 4 || this instanceof Player;
			strike(reachX, reachY, s == 4 ? attack * 3 / 2 : attack, heavy);
		}
		// Only if the status is unchanged: a finished attack returns to standing, and a finished
		// cast deals its damage through Frame.hit before standing.
		if (status == s && done) {
			if (s >= 2 && s <= 4) {
				setStatus((byte) 0);
			} else if (s == 12) {
				if (casting != null) {
					casting.hit(this);
				}
				casting = null;
				setStatus((byte) 0);
			}
		}
		if (status == 1) {
			move(dt);
		}
		return !finished;
	}

	/** 小怪与首领的 AI；主角覆盖它处理按键。 */
	public void processState(int keyState) {
		switch (status) {
		case 0:
		case 1:
			think();
			break;
		case 7:
			// Hurt resolves after its action: zero hp leads to dying (8) and then 13; a heavy hit
			// leads to down (9), then rising (11), then standing.
			if (hp <= 0) {
				setStatus((byte) 8);
			} else {
				setStatus(knocked ? (byte) 9 : (byte) 0);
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
		case 13:
			// 死亡：离开世界，主角获得经验
			setVisible(false);
			finished = true;
			// world.contains guards the reward: the first tick in status 13 removes the combatant
			// and pays rewardExp, and later ticks find it gone and pay nothing.
			if (world != null && world.contains(this)) {
				world.remove(this);
				Hero hero = NezhaGame.getInstance().getPlayer();
				if (hero != null) {
					hero.addExperience(rewardExp);
				}
			}
			break;
		default:
			break;
		}
	}

	/** 视野内走向主角，够得着就按几率攻击（首领有时用兵器），之后冷却。 */
	private void think() {
		Hero hero = NezhaGame.getInstance().getPlayer();
		// 开场动画（introPlaying）中不行动
		if (hero == null || hero.isDead() || world == null || !world.contains(hero)
				|| NezhaGame.getInstance().introPlaying) {
			stop();
			return;
		}
		int dx = hero.x - x;
		int dy = hero.y - y;
		int adx = Math.abs(dx);
		int ady = Math.abs(dy);
		// During cooldown, a combatant that chose to retreat walks away while the hero is within
		// sightX; otherwise it waits.
		if (cooldown > 0) {
			if (retreating && adx < sightX) {
				selectOption(dx < 0 ? 4 : 3);
			} else {
				stop();
			}
			return;
		}
		retreating = false;
		// Out of sight it idles. Within reach it faces the hero and starts a cooldown whether or
		// not it attacks (cooldownTime 12 gives 1200 ms). Otherwise it closes the horizontal gap
		// first, then the vertical one.
		if (adx > sightX || ady > sightY) {
			stop();
		} else if (adx <= reachX && ady <= reachY) {
			stop();
			setFacing(dx < 0 ? (byte) 3 : (byte) 4);
			cooldown = cooldownTime * 100;
			if (MathUtil.random(1, 100) <= attackChance) {
				// A weapon is tried with skillChance percent; if the roll fails or use returns
				// false for lack of mana, a plain attack starts instead.
				if (weaponFrames == null || weaponFrames[0] == null || MathUtil.random(1, 100) > skillChance
						|| !weaponFrames[0].use(this)) {
					startAttack();
				}
				retreating = MathUtil.random(1, 100) <= retreatChance;
			}
		} else if (adx > reachX) {
			selectOption(dx < 0 ? 3 : 4);
		} else {
			selectOption(dy < 0 ? 1 : 2);
		}
	}

	/** 按速度（像素/秒）朝 choice 方向移动，不出地图、不进障碍。 */
	private void move(int dt) {
		// Speed is pixels per second, so speed × dt is in thousandths of a pixel and the remainder
		// carries the fraction. Speed 60 at 50 ms moves 3 pixels; at 10 ms it moves none until
		// later ticks add up.
		moveRemainder += speed * dt;
		int step = moveRemainder / 1000;
		moveRemainder -= step * 1000;
		if (step == 0) {
			return;
		}
		int nx = x;
		int ny = y;
		switch (choice) {
		case 1:
			ny -= step;
			break;
		case 2:
			ny += step;
			break;
		case 3:
			nx -= step;
			break;
		case 4:
			nx += step;
			break;
		}
		TileMap map = NezhaGame.getInstance().getMap();
		// x is clamped so half the width stays inside the map (with no map there is no right
		// limit), and y is clamped to the walkable band 240..310.
		int right = map == null ? Short.MAX_VALUE : map.getWidth() - width / 2;
		nx = Math.max(width / 2, Math.min(right, nx));
		ny = Math.max(240, Math.min(310, ny));
		short ox = x;
		short oy = y;
		x = (short) nx;
		y = (short) ny;
		// A move is undone only if it overlaps an obstacle and brings x closer to that obstacle
		// than before, so a combatant already inside one can still walk out.
		for (int i = 0; i < obstacles.size(); i++) {
			GameObject o = (GameObject) obstacles.get(i);
			// 首领战的墙从 y 0 向下盖住整张地图，所以也算纵向从 y 起 height 高的范围
			if (o != null && Math.abs(x - o.x) * 2 < width + o.width
					&& (Event.isColliding(this, o) || (y >= o.y && y <= o.y + o.height))
					&& Math.abs(x - o.x) < Math.abs(ox - o.x)) {
				x = ox;
				y = oy;
				return;
			}
		}
	}

	// ---------- 伤害 ----------

	/** 打前方够得着的敌人：主角的敌人是世界里其他角色，其他角色的敌人是主角。 */
	final void strike(int reach, int depth, int power, boolean heavy) {
		if (world == null) {
			return;
		}
		GameObject[] objects = world.getObjects();
		for (int i = 0; i < objects.length; i++) {
			if (!(objects[i] instanceof Combatant)) {
				continue;
			}
			Combatant c = (Combatant) objects[i];
			// Skips itself, its own side (hero versus the rest), invisible targets and any that
			// are dying, down, rising or dead; hurt targets (7) can be hit again.
			if (c == this || (c instanceof Hero) == (this instanceof Hero) || !c.visible || c.status == 8
					|| c.status == 9 || c.status == 11 || c.status == 13) {
				continue;
			}
			// dx is the distance ahead in the facing direction. The hit spans from half the
			// target's width behind to reach plus half its width ahead; with reach 60 and target
			// width 40 that is dx -20..80.
			int dx = facing == 3 ? x - c.x : c.x - x;
			if (dx >= -c.width / 2 && dx <= reach + c.width / 2 && Math.abs(c.y - y) <= depth) {
				c.takeHit(this, power, heavy);
			}
		}
	}

	private void takeHit(Combatant from, int power, boolean heavy) {
		// dodge is compared with a roll of 0..999, so it works as a chance per thousand.
		if (MathUtil.random(0, 999) < dodge) {
			return;
		}
		// Damage is power minus half the defense, at least 1, plus up to an eighth extra: power 75
		// against defense 40 gives 55 plus 0..6.
		int damage = Math.max(1, power - defense / 2);
		damage += MathUtil.random(0, damage / 8);
		hp = (short) Math.max(0, hp - damage);
		// Any hit drops a cast in progress, so that skill's damage is never dealt.
		knocked = heavy;
		casting = null;
		setFacing(from.x < x ? (byte) 3 : (byte) 4);
		setStatus((byte) 7);
		TileMap map = NezhaGame.getInstance().getMap();
		if (map != null) {
			// The damage number goes in screen coordinates, 60 pixels above the ground line; the
			// byte is 1 when the hero was hit.
			NezhaGame.spawnEffect(damage, x - map.getViewX(), y - map.getViewY() - 60,
					(byte) (this instanceof Hero ? 1 : 0), from.facing);
		}
		if (heavy) {
			NezhaGame.getInstance().startShake();
		}
	}

	public void paint(Graphics g, int sx, int sy) {
		super.paint(g, sx, sy);
		// The skill effect is drawn 60 pixels ahead of the caster, and only while casting.
		if (status == 12 && effect != null) {
			effect.setFacing(facing);
			effect.paint(g, facing == 3 ? sx - 60 : sx + 60, sy);
		}
	}

	public void release() {
		super.release();
		effect = null;
	}

	// ---------- 属性 ----------

	public final byte getLevel() {
		return level;
	}

	public void setLevel(byte v) {
		level = v;
	}

	public final short getHp() {
		return hp;
	}

	public void setHp(short v) {
		hp = v;
	}

	public final short getMaxHp() {
		return maxHp;
	}

	public void setMaxHp(short v) {
		maxHp = v;
	}

	public final short getMp() {
		return mp;
	}

	public void setMp(short v) {
		mp = v;
	}

	public final short getMaxMp() {
		return maxMp;
	}

	public void setMaxMp(short v) {
		maxMp = v;
	}

	public final short getSp() {
		return sp;
	}

	public void setSp(short v) {
		sp = v;
	}

	public final short getMaxSp() {
		return maxSp;
	}

	public void setMaxSp(short v) {
		maxSp = v;
	}

	public final short getAttack() {
		return attack;
	}

	public void setAttack(short v) {
		attack = v;
	}

	public final short getDefense() {
		return defense;
	}

	public void setDefense(short v) {
		defense = v;
	}

	public final short getSpirit() {
		return spirit;
	}

	public void setSpirit(short v) {
		spirit = v;
	}

	public final void setDodge(short v) {
		dodge = v;
	}

	public final short getSpeed() {
		return speed;
	}

	public final void setSpeed(short v) {
		speed = v;
	}

	/** 打倒它时主角得到的经验。 */
	public final void setRewardExp(int v) {
		rewardExp = v;
	}
}
