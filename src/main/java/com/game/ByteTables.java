/*
 * Holds four parallel byte tables of eight entries each, filled in the constructor; entry i of
 * every table belongs to the same record i.
 */
package com.game;

public final class ByteTables
{
    byte[] firstIds;
    byte[] firstCounts;
    byte[] secondIds;
    byte[] secondCounts;
    
    public ByteTables() {
        this.firstIds = new byte[] { 4, 4, 4, 4, 4, 4, 1, 1 };
        this.firstCounts = new byte[] { 5, 5, 5, 1, 1, 1, 2, 2 };
        this.secondIds = new byte[] { 1, 2, 3, 1, 2, 3, 2, 3 };
        this.secondCounts = new byte[] { 2, 2, 2, 2, 2, 2, 2, 2 };
    }
}
