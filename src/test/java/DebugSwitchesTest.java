import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 12: DEBUG-SCORESTOP Y starts at 9999949 (endless at round 998), DEBUG-NODEAD other than N keeps the player alive. */
public class DebugSwitchesTest extends MidletHarness {

    @Test
    public void scoreStopAndNoDeadSwitches() {
        startMidlet("src/test/resources/scorestop-nodead.jad");
        startGame(3);
        assertEquals(9999949, PengoGame.score);
        assertEquals(998, PengoGame.stageNumber);
        pausePlay();
        roam(0, PengoGame.pengoCol, PengoGame.pengoRow, 1000);
        resume();
        // Step 4 is play; a death would move the step on within these frames.
        frames(5);
        assertEquals("touching the enemy does no harm", 4, GameCanvas.subStageStep);
    }
}
