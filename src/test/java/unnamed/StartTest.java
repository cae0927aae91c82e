package unnamed;

import actionengine.GameMIDlet;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class StartTest {
    @Test
    public void theHostStartsTheMidletAndAKeyLeavesTheSplash() {
        Host.start();
        assertNotNull(GameMIDlet.instance);
        assertEquals(1, Host.menu().state);
        MenuScreen menu = Host.toMainMenu();
        assertEquals(2, menu.state);
    }
}
