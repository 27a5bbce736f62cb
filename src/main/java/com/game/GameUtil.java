package com.game;

import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Animation;

/**
 * Drawing, loading and random helpers shared by the screens.
 */
public final class GameUtil {
    private static final Random random = new Random();

    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (IOException e) {
            System.out.println("no image " + path);
            return null;
        }
    }

    public static Animation loadAnimation(String base, byte id) {
        return Animation.load(base, id);
    }

    /** Draws text with the game's matrix font in the current color; anchors as in Graphics. */
    public static void drawCaption(Graphics g, String text, int x, int y, int anchor) {
        if (text == null) {
            return;
        }
        MatrixFont.getInstance().drawString(g, text, x, y, anchor);
    }

    /** Splits at each 'N' and wraps what is wider than width (matrix font measure). */
    public static String[] splitLines(String text, int width) {
        MatrixFont font = MatrixFont.getInstance();
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // 'N' is the line break, so the letter itself can never be shown; two in a row give an
            // empty line.
            if (c == 'N') {
                lines.addElement(line.toString());
                line.setLength(0);
                continue;
            }
            // A line wraps only when it already holds text, so a single character wider than width
            // still gets a line of its own and wrapping never yields an empty line.
            if (line.length() > 0 && font.stringWidth(line.toString() + c) > width) {
                lines.addElement(line.toString());
                line.setLength(0);
            }
            line.append(c);
        }
        // Text after the last 'N' is kept only when non-empty; empty text gives an empty array.
        if (line.length() > 0) {
            lines.addElement(line.toString());
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** Wraps text to width and draws at most maxLines lines, lineHeight apart. */
    public static void drawParagraph(Graphics g, String text, int maxLines, int x, int y, int width, int lineHeight) {
        String[] lines = splitLines(text, width);
        for (int i = 0; i < lines.length && i < maxLines; i++) {
            drawCaption(g, lines[i], x, y + i * lineHeight, 20);
        }
    }

    public static void drawTextBox(Graphics g, String text, int x, int y, int width, int height, int color) {
        g.setColor(color);
        int lineHeight = MatrixFont.getInstance().getHeight() + 2;
        // Fits whole lines only: a font height of 12 gives lineHeight 14, and a height of 50 shows
        // 3 lines. A box lower than one line shows nothing.
        drawParagraph(g, text, height / lineHeight, x, y, width, lineHeight);
    }

    /** Draws lines already split, one font height apart, inside the box. */
    public static void drawTextBlock(Graphics g, String[] lines, int x, int y, int width, int height) {
        int lineHeight = g.getFont().getHeight();
        // Stops at the first line whose bottom would pass height, so partly visible lines are
        // never drawn.
        for (int i = 0; i < lines.length && (i + 1) * lineHeight <= height; i++) {
            g.drawString(lines[i], x, y + i * lineHeight, 20);
        }
    }

    /** Draws value with a strip of ten digits, each digitW x digitH. */
    public static void drawNumber(Graphics g, int value, int x, int y, Image digits, int digitW, int digitH, int anchor) {
        // The sign is dropped, so -42 draws as "42". Each digit's cell starts at (digit * digitW)
        // in the strip.
        String text = String.valueOf(Math.abs(value));
        int width = text.length() * digitW;
        // Anchoring is done by hand because each digit is drawn TOP|LEFT. For 305 with digitW 8,
        // the width is 24 and RIGHT moves x left by 24.
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= width / 2;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= digitH;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= digitH / 2;
        }
        for (int i = 0; i < text.length(); i++) {
            g.drawRegion(digits, (text.charAt(i) - '0') * digitW, 0, digitW, digitH, 0, x + i * digitW, y, 20);
        }
    }

    /** A filled panel with a one pixel border and the frame image at its corners. */
    public static void drawPanel(Graphics g, int x, int y, int width, int height, int style, int color, Image frame) {
        g.setColor(color);
        g.fillRect(x, y, width, height);
        g.setColor(0xFFFFFF);
        g.drawRect(x, y, width, height);
        if (frame != null) {
            g.drawImage(frame, x, y, 20);
            // Mirrored copy anchored TOP|RIGHT at the top right corner.
            g.drawRegion(frame, 0, 0, frame.getWidth(), frame.getHeight(), 2, x + width, y, 24);
            // Only style 3 also gets the two bottom corners: mirror-rotated BOTTOM|LEFT and
            // rotated 180 BOTTOM|RIGHT.
            if (style == 3) {
                g.drawRegion(frame, 0, 0, frame.getWidth(), frame.getHeight(), 1, x, y + height, 36);
                g.drawRegion(frame, 0, 0, frame.getWidth(), frame.getHeight(), 3, x + width, y + height, 40);
            }
        }
    }

    /** Draws the frame of a strip of square frames that the time picks, centred at x, y. */
    public static void drawAnimFrame(Graphics g, Image strip, int x, int y, long millis) {
        int size = strip.getHeight();
        // The frame advances every 100 ms, and the count is never below 1. A 96x24 strip has 4
        // frames; at 1250 ms it shows 12 % 4 = frame 0.
        int frame = (int) (millis / 100 % Math.max(1, strip.getWidth() / size));
        g.drawRegion(strip, frame * size, 0, size, size, 0, x, y, 3);
    }

    public static boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Edges are exclusive, so boxes that only touch do not overlap.
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    /** 0..bound-1. */
    public static int randomInt(int bound) {
        // bound must be positive, or Random throws.
        return random.nextInt(bound);
    }

    public static boolean rollChance(int percent) {
        // 0 or less never hits; 100 or more always hits.
        return randomInt(100) < percent;
    }
}
