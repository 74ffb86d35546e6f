import javax.microedition.lcdui.Graphics;

class BattleController {
    // 护甲耐久槽位数量
    public static final int MAX_PLAYER_UNITS = 5;
    // 双方数量
    public static final int MAX_ENEMY_SIDES = 2;
    // 每个对象的最大效果槽位（用于 effectCodes）
    public static final int MAX_EFFECT_SLOTS = 10;
    // 侧边索引：0=玩家侧，1=敌方侧
    public static final int SIDE_PLAYER = 0;
    public static final int SIDE_ENEMY = 1;

    // -------- 战斗模式 --------
    public static final int MODE_BOSS = 1;
    public static final int MODE_DEFENSE = 2;
    public static final int MODE_KILL_ALL = 3;
    public static final int MODE_GEM3 = 4;
    public static final int MODE_GEM4 = 5;

    public static int mode;
    public static int comboCount; // 战斗状态机当前状态
    public static int cursor;  // 动作步骤计数
    public static int matchCount;
    public static int activeUnit;
    public static boolean active;
    public static boolean paused;
    public static int boardType; // 战斗模式
    public static boolean[][] blockedCells;
    public static int cols;  // 网格列数
    public static int rows;  // 网格行数
    public static int grid[][];  // 宝石网格
    public static int pendingCount;  // 待处理计数
    public static int animStep;
    public static int costs[] = new int[2];
    public static int cursorX;  // AI 选择的源行
    public static int cursorY;  // AI 选择的源列
    public static int applyStateBonus;  // AI 选择的目标行
    public static int hintCol2;  // AI 选择的目标列
    public static int animFrame;
    public static int advanceState;  // AI 选择的技能
    public static String label;
    public static int bonusCount;  // 选中宝石的行（-1 表示未选中）
    public static int cursorCol;  // 选中宝石的列（-1 表示未选中）
    public static  int boardPixelHeight; // 技能可选目标类型掩码
    public static int currentSide; // 存放当前行动侧
    public static int currentTarget; // 对方侧
    public static int gapX;        // 当前回合数
    public static int gapY;        // 最大回合数
    public static boolean damaged;
    public static boolean dirty;  // 需要重绘
    public static int dirtyFlags;  // 状态标志位
    public static int cellWidth;  // 光标行
    public static int actionCount;   // 光标列
    public static int lastKey;
    public static int levelSub;     // 关卡子编号
    public static int boardLeft;
    public static int boardTop;
    public static int boardWidth;
    public static int cellWidth2;
    public static int savedX;
    public static int[] activeSlots;
    public static SpriteAnimation currentMap;
    public static int bonusScore; // 本场获得的金币
    public static int actionCount2;   // 本场获得的经验
    public static int attackStats[] = new int[6];  // 各槽位的目标宝石
    public static boolean critFlag;
    public static int countdownTimer; // 闪烁倒计时
    public static boolean blinkEnabled; // 闪烁开关
    public static boolean gameOver = false;
    public static int[] bonusPlaces;
    public static int[] baseValues;
    public static int[][] curStats;
    public static int[][] maxHealth;
    public static int[] ammo;
    public static int[] pendingDamage;
    public static int[] chosenTarget;
    public static int[][] durability;
    public static boolean[] flinching;
    public static int[] energyValues;
    public static int[] colCounts;
    public static int[][] effectCodes;
    public static int[] scratch;
    public static void initLevel2(int type, int level){
        boardType = type;
        actionCount2 = 0;

        byte[][] spawnTable = null;

        allocateArrays();

        switch(boardType){
            case MODE_BOSS:
                 GameCanvas.startMusic(34, true, true);
                levelSub = 0; 
                spawnTable = getSpawnTable(3); 
                bonusPlaces[0] = baseValues[0] = 10 + 10 * level; 
                gapY = 20; break;
            case MODE_DEFENSE:
                 GameCanvas.playMusic(32); 
                levelSub = 0; 
                spawnTable = getSpawnTable(4); 
                gapY = 16; 
                
                break;
            case MODE_KILL_ALL: {
                Resources.loadTextBank(1);
                GameCanvas.playMusic(30); 
                levelSub = 0; 
                spawnTable = getSpawnTable(6); 
                int total = 6 - level; 
                bonusPlaces[0] = baseValues[0] = total;
                int points = 4 + 4 * level;
                for(int i = 0 ; i < 5 ; i++){ 
                    curStats[0][i] = maxHealth[0][i] = points + 1 + (GameCanvas.random.nextInt() & 0x7FFFFFFF)%( points / 2 - 1 + 1); 
                } 
                gapY = 30; 
                break; 
                }
            case MODE_GEM3: 
                GameCanvas.playMusic(34); 
                levelSub = 0; 
                spawnTable = getSpawnTable(8); 
                bonusPlaces[0] = baseValues[0] = level + 1; 
                gapY = 30; 
                break;
            case MODE_GEM4: 
                GameCanvas.playMusic(34); 
                levelSub = 12; 
                spawnTable = getSpawnTable(5); 
                bonusPlaces[0] = levelToSlots(level); 
                gapY = 30; 
                break;
            case 6:
                GameCanvas.playMusic(36); 
                levelSub = 0; 
                spawnTable = getSpawnTable(7); 
                bonusPlaces[0] = baseValues[0] = rowY(level); 
                gapY = 30; 
                break;
            
            default: break;
        }

        loadLevel(levelSub);
        
        initReachTable();
        setSpawnTable(0, spawnTable, (byte)(spawnTable.length));
        
        layoutBoard();

        if( MODE_DEFENSE != boardType)
            gapY += PlayerData.baseStrength();
            
        comboCount = 1;
        GameCanvas.setTickDelay(70);
    }

