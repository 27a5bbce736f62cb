package com.game;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

import unnamed.Viewport;

/**
 * The game's static data: screen, party, tables, map contents and save settings.
 */
public final class Game {
    public static final int screenWidth = 240;
    public static final int screenHeight = 320;
    // top-left of the 176x208 frame the menus are laid out in, centred on the screen
    public static final int originX = 32;
    /**
     * (240 - 176) / 2 = 32 and (320 - 208) / 2 = 56.
     */
    public static final int originY = 56;
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static boolean useLogoFrames = true;
    public static String saveName = "gamesave";
    public static int saveSlot = 1;
    public static RecordStore store;
    public static String resourcePrefix = "/script/s";
    // the operator's page of more games; this machine stands in for it
    public static String moreGamesUrl = "http://localhost/";

    public static Viewport viewport = new Viewport();
    // the size of the view, as the actors test what they draw against it
    public static int cameraX = screenWidth;
    public static int cameraY = screenHeight;
    public static int attackOffset = 40;

    public static Role[] roles = new Role[0];
    public static Role[] party = new Role[0];
    /**
     * startBattle stores each fighter's place here by party index, so a party of more than three
     * would overrun these arrays.
     */
    public static int[] partyX = new int[3];
    public static int[] partyY = new int[3];

    public static GoodsItem goodsTable;
    public static Skill skillTable;
    public static EnemyTable enemyTable;
    public static ItemTable itemTable;
    public static ItemTable materialTable;
    public static Zone zoneTable;
    public static RoleNode quests;

    public static Npc[] npcs = new Npc[0];
    public static Npc[] mapObjects = new Npc[0];
    public static Motion[] actors = new Motion[0];
    public static Monster[] mapEnemies = new Monster[0];
    public static Npc[] npcTypes = new Npc[0];
    public static Monster[] enemyTypes = new Monster[0];

    public static ShopScreen shop;

    /** Makes the hero with an empty bag and purse and loads the tables the game reads. */
    public static void newGame() {
        // The tables are read first, then a fresh viewport, then the hero.
        loadTables();
        viewport = new Viewport();
        GameState.currentScene = 0;
        // The position 0, 0 is temporary; startGame's loadZone puts the hero at the zone's start.
        Role hero = new Role(1, 0, 0);
        hero.inventory = new Inventory();
        hero.update();
        hero.levelUp();
        // rebuildParty reads this flag to decide who fights.
        hero.selectedFlag = true;
        roles = new Role[] { hero };
        // roles and party share the same hero object, so a change through one shows through the
        // other.
        party = new Role[] { hero };
    }

    private static void loadTables() {
        goodsTable = new GoodsItem();
        goodsTable.loadGoods();
        skillTable = new Skill();
        skillTable.loadSkills();
        enemyTable = new EnemyTable();
        enemyTable.load();
        itemTable = new ItemTable();
        itemTable.load("/bin/equip.bin", 25);
        materialTable = new ItemTable();
        materialTable.load("/bin/material.bin", 13);
        zoneTable = new Zone();
        zoneTable.load();
        quests = new RoleNode();
        quests.load();
    }

    public static void loadGame() {
        // The tables load before the save is read, the same order as newGame.
        loadTables();
        MenuScreen.loadGame(store, saveName, viewport);
    }
}
