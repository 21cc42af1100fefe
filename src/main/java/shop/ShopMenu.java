package shop;

import java.util.Vector;

import main.MapLoader;

/**
 * The dialogue scripts 0..19, read from /script.txt (UTF-8). In that file "@n" starts script n,
 * and each following line "speaker text" is one line of it, speaker being the portrait index
 * (0 the hero, 1..4 the bosses of chapters 1..4, 5 the master). Blank lines and '#' comments are
 * skipped. Scripts 3, 9, 14 and 19 open the boss fights of chapters 1..4; 4, 10 and 15 close
 * those of chapters 1..3.
 */
public final class ShopMenu {

	/**
	 * The portrait action (of the dialogue's icon actor) shown for each speaker index.
	 */
	public static int[] animations = {0, 1, 2, 3, 4, 5};

	private static final ShopEntry[] NONE = new ShopEntry[0];

	private Script[] scripts;

	public void load() {
		scripts = new Script[20];
		Vector[] lines = new Vector[scripts.length];
		try {
			String[] text = MapLoader.readLines("/script.txt");
			int current = -1;
			for (int i = 0; i < text.length; i++) {
				String line = text[i];
				if (line.charAt(0) == '@') {
					current = Integer.parseInt(line.substring(1).trim());
				} else if (current >= 0 && current < scripts.length) {
					int space = line.indexOf(' ');
					if (space > 0) {
						if (lines[current] == null) {
							lines[current] = new Vector();
						}
						lines[current].addElement(new ShopEntry(Integer.parseInt(line.substring(0, space)), line.substring(space + 1).trim()));
					}
				}
			}
		} catch (Exception e) {
			System.out.println("Script load error: " + e);
		}
		for (int i = 0; i < scripts.length; i++) {
			ShopEntry[] entries = NONE;
			if (lines[i] != null) {
				entries = new ShopEntry[lines[i].size()];
				lines[i].copyInto(entries);
			}
			scripts[i] = new Script(entries);
		}
	}

	public void release() {
		scripts = null;
	}

	/**
	 * Script i (empty when the file has none or i is out of range); load must have run.
	 */
	public Script getScript(int i) {
		if (i < 0 || i >= scripts.length) {
			return new Script(NONE);
		}
		return scripts[i];
	}

	/**
	 * The lines of one script.
	 */
	public static final class Script {

		private final ShopEntry[] lines;

		Script(ShopEntry[] lines) {
			this.lines = lines;
		}

		public ShopEntry[] getLines() {
			return lines;
		}
	}
}
