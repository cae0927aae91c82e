/*
 * Plays stage 0 through real key presses and checks the hero's states, positions and health tick
 * by tick. Each test starts a new game with enemies cleared, places the hero at a tile column and
 * row, taps or holds keys, and waits for numbered states; digit keys are sent as their character
 * codes.
 */
package unnamed;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class HeroTest {
    private GameStage scene;

    @Before
    public void startStageZero() {
        // A fresh new game per test keeps a hero left hanging or dead out of the next test.
        scene = Host.playStageZero();
    }

    private static Player2 hero() {
        return Host.screen().scene.player;
    }

    private static void waitState(int state) {
        // 3000 ms allows 37 ticks of 80 ms; the message carries the state at the start of the
        // wait.
        Host.waitFor("state " + state + " (now " + Player2.state + ")", () -> Player2.state == state, 3000);
    }

    @Test
    public void holdingADirectionWalksThenRunsAndLettingGoStandsAtOnce() {
        Host.place(4, 22);
        Host.down(Host.RIGHT);
        waitState(2);
        waitState(3);
        // At full run the speed is 4 << 8, four pixels a tick.
        assertEquals(4 << 8, Player2.velocityX);
        Host.up(Host.RIGHT);
        Host.ticks(1);
        assertEquals(0, Player2.state);
        int stopped = Host.heroX();
        // Three more ticks at the same x show the stop has no slide.
        Host.ticks(3);
        assertEquals(stopped, Host.heroX());
    }

    @Test
    public void downCrouchesTheCrouchWalksAndRunsAndUpStands() {
        Host.place(4, 22);
        Host.tap('8');
        waitState(1);
        Host.down(Host.RIGHT);
        waitState(4);
        waitState(5);
        Host.up(Host.RIGHT);
        Host.ticks(1);
        assertEquals(1, Player2.state);
        Host.tap('2');
        waitState(0);
    }

    @Test
    public void theHeroJumpsUpLeftAndRightAndAJumpEndsOnALedgeOrABar() {
        Host.place(10, 22);
        Host.tap('2');
        waitState(7);
        // Column 10 is x 80; a straight jump keeps it and lands back at 176, the top of row 22.
        assertEquals(80, Host.heroX());
        waitState(0);
        assertEquals(176, Host.heroY());
        Host.tap('1');
        waitState(7);
        assertTrue(Player2.facingLeft);
        waitState(0);
        assertTrue(Host.heroX() < 70);
        Host.tap('3');
        waitState(7);
        assertFalse(Player2.facingLeft);
        waitState(0);

        // At column 31 a ledge ends the jump in state 8 at y 136, five tiles up; at column 44 a
        // bar ends it in state 9.
        Host.place(31, 22);
        Host.tap('2');
        waitState(8);
        assertEquals(136, Host.heroY());
        Host.place(44, 22);
        Host.tap('2');
        waitState(9);
    }

    @Test
    public void aHangingHeroMovesAlongClimbsLetsGoGrabsFromACrouchAndTurnsOffABar() {
        Host.place(31, 22);
        Host.tap('2');
        waitState(8);
        int hanging = Host.heroX();
        Host.down(Host.RIGHT);
        waitState(6);
        // Holding right for 24 ticks carries the hanging hero more than a tile before the release
        // returns it to state 8.
        Host.ticks(24);
        Host.up(Host.RIGHT);
        Host.ticks(1);
        assertEquals(8, Player2.state);
        assertTrue(Host.heroX() > hanging + 8);
        Host.tap('2');
        waitState(18);
        waitState(1);
        assertEquals(136, Host.heroY());
        assertTrue(Host.heroX() > 34 * 8);

        // On the ledge at y 136, crouching twice drops over the edge to hang at x 320 facing left;
        // letting go falls 40 pixels, five tiles, to 176 with no health lost.
        Host.placeAt(306, 136);
        Host.tap(Host.LEFT);
        Host.ticks(1);
        assertTrue(Player2.facingLeft);
        Host.tap('8');
        waitState(1);
        Host.tap('8');
        waitState(17);
        waitState(8);
        assertTrue(Player2.facingLeft);
        assertEquals(320, Host.heroX());
        Host.tap('8');
        waitState(15);
        Host.waitFor("the landing", () -> Player2.state != 15, 2000);
        assertEquals(176, Host.heroY());
        assertEquals(150, Player2.health);

        // On the bar, '2' goes through states 19 and 20 and turns the hero to face left.
        Host.place(44, 22);
        Host.tap('2');
        waitState(9);
        Host.tap('2');
        waitState(19);
        waitState(20);
        assertTrue(Player2.facingLeft);
    }

    @Test
    public void aLongFallCostsHpAndAtNoHpTheHeroDiesAndTheSectionRestarts() {
        Host.place(57, 16);
        Host.down(Host.RIGHT);
        waitState(15);
        Host.up(Host.RIGHT);
        Host.waitFor("the landing", () -> Player2.state != 15, 2000);
        // Walking off at column 57, row 16, costs 30 of the 150 health, the same 30 the rules test
        // charges for six tiles.
        assertEquals(120, Player2.health);

        // Health is zeroed between ticks: state 16 follows, then the section restarts through
        // scene state 0 back to play with 150 health.
        Host.frozen(() -> Player2.health = 0);
        waitState(16);
        Host.waitFor("the section to restart", () -> scene.state == 0, 5000);
        Host.waitFor("play", () -> scene.state == 4, 5000);
        assertEquals(150, Player2.health);
    }

    @Test
    public void theAttacksAlternateTheirEffectsStrikeAndHitsFillTheEnergyUpToEight() {
        Host.only(1);
        Host.place(78, 22);
        Host.frozen(() -> Player2.energy = 6);
        Host.waitFor("the enemy", () -> Host.enemy(1) != null, 3000);
        Npc npc = Host.enemy(1);
        Host.frozen(() -> npc.hp = 200);
        Host.tap('5');
        // The two plain attacks alternate, so the second press gives the state that sums with the
        // first to 21.
        int first = Player2.state;
        Host.waitFor("the effect", () -> hero().attackIndex != -1, 1000);
        assertEquals(22, hero().attackAnim);
        waitState(0);
        Host.tap('5');
        assertEquals(21 - first, Player2.state);
        // Starting at 6, the hits leave energy at 8 and no higher.
        Host.waitFor("three hits", () -> Host.fight(npc) && npc.hp <= 170, 15000);
        assertEquals(8, Player2.energy);
    }

    private static void keys(char... keys) {
        for (char key : keys) {
            Host.tap(key);
        }
    }

    @Test
    public void eachComboNeedsItsEnergyAndSpendsItOnItsMoveAndEffect() {
        Host.place(4, 22);
        Host.frozen(() -> Player2.energy = 1);
        // With energy 1 the combo 9 # 0 does nothing, so six ticks later energy is unchanged.
        keys('9', '#', '0');
        Host.ticks(6);
        assertEquals(1, Player2.energy);

        // Each combo spends its cost: 9 # 0 and # 0 9 take 2, and 0 9 # # 9 takes 4 of 5, with
        // effect animations 21 and 23.
        Host.frozen(() -> Player2.energy = 2);
        keys('9', '#', '0');
        waitState(12);
        assertEquals(0, Player2.energy);
        Host.waitFor("the wave", () -> hero().attackAnim == 21, 2000);
        waitState(0);

        Host.frozen(() -> Player2.energy = 2);
        keys('#', '0', '9');
        waitState(13);
        assertEquals(0, Player2.energy);
        waitState(0);

        Host.frozen(() -> Player2.energy = 5);
        keys('0', '9', '#', '#', '9');
        waitState(14);
        assertEquals(1, Player2.energy);
        Host.waitFor("the burst", () -> hero().attackAnim == 23, 2000);
    }

    @Test
    public void aHitPushesTheHeroAwayAndAHitWhileHangingDropsIt() {
        Host.only(1);
        Host.place(78, 22);
        Host.waitFor("the hit", () -> Player2.health < 150, 10000);
        int hit = Host.heroX();
        // Three ticks after the hit the hero stands further left, pushed away.
        Host.ticks(3);
        assertTrue(Host.heroX() < hit);

        // In section 1, walking to x 104 and jumping grabs a hold in state 8; a hit there drops
        // the hero into state 15 before it lands in state 0.
        Host.startAt(0, 1);
        Host.down(Host.RIGHT);
        Host.waitFor("the slab", () -> Host.heroX() >= 104, 5000);
        Host.up(Host.RIGHT);
        Host.tap('2');
        waitState(8);
        int health = Player2.health;
        Host.waitFor("the hit", () -> Player2.state == 15, 15000);
        assertTrue(Player2.health < health);
        waitState(0);
    }
}
