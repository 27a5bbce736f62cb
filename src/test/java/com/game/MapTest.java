/*
 * Drives a fresh game through Host (keys, frames, paint) and checks what the map leaves in the
 * static state of Game and GameState. It covers the hero's start and walking, the zone's edges,
 * people who block the way and start events, roaming monsters that start a battle, exits between
 * zones, the quest hint panel, and pausing and resuming the loop thread. Private fields that hold
 * the battle's enemies and the loop thread are read by reflection.
 */
package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static com.game.Host.hero;
import org.junit.Before;
import org.junit.Test;

public class MapTest {
    /**
     * Key codes as the tests feed them to Host: the arrows, FIRE, and, in the other test classes,
     * the two soft keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    @Before
    public void start() {
        // Each test begins from a new game, so the static state one test leaves behind does not
        // reach the next.
        Host.newGame();
    }

    @Test
    public void newGameMakesTheHeroInTheFirstZoneAndRunsItsOpening() {
        // With no save on record, key 48 and then FIRE on the title begin a new game, whose
        // opening event is already speaking when the assertions run.
        Host.start();
        Host.keys(48, FIRE);
        assertEquals(1, hero().type);
        assertEquals("云飞", hero().name);
        assertEquals(hero().maxHp, hero().hp);
        assertEquals(1, Game.viewport.zoneId);
        assertEquals(4, Game.npcs.length);
        assertEquals(25, Game.mapObjects[0].npcId);
        assertEquals("the opening speaks", 2, GameState.screen);
        assertEquals(0, hero().inventory.ids[0][0]);
    }

    @Test
    public void walkingMovesByTheSpeedAndFacesTheWay() {
        int x = hero().x;
        // One RIGHT press moves the hero by exactly moveSpeed, and key 52 moves it back by the
        // same amount.
        Host.keys(RIGHT);
        assertEquals(x + hero().moveSpeed, hero().x);
        assertEquals(7, hero().mapAnimation.getAction());
        Host.keys(52);
        assertEquals(x, hero().x);
        assertEquals(5, GameState.playerDirection);
    }

    @Test
    public void theHeroStaysInsideTheZoneAndTheViewFollowsInside() {
        // Eighty presses are meant to be more than the distance to the edge, so the hero ends
        // clamped at the zone's bottom and the view stops where its top is the zone height less
        // cameraY.
        for (int i = 0; i < 80; i++) {
            Host.keys(DOWN);
        }
        assertEquals(GameState.zone.height, hero().y);
        assertEquals(GameState.zone.height - Game.cameraY, Game.viewport.viewY);
        for (int i = 0; i < 80; i++) {
            Host.keys(LEFT);
        }
        // The left stop is x 10, not 0, while the view's left edge reaches 0.
        assertEquals(10, hero().x);
        assertEquals(0, Game.viewport.viewX);
    }

    @Test
    public void peopleBlockTheWayAndFireStartsTheirEvent() {
        // The hero starts straight below a person, so the UP presses end with the hero stopped
        // short of it. FIRE then runs that person's event: status 0 while it runs, and screen 2
        // for its speech.
        hero().setPosition(360, 400);
        for (int i = 0; i < 20; i++) {
            Host.keys(UP);
        }
        assertTrue("stopped below the fighter", hero().y > 360);
        Host.keys(FIRE);
        assertEquals(0, GameState.status);
        assertEquals(2, GameState.screen);
        Host.paint();
    }

    @Test
    public void monstersRoamTheFieldAndTouchingOneStartsABattle() throws Exception {
        // The field's entry event shows a notice on the first frame, and FIRE closes it before the
        // monsters are checked.
        GameState.loadZone(2, 30, 240);
        Host.frames(1);
        Host.keys(FIRE);
        assertEquals(3, Game.mapEnemies.length);
        Monster first = Game.mapEnemies[0];
        assertEquals(250, first.rangeX);
        int x = first.x, y = first.y;
        Host.frames(5);
        assertTrue("it wanders", first.x != x || first.y != y);
        // Five pixels below the monster counts as touching it. Two frames later it is inactive,
        // state 7 is the battle, and the battle's first enemy has the monster's kind.
        hero().setPosition(first.x, first.y + 5);
        Host.frames(2);
        assertFalse(first.active);
        assertEquals(7, GameState.state);
        java.lang.reflect.Field enemies = BattleScene.class.getDeclaredField("enemies");
        enemies.setAccessible(true);
        assertEquals(first.kind, ((Enemy[]) enemies.get(GameState.battle))[0].kind);
    }

    @Test
    public void exitsLeadToTheirZoneWhoseEntryEventRunsOnce() {
        // From x 465, two RIGHT presses reach the town's exit on the right and land the hero at x
        // 30 in zone 2.
        hero().setPosition(465, 240);
        Host.keys(RIGHT, RIGHT);
        assertEquals(2, Game.viewport.zoneId);
        assertEquals(30, hero().x);
        Host.frames(1);
        assertEquals("the field's notice", 6, GameState.screen);
        // FIRE closes the notice, and four LEFT presses walk into the field's left exit, back to
        // zone 1.
        Host.keys(FIRE, LEFT, LEFT, LEFT, LEFT);
        assertEquals(1, Game.viewport.zoneId);
        hero().setPosition(465, 240);
        Host.keys(RIGHT, RIGHT);
        // On the second visit the frame shows no notice and the screen stays at 1, so the entry
        // event runs only once.
        Host.frames(1);
        assertEquals(2, Game.viewport.zoneId);
        assertEquals(1, GameState.screen);
    }

    @Test
    public void keyZeroShowsTheQuestHintAndAKeyClosesIt() {
        // On the map, key 48 opens the quest hint, with state 2, screen 18 and the info panel
        // open, and BACK (-7) closes it back to state 1.
        Host.keys(48);
        assertEquals(2, GameState.state);
        assertEquals(18, GameState.assets.screenId);
        assertTrue(GameState.infoPanel.open);
        Host.paint();
        Host.keys(-7);
        assertEquals(1, GameState.state);
        assertFalse(GameState.infoPanel.open);
    }

    @Test
    public void pauseStopsTheLoopAndResumeGoesOnWhereItWas() throws Exception {
        int x = hero().x;
        // Resume starts the loop on its own thread, and pause makes that thread end within the
        // one-second join. A second resume starts a different Thread, and since no key was pressed
        // the hero has not moved.
        GameState.resume();
        Thread running = threadOf();
        assertTrue(running.isAlive());
        Host.game.pause();
        running.join(1000);
        assertFalse(running.isAlive());
        GameState.resume();
        assertNotEquals(running, threadOf());
        Host.game.pause();
        assertEquals(x, hero().x);
        assertEquals(1, GameState.state);
    }

    /**
     * Reads GameState's private static loop field, which holds the thread the last resume started.
     */
    private static Thread threadOf() throws Exception {
        java.lang.reflect.Field loop = GameState.class.getDeclaredField("loop");
        loop.setAccessible(true);
        return (Thread) loop.get(null);
    }
}
