/*
 * Runs a shop screen with three states: a three-entry main menu (state 0), a buy grid (state 1)
 * and a sell grid built from the first role's inventory (state 2). open loads the menu sprites and
 * the buy stock, and release drops them when a grid is left. paint draws the current state and
 * records in hoverIndex which list entry sits under the cursor, and handleKey compares that with
 * cursor before opening a quantity dialog. Unit prices are held in attackPower, and the cost field
 * tags each entry's category, which picks the icon set and the inventory call used to buy or sell.
 */
package com.game;

import javax.microedition.lcdui.Graphics;

import unnamed.Animation;

/**
 * 商店界面
 */
public final class ShopScreen {
    /**
     * Entries shown in the grid: the shop stock after open, or the player's owned entries after
     * loadSellableItems.
     */
    private RoleInfo[] items;
    /**
     * True while the buy quantity dialog is open in state 1.
     */
    private boolean showDialog = false;
    /**
     * Screen origin, captured once at construction. Every grid and text position is offset by it.
     */
    private int offsetX;
    private int offsetY;
    private Animation panelSprite;
    private Animation mainSprite;
    private boolean busy = false;
    /**
     * 0 is the main menu, 1 the buy grid and 2 the sell grid. Both paint and handleKey switch on
     * it.
     */
    private byte state;
    /**
     * Stock set passed to open. With mode 4, leaving a grid returns through BattleScene.goBack
     * instead of release.
     */
    private int mode;
    /**
     * Selected main-menu entry, 0 to 2. It is also used as the menu sprite's frame.
     */
    private int menuIndex;
    /**
     * Cycles 0 to 4, one step per painted dialog frame, to sway the quantity arrows.
     */
    private int animTick = 0;
    /**
     * Set by paint when the current buy total exceeds the player's money. handleKey reads it to
     * stop raising buyCount.
     */
    private boolean notEnoughMoney;
    /**
     * List index found under the cursor on the last paint. handleKey opens a dialog only when it
     * equals cursor.
     */
    private int hoverIndex;
    /**
     * Fixed grid offsets. Together with the constants in the draw calls, they place the first cell
     * at offsetX+13, offsetY+29 (70-25-32 and 79+6-56).
     */
    private int scrollX = 25;
    private int scrollY = 6;
    /**
     * Units chosen in the sell dialog, from 0 up to the owned count held in duration.
     */
    private int sellCount;
    /**
     * Units chosen in the buy dialog, 0 to 99.
     */
    private int buyCount;
    /**
     * Grid cell under the cursor. It wraps over 18 cells, three rows of six, whatever the list
     * length.
     */
    private int cursor;
    private boolean sellDialog = false;

    /**
     * 出售列表中的物品数
     */
    private int itemCount;
    /**
     * Set by purchase so the buy dialog shows a success line until a confirm key clears it.
     */
    private boolean purchased = false;
    /**
     * Inventory route derived from an entry's cost: 2 for cost 5, 1 for cost 1 to 4, and 0 for
     * anything else.
     */
    private int paymentType;

    public ShopScreen() {
        offsetX = Game.originX;
        offsetY = Game.originY;
    }

    /**
     * Loads both frames of /sp/menu and fills items for the given mode. Any mode other than 0 or 1
     * leaves items unchanged.
     */
    public final void open(int mode, int cost) {
        ShopScreen shop = this;
        mainSprite = GameUtil.loadAnimation("/sp/menu", (byte) 5);
        panelSprite = GameUtil.loadAnimation("/sp/menu", (byte) 6);
        shop.mode = mode;
        switch (mode) {
            default:
                break;

            // Mode 0 stocks goods ids 1 to 6 in slots 0 to 5, and materialTable ids 1 to 4 in
            // slots 6 to 9.
            case 0:
                items = new RoleInfo[10];
                for (int i = 0; i < 6; i++) {
                    items[i] = Game.goodsTable.getGoods(i + 1);
                }
                for (int i = 6; i < items.length; i++) {
                    items[i] = Game.materialTable.getItem(i - 5);
                }
                // The four material slots get their unit prices by writing attackPower on the
                // entries the table returned.
                items[6].attackPower = 300;
                items[7].attackPower = 300;
                items[8].attackPower = 300;
                items[9].attackPower = 1000;
                shop.state = 0;
                break;

            // Mode 1 stocks itemTable ids 8 to 25, which fills all 18 grid cells.
            case 1:
                items = new RoleInfo[18];
                for (int i = 0; i < items.length; i++) {
                    items[i] = new RoleInfo();
                    items[i] = Game.itemTable.getItem(i + 8);
                }
                shop.state = 0;
                break;
        }
    }

