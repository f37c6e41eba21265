import javax.microedition.lcdui.Graphics;

/**
 * Drives the scenes: a requested scene is switched to at the start of the next update, then
 * updated and painted every frame. It also fills the shared spell for the battle and the menus.
 */
final class BattleScene {
    static int pendingScene;
    static int scene;
    static int battleKind;
    static int encounterKind;
    static int[] enemyTypeIds;
    static int[] enemyLevels;
    static int drainAmount;
    static boolean messageShown;
    static int[] actorSprites = new int[5];
    static String heroName1;
    static String heroName2;
    static String hpLabel;

    static Warrior[] stats;
    static Spell spell;
    static int[] targets = new int[1];
    static int[] x = new int[1];
    static int[] y = new int[2];

    // Scenes
    static final int SCENE_BATTLE = 1;
    static final int SCENE_MAP = 2;
    static final int SCENE_TITLE = 4;
    static final int SCENE_MENU = 5;
    static final int SCENE_GAME_OVER = 6;

    // Scripts the scenes start
    static final int SCRIPT_TITLE = 3;
    static final int SCRIPT_GAME_OVER = 4;
    static final int SCRIPT_MENU = 5;
    static final int SCRIPT_SHOP = 6;
    static final int SCRIPT_BATTLE_MENU = 7;
    static final int SCRIPT_HIT = 8;

    // Texts the scenes draw
    static final int TEXT_TITLE = 650;
    static final int TEXT_HERO1 = 651;
    static final int TEXT_HERO2 = 652;
    static final int TEXT_LEVEL = 653;
    static final int TEXT_LOSES = 654;
    static final int TEXT_HP = 655;
    static final int TEXT_MISSED = 656;
    static final int TEXT_GAINS = 657;
    static final int TEXT_ASLEEP = 658;
    static final int TEXT_RESISTS = 659;
    static final int TEXT_DRAINS = 660;
    static final int TEXT_NO_WAY = 662;
    static final int TEXT_STIRRED = 663;
    static final int TEXT_NO_MP = 664;
    static final int TEXT_FALLS = 665;
    static final int TEXT_HELD = 666;
    static final int TEXT_CURED = 667;
    static final int TEXT_SAVED = 668;
    static final int TEXT_NO_SERVER = 669;
    static final int TEXT_MP = 671;

    // The battle: whose turn, what the heroes chose, what is shown
    static final int PHASE_TURN = 0;      // the next combatant's turn begins
    static final int PHASE_CHOOSE = 1;    // a hero's lists wait for the player
    static final int PHASE_EFFECT = 2;    // an action's animation runs
    static final int PHASE_SHOW = 3;      // its message stays a moment
    static final int PHASE_OVER = 4;      // the outcome is decided
    static int phase;
    static int actor;
    static int command;
    static int timer;
    static boolean acted;
    static ScriptReader effect;
    static String message;
    static int[] enemyIds = new int[5];
    static int[] enemyNames = new int[5];
    static int[][] enemyRewards = new int[5][];   // exp, gold, drops as item and chance, -1 ends
    static int[][] enemySpells = new int[5][];
    static boolean shopping;
    static boolean turnStarted;
    static int target;
    static int[] listKinds = new int[6];
    static String[] serverPacks;

    // Battle images: each hero's, and the one after it when the hero is down
    static final int IMAGE_HERO = 1600;

    /*
     * Script operations. A block is op, a, b, c; w is the 16-bit (b << 8) | (c & 255). An
     * operation with more words reads them from the blocks after it, two to a block, and skips
     * those blocks. Jump targets are block numbers. Variables are GameResources.SCRIPT_VARS.
     */
    static final int OP_END = 0;          // end the script
    static final int OP_WAIT = 1;         // wait w frames
    static final int OP_JUMP = 2;         // go on at block w
    static final int OP_CALL = 3;         // go on at block w; RET comes back
    static final int OP_RET = 4;
    static final int OP_FAST = 5;         // a = 1: run the following blocks in one frame, 0: one block a frame
    static final int OP_RUN = 6;          // start script w
    static final int OP_RUN_WAIT = 7;     // start script w and wait for its end
    static final int OP_SET = 8;          // variable a = w
    static final int OP_ADD = 9;          // variable a += w
    static final int OP_IF_VAR = 10;      // variable a == w: go on at word 1
    static final int OP_IF_FLAG = 11;     // story flag bit a of group w set: go on at word 1
    static final int OP_SET_FLAG = 12;    // set story flag bit a of group w
    static final int OP_IF_SAVE = 13;     // a saved game exists: go on at w
    static final int OP_IF_PACK = 14;     // expansion a installed: go on at w
    static final int OP_IF_ITEM = 15;     // at least a of item w: go on at word 1
    static final int OP_IF_GOLD = 16;     // gold >= w: go on at word 1
    static final int OP_IF_SOUND = 17;    // sound on: go on at w
    static final int OP_LIST = 18;        // list a at x w, y, width, height, columns (words 1-4)
    static final int OP_LIST_SET = 19;    // list a: setting w (LIST_*) = word 1
    static final int OP_ROW = 20;         // list a: row with text w, script word 1, result word 2
    static final int OP_ROW_FOCUS = 21;   // as ROW, plus script word 3 run on focus and argument word 4
    static final int OP_ICON = 22;        // list a: the last row shows image w
    static final int OP_RETEXT = 23;      // list a: the chosen row shows text w
    static final int OP_SHOW = 24;        // show list a
    static final int OP_HIDE = 25;        // hide list a
    static final int OP_DROP = 26;        // remove list a
    static final int OP_ACTIVE = 27;      // list a takes the keys
    static final int OP_RESIZE = 28;      // list a grows to width w, height word 1 at speed word 2; wait for it
    static final int OP_POPUP = 29;       // list a shows text w in a popup, word 1 = 1: scrolling by itself
    static final int OP_SOFT_TEXT = 30;   // soft key label w (a = 0 right, 1 left)
    static final int OP_SOFT_KEY = 31;    // soft key a (0 left, 1 right) runs script w
    static final int OP_SCENE = 32;       // switch to scene a
    static final int OP_SCENE_MODE = 33;  // how the map is entered next: a
    static final int OP_MUSIC = 34;       // play sound w, a = 1 looping
    static final int OP_MUSIC_STOP = 35;
    static final int OP_SOUND = 36;       // play sound w once
    static final int OP_NEW_GAME = 37;    // start a new game on the start map
    static final int OP_CONTINUE = 38;    // load the saved game and its map
    static final int OP_SOUND_SWITCH = 39; // turn sound on or off and keep the setting
    static final int OP_QUIT = 40;        // end the program after w frames
    static final int OP_ACTOR = 41;       // wait on the map until the player touches (a = 0) or talks to (a = 1) this actor
    static final int OP_DIALOG = 42;      // map dialog with text w and image word 1 (-1 none) once no other is open; wait until it closes
    static final int OP_MAP_MODE = 43;    // map mode a
    static final int OP_WARP = 44;        // travel to the town or the return spot the map holds
    static final int OP_DOOR = 45;        // leave for map w, arriving at side a
    static final int OP_GIVE = 46;        // a of item w into the bag
    static final int OP_TAKE = 47;        // a of item w out of the bag
    static final int OP_GOLD = 48;        // gold += w
    static final int OP_QUEST = 49;       // take quest w
    static final int OP_QUEST_RANDOM = 50; // take quest w with a random count
    static final int OP_QUEST_HUNT = 51;  // take quest w against an enemy of area a
    static final int OP_IF_QUEST = 52;    // quest w taken: go on at word 1
    static final int OP_IF_REPORT = 53;   // quest w done and reported here: go on at word 1
    static final int OP_SHOP = 54;        // open the shop; go on after it closes
    static final int OP_LEARN = 55;       // hero a learns spell w from level word 1
    static final int OP_FILL = 56;        // list a: rows of kind w (FILL_*)
    static final int OP_HERO = 57;        // the hero the menu works on: a, or the chosen row if a is -1
    static final int OP_USE_ITEM = 58;    // the item in variable VAR_ITEM on the chosen hero
    static final int OP_EQUIP = 59;       // put on or take off the chosen item
    static final int OP_IF_KIND = 60;     // the spell in VAR_SPELL has effect kind w: go on at word 1
    static final int OP_CAST = 61;        // cast the spell in VAR_SPELL on the chosen hero, or to the chosen town
    static final int OP_INFO = 62;        // the info box tells of the row under list a's cursor; a = -1: shows text w
    static final int OP_SAVE = 63;        // save the game
    static final int OP_TO_MAP = 64;      // leave the menu for the map
    static final int OP_BUY = 65;         // buy the chosen item
    static final int OP_SELL = 66;        // sell the chosen item
    static final int OP_COMMAND = 67;     // battle command a for the hero whose turn it is
    static final int OP_TARGET = 68;      // the chosen row is the command's target
    static final int OP_OBJ = 69;         // variable a = new battle object of image or animation w, placement word 1, type word 2
    static final int OP_OBJ_MOVE = 70;    // object in variable a moves point word 2 to placement w at speed word 1
    static final int OP_OBJ_WAIT_MOVE = 71; // wait until the object in variable a stops
    static final int OP_OBJ_WAIT_ANIM = 72; // wait until the animation of the object in variable a ends
    static final int OP_OBJ_PLAY = 73;    // the animation of the object in variable a: w = 0 stop, 1 once, 2 loop
    static final int OP_OBJ_COLOR = 74;   // colour w of the beam in variable a = words 1-3
    static final int OP_OBJ_FLASH = 75;   // the lightning in variable a: w bolts, jitter word 1
    static final int OP_OBJ_REMOVE = 76;  // remove the object in variable a
    static final int OP_EMITTER = 77;     // particles of the next emitter: amount w, life word 1, colour words 2-4 (red, green, blue)
    static final int OP_SHAKE = 78;       // the target of the action shakes
    static final int OP_IF_PACKS = 79;    // list a: the packs on the server; none reached: go on at w
    static final int OP_PACK_GET = 80;    // download the chosen pack and keep it
    static final int OP_PACK_REMOVE = 81; // remove the chosen installed pack
    static final int OP_KEEP = 82;        // variable a = the result of the row chosen last
    static final int OP_ROW_ITEM = 83;    // list a: row naming item w, script word 1, script word 2 run on focus
    static final int OP_QUEST_PICK = 84;  // the chosen quest becomes the active one
    static final int OP_BEAM = 85;        // the beam in variable a: outer width w, inner word 1, shrinking by word 2

