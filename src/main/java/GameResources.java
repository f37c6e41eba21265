import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

final class GameResources {
    static byte[] skipBuffer = new byte[1024];
    static int[] binShift = new int[14];
    static String[] binPath = {"i_img.bin", "i_pal.bin", "ani.bin", "spells.bin", "enemies.bin", "items.bin", "maps.bin",
            "spritesets.bin", "megatiles.bin", "scripts.bin", "testres.trz", "maparea.bin", "quests.bin", "audio.bin"};
    static byte[][] bins = new byte[14][];
    public static Image FONT_Image;
    public static int charSpacing;
    static short[] FONT_CHAR_X;
    static short[] FONT_CHAR_WIDTH;
    static byte FONT_SPACE_SIZE;
    static int FONT_HEIGHT;
    static int textClipX;
    static int textClipY;
    static int textClipWidth;
    static int textClipHeight;
    static int lineHeight;
    static int pageCount;
    public static String textBoxText;
    public static int textScrollDelay;
    public static int textScrollSpeed;
    public static int textScrollX;
    public static int textBoxWidth;
    public static boolean textScrolls;
    static int imgTableCount;
    private static byte[] imgTable;
    public static Image[] imgTableImgs;
    static int[] crc32Table;
    static int png_writeIndex;
    static int png_startWriteIndex;
    static int pngLen;
    static byte[] raw;
    static byte[] pngHead;
    static byte[] pngTail;
    public static int[] SCRIPT_VARS;
    public static ScriptReader[] effects;
    static int[] objX;
    static int[] objY;
    static int[] objVelX;
    static int[] objVelY;
    static int[] objOffsetX;
    static int[] objOffsetY;
    static int[] objType;
    static int[] objDestX;
    static int[] objDestY;
    static int[] objMoving;
    static int[] objAnim;
    static int[] objFlipped;
    static int[][] layers;
    static int[][] objFrames;
    static int[] objAnimMode;
    static int[] objFrameTimer;
    static int[] objFrameIndex;
    static int[] objShakeStep;
    static boolean[] objHidden;
    static int[] beamData;
    static int particleLayer;
    static int[] enemyOffsetY;
    static boolean BATTLE_hitTop;
    static boolean BATTLE_hitFront;
    public static int enemySideX;
    public static int enemySideY;
    public static int heroSideX;
    public static int heroSideY;
    public static int centerObj;
    static ScriptReader[] objWaiters;
    static int[] objWaitMode;
    static int drawX;
    static int drawY;
    static int[] sinTable;
    static int[] cosTable;
    static int cursorX;
    static int cursorY;
    static int[] partX;
    static int[] partY;
    static int[] partVelX;
    static int[] partVelY;
    static int[] partLife;
    static int[] partEmitter;
    static boolean[] partActive;
    static int[] freeStack;
    static int freeCount;
    static int defaultFloor;
    static int defaultAccelX;
    static int defaultAccelY;
    static int defaultLife;
    static int defaultBursts;
    static int defaultDelay;
    static int defaultAmount;
    static int defaultMinRadius;
    static int defaultMaxRadius;
    static int defaultOffsetX;
    static int defaultOffsetY;
    static int defaultMinAngle;
    static int defaultMaxAngle;
    static boolean flagLifetime;
    static boolean flagAttract;
    static boolean flagAccel;
    static boolean flagBounce;
    static boolean flagRemoveNear;
    static int defaultColor;
    static int[] emitterObj;
    static boolean[] emitterActive;
    static int[] emitterFloor;
    static int[] emitterAccelX;
    static int[] emitterAccelY;
    static int[] emitterTargetX;
    static int[] emitterTargetY;
    static int[] emitterFlags;
    static int[] emitterBursts;
    static int[] emitterTimer;
    static int[] emitterDelay;
    static int[] emitterAmount;
    static int[] emitterMinRadius;
    static int[] emitterMaxRadius;
    static int[] emitterOffsetX;
    static int[] emitterOffsetY;
    static int[] emitterMinAngle;
    static int[] emitterMaxAngle;
    static int[] emitterLife;
    static int[] emitterColor;
    static int[] emitterSuck;
    public static String serverURL;
    static String[] packsInfo;
    static byte[][] packs;
    static byte[][] packsNames;
    public static long PlaySession_startTime;
    public static int PlaySession_TotalMinutes;
    public static int[] all_items_id;
    public static byte[] all_items_amount;
    public static int[] all_items_pos;
    public static int sceneMode;
    public static int targetMapId;
    public static int targetEntry;
    public static int targetCellX;
    public static int targetCellY;
    public static int PL_doneQuestSlot;
    static byte[] GAMEVARS_FLAGS;
    static short[] mapSeeds;
    static int[] gold;
    static int[] heroStats;
    public static int PL_curPlayer;
    public static int gameMode;
    static int actionArg;
    static int[] heroSpells;
    static int PL_curActiveQuest;
    static int questid;
    static int[] PL_QUESTS;
    static int[] questAreaX1;
    static int[] questAreaY1;
    static int[] questAreaX2;
    static int[] questAreaY2;
    static int[] questType;
    static int[] questArg0;
    static int[] questArg1;
    static int[] questScene;
    static int[] questArea;
    public static int questEnqueue_MAX;
    static int[] questEnqueue_SCENES;
    static int questEnqueueCount;
    static int[] loadedData;
    private static RecordStore recordStore;
    public static boolean saveExists;
    public static boolean goldBoxVisible;
    public static int goldBoxX;
    public static int goldBoxY;
    public static int goldBoxWidth;
    public static int goldBoxHeight;
    public static int goldDisplayed;
    public static int goldLast;
    public static boolean goldRecalcStep;
    public static int goldStep;
    public static boolean infoBoxVisible;
    public static int infoBoxX;
    public static int infoBoxY;
    public static int infoBoxWidth;
    public static int infoBoxHeight;
    public static int infoItemId;
    public static String infoText;
    public static int infoPrice;
    public static int infoAtk;
    public static int infoDef;
    public static int infoSlotType;
    public static int infoEffect;
    public static int infoSpecial;
    public static int equippedAtk;
    public static int equippedDef;
    public static String atkSign;
    public static String defSign;
    public static boolean infoIsEquipped;
    public static boolean infoNoCompare;
    public static int infoLastTextId;
    public static boolean infoIsEquipment;
    public static boolean infoTextVisible;
    public static boolean infoHideStats;
    public static boolean infoShowMessage;
    public static final String LABEL_COUNT;
    public static final String LABEL_VALUE;
    public static final String LABEL_EQUIPPED;
    public static final String LABEL_DEF;
    public static final String LABEL_ATK;
    public static final String[] Inspect_texts;
    static boolean infoSuppressed;

    static {
        FONT_load();
        for (int i = 0; i < 14; i++) {
            binShift[i] = -1;
        }
        bins[10] = readBIN(binPath[10] + "0");
        bins[9] = readBIN(binPath[9] + "0");
        bins[3] = readBIN(binPath[3] + "0");
        bins[5] = readBIN(binPath[5] + "0");
        bins[11] = readBIN(binPath[11] + "0");
        bins[6] = readBIN(binPath[6] + "0");
        for (int i = 0; i < 14; i++) {
            if (binShift[i] == -1) {
                try {
                    DataInputStream stream = new DataInputStream(GameCanvas.instance.getClass()
                            .getResourceAsStream(binPath[i] + "0"));
                    stream.readInt();
                    stream.readInt();
                    binShift[i] = stream.readInt();
                    stream.close();
                } catch (Exception e) {}
            }
        }
        charSpacing = -1;
        textClipX = 0;
        textClipY = 0;
        textClipWidth = GameCanvas.screenWidth;
        textClipHeight = GameCanvas.screenHeight;
        imgTableCount = 0;
        imgTable = null;
        pngHead = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 0, 0, 8, 3, 0,
                0, 0};
        pngTail = new byte[]{0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
        crc32Table = new int[256];
        for (int i = 0; i < 256; i++) {
            int value = i;
            int bit = 8;
            while (--bit >= 0) {
                if ((value & 1) != 0) {
                    value = 0xedb88320 ^ value >>> 1;
                    continue;
                }
                value >>>= 1;
            }
            crc32Table[i] = value;
        }
        effects = new ScriptReader[16];
        SCRIPT_VARS = new int[128];
        enemyOffsetY = new int[3];
        sinTable = new int[256];
        cosTable = new int[256];
        serverURL = "http://packs.example/index.php";
        packsInfo = null;
        packs = new byte[0][];
        packsNames = new byte[0][];
        all_items_id = new int[160];
        all_items_amount = new byte[160];
        all_items_pos = new int[160];
        PL_doneQuestSlot = -1;
        GAMEVARS_FLAGS = new byte[512];
        mapSeeds = new short[256];
        PL_curPlayer = 0;
        gameMode = 0;
        PL_QUESTS = new int[16];
        questAreaX1 = new int[16];
        questAreaY1 = new int[16];
        questAreaX2 = new int[16];
        questAreaY2 = new int[16];
        questType = new int[16];
        questArg0 = new int[16];
        questArg1 = new int[16];
        questScene = new int[16];
        questArea = new int[16];
        // Each of the 16 quests may queue its scene twice before a flush: once when a save is
        // loaded and once when the map is entered.
        questEnqueue_MAX = 32;
        questEnqueue_SCENES = new int[questEnqueue_MAX];
        loadedData = new int[37];
        recordStore = null;
        saveExists = false;
        goldStep = 1;
        LABEL_COUNT = readString(601);
        LABEL_VALUE = readString(602);
        LABEL_EQUIPPED = readString(603);
        LABEL_DEF = readString(604);
        LABEL_ATK = readString(605);
        Inspect_texts = new String[]{readString(595), readString(596), readString(597), readString(598),
                readString(599), readString(600)};
        infoSuppressed = false;
    }

    private static byte[] readBIN(String name) {
        InputStream stream = GameCanvas.instance.getClass().getResourceAsStream(name);
        int size = 0;
        try {
            int read;
            while ((read = stream.read(skipBuffer)) != -1) {
                size += read;
            }
            stream.close();
        } catch (IOException e) {}
        byte[] data = new byte[size];
        InputStream stream2 = GameCanvas.instance.getClass().getResourceAsStream(name);
        try {
            int offset = 0;
            int read;
            while (offset < data.length && (read = stream2.read(data, offset, data.length - offset)) != -1) {
                offset += read;
            }
            stream2.close();
        } catch (IOException e) {}
        return data;
    }

    static final DataInputStream openEntry(int dataId, int bin) {
        try {
            DataInputStream stream;
            if (bins[bin] != null) {
                stream = new DataInputStream(new ByteArrayInputStream(bins[bin]));
            } else {
                stream = new DataInputStream(GameCanvas.instance.getClass()
                        .getResourceAsStream(binPath[bin] + (dataId >> binShift[bin])));
            }
            return seekEntry(dataId, bin, stream);
        } catch (Exception e) {
            return null;
        }
    }

    // bin == -1 seeks inside a downloaded pack without splitting the index into files
    private static DataInputStream seekEntry(int dataId, int bin, DataInputStream stream) {
        try {
            stream.readInt();
            int count = stream.readInt();
            stream.readInt();
            if (dataId >= count) {
                stream.close();
                for (int i = 0; i < packs.length; i++) {
                    stream = seekEntry(bin, -1, new DataInputStream(new ByteArrayInputStream(packs[i])));
                    int packStart = stream.readInt();
                    int packCount = stream.readInt();
                    stream.readInt();
                    if (dataId < packStart + packCount && dataId >= packStart) {
                        dataId -= packStart;
                        break;
                    }
                    stream.close();
                }
            } else if (bin != -1) {
                dataId -= dataId >> binShift[bin] << binShift[bin];
            }
            for (int left = dataId << 2; left > 0; left -= 1024) {
                stream.readFully(skipBuffer, 0, 1024 > left ? left : 1024);
            }
            int offset = stream.readInt();
            for (int left = offset - ((dataId << 2) + 4 + 4 + 4 + 4); left > 0; left -= 1024) {
                stream.readFully(skipBuffer, 0, 1024 > left ? left : 1024);
            }
            return stream;
        } catch (Exception e) {
            return null;
        }
    }

    static int getMaxDataIndex(int bin) {
        try {
            DataInputStream stream = new DataInputStream(GameCanvas.instance.getClass()
                    .getResourceAsStream(binPath[bin] + "0"));
            int max = stream.readInt() + stream.readInt();
            stream.close();
            for (int i = 0; i < packs.length; i++) {
                DataInputStream packStream = seekEntry(bin, -1, new DataInputStream(new ByteArrayInputStream(packs[i])));
                int packStart = packStream.readInt();
                int packCount = packStream.readInt();
                if (max < packStart + packCount) {
                    max = packStart + packCount;
                }
                packStream.close();
            }
            return max;
        } catch (Exception e) {
            return 0;
        }
    }

    public static final String readString(int which) {
        try {
            return new String(readBytes(which), "ISO8859_1");
        } catch (Throwable throwable) {
            return null;
        }
    }

    public static final byte[] readBytes(int which) {
        try {
            DataInputStream stream = openEntry(which, 10);
            byte[] data = new byte[stream.readUnsignedShort()];
            stream.readFully(data);
            stream.close();
            return data;
        } catch (IOException e) {
            return null;
        }
    }

    public static boolean FONT_load() {
        if (FONT_Image != null) {
            return true;
        }
        try {
            FONT_Image = Image.createImage("/EC-Font.png");
        } catch (IOException e) {}
        if (FONT_Image == null) {
            return false;
        }
        try {
            DataInputStream stream = new DataInputStream(GameCanvas.midlet.getClass().getResourceAsStream("ECFont.font"));
            FONT_CHAR_X = new short[256];
            FONT_CHAR_WIDTH = new short[256];
            stream.readByte();
            int count = stream.readUnsignedByte();
            FONT_HEIGHT = stream.readByte() & 0xff;
            FONT_SPACE_SIZE = stream.readByte();
            FONT_CHAR_WIDTH[32] = FONT_SPACE_SIZE;
            for (int i = 0; i < count; i++) {
                int ch = stream.readByte() & 0xff;
                FONT_CHAR_WIDTH[ch] = (short) (stream.readByte() & 0xff);
                FONT_CHAR_X[ch] = stream.readShort();
            }
            FONT_CHAR_WIDTH[146] = FONT_CHAR_WIDTH[27];
            FONT_CHAR_X[146] = FONT_CHAR_X[27];
            stream.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static int measureText(String s) {
        int width = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            width += FONT_CHAR_WIDTH[c] + charSpacing;
        }
        return width;
    }

    public static int drawText(Graphics graphics, int x, int y, String s) {
        int x1 = x;
        int y1 = y;
        int clipX = 0;
        int clipY = 0;
        int clipWidth = 0;
        int clipHeight = 0;
        if (graphics != null) {
            clipX = graphics.getClipX();
            clipY = graphics.getClipY();
            clipWidth = graphics.getClipWidth();
            clipHeight = graphics.getClipHeight();
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == ' ') {
                x1 += FONT_CHAR_WIDTH[c];
            } else if (c == '\n') {
                x1 = x;
                y1 += FONT_HEIGHT;
            } else {
                if (graphics != null && FONT_Image != null) {
                    graphics.clipRect(x1, y1, FONT_CHAR_WIDTH[c], FONT_HEIGHT);
                    graphics.drawImage(FONT_Image, x1 - FONT_CHAR_X[c], y1, 20);
                }
                x1 += FONT_CHAR_WIDTH[c] + charSpacing;
            }
            if (graphics != null) {
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            }
        }
        return x1 - x;
    }

