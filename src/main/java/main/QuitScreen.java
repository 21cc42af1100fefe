/*
 * Shows the quit picture over black: a centred background, a centred upper image, and a lower
 * image flush with the bottom of the screen. Building one sets GameScreen.initialized, which
 * MainMenuScreen checks to stop drawing its back arrow.
 */
package main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * “游戏退出”画面
 */
final class QuitScreen extends Widget implements Updatable {

	// 需要用到的图片
	private Image backgroundImage = null;
	private Image quitImage0 = null;
	private Image quitImage1 = null;

	/**
	 * The position arguments are replaced by 0, 0. A failed load is swallowed, leaving that image
	 * and the ones after it null, and paint needs all three.
	 */
	public QuitScreen(int x_, int y_, int width_, int height_) {
		super(0, 0, width_, height_);

		this.typeId = 80;

		try {
			if (backgroundImage == null)
				backgroundImage = Image.createImage("/logo/GBlack.png");
			if (quitImage0 == null)
				quitImage0 = Image.createImage("/logo/Quit_0.png");
			if (quitImage1 == null)
				quitImage1 = Image.createImage("/logo/Quit_1.png");
		} catch (Exception e) {
		}
		GameScreen.initialized = true;
	}

	public final void paint(Graphics g_) {
		// 黑色背景
		g_.setColor(0);
		g_.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

		// 画背景图片
		g_.drawImage(backgroundImage, (GameScreen.screenWidth - backgroundImage.getWidth()) / 2,
				(GameScreen.screenHeight - backgroundImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);

		// 画退出图片
		g_.drawImage(quitImage0, (GameScreen.screenWidth - quitImage0.getWidth()) / 2,
				(GameScreen.screenHeight - quitImage0.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
		// The anchor is top-left, so subtracting the full image height puts this image flush with
		// the bottom edge.
		g_.drawImage(quitImage1, (GameScreen.screenWidth - quitImage1.getWidth()) / 2,
				(GameScreen.screenHeight - quitImage1.getHeight()), Graphics.TOP | Graphics.LEFT);
	}

	public final void update(int deltaTime_) {
	}

	/**
	 * 清除所有图片资源
	 */
	public final void clearImage() {
		// After clearImage, paint needs the images loaded again, and only the constructor loads
		// them.
		if (backgroundImage != null)
			backgroundImage = null;
		if (quitImage0 != null)
			quitImage0 = null;
		if (quitImage1 != null)
			quitImage1 = null;
	}
}
