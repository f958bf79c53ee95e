/*
 * Checks the game's rules by calling PengoGame's static methods directly, with no MIDlet or frame
 * loop running. setUpDevice installs an emulator device once per class so GameCanvas can get its
 * font. setUpBoard then rebuilds the board and resets the shared statics before each test, because
 * every test reads and writes the same static state and leftovers would change later results. Each
 * test places blocks or enemy states, calls one rule method, and asserts the board, score and step
 * that follow.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * The rules the jobs rest on, called directly on the game's static methods. No MIDlet and no frame
 * thread run in this JVM; only the emulator's device is set up, for GameCanvas's font.
 */
public class GameRulesTest {

    @BeforeClass
    public static void setUpDevice() throws Exception {
        // Only the font manager, input method and device display are backed; the display component
        // is null and platform requests are refused.
        EmulatorContext context = new EmulatorContext() {
            private final FontManager fontManager = new J2SEFontManager();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);

            public DisplayComponent getDisplayComponent() { return null; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            public InputStream getResourceAsStream(String name) { return getClass().getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        // Makes the created device current, loaded through the test class loader so it shares the
        // classes the tests use.
        DeviceFactory.setDevice(DeviceImpl.create(context, GameRulesTest.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
    }

    /** Walls round ice everywhere, the player on (5,5) facing up, no block moving, every enemy gone. */
    @Before
    public void setUpBoard() {
        PengoGame.traceRoute(true);
        PengoGame.resetPengo();
        PengoGame.facing = 1;
        PengoGame.clearBlocks();
        PengoGame.clearWallTimers();
        // State 9 is the state the tests treat as gone: kicked and crushed enemies end there.
        Arrays.fill(PengoGame.enemyState, 9);
        // Starting from 4 lets each test see one removal as 3.
        PengoGame.enemiesLeft = 4;
        // A delay of a million holds the eggs back so no enemy hatches mid-test, as pausePlay does
        // in the harness.
        PengoGame.spawnDelay = 1000000;
        PengoGame.score = 0;
        PengoGame.blocksAligned = false;
        PengoGame.gameMode = 0;
    }

    /**
     * Takes the three columns first, then the three rows. It clears blocksAligned first so a line
     * from an earlier call cannot carry over.
     */
    private static void diamonds(int... colsThenRows) {
        PengoGame.blocksAligned = false;
        PengoGame.diamondCols = Arrays.copyOfRange(colsThenRows, 0, 3);
        PengoGame.diamondRows = Arrays.copyOfRange(colsThenRows, 3, 6);
        PengoGame.checkBlockAlignment();
    }

    @Test
    public void threeDiamondsInALineGiveTheBonusHalvedAgainstAWall() {
        // These are cells (3,3), (4,3) and (5,3), a row away from any wall, so the full 10000 is
        // paid.
        diamonds(3, 4, 5, 3, 3, 3);
        assertTrue(PengoGame.blocksAligned);
        assertEquals(10000, PengoGame.bonus);
        assertEquals(5, GameCanvas.subStageStep);
        // A line down column 1 lies against the wall, and the bonus halves to 5000.
        diamonds(1, 1, 1, 4, 5, 6);
        assertEquals(5000, PengoGame.bonus);
        diamonds(3, 4, 4, 3, 3, 4);
        assertFalse("an L is no line", PengoGame.blocksAligned);
    }

    @Test
    public void iceSlidesIntoFloorAndOtherwiseBreaksForThirty() {
        // With the player on (5,5) facing up, the block ahead is (5,4), and floor code 17 at (5,3)
        // lets the ice slide without scoring.
        PengoGame.board[3][5] = 17;
        PengoGame.actOnBlock();
        assertEquals(17, PengoGame.board[4][5]);
        assertEquals(0, PengoGame.blockStates[9]);
        assertEquals(0, PengoGame.score);

        PengoGame.clearBlocks();
        // Ice behind the ice stops the slide, so the block breaks: its cell becomes 8 and scores
        // 30.
        PengoGame.board[4][5] = 0;
        PengoGame.board[3][5] = 0;
        PengoGame.actOnBlock();
        assertEquals(8, PengoGame.board[4][5]);
        assertEquals(30, PengoGame.score);
    }

    @Test
    public void aDiamondNeverBreaksAndOnlySlidesIntoFloor() {
        // Ice behind a diamond leaves it in place, and the player's animation state stays at 0.
        PengoGame.board[4][5] = 1;
        PengoGame.actOnBlock();
        assertEquals(1, PengoGame.board[4][5]);
        assertEquals(17, PengoGame.blockStates[9]);
        assertEquals(0, PengoGame.pengoAnimState);

        // Once it slides, diamondCols[0] holds -1 while the diamond moves.
        PengoGame.board[3][5] = 17;
        PengoGame.actOnBlock();
        assertEquals(17, PengoGame.board[4][5]);
        assertEquals(1, PengoGame.blockStates[9]);
        assertEquals(-1, PengoGame.diamondCols[0]);
    }

    @Test
    public void aWallShakesOnceUntilItsTimerRunsOut() {
        // From row 1 facing up, the cell ahead is the wall. Trace: a push sets the timer to 4, and
        // a tick makes it 3. A second push does not restart it. Three more ticks run it out, and
        // only then does a push set 4 again.
        PengoGame.pengoRow = 1;
        PengoGame.actOnBlock();
        assertEquals(4, PengoGame.wallTimers[1]);
        PengoGame.tickWallTimers();
        PengoGame.actOnBlock();
        assertEquals(3, PengoGame.wallTimers[1]);
        for (int i = 0; i < 3; ++i) PengoGame.tickWallTimers();
        PengoGame.actOnBlock();
        assertEquals(4, PengoGame.wallTimers[1]);
    }

    @Test
    public void aCrushedEggScoresFiveHundred() {
        // Egg code 4 ties to enemy slot 0. It goes to state 5, and 28 updates finish it at state 9
        // for 500 points.
        PengoGame.enemyState[0] = 0;
        PengoGame.board[4][5] = 4;
        PengoGame.actOnBlock();
        assertEquals(5, PengoGame.enemyState[0]);
        for (int tick = 0; tick < 28; ++tick) PengoGame.updateEnemies();
        assertEquals(9, PengoGame.enemyState[0]);
        assertEquals(3, PengoGame.enemiesLeft);
        assertEquals(500, PengoGame.score);
    }

    @Test
    public void enemiesCrushedInOneTickScoreTogether() {
        // A state-13 enemy with timer 1 resolves in a single update for 400.
        PengoGame.enemyState[0] = 13;
        PengoGame.enemyTimer[0] = 1;
        PengoGame.updateEnemies();
        assertEquals(400, PengoGame.score);

        PengoGame.score = 0;
        for (int i = 1; i <= 2; ++i) {
            PengoGame.enemyState[i] = 13;
            PengoGame.enemyTimer[i] = 1;
        }
        // Two crushed in the same tick give 1600, not 2 × 400, and enemiesLeft drops from 3 to 1.
        PengoGame.updateEnemies();
        assertEquals(1600, PengoGame.score);
        assertEquals(1, PengoGame.enemiesLeft);
    }

    @Test
    public void aStunnedEnemyIsKickedForAHundred() {
        // Contact with a state-14 enemy on the player's own position kicks it away.
        PengoGame.enemyState[2] = 14;
        PengoGame.enemyX[2] = PengoGame.pengoX;
        PengoGame.enemyY[2] = PengoGame.pengoY;
        PengoGame.checkEnemyContact();
        assertEquals(9, PengoGame.enemyState[2]);
        assertEquals(100, PengoGame.score);
        assertEquals(3, PengoGame.enemiesLeft);
    }

    @Test
    public void theTimeBonusFallsSixATickAndNeverBelowZero() {
        // The bonus is 6000 − 6 × ticks: 500 ticks give 3000, and 1001 ticks would give −6, which
        // is held at 0.
        GameCanvas.stepCounter = 0;
        PengoGame.elapsedTicks = 500;
        PengoGame.updateBonusPhase();
        assertEquals(3000, PengoGame.bonus);
        PengoGame.elapsedTicks = 1001;
        PengoGame.updateBonusPhase();
        assertEquals(0, PengoGame.bonus);
    }

    @Test
    public void aDeathCostsALifeAndBelowZeroTheGameIsOver() {
        // One life left becomes 0 with reset step 14. Losing again at 0 goes to step 13, the game
        // over.
        PengoGame.lives = 1;
        PengoGame.loseLife();
        assertEquals(0, PengoGame.lives);
        assertEquals("reset after the death", 14, GameCanvas.subStageStep);
        PengoGame.loseLife();
        assertEquals(13, GameCanvas.subStageStep);
    }

    @Test
    public void topFiveKeepsTheOlderOfEqualScoresAheadAndCapsTheRound() {
        // A score of 300 ties third place and goes in behind it, pushing 100 out. Round 1200 is
        // capped at 999.
        PengoGame.gameMode = 1;
        PengoGame.topScores[1] = new int[] {500, 400, 300, 200, 100};
        PengoGame.topStages[1] = new int[] {5, 4, 3, 2, 1};
        PengoGame.score = 300;
        PengoGame.stageNumber = 1200;
        PengoGame.recordScore();
        assertArrayEquals(new int[] {500, 400, 300, 300, 200}, PengoGame.topScores[1]);
        assertArrayEquals(new int[] {5, 4, 3, 999, 2}, PengoGame.topStages[1]);
    }

    @Test
    public void afterADeathADiamondInTheCentreMovesDownAndAnEggLeft() {
        // Diamond code 2 maps to index 1 of the diamond arrays, so moving it down from the centre
        // updates entry 1.
        PengoGame.board[5][5] = 2;
        PengoGame.resetAfterDeath();
        assertEquals(17, PengoGame.board[5][5]);
        assertEquals(2, PengoGame.board[6][5]);
        assertEquals(5, PengoGame.diamondCols[1]);
        assertEquals(6, PengoGame.diamondRows[1]);

        // Egg code 5 maps to enemy index 1 and moves one cell left.
        PengoGame.board[5][5] = 5;
        PengoGame.resetAfterDeath();
        assertEquals(17, PengoGame.board[5][5]);
        assertEquals(5, PengoGame.board[5][4]);
        assertEquals(4, PengoGame.enemyCol[1]);
        assertEquals(5, PengoGame.enemyRow[1]);

        PengoGame.board[5][5] = 1;
        PengoGame.board[6][5] = 6;
        PengoGame.resetAfterDeath();
        assertEquals("a diamond passes the egg below it", 1, PengoGame.board[7][5]);
        assertEquals(6, PengoGame.board[6][5]);
        assertEquals(7, PengoGame.diamondRows[0]);

        PengoGame.board[5][5] = 7;
        PengoGame.board[5][4] = 3;
        PengoGame.resetAfterDeath();
        assertEquals("an egg passes the diamond left of it", 7, PengoGame.board[5][3]);
        assertEquals(3, PengoGame.board[5][4]);
        assertEquals(3, PengoGame.enemyCol[3]);
    }

    @Test
    public void recordIntsKeepBytesOfEightyAndAbove() {
        // Reads big-endian with unsigned bytes, so 0x80 and 0xFF give 0x80FF rather than a
        // sign-extended value.
        assertEquals(0x80FF, PengoGame.readInt(new byte[] {0, 0, (byte) 0x80, (byte) 0xFF}, 0));
        byte[] data = new byte[6];
        // Writes big-endian from offset 2, so −2 becomes FF FF FF FE and the first two bytes stay
        // untouched.
        PengoGame.writeInt(data, 2, -2);
        assertArrayEquals(new byte[] {0, 0, -1, -1, -1, -2}, data);
        assertEquals(-2, PengoGame.readInt(data, 2));
    }
}
