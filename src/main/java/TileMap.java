/*
 * Holds the item catalogue and the rules built on it. An item is one int that packs a kind, a
 * level and a variant, while codes 10000 to 10027 stand for specials. Static tables indexed by
 * those parts give value, cost, damage, armour, duration and ring bonuses. These derived numbers
 * feed three paths: battle use (useItem and applyEffect calling BattleController), the item info
 * panel (drawItemInfo), and shop stock, which restock fills from rows read by loadCodes and
 * refreshList turns into the visible index list. State shared through static fields (filterMode,
 * shownSide, hasMessage, the stock arrays) ties these paths together, so loadCodes must run before
 * any restock.
 */
import javax.microedition.lcdui.Graphics;

class TileMap {
  /**
   * pickItem takes the first index whose threshold is above the owner level, minus one, as the
   * highest level allowed; owner level 12 stops at 17 (index 4), so levels 0 to 3 can roll.
   */
  static byte[] levelThresholds = {1, 5, 11, 17, 24, 30, 36};
  /**
   * Percent multipliers indexed by level, applied after the variant multiplier in computeValue.
   */
  static short[] levelMultipliers = {100, 105, 110, 125, 165, 220, 250};
  /**
   * Percent multipliers indexed by variant, applied first in computeValue.
   */
  static short[] variantMultipliers = {100, 105, 110, 150, 190};
  /**
   * Sets the variant tier in pickItem the same way levelThresholds sets the level: owner level 6
   * stops at 11 (index 2), giving tier 1, so variants 0 and 1 can roll.
   */
  static byte[] variantThresholds = {1, 5, 11, 17, 24};
  static short[] equipSlotByKind;
  static byte[] owners;
  static short[] baseValues;
  static byte[][] forgeMaterials;
  /**
   * Indexed by variant + 1 in trySpend, so it holds the factor for forging up to the next variant;
   * variant 4 is rejected first, keeping the index within 1 to 4.
   */
  static byte[] forgeLevelFactors = {1, 1, 2, 5, 10};
  static byte[] weaponDamage;
  /**
   * Indexed by kind - 54, covering the 20 armour kinds 54 to 73 (categories 1, 3 and 4).
   */
  static short[] armourValues = {2, 10, 15, 20, 20, 30, 35, 15, 1, 2, 3, 4, 5, 6, 1, 2, 3, 4, 5, 6};
  /**
   * Indexed by kind - 33 for the five off-hand kinds 33 to 37, as is offHandAmounts.
   */
  static short[] offHandDurations = {5, 6, 6, 5, 5};
  static short[] offHandAmounts = {10, 15, 20, 25, 60};
  static byte[] actionCosts;
  /**
   * Indexed by kind - 38 for the sixteen kinds 38 to 53 that isPotion accepts.
   */
  static byte[] potionAmounts = {5, 10, 15, 5, 5, 5, 5, 5, 3, 3, 3, 3, 3, 2, 5, 10};
  static byte[] variantDamage = {0, 1, 2, 2, 2};
  /**
   * Added to weapon damage, and added twice to off-hand amounts.
   */
  static byte[] levelBonuses = {0, 0, 2, 1, 3, 5, 2};
  /**
   * Signed adjustment added to the action cost of kinds below 54, indexed by level.
   */
  static byte[] levelCostModifiers = {0, -1, 0, 0, 1, 2, 1};
  static byte[] levelRequired = {0, 0, 2, 5, 10};
  /**
   * Indexed by itemCode - 10000, one entry for each of the 28 special codes; specialCosts below is
   * indexed the same way.
   */
  static short[] specialDamage = {5, 12, 0, 5, 18, 0, 12, 3, 50, 999, 10, 9, 16, 22, 9999, 28, 9, 8, 9, 15, 15, 6, 4, 100, 11, 12, 10, 12};
  static byte[] specialCosts = {6, 12, 8, 6, 15, 100, 9, 3, 50, 50, 8, 9, 15, 18, 99, 22, 10, 8, 9, 12, 12, 6, 4, 100, 10, 12, 4, 9};
  static byte[] minLevels;
  static byte[] maxLevels;
  static int[] materialIcons = {3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
  static int[] trophyIcons = {83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83};
  public static int selectedCell = -1;
  public static int shownItem = -1;
  public static int shownCounter = -1;
  public static int shownSpecial = -1;
  public static int shownSide = 0;
  public static int scrollOffset = 0;
  /**
   * Prices indexed by material number 0 to 9; getMaterialPrice returns 0 outside that range.
   */
  static int[] materialPrices = {10, 50, 100, 250, 500, 1000, 2000, 1, 2, 2};
  static int filterType;
  static int listCount;
  static byte[] listCodes;
  /**
   * 0 filters inventory by filterType, 2 shows a shop stock list, 3 lists every inventory index;
   * drawItemInfo shows full value in mode 2 and the refund otherwise.
   */
  static byte filterMode;
  public static boolean hintShown = false;
  /**
   * The three weight tables are picked by number (0, 1 or 2) in pickWeighted; a larger weight
   * makes its index more likely.
   */
  static int[] variantWeights = {2500, 500, 100, 10, 1};
  static int[] tierDiscount = {0, 50, 25, 15, 10};
  static int[] materialWeights = {64, 32, 16, 8, 4, 2, 1, 40, 40, 40};
  /**
   * Set by getStatusText and read by drawItemInfo right afterwards to decide whether to draw the
   * status box.
   */
  public static boolean hasMessage = false;
  public static int selectedIndex = -1;
  /**
   * Ten shop lists of up to 50 item codes each; restock fills unused slots with -1 and stockCounts
   * holds how many are live.
   */
  public static short[][] stock = new short[10][50];
  public static byte[] stockCounts = new byte[10];
  /**
   * Count of entries at the tail of each list that restock copies into the following list for
   * lists 1, 2, 4 and 5; removeStockItem shrinks it when one of those tail entries is taken.
   */
  public static byte[] slotReserves = new byte[10];
  public static int currentList;
  /**
   * Number of codeTable rows that belong to each list; restock sums the sizes of earlier lists to
   * find where a list's rows begin.
   */
  public static byte[] slotSizes = {14, 15, 17, 17, 17, 17, 12, 33, 13, 27};
  public static byte[] slotOffsets = {0, 0, 0, 1, 1, 1, 2, 3, 4, 5};
  /**
   * One row per stock rule: column 0 is a packed item code, column 1 the percent chance the rule
   * adds an item on restock.
   */
  public static short[][] codeTable;

  // Item codes pack the kind, the level times 100 and the variant times 1000
  static int encode(int baseId, int levelId, int variantId) {
    // Example: kind 12, level 3, variant 2 gives 12 + 300 + 2000 = 2312, which decodes back as
    // 2312 % 100 = 12, (2312 / 100) % 10 = 3 and 2312 / 1000 = 2; the kind must stay below 100 and
    // the level below 10 to round-trip.
    return baseId + (levelId * 100) + (variantId * 1000);
  }

  static int getKind(int itemCode) {
    return itemCode % 100;
  }

  static int getLevel(int itemCode) {
    return (itemCode / 100) % 10;
  }

  static int getVariant(int itemCode) {
    return itemCode / 1000;
  }

  /**
   * Integer percent scaling truncates after each step: base 200, variant 3 (150) and level 4 (165)
   * give 200 * 150 / 100 = 300, then 300 * 165 / 100 = 495; specials are worth 0.
   */
  static int computeValue(int itemCode) {
    if (isSpecial(itemCode)) return 0;
    return (baseValues[getKind(itemCode)] * variantMultipliers[getVariant(itemCode)] / 100) * levelMultipliers[getLevel(itemCode)] / 100;
  }

  /**
   * A quarter of the value, rounded half up, with a floor of 1: value 495 gives 495 / 2 = 247,
   * then (247 + 1) / 2 = 124; value 0 gives (0 + 1) / 2 = 0, which is raised to 1.
   */
  static int computeRefund(int itemCode) {
    return (((computeValue(itemCode) / 2) + 1) / 2) >= 1 ? (((computeValue(itemCode) / 2) + 1) / 2) : 1;
  }

  static int getMaterialPrice(int material) {
    return material >= 0 && material < 10 ? materialPrices[material] : 0;
  }

  /**
   * Specials and the empty code -1 have no owner and yield -1; any other item reads the owner
   * table by kind.
   */
  static int getOwner(int itemCode) {
    return isSpecial(itemCode) || itemCode == -1 ? -1 : owners[getKind(itemCode)];
  }

  static int getEquipSlot(int itemCode) {
    // Every special goes to slot 51, one of the hand slots that isHandSlot accepts.
    return isSpecial(itemCode) ? 51 : equipSlotByKind[getKind(itemCode)];
  }

  static int getManaNameId(int colour) {
    int[] manaNameIds = {233, 234, 235, 236, 237, 237};
    return manaNameIds[colour];
  }

  static int getSlotNameId(int itemCode) {
    // Hand slots 2, 3, 50 and 51 have their own text ids; any other slot maps to 167 + slot.
    int slot = getEquipSlot(itemCode);
    if (slot == 2) return 364;
    if (slot == 3) return 363;
    if (slot == 50) return 362;
    if (slot == 51) return 365;
    return 167 + slot;
  }

  public static boolean isSpecial(int itemCode) {
    // Covers the 28 special codes 10000 to 10027, matching the length of the special tables.
    return itemCode >= 10000 && itemCode <= 10027;
  }

  public static boolean isHandSlot(int slot) {
    return slot == 2 || slot == 3 || slot == 50 || slot == 51;
  }

  public static boolean isAttack(int itemCode) {
    // For a special, getKind gives itemCode % 100, which is 0 to 27, so every special counts as an
    // attack except the four listed here.
    switch (itemCode) {
      case 10002:
      case 10005:
      case 10014:
      case 10027:
        return false;

      default:
        return getKind(itemCode) < 33;
    }
  }

  public static boolean isOffHand(int itemCode) {
    // True only for kinds 33 to 37; specials decode to kinds 0 to 27 and never match.
    return getKind(itemCode) < 38 && getKind(itemCode) > 32;
  }

  static int getCategory(int baseId) {
    // Kind ranges: 0-32 give 0 (weapons), 33-37 give 2 (off-hand), 38-40 give 10, 41-45 give 11,
    // 46-50 give 12, 51-53 give 13, 54-61 give 1, 62-67 give 3, 68-73 give 4, 74 gives 6, 75 gives
    // 7, and 76 or more give 8.
    return baseId < 33 ? 0 : (baseId < 38 ? 2 : (baseId < 41 ? 10 : (baseId < 46 ? 11 : (baseId < 51 ? 12 : (baseId < 54 ? 13 : (baseId < 62 ? 1 : (baseId < 68 ? 3 : (baseId < 74 ? 4 : (baseId < 75 ? 6 : (baseId < 76 ? 7 : 8))))))))));
  }

  public static boolean isMaxManaRing(int itemCode) {
    return getKind(itemCode) == 74;
  }

  public static boolean isStatRing(int itemCode) {
    return getKind(itemCode) == 76;
  }

  public static boolean isStartRing(int itemCode) {
    return getKind(itemCode) == 75;
  }

  public static boolean isPotion(int kind) {
    return kind < 54 && kind > 37;
  }

  public static int getSpecialAmount(int itemCode) {
    // These two specials have fixed amounts; every other code falls through to the potion table.
    if (itemCode == 10014 || itemCode == 10027) return itemCode == 10014 ? 9999 : 12;
    int kind = getKind(itemCode); getLevel(itemCode); int variant = getVariant(itemCode);
    // Potions add their variant to a positive table amount: kind 39 with variant 2 gives 10 + 2 =
    // 12; every other kind gives 0.
    return isPotion(kind) ? (potionAmounts[kind - 38] > 0 ? (potionAmounts[kind - 38] + variant) : potionAmounts[kind - 38]) : 0;
  }

  public static int getDuration(int itemCode) {
    int k = getKind(itemCode); int v = getVariant(itemCode); int c = getCategory(k);
    // Category 12 (kinds 46-50) starts from 10, category 13 (kinds 51-53) from 4, and off-hands
    // from their table; the variant is added in each case. Kind 34 with variant 1 gives 6 + 1 = 7,
    // and other categories give 0.
    return c != 12 && c != 13 && c != 2 ? 0 : ((c != 12 ? (c == 2 ? offHandDurations[k - 33] : 4) : 10) + v);
  }

  public static int getFlatBonus(int itemCode) {
    if (itemCode == -1) return 0;
    int k = getKind(itemCode); int l = getLevel(itemCode);
    // The five weapon kinds listed reuse their actionCosts entry as the bonus; kind 75 (category
    // 7) gives 2 at level 0 and 1 at other levels.
    return (k == 5 || k == 10 || k == 18 || k == 25 || k == 28) ? actionCosts[k] : (getCategory(k) == 7) ? (l == 0 ? 2 : 1) : 0;
  }

  public static int getActionCost(int itemCode) {
    if (isSpecial(itemCode)) return specialCosts[itemCode - 10000];
    int k = getKind(itemCode); int l = getLevel(itemCode); int v = getVariant(itemCode);
    // For kinds below 54 the cost is the table entry plus the level modifier, and potions also
    // subtract their variant, so a potion with variant 3 at level 5 costs actionCosts - 3 + 2;
    // kinds 54 and above cost nothing.
    return k < 54 ? (actionCosts[k] - (isPotion(k) ? v : 0)) + levelCostModifiers[l] : 0;
  }

  public static int getBaseDamage(int itemCode) {
    if (isSpecial(itemCode)) return specialDamage[itemCode - 10000];
    int k = getKind(itemCode); int l = getLevel(itemCode); int v = getVariant(itemCode);
    // Only weapons have base damage: a level 4, variant 3 weapon gets its table damage + 2 + 3.
    return getCategory(k) == 0 ? weaponDamage[k] + variantDamage[v] + levelBonuses[l] : 0;
  }

  public static int getOffHandAmount(int itemCode) {
    int k = getKind(itemCode); int l = getLevel(itemCode); int v = getVariant(itemCode);
    // Kind 35 with variant 2 at level 5 gives 20 + 2 * 2 + 2 * 5 = 34.
    return getCategory(k) == 2 ? offHandAmounts[k - 33] + (2 * v) + (2 * levelBonuses[l]) : 0;
  }

  public static int getArmour(int itemCode) {
    int k = getKind(itemCode); int l = getLevel(itemCode); int v = getVariant(itemCode); int c = getCategory(k);
    // Table value plus variant plus level: kind 56 with variant 1 at level 2 gives 15 + 1 + 2 =
    // 18; non-armour gives 0.
    return c != 1 && c != 3 && c != 4 ? 0 : armourValues[k - 54] + v + l;
  }

  public static int getLuckBonus(int itemCode) {
    int itemLevel = getLevel(itemCode);
    int itemVariant = getVariant(itemCode);
    // Only level 3 items with variant 2 or above give luck, at 1, 2 or 4.
    if (itemLevel == 3) {
      switch (itemVariant) {
        case 2: return 1;
        case 3: return 2;
        case 4: return 4;
      }
    }
    return 0;
  }

  public static int getEnchantBonus(int itemCode, int enchant) {
    int level = getLevel(itemCode);
    int variant = getVariant(itemCode);
    int result = 0;
    if (level == 1 || level == 2) {
      result = variant == 2 ? 2 : (variant == 3 ? 5 : (variant == 4 ? 10 : 0));
    } else if (level == 3 || level == 4 || level == 5) {
      result = variant == 2 ? 1 : (variant == 3 ? 2 : (variant == 4 ? 4 : 0));
      // Levels 3 to 5 continue into the level 6 amounts
      result = variant == 3 ? 1 : (variant == 4 ? 2 : result);
    } else if (level == 6) {
      result = variant == 3 ? 1 : (variant == 4 ? 2 : 0);
    }
    // The bonus counts only when the asked-for enchant equals the item's level.
    return (level == enchant ? result : 0);
  }

  public static int getStartBonus(int itemCode, int targetBase) {
    int kind = getKind(itemCode);
    int level = getLevel(itemCode);
    int variant = getVariant(itemCode);
    int result = 0;
    if (75 == kind) {
      // Levels 0 to 5 of kind 75 each boost a single base (5, 1, 0, 2, 3, 4 in level order) by 2,
      // and level 6 boosts every base.
      result = level == 0 ? (targetBase == 5 ? 2 : 0) : (level == 1 ? (targetBase == 1 ? 2 : 0) : (level == 2 ? (targetBase == 0 ? 2 : 0) : (level == 3 ? (targetBase == 2 ? 2 : 0) : (level == 4 ? (targetBase == 3 ? 2 : 0) : (level == 5 ? (targetBase == 4 ? 2 : 0) : (level == 6 ? 2 : 0))))));
      // The variant scales the bonus by variant + 1: a level 3 ring with variant 2, asked about
      // base 2, gives 2 * 3 = 6.
      result *= (variant == 1 ? 2 : (variant == 2 ? 3 : (variant == 3 ? 4 : (variant == 4 ? 5 : 1))));
    } else {
      // For other items only base 5 has a value, taken from getFlatBonus.
      result = targetBase == 5 ? getFlatBonus(itemCode) : 0;
    }
    return result;
  }

  public static int getMaxManaBonus(int itemCode, int colour) {
    int kind = getKind(itemCode);
    int level = getLevel(itemCode);
    int variant = getVariant(itemCode);
    int result = 0;
    if (74 == kind) {
      // Level 0 gives nothing; levels 1 to 5 give 4 to one colour (1, 0, 2, 3, 4 in order), and
      // level 6 gives 2 to each of colours 0 to 4.
      result = level == 1 ? (colour == 1 ? 4 : 0) : (level == 2 ? (colour == 0 ? 4 : 0) : (level == 3 ? (colour == 2 ? 4 : 0) : (level == 4 ? (colour == 3 ? 4 : 0) : (level == 5 ? (colour == 4 ? 4 : 0) : (level == 6 ? (colour == 0 || colour == 1 || colour == 2 || colour == 3 || colour == 4 ? 2 : 0) : 0)))));
      result *= (variant == 1 ? 2 : (variant == 2 ? 3 : (variant == 3 ? 4 : (variant == 4 ? 5 : 1))));
    } else {
      result = 0;
    }
    return result;
  }

  public static int getStatBonus(int itemCode, int stat) {
    int kind = getKind(itemCode);
    int level = getLevel(itemCode);
    int variant = getVariant(itemCode);
    int result = 0;
    if (76 == kind) {
      // Level 6 gives 1 for any stat index, including 5 and above; getDescription only asks for
      // indexes 0 to 4.
      result = level == 1 ? (stat == 1 ? 2 : 0) : (level == 2 ? (stat == 0 ? 2 : 0) : (level == 3 ? (stat == 2 ? 2 : 0) : (level == 4 ? (stat == 3 ? 2 : 0) : (level == 5 ? (stat == 4 ? 2 : 0) : (level == 6 ? 1 : 0)))));
      result *= (variant == 1 ? 2 : (variant == 2 ? 3 : (variant == 3 ? 4 : (variant == 4 ? 5 : 1))));
    } else {
      result = 0;
    }
    return result;
  }

  public static int getMaterialIcon(int itemCode) {
    // Indexed by material number 0 to 9.
    return materialIcons[itemCode];
  }

  public static int getTrophyIcon(int itemCode) {
    return 83;
  }

  public static boolean canUse(int side, int itemCode) {
    if (itemCode == -1) {
      return false;
    }
    // Any effect code 11, 16 or 17 in one of the side's effect slots blocks use regardless of
    // ammo.
    for (int i = 0; i < BattleController.MAX_EFFECT_SLOTS; i++) {
      switch (BattleController.effectCodes[side][i]) {
        case 11:
        case 16:
        case 17:
          return false;
        default:
          break;
      }
    }
    // Otherwise the side needs at least the item's action cost in ammo.
    return BattleController.ammo[side] >= getValueWithBase(itemCode, 0);
  }

  public static int getPanelKind(int itemCode) {
    // Returns a frame on sprite sheet 12, chosen by category for normal items and by weapon kind
    // inside category 0.
    if (itemCode < 10000) {
      int k = getKind(itemCode);
      if (getCategory(k) == 1) return 19;
      if (getCategory(k) == 3) return 20;
      if (getCategory(k) == 4) return 21;
      if (getCategory(k) == 6 || getCategory(k) == 7 || getCategory(k) == 8) return 22;
      if (getCategory(k) == 2) return 23;
      if (getCategory(k) == 9 || getCategory(k) == 10 || getCategory(k) == 11 || getCategory(k) == 12) return 25;
      if (getCategory(k) == 13) return 63;
      if (getCategory(k) == 0) {
        if (k == 5 || k == 18 || k == 25) return 37;
        if (k == 10) return 32;
        if (k == 7 || k == 28) return 31;
        if (k == 12 || k == 20 || k == 21 || k == 27) return 34;
        if (k == 0 || k == 2 || k == 11 || k == 15) return 27;
        if (k == 3) return 28;
        return 30;
      }
      return 0;
    }
    // Listed special codes get their own frame; any other special uses 28.
    if (itemCode == 10000 || itemCode == 10004 || itemCode == 10006 || itemCode == 10012 || itemCode == 10015 || itemCode == 10018 || itemCode == 10019 || itemCode == 10021 || itemCode == 10024) return 29;
    if (itemCode == 10007) return 33;
    if (itemCode == 10026 || itemCode == 10014) return 38;
    if (itemCode == 10002) return 39;
    return 28;
  }

  public static String getName(int itemCode) {
    // Special names are text ids 821 onward, one per special code.
    if (isSpecial(itemCode)) return TextUtil.getString(821 + itemCode - 10000);
    int k = getKind(itemCode); int l = getLevel(itemCode); int v = getVariant(itemCode);
    String baseName = "" + TextUtil.getString(583 + k);
    // Each later prefix goes in front, so the variant word ends up before the level word: kind 12,
    // level 3, variant 2 reads text 185, text 190, then text 595.
    if (l > 0) baseName = TextUtil.getString(188 + l - 1) + " " + baseName;
    if (v > 0) baseName = TextUtil.getString(184 + (v - 1)) + " " + baseName;
    return baseName;
  }

  public static boolean trySpend(int itemCode, boolean dryRun) {
    int variant = getVariant(itemCode); int kind = getKind(itemCode);
    // Variant 4 is the top variant and cannot be forged further.
    if (variant == 4) return false;
    int[] needed = new int[10]; int total = 0;
    for (int i = 0; i < 10; i++) {
      // Materials 7 to 9 need five times the base amount; at variant 1 the factor is
      // forgeLevelFactors[2] = 2, so a base need of 3 for material 0 becomes 6, and 1 for material
      // 8 becomes 2 * 5 * 1 = 10.
      needed[i] = forgeLevelFactors[variant + 1] * (i > 6 ? 5 : 1) * forgeMaterials[kind][i];
      // Every material and the gold are checked before anything is taken, so a failed check leaves
      // the stores unchanged.
      if (needed[i] > GameState.materials[i]) return false;
      total += needed[i];
    }
    // Gold costs 100 per unit of material needed; with dryRun true only the checks run.
    if (total * 100 > GameState.gold[GameState.currentSlot]) return false;
    if (!dryRun) {
      GameState.gold[GameState.currentSlot] -= total * 100;
      for (int j = 0; j < 10; j++) GameState.materials[j] -= needed[j];
    }
    return true;
  }

  public static int pickItem(int baseId, int filter, int ownerId, int ownerLevel, int tierMode, int levelId, int variantId) {
    // A filter of -1 skips the owner and level checks when a random kind is drawn.
    boolean virtual = filter == -1;
    // A variant of 9 means roll one: tierMode 0 draws from variantWeights, any other mode from
    // tierDiscount, over tiers 0 up to the tier found.
    if (variantId == 9) {
      int tier = 4;
      // Owner level 6 stops at threshold 11 (index 2), giving tier 1; level 24 or above keeps tier
      // 4.
      for (int i = 0; i < 5; i++) if (variantThresholds[i] > ownerLevel) { tier = i - 1; break; }
      variantId = (tierMode == 0) ? pickWeighted(tier, 0) : pickWeighted(tier, 1);
    }
    // A level of 9 means roll one uniformly from 0 up to the highest level the owner level allows.
    if (levelId == 9) {
      int maxLevel = 6;
      for (int j = 0; j < 7; j++) if (levelThresholds[j] > ownerLevel) { maxLevel = j - 1; break; }
      levelId = ((GameCanvas.random.nextInt()&0x7fffffff) % (maxLevel - 0 + 1) + 0);
    }
    // A kind of -1 draws from all kinds 0 to 76; codes 80 to 86 each narrow the draw to one kind
    // range, such as 85 for the off-hands 33 to 37.
    if (baseId == -1 || (baseId >= 80 && baseId <= 86)) {
      int lo = 0, hi = 76;
      switch (baseId) {
        case 80: lo = 0; hi = 32; break;
        case 81: lo = 54; hi = 61; break;
        case 82: lo = 68; hi = 73; break;
        case 83: lo = 62; hi = 67; break;
        case 84: lo = 74; hi = 76; break;
        case 85: lo = 33; hi = 37; break;
        case 86: lo = 38; hi = 53; break;
      }
      int candidate = ((GameCanvas.random.nextInt()&0x7fffffff) % (hi - lo + 1) + lo);
      int start = candidate;
      if (virtual) return encode(candidate, levelId, variantId);
      // Walks forward from the random start and wraps at hi, so each kind in the range is checked
      // at most once; a kind fits if the owner level is inside its bounds and it is unowned or
      // owned by ownerId.
      do {
        if (ownerLevel >= minLevels[candidate] && ownerLevel <= maxLevels[candidate] && (owners[candidate] == -1 || ownerId == owners[candidate])) return encode(candidate, levelId, variantId);
        candidate++;
        if (candidate > hi) candidate = lo;
      } while (candidate != start);
      // No kind in the range fits the owner.
      return -1;
    }
    return encode(baseId, levelId, variantId);
  }
  /**
   * Draws over all ten material weights, which total 247, so material 0 comes up 64 times in 247
   * and material 6 once.
   */
  public static int randomMaterial() { return pickWeighted(9, 2); }
  /**
   * Draws an owner level within 2 of the given level, clamped to 1 at the low end and 50 at the
   * high end: level 10 gives 8 to 12, level 2 gives 1 to 4. It then picks any kind with a random
   * level and variant, without owner checks.
   */
  public static int randomItem(int level) { return pickItem(-1, -1, -1, (level > 3 ? (level - 2 + 0) : (1 + 0)) + ((GameCanvas.random.nextInt()&0x7fffffff) % ((level < 48 ? (level + 2) : 50) - (level > 3 ? (level - 2) : 1) + 1)), 0, 9, 9); }

  /**
   * Adds the action cost to a caller-supplied extra; canUse passes 0.
   */
  public static int getValueWithBase(int itemCode, int extra) { return extra + getActionCost(itemCode); }

  public static short[] getNameChars(int itemCode) {
    return TextUtil.toChars(getName(itemCode));
  }

  public static void useItem(int itemCode) {
    // Sets the shared crit flag and runs applyEffect first, so potions and specials take effect
    // before the attack or off-hand handling below.
    int damage = 0;
    int effectAmount = 0;
    int duration = 0;
    BattleController.criticalHit = false;
    applyEffect(itemCode);
    if (isAttack(itemCode)) {
      int baseDamage = getBaseDamage(itemCode);
      damage = baseDamage + BattleController.attackBonus(BattleController.currentSide, baseDamage);
      BattleController.criticalHit = rollAttackCrit(BattleController.currentSide);
    } else if (isOffHand(itemCode)) {
      effectAmount = getOffHandAmount(itemCode);
      duration = getDuration(itemCode);
      BattleController.criticalHit = rollSpellCrit(BattleController.currentSide);
    }
    // A crit doubles both the damage and the off-hand amount, before the popups show them.
    if (BattleController.criticalHit) {
      damage *= 2;
      effectAmount *= 2;
    }
    BattleController.showItemUsePopups(BattleController.currentSide, itemCode, damage, BattleController.criticalHit);
    BattleController.updateDisplay();
    BattleController.onItemUsed(itemCode);
    // Damage is dealt to the current target only after the popups and onItemUsed have run.
    if (isAttack(itemCode)) {
      BattleController.addDamage(BattleController.currentTarget, damage, false);
      BattleController.onDamageDealt(damage);
      BattleController.applyItemHit(BattleController.currentSide, itemCode, damage);
    } else if (isOffHand(itemCode)) {
      // Off-hands add effect type 6 to the user for twice the item's duration, with attributes 0
      // and the amount.
      int idx = BattleController.addEffect(BattleController.currentSide, 6, duration * 2, getNameChars(itemCode));
      BattleController.addEffectAttribute(BattleController.currentSide, idx, 0);
      BattleController.addEffectAttribute(BattleController.currentSide, idx, effectAmount);
    }
  }

  public static boolean rollAttackCrit(int unit) {
    // Rolls 0 to 99 and crits when the roll is at most the morale, so morale 0 still crits one
    // time in 100 and morale 99 always crits.
    return 0 + (GameCanvas.random.nextInt()&0x7fffffff) % 100 <= GameState.getMorale(unit);
  }

  public static boolean rollSpellCrit(int unit) {
    // Same roll against intelligence, used for off-hand items.
    return 0 + (GameCanvas.random.nextInt()&0x7fffffff) % 100 <= GameState.getIntelligence(unit);
  }

  public static short[] truncateChars(short[] chars, int maxWidth) {
    // When the text is too wide, characters are dropped from the end until the prefix fits in
    // maxWidth less the width of "...", and the ellipsis is then appended; text that fits is
    // returned unchanged.
    int length = chars.length;
    int limit = maxWidth - TextUtil.stringWidth("...");
    short[] result = chars;
    if (TextUtil.charsWidth(chars) > maxWidth) {
      do {
        length--;
      } while (TextUtil.rangeWidth(chars, 0, length) > limit);
      result = TextUtil.toChars(TextUtil.toText(chars).substring(0, length) + "...");
    }
    return result;
  }

  public static String truncateText(String text, int maxWidth) {
    short[] chars = TextUtil.toChars(text);
    int length = chars.length;
    // Works the same way as truncateChars but takes and returns a String.
    int limit = maxWidth - TextUtil.stringWidth("...");
    if (TextUtil.charsWidth(chars) > maxWidth) {
      do {
        length--;
      } while (TextUtil.rangeWidth(chars, 0, length) > limit);
      text = TextUtil.toText(chars).substring(0, length) + "...";
    }
    return text;
  }

  public static void drawItemInfo(Graphics graphics, int itemCode, int x, int y, int width, boolean isMaterial, boolean compact, boolean showPrice, boolean isTrophy) {
    TextUtil.setFont(0);
    TextUtil.setColor(0);
    int statCount = 1;
    int iconFrame = 0;
    int amount = 0;
    int statsWidth = 0;
    int rowX = x;
    int[] iconOrder = {0, 2, 3, 1, 4};
    Sprite icons = GameCanvas.sprites[26];
    // Width of frame 16 plus the absolute x offset of frame 9, used as the indent for icon-led
    // columns.
    int iconOffset = GameCanvas.sprites[26].frameWidth(16) + (GameCanvas.sprites[26].frameOffsetX(9) > 0 ? GameCanvas.sprites[26].frameOffsetX(9) : -GameCanvas.sprites[26].frameOffsetX(9));
    int iconHeight = (GameCanvas.sprites[26].frameHeight(9) >= GameCanvas.sprites[26].frameHeight(27) ? GameCanvas.sprites[26].frameHeight(9) : GameCanvas.sprites[26].frameHeight(27)) - GameCanvas.sprites[26].frameOffsetY(9);
    int panelIconHeight = GameCanvas.sprites[12].frameHeight(getPanelKind(itemCode));
    int slotWidth = GameCanvas.sprites[26].frameWidth(36);
    // Row height is the larger of the text line and the stat icon, plus 2 pixels.
    int rowHeight = (TextUtil.lineHeight >= iconHeight ? TextUtil.lineHeight : iconHeight) + 2;
    int lineY = y;
    if (!compact) {
      short[] title = isMaterial ? TextUtil.getTextShorts(809 + itemCode) : TextUtil.toChars(getName(itemCode));
      if (isTrophy) {
        title = TextUtil.getTextShorts(765 + itemCode);
      }
      // The title panel is sized to the wrapped title lines plus 10 pixels of padding; lineY then
      // moves below it with 5 more pixels.
      PagedList.drawPanel(graphics, 2, x, lineY, width, TextUtil.lineHeight * TextUtil.countLines(title, width - 10) + 10, 6703947, 12, true, title, 3);
      lineY += TextUtil.lineHeight * TextUtil.countLines(title, width - 10) + 5 + 10;
      int icon = isMaterial ? getMaterialIcon(itemCode) : getPanelKind(itemCode);
      if (isTrophy) {
        icon = getTrophyIcon(itemCode);
      }
      x += 5;
      int iconY = lineY - 1;
      if (!isMaterial) {
        // Centres the panel icon against the type line plus the price row, or against the type
        // line alone when no price is shown.
        iconY = lineY + (TextUtil.lineHeight + (showPrice && !isTrophy ? rowHeight : rowHeight - TextUtil.lineHeight) - panelIconHeight - 5) / 2;
      }
      GameCanvas.drawIconAt(graphics, icon, x + 2, iconY);
      x -= 5;
    }
    if (!isMaterial && !isTrophy) {
      // The number of stat columns (cost, amount, duration): weapons show cost and damage,
      // off-hands and duration potions show all three, armour shows only the amount, and rings
      // show none and use a description instead.
      switch (getCategoryId(itemCode)) {
        case 0: statCount = 2; break;
        case 1: statCount = 1; break;
        case 2: statCount = 3; break;
        case 3: statCount = 2; break;
        case 4: statCount = 2; break;
        case 5: statCount = 3; break;
        case 7: statCount = 3; break;
        case 8: statCount = 0; break;
        default: break;
      }
      iconFrame = getIconFrame(itemCode, !compact);
      if (statCount > 0) {
        amount = getAmount(itemCode);
        if (statCount > 1) {
          // statsWidth adds up the widths of the numbers to be drawn, which the compact layout
          // uses to centre the row.
          statsWidth += TextUtil.stringWidth("" + getActionCost(itemCode));
        }
        statsWidth += TextUtil.stringWidth("" + amount);
        if (statCount > 2) {
          statsWidth += TextUtil.stringWidth("" + getDuration(itemCode));
        }
      }
    }
    // Shop mode (filterMode 2) shows the full value and other modes show the refund; materials
    // show their own price.
    int price = isMaterial ? getMaterialPrice(itemCode) : filterMode == 2 ? computeValue(itemCode) : computeRefund(itemCode);
    int columnWidth;
    if (compact) {
      // Width left after the gaps, slot icons, numbers and price text; because >> binds looser
      // than -, the whole difference is halved and used as a left margin that centres the row.
      columnWidth = width - (statCount * 2 - 1 - (showPrice ? 0 : 2)) * 2 - slotWidth * (showPrice ? statCount + 1 : statCount) - statsWidth
          - (showPrice ? TextUtil.stringWidth("" + price) : 0) >> 1;
      rowX += columnWidth;
      // Pushes the text down when the compact slot icon is taller than a text line.
      lineY += (TextUtil.lineHeight >= GameCanvas.sprites[26].frameHeight(36) ? TextUtil.lineHeight : GameCanvas.sprites[26].frameHeight(36)) - TextUtil.lineHeight;
    } else {
      columnWidth = width / (statCount + 1);
    }
    if (!isMaterial && !isTrophy && !compact) {
      x += 5;
      int owner = getOwner(itemCode);
      String typeName = TextUtil.getString(getSlotNameId(itemCode));
      // On short screens the owner name is appended to the type line; on tall screens it gets its
      // own line further down.
      if (GameCanvas.screenHeight < GameCanvas.tallHeight && showPrice) {
        typeName = typeName + (!isMaterial && !isTrophy && owner != -1 ? " (" + TextUtil.getString(366 + owner) + ")" : "");
      }
      TextUtil.drawText(graphics, TextUtil.toChars(typeName), x + 2 + iconOffset + 2 + 5, lineY, 20);
      x -= 5;
      lineY += TextUtil.lineHeight;
    }
    if (showPrice && !isTrophy) {
      int frame = compact ? 39 : 17;
      x += 5;
      // Compact mode right-aligns the icon in its slot and sits it on the text baseline; full mode
      // places it after the panel icon.
      icons.drawFrame(graphics, frame, compact ? rowX + slotWidth - icons.frameWidth(frame) : x + 2 + iconOffset + 2 + 5, lineY + (compact ? TextUtil.baseline() - icons.frameHeight(frame) : 0), 0);
      int textX = rowX + (slotWidth + 2);
      TextUtil.drawText(graphics, TextUtil.toChars("" + price), compact ? textX : x + 6 + 2 * iconOffset + 5, lineY, 20);
      // rowX moves past the price so the next compact stat starts after it.
      rowX = textX + (TextUtil.stringWidth("" + price) + 2);
      x -= 5;
    }
    // 801 stays the header for weapons and specials; ring items get 806, which is drawn later and
    // only when a description exists.
    int headerId = 801;
    if (!compact && !isTrophy) {
      lineY += showPrice && !isTrophy ? rowHeight : rowHeight - TextUtil.lineHeight;
      switch (getCategory(getKind(itemCode))) {
        case 1:
        case 3:
        case 4:
          headerId = 803;
          break;
        case 2:
          headerId = 807;
          break;
        case 6:
        case 7:
        case 8:
          headerId = 806;
          break;
        case 10:
        case 11:
        case 12:
          headerId = 804;
          break;
        case 13:
          headerId = 802;
          break;
        default:
          break;
      }
      if (isMaterial) {
        headerId = 808;
      }
      if (headerId != 806) {
        lineY = GameCanvas.drawTextBlock(graphics, x, lineY, width, TextUtil.countLines(headerId, width) * TextUtil.lineHeight, headerId, 17);
      }
    }
    if (!isMaterial && !isTrophy) {
      if (statCount > 0) {
        int column = 1;
        if (statCount > 1) {
          int frame = compact ? 34 : 9;
          // Full mode lays out stats in evenly spaced columns; compact mode chains them left to
          // right from rowX.
          icons.drawFrame(graphics, frame, compact ? rowX + slotWidth - icons.frameWidth(frame) : x + column * columnWidth - iconOffset,
              lineY + (compact ? TextUtil.baseline() - icons.frameHeight(frame) : 0), 0);
          int textX = rowX + (slotWidth + 2);
          TextUtil.drawText(graphics, TextUtil.toChars("" + getActionCost(itemCode)), compact ? textX : x + column * columnWidth + 2, lineY, 20);
          rowX = textX + (TextUtil.stringWidth("" + getActionCost(itemCode)) + 2);
          column++;
        }
        // Category ids 4 and 7 take their large amount icon from sheet 2, with a frame that
        // depends on the kind.
        Sprite amountIcons = GameCanvas.sprites[getIconSheet(itemCode, !compact)];
        amountIcons.drawFrame(graphics, iconFrame, compact ? rowX + slotWidth - amountIcons.frameWidth(iconFrame) : x + column * columnWidth - iconOffset,
            lineY + (compact ? TextUtil.baseline() - amountIcons.frameHeight(iconFrame) : 0), 0);
        int textX = rowX + (slotWidth + 2);
        TextUtil.drawText(graphics, TextUtil.toChars("" + amount), compact ? textX : x + column * columnWidth + 2, lineY, 20);
        int nextX = textX + (TextUtil.stringWidth("" + amount) + 2);
        column++;
        if (statCount > 2) {
          int frame = compact ? 35 : 16;
          icons.drawFrame(graphics, frame, compact ? nextX + slotWidth - icons.frameWidth(frame) : x + column * columnWidth - iconOffset,
              lineY + (compact ? TextUtil.baseline() - icons.frameHeight(frame) : 0), 0);
          TextUtil.drawText(graphics, TextUtil.toChars("" + getDuration(itemCode)), compact ? nextX + (slotWidth + 2) : x + column * columnWidth + 2, lineY, 20);
        }
        lineY += rowHeight;
      } else if (!compact) {
        // Items with no stat columns (rings) show their bonus description instead.
        String description = getDescription(itemCode);
        short[] chars = TextUtil.toChars(description);
        if (headerId == 806 && !description.equals("")) {
          lineY = GameCanvas.drawTextBlock(graphics, x, lineY, width, TextUtil.countLines(headerId, width) * TextUtil.lineHeight, headerId, 17);
          lineY += 2;
        }
        TextUtil.drawWrapped(graphics, chars, x, lineY, width, TextUtil.lineHeight * TextUtil.countLines(chars, width), 0, 20);
        lineY += TextUtil.lineHeight * TextUtil.countLines(chars, width);
      }
      if (!compact) {
        // getStatusText has to run before hasMessage is read, since it resets and sets that flag.
        short[] status = TextUtil.toChars(getStatusText(itemCode));
        if (hasMessage) {
          int boxY = GameCanvas.drawTextBlock(graphics, x, lineY, width, TextUtil.countLines(805, width) * TextUtil.lineHeight, 805, 17);
          if (isSpecial(itemCode)) {
            // The text box is opened only while ItemEffects.hintShown is false, and the flag is
            // then set, so later redraws only draw the box already opened.
            if (!ItemEffects.hintShown) {
              GameCanvas.openTextBox(x, boxY, width, GameCanvas.screenHeight - 26 - boxY, itemCode - 10000 + 737, 20);
              ItemEffects.hintShown = true;
            }
          } else if (!ItemEffects.hintShown) {
            GameCanvas.openTextBoxChars(x, boxY, width, GameCanvas.screenHeight - 26 - boxY - (getOwner(itemCode) != -1 && GameCanvas.screenHeight >= GameCanvas.tallHeight ? TextUtil.lineHeight : 0), status, 20);
            ItemEffects.hintShown = true;
          }
          GameCanvas.drawTextBox(graphics);
          // The box reaches down to 26 pixels above the screen bottom, leaving one more line free
          // for the owner name on tall screens.
          lineY = boxY + (GameCanvas.screenHeight - 26 - boxY - (getOwner(itemCode) != -1 && GameCanvas.screenHeight >= GameCanvas.tallHeight ? TextUtil.lineHeight : 0));
        }
      }
    }
    if (!compact) {
      int owner = getOwner(itemCode);
      if (!isMaterial && !isTrophy && owner != -1 && GameCanvas.screenHeight >= GameCanvas.tallHeight && showPrice) {
        // Owner name line, centred, for tall screens only.
        TextUtil.drawText(graphics, TextUtil.getTextShorts(366 + owner), x + (width >> 1), lineY, 17);
        lineY += TextUtil.lineHeight;
      }
      if (isTrophy) {
        lineY += rowHeight;
      }
      if (isMaterial || isTrophy) {
        // Materials read their description from text 352 onward and trophies from 783 onward.
        short[] text = isMaterial ? TextUtil.getTextShorts(352 + itemCode) : TextUtil.getTextShorts(783 + itemCode);
        TextUtil.drawWrapped(graphics, text, x, lineY, width, TextUtil.lineHeight * TextUtil.countLines(text, width - 10), 0, 20);
      }
    }
  }

  public static String getStatusText(int itemCode) {
    String text = "";
    // hasMessage starts false on every call and is set only when some text is produced.
    hasMessage = false;
    if (isSpecial(itemCode)) {
      // Special status texts start at id 737, one per special code.
      String name = new String(text + TextUtil.getString(737 + (itemCode - 10000)));
      if (name.length() > 0) {
        hasMessage = true;
        return name;
      }
      return name;
    }
    int kind = getKind(itemCode);
    int amount = 0;
    // These five weapon kinds return at once with the flat bonus text when the bonus is positive.
    if (kind == 5 || kind == 10 || kind == 18 || kind == 25 || kind == 28) {
      amount = getFlatBonus(itemCode);
      if (amount > 0) {
        TextUtil.setParam(12, amount + "");
        text = new String(text + TextUtil.getString(372));
        hasMessage = true;
        return text;
      }
    }
    // Kinds 51 to 53 and 46 to 50 fill parameters 12 and 13 with amount and turns for their texts,
    // then clear amount so the level text below starts from zero.
    if (kind == 51 || kind == 52 || kind == 53) {
      amount = getAmount(itemCode);
      int turns = getDuration(itemCode);
      if (amount > 0) {
        TextUtil.setParam(12, amount + "");
        TextUtil.setParam(13, turns + "");
        text = new String(text + TextUtil.getString(504) + "");
        hasMessage = true;
        amount = 0;
      }
    }
    if (kind == 46 || kind == 47 || kind == 48 || kind == 49 || kind == 50) {
      amount = getAmount(itemCode);
      int turns = getDuration(itemCode);
      if (amount > 0) {
        TextUtil.setParam(12, amount + "");
        TextUtil.setParam(13, turns + "");
        text = new String(text + TextUtil.getString(505) + "");
        hasMessage = true;
        amount = 0;
      }
    }
    int level = getLevel(itemCode);
    int variant = getVariant(itemCode);
    // Same level and variant amounts as getEnchantBonus: levels 3 to 5 give 1, 1 and 2 for
    // variants 2, 3 and 4.
    if (level == 1 || level == 2) {
      amount = variant == 2 ? 2 : (variant == 3 ? 5 : (variant == 4 ? 10 : amount));
    } else if (level == 3 || level == 4 || level == 5) {
      amount = variant == 2 ? 1 : (variant == 3 ? 2 : (variant == 4 ? 4 : amount));
      // Levels 3 to 5 continue into the level 6 amounts
      amount = variant == 3 ? 1 : (variant == 4 ? 2 : amount);
    } else if (level == 6) {
      amount = variant == 3 ? 1 : (variant == 4 ? 2 : amount);
    }
    if (amount != 0) {
      hasMessage = true;
      TextUtil.setParam(12, amount + "");
      int textId = 0;
      // Level 1 to 6 pick texts 373 to 378, appended to any potion text already built.
      if (level == 1) textId = 373;
      else if (level == 2) textId = 374;
      else if (level == 3) textId = 375;
      else if (level == 4) textId = 376;
      else if (level == 5) textId = 377;
      else if (level == 6) textId = 378;
      text += TextUtil.getString(textId);
    }
    return text;
  }

  public static String getDescription(int itemCode) {
    String description = "";
    // Resets this class's hintShown flag.
    hintShown = false;
    // Indexes 0 to 5 are tried for each ring kind, and each non-zero bonus is joined with ", ".
    for (int i = 0; i < 6; i++) {
      if (isStartRing(itemCode)) {
        int startBonus = getStartBonus(itemCode, i);
        if (startBonus != 0) {
          String separator = (description.length() > 0 ? ", " : "");
          description = new String(description + separator);
          // Index 5 of a start ring uses the same text as the flat bonus; indexes 0 to 4 name a
          // mana colour.
          if (i == 5) {
            TextUtil.setParam(12, startBonus + "");
            description = new String(description + TextUtil.getString(372));
          } else {
            TextUtil.setParam(12, startBonus + "");
            TextUtil.setParam(13, TextUtil.getString(getManaNameId(i)));
            description = new String(description + TextUtil.getString(371));
          }
        }
      } else if (isMaxManaRing(itemCode)) {
        int manaBonus = getMaxManaBonus(itemCode, i);
        if (manaBonus != 0) {
          String separator = (description.length() > 0 ? ", " : "");
          description = new String(description + separator);
          TextUtil.setParam(12, manaBonus + "");
          TextUtil.setParam(13, TextUtil.getString(getManaNameId(i)));
          description = new String(description + TextUtil.getString(370));
        }
      } else if (isStatRing(itemCode)) {
        int bonus = getStatBonus(itemCode, i);
        // Stat names are texts 162 to 166, so only indexes below 5 are listed.
        if (bonus != 0 && i < 5) {
          String separator = (description.length() > 0 ? ", +" : "+");
          description = new String(description + separator + bonus + " " + TextUtil.getString(162 + i));
        }
      }
    }
    return description;
  }

  public static int getIconFrame(int itemCode, boolean large) {
    int[] manaColours = {0, 2, 3, 1, 4};
    // Category id 4 (kinds 41-45) and 7 (kinds 46-50) shift the base frame by a reordered colour
    // index: kind 43 gives manaColours[2] = 3, frame 8 large or 30 small.
    switch (getCategoryId(itemCode)) {
      case 0:
      case 5:
        return large ? 7 : 33;
      case 1:
      case 2:
        return large ? 24 : 36;
      case 3:
        return large ? 37 : 38;
      case 4:
        return (large ? 5 : 27) + manaColours[getKind(itemCode) - 41];
      case 7:
        return (large ? 5 : 27) + manaColours[getKind(itemCode) - 46];
    }
    return large ? 7 : 33;
  }

  public static int getIconSheet(int itemCode, boolean large) {
    switch (getCategoryId(itemCode)) {
      case 4:
      case 7:
        return large ? 2 : 26;
    }
    return 26;
  }

  public static int getCategoryId(int itemCode) {
    // Any code of 10000 or more is treated as a weapon-style entry (id 0).
    int k = (itemCode < 10000) ? getKind(itemCode) : itemCode;
    if (k >= 10000) return 0;

    // Folds categories into display ids: armour 1, 3 and 4 become 1, rings 6 to 8 become 8, and
    // categories 10, 11, 12 and 13 become 3, 4, 7 and 5.
    switch (getCategory(k)) {
      case 0:  return 0;
      case 1:
      case 3:
      case 4:  return 1;
      case 2:  return 2;
      case 6:
      case 7:
      case 8:  return 8;
      case 10: return 3;
      case 11: return 4;
      case 12: return 7;
      case 13: return 5;
      default: return 6;
    }
  }

  public static int getAmount(int itemCode) {
    switch (getCategoryId(itemCode)) {
      // Weapon damage comes from GameState for whichever side shownSide names.
      case 0: return GameState.getItemDamage(itemCode, shownSide);
      case 1: return getArmour(itemCode);
      case 2: return getOffHandAmount(itemCode);
      case 3:
      case 4:
      case 5:
      case 7: return getSpecialAmount(itemCode);
      case 6:
      case 8: return 0;
    }
    return 0;
  }

  public static void applyEffect(int itemCode) {
    // Normal items switch on their kind and specials on their full code; codes with no case do
    // nothing.
    int k = (itemCode < 10000) ? getKind(itemCode) : itemCode;

    switch (k) {
      // Kinds 38 to 40 heal; kinds 41 to 45 adjust resources 0, 2, 3, 1 and 4 in that order, each
      // by the potion amount.
      case 38: case 39: case 40: {
        int amt = getSpecialAmount(itemCode);
        BattleController.heal(BattleController.currentSide, amt);
        break;
      }
      case 41: {
        int amt = getSpecialAmount(itemCode);
        BattleController.adjustResource(BattleController.currentSide, 0, amt);
        break;
      }
      case 42: {
        int amt = getSpecialAmount(itemCode);
        BattleController.adjustResource(BattleController.currentSide, 2, amt);
        break;
      }
      case 43: {
        int amt = getSpecialAmount(itemCode);
        BattleController.adjustResource(BattleController.currentSide, 3, amt);
        break;
      }
      case 44: {
        int amt = getSpecialAmount(itemCode);
        BattleController.adjustResource(BattleController.currentSide, 1, amt);
        break;
      }
      case 45: {
        int amt = getSpecialAmount(itemCode);
        BattleController.adjustResource(BattleController.currentSide, 4, amt);
        break;
      }
      // Kinds 46 to 50 each pass a different power of two (1, 4, 8, 2, 16) to applyChainEffect.
      case 46:
        applyChainEffect(itemCode, 1);
        break;
      case 47:
        applyChainEffect(itemCode, 4);
        break;
      case 48:
        applyChainEffect(itemCode, 8);
        break;
      case 49:
        applyChainEffect(itemCode, 2);
        break;
      case 50:
        applyChainEffect(itemCode, 16);
        break;
      case 51: case 52: case 53: {
        int amt = getSpecialAmount(itemCode);
        // Effects on the target last twice the duration plus one, so a duration of 4 gives 9.
        int duration = getDuration(itemCode) * 2 + 1;
        int idx = BattleController.addEffect(BattleController.currentTarget, 4, duration, getNameChars(itemCode));
        BattleController.addEffectAttribute(BattleController.currentTarget, idx, amt);
        BattleController.addEffectAttribute(BattleController.currentTarget, idx, 0);
        break;
      }
      case 10002: {
        BattleController.addEffect(BattleController.currentSide, 25, 8, getNameChars(itemCode));
        break;
      }
      case 10005: {
        // Deals 99 percent of the target's maximum hit points, rounded down: 250 gives 247.
        int damage = BattleController.maxHitPoints[BattleController.currentTarget] * 99 / 100;
        BattleController.addDamage(BattleController.currentTarget, damage, true);
        break;
      }
      case 10007: {
        int idx = BattleController.addEffect(BattleController.currentTarget, 4, 21, getNameChars(itemCode));
        BattleController.addEffectAttribute(BattleController.currentTarget, idx, 1);
        BattleController.addEffectAttribute(BattleController.currentTarget, idx, 0);
        break;
      }
      case 10014: {
        int amt = getSpecialAmount(itemCode);
        BattleController.addEffect(BattleController.currentTarget, 24, 1, getNameChars(itemCode));
        BattleController.addDamage(BattleController.currentTarget, amt, true);
        break;
      }
      case 10016: {
        int idx = BattleController.addEffect(BattleController.currentTarget, 4, 8, getNameChars(itemCode));
        BattleController.addEffectAttribute(BattleController.currentTarget, idx, 3);
        BattleController.addEffectAttribute(BattleController.currentTarget, idx, 0);
        break;
      }
      case 10020: {
        int idx = BattleController.addEffect(BattleController.currentTarget, 4, 6, getNameChars(itemCode));
        BattleController.addEffectAttribute(BattleController.currentTarget, idx, 1);
        BattleController.addEffectAttribute(BattleController.currentTarget, idx, 0);
        break;
      }
      case 10024: {
        int idx = BattleController.addEffect(BattleController.currentTarget, 4, 12, getNameChars(itemCode));
        BattleController.addEffectAttribute(BattleController.currentTarget, idx, 1);
        BattleController.addEffectAttribute(BattleController.currentTarget, idx, 0);
        break;
      }
      case 10025: {
        int idx = BattleController.addEffect(BattleController.currentTarget, 4, 6, getNameChars(itemCode));
        BattleController.addEffectAttribute(BattleController.currentTarget, idx, 2);
        BattleController.addEffectAttribute(BattleController.currentTarget, idx, 0);
        break;
      }
      case 10027: {
        int amt = getSpecialAmount(itemCode);
        BattleController.addDamage(BattleController.currentTarget, amt, true);
        break;
      }
    }
  }

  public static void applyChainEffect(int itemCode, int variant) {
    // Adds effect type 9 to the user with attributes 100, the potion amount and the flag given by
    // applyEffect, for twice the duration plus one.
    int amt = getSpecialAmount(itemCode);
    int duration = getDuration(itemCode) * 2 + 1;
    int idx = BattleController.addEffect(BattleController.currentSide, 9, duration, getNameChars(itemCode));
    BattleController.addEffectAttribute(BattleController.currentSide, idx, 100);
    BattleController.addEffectAttribute(BattleController.currentSide, idx, amt);
    BattleController.addEffectAttribute(BattleController.currentSide, idx, variant);
  }

  public static int pickWeighted(int maxIndex, int table) {
    // Sums the weights of indexes 0 to maxIndex, draws a number from 1 to that total, then
    // subtracts weights in order until the draw reaches zero or below.
    int total = 0;
    for (int i = 0; i <= maxIndex; i++) {
      switch (table) {
        case 0: total += variantWeights[i]; break;
        case 1: total += tierDiscount[i]; break;
        case 2: total += materialWeights[i]; break;
      }
    }
    int pick = 1 + ((GameCanvas.random.nextInt()&0x7fffffff) % (total - 1 + 1));
    // Table 0 with maxIndex 1 totals 3000; a draw of 2600 leaves 100 after index 0 and drops to
    // -400 at index 1, so 1 is returned.
    for (int i = 0; i <= maxIndex; i++) {
      switch (table) {
        case 0: pick -= variantWeights[i]; break;
        case 1: pick -= tierDiscount[i]; break;
        case 2: pick -= materialWeights[i]; break;
      }
      if (pick <= 0) return i;
    }
    return -1;
  }

  static void refreshList() {
    listCount = 0;
    listCodes = new byte[34];
    // Filter 6 walks the ten materials and filter 7 the tallies; other modes walk the inventory.
    byte loopCount = (filterMode == 0 && filterType == 6) ? 10 : GameState.inventoryCount;
    // Shop mode takes its count straight from the stock list and sets loopCount to -1 so the loop
    // is skipped.
    if (filterMode == 2) { listCount = stockCounts[currentList]; loopCount = -1; }
    if (filterMode == 0 && filterType == 7) loopCount = GameState.talliesCount;
    for (int i = 0; i < loopCount; i++) {
      if (filterMode == 3) { listCodes[listCount] = (byte)i; listCount++; }
      else if (filterMode == 0) {
        if (filterType != 6 && filterType != 7) {
          int slot = GameState.getItemEquipSlot(i);
          // Items in hand slots 50 and 51 appear under any hand filter, as well as their own.
          if (slot == filterType || ((slot == 50 || slot == 51) && isHandSlot(filterType))) {
            listCodes[listCount] = (byte)i; listCount++;
          }
        } else if (filterType == 6) {
          if (GameState.materials[i] > 0) { listCodes[listCount] = (byte)i; listCount++; }
        } else { listCodes[listCount] = (byte)GameState.tallies[i]; listCount++; }
      }
    }
  }

  public static int removeStockItem(int index, int list) {
    short val = stock[list][index];
    // With 10 items and 3 reserves, indexes 7 to 9 form the reserved tail, so taking one of them
    // drops the reserve count.
    if (index >= stockCounts[list] - slotReserves[list]) slotReserves[list]--;
    // Later items shift down one place, keeping the list packed in its original order.
    for (int i = index; i < stockCounts[list] - 1; i++) stock[list][i] = stock[list][i + 1];
    stockCounts[list]--;
    return val;
  }

  public static boolean addStockItem(int itemCode, int list) {
    // A full list (50 items) rejects the add and returns false.
    if (stockCounts[list] < 50) {
      stock[list][stockCounts[list]] = (short)itemCode;
      stockCounts[list]++;
      return true;
    }
    return false;
  }

  public static void loadCodes() {
    // Runs only once; later calls return while the table is set.
    if (codeTable != null) return;
    ResourceReader.open("ar", 38, TextUtil.arIndex);
    byte[] b = ResourceReader.readBlock(37);
    ResourceReader.close();
    int p = 0;
    // The block starts with two unsigned bytes, a row count and a column count, followed by four
    // big shorts per row: kind, level, variant and chance.
    short count = (short)(b[p++] & 255);
    short cols = (short)(b[p++] & 255);
    codeTable = new short[count][2];
    for (int j = 0; j < count; j++) {
      short baseId = ByteReader.readShort(b, p); p += 2;
      short levelId = ByteReader.readShort(b, p); p += 2;
      short variantId = ByteReader.readShort(b, p); p += 2;
      // Rule codes may use 9 for a random level or variant and 80 to 86 for a kind range:
      // encode(80, 9, 9) = 9980, which still fits in a short and decodes back to 80, 9, 9.
      codeTable[j][0] = (short)encode(baseId, levelId, variantId);
      codeTable[j][1] = ByteReader.readShort(b, p); p += 2;
    }
  }

  public static void restock(int list) {
    for (int i = 0; i < 50; i++) stock[list][i] = -1;
    stockCounts[list] = 0;
    int start = 0;
    // List 2 starts at row 14 + 15 = 29 and uses rows 29 to 45.
    for (int i = 0; i < list; i++) start += slotSizes[i];
    for (int j = start; j < start + slotSizes[list]; j++) {
      // Rolls 0 to 100 against the row's chance, so a chance of 100 succeeds 100 times in 101, and
      // 101 or more always succeeds.
      if (0 + (GameCanvas.random.nextInt()&0x7fffffff) % 101 < codeTable[j][1]) {
        addStockItem(pickStockItem(codeTable[j][0]), list);
      }
    }
    // Lists 1, 2, 4 and 5 also take a copy of the reserved tail of the list before them.
    if (list == 1 || list == 2 || list == 4 || list == 5) {
      start = stockCounts[list - 1] - slotReserves[list - 1];
      for (int j = 0; j < slotReserves[list - 1]; j++) {
        addStockItem(stock[list - 1][start + j], list);
      }
    }
  }

  public static void openStockList(int list) {
    shownSide = BattleController.SIDE_PLAYER;
    currentList = list;
    filterMode = 2;
    // A list is restocked only when it is empty, so stock persists between openings.
    if (stockCounts[list] == 0) restock(list);
    refreshList();
    GameCanvas.goTo(39);
  }

  public static int pickStockItem(int encodedCode) {
    int kind = getKind(encodedCode);
    int level = getLevel(encodedCode);
    int variant = getVariant(encodedCode);
    int heroLevel = GameState.levels[GameState.currentSlot];
    // Passing filter -1 makes pickItem skip the owner and level checks, while 9 and range codes in
    // the rule still roll against the hero's level.
    return pickItem(kind, -1, -1, heroLevel, 0, level, variant);
  }
}
