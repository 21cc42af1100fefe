/*
 * Plays a new game on the Emu device to check the stage load, the HUD, walking bounds, the attack
 * combo, skills, hit numbers, screen shake, experience, levels and game over. newGame starts from
 * the main menu and holds FIRE through the chapter story until the pending state is 0. The helpers
 * find the first monster in the world, place the hero beside it, and read the renderer's list by
 * reflection to see what is drawn. Floating damage numbers are found as the last Particle in that
 * list.
 */
package main;

import static org.junit.Assert.*;

import engine.util.data.struct.list.ObjectList;
import lib.engine.core.game.actor.GameObject;

import org.junit.Test;

/** A new game's stage, the hero, monsters, fights, levels and game over. */
public class StageTest {

	/** From the main menu's "new game" through the chapter story to play (pending state 0). */
	private static NezhaGame newGame() throws Exception {
		NezhaGame game = Emu.toMenu();
		Emu.frames(10);
		Emu.press(Emu.FIRE);
		Emu.until(21, 5);
		// FIRE is held so the story scrolls faster, for up to 400 frames until the pending state
		// reaches 0.
		game.addKeyHeld(Emu.FIRE);
		for (int i = 0; i < 400 && game.getPendingState() != 0; i++) {
			Emu.frames(1);
		}
		game.releaseKey(Emu.FIRE);
		Emu.frames(1);
		assertEquals(0, game.getPendingState());
		return game;
	}

	/**
	 * Returns the first Monster in the world's object order, or null when there is none.
	 */
	private static Monster monster(NezhaGame game) {
		GameObject[] objects = game.getMap().getWorld().getObjects();
		for (int i = 0; i < objects.length; i++) {
			if (objects[i] instanceof Monster) {
				return (Monster) objects[i];
			}
		}
		return null;
	}

	/** Puts the hero 30 pixels left of the monster, facing it, and disarms the monster. */
	private static Monster faceMonster(NezhaGame game) {
		Monster m = monster(game);
		// Zero attack and the attribute call keep the monster from hurting the hero; the hero
		// stands 30 pixels left on the same y, and facing 4 points it at the monster.
		m.setAttack((short) 0);
		m.setAttributes(0, 10, 0, 0);
		game.getPlayer().setPosition((short) (m.x - 30), m.y, (short) 0);
		game.getPlayer().setFacing((byte) 4);
		return m;
	}

	private static ObjectList shown(NezhaGame game) throws Exception {
		return (ObjectList) Emu.field(game.getHud().getRenderer(), "list");
	}

