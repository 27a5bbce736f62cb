/*
 * Data record for one equipment item. Role.applyEquipment stores records from Game.itemTable in
 * its slots, and Role.addItemBonuses sums their bonus fields.
 */
package com.game;

public class RoleInfo
{
    public byte kind;
    public String name;
    public String description;
    public int cost;
    public int attackPower;
    public int duration;
    public int defensePower;
    public byte tier;
    public byte requiredLevel;
    public int minAttackBonus;
    public int maxAttackBonus;
    public int attackBonus;
    public int defenseBonus;
    public int moveBonus;
    public int agilityBonus;
    public int hpBonus;
    public int mpBonus;
}
