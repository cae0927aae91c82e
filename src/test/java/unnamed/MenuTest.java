/*
 * Drives the main menu through Host and checks four things. Cursor movement wraps. Item 0 is
 * reachable only once a save state exists. The help screen pages by whole screens. Help and about
 * both return to the menu (state 2) on the right soft key.
 */
package unnamed;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MenuTest {
    private MenuScreen menu;

    @Before
    public void openTheMainMenu() {
        menu = Host.toMainMenu();
    }

    /**
     * Reads the private selectedItem through Host.get and unboxes it via Number, so any numeric
     * field type works.
     */
    private int selected() {
        return ((Number) Host.get(menu, "selectedItem")).intValue();
    }

    @Test
    public void upAndDownWrapAndContinueIsListedOnlyWithASave() {
        // With no save store firstItem is 1: from item 3, three UPs go 2, 1 and wrap to 5, and
        // DOWN from 5 wraps back to 1, skipping 0.
        menu.resources.deleteSaveStore();
        Host.choose(3);
        Host.toMainMenu();
        assertEquals(1, menu.firstItem);
        assertEquals(3, selected());
        Host.key(Host.UP);
        Host.key(Host.UP);
        Host.key(Host.UP);
        assertEquals(5, selected());
        Host.key(Host.DOWN);
        assertEquals(1, selected());

        // A stored save state makes firstItem 0, so the same three UPs stop at 0 and only a fourth
        // wraps to 5.
        menu.resources.writeSaveState(new byte[]{0, 1});
        Host.choose(3);
        Host.toMainMenu();
        assertEquals(0, menu.firstItem);
        Host.key(Host.UP);
        Host.key(Host.UP);
        Host.key(Host.UP);
        assertEquals(0, selected());
        Host.key(Host.UP);
        assertEquals(5, selected());
        // The save is deleted so later tests start without one.
        menu.resources.deleteSaveStore();
    }

    @Test
    public void helpPagesDownAndUpAndTheRightSoftKeyReturns() {
        Host.choose(3);
        Host.waitFor("help", () -> menu.state == 3, 2000);
        // One page is the number of 16-pixel lines that fit into 208 pixels less the bar height
        // and 2 more.
        int page = (208 - MenuScreen.barHeight - 2) / 16;
        assertEquals(0, Host.get(menu, "scrollOffset"));
        Host.key(Host.DOWN);
        assertEquals(page, Host.get(menu, "scrollOffset"));
        Host.key(Host.DOWN);
        Host.key(Host.DOWN);
        Host.key(Host.DOWN);
        int last = ((Number) Host.get(menu, "scrollOffset")).intValue();
        // Further DOWN presses stop inside helpLines, and UP then goes back by exactly one page.
        assertTrue(last < ((String[]) Host.get(menu, "helpLines")).length);
        Host.key(Host.UP);
        assertEquals(last - page, Host.get(menu, "scrollOffset"));
        Host.key(Host.SOFT_RIGHT);
        assertEquals(2, menu.state);
    }

    @Test
    public void aboutShowsItsTextAndTheRightSoftKeyReturns() {
        Host.choose(4);
        Host.waitFor("about", () -> menu.state == 4, 2000);
        String[] lines = (String[]) Host.get(menu, "helpLines");
        assertEquals("示例发行商", lines[0]);
        assertTrue(StartTest.count(Host.snapshot(), 0xffcc00) > 0);
        Host.key(Host.SOFT_RIGHT);
        assertEquals(2, menu.state);
    }
}
