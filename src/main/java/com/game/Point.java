/*
 * Holds a mutable pair of integer coordinates in public fields.
 */
package com.game;

public final class Point
{
    public int xCoord;
    public int yCoord;

    public Point(int x, int y) {
        xCoord = x;
        yCoord = y;
    }
}
