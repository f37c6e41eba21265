import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MenuTest {
    static final int POTION = 10;
    static final int SWORD = 75;
    static final int STAFF = 43;

    @BeforeClass
    public static void start() {
        Game.start();
    }

    static int[] party() {
        return GameResources.heroStats;
    }

    @Test
    public void aPotionHealsTheHeroItIsUsedOn() {
        Game.newGame();
        int potions = Game.count(POTION);
        Game.openMenu();
        // HP is lowered first so that a heal has room to show.
        Game.whilePaused(() -> party()[4] = 10);
        Game.choose("Items");
        Game.choose("Potion");
        Game.choose("Aren");
        Game.waitFor("the potion", () -> party()[4] > 10);
        GameResources.loadSpellFields(10);
        // The potion's field 8 is added to 10 and capped at party()[6]. For example, 10 + 30 with
        // a cap of 25 gives 25.
        assertEquals(Math.min(10 + GameResources.loadedData[8], party()[6]), party()[4]);
        assertEquals(potions - 1, Game.count(POTION));
    }

    @Test
    public void equipmentIsComparedThenTakenOffAndPutOnAgain() {
        Game.newGame();
        int attack = party()[12];
        Game.openMenu();
        Game.choose("Equip");
        Game.choose("Aren");
        // Only looking at the staff: infoAtk is the staff's field 7, and equippedAtk is the worn
        // sword's field 7. The attack stat must not change.
        Game.choose("* Oak staff");
        GameResources.loadItemFields(STAFF);
        int staff = GameResources.loadedData[7];
        assertEquals(staff, GameResources.infoAtk);
        GameResources.loadItemFields(SWORD);
        int sword = GameResources.loadedData[7];
        assertEquals(sword, GameResources.equippedAtk);
        assertEquals(attack, party()[12]);
        // Choosing the marked sword takes it off: slot 16 becomes -1 and attack drops by the
        // sword's field 7.
        Game.choose("* Bronze sword");
        Game.waitFor("the sword taken off", () -> party()[16] == -1);
        assertEquals(attack - sword, party()[12]);
        // The row has lost its mark now, so it is chosen by the bare name to put the sword back
        // on.
        Game.choose("Bronze sword");
        Game.waitFor("the sword put on", () -> party()[16] == SWORD);
        assertEquals(attack, party()[12]);
    }

    @Test
    public void aHealSpellCostsMpAndNothingHappensWithoutIt() {
        Game.newGame();
        int mp = party()[9];
        Game.openMenu();
        Game.whilePaused(() -> party()[4] = 10);
        Game.choose("Spells");
        Game.choose("Lisa");
        Game.choose("Heal");
        Game.choose("Aren");
        Game.waitFor("the heal", () -> party()[4] > 10);
        GameResources.loadSpellFields(45);
        // A cast costs field 3 of spell 45.
        assertEquals(mp - GameResources.loadedData[3], party()[9]);
        // With no MP left, the same cast must change neither HP nor MP.
        Game.whilePaused(() -> party()[9] = 0);
        int hp = party()[4];
        Game.choose("Heal");
        Game.choose("Aren");
        Game.frames(5);
        assertEquals(hp, party()[4]);
        assertEquals(0, party()[9]);
    }

    @Test
    public void theTeleportSpellLearntAtLevel2TakesTheHeroesToATown() {
        Game.newGame();
        // Adds exactly the experience that hero 0 needs for the next level, which brings Teleport.
        Game.whilePaused(() -> GameResources.PL_addExp(0, GameResources.PL_expToNext(0)));
        Game.openMenu();
        Game.choose("Spells");
        Game.choose("Aren");
        Game.choose("Teleport");
        Game.choose("Eastmere");
        Game.onMap(22);
    }

    @Test
    public void theQuestListShowsTheTasksAndPicksTheActiveOne() {
        Game.newGame();
        Game.whilePaused(() -> GameResources.PL_addQuest(46, -1));
        Game.openMenu();
        Game.choose("Quests");
        assertEquals(1, Game.active().itemCount);
        Game.choose("The cave");
        Game.waitFor("the active quest", () -> GameResources.PL_QUESTS[GameResources.PL_curActiveQuest] == 46);
        assertTrue(Game.row(Game.active(), "* The cave") >= 0);
    }

    @Test
    public void aSavedGameComesBackOnContinue() {
        Game.newGame();
        Game.whilePaused(() -> GameResources.gold[0] = 777);
        Game.openMenu();
        Game.choose("Save");
        // The gold is changed after saving, so 777 can only come back from the save.
        Game.whilePaused(() -> GameResources.gold[0] = 1);
        Game.choose("Title");
        Game.waitFor("the title", () -> BattleScene.scene == BattleScene.SCENE_TITLE);
        Game.choose("Continue");
        Game.onMap(136);
        assertEquals(777, GameResources.gold[0]);
    }

    @Test
    public void theShopSellsForGoldAndBuysBackAndRefusesWithoutGold() {
        Game.newGame();
        // This is the same spot talkTo(12, 1) in WorldTest uses: right of the seller's tile.
        GameMap.placePlayer(13 * 16 - 4, 16 - 12);
        Game.frames(2);
        Game.press(Game.FIRE);
        Game.waitFor("the seller", () -> GameMap.mode == 2);
        Game.closeDialogs();
        Game.waitFor("the shop", () -> BattleScene.scene == BattleScene.SCENE_MENU && Game.row(Game.active(), "Buy") >= 0);
        int gold = GameResources.gold[0];
        int potions = Game.count(POTION);
        GameResources.loadItemFields(POTION);
        int price = GameResources.loadedData[2];
        Game.choose("Buy");
        Game.choose("Potion");
        Game.waitFor("the potion bought", () -> Game.count(POTION) == potions + 1);
        assertEquals(gold - price, GameResources.gold[0]);
        // Goes back from the item list to the shop's own list.
        Game.press(Game.SOFT_LEFT);
        Game.choose("Sell");
        Game.choose("Potion");
        Game.waitFor("the potion sold", () -> Game.count(POTION) == potions);
        // A sale pays half the price, rounded down. At price 25: buy -25, sell +12, net -13.
        assertEquals(gold - price + price / 2, GameResources.gold[0]);
        // One gold short: the purchase must fail and leave both the count and the gold as they
        // were.
        Game.whilePaused(() -> GameResources.gold[0] = price - 1);
        Game.press(Game.SOFT_LEFT);
        Game.choose("Buy");
        Game.choose("Potion");
        Game.frames(5);
        assertEquals(potions, Game.count(POTION));
        assertEquals(price - 1, GameResources.gold[0]);
        Game.press(Game.SOFT_LEFT);
        Game.choose("Leave");
        Game.waitFor("the map and the seller's goodbye", () -> BattleScene.scene == BattleScene.SCENE_MAP && GameMap.mode == 2);
        // The 5 that closes the goodbye beside the seller does not talk to him again; a new 5 does
        Game.press(Game.FIRE);
        Game.frames(5);
        assertEquals(BattleScene.SCENE_MAP, BattleScene.scene);
        assertEquals(0, GameMap.mode);
        Game.press(Game.FIRE);
        Game.waitFor("the seller again", () -> GameMap.mode == 2);
    }

    @Test
    public void aPotionIsNoGearToPutOn() {
        boolean[] worn = {true};
        // Starts at true, so a false can only come from the call.
        Game.whilePaused(() -> worn[0] = GameResources.MENU_equipItem(0, POTION, false));
        assertFalse(worn[0]);
    }

    // A full list of 160 rows ignores more adds, and a removed row makes room for one
    @Test
    public void aListTakesRowsUpToItsSizeAndAgainAfterARemoval() {
        OptionList list = new OptionList(0, 0, 100, 100, 1);
        Game.whilePaused(() -> {
            for (int i = 0; i < 160; i++) {
                list.addText("row", i, 1, i, false);
            }
            // Both of these adds hit the 160-row limit and are dropped.
            list.addText("more", 160, 1, 160, false);
            list.addEntry(POTION, 1, 1, 0, false);
            assertEquals(159, list.itemCount);
            // Removing row 0 moves every row up one, so the last "row" lands at 158 and the potion
            // takes 159.
            list.removeItem(0);
            list.addEntry(POTION, 1, 1, 0, false);
        });
        assertEquals(POTION, list.cells[159][0]);
        assertEquals("row", list.items[158]);
    }

    @Test
    public void aScrolledListOfTwoColumnsShowsTheRowsBelow() {
        OptionList list = new OptionList(0, 0, 200, 65, 2);
        Game.whilePaused(() -> {
            for (int i = 0; i < 12; i++) {
                list.addText("r" + i, i, 1, i, false);
            }
            list.scrollPixels = 40;
            list.selected = 4;
            // The visible range is worked out only by paint, so the list is painted on an
            // offscreen image.
            list.paint(javax.microedition.lcdui.Image.createImage(240, 320).getGraphics());
        });
        // Rows 4 to 9 are six items, that is three lines of two columns.
        assertEquals(4, list.firstVisible);
        assertEquals(9, list.lastVisible);
    }
}
