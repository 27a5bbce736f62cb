/*
 * Draws one skill effect animation at a time through a shared, lazily created instance. draw loads
 * the animation for a skill on first use and shows the requested action; update reports when it
 * has finished and drops it, so the next draw loads afresh.
 */
package com.game;

import javax.microedition.lcdui.Graphics;

import unnamed.Animation;

public final class SkillPanel
{
    public static SkillPanel instance;
    public Animation effect;
    private boolean finished;
    
    public static SkillPanel getInstance() {
        if (SkillPanel.instance == null) {
            SkillPanel.instance = new SkillPanel();
        }
        return SkillPanel.instance;
    }
    
    /**
     * action is 1-based, so action 1 shows animation action 0; skillId is only read when no effect
     * is held.
     */
    public final void draw(final Graphics graphics, final int skillId, final int action, final int x, final int y) {
        if (this.effect == null) {
            this.effect = GameUtil.loadAnimation("/sp/skill", (byte)skillId);
        }
        if (this.effect.getAction() != action - 1) {
            this.effect.setAction(action - 1);
        }
        this.effect.setPosition(x, y);
        this.effect.paint(graphics);
    }
    
    // Releases the effect once its animation has finished
    public final boolean update() {
        // Call only while an effect is held, that is after draw and before it has been released.
        this.finished = this.effect.isFinished();
        if (this.finished) {
            this.effect = null;
            System.gc();
        }
        return this.finished;
    }
}
