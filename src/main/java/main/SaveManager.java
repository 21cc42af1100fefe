package main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The saved game, record 1 of the store NEZHA_SAVE: chapter, level, the clearedStages rows
 * (length, then one flag per level), the hero's level and experience, and the skill index of
 * each of the five equipped slots (-1 = empty).
 */
public final class SaveManager {

	private static final String STORE = "NEZHA_SAVE";

	// hero data of the last save loaded or written, applied by restorePlayer
	private static boolean heroKept;
	private static byte heroLevel;
	private static long heroExperience;
	private static byte[] heroSlots = new byte[5];

	/**
	 * A new session starts with no hero data kept.
	 */
	public static void init(NezhaGame owner) {
		heroKept = false;
	}

	public static boolean noSave() {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(STORE, false);
			return store.getNumRecords() == 0;
		} catch (Exception e) {
			return true;
		} finally {
			close(store);
		}
	}

	/**
	 * Sets the game's chapter, level and cleared stages from the save and keeps the hero data
	 * for restorePlayer. Returns false when the save was loaded, true when there is none.
	 */
	public static boolean load(NezhaGame target) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(STORE, false);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
			target.setChapter(in.readByte());
			target.setLevel(in.readByte());
			int rows = in.readByte();
			for (int c = 0; c < rows; c++) {
				int count = in.readByte();
				for (int l = 0; l < count; l++) {
					boolean cleared = in.readBoolean();
					if (c < target.clearedStages.length && l < target.clearedStages[c].length) {
						target.clearedStages[c][l] = cleared;
					}
				}
			}
			heroLevel = in.readByte();
			heroExperience = in.readLong();
			for (int i = 0; i < heroSlots.length; i++) {
				heroSlots[i] = in.readByte();
			}
			heroKept = true;
			return false;
		} catch (Exception e) {
			return true;
		} finally {
			close(store);
		}
	}

	public static void save(NezhaGame source) {
		Hero hero = source.getPlayer();
		if (hero != null) {
			heroLevel = hero.getLevel();
			heroExperience = hero.getExperience();
			Frame[] slots = hero.getEquippedSkills();
			for (int i = 0; i < heroSlots.length; i++) {
				heroSlots[i] = (byte) (slots[i] != null ? slots[i].getIconIndex() : -1);
			}
			heroKept = true;
		}
		RecordStore store = null;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeByte(source.getChapter());
			out.writeByte(source.getLevel());
			out.writeByte(source.clearedStages.length);
			for (int c = 0; c < source.clearedStages.length; c++) {
				out.writeByte(source.clearedStages[c].length);
				for (int l = 0; l < source.clearedStages[c].length; l++) {
					out.writeBoolean(source.clearedStages[c][l]);
				}
			}
			out.writeByte(heroLevel);
			out.writeLong(heroExperience);
			out.write(heroSlots);
			byte[] data = bytes.toByteArray();
			store = RecordStore.openRecordStore(STORE, true);
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(store);
		}
	}

	/**
	 * Gives the hero the level, experience and equipped skills of the last save loaded or written.
	 */
	public static void restorePlayer(Hero hero) {
		if (!heroKept || hero == null) {
			return;
		}
		hero.setLevel(heroLevel);
		hero.setExperience(heroExperience);
		for (int i = 0; i < heroSlots.length; i++) {
			hero.equipSkill(i, -1);
		}
		for (int i = 0; i < heroSlots.length; i++) {
			if (heroSlots[i] >= 0) {
				hero.equipSkill(i, heroSlots[i]);
			}
		}
	}

	/**
	 * Deletes the save.
	 */
	public static void reset(NezhaGame owner) {
		heroKept = false;
		try {
			RecordStore.deleteRecordStore(STORE);
		} catch (Exception e) {
		}
	}

	private static void close(RecordStore store) {
		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}
}
