/*
 * Plays whole stages through the Emu harness, reaching private methods and fields by reflection to
 * jump straight to a chapter and level. Exits are Mine items whose value is chapter * 10 + level
 * of the stage they lead to, so 13 leads to chapter 1 level 3. State 21 is play, and the pending
 * state marks an overlay on it: 0 none, 3 the boss dialogue, 5 the story, 7 a warning.
 */
package main;

import static org.junit.Assert.*;

import java.lang.reflect.Method;

import lib.engine.core.game.actor.Actor2;

import org.junit.Test;

/** The stages, their exits, the boss fights and the chapters' story. */
public class ChapterTest {

	/** A new game (its story skipped), then the game's own travel to stage c_l (as a chapter change does). */
	static NezhaGame stage(int c, int l) throws Exception {
		NezhaGame game = Emu.toMenu();
		if (!SaveManager.noSave()) {
			Emu.press(Emu.LEFT); // with a save the cursor starts on "continue"
		}
		Emu.press(Emu.FIRE);
		if (game.getState() == 10) {
			Emu.press(Emu.FIRE); // a save exists: confirm starting over
		}
		Emu.until(21, 50);
		skipStory(game);
		// Reflection takes boxed arguments, so chapter and level are passed as Byte objects.
		call(game, "tryAdvanceStage", new Object[] {null, new Byte((byte) c), new Byte((byte) l)});
		Emu.until(21, 5);
		return game;
	}

	static void skipStory(NezhaGame game) throws Exception {
		Emu.skipStory();
		assertEquals("the story has ended", 0, game.getPendingState());
	}

