/*
 * Runs one turn-based battle screen. paint draws each frame and drives the running action
 * animation, update steps the intro countdown and the result messages, keyPressed handles menus
 * and target choice, and loadResources builds images and positions one load step at a time. The
 * static state byte picks the phase: 1 intro countdown, 2 picking the hero who acts, 3 command
 * menu (subState picks the main, skill, item, shop or escape screen), 4 target choice, 5 action
 * playback, 7 messages, 17 loading. A hero's action ends by hiding that hero; when getReadyHeroes
 * finds nobody left, enemyTurn is set and the enemies act one by one. checkBattleEnd fills loot,
 * gold and experience and switches to state 7, whose last step calls endBattle to restore the map
 * state; start must run before the load steps that read the stage, heroes and enemies.
 */
package com.game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Animation;

public final class BattleScene {
    /**
     * Taken from GameState.dialog at load step 30 and used to type out single messages; endBattle
     * sets it to null.
     */
    private DialogPanel dialog;

    private Role[] heroes;
    private Enemy[] enemies;

    /**
     * The list the target cursor walks over: alive enemies, alive heroes or dead heroes, depending
     * on the action chosen.
     */
    private Fighter[] candidates;
    /**
     * Targets that have been confirmed. update leaves state 4 for state 5 once slot 0 is non-null,
     * so slot 0 must be the last slot filled.
     */
    private Fighter[] selectedTargets;
    /**
     * Targets under the cursor, the same length as selectedTargets; confirming copies them into
     * selectedTargets, and drawHeroes draws a marker over each.
     */
    private Fighter[] chosenTargets;

    /**
     * Length of candidates, used as the wrap bound when only one target is chosen.
     */
    private int candidateCount;
    private int candidateIndex;
    /**
     * Index into readyHeroes, not heroes; getReadyHeroes reads readyHeroes[heroIndex], so it must
     * stay below the count of ready heroes.
     */
    private int heroIndex;
    /**
     * Type of the hero now acting. findHeroIndex turns it back into an index into heroes, and
     * heroId - 1 indexes skillCounts.
     */
    private int heroId;

    /**
     * Set only by getReadyHeroes, from heroId; the command menu, skills and item use all act for
     * this hero.
     */
    private Role currentHero;
    /**
     * Number of ready heroes when last counted; state 2 draws the selection arrow only while it is
     * above zero.
     */
    private byte heroCount;
    /**
     * Picks the background file bg<stage>.png at load step 70; start overwrites the default.
     */
    private int stage = 2;
    /**
     * True while the enemies act; paint then runs enemyTurnPhase instead of a hero phase, and
     * drawBackground draws enemies over the heroes.
     */
    private boolean enemyTurn;
    /**
     * Set when an item is confirmed; in state 5 it sends paint to healPhase, and in state 4 it
     * picks the single-target key handling.
     */
    private boolean targetMode;
    /**
     * Set when a skill is accepted; in state 5 it sends paint to attackPhase, and in state 4 it
     * enables multi-target selection. Any key in state 3 clears both flags.
     */
    private boolean skillMode;

    private Skill skill;
    private GoodsItem pendingItem;

    /**
     * Static because the static goBack must restore the menu animation to this entry. Values 0 to
     * 4 match the order of menuLabels.
     */
    private static int menuIndex;

    private int skillIndex;
    /**
     * One count per role type, indexed by type - 1, of the non-zero entries in that role's
     * skillOrder.
     */
    private byte[] skillCounts;
    private int itemIndex;
    /**
     * Compacted copy of row 0 of hero 0's inventory; only the first itemCount entries of itemIds
     * and itemCounts hold goods.
     */
    private byte[] itemIds;
    private byte[] itemCounts;
    private byte itemCount;
    private int turnCount;

    /**
     * Set when a chosen skill is refused, so that state 7 shows the refusal and the confirm key
     * returns to the skill list.
     */
    private boolean cannotAct = false;
    private String[] menuLabels;

    private Image background;

    private Sprite effectAnim;
    private Sprite heroEffect;

    private Image[] images;
    private Image goldIcon;
    private Image[] effectImages;
    private Sprite hitEffect;

    /**
     * Public and static, so code elsewhere can read or force the battle phase; the values are
     * listed in the overview.
     */
    public static byte state;
    /**
     * Screen inside state 3: 1 main menu, 2 skill list, 3 item grid, 4 shop, 5 escape result.
     */
    private static byte subState;

    /**
     * Given by start; state 6 switches its message when this is zero.
     */
    private int remainingEnemies;
    private boolean menuReady = false;

    /**
     * Number of lines copied into messages by the last buildMessages call.
     */
    private int messageTotal = 0;
    /**
     * Lines shown by drawMessages in state 7, rebuilt by buildMessages from messageBuffer.
     */
    private String[] messages;
    private boolean hasMessages;
    private int messageCount = 0;
    /**
     * Set by the back key and cleared by the next update in state 3.
     */
    private boolean backPending;

    /**
     * Menu animation. It is static because the static goBack calls setAction on it; its action
     * number follows menuIndex, with 5 and 6 used for the skill and item screens.
     */
    private static Animation animPlayer;
    /**
     * Second menu animation, drawn at the bottom by drawHud; its action is set from the acting
     * hero's type - 1 when a hero is confirmed.
     */
    private Animation tailAnim;

    /**
     * Step of the victory message sequence (0 loot, 1 level-ups, 2 check, 3 outcome, 4 finish) or
     * of the defeat sequence; the confirm key in state 7 advances it.
     */
    private int messageStep;
    private int[] loot;
    private int gold;
    private int exp;
    /**
     * Message being prepared or shown. It is static and also feeds the text of the escape result.
     */
    private static String currentMessage = null;
    /**
     * Five staging slots for buildMessages. In the loot step slots 0 to 2 hold drops, 3 gold and 4
     * experience; in the level-up step slots 0 to 2 hold one role each.
     */
    private static String[] messageBuffer = new String[5];
    /**
     * Gate for state 7: true lets update prepare the next step, update then sets it false, and the
     * confirm key sets it true again.
     */
    private boolean messageShown = true;
    /**
     * While true, update in state 7 skips the victory and defeat sequences and only shows the
     * pending message.
     */
    private static boolean dialogOpen = false;
    /**
     * The escape result is drawn only while this is true; confirming it sets it false.
     */
    private boolean canEscape = true;
    /**
     * Counts updates in the intro; setState leaves state 1 when it reaches 10, and paint shows it
     * after startAnimText.
     */
    private int countdown;
    private String startAnimText;
    /**
     * flashOn hides the background image for a frame. flashTimer counts flash frames, shakeOn
     * requests a blinking flash and flashHit a steady one; drawBackground drives all four.
     */
    private boolean flashOn = false;
    private int flashTimer;
    private boolean shakeOn = false;
    private boolean flashHit = false;

    private int animFrame = 0;
    private Skill previewSkill;
    private int hudOffset = 105;

    /**
     * Blink counter for the item cursor: two frames in one color, then one frame in the other.
     */
    private byte blinkPhase;
    /**
     * Grid index of the highlighted goods, written while drawItemMenu draws that cell; chooseItem
     * reads it, so the item menu must have been drawn before confirming.
     */
    private byte selectedIndex;
    /**
     * Set by drawItemMenu when the highlighted cell holds goods whose kind is below 9; confirming
     * an item is ignored while false.
     */
    private boolean canUseItem;
    private boolean pendingSprite = false;
    private boolean pendingAnim = false;
    private boolean escapeSuccess;

    private int hudY = 277;
    private int hudX = 140;
    private int hudBaseY = 272;
    private boolean showHud;
    /**
     * Frame counter for a rank-1 skill shake, counted up to shakeFrames in paint's state 5.
     */
    private int escapeFrame;
    /**
     * Length in frames of the current shake; 0 when none is running.
     */
    private int shakeFrames;
    private int shakeAmount;
    private int shakeStep;
    /**
     * Sub-step of healEffect (0 to 3), reset to 0 when it finishes.
     */
    private int healState;
    /**
     * Sub-step of enemyAttackPhase (0 to 2), reset to 0 when it finishes.
     */
    private int phaseState;
    private boolean actionLock;
    /**
     * True after a hero's basic attack starts its damage float, false after an enemy rolls its
     * hit; enemyAttackPhase only applies a kill to selectedTargets[0] while it is true.
     */
    private boolean attackPending;
    /**
     * Step counter shared by healPhase, attackPhase, heroAttackPhase and enemyActPhase; each phase
     * resets it to 0 at the end of a turn or action.
     */
    private int subStep;
    private int damage;
    private int hitCount;
    /**
     * Up to five floating numbers: hitX and hitY hold each number's position, hitValues its value
     * (0 means nothing shown) and hitKinds how it moves.
     */
    private int[] hitX;
    private int[] hitY;
    private boolean hitActive = false;
    private Image hitImage;
    private int[] hitValues;
    private int[] hitKinds;
    /**
     * Per-frame steps of the floating-number path, one for each value of shakeIndex from 0 to 10.
     * Summed, the Y steps move a number up 26 pixels, back to its start, then up 15; the X steps
     * move it 33 pixels sideways.
     */
    private int[] shakeOffsetsX;
    private int[] shakeOffsetsY;
    /**
     * Path position of each of the five float slots; updateHits resets them to 0 when the floats
     * end.
     */
    private int[] shakeIndex;
    private int shakeMax;
    private int hitSlots;

    /**
     * Position in activeEnemies of the enemy now acting; enemyTurnPhase moves on when it reaches
     * the end of that array.
     */
    private int enemyIndex;
    /**
     * Index into activeHeroes of the hero the current enemy attacks.
     */
    private int targetIndex;
    private int damageValue;
    /**
     * True when the next enemyActPhase call must pick a target and roll damage; cleared after the
     * roll and set again when the enemy finishes.
     */
    private boolean needRoll;
    private boolean enemySkillHitting;
    private boolean enemyHitting;
    private boolean enemyDone;
    private byte roundNumber;
    private String lastMessage;
    private boolean effectVisible;

    /**
     * Positions where the defeat effect is drawn, five slots; a slot with a zero coordinate is
     * skipped by drawEffect.
     */
    private int[] effectX;
    private int[] effectY;

    /**
     * Damage rolled for the current skill; attackPhase adds skill.cost to the hero's roll.
     */
    private int baseDamage;
    /**
     * Buff bonuses: bonusA adds to the hit roll chance, bonusB to the damage percentage, bonusC
     * lowers damage taken, and bonusD adds to the damage roll. clearBonuses drops the ones whose
     * counters ran out.
     */
    private int bonusA;
    private int bonusB;
    private int bonusC;
    private int bonusD;

    /**
     * Caches rebuilt on every call to getAliveEnemies, getAliveHeroes and getReadyHeroes; code
     * that indexes them relies on the latest call.
     */
    private Enemy[] activeEnemies;
    private Role[] activeHeroes;
    private Role[] readyHeroes;

    public BattleScene() {
        // The order of these labels is the order of menuIndex 0 to 4, which keyPressed maps to
        // attack, skill, item, defend and escape.
        menuLabels = new String[]{"攻击", "技能", "物品", "防御", "逃跑"};
        countdown = 0;
        startAnimText = "播放战斗开场动画";
        // shakeOffsetsX and shakeOffsetsY must have shakeMax + 1 = 11 entries, because updateHits
        // reads index shakeMax before it clears a slot.
        shakeOffsetsX = new int[]{3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3};
        // Tracing a kind-0 float: cumulative Y is -12, -21, -26, -26, -21, -12, 0, -9, -14, -15,
        // -15, so the number hops up, lands and hops again.
        shakeOffsetsY = new int[]{-12, -9, -5, 0, 5, 9, 12, -9, -5, -1, 0};
        shakeIndex = new int[5];
        shakeMax = 10;
        needRoll = true;
        enemySkillHitting = false;
        enemyHitting = false;
        enemyDone = false;
        roundNumber = 1;
        lastMessage = null;
        effectVisible = false;
        effectX = new int[5];
        effectY = new int[5];
    }

