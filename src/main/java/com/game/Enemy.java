/*
 * Holds one enemy's stats, rewards, drops and resistances, and draws it on screen. Each draw
 * places the sprite at the position minus the offset, paints it, then steps its animation, so the
 * animation advances once per draw call and needs a sprite set first.
 */
package com.game;

import javax.microedition.lcdui.Graphics;

/**
 * One enemy record of the enemy table, and a fighter in battle (a copy of the record).
 */
public final class Enemy extends Fighter {
    public byte kind;
    public byte level;
    public int attack;
    public int speed;
    public byte element;
    public byte behavior;
    public int exp;
    public int gold;
    public int dropItem;
    public byte dropRate;
    public int drop2Item;
    public int drop2Chance;
    public int drop3Item;
    public int drop3Chance;
    public byte imageId;
    public byte hitRate;
    public byte evadeRate;
    public byte critRate;
    public byte fireResist;
    public byte iceResist;
    public byte thunderResist;
    public byte poisonResist;
    public byte sleepResist;
    public byte stunResist;
    public int skillChance;
    public boolean active;

    public final boolean isDead() {
        // Zero hp counts as dead, as does any hp driven below zero.
        return hp <= 0;
    }

    public final int getAttack() {
        return attack;
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void draw(Graphics graphics) {
        draw(graphics, 0, 0);
    }

    public final void draw(Graphics graphics, int offsetX, int offsetY) {
        // Position is in map terms; e.g. x 100 with offset 40 paints at screen x 60, and offset 0
        // paints at x itself.
        sprite.setPosition(x - offsetX, y - offsetY);
        sprite.paint(graphics);
        sprite.update();
    }
}
