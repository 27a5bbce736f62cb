/*
 * Drives the character menu with the soft key, the arrows, FIRE and BACK, and checks what each
 * page does to the roles and the bag. Private fields of the MenuScreen held in GameState.assets
 * are read by reflection. Host.count(category, id) counts an id in the bag: category 0 for goods,
 * 1 for equipment and 2 for specials, as the uses here show. The pages used are 0 status, 1
 * equipment, 2 goods, 3 skills and 4 refining.
 */
package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import static com.game.Host.press;
import static com.game.Host.hero;
import static com.game.Host.count;
import org.junit.Before;
import org.junit.Test;

public class MenuTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, MENU = -6, BACK = -7;

    @Before
    public void start() {
        Host.newGame();
    }

    /**
     * Reads a private MenuScreen field of the menu instance in GameState.assets. Primitive values
     * come back boxed, so tests compare them with a Byte or an Integer.
     */
    private static Object get(String name) throws Exception {
        Field f = MenuScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(GameState.assets);
    }

    /** Opens the character menu on page n and enters it. */
    private static void page(int n) {
        // MENU opens the page row, each RIGHT moves one page along, and FIRE enters the chosen
        // page.
        press(MENU);
        for (int i = 0; i < n; i++) {
            press(RIGHT);
        }
        press(FIRE);
    }

    @Test
    public void theLeftSoftKeyOpensTheMenuWhosePagesWrapAndBackReturnsToTheMap() throws Exception {
        press(MENU);
        assertEquals(2, GameState.state);
        assertNotNull(hero().sprite);
        // LEFT from the first page wraps to the last, action 4. RIGHT then wraps back to the first
        // page, FIRE enters it as screen 1, and two BACK presses close the menu and return to the
        // map.
        press(LEFT);
        assertEquals(4, GameState.assets.mainMenu.getAction());
        press(RIGHT, FIRE);
        assertEquals(1, GameState.assets.screenId);
        press(BACK, BACK);
        assertEquals(1, GameState.state);
    }

    @Test
    public void theStatusPageStepsOverEveryRole() throws Exception {
        GameState.setParty(2, 1);
        page(0);
        // With two roles in the party, RIGHT steps charIndex from 0 to 1 and then wraps it back to
        // 0.
        press(RIGHT);
        assertEquals((byte) 1, get("charIndex"));
        press(RIGHT);
        assertEquals((byte) 0, get("charIndex"));
    }

    @Test
    public void changingEquipmentPutsTheOldPieceBackAndRebuildsTheStats() throws Exception {
        // Level 2 is needed because item 11 carries level 1 + (11 - 1) / 6 = 2 in the equipment
        // table, and update rebuilds the stats for it.
        hero().level = 2;
        hero().update();
        hero().inventory.stockItem(11);
        int minDamage = hero().minDamage;
        page(1);
        press(FIRE, FIRE, FIRE);
        assertEquals(11, hero().equipSlot2);
        assertEquals(1, count(1, 5));
        assertEquals(0, count(1, 11));
        // The hero starts with piece 5 in that slot. The bonus of piece id is 5 × id, so the swap
        // raises minDamage by 55 − 25 = 30, and piece 5 goes back to the bag.
        assertEquals(minDamage + 5 * 11 - 5 * 5, hero().minDamage);
    }

    @Test
    public void equipmentAboveTheLevelIsRefused() throws Exception {
        hero().inventory.stockItem(11);
        page(1);
        press(FIRE, FIRE, FIRE);
        // At level 1 the same presses end on subPage 3, the refusal, and both the slot and the bag
        // keep what they had.
        assertEquals(3, get("subPage"));
        assertEquals(5, hero().equipSlot2);
        assertEquals(1, count(1, 11));
    }

    @Test
    public void aSlotWithNothingToFitShowsTheNoticeAndTakingOffEmptiesIt() throws Exception {
        page(1);
        // Two DOWN presses select the third slot, which has nothing in the bag to fit, so the list
        // is empty. The following presses take off the piece in that slot, and piece 6 goes back
        // to the bag.
        press(DOWN, DOWN, FIRE, FIRE);
        assertEquals(0, get("listCount"));
        press(FIRE, FIRE, DOWN, FIRE);
        Host.paint();
        assertEquals(0, hero().equipSlot3);
        assertEquals(1, count(1, 6));
    }

    /** Uses the goods on the role at that place of the list. */
    private static void use(int id, int role) {
        // Adds the goods first, so the goods page has that entry to pick. Each DOWN moves the
        // target one role down the list.
        hero().inventory.addGoods(id);
        page(2);
        press(FIRE, FIRE, FIRE);
        for (int i = 0; i < role; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    @Test
    public void aMedicineHealsTheChosenRoleByItsShareAndIsUsedUp() {
        GameState.setParty(2, 1);
        Role second = Game.roles[1];
        second.hp = 1;
        use(1, 1);
        // Goods 1 restores a percentage: 30 % of maxHp, rounded down, on top of the 1 hp left. Its
        // only unit is then gone from the bag.
        assertEquals(1 + 30 * second.maxHp / 100, second.hp);
        assertEquals(0, count(0, 1));
    }

    @Test
    public void aPartyMedicineHealsEveryRole() {
        GameState.setParty(2, 1);
        hero().hp = 1;
        Game.roles[1].hp = 1;
        use(5, 0);
        // Goods 5 restores a flat 80 to each role in the party, so both roles go from 1 to 81.
        assertEquals(81, hero().hp);
        assertEquals(81, Game.roles[1].hp);
    }

    @Test
    public void aLastingMedicineRaisesTheStatAndShowsItsNotice() {
        int attack = hero().baseAtk;
        // Goods 9 adds 200 to baseAtk and leaves a notice (screen 6) that FIRE must close before
        // the next use. Goods 13 then adds 5 to attackBonus.
        use(9, 0);
        assertEquals(attack + 200, hero().baseAtk);
        assertEquals(6, GameState.screen);
        Host.paint();
        int bonus = hero().attackBonus;
        press(FIRE);
        use(13, 0);
        assertEquals(bonus + 5, hero().attackBonus);
    }

    @Test
    public void refiningConsumesTheMaterialsAndGivesTheProduct() throws Exception {
        // Five of special 4 and two of special 1 turn into one of goods 9. resultCode 2 marks
        // success, and all of special 4 is used up.
        for (int i = 0; i < 5; i++) {
            hero().inventory.addSpecial(4);
        }
        hero().inventory.addSpecial(1);
        hero().inventory.addSpecial(1);
        page(4);
        press(FIRE, FIRE);
        assertEquals(2, get("resultCode"));
        assertEquals(0, count(2, 4));
        assertEquals(1, count(0, 9));
    }

    @Test
    public void refiningWithoutTheMaterialsSaysSo() throws Exception {
        hero().inventory.addSpecial(4);
        page(4);
        press(FIRE, FIRE);
        // With a single unit of special 4, refining stops with resultCode 3 and the material stays
        // in the bag.
        assertEquals(3, get("resultCode"));
        assertEquals(1, count(2, 4));
    }

    @Test
    public void theSkillPageListsTheLearnedSkills() throws Exception {
        page(3);
        // The skill page is screen 4, and the hero starts with at least one skill in skillOrder.
        assertEquals(4, GameState.assets.screenId);
        assertTrue(hero().skillOrder[0] != 0);
        Host.paint();
    }
}
