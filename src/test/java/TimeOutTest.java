import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 10: once time runs out, roaming enemies flee, even slots up and odd slots down. */
public class TimeOutTest extends MidletHarness {

    @Test
    public void roamingEnemiesFleeWhenTimeRunsOut() {
        startMidlet("MyApp.jad");
        startGame(0);
        pausePlay();
        // One tick from the end, and the short roam timers let the enemies move on soon after.
        PengoGame.timeLeft = 1;
        roam(0, 1, 9, 3);
        roam(1, 9, 1, 3);
        resume();
        waitFor("the flight", () -> PengoGame.enemyState[0] >= 19 && PengoGame.enemyState[1] >= 19, 3000);
        // The frame that starts the flight sets the direction after the state.
        frames(1);
        // Slot 0 is even, so it flees up; slot 1, odd, flees down.
        assertEquals(1, PengoGame.enemyDir[0]);
        assertEquals(3, PengoGame.enemyDir[1]);
    }
}
