package main;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engine.util.data.struct.list.ObjectList;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test support: a headless MicroEmulator device (images, fonts, an in-memory record store), a fresh
 * game for each test, and a frame stepper that updates and paints the game as GameCanvas does.
 */
final class Emu {

	static final int FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	private static boolean ready;

	private static Graphics screen;

	static NezhaGame game;

	/** A new game booted to the sound prompt (state 4). */
	static NezhaGame boot() throws Exception {
		if (!ready) {
			EmulatorContext context = new EmulatorContext() {
				private final DisplayComponent display = new NoUiDisplayComponent();
				private final InputMethod input = new J2SEInputMethod();
				private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
				private final FontManager fonts = new J2SEFontManager();

				public DisplayComponent getDisplayComponent() { return display; }
				public InputMethod getDeviceInputMethod() { return input; }
				public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
				public FontManager getDeviceFontManager() { return fonts; }
				public InputStream getResourceAsStream(String name) { return Emu.class.getResourceAsStream(name); }
				public boolean platformRequest(String url) { return false; }
			};
			Common emulator = new Common(context);
			List params = new ArrayList();
			params.add("--rms");
			params.add("memory");
			emulator.initParams(params, new DeviceEntry("Default device", null,
					"org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
			MIDletBridge.setThreadMIDletContext(new MIDletContext());
			MIDletBridge.setCurrentMIDlet(new MainMidlet());
			screen = Image.createImage(GameScreen.screenWidth, GameScreen.screenHeight).getGraphics();
			ready = true;
		}
		Field single = NezhaGame.class.getDeclaredField("instance");
		single.setAccessible(true);
		single.set(null, null);
		GameScreen.initialized = false;
		new GameCanvas();
		game = NezhaGame.getInstance();
		game.init();
		frames(1);
		return game;
	}

	/** Runs n frames of 50 ms, painting each one. */
	static void frames(int n) {
		for (int i = 0; i < n; i++) {
			game.update(50);
			game.paint(screen);
		}
	}

	/** Presses and releases a key over one frame. */
	static void press(int key) {
		game.addKeyHeld(key);
		frames(1);
		game.releaseKey(key);
		frames(1);
	}

	/** Holds a key for n frames. */
	static void hold(int key, int n) {
		game.addKeyHeld(key);
		frames(n);
		game.releaseKey(key);
		frames(1);
	}

	/** Runs frames until the game reaches the state, failing after max frames. */
	static void until(int state, int max) {
		for (int i = 0; i < max && game.getState() != state; i++) {
			frames(1);
		}
		if (game.getState() != state) {
			throw new AssertionError("state " + game.getState() + " instead of " + state);
		}
	}

	/** Boots through the prompt (sound off), the splash and the intro to the main menu. */
	static NezhaGame toMenu() throws Exception {
		boot();
		press(SOFT_RIGHT);
		until(10, 2000);
		return game;
	}

	/** Holds fire until the story scroll (pending state 5) has ended. */
	static void skipStory() {
		game.addKeyHeld(FIRE);
		for (int i = 0; i < 400 && game.getPendingState() == 5; i++) {
			frames(1);
		}
		game.releaseKey(FIRE);
		frames(1);
	}

	/** Whether the widget is in the renderer's list. */
	static boolean shown(Object widget) throws Exception {
		return ((ObjectList) field(game.getHud().getRenderer(), "list")).contains(widget);
	}

	/** The number a NumberDisplay holds. */
	static long value(NumberDisplay d) throws Exception {
		Field f = NumberDisplay.class.getDeclaredField("digits");
		f.setAccessible(true);
		byte[] digits = (byte[]) f.get(d);
		long v = 0;
		for (int i = 0; i < digits.length; i++) {
			v = v * 10 + digits[i];
		}
		return v;
	}

	static Object field(Object owner, String name) throws Exception {
		Class c = owner instanceof Class ? (Class) owner : owner.getClass();
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner instanceof Class ? null : owner);
	}

	static void set(Object owner, String name, Object value) throws Exception {
		Class c = owner instanceof Class ? (Class) owner : owner.getClass();
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(owner instanceof Class ? null : owner, value);
	}
}
