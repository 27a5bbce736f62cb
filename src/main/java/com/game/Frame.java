/*
 * Pairs one image with a short display duration and a flags byte.
 */
package com.game;

import javax.microedition.lcdui.Image;

public final class Frame {
	public short duration;
	public Image image;
	byte flags;
}
