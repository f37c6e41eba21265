import java.util.ArrayDeque;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class WorldTest {
    /**
     * volatile, so the guard thread sees the stop from the test thread.
     */
    private static volatile boolean guarded;

    // The foes of the maps never touch the heroes in these tests
    @BeforeClass
    public static void start() {
        Game.start();
        guarded = true;
        // Rewrites the value every millisecond, whatever the game does to it. As a daemon, the
        // thread does not keep the JVM alive.
        Thread guard = new Thread(() -> {
            while (guarded) {
                GameMap.invulnerableTime = 100000;
                Game.sleep(1);
            }
        });
        guard.setDaemon(true);
        guard.start();
    }

    @AfterClass
    public static void stop() {
        guarded = false;
    }

    static int slot(int questId) {
        // There are 16 quest slots; -1 means the quest is not held.
        for (int i = 0; i < 16; i++) {
            if (GameResources.PL_QUESTS[i] == questId) {
                return i;
            }
        }
        return -1;
    }

    // Stands right of the tile and presses 5; once the dialog shows, steps back to the middle of
    // the village, so the 5 that closes a dialog talks to nobody
    static void talkTo(int tileX, int tileY) {
        GameMap.placePlayer((tileX + 1) * 16 - 4, tileY * 16 - 12);
        Game.frames(2);
        Game.press(Game.FIRE);
        Game.waitFor("a dialog", () -> GameMap.mode == 2);
        GameMap.placePlayer(9 * 16, 8 * 16);
    }

    // Goes to a map as its edge exits do
    static void travel(int map) {
        // The start map is entered at entry -1, the others at entry 3. The map id is written last,
        // once the entry and cell are set.
        GameResources.targetEntry = map == 136 ? -1 : 3;
        GameResources.targetCellX = 9;
        GameResources.targetCellY = 8;
        GameResources.targetMapId = map;
        Game.onMap(map);
    }

    @Test
    public void walkingOffTheEastEdgeLeadsToTheFields() {
        Game.newGame();
        // Stands at the east edge, so holding RIGHT walks off the map.
        GameMap.placePlayer(16 * 16, 6 * 16 - 14);
        GameCanvas.instance.keyPressed(Game.RIGHT);
        Game.onMap(30);
        GameCanvas.instance.keyReleased(Game.RIGHT);
        assertEquals(GameMap.mapVariant, 1);
    }

    @Test
    public void inEveryTownTheTeleportReachesTheHeroArrivesFreeToWalkEveryWay() {
        Game.newGame();
        int[] town = new int[1];
        // Teleport targets 0 to 4, each one reached by selecting it while paused.
        for (int target = 0; target < 5; target++) {
            int chosen = target;
            Game.whilePaused(() -> {
                GameMap.selectTarget(chosen);
                town[0] = GameResources.targetMapId;
            });
            Game.onMap(town[0]);
            int x = GameMap.playerX;
            int y = GameMap.playerY;
            for (int key : new int[] {Game.LEFT, Game.RIGHT, Game.UP, Game.DOWN}) {
                // Each key starts again from the arrival spot, so every direction is tested on its
                // own.
                GameMap.placePlayer(x, y);
                GameCanvas.instance.keyPressed(key);
                Game.frames(3);
                GameCanvas.instance.keyReleased(key);
                Game.frames(2);
                assertTrue("map " + town[0] + ", key " + key, GameMap.playerX != x || GameMap.playerY != y);
            }
        }
    }

    @Test
    public void theElderTalksWithHisFaceThenGivesTasks() {
        Game.newGame();
        int gold = GameResources.gold[0];
        talkTo(5, 1);
        assertEquals(1640, GameMap.dialogIcon);
        Game.closeDialogs();
        // The elder hands out 44 and 47, but not 43, plus 50 gold.
        assertEquals(-1, slot(43));
        assertNotEquals(-1, slot(44));
        assertNotEquals(-1, slot(47));
        assertEquals(gold + 50, GameResources.gold[0]);
    }

    @Test
    public void aKillQuestCountsItsFoesAndPaysWhenReported() {
        Game.newGame();
        talkTo(5, 1);
        Game.closeDialogs();
        int quest = slot(44);
        int left = GameResources.questArg1[quest];
        // A kill of foe type 1 must not count; type 0 counts the task down to 0.
        GameResources.PL_onEnemyKilled(1);
        assertEquals(left, GameResources.questArg1[quest]);
        for (int i = 0; i < left; i++) {
            GameResources.PL_onEnemyKilled(0);
        }
        assertEquals(0, GameResources.questArg1[quest]);
        Game.waitFor("the task-done message", () -> GameMap.mode == 2);
        Game.closeDialogs();
        int gold = GameResources.gold[0];
        talkTo(5, 1);
        Game.closeDialogs();
        // Reporting back removes the task and pays 100.
        assertEquals(-1, slot(44));
        assertEquals(gold + 100, GameResources.gold[0]);
    }

    @Test
    public void anItemPickedUpStaysGoneAfterComingBack() {
        Game.newGame();
        travel(30);
        int found = -1;
        for (int i = 0; i < 16 && found == -1; i++) {
            // The first of 16 item slots that has both a sprite and an item.
            if (GameMap.itemSprites[i] != -1 && GameMap.itemValues[i] != -1) {
                found = i;
            }
        }
        assertNotEquals(-1, found);
        int item = GameMap.itemValues[found];
        int sprite = GameMap.itemSprites[found];
        int had = GameResources.PL_getItem(item) == -1 ? 0 : GameResources.all_items_amount[GameResources.PL_getItem(item)];
        int x = GameMap.spriteXs[2][sprite];
        int y = GameMap.spriteYs[2][sprite];
        // Steps to each side of the item in turn (16 px across, 14 px down) until the pickup
        // clears its sprite.
        int[][] sides = {{-16, 0}, {16, 0}, {0, -14}, {0, 14}};
        for (int s = 0; s < 4 && GameMap.itemSprites[found] != -1; s++) {
            GameMap.placePlayer(x - 4 + sides[s][0], y - 11 + sides[s][1]);
            Game.frames(2);
        }
        Game.waitFor("the pickup message", () -> GameMap.mode == 2);
        assertEquals(GameResources.wrapText(GameMap.dialogTextWidth, 46, 0, Game.text(353)), GameMap.dialogText);
        // The flag for map 30 and this slot keeps the item gone once the map reloads.
        assertTrue(GameResources.GAMEVARS_getFlag(30, found));
        assertEquals(had + 1, GameResources.all_items_amount[GameResources.PL_getItem(item)]);
        Game.closeDialogs();
        travel(136);
        travel(30);
        assertEquals(-1, GameMap.itemValues[found]);
    }

    @Test
    public void theGeneratedCaveJoinsItsEntryToItsExit() {
        Game.newGame();
        travel(31);
        int w = GameMap.mapTilesW;
        int h = GameMap.mapTilesH;
        boolean[] seen = new boolean[w * h];
        ArrayDeque<Integer> open = new ArrayDeque<>();
        // The tile under the player's feet, using the same offsets the walking code is placed
        // with. The search below fills every free tile reachable from it.
        int start = (GameMap.playerY + 19) / 16 * w + (GameMap.playerX + 12) / 16;
        assertEquals(0, GameMap.collisionGrid[start]);
        open.add(start);
        seen[start] = true;
        boolean leftEdge = false;
        int rooms = 0;
        while (!open.isEmpty()) {
            int at = open.poll();
            rooms++;
            leftEdge |= at % w == 0;
            // Left and right neighbours stop at row ends. For example, with w = 20, tile 40 has no
            // left neighbour. Up and down are bounded by the range check.
            int[] next = {at - w, at + w, at % w > 0 ? at - 1 : -1, at % w < w - 1 ? at + 1 : -1};
            for (int n : next) {
                if (n >= 0 && n < w * h && !seen[n] && GameMap.collisionGrid[n] == 0) {
                    seen[n] = true;
                    open.add(n);
                }
            }
        }
        assertTrue(leftEdge);
        // Fewer reachable tiles than the whole map means the cave has walls.
        assertTrue("walls too", rooms < w * h);
    }

    @Test
    public void theCaveTaskIsDoneOnReachingTheCaveWhenItIsTheActiveOne() {
        Game.newGame();
        // The new task's slot becomes the active one; reaching map 31 finishes it and pays 150.
        GameResources.PL_curActiveQuest = GameResources.PL_addQuest(46, -1);
        int gold = GameResources.gold[0];
        travel(30);
        assertNotEquals(-1, slot(46));
        travel(31);
        Game.waitFor("the cave quest", () -> slot(46) == -1);
        Game.waitFor("the reward", () -> GameResources.gold[0] == gold + 150);
    }

    @Test
    public void theFoesOfTheFieldsAreTheSameAfterTheMenu() {
        Game.newGame();
        travel(30);
        int[] levels = new int[48];
        Game.whilePaused(() -> {
            for (int i = 0; i < 48; i++) {
                // Levels 90 to 94 cannot come from a fresh roll, so equality after the menu shows
                // that the foes were kept.
                levels[i] = GameMap.enemyLevels[i] = 90 + i % 5;
            }
        });
        Game.openMenu();
        Game.choose("Map");
        Game.onMap(30);
        assertArrayEquals(levels, GameMap.enemyLevels);
    }
}
