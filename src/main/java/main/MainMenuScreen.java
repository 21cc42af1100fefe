package main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 显示 Logo 与 "more" 图片的画面
 */
final class MainMenuScreen extends Widget implements Updatable {
	// 需要用到的图片
	private Image backgroundImage = null;
	private Image moreUpImage = null;
	private Image moreDownImage = null;
	private Image backImage = null; // 返回箭头

	public MainMenuScreen(int x_, int y_, int width_, int height_) {
		// x_ and y_ are ignored, so the screen always sits at the origin.
		super(0, 0, width_, height_);

		this.typeId = 79;

		// A load failure is swallowed, and images after the failing one stay null.
		try {
			if (backgroundImage == null)
				backgroundImage = Image.createImage("/logo/GBlack.png");
			if (moreUpImage == null)
				moreUpImage = Image.createImage("/logo/more0.png");
			if (moreDownImage == null)
				moreDownImage = Image.createImage("/logo/more1.png");
			if (backImage == null)
				backImage = Image.createImage("/logo/back.png");
		} catch (Exception e) {
		}
	}

	/**
	 * Anchor 20 is TOP | LEFT, so positions are top-left corners. The background and upper image
	 * are centred, the lower image sits flush with the bottom edge, and the back arrow sits 13
	 * pixels in from the bottom-right corner. The arrow is drawn only until QuitScreen sets
	 * GameScreen.initialized.
	 */
	public final void paint(Graphics g_) {
		// 黑色背景
		g_.setColor(0);
		g_.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

		// 画背景图
		g_.drawImage(backgroundImage, (GameScreen.screenWidth - backgroundImage.getWidth()) / 2,
				(GameScreen.screenHeight - backgroundImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);

		// 画 "more" 的上半截
		g_.drawImage(moreUpImage, (GameScreen.screenWidth - moreUpImage.getWidth()) / 2,
				(GameScreen.screenHeight - moreUpImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);

		// 画 "more" 的下半截
		g_.drawImage(moreDownImage, (GameScreen.screenWidth - moreDownImage.getWidth()) / 2,
				(GameScreen.screenHeight - moreDownImage.getHeight()), Graphics.TOP | Graphics.LEFT);

		/*
		 * 绘制返回箭头
		 */
		if (!GameScreen.initialized) {
			// 画右下角的箭头
			g_.drawImage(backImage, (GameScreen.screenWidth - backImage.getWidth() - 13),
					(GameScreen.screenHeight - backImage.getHeight() - 13), Graphics.TOP | Graphics.LEFT);
		}
	}

	public final void update(int deltaTime_) {
	}

	/**
	 * 清除所有图片资源
	 */
	public final void clearImage() {
		// Only references are dropped, so paint must not run afterwards.
		if (backgroundImage != null)
			backgroundImage = null;
		if (moreUpImage != null)
			moreUpImage = null;
		if (moreDownImage != null)
			moreDownImage = null;
		if (backImage != null)
			backImage = null;
	}
}
