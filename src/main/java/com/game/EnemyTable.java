/*
 * Loads a fixed table of 18 enemy records from /bin/enemy.bin and returns them by 1-based index.
 * load() must run before getEnemy(), which reads the array it fills.
 */
package com.game;

import java.io.DataInputStream;
import java.io.InputStream;

public final class EnemyTable {
  private Enemy[] enemies;

  /**
   * A repeated call keeps the array but replaces each entry with a new Enemy.
   */
  public final void load() {
    if (this.enemies == null) {
      this.enemies = new Enemy[18];
    }
    InputStream in = this.getClass().getResourceAsStream("/bin/enemy.bin");
    DataInputStream stream = new DataInputStream(in);

    // Fields are read in file order with no header, so the reads must match the resource layout,
    // and hp starts equal to maxHp. An exception in one record is printed, and the loop goes on
    // with the stream where it stopped.
    for(int i = 0; i < this.enemies.length; ++i) {
      try {
        this.enemies[i] = new Enemy();
        (this.enemies[i]).kind = stream.readByte();
        (this.enemies[i]).name = stream.readUTF();
        (this.enemies[i]).level = stream.readByte();
        (this.enemies[i]).maxHp = stream.readInt();
        (this.enemies[i]).attack = stream.readInt();
        (this.enemies[i]).defense = stream.readInt();
        (this.enemies[i]).speed = stream.readInt();
        (this.enemies[i]).element = stream.readByte();
        (this.enemies[i]).behavior = stream.readByte();
        (this.enemies[i]).exp = stream.readInt();
        (this.enemies[i]).gold = stream.readInt();
        (this.enemies[i]).dropItem = stream.readInt();
        (this.enemies[i]).dropRate = stream.readByte();
        (this.enemies[i]).imageId = stream.readByte();
        (this.enemies[i]).hitRate = stream.readByte();
        (this.enemies[i]).evadeRate = stream.readByte();
        (this.enemies[i]).critRate = stream.readByte();
        (this.enemies[i]).fireResist = stream.readByte();
        (this.enemies[i]).iceResist = stream.readByte();
        (this.enemies[i]).thunderResist = stream.readByte();
        (this.enemies[i]).poisonResist = stream.readByte();
        (this.enemies[i]).sleepResist = stream.readByte();
        (this.enemies[i]).stunResist = stream.readByte();
        (this.enemies[i]).hp = (this.enemies[i]).maxHp;
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    try {
      in.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Index 1 returns the first record, so valid indexes run from 1 to 18.
   */
  public final Enemy getEnemy(int index) {
    return this.enemies[index - 1];
  }
}
