package main;

import javax.microedition.lcdui.Image;

import lib.engine.core.game.sprite.Sprite;

/**
 * Loads each sprite once: id i is /Sprite/i.sprite cut from /Sprite/i.png. Ids: 0 hero, 1 hero
 * menu panel, 2 hero level-up panel, 3 stage exit, 4 skill effects, 5..8 bosses, 9..12 common
 * monsters (kind 1..4).
 */
public final class SpriteCache {

	private static Sprite[] sprites = new Sprite[13];

	/**
	 * The cached sprite, loaded on first use; null (and printed) when the files are missing.
	 */
	public static Sprite get(byte id) {
		if (id < 0 || id >= sprites.length) {
			return null;
		}
		if (sprites[id] == null) {
			try {
				sprites[id] = Sprite.load("/Sprite/" + id + ".sprite", Image.createImage("/Sprite/" + id + ".png"));
			} catch (Exception e) {
				System.out.println("Sprite " + id + " not loaded: " + e);
			}
		}
		return sprites[id];
	}

	/**
	 * Forgets one sprite; objects still holding it keep drawing it.
	 */
	static void remove(byte id) {
		if (id >= 0 && id < sprites.length) {
			sprites[id] = null;
		}
	}

	/**
	 * Forgets every sprite, so the next get loads it again.
	 */
	public static void clear() {
		for (int i = 0; i < sprites.length; i++) {
			sprites[i] = null;
		}
	}
}
