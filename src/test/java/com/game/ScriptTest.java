/*
 * Builds small scripts in the test and runs them the way the map runs a zone's events, then checks
 * what the opcodes did. Each script is a jump table of two-byte little-endian offsets, one per
 * entry, followed by the opcodes. An opcode's operands are single bytes, four-byte little-endian
 * ints, or strings written as a two-byte big-endian length and then UTF-8 bytes. A script is
 * written as a numbered file on the test classpath, set as the current zone's script, started at
 * an entry and given a frame to run.
 */
package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import static com.game.Host.press;
import static com.game.Host.hero;
import org.junit.Before;
import org.junit.Test;

/** Events from small scripts written here, run as the map runs them. */
public class ScriptTest {
    static final int FIRE = -5;
    /**
     * Counter for the script files. save increments it before each write, so every script in one
     * JVM run gets a new file, the first being t51.
     */
    static int number = 50;

    /** A script: the jump table is filled as the entries are marked. */
    static final class Script {
        /**
         * Two bytes per entry, filled in by entry(k) and written ahead of the code.
         */
        final byte[] table;
        final ByteArrayOutputStream code = new ByteArrayOutputStream();

        Script(int entries) {
            table = new byte[entries * 2];
        }

        Script entry(int k) {
            // The offset counts from just after entry k's slot to the current end of the code,
            // with the table's length added because the code follows the table. For example, in
            // Script(3), entry(1) with 8 bytes of code gives 6 + 8 − 4 = 10, and 4 + 10 = 14 is
            // where the code's byte 8 lands in the file.
            int offset = table.length + code.size() - (2 * k + 2);
            // Low byte first, so an offset holds 16 bits.
            table[2 * k] = (byte) offset;
            table[2 * k + 1] = (byte) (offset >> 8);
            return this;
        }

        /** b a byte, i a little-endian int, s a string. */
        Script op(int opcode, String format, Object... operands) {
            // The format has one character per operand, and position i of the format goes with
            // operands[i].
            code.write(opcode);
            for (int i = 0; i < format.length(); i++) {
                if (format.charAt(i) == 'b') {
                    // ByteArrayOutputStream.write keeps only the low 8 bits of the int.
                    code.write((Integer) operands[i]);
                } else if (format.charAt(i) == 'i') {
                    int v = (Integer) operands[i];
                    code.write(v);
                    code.write(v >> 8);
                    code.write(v >> 16);
                    code.write(v >> 24);
                } else {
                    byte[] text = ((String) operands[i]).getBytes(StandardCharsets.UTF_8);
                    // The string's length goes high byte first, the reverse of the ints, and then
                    // come the raw UTF-8 bytes.
                    code.write(text.length >> 8);
                    code.write(text.length);
                    code.write(text, 0, text.length);
                }
            }
            return this;
        }

        /** Writes it where the game reads scripts in the tests and returns its number. */
        int save() throws IOException {
            int n = ++number;
            // target/test-classes is on the test classpath, so the prefix /tscript/t plus the
            // number finds the file as a resource.
            File file = new File("target/test-classes/tscript/t" + n + ".bin");
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(table);
                code.writeTo(out);
            }
            return n;
        }

