/*
 * Builds, shows, hides and frees the game's on-screen widgets: the splash, exit and more screens,
 * the main menu and its subscreens, the in-game menu pages, the HUD, dialogs and message boxes.
 * Load and create methods read PNG and sprite resources and build widgets into fields. Show and
 * hide methods add those widgets to, or remove them from, the SceneList returned by getRenderer.
 * Release methods call clearImage and null the fields. The NezhaGame given to the constructor
 * supplies player stats, chapter, level, cleared stages and load progress. The button and font
 * image arrays are lazy caches shared by every screen. Order matters: construct first, because
 * that sets the static font metrics every layout uses; then load a screen before showing it, and
 * release it only after it has loaded.
 */
package main;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {

	/**
	 * Logical screen size. Every layout below derives positions from these two values, so changing
	 * them moves all the centred widgets.
	 */
	public static int screenWidth = 240;

	public static int screenHeight = 320;

	/**
	 * Pixel width of one CJK glyph in the current font, measured in the constructor. Text boxes
	 * divide their pixel width by it to get characters per line: if it is 12, a 200-pixel box
	 * wraps at 16 characters.
	 */
	static byte chineseCharWidth;

	/**
	 * Font height in pixels, narrowed to a byte. It sets the line pitch for wrapped text and the
	 * row height of option menus.
	 */
	static byte fontHeight;

	/**
	 * Null until the NezhaGame constructor runs. The layouts that call stringWidth need it set
	 * first.
	 */
	public static Font font = null;

	private NezhaGame gameData;

	private SceneList renderer;
	
	/**
	 * Lazy cache where slot n holds /GameUI/Button/buttonN.png. Loaders fill a slot only while it
	 * is null, so a screen loaded second reuses what the first one read. Slots 0 to 6 are used.
	 */
	private Image[] buttonImages = new Image[10];

	/**
	 * Lazy cache where slot n holds /GameUI/Fonts/fontN.png, filled the same way as buttonImages.
	 * Slots 0 to 5 are used.
	 */
	private Image[] fontImages = new Image[20];
	
	static boolean initialized = false;

	private LogoSplash loadingOverlay;
        
	private QuitScreen exitScreen;

        private MainMenuScreen moreScreen;

	private ImageSprite backgroundImage;
	private ImageSprite leftArrow;
	private ImageSprite rightArrow;

	public Menu startButton;

	public ActorWidget bottomPanel;

	/**
	 * Three floating sprites that share one image. They are added with every main-menu subscreen
	 * and restarted each time.
	 */
	private FloatingSprite[] bubbles;

	public OptionMenu settingsMenu;

	public Window helpTextBox;

	/**
	 * Help text shown both in helpTextBox on the main menu and in the narrower skillHelpBox.
	 */
	private String helpText = "操作帮助：2468键为方向键,控制角色移动。79*#键为主动技能键,玩家可控制技能的释放。^^游戏帮助：游戏中被动技能触发有一定几率,且根据连击数量的多少计算。攻击力：决定角色对敌人的攻击的多少。防御力：可以使角色减少被伤害的体力值。精神力：决定主动攻击技能的伤害。";

	private Window skillHelpBox;
	// about box
	public Window aboutBox;

	private OptionMenu buyMenu;

	public TipsDialog tipsDialog;

	private Button tipsYesButton;

	private Button tipsNoButton;

	public TimedMessage noticeBox;

	public CreditsScroll scrollList;

	private Button menuButton;

	private Button backButton;

	private Button nextButton;

	private ImageSprite backgroundFrame;

	public Menu mainMenu;

	private Panel statsPanel;

	private Menu attrMenuTop;

	private Menu attrMenuBottom;

	/**
	 * Twelve number displays, filled by refreshAttributes in a fixed order: level, HP, max HP, MP,
	 * max MP, SP, max SP, experience, experience to next level, attack, defense and spirit.
	 */
	private NumberDisplay[] attrItems;

	private Button skillTitle;
	private Button skillDetailTitle;

	public Menu skillSlotMenu;

	private Panel skillIconPanel;

	public Window skillDetailBox;

	/**
	 * Eleven label images. Entries 0 to 9 belong to skills of the same index, and entry 10 is the
	 * placeholder shown for a skill that is not learned.
	 */
	private Image[] skillIcons;
	private Button playerTitle;
	public BoardView playerView;

	private Button equipTitle;
	public Menu equipMenuLeft;
	public Menu equipMenuRight;
	private Image[] equipIcons;
	/**
	 * Right-column images of the equip menu, one per equipped slot, null where no skill is
	 * equipped.
	 */
	private Image[] equipItems;
	private Button systemTitle;
	public Menu systemMenu;
	private Image[] systemIcons;

	private ImageSprite avatarFrame;

	private NumberDisplay avatarLevel;
	public ProgressBar hpBar, mpBar, spBar, expBar;

	/**
	 * Six digit sheets, gamenum0 to gamenum5. Entry 4 supplies small digits and the attribute
	 * separator, entry 5 the skill-key digits, and entry 2 the portrait.
	 */
	public Image[] numberImages;

	private Image skillsBarImage;
	private NumberDisplay portrait;
	/**
	 * One frame sprite per entry of the player's equipped-skill array, laid side by side along the
	 * bottom of the screen.
	 */
	public ImageSprite[] skillSlots;

	private TextLabel levelLabel;
	/**
	 * Key digits drawn under only the first four skill slots.
	 */
	private NumberDisplay[] skillKeyLabels;

	public ItemPanel dialogBox;

	private ActorWidget autoSkillIcon;
	private Panel messagePanel;

	private TextLabel messageLabel;

	private ActorWidget mAuxIcon;
	private Marker mAvatarMarker;

	public MessageBox messageBox;

        /**
         * Fills the whole screen. It must be created before showSplash, and the release method
         * nulls it, so show or hide after release passes null to the renderer. The exit and more
         * screens below follow the same create, show, hide and release pattern.
         */
        public final void createSplash() {
		this.loadingOverlay = new LogoSplash(0, 0,
				GameScreen.screenWidth, GameScreen.screenHeight);
	}

        /**
         * Clears the overlay's image and drops the field. A later show needs createSplash again.
         */
        public final void releaseSplash() {
		this.loadingOverlay.clearImage();
		this.loadingOverlay = null;
	}

        public final void showSplash() {
		this.renderer.add(this.loadingOverlay);
	}

        public final void hideSplash() {
		this.renderer.remove(this.loadingOverlay);
	}

        public final void createExitScreen() {
		this.exitScreen = new QuitScreen(0, 0,
				GameScreen.screenWidth, GameScreen.screenHeight);
	}

        public final void releaseExitScreen() {
		this.exitScreen.clearImage();
		this.exitScreen = null;
	}

        public final void showExitScreen() {
		this.renderer.add(this.exitScreen);
	}

        public final void hideExitScreen() {
		this.renderer.remove(this.exitScreen);
	}

        public final void createMoreScreen() {
		this.moreScreen = new MainMenuScreen(0, 0,
				GameScreen.screenWidth, GameScreen.screenHeight);
	}

        public final void releaseMoreScreen() {
		this.moreScreen.clearImage();
		this.moreScreen = null;
	}

        public final void showMoreScreen() {
		this.renderer.add(this.moreScreen);
	}

        public final void hideMoreScreen() {
		this.renderer.remove(this.moreScreen);
	}

        /**
         * Builds the main-menu widgets and reports load progress to gameData: 45 after the
         * background, then 50, 55, 60, 70, 80 and 90, and 100 just before the shared back and next
         * buttons. An IOException outside the inner tips block ends the whole load at that step.
         * Every field after it stays null and loadCommonButtons is not reached. A failure inside
         * the tips block skips only the tips dialog and its buttons.
         */
        public final void loadMainMenu() {
		try {
			Image image = Image
					.createImage("/GameUI/bg/mainbg.png");
			this.backgroundImage = new ImageSprite(0, 0, image.getWidth(),
					image.getHeight());
			this.backgroundImage.image2 = image;
			this.gameData.setProgress((byte) 45);
			// The start button is a 97 by 29 menu with 29-pixel items. Its entries are the seven
			// fontmainmenu images set below.
			this.startButton = new Menu(80, 271, 97, 29);
			this.startButton.setItemStyle(null, null, 29, false);
			image = Image.createImage("/GameUI/arrow.png");
			this.leftArrow = new ImageSprite(70, 282, image.getWidth(),
					image.getHeight());
			this.leftArrow.image2 = image;
			this.rightArrow = new ImageSprite(180, 280, image.getWidth(),
					image.getHeight());
			this.rightArrow.image2 = image;
			// One arrow image serves both sides: the right arrow is drawn with the MIDP mirror
			// transform.
			this.rightArrow.frame = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
			image = Image.createImage("/GameUI/bubble.png");
			this.bubbles = new FloatingSprite[3];

			for (int index = 0; index < this.bubbles.length; ++index) {
				// Each bubble starts at x 100 and y 320, the bottom edge of a 320-pixel screen.
				// showSkillSlots calls reset on each one.
				this.bubbles[index] = new FloatingSprite(100, 320, image.getWidth(),
						image.getHeight());
				this.bubbles[index].image2 = image;
			}

			Image[] menuFonts = new Image[7];

			for (int index = 0; index < 7; ++index) {
				menuFonts[index] = Image
						.createImage("/GameUI/Fonts/fontmainmenu" + index
								+ ".png");
			}

			this.startButton.setItems(menuFonts, 0);
			this.gameData.setProgress((byte) 50);
			// The actor's bounds start at y 272 and span 240 by 60, matching the bottom strip. The
			// widget wrapping it is centred at x screenWidth/2 and y 290, and loops animation 0.
			lib.engine.core.game.actor.Actor actor = new lib.engine.core.game.actor.Actor(
					(byte) 0, true, (short) 0, (short) 272, (short) 0,
					(short) 240, (short) 60, (short) 0);
			actor.setSprite(lib.engine.core.game.sprite.Sprite.load(
					"/GameUI/0.sprite",
					Image.createImage("/GameUI/0.png")));
			this.gameData.setProgress((byte) 55);
			this.bottomPanel = new ActorWidget(GameScreen.screenWidth / 2, 290,
					GameScreen.screenWidth, 60);
			this.bottomPanel.actor = actor;
			this.bottomPanel.playAnimation(0, true);
			this.gameData.setProgress((byte) 60);
			// Option rows are the font height plus 10. The menu starts one row above mid-screen
			// and is two rows tall, one per option. Its x centres the first option's text: with
			// fontHeight 16, rows are 26, so y is 160 - 26 = 134 and the height is 52.
			int menuHeight = GameScreen.fontHeight + 10;
			// The two options turn music on and off. Index 0 is selected first.
			String[] musicOptions = new String[] { "开启音乐", "关闭音乐" };
			this.settingsMenu = new OptionMenu(GameScreen.screenWidth / 2
					- GameScreen.font.stringWidth(musicOptions[0]) / 2, GameScreen.screenHeight / 2 - menuHeight,
					240, menuHeight << 1);
			this.settingsMenu.setIndex(0);
			this.settingsMenu.setOptions(musicOptions);
			int[] colors = new int[] { 16777215, 16777215 };
			this.settingsMenu.setStyle((byte) 3, colors,
					-1, null, null, false);
			this.gameData.setProgress((byte) 70);
			this.helpTextBox = new Window(20, 30, GameScreen.screenWidth - 40,
					GameScreen.screenHeight - 60);
			this.helpTextBox.setAlign(Graphics.LEFT, Graphics.TOP);
			this.helpTextBox.setText(this.helpText);
			// Characters per line is the box width over one glyph width, stored in a byte. With a
			// 12-pixel glyph, (240 - 40) / 12 = 16.
			this.helpTextBox.setWrap((byte) ((GameScreen.screenWidth - 40) / GameScreen.chineseCharWidth),
					GameScreen.fontHeight);
			this.gameData.setProgress((byte) 80);
			String aboutText = "关于^^游戏名称^《红缨太子传》^示例开发工作室^提供^样板发行商^代理发行^客服电话^000-00000000^email^support@mail.example";
			this.aboutBox = new Window(20, 40, GameScreen.screenWidth - 40,
					GameScreen.screenHeight - 80);
			this.aboutBox.setAlign(Graphics.HCENTER, Graphics.TOP);
			this.aboutBox.setText(aboutText);
			this.aboutBox.setWrap((byte) ((GameScreen.screenWidth - 40) / GameScreen.chineseCharWidth),
					GameScreen.fontHeight);
			this.gameData.setProgress((byte) 90);

			try {
				image = Image
						.createImage("/GameUI/bg/tips.png");
				// Centres the tips image on screen. With a 200-pixel-wide image, tipsX is (240 -
				// 200) / 2 = 20.
				int tipsX = (GameScreen.screenWidth - image.getWidth()) / 2;
				int tipsY = (GameScreen.screenHeight - image.getHeight()) / 2;
				this.tipsDialog = new TipsDialog(tipsX, tipsY,
						image.getWidth(), image.getHeight());
				this.tipsDialog.setImage(image, -1);
				this.tipsDialog.setText("");
				// The same lazy loads as in loadCommonButtons, repeated here because the tips
				// buttons need these images before that method runs. The later call then finds the
				// slots already filled.
				if (this.buttonImages[0] == null) {
					this.buttonImages[0] = Image
							.createImage("/GameUI/Button/button0.png");
				}

				if (this.fontImages[0] == null) {
					this.fontImages[0] = Image
							.createImage("/GameUI/Fonts/font0.png");
				}

				if (this.fontImages[1] == null) {
					this.fontImages[1] = Image
							.createImage("/GameUI/Fonts/font1.png");
				}

				// Yes and no buttons sit just below the tips image, one flush with its left edge
				// and one flush with its right edge.
				this.tipsYesButton = new Button(tipsX, tipsY
						+ image.getHeight(),
						this.buttonImages[0].getWidth(),
						this.buttonImages[0].getHeight());
				this.tipsYesButton.setAlign(Graphics.HCENTER, Graphics.VCENTER);
				this.tipsYesButton.setImage(this.buttonImages[0], -1);
				this.tipsYesButton.label = this.fontImages[0];
				this.tipsNoButton = new Button(tipsX + image.getWidth()
						- this.buttonImages[0].getWidth(), tipsY
						+ image.getHeight(),
						this.buttonImages[0].getWidth(),
						this.buttonImages[0].getHeight());
				this.tipsNoButton.setAlign(Graphics.HCENTER, Graphics.VCENTER);
				this.tipsNoButton.setImage(this.buttonImages[0], -1);
				this.tipsNoButton.label = this.fontImages[1];
			} catch (IOException ignored) {
			}

			this.gameData.setProgress((byte) 100);
			this.loadCommonButtons();
		} catch (IOException e) {
		}

	}

        /**
         * Tears down what loadMainMenu built and needs every one of those fields non-null. Bubbles
         * leave the renderer first. The shared image caches stay filled; of the buttons, only back
         * and next are cleared, through unloadCommonButtons.
         */
        public final void unloadMainMenu() {
		this.hideSkillSlots();
		this.backgroundImage.clearImage();
		this.backgroundImage = null;
		this.startButton.clearImage();
		this.startButton = null;
		this.bottomPanel.clearImage();
		this.bottomPanel = null;
		this.leftArrow.clearImage();
		this.leftArrow = null;
		this.rightArrow.clearImage();
		this.rightArrow = null;
		this.settingsMenu.clearImage();
		this.settingsMenu = null;
		this.helpTextBox.clearImage();
		this.helpTextBox = null;
		this.aboutBox.clearImage();
		this.aboutBox = null;
		this.unloadCommonButtons();
	}

        public final void showMainMenu() {
		// Removes the three widgets before adding them again, so a widget that is already present
		// is not added a second time.
		this.hideMainMenuButtons();
		this.renderer.add(this.startButton);
		this.renderer.add(this.leftArrow);
		this.renderer.add(this.rightArrow);
	}

        public final void hideMainMenuButtons() {
		this.renderer.remove(this.startButton);
		this.renderer.remove(this.leftArrow);
		this.renderer.remove(this.rightArrow);
	}

        /**
         * Adds the full main screen: background, bubbles, bottom panel, start button and both
         * arrows. hideMainScreen removes the same set.
         */
        public final void showMainScreen() {
		this.renderer.add(this.backgroundImage);
		this.showSkillSlots();
		this.renderer.add(this.bottomPanel);
		this.renderer.add(this.startButton);
		this.renderer.add(this.leftArrow);
		this.renderer.add(this.rightArrow);
	}

        public final void hideMainScreen() {
		this.renderer.remove(this.backgroundImage);
		this.hideSkillSlots();
		this.renderer.remove(this.bottomPanel);
		this.renderer.remove(this.startButton);
		this.renderer.remove(this.leftArrow);
		this.renderer.remove(this.rightArrow);
	}

        /**
         * Despite its name, this adds the bubbles, not skill slots. Each bubble is restarted with
         * reset so it moves again from where it started.
         */
        private void showSkillSlots() {
		for (int index = 0; index < this.bubbles.length; ++index) {
			this.renderer.add(this.bubbles[index]);
			this.bubbles[index].reset();
		}

	}

        private void hideSkillSlots() {
		for (int index = 0; index < this.bubbles.length; ++index) {
			this.renderer.remove(this.bubbles[index]);
		}

	}

	/**
	 * Overrides the option colours and highlight that loadMainMenu set, every time the menu is
	 * shown, before adding it with the bubbles.
	 */
	public final void setupSettingsMenu() {
		int[] colors = new int[] { 10066329, 10066329 };
		this.settingsMenu.optionColors = colors;
		this.settingsMenu.highlightColor = 16777215;
		this.renderer.add(this.settingsMenu);
		this.showSkillSlots();
	}

	public final void hideSettingsMenu() {
		this.hideSkillSlots();
		this.renderer.remove(this.settingsMenu);
	}

	public final void showHelpText() {
		this.renderer.add(this.helpTextBox);
		this.showSkillSlots();
	}

	public final void hideHelpText() {
		this.renderer.remove(this.helpTextBox);
		this.hideSkillSlots();
	}

	/**
	 * A smaller copy of the help box: 120 pixels wide at (60, 90) on a 240 by 320 screen, 140
	 * tall, wrapping at 120 divided by the glyph width.
	 */
	private void createSkillHelpBox() {
		this.skillHelpBox = new Window(60, 90, GameScreen.screenWidth - 120,
				GameScreen.screenHeight - 180);
		this.skillHelpBox.setAlign(Graphics.LEFT, Graphics.TOP);
		this.skillHelpBox.setText(this.helpText);
		this.skillHelpBox.setWrap((byte) ((GameScreen.screenWidth - 120) / GameScreen.chineseCharWidth),
				GameScreen.fontHeight);
	}

	public final void showAboutBox() {
		this.renderer.add(this.aboutBox);
		this.showSkillSlots();
	}

	public final void hideAboutBox() {
		this.renderer.remove(this.aboutBox);
		this.hideSkillSlots();
	}

	/**
	 * Same layout as the settings menu, with two purchase options: doubled experience and buying a
	 * level.
	 */
	private void createBuyMenu() {
		int menuHeight = GameScreen.fontHeight + 10;
		String[] buyOptions = new String[] { "翻倍经验", "购买等级" };
		this.buyMenu = new OptionMenu(GameScreen.screenWidth / 2
				- GameScreen.font.stringWidth(buyOptions[0]) / 2, GameScreen.screenHeight / 2 - menuHeight,
				240, menuHeight << 1);
		this.buyMenu.setIndex(0);
		this.buyMenu.setOptions(buyOptions);
		int[] colors = new int[] { 16777215, 16777215 };
		this.buyMenu.setStyle((byte) 3, colors,
				-1, null, null, false);
	}

	/**
	 * The yes and no buttons go in only while the dialog's mode is 1. hideTipsDialog checks the
	 * mode again, so it must not change while the dialog is shown, or the buttons are left in the
	 * renderer or removed without having been added.
	 */
	public final void showTipsDialog() {
		this.renderer.add(this.tipsDialog);
		if (this.tipsDialog.getMode() == 1) {
			this.renderer.add(this.tipsYesButton);
			this.renderer.add(this.tipsNoButton);
		}

	}

	public final void hideTipsDialog() {
		this.renderer.remove(this.tipsDialog);
		if (this.tipsDialog.getMode() == 1) {
			this.renderer.remove(this.tipsYesButton);
			this.renderer.remove(this.tipsNoButton);
		}

	}

	private void createNoticeBox() {
		// A one-line notice 150 pixels wide at (10, 70). Longer text wraps at 150 divided by the
		// glyph width.
		this.noticeBox = new TimedMessage(10, 70, 150, GameScreen.fontHeight);
		this.noticeBox.setText("");
		this.noticeBox.setWrap((byte) (150 / GameScreen.chineseCharWidth), GameScreen.fontHeight);
	}

	public final void showNoticeBox() {
		this.renderer.add(this.noticeBox);
	}

	public final void hideNoticeBox() {
		this.renderer.remove(this.noticeBox);
	}

	public final void showScrollList() {
		this.renderer.add(this.scrollList);
	}

	public final void hideScrollList() {
		this.renderer.remove(this.scrollList);
	}

	/**
	 * Loads button0 and font0/font1 if not cached, then places back at the bottom-left and next at
	 * the bottom-right, each one pixel in from the screen edges, labelled by the two font images.
	 */
	private void loadCommonButtons() {
		try {
			if (this.buttonImages[0] == null) {
				this.buttonImages[0] = Image
						.createImage("/GameUI/Button/button0.png");
			}

			if (this.fontImages[0] == null) {
				this.fontImages[0] = Image
						.createImage("/GameUI/Fonts/font0.png");
			}

			if (this.fontImages[1] == null) {
				this.fontImages[1] = Image
						.createImage("/GameUI/Fonts/font1.png");
			}
		} catch (IOException ignored) {
			;
		}

		this.backButton = new Button(1, GameScreen.screenHeight
				- this.buttonImages[0].getHeight() - 1,
				this.buttonImages[0].getWidth(),
				this.buttonImages[0].getHeight());
		this.backButton.setAlign(Graphics.HCENTER, Graphics.VCENTER);
		this.backButton.setImage(this.buttonImages[0], -1);
		this.backButton.label = this.fontImages[0];
		this.nextButton = new Button(GameScreen.screenWidth
				- this.buttonImages[0].getWidth() - 1, GameScreen.screenHeight
				- this.buttonImages[0].getHeight() - 1,
				this.buttonImages[0].getWidth(),
				this.buttonImages[0].getHeight());
		this.nextButton.setAlign(Graphics.HCENTER, Graphics.VCENTER);
		this.nextButton.setImage(this.buttonImages[0], -1);
		this.nextButton.label = this.fontImages[1];
	}

	/**
	 * Clears only the two buttons. The cached images they use stay in buttonImages and fontImages.
	 */
	private void unloadCommonButtons() {
		this.backButton.clearImage();
		this.backButton = null;
		this.nextButton.clearImage();
		this.nextButton = null;
	}

	public final void showBackButtons() {
		this.renderer.add(this.backButton);
		this.renderer.add(this.nextButton);
	}

	public final void hideBackButtons() {
		this.renderer.remove(this.backButton);
		this.renderer.remove(this.nextButton);
	}

	   /**
	    * Builds the in-game menu and every page reached from it. The order matters.
	    * loadAttributePanel reads numberImages, which loadGameUi fills first. loadSkillMenu caches
	    * button3, which the player title below needs. loadItemMenu reads skillIcons from
	    * loadSkillMenu. The outer catch ends the load at the first failure outside the inner
	    * blocks.
	    */
	   private void loadGameMenu() {
	      try {
	         Image frameImage = Image.createImage("/GameUI/bg/bg0.png");
	         // Centres the frame, then shifts it 9 pixels left and up. For a 200-pixel-wide frame:
	         // (240 - 200 + 18) / 2 - 18 = 29 - 18 = 11.
	         this.backgroundFrame = new ImageSprite((GameScreen.screenWidth - frameImage.getWidth() + 18) / 2 - 18, (GameScreen.screenHeight - frameImage.getHeight() + 18) / 2 - 18, frameImage.getWidth(), frameImage.getHeight());
	         this.backgroundFrame.image2 = frameImage;
	         if(this.buttonImages[1] == null) {
	            this.buttonImages[1] = Image.createImage("/GameUI/Button/button1.png");
	         }

	         if(this.buttonImages[2] == null) {
	            this.buttonImages[2] = Image.createImage("/GameUI/Button/button2.png");
	         }

	         int menuX = (GameScreen.screenWidth - this.buttonImages[1].getWidth()) / 2;
	         // Five items, each the button height plus 10, centred vertically. With 30-pixel
	         // buttons the rows are 40, the stack is 200, and menuY is (320 - 200) / 2 = 60.
	         int itemHeight = 10 + this.buttonImages[1].getHeight();
	         int menuY = (GameScreen.screenHeight - itemHeight * 5) / 2;
	         this.mainMenu = new Menu(menuX, menuY, this.buttonImages[1].getWidth(), itemHeight * 5);
	         this.mainMenu.setItemStyle(this.buttonImages[2], this.buttonImages[1], itemHeight, false);
	         Image[] menuFonts = new Image[5];

	         for(int index = 0; index < 5; ++index) {
	            menuFonts[index] = Image.createImage("/GameUI/Fonts/fontgamemenu" + index + ".png");
	         }

	         this.mainMenu.setItems(menuFonts, 0);
	         this.mainMenu.setIndex(0);
	         this.loadAttributePanel();
	         this.loadSkillMenu();

	         try {
	            if(this.fontImages[3] == null) {
	               this.fontImages[3] = Image.createImage("/GameUI/Fonts/font3.png");
	            }
	         } catch (IOException ignored) {
	            ;
	         }

	         this.playerTitle = new Button((GameScreen.screenWidth - this.buttonImages[3].getWidth()) / 2, 85, this.buttonImages[3].getWidth(), this.buttonImages[3].getHeight());
	         this.playerTitle.setAlign(Graphics.HCENTER, Graphics.VCENTER);
	         this.playerTitle.setImage(this.buttonImages[3], -1);
	         this.playerTitle.label = this.fontImages[3];

	         try {
	            Image mapImage = Image.createImage("/GameUI/bg/mapbg.png");
	            Image closedImage = Image.createImage("/GameUI/noopen.png");
	            Image selectImage = Image.createImage("/GameUI/select.png");
	            Image cursorImage = Image.createImage("/GameUI/cur.png");
	            // A missing map image skips only the map view; the item and system menus still
	            // load. The cursor and selection start at 0, 0 until showMap moves them to the
	            // current chapter and level.
	            this.playerView = new BoardView((GameScreen.screenWidth - mapImage.getWidth()) / 2, (GameScreen.screenHeight - mapImage.getHeight()) / 2, mapImage.getWidth(), mapImage.getHeight());
	            this.playerView.setImage(mapImage, -1);
	            this.playerView.setImages(closedImage, selectImage, cursorImage);
	            this.playerView.setMask(this.gameData.clearedStages);
	            this.playerView.setCursor(0, 0);
	            this.playerView.setSelected(0, 0);
	         } catch (IOException ignored) {
	            ;
	         }

	         this.loadItemMenu();
	         this.loadSystemMenu();
	      } catch (IOException e) {
	         ;
	      }

	   }

	public final void showGameMenu() {
		this.renderer.add(this.backgroundFrame);
		this.renderer.add(this.mainMenu);
	}

	public final void hideGameMenu() {
		this.renderer.remove(this.backgroundFrame);
		this.renderer.remove(this.mainMenu);
	}

	   /**
	    * Builds the character-stats page. It has a left column of eight label images, a right
	    * column of four separator images, and twelve number displays. refreshAttributes places
	    * them, and it runs at the end so the displays hold real values from the start.
	    */
	   private void loadAttributePanel() {
	      Image[] attrFonts = new Image[8];

	      try {
	         for(int index = 0; index < 8; ++index) {
	            attrFonts[index] = Image.createImage("/GameUI/Fonts/fontpro" + index + ".png");
	         }
	      } catch (IOException ignored) {
	         ;
	      }

	      // Column width comes from label 1, and rows are that label's height plus 6. Both menus
	      // are eight rows tall.
	      int itemWidth = attrFonts[1].getWidth();
	      int itemHeight = 6 + attrFonts[1].getHeight();
	      this.attrMenuTop = new Menu(70, 90, itemWidth, itemHeight << 3);
	      this.attrMenuTop.setItemStyle(null, null, itemHeight, false);
	      this.attrMenuTop.setImage(null, -1);
	      this.attrMenuTop.setItems(attrFonts, 0);
	      Image[] separators = new Image[4];
	      // glyph cut out of the number sheet, shown between value pairs
	      Image separator = cropImage(this.numberImages[4], 50, 0, 5, 8);

	      int index;
	      for(index = 0; index < 4; ++index) {
	         separators[index] = separator;
	      }

	      // This position is temporary: refreshAttributes moves the separator column to (141, 108)
	      // on every refresh.
	      this.attrMenuBottom = new Menu(136, 90 + itemHeight + 1, separator.getWidth(), itemHeight << 3);
	      this.attrMenuBottom.setItemStyle(null, null, itemHeight, false);
	      this.attrMenuBottom.setImage(null, -1);
	      this.attrMenuBottom.setItems(separators, 0);
	      this.attrItems = new NumberDisplay[12];

	      for(index = 0; index < this.attrItems.length; ++index) {
	         this.attrItems[index] = new NumberDisplay(0, 0, 150, 20);
	         this.attrItems[index].setImage(this.numberImages[4], NumberDisplay.smallWidths);
	         this.attrItems[index].setValue(0L);
	      }

	      // refreshAttributes places the values on a fixed 17-pixel pitch that does not depend on
	      // the label height used above.
	      this.statsPanel = new Panel(60, 85, 120, 150, 9139260, 6509124);
	      this.refreshAttributes();
	   }

	/**
	 * Copies the current stats into the twelve displays and repositions them by digit count, so
	 * the display positions change with the values. Everything is anchored on x 140, where the
	 * separators sit.
	 */
	private void refreshAttributes() {
		Hero player = this.gameData.getPlayer();
		this.attrItems[0].setValue(player.getLevel());
		this.attrItems[1].setValue(player.getHp());
		this.attrItems[2].setValue(player.getMaxHp());
		this.attrItems[3].setValue(player.getMp());
		this.attrItems[4].setValue(player.getMaxMp());
		this.attrItems[5].setValue(player.getSp());
		this.attrItems[6].setValue(player.getMaxSp());
		this.attrItems[7].setValue(player.getExperience());
		this.attrItems[8].setValue(player.getExperienceToNext());
		this.attrItems[9].setValue(player.getAttack());
		this.attrItems[10].setValue(player.getDefense());
		this.attrItems[11].setValue(player.getSpirit());
		byte glyphWidth = NumberDisplay.smallWidths[0];
		this.attrMenuBottom.setPosition(141, 108);
		this.attrItems[0].setPosition(140 - glyphWidth / 2, 95);

		int index;
		// odd items are right-aligned to the left of the separators
		for(index = 1; index < 8; index += 2) {
			// A three-digit value with 5-pixel glyphs starts at 140 - 15 = 125, so its last digit
			// ends at 140. Rows run 112, 129, 146 and 163.
			int left = 140 - this.attrItems[index].getDigitCount() * glyphWidth;
			this.attrItems[index].setPosition(left, 95 + (index / 2 + 1) * 17);
		}

		// Even items are the maxima, one glyph to the right of x 140. Item 2 lands on y 95 + 17 =
		// 112, the same row as item 1, so each current and maximum pair shares a row, split by a
		// separator.
		for(index = 2; index <= 8; index += 2) {
			this.attrItems[index].setPosition(140 + glyphWidth, 95 + index / 2 * 17);
		}

		// Roughly centred on 140: three 5-pixel digits start at 140 - 2*5/2 = 135. The rows are y
		// 180, 197 and 214.
		for(index = 9; index < this.attrItems.length; ++index) {
			int left = 140 - (this.attrItems[index].getDigitCount() - 1) * glyphWidth
					/ 2;
			this.attrItems[index].setPosition(left, 180 + (index - 9) * 17);
		}

	}

	/**
	 * Refreshes before adding, so the page shows current values. The value displays and the
	 * separator column are added after the panel and labels.
	 */
	public final void showAttributePanel() {
		this.refreshAttributes();
		this.renderer.add(this.backgroundFrame);
		this.renderer.add(this.statsPanel);
		this.renderer.add(this.attrMenuTop);

		for (int index = 0; index < this.attrItems.length; ++index) {
			this.renderer.add(this.attrItems[index]);
		}

		this.renderer.add(this.attrMenuBottom);
	}

	public final void hideAttributePanel() {
		this.renderer.remove(this.backgroundFrame);
		this.renderer.remove(this.statsPanel);
		this.renderer.remove(this.attrMenuTop);

		for (int index = 0; index < this.attrItems.length; ++index) {
			this.renderer.remove(this.attrItems[index]);
		}

		this.renderer.remove(this.attrMenuBottom);
	}

	/**
	 * Builds the skill list and the skill-detail page. Each of the eleven label loads has its own
	 * try, so a missing file leaves only that entry null. Reads buttonImages 1 and 2, so it runs
	 * only after loadGameMenu has cached them.
	 */
	private void loadSkillMenu() {
		try {
			if (this.buttonImages[3] == null) {
				this.buttonImages[3] = Image
						.createImage("/GameUI/Button/button3.png");
			}

			if (this.fontImages[2] == null) {
				this.fontImages[2] = Image
						.createImage("/GameUI/Fonts/font2.png");
			}
		} catch (IOException ignored) {
			;
		}

		this.skillTitle = new Button((GameScreen.screenWidth - this.buttonImages[3].getWidth()) / 2, 85,
				this.buttonImages[3].getWidth(),
				this.buttonImages[3].getHeight());
		this.skillTitle.setAlign(Graphics.HCENTER, Graphics.VCENTER);
		this.skillTitle.setImage(this.buttonImages[3], -1);
		this.skillTitle.label = this.fontImages[2];
		int itemWidth = this.buttonImages[1].getWidth();
		int itemHeight = this.buttonImages[1].getHeight();
		// Five rows, each one button tall, with no extra spacing, unlike the main menu's 10-pixel
		// padding.
		this.skillSlotMenu = new Menu(
				(GameScreen.screenWidth - this.buttonImages[1].getWidth()) / 2,
				120, itemWidth, itemHeight * 5);
		this.skillSlotMenu.setItemStyle(this.buttonImages[2], this.buttonImages[1], itemHeight,
				false);
		this.skillIcons = new Image[11];

		for (int index = 0; index < 11; ++index) {
			try {
				this.skillIcons[index] = Image
						.createImage("/GameUI/Fonts/fontskills" + index
								+ ".png");
			} catch (IOException ignored) {
				;
			}
		}

		this.skillSlotMenu.setItems(this.skillIcons, 0);
		this.skillSlotMenu.setIndex(0);
		this.skillDetailTitle = new Button((GameScreen.screenWidth - this.buttonImages[3]
				.getWidth()) / 2, 85,
				this.buttonImages[3].getWidth(),
				this.buttonImages[3].getHeight());
		this.skillDetailTitle.setAlign(Graphics.HCENTER, Graphics.VCENTER);
		this.skillDetailTitle.setImage(this.buttonImages[3], -1);
		this.skillDetailTitle.label = this.skillIcons[0];
		this.skillIconPanel = new Panel(GameScreen.screenWidth / 4, 115,
				GameScreen.screenWidth / 2, GameScreen.screenHeight / 3 + 10,
				9139260, 6509124);
		// On a 240 by 320 screen the text box sits at (72, 120), 100 by 106, inside the panel at
		// (60, 115), 120 by 116.
		this.skillDetailBox = new Window(GameScreen.screenWidth / 4 + 12, 120,
				GameScreen.screenWidth / 2 - 20,
				GameScreen.screenHeight / 3 - 10 + 10);
		this.skillDetailBox.setText(Frame.descriptions[0]);
		this.skillDetailBox.setWrap((byte) ((GameScreen.screenWidth / 2 - 20) / GameScreen.chineseCharWidth),
				GameScreen.fontHeight);
	}

	/**
	 * Shows each skill's own label if it is learned, else the placeholder in entry 10. The new
	 * array has eleven slots, but only 0 to 9 are set, so entry 10 stays null. The player must
	 * have skills 0 to 9. The selection resets to the first row.
	 */
	public final void showSkillMenu() {
		Image[] icons = new Image[this.skillIcons.length];

		for (int index = 0; index < 10; ++index) {
			if (this.gameData.getPlayer().getSkill(index).isLearned()) {
				icons[index] = this.skillIcons[index];
			} else {
				icons[index] = this.skillIcons[10];
			}
		}

		this.skillSlotMenu.setItems(icons, 0);
		this.renderer.add(this.backgroundFrame);
		this.renderer.add(this.skillTitle);
		this.skillSlotMenu.setIndex(0);
		this.renderer.add(this.skillSlotMenu);
	}

	public final void hideSkillMenu() {
		this.renderer.remove(this.backgroundFrame);
		this.renderer.remove(this.skillTitle);
		this.renderer.remove(this.skillSlotMenu);
	}

	/**
	 * skillIndex must be valid for both skillIcons and Frame.descriptions. The scroll resets so a
	 * new description starts at its top.
	 */
	public final void showSkillDetail(int skillIndex) {
		this.skillDetailTitle.label = this.skillIcons[skillIndex];
		this.skillDetailBox.setText(Frame.descriptions[skillIndex]);
		this.skillDetailBox.scrollIndex = 0;
		this.renderer.add(this.backgroundFrame);
		this.renderer.add(this.skillDetailTitle);
		this.renderer.add(this.skillIconPanel);
		this.renderer.add(this.skillDetailBox);
	}

	public final void hideSkillDetail() {
		this.renderer.remove(this.backgroundFrame);
		this.renderer.remove(this.skillDetailTitle);
		this.renderer.remove(this.skillIconPanel);
		this.renderer.remove(this.skillDetailBox);
	}

	/**
	 * Refreshes the cleared-stage mask and moves the cursor and selection to the current chapter
	 * and level on every show.
	 */
	public final void showMap() {
		this.renderer.add(this.backgroundFrame);
		this.renderer.add(this.playerTitle);
		this.renderer.add(this.playerView);
		this.playerView.setMask(this.gameData.clearedStages);
		this.playerView.setCursor(this.gameData.getChapter(),
				this.gameData.getLevel());
		this.playerView.setSelected(this.gameData.getChapter(),
				this.gameData.getLevel());
	}

	public final void hideMap() {
		this.renderer.remove(this.backgroundFrame);
		this.renderer.remove(this.playerTitle);
		this.renderer.remove(this.playerView);
	}

	/**
	 * Builds the equip page as two columns. The left column labels the five slots; the right
	 * column shows the equipped skills. It needs buttonImages 1 to 3 and skillIcons already
	 * loaded, and the player's equipped array must have at least five entries.
	 */
	private void loadItemMenu() {
		try {
			if (this.fontImages[4] == null) {
				this.fontImages[4] = Image
						.createImage("/GameUI/Fonts/font4.png");
			}

			if (this.buttonImages[4] == null) {
				this.buttonImages[4] = Image
						.createImage("/GameUI/Button/button4.png");
			}

			if (this.buttonImages[5] == null) {
				this.buttonImages[5] = Image
						.createImage("/GameUI/Button/button5.png");
			}
		} catch (IOException ignored) {
			;
		}

		this.equipTitle = new Button((GameScreen.screenWidth - this.buttonImages[3].getWidth()) / 2, 85,
				this.buttonImages[3].getWidth(),
				this.buttonImages[3].getHeight());
		this.equipTitle.setAlign(Graphics.HCENTER, Graphics.VCENTER);
		this.equipTitle.setImage(this.buttonImages[3], -1);
		this.equipTitle.label = this.fontImages[4];
		this.equipIcons = new Image[5];

		for (int index = 0; index < 5; ++index) {
			try {
				this.equipIcons[index] = Image
						.createImage("/GameUI/Fonts/fontkey" + index
								+ ".png");
			} catch (IOException ignored) {
				;
			}
		}

		// Centres both columns and the 5-pixel gap between them. With a 40-pixel left column and a
		// 100-pixel right column, menuX is (240 - 145) / 2 = 47, and the right column starts at 47
		// + 45 = 92.
		int menuX = (GameScreen.screenWidth - this.buttonImages[2].getWidth() - this.buttonImages[4]
				.getWidth() - 5) / 2;
		int menuWidth = this.buttonImages[4].getWidth();
		int itemHeight = 5 + this.buttonImages[4].getHeight();
		this.equipMenuLeft = new Menu(menuX, 115, menuWidth, itemHeight * 5);
		this.equipMenuLeft.setItemStyle(this.buttonImages[5], this.buttonImages[4], itemHeight,
				false);
		this.equipMenuLeft.setItems(this.equipIcons, 0);
		this.equipMenuLeft.setIndex(0);
		this.equipItems = new Image[5];
		Frame[] equipped = this.gameData.getPlayer().getEquippedSkills();

		for (int index = 0; index < 5; ++index) {
			if (equipped[index] != null) {
				// getIconIndex selects which skill label stands for the equipped skill. It must be
				// below 11.
				this.equipItems[index] = this.skillIcons[equipped[index].getIconIndex()];
			}
		}

		menuX += this.buttonImages[4].getWidth() + 5;
		menuWidth = this.buttonImages[2].getWidth();
		this.equipMenuRight = new Menu(menuX, 115, menuWidth, itemHeight * 5);
		this.equipMenuRight.setItemStyle(this.buttonImages[2], this.buttonImages[1], itemHeight,
				false);
		this.equipMenuRight.setItems(this.equipItems, 0);
		this.equipMenuRight.setIndex(0);
	}

	/**
	 * Rebuilds the right column from the current equipment and returns its selection to the top.
	 * Call it after the equipped skills change.
	 */
	public final void refreshEquipMenu() {
		this.equipItems = new Image[5];
		Frame[] equipped = this.gameData.getPlayer().getEquippedSkills();

		for (int index = 0; index < 5; ++index) {
			if (equipped[index] != null) {
				this.equipItems[index] = this.skillIcons[equipped[index].getIconIndex()];
			} else {
				this.equipItems[index] = null;
			}
		}

		this.equipMenuRight.setItems(this.equipItems, 0);
		this.equipMenuRight.setIndex(0);
	}

	/**
	 * Both columns return to their first row each time the page opens.
	 */
	public final void showEquipMenu() {
		this.equipMenuLeft.setIndex(0);
		this.equipMenuRight.setIndex(0);
		this.renderer.add(this.backgroundFrame);
		this.renderer.add(this.equipTitle);
		this.renderer.add(this.equipMenuLeft);
		this.renderer.add(this.equipMenuRight);
	}

	public final void hideEquipMenu() {
		this.renderer.remove(this.backgroundFrame);
		this.renderer.remove(this.equipTitle);
		this.renderer.remove(this.equipMenuLeft);
		this.renderer.remove(this.equipMenuRight);
	}

	/**
	 * Unlearned skills show the placeholder label. The selection index is left as it was, and only
	 * the list is added, on top of whatever is already shown.
	 */
	public final void showSkillList(int slot) {
		Image[] icons;
		// Equipment slots below 4 list skills 0 to 7; any later slot lists skills 8 and 9.
		if (slot < 4) {
			icons = new Image[8];

			for (int index = 0; index < icons.length; ++index) {
				icons[index] = this.skillIcons[index];
				if (!this.gameData.getPlayer().getSkill(index)
						.isLearned()) {
					icons[index] = this.skillIcons[10];
				}
			}
		} else {
			icons = new Image[2];
			icons[0] = this.skillIcons[8];
			if (!this.gameData.getPlayer().getSkill(8).isLearned()) {
				icons[0] = this.skillIcons[10];
			}

			icons[1] = this.skillIcons[9];
			if (!this.gameData.getPlayer().getSkill(9).isLearned()) {
				icons[1] = this.skillIcons[10];
			}
		}

		this.skillSlotMenu.setItems(icons, 0);
		this.renderer.add(this.skillSlotMenu);
	}

	public final void hideSkillList() {
		this.renderer.remove(this.skillSlotMenu);
	}

	/**
	 * Removes the icon widget of each equipped skill from the HUD. Empty slots are skipped.
	 */
	public final void hideEquippedSkills() {
		Frame[] equipped = this.gameData.getPlayer().getEquippedSkills();

		for (int index = 0; index < 5; ++index) {
			if (equipped[index] != null) {
				this.renderer.remove(equipped[index].icon);
			}
		}

	}

	public final void showEquippedSkills() {
		// Centres five slots. With 30-pixel slots: 120 - 30*5/2 = 45. Icons sit 5 pixels right and
		// 4 down inside their slot, as in loadGameUi.
		int barX = GameScreen.screenWidth / 2 - this.skillsBarImage.getWidth()
				* 5 / 2;
		// One pixel above the bottom edge, the same row loadGameUi used for the skillSlots frames.
		int barY = GameScreen.screenHeight - this.skillsBarImage.getHeight() - 1;
		Frame[] equipped = this.gameData.getPlayer().getEquippedSkills();

		// Also resyncs equipItems and the equip menu's right column, but leaves its selection
		// where it was.
		for (int index = 0; index < 5; ++index) {
			if (equipped[index] != null) {
				this.equipItems[index] = this.skillIcons[equipped[index].getIconIndex()];
				equipped[index].icon.setPosition(barX + index
						* this.skillsBarImage.getWidth() + 5, barY + 4);
				this.renderer.add(equipped[index].icon);
			} else {
				this.equipItems[index] = null;
			}
		}

		this.equipMenuRight.setItems(this.equipItems, 0);
	}

	/**
	 * Three rows, each the button height plus 10, at y 120. Reads buttonImages 1 to 3 cached by
	 * the earlier loaders.
	 */
	private void loadSystemMenu() {
		try {
			if (this.fontImages[5] == null) {
				this.fontImages[5] = Image
						.createImage("/GameUI/Fonts/font5.png");
			}
		} catch (IOException ignored) {
			;
		}

		this.systemTitle = new Button((GameScreen.screenWidth - this.buttonImages[3].getWidth()) / 2, 85,
				this.buttonImages[3].getWidth(),
				this.buttonImages[3].getHeight());
		this.systemTitle.setAlign(Graphics.HCENTER, Graphics.VCENTER);
		this.systemTitle.setImage(this.buttonImages[3], -1);
		this.systemTitle.label = this.fontImages[5];
		int itemWidth = this.buttonImages[1].getWidth();
		int itemHeight = 10 + this.buttonImages[1].getHeight();
		this.systemMenu = new Menu(
				(GameScreen.screenWidth - this.buttonImages[1].getWidth()) / 2,
				120, itemWidth, itemHeight * 3);
		this.systemMenu.setItemStyle(this.buttonImages[2], this.buttonImages[1], itemHeight,
				false);
		this.systemIcons = new Image[3];

		for (int index = 0; index < 3; ++index) {
			try {
				this.systemIcons[index] = Image.createImage("/GameUI/Fonts/fontsystem"
						+ index + ".png");
			} catch (IOException ignored) {
				;
			}
		}

		this.systemMenu.setItems(this.systemIcons, 0);
		this.systemMenu.setIndex(0);
	}

	public final void showSystemMenu() {
		this.renderer.add(this.backgroundFrame);
		this.renderer.add(this.systemTitle);
		this.renderer.add(this.systemMenu);
	}

	public final void hideSystemMenu() {
		this.renderer.remove(this.backgroundFrame);
		this.renderer.remove(this.systemTitle);
		this.renderer.remove(this.systemMenu);
	}

	/**
	 * Builds everything used during play. Order: number sheets first, because loadGameMenu needs
	 * them. Then the shared buttons and the menu button, the dialog with its animated icons, the
	 * in-game menu pages, the purchase menu, and the game-over, notice, help and message boxes.
	 * Last come the HUD: avatar, stat bars, skill bar and the optional dialog helpers. An
	 * IOException outside the inner blocks ends the load there, and the fields after it stay null.
	 */
	public final void loadGameUi() {
		try {
			this.numberImages = new Image[6];

			for (int index = 0; index < this.numberImages.length; ++index) {
				this.numberImages[index] = Image
						.createImage("/GameUI/gamenum" + index
								+ ".png");
			}

			this.loadCommonButtons();

			try {
				Image menuImage = Image
						.createImage("/GameUI/Fonts/fontmenu.png");
				// The menu button has only a label image, no background. It sits one pixel in from
				// the bottom-left, the same corner as the back button.
				this.menuButton = new Button(1, GameScreen.screenHeight
						- menuImage.getHeight() - 1, menuImage.getWidth(),
						menuImage.getHeight());
				this.menuButton.setAlign(Graphics.HCENTER, Graphics.VCENTER);
				this.menuButton.setImage(null, -1);
				this.menuButton.label = menuImage;
			} catch (IOException ignored) {
				;
			}

			try {
				Image dialogImage = Image
						.createImage("/GameUI/bg/dialog.png");
				// Fills the bottom of the screen, as high as the dialog image.
				this.dialogBox = new ItemPanel(0, GameScreen.screenHeight
						- dialogImage.getHeight(), dialogImage.getWidth(),
						dialogImage.getHeight());
				// Speaker animation at the dialog's top-right corner; ItemPanel paints it and needs it
				// set before paint. Its sprite is set with autoSkillIcon's below.
				this.dialogBox.view = new ActorWidget(this.dialogBox.x + this.dialogBox.width - 40,
						this.dialogBox.y - 20, 40, 40);
				this.dialogBox.view.actor = new lib.engine.core.game.actor.Actor((byte) 0, true,
						(short) 0, (short) 0, (short) 0, (short) 0, (short) 0, (short) 0);
				if (this.buttonImages[6] == null) {
					this.buttonImages[6] = Image
							.createImage("/GameUI/Button/button6.png");
				}

				// The close button sits just above the dialog's top-left corner.
				this.dialogBox.closeButton = new Button(this.dialogBox.x,
						this.dialogBox.y
								- this.buttonImages[6]
										.getHeight(),
						this.buttonImages[6].getWidth(),
						this.buttonImages[6].getHeight());
				this.dialogBox.closeButton.setImage(this.buttonImages[6],
						-1);
				this.dialogBox.setImage(dialogImage, -1);
				this.dialogBox.closeButton.setAlign(Graphics.HCENTER, Graphics.VCENTER);
				// The text area is inset 20 pixels from the dialog's left and top, and is two
				// lines tall.
				this.dialogBox.setBounds(this.dialogBox.x + 20,
						this.dialogBox.y + 20,
						this.dialogBox.width - 40, GameScreen.fontHeight << 1);
				this.dialogBox.setText("");
				// Characters per line is the image width over the glyph width, minus 4. A
				// 240-pixel image with 12-pixel glyphs gives 20 - 4 = 16.
				this.dialogBox.setWrap(
						(byte) (dialogImage.getWidth() / GameScreen.chineseCharWidth - 4),
						GameScreen.fontHeight);
				lib.engine.core.game.actor.Actor iconActor = new lib.engine.core.game.actor.Actor(
						(byte) 0, true, (short) 0, (short) 0, (short) 0,
						(short) 0, (short) 0, (short) 0);
				iconActor.setSprite(lib.engine.core.game.sprite.Sprite
						.load("/GameUI/1.sprite",
								Image.createImage("/GameUI/1.png")));
				// The speaker animation plays from the same sprite set.
				this.dialogBox.view.actor.setSprite(iconActor.getSprite());
				this.dialogBox.view.playAnimation(0, true);
				// A 20-pixel icon near the bottom-right corner, (210, 300) on a 240 by 320 screen,
				// looping animation 8. showDialogBox restarts the same animation.
				this.autoSkillIcon = new ActorWidget(GameScreen.screenWidth - 30,
						GameScreen.screenHeight - 20, 20, 20);
				this.autoSkillIcon.actor = iconActor;
				this.autoSkillIcon.playAnimation(8, true);
				this.autoSkillIcon.mode = 1;
			} catch (IOException ignored) {
				;
			}

			this.loadGameMenu();
			this.createBuyMenu();
			// A full-width strip a quarter of the screen tall, centred vertically: y 120 and
			// height 80 on a 320-pixel screen.
			this.messagePanel = new Panel(0, GameScreen.screenHeight / 2
					- GameScreen.screenHeight / 8, GameScreen.screenWidth,
					GameScreen.screenHeight / 4, 9139260, 0);
			// Centred on the game-over text: half its pixel width left of mid-screen, half a line
			// above mid-screen.
			this.messageLabel = new TextLabel(GameScreen.screenWidth
					/ 2
					- GameScreen.font.stringWidth("游戏结束！") / 2,
					GameScreen.screenHeight / 2
							- GameScreen.fontHeight
							/ 2, 100, 20);
			this.messageLabel.setText("游戏结束！");
			this.messageLabel.setAlign(Graphics.LEFT, Graphics.TOP);
			// Leaves a two-glyph margin on each side: x is twice the glyph width and the width is
			// the screen minus four glyph widths.
			this.scrollList = new CreditsScroll(GameScreen.chineseCharWidth << 1, 50,
					GameScreen.screenWidth
							- (GameScreen.chineseCharWidth << 2),
					GameScreen.screenHeight - 100);
			this.scrollList.setText("");
			this.createNoticeBox();
			this.createSkillHelpBox();
			this.messageBox = new MessageBox(0, 0, GameScreen.screenWidth,
					GameScreen.screenHeight);
			Image avatarImage = Image
					.createImage("/GameUI/avatar.png");
			this.avatarFrame = new ImageSprite(0, 0, avatarImage.getWidth(),
					avatarImage.getHeight());
			this.avatarFrame.image2 = avatarImage;
			this.avatarLevel = new NumberDisplay(49, 41, NumberDisplay.smallWidths[0],
					this.numberImages[4].getHeight());
			this.avatarLevel.setImage(this.numberImages[4], NumberDisplay.smallWidths);
			this.avatarLevel.setValue(0L);
			// Right-aligned in a 100-pixel box that ends 10 pixels from the right edge.
			this.levelLabel = new TextLabel(GameScreen.screenWidth - 110, 10,
					100, 20);
			this.levelLabel.setAlign(Graphics.RIGHT, Graphics.TOP);
			Image bloodImage = Image
					.createImage("/GameUI/blood.png");
			short barWidth = (short) bloodImage.getWidth();
			// The blood sheet is cut into five equal horizontal strips. Strip 1 is the background
			// shared by all four bars. The fills are strip 4 for HP, 2 for MP, 0 for SP and 3 for
			// experience. With a 25-pixel-tall sheet, each strip is 5 pixels and the HP fill
			// starts at y 20.
			short barHeight = (short) (bloodImage.getHeight() / 5);
			// the sheet holds five stacked strips: the background and four fills
			Image barBackground = cropImage(bloodImage, 0, barHeight,
					barWidth, barHeight);
			// The HP, MP and SP bars step 4 pixels right and 9 down from each other. The
			// experience bar sits apart, at (3, 55).
			this.hpBar = new ProgressBar(48, 10, barWidth, barHeight);
			this.hpBar.setImage(barBackground, -1);
			this.hpBar.fillImage = cropImage(bloodImage, 0, barHeight << 2,
					barWidth, barHeight);
			this.mpBar = new ProgressBar(52, 19, barWidth, barHeight);
			this.mpBar.setImage(barBackground, -1);
			this.mpBar.fillImage = cropImage(bloodImage, 0, barHeight << 1,
					barWidth, barHeight);
			this.spBar = new ProgressBar(56, 28, barWidth, barHeight);
			this.spBar.setImage(barBackground, -1);
			this.spBar.fillImage = cropImage(bloodImage, 0, 0,
					barWidth, barHeight);
			this.expBar = new ProgressBar(3, 55, barWidth, barHeight);
			this.expBar.setImage(barBackground, -1);
			this.expBar.fillImage = cropImage(bloodImage, 0, barHeight * 3,
					barWidth, barHeight);
			this.skillsBarImage = Image.createImage("/GameUI/skillsbar.png");
			// Centres a row of five slot frames. The same formula in showEquippedSkills keeps the
			// icons aligned with these frames.
			int barX = GameScreen.screenWidth / 2
					- this.skillsBarImage.getWidth() * 5 / 2;
			int barY = GameScreen.screenHeight - this.skillsBarImage.getHeight() - 1;
			Frame[] equipped = this.gameData.getPlayer().getEquippedSkills();
			this.skillSlots = new ImageSprite[equipped.length];
			this.skillKeyLabels = new NumberDisplay[4];

			for (int index = 0; index < equipped.length; ++index) {
				this.skillSlots[index] = new ImageSprite(barX + index
						* this.skillsBarImage.getWidth(), barY,
						this.skillsBarImage.getWidth(),
						this.skillsBarImage.getHeight());
				this.skillSlots[index].image2 = this.skillsBarImage;
				// Key digits exist only for the first four slots. Each is 7 by 7, centred under
				// its slot (half the slot width minus 3) and 7 pixels above the slot's bottom,
				// showing its slot index.
				if (index < this.skillKeyLabels.length) {
					this.skillKeyLabels[index] = new NumberDisplay(barX
							+ index * this.skillsBarImage.getWidth()
							+ this.skillsBarImage.getWidth() / 2 - 3, barY
							+ this.skillsBarImage.getHeight() - 7, 7, 7);
					this.skillKeyLabels[index].setImage(this.numberImages[5], NumberDisplay.keyWidths);
					this.skillKeyLabels[index].setValue(index);
				}

				if (equipped[index] != null) {
					equipped[index].icon.setPosition(barX + index
							* this.skillsBarImage.getWidth() + 5, barY + 4);
				}
			}

			// Built and cleared here; no show method in this class adds it.
			this.portrait = new NumberDisplay(30, 50, 100, 100);
			this.portrait.setImage(this.numberImages[2]);
			this.portrait.setValue(0L);
			// mAuxIcon and mAvatarMarker exist only when gameData.dialogActive is set at load time.
			// releaseGameUi tests the same flag, so it must not change between load and release.
			// The aux-icon and marker methods also need it set. mAuxIcon points at the same actor
			// object as autoSkillIcon.
			if (this.gameData.dialogActive) {
				// At the screen's horizontal centre, a quarter of the way down. The marker starts
				// with the HP bar's bounds until showMarker moves it.
				this.mAuxIcon = new ActorWidget(GameScreen.screenWidth / 2,
						GameScreen.screenHeight / 4, 20, 20);
				this.mAuxIcon.actor = this.autoSkillIcon.actor;
				this.mAvatarMarker = new Marker(
						this.hpBar.x, this.hpBar.y, this.hpBar.width, this.hpBar.height);
			}
		} catch (IOException e) {
			;
		}

	}

	/**
	 * Adds the whole HUD and then syncs its values. equipped[index] is read for every skill slot,
	 * so the equipped array must be at least as long as it was when loadGameUi built skillSlots.
	 */
	public final void showHud() {
		this.renderer.add(this.avatarFrame);
		this.renderer.add(this.avatarLevel);
		this.renderer.add(this.levelLabel);
		this.renderer.add(this.hpBar);
		this.renderer.add(this.mpBar);
		this.renderer.add(this.spBar);
		this.renderer.add(this.expBar);
		Frame[] equipped = this.gameData.getPlayer().getEquippedSkills();

		for (int index = 0; index < this.skillSlots.length; ++index) {
			this.renderer.add(this.skillSlots[index]);
			if (equipped[index] != null) {
				this.renderer.add(equipped[index].icon);
			}

			if (index < this.skillKeyLabels.length) {
				this.renderer.add(this.skillKeyLabels[index]);
			}
		}

		this.renderer.add(this.menuButton);
		this.refreshPlayerHud();
	}

	/**
	 * Undoes loadGameUi and needs every field it built still non-null. The two loops null the
	 * first buttonImages.length entries of each image cache, so those entries are read from
	 * resources again on the next load.
	 */
	public final void releaseGameUi() {
		this.menuButton.clearImage();
		this.menuButton = null;

		int index;
		for (index = 0; index < this.buttonImages.length; ++index) {
			this.buttonImages[index] = null;
		}

		for (index = 0; index < this.buttonImages.length; ++index) {
			this.fontImages[index] = null;
		}

		this.unloadCommonButtons();
		this.dialogBox.clearImage();
		this.dialogBox = null;
		this.autoSkillIcon.clearImage();
		this.autoSkillIcon = null;
		this.backgroundFrame.clearImage();
		this.mainMenu.clearImage();
		this.backgroundFrame = null;
		this.mainMenu = null;
		this.statsPanel.clearImage();
		this.attrMenuTop.clearImage();
		this.attrMenuTop = null;
		this.statsPanel = null;

		for (index = 0; index < this.attrItems.length; ++index) {
			this.attrItems[index].clearImage();
			this.attrItems[index] = null;
		}

		this.attrItems = null;
		this.attrMenuBottom.clearImage();
		this.attrMenuBottom = null;
		this.skillTitle.clearImage();
		this.skillDetailTitle.clearImage();
		this.skillSlotMenu.clearImage();
		this.skillIconPanel.clearImage();
		this.skillDetailBox.clearImage();
		this.skillTitle = null;
		this.skillDetailTitle = null;
		this.skillSlotMenu = null;
		this.skillIconPanel = null;
		this.skillDetailBox = null;

		for (index = 0; index < this.skillIcons.length; ++index) {
			this.skillIcons[index] = null;
		}

		this.skillIcons = null;
		this.playerTitle.clearImage();
		this.playerTitle = null;
		this.playerView.clearImage();
		this.playerView = null;
		this.equipTitle.clearImage();
		this.equipTitle = null;
		this.equipMenuLeft.clearImage();
		this.equipMenuLeft = null;
		this.equipMenuRight.clearImage();
		this.equipMenuRight = null;

		for (index = 0; index < this.equipIcons.length; ++index) {
			this.equipIcons[index] = null;
		}

		this.equipIcons = null;

		for (index = 0; index < this.equipItems.length; ++index) {
			this.equipItems[index] = null;
		}

		this.equipItems = null;
		this.systemTitle.clearImage();
		this.systemTitle = null;
		this.systemMenu.clearImage();
		this.systemMenu = null;

		for (index = 0; index < this.systemIcons.length; ++index) {
			this.systemIcons[index] = null;
		}

		this.systemIcons = null;
		this.buyMenu.clearImage();
		this.buyMenu = null;
		this.messagePanel.clearImage();
		this.messagePanel = null;
		this.messageLabel.clearImage();
		this.messageLabel = null;
		this.scrollList.clearImage();
		this.scrollList = null;
		this.noticeBox.clearImage();
		this.noticeBox = null;
		this.skillHelpBox.clearImage();
		this.skillHelpBox = null;
		this.messageBox.clearImage();
		if (this.gameData.dialogActive) {
			this.mAuxIcon.clearImage();
			this.mAuxIcon = null;
			this.mAvatarMarker.clearImage();
			this.mAvatarMarker = null;
		}

		this.avatarFrame.clearImage();
		this.avatarFrame = null;
		this.avatarLevel.clearImage();
		this.avatarLevel = null;
		this.levelLabel.clearImage();
		this.levelLabel = null;
		this.hpBar.clearImage();
		this.hpBar = null;
		this.mpBar.clearImage();
		this.mpBar = null;
		this.spBar.clearImage();
		this.spBar = null;
		this.expBar.clearImage();
		this.expBar = null;

		for (index = 0; index < this.numberImages.length; ++index) {
			this.numberImages[index] = null;
		}

		this.numberImages = null;
		this.skillsBarImage = null;

		for (index = 0; index < this.skillSlots.length; ++index) {
			this.skillSlots[index].clearImage();
			this.skillSlots[index] = null;
			if (index < this.skillKeyLabels.length) {
				this.skillKeyLabels[index].clearImage();
				this.skillKeyLabels[index] = null;
			}
		}

		this.skillKeyLabels = null;
		this.skillSlots = null;
		this.portrait.clearImage();
		this.portrait = null;
	}

	// cuts the given rectangle out of an image, keeping transparency
	private static Image cropImage(Image source, int x, int y, int width, int height) {
		// createRGBImage with alpha processing on keeps each pixel's alpha. The pixel array must
		// hold at least width times height values.
		int[] pixels = ImageUtil.readPixelsMaskingBg(source, 0, width, x, y, width, height);
		return Image.createRGBImage(pixels, width, height, true);
	}

        /**
         * Pushes the player's level, chapter label and the four stat bars into the HUD. Levels
         * above 9 sit at x 49 and single digits at x 52, 3 pixels right, so a one-digit level sits
         * nearer the centre of the two-digit space. The label reads the chapter name, a space and
         * the level.
         */
        public final void refreshPlayerHud() {
		Hero player = this.gameData.getPlayer();
		this.avatarLevel.setValue(player.getLevel());
		if (player.getLevel() > 9) {
			this.avatarLevel.setPosition(49, 41);
		} else {
			this.avatarLevel.setPosition(52, 41);
		}

		// getChapter() must be a valid index into NezhaGame.chapterNames.
		this.levelLabel.setText(NezhaGame.chapterNames[this.gameData.getChapter()] + " "
				+ this.gameData.getLevel());
		this.expBar.total = player.getExperienceToNext();
		this.expBar.current = player.getExperience();
		this.hpBar.total = player.getMaxHp();
		this.hpBar.current = player.getHp();
		this.mpBar.total = player.getMaxMp();
		this.mpBar.current = player.getMp();
		this.spBar.total = player.getMaxSp();
		this.spBar.current = player.getSp();
	}

	/**
	 * Restarts the corner icon's animation and mode on each show, so it looks the same every time
	 * the dialog opens.
	 */
	public final void showDialogBox() {
		this.autoSkillIcon.playAnimation(8, true);
		this.autoSkillIcon.mode = 1;
		this.renderer.add(this.dialogBox);
		this.renderer.add(this.autoSkillIcon);
	}

	public final void hideDialogBox() {
		this.renderer.remove(this.dialogBox);
		this.renderer.remove(this.autoSkillIcon);
	}

	public final void showGameOver() {
		this.renderer.add(this.messagePanel);
		this.renderer.add(this.messageLabel);
	}

	public final void hideGameOver() {
		this.renderer.remove(this.messagePanel);
		this.renderer.remove(this.messageLabel);
	}

	/**
	 * Valid only when dialogActive was set at load time. Sets mode 1 and loops the given
	 * animation; finishAuxIcon later switches the mode to 3.
	 */
	public final void showAuxIcon(int animation) {
		this.mAuxIcon.mode = 1;
		this.mAuxIcon.playAnimation(animation, true);
		this.renderer.add(this.mAuxIcon);
	}

	public final void finishAuxIcon(int animation) {
		this.mAuxIcon.mode = 3;
	}

	public final void hideAuxIcon() {
		this.renderer.remove(this.mAuxIcon);
	}

	/**
	 * Moves the marker onto the target widget and matches its size.
	 */
	public final void showMarker(Widget target) {
		this.mAvatarMarker.setPosition(target.x, target.y);
		this.mAvatarMarker.setSize(target.width, target.height);
		this.renderer.add(this.mAvatarMarker);
	}

	public final void widenMarker() {
		// Quadruples the width, and repeated calls keep multiplying: 30 becomes 120, then 480.
		this.mAvatarMarker.setSize(this.mAvatarMarker.width << 2,
				this.mAvatarMarker.height);
	}

	public final void hideMarker() {
		this.renderer.remove(this.mAvatarMarker);
	}

	/**
	 * Resets the dismissed flag and the scroll position so the box opens unread at its top.
	 * updateMessageBox changes only the title and text, and adds nothing.
	 */
	public final void showMessageBox(String title, String text) {
		this.messageBox.title = title;
		this.messageBox.setText(text);
		this.messageBox.dismissed = false;
		this.messageBox.scrollIndex = 0;
		this.renderer.add(this.messageBox);
	}

	public final void updateMessageBox(String title, String text) {
		this.messageBox.title = title;
		this.messageBox.setText(text);
	}

	public final void hideMessageBox() {
		this.renderer.remove(this.messageBox);
	}

	/**
	 * Leaves gameData, renderer and the font metrics unset, so only the static drawing helpers
	 * work on an instance built this way.
	 */
	public GameScreen() {
	}

	/**
	 * Sets up the scene list and the static font metrics. These are shared by every instance, so
	 * the most recent construction wins. The glyph width is measured on a single CJK character.
	 */
	public GameScreen(NezhaGame data) {
		this.gameData = data;
		this.renderer = new SceneList();
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		fontHeight = (byte) font.getHeight();
		chineseCharWidth = (byte) font.stringWidth("啊");
	}

	/**
	 * Draws the text four times in the outline colour, one pixel left, up, right and down, then
	 * once in the main colour on top, giving a one-pixel outline. The Graphics colour is left set
	 * to color.
	 */
	public static void drawOutlinedText(Graphics g, String text,
			int color, int outlineColor, int x, int y, int anchor) {

		g.setColor(outlineColor);
		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x, y - 1, anchor);
		g.drawString(text, x + 1, y, anchor);
		g.drawString(text, x, y + 1, anchor);
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}

	/**
	 * Same four-offset outline as drawOutlinedText, applied to length characters of text starting
	 * at offset.
	 */
	public static void drawOutlinedSubstring(Graphics g, String text,
			int offset, int length, int color, int outlineColor, int x, int y, int anchor) {

		g.setColor(outlineColor);
		g.drawSubstring(text, offset, length, x - 1, y, anchor);
		g.drawSubstring(text, offset, length, x, y - 1, anchor);
		g.drawSubstring(text, offset, length, x + 1, y, anchor);
		g.drawSubstring(text, offset, length, x, y + 1, anchor);
		g.setColor(color);
		g.drawSubstring(text, offset, length, x, y, anchor);
	}

	/**
	 * The one scene list every show and hide method edits. The caller draws whatever it currently
	 * holds.
	 */
	public final SceneList getRenderer() {
		return this.renderer;
	}

}
