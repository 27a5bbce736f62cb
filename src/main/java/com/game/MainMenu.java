/*
 * Runs the title screen as a key-driven state machine in which state picks both what paint draws
 * and how handleKey reacts. State 0 is the press-any-key logo and 1 is the wrapping main menu.
 * States 2 and 3 show paged help and about text, 4 toggles sound, and 6 asks before quitting.
 * States 5 and 7 draw logo frames, and 8 and 9 hand keys and painting to the shared
 * InteractiveScreen. handleKey sets the fields the next paint reads (lines, scrollPage,
 * soundLabel), and paint itself advances the intro and returns from states 8 and 9 to the menu.
 */
package com.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.Animation;
import unnamed.InteractiveScreen;

public final class MainMenu extends BaseCanvas {
    /**
     * Five optional images, loaded only when Game.useLogoFrames is set and null otherwise, which
     * the quit prompt checks before drawing them.
     */
    private Image[] logoFrames;
    // number of entries in the main menu
    private static byte entryCount = 9;
    /**
     * Current screen: handleKey and paint both switch on its values 0 to 9.
     */
    public byte state;
    private Animation menu;
    /**
     * Highlighted entry, kept in 0 to entryCount - 1 by the wrap in handleKey.
     */
    private byte selected;
    /**
     * Page offset for the help and about text. Each page moves the text up 153 pixels, the height
     * of their clip window, and it is reset to 0 on leaving either screen.
     */
    private int scrollPage;
    /**
     * Text lines of the help or about screen, filled by handleKey just before it switches to state
     * 2 or 3.
     */
    private String[] lines;
    private Image logo;
    /**
     * Intro progress: the first paint raises it from 0 to 1 without drawing, and the logo is drawn
     * while it is 1. A key press raises it again and leaves the intro.
     */
    private byte introStep = 0;
    public static String helpText = "方向键上(或2键):菜单指令向上/角色向上移动N方向键下(或8键):菜单指令向下/角色向下移动N方向键左(或4键):菜单指令向左/角色向左移N方向键右(或6键):菜单指令向右/角色向右移动N方向键中(或5键):确定/对话/开启宝箱N0键:查看任务提示N左软键:确定/游戏中调出人物菜单N右软键:返回/游戏中调出系统菜单N本游戏具有互动功能，使用互动功能将会产生流量，流量资费按中国移动流量资费标准收取N";
    private String aboutText = "示例研发方为青云侠影游戏的软件著作权人。示例研发方授权示例运营方在中国大陆从事本游戏的商业运营。示例运营方同时负责处理本游戏运营的相关客户服务及技术支持。N客服联系人:李明N电话:4000000000Nemail: support@mail.exampleN";
    /**
     * Sound status text shown by the settings screen, set on entering that screen and on each
     * toggle.
     */
    private String soundLabel = "";

    /**
     * Loads the menu animation and the intro logo, plus the logo frames a_0 to a_4 when enabled,
     * then syncs the animation action with the preselected entry.
     */
    public MainMenu() {
        this.menu = GameUtil.loadAnimation("/sp/mainmenu", (byte) 0);
        this.state = 0;
        this.logo = GameUtil.loadImage("/logo/pslogo.png");
        if (Game.useLogoFrames) {
            this.logoFrames = new Image[5];

            for (int i = 0; i < this.logoFrames.length; ++i) {
                this.logoFrames[i] = GameUtil.loadImage("/logo/a_" + i + ".png");
            }
        }

        // preselect "continue" when a saved game exists
        if (MenuScreen.hasSave(Game.store, Game.saveName)) {
            this.selected = 1;
        } else {
            this.selected = 0;
        }

        this.menu.setAction(this.selected);
    }

