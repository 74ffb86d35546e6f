import javax.microedition.lcdui.Graphics;

class BattleController {
  public static int comboCount;
  public static int subState;
  public static int userSkill0;
  public static int stateTimer;
  public static boolean autoSkillSet;
  public static boolean paused;
  public static int turnCounter;
  public static boolean[][] blockedCells;
  public static int cols;
  public static int rows;
  public static int[][] grid;
  public static int cursorRow;
  public static int cursorCol;
  public static int currentTarget;
  public static int currentCol;
  public static int opponentCol;
  public static int gapX;
  public static int gapY;
  public static boolean dirty;
  public static int dirtyFlags;
  public static int cellWidth;
  public static int cellHeight;
  public static int lastKey;
  public static int levelSub;
  public static byte[][] neighborOffsets = new byte[][] {
      {       0,       0 },
      {       0,       1 },
      {       1,       1 },
      {       1,       0 },
      {       1,      -1 },
      {       0,      -1 },
      {      -1,      -1 },
      {      -1,       0 },
      {      -1,       1 },
    };
  public static int startX;
  public static int startY;
  public static int boardWidth;
  public static int boardHeight;
  public static int offsetX;
  public static int savedX;
  public static int savedY;
  public static Board board;
  public static int actionCounter;
  public static boolean critFlag;
  public static int[] effectCodes2 = {32770, 32771};
  public static int extraCount = 0;
  public static short[][] labelSprites;
  public static int[] bonusPlaces;
  public static int[] isLevelUP;
  public static int[][] curStats;
  public static int[][] maxHealth;
  public static int[] ammo;
  public static int[] unitIds;
  public static int[] defenseStat;
  public static int[][] skillTable;
  public static int[] pendingActions;
  public static int[][] costTable;
  public static int[] sideSlots;
  public static int[] sideLevels;
  public static int[][] effectCodes;
  public static short[][][] effectLabels;
  public static int[][] bonusTable3;

  // Bit 0 redraws the left panel, bit 1 the right one.
  public static void tick(Graphics g) {
    if ((dirtyFlags & 1) != 0) {
      drawSidePanel(g, 0, 0, 0,
          GameCanvas.width / 2,
          GameCanvas.height - 128 - 26 - 1 - 8 - 0);
      dirtyFlags &= ~1;
    }
    if ((dirtyFlags & 2) != 0) {
      drawSidePanel(g, 1, GameCanvas.width / 2, 0,
          GameCanvas.width / 2,
          GameCanvas.height - 128 - 26 - 1 - 8 - 0);
      dirtyFlags &= ~2;
    }
  }

  public static void drawSidePanel(Graphics g, int side, int panelX, int panelY,
      int panelW, int panelH) {
    drawCard(g, side, side == currentCol);
    g.setClip(panelX, panelY, panelW, panelH);
    Resources.setFont(0);
    Resources.setFontColor(0);
    if (side == 0) {
      GameCanvas.sprites[Player.spriteTable[Player.raceIds[Player.currentSlot]][Player.variantIds[Player.currentSlot]]]
          .drawFrame(g, 0, 35, 15, 0);
    } else {
      GameCanvas.sprites[Enemy.hpTable[lastKey]].drawFrame(g, 0, GameCanvas.width - 85, 15, 0);
    }
    if (side == currentCol) {
      Animator.startMove(g, currentCol == 0 ? 4 : 5,
          panelX, panelY, panelW,
          GameCanvas.height < GameCanvas.width
              ? panelH
              : panelH - 12, 1380365, 15, false,
          Resources.getText(154), 1);
    }
    int midX = side == 0 ? 1 : 1 + GameCanvas.width / 2;
    int nameY = 0 + Resources.fontHeight + 5;
    Resources.setFont(1);
    Resources.setFontColor(0);
    int lineH = Resources.fontHeight;
    drawRatioLabel(g, bonusPlaces[side],
        isLevelUP[side], midX,
        nameY, panelW - 2, lineH);
    Resources.setFont(0);
    Resources.setFontColor(0);
    int x1 = side == 0 ? 0 : GameCanvas.width / 2;
    int textW = GameCanvas.width / 2 - 10;
    int textH = Resources.fontHeight;
    drawTextBlock(g, side,
        labelSprites[side], isLevelUP[side], x1,
        0, textW,
        textH);
    int iconH = 12;
    int iconW = 17;
    int x2 = side == 0 ? 0 : GameCanvas.width - 85;
    int upY = 85;
    Resources.setFont(1);
    for (int i = 0; i < 5; i++) {
      drawIconWithText(g, i, curStats[side][i], x2,
          upY, iconW, iconH);
      x2 += GameCanvas.height < GameCanvas.width ? 0 : iconW;
      upY += GameCanvas.height < GameCanvas.width ? iconH : 0;
    }
    Resources.setFont(0);
    Resources.setFontColor(0);
    int x3 = side == 0 ? 8 : GameCanvas.width - 8 - 16;
    int badgeY = 48;
    int w3 = 16;
    int h3 = 16;
    if (gapY > 0 && side == 0) {
      drawStatBadge(g, gapY - gapX + 1, 8, badgeY,
          w3, h3);
    }
    drawCenteredBadge(g, ammo[side], x3, 64, w3,
        h3);
    int x4 = side == 0 ? 0 + GameCanvas.width / 2 - 5 - 16
        : GameCanvas.width / 2 + 5;
    drawNumberBadge(g, getAttackBonus(side), x4, badgeY, w3, h3);
    drawIconNumber(g, getDefenseBonus(side), x4, 64, w3, h3);
    Resources.setFont(0);
    Resources.setFontColor(0);
  }

