import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 6: touching a roaming enemy kills the player, the last life falls, GAME OVER, and 5 records the score. */
public class DeathTest extends MidletHarness {

    @Test
    public void enemyContactLeadsToGameOverAndTheScoreIsRecorded() {
        startMidlet("MyApp.jad");
        startGame(0);
        pausePlay();
        // With no life left the coming death takes lives to -1, which is game over.
        PengoGame.lives = 0;
        PengoGame.score = 1234;
        roam(0, PengoGame.pengoCol, PengoGame.pengoRow, 1000);
        resume();
        // Step 11 follows the contact; 13 is the game over step, as loseLife sets it.
        waitForStep(11, 2000);
        waitForStep(13, 15000);
        assertEquals(-1, PengoGame.lives);
        press(KEY_5);
        waitFor("the title", () -> GameCanvas.subStage == 2, 2000);
        assertEquals(1234, PengoGame.topScores[0][0]);
        assertEquals(1, PengoGame.topStages[0][0]);
    }
}
