/*
 * Runs an in-game menu. paint and onKey drive five pages chosen by page: role stats, equipment, an
 * inventory grid with goods, equipment and material tabs, skills, and refining. paintOverlay and
 * onOverlayKey drive a separate five-row list for saving, loading, sound, help and returning. Key
 * handlers mostly change fields that the next paint reads, but some steps run inside paint
 * (unequipping, backing out of the goods popup, recording selectedIndex), so a frame must be
 * painted between key presses for them to take effect. The static saveGame, hasSave and loadGame
 * methods keep the game in a RecordStore, with the viewport in record 1 and the roles in record 2.
 */
package com.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import unnamed.Animation;
import unnamed.Viewport;

/**
 * Every field is per-instance state shared by the paint and key methods. mainMenu and messageBox
 * are never created in this class, so the code that owns this screen must assign them before
 * paint, onKey or paintOverlay dereference them.
 */
public final class MenuScreen {
    /**
     * Animation drawn centered behind the overlay rows while neither the help list nor the sound
     * panel is open. onOverlayKey sets it to null when key -7 closes the overlay.
     */
    public Animation messageBox;
    /**
     * Backdrop animation for the five pages. onKey hands it the new page number through setAction
     * on every page change and sets it to null when the menu is left with key -7.
     */
    public Animation mainMenu;
    /**
     * Selects which branch of onKey handles keys once isActive is true. Entering a page sets 1,
     * 22, 2, 4 or 25 for pages 0 to 4. The value 18 routes painting and keys to
     * GameState.infoPanel, 24 runs party selection and 8 flips toggled. The value stays as it was
     * after the page is left, so paint still tests it.
     */
    public byte screenId;
    /**
     * False while left and right switch between pages. True once a page has been entered, after
     * which keys go to the screenId branch and the page's cursor and animations are drawn.
     */
    public boolean isActive = false;
    /**
     * Base vertical offset added to most page and overlay coordinates, read from Game.originY in
     * loadImages.
     */
    private int offsetY;
    /**
     * Base horizontal offset, read from Game.originX in loadImages.
     */
    private int offsetX;
    /**
     * Equipment candidates for the slot chosen by menuIndex, built by rebuildItemList. The array
     * has one entry per equipment inventory slot, but only the first listCount entries are filled.
     */
    private RoleInfo[] items;
    /**
     * Recipe table for the refining page, created anew by onKey each time that page is entered. It
     * is indexed by tab through firstIds, firstCounts, secondIds and secondCounts.
     */
    private ByteTables recipes;
    /**
     * Current page, 0 to 4. onKey wraps it in both directions, so the case 5 branches in paint and
     * onKey are reached only if another class sets it.
     */
    private int page;
    /**
     * Step of the goods flow on screen 2: 0 is browsing the grid, 1 is the use/back popup and 2 is
     * the role list that picks a target.
     */
    private byte actionMode;
    /**
     * Captions of the five overlay rows in cursorRow order. paintOverlay only reads labels[2], as
     * the caption of the sound row.
     */
    private String[] labels;
    public Image[] menuIcons;
    public Image[] goodsIcons;
    public Image[] weaponIcons;
    public Image[] specialIcons;
    public Image[] armorIcons;
    /**
     * Source sheets for the tab icons. They are valid only between loadImages and the end of
     * sliceImages, which sets every entry to null.
     */
    private Image[] tabImages;
    /**
     * Highlighted overlay row, 0 to 4. It picks the branch in onOverlayKey and handleSaveLoad and
     * places the cursor 30 pixels per row.
     */
    private int cursorRow = 0;
    /**
     * On screen 2, false while left and right change tab and true while they move itemCursor over
     * the grid.
     */
    private boolean selecting;
    /**
     * Ids of the non-empty goods slots, packed to the front by refreshItemIds. On tab 0 the grid
     * indexes it by cell number.
     */
    private byte[] itemIds;
    /**
     * Stack sizes matching itemIds entry for entry, stored as bytes.
     */
    private byte[] itemCounts;
    /**
     * Number of valid entries in itemIds and itemCounts. A grid cell at or past this index is
     * empty, and confirm ignores it.
     */
    private byte itemCount;
    /**
     * Fixed at 53 by the constructor and subtracted from every x in the inventory grid, so
     * together with the other terms the first column starts at x 45 plus offsetX.
     */
    private int gridOffset;
    /**
     * Fixed at 24 by the constructor and added to every y in the inventory grid.
     */
    private int gridOffsetY;
    private boolean pressed;
    private boolean inSubAction;
    /**
     * Refining popup state: 0 is no popup, 1 asks for confirmation, 2 reports success and 3
     * reports missing materials. Left and right are ignored while it is positive.
     */
    private int resultCode;
    /**
     * Row cursor for the equipment slots and the skill list, kept in 0 to 3. On the equipment page
     * it also selects which slot equipItem and rebuildItemList act on.
     */
    private byte menuIndex;
    /**
     * Shared cursor whose meaning depends on the screen: grid cell 0 to 17 on screen 2, candidate
     * index on equipment subPage 2, and role index on screen 24.
     */
    private byte itemCursor;
    /**
     * Inventory tab 0 to 2 on screen 2, or recipe index 0 to 7 on screen 25. The refining page
     * also uses it to pick the material name and product.
     */
    private byte tab;
    /**
     * Index into Game.roles of the role whose stats, equipment or skills are shown. It is a byte,
     * and onKey wraps it by Game.roles.length.
     */
    private byte charIndex;
    private boolean toggled;
    private boolean equipDirty;
    /**
     * Step of the equipment flow: 0 is browsing slots, 1 is the change/remove/back popup, 2 acts
     * on the choice in actionIndex, and 3 shows the level notice.
     */
    private int subPage;
    /**
     * Highlighted row of a popup: 0 or 1 in the goods popup, and 0 to 2 in the equipment popup.
     * paint reads it to decide what subPage 2 and actionMode 2 do.
     */
    private int actionIndex;
    /**
     * On the equipment page this is the number of candidates in items. On screen 2 in actionMode 2
     * it is instead the index of the targeted role, so the two uses must not overlap.
     */
    private int listCount;
    /**
     * Written by paint while it draws the highlighted cell. On tab 0 it holds the packed index,
     * and on the other tabs the raw inventory slot. onKey reads it on confirm, so it reflects the
     * cell highlighted in the last painted frame.
     */
    private int selectedIndex;
    /**
     * Result or refusal text shown by paintOverlay in overlay mode 0.
     */
    private String message;
    /**
     * True while the save message is showing. The next select on the save row clears it and closes
     * the overlay. While it is true, up and down do not move the skill cursor.
     */
    private boolean messageShown;
    /**
     * Set when the return row has started name input. The next handleSaveLoad call then switches
     * GameState.state to 8 instead of acting on the row.
     */
    private boolean exiting;
    /**
     * Help text split into lines when the help row is opened, drawn 17 pixels apart.
     */
    private String[] textLines;
    /**
     * Help scroll position, 0 to 2. Each step moves the text up by the 136-pixel clip height.
     */
    private int scrollOffset;
    /**
     * False while up and down move cursorRow. True once a row is opened, after which onOverlayKey
     * sends keys to that row's handler.
     */
    private boolean overlayOpen;
    /**
     * Which row's content paintOverlay draws and how an open overlay handles keys: 0 save message,
     * 1 load, 2 sound, 3 help, 4 return confirmation, 5 name input.
     */
    private byte overlayMode;
    /**
     * True while the help text is open. It hides messageBox and the row cursor.
     */
    private boolean listOpen;
    /**
     * True while the sound panel is open. It also hides messageBox and the row cursor.
     */
    private boolean confirmOpen;

    public MenuScreen() {
        String[] tabLabels = {"药品", "装备", "材料"};
        gridOffset = 53;
        gridOffsetY = 24;
        toggled = false;
        equipDirty = false;
        messageShown = false;
        exiting = false;
        String[] mainMenuLabels = {"存档", "读档", "设置", "帮助", "主菜单"};
        // loadImages loops over these arrays by length, so their sizes set how many mu and tb
        // images are loaded. They must be allocated before the call below.
        tabImages = new Image[4];
        menuIcons = new Image[10];
        loadImages();
    }

    /**
     * Loads /ui/mu0.png to /ui/mu9.png and /ui/tb0.png to /ui/tb3.png, with counts set by the
     * array sizes in the constructor. It also fixes the base offsets added in most layouts:
     * offsetX 32 to x and offsetY 56 to y.
     */
    private void loadImages() {
        offsetX = Game.originX;
        offsetY = Game.originY;

        for (int idx = 0; idx < menuIcons.length; idx++) {
            menuIcons[idx] = GameUtil.loadImage("/ui/mu" + idx + ".png");
        }
        for (int idx = 0; idx < tabImages.length; idx++) {
            tabImages[idx] = GameUtil.loadImage("/ui/tb" + idx + ".png");
        }

        // The entries follow the cursorRow order of the overlay rows.
        labels = new String[]{"存档", "读档", "声音     ", "帮助", "返回主菜单"};
        // Must run after the tb sheets are loaded, since it slices them and then clears tabImages.
        sliceImages();
    }

    /**
     * Cuts the tb sheets into equal frames: tb1 into 2 goodsIcons, tb2 into 9 specialIcons, tb3
     * into 3 weaponIcons, tb0 into 4 armorIcons. The sheets are then dropped, so tabImages must not
     * be read after this.
     */
    private void sliceImages() {
        goodsIcons = new Image[2];
        for (int idx = 0; idx < goodsIcons.length; idx++) {
            // The x start is computed as idx * width / 2 with integer division. For a 41-pixel
            // sheet both frames are 20 wide, starting at x 0 and 20, and the last column is never
            // used.
            goodsIcons[idx] = Image.createImage(tabImages[1], idx * tabImages[1].getWidth() / 2, 0, tabImages[1].getWidth() / 2, tabImages[1].getHeight(), 0);
        }
        // The frame width is taken once and truncated, so a 100-pixel sheet gives nine 11-pixel
        // frames and leaves one column unused.
        int frameWidth = tabImages[2].getWidth() / 9;
        int height = tabImages[2].getHeight();
        specialIcons = new Image[9];
        for (int idx2 = 0; idx2 < specialIcons.length; idx2++) {
            specialIcons[idx2] = Image.createImage(tabImages[2], idx2 * frameWidth, 0, frameWidth, height, 0);
        }
        weaponIcons = new Image[3];
        for (int idx2 = 0; idx2 < weaponIcons.length; idx2++) {
            weaponIcons[idx2] = Image.createImage(tabImages[3], idx2 * tabImages[3].getWidth() / 3, 0, tabImages[3].getWidth() / 3, tabImages[3].getHeight(), 0);
        }
        armorIcons = new Image[4];
        for (int idx2 = 0; idx2 < armorIcons.length; idx2++) {
            armorIcons[idx2] = Image.createImage(tabImages[0], idx2 * tabImages[0].getWidth() / 4, 0, tabImages[0].getWidth() / 4, tabImages[0].getHeight(), 0);
        }
        // Sets every entry to null so the sheets can be garbage collected. tabImages holds no
        // images from here on.
        for (int idx2 = 0; idx2 < tabImages.length; idx2++) {
            tabImages[idx2] = null;
        }
    }