    public static void prepareBoard(int mode) {
        gapX = 0;

        refillBoard();
        while (!isBoardStable()) {
            clearMap();
            refillBoard();
        }

        cursorCol = -1;
        bonusCount = -1;
        cellWidth = rows / 2;
        actionCount = cols / 2;

        if (mode != 0) {
            currentSide = SIDE_PLAYER;
            currentTarget = SIDE_PLAYER;
        }

        switch (mode){
        case 4:
            for (int row = 0; row < rows; row++) {
                grid[row][0] = 18;
            }
            for (int idx = 0; idx < baseValues[0]; idx++) {
                int row = slotRow(idx);
                int col = slotPriority(idx, baseValues[0]);
                // 重新抽取，直到目标宝石不为 35 且与该格当前宝石不同
                while (true) {
                    attackStats[idx] = pickGem();
                    if (attackStats[idx] != 35 && grid[row][col] != attackStats[idx]) {
                        break;
                    }
                }
            }
            break;
        case 5:
            int lo = (rows - bonusPlaces[0]) / 2;
            int hi = (rows + bonusPlaces[0]) / 2;
            for (int row = 0; row < rows; row++) {
                if (row < lo || row >= hi) {
                    grid[row][0] = 18;
                }
            }
            break;
        default:
            break;
        }

            comboCount = 2;
    }

    public static void updateTurn(int mode) {
        if (mode == 0) {
            boolean turnEnded = false;

            if (gapX > 0) {
                for (int e = 0; e < MAX_EFFECT_SLOTS; e++) {
                    if (effectCodes[currentSide][e] != 0) {
                        skipEffect(effectCodes[currentSide][e], currentSide);
                    }
                }
                for (int side = 0; side < MAX_ENEMY_SIDES; side++) {
                    tickEffects(side);
                }

                if (energyValues[currentSide] > 0) {
                    energyValues[currentSide]--;
                } else if (energyValues[currentTarget] < 0) {
                    energyValues[currentTarget]++;
                } else {
                    toggleSide();
                    turnEnded = true;
                }
            }

            damaged = false;
            processTurnEffects(currentSide);

            int victory = checkVictory();
            if (victory == 0) {
                comboCount = 14;
                return;
            } else if (victory == 1) {
                comboCount = 15;
                return;
            }

            if (!damaged) {
                if (turnEnded) {
                    for (int i = 0; i < MAX_PLAYER_UNITS; i++) {
                        if (durability[currentSide][i] > 0) {
                            durability[currentSide][i]--;
                        }
                    }
                }
                comboCount = 3;
            } else {
                addPopup(Resources.getText(44), 0, 0, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 0, 1, 30, 0, 0);
             setSavedPosition(6);
                Resources.playEffect(7, 0);
            }

            gapX++;
            countdownTimer = 50;
        } else {
            gapX++;

            if (flinching[currentSide]) {
                flinching[currentSide] = false;
                gapX--;
            }

            comboCount = 3;
        }
    }

