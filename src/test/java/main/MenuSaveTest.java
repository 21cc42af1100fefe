/*
 * Checks the in-game menu's pages and the save slot through whole games on the Emu device. play
 * starts a new game from a reset save, skips its story, marks a stage cleared and calls the
 * private tryAdvanceStage so the game travels there itself, which also ends the guide. open then
 * presses SOFT_LEFT, some DOWNs and FIRE to reach a menu row. Assertions read menuState, the
 * pending state and private cursors by reflection. Tests that write a save call SaveManager.reset
 * at the end, so a later toMenu does not start from that save.
 */
package main;

import static org.junit.Assert.*;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import engine.util.data.struct.list.ObjectList;

import org.junit.Test;

/** The in-game menu (attributes, skills, map, equipment, system) and the saves. */
public class MenuSaveTest {

	/** A new game with its story skipped, then the game's own travel to the stage (ends the guide). */
	static NezhaGame play(int chapter, int level) throws Exception {
		NezhaGame game = Emu.toMenu();
		// Clearing the save lets one FIRE on the main menu start a new game without the
		// confirmation.
		SaveManager.reset(game);
		Emu.press(Emu.FIRE);
		Emu.until(21, 200);
		Emu.skipStory();
		// The target stage is marked cleared before the travel call; the Mine argument is null.
		game.clearedStages[chapter][level] = true;
		Method travel = NezhaGame.class.getDeclaredMethod("tryAdvanceStage", new Class[] { Mine.class, byte.class, byte.class });
		travel.setAccessible(true);
		// The two byte parameters are boxed with new Byte for the reflective call.
		travel.invoke(game, new Object[] { null, new Byte((byte) chapter), new Byte((byte) level) });
		Emu.until(21, 200);
		return game;
	}

	/** Opens the in-game menu and the entry at the given row. */
	static void open(int entry) {
		// SOFT_LEFT opens the menu on row 0; each DOWN moves one row and FIRE opens that row.
		Emu.press(Emu.SOFT_LEFT);
		for (int i = 0; i < entry; i++) {
			Emu.press(Emu.DOWN);
		}
		Emu.press(Emu.FIRE);
	}

	static Object hud(String name) throws Exception {
		return Emu.field(Emu.game.getHud(), name);
	}

	static int cursor(String name) throws Exception {
		// Reads a private byte cursor of the game, such as menuCursor, slotCursor or storyLevel.
		return ((Byte) Emu.field(Emu.game, name)).intValue();
	}

	@Test
	public void menuOpensWrapsAndCloses() throws Exception {
		NezhaGame game = play(1, 1);
		Emu.press(Emu.SOFT_LEFT);
		assertEquals(2, game.getPendingState());
		assertTrue(Emu.shown(game.getHud().mainMenu));
		// The five rows wrap: UP from row 0 goes to row 4, and DOWN from row 4 back to 0.
		Emu.press(Emu.UP);
		assertEquals(4, cursor("menuCursor"));
		Emu.press(Emu.DOWN);
		assertEquals(0, cursor("menuCursor"));
		// menuState 1 is the attributes page; SOFT_RIGHT backs out one level at a time, first to
		// the menu (0) and then to play (pending state 0).
		Emu.press(Emu.FIRE);
		assertEquals(1, game.menuState);
		Emu.press(Emu.SOFT_RIGHT);
		assertEquals(0, game.menuState);
		Emu.press(Emu.SOFT_RIGHT);
		assertEquals(0, game.getPendingState());
		assertFalse(Emu.shown(game.getHud().mainMenu));
		Emu.hold(Emu.RIGHT, 10);
		// Ten frames of RIGHT carrying the hero past x 64 show that play and input have resumed.
		assertTrue("play resumes", game.getPlayer().getX() > 64);
	}

