/*
 * Toggles sound from the main menu and checks that the menu track stops and the menu label flips.
 * It also checks that the choice is stored as a one-byte "set" record and that a fresh MIDlet
 * start reads it back before any track plays. A second toggle starts track 0 again and stores 1.
 */
package unnamed;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class SoundTest {
    /**
     * Reads the private static mainMenuLabels by reflection; index 2 is the sound item's text.
     * Reflection failures become an AssertionError, so the test fails without a throws clause.
     */
    private static String soundLabel() {
        try {
            java.lang.reflect.Field field = MenuScreen.class.getDeclaredField("mainMenuLabels");
            field.setAccessible(true);
            return ((String[]) field.get(null))[2];
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void theSoundItemStopsTheMenuTrackAndTheSettingIsReadBackAtTheNextStart() {
        MenuScreen menu = Host.toMainMenu();
        AudioManager audio = menu.resources;
        Host.waitFor("the menu track", () -> audio.currentTrack == 0, 2000);
        assertEquals(Player.STARTED, audio.players[0].getState());
        Host.ticks(1);
        assertEquals("声音关闭", soundLabel());

        Host.choose(2);
        Host.ticks(2);
        assertFalse(GameScreen.soundOn);
        assertEquals("声音打开", soundLabel());
        assertEquals(-1, audio.currentTrack);
        assertNotEquals(Player.STARTED, audio.players[0].getState());
        assertArrayEquals(new byte[]{0}, audio.readSaveRecord("set", (byte) 0));

        Host.exitGame();
        // Forcing soundOn true before the restart means a false value afterwards can only come
        // from the stored record.
        GameScreen.soundOn = true;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        menu = Host.toMainMenu();
        assertFalse(GameScreen.soundOn);
        Host.ticks(3);
        assertEquals(-1, menu.resources.currentTrack);

        Host.choose(2);
        // menu.resources is read again after the restart, since the new menu may hold a different
        // AudioManager than the one checked above.
        AudioManager restarted = menu.resources;
        Host.waitFor("the menu track", () -> restarted.currentTrack == 0, 2000);
        assertTrue(GameScreen.soundOn);
        assertArrayEquals(new byte[]{1}, restarted.readSaveRecord("set", (byte) 0));
    }
}
