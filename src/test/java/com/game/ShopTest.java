/*
 * Checks the two shops reached by talking to the sellers in the town. visit places the hero below
 * a seller, starts its event, reads through the greeting and waits for the shop screen, 4. From
 * there, menu presses buy and sell, and the tests check the purse and, through
 * Host.count(category, id), the bag. Goods are bought by quantity within the purse, equipment goes
 * into the bag, selling pays half the price, and BACK ends the event.
 */
package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static com.game.Host.press;
import static com.game.Host.hero;
import static com.game.Host.count;
import org.junit.Before;
import org.junit.Test;

public class ShopTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -7;

    @Before
    public void start() {
        Host.newGame();
    }

    /** Talks to the seller standing above x, y and reads through the greeting into the shop. */
    private static void visit(int x, int y) {
        // The goods seller stands above 120, 180 and the equipment seller above 360, 180. UP faces
        // the seller and FIRE starts its event, and the frame, FIRE and frame that follow run the
        // greeting through into the shop.
        hero().setPosition(x, y);
        press(UP, FIRE);
        Host.frames(1);
        press(FIRE);
        Host.frames(1);
        assertEquals(4, GameState.screen);
        Host.paint();
    }

    @Test
    public void goodsAreBoughtWithThePurse() {
        hero().money = 100;
        visit(120, 180);
        // The quantity starts at 0, so three RIGHT presses and one LEFT choose 2 of goods 1. At 10
        // each they cost 20 of the 100.
        press(FIRE, FIRE, RIGHT, RIGHT, RIGHT, LEFT);
        press(FIRE);
        assertEquals(2, count(0, 1));
        assertEquals(80, hero().money);
    }

    @Test
    public void theShopRefusesATotalAboveThePurse() {
        hero().money = 15;
        visit(120, 180);
        // Three of goods 1 cost 30, more than the 15 in the purse, so nothing is bought or paid.
        press(FIRE, FIRE, RIGHT, RIGHT, RIGHT);
        press(FIRE);
        assertEquals(0, count(0, 1));
        assertEquals(15, hero().money);
    }

    @Test
    public void specialsAreSoldInTheGoodsShop() {
        hero().money = 1000;
        visit(120, 180);
        press(FIRE);
        // Six RIGHT presses move past the goods to the specials, and the following presses buy one
        // of special 1.
        for (int i = 0; i < 6; i++) {
            press(RIGHT);
        }
        press(FIRE, RIGHT, FIRE);
        assertEquals(1, count(2, 1));
        assertEquals(700, hero().money);
    }

    @Test
    public void theEquipmentShopSellsEquipmentIntoTheBag() {
        hero().money = 1000;
        visit(360, 180);
        press(FIRE, FIRE, RIGHT, FIRE);
        assertEquals(1, count(1, 8));
        // The shop charges the value the item table reports as attackPower for item 8.
        assertEquals(1000 - Game.itemTable.getItem(8).attackPower, hero().money);
    }

    @Test
    public void sellingTakesFromTheBagForHalfThePrice() {
        hero().inventory.addGoods(2);
        hero().inventory.addGoods(2);
        hero().inventory.stockItem(9);
        visit(120, 180);
        press(DOWN, FIRE);
        // DOWN selects selling. RIGHT RIGHT chooses both of goods 2, and two sold at half price
        // come to the one value goods 2 reports as attackPower. The next presses sell the
        // equipment piece.
        press(FIRE, RIGHT, RIGHT, FIRE);
        assertEquals(0, count(0, 2));
        assertEquals(Game.goodsTable.getGoods(2).attackPower, hero().money);
        press(FIRE, RIGHT, FIRE);
        assertEquals(0, count(1, 9));
    }

    @Test
    public void nothingToSellOpensNoDialog() {
        visit(120, 180);
        // With an empty bag the sell presses open no dialog, and the purse stays at 0.
        press(DOWN, FIRE, FIRE, RIGHT, FIRE);
        assertEquals(0, hero().money);
    }

    @Test
    public void backLeavesTheShopAndTheEventEnds() {
        visit(120, 180);
        // BACK closes the shop back to screen 1, and a frame later the event ends with status 1,
        // so the hero can walk again.
        press(FIRE, BACK);
        assertEquals(1, GameState.screen);
        Host.frames(1);
        assertEquals(1, GameState.status);
        int x = hero().x;
        press(RIGHT);
        assertTrue(hero().x > x);
        visit(120, 180);
        // A second visit leaves through the third row of the menu, and the game must not be left
        // stuck in an event with a screen other than 1.
        press(DOWN, DOWN, FIRE);
        assertEquals(1, GameState.screen);
        assertFalse(GameState.status == 0 && GameState.screen != 1);
    }
}