    /**
     * Draws the mainMenu backdrop and then the page chosen by page. Screen 18 skips both and draws
     * only GameState.infoPanel. Several branches also change state while drawing: selectedIndex is
     * recorded, the goods popup's back choice is applied, and unequipping runs. The visible result
     * of some key presses therefore depends on the next call to this method.
     */
    public final void paint(Graphics graphics) {
        if (screenId != 18) {
            // The backdrop is recentred on the screen every frame before the page content is drawn
            // over it.
            mainMenu.setPosition(Game.screenWidth / 2, Game.screenHeight / 2);
            mainMenu.draw(graphics);
            switch (page) {
                case 0: {
                    Graphics gfx = graphics;
                    MenuScreen self = this;

                    // Outside screen 1 the sprite comes from Game.party[0], while the numbers
                    // below still come from Game.roles[charIndex].
                    if (self.screenId == 1) {
                        if (self.isActive) {
                            // The backdrop animation only advances while the page has focus.
                            self.mainMenu.update();
                        }
                        Game.roles[self.charIndex].sprite.setPosition(31 + self.offsetX, 66 + self.offsetY);
                        Game.roles[self.charIndex].sprite.draw(gfx);
                        Game.roles[self.charIndex].sprite.update();
                    } else {
                        Game.party[0].sprite.setPosition(31 + self.offsetX, 66 + self.offsetY);
                        Game.party[0].sprite.draw(gfx);
                        Game.party[0].sprite.update();
                    }
                    self.drawCharacterStats(gfx);
                    // Experience and its target share the row at y 84 plus offsetY, placed on
                    // either side of the slash caption at x 99.
                    GameUtil.drawNumber(gfx, Game.roles[self.charIndex].experience, 92 + self.offsetX, 55 + self.offsetY + 29, GameState.numberImages[1], GameState.numberImages[1].getWidth() / 10, GameState.numberImages[1].getHeight(), 24);
                    gfx.setColor(16777215);
                    GameUtil.drawCaption(gfx, "/", 99 + self.offsetX, 55 + self.offsetY + 29, 24);
                    GameUtil.drawNumber(gfx, Game.roles[self.charIndex].nextLevelExp, 99 + self.offsetX, 55 + self.offsetY + 29, GameState.numberImages[1], GameState.numberImages[1].getWidth() / 10, GameState.numberImages[1].getHeight(), 20);
                    // The bar strip is (nextLevelExp - experience) / nextLevelExp of the image
                    // width, with its right edge fixed at x 150: nextLevelExp 200, experience 150
                    // and an 80-pixel image give 20 pixels.
                    gfx.drawRegion(self.menuIcons[6], 0, 0, (Game.roles[self.charIndex].nextLevelExp - Game.roles[self.charIndex].experience) * self.menuIcons[6].getWidth() / Game.roles[self.charIndex].nextLevelExp, self.menuIcons[6].getHeight(), 0, 150 + self.offsetX, 77 + self.offsetY, 24);
                    GameUtil.drawNumber(gfx, Game.roles[self.charIndex].attack, self.offsetX + 29 + 30, 159 + self.offsetY + 7, GameState.numberImages[1], GameState.numberImages[1].getWidth() / 10, GameState.numberImages[1].getHeight(), 3);
                    GameUtil.drawNumber(gfx, Game.roles[self.charIndex].tempAttack, self.offsetX + 104 + 30, 159 + self.offsetY + 7, GameState.numberImages[1], GameState.numberImages[1].getWidth() / 10, GameState.numberImages[1].getHeight(), 3);
                    GameUtil.drawNumber(gfx, Game.roles[self.charIndex].agility, self.offsetX + 104 + 30, 119 + self.offsetY + 7, GameState.numberImages[1], GameState.numberImages[1].getWidth() / 10, GameState.numberImages[1].getHeight(), 3);
                    // The damage range is drawn as minDamage, a dash caption, then maxDamage,
                    // placed either side of x 59 plus offsetX.
                    GameUtil.drawNumber(gfx, Game.roles[self.charIndex].minDamage, self.offsetX + 26 + 30, 118 + self.offsetY + 7, GameState.numberImages[1], GameState.numberImages[1].getWidth() / 10, GameState.numberImages[1].getHeight(), 10);
                    gfx.setColor(16777215);
                    GameUtil.drawCaption(gfx, "-", self.offsetX + 29 + 30, 124 + self.offsetY + 7, 3);
                    GameUtil.drawNumber(gfx, Game.roles[self.charIndex].maxDamage, self.offsetX + 32 + 30, 118 + self.offsetY + 7, GameState.numberImages[1], GameState.numberImages[1].getWidth() / 10, GameState.numberImages[1].getHeight(), 6);
                    return;
                }
                case 1:
                    drawEquipPage(graphics);
                    return;
                case 2: {
                    Graphics gfx = graphics;
                    MenuScreen self = this;

                    // The money row and the tab highlight use absolute screen coordinates without
                    // offsetX or offsetY, unlike the grid below.
                    gfx.drawImage(self.menuIcons[9], 100, 165, 0);
                    GameUtil.drawNumber(gfx, Game.roles[0].money, 120, 170, GameState.numberImages[0], 6, 7, 20);
                    if (self.screenId == 2) {
                        if (self.isActive) {
                            // Each tab step is one third of menuIcons[3]'s width plus 2 pixels. A
                            // 90-pixel tab bar gives a 32-pixel step, so tab 2 starts at x 142.
                            gfx.drawImage(self.menuIcons[8], 78 + self.tab * (self.menuIcons[3].getWidth() / 3 + 2), 69, 0);
                        }
                        // Tab 0 draws from the packed itemIds, so cells are contiguous. The other
                        // tabs walk the raw inventory slots and count only occupied ones in idx,
                        // so their cells are contiguous too.
                        if (self.tab == 0) {
                            for (int idx = 0; idx < self.itemCount; idx++) {
                                // Cells are laid out six per row, 26 pixels apart and 27 pixels
                                // high. With the constructor offsets (gridOffset 53, gridOffsetY
                                // 24, offsetX 32, offsetY 56), idx 7 lands in column 1, row 1, at
                                // x 71 and y 121.
                                gfx.drawImage(self.goodsIcons[Game.goodsTable.getGoods(self.itemIds[idx]).tier], 98 - self.gridOffset + idx % 6 * 26 - 32 + self.offsetX, 70 + self.gridOffsetY - 56 + self.offsetY + idx / 6 * 27, 0);
                                GameUtil.drawNumber(gfx, self.itemCounts[idx], 117 - self.gridOffset - 32 + self.offsetX + idx % 6 * 26, 80 + self.gridOffsetY + idx / 6 * 27 - 56 + self.offsetY, GameState.numberImages[0], 6, 7, 40);
                                if (self.selecting && idx == self.itemCursor) {
                                    // Here the index into the packed itemIds is recorded, which
                                    // onKey later uses to look up the goods.
                                    self.selectedIndex = idx;
                                    GameUtil.drawTextBox(gfx, Game.goodsTable.getGoods(self.itemIds[idx]).name + ":" + Game.goodsTable.getGoods(self.itemIds[idx]).description, 24 + self.offsetX, 130 + self.offsetY, 130, 52, 255);
                                }
                            }
                        } else {
                            // Counts drawn cells only, so empty inventory slots leave no gap in
                            // the grid.
                            int idx = 0;
                            // The loop bound is the length of the goods row, so each tab's ids and
                            // counts rows must be at least that long.
                            for (int idx2 = 0; idx2 < Game.roles[0].inventory.ids[0].length; idx2++) {
                                if (Game.roles[0].inventory.itemAt(self.tab, idx2) != null) {
                                    // Clips drawing to the grid box so cells below the visible
                                    // rows are cut off. The clip is reset after the count is
                                    // drawn.
                                    gfx.setClip(13 + self.offsetX, 35 + self.offsetY, 152, 76);
                                    // Equipment (tab 1) picks its icon sheet by the item's cost
                                    // field: 1 selects weaponIcons, anything else armorIcons.
                                    // Materials (tab 2) use specialIcons. In each case
                                    // inventory.indexAt gives the frame.
                                    switch (self.tab) {
                                        case 1: {
                                            // icon type of the entry in the current tab
                                            int iconType;
                                            switch (self.tab) {
                                                case 0:
                                                    if (Game.roles[0].inventory.ids[self.tab][idx2] != 0) {
                                                        iconType = Game.goodsTable.getGoods(Game.roles[0].inventory.ids[self.tab][idx2]).tier;
                                                    } else {
                                                        iconType = 0;
                                                    }
                                                    break;
                                                case 1:
                                                    if (Game.roles[0].inventory.ids[self.tab][idx2] != 0) {
                                                        iconType = Game.itemTable.getItem(Game.roles[0].inventory.ids[self.tab][idx2]).cost;
                                                    } else {
                                                        iconType = 0;
                                                    }
                                                    break;
                                                case 2:
                                                    if (Game.roles[0].inventory.ids[self.tab][idx2] > 0) {
                                                        iconType = Game.materialTable.getItem(Game.roles[0].inventory.ids[self.tab][idx2]).tier;
                                                    } else {
                                                        iconType = 0;
                                                    }
                                                    break;
                                                default:
                                                    iconType = 0;
                                                    break;
                                            }
                                            if (iconType == 1) {
                                                gfx.drawImage(self.weaponIcons[Game.roles[0].inventory.indexAt(self.tab, idx2)], 98 - self.gridOffset + idx % 6 * 26 - 32 + self.offsetX, 69 + self.gridOffsetY - 56 + self.offsetY + idx / 6 * 27, 0);
                                            } else {
                                                gfx.drawImage(self.armorIcons[Game.roles[0].inventory.indexAt(self.tab, idx2)], 98 - self.gridOffset + idx % 6 * 26 - 32 + self.offsetX, 69 + self.gridOffsetY - 56 + self.offsetY + idx / 6 * 27, 0);
                                            }
                                            break;
                                        }
                                        case 2:
                                            gfx.drawImage(self.specialIcons[Game.roles[0].inventory.indexAt(self.tab, idx2)], 98 - self.gridOffset + idx % 6 * 26 - 32 + self.offsetX, 69 + self.gridOffsetY - 56 + self.offsetY + idx / 6 * 27, 0);
                                            break;
                                        default:
                                            break;
                                    }
                                    GameUtil.drawNumber(gfx, Game.roles[0].inventory.counts[self.tab][idx2], 117 - self.gridOffset + idx % 6 * 26 - 32 + self.offsetX, 80 + self.gridOffsetY - 56 + self.offsetY + idx / 6 * 27, GameState.numberImages[0], 6, 7, 40);
                                    gfx.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                                    // Unlike tab 0, selectedIndex here becomes the raw inventory
                                    // slot idx2, not the cell number.
                                    if (self.selecting && idx == self.itemCursor) {
                                        self.selectedIndex = idx2;
                                        // The box text is the item's string form, a colon and its
                                        // description. A null label is appended by StringBuffer as
                                        // the text "null".
                                        StringBuffer buffer = new StringBuffer(String.valueOf(Game.roles[0].inventory.itemAt(self.tab, idx2))).append(":");
                                        String label;
                                        switch (self.tab) {
                                            case 0:
                                                if (Game.roles[0].inventory.ids[self.tab][idx2] != 0) {
                                                    label = Game.goodsTable.getGoods(Game.roles[0].inventory.ids[self.tab][idx2]).description;
                                                } else {
                                                    label = null;
                                                }
                                                break;
                                            case 1:
                                                if (Game.roles[0].inventory.ids[self.tab][idx2] != 0) {
                                                    label = Game.itemTable.getItem(Game.roles[0].inventory.ids[self.tab][idx2]).description;
                                                } else {
                                                    label = null;
                                                }
                                                break;
                                            case 2:
                                                if (Game.roles[0].inventory.ids[self.tab][idx2] != 0) {
                                                    label = Game.materialTable.getItem(Game.roles[0].inventory.ids[self.tab][idx2]).description;
                                                } else {
                                                    label = null;
                                                }
                                                break;
                                            default:
                                                label = null;
                                                break;
                                        }
                                        GameUtil.drawTextBox(gfx, buffer.append(label).toString(), 24 + self.offsetX, 130 + self.offsetY, 130, 52, 255);
                                    }
                                    idx++;
                                }
                            }
                        }
                    }
                    // The tab bar is drawn with anchor 17 (TOP | HCENTER), so it is centred on the
                    // screen at y 70.
                    gfx.drawImage(self.menuIcons[3], Game.screenWidth / 2, 70, 17);
                    if (self.selecting) {
                        // The cursor uses the same 26 by 27 pixel grid with bases 111 and 82. For
                        // itemCursor 7 this gives x 84 and y 133 with the constructor offsets.
                        gfx.drawImage(self.menuIcons[2], 111 - self.gridOffset + self.itemCursor % 6 * 26 - 32 + self.offsetX, 82 + self.gridOffsetY - 56 + self.offsetY + self.itemCursor / 6 * 27, 0);
                    }
                    switch (self.actionMode) {
                        case 0:
                            return;
                        case 1:
                            gfx.setColor(5847464);
                            gfx.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                            // The use/back popup is drawn only on tab 0. onKey leaves mode 0 only
                            // when tab is 0, so mode 1 never arises on another tab.
                            if (self.tab == 0) {
                                GameUtil.drawPanel(gfx, self.offsetX + 58, self.offsetY + 90, 47, 48, 1, 7370764, GameState.frames[0]);
                                gfx.setColor(52187);
                                // The highlight bar moves 31 pixels per row, so actionIndex 1 puts
                                // it at y 124 plus offsetY, behind the second caption.
                                gfx.fillRect(self.offsetX + 61, self.offsetY + 93 + self.actionIndex * 31, 52, 21);
                                if (self.actionIndex == 0) {
                                    gfx.setColor(0);
                                    GameUtil.drawCaption(gfx, "使用", self.offsetX + 60 + (50 - MatrixFont.getInstance().stringWidth("使用")) / 2, 89 + self.offsetY + (30 - MatrixFont.getInstance().getHeight()) / 2, 20);
                                    GameUtil.drawCaption(gfx, "返回", self.offsetX + 60 + (50 - MatrixFont.getInstance().stringWidth("使用")) / 2, 119 + self.offsetY + (30 - MatrixFont.getInstance().getHeight()) / 2, 20);
                                } else if (self.actionIndex == 1) {
                                    gfx.setColor(0);
                                    GameUtil.drawCaption(gfx, "使用", self.offsetX + 60 + (50 - MatrixFont.getInstance().stringWidth("使用")) / 2, 89 + self.offsetY + (30 - MatrixFont.getInstance().getHeight()) / 2, 20);
                                    GameUtil.drawCaption(gfx, "返回", self.offsetX + 60 + (50 - MatrixFont.getInstance().stringWidth("使用")) / 2, 119 + self.offsetY + (30 - MatrixFont.getInstance().getHeight()) / 2, 20);
                                }
                            }
                            return;
                        case 2:
                            // Confirming in mode 1 moves to mode 2 whichever row is highlighted.
                            // This switch then shows the target list for row 0. For row 1 it
                            // resets the flow on this frame, which is how back takes effect.
                            switch (self.actionIndex) {
                                case 0:
                                    gfx.setColor(20844);

                                    gfx.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                                    // The panel grows by 44 pixels per role, so three roles give a
                                    // height of 132.
                                    GameUtil.drawPanel(gfx, self.offsetX + 58, self.offsetY + 44, 70, 44 * Game.roles.length, 1, 7370764, GameState.frames[0]);
                                    gfx.setColor(52187);
                                    // listCount is the targeted role here. The bar sits at y 47
                                    // plus offsetY plus 45 per role, so role 2 is at 137 plus
                                    // offsetY, behind that role's name.
                                    gfx.fillRect(self.offsetX + 61, self.listCount * 45 + 103 - 56 + self.offsetY, 75, 46);
                                    // Each role's block holds its name, then hp over maxHp and mp
                                    // over maxMp on rows 13 pixels apart. Each value pair is
                                    // placed either side of x 93 to 96.
                                    for (int idx = 0; idx < Game.roles.length; idx++) {
                                        gfx.setColor(0);
                                        GameUtil.drawCaption(gfx, Game.roles[idx].name, self.offsetX + 66 + (60 - MatrixFont.getInstance().stringWidth(Game.roles[idx].name)) / 2, 46 + self.offsetY + idx * 45, 0);
                                        GameUtil.drawNumber(gfx, Game.roles[idx].hp, self.offsetX + 93, self.offsetY + 65 + idx * 45, GameState.numberImages[0], 6, 7, 40);
                                        GameUtil.drawNumber(gfx, Game.roles[idx].maxHp, self.offsetX + 96, self.offsetY + 65 + idx * 45, GameState.numberImages[0], 6, 7, 36);
                                        GameUtil.drawNumber(gfx, Game.roles[idx].mp, self.offsetX + 93, self.offsetY + 78 + idx * 45, GameState.numberImages[0], 6, 7, 40);
                                        GameUtil.drawNumber(gfx, Game.roles[idx].maxMp, self.offsetX + 96, self.offsetY + 78 + idx * 45, GameState.numberImages[0], 6, 7, 36);
                                    }
                                    return;
                                case 1:
                                    self.actionIndex = 0;
                                    self.actionMode = 0;
                                    self.listCount = 0;
                                    return;
                                default:
                                    return;
                            }
                        default:
                            break;
                    }
                    return;
                }
                case 3:
                    drawSkillPage(graphics);
                    return;
                case 4:
                    drawRefinePage(graphics);
                    return;
                case 5:
                    return;
                default:
                    return;
            }
        }
        // Reached only when screenId is 18, so the switch below always takes case 18.
        Graphics gfx = graphics;
        MenuScreen self = this;
        switch (screenId) {
            case 18:
                GameState.infoPanel.paint(gfx);
                break;
            default:
                break;
        }
    }

