import java.io.ByteArrayOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ScriptTest {
    @BeforeClass
    public static void start() {
        Game.start();
    }

    // A reader of script 0 whose blocks are replaced by these: op, a, w, further words
    private static ScriptReader script(int[]... blocks) {
        // op and a are one byte each; w and later words are two bytes, high byte first. Blocks
        // come out at 4 bytes, or padded to a multiple of 4: {op, a, w, x} is 6 bytes plus a zero
        // word, 8 in all.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int[] b : blocks) {
            for (int i = 0; i < b.length; i++) {
                if (i > 1) {
                    out.write(b[i] >> 8);
                }
                out.write(b[i]);
            }
            if (b.length > 3 && b.length % 2 == 0) {
                out.write(0);
                out.write(0);
            }
        }
        // Built for script 0, then its bytes are swapped for the test's; dataLength must match
        // them.
        ScriptReader reader = new ScriptReader(0, 0);
        reader.scriptData = out.toByteArray();
        reader.dataLength = reader.scriptData.length;
        return reader;
    }

    private static int[] vars() {
        return GameResources.SCRIPT_VARS;
    }

    private static void run(ScriptReader reader, int steps) {
        for (int i = 0; i < steps && !reader.finished; i++) {
            reader.advance();
        }
    }

    @Test
    public void jumpsAndConditionalJumpsSkipBlocks() {
        vars()[120] = 3;
        vars()[121] = 0;
        vars()[122] = 0;
        // Jump targets count 4-byte units. Block offsets here are 0, 8, 12, 20, 24, 28, 32. Target
        // 3 means byte 12 and skips the first SET; target 8 means byte 32 and skips SET 122 = 9.
        // The IF jumps only when the variable equals w.
        ScriptReader reader = script(
            new int[] {BattleScene.OP_IF_VAR, 120, 3, 3},
            new int[] {BattleScene.OP_SET, 121, 1},
            new int[] {BattleScene.OP_IF_VAR, 120, 4, 7},
            new int[] {BattleScene.OP_SET, 122, 1},
            new int[] {BattleScene.OP_JUMP, 0, 8},
            new int[] {BattleScene.OP_SET, 122, 9},
            new int[] {BattleScene.OP_END, 0, 0});
        run(reader, 20);
        assertTrue(reader.finished);
        assertEquals(0, vars()[121]);
        assertEquals(1, vars()[122]);
    }

    @Test
    public void aWaitHoldsTheScriptForItsFrames() {
        vars()[120] = 0;
        ScriptReader reader = script(
            new int[] {BattleScene.OP_WAIT, 0, 3},
            new int[] {BattleScene.OP_SET, 120, 1},
            new int[] {BattleScene.OP_END, 0, 0});
        // The wait holds for these three steps; two more steps reach the SET.
        run(reader, 3);
        assertEquals(0, vars()[120]);
        run(reader, 2);
        assertEquals(1, vars()[120]);
    }

    @Test
    public void aCallReturnsToTheBlockAfterIt() {
        vars()[120] = 0;
        // The FAST block runs the rest in one step. CALL 4 goes to byte 16, the SET; RET comes
        // back to the ADD, so 5 + 10 = 15.
        ScriptReader reader = script(
            new int[] {BattleScene.OP_FAST, 1, 0},
            new int[] {BattleScene.OP_CALL, 0, 4},
            new int[] {BattleScene.OP_ADD, 120, 10},
            new int[] {BattleScene.OP_END, 0, 0},
            new int[] {BattleScene.OP_SET, 120, 5},
            new int[] {BattleScene.OP_RET, 0, 0});
        run(reader, 1);
        assertTrue(reader.finished);
        assertEquals(15, vars()[120]);
    }

    @Test
    public void aScriptWaitingForAnotherGoesOnWhenThatOneEnds() {
        ScriptReader reader = script(
            new int[] {BattleScene.OP_RUN_WAIT, 0, 3},
            new int[] {BattleScene.OP_END, 0, 0});
        run(reader, 1);
        assertTrue(reader.paused);
        ScriptReader child = reader.child;
        // The child script is never stepped by the test, so the test waits for the game to finish
        // it.
        Game.waitFor("the other script", () -> child.finished);
        run(reader, 1);
        assertTrue(!reader.paused);
    }

    @Test
    public void newGameWalksOnTheStartMap() {
        Game.newGame();
        assertEquals(136, GameMap.mapId);
        int x = GameMap.playerX;
        GameCanvas.instance.keyPressed(Game.LEFT);
        Game.waitFor("a step", () -> GameMap.playerX < x);
        GameCanvas.instance.keyReleased(Game.LEFT);
    }

    @Test
    public void theAboutTextScrollsThenTurnsToPagesAndUpGoesBack() {
        Game.toTitle();
        Game.choose("About");
        Game.waitFor("the popup", () -> GameCanvas.activeIndex == 1);
        OptionList popup = Game.active();
        assertTrue("active " + GameCanvas.activeIndex + " " + popup.style, popup.compact);
        // The about text first scrolls in compact form, then turns into pages.
        Game.waitFor("pages", () -> !popup.compact && popup.maxScroll > 0);
        Game.press(Game.DOWN);
        assertEquals(1, popup.scrollIndex);
        Game.press(Game.UP);
        Game.press(Game.UP);
        assertEquals(0, GameCanvas.activeIndex);
        assertTrue(!GameCanvas.entities[0].hidden);
    }
}