    /**
     * Draws one frame. In battle states it also advances animations, and through the phase methods
     * the game logic too, so the action phases move forward only as fast as frames are painted.
     */
    public final void paint(Graphics g) {
        // The intro and the loading state draw only a cleared screen, plus the countdown caption
        // in the intro; nothing below runs for them.
        if (state == 1) {
            BaseCanvas.fillBackground(g, 0);
            g.setColor(255, 255, 255);
            GameUtil.drawCaption(g, this.startAnimText + this.countdown, Game.screenWidth >> 1, Game.screenHeight >> 1, 17);
            return;
        }
        if (state == 17) {
            BaseCanvas.fillBackground(g, 0);
            return;
        }

        // The background and heroes come first, then floating numbers and the defeat effect, so
        // the state-specific overlay below is drawn on top of them.
        BaseCanvas.fillBackground(g, 0);
        this.drawBackground(g);
        this.updateHits(g);
        this.drawEffect(g);
        switch (state) {
            case 2:
                // Hero-choice screen: the hero's name at the top and an arrow over the hero,
                // shifted 0 or 2 pixels by animFrame, which update keeps at 0 or 1.
                g.setColor(16602361);
                GameUtil.drawCaption(g, this.currentHero.name, Game.screenWidth / 2, 13, 3);
                if (this.heroCount > 0) {
                    g.drawImage(this.images[5], this.currentHero.x - 10, this.currentHero.y - 75 + (this.animFrame << 1), 0);
                }

                ++this.animFrame;
                break;
            case 3:
                // Main menu, skill list, item grid, shop or escape result, chosen by subState.
                switch (subState) {
                    case 1:
                        animPlayer.setPosition(Game.screenWidth / 2, Game.screenHeight / 2);
                        animPlayer.draw(g);
                        animPlayer.update();
                        g.setColor(16602361);
                        GameUtil.drawCaption(g, this.menuLabels[menuIndex], Game.screenWidth / 2, 13, 3);
                        break;
                    case 2:
                        this.drawSkillMenu(g);
                        break;
                    case 3:
                        this.drawItemMenu(g);
                        break;
                    case 4:
                        Game.shop.paint(g);
                        break;
                    case 5:
                        // escapeSuccess was rolled when escape was picked; the confirm key in
                        // subState 5 acts on it and sets canEscape false, which hides this text.
                        if (this.canEscape) {
                            if (this.escapeSuccess) {
                                currentMessage = "逃跑成功!";
                                GameUtil.drawCaption(g, currentMessage, (Game.screenWidth - MatrixFont.getInstance().stringWidth(currentMessage)) / 2, 102, 0);
                            } else {
                                currentMessage = "逃跑失败!";
                                GameUtil.drawCaption(g, currentMessage, (Game.screenWidth - MatrixFont.getInstance().stringWidth(currentMessage)) / 2, 102, 0);
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                this.drawHeroes(g);
                break;
            case 5:
                // screen shake countdown
                if (this.escapeFrame < this.shakeFrames) {
                    // Every second frame the amount drops by the step and the step shrinks toward
                    // 1. From amount 10 and step 3 it goes 7, 5, 4, 3, 2, 1, 0 over frames 2 to
                    // 14; at frame 20 shakeFrames is cleared.
                    ++this.escapeFrame;
                    if (this.escapeFrame % 2 == 0) {
                        if (this.shakeAmount > 0) {
                            this.shakeAmount -= this.shakeStep;
                        }

                        if (this.shakeStep > 1) {
                            --this.shakeStep;
                        }
                    }
                } else {
                    this.shakeFrames = 0;
                }

                // Enemy turns come first; otherwise the hero's action picks the phase: an item
                // (targetMode), a skill (skillMode) or a basic attack.
                if (this.enemyTurn) {
                    this.enemyTurnPhase(g);
                    break;
                }

                if (this.targetMode) {
                    this.healPhase(g);
                } else if (this.skillMode) {
                    this.attackPhase(g);
                } else {
                    this.heroAttackPhase(g);
                }

                // The hero's HUD is hidden while an action plays; it is shown again when the next
                // hero is confirmed.
                this.showHud = false;
                break;
            case 6:
                g.setColor(255);
                GameUtil.drawCaption(g, this.lastMessage, Game.screenWidth >> 1, Game.screenHeight >> 1, 17);
                // With remainingEnemies at zero the message is replaced and typed into the dialog.
                if (this.remainingEnemies == 0) {
                    this.lastMessage = "战斗失败";
                    this.dialog.showTyping(this.lastMessage);
                }
                break;
            case 7:
                this.drawMessages(g);
                if (currentMessage != null) {
                    this.dialog.paint(g);
                }
                break;
            default:
                break;
        }

        // activeEnemies is null until the first getAliveEnemies call; filling it here keeps the
        // length check below from failing.
        if (this.activeEnemies == null) {
            this.getAliveEnemies();
        }

        // The HUD is drawn only while some enemy is alive, and only for the hero whose type
        // matches heroId.
        if (this.activeEnemies.length != 0) {
            for (int i = 0; i < this.heroes.length; ++i) {
                if (this.heroes[i].type == this.heroId) {
                    this.drawHud(g);
                }
            }
        }
    }

    /**
     * Packs the non-null messageBuffer slots, in slot order, into a new messages array, then
     * empties the buffer and the count. For example, with no drops the buffer holds only slots 3
     * and 4, messageCount is 2, and messages becomes the gold line then the experience line.
     * messageCount must equal the number of non-null slots.
     */
    private void buildMessages() {
        System.out.println("diao");
        this.messageTotal = this.messageCount;
        // With a single message, the last non-null slot is the one kept.
        if (this.messageTotal == 1) {
            this.messages = new String[1];

            for (int i = 0; i < messageBuffer.length; ++i) {
                if (messageBuffer[i] != null) {
                    this.messages[0] = messageBuffer[i];
                }
            }
        } else {
            this.messages = new String[this.messageTotal];
            int next = 0;

            for (int i = 0; i < messageBuffer.length; ++i) {
                if (messageBuffer[i] != null) {
                    this.messages[next] = messageBuffer[i];
                    ++next;
                }
            }
        }

        this.messageCount = 0;

        // The buffer is static, so it is cleared here to keep old lines out of the next sequence.
        for (int i = 0; i < messageBuffer.length; ++i) {
            messageBuffer[i] = null;
        }

        // From now on drawMessages shows the panel and the confirm key may advance messageStep.
        this.hasMessages = true;
    }

    private void drawMessages(Graphics g) {
        if (this.hasMessages) {
            // The panel grows 20 pixels per line, so it always fits the number of messages.
            GameUtil.drawPanel(g, 55, 75, 110, this.messages.length * 20, 1, 7370764, GameState.frames[0]);
            g.setColor(16777215);

            for (int i = 0; i < this.messages.length; ++i) {
                GameUtil.drawCaption(g, this.messages[i], 115, 80 + i * 19 + 10, 3);
            }
        }
    }

    /**
     * Runs the per-tick logic that does not draw: the intro countdown, clearing the arrow bob,
     * leaving target choice once it is confirmed, the message sequences of state 7, and the load
     * steps of state 17.
     */
    public final void update() {
        switch (state) {
            case 1:
                // One tick per update; setState(-1) moves to state 2 only when the count reaches
                // 10.
                ++this.countdown;
                this.setState((byte) -1);
                return;
            case 2:
                // paint increments animFrame each frame; reducing it mod 2 keeps the arrow offset
                // at 0 or 1 step.
                this.animFrame %= 2;
                return;
            case 3:
                if (this.backPending) {
                    this.backPending = false;
                }
                return;
            case 4:
                this.animFrame %= 2;
                // Slot 0 is filled last, so a non-null slot 0 means every target is confirmed. The
                // menu cursors are reset here so the next hero starts on the first entry.
                if (this.selectedTargets[0] != null) {
                    this.setState((byte) 5);
                    this.skillIndex = 0;
                    subState = 1;
                    this.itemIndex = 0;
                    this.candidateIndex = 0;
                    menuIndex = 0;
                }
                return;
            case 5:
                return;
            case 7:
                // dialogOpen is set only when a skill is refused; then the sequences below are
                // skipped and just the refusal is shown.
                if (!dialogOpen) {
                    // Victory sequence: subStep 0 starts the victory action on every role, 1 waits
                    // for role 0 to finish it, and 2 runs the message steps.
                    if (this.activeEnemies.length == 0) {
                        switch (this.subStep) {
                            // Mode -1 and action 6 are set on every role before any message
                            // appears.
                            case 0:
                                for (int i = 0; i < Game.roles.length; ++i) {
                                    Game.roles[i].sprite.setMode(-1);
                                    Game.roles[i].sprite.setAction(6);
                                }

                                ++this.subStep;
                                return;
                            case 1:
                                if (Game.roles[0].sprite.isFinished()) {
                                    currentMessage = null;
                                    ++this.subStep;
                                }
                                return;
                            // Each message step prepares its lines once, then waits for the
                            // confirm key to set messageShown again.
                            case 2:
                                if (!this.messageShown) {
                                    return;
                                }

                                switch (this.messageStep) {
                                    // A loot entry of 0 means no drop. Slot 0 comes from
                                    // goodsTable and goes in with addGoods; slots 1 and 2 come
                                    // from itemTable and go in with stockItem.
                                    case 0:
                                        if (this.loot[0] != 0) {
                                            currentMessage = Game.goodsTable.getGoods(this.loot[0]).name;
                                            Game.roles[0].inventory.addGoods((byte) this.loot[0]);
                                            messageBuffer[0] = "获得物品:" + currentMessage;
                                            ++this.messageCount;
                                        } else {
                                            messageBuffer[0] = null;
                                            currentMessage = null;
                                        }

                                        if (this.loot[1] != 0) {
                                            currentMessage = Game.itemTable.getItem(this.loot[1]).name;
                                            Game.roles[0].inventory.stockItem(this.loot[1]);
                                            messageBuffer[1] = "获得物品:" + currentMessage;
                                            ++this.messageCount;
                                        } else {
                                            messageBuffer[1] = null;
                                            currentMessage = null;
                                        }

                                        if (this.loot[2] != 0) {
                                            currentMessage = Game.itemTable.getItem(this.loot[2]).name;
                                            Game.roles[0].inventory.stockItem(this.loot[2]);
                                            messageBuffer[2] = "获得物品:" + currentMessage;
                                            ++this.messageCount;
                                        } else {
                                            messageBuffer[2] = null;
                                            currentMessage = null;
                                        }

                                        // Gold and experience are always listed, so this step has
                                        // at least two lines, even when their values are 0.
                                        currentMessage = "获得金钱：" + this.gold;
                                        messageBuffer[3] = currentMessage;
                                        ++this.messageCount;
                                        currentMessage = "获得经验：" + this.exp;
                                        messageBuffer[4] = currentMessage;
                                        ++this.messageCount;
                                        currentMessage = null;
                                        this.buildMessages();
                                        break;
                                    case 1:
                                        // experience holds what is stored up and nextLevelExp
                                        // the amount needed for the next level. At most one level is
                                        // gained per role per battle, and any surplus carries
                                        // over.
                                        if (Game.roles[0].nextLevelExp <= Game.roles[0].experience) {
                                            Game.roles[0].experience = Game.roles[0].experience - Game.roles[0].nextLevelExp;
                                            ++Game.roles[0].level;
                                            currentMessage = Game.roles[0].name + "到达" + Game.roles[0].level + "级";
                                            messageBuffer[0] = currentMessage;
                                            ++this.messageCount;
                                            // level is raised before levelUp is called, so levelUp
                                            // sees the new level.
                                            Game.roles[0].levelUp();
                                        } else {
                                            messageBuffer[0] = null;
                                            currentMessage = null;
                                        }

                                        // The length guards let parties of one or two roles skip
                                        // the missing slots.
                                        if (Game.roles.length >= 2 && Game.roles[1].nextLevelExp <= Game.roles[1].experience) {
                                            Game.roles[1].experience = Game.roles[1].experience - Game.roles[1].nextLevelExp;
                                            ++Game.roles[1].level;
                                            currentMessage = Game.roles[1].name + "到达" + Game.roles[1].level + "级";
                                            messageBuffer[1] = currentMessage;
                                            ++this.messageCount;
                                            Game.roles[1].levelUp();
                                        } else {
                                            messageBuffer[1] = null;
                                            currentMessage = null;
                                        }

                                        if (Game.roles.length >= 3 && Game.roles[2].nextLevelExp <= Game.roles[2].experience) {
                                            Game.roles[2].experience = Game.roles[2].experience - Game.roles[2].nextLevelExp;
                                            ++Game.roles[2].level;
                                            currentMessage = Game.roles[2].name + "到达" + Game.roles[2].level + "级";
                                            messageBuffer[2] = currentMessage;
                                            ++this.messageCount;
                                            Game.roles[2].levelUp();
                                        } else {
                                            messageBuffer[2] = null;
                                            currentMessage = null;
                                        }

                                        // If nobody levels up, no panel is shown: messageStep
                                        // advances at once and messageShown stays true, so the
                                        // next update goes straight on to step 2.
                                        if (this.messageCount != 0) {
                                            System.out.println("strIndex=" + this.messageCount);
                                            currentMessage = null;
                                            this.buildMessages();
                                            break;
                                        }

                                        currentMessage = null;
                                        ++this.messageStep;
                                        return;
                                    // buildMessages reset messageCount at the end of the earlier
                                    // steps, so in the flow shown here this step passes straight
                                    // on to step 3.
                                    case 2:
                                        if (this.messageCount != 0) {
                                            this.buildMessages();
                                            break;
                                        }

                                        ++this.messageStep;
                                        return;
                                    // The outcome line depends on whether any hero is still alive.
                                    case 3:
                                        if (this.activeHeroes.length == 0) {
                                            currentMessage = "战斗失败!!";
                                        } else {
                                            currentMessage = "战斗胜利!!";
                                        }

                                        messageBuffer[0] = currentMessage;
                                        currentMessage = null;
                                        ++this.messageCount;
                                        this.buildMessages();
                                        break;
                                    // Final confirm: clear the buffer, leave the battle, and reset
                                    // the step counters for the next battle.
                                    case 4:
                                        currentMessage = null;

                                        for (int i = 0; i < messageBuffer.length; ++i) {
                                            messageBuffer[i] = null;
                                        }

                                        this.endBattle();
                                        this.messageStep = 0;
                                        this.subStep = 0;
                                        return;
                                    default:
                                        return;
                                }

                                // Waiting for the confirm key, which sets messageShown and raises
                                // messageStep.
                                this.messageShown = false;
                                return;
                            default:
                                return;
                        }
                    }

                    // Defeat sequence, run when no hero is alive.
                    if (this.activeHeroes.length == 0) {
                        switch (this.messageStep) {
                            // The defeat text is typed only once; messageShown then stays false
                            // until the confirm key.
                            case 0:
                                currentMessage = "战斗失败";
                                if (this.messageShown) {
                                    this.dialog.showTyping(currentMessage);
                                }

                                this.messageShown = false;
                                return;
                            // With no continues left the battle ends and GameState is sent to
                            // state 8; otherwise the battle ends and the counters reset.
                            case 1:
                                if (GameState.continueCount == 0) {
                                    this.endBattle();
                                    GameState.nextState = 8;
                                    return;
                                }

                                this.endBattle();
                                this.messageStep = 0;
                                this.subStep = 0;
                                return;
                            // Brings every hero back at full HP and MP, visible and in action 0,
                            // and restarts at hero choice with the enemy turn cleared.
                            case 2:
                                for (int i = 0; i < this.heroes.length; ++i) {
                                    this.heroes[i].hp = this.heroes[i].maxHp;
                                    this.heroes[i].mp = this.heroes[i].maxMp;
                                    this.heroes[i].hidden = false;
                                    this.heroes[i].sprite.setAction(0);
                                }

                                currentMessage = null;
                                this.heroIndex = 0;
                                this.skillIndex = 0;
                                menuIndex = 0;
                                this.subStep = 0;
                                this.enemyTurn = false;
                                state = 2;
                                return;
                            default:
                                return;
                        }
                    }

                    return;
                }

                // Both sides still stand, so only the pending message, such as a skill refusal, is
                // typed once.
                if (!this.cannotAct && this.activeHeroes.length != 0 && this.activeEnemies.length != 0) {
                    if (currentMessage != null && this.messageShown) {
                        this.dialog.showTyping(currentMessage);
                    }

                    this.messageShown = false;
                    return;
                }

                if (currentMessage != null && this.messageShown) {
                    this.dialog.showTyping(currentMessage);
                }

                this.messageShown = false;
                return;
            case 17:
                // Loading runs one step for each update, keyed by GameState.loadStep.
                this.loadResources();
                return;
            default:
                break;
        }
    }

    /**
     * Stores the battle setup. It must run before load steps 25, 70, 75, 80 and 95, which read
     * heroes, enemies and stage.
     */
    public final void start(int stage, Role[] heroes, Enemy[] enemies, int remainingEnemies) {
        this.stage = stage;
        this.remainingEnemies = remainingEnemies;
        this.heroes = heroes;
        this.enemies = enemies;
    }

    /**
     * Performs the work of the current GameState.loadStep; steps not listed do nothing. The steps
     * depend on earlier ones: 25 allocates skillCounts for 35 and 45, 45 allocates the image
     * arrays that 50 and 65 fill, and 95 needs the heroes placed at 80.
     */
    public final void loadResources() {
        switch (GameState.loadStep) {
            case 15:
                // Both menu animations come from the same source with different ids.
                animPlayer = GameUtil.loadAnimation("/sp/menu", (byte) 2);
                this.tailAnim = GameUtil.loadAnimation("/sp/menu", (byte) 3);
                this.goldIcon = GameUtil.loadImage("/ui/gang.png");
                // The three effect sprites are created only when missing; endBattle releases them
                // and sets them to null, so the next battle loads them again.
                if (this.effectAnim == null) {
                    this.effectAnim = new Sprite("/spx/xs.sprite", "/spx/xs.png");
                }

                if (this.hitEffect == null) {
                    this.hitEffect = new Sprite("/spx/bd.sprite", "/spx/bd.png");
                }

                if (this.heroEffect == null) {
                    this.heroEffect = new Sprite("/spx/yanhui.sprite", "/spx/yanhui.png");
                }
                break;
            case 25:
                // skillCounts has a count for each of the 4 role kinds.
                this.skillCounts = new byte[4];
                // collectGoods reads heroes[0], so start must already have supplied the heroes.
                this.collectGoods();
                this.hitX = new int[5];
                this.hitY = new int[5];
                this.hitValues = new int[5];
                this.hitKinds = new int[5];
                break;
            case 30:
                this.dialog = GameState.dialog;
                break;
            case 35:
                // Counts the non-zero skill slots of each party member into the entry for its
                // type.
                for (int member = 0; member < Game.party.length; ++member) {
                    for (int slot = 0; slot < Game.party[member].skillOrder.length; ++slot) {
                        if (Game.party[member].skillOrder[slot] != 0) {
                            ++this.skillCounts[Game.party[member].type - 1];
                        }
                    }
                }
                break;
            case 45:
                // Zeroes each type's entry before counting again, so step 35's totals are not
                // doubled: a type-2 role with three skills ends at 3, not 6.
                for (int member = 0; member < Game.party.length; ++member) {
                    this.skillCounts[Game.party[member].type - 1] = 0;

                    for (int slot = 0; slot < Game.party[member].skillOrder.length; ++slot) {
                        if (Game.party[member].skillOrder[slot] != 0) {
                            ++this.skillCounts[Game.party[member].type - 1];
                        }
                    }
                }

                // images gets 8 entries and effectImages 7; the next steps fill them.
                this.effectImages = new Image[7];
                this.images = new Image[8];
                break;
            case 50:
                // Loads zu0.png to zu7.png in order, so images[i] is file zu<i>.
                for (int i = 0; i < this.images.length; ++i) {
                    this.images[i] = GameUtil.loadImage("/zu/zu" + i + ".png");
                }
                break;
            case 55:
                break;
            case 65:
                for (int i = 0; i < 7; ++i) {
                    this.effectImages[i] = GameUtil.loadImage("/zu/pp" + (i + 1) + ".png");
                }
                break;
            case 70:
                // The stage number given to start picks the background.
                this.background = GameUtil.loadImage("/bg/bg" + this.stage + ".png");
                break;
            case 75:
                // Clears the transitioning flag once the battle is being built.
                if (GameState.transitioning) {
                    GameState.transitioning = false;
                }

                // Places the enemies with placeEnemy; with more than five enemies every position
                // is (0, 0).
                for (int i = 0; i < this.enemies.length; ++i) {
                    Point position = placeEnemy(this.enemies.length, i);
                    this.enemies[i].setPosition(position.xCoord, position.yCoord);
                }
                break;
            case 80:
                // Places the heroes with placeHero, makes them visible and sets action 0 on their
                // sprites.
                for (int i = 0; i < this.heroes.length; ++i) {
                    Point position = placeHero(this.heroes.length, i);
                    this.heroes[i].x = position.xCoord;
                    this.heroes[i].y = position.yCoord;
                    this.heroes[i].visible = true;
                    this.heroes[i].sprite.setPosition(position.xCoord, position.yCoord);
                    this.heroes[i].sprite.setAction(0);
                }
                break;
            case 85:
                break;
            case 90:
                // Creates the SkillPanel instance early; later code reaches it through the static
                // SkillPanel.instance field.
                SkillPanel.getInstance();
                break;
            case 95:
                // Sets heroId, currentHero and heroCount before the first frame of state 2, which
                // draws currentHero.name.
                this.getReadyHeroes();
                break;
            default:
                break;
        }
    }

    /**
     * Builds the item grid from row 0 of hero 0's inventory, skipping zero ids. For example, a row
     * of ids 0, 5, 0, 7 gives itemIds 5, 7, 0, 0 with their counts and itemCount 2.
     */
    private void collectGoods() {
        this.itemCount = 0;
        // Both arrays take the full row length, so the grid can hold every slot of the row.
        this.itemIds = new byte[this.heroes[0].inventory.ids[0].length];
        this.itemCounts = new byte[this.heroes[0].inventory.ids[0].length];

        for (int i = 0; i < this.heroes[0].inventory.ids[0].length; ++i) {
            if (this.heroes[0].inventory.ids[0][i] != 0) {
                this.itemIds[this.itemCount] = this.heroes[0].inventory.ids[0][i];
                this.itemCounts[this.itemCount] = this.heroes[0].inventory.counts[0][i];
                ++this.itemCount;
            }
        }

        System.out.println("goodsmax=" + this.itemCount);
    }

    /**
     * With -1 moves one step along 1 → 2 → 3 → 4 → 5 → 6; any other value sets state directly.
     * From state 1 it moves only when the countdown has reached 10, resetting the countdown;
     * states 6, 7 and 17 stay as they are.
     */
    private void setState(byte newState) {
        if (newState == -1) {
            switch (state) {
                case 1:
                    if (this.countdown == 10) {
                        this.countdown = 0;
                        state = 2;
                    }
                    break;
                case 2:
                    state = 3;
                    break;
                case 3:
                    // Target choice starts with the cursor on the first candidate.
                    this.candidateIndex = 0;
                    state = 4;
                    break;
                case 4:
                    state = 5;
                    break;
                case 5:
                    state = 6;
                    break;
                case 17:
                default:
                    break;
            }
        } else {
            state = newState;
        }
    }

    /**
     * Back navigation: from the main menu back to hero choice, from a submenu back to the main
     * menu with the animation restored to menuIndex, and from target choice back to the menu on
     * its current screen.
     */
    public static void goBack() {
        switch (state) {
            case 3:
                switch (subState) {
                    case 1:
                        state = 2;
                        break;
                    default:
                        subState = 1;
                        // The submenus switch the animation to actions 5 and 6, so it is reset to
                        // the highlighted main entry.
                        animPlayer.setAction(menuIndex);
                }
                break;
            case 4:
                state = 3;
                break;
            default:
                break;
        }
    }

    /**
     * Handles one key press for the current state. Besides the negative codes, the number keys
     * (MIDP KEY_NUM2 = 50, KEY_NUM4 = 52, KEY_NUM5 = 53, KEY_NUM6 = 54, KEY_NUM8 = 56) act as up,
     * left, confirm, right and down. The back key -7 is also handled after the switch.
     */
    public final void keyPressed(int key) {
        switch (state) {
            case 2:
                switch (key) {
                    // Confirming opens the main menu for the highlighted hero. tailAnim shows that
                    // hero's type, and animPlayer starts on the attack entry.
                    case -5:
                    case 53:
                        System.out.println("最终确认的英雄的ID=" + this.findHeroIndex());
                        this.setState((byte) -1);
                        // readyHeroes[heroIndex] must exist, which getReadyHeroes ensures while at
                        // least one hero is ready.
                        this.tailAnim.setAction(this.readyHeroes[this.heroIndex].type - 1);
                        this.showHud = true;
                        animPlayer.setAction(0);
                        subState = 1;
                        this.animFrame = 0;
                        break;
                    case -2:
                    case 56:
                        // The cursor wraps over the ready heroes. getReadyHeroes also sets heroId
                        // and currentHero from heroIndex; only the calls in the log lines run
                        // after the index has changed, so they are what move currentHero to the
                        // new hero.
                        this.currentHero.sprite.setPosition(this.currentHero.x + 10, this.currentHero.y + 10);
                        if (this.heroIndex < this.getReadyHeroes().length - 1) {
                            ++this.heroIndex;
                        } else {
                            this.heroIndex = 0;
                        }

                        this.currentHero.sprite.setPosition(this.currentHero.x - 10, this.currentHero.y - 10);
                        System.out.println("下");
                        System.out.println("总英雄长度=" + this.getReadyHeroes().length);
                        System.out.println("箭头指向的英雄的ID=" + this.heroIndex);
                        break;
                    case -1:
                    case 50:
                        this.currentHero.sprite.setPosition(this.currentHero.x + 10, this.currentHero.y + 10);
                        if (this.heroIndex > 0) {
                            --this.heroIndex;
                        } else {
                            this.heroIndex = this.getReadyHeroes().length - 1;
                        }

                        this.currentHero.sprite.setPosition(this.currentHero.x - 10, this.currentHero.y - 10);
                        System.out.println("上");
                        System.out.println("总英雄长度=" + this.getReadyHeroes().length);
                        System.out.println("箭头指向的英雄的ID=" + this.heroIndex);
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                // Any key in the menu clears both action flags; a skill or item that is chosen
                // sets its flag again.
                this.skillMode = false;
                this.targetMode = false;
                switch (subState) {
                    case 1:
                        switch (key) {
                            // This only hides the HUD; the check after the switch handles the same
                            // key as back.
                            case -7:
                                this.showHud = false;
                                break;
                            case -6:
                            case -5:
                            case 53:
                                switch (menuIndex) {
                                    // Attack: every alive enemy is a candidate and the cursor
                                    // starts on the first. At least one enemy must be alive, or
                                    // candidates[0] is out of range.
                                    case 0:
                                        this.candidates = this.getAliveEnemies();
                                        this.selectedTargets = new Fighter[1];
                                        this.chosenTargets = new Fighter[1];
                                        this.chosenTargets[0] = this.candidates[0];
                                        this.candidateCount = this.candidates.length;
                                        this.setState((byte) -1);
                                        break;
                                    case 1:
                                        subState = 2;
                                        break;
                                    case 2:
                                        // The goods list is rebuilt so the grid shows counts left
                                        // after earlier item use.
                                        this.collectGoods();
                                        subState = 3;
                                        break;
                                    // Defend: the hero is marked as acted and hidden, so
                                    // getReadyHeroes leaves them out, and the turn passes to the
                                    // next ready hero or to the enemies.
                                    case 3:
                                        this.showHud = false;
                                        this.currentHero.acted = true;
                                        this.currentHero.hidden = true;
                                        this.animFrame = 0;
                                        ++this.turnCount;
                                        this.heroIndex = 0;
                                        this.skillIndex = 0;
                                        menuIndex = 0;
                                        // If the battle has ended, checkBattleEnd has already set
                                        // state 7; the assignment below repeats it.
                                        if (!this.checkBattleEnd()) {
                                            if (this.getReadyHeroes().length == 0) {
                                                this.enemyTurn = true;
                                                this.setState((byte) 5);
                                                break;
                                            }

                                            this.setState((byte) 2);
                                            break;
                                        }

                                        state = 7;
                                        break;
                                    // Escape: the roll is made only when no enemy has its active
                                    // flag; otherwise the attempt fails. subState 5 then shows the
                                    // result.
                                    case 4:
                                        this.canEscape = true;
                                        if (!this.anyEnemyActive()) {
                                            this.escapeSuccess = GameUtil.rollChance(30);
                                        } else {
                                            this.escapeSuccess = false;
                                        }

                                        subState = 5;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case -4:
                            case -2:
                            case 54:
                            case 56:
                                // The main menu wraps over its five entries in both directions.
                                if (++menuIndex > 4) {
                                    menuIndex = 0;
                                }

                                animPlayer.setAction(menuIndex);
                                break;
                            case -3:
                            case -1:
                            case 50:
                            case 52:
                                if (--menuIndex < 0) {
                                    menuIndex = 4;
                                }

                                animPlayer.setAction(menuIndex);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 2:
                        switch (key) {
                            case -5:
                            case 53:
                                System.out.println("使用技能");
                                // skillCounts is indexed by heroId - 1, the role kind 1 to 4.
                                if (this.skillCounts[this.heroId - 1] != 0) {
                                    this.cannotAct = false;
                                    dialogOpen = false;
                                    this.skill = Game.skillTable.getSkill(this.currentHero.skillOrder[this.skillIndex]);
                                    // skill.level is compared with MP here and later taken from MP
                                    // by attackPhase. When MP falls short, a message is set and
                                    // state 7 shows it.
                                    if (this.currentHero.mp >= this.skill.level) {
                                        this.skillMode = true;
                                        this.chooseSkill();
                                    } else {
                                        currentMessage = "没有足够的气量！";
                                        this.cannotAct = true;
                                        dialogOpen = true;
                                        this.messageShown = true;
                                        state = 7;
                                    }

                                    // Type-5 skills target dead heroes, so they also need at least
                                    // one. With enough MP chooseSkill has already run above and
                                    // runs again here; without it, both branches set a message and
                                    // this one is the one kept.
                                    if (this.skill.type == 5) {
                                        if (this.currentHero.mp >= this.skill.level && this.getDeadHeroes().length != 0) {
                                            this.skillMode = true;
                                            this.chooseSkill();
                                        } else {
                                            currentMessage = "条件不符合！";
                                            this.cannotAct = true;
                                            dialogOpen = true;
                                            this.messageShown = true;
                                            state = 7;
                                        }
                                    }
                                }
                                break;
                            case -2:
                            case 56:
                                this.cannotAct = false;
                                dialogOpen = false;
                                // The skill cursor wraps over this hero's skill count; with no
                                // skills it stays at 0.
                                if (this.skillIndex < this.skillCounts[this.heroId - 1] - 1) {
                                    ++this.skillIndex;
                                } else {
                                    this.skillIndex = 0;
                                }

                                // previewSkill is refreshed so the highlight and description
                                // follow the cursor.
                                if (this.skillCounts[this.heroId - 1] != 0) {
                                    this.previewSkill = Game.skillTable.getSkill(this.currentHero.skillOrder[this.skillIndex]);
                                    subState = 2;
                                }
                                break;
                            case -1:
                            case 50:
                                this.cannotAct = false;
                                dialogOpen = false;
                                if (this.skillIndex > 0) {
                                    --this.skillIndex;
                                } else if (this.skillCounts[this.heroId - 1] != 0) {
                                    this.skillIndex = this.skillCounts[this.heroId - 1] - 1;
                                }

                                if (this.skillCounts[this.heroId - 1] != 0) {
                                    this.previewSkill = Game.skillTable.getSkill(this.currentHero.skillOrder[this.skillIndex]);
                                    subState = 2;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 3:
                        switch (key) {
                            case -5:
                            case 53:
                                // canUseItem is worked out by drawItemMenu for the cell under the
                                // cursor. After use the cursor goes back to cell 0 and the flag
                                // waits for the next draw.
                                if (this.canUseItem) {
                                    this.targetMode = true;
                                    this.chooseItem();
                                    this.itemIndex = 0;
                                    this.canUseItem = false;
                                }
                                break;
                            case -4:
                            case 54:
                                // The cursor runs over 12 cells (three rows of four) whatever
                                // itemCount is; an empty cell leaves canUseItem false.
                                ++this.itemIndex;
                                if (this.itemIndex > 11) {
                                    this.itemIndex = 0;
                                }
                                break;
                            case -3:
                            case 52:
                                --this.itemIndex;
                                if (this.itemIndex < 0) {
                                    this.itemIndex = 11;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 4:
                        // The shop takes every key; the back check at the end of this method is
                        // skipped in this screen.
                        Game.shop.handleKey(key);
                        break;
                    case 5:
                        switch (key) {
                            // Confirming the escape result: success ends the battle, failure uses
                            // up the hero's turn the same way defend does, except that acted is
                            // not set.
                            case -5:
                            case 53:
                                this.canEscape = false;
                                if (this.escapeSuccess) {
                                    currentMessage = null;
                                    this.endBattle();
                                    break;
                                }

                                // The turn steps below match defend and the end of the action
                                // phases, so the next ready hero or the enemy turn follows.
                                currentMessage = null;
                                this.currentHero.hidden = true;
                                this.animFrame = 0;
                                ++this.turnCount;
                                this.heroIndex = 0;
                                this.skillIndex = 0;
                                menuIndex = 0;
                                this.subStep = 0;
                                if (!this.checkBattleEnd()) {
                                    if (this.getReadyHeroes().length == 0) {
                                        this.enemyTurn = true;
                                        this.setState((byte) 5);
                                    } else {
                                        this.setState((byte) 2);
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                // Skill target choice: the cursor moves a window of one to three consecutive
                // candidates that wraps at the end of the list.
                if (this.skillMode) {
                    switch (key) {
                        case -5:
                        case 53:
                            // Confirming fills slots from the back. A 2-slot selection copies both
                            // chosen targets at once, a 3-slot one fills slot 2 and then slot 1,
                            // and slot 0 is filled last, which ends the selection.
                            if (this.selectedTargets[this.selectedTargets.length - 1] == null) {
                                if (this.selectedTargets.length == 2) {
                                    this.selectedTargets[this.selectedTargets.length - 1] = this.chosenTargets[this.selectedTargets.length - 1];
                                    this.selectedTargets[this.selectedTargets.length - 2] = this.chosenTargets[this.selectedTargets.length - 2];
                                } else {
                                    this.selectedTargets[this.selectedTargets.length - 1] = this.chosenTargets[this.selectedTargets.length - 1];
                                }
                            } else if (this.selectedTargets.length == 3 && this.selectedTargets[1] == null) {
                                this.selectedTargets[1] = this.chosenTargets[1];
                            } else if (this.selectedTargets[0] == null) {
                                this.selectedTargets[0] = this.chosenTargets[0];
                            }
                            break;
                        case -2:
                        case 56:
                            // For two slots the window is the cursor and the next candidate,
                            // wrapping: with 3 candidates and the cursor at 2 it holds candidates
                            // 2 and 0.
                            if (this.candidateIndex < this.candidates.length - 1) {
                                ++this.candidateIndex;
                            } else {
                                this.candidateIndex = 0;
                            }

                            if (this.selectedTargets.length == 1) {
                                this.chosenTargets[0] = this.candidates[this.candidateIndex];
                            } else if (this.selectedTargets.length == 2) {
                                if (this.candidateIndex < this.candidates.length - 1) {
                                    this.chosenTargets[0] = this.candidates[this.candidateIndex];
                                    this.chosenTargets[1] = this.candidates[this.candidateIndex + 1];
                                } else {
                                    this.chosenTargets[0] = this.candidates[this.candidateIndex];
                                    this.chosenTargets[1] = this.candidates[0];
                                }
                            } else if (this.selectedTargets.length == 3) {
                                // For three slots with 4 candidates: cursor 1 holds 1, 2, 3;
                                // cursor 2 holds 2, 3, 0; cursor 3 holds 3, 0, 1.
                                if (this.candidateIndex + 1 < this.candidates.length - 1) {
                                    this.chosenTargets[0] = this.candidates[this.candidateIndex];
                                    this.chosenTargets[1] = this.candidates[this.candidateIndex + 1];
                                    this.chosenTargets[2] = this.candidates[this.candidateIndex + 2];
                                } else if (this.candidateIndex < this.candidates.length - 1) {
                                    this.chosenTargets[0] = this.candidates[this.candidateIndex];
                                    this.chosenTargets[1] = this.candidates[this.candidateIndex + 1];
                                    this.chosenTargets[2] = this.candidates[0];
                                } else {
                                    this.chosenTargets[0] = this.candidates[this.candidateIndex];
                                    this.chosenTargets[1] = this.candidates[0];
                                    this.chosenTargets[2] = this.candidates[1];
                                }
                            }
                            break;
                        case -1:
                        case 50:
                            // Moving up extends the window backwards: with 3 slots and 4
                            // candidates, cursor 2 holds 2, 1, 0; cursor 1 holds 1, 0, 3; cursor 0
                            // holds 0, 3, 2.
                            if (this.candidateIndex > 0) {
                                --this.candidateIndex;
                            } else {
                                this.candidateIndex = this.candidates.length - 1;
                            }

                            if (this.selectedTargets.length == 1) {
                                this.chosenTargets[0] = this.candidates[this.candidateIndex];
                            } else if (this.selectedTargets.length == 2) {
                                if (this.candidateIndex > 0) {
                                    this.chosenTargets[0] = this.candidates[this.candidateIndex];
                                    this.chosenTargets[1] = this.candidates[this.candidateIndex - 1];
                                } else {
                                    this.chosenTargets[0] = this.candidates[this.candidateIndex];
                                    this.chosenTargets[1] = this.candidates[this.candidates.length - 1];
                                }
                            } else if (this.selectedTargets.length == 3) {
                                if (this.candidateIndex - 1 > 0) {
                                    this.chosenTargets[0] = this.candidates[this.candidateIndex];
                                    this.chosenTargets[1] = this.candidates[this.candidateIndex - 1];
                                    this.chosenTargets[2] = this.candidates[this.candidateIndex - 2];
                                } else if (this.candidateIndex > 0) {
                                    this.chosenTargets[0] = this.candidates[this.candidateIndex];
                                    this.chosenTargets[1] = this.candidates[this.candidateIndex - 1];
                                    this.chosenTargets[2] = this.candidates[this.candidates.length - 1];
                                } else {
                                    this.chosenTargets[0] = this.candidates[this.candidateIndex];
                                    this.chosenTargets[1] = this.candidates[this.candidates.length - 1];
                                    this.chosenTargets[2] = this.candidates[this.candidates.length - 2];
                                }
                            }
                            break;
                        default:
                            break;
                    }
                } else if (this.targetMode) {
                    switch (key) {
                        case -5:
                        case 53:
                            this.selectedTargets[0] = this.candidates[this.candidateIndex];
                            break;
                        case -2:
                        case 56:
                            if (this.candidateIndex < this.candidateCount - 1) {
                                ++this.candidateIndex;
                            } else {
                                this.candidateIndex = 0;
                            }

                            this.chosenTargets[0] = this.candidates[this.candidateIndex];
                            break;
                        case -1:
                        case 50:
                            if (this.candidateIndex > 0) {
                                --this.candidateIndex;
                            } else {
                                this.candidateIndex = this.candidateCount - 1;
                            }

                            this.chosenTargets[0] = this.candidates[this.candidateIndex];
                            break;
                        default:
                            break;
                    }
                } else {
                    switch (key) {
                        case -5:
                        case 53:
                            this.selectedTargets[0] = this.candidates[this.candidateIndex];
                            break;
                        case -2:
                        case 56:
                            if (this.candidateIndex < this.candidateCount - 1) {
                                ++this.candidateIndex;
                            } else {
                                this.candidateIndex = 0;
                            }

                            this.chosenTargets[0] = this.candidates[this.candidateIndex];
                            break;
                        case -1:
                        case 50:
                            if (this.candidateIndex > 0) {
                                --this.candidateIndex;
                            } else {
                                this.candidateIndex = this.candidateCount - 1;
                            }

                            this.chosenTargets[0] = this.candidates[this.candidateIndex];
                            break;
                        default:
                            break;
                    }
                }
                break;
            // setState(-1) has no step out of state 6, so state stays the same here.
            case 6:
                switch (key) {
                    case -5:
                    case 53:
                        this.setState((byte) -1);
                        break;
                    default:
                        break;
                }
                break;
            case 7:
                // After a victory, confirm advances the message step only once a panel has been
                // built, and never beyond 10.
                if (this.activeEnemies.length == 0) {
                    switch (key) {
                        case -5:
                        case 53:
                            if (this.hasMessages && this.messageStep < 10) {
                                ++this.messageStep;
                                this.messageShown = true;
                            }
                            break;
                        default:
                            break;
                    }
                } else if (this.activeHeroes.length == 0) {
                    switch (key) {
                        case -5:
                        case 53:
                            ++this.messageStep;
                            this.messageShown = true;
                            break;
                        default:
                            break;
                    }
                } else {
                    switch (key) {
                        case -5:
                        case 53:
                            GameState.nextState = 7;
                            currentMessage = null;
                            dialogOpen = false;
                            this.cannotAct = false;
                            this.messageShown = true;
                            state = 3;
                            subState = 2;
                            break;
                        default:
                            break;
                    }
                }
                break;
            default:
                break;
        }

        // The back key undoes one menu level in every screen but the shop. skillIndex restarts at
        // 0, and backPending is cleared by the next update in state 3.
        if (key == -7 && subState != 4) {
            goBack();
            this.skillIndex = 0;
            this.backPending = true;
        }
    }

    /**
     * Tears the battle down and hands control back to the map: clears rewards and buffs, revives
     * fallen party members at 1 HP, releases battle sprites, reloads map animations, and sets
     * GameState to load state 6. hitEffect and effectAnim must have been loaded, because they are
     * released without a null check.
     */
    private void endBattle() {
        this.gold = 0;
        this.exp = 0;
        currentMessage = null;
        this.loot = null;

        // Party members return to their stored map positions.
        for (int i = 0; i < Game.party.length; ++i) {
            Game.party[i].setPosition(Game.partyX[i], Game.partyY[i]);
        }

        for (int i = 0; i < Game.party.length; ++i) {
            Game.party[i].hidden = false;
            // A member left at 0 HP comes back with 1 HP after the battle.
            if (Game.party[i].hp == 0) {
                Game.party[i].hp = 1;
            }

            // All four buff counters are cleared, so buffs never carry into the next battle.
            Game.party[i].buffD = 0;
            Game.party[i].buffA = 0;
            Game.party[i].buffB = 0;
            Game.party[i].buffC = 0;
        }

        this.heroIndex = 0;
        this.candidateIndex = 0;
        this.animFrame = 0;
        menuIndex = 0;
        this.skillIndex = 0;
        this.itemIndex = 0;
        this.heroes = null;
        // hitEffect and effectAnim are released without a check; heroEffect is checked first.
        this.hitEffect.release();
        this.hitEffect = null;
        if (this.heroEffect != null) {
            this.heroEffect.release();
        }

        this.heroEffect = null;
        this.effectAnim.release();
        this.effectAnim = null;
        this.dialog = null;
        this.candidates = null;
        this.selectedTargets = null;
        this.chosenTargets = null;
        this.skillCounts = null;
        this.itemIds = null;
        this.itemCounts = null;
        this.itemCount = 0;
        this.hitX = null;
        this.hitY = null;
        this.hitValues = null;
        this.shakeIndex = null;
        this.hitKinds = null;
        this.loot = null;
        this.shakeOffsetsX = null;
        this.effectX = null;
        this.effectY = null;
        this.effectImages = null;
        this.background = null;

        // Battle sprites are dropped and map animations reloaded by role type. Each pass sets role
        // 0's direction, so it ends matching GameState.playerDirection.
        for (int i = 0; i < Game.roles.length; ++i) {
            if (Game.roles[i].sprite != null) {
                Game.roles[i].sprite = null;
            }

            Game.roles[i].mapAnimation = GameUtil.loadAnimation("/sp/role", Game.roles[i].type);
            Game.roles[0].mapAnimation.setAction(GameState.playerDirection);
        }

        for (int i = 0; i < Game.mapEnemies.length; ++i) {
            if (Game.mapEnemies[i].sprite != null) {
                Game.mapEnemies[i].sprite = null;
            }
        }

        // Map enemies are replaced with an empty array, so the map starts with none.
        Game.mapEnemies = new Monster[0];
        byte[][] npcSlots = new byte[Game.npcs.length][2];

        // NPCs that lost their sprite get it reloaded by id, facing their stored direction;
        // npcSlots records id and index and is cleared afterwards.
        for (int i = 0; i < Game.npcs.length; ++i) {
            if (Game.npcs[i].sprite == null) {
                System.out.println("编号=" + Game.npcs[i].npcId);
                Game.npcs[i].sprite = GameUtil.loadAnimation("/sp/npc", (byte) Game.npcs[i].npcId);
                Game.npcs[i].setAction(Game.npcs[i].direction);
                npcSlots[i][1] = (byte) i;
                npcSlots[i][0] = (byte) Game.npcs[i].npcId;
            }
        }

        for (int i = 0; i < npcSlots.length; ++i) {
            npcSlots[i] = null;
        }

        // objects sharing a sprite id reuse the animation already loaded for it
        byte[][] objectSlots = new byte[Game.mapObjects.length][2];

        // Each object is checked against the slots recorded for earlier objects; a match shares
        // that object's animation.
        for (int i = 0; i < Game.mapObjects.length; ++i) {
            for (int j = 0; j < objectSlots.length; ++j) {
                if (Game.mapObjects[i].npcId == objectSlots[j][0]) {
                    Game.mapObjects[i].sprite = Game.mapObjects[objectSlots[j][1]].sprite;
                }
            }

            // Only an object that still has no sprite loads one, and only then is its id recorded
            // for later objects.
            if (Game.mapObjects[i].sprite == null) {
                Game.mapObjects[i].sprite = GameUtil.loadAnimation("/sp/npc", (byte) Game.mapObjects[i].npcId);
                objectSlots[i][1] = (byte) i;
                objectSlots[i][0] = (byte) Game.mapObjects[i].npcId;
            }
        }

        for (int i = 0; i < objectSlots.length; ++i) {
            objectSlots[i] = null;
        }

        // The freed battle resources are collected before GameState reloads the map with loadMode
        // 1 and progress back at 0.
        System.gc();
        GameState.clearCache();
        GameState.loadProgress = 0;
        GameState.nextState = 6;
        GameState.loadMode = 1;
    }

    /**
     * Draws the background, enemies, side frames and heroes, and runs the two flash effects. While
     * flashOn is set the background image is skipped, so the cleared fill shows through for that
     * frame.
     */
    private void drawBackground(Graphics g) {
        if (!this.flashOn && this.background != null) {
            g.drawImage(this.background, 0, 0, 0);
        }

        // flashHit keeps the flash on for up to 15 frames. If shakeOn is also set, both blocks
        // raise flashTimer, so it counts twice per frame.
        if (this.flashHit && this.flashTimer < 15) {
            ++this.flashTimer;
            this.flashOn = true;
        } else if (!this.shakeOn) {
            this.flashTimer = 0;
            this.flashOn = false;
            this.flashHit = false;
        }

        // shakeOn blinks: the flash is on for timer values 1 to 4, 6 to 9 and 11 to 14, and off at
        // 5, 10 and 15; at 15 every flag is cleared.
        if (this.shakeOn && this.flashTimer < 15) {
            ++this.flashTimer;
            this.flashOn = true;
            if (this.flashTimer % 5 == 0) {
                this.flashOn = false;
            } else {
                this.flashOn = true;
            }
        } else if (this.shakeOn) {
            this.flashTimer = 0;
            this.flashOn = false;
            this.flashHit = false;
            this.shakeOn = false;
        }

        // During hero turns enemies are drawn under the heroes, and the side frame images[1] is
        // drawn at the left edge and again at the right edge with transform 2, the MIDP
        // Sprite.TRANS_MIRROR.
        if (!this.enemyTurn) {
            for (int i = 0; i < this.enemies.length; ++i) {
                if (!this.enemies[i].isDead()) {
                    this.enemies[i].draw(g);
                }
            }

            g.drawImage(this.images[1], 0, 0, 0);
            g.drawRegion(this.images[1], 0, 0, this.images[1].getWidth(), this.images[1].getHeight(), 2, Game.screenWidth - this.images[1].getWidth(), 0, 0);
        }

        g.setFont(Game.font);

        for (int i = 0; i < this.heroes.length; ++i) {
            this.heroes[i].draw(g, 0, 0);
        }

        // During the enemy turn enemies are drawn after the heroes, so an attacking enemy appears
        // in front of its target.
        if (this.enemyTurn) {
            for (int i = 0; i < this.enemies.length; ++i) {
                if (!this.enemies[i].isDead()) {
                    this.enemies[i].draw(g);
                }
            }
        }
    }

    /**
     * Returns the index in heroes of the first hero whose type equals heroId, or -1 when there is
     * none; callers that index heroes with the result need a match.
     */
    private int findHeroIndex() {
        for (int i = 0; i < this.heroes.length; ++i) {
            if (this.heroes[i].type == this.heroId) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Draws the skill list for the acting hero: every name in rows 22 pixels apart from y 127, the
     * highlighted one drawn again in a second color, and its label as a paragraph.
     */
    private void drawSkillMenu(Graphics g) {
        animPlayer.setAction(5);
        animPlayer.setPosition(Game.screenWidth / 2 - 2, Game.screenHeight / 2);
        animPlayer.draw(g);
        animPlayer.update();
        // The list reads the first skillCounts entries of skillOrder, so the non-zero skill ids
        // must come first in skillOrder.
        if (this.skillCounts[this.heroId - 1] != 0) {
            this.previewSkill = Game.skillTable.getSkill(this.currentHero.skillOrder[this.skillIndex]);

            for (int i = 0; i < this.skillCounts[this.heroId - 1]; ++i) {
                g.setColor(255);
                GameUtil.drawCaption(g, Game.skillTable.getSkill(this.currentHero.skillOrder[i]).name, Game.screenWidth / 2, 127 + i * 22, 3);
            }

            g.setColor(16728128);
            GameUtil.drawCaption(g, this.previewSkill.name, Game.screenWidth / 2, 127 + this.skillIndex * 22, 3);
            GameUtil.drawParagraph(g, this.previewSkill.label, 4, 9, 6, 223, 22);
        }
    }

    private void drawItemMenu(Graphics g) {
        animPlayer.setAction(6);
        animPlayer.setPosition(Game.screenWidth / 2, Game.screenHeight / 2);
        animPlayer.draw(g);
        animPlayer.update();

        for (int i = 0; i < this.itemCount; ++i) {
            // Goods sit in a four-column grid of 20-pixel cells: cell i is at x 81 + (i % 4) * 20,
            // y 107 + (i / 4) * 20, so cell 5 is at (101, 127); its count is drawn at the cell's
            // lower right.
            g.drawImage(GameState.assets.goodsIcons[Game.goodsTable.getGoods(this.itemIds[i]).tier], 81 + i % 4 * 20, 107 + i / 4 * 20, 0);
            GameUtil.drawNumber(g, this.itemCounts[i], 100 + i % 4 * 20, 117 + i / 4 * 20, GameState.numberImages[0], 6, 7, 24);
            if (i == this.itemIndex) {
                g.setColor(13293896);
                GameUtil.drawCaption(g, Game.goodsTable.getGoods(this.itemIds[i]).name, 85, 174, 0);
                GameUtil.drawParagraph(g, Game.goodsTable.getGoods(this.itemIds[i]).description, 4, 8, 6, 222, 22);
                // Remembers which compacted entry is highlighted; chooseItem reads it when the
                // item is confirmed.
                this.selectedIndex = (byte) i;
            }
        }

        // A cursor past the last item makes canUseItem false; a cursor on an item allows use only
        // for goods whose kind is below 9.
        if (this.itemIndex <= this.itemCount - 1) {
            if (this.itemIndex < this.itemCount) {
                if (Game.goodsTable.getGoods(this.itemIds[this.selectedIndex]).kind < 9) {
                    this.canUseItem = true;
                } else {
                    this.canUseItem = false;
                }
            }
        } else {
            this.canUseItem = false;
        }

        // Two frames in one color and then one in the other make the cursor blink.
        if (this.blinkPhase < 2) {
            ++this.blinkPhase;
            g.setColor(52187);
        } else {
            g.setColor(16728128);
            this.blinkPhase = 0;
        }

        // Two rectangles 16 and 18 pixels wide, offset by one pixel, give a two-pixel cursor frame
        // around the cell.
        for (int i = 0; i < 2; ++i) {
            g.drawRect(83 + this.itemIndex % 4 * 20 - i, 108 + this.itemIndex / 4 * 20 - i, 16 + (i << 1), 16 + (i << 1));
        }
    }

    /**
     * Draws the acting hero's bars and HP/MP numbers, once for each entry in heroes, while showHud
     * is set.
     */
    private void drawHud(Graphics g) {
        for (int i = 0; i < this.heroes.length; ++i) {
            if (this.showHud) {
                this.tailAnim.setPosition(Game.screenWidth / 2 - 3, Game.screenHeight);
                this.tailAnim.draw(g);
                this.tailAnim.update();
                // Each bar draws only its missing share, cut from the right of the bar image and
                // anchored TOP|RIGHT (24 in MIDP): with maxHp 200, hp 150 and a 60-pixel image,
                // the region is 15 pixels wide from x 45. maxHp and maxMp must be above zero.
                g.drawRegion(this.images[6], this.images[6].getWidth() - (this.currentHero.maxHp - this.currentHero.hp) * this.images[6].getWidth() / this.currentHero.maxHp, 0, (this.currentHero.maxHp - this.currentHero.hp) * this.images[6].getWidth() / this.currentHero.maxHp, this.images[6].getHeight(), 0, 204, 293, 24);
                g.drawRegion(this.images[7], this.images[7].getWidth() - (this.currentHero.maxMp - this.currentHero.mp) * this.images[7].getWidth() / this.currentHero.maxMp, 0, (this.currentHero.maxMp - this.currentHero.mp) * this.images[7].getWidth() / this.currentHero.maxMp, this.images[7].getHeight(), 0, 226, 274, 24);
                // Current and maximum values are drawn on either side of the separator icon.
                GameUtil.drawNumber(g, this.currentHero.hp, this.hudX, this.hudBaseY + 33, GameState.numberImages[0], 6, 7, 40);
                g.drawImage(this.goldIcon, this.hudX, this.hudBaseY + 33, 0);
                GameUtil.drawNumber(g, this.currentHero.maxHp, this.hudX + this.goldIcon.getWidth(), this.hudBaseY + 33, GameState.numberImages[0], 6, 7, 36);
                GameUtil.drawNumber(g, this.currentHero.mp, this.hudX + 20, this.hudY + 7, GameState.numberImages[0], 6, 7, 40);
                g.drawImage(this.goldIcon, this.hudX + 20, this.hudY + 7, 0);
                GameUtil.drawNumber(g, this.currentHero.maxMp, this.hudX + 20 + this.goldIcon.getWidth(), this.hudY + 7, GameState.numberImages[0], 6, 7, 36);
            }
        }
    }

    /**
     * Draws the marker box at a target and its current and maximum HP.
     */
    private void drawHeroBar(Graphics g, Fighter target) {
        g.drawImage(this.images[4], target.x - 20, target.y - 60, 0);
        GameUtil.drawNumber(g, target.hp, target.x - 20, target.y - 63, GameState.numberImages[0], 6, 7, 36);
        GameUtil.drawNumber(g, target.maxHp, target.x - 10, target.y - 55, GameState.numberImages[0], 6, 7, 36);
    }

    /**
     * Draws a marker over each target under the cursor: unconfirmed markers bob between y - 75 and
     * y - 74 with animFrame, and confirmed ones rest at y - 70.
     */
    private void drawHeroes(Graphics g) {
        for (int i = 0; i < this.chosenTargets.length; ++i) {
            if (this.selectedTargets[i] == null) {
                if (this.animFrame == 0) {
                    g.drawImage(this.images[5], this.chosenTargets[i].x - 10, this.chosenTargets[i].y - 75, 0);
                    this.drawHeroBar(g, this.chosenTargets[i]);
                } else {
                    g.drawImage(this.images[5], this.chosenTargets[i].x - 10, this.chosenTargets[i].y - 74, 0);
                    this.drawHeroBar(g, this.chosenTargets[i]);
                }
            } else {
                g.drawImage(this.images[5], this.chosenTargets[i].x - 10, this.chosenTargets[i].y - 70, 0);
                this.drawHeroBar(g, this.chosenTargets[i]);
            }
        }

        ++this.animFrame;
    }

    /**
     * Final step of every action phase. With repeatCount above 0 it plays a repeat effect on the
     * acting hero over several calls (lift HP to at least 1, play the effect and a kind-1 float of
     * 0, wait for the float, re-place the heroes) and uses up one repeat; otherwise it just
     * re-places the heroes. Either way it ends by raising the caller's subStep by one.
     */
    private void healEffect(Graphics g) {
        if (this.currentHero.repeatCount > 0) {
            switch (this.healState) {
                case 0:
                    // A hero at 0 HP is brought up to 1 before the effect plays.
                    if (this.currentHero.hp > 0) {
                        this.currentHero.hp = this.currentHero.hp;
                    } else {
                        this.currentHero.hp = 1;
                    }

                    this.healState = 1;
                    return;
                case 1:
                    SkillPanel.getInstance().draw(g, this.heroId, 2, this.currentHero.x, this.currentHero.y);
                    SkillPanel.instance.effect.update();
                    GameUtil.drawAnimFrame(g, this.effectImages[3], this.currentHero.x, this.currentHero.y - 40, System.currentTimeMillis());
                    // The float starts only once the panel effect has finished and no other float
                    // is showing.
                    if (!this.hitActive && SkillPanel.getInstance().update()) {
                        this.healState = 2;
                        this.hitX[0] = this.currentHero.x;
                        this.hitY[0] = this.currentHero.y;
                        this.hitValues[0] = 0;
                        this.hitKinds[0] = 1;
                        this.hitSlots = 1;
                        this.startHitEffect(GameState.numberImages[2], this.hitValues, this.hitX, this.hitY, this.hitKinds);
                    }
                    return;
                case 2:
                    if (!this.hitActive) {
                        this.healState = 3;
                    }
                    return;
                // The hero is re-placed and the repeat used up; the caller's next subStep follows
                // on the next frame.
                case 3:
                    for (int i = 0; i < this.heroes.length; ++i) {
                        Point position = placeHero(this.heroes.length, i);
                        this.heroes[i].setPosition(position.xCoord, position.yCoord);
                        this.heroes[i].showStatusAction();
                    }

                    --this.currentHero.repeatCount;
                    this.healState = 0;
                    ++this.subStep;
                    break;
                default:
                    break;
            }
            return;
        }

        // With no repeat left, only the heroes are put back in place.
        for (int i = 0; i < this.heroes.length; ++i) {
            Point position = placeHero(this.heroes.length, i);
            this.heroes[i].setPosition(position.xCoord, position.yCoord);
            this.heroes[i].showStatusAction();
        }

        ++this.subStep;
    }

    /**
     * Three calls make up one hit: start the float prepared by the caller, put every fighter back
     * in its place, then wait for the float to end and raise subStep so the caller applies the
     * damage in its next step.
     */
    private void enemyAttackPhase(Fighter target, int damage) {
        switch (this.phaseState) {
            case 0:
                System.out.println("c1");
                this.hitSlots = 1;
                this.startHitEffect(GameState.numberImages[2], this.hitValues, this.hitX, this.hitY, this.hitKinds);
                // Only after a hero's basic attack: if the hit will kill selectedTargets[0], the
                // defeat effect starts at its position and its HP is set to 0 here.
                if (this.attackPending && this.selectedTargets[0].hp <= damage) {
                    this.effectX[0] = this.selectedTargets[0].x;
                    this.effectY[0] = this.selectedTargets[0].y;
                    this.setEffectPositions(this.effectX, this.effectY);
                    this.startHitEffect(GameState.numberImages[2], this.hitValues, this.hitX, this.hitY, this.hitKinds);
                    this.selectedTargets[0].hp = 0;
                }

                this.phaseState = 1;
                return;
            case 1:
                System.out.println("c2");

                for (int i = 0; i < this.enemies.length; ++i) {
                    Point position = placeEnemy(this.enemies.length, i);
                    this.enemies[i].setPosition(position.xCoord, position.yCoord);
                    this.enemies[i].sprite.setAction(0);
                }

                for (int i = 0; i < this.heroes.length; ++i) {
                    Point position = placeHero(this.heroes.length, i);
                    this.heroes[i].sprite.setPosition(position.xCoord, position.yCoord);
                    this.heroes[i].showStatusAction();
                }

                this.phaseState = 2;
                return;
            // phaseState goes back to 0 only once the float is gone, so the next hit starts clean.
            case 2:
                if (!this.hitActive) {
                    System.out.println("c3");
                    this.actionLock = false;
                    this.phaseState = 0;
                    ++this.subStep;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Item use over successive frames: 0 places the float, 1 waits for the hero's action, 2 plays
     * the item effect on every target, 3 applies the item by category, 4 uses up the item once the
     * float ends, 5 runs healEffect, and 6 ends the hero's turn.
     */
    private void healPhase(Graphics g) {
        switch (this.subStep) {
            case 0:
                this.hitX[0] = this.selectedTargets[0].x + 5;
                this.hitY[0] = this.selectedTargets[0].y - 60;
                this.currentHero.sprite.setAction(0);
                this.subStep = 1;
                return;
            case 1:
                if (this.currentHero.sprite.isFinished()) {
                    this.subStep = 2;
                    return;
                }
                break;
            case 2:
                this.currentHero.showStatusAction();

                for (int i = 0; i < this.selectedTargets.length; ++i) {
                    SkillPanel.getInstance().draw(g, 2, 1, this.selectedTargets[i].x, this.selectedTargets[i].y);
                }

                SkillPanel.instance.effect.update();
                if (SkillPanel.getInstance().update()) {
                    this.subStep = 3;
                    return;
                }
                break;
            case 3:
                switch (this.pendingItem.category) {
                    // Category 1 restores a percentage of max HP: healAmount 30 on maxHp 200 gives
                    // 60, capped at maxHp. Categories 1, 3, 9 and 10 draw their float at the
                    // position set in step 0.
                    case 1:
                        for (int i = 0; i < this.selectedTargets.length; ++i) {
                            GameUtil.drawCaption(g, "+HP", this.selectedTargets[i].x - 15, this.selectedTargets[i].y - 60, 0);
                            this.hitValues[i] = this.pendingItem.healAmount * this.selectedTargets[i].maxHp / 100;
                            this.hitKinds[i] = 2;
                            this.hitSlots = this.selectedTargets.length;
                            if (this.selectedTargets[i].hp + this.hitValues[i] <= this.selectedTargets[i].maxHp) {
                                this.selectedTargets[i].hp += this.hitValues[i];
                            } else {
                                this.selectedTargets[i].hp = this.selectedTargets[i].maxHp;
                            }
                        }

                        this.startHitEffect(GameState.numberImages[2], this.hitValues, this.hitX, this.hitY, this.hitKinds);
                        break;
                    // Category 2 adds healAmount HP to each target, each with its own float
                    // position.
                    case 2:
                        for (int i = 0; i < this.selectedTargets.length; ++i) {
                            this.hitX[i] = this.selectedTargets[i].x;
                            this.hitY[i] = this.selectedTargets[i].y - 20;
                            GameUtil.drawCaption(g, "+HP", this.selectedTargets[i].x - 15, this.selectedTargets[i].y - 60, 0);
                            this.hitValues[i] = this.pendingItem.healAmount;
                            this.hitKinds[i] = 2;
                            this.hitSlots = this.selectedTargets.length;
                            if (this.selectedTargets[i].hp + this.hitValues[i] <= this.selectedTargets[i].maxHp) {
                                this.selectedTargets[i].hp += this.hitValues[i];
                            } else {
                                this.selectedTargets[i].hp = this.selectedTargets[i].maxHp;
                            }
                        }

                        this.startHitEffect(GameState.numberImages[2], this.hitValues, this.hitX, this.hitY, this.hitKinds);
                        break;
                    // Category 3 adds a flat manaAmount MP, capped at maxMp, using the MP number
                    // image.
                    case 3:
                        for (int i = 0; i < this.selectedTargets.length; ++i) {
                            GameUtil.drawCaption(g, "+MP", this.selectedTargets[i].x - 15, this.selectedTargets[i].y - 60, 0);
                            this.hitValues[i] = this.pendingItem.manaAmount;
                            this.hitKinds[i] = 2;
                            this.hitSlots = this.selectedTargets.length;
                            if (this.selectedTargets[i].mp + this.hitValues[i] <= this.selectedTargets[i].maxMp) {
                                this.selectedTargets[i].mp += this.hitValues[i];
                            } else {
                                this.selectedTargets[i].mp = this.selectedTargets[i].maxMp;
                            }
                        }

                        this.startHitEffect(GameState.numberImages[3], this.hitValues, this.hitX, this.hitY, this.hitKinds);
                        break;
                    case 4:
                        for (int i = 0; i < this.selectedTargets.length; ++i) {
                            this.hitX[i] = this.selectedTargets[i].x;
                            this.hitY[i] = this.selectedTargets[i].y - 20;
                            GameUtil.drawCaption(g, "+MP", this.selectedTargets[i].x - 15, this.selectedTargets[i].y - 60, 0);
                            this.hitValues[i] = this.pendingItem.manaAmount;
                            this.hitKinds[i] = 2;
                            this.hitSlots = this.selectedTargets.length;
                            if (this.selectedTargets[i].mp + this.hitValues[i] <= this.selectedTargets[i].maxMp) {
                                this.selectedTargets[i].mp += this.hitValues[i];
                            } else {
                                this.selectedTargets[i].mp = this.selectedTargets[i].maxMp;
                            }
                        }

                        this.startHitEffect(GameState.numberImages[3], this.hitValues, this.hitX, this.hitY, this.hitKinds);
                        break;
                    // Category 9 adds a flat healAmount HP to each target, capped at maxHp.
                    case 9:
                        for (int i = 0; i < this.selectedTargets.length; ++i) {
                            GameUtil.drawCaption(g, "+HP", this.selectedTargets[i].x - 15, this.selectedTargets[i].y - 60, 0);
                            this.hitValues[i] = this.pendingItem.healAmount;
                            this.hitKinds[i] = 2;
                            this.hitSlots = this.selectedTargets.length;
                            if (this.selectedTargets[i].hp + this.hitValues[i] <= this.selectedTargets[i].maxHp) {
                                this.selectedTargets[i].hp += this.hitValues[i];
                            } else {
                                this.selectedTargets[i].hp = this.selectedTargets[i].maxHp;
                            }
                        }

                        this.startHitEffect(GameState.numberImages[2], this.hitValues, this.hitX, this.hitY, this.hitKinds);
                        break;
                    // Category 10 restores manaAmount percent of max MP: 25 on maxMp 80 gives 20.
                    case 10:
                        for (int i = 0; i < this.selectedTargets.length; ++i) {
                            GameUtil.drawCaption(g, "+MP", this.selectedTargets[i].x - 15, this.selectedTargets[i].y - 60, 0);
                            this.hitValues[i] = this.pendingItem.manaAmount * this.selectedTargets[i].maxMp / 100;
                            this.hitKinds[i] = 2;
                            this.hitSlots = this.selectedTargets.length;
                            if (this.selectedTargets[i].mp + this.hitValues[i] <= this.selectedTargets[i].maxMp) {
                                this.selectedTargets[i].mp += this.hitValues[i];
                            } else {
                                this.selectedTargets[i].mp = this.selectedTargets[i].maxMp;
                            }
                        }

                        this.startHitEffect(GameState.numberImages[3], this.hitValues, this.hitX, this.hitY, this.hitKinds);
                        break;
                    default:
                        break;
                }

                this.subStep = 4;
                return;
            case 4:
                // The item is removed only after its float ends, and the grid is rebuilt so its
                // count is current.
                if (!this.hitActive) {
                    Game.roles[0].inventory.useItem(this.pendingItem.kind);
                    this.collectGoods();
                    this.subStep = 5;
                    return;
                }
                break;
            case 5:
                this.healEffect(g);
                return;
            // End of an item turn: cursors reset and play passes to the next ready hero or the
            // enemies. Item effects only add HP or MP, so the battle-end check is left out.
            case 6:
                this.currentHero.hidden = true;
                this.animFrame = 0;
                this.skillIndex = 0;
                menuIndex = 0;
                ++this.turnCount;
                this.heroIndex = 0;
                this.candidateIndex = 0;
                this.subStep = 0;
                if (this.getReadyHeroes().length == 0) {
                    this.enemyTurn = true;
                    state = 5;
                    return;
                }

                state = 2;
                break;
            default:
                break;
        }
    }

    /**
     * Skill use over successive frames: 0 clears expired bonuses, 1 starts the cast, 2 plays the
     * cast effect and sets up the screen effect by rank, 3 plays the skill on each target, 4
     * applies the effect by skill type and takes the MP, 5 waits for the floats, 6 runs
     * healEffect, and 8 ends the turn.
     */
    private void attackPhase(Graphics g) {
        switch (this.subStep) {
            case 0:
                // Bonuses from buffs that have run out are cleared before the damage is worked
                // out.
                this.clearBonuses();
                this.currentHero.setPosition(this.currentHero.x, this.currentHero.y);
                this.subStep = 1;
                return;
            case 1:
                // The hero plays action 5 and the cast effect restarts from frame 0 next to the
                // hero.
                this.currentHero.sprite.setAction(5);
                this.heroEffect.setFrame(0);
                this.heroEffect.setLoop(0);
                this.heroEffect.setPosition(this.currentHero.x + 10, this.currentHero.y);
                this.subStep = 2;
                return;
            case 2:
                if (!this.heroEffect.isFinished()) {
                    this.heroEffect.draw(g);
                    this.heroEffect.advance();
                    return;
                }

                // Only after both the cast effect and the hero's action finish: rank 1 starts a
                // 20-frame shake, rank 2 the blinking flash and rank 3 the steady flash.
                if (this.currentHero.sprite.isFinished()) {
                    if (this.skill.rank == 1) {
                        this.escapeFrame = 0;
                        this.shakeFrames = 20;
                        this.shakeAmount = 10;
                        this.shakeStep = 3;
                    } else if (this.skill.rank == 2) {
                        this.shakeOn = true;
                    } else if (this.skill.rank == 3) {
                        this.flashHit = true;
                    }

                    this.currentHero.sprite.setLoop(0);
                    this.currentHero.sprite.setAction(0);
                    this.hitEffect.setFrame(0);
                    this.hitEffect.setLoop(0);
                    this.subStep = 3;
                    return;
                }
                break;
            case 3:
                for (int i = 0; i < this.selectedTargets.length; ++i) {
                    SkillPanel.getInstance().draw(g, this.currentHero.type, this.skill.target, this.selectedTargets[i].x, this.selectedTargets[i].y);
                    // Types 4 and above act on allies, who stay in action 0; lower types put the
                    // targets into their hit action 2.
                    if (this.skill.type >= 4) {
                        this.selectedTargets[i].sprite.setAction(0);
                    } else {
                        this.selectedTargets[i].sprite.setAction(2);
                    }
                }

                SkillPanel.instance.effect.update();

                for (int i = 0; i < this.selectedTargets.length; ++i) {
                    this.hitEffect.draw(g, this.selectedTargets[i].x + 5, this.selectedTargets[i].y - 30);
                    this.hitEffect.advance();
                }

                if (SkillPanel.getInstance().update()) {
                    this.subStep = 4;
                    return;
                }
                break;
            case 4:
                // skill.cost serves as the skill's power and is added to the hero's damage roll;
                // the MP cost is skill.level.
                this.baseDamage = this.currentHero.rollDamage() + this.skill.cost;

                for (int i = 0; i < this.selectedTargets.length; ++i) {
                    this.selectedTargets[i].sprite.setAction(0);
                }

                // One float for each target; the arrays have five slots, so at most five targets
                // can be shown.
                this.hitSlots = this.selectedTargets.length;

                for (int i = 0; i < this.selectedTargets.length; ++i) {
                    this.hitX[i] = this.selectedTargets[i].x;
                    this.hitY[i] = this.selectedTargets[i].y - 20;
                    // Type 5 sets the first target's HP to cost percent of max HP: cost 50 and
                    // maxHp 300 give 150. The float shows the same value.
                    if (this.skill.type == 5) {
                        this.selectedTargets[0].hp = this.selectedTargets[0].maxHp * this.skill.cost / 100;
                        this.damage = this.selectedTargets[0].maxHp * this.skill.cost / 100;
                        this.hitValues[0] = this.damage;
                        this.hitKinds[0] = 2;
                        this.startHitEffect(GameState.numberImages[3], this.hitValues, this.hitX, this.hitY, this.hitKinds);
                    } else if (this.skill.type == 6) {
                        if (this.selectedTargets[i].hp + this.skill.cost * this.selectedTargets[i].maxHp / 100 < this.selectedTargets[i].maxHp) {
                            this.selectedTargets[i].hp += this.skill.cost * this.selectedTargets[i].maxHp / 100;
                        } else {
                            this.selectedTargets[i].hp = this.selectedTargets[i].maxHp;
                        }

                        this.hitValues[i] = this.selectedTargets[i].maxHp * this.skill.cost / 100;
                        this.hitKinds[i] = 1;
                        this.startHitEffect(GameState.numberImages[3], this.hitValues, this.hitX, this.hitY, this.hitKinds);
                    } else if (this.skill.type == 4) {
                        if (this.selectedTargets[0].hp + this.skill.cost * this.selectedTargets[0].maxHp / 100 < this.selectedTargets[0].maxHp) {
                            this.selectedTargets[0].hp += this.skill.cost * this.selectedTargets[0].maxHp / 100;
                        } else {
                            this.selectedTargets[0].hp = this.selectedTargets[0].maxHp;
                        }

                        this.hitValues[0] = this.skill.cost * this.selectedTargets[0].maxHp / 100;
                        this.hitKinds[0] = 1;
                        this.startHitEffect(GameState.numberImages[3], this.hitValues, this.hitX, this.hitY, this.hitKinds);
                    } else if (this.skill.type == 7) {
                        this.selectedTargets[i].buffC = 3;
                        this.bonusC = this.skill.cost;
                        this.hitValues[0] = this.bonusC;
                        this.hitKinds[0] = 1;
                    } else if (this.skill.type == 8) {
                        this.selectedTargets[i].buffD = 3;
                        this.bonusD = this.skill.cost * (this.selectedTargets[i].minDamage + this.selectedTargets[i].maxDamage) / 2 / 100;
                        this.bonusA = this.skill.cost;
                        this.bonusC = this.skill.cost;
                        this.bonusB = this.skill.cost;
                        this.hitValues[0] = this.skill.cost;
                        this.hitKinds[0] = 1;
                    } else if (this.skill.type == 9) {
                        this.selectedTargets[i].buffA = 3;
                        this.bonusA = this.skill.cost;
                        this.hitValues[0] = this.bonusA;
                        this.hitKinds[0] = 1;
                    } else if (this.skill.type == 10) {
                        this.selectedTargets[i].buffB = 3;
                        this.bonusB = this.skill.cost;
                        this.hitValues[0] = this.bonusB;
                        this.hitKinds[0] = 1;
                    } else if (GameUtil.rollChance(this.currentHero.accuracy + this.bonusA)) {
                        // critical hit doubles the damage divisor effect
                        this.flashHit = true;
                        this.damage = (this.baseDamage + this.bonusD) * (100 - this.selectedTargets[i].defense + this.currentHero.attackBonus + this.bonusB) / 50;
                        GameUtil.drawAnimFrame(g, this.effectImages[0], this.currentHero.x - 10, this.currentHero.y - 70, System.currentTimeMillis());
                    } else {
                        // Normal damage: base 40, defense 20, attack bonus 10 gives 40 * 90 / 100
                        // = 36; the critical branch divides by 50 instead, giving 72.
                        this.damage = (this.baseDamage + this.bonusD) * (100 - this.selectedTargets[i].defense + this.currentHero.attackBonus + this.bonusB) / 100;
                    }

                    // Only damage types reduce HP. A target brought to 0 records its position for
                    // the defeat effect.
                    if (this.skill.type < 4) {
                        if (this.selectedTargets[i].hp > this.damage) {
                            this.selectedTargets[i].hp -= this.damage;
                        } else {
                            this.selectedTargets[i].hp = 0;
                            this.effectX[i] = this.selectedTargets[i].x;
                            this.effectY[i] = this.selectedTargets[i].y;
                        }

                        // The defeat effect restarts after each target, using the positions
                        // recorded so far.
                        this.setEffectPositions(this.effectX, this.effectY);
                        this.hitValues[i] = this.damage;
                        this.hitKinds[i] = 0;
                        this.startHitEffect(GameState.numberImages[2], this.hitValues, this.hitX, this.hitY, this.hitKinds);
                    }
                }

                // MP is taken after the effect, and only once per cast, however many targets there
                // are.
                this.currentHero.mp -= this.skill.level;
                this.subStep = 5;
                return;
            case 5:
                // Steps 5 and 6 both wait for the floats to end; healEffect then moves subStep
                // from 6 to 7.
                if (!this.hitActive) {
                    this.subStep = 6;
                    return;
                }
                break;
            case 6:
                if (!this.hitActive) {
                    this.healEffect(g);
                    return;
                }
                break;
            case 7:
                this.subStep = 8;
                return;
            // End of a skill turn. If the battle has ended, checkBattleEnd has already set state
            // 7.
            case 8:
                this.currentHero.hidden = true;
                this.animFrame = 0;
                this.skillIndex = 0;
                this.skillIndex = 0;
                menuIndex = 0;
                ++this.turnCount;
                this.heroIndex = 0;
                this.candidateIndex = 0;
                this.subStep = 0;
                if (!this.checkBattleEnd()) {
                    if (this.getReadyHeroes().length == 0) {
                        this.enemyTurn = true;
                        state = 5;
                        return;
                    }

                    state = 2;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Animates the floating numbers once per frame. A slot with value 0 is not drawn; each shown
     * number follows its kind's path for 11 frames and is then zeroed. When every value is 0 the
     * positions and path indexes are reset and hitActive goes false, which the phases wait on.
     */
    private void updateHits(Graphics g) {
        if (this.hitActive) {
            // hitCount is only a scratch count of shown values; it goes back to 0 at once.
            for (int i = 0; i < this.hitSlots; ++i) {
                if (this.hitValues[i] != 0) {
                    ++this.hitCount;
                }
            }

            boolean allDone;
            if (this.hitCount > 0) {
                this.hitCount = 0;
                allDone = false;
            } else {
                allDone = true;
            }

            if (!allDone) {
                for (int i = 0; i < this.hitSlots; ++i) {
                    if (this.hitValues[i] != 0) {
                        GameUtil.drawNumber(g, this.hitValues[i], this.hitX[i], this.hitY[i], this.hitImage, 13, 13, 20);
                    }

                    // Kind 0, hero damage on enemies, follows the arc toward the left.
                    if (this.hitKinds[i] == 0) {
                        this.shakeMax = 10;
                        this.hitX[i] -= this.shakeOffsetsX[this.shakeIndex[i]];
                        this.hitY[i] += this.shakeOffsetsY[this.shakeIndex[i]];
                        if (this.shakeIndex[i] < this.shakeMax) {
                            ++this.shakeIndex[i];
                        } else {
                            this.hitValues[i] = 0;
                        }
                    } else if (this.hitKinds[i] == 1) {
                        this.shakeMax = 10;
                        this.hitX[i] += this.shakeOffsetsX[this.shakeIndex[i]];
                        this.hitY[i] += this.shakeOffsetsY[this.shakeIndex[i]];
                        if (this.shakeIndex[i] < this.shakeMax) {
                            ++this.shakeIndex[i];
                        } else {
                            this.hitValues[i] = 0;
                        }
                    } else {
                        this.shakeMax = 10;
                        this.hitY[i] -= 2;
                        if (this.shakeIndex[i] < this.shakeMax) {
                            ++this.shakeIndex[i];
                        } else {
                            this.hitValues[i] = 0;
                        }
                    }
                }
                return;
            }

            // Reset for all five slots, not just the ones used, so the next float starts from
            // index 0.
            for (int i = 0; i < 5; ++i) {
                this.hitX[i] = -10;
                this.hitY[i] = -10;
                this.shakeIndex[i] = 0;
            }

            this.hitSlots = 0;
            this.hitActive = false;
        }
    }

    /**
     * Starts the floats. Every caller passes this scene's own arrays, so the assignments keep the
     * same arrays; callers must fill the values and set hitSlots first.
     */
    private void startHitEffect(Image hitImage, int[] hitValues, int[] hitX, int[] hitY, int[] hitKinds) {
        this.hitImage = hitImage;
        this.hitValues = hitValues;
        this.hitX = hitX;
        this.hitY = hitY;
        this.hitActive = true;
        this.hitKinds = hitKinds;
    }

    /**
     * Clears the bonuses of expired buffs. With no counter above 0 all four are cleared; otherwise
     * only the first expired one of A, B, C is cleared. For example, with buffA and buffB at 0 and
     * buffC at 2 only bonusA is cleared. bonusD is kept while any counter is above 0.
     */
    private void clearBonuses() {
        if (this.currentHero.buffD <= 0 && this.currentHero.buffA <= 0 && this.currentHero.buffB <= 0 && this.currentHero.buffC <= 0) {
            this.bonusD = 0;
            this.bonusA = 0;
            this.bonusC = 0;
            this.bonusB = 0;
        } else if (this.currentHero.buffA <= 0) {
            this.bonusA = 0;
        } else if (this.currentHero.buffB <= 0) {
            this.bonusB = 0;
        } else if (this.currentHero.buffC <= 0) {
            this.bonusC = 0;
        }
    }

    /**
     * Basic attack over successive frames: 0 clears expired bonuses, 2 moves the hero to the
     * target and rolls damage, 3 plays the effects and starts the damage float, 4 applies the
     * damage once the float ends, and 8 puts everyone back and ends the turn. On this path the
     * steps go from 4 straight to 8, passing over 5 to 7.
     */
    private void heroAttackPhase(Graphics g) {
        System.out.println("人物普通攻击=" + this.subStep);
        switch (this.subStep) {
            case 0:
                this.clearBonuses();
                this.currentHero.sprite.setAction(0);
                this.damageValue = 0;
                if (!this.hitActive) {
                    this.hitX[0] = this.selectedTargets[0].x - 20;
                    this.hitY[0] = this.selectedTargets[0].y - 20;
                }

                this.subStep = 1;
                return;
            case 1:
                this.subStep = 2;
                return;
            case 2:
                this.currentHero.sprite.setPosition(this.selectedTargets[0].x + Game.attackOffset, this.selectedTargets[0].y);
                this.currentHero.sprite.setAction(3);
                this.heroEffect.setFrame(0);
                this.heroEffect.setLoop(0);
                this.heroEffect.setPosition(this.currentHero.x + 10, this.currentHero.y);
                this.selectedTargets[0].sprite.setAction(2);
                // Damage is (100 - defense + attack bonus + bonusB) percent of the roll plus
                // bonusD: defense 20, attack bonus 10 and a roll of 50 give 90 * 50 / 100 = 45.
                this.damageValue = (100 - this.selectedTargets[0].defense + this.currentHero.attackBonus + this.bonusB) * (this.currentHero.rollDamage() + this.bonusD) / 100;
                // A successful roll adds (critPercent - 100) percent: 45 with critPercent 150
                // becomes 45 + 22 = 67.
                if (GameUtil.rollChance(this.currentHero.accuracy + this.bonusA)) {
                    this.flashHit = true;
                    this.damageValue += this.damageValue * (this.currentHero.critPercent - 100) / 100;
                }

                this.hitEffect.setFrame(0);
                this.hitEffect.setLoop(0);
                this.hitEffect.setPosition(this.selectedTargets[0].x + 5, this.selectedTargets[0].y - 30);
                this.subStep = 3;
                return;
            // The hero's effect plays to the end before the hit effect is drawn.
            case 3:
                if (!this.heroEffect.isFinished()) {
                    this.heroEffect.draw(g);
                    this.heroEffect.advance();
                    return;
                }

                this.hitEffect.draw(g);
                this.hitEffect.advance();
                // Once the hero's action ends, the float starts with the damage and attackPending
                // marks it as a hero hit.
                if (this.currentHero.sprite.isFinished()) {
                    this.subStep = 4;
                    this.hitX[0] = this.selectedTargets[0].x - 20;
                    this.hitY[0] = this.selectedTargets[0].y - 20;
                    this.hitValues[0] = this.damageValue;
                    this.hitKinds[0] = 0;
                    this.hitSlots = 1;
                    this.startHitEffect(GameState.numberImages[2], this.hitValues, this.hitX, this.hitY, this.hitKinds);
                    this.currentHero.sprite.setAction(0);
                    this.selectedTargets[0].setAction(0);
                    this.attackPending = true;
                    return;
                }
                break;
            // HP drops only after the float ends; a fatal hit sets HP to 0 and starts the defeat
            // effect at the target.
            case 4:
                if (!this.hitActive) {
                    if (this.selectedTargets[0].hp > this.damageValue) {
                        this.selectedTargets[0].hp -= this.damageValue;
                    } else {
                        this.selectedTargets[0].hp = 0;
                        this.effectX[0] = this.selectedTargets[0].x;
                        this.effectY[0] = this.selectedTargets[0].y;
                        this.setEffectPositions(this.effectX, this.effectY);
                    }

                    this.damageValue = 0;
                    this.subStep = 8;
                    return;
                }
                break;
            case 5:
                this.enemyAttackPhase(this.selectedTargets[0], this.damageValue);
                return;
            case 6:
                if (!this.hitActive) {
                    if (this.selectedTargets[0].hp > this.damageValue) {
                        this.selectedTargets[0].hp -= this.damageValue;
                    } else {
                        this.selectedTargets[0].hp = 0;
                        this.effectX[0] = this.selectedTargets[0].x;
                        this.effectY[0] = this.selectedTargets[0].y;
                        this.setEffectPositions(this.effectX, this.effectY);
                    }

                    this.subStep = 7;
                    return;
                }
                break;
            case 7:
                this.healEffect(g);
                return;
            // Everyone goes back to their places and the hero is hidden as having acted. Then
            // comes the battle-end check, the next ready hero, or the enemy turn.
            case 8:
                for (int i = 0; i < this.heroes.length; ++i) {
                    Point position = placeHero(this.heroes.length, i);
                    this.heroes[i].setPosition(position.xCoord, position.yCoord);
                    this.heroes[i].showStatusAction();
                }

                for (int i = 0; i < this.enemies.length; ++i) {
                    Point position = placeEnemy(this.enemies.length, i);
                    this.enemies[i].setPosition(position.xCoord, position.yCoord);
                    this.enemies[i].sprite.setAction(0);
                }

                this.currentHero.hidden = true;
                this.animFrame = 0;
                ++this.turnCount;
                this.heroIndex = 0;
                this.skillIndex = 0;
                menuIndex = 0;
                this.subStep = 0;
                if (!this.checkBattleEnd()) {
                    if (this.getReadyHeroes().length == 0) {
                        this.enemyTurn = true;
                        this.setState((byte) 5);
                        return;
                    }

                    this.setState((byte) 2);
                    return;
                }

                state = 7;
                break;
            default:
                break;
        }
    }

    /**
     * Runs the enemy turn one enemy at a time, indexed by enemyIndex into activeEnemies, while
     * some hero is alive. An enemy with deathTimer above 0 only plays an effect and loses one from
     * the timer. When every enemy is done, buff counters tick down and a new round begins at hero
     * choice.
     */
    private void enemyTurnPhase(Graphics g) {
        if (this.enemyIndex < this.activeEnemies.length && this.activeHeroes.length > 0) {
            // The enemy's turn is used up by the effect; enemyIndex moves on only when the panel
            // effect finishes.
            if (this.activeEnemies[this.enemyIndex].deathTimer > 0) {
                SkillPanel.getInstance().draw(g, 3, 1, this.activeEnemies[this.enemyIndex].x, this.activeEnemies[this.enemyIndex].y);
                SkillPanel.instance.effect.update();
                GameUtil.drawAnimFrame(g, this.effectImages[1], this.activeEnemies[this.enemyIndex].x, this.activeEnemies[this.enemyIndex].y - 40, System.currentTimeMillis());
                if (SkillPanel.getInstance().update()) {
                    --this.activeEnemies[this.enemyIndex].deathTimer;
                    this.needRoll = true;
                    this.animFrame = 0;
                    this.heroIndex = 0;
                    this.candidateIndex = 0;
                    this.subStep = 0;
                    ++this.enemyIndex;
                }
            } else {
                if (!this.enemyHitting && !this.enemySkillHitting) {
                    Enemy attacker = this.activeEnemies[this.enemyIndex];
                    // A skill is used when the random value is below skillChance and the enemy's
                    // sprite has more than five actions; otherwise it is a plain attack. Both
                    // flags lead into enemyActPhase.
                    if (!(GameUtil.randomInt(100) < attacker.skillChance && attacker.sprite.actionCount() > 5)) {
                        this.enemyHitting = true;
                    } else {
                        this.enemySkillHitting = true;
                    }
                }

                if (this.enemySkillHitting) {
                    this.enemyActPhase(g);
                }

                if (this.enemyHitting) {
                    this.enemyActPhase(g);
                }
            }
            return;
        }

        // Once all enemies have acted and the battle goes on, each hero's buff counters drop by
        // one turn.
        if (!this.checkBattleEnd()) {
            for (int i = 0; i < this.heroes.length; ++i) {
                if (this.heroes[i].buffA > 0) {
                    --this.heroes[i].buffA;
                }

                if (this.heroes[i].buffC > 0) {
                    --this.heroes[i].buffC;
                }

                if (this.heroes[i].buffB > 0) {
                    --this.heroes[i].buffB;
                }

                if (this.heroes[i].buffD > 0) {
                    --this.heroes[i].buffD;
                }
            }

            // The round ends here; heroes are unhidden and acted is cleared so everyone may act
            // again.
            this.enemyTurn = false;
            this.enemyIndex = 0;
            ++this.roundNumber;
            this.setState((byte) 2);

            for (int i = 0; i < this.activeHeroes.length; ++i) {
                this.activeHeroes[i].hidden = false;
            }

            // Called after unhiding, so heroes with deathTimer above 0 are hidden again and
            // currentHero points at the first ready hero.
            this.getReadyHeroes();

            for (int i = 0; i < this.heroes.length; ++i) {
                this.heroes[i].acted = false;
            }
            return;
        }

        state = 7;
    }

    /**
     * One enemy's plain attack over successive frames: 0 lunge at the target, 1 hit effect until
     * the enemy's action ends, 2 hit action, 3 hit and critical rolls, 5 float through
     * enemyAttackPhase, 6 HP loss, 8 move to the next enemy.
     */
    private void enemyActPhase(Graphics g) {
        System.out.println("敌人普通攻击=" + this.subStep);
        // The target and damage are rolled once per enemy, on its first call.
        if (this.needRoll) {
            // getAliveHeroes also refreshes activeHeroes, which the next lines index with the
            // result.
            this.targetIndex = GameUtil.randomInt(this.getAliveHeroes().length);
            if (this.targetIndex < this.activeHeroes.length) {
                // Damage is the enemy's attack times (100 - defense) percent: attack 40 and
                // defense 25 give 30. While the target has buffC or buffD, bonusC is taken off as
                // well: with bonusC 10 it is 26.
                if (this.activeHeroes[this.targetIndex].buffC <= 0 && this.activeHeroes[this.targetIndex].buffD <= 0) {
                    this.damageValue = this.getAliveEnemies()[this.enemyIndex].getAttack() * (100 - this.activeHeroes[this.targetIndex].getDefense()) / 100;
                } else {
                    this.damageValue = this.getAliveEnemies()[this.enemyIndex].getAttack() * (100 - this.activeHeroes[this.targetIndex].getDefense() - this.bonusC) / 100;
                }
            } else {
                this.damageValue = 0;
            }

            // A hit never deals less than 1 before the hit roll; a miss in step 3 sets it to 0.
            if (this.damageValue <= 0) {
                this.damageValue = 1;
            }

            this.needRoll = false;
        }

        switch (this.subStep) {
            case 0:
                this.activeEnemies[this.enemyIndex].setAction(3);
                this.activeEnemies[this.enemyIndex].setPosition(this.activeHeroes[this.targetIndex].x - Game.attackOffset, this.activeHeroes[this.targetIndex].y);
                this.activeHeroes[this.targetIndex].sprite.setAction(2);
                this.hitEffect.setFrame(0);
                this.hitEffect.setLoop(0);
                this.hitEffect.setPosition(this.activeHeroes[this.targetIndex].x + 5, this.activeHeroes[this.targetIndex].y - 30);
                this.subStep = 1;
                return;
            case 1:
                this.hitEffect.draw(g);
                this.hitEffect.advance();
                if (this.activeEnemies[this.enemyIndex].sprite.isFinished()) {
                    this.activeEnemies[this.enemyIndex].sprite.setPosition(this.activeEnemies[this.enemyIndex].x, this.activeEnemies[this.enemyIndex].y);
                    this.subStep = 2;
                    return;
                }
                break;
            case 2:
                this.activeEnemies[this.enemyIndex].setAction(2);
                this.subStep = 3;
                return;
            case 3:
                g.setColor(255, 0, 0);
                int hitRoll = GameUtil.randomInt(100);
                // Rolls from 0 to 89 hit. Within a hit, a second roll from 0 to 4 doubles the
                // damage and shows the hit image; any other first roll misses and shows
                // effectImages[6].
                if (hitRoll > -1 && hitRoll < 90) {
                    int critRoll = GameUtil.randomInt(100);
                    if (critRoll > -1 && critRoll < 5) {
                        GameUtil.drawAnimFrame(g, this.effectImages[0], this.getAliveHeroes()[this.targetIndex].x - 15, this.getAliveHeroes()[this.targetIndex].y - 40, System.currentTimeMillis());
                        this.damageValue <<= 1;
                    }
                } else {
                    this.damageValue = 0;
                    GameUtil.drawAnimFrame(g, this.effectImages[6], this.getAliveHeroes()[this.targetIndex].x - 15, this.getAliveHeroes()[this.targetIndex].y - 40, System.currentTimeMillis());
                    this.activeHeroes[this.targetIndex].showStatusAction();
                }

                // The float rises from above the target. A miss leaves a value of 0, which
                // updateHits does not draw.
                this.hitX[0] = this.activeHeroes[this.targetIndex].x;
                this.hitY[0] = this.activeHeroes[this.targetIndex].y - 20;
                this.hitValues[0] = this.damageValue;
                this.hitKinds[0] = 1;
                this.hitSlots = 1;
                // Clearing attackPending keeps enemyAttackPhase from applying the hero-attack kill
                // to selectedTargets[0].
                this.attackPending = false;
                this.subStep = 4;
                return;
            case 4:
                this.activeEnemies[this.enemyIndex].setPosition(this.activeEnemies[this.enemyIndex].x, this.activeEnemies[this.enemyIndex].y);
                this.subStep = 5;
                return;
            // enemyAttackPhase raises subStep to 6 when the float ends.
            case 5:
                this.enemyAttackPhase(this.getAliveHeroes()[this.targetIndex], this.damageValue);
                return;
            // A fatal hit plays the hero's action 8 and sets HP to 0.
            case 6:
                if (this.activeHeroes[this.targetIndex].hp > this.damageValue) {
                    this.activeHeroes[this.targetIndex].hp -= this.damageValue;
                    this.activeHeroes[this.targetIndex].showStatusAction();
                } else {
                    this.activeHeroes[this.targetIndex].sprite.setAction(8);
                    this.activeHeroes[this.targetIndex].hp = 0;
                }

                this.subStep = 8;
                return;
            case 7:
                return;
            // The enemy's state is reset so the next enemy rolls a new target and damage.
            case 8:
                this.enemyDone = false;
                this.enemyHitting = false;
                this.needRoll = true;
                this.animFrame = 0;
                this.targetIndex = 0;
                this.heroIndex = 0;
                this.candidateIndex = 0;
                this.subStep = 0;
                ++this.enemyIndex;
                break;
            default:
                break;
        }
    }

    /**
     * Restarts the defeat effect at the given positions; callers pass the scene's own effect
     * arrays.
     */
    private void setEffectPositions(int[] effectX, int[] effectY) {
        this.effectX = effectX;
        this.effectY = effectY;
        this.effectAnim.setFrame(0);
        this.effectAnim.setLoop(0);
        this.effectVisible = true;
    }

    /**
     * Draws the defeat effect at every recorded position and advances it one frame per call. When
     * the frame passes frameCount, it hides itself and clears the positions.
     */
    private void drawEffect(Graphics g) {
        if (this.effectAnim.frame() == this.effectAnim.frameCount + 1) {
            this.effectVisible = false;

            for (int i = 0; i < this.effectX.length; ++i) {
                this.effectX[i] = 0;
                this.effectY[i] = 0;
            }
        }

        if (this.effectVisible) {
            for (int i = 0; i < this.effectX.length; ++i) {
                // A slot with a zero coordinate is treated as empty, so a target standing at x 0
                // or y 0 would get no effect.
                if (this.effectX[i] != 0 && this.effectY[i] != 0) {
                    this.effectAnim.setPosition(this.effectX[i], this.effectY[i]);
                    this.effectAnim.draw(g);
                }
            }

            this.effectAnim.advance();
        }
    }

    /**
     * True if any enemy has its active flag set; a true result makes escape fail.
     */
    private boolean anyEnemyActive() {
        for (int i = 0; i < this.enemies.length; ++i) {
            if (this.enemies[i].active) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks for defeat first, then victory; either sets state 7 and returns true. On victory it
     * rolls drops from the first enemy, adds gold and experience from every enemy, and credits
     * them.
     */
    private boolean checkBattleEnd() {
        // Defeat: acted flags are cleared and the enemies put back in place before the defeat
        // messages.
        if (this.getAliveHeroes().length == 0) {
            for (int i = 0; i < this.heroes.length; ++i) {
                this.heroes[i].acted = false;
            }

            for (int i = 0; i < this.enemies.length; ++i) {
                Point position = placeEnemy(this.enemies.length, i);
                this.enemies[i].setPosition(position.xCoord, position.yCoord);
                this.enemies[i].sprite.setAction(0);
            }

            state = 7;
            return true;
        }

        if (this.getAliveEnemies().length == 0) {
            for (int i = 0; i < this.heroes.length; ++i) {
                this.heroes[i].acted = false;
            }

            // Drops come only from the first enemy in the list, with three separate rolls:
            // dropRate 30 drops dropItem when the random value is below 30.
            Enemy first = this.enemies[0];
            int[] drops = new int[3];
            if (GameUtil.randomInt(100) < first.dropRate) {
                drops[0] = first.dropItem;
            }

            if (GameUtil.randomInt(100) < first.drop2Chance) {
                drops[1] = first.drop2Item;
            }

            if (GameUtil.randomInt(100) < first.drop3Chance) {
                drops[2] = first.drop3Item;
            }

            this.loot = drops;

            // Gold is ten times each enemy's value and is added onto the gold field, which
            // endBattle resets: two enemies worth 3 and 5 give 80.
            for (int i = 0; i < this.enemies.length; ++i) {
                this.gold += this.enemies[i].gold * 10;
                this.exp += this.enemies[i].exp;
            }

            // All gold goes to role 0.
            Game.roles[0].money += this.gold;

            for (int i = 0; i < Game.roles.length; ++i) {
                // Every role gains the full experience; it is not split. The level-up check later
                // compares experience against nextLevelExp.
                Game.roles[i].experience += this.exp;
            }

            // The target is set before the victory messages start.
            GameState.setTarget(1);
            state = 7;
            return true;
        }

        return false;
    }

    /**
     * Fixed positions for one to three heroes. Any other count, or an index past the count, gives
     * (0, 0).
     */
    private static Point placeHero(int count, int index) {
        if (count == 1) {
            return index == 0 ? new Point(180, 195) : new Point(0, 0);
        } else if (count == 2) {
            return index == 0 ? new Point(170, 160) : (index == 1 ? new Point(190, 235) : new Point(0, 0));
        } else if (count == 3) {
            return index == 0 ? new Point(170, 160) : (index == 1 ? new Point(180, 195) : (index == 2 ? new Point(190, 235) : new Point(0, 0)));
        } else {
            return new Point(0, 0);
        }
    }

    /**
     * Builds the targets for the chosen skill by type. Types 0, 1 and 2 target enemies with 1, 2
     * and 3 slots; types 4 to 10 target heroes (type 5 the dead ones). When the slots would cover
     * every candidate, all candidates become selectedTargets and the skill plays at once in state
     * 5; otherwise state 4 lets the player choose. Type 3 and types above 10 leave the state as it
     * is.
     */
    private void chooseSkill() {
        if (!this.enemyTurn) {
            this.baseDamage = this.currentHero.rollDamage();
            // Type 0 always opens the cursor on one enemy, starting at the first.
            if (this.skill.type == 0) {
                this.candidates = this.getAliveEnemies();
                this.selectedTargets = new Fighter[1];
                this.chosenTargets = new Fighter[1];
                this.candidateCount = this.candidates.length;

                for (int i = 0; i < this.chosenTargets.length; ++i) {
                    this.chosenTargets[i] = this.candidates[i];
                }

                this.setState((byte) 4);
                return;
            }

            // Type 1 with three alive enemies opens a two-slot cursor on enemies 0 and 1; with two
            // or fewer every alive enemy is hit at once.
            if (this.skill.type == 1) {
                this.candidates = this.getAliveEnemies();
                if (this.candidates.length > 2) {
                    this.selectedTargets = new Fighter[2];
                    this.chosenTargets = new Fighter[2];

                    for (int i = 0; i < this.chosenTargets.length; ++i) {
                        this.chosenTargets[i] = this.candidates[i];
                    }

                    this.candidateCount = this.candidates.length;
                    this.setState((byte) 4);
                    return;
                }

                // selectedTargets is the candidates array itself, so the targets are exactly the
                // alive enemies at this moment.
                this.selectedTargets = this.candidates;
                this.setState((byte) 5);
                return;
            }

            if (this.skill.type == 2) {
                this.candidates = this.getAliveEnemies();
                if (this.candidates.length > 3) {
                    this.selectedTargets = new Fighter[3];
                    this.chosenTargets = new Fighter[3];

                    for (int i = 0; i < this.chosenTargets.length; ++i) {
                        this.chosenTargets[i] = this.candidates[i];
                    }

                    this.candidateCount = this.candidates.length;
                    this.setState((byte) 4);
                    return;
                }

                this.selectedTargets = this.candidates;
                this.setState((byte) 5);
                return;
            }

            if (this.skill.type != 3) {
                // Type 4 needs a choice only when more than one hero is alive; with one, that hero
                // is the target.
                if (this.skill.type == 4) {
                    this.candidates = this.getAliveHeroes();
                    if (this.candidates.length > 1) {
                        this.selectedTargets = new Fighter[1];
                        this.chosenTargets = new Fighter[1];

                        for (int i = 0; i < this.chosenTargets.length; ++i) {
                            this.chosenTargets[i] = this.candidates[i];
                        }

                        this.candidateCount = this.candidates.length;
                        this.setState((byte) 4);
                        return;
                    }

                    this.selectedTargets = this.candidates;
                    this.setState((byte) 5);
                    return;
                }

                // Type 5 chooses among dead heroes; with exactly one, that hero is taken at once.
                if (this.skill.type == 5) {
                    this.candidates = this.getDeadHeroes();
                    if (this.candidates.length > 1) {
                        this.selectedTargets = new Fighter[1];
                        this.chosenTargets = new Fighter[1];

                        for (int i = 0; i < this.chosenTargets.length; ++i) {
                            this.chosenTargets[i] = this.candidates[i];
                        }

                        this.candidateCount = this.candidates.length;
                        this.setState((byte) 4);
                        return;
                    }

                    this.selectedTargets = this.candidates;
                    this.setState((byte) 5);
                    return;
                }

                // Type 6 opens a cursor only when more than three heroes are alive; otherwise
                // every alive hero is healed.
                if (this.skill.type == 6) {
                    this.candidates = this.getAliveHeroes();
                    if (this.candidates.length > 3) {
                        this.selectedTargets = new Fighter[3];
                        this.chosenTargets = new Fighter[3];

                        for (int i = 0; i < this.chosenTargets.length; ++i) {
                            this.chosenTargets[i] = this.candidates[i];
                        }

                        this.candidateCount = this.candidates.length;
                        this.setState((byte) 4);
                        return;
                    }

                    this.selectedTargets = this.candidates;
                    this.setState((byte) 5);
                    return;
                }

                // Buff types 7 to 10 each target one hero, chosen when more than one is alive.
                if (this.skill.type == 7 || this.skill.type == 8 || this.skill.type == 9 || this.skill.type == 10) {
                    this.candidates = this.getAliveHeroes();
                    if (this.candidates.length > 1) {
                        this.selectedTargets = new Fighter[1];
                        this.chosenTargets = new Fighter[1];

                        for (int i = 0; i < this.chosenTargets.length; ++i) {
                            this.chosenTargets[i] = this.candidates[i];
                        }

                        this.candidateCount = this.candidates.length;
                        this.setState((byte) 4);
                        return;
                    }

                    this.selectedTargets = this.candidates;
                    this.setState((byte) 5);
                }
            }
        }
    }

    /**
     * Builds the targets for the item at selectedIndex in the grid, using its category:
     * single-target categories always open the cursor on the first alive hero, and multi-target
     * ones cover every alive hero unless more than three are alive. Other categories leave the
     * state as it is.
     */
    private void chooseItem() {
        if (!this.enemyTurn) {
            this.pendingItem = Game.goodsTable.getGoods(this.itemIds[this.selectedIndex]);
            switch (this.pendingItem.category) {
                case 1:
                case 3:
                case 9:
                case 10:
                    this.candidates = this.getAliveHeroes();
                    this.selectedTargets = new Fighter[1];
                    this.chosenTargets = new Fighter[1];

                    for (int i = 0; i < this.chosenTargets.length; ++i) {
                        this.chosenTargets[i] = this.candidates[i];
                    }

                    this.candidateCount = this.candidates.length;
                    this.setState((byte) 4);
                    return;
                // Categories 2 and 4 act on all alive heroes; with three or fewer the item plays
                // at once in state 5.
                case 2:
                case 4:
                    this.candidates = this.getAliveHeroes();
                    if (this.candidates.length > 3) {
                        this.selectedTargets = new Fighter[3];
                        this.chosenTargets = new Fighter[3];

                        for (int i = 0; i < this.chosenTargets.length; ++i) {
                            this.chosenTargets[i] = this.candidates[i];
                        }

                        this.candidateCount = this.candidates.length;
                        this.setState((byte) 4);
                        return;
                    }

                    this.selectedTargets = this.candidates;
                    this.setState((byte) 5);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Rebuilds activeEnemies from the enemies not dead, in list order, and returns it. Each call
     * replaces the cached array, so paint and the enemy turn see the latest survivors.
     */
    private Enemy[] getAliveEnemies() {
        Vector alive = new Vector();

        for (int i = 0; i < this.enemies.length; ++i) {
            if (!this.enemies[i].isDead()) {
                alive.addElement(this.enemies[i]);
            }
        }

        alive.trimToSize();
        this.activeEnemies = new Enemy[alive.size()];

        for (int i = 0; i < alive.size(); ++i) {
            this.activeEnemies[i] = (Enemy) alive.elementAt(i);
        }

        alive.removeAllElements();
        return this.activeEnemies;
    }

    /**
     * Rebuilds activeHeroes from the heroes not dead, in list order, and returns it; enemyActPhase
     * indexes the result directly.
     */
    private Role[] getAliveHeroes() {
        Vector alive = new Vector();

        for (int i = 0; i < this.heroes.length; ++i) {
            if (!this.heroes[i].isDead()) {
                alive.addElement(this.heroes[i]);
            }
        }

        alive.trimToSize();
        this.activeHeroes = new Role[alive.size()];

        for (int i = 0; i < alive.size(); ++i) {
            this.activeHeroes[i] = (Role) alive.elementAt(i);
        }

        alive.removeAllElements();
        return this.activeHeroes;
    }

    /**
     * Returns the dead heroes in list order as a new array; no cached field is changed.
     */
    private Role[] getDeadHeroes() {
        Vector dead = new Vector();

        for (int i = 0; i < this.heroes.length; ++i) {
            if (this.heroes[i].isDead()) {
                dead.addElement(this.heroes[i]);
            }
        }

        dead.trimToSize();
        Role[] result = new Role[dead.size()];

        for (int i = 0; i < dead.size(); ++i) {
            result[i] = (Role) dead.elementAt(i);
        }

        dead.removeAllElements();
        return result;
    }

    /**
     * Returns the alive heroes that may still act this round and sets up the acting hero. Alive
     * heroes with deathTimer above 0 are hidden first, so they lose their turn. With none ready it
     * starts the enemy turn; otherwise heroId, currentHero and heroCount follow
     * readyHeroes[heroIndex].
     */
    private Role[] getReadyHeroes() {
        Vector ready = new Vector();

        // getAliveHeroes is called again on every pass, rebuilding activeHeroes each time, but the
        // list keeps the same order.
        for (int i = 0; i < this.getAliveHeroes().length; ++i) {
            if (this.getAliveHeroes()[i].deathTimer > 0) {
                this.getAliveHeroes()[i].hidden = true;
            }

            if (!this.getAliveHeroes()[i].hidden) {
                ready.addElement(this.getAliveHeroes()[i]);
            }
        }

        ready.trimToSize();
        this.readyHeroes = new Role[ready.size()];

        for (int i = 0; i < this.readyHeroes.length; ++i) {
            this.readyHeroes[i] = (Role) ready.elementAt(i);
        }

        ready.removeAllElements();
        // With no hero ready the enemy turn begins; callers that test for an empty result then set
        // the same flags again.
        if (this.readyHeroes.length == 0) {
            this.enemyTurn = true;
            this.setState((byte) 5);
        } else {
            // heroIndex must be below the ready count; callers reset it to 0 before the calls that
            // end a turn.
            this.heroId = this.readyHeroes[this.heroIndex].type;
            this.currentHero = this.heroes[this.findHeroIndex()];
            this.heroCount = (byte) this.readyHeroes.length;
        }

        return this.readyHeroes;
    }

    /**
     * Fixed positions for one to five enemies, mirroring the heroes on the left side. More than
     * five, or an index past the count, gives (0, 0).
     */
    private static Point placeEnemy(int count, int index) {
        if (count == 1) {
            return index == 0 ? new Point(40, 195) : new Point(0, 0);
        } else if (count == 2) {
            return index == 0 ? new Point(50, 160) : (index == 1 ? new Point(40, 235) : new Point(0, 0));
        } else if (count == 3) {
            return index == 0 ? new Point(50, 160) : (index == 1 ? new Point(40, 195) : (index == 2 ? new Point(30, 235) : new Point(0, 0)));
        } else if (count == 4) {
            return index == 0 ? new Point(50, 160) : (index == 1 ? new Point(40, 195) : (index == 2 ? new Point(30, 235) : (index == 3 ? new Point(90, 160) : new Point(0, 0))));
        } else if (count == 5) {
            return index == 0 ? new Point(50, 160) : (index == 1 ? new Point(40, 195) : (index == 2 ? new Point(30, 235) : (index == 3 ? new Point(90, 160) : (index == 4 ? new Point(80, 200) : new Point(0, 0)))));
        } else {
            return new Point(0, 0);
        }
    }
}
