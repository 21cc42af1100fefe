package main;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import lib.engine.core.game.map.TileMap;
import lib.engine.core.game.map.World;
import lib.engine.core.game.sprite.Sprite;

/**
 * Reads a stage file (/Map/<chapter>_<level>.gb) into a TileMap. The file is UTF-8 text, one
 * command per line; blank lines and lines starting with '#' are ignored, numbers are separated by
 * spaces:
 * <pre>
 * tile 32 32                  tile width and height in pixels
 * grid 75 10                  columns and rows; the next 10 lines are the rows, top to bottom,
 * 0*20 1 1 -1 ...             one tile index per column (-1 = empty); "v*n" is v repeated n times
 * monster kind x y level      a common monster, kind 1..4 (sprite 8 + kind)
 * boss kind x y level         the stage boss, kind 5..8 (sprite = kind), handed to setTarget
 * exit chapter level x y dir  an exit to stage chapter_level; dir 4 = the hero enters that stage
 *                             from the left (going forward), 3 = from the right (going back)
 * </pre>
 * x is an object's horizontal centre and y its ground line (the walkable band is y 240..310).
 * A map of 75 x 10 tiles of 32 pixels is 2400 x 320.
 */
public final class MapLoader {

	// collision box (width, depth) of each kind of object
	private static final short MONSTER_W = 40, MONSTER_H = 20;
	private static final short BOSS_W = 48, BOSS_H = 24;
	private static final short EXIT_W = 24, EXIT_H = 90;

	public static void load(TileMap map, String mapPath, String tilesPath) throws Exception {
		String[] lines = readLines(mapPath);
		World world = map.getWorld();
		NezhaGame game = NezhaGame.getInstance();
		int tileW = 32, tileH = 32;
		byte[][] grid = null;
		int exits = 0;
		for (int i = 0; i < lines.length; i++) {
			int[] v = numbers(lines[i]);
			String cmd = word(lines[i]);
			if (cmd.equals("tile")) {
				tileW = v[0];
				tileH = v[1];
			} else if (cmd.equals("grid")) {
				grid = new byte[v[1]][v[0]];
				for (int r = 0; r < v[1]; r++) {
					int[] row = numbers(lines[++i]);
					for (int c = 0; c < v[0]; c++) {
						grid[r][c] = (byte) (c < row.length ? row[c] : -1);
					}
				}
			} else if (cmd.equals("monster")) {
				Sprite sprite = SpriteCache.get((byte) (8 + v[0]));
				Monster monster = new Monster((byte) v[0], true, (short) v[1], (short) v[2], MONSTER_W, MONSTER_H, (short) 0, offset(sprite, 44), (short) v[3]);
				monster.setSprite(sprite);
				monster.setFacing((byte) 3);
				monster.setWorld(world);
				world.add(monster);
			} else if (cmd.equals("boss")) {
				Sprite sprite = SpriteCache.get((byte) v[0]);
				Player boss = new Player((byte) v[0], true, (short) v[1], (short) v[2], BOSS_W, BOSS_H, (short) 0, offset(sprite, 60), (short) v[3]);
				boss.setSprite(sprite);
				boss.setFacing((byte) 3);
				boss.setWorld(world);
				world.add(boss);
				game.setTarget(boss);
			} else if (cmd.equals("exit") && exits < 2) {
				Sprite sprite = SpriteCache.get((byte) 3);
				Mine exit = new Mine((byte) 3, true, (short) v[2], (short) v[3], EXIT_W, EXIT_H, (short) 0, offset(sprite, 48));
				exit.setSprite(sprite);
				exit.setKind((byte) 1);
				exit.setValue((short) (v[0] * 10 + v[1]));
				exit.setFacing((byte) v[4]);
				world.add(exit);
				game.addExit(exit);
				exits++;
			}
		}
		if (grid != null) {
			map.setTiles(Image.createImage(tilesPath), tileW, tileH, grid);
		}
	}

	// the drawing offset that puts the bottom of a frame on the ground line
	private static short offset(Sprite sprite, int fallback) {
		return (short) (sprite != null ? sprite.getFrameHeight() / 2 : fallback);
	}

	// the first word of a line
	private static String word(String line) {
		int end = line.indexOf(' ');
		return end < 0 ? line : line.substring(0, end);
	}

	// every number on a line, skipping words; "v*n" gives v n times
	private static int[] numbers(String line) {
		int[] out = new int[16];
		int size = 0;
		int i = 0;
		int len = line.length();
		while (i < len) {
			while (i < len && line.charAt(i) == ' ') {
				i++;
			}
			int start = i;
			while (i < len && line.charAt(i) != ' ') {
				i++;
			}
			if (start == i) {
				break;
			}
			String token = line.substring(start, i);
			char first = token.charAt(0);
			if (first != '-' && (first < '0' || first > '9')) {
				continue;
			}
			int star = token.indexOf('*');
			int value = Integer.parseInt(star < 0 ? token : token.substring(0, star));
			int count = star < 0 ? 1 : Integer.parseInt(token.substring(star + 1));
			for (int k = 0; k < count; k++) {
				if (size == out.length) {
					int[] bigger = new int[size * 2];
					System.arraycopy(out, 0, bigger, 0, size);
					out = bigger;
				}
				out[size++] = value;
			}
		}
		int[] result = new int[size];
		System.arraycopy(out, 0, result, 0, size);
		return result;
	}

	/**
	 * Reads a UTF-8 text resource and returns its lines, trimmed, without blank lines and
	 * '#' comments.
	 */
	public static String[] readLines(String path) throws IOException {
		InputStream in = MapLoader.class.getResourceAsStream(path);
		if (in == null) {
			throw new IOException(path);
		}
		Vector lines = new Vector();
		try {
			InputStreamReader reader = new InputStreamReader(in, "UTF-8");
			StringBuffer line = new StringBuffer();
			int c;
			do {
				c = reader.read();
				if (c == '\n' || c == -1) {
					String text = line.toString().trim();
					if (text.length() > 0 && text.charAt(0) != '#') {
						lines.addElement(text);
					}
					line.setLength(0);
				} else if (c != '\r' && c != 0xFEFF) {
					line.append((char) (c == '\t' ? ' ' : c));
				}
			} while (c != -1);
		} finally {
			in.close();
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}
}
