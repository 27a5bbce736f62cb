package com.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.Animation;

/**
 * The game's only canvas: runs the frame loop and hands keys and paint to the screen in use.
 * state: 0 title menu, 1 map, 2 character menu, 3 system menu over the map, 6 back to the map
 * after a battle, 7 battle, 8 back to the title. On the map, screen: 1 walking, 2 speech box, 4
 * shop, 6 notice or page.
 */
public final class GameState extends BaseCanvas implements Runnable {
    private static GameMIDlet midlet;
    static GameState instance;
    private static boolean paused;
    /**
     * Only the thread stored here keeps looping. Setting it to null makes run leave at its next
     * check.
     */
    private static Thread loop;

    public static byte state;
    /**
     * 0 means no change. settle applies any other value once, after the frame's logic or after a
     * key.
     */
    public static int nextState;
    public static MainMenu mainMenu;
    public static Sound music = new Sound();
    public static DialogPanel dialog;
    public static Animation effect;
    public static QuestPanel infoPanel = new QuestPanel();
    public static MenuScreen assets;
    public static BattleScene battle;

    public static Image shadowImage;
    public static Image markerImage;
    public static Image[] badges = new Image[3];
    public static Image[] frames = new Image[2];
    public static Image[] numberImages = new Image[4];

    // script and dialog state
    public static int status = 1;
    public static int screen = 1;
    public static int inputMode;
    public static boolean talking;
    public static boolean eventLocked;
    public static int currentScene;
    static ScriptRunner runner = new ScriptRunner();
    /**
     * Frames the running event still waits. stepMap counts this down before it runs the script
     * again.
     */
    static int waitCount;
    static boolean inputLocked;

    // battle and loading
    public static int loadStep;
    public static int loadProgress;
    public static int loadMode;
    /** The zone's roaming monsters fought since the hero came in, one bit each: they stay off the map. */
    static int foughtMonsters;
    public static boolean transitioning;
    public static int continueCount;
    public static int dataLoaded;
    public static int playerDirection = 1;
    public static int battleStep;
    static int[] battleGroup = new int[0];

    // the map
    static Zone zone;
    /**
     * The walking key being held, or 0. keyReleased clears it only when the released key matches.
     */
    static int heldKey;
    /**
     * Set by a press that already walked, so the same frame doesn't walk a second step.
     */
    static boolean justPressed;
    static Npc talkTarget;
    static Image picture;
    static int pictureX;
    static int pictureY;
    static String screenTitle;
    static FlowerField flowers;
    static int fadeFrames;
    static int fadeLength;
    static int fadeColor;
    static boolean fadeIn;
    static boolean covered;
    static int effectFrames;
    static int effectX;
    static int effectY;
    static int shakeFrames;
    static int shakeAmount;
    static Npc followed;
    static boolean cameraFixed;
    /**
     * A value below 0 shows nothing.
     */
    static int shownNumber = -1;
    static int numberX;
    static int numberY;
    static boolean showMiniMap;
    static boolean waitKey;

    /**
     * The static fields point at this one canvas. resume starts the frame loop on it.
     */
    public GameState(GameMIDlet midlet) {
        GameState.midlet = midlet;
        instance = this;
        setFullScreenMode(true);
        MatrixFont.getInstance().load("font");
        mainMenu = new MainMenu();
        state = 0;
        resume();
    }

    /** Stops the frame loop; resume starts it again where it was. */
    public final void pause() {
        paused = true;
        // The old thread leaves even if resume clears paused before it checks again, because loop
        // no longer names it. resume then starts a fresh thread.
        loop = null;
        music.stop();
    }

    public static void resume() {
        paused = false;
        // There is only ever one loop thread. A resume while one is running only restarts the
        // music.
        if (loop == null) {
            loop = new Thread(instance);
            loop.start();
        }
        playBgm();
    }

