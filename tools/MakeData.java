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
    /**
     * ARGB with alpha in the top byte. PANEL's 0xC0 alpha makes panels translucent.
     */
    static final int GREY = 0xFF808080, PANEL = 0xC0203050, ICON = 0xFFA0A0A0, GOLD = 0xFFC0A040;
    /**
     * A sorted set, so each character is stored once and the glyph order does not depend on the
     * order of the files.
     */
    static final TreeSet<Character> chars = new TreeSet<>();

    public static void main(String[] args) throws Exception {
        tables();
        zones();
        scripts();
        art();
        tune();
        font();
    }

    // ---- tables ----

    static void tables() throws IOException {
        for (int type = 1; type <= 4; type++) {
            DataOutputStream d = out("/bin/role" + type + ".bin");
            d.writeByte(type);
            // Index 0 is unused, so a type indexes its name directly.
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
        // goods: the effect (category) of each id; 9 to 16 are what refining makes
        int[] effects = { 1, 3, 9, 10, 2, 4, 1, 9, 5, 6, 7, 8, 11, 1, 3, 9 };
        String[] texts = { "", "按比例恢复生命", "全队恢复生命", "恢复气", "全队恢复气", "攻击力提升200", "生命值上限提升500",
                "等级提升一级", "气值上限提升150", "恢复生命", "按比例恢复气", "永久提升5点破防" };
        DataOutputStream d = out("/bin/goods.bin");
        for (int id = 1; id <= 16; id++) {
            int effect = effects[id - 1];
            d.writeByte(id);                       // kind (the id)
            d.writeUTF(id <= 8 ? "药品" + id : "丹药" + (id - 8));
            d.writeUTF(texts[effect]);
            d.writeByte(effect);
            // Goods 1 has effect 1 and so restores 30 percent; effect 2 restores 80 to the whole
            // party.
            d.writeInt(effect == 9 ? 100 : effect == 2 ? 80 : 30);  // hp restored (a percent for 1)
            d.writeInt(effect == 4 ? 20 : 30);                      // qi restored (a percent for 10)
            // Goods 1 costs 10 and goods 2 costs 20.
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
        // equipment, kind = id: cost and tier pick the slot it fits (1 with the tier of the role
        // kind, 3 with tier 0 or 1, 4 with tier 2); six of each level
        int[][] fits = { { 1, 0 }, { 1, 1 }, { 1, 2 }, { 3, 1 }, { 3, 0 }, { 4, 2 } };
        d = out("/bin/equip.bin");
        for (int id = 1; id <= 25; id++) {
            int[] fit = fits[(id - 1) % 6];
            item(d, id, "装备" + id, "增加攻击与防御", fit[0], 50 * id, fit[1], 1 + (id - 1) / 6,
                    new int[] { 5 * id, 10 * id, 1, 1, 0, 0, 10, 5 });
        }
        d.close();
        // materials: 1-4 sold in shops (cost 5), 6-13 shown in the item menu
        d = out("/bin/material.bin");
        for (int id = 1; id <= 13; id++) {
            // Only materials 1 to 4 have a cost, and the tier is id % 9.
            item(d, id, id < 6 ? "材料" + id : "丹药" + (id - 5), id < 6 ? "炼化用" : "炼化所得", id <= 4 ? 5 : 0, 30 * id, id % 9, 0, new int[8]);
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

    // ---- zones and quests ----

    static void zones() throws IOException {
        DataOutputStream d = out("/bin/zone.bin");
        // The number of zones that follow. It must match the zone calls below.
        d.writeByte(2);
        // the town: saving allowed, the people the events need, the way out on the right
        zone(d, 1, 480, 480, 1, 0x305020, 1, 1, 240, 300,
                new int[][] { { 2, 120, 160, 1 }, { 3, 360, 160, 2 }, { 4, 120, 360, 3 }, { 5, 360, 360, 4 }, { 25, 240, 120, 5 } },
                new int[0][], new int[][] { { 470, 200, 10, 80, 2, 30, 240 } });
        // the field: roaming monsters, no saving, the way back on the left
        zone(d, 2, 640, 480, 0, 0x506020, 2, 1, 30, 240, new int[0][],
                new int[][] { { 1, 300, 150, 250, 100, 100, 100 }, { 2, 450, 300, 400, 250, 120, 100 }, { 3, 200, 380, 150, 330, 100, 80 } },
                new int[][] { { 0, 200, 15, 80, 1, 450, 240 } });
        d.close();
        d = out("/bin/renwu.bin");
        for (int id = 1; id <= 18; id++) {
            d.writeByte(id);
            d.writeByte(0);
            d.writeUTF("任务" + id);
            d.writeUTF(id == 1 ? "到城外的野地打败妖怪" : "继续前进");
        }
        d.close();
    }

    /**
     * Sizes, positions and list values are shorts, so each must fit in -32768 to 32767.
     */
    static void zone(DataOutputStream d, int id, int width, int height, int save, int color, int script, int entry,
            int startX, int startY, int[][] people, int[][] monsters, int[][] exits) throws IOException {
        d.writeByte(id);
        d.writeShort(width);
        d.writeShort(height);
        d.writeByte(save);
        d.writeInt(color);
        d.writeByte(script);
        d.writeByte(entry);
        d.writeShort(startX);
        d.writeShort(startY);
        for (int[][] list : new int[][][] { people, monsters, exits }) {
            // A byte count, so a list longer than 255 entries is cut short.
            d.writeByte(list.length);
            for (int[] entryValues : list) {
                for (int v : entryValues) {
                    d.writeShort(v);
                }
            }
        }
    }

    // ---- scripts: a jump table of 2-byte little-endian offsets, then the opcodes ----

    static void scripts() throws IOException {
        // Six entries: 0 is the opening and 1 to 5 are the fourth column of the town's people.
        Script town = new Script(6);
        town.entry(0); // the opening event of a new game
        town.op(31, "");
        town.op(3, "bibbss", 0, 1, 1, 10, "云飞", "镇上最近不太平，城外出现了妖怪。");
        town.op(47, "iiiii", 1, 2, 300, 150, 0);
        town.op(66, "s", "新任务：到城外的野地打败妖怪");
        town.op(32, "");
        town.op(1, "");
        town.entry(1); // the goods seller
        town.op(3, "bibbss", 1, 2, 0, 10, "药店老板", "客官要买点什么？");
        town.op(22, "bibbbiib", 0, 0, 0, 0, 0, 0, 0, 0);
        town.op(1, "");
        town.entry(2); // the equipment seller
        town.op(3, "bibbss", 1, 3, 0, 10, "铁匠", "上好的兵器和护具！");
        town.op(22, "bibbbiib", 1, 0, 0, 0, 0, 0, 0, 0);
        town.op(1, "");
        town.entry(3); // the companion who joins
        town.op(3, "bibbss", 1, 4, 0, 3, "青儿", "我也想去城外看看，带上我吧！");
        town.op(63, "bb", 2, 1);
        town.op(42, "b", 4);
        town.op(66, "s", "青儿加入了队伍");
        town.op(1, "");
        town.entry(4); // someone who starts a fight
        town.op(3, "bibbss", 1, 5, 0, 10, "武师", "先过我这一关！");
        town.op(20, "b", 1);
        town.op(1, "");
        town.entry(5); // the treasure chest
        town.op(35, "i", 101);
        town.op(1, "");
        // s1 is the file for the town's script number 1, and the field's script 2 is s2.
        town.write("/script/s1.bin");

        Script field = new Script(1);
        field.entry(0); // entering the field
        field.op(66, "s", "城外的野地，小心妖怪！");
        field.op(1, "");
        field.write("/script/s2.bin");
    }

    /** One script being written: the jump table is filled as the entries are marked. */
    static class Script {
        final byte[] table;
        final ByteArrayOutputStream code = new ByteArrayOutputStream();

        Script(int entries) {
            table = new byte[entries * 2];
        }

        /** The next opcodes are entry k: its offset counts from just after its table slot. */
        void entry(int k) {
            // With six entries, entry 0 marked on empty code gets 12 + 0 - 2 = 10.
            int offset = table.length + code.size() - (2 * k + 2);
            table[2 * k] = (byte) offset;
            table[2 * k + 1] = (byte) (offset >> 8);
        }

        /** The opcode and its operands: b a byte, i a little-endian int, s a string. */
        void op(int opcode, String format, Object... operands) throws IOException {
            code.write(opcode);
            for (int i = 0; i < format.length(); i++) {
                switch (format.charAt(i)) {
                    case 'b':
                        code.write((Integer) operands[i]);
                        break;
                    case 'i':
                        int v = (Integer) operands[i];
                        // Little-endian, the order the script reader expects for ints.
                        code.write(new byte[] { (byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24) });
                        break;
                    default:
                        byte[] text = ((String) operands[i]).getBytes(StandardCharsets.UTF_8);
                        // Two-byte length, high byte first. Text longer than 65535 bytes loses the
                        // high part of its length.
                        code.write(text.length >> 8);
                        code.write(text.length);
                        code.write(text);
                        break;
                }
            }
        }

        void write(String path) throws IOException {
            DataOutputStream d = out(path);
            d.write(table);
            code.writeTo(d);
            d.close();
        }
    }

    // ---- art ----

    static void art() throws IOException {
        background("/logo/pslogo.png");
        image("/logo/a_4.png", 120, 60);
        for (int i = 0; i < 4; i++) {
            image("/logo/a_" + i + ".png", 40, 20);
        }
        background("/bg/bg2.png");
        // Blank art in plain colours, so that what is where can be told apart: figures grey,
        // panels a translucent dark blue, icons light grey, markers and bars gold; pictures,
        // effects and digits transparent.
        animation("/sp/mainmenu", 0, 0, 9, 2, 120, 40, 0, 1);
        animation("/sp/role", 1, 4, 9, 2, 20, 32, GREY, 0);
        animation("/sp/hero", 1, 4, 9, 2, 24, 40, GREY, 0);
        animation("/sp/npc", 1, 25, 9, 2, 20, 30, GREY, 0);
        animation("/sp/effect", 0, 0, 10, 2, 24, 24, 0, 0);
        animation("/sp/skill", 1, 4, 5, 4, 48, 48, 0, 1);
        DataOutputStream d = out("/sp/menu.bin");
        // id, actions, frames, frame width and height: the shop's menu (5) shows an entry a frame
        int[][] menus = { { 0, 5, 1, 176, 208 }, { 1, 1, 1, 120, 170 }, { 2, 5, 1, 120, 40 }, { 3, 4, 1, 240, 48 },
                { 5, 1, 3, 176, 208 }, { 6, 1, 1, 176, 208 } };
        for (int[] m : menus) {
            d.writeByte(m[0]);
            d.writeByte(m[1]);
            d.writeByte(m[2]);
            // The anchor byte, which animation() writes in the same place.
            d.writeByte(1);
            image("/sp/menu" + m[0] + ".png", m[2] * m[3], m[1] * m[4], PANEL);
        }
        d.close();
        String[] strips = { "hua", "xs", "bd", "yanhui" };
        for (String name : strips) {
            d = out("/spx/" + name + ".sprite");
            // Four frames, matching the 4 × 24 wide sheet below.
            d.writeByte(4);
            d.close();
            image("/spx/" + name + ".png", 4 * 24, 24);
        }
        image("/mainui/u3.png", 120, 20, PANEL);
        image("/mainui/u4.png", 120, 60, PANEL);
        image("/mainui/shadow.png", 20, 8);
        image("/mainui/marker.png", 24, 12, GOLD);
        for (int i = 0; i < 3; i++) {
            image("/mainui/badge" + i + ".png", 20, 12, GOLD);
        }
        for (int i = 0; i < 2; i++) {
            image("/mainui/frame" + i + ".png", 8, 8, GOLD);
        }
        image("/mainui/num0.png", 60, 7);
        image("/mainui/num1.png", 80, 10);
        image("/mainui/num2.png", 130, 13);
        image("/mainui/num3.png", 130, 13);
        // menu pieces: soft key labels, prompt, cursor, tab header, quantity box, arrow, bar,
        // spare, tab marker, purse
        int[][] pieces = { { 40, 32 }, { 140, 60 }, { 12, 12 }, { 90, 16 }, { 80, 110 }, { 12, 12 }, { 80, 6 }, { 40, 20 }, { 30, 16 }, { 16, 16 } };
        for (int i = 0; i < 10; i++) {
            image("/ui/mu" + i + ".png", pieces[i][0], pieces[i][1], i == 1 || i == 4 ? PANEL : GOLD);
        }
        int[] icons = { 4, 2, 9, 3 };
        for (int i = 0; i < 4; i++) {
            // Each icon is 16 wide, so tb2 holds nine icons in a 144-pixel strip.
            image("/ui/tb" + i + ".png", icons[i] * 16, 16, ICON);
        }
        image("/ui/gang.png", 16, 16, GOLD);
        for (int i = 0; i < 8; i++) {
            image("/zu/zu" + i + ".png", 24, 24, GOLD);
        }
        for (int i = 1; i <= 7; i++) {
            image("/zu/pp" + i + ".png", 4 * 32, 32);
        }
        image("/bg/p1.png", 80, 100);
    }

    /** A uniform image of one colour (alpha in the top byte; 0 is transparent). */
    static void image(String path, int width, int height, int argb) throws IOException {
        File file = new File(OUT + path);
        file.getParentFile().mkdirs();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, argb);
            }
        }
        ImageIO.write(image, "png", file);
    }

    /** A black screen-sized image, for what is drawn as the whole background. */
    static void background(String path) throws IOException {
        File file = new File(OUT + path);
        file.getParentFile().mkdirs();
        // TYPE_INT_RGB has no alpha and starts at zero, which makes the image black. 240 by 320 is
        // the full screen.
        ImageIO.write(new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB), "png", file);
    }

    /** A blank (transparent) image. */
    static void image(String path, int width, int height) throws IOException {
        image(path, width, height, 0);
    }

    /** Ids first..last, each with the same actions, frames and anchor: base.bin and a sheet per id. */
    static void animation(String base, int first, int last, int actions, int frames, int width, int height,
            int argb, int anchor) throws IOException {
        DataOutputStream d = out(base + ".bin");
        for (int id = first; id <= last; id++) {
            d.writeByte(id);
            d.writeByte(actions);
            d.writeByte(frames);
            d.writeByte(anchor);
            // Frames run across and actions run down: a hero sheet is 48 by 360.
            image(base + id + ".png", frames * width, actions * height, argb);
        }
        d.close();
    }

    // ---- the tune: a short MIDI phrase on a loop ----

    static void tune() throws IOException {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        int[] notes = { 60, 64, 67, 72, 67, 64 };
        for (int note : notes) {
            // The delta 0x83 0x60 is a MIDI variable-length number: 3 × 128 + 96 = 480 ticks, one
            // quarter note at the division below.
            track.write(new byte[] { 0, (byte) 0x90, (byte) note, 0x50, (byte) 0x83, 0x60, (byte) 0x80, (byte) note, 0 });
        }
        // Every MIDI track has to close with the end-of-track meta event.
        track.write(new byte[] { 0, (byte) 0xFF, 0x2F, 0 });
        DataOutputStream d = out("/music/m0.mid");
        d.writeBytes("MThd");
        // A header length of 6, format 0, one track, and 480 ticks per quarter note.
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
        // Printable ASCII is always in the font. Only characters of 128 and above are collected
        // from sources.
        for (char c = 32; c < 127; c++) {
            chars.add(c);
        }
        try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
            for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".java"))::iterator) {
                literals(new String(Files.readAllBytes(p), StandardCharsets.UTF_8));
            }
        }
        // This file's own literals are included, since the data it writes carries text.
        literals(new String(Files.readAllBytes(Paths.get("tools/MakeData.java")), StandardCharsets.UTF_8));
        // Removed here so that it appears exactly once, as the last glyph.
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
        // writeChars writes each char as two bytes, high byte first.
        d.writeChars(set.toString());
        d.writeByte(7);   // advance of characters below 127
        d.writeByte(12);  // advance of the others
        d.writeByte(rows);
        for (int i = 0; i < set.length(); i++) {
            // A 16 by 12 glyph, so each row is two bytes and each glyph is 24 bytes. The baseline
            // is y 10.
            BufferedImage glyph = new BufferedImage(columns * 8, rows, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = glyph.createGraphics();
            g.setFont(font);
            g.setColor(Color.WHITE);
            g.drawString(String.valueOf(set.charAt(i)), 0, 10);
            for (int y = 0; y < rows; y++) {
                for (int b = 0; b < columns; b++) {
                    int bits = 0;
                    for (int x = 0; x < 8; x++) {
                        // Only the low colour byte is tested, since white text makes all three
                        // channels equal. Pixel 0 is the high bit.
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
            // A quote after a backslash is escaped. A quote after a single quote is the char
            // literal '"'. Neither opens nor closes a string.
            if (c == '"' && source.charAt(i - 1) != '\\' && source.charAt(i - 1) != '\'') {
                inString = !inString;
            } else if (inString && c >= 128) {
                chars.add(c);
            }
        }
    }

    /**
     * Creates the parent directories. The caller closes the stream.
     */
    static DataOutputStream out(String path) throws IOException {
        File file = new File(OUT + path);
        file.getParentFile().mkdirs();
        return new DataOutputStream(new FileOutputStream(file));
    }
}
