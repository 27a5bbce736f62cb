/*
 * A playable role that loads its starting stats and equipment slot ids from a per-type binary
 * resource, then derives its combat numbers from level, progression counters and equipment.
 * applyEquipment is the central step: it resolves the five slot ids through Game.itemTable, sums
 * the bonuses of the first four items, calls recalcStats for the base values, and then sets max hp
 * and mp, attack, defence, damage range and move speed. levelUp and update both end in that chain,
 * so callers change level, slots or counters first and call one of them afterwards. Drawing
 * switches between the map animation and the battle sprite by GameState.state and the attacking
 * flag, and the battle path resets GameState.battleStep when a non-ready action ends.
 */
package com.game;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

import unnamed.Animation;

public final class Role extends Fighter implements Actor
{
    public int level;
    public int experience;
    /**
     * Experience needed for the next level, 10 + 40 × level, set by recalcStats and levelUp; e.g.
     * 50 at level 1, 410 at level 10.
     */
    public int nextLevelExp;
    /**
     * Base of the damage range before item min/max bonuses; the constructor reads two ints into it
     * and keeps the second, and recalcStats replaces it.
     */
    public int baseAtk;
    /**
     * Strength plus the summed item attackBonus, set by applyEquipment; getAttack multiplies it up
     * while boosted.
     */
    public int attack;
    public int agility;
    public int mode;
    public int frame;
    public byte equipSlot0;
    public byte equipSlot1;
    public byte equipSlot2;
    public byte equipSlot3;
    public byte equipSlot4;
    /**
     * Four skill ids picked by levelUp from type and level; 0 marks an empty entry, and the
     * constructor starts with all four empty.
     */
    public byte[] skillOrder;
    public int tempo;
    public boolean visible;
    public boolean boosted;
    public boolean locked;
    EffectList effects;
    public boolean hidden;
    /**
     * Item records for the five slots, index i matching equipSlot i; an entry is null where its
     * slot id is 0.
     */
    public RoleInfo[] equipment;
    /**
     * baseHp and baseMp come from the role file but are overwritten by recalcStats; strength,
     * dexterity and vitality keep their file values and only gain item bonuses on top.
     */
    private int baseHp;
    private int baseMp;
    private int strength;
    private int dexterity;
    private int vitality;
    /**
     * Move speed before item bonuses; applyEquipment adds moveBonus to it.
     */
    private byte moveBase;
    public boolean attacking;
    /**
     * False while a battle action plays; draw sets it back to true once the sprite finishes that
     * action.
     */
    public boolean ready;
    public byte prestige;
    public byte rebirthCount;
    public byte tier;
    public byte rank;
    public byte stars;
    /**
     * Cached rectangle reused by getHitbox, created on its first call.
     */
    private Rect hitbox;
    public int cooldown;
    /**
     * Item bonus sums, zeroed and re-summed by every applyEquipment, so they never pile up across
     * calls.
     */
    private int hpBonus;
    private int mpBonus;
    private int atkBonus;
    private int defBonus;
    private int minAtkBonus;
    private int maxAtkBonus;
    private int agiBonus;
    private byte moveBonus;
    /**
     * Multiplier used by getAttack while boosted; the constructor sets 30.
     */
    private byte boostRatio;
    public Animation mapAnimation;
    public Inventory inventory;
    public int money;
    /**
     * Created in the field initialiser with this role, which runs before the constructor body.
     */
    public Motion motion = new Motion(this);
    public boolean selectedFlag;
    /**
     * Set by recalcStats to 5 + 5 × stars; e.g. stars 2 gives 15.
     */
    public int attackBonus;
    public int accuracy;
    public int critPercent;
    public int tempAttack;
    /**
     * Each count adds 200 to baseAtk in recalcStats.
     */
    public int attackBoostCount;
    public boolean acted;
    public int repeatCount;

