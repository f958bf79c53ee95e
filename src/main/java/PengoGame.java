/*
 * Runs a tile-pushing arcade game on an 11x11 board drawn on a 180x180 MIDP canvas. It covers
 * asset loading, title pages, a mode menu, stage play and saving the top scores. Each frame
 * updateSoundState copies subStage, subStageStep and subStageCounter into mode, step and
 * stepCounter; runScreenLogic then runs the routine for that mode and step, and drawScreen draws.
 * Writing the sub-stage fields therefore chooses what the next frame shows. During play,
 * updatePlay moves the player, sliding or breaking blocks and enemies over the shared static board
 * array, whose cell codes every routine reads and writes, and then checks contacts, block hits,
 * diamond lines and stage clear. Top scores and the sound flag are packed into one 161-byte record
 * that loadAssets reads and the title screen writes.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class PengoGame extends GameCanvas {
    // <editor-fold defaultstate="collapsed" desc="Data">
    private static int[] frameCounts = {5, 0, 26, 1, 2, 175};
    /**
     * Direction index shared by facing, enemyDir, blockDir and wallTimers: 0 is left, 1 up, 2
     * right and 3 down, with rows growing downward. Adding 1 mod 4 turns a direction clockwise on
     * screen, and adding 3 turns it anticlockwise.
     */
    public static final int[] dx = {-1, 0, 1, 0};
    public static final int[] dy = {0, -1, 0, 1};
    /**
     * pengoImages entry for each of the six cutscene figures, from the leader (index 0) to the
     * rear figure (index 5).
     */
    public static final int[] frameSequence = {1, 2, 3, 1, 4, 1};
    /**
     * Per-mode frame budget, indexed by gameMode. Once timeLeft drops below 0, walking enemies
     * switch to fleeing; normal mode allows 350 frames.
     */
    public static final int[] timeLimits = {420, 350, 280, 350};
    /**
     * Per-mode starting and maximum enemy energy. A lower value turns a blocked enemy into an ice
     * breaker sooner: in hard mode 12 points run out after 13 blocked decisions.
     */
    public static final int[] maxEnergy = {22, 17, 12, 17};
    /**
     * Frame length of each of the four cutscene variants chosen in updateCutscene; only variant 3
     * runs for 60 frames.
     */
    public static final int[] animLengths = {24, 24, 24, 60};
    /**
     * Drawn at the bottom-right corner of title page 0.
     */
    public static Image charImage;
    public static Image[] pengoImages;
    /**
     * 18x18 scratch image that extractFrame fills with one player frame. The board sprite, the
     * death frames and every cutscene figure reuse it.
     */
    public static Image pengoBuffer;
    public static Image lifeIcon;
    public static Image[] tileImages = new Image[26];
    public static Image[] titleImages;
    public static Image[] fontImages;
    /**
     * 8x12 scratch image that holds one glyph at a time for drawText and drawNumber.
     */
    public static Image fontBuffer;
    /**
     * Enemy frames, 35 per stage look; drawEnemies adds ((stageNumber - 1) % 5) * 35 to pick the
     * look.
     */
    public static Image[] spriteImages;
    /**
     * Live cell codes by [row][col]: 0 ice, 1 to 3 diamond blocks, 4 to 7 ice holding an enemy
     * egg, 8 to 12 ice being broken, 13 to 16 the left, top, right and bottom walls, and 17 empty
     * floor. The code minus 1 indexes the diamond arrays, and the code minus 4 indexes the enemy
     * arrays.
     */
    public static int[][] board = new int[11][11];
    /**
     * Stage layout template by [row][col], holding only 17 for floor and 0 for ice. traceRoute
     * carves board cells to 17 wherever terrain is 17, and isMapComplete compares the two arrays.
     */
    public static int[][] terrain = new int[11][11];
    /**
     * Fixed layouts for the non-endless modes, 129 bytes per stage, loaded in loading step 9.
     */
    public static byte[] levelData;
    /**
     * Depth-first search stack for traceRoute. Each pushed cell is marked 17 on board before the
     * next call, so after a reset each of the 81 interior cells is pushed at most once, and the
     * stack holds no more than 82 entries counting the start.
     */
    public static int[] stackX = new int[128];
    public static int[] stackY = new int[128];
    /**
     * Index of the current carve cell. It becomes -1 once the carve has backtracked past the
     * start, which drawGameStage checks before marking the cell.
     */
    public static int stackTop;
    /**
     * Cell of each diamond block, indexed by board code minus 1. A column of -1 means the diamond
     * is sliding and is drawn by its block slot instead.
     */
    public static int[] diamondCols = new int[3];
    public static int[] diamondRows = new int[3];
    /**
     * Set once the three diamonds form a line. It stays set for the rest of the stage, which stops
     * further line checks, and only setupStage clears it.
     */
    public static boolean blocksAligned;
    /**
     * True while two diamonds touch side by side; it makes the diamonds blink.
     */
    public static boolean adjacentBlocks;
    /**
     * Decremented on each line check; its low bits pick the blinking diamond and ice tiles.
     */
    public static int blinkCounter;
    /**
     * Enemy drawing positions in 16.16 fixed-point pixels. They move in fractions of a cell
     * between decisions and snap to enemyCol and enemyRow when enemyTimer runs out.
     */
    public static int[] enemyX = new int[4];
    public static int[] enemyY = new int[4];
    /**
     * Logical cell of each enemy, or of its egg before hatching. A column of -1 marks an egg block
     * that is sliding, which keeps it from hatching.
     */
    public static int[] enemyCol = new int[4];
    public static int[] enemyRow = new int[4];
    /**
     * Index into dx and dy for the enemy's current or next step.
     */
    public static int[] enemyDir = new int[4];
    /**
     * Enemy life cycle: 0 egg waiting in ice, 1 to 4 vanishing, 5 to 8 egg being crushed, 9 gone,
     * 10 to 12 hatching, 13 carried by a sliding block, 14 stunned, 15 choosing a direction, 16
     * wandering step, 17 ice-breaking step, 18 blocked ice breaker, 19 and 20 fleeing.
     */
    public static int[] enemyState = new int[4];
    /**
     * Frames until the enemy's next decision in updateEnemies. It keeps counting below zero, so a
     * state left without a new timer is handled again on the next frame.
     */
    public static int[] enemyTimer = new int[4];
    /**
     * Energy that drops when the enemy is blocked and refills by 1 per free step, up to maxEnergy.
     * Below 0 the enemy becomes an ice breaker.
     */
    public static int[] enemyHealth = new int[4];
    /**
     * Enemies not yet removed, eggs included. After it reaches 0, checkGameOver keeps decrementing
     * it as a 32-frame delay before the exit walk.
     */
    public static int enemiesLeft;
    /**
     * Hatched enemies currently on the board; no egg hatches while this is 2.
     */
    public static int spawnCount;
    /**
     * Frames before the next egg may hatch. It is reset to 16 when a hatched enemy is removed but
     * not when one hatches, so once it runs out, eggs keep hatching until spawnCount reaches 2.
     */
    public static int spawnDelay;
    /**
     * Frames left before enemies flee, counted down once per play frame in updateEnemies; a
     * negative value means time is up.
     */
    public static int timeLeft;
    /**
     * Player drawing position in 16.16 fixed-point pixels on the board. During the cutscene it
     * holds plain pixels, because drawLineup draws at pengoX directly.
     */
    public static int pengoX;
    public static int pengoY;
    /**
     * Player's logical cell. It changes at the start of a move, before pengoX catches up.
     */
    public static int pengoCol;
    public static int pengoRow;
    /**
     * Player direction as a dx/dy index.
     */
    public static int facing;
    /**
     * Spare lives. The HUD shows one icon per spare, and the game ends when loseLife takes the
     * count below 0, so a new game starting at 2 gives three attempts.
     */
    public static int lives;
    /**
     * Player pose: 0 standing, 1 walking, 2 pushing, 3 dying, and 4 to 9 the cutscene poses read
     * by drawLineup.
     */
    public static int pengoAnimState;
    /**
     * Frames until the pose resets and the walk frame flips. The player accepts new input only
     * once it is 0 or below.
     */
    public static int animTick;
    /**
     * Walk frame that alternates between 0 and 1.
     */
    public static int animFrame;
    /**
     * Ten slots for moving or breaking ice. 0 to 7 is a sliding copy of the board code the block
     * carries, 8 to 12 are the break stages, and 17 marks a free slot.
     */
    public static int[] blockStates = new int[10];
    public static int[] blockX = new int[10];
    public static int[] blockY = new int[10];
    /**
     * Positions from the previous frame, stored by snapshotPositions so clearBlockTrails can paint
     * over where each block was.
     */
    public static int[] blockPrevX = new int[10];
    public static int[] blockPrevY = new int[10];
    /**
     * Cell a sliding block is entering or has landed in; for a breaking block, its own cell.
     */
    public static int[] blockCol = new int[10];
    public static int[] blockRow = new int[10];
    /**
     * Slide direction as a dx/dy index.
     */
    public static int[] blockDir = new int[10];
    /**
     * Frames left in the current cell step or break stage. It is decremented before each check, so
     * 1 means the step ends on the next update.
     */
    public static int[] blockTimer = new int[10];
    /**
     * Shake timer for each wall, indexed like dx: 0 left, 1 top, 2 right, 3 bottom. A push sets it
     * to 4, and it is decremented every frame with no floor. A wall stuns enemies beside it while
     * its timer is above 0, and drawWalls draws it while the timer is 0 or above.
     */
    public static int[] wallTimers = new int[4];
    /**
     * Play frames spent in the current stage, counted only in updatePlay; they drive the time
     * bonus and the clear-time display.
     */
    public static int elapsedTicks;
    /**
     * Count of stages started. setupStage increments it before play, so the first stage plays as
     * 1.
     */
    public static int stageNumber;
    public static int score;
    /**
     * Points waiting to be added: the diamond-line bonus during steps 5 and 6, or the time bonus
     * during step 8.
     */
    public static int bonus;
    public static int hiScore;
    /**
     * 0 to 3 in the menu order easy, normal, hard, endless; mode 3 builds random mazes instead of
     * reading level data.
     */
    public static int gameMode;
    /**
     * Top five scores per mode, highest first; the stage reached is kept at the same index of
     * topStages.
     */
    public static int[][] topScores = new int[4][5];
    public static int[][] topStages = new int[4][5];
    public static int prevScore;
    /**
     * True while the pause panel is up; paintContent then skips logic and drawing.
     */
    public static boolean paused;
    /**
     * Song id the current player was created for; -1 before any song.
     */
    private static byte currentSong = -1;
    /**
     * Single player shared by every song; playSong replaces it only when the song id changes.
     */
    private static Player musicPlayer = null;
    // </editor-fold>
    
    public PengoGame(MyApp midlet) {
        super(midlet);

        // Only this image loads here; everything else loads over several frames in loadAssets.
        charImage = loadImage("/char.png");
    }
    
    protected void paintContent(Graphics g) {
        updateSoundState();

        // While paused, logic and drawing stop except in mode 16; the pause keys below are still
        // read.
        if (!paused || mode == 16) {
            runScreenLogic(g);
            drawScreen(g);
            
            // Sprites queued by drawPlayer, drawEnemies and drawDiamonds are painted here, after
            // the tiles, so they appear on top.
            drawQueuedImages(g, 0, 0);
        }

        // Runs even while paused, so the resume, title and quit keys keep working.
        paused = updatePauseState(g, paused);
    }

    /**
     * Handles the suspend and pause keys and returns the new suspended state. drawPausePanel makes
     * the pause panel draw only on the frame the pause starts, so it stays on screen without being
     * redrawn.
     */
    public static boolean updatePauseState(Graphics g, boolean appSuspended) {
        boolean drawPausePanel = false;
        // hideNotify sets resumed, so returning to the app during play always opens the pause
        // panel.
        if (resumed) {
            if (mode == 4) {
                drawPausePanel = true;
                appSuspended = true;
                subStageCounter = 0;
                lastKeys = 0;
            }
            
            resumed = false;
        }

        if (mode == 4) {
            switch (lastKeys) {
                case 1:
                case 0x200000:
                    if (appSuspended) {
                        appSuspended = false;
                        requestClear(g);
                    }
                    else {
                        drawPausePanel = true;
                        appSuspended = true;
                        subStageCounter = 0;

                        // On the death (11) and exit-walk (7) steps the frame counter is kept,
                        // and drawGameStage restores it on resume so those animations continue
                        // where they stopped.
                        if (step == 7 || step == 11) savedCounter = stepCounter;
                        else savedCounter = 0;
                    }
                    
                    lastKeys = 0;
                    break;

                // This key pair leaves a paused game: step 17 records the score and returns to the
                // title.
                case 0x200:
                case 0x400000:
                    if (paused) {
                        stopMusic();
                        subStageStep = 17;
                        subStageCounter = 0;
                        appSuspended = false;
                        requestClear(g);
                    }
                    
                    lastKeys = 0;
                    break;

                // Quits the application, but only from the pause panel.
                case 0x800:
                    if (paused) {
                        app.destroyApp(false);
                        app.notifyDestroyed();
                        lastKeys = 0;
                    }
                    
                    break;
            }
        }

        // applySoundSetting ignores both arguments and only stops the song, so any change of pause
        // state silences the music.
        if (paused != appSuspended) applySoundSetting(soundEnabled, appSuspended);

        if (drawPausePanel) {
            g.setColor(0);
            g.fillRect(0, 0, 180, 180);
            drawText(g, "PAUSE", 112, 30, 0);            
            drawText(g, "0 OR LEFT  SOFT KEY", 168, 54, 0);
            drawText(g, "RESTART", 168, 72, 0);
            drawText(g, "9 OR RIGHT SOFT KEY", 168, 102, 0);
            drawText(g, "TITLE", 168, 120, 0);
            drawText(g, "QUIT", 72, 138, 0);
            g.setColor(255, 255, 255);
            // drawText has no glyph for '#', so the hash is drawn with the system font. It sits at
            // x 16, where the 19-character lines above begin (168 - 19 * 8).
            g.drawString("#", 16, 138, Graphics.TOP | Graphics.LEFT);
        }

        return appSuspended;
    }

    /**
     * Copies the frame state, then handles the sound-toggle bit 2 of lastKeys. Turning sound back
     * on during play restarts the song that the current step starts with, for steps 2, 3, 4, 7, 10
     * and 11. Other steps stay silent until their next playSong call.
     */
    public static void updateSoundState() {
        // These three copies are taken once at the start of every frame, so all logic and drawing
        // in the frame see the same mode, step and counter. Writes to subStage, subStageStep and
        // subStageCounter take effect on the next frame. stepCounter == 0 therefore means "first
        // frame of this step", which many steps use for one-time setup.
        mode = subStage;
        step = subStageStep;
        stepCounter = subStageCounter;

        // The toggle needs an existing player, so it has no effect until a playSong call has
        // created one.
        if ((lastKeys & 2) != 0 && musicPlayer != null) {
            if (soundEnabled) {
                stopMusic();
                soundEnabled = false;
            }
            else if (!paused) {
                soundEnabled = true;

                if (mode == 4) {
                    switch (step) {
                        case 2:
                            if (musicPlayer != null) playSong(7, 0);
                            break;

                        case 3:
                            if (musicPlayer != null) playSong(3, 1);
                            break;

                        case 4:
                            // Same choice as updatePlay: song 2 once time is up, song 1 before
                            // that.
                            if (musicPlayer != null) playSong((timeLeft < 0) ? 2 : 1, 0);
                            break;

                        case 7:
                            if (musicPlayer != null) playSong(4, 1);
                            break;

                        case 10:
                            if (musicPlayer != null) playSong(0, 1);
                            break;

                        case 11:
                            if (musicPlayer != null) playSong(6, 1);
                            break;
                    }
                }
            }
        }
    }
    
    /**
     * Dispatches the frame's logic by mode: 1 loading, 2 title pages, 3 mode menu, 4 game, 16
     * resetGameState.
     */
    public void runScreenLogic(Graphics g) {
        switch (mode) {
            case 1:
                loadAssets();
                break;
                
            case 2:
                updateTitle();
                break;
                
            case 3:
                updateMenu();
                break;
                
            case 4:
                updateStage();
                break;
                
            case 16:
                resetGameState(g);
                break;
        }       
    }
    
    /**
     * Drawing counterpart of runScreenLogic; mode 16 draws nothing here.
     */
    public static void drawScreen(Graphics g) {
        switch (mode) {
            case 1:
                // This is the width of one of the 11 equal bar segments. For step 3 it is
                // 255*3/11 - 255*2/11 = 69 - 46 = 23.
                drawLoadingScreen(g, 255 * step / 11 - 255 * (step - 1) / 11);
                break;

            case 2:
                resumed = false;
                drawTitle(g);
                break;
                
            case 3:
                resumed = false;
                drawMenu(g);
                break;
                
            case 4:
                drawGameStage(g);
                break;
        }
    }
    
    /**
     * Loads one group per frame, in steps 1 to 9, so the loading bar advances between groups. Each
     * completed step runs a garbage collection and moves to the next step. Step 8 loads nothing,
     * and step 10 hands over to the title.
     */
    public static void loadAssets() {
        switch (step) {
            case 1:
                // A missing save record is created with defaults and the step repeats on the next
                // frame, which then reads the record back.
                if (!loadSaveData()) return;
                break;
                
            case 2:
                spriteImages = loadImageSet(15);
                break;
                
            case 3:
                pengoImages = loadImageSet(10);
                pengoBuffer = Image.createImage(18, 18);
                break;

            case 4:
                lifeIcon = loadImage("/res/f11.png");
                break;

            case 5:
                tileImages = loadImageSet(12);
                break;

            case 6:
                titleImages = loadImageSet(13);
                break;

            case 7:
                fontImages = loadImageSet(14);
                fontBuffer = Image.createImage(8, 12);
                break;
                
            case 9:
                levelData = loadResource(30);
                break;
                
            case 10:
                subStage = 2;
                subStageStep = 0;
                return;
        }
        
        System.gc();
        ++subStageStep;
    }
    
    /**
     * Record layout, 161 bytes: for mode i and rank j, the eight bytes at (5 * i + j) * 8 hold the
     * score and then the stage, each as a big-endian int, and the last byte is the sound flag. For
     * example, mode 2 rank 3 stores its score at offset 104 and its stage at 108. Returns false
     * when the record had to be created.
     */
    public static boolean loadSaveData() {
        byte[] data = readRecord("status");

        if (data == null) {
            // A new record is 5 * 8 * 4 + 1 = 161 bytes, with every score and stage at 0 and the
            // sound flag at 1, so sound starts on.
            data = new byte[(topScores[0].length * 8 * 4) + 1];
            data[data.length - 1] = 1;
            writeRecord("status", data, true);
            return false;
        }
        else {
            for (int i = 0; i < 4; ++i) {
                for (int j = 0; j < topScores[i].length; ++j) {
                    topScores[i][j] = readInt(data, (topScores[i].length * i + j) * 8);
                    topStages[i][j] = readInt(data, (topScores[i].length * i + j) * 8 + 4);
                }
            }

            soundEnabled = data[data.length - 1] != 0;
            applySoundSetting(soundEnabled, paused);

            return true;
        }
    }

    /**
     * Writes the same layout that loadSaveData reads; the literal 161 has to stay equal to 5 * 8 *
     * 4 + 1.
     */
    public static void saveData() {
        byte[] data = new byte[161];

        for (int i = 0; i < 4; ++i) {
            for (int j = 0; j < topScores[i].length; ++j) {
                writeInt(data, (topScores[i].length * i + j) * 8, topScores[i][j]);
                writeInt(data, (topScores[i].length * i + j) * 8 + 4, topStages[i][j]);
            }
        }

        data[data.length - 1] = (byte)(soundEnabled ? 1 : 0);

        writeRecord("status", data, false);
    }

    /**
     * Big-endian read. The & 0xFF stops Java's signed bytes from sign-extending, so bytes 00 00 01
     * 2C give 300.
     */
    public static int readInt(byte[] data, int offset) {
        return (((data[offset] & 0xFF) << 24) +
                ((data[offset + 1] & 0xFF) << 16) +
                ((data[offset + 2] & 0xFF) << 8) +
                (data[offset + 3] & 0xFF));
    }

    /**
     * Inverse of readInt: 300 is stored as 00 00 01 2C, most significant byte first.
     */
    public static void writeInt(byte[] data, int offset, int val) {
        data[offset] = (byte)((val >> 24) & 0xFF);

        data[offset + 1] = (byte)((val >> 16) & 0xFF);

        data[offset + 2] = (byte)((val >> 8) & 0xFF);

        data[offset + 3] = (byte)(val & 0xFF);
    }

    // Source image, target image in which to copy spriteFrames
    public static Image extractFrame(Image img, Image singleSpriteImg, int spriteFrame) {
        // Drawing the strip shifted left by one frame width per index puts the wanted frame at 0
        // to width - 1. For the 18-wide buffer, frame 3 is drawn at x -54.
        singleSpriteImg.getGraphics().drawImage(img, -singleSpriteImg.getWidth() * spriteFrame, 0, Graphics.TOP | Graphics.LEFT);
        
        return singleSpriteImg;
    }
    
    /**
     * Title pages 0 to 6: 0 the logo, 1 to 4 the top-five tables for each mode, 5 a text page, 6
     * the controls. Two key masks step back and forward with wrap-around, and a third opens the
     * mode menu.
     */
    public static void updateTitle() {
        ++subStageCounter;
        
        if (stepCounter == 0) {
            // Saves the data to the record store
            saveData();
        }
                
        if ((lastKeys & 0x10010) != 0) {
            playSong(9, 1);
            
            // Adding 7 - 1 instead of subtracting 1 keeps the result non-negative: page 0 goes
            // back to 6.
            subStageStep = (subStageStep + 7 - 1) % 7;
            // Resetting the counter makes the next frame a first frame again, so saveData also
            // runs on every page change.
            subStageCounter = 0;
        }
        
        if ((lastKeys & 0x40040) != 0) {
            playSong(9, 1);
            
            subStageStep = (subStageStep + 1) % 7;
            subStageCounter = 0;
        }
        
        if ((lastKeys & 0x100c20) != 0) {
            playSong(8, 1);
            
            subStage = 3;
            subStageCounter = 0;
            subStageStep = 0;
        }
        
        heldKeys = 0;
    }
    
    /**
     * Six-row cursor menu: rows 0 to 3 start a game in that mode, row 4 toggles sound, and row 5
     * returns to the title.
     */
    public static void updateMenu() {
        ++subStageCounter;

        if ((lastKeys & 0x20004) != 0) {
            playSong(9, 1);
            
            // Wraps the same way as the title pages: row 0 goes back to 5.
            subStageStep = (subStageStep + 6 - 1) % 6;
            subStageCounter = 0;
        }

        if ((lastKeys & 0x80100) != 0) {
            playSong(9, 1);

            subStageStep = (subStageStep + 1) % 6;
            subStageCounter = 0;
        }
        
        if ((lastKeys & 0x100c20) != 0) {
            playSong(8, 1);

            switch (step) {
                case 0:
                case 1:
                case 2:
                case 3:
                    // The menu rows 0 to 3 are the modes. The row index is used directly as gameMode,
                    // which indexes timeLimits, maxEnergy, topScores and the level data.
                    gameMode = step;
                    subStage = 4;
                    subStageStep = 0;
                    break;
                    
                case 4:
                    soundEnabled = !soundEnabled;
                    applySoundSetting(soundEnabled, paused);
                    break;
                    
                case 5:
                    subStage = 2;
                    subStageStep = 0;
                    break;
            }
            
            subStageCounter = 0;
        }

        if ((lastKeys & 2) != 0) subStageCounter = 0;
        heldKeys = 0;
    }
    
    /**
     * Game sub-steps: 0 new game, 1 build stage, 2 carve and place, 3 READY, 4 play, 5
     * diamond-line flash, 6 line bonus, 7 exit walk, 8 clear screen and time bonus, 9 choose next,
     * 10 cutscene, 11 death, 12 life loss, 13 game over, 14 reset after death, 15 next stage or
     * ending, 16 ending, 17 record score. Block positions are saved first so trails can be
     * cleared.
     */
    public static void updateStage() {
        snapshotPositions();
        
        switch (step) {
            case 0:
                startNewGame();
                break;

            case 1:
                setupStage();
                break;
                
            case 2:
                finishPlacement();
                break;

            case 3:
                updateIntro();
                break;

            case 4:
                updatePlay();
                break;

            case 5:
                updateDiamondLine();
                break;

            case 6:
                updateBonusCountdown();
                break;

            case 7:
                updateExitWalk();
                break;

            case 8:
                updateBonusPhase();
                break;

            case 9:
                chooseNextScreen();
                break;

            case 10:
                updateCutscene();
                break;

            case 11:
                updateDeath();
                break;

            case 12:
                loseLife();
                break;

            case 13:
                updateGameOverKey();
                break;
                
            case 14:
                resetAfterDeath();
                break;
                
            case 15:
                updateStageEnd();
                break;
                
            case 16:
                updateEndingKey();
                break;

            case 17:
                recordScore();
                break;
        }

        // The cap keeps the score to seven digits: right-aligned at x 178, seven 8-pixel digits
        // start at 122, exactly where the SC label ends.
        if (hiScore < score) {
            if (score > 9999999) score = 9999999;
            
            hiScore = score;
        }
    }
    
    /**
     * Resets score and lives and seeds the random generator. Fixed modes seed with (gameMode * 5 +
     * stageNumber) * 129, the same formula as the level offset, so each fixed mode starts every
     * game from one seed. Endless mode seeds from the clock.
     */
    public static void startNewGame() {
        // When DEBUG-SCORESTOP starts with Y, endless mode starts at stage 997 and every mode
        // starts at 9999949 points, just under the 999-stage display cap and the 9999999-point
        // cap.
        stageNumber = (app.getAppProperty("DEBUG-SCORESTOP").charAt(0) == 'Y' && gameMode == 3) ? 0x3E5 : 0;
        score = app.getAppProperty("DEBUG-SCORESTOP").charAt(0) == 'Y' ? 9999949 : 0;
        prevScore = 0;
        hiScore = topScores[gameMode][0];
        lives = 2;
        MyApp.setRandomSeed((gameMode == 3) ? System.currentTimeMillis() : (gameMode * 5 + stageNumber) * 129);
        // When DEBUG-COFFEE starts with Y, the game goes straight to the cutscene step.
        subStageStep = app.getAppProperty("DEBUG-COFFEE").charAt(0) == 'Y' ? 10 : 1;
        subStageCounter = 0;        
    }
    
    /**
     * Builds the stage layout in terrain and resets all four enemies to unhatched eggs with full
     * energy. It then resets board to walls around ice, so finishPlacement can replay the carve
     * one cell per frame.
     */
    public static void setupStage() {     
        resetPengo();
        
        for (int i = 3; i >= 0; --i) {
            enemyDir[i] = 0;
            enemyState[i] = 0;
            enemyTimer[i] = 0;
            enemyHealth[i] = maxEnergy[gameMode];
        }
        
        enemiesLeft = 4;
        spawnCount = 0;
        spawnDelay = 16;
        timeLeft = timeLimits[gameMode];
        adjacentBlocks = false;
        blocksAligned = false;
        
        if (gameMode == 3) {
            do {
                // Starts from all floor. Each even cell from 2 to 8 then becomes an ice pillar and
                // extends one random neighbour into ice, retrying the neighbour until it picks one
                // that is still floor.
                for (int x = 10; x >= 0; --x) for (int y = 10; y >= 0; --y) terrain[y][x] = 17;
                
                for (int x = 8; x >= 2; x -= 2) for (int y = 8; y >= 2; y -= 2) {
                    terrain[y][x] = 0;
                    
                    int dir;
                    
                    do dir = MyApp.nextRandomInt(4);
                    while (terrain[y + dy[dir]][x + dx[dir]] != 17);
                    
                    terrain[y + dy[dir]][x + dx[dir]] = 0;
                }
                
                // Does a full carve from column 1, row 9. isMapComplete then rejects the map
                // unless every floor cell was reached, so a closed-off pocket forces a new
                // attempt.
                traceRoute(true);
                while (traceRoute(false));
            }
            while (!isMapComplete());
        }
        else {
            // Each fixed level takes 129 bytes: 121 for the 11x11 grid, then 4 enemy columns, then
            // 4 enemy rows. For mode 1 at stageNumber 2 the offset is (5+2)*129 = 903.
            int levelOffset = (gameMode * 5 + stageNumber) * 129;
            int blkCount = 0;
            
            for (int x = 10; x >= 0; --x) for (int y = 10; y >= 0; --y) {
                // Byte 0 is floor, 1 is ice, and 22 is ice that holds a diamond; the cell index is
                // y * 11 + x.
                switch (levelData[levelOffset + y * 11 + x]) {
                    case 0:
                        terrain[y][x] = 17;
                        break;
                        
                    case 1:
                        terrain[y][x] = 0;
                        break;
                        
                    // A level must hold exactly three cells of code 22, the diamond blocks. More
                    // than three would overrun diamondCols.
                    case 22:
                        terrain[y][x] = 0;
                        diamondCols[blkCount] = x;
                        diamondRows[blkCount] = y;
                        ++blkCount;
                        break;
                }
            }
            
            // Egg positions are stored in reverse enemy order: enemy 3's column is byte 121 and
            // enemy 0's is byte 124, with the rows four bytes later.
            for (int i = 3; i >= 0; --i) {
                enemyCol[i] = levelData[levelOffset + 121 + 3 - i];
                enemyRow[i] = levelData[levelOffset + 121 + 3 - i + 4];
            }
        }
        
        // In endless mode the carve done during generation is discarded here. In both cases
        // finishPlacement carves again, one cell per frame.
        traceRoute(true);
        // stageNumber is the count of stages started, so during play it is 1-based.
        ++stageNumber;
        elapsedTicks = 0;
        subStageStep = 2;
        subStageCounter = 0;
    }
    
    /**
     * Puts the player standing at the centre cell (5,5), facing down.
     */
    public static void resetPengo() {
        pengoX = columnToFixed(5);
        pengoY = rowToFixed(5);
        pengoCol = 5;
        pengoRow = 5;
        facing = 3;
        pengoAnimState = 0;
        animTick = 0;
        animFrame = 0;
    }

    public static void clearBlocks() {
        for (int i = 9; i >= 0; --i) blockStates[i] = 17;
    }
    
    /**
     * Returns the highest free slot index, or -1 when all ten slots are busy.
     */
    public static int findFreeBlockSlot() {
        int slot;
        
        for (slot = 9; slot >= 0 && blockStates[slot] != 17; --slot);
        
        return slot;
    }

    /**
     * At 0 the walls draw their plain tile once; after that the timers go negative and drawWalls
     * stops drawing them.
     */
    public static void clearWallTimers() {
        for (int i = 3; i >= 0; --i) wallTimers[i] = 0;
    }
    
    /**
     * Compares only the 9x9 interior; the wall cells differ between the two arrays and are
     * ignored.
     */
    public static boolean isMapComplete() {
        for (int x = 9; x > 0; --x) for (int y = 9; y > 0; --y) if (terrain[y][x] != board[y][x]) return false;
        
        return true;
    }
    
    /**
     * The first frame only starts the music. Each later frame carves one cell, and only when the
     * carve is finished are the diamonds and eggs written onto the board.
     */
    public static void finishPlacement() {
        ++subStageCounter;

        if (stepCounter == 0) {
            if (musicPlayer != null) playSong(7, 0);

            return;
        }
        
        if (traceRoute(false)) return;

        if (gameMode == 3) {
            // Diamonds are written to board before eggs are chosen, so the eggs' search for ice
            // cells cannot pick a diamond cell.
            placeSpacedPositions(diamondCols, diamondRows, 4);

            for (int i = 2; i >= 0; --i) board[diamondRows[i]][diamondCols[i]] = 1 + i;

            placeSpacedPositions(enemyCol, enemyRow, 4);

            for (int i = 3; i >= 0; --i) board[enemyRow[i]][enemyCol[i]] = 4 + i;
        }
        else {
            for (int i = 2; i >= 0; --i) board[diamondRows[i]][diamondCols[i]] = 1 + i;

            for (int i = 3; i >= 0; --i) board[enemyRow[i]][enemyCol[i]] = 4 + i;
        }

        subStageStep = 3;
        subStageCounter = 0;
    }

    /**
     * Picks an ice cell (board code 0) for every entry. It then redraws the whole set if any two
     * picks lie closer than minSeparation in row plus column distance; a duplicate pick has
     * distance 0, so it also forces a retry. With 4, cells (2,2) and (3,4) are at distance 3,
     * which causes a retry.
     */
    public static void placeSpacedPositions(int[] cols, int[] rows, int minSeparation) {
        int tooClose;

        do {
            tooClose = 0;

            for (int i = cols.length - 1; i >= 0; --i) {
                do {
                    cols[i] = MyApp.nextRandomInt(7) + 2;
                    rows[i] = MyApp.nextRandomInt(7) + 2;
                }
                while (board[rows[i]][cols[i]] != 0);
            }

            for (int i = cols.length - 1; i >= 0; --i) for (int j = i - 1; j >= 0; --j) {
                tooClose |= (((cols[i] > cols[j]) ? cols[i] - cols[j] : cols[j] - cols[i]) + ((rows[i] > rows[j]) ? rows[i] - rows[j] : rows[j] - rows[i]) < minSeparation) ? 1 : 0;
            }
        }
        while (tooClose != 0);
    }
    
    // Resets the board, or carves one more step of the route; false once the route is finished
    public static boolean traceRoute(boolean reset) {
        if (reset) {
            stackTop = 0;
            stackX[0] = 1;
            stackY[0] = 9;
            
            for (int x = 10; x >= 0; --x) for (int y = 10; y >= 0; --y) {
                board[y][x] = 0;
                
                // Walls are written in the order left, right, top, bottom, so each corner ends up
                // with the top or bottom code.
                if (x == 0) board[y][x] = 13;
                if (x == 10) board[y][x] = 15;
                if (y == 0) board[y][x] = 14;
                if (y == 10) board[y][x] = 16;
            }

            return true;
        }
        else {
            int dir;
            
            // Tries the four directions in dx order from the stack top, and pushes and carves the
            // first neighbour whose terrain is floor and whose board cell is still uncarved. A
            // cell with no such neighbour is popped and its parent is retried in the same call.
            // Each true return therefore carves exactly one cell, and false means all reachable
            // floor is done.
            do {
                for (dir = 0; dir < dx.length; ++dir) {
                    if (terrain[stackY[stackTop] + dy[dir]][stackX[stackTop] + dx[dir]] == 17 && board[stackY[stackTop] + dy[dir]][stackX[stackTop] + dx[dir]] == 0) {
                        stackX[stackTop + 1] = stackX[stackTop] + dx[dir];
                        stackY[stackTop + 1] = stackY[stackTop] + dy[dir];
                        ++stackTop;
                        board[stackY[stackTop]][stackX[stackTop]] = 17;
                        
                        return true;
                    }
                }
            }
            while (--stackTop >= 0);
            
            return false;
        }
    }
    
    /**
     * READY step. Its first frame clears the block slots and wall timers, which happens before
     * every stage and after every death; play begins after 25 frames.
     */
    public static void updateIntro() {
        if (stepCounter == 0) {
            if (musicPlayer != null) playSong(3, 1);
            
            clearBlocks();
            clearWallTimers();
        }

        if (++subStageCounter > 24) {
            subStageStep = 4;
            subStageCounter = 0;
        }
        
        // The walk frame flips every 6 frames: 0 for counters 0 to 5, 1 for 6 to 11.
        animFrame = (stepCounter / 6) & 1;
    }
    
    /**
     * One play frame. Blocks move before enemies decide, and contacts and hits are tested after
     * both have moved.
     */
    public static void updatePlay() {
        ++elapsedTicks;
        ++subStageCounter;
        
        if (stepCounter == 0 && musicPlayer != null) playSong((timeLeft < 0) ? 2 : 1, 0);
        // When timeLeft has just reached 0, the music switches to song 2, looping.
        if (timeLeft == 0) playSong(2, 0);

        updatePengo();
        updateBlocks();
        updateEnemies();
        tickWallTimers();
        checkEnemyContact();
        checkBlockHits();
        checkBlockAlignment();
        checkGameOver();
    }
    
    /**
     * Runs before every game step, so clearBlockTrails knows where each block was drawn last
     * frame.
     */
    public static void snapshotPositions() {
        for (int i = 9; i >= 0; --i) {
            blockPrevX[i] = blockX[i];
            blockPrevY[i] = blockY[i];
        }
        
        prevScore = score;
    }
    
    /**
     * A move sets animTick to 2 and the new cell at once. pengoX then gains half a cell (9 pixels)
     * on that frame and on the next, reaching the new cell. On the third frame animTick reaches 0,
     * the pose resets and new input is read, so steady walking covers one cell every two frames.
     */
    public static void updatePengo() {
        if (--animTick == 0) {
            pengoAnimState = 0;
            animFrame ^= 1;
        }
        
        // Keys in the 0x100c20 mask act on the cell in front of the player; any other key is tried
        // as a move.
        if (animTick <= 0 && lastKeys != 0) {
            if ((lastKeys & 0x100c20) != 0) actOnBlock();
            else movePengo();
        }

        if (pengoAnimState == 1) {
            pengoX += dx[facing] * columnToFixed(1) / 2;
            pengoY += dy[facing] * columnToFixed(1) / 2;
        }
        else {
            // Outside a walk, the position is pinned to the cell, which also clears any leftover
            // fraction.
            pengoX = columnToFixed(pengoCol);
            pengoY = rowToFixed(pengoRow);
        }
    }
    
    /**
     * Acts on the cell ahead of the player. A wall starts shaking. Ice slides if the cell beyond
     * is floor, and otherwise breaks for 30 points. A diamond slides only into floor. An egg block
     * slides, or is crushed together with its enemy when blocked. Floor or breaking ice does
     * nothing and starts no push pose.
     */
    public static void actOnBlock() {
        int pengoNextX = pengoCol + dx[facing];
        int pengoNextY = pengoRow + dy[facing];
        int slot = findFreeBlockSlot();
        
        switch (board[pengoNextY][pengoNextX]) {
            case 13:
            case 14:
            case 15:
            case 16:
                // A wall cannot be kicked again until its timer is back to 0.
                if (wallTimers[facing] > 0) return;
                wallTimers[facing] = 4;
                break;

            case 0:
                // Only floor beyond lets the block slide; anything else, including another block
                // or a wall, breaks it in place.
                if (board[pengoNextY + dy[facing]][pengoNextX + dx[facing]] == 17) {
                    startBlockSlide(slot, pengoNextX, pengoNextY);
                }
                else {
                    blockStates[slot] = 8;
                    blockX[slot] = columnToFixed(pengoNextX);
                    blockY[slot] = rowToFixed(pengoNextY);
                    blockPrevX[slot] = blockX[slot];
                    blockPrevY[slot] = blockY[slot];
                    blockCol[slot] = pengoNextX;
                    blockRow[slot] = pengoNextY;
                    blockTimer[slot] = 1;
                    board[pengoNextY][pengoNextX] = 8;
                    score += 30;
                }
                break;

            case 1:
            case 2:
            case 3:
                if (board[pengoNextY + dy[facing]][pengoNextX + dx[facing]] != 17) return;

                // -1 hides the diamond from drawDiamonds and from the line check until
                // updateBlocks stores its landing cell.
                diamondCols[board[pengoNextY][pengoNextX] - 1] = -1;
                startBlockSlide(slot, pengoNextX, pengoNextY);
                break;

            case 4:
            case 5:
            case 6:
            case 7:
                if (board[pengoNextY + dy[facing]][pengoNextX + dx[facing]] == 17) {
                    // -1 also keeps the egg from hatching while it slides.
                    enemyCol[board[pengoNextY][pengoNextX] - 4] = -1;
                    startBlockSlide(slot, pengoNextX, pengoNextY);
                }
                else {
                    // Crushing starts enemy states 5 to 8, 7 frames each, which end with 500
                    // points in updateEnemies.
                    enemyState[board[pengoNextY][pengoNextX] - 4] = 5;
                    enemyTimer[board[pengoNextY][pengoNextX] - 4] = 7;
                    blockStates[slot] = 8;
                    blockX[slot] = columnToFixed(pengoNextX);
                    blockY[slot] = rowToFixed(pengoNextY);
                    blockPrevX[slot] = blockX[slot];
                    blockPrevY[slot] = blockY[slot];
                    blockCol[slot] = pengoNextX;
                    blockRow[slot] = pengoNextY;
                    blockTimer[slot] = 1;
                    board[pengoNextY][pengoNextX] = 8;
                }
                break;

            default: return;
        }
        
        // Push pose for two frames; drawPlayer shows frames 8 to 11 while pengoAnimState is 2.
        pengoAnimState = 2;
        animTick = 2;
    }
    
    /**
     * The key masks pick a facing in the order down, up, right, left, so only one wins when
     * several keys are held. The turn happens even when the cell ahead is blocked.
     */
    public static void movePengo() {     
        if ((lastKeys & 0x80100) != 0) facing = 3;
        else if ((lastKeys & 0x20004) != 0) facing = 1;
        else if ((lastKeys & 0x40040) != 0) facing = 2;
        else if ((lastKeys & 0x10010) != 0) facing = 0;
        else return;
        
        if (board[pengoRow + dy[facing]][pengoCol + dx[facing]] == 17) {
            pengoAnimState = 1;
            animTick = 2;
            pengoCol += dx[facing];
            pengoRow += dy[facing];
        }
    }
    
    /**
     * Lifts the board code into a block slot at the cell in front of the player and empties that
     * cell. The slot is aimed at the next cell, so updateBlocks can move it one cell per frame.
     */
    public static void startBlockSlide(int slot, int targetCol, int targetRow) {
        blockStates[slot] = board[targetRow][targetCol];
        blockX[slot] = columnToFixed(targetCol);
        blockY[slot] = rowToFixed(targetRow);
        blockPrevX[slot] = blockX[slot];
        blockPrevY[slot] = blockY[slot];
        blockCol[slot] = targetCol + dx[facing];
        blockRow[slot] = targetRow + dy[facing];
        blockDir[slot] = facing;
        blockTimer[slot] = 1;
        board[targetRow][targetCol] = 17;
    }

    /**
     * Per-frame enemy logic: counts down the time and the spawn delay, hatches eggs, moves enemies
     * between cells, and runs the state machine for each enemy whose timer has expired. States
     * that finish a short animation use continue to skip the wandering code at the bottom, which
     * only states 15 and 16 reach. crushed counts carried enemies removed this frame.
     */
    public static void updateEnemies() {
        int crushed = 0;
        
        --timeLeft;
        --spawnDelay;

        for (int i = 3; i >= 0; --i) {
            --enemyTimer[i];

            // An egg hatches only when the delay has run out, fewer than 2 enemies are hatched, an
            // egg remains (enemiesLeft also counts hatched enemies), and its block is not sliding.
            // With the stage-start delay of 16, enemies 3 and 2 hatch together on frame 16,
            // because the loop runs from 3 down.
            if (spawnDelay <= 0 && spawnCount != 2 && enemiesLeft > spawnCount && enemyState[i] == 0 && enemyCol[i] > 0) {
                enemyX[i] = columnToFixed(enemyCol[i]);
                enemyY[i] = rowToFixed(enemyRow[i]);
                enemyState[i] = 10;
                enemyTimer[i] = 3;
                
                int slot = findFreeBlockSlot();
                // The egg's cell shows the last two break stages, 11 and 12, while the enemy
                // appears.
                blockStates[slot] = 11;
                blockCol[slot] = enemyCol[i];
                blockRow[slot] = enemyRow[i];
                blockX[slot] = columnToFixed(blockCol[slot]);
                blockY[slot] = rowToFixed(blockRow[slot]);
                blockPrevX[slot] = blockX[slot];
                blockPrevY[slot] = blockY[slot];
                blockTimer[slot] = 1;
                board[enemyRow[i]][enemyCol[i]] = 17;
                
                ++spawnCount;
            }

            // Between decisions, states 16 and 17 cover a cell in 3 frames of 6 pixels, and the
            // fleeing states 19 and 20 cover it in 2 frames of 9 pixels.
            switch (enemyState[i]) {
                case 16:
                case 17:
                    enemyX[i] += dx[enemyDir[i]] * columnToFixed(1) / 3;
                    enemyY[i] += dy[enemyDir[i]] * rowToFixed(1) / 3;
                    break;

                case 19:
                case 20:
                    enemyX[i] += dx[enemyDir[i]] * columnToFixed(1) / 2;
                    enemyY[i] += dy[enemyDir[i]] * rowToFixed(1) / 2;
                    break;
            }

            if (enemyTimer[i] <= 0) {
                enemyX[i] = columnToFixed(enemyCol[i]);
                enemyY[i] = rowToFixed(enemyRow[i]);

                // Once time is up, any walking enemy turns to flee: even-numbered enemies head up
                // and odd ones head down.
                if (timeLeft < 0 && (enemyState[i] == 15 || enemyState[i] == 16 || enemyState[i] == 17 || enemyState[i] == 18)) {
                    enemyState[i] = 19;
                    enemyDir[i] = ((i & 1) == 0) ? 1 : 3;
                }

                // An enemy that decides next to a shaking wall is stunned for 56 frames instead of
                // acting.
                if (isEnemyFrozen(i)) {
                    enemyState[i] = 14;
                    enemyTimer[i] = 56;
                }
                else {
                    switch (enemyState[i]) {
                        // Vanishing plays states 1 to 3 for 7 frames each; state 4 then removes
                        // the enemy and restarts the hatch delay.
                        case 1:
                        case 2:
                        case 3:
                            ++enemyState[i];
                            enemyTimer[i] = 7;
                            continue;

                        case 4:
                            enemyState[i] = 9;
                            --enemiesLeft;
                            --spawnCount;
                            spawnDelay = 16;
                            continue;

                        // A crushed egg plays states 5 to 7 for 7 frames each; state 8 then
                        // removes it for 500 points. spawnCount is not touched, since the egg
                        // never hatched.
                        case 5:
                        case 6:
                        case 7:
                            ++enemyState[i];
                            enemyTimer[i] = 7;
                            continue;

                        case 8:
                            enemyState[i] = 9;
                            --enemiesLeft;
                            score += 500;
                            continue;

                        // Hatching plays states 10 and 11 for 3 frames each; state 12 then starts
                        // wandering.
                        case 10:
                        case 11:
                            ++enemyState[i];
                            enemyTimer[i] = 3;
                            continue;

                        case 12:
                            enemyState[i] = 15;
                            continue;

                        // A carried enemy is removed once its timer runs out, 3 frames after the
                        // block last pushed it.
                        case 13:
                            enemyState[i] = 9;
                            --enemiesLeft;
                            --spawnCount;
                            spawnDelay = 16;
                            ++crushed;
                            continue;

                        // A stunned enemy always resumes at state 15; its energy is not restored
                        // here.
                        case 14:
                            enemyState[i] = (enemyHealth[i] < 0) ? 18 : 15;
                            enemyState[i] = 15;
                            continue;

                        // State 15 picks a random direction and state 16 keeps its current one;
                        // both go on to the wandering code below.
                        case 15:
                            enemyDir[i] = MyApp.nextRandomInt(4);
                            break;

                        case 16:
                            break;

                        // An ice breaker turns either way with a 15% chance each when the cell
                        // ahead is ice or floor, and turns one way or the other 50/50 when it is
                        // not. The cell in the resulting direction then decides the step.
                        case 17:
                        case 18: {
                            int chaseRand = MyApp.nextRandomInt(100);

                            switch (board[enemyRow[i] + dy[enemyDir[i]]][enemyCol[i] + dx[enemyDir[i]]]) {
                                case 0:
                                case 17:
                                    if (chaseRand < 15) enemyDir[i] = (enemyDir[i] + 1) % 4;
                                    if (chaseRand >= 85) enemyDir[i] = (enemyDir[i] + 4 - 1) % 4;
                                    break;

                                default:
                                    if (chaseRand < 50) enemyDir[i] = (enemyDir[i] + 1) % 4;
                                    else enemyDir[i] = (enemyDir[i] + 4 - 1) % 4;
                                    break;
                            }

                            // Ice ahead is broken and the enemy steps into it at once; floor is
                            // simply entered. Anything else leaves the enemy in state 18, handled
                            // again next frame because its timer stays expired.
                            switch (board[enemyRow[i] + dy[enemyDir[i]]][enemyCol[i] + dx[enemyDir[i]]]) {
                                case 0: {
                                    int slot = findFreeBlockSlot();
                                    blockStates[slot] = 8;
                                    blockCol[slot] = enemyCol[i] + dx[enemyDir[i]];
                                    blockRow[slot] = enemyRow[i] + dy[enemyDir[i]];
                                    blockX[slot] = columnToFixed(blockCol[slot]);
                                    blockY[slot] = rowToFixed(blockRow[slot]);
                                    blockPrevX[slot] = blockX[slot];
                                    blockPrevY[slot] = blockY[slot];
                                    blockTimer[slot] = 1;
                                    board[enemyRow[i] + dy[enemyDir[i]]][enemyCol[i] + dx[enemyDir[i]]] = 8;
                                    break;
                                }

                                case 17:
                                    break;

                                default:
                                    enemyState[i] = 18;
                                    continue;
                            }

                            enemyState[i] = 17;
                            enemyTimer[i] = 3;
                            enemyCol[i] += dx[enemyDir[i]];
                            enemyRow[i] += dy[enemyDir[i]];
                            continue;
                        }

                        case 19:
                        case 20:
                            // Fleeing enemies break through ice. On reaching the top or bottom
                            // wall they turn along it, enemies 0 and 1 to the left and 2 and 3 to
                            // the right. They start vanishing when anything else stops them.
                            switch (board[enemyRow[i] + dy[enemyDir[i]]][enemyCol[i] + dx[enemyDir[i]]]) {
                                case 0: {
                                    int slot = findFreeBlockSlot();
                                    blockStates[slot] = 8;
                                    blockCol[slot] = enemyCol[i] + dx[enemyDir[i]];
                                    blockRow[slot] = enemyRow[i] + dy[enemyDir[i]];
                                    blockX[slot] = columnToFixed(blockCol[slot]);
                                    blockY[slot] = rowToFixed(blockRow[slot]);
                                    blockPrevX[slot] = blockX[slot];
                                    blockPrevY[slot] = blockY[slot];
                                    blockTimer[slot] = 1;
                                    board[enemyRow[i] + dy[enemyDir[i]]][enemyCol[i] + dx[enemyDir[i]]] = 8;
                                    break;
                                }

                                case 14:
                                case 16:
                                    enemyState[i] = 20;
                                    enemyDir[i] = ((i & 2) == 0) ? 0 : 2;
                                    continue;

                                case 17:
                                    break;

                                default:
                                    enemyState[i] = 1;
                                    enemyTimer[i] = 7;
                                    continue;
                            }

                            enemyTimer[i] = 2;
                            enemyCol[i] += dx[enemyDir[i]];
                            enemyRow[i] += dy[enemyDir[i]];
                            continue;

                        default:
                            continue;
                    }

                    // Wandering: occasionally turn, lose energy when blocked
                    int chaseRand = MyApp.nextRandomInt(100);

                    // With the cell ahead free, a roll below 20 tries to turn to dir + 1 and a
                    // roll of 80 or more tries dir - 1; either costs 2 energy when that side is
                    // blocked. The step then restores 1 energy, up to maxEnergy. When the cell
                    // ahead is blocked, the enemy loses 1 energy and picks a new direction next
                    // frame, or becomes an ice breaker once its energy is below 0.
                    if (board[enemyRow[i] + dy[enemyDir[i]]][enemyCol[i] + dx[enemyDir[i]]] == 17) {
                        if (chaseRand < 20) {
                            if (board[enemyRow[i] + dy[(enemyDir[i] + 1) % 4]][enemyCol[i] + dx[(enemyDir[i] + 1) % 4]] == 17) enemyDir[i] = (enemyDir[i] + 1) % 4;
                            else enemyHealth[i] -= 2;
                        }

                        if (chaseRand >= 80) {
                            if (board[enemyRow[i] + dy[(enemyDir[i] + 4 - 1) % 4]][enemyCol[i] + dx[(enemyDir[i] + 4 - 1) % 4]] == 17) enemyDir[i] = (enemyDir[i] + 4 - 1) % 4;
                            else enemyHealth[i] -= 2;
                        }

                        enemyState[i] = 16;
                        enemyTimer[i] = 3;
                        enemyCol[i] += dx[enemyDir[i]];
                        enemyRow[i] += dy[enemyDir[i]];

                        if (enemyHealth[i] < maxEnergy[gameMode]) ++enemyHealth[i];
                    }
                    else if (--enemyHealth[i] < 0) enemyState[i] = 18;
                    else enemyState[i] = 15;
                }
            }
        }
        
        // One carried enemy removed this frame scores 400 and two together score 1600; any other
        // count adds nothing here.
        score += (crushed == 1) ? 400 : (crushed == 2) ? 1600 : 0;
    }

    /**
     * Only walking, ice-breaking and fleeing states can be stunned. Each wall stuns the line of
     * cells next to it; for example, the left wall (index 0) stuns enemies in column 1.
     */
    public static boolean isEnemyFrozen(int i) {
        switch (enemyState[i]) {
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
                if ((wallTimers[0] > 0 && enemyCol[i] == 1) || (wallTimers[1] > 0 && enemyRow[i] == 1) || (wallTimers[2] > 0 && enemyCol[i] == 9) || (wallTimers[3] > 0 && enemyRow[i] == 9)) return true;
                break;
        }

        return false;
    }

    /**
     * A sliding block advances a full cell (18 pixels) per frame. Each frame its timer goes from 1
     * to 0 and the block snaps to blockCol. It then either moves blockCol on, or lands and writes
     * its code into board, also storing the new cell for diamonds and eggs. Breaking ice shows
     * stages 8 to 11 for one frame each, and stage 12 empties the cell and frees the slot.
     */
    public static void updateBlocks() {
        for (int i = 9; i >= 0; --i) {
            --blockTimer[i];

            switch (blockStates[i]) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    blockX[i] += dx[blockDir[i]] * columnToFixed(1);
                    blockY[i] += dy[blockDir[i]] * columnToFixed(1);

                    // After landing, the timer reaches -1 on the next update and the slot is
                    // freed.
                    if (blockTimer[i] == -1) blockStates[i] = 17;
                    if (blockTimer[i] != 0) break;

                    blockX[i] = columnToFixed(blockCol[i]);
                    blockY[i] = rowToFixed(blockRow[i]);

                    if (board[blockRow[i] + dy[blockDir[i]]][blockCol[i] + dx[blockDir[i]]] == 17) {
                        blockCol[i] += dx[blockDir[i]];
                        blockRow[i] += dy[blockDir[i]];
                        blockTimer[i] = 1;
                    }
                    else {
                        board[blockRow[i]][blockCol[i]] = blockStates[i];

                        if (blockStates[i] >= 1 && blockStates[i] < 4) {
                            diamondCols[blockStates[i] - 1] = blockCol[i];
                            diamondRows[blockStates[i] - 1] = blockRow[i];
                        }

                        if (blockStates[i] >= 4 && blockStates[i] < 8) {
                            enemyCol[blockStates[i] - 4] = blockCol[i];
                            enemyRow[blockStates[i] - 4] = blockRow[i];
                        }
                    }

                    break;

                // Break stages advance one per frame, so stages 8 to 12 take five frames from the
                // push to an empty cell.
                case 8:
                case 9:
                case 10:
                case 11:
                    if (blockTimer[i] != 0) break;

                    ++blockStates[i];
                    blockTimer[i] = 1;
                    break;

                case 12:
                    if (blockTimer[i] != 0) break;
                    
                    board[blockRow[i]][blockCol[i]] = 17;
                    blockStates[i] = 17;
                    break;
            }
        }
    }
    
    /**
     * Counts every wall down each frame, below zero too; drawWalls shows how each value is drawn.
     */
    public static void tickWallTimers() {
        for (int i = 3; i >= 0; --i) {
            --wallTimers[i];
        }
    }
    
    /**
     * Contact means the two sprites are closer than 12 pixels on both axes. Touching a stunned
     * enemy removes it for 100 points. Touching a walking, ice-breaking or fleeing enemy ends the
     * check, and starts the death step only when the DEBUG-NODEAD property starts with N.
     */
    public static void checkEnemyContact() {
        int pengoPixelX = fixedToPixelX(pengoX);
        int pengoPixelY = fixedToPixelY(pengoY);

        for (int i = 3; i >= 0; --i) {
            int enemyPixelX = fixedToPixelX(enemyX[i]);
            int enemyPixelY = fixedToPixelY(enemyY[i]);

            if (((pengoPixelX > enemyPixelX) ? pengoPixelX - enemyPixelX : enemyPixelX - pengoPixelX) < 12 && ((pengoPixelY > enemyPixelY) ? pengoPixelY - enemyPixelY : enemyPixelY - pengoPixelY) < 12) switch (enemyState[i]) {
                case 14:
                    enemyState[i] = 9;
                    --enemiesLeft;
                    --spawnCount;
                    spawnDelay = 16;
                    score += 100;
                    break;

                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                    if (app.getAppProperty("DEBUG-NODEAD").charAt(0) == 'N') {
                        subStageStep = 11;
                        subStageCounter = 0;
                    }

                    return;
            }
        }
    }

    /**
     * For each block in a sliding state, every enemy past state 9 within 18 pixels on both axes is
     * caught. It takes the block's cell, direction and position and enters state 13. An enemy
     * already in state 13 is instead pushed one cell along its direction if that cell is floor,
     * once per sliding block, and its timer is reset to 3 so it stays until the block stops.
     */
    public static void checkBlockHits() {
        for (int i = 9; i >= 0; --i) {
            if (blockStates[i] < 8) {
                int blockPixelX = fixedToPixelX(blockX[i]);
                int blockPixelY = fixedToPixelY(blockY[i]);

                for (int j = 3; j >= 0; --j) {
                    if (enemyState[j] > 9) {
                        if (enemyState[j] == 13) {
                            enemyX[j] = columnToFixed(enemyCol[j]);
                            enemyY[j] = rowToFixed(enemyRow[j]);

                            if (board[enemyRow[j] + dy[enemyDir[j]]][enemyCol[j] + dx[enemyDir[j]]] == 17) {
                                enemyCol[j] += dx[enemyDir[j]];
                                enemyRow[j] += dy[enemyDir[j]];
                                enemyTimer[j] = 3;
                            }
                        }
                        else {
                            int enemyPixelX = fixedToPixelX(enemyX[j]);
                            int enemyPixelY = fixedToPixelY(enemyY[j]);

                            if (((blockPixelX > enemyPixelX) ? blockPixelX - enemyPixelX : enemyPixelX - blockPixelX) < 18 && ((blockPixelY > enemyPixelY) ? blockPixelY - enemyPixelY : enemyPixelY - blockPixelY) < 18) {
                                enemyX[j] = blockX[i];
                                enemyY[j] = blockY[i];
                                enemyCol[j] = blockCol[i];
                                enemyRow[j] = blockRow[i];
                                enemyDir[j] = blockDir[i];
                                enemyState[j] = 13;
                                enemyTimer[j] = 3;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Sums the Manhattan distances of the three diamond pairs. Three cells in a straight
     * contiguous line give 1 + 1 + 2 = 4, but an L shape gives 4 too, so a sum of 4 is confirmed
     * by checking that all columns or all rows match. Only then is the 10000 bonus set and step 5
     * started.
     */
    public static void checkBlockAlignment() {
        if (blocksAligned) return;

        int distSum;
        
        --blinkCounter;
        distSum = 0;
        adjacentBlocks = false;

        for (int i = diamondCols.length - 1; i >= 0; --i) {
            for (int j = i - 1; j >= 0; --j) {
                int dist = ((diamondCols[i] > diamondCols[j]) ? diamondCols[i] - diamondCols[j] : diamondCols[j] - diamondCols[i]) + ((diamondRows[i] > diamondRows[j]) ? diamondRows[i] - diamondRows[j] : diamondRows[j] - diamondRows[i]);
                
                adjacentBlocks |= dist == 1;
                
                distSum += dist;
            }
        }
        
        // A sliding diamond's column of -1 is at least 2 from every interior column, so the sum is
        // then 5 or more and no line is found until it lands.
        if (distSum == 4) {
            blocksAligned = true;
            
            if (diamondCols[0] == diamondCols[1]) for (int i = diamondCols.length - 2; i >= 0; --i) blocksAligned &= diamondCols[i] == diamondCols[i + 1];
            else for (int i = diamondRows.length - 2; i >= 0; --i) blocksAligned &= diamondRows[i] == diamondRows[i + 1];

            if (blocksAligned) {
                adjacentBlocks = false;
                bonus = 10000;
                
                int sum = 0;

                for (int i = diamondCols.length - 1; i >= 0; --i) sum += diamondCols[i];
                
                // Half bonus when the line lies against a wall
                if (sum == 3 || sum == 27) bonus /= 2;
                
                sum = 0;
                
                for (int i = diamondRows.length - 1; i >= 0; --i) sum += diamondRows[i];

                // A vertical line in column 1 has a column sum of 3 and scores 5000. A line cannot
                // meet two walls at once, so the bonus is either 10000 or 5000.
                if (sum == 3 || sum == 27) bonus /= 2;

                subStageStep = 5;
                subStageCounter = 0;
            }
        }        
    }

    /**
     * Counts frames once all enemies are gone: enemiesLeft keeps falling from 0, and at -32, 32
     * frames after the last enemy went, the exit walk starts.
     */
    public static void checkGameOver() {
        if (enemiesLeft > 0) return;

        if (--enemiesLeft == -32) {
            subStageStep = 7;
            subStageCounter = 0;
        }        
    }

    /**
     * Diamond-line flash: the song plays twice from the first frame, and the step moves to the
     * bonus panel when the counter reaches 32. Meanwhile drawBoardTiles cycles the ice and diamond
     * tiles.
     */
    public static void updateDiamondLine() {
        ++subStageCounter;

        if (stepCounter == 0) playSong(5, 2);

        if (stepCounter == 32) {
            subStageStep = 6;
            subStageCounter = 0;

            return;
        }        
    }

    /**
     * Holds the bonus panel for 11 frames. It then stuns every active enemy for 56 frames, adds
     * the line bonus and returns to play, where stepCounter 0 restarts the play music.
     */
    public static void updateBonusCountdown() {
        if (++subStageCounter > 10) {
            for (int i = 3; i >= 0; --i) switch (enemyState[i]) {
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                    enemyState[i] = 14;
                    enemyTimer[i] = 56;
                    enemyX[i] = columnToFixed(enemyCol[i]);
                    enemyY[i] = rowToFixed(enemyRow[i]);
                    break;
            }
            
            score += bonus;
            bonus = 0;
            subStageStep = 4;
            subStageCounter = 0;
        }            
    }

    /**
     * After 20 still frames, the player turns right when left of x 90 and left otherwise. It then
     * walks 9 pixels a frame until it is past x 180 or at -18, which opens the clear screen.
     */
    public static void updateExitWalk() {
        ++subStageCounter;

        if (stepCounter == 0 && musicPlayer != null) playSong(4, 1);

        if (stepCounter < 20) return;
        else if (stepCounter == 20) {
            facing = (fixedToPixelX(pengoX) < 90) ? 2 : 0;
            pengoAnimState = 1;
        }

        pengoX += dx[facing] * columnToFixed(1) / 2;

        if (--animTick <= 0) {
            animFrame ^= 1;
            animTick = 2;
        }

        if (fixedToPixelX(pengoX) > 180 || fixedToPixelX(pengoX) <= -18) {
            subStageStep = 8;
            subStageCounter = 0;
        }        
    }
    
    /**
     * The time bonus is 6000 minus 6 per play frame, floored at 0: 400 frames give 3600, and 1000
     * or more give nothing. Keys are ignored for 20 frames; after that, a key or a counter past 52
     * adds the bonus.
     */
    public static void updateBonusPhase() {
        ++subStageCounter;
        
        if (stepCounter == 0) {
            bonus = 6000 - elapsedTicks * 6;
            
            if (bonus < 0) bonus = 0;
        }

        if (stepCounter < 20) return;

        if ((lastKeys & 0x100c20) != 0 || stepCounter > 52) {
            score += bonus;
            bonus = 0;
            subStageStep = 9;
            subStageCounter = 0;
        }
    }

    /**
     * Frames 0 to 8 show the normal sprite, 9 to 21 the death frames flipping every 2 frames, and
     * 22 to 39 the wipe; at 44 a life is taken.
     */
    public static void updateDeath() {
        ++subStageCounter;

        if (stepCounter == 9) {
            playSong(6, 1);
            pengoAnimState = 3;
            animTick = 2;
            animFrame = 0;
            // Clearing bit 0 folds the four directions into two death-frame pairs: facing 0 or 1
            // shows frames 12 and 13, and facing 2 or 3 shows frames 14 and 15 in drawPengoFrame.
            facing &= 2;
        }

        if (stepCounter >= 10 && stepCounter < 22 && --animTick == 0) {
            animTick = 2;
            animFrame ^= 1;
        }

        if (stepCounter >= 44) {
            subStageStep = 12;
            subStageCounter = 0;
        }
    }
    
    /**
     * Cutscene of six figures drawn by drawLineup in plain pixels. The leader enters from x -90 at
     * 6 pixels a frame for 36 frames, reaching x 126, and waits until frame 46. One of four
     * variant animations then runs for its animLengths frames. The figures then walk on until x
     * 308, where even the rear figure, at 308 - 90 = 218, is past the screen edge.
     */
    public static void updateCutscene() {
        // The cutscene picks its variant by stage: stageNumber 5 gives 0, 10 gives 1, 15 gives 2, 20
        // gives 3, and 25 gives 0 again.
        int animType = ((stageNumber - 5)/5) & 3;
        int frameTicks = 2;
        int delay = 36;
        
        ++subStageCounter;

        if (stepCounter == 0) {
            pengoX = -90;
            pengoY = 81;
            pengoAnimState = 1;
            animTick = frameTicks;
            animFrame = 0;
            facing = 2;

            playSong(0, 1);
        }

        if (stepCounter < delay) {
            pengoX += 6;

            if (--animTick == 0) {
                animTick = frameTicks;
                animFrame ^= 1;
            }
        }
        else if (stepCounter >= 46) {
            // Variant 0 shows poses 4, 5 and 6 for 8 frames each. Variant 1 shows poses 6 and 7
            // for 12 frames each. Variant 2 holds pose 8 for the first half and then stands.
            // Variant 3 keeps walking with pose 9 and flips its frame every frame.
            if (stepCounter < 46 + animLengths[animType]) switch (animType) {
                case 0:
                    if (stepCounter == 46) {
                        pengoAnimState = 4;
                        animTick = frameTicks;
                        animFrame = 0;
                        break;
                    }

                    if (--animTick == 0) {
                        animTick = frameTicks;
                        animFrame ^= 1;
                    }

                    if (((stepCounter - 46)%8) == 0) ++pengoAnimState;
                    break;

                case 1:
                    if (stepCounter == 46) {
                        pengoAnimState = 6;
                        animTick = frameTicks;
                        animFrame = 0;
                        break;
                    }

                    if (--animTick == 0) {
                        animTick = frameTicks;
                        animFrame ^= 1;
                    }

                    if (((stepCounter - 46)%12) == 0) ++pengoAnimState;
                    break;

                case 2:
                    if (stepCounter < 46 + animLengths[animType] / 2) pengoAnimState = 8;
                    else pengoAnimState = 1;
                    
                    break;
                    
                case 3:
                    pengoX += 6;
                    pengoAnimState = 9;

                    if (--animTick == 0) {
                        animTick = 1;
                        animFrame ^= 1;
                    }

                    break;
            }
            else {
                pengoAnimState = 1;
                facing = 2;
                pengoX += 6;

                if (--animTick == 0) {
                    animTick = frameTicks;
                    animFrame ^= 1;
                }

                if (pengoX >= 308) {
                    // With DEBUG-COFFEE, stageNumber jumps by 5 and the next cutscene variant
                    // plays instead of a stage.
                    if (app.getAppProperty("DEBUG-COFFEE").charAt(0) == 'Y') {
                        stageNumber += 5;
                        subStageStep = 10;
                        subStageCounter = 0;
                    }
                    else {
                        subStageStep = 15;
                        subStageCounter = 0;
                    }
                }
            }
        }        
    }
    
    /**
     * Non-endless modes end after the fifth stage; endless mode always builds another stage.
     */
    public static void updateStageEnd() {
        if (gameMode != 3 && stageNumber == 5) {
            subStageStep = 16;
            subStageCounter = 0;
        }
        else {
            subStageStep = 1;
            subStageCounter = 0;
        }        
    }
    
    public static void updateEndingKey() {
        if ((lastKeys & 0x100c20) != 0) {
            subStageStep = 17;
            subStageCounter = 0;
        }
    }

    /**
     * Inserts the score above the first strictly lower entry in the mode's table, shifting the
     * rest down and dropping the fifth. A score equal to an entry goes below it, and a score not
     * above the fifth is not kept. The table is saved back at the title, whose first frame writes
     * the record.
     */
    public static void recordScore() {
        for (int i = 0; i < 5; ++i) {
            if (topScores[gameMode][i] < score) {
                for (int j = 3; j >= i; --j) {
                    topScores[gameMode][j + 1] = topScores[gameMode][j];
                    topStages[gameMode][j + 1] = topStages[gameMode][j];
                }

                topScores[gameMode][i] = score;
                topStages[gameMode][i] = (stageNumber > 999) ? 999 : stageNumber;
                break;
            }
        }
        
        subStage = 2;
        subStageStep = 0;
        subStageCounter = 0;        
    }
    
    public static void loseLife() {
        --lives;

        if (lives < 0) {
            subStageStep = 13;
            subStageCounter = 0;
        }
        else {
            subStageStep = 14;
            subStageCounter = 0;
        }
    }

    public static void resetAfterDeath() {
        // Puts every moving block down in its target cell
        for (int i = 9; i >= 0; --i) {
            blockX[i] = columnToFixed(blockCol[i]);
            blockY[i] = rowToFixed(blockRow[i]);
            
            if (blockStates[i] >= 1 && blockStates[i] < 4) {
                board[blockRow[i]][blockCol[i]] = blockStates[i];
                diamondCols[blockStates[i] - 1] = blockCol[i];
                diamondRows[blockStates[i] - 1] = blockRow[i];
            }
            if (blockStates[i] >= 4 && blockStates[i] < 8) {
                board[blockRow[i]][blockCol[i]] = blockStates[i];
                enemyCol[blockStates[i] - 4] = blockCol[i];
                enemyRow[blockStates[i] - 4] = blockRow[i];
            }
            // Breaking ice is finished at once as empty floor, and every slot is freed afterwards.
            if (blockStates[i] >= 8 && blockStates[i] <= 12) board[blockRow[i]][blockCol[i]] = 17;

            blockStates[i] = 17;
        }

        resetPengo();

        // When the centre holds a diamond it is moved down one cell, and an egg is moved left.
        // This repeats past any diamond or egg until a free cell is found, where the object lands.
        for (int x = pengoCol, y = pengoRow; ; ) {
            if (board[y][x] >= 1 && board[y][x] < 8 && board[pengoRow][pengoCol] < 4) {
                ++y;
                diamondCols[board[pengoRow][pengoCol] - 1] = x;
                diamondRows[board[pengoRow][pengoCol] - 1] = y;
            }
            else if (board[y][x] >= 1 && board[y][x] < 8) {
                --x;
                enemyCol[board[pengoRow][pengoCol] - 4] = x;
                enemyRow[board[pengoRow][pengoCol] - 4] = y;
            }
            else {
                // When the centre holds anything outside 1 to 7, the first pass stops at the
                // centre itself and these two writes leave it empty, so the player always restarts
                // on floor. A diamond moved down onto ice at (5,6) replaces that ice.
                board[y][x] = board[pengoRow][pengoCol];
                board[pengoRow][pengoCol] = 17;

                break;
            }
        }

        // Enemies in crushed-egg states are finished off for their 500 points. Any other hatched
        // or hatching enemy restarts walking with full energy at a corner, as (col,row): enemy 0
        // at (9,9), 1 at (9,1), 2 at (1,9) and 3 at (1,1).
        for (int i = 3; i >= 0; --i) {
            if (enemyState[i] == 0 || enemyState[i] == 9) continue;
            
            if (enemyState[i] >= 5 && enemyState[i] <= 8) {
                enemyState[i] = 9;
                --enemiesLeft;
                
                score += 500;
            }
            else {
                enemyState[i] = 15;
                enemyTimer[i] = 3;
                enemyHealth[i] = maxEnergy[gameMode];
                enemyCol[i] = ((i & 2) == 0) ? 9 : 1;
                enemyRow[i] = ((i & 1) == 0) ? 9 : 1;
                
                // From a corner that holds a diamond, the enemy moves one row toward the middle;
                // from one that holds an egg, one column toward the middle. This repeats until the
                // cell holds neither, and that cell is then made floor.
                for (; ; ) {
                    if (board[enemyRow[i]][enemyCol[i]] >= 1 && board[enemyRow[i]][enemyCol[i]] < 4) {
                        enemyRow[i] += ((i & 1) << 1) - 1;
                    }
                    else if (board[enemyRow[i]][enemyCol[i]] >= 4 && board[enemyRow[i]][enemyCol[i]] < 8) {
                        enemyCol[i] += (i & 2) - 1;
                    }
                    else break;
                }
                
                board[enemyRow[i]][enemyCol[i]] = 17;
                enemyX[i] = columnToFixed(enemyCol[i]);
                enemyY[i] = rowToFixed(enemyRow[i]);
            }
        }
        
        subStageStep = 3;
        subStageCounter = 0;
    }
    
    public static void updateGameOverKey() {
        if ((lastKeys & 0x100c20) != 0) {
            subStageStep = 17;
            subStageCounter = 0;
        }
    }

    /**
     * Endless mode plays a cutscene after every fifth stage (stageNumber 5, 10, 15 and so on);
     * every other case goes to the next stage or the ending.
     */
    public static void chooseNextScreen() {
        if (gameMode == 3 && (stageNumber % 5) == 0) {
            subStageStep = 10;
            subStageCounter = 0;
        }
        else {
            subStageStep = 15;
            subStageCounter = 0;
        }
    }

    public static void drawTitle(Graphics g) {
        // Except on a page's first frame, drawing is skipped whenever bit 3 of frameCount is set,
        // so the page is drawn on 8 of every 16 frames.
        if (stepCounter != 0 && (frameCount & 8) != 0) return;
        
        g.setColor(0x1543FF);
        g.fillRect(0, 0, 180, 180);
        
        if (step != 0) {
            g.setColor(255);
            g.fillRect(9, 6, 162, 170);
            g.setColor(0xFFFFFF);
            g.drawRect(9, 6, 161, 169);
        }
        
        switch (step) {
            case 0:
                g.drawImage(titleImages[0], 90, 14, Graphics.TOP | Graphics.HCENTER);
                g.drawImage(charImage, 180, 180 - fontHeight, Graphics.BOTTOM | Graphics.RIGHT);
                g.setColor(0x846121);
                g.fillRect(0, 180 - fontHeight, 180, fontHeight);

                drawOutlinedText(g, 0xFFFFFF, "PRESS 5 KEY TO", 90, 89, Graphics.BOTTOM | Graphics.HCENTER);
                drawOutlinedText(g, 0xFFFFFF, "START", 90, 91, Graphics.TOP | Graphics.HCENTER);
                drawOutlinedText(g, 0xFFFFFF, "(C)EXAMPLE 1982,2005", 90, 179, Graphics.BOTTOM | Graphics.HCENTER);
                
                break;

            case 1:
            case 2:
            case 3:
            case 4:
                final String[] levelTitles = {
                    "EASY", "NORMAL", "HARD", "ENDLESS"
                };
                final String[] rankStrings = {
                    "1st", "2nd", "3rd", "4th", "5th"
                };
                int y;
                
                y = 13;
                // Score-table page for mode step - 1, with five rows 15 pixels apart.
                drawTitleText(g, 0xFFFFFF, "SCORE TOP 5", y);
                y += fontHeight + 1;
                drawTitleText(g, 0xFFFFFF, levelTitles[step - 1], y);
                y += fontHeight + 2;

                drawText(g, "RANK", 52, y, 1);
                drawText(g, "RD", 76, y, 1);
                drawText(g, "SCORE", 160, y, 1);
                
                for (int i = 4; i >= 0; --i) {
                    drawText(g, rankStrings[i], 44, y + 15 * (i + 1), 1);
                    drawNumber(g, topStages[step - 1][i], 76, y + 15 * (i + 1), 1);
                    drawNumber(g, topScores[step - 1][i], 160, y + 15 * (i + 1), 1);
                }
                
                break;
                
            case 5:
                final String[] tips = {
                    "\"Pengo\" originally", "debuted in 1982.", "Use the Diamond", "Blocks cleverly to", "achieve a high ", "score in this,",
                    "tantalizing game."
                };
                
                // Seven lines centred vertically, with a top margin of (180 - 7 * fontHeight) / 2.
                for (int i = 6; i >= 0; --i) drawTitleText(g, 0xFFFFFF, tips[i], (180 - 7 * fontHeight) / 2 + i * fontHeight);
                
                break;
                
            case 6:
                final String[] controls = {
                    "5, *, # ... Push or", "Crush the ice", "Up, 2, Dn, 8, Lf, 4,", "Rt, 6 ... Move", "1 ... Sound On/Off", "L-Softkey,0 ...Pause", "R-Softkey,9 ...Title"
                };
                
                drawTitleText(g, 0xFFFFFF, "How To Play", 12);
                
                for (int i = 6; i >= 0; --i) drawTitleText(g, 0xFFFFFF, controls[i], (180 - 6 * fontHeight) / 2 + i * fontHeight);
                
                break;
        }
        
        // The side arrows show only while bit 4 of frameCount is set; together with the skip
        // above, that is frames 16 to 23 of every 32.
        if ((frameCount & 0x1F) > 15) {
            g.setColor(0xFFFFFF);

            for(int i = 3; i >= 0; --i) {
                // left arrowhead
                g.drawLine(i + 3, 90 - i, i + 3, 90 + i);

                // Mirrored right arrowhead, with its tip at x 176 and its base at 173.
                g.drawLine(180 - i - 4, 90 - i, 180 - i - 4, 90 + i);
            }
        }
    }
    
    /**
     * Rows start at y 14 and are fontHeight + 4 apart. The cursor is a right-pointing triangle
     * whose tip at x 11 sits on the middle of row step.
     */
    public static void drawMenu(Graphics g) {
        int y;

        y = 14;
        
        g.setColor(255);
        g.fillRect(0, 0, 180, 180);
        g.setColor(0xFFFFFF);
        g.drawRect(4, 2, 171, 175);
        
        drawAnchoredOutlinedText(g, 0xFFFFFF, "EASY MODE", 14, y);
        y += fontHeight + 4;
        drawAnchoredOutlinedText(g, 0xFFFFFF, "NORMAL MODE", 14, y);
        y += fontHeight + 4;
        drawAnchoredOutlinedText(g, 0xFFFFFF, "HARD MODE", 14, y);
        y += fontHeight + 4;
        drawAnchoredOutlinedText(g, 0xFFFFFF, "ENDLESS MODE", 14, y);
        y += fontHeight + 4;
        drawAnchoredOutlinedText(g, 0xFFFFFF, soundEnabled ? "SOUND     ON" : "SOUND    OFF", 14, y);
        y += fontHeight + 4;
        drawAnchoredOutlinedText(g, 0xFFFFFF, "BACK", 14, y);
        y += fontHeight + 4;
        g.setColor(0xFFFFFF);
        
        for (int i = 3; i >= 0; --i) {
            g.drawLine(11 - i, 14 + step * (fontHeight + 4) + fontHeight / 2 - i, 11 - i, 14 + step * (fontHeight + 4) + fontHeight / 2 + i);
        }
    }
    
    /**
     * Drawing for each game step. Steps 6 and 8 draw only on chosen frames, and steps without a
     * case draw nothing.
     */
    public static void drawGameStage(Graphics g) { 
        switch (step) {
            case 1:
                drawBoard(g);
                drawHud(g);
                break;

            case 2:
                drawBoard(g);
                drawHud(g);

                if (stackTop >= 0) {
                    g.setColor(0);
                    // Marks the cell the carve is working from.
                    g.fillRect(colToPixel(stackX[stackTop]), rowToPixel(stackY[stackTop]), 18, 18);
                }
                break;

            case 3:
                drawBoard(g);
                drawHud(g);
                drawReady(g);
                drawPlayer();
                break;

            case 4:
                drawBoard(g);
                drawHud(g);
                clearBlockTrails(g);
                drawWalls(g);
                drawBlocks(g);
                drawEnemies();
                drawDiamonds();
                drawPlayer();
                break;

            case 5:
                drawBoard(g);
                clearBlockTrails(g);
                drawBlocks(g);
                drawPlayer();
                // During the line flash, the board's ice and diamonds are redrawn with cycling
                // tiles over the normal board.
                drawBoardTiles(g);
                break;
                
            case 6:
                if (stepCounter == 0) {
                    drawBoard(g);
                    drawBonusPanel(g);
                }
                
                break;
                
            case 7:
                requestClear(g);

                if (stepCounter == 0) {
                    if (savedCounter != 0) subStageCounter = savedCounter;

                    savedCounter = 0;
                }
                
                drawStageFlash(g);
                drawPlayer();
                break;
                
            case 8:
                if (stepCounter == 0) requestClear(g);
                if (stepCounter == 10) drawStageClear(g);
                
                break;
                
            case 9:
                requestClear(g);
                break;
                
            case 10:
                drawLineup(g);
                
                break;

            case 11:
                if (stepCounter == 0) {
                    if (savedCounter != 0) subStageCounter = savedCounter;

                    // A counter past 22 is brought back to 22, so a resumed wipe starts again from
                    // its first band.
                    if (subStageCounter > 22) subStageCounter = 22;

                    savedCounter = 0;
                }
                
                drawBoard(g);

                if (stepCounter < 9) drawPlayer();
                else if (stepCounter < 22) drawPengoFrame(g);
                else if (stepCounter < 40) drawDeathWipe(g);
                
                break;
                
            case 13:
                drawGameOver(g);
                
                break;
                
            case 16:
              drawEnding(g);
              
              break;
        }
    }
    
    /**
     * Black 12-pixel bar. It shows spare-life icons from x 75 in 15-pixel steps, the high score
     * right-aligned at 74 after HI, and the score at 178 after SC.
     */
    public static void drawHud(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 180, 12);
        
        for (int i = lives - 1; i >= 0; --i) g.drawImage(lifeIcon, 75 + i * 15, 0, Graphics.TOP | Graphics.LEFT);

        drawText(g, "HI", 18, 0, 0);
        drawText(g, "SC", 122, 0, 0);
        drawNumber(g, hiScore, 74, 0, 0);
        drawNumber(g, score, 178, 0, 0);
    } 
    
    /**
     * Redraws all 121 cells, then black lines on the outermost pixel columns at x 0 and 179.
     */
    public static void drawBoard(Graphics g) {
        for (int x = 10; x >= 0; --x) for (int y = 10; y >= 0; --y) drawTile(g, x, y);
        
        g.setColor(0);
        g.drawLine(0, 0, 0, 179);
        g.drawLine(179, 0, 179, 179);
    }
    
    /**
     * Static look of a cell. Eggs hide as plain ice (tile 0), diamonds use tile 8, and each wall
     * uses its plain tile. Every other code, floor or breaking ice, becomes a black square.
     */
    public static void drawTile(Graphics g, int col, int row) {
        int index = 0;

        switch (board[row][col]) {
            case 0:
            case 4:
            case 5:
            case 6:
            case 7:
                index = 0;
                break;

            case 1:
            case 2:
            case 3:
                index = 8;
                break;

            case 13:
                index = 10;
                break;

            case 14:
                index = 13;
                break;

            case 15:
                index = 16;
                break;

            case 16:
                index = 19;
                break;

            default:
                g.setColor(0);
                g.fillRect(colToPixel(col), rowToPixel(row), 18, 18);
                return;
        }

        g.drawImage(tileImages[index], colToPixel(col), rowToPixel(row), Graphics.TOP | Graphics.LEFT);
    }

    public static void drawReady(Graphics g) {
        int y;

        y = rowToPixel(4);

        g.setColor(0);
        g.fillRect(69, y - 1, 42, 14);
        drawText(g, "READY", 110, y, 0);
    }
    
    /**
     * The frame is the walk frame (0 or 4) plus facing, or 8 plus facing while pushing. Positions
     * are passed 9 pixels in from the tile's top-left corner, which is the centre of an 18-pixel
     * tile.
     */
    public static void drawPlayer() {
        queueImage(extractFrame(pengoImages[0], pengoBuffer, ((pengoAnimState == 2) ? 8 : animFrame * 4) + facing), fixedToPixelX(pengoX) + 9, fixedToPixelY(pengoY) + 9);
    }

    /**
     * Death frame 12 + animFrame + facing, with facing already cut to 0 or 2 by updateDeath.
     */
    public static void drawPengoFrame(Graphics g) { 
        g.drawImage(extractFrame(pengoImages[0], pengoBuffer, 12 + animFrame + facing), fixedToPixelX(pengoX), fixedToPixelY(pengoY), Graphics.TOP | Graphics.LEFT);
    } 

    /**
     * Picks a sprite index from 0 to 34 for each state and adds the stage-look offset. Walking
     * uses 0 to 7, ice breaking 8 to 15, fleeing 16 to 23, carried 24 to 27, and hatching 28 to
     * 30; vanishing and crushing play the hatch frames in reverse, and stunned uses 31 to 34.
     */
    public static void drawEnemies() {
        int index = 0;
        
        for (int i = 3; i >= 0; --i) {
            switch (enemyState[i]) {
                // Enemy spawn under way
                case 0:
                    // Before a hatch, the waiting egg flashes: (spawnDelay * 4 / 16) & 1 is 1 for
                    // delays 4 to 7 and 12 to 15, so the egg tile shows in alternating 4-frame
                    // runs.
                    if (spawnDelay > 0 && spawnCount != 2 && enemiesLeft > spawnCount && ((spawnDelay * 4 / 16) & 1) != 0) queueImage(tileImages[(stageNumber - 1) % 5 + 1], colToPixel(enemyCol[i]) + 9, rowToPixel(enemyRow[i]) + 9);
                    continue;
                    
                case 1:
                case 2:
                case 3:
                    index = 30 - (enemyState[i] - 1);
                    break;
                    
                case 5:
                case 6:
                case 7:
                    index = 30 - (enemyState[i] - 5);
                    break;
                    
                case 10:
                case 11:
                case 12:
                    index = 28 + (enemyState[i] - 10);
                    break;
                    
                case 13:
                    index = 24 + enemyDir[i];
                    break;
                    
                case 14:
                    // A stunned enemy wobbles between two frames every 2 frames, and in its last
                    // 32 frames adds 2 in alternating 8-frame runs.
                    index = 31 + ((elapsedTicks + i) / 2 & 1) + ((enemyTimer[i] > 32) ? 0 : ((enemyTimer[i] / 8) & 1) * 2);
                    break;
                    
                case 15:
                case 16:
                    index = ((elapsedTicks + i) & 4) + enemyDir[i];
                    break;
                    
                case 17:
                case 18:
                    index = 8 + (((elapsedTicks + i) & 2) * 2) + enemyDir[i];
                    break;
                    
                case 19:
                case 20:
                    index = 16 + (((elapsedTicks + i) & 2) * 2) + enemyDir[i];
                    break;
                    
                default:
                    continue;
            }
            
            // Stage 7, for example, uses look (7 - 1) % 5 = 1, which adds 35 to the index.
            queueImage(spriteImages[index + ((stageNumber - 1) % 5) * 35], fixedToPixelX(enemyX[i]) + 9, fixedToPixelY(enemyY[i]) + 9);
        }
    }

    /**
     * Draws only resting diamonds. While two touch they blink, every frame once aligned and every
     * 8 frames otherwise.
     */
    public static void drawDiamonds() {
        int index = 0;

        for (int j = 2; j >= 0; --j) if (diamondCols[j] >= 0) {
            index = 8;
            if (adjacentBlocks) index += ((blocksAligned ? blinkCounter : blinkCounter / 8) & 1);
            
            queueImage(tileImages[index], colToPixel(diamondCols[j]) + 9, rowToPixel(diamondRows[j]) + 9);
        }
    }

    /**
     * Paints black where each busy slot was drawn last frame, before drawBlocks draws it at its
     * new position.
     */
    public static void clearBlockTrails(Graphics g) {
        for (int i = blockStates.length - 1; i >= 0; --i) {
            g.setColor(0);
            
            if (blockStates[i] != 17) {
                g.fillRect(fixedToPixelX(blockPrevX[i]), fixedToPixelY(blockPrevY[i]), 18, 18);
            }
        }
    }
    
    /**
     * Sliding ice and egg blocks use ice tile 0, sliding diamonds tile 8 or 9, and break stages 8
     * to 11 tiles 22 to 25. Stage 12 and free slots draw nothing.
     */
    public static void drawBlocks(Graphics g) {
        int index = 0;
        
        for (int i = blockStates.length - 1; i >= 0; --i) {
            switch (blockStates[i]) {
                case 0:
                case 4:
                case 5:
                case 6:
                case 7:
                    index = (adjacentBlocks && blocksAligned) ? (blinkCounter & 7) : 0;
                    break;
                    
                case 1:
                case 2:
                case 3:
                    index = 8;
                    if (adjacentBlocks) index += ((blocksAligned ? blinkCounter : blinkCounter / 8) & 1);
                    
                    break;
                    
                case 8:
                case 9:
                case 10:
                case 11:
                    index = 22 + (blockStates[i] - 8);
                    break;

                default:
                    continue;
            }
            
            g.drawImage(tileImages[index], fixedToPixelX(blockX[i]), fixedToPixelY(blockY[i]), Graphics.TOP | Graphics.LEFT);
        }
    }    
    
    /**
     * Each wall is drawn from its timer. For the left wall, 10 + t % 3 gives tiles 11, 10, 12, 11
     * and 10 for timers 4 down to 0, and tile 10 is the plain tile drawTile uses. Negative timers
     * draw nothing here.
     */
    public static void drawWalls(Graphics g) {
        if (wallTimers[0] >= 0) {
            for (int y = 9; y > 0; --y) g.drawImage(tileImages[10 + wallTimers[0] % 3], colToPixel(0), rowToPixel(y), Graphics.TOP | Graphics.LEFT);
        }
        
        if (wallTimers[2] >= 0) {
            for (int y = 9; y > 0; --y) g.drawImage(tileImages[16 + wallTimers[2] % 3], colToPixel(10), rowToPixel(y), Graphics.TOP | Graphics.LEFT);            
        }
        
        if (wallTimers[1] >= 0) {
            for (int x = 9; x > 0; --x) g.drawImage(tileImages[13 + wallTimers[1] % 3], colToPixel(x), rowToPixel(0), Graphics.TOP | Graphics.LEFT);            
        }

        if (wallTimers[3] >= 0) {
            for (int x = 9; x > 0; --x) g.drawImage(tileImages[19 + wallTimers[3] % 3], colToPixel(x), rowToPixel(10), Graphics.TOP | Graphics.LEFT);            
        }
    }

    /**
     * tick is the flash counter: ice cycles through tiles 0 to 7, diamonds alternate between 8 and
     * 9 every frame, and breaking ice stays black.
     */
    public static void drawBoardTiles(Graphics g) {
        int index;

        for (int x = 10, tick = stepCounter; x >= 0; --x) for (int y = 10; y >= 0; --y) {
            index = 0;

            switch (board[y][x]) {
                case 0:
                case 4:
                case 5:
                case 6:
                case 7:
                    index = tick & 7;
                    g.drawImage(tileImages[index], colToPixel(x), rowToPixel(y), Graphics.TOP | Graphics.LEFT);                    
                    break;

                case 1:
                case 2:
                case 3:
                    index = 8;
                    index += tick&1;
                    g.drawImage(tileImages[index], colToPixel(x), rowToPixel(y), Graphics.TOP | Graphics.LEFT);
                    break;

                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                    g.setColor(0);
                    g.fillRect(colToPixel(x), rowToPixel(y), 18, 18);
                    break;
            }
        }
    }

    /**
     * Drawn once when step 6 starts and left on screen for the rest of the step.
     */
    public static void drawBonusPanel(Graphics g) {
        int x = 22;
        int y = 60;

        g.setColor(255);
        g.fillRect(x, y, 136, 60);
        g.setColor(0xFFFFFF);
        g.drawRect(x, y, 135, 59);
        drawText(g, "BONUS", x + 88, y + 12, 1);
        drawText(g, bonus + " POINTS", x + 120, y + 36, 1);
    }

    /**
     * Counters 10 to 19 each fill one 19-pixel band, from y 0 down to y 171, so the ten bands
     * reach past the 180-pixel height.
     */
    public static void drawStageFlash(Graphics g) {
        int yStep = 19;
        
        if (stepCounter >= 10 && stepCounter < 20) {
            g.setColor(0);
            g.fillRect(0, (stepCounter - 10) * yStep, 180, yStep);
        }
    }

    /**
     * Shows the clear time, counting each play frame as 180 ms: 401 frames give 72180 ms, drawn as
     * 72 SEC 18. The 0 at x + 128 fills the tens place when the hundredths value has one digit. A
     * two-digit value is right-aligned one glyph further right and overdraws that 0. The stage
     * number is capped at 999 for display.
     */
    public static void drawStageClear(Graphics g) {
        int secs, decimalPoints;
        int x, y;
        
        secs = elapsedTicks * 10 * 18 / 1000;
        decimalPoints = elapsedTicks * 10 * 18 - secs * 1000;
        x = 14;
        y = 54;
        
        g.setColor(255);
        g.fillRect(x, y, 152, 72);
        g.setColor(0xFFFFFF);
        g.drawRect(x, y, 151, 71);

        drawText(g, "STAGE", x + 64, y + 12, 1);
        drawNumber(g, (stageNumber > 999) ? 999 : stageNumber, x + 80, y + 12, 1);
        drawText(g, "CLEAR", x + 128, y + 12, 1);
        
        drawText(g, "TIME", x + 48, y + 36 - 3, 1);
        drawNumber(g, secs, x + 80, y + 36 - 3, 1);
        drawText(g, "SEC", x + 112, y + 36 - 3, 1);
        drawNumber(g, 0, x + 128, y + 36 - 3, 1);
        drawNumber(g, decimalPoints / 10, x + 136, y + 36 - 3, 1);
        
        drawText(g, "BONUS", x + 56, y + 48, 1);
        drawNumber(g, bonus, x + 136, y + 48, 1);
    }
    
    public static void drawGameOver(Graphics g) {
        g.setColor(0x8F);
        g.fillRect(0, 0, 180, 180);
        drawTitleText(g, 0xFFFFFF, "GAME OVER", 90 - fontHeight * 3);
        drawTitleText(g, 0xFFFFFF, "YOUR SCORE IS", 90 - fontHeight);
        drawTitleText(g, 0xFFFF, "\"" + score + "\"", 92);
        drawTitleText(g, 0xFFFF00, "PRESS 5 KEY", 90 + fontHeight * 2 - 2);
        drawTitleText(g, 0xFFFF00, "TO RETURN", 90 + fontHeight * 3);
    }
    
    /**
     * Only raises needsClear; the Graphics argument is unused.
     */
    public static void requestClear(Graphics g) {
        needsClear = true;
    }

    /**
     * Draws six figures in a row that ends at the leader. Figure i is 18 pixels behind it and uses
     * its frameSequence image set, with the frame chosen from pengoAnimState. The black strip at y
     * 81 first erases last frame's figures.
     */
    public static void drawLineup(Graphics g) {
        int type = 0;
        int y = 81;
        
        g.setColor(0);
        g.fillRect(0, y, 180, 18);
        
        switch (pengoAnimState) {
            case 0:
            case 1:
                type = animFrame;
                break;
                
            case 4:
                type = 2 + animFrame;
                break;
                
            case 5:
                type = 4 + animFrame;
                break;
                
            case 6:
                type = 6 + animFrame;
                break;
                
            case 7:
                type = 8 + animFrame;
                break;
                
            case 8:
                type = 10;
                break;
                
            case 9:
                type = 11 + animFrame;
                break;
        }
        
        for (int i = 5; i >= 0; --i) g.drawImage(extractFrame(pengoImages[frameSequence[i]], pengoBuffer, type), pengoX - 18 * i, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Black curtain over the 9x9 interior that grows 9 pixels a frame from counter 22. At counter
     * 39 it is 162 pixels, the full interior height.
     */
    public static void drawDeathWipe(Graphics g) {
        g.setColor(0);
        g.fillRect(colToPixel(1), rowToPixel(1), 162, (stepCounter - 21) * 9);
    }

    public static void drawEnding(Graphics g) {
        g.setColor(0xFF);
        g.fillRect(0, 0, 180, 180);
        drawTitleText(g, 0xFFA0A0, "CONGRATULATIONS!", 90 - fontHeight * 4);
        drawTitleText(g, 0xFFFFFF, "YOU CLEARED", 90 - fontHeight * 2 - 4);
        drawTitleText(g, 0xFFFFFF, "ALL STAGES.", 90 - fontHeight - 2);
        drawTitleText(g, 0xFFFFFF, "YOUR SCORE IS", 90);
        drawTitleText(g, 0xFFFF, "\"" + score + "\"", 90 + fontHeight + 2);
        drawTitleText(g, 0xFFFF00, "PRESS 5 KEY", 90 + fontHeight * 3);
        drawTitleText(g, 0xFFFF00, "TO RETURN", 90 + fontHeight * 4 + 2);
    }
    
    // Draws right-justified numbers.
    public static void drawNumber(Graphics g, int num, int x, int y, int set) {
        // The do-while draws a single 0 for zero. Each digit takes the 8 pixels left of the
        // previous one, so 305 drawn at x 100 covers 76 to 100.
        do {
            x -= 8;
            g.drawImage(extractFrame(fontImages[set], fontBuffer, num % 10), x, y, Graphics.TOP | Graphics.LEFT);
        }
        while ((num /= 10) > 0);
    }
    
    // Draws right-justified text.
    public static void drawText(Graphics g, String str, int x, int y, int set) {
        char ch;
        int index;
        
        for (int i = str.length() - 1; i >= 0; --i) {
            x -= 8;
            ch = str.charAt(i);
            index = 0;
            
            // Digits map to glyphs 0 to 9 and capitals to glyphs 10 to 35; any other character is
            // skipped but still takes its 8 pixels.
            if (ch >= '0' && ch <= '9') index = ch - '0';
            else if (ch >= 'A' && ch <= 'Z') index = 10 + (ch - 'A');
            else continue;
            
            g.drawImage(extractFrame(fontImages[set], fontBuffer, index), x, y, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    // Converts from "column units" to 16.16 fixed-point pixels.
    public static int columnToFixed(int col) { return (col * 18) << 16; }

    // Converts from "row units" to 16.16 fixed-point pixels.
    public static int rowToFixed(int row) { return (row * 18) << 16; }

    /**
     * Subtracting 9 makes cell 0 start at x -9, so 11 cells of 18 pixels span -9 to 189 and half
     * of each side wall falls outside the 180-pixel screen. Cell 5 is stored as 90 << 16 and drawn
     * at x 81.
     */
    public static int fixedToPixelX(int f) { return (f >> 16) - 9; }
    /**
     * Rows are shifted up by 3 pixels instead of 9, the same offset rowToPixel uses.
     */
    public static int fixedToPixelY(int f) { return (f >> 16) - 3; }

    // Converts from "column units" to pixels.
    public static int colToPixel(int col) { return col * 18 - 9; }
    
    // Converts from "row units" to pixels.
    public static int rowToPixel(int row) { return row * 18 - 3; }
    
    /**
     * Both arguments are ignored; every call just stops the current song.
     */
    public static void applySoundSetting(boolean soundOn, boolean suspended) {
        stopMusic();
    }
    
    /**
     * Makes a new player only when the id differs from the last one requested or no player exists,
     * closing the previous player first. Playback starts only with sound on. A loop count of 0
     * becomes -1, which MMAPI treats as endless looping, and 1 or 2 play that many times. Any
     * exception is ignored, which leaves the music off.
     */
    public static void playSong(int id, int loops) {
        try {            
            if (currentSong != id || musicPlayer == null) {
                currentSong = (byte)id;

                if (musicPlayer != null) musicPlayer.close();

                musicPlayer = createPlayer("/" + id + ".mid");
            }

            if (soundEnabled && musicPlayer != null) {
                if (loops == 0) loops = -1;
                
                musicPlayer.setLoopCount(loops);
                musicPlayer.start();
            }
        }
        catch (Exception ex) {
            
        }
    }

    /**
     * Stops without closing, so playSong can start the same player again.
     */
    private static void stopMusic() {
        try {
            if (musicPlayer != null) musicPlayer.stop();
        }
        catch (Throwable t) {
            // Not interested.
        }
    }

    /**
     * Loads a MIDI resource by absolute path through the String class's resource lookup. On
     * failure it prints the file name and returns null.
     */
    public static Player createPlayer(String file) {
        Player player = null;

        try {
            player = Manager.createPlayer(file.getClass().getResourceAsStream(file), "audio/midi");
        }
        catch (Throwable ex) {
            System.out.println("getPlayer error : " + file);
        }

        return player;
    }
    
    /**
     * Loads /res/f<n>_1.png up to the set's count from frameCounts. Files that fail leave null
     * entries, because loadImage returns null.
     */
    private static Image[] loadImageSet(int numLoaded) {
        Image[] images = new Image[frameCounts[numLoaded - 10]];
        
        for (int i = 0; i < frameCounts[numLoaded - 10]; ++i) {
            images[i] = loadImage("/res/f" + numLoaded + "_" + (i + 1) + ".png");
        }
        
        return images;
    }

    /**
     * Returns null when the image cannot be created.
     */
    public static Image loadImage(String file) {
        Image img = null;
        
        try {
            img = Image.createImage(file);
        }
        catch (Throwable t) {
            // Not interested.
        }

        return img;
    }
    
    /**
     * When the app is hidden, the music stops and resumed is set, so the next frame in play opens
     * the pause panel; held keys are dropped.
     */
    protected void hideNotify() {
        stopMusic();
        resumed = true;
        lastKeys = 0;
    }

    protected void showNotify() {

    }
}
