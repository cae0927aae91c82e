/*
 * Drives the hero. Each update tick reads input, moves by fixed-point velocity (pixels shifted
 * left by 8), resolves tile and map-edge collisions, runs attack projectiles, and ends the current
 * action when its animation or the terrain allows. Actions wait in three static queue slots:
 * currentAction, nextAction and followAction. Input handlers mostly write only these slots.
 * tryEndAction shifts them into state and calls enterState, which resets the frame, boxes and
 * velocity. Combo keys are matched against keySequences within time limits, and their energy is
 * spent just before the combo action starts. Nearly all hero data is static, so every instance
 * shares one position, health and action state.
 */
package unnamed;

import actionengine.GameMIDlet;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class Player2 extends Npc {
    public static short health;// 英雄当前生命值
    public static short maxHealth;// 英雄最大生命值
    /**
     * Set to 7 by resetState and decremented by takeDamage. Each tick that passes the map-edge
     * check, decayTowards moves it toward 8.
     */
    public static byte hitCooldown;
    public byte pendingCombo = -1;// 正在输入的组合键招式（动作索引），-1 表示无
    public byte keyIndex;// 组合键序列中下一个期待的按键索引
    public long lastKeyTime;// 上一次组合键按键的时间
    public static byte energy;// 能量值，足够时才能触发组合键招式
    public static byte currentAction;// 当前动作结束后切换到的动作索引
    public static byte nextAction;// 其后切换到的动作索引
    public static byte followAction;// 再其后切换到的动作索引
    public boolean wantFacing;// 英雄希望结束当前动作之后面朝的方向
    public boolean fallPending;// 是否在下一次可切换时进入下落状态
    public boolean forceStop;// 下一次起跳是否不带水平速度
    public byte pushType = -1;// 水平速度修正方式，-1 表示无
    public static byte blinkTimer = 7;// 受伤闪烁计时，为奇数时绘制英雄
    public int groundY;// 开始下落时的Y坐标
    public boolean flip;// 在两种交替动作间切换
    public static byte[] jumpTarget = null;// 跳跃轨迹上预测到的落脚或抓取目标
    public static byte[] attackBox;// 当前帧的攻击判定框
    public static byte[] hitbox;// 当前帧的身体碰撞盒
    public static byte state;// 当前动作索引
    public static int posX, posY;// 英雄坐标（8位定点）
    public static boolean facingLeft;// 英雄是否面朝左
    public static byte maxEnergy;
    public static byte jumpFlag;
    public static byte airTime;

    /**
     * resetState reads animData, frame ticks and boxes, so it runs after loadAnimation(0).
     */
    public Player2() throws IOException {
        loadAnimation(0);// 加载NPC的动画资源
        resetState();// 初始化状态
    }

    /**
     * Ends the current action when canEndAction allows it, shifts the action queue one step and
     * enters the new state. Returns false while the current action keeps playing.
     */
    private boolean tryEndAction(int frame, int ticksLeft) {
        if (!canEndAction(frame, ticksLeft)) {
            return false;
        }
        int sound;
        // 下落结束时根据下落高度计算伤害
        if (state == 15) {
            // Drop height in whole tiles, measured from groundY to the landing Y that canEndAction
            // has just snapped posY to. Each tile beyond 5 costs more: 6 tiles gives 1*30 = 30
            // damage, and 8 tiles gives 3*(30+2*5) = 120. Drops of 5 tiles or fewer cost nothing.
            byte fallTiles = (byte) (((posY >> 8) - groundY) / GameStage.tileHeight);
            if (fallTiles > 5) {
                takeDamage((fallTiles - 5) * (30 + (fallTiles - 6) * 5));
            }
            // A landing discards whatever had been queued during the fall, so the hero always
            // returns to action 0.
            currentAction = 0;
            nextAction = 0;
            followAction = 0;
        }
        // 生命不足时进入死亡状态
        if (blinkTimer == 7 && health <= 0) {
            // Skipped while blinkTimer differs from 7, which includes the call in which the fall
            // damage above was just taken.
            tryDie();
        }
        // animStep indexes the trigger triplets in spriteEvents, so a new action starts from its
        // first projectile trigger.
        animStep = 0;
        sound = 0;
        // 从状态 3 切换到状态 7 时需要额外加速
        boolean justLand = false;
        // Only a change from 3 into jump 7 passes true to enterState, which then adds 2 (in
        // 1/256-pixel units) to velocityX.
        if (state == 3 && currentAction == 7) {
            justLand = true;
        }
        // Shifts the queue one step. For example, state 0 with queue (2, 0, 0) becomes state 2
        // with queue (0, 0), and resolveFollowAction then derives the new third slot from
        // nextAction.
        state = currentAction;
        currentAction = nextAction;
        nextAction = followAction;
        resolveFollowAction();
        enterState(justLand);
        // 根据新状态设置待播放的音效
        if (state == 10 || state == 11) {
            sound = 3;
        } else if (state == 12) {
            sound = 4;
        } else if (state == 13) {
            sound = 5;
        } else if (state == 14) {
            sound = 6;
        }
        // Only nonzero codes are written, so a sound already pending on the screen is not cleared
        // when the new state has none.
        if (sound != 0) {
            GameMIDlet.gameScreen.pendingSound = sound;
        }
        // 寻找跳跃目标
        jumpTarget = findJumpTarget();
        return true;
    }

    /**
     * 判断当前动作是否可以结束，可以则相应调整位置和后续动作
     *
     * @param x 当前帧索引
     * @param y 当前帧剩余时间
     * @return 当前动作是否可以结束
     */
    private boolean canEndAction(int x, int y) {
        // 重置抓取状态
        if (GameStage.platformState == -4) {
            // platformState -4 ends the current action at once, whatever frame it is on, and sets
            // platformState to -2.
            GameStage.platformState = -2;
            return true;
        }
        int n;
        // n is the index of the last frame of the current action.
        n = animData[state][0] - 1;
        if (GameStage.platformState == -3) {
            if (state == 7) {
                // In jump 7 the change from -3 to -1 happens at the middle frame. With 8 frames, n
                // is 7 and this is frame 4.
                if (x == (n + 1) / 2) {
                    GameStage.platformState = -1;
                }
            } else if (x >= n && y <= 0) {
                GameStage.platformState = -1;
            }
        }
        int x2 = posX >> 8;
        int y2 = posY >> 8;
        byte h = GameStage.tileHeight;
        byte w = GameStage.tileWidth;
        // hit[2] is used as a tile row, so landY is the top pixel of that row in fixed point.
        byte[] hit = findHitTileAcross(x2, y2, hitbox, facingLeft, false, true);
        int landY = 0;
        if (hit != null) {
            // 记录落脚方块的Y坐标
            landY = hit[2] * h << 8;
        }
        // 是否已播放到最后一帧
        boolean limit = x >= n && y <= 0;
        // A fall (15) ends only when a tile is found, and posY snaps to that tile's row.
        if (state == 15) {
            if (hit != null) {
                posY = landY;
                return true;
            }
        } else if (state != 8 && state != 6 && state != 17 && state != 18 && state != 19 && state != 9) {
            if (state != 7 && state != 20) {
                // While platformState is -2 the ground check is skipped, and the action simply
                // ends with its animation.
                if (GameStage.platformState == -2) {
                    if (limit) {
                        return true;
                    }
                } else {
                    // 脚下悬空则开始下落
                    if (hit == null) {
                        startFall(y2);
                        return true;
                    }
                    if (limit) {
                        posY = landY;
                        // After a state-1 action, if the first body box of the queued action would
                        // hit a tile ahead toward wantFacing, the queued move is dropped and state
                        // 1 is repeated.
                        if (state == 1 && currentAction != 17 && currentAction != 4 && currentAction != 5
                                && findHitTileAhead(posX >> 8, posY >> 8, getBodyBox(currentAction, 0, facingLeft), wantFacing, false, true) != null) {
                            currentAction = state;
                            nextAction = state;
                            followAction = state;
                        }
                        // 组合键招式消耗能量
                        if (currentAction == 12 || currentAction == 13 || currentAction == 14) {
                            // The costs match the entry checks in registerKey: combos 12 and 13
                            // need and spend 2 energy, and combo 14 needs and spends 4.
                            energy -= currentAction == 14 ? 4 : 2;
                        }
                        return true;
                    }
                }
            } else {
                // A jump with no predicted target ends on the first ground hit. Otherwise it runs
                // to its last frame and then falls if nothing is underfoot.
                if (jumpTarget == null) {
                    if (hit != null) {
                        posY = landY;
                        return true;
                    }
                    if (limit) {
                        if (hit == null) {
                            startFall(y2);
                        }
                        return true;
                    }
                    return false;
                }
                // 到达预测目标时对齐位置
                if (x == jumpTarget[0] && y == jumpTarget[1]) {
                    posX = (jumpTarget[3] + (facingLeft ? 1 : 0)) * w << 8;
                    posY = jumpTarget[4] * h << 8;
                    switch (jumpTarget[2]) {
                        case 3:
                            y = 9;
                            currentAction = (byte) y;
                            nextAction = (byte) y;
                            followAction = (byte) y;
                            return true;
                        case 5:
                            y = 8;
                            currentAction = (byte) y;
                            nextAction = (byte) y;
                            followAction = (byte) y;
                            return true;
                        case 2:
                        case 4:
                            if (jumpTarget[2] == 4) {
                                y = 8;
                            } else {
                                y = 9;
                            }
                            currentAction = (byte) y;
                            nextAction = (byte) y;
                            followAction = (byte) y;
                            return true;
                    }
                }
            }
        } else {
            // A fall requested by useAction, chooseAction or startJump is served before the
            // animation-end checks.
            if (fallPending) {
                startFall(y2);
                fallPending = false;
                return true;
            }
            if (limit) {
                if (state == 9) {
                    startFall(y2);
                }
                // 掉头
                if (state == 19) {
                    // At the end of 19 the hero faces the other way and moves 8 pixels in the new
                    // direction. enterState then sets facingLeft from wantFacing.
                    wantFacing = !facingLeft;
                    posX += (wantFacing ? -8 : 8) << 8;
                }
                return true;
            }
        }
        return false;
    }

    public void draw(Graphics g) {
        // blinkTimer rests at 7, which is odd, so the hero shows. takeDamage sets it to 6, which
        // hides the hero until blinkTimer changes again.
        if (blinkTimer % 2 != 0) {
            drawSprite(g, state, frameIndex, facingLeft, (posX >> 8) - GameStage.cameraX, (posY >> 8) - GameStage.cameraY, 0);
        }
        // The projectile is drawn while one exists, with its own animation, frame and facing,
        // offset by the camera like the hero.
        if (super.attackIndex != -1) {
            drawSprite(g, attackAnim, attackFrame, attackFacing, super.attackPosX - GameStage.cameraX, attackPosY - GameStage.cameraY, 0);
        }
    }

    /**
     * One tick, in a fixed order: input, then movement and collision, then the action change in
     * tryEndAction, then the frame advance. The frame advance is skipped on ticks where an action ends.
     */
    public void update() {
        blinkTimer = decayTowards(blinkTimer, (byte) 7);
        // 读取输入
        readInput();
        // The odd and below-2 tests on pushType choose the two flags passed to computeSpeed. The
        // push ends once velocityX reaches 0, and any push discards the predicted jump target.
        if (pushType != -1) {
            velocityX = computeSpeed(blinkTimer, pushType % 2 != 0, pushType < 2, velocityX);
            if (velocityX == 0) {
                pushType = -1;
            }
            jumpTarget = null;
        }
        // 更新位置
        posX += velocityX;
        posY += velocityY;
        // 处理碰撞 - X轴
        if (velocityX != 0) {
            byte[] dir = (velocityX > 0) ? findHitTileBelow(posX >> 8, posY >> 8, hitbox, false, true) : findHitTileAbove(posX >> 8, posY >> 8, hitbox, false, true);
            if (dir != null) {
                // The jump target is kept only when the blocking tile is in the target's column
                // and the target row is not below the hit row.
                if (jumpTarget != null
                        && (dir[1] != jumpTarget[3] || jumpTarget[4] > dir[2])) {
                    jumpTarget = null;
                }
                // The X step is undone and horizontal speed is zeroed, so the hero stops against
                // the tile.
                posX -= velocityX;
                velocityX = 0;
            }
        }
        byte frameCount = (byte) animData[state][0];
        boolean hitCeiling = false;
        // 处理碰撞 - Y轴
        if (velocityY < 0 && (jumpTarget == null || jumpTarget[0] > frameCount / 2 && frameIndex < jumpTarget[0])
                && findHitTileAhead(posX >> 8, posY >> 8, hitbox, facingLeft, false, true) != null) {
            jumpTarget = null;
            hitCeiling = true;
        }
        // 更新速度
        if (state == 7 || state == 20) {
            // Gravity during jumps adds 256 (one pixel per tick) to velocityY each tick.
            // findJumpTarget mirrors this with dy++. A ceiling hit sets the vertical speed to
            // zero.
            velocityY = hitCeiling ? 0 : velocityY + 256;
        }
        // Relative edge box: 14 pixels wide on the side the hero faces, spanning from 28 to 2
        // pixels above posY.
        byte[] edges = new byte[]{(byte) (facingLeft ? -14 : 0), -28, (byte) (facingLeft ? 0 : 14), -2};
        // 检查地图边界
        edges = checkMapEdges(posX >> 8, posY >> 8, edges, velocityX);
        if (edges[0] == -1 || edges[0] == -2) {
            posX -= velocityX;
        }
        // When the vertical edge result is -2, the hero is moved 64 pixels down and frameTimer is
        // set to -20. The rest of the tick is skipped, including tryEndAction.
        if (edges[1] == -2) {
            posY += 64 << 8;
            frameTimer = -20;
        } else {
            // 停在最后一帧
            if (state == 16) {
                // Action 16 holds its last frame and returns before tryEndAction, so it never ends on
                // its own.
                frameTimer--;
                if (frameIndex >= frameCount - 1) {
                    frameIndex = (byte) (frameCount - 1);
                    return;
                }
            }
            hitCooldown = decayTowards(hitCooldown, (byte) 8);
            // 处理抛射物
            updateAttack();
            if (tryEndAction(frameIndex, frameTimer)) {
                return;
            }
            // 更新动画切换帧
            frameTimer--;
            // The frame advances once frameTimer goes negative, so a frame with N ticks lasts N+1
            // ticks. The animation wraps to frame 0 after its last frame.
            if (frameTimer < 0) {
                frameIndex++;
                if (frameIndex >= frameCount) {
                    // 循环动画
                    frameIndex = 0;
                }
                // Boxes follow the frame. attackBox may since have been replaced by a projectile box
                // in updateAttack.
                frameTimer = getFrameTicks(state, frameIndex);
                hitbox = getBodyBox(state, frameIndex, facingLeft);
                attackBox = getAttackBox(state, frameIndex, facingLeft);
            }
        }
    }

    /**
     * Start data is the column, the row and a facing byte taken from the exit object. resetState
     * treats a nonzero facing byte as facing left.
     */
    private short[] getStartData() {
        return new short[]{
                (short) GameStage.exitInfo[1],
                (short) GameStage.exitInfo[2],
                (short) GameStage.objectBytes[GameStage.exitInfo[0]][GameStage.objects[GameStage.exitInfo[0]][7]]
        };
    }

    /**
     * 根据当前要切换到的动作决定其后的后续动作
     */
    private void resolveFollowAction() {
        // Maps nextAction to the slot after it. Actions 0, 1, 8, 15 and 16 repeat themselves, so
        // the queue settles on them. Others lead into a chain, for example 19 → 20 → 9 → 15.
        switch (nextAction) {
            case 0:
            case 1:
            case 8:
            case 15:
            case 16:
                followAction = nextAction;
                break;
            case 4:
            case 5:
            case 18:
                followAction = 1;
                break;
            case 6:
            case 17:
                followAction = 8;
                break;
            case 9:
                followAction = 15;
                break;
            case 20:
                followAction = 9;
                break;
            case 19:
                followAction = 20;
                break;
            default:
                followAction = 0;
                break;
        }
    }

    public short computeMaxHealth() {
        // Maximum health is 150 per step, so stage 2 gives 450.
        return (short) (150 + GameScreen.stage * 150);
    }

    /**
     * Only one of the first group of inputs is handled per tick, in priority order: attack, jumps,
     * held directions, then action. Combo keys are checked separately after it.
     */
    public void readInput() {
        if (GameMIDlet.gameScreen.isKeyJustPressed(1 << 26)) {
            startAttack();
        } else if (GameMIDlet.gameScreen.isKeyJustPressed(1 << 0)
                || GameMIDlet.gameScreen.isKeyJustPressed(1 << 20)) {
            // forceStop makes the next entry into state 7 start with no horizontal speed.
            // enterState clears it on whatever state comes next.
            forceStop = true;
            startJump();
        } else if (GameMIDlet.gameScreen.isKeyJustPressed(262144)) {
            // wantFacing true means left. enterState applies it when the queued jump starts,
            // unless startJump resets it to the current facing.
            wantFacing = true;
            startJump();
        } else if (GameMIDlet.gameScreen.isKeyJustPressed(4194304)) {
            wantFacing = false;
            startJump();
        } else if (GameMIDlet.gameScreen.isKeyPressed(1 << 4)
                || GameMIDlet.gameScreen.isKeyPressed(16777216)) {
            // Directions use isKeyPressed, so they repeat while held. The other inputs react only
            // on the press.
            chooseAction(true);
        } else if (GameMIDlet.gameScreen.isKeyPressed(1 << 6)
                || GameMIDlet.gameScreen.isKeyPressed(268435456)) {
            chooseAction(false);
        } else if (GameMIDlet.gameScreen.isKeyJustPressed(1 << 2)
                || GameMIDlet.gameScreen.isKeyJustPressed(0x100000000L)) {
            useAction();
        }
        // 记录组合键输入
        if (state != 16 && state != 9) {
            if (state != 8 && state != 15 && state != 6 && state != 18 && state != 17 && state != 19 && state != 20) {
                if (GameMIDlet.gameScreen.isKeyJustPressed(0x400000000L)) {
                    pressKey("9");
                } else if (GameMIDlet.gameScreen.isKeyJustPressed(0x400000000000L)) {
                    pressKey("#");
                } else if (GameMIDlet.gameScreen.isKeyJustPressed(1 << 16)) {
                    pressKey("0");
                }
            }
        }
    }

    /**
     * 扣除生命值并进入受伤闪烁状态
     *
     * @param damage 伤害值
     */
    public static void takeDamage(int damage) {
        // There is no floor at zero; tryEndAction checks health <= 0.
        health -= damage;
        // While blinkTimer is 6 the hero is hidden in draw, and tryDie and the state-1 grab in
        // useAction are skipped until blinkTimer returns to 7.
        hitCooldown--;
        blinkTimer = 6;
    }

    /**
     * 初始化状态
     */
    public void resetState() {
        hitCooldown = 7;
        state = 0;
        currentAction = 0;
        nextAction = 0;
        followAction = 0;
        short[] start = getStartData();
        if (start == null) {
            System.out.println("地图未设置HERO起点");
            return;
        }
        // facingLeft and wantFacing start equal, so the first enterState does not shift posX.
        wantFacing = (facingLeft = start[2] != 0);
        frameIndex = 0;
        frameTimer = getFrameTicks(state, 0);
        hitbox = getBodyBox(state, 0, facingLeft);
        attackBox = getAttackBox(state, 0, facingLeft);
        // The hero stands at the bottom of the start tile. Column 3 and row 5 with 16-pixel tiles
        // give x = 48 and y = 96 pixels, held shifted left by 8.
        posX = start[0] * GameStage.tileWidth << 8;
        posY = (start[1] + 1) * GameStage.tileHeight << 8;
        velocityX = animData[state][2] << 8;
        if (facingLeft) {
            velocityX = -velocityX;
        }
        velocityY = animData[state][3] << 8;
        maxHealth = health = computeMaxHealth();
        maxEnergy = 8;
        energy = 0;
    }

    // 组合键按键序列，第 i 个序列触发动作 12 + i
    public static final String[][] keySequences = new String[][]{
            {"9", "#", "0"},
            {"#", "0", "9"},
            {"0", "9", "#", "#", "9"}
    };
    // 组合键各步允许的额外按键间隔（每单位 300 毫秒）
    public static final byte[][] keyDelays = new byte[][]{
            {0, 1, 0},
            {0, 1, 0},
            {0, 1, 0, 0, 1}
    };

    /**
     * Time in milliseconds of the previous direction press, read and updated only by isRapidTap.
     */
    public long lastTime;

    public static int velocityX, velocityY;// 英雄速度（8位定点）

    /**
     * Begins matching from the first key of a sequence. The three sequences start with different
     * keys, so at most one matches. A sequence needs energy of at least its length minus 1: 2 for
     * the first two and 4 for the third. With less, the method returns without touching keyIndex
     * or lastKeyTime.
     */
    public void registerKey(String key) {
        for (int i = 0, n = keySequences.length; i < n; i++) {
            if (keySequences[i][0].equals(key)) {
                if (energy < keySequences[i].length - 1) {
                    return;
                }
                pendingCombo = (byte) (12 + i);
                break;
            }
        }
        lastKeyTime = System.currentTimeMillis();
        keyIndex = 1;
    }

    private boolean isRapidTap() {
        // 判断是否在短时间内朝同一方向再次按键
        long delta = System.currentTimeMillis() - lastTime;
        lastTime = System.currentTimeMillis();
        // A second press toward the current facing, under 600 ms after the previous one, counts as
        // rapid. chooseAction then queues 3 or 5 instead of 2 or 4. The lower bound compares the
        // millisecond gap with frameTimer.
        if (wantFacing == facingLeft && delta < 600 && delta > frameTimer) {
            return true;
        }
        return false;
    }

    // 抛射物事件：{触发动作, 抛射物动画, 循环次数, 然后每 3 个为一组 {触发帧, X偏移, Y偏移}}
    public static final byte[][] spriteEvents = new byte[][]{
            {10, 22, 1, 1, 22, -22},
            {11, 22, 1, 2, 21, -32},
            {12, 21, 1, 2, 25, 0},
            {13, 22, 3, 2, 23, -30, 5, 23, -30, 8, 21, -22},
            {14, 23, 1, 1, 37, 0},
    };

    /**
     * Simulates the rest of a jump, tick by tick, from the current position and velocityX. Each
     * frame runs from its tick count down to 0, the same countdown canEndAction compares against.
     * The result holds frame, tick, tile kind, column, row and side: 0 or 2 from the hit test and
     * 1 from the ahead test. Ahead hits count only in the first half of the frames.
     */
    public byte[] findJumpTarget() {
        if (state != 7 && state != 20) {
            return null;
        }
        // 模拟跳跃轨迹
        int simX = posX >> 8;
        int simY = posY >> 8;
        int dy = animData[state][3];
        byte frameCount = (byte) animData[state][0];
        for (byte frame = 0; frame < frameCount; frame++) {
            byte ticks = getFrameTicks(state, frame);
            byte[] box = getBodyBox(state, frame, facingLeft);
            for (byte tick = ticks; tick >= 0; tick--) {
                // velocityX is already set by enterState for the new jump, because tryEndAction
                // calls this after enterState.
                simX += velocityX >> 8;
                simY += dy;
                byte[] hit = facingLeft ? findHitTileAbove(simX, simY, box, true, false) : findHitTileBelow(simX, simY, box, true, false);
                if (hit != null) {
                    return new byte[]{frame, tick, hit[0], hit[1], hit[2], (byte) (facingLeft ? 0 : 2)};
                }
                byte[] ahead = findHitTileAhead(simX, simY, box, facingLeft, true, false);
                if (ahead != null && frame <= frameCount / 2) {
                    return new byte[]{frame, tick, ahead[0], ahead[1], ahead[2], 1};
                }
                dy++;
            }
        }
        return null;
    }

    public void startAttack() {
        // 两种动作交替使用
        int usingState = flip ? 11 : 10;
        flip = !flip;
        switch (state) {
            case 0:
            case 3:
            case 12:
            case 13:
            case 14:
            case 7:
            case 10:
            case 11:
            // Ground actions queue the attack and then return to 0. Actions 1, 4 and 5 return to
            // 1, and any other state ignores the attack.
            case 2: {
                currentAction = (byte) usingState;
                followAction = 0;
                nextAction = 0;
                break;
            }
            case 5:
            case 4:
            case 1: {
                currentAction = (byte) usingState;
                followAction = 1;
                nextAction = 1;
            }
        }
    }

    /**
     * 根据当前状态执行动作键对应的行为
     */
    public void useAction() {
        switch (state) {
            case 0:
            case 5:
            case 4: {
                // From 0, 4 and 5 the action key queues 1. From moving or attacking actions it
                // queues 0 followed by 1.
                currentAction = 1;
                followAction = 1;
                nextAction = 1;
                break;
            }
            case 2:
            case 3:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14: {
                currentAction = 0;
                followAction = 1;
                nextAction = 1;
                break;
            }
            case 1: {
                // Grabbing from state 1 is refused while blinkTimer is not 7.
                if (blinkTimer != 7) {
                    break;
                }
                byte[] hit = findHitTileAcross(posX >> 8, posY >> 8, hitbox, facingLeft, true, false);
                byte tileW = GameStage.tileWidth;
                if (hit != null) {
                    // Tile kinds 2 and 4 make the hero face left. posX is aligned to the hit
                    // column's edge on that side, and then 17 leads into 8.
                    facingLeft = (wantFacing = hit[0] == 2 || hit[0] == 4);
                    posX = (hit[1] + (wantFacing ? 1 : 0)) * tileW << 8;
                    currentAction = 17;
                    nextAction = 8;
                    followAction = 8;
                }
                break;
            }
            case 9:
            case 6:
            case 8:
                // canEndAction serves the request at the next chance these states get to end.
                fallPending = true;
                break;
        }
    }

    /**
     * 根据当前状态执行方向键对应的行为
     *
     * @param facing 输入的方向，true 为左
     */
    public void chooseAction(boolean facing) {
        // Direction input is ignored while an attack, combo, jump or action 16 is queued next.
        if (currentAction >= 10 && currentAction <= 14
                || currentAction == 7
                || currentAction == 16) {
            return;
        }
        wantFacing = facing;
        boolean rapidTap = isRapidTap();
        // The tile the hero occupies. Facing left takes the tile one width back: at x = 50 with
        // 16-pixel tiles this gives column 2, and facing right gives column 3.
        byte tileX = (byte) (((posX >> 8) - (facingLeft ? GameStage.tileWidth : 0)) / GameStage.tileWidth);
        byte tileY = (byte) ((posY >> 8) / GameStage.tileHeight);
        switch (state) {
            case 0: {
                currentAction = 2;
                nextAction = 0;
                followAction = 0;
                break;
            }
            case 1: {
                currentAction = 4;
                nextAction = 1;
                followAction = 1;
                break;
            }
            case 2:
            case 3: {
                // Reversing while walking queues 0, whose enterState applies the new wantFacing,
                // and then 2 to walk the new way.
                if (facingLeft != wantFacing) {
                    currentAction = 0;
                    followAction = 0;
                    nextAction = 2;
                    break;
                }
                currentAction = rapidTap ? (byte) 3 : (byte) 2;
                nextAction = 0;
                followAction = 0;
                break;
            }
            case 4:
            case 5: {
                if (facingLeft != wantFacing) {
                    currentAction = 1;
                    followAction = 1;
                    nextAction = 4;
                    break;
                }
                currentAction = rapidTap ? (byte) 5 : (byte) 4;
                nextAction = 1;
                followAction = 1;
                break;
            }
            case 6:
                // In action 6, a missing marker at the current tile turns the input into a fall
                // request.
                if (GameStage.findMarker(tileX, tileY) == null) {
                    fallPending = true;
                    return;
                }
                if (facingLeft != wantFacing) {
                    currentAction = 8;
                    followAction = 8;
                    nextAction = 6;
                    break;
                }
                currentAction = 6;
                nextAction = 8;
                followAction = 8;
                break;
            case 8:
                // Only moves to 6 when getBlockKind returns 0; otherwise it continues into default.
                if (getBlockKind(tileX, tileY) == 0) {
                    currentAction = 6;
                    nextAction = 8;
                    followAction = 8;
                    break;
                }
                // 否则与其他状态相同，保持朝向
            default:
                wantFacing = facingLeft;
                break;
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
                // Direction input during an attack or combo queues 0 and then 2, so walking
                // resumes after the attack ends.
                currentAction = 0;
                followAction = 0;
                nextAction = 2;
                break;
        }
    }

    public void pressKey(String key) {
        // With no combo in progress the key can only start one.
        if (pendingCombo == -1) {
            registerKey(key);
        } else {
            // The key must match the next key of the pending sequence and arrive within 500 ms
            // plus 300 ms per keyDelays unit. The second key of "9 # 0" gets 800 ms.
            if (keySequences[pendingCombo - 12][keyIndex].equals(key)) {
                long interval = System.currentTimeMillis() - lastKeyTime;
                if (interval > 0 && interval < 500 + keyDelays[pendingCombo - 12][keyIndex] * 300) {
                    int lastIndex = keySequences[pendingCombo - 12].length - 1;
                    if (keyIndex == lastIndex) {
                        setActionForState(pendingCombo);
                        pendingCombo = -1;
                    } else {
                        lastKeyTime = System.currentTimeMillis();
                        keyIndex++;
                    }
                    return;
                }
            }
            // On a wrong key or a late key, the same key is tried as the start of a new sequence.
            registerKey(key);
        }
    }

    /**
     * 根据当前状态执行跳跃键对应的行为
     */
    public void startJump() {
        switch (state) {
            case 2:
            case 3:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 0: {
                // Jump 7 is queued from standing, walking and attacking. From 1, 4 and 5 the jump
                // key queues a return to 0 instead.
                currentAction = 7;
                nextAction = 0;
                followAction = 0;
                break;
            }
            case 1: {
                currentAction = 0;
                nextAction = 0;
                followAction = 0;
                break;
            }
            case 4:
            case 5: {
                currentAction = 1;
                nextAction = 0;
                followAction = 0;
                break;
            }
            case 8: {
                // 检查面前的方块
                byte tileX = (byte) (((posX >> 8) + (facingLeft ? -GameStage.tileWidth : GameStage.tileWidth)) / GameStage.tileWidth);
                int y = posY >> 8;
                // When getBlockKind returns 0 ahead, the press is ignored.
                if (getBlockKind(tileX, (byte) (y / GameStage.tileHeight)) == 0) {
                    return;
                }
                wantFacing = facingLeft;
                currentAction = 18;
                nextAction = 1;
                followAction = 0;
                break;
            }
            case 9:
                // In 9, a press with more than 5 ticks left on the frame becomes a fall request.
                // Otherwise 19 starts at once.
                if (frameTimer > 5) {
                    fallPending = true;
                    return;
                }
                frameTimer = getFrameTicks(19, 0);
                wantFacing = facingLeft;
                // state is set directly here, bypassing tryEndAction and enterState, so only
                // frameTimer is reset. The queue then runs 20, 0, 0.
                state = 19;
                currentAction = 20;
                nextAction = 0;
                followAction = 0;
                break;
            default: {
                wantFacing = facingLeft;
            }
        }
    }

    /**
     * 返回到当前状态对应的基础动作
     */
    public void returnToBaseAction() {
        // Unlike the queueing handlers, this changes state immediately. It does nothing while an
        // attack, combo, jump or 16 is queued.
        if ((currentAction >= 10 && currentAction <= 14)
                || currentAction == 7
                || currentAction == 16) {
            return;
        }
        int n;
        switch (state) {
            case 0:
            case 1:
            case 8:
                // Base actions 0, 1 and 8 keep their state and only cancel queued moves 2 to 6.
                switch (currentAction) {
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6: {
                        currentAction = state;
                        nextAction = state;
                        followAction = state;
                        break;
                    }
                    default:
                        break;
                }
                return;
            case 2:
            case 3: {
                n = 0;
                break;
            }
            case 4:
            case 5: {
                n = 1;
                break;
            }
            case 6: {
                n = 8;
                break;
            }
            default:
                return;
        }
        // 2 and 3 drop to 0, 4 and 5 to 1, and 6 to 8. enterState(false) then resets the frame,
        // boxes and velocity.
        state = (byte) n;
        currentAction = (byte) n;
        nextAction = (byte) n;
        followAction = (byte) n;
        enterState(false);
    }

    /**
     * 进入下落状态
     *
     * @param fallY 开始下落时的Y坐标
     */
    public void startFall(int fallY) {
        // Starts a fall with action 15. fallY is in pixels; tryEndAction compares it with the landing
        // height to work out damage.
        if (state == 8 || state == 6 || state == 9) {
            // Leaving a climbing action moves the hero down by the body box's hitbox[3] value and
            // 14 pixels away from the facing side before falling.
            posY += hitbox[3] << 8;
            posX += (facingLeft ? 14 : -14) << 8;
        } else if (state == 7 || state == 20) {
            // A fall that starts during a jump undoes this tick's horizontal move.
            posX -= velocityX;
        }
        currentAction = 15;
        nextAction = 15;
        followAction = 15;
        groundY = fallY;
    }

    public void tryDie() {
        // Called from tryEndAction when health is gone. States 6, 8 and 9 fall; jumps, falls and 17 to
        // 19 are left alone; everything else queues 16.
        if (state == 7 || state == 20
                || state == 15
                || currentAction == 15
                || state == 17
                || state == 18
                || state == 19) {
            // 这些状态下不作处理
        } else if (state == 8
                || state == 9
                || state == 6) {
            startFall(posY >> 8);
        } else {
            currentAction = 16;
        }
    }

    private void setActionForState(byte id) {
        // Combos completed during 12 to 14 wait behind a return to 0. Combos completed in states
        // not listed here are dropped, and pressKey still clears pendingCombo.
        switch (state) {
            case 0: {
                currentAction = id;
                nextAction = 0;
                followAction = 0;
                break;
            }
            case 4:
            case 5:
            case 1: {
                currentAction = id;
                nextAction = 1;
                followAction = 1;
                break;
            }
            case 2:
            case 3:
            case 7:
            case 10:
            case 11: {
                currentAction = id;
                nextAction = 0;
                followAction = 0;
            }
            break;
            case 12:
            case 13:
            case 14: {
                currentAction = 0;
                followAction = 0;
                nextAction = id;
            }
            break;
        }
    }

    /**
     * 更新当前动作触发的抛射物
     */
    public void updateAttack() {
        if (super.attackIndex == -1) {
            byte event = 0;
            byte eventCount = (byte) spriteEvents.length;
            // Finds the first event for the current action whose trigger frame, chosen by
            // animStep, equals frameIndex. Action 13 triggers at frames 2, 5 and 8 as animStep
            // runs 0, 1, 2.
            while (event < eventCount) {
                int triggerIndex = 3 + animStep * 3;
                if (spriteEvents[event][0] != state || triggerIndex >= spriteEvents[event].length || frameIndex != spriteEvents[event][triggerIndex]) {
                    event++;
                    continue;
                }
                super.attackIndex = event;
                attackFacing = facingLeft;
                attackFrame = 0;
                attackAnim = spriteEvents[event][1];
                frameCountdown = getFrameTicks(attackAnim, 0);
                attackOffsetX = spriteEvents[event][4 + animStep * 3];
                attackOffsetY = spriteEvents[event][5 + animStep * 3];
                attackVelX = animData[attackAnim][2];
                attackVelY = animData[attackAnim][3];
                // Offsets and velocity are mirrored when the hero faces left, so the projectile
                // flies the way the hero faces.
                if (facingLeft) {
                    attackOffsetX = -attackOffsetX;
                    attackVelX = -attackVelX;
                }
                super.attackPosX = attackOffsetX + (posX >> 8);
                attackPosY = attackOffsetY + (posY >> 8);
                // The projectile's box replaces attackBox, so hits come from the projectile until
                // the next hero frame change.
                attackBox = getBoxAt(attackAnim, (byte) 0, facingLeft, attackOffsetX, attackOffsetY);
                break;
            }
            return;
        }
        // Projectile velocity comes from animData without the fixed-point shift, so it moves in
        // whole pixels per tick.
        super.attackPosX += attackVelX;
        attackPosY += attackVelY;
        attackOffsetX += attackVelX;
        attackOffsetY += attackVelY;
        byte attackFrameCount = (byte) animData[attackAnim][0];
        frameCountdown--;
        if (frameCountdown < 0) {
            attackFrame++;
            // After the projectile's last frame it is removed, and animStep moves to the next
            // trigger, wrapping at the event's loop count.
            if (attackFrame >= attackFrameCount) {
                animStep++;
                if (animStep >= spriteEvents[super.attackIndex][2]) {
                    animStep = 0;
                }
                super.attackIndex = -1;
            } else {
                frameCountdown = getFrameTicks(attackAnim, attackFrame);
                attackBox = getBoxAt(attackAnim, attackFrame, facingLeft, attackOffsetX, attackOffsetY);
            }
        }
    }

    public void enterState(boolean fast) {
        frameIndex = 0;
        frameTimer = getFrameTicks(state, 0);
        byte[] hit = getBodyBox(state, 0, wantFacing);
        // The edge is measured with the old hitbox, before it is replaced. When turning, posX
        // shifts so the new box's hitbox[0] edge stays in place. Old -14 and new 0 move the hero
        // 14 pixels toward smaller x.
        int boxEdge = posX + (hitbox[0] << 8);
        hitbox = hit;
        attackBox = getAttackBox(state, 0, wantFacing);
        if (facingLeft != wantFacing) {
            facingLeft = wantFacing;
            // 转向时保持碰撞盒边缘位置不变
            posX = boxEdge - (hitbox[0] << 8);
        }
        // Horizontal speed comes from animData in pixels per tick, signed by facing. forceStop
        // zeroes it only for jump 7, and it is cleared on every entry.
        int v = forceStop && state == 7 ? 0 : (facingLeft ? -1 : 1) * animData[state][2];
        velocityX = v << 8;
        forceStop = false;
        if (fast) {
            // 附加少量水平速度
            velocityX += facingLeft ? -2 : 2;
        }
        // Initial vertical speed comes from animData. update then adds gravity each tick during
        // jumps.
        velocityY = animData[state][3] << 8;
    }
}