	static Object call(Object owner, String name, Object[] args) throws Exception {
		Method[] all = owner.getClass().getDeclaredMethods();
		for (int i = 0; i < all.length; i++) {
			// Matches by name and parameter count only, taking the first hit in getDeclaredMethods
			// order. Java leaves that order unspecified, so overloads with the same number of
			// parameters are not told apart.
			if (all[i].getName().equals(name) && all[i].getParameterTypes().length == args.length) {
				all[i].setAccessible(true);
				return all[i].invoke(owner, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** Holds a key until the test holds or max frames have run. */
	static boolean walk(NezhaGame game, int key, int max, int state, int pending, int level) {
		game.addKeyHeld(key);
		for (int i = 0; i < max && !(game.getState() == state && game.getPendingState() == pending
				&& game.getLevel() == level); i++) {
			Emu.frames(1);
		}
		// The key is released whether or not the goal was reached, so later steps start with no
		// key held.
		game.releaseKey(key);
		return game.getState() == state && game.getPendingState() == pending && game.getLevel() == level;
	}

	static Mine exit(NezhaGame game, int value) throws Exception {
		Mine[] items = (Mine[]) Emu.field(game, "items");
		for (int i = 0; i < items.length; i++) {
			if (items[i] != null && items[i].getValue() == value) {
				return items[i];
			}
		}
		throw new AssertionError("no exit to " + value);
	}

	static String text(Window box) {
		StringBuffer all = new StringBuffer();
		for (int i = 0; i < box.lines.length; i++) {
			// Lines are joined with no separator, so comparisons ignore where the window wrapped
			// the text.
			all.append(box.lines[i]);
		}
		return all.toString();
	}

	static boolean shown(NezhaGame game, Widget w) throws Exception {
		return Emu.shown(w);
	}

	static String tips(NezhaGame game) throws Exception {
		// Returns null when the tips dialog is hidden, which lets tests assert that a banner has
		// closed.
		return shown(game, game.getHud().tipsDialog) ? text(game.getHud().tipsDialog) : null;
	}

	@Test
	public void exitsLoadTheirStageKeepingTheHeroOnTheSideOfTheExit() throws Exception {
		NezhaGame game = stage(1, 2);
		Hero hero = game.getPlayer();
		// In stage 1_2, the exit to 1_3 faces 4 and the exit back to 1_1 faces 3.
		assertEquals(4, exit(game, 13).getFacing());
		assertEquals(3, exit(game, 11).getFacing());
		hero.setPosition((short) 120, (short) 280, (short) 0);
		assertTrue("back to 1_1", walk(game, Emu.LEFT, 100, 21, 5, 1));
		assertSame("the hero is kept", hero, game.getPlayer());
		// Coming back from 1_2 places the hero at x 2334, near the right end of the 2400-wide map.
		assertEquals(2334, hero.getX());
		assertEquals(3, hero.getFacing());
		assertTrue("a first entry of level 1 tells the chapter's story", shown(game, game.getHud().scrollList));
		skipStory(game);
		assertTrue("forward to 1_2", walk(game, Emu.RIGHT, 100, 21, 0, 2));
		Emu.frames(5);
		assertEquals("the key let go in the new stage stays up", 64, hero.getX());
		assertEquals(4, hero.getFacing());
		assertEquals("a revisit shows the banner", "山贼大本营 2", tips(game));
		// The banner is a mode-0 tips dialog, which hides itself once its timer passes 3000 ms.
		Emu.frames(61);
		assertNull("the banner closes after three seconds", tips(game));
	}

	@Test
	public void bossStageExitWarnsOnceThenLetsThrough() throws Exception {
		NezhaGame game = stage(1, 3);
		game.getPlayer().setPosition((short) 2300, (short) 280, (short) 0);
		// Touching the exit to the boss stage first raises pending state 7 with the warning
		// instead of travelling.
		assertTrue("refused with a warning", walk(game, Emu.RIGHT, 100, 21, 7, 3));
		assertEquals("下一关是boss关，建议等级10级！", tips(game));
		assertTrue("stepped back off the exit", game.getPlayer().getX() < 2344);
		Emu.press(Emu.FIRE);
		assertEquals(0, game.getPendingState());
		assertNull("confirm closes the warning", tips(game));
		// Once the warning has been confirmed, the same exit leads to level 4 and its boss
		// dialogue (pending 3).
		assertTrue("the next touch goes through", walk(game, Emu.RIGHT, 100, 21, 3, 4));
		assertEquals(1, game.getChapter());
	}

	@Test
	public void bossFightLocksTheArenaThenOpensTheNextChapter() throws Exception {
		NezhaGame game = stage(1, 4);
		Emu.frames(1);
		Player boss = (Player) Emu.field(game, "target");
		Hero hero = game.getPlayer();
		// Kind 5 is 4 plus the chapter, the same number as the chapter's boss sprite id.
		assertEquals(5, boss.getKind());
		assertEquals(3, game.getPendingState());
		Actor2[] walls = (Actor2[]) Emu.field(game, "sprites");
		// sprites[0] and sprites[1] are the arena walls. While the fight runs they block the hero
		// and the stage's exit is inactive.
		assertTrue(hero.getObstacles().contains(walls[0]) && hero.getObstacles().contains(walls[1]));
		assertFalse("exits off", ((Boolean) Emu.field(exit(game, 13), "active")).booleanValue());
		ItemPanel box = game.getHud().dialogBox;
		assertTrue(shown(game, box));
		String[] opening = {"哪来的毛孩子，敢闯我山寨！", "你们抢掠百姓，无恶不作，今天就是你们的末日！", "口气不小，先问问我的大刀答不答应！"};
		int[] portraits = {1, 0, 1}; // the boss, the hero's reply, the boss
		for (int i = 0; i < opening.length; i++) {
			assertEquals(opening[i], text(box));
			// Portrait actions follow ShopMenu.animations, which maps each speaker index to an
			// action of the same number.
			assertEquals("the speaker's portrait", portraits[i], box.view.actor.getAction());
			Emu.press(Emu.FIRE);
		}
		assertEquals("play resumes", 0, game.getPendingState());
		// the boss fights by its own AI
		hero.setMaxHp((short) 30000);
		hero.setHp((short) 30000);
		hero.setMp((short) 0);
		// A large HP pool keeps the hero alive through the 400 frames the boss is given to strike
		// from 60 pixels away.
		hero.setPosition((short) (boss.getX() - 60), boss.getY(), (short) 0);
		for (int i = 0; i < 400 && hero.getHp() == 30000; i++) {
			Emu.frames(1);
		}
		assertTrue("the boss has struck", hero.getHp() < 30000);
		boss.setHp((short) 0);
		// Zero HP and status 7 end the fight without playing it out.
		boss.setStatus((byte) 7);
		for (int i = 0; i < 50 && game.getPendingState() == 0; i++) {
			Emu.frames(1);
		}
		assertFalse("walls gone", hero.getObstacles().contains(walls[0]) || hero.getObstacles().contains(walls[1]));
		assertTrue("exits on", ((Boolean) Emu.field(exit(game, 13), "active")).booleanValue());
		// A won fight refills HP, MP and SP to their maxima.
		assertTrue(hero.getHp() == hero.getMaxHp() && hero.getMp() == hero.getMaxMp() && hero.getSp() == hero.getMaxSp());
		assertEquals("closing script", "饶命啊小英雄，我再也不敢了……", text(box));
		for (int i = 0; i < 3; i++) {
			Emu.press(Emu.FIRE);
		}
		Emu.until(21, 5);
		assertEquals(2, game.getChapter());
		assertEquals(1, game.getLevel());
		assertEquals("chapter 2's story", 5, game.getPendingState());
		assertSame(hero, game.getPlayer());
		boss.setLevel((byte) 60);
		// The boss's max HP is capped at Short.MAX_VALUE when its level would push it higher.
		assertEquals("a boss's HP stays in range past level 47", Short.MAX_VALUE, boss.getMaxHp());
	}

	@Test
	public void lastBossSavesAndEndsWithTheStoryThenTheMenu() throws Exception {
		NezhaGame game = stage(4, 7);
		Emu.frames(1);
		Player boss = (Player) Emu.field(game, "target");
		assertEquals(8, boss.getKind());
		assertEquals("哪吒！你一个娃娃也敢来千魔台送死？", text(game.getHud().dialogBox));
		for (int i = 0; i < 4; i++) {
			Emu.press(Emu.FIRE);
		}
		assertEquals(0, game.getPendingState());
		// The save is deleted first, so noSave turning false proves the win wrote one. The second
		// reset leaves no save for stage(), which branches on noSave.
		SaveManager.reset(game);
		boss.setHp((short) 0);
		boss.setStatus((byte) 7);
		for (int i = 0; i < 50 && game.getPendingState() == 0; i++) {
			Emu.frames(1);
		}
		assertEquals("the ending story", 5, game.getPendingState());
		assertFalse("saved", SaveManager.noSave());
		Emu.until(10, 2000);
		assertNull(game.getPlayer());
		SaveManager.reset(game);
	}

	@Test
	public void everyStageHasItsMapExitsAndBoss() throws Exception {
		NezhaGame game = stage(1, 1);
		// Levels per chapter, for chapters 0 to 4. Chapter 0 has one level with no exits and no
		// boss.
		int[] levels = {1, 4, 5, 6, 7};
		for (int c = 0; c < 5; c++) {
			for (int l = 1; l <= levels[c]; l++) {
				game.setChapter((byte) c);
				game.setLevel((byte) l);
				// Clears the previous stage's boss so that a stage without one reads null.
				game.setTarget(null);
				call(game, "loadMap", new Object[0]);
				String at = c + "_" + l;
				assertEquals(at, 2400, game.getMap().getWidth());
				Mine[] items = (Mine[]) Emu.field(game, "items");
				boolean last = c > 0 && l == levels[c];
				// Chapter 0 has no exits, a first or boss level has one, and any other level has
				// two. For example, 2_3 has exits 22 and 24.
				assertEquals(at + " exits", c == 0 ? 0 : l == 1 || last ? 1 : 2, (items[0] != null ? 1 : 0) + (items[1] != null ? 1 : 0));
				for (int i = 0; i < items.length; i++) {
					if (items[i] != null) {
						int to = items[i].getValue();
						assertEquals(at + " exit kind", 1, items[i].getKind());
						// The exit to the next level faces 4 and the exit to the previous level
						// faces 3. Every exit leads to a neighbouring level of the same chapter.
						assertEquals(at + " exit to " + to, to / 10 == c && to % 10 == l + 1 ? 4 : 3, items[i].getFacing());
						assertTrue(at, to / 10 == c && Math.abs(to % 10 - l) == 1);
					}
				}
				Player boss = (Player) Emu.field(game, "target");
				assertEquals(at + " boss", last ? 4 + c : 0, boss == null ? 0 : boss.getKind());
				// Only a boss level may lack ordinary monsters.
				assertTrue(at + " monsters", game.hasMonster() || last);
			}
		}
	}
}
