import javax.microedition.lcdui.Graphics;

// Battle board: painting of the board and its panels, the turn dispatch and the match scanning.
class BattleController
{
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
    public static int comboCount;
    public static int cursor;
    public static int menuItem;
    public static int menuSide;
    public static boolean active;
    public static boolean paused;
    public static int boardType;
    // true where two gem ids can continue a run
    public static boolean[][] blockedCells;
    public static int cols;
    public static int rows;
    public static int[][] grid;
    public static byte[][] cellFlags;
    // [0] - action type, [1] - action value
    public static int[][] actions;
    public static int pendingCount;
    public static int animStep;
    public static int[] bonusScores;
    public static byte[][][] layers = new byte[2][][];
    public static byte[] levelSlots = new byte[2];
    public static int[] costs = new int[2];
    public static int cursorX;
    public static int cursorY;
    public static int applyStateBonus;
    public static int hintCol2;
    public static int animFrame;
    public static int chosenItem;
    public static String label;
    public static int bonusCount;
    public static int cursorCol;
    public static int boardPixelHeight;
    public static int currentSide;
    public static int currentTarget;
    public static int gapX;
    public static int gapY;
    public static boolean damaged;
    public static boolean dirty;
    public static int dirtyFlags;
    public static int cursorColumn;
    public static int cursorRow;
    public static int lastKey;
    public static int levelSub;
    // neighbour offsets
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
    public static int boardLeft;
    public static int boardTop;
    public static int boardWidth;
    public static int boardHeight;
    public static int cellWidth2;
    public static int cellHeight;
    public static int shiftFrame;
    public static int shiftFrames;
    // gem colours
    public static int[] activeSlots;
    public static SpriteAnimation moveCursor;
    public static SpriteAnimation[] markIcon = new SpriteAnimation[4];
    public static int bonusScore;
    public static int actionCount2;
    public static int[] itemCounts = new int[10];
    public static boolean[] visited;
    public static int[] attackStats = new int[6];
    public static boolean critFlag;
    public static int countdownTimer;
    public static int[] effectCodes2 = {32770, 32771};
    public static int extraCount = 0;
    public static boolean cursorInBottomRow = false;
    public static byte availableActions;
    public static boolean blinkEnabled;
    public static boolean gameOver = false;
    public static short[][] nameTexts;
    public static int[] bonusPlaces;
    public static int[] baseValues;
    public static int[][] curStats;
    public static int[][] maxHealth;
    public static int[][] colScores;
    public static int[] ammo;
    public static int[] pendingDamage;
    public static int[] baseAttack;
    public static int[] baseBlockChance;
    public static int[][] skillTable;
    public static int[] chosenTarget;
    public static int[][] costTable;
    public static int[][] durability;
    public static boolean[] flinching;
    public static int[] energyValues;
    public static int[] colCounts;
    public static int[][] effectCodes;
    public static int[][] effectTurns;
    public static boolean[][] effectPersistent;
    public static int[][] hintGrid; // each row can have multiple hints/effects
    public static short[][][] effectLabels;
    public static int[][] typeBonuses;
    // Vertical offset of the next popup line, per side
    public static int[] scratch;
    static int pendingMatches = 0;
    static short [] PP = new short [16 * 9];
    static short [][] TT = new short [16][];
    public static int SPT;
    public static final int MAX_SPRITES = 20;
    public static SpriteAnimation[] sprites = new SpriteAnimation[MAX_SPRITES];
    public static int[] stats;
    public static boolean criticalHit;
    private static final int MAX_EFFECTS_ROW  = 100;

    //ROW EFFECTS
    public static final int REVEAL_PLACES = 26;

