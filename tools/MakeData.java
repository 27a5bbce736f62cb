import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.TreeSet;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

/**
 * Writes the game's binary data files into src/main/resources: the tables, the zones, the
 * placeholder art (blank images of the sizes the code draws), the tune and the matrix font.
 * Run from the project root: java tools/MakeData.java
 * The font needs Debian's fonts-wqy-zenhei.
 */
public class MakeData {
    static final String OUT = "src/main/resources";
    static final TreeSet<Character> chars = new TreeSet<>();

    public static void main(String[] args) throws Exception {
        tables();
        art();
        tune();
        font();
    }

    // ---- tables ----

    static void tables() throws IOException {
        for (int type = 1; type <= 4; type++) {
            DataOutputStream d = out("/bin/role" + type + ".bin");
            d.writeByte(type);
            d.writeUTF(new String[] { "", "云飞", "青儿", "莫言", "石头" }[type]);
            d.writeInt(190);   // hp
            d.writeInt(28);    // mp
            d.writeInt(0);
            d.writeInt(122);   // attack
            d.writeByte(10);   // strength
            d.writeByte(5);    // move
            d.writeByte(10);   // dexterity
            d.writeInt(10);    // vitality
            d.writeByte(0);
            for (int slot = 0; slot < 5; slot++) {
                d.writeByte(0);
            }
            d.close();
        }
        DataOutputStream d = out("/bin/goods.bin");
        for (int id = 1; id <= 16; id++) {
            d.writeByte(id);                       // kind (the id)
            d.writeUTF("药品" + id);
            d.writeUTF("恢复生命");
            d.writeByte(id <= 11 ? id : 1);        // category: the effect in the item menu
            d.writeInt(100);                       // amount healed
            d.writeInt(20);                        // qi restored
            d.writeInt(10 * id);                   // price
            d.writeByte(id % 2);                   // icon
        }
        d.close();
        d = out("/bin/skill.bin");
        for (int id = 1; id <= 36; id++) {
            d.writeByte(id);
            d.writeUTF("技能" + id);
            d.writeByte(0);
            d.writeUTF("攻击敌人");
            d.writeInt(10);                        // qi cost
            d.writeByte(1);                        // level
            d.writeInt(0);
            d.writeByte(1);                        // type
            d.writeByte(0);
            d.writeInt(0);
            d.writeByte(0);
            d.writeByte(1);                        // target: one enemy
            d.writeByte(1);                        // rank
        }
        d.close();
        d = out("/bin/enemy.bin");
        for (int id = 1; id <= 18; id++) {
            d.writeByte(id);
            d.writeUTF("妖怪" + id);
            d.writeByte(id);                       // level
            d.writeInt(50 * id);                   // max hp
            d.writeInt(20 + 5 * id);               // attack
            d.writeInt(10);                        // defense
            d.writeInt(5);                         // speed
            d.writeByte(0);
            d.writeByte(0);
            d.writeInt(20 * id);                   // experience
            d.writeInt(id);                        // gold level
            d.writeInt(1);                         // drop: goods 1
            d.writeByte(50);                       // drop chance
            d.writeByte(id);
            for (int i = 0; i < 9; i++) {
                d.writeByte(0);
            }
        }
        d.close();
        // equipment: cost is the slot kind (1 weapon, 2 armour, 3 necklace, 4 ring)
        d = out("/bin/equip.bin");
        for (int id = 1; id <= 25; id++) {
            item(d, id, "装备" + id, "增加攻击", 1 + id % 4, 50 * id, id % 3, 1 + id / 5,
                    new int[] { 5, 10, 1, 1, 0, 0, 10, 5 });
        }
        d.close();
        // materials: 1-4 sold in shops (cost 5), 6-13 shown in the item menu
        d = out("/bin/material.bin");
        for (int id = 1; id <= 13; id++) {
            item(d, id, "材料" + id, "炼化用", id <= 4 ? 5 : 0, 30 * id, id % 9, 0, new int[8]);
        }
        d.close();
    }

    static void item(DataOutputStream d, int id, String name, String text, int cost, int price, int tier,
            int level, int[] bonus) throws IOException {
        d.writeByte(id);
        d.writeUTF(name);
        d.writeUTF(text);
        d.writeInt(cost);
        d.writeInt(price);
        d.writeByte(tier);
        d.writeByte(level);
        for (int b : bonus) {
            d.writeInt(b);
        }
    }

    // ---- art ----

