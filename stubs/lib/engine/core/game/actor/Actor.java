// Stand-in for the game engine library: a small working replacement written for this project.
package lib.engine.core.game.actor;

import javax.microedition.lcdui.Graphics;

import lib.engine.core.game.sprite.Sprite;

/**
 * A GameObject drawn from a Sprite. The current action plays by time: each frame is shown for
 * its duration in milliseconds. A looping action wraps; a non-looping one stops on its last
 * frame and is then done. With no sprite, or an action the sprite does not have, the action is
 * done at once and nothing is drawn.
 */
public class Actor extends GameObject {

    private byte id;
    /** Drawing offset: the frame is drawn centred on (sx, sy - offset). */
    protected short offset;
    private Sprite sprite;
    private int action;
    private int frame;
    private int elapsed;
    private boolean loop;
    private boolean done;

    public Actor(byte id, boolean loop, short x, short y, short z, short w, short h, short offset) {
        super(x, y, z, w, h);
        this.id = id;
        this.loop = loop;
        this.offset = offset;
    }

    public byte getId() {
        return id;
    }

    /** Sets the sprite and restarts the current action at its first frame. */
    public void setSprite(Sprite sprite) {
        this.sprite = sprite;
        frame = 0;
        elapsed = 0;
        done = false;
    }

    public Sprite getSprite() {
        return sprite;
    }

    /** (Re)starts the action at its first frame. */
    public void setAction(int action, boolean loop) {
        this.action = action;
        this.loop = loop;
        frame = 0;
        elapsed = 0;
        done = false;
    }

    public int getAction() {
        return action;
    }

    /** The index of the current frame inside the action. */
    public int getFrame() {
        return frame;
    }

    public boolean isActionDone() {
        if (frameCount() <= 0) {
            return true;
        }
        return !loop && done;
    }

    public void update(int delta) {
        int count = frameCount();
        if (count <= 0 || delta <= 0 || (done && !loop)) {
            return;
        }
        if (frame >= count) {
            frame = count - 1;
        }
        elapsed += delta;
        if (loop) {
            int total = 0;
            for (int i = 0; i < count; i++) {
                total += duration(i);
            }
            if (elapsed >= total) {
                // skip whole loops at once, keeping the position inside the action
                int pos = 0;
                for (int i = 0; i < frame; i++) {
                    pos += duration(i);
                }
                pos = (pos + elapsed) % total;
                frame = 0;
                elapsed = pos;
            }
        }
        while (elapsed >= duration(frame)) {
            if (frame < count - 1) {
                elapsed -= duration(frame);
                frame++;
            } else if (loop) {
                elapsed -= duration(frame);
                frame = 0;
            } else {
                elapsed = duration(frame);
                done = true;
                break;
            }
        }
    }

    public void paint(Graphics g, int sx, int sy) {
        if (!visible || frameCount() <= 0) {
            return;
        }
        int i = frame < frameCount() ? frame : frameCount() - 1;
        sprite.drawFrame(g, sprite.getFrameIndex(action, i), sx, sy - offset, facing == 3);
    }

    public boolean fire(int dir) {
        return false;
    }

    /** Drops the sprite (the sprite itself is left alone: it may be shared). */
    public void release() {
        sprite = null;
    }

    private int frameCount() {
        if (sprite == null || action < 0 || action >= sprite.getActionCount()) {
            return 0;
        }
        return sprite.getFrameCount(action);
    }

    private int duration(int i) {
        int d = sprite.getDuration(action, i);
        return d < 1 ? 1 : d;
    }
}
