package unnamed;

import actionengine.GameMIDlet;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Starts the MIDlet in MicroEmulator's headless host, once per test JVM, and drives it with the
 * key codes the device sends. Every helper returns with the game loop held between two ticks and
 * every key and paint the host had queued handled, so a test reads a finished tick; the helpers
 * that wait let the loop run again, one tick at a time.
 */
final class Host {
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    static final int STAR = 42;

    /** The thread that runs GameScreen.run, and the screen it was found for. */
    private static Thread loop;
    private static GameScreen loopScreen;

    private Host() {
    }

    static GameScreen start() {
        if (GameMIDlet.gameScreen == null) {
            // Returns once MicroEmulator has made the MIDlet and called its startApp.
            Headless.main(new String[]{"--appclassloader", "system", "actionengine.GameMIDlet"});
            assertTrue("the MIDlet started", GameMIDlet.gameScreen != null);
        }
        park();
        return GameMIDlet.gameScreen;
    }

    /** Ends the MIDlet as its exit item does, and waits for its game loop to end with it. */
    static void exitGame() {
        park();
        Thread ending = loop();
        GameMIDlet.instance.exitGame();
        until("the game loop to end", () -> !ending.isAlive(), 5000);
    }

    static GameScreen screen() {
        return GameMIDlet.gameScreen;
    }

    static MenuScreen menu() {
        return GameMIDlet.gameScreen.menu;
    }

    /** Starts the MIDlet if needed and goes to the main menu: through the splash, or back from a screen. */
    static MenuScreen toMainMenu() {
        start();
        for (int i = 0; i < 5 && menu().state != 2; i++) {
            if (menu().state == 1) {
                waitFor("the splash to wait for a key", () -> ((Number) get(menu(), "splashStage")).intValue() == 3, 10000);
                key(FIRE);
            } else if (menu().state == 3 || menu().state == 4) {
                key(SOFT_RIGHT);
            } else if (menu().state == 0) {
                key(SOFT_LEFT);
            } else if (menu().state == 5) {
                while (((Number) get(menu(), "pauseSelection")).intValue() != 3) {
                    key(UP);
                }
                key(FIRE);
            } else {
                ticks(10);
                key(SOFT_LEFT);
            }
        }
        waitFor("the main menu", () -> menu().state == 2, 3000);
        return menu();
    }

    /** Takes every enemy off the map until the spawns count down again. */
    static void clearEnemies() {
        frozen(() -> {
            for (byte[] spawn : GameStage.spawns) {
                spawn[7] = 63;
            }
            screen().scene.enemies.removeAllElements();
        });
    }

    /** Moves the main menu's selection to item. */
    static void select(int item) {
        while (((Number) get(menu(), "selectedItem")).intValue() != item) {
            key(DOWN);
        }
    }

    /** Moves the main menu's selection to item and confirms it. */
    static void choose(int item) {
        select(item);
        key(FIRE);
    }

    /** Starts a new game from the main menu and waits for the stage's intro. */
    static GameStage newGame() {
        toMainMenu();
        choose(1);
        waitFor("the intro", () -> menu().isIdle() && screen().scene != null && screen().scene.state == 6, 10000);
        return screen().scene;
    }

    /** A new game at stage 0, in play, with its enemies off the map. */
    static GameStage playStageZero() {
        newGame();
        GameStage scene = play();
        clearEnemies();
        return scene;
    }

    static int heroX() {
        return Player2.posX >> 8;
    }

    static int heroY() {
        return Player2.posY >> 8;
    }

    /** Continues from a save of {stage, section} and waits for play. */
    static GameStage startAt(int stage, int section) {
        toMainMenu();
        menu().resources.writeSaveState(new byte[]{(byte) stage, (byte) section});
        choose(3);
        toMainMenu();
        choose(0);
        waitFor("the intro", () -> menu().isIdle() && screen().scene != null && screen().scene.state == 6, 10000);
        return play();
    }

    /** Leaves only the spawns of this kind free to appear. */
    static void only(int kind) {
        frozen(() -> {
            for (byte[] spawn : GameStage.spawns) {
                spawn[7] = (byte) (spawn[1] == kind ? 0 : 63);
            }
            screen().scene.enemies.removeAllElements();
        });
    }

    static Npc enemy(int kind) {
        GameStage scene = screen().scene;
        for (int i = 0; i < scene.enemies.size(); i++) {
            Npc npc = (Npc) scene.enemies.elementAt(i);
            if (npc.npcData[1] == kind) {
                return npc;
            }
        }
        return null;
    }

    /** Steps right up to the enemy, or strikes once it is in reach. */
    static boolean fight(Npc npc) {
        int gap = (npc.posX >> 8) + npc.bodyBox[0] - heroX() - 14;
        if (gap > 12) {
            hold(RIGHT, 3);
        } else {
            key('5');
        }
        return true;
    }

    /** Skips the intro, pages through the dialog at the hero's start, waits out the title and returns in play. */
    static GameStage play() {
        GameStage scene = screen().scene;
        key(FIRE);
        waitFor("the intro to end", () -> scene.state != 6, 3000);
        // A dialog that stands at the hero's start opens on the first tick of play.
        ticks(1);
        while (scene.state == 5) {
            key(FIRE);
        }
        waitFor("play", () -> scene.state == 4, 6000);
        return scene;
    }

