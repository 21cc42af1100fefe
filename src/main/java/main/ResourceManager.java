package main;

/**
 * Keeps the sprites a stage needs loaded in SpriteCache ahead of the map: loadCommon the ones
 * every stage uses, loadStage the enemies of the stage about to be built.
 */
public final class ResourceManager {

	// hero, hero menu panel, hero level-up panel, stage exit, skill effects
	private static final byte[] COMMON = {0, 1, 2, 3, 4};

	// sprites loaded by loadStage, dropped by releaseStage
	private static byte[] stageSprites;

	public static void loadCommon() {
		for (int i = 0; i < COMMON.length; i++) {
			SpriteCache.get(COMMON[i]);
		}
	}

	/**
	 * Loads the four common monsters (sprites 9..12) and, on the last level of chapters 1-4, the
	 * chapter's boss (sprite 4 + chapter).
	 */
	public static void loadStage() {
		NezhaGame game = NezhaGame.getInstance();
		int chapter = game.getChapter();
		boolean boss = chapter > 0 && game.getLevel() == game.clearedStages[chapter].length - 1;
		stageSprites = new byte[boss ? 5 : 4];
		for (int i = 0; i < 4; i++) {
			stageSprites[i] = (byte) (9 + i);
		}
		if (boss) {
			stageSprites[4] = (byte) (4 + chapter);
		}
		for (int i = 0; i < stageSprites.length; i++) {
			SpriteCache.get(stageSprites[i]);
		}
	}

	public static void releaseStage() {
		if (stageSprites != null) {
			for (int i = 0; i < stageSprites.length; i++) {
				SpriteCache.remove(stageSprites[i]);
			}
			stageSprites = null;
		}
	}

	public static void releaseCommon() {
		for (int i = 0; i < COMMON.length; i++) {
			SpriteCache.remove(COMMON[i]);
		}
	}

	/**
	 * A new game starts with no stage sprites kept from the last one.
	 */
	public static void reset() {
		releaseStage();
	}
}
