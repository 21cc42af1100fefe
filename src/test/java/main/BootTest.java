/*
 * Boots the game in the Emu harness and drives it with key presses and frames. The tests check
 * state numbers and private fields read by name through Emu.field. States seen here are 4 the
 * sound prompt, 2 the splash, 3 the intro and 10 the main menu.
 */
package main;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import lib.engine.core.game.actor.Actor;

import org.junit.Test;

import sound.SoundPlayer;

/** The sound prompt, the splash, the intro and the main menu's screens. */
public class BootTest {

	@Test
	public void soundPromptAnswersGoToTheSplash() throws Exception {
		NezhaGame game = Emu.boot();
		assertEquals(4, game.getState());
		// SOFT_LEFT answers yes and SOFT_RIGHT answers no, and both lead to the splash.
		Emu.press(Emu.SOFT_LEFT);
		assertEquals(2, game.getState());
		assertTrue(SoundPlayer.enabled);
		game = Emu.boot();
		Emu.press(Emu.SOFT_RIGHT);
		assertEquals(2, game.getState());
		assertFalse(SoundPlayer.enabled);
	}

	@Test
	public void splashLastsFiveSeconds() throws Exception {
		NezhaGame game = Emu.boot();
		Emu.press(Emu.SOFT_RIGHT);
		// The splash must outlast 97 frames and end by frame 101.
		Emu.frames(97);
		assertEquals(2, game.getState());
		Emu.frames(4);
		assertEquals("the intro has begun", 3, game.getState());
		game.getHud().createSplash();
		// Releasing a splash that was created but never painted must not fail.
		game.getHud().releaseSplash(); // before its first paint
	}

	@Test
	public void outlinedTextTakesItsColours() throws Exception {
		Emu.boot();
		Image image = Image.createImage(40, 20);
		GameScreen.drawOutlinedSubstring(image.getGraphics(), "AB", 0, 2, 0x00FF00, 0x0000FF, 2, 2, 20);
		int[] rgb = new int[40 * 20];
		image.getRGB(rgb, 0, 40, 0, 0, 40, 20);
		boolean text = false, outline = false;
		for (int i = 0; i < rgb.length; i++) {
			// getRGB returns ARGB values, so the alpha byte is masked off before comparing
			// colours.
			text |= (rgb[i] & 0xFFFFFF) == 0x00FF00;
			outline |= (rgb[i] & 0xFFFFFF) == 0x0000FF;
		}
		assertTrue(text && outline);
	}

	@Test
	public void introFightsThenShowsTheMenu() throws Exception {
		NezhaGame game = Emu.boot();
		Emu.press(Emu.SOFT_RIGHT);
		Emu.until(3, 200);
		assertNotNull("the boss of 3_6 is the target", Emu.field(game, "target"));
		Actor cutscene = (Actor) Emu.field(game, "cutscene");
		boolean cast = false;
		// Steps one frame at a time while the cutscene actor stays in action 0. It records whether
		// the hero reached status 12 on any of those frames.
		for (int i = 0; i < 400 && cutscene.getAction() == 0; i++) {
			Emu.frames(1);
			cast |= game.getPlayer() != null && game.getPlayer().getStatus() == 12;
		}
		assertTrue("the hero casts its first skill", cast);
		Emu.until(10, 2000);
		assertNull(game.getPlayer());
		assertTrue(game.getHud().getRenderer() != null);
	}

	@Test
	public void menuEntriesWrapAndContinueWithoutSave() throws Exception {
		NezhaGame game = Emu.toMenu();
		assertEquals(0, ((Byte) Emu.field(game, "menuSelection")).byteValue());
		Emu.press(Emu.LEFT);
		// The menu has seven entries, 0 to 6. LEFT from the first wraps to the last, and RIGHT
		// from the last wraps to 0.
		assertEquals(6, ((Byte) Emu.field(game, "menuSelection")).byteValue());
		Emu.press(Emu.RIGHT);
		Emu.press(Emu.RIGHT);
		assertEquals(1, ((Byte) Emu.field(game, "menuSelection")).byteValue());
		Emu.frames(10);
		Emu.press(Emu.FIRE);
		assertEquals(10, game.getState());
		// With no save, entry 1 leaves the game in the menu state and shows the no-record tip.
		assertEquals("没有记录", game.getHud().tipsDialog.lines[0]);
	}

	@Test
	public void settingsTurnMusicOff() throws Exception {
		NezhaGame game = Emu.toMenu();
		// Sound is forced on first so the test can see the second dialog choice switch it off.
		SoundPlayer.enabled = true;
		Emu.press(Emu.RIGHT);
		Emu.press(Emu.RIGHT);
		Emu.press(Emu.FIRE);
		assertEquals(1, ((Byte) Emu.field(game, "menuIndex")).byteValue());
		Emu.press(Emu.DOWN);
		assertEquals(1, ((Byte) Emu.field(game, "dialogChoice")).byteValue());
		Emu.press(Emu.FIRE);
		assertFalse(SoundPlayer.enabled);
		assertEquals(0, ((Byte) Emu.field(game, "menuIndex")).byteValue());
	}

	@Test
	public void helpScrollsAndReturns() throws Exception {
		NezhaGame game = Emu.toMenu();
		for (int i = 0; i < 3; i++) {
			Emu.press(Emu.RIGHT);
		}
		Emu.press(Emu.FIRE);
		assertEquals(2, ((Byte) Emu.field(game, "menuIndex")).byteValue());
		Emu.press(Emu.DOWN);
		Emu.press(Emu.UP);
		// DOWN then UP must bring the help text back to its first line.
		assertEquals(0, game.getHud().helpTextBox.scrollIndex);
		Emu.press(Emu.SOFT_RIGHT);
		assertEquals(0, ((Byte) Emu.field(game, "menuIndex")).byteValue());
		Emu.press(Emu.RIGHT);
		Emu.press(Emu.FIRE);
		assertEquals(3, ((Byte) Emu.field(game, "menuIndex")).byteValue());
		Emu.press(Emu.FIRE);
		assertEquals(0, ((Byte) Emu.field(game, "menuIndex")).byteValue());
	}

	@Test
	public void moreScreenGoesToExitScreenOrBack() throws Exception {
		NezhaGame game = Emu.toMenu();
		Emu.press(Emu.LEFT);
		Emu.press(Emu.FIRE);
		assertEquals(32, game.getState());
		// Leaving the more screen with SOFT_LEFT returns to the menu with GameScreen.initialized
		// false. Leaving it with SOFT_RIGHT goes to state 31 with initialized true.
		Emu.press(Emu.SOFT_LEFT);
		assertEquals(10, game.getState());
		assertFalse(GameScreen.initialized);
		Emu.press(Emu.FIRE);
		Emu.press(Emu.SOFT_RIGHT);
		assertEquals(31, game.getState());
		assertTrue(GameScreen.initialized);
	}
}
