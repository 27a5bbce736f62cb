/*
 * Shared battle state of heroes and enemies: position, hp and mp with their maxima, damage range,
 * stats, buffs and an animation. render hands the view position straight to the subclass's draw as
 * its offset, and setAction forwards to the sprite, so sprite must be set before either is called.
 */
package com.game;

import javax.microedition.lcdui.Graphics;

import unnamed.Animation;

/**
 * What heroes and enemies share in a battle: stats, buffs and their own sprite.
 */
public abstract class Fighter {
    public int x;
    public int y;
    public byte type;
    public String name;
    public int hp;
    public int mp;
    public int maxHp;
    public int maxMp;
    public int minDamage;
    public int maxDamage;
    public int totalDexterity;
    public int totalVitality;
    public int moveSpeed;
    public int defense;
    public int buffA;
    public int buffB;
    public int buffC;
    public int buffD;
    public int deathTimer;
    public Animation sprite;

    public abstract void draw(Graphics graphics, int offsetX, int offsetY);

    public void render(Graphics graphics, int viewX, int viewY) {
        draw(graphics, viewX, viewY);
    }

    public void setAction(int action) {
        sprite.setAction(action);
    }
}