    /**
     * Handles one key press for the current state. Codes 50, 56 and 53 are the Canvas codes for
     * keys 2, 8 and 5, and the negative codes are handset key codes handled alongside them, with
     * -7 leading back to the menu from most screens.
     */
    public final void handleKey(int keyCode) {
        switch (this.state) {
            // Any key ends the intro and shows the menu.
            case 0:
                ++this.introStep;
                this.state = 1;
                break;
            case 1:
                switch (keyCode) {
                    case -7:
                        this.state = 1;
                        break;
                    case -5:
                    case 53:
                        // Each value of selected is the index of the highlighted menu entry, and it
                        // is also the animation action shown for it.
                        switch (this.selected) {
                            case 0:
                                // Music stops before a new game starts, and the menu's images are
                                // released only after the game has been started.
                                GameState.music.stop();
                                Game.newGame();
                                GameState.startGame();
                                this.releaseResources();
                                break;
                            case 1:
                                // The save is checked again when confirmed, so with no save this
                                // entry does nothing and the menu stays up.
                                if (MenuScreen.hasSave(Game.store, Game.saveName)) {
                                    Game.loadGame();
                                    this.releaseResources();
                                }
                                break;
                            case 2:
                                GameState.openMoreGames();
                                break;
                            case 3:
                                // Interactive pages run inside this canvas: in states 8 and 9,
                                // keys and painting go to the singleton until it reports closed.
                                InteractiveScreen.getInstance().openFirstPage();
                                this.state = 8;
                                break;
                            case 4:
                                InteractiveScreen.getInstance().openSecondPage();
                                this.state = 9;
                                break;
                            case 5:
                                // The label is built from the current setting on entry, so the
                                // settings screen shows it at once.
                                if (Sound.enabled == 1) {
                                    this.soundLabel = "声音：开 ";
                                } else {
                                    this.soundLabel = "声音：关 ";
                                }

                                this.state = 4;
                                break;
                            case 6:
                                // Text is split for a width of 150 each time the screen opens, and
                                // scrollPage is still 0 from the last exit.
                                this.lines = GameUtil.splitLines(this.aboutText, 150);
                                this.state = 3;
                                break;
                            case 7:
                                this.lines = GameUtil.splitLines(helpText, 150);
                                this.state = 2;
                                break;
                            case 8:
                                // Exit asks for confirmation instead of quitting at once.
                                this.state = 6;
                        }
                        break;
                    case -2:
                    case 56:
                        // Selection wraps around, so with entryCount = 9 moving down from 8 goes
                        // to 0 and moving up from 0 goes to 8. selected is a byte, and entryCount
                        // must stay below 128 for this to work.
                        ++this.selected;
                        if (this.selected > entryCount - 1) {
                            this.selected = 0;
                        }

                        this.menu.setAction(this.selected);
                        break;
                    case -1:
                    case 50:
                        --this.selected;
                        if (this.selected < 0) {
                            this.selected = (byte) (entryCount - 1);
                        }

                        this.menu.setAction(this.selected);
                }
                break;
            case 2:
                switch (keyCode) {
                    case -7:
                        this.state = 1;
                        this.scrollPage = 0;
                        break;
                    case -2:
                    case 56:
                        // Help allows pages 0 to 2, that is three windows of 9 lines each (153 /
                        // 17). A key past either end returns without change.
                        if (this.scrollPage >= 2) {
                            return;
                        }

                        ++this.scrollPage;
                        break;
                    case -1:
                    case 50:
                        if (this.scrollPage <= 0) {
                            return;
                        }

                        --this.scrollPage;
                }
                break;
            case 3:
                switch (keyCode) {
                    case -7:
                        this.scrollPage = 0;
                        this.state = 1;
                        break;
                    case -2:
                    case 56:
                        // About text has only pages 0 and 1.
                        if (this.scrollPage >= 1) {
                            return;
                        }

                        ++this.scrollPage;
                        break;
                    case -1:
                    case 50:
                        if (this.scrollPage <= 0) {
                            return;
                        }

                        --this.scrollPage;
                }
                break;
            case 4:
                switch (keyCode) {
                    case -7:
                        this.state = 1;
                        break;
                    case -6:
                    case -5:
                    case 53:
                        // Turning sound off stops the music at once, and turning it on restarts it
                        // with play(0).
                        if (Sound.enabled == 1) {
                            Sound.enabled = 0;
                            GameState.music.stop();
                            this.soundLabel = "声音：关";
                        } else {
                            Sound.enabled = 1;
                            this.soundLabel = "声音：开";
                            GameState.music.play(0);
                        }
                }
                break;
            case 5:
                switch (keyCode) {
                    case -7:
                        this.state = 1;
                        break;
                    case -6:
                    case -5:
                    case 53:
                        GameState.openMoreGames();
                }
                break;
            case 6:
                switch (keyCode) {
                    case -7:
                        this.state = 1;
                        break;
                    case -6:
                    case -5:
                    case 53:
                        // If quitting throws, the error is printed and the quit prompt stays on
                        // screen.
                        try {
                            GameState.quitGame(true);
                        } catch (MIDletStateChangeException e) {
                            e.printStackTrace();
                        }
                }
                break;
            case 7:
                // Here the back key quits and the confirm keys open more games, unlike state 5,
                // where the back key returns to the menu.
                switch (keyCode) {
                    case -7:
                        try {
                            GameState.quitGame(true);
                        } catch (MIDletStateChangeException e) {
                            e.printStackTrace();
                        }
                        break;
                    case -6:
                    case -5:
                    case 53:
                        GameState.openMoreGames();
                }
                break;
            case 8:
            case 9:
                // All keys go to the interactive screen, and paint detects when it has closed.
                InteractiveScreen.getInstance().handleKey(keyCode);
        }

    }

