package com.game;

public final class ByteTables
{
    /**
     * The four tables are parallel; an index reads the same entry in each.
     */
    byte[] costTable;
    byte[] cooldownTable;
    byte[] typeTable;
    byte[] weightTable;
    
    public ByteTables() {
        this.costTable = new byte[] { 4, 4, 4, 4, 4, 4, 1, 1 };
        this.cooldownTable = new byte[] { 5, 5, 5, 1, 1, 1, 2, 2 };
        this.typeTable = new byte[] { 1, 2, 3, 1, 2, 3, 2, 3 };
        this.weightTable = new byte[] { 2, 2, 2, 2, 2, 2, 2, 2 };
    }
}
