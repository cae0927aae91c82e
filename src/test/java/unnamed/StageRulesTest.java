/*
 * Checks GameStage, AudioManager and SpriteSheet against hand-built bytes. These cover a package
 * index and two maps for the loader, PNG sheets cut by descriptors, rectangle overlap and screen
 * visibility, and the exit rule. They also cover respawn and item countdowns, removal of dead
 * enemies and dialog wrapping. GameStage keeps map, camera and tile data in statics, so each test
 * sets the arrays it reads before calling in. Private methods are reached through call.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Hashtable;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class StageRulesTest {
    private GameStage stage;

    /**
     * Tiles are set to 8 by 8 pixels and the camera to the origin, so pixel values in the
     * assertions are tile coordinates times 8.
     */
    @Before
    public void openAStage() {
        Host.toMainMenu();
        stage = new GameStage(Host.screen());
        GameScreen.stage = 0;
        GameStage.tileWidth = 8;
        GameStage.tileHeight = 8;
        GameStage.cameraX = 0;
        GameStage.cameraY = 0;
    }

    /**
     * Calls a private no-argument method declared on the target's own class; an exception thrown
     * inside comes out wrapped in InvocationTargetException.
     */
    private static void call(Object target, String name) throws Exception {
        Method method = target.getClass().getDeclaredMethod(name);
        method.setAccessible(true);
        method.invoke(target);
    }

    /** A 5 x 2 map: run-length tiles, an exit, a dialog, a trap, a platform, a spawn, an item, a marker. */
    private static byte[] map() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Width 5, height 2, two zero bytes, then the length of the packed tiles.
        out.write(new byte[]{5, 2, 0, 0});
        out.writeShort(7);
        // 209 repeats 1 four times (209 - 205), 2 is literal, 208 repeats 200 three times, then 4
        // and 0, giving ten tiles: rows 1 1 1 1 2 and 200 200 200 4 0.
        out.write(new byte[]{(byte) 209, 1, 2, (byte) 208, (byte) 200, 4, 0});
        // Four objects follow. Each holds id, type, x, y, a zero short and a parameter count, then
        // a tag per parameter: 0 for a byte, 3 for a UTF string, 1 for a short.
        out.writeByte(4);
        // Object 9, type 0 at (1, 1), with byte parameters 1, 3 and 4.
        out.write(new byte[]{9, 0, 1, 1, 0, 0, 3, 0, 1, 0, 3, 0, 4});
        // Object 8, type 2 at (2, 1), with two string parameters; the second's tag 3 is written on
        // its own before its string.
        out.write(new byte[]{8, 2, 2, 1, 0, 0, 2, 3});
        out.writeUTF("甲");
        out.writeByte(3);
        out.writeUTF("乙");
        // Object 7, type 4 at (3, 1), with one byte parameter 2.
        out.write(new byte[]{7, 4, 3, 1, 0, 0, 1, 0, 2});
        // Object 6, type 10 at (4, 0); its tag 1 is followed by the short 0x0102 = 258.
        out.write(new byte[]{6, 10, 4, 0, 0, 0, 1, 1, 1, 2});
        // Spawn count 1, then seven bytes: id 1, kind 2 at (1, 0) and three zeros.
        out.write(new byte[]{1, 1, 2, 1, 0, 0, 0, 0});
        // One item of four bytes, 0 2 3 4; the loader adds a fifth countdown byte, asserted as 0.
        out.write(new byte[]{1, 0, 2, 3, 4});
        // One marker at (4, 1) with side 2 and flag 0.
        out.write(new byte[]{1, 4, 1, 2, 0});
        return bytes.toByteArray();
    }

    /** A 200 x 200 map with its tiles unpacked, so its entry holds over 32767 bytes. */
    private static byte[] wideMap() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The tile count 40000 overflows a signed short, and i % 199 keeps every value at 198 or
        // less, below the 208 that would start a run, so all tiles are literal.
        out.write(new byte[]{(byte) 200, (byte) 200, 0, 0});
        out.writeShort(200 * 200);
        for (int i = 0; i < 200 * 200; i++) {
            out.writeByte(i % 199);
        }
        // Zero counts for objects, spawns, items and markers.
        out.write(new byte[4]);
        return bytes.toByteArray();
    }

    @Test
    public void thePackageIndexFindsEachEntryAndLoadMapDecodesTilesAndObjects() throws Throwable {
        ByteArrayOutputStream names = new ByteArrayOutputStream();
        DataOutputStream index = new DataOutputStream(names);
        index.writeShort(3);
        index.writeUTF("a");
        index.writeUTF("map_0_0.m");
        index.writeUTF("map_0_1.m");
        byte[] map = map();
        byte[] wideMap = wideMap();
        ByteArrayOutputStream pkg = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(pkg);
        // Package layout: 12 leading bytes, then the length of the names block (the count short
        // plus the names) and the block itself. Each entry follows as a length short and its
        // bytes, in name order.
        out.write(new byte[12]);
        out.writeShort(names.size());
        out.write(names.toByteArray());
        out.writeShort(3);
        out.write(new byte[]{7, 8, 9});
        out.writeShort(map.length);
        out.write(map);
        out.writeShort(wideMap.length);
        out.write(wideMap);
        ((Hashtable) Host.get(GameStage.resources, "resourceCache")).put("/data.pkg", pkg.toByteArray());

        GameStage.resources.loadPackageIndex();
        // Each offset points at an entry's length short: 12 + 2 + the names block, and the next
        // one 5 bytes on, past a 2-byte length and 3 data bytes.
        assertEquals(14 + names.size(), AudioManager.resourceOffsets[0]);
        assertEquals(14 + names.size() + 5, AudioManager.resourceOffsets[1]);
        assertArrayEquals(new byte[]{7, 8, 9}, GameStage.resources.readPackedEntry("a"));
        assertNull(GameStage.resources.readPackedEntry("b"));

        stage.loadMap(0);
        assertArrayEquals(new byte[]{1, 1, 1, 1, 2}, GameStage.tileMap[0]);
        assertArrayEquals(new byte[]{(byte) 200, (byte) 200, (byte) 200, 4, 0}, GameStage.tileMap[1]);
        // Row 1, column 2 holds byte 200 and is returned as 200, so getTile gives the unsigned
        // value.
        assertEquals(200, GameStage.getTile(2, 1));
        assertArrayEquals(new byte[]{0, 1, 1}, GameStage.exitInfo);
        // Byte parameters, strings and shorts are kept per object. Objects of type 2, 4 and 10
        // also fill the dialog, trap and platform rows asserted here, and the platform's tile x 4
        // becomes pixel 32.
        assertArrayEquals(new byte[]{1, 3, 4}, GameStage.objectBytes[0]);
        assertEquals(1, GameStage.objects[0][9]);
        assertArrayEquals(new String[]{"甲", "乙"}, GameStage.objectStrings[1]);
        assertArrayEquals(new byte[]{1, 2}, stage.dialogTriggers[0]);
        assertArrayEquals(new byte[]{2, 4, 0}, stage.traps[0]);
        assertEquals(32, stage.platforms[0][2]);
        assertArrayEquals(new short[]{258}, GameStage.objectShorts[3]);
        assertEquals(40, GameStage.spawnValues[0]);
        // Each spawn row gains an eighth byte, its countdown, which starts at 0.
        assertEquals(0, GameStage.spawns[0][7]);
        assertArrayEquals(new byte[]{0, 2, 3, 4, 0}, GameStage.items[0]);
        // findMarker matches x then y: (4, 1) finds the marker, (1, 4) does not.
        assertArrayEquals(new byte[]{4, 1, 2, 0}, GameStage.findMarker(4, 1));
        assertNull(GameStage.findMarker(1, 4));

        // The entry is 4 + 2 + 40000 + 4 = 40010 bytes and comes back whole, so its length short
        // is read as unsigned.
        assertEquals(wideMap.length, GameStage.resources.readPackedEntry("map_0_1.m").length);
        stage.loadMap(1);
        assertEquals(200, GameStage.tileMap.length);
        // Tile (x, y) of the wide map is (y * 200 + x) % 199: (150, 199) gives 39950 % 199 = 150
        // and (199, 130) gives 26199 % 199 = 130.
        assertEquals(150, GameStage.getTile(150, 199));
        assertEquals(130, GameStage.getTile(199, 130));
    }

    private static byte[] png(int width, int height) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", bytes);
        return bytes.toByteArray();
    }

    @Test
    public void aSheetIsCutIntoAGridOrIntoListedFrames() throws IOException {
        // Format 1 cuts 10 x 10 cells: a 25 x 20 image gives 2 full columns by 2 rows, 4 frames,
        // with its last 5 pixel columns unused.
        SpriteSheet grid = new SpriteSheet(png(25, 20), new byte[]{1, 0, 10, 10});
        assertEquals(4, grid.frames.length);
        assertEquals(10, grid.getFrameWidth(3));
        // Format 2 has a spare byte and a frame-count short, then 7 bytes per frame: short x,
        // short y, width, height and one more. Here frame 0 at (0, 0) is 5 x 7 and frame 1 at (10,
        // 5) is 20 x 15.
        SpriteSheet listed = new SpriteSheet(png(30, 20), new byte[]{2, 0, 0, 2, 0, 0, 0, 0, 5, 7, 0, 0, 10, 0, 5, 20, 15, 0});
        assertEquals(2, listed.frames.length);
        assertEquals(20, listed.getFrameWidth(1));
        assertEquals(15, listed.frames[1].getHeight());
        assertEquals(7, listed.getFrameHeight(0));
        // With no descriptor the whole image is one frame.
        SpriteSheet whole = new SpriteSheet(png(9, 4), null);
        assertEquals(9, whole.getFrameWidth(0));
    }

    @Test
    public void rectanglesOverlapWhenTheyTouchAndBoundsOnTheScreenEdgeAreVisible() {
        // Boxes are left, top, right, bottom; sharing the edge x = 10 counts as overlap, a
        // one-pixel gap does not.
        assertTrue(GameStage.rectsOverlap(new int[]{0, 0, 10, 10}, new int[]{10, 5, 20, 15}));
        assertFalse(GameStage.rectsOverlap(new int[]{0, 0, 10, 10}, new int[]{11, 5, 20, 15}));
        assertFalse(GameStage.rectsOverlap(new int[]{0, 0, 10, 10}, new int[]{0, 11, 10, 20}));
        byte[] bounds = {0, 0, 10, 10};
        // With the camera at x 100, the box stays visible while its right edge reaches 100 (at x
        // 90) or its left edge reaches 276 (at x 276). One pixel further either way puts it off
        // screen, as does y 209.
        GameStage.cameraX = 100;
        assertFalse(GameStage.isOffScreen(90, 0, bounds));
        assertTrue(GameStage.isOffScreen(89, 0, bounds));
        assertFalse(GameStage.isOffScreen(276, 0, bounds));
        assertTrue(GameStage.isOffScreen(277, 0, bounds));
        assertTrue(GameStage.isOffScreen(150, 209, bounds));
    }

    /** A stage whose exit stands at tile (10, 5), with the hero standing in front of it. */
    private void atTheExit(int stageNumber) throws Exception {
        GameStage.objects = new byte[][]{{0, 0, 1, 5, 0, 1, 0, 0}};
        GameStage.objectBytes = new byte[][]{{0, 10, 5}};
        GameStage.exitInfo = new byte[]{0, 1, 5};
        Player2.hitbox = new byte[]{0, -28, 14, -2};
        Player2.facingLeft = false;
        Player2.posX = 80 << 8;
        Player2.posY = 48 << 8;
        GameScreen.stage = (byte) stageNumber;
        GameStage.subLevel = 0;
        GameStage.subLevelCount = 1;
        stage.ticks = 10;
    }

    @Test
    public void theExitNeedsTheHeroInFrontOfItUnlockedOnATenthTickAndCountsStagesUpToThree() throws Throwable {
        atTheExit(1);
        stage.exitLocked = true;
        // Three calls do nothing and leave ticks at 10: a locked exit, the hero one tile too low,
        // and tick 11. At tick 20 the exit fires, zeroing ticks, setting state 1, advancing the
        // stage and saving {2, 0}.
        stage.checkExit();
        assertEquals(10, stage.ticks);
        stage.exitLocked = false;
        Player2.posY = 56 << 8;
        stage.checkExit();
        assertEquals(10, stage.ticks);
        Player2.posY = 48 << 8;
        stage.ticks = 11;
        stage.checkExit();
        assertEquals(11, stage.ticks);
        stage.ticks = 20;
        stage.checkExit();
        assertEquals(0, stage.ticks);
        assertEquals(1, stage.state);
        assertEquals(2, GameScreen.stage);
        assertArrayEquals(new byte[]{2, 0}, Host.menu().resources.readSaveState());

        // From stage 3 the exit gives state 2, and the stage number stays at 3.
        atTheExit(3);
        stage.checkExit();
        assertEquals(2, stage.state);
        assertEquals(3, GameScreen.stage);
        // The save written here is deleted so later tests start without one.
        Host.menu().resources.deleteSaveStore();
    }

    @Test
    public void respawnsCountDownEverySixteenTicksExceptForABoss() throws Exception {
        // Byte 5 marks a boss and byte 7 is the countdown. At tick 17 nothing changes. At tick 32,
        // a multiple of 16, 0 stays 0, 64 stays 64, the plain 63 drops to 62 and the boss's 63
        // does not move. Item countdowns in byte 4 drop as well, 5 to 4, with 0 staying 0.
        GameStage.spawns = new byte[][]{{1, 1, 0, 0, 0, 0, 0, 0}, {2, 1, 0, 0, 0, 0, 0, 64},
            {3, 1, 0, 0, 0, 0, 0, 63}, {4, 1, 0, 0, 0, 1, 0, 63}};
        GameStage.items = new byte[][]{{0, 0, 0, 0, 5}, {0, 0, 0, 0, 0}};
        stage.ticks = 17;
        call(stage, "updateRespawns");
        assertEquals(63, GameStage.spawns[2][7]);
        stage.ticks = 32;
        call(stage, "updateRespawns");
        assertArrayEquals(new byte[]{0, 64, 62, 63}, new byte[]{GameStage.spawns[0][7], GameStage.spawns[1][7],
            GameStage.spawns[2][7], GameStage.spawns[3][7]});
        assertEquals(4, GameStage.items[0][4]);
        assertEquals(0, GameStage.items[1][4]);
    }

    /**
     * spawnIndex id - 1 ties the enemy to a spawn row, and npcData byte 5 is the boss flag as in
     * those rows.
     */
    private static Npc npc(int id, boolean boss) {
        Npc npc = new Npc();
        npc.npcData = new byte[]{(byte) id, 1, 0, 0, 0, (byte) (boss ? 1 : 0), 0, 0, 0, 0, 0};
        npc.spawnIndex = (byte) (id - 1);
        npc.bodyBox = new byte[]{0, -24, 14, -2};
        npc.maxHp = 30;
        npc.hp = 12;
        return npc;
    }

    @Test
    public void aKilledEnemyFreesItsSpawnAtFullHpAndABossUnlocksTheExit() throws Exception {
        // The boss (frame timer -20) and the enemy at x 400 with npcData[10] = 2 are removed,
        // while the thrower with a projectile listed stays. The boss's row gets countdown 63 and
        // its full 30 hp, the other row 0 and its current 12 hp, and the exit unlocks.
        GameStage.spawns = new byte[][]{{1, 1, 0, 0, 0, 1, 0, 64}, {2, 1, 0, 0, 0, 0, 0, 64}, {3, 1, 0, 0, 0, 0, 0, 64}};
        GameStage.spawnValues = new short[3];
        stage.enemies = new java.util.Vector();
        Npc boss = npc(1, true);
        boss.frameTimer = -20;
        Npc gone = npc(2, false);
        gone.npcData[10] = 2;
        gone.posX = 400 << 8;
        Npc throwing = npc(3, false);
        throwing.frameTimer = -25;
        throwing.projectiles = new java.util.Vector();
        throwing.projectiles.addElement(new int[7]);
        stage.enemies.addElement(boss);
        stage.enemies.addElement(gone);
        stage.enemies.addElement(throwing);
        stage.exitLocked = true;
        call(stage, "removeDeadEnemies");
        assertFalse(stage.exitLocked);
        assertEquals(1, stage.enemies.size());
        assertArrayEquals(new byte[]{63, 0, 64}, new byte[]{GameStage.spawns[0][7], GameStage.spawns[1][7], GameStage.spawns[2][7]});
        assertArrayEquals(new short[]{30, 12, 0}, GameStage.spawnValues);
    }

    @Test
    public void dialogTextIsCutIntoPagesThatNeverSpanTwoTexts() {
        int w = MenuScreen.font.charWidth('中');
        // A width of 1 + w fits one character per line and 2 lines make a page. The five
        // characters give pages of 2, 2 and 1, and the second text starts its own page instead of
        // filling the free line.
        String[] pages = stage.wrapLines(new String[]{"中中中中中", "中"}, 2, 1 + w, MenuScreen.font);
        assertArrayEquals(new String[]{"中中", "中中", "中", "中"}, pages);
        assertNull(stage.wrapLines(null, 2, 100, MenuScreen.font));
    }
}