    /**
     * Draws the current state. Colours 0 and 16777215 are black and white, and the drawImage
     * anchors used are 3 for centred, 36 for bottom-left and 40 for bottom-right.
     */
    public final void paint(Graphics g) {
        switch (this.state) {
            case 0:
                switch (this.introStep) {
                    // The first intro frame draws nothing and only advances introStep to 1.
                    case 0:
                        ++this.introStep;
                        return;
                    case 1:
                        g.drawImage(this.logo, 0, 0, 0);
                        g.setColor(16777215);
                        GameUtil.drawCaption(g, "按任意键继续...", Game.screenWidth >> 1, Game.screenHeight - 10, 33);
                        break;
                    default:
                }
                break;
            case 1:
                g.setColor(0);
                g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
                // While the menu shows, the animation is re-centred and advanced one step on every
                // frame.
                this.menu.setPosition(Game.screenWidth / 2, Game.screenHeight / 2);
                this.menu.draw(g);
                this.menu.update();
                break;
            case 2:
                g.setColor(0);
                g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
                g.setColor(16777215);
                GameUtil.drawCaption(g, "帮助", Game.screenWidth / 2 - MatrixFont.getInstance().stringWidth("帮助") / 2, Game.originY - 4, 20);
                g.setColor(16777215);
                g.setClip(Game.originX + 2, Game.originY + 28, 165, 153);

                for (int i = 0; i < this.lines.length; ++i) {
                    GameUtil.drawCaption(g, this.lines[i], Game.originX + 8, Game.originY + 42 + i * 17 - this.scrollPage * 153, 36);
                }

                // The clip is restored so that the back label below the text window gets drawn.
                g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                GameUtil.drawCaption(g, "返回", Game.screenWidth - 30, Game.screenHeight - 20, 0);
                break;
            case 3:
                g.setColor(0);
                g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
                g.setColor(16777215);
                GameUtil.drawCaption(g, "关于", Game.screenWidth / 2 - MatrixFont.getInstance().stringWidth("帮助") / 2, Game.originY - 4, 20);
                g.setClip(Game.originX + 2, Game.originY + 28, 170, 153);

                for (int i = 0; i < this.lines.length; ++i) {
                    GameUtil.drawCaption(g, this.lines[i], Game.originX + 8, Game.originY + 42 + i * 17 - this.scrollPage * 153, 36);
                }

                g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                GameUtil.drawCaption(g, "返回", Game.screenWidth - 30, Game.screenHeight - 20, 0);
                break;
            case 4:
                g.setColor(0);
                g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
                g.setColor(16777215);
                GameUtil.drawCaption(g, "设置", Game.screenWidth / 2 - MatrixFont.getInstance().stringWidth("帮助") / 2, Game.originY - 4, 20);
                g.setColor(16777215);
                // Shift binds looser than minus, so x is (screenWidth - label width) / 2. For a
                // 240-wide screen and an 80-pixel label that gives 80, which centres the label.
                GameUtil.drawCaption(g, this.soundLabel, Game.screenWidth - Game.font.stringWidth(this.soundLabel) >> 1, Game.originY + 100, 36);
                GameUtil.drawCaption(g, "返回", Game.screenWidth - 30, Game.screenHeight - 20, 0);
                break;
            case 5:
                g.setColor(0);
                g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
                g.drawImage(this.logoFrames[4], Game.screenWidth >> 1, Game.screenHeight >> 1, 3);
                g.drawImage(this.logoFrames[1], 0, Game.screenHeight, 36);
                g.drawImage(this.logoFrames[0], Game.screenWidth, Game.screenHeight, 40);
                break;
            case 6:
                g.setColor(0);
                g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
                g.setColor(16777215);
                g.drawString("是否退出游戏？", Game.screenWidth >> 1, Game.screenHeight >> 1, 17);
                // The frames are drawn only if they were loaded.
                if (this.logoFrames != null) {
                    g.drawImage(this.logoFrames[1], 0, Game.screenHeight, 36);
                    g.drawImage(this.logoFrames[0], Game.screenWidth, Game.screenHeight, 40);
                }
                break;
            case 7:
                g.setColor(0);
                g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
                g.drawImage(this.logoFrames[4], Game.screenWidth >> 1, Game.screenHeight >> 1, 3);
                g.drawImage(this.logoFrames[3], 0, Game.screenHeight, 36);
                g.drawImage(this.logoFrames[2], Game.screenWidth, Game.screenHeight, 40);
                break;
            case 8:
            case 9:
                InteractiveScreen.getInstance().paint(g);
                // This is checked after painting, so the interactive screen's last frame is drawn
                // before the menu returns.
                if (InteractiveScreen.getInstance().isClosed()) {
                    this.state = 1;
                }
        }

    }

    /**
     * Drops the logo, menu animation and text lines and asks for garbage collection. It is called
     * only after a new or loaded game has started.
     */
    private void releaseResources() {
        this.logo = null;
        this.menu = null;
        this.lines = null;
        System.gc();
    }
}
