package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sheet animation: the image base + id + ".png" is a grid with one row per action and one column
 * per frame. base + ".bin" lists, for each id, four bytes: id, actions, frames and the anchor: 0
 * draws a frame with its bottom centre at the position (figures), 1 with its centre (menus).
 */
public final class Animation {
    private Image sheet;
    private int actions;
    private int frames;
    private int frameWidth;
    private int frameHeight;
    private int anchor;
    private int action;
    private int frame;
    private int x;
    private int y;
    private int flip;
    private int mode;
    private int loop;
    private boolean finished;

    private Animation(Image sheet, int actions, int frames, int anchor) {
        this.sheet = sheet;
        this.actions = actions;
        this.frames = frames;
        this.anchor = anchor;
        // A 192-wide sheet of 6 frames gives 32-pixel frames, and 4 actions on a 128-high sheet
        // give 32-pixel rows.
        this.frameWidth = sheet.getWidth() / frames;
        this.frameHeight = sheet.getHeight() / actions;
    }

    /** A second player of the same sheet, with its own action and frame. */
    public Animation(Animation other) {
        // Only the sheet image is shared. Action, frame, position, flip, mode and loop all start
        // at 0 for the copy.
        this(other.sheet, other.actions, other.frames, other.anchor);
    }

    public static Animation load(String base, byte id) {
        try {
            InputStream in = Animation.class.getResourceAsStream(base + ".bin");
            DataInputStream data = new DataInputStream(in);
            // Entries are read four bytes at a time until the id matches. An id that is not listed
            // runs into the end of the file, and the caught exception makes load return null.
            while (true) {
                int entry = data.readUnsignedByte();
                int actions = data.readUnsignedByte();
                int frames = data.readUnsignedByte();
                int anchor = data.readUnsignedByte();
                // id is a signed byte, so it is masked to match entries from 128 to 255.
                if (entry == (id & 0xFF)) {
                    in.close();
                    return new Animation(Image.createImage(base + id + ".png"), actions, frames, anchor);
                }
            }
        } catch (Exception e) {
            System.out.println("no animation " + base + id + ": " + e);
            return null;
        }
    }

    public final void setAction(int action) {
        this.action = action;
        // The loop count is not reset here, so it keeps whatever is left from earlier plays.
        this.frame = 0;
        this.finished = false;
    }

    public final int getAction() {
        return action;
    }

    public final int actionCount() {
        return actions;
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /** 1 draws the frames mirrored. */
    public final void setFlip(byte flip) {
        this.flip = flip;
    }

    /** 0 plays the action over and over, 1 holds its last frame. */
    public final void setMode(int mode) {
        this.mode = mode;
    }

    /** How many times the action plays before it counts as finished. */
    public final void setLoop(int loop) {
        this.loop = loop;
    }

    public final void paint(Graphics g) {
        draw(g, x, y);
    }

    public final void draw(Graphics g) {
        draw(g, x, y);
    }

    public final void draw(Graphics g, int x, int y) {
        // The action wraps by the row count: action 5 on a 4-row sheet draws row 1.
        int row = action % actions;
        // Transform 2 is the mirror transform of the MIDP game sprites.
        g.drawRegion(sheet, frame * frameWidth, row * frameHeight, frameWidth, frameHeight,
                flip == 1 ? 2 : 0, x, y, Graphics.HCENTER | (anchor == 1 ? Graphics.VCENTER : Graphics.BOTTOM));
    }

    /** Moves on one frame; past the last frame the action counts as played once. */
    public final void update() {
        if (frame < frames - 1) {
            ++frame;
            return;
        }
        // loop counts the plays down: 3 finishes at the end of the third pass, while 0 or 1 finish
        // on the first.
        if (loop > 1) {
            --loop;
        } else {
            finished = true;
        }
        // Mode 0 restarts the action even after it finishes. Any other mode leaves the frame on
        // the last one.
        if (mode == 0) {
            frame = 0;
        }
    }

    public final boolean isFinished() {
        return finished;
    }

    public final int getFrame() {
        return frame;
    }

    public final void setFrame(int frame) {
        this.frame = frame;
    }

    /** x, y (relative to the position), width and height of a frame. */
    public final int[] getFrameBounds(int index) {
        // For a 32x48 frame, bottom anchoring gives -16, -48, 32, 48 and centre anchoring gives
        // -16, -24, 32, 48.
        return new int[] { -frameWidth / 2, anchor == 1 ? -frameHeight / 2 : -frameHeight, frameWidth, frameHeight };
    }
}
