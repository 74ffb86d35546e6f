/*
 * Holds the shared static state for a story sequence, a quest data set, one monster record and a
 * paged message dialog. runStep is called over and over: each call runs the step numbered
 * GameCanvas.loadStep and then increments it, so step 5 (loadQuests) runs before step 6
 * (allocateFlags), and step 19 dispatches opTable row currentRow. Column 3 of an opTable row,
 * taken through opcodeMap, names an entry in the arrays that loadQuests fills, and applyPoolItem,
 * getQuestXp, getQuestGold and markQuests follow the same link. openMessage sets the state that
 * updateMessage and drawMessage read. loadMonsterStats fills the monster statics and rolls a level
 * that rollGold and computeMonsterHp later use.
 */
import javax.microedition.lcdui.Graphics;

class GameData {
    /**
     * Story range restored from savedCurRange in loading step 3 and written back by syncState;
     * ensureMusic picks its sound by whether it lies in 0 to 15.
     */
    static short curRange;
    static int lastIndex;
    /**
     * String id of the open message, which sets both the line count that controls paging and the
     * text that drawMessage draws.
     */
    static int messageId;
    /**
     * Index of the first wrapped line shown; openMessage sets it to 0 and each page advance in
     * updateMessage adds 4.
     */
    static int firstLine;
    static int baseY = 154;
    static int paddingX = 154;

    // Animation advanced once per loading step
    static SpriteAnimation loadingAnimation = null;

    // Image shown above the message text
    static int messagePicture;

    static int pendingCount = 0;
    static int pendingIndex = 0;

    // Message id shown by the next openMessage
    static int pendingMessageId;
    static boolean isPaused;
    static int menuOffset;

    static boolean isActive = false;
    static String statusText = "";

    // Entry index for each 1-based reference in column 3 of opTable
    static byte[] opcodeMap = {
        9, 18, 26, 54, 46, 49, 2, 37, 21, 36,
        0, 1, 3, 4, 22, 23, 5, 6, 7, 8,
        12, 10, 11, 13, 14, 15, 16, 19, 17, 50,
        51, 52, 53, 24, 20, 25, 27, 28, 29, 30,
        31, 32, 33, 34, 35, 38, 39, 41, 40, 42,
        43, 44, 47, 45, 48
    };

    /**
     * Cleared in loading step 3 when the story position is restored.
     */
    static boolean isWaiting;

    static int[] slotCounts = new int[10];

    /**
     * Row of opTable that step 19 dispatches; it also bounds markQuests and selects the tier in
     * getTierCount and getTierIndex.
     */
    static int currentRow;
    /**
     * Set by opcodes 12, 4, 14 and 11 to 1, 2, 5 and 6, in that order, just before the jump to
     * state 75.
     */
    static int mode;
    /**
     * Column 1 of the dispatched row, stored alongside mode for state 75.
     */
    static int modeArg;

