import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 12: DEBUG-COFFEE Y goes straight from the menu to the interlude, and the interlude repeats five rounds on. */
public class CoffeeSwitchTest extends MidletHarness {

    /**
     * Two presses of 5 start the menu's first row, as startGame(0) does, so the switch skips the
     * maze.
     */
    @Test
    public void coffeeSwitchGoesStraightToTheInterlude() {
        startMidlet("src/test/resources/coffee.jad");
        press(KEY_5);
        press(KEY_5);
        waitFor("the interlude", () -> GameCanvas.subStage == 4 && GameCanvas.subStageStep == 10, 2000);
        assertEquals(0, PengoGame.stageNumber);
        // The interlude first shows at round 0 and next at round 5.
        waitFor("the next interlude", () -> PengoGame.stageNumber == 5, 30000);
        assertEquals(10, GameCanvas.subStageStep);
    }
}