    /** Runs r between two ticks of the game loop. */
    static void frozen(Runnable r) {
        park();
        r.run();
    }

    /** A fresh hero with its feet at the top of tile row, in tile column x; the camera comes along. */
    static void place(int x, int row) {
        placeAt(x * 8, row * 8);
    }

    static void placeAt(int x, int y) {
        frozen(() -> {
            try {
                screen().scene.player = new Player2();
            } catch (java.io.IOException e) {
                throw new RuntimeException(e);
            }
            Player2.posX = x << 8;
            Player2.posY = y << 8;
            Player2.velocityX = 0;
            Player2.velocityY = 0;
            GameStage.cameraX = Math.max(0, x - 56);
        });
        ticks(1);
    }

    /** Posts a key press while the loop is held, so the next tick is the one that latches it. */
    static void down(int code) {
        park();
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        settle();
    }

    static void up(int code) {
        park();
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        settle();
    }

    /** Presses a key for two ticks and lets it go. */
    static void key(int code) {
        down(code);
        ticks(2);
        up(code);
        ticks(1);
    }

    /** A press shorter than a tick: the game sees it on one tick only. */
    static void tap(int code) {
        down(code);
        up(code);
        ticks(2);
    }

    static void hold(int code, int tickCount) {
        down(code);
        ticks(tickCount);
        up(code);
    }

    static void ticks(int n) {
        park();
        for (int i = 0; i < n; i++) {
            step();
        }
    }

    /** Runs the game a tick at a time until the condition holds, for at most millis of game time. */
    static void waitFor(String what, BooleanSupplier condition, long millis) {
        park();
        for (long left = millis / 80; !condition.getAsBoolean(); left--) {
            assertTrue("timed out waiting for " + what, left > 0);
            step();
        }
    }

    /** Holds the game loop between two ticks, then lets the event thread handle what it holds. */
    static void park() {
        GameMIDlet.instance.paused = true;
        until("the game loop to end its tick", Host::parked, 5000);
        settle();
    }

    /** Lets the held loop run one tick, and holds it again once that tick is painted. */
    private static void step() {
        GameScreen screen = screen();
        Thread thread = loop();
        if (screen == null || !thread.isAlive()) {
            sleep(80);
            return;
        }
        long tick = screen.tickCount;
        // A tick that paints ends on a repaint, which needs the event queue's lock: while this
        // thread holds it, the loop cannot end that tick before it is told to stop after it. A
        // tick that paints nothing (a menu left alone) is told so once it has ended.
        synchronized (get(GameMIDlet.instance.display, "eventDispatcher")) {
            GameMIDlet.instance.paused = false;
            until("a tick", () -> thread.getState() == Thread.State.BLOCKED || screen.tickCount != tick, 10000);
            GameMIDlet.instance.paused = true;
        }
        until("the tick to end", () -> screen.tickCount != tick, 10000);
        park();
    }

    /** True once the loop sleeps in GameScreen.run, between two ticks, or has ended. */
    private static boolean parked() {
        Thread thread = loop();
        if (!thread.isAlive()) {
            return true;
        }
        StackTraceElement[] stack = thread.getStackTrace();
        int i = 0;
        while (i < stack.length && stack[i].getClassName().equals(Thread.class.getName())) {
            i++;
        }
        return i > 0 && i < stack.length && stack[i].getClassName().equals(GameScreen.class.getName());
    }

    /** The current screen's game loop, or the last one once the MIDlet has ended. */
    private static Thread loop() {
        GameScreen screen = screen();
        if (screen != null && screen != loopScreen) {
            Thread old = loop;
            until("the game loop", () -> {
                for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                    for (StackTraceElement frame : thread.getValue()) {
                        if (thread.getKey() != old && frame.getClassName().equals(GameScreen.class.getName())
                                && frame.getMethodName().equals("run")) {
                            loop = thread.getKey();
                            return true;
                        }
                    }
                }
                return false;
            }, 5000);
            loopScreen = screen;
        }
        return loop;
    }

    /** Waits until the event thread has handled every key and paint posted before. */
    private static void settle() {
        if (screen() == null) {
            return;
        }
        CountDownLatch done = new CountDownLatch(1);
        GameMIDlet.instance.display.callSerially(done::countDown);
        until("the host's events", () -> done.getCount() == 0, 5000);
    }

    private static void until(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            sleep(1);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** The pixels of the emulator's display, painted with the loop held. */
    static int[] snapshot() {
        park();
        screen().repaint();
        settle();
        EmulatorContext context = (EmulatorContext) get(MIDletBridge.getMicroEmulator(), "emulatorContext");
        Image image = context.getDisplayComponent().getDisplayImage();
        int[] rgb = new int[176 * 208];
        image.getRGB(rgb, 0, 176, 0, 0, 176, 208);
        return rgb;
    }

    static Object get(Object target, String name) {
        try {
            Class<?> type = target.getClass();
            while (type.getSuperclass() != null && !hasField(type, name)) {
                type = type.getSuperclass();
            }
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static boolean hasField(Class<?> type, String name) {
        for (Field field : type.getDeclaredFields()) {
            if (field.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }
}
