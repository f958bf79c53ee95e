import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 10: once time runs out, roaming enemies flee, even slots up and odd slots down. */
public class TimeOutTest extends MidletHarness {

    @Test
    public void roamingEnemiesFleeWhenTimeRunsOut() {
        startMidlet("MyApp.jad");
        startPausedPlay();
        PengoGame.timeLeft = 1;
        roam(0, 1, 9);
        roam(1, 9, 1);
        resume();
        waitFor("the flight", () -> PengoGame.enemyState[0] >= 19 && PengoGame.enemyState[1] >= 19, 3000);
        assertEquals(1, PengoGame.enemyDir[0]);
        assertEquals(3, PengoGame.enemyDir[1]);
    }

    private static void roam(int slot, int col, int row) {
        PengoGame.enemyState[slot] = 15;
        PengoGame.enemyTimer[slot] = 3;
        PengoGame.enemyCol[slot] = col;
        PengoGame.enemyRow[slot] = row;
        PengoGame.enemyX[slot] = PengoGame.columnToFixed(col);
        PengoGame.enemyY[slot] = PengoGame.rowToFixed(row);
    }
}
