/*
 * Runs the whole game as one shared instance: the top value of sceneStack picks what update and
 * paint do each frame, from the sound prompt and splash through the scripted intro and main menu
 * to stage loading and play. Key and pointer events set bit masks, and latchKeys copies them into
 * a static snapshot once per update, so every check in a frame sees the same input. During play
 * (state 21), pendingState chooses between normal play, the in-game menu driven by menuState,
 * dialog scripts, story scrolls, messages and game over. Stage progress is kept in chapter, level
 * and clearedStages, and boss exits, map-view jumps and boss deaths all go through tryAdvanceStage
 * and then state 23. A blocking purchase loop sends SMS orders and keeps their counts in a record
 * store.
 */
package main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import lib.billing.core.sms.order.SmsOrder;
import lib.billing.core.sms.order.SmsOrderFactory;
import lib.engine.core.game.actor.Actor;
import lib.engine.core.game.actor.Actor2;
import lib.engine.core.game.actor.GameObject;
import lib.engine.core.game.event.Event;
import lib.engine.core.game.map.TileMap;
import lib.engine.core.game.sprite.Sprite;
import lib.util.core.common.data.MathUtil;
import lib.util.core.common.data.SceneStack;
import dialog.DialogView;
import shop.ShopMenu;
import sms.SmsSender;
import sound.SoundPlayer;

/**
 * Only getInstance creates this class. The private constructor builds the state stack and the
 * GameScreen, and init must run before the first update.
 */
public final class NezhaGame {

    /**
     * Full-screen actor for the intro CG, built in state 0. updateIntro steps its actions 0 to 2
     * as scripted moves, and releaseIntro frees it.
     */
    private Actor cutscene;
    /**
     * Current stage map. It is null after cleanup and is replaced by loadMap for each stage, so
     * any code that reads it must run between a stage build and cleanup.
     */
    private TileMap map;
    private byte chapter;          // chapter
    private byte level;            // level
    /**
     * Set by tryAdvanceStage from the exit mine's facing and read once by state 23: 1 places the
     * hero near the right end facing 3, and 0 places it at the left facing 4. State 23 then resets
     * it to 0.
     */
    private byte battleType;       // battleType
    private Hero player;
    /**
     * Boss actor set through setTarget. updateBattle starts the fight when it finds this object in
     * the map's world, and ends it when isDead reports true.
     */
    private Player target;
    private GameScreen hud;
    /**
     * Up to two exit mines registered by addExit. They are hidden and switched off while a boss
     * fight runs, and shown again when it ends.
     */
    private Mine[] items;
    /**
     * The two invisible walls of a boss fight. Each is added to the player's obstacles when the
     * fight starts and removed when the boss dies.
     */
    private Actor2[] sprites;
    /**
     * Row c holds one flag per level of chapter c. Index 0 is unused because levels start at 1:
     * chapter 0 has level 1, and chapters 1 to 4 have levels 1-4, 1-5, 1-6 and 1-7. onStageEntered
     * sets a flag when its stage is entered.
     */
    public boolean[][] clearedStages = {{false, false}, {false, false, false, false, false}, {false, false, false, false, false, false}, {false, false, false, false, false, false, false}, {false, false, false, false, false, false, false, false}};
    /**
     * Set when a save has been read but the hero to apply it to does not exist yet. The next stage
     * build (state 20 or 23) calls SaveManager.restorePlayer once the hero is made, then clears
     * it.
     */
    private boolean loadPending = false;
    /**
     * Indexed by chapter 0 to 4 and joined with a space and the level number to form the banner
     * shown on entering a visited stage or after a story scroll.
     */
    static final String[] chapterNames = {"\u8be1\u5f02\u5c71\u6797", "\u5c71\u8d3c\u5927\u672c\u8425", "\u4e1c\u6d77", "\u8be1\u5f02\u5c71\u6797", "\u5343\u9b54\u53f0"};
    // keys that move to the next and to the previous stage on the map view, per chapter and level
    private static int[][][] moveKeyMasks = {new int[][]{{65792, 132096}, {65792, 132096}, {65792, 132096}, {16448, 132096}}, new int[][]{{132096, 102656}, {132096, 65792}, {132096, 65792}, {16448, 65792}, {82240, 36864}}, new int[][]{{65792, 168960}, {65792, 132096}, {65792, 132096}, {65792, 132096}, {65792, 132096}, {16448, 132096}}, new int[][]{{148544, 102656}, {148544, 102656}, {148544, 102656}, {132096, 102656}, {132096, 65792}, {132096, 65792}, {132096, 65792}}};
    /**
     * Percent from 0 to 100 drawn by drawLoading. Only setProgress changes it, and it keeps the
     * old value when given a number outside that range.
     */
    private byte loadProgress = 0;
    /**
     * setState pushes only when the stack is empty and otherwise overwrites the top entry, so the
     * code here never grows it past one state.
     */
    private SceneStack sceneStack;
    /**
     * Reset to 0 by every setState and counted up once per update outside state 24.
     */
    private int frameCounter;
    /**
     * While set, pressKey and unpressKey ignore input. State 24 restores it from suspendedPaused
     * when the game resumes.
     */
    public boolean paused = false;
    private int keysHeld; // keys that are held this frame
    private int keysPressedNow; // keys that were pressed down this frame
    private int keysReleasedNow; // keys that were released this frame
    /**
     * These three are static so that isKeyPressed and its siblings can be called without the
     * instance, as in the static helpers of other classes.
     */
    private static int lastKeysHeld; // keys that were held last frame
    private static int lastKeysPressed; // keys that were pressed down last frame
    private static int lastKeysReleased; // keys that were released last frame
    private static int tapCount; // frames since last key release/press event
    /**
     * Time in ms of the latest release. It is 0 until the first release, which is then compared
     * with itself and so counts as a zero gap.
     */
    private static long lastTapTime;
    /**
     * Up to four release masks from releases that came within doubleTapWindow of the one before. A
     * slot holds keysReleasedNow, so keys released in the same frame share one entry.
     */
    private static int[] tapHistory = new int[4];
    /**
     * Maximum gap in ms between two releases for the second to be added to tapHistory.
     */
    private static long doubleTapWindow = 240L;
    static private NezhaGame instance = null;
    public boolean introPlaying = false;
    /**
     * Double experience, bought through the purchase panel.
     */
    public boolean smsSent = false;
    /**
     * One-shot latch for updateIntro. Each scripted move starts its skill or attack once, and the
     * latch is set again only when that move has finished and the next action begins.
     */
    private boolean inputReady = true;
    /**
     * Which main-menu screen state 10 serves: 0 is the carousel, 1 the settings, 2 the help text,
     * 3 the about box and 4 the restart question.
     */
    private byte menuIndex;
    /**
     * Carousel entry from 0 to 6. Entry 0 starts a new game and 1 continues from the save; 2 to 6
     * open the screens set up in their cases in state 10.
     */
    private byte menuSelection;
    /**
     * Settings choice, 0 or 1. Selecting with 0 turns sound on and with 1 turns it off.
     */
    private byte dialogChoice;
    /**
     * Chosen at random whenever setProgress(0) starts a new loading sequence, and wrapped under
     * the loading bar.
     */
    private String loadingTip = "";
    /**
     * Starts at 1 rather than 0, so phase 0 of the splash sees a non-negative time on its first
     * frame and shows the splash at once.
     */
    private int splashTimer = 1;
    private Image bgImage;
    private Image logoImage;
    /**
     * Splash phase in state 2: 0 shows the splash, and 1 waits 5000 ms before moving on.
     */
    private int phase;
    /**
     * Cleared by onExitStage after a boss warning, so the next walk into that exit is let through.
     * Every real stage change and every stage build sets it again, which arms the warning once
     * more.
     */
    private boolean firstRun = true;

    /**
     * Creates the game on first call. Other classes, spawnEffect included, reach the shared
     * instance through here.
     */
    public static NezhaGame getInstance() {
        if (instance == null) {
            instance = new NezhaGame();
        }
        return instance;
    }

    /**
     * The GameScreen is given this instance so it can read and call back into the game.
     */
    private NezhaGame() {
        sceneStack = new SceneStack();
        frameCounter = 0;
        hud = new GameScreen(this);
    }

    /**
     * Four order objects are made first because loadRecords writes into them. When the record
     * store has no record, loadRecords returns true and every order is blanked with empty strings
     * and zero count and price. After that it sets up SaveManager, enters state 6 to load the
     * splash images, and starts sound at full volume.
     */
    public final void init() {
        NezhaGame game = this;
        for (int i = 0; i < 4; i++) {
            game.smsOrders[i] = new SmsOrder();
        }
        if (game.loadRecords()) {
            for (int i = 0; i < 4; i++) {
                game.smsOrders[i].setFreeNumber("");
                game.smsOrders[i].setFreeContent("");
                game.smsOrders[i].setNumber("");
                game.smsOrders[i].setContent("");
                game.smsOrders[i].setDescription("");
                game.smsOrders[i].setCount(0);
                game.smsOrders[i].setPrice(0);
            }
        }
        SaveManager.init(this);
        setState(6);
        SoundPlayer.init();
        SoundPlayer.setVolume(100);
    }

    /**
     * Frees what only the intro still holds: the renderer's contents, the cutscene actor and its
     * sprite, and the five number images. The map, hero and stage resources were already released
     * at the end of action 2 in updateIntro. numberImages stays null afterwards until something
     * loads it again.
     */
    private void releaseIntro() {
        hud.getRenderer().clear();
        if (cutscene != null) {
            cutscene.getSprite().release();
            cutscene.setSprite(null);
            cutscene.release();
            cutscene = null;
        }
        for (int i = 0; i < hud.numberImages.length; i++) {
            hud.numberImages[i] = null;
        }
        hud.numberImages = null;
    }

    /**
     * Plays the intro as a script. While the cutscene action is below 3, the stage map, the battle
     * check, any shake and the renderer run behind it. When the cutscene reports isActionDone,
     * action 0 uses equipped skill 0, action 1 makes the target attack and action 2 uses skill 1.
     * Each waits until the actor leaves status 12 before moving to the next action, and action 3
     * or later sends the game to state 1.
     */
    private void updateIntro(int delta) {
        // From action 3 on, only the cutscene is updated, and paint case 3 draws only the
        // cutscene.
        if (cutscene.getAction() < 3) {
            map.update(delta);
            updateBattle();
            // if there is shaking, do that too.
            if (shaking) {
                shakeScreen(delta);
            }
            // update all the actors
            hud.getRenderer().update(delta);
        }
        cutscene.update(delta);
        if (cutscene.isActionDone()) {
            if (cutscene.getAction() < 3) {
                switch (cutscene.getAction()) {
                    case 0:
                        // The move is started on the first done frame only; later frames just poll
                        // the hero's status.
                        if (inputReady) {
                            inputReady = false;
                            player.getEquippedSkill(0).use(player);
                        }
                        // The step advances only when the hero's status is no longer 12, so the
                        // cutscene waits through that status before repositioning the fighters.
                        if (player.getStatus() != 12) {
                            cutscene.setAction(cutscene.getAction() + 1, false);
                            // Places both fighters for the next shot: hero at x 2300 and target 50
                            // pixels to its right, both at y 300, with the hero's depth set back
                            // to 90.
                            player.setPosition((short) 2300, (short) 300, (short) 0);
                            target.setPosition((short) 2350, (short) 300, (short) 0);
                            player.setDepth((byte) 90);
                            inputReady = true;
                            return;
                        }
                        break;
                    case 1:
                        if (inputReady) {
                            inputReady = false;
                            target.startAttack();
                        }
                        // Same wait as action 0, but on the target's status, since here the target
                        // is the one attacking.
                        if (target.getStatus() != 12) {
                            cutscene.setAction(cutscene.getAction() + 1, false);
                            // Only the hero is moved, back to x 600, for the last move.
                            player.setPosition((short) 600, (short) 300, (short) 0);
                            player.setDepth((byte) 90);
                            inputReady = true;
                            return;
                        }
                        break;
                    case 2:
                        if (inputReady) {
                            inputReady = false;
                            player.getEquippedSkill(1).use(player);
                        }
                        if (player.getStatus() != 12) {
                            cutscene.setAction(cutscene.getAction() + 1, false);
                            inputReady = true;
                            // After the last move the intro stage is torn down much as cleanup
                            // does it, except for the shop, game UI and dialog view, which the
                            // intro never made.
                            SpriteCache.clear();
                            if (items != null) {
                                for (int i = 0; i < items.length; i++) {
                                    items[i] = null;
                                }
                                items = null;
                            }
                            if (sprites != null) {
                                for (int i = 0; i < sprites.length; i++) {
                                    sprites[i] = null;
                                }
                                sprites = null;
                            }
                            map.release();
                            map = null;
                            ResourceManager.releaseStage();
                            ResourceManager.releaseCommon();
                            player.release();
                            player = null;
                            if (target != null) {
                                target.release();
                                target = null;
                            }
                        }
                        break;
                }
            } else {
                // Goes to state 1. That state sees introPlaying and calls releaseIntro instead of
                // loading the menu again.
                setState(1);
                setProgress((byte) 0);
            }
        }
    }

    /**
     * Loads the main menu and selects entry 0 when there is no save, or entry 1 when there is one.
     * The two progress calls only move the loading bar.
     */
    private void setupMainMenu() {
        setProgress((byte) 30);
        setProgress((byte) 40);
        hud.loadMainMenu();
        if (SaveManager.noSave()) {
            menuSelection = 0;
        } else {
            menuSelection = 1;
        }
        hud.startButton.setIndex(menuSelection);
    }

    public final Hero getPlayer() {
        return player;
    }

    public final void setTarget(Player newTarget) {
        target = newTarget;
    }

    public final TileMap getMap() {
        return map;
    }

    /**
     * Stores progress only when it is from 0 to 100, but every call still asks for a repaint. A
     * value of 0 also picks a new tip through MathUtil.random(0, 5), one tip per case from 0 to 5,
     * and 100 asks for garbage collection after a load.
     */
    public final void setProgress(byte progress) {
        if ((progress >= 0) && (progress <= 100)) {
            loadProgress = progress;
        }
        if (progress == 0) {
            String tip = null;
            switch (MathUtil.random(0, 5)) {
                case 0:
                    tip = "\u5728\u83dc\u5355\u201c\u5feb\u6377\u952e\u8bbe\u7f6e\u201d\u9009\u9879\u4e2d\u53ef\u4ee5\u5bf9\u5feb\u6377\u952e\u8fdb\u884c\u8bbe\u7f6e\u3002";
                    break;
                case 1:
                    tip = "\u653b\u51fb\u529b\u8d8a\u9ad8\uff0c\u88ab\u52a8\u653b\u51fb\u6280\u80fd\u7684\u4f24\u5bb3\u8d8a\u9ad8\u3002";
                    break;
                case 2:
                    tip = "\u7cbe\u795e\u529b\u8d8a\u9ad8\uff0c\u4e3b\u52a8\u653b\u51fb\u6280\u80fd\u7684\u4f24\u5bb3\u8d8a\u9ad8\u3002";
                    break;
                case 3:
                    tip = "\u5408\u7406\u7684\u8bbe\u7f6e\u5feb\u6377\u952e\u4f1a\u8ba9\u4f60\u4e8b\u500d\u529f\u534a\u3002";
                    break;
                case 4:
                    tip = "\u5f00\u542f\u7684\u5730\u56fe\u53ef\u4ee5\u901a\u8fc7\u83dc\u5355\u4e2d\u201c\u67e5\u770b\u5730\u56fe\u201d\u9009\u9879\u968f\u610f\u9009\u62e9\u8df3\u8f6c\u3002";
                    break;
                case 5:
                    tip = "\u88ab\u52a8\u653b\u51fb\u6280\u80fd\u7684\u89e6\u53d1\u53d6\u51b3\u4e8e\u54ea\u5412\u7684\u7b2c\u4e09\u51fb\u3002";
                    break;
            }
            loadingTip = tip;
        }
        GameCanvas.instance.repaint();
        if (progress == 100) {
            System.gc();
        }
    }

