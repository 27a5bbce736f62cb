/*
 * Shows game dialog in two styles that share static line state. show() wraps a message into lines,
 * places a speech effect over the speaking NPC, map object or party role and switches to screen 2;
 * paint() then draws a mirrored frame, a title and a two-line text window, and pressAdvance()
 * pages through it two lines at a time until dismiss() returns to normal play. showTyping(),
 * showFullScreen() and showPage() switch to screen 6, which paintPanel() draws as typed text, a
 * full red page or a centred box; pressSkip() or reset() ends them. splitLines() wraps all text,
 * and color marks take no width.
 */
package com.game;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DialogPanel {
    private Image frameTop, frameBottom;
    /**
     * wrapWidth only sizes the showPage box; it starts at 15 and becomes 165 once showPage gets a
     * message.
     */
    private int wrapWidth = 15, offsetX, offsetY;
    private Font font;
    private static int[] pixels;
    private int maxTextWidth;
    /**
     * Wrapped lines shared by every instance; null means no text is held.
     */
    private static String[] lines;
    /**
     * pageIndex is the first line of the shown pair and moves by two; lineOffset is 0 or 1 for the
     * line of the pair being typed; charIndex is how many chars of that line are shown.
     */
    private int lineOffset, charIndex, pageIndex;
    /**
     * Set by paintPanel when the pair has fully typed; pressSkip waits for it before turning the
     * page.
     */
    private boolean pageDone;
    private String title;
    private Image background;
    /**
     * Viewport position taken at show time; offsetX and offsetY are relative to it.
     */
    private int anchorX, anchorY;
    private byte effectType;
    private static boolean fullScreen = false;
    /**
     * Lines for the full-screen and box modes, kept apart from lines.
     */
    private static String[] pageText;
    /**
     * Decides whether reset() returns inputMode to 0.
     */
    private static boolean closeOnDone;
    /**
     * boxWidth and boxHeight size the showPage box; lastLine is the index of the last pageText
     * line.
     */
    private int boxWidth, boxHeight, lastLine;
    private boolean typewriter;

    public DialogPanel() {
        Game.font.getHeight();
        this.maxTextWidth = 170;
        this.frameTop = GameUtil.loadImage("/mainui/u3.png");
        this.frameBottom = GameUtil.loadImage("/mainui/u4.png");
        this.font = Game.font;
    }

    /**
     * Type 0 places the effect over role targetIndex, counted from 1; any other type searches NPCs
     * and map objects for that npcId. bgIndex 0 means no picture, otherwise /bg/p<bgIndex>.png is
     * loaded.
     */
    public final void show(byte type, int targetIndex, int bgIndex,
                           byte effect, String title, String message) {
        // Wraps 20 pixels narrower than the screen, and only when no lines are held; clear(),
        // dismiss() and the page handlers set lines to null between dialogs.
        if (lines == null) {
            lines = splitLines(font, Game.screenWidth - 20, message);
        }

        this.title = title;
        this.effectType = effect;
        anchorX = Game.viewport.viewX;
        anchorY = Game.viewport.viewY;

        if (type != 0) {
            // One loop walks both arrays up to the longer length. At each index the NPC is checked
            // before the map object, and the first match wins; with no match the offsets keep
            // their earlier values.
            int maxLen = Game.npcs.length > Game.mapObjects.length
                    ? Game.npcs.length
                    : Game.mapObjects.length;
            for (int i = 0; i < maxLen; i++) {
                if (i < Game.npcs.length && Game.npcs[i].npcId == targetIndex) {
                    offsetX = Game.npcs[i].x - anchorX;
                    // The offset is raised by element 3 of frame 0's bounds, then moved 8 pixels
                    // down for NPCs or 5 up for map objects.
                    offsetY = Game.npcs[i].y - anchorY
                            - Game.npcs[i].sprite.getFrameBounds(0)[3] + 8;
                    break;
                }
                if (i < Game.mapObjects.length && Game.mapObjects[i].npcId == targetIndex) {
                    offsetX = Game.mapObjects[i].x - anchorX;
                    offsetY = Game.mapObjects[i].y - anchorY
                            - Game.mapObjects[i].sprite.getFrameBounds(0)[3] - 5;
                    break;
                }
            }
        } else {
            offsetX = Game.roles[targetIndex - 1].x - anchorX;
            offsetY = Game.roles[targetIndex - 1].y - anchorY
                    - Game.roles[targetIndex - 1].mapAnimation.getFrameBounds(0)[3] + 8;
        }

        if (bgIndex != 0) {
            background = GameUtil.loadImage("/bg/p" + bgIndex + ".png");
        } else {
            background = null;
        }

        // Screen 3 is left as it is; otherwise dialog screen 2 and input mode 2 are set.
        if (GameState.screen != 3) {
            GameState.inputMode = 2;
            GameState.screen = 2;
        }
    }

    /**
     * Each call draws one frame, and it also steps the effect animation through update().
     */
    public final void paint(Graphics g) {
        if (effectType < 10) {
            GameState.effect.setAction(effectType);
            GameState.effect.draw(g, offsetX, offsetY);
            GameState.effect.update();
        }
        g.setFont(font);
        // The picture is anchored to the bottom-right corner, just above the bottom frame strip.
        if (background != null) {
            g.drawImage(background,
                    Game.screenWidth - background.getWidth(),
                    Game.screenHeight - background.getHeight()
                            - frameBottom.getHeight(),
                    0);
        }
        g.drawImage(frameTop, 0,
                Game.screenHeight - frameBottom.getHeight() - frameTop.getHeight(), 0);
        // Transform 2 is Sprite.TRANS_MIRROR, so each strip's right half is its image flipped and
        // placed right after it; the bottom strip repeats this below.
        g.drawRegion(frameTop, 0, 0, frameTop.getWidth(),
                frameTop.getHeight(), 2, frameTop.getWidth(),
                Game.screenHeight - frameBottom.getHeight()
                        - frameTop.getHeight(),
                0);
        g.drawImage(frameBottom, 0,
                Game.screenHeight - frameBottom.getHeight(), 0);
        g.drawRegion(frameBottom, 0, 0, frameBottom.getWidth(),
                frameBottom.getHeight(), 2, frameBottom.getWidth(),
                Game.screenHeight - frameBottom.getHeight(), 0);

        g.setColor(0xFCB747);
        // Anchor 17 (HCENTER|TOP) centres the title on the seam between the two halves, 6 pixels
        // below the top strip's top.
        GameUtil.drawCaption(g, title, frameTop.getWidth(),
                Game.screenHeight - frameBottom.getHeight() - frameTop.getHeight() + 6,
                17);

        int drawX = 9;
        int drawY = Game.screenHeight - frameBottom.getHeight() + 15;
        // pageIndex scrolls the text so that line pageIndex is the first one in the window.
        drawLines(g, font, pageIndex, lines, drawY, drawX, 0xFFFFFF);
    }

    public final void dismiss() {
        clear();
        GameState.talking = false;
        GameState.eventLocked = false;
        GameState.inputMode = 0;
        GameState.screen = 1;
    }

    /**
     * Leaves typewriter, fullScreen, pageText and the effect settings unchanged.
     */
    public final void clear() {
        lineOffset = 0;
        pageIndex = 0;
        charIndex = 0;
        lines = null;
        title = null;
        background = null;
    }

    /**
     * Only keys -5 and '5' act; any other key is ignored.
     */
    public final void pressAdvance(int key) {
        switch (key) {
            case -5:
            case '5':
                if (!GameState.eventLocked) {
                    int halfLines = lines.length / 2;
                    if (lines.length % 2 != 0) {
                        halfLines++;
                    }
                    if (pageIndex < halfLines * 2) {
                        pageIndex += 2;
                    }
                    if (pageIndex == halfLines * 2) {
                        lineOffset = 0;
                        pageIndex = 0;
                        charIndex = 0;
                        lines = null;
                        dismiss();
                    }
                    break;
                }
                // While eventLocked is set, a press dismisses at once instead of paging.
                dismiss();
                break;
        }
    }

    public final void showTyping(String message) {
        typewriter = true;
        // A new message types from its start. The wrap width is 15 less than maxTextWidth, so with
        // 170 lines are no wider than 155 pixels.
        clear();
        lines = splitLines(font, maxTextWidth - 15, message);
        closeOnDone = true;
        GameState.screen = 6;
        GameState.inputMode = 2;
    }

    /**
     * Static, so it needs no instance; closeOnDone is set, so reset() restores input mode.
     */
    public static void showFullScreen(String message) {
        fullScreen = true;
        closeOnDone = true;
        pageText = splitLines(Game.font, 165, message);
        GameState.screen = 6;
        GameState.inputMode = 2;
    }

    /**
     * A null message reuses the previous pageText and lastLine. autoClose decides whether input
     * mode is set to 2 now and back to 0 on reset.
     */
    public final void showPage(String message, boolean autoClose) {
        closeOnDone = autoClose;
        typewriter = false;
        fullScreen = false;
        if (message != null) {
            pageText = splitLines(Game.font, 165, message);
            wrapWidth = 165;
            lastLine = pageText.length - 1;
        }
        // With wrapWidth 165 the box is 185 wide; 3 lines (lastLine 2) make it 72 high.
        boxWidth = (wrapWidth / 10) * 10 + 25;
        boxHeight = 32 + lastLine * 20;
        pixels = new int[boxWidth * boxHeight];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = 0xBB0B0B0B;
        }
        Image.createRGBImage(pixels, boxWidth, boxHeight, true);
        GameState.screen = 6;
        if (autoClose) {
            GameState.inputMode = 2;
        }
        pixels = null;
    }

    public final void paintPanel(Graphics g) {
        g.setFont(Game.font);
        // fullScreen is checked before typewriter, so a full-screen page shows even when
        // showTyping ran earlier.
        if (fullScreen) {
            g.setFont(Game.font);
            g.setColor(0xFF4040);
            g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
            g.setColor(0xFFFFFF);
            GameUtil.drawTextBlock(g, pageText, 45, 30, 210, 200);
        } else if (!typewriter) {
            // The box is centred horizontally at y 150, and each line is centred on the screen 20
            // pixels below the previous one.
            int boxX = (Game.screenWidth - boxWidth) >> 1;
            int boxY = 150;
            GameUtil.drawPanel(g, boxX, boxY, boxWidth - 10, boxHeight - 10, 1,
                    0x70780C, GameState.frames[0]);
            g.setFont(Game.font);
            for (int i = 0; i < pageText.length; i++) {
                int textY = boxY + 6 + i * 20;
                GameUtil.drawCaption(g, pageText[i], Game.screenWidth >> 1, textY, 17);
            }
        } else {
            // Typewriter mode shows lines pageIndex and pageIndex+1 at y 135 and 155, adding one
            // char each paint.
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
            int textY1 = 135;
            int textY2 = 155;
            String line = lines[pageIndex];
            if (lineOffset == 0) {
                GameUtil.drawCaption(g, line.substring(0, charIndex), 10, textY1, 20);
            } else {
                GameUtil.drawCaption(g, line, 10, textY1, 20);
                line = lines[pageIndex + 1];
                GameUtil.drawCaption(g, line.substring(0, charIndex), 10, textY2, 20);
            }
            // For the pair "ab", "cd", paints show "", "a" and "ab", move to line two with
            // charIndex 0, show "c" and "cd", then set pageDone. lineOffset falls back to 1 when
            // the pair or the text ends, so lines[pageIndex + lineOffset] stays in range.
            if (charIndex <= lines[pageIndex + lineOffset].length() - 1) {
                charIndex++;
            } else {
                lineOffset++;
                if (lineOffset <= 1 && pageIndex + lineOffset <= lines.length - 1) {
                    charIndex = 0;
                } else {
                    lineOffset--;
                    pageDone = true;
                }
            }
        }
    }

    /**
     * In typewriter mode a press first fast-forwards and then, once pageDone is set, turns the
     * page; in the other modes it closes through reset().
     */
    public final void pressSkip(int key) {
        switch (key) {
            case -5:
            case '5':
                if (typewriter && !fullScreen) {
                    if (charIndex <= lines[pageIndex + lineOffset].length() - 1) {
                        // Jumps to one char short of the end, so the next paint shows all but the
                        // last char and the one after that completes the line; the second line of
                        // the pair still types.
                        charIndex = lines[pageIndex + lineOffset].length() - 1;
                    } else if (pageDone) {
                        pageDone = false;
                        // Moves on when lines remain beyond the current pair; otherwise the text
                        // is cleared and the screen closes.
                        if (pageIndex + lineOffset < lines.length - 1) {
                            pageIndex += 2;
                            lineOffset = 0;
                            charIndex = 0;
                        } else {
                            lineOffset = 0;
                            pageIndex = 0;
                            charIndex = 0;
                            lines = null;
                            reset();
                        }
                    }
                    break;
                }
                reset();
                break;
        }
    }

    /**
     * Ends the screen-6 modes; typewriter and the instance indexes are left for showTyping to
     * clear on its next call.
     */
    public static void reset() {
        pixels = null;
        pageText = null;
        fullScreen = false;
        lines = null;
        if (closeOnDone) {
            GameState.inputMode = 0;
        }
        GameState.screen = 1;
    }

    // '&', '~' and '/' are color marks; they take no width when wrapping.
    private static boolean isColorMark(char ch) {
        return ch == '&' || ch == '~' || ch == '/';
    }

    /**
     * Returns a new array one element longer with line at the end, or a one-element array for
     * null; callers must keep the returned array.
     */
    private static String[] appendLine(String[] array, String line) {
        if (array == null) {
            array = new String[1];
        } else {
            String[] grown = new String[array.length + 1];
            System.arraycopy(array, 0, grown, 0, array.length);
            array = grown;
        }
        array[array.length - 1] = line;
        return array;
    }

    // Breaks the text into lines no wider than maxWidth, ignoring color marks.
    private static String[] splitLines(Font font, int maxWidth, String text) {
        if (maxWidth <= 0) {
            return null;
        }
        if (text == null || text.equals("")) {
            return new String[]{""};
        }
        // Each mark is counted as wide as '&'. Lines break at any char, not at spaces: a char that
        // overflows is removed, the buffer becomes a line, and i-- makes the loop read that char
        // again to start the next line.
        int markWidth = font.charWidth('&');
        String[] result = null;
        int marks = 0;
        StringBuffer buffer = new StringBuffer("");
        for (int i = 0; i < text.length(); i++) {
            if (isColorMark(text.charAt(i))) {
                marks++;
            }
            buffer.append(text.charAt(i));
            if (font.stringWidth(buffer.toString()) - markWidth * marks > maxWidth) {
                buffer.deleteCharAt(buffer.length() - 1);
                result = appendLine(result, buffer.toString());
                marks = 0;
                buffer.delete(0, buffer.length());
                i--;
            }
        }
        if (buffer.length() > 0) {
            result = appendLine(result, buffer.toString());
        }
        return result;
    }

    /**
     * Decides whether drawLines has to draw a line char by char.
     */
    private static boolean hasColorMark(String line) {
        for (int i = 0; i < line.length(); i++) {
            if (isColorMark(line.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    // Draws the lines clipped to a two-line window scrolled by firstLine.
    private static void drawLines(Graphics g, Font font, int firstLine, String[] text,
                                  int y, int x, int color) {
        g.setColor(color);
        int height = font.getHeight();
        g.setClip(x, y, Game.screenWidth, height << 1);
        for (int i = 0; i < text.length; i++) {
            int lineY = y + i * height - firstLine * height;
            if (hasColorMark(text[i])) {
                drawMarkedLine(g, font, text[i], x, lineY, color);
            } else {
                // Plain lines get a black shadow one pixel down and right; marked lines have none.
                g.setColor(0);
                g.drawString(text[i], x + 1, lineY + 1, 20);
                g.setColor(color);
                g.drawString(text[i], x, lineY, 20);
            }
        }
        // Restores a full-screen clip for later drawing.
        g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
    }

    // Draws a line char by char: '&' and '~' switch to highlight colors, '/' back to the base color.
    private static void drawMarkedLine(Graphics g, Font font, String line, int x, int y, int color) {
        int drawX = x;
        for (int i = 0; i < line.length(); i++) {
            char ch = line.charAt(i);
            if (!isColorMark(ch)) {
                g.drawString(String.valueOf(ch), drawX, y, 20);
                // Mark chars add no width, as in splitLines; the color set by the last mark stays
                // on g after the method returns.
                drawX += font.charWidth(ch);
            } else if (ch == '&') {
                g.setColor(-12862209);
            } else if (ch == '~') {
                g.setColor(318973);
            } else {
                g.setColor(color);
            }
        }
    }
}