    // Rows of {opcode, arg1, arg2, opcodeMap reference (1-based, 0 = none)}
    static int[][] opTable = {
        {0x06,0x00,0x0B,0x01},{0x06,0x01,0x00,0x02},{0x06,0x01,0x00,0x03},{0x06,0x04,0x00,0x04},
        {0x06,0x02,0x00,0x05},{0x0C,0x01,0x00,0x06},{0x06,0x01,0x00,0x06},{0x06,0x03,0x00,0x07},
        {0x06,0x08,0x00,0x00},{0x06,0x09,0x00,0x00},{0x04,0x01,0x00,0x00},{0x03,0x01,0x00,0x00},
        {0x06,0x0A,0x00,0x00},{0x04,0x03,0x00,0x00},{0x06,0x0B,0x00,0x00},{0x04,0x03,0x00,0x00},
        {0x06,0x05,0x00,0x00},{0x06,0x09,0x00,0x00},{0x06,0x0B,0x00,0x00},{0x04,0x01,0x00,0x00},
        {0x06,0x0C,0x00,0x00},{0x04,0x01,0x00,0x0A},{0x0B,0x01,0x00,0x00},{0x04,0x01,0x00,0x00},
        {0x06,0x0B,0x00,0x00},{0x06,0x05,0x00,0x00},{0x06,0x05,0x00,0x00},{0x06,0x05,0x00,0x00},
        {0x04,0x01,0x00,0x00},{0x06,0x0A,0x00,0x0B},{0x06,0x12,0x01,0x00},{0x06,0x0B,0x00,0x0C},
        {0x06,0x05,0x00,0x0D},{0x06,0x08,0x00,0x00},{0x03,0x01,0x00,0x00},{0x06,0x09,0x00,0x00},
        {0x06,0x0E,0x00,0x00},{0x06,0x13,0x00,0x00},{0x04,0x03,0x00,0x0E},{0x06,0x08,0x00,0x00},
        {0x06,0x05,0x00,0x00},{0x04,0x01,0x00,0x00},{0x06,0x09,0x00,0x0F},{0x06,0x0F,0x00,0x10},
        {0x06,0x16,0x00,0x11},{0x04,0x04,0x00,0x00},{0x04,0x04,0x00,0x12},{0x06,0x0A,0x00,0x00},
        {0x06,0x17,0x00,0x00},{0x06,0x17,0x00,0x00},{0x04,0x01,0x00,0x00},{0x06,0x18,0x00,0x00},
        {0x06,0x17,0x00,0x00},{0x06,0x19,0x00,0x00},{0x06,0x27,0x00,0x00},{0x06,0x17,0x00,0x00},
        {0x04,0x01,0x00,0x00},{0x06,0x17,0x00,0x00},{0x0B,0x01,0x00,0x00},{0x04,0x01,0x00,0x00},
        {0x06,0x18,0x00,0x00},{0x06,0x24,0x00,0x00},{0x06,0x18,0x00,0x00},{0x06,0x19,0x00,0x00},
        {0x06,0x17,0x00,0x00},{0x04,0x01,0x00,0x00},{0x06,0x17,0x00,0x00},{0x04,0x01,0x00,0x00},
        {0x06,0x23,0x00,0x13},{0x06,0x09,0x00,0x00},{0x04,0x01,0x00,0x00},{0x06,0x0C,0x00,0x00},
        {0x06,0x24,0x00,0x00},{0x06,0x05,0x00,0x00},{0x04,0x01,0x00,0x00},{0x06,0x27,0x00,0x00},
        {0x06,0x0A,0x00,0x00},{0x06,0x05,0x00,0x00},{0x03,0x02,0x00,0x00},{0x06,0x07,0x03,0x00},
        {0x06,0x26,0x00,0x14},{0x04,0x02,0x00,0x00},{0x03,0x05,0x00,0x00},{0x06,0x18,0x00,0x00},
        {0x06,0x0C,0x00,0x00},{0x06,0x05,0x00,0x00},{0x06,0x09,0x00,0x00},{0x04,0x01,0x00,0x00},
        {0x06,0x17,0x00,0x00},{0x06,0x12,0x03,0x00},{0x03,0x02,0x00,0x00},{0x06,0x25,0x00,0x15},
        {0x04,0x02,0x00,0x00},{0x06,0x12,0x08,0x00},{0x04,0x01,0x00,0x00},{0x03,0x05,0x00,0x00},
        {0x06,0x07,0x01,0x00},{0x04,0x01,0x00,0x00},{0x06,0x1D,0x00,0x16},{0x04,0x02,0x00,0x00},
        {0x03,0x05,0x00,0x00},{0x06,0x1E,0x00,0x00},{0x04,0x01,0x00,0x00},{0x06,0x19,0x00,0x00},
        {0x06,0x1E,0x00,0x00},{0x06,0x1F,0x00,0x00},{0x06,0x1F,0x00,0x00},{0x04,0x01,0x00,0x00},
        {0x06,0x22,0x00,0x00},{0x03,0x02,0x00,0x00},{0x06,0x21,0x00,0x17},{0x04,0x02,0x00,0x00},
        {0x03,0x02,0x00,0x00},{0x06,0x12,0x03,0x00},{0x06,0x1A,0x00,0x18},{0x04,0x02,0x00,0x00},
        {0x06,0x47,0x00,0x19},{0x06,0x2C,0x00,0x1A},{0x06,0x47,0x00,0x1B},{0x06,0x1B,0x03,0x00},
        {0x06,0x06,0x01,0x00},{0x04,0x01,0x00,0x00},{0x06,0x1B,0x02,0x00},{0x06,0x06,0x03,0x00},
        {0x06,0x45,0x01,0x00},{0x04,0x01,0x00,0x00},{0x06,0x31,0x00,0x00},{0x06,0x07,0x07,0x00},
        {0x06,0x45,0x03,0x00},{0x04,0x01,0x00,0x00},{0x06,0x07,0x02,0x00},{0x06,0x31,0x00,0x00},
        {0x06,0x07,0x03,0x00},{0x04,0x01,0x00,0x00},{0x06,0x45,0x01,0x00},{0x06,0x2B,0x05,0x1C},
        {0x04,0x02,0x00,0x00},{0x06,0x45,0x02,0x00},{0x06,0x38,0x04,0x00},{0x04,0x01,0x00,0x00},
        {0x06,0x07,0x01,0x00},{0x06,0x07,0x02,0x00},{0x06,0x07,0x03,0x00},{0x06,0x07,0x05,0x00},
        {0x06,0x38,0x06,0x00},{0x04,0x01,0x00,0x00},{0x03,0x03,0x00,0x00},{0x06,0x31,0x00,0x00},
        {0x06,0x45,0x04,0x00},{0x04,0x01,0x00,0x00},{0x06,0x07,0x02,0x00},{0x06,0x3C,0x00,0x00},
        {0x06,0x12,0x02,0x00},{0x04,0x01,0x00,0x00},{0x04,0x01,0x00,0x00},{0x06,0x07,0x01,0x00},
        {0x06,0x3C,0x04,0x00},{0x06,0x06,0x01,0x00},{0x06,0x06,0x02,0x00},{0x06,0x07,0x03,0x00},
        {0x06,0x45,0x06,0x00},{0x04,0x01,0x00,0x1D},{0x06,0x1B,0x03,0x00},{0x06,0x42,0x02,0x1E},
        {0x06,0x07,0x01,0x00},{0x06,0x42,0x05,0x1F},{0x0B,0x01,0x00,0x00},{0x04,0x01,0x00,0x00},
        {0x06,0x38,0x05,0x00},{0x04,0x01,0x00,0x00},{0x06,0x05,0x01,0x00},{0x06,0x06,0x02,0x00},
        {0x06,0x06,0x01,0x20},{0x0E,0x01,0x0C,0x00},{0x06,0x1C,0x08,0x00},{0x06,0x38,0x00,0x22},
        {0x06,0x31,0x00,0x00},{0x06,0x1C,0x08,0x00},{0x06,0x45,0x04,0x00},{0x04,0x01,0x00,0x00},
        {0x06,0x1C,0x08,0x00},{0x03,0x03,0x00,0x00},{0x06,0x12,0x01,0x00},{0x06,0x45,0x03,0x00},
        {0x06,0x46,0x00,0x24},{0x06,0x3D,0x00,0x00},{0x04,0x02,0x00,0x25},{0x06,0x3D,0x00,0x00},
        {0x04,0x02,0x00,0x00},{0x04,0x02,0x00,0x26},{0x06,0x3D,0x00,0x00},{0x04,0x02,0x00,0x27},
        {0x03,0x02,0x00,0x28},{0x06,0x14,0x00,0x00},{0x04,0x01,0x00,0x00},{0x03,0x02,0x00,0x29},
        {0x06,0x37,0x00,0x00},{0x03,0x02,0x00,0x00},{0x06,0x14,0x00,0x00},{0x06,0x44,0x06,0x00},
        {0x04,0x01,0x00,0x00},{0x0B,0x01,0x00,0x00},{0x04,0x01,0x00,0x00},{0x06,0x1C,0x08,0x00},
        {0x04,0x01,0x00,0x00},{0x06,0x44,0x05,0x00},{0x06,0x22,0x00,0x00},{0x04,0x01,0x00,0x00},
        {0x06,0x05,0x00,0x00},{0x06,0x3F,0x00,0x2A},{0x06,0x0E,0x00,0x00},{0x06,0x3E,0x09,0x00},
        {0x06,0x05,0x00,0x00},{0x06,0x05,0x00,0x00},{0x06,0x05,0x00,0x00},{0x04,0x01,0x00,0x00},
        {0x06,0x0E,0x00,0x00},{0x06,0x3B,0x00,0x2B},{0x06,0x37,0x00,0x00},{0x06,0x25,0x00,0x00},
        {0x04,0x01,0x00,0x00},{0x0B,0x01,0x00,0x00},{0x04,0x01,0x00,0x00},{0x06,0x15,0x00,0x00},
        {0x06,0x0E,0x00,0x00},{0x06,0x0E,0x00,0x00},{0x04,0x01,0x00,0x00},{0x06,0x1F,0x00,0x00},
        {0x06,0x3E,0x09,0x00},{0x06,0x3A,0x00,0x2C},{0x06,0x30,0x00,0x00},{0x06,0x2F,0x00,0x2D},
        {0x06,0x28,0x00,0x2E},{0x06,0x0E,0x00,0x00},{0x04,0x01,0x00,0x00},{0x06,0x29,0x00,0x2F},
        {0x06,0x1C,0x08,0x00},{0x06,0x1C,0x08,0x00},{0x06,0x1C,0x08,0x00},{0x06,0x1C,0x08,0x00},
        {0x06,0x20,0x00,0x00},{0x06,0x39,0x00,0x30},{0x06,0x25,0x00,0x00},{0x03,0x02,0x00,0x00},
        {0x06,0x30,0x00,0x31},{0x06,0x2F,0x00,0x00},{0x06,0x45,0x05,0x00},{0x04,0x01,0x00,0x00},
        {0x06,0x45,0x07,0x00},{0x06,0x30,0x00,0x00},{0x04,0x01,0x00,0x00},{0x06,0x40,0x00,0x00},
        {0x06,0x32,0x00,0x00},{0x06,0x2A,0x00,0x32},{0x0B,0x01,0x00,0x00},{0x04,0x01,0x00,0x00},
        {0x06,0x07,0x06,0x00},{0x06,0x1C,0x08,0x00},{0x06,0x07,0x02,0x00},{0x06,0x2D,0x00,0x00},
        {0x06,0x37,0x00,0x00},{0x06,0x2F,0x00,0x00},{0x04,0x01,0x00,0x00},{0x06,0x45,0x01,0x00},
        {0x06,0x2F,0x00,0x00},{0x06,0x42,0x05,0x00},{0x04,0x01,0x00,0x00},{0x06,0x38,0x02,0x00},
        {0x06,0x30,0x00,0x00},{0x06,0x30,0x00,0x33},{0x06,0x2E,0x00,0x34},{0x04,0x01,0x00,0x00},
        {0x03,0x03,0x00,0x00},{0x06,0x36,0x00,0x00},{0x04,0x01,0x00,0x00},{0x06,0x1A,0x00,0x00},
        {0x06,0x36,0x00,0x00},{0x04,0x01,0x00,0x00},{0x06,0x35,0x0A,0x00},{0x04,0x01,0x00,0x00},
        {0x06,0x36,0x00,0x00},{0x06,0x35,0x0A,0x00},{0x06,0x37,0x00,0x00},{0x04,0x01,0x00,0x00},
        {0x06,0x41,0x00,0x35},{0x06,0x33,0x00,0x36},{0x06,0x34,0x00,0x37}
    };