    /**
     * Draws two white bars, 2 pixels high, at mid-height from each edge, each screenWidth / 2 - 20
     * wide. A red part fills each bar from its outer edge in proportion to loadProgress; for
     * example, on a 240-pixel screen each bar is 100 pixels and 40% fills 40 of them. The percent
     * is drawn in red above the middle, and a fixed heading and loadingTip are wrapped below at
     * five eighths of the height.
     */
    private void drawLoading(Graphics graphics) {
        // draw loading bar
        int midY = GameScreen.screenHeight / 2;
        int barHalf = GameScreen.screenWidth / 2 - 20;
        int barFill = (loadProgress * barHalf) / 100;
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        graphics.setColor(0xFF, 0xFF, 0xFF);
        graphics.fillRect(0, midY, barHalf, 2);
        graphics.fillRect(GameScreen.screenWidth - barHalf, midY, barHalf, 2);
        graphics.setColor(0xFF, 0x00, 0x00);
        graphics.fillRect(0, midY, barFill, 2);
        graphics.fillRect(GameScreen.screenWidth - barFill, midY, barFill, 2);
        graphics.drawString(new StringBuffer().append(loadProgress).append("%").toString(), GameScreen.screenWidth / 2, GameScreen.screenHeight / 2 - GameScreen.fontHeight / 2, 17);
        graphics.setColor(0xFF, 0xFF, 0xFF);
        drawWrappedText(graphics, "\u6e29\u99a8\u63d0\u793a", 20, ((GameScreen.screenHeight * 5) / 8 - 10) - GameScreen.fontHeight, GameScreen.screenWidth - 40, GameScreen.fontHeight, 1, true);
        drawWrappedText(graphics, loadingTip, 20, (GameScreen.screenHeight * 5) / 8 - 10, GameScreen.screenWidth - 40, GameScreen.fontHeight, 1, true);
    }

    public final GameScreen getHud() {
        return hud;
    }

