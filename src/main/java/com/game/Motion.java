package com.game;

/**
 * A figure that moves on the map by itself or by script: where it started, where it is, which
 * group a script addresses it by, its action and frame, and its flags.
 */
public final class Motion {
    public int groupId;
    public int action;
    public int frame;
    public byte[] flags = new byte[4];
    public int x;
    public int y;
    public int startX;
    public int startY;

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void restore(byte flag) {
        flags[0] = flag;
    }

    public final void resetAnimation() {
        frame = 0;
    }

    public final void update() {
        ++frame;
    }
}