  public static void drawCard(Graphics g, int side, boolean active) {
    g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
    int x1 = side == 0 ? 0
        : GameCanvas.width / 2;
    int y1 = 0;
    int w1 = GameCanvas.width / 2;
    int h1 = GameCanvas.height - 128 - 26 - 1 - 8 - 0;
    g.setColor(active ? 93549 : 14135);
    g.fillRect(x1, y1, w1, h1);
  }

  public static void drawRatioLabel(Graphics g, int value, int max, int x, int y,
      int w, int h) {
    drawRatioLabelAligned(g, value, max, x, y, w, h, 3);
  }

  public static void drawRatioLabelAligned(Graphics g, int value, int max, int x, int y,
      int w, int h, int anchor) {
    Resources.drawText(g,
        Resources.toGlyphs(value
            + " / "
            + max),
        x + w / 2, y + h / 2, anchor);
  }

  public static void drawTextBlock(Graphics g, int side, short[] text, int charIdx,
      int x, int y, int w, int h) {
    drawTextBlockScaled(g, side, text, charIdx, x, y, w, h, 1);
  }

  public static void drawTextBlockScaled(Graphics g, int side, short[] text, int charIdx,
      int x, int y, int w, int h, int anchor) {
    Resources.drawTextBox(g, text, x, y, w,
        Resources.countLines(text, w) * Resources.fontHeight,
        0, anchor);
  }

  public static void drawNumberBadge(Graphics g, int value, int x, int y, int w,
      int h) {
    GameCanvas.sprites[24].drawFrame(g, 68,
        x + w / 2, y + h / 2, 0);
    Resources.setFont(1);
    Resources.drawText(g,
        Resources.toGlyphs(""
            + value),
        x + w / 2, y + h / 2, 3);
    Resources.setFont(0);
    Resources.setFontColor(0);
  }

  public static void drawIconNumber(Graphics g, int value, int x, int y, int w, int h) {
    GameCanvas.sprites[24].drawFrame(g, 69,
        x + w / 2, y + h / 2, 0);
    Resources.setFont(1);
    Resources.drawText(g,
        Resources.toGlyphs(""
            + value),
        x + w / 2, y + h / 2, 3);
    Resources.setFont(0);
    Resources.setFontColor(0);
  }

  public static void drawIconWithText(Graphics g, int index, int value, int x, int y,
      int w, int h) {
    int aniId = iconForSlot(index);
    GameCanvas.sprites[24].drawFrame(g, aniId, x, y, 0);
    short[] text = Resources.toGlyphs(""
        + value);
    int y3 = y + h / 2;
    Resources.drawText(g, text, x + w / 2, y3, 3);
  }

  public static void drawStatBadge(Graphics g, int value, int x, int y, int w, int h) {
    GameCanvas.sprites[24].drawFrame(g, 100,
        x + w / 2, y + h / 2, 0);
    Resources.setFont(1);
    Resources.drawText(g,
        Resources.toGlyphs(""
            + value),
        x + w / 2, y + h / 2, 3);
    Resources.setFont(0);
    Resources.setFontColor(0);
  }