    public final void run() {
        Thread self = Thread.currentThread();
        while (loop == self && !paused) {
            step();
            repaint();
            serviceRepaints();
            try {
                // 80 ms per frame allows at most 12.5 frames a second, and fewer as step and paint
                // take time.
                Thread.sleep(80);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** One frame of game logic. */
    public static synchronized void step() {
        switch (state) {
            case 1:
                stepMap();
                break;
            case 7:
                stepBattle();
                break;
            default:
                break;
        }
        // This runs after the logic, so a change asked for during the frame takes effect before
        // the repaint.
        settle();
    }

    /** Goes where the screens asked to go, before anything is painted again. */
    private static void settle() {
        if (nextState != 0) {
            int next = nextState;
            // Cleared before enter runs, so each request is applied exactly once.
            nextState = 0;
            enter(next);
        }
        // State 8 is never kept: the same settle turns it into the title.
        if (state == 8) {
            toTitle();
        }
        if (dataLoaded == 1) {
            // A one-shot request, cleared before the map is entered.
            dataLoaded = 0;
            enterLoadedGame();
        }
    }

    private static void enter(int next) {
        switch (next) {
            case 6:
                // back from a battle: the battle's messages are gone and the zone is made again
                // around the hero's place
                dialog.clear();
                screen = 1;
                inputMode = 0;
                Zone here = Game.zoneTable.getZone(Game.viewport.zoneId);
                // With loadMode 1 the hero returns to where it stood; otherwise it goes to the
                // zone's start. loadZone reads loadMode before it is reset here, which is what
                // keeps fought monsters off the map.
                loadZone(here.id, loadMode == 1 ? Game.roles[0].x : here.startX, loadMode == 1 ? Game.roles[0].y : here.startY);
                loadMode = 0;
                state = 1;
                break;
            default:
                // Any other value becomes the state as it is, cast to a byte.
                state = (byte) next;
                break;
        }
    }

    private static void toTitle() {
        // The battle is dropped and a fresh title menu starts at its state 1. dialog and the
        // images stay loaded, so the next loadAssets skips them.
        status = 1;
        screen = 1;
        inputMode = 0;
        battle = null;
        mainMenu = new MainMenu();
        mainMenu.state = 1;
        state = 0;
        playBgm();
    }

    protected final void keyPressed(int keyCode) {
        // Holds the same lock as step and paint. settle follows the key, so a key that asks for a
        // new state gets it at once.
        synchronized (GameState.class) {
            switch (state) {
                case 0:
                    mainMenu.handleKey(keyCode);
                    break;
                case 1:
                    mapKey(keyCode);
                    break;
                case 2:
                    if (screen == 6) {
                        dialog.pressSkip(keyCode);
                    } else {
                        assets.onKey(keyCode);
                    }
                    break;
                case 3:
                    assets.onOverlayKey(keyCode);
                    break;
                case 7:
                    // Battle state 17 is the count-up that stepBattle runs after startBattle. Keys
                    // are dropped until it ends.
                    if (BattleScene.state != 17) {
                        battle.keyPressed(keyCode);
                    }
                    break;
                default:
                    break;
            }
            settle();
        }
    }

    protected final void keyReleased(int keyCode) {
        // Releasing any other key leaves the walk going.
        if (keyCode == heldKey) {
            heldKey = 0;
        }
    }

    protected final void paint(Graphics g) {
        synchronized (GameState.class) {
            switch (state) {
                case 0:
                    mainMenu.paint(g);
                    break;
                case 1:
                    paintMap(g);
                    break;
                case 2:
                    // Menu screen 18, the quest panel opened with key 0, is drawn over the map.
                    // The other menu screens are drawn over a plain fill.
                    if (assets.screenId == 18) {
                        paintMap(g);
                    } else {
                        fillBackground(g, 0);
                    }
                    assets.paint(g);
                    if (screen == 6) {
                        dialog.paintPanel(g);
                    }
                    break;
                case 3:
                    paintMap(g);
                    assets.paintOverlay(g);
                    break;
                case 7:
                    battle.paint(g);
                    break;
                default:
                    fillBackground(g, 0);
                    break;
            }
        }
    }

    // ---- starting and loading ----

    /** Loads what every screen after the title draws with. */
    private static void loadAssets() {
        // dialog is made after the images. A non-null dialog means they are all loaded, and the
        // call does nothing.
        if (dialog != null) {
            return;
        }
        shadowImage = GameUtil.loadImage("/mainui/shadow.png");
        markerImage = GameUtil.loadImage("/mainui/marker.png");
        for (int i = 0; i < badges.length; i++) {
            badges[i] = GameUtil.loadImage("/mainui/badge" + i + ".png");
        }
        for (int i = 0; i < frames.length; i++) {
            frames[i] = GameUtil.loadImage("/mainui/frame" + i + ".png");
        }
        for (int i = 0; i < numberImages.length; i++) {
            numberImages[i] = GameUtil.loadImage("/mainui/num" + i + ".png");
        }
        dialog = new DialogPanel();
        effect = GameUtil.loadAnimation("/sp/effect", (byte) 0);
        assets = new MenuScreen();
        Game.shop = new ShopScreen();
    }

    public static void startGame() {
        loadAssets();
        // Zone 1 is where a new game starts.
        Zone first = Game.zoneTable.getZone(1);
        loadZone(1, first.startX, first.startY);
        state = 1;
    }

    /** After a save is read: the map where it was saved. */
    private static void enterLoadedGame() {
        loadAssets();
        status = 1;
        screen = 1;
        inputMode = 0;
        loadZone(Game.viewport.zoneId, Game.viewport.heroX, Game.viewport.heroY);
        Game.roles[0].playAnimation(playerDirection - 1);
        state = 1;
    }

    /** Makes the zone's people and monsters, places the hero and runs its entry event once. */
    static void loadZone(int id, int x, int y) {
        // foughtMonsters survives only a return from battle (loadMode 1). Any other load brings
        // every monster back.
        if (loadMode != 1) {
            foughtMonsters = 0;
        }
        zone = Game.zoneTable.getZone(id);
        Game.viewport.zoneId = id;
        Game.npcTypes = new Npc[0];
        Game.npcs = new Npc[0];
        Game.mapObjects = new Npc[0];
        for (int i = 0; i < zone.people.length; i++) {
            int[] p = zone.people[i];
            // People removed in this zone by removeNpc are not made again.
            if (Game.viewport.isRemoved(id, p[0])) {
                continue;
            }
            Npc npc = new Npc(id, p[0], p[1], p[2], id);
            npc.index = p[3];
            // npcTypes keeps every person and thing made here; both lists below block walking and
            // answer Fire.
            Game.npcTypes = append(Game.npcTypes, npc);
            if (p[0] == 25) {
                Game.mapObjects = append(Game.mapObjects, npc);
            } else {
                Game.npcs = append(Game.npcs, npc);
            }
        }
        Game.enemyTypes = new Monster[0];
        // Index i here is the monster's bit in foughtMonsters, so this array keeps zone order.
        Game.mapEnemies = new Monster[zone.monsters.length];
        for (int i = 0; i < zone.monsters.length; i++) {
            int[] m = zone.monsters[i];
            Monster monster = new Monster(0, m[0], m[1], m[2]);
            monster.rangeX = m[3];
            monster.rangeY = m[4];
            monster.rangeWidth = m[5];
            monster.rangeHeight = m[6];
            monster.active = (foughtMonsters >> i & 1) == 0;
            Game.mapEnemies[i] = monster;
            // enemyTypes ends up holding the same monsters as mapEnemies, in the same order.
            Monster[] types = new Monster[Game.enemyTypes.length + 1];
            System.arraycopy(Game.enemyTypes, 0, types, 0, Game.enemyTypes.length);
            types[Game.enemyTypes.length] = monster;
            Game.enemyTypes = types;
        }
        // The hero is placed before the view follows it. The entry event runs last, so it sees the
        // finished zone.
        Game.roles[0].setPosition(x, y);
        cameraFixed = false;
        followed = null;
        followHero();
        // entryEvent is stored one above the script entry, so 0 means none. It runs only on the
        // first entry that the viewport records.
        if (zone.entryEvent != 0 && !Game.viewport.isEntered(id)) {
            Game.viewport.setEntered(id);
            startEvent(zone.entryEvent - 1);
        }
    }

    /**
     * Returns a new array one longer. The caller must store the result; the old array is left
     * unchanged.
     */
    private static Npc[] append(Npc[] list, Npc npc) {
        Npc[] grown = new Npc[list.length + 1];
        System.arraycopy(list, 0, grown, 0, list.length);
        grown[list.length] = npc;
        return grown;
    }

    // ---- the map ----

    /** Runs the event at this entry of the zone's script. */
    static void startEvent(int entry) {
        runner.loadScript(zone.script);
        // The entry is cast to a byte, so entries above 127 wrap to negative.
        runner.jump((byte) entry);
        // Status 0 hands the map to the script until endEvent sets it back to 1.
        status = 0;
        talking = true;
    }

    private static void stepMap() {
        // Speech, shop and page screens stop the map, including fades, effects and scripts.
        if (screen != 1) {
            return;
        }
        if (fadeFrames > 0 && --fadeFrames == 0) {
            // When a fade runs out, a fade-out leaves the screen covered and a fade-in uncovers
            // it.
            covered = !fadeIn;
        }
        if (effectFrames > 0) {
            --effectFrames;
        }
        if (flowers != null) {
            for (int i = 0; i < flowers.flowerX.length; i++) {
                // Each frame moves a petal 2 pixels right. Once inside -200..99, x stays there and
                // wraps: 98 becomes -200 and 99 becomes -199. Paint adds 200, so petals cross
                // screen x 0..299. y only grows.
                flowers.flowerX[i] = (flowers.flowerX[i] + 202) % 300 - 200;
                flowers.flowerY[i] += 1;
            }
        }
        if (shakeFrames > 0) {
            --shakeFrames;
        }
        if (status == 0) {
            // A pending wait is counted down first, one frame per step, before any more script
            // runs.
            if (waitCount > 0) {
                --waitCount;
                return;
            }
            // one event runs until it shows something, waits or ends
            while (status == 0 && screen == 1 && waitCount == 0 && !waitKey && state == 1 && nextState == 0) {
                // The loop also stops when a command switches screen or state or sets nextState.
                // That change then shows before more script runs.
                runner.execute(instance);
            }
            // Only an ended event gives the map back its keys. A wait keeps talking set.
            if (status == 1) {
                talking = false;
                inputLocked = false;
            }
            return;
        }
        // A held key walks every frame except the frame of the press, which already walked in
        // mapKey.
        if (heldKey != 0 && !inputLocked && !justPressed) {
            walk(heldKey);
        }
        justPressed = false;
        Role hero = Game.roles[0];
        // Touching an active monster takes it off the map for this visit and starts one battle.
        // The rest of the frame is skipped.
        for (int i = 0; i < Game.mapEnemies.length; i++) {
            Monster monster = Game.mapEnemies[i];
            if (!monster.active) {
                continue;
            }
            monster.update();
            if (GameUtil.overlaps(monster.x - monster.hitWidth / 2, monster.y - monster.hitHeight, monster.hitWidth, monster.hitHeight,
                    hero.x - 10, hero.y - 10, 20, 13)) {
                monster.active = false;
                foughtMonsters |= 1 << i;
                startBattle(monster.kind);
                return;
            }
        }
        // An exit is x, y, width, height, target zone, target x, target y. Closed exits are
        // skipped, and the hero's single point must fall inside the box.
        for (int i = 0; i < zone.exits.length; i++) {
            int[] exit = zone.exits[i];
            if (!Game.viewport.isClosed(zone.id, i) && GameUtil.overlaps(hero.x, hero.y, 1, 1, exit[0], exit[1], exit[2], exit[3])) {
                loadZone(exit[4], exit[5], exit[6]);
                return;
            }
        }
    }

    /** Walking keys give the action that faces and walks that way. */
    private static int walkAction(int keyCode) {
        // Arrow codes -1..-4 and the digit keys 2, 8, 4, 6 (codes 50, 56, 52, 54) give 3, 1, 5, 7:
        // up, down, left, right. 0 means no walking key.
        switch (keyCode) {
            case -1:
            case 50:
                return 3;
            case -2:
            case 56:
                return 1;
            case -3:
            case 52:
                return 5;
            case -4:
            case 54:
                return 7;
            default:
                return 0;
        }
    }

    private static void walk(int keyCode) {
        Role hero = Game.roles[0];
        int action = walkAction(keyCode);
        // One step is moveSpeed pixels along one axis only.
        int dx = action == 5 ? -hero.moveSpeed : action == 7 ? hero.moveSpeed : 0;
        int dy = action == 3 ? -hero.moveSpeed : action == 1 ? hero.moveSpeed : 0;
        // The animation restarts only on a change of direction, so a held key doesn't reset it
        // every frame.
        if (action != playerDirection) {
            playerDirection = action;
            hero.playAnimation(action);
        }
        // The hero stays 10 pixels inside the left, right and top edges, and no lower than the
        // zone height.
        int x = Math.max(10, Math.min(zone.width - 10, hero.x + dx));
        int y = Math.max(10, Math.min(zone.height, hero.y + dy));
        // A blocked step leaves the hero in place, but the facing still changes and the view still
        // follows.
        if (blocker(x - 10, y - 10, 20, 13) == null) {
            hero.setPosition(x, y);
        }
        followHero();
    }

    /** The people, then the things, of the zone, counted as one list. */
    private static Npc thing(int i) {
        // i must be below npcs.length + mapObjects.length.
        return i < Game.npcs.length ? Game.npcs[i] : Game.mapObjects[i - Game.npcs.length];
    }

    /** The person or thing whose hit box meets the box, if any. */
    private static Npc blocker(int x, int y, int width, int height) {
        for (int i = 0; i < Game.npcs.length + Game.mapObjects.length; i++) {
            Npc npc = thing(i);
            // Hidden people don't block. A person's box starts 10 left of and 10 above its x, y.
            if (!npc.hidden && GameUtil.overlaps(x, y, width, height, npc.x - 10, npc.y - 10, npc.hitWidth, npc.hitHeight)) {
                return npc;
            }
        }
        return null;
    }

    /** The view follows the hero (or the person a script follows) and stays inside the zone. */
    private static void followHero() {
        if (cameraFixed) {
            return;
        }
        int x = followed != null ? followed.x : Game.roles[0].x;
        int y = followed != null ? followed.y : Game.roles[0].y;
        // The target sits in the middle of the view. With a 240-wide view and the hero at x 500,
        // viewX is 380.
        placeView(x - Game.cameraX / 2, y - Game.cameraY / 2);
    }

    private static void placeView(int x, int y) {
        // The view is clamped into 0..zone size minus view size. max is applied last, so a zone
        // smaller than the view is pinned at 0.
        Game.viewport.viewX = Math.max(0, Math.min(zone.width - Game.cameraX, x));
        Game.viewport.viewY = Math.max(0, Math.min(zone.height - Game.cameraY, y));
    }

    private static void mapKey(int keyCode) {
        // An open speech box, shop or page takes every key first.
        switch (screen) {
            case 2:
                dialog.pressAdvance(keyCode);
                return;
            case 4:
                Game.shop.handleKey(keyCode);
                return;
            case 6:
                dialog.pressSkip(keyCode);
                return;
            default:
                break;
        }
        // A key that ends a script's wait is used up, even a walking key.
        if (waitKey) {
            waitKey = false;
            return;
        }
        // No walking or menus while an event runs or input is locked.
        if (status == 0 || inputLocked) {
            return;
        }
        if (walkAction(keyCode) != 0) {
            // a press walks one step at once; held down, a step each frame after that
            heldKey = keyCode;
            justPressed = true;
            walk(keyCode);
            return;
        }
        switch (keyCode) {
            // Fire (-5 or 5) talks, 0 opens the quest panel, -6 the character menu and -7 the
            // system menu.
            case -5:
            case 53:
                talk();
                break;
            case 48:
                assets.screenId = 18;
                assets.isActive = true;
                infoPanel.open = true;
                state = 2;
                break;
            case -6:
                openCharacterMenu();
                break;
            case -7:
                // Places are kept before the menu opens, so closing the menu can put them back.
                keepPlaces();
                assets.messageBox = GameUtil.loadAnimation("/sp/menu", (byte) 1);
                state = 3;
                break;
            default:
                break;
        }
    }

    /** Fire talks to the person or opens the thing the hero faces. */
    private static void talk() {
        Role hero = Game.roles[0];
        // Looks 12 pixels ahead in the facing direction by moving the feet box that way.
        int dx = playerDirection == 5 ? -12 : playerDirection == 7 ? 12 : 0;
        int dy = playerDirection == 3 ? -12 : playerDirection == 1 ? 12 : 0;
        Npc npc = blocker(hero.x - 10 + dx, hero.y - 10 + dy, 20, 13);
        if (npc != null) {
            talkTarget = npc;
            // The person turns to the hero before its event starts.
            npc.setAction(facing(playerDirection));
            startEvent(npc.index);
        }
    }

    /** The standing action that looks back at someone walking with this action. */
    private static int facing(int action) {
        // 1 gives 2, 3 gives 0, 5 gives 6, and anything else gives 4.
        return action == 1 ? 2 : action == 3 ? 0 : action == 5 ? 6 : 4;
    }

    private static void openCharacterMenu() {
        keepPlaces();
        assets.mainMenu = GameUtil.loadAnimation("/sp/menu", (byte) 0);
        for (int i = 0; i < Game.roles.length; i++) {
            // Each role's sprite is reloaded for its type before the menu draws it.
            Game.roles[i].sprite = GameUtil.loadAnimation("/sp/hero", Game.roles[i].type);
        }
        state = 2;
    }

    /** Keeps each role's place and facing, which the menus put back when they close. */
    private static void keepPlaces() {
        for (int i = 0; i < Game.roles.length; i++) {
            Game.viewport.savedX[i] = Game.roles[i].x;
            Game.viewport.savedY[i] = Game.roles[i].y;
            // Every role is given the hero's facing, not its own.
            Game.viewport.savedFlags[i] = (byte) playerDirection;
        }
    }

    private void paintMap(Graphics g) {
        // Shaking moves the view horizontally only, switching sides each frame by shakeAmount.
        int shakeX = shakeFrames > 0 ? (shakeFrames % 2 == 0 ? shakeAmount : -shakeAmount) : 0;
        int viewX = Game.viewport.viewX + shakeX;
        int viewY = Game.viewport.viewY;
        fillBackground(g, 0);
        g.setColor(zone.color);
        g.fillRect(-viewX, -viewY, zone.width, zone.height);
        // everything on the map, the lower on the screen the later
        Actor[] actors = new Actor[Game.npcs.length + Game.mapObjects.length + Game.mapEnemies.length + 1];
        int count = 0;
        for (int i = 0; i < Game.npcs.length; i++) {
            if (!Game.npcs[i].hidden) {
                actors[count++] = Game.npcs[i];
            }
        }
        for (int i = 0; i < Game.mapObjects.length; i++) {
            if (!Game.mapObjects[i].hidden) {
                actors[count++] = Game.mapObjects[i];
            }
        }
        for (int i = 0; i < Game.mapEnemies.length; i++) {
            actors[count++] = Game.mapEnemies[i];
        }
        actors[count++] = Game.roles[0];
        // This is a stable insertion sort by y, so roles with equal y keep their order: people,
        // things, monsters, then the hero. Only the first count slots are filled, one fewer for
        // each hidden entry.
        for (int i = 1; i < count; i++) {
            for (int j = i; j > 0 && actors[j - 1].getY() > actors[j].getY(); j--) {
                Actor a = actors[j];
                actors[j] = actors[j - 1];
                actors[j - 1] = a;
            }
        }
        for (int i = 0; i < count; i++) {
            actors[i].render(g, viewX, viewY);
        }
        if (effectFrames > 0) {
            // Drawn at its map place minus the view, and advanced one frame per paint.
            effect.draw(g, effectX - viewX, effectY - viewY);
            effect.update();
        }
        if (flowers != null) {
            for (int i = 0; i < flowers.flowerFrames.length; i++) {
                flowers.sprite.setFrame(flowers.flowerFrames[i]);
                flowers.sprite.draw(g, flowers.flowerX[i] + 200, flowers.flowerY[i]);
            }
        }
        if (picture != null) {
            g.drawImage(picture, pictureX, pictureY, 0);
        }
        if (screenTitle != null) {
            g.setColor(0xFFFFFF);
            GameUtil.drawCaption(g, screenTitle, Game.screenWidth / 2, 4, 17);
        }
        if (shownNumber >= 0) {
            GameUtil.drawNumber(g, shownNumber, numberX, numberY, numberImages[0], 6, 7, 20);
        }
        if (showMiniMap) {
            paintMiniMap(g);
        }
        if (fadeFrames > 0 || covered) {
            // the colour covers the screen by the share of the fade that has passed
            int share = fadeFrames == 0 ? 255 : 255 * (fadeIn ? fadeFrames : fadeLength - fadeFrames) / fadeLength;
            // One row of ARGB pixels is drawn with alpha on every screen line.
            int[] row = new int[Game.screenWidth];
            for (int i = 0; i < row.length; i++) {
                row[i] = share << 24 | fadeColor;
            }
            for (int y = 0; y < Game.screenHeight; y++) {
                g.drawRGB(row, 0, row.length, 0, y, row.length, 1, true);
            }
        }
        switch (screen) {
            case 2:
                dialog.paint(g);
                break;
            case 4:
                Game.shop.paint(g);
                break;
            case 6:
                dialog.paintPanel(g);
                break;
            default:
                break;
        }
    }

    /** The whole zone shrunk into a corner, with the hero as a dot. */
    private static void paintMiniMap(Graphics g) {
        // One tenth scale: a zone 1600 wide gives a map 160 wide in the top-right corner, 4 pixels
        // from the edges.
        int width = zone.width / 10;
        int height = zone.height / 10;
        g.setColor(0x404040);
        g.fillRect(Game.screenWidth - width - 4, 4, width, height);
        g.setColor(0xFFFF00);
        g.fillRect(Game.screenWidth - width - 4 + Game.roles[0].x / 10, 4 + Game.roles[0].y / 10, 2, 2);
    }

    // ---- battles ----

    /** A fight with enemies of this kind (and the ones a script queued): the map waits. */
    public static void startBattle(int kind) {
        // The touched kind comes first, then the queued kinds. The queue is emptied, so queued
        // enemies fight only once.
        int[] kinds = new int[battleGroup.length + 1];
        kinds[0] = kind;
        System.arraycopy(battleGroup, 0, kinds, 1, battleGroup.length);
        battleGroup = new int[0];
        Enemy[] enemies = new Enemy[kinds.length];
        for (int i = 0; i < kinds.length; i++) {
            // Each enemy is a fresh copy with full hp.
            enemies[i] = copyEnemy(Game.enemyTable.getEnemy(kinds[i]));
        }
        for (int i = 0; i < Game.party.length; i++) {
            // Places are kept by party index before the battle moves the fighters.
            Game.partyX[i] = Game.party[i].x;
            Game.partyY[i] = Game.party[i].y;
            Game.party[i].sprite = GameUtil.loadAnimation("/sp/hero", Game.party[i].type);
        }
        // The held key is dropped, so the hero doesn't walk on after the battle.
        heldKey = 0;
        battle = new BattleScene();
        battle.start(2, Game.party, enemies, enemies.length);
        // stepBattle adds 5 to loadStep each frame from 0, so 19 frames pass before it reaches 95
        // and the battle goes to state 1.
        BattleScene.state = 17;
        loadStep = 0;
        loadProgress = 0;
        transitioning = true;
        // settle applies this at the end of the current step.
        nextState = 7;
    }

    /** A fighter made from the table's record, so the fight leaves the table as it was. */
    static Enemy copyEnemy(Enemy record) {
        Enemy enemy = new Enemy();
        // Only these fields are copied; every other field starts at its default.
        enemy.kind = record.kind;
        enemy.name = record.name;
        enemy.level = record.level;
        enemy.maxHp = record.maxHp;
        // hp starts full, not at the record's hp.
        enemy.hp = record.maxHp;
        enemy.attack = record.attack;
        enemy.defense = record.defense;
        enemy.speed = record.speed;
        enemy.exp = record.exp;
        enemy.gold = record.gold;
        enemy.dropItem = record.dropItem;
        enemy.dropRate = record.dropRate;
        enemy.sprite = GameUtil.loadAnimation("/sp/npc", record.kind);
        return enemy;
    }

    private static void stepBattle() {
        if (BattleScene.state == 17) {
            loadStep += 5;
            loadProgress = loadStep;
            battle.update();
            if (loadStep >= 95) {
                BattleScene.state = 1;
            }
            return;
        }
        battle.update();
    }

    /** The enemy of this kind joins the next fight. */
    public static void spawnEnemy(int kind) {
        int[] group = new int[battleGroup.length + 1];
        System.arraycopy(battleGroup, 0, group, 0, battleGroup.length);
        group[battleGroup.length] = kind;
        battleGroup = group;
    }

    /** The roaming monsters of this kind leave the map. */
    public static void removeEnemy(int kind) {
        for (int i = 0; i < Game.mapEnemies.length; i++) {
            if (Game.mapEnemies[i].kind == kind) {
                Game.mapEnemies[i].active = false;
            }
        }
    }

    /** After a battle: drops what the battle loaded. */
    public static void clearCache() {
        battleGroup = new int[0];
        System.gc();
    }

    /** After a victory the view's target is the hero (1) again. */
    public static void setTarget(int target) {
        followed = null;
        // Any target other than 1 fixes the view where it is.
        cameraFixed = target != 1;
    }

    // ---- system ----

    public static void quitGame(boolean unconditional) throws MIDletStateChangeException {
        // The loop is stopped before the MIDlet is destroyed.
        paused = true;
        loop = null;
        music.stop();
        midlet.destroyApp(unconditional);
        midlet.notifyDestroyed();
    }

    /** Asks the phone to open the operator's page of more games. */
    public static void openMoreGames() {
        try {
            // A failure is printed and the game goes on.
            midlet.platformRequest(Game.moreGamesUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void playBgm() {
        music.play(0);
    }

    public static void playMusic(byte id) {
        music.play(id);
    }

    public static void showNotice(String text, boolean autoClose) {
        dialog.showPage(text, autoClose);
    }

    /**
     * Every role: kind, name, level, experience, hp, mp, the five equipment slots, the four
     * learned skills, the counters, whether it fights; then the purse and the bag.
     */
    public static byte[] encodeSaveData(Role[] roles) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            // Counts are bytes, numbers 4-byte ints, and the name is UTF. decodeSaveData reads the
            // same fields in the same order, so change both together. The count is a signed byte,
            // so up to 127 roles read back.
            out.writeByte(roles.length);
            for (int i = 0; i < roles.length; i++) {
                Role role = roles[i];
                out.writeByte(role.type);
                out.writeUTF(role.name);
                out.writeInt(role.level);
                out.writeInt(role.experience);
                out.writeInt(role.hp);
                out.writeInt(role.mp);
                out.write(new byte[] { role.equipSlot0, role.equipSlot1, role.equipSlot2, role.equipSlot3, role.equipSlot4 });
                // No length is written for skillOrder. decode reads into a new Role's array, so
                // both arrays must be the same length.
                out.write(role.skillOrder);
                out.write(new byte[] { role.prestige, role.rebirthCount, role.tier, role.rank, role.stars });
                out.writeInt(role.tempAttack);
                out.writeInt(role.attackBonus);
                out.writeInt(role.attackBoostCount);
                out.writeBoolean(role.selectedFlag);
            }
            // roles must not be empty, because the money and the bag are taken from roles[0].
            out.writeInt(roles[0].money);
            for (int c = 0; c < 3; c++) {
                // Three categories, each an ids array and a counts array written in full. decode
                // reads them into a new Inventory's arrays of the same sizes.
                out.write(roles[0].inventory.ids[c]);
                out.write(roles[0].inventory.counts[c]);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // If writing fails, the bytes written so far are returned.
        return bytes.toByteArray();
    }

    public static void decodeSaveData(byte[] data) {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        try {
            Role[] roles = new Role[in.readByte()];
            for (int i = 0; i < roles.length; i++) {
                // Made at 0, 0; loadZone places the hero later.
                Role role = new Role(in.readByte(), 0, 0);
                role.name = in.readUTF();
                role.level = in.readInt();
                role.experience = in.readInt();
                int hp = in.readInt();
                int mp = in.readInt();
                role.equipSlot0 = in.readByte();
                role.equipSlot1 = in.readByte();
                role.equipSlot2 = in.readByte();
                role.equipSlot3 = in.readByte();
                role.equipSlot4 = in.readByte();
                in.readFully(role.skillOrder);
                role.prestige = in.readByte();
                role.rebirthCount = in.readByte();
                role.tier = in.readByte();
                role.rank = in.readByte();
                role.stars = in.readByte();
                role.tempAttack = in.readInt();
                role.attackBonus = in.readInt();
                role.attackBoostCount = in.readInt();
                role.selectedFlag = in.readBoolean();
                // update runs on the loaded level and gear before hp and mp are put back, so the
                // saved values win over whatever update sets.
                role.update();
                role.hp = hp;
                role.mp = mp;
                roles[i] = role;
            }
            roles[0].money = in.readInt();
            roles[0].inventory = new Inventory();
            for (int c = 0; c < 3; c++) {
                in.readFully(roles[0].inventory.ids[c]);
                in.readFully(roles[0].inventory.counts[c]);
            }
            Game.roles = roles;
            // The party is rebuilt from the saved fighting flags.
            rebuildParty();
        } catch (IOException e) {
            // On a short or broken save the error is printed and Game.roles stays as it was,
            // because it is replaced only at the end.
            e.printStackTrace();
        }
    }

    // ---- what the script opcodes call ----

    /** Story variable id holds the pair. */
    public static void setVariable(int id, int first, int second) {
        // Ids start at 1. Id n uses slots 2n - 2 and 2n - 1, so id 3 holds slots 4 and 5.
        Game.viewport.variables[2 * (id - 1)] = first;
        Game.viewport.variables[2 * (id - 1) + 1] = second;
    }

    public static void showDialog(byte type, int target, byte bg, byte effect, String title, String text) {
        dialog.show(type, target, bg, effect, title, text);
    }

    /** Picture /bg/p<id>.png at x, y over the map; mode 0 takes it away. */
    public static void showImage(int id, int x, int y, int mode) {
        // Any mode other than 0 loads the image again on every call.
        picture = mode == 0 ? null : GameUtil.loadImage("/bg/p" + id + ".png");
        pictureX = x;
        pictureY = y;
    }

    /** Fixes the view on a tile of 16 pixels. */
    public static void setCamera(int x, int y) {
        cameraFixed = true;
        // Tile 5, 3 is pixel 80, 48, then clamped like any view.
        placeView(x * 16, y * 16);
    }

    static Npc npc(int id) {
        // People are searched first, then things. The first match wins, and the result is null if
        // none matches.
        for (int i = 0; i < Game.npcs.length + Game.mapObjects.length; i++) {
            if (thing(i).npcId == id) {
                return thing(i);
            }
        }
        return null;
    }

    public static void hideNpc(int id) {
        npc(id).hidden = true;
    }

    public static void showNpc(int id) {
        npc(id).hidden = false;
    }

    public static void openShop(int mode, int cost, int a, int b, int c, int d, int e, int f) {
        Game.shop.open(mode, cost);
        // Only mode and cost reach the shop. Screen 4 routes keys and painting to it.
        screen = 4;
        inputMode = 2;
    }

    /** The zone's ground takes the colour of this entry of the palette. */
    public static void setBackground(int id) {
        // The id wraps around the four colours, so 6 gives the third. A negative id gives a
        // negative index.
        zone.color = PALETTE[id % PALETTE.length];
    }

    private static final int[] PALETTE = { 0x305020, 0x503818, 0x202040, 0x606060 };

    /** Moves the hero to a tile of 16 pixels. */
    public static void setTile(int x, int y) {
        Game.roles[0].setPosition(x * 16, y * 16);
        followHero();
    }

    /**
     * Chest id gives its item once: a hundred per category, then the item (102 is goods 2, 205
     * is material 5); the chest shows open.
     */
    public static void openChest(int id) {
        if (talkTarget != null) {
            talkTarget.setAction(1);
        }
        // The opened mark is kept in the viewport, so a chest gives its item only once for each
        // saved game.
        if (Game.viewport.isOpened(id)) {
            showNotice("宝箱是空的", true);
            return;
        }
        Game.viewport.setOpened(id);
        int item = id % 100;
        RoleInfo found;
        // Hundreds 0 and 1 give goods, 2 gives equipment, and 3 or more gives materials.
        switch (id / 100) {
            case 0:
            case 1:
                Game.roles[0].inventory.addGoods(item);
                found = Game.goodsTable.getGoods(item);
                break;
            case 2:
                Game.roles[0].inventory.stockItem(item);
                found = Game.itemTable.getItem(item);
                break;
            default:
                Game.roles[0].inventory.addSpecial(item);
                found = Game.materialTable.getItem(item);
                break;
        }
        showNotice("获得" + found.name, true);
    }

    /** The person leaves the zone for good. */
    public static void removeNpc(int id) {
        // The person is marked removed even if none matches now, so the next load of this zone
        // leaves it out.
        Game.viewport.setRemoved(zone.id, id);
        Npc npc = npc(id);
        if (npc != null) {
            npc.hidden = true;
        }
    }

    /** Exit number id of this zone opens (state 1) or closes (0). */
    public static void setDoorState(int id, int open) {
        Game.viewport.setClosed(zone.id, id, open == 0);
    }

    public static void giveGold(int amount) {
        Game.roles[0].money += amount;
    }

    public static void takeGold(int amount) {
        // Money never goes below 0: taking 50 from 30 leaves 0.
        Game.roles[0].money = Math.max(0, Game.roles[0].money - amount);
    }

    public static void removeItem(int id) {
        Game.roles[0].inventory.useItem(id);
    }

    /** The current quest: its hint number, then where it leads (zone, x, y) and who gives it. */
    public static void startQuest(int id, int zoneId, int x, int y, int giver) {
        // The panel rereads the quest after it is stored.
        Game.viewport.quest = new int[] { id, zoneId, x, y, giver };
        infoPanel.refresh();
    }

    public static void showMap() {
        showMiniMap = true;
    }

    public static void hideMap() {
        showMiniMap = false;
    }

    /** Takes away what scripts put on the screen: picture, title, number, effects. */
    public static void resetScene() {
        picture = null;
        screenTitle = null;
        shownNumber = -1;
        flowers = null;
        shakeFrames = 0;
        fadeFrames = 0;
        covered = false;
    }

    /** Puts the thing with this npc id (a chest, a prop) on the map at x, y facing mode. */
    public static void placeObject(int x, int y, int id, int mode) {
        Npc thing = new Npc(zone.id, id, x, y, zone.id);
        thing.setAction(mode);
        Game.mapObjects = append(Game.mapObjects, thing);
    }

    public static void startEffect() {
        flowers = new FlowerField();
    }

    public static void stopEffect() {
        flowers = null;
    }

    /** Role kind id joins (join != 0) or leaves the roles and the fighting party. */
    public static void setParty(int id, int join) {
        Role[] roles = Game.roles;
        int at = -1;
        // If several roles have this type, the last one is used.
        for (int i = 0; i < roles.length; i++) {
            if (roles[i].type == id) {
                at = i;
            }
        }
        // A joining role fights only while fewer than three are fighting. It starts hidden on the
        // hero's place.
        if (join != 0 && at < 0) {
            Role role = new Role(id, Game.roles[0].x, Game.roles[0].y);
            role.update();
            role.levelUp();
            role.visible = false;
            role.selectedFlag = Game.party.length < 3;
            Role[] grown = new Role[roles.length + 1];
            System.arraycopy(roles, 0, grown, 0, roles.length);
            grown[roles.length] = role;
            Game.roles = grown;
        } else if (join == 0 && at > 0) {
            Role[] shrunk = new Role[roles.length - 1];
            System.arraycopy(roles, 0, shrunk, 0, at);
            System.arraycopy(roles, at + 1, shrunk, at, roles.length - at - 1);
            Game.roles = shrunk;
        }
        rebuildParty();
    }

    /** The fighting party: the roles that are marked to fight, in their order. */
    private static void rebuildParty() {
        // Two passes, a count and then a fill, so the array holds exactly the fighters.
        int fighters = 0;
        for (int i = 0; i < Game.roles.length; i++) {
            if (Game.roles[i].selectedFlag) {
                fighters++;
            }
        }
        Game.party = new Role[fighters];
        for (int i = 0, p = 0; i < Game.roles.length; i++) {
            if (Game.roles[i].selectedFlag) {
                Game.party[p++] = Game.roles[i];
            }
        }
    }

    /** Role kind id leads the fighting party (it stays where it is among the roles). */
    public static void setPartyLeader(int id) {
        // The swap lasts only until the next rebuildParty, which goes back to roles order. With
        // the same type twice, the later role ends up leading.
        for (int i = 1; i < Game.party.length; i++) {
            if (Game.party[i].type == id) {
                Role leader = Game.party[i];
                Game.party[i] = Game.party[0];
                Game.party[0] = leader;
            }
        }
    }

    public static void setShake(int amount, int frames) {
        shakeAmount = amount;
        shakeFrames = frames;
    }

    /** Person id shows the emotion (an action of the effect animation) over its head. */
    public static void setMood(int id, int mood) {
        Npc npc = npc(id);
        // 40 pixels above its y, for 10 frames that the event waits out.
        playEffect(mood, npc.x, npc.y - 40, 10);
    }

    /** The effect animation plays action at x, y of the zone for frames; the event waits. */
    private static void playEffect(int action, int x, int y, int frames) {
        effect.setAction(action);
        effectX = x;
        effectY = y;
        effectFrames = frames;
        // The wait equals the frames, so the event resumes as the effect ends.
        waitCount = frames;
    }

    public static void movePlayer(int dx, int dy) {
        Role hero = Game.roles[0];
        // Unlike walking, there is no blocking or edge check here; only the view is clamped.
        hero.setPosition(hero.x + dx, hero.y + dy);
        followHero();
    }

    /** Where a new game of this zone starts, in tiles of 16 pixels. */
    public static void setMapPoint(int x, int y) {
        zone.startX = x * 16;
        zone.startY = y * 16;
    }

    public static void exitGame() {
        // settle turns this into the title at the end of the step.
        state = 8;
    }

    public static void setScreenTitle(String title) {
        screenTitle = title;
    }

    /** Experience for every fighter; a role past its threshold rises a level. */
    public static void addScore(int score) {
        for (int i = 0; i < Game.party.length; i++) {
            Role role = Game.party[i];
            role.experience += score;
            // nextLevelExp must stay above 0, or this loop never ends. With 100 to the next level
            // and no change from levelUp, a score of 250 gives two levels and leaves 50.
            while (role.experience >= role.nextLevelExp) {
                role.experience -= role.nextLevelExp;
                role.level++;
                role.levelUp();
            }
        }
    }

    /** The hero shows the emotion. */
    public static void showEmotion(int id) {
        playEffect(id, Game.roles[0].x, Game.roles[0].y - 40, 10);
    }

    /** A portrait on the right of the screen: picture /bg/p<id>.png; id 0 takes it away. */
    public static void showPortrait(int id, int side) {
        // Side 0 puts the portrait at the left edge and any other side 80 pixels from the right,
        // with its top 160 pixels above the bottom. The id also serves as the mode, so id 0
        // removes it.
        showImage(id, side == 0 ? 0 : Game.screenWidth - 80, Game.screenHeight - 160, id);
    }

    /** Hides (hide != 0) or shows the person. */
    public static void hideSprite(int id, int hide) {
        npc(id).hidden = hide != 0;
    }

    public static void saveProgress() {
        // The viewport records its state before the game is saved.
        Game.viewport.save();
        MenuScreen.saveGame();
    }

    /** 0 clear, anything else falling petals. */
    public static void setWeather(int id) {
        flowers = id == 0 ? null : new FlowerField();
    }

    /** The event waits for a key. */
    public static void pauseGame() {
        // mapKey uses up the next key to clear this.
        waitKey = true;
    }

    /** Shows the number at x, y (below 0: nothing). */
    public static void showNumber(int value, int x, int y) {
        shownNumber = value;
        numberX = x;
        numberY = y;
    }

    public final void waitFrames(int frames) {
        waitCount = frames;
    }

    /** Fades to (or, with direction 1, from) the colour over the frames; the event waits. */
    public final void fadeScreen(int frames, int color, int direction) {
        // At least one frame, so the share never divides by zero. The wait uses the frames as
        // given.
        fadeLength = Math.max(1, frames);
        fadeFrames = fadeLength;
        fadeColor = color;
        fadeIn = direction == 1;
        covered = false;
        waitCount = frames;
    }

    public final void setSwitch(int id, boolean on) {
        // id must be inside the switches array.
        Game.viewport.switches[id] = (byte) (on ? 1 : 0);
    }

    /** Person id walks distance pixels with action dir; the event waits the walk out. */
    public final void moveActor(int id, int dir, int distance, int speed, int unused) {
        Npc npc = npc(id);
        npc.setAction(dir);
        // Left and right move x and up and down move y by distance. Any other action moves
        // nothing.
        npc.move(dir == 5 ? -distance : dir == 7 ? distance : 0, dir == 3 ? -distance : dir == 1 ? distance : 0);
        // The event waits distance / speed frames; speed below 1 counts as 1.
        waitCount = distance / Math.max(1, speed);
    }

    public final void turnActor(int id, int action) {
        npc(id).setAction(action);
    }

    public final void moveActorTo(int id, int x, int y, int speed, int action) {
        Npc npc = npc(id);
        // The distance adds the two axes: from 10, 10 to 40, 50 is 70, which is 17 frames at speed
        // 4.
        int distance = Math.abs(npc.x - x) + Math.abs(npc.y - y);
        npc.move(x - npc.x, y - npc.y);
        npc.setAction(action);
        waitCount = distance / Math.max(1, speed);
    }

    /** A new person of the zone: npc id at x, y facing action, with event entry. */
    public final void spawnActor(int group, int id, int x, int unused, int y, int action, int entry) {
        Npc npc = new Npc(zone.id, id, x, y, zone.id);
        npc.index = entry;
        npc.setAction(action);
        Game.npcs = append(Game.npcs, npc);
    }

    /** Person id appears at x, y with action and frame, hidden or not. */
    public final void drawSprite(int id, int action, int x, int frame, int y, int hide, int unused, int a, int b) {
        Npc npc = npc(id);
        npc.move(x - npc.x, y - npc.y);
        npc.setAction(action);
        npc.sprite.setFrame(frame);
        npc.hidden = hide != 0;
    }

    /** The effect animation plays action at x, y for frames. */
    public final void showEffect(int action, int frames, int a, int b, int x, int y, int c, int d) {
        playEffect(action, x, y, frames);
    }

    /** One item into the bag: category (0 goods, 1 equipment, 2 materials) and id. */
    public final void setItem(int category, int id) {
        switch (category) {
            case 0:
                Game.roles[0].inventory.addGoods(id);
                break;
            case 1:
                Game.roles[0].inventory.stockItem(id);
                break;
            default:
                Game.roles[0].inventory.addSpecial(id);
                break;
        }
    }

    /** A short scene: the view moves to x, y (tiles) and the event waits the frames. */
    public final void playCutscene(int x, int y, int frames, int a, int b, int c) {
        setCamera(x, y);
        waitCount = frames;
    }

    /** Person id takes the colours of another look: it shows action and frame. */
    public final void setPalette(int id, int action, int x, int frame, int y, int a, int b, int c) {
        // Only action, place and frame are applied, and the person is shown.
        drawSprite(id, action, x, frame, y, 0, 0, 0, 0);
    }

    /** A region of the zone (x, y, width, height) becomes a new exit to zoneId. */
    public final void setRegion(int zoneId, int a, int x, int b, int y, int c, int width, int height, int d, int e) {
        int[][] exits = new int[zone.exits.length + 1][];
        System.arraycopy(zone.exits, 0, exits, 0, zone.exits.length);
        // The hero enters the target zone at this region's corner x, y.
        exits[zone.exits.length] = new int[] { x, y, width, height, zoneId, x, y };
        zone.exits = exits;
    }

    public final void scrollCamera(int dx, int dy) {
        cameraFixed = true;
        // The view moves from where it is, clamped, and stops following.
        placeView(Game.viewport.viewX + dx, Game.viewport.viewY + dy);
    }

    public final void lockInput() {
        inputLocked = true;
    }

    public final void unlockInput() {
        inputLocked = false;
    }

    /** Two lines on a page, the event waits for it to close. */
    public final void showChoice(String first, String second) {
        dialog.showPage(first + " " + second, true);
    }

    /** The talking person turns (action) and the event waits the frames. */
    public final void playEvent(int id, int action, int a, int frames, int b, int c, int d) {
        turnActor(id, action);
        waitCount = frames;
    }

    public final void endEvent() {
        // stepMap's event loop stops and the map takes keys again.
        status = 1;
    }

    public final void setActorFlag(int id, int badge) {
        npc(id).badge = (byte) badge;
    }

    public final void clearScreen() {
        resetScene();
    }

    /** Mode 0 types the text, any other mode shows it as a full page. */
    public final void showText(int mode, String text, int unused) {
        if (mode == 0) {
            dialog.showTyping(text);
        } else {
            DialogPanel.showFullScreen(text);
        }
    }

    public final void placeActor(int id, int x, int y, int action) {
        Npc npc = npc(id);
        npc.move(x - npc.x, y - npc.y);
        npc.setAction(action);
    }

    public final void setActorAction(int action) {
        playerDirection = action;
        Game.roles[0].playAnimation(action);
    }

    /** Picture id at the top left corner of the screen; 0 takes it away. */
    public final void setWindow(int id, int show) {
        // Show 0 removes the picture.
        showImage(id, 0, 0, show);
    }

    public final void setActorFrame(int id, int action, int frame) {
        Npc npc = npc(id);
        npc.setAction(action);
        npc.sprite.setFrame(frame);
    }

    /** The view follows the hero again. */
    public final void refreshScene() {
        cameraFixed = false;
        followed = null;
        followHero();
    }

    /** The view follows person id (0: the hero again). */
    public final void followActor(int id, int unused) {
        // An id that matches no one also follows the hero, because npc returns null.
        followed = id == 0 ? null : npc(id);
        cameraFixed = false;
        followHero();
    }

    /** Person id goes to x, y with action, frame and hidden flag. */
    public final void setAnimation(int id, int x, int y, int action, int frame, int hide) {
        drawSprite(id, action, x, frame, y, hide, 0, 0, 0);
    }

    /** Ends waits, shaking, fading and music. */
    public final void stopAll() {
        waitCount = 0;
        shakeFrames = 0;
        fadeFrames = 0;
        covered = false;
        music.stop();
    }

    /** Person id walks to x, y with action. */
    public final void setActorPath(int id, int action, int x, int y) {
        // Walks at a fixed speed of 4.
        moveActorTo(id, x, y, 4, action);
    }

    public final void setCurrentScene(int scene) {
        currentScene = scene;
    }
}