    public static void playHitAnimation(int mode) {
        scanBestMove(currentSide, currentSide == SIDE_PLAYER ? 0 : BattleScript.enemyIndex, cursor, 8);
        cursor++;

        if (cursor == 8) {
            countdownTimer = 50;
            comboCount = 4;
        }
    }

    public static void handleInput(int mode) {

        if (mode == 0  && BattleScript.pendingCode > 0) {
            BattleScript.beginAction();
            comboCount = 16;
            return;
        }
        
        if (mode == 1 && (PlayerData.goldCount[PlayerData.currentSlot] & 0x00000002) == 0) {
            GameCanvas.showHint(1234);
            comboCount = 16;
            PlayerData.goldCount[PlayerData.currentSlot] |= 0x00000002;
            BattleScript.beginAction();
            return;
        }
        if (mode == MODE_KILL_ALL && (PlayerData.goldCount[PlayerData.currentSlot] & 0x00000010) == 0) {
            GameCanvas.showHint(1236);
            comboCount = 16;
            PlayerData.goldCount[PlayerData.currentSlot] |= 0x00000010;
            BattleScript.beginAction();
            return;
        }
        if (mode == 2 && (PlayerData.goldCount[PlayerData.currentSlot] & 0x00000040) == 0) {
            GameCanvas.showHint(1235);
            comboCount = 16;
            PlayerData.goldCount[PlayerData.currentSlot] |= 0x00000040;
            BattleScript.beginAction();
            return;
        }
        if (mode == MODE_GEM3 && (PlayerData.goldCount[PlayerData.currentSlot] & 0x00000100) == 0) {
            GameCanvas.showHint(1237);
            comboCount = 16;
            PlayerData.goldCount[PlayerData.currentSlot] |= 0x00000100;
            BattleScript.beginAction();
            return;
        }
        if (mode == MODE_GEM4 && (PlayerData.goldCount[PlayerData.currentSlot] & 0x00000400) == 0) {
            GameCanvas.showHint(1238);
            comboCount = 16;
            PlayerData.goldCount[PlayerData.currentSlot] |= 0x00000400;
            BattleScript.beginAction();
            return;
        }
        if (mode == 6 && (PlayerData.goldCount[PlayerData.currentSlot] & 0x00002000) == 0) {
            GameCanvas.showHint(1239);
            comboCount = 16;
            PlayerData.goldCount[PlayerData.currentSlot] |= 0x00002000;
            BattleScript.beginAction();
            return;
        }

        if (currentSide == SIDE_ENEMY) {
            int action = chooseAiMode(currentSide, BattleScript.enemyIndex);
            switch (action) {
            case 1:
                Inventory.selectedCell = chosenTarget[currentSide];
                comboCount = 13;
                break;

            case 2:
                SpellBook.activeState = advanceState;
                switch (SpellBook.activeState) {
                case 22:
                case 104:
                    break;

                default:
                    boardPixelHeight = SpellBook.getMapping(SpellBook.activeState);
                    break;
                }

                switch (boardPixelHeight) {
                case 0:
                    comboCount = 12;
                    dirty = true;
                    return;

                default:
                    cursorCol = -1;
                    bonusCount = -1;
                    comboCount = 11;
                    dirty = true;
                    return;
                }

            case 3:
                bonusCount = cursorX;
                cursorCol = cursorY;
                cellWidth = applyStateBonus;
                actionCount = hintCol2;
                comboCount = 5;
                setSavedPosition(2);
                break;

            default:
                break;
            }

            dirty = true;
            return;
        }

        if (countdownTimer > 0) {
            if (mode == 0) {
                if (countdownTimer > 35) {
                    if (blinkEnabled) {
                        switch (countdownTimer % 4) {
                        case 0:  
                            GameCanvas.setFlashColor(0x00019090); 
                            break;
                        case 2:    
                            GameCanvas.setFlashColor(0x0015100D);
                            break;
                        default: break;
                        }
                    }
                } else if (countdownTimer == 35) {
                    blinkEnabled = false;
                   GameCanvas.setFlashColor(0x0015100D);
                   
                }
            }
            countdownTimer--;
        }

        int minCol = 0;

        if (GameCanvas.isKeyPressed( 131076L,  131136L)) {
            if (actionCount < cols - 1 && grid[cellWidth][actionCount + 1] != 18) {
                actionCount++;
                dirty = true;
            }
        } else if (GameCanvas.isKeyPressed(262400L, 262160L)) {    
            switch (mode) {
            case 2:
                minCol = (gapX - 1) / 2;
                break;
          case 4: 
                case 5:   
                    minCol = 1;
                    break;
                    default: 
                break;
            }

            if (actionCount > minCol && grid[cellWidth][actionCount - 1] != 18) {
                actionCount--;
                dirty = true;
            }
        } else if (GameCanvas.isKeyPressed( 32784L,  32772L)) {
            if (cellWidth > 0 && grid[cellWidth - 1][actionCount] != 18) {
                cellWidth--;
                dirty = true;
            }
        } else if (GameCanvas.isKeyPressed( 65600L,  65792L)) {
            if (cellWidth < rows - 1 && grid[cellWidth + 1][actionCount] != 18) {
                cellWidth++;
                dirty = true;
            }
        }

        if (bonusCount != -1 && cursorCol != -1 && (bonusCount != cellWidth || cursorCol != actionCount)) {
            clearHighlight();

            if (trySwap(bonusCount, cursorCol, cellWidth, actionCount)) {
                comboCount = 5;
                return;
            }

            if (((bonusCount - cellWidth) > 0 ? (bonusCount - cellWidth): -(bonusCount - cellWidth)) + ((cursorCol - actionCount) > 0 ? (cursorCol - actionCount): -(cursorCol - actionCount)) == 1) {
                performSwap();
            }

            cursorCol = -1;
            bonusCount = -1;
        }

        if (GameCanvas.isKeyPressed(16416L, 16416L)) {
            if (bonusCount == -1) {
                if (cellWidth >= 0 && actionCount >= 0 && grid[cellWidth][actionCount] != 18
                    && grid[cellWidth][actionCount] != -1) {
                    clearHighlight();
                    bonusCount = cellWidth;
                    cursorCol = actionCount;
                }
            } else {
                cursorCol = -1;
                bonusCount = -1;
            }
        } else if (GameCanvas.isKeyPressed(4096L, 4096L)) {
               if (mode == 0) {
                comboCount = 10;
                initMenu();
            }
        } else if (!PlayerData.isNewGame && GameCanvas.isKeyPressed(1L, 1L)) {
            comboCount = 14;
        } else if (!PlayerData.isNewGame && GameCanvas.isKeyPressed(512L, 512L)) {
            comboCount = 15;
        }
    }

