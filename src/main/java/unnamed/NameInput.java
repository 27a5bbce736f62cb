/*
 * Keeps one shared screen that draws a given name in white at the screen centre until fire is
 * pressed. start sets the name and clears the done flag, onKey sets the flag, and the caller polls
 * isDone to know when to leave.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import com.game.Game;
import com.game.GameUtil;

/**
 * Shows the hero's name before going back to the title; fire finishes it.
 */
public final class NameInput {
    private static NameInput instance;
    private String name;
    private boolean done;

    public static NameInput getInstance() {
        if (instance == null) {
            instance = new NameInput();
        }
        return instance;
    }

    public final void start(String name) {
        this.name = name;
        done = false;
    }

    public final void onKey(int keyCode) {
        // Both -5 and 53, the 5 key, count as fire; any other key leaves the screen showing.
        if (keyCode == -5 || keyCode == 53) {
            done = true;
        }
    }

    public final void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        GameUtil.drawCaption(g, name, Game.screenWidth / 2, Game.screenHeight / 2, 17);
    }

    public final boolean isDone() {
        return done;
    }
}
