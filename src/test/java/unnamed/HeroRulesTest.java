/*
 * Tests the hero's rules on a loaded stage 0 by calling Player2's methods directly, private ones
 * by reflection, while Host holds the game loop. Positions and speeds are 8.8 fixed point, so 32
 * << 8 is 32 pixels, and a tile is 8 pixels; standing resets the hero at a known spot before a
 * rule is tried.
 */
package unnamed;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class HeroRulesTest {
    private static Player2 hero;

    /** A loaded stage 0; Host leaves its game loop held between two ticks, so the rules run alone. */
    @BeforeClass
    public static void loadTheStageAndHoldTheLoop() {
        Host.newGame();
        hero = Host.screen().scene.player;
    }

    /**
     * getDeclaredMethod on Player2 finds private methods but not inherited ones; the method runs
     * on the shared hero.
     */
    private static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method method = Player2.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(hero, args);
    }

    /** The hero standing on the ground at tile column 4, in state, with an empty queue. */
    private static void standing(int state) {
        hero.resetState();
        Player2.posX = 32 << 8;
        Player2.posY = 176 << 8;
        Player2.state = (byte) state;
        hero.enterState(false);
    }

    @Test
    public void eachActionPicksTheOneThatFollowsIt() throws Exception {
        // Each pair is {nextAction, expected followAction}; 0 follows itself and 20 leads back to
        // 9.
        int[][] follows = {{0, 0}, {4, 1}, {6, 8}, {9, 15}, {19, 20}, {20, 9}, {12, 0}};
        for (int[] pair : follows) {
            Player2.nextAction = (byte) pair[0];
            call("resolveFollowAction", new Class[0]);
            assertEquals("after " + pair[0], pair[1], Player2.followAction);
        }
    }

    @Test
    public void anActionEndsOnlyOnItsLastFrameAndThenTheQueueMovesUp() throws Exception {
        standing(10);
        Player2.currentAction = 2;
        // Arguments 0 and 1 do not end action 10, so the state stays; 2 and 0 do, the queued
        // action 2 becomes the state and the queue empties, with speed 2 << 8 = 512.
        assertFalse((Boolean) call("tryEndAction", new Class[]{int.class, int.class}, 0, 1));
        assertEquals(10, Player2.state);
        assertTrue((Boolean) call("tryEndAction", new Class[]{int.class, int.class}, 2, 0));
        assertEquals(2, Player2.state);
        assertEquals(0, Player2.currentAction);
        assertEquals(2 << 8, Player2.velocityX);
    }

    private static int fall(int tiles) throws Exception {
        standing(15);
        // groundY sits tiles * 8 pixels above the feet at 176, so ending the fall lands the hero
        // that far down.
        hero.groundY = 176 - tiles * 8;
        Player2.health = 300;
        call("tryEndAction", new Class[]{int.class, int.class}, 0, 0);
        assertEquals(0, Player2.state);
        return 300 - Player2.health;
    }

    @Test
    public void aFallOfMoreThanFiveTilesCostsMoreForEachTile() throws Exception {
        // Five tiles cost nothing, six cost 30 and eight cost 120 of the 300 health.
        assertEquals(0, fall(5));
        assertEquals(30, fall(6));
        assertEquals(120, fall(8));
    }

    @Test
    public void aComboOpensOnlyWithEnoughEnergyAndEachKeyMustComeInTime() {
        standing(0);
        // With energy 1 the key opens no combo; with 2 it opens combo 12.
        Player2.energy = 1;
        hero.pressKey("9");
        assertEquals(-1, hero.pendingCombo);
        Player2.energy = 2;
        hero.pressKey("9");
        assertEquals(12, hero.pendingCombo);
        // Moving lastKeyTime back fakes elapsed time: gaps of 900 and 700 ms are still accepted,
        // and the last key completes the combo, clearing pendingCombo to -1 and setting action 13.
        hero.lastKeyTime -= 900;
        hero.pressKey("#");
        assertEquals(13, hero.pendingCombo);
        assertEquals(1, hero.keyIndex);
        hero.lastKeyTime -= 700;
        hero.pressKey("0");
        assertEquals(2, hero.keyIndex);
        hero.lastKeyTime -= 100;
        hero.pressKey("9");
        assertEquals(-1, hero.pendingCombo);
        assertEquals(13, Player2.currentAction);
    }

    @Test
    public void aHitPushesForTwoTicksThenHalvesAndTimersRestAtTheirValue() {
        // computeSpeed keeps 300 for 7, gives -1536 and 1024 (-6 and 4 pixels a tick) for 5 and 4,
        // and halves 300 to 150 for 3.
        assertEquals(300, hero.computeSpeed(7, true, true, 300));
        assertEquals(-1536, hero.computeSpeed(5, true, true, 300));
        assertEquals(1024, hero.computeSpeed(4, false, false, 300));
        assertEquals(150, hero.computeSpeed(3, false, false, 300));
        // decayTowards counts 6 down to 5, resets 0 to 7 and leaves 9 as it is.
        assertEquals(5, hero.decayTowards((byte) 6, (byte) 7));
        assertEquals(7, hero.decayTowards((byte) 0, (byte) 7));
        assertEquals(9, hero.decayTowards((byte) 9, (byte) 7));
    }

    @Test
    public void aJumpPredictsTheLedgeItWillReachAndOtherActionsPredictNothing() {
        standing(0);
        assertNull(hero.findJumpTarget());
        // 31 * 8 << 8 puts the hero at column 31; with no sideways speed the jump predicts a
        // target there, while at column 10 it predicts none.
        Player2.posX = 31 * 8 << 8;
        Player2.state = 7;
        hero.enterState(false);
        Player2.velocityX = 0;
        assertArrayEquals(new byte[]{0, 3, 5, 32, 17, 2}, hero.findJumpTarget());
        Player2.posX = 10 * 8 << 8;
        assertNull(hero.findJumpTarget());
    }

    @Test
    public void mapEdgesStopOnlyTheStepTowardThemAndTheBottomIsReported() {
        // Only a step toward an edge is stopped: x -20 gives -1 moving left but 0 moving right, x
        // 950 moving right gives -2, and y 218 and y 12 give -2 and -1 on the y side.
        byte[] box = {0, -28, 14, -2};
        assertArrayEquals(new byte[]{-1, 0}, hero.checkMapEdges(-20, 100, box, -1));
        assertArrayEquals(new byte[]{0, 0}, hero.checkMapEdges(-20, 100, box, 1));
        assertArrayEquals(new byte[]{-2, 0}, hero.checkMapEdges(120 * 8 - 10, 100, box, 1));
        assertArrayEquals(new byte[]{0, -2}, hero.checkMapEdges(100, 26 * 8 + 10, box, 0));
        assertArrayEquals(new byte[]{0, -1}, hero.checkMapEdges(100, 12, box, 0));
    }
}