    public final void paint(Graphics g) {
        ShopScreen shop = this;
        switch (shop.state) {
            default:
                break;

            // Main menu: the sprite frame matching menuIndex is drawn centred on the screen.
            case 0:
                if (shop.mainSprite.getFrame() != shop.menuIndex) {
                    shop.mainSprite.setFrame(shop.menuIndex);
                }
                shop.mainSprite.setPosition(Game.screenWidth / 2, Game.screenHeight / 2);
                shop.mainSprite.paint(g);
                shop.mainSprite.update();
                break;

            // Buy grid: six columns 26 px apart and rows 27 px apart. For example, cell 7 is drawn
            // one column right of and one row below cell 0.
            case 1:
                shop.panelSprite.setPosition(Game.screenWidth / 2, Game.screenHeight / 2);
                shop.panelSprite.paint(g);
                shop.panelSprite.update();
                int cell = 0;
                switch (shop.mode) {
                    default:
                        break;

                    case 0:
                        for (int i = 0; i < shop.items.length; i++) {
                            // In mode 0 the first six slots are goods and the rest use
                            // specialIcons. Both icon sets are indexed by tier.
                            if (i < 6)
                                g.drawImage(GameState.assets.goodsIcons[shop.items[i].tier], 70 - shop.scrollX - 32 + shop.offsetX + cell % 6 * 26, 79 + shop.scrollY - 56 + shop.offsetY + cell / 6 * 27, 0);
                            else {
                                g.drawImage(GameState.assets.specialIcons[shop.items[i].tier], 70 - shop.scrollX - 32 + shop.offsetX + cell % 6 * 26, 79 + shop.scrollY - 56 + shop.offsetY + cell / 6 * 27, 0);
                            }
                            // Here cell always equals i, so hoverIndex is set only when the cursor
                            // lies on a filled cell. On an empty cell it keeps an earlier value,
                            // which handleKey compares against cursor before opening the dialog.
                            if (cell == shop.cursor) {
                                shop.hoverIndex = i;
                                GameUtil.drawTextBox(g, shop.items[shop.cursor].name + ":" + shop.items[shop.cursor].description, 23 + shop.offsetX, 133 + shop.offsetY, 135, 50, 0xFF);
                            }
                            cell++;
                        }
                        break;

                    case 1:
                        for (int i = 0; i < shop.items.length; i++) {
                            // In mode 1, cost 1 selects the weapon icons and any other value the
                            // armour icons.
                            if (shop.items[i].cost == 1)
                                g.drawImage(GameState.assets.weaponIcons[shop.items[i].tier], 70 - shop.scrollX - 32 + shop.offsetX + cell % 6 * 26, 78 + shop.scrollY - 56 + shop.offsetY + cell / 6 * 27, 0);
                            else {
                                g.drawImage(GameState.assets.armorIcons[shop.items[i].tier], 70 - shop.scrollX - 32 + shop.offsetX + cell % 6 * 26, 78 + shop.scrollY - 56 + shop.offsetY + cell / 6 * 27, 0);
                            }
                            if (cell == shop.cursor) {
                                shop.hoverIndex = i;
                                GameUtil.drawTextBox(g, shop.items[shop.cursor].name + ":" + shop.items[shop.cursor].description, 23 + shop.offsetX, 133 + shop.offsetY, 135, 50, 0xFF);
                            }
                            cell++;
                        }
                        break;
                }
                // The cursor frame uses the same 26 by 27 cell pitch as the icons.
                g.drawImage(GameState.assets.menuIcons[2], 28 + shop.offsetX + shop.cursor % 6 * 26, 41 + shop.offsetY + shop.cursor / 6 * 27, 0);
                if (!shop.showDialog) break;
                // The dialog panel is one image drawn right-anchored at the screen centre, plus
                // its mirror (transform 2) drawn left-anchored there, so the two halves form a
                // symmetric panel.
                g.drawImage(GameState.assets.menuIcons[4], Game.screenWidth / 2, Game.screenHeight >> 1, 10);
                g.drawRegion(GameState.assets.menuIcons[4], 0, 0, GameState.assets.menuIcons[4].getWidth(), GameState.assets.menuIcons[4].getHeight(), 2, Game.screenWidth / 2, Game.screenHeight >> 1, 6);
                if (!shop.purchased) {
                    // The total is buyCount times the unit price in attackPower. If it exceeds the
                    // first role's money, the dialog shows a two-line shortage notice instead of
                    // the quantity controls.
                    if (shop.buyCount * shop.items[shop.hoverIndex].attackPower > Game.roles[0].money) {
                        shop.notEnoughMoney = true;
                        g.setColor(0);
                        GameUtil.drawCaption(g, "您的金钱", Game.screenWidth - MatrixFont.getInstance().stringWidth("您的金钱") >> 1, shop.notEnoughMoney ? Game.screenHeight - 50 >> 1 : 10 + (Game.screenHeight - 60) >> 1, (1 << 4) + (1 << 2));
                        GameUtil.drawCaption(g, "不足！", Game.screenWidth - MatrixFont.getInstance().stringWidth("不足！") >> 1, 40 + (Game.screenHeight - 60) >> 1, (1 << 4) + (1 << 2));
                    } else {
                        shop.notEnoughMoney = false;
                        g.setColor(255);
                        GameUtil.drawCaption(g, shop.items[shop.hoverIndex].name, Game.screenWidth - MatrixFont.getInstance().stringWidth(shop.items[shop.hoverIndex].name) >> 1, shop.notEnoughMoney ? Game.screenHeight - 50 >> 1 : 11 + (Game.screenHeight - 60) >> 1, (1 << 4) + (1 << 2));
                        // The cost and quantity lines are centred on the width of a fixed sample
                        // string, not on the text actually drawn.
                        GameUtil.drawCaption(g, "花费：" + shop.buyCount * shop.items[shop.hoverIndex].attackPower, Game.screenWidth - MatrixFont.getInstance().stringWidth("花费：200") >> 1, 39 + (Game.screenHeight - 60) >> 1, 0);
                        GameUtil.drawCaption(g, "数量：", Game.screenWidth - MatrixFont.getInstance().stringWidth("数量：200") >> 1, 69 + (Game.screenHeight - 60) >> 1, 0);
                        // Gives animTick the sequence 0, 1, 2, 3, 4 and then 0 again.
                        if (shop.animTick > 3) shop.animTick = 0;
                        else shop.animTick++;
                        // A two-digit count moves the right arrow from +60 to +67. That arrow
                        // moves left as animTick grows, while the mirrored left arrow at +35 moves
                        // right, so both sway around the number drawn at +49.
                        if (shop.buyCount > 9)
                            g.drawImage(GameState.assets.menuIcons[5], (Game.screenWidth - MatrixFont.getInstance().stringWidth("数量：200") >> 1) + 67 - shop.animTick, shop.notEnoughMoney ? Game.screenHeight - 50 >> 1 : 69 + (Game.screenHeight - 60) >> 1, 0);
                        else {
                            g.drawImage(GameState.assets.menuIcons[5], (Game.screenWidth - MatrixFont.getInstance().stringWidth("数量：200") >> 1) + 60 - shop.animTick, shop.notEnoughMoney ? Game.screenHeight - 50 >> 1 : 69 + (Game.screenHeight - 60) >> 1, 0);
                        }
                        g.drawRegion(GameState.assets.menuIcons[5], 0, 0, GameState.assets.menuIcons[5].getWidth(), GameState.assets.menuIcons[5].getHeight(), 2, (Game.screenWidth - MatrixFont.getInstance().stringWidth("数量：200") >> 1) + 35 + shop.animTick, shop.notEnoughMoney ? Game.screenHeight - 50 >> 1 : 69 + (Game.screenHeight - 60) >> 1, 0);
                        GameUtil.drawCaption(g, String.valueOf(shop.buyCount), (Game.screenWidth - MatrixFont.getInstance().stringWidth("数量：200") >> 1) + 49, shop.notEnoughMoney ? Game.screenHeight - 50 >> 1 : 69 + (Game.screenHeight - 60) >> 1, 0);
                    }
                }
                // After a purchase the panel stays up and shows the success line until a confirm
                // key clears it.
                if (!shop.purchased) break;
                g.setColor(0);
                GameUtil.drawCaption(g, "购买成功！", Game.screenWidth - MatrixFont.getInstance().stringWidth("购买成功！") >> 1, shop.offsetY + 80, (1 << 4) + (1 << 2));
                break;

            case 2:
                shop.paintSellList(g);
                break;
        }
    }

