/*
 * Holds widgets in insertion order and passes paint and update calls on to them; later widgets are
 * painted over earlier ones.
 */
package main;

import javax.microedition.lcdui.Graphics;

import engine.util.data.struct.list.ObjectList;

/**************************************************************
 * 界面控件列表，统一绘制和更新列表中的控件
 **************************************************************/
final class SceneList {
	private ObjectList list;

	public SceneList() {
		list = new ObjectList();
	}

	public final void paint(Graphics graphics) {
		for (int i = 0; i < list.size(); i++) {
			((Widget) list.get(i)).paint(graphics);
		}
	}

	public final void update(final int deltaTime) {

		// 类型编号不小于64的控件实现了Updatable
		for (int i = 0; i < list.size(); i++) {
			// A type id of 64 or more is taken to mean the widget implements Updatable. A widget
			// with such an id that does not implement it would fail the cast with
			// ClassCastException.
			if (((Widget) list.get(i)).getTypeId() >= 64) {
				((Updatable) list.get(i)).update(deltaTime);
			}
		}

	}

	public final void add(final Widget v){
		list.add(v);
	}

	public final void remove(final Widget v){
		list.remove(v);
	}

	public final void clear(){
		list.clear();
	}

}
