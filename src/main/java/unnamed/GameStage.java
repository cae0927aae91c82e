/*
 * Runs one part of a stage in a side-scrolling action game: it loads the tile map, objects, enemy
 * spawns, items and sprites from packed resources, then update() advances the game one frame at a
 * time and paint() draws the scene. The state field drives a small state machine, and ticks times
 * each phase: an intro camera pan, an optional stage title, play, dialogs, the wait after the
 * player's death, and the result screens. The map tables, spawns, items, camera and tile size are
 * static fields that can be read without an instance, and the player's position, boxes and health
 * are read from static Player2 fields. load() reads the stage-wide data and then calls
 * initStage(), which can also be called alone to load each later part. release() and releaseAll()
 * drop this data between parts and between stages.
 */
package unnamed;

import actionengine.GameMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameStage {
    /**
     * Indexed by enemy type number, with 14 slots; loadEnemySprite fills each slot once, and
     * release clears the whole array.
     */
    public static SpriteSheet[] enemySprites;
    private boolean bossAlive;
    public static short[][][] reservedTables;
    public SpriteSheet[] animSprites;
    public static byte[][] reservedBytes;
    public byte[][] animObjects;
    private int curtainHeight;
    private Image boxImage;
    /**
     * Set by loadMap for the type-0 object: [0] is its object index, and [1] and [2] are its own
     * tile column and row. The exit position that checkExit tests is instead taken from the last
     * two byte parameters of that object.
     */
    public static byte[] exitInfo;
    /**
     * World pixel position of the screen's top-left corner; painters subtract it, and isOffScreen
     * tests against a 176 by 208 window that starts here.
     */
    public static int cameraX;
    public static int cameraY;
    public byte dialogIndex;
    public String[] dialogLines;
    /**
     * Each row is {object index, parameter count}; a row is set to null once its dialog has been
     * read, so each trigger fires only once per load.
     */
    public byte[][] dialogTriggers;
    /**
     * Index into dialogLines of the page paintDialog shows; handleKeys advances it and resets it
     * to 0 after the last page.
     */
    public byte dialogPage;
    public SpriteSheet platformSprite;
    public byte platformHeight;
    public byte platformWidth;
    /**
     * Each row holds [0] object index, [1] 1 while moving, [2] and [3] pixel position, and [4] 0
     * while heading to the end tile or 1 while heading back.
     */
    public short[][] platforms;
    /**
     * Object index of the platform the player stands on; only read while platformState is -2 and
     * compared against each platform while it moves.
     */
    public static byte ridingPlatform;
    /**
     * -1 means landing is allowed, -4 is set on landing, -2 is the riding state in which
     * updatePlatforms carries the player, and -3 is set when the player leaves a platform.
     */
    public static byte platformState;
    /**
     * Last per-frame step of the ridden platform in pixels; updatePlatforms applies it to the
     * player on the following frame.
     */
    public static byte platformDx;
    public static byte platformDy;
    /**
     * Seven bytes per spawn from the map, plus byte 7: 0 ready to spawn, 64 while its enemy
     * exists, and 63 down to 1 a countdown that updateRespawns lowers.
     */
    public static byte[][] spawns;
    /**
     * One value per spawn, first taken from column 5 of Npc.statTable for its kind;
     * removeDeadEnemies overwrites it with the enemy's maxHp or current hp.
     */
    public static short[] spawnValues;
    /**
     * Each row holds id, type, tile column, tile row, extra and parameter count, then a kind byte
     * and an index for each parameter. The index points into objectBytes, objectShorts, objectInts
     * or objectStrings for kinds 0 to 3, so objects[o][7], [9] and [11] locate the values of the
     * first three parameters.
     */
    public static byte[][] objects;
    public static byte[][] objectBytes;
    public static short[][] objectShorts;
    public static int[][] objectInts;
    public static String[][] objectStrings;
    public GameScreen screen;
    /**
     * 0 is set by checkPlayerDeath, 1 when a stage is cleared, 2 after the last stage, 3 during
     * the stage title, 4 during play, 5 in a dialog and 6 during the intro pan. Values 0 to 2 also
     * index resultMessages.
     */
    public byte state;
    /**
     * Frame counter; most state changes reset it, so the timers in checkRestart, updateResult and
     * updateStageTitle count from the moment their state was entered.
     */
    public int ticks;
    public Player2 player;
    public SpriteSheet hpBarSprite;
    /**
     * Rows of four bytes; the first two are a tile column and row, which findMarker matches.
     */
    public static byte[][] tileMarkers;
    public static short[][][] reservedFrames;
    public final String[][] resultMessages;
    public boolean exitLocked;
    /**
     * Each row holds bytes 0 to 3 from the map (1 is the kind and sprite frame, 2 and 3 the tile
     * column and row) and byte 4, which is 0 while the item is available and 64 after pickup,
     * counting down every 16 ticks.
     */
    public static byte[][] items;
    public SpriteSheet itemSprite;
    public Image mapImage;
    /**
     * Current part of the stage, from 0 to subLevelCount - 1; checkExit saves it together with the
     * stage.
     */
    public static byte subLevel;
    public static byte subLevelCount;
    /**
     * Even values step through the exit object's waypoint pairs, the value equal to the exit
     * object's last byte index targets the player, and 64 marks the pan as finished.
     */
    public byte introStep;
    public Vector enemies = null;
    /**
     * Percentage from 0 to 100, advanced by load, initStage and loadEnemySprite.
     */
    public int loadProgress;
    public int progressStep;
    public int introX;
    public int introY;
    /**
     * Shared by every GameStage; the constructor takes it from the menu, and releaseAll clears it.
     */
    public static AudioManager resources = null;
    public String stageName;
    public static byte tileHeight;
    public SpriteSheet tileSprite;
    /**
     * Indexed [row][column]; each byte is read unsigned as an index into tileInfo.
     */
    public static byte[][] tileMap;
    /**
     * For each tile id: [0] frame in tileSprite, [1] flag bit 0x80, [2] horizontal flip and [3]
     * vertical flip, all filled by loadStageInfo.
     */
    public static byte[][] tileInfo;
    public static byte tileWidth;
    public static SpriteSheet[] tossSprites;
    /**
     * Each row holds [0] object index, [1] kind 4 or 5, and [2] 1 while the player is in range,
     * which paintTraps shows as frame 1.
     */
    public byte[][] traps;
    public SpriteSheet smallTrapSprite;
    public SpriteSheet largeTrapSprite;
    /**
     * Current widths in pixels of the two black bars that paintStageTitle draws.
     */
    public int bannerLeft;
    public int bannerRight;

    static {
        objects = null;
        objectBytes = null;
        objectShorts = null;
        objectInts = null;
        objectStrings = null;
        spawns = null;
        spawnValues = null;
        items = null;
        tileMarkers = null;
        exitInfo = null;
        tileInfo = null;
        tileMap = null;
        enemySprites = null;
        reservedBytes = null;
        reservedTables = null;
        reservedFrames = null;
        tossSprites = null;
    }

    public GameStage(GameScreen screen) {
        player = null;
        this.screen = null;
        dialogTriggers = null;
        traps = null;
        animObjects = null;
        platforms = null;
        mapImage = null;
        hpBarSprite = null;
        itemSprite = null;
        platformSprite = null;
        animSprites = null;
        smallTrapSprite = null;
        largeTrapSprite = null;
        dialogLines = null;
        boxImage = null;
        resultMessages = new String[][]{{"英雄已倒下", "请从头再来"},
                {"恭喜过关", "再接再厉"},
                {"您通关了", "该休息了"}};
        this.screen = screen;
        // The static field keeps the menu's loader reachable from the static helpers until
        // releaseAll clears it.
        resources = this.screen.menu.resources;
    }

    /**
     * Contact hit from an enemy. It counts only while the enemy is in state 2 or 4, its kind's
     * column 3 in Npc.statTable is not 1, and the player's hitCooldown is at least 8. Both boxes
     * are offsets from their owner's pixel position, so they are shifted before rectsOverlap
     * compares them.
     */
    public boolean enemyHitsPlayer(Npc npc, Player2 target) {
        if (npc.attackBox != null && Player2.hitbox != null) {
            if (Npc.statTable[GameScreen.stage][npc.kindIndex][3] != 1 && Player2.hitCooldown >= 8
                    && (npc.state == 2 || npc.state == 4)) {
                // Positions are fixed point with 8 fraction bits, so >> 8 gives pixels; for
                // example, 5120 becomes 20.
                int enemyX = npc.posX >> 8;
                int enemyY = npc.posY >> 8;
                int playerX = Player2.posX >> 8;
                int playerY = Player2.posY >> 8;
                return rectsOverlap(new int[]{enemyX + npc.attackBox[0], enemyY + npc.attackBox[1], enemyX + npc.attackBox[2], enemyY + npc.attackBox[3]},
                        new int[]{playerX + Player2.hitbox[0], playerY + Player2.hitbox[1], playerX + Player2.hitbox[2], playerY + Player2.hitbox[3]});
            }
        }
        return false;
    }

    /**
     * Creates an Npc for each free spawn (byte 7 is 0) whose anchor is near the screen. The anchor
     * is the left edge of the spawn's tile column and the bottom of its row, widened 10 pixels to
     * each side and 40 upward. Setting byte 7 to 64 stops the same spawn from being created again
     * while its enemy exists.
     */
    private void spawnEnemies() throws IOException {
        byte[] bounds = {-10, -40, 10, 0};
        int count = spawns.length;
        for (int i1 = 0; i1 < count; i1++) {
            if (spawns[i1][7] == 0 && !isOffScreen(spawns[i1][2] * tileWidth, (spawns[i1][3] + 1) * tileHeight, bounds)) {
                spawns[i1][7] = 64;
                Npc npc = new Npc();
                npc.spawnIndex = (byte) i1;
                npc.loadNpcData(spawns[i1]);
                enemies.addElement(npc);
            }
        }
    }

    /**
     * Stores the value in the first spawn whose byte 0 equals npcData[0]; nothing changes when no
     * spawn matches.
     */
    private void setSpawnState(Npc npc, int value) {
        int count = spawns.length;
        for (int i1 = 0; i1 < count; i1++) {
            if (npc.npcData[0] == spawns[i1][0]) {
                spawns[i1][7] = (byte) value;
                break;
            }
        }
    }

    /**
     * Moves the intro point (introX, introY) toward the current target each frame and advances
     * introStep on arrival. Step s reads parameter s + 1 of the exit object as a tile column and
     * parameter s + 2 as a tile row, so the waypoints come in pairs.
     */
    public void updateIntro() {
        if (introStep == 64) {
            return;
        }
        int targetX = 0;
        int targetY = 0;
        int last = objectBytes[exitInfo[0]].length - 1;
        if (introStep < last) {
            targetX = objectBytes[exitInfo[0]][objects[exitInfo[0]][5 + (2 + introStep) * 2]] * tileWidth;
            targetY = objectBytes[exitInfo[0]][objects[exitInfo[0]][5 + (3 + introStep) * 2]] * tileHeight;
        } else if (introStep == last) {
            targetX = Player2.posX >> 8;
            targetY = Player2.posY >> 8;
        }
        // Integer division keeps the speed at 2 pixels a frame until introStep equals last, where
        // it becomes 20. For example, last 6 gives speed 2 for steps 0, 2 and 4 and speed 20 for
        // step 6.
        int speed = 2 + introStep / last * 18;
        if (Math.abs(introX - targetX) > speed) {
            introX += introX > targetX ? -speed : speed;
        } else {
            introX = targetX;
        }
        if (Math.abs(introY - targetY) > speed) {
            introY += introY > targetY ? -speed : speed;
        } else {
            introY = targetY;
        }
        // The next waypoint is taken only after arrival on both axes. After the player target, 64
        // stops further updates and lets paintIntro open the curtains.
        if (introX == targetX && introY == targetY) {
            introStep = (byte) (introStep < last ? introStep + 2 : 64);
        }
    }

    /**
     * Starts a dialog when the player stands near an unread trigger object: within one tile
     * vertically, with the hitbox inside three tiles on either side of the object's left edge.
     * Nothing is checked while Player2.state is 7.
     */
    public void checkDialogTriggers() {
        if (dialogTriggers != null) {
            if (Player2.state != 7) {
                int count = dialogTriggers.length;
                for (int i1 = 0; i1 < count; i1++) {
                    if (dialogTriggers[i1] != null) {
                        byte obj = dialogTriggers[i1][0];
                        byte objX = objects[obj][2];
                        byte objY = objects[obj][3];
                        int exitLength = objectBytes[exitInfo[0]].length;
                        byte exitX = objectBytes[exitInfo[0]][exitLength - 2];
                        // A trigger on the exit's row and within 4 columns of the exit waits until
                        // no boss is alive and the exit is unlocked.
                        if (objY != objectBytes[exitInfo[0]][exitLength - 1] || Math.abs(objX - exitX) >= 4 || !bossAlive && !exitLocked) {
                            int triggerX = objX * tileWidth;
                            int triggerY = objY * tileHeight;
                            int playerX = Player2.posX >> 8;
                            int playerY = Player2.posY >> 8;
                            if (playerY <= triggerY + tileHeight && playerY >= triggerY - tileHeight
                                    && playerX + Player2.hitbox[0] < triggerX + 3 * tileWidth
                                    && playerX + Player2.hitbox[2] > triggerX - 3 * tileWidth) {
                                dialogIndex = (byte) i1;
                                state = 5;
                                // The trigger's parameter count is used as the number of strings,
                                // so that many of the object's strings become the dialog text.
                                byte lineCount = dialogTriggers[dialogIndex][1];
                                String[] lines = new String[lineCount];
                                System.arraycopy(objectStrings[obj], 0, lines, 0, lineCount);
                                // Pages hold at most two wrapped lines, 162 pixels wide, to fit
                                // the box that paintDialog draws.
                                dialogLines = wrapLines(lines, 2, 162, MenuScreen.font);
                                return;
                            }
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Only called in state 0. After 20 ticks the player is rebuilt and play resumes; boxImage is
     * dropped so the next box is rebuilt at its own size.
     */
    public void checkRestart() throws Throwable {
        if (ticks >= 20) {
            state = 4;
            boxImage = null;
            restart();
        }
    }

    /**
     * Moves the platforms, carries a riding player and snaps a landing player onto a platform. An
     * idle platform starts only when the player comes near, moves one pixel a frame to its end
     * tile, comes back, and parks again at its start.
     */
    public void updatePlatforms() {
        if (platforms != null) {
            if (Player2.hitbox != null) {
                int playerX = Player2.posX >> 8;
                int playerY = Player2.posY >> 8;
                // feet is the bottom 8 pixels of the player's hitbox; landing and walking off are
                // tested against it alone.
                int[] feet = new int[4];
                feet[0] = playerX + Player2.hitbox[0];
                feet[1] = playerY + Player2.hitbox[3] - 8;
                feet[2] = playerX + Player2.hitbox[2];
                feet[3] = playerY + Player2.hitbox[3];
                int count = platforms.length;
                for (int i1 = 0; i1 < count; i1++) {
                    short obj = platforms[i1][0];
                    short platX = platforms[i1][2];
                    short platY = platforms[i1][3];
                    // The platform's byte parameters are the axis (0 horizontal, anything else
                    // vertical), then the end column and end row in tiles.
                    byte axis = objectBytes[obj][objects[obj][7]];
                    byte endX = objectBytes[obj][objects[obj][9]];
                    byte endY = objectBytes[obj][objects[obj][11]];
                    byte startX = objects[obj][2];
                    byte startY = objects[obj][3];
                    // The sprite is centered in a span three tiles wide and bottom-aligned in its
                    // tile; for example, tile width 16 and platform width 32 give left = platX +
                    // 8.
                    int left = platX + (tileWidth * 3 - this.platformWidth) / 2;
                    int top = platY + (tileHeight - this.platformHeight);
                    int[] box = {left, top, left + this.platformWidth, top + this.platformHeight};
                    // Carrying uses the step stored on the previous frame, applied before this
                    // platform moves further down the loop.
                    if (ridingPlatform == obj && platformState == -2) {
                        if (Player2.state == 7) {
                            platformState = -3;
                            continue;
                        }
                        // Walking off either end ends the ride. On a horizontal platform the
                        // player is first nudged platformHeight / 8 pixels in the facing
                        // direction; for example, height 16 while facing left gives -2 pixels.
                        if (feet[0] > box[2] || feet[2] < box[0]) {
                            platformState = -3;
                            if (axis == 0) {
                                Player2.posX = Player2.posX + (this.platformHeight / (Player2.facingLeft ? -8 : 8) << 8);
                            }
                            this.player.startFall(playerY);
                            continue;
                        }
                        if (axis == 0) {
                            Player2.posX += platformDx << 8;
                        } else {
                            Player2.posY += platformDy << 8;
                        }
                    }
                    // An idle platform activates when the player's row and feet column fall inside
                    // a window around its path. For a horizontal platform that means rows startY -
                    // 1 to startY + 2 and columns strictly between min - 5 and max + 8.
                    short active = platforms[i1][1];
                    if (active == 0) {
                        if (axis == 0) {
                            if (playerY / tileHeight > startY + 2 || playerY / tileHeight < startY - 1) {
                                continue;
                            }
                            int min = Math.min(startX, endX);
                            int max = Math.max(startX, endX);
                            if (feet[0] / tileWidth < max + 8 && feet[0] / tileWidth > min - 5) {
                                active = 1;
                            }
                        } else {
                            int min = Math.min(startY, endY);
                            int max = Math.max(startY, endY);
                            if (playerY / tileHeight < min - 2 || playerY / tileHeight > max + 2) {
                                continue;
                            }
                            if (feet[0] / tileWidth < startX + 11 && feet[0] / tileWidth > startX - 8) {
                                active = 1;
                            }
                        }
                        platforms[i1][1] = active;
                    }
                    if (active != 0) {
                        // Landing is only possible while platformState is -1, and the platform
                        // does not move on the frame of a landing.
                        if (platformState == -1 && rectsOverlap(feet, box)) {
                            // the player lands on this platform
                            platformState = -4;
                            Player2.jumpTarget = null;
                            ridingPlatform = (byte) obj;
                            Player2.velocityY = 0;
                            Player2.velocityX = 0;
                            Player2.posY = platY << 8;
                            // Shift binds more loosely than minus, so the whole difference is
                            // converted to fixed point. The player hugs the right edge when the
                            // feet start within a tile of it, otherwise the left edge likewise,
                            // otherwise the middle. With hitbox -6..6 and width 32, space is 26
                            // and posX becomes left + 16, the center.
                            if (Math.abs(box[2] - feet[0]) < tileWidth) {
                                Player2.posX = box[2] - Player2.hitbox[2] << 8;
                            } else if (Math.abs(feet[2] - box[0]) < tileWidth) {
                                Player2.posX = box[0] - Player2.hitbox[0] << 8;
                            } else {
                                int space = this.platformWidth - Player2.hitbox[2];
                                Player2.posX = left + (space - Player2.hitbox[0]) / 2 << 8;
                            }
                            // jumpFlag records whether the player was in state 7 at the moment of
                            // landing.
                            Player2.jumpFlag = (byte) (Player2.state == 7 ? 1 : 0);
                            Player2.airTime = 0;
                        } else {
                            byte direction = (byte) platforms[i1][4];
                            byte stepY;
                            byte stepX;
                            if (axis == 0) {
                                stepY = 0;
                                short next;
                                if (direction == 0) {
                                    stepX = (byte) (endX > startX ? 1 : -1);
                                    next = (short) (platX + stepX);
                                    // Steps are one pixel and positions start on tile multiples,
                                    // so this equality test meets the end exactly.
                                    if (next == endX * tileWidth) {
                                        direction = 1;
                                    }
                                } else {
                                    stepX = (byte) (endX > startX ? -1 : 1);
                                    next = (short) (platX + stepX);
                                    // Back at its start the platform stops and stays inactive
                                    // until the player comes near again.
                                    if (next == startX * tileWidth) {
                                        direction = 0;
                                        active = 0;
                                    }
                                }
                                platforms[i1][2] = next;
                            } else {
                                stepX = 0;
                                short next;
                                if (direction == 0) {
                                    stepY = (byte) (endY > startY ? 1 : -1);
                                    next = (short) (platY + stepY);
                                    if (next == endY * tileHeight) {
                                        direction = 1;
                                    }
                                } else {
                                    stepY = (byte) (endY > startY ? -1 : 1);
                                    next = (short) (platY + stepY);
                                    if (next == startY * tileHeight) {
                                        direction = 0;
                                        active = 0;
                                    }
                                }
                                platforms[i1][3] = next;
                            }
                            // Only the ridden platform records its step, for carrying on the next
                            // frame.
                            if (ridingPlatform == obj) {
                                platformDx = stepX;
                                platformDy = stepY;
                            }
                            platforms[i1][4] = (short) direction;
                            platforms[i1][1] = active;
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Items are picked up by hitting them with an attack while Player2.state is 10 or 11. The gain
     * is maxHealth × (kind + 1) / 3, capped at maxHealth. Example: maxHealth 300 and kind 1 give +200.
     */
    public void checkItems() {
        if (items != null) {
            if (Player2.attackBox != null) {
                if (Player2.state >= 10) {
                    if (Player2.state <= 11) {
                        int count = items.length;
                        for (int i1 = 0; i1 < count; i1++) {
                            // Items still cooling down (byte 4 not 0) are skipped. The hit box is
                            // centered horizontally in the item's tile and bottom-aligned.
                            if (items[i1][4] == 0) {
                                byte itemWidth = (byte) itemSprite.getFrameWidth(items[i1][1]);
                                byte itemHeight = (byte) itemSprite.getFrameHeight(items[i1][1]);
                                int playerX = Player2.posX >> 8;
                                int playerY = Player2.posY >> 8;
                                int itemX = items[i1][2] * tileWidth + (tileWidth - itemWidth) / 2;
                                int itemY = items[i1][3] * tileHeight + (tileHeight - itemHeight);
                                int[] attack = new int[4];
                                attack[0] = playerX + Player2.attackBox[0];
                                attack[1] = playerY + Player2.attackBox[1];
                                attack[2] = playerX + Player2.attackBox[2];
                                attack[3] = playerY + Player2.attackBox[3];
                                if (rectsOverlap(attack, new int[]{itemX, itemY, itemX + itemWidth, itemY + itemHeight})) {
                                    Player2.health = (short) (Player2.health + Player2.maxHealth * (items[i1][1] + 1) / 3);
                                    if (Player2.health > Player2.maxHealth) {
                                        Player2.health = Player2.maxHealth;
                                    }
                                    // 64 hides the item. updateRespawns lowers it by one every 16
                                    // ticks, so the item comes back after 1024 ticks.
                                    items[i1][4] = 64;
                                }
                            }
                        }
                        return;
                    }
                }
            }
        }
    }

    /**
     * Checked only on Player2.hitCooldown 8. Byte 2 of a trap turns 1 while the player is within its
     * range of tiles horizontally and one tile vertically, and paintTraps then draws frame 1.
     * Touching the trap then costs 25 for kind 4 and 40 for kind 5.
     */
    public void checkTraps() {
        if (traps != null) {
            if (Player2.hitCooldown == 8) {
                if (Player2.hitbox != null) {
                    int playerX = Player2.posX >> 8;
                    int playerY = Player2.posY >> 8;
                    int count = traps.length;
                    for (int i1 = 0; i1 < count; i1++) {
                        byte obj = traps[i1][0];
                        byte kind = traps[i1][1];
                        int trapWidth = kind == 4 ? smallTrapSprite.getFrameWidth(0) : largeTrapSprite.getFrameWidth(0);
                        int trapHeight = kind == 4 ? smallTrapSprite.getFrameHeight(0) : largeTrapSprite.getFrameHeight(0);
                        int trapX = objects[obj][2] * tileWidth + (tileWidth - trapWidth) / 2;
                        int trapY = objects[obj][3] * tileHeight + (tileHeight - trapHeight);
                        // The range in tiles is the trap object's first byte parameter. Distance
                        // is measured from the hitbox's left edge to the trap sprite's left edge,
                        // so with 16-pixel tiles a range of 3 reaches 48 pixels.
                        byte range = objectBytes[obj][objects[obj][7]];
                        int distance = Math.abs(playerX + Player2.hitbox[0] - trapX);
                        traps[i1][2] = (byte) (distance <= range * tileWidth && playerY > trapY - tileHeight && playerY < trapY + tileHeight ? 1 : 0);
                        if (traps[i1][2] == 1) {
                            int[] body = new int[4];
                            body[0] = playerX + Player2.hitbox[0];
                            body[1] = playerY + Player2.hitbox[1];
                            body[2] = playerX + Player2.hitbox[2];
                            body[3] = playerY + Player2.hitbox[3];
                            if (rectsOverlap(new int[]{trapX, trapY, trapX + trapWidth, trapY + trapHeight}, body)) {
                                // pushType is set to -1 before takeDamage, whereas enemy hits in
                                // update choose 0 to 3.
                                this.player.pushType = -1;
                                Player2.takeDamage(traps[i1][1] == 4 ? 25 : 40);
                            }
                        }
                    }
                    return;
                }
            }
        }
    }

    /**
     * Drops per-part data before the next part loads. loadMap only assigns dialogTriggers, traps,
     * animObjects and platforms when the new map has at least one of each, so clearing them here
     * keeps the previous part's rows out. mapImage is nulled so paintMap renders the new tiles.
     */
    public void release() {
        hpBarSprite = null;
        itemSprite = null;
        platformSprite = null;
        animSprites = null;
        smallTrapSprite = null;
        largeTrapSprite = null;
        dialogTriggers = null;
        traps = null;
        animObjects = null;
        platforms = null;
        exitInfo = null;
        mapImage = null;
        player = null;
        enemies = null;
        enemySprites = null;
        System.gc();
    }

    /**
     * Clears the static tables filled by loadMap and loadStageInfo, the resource index, the loader
     * and the player's static boxes, so none of them outlive the stage.
     */
    public void releaseAll() {
        objects = null;
        objectBytes = null;
        objectShorts = null;
        objectInts = null;
        objectStrings = null;
        spawns = null;
        items = null;
        tileMarkers = null;
        exitInfo = null;
        tileInfo = null;
        tileMap = null;
        enemySprites = null;
        AudioManager.resourceNames = null;
        AudioManager.resourceOffsets = null;
        resources = null;
        Player2.hitbox = null;
        Player2.attackBox = null;
        Player2.jumpTarget = null;
        System.gc();
    }

    /**
     * frameTimer at -20 or below counts as killed, and killing an enemy with spawn byte 5 set to 1
     * unlocks the exit. Enemies with spawn byte 10 set to 2 are also dropped once off screen.
     * Removal waits until the enemy has no projectiles. A killed enemy's spawn gets 63 and maxHp, so
     * it returns at full health. One that left the screen is free again at once and keeps its
     * current hp.
     */
    private void removeDeadEnemies() {
        if (enemies == null) {
            return;
        }
        for (int i1 = 0; i1 < enemies.size(); i1++) {
            Npc npc = (Npc) enemies.elementAt(i1);
            // 1: killed, 2: left the screen
            int reason = 0;
            if (npc.frameTimer <= -20) {
                if (npc.npcData[5] == 1) {
                    exitLocked = false;
                }
                reason = 1;
            }
            // This is tested after the kill check, so an enemy that is both killed and off screen
            // counts as having left.
            if (npc.npcData[10] == 2 && isOffScreen(npc.posX >> 8, npc.posY >> 8, npc.bodyBox)) {
                reason = 2;
            }
            if (reason > 0 && (npc.projectiles == null || npc.projectiles.size() == 0)) {
                setSpawnState(npc, reason == 1 ? 63 : 0);
                spawnValues[npc.spawnIndex] = reason == 1 ? npc.maxHp : npc.hp;
                enemies.removeElementAt(i1);
                // Stepping back keeps the loop from skipping the element that shifted into this
                // slot.
                i1--;
            }
        }
    }

    /**
     * Draws back to front: map, items, traps, animated objects, platforms, enemies and player,
     * then the overlay for the current state.
     */
    public void paint(Graphics graphics) {
        paintMap(graphics, cameraX, cameraY);
        paintItems(graphics);
        paintTraps(graphics);
        paintAnimObjects(graphics);
        // The earlier painters leave a small clip behind; paintPlatforms sets none of its own, so
        // the clip is reset to the full 176 by 208 screen here.
        graphics.setClip(0, 0, 176, 208);
        paintPlatforms(graphics);
        int size = enemies.size();
        for (int i1 = 0; i1 < size; i1++) {
            ((Npc) enemies.elementAt(i1)).render(graphics);
        }
        player.draw(graphics);
        switch (state) {
            case 4:
                paintStatus(graphics);
                break;
            case 5:
                paintDialog(graphics);
                break;
            default:
                break;
        }
        // The intro, result and title painters each check state themselves and return when not
        // active.
        paintIntro(graphics);
        paintResult(graphics);
        paintStageTitle(graphics);
    }

    /**
     * Draws and animates the type-9 objects; objects off screen are neither drawn nor advanced.
     */
    public void paintAnimObjects(Graphics graphics) {
        if (animObjects == null) {
            return;
        }
        int count = animObjects.length;
        for (int i1 = 0; i1 < count; i1++) {
            byte frame = animObjects[i1][1];
            byte frameWidth = (byte) animSprites[i1].getFrameWidth(frame);
            byte frameHeight = (byte) animSprites[i1].getFrameHeight(frame);
            byte[] bounds = {0, 0, frameWidth, frameHeight};
            byte obj = animObjects[i1][0];
            int objX = objects[obj][2] * tileWidth;
            int objY = objects[obj][3] * tileHeight;
            if (!isOffScreen(objX, objY, bounds)) {
                byte frameCount = objectBytes[obj][objects[obj][9]];
                int screenX = objX - cameraX;
                int screenY = objY - cameraY;
                graphics.setClip(screenX, screenY, frameWidth, frameHeight);
                animSprites[i1].drawFrame(graphics, frame, screenX, screenY, false, false);
                // The frame advances every third tick and wraps once the stored frame has reached
                // the last one; a frame count of 4 gives 0, 1, 2, 3, 0.
                if (ticks % 3 == 0) {
                    frame++;
                }
                if (animObjects[i1][1] >= frameCount - 1) {
                    frame = 0;
                }
                animObjects[i1][1] = frame;
            }
        }
    }

    public void paintIntro(Graphics graphics) {
        if (state != 6) {
            return;
        }
        // The curtain bars close 4 pixels a frame up to 36 while introStep is 0, and open again
        // once it is 64; when they are fully open, play (state 4) begins.
        if (introStep == 0) {
            if (curtainHeight < 36) {
                curtainHeight += 4;
            }
        } else if (introStep == 64) {
            if (curtainHeight > 0) {
                curtainHeight -= 4;
            } else {
                state = 4;
            }
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, curtainHeight);
        graphics.fillRect(0, 208 - curtainHeight, 176, curtainHeight);
        int textX = 152;
        int textY = 191;
        graphics.setColor(16763904);
        graphics.drawString("跳过", textX, textY, Graphics.TOP | Graphics.LEFT);
    }

    private void paintBox(Graphics graphics, int x, int y, int width, int height, int borderColor, int fillColor) {
        // The image is built once and reused whatever size is asked for next. Callers that switch
        // between the 166x40 dialog box and the 166x60 result box must null boxImage first, as
        // handleKeys and checkRestart do.
        if (boxImage == null) {
            boxImage = Image.createImage(width, height);
            Graphics boxGraphics = boxImage.getGraphics();
            boxGraphics.setColor(fillColor);
            boxGraphics.fillRect(0, 0, width, height);
            boxGraphics.setColor(borderColor);
            boxGraphics.drawRect(0, 0, width - 1, height - 1);
            // Small marks in each corner, drawn in the border color.
            boxGraphics.drawLine(1, 2, 4, 2);
            boxGraphics.drawLine(2, 1, 2, 4);
            boxGraphics.drawLine(4, 1, 4, 2);
            boxGraphics.drawLine(1, 4, 2, 4);
            boxGraphics.drawLine(width - 2, 2, width - 5, 2);
            boxGraphics.drawLine(width - 3, 1, width - 3, 4);
            boxGraphics.drawLine(width - 5, 1, width - 5, 2);
            boxGraphics.drawLine(width - 2, 4, width - 3, 4);
            boxGraphics.drawLine(1, height - 3, 2, height - 3);
            boxGraphics.drawLine(2, height - 2, 2, height - 3);
            boxGraphics.drawLine(width - 2, height - 3, width - 3, height - 3);
            boxGraphics.drawLine(width - 3, height - 2, width - 3, height - 3);
        }
        graphics.setClip(x, y, width, height);
        graphics.drawImage(boxImage, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void paintDialog(Graphics graphics) {
        if (dialogTriggers[dialogIndex] == null) {
            return;
        }
        int boxHeight = 40;
        int boxY = 208 - boxHeight - 5;
        int boxX = 5;
        paintBox(graphics, boxX, boxY, 166, boxHeight, 16724991, 6684825);
        // A page can hold two wrapped lines joined together; wrapping it again at 162 pixels
        // splits them so they can be drawn 16 pixels apart.
        String[] lines = MenuScreen.wrapText(dialogLines[dialogPage], MenuScreen.font, 162);
        graphics.setColor(16763904);
        // With a 40-pixel box at y 163, the text starts at y 169.
        int textY = boxY + (boxHeight - 24 - 4) / 2;
        int count = lines.length;
        for (int i1 = 0; i1 < count; i1++) {
            graphics.drawString(lines[i1], boxX + 3, textY + i1 * 16, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setColor(65382);
        int arrowX = boxX + 157;
        // A small downward triangle at the box's right that moves between y 196 and 197 depending
        // on ticks.
        int arrowY = 208 - (ticks % 3 == 0 ? 12 : 11);
        graphics.drawLine(arrowX, arrowY, arrowX + 6, arrowY);
        graphics.drawLine(arrowX, arrowY, arrowX + 3, arrowY + 3);
        graphics.drawLine(arrowX + 6, arrowY, arrowX + 3, arrowY + 3);
    }

    public void paintPlatforms(Graphics graphics) {
        if (platforms == null) {
            return;
        }
        byte[] bounds = {0, 0, platformWidth, platformHeight};
        int count = platforms.length;
        for (int i1 = 0; i1 < count; i1++) {
            // This uses the same centering as updatePlatforms, so the drawn platform matches its
            // landing box.
            int platX = platforms[i1][2] + (tileWidth * 3 - platformWidth) / 2;
            int platY = platforms[i1][3] + (tileHeight - platformHeight);
            if (!isOffScreen(platX, platY, bounds)) {
                int screenX = platX - cameraX;
                int screenY = platY - cameraY;
                platformSprite.drawFrame(graphics, 0, screenX, screenY, false, false);
            }
        }
    }

    public void paintStatus(Graphics graphics) {
        int x = 5;
        int y = 5;
        hpBarSprite.drawFrame(graphics, 0, x, y, false, false);
        graphics.setColor(16711680);
        // Bar lengths scale to 70 and 67 pixels; for example, health 150 of 300 gives 35.
        graphics.fillRect(22 + x, 3 + y, 70 * Player2.health / Player2.maxHealth, 2);
        graphics.setColor(39423);
        graphics.fillRect(25 + x, 7 + y, 67 * Player2.energy / Player2.maxEnergy, 2);
    }

    public void paintResult(Graphics graphics) {
        // Shown for states 0 to 2 with the matching row of resultMessages, inside a box placed at
        // (5, 74).
        if (state > 2) {
            return;
        }
        int boxWidth = 166;
        int boxHeight = 60;
        paintBox(graphics, (176 - boxWidth) / 2, (208 - boxHeight) / 2, boxWidth, boxHeight, 13382451, 6684672);
        graphics.setColor(16763904);
        String[] message = resultMessages[state];
        // Text width is assumed to be 12 pixels per character when centering.
        int textWidth = 12 * message[0].length();
        int textHeight = 28;
        int textX = (176 - textWidth) / 2;
        int textY = (208 - textHeight) / 2;
        graphics.drawString(message[0], textX, textY, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(message[1], textX, textY + 12 + 4, Graphics.TOP | Graphics.LEFT);
    }

    public void paintItems(Graphics graphics) {
        if (items == null) {
            return;
        }
        int count = items.length;
        for (int i1 = 0; i1 < count; i1++) {
            if (items[i1][4] == 0) {
                byte frame = items[i1][1];
                byte[] bounds = {0, 0, (byte) itemSprite.getFrameWidth(frame), (byte) itemSprite.getFrameHeight(frame)};
                // Centers the sprite on its tile in both directions; a 20-pixel sprite on 16-pixel
                // tiles starts 2 pixels left of the tile.
                int itemX = items[i1][2] * tileWidth - (bounds[2] - tileWidth) / 2;
                int itemY = items[i1][3] * tileHeight - (bounds[3] - tileHeight) / 2;
                if (!isOffScreen(itemX, itemY, bounds)) {
                    int screenX = itemX - cameraX;
                    int screenY = itemY - cameraY;
                    graphics.setClip(screenX, screenY, bounds[2], bounds[3]);
                    itemSprite.drawFrame(graphics, frame, screenX, screenY, false, false);
                }
            }
        }
    }

    /**
     * The whole map is rendered once into an image of the map's size and then blitted at minus the
     * camera offset; release nulls it so the next part is rendered again.
     */
    public void paintMap(Graphics graphics, int x, int y) {
        if (mapImage == null) {
            int width = tileMap[0].length * tileWidth;
            int height = tileMap.length * tileHeight;
            mapImage = Image.createImage(width, height);
            paintTiles(mapImage.getGraphics(), 0, 0, 0, 0, width, height);
        }
        graphics.drawImage(mapImage, -x, -y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the map area from (sourceX, sourceY) to (endX, endY), in map pixels, at (x, y) on the
     * target. Drawing starts inside the first tile by the remainder; with 16-pixel tiles, sourceX
     * 40 starts at column 2, 8 pixels left of x. The last column and row are clamped to the map.
     */
    public void paintTiles(Graphics graphics, int x, int y, int sourceX, int sourceY, int endX, int endY) {
        int offsetX = sourceX % tileWidth;
        int offsetY = sourceY % tileHeight;
        int firstColumn = sourceX / tileWidth;
        int firstRow = sourceY / tileHeight;
        int lastColumn = Math.min(endX / tileWidth, tileMap[0].length - 1);
        int lastRow = Math.min(endY / tileHeight, tileMap.length - 1);
        int drawY = y - offsetY;
        for (int row = firstRow; row <= lastRow; row++) {
            int drawX = x - offsetX;
            for (int column = firstColumn; column <= lastColumn; column++) {
                graphics.setClip(drawX, drawY, tileWidth, tileHeight);
                byte[] info = getTileInfo(column, row);
                // The first tile outside the map ends the whole drawing, not just the current row.
                if (info == null) {
                    return;
                }
                boolean flipX = false;
                boolean flipY = false;
                if (info[2] != 0) {
                    flipX = true;
                }
                if (info[3] != 0) {
                    flipY = true;
                }
                tileSprite.drawFrame(graphics, info[0] & 0xff, drawX, drawY, flipX, flipY);
                drawX += tileWidth;
            }
            drawY += tileHeight;
        }
    }

    public void paintStageTitle(Graphics graphics) {
        if (state != 3) {
            return;
        }
        graphics.setColor(0);
        int barHeight = 36;
        int barY = 104;
        // Both bars widen by 3 tiles a frame before tick 40 and shrink after it, capped at the
        // 176-pixel screen width. The lower bar grows from the left at y 104, and the upper bar
        // grows from the right just above it.
        bannerLeft = Math.min(bannerLeft + tileWidth * (ticks < 40 ? 3 : -3), 176);
        graphics.fillRect(0, barY, bannerLeft, barHeight);
        int topBarY = barY - barHeight;
        bannerRight = Math.min(bannerRight + tileWidth * (ticks < 40 ? 3 : -3), 176);
        graphics.fillRect(176 - bannerRight, topBarY, bannerRight, barHeight);
        // The stage number line shows from tick 8 to tick 36, and the stage name from tick 12.
        if (ticks >= 8 && ticks <= 36) {
            graphics.setColor(16763904);
            int textWidth = 36;
            int textHeight = 28;
            int textX = (176 - textWidth) / 2;
            int textY = (208 - textHeight) / 2;
            StringBuffer buffer = new StringBuffer().append("第 ");
            // GameScreen.stage counts from zero, so one is added for display.
            graphics.drawString(buffer.append(GameScreen.stage + 1).append(" 关").toString(), textX, textY, Graphics.TOP | Graphics.LEFT);
            if (ticks < 12) {
                return;
            }
            int nameX = (176 - stageName.length() * 12) / 2;
            graphics.drawString(stageName, nameX, textY + 12 + 4, Graphics.TOP | Graphics.LEFT);
            return;
        }
    }

    public void paintTraps(Graphics graphics) {
        if (traps == null) {
            return;
        }
        int count = traps.length;
        for (int i1 = 0; i1 < count; i1++) {
            byte kind = traps[i1][1];
            byte[] bounds = {0, 0, (byte) (kind == 4 ? smallTrapSprite.getFrameWidth(0) : largeTrapSprite.getFrameWidth(0)), (byte) (kind == 4 ? smallTrapSprite.getFrameHeight(0) : largeTrapSprite.getFrameHeight(0))};
            byte obj = traps[i1][0];
            int trapX = objects[obj][2] * tileWidth + (tileWidth - bounds[2]) / 2;
            int trapY = objects[obj][3] * tileHeight + (tileHeight - bounds[3]);
            if (!isOffScreen(trapX, trapY, bounds)) {
                int screenX = trapX - cameraX;
                int screenY = trapY - cameraY;
                SpriteSheet sprite = kind == 4 ? smallTrapSprite : largeTrapSprite;
                graphics.setClip(screenX, screenY, bounds[2], bounds[3]);
                sprite.drawFrame(graphics, traps[i1][2] == 1 ? 1 : 0, screenX, screenY, false, false);
            }
        }
    }

    /**
     * Runs one frame: state 0 waits for the restart, state 4 runs play and state 6 the intro. The
     * camera follows in every state, and the result and title states advance their timers.
     */
    public void update() throws Throwable {
        if (state == 0) {
            checkRestart();
        }
        handleKeys();
        if (state == 4) {
            // Platforms run before the player so the carry step is applied before player.update().
            updatePlatforms();
            this.player.update();
            // Spawning runs before removal and before the enemy loop, so a new enemy is updated on
            // the frame it appears.
            spawnEnemies();
            removeDeadEnemies();
            // Rebuilt every frame from enemies whose byte 10 is 1 and whose state is not 3;
            // checkDialogTriggers and checkExit read it after the loop.
            bossAlive = false;
            int size = enemies.size();
            for (int i1 = 0; i1 < size; i1++) {
                Npc npc = (Npc) enemies.elementAt(i1);
                npc.update();
                npc.updateProjectiles();
                if (npc.state != 3) {
                    if (npc.npcData[10] == 1) {
                        bossAlive = true;
                    }
                    if (playerHitsEnemy(npc, this.player)) {
                        npc.takeDamage();
                    }
                    // Blocking is skipped in player states 10 to 14, the range in which
                    // playerHitsEnemy counts hits. A collision undoes this frame's horizontal move
                    // and stops it.
                    if (Player2.state < 10 || Player2.state > 14) {
                        if (bodiesCollide(npc, this.player)) {
                            Player2.jumpTarget = null;
                            Player2.posX = Player2.posX - Player2.velocityX;
                            Player2.velocityX = 0;
                        }
                    }
                    if (enemyHitsPlayer(npc, this.player)) {
                        // In states 8, 6 and 9 only fallPending is set. Other states except 1 and 17
                        // choose pushType 0 for a light or 2 for a heavy attack, plus one when the
                        // enemy is in state 4. Damage is applied in every case.
                        if (Player2.state == 8 || Player2.state == 6 || Player2.state == 9) {
                            this.player.fallPending = true;
                        } else if (Player2.state != 1 && Player2.state != 17) {
                            this.player.pushType = (byte) (npc.facingRight ? 0 : 2);
                            if (npc.state == 4) {
                                this.player.pushType++;
                            }
                        }
                        int damage = npc.getHitDamage();
                        // Hits while the enemy is in state 4 deal half again as much; 20 becomes
                        // 30.
                        if (npc.state == 4) {
                            damage = damage * 3 / 2;
                        }
                        Player2.takeDamage(damage);
                    }
                }
            }
            checkDialogTriggers();
            checkTraps();
            checkItems();
            checkPlayerDeath();
            // checkExit can release the part's dialog, trap, platform and sprite data, so it runs
            // after the checks that read them.
            checkExit();
            updateRespawns();
        }
        if (state == 6) {
            updateIntro();
        }
        updateCamera();
        if (state == 1 || state == 2) {
            updateResult();
        }
        if (state == 3) {
            updateStageTitle();
        }
        // Counted in every state, after all the timers have been tested.
        ticks++;
    }

    /**
     * Linear search that returns the first marker at that tile, or null when there is none.
     */
    public static byte[] findMarker(int x, int y) {
        if (tileMarkers == null) {
            return null;
        }
        for (byte index = 0; index < tileMarkers.length; index++) {
            if (tileMarkers[index][0] == x && tileMarkers[index][1] == y) {
                return tileMarkers[index];
            }
        }
        return null;
    }

    public static int getTile(int column, int row) {
        // Read as an unsigned value so ids 128 to 255 index tileInfo; there is no bounds check
        // here, while getTileInfo adds one.
        return tileMap[row][column] & 0xff;
    }

    public static byte[] getTileInfo(int column, int row) {
        if (row >= 0 && column >= 0 && row < tileMap.length && column < tileMap[0].length) {
            return tileInfo[getTile(column, row)];
        }
        return null;
    }

    public boolean playerHitsEnemy(Npc npc, Player2 attacker) {
        // Counts only in player states 10 to 14, and only while npc.flashTimer is at least 8.
        if (Player2.attackBox != null && npc.bodyBox != null && npc.flashTimer >= 8 && Player2.state >= 10 && Player2.state <= 14) {
            int playerX = Player2.posX >> 8;
            int playerY = Player2.posY >> 8;
            int enemyX = npc.posX >> 8;
            int enemyY = npc.posY >> 8;
            return rectsOverlap(new int[]{playerX + Player2.attackBox[0], playerY + Player2.attackBox[1], playerX + Player2.attackBox[2], playerY + Player2.attackBox[3]},
                    new int[]{enemyX + npc.bodyBox[0], enemyY + npc.bodyBox[1], enemyX + npc.bodyBox[2], enemyY + npc.bodyBox[3]});
        }
        return false;
    }

    public void checkPlayerDeath() {
        // Once the player's frameTimer reaches -20, state 0 starts the 20-tick wait in
        // checkRestart.
        if (player.frameTimer <= -20) {
            state = 0;
            ticks = 0;
        }
    }

    public boolean bodiesCollide(Npc npc, Player2 target) {
        if (npc.bodyBox != null && Player2.hitbox != null) {
            int enemyX = npc.posX >> 8;
            int enemyY = npc.posY >> 8;
            int playerX = Player2.posX >> 8;
            int playerY = Player2.posY >> 8;
            int[] enemyBody = {enemyX + npc.bodyBox[0], enemyY + npc.bodyBox[1], enemyX + npc.bodyBox[2], enemyY + npc.bodyBox[3]};
            int[] playerBody = {playerX + Player2.hitbox[0], playerY + Player2.hitbox[1], playerX + Player2.hitbox[2], playerY + Player2.hitbox[3]};
            // only while the player faces the enemy
            if (playerBody[0] > enemyBody[0] && Player2.facingLeft || playerBody[0] < enemyBody[0] && !Player2.facingLeft) {
                return rectsOverlap(enemyBody, playerBody);
            }
            return false;
        }
        return false;
    }

    // rectangles are {left, top, right, bottom}
    public static boolean rectsOverlap(int[] first, int[] second) {
        // The first part rejects boxes with no horizontal overlap, the second part boxes wholly
        // above or below each other. Touching edges count: {0,0,10,10} and {10,5,20,15} overlap,
        // while {0,0,10,10} and {11,0,20,10} do not.
        if (((second[2] <= first[0] ? 1 : 0) & (second[0] >= first[2] ? 1 : 0)) == 0
                && ((second[2] >= first[0] ? 1 : 0) & (second[0] <= first[2] ? 1 : 0)) == 0
                || (second[3] > first[1] || second[1] < first[3]) && (second[3] < first[1] || second[1] > first[3])) {
            return false;
        }
        return true;
    }

    /**
     * Loads one part of the current stage and starts its intro. loadMap fills the spawns, items,
     * traps and platforms that loadEnemySprites and loadSprites read, and all of them need the
     * tile size from loadStageInfo.
     */
    public void initStage() throws Throwable {
        // After a finished load (100) the bar restarts at 0; after load() has reached 8 it jumps
        // to 15.
        loadProgress = loadProgress == 100 ? 0 : 15;
        loadMap(subLevel);
        loadProgress += 7;
        loadEnemySprites();
        loadSprites();
        loadProgress = 95;
        this.player = new Player2();
        loadProgress = 98;
        enemies = new Vector();
        introStep = 0;
        state = 6;
        // The intro point starts at the new player's position, so resetCamera first frames the
        // player there.
        introX = Player2.posX >> 8;
        introY = Player2.posY >> 8;
        loadProgress = 99;
        resetCamera();
        platformState = -1;
        // The last part of every stage except the first starts with the exit locked, until
        // removeDeadEnemies sees an enemy with byte 5 set to 1 killed.
        exitLocked = GameScreen.stage != 0 && subLevel == subLevelCount - 1;
        loadProgress = 100;
    }

    /**
     * A full stage load: the resource index, then the stage info with tile size and part count,
     * then the current part.
     */
    public void load() throws Throwable {
        loadProgress = 0;
        resources.loadPackageIndex();
        loadProgress = 8;
        loadStageInfo(GameScreen.stage);
        initStage();
    }

    /**
     * Any of three key bits confirms. In a dialog it turns the page; past the last page the
     * trigger is cleared, the box image is dropped, and the game goes to the stage title on part 0
     * or straight to play otherwise. During the intro it jumps introStep to the player target,
     * which the 20-pixel speed then reaches quickly.
     */
    public void handleKeys() {
        if (GameMIDlet.gameScreen.isKeyPressed(67108864L) || GameMIDlet.gameScreen.isKeyPressed(4398046511104L) || GameMIDlet.gameScreen.isKeyPressed(17592186044416L)) {
            if (state == 5) {
                dialogPage++;
                if (dialogPage >= dialogLines.length) {
                    state = subLevel == 0 ? (byte) 3 : (byte) 4;
                    dialogTriggers[dialogIndex] = null;
                    dialogLines = null;
                    boxImage = null;
                    dialogPage = 0;
                    ticks = 0;
                }
            }
            if (state == 6) {
                introStep = (byte) (objectBytes[exitInfo[0]].length - 1);
            }
        }
    }

    public void loadEnemySprites() throws Throwable {
        if (enemySprites == null) {
            enemySprites = new SpriteSheet[14];
        }
        // Spreads what remains up to 90 over the sprite loads as four steps per enemy kind of the
        // stage plus three; for example, progress 22 with 5 kinds gives 68 / 23 = 2 per step.
        int remaining = 90 - loadProgress;
        progressStep = remaining / (Npc.statTable[GameScreen.stage].length * 4 + 3);
        // Type 0 is always loaded; loadEnemySprite skips types that are repeated across spawns.
        loadEnemySprite(0);
        int count = spawns.length;
        for (int i1 = 0; i1 < count; i1++) {
            loadEnemySprite(spawns[i1][1]);
        }
    }

    /**
     * Reads "map_<stage>_<part>.m": width and height in tiles, two skipped bytes, run-length coded
     * tiles, then objects, spawns, items and tile markers, in that order.
     */
    public void loadMap(int part) throws Throwable {
        StringBuffer buffer = new StringBuffer().append("map_");
        DataInputStream stream = new DataInputStream(resources.getResourceStream(buffer.append(GameScreen.stage).append("_").append(part).append(".m")
                .toString()));
        int width = stream.readByte() & 0xff;
        tileMap = new byte[stream.readByte() & 0xff][width];
        stream.skip(2L);
        int packedLength = 0xFFFF & stream.readShort();
        ByteArrayOutputStream unpacked = new ByteArrayOutputStream();
        // run-length coded: a byte of 208 or more repeats the next byte (value - 205) times
        for (int i1 = 0; i1 < packedLength; i1++) {
            int value = stream.readByte() & 0xff;
            int repeat = 1;
            if (value >= 208) {
                repeat = value - 205;
                // The loop counts packed bytes, so a run uses two of them; for example, 210
                // followed by 7 writes 7 five times.
                i1++;
                value = stream.readByte();
            }
            for (int i2 = 0; i2 < repeat; i2++) {
                unpacked.write(value);
            }
        }
        byte[] tiles = unpacked.toByteArray();
        for (int row = 0; row < tileMap.length; row++) {
            for (int column = 0; column < width; column++) {
                tileMap[row][column] = tiles[row * width + column];
            }
        }
        byte objectCount = stream.readByte();
        objects = new byte[objectCount][];
        objectBytes = new byte[objectCount][];
        objectShorts = new short[objectCount][];
        objectInts = new int[objectCount][];
        objectStrings = new String[objectCount][];
        // These buffers hold at most 16 objects of each kind, so a map with more fails with an
        // index error.
        byte[][] dialogBuffer = new byte[16][2];
        byte[][] trapBuffer = new byte[16][3];
        byte[][] animBuffer = new byte[16][2];
        short[][] platformBuffer = new short[16][5];
        int dialogCount = 0;
        int trapCount = 0;
        int animCount = 0;
        int platformCount = 0;
        for (byte obj = 0; obj < objectCount; obj++) {
            byte id = stream.readByte();
            byte type = stream.readByte();
            byte objX = stream.readByte();
            byte objY = stream.readByte();
            // Read as a short but kept as its low byte.
            byte extra = (byte) stream.readShort();
            int paramCount = stream.readByte() & 0xff;
            objects[obj] = new byte[6 + paramCount * 2];
            objects[obj][0] = id;
            objects[obj][1] = type;
            objects[obj][2] = objX;
            objects[obj][3] = objY;
            objects[obj][4] = extra;
            objects[obj][5] = (byte) paramCount;
            // types: 0 exit, 2 dialog, 4 and 5 traps, 9 animated object, 10 moving platform
            if (type == 0) {
                // Only the last exit object in the file is kept.
                exitInfo = new byte[3];
                exitInfo[0] = obj;
                exitInfo[1] = objX;
                exitInfo[2] = objY;
            } else if (type == 2) {
                dialogBuffer[dialogCount][0] = obj;
                dialogBuffer[dialogCount][1] = (byte) paramCount;
                dialogCount++;
            } else if (type != 4 && type != 5) {
                if (type == 9) {
                    animBuffer[animCount][0] = obj;
                    animCount++;
                } else if (type == 10) {
                    platformBuffer[platformCount][0] = (short) obj;
                    // Platforms start at their tile's pixel position, which needs tileWidth and
                    // tileHeight from loadStageInfo.
                    platformBuffer[platformCount][2] = (short) (objX * tileWidth);
                    platformBuffer[platformCount][3] = (short) (objY * tileHeight);
                    platformCount++;
                }
            } else {
                trapBuffer[trapCount][0] = obj;
                trapBuffer[trapCount][1] = type;
                trapCount++;
            }
            byte byteCount = 0;
            byte shortCount = 0;
            byte intCount = 0;
            byte stringCount = 0;
            // Each object can hold at most 64 values of each kind.
            byte[] bytes = new byte[64];
            short[] shorts = new short[64];
            int[] ints = new int[64];
            String[] strings = new String[64];
            int paramBytes = 2 * paramCount;
            // each parameter is a kind byte followed by its index in the matching value table
            for (int i1 = 0; i1 < paramBytes; i1 += 2) {
                byte kind = stream.readByte();
                objects[obj][6 + i1] = kind;
                if (kind == 0) {
                    bytes[byteCount] = stream.readByte();
                    objects[obj][6 + i1 + 1] = byteCount;
                    byteCount++;
                } else if (kind == 1) {
                    shorts[shortCount] = stream.readShort();
                    objects[obj][6 + i1 + 1] = shortCount;
                    shortCount++;
                } else if (kind == 2) {
                    ints[intCount] = stream.readInt();
                    objects[obj][6 + i1 + 1] = intCount;
                    intCount++;
                } else if (kind == 3) {
                    strings[stringCount] = stream.readUTF();
                    objects[obj][6 + i1 + 1] = stringCount;
                    stringCount++;
                }
            }
            // Tables are created only for kinds that are present, so an object with no byte
            // parameters has a null objectBytes row.
            if (byteCount != 0) {
                objectBytes[obj] = new byte[byteCount];
                System.arraycopy(bytes, 0, objectBytes[obj], 0, byteCount);
            }
            if (shortCount != 0) {
                objectShorts[obj] = new short[shortCount];
                System.arraycopy(shorts, 0, objectShorts[obj], 0, shortCount);
            }
            if (intCount != 0) {
                objectInts[obj] = new int[intCount];
                System.arraycopy(ints, 0, objectInts[obj], 0, intCount);
            }
            if (stringCount != 0) {
                objectStrings[obj] = new String[stringCount];
                System.arraycopy(strings, 0, objectStrings[obj], 0, stringCount);
            }
        }
        if (dialogCount > 0) {
            dialogTriggers = new byte[dialogCount][2];
            System.arraycopy(dialogBuffer, 0, dialogTriggers, 0, dialogCount);
        }
        if (trapCount > 0) {
            traps = new byte[trapCount][3];
            System.arraycopy(trapBuffer, 0, traps, 0, trapCount);
        }
        if (animCount > 0) {
            animObjects = new byte[animCount][2];
            System.arraycopy(animBuffer, 0, animObjects, 0, animCount);
        }
        if (platformCount > 0) {
            platforms = new short[platformCount][5];
            System.arraycopy(platformBuffer, 0, platforms, 0, platformCount);
        }
        int spawnCount = stream.readByte() & 0xff;
        spawns = new byte[spawnCount][8];
        spawnValues = new short[spawnCount];
        for (int i1 = 0; i1 < spawnCount; i1++) {
            // Seven bytes come from the file; byte 7 is the state kept while the game runs, and it
            // starts free.
            stream.read(spawns[i1], 0, spawns[i1].length - 1);
            spawns[i1][7] = 0;
            // Npc.findKindIndex maps the spawn's type byte to a row of the stage's stat table.
            spawnValues[i1] = Npc.statTable[GameScreen.stage][Npc.findKindIndex(spawns[i1][1])][5];
        }
        int itemCount = stream.readByte() & 0xff;
        if (itemCount != 0) {
            // Byte 4 is the cooldown and starts at 0, meaning the item is available.
            items = new byte[itemCount][5];
            for (int i1 = 0; i1 < itemCount; i1++) {
                for (int i2 = 0; i2 < 4; i2++) {
                    items[i1][i2] = stream.readByte();
                }
            }
        } else {
            // items is static, so it is cleared here or it would keep the previous part's items.
            items = null;
        }
        int markerCount = stream.readByte() & 0xff;
        tileMarkers = new byte[markerCount][4];
        for (int i1 = 0; i1 < markerCount; i1++) {
            stream.read(tileMarkers[i1]);
        }
    }

    /**
     * Follows a chain of resources: "<type>.ani" gives an animation id, "<id>.ico" an icon id, and
     * "<icon>.s" frame data whose first two bytes are the big-endian id of "<imageId>.png". Each
     * type is loaded once for as long as enemySprites is kept.
     */
    public void loadEnemySprite(int type) throws Throwable {
        if (enemySprites[type] != null) {
            return;
        }
        short animationId = new DataInputStream(resources.getResourceStream(new StringBuffer().append(type).append(".ani").toString()))
                .readShort();
        short iconId = new DataInputStream(resources.getResourceStream(new StringBuffer().append(animationId).append(".ico").toString()))
                .readShort();
        // Four progress steps per type, sized by loadEnemySprites.
        loadProgress += progressStep;
        byte[] frames = resources.readPackedEntry(new StringBuffer().append(iconId).append(".s").toString());
        loadProgress += progressStep;
        short imageId = (short) (((frames[0] & 0xff) << 8) + (frames[1] & 0xff));
        byte[] image = resources.readPackedEntry(new StringBuffer().append(imageId).append(".png").toString());
        loadProgress += progressStep;
        enemySprites[type] = new SpriteSheet(image, frames);
        loadProgress += progressStep;
    }

    public void checkExit() throws Throwable {
        // Runs only every tenth tick, and only with no boss alive and the exit unlocked.
        if (ticks % 10 == 0 && exitInfo != null && !bossAlive && !exitLocked) {
            int exitLength = objectBytes[exitInfo[0]].length;
            byte exitX = objectBytes[exitInfo[0]][exitLength - 2];
            byte exitY = objectBytes[exitInfo[0]][exitLength - 1];
            int playerX = Player2.posX >> 8;
            byte edge;
            if (Player2.facingLeft) {
                edge = Player2.hitbox[0];
            } else {
                edge = Player2.hitbox[2];
            }
            // The player's leading hitbox edge must be within one column of the exit column, with
            // the player one row below the exit row. With 16-pixel tiles and the exit at column
            // 20, row 10, that is x 304 to 351 and y 176 to 191.
            if (Math.abs((playerX + edge) / tileWidth - exitX) < 2) {
                if ((Player2.posY >> 8) / tileHeight - exitY == 1) {
                    ticks = 0;
                    // On the last part, play moves to part 0 of the next stage (state 1), or after
                    // stage 3 the game ends (state 2); progress is saved in both cases.
                    if (subLevel >= subLevelCount - 1) {
                        subLevel = 0;
                        if (GameScreen.stage < 3) {
                            GameScreen.stage++;
                            state = 1;
                        } else {
                            state = 2;
                        }
                        byte[] progress = new byte[2];
                        progress[0] = GameScreen.stage;
                        progress[1] = subLevel;
                        this.screen.saveState(progress);
                    } else {
                        subLevel++;
                        byte[] progress = new byte[2];
                        progress[0] = GameScreen.stage;
                        progress[1] = subLevel;
                        this.screen.saveState(progress);
                        // For any other part, the part's data is released and the menu is moved to
                        // state 15 with task 2.
                        release();
                        this.screen.menu.changeState((byte) 15);
                        this.screen.menu.startTask(2);
                    }
                }
            }
            return;
        }
    }

    /**
     * Loads the sprites the map needs. Trap sprites are loaded only for kinds present, and the
     * platform sprite's size sets platformWidth and platformHeight for updatePlatforms and
     * paintPlatforms. Each animated object's sprite is named after its first byte parameter.
     */
    public void loadSprites() throws Throwable {
        MenuScreen menu = screen.menu;
        hpBarSprite = menu.loadSprite("hmp.png", null);
        tossSprites = new SpriteSheet[2];
        byte count = (byte) tossSprites.length;
        for (byte index = 0; index < count; index++) {
            tossSprites[index] = menu.loadSprite(new StringBuffer().append("toss").append(index).append(".png").toString(), null);
        }
        if (items != null) {
            itemSprite = menu.loadSprite("an1.png", "an1.s");
        }
        if (traps != null) {
            int length = traps.length;
            for (int i1 = 0; i1 < length; i1++) {
                if (traps[i1][1] == 4) {
                    smallTrapSprite = menu.loadSprite("an3.png", "an3.s");
                    break;
                }
            }
            for (int i1 = 0; i1 < length; i1++) {
                if (traps[i1][1] == 5) {
                    largeTrapSprite = menu.loadSprite("an4.png", "an4.s");
                    break;
                }
            }
        }
        if (platforms != null) {
            platformSprite = menu.loadSprite("an2.png", null);
            platformWidth = (byte) platformSprite.getFrameWidth(0);
            platformHeight = (byte) platformSprite.getFrameHeight(0);
        }
        if (animObjects != null) {
            animSprites = new SpriteSheet[animObjects.length];
            int length = animObjects.length;
            for (int i1 = 0; i1 < length; i1++) {
                byte obj = animObjects[i1][0];
                byte spriteId = objectBytes[obj][objects[obj][7]];
                animSprites[i1] = menu.loadSprite(new StringBuffer().append("an").append(spriteId).append(".png").toString(),
                        new StringBuffer().append("an").append(spriteId).append(".s").toString());
            }
        }
    }

    /**
     * Reads "<stage>.si": two skipped bytes, the image id, two more skipped bytes, the part count,
     * the stage name and one more string that is not kept. The tile sheet pairs "<imageId>.png"
     * with "stage_<stage>.s", whose header also gives the tile count and tile size.
     */
    public void loadStageInfo(int stage) throws Throwable {
        DataInputStream stream = new DataInputStream(resources.getResourceStream(new StringBuffer().append(stage).append(".si").toString()));
        stream.skip(2L);
        short imageId = stream.readShort();
        stream.skip(2L);
        subLevelCount = stream.readByte();
        stageName = stream.readUTF();
        stream.readUTF();
        byte[] image = resources.readPackedEntry(new StringBuffer().append(imageId).append(".png").toString());
        byte[] frames = resources.readPackedEntry(new StringBuffer().append("stage_").append(stage).append(".s").toString());
        tileSprite = new SpriteSheet(image, frames);
        DataInputStream frameStream = new DataInputStream(new ByteArrayInputStream(frames));
        frameStream.skip(1L);
        int tileCount = frameStream.readByte() & 0xff;
        tileInfo = new byte[tileCount][4];
        // tileWidth and tileHeight are signed bytes, and every tile-to-pixel conversion in the
        // stage uses them.
        tileWidth = frameStream.readByte();
        tileHeight = frameStream.readByte();
        for (int i1 = 0; i1 < tileCount; i1++) {
            tileInfo[i1][0] = frameStream.readByte();
            byte flags = frameStream.readByte();
            // Flag bit 0x80 goes to [1], bit 2 to the horizontal flip in [2], and bit 1 to the
            // vertical flip in [3].
            tileInfo[i1][1] = (byte) ((flags & 0x80) == 128 ? 1 : 0);
            tileInfo[i1][2] = (byte) ((flags & 2) == 2 ? 1 : 0);
            tileInfo[i1][3] = (byte) ((flags & 1) == 1 ? 1 : 0);
        }
    }

    private void updateRespawns() {
        // Every 16 ticks, killed spawns count down toward 0, except those with byte 5 set to 1,
        // which stay at 63 and never return; 64, an enemy still present, is left alone.
        if (ticks % 16 != 0) {
            return;
        }
        if (spawns != null) {
            int length = spawns.length;
            for (int i1 = 0; i1 < length; i1++) {
                if (spawns[i1][7] != 0 && spawns[i1][7] != 64 && spawns[i1][5] != 1) {
                    spawns[i1][7]--;
                }
            }
        }
        if (items != null) {
            int length = items.length;
            for (int i1 = 0; i1 < length; i1++) {
                if (items[i1][4] != 0) {
                    items[i1][4]--;
                }
            }
            return;
        }
    }

    /**
     * bounds is {left, top, right, bottom} relative to (x, y); a box that only touches the screen
     * edge counts as on screen.
     */
    public static boolean isOffScreen(int x, int y, byte[] bounds) {
        if (x + bounds[0] <= cameraX + 176 && x + bounds[2] >= cameraX && y + bounds[1] <= cameraY + 208 && y + bounds[3] >= cameraY) {
            return false;
        }
        return true;
    }

    /**
     * Requests sound 1 or 2 on the first tick, then after 48 ticks releases the scene and hands
     * over to menu task 3 after a stage or task 4 after the last one.
     */
    public void updateResult() {
        if (ticks > 48) {
            screen.releaseScene();
            screen.menu.changeState((byte) 15);
            screen.menu.startTask(state == 1 ? 3 : 4);
        } else if (ticks == 0) {
            screen.pendingSound = state == 1 ? 1 : 2;
        }
    }

    /**
     * Recreates the player and the camera. Moving platforms go back to their start tiles and park,
     * and platformState returns to -1 so the new player can land; enemies and spawn states are
     * kept.
     */
    public void restart() throws Throwable {
        player = new Player2();
        resetCamera();
        ticks = 0;
        state = 4;
        if (platforms == null) {
            return;
        }
        int length = platforms.length;
        for (int i1 = 0; i1 < length; i1++) {
            if (platforms[i1][1] == 1) {
                platforms[i1][4] = 0;
                platforms[i1][1] = 0;
                short obj = platforms[i1][0];
                platforms[i1][2] = (short) (objects[obj][2] * tileWidth);
                platforms[i1][3] = (short) (objects[obj][3] * tileHeight);
            }
        }
        platformState = -1;
    }

    public void resetCamera() {
        int[] target = cameraTarget(introX, introY);
        cameraX = target[0];
        cameraY = target[1];
        clampCamera();
    }

    /**
     * Puts the point 15 tiles from the left edge when the player faces left, otherwise 7 tiles,
     * and 8 tiles from the top. With 8-pixel tiles and x 400, the camera x is 344 facing right and
     * 280 facing left.
     */
    public int[] cameraTarget(int x, int y) {
        int[] target = new int[2];
        target[0] = x - tileWidth * (Player2.facingLeft ? 15 : 7);
        target[1] = y - tileHeight * 8;
        return target;
    }

    public void updateCamera() {
        int targetX;
        int targetY;
        int stepY;
        int stepX;
        // During the intro the camera follows the intro point at 2 pixels a frame, or at 20 once
        // it heads for the player.
        if (state == 6) {
            targetX = this.introX;
            targetY = this.introY;
            stepX = stepY = introStep == objectBytes[exitInfo[0]].length - 1 ? 20 : 2;
        } else {
            targetX = Player2.posX >> 8;
            targetY = Player2.posY >> 8;
            // In play the step is the player's speed plus 2; velocityX 768 is 3 pixels a frame,
            // which gives 5.
            stepX = (Math.abs(Player2.velocityX) >> 8) + 2;
            stepY = (Math.abs(Player2.velocityY) >> 8) + 2;
        }
        int[] target = cameraTarget(targetX, targetY);
        int cameraTargetX = target[0];
        if (Math.abs(cameraX - cameraTargetX) > stepX) {
            cameraX += cameraX > cameraTargetX ? -stepX : stepX;
        } else {
            cameraX = cameraTargetX;
        }
        int cameraTargetY = target[1];
        // In player states 6, 8 and 9 the target is lowered by the hitbox bottom.
        if (Player2.state != 6) {
            if (Player2.state != 8) {
                if (Player2.state == 9) {
                    cameraTargetY += Player2.hitbox[3];
                }
            } else {
                cameraTargetY += Player2.hitbox[3];
            }
        } else {
            cameraTargetY += Player2.hitbox[3];
        }
        if (Math.abs(cameraY - cameraTargetY) > stepY) {
            cameraY += cameraY > cameraTargetY ? -stepY : stepY;
        } else {
            cameraY = cameraTargetY;
        }
        clampCamera();
    }

    /**
     * Keeps the screen inside the map; a map 100 tiles of 8 pixels wide stops cameraX at 624.
     */
    public void clampCamera() {
        if (cameraX < 0) {
            cameraX = 0;
        } else {
            cameraX = Math.min(cameraX, tileMap[0].length * tileWidth - 176);
        }
        if (cameraY < 0) {
            cameraY = 0;
        } else {
            cameraY = Math.min(cameraY, tileMap.length * tileHeight - 208);
        }
    }

    /**
     * The title lasts 48 ticks, covering paintStageTitle's timings, and then play begins.
     */
    public void updateStageTitle() {
        if (ticks > 48) {
            state = 4;
            ticks = 0;
        }
    }

    /**
     * Each text becomes at least one page: its wrapped lines are joined, up to maxLines per page,
     * and its last line always closes a page. A text that wraps to 3 lines with maxLines 2 gives
     * two pages, "L1L2" and "L3".
     */
    public String[] wrapLines(String[] texts, int maxLines, int width, Font font) {
        if (texts == null) {
            return null;
        }
        Vector pages = new Vector();
        StringBuffer buffer = new StringBuffer();
        int lineCount = 0;
        for (int i1 = 0; i1 < texts.length; i1++) {
            String[] lines = MenuScreen.wrapText(texts[i1], font, width);
            for (int i2 = 0; i2 < lines.length; i2++) {
                buffer.append(lines[i2]);
                lineCount++;
                if (i2 == lines.length - 1) {
                    pages.addElement(buffer.toString());
                    buffer.setLength(0);
                    lineCount = 0;
                    break;
                }
                if (lineCount == maxLines) {
                    pages.addElement(buffer.toString());
                    buffer.setLength(0);
                    lineCount = 0;
                }
            }
        }
        String[] result = new String[pages.size()];
        pages.copyInto(result);
        return result;
    }
}