    public static void paint(Graphics g)
    {
        if(mode == 1 || comboCount == 1)
            return;
        dirty = false;
        g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        g.setColor(1380365);
        if(dirtyFlags == -1)
            g.fillRect(0, 0, Game.screenWidth, Game.screenHeight - 26);
        TextRenderer.selectFont(0);
        TextRenderer.selectColor(0);
        switch(mode)
        {
        case 1:
            g.setColor(1380365);
            g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
            break;

        case 2:
        case 6:
        case 7:
        case 8:
        case 14:
        case 15:
        case 16:
            paintBackground(g);
            paintTiles(g);
            paintByMode(g);
            if(mode == 16)
                GameData.drawBattlePanel(g, false);
            break;

        case 3:
            paintBackground(g);
            paintTiles(g);
            paintByMode(g);
            if(currentSide == 0)
                paintCursorMarkers(g);
            break;

        case 4:
            paintBackground(g);
            paintTiles(g);
            paintByMode(g);
            if(currentSide == 0)
                paintCursorMarkers(g);
            paintSelection(g);
            break;

        case 5:
            int playerIcon = getHudIconId();
            int playerIndex = getPlayerIconId();
            paintBackground(g);
            paintTiles(g);
            drawTile(g, playerIndex, playerIcon, bonusCount, cursorCol, true);
            drawTile(g, playerIndex, playerIcon, cursorColumn, cursorRow, true);
            paintByMode(g);
            break;

        case 9:
            paintBackground(g);
            paintTiles(g);
            paintByMode(g);
            break;

        case 10:
            paintBackground(g);
            drawDirtyPanels(g);
            paintScene(g);
            break;

        case 11:
            paintBackground(g);
            paintTiles(g);
            drawTile(g, getPlayerIconId(), getHudIconId(), cursorColumn, cursorRow, false);
            drawDirtyPanels(g);
            break;

        case 12:
            paintBackground(g);
            paintTiles(g);
            drawDirtyPanels(g);
            drawTopBanner(g, ItemEffects.activeState);
            break;

        case 13:
            paintBackground(g);
            paintTiles(g);
            drawDirtyPanels(g);
            drawBottomBanner(g, TileMap.selectedCell);
            break;

        default:
            break;
        }
        g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        drawSprites(g);
        drawPopups(g);
        if(blinkEnabled)
            dirty = true;
    }

    public static void paintBackground(Graphics g)
    {
        g.setColor(1380365);
        if(Game.screenHeight < Game.screenWidth)
        {
            g.setClip(boardLeft - 4, boardTop - 4, boardWidth + 9, (Game.screenHeight - (boardTop - 4) - 26));
            g.fillRect(boardLeft - 4, boardTop - 4, boardWidth + 9, boardHeight + 9);
        } else
        {
            g.fillRect(0, boardTop - 4, Game.screenWidth, boardHeight + 5);
        }
        if(Game.screenHeight < Game.screenWidth && boardType != 0)
        {
            if((Game.dirtyFlags & 1) == 1)
            {
                g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                g.setColor(1380365);
                g.fillRect(Game.screenWidth - 152, 0, 152, Game.screenHeight);
            }
            PagedList.drawPanel(g, 0, Game.screenWidth - 152, 0, 152, Game.screenHeight, 0, 15, false, null, 0);
            Game.dirtyFlags |= 0xffffffff;
        } else
        {
            if((Game.dirtyFlags & 1) == 1)
            {
                g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                g.setColor(1380365);
                g.fillRect(0, Game.screenHeight - 26, Game.screenWidth, 26);
                PagedList.drawPanel(g, 0, 0, (Game.screenHeight - 128 - 26 - 1) - 8, Game.screenWidth, Game.screenHeight - ((Game.screenHeight - 128 - 26 - 1) - 8), 0, 8, false, null, 0);
            }
            PagedList.drawPanel(g, 0, 0, (Game.screenHeight - 128 - 26 - 1) - 8, Game.screenWidth, Game.screenHeight - ((Game.screenHeight - 128 - 26 - 1) - 8), 0, 4, false, null, 0);
        }
        if(boardType == 6)
            drawMarkedCells(g);
    }

    public static void paintTiles(Graphics g)
    {
        g.setClip(boardLeft, boardTop, boardWidth, boardHeight);
        for(int row = cols - 1; row >= 0; row--) {
        for(int column = 0; column < rows; column++)
        {
            int tile = grid[column][row];
            if(tile == -1)
                continue;
            if(boardType == 4 && row == 0)
            {
                // Bottom-row cells that hold a slot are drawn by drawSlotEffects.
                boolean covered = false;
                for(int slot = 0; slot < baseValues[0]; slot++)
                    if(column == slotColumn(slot))
                    {
                        covered = true;
                        break;
                    }

                if(covered)
                    continue;
            }
            int frame = getTileFrame(tile);
            int sprite = getTileSprite(tile);
            drawTile(g, sprite, frame, column, row, true);
            if(boardType == 5 && row == 0 && tile != 18)
                drawTile(g, sprite, 80, column, row, false);
        }
        }

        g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        if(boardType == 4)
            drawSlotEffects(g);
    }

