/*
 * Holds the hero's character and save data in static fields and works out the combat numbers that
 * come from it. Per-slot arrays indexed 0–2 keep each save slot's summary, while baseStats, the
 * skill arrays, equipSlots, inventory and materials hold only the one character that is loaded, so
 * currentSlot must name that character before the getters run. For the player, battle helpers turn
 * base stats plus level and item bonuses into tiers with getStatTier; for the other side they read
 * GameData.statValues. saveSlot, loadSlot and loadAllSaves share one fixed byte layout per slot
 * record, and saveGlobalState and loadGlobalState share record 3, so each reader must consume
 * exactly what its writer produced.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

class GameState {

    // =========================================================
    // Static tables
    // =========================================================

    static String[] femaleNames = {
        "Kiesha", "Artema", "Lycene", "Rycella", "Isharya",
        "Sekhma", "Saraphine", "Bethriane", "Gwynnyth", "Tempest"
    };

    /**
     * clearSlot uses maleNames[0] as the default name of an empty slot.
     */
    static String[] maleNames = {
        "Sirian", "Jormungard", "Oberron", "Sholto", "Goethe",
        "Ehlarion", "Artos", "Galad", "Christof", "Nikolas"
    };

    static int[][] heroPortraits = {
        {38, 46}, {40, 48}, {42, 50}, {44, 52}
    };

    /**
     * One entry per class id 0–3, in the same order as the other per-class tables below.
     */
    static int[] classNameIds = {0x102, 0x103, 0x104, 0x105};

    // expNeeded[level] = total experience needed to pass that level
    static int[] expNeeded;

    static int[] slotNameIds = {0xA7, 0xA8, 0xA9, 0xAA, 0xAB, 0xAC};

    // startingStats[classId][statIdx]: starting base stats per class
    static byte[][] startingStats = {
        {1, 4, 2, 1, 3},
        {4, 1, 1, 3, 2},
        {2, 1, 1, 4, 3},
        {1, 3, 4, 1, 2}
    };

    // Per-class base stats (indexed by class)
    static int[] baseHp    = {28, 29, 30, 27};  // base HP by class
    static int[] hpGrowth  = {4,  4,  5,  3 };  // HP gained per level by class
    /**
     * getStatValue adds level / 5 to the stat named here and to the one in secondaryStatIndex, so
     * both grow with level while the other three stay at their base.
     */
    static int[] primaryStatIndex = {1, 0, 3, 2};  // stat that gains level / 5
    static int[] secondaryStatIndex = {4, 3, 4, 1};  // second stat that gains level / 5
    static int[] primaryStatIcons    = {14, 13, 16, 15};
    static int[] secondaryStatIcons  = {17, 16, 17, 14};

    static int[] statNameIds = {0xA2, 0xA3, 0xA4, 0xA5, 0xA6};

    // spellUnlocks[classId*17 + spellIdx] = {spellId, levelReq}
    static int[] classBaseMana = {25, 15, 15, 30};
    /**
     * Rows classId*17 to classId*17+16 belong to one class; resetSlot learns the first row's skill
     * and addExperience scans all 17, so this must be assigned before either runs.
     */
    static short[][] spellUnlocks;

    // Index of the first entry >= a stat value gives its tier
    static byte[] statTierThresholds = {2, 5, 9, 14, 20, 27, 35, 44, 54, 65, 99};

    // =========================================================
    // Learned skills and active set (up to 5)
    // =========================================================

    public static byte[] baseStats     = new byte[5];
    /**
     * Holds indices into learnedSkills, not skill ids; entries 0 to activeCount-1 are in use and
     * removeActiveSkill writes -1 into the entry it frees.
     */
    public static byte[] activeSkills   = {-1, -1, -1, -1, -1};
    public static int activeCount  = 0;
    /**
     * Skill ids in the order learned; only the first skillCount entries count, and addLearnedSkill
     * refuses an id already present.
     */
    public static int[] learnedSkills  = new int[20];
    /**
     * Parallel to learnedSkills: true while that learned index sits in activeSkills, which stops
     * addActiveSkill adding the same index twice.
     */
    public static boolean[] skillActive = new boolean[20];
    public static int skillCount   = 0;
    public static int pendingSkill  = -1;           // last skill learned on level up, or -1

    // =========================================================
    // 7 equipment slots: 0-6 (indices into inventory)
    // =========================================================

    public static byte[] equipSlots    = {-1, -1, -1, -1, -1, -1, -1};
    /**
     * Only the first inventoryCount entries are live; equipSlots point at these positions, so
     * removeItem renumbers them whenever it shifts entries down.
     */
    public static int[] inventory    = new int[24];
    public static byte inventoryCount = 0;
    public static int[] materials     = new int[10];
    public static int[] tallies      = new int[10];
    public static byte talliesCount = 0;

    /**
     * -1 marks an empty slot; loadAllSaves skips such slots, and the whole array is persisted in
     * record 3 by saveGlobalState.
     */
    static byte[] saveSlotIds   = {-1, -1, -1};
    /**
     * Stays -1 until a slot is chosen; the stat, HP, gold and experience methods all index the
     * per-slot arrays with it, so they need it set to 0–2 first.
     */
    static byte currentSlot     = -1;
    // --- Per-slot character state (3 save slots) ---
    static byte[] classIds           = new byte[3];    // class of each character
    static byte[] portraits              = new byte[3];
    static String[] names                = new String[3]; // character names
    static byte[] levels             = new byte[3];    // current level
    static int[] gold          = new int[3];
    static int[] totalExp            = new int[3];         // total exp earned (for thresholds)
    static int[] currentHp               = new int[3];            // current HP
    static int[] baseMaxHp           = new int[3];
    static int[] savedPositions               = new int[3];
    static int[] maxLevelCap               = new int[3];
    /**
     * Only loadAllSaves fills this from a record; loadSlot reads the stored value and discards it.
     */
    static boolean[] slotFlags     = new boolean[3];
    static short[] savedCurRange              = new short[3];
    static short[] savedStoryRow              = new short[3];
    static boolean saveNeeded       = false;
    static int[] helpShownFlags             = new int[3];
    static boolean isDirty            = false;
    static boolean isNewGame            = false;

    public static String statusText        = "";
    // --- Level file names ---
    public static String[] levelFileNames = {
        "01_Rat_O_Phobia.dat", "02_Rescue_The_Farmers.dat", "03_Cryes_Problem.dat",
        "04_Flaming_Joes.dat", "05_Trouble_In_The_Town_Square.dat",
        "06_Goblin_Raiders.dat", "07_Defeat_The_Troll.dat", "08_Defend_Verloren.dat",
        "09_Speak_To_Matt_Derrell.dat", "10_The_Goblin_Boss.dat",
        "11_A_Door_For_A_Key.dat", "12_Explore_The_Tower.dat", "13_Goblinses!.dat",
        "14_Ruby_Rescue.dat", "15_The_Royal_Door.dat", "16_Fight_Your_Way_To_King_Godd.dat",
        "17_King_Godd.dat", "18_The_Orcs_Below.dat", "19_Find_The_Orc_King.dat",
        "20_The_Fallen_Shaman.dat", "21_The_Fallen_Orc.dat", "22_The_Fallen_Berzerker.dat",
        "23_The_Fallen_Wolf_Master.dat", "24_The_Fallen_Chieftain.dat", "25_The_Sigil_Stones.dat",
        "26_The_Shadowbringer.dat", "27_The_Sealed_Catacombs.dat", "28_Grip_Of_The_Hammer.dat",
        "29_Head_of_the_Hammer.dat", "30_Laurella_Lost.dat", "31_The_Hunt.dat",
        "32_Deeper_into_the_Dungeon.dat", "33_Raltheias_Journal.dat", "34_Defeat_the_Lich.dat",
        "35_Forging_the_Hammer.dat", "36_Shatter_the_Ritual_Stone.dat",
        "37_Defeat_the_First_Necromancer.dat", "38_Defeat_the_Second_Necromancer.dat",
        "39_Defeat_the_Third_Necromancer.dat", "40_Exit_the_Catacombs.dat",
        "41_The_Dark_Dwarven_Laboratory.dat", "42_Find_the_Southern_Lever.dat",
        "43_Find_the_Eastern_Lever.dat", "44_Find_the_Western_Lever.dat",
        "45_Escape_the_Laboratory.dat", "46_Help_Brek.dat", "47_Find_Laurella.dat",
        "48_Free_the_Farmer.dat", "49_Escape_the_Arena.dat", "50_The_Iron_Golem.dat",
        "51_Free_the_Prisoners.dat", "52_Defeat_the_Dark_Elven_Boss.dat",
        "53_Raltheia.dat", "54_Gorgon.dat", "55_The_Daemon_Gorgon.dat"
    };

    // =========================================================
    // Resource loaders: each block starts with two size bytes
    // =========================================================

    public static byte[][] loadByteMatrix(int blockIndex) {
        // The reader is closed as soon as the block is read, so the bytes in res are all the
        // method needs. The two header bytes are masked to unsigned, allowing 0–255 rows and
        // columns; a header of 3, 4 is followed by 12 data bytes taken in row-major order.
        ResourceReader.open("ar", 38, TextUtil.arIndex);
        byte[] res = ResourceReader.readBlock(blockIndex);
        ResourceReader.close();
        int ptr = 0;
        short rows = (short)(res[ptr++] & 0xFF);
        short cols = (short)(res[ptr++] & 0xFF);
        byte[][] out = new byte[rows][cols];
        for (int r = 0; r < rows; r++)
            for (int c = 0; c < cols; c++)
                out[r][c] = res[ptr++];
        return out;
    }

    public static short[][] loadShortMatrix(int blockIndex) {
        // Same header as loadByteMatrix, but each cell takes two bytes decoded by
        // ByteReader.readShort, so a 3, 4 header needs 24 data bytes after it.
        ResourceReader.open("ar", 38, TextUtil.arIndex);
        byte[] res = ResourceReader.readBlock(blockIndex);
        ResourceReader.close();
        int ptr = 0;
        short rows = (short)(res[ptr++] & 0xFF);
        short cols = (short)(res[ptr++] & 0xFF);
        short[][] out = new short[rows][cols];
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                out[r][c] = ByteReader.readShort(res, ptr);
                ptr += 2;
            }
        }
        return out;
    }

    public static byte[] loadByteArray(int blockIndex) {
        ResourceReader.open("ar", 38, TextUtil.arIndex);
        byte[] res = ResourceReader.readBlock(blockIndex);
        ResourceReader.close();
        int ptr = 0;
        // The count comes from the first header byte, masked to 0–255.
        short count = (short)(res[ptr++] & 0xFF);
        // The second header byte is skipped so the data starts at offset 2, the same place as in
        // the matrix blocks.
        ++ptr;
        byte[] out = new byte[count];
        for (int i = 0; i < count; i++)
            out[i] = res[ptr++];
        return out;
    }

    public static short[] loadShortArray(int blockIndex) {
        ResourceReader.open("ar", 38, TextUtil.arIndex);
        byte[] res = ResourceReader.readBlock(blockIndex);
        ResourceReader.close();
        int ptr = 0;
        short count = (short)(res[ptr++] & 0xFF);
        // As in loadByteArray the second header byte is skipped; count 5 then needs 10 data bytes.
        ++ptr;
        short[] out = new short[count];
        for (int i = 0; i < count; i++) {
            out[i] = ByteReader.readShort(res, ptr);
            ptr += 2;
        }
        return out;
    }

    // Starts a fresh character of the given class in the current slot.
    public static void resetSlot(int classIndex) {
        // Writes into whichever slot currentSlot names, so it must already hold 0–2.
        classIds[currentSlot] = (byte) classIndex;
        levels[currentSlot] = 1;
        // Resetting both counts makes new skills overwrite the arrays from index 0; older entries
        // past the counts are ignored.
        activeCount = 0;
        skillCount = 0;
        gold[currentSlot] = 0;
        // Learns the skill in the class's first unlock row. If addLearnedSkill already placed it
        // at active index 0, the next call returns at addActiveSkill's skillActive check.
        addLearnedSkill(spellUnlocks[classIndex * 17][0]);
        addActiveSkill(0);
        for (int i = 0; i < 5; i++) {
            if (activeSkills[i] != -1) {
            }
        }
        // Stats must be copied before computeMaxHp, which reads them through getStatWithItems
        // together with the level set to 1 above.
        for (int i = 0; i < 5; i++) {
            baseStats[i] = startingStats[classIndex][i];
        }
        // Both HP fields get the same value, so the new hero starts at full health.
        baseMaxHp[currentSlot] = currentHp[currentSlot] = computeMaxHp();
        // Only the counts are reset; old inventory and tally entries remain but fall outside the
        // counts.
        inventoryCount = 0;
        talliesCount = 0;
        for (int i = 0; i < 10; i++) {
            materials[i] = 0;
        }
        // Clear equipment slots
        for (int i = 0; i < 6; i++) {
            equipSlots[i] = -1;
        }
    }

    /**
     * Returns the raw stat 2 value with the slot 5 item bonus, not its tier.
     */
    public static int getMinigameTurnBonus() {
        return getStatWithItems(2);
    }

    public static int getIntelligenceBonus() {
        return getStatTier(getStatWithItems(2));
    }

    /**
     * Twice the tier of the stat with items; a tier of 3 gives 6.
     */
    public static int getSpeedStat(int stat) {
            return getStatTier(getStatWithItems(stat)) * 2;
    }

    // Returns the max mana of a colour for the player (side 0) or the monster
    public static int getMaxMana(int unit, int side) {
        // Player mana is class base + 2 × tier of that colour's stat + tier of stat 2 + the slot 5
        // item's bonus. For class 3 with a colour tier of 2 and a stat 2 tier of 1 this is 30 + 4
        // + 1 = 35 before the item bonus.
        if (side == BattleController.SIDE_PLAYER) {
            return classBaseMana[classIds[currentSlot]]
                + getStatTier(getStatWithItems(unit)) * 2
                + getStatTier(getStatWithItems(2))
                + TileMap.getMaxManaBonus(getEquippedItem(5), unit);
        }
        // The other side uses GameData.baseMana and GameData.statValues and gets no item bonus.
        return GameData.baseMana[unit] + getStatTier(GameData.statValues[unit]) * 2 + getStatTier(GameData.statValues[2]);
    }

    // Returns the start mana of a colour (5: the action points) for the player (side 0) or the monster
    public static int getStartMana(int unit, int side) {
        if (side == BattleController.SIDE_PLAYER) {
            // Evaluated left to right, so tier * 1 / 2 halves and rounds down (tier 5 gives 2).
            // Unit 5 has no stat: its tier term is getStatTier(0), which is 0, and the rest comes
            // from getStartActionPoints. Units 0–4 add the slot 5 item's start bonus instead.
            return getStatTier(unit < 5 ? getStatWithItems(unit) : 0) * 1 / 2
                + (unit == 5 ? getStartActionPoints()
                : TileMap.getStartBonus(getEquippedItem(5), unit));
        }
        // The other side only gets the halved tier, with no item bonus.
        return getStatTier(GameData.statValues[unit]) * 1 / 2;
    }

    /**
     * The full stat tier, without the halving done in getStartMana.
     */
    public static int getGemBonus(int unit, int side) {
        if (side == BattleController.SIDE_PLAYER) {
            return getStatTier(getStatWithItems(unit));
        }
        return getStatTier(GameData.statValues[unit]);
    }

    /**
     * The parameter is a side, as in getItemDamage; the player's tier includes the slot 5 item
     * bonus to stat 4.
     */
    public static int getWeaponBonus(int unit) {
        if (unit == BattleController.SIDE_PLAYER) { // Player
            return getStatTier(getStatWithItems(4));
        }
        return getStatTier(GameData.statValues[4]);
    }

    public static int getAgilityBonus(int unit) {
        if (unit == BattleController.SIDE_PLAYER) { // Player
            return getStatTier(getStatWithItems(1));
        }
        return getStatTier(GameData.statValues[1]);
    }

    public static int getStartActionPoints() {
        // Adds the unit 5 start bonus of the items in slots 2, 3 and 5. A type 50 item in slot 3
        // is skipped because addItem stores that item's inventory index in both slots 2 and 3, so
        // it has already been counted through slot 2.
        int total = 0 + TileMap.getStartBonus(getEquippedItem(2), 5);
        if (equipSlots[3] != -1) {
            if (getItemEquipSlot(equipSlots[3]) != 50) {
                total += TileMap.getStartBonus(getEquippedItem(3), 5);
            }
        }
        return total + TileMap.getStartBonus(getEquippedItem(5), 5);
    }

    // Returns the strength bonus of a side; the player also gets bonuses from equipped items
    public static int getStrengthBonus(int unit) {
        if (unit == BattleController.SIDE_PLAYER) { // Player
            int body = 0;
            // Adds enchant bonus 6 from every item in slots 0–5 to the tier of stat 0; as in
            // getStartActionPoints, a type 50 item in slot 3 is skipped so it counts only once.
            for (int i = 0; i < 6; i++) {
                if (getEquippedItem(i) != -1) {
                    if (i == 3 && TileMap.getEquipSlot(getEquippedItem(i)) == 50) {
                        // skip 2H weapon
                    } else {
                        body += TileMap.getEnchantBonus(getEquippedItem(i), 6);
                    }
                }
            }
            return getStatTier(getStatWithItems(0)) + body;
        }

        // The other side gets only the stat tier, with no enchant bonuses.
        return getStatTier(GameData.statValues[0]);
    }

    public static int getStrength(int unit) {
        if (unit == BattleController.SIDE_PLAYER) { // Player
            return getStatWithItems(0);
        }
        return GameData.statValues[0];
    }

    public static int getStamina(int unit) {
        if (unit == BattleController.SIDE_PLAYER) { // Player
            return getStatWithItems(3);
        }
        return GameData.statValues[3];
    }

    public static int getMorale(int unit) {
        int luck;
        if (unit == BattleController.SIDE_PLAYER) { // Player
            // Luck bonuses are added to the raw stat 4 value here, not to its tier.
            luck = getStatWithItems(4);
            for (int i = 0; i < 6; i++) {
                if (getEquippedItem(i) != -1) {
                    if (i == 3 && TileMap.getEquipSlot(getEquippedItem(i)) == 50) {
                        // skip 2H weapon
                    } else {
                        luck += TileMap.getLuckBonus(getEquippedItem(i));
                    }
                }
            }
        } else {
            luck = GameData.statValues[4];
            for (int i = 0; i < 6; i++) {
                // BattleController.equippedItems holds item codes directly, while the player's
                // equipSlots hold inventory indices and go through getEquippedItem.
                if (BattleController.equippedItems[unit][i] != -1) {
                    if (i == 3 && TileMap.getEquipSlot(BattleController.equippedItems[unit][i]) == 50) {
                        // skip 2H weapon
                    } else {
                        luck += TileMap.getLuckBonus(BattleController.equippedItems[unit][i]);
                    }
                }
            }
        }
        return luck;
    }

    public static int getIntelligence(int unit) {
        int intelligence;
        if (unit == BattleController.SIDE_PLAYER) { // Player
            intelligence = getStatWithItems(2);
        } else {
            intelligence = GameData.statValues[2];
        }
        return intelligence;
    }

    // The side's base block chance, before its effects change it
    public static int getBaseBlockChance(int unit) {
        return BattleController.baseBlockChance[unit];
    }

    public static int getItemDamage(int itemCode, int side) {
        // Only attack items add the side's weapon bonus (stat 4 tier) on top of the base damage.
        if (TileMap.isAttack(itemCode)) {
            return getWeaponBonus(side) + TileMap.getBaseDamage(itemCode);            
        }
        return TileMap.getBaseDamage(itemCode);        
    }

    public static int getBlockChance(int unit) {
        // Three accumulators that are always summed: the player fills entry 0, the other side
        // fills entries 1 and 2.
        int[] chance = { 0, 0, 0 };
        byte slot;
        if (unit == BattleController.SIDE_PLAYER) {
            chance[0] += getStatWithItems(1);
            if ((slot = equipSlots[0]) != -1) {
                // The player's equipSlots hold inventory positions, so the item code comes from
                // inventory[slot]; only slots 0, 1 and 4 add armour.
                chance[0] += TileMap.getArmour(inventory[slot]);
            }
            if ((slot = equipSlots[1]) != -1) {
                chance[0] += TileMap.getArmour(inventory[slot]);
            }
            if ((slot = equipSlots[4]) != -1) {
                chance[0] += TileMap.getArmour(inventory[slot]);
            }

        } else {
            chance[1] += GameData.statValues[1];
            // The other side adds the armour of its items in slots 0, 1 and 4 plus
            // GameData.blockBonus to its stat 1 value.
            chance[2] += (
                      + TileMap.getArmour(BattleController.equippedItems[unit][0])
                      + TileMap.getArmour(BattleController.equippedItems[unit][1])
                      + TileMap.getArmour(BattleController.equippedItems[unit][4])
                    );
            chance[2] += GameData.blockBonus;
        }
        return chance[0] + chance[1] + chance[2];
    }

    // Returns current HP clamped to min 1
    public static int getCurrentHp() {
        // Only the returned value is clamped; the stored HP is left as it is.
        int hp = currentHp[currentSlot];
        if (hp < 1) return 1;
        return hp;
    }

    // Computes max HP from class data:
    // class base HP + level * (class HP gain + tier of stat 3)
    public static int computeMaxHp() {
        // Example: class 0 at level 3 with stat 3 at 1 and nothing in slot 5 has tier 0, so HP =
        // 28 + 3 × (4 + 0) = 40.
        byte clsIdx = classIds[currentSlot];
        int hp = baseHp[clsIdx] + levels[currentSlot] * (hpGrowth[clsIdx] + getStatTier(getStatWithItems(3)));
        if (hp < 1) return 1;
        return hp;
    }

    public static int getStatValue(int stat) {
        // Example: class 1 at level 12 has primary stat 0 and secondary stat 3, so both get 12 / 5
        // = 2; stat 0 starting at 4 reads 6.
        return baseStats[stat] + (stat == primaryStatIndex[classIds[currentSlot]]
                || stat == secondaryStatIndex[classIds[currentSlot]]
                ? levels[currentSlot] / 5 : 0);
    }

    public static int getStatWithItems(int stat) {
        int bonus = 0;
        // Only the item in equipment slot 5 gives per-stat bonuses here.
        if (equipSlots[5] != -1) {
            bonus = TileMap.getStatBonus(getEquippedItem(5), stat);
        }
        return getStatValue(stat) + bonus;
    }

    public static int getStatTier(int value) {
        // Returns the index of the first threshold not below the value: 2 gives 0, 6 gives 2 and
        // 99 gives 10. A value above 99 finishes the loop and gets 0.
        for (int i = 0; i < statTierThresholds.length; i++) {
            if (value <= statTierThresholds[i]) return i;
        }
        return 0;
    }

    // Adds a skill to the learned list, then to the active set if it has room.
    public static void addLearnedSkill(int skill) {
        // check if already learned
        for (int i = 0; i < skillCount; i++) {
            // A duplicate returns at once, so an already learned skill is never added to the
            // active set a second time.
            if (learnedSkills[i] == skill) return;
        }
        // The new skill's learned index is skillCount before the increment, which is why
        // skillCount - 1 is passed to addActiveSkill.
        learnedSkills[skillCount] = skill;
        skillActive[skillCount] = false;
        skillCount++;
        // also add to active set if space available
        if (activeCount < BattleController.SPELL_SLOTS) {
            addActiveSkill(skillCount - 1);
        }
    }

    // Adds a learned skill (by its index in learnedSkills) to the active set (max 5).
    public static void addActiveSkill(int skillIndex) {
        // A full set or an index that is already active leaves everything unchanged; new entries
        // go at the end, after earlier ones.
        if (activeCount >= BattleController.SPELL_SLOTS) return;
        if (skillActive[skillIndex]) return;
        activeSkills[activeCount] = (byte) skillIndex;
        skillActive[skillIndex] = true;
        activeCount++;
    }

    // Removes a learned skill index from the active set.
    public static void removeActiveSkill(int skillIndex) {
        // Later entries move down one place and the freed last entry becomes -1. Since
        // addActiveSkill never adds an index twice, at most one entry matches.
        for (int i = 0; i < activeCount; i++) {
            if (activeSkills[i] == skillIndex) {
                // shift remaining entries left
                for (int j = i + 1; j < activeCount; j++) {
                    activeSkills[j - 1] = activeSkills[j];
                }
                activeCount--;
                activeSkills[activeCount] = -1;
            }
        }
        // The flag is cleared even if the index was not in the active set.
        skillActive[skillIndex] = false;
    }

    // Returns true if the current hero's class may use this item; owner -1 means any class.
    public static boolean canEquip(int item) {
        int owner = TileMap.getOwner(item);
        if (owner != -1 && owner != classIds[currentSlot]) {
            return false;
        }
        return true;
    }

    // Adds item to inventory (max 24 entries).
    // Also equips it if the item's slot is free and the class can use it.
    public static void addItem(int item) {
        // With 24 items already held the new item is dropped without notice.
        if (inventoryCount >= 24) return;
        inventory[inventoryCount] = item;
        inventoryCount++;
        // Apart from types 50 and 51 the type is used directly as an equipSlots index, so
        // getEquipSlot must return 0–6 for those items.
        int type = TileMap.getEquipSlot(item);
        if (canEquip(item)) {
            // Type 50 is equipped only when slots 2 and 3 are both empty, and its index goes into
            // both. Type 51 takes slot 2 if free, otherwise slot 3. An item already equipped is
            // never replaced.
            if (type == 51 || type == 50) {
                if (type == 50) {
                    if (equipSlots[3] == -1 && equipSlots[2] == -1) {
                        equipSlots[3] = (byte) (inventoryCount - 1);
                        equipSlots[2] = (byte) (inventoryCount - 1);
                    }
                } else {
                    if (equipSlots[2] == -1) {
                        equipSlots[2] = (byte) (inventoryCount - 1);
                    } else if (equipSlots[3] == -1) {
                        equipSlots[3] = (byte) (inventoryCount - 1);
                    }
                }
            } else if (equipSlots[type] == -1) {
                equipSlots[type] = (byte) (inventoryCount - 1);
            }
        }
    }

    // Removes inventory entry at slot (0-based).
    // Shifts entries left, updating all equipSlots entries that point past it.
    public static void removeItem(int slot) {
        // A slot above the last live entry returns without any change.
        if (slot < -1 || slot > inventoryCount - 1) return;
        // References to the removed entry are cleared first, so the renumbering below cannot move
        // them onto the entry that shifts into its place.
        for (int i = 0; i < 6; i++) {
            if (equipSlots[i] == slot) {
                equipSlots[i] = -1;
            }
        }
        // Each step renumbers references to i + 1 before moving that entry to i. Removing position
        // 2 of 5 moves entries 3 and 4 down to 2 and 3, and an equip reference to 4 becomes 3.
        for (int i = slot; i < inventoryCount - 1; i++) {
            for (int j = 0; j < 6; j++) {
                if (equipSlots[j] == i +1) {
                    equipSlots[j] = (byte) i;
                }
            }
            inventory[i] = inventory[i + 1];
        }
        inventoryCount--;
    }

    public static void addGold(int amount) {
        // The amount is recorded under first argument 0 and again under the class's entry, class
        // id + 1, with 1 as second argument; addExperience records under the same entries with 0.
        gold[currentSlot] += amount;
        byte classIndex = classIds[currentSlot];
        GameCanvas.addStat(0, 1, amount);
        switch (classIndex) {
            case 0:
                GameCanvas.addStat(1, 1, amount);
                break;
            case 1:
                GameCanvas.addStat(2, 1, amount);
                break;
            case 2:
                GameCanvas.addStat(3, 1, amount);
                break;
            case 3:
                GameCanvas.addStat(4, 1, amount);
                break;
            default:
                break;
        }
    }

    // Awards experience to the current hero. If it passes the next level threshold:
    //  - increments level
    //  - learns any skill whose level requirement is the new level
    // Returns true if hero leveled up, false otherwise.
    public static boolean addExperience(int amount) {
        byte classIndex = classIds[currentSlot];
        // The total is never reduced here; level thresholds are compared against it.
        totalExp[currentSlot] += amount;
        GameCanvas.addStat(0, 0, amount);
        GameCanvas.addExperienceStatistic(0, amount);

        switch (classIndex) {
            case 0:
                GameCanvas.addStat(1, 0, amount);
                GameCanvas.addExperienceStatistic(1, amount);
                break;
            case 1:
                GameCanvas.addStat(2, 0, amount);
                GameCanvas.addExperienceStatistic(2, amount);
                break;
            case 2:
                GameCanvas.addStat(3, 0, amount);
                GameCanvas.addExperienceStatistic(3, amount);
                break;
            case 3:
                GameCanvas.addStat(4, 0, amount);
                GameCanvas.addExperienceStatistic(4, amount);
                break;
            default:
                break;
        }

        boolean isLeveled = false;
        // Level 50 is the cap. One call raises the level by at most one, even if the amount passes
        // several thresholds, and the test is strict, so a total equal to expNeeded[level] does
        // not level up.
        if (levels[currentSlot] < 50) {
            if (totalExp[currentSlot] > expNeeded[levels[currentSlot]]) {
                levels[currentSlot]++;
                isLeveled = true;
                // Called after the increment, so it runs with the new level.
                GameData.refreshMaxHp();
                // Learn any skill unlocked at this level
                pendingSkill = -1;
                for (int i = 0; i < 17; i++) {
                    if (levels[currentSlot] == spellUnlocks[classIndex * 17 + i][1]) {
                        addLearnedSkill(spellUnlocks[classIndex * 17 + i][0]);
                        pendingSkill = spellUnlocks[classIndex * 17 + i][0];
                    }
                }
            }
        }
        return isLeveled;
    }

    public static void addMaterial(int index, int amount) {
        materials[index] += amount;
    }

    // Resets currentHp back to baseMaxHp, charging the difference to gold[].
    public static void healForGold() {
        // One gold per missing HP point: with a maximum of 40 and 25 HP left, 15 gold is taken.
        gold[currentSlot] = gold[currentSlot] - (baseMaxHp[currentSlot] - currentHp[currentSlot]);
        currentHp[currentSlot] = baseMaxHp[currentSlot];
    }

    // Returns the type of the item at inventory slot invSlot.
    public static int getItemEquipSlot(int invSlot) {
        return TileMap.getEquipSlot(inventory[invSlot]);
    }

    // Returns the itemId currently in the given equipment slot, or -1 if empty.
    public static int getEquippedItem(int slot) {
        if (equipSlots[slot] != -1) {
            return inventory[equipSlots[slot]];
        }
        return -1;
    }

    // Sells item at slot: adds its refund value to gold[], then removes it from inventory.
    public static void sellItem(int slot) {
        // The refund is read before removeItem, because removal shifts other items into this
        // position.
        gold[currentSlot] += TileMap.computeRefund(inventory[slot]);
        removeItem(slot);
    }

    // =========================================================
    // isSaveMissing: true unless the Internal-Version property is set
    // or saves.dat starts with "YES"
    // =========================================================

    static boolean isSaveMissing() {
        // Any exception, such as an absent property or resource, leaves found at 0, so the method
        // returns true.
        int found = 0;
        try {
            if (((MIDlet) PuzzleQuest2.app).getAppProperty("Internal-Version") != null) found = 1;
        } catch (Exception e) {}
        if (found == 0) {
            try {
                InputStream is = GameCanvas.openResource("saves.dat");
                int b1 = is.read(); int b2 = is.read(); int b3 = is.read();
                // The first three bytes of the resource are compared with fixed values; any other
                // content leaves found at 0.
                if (b1 == 89 && b2 == 69 && b3 == 83) found = 1;
            } catch (Exception e) {}
        }
        return found == 0;
    }

    // =========================================================
    // clearSlot
    // =========================================================

    public static void clearSlot(int slot) {
        // Fills only the per-slot summary arrays with defaults; the working character arrays are
        // left untouched.
        classIds[slot] = 0;
        portraits[slot] = 0;
        names[slot] = maleNames[0];
        levels[slot] = 1;
        gold[slot] = 0;
        totalExp[slot] = 0;
        currentHp[slot] = 0;
        baseMaxHp[slot] = 0;
        savedPositions[slot] = 0;
        maxLevelCap[slot] = 2;
        slotFlags[slot] = false;
        savedCurRange[slot] = 0;
        savedStoryRow[slot] = 0;
        helpShownFlags[slot] = 0;
    }

    // =========================================================
    // saveGlobalState()
    // =========================================================

    public static void saveGlobalState() {
        DataOutputStream dos = null;
        try {
            // Record 3 layout: story progress, enabled flag, last save slot, the three
            // saveSlotIds, then the option flag, one byte each.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            dos.writeByte(GameCanvas.storyProgress);
            dos.writeByte(SaveStore.isEnabled() ? 1 : 0);
            dos.writeByte(GameCanvas.lastSaveSlot);
            // save slot IDs
            for (int i = 0; i < 3; i++) dos.writeByte(saveSlotIds[i]);
            // Extras.saveState gets no stream, so it writes nothing into this record;
            // loadGlobalState calls Extras.loadState at the matching point.
            Extras.saveState();
            dos.writeByte(GameCanvas.optionFlag ? 1 : 0);

            // Store as record 3
            SaveStore.writeRecord(3, baos);
        } catch (Throwable t) {
        } finally {
            try { if (dos != null) dos.close(); } catch (Throwable t2) {}
        }
    }

    // =========================================================
    // loadGlobalState()
    // =========================================================

    public static void loadGlobalState() {
        DataInputStream dis = null;
        // A missing or empty record resets story progress instead of reading anything.
        ByteArrayInputStream bais = SaveStore.readRecord(3);
        try {
            if (bais == null || bais.available() == 0) {
                resetProgress();
            } else {
                dis = new DataInputStream(bais);
                // Reads follow saveGlobalState's write order exactly; an exception part way
                // through keeps the fields already applied.
                GameCanvas.setStoryProgress(dis.readByte());
                SaveStore.setEnabled(dis.readByte() == 1);
                GameCanvas.lastSaveSlot = dis.readByte();
                // Restore save slot IDs
                for (int i = 0; i < 3; i++) {
                    saveSlotIds[i] = dis.readByte();
                }
                Extras.loadState();
                GameCanvas.optionFlag = (dis.readByte() == 1);
            }
        } catch (Exception e) {
        } finally {
            try { if (dis != null) { dis.close(); } } catch (Throwable t) {}
        }
    }

    // =========================================================
    // saveSlot(slot, includeMap)
    // =========================================================

    public static void saveSlot(int slot, boolean includeMap) {
        DataOutputStream dos = null;
        try {
            byte[] carry = null;
            int carryLength = 0;
            // Read the existing record so its tail can be kept
            ByteArrayInputStream existBais = SaveStore.readRecord(slot);
            if (existBais != null && existBais.available() != 0) {
                boolean fin = false;
                while (!fin) {
                    // Counts the length by skipping 500 bytes at a time until a shorter skip; a
                    // 1325-byte record skips 500, 500 and 325.
                    long step = existBais.skip(500L);
                    if (step < 500L) fin = true;
                    carryLength += (int) step;
                }
                carry = new byte[carryLength];
                // Goes back to the start so the whole old record can be copied into carry.
                existBais.reset();
                DataInputStream tmp = new DataInputStream(existBais);
                tmp.read(carry, 0, carryLength);
                tmp.close(); existBais.close();
            }

            // Write fresh save data
            int bytesWritten = 0;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);

            // bytesWritten tallies the character section, which comes to 302 bytes; it is also the
            // offset of the carried map data, so any change to these fields must change the tally
            // too.
            dos.writeByte(classIds[slot]);           bytesWritten += 1;
            dos.writeByte(portraits[slot]);              bytesWritten += 1;
            // name field: 11 bytes, first byte = length
            byte[] nameBuf = new byte[11];
            // One length byte, then at most 10 characters, each cast to a byte; a null name leaves
            // all zeros, which loadSlot reads back as an empty name.
            if (names[slot] != null) {
                nameBuf[0] = (byte) names[slot].length();
                for (int i = 0; i < 10 && i < names[slot].length(); i++) {
                    nameBuf[i + 1] = (byte) names[slot].charAt(i);
                }
            }
            dos.write(nameBuf);                          bytesWritten += 11;
            dos.writeByte(levels[slot]);          bytesWritten += 1;
            dos.writeInt(gold[slot]);       bytesWritten += 4;
            dos.writeInt(totalExp[slot]);         bytesWritten += 4;
            dos.writeInt(currentHp[slot]);                bytesWritten += 4;
            dos.writeInt(baseMaxHp[slot]);            bytesWritten += 4;
            dos.writeInt(maxLevelCap[slot]);          bytesWritten += 4;
            // These come from the working arrays, not from per-slot arrays, so the record gets
            // whichever character is loaded at the moment.
            for (int i = 0; i < 5; i++) dos.writeByte(baseStats[i]);
                                                          bytesWritten += 5;
            for (int i = 0; i < 6; i++) dos.writeByte(equipSlots[i]);
                                                          bytesWritten += 6;
            for (int i = 0; i < 24; i++) dos.writeInt(inventory[i]);
                                                          bytesWritten += 96;
            dos.writeByte(inventoryCount);        bytesWritten += 1;
            for (int i = 0; i < 10; i++) dos.writeInt(materials[i]);
                                                          bytesWritten += 40;
            for (int i = 0; i < 5; i++) dos.writeByte(activeSkills[i]);
                                                          bytesWritten += 5;
            dos.writeByte(activeCount);           bytesWritten += 1;
            for (int i = 0; i < 20; i++) dos.writeInt(learnedSkills[i]);
                                                          bytesWritten += 80;
            dos.writeByte(skillCount);           bytesWritten += 1;
            for (int i = 0; i < 20; i++) dos.writeByte(skillActive[i] ? 1 : 0);
                                                          bytesWritten += 20;
            dos.writeShort(savedStoryRow[slot]);           bytesWritten += 2;
            dos.writeBoolean(slotFlags[slot]);      bytesWritten += 1;
            dos.writeShort(savedCurRange[slot]);             bytesWritten += 2;
            dos.writeInt(helpShownFlags[slot]);             bytesWritten += 4;
            dos.writeInt(GameData.entryCount);                                 bytesWritten += 4;
            // The entry count stored in the record is also kept in savedPositions for this slot.
            savedPositions[slot] = GameData.entryCount;

            // When includeMap is false and the old record is longer than 302 bytes, its tail from
            // offset 302 is copied after the new character data. Otherwise a fresh map section of
            // 1 + 2 + 1000 + 10 + 10 = 1023 bytes is written.
            if (!includeMap && carryLength > bytesWritten) {
                // Preserve old map data after character data (write from offset bytesWritten, not from 0)
                dos.write(carry, bytesWritten, carryLength - bytesWritten);
            } else {
                // Write fresh map data
                dos.writeByte(GameData.lastSelected);
                // A zero short, which loadSlot reads and discards.
                dos.writeShort(0);
                for (int x = 0; x < 10; x++)
                    for (int y = 0; y < 50; y++)
                        dos.writeShort(TileMap.stock[x][y]);
                for (int i = 0; i < 10; i++) dos.writeByte(TileMap.stockCounts[i]);
                for (int i = 0; i < 10; i++) dos.writeByte(TileMap.slotReserves[i]);
            }

            // The record is stored only if no exception came first; a failure is swallowed and
            // leaves the old record in place.
            SaveStore.writeRecord(slot, baos);
        } catch (Throwable t) {
        } finally {
            try { if (dos != null) dos.close(); } catch (Throwable t2) {}
        }
    }

    // =========================================================
    // loadSlot(slot, restoreMap)
    // =========================================================

    public static void loadSlot(int slot, boolean restoreMap) {
        DataInputStream dis = null;
        boolean unused = false;
        // A missing or empty record changes nothing.
        ByteArrayInputStream bais = SaveStore.readRecord(slot);
        try {
            if (bais == null || bais.available() == 0) {
            } else {
                dis = new DataInputStream(bais);

                classIds[slot] = dis.readByte();
                if (unused) {
                    resetSlot(classIds[slot]);
                }
                portraits[slot] = dis.readByte();

                byte[] nameBuf = new byte[11];
                // The first byte is the name length; new String decodes the bytes after it.
                dis.read(nameBuf);
                if (nameBuf[0] > 0) {
                    names[slot] = new String(nameBuf, 1, nameBuf[0]);
                } else {
                    names[slot] = "";
                }

                levels[slot]  = dis.readByte();
                gold[slot] = dis.readInt();
                totalExp[slot] = dis.readInt();
                currentHp[slot]    = dis.readInt();
                baseMaxHp[slot] = dis.readInt();
                maxLevelCap[slot] = dis.readInt();

                // Fills the working arrays, so the character in this slot becomes the loaded one.
                for (int i = 0; i < 5; i++) baseStats[i]  = dis.readByte();
                for (int i = 0; i < 6; i++) equipSlots[i] = dis.readByte();
                for (int i = 0; i < 24; i++) inventory[i]    = dis.readInt();
                inventoryCount = dis.readByte();
                for (int i = 0; i < 10; i++) materials[i]     = dis.readInt();
                for (int i = 0; i < 5; i++) activeSkills[i]   = dis.readByte();
                activeCount = dis.readByte();
                for (int i = 0; i < 20; i++) learnedSkills[i] = dis.readInt();
                skillCount = dis.readByte();
                for (int i = 0; i < 20; i++) skillActive[i] = (dis.readByte() == 1);
                savedStoryRow[slot] = dis.readShort();
                // Read only to stay in step with the layout; slotFlags keeps its current value.
                dis.readBoolean();
                savedCurRange[slot]   = dis.readShort();
                helpShownFlags[slot]   = dis.readInt();
                savedPositions[slot] = dis.readInt();

                // Restore map data if requested
                if (restoreMap) {
                    // With restoreMap false, reading stops before the map section and the current
                    // map data is left as it is.
                    GameData.lastSelected = dis.readByte();
                    dis.readShort();

                    for (int x = 0; x < 10; x++)
                        for (int y = 0; y < 50; y++)
                            TileMap.stock[x][y] = dis.readShort();

                    for (int i = 0; i < 10; i++) TileMap.stockCounts[i] = dis.readByte();
                    for (int i = 0; i < 10; i++) TileMap.slotReserves[i] = dis.readByte();
                }
            }
        } catch (Exception e) {
        } finally {
            try { if (dis != null) { dis.close(); } } catch (Throwable t) {}
        }
    }

    // =========================================================
    // loadAllSaves() — read all 3 slots for display
    // =========================================================

    public static void loadAllSaves() {
        DataInputStream dis = null;
        // Each slot is cleared first, so slots marked -1 or with empty records show the clearSlot
        // defaults.
        for (int i = 0; i < 3; i++) {
            clearSlot(i);
            if (saveSlotIds[i] != -1) {
                ByteArrayInputStream bais = SaveStore.readRecord(i);
                try {
                    if (bais == null || bais.available() == 0) {
                    } else {
                        dis = new DataInputStream(bais);
                        classIds[i] = dis.readByte();
                        portraits[i]    = dis.readByte();
                        byte[] nameBuf = new byte[11];
                        dis.read(nameBuf);
                        // A zero length keeps the default name set by clearSlot.
                        if (nameBuf[0] > 0) names[i] = new String(nameBuf, 1, nameBuf[0]);

                        levels[i]  = dis.readByte();
                        gold[i] = dis.readInt();
                        totalExp[i] = dis.readInt();
                        currentHp[i]    = dis.readInt();
                        baseMaxHp[i] = dis.readInt();
                        maxLevelCap[i] = dis.readInt();
                        // The working-array fields are read and discarded with the same widths
                        // saveSlot wrote, so the summary fields after them stay aligned.
                        for (int j = 0; j < 5; j++) dis.readByte();
                        for (int j = 0; j < 6; j++) dis.readByte();
                        for (int j = 0; j < 24; j++) dis.readInt();
                        dis.readByte(); // inventoryCount
                        for (int j = 0; j < 10; j++) dis.readInt();
                        for (int j = 0; j < 5; j++) dis.readByte();
                        dis.readByte(); // activeCount
                        for (int j = 0; j < 20; j++) dis.readInt();
                        dis.readByte(); // skillCount
                        for (int j = 0; j < 20; j++) dis.readByte();
                        savedStoryRow[i] = dis.readShort();
                        slotFlags[i] = dis.readBoolean();
                        savedCurRange[i] = dis.readShort();
                        helpShownFlags[i] = dis.readInt();
                        savedPositions[i] = dis.readInt();
                    }
                } catch (Exception e) {
                } finally {
                    // Setting dis to null keeps a later slot whose record is empty from closing
                    // this stream again.
                    try { if (dis != null) { dis.close(); dis = null; } } catch (Throwable t) {}
                }
            }
        }
    }

    // =========================================================
    // resetProgress()
    // =========================================================

    public static void resetProgress() {
        // Called by loadGlobalState when record 3 is missing or empty.
        GameCanvas.setStoryProgress(0);
        GameCanvas.lastSaveSlot = -1;
    }

    public static void setSlotValue(byte slot, int val) {
        // Slots outside 0–2 are ignored, and val is narrowed to a byte.
        if (slot >= 0 && slot < 3) {
            saveSlotIds[slot] = (byte) val;
        }
    }


}
