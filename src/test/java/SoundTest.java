import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 9: key 1 turns the music off and on once a player exists, and the setting is saved. */
public class SoundTest extends MidletHarness {

    @Test
    public void keyOneTogglesSoundOnceATuneHasPlayed() {
        startMidlet("MyApp.jad");
        // No tune has played yet, so there is no player and the key is ignored.
        press(KEY_1);
        assertTrue("no player yet, so the key does nothing", GameCanvas.soundEnabled);
        // Turning a title page plays a tune and creates the player.
        press(KEY_6);
        press(KEY_1);
        assertFalse(GameCanvas.soundEnabled);
        press(KEY_1);
        assertTrue(GameCanvas.soundEnabled);
        // Sound is left off, so the saved byte should be 0.
        press(KEY_1);
        press(KEY_4);
        frames(2);
        assertEquals("a page change saves the record", 0, GameCanvas.readRecord("status")[160]);
    }
}
