import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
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
        // Flipped after saving, so the true has to come from the save.
        SoundPlayer.enabled = false;
        GameResources.loadSoundSetting();
        assertTrue(SoundPlayer.enabled);
        SoundPlayer.enabled = was;
    }

    static void saveAndContinue(Runnable quests) {
        Game.newGame();
        Game.whilePaused(() -> {
            // Every quest slot is emptied first, so only the test's quests are saved.
            java.util.Arrays.fill(GameResources.PL_QUESTS, -1);
            quests.run();
            GameResources.saveGame();
        });
        Game.toTitle();
        Game.choose("Continue");
        Game.onMap(136);
    }

    @Test
    public void aQuestComesBackInTheSlotItWasSavedIn() {
        int cave = 46;
        // The second argument picks the slot; slot 0 stays empty to show the slot is kept.
        saveAndContinue(() -> GameResources.PL_addQuest(cave, 3));
        assertEquals(-1, GameResources.PL_QUESTS[0]);
        assertEquals(cave, GameResources.PL_QUESTS[3]);
        int[] type = new int[1];
        Game.whilePaused(() -> {
            GameResources.loadQuestFields(cave);
            type[0] = GameResources.loadedData[5];
        });
        assertEquals(type[0], GameResources.questType[3]);
    }

    @Test
    public void aSaveWithFiveQuestScenesContinues() {
        saveAndContinue(() -> {
            for (int q = 0; q < 5; q++) {
                // The same quest goes into slots 0 to 4.
                GameResources.PL_addQuest(43, q);
            }
        });
        assertEquals(43, GameResources.PL_QUESTS[4]);
    }
}
