// Stand-in for the game engine library: a small working replacement written for this project.
package lib.engine.core.game.actor;

import javax.microedition.lcdui.Graphics;

/**
 * An object of the world. x is its horizontal centre, y its ground line, z its height above
 * the ground; width and height are its extents centred on x and y (height is the depth band).
 */
public class GameObject {

    public short x, y, z, width, height;
    public boolean visible = true;
    public boolean solid;
    public short layer;
    public byte depth;
    /** 3 = left, 4 = right. */
    public byte facing = 4;

    public GameObject(short x, short y, short z, short width, short height) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.width = width;
        this.height = height;
    }

    public short getX() {
        return x;
    }

    public short getY() {
        return y;
    }

    public short getZ() {
        return z;
    }

    public short getWidth() {
        return width;
    }

    public short getHeight() {
        return height;
    }

    public void setPosition(short x, short y, short z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setLayer(short layer) {
        this.layer = layer;
    }

    public void setDepth(byte depth) {
        this.depth = depth;
    }

    public void setFacing(byte facing) {
        this.facing = facing;
    }

    public byte getFacing() {
        return facing;
    }

    public void update(int delta) {
    }

    /** sx, sy: the screen point of (x, y). */
    public void paint(Graphics g, int sx, int sy) {
    }
}
