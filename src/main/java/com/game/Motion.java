package com.game;

/**
 * A figure placed on the map by itself or by a script: where it started, where it is, which
 * group a script moves it by, its action, frame and flags. A role's motion places the role.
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
    private Role role;

    public Motion(Role role) {
        this.role = role;
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
        // Without a role, only these coordinates move.
        if (role != null) {
            role.setPosition(x, y);
        }
    }

    /** Puts back the facing kept in the flag. */
    public final void restore(byte flag) {
        flags[0] = flag;
        // Only the player's facing feeds the shared direction and its animation.
        if (role == Game.roles[0]) {
            GameState.playerDirection = flag;
            role.playAnimation(flag);
        }
    }

    public final void resetAnimation() {
        frame = 0;
    }

    /** One step of its action: action 40 walks it back toward where it started. */
    public final void update() {
        ++frame;
        if (action == 40) {
            // One pixel per axis per update, diagonally while both differ, until it stands at the
            // start.
            x += x < startX ? 1 : x > startX ? -1 : 0;
            y += y < startY ? 1 : y > startY ? -1 : 0;
        }
    }
}