    static int[][] levelTable = {
        {0x01,0x01,0x01},{0x01,0x01,0x01},{0x02,0x02,0x02},
        {0x02,0x02,0x02},{0x01,0x02,0x03},{0x03,0x02,0x01}
    };

    // Data read from record 0 of "q"
    static int entryCount;
    /**
     * First byte of each loadQuests entry, stored by entry index; its length of 55 equals the
     * number of values in opcodeMap.
     */
    static byte[]  scratchBuffer = new byte[55];
    /**
     * Number of subTypes slots actually read for each entry; each row has room for 3.
     */
    static byte[] subTypeCount;
    static byte[][] subTypes;
    static byte[] hpBase;
    static byte[] atkBase;
    /**
     * Number of filled slots in each row of the effect arrays below; every row has 7 slots, and
     * the effect kind decides which of the arg arrays a slot fills.
     */
    static byte[] effectCount;
    static byte[][] effectKinds;
    static short[][] effectParamA;
    static short[][] effectParamB;
    static byte[][] effectArgA;
    static byte[][] effectArgB;
    static byte[][] effectArgC;
    static byte[][] effectArgD;
    static byte[][] effectArgE;
    /**
     * Per entry, the first nonzero notice byte among its kind-0 effects; in step 19 a value n
     * shows message 3883 + n - 1, so n = 3 shows 3885.
     */
    static byte[]  questNotice;
    /**
     * Number of filled slots in the outcome rows, which have 7 slots each; getQuestXp looks for
     * kind 6 and getQuestGold for kind 7.
     */
    static byte[]  outcomeCount;
    static byte[][] outcomeKinds;
    static short[][] outcomeValues;
    /**
     * rewardA and rewardB are read after the counts and read again, overwriting them, when the
     * entry has an extra block.
     */
    static byte[] rewardA;
    static byte[] rewardB;
    static byte[] extraCount;
    static byte[] extraKinds;
    /**
     * Number of filled slots in the reward rows, which have 5 slots each; applyPoolItem sets
     * stateFlags bit 8 when it is above 0.
     */
    static byte[]  rewardCount;
    static byte[][] rewardKinds;
    static byte[][] rewardVariants;
    static byte[][] rewardLevels;
    static boolean[] visitedA;
    /**
     * questKnown, questDone and questSteps are rebuilt from the story position by markQuests and
     * allocated by allocateFlags.
     */
    static boolean[] questKnown;
    static boolean[] questDone;
    static byte[] questSteps;
    /**
     * Entry index last chosen by applyPoolItem.
     */
    static byte lastSelected;
    /**
     * Set by loading step 1.
     */
    static boolean needsRefresh = false;

    // Data read from the per-record monster stats
    public static byte[] statValues = new byte[5];
    /**
     * Starting HP that computeMonsterHp adds to the per-level growth.
     */
    public static byte baseHp;
    public static byte hpGrowth;
    public static byte blockBonus;
    /**
     * baseMana, monsterEquipment, equipChances and monsterSpells are allocated on the first
     * loadMonsterStats after a clearStats and set to null by clearStats.
     */
    public static byte[] baseMana;
    /**
     * minLevel and maxLevel clamp the rolled level, and minLevel is also the reference point for
     * stat scaling.
     */
    public static byte minLevel;
    public static byte maxLevel;
    /**
     * The rolled level ranges from the slot's level minus varianceLow to the slot's level plus
     * varianceHigh.
     */
    public static byte varianceLow;
    public static byte varianceHigh;
    public static short[] monsterEquipment;
    public static byte[] equipChances;
    public static short[] monsterSpells;
    public static byte innateSkill;
    public static byte enemyIndex;
    public static int seedOffset;
    public static byte favoredItem;
    public static short weight;
    /**
     * Base of the values returned by getScaledValue.
     */
    public static byte tier;
    /**
     * Bit 0 of the record's flag byte; rollGold returns 0 unless it is set.
     */
    public static boolean dropsGold;
    public static boolean hasBonusB;
    public static boolean hasBonusC;
    /**
     * Bit 3 of the flag byte; in rollGold it switches to the larger bounds.
     */
    public static boolean isBoss;
    /**
     * Level chosen by rollLevel during loadMonsterStats, used for stat scaling and in
     * computeMonsterHp.
     */
    public static int monsterLevel;