    /**
     * Draws the sell grid for the first itemCount entries, each with its owned count, and then the
     * sell dialog when it is open.
     */
    private void paintSellList(final Graphics g) {
        final ShopScreen shop = this;
        shop.panelSprite.setPosition(Game.screenWidth / 2, Game.screenHeight / 2);
        shop.panelSprite.paint(g);
        shop.panelSprite.update();
        int n = 0;
        // Clips to 152 by 78 px, which is three rows, so a fourth row (entries past the 18th)
        // falls outside the visible area.
        g.setClip(12 + shop.offsetX, 26 + shop.offsetY, 24 * 6 + (1 << 3), 26 * 3);
        for (int i = 0; i < shop.itemCount; ++i) {
            // cost 0 selects the goods icons, 1 the weapon icons and anything else the armour
            // icons.
            if (shop.items[i].cost == 0) {
                g.drawImage(GameState.assets.goodsIcons[shop.items[i].tier], 70 - shop.scrollX - 32 + shop.offsetX + n % 6 * 26, 79 + shop.scrollY - 56 + shop.offsetY + n / 6 * 27, 0);
            } else if (shop.items[i].cost == 1) {
                g.drawImage(GameState.assets.weaponIcons[shop.items[i].tier], 68 - shop.scrollX - 32 + shop.offsetX + n % 6 * 27, 79 + shop.scrollY - 56 + shop.offsetY + n / 6 * 26, 0);
            } else {
                g.drawImage(GameState.assets.armorIcons[shop.items[i].tier], 68 - shop.scrollX - 32 + shop.offsetX + n % 6 * 26, 79 + shop.scrollY - 56 + shop.offsetY + n / 6 * 27, 0);
            }
            // Draws the owned count that loadSellableItems stored in duration.
            GameUtil.drawNumber(g, shop.items[i].duration, 88 - shop.scrollX - 32 + shop.offsetX + n % 6 * 26, 90 + shop.scrollY - 56 + shop.offsetY + n / 6 * 27, GameState.numberImages[0], 6, 7, 40);
            if (n == shop.cursor) {
                shop.hoverIndex = i;
            }
            ++n;
        }
        g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        // The description sits below the grid, outside its clip.
        if (shop.cursor < shop.itemCount) {
            GameUtil.drawTextBox(g, shop.items[shop.cursor].name + ":" + shop.items[shop.cursor].description, 23 + shop.offsetX, 133 + shop.offsetY, 135, 50, 0xFF);
        }
        g.drawImage(GameState.assets.menuIcons[2], 28 + shop.offsetX + shop.cursor % 6 * 26, 41 + shop.offsetY + shop.cursor / 6 * 27, 0);
        if (shop.sellDialog) {
            g.drawImage(GameState.assets.menuIcons[4], Game.screenWidth / 2, Game.screenHeight >> 1, 10);
            g.drawRegion(GameState.assets.menuIcons[4], 0, 0, GameState.assets.menuIcons[4].getWidth(), GameState.assets.menuIcons[4].getHeight(), 2, Game.screenWidth / 2, Game.screenHeight >> 1, 6);
            g.setColor(255);
            GameUtil.drawCaption(g, shop.items[shop.hoverIndex].name, Game.screenWidth - MatrixFont.getInstance().stringWidth(shop.items[shop.hoverIndex].name) >> 1, 11 + (Game.screenHeight - 60) >> 1, (1 << 4) + (1 << 2));
            // The sale value is half the total, and the multiplication runs first. For example, 3
            // units at 25 give 75 / 2 = 37, not 3 × 12 = 36.
            GameUtil.drawCaption(g, "卖得：" + shop.sellCount * shop.items[shop.hoverIndex].attackPower / 2, Game.screenWidth - MatrixFont.getInstance().stringWidth("花费：200") >> 1, 39 + (Game.screenHeight - 60) >> 1, 0);
            GameUtil.drawCaption(g, "数量：", Game.screenWidth - MatrixFont.getInstance().stringWidth("数量：200") >> 1, 69 + (Game.screenHeight - 60) >> 1, 0);
            if (shop.animTick > 3) shop.animTick = 0;
            else shop.animTick++;
            if (shop.sellCount > 9)
                g.drawImage(GameState.assets.menuIcons[5], (Game.screenWidth - MatrixFont.getInstance().stringWidth("数量：200") >> 1) + 67 - shop.animTick, 69 + (Game.screenHeight - 60) >> 1, 0);
            else {
                g.drawImage(GameState.assets.menuIcons[5], (Game.screenWidth - MatrixFont.getInstance().stringWidth("数量：200") >> 1) + 60 - shop.animTick, 69 + (Game.screenHeight - 60) >> 1, 0);
            }
            g.drawRegion(GameState.assets.menuIcons[5], 0, 0, GameState.assets.menuIcons[5].getWidth(), GameState.assets.menuIcons[5].getHeight(), 2, (Game.screenWidth - MatrixFont.getInstance().stringWidth("数量：200") >> 1) + 35 + shop.animTick, 69 + (Game.screenHeight - 60) >> 1, 0);
            GameUtil.drawCaption(g, String.valueOf(shop.sellCount), (Game.screenWidth - MatrixFont.getInstance().stringWidth("数量：200") >> 1) + 49, 69 + (Game.screenHeight - 60) >> 1, 0);
        }
    }

