/*
 * Plays stage 0 through Host with key input and game ticks. It checks the hero's walking, wall
 * stops, jumps, falls and attacks, and an enemy's approach, death and respawn. It also covers a
 * ranged enemy's projectiles, the map's item, trap, animated object and platform, and the opening
 * dialog. Player2 state numbers seen here are 0 idle, 7 jump, 10 attack and 15 fall.
 */
package unnamed;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class PlayTest {
    private GameStage scene;

    @Before
    public void startStageZero() {
        scene = Host.playStageZero();
    }

    @Test
    public void theHeroWalksIsStoppedByAWallJumpsLandsAttacksAndFallsOffAnEdge() {
        Host.place(24, 22);
        Host.hold(Host.RIGHT, 25);
        Host.ticks(3);
        int stopped = Host.heroX();
        // The wall starts at pixel 35 * 8 = 280; the hero stops with its x between 256 and 266,
        // and holding RIGHT for 10 more ticks must not move it.
        assertTrue("stopped at the tower", stopped < 35 * 8 - 14 && stopped > 35 * 8 - 24);
        // 176 = 22 * 8, the pixel top of row 22, where the hero stands on the ground.
        assertEquals(176, Host.heroY());
        Host.hold(Host.RIGHT, 10);
        Host.ticks(3);
        assertEquals(stopped, Host.heroX());

        Host.place(4, 22);
        // Key 2 enters state 7 and lifts the hero at once; the wait covers the whole arc until it
        // stands at 176 again.
        Host.key('2');
        assertEquals(7, Player2.state);
        assertTrue(Host.heroY() < 176);
        Host.waitFor("the landing", () -> Player2.state != 7, 3000);
        assertEquals(176, Host.heroY());

        // Key 5 starts the attack, state 10, which returns to 0 without further input.
        Host.key('5');
        assertEquals(10, Player2.state);
        Host.waitFor("the attack to end", () -> Player2.state == 0, 2000);

        // Placed on the high block whose top is row 16, holding RIGHT walks off its edge into
        // state 15, and after the drop the hero again stands at 176.
        Host.place(57, 16);
        Host.down(Host.RIGHT);
        Host.waitFor("the fall", () -> Player2.state == 15, 2000);
        Host.up(Host.RIGHT);
        Host.waitFor("the landing", () -> Player2.state != 15, 3000);
        assertEquals(176, Host.heroY());
    }

    @Test
    public void anEnemyAppearsAttacksIsHurtDiesAndComesBack() {
        Host.only(1);
        Host.place(78, 22);
        Host.waitFor("the enemy to appear", () -> Host.enemy(1) != null, 2000);
        Npc npc = Host.enemy(1);
        int spawnX = npc.posX;
        // The enemy must have walked left of its spawn point and cut the hero's health below its
        // starting 150.
        Host.waitFor("the enemy to come and strike", () -> Player2.health < 150, 8000);
        assertTrue(npc.posX < spawnX);
        assertTrue(npc.facingRight);

        // Host.fight runs on each poll of the wait; one landed blow shows as damageAmount -10 and
        // leaves 30 - 10 = 20 hp.
        Host.waitFor("the hero's attack to land", () -> Host.fight(npc) && npc.damageAmount == -10, 8000);
        assertEquals(20, npc.hp);
        Host.waitFor("the enemy to die", () -> Host.fight(npc) && npc.state == 3, 20000);
        Host.waitFor("the body to go", () -> Host.enemy(1) == null, 5000);
        // The removed enemy leaves a countdown of 63 in byte 7 of its spawn row. Setting it to 1
        // while frozen makes the comeback due at the next countdown step, and the enemy returns
        // with its full 30 hp.
        assertEquals(63, GameStage.spawns[0][7]);
        Host.frozen(() -> GameStage.spawns[0][7] = 1);
        Host.waitFor("the enemy to come back", () -> Host.enemy(1) != null, 5000);
        assertEquals(30, Host.enemy(1).hp);
    }

    @Test
    public void aRangedEnemyThrowsProjectilesThatCostHp() {
        // Kind 3 spawns at column 105 and is approached from 97; one projectile hit costs exactly
        // 10 of the hero's 150.
        Host.only(3);
        Host.place(97, 22);
        Host.waitFor("the enemy to appear", () -> Host.enemy(3) != null, 2000);
        Npc npc = Host.enemy(3);
        Host.waitFor("a projectile", () -> npc.projectiles.size() > 0, 8000);
        Host.waitFor("the hit", () -> Player2.health < 150, 8000);
        assertEquals(140, Player2.health);
    }

    @Test
    public void anItemStruckHealsAndReturnsATrapHurtsAPlatformCarriesAndAnObjectAnimates() {
        Host.place(8, 22);
        // Health is lowered while frozen so the struck item's healing shows as a return to the
        // full 150.
        Host.frozen(() -> Player2.health = 50);
        Host.key('5');
        Host.ticks(3);
        assertEquals(150, Player2.health);
        // Byte 4 of the item row becomes a countdown of 64, masked with 0xff because the array
        // holds signed bytes; set to 1, it reaches 0 within 17 ticks, one 16-tick step.
        assertEquals(64, GameStage.items[1][4] & 0xff);
        Host.frozen(() -> GameStage.items[1][4] = 1);
        Host.ticks(17);
        assertEquals(0, GameStage.items[1][4]);

        Host.place(15, 22);
        // Standing near the trap wakes it (byte 2 becomes 1) without harm; walking into it then
        // costs 25, from 150 to 125.
        Host.waitFor("the trap to wake", () -> scene.traps[0][2] == 1, 2000);
        assertEquals(150, Player2.health);
        Host.hold(Host.RIGHT, 4);
        Host.waitFor("the trap to hurt", () -> Player2.health == 125, 2000);

        Host.place(22, 22);
        // Frame index 1 of the animated object must change within 4 ticks.
        int frame = scene.animObjects[0][1];
        Host.ticks(4);
        assertNotEquals(frame, scene.animObjects[0][1]);

        // platformState -2 marks the hero standing on the platform, after which 20 ticks carry it
        // over 10 pixels right with its feet at 168 = 21 * 8, the platform's row.
        Host.place(59, 22);
        Host.ticks(2);
        assertEquals(1, scene.platforms[1][1]);
        Host.down(Host.RIGHT);
        Host.waitFor("the hero to step on the platform", () -> GameStage.platformState == -2, 5000);
        Host.up(Host.RIGHT);
        Host.ticks(3);
        int riding = Host.heroX();
        Host.ticks(20);
        assertTrue("carried", Host.heroX() > riding + 10);
        assertEquals(168, Host.heroY());
    }

    @Test
    public void theDialogPagesAndTheStageTitleFollows() {
        // A new game opens a two-text dialog (state 5). Key 5 turns a page, the right soft key
        // skips to state 3 and then play (state 4), and the used trigger is cleared to null.
        Host.newGame();
        Host.key(Host.FIRE);
        Host.waitFor("the dialog", () -> Host.screen().scene.state == 5, 3000);
        GameStage stage = Host.screen().scene;
        assertEquals(2, stage.dialogLines.length);
        assertEquals(0, stage.dialogPage);
        Host.tap('5');
        assertEquals(1, stage.dialogPage);
        Host.tap(Host.SOFT_RIGHT);
        assertEquals(3, stage.state);
        Host.waitFor("play", () -> stage.state == 4, 6000);
        assertEquals(null, stage.dialogTriggers[0]);
    }
}
