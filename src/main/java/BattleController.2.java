/**
 * Gem board state and logic: swapping cells, checking for matches, refilling the board,
 * spawn tables, board layout and the per-turn advance step.
 */
class BattleController
{
    public static int selectRow1;
    public static int selectCol1;
    public static int selectRow2;
    public static int selectCol2;
    public static boolean active;
    public static boolean swapPending;
    public static int boardType;
    // true where two gem ids can continue a run
    public static boolean[][] blockedCells;
    public static int cols;
    public static int rows;
    public static int[][] grid;
    public static byte[][] cellFlags;
    public static int[][] actions;
    public static int pendingCount;
    public static int animStep;
    public static int[] slotValues;
    public static byte[][][] layers = new byte[2][][];
    public static byte[] levelSlots = new byte[2];
    public static int[] costs = new int[2];
    public static int cursorX;
    public static int cursorY;
    public static int applyStateBonus;
    public static int hintCol2;
    public static int animFrame;
    public static String label;
    public static int moveCount;
    public static int turnCount;
    public static int roundCount;
    public static int currentSide;
    public static boolean inputLocked;
    public static boolean redrawNeeded;
    public static int stepTimer;
    public static int stepDelay;
    // neighbour offsets
    public static byte[][] directions = {{0, 0}, {0, 1}, {1, 1}, {1, 0}, {1, -1}, {0, -1}, {-1, -1}, {-1, 0}, {-1, 1}};
    public static int boardLeft;
    public static int boardTop;
    public static int boardWidth;
    public static int boardHeight;
    public static int cellWidth2;
    public static int cellHeight;
    // gem colours
    public static int[] activeSlots;
    public static int activeUnit;
    public static int[] counters = new int[10];
    public static boolean[] visited;
    public static int[] attackStats = new int[6];
    public static int[] baseValues;
    public static int[] bonusPlaces;
    public static boolean[] flinching;
    public static int spriteCount;
    public static Entity[] sprites = new Entity[20];

    public static void swapGems(int fromRow, int fromCol, int toRow, int toCol, boolean doecho)
    {
        int temp = grid[fromRow][fromCol];
        grid[fromRow][fromCol] = grid[toRow][toCol];
        grid[toRow][toCol] = temp;
        if (doecho)
        {
            // mark how the moved cells travelled
            if (fromRow != toRow)
            {
                if (fromRow > toRow)
                {
                    cellFlags[fromRow][fromCol] = 2;
                    cellFlags[toRow][toCol] = 1;
                }
                else
                {
                    cellFlags[fromRow][fromCol] = 1;
                    cellFlags[toRow][toCol] = 2;
                }
            }
            else // fromCol != toCol
            {
                if (fromCol > toCol)
                {
                    if (grid[fromRow][fromCol] != -1)
                    {
                        cellFlags[fromRow][fromCol] = 3;
                    }
                    switch (fromCol - toCol)
                    {
                        case 1:
                            cellFlags[toRow][toCol] = 4;
                            break;
                        case 2:
                            cellFlags[toRow][toCol] = 5;
                            break;
                        case 3:
                            cellFlags[toRow][toCol] = 6;
                            break;
                        case 4:
                            cellFlags[toRow][toCol] = 7;
                            break;
                        case 5:
                            cellFlags[toRow][toCol] = 8;
                            break;
                        case 6:
                            cellFlags[toRow][toCol] = 9;
                            break;
                        case 7:
                            cellFlags[toRow][toCol] = 10;
                            break;
                        case 8:
                            cellFlags[toRow][toCol] = 11;
                            break;
                    }
                }
                else // toCol > fromCol
                {
                    if (grid[toRow][toCol] != -1)
                    {
                        cellFlags[toRow][toCol] = 3;
                    }
                    switch (toCol - fromCol)
                    {
                        case 1:
                            cellFlags[fromRow][fromCol] = 4;
                            break;
                        case 2:
                            cellFlags[fromRow][fromCol] = 5;
                            break;
                        case 3:
                            cellFlags[fromRow][fromCol] = 6;
                            break;
                        case 4:
                            cellFlags[fromRow][fromCol] = 7;
                            break;
                        case 5:
                            cellFlags[fromRow][fromCol] = 8;
                            break;
                        case 6:
                            cellFlags[fromRow][fromCol] = 9;
                            break;
                        case 7:
                            cellFlags[fromRow][fromCol] = 10;
                            break;
                        case 8:
                            cellFlags[fromRow][fromCol] = 11;
                            break;
                    }
                }
            }
        }
    }