    // Variables the menus use
    static final int VAR_CHOSEN = 100;    // the result of the row chosen last (OptionList.select)
    static final int VAR_ITEM = 101;
    static final int VAR_SPELL = 102;
    static final int VAR_NEXT = 103;      // the script the rows of OP_FILL run when chosen
    static final int VAR_FOCUS = 105;     // the script they run when the cursor reaches them

    // Kinds of OP_FILL
    static final int FILL_ITEMS = 0;
    static final int FILL_EQUIP = 1;
    static final int FILL_SPELLS = 2;
    static final int FILL_QUESTS = 3;
    static final int FILL_SELL = 4;
    static final int FILL_INSTALLED = 5;
    static final int FILL_TARGETS = 6;
    static final int FILL_HEROES = 7;

    // Settings of OP_LIST_SET
    static final int LIST_STYLE = 0;
    static final int LIST_BACK = 1;       // OptionList.backAction
    static final int LIST_WRAP = 2;
    static final int LIST_HEADER = 3;     // headerText from text word 1

    static void setPendingScene(int next) {
        pendingScene = next;
    }

    static void runScene(boolean update, Graphics g) {
        if (update) {
            if (pendingScene != 0) {
                // The request is cleared first: entering a map may request the game-over scene
                scene = pendingScene;
                pendingScene = 0;
                startScene();
            }
            // A scene requested while setting this one up (the game over after a lost battle) is
            // not overridden by the map's own requests
            if (scene == SCENE_MAP && pendingScene == 0) {
                GameMap.tick();
            } else if (scene == SCENE_BATTLE) {
                updateBattle();
            }
            GameResources.goldBox_update();
            GameResources.infoBox_update();
            return;
        }
        if (scene == SCENE_MAP) {
            GameMap.paint(g);
            return;
        }
        GameCanvas.fillScreen(g, 0, 0, 0);
        if (scene == SCENE_TITLE) {
            g.drawImage(GameResources.loadImage(1455), GameCanvas.centerX, 40, Graphics.HCENTER | Graphics.TOP);
            String title = GameResources.readString(TEXT_TITLE);
            // Centred by moving left half the measured width.
            GameResources.drawText(g, GameCanvas.centerX - (GameResources.measureText(title) >> 1), 110, title);
        } else if (scene == SCENE_BATTLE) {
            paintBattle(g);
        }
        GameCanvas.drawEntities(g);
        GameResources.goldBox_draw(g);
        GameResources.infoBox_draw(g);
    }

    // Sets up the scene just switched to
    private static void startScene() {
        // Every list and battle object from the last scene goes, whatever scene comes next.
        for (int i = 0; i < GameCanvas.entities.length; i++) {
            GameCanvas.entities[i] = null;
        }
        GameCanvas.activeIndex = 0;
        GameResources.BATTLE_removeAllBatObjs();
        GameResources.goldBoxVisible = false;
        GameResources.infoBoxVisible = false;
        if (scene == SCENE_MAP) {
            GameMap.enterMap();
            return;
        }
        // The map keeps its own soft key texts and menus; only the other scenes clear them.
        InputCanvas.clearText();
        InputCanvas.clearMenu();
        if (scene == SCENE_TITLE) {
            playMusic(5);
            GameResources.addEffect(SCRIPT_TITLE);
        } else if (scene == SCENE_MENU) {
            GameResources.gameMode = 0;
            GameResources.goldBox_init(165, 284, 70, 18);
            GameResources.infoBox_init(5, 246, 230, 34);
            GameResources.goldBoxVisible = true;
            GameResources.infoBoxVisible = true;
            GameResources.addEffect(shopping ? SCRIPT_SHOP : SCRIPT_MENU);
        } else if (scene == SCENE_BATTLE) {
            startBattle();
        } else if (scene == SCENE_GAME_OVER) {
            GameCanvas.sound.stop();
            GameResources.addEffect(SCRIPT_GAME_OVER);
        }
    }

