/*
 * Drives battles through the windowless host by pressing phone keys and stepping frames, then
 * checks the battle's private fields through reflection along with the shared game state. Each
 * test begins from a new game on the map. Helpers wait for a battle state, pick a menu command, or
 * press fire until the map returns. The tests cover enemies copied from the table, rewards and the
 * return place, roaming monsters, qi costs, choosing targets, items, defending, fleeing and
 * defeat.
 */
package com.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import static com.game.Host.press;
import static com.game.Host.hero;
import org.junit.Before;
import org.junit.Test;

public class BattleTest {
    /**
     * These are the phone key codes the game reads for the arrows and fire.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    @Before
    public void start() throws Exception {
        Host.newGame();
        // a test may leave a battle half fought, where the game always ends it
        Field menu = BattleScene.class.getDeclaredField("menuIndex");
        menu.setAccessible(true);
        // menuIndex is static, so it is set with a null receiver; zero puts the command cursor
        // back on the first entry, which command counts from.
        menu.set(null, 0);
    }

    /** Frames until the battle stands in state (at most 400). */
    private static void until(int state) {
        // Paints after each frame as the phone does; the cap of 400 turns a state that is never
        // reached into a failed assert rather than a hang.
        for (int i = 0; i < 400 && BattleScene.state != state; i++) {
            Host.frames(1);
            Host.paint();
        }
        assertEquals(state, BattleScene.state);
    }

    private static void frames(int count) {
        for (int i = 0; i < count; i++) {
            Host.frames(1);
            Host.paint();
        }
    }

    /**
     * Reads a private field of the battle in progress, GameState.battle, so a test can see its
     * enemies, chosen targets and flee result.
     */
    private static Object field(String name) throws Exception {
        Field f = BattleScene.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(GameState.battle);
    }

    /** Picks the hero and the command at that place of the menu. */
    private static void command(int index) {
        // Commands are only taken in state 2; for example index 3 gives fire, three rights and
        // fire, which the tests use to defend.
        until(2);
        press(FIRE);
        for (int i = 0; i < index; i++) {
            press(RIGHT);
        }
        press(FIRE);

    }

    /** Fire until the battle is over and the map is back. */
    private static void toMap() {
        // Each fire gets ten frames to play out the result messages; state 1 is the map.
        for (int i = 0; i < 60 && GameState.state != 1; i++) {
            press(FIRE);
            frames(10);
        }
        assertEquals(1, GameState.state);
    }

    @Test
    public void aFightFromAnEventCopiesTheEnemiesAndGivesEachHeroItsSprite() throws Exception {
        GameState.setParty(2, 1);
        hero().setPosition(360, 390);
        press(UP, FIRE);
        Host.paint();
        press(FIRE);
        Host.frames(2);
        // Game state 7 is the battle screen; two frames after the event, the battle stands in
        // state 17.
        assertEquals(7, GameState.state);
        assertEquals(17, BattleScene.state);
        // The two party members must not share one sprite object, or animating one would change
        // the other.
        assertNotSame(Game.party[0].sprite, Game.party[1].sprite);
        assertEquals(360, Game.partyX[0]);
        until(2);
        Enemy enemy = ((Enemy[]) field("enemies"))[0];
        // Hurting the battle's enemy must leave the table's enemy 1 at its full 50 hp, so the
        // battle works on a copy.
        assertNotSame(Game.enemyTable.getEnemy(1), enemy);
        enemy.hp = 1;
        assertEquals(50, Game.enemyTable.getEnemy(1).hp);
    }

    @Test
    public void victoryPaysGoldAndExperienceAndReturnsToWhereTheBattleBegan() throws Exception {
        // One point short of the next level, so any experience from the win raises the level.
        hero().experience = hero().nextLevelExp - 1;
        int level = hero().level;
        GameState.loadZone(2, 100, 100);
        GameState.startBattle(2);
        Host.frames(1);
        command(0);
        press(FIRE);
        until(7);
        assertEquals("10 gold for each gold level", 20, hero().money);
        toMap();
        assertEquals(level + 1, hero().level);
        // The hero is back at x 100 in zone 2, and the zone's three roaming monsters are on the
        // map again.
        assertEquals(100, hero().x);
        assertEquals(2, Game.viewport.zoneId);
        assertEquals(3, Game.mapEnemies.length);
    }

    @Test
    public void aRoamingMonsterOnceFoughtStaysOffTheMapAndTheOthersStay() throws Exception {
        GameState.loadZone(2, 30, 240);
        Host.frames(1);
        Host.keys(FIRE);
        Monster first = Game.mapEnemies[0];
        // Five pixels below the first roaming monster the hero touches it, which starts the
        // battle.
        hero().setPosition(first.x, first.y + 5);
        Host.frames(2);
        until(2);
        ((Enemy[]) field("enemies"))[0].hp = 1;
        // The enemy was left at 1 hp, so the first attack wins.
        command(0);
        press(FIRE);
        until(7);
        toMap();
        // A hundred map frames pass, and only the monster that was fought must stay inactive.
        frames(100);
        assertEquals(1, GameState.state);
        assertFalse(Game.mapEnemies[0].active);
        assertTrue(Game.mapEnemies[1].active && Game.mapEnemies[2].active);
    }

