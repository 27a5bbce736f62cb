package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import com.game.Game;
import com.game.GameState;

/**
 * The view over the current zone (its top-left in the world) and the place in the story that a
 * save keeps: the zone and the hero's place in it, the scene, the script register slot, the
 * switches, story variables, the roles' kept places, the quest, and per zone the entry events
 * run, the people gone, the exits closed and the chests opened.
 */
public final class Viewport {
    public int viewX;
    public int viewY;
    public int zoneId = 1;
    public int currentSlot = 1;
    public int heroX;
    public int heroY;
    public int[] savedX = new int[4];
    public int[] savedY = new int[4];
    public byte[] savedFlags = new byte[4];
    public byte[] switches = new byte[128];
    public int[] variables = new int[256];
    public int[] quest = new int[5];
    // per zone: bit 0 entry event run; people gone and exits closed as bits of their own
    private long[] entered = new long[1];
    /**
     * 64 longs give 64 bits per zone for 64 zones. Zone 3, npc 5 is bit 197, which is long 3, bit
     * 5.
     */
    private long[] removed = new long[64];
    private long[] closed = new long[64];
    /**
     * 16 longs hold chests 0 to 1023.
     */
    private long[] opened = new long[16];

    /** Moves the view along an axis (0 across, 1 down) to the place. */
    public final void scrollTo(byte axis, int to) {
        if (axis == 0) {
            viewX = to;
        } else {
            viewY = to;
        }
    }

    /** Moves the view along an axis by speed toward the place. */
    public final void moveTo(byte axis, int to, byte speed) {
        int at = axis == 0 ? viewX : viewY;
        // The step is at least 1 and never passes the target. From 10 to 13 at speed 5 the view
        // moves 3, a speed of 0 or less still moves 1, and at the target the step is 0.
        int step = Math.min(Math.abs(to - at), Math.max(1, speed));
        scrollTo(axis, at + (to > at ? step : -step));
    }

    public final void zoomTo(int x, int y) {
        viewX = x;
        viewY = y;
        System.out.println("set camera");
    }

    /** Keeps the hero's place and facing for the save. */
    public final void save() {
        heroX = Game.roles[0].x;
        heroY = Game.roles[0].y;
    }

    private static boolean bit(long[] bits, int index) {
        // index >> 6 picks the long and index & 63 the bit. 1L keeps the shift in 64 bits, since
        // an int shift would wrap at 32.
        return (bits[index >> 6] & 1L << (index & 63)) != 0;
    }

    private static void set(long[] bits, int index, boolean on) {
        if (on) {
            bits[index >> 6] |= 1L << (index & 63);
        } else {
            bits[index >> 6] &= ~(1L << (index & 63));
        }
    }

    public final boolean isEntered(int zone) {
        return bit(entered, zone);
    }

    public final void setEntered(int zone) {
        set(entered, zone, true);
    }

    public final boolean isRemoved(int zone, int npcId) {
        return bit(removed, zone * 64 + npcId);
    }

    public final void setRemoved(int zone, int npcId) {
        set(removed, zone * 64 + npcId, true);
    }

    public final boolean isClosed(int zone, int exit) {
        return bit(closed, zone * 64 + exit);
    }

    public final void setClosed(int zone, int exit, boolean on) {
        set(closed, zone * 64 + exit, on);
    }

    public final boolean isOpened(int chest) {
        return bit(opened, chest);
    }

    public final void setOpened(int chest) {
        set(opened, chest, true);
    }

    /**
     * The layout has a fixed size with no lengths written: 14 ints, 132 bytes, 261 ints and 145
     * longs, 2392 bytes in all. Changing any array size or the order changes the format.
     */
    public final byte[] toBytes() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeInt(zoneId);
            out.writeInt(heroX);
            out.writeInt(heroY);
            out.writeInt(GameState.playerDirection);
            out.writeInt(GameState.currentScene);
            out.writeInt(currentSlot);
            for (int i = 0; i < 4; i++) {
                out.writeInt(savedX[i]);
                out.writeInt(savedY[i]);
            }
            out.write(savedFlags);
            out.write(switches);
            write(out, variables);
            write(out, quest);
            write(out, entered);
            write(out, removed);
            write(out, closed);
            write(out, opened);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bytes.toByteArray();
    }

    /**
     * Reads in exactly the order toBytes writes. If the data runs short, the fields after the
     * break keep their earlier values.
     */
    public final void load(byte[] data) {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        try {
            zoneId = in.readInt();
            heroX = in.readInt();
            heroY = in.readInt();
            GameState.playerDirection = in.readInt();
            GameState.currentScene = in.readInt();
            currentSlot = in.readInt();
            for (int i = 0; i < 4; i++) {
                savedX[i] = in.readInt();
                savedY[i] = in.readInt();
            }
            in.readFully(savedFlags);
            in.readFully(switches);
            read(in, variables);
            read(in, quest);
            read(in, entered);
            read(in, removed);
            read(in, closed);
            read(in, opened);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void write(DataOutputStream out, int[] values) throws IOException {
        for (int i = 0; i < values.length; i++) {
            out.writeInt(values[i]);
        }
    }

    private static void write(DataOutputStream out, long[] values) throws IOException {
        for (int i = 0; i < values.length; i++) {
            out.writeLong(values[i]);
        }
    }

    private static void read(DataInputStream in, int[] values) throws IOException {
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readInt();
        }
    }

    private static void read(DataInputStream in, long[] values) throws IOException {
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readLong();
        }
    }
}
