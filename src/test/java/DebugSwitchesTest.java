import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 12: DEBUG-SCORESTOP Y starts at 9999949 (endless at round 998), DEBUG-NODEAD other than N keeps the player alive. */
public class DebugSwitchesTest extends MidletHarness {

    @Test
    public void scoreStopAndNoDeadSwitches() {
        startMidlet("src/test/resources/scorestop-nodead.jad");
        startGame(3);
        assertEquals(9999949, PengoGame.score);
        assertEquals(998, PengoGame.stage2);
        waitForStep(4, 10000);
        pause();
        PengoGame.spawnDelay = 1000000;
        PengoGame.enemyState[0] = 15;
        PengoGame.enemyTimer[0] = 1000;
        PengoGame.enemyX[0] = PengoGame.pengoX;
        PengoGame.enemyY[0] = PengoGame.pengoY;
        resume();
        frames(5);
        assertEquals("touching the enemy does no harm", 4, GameCanvas.subStageStep);
    }
}
