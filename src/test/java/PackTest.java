import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class PackTest {
    @BeforeClass
    public static void start() throws Exception {
        Game.start();
    }

    // The server the JAD's EPLINK names, on this machine, serving the generator's pack folder
    static void serve() throws Exception {
        // If no server answers, one is started on port 8642; later tests reuse it.
        if (GameResources.REQUEST_PACKSALL() == null) {
            PackServer.main(new String[] {"8642", "stubs/packserver/packs"});
        }
    }

    @Test
    public void thePackIsListedDownloadedSeenAndRemoved() throws Exception {
        serve();
        String[] list = GameResources.REQUEST_PACKSALL();
        assertEquals("expansion1", list[0]);
        int texts = GameResources.getMaxDataIndex(10);
        int scripts = GameResources.getMaxDataIndex(9);
        int images = GameResources.imgTableCount;
        assertFalse(GameResources.hasExpansion(1));
        assertTrue(GameResources.REQUEST_PACK("expansion1"));
        assertTrue(GameResources.hasExpansion(1));
        // Indexes from the old counts onward are the pack's own: text `texts`, image `images` and
        // script `scripts` all come from it.
        assertTrue(GameResources.getMaxDataIndex(10) > texts);
        assertTrue(Game.text(texts).length() > 0);
        assertNotNull(GameResources.loadImage(images));
        ScriptReader hook = new ScriptReader(scripts, 0);
        assertEquals(BattleScene.OP_FAST, hook.scriptData[0]);
        // The pack is the last entry, and removing it must bring the text count back.
        GameResources.PACKS_remove(GameResources.packs.length - 1);
        assertFalse(GameResources.hasExpansion(1));
        assertEquals(texts, GameResources.getMaxDataIndex(10));
    }

    @Test
    public void aNewGameWithThePackShowsTheHintThenThePacksDialogThenTheMap() throws Exception {
        serve();
        int texts = GameResources.getMaxDataIndex(10);
        assertTrue(GameResources.REQUEST_PACK("expansion1"));
        // The pack's dialog is its second text.
        String pack = Game.text(texts + 1);
        try {
            Game.toTitle();
            Game.choose("New game");
            Game.onMap(136);
            Game.waitFor("the hint", () -> GameMap.mode == 2);
            String hint = GameMap.dialogMessage;
            assertNotEquals(pack, hint);
            Game.waitFor("the pack's dialog", () -> {
                // Presses 5 through the elder's hint, so the wait ends only once the pack's dialog
                // shows.
                if (GameMap.mode == 2 && hint.equals(GameMap.dialogMessage)) {
                    Game.press(Game.FIRE);
                }
                return GameMap.mode == 2 && pack.equals(GameMap.dialogMessage);
            });
            Game.press(Game.FIRE);
            Game.waitFor("the map", () -> GameMap.mode == 0);
        } finally {
            // The pack is removed even on failure, so later tests start without it.
            GameResources.PACKS_remove(GameResources.packs.length - 1);
        }
    }

    @Test
    public void withoutTheServerThePacksScreenSaysSo() {
        String server = GameResources.serverURL;
        // Port 1 on the loopback address, so the connection fails.
        GameResources.serverURL = "http://127.0.0.1:1/";
        Game.toTitle();
        Game.choose("Packs");
        // Style 4 is the popup that carries the message.
        Game.waitFor("the message", () -> Game.active() != null && Game.active().style == 4);
        GameResources.serverURL = server;
        assertEquals(Game.text(BattleScene.TEXT_NO_SERVER), Game.active().popupText);
        Game.press(Game.UP);
        assertEquals(0, GameCanvas.activeIndex);
    }

    @Test
    public void anUnknownPackIsRefused() throws Exception {
        serve();
        int packs = GameResources.packs.length;
        assertFalse(GameResources.REQUEST_PACK("nothing"));
        assertEquals(packs, GameResources.packs.length);
    }

    @Test
    public void thePacksScreenDownloadsAndKeepsThePackThenRemovesIt() throws Exception {
        serve();
        Game.toTitle();
        Game.choose("Packs");
        Game.choose("expansion1");
        Game.waitFor("the pack", () -> GameResources.hasExpansion(1));
        byte[] kept = new byte[8];
        assertTrue(GameResources.loadRecord("BBB_EPACK", kept));
        assertEquals(1, kept[3]);
        // Rereads the packs from the record store, which proves the download was kept.
        GameResources.loadPacks();
        assertTrue(GameResources.hasExpansion(1));
        Game.choose("Installed");
        Game.choose("expansion1");
        Game.waitFor("the pack removed", () -> !GameResources.hasExpansion(1));
        GameResources.loadPacks();
        assertFalse(GameResources.hasExpansion(1));
        Game.press(Game.SOFT_LEFT);
        // SOFT_LEFT closes the packs screen, and its list slot empties.
        assertNull(GameCanvas.entities[1]);
    }
}