    static void art() throws IOException {
        background("/logo/pslogo.png");
        image("/logo/a_4.png", 120, 60);
        for (int i = 0; i < 4; i++) {
            image("/logo/a_" + i + ".png", 40, 20);
        }
        animation("/sp/mainmenu", new int[][] { { 0, 9, 2, 120, 40 } });
        animation("/sp/role", new int[][] { { 1, 9, 4, 24, 40 }, { 2, 9, 4, 24, 40 }, { 3, 9, 4, 24, 40 }, { 4, 9, 4, 24, 40 } });
    }

    /** A black screen-sized image, for what is drawn as the whole background. */
    static void background(String path) throws IOException {
        File file = new File(OUT + path);
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB), "png", file);
    }

    /** A blank (transparent) image. */
    static void image(String path, int width, int height) throws IOException {
        File file = new File(OUT + path);
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", file);
    }

    /** Entries of {id, actions, frames, frame width, frame height}: base.bin and a sheet per id. */
    static void animation(String base, int[][] entries) throws IOException {
        DataOutputStream d = out(base + ".bin");
        for (int[] e : entries) {
            d.writeByte(e[0]);
            d.writeByte(e[1]);
            d.writeByte(e[2]);
            image(base + e[0] + ".png", e[2] * e[3], e[1] * e[4]);
        }
        d.close();
    }

    // ---- the tune: a short MIDI phrase on a loop ----

    static void tune() throws IOException {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        int[] notes = { 60, 64, 67, 72, 67, 64 };
        for (int note : notes) {
            track.write(new byte[] { 0, (byte) 0x90, (byte) note, 0x50, (byte) 0x83, 0x60, (byte) 0x80, (byte) note, 0 });
        }
        track.write(new byte[] { 0, (byte) 0xFF, 0x2F, 0 });
        DataOutputStream d = out("/music/m0.mid");
        d.writeBytes("MThd");
        d.writeInt(6);
        d.writeShort(0);
        d.writeShort(1);
        d.writeShort(480);
        d.writeBytes("MTrk");
        d.writeInt(track.size());
        track.writeTo(d);
        d.close();
    }

    // ---- the matrix font: 12 rows of 16 pixels for each character the game's text uses ----

    static void font() throws IOException {
        for (char c = 32; c < 127; c++) {
            chars.add(c);
        }
        try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
            for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".java"))::iterator) {
                literals(new String(Files.readAllBytes(p), StandardCharsets.UTF_8));
            }
        }
        literals(new String(Files.readAllBytes(Paths.get("tools/MakeData.java")), StandardCharsets.UTF_8));
        chars.remove('\u25A1');
        StringBuilder set = new StringBuilder();
        for (char c : chars) {
            set.append(c);
        }
        set.append('\u25A1'); // the last glyph stands for any character the font lacks
        int rows = 12, columns = 2;
        Font font = new Font("WenQuanYi Zen Hei Sharp", Font.PLAIN, 12);
        DataOutputStream d = out("/bin/font.kdmf");
        d.writeByte(rows);
        d.writeByte(columns);
        d.writeShort(set.length());
        d.writeChars(set.toString());
        d.writeByte(7);   // advance of characters below 127
        d.writeByte(12);  // advance of the others
        d.writeByte(rows);
        for (int i = 0; i < set.length(); i++) {
            BufferedImage glyph = new BufferedImage(columns * 8, rows, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = glyph.createGraphics();
            g.setFont(font);
            g.setColor(Color.WHITE);
            g.drawString(String.valueOf(set.charAt(i)), 0, 10);
            for (int y = 0; y < rows; y++) {
                for (int b = 0; b < columns; b++) {
                    int bits = 0;
                    for (int x = 0; x < 8; x++) {
                        if ((glyph.getRGB(b * 8 + x, y) & 0xFF) > 127) {
                            bits |= 128 >> x;
                        }
                    }
                    d.writeByte(bits);
                }
            }
        }
        d.close();
    }

    /** Adds the characters of the string literals in a source file. */
    static void literals(String source) {
        boolean inString = false;
        for (int i = 0; i < source.length(); i++) {
            char c = source.charAt(i);
            if (c == '"' && source.charAt(i - 1) != '\\' && source.charAt(i - 1) != '\'') {
                inString = !inString;
            } else if (inString && c >= 128) {
                chars.add(c);
            }
        }
    }

    static DataOutputStream out(String path) throws IOException {
        File file = new File(OUT + path);
        file.getParentFile().mkdirs();
        return new DataOutputStream(new FileOutputStream(file));
    }
}