	@Test
	public void attributesShowTheHeroRefreshedOnOpen() throws Exception {
		NezhaGame game = play(1, 1);
		Hero hero = game.getPlayer();
		hero.setLevel((byte) 5);
		hero.setExperience(77);
		open(0);
		NumberDisplay[] items = (NumberDisplay[]) hud("attrItems");
		// Expected values in the order of attrItems: level, hp, max hp, mp, max mp, sp, max sp,
		// experience, experience to next, attack, defense and spirit.
		long[] expected = { 5, hero.getHp(), hero.getMaxHp(), hero.getMp(), hero.getMaxMp(), hero.getSp(), hero.getMaxSp(), 77,
				hero.getExperienceToNext(), hero.getAttack(), hero.getDefense(), hero.getSpirit() };
		for (int i = 0; i < items.length; i++) {
			assertEquals("value " + i, expected[i], Emu.value(items[i]));
			assertTrue(Emu.shown(items[i]));
		}
		Emu.press(Emu.SOFT_RIGHT);
		Emu.press(Emu.SOFT_RIGHT);
		// Changed while the menu is closed; reopening must show level 7 and the matching attack,
		// so the page has to be rebuilt on each open.
		hero.setLevel((byte) 7);
		open(0);
		assertEquals(7, Emu.value(items[0]));
		assertEquals(hero.getAttack(), Emu.value(items[9]));
	}

	@Test
	public void skillPageOpensOnlyForLearnedSkills() throws Exception {
		NezhaGame game = play(1, 1);
		// At level 1 the skill rows show icons, with icons[10] on a locked skill: row 1 stays
		// closed on FIRE, while row 2 opens the detail page, menuState 6, with its icon and
		// Frame.descriptions[2].
		game.getPlayer().setLevel((byte) 1);
		open(1);
		assertEquals(2, game.menuState);
		Image[] icons = (Image[]) hud("skillIcons");
		Image[] items = (Image[]) Emu.field(game.getHud().skillSlotMenu, "items");
		assertSame(icons[0], items[0]);
		assertSame("skill 1 is locked", icons[10], items[1]);
		Emu.press(Emu.DOWN);
		Emu.press(Emu.FIRE);
		assertEquals("locked skill stays closed", 2, game.menuState);
		Emu.press(Emu.DOWN);
		Emu.press(Emu.FIRE);
		assertEquals(6, game.menuState);
		assertSame(icons[2], ((Button) hud("skillDetailTitle")).label);
		assertEquals(Frame.descriptions[2], Emu.field(game.getHud().skillDetailBox, "source"));
		assertTrue(Emu.shown(game.getHud().skillDetailBox));
		Emu.press(Emu.SOFT_RIGHT);
		assertEquals(2, game.menuState);
		assertFalse(Emu.shown(game.getHud().skillDetailBox));
	}

	@Test
	public void equipRules() throws Exception {
		NezhaGame game = play(1, 1);
		Hero hero = game.getPlayer();
		hero.setLevel((byte) 10); // learned: 0-4 and 8
		// All five slots are emptied, then skill 1 goes into slot 1, so the slot list has a known
		// starting row.
		for (int i = 0; i < 5; i++) {
			hero.equipSkill(i, -1);
		}
		hero.equipSkill(1, 1);
		open(3);
		assertEquals(4, game.menuState);
		Emu.press(Emu.FIRE);
		assertEquals(7, game.menuState);
		// Slot 0's list has 8 rows and opens on row 2; two UPs from row 0 land on 6 because the
		// cursor wraps from 0 to 7.
		assertEquals(8, game.getHud().skillSlotMenu.size());
		assertEquals("skill 1 is in slot 1", 2, cursor("slotCursor"));
		Emu.press(Emu.UP);
		assertEquals(0, cursor("slotCursor"));
		Emu.press(Emu.UP);
		Emu.press(Emu.UP);
		assertEquals(6, cursor("slotCursor"));
		Emu.press(Emu.FIRE);
		// An unlearned skill keeps the list open (menuState 7) and equips nothing.
		assertEquals("skill 6 is not learned", 7, game.menuState);
		assertNull(hero.getEquippedSkill(0));
		// From row 6, two DOWNs wrap through 7 to row 0, which equips skill 0 in slot 0 and draws
		// its icon on the HUD bar.
		Emu.press(Emu.DOWN);
		Emu.press(Emu.DOWN);
		Emu.press(Emu.FIRE);
		assertEquals(4, game.menuState);
		assertSame(hero.getSkill(0), hero.getEquippedSkill(0));
		assertTrue("the HUD bar shows it", Emu.shown(hero.getSkill(0).icon));
		// Four DOWNs on the equipment page reach slot 4, whose list has two rows and opens on row
		// 1.
		for (int i = 0; i < 4; i++) {
			Emu.press(Emu.DOWN);
		}
		Emu.press(Emu.FIRE);
		assertEquals("slot 4 lists skills 8 and 9", 2, game.getHud().skillSlotMenu.size());
		assertEquals(1, cursor("slotCursor"));
		Emu.press(Emu.FIRE);
		assertEquals("skill 9 is not learned", 7, game.menuState);
		// From row 1 one DOWN wraps to row 0, which equips skill 8 in slot 4.
		Emu.press(Emu.DOWN);
		Emu.press(Emu.FIRE);
		assertSame(hero.getSkill(8), hero.getEquippedSkill(4));
		assertTrue(Emu.shown(hero.getSkill(8).icon));
	}

