/*
 * Drives one enemy that wanders inside its roaming rectangle and charges the first role when that
 * role steps into it. Each update either closes on the player at four times the base speed, or
 * cycles through choosing a random target in the rectangle, walking to it and choosing again.
 * render draws a shadow and the animation only when the enemy is active and its frame box overlaps
 * the view. Direction codes follow one rule everywhere: 5 toward smaller x, 7 toward larger x, 3
 * toward smaller y, 1 otherwise.
 */
package com.game;

import javax.microedition.lcdui.Graphics;

import unnamed.Animation;

public final class Monster
implements Actor {
    public int x;
    public int y;
    public int direction;
    public int frame;
    public int originX;
    public int homeX;
    public int homeY;
    public int hitWidth;
    public int hitHeight;
    public int rangeX;
    public int rangeY;
    public int rangeWidth;
    public int rangeHeight;
    public Animation sprite;
    public boolean active;
    byte kind;
    private byte speed = 2;
    private boolean chasing;
    private int targetX;
    private int targetY;

    public Monster(int originX, int kind, int x, int y) {
        this.x = x;
        this.y = y;
        this.originX = originX;
        this.kind = (byte)kind;
        this.homeX = x;
        this.homeY = y;
        this.hitWidth = 18;
        this.hitHeight = 15;
        // Runs while the range fields still hold their default zeros; since chasing starts false,
        // the first update without the player near re-aims using whatever ranges have been set by
        // then.
        this.aimAtTarget();
        this.active = true;
        int i = 0;
        // The loop does not stop at a match, so the last enemy type with this kind supplies the
        // animation.
        while (i < Game.enemyTypes.length) {
            if (Game.enemyTypes[i].kind == kind) {
                this.sprite = new Animation(Game.enemyTypes[i].sprite);
            }
            ++i;
        }
        if (this.sprite == null) {
            // Falls back to loading by kind when no preloaded type matched.
            this.sprite = GameUtil.loadAnimation("/sp/npc", (byte)kind);
        }
    }

    public final void update() {
        if (this.isPlayerNear()) {
            // Run at the player with four times the wandering speed
            this.chasing = false;
            // The larger axis gap picks the facing; on equal gaps the vertical direction wins.
            if (Math.abs(this.x - Game.roles[0].x) > Math.abs(this.y - Game.roles[0].y)) {
                if (this.x > Game.roles[0].x) {
                    this.setDirection(5);
                } else {
                    this.setDirection(7);
                }
            } else if (this.y > Game.roles[0].y) {
                this.setDirection(3);
            } else {
                this.setDirection(1);
            }
            // Each axis moves speed << 2 = 8 pixels and is clamped at the player's coordinate,
            // e.g. x 100 toward 95 becomes 92, then is set to 95.
            if (this.x > Game.roles[0].x) {
                this.x -= this.speed << 2;
                if (this.x < Game.roles[0].x) {
                    this.x = Game.roles[0].x;
                }
            } else if (this.x < Game.roles[0].x) {
                this.x += this.speed << 2;
                if (this.x > Game.roles[0].x) {
                    this.x = Game.roles[0].x;
                }
            }
            if (this.y > Game.roles[0].y) {
                this.y -= this.speed << 2;
                if (this.y < Game.roles[0].y) {
                    this.y = Game.roles[0].y;
                }
            } else if (this.y < Game.roles[0].y) {
                this.y += this.speed << 2;
                if (this.y > Game.roles[0].y) {
                    this.y = Game.roles[0].y;
                }
            }
        } else if (!this.chasing) {
            this.aimAtTarget();
            this.chasing = true;
        } else if (this.x == this.targetX && this.y == this.targetY) {
            this.chasing = false;
        } else {
            // Both axes step by 2 in the same update, so paths run diagonally until one coordinate
            // matches.
            if (this.x > this.targetX) {
                this.x -= this.speed;
                if (this.x < this.targetX) {
                    this.x = this.targetX;
                }
            } else if (this.x < this.targetX) {
                this.x += this.speed;
                if (this.x > this.targetX) {
                    this.x = this.targetX;
                }
            }
            if (this.y > this.targetY) {
                this.y -= this.speed;
                if (this.y < this.targetY) {
                    this.y = this.targetY;
                }
            } else if (this.y < this.targetY) {
                this.y += this.speed;
                if (this.y > this.targetY) {
                    this.y = this.targetY;
                }
            }
        }
    }

    @Override
    public final void render(Graphics graphics, int viewX, int viewY) {
        // Frame 0 bounds give the box width and height, placed upward from the feet; the second
        // rectangle is the view origin with Game.cameraX and Game.cameraY in the size slots, the
        // same position-then-size order isPlayerNear uses.
        if (GameUtil.overlaps(this.x, this.y - this.sprite.getFrameBounds(0)[3], this.sprite.getFrameBounds(0)[2], this.sprite.getFrameBounds(0)[3], viewX, viewY, Game.cameraX, Game.cameraY) && this.active) {
            // The shadow sits 10 pixels left and 5 above the feet point.
            graphics.drawImage(GameState.shadowImage, this.x - 10 - viewX, this.y - 5 - viewY, 0);
            this.sprite.setAction(this.direction);
            this.sprite.setMode(0);
            this.sprite.setPosition(this.x - viewX, this.y - viewY);
            this.sprite.paint(graphics);
            // The animation advances only while drawn, so off-screen or inactive enemies freeze
            // their frame.
            this.sprite.update();
        }
    }

    public final boolean isHit(int viewX, int viewY) {
        // Same box test as render but without the active check.
        return GameUtil.overlaps(this.x, this.y - this.sprite.getFrameBounds(0)[3], this.sprite.getFrameBounds(0)[2], this.sprite.getFrameBounds(0)[3], viewX, viewY, Game.cameraX, Game.cameraY);
    }

    public final boolean isPlayerNear() {
        // The trigger is the role's 20x13 foot box meeting the roaming rectangle, not a distance
        // from the monster.
        return GameUtil.overlaps(Game.roles[0].x - 10, Game.roles[0].y - 10, 20, 13, this.rangeX, this.rangeY, this.rangeWidth, this.rangeHeight);
    }

    // Picks a random point inside the roaming area and faces it
    private void aimAtTarget() {
        int offsetX = GameUtil.randomInt(this.rangeWidth + 1);
        int offsetY = GameUtil.randomInt(this.rangeHeight + 1);
        // Targets are offsets from the rectangle's top-left corner.
        this.targetX = this.rangeX + offsetX;
        this.targetY = this.rangeY + offsetY;
        if (Math.abs(this.x - this.targetX) > Math.abs(this.y - this.targetY)) {
            if (this.x > this.targetX) {
                this.setDirection(5);
            } else {
                this.setDirection(7);
            }
        } else if (this.y > this.targetY) {
            this.setDirection(3);
        } else {
            this.setDirection(1);
        }
    }

    private void setDirection(int direction) {
        this.direction = direction;
        // Changing direction restarts the frame counter at 0.
        this.frame = 0;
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