    /**
     * Draws level, hp and mp for Game.roles[charIndex], each with a bar. It is shared by the
     * status, equipment and skill pages, which draw the sprite themselves.
     */
    private void drawCharacterStats(Graphics graphics) {
        GameUtil.drawNumber(graphics, Game.roles[charIndex].level, 123 + offsetX, 14 + offsetY, GameState.numberImages[1], GameState.numberImages[1].getWidth() / 10, GameState.numberImages[1].getHeight(), 40);
        GameUtil.drawNumber(graphics, Game.roles[charIndex].hp, 122 + offsetX, 30 + offsetY, GameState.numberImages[1], GameState.numberImages[1].getWidth() / 10, GameState.numberImages[1].getHeight(), 24);
        graphics.setColor(16777215);
        GameUtil.drawCaption(graphics, "/", 129 + offsetX, 29 + offsetY, 24);
        GameUtil.drawNumber(graphics, Game.roles[charIndex].maxHp, 129 + offsetX, 30 + offsetY, GameState.numberImages[1], GameState.numberImages[1].getWidth() / 10, GameState.numberImages[1].getHeight(), 20);
        // The strip covers the missing share of hp, right-aligned at x 164 plus offsetX: maxHp
        // 1000, hp 750 and a 60-pixel image give 15 pixels. maxHp must be non-zero, or the integer
        // division throws ArithmeticException.
        graphics.drawRegion(menuIcons[7], 0, 0, (Game.roles[charIndex].maxHp - Game.roles[charIndex].hp) * menuIcons[7].getWidth() / Game.roles[charIndex].maxHp, menuIcons[7].getHeight(), 0, 164 + offsetX, 43 + offsetY, 24);
        GameUtil.drawNumber(graphics, Game.roles[charIndex].mp, 122 + offsetX, 24 + offsetY + 29, GameState.numberImages[1], GameState.numberImages[1].getWidth() / 10, GameState.numberImages[1].getHeight(), 24);
        graphics.setColor(16777215);
        GameUtil.drawCaption(graphics, "/", 129 + offsetX, 24 + offsetY + 29, 24);
        GameUtil.drawNumber(graphics, Game.roles[charIndex].maxMp, 129 + offsetX, 24 + offsetY + 29, GameState.numberImages[1], GameState.numberImages[1].getWidth() / 10, GameState.numberImages[1].getHeight(), 20);
        // The same bar for mp, 22 pixels lower. maxMp must likewise be non-zero.
        graphics.drawRegion(menuIcons[7], 0, 0, (Game.roles[charIndex].maxMp - Game.roles[charIndex].mp) * menuIcons[7].getWidth() / Game.roles[charIndex].maxMp, menuIcons[7].getHeight(), 0, 164 + offsetX, 65 + offsetY, 24);
    }

    /**
     * Packs the non-empty goods slots of role 0's inventory, keeping their order: ids 0, 5, 0, 7
     * give itemIds 5, 7 and itemCount 2. It is called when the goods page is entered and after
     * each use, so grid cells and selectedIndex stay in step with the inventory.
     */
    public final void refreshItemIds() {
        itemCount = 0;
        // The arrays are sized to the whole goods row, so the packed list can never overflow.
        // Entries past itemCount are left at 0.
        itemIds = new byte[Game.roles[0].inventory.ids[0].length];
        itemCounts = new byte[Game.roles[0].inventory.ids[0].length];
        for (int idx = 0; idx < Game.roles[0].inventory.ids[0].length; idx++) {
            if (Game.roles[0].inventory.ids[0][idx] != 0) {
                itemIds[itemCount] = Game.roles[0].inventory.ids[0][idx];
                itemCounts[itemCount] = Game.roles[0].inventory.counts[0][idx];
                itemCount++;
            }
        }
    }