    public static void confirmMove() {
        swapGems(bonusCount, cursorCol, cellWidth, actionCount, true);
        comboCount = 6;
        dirty = true;
        setSavedPosition(3);
    }

    public static void resetSelection(int mode) {
        if (mode == 0) {
            int[] stat = scratch;
            scratch[1] = 0;
            stat[0] = 0;
        }

        cursorCol = -1;
        bonusCount = -1;
        advanceStage();
        comboCount = 7;
    }

    public static void finishTurn() {
        int matched = clearMatches();
        int turnIncrement = 3 + matched >> 1;

        if (matched > 0) {
            gameOver = true;
        }
        setSavedPosition(turnIncrement);
        comboCount = 8;
    }

    public static void processBattle(int mode) {
        if (mode == 0) {
            if (!isStable()) {
                comboCount = 6;
                if (gameOver) {
                    GameCanvas.playSound(2, 0);
                    gameOver = false;
                }
                return;
            }

            int e;
            for (int side = 0; side < 2; side++) {
                e = pendingDamage[side];
                tryCounterAttack(side);
                int damage = pendingDamage[side];

                if (e > 0 || damage > 0) {
                    absorbDamage(side, e, damage);
                }
            }

            int victory = checkVictory();
            if (victory == 0) {
                comboCount = 14;
                return;
            } else if (victory == 1) {
                comboCount = 15;
                return;
            }

            if (!isBoardStable()) {
                comboCount = 9;
                return;
            } else {
                if (gameOver) {
                    GameCanvas.playSound(2, 0);
                    gameOver = false;
                }

                if (flinching[currentSide]) {
                    flinching[currentSide] = false;
                    comboCount = 3;
                } else {
                    comboCount = 2;
                }
            }

                return;
        }

        findAllMatches();
        if (pendingCount > 0) {
            comboCount = 6;
            return;
        }

        switch (mode) {
        case 1:
                bonusPlaces[0] -= pendingDamage[0];
                pendingDamage[0] = 0;

                if (bonusPlaces[0] <= 0) {
                    comboCount = 14;
                    gapX++;
                    break;
                }
                if (gapX >= gapY) {
                    comboCount = 15;
                    gapX++;
                    break;
                }

            if (!isBoardStable()) {
                comboCount = 9;
                break;
            } else {
                comboCount = 2;
                break;
            }

        case 2:
                if (gapX % 2 == 0) {
                    int index = gapX / 2 - 1;

                    for (int row = 0; row < rows; row++) {
                        setTile(row, index, 18);
                    }

                    if (actionCount == index) {
                        actionCount++;
                    }
                }

                if (gapX < 2 * cols && isBoardStable()) {
                    comboCount = 2;
                } else {
                    comboCount = 14;
                    gapX++;
                }
                break;

        case 3: {
                if (bonusPlaces[0] <= 0 || gapX >= gapY) {
                    comboCount = 15;
                    gapX++;
                    break;
                }

                boolean allDead = true;

                for (int i = 0; i < 5; i++) {
                    if (curStats[0][i] > 0) {
                        allDead = false;
                        break;
                    }
                }

                if (allDead) {
                    comboCount = 14;
                    gapX++;
                    break;
                }

                if (!isBoardStable()) {
                    comboCount = 9;
                    break;
                } else {
                    comboCount = 2;
                    break;
                }

            }

        case 4:
            for (int i = 0; i < baseValues[0]; i++) {
                if (attackStats[i] > 0) {
                    int gemRow = slotRow(i);
                    int gemCol = slotPriority(i, baseValues[0]);
                    if (grid[gemRow][gemCol] == attackStats[i]) {
                        attackStats[i] = -attackStats[i];
                        bonusPlaces[0]--;
                        addPopup(Resources.getText(52), 0, 0, GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight >> 1) + 33, 0, -1, 30, 0, 0);
                        if (bonusPlaces[0] > 0) {
                            Resources.setParam(40, "" + bonusPlaces[0]);
                            addPopup(Resources.getText( 53), 0, 0, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 0, 1, 30, 0, 0);
                        }
                    }
                }
            }
            bonusPlaces[0] -= pendingDamage[0];
            pendingDamage[0] = 0;

            if (bonusPlaces[0] <= 0) {
                comboCount = 14;
                gapX++;
                break;
            }

            if (gapX >= gapY) {
                comboCount = 15;
                gapX++;
                break;
            }

            if (!isBoardStable()) {
                comboCount = 9;
                break;
            } else {
                comboCount = 2;
                break;
            }

        case 5: {
                bonusPlaces[0] -= pendingDamage[0];

                if (bonusPlaces[0] <= 0) {
                    comboCount = 14;
                    gapX++;
                    break;
                }

                if (gapX >= gapY) {
                    comboCount = 15;
                    gapX++;
                    break;
                }

                if (bonusPlaces[0] > 0 && pendingDamage[0] > 0) {
                    Resources.setParam(40, "" + bonusPlaces[0]);
                    addPopup(Resources.getText( 53), 0, 0, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 0, 1, 30, 0, 0);
                }

                pendingDamage[0] = 0;

                if (!isBoardStable()) {
                    comboCount = 9;
                    break;
                } else {
                    comboCount = 2;
                    break;
                }
            }

        case 6: {
                bonusPlaces[0] -= pendingDamage[0];
                if (bonusPlaces[0] <= 0) {
                    comboCount = 14;
                    gapX++;
                    break;
                }
                if (gapX >= gapY) {
                    comboCount = 15;
                    gapX++;
                    break;
                }
            }

            if (!isBoardStable()) {
                comboCount = 9;
                break;
            } else {
                comboCount = 2;
                break;
            }

        default:
            break;
        }
    }

    public static void waitForTurnEnd(int mode) {
        if (isPhaseActive(6)) {
            do {
                refillBoard();
            } while (!isBoardStable());

            if (mode == 0) {
                for (int c = 0; c < 5; c++) {
                    int[] stat = curStats[0];
                    curStats[1][c] = 0;
                    stat[c] = 0;
                }
                comboCount = 8;
                gameOver = false;
            } else {
                comboCount = 2;
            }
        }

        dirty = true;
    }

    public static void updateStatus(int mode) {
        if (mode == 0) {
            GameCanvas.addStat(0, 2, 1);
           GameCanvas.resultFlags = 0;
            refreshStateBonus();
          GameCanvas.resultFlags |= 1;

            if (GameCanvas.campaignMode) {
                actionCount2 += BattleScript.getOpcode6Value();
            }
            if (PlayerData.addExperience(actionCount2)) { 
                   GameCanvas.resultFlags |= 4;
            }

            if (GameCanvas.campaignMode) {
                bonusScore += BattleScript.getOpcode7Value();
            }
           PlayerData.gainGold(bonusScore);

            if (GameCanvas.achievementsEnabled) {
                if (GameCanvas.perfectBattle && !GameCanvas.hasAchievement(6)) {
                   GameCanvas.unlockAchievement(6);
                   GameCanvas.lastAchievement = 6;
                     GameCanvas.resultFlags |= 32;
                }

                if (!GameCanvas.hasAchievement(2)) {
                    boolean spark = false;
                    if (energyValues[1] < -100) {
                        spark = gapX - 1 == 0;
                    } else {
                        spark = (gapX - 1) / 2 == 0;
                    }

                    if (spark) {
                       GameCanvas.unlockAchievement(2);
                        GameCanvas.lastAchievement = 2;
                         GameCanvas.resultFlags |= 32;
                    }
                }

                if (!GameCanvas.hasAchievement(4) && bonusPlaces[0] == 1) {
                    GameCanvas.unlockAchievement(4);
                   GameCanvas.lastAchievement = 4;
                     GameCanvas.resultFlags |= 32;
                }

                if (!GameCanvas.hasAchievement(0) && lastKey == 52) {
                   GameCanvas.unlockAchievement(0); 
                   GameCanvas.lastAchievement = 0;
                    GameCanvas.resultFlags |= 32;
                }
            }

           GameCanvas.perfectBattle = false;
            unloadLevel();
            GameCanvas.showResults();
        } else {
            GameCanvas.addStat(0, 2, 1);
            if (GameCanvas.campaignMode) {
                 GameCanvas.resultFlags = 0;
                refreshStateBonus();
                GameCanvas.resultFlags |= 1;

                if (mode == 2) {
            actionCount2 = BattleScript.weight * colCounts[1] / 10;
                }

                if (GameCanvas.campaignMode) {
                    actionCount2 += BattleScript.getOpcode6Value();
                }
                if (PlayerData.addExperience(actionCount2)) { //经验
                    GameCanvas.resultFlags |= 4;
                }

                if (GameCanvas.campaignMode) {
                    bonusScore += BattleScript.getOpcode7Value();
                }
                 PlayerData.gainGold(bonusScore);

                switch (mode) {
                case 1: GameCanvas.giveMat(true);  break;
                case 4:
                case 5:
                    if (GameCanvas.skipReward) { GameCanvas.skipReward = false; break; }
                    GameCanvas.giveMat(false);break;
                    default: 
                break;
                }

                unloadLevel();
                GameCanvas.showResults();
            } else {
               Resources.clearCache();
           unloadLevel();
               GameCanvas.setScreen(46);
            }
        }
    }

    public static void updateAttackState(int mode) {
        if (mode == 0) {
           GameCanvas.addStat(0, 3, 1);

            if (GameCanvas.achievementsEnabled) {
                if (GameCanvas.perfectBattle && !GameCanvas.hasAchievement(6)) {
                   GameCanvas.unlockAchievement(6);
                   GameCanvas.lastAchievement = 6;
                     GameCanvas.resultFlags |= 32;
                }
                if (!GameCanvas.hasAchievement(3) && (gapX - 1) / 2 == 0) {
                   GameCanvas.unlockAchievement(3);
                   GameCanvas.lastAchievement = 3;
                    GameCanvas.resultFlags |= 32;
                }
                if (!GameCanvas.hasAchievement(5) && bonusPlaces[1] == 1) {
                   GameCanvas.unlockAchievement(5);
                   GameCanvas.lastAchievement = 5;
                    GameCanvas.resultFlags |= 32;
                }
            }

            refreshStateBonus();
          GameCanvas.resultFlags |= 2;
            if (PlayerData.addExperience(actionCount2)) {
                GameCanvas.resultFlags |= 4;
            }

            unloadLevel();
            GameCanvas.showResults();
           GameCanvas.perfectBattle = false;
        } else {
            refreshStateBonus();
          GameCanvas.resultFlags |= 2;

            if (GameCanvas.campaignMode) {
                if (PlayerData.addExperience(actionCount2)) {
                    GameCanvas.resultFlags |= 4;
                }
            }

            unloadLevel();
            GameCanvas.addStat(0, 3, 1);
            if (GameCanvas.campaignMode) {
                 Resources.clearCache();
                 GameCanvas.switchScreen(29);
            } else {
                 Resources.clearCache();
               GameCanvas.setScreen(46);
            }
        }
    }

    public static void refreshDisplay() {
        clearPopups();
        clearSprites();
        refreshBoard();
    }

    public static void handleCursorMove() {
        if (currentSide == 1) {
            openItemList();
            comboCount = 12;
            return;
        }

        if (GameCanvas.isKeyPressed( 131076L,  131136L)) {
            if (actionCount < cols - 1) {
                actionCount++;
                dirty = true;
            }
        } else if (GameCanvas.isKeyPressed(262400L, 262160L)) {
            if (actionCount > 0) {
                actionCount--;
                dirty = true;
            }
        } else if (GameCanvas.isKeyPressed(32784L, 32772L)) {
            if (cellWidth > 0) {
                cellWidth--;
                dirty = true;
            }
        } else if (GameCanvas.isKeyPressed( 65600L,  65792L)) {
            if (cellWidth < rows - 1) {
                cellWidth++;
                dirty = true;
            }
        } else if (GameCanvas.isKeyPressed( 16416L,  16416L)) {
            bonusCount = cellWidth;
            cursorCol = actionCount;

            switch (boardPixelHeight) {
            case -1:
                comboCount = 12;
                break;

            default:
                if ((cellFlagFor(grid[bonusCount][cursorCol]) & boardPixelHeight) != 0) {
                    comboCount = 12;
                }
                break;
            }

            dirty = true;
        } else if (GameCanvas.isKeyPressed(8192L, 8192L)) {
            cursorCol = -1;
            bonusCount = -1;
            comboCount = 4;
            return;
        }
    }

    public static void applyItem() {
        if (cursor == 0) {
            drawTitle(currentSide, SpellBook.activeState);
            setSavedPosition(9);
        } else if (cursor == 1) {
            int durSlot = SpellBook.indexOf(currentSide, SpellBook.activeState);
           int maxDur = SpellBook.getValue(SpellBook.activeState, currentSide);
            if (maxDur > 0) {
                durability[currentSide][durSlot] = maxDur;
            }
            int targetLuck = PlayerData.getBaseLuck(currentSide);
            if (rollChance(currentTarget, targetLuck)) {
                Resources.setFont(0);
                Resources.setTextColor(0);
                int posCol = getPanelY(currentTarget);
                int yPos = getCenterOffset();
                short[] popupData = Resources.getText( 45);
                int halfWidth = Resources.getTextWidth( 45) >> 1;
                if (posCol - halfWidth < 5) {
                    posCol = 5 + halfWidth + 1;
                } else if (posCol + halfWidth > GameCanvas.screenWidth / 2 + GameCanvas.screenWidth / 2 - 5) {
                    posCol = GameCanvas.screenWidth / 2 + GameCanvas.screenWidth / 2 - 5 - halfWidth - 1;
                }

                addPopup(popupData, 0, 0, posCol, yPos, 0, 0, 10, 0,
                        currentTarget == 0 ? 1 : 2);
            } else {
                if (maxDur == -1) {
                    durability[currentSide][durSlot] = -1;
                }
                int statChanges[] = SpellBook.loadStats(SpellBook.activeState);

                for (int i = 0; i < 5; i++) {
                    adjustStat(currentSide, i, -statChanges[i]);
                    if (currentSide == 0 && PlayerData.classIds[PlayerData.currentSlot] == 3) {
                        GameCanvas.addStat(4, 2, statChanges[i]);
                    }
                }

                SpellBook.applyAction(SpellBook.activeState);
            }

            dirtyFlags |= 8;
            comboCount = 6;
            dirty = true;
            setSavedPosition(1);
        }

        cursor++;
    }

    public static void consumeItem() {
        int currentValue = Inventory.getValueWithBase(Inventory.selectedCell, 0);
        ammo[currentSide] -= currentValue;
        Inventory.applyAction(Inventory.selectedCell);
        dirty = true;
        setSavedPosition(9);
        Resources.playEffect(6, 0);
        comboCount = 8;
    }

    public static void setTile(int row, int col, int celltype) {
        grid[row][col] = celltype;
    }

    public static void paintScene(Graphics g) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(0x15100D);

        if (GameCanvas.screenHeight < GameCanvas.screenWidth) {
            g.fillRect(0 + GameCanvas.screenWidth / 2, GameCanvas.screenHeight - 128 - 26 - 1 - 7, GameCanvas.screenWidth / 2 - (0 + GameCanvas.screenWidth / 2),
                    GameCanvas.screenHeight - 26 - (GameCanvas.screenHeight - 128 - 26 - 1 - 7));
        } else {
            int y = 0 + (GameCanvas.screenHeight - 128 - 26 - 1 - 8 - 0);
            g.fillRect(0, y, GameCanvas.screenWidth, (GameCanvas.screenHeight - 26) - y);
        }

        if (!critFlag) {
            if (GameCanvas.textBoxCount > 0) {
               GameCanvas.textBoxes[0].paint(g, GameCanvas.screenWidth >> 1);
            }
            if (GameCanvas.textBoxCount > 1) {
               GameCanvas.textBoxes[1].paint(g, GameCanvas.screenWidth >> 1);
                GameCanvas.drawSeparator(g, 0, GameCanvas.screenHeight - 26 - (Resources.fontHeight + 8) - 2, GameCanvas.screenWidth);
            }
        } else if (SpellBook.activeState != -1) {
            SpellBook.drawInfo(g, SpellBook.activeState, GameCanvas.textBoxes[0].getPageCount() > 1 ? 1 : 0, 0, GameCanvas.screenHeight - 128 - 26 - 1 - 7, GameCanvas.screenWidth,
                    GameCanvas.screenHeight - 26 - (GameCanvas.screenHeight - 128 - 26 - 1 - 7) - 5, 15);
        } else if (Inventory.selectedCell != -1) {
            Inventory.drawItem(g, Inventory.selectedCell, 0, GameCanvas.screenHeight - 128 - 26 - 1 - 7, GameCanvas.screenWidth, false, false, false, false);
        } else if (Inventory.scrollOffset != -1) {
            drawRowLabel(g, Inventory.scrollOffset, GameCanvas.textBoxes[0].getPageCount() > 1 ? 1 : 0, 0, GameCanvas.screenHeight - 128 - 26 - 1 - 7, GameCanvas.screenWidth,
                    GameCanvas.screenHeight - 26 - (GameCanvas.screenHeight - 128 - 26 - 1 - 7) - 5, 15);
        }
    }
}