    static final short[] monsterPortraits = {
        0x006E, 0x0050, 0x0056, 0x0076, 0x0046, 0x0050, 0x007E, 0x0074,
        0x006E, 0x0054, 0x0058, 0x0056, 0x0052, 0x0068, 0x0076, 0x0048,
        0x0050, 0x007C, 0x0072, 0x004A, 0x003A, 0x006C, 0x005A, 0x005E,
        0x0060, 0x0066, 0x0040, 0x004C, 0x004E, 0x003E, 0x0078, 0x006A,
        0x007A, 0x0044, 0x0070, 0x0038, 0x0064, 0x003C, 0x0042, 0x0062,
        0x0080, 0x0082, 0x0084, 0x0086, 0x0088, 0x008A, 0x008C, 0x008E,
        0x0090, 0x0092, 0x0094, 0x0096, 0x0098, 0x009A, 0x009C, 0x009E,
        0x00A0, 0x00A2, 0x00A4, 0x00A6, 0x00A8, 0x00AA, 0x00AC, 0x00AE,
        0x00B0, 0x00B2, 0x00B4, 0x0050, 0x00B8, 0x00BA, 0x0046, 0x0046
    };

    /**
     * Prepares the message dialog for pendingMessageId and picks its image.
     */
    static void openMessage() {
        // A new message always starts on its first page.
        firstLine = 0;
        messageId = pendingMessageId;
        // Picture 194 is the default; ids 3883 and 3895 use 56, 3888 uses 90 and 3887 uses 152.
        messagePicture = 194;
        if (pendingMessageId == 3883 || pendingMessageId == 3895) {
            messagePicture = 56;
        } else if (pendingMessageId == 3888) {
            messagePicture = 90;
        } else if (pendingMessageId == 3887) {
            messagePicture = 152;
        }
        // The image is loaded only when its sprite slot is empty, because updateMessage releases
        // the sprite when the dialog closes.
        if (GameCanvas.sprites[messagePicture] == null && messagePicture >= 0) {
            GameCanvas.loadImage(messagePicture);
        }
        // Both branches give screenWidth unchanged, so the text is wrapped to the full screen
        // width.
        int textWidth = GameCanvas.gameState == 60 ? GameCanvas.screenWidth + 0 : GameCanvas.screenWidth - 0;
        // Font 0 and colour 0 are set first so that countLines measures the text in that font.
        TextUtil.setFont(0);
        TextUtil.setColor(0);
        // One page holds 4 lines, matching the text area in drawMessage; a 3-line message gets
        // soft keys 221 and 154, a 6-line one gets 221 and 220.
        if (TextUtil.countLines(messageId, textWidth) <= 4) {
            GameCanvas.setSoftKeys(221, 154);
        } else {
            GameCanvas.setSoftKeys(221, 220);
        }
        // Marks the pending id as used.
        pendingMessageId = 0;
    }

    /**
     * Scrolls or closes the message dialog.
     * Returns true when the dialog was closed.
     */
    static boolean updateMessage() {
        int lineCount;
        // Key mask 20512 moves forward a page; with 10 lines, firstLine goes 0 to 4 (6 left, keys
        // unchanged), then to 8 (2 left, keys switch to 221 and 154), then to 12, which is at
        // least 10 and closes the dialog.
        if (GameCanvas.isPressed(20512L, 20512L)) {
            TextUtil.setFont(0);
            TextUtil.setColor(0);
            lineCount = TextUtil.countLines(messageId, GameCanvas.gameState == 60 ? GameCanvas.screenWidth + 0 : GameCanvas.screenWidth - 0);
            firstLine += 4;
            if (lineCount - firstLine <= 4) {
                GameCanvas.setSoftKeys(221, 154);
            }
            if (firstLine >= lineCount) {
                GameCanvas.closeDialog();
                GameCanvas.dialogState = 1;

                // Picture 152 stays loaded after the dialog closes, and every other picture's
                // sprite slot is emptied.
                if (messagePicture != 152) {
                    GameCanvas.sprites[messagePicture] = null;
                }
                return true;
            }
        } else if (GameCanvas.isPressed(8192L, 8192L)) {
            lineCount = TextUtil.countLines(messageId, GameCanvas.gameState == 60 ? GameCanvas.screenWidth + 0 : GameCanvas.screenWidth - 0);
            if (firstLine + 4 < lineCount) {
                GameCanvas.closeDialog();
                GameCanvas.dialogState = 1;

                if (messagePicture != 152) {
                    GameCanvas.sprites[messagePicture] = null;
                }
                return true;
            }
        }
        // Sets value 2 in redrawFlags on every call that leaves the dialog open.
        GameCanvas.redrawFlags |= 2;
        return false;
    }

    /**
     * Draws the message dialog.
     */
    static void drawMessage(Graphics g, boolean drawBg) {
        if (drawBg) {
            // OR with 0xffffffff sets every bit of redrawFlags.
            GameCanvas.redrawFlags |= 0xffffffff;
        }
        // Both branches give 0, so the panel starts at the left edge.
        int panelX = GameCanvas.gameState == 60 ? 0 + 0 : 0;
        int panelWidth = GameCanvas.gameState == 60 ? GameCanvas.screenWidth + 0 : GameCanvas.screenWidth - 0;
        // The text area is 4 lines plus 6 pixels high and ends 20 pixels above the bottom; with
        // screenHeight 320 and lineHeight 14 it is 62 high with panelY 238, which puts the image
        // at 173.
        int panelY = GameCanvas.screenHeight - 20 - (4 * TextUtil.lineHeight + 6);

        // Reset the clip and draw the background
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (drawBg) {
            GameCanvas.fillPanel(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, -619770097);
        }

        // Text area
        GameCanvas.fillPanel(g, panelX, panelY, panelWidth, 4 * TextUtil.lineHeight + 6, -619770097);

        // Image above the text area
        int imageY = GameCanvas.screenHeight - 20 - (4 * TextUtil.lineHeight + 6) - 65;
        // Reloads the picture if a close in updateMessage released it.
        if (GameCanvas.sprites[messagePicture] == null) {
            GameCanvas.loadImage(messagePicture);
        }
        GameCanvas.sprites[messagePicture].drawFrame(g, 0, panelX, imageY, 0);

        // Message text
        TextUtil.drawWrapped(g, messageId, panelX, panelY, panelWidth, 4 * TextUtil.lineHeight + 6, firstLine, 20);
    }

    /**
     * Loads the experience table from block 15 of "ar".
     */
    public static void loadExpTable() {
        // The block is copied out and the file closed before parsing, so the reader is free for
        // other callers.
        ResourceReader.open("ar", 38, TextUtil.arIndex);
        byte[] arr = ResourceReader.readBlock(15);
        ResourceReader.close();
        int pos = 0;
        // The first byte gives the number of levels and the second is read and ignored; then each
        // level takes a 4-byte little-endian int, so 3 levels use 2 + 12 bytes.
        short levelCnt = (short) (arr[pos++] & 0xFF);
        short reserved = (short) (arr[pos++] & 0xFF);

        GameState.expNeeded = new int[levelCnt];
        for (int l = 0; l < levelCnt; l++) {
            GameState.expNeeded[l] = ByteReader.readIntLE(arr, pos);
            pos += 4;
        }
    }

