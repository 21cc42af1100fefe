/*
 * Drives whole games on the Emu headless device to check the chapter-0 guide, the pause on a
 * hidden canvas, the touch areas, the sound setting, the purchase panel and the order record
 * store. Most tests begin with newGame, which walks the main menu into chapter 0 and plays its
 * story out. Each test then steps the game frame by frame through Emu's press, hold and frames.
 * Private game state is read by reflection through Emu.field and the ChapterTest helpers, so
 * renaming those fields breaks these tests. The purchase test runs runSmsOrder on the test thread
 * while a second thread feeds it keys.
 */
package main;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import lib.billing.core.sms.order.SmsOrder;

import org.junit.Test;

import sound.SoundPlayer;

/** The chapter-0 guide, the pause, touch, sound and the purchase panel. */
public class GuideTest {

	/** A new game at chapter 0 with its story played to the end. */
	static NezhaGame newGame() throws Exception {
		// toMenu boots a fresh game and waits for the main menu, state 10.
		NezhaGame game = Emu.toMenu();
		// With a save present the cursor does not open on new game (MenuSaveTest expects
		// continue), so one LEFT press moves it there first.
		if (!SaveManager.noSave()) {
			Emu.press(Emu.LEFT);
		}
		Emu.press(Emu.FIRE);
		// With a save, the first FIRE leaves the game in state 10 on a confirmation, and a second
		// FIRE accepts it.
		if (game.getState() == 10) {
			Emu.press(Emu.FIRE);
		}
		// State 21 is the stage state these tests wait for; the chapter story still runs and is
		// skipped next.
		Emu.until(21, 50);
		ChapterTest.skipStory(game);
		return game;
	}

	static String notice(NezhaGame game) throws Exception {
		// Returns null while the notice box is not in the renderer's list, so a hidden box never
		// matches an expected text.
		return ChapterTest.shown(game, game.getHud().noticeBox) ? ChapterTest.text(game.getHud().noticeBox) : null;
	}

	static void untilNotice(NezhaGame game, String text) throws Exception {
		// Polls up to 300 frames for the notice, then asserts it, so a stalled guide step fails
		// showing the last text seen.
		for (int i = 0; i < 300 && !text.equals(notice(game)); i++) {
			Emu.frames(1);
		}
		assertEquals(text, notice(game));
	}

	/** Moves the main menu's cursor to entry n. */
	static void menuTo(NezhaGame game, int n) throws Exception {
		// Reads the private byte menuSelection after every RIGHT press and stops once it equals n.
		while (((Byte) Emu.field(game, "menuSelection")).byteValue() != n) {
			Emu.press(Emu.RIGHT);
		}
	}

	static void kill(Combatant c) {
		// Rather than fighting, hp drops to 0 and status is set to 7, the status StageTest sees on
		// a struck monster, and the following frames do the rest.
		c.setHp((short) 0);
		c.setStatus((byte) 7);
	}

	@Test
	public void guideLeadsFromANewGameToChapterOne() throws Exception {
		NezhaGame game = newGame();
		Hero hero = game.getPlayer();
		// 30000 max and current hp keep the hero standing through the guide's fights.
		hero.setMaxHp((short) 30000);
		hero.setHp((short) 30000);
		assertTrue(game.dialogActive);
		assertEquals("按2468键走动", notice(game));
		// Twenty frames of walking finish the movement step, and the next notice asks for attacks.
		Emu.hold(Emu.RIGHT, 20);
		assertEquals("按5键攻击，连按三连击", notice(game));
		for (int i = 0; i < 3; i++) {
			Emu.press(Emu.FIRE);
		}
		untilNotice(game, "红条是体力，耗尽即失败");
		assertTrue(ChapterTest.shown(game, (Widget) Emu.field(game.getHud(), "mAvatarMarker")));
		untilNotice(game, "按7、9、*、#键放技能");
		// Skill 0 goes into slot 0 here, and the chapter-1 checks below expect that slot to be
		// empty again.
		hero.equipSkill(0, 0);
		// Every monster on the map is put down so the stage ends, which should move the pending
		// state from 0 to the closing story, 5.
		Object[] all = game.getMap().getWorld().getObjects();
		for (int i = 0; i < all.length; i++) {
			if (all[i] instanceof Monster) {
				kill((Monster) all[i]);
			}
		}
		for (int i = 0; i < 200 && game.getPendingState() == 0; i++) {
			Emu.frames(1);
		}
		assertEquals("story 5", 5, game.getPendingState());
		assertEquals("原来是一场梦，难道这场梦会预示着什么吗？", ChapterTest.text(game.getHud().scrollList));
		for (int i = 0; i < 1000 && game.getChapter() == 0; i++) {
			Emu.frames(1);
		}
		Emu.until(21, 5);
		assertEquals(1, game.getLevel());
		assertFalse(game.dialogActive);
		// After chapter 1 loads, the same Hero object is kept but reset to level 1 with slot 0
		// empty, and the equipment menu's first row is refreshed to null.
		assertSame(hero, game.getPlayer());
		assertEquals(1, hero.getLevel());
		assertNull(hero.getEquippedSkill(0));
		assertNull("the equipment menu is refreshed", ((Object[]) Emu.field(game.getHud(), "equipItems"))[0]);
		assertEquals("chapter 1's story", 5, game.getPendingState());
	}