    @Test
    public void aSkillWithoutEnoughQiIsRefused() throws Exception {
        GameState.startBattle(18);
        Host.frames(1);
        // With no qi the first skill can't be paid for, so the battle shows a message in state 7
        // instead of attacking.
        hero().mp = 0;
        command(1);
        press(FIRE);
        assertEquals(7, BattleScene.state);
        Field message = BattleScene.class.getDeclaredField("currentMessage");
        message.setAccessible(true);
        assertEquals("没有足够的气量！", message.get(null));
        frames(3);
        // Fire dismisses the message after a few frames.
        press(FIRE);
        assertEquals("back to the skill list", 3, BattleScene.state);
    }

    @Test
    public void aSkillWithQiHitsAndCostsIt() throws Exception {
        GameState.startBattle(18);
        Host.frames(1);
        int mp = hero().mp;
        command(1);
        press(FIRE, FIRE);
        frames(60);
        // The qi cost is the skill's level, so mp drops by exactly the level of the first skill in
        // skillOrder.
        assertEquals(mp - Game.skillTable.getSkill(hero().skillOrder[0]).level, hero().mp);
        Enemy enemy = ((Enemy[]) field("enemies"))[0];
        assertTrue(enemy.hp < enemy.maxHp);
    }

    @Test
    public void aThreeTargetSkillHitsTheThreeChosenEnemies() throws Exception {
        Skill skill = Game.skillTable.getSkill(hero().skillOrder[0]);
        // Type 2 makes the skill take three targets; finally puts type 1 back because the skill
        // table is shared with later tests.
        skill.type = 2;
        try {
            GameState.battleGroup = new int[] { 1, 1, 1 };
            GameState.startBattle(1);
            Host.frames(1);
            command(1);
            // Fire takes the skill, then one fire per target picks enemies 0, 1 and 2 in order.
            press(FIRE, FIRE, FIRE, FIRE);
            Enemy[] enemies = (Enemy[]) field("enemies");
            assertArrayEquals(new Fighter[] { enemies[0], enemies[1], enemies[2] }, (Fighter[]) field("selectedTargets"));
        } finally {
            skill.type = 1;
        }
    }

    @Test
    public void itemsComeFromTheBagAndAreUsedUp() throws Exception {
        // One of item 1 goes into the bag; using it must leave slot 0 of category 0 at zero and
        // raise hp above 10.
        hero().inventory.addGoods(1);
        hero().hp = 10;
        GameState.startBattle(1);
        Host.frames(1);
        command(2);
        press(FIRE, FIRE);
        until(2);
        assertEquals(0, hero().inventory.counts[0][0]);
        assertTrue(hero().hp > 10);
    }

    @Test
    public void defendingPassesTheTurnAndTheEnemyStrikes() {
        GameState.startBattle(18);
        Host.frames(1);
        int hp = hero().hp;
        // the enemy misses one strike in ten, so the hero defends until one lands
        for (int round = 0; round < 10 && hero().hp == hp; round++) {
            // Command 3 defends; 80 frames let the enemy's turn play out.
            command(3);
            frames(80);
        }
        assertTrue(hero().hp < hp);
    }

    @Test
    public void fleeingNeverWorksWhileAnEnemyIsActive() throws Exception {
        GameState.startBattle(18);
        Host.frames(1);
        until(2);
        ((Enemy[]) field("enemies"))[0].active = true;
        command(4);
        assertEquals(Boolean.FALSE, field("escapeSuccess"));
    }

    @Test
    public void aSuccessfulFleeReturnsToTheMap() throws Exception {
        GameState.startBattle(18);
        Host.frames(1);
        // Fleeing can fail, so it is retried up to 60 times with hp refilled each time; the result
        // is read before fire plays it out.
        for (int tries = 0; tries < 60 && GameState.state == 7; tries++) {
            hero().hp = hero().maxHp;
            command(4);
            boolean fled = Boolean.TRUE.equals(field("escapeSuccess"));
            press(FIRE);
            frames(80);
            if (fled) {
                break;
            }
        }
        frames(5);
        assertEquals(1, GameState.state);
    }

    @Test
    public void defeatWithNoContinuesGoesBackToTheTitle() {
        // At 1 hp the first hit that lands ends the hero, and the game goes to the title with its
        // menu in state 1.
        hero().hp = 1;
        GameState.startBattle(18);
        Host.frames(1);
        command(3);
        for (int i = 0; i < 40 && GameState.state == 7; i++) {
            press(FIRE);
            frames(20);
        }
        assertEquals(0, GameState.state);
        assertNotNull(GameState.mainMenu);
        assertEquals(1, GameState.mainMenu.state);
    }
}