    /**
     * Tries swapping each cell of this share of the board with its lower and right
     * neighbour and keeps the best-scoring swap that makes a match.
     * @param depth passed on to scoreAction
     * @param side passed on to scoreAction
     * @param nth which share of the board to scan
     * @param threads into how many shares the board is split
     * @return the best score found so far
     */
    public static int scanBestMove(int depth, int side, int nth, int threads)
    {
        if (nth == 0) // if inside first thread...
        {
            cursorX = -1;
            cursorY = -1;
            applyStateBonus = -1;
            hintCol2 = -1;
            animFrame = 0;
            active = true;
        }
        boolean doNotAlignTwoHeroes =
            boardType == 5;
        // each call scans its own share of the cells
        int thisIter = cols * rows / threads;
        int thisBeg = nth * thisIter;
        int thisEnd = (nth + 1) * thisIter;
        for (int tmp = thisBeg; tmp < thisEnd; tmp++)
        {
            int r1 = tmp / cols;
            int c1 = tmp % cols;
            if (doNotAlignTwoHeroes && c1 == 0)
            {
                continue;
            }
            if (grid[r1][c1] == 18) continue;
            int r2, c2;
            int r2Limit0 = r1 - 2;
            int r2Limit0b = 0;
            int r2Limit0c = r2Limit0b >= r2Limit0 ? r2Limit0b : r2Limit0;
            int r2Limit1 = rows - 1;
            int r2Limit1b = r1 + 1;
            int r2Limit1c = r2Limit1 <= r2Limit1b ? r2Limit1 : r2Limit1b;
            int c2Limit0 = c1 - 2;
            int c2Limit0b = 0;
            int c2Limit0c = c2Limit0b >= c2Limit0 ? c2Limit0b : c2Limit0;
            int c2Limit1 = cols - 1;
            int c2Limit1b = c1 + 1;
            int c2Limit1c = c2Limit1 <= c2Limit1b ? c2Limit1 : c2Limit1b;
            // check swaps for (r1,c1) and --one down--
            r2 = r1 + 1;
            c2 = c1;
            if (r2 < rows && grid[r2][c2] != 18)
            {
                swapGems(r1, c1, r2, c2, false);
                scanMatches(r2Limit0c, r2Limit1c, c2Limit0c, c2);
                if (pendingCount > 0) // then there's a match
                {
                    active = false;
                    int compute = 0;
                    for (int n = 0; n < pendingCount; n++)
                    {
                        switch (boardType)
                        {
                            case 1:
                                compute = computeUnitScore(n);
                                break;
                            case 2:
                                compute = computeItemValue(n);
                                break;
                            case 3:
                                compute = computeRiskValue(n);
                                break;
                            case 4:
                            case 6:
                                compute = computeBonusValue(n);
                                break;
                            case 5:
                                compute = computeWeightedValue(n);
                                break;
                            default:
                                compute = scoreAction(depth, n, side);
                                break;
                        }
                    }
                    if (compute > animFrame || cursorX == -1 || (compute == animFrame && (0 + (Main.random.nextInt() & 0x7fffffff) % 2 == 1)))
                    {
                        animFrame = compute;
                        cursorX = r1;
                        cursorY = c1;
                        applyStateBonus = r2;
                        hintCol2 = c2;
                    }
                }
                swapGems(r1, c1, r2, c2, false);
            }
            // check swap for (r1,c1) and --one right--
            r2 = r1;
            c2 = c1 + 1;
            if (c2 < cols && grid[r2][c2] != 18)
            {
                swapGems(r1, c1, r2, c2, false);
                scanMatches(r2Limit0c, r1, c2Limit0c, c2Limit1c);
                if (pendingCount > 0) // then there's a match
                {
                    active = false;
                    int compute = 0;
                    for (int n = 0; n < pendingCount; n++)
                    {
                        switch (boardType)
                        {
                            case 1:
                                compute = computeUnitScore(n);
                                break;
                            case 2:
                                compute = computeItemValue(n);
                                break;
                            case 3:
                                compute = computeRiskValue(n);
                                break;
                            case 4:
                            case 6:
                                compute = computeBonusValue(n);
                                break;
                            case 5:
                                compute = computeWeightedValue(n);
                                break;
                            default:
                                compute = scoreAction(depth, n, side);
                                break;
                        }
                    }
                    if (compute > animFrame || cursorX == -1 || (compute == animFrame && (0 + (Main.random.nextInt() & 0x7fffffff) % 2 == 1)))
                    {
                        animFrame = compute;
                        cursorX = r1;
                        cursorY = c1;
                        applyStateBonus = r2;
                        hintCol2 = c2;
                    }
                }
                swapGems(r1, c1, r2, c2, false);
            }
        }
        return animFrame;
    }

