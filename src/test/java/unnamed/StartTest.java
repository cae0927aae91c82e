/*
 * Launches the MIDlet and follows the splash through stage 0 (first logo), 1 (second logo), 2
 * (loading) and 3 (key prompt), until a key opens the main menu (state 2). count is also used by
 * MenuTest for colour checks.
 */
package unnamed;

import actionengine.GameMIDlet;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class StartTest {
    /**
     * Reads the private splashStage through Host.get and unboxes it via Number.
     */
    private static int splashStage() {
        return ((Number) Host.get(Host.menu(), "splashStage")).intValue();
    }

    /**
     * Gives the current splash image's width, or -1 when none is set.
     */
    private static int splashWidth() {
        Image image = (Image) Host.get(Host.menu(), "splashImage");
        return image == null ? -1 : image.getWidth();
    }

    @Test
    public void theSplashShowsBothLogosThenLoadsAndAKeyOpensTheMainMenu() throws Exception {
        Host.start();
        assertNotNull(GameMIDlet.instance);
        assertEquals(1, Host.menu().state);
        Host.waitFor("logo0", () -> splashStage() == 0, 3000);
        // The loop's first tick can come before MicroEmulator calls startApp, and until then the
        // host finds no resource, so that start shows no logo0.
        int logo0 = splashWidth();
        assertTrue(logo0 == 120 || logo0 == -1);
        // The resource itself is 120 wide, so a -1 above can only mean the image was not loaded in
        // time.
        assertEquals(120, Image.createImage("/logo0.png").getWidth());
        Host.waitFor("logo1", () -> splashStage() == 1, 3000);
        assertEquals(140, splashWidth());
        Host.waitFor("the loading text", () -> splashStage() == 2, 3000);
        int[] loading = Host.snapshot();
        // The loading screen has a black top-left pixel and at least one pixel in the text colour
        // 0xffcc00.
        assertEquals(0, loading[0] & 0xffffff);
        assertTrue("the loading text is drawn", count(loading, 0xffcc00) > 0);
        Host.waitFor("press any key", () -> splashStage() == 3, 3000);
        assertNotNull(Host.get(Host.menu(), "menuBack"));
        Host.key(Host.STAR);
        Host.waitFor("the main menu", () -> Host.menu().state == 2, 3000);
    }

    /**
     * Counts pixels whose low 24 bits equal rgb, ignoring the alpha byte.
     */
    static int count(int[] pixels, int rgb) {
        int n = 0;
        for (int pixel : pixels) {
            if ((pixel & 0xffffff) == rgb) {
                n++;
            }
        }
        return n;
    }
}