  public static void drawTextOverlay(Graphics g, int value, int x, int y, int countX,
      int countY, int countW, int countH) {
    GameCanvas.sprites[24].drawFrame(g, 10, x, y, 0);
    Resources.setFont(1);
    Resources.drawText(g,
        Resources.toGlyphs(""
            + value),
        countX, countY, 3);
    Resources.setFont(0);
    Resources.setFontColor(0);
  }

  public static void drawCenteredBadge(Graphics g, int value, int x, int y, int w,
      int h) {
    drawTextOverlay(g, value, x, y, x + w / 2,
        y + h / 2, w, h);
  }

  public static void drawTopBanner(Graphics g, int textIdx) {
    int x = 0;
    int y = GameCanvas.height - 128 - 26 - 1
        + 32 + 5;
    int width = GameCanvas.width;
    int padding = 38;
    Resources.setFont(0);
    Resources.setFontColor(0);
    int lines = Resources.countLines(Resources.toGlyphs(Resources.glyphsToString(Resources.getText(3904
        + textIdx)).toUpperCase()), GameCanvas.width);
    int spacing = Resources.lineSpacing();
    int height = padding + ((lines - 1) * (Resources.fontHeight + spacing) - spacing);
    g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
    // Semi-transparent black backdrop
    GameCanvas.fillTranslucentRect(g, x, y, width, height, -1157627904);
  }

  public static void drawBottomBanner(Graphics g, int messageIdx) {
    int x = 0;
    int y = GameCanvas.height - 128 - 26 - 1
        + 16 + 5;
    int width = GameCanvas.width;
    Resources.setFont(0);
    Resources.setFontColor(0);
    int lineH = Resources.fontHeight;
    int lines = Resources.countLines(Resources.toGlyphs(Item.getName(messageIdx)
        .toUpperCase()), GameCanvas.width);
    Resources.setFont(0);
    Resources.setFontColor(0);
    int spacing = Resources.lineSpacing();
    int height = lines * (lineH + spacing) - spacing
        + Resources.fontHeight
        + (paused ? Resources.fontHeight : 0);
    g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
    GameCanvas.fillTranslucentRect(g, x, y, width, height, -1157627904);
  }

  public static int iconForSlot(int slot) {
    switch (slot) {
      case 0: {
        return 71;
      }
      case 1: {
        return 72;
      }
      case 2: {
        return 73;
      }
      case 3: {
        return 70;
      }
      case 4: {
        return 74;
      }
    }
    return 0;
  }

  public static void initMenu() {
    GameCanvas.clearMenus();
    GameCanvas.setMenuBounds(0,
        GameCanvas.height - 128 - 26 - 1 - 7,
        GameCanvas.width, 28);
    critFlag = false;
    GameCanvas.menuStyle = 3;
    GameCanvas.menuItemCount = 4;
    GameCanvas.menuItemIds = new int[GameCanvas.menuItemCount];
    GameCanvas.menuItemLabels = new String[GameCanvas.menuItemCount];
    GameCanvas.menuItemLabels[0] = Resources.getString(102);
    GameCanvas.menuItemIds[0] = 100;
    GameCanvas.menuItemLabels[1] = Resources.getString(198);
    GameCanvas.menuItemIds[1] = 101;
    GameCanvas.menuItemLabels[2] = Resources.getString(103);
    GameCanvas.menuItemIds[2] = 102;
    GameCanvas.menuItemLabels[3] = Resources.getString(104);
    GameCanvas.menuItemIds[3] = 103;
    GameCanvas.buildMenu();
    GameCanvas.menuCursor = 0;
    setupMenuItems(true);
  }

