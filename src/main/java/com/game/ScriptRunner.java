/*
 * Interprets a bytecode script one instruction per execute call. Each call reads the opcode byte
 * at position, then that opcode's operands: signed bytes, little-endian four-byte ints, or
 * length-prefixed strings in a UTF-8-like form. It then runs the matching action on GameState, the
 * given state, Game.viewport, or the global roles and actors. The skipping flag forms conditional
 * blocks: test opcodes and checkCondition, checkPlayerLevel and countItems turn it on, 62 flips it
 * and 39 clears it. While skipping is on, operands are still read but no action runs. Jumps use a
 * table of two-byte offsets at the start of code, and loadScript must run before execute because
 * code is null until then.
 */
package com.game;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import unnamed.Viewport;

public final class ScriptRunner
{
    private int opcode; // 当前指令码
    /**
     * Thirty one-based slots: opcode 73 writes slot N at index N-1, and opcode 72 reads the slot
     * named by Game.viewport.currentSlot to pick a jump-table entry.
     */
    private byte[] registers = new byte[30]; // 脚本寄存器
    /**
     * Replaced as a whole by loadScript, which does not reset position, so opcode 72 follows each
     * load with jump.
     */
    private byte[] code; // 脚本代码
    /**
     * Index of the next unread byte, advanced by readByte, readInt and readString and rebuilt from
     * zero by jump; reading past code.length throws ArrayIndexOutOfBoundsException.
     */
    private int position; // 当前读取位置
    // 指令参数
    private int intArg1;
    /**
     * Operand fields are shared by all opcodes and keep the last values read; each case below
     * reads every operand it passes on before using it.
     */
    private int intArg2;
    private int intArg3;
    private int intArg4;
    private int intArg5;
    private String textArg1;
    private String textArg2;
    private byte byteArg1;
    private byte byteArg2;
    private byte byteArg3;
    private byte byteArg4;
    private byte byteArg5;
    private byte byteArg6;
    private byte byteArg7;
    // 为 true 时跳过指令
    private boolean skipping;

