import javax.microedition.lcdui.Graphics;

// Battle board: painting of the board and its panels, the turn dispatch and the match scanning.
class BattleController
{
    public static int state;
    public static int comboCount;
    public static int battleTurn;
    public static int battleResult;
    public static int battleMode;
    public static boolean paused;
    public static boolean finished;
    public static int boardType;
    public static boolean[][] tilesMatch;
    public static int boardRows;
    public static int boardColumns;
    public static int[][] grid;
    public static byte[][] grid2;
    public static int[][] actions;
    public static int pendingCount;
    public static int inputStep;
    public static int[] scores;
    public static byte[][][] sideData = new byte[2][][];
    public static byte[] sideFlags = new byte[2];
    public static int[] sideValues = new int[2];
    public static int swapFromX;
    public static int swapFromY;
    public static int swapToX;
    public static int swapToY;
    public static int moveCount;
    public static int moveLimit;
    public static String message;
    public static int selectedX;
    public static int selectedY;
    public static int levelIndex;
    public static int cursorMode;
    public static int bonusCount;
    public static int remainingTurns;
    public static int totalTurns;
    public static boolean victory;
    public static boolean needsRepaint;
    public static int redrawMask;
    public static int cursorColumn;
    public static int cursorRow;
    public static int playerScore;
    public static int enemyScore;
    public static byte[][] directionOffsets = {
        {0, 0},
        {0, 1},
        {1, 1},
        {1, 0},
        {1, -1},
        {0, -1},
        {-1, -1},
        {-1, 0},
        {-1, 1}};
    public static int boardLeft;
    public static int boardTop;
    public static int boardWidth;
    public static int boardHeight;
    public static int cellWidth;
    public static int cellHeight;
    public static int shiftFrame;
    public static int shiftFrames;
    public static int[] unitIds;
    public static Animation moveCursor;
    public static Animation[] markIcon = new Animation[4];
    public static int itemX;
    public static int itemY;
    public static int[] animDelta = new int[10];
    public static boolean[] matchedCells;
    public static int[] iconAnim = new int[6];
    public static boolean itemUsed;
    public static int countdownTimer;
    public static int[] eventCodes = {32770, 32771};
    public static int eventIndex = 0;
    public static boolean cursorInBottomRow = false;
    public static byte lastDirection;
    public static boolean soundOn;
    public static boolean forceRedraw;
    public static boolean demoMode = false;
    public static short[][] unitStats;
    public static int[] slotValues;
    public static int[] slotCounts;
    public static int[][] unitTable;
    public static int[][] effectTable;
    public static int[][] bonusTable;
    public static int[] unitLevels;
    public static int[] unitHealth;
    public static int[] unitAttack;
    public static int[] unitDefense;
    public static int[][] saveData;
    public static int[] stageScores;
    public static int[][] enemyTable;
    public static int[][] rewardTable;
    public static boolean[] unlockedStages;
    public static int[] itemCounts;
    public static int[] itemPrices;
    public static int[][] pathTable;
    public static int[][] spawnTable;
    public static boolean[][] revealedCells;
    public static int[][] eventTable;
    public static short[][][] animationFrames;
    public static int[][] dialogTable;
    public static int[] dialogIndex;
    static int pendingAnimations = 0;
    static short[] tileBuffer = new short[144];
    static short[][] rowBuffers = new short[16][];
    public static int selectedIndex;
    public static Animation[] selections = new Animation[20];

