package com.game;

import javax.microedition.lcdui.Graphics;

/** Something placed on the map and drawn relative to the view. */
public interface Actor {
    /**
     * viewX and viewY are the view's top-left corner in map coordinates. Subtract them from a map
     * position to get the screen position.
     */
    void render(Graphics graphics, int viewX, int viewY);

    int getX();

    /**
     * paintMap sorts actors by this value, so a larger y is drawn on top.
     */
    int getY();
}
