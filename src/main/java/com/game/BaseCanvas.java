/*
 * Abstract canvas base that copies the screen size from Game once, when the class is first
 * initialised, and offers a helper that fills the whole screen with one colour.
 */
package com.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class BaseCanvas extends Canvas
{
    public static final int screenWidth;
    public static final int screenHeight;
    
    static {
        screenWidth = Game.screenWidth;
        screenHeight = Game.screenHeight;
    }
    
    public void setFullScreenMode(final boolean fullScreen) {
        super.setFullScreenMode(fullScreen);
    }
    
    public static void fillBackground(final Graphics graphics, final int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
    }
}
