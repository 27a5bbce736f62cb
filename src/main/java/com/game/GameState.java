package com.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.Animation;

/**
 * The game's only canvas: runs the frame loop and hands keys and paint to the screen in use.
 * state: 0 title menu, 1 map, 6 back to the map after a battle, 7 battle, 8 back to the title.
 */
public final class GameState extends BaseCanvas implements Runnable {
    private static GameMIDlet midlet;
    static GameState instance;
    private static boolean paused;
    private static Thread loop;

    public static byte state;
    public static int nextState;
    public static MainMenu mainMenu;
    public static Sound music = new Sound();
    public static DialogPanel dialog;
    public static Animation effect;
    public static QuestPanel infoPanel = new QuestPanel();
    public static MenuScreen assets;

    public static Image shadowImage;
    public static Image markerImage;
    public static Image[] badges = new Image[3];
    public static Image[] frames = new Image[2];
    public static Image[] numberImages = new Image[4];

    // script and dialog state
    public static int status;
    public static int screen = 1;
    public static int inputMode;
    public static boolean talking;
    public static boolean eventLocked;
    public static int currentScene;
    public static int screenMode;

    // battle and loading
    public static int loadStep;
    public static int loadProgress;
    public static int loadMode;
    public static boolean transitioning;
    public static int continueCount;
    public static int dataLoaded;
    public static int playerDirection;
    public static int battleStep;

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
        loop = null;
        music.stop();
    }

    public static void resume() {
        paused = false;
        if (loop == null) {
            loop = new Thread(instance);
            loop.start();
        }
        music.play(0);
    }

    public final void run() {
        Thread self = Thread.currentThread();
        while (loop == self && !paused) {
            step();
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(80);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** One frame of game logic: state changes asked for by the screens. */
    public static void step() {
        if (state == 8) {
            mainMenu = new MainMenu();
            mainMenu.state = 1;
            state = 0;
            music.play(0);
        }
        if (nextState != 0) {
            state = (byte) nextState;
            nextState = 0;
        }
    }

    protected final void keyPressed(int keyCode) {
        switch (state) {
            case 0:
                mainMenu.handleKey(keyCode);
                break;
            default:
                break;
        }
    }

    protected final void paint(Graphics g) {
        switch (state) {
            case 0:
                mainMenu.paint(g);
                break;
            default:
                fillBackground(g, 0);
                break;
        }
    }

    public static void startGame() {
        state = 1;
    }

    public static void quitGame(boolean unconditional) throws MIDletStateChangeException {
        paused = true;
        loop = null;
        music.stop();
        midlet.destroyApp(unconditional);
        midlet.notifyDestroyed();
    }

    /** Asks the phone to open the operator's page of more games. */
    public static void openMoreGames() {
        try {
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
    }

    public static void clearCache() {
    }

    public static void setTarget(int target) {
    }

    public static void startBattle(int kind) {
    }

    public static void spawnEnemy(int kind) {
    }

    public static void removeEnemy(int kind) {
    }

    public static byte[] encodeSaveData(Role[] roles) {
        return new byte[0];
    }

    public static void decodeSaveData(byte[] data) {
    }

    // members the script opcodes call
    public static void setVariable(int id, int a, int b) {
    }

    public static void showDialog(byte type, int target, byte bg, byte effect, String title, String text) {
    }

    public static void showImage(int id, int x, int y, int mode) {
    }

    public static void setCamera(int x, int y) {
    }

    public static void hideNpc(int id) {
    }

    public static void showNpc(int id) {
    }

    public static void openShop(int mode, int cost, int a, int b, int c, int d, int e, int f) {
    }

    public static void setBackground(int id) {
    }

    public static void setTile(int x, int y) {
    }

    public static void openChest(int id) {
    }

    public static void removeNpc(int id) {
    }

    public static void setDoorState(int id, int open) {
    }

    public static void giveGold(int amount) {
    }

    public static void takeGold(int amount) {
    }

    public static void removeItem(int id) {
    }

    public static void startQuest(int a, int b, int c, int d, int e) {
    }

    public static void showMap() {
    }

    public static void hideMap() {
    }

    public static void resetScene() {
    }

    public static void placeObject(int x, int y, int id, int mode) {
    }

    public static void startEffect() {
    }

    public static void stopEffect() {
    }

    public static void setParty(int id, int join) {
    }

    public static void setPartyLeader(int id) {
    }

    public static void setShake(int a, int b) {
    }

    public static void setMood(int a, int b) {
    }

    public static void movePlayer(int dx, int dy) {
    }

    public static void setMapPoint(int a, int b) {
    }

    public static void exitGame() {
    }

    public static void setScreenTitle(String title) {
    }

    public static void addScore(int score) {
    }

    public static void showEmotion(int id) {
    }

    public static void showPortrait(int a, int b) {
    }

    public static void hideSprite(int a, int b) {
    }

    public static void saveProgress() {
    }

    public static void setWeather(int id) {
    }

    public static void pauseGame() {
    }

    public static void showNumber(int a, int b, int c) {
    }

    public final void waitFrames(int frames) {
    }

    public final void fadeScreen(int a, int b, int c) {
    }

    public final void setSwitch(int id, boolean on) {
    }

    public final void moveActor(int a, int b, int c, int d, int e) {
    }

    public final void turnActor(int a, int b) {
    }

    public final void moveActorTo(int a, int b, int c, int d, int e) {
    }

    public final void spawnActor(int a, int b, int c, int d, int e, int f, int g) {
    }

    public final void drawSprite(int a, int b, int c, int d, int e, int f, int g, int h, int i) {
    }

    public final void showEffect(int a, int b, int c, int d, int e, int f, int g, int h) {
    }

    public final void setItem(int a, int b) {
    }

    public final void playCutscene(int a, int b, int c, int d, int e, int f) {
    }

    public final void setPalette(int a, int b, int c, int d, int e, int f, int g, int h) {
    }

    public final void setRegion(int a, int b, int c, int d, int e, int f, int g, int h, int i, int j) {
    }

    public final void scrollCamera(int a, int b) {
    }

    public final void lockInput() {
    }

    public final void unlockInput() {
    }

    public final void showChoice(String a, String b) {
    }

    public final void playEvent(int a, int b, int c, int d, int e, int f, int g) {
    }

    public final void endEvent() {
    }

    public final void setActorFlag(int a, int b) {
    }

    public final void clearScreen() {
    }

    public final void showText(int a, String text, int b) {
    }

    public final void placeActor(int a, int b, int c, int d) {
    }

    public final void setActorAction(int a) {
    }

    public final void setWindow(int a, int b) {
    }

    public final void setActorFrame(int a, int b, int c) {
    }

    public final void refreshScene() {
    }

    public final void followActor(int a, int b) {
    }

    public final void setAnimation(int a, int b, int c, int d, int e, int f) {
    }

    public final void stopAll() {
    }

    public final void setActorPath(int a, int b, int c, int d) {
    }

    public final void setCurrentScene(int scene) {
    }
}