	@Test
	public void mapTravelsOnlyToOtherClearedStages() throws Exception {
		NezhaGame game = play(1, 1);
		// With chapter 1 stages 1 to 4 cleared, LEFT raises storyLevel and RIGHT lowers it,
		// stopping at 1; FIRE on the current stage keeps the map open.
		for (int l = 1; l <= 4; l++) {
			game.clearedStages[1][l] = true;
		}
		open(2);
		assertEquals(3, game.menuState);
		Emu.press(Emu.FIRE);
		assertEquals("the current stage", 3, game.menuState);
		Emu.press(Emu.RIGHT);
		assertEquals("no stage before 1_1", 1, cursor("storyLevel"));
		Emu.press(Emu.LEFT);
		assertEquals(2, cursor("storyLevel"));
		Emu.press(Emu.FIRE);
		Emu.until(21, 50);
		assertEquals(2, game.getLevel());
		assertEquals(0, game.getPendingState());
		// From level 2, two LEFTs reach 4 and UP moves to chapter 2, whose stage 1 is not cleared;
		// DOWN returns to chapter 1 level 4, where FIRE first shows a dialog (menuState 12) and a
		// second FIRE travels.
		open(2);
		Emu.press(Emu.LEFT);
		Emu.press(Emu.LEFT);
		Emu.press(Emu.UP);
		assertEquals(2, cursor("storyChapter"));
		Emu.press(Emu.FIRE);
		assertEquals("2_1 is not cleared", 3, game.menuState);
		Emu.press(Emu.DOWN);
		Emu.press(Emu.FIRE);
		assertEquals(12, game.menuState);
		assertEquals("BOSS\u5173", game.getHud().tipsDialog.lines[0]);
		Emu.press(Emu.FIRE);
		Emu.until(21, 50);
		assertEquals(1, game.getChapter());
		assertEquals(4, game.getLevel());
	}

	@Test
	public void mapIsClosedWhileTheGuideRuns() throws Exception {
		// Without play's travel the guide is still running, so the map row stays closed and the
		// menu stays at menuState 0.
		NezhaGame game = Emu.toMenu();
		SaveManager.reset(game);
		Emu.press(Emu.FIRE);
		Emu.until(21, 200);
		Emu.skipStory();
		assertTrue(game.dialogActive);
		open(2);
		assertEquals(0, game.menuState);
		assertTrue(Emu.shown(game.getHud().mainMenu));
	}

	@Test
	public void saveRestartContinue() throws Exception {
		// Level, experience, slots 0 and 4 and one cleared stage are set, saved from the system
		// row (FIRE twice, menuState 8), then checked again after a fresh boot.
		NezhaGame game = play(2, 3);
		Hero hero = game.getPlayer();
		hero.setLevel((byte) 12);
		hero.setExperience(1234);
		hero.equipSkill(0, 4);
		hero.equipSkill(4, 8);
		game.clearedStages[2][1] = true;
		open(4);
		Emu.press(Emu.FIRE);
		assertEquals(8, game.menuState);
		Emu.press(Emu.FIRE);
		assertEquals("\u4fdd\u5b58\u6210\u529f\uff01", game.getHud().tipsDialog.lines[0]);
		Emu.press(Emu.FIRE);
		// Closing the dialog returns to menuState 5, the system page.
		assertEquals(5, game.menuState);
		assertFalse(Emu.shown(game.getHud().tipsDialog));

		// The fresh boot finds the save, so the main menu's cursor opens on continue, row 1.
		game = Emu.toMenu();
		assertEquals("the cursor starts on continue", 1, cursor("menuSelection"));
		Emu.press(Emu.FIRE);
		Emu.until(21, 200);
		hero = game.getPlayer();
		assertEquals(2, game.getChapter());
		assertEquals(3, game.getLevel());
		assertTrue(game.clearedStages[2][1]);
		// Only [2][1] was set by hand, and [2][2] must load as false.
		assertFalse(game.clearedStages[2][2]);
		assertEquals(12, hero.getLevel());
		assertEquals(1234, hero.getExperience());
		assertSame(hero.getSkill(4), hero.getEquippedSkill(0));
		assertSame(hero.getSkill(8), hero.getEquippedSkill(4));
		assertNull(hero.getEquippedSkill(1));
		assertTrue(Emu.shown(hero.getSkill(4).icon));
		// Reset so later toMenu calls start without this save.
		SaveManager.reset(game);
	}