    private static void playMusic(int id) {
        // The track is restarted only when it changes, so returning to the title keeps its music
        // going.
        if (GameCanvas.sound.currentSound != id) {
            GameCanvas.sound.stop();
            GameCanvas.sound.play(id, true);
        }
    }

    // The n-th word after the block being run
    private static int word(ScriptReader reader, int n) {
        // Extra words start right after this block's four bytes, two per block. Word 0 is bytes
        // 4-5 past dataPos and word 3 is bytes 10-11. The high byte keeps its sign and the low
        // byte is masked, so 0xFF,0x10 reads as -240.
        int at = reader.dataPos + 4 + n * 2;
        return reader.scriptData[at] << 8 | reader.scriptData[at + 1] & 255;
    }

    // Skips the blocks that hold an operation's extra words
    private static void skipWords(ScriptReader reader, int words) {
        // Rounds up to whole blocks: 1 word skips 1 block, 2 skip 1, 3 skip 2, 4 skip 2.
        // Operations reading from word(...) must skip exactly this many, or the next extra words
        // run as operations.
        reader.blockIndex += (words + 1) >> 1;
    }

    private static void jump(ScriptReader reader, int block) {
        // Set one short because the reader moves one block on after each step. CALL/RET and
        // OP_DIALOG's retry rely on this too.
        reader.blockIndex = block - 1;
    }

    // A conditional jump: to the block in the next word when the condition holds, else past that word
    private static void branch(ScriptReader reader, boolean condition) {
        // The target block is the word after this block. Without a jump that word's block is
        // skipped, so the script goes on at the block after it.
        if (condition) {
            jump(reader, word(reader, 0));
        } else {
            skipWords(reader, 1);
        }
    }

