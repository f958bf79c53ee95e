import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: the loading screen runs to the title, and a first run creates the record with sound on. */
public class StartTest extends MidletHarness {

    @Test
    public void loadingReachesTheTitleAndCreatesTheRecord() {
        startMidlet("MyApp.jad");
        // The frame that opens the title sets the page after the screen.
        frames(1);
        assertEquals(0, GameCanvas.subStageStep);
        assertNotNull(PengoGame.levelData);
        // 15 stages of 129 bytes: 121 grid cells, then 4 egg columns and 4 egg rows.
        assertEquals(15 * 129, PengoGame.levelData.length);
        assertEquals(175, PengoGame.spriteImages.length);
        assertNotNull(PengoGame.fontImages[1]);
        byte[] record = GameCanvas.readRecord("status");
        assertEquals(161, record.length);
        // Byte 160 is the sound setting; 1 is on.
        assertEquals(1, record[160]);
        assertTrue(GameCanvas.soundEnabled);
    }
}
