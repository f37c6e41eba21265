import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Starts the game once, headless in MicroEmulator, with the JAD's properties and the classes on
 * this class path, so the tests see the game's own state. Keys go in as the phone sends them.
 */
final class Game {
    /**
     * Key codes as MIDP delivers them: 53, 50, 52, 54 and 56 are the ASCII codes of the keys 5, 2,
     * 4, 6 and 8.
     */
    static final int FIRE = 53;
    static final int UP = 50;
    static final int LEFT = 52;
    static final int RIGHT = 54;
    static final int DOWN = 56;
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;

    private static boolean started;

    static synchronized void start() {
        if (!started) {
            started = true;
            Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", "target/ec.jad", "EC"});
            // Tests may drive the game only once the title scene is up and its first list exists.
            waitFor("the title", () -> BattleScene.scene == BattleScene.SCENE_TITLE && GameCanvas.entities[0] != null);
            GameCanvas.frameTime = 15;
        }
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // Polls every 10 ms for up to 20 seconds, then fails the test with the label.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("waited too long for " + what, System.currentTimeMillis() < end);
            sleep(10);
        }
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    // One key press and release, each lasting two frames of the game (or of its pause screen)
    static void press(int keyCode) {
        GameCanvas.instance.keyPressed(keyCode);
        frames(2);
        GameCanvas.instance.keyReleased(keyCode);
        frames(2);
    }

    static void frames(int n) {
        // One of the two counters runs in play and the other on the pause screen, so their sum
        // moves in both states.
        int start = GameCanvas.frameCounter + GameCanvas.menuTimer;
        waitFor(n + " frames", () -> GameCanvas.frameCounter + GameCanvas.menuTimer - start >= n);
    }

    static OptionList active() {
        return GameCanvas.entities[GameCanvas.activeIndex];
    }

    static int row(OptionList list, String label) {
        // The bound is inclusive because itemCount holds the last row's index (160 rows give 159).
        // A null list gives -1.
        for (int i = 0; list != null && i <= list.itemCount; i++) {
            // This is a prefix match, so "Bronze sword" does not match "* Bronze sword".
            if (list.items[i] != null && list.items[i].startsWith(label)) {
                return i;
            }
        }
        return -1;
    }

    // Moves the active list's cursor to the row that starts with the label, and chooses it
    static void choose(String label) {
        // The list may still be filling, so wait for the row before reading the cursor.
        waitFor(label, () -> row(active(), label) >= 0);
        OptionList list = active();
        int row = row(list, label);
        while (list.selected != row) {
            press(list.selected < row ? RIGHT : LEFT);
        }
        press(FIRE);
    }

    static void toTitle() {
        BattleScene.setPendingScene(BattleScene.SCENE_TITLE);
        // A pending scene of 0 means the switch is done; at least 4 rows means the title list is
        // built.
        waitFor("the title", () -> BattleScene.scene == BattleScene.SCENE_TITLE && BattleScene.pendingScene == 0
                && GameCanvas.entities[0] != null && GameCanvas.entities[0].itemCount >= 4);
    }

    static void onMap(int id) {
        waitFor("map " + id, () -> BattleScene.scene == BattleScene.SCENE_MAP && BattleScene.pendingScene == 0
                && GameMap.mapId == id && GameMap.mapLoaded && GameMap.gameState == 0);
    }

    // After a won battle: the map comes back with its results screen
    static void onMapOrResults() {
        waitFor("the results", () -> BattleScene.scene == BattleScene.SCENE_MAP && GameMap.gameState == 2
                && GameMap.transitionDone);
    }

    // Closes whatever dialog the map shows
    static void closeDialogs() {
        // Mode 2 is a dialog that waits for 5; any other non-zero mode is stepped one frame at a
        // time. It gives up after 40 rounds.
        for (int i = 0; i < 40 && GameMap.mode != 0; i++) {
            if (GameMap.mode == 2) {
                press(FIRE);
            } else {
                frames(1);
            }
        }
    }

    static void newGame() {
        toTitle();
        choose("New game");
        onMap(136);
        waitFor("the elder's hint", () -> GameMap.mode == 2);
        closeDialogs();
        // A further dialog can open a few frames after the first one closes.
        frames(5);
        closeDialogs();
    }

    // Changes the game's state while it stands paused, then resumes it with 5
    static void whilePaused(Runnable change) {
        // Opens the pause screen. The three frames are counted on its timer, so the change runs
        // while the game stands.
        GameCanvas.instance.hideNotify();
        frames(3);
        change.run();
        press(FIRE);
    }

    static void openMenu() {
        press(SOFT_LEFT);
        waitFor("the menu", () -> BattleScene.scene == BattleScene.SCENE_MENU && row(GameCanvas.entities[0], "Save") >= 0);
    }

    static int count(int item) {
        // -1 means the item is not held, and that counts as 0.
        int index = GameResources.PL_getItem(item);
        return index == -1 ? 0 : GameResources.all_items_amount[index];
    }

    static String text(int id) {
        return GameResources.readString(id);
    }
}
