/*
 * Builds a flat list of named role nodes from the bundled resource /bin/renwu.bin, one child per
 * record.
 */
package com.game;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class RoleNode {
    String name;
    RoleNode[] children;

    /**
     * Reads 18 records into fresh children and reuses the array if it is present. On a read error
     * the loop stops, later entries keep their old value or null, and the stream is still closed.
     */
    public final void load() {
        if (this.children == null) {
            this.children = new RoleNode[18];
        }

        InputStream is = this.getClass().getResourceAsStream("/bin/renwu.bin");
        DataInputStream dis = new DataInputStream(is);

        try {
            for (int i = 0; i < this.children.length; ++i) {
                this.children[i] = new RoleNode();
                // two leading bytes and the first string of each record are skipped
                dis.readByte();
                dis.readByte();
                dis.readUTF();
                this.children[i].name = dis.readUTF();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
}
