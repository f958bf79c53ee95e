import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless mode inside the test JVM, on the system class
 * loader so the test sees the game's static state, and drives it through the canvas's own key
 * handlers.
 */
abstract class MidletHarness {

    /**
     * Digit and pound keys use MIDP's codes, the characters' own codes; the soft keys take
     * negative codes.
     */
    static final int KEY_0 = 48, KEY_1 = 49, KEY_2 = 50, KEY_4 = 52, KEY_5 = 53, KEY_6 = 54, KEY_8 = 56,
            KEY_9 = 57, KEY_POUND = 35, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** Starts MyApp with the given descriptor and waits for the title. */
    static void startMidlet(String descriptor) {
        // The system class loader lets the test read and set the same static fields the MIDlet
        // uses; records are kept in memory.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--propertiesjad", descriptor, "MyApp"});
        waitFor("the title", () -> GameCanvas.subStage == 2, 30000);
    }

    static PengoGame canvas() {
        return MyApp.gameScreen;
    }

    /**
     * A key pressed and let go. The frame loop reads it at the start of the next frame, and the
     * frame after that begins only once its paint has run.
     */
    static void press(int keyCode) {
        canvas().keyPressed(keyCode);
        canvas().keyReleased(keyCode);
        // Three frames: the one that reads the key, the one it starts, and the next after its
        // paint.
        frames(3);
    }

    static void frames(int count) {
        int end = GameCanvas.frameCount + count;
        // Allows 5 seconds plus 0.4 seconds a frame, so long waits scale.
        waitFor(count + " frames", () -> GameCanvas.frameCount >= end, 5000 + count * 400);
    }

    static void waitFor(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            // The condition is checked before the deadline, so one met just at the deadline still
            // passes.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(5);
            } catch (InterruptedException ex) {
                // An interrupt fails the test rather than ending the wait early.
                throw new AssertionError(ex);
            }
        }
    }

    /** From the title: 5 opens the menu, 8 goes down to the mode's row, 5 starts it; waits for READY. */
    static void startGame(int mode) {
        press(KEY_5);
        for (int i = 0; i < mode; ++i) press(KEY_8);
        press(KEY_5);
        // Subpage 4 step 3 is READY; the minute covers carving the endless maze.
        waitFor("the maze to carve and READY", () -> GameCanvas.subStage == 4 && GameCanvas.subStageStep == 3, 60000);
    }

    static void waitForStep(int step, long millis) {
        waitFor("step " + step, () -> GameCanvas.subStageStep == step, millis);
    }

    /** Waits for play, pauses it, and holds the eggs back so that no enemy hatches unless a test makes one. */
    static void pausePlay() {
        waitForStep(4, 10000);
        pause();
        // Set after the pause, so no frame can use the old delay before the test runs.
        PengoGame.spawnDelay = 1000000;
    }

    /** Puts a roaming enemy on a cell; it stays there until its timer runs out. */
    static void roam(int slot, int col, int row, int timer) {
        // State 15 is roaming.
        PengoGame.enemyState[slot] = 15;
        PengoGame.enemyTimer[slot] = timer;
        PengoGame.enemyCol[slot] = col;
        PengoGame.enemyRow[slot] = row;
        // Contact is judged on the fixed-point position, so it must match the cell.
        PengoGame.enemyX[slot] = PengoGame.columnToFixed(col);
        PengoGame.enemyY[slot] = PengoGame.rowToFixed(row);
    }

    /** Pauses play with key 0, so the test may set up the board while no frame logic runs. */
    static void pause() {
        press(KEY_0);
        waitFor("the pause", () -> PengoGame.paused, 2000);
        // One more frame, so a frame already running at the pause has finished before the test
        // edits state.
        frames(1);
    }

    static void resume() {
        press(KEY_0);
        // Does not wait for frames; a test that needs one calls frames itself.
        waitFor("play to resume", () -> !PengoGame.paused, 2000);
    }
}
