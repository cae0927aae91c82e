/*
 * Plays whole stages to their exits. The exit stays shut while the boss lives and opens when it
 * dies, and a cleared stage is saved and leads to the next. Clearing stage 3 ends the game and
 * returns to the main menu. A stage 2 enemy strikes through its attack effect, and the hero's
 * death restarts the section. States seen here are 0 death, 1 cleared, 2 end, 4 play and 6 on
 * entering the next stage.
 */
package unnamed;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class StageExitTest {
    /** Stands at the locked exit, beats the boss, and goes back to the exit. */
    private static GameStage beatTheBossAndLeave(int boss) {
        // Column 85 is the exit; 25 ticks there must leave it locked and in play. Setting the
        // boss's hp to 1 while frozen lets one blow end the fight.
        GameStage scene = Host.screen().scene;
        Host.only(boss);
        Host.place(85, 22);
        Host.ticks(25);
        assertTrue(scene.exitLocked);
        assertEquals(4, scene.state);

        Host.place(68, 22);
        Host.waitFor("the boss", () -> Host.enemy(boss) != null, 3000);
        Npc npc = Host.enemy(boss);
        Host.frozen(() -> npc.hp = 1);
        Host.waitFor("the boss to fall", () -> Host.fight(npc) && npc.state == 3, 15000);
        Host.waitFor("the exit to open", () -> !scene.exitLocked, 5000);
        Host.place(85, 22);
        return scene;
    }

    @Test
    public void theExitOpensWhenTheBossDiesAndTheClearedStageLeadsToTheNext() {
        Host.startAt(1, 0);
        beatTheBossAndLeave(7);
        GameStage scene = Host.screen().scene;
        Host.waitFor("the stage to be cleared", () -> scene.state == 1, 3000);
        assertEquals("恭喜过关", scene.resultMessages[scene.state][0]);
        // The save state {2, 0} names stage 2, section 0.
        assertArrayEquals(new byte[]{2, 0}, Host.menu().resources.readSaveState());
        // The next stage must be a new GameStage object, and the menu must be idle too, before the
        // stage number is read.
        Host.waitFor("the next stage", () -> Host.screen().scene != null && Host.screen().scene != scene
                && Host.menu().isIdle(), 10000);
        assertEquals(2, GameScreen.stage);
        assertEquals(6, Host.screen().scene.state);
    }

    @Test
    public void clearingTheLastStageShowsTheEndAndReturnsToTheMainMenu() {
        Host.startAt(3, 0);
        GameStage scene = beatTheBossAndLeave(12);
        Host.waitFor("the end", () -> scene.state == 2, 3000);
        assertEquals("您通关了", scene.resultMessages[scene.state][0]);
        Host.waitFor("the main menu", () -> Host.menu().state == 2, 10000);
    }

    @Test
    public void aStageTwoKindStrikesThroughItsAttackEffect() {
        Host.startAt(2, 0);
        Host.only(8);
        Host.place(14, 22);
        Host.waitFor("the enemy", () -> Host.enemy(8) != null, 3000);
        Npc npc = Host.enemy(8);
        Host.waitFor("the attack effect", () -> npc.attackIndex != -1, 10000);
        // attackAnim 4 is the effect move; the hit shows as the hero's health falling below 450.
        assertEquals(4, npc.attackAnim);
        Host.waitFor("the hit", () -> Player2.health < 450, 10000);
    }

    @Test
    public void theHerosDeathShowsItsMessageAndRestartsTheSection() {
        Host.newGame();
        GameStage scene = Host.play();
        Host.clearEnemies();
        // Column 70 is over a pit in the ground rows, so the hero dies with no enemy present. The
        // restart puts it at pixel 24 (posX holds pixels shifted left 8) with full 150 health.
        Host.place(70, 22);
        Host.waitFor("the death", () -> scene.state == 0, 5000);
        assertEquals("英雄已倒下", scene.resultMessages[scene.state][0]);
        Host.waitFor("the restart", () -> scene.state == 4, 5000);
        assertEquals(24, Player2.posX >> 8);
        assertEquals(150, Player2.health);
        assertNotEquals(null, scene.player);
    }
}
