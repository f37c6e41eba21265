import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class BattleTest {
    @BeforeClass
    public static void start() {
        Game.start();
    }

    // As a foe touching the heroes on the map: its group, then the battle scene
    static void battle(int kind, int... foes) {
        Game.newGame();
        Game.whilePaused(() -> {
            GameMap.saveState(-1);
            GameMap.releaseResources();
            BattleScene.enemyTypeIds = foes;
            BattleScene.enemyLevels = new int[foes.length];
            // Every foe is set to level 1.
            java.util.Arrays.fill(BattleScene.enemyLevels, 1);
            BattleScene.encounterKind = kind;
            BattleScene.setPendingScene(BattleScene.SCENE_BATTLE);
        });
        // The Attack row must be in the active menu before any choose call can pick it.
        Game.waitFor("a hero's turn", () -> BattleScene.scene == BattleScene.SCENE_BATTLE
                && BattleScene.phase == BattleScene.PHASE_CHOOSE && Game.row(Game.active(), "Attack") >= 0);
    }

    static Warrior[] fighters() {
        // This is the live array, so writes here change the running battle: heroes at 0 and 1,
        // foes from 2.
        return BattleScene.stats;
    }

    @Test
    public void twoFoesComeAndAnAttackLandsOrMisses() {
        battle(0, 0, 1);
        assertEquals(1, fighters()[4].status);
        assertTrue(!fighters()[2].dead && !fighters()[3].dead);
        // Fields are changed only while paused so the game thread never acts on a half-made
        // change.
        Game.whilePaused(() -> fighters()[0].dodgeChance = -1000);
        Game.choose("Attack");
        Game.choose(fighters()[3].name);
        Game.waitFor("the blow", () -> fighters()[3].currentHp < fighters()[3].maxHp);
        assertTrue(BattleScene.message.startsWith(fighters()[3].name));
    }

    @Test
    public void aWonBattlePaysExperienceGoldAndFindsThenShowsTheResults() {
        battle(0, 0);
        int gold = GameResources.gold[0];
        int exp = GameResources.heroStats[2];
        Game.whilePaused(() -> {
            // The foe has 1 HP, so the one landed blow wins the battle.
            fighters()[2].currentHp = 1;
            fighters()[0].dodgeChance = -1000;
        });
        Game.choose("Attack");
        Game.choose(fighters()[2].name);
        Game.onMapOrResults();
        assertEquals(2, GameMap.gameState);
        assertEquals(0, GameResources.sceneMode);
        assertTrue(GameMap.rewardGold > 0);
        assertEquals(gold + GameMap.rewardGold, GameResources.gold[0]);
        assertEquals(exp + GameMap.rewardExp, GameResources.heroStats[2]);
        assertEquals(0x30, GameMap.rewardFlags & 0x30);
        Game.press(Game.FIRE);
        Game.onMap(136);
    }

    @Test
    public void aLevelUpTeachesASpellAndBlinksTheHero() {
        battle(0, 0);
        Game.whilePaused(() -> {
            fighters()[2].currentHp = 1;
            fighters()[0].dodgeChance = -1000;
            // Each hero's experience is one short of its next level, so the win raises both, as
            // the low two reward flags show.
            GameResources.heroStats[2] = GameResources.PL_expToNext(0) - 1;
            GameResources.heroStats[3] = GameResources.PL_expToNext(1) - 1;
        });
        Game.choose("Attack");
        Game.choose(fighters()[2].name);
        Game.onMapOrResults();
        assertEquals(2, GameResources.heroStats[0]);
        assertEquals(3, GameMap.rewardFlags & 3);
        boolean learnt = false;
        // heroSpells holds two ints per entry with the spell id at the even index; the test looks
        // for id 14.
        for (int i = 0; i < 256; i++) {
            learnt |= GameResources.heroSpells[i * 2] == 14;
        }
        assertTrue(learnt);
        Game.waitFor("the flourish", () -> GameMap.resultActor != null && GameMap.resultActor.finished);
        Game.press(Game.FIRE);
        Game.onMap(136);
    }

    @Test
    public void aLostBattleEndsOnTheGameOverScreenThenTheTitle() {
        battle(0, 0);
        Game.whilePaused(() -> {
            // Hero 0 is already dead and Lisa has 1 HP, while the foe is strong enough to survive
            // both blows and end the party.
            fighters()[0].currentHp = 0;
            fighters()[0].dead = true;
            fighters()[1].currentHp = 1;
            fighters()[2].maxHp = 999;
            fighters()[2].currentHp = 999;
            fighters()[2].attack = 100000;
            fighters()[2].dodgeChance = -1000;
        });
        Game.choose("Attack");
        Game.choose(fighters()[2].name);
        Game.waitFor("Lisa's turn", () -> BattleScene.actor == 1 && BattleScene.phase == BattleScene.PHASE_CHOOSE);
        Game.choose("Attack");
        Game.choose(fighters()[2].name);
        Game.waitFor("game over", () -> BattleScene.scene == BattleScene.SCENE_GAME_OVER);
        Game.waitFor("the title", () -> BattleScene.scene == BattleScene.SCENE_TITLE);
    }

    @Test
    public void teleportIsRefusedInBattleSayingMpIsShortOnlyWhenItIs() {
        battle(0, 0);
        // One level's experience is added so that Teleport is on the spell list.
        Game.whilePaused(() -> GameResources.PL_addExp(0, GameResources.PL_expToNext(0)));
        Game.choose("Spell");
        Game.choose("Teleport");
        assertTrue(Game.row(Game.active(), "Teleport") >= 0);
        // With MP left, Teleport is still refused, since its row stays in the menu, but the
        // message is not the no-MP one.
        assertNotEquals(Game.text(BattleScene.TEXT_NO_MP), BattleScene.message);
        Game.whilePaused(() -> fighters()[0].currentMp = 0);
        Game.choose("Teleport");
        assertEquals(Game.text(BattleScene.TEXT_NO_MP), BattleScene.message);
    }

    @Test
    public void fleeingFromWeakFoesReturnsToTheMapUntouchable() {
        battle(0, 0);
        Game.choose("Flee");
        Game.onMap(136);
        assertTrue(GameMap.invulnerableTime > 0);
    }

    @Test
    public void aSleepingFoeLosesItsTurn() {
        battle(0, 0);
        Game.whilePaused(() -> {
            Spell sleep = new Spell(0, 1, 0, 6, 3, 0, 0);
            sleep.harmful = true;
            // The spell is copied into the bad slot, so the foe starts the battle asleep for 3
            // turns.
            fighters()[2].badSpells.copyFrom(sleep);
            // 999 HP keeps the foe alive through both hero blows, so its own turn comes.
            fighters()[2].maxHp = 999;
            fighters()[2].currentHp = 999;
        });
        // Hero 0's HP is read before the foe's turn; equal HP afterwards shows the foe never
        // struck.
        int hp = GameResources.heroStats[4];
        Game.choose("Attack");
        Game.choose(fighters()[2].name);
        Game.waitFor("Lisa's turn", () -> BattleScene.actor == 1 && BattleScene.phase == BattleScene.PHASE_CHOOSE);
        Game.choose("Attack");
        Game.choose(fighters()[2].name);
        Game.waitFor("the foe asleep", () -> BattleScene.actor == 2 && BattleScene.message != null
                && BattleScene.message.endsWith(Game.text(BattleScene.TEXT_ASLEEP)));
        assertEquals(hp, fighters()[0].currentHp);
        assertEquals(fighters()[1].maxHp, fighters()[1].currentHp);
    }

    @Test
    public void aDrainingBlowHealsItsStriker() {
        // Bare warriors test the blow outside any battle scene.
        Warrior striker = new Warrior();
        Warrior target = new Warrior();
        striker.attack = 2000;
        striker.dodgeChance = -1000;
        striker.critChance = 0;
        striker.hitsHp = true;
        striker.currentHp = 10;
        int damage = striker.attack(target);
        // -10000 would mean no drain was recorded.
        assertNotEquals(-10000, BattleScene.drainAmount);
        // The striker ends at 10 minus drainAmount, so a heal shows as a negative drainAmount.
        assertEquals(10 - BattleScene.drainAmount, striker.currentHp);
        assertTrue(damage > 0);
    }
}