    public static void drawTile(Graphics g, int iconIdx, int frame, int col, int row, boolean applyOffset)
    {
        if(col < 0 || row < 0)
        {
            return;
        } else
        {
            int x = boardLeft + col * cellWidth2;
            int y = (boardTop + boardHeight - row * cellHeight) - cellHeight;
            if(applyOffset)
            {
                // Shift the tile by the running slide or drop animation.
                switch(cellFlags[col][row])
                {
                case 1:
                    x += (cellWidth2 * shiftFrame) / shiftFrames;
                    break;

                case 2:
                    x -= (cellWidth2 * shiftFrame) / shiftFrames;
                    break;

                case 3:
                    y += (cellHeight * shiftFrame) / shiftFrames;
                    break;

                case 4:
                    y -= (cellHeight * shiftFrame) / shiftFrames;
                    break;

                case 5:
                    y -= (2 * cellHeight * shiftFrame) / shiftFrames;
                    break;

                case 6:
                    y -= (3 * cellHeight * shiftFrame) / shiftFrames;
                    break;

                case 7:
                    y -= (4 * cellHeight * shiftFrame) / shiftFrames;
                    break;

                case 8:
                    y -= (5 * cellHeight * shiftFrame) / shiftFrames;
                    break;

                case 9:
                    y -= (6 * cellHeight * shiftFrame) / shiftFrames;
                    break;

                case 10:
                    y -= (7 * cellHeight * shiftFrame) / shiftFrames;
                    break;

                case 11:
                    y -= (8 * cellHeight * shiftFrame) / shiftFrames;
                    break;
                }
            }
            Game.sprites[iconIdx].drawFrame(g, frame, x, y, 0);
            return;
        }
    }

    public static void paintCursorMarkers(Graphics g)
    {
        g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        drawTile(g, getPlayerIconId(), getHudIconId(), cursorColumn, cursorRow, true);
        if(currentSide == 0 && bonusCount != -1 && cursorCol != -1)
        {
            if(cursorColumn > 0 && grid[cursorColumn - 1][cursorRow] != 18)
                markIcon[3].draw(g);
            if(cursorColumn < rows - 1 && grid[cursorColumn + 1][cursorRow] != 18)
                markIcon[1].draw(g);
            if(boardType == 5)
            {
                if(cursorRow > 1 && grid[cursorColumn][cursorRow - 1] != 18)
                    markIcon[2].draw(g);
            } else
            if(cursorRow > 0 && grid[cursorColumn][cursorRow - 1] != 18)
                markIcon[2].draw(g);
            if(cursorRow < cols - 1 && grid[cursorColumn][cursorRow + 1] != 18)
                markIcon[0].draw(g);
        }
    }

    public static void paintSelection(Graphics g)
    {
        if(cursorX == -1)
            return;
        if(countdownTimer > 0)
            return;
        if(Game.cursorVisible)
        {
            int x = cursorX;
            int y = cursorY;
            int x1 = boardLeft + x * cellWidth2;
            int y1 = (boardTop + boardHeight - y * cellHeight) - cellHeight;
            moveCursor.setPosition(x1, y1);
            moveCursor.draw(g);
            x = applyStateBonus;
            y = hintCol2;
            x1 = boardLeft + x * cellWidth2;
            y1 = (boardTop + boardHeight - y * cellHeight) - cellHeight;
            moveCursor.setPosition(x1, y1);
            moveCursor.draw(g);
        }
    }

    public static int getTileFrame(int type)
    {
        switch(type)
        {
        case 18:
            if(boardType == 5)
                return 81;
            else
                return 48;

        case 0:
            return 0;

        case 1:
            return 1;

        case 2:
            return 2;

        case 3:
            return 3;

        case 4:
            return 4;

        case 5:
            return 5;

        case 6:
            return 6;

        case 7:
            return 7;

        case 9:
            return 8;

        case 10:
            return 9;

        case 8:
            return 10;

        case 12:
            return 11;

        case 13:
            return 12;

        case 14:
            return 13;

        case 15:
            return 14;

        case 16:
            return 15;

        case 17:
            return 16;

        case 19:
            return 57;

        case 20:
            return 58;

        case 21:
            return 59;

        case 22:
            return 61;

        case 23:
            return 65;

        case 24:
            return 50;

        case 25:
            return 51;

        case 26:
            return 52;

        case 27:
            return 53;

        case 28:
            return 54;

        case 29:
            return 55;

        case 30:
            return 56;

        case 31:
            return 24;

        case 32:
            return 27;

        case 33:
            return 26;

        case 34:
            return 25;

        case 35:
            return 28;
        }
        return 0;
    }

