package unnamed;

import actionengine.GameMIDlet;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Starts the MIDlet in MicroEmulator's headless host, once per test JVM, and drives it with the
 * key codes the device sends.
 */
final class Host {
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    static final int STAR = 42, POUND = 35;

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
        if (menu().state == 1) {
            waitFor("the splash to wait for a key", () -> ((Number) get(menu(), "splashStage")).intValue() == 3, 10000);
            key(FIRE);
        } else if (menu().state == 3 || menu().state == 4) {
            key(SOFT_RIGHT);
        }
        waitFor("the main menu", () -> menu().state == 2, 3000);
        return menu();
    }

    /** Moves the main menu's selection to item and confirms it. */
    static void choose(int item) {
        while (((Number) get(menu(), "selectedItem")).intValue() != item) {
            key(DOWN);
        }
        key(FIRE);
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

    /** Paints the screen as the device would and returns its pixels. */
    static int[] snapshot() {
        Image image = Image.createImage(176, 208);
        screen().paint(image.getGraphics());
        int[] rgb = new int[176 * 208];
        image.getRGB(rgb, 0, 176, 0, 0, 176, 208);
        return rgb;
    }

    static Object get(Object target, String name) {
        try {
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
