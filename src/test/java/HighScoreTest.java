import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 7: a score goes into its mode's top five, is saved, and all five ranks read back. */
public class HighScoreTest extends MidletHarness {

    @Test
    public void fifthPlaceIsSavedAndReadBack() {
        startMidlet("MyApp.jad");
        startGame(0);
        pausePlay();
        PengoGame.topScores[0] = new int[] {5000, 4000, 3000, 2000, 1000};
        PengoGame.topStages[0] = new int[] {5, 4, 3, 2, 1};
        PengoGame.score = 1500;
        // 9 while paused records the score and returns to the title, which saves the record.
        press(KEY_9);
        waitFor("the title", () -> GameCanvas.subStage == 2, 2000);
        frames(2);

        byte[] record = GameCanvas.readRecord("status");
        // 4 modes of 5 ranks of 8 bytes make 160, then one sound byte at 160.
        assertEquals(161, record.length);
        // Rank r of mode m sits at (5 * m + r) * 8: score first, round 4 bytes on; rank 4 is fifth
        // place.
        assertEquals(1500, PengoGame.readInt(record, (5 * 0 + 4) * 8));
        assertEquals(1, PengoGame.readInt(record, (5 * 0 + 4) * 8 + 4));
        assertEquals(1, record[160]);

        PengoGame.topScores[0] = new int[5];
        PengoGame.topStages[0] = new int[5];
        // Tables zeroed, so only the record can refill them.
        PengoGame.loadSaveData();
        assertArrayEquals(new int[] {5000, 4000, 3000, 2000, 1500}, PengoGame.topScores[0]);
        assertArrayEquals(new int[] {5, 4, 3, 2, 1}, PengoGame.topStages[0]);
    }
}