    public static int getTileSprite(int type)
    {
        return 24;
    }

    public static int getPlayerIconId()
    {
        return 24;
    }

    public static void paintPlayerIcon(Graphics g, int iconIndex)
    {
        int x = (Game.screenWidth - 60) - 10;
        int y = 3;
        int width = 60;
        int height = 76;
        g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        PagedList.drawFrame(g, x, y, width, height, 15);
        Game.sprites[iconIndex].drawFrame(g, 0, x + width / 2, y + height / 2, 0);
    }

    public static void beginPanel(Graphics g)
    {
        TextRenderer.selectFont(0);
        TextRenderer.selectColor(0);
        g.setColor(14135);
        g.fillRect(0, 0, Game.screenWidth, (Game.screenHeight - 128 - 26 - 1 - 8) - 0);
        PagedList.drawPanel(g, 1, 0, 0, Game.screenWidth, (Game.screenHeight - 128 - 26 - 1 - 8) - 0, 0, 7, false, null, 0);
    }

    public static void paintScorePanel(Graphics g)
    {
        drawFraction(g, 2, ((gapY - gapX) + 1), gapY, 5, 0 + ((Game.screenHeight - 128 - 26 - 1 - 8) - 0) / 2, Game.screenWidth - 60 - 10 - 5, ((Game.screenHeight - 128 - 26 - 1 - 8) - 0) / 4);
    }

    public static void drawFraction(Graphics g, int iconIndex, int current, int total, int x, int y, int w, int h)
    {
        int half = w / 2;
        TextRenderer.drawText(g, iconIndex, x + half, y + h / 2, 10);
        TextRenderer.drawText(g, TextRenderer.encode((new StringBuffer()).append(current).append(" / ").append(total).toString()), (x + half) + (w - half) / 2, y + h / 2, 3);
    }

    public static void drawNumber(Graphics g, int iconIndex, int value, int x, int y, int w, int h)
    {
        int half = w / 2;
        TextRenderer.drawText(g, iconIndex, x + half, y + h / 2, 10);
        TextRenderer.drawText(g, TextRenderer.encode((new StringBuffer()).append("").append(value).toString()), (x + half) + (w - half) / 2, y + h / 2, 3);
    }

    public static int getHudIconId()
    {
        return currentSide != 0 ? 47 : 46;
    }

    public static void paintByMode(Graphics g)
    {
        switch(boardType)
        {
        case 0:
            drawDirtyPanels(g);
            break;

        case 1:
            drawHitPointsPanel(g);
            break;

        case 2:
            drawResourcePanel(g);
            break;

        case 3:
            drawStatusPanel(g);
            break;

        case 4:
            drawPanelFrame(g);
            break;

        case 5:
            drawEmptyPanel(g);
            break;

        case 6:
            drawDamagePanel(g);
            break;
        }
    }

