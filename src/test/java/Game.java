import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Starts the game once, headless in MicroEmulator, with the JAD's properties and the classes on
 * this class path, so the tests see the game's own state. Keys go in as the phone sends them.
 */
final class Game {
    private static boolean started;

    static synchronized void start() {
        if (!started) {
            started = true;
            Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", "target/ec.jad", "EC"});
        }
        waitFor("the title", () -> BattleScene.scene == BattleScene.SCENE_TITLE && GameCanvas.entities[0] != null);
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("waited too long for " + what, System.currentTimeMillis() < end);
            sleep(20);
        }
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    // One key press and release, each held for two frames so the game latches it
    static void press(int keyCode) {
        GameCanvas.instance.keyPressed(keyCode);
        sleep(GameCanvas.frameTime * 2);
        GameCanvas.instance.keyReleased(keyCode);
        sleep(GameCanvas.frameTime * 2);
    }
}
