import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

/**
 * Writes every data file of the game into src/main/resources/, and the expansion pack the pack
 * server hands out into stubs/packserver/packs/. Run from the project folder as
 * "java tools/MakeData.java". The content is written below as tables: texts, images, items,
 * spells, enemies, quests, maps and scripts, the scripts by operation name. The operation numbers
 * and the ids the code names are read from BattleScene.java, so they are written down once.
 */
public class MakeData {
    static final Path OUT = Paths.get("src/main/resources");
    static final Path PACKS = Paths.get("stubs/packserver/packs");

    // Names usable in scripts and tables: BattleScene's constants, then the ones defined here
    static final Map<String, Integer> names = new HashMap<>();

    public static void main(String[] args) throws Exception {
        readConstants(Paths.get("src/main/java/BattleScene.java"));
        Files.createDirectories(OUT);
        Files.createDirectories(PACKS);
        defineTexts();
        defineImages();
        defineItemsAndSpells();
        defineEnemies();
        defineQuests();
        defineMaps();
        defineScripts();
        writeTexts();
        writeImages();
        writeFont();
        writeSounds();
        writeTables();
        writeRecords();
        writeMaps();
        writeScripts();
        writePack();
    }

    static void readConstants(Path source) throws IOException {
        Matcher m = Pattern.compile("static final int (\\w+) = (-?\\d+);").matcher(Files.readString(source));
        while (m.find()) {
            names.put(m.group(1), Integer.parseInt(m.group(2)));
        }
    }

    static int id(String name) {
        if (name.startsWith("S_")) {
            scriptName(name);
        }
        Integer value = names.get(name);
        if (value == null) {
            throw new IllegalArgumentException("unknown name " + name);
        }
        return value;
    }

    // ---------------------------------------------------------------------------------------
    // Containers