    public static void updateState()
    {
        updatePopups();
        updateSprites();
        switch(mode)
        {
        case 1:
            Game.compactLayout = Game.layoutMode == 1 || Game.layoutMode == 3;
            dirtyFlags = -1;
            // fall through

        case 16:
            if(Game.screenHeight < Game.screenWidth)
                dirtyFlags |= 3;
            break;

        case 2:
        case 10:
        case 11:
        case 14:
        case 15:
            break;

        case 4:
            animStep = 0;
            // fall through

        default:
            if(Game.isKeyPressed(8192L, 8192L) && comboCount != 1 && GameData.baseY == 154 && GameData.paddingX == 154)
            {
                TextRenderer.resetCache();
                Game.clearScreen(1380365);
                Game.queueEvent(32);
                Game.flushScreen();
                if(!Game.compactLayout)
                    Game.compactLayout = Game.layoutMode == 1 || Game.layoutMode == 3;
                Game.dirtyFlags |= 0xffffffff;
                return;
            }
            break;

        case 12:
        case 13:
            if(Game.screenHeight < Game.screenWidth)
                dirtyFlags |= 3;
            break;
        }

        // While tiles are still sliding, only run the animation.
        if(shiftFrame > 0)
        {
            shiftFrame--;
            dirty = true;
            if(mode == 5)
            {
                for(int column = 0; column < rows; column++)
                    if(cellFlags[column][0] != 0)
                    {
                        Game.dirtyFlags |= 1;
                        break;
                    }

            }
            if(shiftFrame == 0)
            {
                for(int column = 0; column < rows; column++)
                {
                    for(int row = 0; row < cols; row++)
                        cellFlags[column][row] = 0;

                }

                shiftFrames = 0;
            }
            return;
        }

        if(blinkEnabled)
            dirtyFlags |= 3;
        advanceState();
        if(mode == 14 || mode == 15)
        {
            Game.setSoftKeys(154, 154);
            if(pendingMatches > 0)
            {
                dirty = true;
                return;
            }
        }
        dirty = true;
        if(boardType != 0 && Game.isKeyPressed(2L, 2L) && mode == 4)
            Game.queueEvent(0x40);
        int previousRow = cursorRow;
        int previousCol = cursorColumn;
        switch(mode)
        {
        case 1:
            prepareBoard(boardType);
            break;

        case 2:
            updateTurn(boardType);
            break;

        case 3:
            playHitAnimation(boardType);
            if(currentSide == 1)
                break;
            // fall through

        case 4:
            handleInput(boardType);
            break;

        case 5:
            confirmMove();
            break;

        case 6:
            resetSelection(boardType);
            break;

        case 7:
            finishTurn();
            break;

        case 8:
            processBattle(boardType);
            break;

        case 9:
            waitForTurnEnd(boardType);
            break;

        case 10:
            refreshDisplay();
            break;

        case 11:
            handleCursorMove();
            break;

        case 12:
            applyItem();
            break;

        case 13:
            consumeItem();
            break;

        case 14:
            updateStatus(boardType);
            break;

        case 15:
            updateAttackState(boardType);
            break;

        case 16:
            if(GameData.attemptRetreat())
            {
                if(boardType != 0)
                    Game.setSoftKeys(154, 194);
                comboCount = 3;
            }
            break;

        default:
            break;
        }

        if(cursorInBottomRow && (cursorColumn != previousCol || cursorRow != previousRow))
            Game.dirtyFlags |= 0xffffffff;
        cursorInBottomRow = false;
        if(cursorRow == 0)
        {
            // A cursor near the screen edge overlaps the side panels, so those need a redraw.
            int x = (Game.screenWidth - 128) / 2 + 16 * cursorColumn;
            if(x < 95 || x + 16 > Game.screenWidth - 95)
                Game.dirtyFlags |= 0xffffffff;
            cursorInBottomRow = true;
        }
        if(Game.cursorVisible && moveCursor != null)
        {
            moveCursor.advance();
        }
        for(int i = 0; i < 4; i++)
            if(markIcon[i] != null)
                markIcon[i].advance();

    }

    public static void loadLevel(int level)
    {
        byte data[][] = getLevelData(level);
        loadBoard(data, data[0].length, data.length);
        data = (byte[][])null;
        cellFlags = new byte[rows][cols];
    }

    public static byte[][] getLevelData(int level)
    {
        switch(level)
        {
        case 0:
            return GameState.loadByteMatrix(5);

        case 1:
            return GameState.loadByteMatrix(2);

        case 2:
            return GameState.loadByteMatrix(3);

        case 3:
            return GameState.loadByteMatrix(0);

        case 4:
            return GameState.loadByteMatrix(6);

        case 5:
            return GameState.loadByteMatrix(1);

        case 6:
            return GameState.loadByteMatrix(10);

        case 7:
            return GameState.loadByteMatrix(12);

        case 8:
            return GameState.loadByteMatrix(11);

        case 9:
            return GameState.loadByteMatrix(8);

        case 10:
            return GameState.loadByteMatrix(4);

        case 11:
            return GameState.loadByteMatrix(7);

        case 12:
            return GameState.loadByteMatrix(9);
        }
        return GameState.loadByteMatrix(level);
    }

    public static boolean canMatchRow(int startRow, int endRow, int column)
    {
        for(int row = startRow; row < endRow; row++)
            if(grid[column][row] == -1 || grid[column][endRow] == -1 || !blockedCells[grid[column][row]][grid[column][endRow]])
                return false;

        return true;
    }

    public static boolean canMatchColumn(int startColumn, int endColumn, int row)
    {
        for(int column = startColumn; column < endColumn; column++)
            if(grid[column][row] == -1 || grid[endColumn][row] == -1 || !blockedCells[grid[column][row]][grid[endColumn][row]])
                return false;

        return true;
    }

