// Stand-in for the game engine library: a small working replacement written for this project.
package lib.engine.core.game.actor;

/**
 * A plain box with no sprite (used for invisible walls).
 */
public class Actor2 extends GameObject {

    public Actor2(byte id, boolean loop, short x, short y, short z, short w, short h, short offset) {
        super(x, y, z, w, h);
    }
}
