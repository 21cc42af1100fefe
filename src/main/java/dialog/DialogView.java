package dialog;

import main.GameScreen;
import main.Hero;
import main.NezhaGame;

/**
 * The chapter-0 guide. Once started (when the chapter story ends) it walks the player through
 * moving, striking, the four bars and the skill keys, one short message per step, and ends the
 * guide stage through returnToMenu once no monster is left. It acts only during play (pending
 * state 0).
 */
public final class DialogView {

	// icon actor actions shown by the aux icon: the direction keys and the strike key
	private static final int ICON_MOVE = 6;
	private static final int ICON_STRIKE = 7;

	private static final int MOVE_TIME = 600;
	private static final int SHOW_TIME = 2500;

	private NezhaGame game;
	private boolean started;
	private int step;
	private int timer;
	private boolean struck;

	public DialogView(NezhaGame game) {
		this.game = game;
	}

	public void start() {
		started = true;
		enter(0);
	}

	public void update(int delta) {
		if (!started || game.getPendingState() != 0) {
			return;
		}
		if (!game.hasMonster()) {
			finish();
			return;
		}
		Hero hero = game.getPlayer();
		int status = hero.getStatus();
		switch (step) {
			case 0: // move: walking for a while with the direction keys
				if (status == 1 && NezhaGame.isKeyHeld(16448 | 36864 | 65792 | 132096)) {
					timer += delta;
				}
				if (timer >= MOVE_TIME) {
					game.getHud().finishAuxIcon(ICON_MOVE);
					enter(1);
				}
				break;
			case 1: // strike: the third hit, or a while after the first
				if (status >= 2 && status <= 4) {
					struck = true;
				}
				if (struck) {
					timer += delta;
				}
				if (status == 4 || timer >= SHOW_TIME) {
					game.getHud().finishAuxIcon(ICON_STRIKE);
					enter(2);
				}
				break;
			case 7: // fight on until the last monster falls
				break;
			default: // the bars and the skill keys, each shown for a while
				timer += delta;
				if (timer >= SHOW_TIME) {
					enter(step + 1);
				}
				break;
		}
	}

	public void release() {
		started = false;
		game = null;
	}

	private void enter(int next) {
		GameScreen hud = game.getHud();
		step = next;
		timer = 0;
		hud.hideMarker();
		switch (step) {
			case 0:
				hud.showAuxIcon(ICON_MOVE);
				game.showMessage("按2468键走动");
				break;
			case 1:
				hud.hideAuxIcon();
				hud.showAuxIcon(ICON_STRIKE);
				game.showMessage("按5键攻击，连按三连击");
				break;
			case 2:
				hud.hideAuxIcon();
				hud.showMarker(hud.hpBar);
				game.showMessage("红条是体力，耗尽即失败");
				break;
			case 3:
				hud.showMarker(hud.mpBar);
				game.showMessage("蓝条是法力，施放技能用");
				break;
			case 4:
				hud.showMarker(hud.spBar);
				game.showMessage("橙条是怒气，攻击时积累");
				break;
			case 5:
				hud.showMarker(hud.expBar);
				game.showMessage("绿条是经验，满了就升级");
				break;
			case 6:
				hud.showMarker(hud.skillSlots[0]);
				hud.widenMarker();
				game.showMessage("按7、9、*、#键放技能");
				break;
			case 7:
				game.showMessage("打败所有妖怪吧！");
				break;
		}
	}

	// hides the guide's widgets and ends the guide stage
	private void finish() {
		started = false;
		game.getHud().hideAuxIcon();
		game.getHud().hideMarker();
		game.returnToMenu();
	}
}
