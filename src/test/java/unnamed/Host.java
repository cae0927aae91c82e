package unnamed;

import actionengine.GameMIDlet;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Starts the MIDlet in MicroEmulator's headless host, once per test JVM, and drives it with the
 * key codes the device sends.
 */
final class Host {
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    static final int STAR = 42;

    private Host() {
    }

    static GameScreen start() {
        if (GameMIDlet.gameScreen == null) {
            Headless.main(new String[]{"--appclassloader", "system", "actionengine.GameMIDlet"});
            waitFor("the MIDlet to start", () -> GameMIDlet.gameScreen != null, 10000);
        }
        return GameMIDlet.gameScreen;
    }

    static GameScreen screen() {
        return GameMIDlet.gameScreen;
    }

    static MenuScreen menu() {
        return GameMIDlet.gameScreen.engine;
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

    /** Skips the intro, pages through the dialogs and waits for play. */
    static GameStage play() {
        GameStage scene = screen().scene;
        key(FIRE);
        waitFor("the intro to end", () -> scene.state != 6, 3000);
        while (scene.state == 5) {
            key(FIRE);
        }
        waitFor("play", () -> scene.state == 4, 6000);
        return scene;
    }

    /** Runs r between two ticks of the game loop. */
    static void frozen(Runnable r) {
        GameMIDlet.instance.paused = true;
        try {
            Thread.sleep(200);
            r.run();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        } finally {
            GameMIDlet.instance.paused = false;
        }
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

    static void down(int code) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
    }

    static void up(int code) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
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
        long target = screen().tickCount + n;
        waitFor(n + " ticks", () -> screen().tickCount >= target, 200L * n + 2000);
    }

    static void waitFor(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The pixels of the emulator's display, as last painted. */
    static int[] snapshot() {
        ticks(2);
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