    /**
     * Dispatches a key code by state. Codes 50, 52, 53, 54 and 56 are the Canvas keys 2, 4, 5, 6
     * and 8, and each is handled together with a negative code that does the same thing.
     */
    public final void handleKey(int code) {
        ShopScreen shop = this;
        switch (shop.state) {
            default:
                break;

            case 0:
                switch (code) {
                    // Leaves the shop from the main menu without calling release and sets
                    // GameState.screen to 1.
                    case -7:
                        shop.menuIndex = 0;
                        shop.state = 0;
                        GameState.inputMode = 0;
                        GameState.screen = 1;
                        break;

                    case -6:
                    case -5:
                    // Confirm: entry 0 opens the buy grid, entry 1 builds the sell list and opens
                    // the sell grid, and entry 2 leaves the shop.
                    case 53:
                        if (shop.menuIndex == 0) shop.state = 1;
                        else if (shop.menuIndex == 1) {
                            shop.state = 2;
                            shop.loadSellableItems();
                            break;
                        }
                        else {
                            shop.menuIndex = 0;
                            GameState.inputMode = 0;
                            GameState.screen = 1;
                        }
                        break;

                    // Moves down the menu and wraps 2 back to 0. The up keys below wrap 0 to 2.
                    case -2:
                    case 56:
                        if (shop.menuIndex < 2) {
                            shop.menuIndex++;
                            break;
                        }
                        shop.menuIndex = 0;
                        break;

                    case -1:
                    case 50:
                        if (shop.menuIndex > 0) {
                            shop.menuIndex--;
                            break;
                        }
                        shop.menuIndex = 2;
                        break;
                }
                break;

            case 1:
                if (!shop.showDialog)
                    switch (code) {
                        // Leaving a grid resets the cursor, the count and the dialog. It then
                        // returns through BattleScene.goBack in mode 4, or else calls release and
                        // goes back to the main-menu state.
                        case -7:
                            shop.buyCount = 0;
                            shop.cursor = 0;
                            shop.showDialog = false;
                            shop.busy = false;
                            if (shop.mode == 4) BattleScene.goBack();
                            else {
                                shop.release();
                                shop.state = 0;
                                GameState.inputMode = 0;
                                GameState.screen = 1;
                            }
                            break;

                        case -6:
                        case -5:
                        case 53:
                            // Opens the quantity dialog when paint has found a filled cell under
                            // the cursor.
                            if (shop.hoverIndex == shop.cursor) shop.showDialog = true;
                            break;

                        case -4:
                        case 54:
                            // Steps through all 18 cells with wrap-around, including cells that
                            // hold no entry.
                            shop.cursor++;
                            if (shop.cursor > 17) shop.cursor = 0;
                            break;

                        case -3:
                        case 52:
                            shop.cursor--;
                            if (shop.cursor < 0) shop.cursor = 17;
                            break;
                    }
                else if (!shop.purchased)
                    switch (code) {
                        case -7:
                            shop.showDialog = false;
                            shop.buyCount = 0;
                            break;

                        case -6:
                        case -5:
                        case 53:
                            // Refuses a zero count or a total above the first role's money. This
                            // is the same comparison paint uses for the shortage notice.
                            if (shop.buyCount * shop.items[shop.hoverIndex].attackPower > Game.roles[0].money || shop.buyCount <= 0) break;
                            shop.purchase();
                            break;

                        case -4:
                        case 54:
                            // notEnoughMoney comes from the previous paint. For example, with
                            // price 300 and money 700, counts 1 and 2 are accepted, count 3 shows
                            // the shortage notice, and further presses are ignored until the count
                            // drops.
                            if (!shop.notEnoughMoney && shop.buyCount < 99) shop.buyCount++;
                            break;

                        case -3:
                        case 52:
                            if (shop.buyCount > 0) shop.buyCount--;
                            else shop.buyCount = 0;
                            break;
                    }
                else if (shop.mode != 5)
                    switch (code) {
                        case -6:
                        case -5:
                        case 53:
                            // Confirm dismisses the success line and resets the dialog for the
                            // next buy.
                            shop.showDialog = false;
                            shop.buyCount = 0;
                            shop.purchased = false;
                            break;
                    }
                break;

            case 2:
                if (shop.sellDialog) {
                    switch (code) {
                        case -7:
                            shop.sellDialog = false;
                            shop.sellCount = 0;
                            break;

                        case -6:
                        case -5:
                        case 53:
                            // Same category rule as purchase. For example, cost 3 gives route 1
                            // and so takeItem. items[cursor] is the hovered entry here, because
                            // the dialog opened only when hoverIndex matched cursor.
                            if (shop.items[shop.cursor].cost != 5) {
                                if (shop.items[shop.cursor].cost > 0 && shop.items[shop.cursor].cost < 5)
                                    shop.paymentType = 1;
                                else {
                                    shop.paymentType = 0;
                                }
                            } else if (shop.items[shop.cursor].cost == 5) {
                                shop.paymentType = 2;
                            }
                            switch (shop.paymentType) {
                                default:
                                    break;

                                case 0:
                                    for (int i = 0; i < shop.sellCount; i++) {
                                        Game.roles[0].inventory.useItem(shop.items[shop.cursor].kind);
                                    }
                                    break;

                                case 1:
                                    for (int i = 0; i < shop.sellCount; i++) {
                                        Game.roles[0].inventory.takeItem(shop.items[shop.cursor].kind);
                                    }
                                    break;

                                case 2:
                                    for (int i = 0; i < shop.sellCount; i++) {
                                        Game.roles[0].inventory.removeSpecial(shop.items[shop.cursor].kind);
                                    }
                                    break;
                            }

                            // Credits half the sale total before sellCount is cleared. The list is
                            // then rebuilt so the grid shows the reduced counts.
                            Game.roles[0].money += shop.sellCount * shop.items[shop.cursor].attackPower / 2;
                            shop.sellDialog = false;
                            shop.sellCount = 0;
                            shop.cursor = 0;
                            shop.loadSellableItems();
                            break;

                        case -4:
                        case 54:
                            // The count cannot go above the owned amount held in duration.
                            if (shop.sellCount < shop.items[shop.cursor].duration) shop.sellCount++;
                            break;

                        case -3:
                        case 52:
                            if (shop.sellCount > 0) shop.sellCount--;
                            else shop.sellCount = 0;
                            break;
                    }
                } else {
                    switch (code) {
                        case -7:
                            shop.cursor = 0;
                            shop.buyCount = 0;
                            shop.sellDialog = false;
                            shop.busy = false;
                            if (shop.mode == 4) BattleScene.goBack();
                            else {
                                shop.release();
                                shop.state = 0;
                                GameState.inputMode = 0;
                                GameState.screen = 1;
                            }
                            break;

                        case -6:
                        case -5:
                        case 53:
                            // Right after loadSellableItems, this waits until a paint has matched
                            // an entry to the cursor.
                            if (shop.hoverIndex == shop.cursor) shop.sellDialog = true;
                            break;

                        case -4:
                        case 54:
                            shop.cursor++;
                            if (shop.cursor > 17) shop.cursor = 0;
                            break;

                        case -3:
                        case 52:
                            shop.cursor--;
                            if (shop.cursor < 0) shop.cursor = 17;
                            break;
                    }
                }
                break;
        }

    }