    // Replaces \u0001-prefixed variables, wraps the text and returns the requested page
    public static String wrapText(int maxWidth, int maxHeight, int page, String s) {
        StringBuffer buffer = new StringBuffer(s);
        int varPos;
        while ((varPos = buffer.toString().indexOf(1)) != -1) {
            char code = buffer.charAt(varPos + 1);
            buffer.delete(varPos, varPos + 2);
            String s1 = "";
            switch (code) {
                case '\u0001':
                    loadItemFields(GameMap.pickupValue);
                    s1 = readString(loadedData[0]);
                    break;
                case '\u0002':
                    s1 = s1 + '%';
                    break;
                case '\u0003':
                    s1 = s1 + '&';
                    break;
                case '\u0004':
                    s1 = s1 + '*';
                    break;
                case '\u0005':
                    s1 = s1 + '~';
                    break;
                case '\u0006':
                    s1 = s1 + '<';
                    break;
                case '\u0007':
                    s1 = s1 + '>';
                    break;
                case '\b':
                    s1 = s1 + '=';
                    break;
                case '\t':
                    s1 = s1 + '[';
                    break;
                case '\n':
                    s1 = s1 + ']';
                    break;
                case '\u000b':
                    s1 = s1 + '^';
                    break;
                case '\f':
                    s1 = s1 + '\u00fe';
                    break;
                case '\r':
                    s1 = s1 + '|';
                    break;
                case '\u000e':
                    s1 = s1 + '`';
                    break;
                case '\u000f':
                    s1 = s1 + '\u00ff';
                    break;
                case '\u0010':
                    s1 = s1 + '\u00fd';
                    break;
                case '\u0011':
                    s1 = s1 + '\u00c2';
                    break;
                case '\u0012':
                    s1 = s1 + '\u00be';
                    break;
                case '\u0013':
                    for (int q = 0; q < 16; q++) {
                        if (PL_QUESTS[q] == questid) {
                            s1 = s1 + "" + questArg1[q];
                            break;
                        }
                    }
                    break;
                case '\u0014':
                    for (int q = 0; q < 16; q++) {
                        if (PL_QUESTS[q] == questid) {
                            loadEnemyFields(questArg0[q]);
                            s1 = s1 + "" + readString(loadedData[1]);
                            break;
                        }
                    }
                    break;
                case '\u0015':
                    for (int q = 0; q < 16; q++) {
                        if (PL_QUESTS[q] == questid) {
                            s1 = s1 + "" + questArg1[q];
                            break;
                        }
                    }
                    break;
                case '\u0016':
                    for (int q = 0; q < 16; q++) {
                        if (PL_QUESTS[q] == questid) {
                            loadItemFields(questArg0[q]);
                            s1 = s1 + "" + readString(loadedData[0]);
                            break;
                        }
                    }
                    break;
                case '\u0017':
                    s1 = s1 + infoAtk;
                    break;
                case '\u0018':
                    s1 = s1 + (infoAtk <= 0 ? readString(37) : new String(readBytes(38)));
                    break;
                case '\u0019':
                    s1 = s1 + (infoAtk >= 0 ? readString(37) : new String(readBytes(38)));
                    break;
                case '\u001a':
                    s1 = s1 + Inspect_texts[infoEffect - 2];
                    break;
                case '\u001b':
                    s1 = s1 + Integer.toString(infoSpecial);
                    break;
                case '\u001c':
                    s1 = s1 + Inspect_texts[infoSpecial];
                    break;
                case '\u001d':
                    {
                        int percent = infoSpecial > 100 ? infoSpecial - 100 : 100 - infoSpecial;
                        s1 = s1 + Integer.toString(percent);
                        break;
                    }
                case '\u001e':
                    s1 = s1 + (infoAtk - 1);
                    break;
                case '\u001f':
                    s1 = GameCanvas.version;
                    break;
                case ' ':
                    s1 = s1 + Integer.toString(5);
                    break;
                case '!':
                    s1 = s1 + Integer.toString(5);
                    break;
                case '-':
                    for (int q = 0; q < 16; q++) {
                        if (PL_QUESTS[q] == questid) {
                            loadQuestFields(PL_QUESTS[q]);
                            s1 = s1 + wrapText(999, 999, 999, readString(loadedData[1]));
                            break;
                        }
                    }
                    break;
                default:
                    s1 = "VAR";
                    break;
            }
            buffer.insert(varPos, s1);
        }
        lineHeight = FONT_HEIGHT;
        int linesPerPage = maxHeight / lineHeight;
        int pos = 0;
        int linesOnPage = 0;
        pageCount = 0;
        int start = 0;
        int end = 0;
        while (pos < buffer.length()) {
            int wordStart = pos;
            int breakAt = pos;
            int lineWidth = 0;
            int idx = pos;
            boolean hasChars = false;
            if (linesOnPage >= linesPerPage) {
                pageCount++;
                linesOnPage = 0;
                if (pageCount == page) {
                    start = pos;
                } else if (pageCount == page + 1) {
                    end = pos;
                }
            }
            boolean newline = false;
            for (; lineWidth < maxWidth && idx < buffer.length(); idx++) {
                if (!hasChars) {
                    wordStart = idx;
                }
                char ch = buffer.charAt(idx);
                short charWidth = FONT_CHAR_WIDTH[ch];
                if (ch == ' ') {
                    if (hasChars) {
                        lineWidth += charWidth;
                    }
                    breakAt = idx - 1;
                } else if (ch == '\n') {
                    lineWidth = maxWidth;
                    breakAt = idx;
                    newline = true;
                } else if (ch == '\u00a0') {
                    lineWidth += FONT_SPACE_SIZE;
                } else {
                    hasChars = true;
                    lineWidth += charWidth + charSpacing;
                }
            }
            if (wordStart < 0) {
                return null;
            }
            if (idx >= buffer.length()) {
                breakAt = buffer.length() - 1;
            }
            int next = breakAt + 1;
            if (!newline && next < buffer.length()) {
                buffer.deleteCharAt(next);
                buffer.insert(next, "\n");
                next++;
            }
            pos = next;
            linesOnPage++;
        }
        if (linesOnPage > 0) {
            pageCount++;
            if (pageCount == page) {
                start = pos;
            } else if (pageCount == page + 1) {
                end = pos;
            }
        }
        if (end <= start) {
            return buffer.toString().substring(start, buffer.length());
        }
        return buffer.toString().substring(start, end);
    }

    public static void TEXTBOX_start(int x, int y, int width, int speed, String text) {
        textScrollX = x;
        textClipX = x;
        textClipY = y;
        textClipWidth = width;
        textClipHeight = FONT_HEIGHT;
        textBoxText = text;
        textBoxWidth = measureText(textBoxText);
        textScrollSpeed = speed;
        textScrollDelay = 10;
        textScrolls = textBoxWidth > textClipWidth;
    }