    /**
     * Loads script resource number index into code; scripts larger than 65536 bytes are cut off at
     * that size.
     */
    public final void loadScript(int index) {
        // 读取脚本文件
        byte[] data = new byte[65536];
        // Counts the bytes already stored in data, which is also the offset for the next read.
        int bytesRead = 0;
        try {
            InputStream in = this.getClass().getResourceAsStream(Game.resourcePrefix + index + ".bin");
            // A read may return only part of the file, so reading goes on until its end.
            int n;
            // read returns -1 at end of stream, and returns 0 once the buffer is full because the
            // requested length is then 0; either ends the loop, which is how the size cut-off
            // happens.
            while ((n = in.read(data, bytesRead, data.length - bytesRead)) > 0) {
                bytesRead += n;
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Copies exactly bytesRead bytes, so code.length equals the script length rather than the
        // buffer size.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(data, 0, bytesRead);
        code = out.toByteArray();
    }

    /**
     * 执行当前的脚本指令
     */
    public final void execute(GameState state) {
        // The opcode is a signed byte widened to int, so bytes 0x80 and above become negative and
        // fall to default.
        opcode = readByte();
        // Every case reads all of its operands before testing skipping, so position stays on the
        // next opcode even inside a skipped block; the read order in each case is that
        // instruction's byte layout.
        switch (opcode) {
            case 0:
                byteArg1 = readByte();
                break;
            case 1:
                if (!skipping) {
                    textArg1 = null;
                    textArg2 = null;
                    // Both text operand references are dropped before the collection request, and
                    // GameState.status is then set to 1.
                    System.gc();
                    GameState.status = 1;
                }
                break;
            case 2:
                byteArg1 = readByte();
                intArg1 = readInt();
                intArg2 = readInt();
                if (!skipping) GameState.setVariable(byteArg1, intArg1, intArg2);
                break;
            case 3:
                byteArg1 = readByte();
                intArg1 = readInt();
                byteArg2 = readByte();
                byteArg3 = readByte();
                textArg1 = readString();
                textArg2 = readString();
                if (!skipping) GameState.showDialog(byteArg1, intArg1, byteArg2, byteArg3, textArg1, textArg2);
                break;
            case 4:
                byteArg1 = readByte();
                if (!skipping) GameState.playMusic(byteArg1);
                break;
            case 5:
                textArg1 = readString();
                if (!skipping) GameState.showNotice(textArg1, true);
                break;
            case 6:
                intArg1 = readInt();
                if (!skipping) state.waitFrames(intArg1);
                break;
            case 7:
                intArg1 = readInt();
                intArg2 = readInt();
                // One signed byte is widened into the int field here, so 0xFF arrives as -1;
                // opcode 8 reads its operand the same way.
                intArg3 = readByte();
                if (!skipping) state.fadeScreen(intArg1, intArg2, intArg3);
                break;
            case 8:
                intArg1 = readByte();
                if (!skipping) state.setSwitch(intArg1, true);
                break;
            case 9:
                byteArg1 = readByte();
                byteArg2 = readByte();
                intArg1 = readInt();
                byteArg3 = readByte();
                byteArg4 = readByte();
                if (!skipping) state.moveActor(byteArg1, byteArg2, intArg1, byteArg3, byteArg4);
                break;
            case 10:
                byteArg1 = readByte();
                intArg1 = readInt();
                intArg2 = readInt();
                byteArg2 = readByte();
                if (!skipping) GameState.showImage(byteArg1, intArg1, intArg2, byteArg2);
                break;
            case 11:
                byteArg1 = readByte();
                byteArg2 = readByte();
                if (!skipping) GameState.setCamera(byteArg1, byteArg2);
                break;
            case 12:
                byteArg1 = readByte();
                byteArg2 = readByte();
                if (!skipping) state.turnActor(byteArg1, byteArg2);
                break;
            case 13:
                byteArg1 = readByte();
                if (!skipping) GameState.hideNpc(byteArg1);
                break;
            // Opcodes 14, 60, 88 and 97 take no operands and do nothing; return and break end
            // execute alike because nothing follows the switch.
            case 14:
                return;
            case 15:
                byteArg1 = readByte();
                if (!skipping) GameState.showNpc(byteArg1);
                break;
            case 16:
                byteArg1 = readByte();
                intArg1 = readInt();
                intArg2 = readInt();
                byteArg2 = readByte();
                byteArg3 = readByte();
                if (!skipping) state.moveActorTo(byteArg1, intArg1, intArg2, byteArg2, byteArg3);
                break;
            case 17:
                byteArg1 = readByte();
                byteArg2 = readByte();
                intArg1 = readInt();
                byteArg3 = readByte();
                intArg2 = readInt();
                byteArg4 = readByte();
                byteArg5 = readByte();
                if (!skipping) state.spawnActor(byteArg1, byteArg2, intArg1, byteArg3, intArg2, byteArg4, byteArg5);
                break;
            case 18:
                byteArg1 = readByte();
                byteArg2 = readByte();
                intArg1 = readInt();
                byteArg3 = readByte();
                intArg2 = readInt();
                byteArg4 = readByte();
                intArg3 = readInt();
                byteArg5 = readByte();
                byteArg6 = readByte();
                if (!skipping) state.drawSprite(byteArg1, byteArg2, intArg1, byteArg3, intArg2, byteArg4, intArg3, byteArg5, byteArg6);
                break;
            case 19:
                byteArg1 = readByte();
                if (!skipping) {
                    // The enemy is spawned and then removed with the same id, in that order,
                    // within this one instruction.
                    GameState.spawnEnemy(byteArg1);
                    GameState.removeEnemy(byteArg1);
                }
                break;
            case 20:
                byteArg1 = readByte();
                if (!skipping) GameState.startBattle(byteArg1);
                break;
            case 21:
                byteArg1 = readByte();
                intArg1 = readInt();
                byteArg2 = readByte();
                byteArg3 = readByte();
                intArg2 = readInt();
                intArg3 = readInt();
                intArg4 = readInt();
                intArg5 = readInt();
                if (!skipping) state.showEffect(byteArg1, intArg1, byteArg2, byteArg3, intArg2, intArg3, intArg4, intArg5);
                break;
            case 22:
                byteArg1 = readByte();
                intArg1 = readInt();
                byteArg3 = readByte();
                byteArg4 = readByte();
                byteArg5 = readByte();
                intArg2 = readInt();
                intArg3 = readInt();
                byteArg6 = readByte();
                if (!skipping) GameState.openShop(byteArg1, intArg1, byteArg3, byteArg4, byteArg5, intArg2, intArg3, byteArg6);
                break;
            case 23:
                byteArg1 = readByte();
                byteArg2 = readByte();
                if (!skipping) state.setItem(byteArg1, byteArg2);
                break;
            case 24:
                byteArg1 = readByte();
                if (!skipping) GameState.setBackground(byteArg1);
                break;
            case 25:
                byteArg1 = readByte();
                byteArg2 = readByte();
                intArg1 = readInt();
                byteArg3 = readByte();
                byteArg4 = readByte();
                byteArg5 = readByte();
                if (!skipping) state.playCutscene(byteArg1, byteArg2, intArg1, byteArg3, byteArg4, byteArg5);
                break;
            case 26:
                byteArg1 = readByte();
                byteArg2 = readByte();
                intArg1 = readInt();
                byteArg3 = readByte();
                intArg2 = readInt();
                byteArg4 = readByte();
                byteArg5 = readByte();
                byteArg6 = readByte();
                if (!skipping) state.setPalette(byteArg1, byteArg2, intArg1, byteArg3, intArg2, byteArg4, byteArg5, byteArg6);
                break;
            case 27:
                byteArg1 = readByte();
                byteArg2 = readByte();
                intArg1 = readInt();
                byteArg3 = readByte();
                intArg2 = readInt();
                byteArg4 = readByte();
                intArg3 = readInt();
                byteArg5 = readByte();
                byteArg6 = readByte();
                byteArg7 = readByte();
                if (!skipping) state.setRegion(byteArg1, byteArg2, intArg1, byteArg3, intArg2, byteArg4, intArg3, byteArg5, byteArg6, byteArg7);
                break;
            case 28:
                byteArg1 = readByte();
                byteArg2 = readByte();
                if (!skipping) state.scrollCamera(byteArg1, byteArg2);
                break;
            case 29:
                byteArg1 = readByte();
                intArg1 = readInt();
                if (!skipping) Game.viewport.scrollTo(byteArg1, intArg1);
                break;
            case 30:
                byteArg1 = readByte();
                byteArg2 = readByte();
                if (!skipping) GameState.setTile(byteArg1, byteArg2);
                break;
            case 31:
                if (!skipping) state.lockInput();
                break;
            case 32:
                if (!skipping) state.unlockInput();
                break;
            case 33:
                byteArg1 = readByte();
                intArg1 = readInt();
                byteArg3 = readByte();
                if (!skipping) Game.viewport.moveTo(byteArg1, intArg1, byteArg3);
                break;
            case 34:
                textArg1 = readString();
                textArg2 = readString();
                if (!skipping) state.showChoice(textArg1, textArg2);
                break;
            case 35:
                intArg1 = readInt();
                if (!skipping) {
                    GameState.openChest(intArg1);
                    System.out.println("打开宝箱=" + intArg1);
                }
                break;
            case 36:
                byteArg1 = readByte();
                byteArg2 = readByte();
                byteArg3 = readByte();
                intArg1 = readInt();
                byteArg4 = readByte();
                byteArg5 = readByte();
                byteArg6 = readByte();
                if (!skipping) state.playEvent(byteArg1, byteArg2, byteArg3, intArg1, byteArg4, byteArg5, byteArg6);
                break;
            case 37:
                if (!skipping) state.endEvent();
                break;
            case 38:
                byteArg1 = readByte();
                byteArg2 = readByte();
                byteArg3 = readByte();
                // The check runs only when not already skipping, so a test nested in a skipped
                // block leaves skipping on; checkCondition sets the flag itself.
                if (!skipping) checkCondition(byteArg1, byteArg2, byteArg3);
                break;
            case 39:
                // Ends a conditional block by clearing skipping whether or not it was set; takes
                // no operands.
                skipping = false;
                return;
            case 40:
                byteArg1 = readByte();
                byteArg2 = readByte();
                // Like opcode 38, this only decides skipping when a block is currently running.
                if (!skipping) checkPlayerLevel(byteArg1, byteArg2);
                break;
            case 41:
                byteArg1 = readByte();
                byteArg2 = readByte();
                if (!skipping) state.setActorFlag(byteArg1, byteArg2);
                break;
            case 42:
                byteArg1 = readByte();
                if (!skipping) GameState.removeNpc(byteArg1);
                break;
            case 43:
                byteArg1 = readByte();
                byteArg2 = readByte();
                if (!skipping) GameState.setDoorState(byteArg1, byteArg2);
                break;
            case 44:
                intArg1 = readInt();
                if (!skipping) GameState.giveGold(intArg1);
                break;
            case 45:
                intArg1 = readInt();
                if (!skipping) GameState.takeGold(intArg1);
                break;
            case 46:
                byteArg1 = readByte();
                if (!skipping) GameState.removeItem(byteArg1);
                break;
            case 47:
                intArg1 = readInt();
                intArg2 = readInt();
                intArg3 = readInt();
                intArg4 = readInt();
                intArg5 = readInt();
                if (!skipping) GameState.startQuest(intArg1, intArg2, intArg3, intArg4, intArg5);
                break;
            case 48:
                if (!skipping) GameState.showMap();
                break;
            case 49:
                if (!skipping) GameState.hideMap();
                break;
            case 50:
                if (!skipping) GameState.resetScene();
                break;
            // Opcodes 51, 52, 54 and 56 take no operands and do nothing.
            case 51:
                break;
            case 52:
                break;
            case 53:
                intArg1 = readInt();
                intArg2 = readInt();
                byteArg1 = readByte();
                byteArg2 = readByte();
                if (!skipping) {
                    Viewport vp = Game.viewport;
                    int first = intArg1;
                    int second = intArg2;
                    byte value = byteArg1;
                    byte index = byteArg2;
                    // Slots are one-based: operand 1 writes index 0 of savedX, savedY and
                    // savedFlags together.
                    vp.savedX[index - 1] = first;
                    vp.savedY[index - 1] = second;
                    vp.savedFlags[index - 1] = value;
                }
                break;
            case 54:
                break;
            case 55:
                intArg1 = readInt();
                intArg2 = readInt();
                byteArg1 = readByte();
                byteArg2 = readByte();
                if (!skipping) GameState.placeObject(intArg1, intArg2, byteArg1, byteArg2);
                break;
            case 56:
                break;
            case 57:
                if (!skipping) GameState.startEffect();
                break;
            case 58:
                if (!skipping) GameState.stopEffect();
                break;
            // The two ints and the byte are read and then left unused, so the instruction spans
            // ten bytes in all.
            case 59:
                intArg1 = readInt();
                intArg2 = readInt();
                byteArg1 = readByte();
                break;
            case 60:
                return;
            case 61:
                intArg1 = readInt();
                intArg2 = readInt();
                if (!skipping) {
                    Game.viewport.zoomTo(intArg1, intArg2);
                    System.out.println("调用设置镜头1");
                }
                break;
            case 62:
                // Flips skipping with no operands, so a running block is skipped from here and a
                // skipped one starts running, acting as an else branch.
                skipping = !skipping;
                return;
            case 63:
                byteArg1 = readByte();
                byteArg2 = readByte();
                if (!skipping) GameState.setParty(byteArg1, byteArg2);
                break;
            case 64:
                intArg1 = readInt();
                if (!skipping) GameState.setPartyLeader(intArg1);
                break;
            case 65:
                if (!skipping) state.clearScreen();
                break;
            case 66:
                textArg1 = readString();
                if (!skipping) GameState.showNotice(textArg1, true);
                break;
            case 67:
                byteArg1 = readByte();
                textArg1 = readString();
                intArg1 = readInt();
                if (!skipping) state.showText(byteArg1, textArg1, intArg1);
                break;
            case 68:
                byteArg1 = readByte();
                byteArg2 = readByte();
                if (!skipping) GameState.setShake(byteArg1, byteArg2);
                break;
            case 69:
                byteArg1 = readByte();
                byteArg2 = readByte();
                if (!skipping) GameState.setMood(byteArg1, byteArg2);
                break;
            case 70:
                byteArg1 = readByte();
                intArg1 = readInt();
                intArg2 = readInt();
                byteArg2 = readByte();
                if (!skipping) state.placeActor(byteArg1, intArg1, intArg2, byteArg2);
                break;
            case 71:
                byteArg1 = readByte();
                byteArg2 = readByte();
                if (!skipping) {
                    // A zero second operand hides the role and any other value shows it; roles are
                    // one-based, so 71 02 00 hides Game.roles[1].
                    if (byteArg2 == 0) {
                        Game.roles[(byteArg1 - 1)].visible = false;
                    } else {
                        Game.roles[(byteArg1 - 1)].visible = true;
                    }
                }
                break;
            case 72:
                intArg1 = readInt();
                if (!skipping) {
                    // loadScript leaves position where it was, so jump must follow to reset it;
                    // the table entry comes from the register chosen by Game.viewport.currentSlot,
                    // which is one-based.
                    loadScript(intArg1);
                    jump(registers[(Game.viewport.currentSlot - 1)]);
                }
                break;
            case 73:
                byteArg1 = readByte();
                byteArg2 = readByte();
                // Registers are one-based: 73 01 05 stores 5 in registers[0].
                if (!skipping) registers[(byteArg1 - 1)] = byteArg2;
                break;
            case 74:
                byteArg1 = readByte();
                if (!skipping) state.setActorAction(byteArg1);
                break;
            case 75:
                byteArg1 = readByte();
                // Sets the scene number that opcodes 76 to 79 compare against.
                if (!skipping) GameState.currentScene = byteArg1;
                break;
            // Opcodes 76 to 79 compare GameState.currentScene with a signed byte operand for
            // equal, greater, less and not equal. When running, a false result turns skipping on
            // until 39 or 62; when already skipping, the operand is consumed and skipping stays
            // on.
            case 76:
                byteArg1 = readByte();
                if (!skipping) {
                    skipping = !(GameState.currentScene == byteArg1);
                }
                else {
                    return;
                }
                break;
            case 77:
                byteArg1 = readByte();
                if (!skipping) {
                    // Example: currentScene 5 and operand 3 give 5 > 3, so skipping becomes false
                    // and the following instructions run.
                    skipping = !(GameState.currentScene > byteArg1);
                }
                else {
                    return;
                }
                break;
            case 78:
                byteArg1 = readByte();
                if (!skipping) {
                    skipping = !(GameState.currentScene < byteArg1);
                }
                else {
                    return;
                }
                break;
            case 79:
                byteArg1 = readByte();
                if (!skipping) {
                    // The block runs only when the scene differs from the operand; a match turns
                    // skipping on.
                    skipping = !(GameState.currentScene != byteArg1);
                }
                else {
                    return;
                }

                break;
            case 80:
                intArg1 = readInt();
                byteArg1 = readByte();
                if (!skipping) state.setWindow(intArg1, byteArg1);
                break;
            case 81:
                byteArg1 = readByte();
                byteArg2 = readByte();
                byteArg3 = readByte();
                if (!skipping) state.setActorFrame(byteArg1, byteArg2, byteArg3);
                break;
            case 82:
                if (!skipping) state.refreshScene();
                break;
            case 83:
                if (!skipping) GameState.infoPanel.refresh();
                break;
            case 84:
                byteArg1 = readByte();
                byteArg2 = readByte();
                if (!skipping) GameState.movePlayer(byteArg1, byteArg2);
                break;
            case 85:
                byteArg1 = readByte();
                // Jumps within the current code, using the operand directly as the jump-table
                // index.
                if (!skipping) jump(byteArg1);
                break;
            case 86:
                byteArg1 = readByte();
                if (!skipping) {
                    // Every actor in the group is given action 40 and then 40 update calls inside
                    // this one instruction, before execute returns.
                    for (int n = 0; n < Game.actors.length; ++n) {
                        if (Game.actors[n].groupId == byteArg1) {
                            Game.actors[n].action = 40;
                            for (int step = 0; step < 40; ++step) {
                                Game.actors[n].update();
                            }
                        }
                    }
                }
                break;
            case 87:
                byteArg1 = readByte();
                if (!skipping) {
                    // Each actor in the group goes back to action 1, frame 0, a fresh all-zero
                    // four-byte flags array and its start position.
                    for (int n = 0; n < Game.actors.length; ++n) {
                        if (Game.actors[n].groupId == byteArg1) {
                            Game.actors[n].action = 1;
                            Game.actors[n].frame = 0;
                            Game.actors[n].resetAnimation();
                            Game.actors[n].flags = new byte[4];
                            Game.actors[n].x = Game.actors[n].startX;
                            Game.actors[n].y = Game.actors[n].startY;
                        }
                    }
                }
                break;
            case 88:
                return;
            case 89:
                byteArg1 = readByte();
                byteArg2 = readByte();
                if (!skipping) GameState.setMapPoint(byteArg1, byteArg2);
                break;
            case 90:
                if (!skipping) GameState.exitGame();
                break;
            case 91:
                textArg1 = readString();
                if (!skipping) GameState.setScreenTitle(textArg1);
                break;
            case 92:
                if (!skipping) GameState.state = 8;
                break;
            case 94:
                byteArg1 = readByte();
                if (!skipping) Game.roles[0].inventory.addGoods(byteArg1);
                break;
            case 95:
                intArg1 = readInt();
                if (!skipping) GameState.addScore(intArg1);
                break;
            case 96:
                byteArg1 = readByte();
                if (!skipping) GameState.showEmotion(byteArg1);
                break;
            case 97:
                return;
            case 98:
                intArg1 = readInt();
                if (!skipping) {
                    // The block runs only when the operand is zero or negative: 98 with 0 keeps
                    // skipping false, and with 1 sets it true.
                    skipping = !(0 >= intArg1);
                }
                else {
                    return;
                }
                break;
            case 99:
                byteArg1 = readByte();
                byteArg2 = readByte();
                if (!skipping) state.followActor(byteArg1, byteArg2);
                break;
            case 100:
                byteArg1 = readByte();
                intArg1 = readInt();
                intArg2 = readInt();
                byteArg2 = readByte();
                byteArg3 = readByte();
                byteArg4 = readByte();
                if (!skipping) state.setAnimation(byteArg1, intArg1, intArg2, byteArg2, byteArg3, byteArg4);
                break;
            case 101:
                byteArg1 = readByte();
                // Consumes one operand byte and does nothing else; returning and breaking end the
                // call the same way.
                if (!skipping) return;
                break;
            case 102:
                intArg1 = readInt();
                if (!skipping) {
                    // The block runs only when the first role's experience is at least the
                    // operand; experience 120 against 100 keeps it running.
                    skipping = !(Game.roles[0].experience >= intArg1);
                }
                else {
                    return;
                }
                break;
            case 103:
                byteArg1 = readByte();
                byteArg2 = readByte();
                if (!skipping) GameState.showPortrait(byteArg1, byteArg2);
                break;
            case 104:
                byteArg1 = readByte();
                byteArg2 = readByte();
                if (!skipping) GameState.hideSprite(byteArg1, byteArg2);
                break;
            case 105:
                if (!skipping) state.stopAll();
                break;
            case 107:
                byteArg1 = readByte();
                byteArg2 = readByte();
                intArg1 = readInt();
                intArg2 = readInt();
                if (!skipping) state.setActorPath(byteArg1, byteArg2, intArg1, intArg2);
                break;
            case 108:
                if (!skipping) GameState.saveProgress();
                break;
            case 109:
                byteArg1 = readByte();
                if (!skipping) GameState.setWeather(byteArg1);
                break;
            case 110:
                if (!skipping) GameState.pauseGame();
                break;
            case 111:
                byteArg1 = readByte();
                // The operand is printed before the skipping test, so it appears even inside a
                // skipped block.
                System.out.println("by1=" + byteArg1);
                if (!skipping) state.setCurrentScene(byteArg1);
                break;
            case 112:
                byteArg1 = readByte();
                // The amount is a signed byte, so one call changes money by -128 to 127, and 0xFF
                // subtracts 1.
                if (!skipping) Game.roles[0].money += byteArg1;
                break;
            case 113:
                byteArg1 = readByte();
                if (!skipping) countItems(byteArg1);
                break;
            case 114:
                byteArg1 = readByte();
                intArg1 = readInt();
                intArg2 = readInt();
                if (!skipping) GameState.showNumber(byteArg1, intArg1, intArg2);
                break;
            // Unlisted opcodes, such as 93 and 106, read no operands, so only the opcode byte is
            // consumed.
            default:
                break;
        }
    }

    /**
     * Sets skipping for a has-item test on the first role's inventory: categories 0 and 1 match
     * slots whose id equals id, and category 2 matches slots whose material kind equals id. A
     * match holding at least amount leaves skipping false. A non-empty scan with no match leaves
     * it true, while an empty category or any category above 2 leaves it false.
     */
    private void checkCondition(int category, int id, int amount) {
        skipping = false;
        int i;
        if (category < 2) {
            // skipping is set true after every slot that fails, and only the break on a match
            // keeps it false, so its final value says whether any slot matched.
            for (i = 0; i < Game.roles[0].inventory.ids[category].length; ++i) {
                if (Game.roles[0].inventory.ids[category][i] == id && Game.roles[0].inventory.counts[category][i] >= amount) {
                    skipping = false;
                    break;
                }
                skipping = true;
            }
        }
        else if (category == 2) {
            for (i = 0; i < Game.roles[0].inventory.ids[category].length; ++i) {
                Inventory inventory = Game.roles[0].inventory;
                byte kind;
                // 按类别查出该格物品的种类，空格为 0
                switch (category) {
                    case 0:
                        if (inventory.ids[category][i] != 0) {
                            kind = Game.itemTable.getItem(inventory.ids[category][i]).kind;
                        } else {
                            kind = 0;
                        }
                        break;
                    case 1:
                        if (inventory.ids[category][i] != 0) {
                            kind = Game.itemTable.getItem(inventory.ids[category][i]).kind;
                        } else {
                            kind = 0;
                        }
                        break;
                    case 2:
                        // Empty slots hold id 0 and are given kind 0 without a table lookup.
                        if (inventory.ids[category][i] != 0) {
                            kind = Game.materialTable.getItem(inventory.ids[category][i]).kind;
                        } else {
                            kind = 0;
                        }
                        break;
                    default:
                        kind = 0;
                        break;
                }
                if (kind == id && Game.roles[0].inventory.counts[category][i] >= amount) {
                    skipping = false;
                    break;
                }
                skipping = true;
            }
        }
        // For category 1 the item id is passed to takeItem after the test, whatever its outcome.
        if (category == 1) {
            Game.roles[0].inventory.takeItem(id);
        }
    }

    /**
     * Counts material slots from index 7 onward that hold at least one item and sets skipping when
     * fewer than count are found. For example, count 3 with only slots 7 and 9 filled gives found
     * 2, so skipping turns on; slots 0 to 6 are never counted.
     */
    private void countItems(int count) {
        skipping = false;
        int found = 0;
        int i = 7;
        while (true) {
            if (i >= Game.roles[0].inventory.ids[2].length) {
                if (found < count) {
                    skipping = true;
                }
                break;
            }
            if (Game.roles[0].inventory.counts[2][i] >= 1) {
                ++found;
            }
            ++i;
        }
    }

    /**
     * Leaves skipping false when some role has type id and at least the given level, otherwise
     * true. Setting i to roles.length stops the loop at the first match so a later role cannot set
     * the flag again; with no roles, skipping stays false.
     */
    private void checkPlayerLevel(int id, int level) {
        skipping = false;
        final Role[] roles = Game.roles;
        for (int i = 0; i < roles.length; ++i) {
            if (roles[i].type == id && roles[i].level >= level) {
                skipping = false;
                i = roles.length;
            }
            else {
                skipping = true;
            }
        }
    }

    /**
     * Returns the signed byte at position and advances by one; callers widen it, so 0xFF reads as
     * -1.
     */
    private byte readByte() {
        return code[position++];
    }

    // 小端序读取四字节整数
    private int readInt() {
        // Example: bytes 10 00 00 00 give 16, and bytes 40 9C 00 00 give 40000. The lower three
        // bytes are masked, so only the highest byte carries the sign.
        return code[position++] & 0xFF | ((code[position++] & 0xFF) << 8) + ((code[position++] & 0xFF) << 16) + (code[position++] << 24);
    }

    /**
     * Reads a two-byte big-endian byte length, then decodes that many bytes at one to three bytes
     * per char. chars is sized by bytes, which is enough because each char takes at least one
     * byte. A multi-byte char whose bytes run past length still completes, leaving count above
     * length.
     */
    private String readString()
    {
        // 首先读取字节长度
        int length = ((code[position++] << 8) | (code[position++] & 0xFF));
        // 保存实际的字符
        char[] chars = new char[length];
        // 当前字符
        int ch = 0;
        // 已读字节计数器
        int count = 0;
        // 识别字符
        while (count < length)
        {
            // Shifting the sign-extended byte right without sign gives 0 only for 0x00 to 0x7F;
            // any byte with its top bit set yields a non-zero value.
            if ((code[position] >>> 7) == 0)
            {
                // 单字节字符
                chars[ch++] = (char) code[position++];
                ++count;
            }
            else if (code[position] < -32 && code[position] >= -64)
            {
                // 双字节字符
                chars[ch++] = (char) (((code[position++] & 0x1F) << 6) | (code[position++] & 0x3F));
                // Two bytes were taken for a lead byte 0xC0 to 0xDF (signed -64 to -33); for
                // example, C3 A9 decodes to (0x03 << 6) | 0x29 = 0xE9.
                count += 2;
            }
            else if (code[position] < -16 && code[position] >= -32)
            {
                // 三字节字符
                chars[ch++] = (char) (((code[position++] & 0x0F) << 12) | ((code[position++] & 0x3F) << 6) | (code[position++] & 0x3F));
                // Three bytes were taken for a lead byte 0xE0 to 0xEF; for example, E4 B8 AD gives
                // (0x4 << 12) | (0x38 << 6) | 0x2D = 0x4E2D. The bytes after a lead byte are not
                // checked.
                count += 3;
            }
            else
            {
                // A byte that starts no character is passed over.
                ++position;
                // Continuation bytes 0x80 to 0xBF and bytes 0xF0 and above each use up one counted
                // byte and yield no char.
                ++count;
            }
        }
        // Only the ch filled chars form the result, which is shorter than length whenever
        // multi-byte chars occur.
        return new String(chars, 0, ch);
    }

    // 从脚本开头的跳转表中按索引取出两字节偏移，再跳到该偏移处
    protected final void jump(byte by) {
        // The jump table starts at byte 0 with two bytes per entry, so entry by sits at offset by
        // * 2.
        position = 0;
        skip(by * 2);
        byte[] bs = new byte[2];
        bs[0] = code[position++];
        bs[1] = code[position++];
        // The loop body runs once, as i goes from 1 to 2, adding the high byte, so n is the
        // little-endian value of the two entry bytes.
        int i = 0;
        int n = bs[0] & 0xff;
        i++;
        for(  ; i < 2 ; i++){
            n += (bs[1] & 0xff) << 8;
        }
        // The offset counts from just after the entry: for by 3 with bytes 10 00 at offsets 6 and
        // 7, position becomes 8 + 16 = 24.
        skip(n);
    }
    private void skip(int distance)
    {
        // Only moves position; the bytes passed over are not read.
        position += distance;
    }
}