    /**
     * Draws the stats, the sprite and the four slot names, then a layer chosen by subPage: the
     * action popup, the candidate list, the level notice, or nothing. For subPage 2 with
     * actionIndex 1 it also performs the unequip described below.
     */
    private void drawEquipPage(Graphics graphics) {
        drawCharacterStats(graphics);
        Game.roles[charIndex].sprite.setPosition(31 + offsetX, 66 + offsetY);
        Game.roles[charIndex].sprite.draw(graphics);
        Game.roles[charIndex].sprite.update();
        // Slot cells form a 2 by 2 grid, 82 pixels across and 30 down. Slot 0 shows equipment[2],
        // 1 shows equipment[1], 2 shows equipment[3] and 3 shows equipment[0]. equipItem and
        // rebuildItemList use the same slot numbering, so all three must change together.
        for (int idx = 0; idx < 4; idx++) {
            if (idx == 0) {
                if (Game.roles[charIndex].equipment[2] != null) {
                    GameUtil.drawCaption(graphics, Game.roles[charIndex].equipment[2].name, 58 + offsetX + idx % 2 * 82, 93 + offsetY + idx / 2 * 30, 3);
                }
            } else if (idx == 1) {
                if (Game.roles[charIndex].equipment[1] != null) {
                    GameUtil.drawCaption(graphics, Game.roles[charIndex].equipment[1].name, 58 + offsetX + idx % 2 * 82, 93 + offsetY + idx / 2 * 30, 3);
                }
            } else if (idx == 2) {
                if (Game.roles[charIndex].equipment[3] != null) {
                    GameUtil.drawCaption(graphics, Game.roles[charIndex].equipment[3].name, 58 + offsetX + idx % 2 * 82, 93 + offsetY + idx / 2 * 30, 3);
                }
            } else if (idx == 3) {
                if (Game.roles[charIndex].equipment[0] != null) {
                    GameUtil.drawCaption(graphics, Game.roles[charIndex].equipment[0].name, 58 + offsetX + idx % 2 * 82, 93 + offsetY + idx / 2 * 30, 3);
                }
            }
        }
        // The slot cursor uses absolute coordinates, 82 pixels per column and 30 per row. The
        // selected piece's description is hidden while subPage is 2, so it does not overlap the
        // candidate panels.
        if (screenId == 22 && isActive) {
            mainMenu.update();
            graphics.drawImage(menuIcons[2], 111 + menuIndex % 2 * 82, 154 + menuIndex / 2 * 30, 0);
            if (subPage != 2) {
                switch (menuIndex) {
                    case 0:
                        if (Game.roles[charIndex].equipment[2] != null) {
                            GameUtil.drawTextBox(graphics, Game.roles[charIndex].equipment[2].description, 22 + offsetX, 144 + offsetY, 136, 37, 255);
                        }
                        break;
                    case 1:
                        if (Game.roles[charIndex].equipment[1] != null) {
                            GameUtil.drawTextBox(graphics, Game.roles[charIndex].equipment[1].description, 22 + offsetX, 144 + offsetY, 136, 37, 255);
                        }
                        break;
                    case 2:
                        if (Game.roles[charIndex].equipment[3] != null) {
                            GameUtil.drawTextBox(graphics, Game.roles[charIndex].equipment[3].description, 22 + offsetX, 144 + offsetY, 136, 37, 255);
                        }
                        break;
                    case 3:
                        if (Game.roles[charIndex].equipment[0] != null) {
                            GameUtil.drawTextBox(graphics, Game.roles[charIndex].equipment[0].description, 22 + offsetX, 144 + offsetY, 136, 37, 255);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        switch (subPage) {
            case 0:
                return;
            case 1:
                // The popup rows are 20 pixels apart, in the order change, remove, back. onKey
                // cycles actionIndex over these three.
                GameUtil.drawPanel(graphics, offsetX + 68, offsetY + 44, 34, 54, 1, 7370764, GameState.frames[0]);
                graphics.setColor(52187);
                graphics.fillRect(offsetX + 71, offsetY + 47 + actionIndex * 20, 39, 18);
                graphics.setColor(0);
                GameUtil.drawCaption(graphics, "更换", offsetX + 70 + (40 - MatrixFont.getInstance().stringWidth("更换")) / 2, offsetY + 48, 20);
                GameUtil.drawCaption(graphics, "卸下", offsetX + 70 + (40 - MatrixFont.getInstance().stringWidth("更换")) / 2, offsetY + 68, 20);
                GameUtil.drawCaption(graphics, "返回", offsetX + 70 + (40 - MatrixFont.getInstance().stringWidth("更换")) / 2, offsetY + 88, 20);
                return;
            case 2:
                switch (actionIndex) {
                    case 0:
                        graphics.setColor(7370764);
                        // With no candidates, the notice panel below is drawn instead of the two
                        // list panels.
                        if (listCount > 0) {
                            GameUtil.drawPanel(graphics, offsetX + 10, 134 + offsetY, 59, 46, 1, 7370764, GameState.frames[0]);
                            GameUtil.drawPanel(graphics, offsetX + 80, 134 + offsetY, 80, 46, 1, 7370764, GameState.frames[0]);
                            // With more than two candidates only two rows are shown. For
                            // itemCursor 0 or 1 these are rows 0 and 1. From 2 on they are
                            // itemCursor - 1 and itemCursor, so the highlight stays on the lower
                            // row: itemCursor 4 shows rows 3 and 4.
                            if (listCount > 2) {
                                if (itemCursor < 2) {
                                    for (int idx = 0; idx < 2; idx++) {
                                        if (idx != itemCursor) {
                                            graphics.setColor(0);
                                            GameUtil.drawCaption(graphics, items[idx].name, offsetX + 10 + 30 + 2, 139 + offsetY + idx * 18, 17);
                                        } else {
                                            // setColor(255) is pure blue, which marks the
                                            // highlighted candidate, while the others are black.
                                            graphics.setColor(255);
                                            GameUtil.drawCaption(graphics, items[idx].name, offsetX + 10 + 30 + 2, 139 + offsetY + idx * 18, 17);
                                        }
                                    }
                                } else {
                                    for (int idx = itemCursor - 2 + 1; idx < itemCursor + 1; idx++) {
                                        if (idx != itemCursor) {
                                            graphics.setColor(0);
                                            GameUtil.drawCaption(graphics, items[idx].name, offsetX + 10 + 30 + 2, 139 + offsetY + (idx - (itemCursor - 2 + 1)) * 18, 17);
                                        } else {
                                            graphics.setColor(255);
                                            GameUtil.drawCaption(graphics, items[idx].name, offsetX + 10 + 30 + 2, 139 + offsetY + (idx - (itemCursor - 2 + 1)) * 18, 17);
                                        }
                                    }
                                }
                            } else {
                                // Two or fewer candidates are all drawn in place, 18 pixels apart.
                                for (int idx = 0; idx < listCount; idx++) {
                                    if (idx != itemCursor) {
                                        graphics.setColor(0);
                                        GameUtil.drawCaption(graphics, items[idx].name, offsetX + 10 + 30 + 2, 139 + offsetY + idx * 18, 17);
                                    } else {
                                        graphics.setColor(255);
                                        GameUtil.drawCaption(graphics, items[idx].name, offsetX + 10 + 30 + 2, 139 + offsetY + idx * 18, 17);
                                    }
                                }
                            }
                            // The right panel shows the description of the highlighted candidate.
                            GameUtil.drawTextBox(graphics, items[itemCursor].description, offsetX + 83, 139 + offsetY, 83, 43, 0);
                            return;
                        }
                        GameUtil.drawPanel(graphics, offsetX + 58, offsetY + 34, 60, 60, 3, 7370764, GameState.frames[1]);
                        graphics.setColor(0);
                        GameUtil.drawCaption(graphics, "没有可", offsetX + 72, offsetY + 40, 0);
                        GameUtil.drawCaption(graphics, "更换的", offsetX + 72, offsetY + 57, 0);
                        GameUtil.drawCaption(graphics, "装备！", offsetX + 72, offsetY + 74, 0);
                        return;
                    // Unequip runs from paint. The key handler only advances subPage to 2. The
                    // next frame with actionIndex 1 returns the piece to the inventory, reapplies
                    // every role's equipment and drops back to slot browsing.
                    case 1:
                        equipItem(false);
                        for (int idx = 0; idx < Game.roles.length; idx++) {
                            Game.roles[idx].applyEquipment();
                        }
                        subPage = 0;
                        actionIndex = 0;
                        return;
                    // The back row returns straight to slot browsing, without touching equipment.
                    case 2:
                        subPage = 0;
                        return;
                    default:
                        return;
                }
            // The notice shows only while the role's level is below the requiredLevel of the
            // highlighted candidate, looked up in Game.itemTable by its kind.
            case 3:
                if (Game.roles[charIndex].level < Game.itemTable.getItem(items[itemCursor].kind).requiredLevel) {
                    GameUtil.drawPanel(graphics, offsetX + 33, offsetY + 94, 80, 20, 3, 7370764, GameState.frames[1]);
                    graphics.setColor(0);
                    GameUtil.drawCaption(graphics, "等级不够!", offsetX + 45, offsetY + 99, 0);
                }
                return;
            default:
                return;
        }
    }

    /**
     * Draws the stats and sprite, then one row per non-empty skill, with the name on the left and
     * a fixed prefix plus the skill's cost on the right, 21 pixels apart.
     */
    private void drawSkillPage(Graphics graphics) {
        drawCharacterStats(graphics);

        Game.roles[charIndex].sprite.setPosition(31 + offsetX, 66 + offsetY);
        Game.roles[charIndex].sprite.draw(graphics);
        Game.roles[charIndex].sprite.update();
        for (int idx = 0; idx < Game.roles[charIndex].skillOrder.length; idx++) {
            // An id of 0 marks an empty skill slot, which leaves its row blank.
            if (Game.roles[charIndex].skillOrder[idx] != 0) {
                GameUtil.drawCaption(graphics, Game.skillTable.getSkill(Game.roles[charIndex].skillOrder[idx]).name, 52 + offsetX, 91 + offsetY + idx * 21, 3);
                GameUtil.drawCaption(graphics, "真气" + Game.skillTable.getSkill(Game.roles[charIndex].skillOrder[idx]).cost, 126 + offsetX, 91 + offsetY + idx * 21, 3);
            }
        }
        // onKey cycles menuIndex over 0 to 3, so skillOrder needs at least four entries for the
        // lookup below.
        if (screenId == 4) {
            if (isActive) {
                mainMenu.update();
                graphics.setColor(52187);
            } else {
                graphics.setColor(0);
            }
            if (isActive) {
                graphics.drawImage(menuIcons[2], 72 + offsetX, 96 + offsetY + menuIndex * 21, 0);
                if (Game.roles[charIndex].skillOrder[menuIndex] != 0) {
                    graphics.setColor(255);
                    GameUtil.drawParagraph(graphics, Game.skillTable.getSkill(Game.roles[charIndex].skillOrder[menuIndex]).label, 5, 21 + offsetX, 173 + offsetY, 132, 14);
                }
            }
        }
    }

    /**
     * Lists the eight refinable materials, ids 6 to 13, in two columns 78 pixels apart and rows 22
     * pixels apart. tab picks the highlighted one: tab 5 puts the cursor at x 189 and y 134. A
     * popup for resultCode is drawn over the list.
     */
    private void drawRefinePage(Graphics graphics) {
        for (int idx = 0; idx < 8; idx++) {
            GameUtil.drawCaption(graphics, Game.materialTable.getItem(idx + 6).name, 82 + idx % 2 * 78, 88 + idx / 2 * 22, 3);
        }
        if (screenId == 25 && isActive) {
            graphics.drawImage(menuIcons[2], 111 + tab % 2 * 78, 90 + tab / 2 * 22, 0);
            GameUtil.drawTextBox(graphics, Game.materialTable.getItem(6 + tab).description, 56, 181, 133, 54, 255);
        }
        graphics.setColor(255);
        // Each popup is the menuIcons[1] frame with a caption, both centred on the screen by
        // anchor 3 (HCENTER | VCENTER).
        switch (resultCode) {
            case 0:
                return;
            case 1:
                graphics.drawImage(menuIcons[1], Game.screenWidth / 2, Game.screenHeight / 2, 3);
                GameUtil.drawCaption(graphics, "确定炼化吗?", Game.screenWidth / 2, Game.screenHeight / 2, 3);
                return;
            case 2:
                graphics.drawImage(menuIcons[1], Game.screenWidth / 2, Game.screenHeight / 2, 3);
                GameUtil.drawCaption(graphics, "炼化成功", Game.screenWidth / 2, Game.screenHeight / 2, 3);
                return;
            case 3:
                graphics.drawImage(menuIcons[1], Game.screenWidth / 2, Game.screenHeight / 2, 3);
                GameUtil.drawCaption(graphics, "材料不足", Game.screenWidth / 2, Game.screenHeight / 2, 3);
                return;
            default:
                return;
        }
    }

    /**
     * While isActive is false, left and right change page, select enters the page and -7 leaves
     * the menu. While it is true, keys go to the branch for screenId: screen 18, screen 2, screen
     * 25, screen 24, and a shared branch for the rest. Apart from key -6, the key codes are
     * handled in pairs such as -5 and 53.
     */
    public final void onKey(int key) {
        if (!isActive) {
            switch (key) {
                // Leaving clears every party sprite and mainMenu and sets GameState.nextState to
                // 1. mainMenu must be assigned again before paint or a page change runs.
                case -7:
                    for (int idx = 0; idx < Game.party.length; idx++) {
                        Game.party[idx].sprite = null;
                    }
                    page = 0;
                    charIndex = 0;
                    mainMenu = null;
                    GameState.nextState = 1;
                    break;
                case -5:
                case 53:
                    // Maps the page to the screenId that will receive keys from now on. Goods are
                    // packed and a recipe table is built at this point, so each page starts from
                    // current data.
                    switch (page) {
                        case 0:
                            screenId = 1;
                            charIndex = 0;
                            break;
                        case 1:
                            screenId = 22;
                            charIndex = 0;
                            break;
                        case 2:
                            screenId = 2;
                            refreshItemIds();
                            break;
                        case 3:
                            screenId = 4;
                            charIndex = 0;
                            break;
                        case 4:
                            screenId = 25;
                            recipes = new ByteTables();
                            break;
                        case 5:
                            recipes = new ByteTables();
                            break;
                        default:
                            break;
                    }
                    isActive = true;
                    break;
                case -4:
                case 54:
                    if (page == 0) {
                        charIndex = 0;
                    }
                    // The pre-increment is applied before the modulo, so page 4 wraps to 0.
                    page = ++page % 5;
                    mainMenu.setAction(page);
                    break;
                case -3:
                case 52:
                    if (page == 0) {
                        charIndex = 0;
                    }
                    page--;
                    if (page < 0) {
                        page = 4;
                    }
                    mainMenu.setAction(page);
                    break;
                default:
                    break;
            }
            // Every key handled while inactive resets the slot and skill cursor, so each page
            // opens on its first row.
            menuIndex = 0;
            return;
        }
        // While the info panel is up, any key closes it, drops focus and sets GameState.nextState
        // to 1.
        if (screenId == 18) {
            GameState.infoPanel.close();
            screenId = 0;
            isActive = false;
            GameState.nextState = 1;
            return;
        }
        if (screenId == 2) {
            switch (key) {
                // Key -7 backs out one level at a time: from the popup or target list to the grid,
                // from the grid to tab choice, and from tab choice out of the page with every
                // cursor reset.
                case -7:
                    if (isActive) {
                        if (selecting) {
                            if (actionMode != 0) {
                                actionMode = 0;
                                return;
                            }
                            selecting = false;
                            itemCursor = 0;
                            return;
                        }
                        isActive = false;
                        equipDirty = false;
                        tab = 0;
                        itemCursor = 0;
                        actionIndex = 0;
                        actionMode = 0;
                        listCount = 0;
                        subPage = 0;
                        messageShown = false;
                        exiting = false;
                        // Leaving the screen puts every role's motion back to the saved position
                        // and flags in Game.viewport.savedX, savedY and savedFlags.
                        for (int i = 0; i < Game.roles.length; i++) {
                            Game.roles[i].motion.setPosition(Game.viewport.savedX[i], Game.viewport.savedY[i]);
                            Game.roles[i].motion.restore(Game.viewport.savedFlags[i]);
                        }
                    }
                    break;
                case -5:
                case 53:
                    // The first select only moves focus from the tabs into the grid, starting at
                    // cell 0.
                    if (!selecting) {
                        selecting = true;
                        itemCursor = 0;
                        return;
                    }
                    switch (actionMode) {
                        case 0: {
                            GoodsItem goods;
                            // itemCursor below itemCount rules out empty cells. The goods
                            // themselves are found through selectedIndex, which the last paint set
                            // to the highlighted cell.
                            if (tab == 0 && itemCursor < itemCount && (goods = Game.goodsTable.getGoods(itemIds[selectedIndex])) != null) {
                                // items that affect the whole party skip the target selection
                                if (goods.category != 2 && goods.category != 4) {
                                    actionMode++;
                                    return;
                                }
                                actionMode += 2;
                                return;
                            }
                            return;
                        }
                        // From the popup, select always moves to mode 2. paint then shows the
                        // target list for row 0, or backs out for row 1.
                        case 1:
                            if (tab == 0) {
                                actionMode++;
                                return;
                            }
                            return;
                        case 2: {
                            // listCount holds the index of the role chosen in the target list.
                            int idx = listCount;
                            MenuScreen self = this;
                            if (tab == 0) {
                                GoodsItem goods;
                                if ((goods = Game.goodsTable.getGoods(self.itemIds[self.selectedIndex])).category == 1) {
                                    // Effect 1 restores healAmount percent of maxHp, capped at
                                    // maxHp: with maxHp 800 and healAmount 25 it adds 200. The
                                    // multiply comes before the divide, so small percentages are
                                    // not lost to integer division.
                                    if (Game.roles[idx].hp + goods.healAmount * Game.roles[idx].maxHp / 100 <= Game.roles[idx].maxHp) {
                                        Game.roles[idx].hp += goods.healAmount * Game.roles[idx].maxHp / 100;
                                    } else {
                                        Game.roles[idx].hp = Game.roles[idx].maxHp;
                                    }
                                    // One unit of the goods is used after the effect is applied.
                                    // refreshItemIds below then repacks the grid.
                                    Game.roles[0].inventory.useItem(goods.kind);
                                } else if (goods.category == 3) {
                                    // Effect 3 adds manaAmount points of mp as a flat amount,
                                    // capped at maxMp.
                                    if (Game.roles[idx].mp + goods.manaAmount <= Game.roles[idx].maxMp) {
                                        Game.roles[idx].mp += goods.manaAmount;
                                    } else {
                                        Game.roles[idx].mp = Game.roles[idx].maxMp;
                                    }
                                    Game.roles[0].inventory.useItem(goods.kind);
                                } else if (goods.category == 2) {
                                    // Effect 2 adds healAmount hp as a flat amount to every role,
                                    // each capped at its own maxHp, whichever role was
                                    // highlighted.
                                    for (int idx2 = 0; idx2 < Game.roles.length; idx2++) {
                                        if (Game.roles[idx2].hp + goods.healAmount <= Game.roles[idx2].maxHp) {
                                            Game.roles[idx2].hp += goods.healAmount;
                                        } else {
                                            Game.roles[idx2].hp = Game.roles[idx2].maxHp;
                                        }
                                    }
                                    Game.roles[0].inventory.useItem(goods.kind);
                                } else if (goods.category == 4) {
                                    // Effect 4 adds manaAmount mp to every role, each capped at
                                    // its own maxMp.
                                    for (int idx2 = 0; idx2 < Game.roles.length; idx2++) {
                                        if (Game.roles[idx2].mp + goods.manaAmount <= Game.roles[idx2].maxMp) {
                                            Game.roles[idx2].mp += goods.manaAmount;
                                        } else {
                                            Game.roles[idx2].mp = Game.roles[idx2].maxMp;
                                        }
                                    }
                                    Game.roles[0].inventory.useItem(goods.kind);
                                } else if (goods.category == 5) {
                                    // Effect 5 adds 200 to baseAtk and sets the damage range from
                                    // it. With baseAtk 300 the result is minDamage 500 and
                                    // maxDamage 510, and cooldown ends holding the new baseAtk
                                    // 500, which is copied back into baseAtk. applyEquipment then
                                    // runs on the updated role.
                                    Game.roles[idx].attackBoostCount++;
                                    Game.roles[idx].baseAtk += 200;
                                    Game.roles[idx].cooldown = Game.roles[idx].baseAtk;
                                    Role role;
                                    (role = Game.roles[idx]).minDamage = role.baseAtk;
                                    role.maxDamage = role.baseAtk + 10;
                                    role.baseAtk = role.cooldown;
                                    role.applyEquipment();
                                    Game.roles[0].inventory.useItem(goods.kind);
                                    // Effects 5 to 11 close the goods page and return to page 0
                                    // after use, while effects 1 to 4 leave the grid open.
                                    self.isActive = false;
                                    self.selecting = false;
                                    self.page = 0;
                                    GameState.showNotice("攻击力提升200", false);
                                } else if (goods.category == 6) {
                                    // Effect 6 only increments rebirthCount. The stat change is
                                    // left to Role.update, and the notice is shown without a
                                    // number from here.
                                    Game.roles[idx].rebirthCount++;
                                    Game.roles[idx].update();
                                    Game.roles[0].inventory.useItem(goods.kind);
                                    self.isActive = false;
                                    self.selecting = false;
                                    self.page = 0;
                                    GameState.showNotice("生命值上限提升500", false);
                                } else if (goods.category == 7) {
                                    // Effect 7 raises tier and level by one before levelUp runs.
                                    Game.roles[idx].tier++;
                                    Game.roles[idx].level++;
                                    Game.roles[idx].levelUp();
                                    Game.roles[0].inventory.useItem(goods.kind);
                                    self.isActive = false;
                                    self.selecting = false;
                                    self.page = 0;
                                    GameState.showNotice("等级提升一级", false);
                                } else if (goods.category == 8) {
                                    Game.roles[idx].rank++;
                                    Game.roles[idx].update();
                                    Game.roles[0].inventory.useItem(goods.kind);
                                    self.isActive = false;
                                    self.selecting = false;
                                    self.page = 0;
                                    GameState.showNotice("气值上限提升150", false);
                                } else if (goods.category == 9) {
                                    // Effect 9 is a flat hp restore on the target, capped at
                                    // maxHp, with no notice.
                                    if (Game.roles[idx].hp + goods.healAmount <= Game.roles[idx].maxHp) {
                                        Game.roles[idx].hp += goods.healAmount;
                                    } else {
                                        Game.roles[idx].hp = Game.roles[idx].maxHp;
                                    }
                                    self.isActive = false;
                                    self.selecting = false;
                                    self.page = 0;
                                    Game.roles[0].inventory.useItem(goods.kind);
                                } else if (goods.category == 10) {
                                    // Effect 10 restores manaAmount percent of maxMp: maxMp 300
                                    // with manaAmount 20 gives 60.
                                    if (Game.roles[idx].mp + goods.manaAmount * Game.roles[idx].maxMp / 100 <= Game.roles[idx].maxMp) {
                                        Game.roles[idx].mp += goods.manaAmount * Game.roles[idx].maxMp / 100;
                                    } else {
                                        Game.roles[idx].mp = Game.roles[idx].maxMp;
                                    }
                                    self.isActive = false;
                                    self.selecting = false;
                                    self.page = 0;
                                    Game.roles[0].inventory.useItem(goods.kind);
                                } else if (goods.category == 11) {
                                    Game.roles[idx].stars++;
                                    Game.roles[idx].update();
                                    Game.roles[0].inventory.useItem(goods.kind);
                                    self.isActive = false;
                                    self.selecting = false;
                                    self.page = 0;
                                    GameState.showNotice("永久提升5点破防", false);
                                }
                                // Called for every goods on tab 0, including a category matched by
                                // no branch, in which case nothing is used and the list is simply
                                // repacked.
                                self.refreshItemIds();
                            }
                            // Whatever the outcome, the flow returns to grid browsing with the
                            // target cursor back on role 0.
                            actionMode = 0;
                            actionIndex = 0;
                            listCount = 0;
                            return;
                        }
                        default:
                            return;
                    }
                case -4:
                case 54:
                    if (!selecting) {
                        // Outside the grid, right cycles the tab 0, 1, 2 and puts the cursor back
                        // on cell 0.
                        tab = (byte) (++tab % 3);
                        itemCursor = 0;
                        menuIndex = 0;
                        return;
                    }
                    // In the grid, right moves over 18 cells (three rows of six) and wraps. The
                    // cursor is not limited to itemCount, so empty cells can be highlighted. Right
                    // is ignored while the popup or target list is open.
                    if (actionMode != 1 && actionMode != 2) {
                        itemCursor++;
                        if (itemCursor > 17) {
                            itemCursor = 0;
                            return;
                        }
                    }
                    break;
                case -3:
                case 52:
                    if (!selecting) {
                        // tab is a byte, so it briefly becomes -1 before being wrapped to 2.
                        tab--;
                        itemCursor = 0;
                        if (tab < 0) {
                            tab = 2;
                        }
                        menuIndex = 0;
                        return;
                    }
                    if (actionMode != 1 && actionMode != 2) {
                        itemCursor--;
                        if (itemCursor < 0) {
                            itemCursor = 17;
                            return;
                        }
                    }
                    break;
                case -2:
                case 2:
                case 56:
                    if (selecting) {
                        switch (actionMode) {
                            case 1:
                                // Down toggles the popup row between 0 and 1, or steps the target
                                // through Game.roles and wraps.
                                actionIndex = (byte) (++actionIndex % 2);
                                return;
                            case 2:
                                listCount = (byte) (++listCount % Game.roles.length);
                                return;
                            default:
                                return;
                        }
                    }
                    break;
                case -1:
                case 50:
                    if (selecting) {
                        switch (actionMode) {
                            case 1:
                                actionIndex--;
                                if (actionIndex < 0) {
                                    actionIndex = 1;
                                    return;
                                }
                                break;
                            case 2:
                                listCount--;
                                if (listCount < 0) {
                                    listCount = Game.roles.length - 1;
                                    return;
                                }
                                break;
                            default:
                                return;
                        }
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        if (screenId == 25) {
            switch (key) {
                case -7:
                    // The first -7 dismisses an open popup. With no popup it leaves the page and
                    // resets the recipe cursor.
                    if (isActive) {
                        pressed = false;
                        inSubAction = false;
                        if (resultCode > 0) {
                            resultCode = 0;
                            return;
                        }
                        resultCode = 0;
                        tab = 0;
                        isActive = false;
                    }
                    break;
                case -5:
                case 53:
                    if (!isActive) {
                        isActive = true;
                        return;
                    }
                    // Select walks the popup forward: 0 asks for confirmation, 1 tries the recipe
                    // and moves to 2 on success or 3 on failure, and 2 or 3 close it.
                    switch (resultCode) {
                        case 0:
                            resultCode++;
                            return;
                        case 1: {
                            ByteTables recipe = recipes;
                            byte recipeIndex = tab;
                            int first = 0;
                            int crafted;
                            // look for both recipe materials in sufficient amounts, then consume them and add the product
                            search:
                            while (true) {
                                if (first >= Game.roles[0].inventory.ids[2].length) {
                                    crafted = 0;
                                    break;
                                }
                                // Each material must be found in a single material-inventory slot
                                // holding at least the recipe amount. Amounts spread over several
                                // slots are not added together.
                                if (Game.roles[0].inventory.ids[2][first] == recipe.firstIds[recipeIndex] && Game.roles[0].inventory.counts[2][first] >= recipe.firstCounts[recipeIndex]) {
                                    for (int second = 0; second < Game.roles[0].inventory.ids[2].length; second++) {
                                        if (Game.roles[0].inventory.ids[2][second] == recipe.secondIds[recipeIndex] && Game.roles[0].inventory.counts[2][second] >= recipe.secondCounts[recipeIndex]) {
                                            // removeSpecial is called once per unit of each
                                            // recipe amount. An amount of 0 makes no call.
                                            for (int n = 0; n < recipe.firstCounts[recipeIndex]; n++) {
                                                Game.roles[0].inventory.removeSpecial(recipe.firstIds[recipeIndex]);
                                            }
                                            for (int n = 0; n < recipe.secondCounts[recipeIndex]; n++) {
                                                Game.roles[0].inventory.removeSpecial(recipe.secondIds[recipeIndex]);
                                            }
                                            // The product is the goods id recipeIndex + 9, so
                                            // recipe 3 yields goods 12.
                                            Game.roles[0].inventory.addGoods((byte) (recipeIndex + 9));
                                            crafted = 1;
                                            break search;
                                        }
                                    }
                                }
                                first++;
                            }
                            if (crafted != 0) {
                                resultCode++;
                                return;
                            }
                            // From state 1, adding 2 gives state 3, the missing-materials popup.
                            resultCode += 2;
                            return;
                        }
                        case 2:
                            resultCode = 0;
                            return;
                        case 3:
                            resultCode = 0;
                            return;
                        default:
                            return;
                    }
                case -4:
                case -2:
                case 54:
                case 56:
                    // Right and down both move to the next recipe, wrapping after 7. Both are
                    // ignored while a popup is open.
                    if (resultCode <= 0) {
                        tab++;
                        if (tab > 7) {
                            tab = 0;
                            return;
                        }
                    }
                    break;
                case -3:
                case -1:
                case 50:
                case 52:
                    if (resultCode <= 0) {
                        tab--;
                        if (tab < 0) {
                            tab = 7;
                            return;
                        }
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        if (screenId != 23) {
            if (screenId == 24) {
                switch (key) {
                    case -7:
                        if (isActive) {
                            itemCursor = 0;
                            isActive = false;
                            return;
                        }
                        break;
                    case -5:
                    case 53: {
                        if (!isActive) {
                            itemCursor = 0;
                            isActive = true;
                            return;
                        }
                        // Select toggles the highlighted role in or out of the party. A role is
                        // removed only if its type is not 1 and the party has more than one
                        // member. It is added only while the party has fewer than three. A
                        // selected role of type 1 falls to the second branch and stays selected.
                        if (Game.roles[itemCursor].selectedFlag && Game.roles[itemCursor].type != 1) {
                            if (Game.party.length > 1) {
                                Game.roles[itemCursor].selectedFlag = false;
                            }
                        } else if (Game.party.length < 3) {
                            Game.roles[itemCursor].selectedFlag = true;
                        }
                        // The party is rebuilt from the flags in Game.roles order: with roles 0
                        // and 2 selected it becomes an array of length 2 holding roles[0] and
                        // roles[2].
                        int partySize = 0;
                        for (int i = 0; i < Game.roles.length; i++) {
                            if (Game.roles[i].selectedFlag) {
                                partySize++;
                            }
                        }
                        if (Game.party != null) {
                            Game.party = null;
                        }
                        int slot = 0;
                        Game.party = new Role[partySize];
                        for (int i = 0; i < Game.roles.length; i++) {
                            if (Game.roles[i].selectedFlag) {
                                Game.party[slot] = Game.roles[i];
                                slot++;
                            }
                        }
                        return;
                    }
                    case -2:
                    case 56:
                        // Down and up step the cursor through Game.roles and wrap at both ends.
                        itemCursor++;
                        if (itemCursor > Game.roles.length - 1) {
                            itemCursor = 0;
                            return;
                        }
                        break;
                    case -1:
                    case 50:
                        itemCursor--;
                        if (itemCursor < 0) {
                            itemCursor = (byte) (Game.roles.length - 1);
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
            switch (key) {
                // On the stats, skill and equipment pages, -7 drops focus, resets every cursor and
                // puts every role's motion back at the viewport's saved positions and flags.
                case -7:
                    switch (screenId) {
                        case 1:
                        case 4:
                        case 22:
                            if (isActive) {
                                isActive = false;
                                equipDirty = false;
                                menuIndex = 0;
                                itemCursor = 0;
                                actionIndex = 0;
                                actionMode = 0;
                                listCount = 0;
                                subPage = 0;
                                for (int i = 0; i < Game.roles.length; i++) {
                                    Game.roles[i].motion.setPosition(Game.viewport.savedX[i], Game.viewport.savedY[i]);
                                    Game.roles[i].motion.restore(Game.viewport.savedFlags[i]);
                                }
                                return;
                            }
                            charIndex = 0;
                            break;
                        default:
                            break;
                    }
                    return;
                // Key -6 toggles the flag on screen 8 and acts as a second confirm key on the
                // equipment page, repeating the select steps below.
                case -6:
                    if (screenId == 8) {
                        if (toggled) {
                            toggled = false;
                        } else {
                            toggled = true;
                        }
                    }
                    if (screenId == 22) {
                        switch (subPage) {
                            case 0:
                                // Opening the action popup first rebuilds the candidates for the
                                // slot under the cursor, so subPage 2 lists current inventory.
                                rebuildItemList();
                                subPage++;
                                break;
                            // The popup choice in actionIndex is carried out by paint once subPage
                            // is 2: change lists candidates, remove unequips, back returns.
                            case 1:
                                subPage++;
                                break;
                            case 2:
                                // With candidates listed, confirm either equips (level high
                                // enough) or shows the level notice as subPage 3. In both cases
                                // equipment is reapplied for every role and the list rebuilt, since
                                // equipping moves items in and out of the inventory.
                                if (listCount > 0) {
                                    if (Game.roles[charIndex].level >= Game.itemTable.getItem(items[itemCursor].kind).requiredLevel) {
                                        equipItem(true);
                                        subPage = 0;
                                        itemCursor = 0;
                                        actionIndex = 0;
                                    } else {
                                        subPage++;
                                    }
                                    for (int i = 0; i < Game.roles.length; i++) {
                                        Game.roles[i].applyEquipment();
                                    }
                                    rebuildItemList();
                                    break;
                                }
                                // With no candidates, confirm closes the notice and returns to
                                // slot browsing.
                                actionIndex = 0;
                                itemCursor = 0;
                                subPage = 0;
                                break;
                            // Confirm dismisses the level notice and returns to slot browsing.
                            case 3:
                                actionIndex = 0;
                                itemCursor = 0;
                                subPage = 0;
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                case -5:
                case 53:
                    switch (screenId) {
                        case 2:
                            return;
                        case 8:
                            if (toggled) {
                                toggled = false;
                                return;
                            }
                            toggled = true;
                            return;
                        case 22:
                            switch (subPage) {
                                case 0:
                                    rebuildItemList();
                                    subPage++;
                                    return;
                                case 1:
                                    subPage++;
                                    return;
                                case 2:
                                    if (listCount > 0) {
                                        if (Game.roles[charIndex].level >= Game.itemTable.getItem(items[itemCursor].kind).requiredLevel) {
                                            equipItem(true);
                                            subPage = 0;
                                            itemCursor = 0;
                                            actionIndex = 0;
                                        } else {
                                            subPage++;
                                        }
                                        for (int i = 0; i < Game.roles.length; i++) {
                                            Game.roles[i].applyEquipment();
                                        }
                                        rebuildItemList();
                                        return;
                                    }
                                    actionIndex = 0;
                                    itemCursor = 0;
                                    subPage = 0;
                                    return;
                                case 3:
                                    actionIndex = 0;
                                    itemCursor = 0;
                                    subPage = 0;
                                    return;
                                default:
                                    return;
                            }
                        default:
                            return;
                    }
                case -4:
                case 54:
                    switch (screenId) {
                        case 1:
                        case 4:
                        case 8:
                            // On screens 1, 4 and 8, right moves to the next role and wraps via
                            // the modulo.
                            charIndex = (byte) (++charIndex % Game.roles.length);
                            menuIndex = 0;
                            return;
                        case 22:
                            // On the equipment page, switching roles is allowed only while
                            // browsing slots. It rebuilds the candidates, since slot 3's filter
                            // depends on the role's type.
                            if (subPage == 0) {
                                charIndex = (byte) (++charIndex % Game.roles.length);
                                menuIndex = 0;
                                rebuildItemList();
                                break;
                            }
                            return;
                        default:
                            break;
                    }
                    return;
                case -3:
                case 52:
                    switch (screenId) {
                        case 1:
                        case 4:
                            charIndex--;
                            if (charIndex < 0) {
                                charIndex = (byte) (Game.roles.length - 1);
                            }
                            menuIndex = 0;
                            return;
                        case 22:
                            if (subPage == 0) {
                                charIndex--;
                                if (charIndex < 0) {
                                    charIndex = (byte) (Game.roles.length - 1);
                                }
                                rebuildItemList();
                                menuIndex = 0;
                                break;
                            }
                            return;
                        default:
                            break;
                    }
                    return;
                case -2:
                case 56:
                    switch (screenId) {
                        case 4:
                            // While the save message is showing, the skill cursor does not move.
                            if (!messageShown) {
                                menuIndex = (byte) (++menuIndex % 4);
                                toggled = false;
                                return;
                            }
                            return;
                        case 22:
                            switch (subPage) {
                                case 0:
                                    menuIndex = (byte) (++menuIndex % 4);
                                    return;
                                case 1:
                                    // The equipment popup has three rows, so actionIndex wraps
                                    // over 0 to 2.
                                    actionIndex = (byte) (++actionIndex % 3);
                                    return;
                                case 2:
                                    // The check avoids a modulo by zero when there are no
                                    // candidates, which would throw ArithmeticException.
                                    if (listCount != 0) {
                                        itemCursor = (byte) (++itemCursor % listCount);
                                        return;
                                    }
                                    return;
                                default:
                                    return;
                            }
                        default:
                            break;
                    }
                    return;
                case -1:
                case 50:
                    // Up keys are handled by the switch that follows.
                    break;
                default:
                    return;
            }
            // Up mirrors down for each screen, wrapping to the last row.
            switch (screenId) {
                case 4:
                case 8:
                case 50:
                    if (!messageShown) {
                        menuIndex--;
                        toggled = false;
                        if (menuIndex < 0) {
                            menuIndex = 3;
                            return;
                        }
                    }
                    return;
                case 22:
                    switch (subPage) {
                        case 0:
                            menuIndex--;
                            if (menuIndex < 0) {
                                menuIndex = 3;
                                return;
                            }
                            return;
                        case 1:
                            actionIndex--;
                            if (actionIndex < 0) {
                                actionIndex = 2;
                                return;
                            }
                            return;
                        case 2:
                            itemCursor--;
                            if (itemCursor < 0) {
                                itemCursor = (byte) (listCount - 1);
                                return;
                            }
                            return;
                        default:
                            return;
                    }
                default:
                    break;
            }
            return;
        }
    }

    /**
     * Equips the highlighted candidate into the slot given by menuIndex, or, with false, empties
     * that slot. Equipping returns the old piece first (if its id is non-zero), then takes the new
     * one out. Unequipping returns the piece read from the matching equipment entry. The candidate
     * list is rebuilt at the end because the inventory changed.
     */
    private void equipItem(boolean equip) {
        // menuIndex 0 writes equipSlot2, 1 writes equipSlot1, 2 writes equipSlot3 and 3 writes
        // equipSlot0. Equipping reads the old id from these fields, while unequipping reads the
        // kind from the equipment array.
        switch (menuIndex) {
            case 0:
                if (equip) {
                    if (Game.roles[charIndex].equipSlot2 != 0) {
                        Game.roles[0].inventory.stockItem(Game.roles[charIndex].equipSlot2);
                    }
                    Game.roles[charIndex].equipSlot2 = items[itemCursor].kind;
                    Game.roles[0].inventory.takeItem(items[itemCursor].kind);
                    break;
                }
                if (Game.roles[charIndex].equipment[2] != null) {
                    Game.roles[0].inventory.stockItem(Game.roles[charIndex].equipment[2].kind);
                }
                Game.roles[charIndex].equipSlot2 = 0;
                break;
            case 1:
                if (equip) {
                    if (Game.roles[charIndex].equipSlot1 != 0) {
                        Game.roles[0].inventory.stockItem(Game.roles[charIndex].equipSlot1);
                    }
                    Game.roles[charIndex].equipSlot1 = items[itemCursor].kind;
                    Game.roles[0].inventory.takeItem(items[itemCursor].kind);
                    break;
                }
                if (Game.roles[charIndex].equipment[1] != null) {
                    Game.roles[0].inventory.stockItem(Game.roles[charIndex].equipment[1].kind);
                }
                Game.roles[charIndex].equipSlot1 = 0;
                break;
            case 2:
                if (equip) {
                    if (Game.roles[charIndex].equipSlot3 != 0) {
                        Game.roles[0].inventory.stockItem(Game.roles[charIndex].equipSlot3);
                    }
                    Game.roles[charIndex].equipSlot3 = items[itemCursor].kind;
                    System.out.println("necklace1name:" + items[itemCursor].name);
                    Game.roles[0].inventory.takeItem(items[itemCursor].kind);
                    break;
                }
                if (Game.roles[charIndex].equipment[3] != null) {
                    Game.roles[0].inventory.stockItem(Game.roles[charIndex].equipment[3].kind);
                }
                Game.roles[charIndex].equipSlot3 = 0;
                break;
            case 3:
                if (equip) {
                    if (Game.roles[charIndex].equipSlot0 != 0) {
                        Game.roles[0].inventory.stockItem(Game.roles[charIndex].equipSlot0);
                    }
                    Game.roles[charIndex].equipSlot0 = items[itemCursor].kind;
                    Game.roles[0].inventory.takeItem(items[itemCursor].kind);
                    break;
                }
                if (Game.roles[charIndex].equipment[0] != null) {
                    Game.roles[0].inventory.stockItem(Game.roles[charIndex].equipment[0].kind);
                }
                Game.roles[charIndex].equipSlot0 = 0;
                break;
            default:
                break;
        }
        rebuildItemList();
    }

    /**
     * Rebuilds items from the equipment inventory row for the slot in menuIndex. Slot 0 takes cost
     * 3 with tier 0, slot 1 cost 3 with tier 1, and slot 2 cost 4 with tier 2. Slot 3 takes cost 1
     * with a tier matched to the role's type: type 1 gives tier 0, type 2 tier 1, type 3 tier 2,
     * and any other type lists nothing.
     */
    private void rebuildItemList() {
        // Sized to the whole equipment row, so listCount can never run past the end. Each occupied
        // slot adds its own entry, so two slots holding the same id list it twice.
        items = new RoleInfo[Game.roles[0].inventory.ids[1].length];
        listCount = 0;
        System.out.println("itemMenuIndex=" + menuIndex);
        for (int idx = 0; idx < Game.roles[0].inventory.ids[1].length; idx++) {
            if (Game.roles[0].inventory.ids[1][idx] != 0) {
                switch (menuIndex) {
                    case 0:
                        if (Game.itemTable.getItem(Game.roles[0].inventory.ids[1][idx]).cost == 3 && Game.itemTable.getItem(Game.roles[0].inventory.ids[1][idx]).tier == 0) {
                            items[listCount] = Game.itemTable.getItem(Game.roles[0].inventory.ids[1][idx]);
                            listCount++;
                        }
                        break;
                    case 1:
                        if (Game.itemTable.getItem(Game.roles[0].inventory.ids[1][idx]).cost == 3 && Game.itemTable.getItem(Game.roles[0].inventory.ids[1][idx]).tier == 1) {
                            items[listCount] = Game.itemTable.getItem(Game.roles[0].inventory.ids[1][idx]);
                            listCount++;
                        }
                        break;
                    case 2:
                        if (Game.itemTable.getItem(Game.roles[0].inventory.ids[1][idx]).cost == 4 && Game.itemTable.getItem(Game.roles[0].inventory.ids[1][idx]).tier == 2) {
                            items[listCount] = Game.itemTable.getItem(Game.roles[0].inventory.ids[1][idx]);
                            listCount++;
                        }
                        break;
                    case 3:
                        if (Game.itemTable.getItem(Game.roles[0].inventory.ids[1][idx]).cost == 1) {
                            switch (Game.roles[charIndex].type) {
                                case 1:
                                    if (Game.itemTable.getItem(Game.roles[0].inventory.ids[1][idx]).tier == 0) {
                                        items[listCount] = Game.itemTable.getItem(Game.roles[0].inventory.ids[1][idx]);
                                        listCount++;
                                    }
                                    break;
                                case 2:
                                    if (Game.itemTable.getItem(Game.roles[0].inventory.ids[1][idx]).tier == 1) {
                                        items[listCount] = Game.itemTable.getItem(Game.roles[0].inventory.ids[1][idx]);
                                        listCount++;
                                    }
                                    break;
                                case 3:
                                    if (Game.itemTable.getItem(Game.roles[0].inventory.ids[1][idx]).tier == 2) {
                                        items[listCount] = Game.itemTable.getItem(Game.roles[0].inventory.ids[1][idx]);
                                        listCount++;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Acts on the open overlay row. Row 0 saves, or refuses where the zone forbids it, on a first
     * call and closes the message on a second. Row 1 loads at once. Row 4 starts name input on a
     * first call, and once exiting is set a later call switches GameState.state to 8. The
     * parameters are only forwarded to loadGame.
     */
    private void handleSaveLoad(RecordStore store, String saveName, Viewport viewport) {
        if (!exiting) {
            switch (cursorRow) {
                case 0:
                    // Saving is allowed only where the current zone's saveAllowed is 1.
                    if (Game.zoneTable.getZone(Game.viewport.zoneId).saveAllowed == 1) {
                        if (!messageShown) {
                            // Game.viewport.save runs before saveGame serializes the viewport with
                            // toBytes.
                            Game.viewport.save();
                            messageShown = true;
                            // The result text depends on saveGame's return value, so a failed
                            // write shows the failure message.
                            message = saveGame() ? "存档成功！" : "存档失败！";
                            return;
                        }
                        messageShown = false;
                        overlayOpen = false;
                        return;
                    }
                    if (!messageShown) {
                        messageShown = true;
                        message = "此地不能存档！";
                        return;
                    }
                    messageShown = false;
                    overlayOpen = false;
                    return;
                case 1:
                    loadGame(store, saveName, viewport);
                    overlayOpen = false;
                    messageShown = false;
                    return;
                case 2:
                    overlayMode = 2;
                    return;
                case 3:
                    overlayMode = 3;
                    return;
                case 4:
                    if (!exiting) {
                        overlayMode = 5;
                        unnamed.NameInput.getInstance().start(Game.roles[0].name);
                        exiting = true;
                        break;
                    }
                    return;
                default:
                    break;
            }
            return;
        }
        // Reached only with exiting already set, so the return path needs two calls, with name
        // input in between.
        GameState.state = 8;
        exiting = false;
        overlayOpen = false;
    }

    /**
     * Record 1 holds the viewport and record 2 the party data. On an empty store, addRecord
     * assigns ids 1 and 2 in that order, which setRecord here and loadGame rely on later. Failures
     * are printed and reported to the caller as false.
     */
    public static boolean saveGame() {
        try {
            // Passing true creates the store if it does not exist yet.
            Game.store = RecordStore.openRecordStore(Game.saveName, true);
            byte[] viewportData = Game.viewport.toBytes();
            byte[] partyData = GameState.encodeSaveData(Game.roles);
            // An existing store is overwritten in place at records 1 and 2.
            if (Game.store.getNumRecords() != 0) {
                Game.store.setRecord(1, viewportData, 0, viewportData.length);
                Game.store.setRecord(2, partyData, 0, partyData.length);
            } else {
                Game.store.addRecord(viewportData, 0, viewportData.length);
                Game.store.addRecord(partyData, 0, partyData.length);
            }
            Game.store.closeRecordStore();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns true if the named store has at least one record. It opens the store with create set
     * to true, so calling it creates an empty store when none exists. Any exception is printed and
     * counts as no save.
     */
    public static boolean hasSave(RecordStore store, String saveName) {
        try {
            RecordStore saveStore;
            if ((saveStore = RecordStore.openRecordStore(saveName, true)).getNumRecords() != 0) {
                saveStore.closeRecordStore();
                return true;
            } else {
                saveStore.closeRecordStore();
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();

            return false;
        }
    }

    /**
     * Loads a save if the store has records, in a fixed order: the enemy table is reloaded if
     * present, then the viewport from record 1, then the roles from record 2. dataLoaded is set to
     * 1 only after both records decode. An empty store changes nothing, and exceptions are printed
     * without being passed on.
     */
    public static void loadGame(RecordStore store, String saveName, Viewport viewport) {
        try {
            RecordStore saveStore;
            if ((saveStore = RecordStore.openRecordStore(saveName, true)).getNumRecords() != 0) {
                if (Game.enemyTable != null) {
                    Game.enemyTable.load();
                }

                viewport.load(saveStore.getRecord(1));

                GameState.decodeSaveData(saveStore.getRecord(2));
                GameState.dataLoaded = 1;
            }

            saveStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws messageBox and the row cursor, 30 pixels per row, unless the help list or sound panel
     * is open. It then draws the content of the current overlayMode over them.
     */
    public final void paintOverlay(Graphics graphics) {
        if (!listOpen && !confirmOpen) {
            messageBox.setPosition(Game.screenWidth / 2, Game.screenHeight / 2);
            messageBox.draw(graphics);
            messageBox.update();
            graphics.drawImage(menuIcons[2], 140, 97 + cursorRow * 30, 0);
        }
        Graphics gfx = graphics;
        MenuScreen self = this;
        switch (overlayMode) {
            case 0:
                if (self.messageShown) {
                    self.drawOverlayFrame(gfx);
                    gfx.setColor(16777215);
                    // Subtraction binds tighter than the shift, so the caption is centred as
                    // (screenWidth - width) / 2: a 240-pixel screen and an 80-pixel message give x
                    // 80.
                    GameUtil.drawCaption(gfx, self.message, Game.screenWidth - MatrixFont.getInstance().stringWidth(self.message) >> 1, 81 + self.offsetY, 0);
                    return;
                }
                return;
            case 1:
                return;
            case 2:
                if (self.confirmOpen) {
                    self.drawOverlayFrame(gfx);
                    gfx.setColor(16049801);
                    GameUtil.drawCaption(gfx, self.labels[2], self.offsetX + 8 + (160 - MatrixFont.getInstance().stringWidth(self.labels[2])) / 2, self.offsetY + 30 + 60, 0);
                    // Sound.enabled 0 and 1 each draw their own mark, placed 42 pixels right of
                    // the caption's start.
                    if (Sound.enabled == 0) {
                        GameUtil.drawCaption(gfx, "关", self.offsetX + 50 + (160 - MatrixFont.getInstance().stringWidth(self.labels[2])) / 2, self.offsetY + 30 + 60, 0);
                    }
                    if (Sound.enabled == 1) {
                        GameUtil.drawCaption(gfx, "开", self.offsetX + 50 + (160 - MatrixFont.getInstance().stringWidth(self.labels[2])) / 2, self.offsetY + 30 + 60, 0);
                    }
                }
                return;
            case 3:
                if (self.listOpen) {
                    GameUtil.drawPanel(gfx, 55, 84, 119, 146, 1, 7370764, GameState.frames[0]);
                    gfx.setColor(16777215);
                    gfx.setClip(26 + self.offsetX, 38 + self.offsetY, 126, 136);
                    for (int idx = 0; idx < self.textLines.length; idx++) {
                        // Lines are 17 pixels apart and shifted up by 136 pixels per scroll step,
                        // matching the 136-pixel clip height. scrollOffset is capped at 2, so at
                        // most three clip heights of text can be reached.
                        GameUtil.drawCaption(gfx, self.textLines[idx], Game.screenWidth / 2 - 64 + 10, 49 + self.offsetY + idx * 17 - self.scrollOffset * 136, 36);
                    }
                    gfx.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                    // The lower half of menuIcons[0] is placed so its right and bottom edges meet
                    // the screen corner.
                    gfx.drawRegion(self.menuIcons[0], 0, self.menuIcons[0].getHeight() / 2, self.menuIcons[0].getWidth(), self.menuIcons[0].getHeight() / 2, 0, Game.screenWidth - self.menuIcons[0].getWidth(), Game.screenHeight - self.menuIcons[0].getHeight() / 2, 20);
                }
                return;
            case 4:
                if (self.exiting) {
                    self.drawOverlayFrame(gfx);
                    gfx.setColor(16777215);
                    GameUtil.drawCaption(gfx, "确定返回？", Game.screenWidth - MatrixFont.getInstance().stringWidth("确定返回？") >> 1, 79 + self.offsetY, 0);
                }
                return;
            case 5:
                // During name input the overlay shows only what NameInput paints.
                unnamed.NameInput.getInstance().paint(gfx);
                return;
            default:
                return;
        }
    }

    /**
     * Draws the overlay panel with the upper half of menuIcons[0] at the left and the lower half
     * at the right, both at y 165 plus offsetY.
     */
    private void drawOverlayFrame(Graphics graphics) {
        GameUtil.drawPanel(graphics, 55, 84, 119, 146, 1, 7370764, GameState.frames[0]);
        graphics.drawRegion(menuIcons[0], 0, 0, menuIcons[0].getWidth(), menuIcons[0].getHeight() / 2, 0, 25 + offsetX, 165 + offsetY, 0);
        graphics.drawRegion(menuIcons[0], 0, menuIcons[0].getHeight() / 2, menuIcons[0].getWidth(), menuIcons[0].getHeight() / 2, 0, 132 + offsetX, 165 + offsetY, 0);
    }

    /**
     * Works on two levels. With overlayOpen false, keys move cursorRow and open the highlighted
     * row. With it true, keys go to the open row's handler, chosen by overlayMode: help, sound,
     * name input, or the save and return steps through handleSaveLoad.
     */
    public final void onOverlayKey(int key) {
        if (!overlayOpen) {
            switch (key) {
                // Closing drops messageBox, so it must be assigned again before paintOverlay is
                // called.
                case -7:
                    messageBox = null;
                    GameState.nextState = 1;
                    return;
                case -6:
                case -5:
                case 53:
                    // Rows 0, 1 and 4 act at once through handleSaveLoad. Row 2 opens the sound
                    // panel and row 3 splits MainMenu.helpText with 100 into lines before opening
                    // the list.
                    switch (cursorRow) {
                        case 0:
                            overlayMode = 0;
                            handleSaveLoad(Game.store, Game.saveName, Game.viewport);
                            break;
                        case 1:
                            overlayMode = 1;
                            handleSaveLoad(Game.store, Game.saveName, Game.viewport);
                            break;
                        case 2:
                            overlayMode = 2;
                            confirmOpen = true;
                            break;
                        case 3:
                            textLines = GameUtil.splitLines(MainMenu.helpText, 100);
                            overlayMode = 3;
                            listOpen = true;
                            break;
                        case 4:
                            overlayMode = 4;
                            handleSaveLoad(Game.store, Game.saveName, Game.viewport);
                            break;
                        default:
                            break;
                    }
                    // The load row completes within handleSaveLoad, so the overlay stays closed.
                    // Every other row marks it open.
                    if (cursorRow != 1) {
                        overlayOpen = true;
                        break;
                    }
                    return;
                case -2:
                case 56:
                    // The pre-increment is applied before the modulo, so the cursor wraps from row
                    // 4 to row 0.
                    cursorRow = ++cursorRow % 5;
                    return;
                case -1:
                case 50:
                    cursorRow--;
                    if (cursorRow < 0) {
                        cursorRow = 4;
                        return;
                    }
                    return;
                default:
                    break;
            }
            return;
        }
        int keyCode = key;
        MenuScreen self = this;
        if (overlayMode == 3) {
            switch (keyCode) {
                case -7:
                    self.listOpen = false;
                    self.overlayOpen = false;
                    self.scrollOffset = 0;
                    break;
                case -2:
                case 56:
                    // Scrolling stops at offset 2 going down and 0 going up.
                    if (self.scrollOffset < 2) {
                        self.scrollOffset++;
                        return;
                    }
                    break;
                case -1:
                case 50:
                    if (self.scrollOffset > 0) {
                        self.scrollOffset--;
                        return;
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        if (self.overlayMode == 2) {
            switch (keyCode) {
                case -7:
                    // Back closes the sound panel and returns to row selection, keeping the
                    // setting.
                    self.confirmOpen = false;
                    self.overlayOpen = false;
                    break;
                case -6:
                case -5:
                case 53:
                    // Select flips Sound.enabled between 0 and 1, stopping the music or starting
                    // the background track.
                    if (self.overlayOpen && self.confirmOpen) {
                        if (Sound.enabled == 1) {
                            Sound.enabled = 0;
                            GameState.music.stop();
                            return;
                        }
                        Sound.enabled = 1;
                        GameState.playBgm();
                        return;
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        if (self.overlayMode == 5) {
            // Name input receives every key until it reports done. Mode 4 then shows the return
            // confirmation, and because exiting is set the next select goes through
            // handleSaveLoad, which switches the state.
            unnamed.NameInput.getInstance().onKey(keyCode);
            if (unnamed.NameInput.getInstance().isDone()) {
                self.overlayMode = 4;
                return;
            }
        } else {
            switch (keyCode) {
                case -7:
                    // Cancel closes the row, clears the message and any pending return, and puts
                    // every role's motion back at the saved positions and flags.
                    self.overlayOpen = false;
                    self.messageShown = false;
                    self.exiting = false;
                    for (int i = 0; i < Game.roles.length; i++) {
                        Game.roles[i].motion.setPosition(Game.viewport.savedX[i], Game.viewport.savedY[i]);
                        Game.roles[i].motion.restore(Game.viewport.savedFlags[i]);
                    }
                    return;
                case -6:
                case -5:
                case 53:
                    // For the save row this closes the message. For the return row after name
                    // input it switches GameState.state to 8.
                    self.handleSaveLoad(Game.store, Game.saveName, Game.viewport);
                    break;
                default:
                    break;
            }
        }
    }
}