    /**
     * Adds buyCount units of the hovered entry through the inventory call chosen by its cost tag,
     * then deducts the total. handleKey has already checked that the count is positive and
     * affordable.
     */
    private void purchase() {
        ShopScreen shop = this;
        if (shop.buyCount > 0) {
            if (shop.items[shop.hoverIndex].cost != 5) {
                if (shop.items[shop.hoverIndex].cost > 0 && shop.items[shop.hoverIndex].cost < 5)
                    shop.paymentType = 1;
                else {
                    shop.paymentType = 0;
                }
            } else if (shop.items[shop.hoverIndex].cost == 5) {
                shop.paymentType = 2;
            }
            switch (shop.paymentType) {
                default:
                    break;

                case 0:
                    for (int i = 0; i < shop.buyCount; i++) {
                        Game.roles[0].inventory.addGoods(shop.items[shop.hoverIndex].kind);
                    }
                    break;

                case 1:
                    for (int i = 0; i < shop.buyCount; i++) {
                        Game.roles[0].inventory.stockItem(shop.items[shop.hoverIndex].kind);
                    }
                    break;

                case 2:
                    for (int i = 0; i < shop.buyCount; i++) {
                        Game.roles[0].inventory.addSpecial(shop.items[shop.hoverIndex].kind);
                    }
                    break;
            }
            // The deduction must run before buyCount is cleared, because the total depends on it.
            Game.roles[0].money -= shop.buyCount * shop.items[shop.hoverIndex].attackPower;
            shop.purchased = true;
            shop.buyCount = 0;
        }
    }

