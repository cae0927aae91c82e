/*
 * Checks the exit item: from the main menu, UP then FIRE ends the MIDlet and clears its game
 * screen, while the host stays up.
 */
package unnamed;

import actionengine.GameMIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

public class ExitTest {
    @Test
    public void exitEndsTheMidletAndLeavesTheHostRunning() {
        Host.toMainMenu();
        GameMIDlet midlet = GameMIDlet.instance;
        Host.key(Host.UP);
        Host.down(Host.FIRE);
        // Each waitFor tick is 80 ms, so 3000 allows 37 ticks.
        Host.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet, 3000);
        assertNull(GameMIDlet.gameScreen);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