	@Test
	public void loadRestoresTheSavedStage() throws Exception {
		NezhaGame game = play(1, 2);
		game.getPlayer().setLevel((byte) 9);
		// Saves at level 9, then changes the level and a cleared stage; load from the system page
		// (DOWN, menuState 9) must bring back level 9 at stage 1_2 with play resumed.
		SaveManager.save(game);
		game.getPlayer().setLevel((byte) 3);
		game.clearedStages[1][3] = true;
		open(4);
		Emu.press(Emu.DOWN);
		Emu.press(Emu.FIRE);
		assertEquals(9, game.menuState);
		Emu.press(Emu.FIRE);
		Emu.until(21, 50);
		assertEquals(2, game.getLevel());
		assertEquals(9, game.getPlayer().getLevel());
		assertEquals(0, game.getPendingState());
		SaveManager.reset(game);
	}

	@Test
	public void loadEmptiesTheSlotsTheSaveHasEmpty() throws Exception {
		NezhaGame game = play(1, 1);
		Hero hero = game.getPlayer();
		hero.setLevel((byte) 10);
		for (int i = 0; i < 5; i++) {
			hero.equipSkill(i, -1);
		}
		hero.equipSkill(0, 2);
		SaveManager.save(game);
		// Hiding and reshowing the HUD around the change puts the slot-1 icon on screen; the load
		// must then empty that row because the save held nothing there.
		game.getHud().hideEquippedSkills();
		hero.equipSkill(1, 0);
		game.getHud().showEquippedSkills();
		open(4);
		Emu.press(Emu.DOWN);
		Emu.press(Emu.FIRE);
		Emu.press(Emu.FIRE);
		Emu.until(21, 50);
		Image[] rows = (Image[]) Emu.field(game.getHud().equipMenuRight, "items");
		assertSame(((Image[]) hud("skillIcons"))[2], rows[0]);
		assertNull("the key-9 row is empty again", rows[1]);
		SaveManager.reset(game);
	}

	@Test
	public void loadWithoutSaveAndReturnToMenu() throws Exception {
		NezhaGame game = play(1, 1);
		open(4);
		Emu.press(Emu.DOWN);
		Emu.press(Emu.FIRE);
		// With no save, load shows a dialog (menuState 11) and FIRE goes back to 5; the next row
		// (menuState 10) leaves the stage, which releases the player and returns to the main menu.
		assertEquals(11, game.menuState);
		assertEquals("\u6ca1\u6709\u5b58\u6863", game.getHud().tipsDialog.lines[0]);
		Emu.press(Emu.FIRE);
		assertEquals(5, game.menuState);
		Emu.press(Emu.DOWN);
		Emu.press(Emu.FIRE);
		assertEquals(10, game.menuState);
		Emu.press(Emu.FIRE);
		assertNull("the stage is released", game.getPlayer());
		Emu.until(10, 50);
		assertTrue(Emu.shown(game.getHud().startButton));
	}

	@Test
	public void newGameWithSaveAsksFirst() throws Exception {
		NezhaGame game = play(1, 3);
		SaveManager.save(game);
		game = Emu.toMenu();
		Emu.press(Emu.LEFT);
		Emu.press(Emu.FIRE);
		// With a save, new game asks first: menuIndex 4 is that confirmation, and FIRE starts
		// chapter 0 with the cleared stages wiped.
		assertEquals(4, cursor("menuIndex"));
		assertEquals(10, game.getState());
		Emu.press(Emu.FIRE);
		Emu.until(21, 200);
		assertEquals(0, game.getChapter());
		assertFalse(game.clearedStages[1][3]);
		SaveManager.reset(game);
	}
}
