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

    // Texts the scenes draw
    static final int TEXT_TITLE = 650;

    /*
     * Script operations. A block is op, a, b, c; w is the 16-bit (b << 8) | (c & 255). An
     * operation with more words reads them from the blocks after it, two to a block, and skips
     * those blocks. Jump targets are block numbers. Variables are GameResources.MAPVARS_SEEN.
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
    static final int OP_DIALOG = 42;      // map dialog with text w and image word 1 (-1 none); wait until it closes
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
    static final int OP_INFO = 62;        // the info box tells of the row under list a's cursor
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
    static final int OP_EMITTER = 77;     // particles of the next emitter: amount w, bursts word 1, life word 2, colour word 3
    static final int OP_SHAKE = 78;       // the target of the action shakes
    static final int OP_IF_PACKS = 79;    // list a: the packs on the server; none reached: go on at w
    static final int OP_PACK_GET = 80;    // download the chosen pack and keep it
    static final int OP_PACK_REMOVE = 81; // remove the chosen installed pack
    static final int OP_KEEP = 82;        // variable a = the result of the row chosen last
    static final int OP_ROW_ITEM = 83;    // list a: row naming item w, script word 1, script word 2 run on focus
    static final int OP_QUEST_PICK = 84;  // the chosen quest becomes the active one

    // Variables the menus use
    static final int VAR_CHOSEN = 100;    // the result of the row chosen last (OptionList.select)
    static final int VAR_ITEM = 101;
    static final int VAR_SPELL = 102;
    static final int VAR_NEXT = 103;      // the script the hero rows run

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
    static final int LIST_BACK = 1;       // OptionList.pendingAction
    static final int LIST_WRAP = 2;
    static final int LIST_SINGLE = 3;
    static final int LIST_COUNTS = 4;
    static final int LIST_EMPTY = 5;
    static final int LIST_HEADER = 6;     // counterText from text word 1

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
            if (scene == SCENE_MAP) {
                GameMap.tick();
            }
            return;
        }
        if (scene == SCENE_MAP) {
            GameMap.paint(g);
            return;
        }
        GameCanvas.fillScreen(g, 0, 0, 0);
        if (scene == SCENE_TITLE) {
            g.drawImage(GameResources.loadImage(1455), GameCanvas.centerX, 40, Graphics.HCENTER | Graphics.TOP);
            String title = GameResources.getFrameText(TEXT_TITLE);
            GameResources.drawText(g, GameCanvas.centerX - (GameResources.measureText(title) >> 1), 110, title);
        }
        GameCanvas.drawEntities(g);
    }

    // Sets up the scene just switched to
    private static void startScene() {
        for (int i = 0; i < GameCanvas.entities.length; i++) {
            GameCanvas.entities[i] = null;
        }
        GameCanvas.activeIndex = 0;
        GameResources.BATTLE_removeAllBatObjs();
        if (scene == SCENE_MAP) {
            GameMap.enterMap();
            return;
        }
        InputCanvas.clearText();
        InputCanvas.clearMenu();
        if (scene == SCENE_TITLE) {
            playMusic(5);
            GameResources.addEffect(SCRIPT_TITLE);
        } else if (scene == SCENE_GAME_OVER) {
            GameCanvas.sound.stop();
            GameResources.addEffect(SCRIPT_GAME_OVER);
        }
    }

    private static void playMusic(int id) {
        if (GameCanvas.sound.currentSound != id) {
            GameCanvas.sound.stop();
            GameCanvas.sound.play(id, true);
        }
    }

    // The n-th word after the block being run
    private static int word(ScriptReader reader, int n) {
        int at = reader.dataPos + 4 + n * 2;
        return reader.scriptData[at] << 8 | reader.scriptData[at + 1] & 255;
    }

    // Skips the blocks that hold an operation's extra words
    private static void skipWords(ScriptReader reader, int words) {
        reader.blockIndex += (words + 1) >> 1;
    }

    private static void jump(ScriptReader reader, int block) {
        reader.blockIndex = block - 1;
    }

    static void executeStep(ScriptReader reader, int op, int a, int b, int c) {
        int w = b << 8 | c & 255;
        int[] vars = GameResources.MAPVARS_SEEN;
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
                while (reader.stateStack[depth] != 0) {
                    depth++;
                }
                reader.stateStack[depth] = reader.blockIndex + 1;
                jump(reader, w);
                break;
            }
            case OP_RET: {
                int depth = reader.stateStack.length - 1;
                while (depth > 0 && reader.stateStack[depth] == 0) {
                    depth--;
                }
                if (depth == 0) {
                    reader.finished = true;
                    break;
                }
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
                reader.parent = GameResources.effects[GameResources.addEffect(w)];
                reader.paused = true;
                break;
            case OP_SET:
                vars[a] = w;
                break;
            case OP_ADD:
                vars[a] += w;
                break;
            case OP_IF_VAR:
                if (vars[a] == w) {
                    jump(reader, word(reader, 0));
                } else {
                    skipWords(reader, 1);
                }
                break;
            case OP_IF_FLAG:
                if (GameResources.GAMEVARS_getFlag(w, a)) {
                    jump(reader, word(reader, 0));
                } else {
                    skipWords(reader, 1);
                }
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
                if (index != -1 && GameResources.all_items_amount[index] >= a) {
                    jump(reader, word(reader, 0));
                } else {
                    skipWords(reader, 1);
                }
                break;
            }
            case OP_IF_GOLD:
                if (GameResources.gold[0] >= w) {
                    jump(reader, word(reader, 0));
                } else {
                    skipWords(reader, 1);
                }
                break;
            case OP_IF_SOUND:
                if (SoundPlayer.enabled) {
                    jump(reader, w);
                }
                break;
            case OP_LIST:
                GameCanvas.entities[a] = new OptionList(w, word(reader, 0), word(reader, 1), word(reader, 2), word(reader, 3));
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
                list.items[list.selected] = GameResources.wrapText(900, 900, 0, GameResources.getFrameText(w));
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
                GameResources.PL_gequest();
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
                if (questSlot(w) != -1) {
                    jump(reader, word(reader, 0));
                } else {
                    skipWords(reader, 1);
                }
                break;
            case OP_IF_REPORT: {
                int slot = questSlot(w);
                if (slot != -1 && GameResources.PL_completeQuest(slot, true)) {
                    jump(reader, word(reader, 0));
                } else {
                    skipWords(reader, 1);
                }
                break;
            }
            default:
                break;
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
                list.pendingAction = value;
                break;
            case LIST_WRAP:
                list.wrap = value == 1;
                break;
            case LIST_SINGLE:
                list.singleColumn = value == 1;
                break;
            case LIST_COUNTS:
                list.showCounts = value == 1;
                break;
            case LIST_EMPTY:
                list.showEmpty = value == 1;
                break;
            case LIST_HEADER:
                list.counterText = GameResources.getFrameText(value);
                break;
            default:
                break;
        }
    }

    // The lists' way back: UP on the first row or page
    static void returnToMap() {
    }

    static void retreat() {
    }

    // UP on the first page of a popup closes it and gives the keys back to the list under it
    static void showMenu() {
        GameCanvas.entities[GameCanvas.activeIndex] = null;
        GameCanvas.activeIndex = 0;
    }

    /**
     * Fills the shared spell in place from its record: [3] MP cost, [4] element, [5] turns, [6]
     * sort level, [7] effect kind, [8] value. Kinds 8 and 9 (restore HP, MP) are the battle's heal
     * types 4 and 5; every other kind is the battle type itself. Without payCost the spell is
     * free (cast from an item).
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
        g.setColor(r >> 2, gr >> 2, b >> 2);
        g.fillRect(x, y, w, h);
        g.setColor(r, gr, b);
        g.fillRect(x, y, filled, h);
    }
}