    // Recomputes the base value and keeps the same difference to the current one
    static void refreshMaxHp() {
        // With base 100 and current 70 the difference is 30; if the new base is 120, current
        // becomes 90.
        int diff = GameState.baseMaxHp[GameState.currentSlot] - GameState.currentHp[GameState.currentSlot];
        GameState.baseMaxHp[GameState.currentSlot] = GameState.computeMaxHp();
        GameState.currentHp[GameState.currentSlot] = GameState.baseMaxHp[GameState.currentSlot] - diff;
    }

    // Writes the story position back to the current slot before it is saved
    static void syncState() {
        GameState.savedCurRange[GameState.currentSlot] = curRange;
        GameState.savedStoryRow[GameState.currentSlot] = (short) currentRow;
    }

    /**
     * Plays sound 32769 while curRange is in 0 to 15 and 32773 otherwise, in each case only when
     * it is not already playing, so repeated calls do not restart it.
     */
    static void ensureMusic() {
        if (curRange >= 0 && curRange < 16) {
            if (!TextUtil.isPlaying(32769)) {
                TextUtil.playSound(32769, -1);
            }
        } else {
            if (!TextUtil.isPlaying(32773)) {
                TextUtil.playSound(32773, -1);
            }
        }
    }

    // Runs one loading step selected by GameCanvas.loadStep, then advances it
    static void runStep() {
        // Step numbers without a case (4, 7, 8, 12, 14 and any above 19) do nothing here, but they
        // still advance the animation and loadStep below.
        switch (GameCanvas.loadStep) {
            case 1: {
                TextUtil.clearCache();
                GameCanvas.resetState();
                needsRefresh = true;
                GameCanvas.setLoadProgress(45);
                break;
            }

            case 2: {
                // HP is recomputed before saving so the saved slot holds the new maximum with the
                // same missing amount.
                if (GameState.isDirty) {
                    GameState.isDirty = false;
                    refreshMaxHp();
                    GameState.saveSlot(GameState.currentSlot, true);
                }
                break;
            }

            case 3: {
                // Restores the story position saved by syncState for the current slot.
                curRange = GameState.savedCurRange[GameState.currentSlot];
                currentRow = GameState.savedStoryRow[GameState.currentSlot];
                isWaiting = false;
                break;
            }

            case 5: {
                // Must come before step 6, because allocateFlags sizes its arrays from the
                // entryCount read here.
                loadQuests();
                break;
            }

            case 6: {
                allocateFlags();
                break;
            }

            case 9: {
                // ---- reload slot, keeping its level cap ----
                if (GameState.saveSlotIds[GameState.currentSlot] == 1) {
                    int savedCap = GameState.maxLevelCap[GameState.currentSlot];
                    GameState.loadSlot(GameState.currentSlot, true);
                    GameState.maxLevelCap[GameState.currentSlot] = savedCap;
                }
                GameCanvas.heroClass = GameState.classIds[GameState.currentSlot];
                break;
            }

            case 10: {
                GameCanvas.frameCounter = 0;
                break;
            }

            case 11: {
                // Opens resource file "s" and loads the portrait picked by the slot's class and
                // portrait index; this step does not close the file.
                ResourceReader.open("s", 200, TextUtil.sIndex);
                GameCanvas.loadResource(GameState.heroPortraits[GameState.classIds[GameState.currentSlot]][GameState.portraits[GameState.currentSlot]], false, false);
                break;
            }

            case 13: {
                // ---- preload strings 32769-32773 ----
                TextUtil.preload(32769);
                TextUtil.preload(32770);
                TextUtil.preload(32771);
                TextUtil.preload(32772);
                TextUtil.preload(32773);
                break;
            }

            case 15: {
                BattleController.clearPopups();
                break;
            }

            case 16: {
                // A slot with id 0 is given id 1 and flagged, so steps 17 and 18 save the global
                // state and then the slot; step 18 clears the flag only after step 17 has read it.
                if (GameState.saveSlotIds[GameState.currentSlot] == 0) {
                    GameState.saveNeeded = true;
                    GameState.setSlotValue(GameState.currentSlot, 1);
                }
                break;
            }

            case 17: {
                if (GameState.saveNeeded) {
                    GameState.saveGlobalState();
                }
                break;
            }

            case 18: {
                if (GameState.saveNeeded) {
                    GameState.saveSlot(GameState.currentSlot, true);
                    GameState.saveNeeded = false;
                }
                break;
            }

            // ============================================================
            // CASE 19: OPCODE DISPATCH
            // ============================================================
            case 19: {
                // ---- set flag bit 16 once, show message 3899 if it was clear ----
                if ((GameState.helpShownFlags[GameState.currentSlot] & 65536) == 0) {
                    GameState.helpShownFlags[GameState.currentSlot] |= 65536;
                    GameCanvas.showMessage(3899);
                }

                // Dispatches on column 0 of the current row; opcodes other than 3, 4, 6, 11, 12
                // and 14 fall through with no action.
                switch (opTable[currentRow][0]) {
                    case 3: {
                        // Opcode 3 loads resource 24 and jumps to state 73.
                        GameCanvas.loadResource(24, true, true);
                        GameCanvas.goTo(73);
                        break;
                    }

                    case 4: {
                        mode = 2;
                        modeArg = opTable[currentRow][1];
                        GameCanvas.goTo(75);
                        break;
                    }

                    case 6: {
                        // Column 3 is a 1-based reference, with 0 meaning none; row 0 {6, 0, 11,
                        // 1} reads opcodeMap[0] = 9, and if questNotice[9] is 2 the call shows
                        // message 3884.
                        if (opTable[currentRow][3] > 0) {
                            int poolSlot = opTable[currentRow][3] - 1;
                            byte poolEntry = opcodeMap[poolSlot];
                            if (poolEntry >= 0 && questNotice[poolEntry] > 0) {
                                GameCanvas.showMessage(3883 + questNotice[poolEntry] - 1);
                            }
                        }
                        // The level is started in every opcode-6 case, whether or not a notice was
                        // shown, with columns 1 and 2 as arguments.
                        BattleController.initLevel(opTable[currentRow][1], opTable[currentRow][2]);
                        break;
                    }

                    case 11: {
                        mode = 6;
                        modeArg = opTable[currentRow][1];
                        GameCanvas.goTo(75);
                        break;
                    }

                    case 12: {
                        mode = 1;
                        modeArg = opTable[currentRow][1];
                        GameCanvas.goTo(75);
                        break;
                    }

                    case 14: {
                        mode = 5;
                        modeArg = opTable[currentRow][1];
                        GameCanvas.goTo(75);
                        break;
                    }
                }
                break;
            }
        }

        // The animation moves one frame per call, including calls whose step does nothing.
        if (loadingAnimation != null) {
            loadingAnimation.advance();
        }

        // Incrementing after the step means the next call runs the next step number.
        GameCanvas.loadStep++;
    }