    static void executeStep(ScriptReader reader, int op, int a, int b, int c) {
        int w = b << 8 | c & 255;
        int[] vars = GameResources.SCRIPT_VARS;
        // Null when a is not an entity slot. The list operations below need a to name an existing
        // list; only OP_INFO checks for null.
        OptionList list = a >= 0 && a < GameCanvas.entities.length ? GameCanvas.entities[a] : null;
        switch (op) {
            case OP_END:
                reader.finished = true;
                break;
            case OP_WAIT:
                reader.delayCount = w;
                break;
            case OP_JUMP:
                jump(reader, w);
                break;
            case OP_CALL: {
                int depth = 1;
                // Slot 0 never holds a return address and a zero entry marks a free slot. A call
                // therefore takes the first zero slot from 1 upward, with no bound on the depth.
                while (reader.stateStack[depth] != 0) {
                    depth++;
                }
                // The block after the CALL is stored. It is at least 1, so it can never be
                // mistaken for a free slot.
                reader.stateStack[depth] = reader.blockIndex + 1;
                jump(reader, w);
                break;
            }
            case OP_RET: {
                // Returns to the most recent call by scanning down from the top for the highest
                // non-zero slot.
                int depth = reader.stateStack.length - 1;
                while (depth > 0 && reader.stateStack[depth] == 0) {
                    depth--;
                }
                // RET with no call pending ends the script, the same as OP_END.
                if (depth == 0) {
                    reader.finished = true;
                    break;
                }
                // Minus one for the same reason as jump(); the slot is cleared so the next RET
                // finds the call below it.
                reader.blockIndex = reader.stateStack[depth] - 1;
                reader.stateStack[depth] = 0;
                break;
            }
            case OP_FAST:
                reader.looping = a == 1;
                break;
            case OP_RUN:
                GameResources.addEffect(w);
                break;
            case OP_RUN_WAIT:
                reader.child = GameResources.effects[GameResources.addEffect(w)];
                reader.paused = true;
                break;
            case OP_SET:
                vars[a] = w;
                break;
            case OP_ADD:
                vars[a] += w;
                break;
            case OP_IF_VAR:
                branch(reader, vars[a] == w);
                break;
            case OP_IF_FLAG:
                branch(reader, GameResources.GAMEVARS_getFlag(w, a));
                break;
            case OP_SET_FLAG:
                GameResources.GAMEVARS_setFlag(w, a);
                break;
            case OP_IF_SAVE:
                GameResources.loadGame(true);
                if (GameResources.saveExists) {
                    jump(reader, w);
                }
                break;
            case OP_IF_PACK:
                if (GameResources.hasExpansion(a)) {
                    jump(reader, w);
                }
                break;
            case OP_IF_ITEM: {
                int index = GameResources.PL_getItem(w);
                branch(reader, index != -1 && GameResources.all_items_amount[index] >= a);
                break;
            }
            case OP_IF_GOLD:
                branch(reader, GameResources.gold[0] >= w);
                break;
            case OP_IF_SOUND:
                if (SoundPlayer.enabled) {
                    jump(reader, w);
                }
                break;
            case OP_LIST:
                GameCanvas.entities[a] = new OptionList(w, word(reader, 0), word(reader, 1), word(reader, 2), word(reader, 3));
                // -1 marks rows made by script, so OP_INFO shows their text instead of an item,
                // spell or quest.
                listKinds[a] = -1;
                skipWords(reader, 4);
                break;
            case OP_LIST_SET:
                setList(list, w, word(reader, 0));
                skipWords(reader, 1);
                break;
            case OP_ROW:
                list.addEntry(w, word(reader, 0), 1, word(reader, 1), true);
                skipWords(reader, 2);
                break;
            case OP_ROW_FOCUS:
                list.addEntryWithAction(w, word(reader, 0), 1, word(reader, 1), true, word(reader, 2), word(reader, 3));
                skipWords(reader, 4);
                break;
            case OP_ICON:
                list.setIcon(w);
                break;
            case OP_RETEXT:
                list.items[list.selected] = GameResources.wrapText(900, 900, 0, GameResources.readString(w));
                break;
            case OP_SHOW:
                list.show();
                break;
            case OP_HIDE:
                list.hide();
                break;
            case OP_DROP:
                GameCanvas.entities[a] = null;
                break;
            case OP_ACTIVE:
                GameCanvas.activeIndex = a;
                break;
            case OP_RESIZE:
                list.setTarget(w, word(reader, 0), word(reader, 1));
                // The script waits only while the list is still changing size. A list already at
                // its target size lets the script go on at once.
                if (list.isAnimating()) {
                    list.attachAnimator(reader);
                }
                skipWords(reader, 2);
                break;
            case OP_POPUP:
                list.openPopup(w, word(reader, 0) == 1);
                skipWords(reader, 1);
                break;
            case OP_SOFT_TEXT:
                InputCanvas.setText(w, a);
                break;
            case OP_SOFT_KEY:
                InputCanvas.setMenu(w, a);
                break;
            case OP_SCENE:
                setPendingScene(a);
                break;
            case OP_SCENE_MODE:
                GameResources.sceneMode = a;
                break;
            case OP_MUSIC:
                GameCanvas.sound.stop();
                GameCanvas.sound.play(w, a == 1);
                break;
            case OP_MUSIC_STOP:
                GameCanvas.sound.stop();
                break;
            case OP_SOUND:
                GameCanvas.sound.playOnce(w);
                break;
            case OP_NEW_GAME:
                GameResources.PL_newGame();
                GameResources.sceneMode = 0;
                setPendingScene(SCENE_MAP);
                break;
            case OP_CONTINUE:
                GameResources.loadGame(false);
                setPendingScene(SCENE_MAP);
                break;
            case OP_SOUND_SWITCH:
                SoundPlayer.enabled = !SoundPlayer.enabled;
                GameResources.saveSoundSetting();
                if (SoundPlayer.enabled) {
                    // Turning sound back on restarts sound 5 looping, the same track the title
                    // scene plays.
                    GameCanvas.sound.play(5, true);
                } else {
                    GameCanvas.sound.stop();
                }
                break;
            case OP_QUIT:
                GameCanvas.instance.countdown = w;
                GameCanvas.instance.countdownMode = true;
                break;
            case OP_ACTOR:
                GameMap.addActor(reader, 16, 16, a, true);
                break;
            case OP_DIALOG:
                if (GameMap.mode == 2) {
                    // Another dialog is open: this block is tried again after a frame
                    jump(reader, reader.blockIndex);
                    reader.delayCount = 1;
                    break;
                }
                GameMap.showDialog(w, word(reader, 0), reader);
                skipWords(reader, 1);
                break;
            case OP_MAP_MODE:
                GameMap.setMode(a);
                break;
            case OP_WARP:
                GameMap.processPendingMap();
                break;
            case OP_DOOR:
                GameMap.startTeleport(w, a);
                break;
            case OP_GIVE:
                // A count of 0 or less gives nothing.
                for (int i = 0; i < a; i++) {
                    GameResources.PL_addItem(w);
                }
                break;
            case OP_TAKE:
                GameResources.PL_subItem(w, a);
                break;
            case OP_GOLD:
                GameResources.PL_addGold(w);
                break;
            case OP_QUEST:
                GameResources.PL_addQuest(w, -1);
                break;
            case OP_QUEST_RANDOM:
                GameResources.PL_addRandomQuest(w);
                break;
            case OP_QUEST_HUNT:
                GameResources.PL_addHuntQuest(w, a);
                break;
            case OP_IF_QUEST:
                branch(reader, questSlot(w) != -1);
                break;
            case OP_SHOP:
                // The map is left as for the menu; this script goes on once the map is back
                GameMap.dialogTarget = reader;
                reader.paused = true;
                GameMap.saveState(-1);
                GameResources.sceneMode = 4;
                GameMap.releaseResources();
                shopping = true;
                setPendingScene(SCENE_MENU);
                break;
            case OP_LEARN:
                // heroStats[a] is the hero's level. The extra word is skipped whether or not the
                // spell is learned.
                if (GameResources.heroStats[a] >= word(reader, 0)) {
                    GameResources.PL_learnSpell(a, w);
                    GameResources.PL_sortSpells();
                }
                skipWords(reader, 1);
                break;
            case OP_FILL:
                fill(a, w);
                break;
            case OP_HERO:
                // -1 takes the result of the row chosen last.
                GameResources.PL_curPlayer = a == -1 ? vars[VAR_CHOSEN] : a;
                break;
            case OP_USE_ITEM:
                GameResources.loadItemFields(vars[VAR_ITEM]);
                // Only items with field 3 = 1 can be used. Field 4 is the spell the item casts,
                // and one item is used up per use.
                if (GameResources.loadedData[3] == 1) {
                    GameResources.MENU_useSpell(GameResources.loadedData[4], vars[VAR_CHOSEN], false);
                    GameResources.PL_subItem(vars[VAR_ITEM], 1);
                } else {
                    GameCanvas.sound.playOnce(3);
                }
                break;
            case OP_EQUIP:
                GameResources.MENU_equipItem(GameResources.PL_curPlayer, vars[VAR_CHOSEN], true);
                break;
            case OP_IF_KIND:
                GameResources.loadSpellFields(vars[VAR_SPELL]);
                branch(reader, GameResources.loadedData[7] == w);
                break;
            case OP_CAST:
                GameResources.loadSpellFields(vars[VAR_SPELL]);
                // Field 3 is the spell's MP cost, compared with the current MP kept at
                // heroStats[hero + 8].
                if (GameResources.heroStats[GameResources.PL_curPlayer + 8] < GameResources.loadedData[3]) {
                    GameCanvas.sound.playOnce(3);
                } else if (GameResources.loadedData[7] == 31) {
                    GameMap.pendingMap = vars[VAR_CHOSEN];
                    GameResources.MENU_useSpell(vars[VAR_SPELL], GameResources.PL_curPlayer, true);
                } else {
                    GameResources.MENU_useSpell(vars[VAR_SPELL], vars[VAR_CHOSEN], true);
                }
                break;
            case OP_INFO:
                if (a == -1) {
                    GameResources.infoBox_showText(w, false);
                } else if (list != null && list.itemCount >= 0) {
                    showInfo(listKinds[a], list.cells[list.selected][list.cells[list.selected][0] == -1 ? 3 : 6]);
                }
                break;
            case OP_SAVE:
                GameResources.saveGame();
                GameResources.infoBox_showText(TEXT_SAVED, false);
                break;
            case OP_TO_MAP:
                returnToMap();
                break;
            case OP_BUY:
                GameResources.loadItemFields(vars[VAR_CHOSEN]);
                if (GameResources.gold[0] >= GameResources.loadedData[2]) {
                    GameResources.PL_addGold(-GameResources.loadedData[2]);
                    GameResources.PL_addItem(vars[VAR_CHOSEN]);
                } else {
                    GameCanvas.sound.playOnce(3);
                }
                break;
            case OP_SELL:
                GameResources.loadItemFields(vars[VAR_CHOSEN]);
                GameResources.PL_subItem(vars[VAR_CHOSEN], 1);
                // Sells for half the price, rounded down: 15 gold gives 7.
                GameResources.PL_addGold(GameResources.loadedData[2] / 2);
                break;
            case OP_COMMAND:
                command(a);
                break;
            case OP_TARGET:
                // Both battle lists are closed before the action starts.
                GameCanvas.entities[0] = null;
                GameCanvas.entities[1] = null;
                act(actor, vars[VAR_CHOSEN]);
                break;
            case OP_OBJ:
                vars[a] = GameResources.BATTLE_getNewObj(w, word(reader, 0), word(reader, 1));
                skipWords(reader, 2);
                break;
            case OP_OBJ_MOVE:
                GameResources.BATTLE_moveTo(vars[a], w, word(reader, 0), word(reader, 1));
                skipWords(reader, 2);
                break;
            case OP_OBJ_WAIT_MOVE:
                GameResources.BATTLE_waitForMove(vars[a], reader);
                break;
            case OP_OBJ_WAIT_ANIM:
                GameResources.BATTLE_waitForAnim(vars[a], reader);
                break;
            case OP_OBJ_PLAY:
                GameResources.BATTLE_SPRITE_setAniType(vars[a], w);
                break;
            case OP_OBJ_COLOR:
                GameResources.BATTLE_SET_BEAM_COLOR(vars[a], w, word(reader, 0), word(reader, 1), word(reader, 2));
                skipWords(reader, 3);
                break;
            case OP_OBJ_FLASH:
                GameResources.BATTLE_setFlashParams(vars[a], w, word(reader, 0));
                skipWords(reader, 1);
                break;
            case OP_OBJ_REMOVE:
                GameResources.BATTLE_removeObj(vars[a]);
                break;
            case OP_BEAM:
                GameResources.BATTLE_SET_BEAM_WIDTH(vars[a], w, word(reader, 0));
                GameResources.BATTLE_setBeamShrink(vars[a], word(reader, 1));
                skipWords(reader, 2);
                break;
            case OP_EMITTER:
                GameResources.defaultAmount = w;
                GameResources.defaultLife = word(reader, 0);
                // Each colour word must be 0-255, or it spills into the next channel. For example,
                // 255, 128, 0 gives 0xFF8000.
                GameResources.defaultColor = word(reader, 1) << 16 | word(reader, 2) << 8 | word(reader, 3);
                skipWords(reader, 4);
                break;
            case OP_SHAKE:
                // Only a present, standing target shakes; setting the step to 0 restarts the
                // shake.
                if (stats[target].status == 0 && !stats[target].dead) {
                    GameResources.objShakeStep[actorSprites[target]] = 0;
                }
                break;
            case OP_KEEP:
                vars[a] = vars[VAR_CHOSEN];
                break;
            case OP_ROW_ITEM:
                GameResources.loadItemFields(w);
                list.addText(GameResources.readString(GameResources.loadedData[0]), word(reader, 0), 1, w, true);
                // Column 5 is the focus script, as in fill(). The kind marks the list's rows as
                // items for OP_INFO.
                list.cells[list.itemCount][5] = word(reader, 1);
                listKinds[a] = FILL_SELL;
                skipWords(reader, 2);
                break;
            case OP_IF_PACKS:
                serverPacks = GameResources.REQUEST_PACKSALL();
                if (serverPacks == null) {
                    jump(reader, w);
                    break;
                }
                // The server answers in pairs. Each row's result is the pair index, and
                // OP_PACK_GET reads the name at twice that index.
                for (int i = 0; i < serverPacks.length; i += 2) {
                    list.addText(serverPacks[i], vars[VAR_NEXT], 1, i / 2, true);
                }
                break;
            case OP_PACK_GET: {
                String name = serverPacks[vars[VAR_CHOSEN] * 2];
                for (int i = 0; i < GameResources.packs.length; i++) {
                    if (name.equals(GameResources.PACKS_getInfo(i, 0))) {
                        name = null;
                        break;
                    }
                }
                // A pack already installed counts as a failure and gets the error sound instead of
                // a second copy.
                if (name != null && GameResources.REQUEST_PACK(name)) {
                    GameResources.savePacks();
                } else {
                    GameCanvas.sound.playOnce(3);
                }
                break;
            }
            case OP_PACK_REMOVE:
                GameResources.PACKS_remove(vars[VAR_CHOSEN]);
                GameResources.savePacks();
                break;
            case OP_QUEST_PICK:
                GameResources.PL_curActiveQuest = vars[VAR_CHOSEN];
                break;
            case OP_IF_REPORT: {
                int slot = questSlot(w);
                // The quest call runs only when the quest was taken.
                branch(reader, slot != -1 && GameResources.PL_completeQuest(slot, true));
                break;
            }
            default:
                break;
        }
    }