    public static int countTiles(int type)
    {
        int count = 0;
        for(int column = 0; column < rows; column++)
        {
            for(int row = 0; row < cols; row++)
                if(grid[column][row] == type)
                    count++;
        }
        return count;
    }

    public static void findAllMatches()
    {
        scanMatches(0, rows - 1, 0, cols - 1);
    }

    public static void scanMatches(int colMin, int colMax, int rowMin, int rowMax)
    {
        pendingCount = 0;
        if(boardType == 0)
        {
            int cells = cols * rows;
            for(int n = 0; n < cells; n++)
                visited[n] = false;

        }
        // Weight of a tile in a run: type 10 counts 5, types 12-17 count 0, the rest 1.
        for(int col = colMin; col <= colMax; col++)
        {
            for(int row = rowMin; row <= rowMax && row < cols - 2; )
            {
                int end = row + 1;
                boolean found = false;
                int first = grid[col][row];
                int weight = (first == 10) ? 5 : (first >= 12 && first <= 17) ? 0 : 1;
                if(grid[col][row] != -1 && grid[col][row + 1] != -1 && blockedCells[grid[col][row]][grid[col][row + 1]])
                {
                    int second = grid[col][row + 1];
                    weight += (second == 10) ? 5 : (second >= 12 && second <= 17) ? 0 : 1;
                    end++;
                    for(; end < cols && canMatchRow(row, end, col); end++)
                    {
                        int cell = grid[col][end];
                        weight += (cell == 10) ? 5 : (cell >= 12 && cell <= 17) ? 0 : 1;
                    }

                }
                int length = end - row;
                if(length >= 3)
                {
                    found = true;
                    int multiplier = 1;
                    int type = grid[col][row];
                    for(int n = row; n < end; n++)
                    {
                        if(boardType == 0)
                            visited[n + col * cols] = true;
                        int bonus = getLevelBonus(grid[col][n]);
                        if(bonus > 0)
                            multiplier *= bonus;
                        if(bonus == 0)
                            type = grid[col][n];
                    }

                    actions[pendingCount][0] = type;
                    actions[pendingCount][1] = weight;
                    actions[pendingCount][2] = multiplier;
                    actions[pendingCount][3] = col;
                    actions[pendingCount][4] = row;
                    actions[pendingCount][5] = -length;
                    ++pendingCount;
                }
                // A run ending on a type 12-17 tile lets that tile start the next run.
                if(found)
                    if(grid[col][end - 1] >= 12 && grid[col][end - 1] <= 17)
                        row = end - 1;
                    else
                        row = end;
                else
                    row++;
            }

        }

        for(int row = rowMin; row <= rowMax; row++)
        {
            for(int col = colMin; col <= colMax && col < rows - 2; )
            {
                int end = col + 1;
                boolean found = false;
                int first = grid[col][row];
                int weight = (first == 10) ? 5 : (first >= 12 && first <= 17) ? 0 : 1;
                if(grid[col][row] != -1 && grid[col + 1][row] != -1 && blockedCells[grid[col][row]][grid[col + 1][row]])
                {
                    int second = grid[col + 1][row];
                    weight += (second == 10) ? 5 : (second >= 12 && second <= 17) ? 0 : 1;
                    end++;
                    for(; end < rows && canMatchColumn(col, end, row); end++)
                    {
                        int cell = grid[end][row];
                        weight += (cell == 10) ? 5 : (cell >= 12 && cell <= 17) ? 0 : 1;
                    }

                }
                int length = end - col;
                if(length >= 3)
                {
                    found = true;
                    int type = grid[col][row];
                    int multiplier = 1;
                    for(int n = col; n < end; n++)
                    {
                        if(boardType == 0)
                            visited[n * cols + row] = true;
                        int bonus = getLevelBonus(grid[n][row]);
                        if(bonus > 0)
                            multiplier *= bonus;
                        if(bonus == 0)
                            type = grid[n][row];
                    }

                    actions[pendingCount][0] = type;
                    actions[pendingCount][1] = weight;
                    actions[pendingCount][2] = multiplier;
                    actions[pendingCount][3] = col;
                    actions[pendingCount][4] = row;
                    actions[pendingCount][5] = length;
                    ++pendingCount;
                }
                if(found)
                    if(grid[end - 1][row] >= 12 && grid[end - 1][row] <= 17)
                        col = end - 1;
                    else
                        col = end;
                else
                    col++;
            }

        }

    }
}