    /**
     * Moves gems into empty cells and refills empty cells that nothing can reach.
     * @return the longest distance a gem moved, or 1 if only refills happened
     */
    public static int clearMatches()
    {
        int countRemoved = 0;
        for (int i = 0; i < rows; i++)
        {
            for (int j = 0; j < cols; j++)
            {
                if (grid[i][j] == -1)
                {
                    // look along the row for a gem to move into this cell
                    int check0 = i;
                    int check1 = j + 1;
                    while (check0 >= 0 && check0 < rows
                        && check1 >= 0 && check1 < cols)
                    {
                        if (isTargetless(grid[check0][check1]))
                        {
                            break;
                        }
                        if (isActive(grid[check0][check1]))
                        {
                            swapGems(i, j, check0, check1, true);
                            if (check1 - j > countRemoved)
                                countRemoved = check1 - j;
                            break;
                        }
                        check1++;
                    }
                }
            }
        }
        boolean mustRefill = false;
        // refill the board for empty cells
        for (int i = 0; i < rows; i++)
        {
            for (int j = 0; j < cols; j++)
            {
                if (grid[i][j] == -1)
                {
                    int check0 = i;
                    int check1 = j + 1;
                    boolean clean = true;
                    mustRefill = true;
                    while (check0 >= 0 && check0 < rows
                        && check1 >= 0 && check1 < cols)
                    {
                        if (isTargetless(grid[check0][check1]))
                        {
                            clean = false;
                            break;
                        }
                        check1++;
                    }
                    if (clean)
                    {
                        grid[i][j] = pickGem();
                        // aesthetics
                        switch (j)
                        {
                            case 0:
                                cellFlags[i][j] = 11;
                                break;
                            case 1:
                                cellFlags[i][j] = 10;
                                break;
                            case 2:
                                cellFlags[i][j] = 9;
                                break;
                            case 3:
                                cellFlags[i][j] = 8;
                                break;
                            case 4:
                                cellFlags[i][j] = 7;
                                break;
                            case 5:
                                cellFlags[i][j] = 6;
                                break;
                            case 6:
                                cellFlags[i][j] = 5;
                                break;
                            case 7:
                                cellFlags[i][j] = 4;
                                break;
                        }
                    }
                }
            }
        }
        if (mustRefill == true && countRemoved == 0)
            countRemoved = 1;
        return countRemoved;
    }