    // List a gets rows of one kind; chosen, a row runs the script in VAR_NEXT, reached, the one in VAR_FOCUS
    private static void fill(int index, int kind) {
        int[] vars = GameResources.SCRIPT_VARS;
        OptionList list = GameCanvas.entities[index];
        int[] hero = GameResources.heroStats;
        list.reset();
        list.showEmpty = true;
        listKinds[index] = kind;
        // Equipment lists use mode 2, battle lists mode 4, and others mode 0.
        GameResources.gameMode = kind == FILL_EQUIP ? 2 : scene == SCENE_BATTLE ? 4 : 0;
        // One pass covers every kind. Each kind takes only its own range: 160 item slots, 16
        // quests, the installed packs, heroes 0-1, foes 2-4.
        for (int i = 0; i < 256; i++) {
            String text = null;
            int count = 1;
            int result = i;
            if (kind == FILL_ITEMS || kind == FILL_SELL || kind == FILL_EQUIP) {
                result = i < 160 ? GameResources.all_items_id[i] : -1;
                if (result == -1) {
                    continue;
                }
                count = GameResources.all_items_amount[i];
                GameResources.loadItemFields(result);
                int[] item = GameResources.loadedData;
                boolean worn = false;
                // The equipment slots are interleaved by hero: 16+h, 18+h and 20+h hold hero h's
                // three pieces.
                for (int h = 0; h < 2; h++) {
                    worn |= hero[h + 16] == result || hero[h + 18] == result || hero[h + 20] == result;
                }
                // In battle only items with field 3 = 1 (usable) are listed. Worn items cannot be
                // sold, and kinds above 2 in field 6 are not equipment.
                if (kind == FILL_ITEMS && scene == SCENE_BATTLE && item[3] != 1
                        || kind == FILL_SELL && worn
                        || kind == FILL_EQUIP && item[6] > 2) {
                    continue;
                }
                text = GameResources.readString(item[0]);
                if (kind == FILL_EQUIP && worn) {
                    text = "* " + text;
                }
            } else if (kind == FILL_SPELLS) {
                // Spell lists are interleaved by hero as well, two entries per index. -1 marks an
                // empty place.
                result = GameResources.heroSpells[GameResources.PL_curPlayer + i * 2];
                if (result == -1) {
                    continue;
                }
                GameResources.loadSpellFields(result);
                // Name followed by MP cost.
                text = GameResources.readString(GameResources.loadedData[0]) + " " + GameResources.loadedData[3];
            } else if (kind == FILL_QUESTS && i < 16 && GameResources.PL_QUESTS[i] != -1) {
                GameResources.loadQuestFields(GameResources.PL_QUESTS[i]);
                text = (i == GameResources.PL_curActiveQuest ? "* " : "") + GameResources.readString(GameResources.loadedData[0]);
            } else if (kind == FILL_INSTALLED && i < GameResources.packs.length) {
                text = GameResources.PACKS_getInfo(i, 0);
            } else if (kind == FILL_TARGETS && i >= 2 && i < 5 || kind == FILL_HEROES && i < 2) {
                // Outside battle, stats may still hold the last battle, so the filter applies only
                // in battle.
                if (stats != null && scene == SCENE_BATTLE && (stats[i].dead || stats[i].status == 1)) {
                    continue;
                }
                text = i < 2 ? GameResources.readString(TEXT_HERO1 + i) : stats[i].name;
            }
            if (text != null) {
                list.addText(text, vars[VAR_NEXT], count, result, kind != FILL_ITEMS && kind != FILL_SELL);
                // The row just added is cells[itemCount]; column 5 is the script run when the
                // cursor reaches it.
                list.cells[list.itemCount][5] = vars[VAR_FOCUS];
            }
        }
    }

