package com.game;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * One zone of the world, and the table of them read from /bin/zone.bin: a byte count, then for
 * each zone byte id, short width, short height, byte saveAllowed, int ground colour, byte script
 * number, byte entry event (jump table index + 1, 0 for none), short start x, short start y, then
 * three lists, each a byte count followed by entries of shorts: people (npc id, x, y, event: the
 * jump table index), monsters (kind, x, y, roaming range x, y, width, height) and exits (x, y,
 * width, height, the zone and the x, y they lead to).
 */
public final class Zone {
    public int id;
    public int width;
    public int height;
    public byte saveAllowed;
    public int color;
    public int script;
    public int entryEvent;
    public int startX;
    public int startY;
    public int[][] people;
    public int[][] monsters;
    public int[][] exits;
    private Zone[] zones;

    /**
     * Each zone read is a fresh object whose own table stays unset, so zones are looked up through
     * this loader.
     */
    public final void load() {
        InputStream in = getClass().getResourceAsStream("/bin/zone.bin");
        DataInputStream data = new DataInputStream(in);
        try {
            zones = new Zone[data.readByte()];
            for (int i = 0; i < zones.length; i++) {
                Zone zone = new Zone();
                zone.id = data.readByte();
                zone.width = data.readShort();
                zone.height = data.readShort();
                zone.saveAllowed = data.readByte();
                zone.color = data.readInt();
                zone.script = data.readByte();
                zone.entryEvent = data.readByte();
                zone.startX = data.readShort();
                zone.startY = data.readShort();
                // People have 4 shorts per entry, monsters and exits 7.
                zone.people = read(data, 4);
                zone.monsters = read(data, 7);
                zone.exits = read(data, 7);
                // Zones are placed by id rather than by file order, so the ids must run from 1 to
                // the count.
                zones[zone.id - 1] = zone;
            }
            in.close();
        } catch (Exception e) {
            // If a read fails, the zones read before the failure stay in the table and the rest
            // stay null.
            e.printStackTrace();
        }
    }

    private static int[][] read(DataInputStream data, int fields) throws java.io.IOException {
        // An empty list gives a zero-length array, not null.
        int[][] list = new int[data.readByte()][fields];
        for (int i = 0; i < list.length; i++) {
            for (int f = 0; f < fields; f++) {
                list[i][f] = data.readShort();
            }
        }
        return list;
    }

    /** Ids are 1-based. */
    public final Zone getZone(int id) {
        return zones[id - 1];
    }
}
