// Stand-in for the game engine library: a small working replacement written for this project.
package lib.util.core.common.data;

import java.util.Vector;

/**
 * A stack of int states; index 0 is the bottom.
 */
public class SceneStack {

    private Vector items = new Vector();

    public void push(int value) {
        items.addElement(new Integer(value));
    }

    public void set(int index, int value) {
        items.setElementAt(new Integer(value), index);
    }

    public int get(int index) {
        return ((Integer) items.elementAt(index)).intValue();
    }

    public int size() {
        return items.size();
    }
}