  public static void setupMenuItems(boolean localSide) {
    Item.spendLevel = localSide ? 0 : 1;
    int size = 0;
    Resources.setFont(0);
    Resources.setFontColor(0);
    GameCanvas.setMenuBounds(0,
        GameCanvas.height - 128 - 26 - 1 - 7
            + 28,
        GameCanvas.width, GameCanvas.height - 26 - (Resources.fontHeight + 8) - 2 - 5
            - (GameCanvas.height - 128 - 26
                - 1 - 7 + 28));
    GameCanvas.menuCount = 1;
    GameCanvas.menuStyle = 4;
    GameCanvas.menuRowHeight = 16;
    GameCanvas.menuItemIcons = new int[7];
    GameCanvas.menuItemValues = new int[7];
    GameCanvas.menuItemTypes = new int[7];
    GameCanvas.menuItemEnabled = new boolean[7];
    if (localSide) {
      GameCanvas.menuItemActions = new int[7];
    }
    GameCanvas.menuItemLabels = new String[7];
    int v1 = skillTable[localSide ? 0 : 1][3];
    if (v1 != -1) {
      GameCanvas.menuItemLabels[GameCanvas.menuItemCount] = Item.getName(v1);
      GameCanvas.menuItemIcons[GameCanvas.menuItemCount] = Item.getPanelKind(v1);
      GameCanvas.menuItemValues[GameCanvas.menuItemCount] = v1;
      GameCanvas.menuItemTypes[GameCanvas.menuItemCount] = 0;
      GameCanvas.menuItemEnabled[GameCanvas.menuItemCount] = Item.canBuild(localSide
          ? 0 : 1, v1);
      if (localSide) {
        GameCanvas.menuItemActions[GameCanvas.menuItemCount] = 104;
      }
      GameCanvas.menuItemCount++;
    }
    v1 = skillTable[localSide ? 0 : 1][2];
    if (v1 != -1) {
      GameCanvas.menuItemLabels[GameCanvas.menuItemCount] = Item.getName(v1);
      GameCanvas.menuItemIcons[GameCanvas.menuItemCount] = Item.getPanelKind(v1);
      GameCanvas.menuItemValues[GameCanvas.menuItemCount] = v1;
      GameCanvas.menuItemEnabled[GameCanvas.menuItemCount] = Item.canBuild(localSide
          ? 0 : 1, v1);
      GameCanvas.menuItemTypes[GameCanvas.menuItemCount] = 0;
      if (localSide) {
        GameCanvas.menuItemActions[GameCanvas.menuItemCount] = 104;
      }
      GameCanvas.menuItemCount++;
    }
    for (int i = 0; i < 5; i++) {
      v1 = costTable[localSide ? 0 : 1][i];
      if (v1 == -1) {
        continue;
      }
      GameCanvas.menuItemLabels[GameCanvas.menuItemCount] = Skill.getLabel(v1);
      GameCanvas.menuItemIcons[GameCanvas.menuItemCount] = Skill.getIconIndex(v1);
      GameCanvas.menuItemValues[GameCanvas.menuItemCount] = v1;
      GameCanvas.menuItemEnabled[GameCanvas.menuItemCount] = Skill.canPlace(localSide
          ? 0 : 1, v1);
      GameCanvas.menuItemTypes[GameCanvas.menuItemCount] = 1;
      if (localSide) {
        GameCanvas.menuItemActions[GameCanvas.menuItemCount] = 104;
      }
      GameCanvas.menuItemCount++;
    }
    Resources.setFont(0);
    Resources.setFontColor(0);
    GameCanvas.buildMenu();
    selectMenuItem(0, localSide);
    if (localSide) {
      refreshMenu();
    } else {
      GameCanvas.setSoftKeys(154, 136);
    }
  }

  public static void setupSideMenu(boolean localSide) {
    Item.spendLevel = localSide ? 0 : 1;
    Skill.activeState = -1;
    Item.selectedCell = -1;
    GameCanvas.setMenuBounds(0,
        GameCanvas.height - 128 - 26 - 1 - 7
            + 28,
        GameCanvas.width, GameCanvas.height - 26 - (Resources.fontHeight + 8) - 2 - 5
            - (GameCanvas.height - 128 - 26
                - 1 - 7 + 28));
    GameCanvas.menuCount = 1;
    GameCanvas.menuStyle = 4;
    GameCanvas.menuRowHeight = 16;
    GameCanvas.menuItemValues = new int[7];
    GameCanvas.menuItemTypes = new int[7];
    GameCanvas.menuItemEnabled = new boolean[7];
    int size = 0;
    GameCanvas.menuItemLabels = new String[10];
    for (int i = 0; i < 10; i++) {
      if (effectCodes[localSide ? 0 : 1][i]
          == 0) {
        continue;
      }
      GameCanvas.menuItemLabels[GameCanvas.menuItemCount] = Resources.glyphsToString(effectLabels[localSide
          ? 0 : 1][i]);
      GameCanvas.menuItemValues[GameCanvas.menuItemCount] = i;
      GameCanvas.menuItemTypes[GameCanvas.menuItemCount] = 2;
      GameCanvas.menuItemEnabled[GameCanvas.menuItemCount] = false;
      GameCanvas.menuItemCount++;
    }
    GameCanvas.buildMenu();
    selectMenuIndex(0, localSide);
    GameCanvas.setSoftKeys(154, 136);
  }