	@Test
	public void guideIsReleasedAtCleanup() throws Exception {
		NezhaGame game = newGame();
		game.getPlayer().setStatus((byte) 13); // the hero has fallen: game over
		Emu.until(10, 200);
		assertNull(Emu.field(game, "dialogView"));
	}

	@Test
	public void hiddenCanvasPausesUntilFire() throws Exception {
		NezhaGame game = newGame();
		// Sound on with track 1 playing gives the pause something to stop and the resume something
		// to restore; enabled is static, so it is turned off again at the end.
		SoundPlayer.enabled = true;
		SoundPlayer.play(1, true);
		// Sets the canvas's private started flag, as a running canvas would have it, before
		// calling hideNotify.
		Emu.set(GameCanvas.instance, "started", Boolean.TRUE);
		GameCanvas.instance.hideNotify();
		// State 24 is the pause: held keys move nothing and SOFT_LEFT leaves it in place, while
		// FIRE returns to state 21.
		assertEquals(24, game.getState());
		assertTrue(game.paused);
		int x = game.getPlayer().getX();
		Emu.hold(Emu.RIGHT, 10);
		assertEquals("nothing moves while paused", x, game.getPlayer().getX());
		Emu.press(Emu.SOFT_LEFT);
		assertEquals(24, game.getState());
		Emu.press(Emu.FIRE);
		assertEquals(21, game.getState());
		assertFalse("paused as before", game.paused);
		assertEquals("the stage music is back", Integer.valueOf(1), Emu.field(SoundPlayer.class, "current"));
		SoundPlayer.enabled = false;
	}

	@Test
	public void touchAreasActAsSoftKeysAndSkillKeys() throws Exception {
		NezhaGame game = newGame();
		// Each row is x, y and the keysHeld bit mask expected while that point is pressed; the
		// last row expects no key. Rows 2 to 5 must also fall inside the drawn skill slots 0 to 3.
		int[][] touches = {{20, 310, 1}, {220, 310, 2}, {60, 305, 2048}, {90, 305, 8192}, {120, 305, 4}, {150, 305, 8}, {40, 310, 0}};
		for (int i = 0; i < touches.length; i++) {
			game.pointerPressed(touches[i][0], touches[i][1]);
			assertEquals("touch " + i, touches[i][2], ((Integer) Emu.field(game, "keysHeld")).intValue());
			game.pointerReleased(touches[i][0], touches[i][1]);
			assertEquals(0, ((Integer) Emu.field(game, "keysHeld")).intValue());
			if (i >= 2 && i < 6) {
				Widget slot = game.getHud().skillSlots[i - 2];
				assertTrue("the drawn slot " + (i - 2) + " is under the touch", slot.x < touches[i][0] && touches[i][0] < slot.x + slot.width
						&& slot.y < touches[i][1] && touches[i][1] < slot.y + slot.height);
			}
		}
		// A frame between press and release lets the update see the held bit; the back area at
		// (20, 310) should then set pending state 2, the in-game menu.
		Emu.frames(1);
		game.pointerPressed(20, 310);
		Emu.frames(1);
		game.pointerReleased(20, 310);
		assertEquals("the back area opens the in-game menu", 2, game.getPendingState());
	}