    /**
     * id selects the map animation and the /bin/role<id>.bin stats file; the type byte read from
     * the file then replaces id as this.type.
     */
    public Role(final int id, final int x, final int y) {
        this.visible = true;
        this.attacking = false;
        this.ready = true;
        this.prestige = 0;
        this.rebirthCount = 0;
        this.tier = 0;
        this.rank = 0;
        this.stars = 0;
        this.boostRatio = 30;
        this.type = (byte)id;
        this.x = x;
        this.y = y;
        this.mapAnimation = GameUtil.loadAnimation("/sp/role", (byte)id);
        this.skillOrder = new byte[4];
        this.effects = new EffectList();
        this.equipment = new RoleInfo[5];
        Role role = this;
        // role.type still holds id here, so the file name follows the constructor argument.
        InputStream resourceAsStream = this.getClass().getResourceAsStream("/bin/role" + role.type + ".bin");
        final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
        try {
            // Read order in the file: type, name, hp int, mp int, two ints into baseAtk, strength,
            // move, dexterity, vitality int, one ignored byte, then five slot bytes.
            role.type = dataInputStream.readByte();
            role.name = dataInputStream.readUTF();
            role.baseHp = dataInputStream.readInt();
            role.baseMp = dataInputStream.readInt();
            role.baseAtk = dataInputStream.readInt();
            role.baseAtk = dataInputStream.readInt();
            role.strength = dataInputStream.readByte();
            role.moveBase = dataInputStream.readByte();
            role.dexterity = dataInputStream.readByte();
            role.vitality = dataInputStream.readInt();
            // This byte is read only to step past it so the five slot bytes line up.
            dataInputStream.readByte();
            role.equipSlot0 = dataInputStream.readByte();
            role.equipSlot1 = dataInputStream.readByte();
            role.equipSlot2 = dataInputStream.readByte();
            role.equipSlot3 = dataInputStream.readByte();
            role.equipSlot4 = dataInputStream.readByte();
            // Type 1 ignores the first four slots from the file and uses fixed equipment; its fifth
            // slot keeps the file value.
            if (role.type == 1) {
                role.equipSlot0 = 1;
                role.equipSlot1 = 4;
                role.equipSlot2 = 5;
                role.equipSlot3 = 6;
                // Each of types 1 to 4 starts at level 1 with hp and mp at the file's base values
                // and no experience; any other type keeps 0 for level, hp and mp.
                role.level = 1;
                role.mode = 0;
                role.hp = role.baseHp;
                System.out.println("hp3=" + role.hp);
                role.mp = role.baseMp;
                System.out.println("mp3=" + role.mp);
                role.experience = 0;
            }
            if (role.type == 2) {
                role.level = 1;
                role.hp = role.baseHp;
                role.mp = role.baseMp;
                role.experience = 0;
            }
            if (role.type == 3) {
                role.level = 1;
                role.hp = role.baseHp;
                role.mp = role.baseMp;
                role.experience = 0;
            }
            if (role.type == 4) {
                role.level = 1;
                role.hp = role.baseHp;
                role.mp = role.baseMp;
                role.experience = 0;
            }
            // Placeholder speed until applyEquipment sets moveBase + moveBonus; it is only reached
            // when every read above succeeded.
            role.moveSpeed = 5;
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        try {
            // The close sits in its own try after the reading block, so it still runs after an
            // IOException while reading.
            resourceAsStream.close();
        }
        catch (Exception e2) {
            e2.printStackTrace();
        }
        this.boosted = false;
    }

    /**
     * Returns one shared Rect, 20 wide and 13 high, whose top-left sits 10 px left of and above
     * the role position; e.g. at (50, 40) it is (40, 30, 20, 13). A caller holding it sees it
     * change on the next call.
     */
    public final Rect getHitbox() {
        if (this.hitbox == null) {
            this.hitbox = new Rect(this.x - 10, this.y - 10, 20, 13);
        }
        else {
            this.hitbox.x = this.x - 10;
            this.hitbox.y = this.y - 10;
            this.hitbox.height = 13;
            this.hitbox.width = 20;
        }
        return this.hitbox;
    }

    public final void move(final int dx, final int dy) {
        this.x += dx;
        this.y += dy;
    }

    public final int getX() {
        return this.x;
    }

    public final int getY() {
        return this.y;
    }

    /**
     * offsetX and offsetY are subtracted from the world position to get screen coordinates for
     * both sprites.
     */
    public final void draw(final Graphics graphics, final int offsetX, final int offsetY) {
        // Outside state 7 the map sprite is drawn unless attacking; otherwise the battle sprite is
        // used.
        if (GameState.state != 7 && !this.attacking) {
            if (this.visible) {
                this.mapAnimation.setPosition(this.x - offsetX, this.y - offsetY);
                this.mapAnimation.paint(graphics);
                // Advanced after painting, so the next draw shows the following frame.
                this.mapAnimation.update();
            }
            return;
        }
        // During sprite actions 3, 4 and 5 the sprite is not repositioned here and no shadow is
        // drawn; its position stays as last set.
        if (this.sprite.getAction() != 3 && this.sprite.getAction() != 4 && this.sprite.getAction() != 5) {
            this.sprite.setPosition(this.x - offsetX, this.y - offsetY);
            // Anchor 33 is Graphics.HCENTER | Graphics.BOTTOM, so the shadow is centred on x with
            // its bottom edge 8 px below y.
            graphics.drawImage(GameState.shadowImage, this.x - offsetX, this.y - offsetY + 8, 33);
        }
        this.sprite.paint(graphics);
        this.sprite.update();
        // A finished non-ready action sends the sprite back to action 0, marks the role ready and
        // resets GameState.battleStep to 0, which lets the battle continue.
        if (!this.ready) {
            final Role role = this;
            if (this.sprite.isFinished()) {
                this.sprite.setAction(0);
                this.ready = true;
                GameState.battleStep = 0;
            }
        }
    }

    /**
     * Refreshes derived stats; applyEquipment also runs recalcStats, after summing item bonuses,
     * and its results are the ones left in place.
     */
    public final void update() {
        this.recalcStats();
        this.applyEquipment();
    }

    /**
     * Sets base values from level, rebirthCount, prestige, stars and the lasting medicines
     * (attackBoostCount, rank); type 1 at level 1 gives hp 190, mp 28, atk 122.
     */
    private void recalcStats() {
        if (this.type == 1) {
            // For every type rebirthCount adds 500 hp, rank 150 mp, prestige 400 and
            // attackBoostCount 200 attack; e.g. type 2 at level 5 gets hp 110 + 45 × 4 = 290 and
            // mp 35 + 5 × 4 = 55.
            this.baseHp = 190 + 180 * (this.level - 1) + this.rebirthCount * 500;
            this.baseMp = 28 + 5 * (this.level - 1) + this.rank * 150;
            this.attackBonus = 5 + this.stars * 5;
            this.baseAtk = 106 + (this.level << 4) + this.prestige * 400 + this.attackBoostCount * 200;
        }
        else if (this.type == 2) {
            this.baseHp = 110 + 45 * (this.level - 1) + this.rebirthCount * 500;
            this.baseMp = 35 + 5 * (this.level - 1) + this.rank * 150;
            this.attackBonus = 5 + this.stars * 5;
            this.baseAtk = 125 + 15 * (this.level - 1) + this.prestige * 400 + this.attackBoostCount * 200;
        }
        else if (this.type == 3) {
            this.baseHp = 90 + 30 * (this.level - 1) + this.rebirthCount * 500;
            this.baseMp = 70 + 10 * (this.level - 1) + this.rank * 150;
            this.attackBonus = 5 + this.stars * 5;
            this.baseAtk = 210 + 20 * this.level + this.prestige * 400 + this.attackBoostCount * 200;
        }
        else if (this.type == 4) {
            this.baseHp = 135 + 60 * (this.level - 1) + this.rebirthCount * 500;
            this.baseAtk = 73 + 15 * (this.level - 1) + this.prestige * 400 + this.attackBoostCount * 200;
            this.baseMp = 56 + 6 * (this.level - 1) + this.rank * 150;
            this.attackBonus = 5 + this.stars * 5;
        }
        // Any type other than 1 to 4 keeps its current base values and only gets this value.
        this.nextLevelExp = 10 + 40 * this.level;
    }

    /**
     * Does not change level itself; the caller raises level first. Adds per-type growth, refills
     * hp and mp, picks skills, then ends in applyEquipment, which recomputes maxHp, maxMp, baseAtk
     * and the damage range from recalcStats and item bonuses.
     */
    public final void levelUp() {
        if (this.type == 1) {
            // Here rebirthCount adds 400 hp per level; e.g. type 1 with rebirthCount 1 gains 180 +
            // 400 = 580.
            this.maxHp += 180 + this.rebirthCount * 400;
            this.maxMp += 5;
            this.minDamage += 15;
            this.maxDamage += 18;
            this.baseAtk = 106 + (this.level << 4) + this.prestige * 400;
        }
        else if (this.type == 2) {
            this.maxHp += 45 + this.rebirthCount * 400;
            this.maxMp += 5;
            this.minDamage += 13;
            this.maxDamage += 25;
            this.baseAtk = 134 + 19 * this.level + this.prestige * 400;
        }
        else if (this.type == 3) {
            this.maxHp += 30 + this.rebirthCount * 400;
            this.maxMp += 10;
            this.minDamage += 5;
            this.maxDamage += 10;
            this.baseAtk = 66 + this.level * 9 + this.prestige * 400;
        }
        else if (this.type == 4) {
            this.maxHp += 60 + this.rebirthCount * 400;
            this.maxMp += 6;
            this.minDamage += 11;
            this.maxDamage += 16;
            this.baseAtk = 73 + this.level * 14 + this.prestige * 400;
        }
        this.nextLevelExp = 10 + 40 * this.level;
        this.hp = this.maxHp;
        this.mp = this.maxMp;
        // Unlike applyEquipment, only minAtkBonus decides here, so a max bonus alone is ignored until
        // applyEquipment runs.
        if (this.minAtkBonus > 0) {
            this.minDamage = this.baseAtk + this.minAtkBonus;
            this.maxDamage = this.baseAtk + this.maxAtkBonus;
        }
        else {
            this.minDamage = this.baseAtk;
            this.maxDamage = this.baseAtk + 10;
        }
        // Skills unlocked by level, per role type; unused entries stay 0
        switch (this.type) {
            case 1: {
                // Types 1 and 2 share the same level boundaries up to 20; e.g. type 1 at level 12
                // fails the < 5 and < 11 tests and gets {1, 4, 7, 0}.
                if (this.level >= 1 && this.level < 5) {
                    this.skillOrder = new byte[] { 1, 0, 0, 0 };
                    break;
                }
                if (this.level < 11) {
                    this.skillOrder = new byte[] { 1, 4, 0, 0 };
                    break;
                }
                if (this.level < 15) {
                    this.skillOrder = new byte[] { 1, 4, 7, 0 };
                    break;
                }
                if (this.level < 16) {
                    this.skillOrder = new byte[] { 1, 4, 7, 10 };
                    break;
                }
                if (this.level < 18) {
                    this.skillOrder = new byte[] { 1, 5, 7, 10 };
                    break;
                }
                if (this.level < 20) {
                    this.skillOrder = new byte[] { 2, 5, 7, 10 };
                    break;
                }
                if (this.level < 23) {
                    this.skillOrder = new byte[] { 2, 5, 7, 11 };
                    break;
                }
                if (this.level < 26) {
                    this.skillOrder = new byte[] { 2, 5, 8, 11 };
                    break;
                }
                if (this.level < 28) {
                    this.skillOrder = new byte[] { 3, 6, 8, 11 };
                    break;
                }
                if (this.level < 30) {
                    this.skillOrder = new byte[] { 3, 6, 9, 11 };
                    break;
                }
                this.skillOrder = new byte[] { 3, 6, 9, 12 };
                break;
            }
            case 2: {
                // Example: type 2 at level 23 passes first the < 24 test and gets {14, 17, 20,
                // 23}; level 30 and above gets the last set.
                if (this.level >= 1 && this.level < 5) {
                    this.skillOrder = new byte[] { 13, 0, 0, 0 };
                    break;
                }
                if (this.level < 11) {
                    this.skillOrder = new byte[] { 13, 16, 0, 0 };
                    break;
                }
                if (this.level < 15) {
                    this.skillOrder = new byte[] { 13, 16, 19, 0 };
                    break;
                }
                if (this.level < 16) {
                    this.skillOrder = new byte[] { 13, 16, 19, 22 };
                    break;
                }
                if (this.level < 18) {
                    this.skillOrder = new byte[] { 13, 17, 19, 22 };
                    break;
                }
                if (this.level < 20) {
                    this.skillOrder = new byte[] { 14, 17, 19, 22 };
                    break;
                }
                if (this.level < 23) {
                    this.skillOrder = new byte[] { 14, 17, 20, 22 };
                    break;
                }
                if (this.level < 24) {
                    this.skillOrder = new byte[] { 14, 17, 20, 23 };
                    break;
                }
                if (this.level < 26) {
                    this.skillOrder = new byte[] { 14, 18, 20, 23 };
                    break;
                }
                if (this.level < 28) {
                    this.skillOrder = new byte[] { 15, 18, 20, 23 };
                    break;
                }
                if (this.level < 30) {
                    this.skillOrder = new byte[] { 15, 18, 21, 23 };
                    break;
                }
                this.skillOrder = new byte[] { 15, 18, 21, 24 };
                break;
            }
            case 3: {
                // Type 3 keeps one skill until level 8; e.g. level 9 gets {25, 28, 0, 0}.
                if (this.level >= 1 && this.level < 8) {
                    this.skillOrder = new byte[] { 25, 0, 0, 0 };
                    break;
                }
                if (this.level < 11) {
                    this.skillOrder = new byte[] { 25, 28, 0, 0 };
                    break;
                }
                if (this.level < 14) {
                    this.skillOrder = new byte[] { 25, 28, 31, 0 };
                    break;
                }
                if (this.level < 16) {
                    this.skillOrder = new byte[] { 25, 28, 31, 34 };
                    break;
                }
                if (this.level < 18) {
                    this.skillOrder = new byte[] { 26, 28, 31, 34 };
                    break;
                }
                if (this.level < 20) {
                    this.skillOrder = new byte[] { 26, 29, 31, 34 };
                    break;
                }
                if (this.level < 23) {
                    this.skillOrder = new byte[] { 26, 29, 32, 34 };
                    break;
                }
                if (this.level < 24) {
                    this.skillOrder = new byte[] { 26, 29, 32, 35 };
                    break;
                }
                if (this.level < 26) {
                    this.skillOrder = new byte[] { 27, 29, 32, 35 };
                    break;
                }
                if (this.level < 28) {
                    this.skillOrder = new byte[] { 27, 30, 32, 35 };
                    break;
                }
                if (this.level < 30) {
                    this.skillOrder = new byte[] { 27, 30, 33, 35 };
                    break;
                }
                this.skillOrder = new byte[] { 27, 30, 33, 36 };
                break;
            }
            // Type 4 and any other type keep their current skillOrder.
            default: {
                break;
            }
        }
        // Runs last so the item bonuses and recalcStats values replace the hp, mp and damage
        // numbers set above.
        this.applyEquipment();
    }

    public final void applyEquipment() {
        // Slot id 0 means empty; any other id, negative ones included, is looked up in
        // Game.itemTable.
        if (this.equipSlot0 != 0) {
            this.equipment[0] = Game.itemTable.getItem(this.equipSlot0);
        }
        else {
            this.equipment[0] = null;
        }
        if (this.equipSlot1 != 0) {
            this.equipment[1] = Game.itemTable.getItem(this.equipSlot1);
        }
        else {
            this.equipment[1] = null;
        }
        if (this.equipSlot2 != 0) {
            this.equipment[2] = Game.itemTable.getItem(this.equipSlot2);
        }
        else {
            this.equipment[2] = null;
        }
        if (this.equipSlot3 != 0) {
            this.equipment[3] = Game.itemTable.getItem(this.equipSlot3);
        }
        else {
            this.equipment[3] = null;
        }
        if (this.equipSlot4 != 0) {
            this.equipment[4] = Game.itemTable.getItem(this.equipSlot4);
        }
        else {
            this.equipment[4] = null;
        }
        this.hpBonus = 0;
        this.mpBonus = 0;
        this.minAtkBonus = 0;
        this.maxAtkBonus = 0;
        this.atkBonus = 0;
        this.defBonus = 0;
        this.moveBonus = 0;
        this.agiBonus = 0;
        // Only the first four slots contribute stat bonuses
        this.addItemBonuses(this.equipSlot0);
        this.addItemBonuses(this.equipSlot1);
        this.addItemBonuses(this.equipSlot2);
        this.addItemBonuses(this.equipSlot3);
        // Recalculating here also sets the armour break (attackBonus) from stars.
        this.recalcStats();
        this.maxHp = this.baseHp + this.hpBonus;
        this.maxMp = this.baseMp + this.mpBonus;
        // hp and mp are raised to the new maxima only when at least at their base values, so a
        // wounded role is not healed; e.g. baseHp 190 with hpBonus 20: hp 190 becomes 210, hp 100
        // stays 100.
        if (this.hp >= this.baseHp) {
            this.hp = this.maxHp;
        }
        if (this.mp >= this.baseMp) {
            this.mp = this.maxMp;
        }
        this.attack = this.strength + this.atkBonus;
        this.totalDexterity = this.dexterity + this.agiBonus;
        this.totalVitality = this.vitality + this.defBonus;
        // Either bonus being positive switches to the item range; e.g. baseAtk 122 with min 5 and
        // max 12 gives 127 to 134, and with no bonuses 122 to 132.
        if (this.minAtkBonus > 0 || this.maxAtkBonus > 0) {
            this.minDamage = this.baseAtk + this.minAtkBonus;
            this.maxDamage = this.baseAtk + this.maxAtkBonus;
        }
        else {
            this.minDamage = this.baseAtk;
            this.maxDamage = this.baseAtk + 10;
        }
        this.moveSpeed = this.moveBase + this.moveBonus;
    }

    /**
     * Adds the bonuses of one item, looking the item up in Game.itemTable for each field.
     */
    private void addItemBonuses(final byte id) {
        if (id > 0) {
            this.minAtkBonus += Game.itemTable.getItem(id).minAttackBonus;
            this.maxAtkBonus += Game.itemTable.getItem(id).maxAttackBonus;
            this.atkBonus += Game.itemTable.getItem(id).attackBonus;
            this.defBonus += Game.itemTable.getItem(id).defenseBonus;
            this.moveBonus += Game.itemTable.getItem(id).moveBonus;
            this.agiBonus += Game.itemTable.getItem(id).agilityBonus;
            this.hpBonus += Game.itemTable.getItem(id).hpBonus;
            this.mpBonus += Game.itemTable.getItem(id).mpBonus;
        }
    }

    public final boolean isDead() {
        if (this.hp <= 0) {
            return true;
        }
        return false;
    }

    /**
     * Picks the action that shows the role's state: 8 at exactly 0 hp, 7 below 50, else 0.
     */
    public final void showStatusAction() {
        if (this.hp == 0) {
            this.sprite.setAction(8);
        }
        else if (this.hp > 0 && this.hp < 50) {
            this.sprite.setAction(7);
        }
        else {
            this.sprite.setAction(0);
        }
    }

    public final int rollDamage() {
        // The spread comes from the damage range set in applyEquipment or levelUp.
        final int roll = GameUtil.randomInt(this.maxDamage - this.minDamage);
        return this.minDamage + roll;
    }

    public final int getDefense() {
        return this.totalVitality;
    }

    /**
     * While boosted the result is attack + attack × boostRatio; with the constructor's 30 that is
     * 31 times attack, e.g. 12 gives 372.
     */
    public final int getAttack() {
        if (this.boosted) {
            return this.attack + this.attack * this.boostRatio;
        }
        return this.attack;
    }

    /**
     * Actions 4 and 5 show the map animation flipped; every other action resets the flip, so it
     * never carries over.
     */
    public final void playAnimation(final int action) {
        if (action == 5 || action == 4) {
            this.mapAnimation.setFlip((byte)1);
        }
        else {
            this.mapAnimation.setFlip((byte)0);
        }
        this.mapAnimation.setAction(action);
    }

    public final void setPosition(final int x, final int y) {
        this.x = x;
        this.y = y;
    }
}
