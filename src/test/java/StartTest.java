import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class StartTest {
    @Test
    public void loadingEndsOnTheTitle() {
        Game.start();
        assertEquals(BattleScene.SCENE_TITLE, BattleScene.scene);
    }
}
