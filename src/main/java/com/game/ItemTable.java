package com.game;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * A table of item records (equipment, materials) read in order from a file: byte kind, UTF name,
 * UTF description, int cost, int attackPower, byte tier, byte requiredLevel, then the bonuses as
 * ints: min attack, max attack, attack, defense, move, agility, hp, mp.
 */
public final class ItemTable {
    private RoleInfo[] items;

    /**
     * count must match the records in the file, and fields must be read in the file's order. On a
     * read error the trace is printed and the remaining entries stay null.
     */
    public final void load(String path, int count) {
        items = new RoleInfo[count];
        InputStream in = getClass().getResourceAsStream(path);
        DataInputStream stream = new DataInputStream(in);
        try {
            for (int i = 0; i < count; i++) {
                RoleInfo item = new RoleInfo();
                item.kind = stream.readByte();
                item.name = stream.readUTF();
                item.description = stream.readUTF();
                item.cost = stream.readInt();
                item.attackPower = stream.readInt();
                item.tier = stream.readByte();
                item.requiredLevel = stream.readByte();
                item.minAttackBonus = stream.readInt();
                item.maxAttackBonus = stream.readInt();
                item.attackBonus = stream.readInt();
                item.defenseBonus = stream.readInt();
                item.moveBonus = stream.readInt();
                item.agilityBonus = stream.readInt();
                item.hpBonus = stream.readInt();
                item.mpBonus = stream.readInt();
                items[i] = item;
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Ids are 1-based. */
    public final RoleInfo getItem(int id) {
        // Id 1 is items[0]; id 0 or above count throws.
        return items[id - 1];
    }
}
