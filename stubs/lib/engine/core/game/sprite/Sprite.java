// Stand-in for the game engine library: a small working replacement written for this project.
package lib.engine.core.game.sprite;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames cut from one image (left to right, top to bottom) and a table of actions.
 * Action a is the row actions[a] = { frame, ms, frame, ms, ... }.
 * <p>
 * The .sprite text format (UTF-8; '#' starts a comment; blank lines are ignored):
 * <pre>
 * frameWidth frameHeight
 * frame ms frame ms ...     (action 0)
 * frame ms ...              (action 1, one line per action)
 * </pre>
 */
public class Sprite {

    private Image image;
    private int frameWidth, frameHeight;
    private short[][] actions;

    private Sprite(Image image, int frameWidth, int frameHeight, short[][] actions) {
        this.image = image;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        this.actions = actions;
    }

    /** Reads the resource path; IOException if it is missing or malformed. */
    public static Sprite load(String path, Image image) throws IOException {
        InputStream in = Sprite.class.getResourceAsStream(path);
        if (in == null) {
            throw new IOException("sprite not found: " + path);
        }
        String text;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[512];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            text = new String(out.toByteArray(), "UTF-8");
        } finally {
            in.close();
        }
        int[] size = null;
        Vector rows = new Vector();
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end);
            start = end + 1;
            int hash = line.indexOf('#');
            if (hash >= 0) {
                line = line.substring(0, hash);
            }
            int[] numbers = parseNumbers(line, path);
            if (numbers.length == 0) {
                continue;
            }
            if (size == null) {
                if (numbers.length != 2 || numbers[0] <= 0 || numbers[1] <= 0) {
                    throw new IOException("bad frame size in " + path);
                }
                size = numbers;
            } else {
                if ((numbers.length & 1) != 0) {
                    throw new IOException("odd frame/ms list in " + path);
                }
                short[] row = new short[numbers.length];
                for (int i = 0; i < row.length; i++) {
                    row[i] = (short) numbers[i];
                }
                rows.addElement(row);
            }
        }
        if (size == null) {
            throw new IOException("empty sprite: " + path);
        }
        short[][] table = new short[rows.size()][];
        rows.copyInto(table);
        return new Sprite(image, size[0], size[1], table);
    }

    private static int[] parseNumbers(String line, String path) throws IOException {
        Vector words = new Vector();
        int i = 0;
        int len = line.length();
        while (i < len) {
            while (i < len && line.charAt(i) <= ' ') {
                i++;
            }
            int j = i;
            while (j < len && line.charAt(j) > ' ') {
                j++;
            }
            if (j > i) {
                words.addElement(line.substring(i, j));
            }
            i = j;
        }
        int[] numbers = new int[words.size()];
        for (int k = 0; k < numbers.length; k++) {
            try {
                numbers[k] = Integer.parseInt((String) words.elementAt(k));
            } catch (NumberFormatException e) {
                throw new IOException("not a number in " + path + ": " + words.elementAt(k));
            }
        }
        return numbers;
    }

    /** Replaces the action table (row a = frame, ms, frame, ms, ...). */
    public void setFrames(short[][] actions) {
        this.actions = actions;
    }

    public int getActionCount() {
        return actions == null ? 0 : actions.length;
    }

    public int getFrameCount(int action) {
        if (action < 0 || action >= getActionCount() || actions[action] == null) {
            return 0;
        }
        return actions[action].length / 2;
    }

    public int getFrameIndex(int action, int i) {
        if (i < 0 || i >= getFrameCount(action)) {
            return -1;
        }
        return actions[action][i * 2];
    }

    public int getDuration(int action, int i) {
        if (i < 0 || i >= getFrameCount(action)) {
            return 0;
        }
        return actions[action][i * 2 + 1];
    }

    public int getFrameHeight() {
        return frameHeight;
    }

    /** Draws the frame centred on (cx, cy); nothing if the frame is not in the image. */
    public void drawFrame(Graphics g, int frameIndex, int cx, int cy, boolean mirror) {
        if (image == null || frameIndex < 0) {
            return;
        }
        int perRow = image.getWidth() / frameWidth;
        if (perRow <= 0 || frameIndex >= perRow * (image.getHeight() / frameHeight)) {
            return;
        }
        g.drawRegion(image, (frameIndex % perRow) * frameWidth, (frameIndex / perRow) * frameHeight,
                frameWidth, frameHeight,
                mirror ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR
                        : javax.microedition.lcdui.game.Sprite.TRANS_NONE,
                cx, cy, Graphics.HCENTER | Graphics.VCENTER);
    }

    /** Drops the image and the action table. */
    public void release() {
        image = null;
        actions = null;
    }
}