  public static void selectMenuItem(int index, boolean fromBottom) {
    Skill.activeState = -1;
    Item.selectedCell = -1;
    Item.scrollOffset = -1;
    switch (GameCanvas.menuItemTypes[index]) {
      case 0: {
        Item.selectedCell = GameCanvas.menuItemValues[index];
        break;
      }
      case 1: {
        Skill.activeState = GameCanvas.menuItemValues[index];
        break;
      }
    }
  }

  public static void selectMenuIndex(int index, boolean localSide) {
    Skill.activeState = -1;
    Item.selectedCell = -1;
    Item.scrollOffset = -1;
    int menuIdx = -1;
    for (int i = 0; i < 10; i++) {
      if (effectCodes[localSide ? 0 : 1][i]
          == 0) {
        continue;
      }
      menuIdx++;
      if (index == menuIdx) {
        Item.scrollOffset = i;
        break;
      }
    }
  }

  public static void handleInput() {
    if (GameCanvas.menuCount == 0) {
      initMenu();
      return;
    }
    GameCanvas.keyMask |= 0xffffffff;
    if (GameCanvas.keyPressed(8192L, 8192L)) {
      if (critFlag) {
        if (GameCanvas.menuCount > 1) {
          GameCanvas.menus[1].frozen = false;
        }
        critFlag = false;
        if (GameCanvas.menus[0].getSelected() == 0) {
          refreshMenu();
        } else {
          GameCanvas.setSoftKeys(154, 136);
        }
        return;
      }
      GameCanvas.clearMenus();
      comboCount = 3;
      dirty = true;
      return;
    }
    if (GameCanvas.menuCount > 1 && !critFlag) {
      if (GameCanvas.menus[1].update() == -3) {
        return;
      }
      if (GameCanvas.keyPressed(2L, 2L)) {
        critFlag = true;
        GameCanvas.setSoftKeys(154, 136);
        Skill.hintShown = false;
        GameCanvas.menus[1].frozen = true;
        return;
      }
    }
    if (critFlag) {
      if (Skill.hintShown) {
        GameCanvas.dismissHint();
      }
      return;
    }
    int temp = -1;
    GameCanvas.menus[0].update();
    if (GameCanvas.menuCount == 1) {
      return;
    }
    boolean forDiffId0 = GameCanvas.menus[0].getSelected() > 1 ? false : true;
    if (GameCanvas.menus[1].changed) {
      if (GameCanvas.menus[0].getSelected() == 0
          || GameCanvas.menus[0].getSelected() == 2) {
        selectMenuItem(GameCanvas.menus[1].getSelected(), forDiffId0);
      } else {
        selectMenuIndex(GameCanvas.menus[1].getSelected(), forDiffId0);
      }
    }
    refreshMenu();
  }

  static void refreshMenu() {
    if (GameCanvas.menuCount > 1 && GameCanvas.menus[0].getSelected() == 0) {
      if (Skill.activeState != -1) {
        if (Skill.canPlace(0, Skill.activeState)) {
          GameCanvas.setSoftKeys(135, 136);
        } else {
          GameCanvas.setSoftKeys(154, 136);
        }
      } else if (Item.selectedCell != -1) {
        if (Item.canBuild(0, Item.selectedCell)) {
          GameCanvas.setSoftKeys(135, 136);
        } else {
          GameCanvas.setSoftKeys(154, 136);
        }
      }
    } else {
      GameCanvas.setSoftKeys(154, 136);
    }
  }

  static void applySelection() {
    selectMenuItem(GameCanvas.menus[1].getSelected(), true);
    if (Skill.activeState != -1) {
      if (Skill.canPlace(0, Skill.activeState)) {
        currentTarget = Skill.getMapping(Skill.activeState);
        switch (currentTarget) {
          case 0: {
            comboCount = 12;
            break;
          }
          default: {
            cursorCol = -1;
            cursorRow = -1;
            comboCount = 11;
            break;
          }
        }
        dirty = true;
      }
    } else if (Item.selectedCell != -1) {
      if (Item.canBuild(0, Item.selectedCell)) {
        comboCount = 13;
        dirty = true;
      }
    }
  }

