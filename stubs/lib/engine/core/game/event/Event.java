// Stand-in for the game engine library: a small working replacement written for this project.
package lib.engine.core.game.event;

import lib.engine.core.game.actor.GameObject;

/**
 * A message from a game object: a type, optional data and the object that sent it.
 */
public class Event {

    private int type;
    private Object data;
    private Object source;

    public Event(int type, Object data, Object source) {
        this.type = type;
        this.data = data;
        this.source = source;
    }

    public Object getSource() {
        return source;
    }

    /** True when the two boxes (centred on x and on y) overlap. False if either is null. */
    public static boolean isColliding(GameObject a, GameObject b) {
        if (a == null || b == null) {
            return false;
        }
        return Math.abs(a.x - b.x) * 2 < a.width + b.width
                && Math.abs(a.y - b.y) * 2 < a.height + b.height;
    }
}
