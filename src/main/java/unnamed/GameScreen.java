/*
 * Runs the game loop on its own thread: each tick of about 80 ms latches input, updates either the
 * menu or the current GameStage, drives music through the menu's AudioManager, and repaints. Key
 * events arrive on the UI thread and are merged into a shared bitmask under synchronization, with
 * two bits per key: an even bit for a press seen this tick, and the odd bit above it while the key
 * is held. The static stage and soundOn values are shared with save, load and the settings.
 */
package unnamed;

import actionengine.GameMIDlet;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable {

    public long frameCount;                 // gameplay update steps performed
    public MenuScreen menu;                 // menus, loading screen and resources
    public GameStage scene;                 // current gameplay stage
    public int pendingSound;                // track to start on next update
    public boolean needsRepaint;            // forces a repaint this tick
    public static boolean soundOn = true;   // global audio enable switch
    public static byte stage;               // stage number, saved and restored
    public long tickCount;                  // total update ticks since launch

    private static long keysDown;           // held key/action bitmask (read)
    private static long keysBuffer;         // accumulating key presses this frame
    private long previousKeys;              // bitmask snapshot from last update
    private static Random random;           // RNG seeded with the current time

    private int idleFrames;                 // consecutive update ticks with no input change

    static {
        random = new Random(System.currentTimeMillis());
    }

    public GameScreen() throws Exception {
        // Passing false leaves keyPressed and keyReleased events switched on, and the key bitmask
        // depends on them.
        super(false);
        menu = null;
        pendingSound = -1;
        scene = null;
        previousKeys = 0L;
        idleFrames = 0;
        setFullScreenMode(true);
        clearKeys();
        menu = new MenuScreen(this);
        menu.changeState((byte) 1);
    }

    public void releaseScene() {
        if (scene != null) {
            scene.releaseAll();
            scene = null;
            // Dropping the cached package bytes frees memory; the next read loads them again from
            // the JAR.
            menu.resources.clearCache();
        }
    }

    public void clearKeys() {
        keysBuffer = keysDown = 0L;
    }

    public void resetGame() {
        menu.resources.deleteSaveStore();
        stage = 0;
        GameStage.subLevel = 0;
    }

    private void advanceFrame() throws Throwable {
        ++frameCount;
        if (previousKeys == keysDown) {
            ++idleFrames;
        } else {
            idleFrames = 0;
        }
        previousKeys = keysDown;
        scene.update();
    }

    public void hideNotify() {
        GameMIDlet.instance.pauseApp();
    }

    public void newGame() throws Throwable {
        scene = new GameStage(this);
        scene.load();
    }

    /**
     * Tests only even bits, which latchKeys keeps for a single tick, so a held key registers once.
     */
    public boolean isKeyJustPressed(long keyMask) {
        return (keysDown & keyMask) != 0L;
    }

    /**
     * Also tests the odd held bits. For UP (mask 1), keysDown is 3 on the first tick and 2
     * afterwards, so this stays true until release, while isKeyJustPressed is true only on the
     * first tick.
     */
    public boolean isKeyPressed(long keyMask) {
        return (keysDown & (keyMask | (keyMask << 1))) != 0L;
    }

    /**
     * Sets the press and held bits for both the game-action mapping and the raw key code, so a key
     * can be tested either way.
     */
    public synchronized void keyPressed(int keyCode) {
        long actionMask = gameActionMask(keyCode);
        keysBuffer |= actionMask;
        keysBuffer |= actionMask << 1;
        long codeMask = keyCodeMask(keyCode);
        keysBuffer |= codeMask;
        keysBuffer |= codeMask << 1;
    }

    /**
     * Clears only the held bits, so a press and release within one tick still leaves the press bit
     * for latchKeys.
     */
    public synchronized void keyReleased(int keyCode) {
        long actionMask = gameActionMask(keyCode);
        keysBuffer &= ~(actionMask << 1);
        long codeMask = keyCodeMask(keyCode);
        keysBuffer &= ~(codeMask << 1);
        if (menu.isIdle()) {
            scene.player.returnToBaseAction();
        }
    }

    private long gameActionMask(int keyCode) {
        try {
            int action = getGameAction(keyCode);
            if (action == Canvas.UP) {
                return 1L; // UP
            }
            if (action == Canvas.DOWN) {
                return 4L; // DOWN
            }
            if (action == Canvas.LEFT) {
                return 16L; // LEFT
            }
            if (action == Canvas.RIGHT) {
                return 64L; // RIGHT
            }
            if (action == Canvas.FIRE) {
                return 0x100000000000L; // FIRE
            }
            return keyCode == Canvas.KEY_POUND ? 0x400000000000L : 0L; // '#' key
        } catch (Exception ignored) {
            return 0L;
        }
    }

    private static long keyCodeMask(int keyCode) {
        switch (keyCode) {
            case -7:
                return 0x40000000000L;  // SOFT_RIGHT
            case -6:
                return 0x10000000000L;  // SOFT_LEFT
            case Canvas.KEY_POUND:
                return 0x1000000000L;   // POUND
            case Canvas.KEY_STAR:
                return 0x4000000000L;   // STAR
            default:
                // For example, KEY_NUM5 (53) shifts 65536 left by 10, giving bit 26.
                if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
                    // digit keys 0..9: bit 16 + 2*(code-48)
                    return 65536L << ((keyCode - Canvas.KEY_NUM0) << 1);
                }
                return 0L;
        }
    }

    /**
     * Runs only when menu.firstItem is 0. The save needs at least two bytes: the stage first,
     * then subLevel.
     */
    public void loadState() throws Exception {
        if (menu.firstItem != 0) {
            return;
        }
        byte[] saveData = menu.resources.readSaveState();
        stage = saveData[0];
        GameStage.subLevel = saveData[1];
    }

    /**
     * When sound is off or no menu track is requested, a looping track is stopped while a
     * non-looping track is left to finish. A requested track starts only if it is not already
     * current. pendingSound is cleared before the scene update, so a track the scene sets during
     * this tick plays straight after it.
     */
    private void updateFrame() throws Throwable {
        int requestedTrack = -1;
        if (soundOn) {
            requestedTrack = menu.getMenuTrack();
        }
        AudioManager resources = menu.resources;
        if (requestedTrack == -1 && resources.currentTrack != -1 && resources.isLoopingTrack(resources.currentTrack)) {
            resources.stopTrack();
        }
        if (requestedTrack != -1 && resources.currentTrack != requestedTrack) {
            resources.playTrack(requestedTrack);
        }
        pendingSound = -1;
        if (!menu.isIdle()) {
            menu.update();
            return;
        }
        if (isKeyJustPressed(0x10000000000L)) { // left soft key -> open in-game menu
            menu.loadMenuItems();
            menu.pushState((byte) 5);
            return;
        }
        advanceFrame();
        if (pendingSound != -1 && soundOn) {
            resources.playTrack(pendingSound);
        }
    }

    public void paint(Graphics g) {
        g.setClip(0, 0, 176, 208);
        g.setFont(MenuScreen.font);
        try {
            // The scene is drawn first when no menu is active or when isNotPauseMenu returns
            // false; the menu is then drawn on top.
            if (menu.isIdle() || !menu.isNotPauseMenu()) {
                scene.paint(g);
            }
            if (menu != null && !menu.isIdle()) {
                menu.render(g);
            }
        } catch (Throwable ignored) {
        }
    }

    private synchronized void latchKeys() {
        keysDown = keysBuffer;
        // Keeps the odd held bits and drops the even press bits, so each press shows in one
        // latched tick only.
        keysBuffer &= 0xAAAAAAAAAAAAAAAAL;
    }

    /**
     * Loops until GameMIDlet.gameScreen is null and then exits the game. Each tick sleeps off the
     * rest of 80 ms, so a 30 ms tick sleeps 50 ms. An error ends only the current tick.
     */
    public void run() {
        while (GameMIDlet.gameScreen != null) {
            try {
                if (GameMIDlet.instance.paused) {
                    Thread.sleep(80L);
                    continue; // re-check before doing any work
                }
                long startTick = System.currentTimeMillis();
                latchKeys();
                needsRepaint = true;
                updateFrame();
                if (needsRepaint) {
                    repaint();
                }
                ++tickCount;
                long elapsed = System.currentTimeMillis() - startTick;
                if (elapsed < 80L) {
                    Thread.sleep(80L - elapsed);
                }
            } catch (Throwable ignored) {
            }
        }
        try {
            GameMIDlet.instance.exitGame();
        } catch (Exception ignored) {
        }
    }

    public void saveState(byte[] data) throws Exception {
        menu.resources.writeSaveState(data);
    }

    public void showNotify() {
        GameMIDlet.instance.startApp();
    }

    /**
     * Saves the new value straight away in the "set" store.
     */
    public void toggleSound() throws Exception {
        soundOn = !soundOn;
        menu.resources.saveSoundFlag();
    }
}