  public static void initRound() {
    GameCanvas.clearMenus();
    turnCounter = 0;
    userSkill0 = 0;
    actionCounter = 0;
    if (GameCanvas.storyMode) {
      if (lastKey == 0) {
        levelSub = 11;
      }
    } else {
      levelSub = (GameCanvas.random.nextInt() & 2147483647) % 11;
    }
    loadLevel(levelSub);
    initReachTable();
    gapX = 0;
    gapY = 0;
    byte[][] table = getSpawnTable(1);
    setSpawnTable(0, table, (byte) table.length);
    table = getSpawnTable(2);
    setSpawnTable(1, table, (byte) table.length);
    layoutBoard();
    allocateArrays();
    prepareLocalSide();
    prepareOpponentSide();
    GameCanvas.prepareBattle();
    if ((lastKey == 54) || (lastKey == 45)) {
      currentCol = 1;
    } else {
      currentCol = 0;
      if (sideSlots[1] >= 0) {
        int playerInitiative = Player.getInitiative(1);
        if (Enemy.initiative[1] > playerInitiative) {
          currentCol = 1;
        } else
          if (Enemy.initiative[1] == playerInitiative) {
            if ((GameCanvas.random.nextInt() & 2147483647) % 2 == 1) {
              currentCol = 1;
            }
          }
      }
    }
    opponentCol = opponentOf(currentCol);
    comboCount = 1;
    Resources.stopSounds();
    playSoundToggle(Enemy.hasBonusD, true);
    GameCanvas.changeState(70);
  }

  public static void playSoundToggle(boolean drawFx, boolean focusFx) {
    if (GameCanvas.soundMode == 1
        || GameCanvas.soundMode == 3) {
      if (drawFx) {
        Resources.playSound(32772, -1);
      } else {
        // Cycle through the alternating tracks
        if (focusFx) {
          extraCount++;
        }
        if (extraCount == effectCodes2.length) {
          extraCount = 0;
        }
        if (effectCodes2[extraCount] != -1) {
          Resources.playSound(effectCodes2[extraCount],
              -1);
        }
      }
    }
  }

  public static void prepareLocalSide() {
    loadTextZero();
    sideLevels[0] = Player.levels[Player.currentSlot];
    bonusPlaces[0] = isLevelUP[0] = Player.getCurrentMaxHp();
    pendingActions[0] = -1;
    for (int i = 0; i < 5; i++) {
      maxHealth[0][i] = Player.getAttackStat(i, 0);
      curStats[0][i] = Player.getDefenseStat(i, 0);
      bonusTable3[0][i] = Player.getMagicStat(i, 0);
    }
    ammo[0] = Player.getDefenseStat(5, 0);
    for (int i = 0; i < 6; i++) {
      skillTable[0][i] = Player.getEquippedItem(i);
    }
    for (int i = 0; i < 5; i++) {
      if (i < Player.activeCount) {
        costTable[0][i] =
            Player.learnedSkills[Player.activeParty[i]];
      } else {
        costTable[0][i] = -1;
      }
    }
    recalcWeights(0);
    unitIds[0] = getUnitIdOf(0);
    defenseStat[0] = getUnitLevel(0);
  }

