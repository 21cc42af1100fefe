/*
 * Draws a non-negative number from a strip image that holds glyphs 0 to 9 side by side. setValue
 * stores ten decimal digits, most significant first. paint walks them from the first digit to
 * show, and paintDigit clips to one glyph and draws the whole strip shifted so that glyph falls
 * inside the clip. setImage must run before paint, since digitImage and digitWidths start null and
 * clearImage sets them back to null.
 */
package main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 数字显示
 */
class NumberDisplay extends Widget {
    /**
     * 0 or less skips leading zeros; 1 to 10 shows exactly that many right-hand digits,
     * zero-padded.
     */
    int visibleDigits;
    private byte[] digits;
    private static byte[] defaultWidths = {13, 13, 13, 13, 13, 13, 13, 13, 13, 13};
    static final byte[] smallWidths = {5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
    private Image digitImage;
    /**
     * Pixel width of each glyph by digit; summed, the widths also give each glyph's left edge in
     * the strip.
     */
    byte[] digitWidths;
    /** 按键标签（7 9 * #）的字宽 */
    static byte[] keyWidths;

    static {
        keyWidths = new byte[]{7, 7, 7, 7};
    }

    public NumberDisplay(int x_, int y_, int width_, int height_) {
        super(x_, y_, width_, height_);
        this.visibleDigits = -1;
        this.digits = new byte[10];
        this.typeId = 10;
    }

    public final void clearImage() {
        super.clearImage();
        this.digitImage = null;
        this.digitWidths = null;
    }

    public void setValue(long value_) {
        // Negative values show as 0, and only the low ten digits of larger values are kept.
        long value = value_ < 0L ? 0L : value_;

        // For 305 this loop stores 5, 0, 3 and seven zeros; the reversal below turns that into
        // seven zeros followed by 3, 0, 5.
        for(int i = 0; i < 10; ++i) {
            this.digits[i] = (byte) (value % 10L);
            value /= 10L;
        }

        // 反转为高位在前
        for(int i = 0; i < this.digits.length / 2; ++i) {
            byte temp = this.digits[i];
            this.digits[i] = this.digits[this.digits.length - 1 - i];
            this.digits[this.digits.length - 1 - i] = temp;
        }

    }

    public final void setImage(Image image_, byte[] widths_) {
        this.digitImage = image_;
        this.digitWidths = widths_;
    }

    public void setImage(Image image_) {
        this.digitImage = image_;
        this.digitWidths = defaultWidths;
    }

    /**
     * Counts from the first non-zero digit, so 305 gives 3 and 0 gives 1.
     */
    public final int getDigitCount() {
        int count = 1;

        for(int i = 0; i < 10; ++i) {
            if (this.digits[i] > 0) {
                count = 10 - i;
                break;
            }
        }

        return count;
    }

    public void paint(Graphics g_) {
        g_.setClip(this.x, this.y, this.width, this.height);
        this.paintBackground(g_);
        int cursorX = this.x;
        int first = this.digits.length - 1;
        int i;
        // If every digit is zero, first stays at the last index, so a single 0 is drawn.
        if (this.visibleDigits <= 0) {
            for(i = 0; i < this.digits.length; ++i) {
                if (this.digits[i] > 0) {
                    first = i;
                    break;
                }
            }
        } else {
            first = this.digits.length - this.visibleDigits;
        }

        for(i = first; i < this.digits.length; ++i) {
            this.paintDigit(g_, cursorX, this.y, this.digits[i]);
            // Each glyph advances the cursor by its own width, so proportional widths work.
            cursorX += this.digitWidths[this.digits[i]];
        }

    }

    public void paintDigit(Graphics g_, int x_, int y_, byte digit_) {
        if (digit_ >= 0 && digit_ <= 9) {
            int widthOffset = 0;

            // Digit 3 with the default 13-pixel widths sits 39 pixels into the strip, so the strip
            // is drawn at x_ - 39 under a 13-pixel clip.
            for(int i = 0; i < digit_; ++i) {
                widthOffset += this.digitWidths[i];
            }

            // The clip stays set to this glyph afterwards.
            g_.setClip(x_, y_, this.digitWidths[digit_], this.digitImage.getHeight());
            g_.drawImage(this.digitImage, x_ - widthOffset, y_, 20);
        }
    }
}