	/**
	 * Keeps overwriting the match, so it returns the Particle furthest down the list.
	 */
	private static Particle lastParticle(NezhaGame game) throws Exception {
		ObjectList list = shown(game);
		Particle p = null;
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i) instanceof Particle) {
				p = (Particle) list.get(i);
			}
		}
		return p;
	}

	@Test
	public void newGameLoadsTheGuideStageWithItsHud() throws Exception {
		NezhaGame game = Emu.toMenu();
		Emu.frames(10);
		Emu.press(Emu.FIRE);
		Emu.until(21, 5);
		// A load at 100 with chapter 0, level 1 and three monsters marks the guide stage.
		assertEquals(100, ((Byte) Emu.field(game, "loadProgress")).byteValue());
		assertEquals(0, game.getChapter());
		assertEquals(1, game.getLevel());
		int monsters = 0;
		GameObject[] objects = game.getMap().getWorld().getObjects();
		for (int i = 0; i < objects.length; i++) {
			monsters += objects[i] instanceof Monster ? 1 : 0;
		}
		assertEquals("map 0_1 has three monsters", 3, monsters);
		// the chapter story scrolls first; fire speeds it up
		assertEquals(5, game.getPendingState());
		CreditsScroll story = game.getHud().scrollList;
		// Measures the scroll distance over ten frames without FIRE, then over ten with it; with
		// y0 100 and 80 after the first ten, slow is 20 and the position must then fall below 60.
		int y0 = ((Integer) Emu.field(story, "scrollY")).intValue();
		Emu.frames(10);
		int slow = y0 - ((Integer) Emu.field(story, "scrollY")).intValue();
		game.addKeyHeld(Emu.FIRE);
		Emu.frames(10);
		assertTrue(y0 - slow - ((Integer) Emu.field(story, "scrollY")).intValue() > slow);
		for (int i = 0; i < 400 && game.getPendingState() != 0; i++) {
			Emu.frames(1);
		}
		game.releaseKey(Emu.FIRE);
		Emu.frames(1);
		assertEquals("then the guide", "按2468键走动", game.getHud().noticeBox.lines[0]);

		Hero hero = game.getPlayer();
		GameScreen hud = game.getHud();
		assertEquals(hero.getLevel(), Emu.value((NumberDisplay) Emu.field(hud, "avatarLevel")));
		// The HUD mirrors the hero: the level display, the chapter name with level 1, and each
		// bar's total and current.
		assertEquals(NezhaGame.chapterNames[0] + " 1", ((TextLabel) Emu.field(hud, "levelLabel")).text);
		assertEquals(hero.getMaxHp(), hud.hpBar.total);
		assertEquals(hero.getHp(), hud.hpBar.current);
		assertEquals(hero.getMaxMp(), hud.mpBar.total);
		assertEquals(hero.getMaxSp(), hud.spBar.total);
		assertEquals(hero.getExperienceToNext(), hud.expBar.total);
		NumberDisplay[] keys = (NumberDisplay[]) Emu.field(hud, "skillKeyLabels");
		ObjectList list = shown(game);
		// Each skill key label shows its own index and is drawn together with its slot.
		for (int i = 0; i < keys.length; i++) {
			assertTrue(list.contains(keys[i]) && list.contains(hud.skillSlots[i]));
			assertEquals("key label " + i, i, Emu.value(keys[i]));
		}
		assertTrue(list.contains(Emu.field(hud, "menuButton")));
	}

	@Test
	public void heroWalksAndStrikesTheThreeHitCombo() throws Exception {
		NezhaGame game = newGame();
		Hero hero = game.getPlayer();
		game.addKeyHeld(Emu.RIGHT);
		Emu.frames(40);
		// Status 1 is walking and 0 is standing.
		assertEquals(1, hero.getStatus());
		assertTrue("walked right", hero.x > 200);
		assertTrue("the camera follows", game.getMap().getViewX() > 0);
		game.releaseKey(Emu.RIGHT);
		Emu.frames(1);
		assertEquals(0, hero.getStatus());
		Emu.hold(Emu.UP, 40);
		// UP for 40 frames stops at y 240, and LEFT from x 40 stops at x 16.
		assertEquals("the walkable band ends at y 240", 240, hero.y);
		hero.setPosition((short) 40, (short) 300, (short) 0);
		Emu.hold(Emu.LEFT, 20);
		assertEquals("the map ends at x 0", 16, hero.x);

		// Each FIRE advances the combo through statuses 2, 3 and 4, and ten idle frames return it
		// to 0.
		for (int i = 2; i <= 4; i++) {
			Emu.press(Emu.FIRE);
			assertEquals(i, hero.getStatus());
		}
		Emu.frames(10);
		assertEquals(0, hero.getStatus());
		// a key with no skill in its slot does nothing
		Emu.press('7');
		assertEquals(0, hero.getStatus());
	}

	@Test
	public void skillKeysPlayTheSkillAndHitAhead() throws Exception {
		NezhaGame game = newGame();
		Hero hero = game.getPlayer();
		// Skill 0 in slot 0 fires on the '7' key: status 12 and action 10 are the cast, and 10 MP
		// is spent.
		hero.equipSkill(0, 0);
		Monster m = faceMonster(game);
		int hp = m.getHp();
		game.addKeyHeld('7');
		Emu.frames(1);
		game.releaseKey('7');
		assertEquals(12, hero.getStatus());
		assertEquals(10, hero.getAction());
		assertEquals("the skill costs 10 MP", hero.getMaxMp() - 10, hero.getMp());
		for (int i = 0; i < 40 && hero.getStatus() == 12; i++) {
			Emu.frames(1);
		}
		assertEquals(0, hero.getStatus());
		assertTrue(m.getHp() < hp);
		// slot 4 holds the third hit's passive, fired by its chance (30 -> r from 1 to 29)
		hero.equipSkill(4, 8);
		int fired = 0;
		// Forty three-hit combos, each counted as fired when status 12 appears before the hero is
		// back at 0; the test accepts more than 0 and fewer than 30 of 40.
		for (int c = 0; c < 40; c++) {
			Emu.press(Emu.FIRE);
			Emu.press(Emu.FIRE);
			Emu.press(Emu.FIRE);
			boolean cast = false;
			for (int i = 0; i < 40 && hero.getStatus() != 0; i++) {
				Emu.frames(1);
				cast |= hero.getStatus() == 12;
			}
			fired += cast ? 1 : 0;
		}
		assertTrue("fired " + fired + " of 40", fired > 0 && fired < 30);
	}

	@Test
	public void aHitShowsItsDamageHurtsAndAHeavyOneShakes() throws Exception {
		NezhaGame game = newGame();
		Hero hero = game.getPlayer();
		Monster m = faceMonster(game);
		// With hp at 30000 the damage is 30000 minus what remains, and the floating number must
		// show that same value.
		m.setHp((short) 30000);
		Emu.press(Emu.FIRE);
		Emu.press(Emu.FIRE);
		// the first hit lands as the second begins
		assertEquals(7, m.getStatus());
		Particle number = lastParticle(game);
		assertNotNull("a floating number", number);
		assertEquals(30000 - m.getHp(), Emu.value(number));
		int damage = 30000 - m.getHp();
		// The damage is at least attack minus half the defense; attack 20 against defense 10 must
		// take at least 15.
		assertTrue(damage >= hero.getAttack() - m.getDefense() / 2);
		Emu.press(Emu.FIRE);
		// Waits up to 10 frames for the shake; while it runs the map's originX equals shakeOffset,
		// and eight frames later the offset is back to 0.
		for (int i = 0; i < 10 && !((Boolean) Emu.field(game, "shaking")).booleanValue(); i++) {
			Emu.frames(1);
		}
		assertTrue("the third hit is heavy", ((Boolean) Emu.field(game, "shaking")).booleanValue());
		assertEquals(game.shakeOffset, ((Integer) Emu.field(game.getMap(), "originX")).intValue());
		Emu.frames(8);
		assertEquals(0, game.shakeOffset);
		assertFalse(lastParticle(game) == number);
		// the heavy hit knocks the monster down; it gets up and comes back
		for (int i = 0; i < 40 && m.getStatus() != 0; i++) {
			Emu.frames(1);
		}
		assertEquals(0, m.getStatus());
		// spawnEffect with -1 checks that a negative number paints as 0.
		NezhaGame.spawnEffect(-1, 100, 100, (byte) 0, (byte) 4);
		Emu.frames(1);
		assertEquals("a negative number paints as 0", 0, Emu.value(lastParticle(game)));
	}

	@Test
	public void aKillGivesExperienceAndALevelUpShowsThePanelThenTheNotice() throws Exception {
		NezhaGame game = newGame();
		Hero hero = game.getPlayer();
		Monster m = faceMonster(game);
		// One hp lets the first hit kill; within 40 frames the monster leaves the world.
		m.setHp((short) 1);
		Emu.press(Emu.FIRE);
		Emu.frames(40);
		assertFalse(game.getMap().getWorld().contains(m));
		assertEquals("level 1 gives 1*1*3+10", 13, hero.getExperience());

		hero.setExperience(0);
		hero.setLevel((byte) 1);
		hero.addExperience(200);
		// 30 for level 2, 120 for level 3, 50 carried over
		assertEquals(3, hero.getLevel());
		assertEquals(50, hero.getExperience());
		assertEquals(270, hero.getExperienceToNext());
		assertEquals(200, hero.getMaxHp());
		assertTrue(hero.resultOpen);
		Emu.frames(5);
		assertTrue("the result panel plays first", hero.resultOpen);
		Emu.frames(20);
		assertFalse(hero.resultOpen);
		assertEquals("升至3级", game.getHud().noticeBox.lines[0]);
		assertEquals("习得", game.getHud().noticeBox.lines[1]);
		assertEquals(Frame.names[1], game.getHud().noticeBox.lines[2]);
		// a bought double experience doubles; level 99 gains nothing and drops what it had
		game.smsSent = true;
		hero.addExperience(135);
		assertEquals(4, hero.getLevel());
		assertEquals(50, hero.getExperience());
		hero.setLevel((byte) 99);
		hero.addExperience(500);
		assertEquals(99, hero.getLevel());
		assertEquals(0, hero.getExperience());
	}

	@Test
	public void gameOverReturnsToTheMenuAndANewGameStartsAgain() throws Exception {
		NezhaGame game = newGame();
		Hero hero = game.getPlayer();
		Monster m = monster(game);
		// Attack 100 against a hero with 1 hp, placed 150 pixels away so the monster has to walk
		// in.
		m.setAttributes(100, 10, 0, 0);
		hero.setHp((short) 1);
		hero.setPosition((short) (m.x - 150), m.y, (short) 0);
		String seen = "";
		// Records each change of the hero's status until 13; the expected order is 7, 8, 13.
		for (int i = 0; i < 200 && hero.getStatus() != 13; i++) {
			int s = hero.getStatus();
			Emu.frames(1);
			if (s != hero.getStatus()) {
				seen += hero.getStatus() + " ";
			}
		}
		assertEquals("7 8 13 ", seen);
		assertTrue("the monster came to the hero", m.x - hero.x < 60);
		assertEquals(0, hero.getHp());
		Emu.frames(1);
		// The game-over label appears one frame later; after 38 more frames the state is still 21,
		// and within 10 more it reaches the menu, state 10, with the player released and the label
		// removed.
		TextLabel over = (TextLabel) Emu.field(game.getHud(), "messageLabel");
		assertTrue(shown(game).contains(over));
		assertEquals("游戏结束！", over.text);
		Emu.frames(38);
		assertEquals(21, game.getState());
		Emu.until(10, 10);
		assertNull(game.getPlayer());
		assertFalse(shown(game).contains(over));

		// A second new game after game over must play again: the monster still takes a hit (status
		// 7) and a number appears.
		game = newGame();
		m = faceMonster(game);
		Emu.press(Emu.FIRE);
		Emu.press(Emu.FIRE);
		assertEquals(7, m.getStatus());
		assertNotNull(lastParticle(game));
	}
}