  public static void prepareOpponentSide() {
    loadTextOne();
    sideLevels[1] = Enemy.currentStat;
    bonusPlaces[1] = isLevelUP[1] = Enemy.computePower();
    pendingActions[1] = -1;
    for (int i = 0; i < 5; i++) {
      maxHealth[1][i] = Player.getAttackStat(i, 1);
      curStats[1][i] = Player.getDefenseStat(i, 1);
      bonusTable3[1][i] = Player.getMagicStat(i, 1);
    }
    for (int i = 0; i < 6; i++) {
      if ((GameCanvas.random.nextInt() & 2147483647) % 100 < Enemy.expLevels[i]) {
        int kind = Item.getKind(
            Enemy.expTable[i]);
        int typeValue = Item.getVariant(
            Enemy.expTable[i]);
        int typeLevel = Item.getLevel(
            Enemy.expTable[i]);
        skillTable[1][i] =
            Item.pickTile(kind, i, -1, sideLevels[1], 0, typeLevel, typeValue);
      } else {
        skillTable[1][i] = -1;
      }
    }
    if (skillTable[1][3] != -1) {
      if (Item.getTypeValue(skillTable[1][3]) == 50) {
        skillTable[1][2] = skillTable[1][3];
      }
    }
    for (int i = 0; i < 5; i++) {
      costTable[1][i] = Enemy.bonusTable[i];
    }
    recalcWeights(1);
    unitIds[1] = getUnitIdOf(1);
    defenseStat[1] = getUnitLevel(1);
    Enemy.seedOffset = Enemy.getScaledValue(
        Player.maxLevelCap[Player.currentSlot]);
    applySkillEffect(1, Enemy.stepCount);
    switch (lastKey) {
      case 3: {
        applySkillEffect(1, 5);
        skillTable[0][2] = 10007;
        skillTable[0][3] = 10007;
        break;
      }
      case 4: {
        applySkillEffect(0, 3);
        applySkillEffect(1, 2);
        setSpawnWeight(0, 9, (byte) 0);
        setSpawnWeight(0, 10, (byte) 0);
        setSpawnWeight(0, 2, (byte) 50);
        skillTable[0][3] = 10026;
        skillTable[0][2] = 10026;
        for (int i = 0; i < 5; i++) {
          costTable[0][i] = -1;
        }
        bonusPlaces[1] = 25;
        break;
      }
      case 71: {
        bonusPlaces[1] = isLevelUP[1] = 999;
        skillTable[0][3] = -1;
        skillTable[0][2] = -1;
        for (int i = 0; i < 5; i++) {
          costTable[0][i] = -1;
        }
        costTable[0][0] = 132;
        setSpawnWeight(0, 9, (byte) 0);
        setSpawnWeight(0, 10, (byte) 0);
        gapY = 25;
        break;
      }
      case 70: {
        bonusPlaces[1] = isLevelUP[1] = 999;
        setSpawnWeight(0, 8, (byte) 75);
        setSpawnWeight(0, 9, (byte) 0);
        setSpawnWeight(0, 10, (byte) 0);
        for (int i = 0; i < 5; i++) {
          costTable[0][i] = -1;
        }
        skillTable[0][3] = 10009;
        skillTable[0][2] = 10009;
        gapY = 25;
        break;
      }
      case 59: {
        if (GameCanvas.storyMode) {
          skillTable[0][3] = 10002;
          skillTable[0][2] = 10002;
        }
        break;
      }
      case 42: {
        skillTable[0][2] = 10014;
        skillTable[0][3] = 10014;
        break;
      }
      case 0: {
        applySkillEffect(1, 1);
        for (int i = 0; i < 5; i++) {
          costTable[1][i] = -1;
        }
        break;
      }
      default: {
        break;
      }
    }
  }

  public static int getUnitIdOf(int index) {
    return Player.getMaxHealth(index);
  }

  public static int getUnitLevel(int index) {
    return Player.getTotalWeight(index);
  }

  // Bit flag for a cell type; 0 for types that are never targeted.
  public static int cellFlagFor(int unitId) {
    int skillTypeFlag = 0;
    switch (unitId) {
      case 0: {
        skillTypeFlag = (1 << 0);
        break;
      }
      case 1: {
        skillTypeFlag = (1 << 1);
        break;
      }
      case 2: {
        skillTypeFlag = (1 << 2);
        break;
      }
      case 3: {
        skillTypeFlag = (1 << 3);
        break;
      }
      case 4: {
        skillTypeFlag = (1 << 4);
        break;
      }
      case 8: {
        skillTypeFlag = (1 << 5);
        break;
      }
      case 9: {
        skillTypeFlag = (1 << 6);
        break;
      }
      case 10: {
        skillTypeFlag = (1 << 7);
        break;
      }
    }
    return skillTypeFlag;
  }

  // Scans the grid from a random start for a cell matching the current target mask.
  public static void pickRandomCell() {
    int total = cols * rows;
    int pos = 0 + (GameCanvas.random.nextInt() & 2147483647) % (total - 1 - 0 + 1);
    for (int i = 0; i < total; i++) {
      int row = pos / cols;
      int col = pos % cols;
      int unitId = grid[row][col];
      int skillTypeFlag = cellFlagFor(unitId);
      if ((skillTypeFlag & currentTarget) != 0) {
        cursorRow = row;
        cursorCol = col;
        break;
      } else {
        pos = (pos + 1) % total;
      }
    }
  }

  public static int getPanelY(int side) {
    int panelY = 25;
    int spriteY = side == 0 ? 35 : GameCanvas.width - 85;
    return spriteY + panelY;
  }

  public static int getCenterOffset() {
    return 50 - (Resources.fontHeight >> 1);
  }
}