    /**
     * Runs one frame. latchKeys comes first, so every isKeyPressed check in this frame sees the
     * events that arrived since the last update. State 24 is a suspend screen and is handled on
     * its own. Every other state runs its case, then any shake, the renderer update and the frame
     * counter.
     */
    public final void update(int delta) {
        latchKeys();
        // State 24 waits for the 262656 mask. It then restores the paused flag from suspendedPaused and
        // the state from suspendedState, and resumes music if sound is on.
        if (getState() == 24) {
            // 262656 is 262144 | 512, the bits of key code -5 and key '5', so either key resumes.
            if (isKeyPressed(262656)) {
                paused = suspendedPaused;
                setState(suspendedState);
                if (SoundPlayer.enabled) {
                    SoundPlayer.resume();
                }
            }
        } else {
            switch (getState()) {
                // Builds the whole intro in one frame: cutscene sprite, the stage map, the hero
                // and the five number images. If the CG files fail to load, the exception is
                // dropped and the actor gets a null sprite.
                case 0: // load CG
                    NezhaGame game = this;
                    cutscene = new Actor((byte) 0, true, (short) 0, (short) 0, (short) 0, (short) GameScreen.screenWidth, (short) GameScreen.screenHeight, (short) 0);
                    Sprite sprite = null;
                    game.setProgress((byte) 5);
                    try {
                        sprite = Sprite.load("/cg/0.sprite", Image.createImage("/cg/0.png"));
                    } catch (IOException ex) {
                    }
                    game.cutscene.setSprite(sprite);
                    game.cutscene.setAction(0, false);
                    game.setProgress((byte) 10);
                    // introPlaying keeps updateBattle from opening a boss fight during the intro,
                    // and tells state 1 to release this stage afterwards.
                    game.chapter = 3;
                    game.level = 6;
                    game.introPlaying = true;
                    ResourceManager.loadCommon();
                    game.setProgress((byte) 15);
                    game.loadMap();
                    game.setProgress((byte) 20);
                    game.createPlayer();
                    game.setProgress((byte) 25);
                    // numberImages[0] to [4] come from /GameUI/gamenum0.png to gamenum4.png. A
                    // failed load leaves the loop, so the later slots stay null.
                    game.hud.numberImages = new Image[5];
                    int index = 0;
                    try {
                        for (index = 0; index < game.hud.numberImages.length; index++) {
                            game.hud.numberImages[index] = Image.createImage(new StringBuffer().append("/GameUI/gamenum").append(index).append(".png").toString());
                        }
                    } catch (IOException ex) {
                    }
                    game.setProgress((byte) 30);
                    // equipSkill(0, 0) and equipSkill(1, 2) fill the two slots that actions 0 and
                    // 2 of updateIntro read through getEquippedSkill(0) and getEquippedSkill(1).
                    game.player.setDepth((byte) 90);
                    game.player.setPosition((short) 200, (short) 300, (short) 0);
                    game.player.equipSkill(0, 0);
                    game.player.equipSkill(1, 2);
                    // The main menu is loaded now, behind the intro, so state 1 only has to
                    // release the intro and show it.
                    setupMainMenu();
                    setState(3);
                    break;
                // Either path ends on the main screen, with menuIndex 0, in state 10.
                case 1: // load menu
                    if (introPlaying) {
                        releaseIntro();
                        introPlaying = false;
                    } else {
                        setupMainMenu();
                    }
                    hud.showMainScreen();
                    menuIndex = 0;
                    setState(10);
                    break;
                // Phase 0 shows the splash on its first frame and resets the timer. Phase 1 waits
                // 5000 ms, then hides and releases the splash, starts music track 0 looping if
                // sound is on, and goes to state 0 with a new tip.
                case 2: // splash screen
                    game = this;
                    splashTimer += delta;
                    switch (game.phase) {
                        case 0:
                            if (game.splashTimer >= 0) {
                                game.splashTimer = 0;
                                game.hud.showSplash();
                                game.phase = 1;
                            }
                            break;
                        case 1:
                            if (game.splashTimer >= 5000) {
                                game.splashTimer = 0;
                                game.hud.hideSplash();
                                game.setState(0);
                                game.hud.releaseSplash();
                                if (SoundPlayer.enabled) {
                                    SoundPlayer.play(0, true);
                                }
                                game.setProgress((byte) 0);
                            }
                            break;
                    }
                    break;
                case 3: // intro cutscene
                    updateIntro(delta);
                    break;
                case 4: // sound prompt
                    game = this;
                    // Key code -6 (mask 1) turns sound on and plays track 2; key code -7 (mask 2)
                    // turns sound off. Both go to the splash, and both drop the two prompt images,
                    // since only paint case 4 draws them.
                    if (isKeyPressed(1)) {
                        SoundPlayer.load();
                        SoundPlayer.enabled = true;
                        SoundPlayer.play(2, false);
                        game.setState(2);
                        game.setProgress((byte) 0);
                        if (game.bgImage != null) {
                            game.bgImage = null;
                        }
                        if (game.logoImage != null) {
                            game.logoImage = null;
                        }
                    } else if (isKeyPressed(2)) {
                        SoundPlayer.enabled = false;
                        game.setState(2);
                        game.setProgress((byte) 0);
                        if (game.bgImage != null) {
                            game.bgImage = null;
                        }
                        if (game.logoImage != null) {
                            game.logoImage = null;
                        }
                    }
                    break;
                // Loads the background and logo for the sound prompt, drawn by paint case 4. A
                // missing file is swallowed. phase is set to 0 here so the splash starts from its
                // first phase later.
                case 6: // load splash
                    game = this;
                    hud.createSplash();
                    GameCanvas.instance.refresh();
                    try {
                        game.bgImage = Image.createImage("/bg.png");
                        game.logoImage = Image.createImage("/logo/Logo_3.png");
                    } catch (Exception e) {
                    }
                    game.phase = 0;
                    game.setState(4);
                    break;
                case 10: // main menu
                    game = this;
                    switch (menuIndex) {
                        case 0: {
                            // Once the switch animation (action 1) has finished, the idle
                            // animation loops again and the menu is shown.
                            if ((game.hud.bottomPanel.actor.getAction() == 1) && (game.hud.bottomPanel.actor.isActionDone())) {
                                game.hud.bottomPanel.playAnimation(0, true);
                                game.hud.showMainMenu();
                            }
                            // 262657 is 262144 | 512 | 1, the bits of key code -5, key '5' and key
                            // code -6, so any of the three selects.
                            if (isKeyPressed(262657)) {
                                switch (game.menuSelection) {
                                    case 0:
                                        // A new game with no save starts chapter 0 level 1 at
                                        // once. With a save, it asks first, and menuIndex 4 waits
                                        // for the answer.
                                        if (SaveManager.noSave()) {
                                            game.chapter = 0;
                                            game.level = 1;
                                            game.hud.hideMainScreen();
                                            game.setState(20);
                                            game.setProgress((byte) 0);
                                            game.hud.unloadMainMenu();
                                        } else {
                                            game.showText("\u6e38\u620f\u6709\u5b58\u6863\uff0c\u662f\u5426\u91cd\u65b0\u5f00\u59cb\u6e38\u620f\uff1f", (byte) 1);
                                            game.menuIndex = 4;
                                        }
                                        break;
                                    case 1:
                                        // A false result from SaveManager.load builds the stage
                                        // with loadPending set, so state 20 restores the hero. A
                                        // true result only shows a message.
                                        if (!SaveManager.load(game)) {
                                            game.hud.hideMainScreen();
                                            game.setState(20);
                                            game.setProgress((byte) 0);
                                            game.hud.unloadMainMenu();
                                            game.loadPending = true;
                                        } else {
                                            game.showText("\u6ca1\u6709\u8bb0\u5f55", (byte) 0);
                                        }
                                        break;
                                    case 2:
                                        game.dialogChoice = 0;
                                        game.hud.hideMainScreen();
                                        game.menuIndex = 1;
                                        game.hud.setupSettingsMenu();
                                        game.hud.showBackButtons();
                                        break;
                                    case 3:
                                        game.hud.hideMainScreen();
                                        game.menuIndex = 2;
                                        game.hud.showHelpText();
                                        game.hud.showBackButtons();
                                        break;
                                    case 4:
                                        game.hud.hideMainScreen();
                                        game.menuIndex = 3;
                                        game.hud.showAboutBox();
                                        game.hud.showBackButtons();
                                        break;
                                    case 5:
                                        game.hud.hideMainScreen();
                                        game.setState(31);
                                        game.hud.createExitScreen();
                                        game.hud.showExitScreen();
                                        break;
                                    case 6:
                                        game.hud.hideMainScreen();
                                        game.setState(32);
                                        game.hud.createMoreScreen();
                                        game.hud.showMoreScreen();
                                        break;
                                }
                            } else if (!isKeyPressed(2)) {
                                // Left and right wrap around the seven entries. Leaving entry 1
                                // closes its message.
                                if (isKeyPressed(65792)) {
                                    if (game.menuSelection == 1) {
                                        game.closeDialog();
                                    }
                                    // Action 1 is the switch animation that the check at the top
                                    // of this case waits on before showing the menu again.
                                    game.hud.bottomPanel.playAnimation(1, false);
                                    game.menuSelection--;
                                    if (game.menuSelection < 0) {
                                        game.menuSelection = 6;
                                    }
                                    game.hud.startButton.setIndex(game.menuSelection);
                                    game.hud.hideAuxIcon();
                                } else if (isKeyPressed(132096)) {
                                    if (game.menuSelection == 1) {
                                        game.closeDialog();
                                    }
                                    game.hud.bottomPanel.playAnimation(1, false);
                                    game.menuSelection++;
                                    if (game.menuSelection >= 7) {
                                        game.menuSelection = 0;
                                    }
                                    game.hud.startButton.setIndex(game.menuSelection);
                                    game.hud.hideAuxIcon();
                                }
                            }
                            break;
                        }
                        case 1:
                            // Select applies dialogChoice: 0 turns sound on and starts track 0
                            // only if sound was off, and 1 turns sound off only if it was on. Back
                            // (key code -7) leaves without changing sound, and both paths reset
                            // the choice to 0.
                            if (isKeyPressed(262657)) {
                                if (game.dialogChoice == 0) {
                                    if (!SoundPlayer.enabled) {
                                        SoundPlayer.enabled = true;
                                        SoundPlayer.play(0, true);
                                    }
                                } else if (SoundPlayer.enabled) {
                                    SoundPlayer.enabled = false;
                                    SoundPlayer.stop();
                                }
                                game.dialogChoice = 0;
                                game.hud.showMainScreen();
                                game.menuIndex = 0;
                                game.hud.hideSettingsMenu();
                                game.hud.hideBackButtons();
                            } else if (isKeyPressed(2)) {
                                game.dialogChoice = 0;
                                game.hud.showMainScreen();
                                game.menuIndex = 0;
                                game.hud.hideSettingsMenu();
                                game.hud.hideBackButtons();
                            } else if (isKeyPressed(16448)) {
                                game.dialogChoice++;
                                if (game.dialogChoice >= 2) {
                                    game.dialogChoice = 0;
                                }
                                game.hud.settingsMenu.setIndex(game.dialogChoice);
                            } else if (isKeyPressed(36864)) {
                                game.dialogChoice--;
                                if (game.dialogChoice < 0) {
                                    game.dialogChoice = 1;
                                }
                                game.hud.settingsMenu.setIndex(game.dialogChoice);
                            }
                            break;
                        case 2:
                            // Help and about close on either select or back and scroll with the
                            // same up and down masks as the settings.
                            if (isKeyPressed(262657)) {
                                game.hud.showMainScreen();
                                game.menuIndex = 0;
                                game.hud.hideHelpText();
                                game.hud.hideBackButtons();
                            } else if (isKeyPressed(2)) {
                                game.hud.showMainScreen();
                                game.menuIndex = 0;
                                game.hud.hideHelpText();
                                game.hud.hideBackButtons();
                            } else if (isKeyPressed(16448)) {
                                game.hud.helpTextBox.scrollUp();
                            } else if (isKeyPressed(36864)) {
                                game.hud.helpTextBox.scrollDown();
                            }
                            break;
                        case 3:
                            if (isKeyPressed(262657)) {
                                game.hud.showMainScreen();
                                game.menuIndex = 0;
                                game.hud.hideAboutBox();
                                game.hud.hideBackButtons();
                            } else if (isKeyPressed(2)) {
                                game.hud.showMainScreen();
                                game.menuIndex = 0;
                                game.hud.hideAboutBox();
                                game.hud.hideBackButtons();
                            } else if (isKeyPressed(16448)) {
                                game.hud.aboutBox.scrollUp();
                            } else if (isKeyPressed(36864)) {
                                game.hud.aboutBox.scrollDown();
                            }
                            break;
                        case 4:
                            // Confirming starts chapter 0 level 1 as for a fresh game, and
                            // resetStageClears in state 20 then wipes every clearedStages flag.
                            // Back closes the question and returns to the carousel.
                            if (isKeyPressed(262657)) {
                                game.closeDialog();
                                game.chapter = 0;
                                game.level = 1;
                                game.hud.hideMainScreen();
                                game.setState(20);
                                game.setProgress((byte) 0);
                                game.hud.unloadMainMenu();
                            } else if (isKeyPressed(2)) {
                                game.closeDialog();
                                game.menuIndex = 0;
                            }
                            break;
                    }
                    break;
                // Builds a whole stage; the progress steps only drive the loading bar.
                // resetStageClears runs first, so a new game (chapter 0) wipes the flags before
                // onStageEntered marks the first stage.
                case 20: // load stage
                    game = this;
                    resetStageClears();
                    game.setProgress((byte) 10);
                    ResourceManager.loadCommon();
                    game.setProgress((byte) 20);
                    ResourceManager.loadStage();
                    game.setProgress((byte) 40);
                    // A new ShopMenu is made for each build. It provides the scripts that
                    // startBattle reads, and cleanup releases it.
                    game.shopMenu = new ShopMenu();
                    game.shopMenu.load();
                    game.setProgress((byte) 60);
                    game.loadMap();
                    game.setProgress((byte) 70);
                    game.createPlayer();
                    game.setProgress((byte) 90);
                    game.hud.loadGameUi();
                    game.hud.showHud();
                    // A loaded save can be applied only here, after createPlayer has made the hero
                    // it writes into.
                    if (game.loadPending) {
                        SaveManager.restorePlayer(game.player);
                        game.loadPending = false;
                        game.hud.showEquippedSkills();
                    }
                    game.setProgress((byte) 100);
                    // Play starts in pendingState 0. firstRun is set again so boss warnings apply
                    // on this stage.
                    game.setPendingState((byte) 0);
                    game.firstRun = true;
                    // Marks the stage as visited and may switch to a story scroll (pendingState 5)
                    // or show the stage banner.
                    game.onStageEntered();
                    // resetStageClears set dialogActive only for chapter 0, so the view exists
                    // only for stages built in that chapter.
                    if (game.dialogActive) {
                        game.dialogView = new DialogView(game);
                    }
                    // Music switches to track 1, looping, whenever sound is on.
                    if (SoundPlayer.enabled) {
                        SoundPlayer.stop();
                        SoundPlayer.play(1, true);
                    }
                    game.battlePending = false;
                    setState(21);
                    break;
                // Play state. pendingState chooses the sub-mode, and after it the dialog view,
                // when one is active, is updated every frame whatever the sub-mode.
                case 21:
                    switch (pendingState) {
                        case 0:    // regular gameplay
                            // Normal play updates the HUD, the map and the boss checks. Hero
                            // status 13 starts game over in pendingState 4, and key code -6 (mask
                            // 1) opens the in-game menu.
                            hud.refreshPlayerHud();
                            map.update(delta);
                            updateBattle();
                            game = this;
                            if (player.getStatus() == 13) {
                                game.gameOverTimer = 0;
                                game.hud.showGameOver();
                                game.setPendingState((byte) 4);
                            }
                            if (isKeyPressed(1)) {
                                game.setMenuState((byte) 0);
                                game.hud.showBackButtons();
                            }
                            break;
                        case 2: // in-game menu
                            handleMenuKeys();
                            break;
                        case 3: // dialog text
                            game = this;
                            if (isKeyPressed(262657)) {
                                ItemPanel panel;
                                // The box is done when its visible lines reach the end of the
                                // text. For example, with 9 lines and 3 per page, scrollIndex 6 is
                                // done, while scrollIndex 3 pages on to 6.
                                boolean isDone = (panel = game.hud.dialogBox).scrollIndex + panel.height / panel.lineHeight < panel.lines.length ? false : true;
                                if (isDone) {
                                    // When the page is done, the next script line is shown. After
                                    // the last line the hero's status goes back to 0, the box is
                                    // hidden and the sub-mode saved by startBattle resumes.
                                    if (game.battleStep < game.shopMenu.getScript(game.battleSkill).getLines().length - 1) {
                                        game.battleStep += 1;
                                        game.hud.dialogBox.applyItem(game.shopMenu.getScript(game.battleSkill).getLines()[game.battleStep]);
                                    } else {
                                        game.player.setStatus((byte) 0);
                                        game.hud.dialogBox.scrollIndex = 0;
                                        game.hud.hideDialogBox();
                                        game.setPendingState(game.battleReturnState);
                                    }
                                } else {
                                    panel.scrollIndex += panel.height / panel.lineHeight;
                                }
                            }
                            break;
                        case 4:
                            game = this;
                            // Game over stays on screen for more than 2000 ms of accumulated
                            // delta, then the stage is released and the main menu reloads through
                            // state 1.
                            game.gameOverTimer += delta;
                            if (game.gameOverTimer > 2000) {
                                game.hud.hideGameOver();
                                game.cleanup();
                                game.setState(1);
                            }
                            break;
                        case 5:
                            game = this;
                            // When the scroll finishes, pendingState becomes storyNext. A value of
                            // 0 resumes play with the dialog view or the stage banner, 6 releases
                            // the stage and returns to the menu, and 8 restarts at chapter 1 level
                            // 1.
                            if ((game.hud.scrollList).finished) { //finished
                                game.hud.hideScrollList();
                                game.setPendingState(game.storyNext);
                                if (game.pendingState == 0) {
                                    if (game.dialogActive) {
                                        game.dialogView.start();
                                    } else {
                                        game.showText(new StringBuffer().append(chapterNames[game.chapter]).append(" ").append(game.level).toString(), (byte) 0);
                                    }
                                } else if (game.pendingState == 6) {
                                    game.cleanup();
                                    game.setState(1);
                                } else if (game.pendingState == 8) {
                                    // With value 8, tryAdvanceStage gets a null mine, so it always
                                    // changes stage. State 23 keeps the hero, so ResourceManager
                                    // and the hero are reset here and dialogActive is turned off.
                                    game.chapter = 1;
                                    game.level = 1;
                                    game.tryAdvanceStage(null, game.chapter, game.level);
                                    game.setProgress((byte) 0);
                                    game.setPendingState((byte) 0);
                                    ResourceManager.reset();
                                    game.player.reset();
                                    game.hud.refreshEquipMenu();
                                    game.dialogActive = false;
                                }
                            }
                            break;
                        case 7:
                            game = this;
                            // Waits set up by waitForConfirm. Select returns to the sub-mode saved
                            // there and closes the message.
                            if (isKeyPressed(262657)) {
                                game.setPendingState(game.savedState);
                                game.messageConfirm = false;
                                game.closeDialog();
                            }
                            break;
                        case 10:
                            game = this;
                            // Save question: the first select saves, shows a result message and
                            // sets saveConfirmed, and the next select closes it and returns to
                            // savedState. Back leaves without saving.
                            if (game.saveConfirmed) {
                                if (isKeyPressed(262657)) {
                                    game.setPendingState(game.savedState);
                                    game.saveConfirmed = false;
                                    game.closeDialog();
                                }
                            } else if (isKeyPressed(262657)) {
                                SaveManager.save(game);
                                game.messageConfirm = false;
                                game.closeDialog();
                                game.saveConfirmed = true;
                                game.showText("\u4fdd\u5b58\u6210\u529f\uff01", (byte) 2);
                            } else if (isKeyPressed(2)) {
                                game.setPendingState(game.savedState);
                                game.messageConfirm = false;
                                game.closeDialog();
                            }
                            break;
                    }
                    if (dialogActive) {
                        dialogView.update(delta);
                    }
                    break;
                // Rebuilds the current stage from scratch: everything is released, then state 20
                // loads it again.
                case 22:
                    cleanup();
                    setState(20);
                    break;
                // Changes stage without rebuilding the hero, shop or HUD. Only the map is
                // replaced, and the existing hero is added to the new world.
                case 23: // load level
                    game = this;
                    resetStageClears();
                    game.hud.getRenderer().clear();
                    game.unloadMap();
                    game.loadMap();
                    game.setProgress((byte) 90);
                    int startX;
                    // battleType 1 (entering through an exit facing 3) puts the hero near the
                    // right end at x 0x91e facing 3. Otherwise the hero starts at x 0x40 facing 4.
                    if (game.battleType == 0) {
                        startX = 0x40;
                    } else {
                        startX = 0x91e;
                    }
                    game.player.setPosition((short) startX, (short) 300, (short) 0);
                    // The hero's sprite is fetched again because unloadMap cleared SpriteCache.
                    SpriteCache.get((byte) 0).setFrames(SpriteData.hero);
                    game.player.setSprite(SpriteCache.get((byte) 0));
                    game.player.resetState();
                    game.player.stop();
                    // The new map has its own world, so the hero's world link, the viewport and
                    // the camera follow box must all be set again.
                    game.player.setWorld(game.map.getWorld());
                    game.map.getWorld().add(game.player);
                    game.player.setStatus((byte) 0);
                    if (game.battleType == 0) {
                        game.player.setFacing((byte) 4);
                    } else {
                        game.player.setFacing((byte) 3);
                    }
                    game.battleType = 0;
                    game.map.setViewport(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                    game.map.setOrigin(0, 0);
                    game.map.setFollowBox(game.player, (short) ((GameScreen.screenWidth / 2) - 5), (short) 0xf0, (short) ((GameScreen.screenWidth / 2) + 5), (short) 0xf5);
                    game.hud.showHud();
                    // A load from the system menu (menuState 9) leaves loadPending set, so the
                    // hero is restored here after the new map exists.
                    if (game.loadPending) {
                        SaveManager.restorePlayer(game.player);
                        game.loadPending = false;
                        game.hud.showEquippedSkills();
                    }
                    game.setProgress((byte) 100);
                    game.onStageEntered();
                    setState(21);
                    break;
                case 31:
                    // Select hands a URL to the platform and then shuts the canvas and the app
                    // down. Back also closes the app when GameScreen.initialized is set; otherwise
                    // it releases the exit screen and returns to the carousel.
                    if (isKeyPressed(262657)) {
                        try {
                            MainMidlet.instance.platformRequest("http://games.example/go/more");
                        } catch (ConnectionNotFoundException ex) {
                            ex.printStackTrace();
                        }
                        GameCanvas.shutdown();
                        MainMidlet.instance.destroyApp(true);
                    } else if (isKeyPressed(2)) {
                        if (GameScreen.initialized) {
                            GameCanvas.shutdown();
                            MainMidlet.instance.destroyApp(true);
                            GameScreen.initialized = false;
                        } else {
                            hud.hideExitScreen();
                            hud.releaseExitScreen();
                            hud.showMainScreen();
                            setState(10);
                            menuIndex = 0;
                        }
                    }
                    break;
                case 32:
                    // Key code -7 goes on to the exit screen. Key code -6 returns to the carousel
                    // and clears GameScreen.initialized, so a later back on the exit screen
                    // returns to the menu instead of closing the app.
                    if (isKeyPressed(2)) {
                        hud.hideMoreScreen();
                        hud.releaseMoreScreen();
                        hud.createExitScreen();
                        hud.showExitScreen();
                        setState(31);
                    } else if (isKeyPressed(1)) {
                        hud.hideMoreScreen();
                        hud.releaseMoreScreen();
                        hud.showMainScreen();
                        setState(10);
                        menuIndex = 0;
                        GameScreen.initialized = false;
                    }
                    break;
            }
            // shake camera
            if (shaking) {
                shakeScreen(delta);
            }
            // update all the actors
            hud.getRenderer().update(delta);
            frameCounter++;
        }
    }

    /**
     * Clears to black and then draws by state: the resume text in state 24, the loading bar in
     * states 0, 20 and 23, the intro in state 3, the sound prompt in state 4, and the map shifted
     * by shakeOffset in state 21. The renderer is drawn on top in every state except 3 and 24,
     * because state 3 draws it behind the cutscene itself.
     */
    public final void paint(Graphics graphics) {
        graphics.setFont(GameScreen.font);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        if (getState() == 24) {
            GameScreen.drawOutlinedText(graphics, "\u63095\u952e/\u786e\u8ba4\u952e\u7ee7\u7eed\u6e38\u620f\uff01", 0xFFFFFF, 0xFF0000, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2 - GameScreen.fontHeight / 2, 17);
        } else {
            switch (getState()) {
                case 0: //load CG
                    drawLoading(graphics);
                    break;
                case 3: // intro cutscene
                    NezhaGame game = this;
                    if (cutscene.getAction() < 3) {
                        game.map.paint(graphics);
                        game.hud.getRenderer().paint(graphics);
                    }
                    graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                    game.cutscene.paint(graphics, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2);
                    break;
                case 4: // sound prompt
                    game = this;
                    // Anchor 20 is TOP | LEFT. The background is centred across and placed a sixth
                    // of the spare height down, and the logo is centred 10 pixels below the
                    // middle.
                    graphics.drawImage(game.bgImage, (GameScreen.screenWidth - game.bgImage.getWidth()) / 2, (GameScreen.screenHeight - game.bgImage.getHeight()) / 6, 20);
                    graphics.drawImage(game.logoImage, (GameScreen.screenWidth - game.logoImage.getWidth()) / 2, (GameScreen.screenHeight - game.logoImage.getHeight()) / 2 + 10, 20);
                    GameScreen.drawOutlinedText(graphics, "\u662f\u5426\u5f00\u542f\u58f0\u97f3", 0xFFFFFF, 0xFF0000, GameScreen.screenWidth / 2, GameScreen.screenHeight - (GameScreen.fontHeight << 2), 17);
                    // Anchor 36 is BOTTOM | LEFT and 40 is BOTTOM | RIGHT, placing the two choices
                    // in the bottom corners that match the two keys state 4 reads.
                    GameScreen.drawOutlinedText(graphics, "\u662f", 0xFFFFFF, 0xFF0000, 1, GameScreen.screenHeight - 1, 36);
                    GameScreen.drawOutlinedText(graphics, "\u5426", 0xFFFFFF, 0xFF0000, GameScreen.screenWidth - 1, GameScreen.screenHeight - 1, 40);
                    break;
                case 20: // loading stage ...
                    drawLoading(graphics);
                    break;
                case 21:
                    map.setOrigin(shakeOffset, 0);
                    map.paint(graphics);
                    break;
                case 23: //loading stage ...
                    drawLoading(graphics);
                    break;
            }
            if (getState() != 3) {
                hud.getRenderer().paint(graphics);
            }
        }
    }

    // maps a key code to its bit in the key masks
    private static int keyMask(int key) {
        int code = 0;
        switch (key) {
            default:
                break;

            case -1:
                code = 16384;
                break;

            case -2:
                code = 32768;
                break;

            case -3:
                code = 65536;
                break;

            case -4:
                code = 131072;
                break;

            case -5:
                code = 262144;
                break;

            case -6:
                code = 1;
                break;

            case -7:
                code = 2;
                break;

            case 35: // '#'
                code = 8;
                break;

            case 42: // '*'
                code = 4;
                break;

            case 48: // '0'
                code = 16;
                break;

            case 49: // '1'
                code = 32;
                break;

            case 50: // '2'
                code = 64;
                break;

            case 51: // '3'
                code = 128;
                break;

            case 52: // '4'
                code = 256;
                break;

            case 53: // '5'
                code = 512;
                break;

            case 54: // '6'
                code = 1024;
                break;

            case 55: // '7'
                code = 2048;
                break;

            case 56: // '8'
                code = 4096;
                break;

            case 57: // '9'
                code = 8192;
                break;
        }
        return code;
    }

    /**
     * Marks a key as held and pressed this frame. Unlike pressKey, it works whether or not paused
     * is set.
     */
    public final void addKeyHeld(int key) {
        int mask = keyMask(key);
        keysHeld |= mask;
        keysPressedNow |= mask;
        tapCount++;
    }

    /**
     * Clears the key's held bit and records the release. A release less than doubleTapWindow (240
     * ms) after the previous one goes into the first free slot of tapHistory, and the history
     * starts over when all four slots are full. A longer gap clears it. For example, with releases
     * 100 ms apart, the first four fill slots 0 to 3, and the fifth clears the history and lands
     * in slot 0.
     */
    public final void releaseKey(int key) {
        int mask = keyMask(key);
        keysHeld &= ~mask; // strip the given key from the held list
        keysReleasedNow |= mask;
        long previousTapTime = lastTapTime;
        lastTapTime = System.currentTimeMillis();
        if (previousTapTime == 0) {
            previousTapTime = lastTapTime;
        }
        if ((lastTapTime - previousTapTime) < doubleTapWindow) {
            if (tapHistory[tapHistory.length - 1] != 0) {
                clearTaps();
            }
            for (int i = 0; i < tapHistory.length; i++) {
                if (tapHistory[i] == 0) {
                    tapHistory[i] = keysReleasedNow;
                    break;
                }
            }
        } else {
            clearTaps();
        }
        // The release ends the run of frames that tapCount was counting since the press.
        tapCount = 0;
    }

    /**
     * Ignored while paused. Otherwise it sets the key's held and pressed bits and bumps tapCount,
     * so latchKeys keeps counting frames until a release sets it back to 0.
     */
    public final void pressKey(int i) {
        if (!paused) {
            int j = keyMask(i);
            keysHeld |= j;
            keysPressedNow |= j;
            tapCount++;
        }
    }

    /**
     * Ignored when no key is held or while paused; otherwise like releaseKey, but it toggles the held bit.
     */
    public final void unpressKey(int i) {
        int mask;
        long previousTapTime;
        if (keysHeld == 0) {
            return;
        }
        if (paused) {
            return;
        }
        mask = keyMask(i);
        keysHeld ^= mask;
        keysReleasedNow |= mask;
        previousTapTime = lastTapTime;
        lastTapTime = System.currentTimeMillis();
        if (previousTapTime == 0L) {
            previousTapTime = lastTapTime;
        }
        if (lastTapTime - previousTapTime < doubleTapWindow) {
            if (tapHistory[tapHistory.length - 1] != 0) {
                clearTaps();
            }
            for (int j = 0; j < tapHistory.length; j++) {
                if (tapHistory[j] == 0) {
                    tapHistory[j] = keysReleasedNow;
                    break;
                }
            }

        } else {
            clearTaps();
        }
        tapCount = 0;
    }

    /**
     * Moves this frame's events into the static snapshot read by isKeyPressed, isKeyHeld and
     * isKeyReleased, then empties the pressed and released sets. Held keys are copied but not
     * cleared, so a key stays held across frames until it is released. A key pressed and released
     * between two updates still shows as pressed for one frame.
     */
    private void latchKeys() {
        // increment the tap counter if taps are active
        if (tapCount > 0) {
            tapCount++;
        }
        // copy the key states to the "last" variables
        lastKeysHeld = keysHeld;
        lastKeysPressed = keysPressedNow;
        lastKeysReleased = keysReleasedNow;
        // reset current key states.
        keysPressedNow = 0;
        keysReleasedNow = 0;
    }

    public static boolean isKeyHeld(int i) {
        return (lastKeysHeld & i) != 0;
    }

    /**
     * Empties the snapshot so the rest of this frame sees no input. setState and setPendingState
     * call it together with clearInput, so the key that caused a change is not acted on again by
     * the next screen.
     */
    public static void clearHeldKeys() {
        lastKeysHeld = lastKeysPressed = lastKeysReleased = 0;
    }

    /**
     * Drops every event since the last latch and also clears keysHeld, so keys that have not been
     * released yet are no longer counted as held.
     */
    public final void clearInput() {
        keysHeld = keysPressedNow = keysReleasedNow = 0;
    }

    /**
     * True when any bit of the mask was pressed in the latched frame, which is why one mask can
     * stand for several keys.
     */
    public static boolean isKeyPressed(int i) {
        return (lastKeysPressed & i) != 0;
    }

    public static boolean isKeyReleased(int i) {
        return (lastKeysReleased & i) != 0;
    }

    private static void clearTaps() {
        for (int i = 0; i < tapHistory.length; i++) {
            tapHistory[i] = 0;
        }
    }

    /**
     * Touch areas given as {x, y, width, height}. They are computed once, when the class
     * initialises, from GameScreen's screen size at that moment.
     */
    private static int[] backButtonRect = {0, GameScreen.screenHeight - 20, 40, 20};
    private static int[] optionButtonRect = {GameScreen.screenWidth - 40, GameScreen.screenHeight - 20, 40, 20};
    /**
     * Four 30-pixel square buttons side by side along the bottom edge, starting at x 45.
     */
    private static int[] button1Rect = {45, GameScreen.screenHeight - 30, 30, 30};
    private static int[] button2Rect = {75, GameScreen.screenHeight - 30, 30, 30};
    private static int[] button3Rect = {105, GameScreen.screenHeight - 30, 30, 30};
    private static int[] button4Rect = {135, GameScreen.screenHeight - 30, 30, 30};

    /**
     * Turns a touch inside a button rectangle into the matching key press. Edges are excluded, so
     * a touch at x 0 misses the back button. The buttons map to key codes -6 and -7 and keys '7',
     * '9', '*' and '#'; a touch outside every rectangle does nothing.
     */
    public final void pointerPressed(int x, int y) {
        // simulate key presses for touches on the on-screen buttons
        if (x > backButtonRect[0] && x < backButtonRect[0] + backButtonRect[2]
                && y > backButtonRect[1] && y < backButtonRect[1] + backButtonRect[3]) {
            pressKey(-6);
        } else if (x > optionButtonRect[0] && x < optionButtonRect[0] + optionButtonRect[2]
                && y > optionButtonRect[1] && y < optionButtonRect[1] + optionButtonRect[3]) {
            pressKey(-7);
        } else if (x > button1Rect[0] && x < button1Rect[0] + button1Rect[2]
                && y > button1Rect[1] && y < button1Rect[1] + button1Rect[3]) {
            pressKey(55);
        } else if (x > button2Rect[0] && x < button2Rect[0] + button2Rect[2]
                && y > button2Rect[1] && y < button2Rect[1] + button2Rect[3]) {
            pressKey(57);
        } else if (x > button3Rect[0] && x < button3Rect[0] + button3Rect[2]
                && y > button3Rect[1] && y < button3Rect[1] + button3Rect[3]) {
            pressKey(42);
        } else if (x > button4Rect[0] && x < button4Rect[0] + button4Rect[2]
                && y > button4Rect[1] && y < button4Rect[1] + button4Rect[3]) {
            pressKey(35);
        }
    }

    /**
     * Sends the matching release only when the lift is inside a rectangle. A lift outside all of
     * them sends no release.
     */
    public final void pointerReleased(int x, int y) {
        // simulate key releases for touches on the on-screen buttons
        if (x > backButtonRect[0] && x < backButtonRect[0] + backButtonRect[2]
                && y > backButtonRect[1] && y < backButtonRect[1] + backButtonRect[3]) {
            unpressKey(-6);
        } else if (x > optionButtonRect[0] && x < optionButtonRect[0] + optionButtonRect[2]
                && y > optionButtonRect[1] && y < optionButtonRect[1] + optionButtonRect[3]) {
            unpressKey(-7);
        } else if (x > button1Rect[0] && x < button1Rect[0] + button1Rect[2]
                && y > button1Rect[1] && y < button1Rect[1] + button1Rect[3]) {
            unpressKey(55);
        } else if (x > button2Rect[0] && x < button2Rect[0] + button2Rect[2]
                && y > button2Rect[1] && y < button2Rect[1] + button2Rect[3]) {
            unpressKey(57);
        } else if (x > button3Rect[0] && x < button3Rect[0] + button3Rect[2]
                && y > button3Rect[1] && y < button3Rect[1] + button3Rect[3]) {
            unpressKey(42);
        } else if (x > button4Rect[0] && x < button4Rect[0] + button4Rect[2]
                && y > button4Rect[1] && y < button4Rect[1] + button4Rect[3]) {
            unpressKey(35);
        }
    }

    /**
     * Handles an event from a Mine. Kind 0 passes the mine's value to unpressKey as a key code.
     * Kind 1 is a stage exit whose value packs chapter * 10 + level, so a value of 36 leads to
     * chapter 3 level 6.
     */
    public final void useItem(Event event) {
        Mine mine;
        switch ((mine = (Mine) event.getSource()).getKind()) {
            case 0:
                unpressKey((byte) mine.getValue());
                break;
            case 1:
                tryAdvanceStage(mine, (byte) (mine.getValue() / 10), (byte) (mine.getValue() % 10));
                break;
        }
    }

    /**
     * Overwrites the top of sceneStack, or pushes when the stack is empty. Entering state 1 turns
     * dialogActive off. A hero in status 1 is put back to 0, input is cleared and frameCounter
     * starts again, so a new state never sees the key that led to it.
     */
    public final void setState(int state) {
        if ((sceneStack.size()) > 0) {
            getState();
        }
        if ((sceneStack.size()) <= 0) {
            sceneStack.push(state); //stack push
        } else {
            sceneStack.set(sceneStack.size() - 1, state);
        }
        switch (state) {
            case 1:
                dialogActive = false;
                break;
        }
        if (player != null) {
            if (player.getStatus() == 1) {
                player.setStatus((byte) 0);
            }
        }
        clearHeldKeys();
        clearInput();
        frameCounter = 0;
    }

    /**
     * A stage build in chapter 0 counts as a new game: dialogActive is turned on and every
     * clearedStages flag is reset. Any other chapter turns dialogActive off and keeps the flags.
     * States 20 and 23 both call it before their stage is entered.
     */
    private void resetStageClears() {
        if (chapter == 0) {
            dialogActive = true;
            for (int i = 0; i < clearedStages.length; i++) {
                for (int j = 0; j < clearedStages[i].length; j++) {
                    clearedStages[i][j] = false;
                }
            }
        } else {
            dialogActive = false;
        }
    }

    /**
     * Releases what a stage build made: renderer contents, the shop, the sprite cache, the exits
     * and walls, the map, stage and common resources, the hero, the target, the game UI and the
     * dialog view. Afterwards map, player and shopMenu are null, so a state that builds them
     * again, such as 1 or 20, must follow before anything reads them.
     */
    public final void cleanup() {
        hud.getRenderer().clear();
        shopMenu.release();
        shopMenu = null;
        SpriteCache.clear();
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                items[i] = null;
            }
            items = null;
        }
        if (sprites != null) {
            for (int i = 0; i < sprites.length; i++) {
                sprites[i] = null;
            }
            sprites = null;
        }
        map.release();
        map = null;
        ResourceManager.releaseStage();
        ResourceManager.releaseCommon();
        player.release();
        player = null;
        if (target != null) {
            target.release();
            target = null;
        }
        hud.releaseGameUi();
        if (dialogActive) {
            dialogView.release();
            dialogView = null;
        }
    }

    /**
     * Map data comes from /Map/<chapter>_<level>.gb, so chapter 2 level 3 reads /Map/2_3.gb with
     * tiles from /Map/2.png. Chapter 0 uses the theme and tiles of chapter 3. Errors are printed
     * and swallowed, so a bad file leaves an empty map. items gets two fresh slots for addExit.
     */
    private void loadMap() {
        map = new TileMap();
        items = new Mine[2];
        try {
            if (chapter == 0) {
                map.setTheme(3);
                MapLoader.load(map, new StringBuffer().append("/Map/").append(chapter).append("_").append(level).append(".gb").toString(), "/Map/3.png");
            } else {
                map.setTheme(chapter);
                MapLoader.load(map, new StringBuffer().append("/Map/").append(chapter).append("_").append(level).append(".gb").toString(), new StringBuffer().append("/Map/").append(chapter).append(".png").toString());
            }
        } catch (Exception ex) {
            System.out.println("Map load error !");
            ex.printStackTrace();
        }
    }

    /**
     * Frees the old stage's sprites, exits, walls and map before state 23 loads the next stage.
     * map still points at the released object until loadMap replaces it, and the progress calls
     * move the bar from 10 to 70.
     */
    private void unloadMap() {
        setProgress((byte) 10);
        SpriteCache.clear();
        setProgress((byte) 30);
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                items[i] = null;
            }
            items = null;
        }
        setProgress((byte) 50);
        if (sprites != null) {
            for (int i = 0; i < sprites.length; i++) {
                sprites[i] = null;
            }
            sprites = null;
        }
        map.release();
        setProgress((byte) 70);
    }

    /**
     * On the first entry of a level-1 stage, it plays the story for that chapter (story id =
     * chapter, then play). A later entry shows the banner of chapter name and level. Either way
     * the stage is marked visited, and that flag is what the map view and the boss warning check.
     * For example, entering chapter 2 level 1 for the first time plays story 2.
     */
    private void onStageEntered() {
        if (!clearedStages[chapter][level]) {
            if (level == 1) {
                showStory(chapter, (byte) 0);
            }
        } else {
            showText(new StringBuffer().append(chapterNames[chapter]).append(" ").append(level).toString(), (byte) 0);
        }
        clearedStages[chapter][level] = true;
        battlePending = false;
    }

    /**
     * A hero in status 1 is put back to 0 and moved back along x by its speed. firstRun is cleared
     * so the next attempt passes, and the mine is made active again.
     */
    private void onExitStage(Mine mine) {
        if (player != null) {
            if (player.getStatus() == 1) {
                player.setStatus((byte) 0);
            }
        }
        player.setPosition((short) (player.getX() - player.getSpeed()), player.getY(), player.getZ());
        firstRun = false;
        mine.setActive(true);
    }

    /**
     * The last level of chapters 1 to 4 is a boss stage. The first time the player walks into the
     * exit to it, the move is refused with a warning and waitForConfirm. This needs firstRun set, the
     * stage not yet cleared and a mine given. Walking in again goes through. Calls that pass mine
     * null are never stopped here.
     */
    private void tryAdvanceStage(Mine mine, byte chapterArg, byte levelArg) {
        if (firstRun && chapterArg == 4 && levelArg == 7 && !clearedStages[chapterArg][levelArg] && mine != null) {
            onExitStage(mine);
            showText("\u4e0b\u4e00\u5173\u662fboss\u5173\uff0c\u5efa\u8bae\u7b49\u7ea732\u7ea7\uff01", (byte) 2);
            waitForConfirm();
        } else if (firstRun && chapterArg == 3 && levelArg == 6 && !clearedStages[chapterArg][levelArg] && mine != null) {
            onExitStage(mine);
            showText("\u4e0b\u4e00\u5173\u662fboss\u5173\uff0c\u5efa\u8bae\u7b49\u7ea724\u7ea7\uff01", (byte) 2);
            waitForConfirm();
        } else if (firstRun && chapterArg == 2 && levelArg == 5 && !clearedStages[chapterArg][levelArg] && mine != null) {
            onExitStage(mine);
            showText("\u4e0b\u4e00\u5173\u662fboss\u5173\uff0c\u5efa\u8bae\u7b49\u7ea718\u7ea7\uff01", (byte) 2);
            waitForConfirm();
        } else if (firstRun && chapterArg == 1 && levelArg == 4 && !clearedStages[chapterArg][levelArg] && mine != null) {
            onExitStage(mine);
            showText("\u4e0b\u4e00\u5173\u662fboss\u5173\uff0c\u5efa\u8bae\u7b49\u7ea710\u7ea7\uff01", (byte) 2);
            waitForConfirm();
        } else { //all other cases
            battlePending = false;
            dialogActive = false;
            firstRun = true;
            chapter = chapterArg;
            level = levelArg;
            if (mine == null) {
                battleType = 0;
            } else if (mine.getFacing() == 3) {
                battleType = 1;
            } else if (mine.getFacing() == 4) {
                battleType = 0;
            }
            setState(23);
            map.getWorld().remove(player);
            target = null;
            setProgress((byte) 0);
        }
    }

    /**
     * Builds the hero at x 0x40, y 300, gives it SpriteCache slot 0 with the hero frames, and adds
     * it to the map's world. The camera follows it in a box 10 pixels wide around the screen's
     * middle, from y 0xf0 to 0xf5. The map must already be loaded.
     */
    private void createPlayer() {
        player = new Hero((byte) 4, true, (short) 0x40, (short) 300, (short) 0, (short) 32, (short) 20, (short) 70);
        SpriteCache.get((byte) 0).setFrames(SpriteData.hero);
        player.setSprite(SpriteCache.get((byte) 0));
        player.setLayer((short) 0);
        player.setWorld(map.getWorld());
        player.setAction(0, true);
        player.setDepth((byte) 80);
        player.createPanels();
        map.getWorld().add(player);
        map.setViewport(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        map.setOrigin(0, 0);
        map.setFollowBox(player, (short) ((GameScreen.screenWidth / 2) - 5), (short) 0xf0, (short) ((GameScreen.screenWidth / 2) + 5), (short) 0xf5);
    }

    public final int getState() {
        // peek at the top state
        return sceneStack.get((sceneStack.size()) - 1);
    }

    /**
     * numberImages[type] is a strip of ten equal frames, so a 200-pixel-wide image gives 20-pixel
     * frames. type must be 0 to 4.
     */
    public static void spawnEffect(int value, int x, int y, byte type, byte direction) {
        Particle effect;
        (effect = new Particle(x, y, getInstance().hud.numberImages[type].getWidth() / 10, getInstance().hud.numberImages[type].getHeight(), type, direction)).setImage(getInstance().hud.numberImages[type]);
        effect.setValue(value);
        getInstance().hud.getRenderer().add(effect);
    }
    /**
     * Sub-mode of state 21: 0 play, 2 in-game menu, 3 dialog script, 4 game over, 5 story scroll,
     * 7 message wait and 10 save question. It should change only through setPendingState, which
     * also clears input.
     */
    private byte pendingState = 0;

    /**
     * Like setState, it puts a hero in status 1 back to 0 and clears input, so the key that
     * changed the mode is not seen again.
     */
    public final void setPendingState(byte state) {
        pendingState = state;
        if (player != null) {
            if (player.getStatus() == 1) {
                player.setStatus((byte) 0);
            }
        }
        clearHeldKeys();
        clearInput();
    }

    public final byte getPendingState() {
        return pendingState;
    }
    /**
     * Which in-game menu screen handleMenuKeys serves: 0 is the main list, and 1 to 5 are the
     * screens behind its entries (menuCursor + 1). 6 is the skill detail, 7 the skill choice, and
     * 8 to 12 are yes/no messages.
     */
    public byte menuState = 0;
    /**
     * Cursor in the main list (0 to 4) and in the system menu.
     */
    private byte menuCursor;
    /**
     * Cursor in the skill lists. It runs from 0 to 9 in menuState 2, and over every entry of
     * skillSlotMenu in menuState 7.
     */
    private byte slotCursor;
    /**
     * Equip slot chosen in menuState 4. Slots 0 to 3 use slotCursor directly as the skill index,
     * and higher slots use slotCursor + 8.
     */
    private byte itemCursor;
    /**
     * Map-view cursor. It starts at the current chapter and level each time menuState 3 opens.
     */
    private byte storyChapter;
    private byte storyLevel;
    /**
     * While set, update calls shakeScreen every frame until the shake has run 300 ms.
     */
    private boolean shaking;
    private int shakeTimer = 0;
    /**
     * Horizontal map origin used by paint in state 21: MathUtil.random(0, 20) - 10 during a shake,
     * and 0 otherwise.
     */
    public int shakeOffset = 0;
    public static boolean soundOn;
    public boolean soundChecked;
    private ShopMenu shopMenu;
    /**
     * The script shown in pendingState 3: its id in shopMenu, the current line, and the sub-mode
     * to return to when it ends.
     */
    private byte battleSkill;
    private byte battleStep;
    private byte battleReturnState;
    /**
     * Set when a boss fight starts. After the boss dies and target becomes null, the next
     * updateBattle that finds it still set moves on to level 1 of the next chapter.
     */
    private boolean battlePending = false;
    /**
     * Set by showText for kind 2 messages. While it is set, the system menu only waits for select
     * to close the message.
     */
    private boolean messageConfirm = false;
    private int gameOverTimer = 0;
    /**
     * pendingState entered when the story scroll ends. Values 6 and 8 are acted on at once instead
     * of staying as the sub-mode.
     */
    private byte storyNext;
    /**
     * Sub-mode to return to after pendingState 7 or 10.
     */
    private byte savedState;
    /**
     * True for stages built in chapter 0. While set, a dialogView is made with the stage, updated
     * in state 21 and released by cleanup, and the map-view entry of the in-game menu is blocked.
     */
    public boolean dialogActive = false;
    private DialogView dialogView;
    /**
     * The state and paused flag that state 24 restores when the game resumes.
     */
    public int suspendedState;
    public boolean suspendedPaused;

    /**
     * Opens menu screen state, and always ends in pendingState 2, which also clears input. The
     * list screens reset their cursors, and 3 starts the map cursor at the current stage. 7 opens
     * the skill choice for itemCursor, and 8 to 12 show yes/no messages.
     */
    public final void setMenuState(byte state) {
        menuState = state;
        switch (menuState) {
            case 0:
                menuCursor = 0;
                hud.showGameMenu();
                hud.mainMenu.setIndex(menuCursor);
                break;
            case 1:
                menuCursor = 0;
                hud.showAttributePanel();
                break;
            case 2:
                menuCursor = 0;
                slotCursor = 0;
                hud.showSkillMenu();
                break;
            case 3:
                menuCursor = 0;
                hud.showMap();
                storyChapter = chapter;
                storyLevel = level;
                break;
            case 4:
                menuCursor = 0;
                slotCursor = 0;
                itemCursor = 0;
                hud.showEquipMenu();
                break;
            case 5:
                menuCursor = 0;
                hud.showSystemMenu();
                hud.systemMenu.setIndex(menuCursor);
                break;
            case 6:
                menuCursor = 0;
                hud.showSkillDetail(slotCursor);
                break;
            case 7:
                menuCursor = 0;
                hud.showSkillList(itemCursor);
                // The do loop always steps once, so from slotCursor 0 the first skill tried is 1.
                // It stops on the first skill that is free or already in this slot. For itemCursor
                // 4 or more the index is slotCursor + 8, so slot 2 gives skill 10.
                do {
                    slotCursor++;
                    if (slotCursor >= hud.skillSlotMenu.size()) {
                        slotCursor = 0;
                    }
                } while ((player.getSkill((itemCursor < 4 ? slotCursor : (((slotCursor + 10) - 2)))).isEquipped()) && (player.getEquippedSkill(itemCursor) != player.getSkill((itemCursor < 4 ? slotCursor : (((slotCursor + 10) - 2))))));
                hud.skillSlotMenu.setIndex(slotCursor);
                break;
            case 8:
                showText("\u662f\u5426\u4fdd\u5b58\u6e38\u620f", (byte) 1);
                break;
            case 9:
                showText("\u662f\u5426\u8bfb\u53d6\u6e38\u620f", (byte) 1);
                break;
            case 10:
                showText("\u662f\u5426\u8fd4\u56de\u4e3b\u83dc\u5355\uff1f", (byte) 1);
                break;
            case 11:
                showText("\u6ca1\u6709\u5b58\u6863", (byte) 1);
                break;
            case 12:
                showText("BOSS\u5173^\u662f\u5426\u8fdb\u5165\uff1f", (byte) 1);
                break;
        }
        setPendingState((byte) 2);
    }

    /**
     * Hides the screen of menu state state; states 8 to 12 only close the message. Callers hide
     * the old screen here before setMenuState opens the next one. A parent screen stays shown
     * under its child, so callers return to it by setting menuState directly.
     */
    public final void dispatchMenu(byte state) {
        switch (state) {
            case 0:
                hud.hideGameMenu();
                break;
            case 1:
                hud.hideAttributePanel();
                break;
            case 2:
                hud.hideSkillMenu();
                break;
            case 3:
                hud.hideMap();
                break;
            case 4:
                hud.hideEquipMenu();
                break;
            case 5:
                hud.hideSystemMenu();
                break;
            case 6:
                hud.hideSkillDetail();
                break;
            case 7:
                hud.hideSkillList();
                break;
            case 8:
                closeDialog();
                break;
            case 9:
                closeDialog();
                break;
            case 10:
                closeDialog();
                break;
            case 11:
                closeDialog();
                break;
            case 12:
                closeDialog();
                break;
        }
    }

    /**
     * Runs one frame of the in-game menu for menuState. Select enters, back (key code -7) goes up
     * one level, and 16448 and 36864 move the cursor with wrap-around. Each handled key returns at
     * once, so only one key acts per frame.
     */
    private void handleMenuKeys() {
        switch (menuState) {
            case 0:
                if (isKeyPressed(262657)) {
                    // Entry 2 would open menuState 3, the map view. It is refused while
                    // dialogActive is set, as it is in chapter 0, whose stages have no row in
                    // moveKeyMasks.
                    if (dialogActive && menuCursor + 1 == 3) {
                        return;
                    }
                    dispatchMenu(menuState);
                    setMenuState((byte) (menuCursor + 1));
                    return;
                } else if (isKeyPressed(2)) {
                    dispatchMenu(menuState);
                    hud.hideBackButtons();
                    setPendingState((byte) 0);
                    return;
                } else if (isKeyPressed(16448)) {
                    // Five entries: up from 0 wraps to 4, and down from 4 wraps to 0.
                    menuCursor = (byte) (menuCursor - 1);
                    if (menuCursor < 0) {
                        menuCursor = 4;
                    }
                    hud.mainMenu.setIndex(menuCursor);
                    return;
                } else if (isKeyPressed(36864)) {
                    menuCursor = (byte) (menuCursor + 1);
                    if (menuCursor >= 5) {
                        menuCursor = 0;
                    }
                    hud.mainMenu.setIndex(menuCursor);
                    return;
                }
                break;
            case 1:
                if (isKeyPressed(2)) {
                    dispatchMenu(menuState);
                    setMenuState((byte) 0);
                    return;
                }
                break;
            case 2:
                if (isKeyPressed(262657)) {
                    // Only a learned skill opens its detail (menuState 6); select on any other
                    // does nothing.
                    if (player.getSkill(slotCursor).isLearned()) {
                        dispatchMenu(menuState);
                        setMenuState((byte) 6);
                        return;
                    }
                    return;
                } else if (isKeyPressed(2)) {
                    dispatchMenu(menuState);
                    setMenuState((byte) 0);
                    return;
                } else if (isKeyPressed(16448)) {
                    // Ten skill entries, 0 to 9, with the same wrap-around as the main list.
                    slotCursor = (byte) (slotCursor - 1);
                    if (slotCursor < 0) {
                        slotCursor = 9;
                    }
                    hud.skillSlotMenu.setIndex(slotCursor);
                    return;
                } else if (isKeyPressed(36864)) {
                    slotCursor = (byte) (slotCursor + 1);
                    if (slotCursor >= 10) {
                        slotCursor = 0;
                    }
                    hud.skillSlotMenu.setIndex(slotCursor);
                    return;
                }
                break;
            case 3:
                if (isKeyPressed(2)) {
                    dispatchMenu(menuState);
                    setMenuState((byte) 0);
                    return;
                } else if (isKeyPressed(262656)) {
                    if (clearedStages[storyChapter][storyLevel] && (storyChapter != chapter || storyLevel != level)) {
                        if (storyChapter == 4 && storyLevel == 7) {
                            setMenuState((byte) 12);
                            return;
                        } else if (storyChapter == 3 && storyLevel == 6) {
                            setMenuState((byte) 12);
                            return;
                        } else if (storyChapter == 2 && storyLevel == 5) {
                            setMenuState((byte) 12);
                            return;
                        } else if (storyChapter == 1 && storyLevel == 4) {
                            setMenuState((byte) 12);
                            return;
                        } else {
                            dispatchMenu(menuState);
                            setPendingState((byte) 0);
                            tryAdvanceStage(null, storyChapter, storyLevel);
                            return;
                        }
                    }
                    break;
                } else if (isKeyPressed(moveKeyMasks[storyChapter - 1][storyLevel - 1][0])) {
                    storyLevel++;
                    if (storyLevel > clearedStages[storyChapter].length - 1) {
                        if (storyChapter < clearedStages.length - 1) {
                            storyLevel = 1;
                            storyChapter++;
                        } else {
                            storyLevel--;
                        }
                    }
                    hud.playerView.setCursor(storyChapter, storyLevel);
                    return;
                } else if (isKeyPressed(moveKeyMasks[storyChapter - 1][storyLevel - 1][1])) {
                    storyLevel--;
                    if (storyLevel <= 0) {
                        if (storyChapter > 1) {
                            storyChapter--;
                            storyLevel = (byte) (clearedStages[storyChapter].length - 1);
                        } else {
                            storyLevel++;
                        }
                    }
                    hud.playerView.setCursor(storyChapter, storyLevel);
                    return;
                }
                break;
            case 4:
                if (isKeyPressed(262657)) {
                    // Select opens the skill choice for the slot under itemCursor, and the equip
                    // screen stays shown beneath it.
                    setMenuState((byte) 7);
                    return;
                } else if (isKeyPressed(2)) {
                    dispatchMenu(menuState);
                    setMenuState((byte) 0);
                    return;
                } else if (isKeyPressed(16448)) {
                    // itemCursor wraps over the hero's equipped-skill slots, and both halves of
                    // the equip screen follow it.
                    itemCursor--;
                    if (itemCursor < 0) {
                        itemCursor = (byte) (player.getEquippedSkills().length - 1);
                    }
                    hud.equipMenuLeft.setIndex(itemCursor);
                    hud.equipMenuRight.setIndex(itemCursor);
                    return;
                } else if (isKeyPressed(36864)) {
                    itemCursor++;
                    if (itemCursor >= player.getEquippedSkills().length) {
                        itemCursor = 0;
                    }
                    hud.equipMenuLeft.setIndex(itemCursor);
                    hud.equipMenuRight.setIndex(itemCursor);
                    return;
                }
                break;
            case 5:
                // While a kind-2 message such as the save result is up, only select is read, and
                // it closes the message.
                if (messageConfirm) {
                    if (isKeyPressed(262657)) {
                        messageConfirm = false;
                        closeDialog();
                        return;
                    }
                    break;
                }
                if (isKeyPressed(262657)) {
                    // Entry 0 asks to save (8). Entry 1 asks to load (9), or says there is no save
                    // (11). Entry 2 asks to return to the main menu (10).
                    switch (menuCursor) {
                        case 0:
                            setMenuState((byte) 8);
                            return;
                        case 1:
                            if (!SaveManager.noSave()) {
                                setMenuState((byte) 9);
                                return;
                            }
                            setMenuState((byte) 11);
                            return;
                        case 2:
                            setMenuState((byte) 10);
                            break;
                    }
                    return;
                } else if (isKeyPressed(2)) {
                    dispatchMenu(menuState);
                    setMenuState((byte) 0);
                    return;
                } else if (isKeyPressed(16448)) {
                    menuCursor--;
                    if (menuCursor < 0) {
                        menuCursor = (byte) (hud.systemMenu.size() - 1);
                    }
                    hud.systemMenu.setIndex(menuCursor);
                    return;
                } else if (isKeyPressed(36864)) {
                    menuCursor++;
                    if (menuCursor >= hud.systemMenu.size()) {
                        menuCursor = 0;
                    }
                    hud.systemMenu.setIndex(menuCursor);
                    return;
                }
                break;
            case 6:
                // Select does nothing in the detail view. Back returns to the skill list, and up
                // and down scroll the text.
                if (!isKeyPressed(262657)) {
                    if (isKeyPressed(2)) {
                        dispatchMenu(menuState);
                        setMenuState((byte) 2);
                        return;
                    } else if (isKeyPressed(16448)) {
                        hud.skillDetailBox.scrollUp();
                        return;
                    } else if (isKeyPressed(36864)) {
                        hud.skillDetailBox.scrollDown();
                        return;
                    }
                }
                break;
            case 7:
                if (isKeyPressed(262657)) {
                    int skillIndex;
                    if (itemCursor < 4) {
                        skillIndex = slotCursor;
                    } else {
                        skillIndex = slotCursor + 10 - 2;
                    }
                    // Equips only a learned skill that is free or already in this slot. It then
                    // returns to the equip screen by setting menuState directly, because that
                    // screen was never hidden.
                    if ((!player.getSkill(skillIndex).isEquipped() || player.getEquippedSkill(itemCursor) == player.getSkill(skillIndex)) && player.getSkill(skillIndex).isLearned()) {
                        dispatchMenu(menuState);
                        hud.hideEquippedSkills();
                        player.equipSkill(itemCursor, skillIndex);
                        hud.showEquippedSkills();
                        hud.equipMenuLeft.setIndex(itemCursor);
                        hud.equipMenuRight.setIndex(itemCursor);
                        menuState = 4;
                    }
                    return;
                } else if (isKeyPressed(2)) {
                    dispatchMenu(menuState);
                    menuState = 4;
                    return;
                } else if (isKeyPressed(16448)) {
                    int skillIndex;
                    // Steps backward with the same skip rule as setMenuState(7), so the cursor
                    // never rests on a skill equipped in another slot.
                    do {
                        slotCursor--;
                        if (slotCursor < 0) {
                            slotCursor = (byte) (hud.skillSlotMenu.size() - 1);
                        }
                        if (itemCursor < 4) {
                            skillIndex = slotCursor;
                        } else {
                            skillIndex = slotCursor + 10 - 2;
                        }
                    } while (player.getSkill(skillIndex).isEquipped() && player.getEquippedSkill(itemCursor) != player.getSkill(skillIndex));
                    hud.skillSlotMenu.setIndex(slotCursor);
                    return;
                } else if (isKeyPressed(36864)) {
                    int skillIndex;
                    do {
                        slotCursor++;
                        if (slotCursor >= hud.skillSlotMenu.size()) {
                            slotCursor = 0;
                        }
                        if (itemCursor < 4) {
                            skillIndex = slotCursor;
                        } else {
                            skillIndex = slotCursor + 10 - 2;
                        }
                    } while (player.getSkill(skillIndex).isEquipped() && player.getEquippedSkill(itemCursor) != player.getSkill(skillIndex));
                    hud.skillSlotMenu.setIndex(slotCursor);
                    return;
                }
                break;
            case 8:
                if (isKeyPressed(262657)) {
                    // After saving, menuState goes straight back to 5, because the system menu is
                    // still shown beneath the message. The result message is kind 2, so it sets
                    // messageConfirm.
                    SaveManager.save(this);
                    dispatchMenu(menuState);
                    menuState = 5;
                    showText("\u4fdd\u5b58\u6210\u529f\uff01", (byte) 2);
                    return;
                } else if (isKeyPressed(2)) {
                    dispatchMenu(menuState);
                    menuState = 5;
                    return;
                }
                break;
            case 9:
                if (isKeyPressed(262657)) {
                    // Loads the save into the game and the hero, then closes the message and the
                    // system menu. It jumps to the loaded chapter and level through state 23.
                    // loadPending, set after the jump request, is still seen by state 23 on the
                    // next frame, which restores the hero again once the new map exists.
                    SaveManager.load(this);
                    SaveManager.restorePlayer(player);
                    dispatchMenu(menuState);
                    menuState = 5;
                    dispatchMenu(menuState);
                    tryAdvanceStage(null, chapter, level);
                    setProgress((byte) 0);
                    setPendingState((byte) 0);
                    menuCursor = 0;
                    hud.systemMenu.setIndex(menuCursor);
                    loadPending = true;
                    return;
                } else if (isKeyPressed(2)) {
                    dispatchMenu(menuState);
                    menuState = 5;
                    return;
                }
                break;
            case 10:
                // Confirming closes the message and the system menu, releases the stage, and
                // reloads the main menu through state 1.
                if (isKeyPressed(262657)) {
                    dispatchMenu(menuState);
                    menuState = 5;
                    dispatchMenu(menuState);
                    cleanup();
                    setState(1);
                    return;
                } else if (isKeyPressed(2)) {
                    dispatchMenu(menuState);
                    menuState = 5;
                    return;
                }
                break;
            case 11:
                if (isKeyPressed(262657)) {
                    dispatchMenu(menuState);
                    menuState = 5;
                    return;
                } else if (isKeyPressed(2)) {
                    dispatchMenu(menuState);
                    menuState = 5;
                }
                break;
            case 12:
                // Confirming the boss question closes the map view and jumps to the cursor's
                // stage. tryAdvanceStage gets a null mine, so no second warning is shown. Back
                // returns to the map view, which is still shown.
                if (isKeyPressed(262657)) {
                    dispatchMenu(menuState);
                    menuState = 3;
                    dispatchMenu(menuState);
                    setPendingState((byte) 0);
                    tryAdvanceStage(null, storyChapter, storyLevel);
                    return;
                } else if (isKeyPressed(2)) {
                    dispatchMenu(menuState);
                    menuState = 3;
                    return;
                }
                break;
        }
    }

    /**
     * Picks a new random offset each call and ends the shake after 300 ms (0x12c) of accumulated
     * delta, setting the offset back to 0. For example, at 50 ms per frame the sixth call ends it.
     */
    private void shakeScreen(int delta) {
        shakeOffset = MathUtil.random(0, 20) - 10;
        shakeTimer += delta;
        if (shakeTimer >= 0x12c) {
            shakeTimer = 0;
            shakeOffset = 0;
            shaking = false;
        }
    }

    public final void startShake() {
        shaking = true;
    }

    public static void setSoundOn() {
        soundOn = true;
    }

    public final void startBattle(byte battleSkillValue) {
        battleSkill = battleSkillValue;
        battleStep = 0;
        ItemPanel panel;
        (panel = hud.dialogBox).scrollIndex = 0;
        hud.dialogBox.applyItem(shopMenu.getScript(battleSkill).getLines()[battleStep]);
        hud.showDialogBox();
        battleReturnState = pendingState;
        setPendingState((byte) 3);
    }

    /**
     * Runs the boss fight around target. Once the target is found in the map's world (never during
     * the intro), the view is locked, invisible walls fence the player in, the exits are hidden
     * and the opening script plays, and battlePending keeps this from running again. When the
     * target dies, all of that is undone, the hero is fully healed, and a closing script or the
     * ending plays. On a later frame of play, with no target and battlePending still set, the game
     * moves to level 1 of the next chapter.
     */
    private void updateBattle() {
        if (target != null) {
            if (!battlePending) {
                NezhaGame game = this;
                int found = 0;
                GameObject[] actors = game.map.getWorld().getObjects();
                // found is set when target is the same object as a world entry; the loop does not
                // stop early.
                for (int i = 0; i < actors.length; i++) {
                    if (target == actors[i]) {
                        found = 1;
                    }
                }
                if (found != 0 && !introPlaying) {
                    short scrollX;
                    // Locks the view 640 pixels before the map's right end, or 120 pixels left of the player
                    // when the player is further left. For example, a 2560-pixel map with the
                    // player at x 1000 gives 880.
                    if ((scrollX = (short) (map.getWidth() - 640)) > game.player.getX()) {
                        scrollX = (short) (game.player.getX() - 120);
                    }
                    game.map.scrollTo(scrollX, (short) 0);
                    game.sprites = new Actor2[2];
                    // The left wall sits at the locked scroll position and the right wall 32
                    // pixels from the map's end. Each is 15 pixels wide and as tall as the map,
                    // and both are on layer -1 and hidden, so they only block movement.
                    game.sprites[0] = new Actor2((byte) 0, false, scrollX, (short) 0, (short) 0, (short) 15, (short) game.map.getHeight(), (short) 0);
                    game.sprites[0].setLayer((short) -1);
                    game.sprites[0].setVisible(false);
                    game.player.getObstacles().add(game.sprites[0]);
                    game.sprites[1] = new Actor2((byte) 0, false, (short) ((game.map.getWidth()) - 32), (short) 0, (short) 0, (short) 15, (short) game.map.getHeight(), (short) 0);
                    game.sprites[1].setLayer((short) -1);
                    game.sprites[1].setVisible(false);
                    game.player.getObstacles().add(game.sprites[1]);
                    if (game.items != null) {
                        for (int i = 0; i < game.items.length; i++) {
                            if (game.items[i] != null) {
                                game.items[i].setActive(false);
                                game.items[i].setVisible(false);
                            }
                        }
                    }
                    game.target.setStatus((byte) 0);
                    int skill = 0;
                    // The opening script depends on the boss kind: 5 gives 3, 6 gives 9, 7 gives
                    // 14 and 8 gives 19. Any other kind gets script 0.
                    switch (game.target.getKind()) {
                        case 5:
                            skill = 3;
                            break;
                        case 6:
                            skill = 9;
                            break;
                        case 7:
                            skill = 14;
                            break;
                        case 8:
                            skill = 19;
                            break;
                    }
                    game.startBattle((byte) skill);
                    game.battlePending = true;
                }
            }
            if (target.isDead()) {
                NezhaGame game = this;
                if (items != null) {
                    for (int i = 0; i < game.items.length; i++) {
                        if (game.items[i] != null) {
                            game.items[i].setActive(true);
                            game.items[i].setVisible(true);
                        }
                    }
                }
                game.map.scrollTo((short) 0, (short) 0);
                game.player.getObstacles().remove(game.sprites[0]);
                game.player.getObstacles().remove(game.sprites[1]);
                game.player.endBattle();
                Hero hero;
                (hero = game.player).setHp(hero.getMaxHp());
                hero.setMp(hero.getMaxMp());
                hero.setSp(hero.getMaxSp());
                // The last boss (4-7) saves the game and plays story 6, which then returns to the
                // menu. The other bosses play a closing script (15, 10 or 4). The chapter change
                // waits until play resumes, because updateBattle runs only in normal play and the
                // intro.
                if (game.chapter == 4 && game.level == 7) {
                    SaveManager.save(game);
                    game.showStory((byte) 6, (byte) 6);
                } else if (game.chapter == 3 && game.level == 6) {
                    game.startBattle((byte) 0xf);
                } else if (game.chapter == 2 && game.level == 5) {
                    game.startBattle((byte) 0xa);
                } else if (game.chapter == 1 && game.level == 4) {
                    game.startBattle((byte) 0x4);
                }
                target = null;
                return;
            }
        } else if (battlePending) {
            battlePending = false;
            level = 1;
            if (chapter < 4) {
                chapter += 1;
                tryAdvanceStage(null, chapter, level);
            }
        }
    }

    /**
     * Registers an exit mine in the first free slot of the two. A third call overwrites slot 1,
     * and loadMap must already have made items.
     */
    public final void addExit(Mine mine) {
        mine.setActive(true);
        mine.setVisible(true);
        if (items[0] == null) {
            items[0] = mine;
        } else {
            items[1] = mine;
        }
    }

    public final byte getChapter() {
        return chapter;
    }

    public final byte getLevel() {
        return level;
    }

    public final void setChapter(byte chapterValue) {
        chapter = chapterValue;
    }

    public final void setLevel(byte levelValue) {
        level = levelValue;
    }

    /**
     * Replaces any message on screen. Kind 2 sets messageConfirm, which the system menu reads to
     * wait for select. The kind is also passed on as the dialog's mode.
     */
    public final void showText(String text, byte kind) {
        closeDialog();
        if (kind == 2) {
            messageConfirm = true;
        }
        hud.tipsDialog.setText(text);
        hud.tipsDialog.setMode(kind);
        hud.tipsDialog.show();
        hud.showTipsDialog();
    }

    /**
     * Also clears messageConfirm, so closing any message ends a wait for confirmation.
     */
    private void closeDialog() {
        messageConfirm = false;
        hud.hideTipsDialog();
    }

    /**
     * Puts the text for storyId, from 0 to 6, in the scroll list, switches to pendingState 5 and
     * stores next for when the scroll finishes. Any other id gives null text.
     */
    public final void showStory(byte storyId, byte next) {
        CreditsScroll list = hud.scrollList;
        String text = null;
        switch (storyId) {
            case 0:
                text = "\u5546\u671d\u672b\u671f\uff0c\u9648\u5858\u5173\u603b\u5175\u674e\u9756\u559c\u5f97\u7b2c\u4e09\u5b50\uff0c\u4ed6\u624b\u5957\u91d1\u956f\uff0c\u8179\u56f4\u7ea2\u7eeb\uff0c\u8fd9\u91d1\u956f\u548c\u7ea2\u7eeb\u7cfb\u201c\u4e7e\u5764\u5708\u201d\u548c\u201c\u6df7\u5929\u7eeb\u201d\u3002\u7b2c\u4e8c\u5929\uff0c\u592a\u4e59\u771f\u4eba\u767b\u95e8\u9053\u8d3a\uff0c\u6536\u8fd9\u4e2a\u5b69\u5b50\u4e3a\u5f92\u5f1f\uff0c\u53d6\u540d\u201c\u54ea\u5412\u201d\u3002";
                break;
            case 1:
                text = "\u65f6\u95f4\u98de\u901d\uff0c\u54ea\u5412\u5f88\u5feb\u957f\u5927\u4e86\uff0c\u5341\u5c81\u90a3\u5e74\uff0c\u5c71\u8d3c\u6a2a\u884c\uff0c\u5c71\u8d3c\u65e0\u6076\u4e0d\u4f5c\uff0c\u54ea\u5412\u5e74\u7eaa\u867d\u5c0f\uff0c\u5374\u5ac9\u6076\u5982\u4ec7\uff0c\u80cc\u7740\u7236\u6bcd\u624b\u62ff\u4e7e\u5764\u5708\uff0c\u8eab\u62ab\u6df7\u5929\u7eeb\u76f4\u6363\u5c71\u8d3c\u5927\u672c\u8425\u3002";
                break;
            case 2:
                text = "\u54ea\u5412\u4e3a\u6c11\u9664\u5bb3\uff0c\u5f97\u5230\u5468\u8fb9\u6c11\u4f17\u7684\u4e00\u7247\u6b22\u547c\uff0c\u7236\u6bcd\u5374\u4e3a\u6b64\u5f88\u662f\u62c5\u5fc3\uff0c\u62c5\u5fc3\u54ea\u5412\u5c0f\u5c0f\u5e74\u7eaa\u6709\u5982\u6b64\u7684\u672c\u4e8b\u4f1a\u60f9\u7978\u4e0a\u8eab\u3002\u4e00\u65e5\uff0c\u54ea\u5412\u987d\u76ae\uff0c\u80cc\u7740\u7236\u6bcd\u53bb\u6d77\u8fb9\u73a9\u800d\uff0c\u4e0d\u5c0f\u5fc3\u8bef\u5165\u9f99\u5bab\uff0c\u5f97\u77e5\u4e09\u592a\u5b50\u4e00\u76f4\u5047\u501f\u9f99\u738b\u540d\u53f7\u5728\u51e1\u95f4\u4e3a\u975e\u4f5c\u6b79\uff0c\u5f88\u662f\u751f\u6c14\uff0c\u60e9\u6076\u626c\u5584\u7684\u672c\u6027\u53c8\u4fc3\u4f7f\u4ed6\u5954\u5411\u9f99\u5bab\u6df1\u5904\u3002";
                break;
            case 3:
                text = "\u54ea\u5412\u6559\u8bad\u4e86\u9f99\u738b\u4e09\u592a\u5b50\uff0c\u4e09\u592a\u5b50\u6280\u4e0d\u5982\u4eba\uff0c\u53c8\u81ea\u77e5\u7406\u4e8f\uff0c\u4e0d\u6562\u548c\u7236\u738b\u8bf4\uff0c\u53ea\u80fd\u6709\u82e6\u81ea\u5df1\u54bd\u4e0b\u53bb\u4e86\u3002\u800c\u6b64\u65f6\u54ea\u5412\u7684\u79cd\u79cd\u4e8b\u8ff9\u5df2\u7ecf\u4f20\u5230\u4e86\u6b63\u5728\u4f10\u7ea3\u7684\u59dc\u5b50\u7259\u8033\u4e2d\uff0c\u4fbf\u5c06\u54ea\u5412\u6536\u5165\u9ebe\u4e0b\uff0c\u6b64\u65f6\uff0c\u7b2c\u4e00\u9879\u4efb\u52a1\u5c31\u662f\u6349\u62ff\u9003\u4ea1\u8be1\u5f02\u5c71\u6797\u7684\u5996\u72d0\u82cf\u59b2\u5df1\u3002";
                break;
            case 4:
                text = "\u54ea\u5412\u6349\u62ff\u82cf\u59b2\u5df1\u7684\u4efb\u52a1\u987a\u5229\u5b8c\u6210\uff0c\u8fd4\u56de\u9014\u4e2d\u54ea\u5412\u5f97\u5230\u53f7\u4ee4\uff0c\u59dc\u5b50\u7259\u7387\u4f10\u7ea3\u5927\u519b\u5df2\u7ecf\u5230\u8fbe\u4e86\u5546\u7ea3\u738b\u7684\u8001\u5de2\u5343\u9b54\u53f0\uff0c\u54ea\u5412\u706b\u901f\u8d76\u5f80\u5343\u9b54\u53f0\uff0c\u8f85\u52a9\u59dc\u5b50\u7259\u527f\u706d\u5546\u7ea3\u738b\uff0c\u4e3a\u6c11\u9664\u5bb3\u3002\u5927\u6218\u4e00\u89e6\u5373\u53d1\uff01";
                break;
            case 5:
                text = "\u539f\u6765\u662f\u4e00\u573a\u68a6\uff0c\u96be\u9053\u8fd9\u573a\u68a6\u4f1a\u9884\u793a\u7740\u4ec0\u4e48\u5417\uff1f";
                break;
            case 6:
                text = "\u987a\u5229\u527f\u706d\u4e86\u660f\u5eb8\u65e0\u9053\u7684\u5546\u7ea3\u738b\uff0c\u666e\u5929\u540c\u5e86\u3002\u800c\u5f53\u54ea\u5412\u5e94\u5c01\u5b98\u8fdb\u7235\uff0c\u4eab\u5c3d\u8363\u534e\u5bcc\u8d35\u4e4b\u65f6\uff0c\u54ea\u5412\u4e0e\u674e\u9756\u3001\u6768\u622c\u3001\u91d1\u5412\u3001\u6728\u5412\u3001\u97e6\u62a4\u3001\u96f7\u9707\u5b50\u5171\u4e03\u4eba\uff0c\u5374\u4e0d\u604b\u7ea2\u5c18\u5bcc\u8d35\u3001\u529f\u540d\u5229\u7984\uff0c \u51c6\u5907\u5f52\u5c71\uff0c\u54ea\u5412\u7684\u4e8b\u8ff9\u88ab\u4f20\u4e3a\u4e00\u6bb5\u4f73\u8bdd\u3002";
                break;
        }
        list.setText(text);
        hud.showScrollList();
        setPendingState((byte) 5);
        storyNext = next;
    }

    // remembers the current state and waits for the message to be confirmed
    public final void waitForConfirm() {
        savedState = pendingState;
        setPendingState((byte) 7);
    }

    /**
     * Scans the whole world and reports whether any object is a Monster.
     */
    public final boolean hasMonster() {
        boolean found = false;
        GameObject[] objects = map.getWorld().getObjects();
        for (int i = 0; i < objects.length; i++) {
            if (objects[i] instanceof Monster) {
                found = true;
            }
        }
        return found;
    }

    /**
     * Restarts the notice box with new text: it is hidden first, then given the text and a fresh
     * timer, then shown again.
     */
    public final void showMessage(String message) {
        hud.hideNoticeBox();
        hud.noticeBox.setText(message);
        hud.noticeBox.resetTimer();
        hud.showNoticeBox();
    }

    /**
     * Draws str in lines no wider than width and returns the y just below the last line. Text is
     * centred at x + width / 2 with anchor 17 (HCENTER | TOP). avail grows one character at a
     * time. When the run would be too wide, it steps back one character and breaks; a '|' forces a
     * break; and the end of the string draws the rest.
     */
    private static int drawWrappedText(Graphics graphics, String str, int x, int y, int width, int lineh, int mode, boolean highlight) {
        int len = str.length();
        int off = 0;
        int centerX = x + width / 2;
        int anchor = NezhaGame.textAnchor;
        int avail = 0;
        while (true) {
            int line = 0;
            // The run from off to avail - 1 is measured. When it first gets wider than width,
            // avail steps back to the last run that fit. For example, with width 50 and 12-pixel
            // characters, avail = off + 5 measures 60, so avail drops to off + 4 and four
            // characters (48 pixels) are drawn.
            if (GameScreen.font.substringWidth(str, off, avail - off) > width) {
                line = 2;
                avail--;
            } else if (avail >= len) {
                line = 1;
            } else if (str.charAt(avail) == '|') { // explicit line break
                line = 3;
            }
            if (line != 0) {
                if (avail > 0) {
                    GameScreen.drawOutlinedSubstring(graphics, str, off, avail - off, 0xFFFFFF, 0xFF0000, centerX, y, anchor);
                    char before;
                    char after;
                    // A hyphen is drawn just after the line when the break falls between two ASCII
                    // letters.
                    if ((((before = str.charAt(avail - 1)) >= 'a' && before <= 'z') || (before >= 'A' && before <= 'Z'))
                            && avail < str.length()
                            && (((after = str.charAt(avail)) >= 'a' && after <= 'z') || (after >= 'A' && after <= 'Z'))) {
                        // hyphenate words split across lines
                        graphics.drawString("-", centerX + GameScreen.font.stringWidth(str.substring(off, avail)) / 2, y, anchor);
                    }
                }
                y += lineh;
                off = avail;

                // Breaking out of loop once we have exhausted the string
                if (line == 1) {
                    break;
                }
                // skip spaces and line breaks at the start of the next line
                while (off < len && (str.charAt(off) == ' ' || str.charAt(off) == '|')) {
                    off++;
                    avail++;
                }
            }
            avail++;
        }
        return y;
    }

    /**
     * Runs a purchase dialog in a loop on the calling thread, latching keys and repainting on each
     * pass, until it is cancelled or confirmed. It returns true only after the success screen is
     * confirmed with select. smsStep moves from 0 (the offer) through 1 while sending, to 2 on
     * success or 3 on failure, and finally 4 when done. index stays 0, so order 0 is the one used,
     * and it is rebuilt from SmsOrderFactory while its sent count is 0.
     */
    public final boolean runSmsOrder(byte orderIndex) {
        smsFirstSent = false;
        if (smsCounts[0] == 0) {
            int i1 = 0;
            smsOrders[i1] = SmsOrderFactory.create("155", "001", smsCodes[i1], null, smsPrices[i1]);
        }
        buildSmsText((byte) 0);
        hud.showMessageBox(smsTitle, smsBody);
        smsStep = 0;
        int index = 0;
        NezhaGame game = this;
        boolean success = false;
        boolean running = true;
        while (running) {
            game.latchKeys();
            switch (game.smsStep) {
                default:
                    break;
                case 0:
                    // Key code -6 (mask 1) sends. The free message goes first, once per call, when
                    // the order has both a free number and free text. Otherwise a paid message is
                    // sent, and it is counted only when SmsSender.send reports success.
                    if (isKeyPressed(1)) {
                        int orderNo = index;
                        game.smsBusy = true;
                        game.smsStep = 1;
                        // The sending message and a repaint are requested before SmsSender.send,
                        // which blocks this loop until it returns.
                        game.showText("\u53d1\u9001\u4e2d...", (byte) 2);
                        ((Canvas) GameCanvas.instance).repaint();
                        boolean sent;
                        if (game.smsOrders[orderNo].getFreeNumber() != null && !game.smsOrders[orderNo].getFreeNumber().equals("")
                                && game.smsOrders[orderNo].getFreeContent() != null && !game.smsOrders[orderNo].getFreeContent().equals("")
                                && !game.smsFirstSent) {
                            sent = SmsSender.send(game.smsOrders[orderNo].getFreeNumber(), game.smsOrders[orderNo].getFreeContent());
                            game.smsFirstSent = true;
                        } else if (sent = SmsSender.send(game.smsOrders[orderNo].getNumber(), game.smsOrders[orderNo].getContent())) {
                            game.smsCounts[orderNo]++;
                        }
                        if (sent) {
                            game.showText("\u53d1\u9001\u6210\u529f\uff01", (byte) 2);
                            game.smsStep = 2;
                            // The counts are saved after each success so they survive a restart.
                            game.saveRecords();
                        } else {
                            game.showText("\u53d1\u9001\u5931\u8d25\uff01", (byte) 2);
                            game.smsStep = 3;
                        }
                        game.smsBusy = false;
                        clearHeldKeys();
                        game.clearInput();
                        break;
                    } else if (isKeyPressed(2)) {
                        running = false;
                        success = false;
                    } else if (isKeyPressed(16448)) {
                        game.hud.messageBox.scrollUp();
                        break;
                    } else if (isKeyPressed(36864)) {
                        game.hud.messageBox.scrollDown();
                    }
                    break;
                case 2:
                    if (isKeyPressed(262657)) {
                        // After a successful send, select finishes when the paid count has reached
                        // the order's count. Otherwise it rebuilds the offer text with the new
                        // numbers and waits for the next send. For example, with count 3 and one
                        // paid message sent, the text shows 1 sent and 2 still to send.
                        if (game.smsCounts[index] >= game.smsOrders[index].getCount()) {
                            game.closeDialog();
                            // A finished order's count goes back to 0 and is saved, so the same
                            // order can be bought again.
                            game.smsCounts[index] = 0;
                            game.hud.updateMessageBox("\u8d2d\u4e70\u6210\u529f", "        ^\u606d\u559c\u60a8\u8d2d\u4e70\u6210\u529f\uff01^^");
                            game.hud.messageBox.scrollIndex = 0;
                            game.smsStep = 4;
                            game.saveRecords();
                            game.hud.messageBox.dismissed = true;
                            break;
                        } else {
                            game.closeDialog();
                            game.buildSmsText((byte) index);
                            game.hud.updateMessageBox(game.smsTitle, game.smsBody);
                            game.smsStep = 0;
                        }
                    }
                    break;
                case 3:
                    // After a failure, select returns to the offer so the send can be tried again.
                    if (isKeyPressed(262657)) {
                        game.closeDialog();
                        game.buildSmsText((byte) index);
                        game.hud.updateMessageBox(game.smsTitle, game.smsBody);
                        game.smsStep = 0;
                    }
                    break;
                case 4:
                    if (isKeyPressed(262657)) {
                        running = false;
                        success = true;
                    }
                    break;
            }
            ((Canvas) GameCanvas.instance).repaint();
        }
        game.hud.hideMessageBox();
        GameCanvas.instance.refresh();
        return success;
    }

    /**
     * Sets smsTitle and smsBody for order orderIndex. The body holds a fixed description, then the
     * cost line with the count, unit price and their product, then the order's own description,
     * then the progress counts. An order with both a free number and free text adds the free
     * message to the cost and progress lines, and smsFirstSent picks which progress line is used.
     * Order 3's text includes the hero's level when it is above 91.
     */
    private void buildSmsText(byte orderIndex) {
        String brief = "";
        String status = "";
        switch (orderIndex) {
            case 0:
                smsTitle = "\u6fc0\u6d3b\u6e38\u620f";
                brief = "        \u54ea\u5412\u6700\u7ec8\u7070\u98de\u70df\u706d\u8fd8\u662f\u540d\u5782\u5343\u53e4\uff0c\u7531\u4f60\u51b3\u5b9a\uff0c\u66f4\u52a0\u7cbe\u5f69\u7684\u5185\u5bb9\u5728\u7b49\u5f85\u7740\u4f60\uff01^";
                break;
            case 1:
                smsTitle = "\u539f\u5730\u590d\u6d3b";
                brief = "        \u5c31\u8fd9\u6837\u88ab\u654c\u4eba\u706d\u6389\u4e86\uff0c\u4e0d\u5c0f\u5fc3\u548c\u4e0d\u7518\u5fc3\u5417\uff1f\u4fe1\u6625\u54e5\u5f97\u91cd\u751f\uff1f\u4f60out\u4e86\uff0c\u6211\u7684\u52c7\u58eb\uff0c\u590d\u6d3b\u5427\uff01^        \u529f\u80fd\u63cf\u8ff0\uff1a\u539f\u5730\u590d\u6d3b\uff0c\u6062\u590d\u5168\u90e8\u4f53\u529b\u503c\u3001\u9b54\u6cd5\u503c\u3001\u6012\u6c14\u503c\u3002\u5e76\u514d\u8d39\u9644\u9001\u7b49\u7ea7\u63d0\u5347\u4e00\u7ea7\u3002^";
                break;
            case 2:
                smsTitle = "\u7ffb\u500d\u7ecf\u9a8c";
                brief = "        \u5f53\u4f60\u6b63\u5728\u4e3a\u7ecf\u9a8c\u8717\u725b\u822c\u7f13\u6162\u524d\u884c\u800c\u7ea0\u7ed3\u65f6\uff0c\u7ffb\u500d\u7ecf\u9a8c\u4e3a\u4f60\u89e3\u5fe7\u6101\uff01^        \u529f\u80fd\u63cf\u8ff0\uff1a\u6bcf\u6b21\u6218\u6597\u540e\u83b7\u5f97\u7ecf\u9a8c\u4e3a\u8d2d\u4e70\u524d\u76842\u500d\u3002^";
                break;
            case 3:
                smsTitle = "\u8d2d\u4e70\u7b49\u7ea7";
                if (player.getLevel() > 91) {
                    brief = (new StringBuffer()).append("        \u4f60\u5728\u88abboss\u8650\u5417\uff1f\u5c0f\u5175\u4e5f\u6765\u6b3a\u8d1f\u4f60\u5417\uff1f\u73b0\u5728\u5c31\u662f\u4f60\u7ffb\u8eab\u505a\u8001\u5927\u7684\u65f6\u5019\u4e86\uff01^        \u529f\u80fd\u63cf\u8ff0\uff1a\u6bcf\u6b21\u8d2d\u4e70\u7b49\u7ea7\u540e\u54ea\u5412\u53ef\u5728\u539f\u6709\u7b49\u7ea7\u57fa\u7840\u4e0a\u8fde\u53478\u7ea7\uff0c\u76ee\u524d\u7b49\u7ea7\u662f").append(player.getLevel()).append("\u7ea7\uff0c\u6700\u9ad8\u7ea7\u4e3a99\u7ea7\u3002^").toString();
                    break;
                }
                brief = "        \u4f60\u5728\u88abboss\u8650\u5417\uff1f\u5c0f\u5175\u4e5f\u6765\u6b3a\u8d1f\u4f60\u5417\uff1f\u73b0\u5728\u5c31\u662f\u4f60\u7ffb\u8eab\u505a\u8001\u5927\u7684\u65f6\u5019\u4e86\uff01^        \u529f\u80fd\u63cf\u8ff0\uff1a\u6bcf\u6b21\u8d2d\u4e70\u7b49\u7ea7\u540e\u54ea\u5412\u53ef\u5728\u539f\u6709\u7b49\u7ea7\u57fa\u7840\u4e0a\u8fde\u53478\u7ea7\u3002^";
                break;
        }
        if (smsOrders[orderIndex].getFreeNumber() != null && !smsOrders[orderIndex].getFreeNumber().equals("")
                && smsOrders[orderIndex].getFreeContent() != null && !smsOrders[orderIndex].getFreeContent().equals("")) {
            int total = smsOrders[orderIndex].getCount();
            int sentCount = smsCounts[orderIndex];
            if (smsFirstSent) {
                status = (new StringBuffer()).append("\u60a8\u5df2\u7ecf\u6210\u529f\u53d1\u90011\u6761\u514d\u8d39\u77ed\u4fe1\u548c").append(sentCount).append("\u6761\u6536\u8d39\u77ed\u4fe1\uff0c\u8fd8\u9700\u53d1\u9001").append(total - sentCount).append("\u6761\u6536\u8d39\u77ed\u4fe1\u3002\u7b2c\u4e00\u6761\u514d\u8d39\u77ed\u4fe1\u662f\u7528\u6765\u63a5\u6536\u514d\u8d39\u6e38\u620f\u4fe1\u606f\u3002").toString();
            } else {
                status = (new StringBuffer()).append("\u60a8\u5df2\u7ecf\u6210\u529f\u53d1\u90010\u6761\u514d\u8d39\u77ed\u4fe1\u548c").append(sentCount).append("\u6761\u6536\u8d39\u77ed\u4fe1\uff0c\u8fd8\u9700\u53d1\u90011\u6761\u514d\u8d39\u77ed\u4fe1\u548c").append(total - sentCount).append("\u6761\u6536\u8d39\u77ed\u4fe1\u3002\u7b2c\u4e00\u6761\u514d\u8d39\u77ed\u4fe1\u662f\u7528\u6765\u63a5\u6536\u514d\u8d39\u6e38\u620f\u4fe1\u606f\u3002").toString();
            }
        } else {
            int total = smsOrders[orderIndex].getCount();
            int sentCount = smsCounts[orderIndex];
            status = (new StringBuffer()).append("\u60a8\u5df2\u7ecf\u6210\u529f\u53d1\u9001").append(sentCount).append("\u6761\u6536\u8d39\u77ed\u4fe1\uff0c\u8fd8\u9700\u53d1\u9001").append(total - sentCount).append("\u6761\u6536\u8d39\u77ed\u4fe1\u3002").toString();
        }
        String cost;
        if (smsOrders[orderIndex].getFreeNumber() != null && !smsOrders[orderIndex].getFreeNumber().equals("")
                && smsOrders[orderIndex].getFreeContent() != null && !smsOrders[orderIndex].getFreeContent().equals("")) {
            // The total is price times count; for example, 3 messages at 2 each give 6.
            cost = (new StringBuffer()).append("\u9700\u53d1\u90011\u6761\u514d\u8d39\u77ed\u4fe1\u548c").append(smsOrders[orderIndex].getCount()).append("\u6761\u6536\u8d39\u77ed\u4fe1\uff0c").append(smsOrders[orderIndex].getPrice()).append("\u5143/\u6761\uff0c\u5408\u8ba1").append(smsOrders[orderIndex].getPrice() * smsOrders[orderIndex].getCount()).append("\u5143(\u4e0d\u542b\u901a\u4fe1\u8d39)\uff0c\u5ba2\u670d\u7535\u8bdd\uff1a010-55501234^").toString();
        } else {
            cost = (new StringBuffer()).append("\u9700\u53d1\u9001").append(smsOrders[orderIndex].getCount()).append("\u6761\u6536\u8d39\u77ed\u4fe1\uff0c").append(smsOrders[orderIndex].getPrice()).append("\u5143/\u6761\uff0c\u5408\u8ba1").append(smsOrders[orderIndex].getPrice() * smsOrders[orderIndex].getCount()).append("\u5143(\u4e0d\u542b\u901a\u4fe1\u8d39)\uff0c\u5ba2\u670d\u7535\u8bdd\uff1a010-55501234^").toString();
        }
        smsBody = (new StringBuffer()).append(brief).append(cost).append(smsOrders[orderIndex].getDescription()).append("^").append(status).toString();
    }

    /**
     * Reads record 1 of the store into smsCounts and the four orders, in the order saveRecords
     * writes them: sent count, five strings, then the order's count and price. It returns true
     * only when the store has no records. A read error is printed and returns false, leaving any
     * orders already read in place.
     */
    private boolean loadRecords() {
        boolean isempty = false;
        try {
            RecordStore recordstore;
            if ((recordstore = RecordStore.openRecordStore("NEZHA_DOWN", true)).getNumRecords() != 0) {
                byte data[] = recordstore.getRecord(1);
                ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(data);
                DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
                for (int i = 0; i < 4; i++) {
                    smsCounts[i] = datainputstream.readInt();
                    smsOrders[i].setFreeNumber(datainputstream.readUTF());
                    smsOrders[i].setFreeContent(datainputstream.readUTF());
                    smsOrders[i].setNumber(datainputstream.readUTF());
                    smsOrders[i].setContent(datainputstream.readUTF());
                    smsOrders[i].setDescription(datainputstream.readUTF());
                    smsOrders[i].setCount(datainputstream.readInt());
                    smsOrders[i].setPrice(datainputstream.readInt());
                }
                datainputstream.close();
                bytearrayinputstream.close();
            } else {
                isempty = true;
            }
            recordstore.closeRecordStore();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return isempty;
    }

    /**
     * Writes the same layout back, with null strings written as empty ones because writeUTF cannot
     * take null. The first save adds record 1, and later saves overwrite it. Errors are printed
     * and the save is skipped.
     */
    private void saveRecords() {
        try {
            RecordStore recordstore = RecordStore.openRecordStore("NEZHA_DOWN", true);
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            for (int i = 0; i < 4; i++) {
                dataoutputstream.writeInt(smsCounts[i]);
                if (smsOrders[i].getFreeNumber() == null) {
                    dataoutputstream.writeUTF("");
                } else {
                    dataoutputstream.writeUTF(smsOrders[i].getFreeNumber());
                }
                if (smsOrders[i].getFreeContent() == null) {
                    dataoutputstream.writeUTF("");
                } else {
                    dataoutputstream.writeUTF(smsOrders[i].getFreeContent());
                }
                if (smsOrders[i].getNumber() == null) {
                    dataoutputstream.writeUTF("");
                } else {
                    dataoutputstream.writeUTF(smsOrders[i].getNumber());
                }
                if (smsOrders[i].getContent() == null) {
                    dataoutputstream.writeUTF("");
                } else {
                    dataoutputstream.writeUTF(smsOrders[i].getContent());
                }
                if (smsOrders[i].getDescription() == null) {
                    dataoutputstream.writeUTF("");
                } else {
                    dataoutputstream.writeUTF(smsOrders[i].getDescription());
                }
                dataoutputstream.writeInt(smsOrders[i].getCount());
                dataoutputstream.writeInt(smsOrders[i].getPrice());
            }

            byte data[] = bytearrayoutputstream.toByteArray();
            if (recordstore.getNumRecords() == 0) {
                recordstore.addRecord(data, 0, data.length);
            } else {
                recordstore.setRecord(1, data, 0, data.length);
            }
            recordstore.closeRecordStore();
            dataoutputstream.close();
            bytearrayoutputstream.close();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Resets the save through SaveManager.reset and plays story 5. Its next value, 8, restarts the
     * game at chapter 1 level 1 when the scroll ends.
     */
    public final void returnToMenu() {
        closeDialog();
        menuEnabled = true;
        SaveManager.reset(this);
        showStory((byte) 5, (byte) 8);
    }

    private static int fontSizeLarge = 20;
    /**
     * Anchor 17 is HCENTER | TOP, used for every line drawn by drawWrappedText.
     */
    private static int textAnchor = 17;

    private static String[] smsCodes = {null, null, null, null};
    private static String smsCurrent = null;
    /**
     * Price strings per order. runSmsOrder passes entry 0, together with entry 0 of smsCodes, to
     * SmsOrderFactory.create.
     */
    private static String[] smsPrices = {"4", "2", "2", "2"};
    private byte smsStep = 0; // manages what message is displayed
    /**
     * Set while runSmsOrder is waiting on SmsSender.send.
     */
    public boolean smsBusy = false;
    public boolean menuEnabled = true;
    public boolean recordsLoaded = false;
    private String smsTitle = "";
    private String smsBody = "";
    /**
     * Whether the free message has gone out during the current runSmsOrder call. It is reset at
     * the start of each call and picks the progress line in buildSmsText.
     */
    private boolean smsFirstSent = false;
    /**
     * The four purchase orders, created in init and filled by loadRecords or runSmsOrder.
     */
    private SmsOrder[] smsOrders = new SmsOrder[4];
    /**
     * Paid messages sent so far for each order. They are kept in the record store and reset to 0
     * when an order completes.
     */
    private int[] smsCounts = new int[4];
    /**
     * Splits pendingState 10 into two steps: the question, and the result message that follows a
     * save.
     */
    private boolean saveConfirmed = false;
}
