/*
 * Shows wrapped text that scrolls upward inside a clipped window over a black screen until every
 * line has passed. setText wraps the string and places the text just below the window. Each update
 * then moves the text up, faster while a key is held, and sets finished once it has travelled far
 * enough. paint draws each non-null line offset from the current scroll position, and callers poll
 * finished to know when the roll is over.
 */
package main;

import javax.microedition.lcdui.Graphics;

/**
 * 向上滚动的文字画面
 */
final class CreditsScroll extends Window implements Updatable {
    // 滚动文本(X,Y)初始位置
    private int textX;
    private int scrollY;
    boolean finished = false;

    /**
     * The window top and the scroll start are both fixed at 50 whatever y is passed; setText later
     * moves the scroll start below the window.
     */
    public CreditsScroll(int textX, int y, int width, int height) {
        super(textX, 50, width, height);
        this.typeId = 74;
        this.textX = textX;
        this.scrollY = 50;
    }

    /**
     * Clears the whole screen to black before narrowing the clip to the window, so text scrolled
     * outside the window is cut off rather than left behind.
     */
    public final void paint(Graphics g) {
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        g.setClip(this.x, this.y, this.width, this.height);

        for(int i = 0; i < this.lines.length; ++i) {
            if (this.lines[i] != null) {
                if (this.shadowColor >= 0) {
                	// 带边框的文字(滚动)
                    GameScreen.drawOutlinedText(g, this.lines[i], this.foreColor, this.shadowColor, this.textX, this.scrollY + (i - this.scrollIndex) * this.lineHeight, Graphics.TOP | Graphics.LEFT);
                } else {
                	// 不带边框的文字(滚动)
                    g.drawString(this.lines[i], this.textX, this.scrollY + (i - this.scrollIndex) * this.lineHeight, Graphics.TOP | Graphics.LEFT);
                }
            }
        }

    }

    public final void clearImage() {
        super.clearImage();
    }

    /**
     * Each call moves the text up 2 pixels, or 7 while key mask 262657 is held, whatever
     * deltaTime_ is.
     */
    public final void update(int deltaTime_) { // 上卷控制(判断终点)
        this.scrollY -= 2;
        if (NezhaGame.isKeyHeld(262657)) {
            this.scrollY -= 5;
        }

        // With 20 lines of height 16 and x of 10, finished is set once scrollY reaches -310 or
        // less.
        if (this.scrollY <= -this.lines.length * this.lineHeight + this.x) {
            this.finished = true;
        }

    }

    /**
     * Restarts the roll: y + height puts the first line just under the window's bottom edge, and
     * clearing finished lets the same object show a new text.
     */
    public final void setText(String line_) {
        super.setLine(line_);
        // The wrap width in characters is width / GameScreen.chineseCharWidth, cast to byte.
        super.setWrap((byte)(this.width / GameScreen.chineseCharWidth), GameScreen.fontHeight);
        this.textX = this.x;
        this.scrollY = this.y + this.height;
        this.finished = false;
    }
}