    // The info box tells of the item, spell or quest of a row, or shows the text of a script's row
    private static void showInfo(int kind, int value) {
        int[] fields = GameResources.loadedData;
        if (kind == -1) {
            GameResources.infoBox_showText(value, false);
        } else if (kind == FILL_QUESTS) {
            // A quest row's value is its slot, which is turned into the quest id here. Spell and
            // item rows carry the id itself.
            GameResources.questid = GameResources.PL_QUESTS[value];
            GameResources.loadQuestFields(GameResources.questid);
            GameResources.infoBox_showText(fields[1], false);
        } else if (kind == FILL_SPELLS) {
            GameResources.loadSpellFields(value);
            GameResources.infoBox_showEffect(fields[7], fields[8], fields[3], 0);
        } else {
            GameResources.loadItemFields(value);
            GameResources.infoBox_showItem(value, 0, fields[1], fields[2], fields[7], fields[8], fields[6] <= 2,
                    fields[6], fields[3], fields[4]);
        }
    }

    // The battle begins: heroes from the party, foes from their records at the map's levels
    private static void startBattle() {
        heroName1 = GameResources.readString(TEXT_HERO1);
        heroName2 = GameResources.readString(TEXT_HERO2);
        hpLabel = GameResources.readString(TEXT_LEVEL);
        GameResources.gameMode = 4;
        int[] party = GameResources.heroStats;
        stats = new Warrior[5];
        for (int i = 0; i < 5; i++) {
            Warrior w = new Warrior();
            stats[i] = w;
            w.warriorIndex = i;
            int k = i - 2;
            if (i < 2) {
                w.name = GameResources.readString(TEXT_HERO1 + i);
                w.rank = party[i];
                w.maxHp = party[i + 6];
                w.currentHp = party[i + 4];
                w.maxMp = party[i + 10];
                w.currentMp = party[i + 8];
                w.attack = GameResources.PL_getHeroAtk(i);
                w.defense = GameResources.PL_getHeroDef(i);
                for (int e = 0; e < 6; e++) {
                    w.baseStats[e] = party[i + 22 + e * 2];
                }
                // Heroes' images are two apart because the image after each one is its down
                // picture (see the sprites below).
                w.imageId = IMAGE_HERO + i * 2;
                // A hero who enters at 0 HP is down from the start and shows the down image.
                w.dead = w.currentHp <= 0;
            } else if (k < enemyTypeIds.length) {
                int level = enemyLevels[k];
                enemyIds[i] = enemyTypeIds[k];
                GameResources.loadEnemyFields(enemyIds[i]);
                int[] f = GameResources.loadedData;
                w.imageId = f[0];
                w.name = GameResources.readString(f[1]);
                w.rank = level;
                w.maxHp = GameResources.multiplyPlus10(f[6], level) / 10;
                w.currentHp = w.maxHp;
                w.maxMp = GameResources.multiplyPlus10(f[7], level) / 10;
                w.currentMp = w.maxMp;
                w.attack = GameResources.multiplyPlus10(f[8], level) / 10;
                w.defense = f[9];
                w.defenseScaled = false;
                for (int e = 0; e < 8; e++) {
                    w.baseStats[e] = f[12 + e];
                }
                GameResources.enemyOffsetY[k] = f[5];
                // Layout is exp, gold, then item and chance pairs. Items come from fields 21-23
                // and chances from 24-26, so at most three drops. The array's length bounds them.
                int[] reward = new int[2 + f[20] * 2];
                reward[0] = GameResources.multiplyPlus10(f[10], level) / 10;
                reward[1] = GameResources.multiplyPlus10(f[11], level) / 10;
                for (int d = 0; d < f[20]; d++) {
                    reward[2 + d * 2] = f[21 + d];
                    reward[3 + d * 2] = f[24 + d];
                }
                enemyRewards[i] = reward;
                // Spell count is in field 27 and the ids follow from field 28.
                enemySpells[i] = new int[f[27]];
                System.arraycopy(f, 28, enemySpells[i], 0, f[27]);
            } else {
                // Slots past the encounter's foes are absent: status 1 and dead. They get no
                // sprite, rewards or turn.
                w.status = 1;
                w.dead = true;
            }
        }
        for (int i = 0; i < 5; i++) {
            if (stats[i].status == 0) {
                // Placement 9 + i is the slot's position on the field; aim() uses the same
                // numbers.
                actorSprites[i] = GameResources.BATTLE_getNewObj(stats[i].imageId + (stats[i].dead ? 1 : 0), 9 + i, 0);
            }
        }
        // The map's track stops here, so the map starts it again when it comes back
        playMusic(0);
        GameMap.musicTrack = -1;
        actor = -1;
        turnStarted = false;
        message = null;
        effect = null;
        phase = PHASE_TURN;
    }

    private static void updateBattle() {
        if (phase == PHASE_TURN) {
            nextTurn();
        } else if (phase == PHASE_EFFECT && (effect == null || effect.finished)) {
            effect = null;
            phase = PHASE_SHOW;
            timer = 20;
        } else if (phase == PHASE_SHOW && --timer <= 0) {
            message = null;
            phase = PHASE_TURN;
            // Foes are checked first, so if both sides fall in one action the battle counts as
            // won. Victory and defeat both overwrite the PHASE_TURN just set.
            if (!alive(2)) {
                victory();
            } else if (!alive(0)) {
                defeat();
            }
        }
    }

    // Whether anyone of the side from this index on (heroes 0, foes 2) still stands
    private static boolean alive(int first) {
        // Heroes are slots 0-1 and foes 2-4. Absent foe slots are marked dead, so they never count
        // as standing.
        for (int i = first; i < first + (first == 0 ? 2 : 3); i++) {
            if (!stats[i].dead) {
                return true;
            }
        }
        return false;
    }

    // The next combatant who stands: its effects tick, then it acts unless asleep
    private static void nextTurn() {
        Warrior w;
        if (!turnStarted) {
            // Needs at least one combatant standing, or this search never ends. updateBattle ends
            // the battle as soon as either side is down.
            do {
                actor = (actor + 1) % 5;
            } while (stats[actor].dead);
            w = stats[actor];
            turnStarted = true;
            int hurt = w.processSpellEffects();
            // 10001 is the miss code, so an effect that missed does not stop the turn here.
            if (hurt > 0 && hurt != 10001) {
                target = actor;
                // Stays true when the combatant survives its effects. The next PHASE_TURN then
                // resumes this same actor without moving on or ticking effects twice. If the
                // effects felled it, the next turn passes to the following combatant.
                turnStarted = !w.dead;
                show(w.name + GameResources.readString(TEXT_LOSES) + hurt + GameResources.readString(TEXT_HP));
                return;
            }
        }
        w = stats[actor];
        turnStarted = false;
        if (w.stunned) {
            show(w.name + GameResources.readString(TEXT_ASLEEP));
        } else if (actor < 2) {
            phase = PHASE_CHOOSE;
            message = w.name;
            GameResources.PL_curPlayer = actor;
            GameResources.addEffect(SCRIPT_BATTLE_MENU);
        } else {
            enemyAct();
        }
    }

