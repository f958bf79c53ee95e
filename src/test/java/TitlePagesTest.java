/*
 * Pages the title screen with keys 4 and 6 and with the device's LEFT and RIGHT key codes. It
 * checks that pages 0 to 6 wrap both ways and that 5 opens the menu at its first row.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 2: 4 and 6, left and right page through the seven title pages and wrap; 5 opens the menu. */
public class TitlePagesTest extends MidletHarness {

    @Test
    public void keysPageThroughSevenPagesAndFiveOpensTheMenu() {
        startMidlet("MyApp.jad");
        press(KEY_4);
        assertEquals("page 0 wraps back to page 6", 6, GameCanvas.subStageStep);
        press(KEY_6);
        assertEquals(0, GameCanvas.subStageStep);
        // getKeyCode maps the game actions to this device's own keys, so the arrow keys are tested
        // alongside 4 and 6.
        press(canvas().getKeyCode(Canvas.RIGHT));
        press(canvas().getKeyCode(Canvas.RIGHT));
        assertEquals(2, GameCanvas.subStageStep);
        press(canvas().getKeyCode(Canvas.LEFT));
        assertEquals(1, GameCanvas.subStageStep);
        // From page 1, six presses run through pages 2 to 6 and then wrap to 0.
        for (int i = 0; i < 6; ++i) press(KEY_6);
        assertEquals("page 6 wraps on to page 0", 0, GameCanvas.subStageStep);
        press(KEY_5);
        assertEquals(3, GameCanvas.subStage);
        assertEquals(0, GameCanvas.subStageStep);
    }
}
