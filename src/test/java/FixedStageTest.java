import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 4: an easy stage carves the maze from the level data, shows READY, then the player moves and pushes ice. */
public class FixedStageTest extends MidletHarness {

    @Test
    public void mazeFromLevelDataCarvesThenIceSlidesAndBreaks() {
        startMidlet("MyApp.jad");
        startGame(0);
        byte[] level = PengoGame.levelData;
        for (int y = 1; y < 10; ++y) for (int x = 1; x < 10; ++x) {
            int cell = PengoGame.board[y][x];
            // A stage stores its 11 by 11 grid row by row, so cell (5,5) is byte 60. 0 becomes
            // floor, 22 a diamond, anything else ice or an egg.
            switch (level[y * 11 + x]) {
                case 0: assertEquals(17, cell); break;
                case 22: assertTrue(cell >= 1 && cell <= 3); break;
                default: assertTrue(cell == 0 || (cell >= 4 && cell <= 7));
            }
        }
        // Egg columns sit at bytes 121 to 124 and rows at 125 to 128, read backwards: egg 0 is at
        // (level[124], level[128]).
        for (int i = 0; i < 4; ++i) assertEquals(4 + i, PengoGame.board[level[125 + 3 - i]][level[121 + 3 - i]]);

        pausePlay();
        // Nothing is changed while paused; the pair only waits until play is running.
        resume();
        // The player starts on (5,5) with ice above it and floor up to row 1 beyond.
        press(KEY_2);
        assertEquals("ice ahead: the player only turns", 5, PengoGame.pengoRow);
        press(KEY_5);
        frames(5);
        assertEquals(17, PengoGame.board[4][5]);
        assertEquals("the pushed ice slid up to the wall", 0, PengoGame.board[1][5]);

        // To the left, ice (4,5) slides one cell to (3,5), where ice lies behind it; pushed again it breaks.
        press(KEY_4);
        press(KEY_5);
        frames(3);
        assertEquals(0, PengoGame.board[5][3]);
        press(KEY_4);
        // The player stepped into the cell the slid ice left.
        assertEquals(4, PengoGame.pengoCol);
        int score = PengoGame.score;
        press(KEY_5);
        // Breaking ice scores 30 on the push itself, before its animation ends.
        assertEquals(score + 30, PengoGame.score);
        frames(5);
        assertEquals(17, PengoGame.board[5][3]);

        // A held direction key stays held from frame to frame: the player walks on down to row 7.
        press(KEY_6);
        // Pressed without release, so the key stays held over the frames that follow.
        canvas().keyPressed(KEY_8);
        frames(8);
        canvas().keyReleased(KEY_8);
        assertEquals(5, PengoGame.pengoCol);
        assertEquals(7, PengoGame.pengoRow);
    }
}
