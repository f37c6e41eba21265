/*
 * Runs the overworld map. loadMap reads a map's header, palette and chunk entries, then either
 * reads the chunk layout directly or generates one. It places tile sprites, collision, enemies,
 * items and script actors, and calls repaintAndYield between steps so the loading bar advances.
 * While walking, tick reads the keys and moves the player through moveSprite's tile collision, and
 * updateFrame animates the player, steers enemies, picks up items, steps actors and counts the
 * frames of the battle flash and the exit fade. Sprites live in four layers of parallel arrays,
 * indexed through a 64-pixel grid that scrollCamera uses to gather only the visible ones. Leaving
 * for a battle or the menu goes through saveState and releaseResources, and enterMap later reloads
 * the map and restores the saved state.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMap
{
    /**
     * Set to currentMap in enterMap; tick and paint do nothing while currentMap differs from it,
     * so changing currentMap elsewhere freezes map updates and overlays until the map is entered
     * again.
     */
    static int lastMapId;
    public static int currentMap = 0;
    /**
     * savedX, savedY and savedDir hold the player's pixel position and facing from saveState.
     * enterMap hands them back through placePlayer when it re-enters after a battle or the menu.
     */
    static int savedX;
    static int savedY;
    /**
     * Index into the 16 enemy slots of the enemy that started the battle, or -1 when the state was
     * saved for the menu. enterMap marks that index removed after a battle.
     */
    static int savedBattleEnemy;
    static int savedDir;
    /**
     * Two ints per enemy slot (x then y), 32 in all. The types and levels arrays hold three
     * entries per slot, 48 in all, in the same layout as enemyTypes. All four are null when no
     * snapshot is to be reused.
     */
    static int[] savedEnemyPositions;
    static boolean[] savedEnemyRemoved;
    static int[] savedEnemyTypes;
    static int[] savedEnemyLevels;
    /**
     * A paused script reader that enterMap unpauses and forgets when the map is re-entered with a
     * nonzero sceneMode.
     */
    static ScriptReader dialogTarget;
    static boolean mapLoaded;
    /**
     * Counts walking frames; every fifth frame the heroes' stats regenerate, after which the count
     * restarts.
     */
    static int idleTimer = 0;
    /**
     * Indexed by musicIndex, which loadMap chooses from the header's music byte.
     */
    public static final int[] musicTracks = {
        6, 7, 5
    };
    public static int musicIndex;
    /**
     * returnMapX and returnMapY hold the tile (pixel divided by 16) to return to when a
     * script-requested jump is undone.
     */
    static int returnMapX;
    static int returnMapY;
    /**
     * Map to go back to after a jump requested by SCRIPT_VARS[20], or -1 when there is none.
     */
    static int pendingReturnMap = -1;
    /**
     * Destination index for selectTarget, taken from SCRIPT_VARS[20] at the end of a load.
     */
    static int pendingMap = -1;
    /**
     * transitionDone, repaintCount and repaintTarget drive the loading bar: each repaintAndYield
     * adds one to the count, and the phase ends when the count reaches the target.
     */
    static boolean transitionDone;
    static int repaintCount;
    static int repaintTarget;
    /**
     * 0 while the map runs, 1 while the loading bar is shown, 2 while the post-battle results
     * screen is shown; any nonzero value sends painting to paintHud.
     */
    static int gameState;
    static boolean needsRepaint;
    /**
     * True until the results screen has started its effect. resultActor is that effect's script;
     * it stays null while resultPending is true.
     */
    static boolean resultPending;
    static ScriptReader resultActor;
    public static int progressBarHeight = 5;
    public static int rewardGold;
    public static int rewardExp;
    /**
     * Bit 0x1 and 0x2 make the first or second hero's line blink, 0x4 and 0x8 add rewardPrefix to
     * it, 0x10 and 0x20 show the experience gain, and either of the two low bits starts an effect
     * on the results screen.
     */
    public static int rewardFlags;
    /**
     * Item ids won, ended by the first -1 or the array end; setState turns them into names.
     */
    public static int[] rewardItems;
    public static String[] rewardItemNames;
    public static String progressLabel;
    public static final String rewardPrefix = GameResources.readString(642);
    public static final int displayWidth = GameCanvas.screenWidth - 0;
    public static int dialogTextX, dialogTextWidth;
    /**
     * tileStepX and tileStepY give the window size in chunks for a randomStart map, and tileStepX
     * divides mapStride into possible start columns.
     */
    public static int tileStepX = 3;
    public static int tileStepY = 3;
    static boolean mapReady;
    static int cameraX, cameraY;
    static int mapTilesW, mapTilesH;
    static int mapPixelW, mapPixelH;
    /**
     * Per layer, parallel arrays indexed by sprite slot: position, image id, packed grid bounds
     * and slot state. Layer 2 holds the player, enemies and items; the others hold map tiles only.
     */
    static short[][] spriteXs = new short[4][];
    static short[][] spriteYs = new short[4][];
    static short[][] spriteImages = new short[4][];
    static short[][] spriteBounds = new short[4][];
    /**
     * Slot state: bit 0 set means in use, and the rest, shifted right by one, is the index in
     * spriteOrder or -1 when the sprite is not in the visible list. Examples: -1 is in use and not
     * listed, 6 (binary 110) is free with order 3, and 0 is free.
     */
    static short[][] spriteSlots = new short[4][];
    static int[] spriteCapacities = new int[4];
    /**
     * Slots of the sprites gathered by the last visible-grid rebuild, in draw order. An entry of
     * -1 marks a removed sprite, and spriteOrderCounts holds how many entries are valid.
     */
    static int[][] spriteOrder = new int[4][];
    static int[] spriteOrderCounts = new int[4];
    /**
     * One byte per tile, row-major with mapTilesW as the stride; nonzero blocks movement. The
     * array's 5184 bytes bound mapTilesW times mapTilesH.
     */
    static byte[] collisionGrid = new byte[5184];
    /**
     * Spatial index over 64-pixel cells: each cell holds packed entries (layer << 16 | slot), with
     * -1 marking a free entry and null marking an empty cell.
     */
    static int gridCols, gridRows;
    static int[][] gridCells;
    /**
     * The range of grid cells visible at the last rebuild; loadMap sets them to -1 so that they
     * never match the first computed range.
     */
    static int visibleX0, visibleY0, visibleX1, visibleY1;
    /**
     * Item value of the last pickup, kept for the pickup dialog.
     */
    static int pickupValue;
    /**
     * playerX and playerY are the sprite's top-left pixel; collision and camera use the feet box
     * from 4 to 20 pixels across and 14 to 24 pixels down from it. playerDir is 0 up, 1 right, 2
     * down, 3 left.
     */
    static int playerX, playerY, playerDir, walkFrame, spriteFrame;
    /**
     * invulnerableTime counts frames down; while it is positive the player blinks, enemies only
     * wander and contact starts no battle.
     */
    static int walkPeriod, walkCounter, invulnerableTime;
    static boolean playerMoved;
    static int playerSprite;
    static boolean showPlayer;
    /**
     * Sprite slot on layer 2 for each of 16 enemies, -1 when empty. Home tile, facing, turn timer
     * and kind (0 to 3, set from the level gap) share the same index.
     */
    static int[] enemySprites = new int[16];
    static int[] enemyKinds = new int[16];
    static int[] enemyHomeX = new int[16];
    static int[] enemyHomeY = new int[16];
    static int[] enemyDirs = new int[16];
    static int[] enemyTimers = new int[16];
    /**
     * Three members per enemy (index enemy*3 + member), -1 for an unused member.
     */
    static int[] enemyTypes = new int[48];
    static int[] enemyLevels = new int[48];
    /**
     * Animation counter from 0 to 5; halved, it selects one of three frames.
     */
    static int animTick;
    /**
     * Item sprite slot per entry, -1 when free. An entry already collected on an earlier visit
     * holds 1 with itemValues -1, so it keeps its entry but is skipped.
     */
    static int[] itemSprites = new int[16];
    static int[] itemValues = new int[16];
    /**
     * Up to 16 script readers with trigger boxes. In actorFlags, the low byte is the touch state,
     * bits 8 to 15 the trigger kind, and bits 16 to 23 the in-talk-range marker.
     */
    static ScriptReader[] actors = new ScriptReader[16];
    static int[] actorWidths = new int[16];
    static int[] actorHeights = new int[16];
    static int[] actorFlags = new int[16];
    /**
     * Set when a layer-2 sprite moves; updateFrame then re-sorts layer 2 once.
     */
    static boolean drawOrderDirty;
    /**
     * 0 walking, 1 battle flash, 2 dialog shown, 3 dialog closed while its actor runs, 4 exit
     * fade, 5 minimap.
     */
    static int mode;
    static int modeTimer;
    static boolean finished;
    static int battleEnemy;
    /**
     * teleportMap is the destination map id and teleportSide the side the player arrives on, which
     * is opposite the side left through.
     */
    static int teleportMap;
    static int teleportSide;
    static int mapId;
    /**
     * Group id from the map header; maps with the same value are drawn together on the minimap,
     * and quests compare their area against it.
     */
    static int mapVariant;
    static int mapMusic;
    static int mapOriginX;
    static int mapOriginY;
    static int spriteDataId;
    static int chunkDataId;
    static int areaDataId;
    /**
     * Map size in chunks of 6 by 6 tiles. A randomStart map or a compact map replaces these header
     * values during the load.
     */
    static int mapCols;
    static int mapRows;
    /**
     * Row stride, in chunk variants, of a compact map's layout; mapStrideDiv is the number of
     * randomStart windows per row.
     */
    static int mapStride;
    /**
     * When set, the chunk layout is read in row-major order from type 0 of the chunk entry and no
     * spawn masks exist; otherwise generateLayout builds the layout.
     */
    static boolean compactFlag;
    static boolean randomStart;
    static int mapStrideDiv;
    static int bonusRate = 0;
    static int bgRed, bgGreen, bgBlue;
    /**
     * Chunk tables filled from the chunk entry and dropped once the chunks are placed. A chunk
     * cell is numbered tileOffsets[type] + variant, and each per-cell array is indexed by that
     * number.
     */
    static int[] tileCounts;
    static int[] tileOffsets;
    static int[] cellTileCounts;
    static int[] cellEntityCounts;
    static int[] cellFirstTile;
    static int[] cellSolidBase;
    static int[] cellEnemySpawnBase;
    static int[] cellItemSpawnBase;
    static int[] cellEntityBase;
    /**
     * Four passage values per cell, indexed by side 0 up, 1 right, 2 down, 3 left; -1 stands for a
     * byte of 255. Neighbouring cells must share the value on the sides they have in common.
     */
    static int[] cellPassageTypes;
    static int[] tileRelX;
    static int[] tileRelY;
    static int[] tileSpriteIds;
    static byte[] tileSolid;
    static byte[] tileEnemySpawn;
    static byte[] tileItemSpawn;
    static int[] entityRecords;
    /**
     * Percent chances and limits loaded from the area data; see trySpawnEnemy and the group roll
     * in loadMap.
     */
    static int itemSpawnChance;
    static int enemySpawnChance;
    static int maxGroupSize;
    /**
     * Pairs of (value, threshold): a roll from 0 to 99 takes the value of the last pair whose
     * threshold is at or below it.
     */
    static short[] enemySpawnTable;
    static short[] itemSpawnTable;
    static int minEnemyLevel;
    static int maxEnemyLevel;
    /**
     * Seeded per map in loadMap; only randomNext draws from it, so layout and spawn places repeat
     * for a map.
     */
    static int randomSeed;
    static Random random;
    /**
     * Indexed by border side: 0 top, 1 right, 2 bottom, 3 left. exitCellX and exitCellY are corner
     * coordinates in pathGrid. exitArrivalX and exitArrivalY are arrival tiles from the header,
     * with 255 meaning use the generated exit.
     */
    static boolean[] exitEnabled = new boolean[4];
    static int[] exitTargets = new int[4];
    static int[] exitCellX = new int[4];
    static int[] exitCellY = new int[4];
    static int[] exitArrivalX = new int[4];
    static int[] exitArrivalY = new int[4];
    static int gridCellsW;
    static int gridCellsH;
    static int pathCols;
    static int pathRows;
    /**
     * Chosen chunk type and variant per layout cell, -1 when unset; loadChunk skips cells where
     * either is -1.
     */
    static int[] roomTileTypes;
    static byte[] roomTileVariants;
    /**
     * Corner grid, one larger than the cell grid on each axis; 1 marks a corner on a path.
     */
    static int[] pathGrid;
    static int dialogIcon;
    static String dialogText;
    static String dialogMessage;
    /**
     * dialogIndex is the page shown and dialogLength the page count from the counting pass in
     * showDialog.
     */
    static int dialogIndex;
    static int dialogLength;
    static ScriptReader dialogActorRef;
    /**
     * True when the dialog has no actor, so closing it returns straight to walking.
     */
    static boolean dialogDone;
    static int pendingMenuFlag;
    /**
     * Keeps loadMap from clearing pendingReturnMap on the load that a jump or return started;
     * loadMap clears it again at the end.
     */
    static boolean keepTarget = false;
    /**
     * musicTrack is the track last started, or -1; pendingMusic is a track held back until the
     * results screen is dismissed.
     */
    static int musicTrack = -1;
    static int pendingMusic = -1;
    /**
     * Sort keys for buildDrawOrder; the array doubles until it holds the layer's count.
     */
    static int[] drawOrderKeys = new int[32];
    /**
     * Parameters of floodFill kept in fields, so that the recursion passes only coordinates.
     */
    static int floodFillFlag;
    static int floodFillValue;
    static int floodFillWidth;
    static int floodFillHeight;
    static int[] floodFillSource;
    static int[] floodFillDest;
    /**
     * Largest variant count over the 14 types; it sizes the candidate arrays of generateLayout.
     */
    static int maxVariantCount;
    /**
     * Minimap data loaded by loadMapList: one rectangle per map id, four links each, and the
     * bounding box of the chosen group.
     */
    static int mapCount = -1;
    static int[] minimapX;
    static int[] minimapY;
    static int[] minimapW;
    static int[] minimapH;
    static int[] minimapLinks;
    static int[] minimapVariants;
    static int minimapMinX;
    static int minimapMinY;
    static int minimapMaxX;
    static int minimapMaxY;
    static boolean minimapReady;
    public static final String minimapLabel = GameResources.readString(18);
    
    /**
     * sceneMode says why the map is entered: 1 returns from a battle whose enemy is then removed,
     * 2 leads to the game-over scene, 3 and 4 keep the saved enemies, and 0 is a fresh entry. The
     * method shows the loading bar (or the results screen after a battle), loads the target map,
     * restores the player and centres the camera.
     */
    public static void enterMap() {
        GameResources.gameMode = 3;
        InputCanvas.clearText();
        InputCanvas.clearMenu();
        pendingMenuFlag = -1;
        BattleScene.battleKind = 0;
        lastMapId = currentMap;
        
        if (GameResources.sceneMode == 1) {
            // A savedBattleEnemy of -1 comes from a save with no battle enemy, so no enemy is marked
            // defeated.
            if (savedBattleEnemy != -1) {
                savedEnemyRemoved[savedBattleEnemy] = true;
            }
            GameCanvas.sound.play(10, false);
        }
        else {
            if (GameResources.sceneMode == 2) {
                // Nothing is loaded on this path; the map tables are freed and the game-over scene
                // is queued.
                releaseResources();
                GameResources.sceneMode = 0;
                BattleScene.setPendingScene(BattleScene.SCENE_GAME_OVER);
                mapLoaded = false;
                return;
            }
            // Only sceneMode 1, 3 and 4 keep the snapshot; any other entry makes loadMap roll the
            // enemies afresh.
            if (GameResources.sceneMode != 3 && GameResources.sceneMode != 4) {
                savedEnemyPositions = null;
                savedEnemyRemoved = null;
                savedEnemyTypes = null;
                savedEnemyLevels = null;
            }
        }
        // Quest scenes are queued only on a fresh entry; a re-entry instead resumes the reader
        // that was paused on the way out.
        if (GameResources.sceneMode == 0) {
            GameResources.questEnqueueActiveScenes();
        }
        else if (dialogTarget != null) {
            dialogTarget.paused = false;
            dialogTarget = null;
        }
        
        setState((GameResources.sceneMode == 1) ? 2 : 1);
        // A large target keeps the bar from finishing on this first yield; loadMap replaces it.
        // With progressBase 2, the count is 1 here, loadMap adds tileCount/8 + 31, and the yield
        // at the end adds 1, which reaches 2 + tileCount/8 + 31 exactly on that last yield.
        repaintTarget = 1000;
        repaintAndYield();
        
        // -1 means no jump was requested, so the current map is loaded again.
        if (GameResources.targetMapId == -1) {
            GameResources.targetMapId = mapId;
        }
        // sceneMode 3 makes the player start invulnerable. Passing the snapshot lets loadMap reuse
        // the saved encounters and positions.
        loadMap(GameResources.targetMapId, GameResources.targetEntry, savedEnemyPositions, savedEnemyRemoved, savedEnemyTypes, savedEnemyLevels, false, GameResources.sceneMode == 3, 2, 0);
        
        GameResources.targetMapId = -1;
        
        if (GameResources.sceneMode == 3 || GameResources.sceneMode == 1 || GameResources.sceneMode == 3 || GameResources.sceneMode == 4) {
            // After a battle or the menu, the player goes back to where saveState left them,
            // overriding the entry point that loadMap picked.
            placePlayer(savedX, savedY);
            playerDir = savedDir;
        }
        
        // The camera centres on the feet box centre: 4 + 8 pixels across and 14 + 5 down from the
        // sprite's top-left, the same point updateFrame follows.
        centerCamera(playerX + 4 + 8, playerY + 14 + 5);
        GameResources.sceneMode = 0;
        GameResources.SCENE_goto(0, false);
        // The last progress step, which completes the transition and sets gameState back to 0.
        repaintAndYield();
    }
    
    public static void setMode(final int newMode) {
        mode = newMode;
    }
    
    /**
     * Called each frame: handles the results screen while gameState is nonzero, otherwise reads
     * the keys, runs updateFrame and queues a scene change for a map jump, the menu or a battle.
     */
    public static void tick() {
        if (gameState != 0) {
            checkReturnToMap();
            return;
        }
        if (BattleScene.pendingScene == BattleScene.SCENE_TITLE) {
            return;
        }
        if (lastMapId != currentMap) {
            return;
        }
        // The minimap can only be toggled while walking or while it is already shown.
        if (InputCanvas.isPressed(262144) != 0 && (mode == 0 || mode == 5)) {
            showMinimap(!minimapReady);
        }
        
        // The horizontal and vertical keys are checked separately, so a diagonal makes two 6-pixel
        // moves in one frame. movePlayer does nothing outside mode 0.
        if (InputCanvas.isHeld(2052) != 0) {
            movePlayer(-1, 0);
        }
        else if (InputCanvas.isHeld(8200) != 0) {
            movePlayer(1, 0);
        }
        if (InputCanvas.isHeld(513) != 0) {
            movePlayer(0, -1);
        }
        else if (InputCanvas.isHeld(32770) != 0) {
            movePlayer(0, 1);
        }
        
        if (mode == 0) {
            ++idleTimer;
            if (idleTimer >= 5) {
                idleTimer = 0;
                // slowly regenerate both heroes' stats up to their maximum
                for (int hero = 0; hero < 2; ++hero) {
                    for (int stat = 0; stat < 2; ++stat) {
                        // Current stat index for hero h and stat s is 4 + h + 4*s, with its
                        // maximum two further on. For example, hero 1 and stat 1 use index 9,
                        // capped by index 11.
                        final int index = hero + 4 + 4 * stat;
                        final int amount = GameResources.heroStats[index + 2] * 0;
                        GameResources.heroStats[index] += ((amount < 1) ? 1 : amount);
                        if (GameResources.heroStats[index] > GameResources.heroStats[index + 2]) {
                            GameResources.heroStats[index] = GameResources.heroStats[index + 2];
                        }
                    }
                }
            }
            // The menu key saves with no battle enemy and uses sceneMode 4, so enterMap later
            // restores both the position and the enemies.
            if (InputCanvas.isPressed(131072) != 0 && BattleScene.pendingScene == 0) {
                saveState(-1);
                GameResources.sceneMode = 4;
                releaseResources();
                BattleScene.setPendingScene(BattleScene.SCENE_MENU);
                return;
            }
        }
        
        updateFrame();
        // A teleport or jump set targetMapId during updateFrame. The map is freed here, and the
        // load itself happens when the map scene is entered again.
        if (GameResources.targetMapId != -1) {
            releaseResources();
            BattleScene.setPendingScene(BattleScene.SCENE_MAP);
        }
        // Set once the battle flash has run its frames; the enemy index is saved so that enterMap
        // can remove it after the battle.
        if (finished) {
            saveState(battleEnemy);
            releaseResources();
            BattleScene.setPendingScene(BattleScene.SCENE_BATTLE);
        }
    }
    
    /**
     * Maps a destination index from 0 to 4 to a fixed map and tile. Any other index returns to
     * walking without touching targetMapId. targetEntry -1 makes loadMap place the player at the
     * target tile times 16.
     */
    public static void selectTarget(final int target) {
        GameResources.targetEntry = -1;
        switch (target) {
            case 0: {
                GameResources.targetCellX = 18;
                GameResources.targetCellY = 12;
                GameResources.targetMapId = 1;
                break;
            }
            case 1: {
                GameResources.targetCellX = 15;
                GameResources.targetCellY = 7;
                GameResources.targetMapId = 22;
                break;
            }
            case 2: {
                GameResources.targetCellX = 10;
                GameResources.targetCellY = 7;
                GameResources.targetMapId = 47;
                break;
            }
            case 3: {
                GameResources.targetCellX = 9;
                GameResources.targetCellY = 10;
                GameResources.targetMapId = 79;
                break;
            }
            case 4: {
                GameResources.targetCellX = 18;
                GameResources.targetCellY = 12;
                GameResources.targetMapId = 116;
                break;
            }
            default: {
                mode = 0;
                return;
            }
        }
        // A jump to the map already loaded is dropped.
        if (mapId == GameResources.targetMapId) {
            GameResources.targetMapId = -1;
        }
    }
    
    /**
     * Runs a script-requested jump in two phases. While a return is pending, it sends the player
     * back to the remembered map and tile. Otherwise a pendingMap remembers the current map and
     * tile and jumps through selectTarget.
     */
    public static void processPendingMap() {
        if (pendingReturnMap != -1) {
            if (pendingReturnMap != mapId) {
                GameResources.targetCellX = returnMapX;
                GameResources.targetCellY = returnMapY;
                GameResources.targetMapId = pendingReturnMap;
                // keepTarget stops the next loadMap from forgetting the return, and that load
                // clears it again.
                keepTarget = true;
            }
            pendingReturnMap = -1;
            return;
        }
        if (pendingMap != -1) {
            // The return point is stored in tiles: a playerX of 200 gives tile 12.
            returnMapX = playerX / 16;
            returnMapY = playerY / 16;
            pendingReturnMap = mapId;
            keepTarget = true;
            selectTarget(pendingMap);
            // selectTarget cancelled the jump or found the same map, so no load will follow to
            // consume keepTarget.
            if (GameResources.targetMapId == -1) {
                keepTarget = false;
            }
        }
    }
    
    /**
     * The enemy arrays are copied, so the next load's rolls do not overwrite them. A defeated or
     * absent enemy is stored as true in savedEnemyRemoved.
     */
    public static void saveState(final int savedBattleEnemy) {
        GameMap.savedBattleEnemy = savedBattleEnemy;
        savedX = playerX;
        savedY = playerY;
        savedDir = playerDir;
        // Positions come from the live layer-2 sprites, so enemies reappear where they had
        // wandered, not at their home tiles.
        savedEnemyPositions = new int[32];
        savedEnemyRemoved = new boolean[16];
        savedEnemyTypes = new int[48];
        savedEnemyLevels = new int[48];
        System.arraycopy(enemyTypes, 0, savedEnemyTypes, 0, 48);
        System.arraycopy(enemyLevels, 0, savedEnemyLevels, 0, 48);
        for (int i = 0; i < 16; ++i) {
            final int sprite = enemySprites[i];
            savedEnemyRemoved[i] = (sprite == -1);
            if (sprite != -1) {
                savedEnemyPositions[i * 2 + 0] = spriteXs[2][sprite];
                savedEnemyPositions[i * 2 + 1] = spriteYs[2][sprite];
            }
        }
        // Pointing targetMapId at the current map makes enterMap reload this same map.
        GameResources.targetMapId = mapId;
    }
    
    /**
     * Draws the world, then, while the map runs, the talk markers, effects, corner buttons and the
     * heroes' two bars, and finally the entities on top.
     */
    public static void paint(final Graphics graphics) {
        paintWorld(graphics);
        if (gameState != 0) {
            return;
        }
        if (!mapLoaded) {
            return;
        }
        if (BattleScene.pendingScene == BattleScene.SCENE_TITLE) {
            return;
        }
        if (lastMapId == currentMap) {
            int bob;
            // frameCounter & 7 runs 0 to 7, folded into the bob 0, 1, 2, 3, 4, 3, 2, 1.
            if ((bob = (GameCanvas.frameCounter & 0x7)) >= 4) {
                bob = 8 - bob;
            }
            if (mode == 0) {
                for (int i = 0; i < 16; ++i) {
                    final ScriptReader scriptReader;
                    // Bits 16 to 23 equal 1 mark an actor the player stands next to, set in
                    // updateActors; only those get the floating marker.
                    if ((scriptReader = actors[i]) != null && (actorFlags[i] >> 16 & 0xFF) == 0x1) {
                        // Halving the bob moves the marker by 0 to 2 pixels.
                        graphics.drawImage(GameResources.loadImage(1519), scriptReader.actorX - cameraX + 7, scriptReader.actorY - cameraY + (bob >> 1) - 14, 0);
                    }
                }
            }
            // Effects are drawn in map coordinates, shifted by the camera.
            GameResources.drawBattle(graphics, -cameraX, -cameraY);
            if (mode == 0 && mapId != 136) {
                final Image image = GameResources.loadImage(1589);
                final int width = image.getWidth();
                final int height = image.getHeight();
                final int buttonY = GameCanvas.screenHeight - height - 2;
                // alignRight swaps which bottom corner gets which button.
                final int firstX = InputCanvas.alignRight ? 2 : (GameCanvas.screenWidth - 2 - width);
                graphics.drawImage(image, firstX, buttonY, 0);
                GameResources.drawText(graphics, firstX + 2, buttonY + 3, "|");
                final int secondX = InputCanvas.alignRight ? (GameCanvas.screenWidth - 2 - width) : 2;
                graphics.drawImage(image, secondX, buttonY, 0);
                GameResources.drawText(graphics, secondX + 2, buttonY + 3, "`");
                final int panelX = GameCanvas.screenWidth - width - 2;
                graphics.drawImage(GameResources.loadImage(1589), panelX, 0, 0);
                graphics.drawImage(GameResources.loadImage(1587), panelX + 1, 3, 0);
                final int panelY = 0 + height;
                graphics.drawImage(GameResources.loadImage(1589), panelX, panelY, 0);
                graphics.drawImage(GameResources.loadImage(1588), panelX + 1, panelY + 3, 0);
                // two stat bars for each hero
                for (int hero = 0; hero < 2; ++hero) {
                    // stat takes the values 0 and 4, so each hero reads the current values at 4 +
                    // hero and 8 + hero, with the maxima two indices further on.
                    for (int stat = 0; stat <= 4; stat += 4) {
                        final int barRight = GameCanvas.screenWidth - width - 4;
                        final int barY = 0 + height / 2 - 2 + hero * height + ((stat == 0) ? 0 : 3);
                        // The bar is 20 pixels long: 30 of 60 gives 10 filled pixels.
                        final int filled = GameResources.heroStats[0 + hero + 4 + stat] * 20 / GameResources.heroStats[0 + hero + 6 + stat];
                        graphics.setColor(0, 0, 0);
                        graphics.drawRect(barRight - 20 - 1, barY - 1, 22, 2);
                        // The filled part ends at barRight and grows leftward; the darker empty
                        // part is drawn to its left. With 10 filled, the empty part covers the 10
                        // pixels before fillX.
                        final int fillX = barRight - filled;
                        if (stat == 0) {
                            graphics.setColor(0, 255, 0);
                        }
                        else {
                            graphics.setColor(128, 128, 200);
                        }
                        graphics.drawLine(fillX, barY, fillX + filled, barY);
                        final int empty;
                        if ((empty = 20 - filled) > 0) {
                            final int emptyX = fillX - empty;
                            if (stat == 0) {
                                graphics.setColor(0, 128, 0);
                            }
                            else {
                                graphics.setColor(64, 64, 148);
                            }
                            graphics.drawLine(emptyX, barY, emptyX + empty, barY);
                        }
                    }
                }
            }
        }
        GameCanvas.drawEntities(graphics);
    }
    
    /**
     * Counts one progress step and paints at once, so the loading bar moves while the caller runs
     * long work on the same thread. serviceRepaints returns only after the pending paint is done.
     */
    public static final void repaintAndYield() {
        ++repaintCount;
        needsRepaint = true;
        GameCanvas.needsPaint = true;
        GameCanvas.needsUpdate = false;
        // GameCanvas.updating is cleared for the synchronous paint and then put back.
        final boolean updating = GameCanvas.updating;
        GameCanvas.updating = false;
        GameCanvas.instance.repaint();
        GameCanvas.instance.serviceRepaints();
        GameCanvas.updating = updating;
        // The step that reaches the target ends the transition.
        if (repaintCount >= repaintTarget) {
            transitionDone = true;
            // The results screen (state 2) stays until a key dismisses it; any other state goes
            // back to running the map.
            if (gameState != 2) {
                gameState = 0;
            }
            // Keys pressed during the load are dropped, so they do not act on the first frame of
            // the map.
            InputCanvas.clearPressed();
            InputCanvas.latchKeys();
        }
    }
    
    /**
     * Starts a loading or results phase with the progress at zero. Callers must set repaintTarget
     * before the next repaintAndYield, because paintHud divides by it once needsRepaint is set.
     */
    public static final void setState(final int gameState) {
        GameMap.gameState = gameState;
        transitionDone = false;
        repaintCount = 0;
        repaintTarget = 0;
        needsRepaint = false;
        resultPending = true;
        resultActor = null;
        // The bar is one font line high.
        progressBarHeight = GameResources.FONT_HEIGHT;
        progressLabel = GameResources.readString(41);
        if (GameMap.gameState == 2) {
            int count = 0;
            if (rewardItems != null) {
                // rewardItems ends at the first -1 or at the array end. With no entries, rewardItemNames
                // stays null.
                for (int i = 0; i < rewardItems.length; ++i) {
                    if (rewardItems[i] == -1) {
                        break;
                    }
                    ++count;
                }
            }
            if (count == 0) {
                rewardItemNames = null;
                return;
            }
            rewardItemNames = new String[count];
            // The loop stops at the same -1 as the count, so j stays within rewardItemNames.
            for (int j = 0; j < rewardItems.length; ++j) {
                if (rewardItems[j] == -1) {
                    break;
                }
                GameResources.loadItemFields(rewardItems[j]);
                rewardItemNames[j] = GameResources.readString(GameResources.loadedData[0]);
            }
        }
    }
    
    private static void checkReturnToMap() {
        // Any key dismisses the results screen once the transition is done and the reward effect
        // has finished, or none was started. resultPending is checked first, so a null resultActor
        // is never read.
        if (gameState == 2 && transitionDone && InputCanvas.isPressed(-1) != 0 && (resultPending || resultActor.finished)) {
            gameState = 0;
            // Music held back by loadMap during the return from battle starts only now.
            if (pendingMusic != -1) {
                GameCanvas.sound.stop();
                GameCanvas.sound.play(pendingMusic, true);
                pendingMusic = -1;
            }
        }
    }
    
    /**
     * Paints the loading bar and the results screen while gameState is nonzero. It only redraws
     * when repaintAndYield asked for it or the transition is done, so frames between load steps
     * leave the screen as it is.
     */
    public static final void paintHud(final Graphics graphics) {
        if (!needsRepaint && !transitionDone) {
            return;
        }
        needsRepaint = false;
        GameCanvas.fillScreen(graphics, 0, 0, 0);
        if (gameState == 2) {
            final int frameWidth = GameCanvas.screenWidth - 10;
            // The frame leaves four bar heights, four font lines, below it for the progress bar.
            final int frameHeight = GameCanvas.screenHeight - (progressBarHeight << 2) - 10;
            final int innerWidth = frameWidth - 20;
            final int innerHeight = frameHeight - 20;
            OptionList.drawFrame(graphics, 5, 5, frameWidth, frameHeight);
            GameResources.drawText(graphics, 15, 15, BattleScene.heroName1);
            String s = BattleScene.hpLabel + " " + GameResources.heroStats[0];
            // With the hero's blink bit set, the line shows for 5 of every 10 frames once the
            // transition is done, and always before that.
            if ((rewardFlags & 0x1) == 0x0 || GameCanvas.frameCounter % 10 < 5 || !transitionDone) {
                if ((rewardFlags & 0x4) != 0x0) {
                    s = "(" + rewardPrefix + ") " + s;
                }
                GameResources.drawText(graphics, 15 + innerWidth - GameResources.measureText(s), 15, s);
            }
            // Experience gauge within the current level: with 150 experience, a level start of 100
            // and the next level at 200, it shows 50 of 100.
            BattleScene.drawGauge(graphics, 20, 29, innerWidth - 10, 5, GameResources.heroStats[2] - GameResources.PL_expAtLevelStart(0), GameResources.PL_expToNext(0) - GameResources.PL_expAtLevelStart(0), 255, 124, 234, 2);
            if ((rewardFlags & 0x10) != 0x0) {
                GameResources.drawText(graphics, 15 + (innerWidth >> 1), 25, new StringBuffer().append("+").append(Integer.toString(rewardExp)).toString());
            }
            GameResources.drawText(graphics, 15, 45, BattleScene.heroName2);
            s = BattleScene.hpLabel + " " + GameResources.heroStats[1];
            if ((rewardFlags & 0x2) == 0x0 || GameCanvas.frameCounter % 10 < 5 || !transitionDone) {
                if ((rewardFlags & 0x8) != 0x0) {
                    s = "(" + rewardPrefix + ") " + s;
                }
                GameResources.drawText(graphics, 15 + innerWidth - GameResources.measureText(s), 45, s);
            }
            BattleScene.drawGauge(graphics, 20, 59, innerWidth - 10, 5, GameResources.heroStats[3] - GameResources.PL_expAtLevelStart(1), GameResources.PL_expToNext(1) - GameResources.PL_expAtLevelStart(1), 255, 124, 234, 2);
            if ((rewardFlags & 0x20) != 0x0) {
                GameResources.drawText(graphics, 15 + (innerWidth >> 1), 55, new StringBuffer().append("+").append(Integer.toString(rewardExp)).toString());
            }
            s = "\u00be +" + rewardGold;
            GameResources.drawText(graphics, 15 + (innerWidth >> 1) - (GameResources.measureText(s) >> 1), 68, s);
            // The effect starts once, on the first paint after the transition when a hero bit is
            // set; resultPending then stays false.
            if (transitionDone && resultPending && (rewardFlags & 0x3) != 0x0) {
                final int slot = GameResources.addEffect(117);
                resultActor = GameResources.effects[slot];
                resultPending = false;
            }
            if (rewardItemNames != null) {
                GameResources.drawText(graphics, 15, 78, GameResources.readString(640));
                for (int i = 0; i < rewardItemNames.length; ++i) {
                    GameResources.drawText(graphics, 35, 88 + i * 10, rewardItemNames[i]);
                }
            }
            // The prompt blinks only once the screen can be dismissed, matching the condition in
            // checkReturnToMap.
            if (transitionDone && (resultPending || resultActor.finished)) {
                final String string = GameResources.readString(641);
                final int measureText = GameResources.measureText(string);
                if (GameCanvas.frameCounter % 10 < 5) {
                    GameResources.drawText(graphics, GameCanvas.centerX - (measureText >> 1), 15 + innerHeight - 10, string);
                }
            }
            // Effects are drawn only once one has been started.
            if (!resultPending) {
                GameResources.drawBattle(graphics, 0, 0);
            }
        }
        if (!transitionDone) {
            final int barX = GameCanvas.centerX - 50;
            int barY = GameCanvas.screenHeight - (GameCanvas.centerY >> 1);
            if (gameState == 2) {
                // On the results screen the bar sits in the space left below the frame.
                barY = GameCanvas.screenHeight - progressBarHeight * 3;
            }
            graphics.setColor(255, 255, 255);
            graphics.drawRect(barX - 1, barY - 1, 102, progressBarHeight + 2);
            graphics.setColor(0, 0, 255);
            // Bar width in pixels out of 100: step 16 of 32 gives 50.
            graphics.fillRect(barX, barY, repaintCount * 100 / repaintTarget, progressBarHeight);
            // The label is centred within the 100-pixel bar.
            GameResources.drawText(graphics, barX + 1 + (100 - GameResources.measureText(progressLabel) >> 1), barY + 1, progressLabel);
        }
    }
    
    /**
     * Finishes every actor script and drops the chunk tables. mapReady false stops updateFrame and
     * paintWorld from touching sprites until the next load. The sprite arrays and collisionGrid
     * stay allocated, and loadMap resets them.
     */
    public static final void releaseResources() {
        mapReady = false;
        if (actors != null) {
            for (int i = 0; i < 16; ++i) {
                if (actors[i] != null) {
                    GameResources.e_finish(actors[i]);
                    actors[i] = null;
                }
            }
        }
        gridCells = null;
        enemySpawnTable = null;
        itemSpawnTable = null;
        tileCounts = null;
        tileOffsets = null;
        cellTileCounts = null;
        cellEntityCounts = null;
        cellFirstTile = null;
        cellSolidBase = null;
        cellEnemySpawnBase = null;
        cellItemSpawnBase = null;
        cellEntityBase = null;
        cellPassageTypes = null;
        tileRelX = null;
        tileRelY = null;
        tileSpriteIds = null;
        tileSolid = null;
        tileEnemySpawn = null;
        tileItemSpawn = null;
        entityRecords = null;
    }
    
    public static final void initRandom() {
        random = new Random(1L);
    }
    
    /**
     * Builds a whole map and returns false if an entry can't be read, leaving mapLoaded false.
     * progressBase adds to the step count, noPlayer skips the player sprite, and invulnerable
     * gives 40 frames of invulnerability. A nonzero musicMode only sets musicTrack to -1 and
     * leaves playback as it is.
     */
    public static boolean loadMap(final int mapIndex, final int entry, final int[] savedEnemyPositions, final boolean[] savedEnemyRemoved, final int[] savedEnemyTypes, final int[] savedEnemyLevels, final boolean noPlayer, final boolean invulnerable, final int progressBase, final int musicMode) {
        // Reseeding per map means the layout, exits and spawn places repeat each time the same map
        // is loaded. This only holds because the level and group rolls use GameCanvas.nextRandom
        // instead of this Random.
        randomSeed = GameResources.mapSeeds[mapIndex];
        mapLoaded = false;
        releaseResources();
        GameResources.SCRIPT_VARS[20] = -1;
        random = new Random(randomSeed);
        minimapReady = false;
        showPlayer = !noPlayer;
        try {
            // Header entry: origin x and y, columns, rows, variant, music, the sprite, chunk and
            // area entry ids, then four exits.
            final DataInputStream header = GameResources.openEntry(mapIndex, 6);
            mapId = mapIndex;
            mapOriginX = header.readUnsignedByte();
            mapOriginY = header.readUnsignedByte();
            mapCols = header.readUnsignedByte();
            mapRows = header.readUnsignedByte();
            mapStride = mapCols;
            // With 12 columns and tileStepX 3, there are 4 possible randomStart windows per row.
            mapStrideDiv = mapStride / tileStepX;
            mapVariant = header.readUnsignedByte();
            mapMusic = header.readUnsignedByte();
            spriteDataId = header.readUnsignedShort();
            chunkDataId = header.readUnsignedShort();
            areaDataId = header.readUnsignedShort();
            // Each exit holds a target map (unsigned short), a skipped byte and an arrival tile x
            // and y.
            for (int i = 0; i < 4; ++i) {
                final int target = header.readUnsignedShort();
                header.readUnsignedByte();
                exitArrivalX[i] = header.readUnsignedByte();
                exitArrivalY[i] = header.readUnsignedByte();
                // 65535 marks a missing exit; a disabled exit keeps its old target, which is never
                // read.
                exitEnabled[i] = (target != 65535);
                if (exitEnabled[i]) {
                    exitTargets[i] = target;
                }
            }
            header.close();
            if (musicMode == 0 && SoundPlayer.enabled) {
                // A music byte of 255 or 0 picks index 1, 1 picks index 2, 2 picks index 0, and
                // any other value keeps the previous index.
                if (mapMusic != 255 && mapMusic != 0) {
                    if (mapMusic == 1) {
                        musicIndex = 2;
                    }
                    else if (mapMusic == 2) {
                        musicIndex = 0;
                    }
                }
                else {
                    musicIndex = 1;
                }
                // A track is restarted only when it changes, so walking between maps with the same
                // music does not interrupt it.
                if (musicTrack != musicTracks[musicIndex]) {
                    musicTrack = musicTracks[musicIndex];
                    // Returning from a battle, the track waits in pendingMusic until the results
                    // screen is dismissed.
                    if (GameResources.sceneMode == 1) {
                        pendingMusic = musicTrack;
                    }
                    else {
                        GameCanvas.sound.stop();
                        GameCanvas.sound.play(musicTrack, true);
                    }
                }
            }
            else {
                musicTrack = -1;
            }
            // Palette entry: the background colour, then the image id table that chunk tiles refer
            // to by slot.
            final DataInputStream palette = GameResources.openEntry(spriteDataId, 7);
            bgRed = palette.readUnsignedByte();
            bgGreen = palette.readUnsignedByte();
            bgBlue = palette.readUnsignedByte();
            final int imageIdCount = palette.readInt();
            final int[] imageIds = new int[imageIdCount];
            for (int i = 0; i < imageIdCount; ++i) {
                imageIds[i] = palette.readInt();
            }
            palette.close();
            // Chunk entry: flags, counts, the layout size, then the variants of the 14 types.
            final DataInputStream chunks = GameResources.openEntry(chunkDataId, 8);
            compactFlag = (chunks.readUnsignedByte() == 1);
            randomStart = (chunks.readUnsignedByte() == 1);
            int startOffset = 0;
            if (randomStart) {
                // The start is a whole window: with mapStrideDiv 4 and tileStepX 3, the offset is
                // 0, 3, 6 or 9 chunks.
                startOffset = GameCanvas.nextRandom() % mapStrideDiv * tileStepX;
            }
            if (randomStart) {
                // A randomStart map loads only a tileStepX by tileStepY window of chunks.
                mapCols = tileStepX;
                mapRows = tileStepY;
            }
            final int chunkCount = chunks.readInt();
            final int tileCount = chunks.readInt();
            final int entityCount = chunks.readInt();
            final int layoutWidth = chunks.readUnsignedShort();
            final int layoutHeight = chunks.readUnsignedShort();
            if (!randomStart && compactFlag) {
                // A compact map without random start takes its size from the layout, in chunks of
                // 6.
                mapCols = layoutWidth / 6;
                mapRows = layoutHeight / 6;
            }
            // For 4 by 3 chunks: 24 by 18 tiles, 384 by 288 pixels, and a grid of 6 by 5 cells,
            // since 288/64 = 4.5 rounds up to 5.
            mapTilesW = mapCols * 6;
            mapTilesH = mapRows * 6;
            mapPixelW = mapTilesW * 16;
            mapPixelH = mapTilesH * 16;
            gridCols = (mapPixelW >> 6) + (((mapPixelW & 0x3F) != 0x0) ? 1 : 0);
            gridRows = (mapPixelH >> 6) + (((mapPixelH & 0x3F) != 0x0) ? 1 : 0);
            gridCells = new int[gridCols * gridRows][];
            for (int i = 0; i < gridCells.length; ++i) {
                gridCells[i] = null;
            }
            tileCounts = new int[14];
            tileOffsets = new int[14];
            cellTileCounts = new int[chunkCount * 4];
            cellEntityCounts = new int[chunkCount];
            cellFirstTile = new int[chunkCount];
            cellSolidBase = new int[chunkCount];
            cellEnemySpawnBase = new int[chunkCount];
            cellItemSpawnBase = new int[chunkCount];
            cellEntityBase = new int[chunkCount];
            cellPassageTypes = new int[chunkCount * 4];
            tileRelX = new int[tileCount];
            tileRelY = new int[tileCount];
            tileSpriteIds = new int[tileCount];
            tileSolid = new byte[chunkCount * 6 * 6];
            tileEnemySpawn = new byte[chunkCount * 6 * 6];
            tileItemSpawn = new byte[chunkCount * 6 * 6];
            entityRecords = new int[entityCount * 3];
            int tileIndex = 0;
            int cellIndex = 0;
            int solidIndex = 0;
            int enemySpawnIndex = 0;
            int itemSpawnIndex = 0;
            int entityIndex = 0;
            final byte[] bits = new byte[5];
            // Cells are numbered in type order, and tileOffsets[type] records the first cell of
            // each type, so a cell is tileOffsets[type] + variant.
            for (int type = 0; type < 14; ++type) {
                tileCounts[type] = chunks.readInt();
                tileOffsets[type] = cellIndex;
                // The running indices tileIndex, solidIndex, the spawn indices and entityIndex
                // become each cell's base offsets into the shared arrays.
                for (int variant = 0; variant < tileCounts[type]; ++variant) {
                    cellFirstTile[cellIndex] = tileIndex;
                    cellSolidBase[cellIndex] = solidIndex;
                    cellEnemySpawnBase[cellIndex] = enemySpawnIndex;
                    cellItemSpawnBase[cellIndex] = itemSpawnIndex;
                    cellEntityBase[cellIndex] = entityIndex;
                    for (int layer = 0; layer < 4; ++layer) {
                        final int count = chunks.readUnsignedByte();
                        cellTileCounts[cellIndex * 4 + layer] = count;
                        for (int k = 0; k < count; ++k) {
                            // The high nibble is x and the low nibble y: 0x25 gives (2, 5), or
                            // (-1, 2) once a non-compact map shifts it by 3 tiles.
                            final int position = chunks.readUnsignedByte();
                            final int relX = position >> 4 & 0xF;
                            final int relY = position & 0xF;
                            final int imageSlot = chunks.readUnsignedByte();
                            tileRelX[tileIndex] = relX - (compactFlag ? 0 : 3);
                            tileRelY[tileIndex] = relY - (compactFlag ? 0 : 3);
                            tileSpriteIds[tileIndex] = imageIds[imageSlot];
                            ++tileIndex;
                        }
                    }
                    // 6x6 bit masks, one bit per tile
                    chunks.readFully(bits);
                    for (int k = 0; k < 36; ++k) {
                        // Bit k of the 40 bits read is tile k in row-major order: k = 13 is byte
                        // 1, bit 5, which is row 2, column 1.
                        tileSolid[solidIndex] = (byte)(bits[k >> 3] >> (k & 0x7) & 0x1);
                        ++solidIndex;
                    }
                    // Compact chunks carry no spawn masks, so these arrays stay zero
                    // and their base offsets stay 0.
                    if (!compactFlag) {
                        chunks.readFully(bits);
                        for (int k = 0; k < 36; ++k) {
                            tileEnemySpawn[enemySpawnIndex] = (byte)(bits[k >> 3] >> (k & 0x7) & 0x1);
                            ++enemySpawnIndex;
                        }
                    }
                    if (!compactFlag) {
                        chunks.readFully(bits);
                        for (int k = 0; k < 36; ++k) {
                            tileItemSpawn[itemSpawnIndex] = (byte)(bits[k >> 3] >> (k & 0x7) & 0x1);
                            ++itemSpawnIndex;
                        }
                    }
                    // Each entity record holds a tile x and y within the chunk and a script id.
                    cellEntityCounts[cellIndex] = chunks.readUnsignedByte();
                    for (int k = 0; k < cellEntityCounts[cellIndex]; ++k) {
                        entityRecords[entityIndex + 0] = chunks.readUnsignedByte();
                        entityRecords[entityIndex + 1] = chunks.readUnsignedByte();
                        entityRecords[entityIndex + 2] = chunks.readInt();
                        entityIndex += 3;
                    }
                    for (int side = 0; side < 4; ++side) {
                        int passage;
                        // A passage byte of 255 becomes -1, which still has to match exactly
                        // between neighbours.
                        if ((passage = chunks.readUnsignedByte()) == 255) {
                            passage = -1;
                        }
                        cellPassageTypes[cellIndex * 4 + side] = passage;
                    }
                    ++cellIndex;
                }
            }
            chunks.close();
            // drop cached images that this map does not use
            for (int image = 0; image < GameResources.imgTableCount; ++image) {
                // The fixed ranges include the player frames 7 to 18 and the enemy frames 1324 to
                // 1371 loaded below; any other image stays only if this map's palette names it.
                boolean keep = (image >= 7 && image <= 18) || (image >= 1324 && image <= 1371) || (image >= 0 && image <= 6) || (image >= 20 && image <= 24) || (image >= 1566 && image <= 1586) || (image >= 1590 && image <= 1597) || (image >= 1428 && image <= 1437) || (image >= 1438 && image <= 1456);
                if (!keep) {
                    for (int k = 0; k < imageIdCount; ++k) {
                        if (image == imageIds[k]) {
                            keep = true;
                            break;
                        }
                    }
                }
                if (!keep) {
                    GameResources.imgTableImgs[image] = null;
                }
            }
            repaintTarget = progressBase;
            // The total equals the number of yields below: tileCount/8 for the tiles, 6 for the
            // player frames, 1, 12 for the enemy frames, then single steps and the four layout
            // steps, 31 in all besides the tiles.
            repaintTarget += tileCount / 8 + 6 + 1 + 12 + 1 + 1 + 1 + 1 + 3 + 4 + 1;
            for (int i = 0; i < tileCount; ++i) {
                if (tileSpriteIds[i] != 65535) {
                    GameResources.loadImage(tileSpriteIds[i]);
                }
                // One step per 8 tiles, so 20 tiles give 2 steps, matching tileCount/8.
                if ((i + 1 & 0x7) == 0x0) {
                    repaintAndYield();
                }
            }
            int loaded = 0;
            for (int image = 7; image <= 18; ++image) {
                GameResources.loadImage(image);
                ++loaded;
                // Twelve player frames give a step every second image, 6 steps.
                if ((loaded & 0x1) == 0x0) {
                    repaintAndYield();
                }
            }
            repaintAndYield();
            int enemyLoaded = 0;
            for (int image = 1324; image <= 1371; ++image) {
                GameResources.loadImage(image);
                ++enemyLoaded;
                // 48 enemy frames give a step every fourth image, 12 steps.
                if ((enemyLoaded & 0x3) == 0x0) {
                    repaintAndYield();
                }
            }
            repaintAndYield();
            GameResources.loadImage(1372);
            // Area data: the item chance, enemy chance, maximum group size, minimum and maximum
            // level, bonus rate, the enemy pair count at index 6 with its pairs from index 7, and
            // the item pair count at index 17 with its pairs from index 18.
            GameResources.loadMapAreaFields(areaDataId);
            itemSpawnChance = GameResources.loadedData[0];
            enemySpawnChance = GameResources.loadedData[1];
            maxGroupSize = GameResources.loadedData[2];
            minEnemyLevel = GameResources.loadedData[3];
            maxEnemyLevel = GameResources.loadedData[4];
            bonusRate = GameResources.loadedData[5];
            final int enemyEntries = GameResources.loadedData[6];
            enemySpawnTable = new short[enemyEntries * 2];
            for (int i = 0; i < enemyEntries; ++i) {
                enemySpawnTable[i * 2 + 0] = (short)GameResources.loadedData[7 + i * 2 + 0];
                enemySpawnTable[i * 2 + 1] = (short)GameResources.loadedData[7 + i * 2 + 1];
            }
            final int itemEntries = GameResources.loadedData[17];
            itemSpawnTable = new short[itemEntries * 2];
            for (int i = 0; i < itemEntries; ++i) {
                itemSpawnTable[i * 2 + 0] = (short)GameResources.loadedData[18 + i * 2 + 0];
                itemSpawnTable[i * 2 + 1] = (short)GameResources.loadedData[18 + i * 2 + 1];
            }
            repaintAndYield();
            if (!compactFlag) {
                // The layout is one chunk per cell, and the corner grid is one larger on each
                // axis. Cells start unset (-1), and the corner grid is dropped once generateLayout
                // has chosen the cells.
                gridCellsW = mapCols;
                gridCellsH = mapRows;
                pathCols = gridCellsW + 1;
                pathRows = gridCellsH + 1;
                pathGrid = new int[pathCols * pathRows];
                roomTileTypes = new int[gridCellsW * gridCellsH];
                roomTileVariants = new byte[gridCellsW * gridCellsH];
                for (int i = 0; i < gridCellsW * gridCellsH; ++i) {
                    roomTileTypes[i] = -1;
                    roomTileVariants[i] = -1;
                }
                for (int i = 0; i < pathCols * pathRows; ++i) {
                    pathGrid[i] = 0;
                }
                generateLayout();
                pathGrid = null;
            }
            else {
                // A compact map makes the same four steps that generateLayout makes, so the total
                // stays equal to repaintTarget.
                repaintAndYield();
                repaintAndYield();
                repaintAndYield();
                repaintAndYield();
            }
            repaintAndYield();
            // Only the tiles of this map are cleared, and loadChunk then fills each placed chunk's
            // tiles.
            for (int i = 0; i < mapTilesW * mapTilesH; ++i) {
                collisionGrid[i] = 0;
            }
            for (int i = 0; i < 16; ++i) {
                enemySprites[i] = -1;
                for (int k = 0; k < 3; ++k) {
                    enemyTypes[i * 3 + k] = -1;
                }
            }
            repaintAndYield();
            for (int i = 0; i < 16; ++i) {
                actors[i] = null;
            }
            for (int i = 0; i < 16; ++i) {
                itemSprites[i] = -1;
            }
            // Layers start empty; addSprite grows them, and the forced camera scroll later fills
            // spriteOrder.
            for (int layer = 0; layer < 4; ++layer) {
                spriteCapacities[layer] = 0;
                spriteOrderCounts[layer] = 0;
                spriteXs[layer] = null;
                spriteYs[layer] = null;
                spriteImages[layer] = null;
                spriteBounds[layer] = null;
                spriteSlots[layer] = null;
                spriteOrder[layer] = null;
            }
            if (invulnerable) {
                invulnerableTime = 40;
            }
            else {
                invulnerableTime = 0;
            }
            // A start above 5 makes the first updateEnemies wrap the counter to 0.
            animTick = 99;
            finished = false;
            repaintAndYield();
            if (compactFlag) {
                for (int y = 0; y < mapRows; ++y) {
                    for (int x = 0; x < mapCols; ++x) {
                        // A compact map uses chunks of type 0, with the variant taken from the
                        // row-major layout index, shifted by the random start.
                        loadChunk(x, y, 0, y * mapStride + (x + startOffset));
                    }
                }
            }
            else {
                for (int y = 0; y < gridCellsH; ++y) {
                    for (int x = 0; x < gridCellsW; ++x) {
                        final int type = roomTileTypes[y * gridCellsW + x];
                        final byte variant = roomTileVariants[y * gridCellsW + x];
                        // Cells that generateLayout left without a variant stay empty, with no
                        // sprites and no collision.
                        if (type != -1 && variant != -1) {
                            loadChunk(x, y, type, variant);
                        }
                    }
                }
            }
            repaintAndYield();
            tileSolid = null;
            tileEnemySpawn = null;
            tileItemSpawn = null;
            entityRecords = null;
            roomTileTypes = null;
            roomTileVariants = null;
            tileCounts = null;
            tileOffsets = null;
            cellTileCounts = null;
            cellEntityCounts = null;
            cellFirstTile = null;
            cellSolidBase = null;
            cellEnemySpawnBase = null;
            cellItemSpawnBase = null;
            cellEntityBase = null;
            cellPassageTypes = null;
            repaintAndYield();
            cameraY = 0;
            cameraX = 0;
            visibleY1 = -1;
            visibleX1 = -1;
            visibleY0 = -1;
            visibleX0 = -1;
            if (GameResources.targetEntry == -1) {
                // A direct entry places the player at the target tile, at 16 pixels per tile.
                playerX = GameResources.targetCellX * 16;
                playerY = GameResources.targetCellY * 16;
            }
            else {
                // Exit corners are in chunks, so times 6 gives tiles. A right or bottom exit sits
                // at the last corner, one past the last tile: with mapCols 4, corner 4 gives tile
                // 24, which is clamped to 23.
                int tileX = exitCellX[entry] * 6;
                int tileY = exitCellY[entry] * 6;
                if (tileX >= mapTilesW) {
                    tileX = mapTilesW - 1;
                }
                if (tileY >= mapTilesH) {
                    tileY = mapTilesH - 1;
                }
                playerX = tileX * 16;
                playerY = tileY * 16;
                // A top or bottom arrival moves the player 12 pixels left of the corner; a left or
                // right arrival moves them 19 pixels up.
                if (entry != 0 && entry != 2) {
                    playerY -= 19;
                }
                else {
                    playerX -= 12;
                }
                // The player faces away from the arrival side: arriving on the left (3) gives
                // facing 1, to the right.
                playerDir = entry + 2 & 0x3;
            }
            walkFrame = 1;
            playerMoved = false;
            walkPeriod = 2;
            walkCounter = 0;
            playerSprite = -1;
            if (!noPlayer) {
                playerSprite = addSprite(playerX, playerY, 0, 0, 7, 2);
            }
            setMode(0);
            // Each enemy placed during the chunk pass gets a kind, an image and a group of one to
            // three members.
            for (int i = 0; i < 16; ++i) {
                if (enemySprites[i] != -1) {
                    for (int k = 0; k < 3; ++k) {
                        enemyTypes[i * 3 + k] = -1;
                    }
                    int level;
                    if (minEnemyLevel < 255) {
                        // The level is rolled from minEnemyLevel to maxEnemyLevel inclusive. Example:
                        // 5..8 gives a range of 4 and levels 5..8. A minEnemyLevel of 255 or more
                        // switches to loadedData[3].
                        final int range = maxEnemyLevel - minEnemyLevel + 1;
                        level = minEnemyLevel;
                        if (range > 1) {
                            level += GameCanvas.nextRandom() % range;
                        }
                    }
                    else {
                        level = GameResources.loadedData[3];
                    }
                    // The gap is measured against the higher of heroStats[0] and heroStats[1].
                    int heroLevel = GameResources.heroStats[0];
                    if (GameResources.heroStats[1] > heroLevel) {
                        heroLevel = GameResources.heroStats[1];
                    }
                    final int difference = heroLevel - level;
                    int kind;
                    int imageBase;
                    // With a highest hero value of 10 and an enemy level of 13, the gap is -3, so
                    // the kind is 2; a gap of 3 or more gives kind 0.
                    if (difference <= -4) {
                        kind = 3;
                        imageBase = 1360;
                    }
                    else if (difference <= -2) {
                        kind = 2;
                        imageBase = 1348;
                    }
                    else if (difference <= 2) {
                        kind = 1;
                        imageBase = 1336;
                    }
                    else {
                        kind = 0;
                        imageBase = 1324;
                    }
                    enemyKinds[i] = kind;
                    spriteImages[2][enemySprites[i]] = (short)imageBase;
                    // The group size is 1..maxGroupSize, so maxGroupSize must be at least 1 or the
                    // modulo throws.
                    final int groupSize = GameCanvas.nextRandom() % maxGroupSize + 1;
                    int memberLevel;
                    // Each extra member lowers the level by 2, down to at least 1: level 7 with a
                    // group of 3 gives members at level 3.
                    if ((memberLevel = level - (groupSize - 1) * 2) < 1) {
                        memberLevel = 1;
                    }
                    for (int k = 0; k < groupSize; ++k) {
                        final int roll = GameCanvas.nextRandom() % 100;
                        // The first pair is the default. With pairs (A, 0) and (B, 60), a roll of
                        // 75 picks B and a roll of 30 picks A.
                        short type = enemySpawnTable[0];
                        for (int m = 0; m < enemySpawnTable.length / 2; ++m) {
                            if (roll >= enemySpawnTable[m * 2 + 1]) {
                                type = enemySpawnTable[m * 2 + 0];
                            }
                        }
                        enemyTypes[i * 3 + k] = type;
                        enemyLevels[i * 3 + k] = memberLevel;
                    }
                }
            }
            // Saved arrays replace the fresh rolls, so a restored map reuses the exact encounters
            // from before.
            if (savedEnemyTypes != null) {
                enemyTypes = savedEnemyTypes;
                enemyLevels = savedEnemyLevels;
            }
            if (savedEnemyPositions != null) {
                for (int i = 0; i < 16; ++i) {
                    if (enemySprites[i] != -1) {
                        // Saved positions and removals are matched by enemy slot, which works
                        // because the seeded spawn pass refills the slots in the same order.
                        moveSprite(enemySprites[i], savedEnemyPositions[i * 2 + 0], savedEnemyPositions[i * 2 + 1]);
                        if (savedEnemyRemoved[i]) {
                            removeSprite(2, enemySprites[i]);
                            enemySprites[i] = -1;
                        }
                    }
                }
            }
            // Scrolls so that the camera is centred on the player's top-left. The force flag
            // rebuilds the visible lists even when the visible range is unchanged, which also
            // lists the sprites just added.
            scrollCamera(-(cameraX + GameCanvas.centerX - playerX), -(cameraY + GameCanvas.centerY - playerY), true);
            mapReady = true;
            repaintAndYield();
            mapLoaded = true;
            for (int i = 0; i < 8; ++i) {
                GameResources.flushPending();
            }
            for (int i = 0; i < 8; ++i) {
                GameResources.updateEffects();
            }
            // SCRIPT_VARS[20] was cleared at the start of the load. A value set during the load
            // queues a map jump for processPendingMap.
            if (GameResources.SCRIPT_VARS[20] != -1) {
                pendingMap = GameResources.SCRIPT_VARS[20];
            }
            else if (!keepTarget) {
                pendingReturnMap = -1;
            }
            keepTarget = false;
            return true;
        }
        catch (IOException ex) {
            return false;
        }
    }
    
    /**
     * Mode 4 darkens the screen for 16 frames before updateFrame hands the destination to the
     * scene change.
     */
    static final void startTeleport(final int teleportMap, final int teleportSide) {
        setMode(4);
        GameMap.teleportMap = teleportMap;
        GameMap.teleportSide = teleportSide;
        modeTimer = 0;
    }
    
    private static void showMinimap(final boolean show) {
        if (show) {
            setMode(5);
            // Loading the headers is shown as a two-step progress: the second yield reaches the
            // target of 2 and returns gameState to 0.
            setState(1);
            repaintTarget = 2;
            repaintAndYield();
            loadMapList(mapVariant);
            repaintAndYield();
            return;
        }
        setMode(0);
        clearMapList();
    }
    
    /**
     * Draws the world while gameState is 0: the minimap in mode 5, otherwise the background and
     * the four sprite layers, then the dialog box in mode 2 or the sparks and black cover of the
     * battle flash and the exit fade.
     */
    public static final void paintWorld(final Graphics graphics) {
        if (gameState != 0) {
            paintHud(graphics);
            return;
        }
        if (!mapReady) {
            return;
        }
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (mode == 5 && minimapReady) {
            drawMinimap(graphics, mapVariant, false, mapId, playerX, playerY, 10, 20, GameCanvas.screenWidth - 20, GameCanvas.screenHeight - 40);
            return;
        }
        graphics.setColor(bgRed, bgGreen, bgBlue);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (!mapLoaded) {
            return;
        }
        paintLayer(graphics, 0);
        paintLayer(graphics, 1);
        paintLayer(graphics, 2);
        paintLayer(graphics, 3);
        if (mode == 2) {
            OptionList.drawFrame(graphics, 0, 0, displayWidth, 56);
            if (dialogIcon != -1) {
                graphics.drawImage(GameResources.loadImage(dialogIcon), 8, 9, 0);
            }
            GameResources.drawText(graphics, dialogTextX, 5, dialogText);
            final Image arrow = GameResources.loadImage(46);
            int bob;
            // The arrow bobs 0, 1, 2, 3, 4, 3, 2, 1 pixels.
            if ((bob = GameCanvas.frameCounter & 0x7) > 4) {
                bob = 8 - bob;
            }
            graphics.drawImage(arrow, displayWidth - 3 - arrow.getWidth(), 59 + bob, 0);
            return;
        }
        if (mode == 1 || mode == 4) {
            if (mode == 1) {
                final int sparkX = playerX + 12 - cameraX;
                final int sparkY = playerY + 8 - cameraY;
                // Spark lines grow by three per frame of the flash.
                for (int i = 0; i < modeTimer * 3; ++i) {
                    final int randomInt;
                    if ((randomInt = GameCanvas.randomInt(3)) == 0) {
                        graphics.setColor(64, 200, 255 - GameCanvas.randomInt(64));
                    }
                    else if (randomInt == 1) {
                        graphics.setColor(255 - GameCanvas.randomInt(32), 255 - GameCanvas.randomInt(32), 0);
                    }
                    else if (randomInt == 2) {
                        graphics.setColor(255 - GameCanvas.randomInt(64), 255, 255);
                    }
                    graphics.drawLine(sparkX, sparkY, sparkX + GameCanvas.randomInt(64) - 32, sparkY + GameCanvas.randomInt(64) - 32);
                }
            }
            graphics.setColor(0, 0, 0);
            int coverWidth;
            // The cover grows by 2/15 of the width per frame: with a 176-pixel screen, frame 4
            // covers 93 pixels, and frame 8 and later cover the whole width.
            if ((coverWidth = GameCanvas.screenWidth * modeTimer * 2 / 15) > GameCanvas.screenWidth) {
                coverWidth = GameCanvas.screenWidth;
            }
            graphics.fillRect(0, 0, coverWidth, GameCanvas.screenHeight);
        }
    }
    
    private static void paintLayer(final Graphics graphics, final int layer) {
        final short[] xs = spriteXs[layer];
        final short[] ys = spriteYs[layer];
        final short[] images = spriteImages[layer];
        // the player blinks while invulnerable
        final boolean playerVisible = !(layer == 2 && (!showPlayer || (invulnerableTime > 0 && (invulnerableTime <= 0 || (invulnerableTime & 0x1) != 0x0))));
        for (int i = 0; i < spriteOrderCounts[layer]; ++i) {
            final int sprite;
            // Entries of -1 belong to sprites removed since the last rebuild.
            if ((sprite = spriteOrder[layer][i]) != -1 && (playerSprite != sprite || (playerSprite == sprite && playerVisible))) {
                final Image image = GameResources.loadImage(images[sprite]);
                final int x = xs[sprite] - cameraX;
                final int y = ys[sprite] - cameraY;
                // Sprites entirely off screen are skipped.
                if (GameResources.rectsOverlap(x, y, image.getWidth(), image.getHeight(), 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight)) {
                    graphics.drawImage(image, x, y, 0);
                }
            }
        }
    }
    
    /**
     * Sorts a layer's visible list by bottom edge, then by x, so sprites lower on screen are drawn
     * over higher ones, and writes each sprite's new list position back into spriteSlots.
     */
    private static void buildDrawOrder(final int layer) {
        final int count = spriteOrderCounts[layer];
        while (drawOrderKeys.length < count) {
            drawOrderKeys = new int[drawOrderKeys.length * 2];
        }
        final short[] xs = spriteXs[layer];
        final short[] ys = spriteYs[layer];
        final short[] images = spriteImages[layer];
        // sort by bottom edge, then by x
        for (int i = 0; i < count; ++i) {
            final int sprite;
            if ((sprite = spriteOrder[layer][i]) == -1) {
                drawOrderKeys[i] = 0;
            }
            else {
                final int bottom = ys[sprite] + GameResources.loadImage(images[sprite]).getHeight();
                final short x = xs[sprite];
                // The key packs the bottom edge above x: y 100 with height 24 and x 40 gives 124 *
                // 65536 + 40. Removed entries get key 0 and sort first.
                drawOrderKeys[i] = (bottom << 16) + x;
            }
        }
        insertionSortPairs(drawOrderKeys, spriteOrder[layer], count);
        for (int j = 0; j < count; ++j) {
            final int sprite;
            if ((sprite = spriteOrder[layer][j]) != -1) {
                // The new order index is stored above the in-use bit.
                spriteSlots[layer][sprite] = (short)(j << 1 | (spriteSlots[layer][sprite] & 0x1));
            }
        }
    }
    
    /**
     * Grows an int array: null becomes 4 entries, arrays under 256 double, and longer ones grow by
     * 256, so 300 becomes 556. Old entries are copied and new ones are 0.
     */
    private static int[] growIntArray(final int[] array) {
        int length = 2;
        if (array != null) {
            length = array.length;
        }
        int newLength;
        if (length < 256) {
            newLength = length * 2;
        }
        else {
            newLength = length + 256;
        }
        final int[] grown = new int[newLength];
        if (array != null) {
            System.arraycopy(array, 0, grown, 0, array.length);
        }
        return grown;
    }
    
    /**
     * The same growth rule as growIntArray, for short arrays.
     */
    private static short[] growShortArray(final short[] array) {
        int length = 2;
        if (array != null) {
            length = array.length;
        }
        int newLength;
        if (length < 256) {
            newLength = length * 2;
        }
        else {
            newLength = length + 256;
        }
        final short[] grown = new short[newLength];
        if (array != null) {
            System.arraycopy(array, 0, grown, 0, array.length);
        }
        return grown;
    }
    
    /**
     * Stores a sprite in the first free slot of the layer, growing the arrays when none is free,
     * and indexes it in the grid. The sprite shows only after the next visible-list rebuild in
     * scrollCamera.
     */
    public static final int addSprite(final int x, final int y, int width, int height, final int image, final int layer) {
        final int capacity = spriteCapacities[layer];
        int slot;
        // A slot is free when bit 0 of its state is clear.
        for (slot = 0; slot < capacity && (spriteSlots[layer][slot] & 0x1) != 0x0; ++slot) {}
        if (slot == capacity) {
            int newCapacity;
            if (capacity < 256) {
                newCapacity = capacity * 2;
            }
            else {
                newCapacity = capacity + 256;
            }
            if (newCapacity == 0) {
                newCapacity = 2;
            }
            spriteXs[layer] = growShortArray(spriteXs[layer]);
            spriteYs[layer] = growShortArray(spriteYs[layer]);
            spriteImages[layer] = growShortArray(spriteImages[layer]);
            spriteBounds[layer] = growShortArray(spriteBounds[layer]);
            spriteSlots[layer] = growShortArray(spriteSlots[layer]);
            for (int i = capacity; i < newCapacity; ++i) {
                spriteSlots[layer][i] = 0;
            }
            spriteCapacities[layer] = newCapacity;
        }
        spriteXs[layer][slot] = (short)x;
        spriteYs[layer][slot] = (short)y;
        spriteImages[layer][slot] = (short)image;
        // -1 marks the slot in use and not yet in the visible list.
        spriteSlots[layer][slot] = -1;
        // width and height are used only for a sprite without an image; otherwise the image size
        // decides which grid cells are covered.
        if (image != -1) {
            width = GameResources.loadImage(image).getWidth();
            height = GameResources.loadImage(image).getHeight();
        }
        markSpriteCells(layer, slot, x, y, width, height);
        return slot;
    }
    
    /**
     * Records the sprite in every 64-pixel grid cell its box touches, and remembers the cell range
     * for unmarkSpriteCells.
     */
    private static void markSpriteCells(final int layer, final int slot, final int x, final int y, final int width, final int height) {
        // The box is clamped to the grid, so a sprite partly off the map is indexed only in cells
        // that exist.
        int x0 = x >> 6;
        int y0 = y >> 6;
        int x1 = x + width - 1 >> 6;
        int y1 = y + height - 1 >> 6;
        if (x0 < 0) {
            x0 = 0;
        }
        if (y0 < 0) {
            y0 = 0;
        }
        if (x1 >= gridCols) {
            x1 = gridCols - 1;
        }
        if (y1 >= gridRows) {
            y1 = gridRows - 1;
        }
        // Four bounds of 4 bits each: x0 2, y0 1, x1 3, y1 1 pack to 0x2131, so each bound must be
        // 15 or less to unpack the same.
        spriteBounds[layer][slot] = (short)(x0 << 12 | y0 << 8 | x1 << 4 | y1 << 0);
        for (int row = y0; row <= y1; ++row) {
            for (int col = x0; col <= x1; ++col) {
                int free = -1;
                int[] cell;
                if ((cell = gridCells[row * gridCols + col]) != null) {
                    for (int i = 0; i < cell.length; ++i) {
                        if (cell[i] == -1) {
                            free = i;
                            break;
                        }
                    }
                }
                // A full or missing cell grows, and the sprite takes the first new entry.
                if (free == -1) {
                    int length;
                    if (cell == null) {
                        length = 0;
                    }
                    else {
                        length = cell.length;
                    }
                    cell = growIntArray(cell);
                    gridCells[row * gridCols + col] = cell;
                    for (int j = length; j < cell.length; ++j) {
                        cell[j] = -1;
                    }
                    free = length;
                }
                cell[free] = (-65536 & layer << 16 | (slot & 0xFFFF));
            }
        }
    }
    
    /**
     * Clears the sprite's entries from the cells recorded at its last mark, so it must run before
     * the bounds are marked again.
     */
    private static void unmarkSpriteCells(final int layer, final int slot) {
        final short bounds = spriteBounds[layer][slot];
        final int x0 = 0xF & bounds >> 12;
        final int y0 = 0xF & bounds >> 8;
        final int x1 = 0xF & bounds >> 4;
        final int y1 = 0xF & bounds >> 0;
        final int key = -65536 & layer << 16 | (slot & 0xFFFF);
        for (int i = y0; i <= y1; ++i) {
            for (int j = x0; j <= x1; ++j) {
                int[] cell;
                if ((cell = gridCells[i * gridCols + j]) != null) {
                    for (int k = 0; k < cell.length; ++k) {
                        if (cell[k] == key) {
                            cell[k] = -1;
                            break;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Drops the sprite from the visible list, clears its grid entries and frees the slot for
     * addSprite.
     */
    public static final void removeSprite(final int layer, final int slot) {
        final int order;
        if ((order = spriteSlots[layer][slot] >> 1) != -1) {
            spriteOrder[layer][order] = -1;
            spriteSlots[layer][slot] = -2;
        }
        unmarkSpriteCells(layer, slot);
        spriteSlots[layer][slot] = 0;
    }
    
    /**
     * moveSprite may clamp or block the move, so the player position is read back from the sprite.
     */
    static final void placePlayer(final int x, final int y) {
        moveSprite(playerSprite, x, y);
        playerX = spriteXs[2][playerSprite];
        playerY = spriteYs[2][playerSprite];
    }
    
    private static void movePlayer(final int dirX, final int dirY) {
        if (mode == 0) {
            int deltaY = 0;
            int deltaX = 0;
            // Only the first nonzero direction is used, with a step of 6 pixels.
            if (dirX < 0) {
                deltaX += -6;
                playerDir = 3;
            }
            else if (dirX > 0) {
                deltaX += 6;
                playerDir = 1;
            }
            else if (dirY < 0) {
                deltaY += -6;
                playerDir = 0;
            }
            else if (dirY > 0) {
                deltaY += 6;
                playerDir = 2;
            }
            playerMoved = true;
            // moveSprite keeps the player on the map, so a step that would take the sprite's
            // top left or the feet box (4..20 across, 14..24 down) off it is an exit
            final int toX = spriteXs[2][playerSprite] + deltaX;
            final int toY = spriteYs[2][playerSprite] + deltaY;
            moveSprite(playerSprite, toX, toY);
            playerX = spriteXs[2][playerSprite];
            playerY = spriteYs[2][playerSprite];
            int exit = -1;
            // Exit sides are checked against the requested position, before moveSprite clamped it;
            // a vertical exit wins over a horizontal one.
            if (toX < 0) {
                exit = 3;
            }
            else if (toX + 4 + 16 > mapPixelW) {
                exit = 1;
            }
            if (toY < 0) {
                exit = 0;
            }
            else if (toY + 14 + 10 > mapPixelH) {
                exit = 2;
            }
            // Only an exit side with a target map starts the fade; the opposite side is passed as
            // the arrival side.
            if (exit != -1 && exitEnabled[exit]) {
                startTeleport(exitTargets[exit], exit + 2 & 0x3);
            }
        }
    }
    
    /**
     * Moves a layer-2 sprite toward (x, y) unless its feet box runs into blocked tiles. A blocked
     * edge either stops the move or turns it into a 2-pixel sideways nudge around the obstacle,
     * and the sprite is then indexed again in the grid.
     */
    private static void moveSprite(final int sprite, int x, int y) {
        final short image = spriteImages[2][sprite];
        int deltaX = x - spriteXs[2][sprite];
        int deltaY = y - spriteYs[2][sprite];
        final int width = GameResources.loadImage(image).getWidth();
        final int height = GameResources.loadImage(image).getHeight();
        // The target is clamped so that the whole image stays one pixel inside the map.
        if (x < 0) {
            x = 0;
        }
        else if (x + width >= mapPixelW) {
            x = mapPixelW - width - 1;
        }
        if (y < 0) {
            y = 0;
        }
        else if (y + height >= mapPixelH) {
            y = mapPixelH - height - 1;
        }
        // feet box in tile coordinates
        final int left = x + 4 >> 4;
        final int top = y + 14 >> 4;
        final int right = x + 4 + 16 - 1 >> 4;
        final int bottom = y + 14 + 10 - 1 >> 4;
        final int originalX = deltaX;
        final int originalY = deltaY;
        // The vertical edge is checked first. 0 cancels the whole move, and a nudge replaces the
        // vertical step with a sideways one.
        if (deltaY < 0) {
            final int scan;
            if ((scan = scanBlocked(left, right, top, true)) == 0) {
                return;
            }
            if (scan != 255) {
                deltaX = scan;
                deltaY = 0;
            }
        }
        else if (originalY > 0) {
            final int scan;
            if ((scan = scanBlocked(left, right, bottom, true)) == 0) {
                return;
            }
            if (scan != 255) {
                deltaX = scan;
                deltaY = 0;
            }
        }
        // The horizontal check uses the original step, so a nudge set above does not start a
        // horizontal check of its own.
        if (originalX < 0) {
            final int scan;
            if ((scan = scanBlocked(top, bottom, left, false)) == 0) {
                return;
            }
            if (scan != 255) {
                deltaY = scan;
                deltaX = 0;
            }
        }
        else if (originalX > 0) {
            final int scan;
            if ((scan = scanBlocked(top, bottom, right, false)) == 0) {
                return;
            }
            if (scan != 255) {
                deltaY = scan;
                deltaX = 0;
            }
        }
        // The delta is applied to the stored position, while the grid is marked from the clamped
        // target.
        spriteXs[2][sprite] += deltaX;
        spriteYs[2][sprite] += deltaY;
        unmarkSpriteCells(2, sprite);
        markSpriteCells(2, sprite, x, y, width, height);
        drawOrderDirty = true;
    }
    
    /**
     * Checks a row or column of tiles: 0 if blocked, 255 if free,
     * or a sideways nudge of -2/2 toward the free part.
     */
    private static int scanBlocked(final int from, final int to, final int line, final boolean horizontal) {
        final int middle = from + (to - from >> 1);
        boolean allBlocked = true;
        boolean anyBlocked = false;
        int bias = 0;
        for (int i = from; i <= to; ++i) {
            boolean blocked;
            if (horizontal) {
                blocked = collisionGrid[line * mapTilesW + i] != 0;
            }
            else {
                blocked = collisionGrid[i * mapTilesW + line] != 0;
            }
            if (blocked) {
                anyBlocked = true;
            }
            else {
                if (i < middle) {
                    --bias;
                }
                else if (i > middle) {
                    ++bias;
                }
                else if (i == middle && (middle - from & 0x1) == 0x0) {
                    --bias;
                }
                allBlocked = false;
            }
        }
        if (allBlocked) {
            return 0;
        }
        if (anyBlocked) {
            if (bias == 0) {
                return 0;
            }
            if (bias < 0) {
                return -2;
            }
            return 2;
        }
        return 255;
    }
    
    /**
     * Moves the camera so that (x, y) lands at screen centre: with cameraX 100, centerX 88 and x
     * 250, it scrolls by 62 to 162.
     */
    static final void centerCamera(final int x, final int y) {
        scrollCamera(0 - (cameraX + GameCanvas.centerX - x), 0 - (cameraY + GameCanvas.centerY - y), false);
    }
    
    /**
     * One map frame: the camera follows the player, and mode 0 animates, ticks invulnerability,
     * checks quests, moves enemies and picks up items. Modes 1 and 4 count their frames, and mode
     * 2 turns dialog pages. Actors run outside mode 2, and a moved layer-2 sprite triggers one
     * re-sort.
     */
    private static void updateFrame() {
        if (!mapReady) {
            return;
        }
        if (showPlayer) {
            centerCamera(playerX + 4 + 8, playerY + 14 + 5);
        }
        if (mode == 0) {
            if (playerMoved) {
                ++walkCounter;
                // The walk frame advances once per walkPeriod moving frames; standing still resets
                // it to the middle frame.
                if (walkCounter >= walkPeriod) {
                    walkCounter = 0;
                    ++walkFrame;
                    if (walkFrame >= 4) {
                        walkFrame = 0;
                    }
                }
                playerMoved = false;
            }
            else {
                walkFrame = 1;
            }
            // Walk frames 0, 1, 2, 3 map to columns 0, 1, 2, 1. Facing right (1) at walk frame 3
            // gives spriteFrame 4, image 11.
            if (walkFrame < 3) {
                spriteFrame = playerDir * 3 + walkFrame;
            }
            else {
                spriteFrame = playerDir * 3 + (walkFrame - 2);
            }
            if (invulnerableTime > 0) {
                --invulnerableTime;
            }
            if (playerSprite != -1) {
                spriteImages[2][playerSprite] = (short)(7 + spriteFrame);
            }
            GameResources.flushPending();
            // A quest slot reported as done shows a dialog once and is then cleared.
            if (GameResources.PL_doneQuestSlot != -1) {
                GameResources.PL_doneQuestSlot = -1;
                showDialog(647, -1, null);
            }
            // The active quest is completed on any map of its area group.
            if (GameResources.PL_curActiveQuest != -1 && mapVariant == GameResources.questArea[GameResources.PL_curActiveQuest]) {
                GameResources.PL_completeQuest(GameResources.PL_curActiveQuest, false);
            }
            updateEnemies();
            collectItems();
        }
        else if (mode == 1) {
            ++modeTimer;
            // The battle starts on the 16th frame of the flash, when tick sees finished.
            if (modeTimer > 15) {
                finished = true;
            }
        }
        else if (mode == 4) {
            ++modeTimer;
            if (modeTimer > 15) {
                // Setting targetMapId makes tick free the map and switch scenes in the same frame.
                GameResources.targetMapId = teleportMap;
                // teleportSide stores the arrival side, so adding 2 turns it back into the side the
                // player left through.
                final int side = GameMap.teleportSide + 2 & 0x3;
                if (exitArrivalX[side] == 255) {
                    GameResources.targetEntry = GameMap.teleportSide;
                }
                else {
                    GameResources.targetEntry = -1;
                    GameResources.targetCellX = exitArrivalX[side];
                    GameResources.targetCellY = exitArrivalY[side];
                }
            }
        }
        else if (mode == 2 && InputCanvas.isPressed(16) != 0) {
            ++dialogIndex;
            // Once the last page has been shown, the dialog closes and resumes the actor's script.
            // Mode returns to 0 only for a dialog with no actor. Otherwise it waits in mode 3. The
            // press that closes it is not passed on to the actors.
            if (dialogIndex >= dialogLength) {
                InputCanvas.lastKeys &= ~16;
                setMode(3);
                dialogMessage = null;
                dialogText = null;
                if (dialogActorRef != null) {
                    dialogActorRef.paused = false;
                }
                dialogActorRef = null;
                if (dialogDone) {
                    setMode(0);
                }
            }
            else {
                dialogText = GameResources.wrapText(dialogTextWidth, 46, dialogIndex, dialogMessage);
            }
        }
        // Actors are frozen while a dialog page is shown.
        if (mode != 2) {
            updateActors();
        }
        if (drawOrderDirty) {
            drawOrderDirty = false;
            buildDrawOrder(2);
        }
    }
    
    /**
     * Two trigger kinds. A talk actor (kind 1) fires on the key bit 16 while the feet box, grown
     * by 6 pixels on each side, overlaps it, and marks itself for paint. A touch actor fires when
     * the feet box enters it after having been outside.
     */
    private static void updateActors() {
        for (int i = 0; i < 16; ++i) {
            ScriptReader scriptReader;
            if ((scriptReader = actors[i]) != null) {
                if ((actorFlags[i] >> 8 & 0xFF) == 0x1) {
                    if (GameResources.rectsOverlap(playerX + 4 - 6, playerY + 14 - 6, 16 + 12, 24 - 14 + 12, scriptReader.actorX, scriptReader.actorY, actorWidths[i], actorHeights[i])) {
                        // Bits 16 to 23 set to 1 show the talk marker drawn in paint.
                        actorFlags[i] = ((actorFlags[i] & 0xFF00FFFF) | 0x10000);
                        if (InputCanvas.isPressed(16) != 0) {
                            actors[i].paused = false;
                        }
                    }
                    else {
                        actorFlags[i] = ((actorFlags[i] & 0xFF00FFFF) | 0x0);
                    }
                }
                else if ((actorFlags[i] & 0xFF) != 0x0) {
                    if (GameResources.rectsOverlap(playerX + 4, playerY + 14, 16, 24 - 14, scriptReader.actorX, scriptReader.actorY, actorWidths[i], actorHeights[i])) {
                        // A touch fires only from state 1. Firing sets 0, and only leaving sets 1
                        // again, so standing on it fires once. An actor added paused starts at 2
                        // and needs one exit before its first touch.
                        if ((actorFlags[i] & 0xFF) == 0x1) {
                            actors[i].paused = false;
                            actorFlags[i] = ((actorFlags[i] & 0xFFFFFF00) | 0x0);
                        }
                    }
                    else {
                        actorFlags[i] = ((actorFlags[i] & 0xFFFFFF00) | 0x1);
                    }
                }
            }
        }
    }
    
    /**
     * Reuses the slot already holding this reader, or else takes the first empty one; when all 16
     * are taken, the actor is not added. trigger goes to bits 8 to 15.
     */
    static final void addActor(final ScriptReader scriptReader, final int width, final int height, final int trigger, final boolean paused) {
        int index = -1;
        for (int i = 0; i < 16; ++i) {
            if (actors[i] == scriptReader) {
                index = i;
                break;
            }
        }
        if (index == -1) {
            for (int i = 0; i < 16; ++i) {
                if (actors[i] == null) {
                    index = i;
                    break;
                }
            }
        }
        if (index != -1) {
            actors[index] = scriptReader;
            actorWidths[index] = width;
            actorHeights[index] = height;
            actorFlags[index] = (trigger << 8 | (paused ? 2 : 0));
            scriptReader.paused = paused;
        }
    }
    
    /**
     * Moves and clamps the camera, then rebuilds the visible sprite lists when the visible grid
     * range changed or force is set.
     */
    public static final void scrollCamera(final int dx, final int dy, final boolean force) {
        cameraX += dx;
        cameraY += dy;
        cameraX = GameResources.clamp(cameraX, 0, mapPixelW - GameCanvas.screenWidth - 1);
        cameraY = GameResources.clamp(cameraY, 0, mapPixelH - GameCanvas.screenHeight - 1);
        // On a map smaller than the screen, the upper clamp bound is negative; these checks pin
        // the camera to 0.
        if (cameraX < 0) {
            cameraX = 0;
        }
        if (cameraY < 0) {
            cameraY = 0;
        }
        int x0 = cameraX >> 6;
        int y0 = cameraY >> 6;
        int x1 = cameraX + GameCanvas.screenWidth - 1 >> 6;
        int y1 = cameraY + GameCanvas.screenHeight - 1 >> 6;
        if (x0 < 0) {
            x0 = 0;
        }
        if (y0 < 0) {
            y0 = 0;
        }
        if (x1 >= gridCols) {
            x1 = gridCols - 1;
        }
        if (y1 >= gridRows) {
            y1 = gridRows - 1;
        }
        if (x0 != visibleX0 || y0 != visibleY0 || x1 != visibleX1 || y1 != visibleY1 || force) {
            for (int layer = 0; layer < 4; ++layer) {
                for (int j = 0; j < spriteOrderCounts[layer]; ++j) {
                    if (spriteOrder[layer][j] != -1) {
                        // Every listed sprite is marked unlisted (-1) while keeping its in-use
                        // bit.
                        spriteSlots[layer][spriteOrder[layer][j]] = (short)(0xFFFFFFFE | (spriteSlots[layer][spriteOrder[layer][j]] & 0x1));
                    }
                }
                spriteOrderCounts[layer] = 0;
            }
            visibleX0 = x0;
            visibleY0 = y0;
            visibleX1 = x1;
            visibleY1 = y1;
            // collect every sprite touching a visible grid cell
            for (int row = visibleY0; row <= visibleY1; ++row) {
                for (int col = visibleX0; col <= visibleX1; ++col) {
                    int[] cell;
                    if ((cell = gridCells[row * gridCols + col]) != null) {
                        for (int k = 0; k < cell.length; ++k) {
                            final int entry;
                            if ((entry = cell[k]) != -1) {
                                final int layer = 0xFFFF & entry >> 16;
                                final int slot = 0xFFFF & entry >> 0;
                                // A sprite spanning several cells is added once, because the first
                                // visit gives it a list index.
                                if (spriteSlots[layer][slot] >> 1 == -1) {
                                    final int count = spriteOrderCounts[layer];
                                    if (spriteOrder[layer] == null || count >= spriteOrder[layer].length) {
                                        spriteOrder[layer] = growIntArray(spriteOrder[layer]);
                                    }
                                    spriteSlots[layer][slot] = (short)(count << 1 | (spriteSlots[layer][slot] & 0x1));
                                    spriteOrder[layer][count] = slot;
                                    ++spriteOrderCounts[layer];
                                }
                            }
                        }
                    }
                }
            }
            // Only layer 2 is depth-sorted; tile layers keep the order they were gathered in.
            buildDrawOrder(2);
            drawOrderDirty = false;
        }
    }
    
    /**
     * The value loaded into enemySpawnChance is the spawn chance in percent. The roll is 0..99 and
     * spawns when it is at or below the value. Example: 30 gives 31 chances in 100. Only 16
     * enemies can exist at once.
     */
    private static void trySpawnEnemy(final int x, final int y) {
        if (randomNext() % 100 > enemySpawnChance) {
            return;
        }
        int free = -1;
        for (int i = 0; i < 16; ++i) {
            if (enemySprites[i] == -1) {
                free = i;
                break;
            }
        }
        if (free == -1) {
            return;
        }
        enemyHomeX[free] = x;
        enemyHomeY[free] = y;
        enemyDirs[free] = 1;
        enemyTimers[free] = 0;
        // The image is a placeholder that loadMap replaces with the kind's base frame. Tile
        // coordinates become pixels at 16 per tile.
        enemySprites[free] = addSprite(x * 16, y * 16, 0, 0, 1360, 2);
    }
    
    /**
     * The value in itemSpawnChance is the item chance in the same form. A table value of -1 means no
     * item.
     */
    private static void trySpawnItem(final int x, final int y) {
        if (randomNext() % 100 > itemSpawnChance) {
            return;
        }
        // An empty table gives no item.
        if (itemSpawnTable.length == 0) {
            return;
        }
        int free = -1;
        for (int i = 0; i < 16; ++i) {
            if (itemSprites[i] == -1) {
                free = i;
                break;
            }
        }
        if (free == -1) {
            return;
        }
        final int roll = randomNext() % 100;
        short value = itemSpawnTable[0];
        for (int j = 0; j < itemSpawnTable.length / 2; ++j) {
            if (roll >= itemSpawnTable[j * 2 + 1]) {
                value = itemSpawnTable[j * 2 + 0];
            }
        }
        if (value == -1) {
            return;
        }
        // The collected flag is kept per map and entry index; the seeded spawn order gives the
        // same index on every load. Such an entry is kept occupied, with no sprite and value -1.
        if (GameResources.GAMEVARS_getFlag(mapId, free)) {
            itemSprites[free] = 1;
            itemValues[free] = -1;
            return;
        }
        itemSprites[free] = addSprite(x * 16, y * 16, 0, 0, 1372, 2);
        // An uncollected item blocks its tile until picked up.
        collisionGrid[y * mapTilesW + x] = 1;
        itemValues[free] = value;
    }
    
    /**
     * Moves every listed enemy by its kind and distance to the player, keeps it within 96 pixels
     * of home, picks its frame, and starts the battle flash on contact. Enemies outside the
     * visible list stay still.
     */
    private static void updateEnemies() {
        ++animTick;
        if (animTick >= 6) {
            animTick = 0;
        }
        for (int i = 0; i < 16; ++i) {
            if (enemySprites[i] != -1) {
                final int sprite = enemySprites[i];
                if ((spriteSlots[2][sprite] >> 1) != -1) {
                    final short x = spriteXs[2][sprite];
                    final short y = spriteYs[2][sprite];
                    int dir = enemyDirs[i];
                    final int toPlayerX = x - playerX;
                    final int toPlayerY = y - playerY;
                    // 9216 is 96 squared, so near means within 96 pixels.
                    final boolean near = toPlayerX * toPlayerX + toPlayerY * toPlayerY <= 9216;
                    int speed;
                    // 0 = flee, 1 = wander, 2 = chase
                    int behaviour;
                    switch (enemyKinds[i]) {
                        case 0: {
                            speed = 2;
                            if (near) {
                                behaviour = 0;
                                break;
                            }
                            behaviour = 1;
                            break;
                        }
                        case 1: {
                            speed = 4;
                            // Kind 1 chases on 9 of 16 rolls when near.
                            if (near && (GameCanvas.nextRandom() & 0xF) < 9) {
                                behaviour = 2;
                                break;
                            }
                            behaviour = 1;
                            break;
                        }
                        case 2: {
                            speed = 5;
                            if (near) {
                                behaviour = 2;
                                break;
                            }
                            behaviour = 1;
                            break;
                        }
                        default: {
                            speed = 6;
                            behaviour = 2;
                            break;
                        }
                    }
                    if (invulnerableTime > 0) {
                        behaviour = 1;
                    }
                    enemyTimers[i]--;
                    if (enemyTimers[i] <= 0) {
                        // A new heading is chosen every 5 to 20 frames.
                        enemyTimers[i] = 5 + (GameCanvas.nextRandom() & 0xF);
                        if (behaviour != 1) {
                            // Picks the axis at random, weighted by the distance along it: the
                            // horizontal axis wins when |dx| times one roll from 0 to 99 is at
                            // least |dy| times another.
                            final int axis = Math.abs(toPlayerX) * GameCanvas.randomInt(100) - Math.abs(toPlayerY) * GameCanvas.randomInt(100);
                            if (toPlayerX != 0 && axis >= 0) {
                                if (toPlayerX != 0) {
                                    // toPlayerX is the enemy minus the player, so a negative value
                                    // means the player is to the right, which is heading 1.
                                    if (toPlayerX < 0) {
                                        dir = 1;
                                    }
                                    else if (toPlayerX > 0) {
                                        dir = 3;
                                    }
                                }
                            }
                            else if (toPlayerY < 0) {
                                dir = 2;
                            }
                            else if (toPlayerY > 0) {
                                dir = 0;
                            }
                        }
                        else if (behaviour == 1) {
                            // A wander heading of 4 falls to the left step in directionDelta but
                            // is not stored as the facing.
                            dir = GameCanvas.nextRandom() % 5;
                        }
                        if (behaviour == 0) {
                            // Fleeing reverses the chase heading.
                            dir = dir + 2 & 0x3;
                        }
                    }
                    if (behaviour == 1) {
                        speed >>= 1;
                    }
                    final int directionDelta = directionDelta(dir);
                    final int stepX = (directionDelta >> 16 & 0xFFF) - 1;
                    final int stepY = (directionDelta & 0xFFF) - 1;
                    int moveX = stepX * speed;
                    int moveY = stepY * speed;
                    final int fromHomeX = (enemyHomeX[i] << 4) - (x + moveX);
                    final int fromHomeY = (enemyHomeY[i] << 4) - (y + moveY);
                    // A step ending more than 96 pixels from the home tile is dropped.
                    if (fromHomeX * fromHomeX + fromHomeY * fromHomeY > 9216) {
                        moveY = 0;
                        moveX = 0;
                    }
                    if (dir != 4) {
                        enemyDirs[i] = dir;
                    }
                    int imageBase;
                    switch (enemyKinds[i]) {
                        case 0: {
                            imageBase = 1324;
                            break;
                        }
                        case 1: {
                            imageBase = 1336;
                            break;
                        }
                        case 2: {
                            imageBase = 1348;
                            break;
                        }
                        default: {
                            imageBase = 1360;
                            break;
                        }
                    }
                    // Frame = kind base + facing * 3 + animTick / 2; facing 2 at animTick 5 adds
                    // 8.
                    spriteImages[2][sprite] = (short)(imageBase + enemyDirs[i] * 3 + (animTick >> 1));
                    moveSprite(sprite, x + moveX, y + moveY);
                    // Contact is closer than 16 pixels between top-left corners. The first enemy
                    // in contact ends the pass, so later enemies do not move this frame.
                    if (toPlayerX * toPlayerX + toPlayerY * toPlayerY < 256) {
                        if (invulnerableTime <= 0 && mode != 1) {
                            setMode(1);
                            modeTimer = 0;
                            battleEnemy = i;
                            GameCanvas.sound.play(9, false);
                            int count = 0;
                            for (int k = 0; k < 3; ++k) {
                                if (enemyTypes[i * 3 + k] != -1) {
                                    ++count;
                                }
                            }
                            BattleScene.enemyTypeIds = new int[count];
                            BattleScene.enemyLevels = new int[count];
                            BattleScene.encounterKind = enemyKinds[i];
                            for (int l = 0; l < count; ++l) {
                                BattleScene.enemyTypeIds[l] = enemyTypes[i * 3 + l];
                                BattleScene.enemyLevels[l] = enemyLevels[i * 3 + l];
                            }
                        }
                        return;
                    }
                }
            }
        }
    }
    
    /**
     * Picks up an item whose centre is within 20 pixels (400 squared) of the feet box centre. It
     * frees the tile, sets the map's collected flag for that entry, adds the item and shows the
     * pickup dialog.
     */
    private static void collectItems() {
        for (int i = 0; i < 16; ++i) {
            if (itemSprites[i] != -1) {
                final int sprite = itemSprites[i];
                if (itemValues[i] != -1 && (spriteSlots[2][sprite] >> 1) != -1) {
                    final short x = spriteXs[2][sprite];
                    final short y = spriteYs[2][sprite];
                    final int dx = x + 8 - (playerX + 4 + 8);
                    final int dy = y + 8 - (playerY + 14 + 5);
                    if (dx * dx + dy * dy < 400) {
                        removeSprite(2, sprite);
                        itemSprites[i] = -1;
                        final int tileX = x / 16;
                        final int tileY = y / 16;
                        collisionGrid[tileY * mapTilesW + tileX] = 0;
                        GameResources.GAMEVARS_setFlag(mapId, i);
                        pickupValue = itemValues[i];
                        GameResources.PL_addItem(pickupValue);
                        showDialog(353, -1, null);
                    }
                }
            }
        }
    }
    
    /**
     * Returns the next value of the seeded Random made non-negative; every layout and spawn roll
     * goes through here.
     */
    private static int randomNext() {
        randomSeed = random.nextInt();
        if (randomSeed < 0) {
            return -randomSeed;
        }
        return randomSeed;
    }
    
    /**
     * Places one chunk at its pixel origin, 96 pixels per chunk, so chunk (2, 1) starts at (192,
     * 96). It adds the tile sprites of its four layers, copies its solid mask into collisionGrid,
     * rolls spawns on the marked tiles and starts its entity scripts as actors.
     */
    private static void loadChunk(final int chunkX, final int chunkY, final int type, final int variant) {
        final int originX = chunkX * 6 * 16;
        final int originY = chunkY * 6 * 16;
        final int cell = tileOffsets[type] + variant;
        int tile = cellFirstTile[cell];
        for (int layer = 0; layer < 4; ++layer) {
            final int count = cellTileCounts[cell * 4 + layer];
            for (int k = 0; k < count; ++k) {
                // A sprite id of 65535 is an empty tile slot, which still uses up its entry.
                if (tileSpriteIds[tile] != 65535) {
                    addSprite(originX + tileRelX[tile] * 16, originY + tileRelY[tile] * 16, 0, 0, tileSpriteIds[tile], layer);
                }
                ++tile;
            }
        }
        for (int row = 0; row < 6; ++row) {
            for (int col = 0; col < 6; ++col) {
                final int tileX = chunkX * 6 + col;
                final int tileY = chunkY * 6 + row;
                collisionGrid[tileY * mapTilesW + tileX] = tileSolid[row * 6 + col + cellSolidBase[cell]];
                if (tileEnemySpawn[row * 6 + col + cellEnemySpawnBase[cell]] != 0) {
                    trySpawnEnemy(tileX, tileY);
                }
                if (tileItemSpawn[row * 6 + col + cellItemSpawnBase[cell]] != 0) {
                    trySpawnItem(tileX, tileY);
                }
            }
        }
        final int entities = cellEntityCounts[cell];
        for (int l = 0; l < entities; ++l) {
            final int record = cellEntityBase[cell] + l * 3;
            final int relX = entityRecords[record + 0];
            final int relY = entityRecords[record + 1];
            final int script = entityRecords[record + 2];
            final int slot = GameResources.addEffect(script);
            GameResources.effects[slot].actorX = originX + relX * 16;
            GameResources.effects[slot].actorY = originY + relY * 16;
            // Entity actors get a 16-pixel box, no trigger and run unpaused.
            addActor(GameResources.effects[slot], 16, 16, 0, false);
        }
    }
    
    /**
     * Median-of-three quicksort over keys, moving values along. Ranges where high - low is 4 or
     * less are left for the insertion pass.
     */
    private static void quickSortPairs(final int[] keys, final int[] values, final int low, final int high) {
        if (high - low > 4) {
            final int middle = high + low >> 1;
            if (keys[low] > keys[middle]) {
                swapInts(keys, low, middle);
                swapInts(values, low, middle);
            }
            if (keys[low] > keys[high]) {
                swapInts(keys, low, high);
                swapInts(values, low, high);
            }
            if (keys[middle] > keys[high]) {
                swapInts(keys, middle, high);
                swapInts(values, middle, high);
            }
            // The pivot is parked at high - 1, which the median ordering keeps at most keys[high],
            // so the scans stay in range.
            int j = high - 1;
            swapInts(keys, middle, j);
            swapInts(values, middle, j);
            int i = low;
            final int pivot = keys[j];
            while (true) {
                ++i;
                if (keys[i] < pivot) {
                    continue;
                }
                do {
                    --j;
                } while (keys[j] > pivot);
                if (j < i) {
                    swapInts(keys, i, high - 1);
                    swapInts(values, i, high - 1);
                    quickSortPairs(keys, values, low, j);
                    quickSortPairs(keys, values, i + 1, high);
                    return;
                }
                swapInts(keys, i, j);
                swapInts(values, i, j);
            }
        }
    }
    
    // quicksort leaves short runs unsorted; insertion sort finishes them
    private static void insertionSortPairs(final int[] array, final int[] array2, final int count) {
        // With count 0, last is -1 and both passes do nothing.
        final int last = count - 1;
        quickSortPairs(array, array2, 0, last);
        for (int i = 1; i <= last; ++i) {
            final int key = array[i];
            final int value = array2[i];
            int j;
            for (j = i; j > 0 && array[j - 1] > key; --j) {
                array[j] = array[j - 1];
                array2[j] = array2[j - 1];
            }
            array[j] = key;
            array2[j] = value;
        }
    }
    
    private static void swapInts(final int[] array, final int first, final int second) {
        final int temp = array[first];
        array[first] = array[second];
        array[second] = temp;
    }
    
    /**
     * Turns an exit corner into the layout cell beside it, packed as x << 16 | y. start picks
     * which of the two cells the corner touches: a top exit at corner (3, 0) gives cell (3, 0) as
     * start and (2, 0) otherwise.
     */
    private static int exitCornerToCell(final int side, int x, int y, final boolean start) {
        if (side == 0) {
            x -= (start ? 0 : 1);
        }
        else if (side == 1) {
            --x;
            y -= (start ? 0 : 1);
        }
        else if (side == 2) {
            x -= (start ? 1 : 0);
            --y;
        }
        else if (side == 3) {
            y -= (start ? 1 : 0);
        }
        return x << 16 | y;
    }
    
    // packs (dx + 1) << 16 | (dy + 1) for a direction 0 = up, 1 = right, 2 = down, else left
    private static int directionDelta(final int dir) {
        int x;
        int y;
        if (dir == 0) {
            x = 1;
            y = 0;
        }
        else if (dir == 1) {
            x = 2;
            y = 1;
        }
        else if (dir == 2) {
            x = 1;
            y = 2;
        }
        else {
            x = 0;
            y = 1;
        }
        return x << 16 | y;
    }
    
    /**
     * Gives every corner connected to (x, y) through corners equal to floodFillFlag the value
     * floodFillValue; corners that already hold it stop the spread.
     */
    private static void floodFill(final int x, final int y) {
        if (x >= 0 && y >= 0 && x < floodFillWidth && y < floodFillHeight) {
            final int index = y * floodFillWidth + x;
            if (floodFillSource[index] == floodFillFlag && floodFillDest[index] != floodFillValue) {
                floodFillDest[index] = floodFillValue;
                floodFill(x + 1, y);
                floodFill(x - 1, y);
                floodFill(x, y + 1);
                floodFill(x, y - 1);
            }
        }
    }
    
    /**
     * Generates a non-compact layout. It places the exits on the border of the corner grid and
     * joins them with random walks, then derives each cell's type from its path corners. Next it
     * picks variants whose passages agree at the exits, fills the off-path regions with passage
     * values, and spreads variants to neighbours that match. It makes four progress yields in
     * every path.
     */
    static void generateLayout() {
        // place the exits on the map border
        for (int i = 0; i < 4; ++i) {
            if (exitEnabled[i]) {
                final int rangeX = GameResources.clamp(pathCols - 3, 1, 999);
                final int rangeY = GameResources.clamp(pathRows - 3, 1, 999);
                if (i == 0) {
                    // The position runs from 2 to pathCols - 2: with 7 corners, rangeX is 4 and x
                    // is 2 to 5. With 3 corners, it is fixed at the middle, 1.
                    exitCellX[i] = 2 + randomNext() % rangeX;
                    exitCellY[i] = 0;
                    if (pathCols == 3) {
                        exitCellX[i] = 1;
                    }
                }
                else if (i == 1) {
                    exitCellX[i] = pathCols - 1;
                    exitCellY[i] = 2 + randomNext() % rangeY;
                    if (pathRows == 3) {
                        exitCellY[i] = 1;
                    }
                }
                else if (i == 2) {
                    exitCellX[i] = 2 + randomNext() % rangeX;
                    exitCellY[i] = pathRows - 1;
                    if (pathCols == 3) {
                        exitCellX[i] = 1;
                    }
                }
                else if (i == 3) {
                    exitCellX[i] = 0;
                    exitCellY[i] = 2 + randomNext() % rangeY;
                    if (pathRows == 3) {
                        exitCellY[i] = 1;
                    }
                }
                if (exitCellX[i] >= pathCols) {
                    exitCellX[i] = pathCols - 1;
                }
                if (exitCellY[i] >= pathRows) {
                    exitCellY[i] = pathRows - 1;
                }
            }
        }
        for (int y = 0; y < pathRows; ++y) {
            for (int x = 0; x < pathCols; ++x) {
                boolean isExit = false;
                for (int k = 0; k < 4; ++k) {
                    if (exitEnabled[k] && exitCellX[k] == x && exitCellY[k] == y) {
                        isExit = true;
                        break;
                    }
                }
                if (!isExit) {
                    pathGrid[y * pathCols + x] = 0;
                }
                else {
                    pathGrid[y * pathCols + x] = 1;
                }
            }
        }
        // connect each exit to the next one with random walks
        boolean started = false;
        // Each enabled exit is joined to the next enabled one clockwise. The pass stops at the
        // wrap-around, so exits 0 and 2 are joined once, from 0 to 2.
        for (int from = 0; from < 4; ++from) {
            if (exitEnabled[from]) {
                int to = from;
                do {
                    ++to;
                    to &= 0x3;
                } while (!exitEnabled[to]);
                // A single exit is joined to itself through random waypoints only.
                final boolean single = to == from && !started;
                started = true;
                if (to <= from && !single) {
                    break;
                }
                // One to three segments; every segment but the last ends at a random waypoint from
                // 2 to pathCols - 3.
                final int segments = 1 + randomNext() % 3;
                int nextX = exitCellX[from];
                int nextY = exitCellY[from];
                for (int segment = 0; segment < segments; ++segment) {
                    final int startX = nextX;
                    final int startY = nextY;
                    int endX;
                    int endY;
                    if (!single && segment + 1 >= segments) {
                        endX = exitCellX[to];
                        endY = exitCellY[to];
                    }
                    else {
                        endX = 2;
                        if (pathCols > 4) {
                            endX = 2 + randomNext() % (pathCols - 4);
                        }
                        endY = 2;
                        if (pathRows > 4) {
                            endY = 2 + randomNext() % (pathRows - 4);
                        }
                    }
                    nextX = endX;
                    nextY = endY;
                    pathGrid[startY * pathCols + startX] = 1;
                    pathGrid[endY * pathCols + endX] = 1;
                    // The walk starts one step inward from the segment start and aims one step
                    // inward from its end, using the opposite of each exit side.
                    final int startDelta = directionDelta(from + 2 & 0x3);
                    int x = startX + ((startDelta >> 16 & 0xFFFF) - 1);
                    int y = startY + ((startDelta & 0xFFFF) - 1);
                    final int endDelta = directionDelta(to + 2 & 0x3);
                    final int targetX = endX + ((endDelta >> 16 & 0xFFFF) - 1);
                    final int targetY = endY + ((endDelta & 0xFFFF) - 1);
                    pathGrid[y * pathCols + x] = 1;
                    while (x != targetX || y != targetY) {
                        int dir = -1;
                        if (x > targetX) {
                            dir = 3;
                        }
                        else if (x < targetX) {
                            dir = 1;
                        }
                        else if (y > targetY) {
                            dir = 0;
                        }
                        else if (y < targetY) {
                            dir = 2;
                        }
                        int step;
                        // Half of the steps head for the target and half go in a random direction;
                        // clamping keeps the walk off the border corners.
                        if (randomNext() % 4 >= 2) {
                            step = dir;
                        }
                        else {
                            step = randomNext() % 4;
                        }
                        if (step != -1) {
                            final int delta = directionDelta(step & 0x3);
                            final int movedX = x + ((delta >> 16 & 0xFFFF) - 1);
                            final int movedY = y + ((delta & 0xFFFF) - 1);
                            x = GameResources.clamp(movedX, 1, pathCols - 2);
                            y = GameResources.clamp(movedY, 1, pathRows - 2);
                        }
                        pathGrid[y * pathCols + x] = 1;
                    }
                }
            }
        }
        repaintAndYield();
        // fill diagonal-only touches so paths stay connected
        for (int y = 0; y < pathRows - 1; ++y) {
            for (int x = 0; x < pathCols - 1; ++x) {
                // A 2 by 2 checkerboard such as [1, 0; 0, 1] becomes all 1.
                if (pathGrid[y * pathCols + x] == pathGrid[(y + 1) * pathCols + (x + 1)] && pathGrid[y * pathCols + (x + 1)] == pathGrid[(y + 1) * pathCols + x] && pathGrid[y * pathCols + x] != pathGrid[(y + 1) * pathCols + x]) {
                    for (int dy = 0; dy < 2; ++dy) {
                        for (int dx = 0; dx < 2; ++dx) {
                            pathGrid[(y + dy) * pathCols + (x + dx)] = 1;
                        }
                    }
                }
            }
        }
        // room type from which corners of the cell lie on a path
        for (int y = 0; y < gridCellsH; ++y) {
            for (int x = 0; x < gridCellsW; ++x) {
                int mask = 0;
                for (int dy = 0; dy < 2; ++dy) {
                    for (int dx = 0; dx < 2; ++dx) {
                        final int px = x + dx;
                        final int py = y + dy;
                        if (px >= 0 && px < pathCols && py >= 0 && py < pathRows && pathGrid[py * pathCols + px] != 0) {
                            // Bit 0 is the top-left corner, bit 1 top-right, bit 2 bottom-left,
                            // bit 3 bottom-right.
                            mask |= 1 << dy * 2 + dx;
                        }
                    }
                }
                // Two corners on a path give types 0 to 3, one corner 4 to 7, three corners 8 to
                // 11, and four corners 12. The diagonal masks 6 and 9 get no type here and become
                // 13 below with the path-free cells.
                int type = -1;
                if (mask == 3) {
                    type = 2;
                }
                else if (mask == 12) {
                    type = 0;
                }
                else if (mask == 5) {
                    type = 1;
                }
                else if (mask == 10) {
                    type = 3;
                }
                else if (mask == 1) {
                    type = 6;
                }
                else if (mask == 2) {
                    type = 7;
                }
                else if (mask == 4) {
                    type = 4;
                }
                else if (mask == 8) {
                    type = 5;
                }
                else if (mask == 11) {
                    type = 11;
                }
                else if (mask == 7) {
                    type = 10;
                }
                else if (mask == 14) {
                    type = 9;
                }
                else if (mask == 13) {
                    type = 8;
                }
                else if (mask == 15) {
                    type = 12;
                }
                if (type != -1) {
                    roomTileTypes[y * gridCellsW + x] = type;
                }
            }
        }
        repaintAndYield();
        for (int y = 0; y < gridCellsH; ++y) {
            for (int x = 0; x < gridCellsW; ++x) {
                if (roomTileTypes[y * gridCellsW + x] == -1) {
                    roomTileTypes[y * gridCellsW + x] = 13;
                }
            }
        }
        int max = 0;
        for (int i = 0; i < 14; ++i) {
            if (tileCounts[i] > max) {
                max = tileCounts[i];
            }
        }
        maxVariantCount = max;
        final int[] fillDest = new int[pathCols * pathRows];
        for (int i = 0; i < pathCols * pathRows; ++i) {
            fillDest[i] = -1;
        }
        final int[] emptyCells = new int[pathCols * pathRows];
        for (int y = 0; y < gridCellsH; ++y) {
            for (int x = 0; x < gridCellsW; ++x) {
                if (roomTileTypes[y * gridCellsW + x] == 13) {
                    for (int dy = 0; dy < 1; ++dy) {
                        for (int dx = 0; dx < 1; ++dx) {
                            if (y + dy < pathRows && x + dx < pathCols) {
                                emptyCells[(y + dy) * pathCols + x + dx] = 1;
                            }
                        }
                    }
                }
            }
        }
        final int[] candidates = new int[maxVariantCount];
        final int[] candidateVariants = new int[maxVariantCount];
        // pick matching door variants for the rooms at each pair of exits
        for (int from = 0; from < 4; ++from) {
            if (exitEnabled[from]) {
                int to = from;
                do {
                    ++to;
                    to &= 0x3;
                } while (!exitEnabled[to]);
                final int fromCell = exitCornerToCell(from, exitCellX[from], exitCellY[from], true);
                final int fromX = fromCell >> 16 & 0xFFFF;
                final int fromY = fromCell & 0xFFFF;
                final int toCell = exitCornerToCell(to, exitCellX[to], exitCellY[to], false);
                final int toX = toCell >> 16 & 0xFFFF;
                final int toY = toCell & 0xFFFF;
                final int fromType = roomTileTypes[fromY * gridCellsW + fromX];
                final int fromVariants = tileCounts[fromType];
                final int toType = roomTileTypes[toY * gridCellsW + toX];
                final int toVariants = tileCounts[toType];
                int fromTurn;
                if (fromType >= 8 && fromType <= 11) {
                    fromTurn = 1;
                }
                else if (fromType >= 0 && fromType <= 3) {
                    fromTurn = 2;
                }
                else {
                    fromTurn = 3;
                }
                final int fromSide = from + fromTurn & 0x3;
                int toTurn;
                if (toType >= 8 && toType <= 11) {
                    toTurn = 1;
                }
                else if (toType >= 0 && toType <= 3) {
                    toTurn = 2;
                }
                else {
                    toTurn = 3;
                }
                final int toSide = to - toTurn & 0x3;
                // Collects the distinct passage values on which some variant at each end agrees.
                int found = 0;
                for (int i = 0; i < fromVariants; ++i) {
                    final int fromIndex = tileOffsets[fromType] + i;
                    final int passage = cellPassageTypes[fromIndex * 4 + fromSide];
                    for (int j = 0; j < toVariants; ++j) {
                        final int toIndex = tileOffsets[toType] + j;
                        if (passage == cellPassageTypes[toIndex * 4 + toSide]) {
                            boolean known = false;
                            for (int k = 0; k < found; ++k) {
                                if (candidates[k] == passage) {
                                    known = true;
                                    break;
                                }
                            }
                            if (!known) {
                                candidates[found] = passage;
                                ++found;
                            }
                        }
                    }
                }
                // When no passage fits both ends, the rest of the layout is left unset, and the
                // loader skips chunks without a variant. The two yields left are made here, keeping
                // the count in line with repaintTarget.
                if (found == 0) {
                    repaintAndYield();
                    repaintAndYield();
                    return;
                }
                // One shared value is chosen, then the candidate arrays are reused for the variant
                // indices of each end.
                final int passage = candidates[randomNext() % found];
                int fromCount = 0;
                for (int i = 0; i < fromVariants; ++i) {
                    final int fromIndex = tileOffsets[fromType] + i;
                    if (cellPassageTypes[fromIndex * 4 + fromSide] == passage) {
                        candidates[fromCount] = i;
                        ++fromCount;
                    }
                }
                roomTileVariants[fromY * gridCellsW + fromX] = (byte)candidates[randomNext() % fromCount];
                int toCount = 0;
                for (int i = 0; i < toVariants; ++i) {
                    final int toIndex = tileOffsets[toType] + i;
                    if (cellPassageTypes[toIndex * 4 + toSide] == passage) {
                        candidates[toCount] = i;
                        ++toCount;
                    }
                }
                roomTileVariants[toY * gridCellsW + toX] = (byte)candidates[randomNext() % toCount];
                // The off-path region beside each exit corner takes the chosen passage value: the
                // region clockwise of the start corner and anticlockwise of the end corner.
                floodFillFlag = 0;
                floodFillValue = passage;
                floodFillSource = pathGrid;
                floodFillDest = fillDest;
                floodFillWidth = pathCols;
                floodFillHeight = pathRows;
                final int fromDelta = directionDelta(from + 1 & 0x3);
                final int fromSideX = (fromDelta >> 16 & 0xFFFF) - 1;
                final int fromSideY = (fromDelta & 0xFFFF) - 1;
                if (fillDest[(exitCellY[from] + fromSideY) * pathCols + (exitCellX[from] + fromSideX)] == -1) {
                    floodFill(exitCellX[from] + fromSideX, exitCellY[from] + fromSideY);
                }
                final int toDelta = directionDelta(to - 1 & 0x3);
                final int toSideX = (toDelta >> 16 & 0xFFFF) - 1;
                final int toSideY = (toDelta & 0xFFFF) - 1;
                if (fillDest[(exitCellY[to] + toSideY) * pathCols + (exitCellX[to] + toSideX)] == -1) {
                    floodFill(exitCellX[to] + toSideX, exitCellY[to] + toSideY);
                }
            }
        }
        repaintAndYield();
        // distinct passage types of the empty room type
        final int emptyVariants = tileCounts[13];
        int passageCount = 0;
        // Each distinct passage of the empty type is remembered with the first variant listing it
        // on any side.
        for (int variant = 0; variant < emptyVariants; ++variant) {
            final int cell = tileOffsets[13] + variant;
            for (int side = 0; side < 4; ++side) {
                final int passage = cellPassageTypes[cell * 4 + side];
                boolean isNew = true;
                for (int k = 0; k < passageCount; ++k) {
                    if (candidates[k] == passage) {
                        isNew = false;
                        break;
                    }
                }
                if (isNew) {
                    candidates[passageCount] = passage;
                    candidateVariants[passageCount] = variant;
                    ++passageCount;
                }
            }
        }
        // Off-path regions not reached from an exit get a random passage of the empty type.
        for (int y = 0; y < pathRows; ++y) {
            for (int x = 0; x < pathCols; ++x) {
                if (pathGrid[y * pathCols + x] == 0 && fillDest[y * pathCols + x] == -1) {
                    floodFillFlag = 0;
                    floodFillValue = candidates[randomNext() % passageCount];
                    floodFillSource = pathGrid;
                    floodFillDest = fillDest;
                    floodFillWidth = pathCols;
                    floodFillHeight = pathRows;
                    floodFill(x, y);
                }
            }
        }
        // A cell whose four corners all carry the same filled passage is fully off-path, so it is
        // type 13 and takes the empty variant found for that passage.
        for (int y = 0; y < pathRows - 1; ++y) {
            for (int x = 0; x < pathCols - 1; ++x) {
                final int passage;
                if ((passage = fillDest[y * pathCols + x]) != -1) {
                    boolean uniform = true;
                    for (int dy = 0; dy < 2; ++dy) {
                        for (int dx = 0; dx < 2; ++dx) {
                            if (fillDest[(y + dy) * pathCols + (x + dx)] != passage) {
                                uniform = false;
                                break;
                            }
                        }
                    }
                    if (uniform) {
                        int variant = 0;
                        for (int k = 0; k < passageCount; ++k) {
                            if (candidates[k] == passage) {
                                variant = candidateVariants[k];
                                break;
                            }
                        }
                        roomTileVariants[y * gridCellsW + x] = (byte)variant;
                    }
                }
            }
        }
        repaintAndYield();
        // repeatedly set the unset neighbour with the fewest fitting variants
        final int[] matches = new int[256];
        final int[] cellMatches = new int[256];
        final int[] bestMatches = new int[256];
        boolean changed = true;
        while (changed) {
            changed = false;
            int bestX = -1;
            int bestY = -1;
            int bestCount = 999999;
            for (int y = 0; y < gridCellsH; ++y) {
                for (int x = 0; x < gridCellsW; ++x) {
                    final int type = roomTileTypes[y * gridCellsW + x];
                    final byte variant;
                    if ((variant = roomTileVariants[y * gridCellsW + x]) != -1 && type != -1) {
                        final int cell = tileOffsets[type] + variant;
                        int cellCount = 999999;
                        int cellX = -1;
                        int cellY = -1;
                        for (int side = 0; side < 4; ++side) {
                            final int passage = cellPassageTypes[cell * 4 + side];
                            final int delta = directionDelta(side);
                            final int offsetX = (delta >> 16 & 0xFF) - 1;
                            final int offsetY = (delta & 0xFF) - 1;
                            final int neighbourX = x + offsetX;
                            final int neighbourY = y + offsetY;
                            int count = 0;
                            if (neighbourX >= 0 && neighbourY >= 0 && neighbourX < gridCellsW && neighbourY < gridCellsH) {
                                final int neighbourType = roomTileTypes[neighbourY * gridCellsW + neighbourX];
                                final byte neighbourVariant;
                                if ((neighbourVariant = roomTileVariants[neighbourY * gridCellsW + neighbourX]) == -1 && neighbourType != -1) {
                                    final int variants = tileCounts[neighbourType];
                                    for (int k = 0; k < variants; ++k) {
                                        final int neighbourCell = tileOffsets[neighbourType] + k;
                                        // The neighbour is checked on its side opposite the set
                                        // cell's side, at side + 2.
                                        if (passage == cellPassageTypes[neighbourCell * 4 + (side + 2 & 0x3)]) {
                                            matches[count] = k;
                                            ++count;
                                        }
                                    }
                                }
                            }
                            if (count < cellCount && count > 0) {
                                changed = true;
                                cellCount = count;
                                cellX = neighbourX;
                                cellY = neighbourY;
                                System.arraycopy(matches, 0, cellMatches, 0, count);
                            }
                        }
                        if (cellCount < bestCount) {
                            bestCount = cellCount;
                            bestX = cellX;
                            bestY = cellY;
                            System.arraycopy(cellMatches, 0, bestMatches, 0, bestCount);
                        }
                    }
                }
            }
            if (changed) {
                roomTileVariants[bestY * gridCellsW + bestX] = (byte)bestMatches[randomNext() % bestCount];
            }
        }
    }
    
    /**
     * Opens a paged dialog over the map in mode 2. An icon narrows the text by its width plus 2
     * pixels, and a given actor is paused until the last page is closed.
     */
    static final void showDialog(final int text, final int icon, final ScriptReader actor) {
        setMode(2);
        dialogIcon = icon;
        dialogMessage = GameResources.readString(text);
        dialogTextX = 5;
        dialogTextWidth = displayWidth - 10;
        if (dialogIcon != -1) {
            final int iconWidth = GameResources.loadImage(dialogIcon).getWidth() + 2;
            dialogTextWidth -= iconWidth;
            dialogTextX += iconWidth;
        }
        GameResources.pageCount = 0;
        // The first pass only counts pages: pageCount ends at the page total used as dialogLength.
        GameResources.wrapText(dialogTextWidth, 46, 999, dialogMessage);
        dialogLength = GameResources.pageCount;
        dialogIndex = 0;
        // The shown page is wrapped again from page 0, to the same width as the counting pass.
        dialogText = GameResources.wrapText(dialogTextWidth, 46, 0, dialogMessage);
        dialogActorRef = actor;
        if (dialogActorRef != null) {
            dialogActorRef.paused = true;
            dialogDone = false;
            return;
        }
        dialogDone = true;
    }
    
    /**
     * Reads every map header to build the minimap, and finds the bounding box of the maps in the
     * given group. Headers that can't be opened are skipped; a read failure leaves zeros for the
     * fields not yet read.
     */
    static void loadMapList(final int variant) {
        mapCount = GameResources.getMaxDataIndex(6);
        minimapX = new int[mapCount];
        minimapY = new int[mapCount];
        minimapW = new int[mapCount];
        minimapH = new int[mapCount];
        minimapLinks = new int[mapCount * 4];
        minimapVariants = new int[mapCount];
        minimapMinX = 9999;
        minimapMinY = 9999;
        minimapMaxX = 0;
        minimapMaxY = 0;
        for (int i = 0; i < mapCount; ++i) {
            try {
                final DataInputStream stream;
                if ((stream = GameResources.openEntry(i, 6)) == null) {
                    continue;
                }
                minimapX[i] = stream.readUnsignedByte();
                minimapY[i] = stream.readUnsignedByte();
                minimapW[i] = stream.readUnsignedByte();
                minimapH[i] = stream.readUnsignedByte();
                minimapVariants[i] = stream.readUnsignedByte();
                // The music byte and the three entry ids are skipped; only each exit's target map
                // is kept, as a link.
                stream.readUnsignedByte();
                stream.readUnsignedShort();
                stream.readUnsignedShort();
                stream.readUnsignedShort();
                for (int j = 0; j < 4; ++j) {
                    final int link = stream.readUnsignedShort();
                    stream.readUnsignedByte();
                    stream.readUnsignedByte();
                    stream.readUnsignedByte();
                    minimapLinks[i * 4 + j] = link;
                }
                stream.close();
            }
            catch (IOException ex) {}
            // The box uses the header's origin and size, in chunks.
            if (minimapVariants[i] == variant) {
                if (minimapX[i] < minimapMinX) {
                    minimapMinX = minimapX[i];
                }
                if (minimapY[i] < minimapMinY) {
                    minimapMinY = minimapY[i];
                }
                if (minimapX[i] + minimapW[i] > minimapMaxX) {
                    minimapMaxX = minimapX[i] + minimapW[i];
                }
                if (minimapY[i] + minimapH[i] > minimapMaxY) {
                    minimapMaxY = minimapY[i] + minimapH[i];
                }
            }
        }
        minimapReady = true;
    }
    
    static void clearMapList() {
        minimapX = null;
        minimapY = null;
        minimapW = null;
        minimapH = null;
        minimapLinks = null;
        minimapVariants = null;
        minimapReady = false;
    }
    
    /**
     * Draws the rooms of one group, scaled into the given rectangle in 16.16 fixed point, with a
     * marker at the player's chunk in the current map. Unless plain is set, it also draws a frame,
     * pulsing boxes around active quest areas, and the label.
     */
    static void drawMinimap(final Graphics graphics, final int variant, final boolean plain, final int currentMapId, final int x, final int y, final int left, final int top, final int width, final int height) {
        if (!plain) {
            OptionList.drawFrame(graphics, 1, 1, GameCanvas.screenWidth - 3, GameCanvas.screenHeight - 3);
        }
        // The scale is pixels per chunk: 156 pixels over a width of 12 chunks gives 13.0.
        int scaleX = GameResources.BATTLE_fixedDiv(width << 16, minimapMaxX - minimapMinX << 16);
        int scaleY = GameResources.BATTLE_fixedDiv(height << 16, minimapMaxY - minimapMinY << 16);
        // keep the aspect ratio by using the smaller scale for both axes
        if (scaleX < scaleY) {
            scaleY = scaleX;
        }
        if (scaleY < scaleX) {
            scaleX = scaleY;
        }
        graphics.setColor(0, 255, 255);
        if (!plain) {
            for (int i = 0; i < 16; ++i) {
                if (GameResources.PL_QUESTS[i] != -1 && GameResources.questArea[i] == mapVariant) {
                    int pulse;
                    // The box grows by 0, 1, 2, 1 pixels, each step lasting two frames.
                    if ((pulse = GameCanvas.frameCounter / 2 & 0x3) > 2) {
                        pulse = 4 - pulse;
                    }
                    graphics.drawRect(left + (GameResources.BATTLE_fixedMul(GameResources.questAreaX1[i] - minimapMinX << 16, scaleX) >> 16) - pulse,
                            top + (GameResources.BATTLE_fixedMul(GameResources.questAreaY1[i] - minimapMinY << 16, scaleY) >> 16) - pulse,
                            (GameResources.BATTLE_fixedMul(GameResources.questAreaX2[i] - GameResources.questAreaX1[i] << 16, scaleX) >> 16) + pulse * 2,
                            (GameResources.BATTLE_fixedMul(GameResources.questAreaY2[i] - GameResources.questAreaY1[i] << 16, scaleY) >> 16) + pulse * 2);
                }
            }
        }
        int markerX = -1;
        int markerY = -1;
        for (int j = 0; j < mapCount; ++j) {
            if (minimapVariants[j] == variant) {
                final int roomX = GameResources.BATTLE_fixedMul(minimapX[j] - minimapMinX << 16, scaleX) >> 16;
                final int roomY = GameResources.BATTLE_fixedMul(minimapY[j] - minimapMinY << 16, scaleY) >> 16;
                graphics.setColor(255, 255, 255);
                graphics.drawRect(left + roomX, top + roomY, GameResources.BATTLE_fixedMul(minimapW[j] << 16, scaleX) >> 16, GameResources.BATTLE_fixedMul(minimapH[j] << 16, scaleY) >> 16);
                if (currentMapId == j) {
                    // Pixel positions divided by 96 give the chunk within the room: playerX 250
                    // gives chunk 2, placed 2 times the scale from the room's left edge.
                    markerX = left + roomX + (GameResources.BATTLE_fixedMul(x / 96 << 16, scaleX) >> 16);
                    markerY = top + roomY + (GameResources.BATTLE_fixedMul(y / 96 << 16, scaleY) >> 16);
                }
            }
        }
        if (markerX >= 0) {
            graphics.setColor(255, 0, 255);
            graphics.fillRect(markerX, markerY, 4, 4);
        }
        if (!plain) {
            final Image image = GameResources.loadImage(1589);
            final String s = GameResources.wrapText(999, 999, 0, minimapLabel);
            graphics.drawImage(image, InputCanvas.alignRight ? (GameCanvas.screenWidth - image.getWidth() - 6) : 6, GameCanvas.screenHeight - 18 - 3, 0);
            GameResources.drawText(graphics, InputCanvas.alignRight ? (GameCanvas.screenWidth - image.getWidth() - 5) : 7, GameCanvas.screenHeight - 18, s);
        }
    }
}