    /**
     * @return true if the board holds no run of three or more
     */
    public static boolean isStable()
    {
        for (int i = 0; i < rows; i++)
        {
            for (int j = 0; j < cols - 2; j++)
            {
                int l = j + 1;
                if (grid[i][j] != -1 && grid[i][l] != -1 && blockedCells[grid[i][j]][grid[i][l]])
                {
                    l++;
                    while (l < cols) {
                        if (canMatchRow(j, l, i)) {
                            l++;
                        } else {
                            break;
                        }
                    }
                }
                // l - j gives the matching length
                if (l - j >= 3)
                {
                    return false;
                }
            }
        }
        for (int i = 0; i < cols; i++)
        {
            for (int j = 0; j < rows - 2; j++)
            {
                int l = j + 1;
                if (grid[j][i] != -1 && grid[l][i] != -1 && blockedCells[grid[j][i]][grid[l][i]])
                {
                    l++;
                    while (l < rows)
                    {
                        if (canMatchColumn(j, l, i))
                        {
                            l++;
                        }
                        else
                        {
                            break;
                        }
                    }
                }
                // l - j gives the matching length
                if (l - j >= 3)
                {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Checks whether swapping the two cells is a legal move. When it is not and both
     * positions are set, label holds the reason.
     * @return true if the swap makes a match
     */
    public static boolean trySwap(int r1, int c1, int r2, int c2)
    {
        label = "";
        if (r1 == -1 || c1 == -1 || r2 == -1 || c2 == -1)
            return false;
        // cells holding 18 cannot be swapped
        if (grid[r1][c1] == 18 || grid[r2][c2] == 18)
        {
            label = "one of the gems was not swappable";
            return false;
        }
        // same row
        if (r1 == r2)
        {
            int dC = c2 - c1 > 0 ? c2 - c1 : -(c2 - c1);
            if (dC != 1)
            {
                label = "gems not next to each other";
                return false;
            }
        }
        // same column
        else if (c1 == c2)
        {
            int dR = r2 - r1 > 0 ? r2 - r1 : -(r2 - r1);
            if (dR != 1)
            {
                label = "gems not next to each other";
                return false;
            }
        }
        else
        {
            label = "gems not in same row or column";
            return false;
        }
        // Perform swap
        // If swap forced a match, then return swap success
        // Otherwise, undo swap, return swap failure
        swapGems(r1, c1, r2, c2, false);
        if (isStable())
        {
            label = "move does not result in a match";
            swapGems(r1, c1, r2, c2, false);
            return false;
        }
        else
        {
            swapGems(r1, c1, r2, c2, false);
        }
        return true;
    }

    /**
     * @param id the spawn table to build
     * @return pairs of gem id and weight, or null for an unknown id
     */
    public static byte [][] getSpawnTable(int id)
    {
        byte [][] returner = null;
        switch (id)
        {
            case 1:
                returner = new byte [][]
                {
                    { 0,14 }, { 3,14 }, { 2,14 }, { 1,14 },
                    { 4,14 }, { 9,14 }, { 10,1 }, { 8,14 },
                    { 11,1 }
                };
                break;
            case 2:
                returner = new byte [][]
                {
                    { 12,07 }, { 13,06 }, { 14,05 }, { 15,04 }, { 16,03 }, { 17,02 }
                };
                break;
            case 3:
                returner = new byte [][]
                {
                    { 0,10 }, { 3,10 }, { 2,10 }, { 1,10 }, { 4,10 }, { 5,10 }
                };
                break;
            case 4:
                returner = new byte [][]
                {
                    { 19,60 }, { 20,48 }, { 21,36 }, { 22,03 }, { 23,01 }
                };
                break;
            case 5:
                returner = new byte [][]
                {
                    { 24,20 }, { 25,20 }, { 26,20 },
                    { 27,20 }, { 28,20 }
                };
                break;
            case 6:
                returner = new byte [][]
                {
                    { 24,20 }, { 26,20 }, { 27,20 }, { 28,20 },
                    { 29,20 }, { 30,05 }
                };
                break;
            case 7:
                returner = new byte [][]
                {
                    { 00,20 }, { 03,20 }, { 02,20 }, { 01,20 },
                    { 04,20 }, { 05,20 }, { 06,20 }
                };
                break;
            case 8:
                returner = new byte [][]
                {
                    { 31,25 }, { 34,25 }, { 33,25 },
                    { 32,25 }, { 35,20 }
                };
                break;
        }
        return returner;
    }

    /**
     * Installs a spawn table in a slot and sums its weights.
     * @param slot which slot to set
     * @param table pairs of gem id and weight
     * @param level how many entries of the table are used
     */
    public static void setSpawnTable(int slot, byte [][] table, byte level)
    {
        layers[slot] = table;
        levelSlots[slot] = level;
        costs[slot] = 0;
        for (int n = 0; n < level; n++)
        {
            costs[slot] += layers[slot][n][1];
        }
    }

    /**
     * Changes the weight of one gem in a slot's spawn table.
     * @param slot the slot
     * @param relative the gem id
     * @param newSpawnRate the new weight
     */
    public static void setSpawnWeight(int slot, int relative, byte newSpawnRate)
    {
        for (int n = 0; n < levelSlots[slot]; n++)
        {
            if (layers[slot][n][0] == relative)
            {
                costs[slot] -= layers[slot][n][1];
                layers[slot][n][1] = newSpawnRate;
                costs[slot] += newSpawnRate;
                break;
            }
        }
    }

    public static int pickGem()
    {
        int got = pickWeightedGem(0);
        // gem 11 is drawn again from the second table
        if (got == 11)
            got = pickWeightedGem(1);
        return got;
    }

    public static int pickWeightedGem(int slot)
    {
        // pick a random point within the total weight and walk the table to it
        int n, mseed = 1 + (Main.random.nextInt() & 0x7fffffff) % (costs[slot] - 1 + 1);
        for (n = 0; n < levelSlots[slot]; n++)
        {
            mseed -= layers[slot][n][1];
            if (mseed <= 0)
                break;
        }
        if (n < levelSlots[slot])
            return layers[slot][n][0];
        return -1;
    }

    /**
     * Fills every empty cell and repeats until the board holds no match.
     */
    public static void refillBoard()
    {
        do
        {
            for (int i = 0; i < rows; i++)
            {
                for (int j = 0; j < cols; j++)
                {
                    if (grid[i][j] == -1)
                    {
                        grid[i][j] = pickGem();
                        // on board type 4 a slot's cell may not get that slot's gem
                        if (boardType == 4)
                        {
                            for (int h = 0; h < bonusPlaces[0]; h++)
                            {
                                int restrict0 = slotRow(h);
                                int restrict1 = slotPriority(h, bonusPlaces[0]);
                                if (i == restrict0 && j == restrict1)
                                    {
                                        while (grid[i][j] == attackStats[h])
                                            grid[i][j] = pickGem();
                                    }
                            }
                        }
                    }
                }
            }
            findAllMatches();
            if (pendingCount > 0)
            {
                for (int q = 0; q < pendingCount; q++)
                {
                    int length = actions[q][5];
                    int cenrow = actions[q][3];
                    int cencol = actions[q][4];
                    // empty the inner cells of the match so they are drawn again
                    for (int n = 1; n < (length > 0 ? length : -length) - 1; n++)
                    {
                        if (length > 0)
                            grid[cenrow + n][cencol] = -1;
                        else
                            grid[cenrow][cencol + n] = -1;
                    }
                }
            }
        }
        while (pendingCount > 0);
    }

    public static void loadBoard(byte[][] mGrid, int rows, int cols)
    {
        BattleController.rows = rows;
        BattleController.cols = cols;
        grid = new int[rows][cols];
        visited = new boolean[rows * cols];
        actions = new int[rows * cols][6];
        // source rows are read from the last one up and stored as columns
        for (int i = cols - 1; i >= 0; i--)
        {
            int stretchOut = cols - 1 - i;
            for (int j = 0; j < rows; j++)
            {
                byte valueIs = mGrid[i][j];
                grid[j][stretchOut] = valueIs;
            }
        }
    }

    public static void layoutBoard()
    {
        // move the sprites back to board-relative positions before the offset changes
        for (int n = 0; n < spriteCount; n++)
        {
            sprites[n].setPosition(sprites[n].getX() - boardLeft, sprites[n].getY() - boardTop);
        }
        boardLeft = (Main.width - 128) / 2;
        boardWidth = 128;
        if (boardType == 5)
        {
            boardTop = Main.height - 96 - 52 - 1;
            boardHeight = 96;
        }
        else
        {
            boardTop = Main.height - 128 - 26 - 1;
            boardHeight = 128;
        }
        for (int n = 0; n < spriteCount; n++)
        {
            sprites[n].setPosition(sprites[n].getX() + boardLeft, sprites[n].getY() + boardTop);
        }
        cellWidth2 = boardWidth / rows;
        cellHeight = boardHeight / cols;
        if (activeSlots == null)
        {
            activeSlots = new int[5];
            activeSlots[0] = 0xff0000; // red
            activeSlots[3] = 0x00ff00; // green
            activeSlots[2] = 0x0000ff; // blue
            activeSlots[1] = 0xffff00; // yellow
            activeSlots[4] = 0x800080; // purple
        }
    }

    public static void advanceStage()
    {
        if (animStep == 5 && boardType != 0)
        {
            short[] mes0 = TextRenderer.getText(5);
            short[] mes1 = null;
            int mes1Color = 0;
            switch (boardType)
            {
                case 1:
                    {
                        int n = 1, total = countTiles(7);
                        int limit = 10;
                        limit = (limit <= rows * cols - total) ? limit : rows * cols - total;
                        while (n < limit)
                        {
                            int i = 0 + (Main.random.nextInt() & 0x7fffffff) % (rows - 1 - 0 + 1), j = 0 + (Main.random.nextInt() & 0x7fffffff) % (cols - 1 - 0 + 1);
                            if (grid[i][j] != 7)
                            {
                                setTile(i, j, 7);
                                ++n;
                            }
                        }
                        mes1 = TextRenderer.getText(6);
                        break;
                    }
                case 2:
                    {
                        scatterTiles(2);
                        mes1 = TextRenderer.getText(7);
                        mes1Color = 0;
                        break;
                    }
                case 3:
                    baseValues[0] = bonusPlaces[0];
                    mes1 = TextRenderer.getText(8);
                    break;
                case 4:
                case 5:
                case 6:
                    activateBonus(5);
                    mes1 = TextRenderer.getText(9);
                    break;
            }
            TextRenderer.setStyle(6, 0);
            int py = Main.height >> 1;
            addPopup(mes0, 0, 0, Main.width >> 1, py, 0, -1, 7, 0, 0);
            TextRenderer.setAlign(0);
            TextRenderer.setSpacing(0);
            py += TextRenderer.advance;
            addPopup(mes1, 0, mes1Color, Main.width >> 1, py, 0, -1, 7, 0, 0);
        }
        findAllMatches();
        if (pendingCount > 0)
        {
            clearTemporaryEffects();
            ++animStep;
            if (animStep == 5 && boardType == 0)
            {
                activeUnit += 100;
                int offStat = actions[0][5] / 2 + 1;
                int r1 = actions[0][3], c1 = actions[0][4];
                if (offStat > 0)
                    setTile(r1 + offStat, c1, pickWeightedGem(1));
                else
                    setTile(r1, c1 - offStat, pickWeightedGem(1));
                flinching[currentSide] = true;
                TextRenderer.setStyle(6, 0);
                short[] mes0 = TextRenderer.getText(5);
                int py = Main.height >> 1;
                addPopup(mes0, 0, 0, Main.width >> 1, py, 0, -1, 7, 0, 0);
                TextRenderer.setAlign(0);
                TextRenderer.setSpacing(0);
                py += TextRenderer.advance;
                addPopup(TextRenderer.getText(10), 0, 0, Main.width >> 1, py, 0, -1, 7, 0, 0);
                TextRenderer.setAlign(0);
                TextRenderer.setSpacing(0);
                py += TextRenderer.advance;
                addPopup(TextRenderer.getText(11), 0, 0, Main.width >> 1, py, 0, -1, 7, 0, 0);
                py += TextRenderer.advance;
                addPopup(TextRenderer.getText(14), 0, 0, Main.width >> 1, py, 0, -1, 7, 0, 0);
            }
        }
    }
}
