import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class StartTest {
    @BeforeClass
    public static void start() {
        Game.start();
    }

    @Test
    public void loadingEndsOnTheTitleMenu() {
        Game.toTitle();
        assertEquals(BattleScene.SCENE_TITLE, BattleScene.scene);
        assertTrue(Game.row(GameCanvas.entities[0], "New game") >= 0);
    }

    @Test
    public void aTextVariableTakesTheNameOfTheItemFound() {
        GameMap.pickupValue = 10;
        GameResources.loadItemFields(10);
        String name = Game.text(GameResources.loadedData[0]);
        String found = GameResources.wrapText(900, 900, 0, Game.text(353));
        assertTrue(found + " names " + name, found.contains(name));
        assertFalse(found.contains("\u0001"));
    }

    @Test
    public void anImageHasTheSizeItsRecordGives() throws Exception {
        int marker = 1519;
        GameResources.loadImage(marker);
        java.io.DataInputStream table = new java.io.DataInputStream(EC.class.getResourceAsStream("i_inf.dat"));
        table.skipBytes(4 + marker * 4);
        int record = table.readInt() >>> 18;
        java.io.DataInputStream image = GameResources.openEntry(record, 0);
        image.readUnsignedByte();
        assertEquals(image.readUnsignedShort(), GameResources.loadImage(marker).getWidth());
        assertEquals(image.readUnsignedShort(), GameResources.loadImage(marker).getHeight());
    }

    @Test
    public void pauseWaitsForKey5() {
        GameCanvas.instance.hideNotify();
        assertTrue(GameCanvas.inMenu);
        Game.press(Game.DOWN);
        assertTrue(GameCanvas.inMenu);
        Game.press(Game.FIRE);
        assertFalse(GameCanvas.inMenu);
    }

    // The pause stops the music; a player that refuses to stop is let go
    @Test
    public void aPlayerThatFailsToStopIsReleased() throws Exception {
        boolean enabled = SoundPlayer.enabled;
        SoundPlayer sound = new SoundPlayer(false);
        Player stuck = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[] {Player.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("stop")) {
                        throw new MediaException("stuck");
                    }
                    return method.getName().equals("getState") ? Player.STARTED : null;
                });
        Field player = SoundPlayer.class.getDeclaredField("player");
        player.setAccessible(true);
        player.set(sound, stuck);
        sound.playing = true;
        sound.stop();
        SoundPlayer.enabled = enabled;
        assertFalse(sound.playing);
        assertNull(player.get(sound));
    }
}
