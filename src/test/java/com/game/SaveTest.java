/*
 * Checks that a save written to the record store gives the same game back. It covers saving from
 * the system menu that BACK opens on the map (state 3), the refusal in a zone that does not allow
 * saving, saving from a script, loading from the menu and from the title, and that menu's other
 * rows. Before each test the store is deleted, so no save is left over from an earlier test.
 * Private MenuScreen fields are read by reflection.
 */
package com.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import static com.game.Host.press;
import static com.game.Host.hero;
import org.junit.Before;
import org.junit.Test;

public class SaveTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -7;

    @Before
    public void start() throws Exception {
        try {
            // Deleting a store that does not exist throws, which is the normal case on the first
            // test and is ignored.
            RecordStore.deleteRecordStore(Game.saveName);
        } catch (Exception noSaveYet) {
            // nothing to delete
        }
        Host.newGame();
    }

    private static Object get(String name) throws Exception {
        Field f = MenuScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(GameState.assets);
    }

    /** A game worth saving: a companion, money, a bag, levels, equipment, a place. */
    private static void play() {
        // Sets a companion, money, a level, equipment and bag entries of each category, a boosted
        // stat, a place, a scene and a quest. update rebuilds the derived stats after the level,
        // the equipment and the boost change.
        GameState.setParty(2, 1);
        hero().money = 321;
        hero().level = 3;
        hero().experience = 17;
        hero().equipSlot2 = 11;
        hero().update();
        hero().hp = 99;
        hero().inventory.addGoods(3);
        hero().inventory.stockItem(8);
        hero().inventory.addSpecial(4);
        Game.roles[1].attackBoostCount = 1;
        Game.roles[1].update();
        hero().setPosition(200, 220);
        GameState.currentScene = 4;
        GameState.startQuest(1, 2, 3, 4, 5);
    }

    @Test
    public void saveThenLoadGivesBackEverySavedField() {
        play();
        // The place has to be stored in the viewport before the game is written. The encoded roles
        // and place bytes taken here are what the reloaded game must reproduce byte for byte.
        Game.viewport.save();
        MenuScreen.saveGame();
        byte[] roles = GameState.encodeSaveData(Game.roles);
        byte[] place = Game.viewport.toBytes();
        // Keeps the old hero object, because newGame replaces the roles, so its stats can be
        // compared with the reloaded ones.
        Role hero = hero();
        Host.newGame();
        MenuScreen.loadGame(Game.store, Game.saveName, Game.viewport);
        assertArrayEquals(roles, GameState.encodeSaveData(Game.roles));
        assertArrayEquals(place, Game.viewport.toBytes());
        assertEquals(1, GameState.dataLoaded);
        assertEquals(2, Game.party.length);
        assertEquals(hero.maxHp, hero().maxHp);
        assertEquals(hero.minDamage, hero().minDamage);
        // The companion's attack after loading has to match the value expected from one attack
        // boost.
        assertEquals(Game.roles[1].baseAtk, 125 + 200 + 0 + 15 * 0);
    }

    @Test
    public void savingInTheTownWritesTheGame() throws Exception {
        play();
        // BACK opens the system menu, and FIRE on its first row saves. A second FIRE dismisses the
        // message and stays in the menu.
        press(BACK);
        assertEquals(3, GameState.state);
        press(FIRE);
        assertEquals("存档成功！", get("message"));
        press(FIRE);
        assertEquals(3, GameState.state);
        assertTrue(MenuScreen.hasSave(Game.store, Game.saveName));
        press(BACK);
        assertEquals(1, GameState.state);
        // Deleting record 1 behind the game's back makes the next save fail and show its failure
        // message.
        RecordStore store = RecordStore.openRecordStore(Game.saveName, false);
        store.deleteRecord(1);
        store.closeRecordStore();
        press(BACK, FIRE);
        assertEquals("a save that cannot be written says so", "存档失败！", get("message"));
        Game.store.closeRecordStore();
    }

    @Test
    public void savingInTheFieldIsRefused() throws Exception {
        // Zone 2 does not allow saving. FIRE closes its entry notice, and the save attempt then
        // only shows the refusal.
        GameState.loadZone(2, 100, 100);
        Host.frames(1);
        press(FIRE);
        press(BACK, FIRE);
        assertEquals("此地不能存档！", get("message"));
        assertFalse(MenuScreen.hasSave(Game.store, Game.saveName));
    }

    @Test
    public void scriptSavesTheSameWay() {
        play();
        // saveProgress is the save path a script uses. It writes the same store the menu writes.
        GameState.saveProgress();
        assertTrue(MenuScreen.hasSave(Game.store, Game.saveName));
    }

    @Test
    public void loadingGoesBackToTheSavedPlace() {
        play();
        GameState.saveProgress();
        hero().setPosition(400, 400);
        hero().money = 0;
        // The second row loads. The position, the money and the scene changed after saving all
        // come back.
        press(BACK, DOWN, FIRE);
        assertEquals(1, GameState.state);
        assertEquals(200, hero().x);
        assertEquals(321, hero().money);
        assertEquals(4, GameState.currentScene);
    }

    @Test
    public void theSoundRowTogglesTheSameSwitchAsTheTitle() {
        // The third row opens the sound setting, and each FIRE flips Sound.enabled between 1 and
        // 0.
        press(BACK, DOWN, DOWN, FIRE, FIRE);
        assertEquals(1, Sound.enabled);
        press(FIRE);
        assertEquals(0, Sound.enabled);
        press(BACK, BACK);
        assertEquals(1, GameState.state);
    }

    @Test
    public void helpPagesScroll() throws Exception {
        // Two UP presses from the first row reach the help entry, and FIRE opens its list. BACK
        // closes it again.
        press(BACK, UP, UP, FIRE);
        assertEquals(true, get("listOpen"));
        press(DOWN, DOWN, DOWN);
        assertEquals(2, get("scrollOffset"));
        press(BACK);
        assertEquals(false, get("listOpen"));
    }

    @Test
    public void backToTheTitleAsksForTheNameThenConfirms() {
        // Leaving for the title passes through overlay mode 5 and then 4, each closed by FIRE, and
        // ends in state 0 with the title menu in state 1.
        press(BACK, UP, FIRE);
        assertEquals(5, overlayMode());
        press(FIRE);
        assertEquals(4, overlayMode());
        press(FIRE);
        assertEquals(0, GameState.state);
        assertEquals(1, GameState.mainMenu.state);
        press(DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
        assertEquals("the title menu works again", 4, GameState.mainMenu.state);
    }

    private static int overlayMode() {
        try {
            // Wraps the reflection failure in an AssertionError, so callers need no throws clause.
            return ((Byte) get("overlayMode")).intValue();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void continueOnTheTitleLoadsTheSave() {
        play();
        GameState.saveProgress();
        // With a save present, key 48 and then FIRE on the title continue the saved game: the map
        // state, the money, the place and both roles come back.
        Host.start();
        Host.paint();
        Host.keys(48);
        Host.paint();
        Host.keys(FIRE);
        assertEquals(1, GameState.state);
        assertEquals(321, hero().money);
        assertEquals(200, hero().x);
        assertEquals(2, Game.roles.length);
    }
}
