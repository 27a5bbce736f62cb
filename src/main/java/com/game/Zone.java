package com.game;

/**
 * One zone of the world, and the table of them.
 */
public final class Zone {
    public byte saveAllowed;
    private Zone[] zones;

    /** Ids are 1-based. */
    public final Zone getZone(int id) {
        return zones[id - 1];
    }
}
