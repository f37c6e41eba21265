/*
 * Runs the game on its own thread: `run` loads sounds, data packs, images, fonts and battle state,
 * calling `GameMap.repaintAndYield` between steps so a loading screen can draw, then queues the
 * title scene and loops. Each loop pass calls `updateFrame`, then `repaint` and `serviceRepaints`,
 * then sleeps whatever is left of `frameTime`. Update and paint take turns through the static
 * flags `needsUpdate` and `needsPaint`, guarded by `updating` and `painting`. Hiding the canvas
 * opens a pause menu that stops the current sound and remembers it, and a key press closes the
 * menu and restarts that sound. Screen size, frame time, language and soft-key layout come from
 * application properties read in the constructor.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends InputCanvas implements Runnable {
    /**
     * Target length of one loop pass in milliseconds; the loop sleeps for whatever part of it the
     * frame did not use.
     */
    static int frameTime;
    public static GameCanvas instance;
    /**
     * Once set, the run loop exits at its next check and the MIDlet is destroyed.
     */
    static boolean stopRequested;
    public static MIDlet midlet;
    /**
     * The run loop continues only while this still refers to the thread running it, so
     * `clearThread` setting it to null also ends the loop.
     */
    public static Thread thread;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Half the logical screen size, computed with a shift; 240x320 gives 120 and 160.
     */
    public static int centerX;
    public static int centerY;
    public static boolean cheatsEnabled;
    public static boolean lowVolume;
    public static String version;
    public static String language;
    public static boolean resumeSound;

    public static Random random = new Random();
    /**
     * Slot in `entities` whose list `updateFrame` unlocks; every other non-null slot is locked.
     */
    public static int activeIndex;

    /**
     * Six slots allocated near the end of loading; null slots are skipped by both update and
     * paint.
     */
    public static OptionList[] entities;

    public static boolean assetsLoaded;
    boolean countdownMode;
    int countdown;

    /**
     * `painting` and `updating` mark work in progress; `needsUpdate` and `needsPaint` hand the
     * turn between `updateFrame` and `paint`, so neither runs twice without the other in between.
     */
    static boolean painting;
    static boolean updating;
    static boolean needsUpdate;
    static boolean needsPaint;

    static int frameCounter = 0;

    public static SoundPlayer sound;

    static boolean running = false;
    static boolean loading;
    static boolean inMenu = false;
    /**
     * Frames spent in the pause menu, kept to 23 bits; it drives the blinking line.
     */
    static int menuTimer;
    /**
     * Sound index saved when the menu opens, or -1 if there was no player.
     */
    static int savedSoundIndex;

    /**
     * Clears all key state in both directions, so the press that opened or closed the menu is not
     * seen again. An unchanged mode returns early. Entering the menu saves and stops the current
     * sound. Leaving restores the index and plays it again if the loop is running, sound is
     * enabled and an index was saved, or if `resumeSound` was already set.
     */
    private static void setMenuMode(boolean enable) {
        InputCanvas.lastKeys = 0;
        InputCanvas.heldKeys = 0;
        InputCanvas.releasedKeys = 0;
        InputCanvas.pressedKeys = 0;

        if (enable == inMenu) {
            return;
        } else {
            inMenu = enable;

            if (inMenu) {
                menuTimer = 0;
                savedSoundIndex = -1;
                if (sound != null) {
                    savedSoundIndex = sound.currentSound;
                    sound.stop();
                }
            } else {
                if (sound != null) {
                    sound.currentSound = savedSoundIndex;
                }

                if (running && sound != null && SoundPlayer.enabled && sound.currentSound >= 0) {
                    resumeSound = true;
                }

                if (resumeSound) {
                    sound.play(sound.currentSound, sound.loop);
                    resumeSound = false;
                }
            }
        }
    }

    /**
     * Blacks out the screen, then draws a frame two lines high around the pause text, with a
     * 7-pixel margin on every side.
     */
    private static void drawMenu(Graphics g) {
        String pressText = GameResources.readString(127);
        String pauseText = GameResources.readString(128);
        int boxWidth = GameResources.measureText(pauseText);

        g.setColor(0, 0, 0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        OptionList.drawFrame(g,
            centerX - (boxWidth >> 1) - 7,
            centerY - (GameResources.lineHeight >> 1) - 7,
            boxWidth + 14, GameResources.lineHeight * 2 + 14);

        // Blink the first line every eight frames
        if ((menuTimer & 15) >= 8) {
            // The line shows for frames 8 to 15 of every 16: `menuTimer` 9 shows it and 17 hides
            // it.
            int textWidth = GameResources.measureText(pressText);
            GameResources.drawText(g,
                centerX - (textWidth >> 1),
                centerY - (GameResources.lineHeight >> 1),
                pressText);
        }

        // The second line sits one `lineHeight` below the first, and both are centred
        // horizontally.
        int pauseWidth = GameResources.measureText(pauseText);
        GameResources.drawText(g,
            centerX - (pauseWidth >> 1),
            centerY - (GameResources.lineHeight >> 1) + GameResources.lineHeight,
            pauseText);
    }

    /**
     * Sending the app to the background opens the pause menu, which also stops the sound.
     */
    protected final void hideNotify() {
        setMenuMode(true);
    }

    /**
     * Requests a fresh paint and discards keys gathered while the canvas was hidden.
     */
    protected final void showNotify() {
        needsPaint = true;
        InputCanvas.lastKeys = 0;
        InputCanvas.heldKeys = 0;
        InputCanvas.releasedKeys = 0;
        InputCanvas.pressedKeys = 0;
    }

    /**
     * Resets the clip first so the fill covers the whole screen whatever clip was set earlier.
     */
    public static void fillScreen(Graphics g, int r, int gCol, int b) {
        g.setColor(r, gCol, b);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws nothing while an update runs or when no new frame is ready. During loading it draws
     * only the HUD and returns before the flag changes at the end.
     */
    protected final void paint(Graphics g) {
        if (!needsPaint || updating) {
            return;
        }

        painting = true;

        if (loading) {
            GameMap.paintHud(g);
            return;
        }

        BattleScene.runScene(false, g);
        InputCanvas.drawSoftKeys(g);

        // A canvas taller than the logical screen gets its lower strip blacked out: a 340-pixel
        // canvas with `screenHeight` 320 fills 20 rows starting at y=320.
        int extraHeight = this.getHeight() - screenHeight;

        if (extraHeight > 0) {
            g.setClip(0, 0, this.getWidth(), this.getHeight());
            g.setColor(0, 0, 0);
            g.fillRect(0, screenHeight, screenWidth, extraHeight);
        }

        // The menu is drawn last so it covers the scene.
        if (inMenu) {
            drawMenu(g);
        }

        // Hands the turn back to `updateFrame`.
        painting = false;
        needsPaint = false;
        needsUpdate = true;
    }

    public static void drawEntities(Graphics g) {
        if (entities != null) {
            for (int index = 0; index < entities.length; index++) {
                if (entities[index] != null) {
                    entities[index].paint(g);
                }
            }
        }
    }

    /**
     * Starts from 240x320 and 66 ms, then applies properties. One parse failure skips the rest of
     * the try block: a bad SCREENWIDTH leaves height and frame time at their defaults. A missing
     * FRAMETIME makes `parseInt(null)` throw `NumberFormatException`, which keeps 66.
     */
    public GameCanvas(EC midletRef) {
        GameCanvas.instance = this;
        InputCanvas.resetSoftKeys();
        GameCanvas.assetsLoaded = false;
        GameCanvas.stopRequested = false;
        GameCanvas.midlet = midletRef;
        GameCanvas.screenWidth = 240;
        GameCanvas.screenHeight = 320;
        GameCanvas.frameTime = 66;
        GameCanvas.resumeSound = false;

        try {
            String attr;

            if ((attr = midletRef.getAppProperty("SCREENWIDTH")) != null) {
                GameCanvas.screenWidth = Integer.parseInt(attr);
            }

            if ((attr = midletRef.getAppProperty("SCREENHEIGHT")) != null) {
                GameCanvas.screenHeight = Integer.parseInt(attr);
            }

            GameCanvas.frameTime    = Integer.parseInt(midletRef.getAppProperty("FRAMETIME"));
        }
        catch (NumberFormatException ex) {
        }

        String ePlink;

        if ((ePlink = midletRef.getAppProperty("EPLINK")) != null) {
            GameResources.serverURL = ePlink;
        }

        // Computed after the property overrides so the centre matches the final size.
        GameCanvas.centerX = GameCanvas.screenWidth >> 1;
        GameCanvas.centerY = GameCanvas.screenHeight >> 1;
        GameCanvas.version = midletRef.getAppProperty("MIDlet-Version");
        GameCanvas.language = midletRef.getAppProperty("LANG");

        if (GameCanvas.language == null) {
            GameCanvas.language = "EN";
        }

        // The default "EN" therefore becomes "en".
        GameCanvas.language = GameCanvas.language.toLowerCase();
        // Only the presence of these properties matters, not their values.
        InputCanvas.alignRight = midletRef.getAppProperty("SOFTKEY_SWAP") == null;
        GameCanvas.lowVolume = midletRef.getAppProperty("LOWER_VOLUME") != null;

        painting = false;
        updating = false;
        // The first loop pass starts with an update.
        needsUpdate = true;
        needsPaint = false;
    }

    /**
     * Synchronized so two callers cannot both see null and start two threads.
     */
    public final synchronized void startThread() {
        if (GameCanvas.thread == null) {
            GameCanvas.thread = new Thread(this);
            GameCanvas.thread.start();
        }
    }

    public static synchronized void clearThread() {
        GameCanvas.thread = null;
    }

    public final void run() {
        Thread localThread = Thread.currentThread();
        initSound();
        GameResources.loadSoundSetting();
        sound.loadSound(5);
        sound.play(5, true);
        // While this is set, `paint` shows only the loading HUD.
        loading = true;
        GameMap.setState(1);
        GameMap.repaintTarget = 25;
        GameMap.repaintAndYield();
        GameResources.loadPacks();
        GameMap.repaintAndYield();
        GameResources.readImgTable();
        GameResources.loadImage(1455);
        GameResources.loadImage(1456);

        for (int imageId = 0; imageId <= 6; imageId++) {
            GameResources.loadImage(imageId);
        }
        GameMap.repaintAndYield();

        for (int imageId = 20; imageId <= 24; imageId++) {
            GameResources.loadImage(imageId);
        }
        GameMap.repaintAndYield();

        for (int imageId = 1566; imageId <= 1586; imageId++) {
            GameResources.loadImage(imageId);
        }
        GameMap.repaintAndYield();

        for (int imageId = 1590; imageId <= 1597; imageId++) {
            GameResources.loadImage(imageId);
        }
        GameMap.repaintAndYield();

        for (int imageId = 1428; imageId <= 1437; imageId++) {
            GameResources.loadImage(imageId);
        }
        GameMap.repaintAndYield();

        for (int imageId = 1438; imageId <= 1456; imageId++) {
            GameResources.loadImage(imageId);
        }
        GameMap.repaintAndYield();

        GameMap.repaintAndYield();
        GameResources.BATTLE_init();
        GameMap.repaintAndYield();
        GameResources.FONT_load();
        GameMap.repaintAndYield();
        GameResources.PL_resetState();
        GameMap.repaintAndYield();
        // Six slots, matching the fixed count that `updateFrame` walks.
        GameCanvas.entities = new OptionList[6];
        GameMap.repaintAndYield();
        GameResources.loadSoundSetting();

        // Loads sound ids 0 to 10, filling the 11 slots created in `initSound`.
        for (int soundId = 0; soundId < 11; soundId++) {
            sound.loadSound(soundId);
            GameMap.repaintAndYield();
        }

        BattleScene.setPendingScene(BattleScene.SCENE_TITLE);
        GameMap.repaintAndYield();
        // Cleared only after the title scene is queued, so `paint` moves from the HUD straight to
        // the scene.
        loading = false;

        try {
            running = true;

            while (GameCanvas.thread != null && GameCanvas.thread == localThread &&
                   !GameCanvas.stopRequested) {
                long startTime = System.currentTimeMillis();
                updateFrame();
                this.repaint();
                this.serviceRepaints();
                Thread.yield();
                // With `frameTime` 66, a 50 ms frame sleeps 16 ms; an 80 ms frame gives -14 and
                // does not sleep.
                int sleepTime = (int)(GameCanvas.frameTime - (System.currentTimeMillis() - startTime));

                if (sleepTime > 0) {
                    synchronized (this) {
                        Thread.sleep(sleepTime);
                    }
                }
            }
        }
        catch (Exception ex) {
        }

        ((EC)GameCanvas.midlet).destroyApp(true);
    }

    /**
     * Runs only after `paint` has consumed the previous frame. It sets `needsPaint` at the end so
     * the next `paint` draws this update.
     */
    private void updateFrame() {
        if (!needsUpdate || painting) {
            return;
        }

        updating = true;

        // While `assetsLoaded` is false, key state is latched here.
        if (!assetsLoaded) {
            InputCanvas.latchKeys();
        }

        // Countdown mode replaces all other updates: a countdown of 2 calls `EC.stopGame` on the
        // third frame, when the value reaches -1.
        if (countdownMode) {
            countdown--;

            if (countdown < 0) {
                EC.stopGame();
            }

            updating = false;
            needsUpdate = false;
            needsPaint = true;
            return;
        }

        if (inMenu) {
            menuTimer++;
            menuTimer &= 8388607;

            // Leaves the menu when `isPressed` gives a nonzero result for mask 4112.
            if (InputCanvas.isPressed(4112) != 0) {
                setMenuMode(false);
            }
        } else {
            // Updates the scene only; `paint` later calls `runScene` with `false` and a Graphics
            // to draw it.
            BattleScene.runScene(true, null);

            if (GameCanvas.entities != null) {
                for (int index = 0; index < 6; index++) {
                    if (GameCanvas.entities[index] != null) {
                        if (index == GameCanvas.activeIndex) {
                            GameCanvas.entities[index].locked = false;
                        } else {
                            GameCanvas.entities[index].locked = true;
                        }

                        GameCanvas.entities[index].update();
                    }
                }
            }

            GameResources.updateEffects();
            GameResources.BATTLE_animate();
            InputCanvas.fireSoftKeys();
            frameCounter++;
            // The mask keeps the counter non-negative, so it wraps from 8388607 back to 0.
            frameCounter &= 8388607;
        }

        updating = false;
        needsUpdate = false;
        needsPaint = true;
    }

    /**
     * Because `nextRandom` is never negative, a positive bound gives a result from 0 to bound-1. A
     * bound of 0 throws `ArithmeticException`.
     */
    public static int randomInt(int bound) {
        return nextRandom() % bound;
    }

    // Swaps the 16-bit halves of a random int and clears the sign bit
    public static int nextRandom() {
        int sample = random.nextInt();
        // 0x12345678 becomes 0x56781234, and 0x8000FFFF becomes 0xFFFF8000, which the mask turns
        // into 0x7FFF8000.
        return ((sample >> 16 & 65535 | sample << 16)) & 2147483647;
    }

    /**
     * Creates the player once, passing the low-volume flag and making 11 empty slots.
     */
    static private void initSound() {
        if (sound == null) {
            sound = new SoundPlayer(lowVolume);
            sound.resizeBlocks(11);
        }
    }
}
