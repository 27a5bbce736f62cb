package com.game;

import javax.microedition.lcdui.Graphics;

/**
 * The quest hint panel (key 0 on the map): the hint of the quest a script started last, read
 * from the quest table.
 */
public final class QuestPanel {
    public boolean open;
    private String[] lines;

    public final void paint(Graphics g) {
        if (lines == null) {
            refresh();
        }
        // Height grows 17 per line: 3 lines make 91. Lines are read lazily, so refresh after the
        // quest changes.
        GameUtil.drawPanel(g, 40, 100, 160, 40 + lines.length * 17, 1, 0x70780C, GameState.frames[0]);
        g.setColor(0xFCB747);
        GameUtil.drawCaption(g, "任务提示", Game.screenWidth / 2, 108, 17);
        g.setColor(0xFFFFFF);
        for (int i = 0; i < lines.length; i++) {
            GameUtil.drawCaption(g, lines[i], 50, 130 + i * 17, 20);
        }
    }

    public final void close() {
        open = false;
    }

    /** Reads the hint of the current quest again. */
    public final void refresh() {
        int quest = Game.viewport.quest[0];
        // Quest ids are 1-based; 0 means no quest.
        lines = GameUtil.splitLines(quest == 0 ? "暂无任务" : Game.quests.children[quest - 1].name, 140);
    }
}
