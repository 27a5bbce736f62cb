package com.game;

import javax.microedition.lcdui.Graphics;

/**
 * The quest hint panel (key 0 on the map).
 */
public final class QuestPanel {
    public boolean open;

    public final void paint(Graphics g) {
    }

    public final void close() {
        open = false;
    }

    public final void refresh() {
    }
}