    private static void running_text_draw(Graphics graphics) {
        graphics.setClip(textClipX, textClipY, textClipWidth, textClipHeight);
        drawText(graphics, textScrollX, textClipY, textBoxText);
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    private static void TEXTBOX_process() {
        if (!textScrolls) {
            return;
        }
        if (textScrollDelay >= 0) {
            textScrollDelay--;
            return;
        }
        // slide text and wrap around once it has left the box
        textScrollX -= textScrollSpeed;
        if (textClipX - textScrollX >= textBoxWidth + 1) {
            textScrollX = textClipX + textClipWidth + 1;
        }
    }

    public static int computeMitigation(int base, int value) {
        int reduction;
        if ((reduction = (value - base) * 100 / base * base / 100) < 0) {
            reduction = 0;
        }
        if (reduction >= base) {
            reduction = base - 10;
        }
        return (base - reduction) / 25;
    }

    public static int scaleBy10(int a, int b) {
        return a * b * 10;
    }

    public static int scaleBy20(int a, int b) {
        return a * b * 20;
    }

    public static int combineHundreds(int high, int low) {
        return high * 100 + low;
    }

    public static int combineHundredsAlt(int high, int low) {
        return high * 100 + low;
    }

    public static int multiplyPlus10(int a, int b) {
        return a * (b + 10);
    }

    public static int scaleBy10Alt(int a, int b) {
        return a * b * 10;
    }

    private static int PL_levelUpExp(int level) {
        int points = 0;
        for (; level > 0; level--) {
            points += level * 80 * 4;
        }
        return points;
    }

    private static int PL_getMaxHP(int level, boolean firstHero) {
        if (firstHero) {
            return 55 + 15 * level;
        }
        return 36 + 12 * level;
    }

    private static int PL_getMaxMP(int level, boolean firstHero) {
        if (firstHero) {
            return 20 + 4 * level;
        }
        return 40 + 5 * level;
    }

    public static int PL_getHeroAtk(int hero) {
        return combineHundreds(heroStats[hero + 0], 1) + heroStats[hero + 12];
    }

    public static int PL_getHeroDef(int hero) {
        return combineHundredsAlt(heroStats[hero + 0], 1) + heroStats[hero + 14];
    }

    public static final void removeImageCache() {
        for (int i = 0; i < imgTableCount; i++) {
            imgTableImgs[i] = null;
        }
    }

    public static void readImgTable() {
        try {
            imgTable = null;
            imgTableImgs = null;
            DataInputStream stream = new DataInputStream(GameCanvas.instance.getClass().getResourceAsStream("i_inf.dat"));
            int total = stream.readUnsignedShort() + stream.readUnsignedShort();
            stream.close();
            for (int i = 0; i < packs.length; i++) {
                DataInputStream packStream = seekEntry(2, -1, new DataInputStream(new ByteArrayInputStream(packs[i])));
                int packStart = packStream.readUnsignedShort();
                int packCount = packStream.readUnsignedShort();
                packStream.close();
                if (packStart + packCount > total) {
                    total = packStart + packCount;
                }
            }
            imgTable = new byte[total * 4];
            DataInputStream stream2 = new DataInputStream(GameCanvas.instance.getClass().getResourceAsStream("i_inf.dat"));
            stream2.readUnsignedShort();
            int count = stream2.readUnsignedShort();
            stream2.readFully(imgTable, 0, count * 4);
            stream2.close();
            for (int i = 0; i < packs.length; i++) {
                DataInputStream packStream = seekEntry(2, -1, new DataInputStream(new ByteArrayInputStream(packs[i])));
                int packStart = packStream.readUnsignedShort();
                int packCount = packStream.readUnsignedShort();
                packStream.read(imgTable, packStart * 4, packCount * 4);
                packStream.close();
            }
            imgTableCount = total;
            imgTableImgs = new Image[imgTableCount];
            return;
        } catch (IOException e) {
            return;
        }
    }

    public static final Image loadImage(int id) {
        try {
            if (imgTableImgs[id] != null) {
                return imgTableImgs[id];
            }
            id <<= 2;
            int packed = (0xff & imgTable[id]) << 24 | (0xff & imgTable[id + 1]) << 16 | (0xff & imgTable[id + 2]) << 8
                    | (0xff & imgTable[id + 3]) << 0;
            int imgId = 0x3fff & packed >> 18;
            int palId = 0x3fff & packed >> 4;
            int transform = 0xf & packed;
            DataInputStream palStream = openEntry(palId, 1);
            int colors = palStream.readUnsignedByte();
            byte[] palette = new byte[colors * 3];
            palStream.readFully(palette);
            palStream.close();
            DataInputStream imgStream = openEntry(imgId, 0);
            int compression = imgStream.readUnsignedByte();
            int width = imgStream.readUnsignedShort();
            int height = imgStream.readUnsignedShort();
            byte[] pixels;
            if (compression == 0) {
                pixels = new byte[width * height];
            } else {
                pixels = new byte[width * height >> 1];
            }
            imgStream.readFully(pixels);
            imgStream.close();
            Image image = loadImgWithPalAndData_rotated(width, height, colors, pixels, palette, 0, transform, 0, 0,
                    compression == 1);
            imgTableImgs[id >> 2] = image;
            return image;
        } catch (Exception e) {
            return null;
        }
    }

    // Builds an indexed PNG (IHDR, PLTE, optional tRNS, stored IDAT) in memory
    private static Image loadImgWithPalAndData_rotated(int width, int height, int numColors, byte[] b, byte[] pal,
            int colorLength, int trans, int bPos, int offsetPal, boolean dualPalette) {
        if (trans > 3) {
            int tmp = width;
            width = height;
            height = tmp;
        }
        pngLen = numColors * 3 + (width + 1) * height + 80;
        if (colorLength > -1) {
            pngLen += 13 + colorLength;
        }
        raw = new byte[pngLen];
        for (int i = 0; i < pngHead.length; i++) {
            raw[i] = pngHead[i];
        }
        raw[18] = (byte) (width >> 8);
        raw[19] = (byte) width;
        raw[22] = (byte) (height >> 8);
        raw[23] = (byte) height;
        png_writeIndex = 29;
        png_writeInt32(crc32(raw, 12, 17));
        png_writeInt32(numColors * 3);
        png_startWriteIndex = png_writeIndex;
        png_writeInt32(1347179589L);
        for (int i = 0; i < numColors * 3; i++) {
            raw[png_writeIndex++] = pal[i + offsetPal * 3];
        }
        png_writeInt32(crc32(raw, png_startWriteIndex, png_writeIndex - png_startWriteIndex));
        if (colorLength > -1) {
            png_writeInt32(colorLength + 1);
            png_startWriteIndex = png_writeIndex;
            png_writeInt32(1951551059L);
            for (int i = 0; i < colorLength; i++) {
                raw[png_writeIndex++] = -1;
            }
            raw[png_writeIndex++] = 0;
            png_writeInt32(crc32(raw, png_startWriteIndex, png_writeIndex - png_startWriteIndex));
        }
        int pitch = (width + 1) * height;
        png_writeInt32(pitch + 11);
        png_startWriteIndex = png_writeIndex;
        png_writeInt32(1229209940L);
        raw[png_writeIndex++] = 120;
        raw[png_writeIndex++] = -38;
        raw[png_writeIndex++] = 1;
        raw[png_writeIndex++] = (byte) (pitch & 0xff);
        raw[png_writeIndex++] = (byte) (pitch >>> 8 & 0xff);
        raw[png_writeIndex] = (byte) ~raw[png_writeIndex - 2];
        png_writeIndex++;
        raw[png_writeIndex] = (byte) ~raw[png_writeIndex - 2];
        png_writeIndex++;
        int png_idatStart = png_writeIndex;
        switch (trans) {
            case 0:
                {
                    int pos = bPos;
                    for (int y = 0; y < height; y++) {
                        raw[png_writeIndex++] = 0;
                        for (int x = 0; x < width; x++) {
                            if (dualPalette) {
                                raw[png_writeIndex] = (byte) (b[pos >> 1] >> ((pos & 1) == 0 ? 4 : 0) & 0xf);
                            } else {
                                raw[png_writeIndex] = b[pos];
                            }
                            png_writeIndex++;
                            pos++;
                        }
                    }
                    break;
                }
            case 1:
                for (int y = 0; y < height; y++) {
                    int pos = (y + 1) * width - 1 + bPos;
                    raw[png_writeIndex++] = 0;
                    for (int x = 0; x < width; x++) {
                        if (dualPalette) {
                            raw[png_writeIndex] = (byte) (b[pos >> 1] >> ((pos & 1) == 0 ? 4 : 0) & 0xf);
                        } else {
                            raw[png_writeIndex] = b[pos];
                        }
                        png_writeIndex++;
                        pos--;
                    }
                }
                break;
            case 2:
                for (int y = 0; y < height; y++) {
                    int pos = (height - y - 1) * width + bPos;
                    raw[png_writeIndex++] = 0;
                    for (int x = 0; x < width; x++) {
                        if (dualPalette) {
                            raw[png_writeIndex] = (byte) (b[pos >> 1] >> ((pos & 1) == 0 ? 4 : 0) & 0xf);
                        } else {
                            raw[png_writeIndex] = b[pos];
                        }
                        png_writeIndex++;
                        pos++;
                    }
                }
                break;
            case 3:
                for (int y = 0; y < height; y++) {
                    int pos = (height - y) * width - 1 + bPos;
                    raw[png_writeIndex++] = 0;
                    for (int x = 0; x < width; x++) {
                        if (dualPalette) {
                            raw[png_writeIndex] = (byte) (b[pos >> 1] >> ((pos & 1) == 0 ? 4 : 0) & 0xf);
                        } else {
                            raw[png_writeIndex] = b[pos];
                        }
                        png_writeIndex++;
                        pos--;
                    }
                }
                break;
            case 4:
                {
                    int base = (width - 1) * height + bPos;
                    for (int y = 0; y < height; y++) {
                        int pos = base + y;
                        raw[png_writeIndex++] = 0;
                        for (int x = 0; x < width; x++) {
                            if (dualPalette) {
                                raw[png_writeIndex] = (byte) (b[pos >> 1] >> ((pos & 1) == 0 ? 4 : 0) & 0xf);
                            } else {
                                raw[png_writeIndex] = b[pos];
                            }
                            png_writeIndex++;
                            pos -= height;
                        }
                    }
                    break;
                }
            case 5:
                {
                    int base = height + bPos - 1;
                    for (int y = 0; y < height; y++) {
                        int pos = base - (height - y - 1);
                        raw[png_writeIndex++] = 0;
                        for (int x = 0; x < width; x++) {
                            if (dualPalette) {
                                raw[png_writeIndex] = (byte) (b[pos >> 1] >> ((pos & 1) == 0 ? 4 : 0) & 0xf);
                            } else {
                                raw[png_writeIndex] = b[pos];
                            }
                            png_writeIndex++;
                            pos += height;
                        }
                    }
                    break;
                }
            case 6:
                {
                    int base = (width - 1) * height + bPos;
                    for (int y = 0; y < height; y++) {
                        int pos = base + (height - y - 1);
                        raw[png_writeIndex++] = 0;
                        for (int x = 0; x < width; x++) {
                            if (dualPalette) {
                                raw[png_writeIndex] = (byte) (b[pos >> 1] >> ((pos & 1) == 0 ? 4 : 0) & 0xf);
                            } else {
                                raw[png_writeIndex] = b[pos];
                            }
                            png_writeIndex++;
                            pos -= height;
                        }
                    }
                    break;
                }
            case 7:
                {
                    int base = height + bPos - 1;
                    for (int y = 0; y < height; y++) {
                        int pos = base - y;
                        raw[png_writeIndex++] = 0;
                        for (int x = 0; x < width; x++) {
                            if (dualPalette) {
                                raw[png_writeIndex] = (byte) (b[pos >> 1] >> ((pos & 1) == 0 ? 4 : 0) & 0xf);
                            } else {
                                raw[png_writeIndex] = b[pos];
                            }
                            png_writeIndex++;
                            pos += height;
                        }
                    }
                    break;
                }
            default:
                break;
        }
        // Adler-32 of the uncompressed scanlines
        int a1 = 1;
        int a2 = 0;
        for (int i = 0; i < pitch; i++) {
            a1 += raw[png_idatStart + i] & 0xff;
            a2 += a1;
            a1 %= 65521;
            a2 %= 65521;
        }
        png_writeInt32(a2 << 16 | a1);
        png_writeInt32(crc32(raw, png_startWriteIndex, png_writeIndex - png_startWriteIndex));
        for (int i = 0; i < pngTail.length; i++) {
            raw[png_writeIndex++] = pngTail[i];
        }
        Image image = Image.createImage(raw, 0, png_writeIndex);
        raw = null;
        return image;
    }

    private static void png_writeInt32(long l) {
        raw[png_writeIndex++] = (byte) (l >>> 24 & 0xffL);
        raw[png_writeIndex++] = (byte) (l >>> 16 & 0xffL);
        raw[png_writeIndex++] = (byte) (l >>> 8 & 0xffL);
        raw[png_writeIndex++] = (byte) (l & 0xffL);
    }

    private static long crc32(byte[] data, int offset, int length) {
        int crc = -1;
        while (--length >= 0) {
            crc = crc32Table[(crc ^ data[offset++]) & 0xff] ^ crc >>> 8;
        }
        return ~crc & 0xffffffffL;
    }

    public static int addEffect(int effectIdx) {
        int i;
        for (i = 0; i < effects.length && effects[i] != null; i++) {}
        if (i == effects.length) {
            ScriptReader[] old = effects;
            effects = new ScriptReader[old.length * 2];
            System.arraycopy(old, 0, effects, 0, old.length);
        }
        effects[i] = new ScriptReader(effectIdx, i);
        return i;
    }

    private static void e_remove(int i) {
        if (effects[i] != null) {
            effects[i].finished = true;
        }
        effects[i] = null;
    }

    public static final void e_finish(ScriptReader effect) {
        for (int i = 0; i < effects.length; i++) {
            if (effects[i] == effect) {
                e_remove(i);
                return;
            }
        }
    }

    public static void updateEffects() {
        for (int i = 0; i < effects.length; i++) {
            if (effects[i] != null) {
                effects[i].advance();
                if (effects[i] != null && effects[i].finished) {
                    effects[i] = null;
                }
            }
        }
    }

    static final void BATTLE_init() {
        objX = new int[110];
        objY = new int[110];
        objVelX = new int[110];
        objVelY = new int[110];
        objOffsetX = new int[55];
        objOffsetY = new int[55];
        objDestX = new int[110];
        objDestY = new int[110];
        objMoving = new int[110];
        objType = new int[55];
        objAnim = new int[55];
        layers = new int[5][55];
        objFrames = new int[55][];
        objAnimMode = new int[55];
        objFrameTimer = new int[55];
        objFrameIndex = new int[55];
        objShakeStep = new int[55];
        objFlipped = new int[55];
        objHidden = new boolean[55];
        beamData = new int[330];
        BATTLE_hitTop = false;
        BATTLE_hitFront = false;
        objWaiters = new ScriptReader[55];
        objWaitMode = new int[55];
        for (int i = 0; i < 55; i++) {
            objAnim[i] = -1;
            objWaitMode[i] = 0;
            objOffsetX[i] = 0;
            objOffsetY[i] = 0;
            objShakeStep[i] = -1;
            objFlipped[i] = 0;
            objHidden[i] = false;
        }
        for (int layer = 0; layer < 5; layer++) {
            for (int i = 0; i < 55; i++) {
                layers[layer][i] = -1;
            }
        }
        enemySideX = GameCanvas.screenWidth - GameCanvas.centerX / 2;
        enemySideY = GameCanvas.centerY;
        heroSideX = GameCanvas.centerX / 2;
        heroSideY = GameCanvas.centerY;
        try {
            DataInputStream stream = new DataInputStream(GameCanvas.instance.getClass()
                    .getResourceAsStream("fixedtables.dat"));
            for (int i = 0; i < 256; i++) {
                sinTable[i] = stream.readInt();
            }
            for (int i = 0; i < 256; i++) {
                cosTable[i] = stream.readInt();
            }
            stream.close();
        } catch (Exception e) {}
        particle_init();
    }

    static final int BATTLE_getNewObj(int animId, int placement, int type) {
        int obj = 0;
        for (int i = 0; i < 55; i++) {
            if (objAnim[i] == -1) {
                obj = i;
                break;
            }
        }
        for (int i = 0; i < 55; i++) {
            if (layers[2][i] == -1) {
                layers[2][i] = obj;
                break;
            }
        }
        objType[obj] = type;
        objAnim[obj] = animId;
        objVelX[obj * 2 + 0] = 0;
        objVelY[obj * 2 + 0] = 0;
        objVelX[obj * 2 + 1] = 0;
        objVelY[obj * 2 + 1] = 0;
        objMoving[obj * 2 + 0] = 0;
        objMoving[obj * 2 + 1] = 0;
        objHidden[obj] = false;
        objAnimMode[obj] = 0;
        objFrameTimer[obj] = 0;
        objFrameIndex[obj] = 0;
        objWaitMode[obj] = 0;
        if (BATTLE_hitTop && BATTLE_hitFront) {
            objFlipped[obj] = 1;
        } else {
            objFlipped[obj] = 0;
        }
        if (type == 4) {
            objAnim[obj] = particle_addEmitter(obj);
        } else if (type == 3) {
            BATTLE_setBeamShrink(obj, 0);
        }
        if (type == 1) {
            try {
                DataInputStream stream = openEntry(animId, 2);
                int frameCount = stream.readUnsignedByte();
                objFrames[obj] = new int[frameCount * 4];
                for (int i = 0; i < frameCount; i++) {
                    objFrames[obj][i * 4 + 0] = stream.readUnsignedShort();
                    objFrames[obj][i * 4 + 1] = stream.readUnsignedByte();
                    objFrames[obj][i * 4 + 2] = stream.readByte();
                    objFrames[obj][i * 4 + 3] = stream.readByte();
                }
            } catch (IOException e) {
                objFrames[obj] = null;
            }
        } else {
            objFrames[obj] = null;
        }
        BATTLE_placePoint(obj, placement, 0);
        BATTLE_placePoint(obj, placement, 1);
        return obj;
    }

    static final void BATTLE_removeObj(int obj) {
        if (objType[obj] == 4) {
            particle_removeEmitter(objAnim[obj]);
        }
        objAnim[obj] = -1;
        objFrames[obj] = null;
        objOffsetX[obj] = 0;
        objOffsetY[obj] = 0;
        objFlipped[obj] = 0;
        objShakeStep[obj] = -1;
        objWaiters[obj] = null;
        for (int layer = 0; layer < 5; layer++) {
            for (int i = 0; i < 55; i++) {
                if (layers[layer][i] == obj) {
                    layers[layer][i] = -1;
                    layer = 5;
                    break;
                }
            }
        }
    }

    static final void BATTLE_removeAllBatObjs() {
        for (int i = 0; i < 55; i++) {
            if (objAnim[i] != -1) {
                BATTLE_removeObj(i);
            }
        }
    }

    static final void BATTLE_setNewAniType(int obj, int animId) {
        if (objAnim[obj] != -1) {
            objAnim[obj] = animId;
        }
    }

    static final void BATTLE_changeLayer(int obj, int layer) {
        boolean removed = false;
        boolean added = false;
        for (int l = 0; l < 5; l++) {
            for (int i = 0; i < 55; i++) {
                if (layers[l][i] == obj && !removed) {
                    layers[l][i] = -1;
                    removed = true;
                }
                if (l == layer && layers[l][i] == -1 && !added) {
                    layers[l][i] = obj;
                    added = true;
                }
                if (removed && added) {
                    return;
                }
            }
        }
    }

    static final void BATTLE_placePoint(int obj, int placement, int point) {
        BATTLE_place(obj, placement);
        objX[obj * 2 + point] = drawX << 16;
        objY[obj * 2 + point] = drawY << 16;
    }

    static final void BATTLE_setObjOffset(int obj, int offsetX, int offsetY) {
        objOffsetX[obj] = offsetX;
        objOffsetY[obj] = offsetY;
    }

    static final int BATTLE_getHalfWidth(int obj) {
        if (objType[obj] != 2 && objType[obj] != 3 && objType[obj] != 4) {
            int imageId;
            if (objFrames[obj] != null) {
                imageId = objFrames[obj][objFrameIndex[obj] * 4 + 0];
            } else {
                if (objAnim[obj] == -1) {
                    return 0;
                }
                imageId = objAnim[obj];
            }
            return loadImage(imageId).getWidth() >> 1;
        }
        return 0;
    }

    static final int BATTLE_getHalfHeight(int obj) {
        if (objType[obj] != 2 && objType[obj] != 3 && objType[obj] != 4) {
            int imageId;
            if (objFrames[obj] != null) {
                imageId = objFrames[obj][objFrameIndex[obj] * 4 + 0];
            } else {
                if (objAnim[obj] == -1) {
                    return 0;
                }
                imageId = objAnim[obj];
            }
            return loadImage(imageId).getHeight() >> 1;
        }
        return 0;
    }

    // Computes the screen position (drawX, drawY) of a placement preset, centered for the object
    static final void BATTLE_place(int obj, int placement) {
        int width = 0;
        int height = 0;
        if (obj != -1) {
            width = BATTLE_getHalfWidth(obj);
            height = BATTLE_getHalfHeight(obj);
        }
        int status = 0;
        if (placement >= 9 && placement <= 13) {
            status = BattleScene.stats[placement - 9].status;
        }
        switch (placement) {
            case 0:
                drawX = enemySideX - width;
                drawY = enemySideY - height;
                break;
            case 1:
                drawX = heroSideX - width;
                drawY = heroSideY - height;
                break;
            case 2:
                drawX = heroSideX - width;
                drawY = 0;
                break;
            case 3:
                drawX = heroSideX - width;
                drawY = heroSideY - 32 - height;
                break;
            case 4:
                drawX = heroSideX - width;
                drawY = heroSideY - 64 - height;
                break;
            case 5:
                drawX = heroSideX - width;
                drawY = heroSideY - 96 - height;
                break;
            case 6:
                drawX = heroSideX - width;
                drawY = heroSideY + 32 - height;
                break;
            case 7:
                drawX = GameCanvas.centerX - width;
                drawY = GameCanvas.centerY - height;
                break;
            case 8:
                drawX = enemySideX - width;
                drawY = enemySideY - 15 - height;
                break;
            case 9:
                drawX = GameCanvas.screenWidth * 90 / 100 - width;
                drawY = GameCanvas.centerY + 76 - 104 - height;
                break;
            case 10:
                drawX = GameCanvas.screenWidth * 90 / 100 - width;
                drawY = GameCanvas.centerY + 108 - 104 - height;
                break;
            case 11:
                drawX = GameCanvas.screenWidth * 49 / 100 - width;
                drawY = GameCanvas.centerY + (-25 + enemyOffsetY[0]) - height;
                break;
            case 12:
                drawX = GameCanvas.screenWidth * 16 / 100 - width;
                drawY = GameCanvas.centerY + (-48 + enemyOffsetY[1]) - height;
                break;
            case 13:
                drawX = GameCanvas.screenWidth * 16 / 100 - width;
                drawY = GameCanvas.centerY + (4 + enemyOffsetY[2]) - height;
                break;
            case 14:
                if (heroSideX <= enemySideX) {
                    drawX = 0 - (width << 1);
                } else {
                    drawX = GameCanvas.screenWidth;
                }
                drawY = heroSideY - height;
                break;
            case 15:
                if (heroSideX >= enemySideX) {
                    drawX = 0 - (width << 1);
                } else {
                    drawX = GameCanvas.screenWidth;
                }
                drawY = heroSideY - height;
                break;
            case 16:
                drawX = enemySideX - width;
                drawY = heroSideY - height;
                break;
            case 17:
                drawX = enemySideX - width;
                drawY = heroSideY - 15 - height;
                break;
            case 18:
                drawX = heroSideX + 32 - width;
                drawY = heroSideY - height;
                break;
            case 19:
                drawX = heroSideX + 64 - width;
                drawY = heroSideY - height;
                break;
            case 20:
                drawX = heroSideX - width;
                drawY = 0 - (height << 1);
                break;
            case 21:
                drawX = enemySideX - width;
                drawY = enemySideY + 12 - height;
                break;
            case 22:
                drawX = enemySideX - 12 - width;
                drawY = enemySideY - height;
                break;
            case 23:
                drawX = enemySideX + 12 - width;
                drawY = enemySideY - height;
                break;
            case 24:
                drawX = heroSideX - 32 - width;
                drawY = heroSideY - height;
                break;
            case 25:
                drawX = cursorX - width;
                drawY = cursorY - height;
                break;
            case 26:
                drawX = enemySideX - width;
                drawY = enemySideY - 12 - height;
                break;
            case 27:
                {
                    int centerHeight = loadImage(objAnim[centerObj]).getHeight() >> 1;
                    drawX = heroSideX - width;
                    drawY = heroSideY + centerHeight - height;
                    break;
                }
            case 28:
                {
                    int centerHeight = loadImage(objAnim[centerObj]).getHeight() >> 1;
                    drawX = heroSideX - width;
                    drawY = heroSideY - centerHeight - height;
                    break;
                }
            case 29:
                {
                    int centerHeight = loadImage(objAnim[centerObj]).getHeight() >> 1;
                    drawX = heroSideX + 24 - width;
                    drawY = heroSideY + centerHeight - height;
                    break;
                }
            case 30:
                {
                    int centerHeight = loadImage(objAnim[centerObj]).getHeight() >> 1;
                    drawX = heroSideX + 24 - width;
                    drawY = heroSideY - centerHeight - height;
                    break;
                }
            case 31:
                {
                    if (BattleScene.targets[0] > 1) {
                        int left = GameCanvas.screenWidth * 16 / 100 - width;
                        int right = GameCanvas.screenWidth * 49 / 100 - width;
                        int top = GameCanvas.screenHeight * 22 / 100 - height;
                        int bottom = GameCanvas.screenHeight * 50 / 100 - height;
                        drawX = left + (right - left >> 1);
                        drawY = top + (bottom - top >> 1);
                        break;
                    }
                    int targetX = BattleScene.x[0] + 12;
                    int targetY = BattleScene.y[0] + 24 + (BattleScene.y[1] - (BattleScene.y[0] + 24) >> 1);
                    drawX = targetX - width;
                    drawY = targetY - height;
                    break;
                }
            case 32:
                {
                    drawX = OptionList.savedX + (OptionList.savedWidth >> 1) - width;
                    drawY = OptionList.savedY + (FONT_HEIGHT >> 1) - height;
                    break;
                }
            case 33:
                {
                    drawX = goldBoxX + (goldBoxWidth >> 1) - width;
                    drawY = goldBoxY + (goldBoxHeight >> 1) - height;
                    break;
                }
            case 34:
                drawX = GameCanvas.screenWidth * 38 / 100 - width;
                drawY = GameCanvas.screenHeight * 34 / 100 + enemyOffsetY[0] - height;
                break;
            case 35:
                drawX = GameCanvas.screenWidth * 60 / 100 - width;
                drawY = GameCanvas.screenHeight * 51 / 100 + enemyOffsetY[1] - height;
                break;
            case 36:
                drawX = heroSideX + 20 - width;
                drawY = heroSideY - 32 - height;
                break;
            case 37:
                drawX = heroSideX + 55 - width;
                drawY = heroSideY + 32 - height;
                break;
            case 38:
                drawX = heroSideX - 20 - width;
                drawY = heroSideY + 32 - height;
                break;
            case 39:
                drawX = heroSideX - 55 - width;
                drawY = heroSideY - 32 - height;
                break;
            case 40:
                drawX = heroSideX - width;
                drawY = GameCanvas.screenHeight + 50;
                break;
            case 41:
                drawX = GameCanvas.nextRandom() % GameCanvas.screenWidth - width;
                drawY = GameCanvas.nextRandom() % GameCanvas.screenHeight - height;
                break;
            case 42:
                drawX = GameCanvas.nextRandom() % GameCanvas.screenWidth - width;
                drawY = 0;
                break;
            default:
                break;
        }
        if (status == 1) {
            drawX = -8;
        }
    }

    // Approximate vector length without a square root
    private static int BATTLE_fastLength(int x, int y) {
        if (x < 0) {
            x = -x;
        }
        if (y < 0) {
            y = -y;
        }
        int min;
        int max;
        if (x < y) {
            min = x;
            max = y;
        } else {
            min = y;
            max = x;
        }
        return (max << 8) + (max << 3) - (max << 4) - (max << 1) + (min << 7) - (min << 5) + (min << 3) - (min << 1) >> 8;
    }

    static final void BATTLE_moveTo(int obj, int placement, int speed, int point) {
        objMoving[obj * 2 + point] = 1;
        BATTLE_place(obj, placement);
        int destX = drawX;
        int destY = drawY;
        objDestX[obj * 2 + point] = destX;
        objDestY[obj * 2 + point] = destY;
        int fixedDestX = destX << 16;
        int fixedDestY = destY << 16;
        int diffX = fixedDestX - objX[obj * 2 + point];
        int diffY = fixedDestY - objY[obj * 2 + point];
        int distance = Math.max(1, BATTLE_fastLength(diffX >> 16, diffY >> 16)) << 16;
        int velX = BATTLE_fixedDiv(BATTLE_fixedMul(diffX, speed << 16), distance);
        int velY = BATTLE_fixedDiv(BATTLE_fixedMul(diffY, speed << 16), distance);
        objVelX[obj * 2 + point] = velX;
        objVelY[obj * 2 + point] = velY;
    }

    static final void BATTLE_waitForMove(int obj, ScriptReader waiter) {
        objWaitMode[obj] = 1;
        objWaiters[obj] = waiter;
        objWaiters[obj].paused = true;
    }

    static final void BATTLE_waitForAnim(int obj, ScriptReader waiter) {
        objWaitMode[obj] = 2;
        objWaiters[obj] = waiter;
        objWaiters[obj].paused = true;
    }

    static final void BATTLE_SPRITE_setAniType(int obj, int mode) {
        objFrameIndex[obj] = 0;
        objAnimMode[obj] = mode;
        objFrameTimer[obj] = 0;
    }

    static final void BATTLE_SPRITE_stopAni(int obj) {
        objAnimMode[obj] = 0;
    }

    static final void BATTLE_SPRITE_setFrame(int obj, int frame) {
        objFrameIndex[obj] = frame;
        objFrameTimer[obj] = 0;
    }

    static final void BATTLE_SET_BEAM_COLOR(int obj, int which, int red, int green, int blue) {
        beamData[obj * 6 + 0 + which] = red << 16 | green << 8 | blue;
    }

    static final void BATTLE_SET_BEAM_WIDTH(int obj, int outer, int inner) {
        beamData[obj * 6 + 3] = outer << 16 | inner;
    }

    static final void BATTLE_setBeamShrink(int obj, int shrink) {
        beamData[obj * 6 + 4] = shrink;
        beamData[obj * 6 + 5] = 0;
    }

    public static final void BATTLE_setFlashParams(int obj, int bolts, int jitter) {
        beamData[obj * 6 + 0] = bolts;
        beamData[obj * 6 + 1] = jitter;
    }

    static final void BATTLE_animate() {
        for (int i = 0; i < 55; i++) {
            if (objAnim[i] != -1) {
                if (objShakeStep[i] >= 0) {
                    switch (objShakeStep[i]) {
                        case 0:
                            objOffsetX[i] -= 2;
                            break;
                        case 1:
                            objOffsetX[i] += 4;
                            break;
                        case 2:
                            objOffsetX[i] -= 3;
                            break;
                        case 3:
                            objOffsetX[i]++;
                            // last step, then end the shake
                        default:
                            objShakeStep[i] = -2;
                            break;
                    }
                    objShakeStep[i]++;
                }
                for (int p = 0; p < 2; p++) {
                    if (objMoving[i * 2 + p] == 1) {
                        objX[i * 2 + p] += objVelX[i * 2 + p];
                        objY[i * 2 + p] += objVelY[i * 2 + p];
                    }
                    int x = objX[i * 2 + p] >> 16;
                    int y = objY[i * 2 + p] >> 16;
                    int speedX = objVelX[i * 2 + p] >> 16;
                    int speedY = objVelY[i * 2 + p] >> 16;
                    if (Math.abs(x - objDestX[i * 2 + p]) <= Math.abs(speedX)
                            && Math.abs(y - objDestY[i * 2 + p]) <= Math.abs(speedY)) {
                        objX[i * 2 + p] = objDestX[i * 2 + p] << 16;
                        objY[i * 2 + p] = objDestY[i * 2 + p] << 16;
                        objMoving[i * 2 + p] = 0;
                    }
                }
                if (objFrames[i] != null && objAnimMode[i] != 0) {
                    int frameTime = objFrames[i][objFrameIndex[i] * 4 + 1];
                    objFrameTimer[i]++;
                    if (objFrameTimer[i] >= frameTime) {
                        objFrameTimer[i] = 0;
                        objFrameIndex[i]++;
                        if (objFrameIndex[i] == objFrames[i].length / 4) {
                            if (objAnimMode[i] == 1) {
                                objFrameIndex[i]--;
                                BATTLE_SPRITE_stopAni(i);
                            } else {
                                objFrameIndex[i] = 0;
                            }
                        }
                    }
                }
                boolean done = false;
                if (objWaitMode[i] == 1 ? objMoving[i * 2 + 0] == 0 && objMoving[i * 2 + 1] == 0
                        : objWaitMode[i] == 2 && (objFrames[i] == null || objAnimMode[i] == 0)) {
                    done = true;
                }
                if (done) {
                    objWaitMode[i] = 0;
                    objWaiters[i].paused = false;
                    objWaiters[i] = null;
                }
                if (objType[i] == 3) {
                    int shrink = beamData[i * 6 + 4];
                    int tick = beamData[i * 6 + 5]++;
                    if (shrink > 0 && tick == 1) {
                        int outer = beamData[i * 6 + 3] >> 16 & 0xff;
                        int inner = beamData[i * 6 + 3] & 0xff;
                        if ((outer = outer - shrink) <= 0) {
                            outer = 0;
                        }
                        if ((inner = inner - shrink) <= 0) {
                            inner = 0;
                        }
                        BATTLE_SET_BEAM_WIDTH(i, outer, inner);
                        beamData[i * 6 + 5] = 0;
                    }
                }
            }
        }
        particle_run();
    }

    static final void drawBattle(Graphics g, int offsetX, int offsetY) {
        for (int layer = 0; layer < 5; layer++) {
            if (particleLayer == layer) {
                particle_draw(g, offsetX, offsetY);
            }
            for (int n = 0; n < 55; n++) {
                int obj = layers[layer][n];
                if (obj != -1 && objAnim[obj] != -1) {
                    int x1 = (objX[obj * 2 + 0] >> 16) + offsetX;
                    int x2 = (objX[obj * 2 + 1] >> 16) + offsetX;
                    int y1 = (objY[obj * 2 + 0] >> 16) + offsetY;
                    int y2 = (objY[obj * 2 + 1] >> 16) + offsetY;
                    if (objType[obj] == 2) {
                        BATTLE_graphics_flash(g, x1 + objOffsetX[obj], y1 + objOffsetY[obj], x2 + objOffsetX[obj],
                                y2 + objOffsetY[obj], beamData[obj * 6 + 0], beamData[obj * 6 + 1]);
                    } else if (objType[obj] == 3) {
                        int outer = beamData[obj * 6 + 3] >> 16 & 0xff;
                        int inner = beamData[obj * 6 + 3] & 0xff;
                        int color1 = beamData[obj * 6 + 0];
                        int color2 = beamData[obj * 6 + 1];
                        int color3 = beamData[obj * 6 + 2];
                        BATTLE_gradient(g, x1 + objOffsetX[obj], y1 + objOffsetY[obj], x2 + objOffsetX[obj],
                                y2 + objOffsetY[obj], outer, inner, color1 >> 16 & 0xff, color1 >> 8 & 0xff,
                                color1 & 0xff, color2 >> 16 & 0xff, color2 >> 8 & 0xff, color2 & 0xff,
                                color3 >> 16 & 0xff, color3 >> 8 & 0xff, color3 & 0xff, 8, false);
                    } else if (objType[obj] == 0 || objType[obj] == 1) {
                        int imageId;
                        if (objFrames[obj] != null) {
                            imageId = objFrames[obj][objFrameIndex[obj] * 4 + 0];
                            if (objFlipped[obj] == 0) {
                                x1 += objFrames[obj][objFrameIndex[obj] * 4 + 2];
                            } else {
                                x1 -= objFrames[obj][objFrameIndex[obj] * 4 + 2];
                            }
                            y1 += objFrames[obj][objFrameIndex[obj] * 4 + 3];
                        } else {
                            imageId = objAnim[obj];
                        }
                        if (!objHidden[obj]) {
                            g.drawImage(loadImage(imageId + objFlipped[obj]), x1 + objOffsetX[obj],
                                    y1 + objOffsetY[obj], 0);
                        }
                    }
                }
            }
        }
    }

    public static final int BATTLE_fixedMul(int a, int b) {
        return (int) ((long) a * b >> 16);
    }

    public static final int BATTLE_fixedDiv(int a, int b) {
        return (int) (((long) a << 32) / b >> 16);
    }

    // Fixed-point square root (Newton iterations)
    private static int BATTLE_fixedSqrt(int value) {
        int root = value + 65536 >> 1;
        for (int i = 0; i < 8; i++) {
            root = root + BATTLE_fixedDiv(value, root) >> 1;
        }
        return root;
    }

    // Draws jagged lightning bolts between two points
    private static void BATTLE_graphics_flash(Graphics g, int x1, int y1, int x2, int y2, int bolts, int jitter) {
        int dx = x2 - x1 << 16;
        int dy = y2 - y1 << 16;
        int scaledX = BATTLE_fixedDiv(dx, 262144);
        int scaledY = BATTLE_fixedDiv(dy, 262144);
        int length = BATTLE_fixedSqrt(BATTLE_fixedMul(scaledX, scaledX) + BATTLE_fixedMul(scaledY, scaledY));
        int dirX = BATTLE_fixedDiv(scaledX, length);
        int dirY = BATTLE_fixedDiv(scaledY, length);
        int fullLength = BATTLE_fixedMul(length, 262144);
        int steps = fullLength >> 16;
        for (int bolt = 0; bolt < bolts; bolt++) {
            int px = x1 << 16;
            int py = y1 << 16;
            int lastX = px;
            int lastY = py;
            int travelled = 0;
            switch (GameCanvas.randomInt(3)) {
                case 0:
                    g.setColor(100, 100, 255);
                    break;
                case 1:
                    g.setColor(255, 255, 255);
                    break;
                case 2:
                    g.setColor(50, 50, 238);
                    break;
                default:
                    break;
            }
            while (travelled < steps) {
                int segment = 10 + GameCanvas.randomInt(20);
                travelled += segment;
                int segmentF = segment << 16;
                int stepX = BATTLE_fixedMul(dirX, segmentF);
                int stepY = BATTLE_fixedMul(dirY, segmentF);
                int normalX = BATTLE_fixedMul(dirY, jitter << 16);
                int normalY = -BATTLE_fixedMul(dirX, jitter << 16);
                px += stepX;
                py += stepY;
                int fromX = lastX >> 16;
                int fromY = lastY >> 16;
                int baseX = px - normalX;
                int baseY = py - normalY;
                int spread = BATTLE_fixedDiv(GameCanvas.randomInt(200) << 16, 6553600);
                lastX = baseX + BATTLE_fixedMul(normalX, spread);
                lastY = baseY + BATTLE_fixedMul(normalY, spread);
                g.drawLine(fromX, fromY, lastX >> 16, lastY >> 16);
            }
        }
    }

    // Draws a beam as bands of color: outer band fades color1->color2, inner band color2->color3
    static final void BATTLE_gradient(Graphics g, int x1, int y1, int x2, int y2, int outer, int inner,
            int red1, int green1, int blue1, int red2, int green2, int blue2, int red3, int green3, int blue3,
            int maxSteps, boolean oneSided) {
        if (x1 > x2) {
            int tmp = x1;
            x1 = x2;
            x2 = tmp;
        }
        if (y1 > y2) {
            int tmp = y1;
            y1 = y2;
            y2 = tmp;
        }
        boolean horizontal = Math.abs(x1 - x2) > Math.abs(y1 - y2);
        if (horizontal) {
            if (!oneSided) {
                y1 -= outer + inner;
            }
            y2 = y1;
        } else {
            if (!oneSided) {
                x1 -= outer + inner;
            }
            x2 = x1;
        }
        int total = outer + inner << 1;
        int outerSteps;
        if (outer <= maxSteps) {
            outerSteps = outer;
        } else {
            outerSteps = maxSteps;
        }
        int outerStepsF;
        if ((outerStepsF = outerSteps << 16) != 0) {
            int redStep = BATTLE_fixedDiv(red2 - red1 << 16, outerStepsF);
            int greenStep = BATTLE_fixedDiv(green2 - green1 << 16, outerStepsF);
            int blueStep = BATTLE_fixedDiv(blue2 - blue1 << 16, outerStepsF);
            int red = red1 << 16;
            int green = green1 << 16;
            int blue = blue1 << 16;
            int band = BATTLE_fixedDiv(outer << 16, outerStepsF);
            int drawn = 0;
            int acc = 0;
            do {
                if (drawn >= outer) {
                    break;
                }
                g.setColor(red >> 16, green >> 16, blue >> 16);
                red += redStep;
                green += greenStep;
                blue += blueStep;
                int thickness = band >> 16;
                if (acc + band + band >= outer << 16) {
                    thickness = outer - drawn;
                }
                if (horizontal) {
                    g.fillRect(x1, y1 + drawn, x2 - x1, thickness);
                    if (!oneSided) {
                        g.fillRect(x1, y1 + total - drawn - thickness, x2 - x1, thickness);
                    }
                } else {
                    g.fillRect(x1 + drawn, y1, thickness, y2 - y1);
                    if (!oneSided) {
                        g.fillRect(x1 + total - drawn - thickness, y1, thickness, y2 - y1);
                    }
                }
                drawn += thickness;
            } while ((acc += band) + band < outer << 16);
        }
        int innerSteps;
        if (inner <= maxSteps) {
            innerSteps = inner;
        } else {
            innerSteps = maxSteps;
        }
        int innerStepsF;
        if ((innerStepsF = innerSteps << 16) != 0) {
            int redStep = BATTLE_fixedDiv(red3 - red2 << 16, innerStepsF);
            int greenStep = BATTLE_fixedDiv(green3 - green2 << 16, innerStepsF);
            int blueStep = BATTLE_fixedDiv(blue3 - blue2 << 16, innerStepsF);
            int red = red2 << 16;
            int green = green2 << 16;
            int blue = blue2 << 16;
            int band = BATTLE_fixedDiv(inner << 16, innerStepsF);
            int drawn = 0;
            int acc = 0;
            do {
                if (drawn >= inner) {
                    return;
                }
                g.setColor(red >> 16, green >> 16, blue >> 16);
                red += redStep;
                green += greenStep;
                blue += blueStep;
                int thickness = band >> 16;
                if (acc + band + band >= inner << 16) {
                    thickness = inner - drawn;
                }
                if (horizontal) {
                    g.fillRect(x1, y1 + outer + drawn, x2 - x1, thickness);
                    if (!oneSided) {
                        g.fillRect(x1, y1 + total - outer - drawn - thickness, x2 - x1, thickness);
                    }
                } else {
                    g.fillRect(x1 + outer + drawn, y1, thickness, y2 - y1);
                    if (!oneSided) {
                        g.fillRect(x1 + total - outer - drawn - thickness, y1, thickness, y2 - y1);
                    }
                }
                drawn += thickness;
            } while ((acc += band) + band < inner << 16);
        }
    }

    private static void particle_init() {
        partX = new int[256];
        partY = new int[256];
        partVelX = new int[256];
        partVelY = new int[256];
        partLife = new int[256];
        partActive = new boolean[256];
        partEmitter = new int[256];
        freeStack = new int[256];
        freeCount = 256;
        emitterObj = new int[16];
        emitterActive = new boolean[16];
        emitterFloor = new int[16];
        emitterAccelX = new int[16];
        emitterAccelY = new int[16];
        emitterTargetX = new int[16];
        emitterTargetY = new int[16];
        emitterFlags = new int[16];
        emitterBursts = new int[16];
        emitterTimer = new int[16];
        emitterDelay = new int[16];
        emitterAmount = new int[16];
        emitterMinRadius = new int[16];
        emitterMaxRadius = new int[16];
        emitterOffsetX = new int[16];
        emitterOffsetY = new int[16];
        emitterMinAngle = new int[16];
        emitterMaxAngle = new int[16];
        emitterLife = new int[16];
        emitterColor = new int[16];
        emitterSuck = new int[16];
        for (int i = 0; i < 16; i++) {
            emitterActive[i] = false;
        }
        defaultFloor = 120;
        defaultAccelX = 0;
        defaultAccelY = 1;
        defaultBursts = 1;
        defaultDelay = 0;
        defaultAmount = 20;
        defaultMinRadius = 4;
        defaultMaxRadius = 8;
        defaultOffsetX = 0;
        defaultOffsetY = 0;
        defaultMinAngle = 0;
        defaultMaxAngle = 256;
        defaultLife = 120;
        flagLifetime = true;
        flagAttract = false;
        flagAccel = false;
        flagBounce = false;
        flagRemoveNear = false;
        for (int i = 0; i < 256; i++) {
            partActive[i] = false;
            freeStack[i] = i;
        }
    }

    private static int particle_addEmitter(int obj) {
        int e = -1;
        for (int i = 0; i < 16; i++) {
            if (!emitterActive[i]) {
                e = i;
                break;
            }
        }
        if (e == -1) {
            return -1;
        }
        emitterObj[e] = obj;
        emitterActive[e] = true;
        emitterFloor[e] = defaultFloor;
        emitterAccelX[e] = defaultAccelX << 16;
        emitterAccelY[e] = defaultAccelY << 16;
        emitterTargetX[e] = 0;
        emitterTargetY[e] = 0;
        emitterSuck[e] = 0;
        emitterBursts[e] = defaultBursts;
        emitterTimer[e] = defaultDelay;
        emitterDelay[e] = defaultDelay;
        emitterAmount[e] = defaultAmount;
        emitterMinRadius[e] = defaultMinRadius;
        emitterMaxRadius[e] = defaultMaxRadius;
        emitterOffsetX[e] = defaultOffsetX;
        emitterOffsetY[e] = defaultOffsetY;
        emitterMinAngle[e] = defaultMinAngle;
        emitterMaxAngle[e] = defaultMaxAngle;
        emitterLife[e] = defaultLife;
        emitterColor[e] = defaultColor;
        if (objFlipped[obj] != 0) {
            // mirror the emitter horizontally
            emitterOffsetX[e] = -emitterOffsetX[e];
            emitterAccelX[e] = -emitterAccelX[e];
            emitterMinAngle[e] += 2 * (64 - emitterMinAngle[e]);
            emitterMaxAngle[e] += 2 * (64 - emitterMaxAngle[e]);
            emitterMinAngle[e] &= 0xff;
            emitterMaxAngle[e] &= 0xff;
        }
        int flags = 0;
        particleLayer = 4;
        if (flagLifetime) {
            flags = 1;
        }
        if (flagAttract) {
            flags |= 2;
        }
        if (flagAccel) {
            flags |= 4;
        }
        if (flagBounce) {
            flags |= 8;
        }
        if (flagRemoveNear) {
            flags |= 0x10;
        }
        emitterFlags[e] = flags;
        return e;
    }

    private static void particle_removeEmitter(int e) {
        for (int i = 0; i < 256; i++) {
            if (partActive[i] && e == partEmitter[i]) {
                particle_free(i);
            }
        }
        emitterActive[e] = false;
    }

    private static void particle_emit(int e, int x, int y, int amount, int minRadius, int maxRadius, int offsetX,
            int offsetY, int minAngle, int maxAngle, int life) {
        for (int n = 0; n < amount; n++) {
            int angle;
            if (objFlipped[emitterObj[e]] != 0) {
                angle = maxAngle + GameCanvas.randomInt(Math.abs(maxAngle - minAngle)) & 0xff;
            } else {
                angle = minAngle + GameCanvas.randomInt(maxAngle - minAngle);
            }
            int dirX = sinTable[angle];
            int dirY = cosTable[angle];
            int radius = (minRadius << 16) + BATTLE_fixedMul(maxRadius - minRadius << 16,
                    BATTLE_fixedDiv((GameCanvas.nextRandom() & 0x3ff) << 16, 67043328));
            particle_spawn(e, x, y, BATTLE_fixedMul(dirX, radius) + offsetX, BATTLE_fixedMul(dirY, radius) + offsetY, life);
        }
    }

    private static void particle_free(int p) {
        partActive[p] = false;
        freeStack[freeCount] = p;
        freeCount++;
    }

    private static void particle_spawn(int e, int x, int y, int velX, int velY, int life) {
        if (freeCount == 0) {
            return;
        }
        int p = freeStack[freeCount - 1];
        freeCount--;
        partX[p] = x << 16;
        partY[p] = y << 16;
        partVelX[p] = velX;
        partVelY[p] = velY;
        partLife[p] = life;
        partEmitter[p] = e;
        partActive[p] = true;
    }

    private static void particle_run() {
        for (int e = 0; e < 16; e++) {
            if (emitterActive[e] && (emitterBursts[e] == -1 || emitterBursts[e] > 0)) {
                emitterTimer[e]++;
                if (emitterTimer[e] >= emitterDelay[e]) {
                    emitterTimer[e] = 0;
                    if (emitterBursts[e] != -1) {
                        emitterBursts[e]--;
                    }
                    int x = objX[emitterObj[e] * 2 + 0] >> 16;
                    int y = objY[emitterObj[e] * 2 + 0] >> 16;
                    emitterTargetX[e] = objX[emitterObj[e] * 2 + 1] >> 16;
                    emitterTargetY[e] = objY[emitterObj[e] * 2 + 1] >> 16;
                    particle_emit(e, x, y, emitterAmount[e], emitterMinRadius[e], emitterMaxRadius[e],
                            emitterOffsetX[e] << 16, emitterOffsetY[e] << 16, emitterMinAngle[e], emitterMaxAngle[e],
                            emitterLife[e]);
                }
            }
        }
        for (int p = 0; p < 256; p++) {
            if (partActive[p]) {
                int e = partEmitter[p];
                int flags = emitterFlags[e];
                if ((flags & 4) != 0) {
                    partVelX[p] += emitterAccelX[e];
                    partVelY[p] += emitterAccelY[e];
                }
                if ((flags & 2) != 0) {
                    int toTargetX = (emitterTargetX[e] << 16) - partX[p];
                    int toTargetY = (emitterTargetY[e] << 16) - partY[p];
                    int distance = BATTLE_fixedSqrt(BATTLE_fixedMul(toTargetX, toTargetX) + BATTLE_fixedMul(toTargetY, toTargetY));
                    int pullX = BATTLE_fixedDiv(toTargetX, distance >> emitterSuck[e]);
                    int pullY = BATTLE_fixedDiv(toTargetY, distance >> emitterSuck[e]);
                    if ((flags & 0x10) != 0 && distance >> 16 <= 16) {
                        particle_free(p);
                    }
                    int accelX = BATTLE_fixedMul(pullX, 65536);
                    int accelY = BATTLE_fixedMul(pullY, 65536);
                    partVelX[p] += accelX;
                    partVelY[p] += accelY;
                }
                partX[p] += partVelX[p];
                partY[p] += partVelY[p];
                if ((flags & 8) != 0 && partY[p] >> 16 > emitterFloor[e]) {
                    partY[p] = emitterFloor[e] << 16;
                    partVelY[p] = -BATTLE_fixedDiv(partVelY[p], 131072);
                }
                if ((flags & 1) != 0) {
                    partLife[p]--;
                    if (partLife[p] < 0 && partActive[p]) {
                        particle_free(p);
                    }
                }
            }
        }
    }

    static final void particle_setLayer(int layer) {
        particleLayer = layer;
    }

    static final void particle_setSuck(int obj, int suck) {
        emitterSuck[objAnim[obj]] = suck;
    }

    private static void particle_draw(Graphics graphics, int offsetX, int offsetY) {
        for (int p = 0; p < 256; p++) {
            if (partActive[p]) {
                int e = partEmitter[p];
                int color = emitterColor[e];
                graphics.setColor(color >> 16 & 0xff, color >> 8 & 0xff, color & 0xff);
                int obj = emitterObj[e];
                graphics.fillRect(offsetX + (partX[p] >> 16) + objOffsetX[obj], offsetY + (partY[p] >> 16) + objOffsetY[obj], 2, 2);
            }
        }
    }

    private static void BATTLE_swap(int[] arr, int a, int b) {
        int tmp = arr[a];
        arr[a] = arr[b];
        arr[b] = tmp;
    }

    static int clamp(int value, int min, int max) {
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }

    public static final boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        if (x1 + w1 < x2) {
            return false;
        }
        if (x1 > x2 + w2) {
            return false;
        }
        if (y1 + h1 < y2) {
            return false;
        }
        if (y1 > y2 + h2) {
            return false;
        }
        return true;
    }

