package com.game;

/**
 * The hero's bag: for each category (0 goods, 1 equipment, 2 materials) parallel slots of item id
 * and count; id 0 is an empty slot.
 */
public final class Inventory {
    public byte[][] ids = new byte[3][18];
    public byte[][] counts = new byte[3][18];

    /**
     * Keeps one slot per id. A known id only gains count; otherwise it takes the first empty slot.
     * When all 18 are taken, the item is silently lost.
     */
    private void add(int category, int id) {
        int free = -1;
        for (int i = 0; i < ids[category].length; i++) {
            if (ids[category][i] == id) {
                ++counts[category][i];
                return;
            }
            // Scanning goes on after a free slot is found, because the id may already sit further
            // on.
            if (free < 0 && ids[category][i] == 0) {
                free = i;
            }
        }
        if (free >= 0) {
            ids[category][free] = (byte) id;
            counts[category][free] = 1;
        }
    }

    private void remove(int category, int id) {
        for (int i = 0; i < ids[category].length; i++) {
            if (ids[category][i] == id) {
                // A slot empties when its count reaches zero. An id that is absent changes
                // nothing.
                if (--counts[category][i] <= 0) {
                    counts[category][i] = 0;
                    ids[category][i] = 0;
                }
                return;
            }
        }
    }

    public final void addGoods(int id) {
        add(0, id);
    }

    public final void useItem(int id) {
        remove(0, id);
    }

    public final void stockItem(int id) {
        add(1, id);
    }

    public final void takeItem(int id) {
        remove(1, id);
    }

    public final void addSpecial(int id) {
        add(2, id);
    }

    public final void removeSpecial(int id) {
        remove(2, id);
    }

    private RoleInfo recordAt(int category, int slot) {
        int id = ids[category][slot];
        if (id == 0) {
            return null;
        }
        if (category == 0) {
            return Game.goodsTable.getGoods(id);
        }
        return (category == 1 ? Game.itemTable : Game.materialTable).getItem(id);
    }

    /** The name of what lies in the slot, or null when it is empty. */
    public final String itemAt(int category, int slot) {
        RoleInfo record = recordAt(category, slot);
        return record == null ? null : record.name;
    }

    /** The icon index of what lies in the slot. */
    public final int indexAt(int category, int slot) {
        // The slot must hold an item; an empty slot gives a null record here.
        return recordAt(category, slot).tier;
    }
}