    // ---- remember the current row's entry and flag it if it has groups ----
    static void applyPoolItem() {
        // Rows with no reference leave lastSelected unchanged; row 5 {12, 1, 0, 6} selects
        // opcodeMap[5] = 49.
        if (opTable[currentRow][3] == 0) return;
        int poolSlot = opTable[currentRow][3] - 1;
        byte poolEntry = opcodeMap[poolSlot];
        lastSelected = poolEntry;
        if (rewardCount[poolEntry] > 0) {
            GameCanvas.stateFlags |= 8;
        }
    }

    // ---- value of the outcome of kind 6 for the current row's entry ----
    static int getQuestXp() {
        // Returns the first kind-6 outcome of the row's entry, or 0 when the row has no reference
        // or the entry has no such outcome; values stored from shorts above 32767 come back
        // negative.
        if (opTable[currentRow][3] == 0) return 0;
        int idx = opTable[currentRow][3] - 1;
        byte entry = opcodeMap[idx];
        for (int s = 0; s < outcomeCount[entry]; s++) {
            if (outcomeKinds[entry][s] == 6) return outcomeValues[entry][s];
        }
        return 0;
    }

    // ---- value of the outcome of kind 7 for the current row's entry ----
    static int getQuestGold() {
        // Same lookup as getQuestXp, for outcome kind 7.
        if (opTable[currentRow][3] == 0) return 0;
        int idx = opTable[currentRow][3] - 1;
        byte entry = opcodeMap[idx];
        for (int s = 0; s < outcomeCount[entry]; s++) {
            if (outcomeKinds[entry][s] == 7) return outcomeValues[entry][s];
        }
        return 0;
    }

    /**
     * Rows below 118 give 3, rows below 270 give 4 and later rows give 5; row 200 gives 4.
     */
    static int getTierCount() {
        if (currentRow < 118) return 3;
        if (currentRow < 270) return 4;
        return 5;
    }

    /**
     * Uses the same row limits as getTierCount, giving 0, 1 or 2; row 200 gives 1.
     */
    static int getTierIndex() {
        if (currentRow < 118) return 0;
        if (currentRow < 270) return 1;
        return 2;
    }