	@Test
	public void musicSettingWithoutAnAudioDevice() throws Exception {
		NezhaGame game = Emu.toMenu();
		SoundPlayer.enabled = false;
		// Entry 2 of the main menu is the sound setting, and its first choice turns sound on.
		menuTo(game, 2);
		Emu.press(Emu.FIRE);
		Emu.press(Emu.FIRE); // choice 0: sound on, the menu music starts (silently: no audio line here)
		assertTrue(SoundPlayer.enabled);
		assertEquals(Integer.valueOf(0), Emu.field(SoundPlayer.class, "current"));
		// Entry 0 starts a game; the extra FIRE covers the confirmation shown when a save exists.
		menuTo(game, 0);
		Emu.press(Emu.FIRE);
		if (game.getState() == 10) {
			Emu.press(Emu.FIRE);
		}
		Emu.until(21, 50);
		assertEquals("the stage music", Integer.valueOf(1), Emu.field(SoundPlayer.class, "current"));
		SoundPlayer.enabled = false;
	}

	/**
	 * Set on the test thread once runSmsOrder returns; volatile so the key thread sees the change.
	 */
	static volatile boolean returned;

	@Test(timeout = 30000)
	public void purchaseIsRefusedAndBackReturnsFalse() throws Exception {
		final NezhaGame game = newGame();
		final String[] seen = new String[2];
		returned = false;
		// runSmsOrder loops on this thread, so the keys come from another one, each pressed until it acts
		Thread player = new Thread() {
			// Moves the panel to step 3 and records the tip text, confirms back to step 0 and
			// records whether the tip closed, then presses SOFT_RIGHT until runSmsOrder has
			// returned.
			public void run() {
				try {
					keyUntil(game, Emu.SOFT_LEFT, 3);
					seen[0] = ChapterTest.text(game.getHud().tipsDialog);
					keyUntil(game, Emu.FIRE, 0);
					seen[1] = ChapterTest.shown(game, game.getHud().tipsDialog) ? "shown" : "closed";
					keyUntil(game, Emu.SOFT_RIGHT, -1);
				} catch (Exception e) {
				}
			}
		};
		player.start();
		// Blocks until the key thread's SOFT_RIGHT makes it return; the 30-second timeout bounds
		// the wait.
		boolean bought = game.runSmsOrder((byte) 0);
		returned = true;
		// join before asserting, so seen holds both records.
		player.join();
		assertFalse(bought);
		assertEquals("发送失败！", seen[0]);
		assertEquals("confirm returns to the prompt", "closed", seen[1]);
		assertFalse(ChapterTest.shown(game, game.getHud().messageBox));
		assertFalse(game.smsSent);
		assertEquals("激活游戏", game.getHud().messageBox.title);
	}

	/** Presses the key until the panel reaches the step (-1: until runSmsOrder has returned). */
	static void keyUntil(NezhaGame game, int key, int step) throws Exception {
		// Up to 200 cycles of 20 ms, about 4 seconds per step; each key is held for 10 ms so the
		// loop inside runSmsOrder can read it.
		for (int i = 0; i < 200; i++) {
			game.addKeyHeld(key);
			Thread.sleep(10);
			game.releaseKey(key);
			Thread.sleep(10);
			if (step < 0 ? returned : ((Byte) Emu.field(game, "smsStep")).byteValue() == step) {
				return;
			}
		}
	}

	@Test
	public void ordersLoadFromAndSaveToNezhaDown() throws Exception {
		try {
			// Deleting the store first makes boot start from empty orders; the exception thrown
			// when it does not exist is ignored.
			RecordStore.deleteRecordStore("NEZHA_DOWN");
		} catch (Exception e) {
		}
		NezhaGame game = Emu.boot();
		SmsOrder[] orders = (SmsOrder[]) Emu.field(game, "smsOrders");
		// A fresh store gives order 2 an empty number and price 0.
		assertEquals("", orders[2].getNumber());
		assertEquals(0, orders[2].getPrice());
		orders[2].setNumber("10660000");
		orders[2].setCount(3);
		((int[]) Emu.field(game, "smsCounts"))[2] = 1;
		// saveRecords is private, so it is called by reflection; the second boot must read back
		// the number, count and smsCounts entry it wrote.
		ChapterTest.call(game, "saveRecords", new Object[0]);
		game = Emu.boot();
		orders = (SmsOrder[]) Emu.field(game, "smsOrders");
		assertEquals("10660000", orders[2].getNumber());
		assertEquals(3, orders[2].getCount());
		assertEquals(1, ((int[]) Emu.field(game, "smsCounts"))[2]);
		// Deleted again so later boots start without these orders.
		RecordStore.deleteRecordStore("NEZHA_DOWN");
	}
}