    private static void show(String text) {
        message = text;
        phase = PHASE_SHOW;
        timer = 20;
    }

    // A hero's choice from the battle lists
    private static void command(int which) {
        int[] vars = GameResources.SCRIPT_VARS;
        int rows = FILL_TARGETS;
        if (which == 3) {
            retreat();
            return;
        }
        if (which == 6) {
            GameCanvas.entities[1] = null;
            GameCanvas.activeIndex = 0;
            return;
        }
        if (which == 1) {
            rows = FILL_SPELLS;
        } else if (which == 2) {
            rows = FILL_ITEMS;
        } else if (which == 4) {
            loadSpell(vars[VAR_SPELL], actor, true);
            // Type 31 (travel to a town) is refused in battle, as is a spell the actor cannot pay
            // for. The list stays open for another choice.
            if (spell.type == 31 || stats[actor].currentMp < spell.manaCost) {
                GameCanvas.sound.playOnce(3);
                if (stats[actor].currentMp < spell.manaCost) {
                    // Set directly rather than through show(), so the phase stays PHASE_CHOOSE.
                    message = GameResources.readString(TEXT_NO_MP);
                }
                return;
            }
            rows = spell.harmful ? FILL_TARGETS : FILL_HEROES;
        } else if (which == 5) {
            rows = FILL_HEROES;
        }
        // Only 0-2 (attack, spell, item) are remembered. 4 and 5 pick a target for the command
        // stored earlier, and act() reads it later.
        if (which < 4) {
            command = which;
        }
        GameCanvas.entities[1] = new OptionList(110, 225, 125, 85, 1);
        GameCanvas.entities[1].style = 2;
        fill(1, rows);
        GameCanvas.activeIndex = 1;
    }

    // One action: the numbers first, then its animation, then its message
    private static void act(int who, int at) {
        int[] vars = GameResources.SCRIPT_VARS;
        Warrior w = stats[who];
        Warrior t = stats[at];
        target = at;
        aim(who, at);
        int script = SCRIPT_HIT;
        int result;
        if (command == 0) {
            result = w.attack(t);
        } else {
            int spellId = vars[VAR_SPELL];
            if (command == 2) {
                GameResources.loadItemFields(vars[VAR_ITEM]);
                spellId = GameResources.loadedData[4];
                GameResources.PL_subItem(vars[VAR_ITEM], 1);
            }
            // Item spells pass payCost false, so they cost no MP. The item is already taken out of
            // the bag above, before the spell runs.
            loadSpell(spellId, at, command != 2);
            GameResources.loadSpellFields(spellId);
            script = GameResources.loadedData[9];
            result = w.attack(t, spell);
        }
        // A spell whose record has script -1 plays no animation. updateBattle then moves on to
        // PHASE_SHOW on the next frame.
        effect = script == -1 ? null : GameResources.effects[GameResources.addEffect(script)];
        // Built after the attack so that t.dead, drainAmount and messageShown reflect this action.
        // paintBattle shows it while the animation runs.
        message = describe(w, t, result);
        phase = PHASE_EFFECT;
    }

    private static String describe(Warrior w, Warrior t, int result) {
        String text;
        if (result == 10001) {
            text = t.name + GameResources.readString(TEXT_MISSED);
        } else if (result == 0) {
            text = t.name + GameResources.readString(TEXT_RESISTS);
        } else if (result == -1) {
            text = t.name + GameResources.readString(TEXT_CURED);
        } else if (result == -10000) {
            text = t.name + GameResources.readString(TEXT_HELD);
        } else if (result < 0) {
            text = t.name + GameResources.readString(TEXT_GAINS) + -result
                    + GameResources.readString(spell.type == 5 ? TEXT_MP : TEXT_HP);
        } else {
            text = t.name + GameResources.readString(TEXT_LOSES) + result + GameResources.readString(TEXT_HP);
            // -10000 means nothing was drained. Otherwise the attacker's gain is shown negated.
            if (drainAmount != -10000) {
                text += ", " + w.name + GameResources.readString(TEXT_DRAINS) + -drainAmount;
            }
        }
        // The flag is consumed here, so the "stirred" text appears only for the action that set
        // it.
        if (messageShown) {
            messageShown = false;
            text += ", " + t.name + GameResources.readString(TEXT_STIRRED);
        }
        if (t.dead) {
            text += ", " + t.name + GameResources.readString(TEXT_FALLS);
        }
        return text;
    }

    // Points the animations at the one who acts and the one it aims at
    private static void aim(int who, int at) {
        // heroSide takes the actor's place and enemySide the target's, whichever side each is on.
        GameResources.BATTLE_place(-1, 9 + who);
        GameResources.heroSideX = GameResources.drawX;
        GameResources.heroSideY = GameResources.drawY;
        GameResources.BATTLE_place(-1, 9 + at);
        GameResources.enemySideX = GameResources.drawX;
        GameResources.enemySideY = GameResources.drawY;
        // A single target, with its point 12 left and 24 above the target's place.
        targets[0] = 1;
        x[0] = GameResources.drawX - 12;
        y[0] = GameResources.drawY - 24;
        y[1] = GameResources.drawY;
    }

    // A foe strikes a standing hero, or casts one of its spells when it has the MP
    private static void enemyAct() {
        int[] vars = GameResources.SCRIPT_VARS;
        int at = GameCanvas.randomInt(2);
        // One hero standing is enough: if the random hero is down, the other is taken.
        // updateBattle ends the battle before both are down.
        if (stats[at].dead) {
            at = 1 - at;
        }
        command = 0;
        int[] known = enemySpells[actor];
        // A 40% chance to try a spell. Without the MP the foe attacks instead, with command still
        // 0.
        if (known.length > 0 && GameCanvas.randomInt(100) < 40) {
            int id = known[GameCanvas.randomInt(known.length)];
            loadSpell(id, at, true);
            if (stats[actor].currentMp >= spell.manaCost) {
                command = 1;
                vars[VAR_SPELL] = id;
                // Helpful spells go on the caster itself.
                if (!spell.harmful) {
                    at = actor;
                }
            }
        }
        act(actor, at);
    }

    // HP and MP go back to the party
    private static void writeBack() {
        for (int h = 0; h < 2; h++) {
            // HP or MP below 0 is stored as 0.
            GameResources.heroStats[h + 4] = Math.max(0, stats[h].currentHp);
            GameResources.heroStats[h + 8] = Math.max(0, stats[h].currentMp);
        }
    }