        /** Runs entry k on the map. */
        void run(int k) throws IOException {
            // The zone's script number selects the file just written. startEvent picks entry k,
            // and one frame runs it until it has to wait.
            GameState.zone.script = save();
            GameState.startEvent(k);
            Host.frames(1);
        }
    }

    @Before
    public void start() {
        // The new game loads with the real scripts, so its opening event comes from /script/s.
        // Only then does the prefix switch to the test scripts.
        Game.resourcePrefix = "/script/s";
        Host.newGame();
        Game.resourcePrefix = "/tscript/t";
    }

    @Test
    public void anEventRunsToItsEndWaitingOutFramesAndLockingTheHero() throws IOException {
        // The test expects op 31 to lock the hero and op 32 to release it, while op 6 with 3 waits
        // out frames. During the wait status is 0 and RIGHT moves nothing, and four more frames
        // bring status 1 and free walking.
        new Script(1).entry(0).op(31, "").op(6, "i", 3).op(32, "").op(1, "").run(0);
        assertEquals(0, GameState.status);
        int x = hero().x;
        press(-4);
        assertEquals("locked while the event runs", x, hero().x);
        Host.frames(4);
        assertEquals(1, GameState.status);
        press(-4);
        assertTrue(hero().x > x);
    }

    @Test
    public void speechShowsOverTheHeroAndPagesTwoLinesAtATime() throws IOException {
        String text = "一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十";
        // Op 3 speaks the long text and op 66 then shows a notice. The first FIRE turns to a
        // second page of the speech, and the second FIRE closes it so the event goes on to screen
        // 6.
        new Script(1).entry(0).op(3, "bibbss", 0, 1, 1, 10, "云飞", text).op(66, "s", "完").op(1, "").run(0);
        assertEquals(2, GameState.screen);
        Host.paint();
        press(FIRE);
        assertEquals("a second page", 2, GameState.screen);
        press(FIRE);
        assertEquals("closed, and the event goes on to its notice", 6, GameState.screen);
    }

    @Test
    public void noticesPagesAndTypingCloseOnFire() throws IOException {
        // Op 5 shows a notice, and op 67 with modes 0 and 1 shows the typewriter page and the full
        // page. The paints between them let the typewriter draw before FIRE closes it, and once
        // all are closed the event ends with status 1.
        new Script(1).entry(0).op(5, "s", "消息").op(67, "bsi", 0, "打字", 0).op(67, "bsi", 1, "全屏", 0).op(1, "").run(0);
        assertEquals(6, GameState.screen);
        press(FIRE);
        Host.frames(1);
        assertEquals("the typewriter", 6, GameState.screen);
        for (int i = 0; i < 6; i++) {
            Host.paint();
        }
        press(FIRE);
        assertEquals("the full page", 6, GameState.screen);
        press(FIRE);
        Host.frames(1);
        assertEquals(1, GameState.status);
    }

    @Test
    public void aChestGivesItsItemOnce() throws IOException {
        // The same chest script runs twice, but the bag ends with a single unit of item 3, so the
        // second run gives nothing more.
        Script chest = new Script(1).entry(0).op(35, "i", 203).op(1, "");
        chest.run(0);
        press(FIRE);
        Host.frames(1);
        chest.run(0);
        press(FIRE);
        Host.frames(1);
        assertEquals(3, hero().inventory.ids[1][0]);
        assertEquals(1, hero().inventory.counts[1][0]);
    }

    @Test
    public void goldAndTheBag() throws IOException {
        new Script(1).entry(0).op(44, "i", 500).op(45, "i", 120).op(112, "b", 20).op(94, "b", 2).op(94, "b", 2)
                .op(46, "b", 2).op(1, "").run(0);
        assertEquals(400, hero().money);
        assertEquals(1, hero().inventory.counts[0][0]);
    }

    @Test
    public void companionsJoinLeadAndLeave() throws IOException {
        // The test expects op 63 with a second operand of 1 to add role 3, which becomes the first
        // of the party and is hidden after the later ops. Op 63 with 0 removes it again, leaving
        // one role and a party of one.
        new Script(1).entry(0).op(63, "bb", 3, 1).op(64, "i", 3).op(71, "bb", 2, 0).op(1, "").run(0);
        assertEquals(2, Game.roles.length);
        assertEquals(3, Game.roles[1].type);
        assertSame(Game.roles[1], Game.party[0]);
        assertFalse(Game.roles[1].visible);
        new Script(1).entry(0).op(63, "bb", 3, 0).op(1, "").run(0);
        assertEquals(1, Game.roles.length);
        assertEquals(1, Game.party.length);
    }

    @Test
    public void ifAndElseFollowTheCurrentScene() throws IOException {
        // scene 2: the first block is skipped, the else block gives 7 gold, the end gives 1 more
        new Script(1).entry(0).op(75, "b", 2).op(76, "b", 1).op(44, "i", 100).op(62, "").op(44, "i", 7).op(39, "")
                .op(44, "i", 1).op(77, "b", 1).op(44, "i", 10).op(39, "").op(78, "b", 1).op(44, "i", 1000).op(39, "")
                .op(79, "b", 2).op(44, "i", 1000).op(39, "").op(1, "").run(0);
        // After the block in the script's comment, op 77 with 1 passes and adds 10, while ops 78
        // with 1 and 79 with 2 both skip their 1000. That gives 7 + 1 + 10 = 18, and the scene set
        // by op 75 stays at 2.
        assertEquals(18, hero().money);
        assertEquals(2, GameState.currentScene);
    }

    @Test
    public void conditionsOnTheBagLevelAndExperience() throws IOException {
        hero().inventory.addGoods(5);
        // Each condition guards one gift of gold whose digit shows whether it ran. 10101 means op
        // 38 on goods 5, op 40 with 1 and op 102 with 0 pass, while op 38 on goods 6, op 40 with
        // 9, op 98 with 5 and op 113 with 1 fail.
        new Script(1).entry(0).op(38, "bbb", 0, 5, 1).op(44, "i", 1).op(39, "").op(38, "bbb", 0, 6, 1).op(44, "i", 10).op(39, "")
                .op(40, "bb", 1, 1).op(44, "i", 100).op(39, "").op(40, "bb", 1, 9).op(44, "i", 1000).op(39, "")
                .op(102, "i", 0).op(44, "i", 10000).op(39, "").op(98, "i", 5).op(44, "i", 100000).op(39, "")
                .op(113, "b", 1).op(44, "i", 1000000).op(39, "").op(1, "").run(0);
        assertEquals(10101, hero().money);
    }

    @Test
    public void registersPickTheEntryOfAnotherScriptAndJumpsSkip() throws IOException {
        // The second script is saved first so that its number can be an operand. Each of its three
        // entries adds a different amount of gold, so the money shows which entry ran.
        int other = new Script(3).entry(0).op(44, "i", 1).op(1, "").entry(1).op(44, "i", 2).op(1, "").entry(2)
                .op(44, "i", 3).op(1, "").save();
        // Op 73 puts 2 in register 1, op 85 jumps past the 1000, and op 72 runs the other script
        // at the entry the register holds. The result is 3 gold, from that script's entry 2.
        new Script(2).entry(0).op(73, "bb", 1, 2).op(85, "b", 1).op(44, "i", 1000).op(1, "").entry(1)
                .op(72, "i", other).run(0);
        assertEquals(3, hero().money);
        new Script(1).entry(0).op(111, "b", 9).op(1, "").run(0);
        assertEquals(9, GameState.currentScene);
    }

    @Test
    public void intsAreLittleEndianAndStringsUtf8() throws IOException {
        // 0x0102 is 258, and 40000 lies above the signed 16-bit range, so reaching 40258 needs all
        // four bytes read low byte first. Op 91 sets the screen title from the UTF-8 string.
        new Script(1).entry(0).op(44, "i", 0x0102).op(44, "i", 40000).op(91, "s", "城外").op(1, "").run(0);
        assertEquals(40258, hero().money);
        assertEquals("城外", GameState.screenTitle);
    }

    @Test
    public void theOtherOpcodesWorkOnThePeopleTheViewAndTheScreen() throws IOException {
        // One script works on the people, the exits, the effects, the shaking, the shown number
        // and the saved places, and each assertion below checks one of these results.
        new Script(1).entry(0).op(13, "b", 2).op(12, "bb", 3, 6).op(70, "biib", 4, 100, 100, 2).op(41, "bb", 5, 2)
                .op(42, "b", 5).op(43, "bb", 0, 0).op(57, "").op(68, "bb", 3, 10).op(114, "bii", 42, 10, 10)
                .op(53, "iibb", 11, 22, 5, 2).op(47, "iiiii", 2, 0, 0, 0, 0).op(48, "").op(1, "").run(0);
        assertTrue(GameState.npc(2).hidden);
        assertEquals(6, GameState.npc(3).sprite.getAction());
        assertEquals(100, GameState.npc(4).x);
        assertTrue(GameState.npc(5).hidden);
        assertTrue(Game.viewport.isRemoved(1, 5));
        assertTrue(Game.viewport.isClosed(1, 0));
        assertNotNull(GameState.flowers);
        assertEquals(10, GameState.shakeFrames);
        assertEquals(42, GameState.shownNumber);
        assertEquals(11, Game.viewport.savedX[1]);
        assertEquals(22, Game.viewport.savedY[1]);
        assertEquals(5, Game.viewport.savedFlags[1]);
        assertEquals(2, Game.viewport.quest[0]);
        Host.paint();
        // The second script undoes what the first one set: person 2 is shown again, the flowers
        // are gone, and the shown number is back to −1.
        new Script(1).entry(0).op(15, "b", 2).op(58, "").op(50, "").op(49, "").op(1, "").run(0);
        assertFalse(GameState.npc(2).hidden);
        assertNull(GameState.flowers);
        assertEquals(-1, GameState.shownNumber);
        // Op 43 closed exit 0 of zone 1, so walking into the town's right exit no longer changes
        // the zone.
        hero().setPosition(465, 240);
        press(-4, -4);
        assertEquals("the closed exit keeps the hero in", 1, Game.viewport.zoneId);
    }
}
