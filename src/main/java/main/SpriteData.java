package main;

/**
 * Action tables set on loaded sprites; each row is one action as frame, ms, frame, ms, ...
 */
public final class SpriteData {

	/**
	 * The hero (/Sprite/0.png, 28 frames of 120 x 140): 0 idle (loop), 1 walk (loop), 2 3 4 the
	 * three hits, 5, 6, 7 hurt, 8 knocked down / dying, 9 getting up, 10 skill cast.
	 */
	public static final short[][] hero = {
		{0, 400, 1, 400},
		{2, 120, 3, 120, 4, 120, 5, 120},
		{6, 70, 7, 90, 8, 90},
		{9, 70, 10, 90, 11, 90},
		{12, 70, 13, 110, 14, 120},
		{15, 200},
		{16, 200},
		{17, 120, 18, 180},
		{19, 150, 20, 150, 21, 400},
		{22, 200, 23, 200},
		{24, 100, 25, 100, 26, 150, 27, 250}
	};
}
