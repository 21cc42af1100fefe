// Stand-in for the game engine library: a small working replacement written for this project.
package lib.engine.core.game.map;

import java.util.Vector;

import lib.engine.core.game.actor.Actor;
import lib.engine.core.game.actor.GameObject;

/**
 * The objects of a map. update runs over a snapshot, so objects may add or remove objects
 * (themselves included) while they update.
 */
public class World {

    private Vector objects = new Vector();

    public void add(GameObject o) {
        if (o != null && !objects.contains(o)) {
            objects.addElement(o);
        }
    }

    public void remove(GameObject o) {
        objects.removeElement(o);
    }

    public boolean contains(GameObject o) {
        return objects.contains(o);
    }

    /** A fresh copy of the objects, in the order they were added. */
    public GameObject[] getObjects() {
        GameObject[] copy = new GameObject[objects.size()];
        objects.copyInto(copy);
        return copy;
    }

    public int size() {
        return objects.size();
    }

    public void clear() {
        objects.removeAllElements();
    }

    /**
     * Updates every object, then lets every Actor fire in its facing direction. An object
     * removed earlier in the same call is skipped.
     */
    public void update(int delta) {
        GameObject[] snapshot = getObjects();
        for (int i = 0; i < snapshot.length; i++) {
            if (objects.contains(snapshot[i])) {
                snapshot[i].update(delta);
            }
        }
        for (int i = 0; i < snapshot.length; i++) {
            if (snapshot[i] instanceof Actor && objects.contains(snapshot[i])) {
                Actor a = (Actor) snapshot[i];
                a.fire(a.getFacing());
            }
        }
    }
}
