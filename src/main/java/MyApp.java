/*
 * Creates the game screen and shows it. Pausing flags the screen as resumed and active and clears
 * pending keys, and destroying removes the display before exiting. The class also holds a shared,
 * seedable random generator.
 */
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MyApp extends MIDlet {

    public static PengoGame gameScreen;
    public static Display display = null;
    private static Random random = new Random();

    public MyApp() {
        System.gc();
        gameScreen = new PengoGame(this);
        display = Display.getDisplay(this);
        display.setCurrent(gameScreen);
    }

    public final void startApp() {}

    public final void pauseApp() {
        PengoGame.resumed = true;
        PengoGame.active   = true;
        PengoGame.lastKeys = 0;
    }

    public final void destroyApp(boolean unconditional) {
        Display.getDisplay(this).setCurrent(null);
        notifyDestroyed();
    }

    public static final int nextRandomInt(int range) {
        // Masking the sign bit keeps results in 0..range-1; a range of 0 throws
        // ArithmeticException.
        return (random.nextInt() & 0x7fffffff) % range;
    }

    public static void setRandomSeed(long seed) {
        random.setSeed(seed);
    }
}
