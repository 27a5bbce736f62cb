/*
 * Holds an x and a y margin, both set to 10 by the constructor.
 */
package com.game;

public final class Margin
{
    private int marginX;
    private int marginY;
    
    public Margin(final int x, final int y, final int width, final int height, final boolean flag) {
        this.marginX = 10;
        this.marginY = 10;
    }
}
