/*
 * Runs a full-screen canvas with its own thread. Each frame, that thread merges the key presses
 * gathered by keyPressed into bit masks, waits out a frame delay chosen by mode, then repaints and
 * blocks until paint is done. paint clears the screen once when needsClear is set, draws
 * paintContent shifted by offsetX/offsetY, and blacks out any positive margins. Static helpers
 * draw outlined text and a loading bar, and queue images for one batched draw. They also read and
 * write the first record of a record store and read a length-prefixed resource. The frame
 * deadline, key masks and image queue are static, so all instances share them.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public class GameCanvas extends FullCanvas implements Runnable {

    /* ── 欄位 ── */

    private static long nextFrameTime;
	/**
	 * Counts waitFrame calls; waitFrame uses its low four bits to run System.gc() once every 16
	 * frames.
	 */
	public static int frameCount;
    private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    public static final int fontHeight = font.getHeight();
    private static Class resourceClass;
    /**
     * Set when the app is paused; the next clearing paint consumes it and skips the black fill
     * once.
     */
    public static boolean resumed;
    public static boolean active = true;
    protected static MyApp app;

    public static int mode;
    public static int stepCounter;
    public static int spareValue;

    public static int step;
    public static int subStage;
    public static int subStageStep;
    public static int subStageCounter;

    public static boolean soundEnabled;
    public static boolean musicEnabled;

  
    /**
     * Bits set by keyPressed on the event thread and drained by run under the same lock, one bit
     * per key as mapped in keyPressed.
     */
    private int keyBuffer = 0;
    /**
     * Keys carried between frames: after each frame only the direction and 2/4/6/8 bits stay, and
     * all of them are dropped once a key has been released.
     */
    protected static int heldKeys = 0;
    /**
     * Key bits for the frame being painted; zeroed after each paint, so a press shows for one
     * frame unless it is still held.
     */
    public static int lastKeys = 0;
    protected static boolean needsClear = true;
 
	/**
	 * Cleared by any key release, which makes run empty heldKeys so nothing stays held.
	 */
	private boolean keyDown = false;
	
	private static int scaleNum = 3;  // 分子
	private static int scaleDen = 2;  // 分母
	/**
	 * With scale 3/2 this is 40 + 120/2 = 100 pixels; the multiply happens before the integer
	 * division.
	 */
	private static final int barWidth =
	        40 + (40 * scaleNum / scaleDen);

	/**
	 * 6 + 12/2 = 12 pixels.
	 */
	private static final int barHeight =
	        6 + (4 * scaleNum / scaleDen);

	private static final int logoY =
	        10 * scaleNum / scaleDen;

	/**
	 * 15/2 truncates to 7, and textSpacing below is also 7.
	 */
	private static final int textOffset =
	        5 * scaleNum / scaleDen;

	private static final int textSpacing =
	        5 * scaleNum / scaleDen;
	private static Image logoImage;

		protected static int pendingInput = 0;  
		
		protected static boolean ready = false;
        protected static int frameIndex = 0;  
    
    private static int cursor = 0;

    long lastTime = 0L;
    // 0 表示尚未初始化，paint() 會先呼叫 resetGameState()
    int initState = 0;
    static int savedCounter = 0;

    // 繪圖平移量
    private int offsetX;
    private int offsetY;

    /* ── 建構子 ── */

    GameCanvas(MyApp midlet) {
        app = midlet;
        resourceClass = getClass();
        // The first deadline is 180 ms after construction, so the first waitFrame sleeps for
        // whatever of that remains.
        nextFrameTime = System.currentTimeMillis() + 180L;
        offsetX = -2;
        offsetY = 14;
     
        // The queue holds 32 entries; queueSize -1 means empty and 31 means full.
        imageQueue = new Image[32];
        imageXs = new int[32];
        imageYs = new int[32];
        queueSize = -1;
       
        new Thread(this).start();
    }

    /* ── 靜態方法 ── */

    public static final void waitFrame(int ms) {
        if ((frameCount & 0x0f) == 0) {
            System.gc();
        }
        // Sleeps until the deadline the previous call set, then sets the next deadline ms after
        // waking, so ms sets the length of the following frame. For example, a call ending at
        // t=1000 with ms=20 makes a call at t=1005 sleep 15 ms; if work ran past 1020, it only
        // yields.
        long now = System.currentTimeMillis();
        if (nextFrameTime > now) {
            try {
                Thread.sleep(nextFrameTime - now);
            } catch (InterruptedException ex) {
                // nothing
            }
        } else {
            Thread.yield();
        }
        nextFrameTime = System.currentTimeMillis() + ms;
        frameCount++;
    }

    public static final void waitStandardFrame() {
        waitFrame(180);
    }

    /**
     * Draws the text in dark grey shifted one pixel left, right, up and down, then once in the
     * given color on top, giving a one-pixel outline.
     */
    public static final void drawOutlinedText(Graphics g, int color, String text, int x, int y, int anchor) {
        g.setColor(0x404040);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    public static final void drawAnchoredOutlinedText(Graphics g, int color, String text, int x, int y) {
        drawOutlinedText(g, color, text, x, y, Graphics.TOP | Graphics.LEFT);       //以左上角為錨點
    }

    public static final void drawTitleText(Graphics g, int color, String text, int y) {
        // Centred at x = 90.
        drawOutlinedText(g, color, text, 90, y, Graphics.TOP | Graphics.HCENTER);      //標題
    }

    /**
     * Returns record 1 of the named store, or null if the store does not exist; any other
     * exception repeats the open, read and close sequence.
     */
    public static final byte[] readRecord(String name) {
        byte[] data = null;
        while (true) {
            try {
                RecordStore rs = RecordStore.openRecordStore(name, false);
                data = rs.getRecord(1);
                rs.closeRecordStore();
                break;
            } catch (RecordStoreNotFoundException ex) {
                return null;
            } catch (Exception ex) {
                // retry
            }
        }
        return data;
    }
    
    /**
     * With create true the data is added as a new record (in a fresh store that is record 1, which
     * readRecord reads); otherwise record 1 is overwritten. The store is created if missing, and
     * the whole attempt repeats after any exception.
     */
    public static final void writeRecord(String name, byte[] data, boolean create) {
        while (true) {
            try {
                RecordStore rs = RecordStore.openRecordStore(name, true);
                if (create) {
                    rs.addRecord(data, 0, data.length);
                } else {
                    rs.setRecord(1, data, 0, data.length);
                }
                rs.closeRecordStore();
                break;
            } catch (Exception ex) {
            }
        }
    }

// 作用：顯示進度條 + Logo
		private static int loadProgress;       
		
	/**
	 * Redraws the whole loading screen on a 180-pixel square each call; the logo is loaded once
	 * and kept, and progress accumulates across calls.
	 */
	protected static final void drawLoadingScreen(Graphics g, int increment) {
	    try {
	        if (logoImage == null) {
	            logoImage = Image.createImage("/logos.png");
	        }
	    } catch (Exception ex) {
	        // 沒有logo就算了
	    }

	    // Progress is out of 256: with the 100-pixel bar, 128 fills (100*128)/256 = 50 pixels.
	    loadProgress += increment;
	    if (loadProgress > 256) loadProgress = 256;

	    // 整個畫面塗黑
	    g.setColor(0x000000);
	    g.fillRect(0, 0, 180, 180);

	    // Logo
	    g.drawImage(logoImage, 180/2, logoY, Graphics.HCENTER | Graphics.TOP);

	    // 文字內容
	    g.setColor(0xFFFFFF);
	    g.drawString("SEGA CORPORATION", 180/2, 180/2 - textOffset, Graphics.HCENTER | Graphics.BOTTOM);
	    g.drawString("Now Loading...",   180/2, 180/2 + barHeight + textSpacing, Graphics.HCENTER | Graphics.TOP);
	    g.drawString("Powered by iScreen", 180/2, 180 - logoY/2, Graphics.HCENTER | Graphics.BOTTOM);

	    // 白色外框橫條
	    g.fillRect((180 - barWidth)/2,
	            180/2,
	            barWidth + 2,
	            barHeight + 2);

	    // 橙色進度條
	    g.setColor(0xFF8040);
	    // The white rectangle at (40, 90) is 102x14; the orange fill starts one pixel inside, so
	    // full progress leaves a one-pixel white border.
	    g.fillRect((180 - barWidth)/2 + 1,
	            180/2 + 1,
	            (barWidth * loadProgress) / 256,
	            barHeight);
	}

    /* ── 主執行緒 ── */

    public void run() {
        try {
            while (true) {
                // 1. Collect and accumulate hardware keys
                // Read and cleared under the lock that keyPressed takes, so no press falls between.
                synchronized (this) {
                    heldKeys |= keyBuffer;
                    keyBuffer = 0;
                }
                // lastKeys takes the held keys plus this frame's presses before masking, so keys
                // such as 5, FIRE and the soft keys show for this frame only.
                lastKeys = heldKeys;
                // The mask 0xF0154 keeps 2, 4, 6, 8 and the four direction bits.
                heldKeys &= 0xF0154;
                if (!keyDown) {
                    heldKeys = 0;
                }

                // 2. Dynamic frame timing
                if (mode == 4 || mode == 16) {
                    // Modes 4 and 16 run at 180 ms frames, every other mode at 20 ms.
                    waitStandardFrame();
                } else {
                    waitFrame(20);
                }

                // serviceRepaints blocks until paint has run, so lastKeys is cleared only after
                // the frame has seen it.
                repaint();
                serviceRepaints();
                lastKeys = 0;
            }
        } catch (Throwable ex) {
            // Any error ends the loop and the thread.
            return;
        }
    }

    /* ── 重置 ── */

    public void resetGameState(Graphics g) {
        // Marks initialisation as done so later paints draw; the first paint only does this and
        // draws nothing.
        initState = 999;
        subStage = 1;
        subStageStep = 0;
        subStageCounter = 0;
    }

    /* ── 繪圖 ── */

    protected void paintContent(Graphics g) {
    }

    protected void paint(Graphics g) {
        g.setFont(font);
        if (initState == 0) {
            resetGameState(g);
            return;
        }
        // Clears the 176x208 screen once after needsClear is set, unless the app was resumed, in
        // which case only the resumed flag is consumed.
        if (needsClear) {
            if (resumed) {
                resumed = false;
            } else {
                g.setColor(0x000000);
                g.fillRect(0, 0, 176, 208);
            }
            needsClear = false;
        }
        // Content is drawn with its origin moved by the constructor's (-2, 14); undoing the move
        // afterwards lets the margin fills use screen coordinates.
        g.translate(offsetX, offsetY);
        paintContent(g);
        g.translate(-offsetX, -offsetY);
        g.setColor(0x000000);
        if (offsetX > 0) {
            g.fillRect(0, 0, offsetX, 208);
            g.fillRect(176 - offsetX, 0, offsetX, 208);
        }
        // With offsetY 14, black bands cover rows 0-13 and 194-207; a negative offsetX draws no
        // side bands.
        if (offsetY > 0) {
            g.fillRect(0, 0, 176, offsetY);
            g.fillRect(0, 208 - offsetY, 176, offsetY);
        }

        lastKeys = 0;
    }

    /* ── 按鍵處理 ── */

    public void keyReleased(int keyCode) {
        keyDown = false;
    }

    /**
     * Repeats count as fresh presses, so a held key keeps setting its bit.
     */
    public void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    /**
     * Synchronized on this, matching the block in run, so each bit is seen by either the current
     * drain or the next one.
     */
    protected final synchronized void keyPressed(int keyCode) {
        keyDown = true;
        // Digit, star, pound and soft keys set their own bit and return, so they are not also
        // mapped to a game action.
        switch (keyCode) {
            case KEY_NUM0:
                keyBuffer |= 0x1;
                return;
            case KEY_NUM1:
                keyBuffer |= 0x2;
                return;
            case KEY_NUM2:
                keyBuffer |= 0x4;
                return;
            case KEY_NUM3:
                keyBuffer |= 0x8;
                return;
            case KEY_NUM4:
                keyBuffer |= 0x10;
                return;
            case KEY_NUM5:
                keyBuffer |= 0x20;
                return;
            case KEY_NUM6:
                keyBuffer |= 0x40;
                return;
            case KEY_NUM7:
                keyBuffer |= 0x80;
                return;
            case KEY_NUM8:
                keyBuffer |= 0x100;
                return;
            case KEY_NUM9:
                keyBuffer |= 0x200;
                return;
            case KEY_STAR:
                keyBuffer |= 0x400;
                return;
            case KEY_POUND:
                keyBuffer |= 0x800;
                return;
            case -6: // left softkey
                keyBuffer |= 0x200000;
                return;
            case -7: // right softkey
                keyBuffer |= 0x400000;
                return;
        }

        // Other keys go through the device's game actions: directions use 0x10000-0x80000 and FIRE
        // uses 0x100000.
        switch (getGameAction(keyCode)) {
            case UP:
                keyBuffer |= 0x20000;
                break;
            case DOWN:
                keyBuffer |= 0x80000;
                break;
            case RIGHT:
                keyBuffer |= 0x40000;
                break;
            case LEFT:
                keyBuffer |= 0x10000;
                break;
            case FIRE:
                keyBuffer |= 0x100000;
                break;
        }
    }

    /* ── 圖片佇列 ── */

    private static Image[] imageQueue;
    private static int[] imageXs;
    private static int[] imageYs;
    private static int queueSize;
	
	//	作用：簡易圖片佇列，先排入，之後一次繪出
	
    public static final boolean queueImage(Image image, int x, int y) {
        // Returns false without storing once all 32 slots are used.
        if (queueSize == 31) {
            return false;
        }
        queueSize++;
        imageQueue[queueSize] = image;
        imageXs[queueSize] = x;
        imageYs[queueSize] = y;
        return true;
    }

    protected final void drawQueuedImages(Graphics g, int x, int y) {
        // Draws newest first and clears each slot so the queue is empty afterwards; each image
        // is centred on its point.
        while (queueSize >= 0) {
            g.drawImage(imageQueue[queueSize], imageXs[queueSize] + x, imageYs[queueSize] + y, Graphics.HCENTER | Graphics.VCENTER);
            imageQueue[queueSize] = null;
            queueSize--;
        }
    }

    /* ── 資源載入 ── */

    public static final byte[] loadResource(int id) {
        // Reads resource /f<id>, whose first two bytes give the length low byte first; bytes 0x10,
        // 0x02 give 0x10 + 0x200 = 528. Returns null if the resource is missing or has fewer than
        // two bytes, since the length is then negative.
        byte[] data = null;
        try {
            InputStream is = resourceClass.getResourceAsStream("/f" + id);
            data = new byte[is.read() + (is.read() << 8)];
            is.read(data);
            is.close();
        } catch (Throwable ex) {
            // nothing
        }
        return data;
    }
}