    /**
     * Rebuilds items from the first role's inventory. Row 0 ids resolve through goodsTable and row
     * 1 through itemTable, while row 2 falls to default and is not listed. Slots with id 0 or
     * count 0 are skipped, and the array holds up to 24 entries.
     */
    private void loadSellableItems() {
        ShopScreen shop = this;

        shop.itemCount = 0;
        // -1 never equals a cursor value, so no sell dialog opens until paint sets hoverIndex.
        shop.hoverIndex = -1;
        shop.items = new RoleInfo[24];
        for (int i = 0; i < 3; ++i) {
            for (int j = 0; j < Game.roles[0].inventory.ids[i].length; j++) {
                if (Game.roles[0].inventory.ids[i][j] == 0 || Game.roles[0].inventory.counts[i][j] == 0) continue;
                switch (i) {
                    default:
                        break;

                    case 0:
                        shop.items[shop.itemCount] = Game.goodsTable.getGoods(Game.roles[0].inventory.ids[i][j]);
                        // The owned count is written into duration on the entry returned by the
                        // table. paintSellList draws it, and the sell dialog caps sellCount with
                        // it.
                        shop.items[shop.itemCount].duration = Game.roles[0].inventory.counts[i][j];
                        ++shop.itemCount;
                        break;

                    case 1:
                        shop.items[shop.itemCount] = Game.itemTable.getItem(Game.roles[0].inventory.ids[i][j]);
                        shop.items[shop.itemCount].duration = Game.roles[0].inventory.counts[i][j];
                        ++shop.itemCount;
                        break;
                }
            }
        }
    }

    /**
     * Drops the sprites and the item list. open must run again before the next paint, because
     * paint dereferences both.
     */
    private void release() {
        ShopScreen shop = this;
        shop.panelSprite = null;
        shop.mainSprite = null;
        for (int i = 0; i < shop.items.length; i++) {
            shop.items[i] = null;
        }
        shop.items = null;
    }
}
