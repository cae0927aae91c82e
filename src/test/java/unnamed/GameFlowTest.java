/*
 * Drives whole games through the emulator host: a new game, continuing from a save, the pause
 * menu, and a save whose stage has no data. Each test starts at the main menu, reads or writes the
 * save store through the menu's resources, and waits tick by tick on menu and scene state numbers
 * and on display pixels.
 */
package unnamed;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class GameFlowTest {
    /**
     * The display is 176 pixels wide, so (x, y) sits at y * 176 + x; the mask drops the alpha byte
     * and leaves 0xRRGGBB.
     */
    private static int pixel(int[] screen, int x, int y) {
        return screen[y * 176 + x] & 0xffffff;
    }

    @Test
    public void aNewGameClearsTheSaveLoadsStageZeroAndSkipsItsIntroToPlayWithTheBars() {
        MenuScreen menu = Host.toMainMenu();
        // A stage-2 save is written first so the test can see the new game delete the store.
        menu.resources.writeSaveState(new byte[]{2, 0});
        Host.select(1);
        Host.down(Host.FIRE);
        // FIRE stays down while loading starts and is released only after the loading message is
        // checked.
        Host.waitFor("the loading screen", () -> menu.state == 15, 2000);
        assertEquals("正在载入，请稍候", menu.message);
        Host.up(Host.FIRE);
        Host.waitFor("the intro", () -> menu.isIdle() && Host.screen().scene != null, 10000);
        GameStage scene = Host.screen().scene;
        assertFalse(menu.resources.hasSaveStore());
        assertEquals(0, GameScreen.stage);
        assertEquals(0, GameStage.subLevel);
        assertEquals(100, scene.loadProgress);
        assertEquals(0, pixel(Host.snapshot(), 88, 2));

        // One FIRE press skips the intro, which shows as introStep jumping to 64.
        Host.key(Host.FIRE);
        assertEquals(64, scene.introStep);
        Host.play();
        int[] screen = Host.snapshot();
        // In play the bar at the top left is drawn red, with something painted below it at (40,
        // 30).
        assertEquals(0xff0000, pixel(screen, 40, 8));
        assertTrue(pixel(screen, 40, 30) != 0);
    }

    @Test
    public void continueRestartsAtTheSectionTheExitSaved() {
        Host.newGame();
        Host.play();
        Host.clearEnemies();
        // Column 115 on row 22 reaches this section's exit, so the stage moves to section 1 and
        // saves {0, 1}.
        Host.place(115, 22);
        Host.waitFor("the next section", () -> Host.screen().scene.state == 6 && Host.menu().isIdle()
                && GameStage.subLevel == 1, 10000);
        assertArrayEquals(new byte[]{0, 1}, Host.menu().resources.readSaveState());
        assertEquals(64, GameStage.tileMap[0].length);

        MenuScreen menu = Host.toMainMenu();
        assertNull(Host.screen().scene);
        assertEquals(0, menu.firstItem);
        // Zeroing subLevel means the later 1 can only come from the save that Continue reads.
        GameStage.subLevel = 0;
        Host.choose(0);
        Host.waitFor("the saved section", () -> menu.isIdle() && Host.screen().scene != null, 10000);
        assertEquals(1, GameStage.subLevel);
        assertEquals(0, GameScreen.stage);
        assertEquals(64, GameStage.tileMap[0].length);
    }

    @Test
    public void thePauseMenuResumesTogglesSoundShowsHelpAndLeavesToTheMainMenu() throws Exception {
        Host.newGame();
        Host.play();
        MenuScreen menu = Host.menu();
        Host.key(Host.SOFT_LEFT);
        assertEquals(5, menu.state);
        // pauseSelection is private, so it is read by reflection; DOWN steps until the first item,
        // resume, is selected.
        while (((Number) Host.get(menu, "pauseSelection")).intValue() != 0) {
            Host.key(Host.DOWN);
        }
        Host.key(Host.FIRE);
        assertEquals(0, menu.state);

        // A platform pause opens the pause menu by itself, and SOFT_RIGHT closes it.
        MIDletBridge.getMIDletAccess().pauseApp();
        assertEquals(5, menu.state);
        MIDletBridge.getMIDletAccess().startApp();
        Host.key(Host.SOFT_RIGHT);
        assertEquals(0, menu.state);

        Host.key(Host.SOFT_LEFT);
        Host.key(Host.DOWN);
        Host.key(Host.FIRE);
        assertFalse(GameScreen.soundOn);
        Host.key(Host.FIRE);
        assertTrue(GameScreen.soundOn);
        Host.key(Host.DOWN);
        Host.key(Host.FIRE);
        assertEquals(3, menu.state);
        Host.key(Host.SOFT_RIGHT);
        assertEquals(5, menu.state);
        Host.key(Host.DOWN);
        Host.key(Host.FIRE);
        assertEquals(2, menu.state);
        assertNull(Host.screen().scene);
    }

    @Test
    public void aMissingDataEntryEndsLoadingOnAnErrorThatReturnsToTheMainMenu() {
        MenuScreen menu = Host.toMainMenu();
        menu.resources.writeSaveState(new byte[]{5, 0});
        // Item 3 is entered and left before Continue, the same order Host.startAt uses after
        // writing a save.
        Host.choose(3);
        Host.toMainMenu();
        Host.choose(0);
        Host.waitFor("the error", () -> "读取数据错误！".equals(menu.message), 5000);
        assertEquals(15, menu.state);
        Host.key(Host.SOFT_LEFT);
        assertEquals(2, menu.state);
        assertNull(Host.screen().scene);
        // Deleting the store keeps the stage-5 save from reaching later tests.
        menu.resources.deleteSaveStore();
    }
}
