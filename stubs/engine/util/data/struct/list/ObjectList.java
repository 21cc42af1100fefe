// Stand-in for the game engine library: a small working replacement written for this project.
package engine.util.data.struct.list;

import java.util.Vector;

public class ObjectList {

    private Vector items = new Vector();

    public void add(Object o) {
        items.addElement(o);
    }

    public boolean remove(Object o) {
        return items.removeElement(o);
    }

    public Object get(int index) {
        return items.elementAt(index);
    }

    public int size() {
        return items.size();
    }

    public void clear() {
        items.removeAllElements();
    }

    public boolean contains(Object o) {
        return items.contains(o);
    }
}
