// Stand-in for the game engine library: a small working replacement written for this project.
package lib.engine.core.game.map;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import lib.engine.core.game.actor.GameObject;

/**
 * A grid of tiles with a World of objects, drawn into a viewport through a camera.
 * The camera (viewX, viewY) is the world point at the viewport's top left corner; it is kept
 * inside [0, width - viewW] x [0, height - viewH]. The origin is added to everything drawn.
 */
public class TileMap {

    private int theme;
    private Image tileset;
    private int tileW, tileH;
    private byte[][] grid;
    private int cols, rows;
    private World world = new World();

    // the screen rectangle drawn into (the 240 x 320 screen until setViewport is called)
    private int viewportX, viewportY;
    private int viewportW = 240, viewportH = 320;
    private int originX, originY;
    private int viewX, viewY;

    private GameObject target;
    private short boxLeft, boxTop, boxRight, boxBottom;

    public TileMap() {
    }

    public void setTheme(int theme) {
        this.theme = theme;
    }

    /** grid[row][col] is a tile index (tiles cut left to right, top to bottom), -1 = empty. */
    public void setTiles(Image tileset, int tileW, int tileH, byte[][] grid) {
        this.tileset = tileset;
        this.tileW = tileW;
        this.tileH = tileH;
        this.grid = grid;
        rows = grid == null ? 0 : grid.length;
        cols = 0;
        for (int r = 0; r < rows; r++) {
            if (grid[r] != null && grid[r].length > cols) {
                cols = grid[r].length;
            }
        }
        scroll(viewX, viewY);
    }

    public int getWidth() {
        return cols * tileW;
    }

    public int getHeight() {
        return rows * tileH;
    }

    public World getWorld() {
        return world;
    }

    public void setViewport(int x, int y, int w, int h) {
        viewportX = x;
        viewportY = y;
        viewportW = w;
        viewportH = h;
        scroll(viewX, viewY);
    }

    public void setOrigin(int x, int y) {
        originX = x;
        originY = y;
    }

    public int getViewX() {
        return viewX;
    }

    public int getViewY() {
        return viewY;
    }

    /** The camera keeps the target's screen point inside this box (screen coordinates). */
    public void setFollowBox(GameObject target, short left, short top, short right, short bottom) {
        this.target = target;
        boxLeft = left;
        boxTop = top;
        boxRight = right;
        boxBottom = bottom;
    }

    public void scrollTo(short x, short y) {
        scroll(x, y);
    }

    public void update(int delta) {
        world.update(delta);
        if (target != null) {
            int x = viewX;
            int y = viewY;
            int sx = viewportX + target.x - x;
            int sy = viewportY + target.y - y;
            if (sx < boxLeft) {
                x = viewportX + target.x - boxLeft;
            } else if (sx > boxRight) {
                x = viewportX + target.x - boxRight;
            }
            if (sy < boxTop) {
                y = viewportY + target.y - boxTop;
            } else if (sy > boxBottom) {
                y = viewportY + target.y - boxBottom;
            }
            scroll(x, y);
        }
    }

    public void paint(Graphics g) {
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.setClip(viewportX, viewportY, viewportW, viewportH);
        int left = viewportX + originX - viewX;
        int top = viewportY + originY - viewY;
        if (tileset != null && grid != null && tileW > 0 && tileH > 0) {
            int perRow = tileset.getWidth() / tileW;
            int tileCount = perRow * (tileset.getHeight() / tileH);
            int c0 = Math.max(0, (viewX - originX) / tileW - 1);
            int c1 = Math.min(cols - 1, (viewX - originX + viewportW) / tileW + 1);
            int r0 = Math.max(0, (viewY - originY) / tileH - 1);
            int r1 = Math.min(rows - 1, (viewY - originY + viewportH) / tileH + 1);
            for (int r = r0; r <= r1; r++) {
                byte[] row = grid[r];
                if (row == null) {
                    continue;
                }
                for (int c = c0; c <= c1 && c < row.length; c++) {
                    int t = row[c];
                    if (t < 0 || t >= tileCount) {
                        continue;
                    }
                    g.drawRegion(tileset, (t % perRow) * tileW, (t / perRow) * tileH, tileW, tileH,
                            0, left + c * tileW, top + r * tileH, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        GameObject[] list = sortedVisible();
        for (int i = 0; i < list.length; i++) {
            g.setClip(viewportX, viewportY, viewportW, viewportH);
            list[i].paint(g, left + list[i].x, top + list[i].y);
        }
        g.setClip(cx, cy, cw, ch);
    }

    /** Clears the world and drops the tiles and the follow target. */
    public void release() {
        world.clear();
        tileset = null;
        grid = null;
        cols = 0;
        rows = 0;
        target = null;
        viewX = 0;
        viewY = 0;
    }

    private void scroll(int x, int y) {
        int maxX = getWidth() - viewportW;
        int maxY = getHeight() - viewportH;
        viewX = Math.max(0, Math.min(x, maxX));
        viewY = Math.max(0, Math.min(y, maxY));
    }

    // visible objects ordered by y, then depth (insertion sort: equal ones keep their order)
    private GameObject[] sortedVisible() {
        GameObject[] all = world.getObjects();
        int n = 0;
        for (int i = 0; i < all.length; i++) {
            if (all[i].visible) {
                all[n++] = all[i];
            }
        }
        GameObject[] list = new GameObject[n];
        for (int i = 0; i < n; i++) {
            GameObject o = all[i];
            int j = i - 1;
            while (j >= 0 && (list[j].y > o.y || (list[j].y == o.y && list[j].depth > o.depth))) {
                list[j + 1] = list[j];
                j--;
            }
            list[j + 1] = o;
        }
        return list;
    }
}
