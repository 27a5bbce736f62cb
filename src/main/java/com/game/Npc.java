/*
 * Represents one non-player character or treasure chest placed on a map: it picks an animation,
 * draws it with an optional shadow and a badge image above its head, and reports its position for
 * the Actor interface. Its hit box follows the position and is refreshed at the end of every
 * render, while move and setAction let other code reposition and turn it.
 */
package com.game;

import javax.microedition.lcdui.Graphics;

import unnamed.Animation;

public final class Npc
implements Actor {
    public int index;
    public int mapId;
    public int zone;
    public int npcId;
    public int x;
    public int y;
    public int hitX;
    public int hitY;
    public int hitWidth;
    public int hitHeight;
    public Animation sprite;
    public byte badge;
    public int direction;
    public boolean hidden;

    public Npc(int mapId, int npcId, int x, int y, int zone) {
        this.mapId = mapId;
        this.zone = zone;
        this.x = x;
        this.y = y;
        this.npcId = npcId;
        // The hit box is 20x15, starting 10 pixels left of and 10 above the feet point.
        this.hitX = this.x - 10;
        this.hitY = this.y - 10;
        this.hitWidth = 20;
        this.hitHeight = 15;
        this.badge = 0;
        // For ordinary ids the last matching entry in Game.npcTypes supplies the animation; with
        // no match it loads by id and logs a message.
        if (npcId != 25) {
            int i = 0;
            while (i < Game.npcTypes.length) {
                if (Game.npcTypes[i].npcId == npcId) {
                    this.sprite = new Animation(Game.npcTypes[i].sprite);
                }
                ++i;
            }
            if (this.sprite == null) {
                this.sprite = GameUtil.loadAnimation("/sp/npc", (byte)npcId);
                System.out.println("\u8f7d\u5165NPC");
            }
        } else if (this.sprite == null) {
            // id 25 is the treasure chest
            this.sprite = GameUtil.loadAnimation("/sp/npc", (byte)npcId);
            System.out.println("\u8f7d\u5165\u5b9d\u7bb1");
        }
    }

    @Override
    public final void render(Graphics graphics, int viewX, int viewY) {
        // Visibility uses a fixed 20x30 box above the feet rather than the sprite's own bounds.
        if (GameUtil.overlaps(this.x, this.y - 30, 20, 30, viewX, viewY, Game.cameraX, Game.cameraY)) {
            // Shadows appear only for ids below 43 that are not in the excluded list.
            if (this.npcId < 43 && this.npcId != 1 && this.npcId != 35 && this.npcId != 26 && this.npcId != 33 && this.npcId != 38 && this.npcId != 32 && this.npcId != 34 && this.npcId != 36 && this.npcId != 31 && this.npcId != 37 && this.npcId != 29) {
                graphics.drawImage(GameState.shadowImage, this.x - 10 - viewX, this.y - 5 - viewY, 0);
            }
            this.sprite.setPosition(this.x - viewX, this.y - viewY);
            this.sprite.paint(graphics);
            this.sprite.update();
            // Badge 1 draws markerImage and 2 to 4 draw badges[0] to badges[2], each 15 pixels
            // above the top of frame 0; any other value draws nothing.
            switch (this.badge) {
                case 1: {
                    graphics.drawImage(GameState.markerImage, this.x - 12 - viewX, this.y - this.sprite.getFrameBounds(0)[3] - viewY - 15, 0);
                    break;
                }
                case 2: {
                    graphics.drawImage(GameState.badges[0], this.x - 10 - viewX, this.y - this.sprite.getFrameBounds(0)[3] - viewY - 15, 0);
                    break;
                }
                case 3: {
                    graphics.drawImage(GameState.badges[1], this.x - 12 - viewX, this.y - this.sprite.getFrameBounds(0)[3] - viewY - 15, 0);
                    break;
                }
                case 4: {
                    graphics.drawImage(GameState.badges[2], this.x - 12 - viewX, this.y - this.sprite.getFrameBounds(0)[3] - viewY - 15, 0);
                    break;
                }
                default:
                    break;
            }
        }
        // Runs even when off screen, so after move the hit box lags until the next render.
        this.hitX = this.x - 10;
        this.hitY = this.y - 10;
    }

    public final void setAction(int action) {
        this.direction = action;
        // Actions 4 and 5 mirror the sprite; every other action clears the mirroring.
        if (action == 5 || action == 4) {
            this.sprite.setFlip((byte)1);
        } else {
            this.sprite.setFlip((byte)0);
        }
        this.sprite.setAction(action);
    }

    public final void move(int dx, int dy) {
        // Only the position changes here; hitX and hitY catch up in render.
        this.x += dx;
        this.y += dy;
    }

    @Override
    public final int getX() {
        return this.x;
    }

    @Override
    public final int getY() {
        return this.y;
    }
}