    static byte[] bytes(Object... values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < values.length; i += 2) {
            String kind = (String) values[i];
            Object v = values[i + 1];
            if (v instanceof byte[]) {
                out.writeBytes((byte[]) v);
                continue;
            }
            int n = (Integer) v;
            switch (kind) {
                case "u8": out.write(n); break;
                case "u16": out.write(n >> 8); out.write(n); break;
                case "i32": out.write(n >> 24); out.write(n >> 16); out.write(n >> 8); out.write(n); break;
                default: throw new IllegalArgumentException(kind);
            }
        }
        return out.toByteArray();
    }

    // One bin: start 0, the number of entries, 16 (every id in file 0), offsets, records
    static byte[] bin(int start, List<byte[]> entries, boolean relative) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        int first = 12 + entries.size() * 4;
        for (byte[] e : entries) {
            index.writeBytes(bytes("i32", first + data.size()));
            data.writeBytes(e);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(bytes("i32", start, "i32", entries.size(), "i32", relative ? 0 : 16));
        out.writeBytes(index.toByteArray());
        out.writeBytes(data.toByteArray());
        return out.toByteArray();
    }

    static void write(String name, byte[] data) throws IOException {
        Files.write(OUT.resolve(name), data);
    }

    static List<byte[]> table(TreeMap<Integer, byte[]> records, int count, byte[] filler) {
        List<byte[]> list = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            list.add(records.getOrDefault(i, filler));
        }
        return list;
    }

    // ---------------------------------------------------------------------------------------
    // Texts (testres.trz)

    static final TreeMap<Integer, String> texts = new TreeMap<>();
    static int nextText = 700;

    static void text(int id, String s) {
        texts.put(id, s);
    }

    static void text(String name, String s) {
        if (!names.containsKey(name)) {
            names.put(name, nextText++);
        }
        texts.put(id(name), s);
    }

    static final String V = "\u0001";

    static void defineTexts() {
        text(18, "Map");
        text(37, "lowers");
        text(38, "raises");
        text(41, "Loading");
        text(121, "Opens the way to a hidden place");
        text(127, "PAUSED");
        text(128, "Press 5 to go on");
        text(353, "You found " + V + "\u0001!");
        String[] effects = {
            "Hits a foe", "Puts a foe to sleep", "Poisons a foe", "Blinds a foe", "Heals", "Restores MP",
            "Silences a foe", "Raises spell power", "Restores " + V + "\u0017 HP", "Restores " + V + "\u0017 MP",
            "Hits and drains HP", "Hits and drains MP", "Weakens against an element", "Cures", "Changes defence",
            "Changes attack", "Stirs a foe", "Revives a hero", "Shields from magic", "Guards from blows",
            "Weakens against magic", "Hits hard", "No effect", "No effect", "No effect", "No effect",
            "No effect", "No effect", "No effect", "No effect", "No effect", "Teleports to a town, or back",
            "No effect"};
        for (int k = 0; k < effects.length; k++) {
            text(532 + k, effects[k]);
        }
        text(565, "Fully restores HP");
        text(566, "Fully restores MP");
        text(567, "Also changes defence");
        text(568, "Stirs one foe");
        text(569, "Stirs all foes");
        text(570, "Strikes with " + V + "\u001a");
        text(571, "Resists " + V + "\u001a");
        for (int s = 8; s <= 30; s++) {
            text(572 + s - 8, "A hidden power");
        }
        text(586, "Raises max HP by " + V + "\u001d%");
        text(587, "Raises max MP by " + V + "\u001d%");
        String[] elements = {"fire", "ice", "thunder", "poison", "light", "dark"};
        for (int i = 0; i < 6; i++) {
            text(595 + i, elements[i]);
        }
        text(601, "MP");
        text(602, "Price");
        text(603, "Worn");
        text(604, "DEF");
        text(605, "ATK");
        text(640, "Found:");
        text(641, "Press a key");
        text(642, "down");
        text(645, "Nothing here");
        text(647, "A task is done. Report back!");

        text("TEXT_TITLE", "Echoes of the Crown");
        text("TEXT_HERO1", "Aren");
        text("TEXT_HERO2", "Lisa");
        text("TEXT_LEVEL", "Lv");
        text("T_NEW", "New game");
        text("T_CONTINUE", "Continue");
        text("T_SOUND_ON", "Sound: on");
        text("T_SOUND_OFF", "Sound: off");
        text("T_PACKS", "Packs");
        text("T_ABOUT", "About");
        text("T_EXIT", "Exit");
        text("T_ABOUT_TEXT", "Echoes of the Crown\n\nA small quest for two heroes. Aren carries the "
            + "sword, Lisa the staff. Walk the land, talk to its people, take their tasks, fight "
            + "what lurks in the fields and the cave, and grow stronger.\n\nKeys: 2 4 6 8 walk and "
            + "move the cursor, 5 chooses, the left soft key opens the menu, the right one the map."
            + "\n\nThe village elder, the guard and the seller wait in the first village. The "
            + "travel stone there takes you to the towns of the east, and the Teleport spell brings "
            + "you back. Packs from the pack server add more to the land.\n\nThe art is left "
            + "blank on purpose: every picture is a plain box.\n\nThanks for playing!");
        text("T_GAME_OVER", "The heroes have fallen.\n\nThe tale ends here, for now.");
        text("T_BACK", "Back");
        text("TEXT_LOSES", " loses ");
        text("TEXT_HP", " HP");
        text("TEXT_MP", " MP");
        text("TEXT_MISSED", " dodges");
        text("TEXT_GAINS", " gains ");
        text("TEXT_ASLEEP", " sleeps");
        text("TEXT_RESISTS", " resists");
        text("TEXT_DRAINS", " drains ");
        text("TEXT_NO_WAY", "No way out!");
        text("TEXT_STIRRED", " is stirred");
        text("TEXT_NO_MP", "Not enough MP");
        text("TEXT_FALLS", " falls");
        text("TEXT_HELD", " is under a spell");
        text("TEXT_CURED", " is cured");
        text("TEXT_SAVED", "The game is saved.");
        text("TEXT_NO_SERVER", "The pack server cannot be reached.");
        text("T_PARTY", "Party");
        text("T_M_ITEMS", "Items");
        text("T_M_EQUIP", "Equip");
        text("T_M_SPELLS", "Spells");
        text("T_M_QUESTS", "Quests");
        text("T_M_SAVE", "Save");
        text("T_M_MAP", "Map");
        text("T_M_TITLE", "Title");
        text("T_MENU_HINT", "Choose with 5; UP on the top row goes back to the map.");
        text("T_WHO", "Choose a hero.");
        text("T_H_ITEMS", "Use what the heroes carry.");
        text("T_H_EQUIP", "Put on or take off weapons and gear.");
        text("T_H_SPELLS", "Cast healing and travel spells.");
        text("T_H_QUESTS", "The tasks taken; choose the one to follow.");
        text("T_H_SAVE", "Keep the game to continue it later.");
        text("T_H_TITLE", "Leave for the title screen.");
        text("T_SELLER_POOR", "Not much gold on you, friend. Have a look anyway.");
        text("T_WHERE", "Choose a town.");
        text("T_TAKEN_OFF", "Taken off.");
        text("T_TOWN1", "Northgate");
        text("T_TOWN2", "Eastmere");
        text("T_TOWN3", "Southwell");
        text("T_TOWN4", "Westbrook");
        text("T_TOWN5", "Farhaven");
        text("T_INSTALLED", "Installed packs...");
        text("T_BUY", "Buy");
        text("T_SELL", "Sell");
        text("T_LEAVE", "Leave");
        text("T_SHOP_HINT", "Buy goods or sell from your bag.");
        text("T_ATTACK", "Attack");
        text("T_SPELL", "Spell");
        text("T_ITEM", "Item");
        text("T_FLEE", "Flee");
        text("T_HINT", "The elder of the village asked to see you. Walk to him and press 5.");
        text("T_ELDER_TASKS", "Welcome, heroes! Take these 50 gold. Slimes spoil our fields: beat a few. "
            + "And hunt down a beast that troubles the land.");
        text("T_ELDER_MORE", "Well done! There is always more to do: more slimes, another beast.");
        text("T_ELDER_BUSY", "The fields are east of the village. Come back when the work is done.");
        text("T_GUARD_TASKS", "Wolves roam the fields. Bring me two wolf fangs. And find the cave beyond "
            + "the fields; choose it as your task in the menu.");
        text("T_GUARD_BUSY", "Fangs and the cave: I am waiting.");
        text("T_GUARD_IDLE", "All quiet. Thank you, heroes.");
        text("T_SELLER_HELLO", "Come in, come in! Have a look at my goods.");
        text("T_SELLER_BYE", "Thank you! Come again.");
        text("T_SIGN", "East: the fields. The hole leads down to the cave.");
        text("T_STONE", "The travel stone hums, and the world turns...");
        text("T_REWARD", "Task done! You get 100 gold.");
        text("T_CAVE_FOUND", "You found the cave! The guard sends 150 gold.");
    }

    static void writeTexts() throws IOException {
        int count = texts.lastKey() + 1;
        List<byte[]> entries = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            entries.add(textRecord(texts.getOrDefault(i, "")));
        }
        write("testres.trz0", bin(0, entries, false));
        names.put("BASE_TEXTS", count);
    }

    static byte[] textRecord(String s) {
        byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
        return bytes("u16", b.length, "b", b);
    }

    // ---------------------------------------------------------------------------------------
    // Images: every image is one flat colour at the size its use needs

    static final TreeMap<Integer, int[]> images = new TreeMap<>();   // id -> w, h, rgb (-1 clear)

    static void image(int from, int to, int w, int h, int rgb) {
        for (int i = from; i <= to; i++) {
            images.put(i, new int[] {w, h, rgb});
        }
    }

    static void image(String name, int id, int w, int h, int rgb) {
        names.put(name, id);
        image(id, id, w, h, rgb);
    }

    static void defineImages() {
        image(7, 18, 16, 24, 0x3050dc);            // the player on the map, 3 frames a direction
        image(41, 41, 4, 4, 0x78c8f0);             // frame corners
        image(43, 45, 4, 4, 0x78c8f0);
        image(46, 46, 8, 6, 0xffffff);             // arrows up and down, left and right
        image(48, 48, 8, 6, 0xffffff);
        image(47, 47, 6, 8, 0xffffff);
        image(49, 49, 6, 8, 0xffffff);
        image(1324, 1335, 16, 16, 0x78c850);       // map enemies by strength
        image(1336, 1347, 16, 16, 0xc8c83c);
        image(1348, 1359, 16, 16, 0xe68228);
        image(1360, 1371, 16, 16, 0xdc2828);
        image(1372, 1372, 12, 12, 0xfadc28);       // an item lying on the map
        image(1455, 1455, 120, 48, 0x3c5ac8);      // the title's emblem
        image(1519, 1519, 8, 8, 0xffffff);         // the talk marker
        image(1587, 1587, 16, 16, 0x3050dc);       // HUD: the heroes and the panel
        image(1588, 1588, 16, 16, 0xc83ca0);
        image(1589, 1589, 44, 28, 0x1e283c);
        int hero = id("IMAGE_HERO");                 // battle: the heroes, and each one down
        image(hero, hero, 24, 32, 0x3050dc);
        image(hero + 1, hero + 1, 32, 16, 0x707070);
        image(hero + 2, hero + 2, 24, 32, 0xc83ca0);
        image(hero + 3, hero + 3, 32, 16, 0x707070);
        image("IMG_SLIME", 1604, 24, 16, 0x50c850);
        image("IMG_WOLF", 1606, 28, 20, 0x8c6432);
        image("IMG_BAT", 1608, 24, 16, 0x8c3cb4);
        image("IMG_GHOST", 1610, 24, 28, 0xdcdcf0);
        image("IMG_WALL", 1620, 16, 16, 0x64646e);  // map tiles
        image("IMG_TREE", 1621, 16, 16, 0x1e6e28);
        image("IMG_WATER", 1622, 16, 16, 0x285ac8);
        image("IMG_HOUSE", 1623, 16, 16, 0x965a32);
        image("IMG_SIGN", 1624, 16, 16, 0xc8aa5a);
        image("IMG_ELDER", 1625, 16, 24, 0xe6e6e6);
        image("IMG_SELLER", 1626, 16, 24, 0xf0a028);
        image("IMG_GUARD", 1627, 16, 24, 0xc83232);
        image("IMG_STONE", 1628, 16, 16, 0x78a0dc);
        image("IMG_HOLE", 1629, 16, 16, 0x141414);
        image("IMG_ROCK", 1630, 16, 16, 0x463c50);
        image("IMG_FACE_ELDER", 1640, 32, 32, 0xe6e6e6); // dialog faces
        image("IMG_FACE_SELLER", 1641, 32, 32, 0xf0a028);
        image("IMG_FACE_GUARD", 1642, 32, 32, 0xc83232);
        image("IMG_FACE_STONE", 1643, 32, 32, 0x78a0dc);
        image("IMG_SPARK", 1650, 8, 8, 0xffff50);   // battle effects
        image("IMG_GLOW", 1651, 12, 12, 0x50ff78);
        image("IMG_SLEEP_A", 1652, 10, 10, 0x5078ff);
        image("IMG_SLEEP_B", 1653, 6, 6, 0x5078ff);
        image("IMG_STAR", 1654, 10, 10, 0xffd700);
        image("IMG_COIN", 1655, 8, 8, 0xffd700);     // shop icons
        image("IMG_BAG", 1656, 8, 8, 0xa07040);
        names.put("BASE_IMAGES", 1660);
    }

    static void writeImages() throws IOException {
        int count = id("BASE_IMAGES");
        Map<String, Integer> shapes = new LinkedHashMap<>();
        List<byte[]> pixels = new ArrayList<>();
        List<byte[]> palettes = new ArrayList<>();
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        table.writeBytes(bytes("u16", 0, "u16", count));
        for (int i = 0; i < count; i++) {
            int[] img = images.getOrDefault(i, new int[] {1, 1, -1});
            String key = img[0] + "x" + img[1] + ":" + img[2];
            Integer shape = shapes.get(key);
            if (shape == null) {
                shape = shapes.size();
                shapes.put(key, shape);
                pixels.add(flatImage(img[0], img[1], img[2] == -1 ? 0 : 1));
                palettes.add(palette(img[2]));
            }
            table.writeBytes(bytes("i32", shape << 18 | shape << 4));
        }
        write("i_inf.dat", table.toByteArray());
        names.put("BASE_SHAPES", shapes.size());
        write("i_img.bin0", bin(0, pixels, false));
        write("i_pal.bin0", bin(0, palettes, false));
    }

    // 4 bits a pixel when the size allows it, every pixel the same palette index
    static byte[] flatImage(int w, int h, int index) {
        boolean packed = (w * h) % 2 == 0;
        byte[] data = new byte[packed ? w * h / 2 : w * h];
        java.util.Arrays.fill(data, (byte) (packed ? index * 17 : index));
        return bytes("u8", packed ? 1 : 0, "u16", w, "u16", h, "b", data);
    }

    // Index 0 is always clear; index 1 is the colour
    static byte[] palette(int rgb) {
        if (rgb == -1) {
            return bytes("u8", 1, "u8", 0, "u8", 0, "u8", 0);
        }
        return bytes("u8", 2, "u8", 0, "u8", 0, "u8", 0, "u8", rgb >> 16 & 255, "u8", rgb >> 8 & 255, "u8", rgb & 255);
    }

    // The font: glyphs of a free font drawn into one strip, and their widths
    static void writeFont() throws IOException {
        Font font = new Font("DejaVu Sans", Font.PLAIN, 10);
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        FontMetrics metrics = probe.createGraphics().getFontMetrics(font);
        int height = metrics.getHeight();
        List<Integer> codes = new ArrayList<>();
        for (int c = 33; c < 256; c++) {
            if (c != 127 && (c < 128 || c >= 160)) {
                codes.add(c);
            }
        }
        int stripWidth = 0;
        for (int c : codes) {
            stripWidth += metrics.charWidth((char) c) + 1;
        }
        BufferedImage strip = new BufferedImage(stripWidth, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = strip.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(font);
        g.setColor(Color.WHITE);
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        table.writeBytes(bytes("u8", 0, "u8", codes.size(), "u8", height, "u8", metrics.charWidth(' ')));
        int x = 0;
        for (int c : codes) {
            int w = metrics.charWidth((char) c) + 1;
            g.drawString(String.valueOf((char) c), x, metrics.getAscent());
            table.writeBytes(bytes("u8", c, "u8", w, "u16", x));
            x += w;
        }
        ImageIO.write(strip, "png", OUT.resolve("EC-Font.png").toFile());
        write("ECFont.font", table.toByteArray());
    }

    // Eleven sounds: a note or two each, as format-0 MIDI files
    static void writeSounds() throws IOException {
        int[][] notes = {
            {57, 60}, {45, 40}, {84}, {40}, {52}, {60, 64}, {55, 59}, {62, 65}, {72, 76}, {48, 47}, {67, 72}};
        List<byte[]> entries = new ArrayList<>();
        for (int[] n : notes) {
            ByteArrayOutputStream track = new ByteArrayOutputStream();
            for (int note : n) {
                track.writeBytes(new byte[] {0, (byte) 0x90, (byte) note, 100, 0x60, (byte) 0x80, (byte) note, 0});
            }
            track.writeBytes(new byte[] {0, (byte) 0xff, 0x2f, 0});
            byte[] t = track.toByteArray();
            byte[] midi = bytes("b", "MThd".getBytes(), "i32", 6, "u16", 0, "u16", 1, "u16", 96,
                "b", "MTrk".getBytes(), "i32", t.length, "b", t);
            entries.add(bytes("i32", 4 + midi.length, "i32", 0x6d6964, "b", midi));
        }
        write("audio.bin0", bin(0, entries, false));
    }

    static void writeTables() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < 256; i++) {
            out.writeBytes(bytes("i32", (int) Math.round(65536 * Math.sin(2 * Math.PI * i / 256))));
        }
        for (int i = 0; i < 256; i++) {
            out.writeBytes(bytes("i32", (int) Math.round(65536 * Math.cos(2 * Math.PI * i / 256))));
        }
        write("fixedtables.dat", out.toByteArray());
        // Battle animations: frames of image, ticks, dx, dy
        TreeMap<Integer, byte[]> anims = new TreeMap<>();
        byte[] spark = bytes("u8", 1, "u16", id("IMG_SPARK"), "u8", 1, "u8", 0, "u8", 0);
        anims.put(id("ANIM_SLEEP"), bytes("u8", 4, "u16", id("IMG_SLEEP_A"), "u8", 4, "u8", 0, "u8", 0,
            "u16", id("IMG_SLEEP_B"), "u8", 4, "u8", 4, "u8", 250, "u16", id("IMG_SLEEP_A"), "u8", 4, "u8", 0,
            "u8", 244, "u16", id("IMG_SLEEP_B"), "u8", 4, "u8", 4, "u8", 238));
        write("ani.bin0", bin(0, table(anims, 10, spark), false));
    }

    // ---------------------------------------------------------------------------------------
    // Items, spells, enemies, quests

    static final TreeMap<Integer, byte[]> items = new TreeMap<>();
    static final TreeMap<Integer, byte[]> spells = new TreeMap<>();
    static final TreeMap<Integer, byte[]> enemies = new TreeMap<>();
    static final TreeMap<Integer, byte[]> quests = new TreeMap<>();

    // owner 1 Aren, 2 Lisa, 3 both; kind 0 weapon, 1 armour, 2 charm, 255 not worn
    static void item(String name, int id, String label, String about, int price, int special, int amount,
            int owner, int kind, int atk, int def, String animation) {
        names.put(name, id);
        text(name + "_NAME", label);
        text(name + "_ABOUT", about);
        items.put(id, bytes("u16", id(name + "_NAME"), "u16", id(name + "_ABOUT"), "u16", price, "u8", special,
            "u8", amount, "u8", owner, "u8", kind, "u16", atk, "u16", def, "u16",
            animation == null ? 65535 : id(animation)));
    }

    // kind: the effect (8 heal, 9 MP, 31 teleport, else the battle type); element 0-7; level 0-15
    static void spell(String name, int id, String label, int mp, int element, int turns, int level, int kind,
            int value, String animation) {
        names.put(name, id);
        text(name + "_NAME", label);
        spells.put(id, bytes("u16", id(name + "_NAME"), "u16", 532 + kind, "u16", 0, "u8", mp, "u8", element,
            "u8", turns, "u8", level, "u8", kind, "u16", value, "u16", animation == null ? 65535 : id(animation)));
    }

    static void defineItemsAndSpells() {
        names.put("ANIM_SLEEP", 8);
        scriptName("S_FX_HIT");
        scriptName("S_FX_SLASH");
        scriptName("S_FX_FIRE");
        scriptName("S_FX_HEAL");
        scriptName("S_FX_SLEEP");
        scriptName("S_FX_THUNDER");
        scriptName("S_FX_POISON");
        scriptName("S_FX_DRAIN");
        item("I_SWORD", 75, "Bronze sword", "A plain blade", 50, 0, 0, 1, 0, 5, 0, null);
        item("I_VEST", 80, "Leather vest", "Stiff leather", 40, 0, 0, 1, 1, 0, 3, null);
        item("I_STAFF", 43, "Oak staff", "A walking staff", 40, 0, 0, 2, 0, 3, 0, null);
        item("I_ROBE", 98, "Cloth robe", "A warm robe", 30, 0, 0, 2, 1, 0, 2, null);
        item("I_POTION", 10, "Potion", "Heals a hero", 10, 1, 10, 3, 255, 0, 0, "S_FX_HEAL");
        item("I_ETHER", 11, "Ether", "Restores MP", 20, 1, 11, 3, 255, 0, 0, "S_FX_HEAL");
        item("I_IRON_SWORD", 12, "Iron sword", "A keen blade", 120, 0, 0, 1, 0, 10, 0, null);
        item("I_SHIELD", 13, "Ember charm", "Wards off fire", 80, 2, 20, 3, 2, 0, 2, null);
        item("I_FANG", 14, "Wolf fang", "A trophy", 6, 0, 0, 3, 255, 0, 0, null);
        item("I_RING", 15, "Vigor ring", "Hardens the body", 90, 22, 120, 3, 2, 0, 1, null);
        item("I_HAT", 16, "Felt hat", "Keeps the rain off", 25, 0, 0, 2, 2, 0, 1, null);

        spell("SP_SLASH", 4, "Slash", 3, 6, 0, 1, 0, 5, "S_FX_SLASH");
        spell("SP_FIRE", 25, "Fire", 4, 0, 0, 2, 0, 3, "S_FX_FIRE");
        spell("SP_HEAL", 45, "Heal", 5, 6, 0, 1, 8, 40, "S_FX_HEAL");
        spell("SP_SLEEP", 68, "Sleep", 4, 6, 2, 3, 1, 0, "S_FX_SLEEP");
        spell("SP_POTION", 10, "Potion", 0, 6, 0, 0, 8, 30, "S_FX_HEAL");
        spell("SP_ETHER", 11, "Ether", 0, 6, 0, 0, 9, 20, "S_FX_HEAL");
        spell("SP_THUNDER", 12, "Thunder", 6, 2, 0, 4, 0, 4, "S_FX_THUNDER");
        spell("SP_POISON", 13, "Poison", 3, 3, 3, 2, 2, 8, "S_FX_POISON");
        spell("SP_TELEPORT", 14, "Teleport", 6, 6, 0, 5, 31, 0, null);
        spell("SP_FOCUS", 15, "Focus", 2, 6, 0, 6, 9, 15, "S_FX_HEAL");
        spell("SP_DRAIN", 16, "Drain", 3, 5, 0, 2, 10, 2, "S_FX_DRAIN");
    }

    // stats: hp, mp, atk, def (per cent of a blow taken), exp, gold, each times (level + 10) / 10
    static void enemy(String name, int id, String label, int image, int kind, int level, int[] stats,
            int[] drops, int[] spellIds) {
        names.put(name, id);
        text(name + "_NAME", label);
        byte[] record = bytes("u16", image, "u16", id(name + "_NAME"), "u16", kind, "u8", 0, "u8", level, "u8", 0,
            "u8", 0);
        for (int s : stats) {
            record = bytes("b", record, "u16", s);
        }
        for (int e = 0; e < 8; e++) {
            record = bytes("b", record, "u16", 100);
        }
        record = bytes("b", record, "u8", drops.length / 2);
        for (int i = 0; i < drops.length; i += 2) {
            record = bytes("b", record, "u16", drops[i], "u8", drops[i + 1]);
        }
        record = bytes("b", record, "u8", spellIds.length);
        for (int s : spellIds) {
            record = bytes("b", record, "u16", s);
        }
        enemies.put(id, record);
    }

    static void defineEnemies() {
        enemy("E_SLIME", 0, "Slime", id("IMG_SLIME"), 0, 1, new int[] {7, 0, 90, 100, 120, 8},
            new int[] {id("I_POTION"), 50}, new int[] {});
        enemy("E_WOLF", 1, "Wolf", id("IMG_WOLF"), 1, 2, new int[] {9, 0, 110, 100, 160, 12},
            new int[] {id("I_FANG"), 70}, new int[] {});
        enemy("E_BAT", 2, "Bat", id("IMG_BAT"), 2, 3, new int[] {8, 20, 105, 100, 200, 15},
            new int[] {id("I_ETHER"), 30}, new int[] {id("SP_DRAIN"), id("SP_POISON")});
        enemy("E_GHOST", 3, "Ghost", id("IMG_GHOST"), 3, 4, new int[] {11, 30, 120, 100, 260, 25},
            new int[] {id("I_POTION"), 60, id("I_ETHER"), 40}, new int[] {id("SP_SLEEP")});
    }

    // type 0/1 kill arg0's kind in area, 2 collect item arg0, 3 reach the rectangle, 4 talk
    static void quest(String name, int id, String title, String about, String next, String done, String taken,
            int type, int arg0, int arg1, int area, int[] rect) {
        names.put(name, id);
        text(name + "_NAME", title);
        text(name + "_ABOUT", about);
        quests.put(id, bytes("u16", id(name + "_NAME"), "u16", id(name + "_ABOUT"), "u16",
            next == null ? 65535 : id(next), "u16", done == null ? 65535 : id(done), "u16",
            taken == null ? 65535 : id(taken), "u8", type, "u16", arg0, "u16", arg1, "u8", area,
            "u16", rect[0], "u16", rect[1], "u16", rect[2], "u16", rect[3]));
    }

    static void defineQuests() {
        int[] none = {0, 0, 0, 0};
        quest("Q_ELDER", 43, "Meet the elder", "The elder of the village waits for you in the north.",
            null, "S_Q_ELDER_DONE", "S_Q_ELDER_HINT", 4, 0, 0, 255, none);
        quest("Q_SLIMES", 44, "Slime cull", "Beat " + V + "\u0013 more " + V + "\u0014 in the fields.",
            null, "S_Q_REWARD", null, 0, id("E_SLIME"), 3, 1, none);
        quest("Q_FANGS", 45, "Wolf fangs", "Bring " + V + "\u0013 more " + V + "\u0016 to the guard.",
            null, "S_Q_REWARD", null, 2, id("I_FANG"), 2, 1, none);
        quest("Q_CAVE", 46, "The cave", "Find the cave east of the fields.",
            null, "S_Q_CAVE_DONE", null, 3, 0, 0, 1, new int[] {7, 0, 10, 3});
        quest("Q_HUNT", 47, "Hunt", "Hunt " + V + "\u0013 more " + V + "\u0014.",
            null, "S_Q_REWARD", null, 0, id("E_SLIME"), 2, 1, none);
    }

    static void writeRecords() throws IOException {
        write("items.bin0", bin(0, table(items, 99, items.get(id("I_FANG"))), false));
        write("spells.bin0", bin(0, table(spells, 69, spells.get(id("SP_SLASH"))), false));
        write("enemies.bin0", bin(0, table(enemies, enemies.lastKey() + 1, null), false));
        write("quests.bin0", bin(0, table(quests, 48, quests.get(id("Q_ELDER"))), false));
    }

    // ---------------------------------------------------------------------------------------
    // Maps

    static final TreeMap<Integer, byte[]> maps = new TreeMap<>();
    static final List<byte[]> spritesets = new ArrayList<>();
    static final List<byte[]> megatiles = new ArrayList<>();
    static final List<byte[]> mapareas = new ArrayList<>();

    // Tile letters: the image slot in every spriteset, and whether it blocks
    static final String TILES = "#THSEKGO~C";
    static final String SOLID = "#THSEKGO~";

    static byte[] spriteset(int background, int... imageIds) {
        byte[] b = bytes("u8", background >> 16 & 255, "u8", background >> 8 & 255, "u8", background & 255,
            "i32", imageIds.length);
        for (int i : imageIds) {
            b = bytes("b", b, "i32", i);
        }
        return b;
    }

    // exits: top, right, bottom, left as {map or -1, arrival x or 255, arrival y}
    static void map(int id, int x, int y, int w, int h, int area, int music, int sprites, int tiles, int maparea,
            int[][] exits) {
        byte[] b = bytes("u8", x, "u8", y, "u8", w, "u8", h, "u8", area, "u8", music, "u16", sprites, "u16", tiles,
            "u16", maparea);
        for (int[] e : exits) {
            b = bytes("b", b, "u16", e[0] < 0 ? 65535 : e[0], "u8", 0, "u8", e[1], "u8", e[2]);
        }
        maps.put(id, b);
    }

    static final int[] NO_EXIT = {-1, 255, 255};

    // A compact map drawn as letters, 6 x 6 tiles a chunk; entity letters start the named scripts
    static int compactTiles(String[] rows, Map<Character, String> entities) {
        int cols = rows[0].length() / 6;
        int chunkRows = rows.length / 6;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int tileCount = 0;
        int entityCount = 0;
        ByteArrayOutputStream chunks = new ByteArrayOutputStream();
        for (int cy = 0; cy < chunkRows; cy++) {
            for (int cx = 0; cx < cols; cx++) {
                List<int[]> tiles = new ArrayList<>();
                List<int[]> found = new ArrayList<>();
                byte[] solid = new byte[5];
                for (int ty = 0; ty < 6; ty++) {
                    for (int tx = 0; tx < 6; tx++) {
                        char ch = rows[cy * 6 + ty].charAt(cx * 6 + tx);
                        if (TILES.indexOf(ch) >= 0) {
                            tiles.add(new int[] {tx << 4 | ty, TILES.indexOf(ch)});
                        }
                        if (SOLID.indexOf(ch) >= 0) {
                            int k = ty * 6 + tx;
                            solid[k >> 3] |= 1 << (k & 7);
                        }
                        if (entities.containsKey(ch)) {
                            found.add(new int[] {tx, ty, id(entities.get(ch))});
                        }
                    }
                }
                chunks.writeBytes(bytes("u8", 0, "u8", 0, "u8", tiles.size()));
                for (int[] t : tiles) {
                    chunks.writeBytes(bytes("u8", t[0], "u8", t[1]));
                }
                chunks.writeBytes(bytes("u8", 0, "b", solid, "u8", found.size()));
                for (int[] e : found) {
                    chunks.writeBytes(bytes("u8", e[0], "u8", e[1], "i32", e[2]));
                }
                chunks.writeBytes(bytes("u8", 255, "u8", 255, "u8", 255, "u8", 255));
                tileCount += tiles.size();
                entityCount += found.size();
            }
        }
        out.writeBytes(bytes("u8", 1, "u8", 0, "i32", cols * chunkRows, "i32", tileCount, "i32", entityCount,
            "u16", cols * 6, "u16", chunkRows * 6, "i32", cols * chunkRows));
        out.writeBytes(chunks.toByteArray());
        for (int type = 1; type < 14; type++) {
            out.writeBytes(bytes("i32", 0));
        }
        megatiles.add(out.toByteArray());
        return megatiles.size() - 1;
    }

    /*
     * The chunk set of the generated maps: one variant of each of the 14 room types. A type stands
     * for the corners of the chunk that lie on the generated path (bit 0 top left, 1 top right, 2
     * bottom left, 3 bottom right); each such corner opens the 3 x 3 quarter beside it, the rest is
     * wall. Open ground may hold enemies (every fourth tile, none on the chunk's edge, where the
     * entries are) and items (the quarter's middle).
     */
    static int generatedTiles() {
        int[] cornersOfType = {12, 5, 3, 10, 4, 8, 1, 2, 13, 14, 7, 11, 15, 0};
        ByteArrayOutputStream chunks = new ByteArrayOutputStream();
        int tileCount = 0;
        for (int type = 0; type < 14; type++) {
            int corners = cornersOfType[type];
            List<Integer> walls = new ArrayList<>();
            byte[] solid = new byte[5];
            byte[] enemy = new byte[5];
            byte[] item = new byte[5];
            for (int ty = 0; ty < 6; ty++) {
                for (int tx = 0; tx < 6; tx++) {
                    int k = ty * 6 + tx;
                    boolean open = (corners >> ((ty / 3) * 2 + tx / 3) & 1) == 1;
                    if (!open) {
                        walls.add((tx + 3) << 4 | (ty + 3));
                        solid[k >> 3] |= 1 << (k & 7);
                    } else if (tx % 3 == 1 && ty % 3 == 1) {
                        item[k >> 3] |= 1 << (k & 7);
                    } else if ((tx + ty) % 4 == 0 && tx % 5 != 0 && ty % 5 != 0) {
                        enemy[k >> 3] |= 1 << (k & 7);
                    }
                }
            }
            chunks.writeBytes(bytes("i32", 1, "u8", walls.size()));
            for (int pos : walls) {
                chunks.writeBytes(bytes("u8", pos, "u8", 0));
            }
            chunks.writeBytes(bytes("u8", 0, "u8", 0, "u8", 0, "b", solid, "b", enemy, "b", item, "u8", 0,
                "u8", 0, "u8", 0, "u8", 0, "u8", 0));
            tileCount += walls.size();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(bytes("u8", 0, "u8", 0, "i32", 14, "i32", tileCount, "i32", 0, "u16", 0, "u16", 0));
        out.writeBytes(chunks.toByteArray());
        megatiles.add(out.toByteArray());
        return megatiles.size() - 1;
    }

    // chances in per cent; enemies and items as {id, from roll}
    static int maparea(int itemChance, int enemyChance, int group, int minLevel, int maxLevel, int[][] foes,
            int[][] finds) {
        byte[] b = bytes("u8", itemChance, "u8", enemyChance, "u8", group, "u8", minLevel, "u8", maxLevel,
            "i32", 0, "u8", foes.length);
        for (int[] f : foes) {
            b = bytes("b", b, "i32", f[0], "u8", f[1]);
        }
        b = bytes("b", b, "u8", finds.length);
        for (int[] f : finds) {
            b = bytes("b", b, "i32", f[0], "u8", f[1]);
        }
        mapareas.add(b);
        return mapareas.size() - 1;
    }

    // A town: walls around, a few houses, none in the chunk of the arrival cell, a way out at the bottom
    static String[] town(int cols, int rows, int cellX, int cellY) {
        String[] art = new String[rows * 6];
        for (int y = 0; y < art.length; y++) {
            StringBuilder row = new StringBuilder();
            for (int x = 0; x < cols * 6; x++) {
                boolean edge = x == 0 || y == 0 || x == cols * 6 - 1 || y == art.length - 1;
                boolean gate = y == art.length - 1 && Math.abs(x - cols * 3) <= 1;
                boolean house = x % 6 >= 1 && x % 6 <= 3 && y % 6 >= 1 && y % 6 <= 2 && (x / 6 + y / 6) % 2 == 0
                    && (x / 6 != cellX / 6 || y / 6 != cellY / 6);
                row.append(edge && !gate ? '#' : house ? 'H' : '.');
            }
            art[y] = row.toString();
        }
        return art;
    }

    static void defineMaps() {
        int blank = spritesetIndex(0x000000);
        int village = spritesetIndex(0x50963c);
        int field = spritesetIndex(0x64b450);
        int cave = spritesetIndex(0x282832);
        names.put("MAP_START", 136);
        names.put("MAP_FIELD", 30);
        names.put("MAP_CAVE", 31);
        // Every map id up to the start map has a record; the unused ones are one empty chunk
        int empty = compactTiles(new String[] {"......", "......", "......", "......", "......", "......"},
            Map.of());
        for (int i = 0; i < 137; i++) {
            map(i, 0, 0, 1, 1, 255, 255, blank, empty, 0, new int[][] {NO_EXIT, NO_EXIT, NO_EXIT, NO_EXIT});
        }
        int generated = generatedTiles();
        int calm = maparea(0, 0, 1, 1, 1, new int[][] {}, new int[][] {});
        int meadow = maparea(30, 20, 3, 1, 2, new int[][] {{id("E_SLIME"), 0}, {id("E_WOLF"), 60}},
            new int[][] {{id("I_POTION"), 0}, {id("I_FANG"), 50}});
        int depths = maparea(25, 25, 3, 2, 4, new int[][] {{id("E_BAT"), 0}, {id("E_GHOST"), 50}},
            new int[][] {{id("I_ETHER"), 0}, {id("I_POTION"), 50}});
        String[] start = {
            "##################",
            "#....E......K....#",
            "#..HHH.....HHH...#",
            "#..HHH.....HHH...#",
            "#................#",
            "#..S.........O....",
            "#.................",
            "#.................",
            "#..G.........C...#",
            "#...TT.......TT..#",
            "#...TT...~~..TT..#",
            "##################"};
        Map<Character, String> people = new HashMap<>();
        people.put('E', "S_ELDER");
        people.put('K', "S_SELLER");
        people.put('G', "S_GUARD");
        people.put('S', "S_SIGN");
        people.put('O', "S_STONE");
        people.put('C', "S_HOLE");
        map(136, 0, 0, 3, 2, 1, 1, village, compactTiles(start, people), calm,
            new int[][] {NO_EXIT, {30, 255, 255}, NO_EXIT, NO_EXIT});
        map(30, 3, 0, 4, 3, 1, 0, field, generated, meadow,
            new int[][] {NO_EXIT, {31, 255, 255}, NO_EXIT, {136, 16, 6}});
        map(31, 7, 0, 4, 3, 1, 2, cave, generated, depths,
            new int[][] {NO_EXIT, NO_EXIT, NO_EXIT, {30, 255, 255}});
        // The towns the travel stone and the teleport spell reach, all in area 2, with the cell that
        // GameMap.selectTarget sets the hero on, which lies on open ground
        int[][] towns = {{1, 0, 0, 4, 3, 18, 12}, {22, 5, 0, 3, 2, 15, 7}, {47, 0, 4, 3, 2, 10, 7},
            {79, 3, 4, 2, 3, 9, 10}, {116, 6, 4, 4, 3, 18, 12}};
        for (int[] t : towns) {
            map(t[0], t[1], t[2], t[3], t[4], 2, 1, village, compactTiles(town(t[3], t[4], t[5], t[6]), Map.of()), calm,
                new int[][] {NO_EXIT, NO_EXIT, {136, 9, 8}, NO_EXIT});
        }
    }

    static int spritesetIndex(int background) {
        int wall = background == 0x282832 ? id("IMG_ROCK") : background == 0x64b450 ? id("IMG_TREE")
            : id("IMG_WALL");
        spritesets.add(spriteset(background, wall, id("IMG_TREE"), id("IMG_HOUSE"), id("IMG_SIGN"),
            id("IMG_ELDER"), id("IMG_SELLER"), id("IMG_GUARD"), id("IMG_STONE"), id("IMG_WATER"), id("IMG_HOLE")));
        return spritesets.size() - 1;
    }

    static void writeMaps() throws IOException {
        write("maps.bin0", bin(0, table(maps, 137, null), false));
        write("spritesets.bin0", bin(0, spritesets, false));
        write("megatiles.bin0", bin(0, megatiles, false));
        write("maparea.bin0", bin(0, mapareas, false));
    }

    // ---------------------------------------------------------------------------------------
    // Scripts, written by operation name: "OP a w word1 word2 ...", "_" for an unused argument;
    // "name:" marks a jump target

    static final TreeMap<Integer, String[]> scripts = new TreeMap<>();
    static int nextScript = 9;

    static void scriptName(String name) {
        if (!names.containsKey(name)) {
            while (reservedScript(nextScript)) {
                nextScript++;
            }
            names.put(name, nextScript++);
        }
    }

    static boolean reservedScript(int n) {
        return n == 43 || n == 58 || n == 117;
    }

    static void script(String name, String... lines) {
        scriptName(name);
        scripts.put(id(name), lines);
    }

    static void script(int id, String... lines) {
        scripts.put(id, lines);
    }

    static byte[] assemble(String[] lines) {
        Map<String, Integer> labels = new HashMap<>();
        int block = 0;
        for (String line : lines) {
            String[] parts = line.trim().split("\\s+");
            if (parts[0].endsWith(":")) {
                labels.put(parts[0].substring(0, parts[0].length() - 1), block);
            } else {
                block += 1 + (Math.max(0, parts.length - 3) + 1) / 2;
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String line : lines) {
            String[] parts = line.trim().split("\\s+");
            if (parts[0].endsWith(":")) {
                continue;
            }
            int[] args = new int[parts.length - 1];
            for (int i = 1; i < parts.length; i++) {
                String p = parts[i];
                args[i - 1] = p.equals("_") ? 0 : p.matches("-?\\d+") ? Integer.parseInt(p)
                    : labels.containsKey(p) ? labels.get(p) : id(p);
            }
            out.write(id("OP_" + parts[0]));
            out.write(args.length > 0 ? args[0] : 0);
            int w = args.length > 1 ? args[1] : 0;
            out.write(w >> 8);
            out.write(w);
            for (int i = 2; i < args.length; i++) {
                out.write(args[i] >> 8);
                out.write(args[i]);
            }
            if (args.length > 2 && (args.length - 2) % 2 == 1) {
                out.write(0);
                out.write(0);
            }
        }
        return out.toByteArray();
    }

    static void writeScripts() throws IOException {
        int count = Math.max(118, scripts.lastKey() + 1);
        List<byte[]> entries = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            byte[] code = assemble(scripts.getOrDefault(i, new String[] {"END"}));
            entries.add(bytes("u16", code.length, "b", code));
        }
        write("scripts.bin0", bin(0, entries, false));
        names.put("BASE_SCRIPTS", count);
    }

    static void defineScripts() {
        script(0, "END");
        script(1, "END");
        script(2, "GIVE 3 I_POTION", "GIVE 1 I_ETHER", "END");
        script(43, "END");
        script(58, "POPUP 1 T_ABOUT_TEXT 0", "END");
        script(117, "END");

        // The title: its menu, each row a script
        script(id("SCRIPT_TITLE"),
            "FAST 1",
            "LIST 0 60 140 120 130 1",
            "LIST_SET 0 LIST_WRAP 1",
            "ROW 0 T_NEW S_NEW_GAME 0",
            "IF_SAVE _ saved",
            "JUMP _ rest",
            "saved:",
            "ROW 0 T_CONTINUE S_CONTINUE 0",
            "rest:",
            "IF_SOUND _ on",
            "ROW 0 T_SOUND_OFF S_SOUND 0",
            "JUMP _ more",
            "on:",
            "ROW 0 T_SOUND_ON S_SOUND 0",
            "more:",
            "ROW 0 T_PACKS S_PACKS 0",
            "ROW 0 T_ABOUT S_ABOUT 0",
            "ROW 0 T_EXIT S_EXIT 0",
            "ACTIVE 0",
            "END");
        script("S_NEW_GAME", "NEW_GAME", "END");
        script("S_CONTINUE", "CONTINUE", "END");
        script("S_SOUND",
            "SOUND_SWITCH",
            "IF_SOUND _ on",
            "RETEXT 0 T_SOUND_OFF",
            "END",
            "on:",
            "RETEXT 0 T_SOUND_ON",
            "END");
        script("S_PACKS",
            "FAST 1",
            "HIDE 0",
            "LIST 1 10 20 220 130 1",
            "LIST_SET 1 LIST_STYLE 2",
            "SET VAR_NEXT S_PACK_GET",
            "SET VAR_FOCUS -1",
            "IF_PACKS 1 offline",
            "ROW 1 T_INSTALLED S_PACKS_INSTALLED 0",
            "LIST 2 10 160 220 110 1",
            "LIST_SET 2 LIST_STYLE 2",
            "SET VAR_NEXT S_PACK_REMOVE",
            "FILL 2 FILL_INSTALLED",
            "ACTIVE 1",
            "SOFT_TEXT 0 T_BACK",
            "SOFT_KEY 0 S_PACKS_BACK",
            "END",
            "offline:",
            "LIST_SET 1 LIST_STYLE 4",
            "LIST_SET 1 LIST_BACK 0",
            "POPUP 1 TEXT_NO_SERVER 0",
            "ACTIVE 1",
            "END");
        script("S_PACK_GET", "FAST 1", "PACK_GET", "SET VAR_NEXT S_PACK_REMOVE", "FILL 2 FILL_INSTALLED", "END");
        script("S_PACK_REMOVE", "FAST 1", "PACK_REMOVE", "FILL 2 FILL_INSTALLED", "ACTIVE 1", "END");
        script("S_PACKS_INSTALLED", "ACTIVE 2", "END");
        script("S_PACKS_BACK", "FAST 1", "SOFT_TEXT 0 -1", "SOFT_KEY 0 -1", "DROP 1", "DROP 2", "SHOW 0", "ACTIVE 0", "END");
        script("S_ABOUT",
            "FAST 1",
            "HIDE 0",
            "LIST 1 10 30 220 20 1",
            "LIST_SET 1 LIST_STYLE 4",
            "LIST_SET 1 LIST_BACK 0",
            "FAST 0",
            "RESIZE 1 220 250 20",
            "POPUP 1 T_ABOUT_TEXT 1",
            "ACTIVE 1",
            "END");
        script("S_EXIT", "MUSIC_STOP", "QUIT 0 10", "END");
        // The people of the start map; their tiles start these scripts
        names.put("STORY", 200);
        names.put("VAR_HINT", 104);
        script("S_ELDER",
            "loop:",
            "ACTOR 1",
            "IF_REPORT _ Q_ELDER tasks",
            "IF_REPORT _ Q_SLIMES loop",
            "IF_REPORT _ Q_HUNT loop",
            "IF_QUEST _ Q_SLIMES busy",
            "IF_QUEST _ Q_HUNT busy",
            "DIALOG _ T_ELDER_MORE IMG_FACE_ELDER",
            "JUMP _ give",
            "tasks:",
            "DIALOG _ T_ELDER_TASKS IMG_FACE_ELDER",
            "give:",
            "MAP_MODE 0",
            "QUEST_RANDOM _ Q_SLIMES",
            "QUEST_HUNT 1 Q_HUNT",
            "JUMP _ loop",
            "busy:",
            "DIALOG _ T_ELDER_BUSY IMG_FACE_ELDER",
            "MAP_MODE 0",
            "JUMP _ loop");
        script("S_GUARD",
            "loop:",
            "ACTOR 1",
            "IF_ITEM 2 I_FANG fangs",
            "checked:",
            "IF_QUEST _ Q_FANGS busy",
            "IF_QUEST _ Q_CAVE busy",
            "IF_FLAG 0 STORY idle",
            "SET_FLAG 0 STORY",
            "DIALOG _ T_GUARD_TASKS IMG_FACE_GUARD",
            "CALL _ back",
            "QUEST _ Q_FANGS",
            "QUEST _ Q_CAVE",
            "JUMP _ loop",
            "fangs:",
            "IF_REPORT _ Q_FANGS paid",
            "JUMP _ checked",
            "paid:",
            "TAKE 2 I_FANG",
            "JUMP _ loop",
            "busy:",
            "DIALOG _ T_GUARD_BUSY IMG_FACE_GUARD",
            "CALL _ back",
            "JUMP _ loop",
            "idle:",
            "DIALOG _ T_GUARD_IDLE IMG_FACE_GUARD",
            "CALL _ back",
            "JUMP _ loop",
            "back:",
            "MAP_MODE 0",
            "RET");
        script("S_SELLER",
            "loop:",
            "ACTOR 1",
            "IF_GOLD _ 10 hello",
            "DIALOG _ T_SELLER_POOR IMG_FACE_SELLER",
            "JUMP _ in",
            "hello:",
            "DIALOG _ T_SELLER_HELLO IMG_FACE_SELLER",
            "in:",
            "MAP_MODE 0",
            "RUN _ S_SHOP_VISIT",
            "JUMP _ loop");
        script("S_SHOP_VISIT", "SHOP", "WAIT _ 20", "DIALOG _ T_SELLER_BYE IMG_FACE_SELLER", "MAP_MODE 0", "END");
        script("S_SIGN",
            "loop:",
            "ACTOR 1",
            "IF_PACK 1 news",
            "DIALOG _ T_SIGN -1",
            "MAP_MODE 0",
            "JUMP _ loop",
            "news:",
            "DIALOG _ BASE_TEXTS BASE_IMAGES",
            "MAP_MODE 0",
            "JUMP _ loop");
        script("S_STONE",
            "SET 20 1",
            "loop:",
            "ACTOR 1",
            "DIALOG _ T_STONE IMG_FACE_STONE",
            "MAP_MODE 0",
            "RUN_WAIT _ S_STONE_HUM",
            "WARP",
            "JUMP _ loop");
        script("S_STONE_HUM", "SOUND _ 4", "WAIT _ 12", "END");
        script("S_HOLE", "ACTOR 0", "DOOR 3 MAP_CAVE", "END");
        // Quest scenes: when a quest is taken, and when it is done
        script("S_Q_ELDER_HINT",
            "FAST 1",
            "IF_VAR VAR_HINT 1 done",
            "ADD VAR_HINT 1",
            "FAST 0",
            "DIALOG _ T_HINT -1",
            "MAP_MODE 0",
            "done:",
            "END");
        script("S_Q_ELDER_DONE", "GOLD _ 50", "END");
        script("S_Q_REWARD", "GOLD _ 100", "DIALOG _ T_REWARD -1", "MAP_MODE 0", "END");
        script("S_Q_CAVE_DONE", "GOLD _ 150", "DIALOG _ T_CAVE_FOUND -1", "MAP_MODE 0", "END");
        // The level-up hook teaches spells; the results screen's flourish
        script(1, "LEARN 0 SP_TELEPORT 2", "LEARN 0 SP_FOCUS 2", "LEARN 1 SP_THUNDER 2", "END");
        script(117, "FAST 1", "OBJ 110 IMG_STAR 7 0", "SOUND _ 8", "FAST 0", "OBJ_MOVE 110 5 4 0", "OBJ_WAIT_MOVE 110",
            "OBJ_REMOVE 110", "END");

        // The in-game menu: the party on top, the main list, a list for what it opens
        script(id("SCRIPT_MENU"),
            "FAST 1",
            "LIST 1 5 5 230 70 2",
            "LIST_SET 1 LIST_STYLE 5",
            "LIST_SET 1 LIST_HEADER T_PARTY",
            "SET VAR_NEXT -1",
            "SET VAR_FOCUS -1",
            "FILL 1 FILL_HEROES",
            "LIST 0 5 92 95 150 1",
            "LIST_SET 0 LIST_STYLE 2",
            "LIST_SET 0 LIST_BACK 2",
            "ROW_FOCUS 0 T_M_ITEMS S_M_ITEMS 0 S_M_HINT T_H_ITEMS",
            "ROW_FOCUS 0 T_M_EQUIP S_M_EQUIP 0 S_M_HINT T_H_EQUIP",
            "ROW_FOCUS 0 T_M_SPELLS S_M_SPELLS 0 S_M_HINT T_H_SPELLS",
            "ROW_FOCUS 0 T_M_QUESTS S_M_QUESTS 0 S_M_HINT T_H_QUESTS",
            "ROW_FOCUS 0 T_M_SAVE S_M_SAVE 0 S_M_HINT T_H_SAVE",
            "ROW_FOCUS 0 T_M_MAP S_M_MAP 0 S_M_HINT T_MENU_HINT",
            "ROW_FOCUS 0 T_M_TITLE S_M_TITLE 0 S_M_HINT T_H_TITLE",
            "LIST 2 105 92 130 150 1",
            "LIST_SET 2 LIST_STYLE 2",
            "ACTIVE 0",
            "SOFT_TEXT 0 T_BACK",
            "SOFT_KEY 0 S_M_BACK",
            "INFO -1 T_MENU_HINT",
            "END");
        script("S_M_INFO", "INFO 2", "END");
        script("S_M_HINT", "INFO 0", "END");
        script("S_M_ITEMS", "FAST 1", "SET VAR_NEXT S_M_ITEM_USE", "SET VAR_FOCUS S_M_INFO", "FILL 2 FILL_ITEMS",
            "ACTIVE 2", "INFO 2", "END");
        script("S_M_ITEM_USE", "FAST 1", "KEEP VAR_ITEM", "SET VAR_NEXT S_M_ITEM_ON", "FILL 1 FILL_HEROES", "ACTIVE 1",
            "INFO -1 T_WHO", "END");
        script("S_M_ITEM_ON", "FAST 1", "USE_ITEM", "SET VAR_NEXT -1", "FILL 1 FILL_HEROES",
            "SET VAR_NEXT S_M_ITEM_USE", "FILL 2 FILL_ITEMS", "ACTIVE 2", "INFO 2", "END");
        script("S_M_EQUIP", "FAST 1", "SET VAR_NEXT S_M_EQUIP_HERO", "FILL 1 FILL_HEROES", "ACTIVE 1",
            "INFO -1 T_WHO", "END");
        script("S_M_EQUIP_HERO", "FAST 1", "HERO -1", "SET VAR_NEXT S_M_EQUIP_DO", "SET VAR_FOCUS S_M_INFO",
            "FILL 2 FILL_EQUIP", "ACTIVE 2", "INFO 2", "END");
        script("S_M_EQUIP_DO", "FAST 1", "EQUIP", "FILL 2 FILL_EQUIP", "INFO 2", "END");
        script(43, "SOUND _ 2", "INFO -1 T_TAKEN_OFF", "END");
        script("S_M_SPELLS", "FAST 1", "SET VAR_NEXT S_M_SPELL_HERO", "FILL 1 FILL_HEROES", "ACTIVE 1",
            "INFO -1 T_WHO", "END");
        script("S_M_SPELL_HERO", "FAST 1", "HERO -1", "SET VAR_NEXT S_M_SPELL_PICK", "SET VAR_FOCUS S_M_INFO",
            "FILL 2 FILL_SPELLS", "ACTIVE 2", "INFO 2", "END");
        script("S_M_SPELL_PICK",
            "FAST 1",
            "KEEP VAR_SPELL",
            "IF_KIND _ 8 who",
            "IF_KIND _ 9 who",
            "IF_KIND _ 31 towns",
            "SOUND _ 3",
            "END",
            "who:",
            "SET VAR_NEXT S_M_CAST",
            "FILL 1 FILL_HEROES",
            "ACTIVE 1",
            "INFO -1 T_WHO",
            "END",
            "towns:",
            "LIST 3 105 92 130 110 1",
            "LIST_SET 3 LIST_STYLE 2",
            "ROW 3 T_TOWN1 S_M_CAST 0",
            "ROW 3 T_TOWN2 S_M_CAST 1",
            "ROW 3 T_TOWN3 S_M_CAST 2",
            "ROW 3 T_TOWN4 S_M_CAST 3",
            "ROW 3 T_TOWN5 S_M_CAST 4",
            "ACTIVE 3",
            "INFO -1 T_WHERE",
            "END");
        script("S_M_CAST", "FAST 1", "CAST", "DROP 3", "SET VAR_NEXT -1", "FILL 1 FILL_HEROES",
            "SET VAR_NEXT S_M_SPELL_PICK", "FILL 2 FILL_SPELLS", "ACTIVE 2", "INFO 2", "END");
        script("S_M_QUESTS", "FAST 1", "SET VAR_NEXT S_M_QUEST_PICK", "SET VAR_FOCUS S_M_INFO", "FILL 2 FILL_QUESTS",
            "ACTIVE 2", "INFO 2", "END");
        script("S_M_QUEST_PICK", "FAST 1", "QUEST_PICK", "FILL 2 FILL_QUESTS", "INFO 2", "END");
        script("S_M_SAVE", "SAVE", "END");
        script("S_M_MAP", "TO_MAP", "END");
        script("S_M_TITLE", "SCENE_MODE 0", "SCENE SCENE_TITLE", "END");
        script("S_M_BACK", "FAST 1", "DROP 3", "SET VAR_NEXT -1", "FILL 1 FILL_HEROES", "ACTIVE 0",
            "INFO -1 T_MENU_HINT", "END");

        // The shop: buy from its goods, sell from the bag
        script(id("SCRIPT_SHOP"),
            "FAST 1",
            "LIST 0 5 92 95 70 1",
            "LIST_SET 0 LIST_STYLE 2",
            "LIST_SET 0 LIST_BACK 2",
            "ROW 0 T_BUY S_SHOP_BUY 0",
            "ICON 0 IMG_COIN",
            "ROW 0 T_SELL S_SHOP_SELL 0",
            "ICON 0 IMG_BAG",
            "ROW 0 T_LEAVE S_M_MAP 0",
            "LIST 2 105 92 130 150 1",
            "LIST_SET 2 LIST_STYLE 2",
            "ACTIVE 0",
            "SOFT_TEXT 0 T_BACK",
            "SOFT_KEY 0 S_SHOP_BACK",
            "INFO -1 T_SHOP_HINT",
            "END");
        script("S_SHOP_BUY",
            "FAST 1",
            "LIST 2 105 92 130 150 1",
            "LIST_SET 2 LIST_STYLE 2",
            "ROW_ITEM 2 I_POTION S_SHOP_BUY_DO S_M_INFO",
            "ROW_ITEM 2 I_ETHER S_SHOP_BUY_DO S_M_INFO",
            "ROW_ITEM 2 I_IRON_SWORD S_SHOP_BUY_DO S_M_INFO",
            "ROW_ITEM 2 I_SHIELD S_SHOP_BUY_DO S_M_INFO",
            "ROW_ITEM 2 I_RING S_SHOP_BUY_DO S_M_INFO",
            "ROW_ITEM 2 I_HAT S_SHOP_BUY_DO S_M_INFO",
            "ACTIVE 2",
            "INFO 2",
            "END");
        script("S_SHOP_BUY_DO", "BUY", "END");
        script("S_SHOP_SELL", "FAST 1", "SET VAR_NEXT S_SHOP_SELL_DO", "SET VAR_FOCUS S_M_INFO", "FILL 2 FILL_SELL",
            "ACTIVE 2", "INFO 2", "END");
        script("S_SHOP_SELL_DO", "FAST 1", "SELL", "FILL 2 FILL_SELL", "INFO 2", "END");
        script("S_SHOP_BACK", "ACTIVE 0", "INFO -1 T_SHOP_HINT", "END");

        // The battle: a hero's commands, then what they open
        script(id("SCRIPT_BATTLE_MENU"),
            "FAST 1",
            "LIST 0 5 225 100 85 1",
            "LIST_SET 0 LIST_STYLE 2",
            "ROW 0 T_ATTACK S_B_ATTACK 0",
            "ROW 0 T_SPELL S_B_SPELL 0",
            "ROW 0 T_ITEM S_B_ITEM 0",
            "ROW 0 T_FLEE S_B_FLEE 0",
            "ACTIVE 0",
            "SOFT_TEXT 0 T_BACK",
            "SOFT_KEY 0 S_B_BACK",
            "END");
        script("S_B_ATTACK", "FAST 1", "SET VAR_NEXT S_B_TARGET", "SET VAR_FOCUS -1", "COMMAND 0", "END");
        script("S_B_SPELL", "FAST 1", "SET VAR_NEXT S_B_SPELL_PICK", "SET VAR_FOCUS -1", "COMMAND 1", "END");
        script("S_B_SPELL_PICK", "FAST 1", "KEEP VAR_SPELL", "SET VAR_NEXT S_B_TARGET", "COMMAND 4", "END");
        script("S_B_ITEM", "FAST 1", "SET VAR_NEXT S_B_ITEM_PICK", "SET VAR_FOCUS -1", "COMMAND 2", "END");
        script("S_B_ITEM_PICK", "FAST 1", "KEEP VAR_ITEM", "SET VAR_NEXT S_B_TARGET", "COMMAND 5", "END");
        script("S_B_TARGET", "TARGET", "END");
        script("S_B_FLEE", "COMMAND 3", "END");
        script("S_B_BACK", "COMMAND 6", "END");

        // Animations of blows, spells and items on the battle objects
        script(id("SCRIPT_HIT"), "FAST 1", "OBJ 110 IMG_SPARK 0 0", "SHAKE", "FAST 0", "WAIT _ 8", "OBJ_REMOVE 110",
            "END");
        script("S_FX_SLASH", "FAST 1", "OBJ 110 0 1 3", "OBJ_COLOR 110 0 255 255 255", "OBJ_COLOR 110 1 160 200 255",
            "OBJ_COLOR 110 2 255 255 255", "BEAM 110 6 2 1", "FAST 0", "OBJ_MOVE 110 0 12 1", "OBJ_WAIT_MOVE 110",
            "SHAKE", "OBJ_REMOVE 110", "END");
        script("S_FX_FIRE", "FAST 1", "EMITTER _ 30 20 255 120 0", "OBJ 110 0 0 4", "SHAKE", "FAST 0", "WAIT _ 20",
            "OBJ_REMOVE 110", "END");
        script("S_FX_HEAL", "FAST 1", "OBJ 110 IMG_GLOW 21 0", "FAST 0", "OBJ_MOVE 110 26 2 0", "OBJ_WAIT_MOVE 110",
            "OBJ_REMOVE 110", "END");
        script("S_FX_SLEEP", "FAST 1", "OBJ 110 ANIM_SLEEP 8 1", "OBJ_PLAY 110 1", "FAST 0", "OBJ_WAIT_ANIM 110",
            "OBJ_REMOVE 110", "END");
        script("S_FX_THUNDER", "FAST 1", "OBJ 110 0 1 2", "OBJ_FLASH 110 3 6", "FAST 0", "OBJ_MOVE 110 0 40 1",
            "OBJ_WAIT_MOVE 110", "SHAKE", "WAIT _ 8", "OBJ_REMOVE 110", "END");
        script("S_FX_POISON", "FAST 1", "EMITTER _ 20 25 160 60 200", "OBJ 110 0 0 4", "SHAKE", "FAST 0", "WAIT _ 20",
            "OBJ_REMOVE 110", "END");
        script("S_FX_DRAIN", "FAST 1", "OBJ 110 0 0 3", "OBJ_COLOR 110 0 255 40 40", "OBJ_COLOR 110 1 120 0 0",
            "OBJ_COLOR 110 2 255 255 255", "BEAM 110 4 1 1", "FAST 0", "OBJ_MOVE 110 1 10 1", "OBJ_WAIT_MOVE 110",
            "OBJ_REMOVE 110", "END");

        script(id("SCRIPT_GAME_OVER"),
            "FAST 1",
            "MUSIC 0 1",
            "LIST 0 20 100 200 100 1",
            "LIST_SET 0 LIST_STYLE 4",
            "POPUP 0 T_GAME_OVER 0",
            "FAST 0",
            "WAIT _ 60",
            "SCENE SCENE_TITLE",
            "END");
    }

    // ---------------------------------------------------------------------------------------
    // The expansion pack: a blob of 14 sub-bins, the image table in place of bin 2

    static void writePack() throws IOException {
        names.put("PACK_TEXT", id("BASE_TEXTS"));
        names.put("PACK_IMAGE", id("BASE_IMAGES"));
        List<byte[]> packTexts = List.of(textRecord("News from afar: the towns of the east send their "
            + "greetings, and a new banner flies over the village."), textRecord("A pack is installed: read the "
            + "village sign!"));
        List<byte[]> packScripts = new ArrayList<>();
        String[] welcome = {"FAST 1", "IF_FLAG 1 STORY done", "SET_FLAG 1 STORY", "FAST 0",
            "DIALOG _ " + (id("PACK_TEXT") + 1) + " PACK_IMAGE", "MAP_MODE 0", "done:", "END"};
        for (String[] s : new String[][] {welcome, {"END"}, {"END"}}) {
            byte[] code = assemble(s);
            packScripts.add(bytes("u16", code.length, "b", code));
        }
        List<byte[]> none = List.of();
        ByteArrayOutputStream blob = new ByteArrayOutputStream();
        List<byte[]> subs = new ArrayList<>();
        for (int b = 0; b < 14; b++) {
            byte[] sub;
            switch (b) {
                case 0: sub = bin(id("BASE_SHAPES"), List.of(flatImage(32, 32, 1)), true); break;
                case 1: sub = bin(id("BASE_SHAPES"), List.of(palette(0xe0c020)), true); break;
                case 2: sub = bytes("u16", id("PACK_IMAGE"), "u16", 1, "i32", id("BASE_SHAPES") << 18 | id("BASE_SHAPES") << 4); break;
                case 9: sub = bin(id("BASE_SCRIPTS"), packScripts, true); break;
                case 10: sub = bin(id("PACK_TEXT"), packTexts, true); break;
                default: sub = bin(0, none, true); break;
            }
            subs.add(sub);
        }
        int offset = 12 + 14 * 4;
        blob.writeBytes(bytes("i32", 0, "i32", 14, "i32", 0));
        for (byte[] sub : subs) {
            blob.writeBytes(bytes("i32", offset));
            offset += sub.length;
        }
        for (byte[] sub : subs) {
            blob.writeBytes(sub);
        }
        Files.write(PACKS.resolve("expansion1"), blob.toByteArray());
    }
}
