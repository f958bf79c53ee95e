import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 11: three diamonds in a line give the bonus; the last enemy gone clears the stage; after stage 5 the ending shows. */
public class StageClearTest extends MidletHarness {

    @Test
    public void lineBonusThenStageClearThenEnding() {
        startMidlet("MyApp.jad");
        startGame(0);
        pausePlay();
        // Three in a row on row 3, away from the walls, earn the full 10000.
        PengoGame.diamondCols = new int[] {3, 4, 5};
        PengoGame.diamondRows = new int[] {3, 3, 3};
        int score = PengoGame.score;
        resume();
        // Step 5 shows the line bonus, and play returns to step 4.
        waitForStep(5, 2000);
        waitForStep(4, 15000);
        assertEquals(score + 10000, PengoGame.score);

        pause();
        // No enemies left ends the stage; round 5 makes the ending follow.
        PengoGame.enemiesLeft = 0;
        for (int i = 0; i < 4; ++i) PengoGame.enemyState[i] = 9;
        PengoGame.stageNumber = 5;
        resume();
        waitForStep(8, 20000);
        // Step 8 sets the bonus on its first frame, which runs on the frame after the one that set the step.
        frames(2);
        // 6000 less 6 a tick, never below 0: 500 ticks give 3000.
        assertEquals(Math.max(0, 6000 - 6 * PengoGame.elapsedTicks), PengoGame.bonus);
        score = PengoGame.score + PengoGame.bonus;
        // Step 16 is the ending, reached after the bonus is added.
        waitForStep(16, 20000);
        assertEquals(score, PengoGame.score);
        press(KEY_5);
        waitFor("the title", () -> GameCanvas.subStage == 2, 2000);
        assertEquals(score, PengoGame.topScores[0][0]);
        assertEquals(5, PengoGame.topStages[0][0]);
    }
}