    public static void paint(Graphics g)
    {
        if(state == 1 || comboCount == 1)
            return;
        needsRepaint = false;
        g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        g.setColor(1380365);
        if(redrawMask == -1)
            g.fillRect(0, 0, Game.screenWidth, Game.screenHeight - 26);
        TextRenderer.selectFont(0);
        TextRenderer.selectColor(0);
        switch(state)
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
            if(state == 16)
                BattleDialog.drawBattlePanel(g, false);
            break;

        case 3:
            paintBackground(g);
            paintTiles(g);
            paintByMode(g);
            if(cursorMode == 0)
                paintCursorMarkers(g);
            break;

        case 4:
            paintBackground(g);
            paintTiles(g);
            paintByMode(g);
            if(cursorMode == 0)
                paintCursorMarkers(g);
            paintSelection(g);
            break;

        case 5:
            int playerIcon = getHudIconId();
            int playerIndex = getPlayerIconId();
            paintBackground(g);
            paintTiles(g);
            drawTile(g, playerIndex, playerIcon, selectedX, selectedY, true);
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
            drawTopBanner(g, ItemPanel.activeState);
            break;

        case 13:
            paintBackground(g);
            paintTiles(g);
            drawDirtyPanels(g);
            drawBottomBanner(g, TargetPanel.selectedCell);
            break;

        default:
            break;
        }
        g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        drawSprites(g);
        drawPopups(g);
        if(forceRedraw)
            needsRepaint = true;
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
            UiPainter.drawPanel(g, 0, Game.screenWidth - 152, 0, 152, Game.screenHeight, 0, 15, false, null, 0);
            Game.dirtyFlags |= 0xffffffff;
        } else
        {
            if((Game.dirtyFlags & 1) == 1)
            {
                g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                g.setColor(1380365);
                g.fillRect(0, Game.screenHeight - 26, Game.screenWidth, 26);
                UiPainter.drawPanel(g, 0, 0, (Game.screenHeight - 128 - 26 - 1) - 8, Game.screenWidth, Game.screenHeight - ((Game.screenHeight - 128 - 26 - 1) - 8), 0, 8, false, null, 0);
            }
            UiPainter.drawPanel(g, 0, 0, (Game.screenHeight - 128 - 26 - 1) - 8, Game.screenWidth, Game.screenHeight - ((Game.screenHeight - 128 - 26 - 1) - 8), 0, 4, false, null, 0);
        }
        if(boardType == 6)
            paintResultBackground(g);
    }

    public static void paintTiles(Graphics g)
    {
        g.setClip(boardLeft, boardTop, boardWidth, boardHeight);
        for(int row = boardRows - 1; row >= 0; row--) {
        for(int column = 0; column < boardColumns; column++)
        {
            int tile = grid[column][row];
            if(tile == -1)
                continue;
            if(boardType == 4 && row == 0)
            {
                // Bottom-row cells that hold a slot are drawn by paintUnitIcons.
                boolean covered = false;
                for(int slot = 0; slot < slotCounts[0]; slot++)
                    if(column == getSlotColumn(slot))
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
            paintUnitIcons(g);
    }

    public static void drawTile(Graphics g, int iconIdx, int frame, int col, int row, boolean applyOffset)
    {
        if(col < 0 || row < 0)
        {
            return;
        } else
        {
            int x = boardLeft + col * cellWidth;
            int y = (boardTop + boardHeight - row * cellHeight) - cellHeight;
            if(applyOffset)
            {
                // Shift the tile by the running slide or drop animation.
                switch(grid2[col][row])
                {
                case 1:
                    x += (cellWidth * shiftFrame) / shiftFrames;
                    break;

                case 2:
                    x -= (cellWidth * shiftFrame) / shiftFrames;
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
        if(cursorMode == 0 && selectedX != -1 && selectedY != -1)
        {
            if(cursorColumn > 0 && grid[cursorColumn - 1][cursorRow] != 18)
                markIcon[3].draw(g);
            if(cursorColumn < boardColumns - 1 && grid[cursorColumn + 1][cursorRow] != 18)
                markIcon[1].draw(g);
            if(boardType == 5)
            {
                if(cursorRow > 1 && grid[cursorColumn][cursorRow - 1] != 18)
                    markIcon[2].draw(g);
            } else
            if(cursorRow > 0 && grid[cursorColumn][cursorRow - 1] != 18)
                markIcon[2].draw(g);
            if(cursorRow < boardRows - 1 && grid[cursorColumn][cursorRow + 1] != 18)
                markIcon[0].draw(g);
        }
    }

    public static void paintSelection(Graphics g)
    {
        if(swapFromX == -1)
            return;
        if(countdownTimer > 0)
            return;
        if(Game.cursorVisible)
        {
            int x = swapFromX;
            int y = swapFromY;
            int x1 = boardLeft + x * cellWidth;
            int y1 = (boardTop + boardHeight - y * cellHeight) - cellHeight;
            moveCursor.setPosition(x1, y1);
            moveCursor.draw(g);
            x = swapToX;
            y = swapToY;
            x1 = boardLeft + x * cellWidth;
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

    public static void paintPlayerIcon(Graphics g, int iconIndex)
    {
        int x = (Game.screenWidth - 60) - 10;
        int y = 3;
        int width = 60;
        int height = 76;
        g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        UiPainter.drawFrame(g, x, y, width, height, 15);
        Game.sprites[iconIndex].drawFrame(g, 0, x + width / 2, y + height / 2, 0);
    }

    public static void paintHeaderBar(Graphics g)
    {
        TextRenderer.selectFont(0);
        TextRenderer.selectColor(0);
        g.setColor(14135);
        g.fillRect(0, 0, Game.screenWidth, (Game.screenHeight - 128 - 26 - 1 - 8) - 0);
        UiPainter.drawPanel(g, 1, 0, 0, Game.screenWidth, (Game.screenHeight - 128 - 26 - 1 - 8) - 0, 0, 7, false, null, 0);
    }

    public static void paintScorePanel(Graphics g)
    {
        drawFraction(g, 2, ((totalTurns - remainingTurns) + 1), totalTurns, 5, 0 + ((Game.screenHeight - 128 - 26 - 1 - 8) - 0) / 2, Game.screenWidth - 60 - 10 - 5, ((Game.screenHeight - 128 - 26 - 1 - 8) - 0) / 4);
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
        return cursorMode != 0 ? 47 : 46;
    }

    public static void paintByMode(Graphics g)
    {
        switch(boardType)
        {
        case 0:
            drawDirtyPanels(g);
            break;

        case 1:
            paintStatsPanel(g);
            break;

        case 2:
            paintSkillPanel(g);
            break;

        case 3:
            paintSummaryPanel(g);
            break;

        case 4:
            paintLogPanel(g);
            break;

        case 5:
            paintEmptyPanel(g);
            break;

        case 6:
            paintResultPanel(g);
            break;
        }
    }

    public static void updateState()
    {
        updatePopups();
        advanceStage();
        switch(state)
        {
        case 1:
            Game.compactLayout = Game.layoutMode == 1 || Game.layoutMode == 3;
            redrawMask = -1;
            // fall through

        case 16:
            if(Game.screenHeight < Game.screenWidth)
                redrawMask |= 3;
            break;

        case 2:
        case 10:
        case 11:
        case 14:
        case 15:
            break;

        case 4:
            inputStep = 0;
            // fall through

        default:
            if(Game.isKeyPressed(8192L, 8192L) && comboCount != 1 && BattleDialog.baseY == 154 && BattleDialog.paddingX == 154)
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
                redrawMask |= 3;
            break;
        }

        // While tiles are still sliding, only run the animation.
        if(shiftFrame > 0)
        {
            shiftFrame--;
            needsRepaint = true;
            if(state == 5)
            {
                for(int column = 0; column < boardColumns; column++)
                    if(grid2[column][0] != 0)
                    {
                        Game.dirtyFlags |= 1;
                        break;
                    }

            }
            if(shiftFrame == 0)
            {
                for(int column = 0; column < boardColumns; column++)
                {
                    for(int row = 0; row < boardRows; row++)
                        grid2[column][row] = 0;

                }

                shiftFrames = 0;
            }
            return;
        }

        if(forceRedraw)
            redrawMask |= 3;
        advanceState();
        if(state == 14 || state == 15)
        {
            Game.setSoftKeys(154, 154);
            if(pendingAnimations > 0)
            {
                needsRepaint = true;
                return;
            }
        }
        needsRepaint = true;
        if(boardType != 0 && Game.isKeyPressed(2L, 2L) && state == 4)
            Game.queueEvent(0x40);
        int previousRow = cursorRow;
        int previousCol = cursorColumn;
        switch(state)
        {
        case 1:
            prepareBoard(boardType);
            break;

        case 2:
            updateTurn(boardType);
            break;

        case 3:
            playHitAnimation(boardType);
            if(cursorMode == 1)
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
            if(BattleDialog.attemptRetreat())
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
        grid2 = new byte[boardColumns][boardRows];
    }

    public static byte[][] getLevelData(int level)
    {
        switch(level)
        {
        case 0:
            return LevelData.loadByteMatrix(5);

        case 1:
            return LevelData.loadByteMatrix(2);

        case 2:
            return LevelData.loadByteMatrix(3);

        case 3:
            return LevelData.loadByteMatrix(0);

        case 4:
            return LevelData.loadByteMatrix(6);

        case 5:
            return LevelData.loadByteMatrix(1);

        case 6:
            return LevelData.loadByteMatrix(10);

        case 7:
            return LevelData.loadByteMatrix(12);

        case 8:
            return LevelData.loadByteMatrix(11);

        case 9:
            return LevelData.loadByteMatrix(8);

        case 10:
            return LevelData.loadByteMatrix(4);

        case 11:
            return LevelData.loadByteMatrix(7);

        case 12:
            return LevelData.loadByteMatrix(9);
        }
        return LevelData.loadByteMatrix(level);
    }

    public static boolean canMatchRow(int startRow, int endRow, int column)
    {
        for(int row = startRow; row < endRow; row++)
            if(grid[column][row] == -1 || grid[column][endRow] == -1 || !tilesMatch[grid[column][row]][grid[column][endRow]])
                return false;

        return true;
    }

    public static boolean canMatchColumn(int startColumn, int endColumn, int row)
    {
        for(int column = startColumn; column < endColumn; column++)
            if(grid[column][row] == -1 || grid[endColumn][row] == -1 || !tilesMatch[grid[column][row]][grid[endColumn][row]])
                return false;

        return true;
    }

    public static int countTiles(int type)
    {
        int count = 0;
        for(int column = 0; column < boardColumns; column++)
        {
            for(int row = 0; row < boardRows; row++)
                if(grid[column][row] == type)
                    count++;
        }
        return count;
    }

    public static void findAllMatches()
    {
        scanMatches(0, boardColumns - 1, 0, boardRows - 1);
    }

    public static void scanMatches(int colMin, int colMax, int rowMin, int rowMax)
    {
        pendingCount = 0;
        if(boardType == 0)
        {
            int cells = boardRows * boardColumns;
            for(int n = 0; n < cells; n++)
                matchedCells[n] = false;

        }
        // Weight of a tile in a run: type 10 counts 5, types 12-17 count 0, the rest 1.
        for(int col = colMin; col <= colMax; col++)
        {
            for(int row = rowMin; row <= rowMax && row < boardRows - 2; )
            {
                int end = row + 1;
                boolean found = false;
                int first = grid[col][row];
                int weight = (first == 10) ? 5 : (first >= 12 && first <= 17) ? 0 : 1;
                if(grid[col][row] != -1 && grid[col][row + 1] != -1 && tilesMatch[grid[col][row]][grid[col][row + 1]])
                {
                    int second = grid[col][row + 1];
                    weight += (second == 10) ? 5 : (second >= 12 && second <= 17) ? 0 : 1;
                    end++;
                    for(; end < boardRows && canMatchRow(row, end, col); end++)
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
                            matchedCells[n + col * boardRows] = true;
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
            for(int col = colMin; col <= colMax && col < boardColumns - 2; )
            {
                int end = col + 1;
                boolean found = false;
                int first = grid[col][row];
                int weight = (first == 10) ? 5 : (first >= 12 && first <= 17) ? 0 : 1;
                if(grid[col][row] != -1 && grid[col + 1][row] != -1 && tilesMatch[grid[col][row]][grid[col + 1][row]])
                {
                    int second = grid[col + 1][row];
                    weight += (second == 10) ? 5 : (second >= 12 && second <= 17) ? 0 : 1;
                    end++;
                    for(; end < boardColumns && canMatchColumn(col, end, row); end++)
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
                            matchedCells[n * boardRows + row] = true;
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