    // Reads all entries from record 0 of "q".
    static void loadQuests() {
        // Block 0 of "q" holds every entry; blocks from 1 up are monster records read by
        // loadMonsterStats.
        ResourceReader.open("q", 73, TextUtil.qIndex);
        byte[] rawData = ResourceReader.readBlock(0);
        ResourceReader.close();

        int pos = 0;
        // The count is one unsigned byte, so 0 to 255 entries.
        entryCount = ByteReader.readUnsignedByte(rawData, pos++);

        // Outer arrays are sized to the count, and the inner rows are created per entry inside the
        // loop with fixed sizes of 3, 7 and 5.
        subTypeCount = new byte[entryCount];
        hpBase = new byte[entryCount];
        atkBase = new byte[entryCount];
        subTypes = new byte[entryCount][];
        effectCount = new byte[entryCount];
        effectKinds = new byte[entryCount][];
        outcomeCount = new byte[entryCount];
        rewardA = new byte[entryCount];
        rewardB = new byte[entryCount];
        outcomeKinds = new byte[entryCount][];
        outcomeValues = new short[entryCount][];
        extraCount = new byte[entryCount];
        extraKinds = new byte[entryCount];
        rewardCount = new byte[entryCount];
        rewardKinds = new byte[entryCount][];
        rewardVariants = new byte[entryCount][];
        rewardLevels = new byte[entryCount][];

        effectParamA = new short[entryCount][];
        effectParamB = new short[entryCount][];
        effectArgA = new byte[entryCount][];
        effectArgB = new byte[entryCount][];
        effectArgC = new byte[entryCount][];
        effectArgD = new byte[entryCount][];
        effectArgE = new byte[entryCount][];

        questNotice = new byte[entryCount];

        for (int i = 0; i < entryCount; i++) {
            // ---- 4 initial fields ----
            scratchBuffer[i] = (byte) ByteReader.readUnsignedByte(rawData, pos++);
            hpBase[i] = (byte) ByteReader.readUnsignedByte(rawData, pos++);
            atkBase[i] = (byte) ByteReader.readUnsignedByte(rawData, pos++);
            // Counts are stored as signed bytes, so a raw value above 127 turns negative and its
            // read loop then runs zero times.
            subTypeCount[i] = (byte) ByteReader.readUnsignedByte(rawData, pos++);

            // Three slots are allocated, and only the first subTypeCount of them are filled.
            subTypes[i] = new byte[3];
            for (int v = 0; v < subTypeCount[i]; v++) {
                subTypes[i][v] = (byte) ByteReader.readUnsignedByte(rawData, pos++);
            }

            // ---- effect data ----
            effectCount[i] = (byte) ByteReader.readUnsignedByte(rawData, pos++);
            effectKinds[i] = new byte[7];
            effectParamA[i] = new short[7];
            effectParamB[i] = new short[7];
            effectArgA[i] = new byte[7];
            effectArgB[i] = new byte[7];
            effectArgC[i] = new byte[7];
            effectArgD[i] = new byte[7];
            effectArgE[i] = new byte[7];

            for (int j = 0; j < effectCount[i]; j++) {
                effectKinds[i][j] = (byte) ByteReader.readUnsignedByte(rawData, pos++);

                // Every known kind starts with two little-endian shorts; the bytes that follow
                // differ: kind 0 has a notice byte then A, D, E; 1, 2 and 6 have A, D, E; 3, 5 and
                // 7 have B, A, D, E; 4 has C, B, A, D, E; 8 has two bytes to skip then A, D, E.
                // Any other kind reads only its kind byte.
                switch (effectKinds[i][j]) {
                    case 0: {
                        effectParamA[i][j] = (short) ByteReader.readUnsignedShortLE(rawData, pos);
                        pos += 2;
                        effectParamB[i][j] = (short) ByteReader.readUnsignedShortLE(rawData, pos);
                        pos += 2;
                        // The notice is taken from the first kind-0 effect whose byte is nonzero;
                        // pos advances past the byte in every case so the layout stays aligned.
                        if (questNotice[i] == 0) {
                            questNotice[i] = (byte) ByteReader.readUnsignedByte(rawData, pos);
                        }
                        pos++;
                        effectArgA[i][j] = (byte) ByteReader.readUnsignedByte(rawData, pos++);
                        effectArgD[i][j] = (byte) ByteReader.readUnsignedByte(rawData, pos++);
                        effectArgE[i][j] = (byte) ByteReader.readUnsignedByte(rawData, pos++);
                        break;
                    }
                    case 1:
                    case 2:
                    case 6: {
                        effectParamA[i][j] = (short) ByteReader.readUnsignedShortLE(rawData, pos);
                        pos += 2;
                        effectParamB[i][j] = (short) ByteReader.readUnsignedShortLE(rawData, pos);
                        pos += 2;
                        effectArgA[i][j] = (byte) ByteReader.readUnsignedByte(rawData, pos++);
                        effectArgD[i][j] = (byte) ByteReader.readUnsignedByte(rawData, pos++);
                        effectArgE[i][j] = (byte) ByteReader.readUnsignedByte(rawData, pos++);
                        break;
                    }
                    case 3:
                    case 5:
                    case 7: {
                        effectParamA[i][j] = (short) ByteReader.readUnsignedShortLE(rawData, pos);
                        pos += 2;
                        effectParamB[i][j] = (short) ByteReader.readUnsignedShortLE(rawData, pos);
                        pos += 2;
                        effectArgB[i][j] = (byte) ByteReader.readUnsignedByte(rawData, pos++);
                        effectArgA[i][j] = (byte) ByteReader.readUnsignedByte(rawData, pos++);
                        effectArgD[i][j] = (byte) ByteReader.readUnsignedByte(rawData, pos++);
                        effectArgE[i][j] = (byte) ByteReader.readUnsignedByte(rawData, pos++);
                        break;
                    }
                    case 4: {
                        effectParamA[i][j] = (short) ByteReader.readUnsignedShortLE(rawData, pos);
                        pos += 2;
                        effectParamB[i][j] = (short) ByteReader.readUnsignedShortLE(rawData, pos);
                        pos += 2;
                        effectArgC[i][j] = (byte) ByteReader.readUnsignedByte(rawData, pos++);
                        effectArgB[i][j] = (byte) ByteReader.readUnsignedByte(rawData, pos++);
                        effectArgA[i][j] = (byte) ByteReader.readUnsignedByte(rawData, pos++);
                        effectArgD[i][j] = (byte) ByteReader.readUnsignedByte(rawData, pos++);
                        effectArgE[i][j] = (byte) ByteReader.readUnsignedByte(rawData, pos++);
                        break;
                    }
                    case 8: {
                        effectParamA[i][j] = (short) ByteReader.readUnsignedShortLE(rawData, pos);
                        pos += 2;
                        effectParamB[i][j] = (short) ByteReader.readUnsignedShortLE(rawData, pos);
                        pos += 2;
                        pos += 2; // skip 2 unused bytes
                        effectArgA[i][j] = (byte) ByteReader.readUnsignedByte(rawData, pos++);
                        effectArgD[i][j] = (byte) ByteReader.readUnsignedByte(rawData, pos++);
                        effectArgE[i][j] = (byte) ByteReader.readUnsignedByte(rawData, pos++);
                        break;
                    }
                }
            }

            // ---- group/outcome counts and rewards ----
            rewardCount[i] = (byte) ByteReader.readUnsignedByte(rawData, pos++);
            outcomeCount[i] = (byte) ByteReader.readUnsignedByte(rawData, pos++);
            rewardA[i] = (byte) ByteReader.readUnsignedByte(rawData, pos++);
            rewardB[i] = (byte) ByteReader.readUnsignedByte(rawData, pos++);

            outcomeKinds[i] = new byte[7];
            outcomeValues[i] = new short[7];
            rewardKinds[i] = new byte[5];
            rewardVariants[i] = new byte[5];
            rewardLevels[i] = new byte[5];

            for (int k = 0; k < rewardCount[i]; k++) {
                rewardKinds[i][k] = (byte) ByteReader.readUnsignedByte(rawData, pos++);
                rewardVariants[i][k] = (byte) ByteReader.readUnsignedByte(rawData, pos++);
                rewardLevels[i][k] = (byte) ByteReader.readUnsignedByte(rawData, pos++);
            }

            // ---- outcome kinds + values ----
            for (int k = 0; k < outcomeCount[i]; k++) {
                outcomeKinds[i][k] = (byte) ByteReader.readUnsignedByte(rawData, pos++);
                // An outcome value is a little-endian short, cast to short.
                outcomeValues[i][k] = (short) ByteReader.readUnsignedShortLE(rawData, pos);
                pos += 2;
            }

            // ---- extra data ----
            extraCount[i] = (byte) ByteReader.readUnsignedByte(rawData, pos++);
            if (extraCount[i] > 0) {
                extraKinds[i] = (byte) ByteReader.readUnsignedByte(rawData, pos++);
                rewardA[i] = (byte) ByteReader.readUnsignedByte(rawData, pos++);
                rewardB[i] = (byte) ByteReader.readUnsignedByte(rawData, pos++);
                // skip 1 byte each
                for (int s = 0; s < extraCount[i]; s++) {
                    pos++;
                }
                // skip 3 bytes each
                for (int s = 0; s < extraKinds[i]; s++) {
                    pos++;
                    pos += 2;
                }
            }
        }

        rawData = null;
    }

    // Allocates the per-entry arrays that are not yet allocated.
    static void allocateFlags() {
        // Arrays that already exist are kept, so flags survive repeated calls; nothing is
        // allocated while entryCount is 0.
        if (visitedA == null && entryCount > 0) {
            visitedA = new boolean[entryCount];
        }
        if (questKnown == null && entryCount > 0) {
            questKnown = new boolean[entryCount];
        }
        if (questDone == null && entryCount > 0) {
            questDone = new boolean[entryCount];
        }
        if (questSteps == null && entryCount > 0) {
            questSteps = new byte[entryCount];
        }
    }

    // The quests of the story rows reached are known, those of the rows passed are done; a quest's step is
    // the number of its rows passed
    static void markQuests() {
        // Needs allocateFlags to have run, because the flag arrays are written without null
        // checks.
        for (int e = 0; e < entryCount; e++) {
            questKnown[e] = questDone[e] = false;
            questSteps[e] = 0;
        }
        // The row at currentRow marks its entry known but not done; each earlier row marks it done
        // and adds a step. Since the last referencing row wins, an entry referenced at rows 3 and
        // 10 with currentRow 10 ends known, not done and at step 1.
        for (int r = 0; r < opTable.length && r <= currentRow; r++) {
            if (opTable[r][3] > 0) {
                int e = opcodeMap[opTable[r][3] - 1];
                questKnown[e] = true;
                questDone[e] = r < currentRow;
                if (r < currentRow) {
                    questSteps[e]++;
                }
            }
        }
    }

