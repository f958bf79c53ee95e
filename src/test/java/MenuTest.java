import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Job 3: 2 and 8 move over six rows and wrap; SOUND flips, BACK returns to the title, a mode row starts that mode. */
public class MenuTest extends MidletHarness {

    @Test
    public void rowsWrapSoundFlipsBackReturnsAndAModeStarts() {
        startMidlet("MyApp.jad");
        press(KEY_5);
        // Menu rows 0 to 3 are the modes, 4 is SOUND and 5 is BACK.
        press(KEY_2);
        assertEquals("row 0 wraps up to BACK", 5, GameCanvas.subStageStep);
        press(KEY_8);
        assertEquals(0, GameCanvas.subStageStep);
        // Four downs from row 0 reach SOUND.
        for (int i = 0; i < 4; ++i) press(KEY_8);
        press(KEY_5);
        assertFalse(GameCanvas.soundEnabled);
        press(KEY_8);
        press(KEY_5);
        assertEquals("BACK", 2, GameCanvas.subStage);
        frames(2);
        // Byte 160 of the record is the sound setting; 0 is off.
        assertEquals("the title saved the sound setting", 0, GameCanvas.readRecord("status")[160]);
        press(KEY_5);
        // The menu opens again on row 0, so two downs reach row 2, HARD.
        press(KEY_8);
        press(KEY_8);
        press(KEY_5);
        assertEquals(4, GameCanvas.subStage);
        assertEquals("HARD", 2, PengoGame.gameMode);
    }
}
