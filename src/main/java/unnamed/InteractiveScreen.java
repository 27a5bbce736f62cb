package unnamed;

import javax.microedition.lcdui.Graphics;

import com.game.Game;
import com.game.GameUtil;

/**
 * Stand-in for the two interactive pages of the main menu. On the phone they are served by the
 * operator's online service, which is not rebuilt here: each page only tells so, and the right
 * soft key closes it.
 */
public final class InteractiveScreen {
    private static InteractiveScreen instance;
    private String title;
    /**
     * The screen starts closed, so isClosed is true until a page is opened.
     */
    private boolean closed = true;

    public static InteractiveScreen getInstance() {
        if (instance == null) {
            instance = new InteractiveScreen();
        }
        return instance;
    }

    public final void openFirstPage() {
        open("互动一");
    }

    public final void openSecondPage() {
        open("互动二");
    }

    private void open(String title) {
        this.title = title;
        closed = false;
    }

    public final void handleKey(int keyCode) {
        // Only key code -7 closes the page; every other key is ignored.
        if (keyCode == -7) {
            closed = true;
        }
    }

    public final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
        g.setColor(0xFFFFFF);
        // 17 is the value of Graphics.HCENTER | Graphics.TOP.
        GameUtil.drawCaption(g, title, Game.screenWidth / 2, Game.originY, 17);
        GameUtil.drawCaption(g, "网络服务不可用", Game.screenWidth / 2, Game.screenHeight / 2, 17);
        GameUtil.drawCaption(g, "返回", Game.screenWidth - 30, Game.screenHeight - 20, 0);
    }

    public final boolean isClosed() {
        return closed;
    }
}
