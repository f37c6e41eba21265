import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class SaveTest {
    @BeforeClass
    public static void start() {
        Game.start();
    }

    @Test
    public void theSoundSettingSurvivesASavedGame() {
        boolean was = SoundPlayer.enabled;
        SoundPlayer.enabled = true;
        GameResources.saveGame();
        SoundPlayer.enabled = false;
        GameResources.loadSoundSetting();
        assertTrue(SoundPlayer.enabled);
        SoundPlayer.enabled = was;
    }
}