    // Experience, gold and finds for the heroes, then the results on the map
    private static void victory() {
        phase = PHASE_OVER;
        writeBack();
        int exp = 0;
        int gold = 0;
        int found = 0;
        // Ten entries hold three foes with up to three drops each (nine) plus the -1 end marker.
        int[] finds = new int[10];
        for (int i = 2; i < 5; i++) {
            // Only foes that were present count. At victory every one of them is down.
            if (stats[i].status == 0) {
                int[] reward = enemyRewards[i];
                exp += reward[0];
                gold += reward[1];
                for (int d = 2; d < reward.length; d += 2) {
                    if (GameCanvas.randomInt(100) < reward[d + 1]) {
                        GameResources.PL_addItem(reward[d]);
                        finds[found++] = reward[d];
                    }
                }
                GameResources.PL_onEnemyKilled(enemyIds[i]);
            }
        }
        finds[found] = -1;
        GameResources.PL_addGold(gold);
        // Per hero h: bit h means the hero gained a level, bit 2+h means down, bit 4+h means
        // standing. For example, hero 0 standing and leveled with hero 1 down gives 0x19.
        int flags = 0;
        for (int h = 0; h < 2; h++) {
            if (stats[h].dead) {
                flags |= 4 << h;
            } else {
                flags |= 0x10 << h;
                // Each standing hero gets the full experience; it is not split between them.
                if (GameResources.PL_addExp(h, exp)) {
                    flags |= 1 << h;
                }
            }
        }
        GameMap.rewardGold = gold;
        GameMap.rewardExp = exp;
        GameMap.rewardFlags = flags;
        GameMap.rewardItems = finds;
        GameResources.sceneMode = 1;
        setPendingScene(SCENE_MAP);
    }

    private static void defeat() {
        phase = PHASE_OVER;
        writeBack();
        GameResources.sceneMode = 2;
        setPendingScene(SCENE_MAP);
    }

    // The heroes' HP and MP along the top, the field, the message
    private static void paintBattle(Graphics g) {
        g.setColor(0x1c2838);
        g.fillRect(0, 56, GameCanvas.screenWidth, 136);
        for (int h = 0; h < 2; h++) {
            Warrior w = stats[h];
            int left = 6 + h * 118;
            GameResources.drawText(g, left, 4, w.name);
            GameResources.drawText(g, left + 50, 4, w.currentHp + "/" + w.maxHp);
            drawBar(g, left, 20, 100, 3, w.currentHp, w.maxHp, 0);
            GameResources.drawText(g, left + 50, 26, w.currentMp + "/" + w.maxMp);
            drawBar(g, left, 42, 100, 3, w.currentMp, w.maxMp, 1);
        }
        GameResources.drawBattle(g, 0, 0);
        if (message != null) {
            OptionList.drawFrame(g, 5, 196, 230, 24);
            GameResources.drawText(g, 10, 201, GameResources.wrapText(220, 20, 0, message));
        }
    }

    // The slot of a quest taken, or -1
    private static int questSlot(int questId) {
        for (int slot = 0; slot < 16; slot++) {
            if (GameResources.PL_QUESTS[slot] == questId) {
                return slot;
            }
        }
        return -1;
    }

    private static void setList(OptionList list, int setting, int value) {
        switch (setting) {
            case LIST_STYLE:
                list.style = value;
                break;
            case LIST_BACK:
                list.backAction = value;
                break;
            case LIST_WRAP:
                list.wrap = value == 1;
                break;
            case LIST_HEADER:
                list.headerText = GameResources.readString(value);
                break;
            default:
                break;
        }
    }

    // Leaves the menu or the shop for the map, which comes back as it was left
    static void returnToMap() {
        shopping = false;
        setPendingScene(SCENE_MAP);
    }

    // Flight from a battle: the weaker the foes, the likelier
    static void retreat() {
        GameCanvas.entities[0] = null;
        GameCanvas.entities[1] = null;
        // Flight chance in percent: encounterKind 0 always succeeds, 1 gives 75, 2 gives 50, and 4
        // or more never succeeds.
        if (GameCanvas.randomInt(100) < 100 - 25 * encounterKind) {
            writeBack();
            GameResources.sceneMode = 3;
            setPendingScene(SCENE_MAP);
            phase = PHASE_OVER;
            return;
        }
        // A failed flight uses up the turn, and the next turn goes to the next combatant.
        turnStarted = false;
        show(GameResources.readString(TEXT_NO_WAY));
    }

    // UP on the first page of a popup closes it and gives the keys back to the list under it
    static void showMenu() {
        GameCanvas.entities[GameCanvas.activeIndex] = null;
        GameCanvas.activeIndex = 0;
        GameCanvas.entities[0].show();
    }

    /**
     * Fills the shared spell in place from its record: [3] MP cost, [4] element, [5] turns, [6]
     * sort level, [7] effect kind, [8] value. Kinds 8 and 9 (restore HP, MP) are the battle's heal
     * types 4 and 5; every other kind is the battle type itself. Without payCost the spell is
     * free (cast from an item). The target (the combatant it is for) does not change the record.
     */
    static void loadSpell(int spellId, int target, boolean payCost) {
        GameResources.loadSpellFields(spellId);
        int[] fields = GameResources.loadedData;
        int kind = fields[7];
        spell.id = spellId;
        spell.type = kind == 8 || kind == 9 ? kind - 4 : kind;
        spell.value = fields[8];
        spell.element = fields[4] & 7;
        spell.turns = fields[5];
        spell.manaCost = payCost ? fields[3] : 0;
        spell.level = fields[6] & 15;
        // Harmful spells list the foes as targets, and foes cast the others on themselves. Types
        // 12 and 20 are harmful when their value is positive, and 14 and 15 when it is negative.
        switch (spell.type) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 6:
            case 10:
            case 11:
            case 21:
                spell.harmful = true;
                break;
            case 12:
            case 20:
                spell.harmful = spell.value > 0;
                break;
            case 14:
            case 15:
                spell.harmful = spell.value < 0;
                break;
            default:
                spell.harmful = false;
                break;
        }
    }

    // An HP (type 0) or MP (type 1) bar: the filled part bright, the rest dark, in a black frame
    static void drawBar(Graphics g, int x, int y, int w, int h, int value, int max, int type) {
        // For example, 37 of 120 HP on a 100-pixel bar fills 30 pixels. A max of 0 or less shows
        // an empty bar, and values out of range are clamped.
        int filled = max <= 0 ? 0 : Math.max(0, Math.min(w, value * w / max));
        g.setColor(0, 0, 0);
        g.drawRect(x - 1, y - 1, w + 1, h + 1);
        g.setColor(type == 0 ? 0x00ff00 : 0x8080c8);
        g.fillRect(x, y, filled, h);
        g.setColor(type == 0 ? 0x008000 : 0x404094);
        g.fillRect(x + filled, y, w - filled, h);
    }

    // A progress gauge in the given colour, framed by a black border of the given width
    static void drawGauge(Graphics g, int x, int y, int w, int h, int value, int max, int r, int gr, int b, int border) {
        int filled = max <= 0 ? 0 : Math.max(0, Math.min(w, value * w / max));
        g.setColor(0, 0, 0);
        g.fillRect(x - border, y - border, w + border * 2, h + border * 2);
        // The empty part is the same colour at a quarter of its brightness: 200 becomes 50.
        g.setColor(r >> 2, gr >> 2, b >> 2);
        g.fillRect(x, y, w, h);
        g.setColor(r, gr, b);
        g.fillRect(x, y, filled, h);
    }
}