    static String[] REQUEST_PACKSALL() {
        Object obj = null;
        try {
            byte[] response = REQUEST_POST(serverURL,
                    new StringBuffer().append("platform=j2me&lang=").append(GameCanvas.language).append("&build=")
                    .append("s60").append("&version=").append(GameCanvas.version).toString());
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(response));
            int status = stream.readInt();
            if (status != 0) {
                stream.close();
                return null;
            }
            int count = stream.readInt();
            String[] result = new String[count * 2];
            for (int i = 0; i < count; i++) {
                String label = "";
                String labelDesc = "";
                for (int len = stream.readInt(); len > 0; len--) {
                    label = label + (char) stream.readUnsignedByte();
                }
                for (int len = stream.readInt(); len > 0; len--) {
                    labelDesc = labelDesc + (char) stream.readUnsignedByte();
                }
                result[i * 2 + 0] = label;
                result[i * 2 + 1] = labelDesc;
            }
            stream.close();
            return result;
        } catch (IOException e) {
            return null;
        }
    }

    static boolean REQUEST_PACK(String dataId) {
        Object obj = null;
        try {
            byte[] response = REQUEST_POST(serverURL,
                    new StringBuffer().append("platform=j2me&lang=").append(GameCanvas.language).append("&build=")
                    .append("s60").append("&version=").append(GameCanvas.version).append("&dataid=").append(dataId)
                    .toString());
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(response));
            int status = stream.readInt();
            if (status == 1) {
                byte[] packData = new byte[response.length - 4];
                System.arraycopy(response, 4, packData, 0, response.length - 4);
                stream.close();
                byte[] packName = new byte[96];
                for (int i = 0; i < 32; i++) {
                    if (i < dataId.length()) {
                        packName[i] = (byte) dataId.charAt(i);
                    }
                }
                for (int i = 32; i < 96; i++) {
                    packName[i] = 0;
                }
                PACKS_add(packName, packData);
                return true;
            }
            stream.close();
            return false;
        } catch (IOException e) {
            return false;
        }
    }

    private static void PACKS_add(byte[] name, byte[] data) {
        byte[][] oldPacks = packs;
        byte[][] oldNames = packsNames;
        packs = new byte[oldPacks.length + 1][];
        packsNames = new byte[oldPacks.length + 1][];
        int i;
        for (i = 0; i < oldPacks.length; i++) {
            packs[i] = oldPacks[i];
            packsNames[i] = oldNames[i];
        }
        packs[i] = data;
        packsNames[i] = name;
        readImgTable();
    }

    static void PACKS_remove(int index) {
        byte[][] oldPacks = packs;
        byte[][] oldNames = packsNames;
        packs = new byte[oldPacks.length - 1][];
        packsNames = new byte[oldPacks.length - 1][];
        for (int i = 0; i < index; i++) {
            packs[i] = oldPacks[i];
            packsNames[i] = oldNames[i];
        }
        for (int i = index; i < oldPacks.length - 1; i++) {
            packs[i] = oldPacks[i + 1];
            packsNames[i] = oldNames[i + 1];
        }
        readImgTable();
    }

    static String PACKS_getInfo(int pack, int field) {
        String s = "";
        int start = 0;
        int length = 0;
        if (field == 0) {
            length = 32;
            start = 0;
        } else if (field == 2) {
            length = 64;
            start = 32;
        }
        byte b;
        for (int i = 0; i < length && (b = packsNames[pack][start + i]) != 0; i++) {
            s = s + (char) b;
        }
        return s;
    }

    static boolean hasExpansion(int expansion) {
        for (int i = 0; i < packs.length; i++) {
            String name = PACKS_getInfo(i, 0);
            if (name.compareTo("expansion1") == 0 && expansion == 1) {
                return true;
            }
            if (name.compareTo("expansion2") == 0 && expansion == 2) {
                return true;
            }
        }
        return false;
    }

    static int PL_expToNext(int hero) {
        return PL_levelUpExp(heroStats[hero + 0]);
    }

    static int PL_expAtLevelStart(int hero) {
        return PL_levelUpExp(heroStats[hero + 0] - 1);
    }

    static final boolean PL_addExp(int hero, int exp) {
        if (heroStats[hero + 0] < 99) {
            heroStats[hero + 2] += exp;
            boolean leveled = false;
            while (true) {
                int needed = PL_expToNext(hero);
                if (heroStats[hero + 2] < needed || heroStats[hero + 0] >= 99) {
                    break;
                }
                leveled = true;
                heroStats[hero + 0]++;
                heroStats[hero + 6] = PL_getMaxHP(heroStats[hero + 0], hero == 0);
                heroStats[hero + 10] = PL_getMaxMP(heroStats[hero + 0], hero == 0);
                heroStats[hero + 4] = heroStats[hero + 6];
                heroStats[hero + 8] = heroStats[hero + 10];
            }
            if (leveled) {
                SCENE_goto(1, true);
            }
            return leveled;
        }
        return false;
    }

    static final void PL_addGold(int amount) {
        gold[0] += amount;
        if (gold[0] > 99999) {
            gold[0] = 99999;
        }
    }

    static final void PL_learnSpell(int hero, int id) {
        for (int i = 0; i < 256; i++) {
            if (heroSpells[hero + i * 2] == id) {
                return;
            }
        }
        for (int i = 0; i < 256; i++) {
            if (heroSpells[hero + i * 2] == -1) {
                heroSpells[hero + i * 2] = id;
                return;
            }
        }
    }

    // Sorts each hero's list by spell group and level
    static void PL_sortSpells() {
        int[] lists = heroSpells;
        Spell spell = new Spell(0, 0, 0, 0, 0, 0, 0);
        if (BattleScene.spell == null) {
            BattleScene.spell = spell;
        } else {
            spell = BattleScene.spell;
        }
        if (BattleScene.stats == null) {
            BattleScene.stats = new Warrior[3];
            for (int i = 0; i < 3; i++) {
                BattleScene.stats[i] = new Warrior();
            }
        }
        for (int hero = 0; hero < 2; hero++) {
            int count = 0;
            for (int i = 0; i < 256; i++) {
                if (heroSpells[hero + i * 2] != -1) {
                    count++;
                }
            }
            for (int i = 0; i < count; i++) {
                BattleScene.loadSpell(lists[hero + i * 2], 0, true);
                int level = spell.level;
                int group;
                switch (spell.type) {
                    case -1:
                        group = 0;
                        break;
                    case 0:
                    case 2:
                    case 10:
                    case 11:
                        group = 1;
                        break;
                    case 1:
                    case 3:
                    case 6:
                        group = 3;
                        break;
                    case 12:
                    case 20:
                        spell.value *= -1;
                        // fall through
                    case 14:
                    case 15:
                        if (spell.value <= 0) {
                            group = 3;
                        } else {
                            group = 2;
                        }
                        break;
                    default:
                        group = 2;
                        break;
                }
                lists[hero + i * 2] |= (group << 4) + level << 8;
            }
            for (int i = 0; i < count; i++) {
                for (int j = i + 1; j < count; j++) {
                    if (lists[hero + i * 2] > lists[hero + j * 2]) {
                        BATTLE_swap(lists, hero + i * 2, hero + j * 2);
                    }
                }
            }
            for (int i = 0; i < count; i++) {
                lists[hero + i * 2] &= 0xff;
                if (lists[hero + i * 2] == 255) {
                    lists[hero + i * 2] = -1;
                }
            }
        }
    }

    public static void PL_resetState() {
        sceneMode = 0;
        GameMap.initRandom();
        for (int i = 0; i < 512; i++) {
            GAMEVARS_FLAGS[i] = 0;
        }
        for (int i = 0; i < 160; i++) {
            all_items_id[i] = -1;
            all_items_amount[i] = 0;
            all_items_pos[i] = -1;
        }
        gold = new int[1];
        heroStats = new int[34];
        heroSpells = new int[512];
        PL_curPlayer = 0;
    }

    static void PL_newGame() {
        PL_resetState();
        GameMap.playerX = 0;
        GameMap.playerY = 0;
        heroSpells = new int[512];
        for (int i = 0; i < 512; i++) {
            heroSpells[i] = -1;
        }
        all_items_id = new int[160];
        for (int i = 0; i < 160; i++) {
            all_items_id[i] = -1;
        }
        gold[0] = 500;
        PL_learnSpell(0, 4);
        PL_learnSpell(1, 25);
        PL_learnSpell(1, 45);
        PL_learnSpell(1, 68);
        for (int hero = 0; hero < 2; hero++) {
            heroStats[hero + 0] = 1;
            heroStats[hero + 6] = PL_getMaxHP(1, hero == 0);
            heroStats[hero + 10] = PL_getMaxMP(1, hero == 0);
            heroStats[hero + 2] = 0;
            heroStats[hero + 4] = heroStats[hero + 6];
            heroStats[hero + 8] = heroStats[hero + 10];
            heroStats[hero + 12] = 0;
            heroStats[hero + 14] = 0;
            heroStats[hero + 16] = -1;
            heroStats[hero + 18] = -1;
            heroStats[hero + 20] = -1;
            heroStats[hero + 22] = 100;
            heroStats[hero + 24] = 100;
            heroStats[hero + 26] = 100;
            heroStats[hero + 28] = 100;
            heroStats[hero + 30] = 100;
            heroStats[hero + 32] = 100;
        }
        PL_addItem(75);
        PL_addItem(80);
        PL_addItem(43);
        PL_addItem(98);
        MENU_equipItem(0, 75, false);
        MENU_equipItem(0, 80, false);
        MENU_equipItem(1, 43, false);
        MENU_equipItem(1, 98, false);
        for (int i = 0; i < 16; i++) {
            PL_QUESTS[i] = -1;
        }
        PL_curActiveQuest = -1;
        PL_doneQuestSlot = -1;
        for (int i = 0; i < questEnqueue_MAX; i++) {
            questEnqueue_SCENES[i] = -1;
        }
        questEnqueueCount = 0;
        for (int i = 0; i < SCRIPT_VARS.length; i++) {
            SCRIPT_VARS[i] = 0;
        }
        GameMap.randomSeed = (short) System.currentTimeMillis();
        for (int i = 0; i < 256; i++) {
            mapSeeds[i] = (short) GameCanvas.randomInt(32000);
        }
        GameMap.pendingReturnMap = -1;
        GameMap.pendingMap = -1;
        targetMapId = 136;
        targetEntry = -1;
        targetCellX = 9;
        targetCellY = 8;
        PL_addQuest(43, -1);
        PL_curActiveQuest = 0;
        PL_sortSpells();
        PlaySession_startTime = System.currentTimeMillis();
        PlaySession_TotalMinutes = 0;
        SCENE_goto(2, true);
    }

    // Starts a script and the same script offset into every pack; runNow executes them to completion
    static final void SCENE_goto(int sceneId, boolean runNow) {
        int slot = addEffect(sceneId);
        if (runNow) {
            while (!effects[slot].finished) {
                effects[slot].advance();
            }
            effects[slot] = null;
        }
        if (!runNow) {
            GameMap.addActor(effects[slot], 16, 16, 0, false);
        }
        for (int i = 0; i < packs.length; i++) {
            int base = 0;
            try {
                DataInputStream stream = seekEntry(9, -1, new DataInputStream(new ByteArrayInputStream(packs[i])));
                base = stream.readInt();
                stream.close();
            } catch (Exception e) {}
            int packSlot = addEffect(base + sceneId);
            if (runNow) {
                while (!effects[packSlot].finished) {
                    effects[packSlot].advance();
                }
                effects[packSlot] = null;
            }
            if (!runNow) {
                GameMap.addActor(effects[packSlot], 16, 16, 0, false);
            }
        }
    }

    public static boolean GAMEVARS_getFlag(int group, int bit) {
        int index = group * 16 + bit;
        if ((GAMEVARS_FLAGS[index >> 3] >> (index & 7) & 1) == 1) {
            return true;
        }
        return false;
    }

    public static void GAMEVARS_setFlag(int group, int bit) {
        int index = group * 16 + bit;
        GAMEVARS_FLAGS[index >> 3] |= 1 << (index & 7);
    }

    public static boolean MENU_equipItem(int hero, int itemId, boolean fromMenu) {
        loadItemFields(itemId);
        int special = loadedData[3];
        int specialAmount = loadedData[4];
        int owner = loadedData[5];
        int equipClass = loadedData[6];
        int statAtk = loadedData[7];
        int statDef = loadedData[8];
        int slot = -1;
        if (equipClass == 0) {
            slot = 16;
        } else if (equipClass == 1) {
            slot = 18;
        } else if (equipClass == 2) {
            slot = 20;
        }
        if (slot != -1) {
            if (owner - 1 != hero && owner != 3) {
                if (fromMenu) {
                    GameCanvas.sound.playOnce(3);
                }
            } else {
                int previous = heroStats[hero + slot];
                MENU_unequip(hero, slot);
                if (previous != itemId) {
                    heroStats[hero + slot] = itemId;
                    heroStats[hero + 12] += statAtk;
                    heroStats[hero + 14] += statDef;
                    switch (special) {
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                            {
                                int offset = (special - 2) * 2;
                                if (slot != 16) {
                                    heroStats[hero + 22 + offset] -= specialAmount;
                                }
                                break;
                            }
                        case 22:
                            heroStats[hero + 6] = heroStats[hero + 6] * specialAmount / 100;
                            break;
                        case 23:
                            heroStats[hero + 10] = heroStats[hero + 10] * specialAmount / 100;
                            break;
                        default:
                            break;
                    }
                } else if (gameMode == 2) {
                    addEffect(43);
                }
            }
        }
        if (slot != -1 && heroStats[hero + slot] != -1) {
            return true;
        }
        return false;
    }

    public static void MENU_unequip(int hero, int slot) {
        if (heroStats[hero + slot] != -1) {
            loadItemFields(heroStats[hero + slot]);
            heroStats[hero + 12] -= loadedData[7];
            heroStats[hero + 14] -= loadedData[8];
            int special = loadedData[3];
            int specialAmount = loadedData[4];
            switch (special) {
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    {
                        int offset = (special - 2) * 2;
                        if (slot != 16) {
                            heroStats[hero + 22 + offset] += specialAmount;
                        }
                        break;
                    }
                case 22:
                    heroStats[hero + 6] = PL_getMaxHP(heroStats[hero + 0], hero == 0);
                    if (heroStats[hero + 6] < heroStats[hero + 4]) {
                        heroStats[hero + 4] = heroStats[hero + 6];
                    }
                    break;
                case 23:
                    heroStats[hero + 10] = PL_getMaxMP(heroStats[hero + 0], hero == 0);
                    if (heroStats[hero + 10] < heroStats[hero + 8]) {
                        heroStats[hero + 8] = heroStats[hero + 10];
                    }
                    break;
                default:
                    break;
            }
            heroStats[hero + slot] = -1;
        }
    }

    public static boolean PL_addItem(int itemIdx) {
        int idx = -1;
        for (int i = 0; i < 160; i++) {
            if (all_items_id[i] == itemIdx) {
                idx = i;
                break;
            }
        }
        if (idx == -1) {
            for (int i = 0; i < 160; i++) {
                if (all_items_id[i] == -1) {
                    idx = i;
                    break;
                }
            }
            if (idx == -1) {
                return false;
            }
            all_items_amount[idx] = 0;
            all_items_id[idx] = itemIdx;
        }
        PL_onItemCollected(itemIdx);
        all_items_amount[idx]++;
        for (int i = 0; i < 160; i++) {
            for (int j = i + 1; j < 160; j++) {
                if (all_items_id[i] > all_items_id[j]) {
                    BATTLE_swap(all_items_id, i, j);
                    byte amount = all_items_amount[i];
                    all_items_amount[i] = all_items_amount[j];
                    all_items_amount[j] = amount;
                }
            }
        }
        return true;
    }

    public static int PL_getItem(int itemIdx) {
        for (int i = 0; i < 160; i++) {
            if (all_items_id[i] == itemIdx) {
                return i;
            }
        }
        return -1;
    }

    public static boolean PL_subItem(int itemIdx, int amount) {
        int idx;
        if ((idx = PL_getItem(itemIdx)) != -1) {
            all_items_amount[idx] -= amount;
            if (all_items_amount[idx] <= 0) {
                all_items_id[idx] = -1;
                return true;
            }
        }
        return false;
    }

    public static void loadQuestFields(int questId) {
        try {
            DataInputStream stream = openEntry(questId, 12);
            loadedData[0] = stream.readUnsignedShort();
            loadedData[1] = stream.readUnsignedShort();
            loadedData[2] = stream.readUnsignedShort();
            loadedData[3] = stream.readUnsignedShort();
            loadedData[4] = stream.readUnsignedShort();
            loadedData[5] = stream.readUnsignedByte();
            loadedData[6] = stream.readUnsignedShort();
            loadedData[7] = stream.readUnsignedShort();
            loadedData[8] = stream.readUnsignedByte();
            loadedData[9] = stream.readUnsignedShort();
            loadedData[10] = stream.readUnsignedShort();
            loadedData[11] = stream.readUnsignedShort();
            loadedData[12] = stream.readUnsignedShort();
            stream.close();
            return;
        } catch (IOException e) {
            return;
        }
    }

    public static void loadEnemyFields(int enemyId) {
        try {
            DataInputStream stream = openEntry(enemyId, 4);
            loadedData[0] = stream.readUnsignedShort();
            loadedData[1] = stream.readUnsignedShort();
            loadedData[36] = stream.readUnsignedShort();
            loadedData[2] = stream.readUnsignedByte();
            loadedData[3] = stream.readUnsignedByte();
            loadedData[4] = stream.readUnsignedByte();
            loadedData[5] = stream.readByte();
            loadedData[6] = stream.readUnsignedShort();
            loadedData[7] = stream.readUnsignedShort();
            loadedData[8] = stream.readUnsignedShort();
            loadedData[9] = stream.readUnsignedShort();
            loadedData[10] = stream.readUnsignedShort();
            loadedData[11] = stream.readUnsignedShort();
            loadedData[12] = stream.readShort();
            loadedData[13] = stream.readShort();
            loadedData[14] = stream.readShort();
            loadedData[15] = stream.readShort();
            loadedData[16] = stream.readShort();
            loadedData[17] = stream.readShort();
            loadedData[18] = stream.readShort();
            loadedData[19] = stream.readShort();
            loadedData[20] = stream.readUnsignedByte();
            for (int i = 0; i < loadedData[20]; i++) {
                loadedData[21 + i] = stream.readUnsignedShort();
                loadedData[24 + i] = stream.readUnsignedByte();
            }
            loadedData[27] = stream.readUnsignedByte();
            for (int i = 0; i < loadedData[27]; i++) {
                loadedData[28 + i] = stream.readUnsignedShort();
            }
            stream.close();
            return;
        } catch (IOException e) {
            return;
        }
    }

    public static void loadItemFields(int itemId) {
        if (itemId == -1) {
            return;
        }
        try {
            DataInputStream stream = openEntry(itemId, 5);
            loadedData[0] = stream.readUnsignedShort();
            loadedData[1] = stream.readUnsignedShort();
            loadedData[2] = stream.readUnsignedShort();
            loadedData[3] = stream.readUnsignedByte();
            loadedData[4] = stream.readUnsignedByte();
            loadedData[5] = stream.readUnsignedByte();
            loadedData[6] = stream.readUnsignedByte();
            loadedData[7] = stream.readShort();
            loadedData[8] = stream.readShort();
            loadedData[9] = stream.readUnsignedShort();
            if (loadedData[9] == 65535) {
                loadedData[9] = -1;
            }
            stream.close();
            return;
        } catch (Exception e) {
            return;
        }
    }

    public static void MENU_useSpell(int spellId, int target, boolean payCost) {
        loadSpellFields(spellId);
        if (!payCost) {
            loadedData[3] = 0;
        }
        if (heroStats[PL_curPlayer + 8] < loadedData[3]) {
            return;
        }
        switch (loadedData[7]) {
            case 8:
                if (loadedData[8] < 0) {
                    loadedData[8] = heroStats[target + 6];
                }
                heroStats[target + 4] += loadedData[8];
                if (heroStats[target + 4] > heroStats[target + 6]) {
                    heroStats[target + 4] = heroStats[target + 6];
                }
                heroStats[PL_curPlayer + 8] -= loadedData[3];
                if (heroStats[PL_curPlayer + 8] < 0) {
                    heroStats[PL_curPlayer + 8] = 0;
                }
                return;
            case 9:
                if (loadedData[8] < 0) {
                    loadedData[8] = heroStats[target + 10];
                }
                heroStats[target + 8] += loadedData[8];
                if (heroStats[target + 8] > heroStats[target + 10]) {
                    heroStats[target + 8] = heroStats[target + 10];
                }
                heroStats[PL_curPlayer + 8] -= loadedData[3];
                if (heroStats[PL_curPlayer + 8] < 0) {
                    heroStats[PL_curPlayer + 8] = 0;
                }
                return;
            case 31:
                GameMap.processPendingMap();
                if (targetMapId != GameMap.mapId && targetMapId != -1) {
                    heroStats[PL_curPlayer + 8] -= loadedData[3];
                    if (heroStats[PL_curPlayer + 8] < 0) {
                        heroStats[PL_curPlayer + 8] = 0;
                    }
                    GameCanvas.entities[0].reset();
                    GameCanvas.entities[2].reset();
                    sceneMode = -1;
                    BattleScene.setPendingScene(BattleScene.SCENE_MAP);
                }
                break;
            default:
                break;
        }
    }

    public static void loadSpellFields(int spellId) {
        if (spellId == -1) {
            return;
        }
        try {
            DataInputStream stream = openEntry(spellId, 3);
            loadedData[0] = stream.readUnsignedShort();
            loadedData[1] = stream.readUnsignedShort();
            loadedData[2] = stream.readUnsignedShort();
            loadedData[3] = stream.readUnsignedByte();
            loadedData[4] = stream.readUnsignedByte();
            loadedData[5] = stream.readUnsignedByte();
            loadedData[6] = stream.readUnsignedByte();
            loadedData[7] = stream.readUnsignedByte();
            loadedData[8] = stream.readShort();
            loadedData[9] = stream.readUnsignedShort();
            if (loadedData[9] == 65535) {
                loadedData[9] = -1;
            }
            stream.close();
            return;
        } catch (Exception e) {
            return;
        }
    }

    static void loadMapAreaFields(int areaId) {
        try {
            DataInputStream stream = openEntry(areaId, 11);
            loadedData[0] = stream.readUnsignedByte();
            loadedData[1] = stream.readUnsignedByte();
            loadedData[2] = stream.readUnsignedByte();
            loadedData[3] = stream.readUnsignedByte();
            loadedData[4] = stream.readUnsignedByte();
            loadedData[5] = stream.readInt();
            loadedData[6] = stream.readUnsignedByte();
            for (int i = 0; i < loadedData[6]; i++) {
                loadedData[7 + i * 2 + 0] = stream.readInt();
                loadedData[7 + i * 2 + 1] = stream.readUnsignedByte();
            }
            loadedData[17] = stream.readUnsignedByte();
            for (int i = 0; i < loadedData[17]; i++) {
                loadedData[18 + i * 2 + 0] = stream.readInt();
                loadedData[18 + i * 2 + 1] = stream.readUnsignedByte();
            }
            stream.close();
            return;
        } catch (IOException e) {
            return;
        }
    }

    public static int PL_addQuest(int questId, int forcedSlot) {
        int slot = 0;
        while (slot < 16) {
            if (PL_QUESTS[slot] != -1 && forcedSlot == -1) {
                slot++;
                continue;
            }
            if (forcedSlot != -1) {
                slot = forcedSlot;
            }
            PL_QUESTS[slot] = questId;
            loadQuestFields(questId);
            questType[slot] = loadedData[5];
            questArea[slot] = loadedData[8];
            questAreaX1[slot] = loadedData[9];
            questAreaY1[slot] = loadedData[10];
            questAreaX2[slot] = loadedData[11];
            questAreaY2[slot] = loadedData[12];
            questArg0[slot] = loadedData[6];
            questArg1[slot] = loadedData[7];
            questScene[slot] = loadedData[4];
            if (questScene[slot] != 65535) {
                questEnqueue(questScene[slot]);
            }
            return slot;
        }
        return -1;
    }

    public static void PL_onEnemyKilled(int enemyId) {
        for (int q = 0; q < 16; q++) {
            if (PL_QUESTS[q] != -1) {
                switch (questType[q]) {
                    case 0:
                    case 1:
                        {
                            loadEnemyFields(questArg0[q]);
                            int kind = loadedData[36];
                            loadEnemyFields(enemyId);
                            if (kind == loadedData[36] && questArea[q] == GameMap.mapVariant && questArg1[q] > 0) {
                                questArg1[q]--;
                                PL_completeQuest(q, false);
                                if (questArg1[q] == 0) {
                                    PL_doneQuestSlot = q;
                                }
                            }
                            break;
                        }
                    default:
                        break;
                }
            }
        }
    }

    private static void PL_onItemCollected(int itemId) {
        for (int q = 0; q < 16; q++) {
            if (PL_QUESTS[q] != -1) {
                switch (questType[q]) {
                    case 2:
                        if (questArg0[q] == itemId && questArg1[q] > 0) {
                            questArg1[q]--;
                            PL_completeQuest(q, false);
                            if (questArg1[q] == 0) {
                                PL_doneQuestSlot = q;
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public static void questEnqueueActiveScenes() {
        for (int q = 0; q < 16; q++) {
            if (PL_QUESTS[q] != -1 && questScene[q] != 65535) {
                questEnqueue(questScene[q]);
            }
        }
    }

    public static void flushPending() {
        while (questEnqueueCount > 0) {
            int sceneId = questEnqueue_SCENES[questEnqueueCount - 1];
            questEnqueueCount--;
            addEffect(sceneId);
        }
    }

    private static void questEnqueue(int sceneId) {
        questEnqueue_SCENES[questEnqueueCount] = sceneId;
        questEnqueueCount++;
    }

    public static boolean PL_isQuestComplete(int slot, boolean talkedTo) {
        int tileX = GameMap.playerX / 96;
        int tileY = GameMap.playerY / 96;
        int mapX = GameMap.mapOriginX + tileX;
        int mapY = GameMap.mapOriginY + tileY;
        switch (questType[slot]) {
            case 0:
            case 1:
                if (questArg1[slot] == 0) {
                    return true;
                }
                break;
            case 2:
                if (questArg1[slot] == 0) {
                    return true;
                }
                break;
            case 3:
                if (mapX >= questAreaX1[slot] && mapY >= questAreaY1[slot] && mapX <= questAreaX2[slot]
                        && mapY <= questAreaY2[slot]) {
                    return true;
                }
                break;
            case 4:
                if (talkedTo) {
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    public static boolean PL_completeQuest(int slot, boolean talkedTo) {
        boolean complete = PL_isQuestComplete(slot, talkedTo);
        if (!talkedTo && (questType[slot] == 0 || questType[slot] == 1 || questType[slot] == 2)) {
            return false;
        }
        if (complete) {
            loadQuestFields(PL_QUESTS[slot]);
            int nextQuest = loadedData[2];
            int sceneId = loadedData[3];
            if (nextQuest != 65535) {
                PL_addQuest(nextQuest, slot);
            } else {
                PL_QUESTS[slot] = -1;
                if (slot == PL_curActiveQuest) {
                    PL_curActiveQuest = -1;
                }
                if (PL_curActiveQuest == -1) {
                    for (int q = 0; q < 16; q++) {
                        if (PL_QUESTS[q] != -1) {
                            PL_curActiveQuest = q;
                            break;
                        }
                    }
                }
            }
            if (sceneId != 65535) {
                questEnqueue(sceneId);
            }
            return true;
        }
        return false;
    }

    private static void saveRecord(String name, byte[] data, int offset) {
        try {
            try {
                RecordStore.deleteRecordStore(name);
            } catch (RecordStoreNotFoundException e) {}
            recordStore = RecordStore.openRecordStore(name, true);
            recordStore.addRecord(data, offset, data.length - offset);
            recordStore.closeRecordStore();
            return;
        } catch (RecordStoreException e) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception closeError) {}
            return;
        }
    }

    public static boolean loadRecord(String name, byte[] target) {
        boolean loaded = false;
        try {
            recordStore = RecordStore.openRecordStore(name, true);
            RecordEnumeration records = recordStore.enumerateRecords(null, null, true);
            if (records.hasNextElement()) {
                int recordId = records.nextRecordId();
                ByteArrayInputStream stream = new ByteArrayInputStream(recordStore.getRecord(recordId));
                stream.read(target, 0, target.length);
                loaded = true;
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {}
        return loaded;
    }

    public static void saveGame() {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream(3451);
            DataOutputStream out = new DataOutputStream(stream);
            out.writeByte(1);
            out.writeLong(System.currentTimeMillis());
            int minutes = (int) ((System.currentTimeMillis() - PlaySession_startTime) / 60000L);
            out.writeInt(PlaySession_TotalMinutes + minutes);
            out.writeInt(GameMap.mapVariant);
            for (int i = 0; i < 34; i++) {
                out.writeInt(heroStats[i]);
            }
            out.writeInt(GameMap.mapId);
            out.writeInt(GameMap.pendingReturnMap);
            out.writeInt(GameMap.playerX);
            out.writeInt(GameMap.playerY);
            out.writeInt(GameMap.randomSeed);
            out.writeInt(PL_curActiveQuest);
            for (int q = 0; q < 16; q++) {
                out.writeShort(PL_QUESTS[q]);
                out.writeInt(questArg0[q]);
                out.writeInt(questArg1[q]);
            }
            for (int i = 0; i < 512; i++) {
                out.writeShort(heroSpells[i]);
            }
            for (int i = 0; i < 1; i++) {
                out.writeInt(gold[0]);
            }
            out.write(GAMEVARS_FLAGS, 0, GAMEVARS_FLAGS.length);
            for (int i = 0; i < 256; i++) {
                out.writeShort(mapSeeds[i]);
            }
            for (int i = 0; i < 160; i++) {
                out.writeShort(all_items_id[i]);
            }
            for (int i = 0; i < 160; i++) {
                out.writeByte(all_items_amount[i]);
            }
            for (int i = 0; i < 128; i++) {
                out.writeInt(SCRIPT_VARS[i]);
            }
            out.writeInt(GameMap.cameraX);
            out.writeInt(GameMap.cameraY);
            out.writeInt(GameMap.pendingMap);
            out.writeInt(GameMap.pendingReturnMap);
            out.writeByte(SoundPlayer.enabled ? 1 : 0);
            out.close();
            saveRecord("BBB_EC", stream.toByteArray(), 0);
            stream.close();
            return;
        } catch (IOException e) {
            return;
        }
    }

    public static void savePacks() {
        try {
            int size = 0;
            size += 4;
            for (int i = 0; i < packs.length; i++) {
                int withData = size + packs[i].length;
                withData += 4;
                size = withData + packsNames[i].length;
                size += 4;
            }
            ByteArrayOutputStream stream = new ByteArrayOutputStream(size);
            DataOutputStream out = new DataOutputStream(stream);
            out.writeInt(packs.length);
            for (int i = 0; i < packs.length; i++) {
                out.writeInt(packs[i].length);
                out.write(packs[i], 0, packs[i].length);
                out.writeInt(packsNames[i].length);
                out.write(packsNames[i], 0, packsNames[i].length);
            }
            out.close();
            saveRecord("BBB_EPACK", stream.toByteArray(), 0);
            stream.close();
            return;
        } catch (IOException e) {
            return;
        }
    }

    public static void loadPacks() {
        try {
            DataInputStream stream = null;
            recordStore = RecordStore.openRecordStore("BBB_EPACK", true);
            RecordEnumeration records = recordStore.enumerateRecords(null, null, true);
            if (records.hasNextElement()) {
                int recordId = records.nextRecordId();
                stream = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(recordId)));
            }
            recordStore.closeRecordStore();
            int count = stream.readInt();
            packs = new byte[count][];
            packsNames = new byte[count][];
            for (int i = 0; i < count; i++) {
                byte[] data = new byte[stream.readInt()];
                stream.readFully(data);
                packs[i] = data;
                byte[] name = new byte[stream.readInt()];
                stream.readFully(name);
                packsNames[i] = name;
            }
            stream.close();
            return;
        } catch (Exception e) {
            packs = new byte[0][];
            packsNames = new byte[0][];
            return;
        }
    }

    public static void loadGame(boolean headerOnly) {
        byte[] data = new byte[3452];
        if (!loadRecord("BBB_EC", data)) {
            if (!headerOnly) {
                PL_newGame();
            } else {
                targetMapId = -1;
            }
            saveExists = false;
            return;
        }
        if (!headerOnly) {
            PL_newGame();
        }
        try {
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
            saveExists = stream.readByte() != 0;
            if (headerOnly) {
                stream.close();
                return;
            }
            stream.readLong();
            PlaySession_TotalMinutes = stream.readInt();
            GameMap.mapVariant = stream.readInt();
            for (int i = 0; i < 34; i++) {
                heroStats[i] = stream.readInt();
            }
            GameMap.mapId = stream.readInt();
            GameMap.pendingReturnMap = stream.readInt();
            GameMap.playerX = stream.readInt();
            GameMap.playerY = stream.readInt();
            targetMapId = GameMap.mapId;
            GameMap.mapId = -1;
            targetEntry = -1;
            targetCellX = GameMap.playerX / 16;
            targetCellY = GameMap.playerY / 16;
            sceneMode = 0;
            GameMap.randomSeed = stream.readInt();
            PL_curActiveQuest = stream.readInt();
            int questCount = getMaxDataIndex(12);
            for (int q = 0; q < 16; q++) {
                short questId = stream.readShort();
                PL_QUESTS[q] = -1;
                if (questId != -1 && questId < questCount) {
                    PL_addQuest(questId, q);
                }
                questArg0[q] = stream.readInt();
                questArg1[q] = stream.readInt();
            }
            for (int i = 0; i < 512; i++) {
                heroSpells[i] = stream.readShort();
            }
            for (int i = 0; i < 1; i++) {
                gold[0] = stream.readInt();
            }
            stream.readFully(GAMEVARS_FLAGS);
            for (int i = 0; i < 256; i++) {
                mapSeeds[i] = stream.readShort();
            }
            for (int i = 0; i < 160; i++) {
                all_items_id[i] = stream.readShort();
            }
            for (int i = 0; i < 160; i++) {
                all_items_amount[i] = stream.readByte();
            }
            for (int i = 0; i < 128; i++) {
                SCRIPT_VARS[i] = stream.readInt();
            }
            GameMap.cameraX = stream.readInt();
            GameMap.cameraY = stream.readInt();
            GameMap.pendingMap = stream.readInt();
            GameMap.pendingReturnMap = stream.readInt();
            SoundPlayer.enabled = stream.readByte() == 1;
            stream.close();
            PlaySession_startTime = System.currentTimeMillis();
            return;
        } catch (IOException e) {
            return;
        }
    }

    // Rewrites the save record with only its last byte (the sound setting) replaced
    public static void saveSoundSetting() {
        byte[] data = new byte[3451];
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream(3451);
            DataOutputStream out = new DataOutputStream(stream);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            loadRecord("BBB_EC", data);
            in.skipBytes(3397);
            for (int i = 0; i < 3397; i++) {
                out.writeByte(data[i]);
            }
            out.writeByte(SoundPlayer.enabled ? 1 : 0);
            saveRecord("BBB_EC", stream.toByteArray(), 0);
            in.close();
            out.close();
            return;
        } catch (Exception e) {
            return;
        }
    }

    public static void loadSoundSetting() {
        byte[] data = new byte[3451];
        try {
            if (!loadRecord("BBB_EC", data)) {
                SoundPlayer.enabled = true;
                return;
            }
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
            stream.skipBytes(3397);
            SoundPlayer.enabled = stream.readByte() == 1;
            stream.close();
            return;
        } catch (Exception e) {
            return;
        }
    }

    static int PL_addRandomQuest(int questId) {
        int slot = PL_addQuest(questId, -1);
        if (slot != -1) {
            questArg1[slot] = 2 + GameCanvas.nextRandom() % 4;
        }
        return slot;
    }

    // Adds a hunt quest for a random enemy near the heroes' level found on maps of the given area
    static int PL_addHuntQuest(int questId, int area) {
        try {
            int maxLevel = -1;
            for (int hero = 0; hero < 2; hero++) {
                if (heroStats[hero + 0] > maxLevel) {
                    maxLevel = heroStats[hero + 0];
                }
            }
            Vector enemies = new Vector();
            Vector maps = new Vector();
            int mapCount = getMaxDataIndex(6);
            for (int map = 0; map < mapCount; map++) {
                DataInputStream stream;
                if ((stream = openEntry(map, 6)) != null) {
                    stream.readUnsignedByte();
                    stream.readUnsignedByte();
                    stream.readUnsignedByte();
                    stream.readUnsignedByte();
                    int mapArea = stream.readUnsignedByte();
                    stream.readUnsignedByte();
                    stream.readUnsignedShort();
                    stream.readUnsignedShort();
                    int mapAreaDataId = stream.readUnsignedShort();
                    stream.close();
                    if (mapArea == area) {
                        DataInputStream areaStream = openEntry(mapAreaDataId, 11);
                        areaStream.readUnsignedByte();
                        areaStream.readUnsignedByte();
                        areaStream.readUnsignedByte();
                        int areaLevel = areaStream.readUnsignedByte();
                        areaStream.readUnsignedByte();
                        areaStream.readInt();
                        int enemyCount = areaStream.readUnsignedByte();
                        for (int i = 0; i < enemyCount; i++) {
                            int enemyId = areaStream.readInt();
                            areaStream.readUnsignedByte();
                            loadEnemyFields(enemyId);
                            if (Math.abs(maxLevel - (areaLevel < 255 ? areaLevel : loadedData[3])) <= 3) {
                                enemies.addElement(new Integer(enemyId));
                                maps.addElement(new Integer(map));
                            }
                        }
                        areaStream.close();
                    }
                }
            }
            if (enemies.isEmpty()) {
                return -1;
            }
            int pick = GameCanvas.nextRandom() % enemies.size();
            int enemyId = ((Integer) enemies.elementAt(pick)).intValue();
            int mapId = ((Integer) maps.elementAt(pick)).intValue();
            DataInputStream stream = openEntry(mapId, 6);
            int mapX = stream.readUnsignedByte();
            int mapY = stream.readUnsignedByte();
            int mapWidth = stream.readUnsignedByte();
            int mapHeight = stream.readUnsignedByte();
            stream.close();
            int slot = PL_addQuest(questId, -1);
            if (slot == -1) {
                return -1;
            }
            questArea[slot] = area;
            questAreaX1[slot] = mapX;
            questAreaY1[slot] = mapY;
            questAreaX2[slot] = mapX + mapWidth;
            questAreaY2[slot] = mapY + mapHeight;
            questArg0[slot] = enemyId;
            questArg1[slot] = 2 + GameCanvas.nextRandom() % 4;
            return slot;
        } catch (IOException e) {
            return -1;
        }
    }

    // Posts a form and returns the response body without its first four bytes
    private static byte[] REQUEST_POST(String url, String body) throws IOException {
        HttpConnection connection = null;
        InputStream in = null;
        DataOutputStream out = null;
        try {
            byte[] bytes = body.getBytes();
            connection = (HttpConnection) Connector.open(url);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("User-Agent", "Mozilla/4.0");
            connection.setRequestProperty("Connection", "close");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Content-Length", "" + bytes.length);
            out = connection.openDataOutputStream();
            out.write(bytes);
            int responseCode = connection.getResponseCode();
            if (responseCode != 200) {
                throw new IOException("HTTP response code: " + responseCode);
            }
            in = connection.openInputStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            int read;
            while ((read = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, read);
            }
            byte[] response = buffer.toByteArray();
            byte[] payload = new byte[response.length - 4];
            System.arraycopy(response, 4, payload, 0, payload.length);
            return payload;
        } catch (Exception e) {
            throw new IOException();
        } finally {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
            if (connection != null) {
                connection.close();
            }
        }
    }

    public static void goldBox_init(int x, int y, int width, int height) {
        goldBoxX = x;
        goldBoxY = y;
        goldBoxWidth = width;
        goldBoxHeight = height;
        goldDisplayed = gold[0];
        goldLast = goldDisplayed;
        goldRecalcStep = true;
    }

    // Counts the displayed gold toward the real amount in about eight steps
    public static void goldBox_update() {
        if (!goldBoxVisible) {
            return;
        }
        int current;
        if ((current = gold[0]) != goldLast) {
            goldRecalcStep = true;
        }
        if (goldDisplayed > current) {
            if (goldRecalcStep) {
                goldStep = (goldDisplayed - current >> 3) + 1;
                goldRecalcStep = false;
            }
            goldDisplayed -= goldStep;
            if (goldDisplayed < current) {
                goldDisplayed = current;
            }
        } else if (goldDisplayed < current) {
            if (goldRecalcStep) {
                goldStep = (current - goldDisplayed >> 3) + 1;
                goldRecalcStep = false;
            }
            goldDisplayed += goldStep;
            if (goldDisplayed > current) {
                goldDisplayed = current;
            }
        }
        goldLast = current;
    }

    public static void goldBox_draw(Graphics graphics) {
        if (!goldBoxVisible) {
            return;
        }
        OptionList.drawFrame(graphics, goldBoxX, goldBoxY, goldBoxWidth, goldBoxHeight);
        int y = goldBoxY + 3;
        int x = goldBoxX + 3;
        int iconWidth = drawText(null, 0, 0, "\u00be");
        drawText(graphics, x, y, "\u00be");
        drawText(graphics, x + iconWidth + 1, y + (goldBoxHeight >> 1) - (FONT_HEIGHT >> 1),
                Integer.toString(goldDisplayed));
    }

    public static void infoBox_init(int x, int y, int width, int height) {
        infoBoxX = x;
        infoBoxY = y;
        infoBoxWidth = width;
        infoBoxHeight = height;
        infoTextVisible = false;
        infoHideStats = false;
        infoShowMessage = false;
        infoNoCompare = false;
        infoSuppressed = false;
    }

    public static void infoBox_update() {
        if (!infoBoxVisible) {
            return;
        }
        if (infoTextVisible) {
            TEXTBOX_process();
        }
    }

    public static void infoBox_draw(Graphics graphics) {
        if (!infoBoxVisible) {
            return;
        }
        OptionList.drawFrame(graphics, infoBoxX, infoBoxY, infoBoxWidth, infoBoxHeight);
        if (!infoTextVisible) {
            return;
        }
        int x = infoBoxX + 5;
        int y = infoBoxY;
        if (infoSuppressed) {
            return;
        }
        running_text_draw(graphics);
        if (infoShowMessage && infoPrice >= 0) {
            drawText(graphics, x + drawText(graphics, x, y, LABEL_COUNT) + 3, y,
                    Integer.toString(infoPrice));
            return;
        }
        if (infoHideStats) {
            return;
        }
        int labelWidth = drawText(graphics, x, y, LABEL_VALUE);
        int used = labelWidth + (drawText(graphics, x + labelWidth + 3, y, Integer.toString(infoPrice)) + 3);
        if (infoIsEquipment) {
            if (infoIsEquipped) {
                drawText(graphics, x + used + 10, y, LABEL_EQUIPPED);
                return;
            }
            int defX = infoBoxX + infoBoxWidth - 5 - 64;
            if (infoDef - equippedDef != 0) {
                drawText(graphics, defX + drawText(graphics, defX, y, LABEL_DEF), y,
                        defSign + Integer.toString(infoDef - equippedDef));
            }
            if (infoAtk - equippedAtk != 0) {
                int atkX = infoBoxX + infoBoxWidth - 5 - 128 - 5;
                drawText(graphics, atkX + drawText(graphics, atkX, y, LABEL_ATK), y,
                        atkSign + Integer.toString(infoAtk - equippedAtk));
            }
        }
    }

    public static void infoBox_showText(int textId, boolean remember) {
        if (textId >= 0) {
            if (remember) {
                infoLastTextId = textId;
            }
        } else {
            textId = infoLastTextId;
        }
        TEXTBOX_start(infoBoxX + 5, infoBoxY + FONT_HEIGHT, infoBoxWidth - 10, 5,
                wrapText(1000, 900, 0, readString(textId)));
        infoTextVisible = true;
        infoHideStats = true;
        infoShowMessage = false;
    }

    public static void infoBox_showItem(int itemId, int reserved, int textId, int price, int atk, int def,
            boolean isEquipment, int slotType, int effect, int special) {
        infoItemId = itemId;
        infoPrice = price;
        infoAtk = atk;
        infoDef = def;
        infoIsEquipment = isEquipment;
        infoSlotType = slotType;
        infoEffect = effect;
        infoSpecial = special;
        infoText = wrapText(999, 999, 0, readString(textId));
        if (infoIsEquipment) {
            atkSign = "";
            defSign = "";
            infoIsEquipped = false;
            if (infoSlotType == 0 && heroStats[PL_curPlayer + 16] != -1) {
                if (infoItemId == heroStats[PL_curPlayer + 16]) {
                    infoIsEquipped = true;
                }
                if (infoNoCompare) {
                    int other = (PL_curPlayer + 1) % 2;
                    if (infoItemId == heroStats[other + 16]) {
                        infoIsEquipped = true;
                    }
                }
                loadItemFields(heroStats[PL_curPlayer + 16]);
                equippedAtk = infoNoCompare ? 0 : loadedData[7];
                equippedDef = infoNoCompare ? 0 : loadedData[8];
                if (infoAtk > equippedAtk && !infoNoCompare) {
                    atkSign = "+";
                }
                if (infoDef > equippedDef && !infoNoCompare) {
                    defSign = "+";
                }
            } else if (infoSlotType == 1 && heroStats[PL_curPlayer + 18] != -1) {
                if (infoItemId == heroStats[PL_curPlayer + 18]) {
                    infoIsEquipped = true;
                }
                if (infoNoCompare) {
                    int other = (PL_curPlayer + 1) % 2;
                    if (infoItemId == heroStats[other + 18]) {
                        infoIsEquipped = true;
                    }
                }
                loadItemFields(heroStats[PL_curPlayer + 18]);
                equippedAtk = infoNoCompare ? 0 : loadedData[7];
                equippedDef = infoNoCompare ? 0 : loadedData[8];
                if (infoAtk > equippedAtk && !infoNoCompare) {
                    atkSign = "+";
                }
                if (infoDef > equippedDef && !infoNoCompare) {
                    defSign = "+";
                }
            } else if (infoSlotType == 2 && heroStats[PL_curPlayer + 20] != -1) {
                if (infoItemId == heroStats[PL_curPlayer + 20]) {
                    infoIsEquipped = true;
                }
                if (infoNoCompare) {
                    int other = (PL_curPlayer + 1) % 2;
                    if (infoItemId == heroStats[other + 20]) {
                        infoIsEquipped = true;
                    }
                }
                loadItemFields(heroStats[PL_curPlayer + 20]);
                equippedAtk = infoNoCompare ? 0 : loadedData[7];
                equippedDef = infoNoCompare ? 0 : loadedData[8];
                if (infoAtk > equippedAtk && !infoNoCompare) {
                    atkSign = "+";
                }
                if (infoDef > equippedDef && !infoNoCompare) {
                    defSign = "+";
                }
            } else {
                equippedAtk = 0;
                equippedDef = 0;
                atkSign = "";
                defSign = "";
            }
            infoText = getInspectText();
        } else if (loadedData[3] == 1) {
            loadSpellFields(loadedData[4]);
            int spellEffect = loadedData[7];
            infoAtk = loadedData[8];
            infoText = getEffectText(spellEffect);
        }
        int shift = 0;
        if (gameMode != 4) {
            infoHideStats = false;
        } else {
            infoHideStats = true;
            shift = FONT_HEIGHT - 5;
        }
        infoShowMessage = false;
        infoTextVisible = true;
        TEXTBOX_start(infoBoxX + 5, infoBoxY + (FONT_HEIGHT - shift), infoBoxWidth - 10, 5, infoText);
    }

    public static void infoBox_showEffect(int effect, int atk, int price, int def) {
        if (!infoBoxVisible) {
            return;
        }
        infoAtk = atk;
        infoPrice = price;
        infoDef = def;
        TEXTBOX_start(infoBoxX + 5, infoBoxY + FONT_HEIGHT, infoBoxWidth - 10, 5, getEffectText(effect));
        infoShowMessage = true;
        infoTextVisible = true;
        infoHideStats = false;
    }

    private static String getEffectText(int effect) {
        int textId = 532 + effect;
        if (infoAtk < 0) {
            if (effect == 8) {
                textId = 565;
            } else if (effect == 9) {
                textId = 566;
            }
        }
        if (effect == 33) {
            textId = 121;
        }
        if (effect == 16 && infoAtk > 0) {
            textId = 568 + (infoAtk - 1);
        }
        String text = readString(textId);
        if (effect != 31 && infoDef != 0) {
            text = text + ". " + readString(567);
        }
        return wrapText(900, 900, 0, text);
    }

    private static String getInspectText() {
        int textId;
        if (infoEffect >= 2 && infoEffect <= 7) {
            if (infoSlotType == 0) {
                textId = 570;
            } else {
                textId = 571;
            }
        } else if (infoEffect != 0 && infoEffect != 1) {
            textId = 572 + infoEffect - 8;
        } else {
            textId = -1;
        }
        String text;
        if (textId == -1) {
            text = new String("");
        } else {
            text = wrapText(900, 900, 0, readString(textId));
        }
        return text;
    }
}