    // ---- loadMonsterStats ----
    public static void loadMonsterStats(int recordOffset) {
        // Allocation depends on baseMana alone, so clearStats followed by this call creates all
        // four arrays again.
        if (baseMana == null) {
            baseMana = new byte[5];
            monsterEquipment = new short[6];
            equipChances = new byte[6];
            monsterSpells = new short[5];
        }
        ResourceReader.open("q", 73, TextUtil.qIndex);
        // Each record is 52 bytes, all stored raw as signed bytes, unlike the unsigned reads in
        // loadQuests.
        byte[] arr = ResourceReader.readBlock(1 + recordOffset);
        ResourceReader.close();

        int pos = 0;
        // 5 bytes: statValues
        statValues[0] = arr[pos++];
        statValues[1] = arr[pos++];
        statValues[2] = arr[pos++];
        statValues[3] = arr[pos++];
        statValues[4] = arr[pos++];
        // 3 bytes
        baseHp = arr[pos++];
        hpGrowth = arr[pos++];
        blockBonus = arr[pos++];
        // 5 bytes: baseMana
        for (int i = 0; i < 5; i++) baseMana[i] = arr[pos++];
        // 4 bytes
        minLevel = arr[pos++];
        maxLevel = arr[pos++];
        varianceLow = arr[pos++];
        varianceHigh = arr[pos++];
        // 6 * 3 bytes: monsterEquipment shorts + equipChances bytes
        for (int i = 0; i < 6; i++) {
            // Each of the 6 equipment slots is a 2-byte short followed by its 1-byte chance.
            monsterEquipment[i] = ByteReader.readShort(arr, pos);
            pos += 2;
            equipChances[i] = arr[pos++];
        }
        // 5 shorts: monsterSpells
        for (int i = 0; i < 5; i++) {
            monsterSpells[i] = ByteReader.readShort(arr, pos);
            pos += 2;
        }
        // 1 byte: innateSkill
        innateSkill = arr[pos++];
        // 1 byte
        enemyIndex = arr[pos++];
        // 1 byte: favoredItem, 2 bytes: weight
        favoredItem = arr[pos++];
        weight = ByteReader.readShort(arr, pos);
        pos += 2;
        // 1 byte: tier
        tier = arr[pos++];
        // 1 byte: flags
        byte flagByte = arr[pos++];
        // The low four bits of the flag byte set the four booleans.
        dropsGold = (flagByte & 1) != 0;
        hasBonusB = (flagByte & 2) != 0;
        hasBonusC = (flagByte & 4) != 0;
        isBoss = (flagByte & 8) != 0;

        arr = null;

        // The level is rolled only after the variance and level limits above are read, since
        // rollLevel uses them.
        monsterLevel = rollLevel();
        if (monsterLevel > minLevel) {
            // Each stat grows by (level - min) * stat / (min + 2) in integer math; stat 20 with
            // min 3 and level 6 gains 3 * 20 / 5 = 12 and becomes 32. The result is narrowed to a
            // byte, so totals above 127 wrap.
            statValues[0] += (monsterLevel - minLevel) * statValues[0] / (minLevel + 2);
            statValues[1] += (monsterLevel - minLevel) * statValues[1] / (minLevel + 2);
            statValues[2] += (monsterLevel - minLevel) * statValues[2] / (minLevel + 2);
            statValues[3] += (monsterLevel - minLevel) * statValues[3] / (minLevel + 2);
            statValues[4] += (monsterLevel - minLevel) * statValues[4] / (minLevel + 2);
        }
    }

    // ---- clearStats ----
    public static void clearStats() {
        // Only the four arrays are released; after this a new loadMonsterStats must run before
        // they are read again.
        baseMana = null;
        monsterEquipment = null;
        equipChances = null;
        monsterSpells = null;
    }

    // ---- rollLevel ----
    public static int rollLevel() {
        // The range works out to varianceLow + varianceHigh + 1; at level 10 with low 2 and high 3
        // it is 6, so the roll falls in 8 to 13 before clamping to minLevel and maxLevel.
        int range = (GameState.levels[GameState.currentSlot] + varianceHigh) - (GameState.levels[GameState.currentSlot] - varianceLow) + 1;
        int lo = GameState.levels[GameState.currentSlot] - varianceLow;
        // Masking with 0x7FFFFFFF makes the random value non-negative before the modulo.
        int level = lo + ((GameCanvas.random.nextInt() & 0x7FFFFFFF) % range);
        if (level < minLevel) level = minLevel;
        else if (level > maxLevel) level = maxLevel;
        return level;
    }

    // ---- rollGold ----
    public static int rollGold() {
        // Returns 0 unless dropsGold is set, whatever the level.
        int bonus = 0;
        if (dropsGold) {
            int baseLo = 50, baseHi = 50;
            int clampLo = 150, clampHi = 450;
            int levels = BattleController.sideLevels[1];
            // scale goes up by 1 for every 10 levels of BattleController.sideLevels[1]; at 25
            // levels scale is 2, so a normal monster gives 25 plus 100 to 150 and a boss gives 25
            // plus 450 to 1350.
            int scale = (levels - 1) / 10;
            int lo, hi;
            if (isBoss) {
                lo = clampLo + scale * clampLo;
                hi = clampHi + scale * clampHi;
            } else {
                lo = scale * baseLo;
                // For levels 1 to 10, scale is 0, and lo is raised to 1, giving 1 to 50 plus the
                // level.
                if (lo < 1) lo = 1;
                hi = baseHi + scale * baseHi;
            }
            int range = hi - lo + 1;
            bonus = levels + (lo + ((GameCanvas.random.nextInt() & 0x7FFFFFFF) % range));
        }
        return bonus;
    }

    // ---- getScaledValue ----
    public static int getScaledValue(int statId) {
        // statId 1 gives tier * 5 + 5 (tier 2 gives 15), statId 2 gives tier, and any other id
        // gives 0.
        switch (statId) {
            case 1:
                return tier * 5 + 5;
            case 2:
                return tier;
            default:
                return 0;
        }
    }

    // ---- computeMonsterHp ----
    public static int computeMonsterHp() {
        // Uses the scaled statValues[3] and the rolled level, so it must follow loadMonsterStats;
        // baseHp 20, level 6, hpGrowth 4 and a stat tier of 1 give 20 + 6 * 5 = 50.
        return baseHp + monsterLevel * (hpGrowth + GameState.getStatTier(statValues[3]));
    }

}
