/*
 * Checks the title menu through the windowless host: each test starts the game afresh, sends phone
 * key codes and reads mainMenu.state, GameState.state, the sound switch or the painted pixels. The
 * menu states used here are 1 for the list, 2 for help, 3 about, 4 sound, 6 the exit question, and
 * 8 and 9 the two interactive pages. entry counts downward presses from the top entry.
 */
package com.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import unnamed.InteractiveScreen;

public class MainMenuTest {
    /**
     * -6 and -7 are the left and right soft keys; the right one backs out of the pages tested
     * here.
     */
    static final int UP = -1, DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    @Before
    public void start() {
        Host.start();
    }

    /** Moves from the intro to the menu, then to entry n by going down. */
    private void entry(int n) {
        // 48, the 0 key, only serves to leave the intro.
        Host.keys(48);
        for (int i = 0; i < n; i++) {
            Host.keys(DOWN);
        }
    }

    private static boolean anyLit(int[] pixels) {
        for (int p : pixels) {
            // Alpha is masked off, so only a colour other than black counts as lit.
            if ((p & 0xFFFFFF) != 0) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void introShowsThePromptThenAnyKeyOpensTheMenu() {
        // The first painted frame is all black and the prompt shows from the second on, so the two
        // paints must stay in this order.
        assertFalse(anyLit(Host.pixels(Host.paint())));
        assertTrue("the prompt is drawn", anyLit(Host.pixels(Host.paint())));
        // 56 is the 8 key; the intro takes any key, not just fire.
        Host.keys(56);
        assertEquals(1, GameState.mainMenu.state);
    }

    @Test
    public void selectionWrapsBothWays() {
        Host.keys(48, UP, FIRE);
        assertEquals("up from the first entry is exit", 6, GameState.mainMenu.state);
        // Right soft closes the exit question; then 56 and 50, the 8 and 2 keys, move down and up
        // like the arrows.
        Host.keys(RIGHT_SOFT, 56, 50, FIRE);
        assertEquals("down from exit is the first entry, up from there exit again", 6, GameState.mainMenu.state);
    }

    @Test
    public void helpPagesScrollAndGoBack() {
        entry(7);
        Host.keys(FIRE);
        assertEquals(2, GameState.mainMenu.state);
        // The two-character help title is 24 pixels wide in the matrix font, 12 per character.
        assertEquals(24, MatrixFont.getInstance().stringWidth("帮助"));
        int[] first = Host.pixels(Host.paint());
        Host.keys(DOWN);
        int[] second = Host.pixels(Host.paint());
        assertFalse(java.util.Arrays.equals(first, second));
        Host.keys(UP);
        // Scrolling back up must give exactly the pixels of the first page.
        assertArrayEquals(first, Host.pixels(Host.paint()));
        Host.keys(RIGHT_SOFT);
        assertEquals(1, GameState.mainMenu.state);
    }

    @Test
    public void aboutOpensOnItsOwnEntry() {
        entry(6);
        Host.keys(FIRE);
        assertEquals(3, GameState.mainMenu.state);
        assertTrue(anyLit(Host.pixels(Host.paint())));
    }

    @Test
    public void soundTogglesTheSwitch() {
        entry(5);
        Host.keys(FIRE);
        assertEquals(4, GameState.mainMenu.state);
        Host.keys(FIRE);
        assertEquals(1, Sound.enabled);
        // 53, the 5 key, also toggles, turning sound off again.
        Host.keys(53);
        assertEquals(0, Sound.enabled);
        Host.keys(RIGHT_SOFT);
        assertEquals(1, GameState.mainMenu.state);
    }

    @Test
    public void exitAsksThenBackReturns() {
        entry(8);
        Host.keys(FIRE);
        assertEquals(6, GameState.mainMenu.state);
        Host.paint();
        Host.keys(RIGHT_SOFT);
        assertEquals(1, GameState.mainMenu.state);
        // The restart runs with logo frames off and turns them on again at once, since the static
        // flag is shared with later tests.
        Game.useLogoFrames = false;
        Host.start();
        Game.useLogoFrames = true;
        entry(8);
        Host.keys(FIRE);
        Host.paint();
        Host.keys(FIRE);
        // Confirming exit with fire ends the MIDlet, which the host records in notifyDestroyed.
        assertTrue(Host.destroyed);
    }

    @Test
    public void moreGamesAsksThePhoneToOpenThePage() {
        Host.requested = null;
        entry(2);
        Host.keys(FIRE);
        // The host's platformRequest keeps the URL instead of opening it.
        assertEquals(Game.moreGamesUrl, Host.requested);
    }

    @Test
    public void interactivePagesCloseBackToTheMenu() {
        entry(3);
        Host.keys(FIRE);
        assertEquals(8, GameState.mainMenu.state);
        assertFalse(InteractiveScreen.getInstance().isClosed());
        Host.paint();
        // Right soft closes the page, and the paint that follows lets the menu return to state 1.
        Host.keys(RIGHT_SOFT);
        Host.paint();
        assertEquals(1, GameState.mainMenu.state);
        Host.keys(DOWN, FIRE);
        assertEquals(9, GameState.mainMenu.state);
    }

    @Test
    public void continueWithoutASaveDoesNothing() {
        entry(1);
        Host.keys(FIRE);
        // The record store lives in memory and starts empty, so there is no save and the menu
        // stays put.
        assertEquals(1, GameState.mainMenu.state);
        assertEquals(0, GameState.state);
    }

    @Test
    public void newGameMakesTheHeroAndLeavesTheMenu() {
        entry(0);
        Host.keys(FIRE);
        assertEquals(1, GameState.state);
        assertNotNull(Game.roles[0].inventory);
        assertEquals(0, Game.roles[0].money);
    }
}
