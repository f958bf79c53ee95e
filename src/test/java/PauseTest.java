import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 8: 0 pauses and resumes, hideNotify pauses play on return, # while paused ends the MIDlet. */
public class PauseTest extends MidletHarness {

    @Test
    public void pauseResumeHideAndQuit() {
        startMidlet("MyApp.jad");
        startGame(0);
        pausePlay();
        int ticks = PengoGame.elapsedTicks;
        frames(5);
        // elapsedTicks stays put while paused.
        assertEquals("no play while paused", ticks, PengoGame.elapsedTicks);

        // Nothing is drawn while paused, so the image queue is empty: it takes 32 images and refuses the 33rd.
        Image image = Image.createImage(1, 1);
        for (int i = 0; i < 32; ++i) assertTrue(GameCanvas.queueImage(image, 0, 0));
        assertFalse(GameCanvas.queueImage(image, 0, 0));
        // Drawn onto a scratch image, leaving the game's own screen alone.
        canvas().drawQueuedImages(Image.createImage(1, 1).getGraphics(), 0, 0);

        // The left soft key resumes as 0 does.
        press(SOFT_LEFT);
        assertFalse(PengoGame.paused);
        frames(3);
        assertTrue(PengoGame.elapsedTicks > ticks);

        canvas().hideNotify();
        frames(2);
        assertTrue("back from hiding, play is paused", PengoGame.paused);

        // Checked first, so the later null means this MIDlet ended.
        assertSame(GameCanvas.app, MIDletBridge.getCurrentMIDlet());
        // The frame loop may stop with the MIDlet, so this waits for the end itself, not for frames after it.
        canvas().keyPressed(KEY_POUND);
        canvas().keyReleased(KEY_POUND);
        waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() == null, 5000);
    }
}
