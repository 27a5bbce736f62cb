package com.game;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An effect played from a strip: the .sprite file holds the frame count (one byte), the .png the
 * frames side by side. A frame is drawn with its bottom centre at the position.
 */
public final class Sprite {
    public int frameCount;
    private Image strip;
    private int frame;
    private int loop;
    private int x;
    private int y;

    public Sprite(String spriteFile, String png) {
        try {
            InputStream in = getClass().getResourceAsStream(spriteFile);
            // The count is the file's first byte, read unsigned, so a strip holds at most 255
            // frames.
            frameCount = in.read();
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        strip = GameUtil.loadImage(png);
    }

    public final void setFrame(int frame) {
        this.frame = frame;
    }

    /** 0 plays the frames once, any other value over and over. */
    public final void setLoop(int loop) {
        this.loop = loop;
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void draw(Graphics g) {
        draw(g, x, y);
    }

    /** Draws the current frame; past the last one nothing is drawn. */
    public final void draw(Graphics g, int x, int y) {
        if (frame < frameCount) {
            // Frames are equal slices, so a 120-wide strip of 4 frames gives 30 each and frame 2
            // starts at x 60. The check above keeps a zero count from dividing here.
            int width = strip.getWidth() / frameCount;
            g.drawRegion(strip, frame * width, 0, width, strip.getHeight(), 0, x, y, Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    public final void advance() {
        ++frame;
        // A looping sprite wraps to 0. A one-shot keeps counting past the end, so isFinished stays
        // true and nothing more is drawn.
        if (loop != 0 && frame >= frameCount) {
            frame = 0;
        }
    }

    public final boolean isFinished() {
        return frame >= frameCount;
    }

    public final int frame() {
        return frame;
    }

    public final void release() {
        strip = null;
    }
}
