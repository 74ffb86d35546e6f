/*
 * Runs a match-three board in static state for turn-based battles against a monster (board type 0)
 * and for six minigame board types. Each tick updateState advances popups and sprites, waits out
 * any slide animation, lets advanceState copy nextMode into mode, then calls that mode's handler;
 * paint draws the board, panels, sprites and popups for the same mode. A move goes from
 * handleInput, or the AI path through scanBestMove and chooseAiAction, to confirmMove;
 * resetSelection and advanceStage collect runs into actions and apply them, then finishTurn and
 * processBattle drop gems and loop until no run is left. Each side has ten status-effect slots,
 * with their numbers packed into one attribute row per side.
 */
import javax.microedition.lcdui.Graphics;

// Battle board: painting of the board and its panels, the turn dispatch and the match scanning.
class BattleController
{
    // spell slots per side
    public static final int SPELL_SLOTS = 5;
    // 双方数量
    public static final int SIDE_COUNT = 2;
    // 每个对象的最大效果槽位（用于 effectCodes）
    public static final int MAX_EFFECT_SLOTS = 10;
    // 侧边索引：0=玩家侧，1=敌方侧
    public static final int SIDE_PLAYER = 0;
    public static final int SIDE_ENEMY = 1;

    // -------- minigame board types --------
    public static final int BOARD_BASH = 1;
    public static final int BOARD_TREASURE = 2;
    public static final int BOARD_DISARM = 3;
    public static final int BOARD_LOCKPICK = 4;
    /**
     * Board type 0 is the monster battle and type 6 is a sixth minigame with no named constant.
     * The code compares boardType with these constants and with bare numbers in the same way.
     */
    public static final int BOARD_BUILD = 5;

    /**
     * Current state of the per-tick state machine. updateState calls the handler for this value
     * and paint picks its drawing from it; values 1 to 16 are used, and 0 only while loading.
     */
    public static int mode;
    /**
     * Requested next state. advanceState copies it into mode on the next tick that has no slide
     * animation running, resets modeStep and may queue a popup for the state being entered.
     */
    public static int nextMode;
    /**
     * Counts calls made in the current mode and is reset to 0 on every mode change.
     * scanBestMoveStep uses it as the board share to scan, and castSpell uses it as its two-phase
     * step.
     */
    public static int modeStep;
    /**
     * Board type and level to build once loading ends. advanceStep reads them on its last step,
     * starting a battle for type 0 and calling initMinigame for any other type.
     */
    public static int nextBoardType;
    public static int nextBoardLevel;
    /**
     * Set by startLevel and by the first share of scanBestMove. It is cleared as soon as a trial
     * swap in scanBestMove produces a run.
     */
    public static boolean active;
    /**
     * When set, drawBottomBanner makes its backdrop one text line taller.
     */
    public static boolean paused;
    /**
     * 0 for a monster battle and 1 to 6 for minigames. Scoring in scanBestMove, match effects in
     * updateActions, the panel drawn, and the end checks in processBattle all switch on it.
     */
    public static int boardType;
    // true where two gem ids can continue a run
    public static boolean[][] gemsMatch;
    /**
     * Size of the second grid index, which is the vertical axis counted up from the bottom row.
     * cellHeight is boardHeight / cols, and a vertical run is stored with a negative length.
     */
    public static int cols;
    /**
     * Size of the first grid index, which is the horizontal axis counted from the left. cellWidth
     * is boardWidth / rows.
     */
    public static int rows;
    /**
     * Tile id of each cell, as grid[x][y] with x below rows and y below cols. -1 is an empty cell;
     * 18 is a blocked cell that cannot be swapped or selected, and nothing falls through it.
     */
    public static int[][] grid;
    /**
     * Animation code per cell, read by drawTile. Codes 1 and 2 slide a tile sideways, 3 and 4
     * slide it by one cell vertically, and 5 to 11 drop it from 2 to 8 cells higher. updateState
     * resets every code to 0 when shiftFrame reaches 0.
     */
    public static byte[][] cellFlags;
    // [0] - action type, [1] - action value
    public static int[][] actions;
    /**
     * Number of actions entries filled. scanMatches resets it to 0 and addAction appends to it, so
     * it can grow while updateActions is still iterating.
     */
    public static int pendingCount;
    /**
     * Number of scans in the current move that found runs. updateState resets it in mode 4 before
     * input is handled, and advanceStage grants its bonuses when the count reaches 5.
     */
    public static int cascadeCount;
    public static int[] spellCost;
    /**
     * Two weighted tables of {gem id, weight} pairs. Slot 0 supplies every refill; slot 1 is drawn
     * when slot 0 yields gem 11, and directly for special tiles placed by long runs and effects.
     */
    public static byte[][][] spawnTables = new byte[2][][];
    public static byte[] spawnTableLengths = new byte[2];
    /**
     * Cached sum of the weights in each slot. setSpawnTable sets it and setSpawnWeight keeps it
     * equal to the table's sum, so pickWeightedGem never has to re-add the weights.
     */
    public static int[] spawnWeightTotals = new int[2];
    /**
     * Best swap found by scanBestMove, as two grid[x][y] cells; bestMoveX1 is -1 when no swap
     * makes a run. The enemy copies this swap into its selection and cursor, and paintSelection
     * shows it to the player as a hint.
     */
    public static int bestMoveX1;
    public static int bestMoveY1;
    public static int bestMoveX2;
    public static int bestMoveY2;
    /**
     * Score of the stored swap. chooseAiAction always makes the board move when this is 5000 or
     * more, the bonus scoreAction gives any run of four or longer.
     */
    public static int bestMoveScore;
    public static int chosenSpell;
    /**
     * Reason text left by trySwap. It is reset to an empty string on every call.
     */
    public static String swapError;
    /**
     * First cell of a pending swap, as grid indices x then y. -1 in either one means no cell is
     * selected.
     */
    public static int selectedColumn;
    public static int selectedRow;
    /**
     * Bitmask of cellFlagFor bits that the active spell may target. -1 accepts any cell, and 0
     * sends the cast straight to mode 12 without picking a cell.
     */
    public static int targetCellMask;
    /**
     * Side acting now (0 player, 1 enemy). currentTarget is the side it hits; toggleSide flips
     * both, so in a battle they stay opposite, while minigames set both to 0.
     */
    public static int currentSide;
    public static int currentTarget;
    /**
     * Turns used on the board. grantExtraTurn lowers it again, and checkVictory and processBattle
     * compare it with turnLimit.
     */
    public static int turnsTaken;
    /**
     * Turn budget. Minigames set it from their type plus a bonus; battles start at 0, meaning no
     * limit, unless a monster override sets one.
     */
    public static int turnLimit;
    /**
     * Set by effect 5 in processTurnEffects. updateTurn then shows a popup and keeps mode 2, so
     * the next tick passes the turn on.
     */
    public static boolean loseTurn;
    /**
     * Request for another repaint. paint clears it and most state changes set it again.
     */
    public static boolean dirty;
    /**
     * Panel redraw bits: bit 0 is the left or bottom panel and bit 1 the right panel, and the draw
     * routines clear them. -1 also makes paint clear everything above the 26-pixel soft-key bar.
     */
    public static int dirtyFlags;
    public static int cursorColumn;
    public static int cursorRow;
    /**
     * Monster fought in a battle. It selects the portrait, name text, overrides in
     * prepareOpponentSide and player scoring factors in getModifier.
     */
    public static int monsterId;
    /**
     * Index handed to getLevelData to choose the level matrix that loadBoard turns into the grid.
     */
    public static int boardLayout;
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
    /**
     * Board rectangle in screen pixels, set by layoutBoard. Every cell position is derived from
     * these values together with cellWidth and cellHeight.
     */
    public static int boardLeft;
    public static int boardTop;
    public static int boardWidth;
    public static int boardHeight;
    public static int cellWidth;
    public static int cellHeight;
    /**
     * Frames left in the current slide animation. While it is above 0, updateState only counts it
     * down and returns, so no mode change or handler runs until the slide ends.
     */
    public static int shiftFrame;
    /**
     * Total frames of the slide. drawTile offsets each moving tile by cell size times shiftFrame /
     * shiftFrames; for 3 frames and 16-pixel cells the offsets are 16, 10 and 5, then 0.
     */
    public static int shiftFrames;
    // gem colours
    public static int[] gemColors;
    /**
     * Animated marker drawn on both cells of bestMove by paintSelection. It is created in
     * createSprites and advances only while the cursor is visible.
     */
    public static SpriteAnimation moveCursor;
    /**
     * Arrows around the selected cell. Index 0 points to y+1, 1 to x+1, 2 to y-1 and 3 to x-1,
     * matching the neighbour tests in paintCursorMarkers.
     */
    public static SpriteAnimation[] markIcon = new SpriteAnimation[4];
    public static int goldReward;
    public static int experienceReward;
    /**
     * Material drops rolled by computeRewards for a won battle, one count per material index 0 to
     * 9.
     */
    public static int[] materialCounts = new int[10];
    /**
     * One flag per cell at index x * cols + y. In battles scanMatches clears it on each scan and
     * addAction uses it to skip cells already queued; on board type 6 it records cells already
     * counted and drawMarkedCells shows them.
     */
    public static boolean[] visited;
    /**
     * Target gem of each lockpick slot. A positive value is still open; processBattle negates it
     * when the slot's cell holds that gem.
     */
    public static int[] targetGems = new int[6];
    /**
     * True while the menu shows the detail view of the selected entry instead of the lists.
     */
    public static boolean detailShown;
    /**
     * Ticks left before the hint arrows of paintSelection appear. In battles handleInput also uses
     * the first 15 ticks for the turn-start flash.
     */
    public static int countdownTimer;
    /**
     * Sound ids that playBattleMusic steps through for normal battles; -1 in a slot would be
     * skipped.
     */
    public static int[] battleMusicIds = {32770, 32771};
    public static int battleMusicIndex = 0;
    /**
     * True when the cursor was in row y 0 on the previous tick. That row overlaps the bottom
     * panel, so moving away from it forces a full redraw.
     */
    public static boolean cursorInBottomRow = false;
    /**
     * Bits 0 to 4 mark castable spell slots, bit 5 a usable item in equipment slot 3 and bit 6 one
     * in slot 2, as computed by updateAvailableActions.
     */
    public static byte availableActions;
    /**
     * Set when the player gains a new usable action. paint keeps requesting frames while it is
     * set, and handleInput flashes the screen and clears it.
     */
    public static boolean blinkEnabled;
    /**
     * Set when a gravity pass moved gems. processBattle plays the landing sound once and clears
     * it.
     */
    public static boolean gemsFell = false;
    public static short[][] nameTexts;
    /**
     * The per-side arrays from here on are indexed by side 0 or 1 and created by allocateArrays.
     * Minigames use only index 0, where hitPoints[0] holds the board's goal counter.
     */
    public static int[] hitPoints;
    public static int[] maxHitPoints;
    /**
     * Five resource counters per side. adjustResource keeps each one between 0 and the matching
     * maxStats value.
     */
    public static int[][] curStats;
    public static int[][] maxStats;
    /**
     * AI preference per basic gem type, as a percentage of the resources needed by that side's
     * spells. recalcWeights fills it and scoreAction reads it.
     */
    public static int[][] gemWeights;
    public static int[] ammo;
    /**
     * Damage queued against each side. processBattle rolls a block and then applies it through
     * resolveDamage, and minigames use slot 0 as a counter.
     */
    public static int[] pendingDamage;
    public static int[] baseAttack;
    public static int[] baseBlockChance;
    /**
     * Six equipment slots per side. Slots 3 and 2 are the two usable hand items offered by the
     * menu and the AI.
     */
    public static int[][] equippedItems;
    /**
     * Hand item the AI settled on for the whole battle. -1 means chooseAiAction has not picked one
     * yet.
     */
    public static int[] chosenHandItem;
    public static int[][] spellSlots;
    /**
     * Turns left before each spell slot can be cast again. updateTurn lowers them when the turn
     * passes to that side, and castSpell sets them.
     */
    public static int[][] spellCooldowns;
    /**
     * Lets the acting side move again without passing the turn. processBattle and updateTurn
     * consume it.
     */
    public static boolean[] extraMove;
    /**
     * Positive values give the side extra turns and are used up one per turn. A negative value on
     * the target makes the actor keep the turn, and -9999 from skill 1 means that side never gets
     * one.
     */
    public static int[] extraTurns;
    public static int[] sideLevels;
    /**
     * Effect type in each of a side's ten slots; 0 marks a free slot that addEffect may fill.
     */
    public static int[][] effectCodes;
    /**
     * Turns left per effect. tickEffects counts them down for both sides every turn and removes an
     * effect at 0, while 0 from the start never expires.
     */
    public static int[][] effectTurns;
    /**
     * Marks effects that removeTemporaryEffects keeps.
     */
    public static boolean[][] effectPersistent;
    public static int[][] effectAttributes; // each row can have multiple hints/effects
    /**
     * Label text of each effect. addEffect compares it to tell repeated effects of the same type
     * apart.
     */
    public static short[][][] effectLabels;
    /**
     * Flat bonus added by applyMatchBonuses to runs of each basic gem type for that side.
     */
    public static int[][] typeBonuses;
    // Delay before the next popup of each side appears
    public static int[] popupDelays;
    /**
     * Number of live popups, at most 16. Each one uses nine shorts in popupParams and one entry in
     * popupTexts.
     */
    static int popupCount = 0;
    /**
     * Per popup, in order: font, colour, x, y, x speed, y speed, life in ticks, delay in ticks and
     * dirty bits. updatePopups moves and ages them.
     */
    static short [] popupParams = new short [16 * 9];
    static short [][] popupTexts = new short [16][];
    /**
     * Number of burst sprites live in sprites. addSprite drops the oldest when all 20 are in use.
     */
    public static int spriteCount;
    public static final int MAX_SPRITES = 20;
    public static SpriteAnimation[] sprites = new SpriteAnimation[MAX_SPRITES];
    /**
     * Cost array loaded last by statsExceed.
     */
    public static int[] stats;
    public static boolean criticalHit;
    /**
     * Ints per side in effectAttributes. All attribute records of one side share this fixed space.
     */
    private static final int MAX_EFFECTS_ROW  = 100;

    //ROW EFFECTS
    public static final int EFFECT_REVIVE = 26;

    /**
     * Draws one frame for the current mode. The board, tiles and panel are drawn first,
     * mode-specific overlays after them, and sprites and popups last so they appear over
     * everything.
     */
    public static void paint(Graphics g)
    {
        // Nothing is drawn while in or about to enter mode 1, the setup step in which prepareBoard
        // refills the grid.
        if(mode == 1 || nextMode == 1)
            return;
        // Cleared here; only state changes, or blinking at the end of this method, request the
        // next repaint.
        dirty = false;
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(1380365);
        // dirtyFlags -1 asks for a full redraw, so the whole screen above the 26-pixel soft-key
        // bar is cleared first.
        if(dirtyFlags == -1)
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight - 26);
        TextUtil.setFont(0);
        TextUtil.setColor(0);
        switch(mode)
        {
        case 1:
            g.setColor(1380365);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            break;

        // Modes that show only the board and its panel. Mode 16 also draws the open message box on
        // top.
        case 2:
        case 6:
        case 7:
        case 8:
        case 14:
        case 15:
        case 16:
            paintBackground(g);
            paintTiles(g);
            paintBoardPanel(g);
            if(mode == 16)
                GameData.drawMessage(g, false);
            break;

        // During the scan (3) and input (4) modes the cursor and arrows appear only on the
        // player's turn. Mode 4 also shows the hint swap once countdownTimer has run out.
        case 3:
            paintBackground(g);
            paintTiles(g);
            paintBoardPanel(g);
            if(currentSide == SIDE_PLAYER)
                paintCursorMarkers(g);
            break;

        case 4:
            paintBackground(g);
            paintTiles(g);
            paintBoardPanel(g);
            if(currentSide == SIDE_PLAYER)
                paintCursorMarkers(g);
            paintSelection(g);
            break;

        // Swap animation: the cursor frame is drawn on both swapped cells while their tiles slide.
        case 5:
            int cursorFrame = getCursorFrame();
            int boardSprite = getBoardSpriteId();
            paintBackground(g);
            paintTiles(g);
            drawTile(g, boardSprite, cursorFrame, selectedColumn, selectedRow, true);
            drawTile(g, boardSprite, cursorFrame, cursorColumn, cursorRow, true);
            paintBoardPanel(g);
            break;

        case 9:
            paintBackground(g);
            paintTiles(g);
            paintBoardPanel(g);
            break;

        // Menu mode: no tiles are drawn, only the side panels and the menu lists of paintScene.
        case 10:
            paintBackground(g);
            drawDirtyPanels(g);
            paintScene(g);
            break;

        // Spell target picking: the cursor is drawn without the slide offset, and the panels over
        // the normal ones.
        case 11:
            paintBackground(g);
            paintTiles(g);
            drawTile(g, getBoardSpriteId(), getCursorFrame(), cursorColumn, cursorRow, false);
            drawDirtyPanels(g);
            break;

        // Spell cast and item use show a translucent banner sized for the spell or item name; the
        // name itself is drawn by the popups queued for it.
        case 12:
            paintBackground(g);
            paintTiles(g);
            drawDirtyPanels(g);
            drawTopBanner(g, ItemEffects.activeSpell);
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
        // The clip is reset because panel and tile drawing narrowed it. Sprites are then clipped
        // to the board again inside drawSprites.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        drawSprites(g);
        drawPopups(g);
        // Keeps dirty set while blinking, so the turn-start flash in handleInput gets a repaint on
        // every tick.
        if(blinkEnabled)
            dirty = true;
    }

    /**
     * Clears the board area and draws the frame behind the panel. screenHeight < screenWidth
     * selects the landscape layout, where minigames get a 152-pixel panel on the right edge.
     */
    public static void paintBackground(Graphics g)
    {
        g.setColor(1380365);
        if(GameCanvas.screenHeight < GameCanvas.screenWidth)
        {
            // In landscape the clear is clipped to stop 26 pixels above the screen bottom, so the
            // soft-key bar is not erased.
            g.setClip(boardLeft - 4, boardTop - 4, boardWidth + 9, (GameCanvas.screenHeight - (boardTop - 4) - 26));
            g.fillRect(boardLeft - 4, boardTop - 4, boardWidth + 9, boardHeight + 9);
        } else
        {
            g.fillRect(0, boardTop - 4, GameCanvas.screenWidth, boardHeight + 5);
        }
        if(GameCanvas.screenHeight < GameCanvas.screenWidth && boardType != 0)
        {
            // Bit 0 of redrawFlags asks for the panel background to be cleared before the frame is
            // drawn again.
            if((GameCanvas.redrawFlags & 1) == 1)
            {
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                g.setColor(1380365);
                g.fillRect(GameCanvas.screenWidth - 152, 0, 152, GameCanvas.screenHeight);
            }
            PagedList.drawPanel(g, 0, GameCanvas.screenWidth - 152, 0, 152, GameCanvas.screenHeight, 0, 15, false, null, 0);
            // ORing with all ones sets every bit, so every redraw flag is raised for the following
            // frames.
            GameCanvas.redrawFlags |= 0xffffffff;
        } else
        {
            // Portrait layout, and battles in any orientation. The panel frame starts 8 pixels
            // above a 128-high board and reaches the screen bottom; on a 320-high screen that is y
            // 157 with height 163.
            if((GameCanvas.redrawFlags & 1) == 1)
            {
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                g.setColor(1380365);
                g.fillRect(0, GameCanvas.screenHeight - 26, GameCanvas.screenWidth, 26);
                PagedList.drawPanel(g, 0, 0, (GameCanvas.screenHeight - 128 - 26 - 1) - 8, GameCanvas.screenWidth, GameCanvas.screenHeight - ((GameCanvas.screenHeight - 128 - 26 - 1) - 8), 0, 8, false, null, 0);
            }
            PagedList.drawPanel(g, 0, 0, (GameCanvas.screenHeight - 128 - 26 - 1) - 8, GameCanvas.screenWidth, GameCanvas.screenHeight - ((GameCanvas.screenHeight - 128 - 26 - 1) - 8), 0, 4, false, null, 0);
        }
        // Board type 6 draws its counted-cell marks here, before paintTiles, so the tiles are
        // painted over them.
        if(boardType == 6)
            drawMarkedCells(g);
    }

    /**
     * Draws every non-empty cell with its slide offset. Tiles are drawn from the top row y = cols
     * - 1 down to y 0, so lower tiles cover higher ones where sliding tiles overlap.
     */
    public static void paintTiles(Graphics g)
    {
        g.setClip(boardLeft, boardTop, boardWidth, boardHeight);
        for(int row = cols - 1; row >= 0; row--) {
        for(int column = 0; column < rows; column++)
        {
            int tile = grid[column][row];
            if(tile == -1)
                continue;
            if(boardType == BOARD_LOCKPICK && row == 0)
            {
                // Bottom-row cells that hold a slot are drawn by drawTargetGems.
                boolean covered = false;
                for(int slot = 0; slot < maxHitPoints[0]; slot++)
                    if(column == slotColumn(slot))
                    {
                        covered = true;
                        break;
                    }

                if(covered)
                    continue;
            }
            // Every tile comes from the same sprite; only the frame differs, chosen by
            // getTileFrame.
            int frame = getTileFrame(tile);
            int sprite = getTileSprite(tile);
            drawTile(g, sprite, frame, column, row, true);
            // On board type 5 each open bottom-row tile also gets frame 80 drawn over it, without
            // the slide offset.
            if(boardType == BOARD_BUILD && row == 0 && tile != 18)
                drawTile(g, sprite, 80, column, row, false);
        }
        }

        // The clip is widened because lockpick target gems are drawn over blocked cells and must
        // not be cut off by the board clip.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if(boardType == BOARD_LOCKPICK)
            drawTargetGems(g);
    }

    /**
     * Draws one frame of a sprite at a cell's screen position. With applyOffset the tile is
     * shifted back toward where cellFlags says it came from, scaled by the remaining animation
     * frames.
     */
    public static void drawTile(Graphics g, int spriteId, int frame, int col, int row, boolean applyOffset)
    {
        // A negative index means "no cell", for example an unset selection of -1, so nothing is
        // drawn.
        if(col < 0 || row < 0)
        {
            return;
        } else
        {
            // y 0 is the bottom row, so y counts up from the board's bottom edge. With boardTop
            // 165, boardHeight 128 and 16-pixel cells, cell y 0 is drawn at 277 and y 7 at 165.
            int x = boardLeft + col * cellWidth;
            int y = (boardTop + boardHeight - row * cellHeight) - cellHeight;
            // Overlays such as cursors, marks and target gems pass false so they stay on the cell
            // while the tile under them slides.
            if(applyOffset)
            {
                // Shift the tile by the running slide or drop animation.
                switch(cellFlags[col][row])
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

                // Codes 5 to 11 are drops of 2 to 8 cells, set by swapGems during gravity and by
                // applyGravity for new gems. A smaller y is higher on screen, so the tile starts
                // above its cell and moves down as shiftFrame falls.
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
            GameCanvas.sprites[spriteId].drawFrame(g, frame, x, y, 0);
            return;
        }
    }

    /**
     * Draws the cursor and, once a first cell is selected, an arrow toward each neighbour of the
     * cursor that is not blocked. markIcon positions come from repositionArrows.
     */
    public static void paintCursorMarkers(Graphics g)
    {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        drawTile(g, getBoardSpriteId(), getCursorFrame(), cursorColumn, cursorRow, true);
        // On board type 5 the down arrow needs cursorRow > 1, because the bottom row there is
        // closed to swaps.
        if(currentSide == SIDE_PLAYER && selectedColumn != -1 && selectedRow != -1)
        {
            if(cursorColumn > 0 && grid[cursorColumn - 1][cursorRow] != 18)
                markIcon[3].draw(g);
            if(cursorColumn < rows - 1 && grid[cursorColumn + 1][cursorRow] != 18)
                markIcon[1].draw(g);
            if(boardType == BOARD_BUILD)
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

    /**
     * Shows the stored best swap as a hint. It appears only once a swap was found, countdownTimer
     * has run out, and the blinking cursor is in its visible phase.
     */
    public static void paintSelection(Graphics g)
    {
        // bestMoveX1 -1 means scanBestMove found no swap that makes a run, so there is nothing to
        // point at.
        if(bestMoveX1 == -1)
            return;
        if(countdownTimer > 0)
            return;
        if(GameCanvas.cursorVisible)
        {
            // bestMoveX1 and bestMoveX2 are first grid indices, so they give the horizontal pixel
            // position, and the Y values the vertical one.
            int x = bestMoveX1;
            int y = bestMoveY1;
            int x1 = boardLeft + x * cellWidth;
            int y1 = (boardTop + boardHeight - y * cellHeight) - cellHeight;
            moveCursor.setPosition(x1, y1);
            moveCursor.draw(g);
            x = bestMoveX2;
            y = bestMoveY2;
            x1 = boardLeft + x * cellWidth;
            y1 = (boardTop + boardHeight - y * cellHeight) - cellHeight;
            moveCursor.setPosition(x1, y1);
            moveCursor.draw(g);
        }
    }

    /**
     * Maps a tile id to its frame in sprite 24. Blocked tile 18 uses a different frame on board
     * type 5, and ids not listed, such as 11, fall back to frame 0.
     */
    public static int getTileFrame(int type)
    {
        switch(type)
        {
        case 18:
            if(boardType == BOARD_BUILD)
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

    /**
     * All tile types share sprite 24, so this ignores its argument.
     */
    public static int getTileSprite(int type)
    {
        return 24;
    }

    /**
     * The cursor, arrows and overlays share the tiles' sprite 24.
     */
    public static int getBoardSpriteId()
    {
        return 24;
    }

    /**
     * Draws a 60 by 76 framed box 10 pixels from the top-right corner and centres the given
     * sprite's frame 0 inside it.
     */
    public static void paintPlayerIcon(Graphics g, int iconIndex)
    {
        int x = (GameCanvas.screenWidth - 60) - 10;
        int y = 3;
        int width = 60;
        int height = 76;
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        PagedList.drawFrame(g, x, y, width, height, 15);
        GameCanvas.sprites[iconIndex].drawFrame(g, 0, x + width / 2, y + height / 2, 0);
    }

    /**
     * Clears the strip above the board, down to 8 pixels above a 128-high board, and draws the
     * panel frame into it. Each minigame panel calls this before drawing its values.
     */
    public static void beginPanel(Graphics g)
    {
        TextUtil.setFont(0);
        TextUtil.setColor(0);
        g.setColor(14135);
        g.fillRect(0, 0, GameCanvas.screenWidth, (GameCanvas.screenHeight - 128 - 26 - 1 - 8) - 0);
        PagedList.drawPanel(g, 1, 0, 0, GameCanvas.screenWidth, (GameCanvas.screenHeight - 128 - 26 - 1 - 8) - 0, 0, 7, false, null, 0);
    }

    /**
     * Shows turns left as turnLimit - turnsTaken + 1 out of turnLimit. With a limit of 20, the
     * first move (turnsTaken 1) shows 20 / 20.
     */
    public static void paintScorePanel(Graphics g)
    {
        drawFraction(g, 2, ((turnLimit - turnsTaken) + 1), turnLimit, 5, 0 + ((GameCanvas.screenHeight - 128 - 26 - 1 - 8) - 0) / 2, GameCanvas.screenWidth - 60 - 10 - 5, ((GameCanvas.screenHeight - 128 - 26 - 1 - 8) - 0) / 4);
    }

    /**
     * Draws text id textId at the box's horizontal midpoint and "current / total" centred in the
     * right half. For x 5 and w 100 the two points are x 55 and x 80.
     */
    public static void drawFraction(Graphics g, int textId, int current, int total, int x, int y, int w, int h)
    {
        int half = w / 2;
        TextUtil.drawText(g, textId, x + half, y + h / 2, 10);
        TextUtil.drawText(g, TextUtil.toChars((new StringBuffer()).append(current).append(" / ").append(total).toString()), (x + half) + (w - half) / 2, y + h / 2, 3);
    }

    /**
     * Same layout as drawFraction, with a single number in place of the fraction.
     */
    public static void drawNumber(Graphics g, int textId, int value, int x, int y, int w, int h)
    {
        int half = w / 2;
        TextUtil.drawText(g, textId, x + half, y + h / 2, 10);
        TextUtil.drawText(g, TextUtil.toChars((new StringBuffer()).append("").append(value).toString()), (x + half) + (w - half) / 2, y + h / 2, 3);
    }

    /**
     * The cursor frame differs by side, so the enemy's cursor looks different from the player's.
     */
    public static int getCursorFrame()
    {
        return currentSide != SIDE_PLAYER ? 47 : 46;
    }

    /**
     * Chooses the top panel by board type. Battles redraw their side panels only when dirtyFlags
     * asks; each minigame draws its own panel when bit 0 is set.
     */
    public static void paintBoardPanel(Graphics g)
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

    /**
     * Advances the board by one tick: it ages popups and sprites, handles keys that work in any
     * mode, plays out slide animations, commits the next mode, runs that mode's handler and marks
     * regions that the cursor moved over for redraw.
     */
    public static void updateState()
    {
        // Popups and sprites age on every tick, even while a slide animation holds the state
        // machine.
        updatePopups();
        updateSprites();
        switch(mode)
        {
        // Entering setup: the board music flag follows the sound mode and a full panel redraw is
        // requested, then case 16 adds the landscape side panels.
        case 1:
            GameCanvas.boardMusicOn = GameCanvas.soundMode == 1 || GameCanvas.soundMode == 3;
            dirtyFlags = -1;
            // fall through

        case 16:
            if(GameCanvas.screenHeight < GameCanvas.screenWidth)
                dirtyFlags |= 3;
            break;

        // These modes ignore the leave key checked in the default branch.
        case 2:
        case 10:
        case 11:
        case 14:
        case 15:
            break;

        // A fresh input phase starts a new move, so the cascade count for fifth-cascade bonuses
        // starts from 0.
        case 4:
            cascadeCount = 0;
            // fall through

        default:
            // The 8192 press leaves the board, except during setup and unless both GameData values
            // are 154. It clears the text cache, flashes, posts event 32 and returns before this
            // tick's handler runs.
            if(GameCanvas.isPressed(8192L, 8192L) && nextMode != 1 && GameData.baseY == 154 && GameData.paddingX == 154)
            {
                TextUtil.clearCache();
                GameCanvas.setFlashColor(1380365);
                GameCanvas.postEvent(32);
                GameCanvas.refreshView();
                if(!GameCanvas.boardMusicOn)
                    GameCanvas.boardMusicOn = GameCanvas.soundMode == 1 || GameCanvas.soundMode == 3;
                GameCanvas.redrawFlags |= 0xffffffff;
                return;
            }
            break;

        // The spell and item banners overlap the side panels in landscape, so both are redrawn.
        case 12:
        case 13:
            if(GameCanvas.screenHeight < GameCanvas.screenWidth)
                dirtyFlags |= 3;
            break;
        }

        // While tiles are still sliding, only run the animation.
        if(shiftFrame > 0)
        {
            shiftFrame--;
            dirty = true;
            // In the swap animation, a moving bottom-row cell overlaps the panel below the board,
            // so bit 0 of redrawFlags asks for that area to be repainted.
            if(mode == 5)
            {
                for(int column = 0; column < rows; column++)
                    if(cellFlags[column][0] != 0)
                    {
                        GameCanvas.redrawFlags |= 1;
                        break;
                    }

            }
            // The slide is finished, so every cell code is cleared and tiles are drawn in place
            // from now on.
            if(shiftFrame == 0)
            {
                for(int column = 0; column < rows; column++)
                {
                    for(int row = 0; row < cols; row++)
                        cellFlags[column][row] = 0;

                }

                shiftFrames = 0;
            }
            // Returning here holds the state machine still until the slide ends: advanceState and
            // the mode handler only run on ticks with shiftFrame 0.
            return;
        }

        // While a new action is blinking, both side panels are redrawn every tick.
        if(blinkEnabled)
            dirtyFlags |= 3;
        // The mode change is committed first, so the handler below runs for the mode just entered
        // and its entry popup is already queued.
        advanceState();
        // The victory and defeat handlers wait until every popup has finished, so closing messages
        // are seen before the board is unloaded.
        if(mode == 14 || mode == 15)
        {
            GameCanvas.setSoftKeys(154, 154);
            if(popupCount > 0)
            {
                dirty = true;
                return;
            }
        }
        dirty = true;
        // In minigame input, the 2 press posts event 0x40 to the canvas.
        if(boardType != 0 && GameCanvas.isPressed(2L, 2L) && mode == 4)
            GameCanvas.postEvent(0x40);
        // The cursor position before the handler runs, used after it to see whether the cursor
        // moved.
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

        // The scan runs one share per tick. On the player's turn it falls through to handleInput,
        // so the player can move before the hint scan has finished.
        case 3:
            scanBestMoveStep(boardType);
            if(currentSide == SIDE_ENEMY)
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
            reshuffleBoard(boardType);
            break;

        case 10:
            updateMenu();
            break;

        case 11:
            handleCursorMove();
            break;

        case 12:
            castSpell();
            break;

        case 13:
            consumeItem();
            break;

        case 14:
            handleVictory(boardType);
            break;

        case 15:
            handleDefeat(boardType);
            break;

        // When the message box reports it has closed, play resumes at the scan mode; minigames
        // also restore their soft keys.
        case 16:
            if(GameData.updateMessage())
            {
                if(boardType != 0)
                    GameCanvas.setSoftKeys(154, 194);
                nextMode = 3;
            }
            break;

        default:
            break;
        }

        // Leaving the bottom row forces a full redraw, because the cursor drawn there overlapped
        // the bottom panel.
        if(cursorInBottomRow && (cursorColumn != previousCol || cursorRow != previousRow))
            GameCanvas.redrawFlags |= 0xffffffff;
        cursorInBottomRow = false;
        if(cursorRow == 0)
        {
            // A cursor near the screen edge overlaps the side panels, so those need a redraw.
            int x = (GameCanvas.screenWidth - 128) / 2 + 16 * cursorColumn;
            // x is the cursor's screen position for a 128-pixel board of 16-pixel cells. On a
            // 240-wide screen, column 2 gives 88, below 95, so the cursor reaches the side panel
            // area and a full redraw is raised.
            if(x < 95 || x + 16 > GameCanvas.screenWidth - 95)
                GameCanvas.redrawFlags |= 0xffffffff;
            cursorInBottomRow = true;
        }
        // Sprite animations advance here rather than in paint, so their speed follows the tick
        // rate.
        if(GameCanvas.cursorVisible && moveCursor != null)
        {
            moveCursor.advance();
        }
        for(int i = 0; i < 4; i++)
            if(markIcon[i] != null)
                markIcon[i].advance();

    }

    /**
     * Builds the grid from the level matrix chosen for the given layout index, then allocates
     * cellFlags to the new board size.
     */
    public static void loadLevel(int level)
    {
        byte data[][] = getLevelData(level);
        // Each matrix row becomes one y line, so the row length gives the x size and the number of
        // rows gives the y size.
        loadBoard(data, data[0].length, data.length);
        data = null;
        // cellFlags is allocated only after loadBoard has set rows and cols for this level.
        cellFlags = new byte[rows][cols];
    }

    /**
     * Maps a layout index to the resource index of its byte matrix. Indices 0 to 12 are remapped
     * through the table; any other index is passed through unchanged.
     */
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

    /**
     * Checks that the cell at y endRow in column x can extend a vertical run from startRow, by
     * matching it against every earlier cell. With wildcard 12 between 3 and 1, [3, 12, 1] stops
     * at the 1 because 3 and 1 do not match.
     */
    public static boolean canMatchRow(int startRow, int endRow, int column)
    {
        for(int row = startRow; row < endRow; row++)
            if(grid[column][row] == -1 || grid[column][endRow] == -1 || !gemsMatch[grid[column][row]][grid[column][endRow]])
                return false;

        return true;
    }

    /**
     * Same check as canMatchRow along x: the cell at x endColumn in row y must match every cell
     * from startColumn on.
     */
    public static boolean canMatchColumn(int startColumn, int endColumn, int row)
    {
        for(int column = startColumn; column < endColumn; column++)
            if(grid[column][row] == -1 || grid[endColumn][row] == -1 || !gemsMatch[grid[column][row]][grid[endColumn][row]])
                return false;

        return true;
    }

    /**
     * Counts cells holding the given tile id. Effect 22 uses it to count tiles 9 and 10, and
     * advanceStage to count tile 7.
     */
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

    /**
     * Scans the whole board, clearing and refilling actions and pendingCount.
     */
    public static void findAllMatches()
    {
        scanMatches(0, rows - 1, 0, cols - 1);
    }

    /**
     * Finds every run of three or more whose first cell lies inside the given x and y ranges
     * (inclusive) and writes one actions entry per run. A run may extend past the max bounds to
     * the board edge.
     */
    public static void scanMatches(int colMin, int colMax, int rowMin, int rowMax)
    {
        pendingCount = 0;
        // Battles clear visited before each scan, so addAction can tell cells already queued in
        // this scan apart from new ones.
        if(boardType == 0)
        {
            int cells = cols * rows;
            for(int n = 0; n < cells; n++)
                visited[n] = false;

        }
        // Weight of a tile in a run: type 10 counts 5, types 12-17 count 0, the rest 1.
        for(int col = colMin; col <= colMax; col++)
        {
            // This first pass walks each x column upward in y. A run must start below cols - 2,
            // since a later start cannot fit three cells.
            for(int row = rowMin; row <= rowMax && row < cols - 2; )
            {
                int end = row + 1;
                boolean found = false;
                int first = grid[col][row];
                int weight = (first == 10) ? 5 : (first >= 12 && first <= 17) ? 0 : 1;
                // The first pair is compared directly. After that canMatchRow tests each further
                // cell against all earlier ones, so one wildcard can join two different gems only
                // if every pair also matches.
                if(grid[col][row] != -1 && grid[col][row + 1] != -1 && gemsMatch[grid[col][row]][grid[col][row + 1]])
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
                // For the column [3, 3, 12, 3] the weights are 1, 1, 0, 1, giving 3, and the
                // length is 4. It is stored with length -4 and multiplier 2.
                int length = end - row;
                if(length >= 3)
                {
                    found = true;
                    int multiplier = 1;
                    int type = grid[col][row];
                    // The multiplier is the product of the wildcard tiles' factors, and the type
                    // becomes the last tile that is not a wildcard. [12, 3, 3] is therefore
                    // credited as gem 3 with multiplier 2.
                    for(int n = row; n < end; n++)
                    {
                        if(boardType == 0)
                            visited[n + col * cols] = true;
                        int bonus = getMultiplier(grid[col][n]);
                        if(bonus > 0)
                            multiplier *= bonus;
                        if(bonus == 0)
                            type = grid[col][n];
                    }

                    // Each run takes the next actions entry. scanMatches does not check
                    // pendingCount against the array size.
                    actions[pendingCount][0] = type;
                    actions[pendingCount][1] = weight;
                    actions[pendingCount][2] = multiplier;
                    actions[pendingCount][3] = col;
                    actions[pendingCount][4] = row;
                    // A negative length marks a run along y. updateActions, getComboY and
                    // refillBoard read the sign to choose the direction.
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
            // The second pass walks each y row to the right in x, with the same rules; its runs
            // are stored with a positive length.
            for(int col = colMin; col <= colMax && col < rows - 2; )
            {
                int end = col + 1;
                boolean found = false;
                int first = grid[col][row];
                int weight = (first == 10) ? 5 : (first >= 12 && first <= 17) ? 0 : 1;
                if(grid[col][row] != -1 && grid[col + 1][row] != -1 && gemsMatch[grid[col][row]][grid[col + 1][row]])
                {
                    int second = grid[col + 1][row];
                    weight += (second == 10) ? 5 : (second >= 12 && second <= 17) ? 0 : 1;
                    end++;
                    // canMatchColumn tests each new x cell against every earlier one, as the
                    // vertical pass does.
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
                        int bonus = getMultiplier(grid[n][row]);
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
                    // A positive length marks a run along x.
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

    /**
     * Gem board state and logic: swapping cells, checking for matches, refilling the board,
     * spawn tables, board layout and the per-turn advance step.
     */
    public static void swapGems(int fromRow, int fromCol, int toRow, int toCol, boolean animate)
    {
        // The arguments are grid indices x then y for each cell, despite their names. The swap
        // happens even when animate is false, and calling again with the same arguments restores
        // the grid.
        int temp = grid[fromRow][fromCol];
        grid[fromRow][fromCol] = grid[toRow][toCol];
        grid[toRow][toCol] = temp;
        // Each code records where a cell's new content came from, so drawTile starts it there and
        // slides it home. scanBestMove and trySwap pass false, because their trial swaps are
        // undone right away.
        if (animate)
        {
            // mark how the moved cells travelled
            if (fromRow != toRow)
            {
                // A move along x: the cell at the larger x got its tile from the left, so it gets
                // code 2 (drawn shifted left), and the other cell gets code 1.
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
                // A move along y from a higher cell (fromCol > toCol): the higher cell gets code 3
                // because its new content rose from below, and the lower cell gets a drop code for
                // the distance.
                if (fromCol > toCol)
                {
                    // When gravity pulls a tile down, the upper cell receives the empty value -1.
                    // It gets no code, so nothing is drawn moving there.
                    if (grid[fromRow][fromCol] != -1)
                    {
                        cellFlags[fromRow][fromCol] = 3;
                    }
                    // Distances of 1 to 8 cells map to codes 4 to 11. A longer drop gets no code,
                    // and the tile appears in place.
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
                    // Mirror case where the target cell is the higher one. Its new content comes
                    // from below, and the lower cell gets the drop code.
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
     * @param side passed on to scoreAction
     * @param noiseRange passed on to scoreAction
     * @param nth which share of the board to scan
     * @param shares into how many shares the board is split
     * @return the best score found so far
     */
    public static int scanBestMove(int side, int noiseRange, int nth, int shares)
    {
        // Share 0 resets the stored best swap, so a full scan must start with nth 0. Later shares
        // compare against what earlier shares found.
        if (nth == 0) // if inside first share...
        {
            bestMoveX1 = -1;
            bestMoveY1 = -1;
            bestMoveX2 = -1;
            bestMoveY2 = -1;
            bestMoveScore = 0;
            active = true;
        }
        // On board type 5, cells in row y 0 are skipped as the first cell of a trial swap.
        boolean skipBottomRow =
            boardType == BOARD_BUILD;
        // each call scans its own share of the cells
        int thisIter = cols * rows / shares;
        // For an 8 by 8 board in 8 shares, each call tries 8 cells. Share 3 covers tmp 24 to 31,
        // which is x 3 with y 0 to 7, because x is tmp / cols and y is tmp % cols.
        int thisBeg = nth * thisIter;
        int thisEnd = (nth + 1) * thisIter;
        // Each cell tries two swaps: with its x + 1 neighbour and with its y + 1 neighbour.
        // Together these cover every adjacent pair once.
        for (int tmp = thisBeg; tmp < thisEnd; tmp++)
        {
            int r1 = tmp / cols;
            int c1 = tmp % cols;
            if (skipBottomRow && c1 == 0)
            {
                continue;
            }
            if (grid[r1][c1] == 18) continue;
            int r2, c2;
            // These clamp a window from two cells before to one cell after the cell on each axis.
            // The trial scan then only looks for runs starting near the swapped cells.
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
            // First trial: swap with the x + 1 neighbour when it exists and is not blocked.
            c2 = c1;
            if (r2 < rows && grid[r2][c2] != 18)
            {
                swapGems(r1, c1, r2, c2, false);
                // Run starts are looked for between x - 2 and x + 1 and between y - 2 and y; runs
                // may still extend past these bounds.
                scanMatches(r2Limit0c, r2Limit1c, c2Limit0c, c2);
                if (pendingCount > 0) // then there's a match
                {
                    active = false;
                    int compute = 0;
                    for (int n = 0; n < pendingCount; n++)
                    {
                        // Each board type has its own scorer. Battles use scoreAction, which
                        // weighs gems by the side's spell needs and adds random noise for the
                        // enemy.
                        switch (boardType)
                        {
                            case 1:
                                compute += scoreFavoredMatch(n);
                                break;
                            case 2:
                                compute += scoreTieredMatch(n);
                                break;
                            case 3:
                                compute += scoreAvoidedMatch(n);
                                break;
                            case 4:
                            case 6:
                                compute += baseMatchScore(n);
                                break;
                            case 5:
                                compute += scoreMatchWeighted(n);
                                break;
                            default:
                                compute += scoreAction(side, n, noiseRange);
                                break;
                        }
                    }
                    // The first run found is always stored, even with a score of 0 or less. Ties
                    // are broken by a coin flip, so equal moves are not always taken in scan
                    // order.
                    if (compute > bestMoveScore || bestMoveX1 == -1 || (compute == bestMoveScore && (0 + (GameCanvas.random.nextInt() & 0x7fffffff) % 2 == 1)))
                    {
                        bestMoveScore = compute;
                        bestMoveX1 = r1;
                        bestMoveY1 = c1;
                        bestMoveX2 = r2;
                        bestMoveY2 = c2;
                    }
                }
                // The second call undoes the trial, so the grid is unchanged after the scan.
                // actions and pendingCount still hold the last trial's runs.
                swapGems(r1, c1, r2, c2, false);
            }
            // check swap for (r1,c1) and --one right--
            r2 = r1;
            // Second trial: swap with the y + 1 neighbour.
            c2 = c1 + 1;
            if (c2 < cols && grid[r2][c2] != 18)
            {
                swapGems(r1, c1, r2, c2, false);
                // Run starts are looked for between x - 2 and x and between y - 2 and y + 1.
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
                                compute += scoreFavoredMatch(n);
                                break;
                            case 2:
                                compute += scoreTieredMatch(n);
                                break;
                            case 3:
                                compute += scoreAvoidedMatch(n);
                                break;
                            case 4:
                            case 6:
                                compute += baseMatchScore(n);
                                break;
                            case 5:
                                compute += scoreMatchWeighted(n);
                                break;
                            default:
                                compute += scoreAction(side, n, noiseRange);
                                break;
                        }
                    }
                    if (compute > bestMoveScore || bestMoveX1 == -1 || (compute == bestMoveScore && (0 + (GameCanvas.random.nextInt() & 0x7fffffff) % 2 == 1)))
                    {
                        bestMoveScore = compute;
                        bestMoveX1 = r1;
                        bestMoveY1 = c1;
                        bestMoveX2 = r2;
                        bestMoveY2 = c2;
                    }
                }
                swapGems(r1, c1, r2, c2, false);
            }
        }
        // Across the eight calls of one scan, the last return value is the score of the best swap
        // on the whole board.
        return bestMoveScore;
    }

    /**
     * Moves gems into empty cells and refills empty cells that nothing can reach.
     * @return the longest distance a gem moved, or 1 if only refills happened
     */
    public static int applyGravity()
    {
        // Largest drop distance of any tile in cells, which finishTurn turns into the animation
        // length.
        int longestMove = 0;
        for (int i = 0; i < rows; i++)
        {
            for (int j = 0; j < cols; j++)
            {
                // For each empty cell from the bottom up, looks at higher y in the same column for
                // the nearest tile to pull down. Empty cells are skipped and a blocked cell ends
                // the search, so nothing falls through 18.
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
                            // The animated swap moves the tile down and leaves -1 above it. That
                            // empty cell is filled in turn when the loop reaches its y, so whole
                            // stacks settle in one pass.
                            swapGems(i, j, check0, check1, true);
                            if (check1 - j > longestMove)
                                longestMove = check1 - j;
                            break;
                        }
                        check1++;
                    }
                }
            }
        }
        // Becomes true if any empty cell remains after settling, meaning new gems are needed.
        boolean mustRefill = false;
        // refill the board for empty cells
        for (int i = 0; i < rows; i++)
        {
            for (int j = 0; j < cols; j++)
            {
                // Each empty cell with no blocked cell above it gets a fresh gem. Cells under a
                // blocked cell stay empty.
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
                        // New gems come from pickGem, which uses the spawn tables of the current
                        // board.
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
        // If only refills happened, 1 is returned so the caller still plays a short animation for
        // the new gems.
        if (mustRefill == true && longestMove == 0)
            longestMove = 1;
        return longestMove;
    }

    /**
     * @return true if the board holds no run of three or more
     */
    public static boolean isStable()
    {
        // The first pass checks runs along y in each column x, the second runs along x in each row
        // y. Either finding a run of three ends the check at once.
        for (int i = 0; i < rows; i++)
        {
            for (int j = 0; j < cols - 2; j++)
            {
                int l = j + 1;
                // If the first pair does not match, l stays at j + 1, the length is 1 and no run
                // is reported.
                if (grid[i][j] != -1 && grid[i][l] != -1 && gemsMatch[grid[i][j]][grid[i][l]])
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
        // Second pass: i walks y and j walks x, so these index grid[j][i].
        for (int i = 0; i < cols; i++)
        {
            for (int j = 0; j < rows - 2; j++)
            {
                int l = j + 1;
                if (grid[j][i] != -1 && grid[l][i] != -1 && gemsMatch[grid[j][i]][grid[l][i]])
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
        // No run in either direction, so the board has settled.
        return true;
    }

    /**
     * Checks whether swapping the two cells is a legal move. When it is not and both
     * positions are set, swapError holds the reason.
     * @return true if the swap makes a match
     */
    public static boolean trySwap(int r1, int c1, int r2, int c2)
    {
        // Reset on each call, so an older reason never survives a new check.
        swapError = "";
        // An unset position (-1) is rejected without a reason text, so an incomplete selection
        // shows no message.
        if (r1 == -1 || c1 == -1 || r2 == -1 || c2 == -1)
            return false;
        // cells holding 18 cannot be swapped
        if (grid[r1][c1] == 18 || grid[r2][c2] == 18)
        {
            swapError = "one of the gems was not swappable";
            return false;
        }
        // same row
        if (r1 == r2)
        {
            // Equal first indices put both cells in the same x column, so they must differ by
            // exactly 1 in y. A difference in both x and y falls to the last branch.
            int dC = c2 - c1 > 0 ? c2 - c1 : -(c2 - c1);
            if (dC != 1)
            {
                swapError = "gems not next to each other";
                return false;
            }
        }
        // same column
        else if (c1 == c2)
        {
            // Same x row index on the other axis: the cells must differ by exactly 1 in x.
            int dR = r2 - r1 > 0 ? r2 - r1 : -(r2 - r1);
            if (dR != 1)
            {
                swapError = "gems not next to each other";
                return false;
            }
        }
        else
        {
            // Cells differing on both axes, which includes diagonal neighbours.
            swapError = "gems not in same row or column";
            return false;
        }
        // Perform swap
        // If swap forced a match, then return swap success
        // Otherwise, undo swap, return swap failure
        swapGems(r1, c1, r2, c2, false);
        // isStable tests the whole board after the trial swap. The swap is undone in both
        // branches, so the grid is unchanged on return and confirmMove makes the real swap.
        if (isStable())
        {
            swapError = "move does not result in a match";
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
        // Each table lists {gem id, weight} pairs that setSpawnTable installs. An id without a
        // case returns null, and setSpawnTable reads table.length from it, so the caller must pass
        // a listed id.
        byte [][] table = null;
        switch (id)
        {
            case 1:
                // Battle table: the weights add up to 100, so each weight is a percent. Drawing 11
                // (weight 1) makes pickGem draw again from slot 1, which battles fill with table
                // 2.
                table = new byte [][]
                {
                    { 0,14 }, { 3,14 }, { 2,14 }, { 1,14 },
                    { 4,14 }, { 9,14 }, { 10,1 }, { 8,14 },
                    { 11,1 }
                };
                break;
            case 2:
                // Wildcards 12 to 17, from factor 2 to factor 7, totalling 27. The leading zeros
                // make these octal literals, but every one is below 8, so each equals its decimal
                // reading.
                table = new byte [][]
                {
                    { 12,07 }, { 13,06 }, { 14,05 }, { 15,04 }, { 16,03 }, { 17,02 }
                };
                break;
            case 3:
                // Six gem types at equal weight 10, used by board type 1.
                table = new byte [][]
                {
                    { 0,10 }, { 3,10 }, { 2,10 }, { 1,10 }, { 4,10 }, { 5,10 }
                };
                break;
            case 4:
                // Board type 2 tiles, totalling 148: tile 19 comes up 60 times in 148 draws and
                // tile 23 once.
                table = new byte [][]
                {
                    { 19,60 }, { 20,48 }, { 21,36 }, { 22,03 }, { 23,01 }
                };
                break;
            case 5:
                // Board type 5 tiles at equal weight 20, totalling 100.
                table = new byte [][]
                {
                    { 24,20 }, { 25,20 }, { 26,20 },
                    { 27,20 }, { 28,20 }
                };
                break;
            case 6:
                // Board type 3 tiles: five at weight 20 plus tile 30 at 5, totalling 105, so tile
                // 30 appears about once in 21 draws.
                table = new byte [][]
                {
                    { 24,20 }, { 26,20 }, { 27,20 }, { 28,20 },
                    { 29,20 }, { 30,05 }
                };
                break;
            case 7:
                // Board type 6 tiles 0 to 6 at equal weight. As in table 2, the octal literals all
                // equal their decimal values.
                table = new byte [][]
                {
                    { 00,20 }, { 03,20 }, { 02,20 }, { 01,20 },
                    { 04,20 }, { 05,20 }, { 06,20 }
                };
                break;
            case 8:
                // Board type 4 tiles: four at 25 and tile 35 at 20, totalling 120. prepareBoard
                // never picks 35 as a lock target.
                table = new byte [][]
                {
                    { 31,25 }, { 34,25 }, { 33,25 },
                    { 32,25 }, { 35,20 }
                };
                break;
        }
        // A new array is built on every call, so setSpawnWeight changes only the copy installed in
        // a slot.
        return table;
    }

    /**
     * Installs a spawn table in a slot and sums its weights.
     * @param slot which slot to set
     * @param table pairs of gem id and weight
     * @param length how many entries of the table are used
     */
    public static void setSpawnTable(int slot, byte [][] table, byte length)
    {
        // The slot keeps a reference to the table, so later weight changes through setSpawnWeight
        // change this same array.
        spawnTables[slot] = table;
        spawnTableLengths[slot] = length;
        spawnWeightTotals[slot] = 0;
        // Only the first length entries count toward the total, which is the same range that
        // pickWeightedGem walks.
        for (int n = 0; n < length; n++)
        {
            spawnWeightTotals[slot] += spawnTables[slot][n][1];
        }
    }

    /**
     * Changes the weight of one gem in a slot's spawn table.
     * @param slot the slot
     * @param gemId the gem id
     * @param newSpawnRate the new weight
     */
    public static void setSpawnWeight(int slot, int gemId, byte newSpawnRate)
    {
        // Only the first entry with the gem id is changed. An id missing from the table leaves the
        // slot untouched.
        for (int n = 0; n < spawnTableLengths[slot]; n++)
        {
            if (spawnTables[slot][n][0] == gemId)
            {
                // Subtracting the old weight and adding the new one keeps the cached total equal
                // to the table's sum. A weight of 0 removes the gem from draws, because the walk
                // never stops on an entry that subtracts nothing.
                spawnWeightTotals[slot] -= spawnTables[slot][n][1];
                spawnTables[slot][n][1] = newSpawnRate;
                spawnWeightTotals[slot] += newSpawnRate;
                break;
            }
        }
    }

    /**
     * Draws a gem from slot 0. Gem 11 is never placed itself and is replaced by a draw from slot
     * 1.
     */
    public static int pickGem()
    {
        // Minigame tables contain no 11, so on those boards only slot 0 is used.
        int got = pickWeightedGem(0);
        // gem 11 is drawn again from the second table
        if (got == 11)
            got = pickWeightedGem(1);
        return got;
    }

    /**
     * The slot's total must be above 0, because the modulo by 0 would throw ArithmeticException.
     * With table 2 (total 27) and point 10, subtracting 7 leaves 3, and subtracting 6 gives -3, so
     * gem 13 is returned.
     */
    public static int pickWeightedGem(int slot)
    {
        // pick a random point within the total weight and walk the table to it
        int n, point = 1 + (GameCanvas.random.nextInt() & 0x7fffffff) % (spawnWeightTotals[slot] - 1 + 1);
        // point runs from 1 to the total. Each entry covers a band as wide as its weight, and the
        // walk stops in the band containing point.
        for (n = 0; n < spawnTableLengths[slot]; n++)
        {
            point -= spawnTables[slot][n][1];
            if (point <= 0)
                break;
        }
        // -1 is returned only if the walk passes every entry without point reaching 0.
        if (n < spawnTableLengths[slot])
            return spawnTables[slot][n][0];
        return -1;
    }

    /**
     * Fills every empty cell and repeats until the board holds no match.
     */
    public static void refillBoard()
    {
        // Fills every empty cell and repeats until the board holds no run. prepareBoard and
        // reshuffleBoard rely on getting back a settled board.
        do
        {
            // Cells under a blocked cell are filled here too; unlike applyGravity, this fill does
            // not look above the cell.
            for (int i = 0; i < rows; i++)
            {
                for (int j = 0; j < cols; j++)
                {
                    if (grid[i][j] == -1)
                    {
                        grid[i][j] = pickGem();
                        // on board type 4 a slot's cell may not get that slot's gem
                        if (boardType == BOARD_LOCKPICK)
                        {
                            for (int h = 0; h < maxHitPoints[0]; h++)
                            {
                                int restrict0 = slotColumn(h);
                                // slotColumn gives the x and slotRow the y of lock slot h. A gem
                                // matching that slot's target is drawn again, so a fill never
                                // opens a lock by itself.
                                int restrict1 = slotRow(h, maxHitPoints[0]);
                                if (i == restrict0 && j == restrict1)
                                    {
                                        // This loop ends only if the spawn table holds some gem
                                        // other than the target.
                                        while (grid[i][j] == targetGems[h])
                                            grid[i][j] = pickGem();
                                    }
                            }
                        }
                    }
                }
            }
            // Runs created by the fill are broken by emptying their inner cells. The loop then
            // fills those cells again until a scan finds nothing.
            findAllMatches();
            if (pendingCount > 0)
            {
                for (int q = 0; q < pendingCount; q++)
                {
                    // For a run of 4 starting at x 2 along x, x 3 and 4 are emptied; a run of 3
                    // loses only its middle cell.
                    int length = actions[q][5];
                    int firstRow = actions[q][3];
                    int firstCol = actions[q][4];
                    // empty the inner cells of the match so they are drawn again
                    for (int n = 1; n < (length > 0 ? length : -length) - 1; n++)
                    {
                        if (length > 0)
                            grid[firstRow + n][firstCol] = -1;
                        else
                            grid[firstRow][firstCol + n] = -1;
                    }
                }
            }
        }
        while (pendingCount > 0);
    }

    /**
     * rows is the x size and cols the y size. actions gets one entry per cell and visited one flag
     * per cell, at index x * cols + y.
     */
    public static void loadBoard(byte[][] data, int rows, int cols)
    {
        BattleController.rows = rows;
        BattleController.cols = cols;
        // The old arrays are replaced, so any references kept elsewhere to the previous grid go
        // stale.
        grid = new int[rows][cols];
        visited = new boolean[rows * cols];
        actions = new int[rows * cols][6];
        // source rows are read from the last one up and stored as columns
        for (int i = cols - 1; i >= 0; i--)
        {
            // Matrix row i lands at y = cols - 1 - i, so the matrix's first row becomes the top of
            // the board. With cols 8, row 0 fills y 7.
            int stretchOut = cols - 1 - i;
            for (int j = 0; j < rows; j++)
            {
                grid[j][stretchOut] = data[i][j];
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
        // The board is 128 pixels wide and centred; on a 240-wide screen it starts at x 56.
        // Sprites were made board-relative first, so they keep their cell positions when the
        // offset changes.
        boardLeft = (GameCanvas.screenWidth - 128) / 2;
        boardWidth = 128;
        // Board type 5 uses a 96-pixel high board with 52 pixels below it. Other boards are 128
        // high above the 26-pixel soft-key bar and one spare pixel, so on a 320-high screen
        // boardTop is 165.
        if (boardType == BOARD_BUILD)
        {
            boardTop = GameCanvas.screenHeight - 96 - 52 - 1;
            boardHeight = 96;
        }
        else
        {
            boardTop = GameCanvas.screenHeight - 128 - 26 - 1;
            boardHeight = 128;
        }
        for (int n = 0; n < spriteCount; n++)
        {
            sprites[n].setPosition(sprites[n].getX() + boardLeft, sprites[n].getY() + boardTop);
        }
        // Cell size comes from the board size over the grid size; 128 over 8 cells gives 16
        // pixels.
        cellWidth = boardWidth / rows;
        cellHeight = boardHeight / cols;
        // The colours are created once and survive until unloadLevel sets them to null.
        if (gemColors == null)
        {
            gemColors = new int[5];
            gemColors[0] = 0xff0000; // red
            gemColors[3] = 0x00ff00; // green
            gemColors[2] = 0x0000ff; // blue
            gemColors[1] = 0xffff00; // yellow
            gemColors[4] = 0x800080; // purple
        }
    }

    public static void advanceStage()
    {
        // The previous calls of this move already counted five cascades. Minigames then get a
        // board-specific reward and two popups.
        if (cascadeCount == 5 && boardType != 0)
        {
            short[] mes0 = TextUtil.getTextShorts(5);
            short[] mes1 = null;
            int mes1Color = 0;
            switch (boardType)
            {
                case 1:
                    {
                        // n starts at 1, so at most 9 cells become tile 7. With 64 cells of which
                        // 60 are already 7, the limit is 4 and 3 cells change.
                        int n = 1, total = countTiles(7);
                        int limit = 10;
                        limit = (limit <= rows * cols - total) ? limit : rows * cols - total;
                        while (n < limit)
                        {
                            // Random cells are tried until enough non-7 cells are changed. The
                            // limit keeps this from running out of cells to change.
                            int i = 0 + (GameCanvas.random.nextInt() & 0x7fffffff) % (rows - 1 - 0 + 1), j = 0 + (GameCanvas.random.nextInt() & 0x7fffffff) % (cols - 1 - 0 + 1);
                            if (grid[i][j] != 7)
                            {
                                setTile(i, j, 7);
                                ++n;
                            }
                        }
                        mes1 = TextUtil.getTextShorts(6);
                        break;
                    }
                case 2:
                    {
                        // Board type 2 gains two tiles of type 23 on random free cells.
                        placeRandomTiles(2);
                        mes1 = TextUtil.getTextShorts(7);
                        mes1Color = 0;
                        break;
                    }
                case 3:
                    // Board type 3 restores hitPoints[0] to its maximum.
                    hitPoints[0] = maxHitPoints[0];
                    mes1 = TextUtil.getTextShorts(8);
                    break;
                case 4:
                case 5:
                case 6:
                    // Board types 4 to 6 get 5 turns back through a lower turnsTaken.
                    grantExtraTurn(5);
                    mes1 = TextUtil.getTextShorts(9);
                    break;
            }
            // Two centred popups, one text line apart, announce the bonus.
            TextUtil.playSound(6, 0);
            int py = GameCanvas.screenHeight >> 1;
            addPopup(mes0, 0, 0, GameCanvas.screenWidth >> 1, py, 0, -1, 7, 0, 0);
            TextUtil.setFont(0);
            TextUtil.setColor(0);
            py += TextUtil.lineHeight;
            addPopup(mes1, 0, mes1Color, GameCanvas.screenWidth >> 1, py, 0, -1, 7, 0, 0);
        }
        // Scans the whole board and applies any runs found. The count rises once per scan that
        // finds something, not once per run.
        findAllMatches();
        if (pendingCount > 0)
        {
            updateActions();
            ++cascadeCount;
            // Fifth cascade in a battle: 100 gold, a tile from spawn slot 1 placed in the first
            // run, and an extra move for the acting side.
            if (cascadeCount == 5 && boardType == 0)
            {
                goldReward += 100;
                // A horizontal run of 3 gives offset 3 / 2 + 1 = 2, its last cell. A vertical run
                // of -4 gives -4 / 2 + 1 = -1, so the tile lands at y + 1, because Java division
                // truncates toward zero.
                int offset = actions[0][5] / 2 + 1;
                int r1 = actions[0][3], c1 = actions[0][4];
                if (offset > 0)
                    setTile(r1 + offset, c1, pickWeightedGem(1));
                else
                    setTile(r1, c1 - offset, pickWeightedGem(1));
                // The extra move makes processBattle skip the turn change and return straight to
                // scanning.
                extraMove[currentSide] = true;
                TextUtil.playSound(6, 0);
                short[] mes0 = TextUtil.getTextShorts(5);
                int py = GameCanvas.screenHeight >> 1;
                addPopup(mes0, 0, 0, GameCanvas.screenWidth >> 1, py, 0, -1, 7, 0, 0);
                TextUtil.setFont(0);
                TextUtil.setColor(0);
                py += TextUtil.lineHeight;
                addPopup(TextUtil.getTextShorts(10), 0, 0, GameCanvas.screenWidth >> 1, py, 0, -1, 7, 0, 0);
                TextUtil.setFont(0);
                TextUtil.setColor(0);
                py += TextUtil.lineHeight;
                addPopup(TextUtil.getTextShorts(11), 0, 0, GameCanvas.screenWidth >> 1, py, 0, -1, 7, 0, 0);
                py += TextUtil.lineHeight;
                addPopup(TextUtil.getTextShorts(14), 0, 0, GameCanvas.screenWidth >> 1, py, 0, -1, 7, 0, 0);
            }
        }
    }

	// Clears the matched tiles, then applies every queued match according to the board type.
	public static void updateActions() {
		// Set once a combo sound has played for this call, so the per-board default sound is not
		// layered on top of it.
		int soundPlayed = 0;
		int k;
		int kind;
		int amount;
		int mult;
		int x;
		int y;
		int span;
		int i;
		int absSpan;
		// First pass: every cell of every run is cleared before any effects apply, so setTile
		// calls below place tiles into cells that are already empty.
		for (int idx = 0; idx < pendingCount; idx++) {
			x = actions[idx][3];
			y = actions[idx][4];
			span = actions[idx][5];
			int n = (span > 0) ? span : (-span);
			// The bound is re-read on each pass, so entries that revealTile appends for neighbours
			// of tile 10 are cleared too and can chain further.
			for (i = 0; i < n; i++) {
				if (span > 0) {
					revealTile(x + i, y, true);
				} else {
					revealTile(x, y + i, true);
				}
			}
		}
		for (int idx = 0; idx < pendingCount; idx++) {
			kind = actions[idx][0];
			amount = actions[idx][1];
			mult = actions[idx][2];
			span = actions[idx][5];
			x = actions[idx][3];
			y = actions[idx][4];

			// While mode is 1, no combo labels or sounds are produced.
			if (mode != 1) {
				short[] labelA = null;
				short[] labelB = null;

				int labelBColor = 0;
				absSpan = (span > 0) ? span : (-span);
				// A run of 8 sets the flag that handleVictory checks for an achievement.
				if (absSpan == 8) {
					GameCanvas.bigMatch = true;
				}
				absSpan = (span > 0) ? span : (-span);
				// Runs of 5 and 4 each show a two-line label and play their own sound. The second
				// line's text depends on the board type.
				if (absSpan == 5) {
					labelA = TextUtil.getTextShorts(13);

					switch (boardType) {
					case 0:
						labelB = TextUtil.getTextShorts(15);
						break;
					case 1:
					case 4:
					case 5:
					case 6:
						labelB = TextUtil.getTextShorts(17);
						break;
					case 2:
						labelB = TextUtil.getTextShorts(19);
						labelBColor = 0;
						break;
					case 3:
						labelB = TextUtil.getTextShorts(21);
						break;
					default:
						break;
					}
					TextUtil.playSound(6, 0);
					soundPlayed = 1;
				} else {
					absSpan = (span > 0) ? span : (-span);
					if (absSpan == 4) {
						labelA = TextUtil.getTextShorts(12);
						switch (boardType) {
						case 0:
							labelB = TextUtil.getTextShorts(14);
							break;
						case 1:
						case 4:
						case 5:
						case 6:
							labelB = TextUtil.getTextShorts(16);
							break;
						case 2:
							labelB = TextUtil.getTextShorts(18);
							labelBColor = 0;
							break;
						case 3:
							labelB = TextUtil.getTextShorts(20);
							break;
						default:
							break;
						}
						TextUtil.playSound(5, 0);
						soundPlayed = 1;
					}
				}
				// Labels appear at the run's centre. Near the bottom of a 128-high board they move
				// up by their own height so both lines stay on the board.
				if (labelA != null) {
					int ty = getComboY(idx, false);
					TextUtil.setFont(0);
					TextUtil.setColor(0);						int h1 = TextUtil.lineHeight;
					TextUtil.setFont(0);
					// The left side of this test is the bottom edge of a 128-high board. If both
					// lines would not fit above it, ty moves up by the first line's height plus
					// the second label's wrapped height.
					TextUtil.setColor(0);					if (labelB != null && ty >= (GameCanvas.screenHeight - 128 - 26 - 1) + 128 - (h1 + TextUtil.lineHeight)) {
						int fh = TextUtil.lineSpacing();						int bh = TextUtil.countLines(labelB, GameCanvas.screenWidth) * (TextUtil.lineHeight + fh) - fh;
						ty -= h1 + bh;
					}
					addPopup(labelA, 0, 0, GameCanvas.screenWidth >> 1, ty, 0, -1, 7, 0, 4);
					if (labelB != null) {
						TextUtil.setFont(0);
						TextUtil.setColor(0);
						addPopup(labelB, 0, labelBColor, GameCanvas.screenWidth >> 1, ty + TextUtil.lineHeight,
								0, -1, 7, 0, 4);
					}
				}
			}
			// Second pass: applies each run by board type, using the values collected by
			// scanMatches and any entries added while clearing.
			switch (boardType) {
			// Battle runs go through applyAction. Runs of 5 or more leave a tile from spawn slot 1
			// in their middle, which in battles is table 2 with tiles 12 to 17; a run of 5 at x 2
			// puts it at x 4.
			case 0: {
				applyAction(idx);
				absSpan = (span > 0) ? span : (-span);
				if (absSpan >= 5) {
					int half = absSpan / 2;
					if (span > 0) {
						setTile(x + half, y, pickWeightedGem(1));
					} else {
						setTile(x, y + half, pickWeightedGem(1));
					}
				}
				break;
			}
			// Board type 1: status tiles lower hitPoints[0] by value times multiplier, one point
			// at a time, so a popup appears on each multiple of 10 passed. From 23, a value of 5
			// ends at 18 with one popup at 20.
			case 1: {
				if (isStatusType(kind) && hitPoints[0] > 0) {
					k = amount * mult;
					// The loop stops at 0, so the counter never goes below zero here.
					while (k > 0 && hitPoints[0] > 0) {
						k--;
						hitPoints[0]--;
						if (hitPoints[0] > 0 && hitPoints[0] % 10 == 0) {
							TextUtil.setParam(40, "" + hitPoints[0]);
							addPopup(TextUtil.getTextShorts(23), 0, 0, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 0, -1, 30, 0, 0);
						}
					}
					if (soundPlayed == 0) {
						TextUtil.playSound(1, 0);
					}
				} else if (soundPlayed == 0) {
					TextUtil.playSound(3, 0);
				}

				// Every run leaves a tile 7 in its middle. Runs of 4 add one more next to it and
				// runs of 5 two more, so 3, 4 and 5 cells leave 1, 2 and 3 tiles.
				int half = (((span > 0) ? span : (-span)) - 1) / 2;
				if (span > 0) {
					setTile(x + half, y, 7);
				} else {
					setTile(x, y + half, 7);
				}
				absSpan = (span > 0) ? span : (-span);
				// A run of 4 gives back 1 turn; a run of 5 or more gives back 2.
				if (absSpan >= 4) {
					if ((span > 0 ? span : -span) == 4) {
						grantExtraTurn(1);
					} else {
						grantExtraTurn(2);

					}
					if (span > 0) {
						setTile(x + half + 1, y, 7);
						absSpan = (span > 0) ? span : (-span);
						if (absSpan >= 5) {
							setTile(x + half - 1, y, 7);
						}
					} else {
						setTile(x, y + half + 1, 7);
						absSpan = (span > 0) ? span : (-span);
						if (absSpan >= 5) {
							setTile(x, y + half - 1, 7);
						}
					}
				}
				break;
			}
			// Board type 2 adds the run's value into resource 0 at ×1, ×3 or ×5 for tiles 19 to
			// 21. Tiles 22 and 23 add a third of it to resources 1 and 2; three 20s with value 3
			// add 9.
			case 2: {
				if (soundPlayed == 0) {
					TextUtil.playSound(0, 0);
				}
				// The stat is updated for currentSide, which minigames set to 0.
				switch (kind) {
				case 19:
					curStats[currentSide][0] += amount;
					break;
				case 20:
					curStats[currentSide][0] += amount * 3;
					break;
				case 21:
					curStats[currentSide][0] += amount * 5;
					break;
				case 22:
					curStats[currentSide][1] += amount / 3;
					break;
				case 23:
					curStats[currentSide][2] += amount / 3;
					break;
				default:
					break;
				}
				absSpan = (span > 0) ? span : (-span);
				// Runs of 4 leave tile 22 and runs of 5 or more tile 23 at x or y + length / 2.
				if (absSpan >= 4) {
					int half = absSpan / 2;
					int iconCode = 22;
					absSpan = (span > 0) ? span : (-span);
					if (absSpan >= 5) {
						iconCode = 23;
					}
					if (span > 0) {
						setTile(x + half, y, iconCode);
					} else {
						setTile(x, y + half, iconCode);
					}
				}
				break;
			}
			// Board type 3: a run of tile 30 only costs one point of hitPoints[0]. Other runs heal
			// it by 1 for length 4 or by 2 for length 5, capped at the maximum, and drain the
			// matching resource by the run length.
			case 3: {
				if (kind == 30) {
					hitPoints[0]--;
					break;
				}
				if ((span > 0 ? span : -span) == 4) {
					hitPoints[0] = (maxHitPoints[0] <= hitPoints[0] + 1) ? maxHitPoints[0] : hitPoints[0] + 1;
				} else if ((span > 0 ? span : -span) == 5) {
					hitPoints[0] = (maxHitPoints[0] <= hitPoints[0] + 2) ? maxHitPoints[0] : hitPoints[0] + 2;
				} else if (soundPlayed == 0) {
					TextUtil.playSound(6, 0);
				}
				// Tiles not in resourceIndexForTile's table, such as 25, drain resource 0.
				int statIndex = resourceIndexForTile(kind);
				if (curStats[0][statIndex] > 0) {
					adjustResource(0, statIndex, -(((span > 0) ? span : (-span))));
					if (curStats[0][statIndex] == 0) {
						int base = boardTop + (boardHeight >> 1);
						addPopup(TextUtil.getTextShorts(24), 0, 0, GameCanvas.screenWidth >> 1, base, 0, -1, 30, 0, 0);
						TextUtil.setFont(0);
						TextUtil.setColor(0);
						base += TextUtil.lineHeight;
						addPopup(TextUtil.getTextShorts(25), 0, 0, GameCanvas.screenWidth >> 1, base, 0, -1, 30, 0, 0);
					}
				}
				break;
			}
			// Board type 4 only refunds turns here; lock slots are checked after the board settles
			// in processBattle.
			case 4: {
				if ((span > 0 ? span : -span) == 4) {
					grantExtraTurn(1);
				} else if (((span > 0) ? span : (-span)) == 5) {
					grantExtraTurn(2);
				} else if (soundPlayed == 0) {
					TextUtil.playSound(0, 0);
				}
				break;
			}
			// Board type 5: a vertical run starting on the bottom row turns that bottom cell into
			// blocked tile 18 and adds one point to pendingDamage[0]. processBattle subtracts
			// those points from the goal.
			case 5: {
				if (span < 0) {
					if (y == 0) {
						setTile(x, y, 18);
						pendingDamage[0]++;
					}
				}
				if ((span > 0 ? span : -span) == 4) {
					grantExtraTurn(1);
				} else if (((span > 0) ? span : (-span)) == 5) {
					grantExtraTurn(2);
				} else {

					if (soundPlayed == 0) {
						TextUtil.playSound(6, 0);

					}
				}
				break;
			}
			// Board type 6: each cell of the run not yet counted in this board costs one point of
			// hitPoints[0]. visited is not cleared on this board type, so each cell counts once; a
			// popup appears on each multiple of 10.
			case 6: {
				if (((span > 0) ? span : (-span)) == 4) {
					grantExtraTurn(1);
				} else if (((span > 0) ? span : (-span)) == 5) {
					grantExtraTurn(2);
				} else if (soundPlayed == 0) {
					TextUtil.playSound(2, 0);
				}
				for ((i) = 0; i < (((span > 0) ? span : (-span))); (i)++) {
					int cellX;
					int cellY;
					if (span > 0) {
						cellX = x + i;
						cellY = y;
					} else {
						cellX = x;
						cellY = y + i;
					}
					// The same x * cols + y index as scanMatches and drawMarkedCells.
					if (!(visited[cellX * cols + cellY])) {
						visited[cellX * cols + cellY] = true;

						if (hitPoints[0] > 0) {
							hitPoints[0]--;
							if (hitPoints[0] % 10 == 0 && hitPoints[0] > 0) {
								TextUtil.setParam(40, "" + hitPoints[0]);
								addPopup(TextUtil.getTextShorts(22), 0, 0, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 0, 1, 30, 0, 0);
							}
						}

					}
				}
			}
				break;
			default:
				break;
			}
		}

	}

	/**
	 * Empties a cell with a burst sprite. When chain is set and the tile was 10, its eight
	 * neighbours are queued as single-cell actions; queueTile drops those off the board.
	 */
	public static void revealTile(int x, int y, boolean chain) {
		int kind = grid[x][y];
		clearTile(x, y);
		if (kind == 10 && chain) {
			queueTile(x - 1, y - 1);
			queueTile(x - 1, y);
			queueTile(x - 1, y + 1);
			queueTile(x, y - 1);
			queueTile(x, y + 1);
			queueTile(x + 1, y - 1);
			queueTile(x + 1, y);
			queueTile(x + 1, y + 1);
		}

	}

	/**
	 * A cell that is already empty is ignored, so a cell reached twice in one pass makes one
	 * sprite.
	 */
	public static void clearTile(int x, int y) {
		if (grid[x][y] == -1) {
			return;
		}

		addSprite(x, y, 0, colorCode(grid[x][y]));
		setTile(x, y, -1);
	}

	/**
	 * Off-board and empty neighbours are ignored, so tile 10 on an edge only queues the cells that
	 * exist.
	 */
	public static void queueTile(int x, int y) {
		if (x < 0 || x >= rows || y < 0 || y >= cols) {
			return;
		}
		int kind = grid[x][y];
		if (kind == -1) {
			return;
		}

		addAction(x, y);

	}

	/**
	 * Appends a one-cell action with length 1, multiplier 1 and the scanMatches weight rule. In
	 * battles visited keeps a cell from being queued twice in one scan.
	 */
	public static void addAction(int x, int y) {
		if (boardType == 0) {

			if (visited[x * cols + y]) {
				return;
			}
		}
		int kind = grid[x][y];
		if (kind == -1) {
			return;
		}
		// Length 1 is below 4, so a queued cell earns no extra move and no length bonus.
		actions[pendingCount][0] = kind;
		actions[pendingCount][5] = 1;
		actions[pendingCount][1] = (kind == 10) ? 5 : ((kind >= 12 && kind <= 17) ? 0 : 1);
		actions[pendingCount][2] = 1;
		actions[pendingCount][3] = x;
		actions[pendingCount][4] = y;
		if (boardType == 0) {
			visited[x * cols + y] = true;
		}
		pendingCount++;
	}

	/**
	 * Applies one battle run in a fixed order: flat bonuses and the actor's effects, the target's
	 * reactions, the extra move for runs of 4 or more, the multiplier, and then the effect of the
	 * gem type.
	 */
	public static void applyAction(int index) {
		applyMatchBonuses(index);

		applyOpponentReactions(index);

		// A run of 4 or more keeps the turn for the acting side.
		if (((actions[index][5] > 0 ? actions[index][5] : -actions[index][5])) >= 4) {
			extraMove[currentSide] = true;
		}

		// A multiplier of 0 is treated as 1, so the value is not wiped out.
		if (actions[index][2] == 0) {
			actions[index][2] = 1;

		}
		// Value times multiplier: 3 cells of gem 2 plus a bonus of 1, with a wildcard factor 2,
		// gives (3 + 1) × 2 = 8.
		actions[index][1] *= actions[index][2];
		int kind = actions[index][0];
		// Basic gems add to the actor's resource of that type, capped by maxStats. Status tiles
		// queue damage on the target, and tile 8 adds ammo.
		if (isBasicType(kind)) {
			showGainText(index);
			adjustResource(currentSide, actions[index][0], actions[index][1]);
		} else if (isStatusType(kind)) {
			showGainTextAt(index);
			int amount = actions[index][1];
			// Damage dealt by a class 1 player is also added to a stat counter.
			if (currentSide == SIDE_PLAYER && GameState.classIds[GameState.currentSlot] == 1) {
				GameCanvas.addStat(2, 2, amount);
			}

			onDamageDealt(amount);

			// Damage only queues here; processBattle applies it after the board settles, rolling
			// block and absorption then.
			pendingDamage[currentTarget] += amount;
		} else if (kind == 8) {
			showGainText(index);
			ammo[currentSide] += actions[index][1];
		}

	}

	/**
	 * Shows "+value" in the gem's colour at the run's centre, half a line higher.
	 */
	public static void showGainText(int index) {
		int posX = getComboX(index);
		int posY = getComboY(index, true);
		addPopup(TextUtil.toChars("+" + actions[index][1]), 1, colorCode(actions[index][0]), posX, posY - TextUtil.lineHeight / 2, 0, 1, 7, 0, 4);
	}

	/**
	 * Passes straight through to showGainText, which status matches also use.
	 */
	public static void showGainTextAt(int index) {
		showGainText(index);
	}

	/**
	 * Picks a spell for the AI. The scan starts at a random slot and goes through all five; the
	 * first spell that has a target on the board, no cooldown, affordable costs and a passing AI
	 * chance roll is returned, otherwise -1.
	 */
	public static int chooseSpell(int side) {
		// The random start keeps one early slot from winning every time several spells qualify.
		int start = (GameCanvas.random.nextInt() & 0x7fffffff) % SPELL_SLOTS;
		for (int j = 0; j < SPELL_SLOTS; j++) {
			int slot = (start + j) % SPELL_SLOTS;
			int spellId = spellSlots[side][slot];
			if (spellId == -1) {
				continue;
			}
			boolean usable = false;
			// Target masks 0 and -1 need no particular cell. Any other mask needs at least one
			// cell whose cellFlagFor bit is in the mask.
			int flags = ItemEffects.getTargetMask(spellId);
			switch (flags) {
			case 0:
			case -1:
				usable = true;
				break;

			default:
				// row = cell / cols is the x index and col the y index, matching grid[x][y].
				for (int cell = 0; cell < (cols * rows); cell++) {
					int row = cell / cols;
					int col = cell % cols;
					if ((cellFlagFor(grid[row][col]) & flags) != 0) {
						usable = true;
						break;
					}
				}
				break;
			}

			if (usable) {
				// statsExceed also leaves the spell's costs in the stats field.
				boolean exceeds = statsExceed(side, spellId);
				if (spellCooldowns[side][slot] == 0 && !exceeds) {
					int chance = ItemEffects.getAiChance(spellId);
					if ((GameCanvas.random.nextInt() & 0x7fffffff) % 100 < chance) {
						return spellId;
					}
				}
			}
		}

		return -1;
	}

	/**
	 * Decides the AI's action: 1 uses the hand item, 2 casts chosenSpell, 3 makes the best board
	 * swap. chosenHandItem is picked once and kept for later turns.
	 */
	public static int chooseAiAction(int actor, int diff) {
		// With both hand items present, a coin flip picks one; with neither, chosenHandItem stays
		// -1.
		if (chosenHandItem[actor] == -1) {
			boolean canFirst = hasTarget(actor, equippedItems[actor][3]);
			boolean canSecond = hasTarget(actor, equippedItems[actor][2]);
			if (canFirst && !canSecond) {
				chosenHandItem[actor] = equippedItems[actor][3];
			} else if (canSecond && !canFirst) {
				chosenHandItem[actor] = equippedItems[actor][2];
			} else if (canSecond && canFirst) {
				if ((GameCanvas.random.nextInt() & 0x7fffffff) % 2 == 0) {
					chosenHandItem[actor] = equippedItems[actor][3];
				} else {
					chosenHandItem[actor] = equippedItems[actor][2];
				}
			}
		}

		// The spell is chosen every turn, even if an item or a swap then wins.
		chosenSpell = chooseSpell(actor);
		// bonusPct raises both thresholds: 50 at cap 1, 25 at cap 2, otherwise 0. With 0, the item
		// roll of -100 to 100 wins for 100 of 201 values; with 50, for 50.
		int bonusPct = 0;
		if (GameState.maxLevelCap[GameState.currentSlot] == 1) {
			bonusPct = 50;
		} else if (GameState.maxLevelCap[GameState.currentSlot] == 2) {
			bonusPct = 25;
		}
		int result;
		// A score of 5000 or more, which any run of 4 earns in scoreAction, always makes the AI
		// swap. Otherwise an item is tried first, then a spell that wins a 0 to 100 roll above
		// bonusPct.
		if (bestMoveScore < 5000
				&& ((GameCanvas.random.nextInt() & 0x7fffffff) % 201 - 100) > bonusPct && TileMap.canUse(actor, chosenHandItem[actor])) {
			result = 1;
		} else if (bestMoveScore < 5000 && ((GameCanvas.random.nextInt() & 0x7fffffff) % 101) > bonusPct
				&& ItemEffects.canCast(actor, chosenSpell)) {
			result = 2;
		} else {
			result = 3;
		}

		return result;
	}

	/**
	 * Only checks that an item is set.
	 */
	public static boolean hasTarget(int actor, int item) {
		if (item == -1) {
			return false;
		}
		return true;
	}

	/**
	 * Empties every cell except blocked ones. prepareBoard uses it before refilling a board on
	 * which no move exists.
	 */
	public static void clearMap() {
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < cols; col++) {
				if (grid[row][col] != 18) {
					grid[row][col] = -1;
				}
			}
		}
	}

	/**
	 * Starts a slide of the given length. updateState holds the mode still until it has counted
	 * down to 0.
	 */
	public static void startShift(int frames) {
		shiftFrame = frames;
		shiftFrames = frames;
	}

	/**
	 * Passes the turn, swaps attacker and target, and redraws both side panels.
	 */
	public static void toggleSide() {
		currentSide = flipBit(currentSide);
		currentTarget = flipBit(currentTarget);

		dirtyFlags |= 3;

	}

	/**
	 * Toggles 0 and 1; used to get the other side.
	 */
	public static int flipBit(int value) {
		return (value ^ 1);
	}

	/**
	 * Battle AI score of one run. Value × multiplier is weighted by 300 for status tiles, by
	 * gemWeights for basic gems and by 100 otherwise, with 10000 added for length 5 or more or
	 * 5000 for 4.
	 */
	public static int scoreAction(int side, int actionIndex, int noiseRange) {

		int base = actions[actionIndex][1] * actions[actionIndex][2];
		int kind = actions[actionIndex][0];
		int score;
		// A status run of 3 scores 900, while a basic run of 3 with 40 percent weight scores 120,
		// so status runs usually win.
		if (isStatusType(kind)) {
			score = base * 300;
		} else if (isBasicType(kind)) {
			score = base * gemWeights[side][kind];
		} else {
			score = base * 100;
		}
		if (((actions[actionIndex][5] > 0 ? actions[actionIndex][5] : -actions[actionIndex][5])) >= 5) {
			score += 10000;
		} else if (((actions[actionIndex][5] > 0 ? actions[actionIndex][5] : -actions[actionIndex][5])) >= 4) {
			score += 5000;
		}

		// Only the player's score is scaled by the monster factor. The player's scan drives the
		// hint, so some monsters change which swap is suggested.
		if (side == SIDE_PLAYER) {
			score *= getModifier(kind);
		}

		// Enemy noise is uniform between -noiseRange × 100 and +noiseRange × 100 and the result is
		// floored at 0; with 2 the range is -200 to 200.
		if (noiseRange > 0) {
			int noise = -noiseRange * 100 + (GameCanvas.random.nextInt() & 0x7fffffff) % (noiseRange * 100 - -noiseRange * 100 + 1);
			int candidate = score + noise;
			score = (0 >= candidate) ? 0 : candidate;

		}

		return score;
	}

	/**
	 * True when any of the spell's five costs is above the side's current resources. The loaded
	 * cost stays in stats.
	 */
	public static boolean statsExceed(int side, int spellId) {
		stats = ItemEffects.loadCost(spellId);
		for (int i = 0; i < 5; i++) {
			if (stats[i] > curStats[side][i]) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Turns the side's spell costs into per-gem preferences: costs are summed per resource and
	 * scaled to percentages. Costs of 4 and 6 give 40 and 60; a side with no costs gets 100 for
	 * every gem.
	 */
	public static void recalcWeights(int side) {
		for (int slot = 0; slot < 5; slot++) {
			gemWeights[side][slot] = 0;
		}
		for (int slot = 0; slot < SPELL_SLOTS; slot++) {
			int spellId = spellSlots[side][slot];
			if (spellId == -1) {
				continue;
			}
			int[] cost = ItemEffects.loadCost(spellId);
			for (int stat = 0; stat < 5; stat++) {
				gemWeights[side][stat] += cost[stat];
			}
		}

		// total is the sum of all five resource costs. It is the divisor of the percentage below
		// and is only used when above 0.
		int total = 0;
		for (int stat = 0; stat < 5; stat++) {
			total += gemWeights[side][stat];
		}

		if (total > 0) {
			for (int stat = 0; stat < 5; stat++) {
				gemWeights[side][stat] = gemWeights[side][stat] * 100 / total;
			}
		} else {
			for (int stat = 0; stat < 5; stat++) {
				gemWeights[side][stat] = 100;
			}
		}
	}

	/**
	 * Stores the monster and layout for the next battle and posts the board switch with type 0
	 * through setNextBoard.
	 */
	public static void initLevel(int monster, int layout) {
		monsterId = monster;
		boardLayout = layout;
		availableActions = 0;

		blinkEnabled = false;
		setNextBoard(0, 0);

	}

	/**
	 * Starts the loaded board in setup mode, with soft keys by board type, a full redraw and a 70
	 * ms tick.
	 */
	public static void startLevel() {
		GameCanvas.prepareStart();

		startMusic();
		// Switches the canvas to this board's screen mode.
		GameCanvas.setMode(1, false);
		active = true;

		if (boardType == 0) {
			GameCanvas.setSoftKeys(819, 194);
		} else {
			GameCanvas.setSoftKeys(154, 194);

		}

		dirtyFlags |= 0xffffffff;

		GameCanvas.setTickDelay(70);

	}

	/**
	 * Battles cycle their track list unless altMusicTrack is set; minigames play one looping
	 * sound.
	 */
	public static void startMusic() {

		if (GameCanvas.soundMode == 1
				|| GameCanvas.soundMode == 3) {
			if (boardType == 0) {
				if (GameCanvas.altMusicTrack) {
					playBattleMusic(GameData.isBoss, false);
				} else {
					playBattleMusic(GameData.isBoss, true);
				}
			} else {
				TextUtil.playSound(32768, -1);
			}
		}
	}

	/**
	 * Frees the board after it ends. Sounds, popups, sprites and board arrays are released, images
	 * freed and memory collected; paint and updateState must not run on this board until it is
	 * loaded again.
	 */
	public static void unloadLevel() {

		TextUtil.stopSounds();
		clearPopups();
		clearSprites();

		releaseSprites();
		// The monster portrait and image 196 are released only when the intro loaded them.
		if (GameCanvas.introEnabled) {
			TextUtil.clearCache();
			TextUtil.setCaching(true);
			GameCanvas.sprites[GameData.monsterPortraits[monsterId]] = null;

			GameCanvas.sprites[196] = null;

		}
		GameCanvas.sprites[28] = null;
		GameCanvas.sprites[34] = null;
		GameCanvas.sprites[32] = null;
		GameCanvas.sprites[36] = null;
		GameCanvas.sprites[GameData.messagePicture] = null;
		GameCanvas.sprites[30] = null;
		TextUtil.freeTexts(1);

		// gemsMatch is nulled too, so initMatchTable builds it again for the next board.
		grid = null;
		cellFlags = null;
		visited = null;
		actions = null;
		gemsMatch = null;
		spawnTables[0] = null;
		spawnTables[1] = null;
		spellSlots = null;
		GameData.clearStats();
		gemColors = null;
		GameCanvas.freeMemory();
		GameCanvas.setLoading(false);
		GameCanvas.clearInput();
		GameCanvas.resetTimers();

		// Collects garbage, then pauses 800 ms before returning.
		System.gc();
		GameCanvas.waitMillis(800L);
		TextUtil.setFont(0);
		TextUtil.setColor(0);
	}

	/**
	 * Loads resource 28, the burst sprite sheet used by addSprite, and prepares its first frame.
	 */
	public static void refreshPanel() {

		GameCanvas.loadResource(28, false, false);
		for (int i = 0; i < 1; i++) {
			GameCanvas.sprites[28].renderer.ensureFrame(i);

		}
	}

	/**
	 * Creates the hint marker and the four arrows on sprite 24. Arrow i uses sequence 9 + i,
	 * matching the order in which paintCursorMarkers draws them.
	 */
	public static void createSprites() {
		moveCursor = new SpriteAnimation(0, GameCanvas.sprites[24]);
		moveCursor.setSequence((short) 2);
		for (int i = 0; i < 4; i++) {
			markIcon[i] = new SpriteAnimation(0, GameCanvas.sprites[24]);
			markIcon[i].setSequence((short) (9 + i));
		}
	}

	/**
	 * Drops the cursor and arrow animations so the sprite sheet can be freed.
	 */
	public static void releaseSprites() {
		moveCursor = null;
		for (int i = 0; i < 4; i++) {
			markIcon[i] = null;
		}
	}

	// Performs one loading step per call, advancing the engine's load counter.
	public static void advanceStep() {
		// loadStep is read then increased, so the call with step 1 runs case 1. Unknown steps do
		// nothing but still advance the loading animation at the end.
		switch (GameCanvas.loadStep++) {
		case 1:
			GameCanvas.setLoading(true);
			break;
		case 2:

			TextUtil.preload(6);
			TextUtil.preload(7);
			TextUtil.preload(8);
			TextUtil.preload(9);
			TextUtil.preload(10);
			TextUtil.preload(11);
			TextUtil.preload(12);
			TextUtil.preload(13);
			break;
		case 3:
			TextUtil.useFont(1);

			break;
		case 4:

			GameCanvas.loadResource(24, true, false);

			break;
		case 5:

			refreshPanel();
			// Battles also load the monster portrait and image 196 for the intro.
			if (nextBoardType == 0) {
				GameCanvas.loadResource(GameData.monsterPortraits[monsterId], false, false);
				GameCanvas.loadResource(196, false, false);

			}
			break;
		case 6:

			if (nextBoardType == 0 && GameData.pendingMessageId > 0) {

				ResourceReader.close();
				break;
			}

			ResourceReader.close();
			break;
		case 7:

			GameCanvas.setLoading(false);
			break;

		case 8:
			GameCanvas.refreshView();
			if (nextBoardType != 0) {

				// Minigames show a loading text chosen by their board type.
				GameCanvas.setLoadingText(1234 + nextBoardType - 1);
			}
			break;
		case 9:
			if (nextBoardType == 0) {
				GameData.loadMonsterStats(monsterId);
			}
			break;
		case 10:

			createSprites();

			break;
		case 11:

			// Mode 0 lasts until initRound or initMinigame sets nextMode 1.
			mode = 0;
			if (nextBoardType == 0) {
				if (GameCanvas.introEnabled) {
					GameCanvas.goTo(27);
					// With the intro on, a text box opens under the portrait area, one line lower
					// for portrait 70, with text 1240 + monsterId; initRound runs after it.
					int textBoxY = 12 + TextUtil.lineHeight + 2 + 5 + 65 + 4 + 5;
					if (GameData.monsterPortraits[monsterId] == 70) {
						TextUtil.setFont(0);
						TextUtil.setColor(0);
						textBoxY += TextUtil.lineHeight;
						TextUtil.setFont(0);
						TextUtil.setColor(0);
					}
					int anchor = 1;
					int textBoxHeight = GameCanvas.screenHeight - textBoxY - 2 - 24;
					GameCanvas.openTextBox(2, textBoxY, GameCanvas.screenWidth - 4, textBoxHeight, 1240
							+ monsterId, anchor);
				} else {
					initRound();
				}
			} else {
				initMinigame(nextBoardType, nextBoardLevel);
			}

			// Minigames start their looping board sound here.
			if (boardType > 0) {
				TextUtil.playSound(32768, -1);
			}
			break;
		default:
			break;
		}
		// Advanced on every step, so the loading screen moves between steps.
		if (GameData.loadingAnimation != null) {
			GameData.loadingAnimation.advance();
		}
	}

	/**
	 * Battle result: 0 win, 1 loss, -1 continue. The enemy's hit points are checked first, so when
	 * both sides reach 0 the player wins.
	 */
	public static int checkVictory() {
		if (hitPoints[1] <= 0) {
			return 0;
		}
		if (hitPoints[0] <= 0) {
			return 1;
		}
		// With a turn limit, running out of turns is a loss unless the acting side still has an
		// extra move.
		if (turnLimit > 0 && !extraMove[currentSide] && turnsTaken >= turnLimit) {
			return 1;
		}

		return -1;
	}

	/**
	 * Creates the per-side arrays for a new board. Battles and minigames both call it before
	 * filling their values.
	 */
	public static void allocateArrays()
	{
		nameTexts = new short[2][];
		hitPoints = new int[2];
		maxHitPoints = new int[2];
		curStats = new int[2][5];
		maxStats = new int[2][5];
		gemWeights = new int[2][5];
		ammo = new int[2];
		pendingDamage = new int[2];
		baseAttack = new int[2];
		baseBlockChance = new int[2];
		equippedItems = new int[2][6];
		chosenHandItem = new int[2];
		spellSlots = new int[2][SPELL_SLOTS];
		spellCooldowns = new int[2][SPELL_SLOTS];
		spellCost = new int[5];
		extraMove = new boolean[2];
		extraTurns = new int[2];
		sideLevels = new int[2];
		effectCodes = new int[2][MAX_EFFECT_SLOTS];
		effectTurns = new int[2][MAX_EFFECT_SLOTS];
		effectPersistent = new boolean[2][MAX_EFFECT_SLOTS];
		effectAttributes = new int[2][MAX_EFFECTS_ROW];
		// -1 marks free space in the packed attribute rows, which addEffectAttribute and
		// removeEffectAttribute rely on.
		for (int i = 0; i < MAX_EFFECTS_ROW; i++)
		{
			effectAttributes[0][i] = -1;
			effectAttributes[1][i] = -1;
		}
		effectLabels = new short[2][MAX_EFFECT_SLOTS][];
		typeBonuses = new int[2][5];
		popupDelays = new int[2];
	}

	/**
	 * Drops every per-side array allocated above.
	 */
	public static void releaseArrays()
	{
		nameTexts = null;
		hitPoints = null;
		maxHitPoints = null;
		curStats = null;
		maxStats = null;
		gemWeights = null;
		ammo = null;
		pendingDamage = null;
		baseAttack = null;
		baseBlockChance = null;
		equippedItems = null;
		chosenHandItem = null;
		spellSlots = null;
		spellCooldowns = null;
		spellCost = null;
		extraMove = null;
		extraTurns = null;
		sideLevels = null;
		effectCodes = null;
		effectTurns = null;
		effectPersistent = null;
		effectAttributes = null;
		effectLabels = null;
		typeBonuses = null;
		popupDelays = null;
	}

	/**
	 * Sets goldReward and experienceReward for the board just ended; battle wins also roll
	 * material drops and add them to the save.
	 */
	public static void computeRewards()
	{
		goldReward = 0;
		switch (boardType)
		{
		// The material counts are reset for every battle, won or lost.
		case 0:
			for (int i = 0; i < 10; i++)
				materialCounts[i] = 0;
			if (mode == 14)
			{
				goldReward = GameData.rollGold();
				// A win gives experience of the monster's maximum hit points × weight / 10.
				experienceReward = maxHitPoints[1] * GameData.weight / 10;
				int playerLevel = sideLevels[0];
				// Each of materials 7, 9 and 8 drops with (50 + level) percent chance, in amounts
				// of 1 to level / 10 + 1. At level 20 that is a 70 percent chance of 1 to 3 each.
				if (0 + (GameCanvas.random.nextInt() & 0x7fffffff) % 100 < 50 + playerLevel)
					materialCounts[7] += 1 + (GameCanvas.random.nextInt() & 0x7fffffff) % (1 + playerLevel / 10 - 1 + 1);
				if (0 + (GameCanvas.random.nextInt() & 0x7fffffff) % 100 < 50 + playerLevel)
					materialCounts[9] += 1 + (GameCanvas.random.nextInt() & 0x7fffffff) % (1 + playerLevel / 10 - 1 + 1);
				if (0 + (GameCanvas.random.nextInt() & 0x7fffffff) % 100 < 50 + playerLevel)
					materialCounts[8] += 1 + (GameCanvas.random.nextInt() & 0x7fffffff) % (1 + playerLevel / 10 - 1 + 1);
				if ((GameData.favoredItem != -1)
						&& (0 + (GameCanvas.random.nextInt() & 0x7fffffff) % 100 < (75 + (playerLevel / 2))))
					materialCounts[GameData.favoredItem] += 1 + (GameCanvas.random.nextInt() & 0x7fffffff) % (1 + playerLevel / 10 - 1 + 1);
				// A random material among all ten drops with level / 2 percent chance, in amounts
				// of 1 to level / 20 + 1.
				if (0 + (GameCanvas.random.nextInt() & 0x7fffffff) % 100 < (playerLevel / 2))
				{
					int slot = 0 + (GameCanvas.random.nextInt() & 0x7fffffff) % 10;
					materialCounts[slot] += 1 + (GameCanvas.random.nextInt() & 0x7fffffff) % (1 + playerLevel / 20 - 1 + 1);
				}
				// set bonus counters
				for (int i = 0; i < 10; i++)
				{
					if (materialCounts[i] > 0)
						GameState.addMaterial(i, materialCounts[i]);
				}
			}
			else
			{
				// A loss gives half the experience for the damage dealt: max 100, left 40, weight
				// 10 gives 60 × 10 / 10 / 2 = 30.
				goldReward = 0;
				experienceReward = (maxHitPoints[1] - hitPoints[1]) * GameData.weight / 10 / 2; // only half experience
			}
			break;
		// These minigames give 50 experience for a win and 10 otherwise.
		case 1:
		case 3:
		case 4:
		case 5:
		case 6:
			if ((mode == 14))
				experienceReward = 50;
			else
				experienceReward = 10;
			break;
		// The treasure board pays its collected resource 0 as gold.
		case 2:
			goldReward = curStats[currentSide][0];
			break;
		default:
			break;
		}
	}

	/**
	 * Removes up to count random tiles with burst sprites. It returns true only if the first
	 * attempt found nothing removable, so reshuffleBoard empties the board over several ticks
	 * before refilling it.
	 */
	public static boolean removeRandomTiles(int count)
	{
		int cellCount = rows * cols;
		boolean nothingRemoved = true;
		for (int n = 0; n < count; n++)
		{
			// start at a random cell and take the first removable tile after it
			int index = 0 + (GameCanvas.random.nextInt() & 0x7fffffff) % (cellCount - 1 - 0 + 1);
			// index / cols gives the x index and index % cols the y index.
			for (int step = 0; step < cellCount; step++)
			{
				int row = index / cols;
				int col = index % cols;
				int tile = grid[row][col];
				if (tile != -1 && !isTargetless(tile))
				{
					addSprite(row, col, 2, colorCode(grid[row][col]));
					setTile(row, col, -1);
					nothingRemoved = false;
					break;
				}
				index = (index + 1) % cellCount;
			}
			// After one removal has succeeded the flag stays false, so this break applies only
			// when the first attempt found no tile.
			if (nothingRemoved)
				break;
		}
		// A two-frame slide gives the bursts time to show before the next tick.
		startShift(2);
		return nothingRemoved;
	}

	/**
	 * Places all four arrows on the cursor cell; their sequences draw each arrow toward its own
	 * side.
	 */
	public static void repositionArrows()
	{
		for (int i = 0; i < 4; i++)
		{
			int newX = boardLeft + (cursorColumn * cellWidth);
			int newY = boardTop + boardHeight - (cursorRow * cellHeight) - (cellHeight);
			markIcon[i].setPosition(newX, newY);
		}
	}

	/**
	 * Returns a basic type 0 to 4 other than value's own. It starts at a random type and steps
	 * forward modulo 5 to the first allowed one, so value 2 with a start of 2 gives 3.
	 */
	public static int pickUnusedType(int value)
	{
		// 31 has bits 0 to 4 set, one for each basic type. Removing value's own bit leaves the
		// types it may change into.
		int unusedTypes = 31 & ~cellFlagFor(value);
		// start at a random type and step to the next one allowed by the mask
		int tileType = (0 + (GameCanvas.random.nextInt() & 0x7FFFFFFF) % (4 - (0) + 1));
		// The loop ends because at least four of the five basic types remain allowed.
		while ((cellFlagFor(tileType) & unusedTypes) == 0)
		{
			tileType++;
			tileType %= 5;
		}
		return tileType;
	}

	/**
	 * Changes every basic tile to another basic type, and repeats until no run is left.
	 */
	public static void resolveBoard()
	{
		int value;
		do
		{
			for (int row = 0; row < rows; row++)
			{
				for (int col = 0; col < cols; col++)
				{
					value = grid[row][col];
					if (isBasicType(value))
						setTile(row, col, pickUnusedType(value));
				}
			}
			findAllMatches();
		} while (pendingCount > 0);
	}

	/**
	 * Gives turns back by lowering turnsTaken, never below 0: with 3 taken and 5 granted,
	 * turnsTaken becomes 0.
	 */
	public static void grantExtraTurn(int amount)
	{
		turnsTaken = ((0 >= (turnsTaken - amount)) ? 0 : (turnsTaken - amount));
	}

	/**
	 * Screen x of a run's centre: the centre of its first cell, plus half its length in cells for
	 * horizontal runs.
	 */
	public static int getComboX(int combo)
	{
		int x = (boardLeft + (actions[combo][3] * cellWidth) + (cellWidth / 2));
		int comboHoriz = actions[combo][5];
		// x 2, length 3, 16-pixel cells and boardLeft 56 give 56 + 32 + 8 + 16 = 112, the centre
		// of x 3, the middle cell.
		if (comboHoriz > 1)
			x += (cellWidth * (comboHoriz / 2));
		return x;
	}

	/**
	 * Screen y of a run's centre. For vertical runs the negative length moves y up by half the
	 * run: -3 / 2 = -1 cell.
	 */
	public static int getComboY(int combo, boolean allowTop)
	{
		int y = boardTop + boardHeight - (actions[combo][4] * cellHeight) - (cellHeight / 2);
		int deltaRow = actions[combo][5];
		// Single-cell actions have length 1, so they stay at their cell.
		if (deltaRow < -1)
			y += (cellHeight * (deltaRow / 2));
		// keep the text clear of the top edge of the board
		if (!allowTop && y <= boardTop + 16)
			y += 16;
		return y;
	}

	/**
	 * Commits nextMode into mode. It first does the exit work of the old mode, then sets up the
	 * new one and queues its entry popup, if there is one.
	 */
	public static void advanceState()
	{
		// No change requested, so the current mode keeps its step count.
		if (mode == nextMode)
			return;

		// Exit work of the old mode: redraw flags, and a flash colour when leaving the input
		// modes.
		switch (mode)
		{
		case 1:
			GameCanvas.redrawFlags |= 0xffffffff;
			break;
		case 3:
			if (nextMode != 4)
				GameCanvas.setFlashColor(1380365);
			break;
		case 4:
			GameCanvas.setFlashColor(1380365);
			break;
		case 5:
			if (mode == 5)
				GameCanvas.redrawFlags |= 1;
			break;
		case 10:
		case 11:
			dirtyFlags |= 3;
			GameCanvas.redrawFlags |= 0xffffffff;
			break;
		case 16:
			dirtyFlags = -1;
			GameCanvas.redrawFlags |= 1;
			break;
		default:
			break;
		}
		// Every mode change restarts modeStep and requests a repaint.
		mode = nextMode;
		modeStep = 0;
		dirty = true;

		int font = 0;
		short[] lines = null;
		int speedY = -1;
		int delay = 0;
		// Entry popups default to the centre of the board and stay inside its top and bottom
		// edges.
		int clipBot = boardTop + boardHeight;
		int clipTop = boardTop;
		int y = (clipBot + clipTop) >> 1;
		int dirtyMask = 0;
		switch (nextMode)
		{
		// Entering setup clears leftovers and queues a title after 5 ticks. Battles name the side
		// to move first; minigames show their board's title text.
		case 1:
			clearSprites();
			clearPopups();
			delay = 5;
			if (boardType == 0)
			{
				GameCanvas.setSoftKeys(819, 194);
				if (currentSide == SIDE_PLAYER)
				{
					lines = TextUtil.getTextShorts(26);
				}
				else
				{
					lines = TextUtil.getTextShorts(27);
				}
				if ((GameCanvas.screenHeight < GameCanvas.screenWidth))
				{
					dirtyMask = 3;
				}
			}
			else
			{
				// On board type 5 the popup is kept within that board's own 96-pixel height.
				GameCanvas.setSoftKeys(154, 194);
				switch (boardType)
				{
				case 1:
					lines = TextUtil.getTextShorts(28);
					break;
				case 2:
					lines = TextUtil.getTextShorts(29);
					break;
				case 3:
					lines = TextUtil.getTextShorts(30);
					break;
				case 4:
					lines = TextUtil.getTextShorts(31);
					break;
				case 5:
					lines = TextUtil.getTextShorts(32);
					// Clip limits for the shorter type 5 board, matching layoutBoard.
					clipTop = GameCanvas.screenHeight - 96 - 52 - 1;
					clipBot = GameCanvas.screenHeight - 96 - 52 - 1 + 96;
					break;
				case 6:
					lines = TextUtil.getTextShorts(33);
					break;
				default:
					break;
				}
				font = 0;
			}
			break;
		// Turn start: board type 1 warns with 3, 2 and 1 turns left. Board type 2 announces the
		// open lines left every second turn, for example cols 8 with 4 turns taken gives 6.
		case 2:
			dirtyFlags |= 3;
			switch (boardType)
			{
			case 1:
			{
				int turnsLeft = turnLimit - turnsTaken;
				switch (turnsLeft)
				{
				case 1:
					lines = TextUtil.getTextShorts(35);
					break;
				case 2:
				case 3:
					TextUtil.setParam(40, new StringBuffer().append("").append(turnsLeft)
							.toString()); // fill in the number
					lines = TextUtil.getTextShorts(34);
					break;
				default:
					break;
				}
				font = 0;
				break;
			}
			// Board type 2 turns one bottom line into blocked cells every two turns, so cols -
			// turnsTaken / 2 lines remain.
			case 2:
				if (turnsTaken % 2 == 0 && turnsTaken > 0)
				{
					int columnsLeft = (cols - (turnsTaken / 2));
					if (columnsLeft == 1)
					{
						lines = TextUtil.getTextShorts(37);
					}
					else
					{
						TextUtil.setParam(40, new StringBuffer().append("").append(columnsLeft)
								.toString()); // fill in the number
						lines = TextUtil.getTextShorts(36);
					}
					speedY = 1;
					font = 0;
				}
				break;
			default:
				break;
			}
			break;
		case 3:
		case 4:
			// On the player's battle turn, entering the scan checks for new usable spells or items
			// and starts the blink when one appeared.
			if (boardType == 0)
			{
				GameCanvas.setSoftKeys(819, 194);
				if (currentSide == SIDE_PLAYER && mode == 3)
					blinkEnabled = updateAvailableActions();
			}
			else
			{
				GameCanvas.setSoftKeys(154, 194);
			}
			break;
		// Entering mode 8 in a battle redraws the acting side's panel, where damage and resources
		// change.
		case 8:
			if (boardType == 0)
			{
				dirtyFlags |= currentSide == SIDE_PLAYER ? 1 : 2;
			}
			else
			{
				dirtyFlags |= 1;
			}
			break;
		// Entering the reshuffle shows a falling notice and plays its sound.
		case 9:
			if (boardType == 0)
			{
				lines = TextUtil.getTextShorts(38);
			}
			else
			{
				lines = TextUtil.getTextShorts(39);
				font = 0;
			}
			TextUtil.playSound(10, 0);
			speedY = 1;
			break;
		case 10:
			dirtyFlags |= 3;
			break;
		case 11:
			GameCanvas.setSoftKeys(154, 136);
			dirtyFlags |= 3;
			break;
		// The victory text sits 33 pixels above the board centre.
		case 14:
			lines = TextUtil.getTextShorts(40);
			y -= 33;
			if ((GameCanvas.screenHeight < GameCanvas.screenWidth))
			{
				dirtyMask = 3;
			}
			break;
		// The defeat notice falls downward.
		case 15:
			if (boardType == 0)
			{
				lines = TextUtil.getTextShorts(41);
			}
			else
			{
				lines = TextUtil.getTextShorts(42);
			}
			speedY = 1;
			break;
		default:
			break;
		}
		if (lines != null)
		{
			// The popup is confined between clipTop and clipBot, which shortens its life if it
			// would leave that band.
			addPopup(lines, font, 0, (GameCanvas.screenWidth >> 1), y, 0, speedY, 30, delay, dirtyMask, clipTop, clipBot);
		}
	}

	/**
	 * Colour code for bursts and gain text: 1 + type for basic gems, 0 for every other tile.
	 */
	public static byte colorCode(int value)
	{
		byte selection = 0;
		if (isBasicType(value))
			selection = (byte)(1 + value);
		return selection;
	}

	/**
	 * Shown when an adjacent swap makes no run: a notice near the selected cell that falls within
	 * the board's height.
	 */
	public static void showHintBanner()
	{
		short[] text = TextUtil.getTextShorts(43);
		// Vertical centre of the selected cell's row.
		int y = boardTop + boardHeight - (selectedRow * cellHeight) - cellHeight / 2;
		int clipBot = (GameCanvas.screenHeight - 128 - 26 - 1) + 128;
		int clipTop = (GameCanvas.screenHeight - 128 - 26 - 1);
		if (boardType == BOARD_BUILD)
		{
			clipTop = GameCanvas.screenHeight - 96 - 52 - 1;
			clipBot = (GameCanvas.screenHeight - 96 - 52 - 1) + 96;
		}
		// On the bottom row the notice starts 16 pixels higher so it does not begin below the
		// board.
		if ((y >= boardTop + boardHeight - 16))
			y -= 16; // text height
		addPopup(text, 0, 0, (GameCanvas.screenWidth >> 1), y, 0, 1, 30, 0, 0, clipTop, clipBot);
	}

	/**
	 * Records the next board and sets the minigame index, type - 1 for types 1 to 6 and -1
	 * otherwise. It then refreshes the view and posts event 68.
	 */
	public static void setNextBoard(int type, int level)
	{
		nextBoardType = type;
		nextBoardLevel = level;
		switch (nextBoardType)
		{
		case 1:
			ItemMenuScreen.minigameIndex = 0;
			break;
		case 2:
			ItemMenuScreen.minigameIndex = 1;
			break;
		case 3:
			ItemMenuScreen.minigameIndex = 2;
			break;
		case 4:
			ItemMenuScreen.minigameIndex = 3;
			break;
		case 5:
			ItemMenuScreen.minigameIndex = 4;
			break;
		case 6:
			ItemMenuScreen.minigameIndex = 5;
			break;
		default:
			ItemMenuScreen.minigameIndex = -1;
			break;
		}
		// The scroll text is updated only for minigames.
		if (ItemMenuScreen.minigameIndex != -1)
			TextUtil.updateScroll();
		GameCanvas.refreshView();
		GameCanvas.postEvent(68);
	}

	/**
	 * Factor applied to the player's AI score for a tile type, fixed by the monster. Monster 4
	 * gives gem 0 factor 0 and gem 2 factor 5; unlisted pairs give 1.
	 */
	public static int getModifier(int type)
	{
		int mod = 1;
		switch (monsterId)
		{
		case 3:
		case 59:
			switch (type)
			{
			case 8:
				mod = 3;
				break;
			default:
				break;
			}
			break;
		case 4:
			switch (type)
			{
			case 0:
				mod = 0;
				break;
			case 2:
				mod = 5;
				break;
			case 8:
				mod = 2;
				break;
			default:
				break;
			}
			break;
		case 42:
		case 70:
			switch (type)
			{
			case 8:
				mod = 5;
				break;
			default:
				break;
			}
			break;
		case 71:
			switch (type)
			{
			case 8:
				mod = 0;
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
		return mod;
	}

	/**
	 * Tells whether any single swap could make a run of three. For each cell it tests the cell
	 * moved one step in each direction against fixed patterns of two other cells, and all three
	 * pairs must match in gemsMatch.
	 */
	public static boolean hasPotentialMatch()
	{
		for (int row = 0; row < rows; row++)
		{
			for (int col = 0; col < cols; col++)
			{
				// Blocked cells can neither move nor be swapped into.
				if (grid[row][col] != 18)
				{
					// tile moved to the next column
					if (col < cols - 1 && grid[row][col + 1] != 18)
					{
						// Moved to y + 1: a run along x at y + 1 with the cells at x - 2 and x -
						// 1, x - 1 and x + 1, or x + 1 and x + 2, or a run along y with y + 2 and
						// y + 3.
						if (row > 1 && grid[row][col] != -1 && grid[row - 1][col + 1] != -1 && grid[row - 2][col + 1] != -1
								&& gemsMatch[grid[row][col]][grid[row - 1][col + 1]] && gemsMatch[grid[row][col]][grid[row - 2][col + 1]]
								&& gemsMatch[grid[row - 1][col + 1]][grid[row - 2][col + 1]])
						{
							return true;
						}
						if (row > 0 && row < rows - 1 && grid[row][col] != -1 && grid[row - 1][col + 1] != -1
								&& grid[row + 1][col + 1] != -1 && gemsMatch[grid[row][col]][grid[row - 1][col + 1]]
								&& gemsMatch[grid[row][col]][grid[row + 1][col + 1]] && gemsMatch[grid[row - 1][col + 1]][grid[row + 1][col + 1]])
						{
							return true;
						}
						if (row < rows - 2 && grid[row][col] != -1 && grid[row + 1][col + 1] != -1 && grid[row + 2][col + 1] != -1
								&& gemsMatch[grid[row][col]][grid[row + 1][col + 1]] && gemsMatch[grid[row][col]][grid[row + 2][col + 1]]
								&& gemsMatch[grid[row + 1][col + 1]][grid[row + 2][col + 1]])
						{
							return true;
						}
						if (col < cols - 3 && grid[row][col] != -1 && grid[row][col + 2] != -1 && grid[row][col + 3] != -1
								&& gemsMatch[grid[row][col]][grid[row][col + 2]] && gemsMatch[grid[row][col]][grid[row][col + 3]]
								&& gemsMatch[grid[row][col + 2]][grid[row][col + 3]])
						{
							return true;
						}
					}
					// tile moved to the previous column
					if (col > 0 && grid[row][col - 1] != 18)
					{
						// Moved to y - 1: the same three patterns along x at y - 1, or a run along
						// y with y - 2 and y - 3.
						if (row > 1 && grid[row][col] != -1 && grid[row - 1][col - 1] != -1 && grid[row - 2][col - 1] != -1
								&& gemsMatch[grid[row][col]][grid[row - 1][col - 1]] && gemsMatch[grid[row][col]][grid[row - 2][col - 1]]
								&& gemsMatch[grid[row - 1][col - 1]][grid[row - 2][col - 1]])
						{
							return true;
						}
						if (row > 0 && row < rows - 1 && grid[row][col] != -1 && grid[row - 1][col - 1] != -1
								&& grid[row + 1][col - 1] != -1 && gemsMatch[grid[row][col]][grid[row - 1][col - 1]]
								&& gemsMatch[grid[row][col]][grid[row + 1][col - 1]] && gemsMatch[grid[row - 1][col - 1]][grid[row + 1][col - 1]])
						{
							return true;
						}
						if (row < rows - 2 && grid[row][col] != -1 && grid[row + 1][col - 1] != -1 && grid[row + 2][col - 1] != -1
								&& gemsMatch[grid[row][col]][grid[row + 1][col - 1]] && gemsMatch[grid[row][col]][grid[row + 2][col - 1]]
								&& gemsMatch[grid[row + 1][col - 1]][grid[row + 2][col - 1]])
						{
							return true;
						}
						if (col > 2 && grid[row][col] != -1 && grid[row][col - 2] != -1 && grid[row][col - 3] != -1
								&& gemsMatch[grid[row][col]][grid[row][col - 2]] && gemsMatch[grid[row][col]][grid[row][col - 3]]
								&& gemsMatch[grid[row][col - 2]][grid[row][col - 3]])
						{
							return true;
						}
					}
					// tile moved to the next row
					if (row < rows - 1 && grid[row + 1][col] != 18)
					{
						// Moved to x + 1: a run along y in column x + 1 with y - 2 and y - 1, y -
						// 1 and y + 1, or y + 1 and y + 2, or a run along x with x + 2 and x + 3.
						if (col > 1 && grid[row][col] != -1 && grid[row + 1][col - 1] != -1 && grid[row + 1][col - 2] != -1
								&& gemsMatch[grid[row][col]][grid[row + 1][col - 1]] && gemsMatch[grid[row][col]][grid[row + 1][col - 2]]
								&& gemsMatch[grid[row + 1][col - 1]][grid[row + 1][col - 2]])
						{
							return true;
						}
						if (col > 0 && col < cols - 1 && grid[row][col] != -1 && grid[row + 1][col + 1] != -1
								&& grid[row + 1][col - 1] != -1 && gemsMatch[grid[row][col]][grid[row + 1][col + 1]]
								&& gemsMatch[grid[row][col]][grid[row + 1][col - 1]] && gemsMatch[grid[row + 1][col + 1]][grid[row + 1][col - 1]])
						{
							return true;
						}
						if (col < cols - 2 && grid[row][col] != -1 && grid[row + 1][col + 1] != -1 && grid[row + 1][col + 2] != -1
								&& gemsMatch[grid[row][col]][grid[row + 1][col + 1]] && gemsMatch[grid[row][col]][grid[row + 1][col + 2]]
								&& gemsMatch[grid[row + 1][col + 1]][grid[row + 1][col + 2]])
						{
							return true;
						}
						if (row < rows - 3 && grid[row][col] != -1 && grid[row + 2][col] != -1 && grid[row + 3][col] != -1
								&& gemsMatch[grid[row][col]][grid[row + 2][col]] && gemsMatch[grid[row][col]][grid[row + 3][col]]
								&& gemsMatch[grid[row + 2][col]][grid[row + 3][col]])
						{
							return true;
						}
					}
					// tile moved to the previous row
					if (row > 0 && grid[row - 1][col] != 18)
					{
						// Moved to x - 1: the same three patterns along y in column x - 1, or a
						// run along x with x - 2 and x - 3.
						if (col > 1 && grid[row][col] != -1 && grid[row - 1][col - 1] != -1 && grid[row - 1][col - 2] != -1
								&& gemsMatch[grid[row][col]][grid[row - 1][col - 1]] && gemsMatch[grid[row][col]][grid[row - 1][col - 2]]
								&& gemsMatch[grid[row - 1][col - 1]][grid[row - 1][col - 2]])
						{
							return true;
						}
						if (col > 0 && col < cols - 1 && grid[row][col] != -1 && grid[row - 1][col + 1] != -1
								&& grid[row - 1][col - 1] != -1 && gemsMatch[grid[row][col]][grid[row - 1][col + 1]]
								&& gemsMatch[grid[row][col]][grid[row - 1][col - 1]] && gemsMatch[grid[row - 1][col + 1]][grid[row - 1][col - 1]])
						{
							return true;
						}
						if (col < cols - 2 && grid[row][col] != -1 && grid[row - 1][col + 1] != -1 && grid[row - 1][col + 2] != -1
								&& gemsMatch[grid[row][col]][grid[row - 1][col + 1]] && gemsMatch[grid[row][col]][grid[row - 1][col + 2]]
								&& gemsMatch[grid[row - 1][col + 1]][grid[row - 1][col + 2]])
						{
							return true;
						}
						if (row > 2 && grid[row][col] != -1 && grid[row - 2][col] != -1 && grid[row - 3][col] != -1
								&& gemsMatch[grid[row][col]][grid[row - 2][col]] && gemsMatch[grid[row][col]][grid[row - 3][col]]
								&& gemsMatch[grid[row - 2][col]][grid[row - 3][col]])
						{
							return true;
						}
					}
				}
			}
		}
		// No pattern fits, so no single swap can make a run, and the caller reshuffles or rebuilds
		// the board.
		return false;
	}

	/**
	 * 6 + 12 + 6 pixels, the same as getFooterHeight.
	 */
	public static int getHeaderHeight()
	{
		return (6 + 12 + 6);
	}

	public static int getFooterHeight()
	{
		return (6 + 12 + 6);
	}

    /**
     * Sets up a minigame of the given type and level: images, layout, spawn table, goal counter
     * and turn limit. It then builds the board and enters setup mode.
     */
    public static void initMinigame(int type, int level){
        boardType = type;
        experienceReward = 0;

        byte[][] spawnTable = null;

        // Arrays are created before the switch, because the cases write the goal into hitPoints.
        allocateArrays();

        switch(boardType){
            // Bash: the counter starts at 10 + 10 × level, so level 2 needs 30 points of status
            // runs, within 20 turns.
            case BOARD_BASH:
                 GameCanvas.loadResource(34, true, true);
                boardLayout = 0; 
                spawnTable = getSpawnTable(3); 
                hitPoints[0] = maxHitPoints[0] = 10 + 10 * level; 
                turnLimit = 20; break;
            // Treasure: no counter. The game ends when the lines run out; see processBattle.
            case BOARD_TREASURE:
                 GameCanvas.loadImage(32); 
                boardLayout = 0; 
                spawnTable = getSpawnTable(4); 
                turnLimit = 16; 
                
                break;
            // Disarm: 6 - level hit points. Each resource starts at points + 1 plus up to points /
            // 2 - 1 more, so level 1 (points 8) gives 9 to 12.
            case BOARD_DISARM: {
                TextUtil.useFont(1);
                GameCanvas.loadImage(30); 
                boardLayout = 0; 
                spawnTable = getSpawnTable(6); 
                hitPoints[0] = maxHitPoints[0] = 6 - level;
                // points is 4 + 4 × level and sets the lowest and the spread of each resource's
                // start value.
                int points = 4 + 4 * level;
                for(int i = 0 ; i < 5 ; i++){ 
                    curStats[0][i] = maxStats[0][i] = points + 1 + (GameCanvas.random.nextInt() & 0x7FFFFFFF)%( points / 2 - 1 + 1); 
                } 
                turnLimit = 30; 
                break; 
                }
            // Lockpick: level + 1 lock slots, which slotColumn and slotRow place; at most six
            // slots are mapped.
            case BOARD_LOCKPICK: 
                GameCanvas.loadImage(34); 
                boardLayout = 0; 
                spawnTable = getSpawnTable(8); 
                hitPoints[0] = maxHitPoints[0] = level + 1; 
                turnLimit = 30; 
                break;
            // Build: layout 12. hitPoints[0] from bonusForLevel is both the width of the open
            // bottom gap in prepareBoard and the goal counter.
            case BOARD_BUILD: 
                GameCanvas.loadImage(34); 
                boardLayout = 12; 
                spawnTable = getSpawnTable(5); 
                hitPoints[0] = bonusForLevel(level); 
                turnLimit = 30; 
                break;
            // Board type 6: the counter from thresholdForLevel, 35 + 5 × level cells to count.
            case 6:
                GameCanvas.loadImage(36); 
                boardLayout = 0; 
                spawnTable = getSpawnTable(7); 
                hitPoints[0] = maxHitPoints[0] = thresholdForLevel(level); 
                turnLimit = 30; 
                break;
            
            default: break;
        }

        // The layout is loaded after the switch chose it. initMatchTable keeps an existing table,
        // so only the first board builds it.
        loadLevel(boardLayout);
        
        // gemsMatch must exist before any scan, and the spawn table must be set before
        // prepareBoard refills the board.
        initMatchTable();
        setSpawnTable(0, spawnTable, (byte)(spawnTable.length));
        
        // layoutBoard needs rows and cols from loadLevel to size the cells.
        layoutBoard();

        // Every minigame except treasure gets the extra turns from GameState.
        if( BOARD_TREASURE != boardType)
            turnLimit += GameState.getMinigameTurnBonus();
            
        // Setup mode runs prepareBoard on the next tick.
        nextMode = 1;
        GameCanvas.setTickDelay(70);
    }

    /**
     * Fills the board until at least one move exists, centres the cursor and applies the board's
     * fixed layout: lock slots for type 4 and the open bottom gap for type 5.
     */
    public static void prepareBoard(int type) {
        turnsTaken = 0;

        // refillBoard returns a board with no run, and the loop rebuilds it until some swap could
        // make one.
        refillBoard();
        // clearMap keeps blocked cells, so on an already blocked board the rebuild keeps them.
        while (!hasPotentialMatch()) {
            clearMap();
            refillBoard();
        }

        selectedRow = -1;
        selectedColumn = -1;
        // rows / 2 is the centre on x and cols / 2 on y.
        cursorColumn = rows / 2;
        cursorRow = cols / 2;

        // Minigames are single-player, so both the actor and the target are side 0.
        if (type != 0) {
            currentSide = SIDE_PLAYER;
            currentTarget = SIDE_PLAYER;
        }

        switch (type){
        // Lockpick: the whole bottom row becomes blocked, and each slot gets a target gem other
        // than 35 that is not already in its cell.
        case 4:
            for (int row = 0; row < rows; row++) {
                grid[row][0] = 18;
            }
            // slotColumn gives the x and slotRow the y of the cell a slot checks.
            for (int idx = 0; idx < maxHitPoints[0]; idx++) {
                int row = slotColumn(idx);
                int col = slotRow(idx, maxHitPoints[0]);
                // 重新抽取，直到目标宝石不为 35 且与该格当前宝石不同
                while (true) {
                    targetGems[idx] = pickGem();
                    if (targetGems[idx] != 35 && grid[row][col] != targetGems[idx]) {
                        break;
                    }
                }
            }
            break;
        // Build: only a centred gap of hitPoints[0] cells stays open in the bottom row. With rows
        // 8 and a width of 4, lo is 2 and hi 6, so x 2 to 5 stay open.
        case 5:
            int lo = (rows - hitPoints[0]) / 2;
            int hi = (rows + hitPoints[0]) / 2;
            for (int row = 0; row < rows; row++) {
                if (row < lo || row >= hi) {
                    grid[row][0] = 18;
                }
            }
            break;
        default:
            break;
        }

            // Next tick starts the first turn.
            nextMode = 2;
    }

    /**
     * Starts a turn. In battles it ends the previous turn, handles extra and skipped turns, runs
     * the new side's turn effects and checks for the end; minigames just count the turn unless an
     * extra move refunds it.
     */
    public static void updateTurn(int type) {
        if (type == 0) {
            boolean turnEnded = false;

            // The first call has no previous turn to close.
            if (turnsTaken > 0) {
                // skipEffect is called for each active effect of the side whose turn ended.
                for (int e = 0; e < MAX_EFFECT_SLOTS; e++) {
                    if (effectCodes[currentSide][e] != 0) {
                        skipEffect(effectCodes[currentSide][e], currentSide);
                    }
                }
                // Both sides' effect durations tick once per side-turn, so a duration of 4 lasts
                // two rounds.
                for (int side = 0; side < SIDE_COUNT; side++) {
                    tickEffects(side);
                }

                // Extra turns keep the same side. A negative count on the target keeps the turn
                // too, with the count moving one step toward 0; otherwise the turn passes.
                if (extraTurns[currentSide] > 0) {
                    extraTurns[currentSide]--;
                } else if (extraTurns[currentTarget] < 0) {
                    extraTurns[currentTarget]++;
                } else {
                    toggleSide();
                    turnEnded = true;
                }
            }

            // The new acting side's per-turn effects run now and may set loseTurn, heal, damage or
            // change resources.
            loseTurn = false;
            processTurnEffects(currentSide);

            // Turn-start damage can end the battle before anyone moves.
            int victory = checkVictory();
            if (victory == 0) {
                nextMode = 14;
                return;
            } else if (victory == 1) {
                nextMode = 15;
                return;
            }

            // Cooldowns only tick when the turn changed hands, so extra turns do not shorten them.
            if (!loseTurn) {
                if (turnEnded) {
                    for (int i = 0; i < SPELL_SLOTS; i++) {
                        if (spellCooldowns[currentSide][i] > 0) {
                            spellCooldowns[currentSide][i]--;
                        }
                    }
                }
                nextMode = 3;
            } else {
                // A lost turn leaves nextMode at 2, so after the 6-frame slide updateTurn runs
                // again and passes the turn on.
                addPopup(TextUtil.getTextShorts(44), 0, 0, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 0, 1, 30, 0, 0);
             startShift(6);
                TextUtil.playSound(7, 0);
            }

            // Each side's turn counts once, so in a battle turnsTaken counts half-rounds.
            turnsTaken++;
            countdownTimer = 50;
        } else {
            // An extra move is refunded by undoing this count, so it costs no turn.
            turnsTaken++;

            if (extraMove[currentSide]) {
                extraMove[currentSide] = false;
                turnsTaken--;
            }

            nextMode = 3;
        }
    }

    /**
     * Runs one of eight shares of the move scan per tick; after the eighth it starts the hint
     * countdown and enters input mode.
     */
    public static void scanBestMoveStep(int type) {
        // The player's scan has no noise. The enemy's noise comes from GameData.enemyIndex, adding
        // random error to its choices.
        scanBestMove(currentSide, currentSide == SIDE_PLAYER ? 0 : GameData.enemyIndex, modeStep, 8);
        modeStep++;

        // After eight calls the whole board has been scanned and the best swap is final.
        if (modeStep == 8) {
            countdownTimer = 50;
            nextMode = 4;
        }
    }

    /**
     * Reads input for one tick in modes 3 and 4. It opens pending messages, lets the enemy act,
     * moves the cursor, selects and swaps cells and opens the menu.
     */
    public static void handleInput(int type) {

        // A pending battle message opens first and hands control to message mode.
        if (type == 0  && GameData.pendingMessageId > 0) {
            GameData.openMessage();
            nextMode = 16;
            return;
        }
        
        // Each minigame's message shows once per save slot: its bit is set right after, so later
        // boards of that type skip it.
        if (type == BOARD_BASH && (GameState.helpShownFlags[GameState.currentSlot] & 0x00000002) == 0) {
            GameCanvas.showMessage(1234);
            nextMode = 16;
            GameState.helpShownFlags[GameState.currentSlot] |= 0x00000002;
            GameData.openMessage();
            return;
        }
        if (type == BOARD_DISARM && (GameState.helpShownFlags[GameState.currentSlot] & 0x00000010) == 0) {
            GameCanvas.showMessage(1236);
            nextMode = 16;
            GameState.helpShownFlags[GameState.currentSlot] |= 0x00000010;
            GameData.openMessage();
            return;
        }
        if (type == BOARD_TREASURE && (GameState.helpShownFlags[GameState.currentSlot] & 0x00000040) == 0) {
            GameCanvas.showMessage(1235);
            nextMode = 16;
            GameState.helpShownFlags[GameState.currentSlot] |= 0x00000040;
            GameData.openMessage();
            return;
        }
        if (type == BOARD_LOCKPICK && (GameState.helpShownFlags[GameState.currentSlot] & 0x00000100) == 0) {
            GameCanvas.showMessage(1237);
            nextMode = 16;
            GameState.helpShownFlags[GameState.currentSlot] |= 0x00000100;
            GameData.openMessage();
            return;
        }
        if (type == BOARD_BUILD && (GameState.helpShownFlags[GameState.currentSlot] & 0x00000400) == 0) {
            GameCanvas.showMessage(1238);
            nextMode = 16;
            GameState.helpShownFlags[GameState.currentSlot] |= 0x00000400;
            GameData.openMessage();
            return;
        }
        if (type == 6 && (GameState.helpShownFlags[GameState.currentSlot] & 0x00002000) == 0) {
            GameCanvas.showMessage(1239);
            nextMode = 16;
            GameState.helpShownFlags[GameState.currentSlot] |= 0x00002000;
            GameData.openMessage();
            return;
        }

        // The enemy acts without input, using the outcome of chooseAiAction.
        if (currentSide == SIDE_ENEMY) {
            int action = chooseAiAction(currentSide, GameData.enemyIndex);
            switch (action) {
            case 1:
                TileMap.selectedCell = chosenHandItem[currentSide];
                nextMode = 13;
                break;

            case 2:
                ItemEffects.activeSpell = chosenSpell;
                // Spells 22 and 104 keep the target mask from earlier instead of reading their
                // own.
                switch (ItemEffects.activeSpell) {
                case 22:
                case 104:
                    break;

                default:
                    targetCellMask = ItemEffects.getTargetMask(ItemEffects.activeSpell);
                    break;
                }

                // A mask of 0 casts at once; any other mask first goes through target picking,
                // where the enemy picks a random matching cell.
                switch (targetCellMask) {
                case 0:
                    nextMode = 12;
                    dirty = true;
                    return;

                default:
                    selectedRow = -1;
                    selectedColumn = -1;
                    nextMode = 11;
                    dirty = true;
                    return;
                }

            // The enemy's swap is taken from the finished scan without trySwap. It goes straight
            // to the swap animation.
            case 3:
                selectedColumn = bestMoveX1;
                selectedRow = bestMoveY1;
                cursorColumn = bestMoveX2;
                cursorRow = bestMoveY2;
                nextMode = 5;
                startShift(2);
                break;

            default:
                break;
            }

            dirty = true;
            return;
        }

        // In battles the first 15 ticks of the countdown flash two colours while a new action is
        // available. At 35 the flash stops and the normal colour returns.
        if (countdownTimer > 0) {
            if (type == 0) {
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

        // Lowest y the cursor may reach; board types 2, 4 and 5 keep it off their blocked bottom
        // lines.
        int minCol = 0;

        // The four press masks move the cursor one cell toward higher y, lower y, lower x and
        // higher x, never onto a blocked cell.
        if (GameCanvas.isPressed( 131076L,  131136L)) {
            if (cursorRow < cols - 1 && grid[cursorColumn][cursorRow + 1] != 18) {
                cursorRow++;
                dirty = true;
            }
        } else if (GameCanvas.isPressed(262400L, 262160L)) {    
            // On board type 2 the blocked lines grow every two turns, so the floor is (turnsTaken
            // - 1) / 2; board types 4 and 5 block only row 0.
            switch (type) {
            case 2:
                minCol = (turnsTaken - 1) / 2;
                break;
          case 4: 
                case 5:   
                    minCol = 1;
                    break;
                    default: 
                break;
            }

            if (cursorRow > minCol && grid[cursorColumn][cursorRow - 1] != 18) {
                cursorRow--;
                dirty = true;
            }
        } else if (GameCanvas.isPressed( 32784L,  32772L)) {
            if (cursorColumn > 0 && grid[cursorColumn - 1][cursorRow] != 18) {
                cursorColumn--;
                dirty = true;
            }
        } else if (GameCanvas.isPressed( 65600L,  65792L)) {
            if (cursorColumn < rows - 1 && grid[cursorColumn + 1][cursorRow] != 18) {
                cursorColumn++;
                dirty = true;
            }
        }

        // With a cell selected, moving the cursor tries the swap at once: a legal swap starts the
        // animation, anything else clears the selection.
        if (selectedColumn != -1 && selectedRow != -1 && (selectedColumn != cursorColumn || selectedRow != cursorRow)) {
            repositionArrows();

            if (trySwap(selectedColumn, selectedRow, cursorColumn, cursorRow)) {
                nextMode = 5;
                return;
            }

            // The notice appears only for adjacent cells, where the swap was legal in shape but
            // made no run.
            if (((selectedColumn - cursorColumn) > 0 ? (selectedColumn - cursorColumn): -(selectedColumn - cursorColumn)) + ((selectedRow - cursorRow) > 0 ? (selectedRow - cursorRow): -(selectedRow - cursorRow)) == 1) {
                showHintBanner();
            }

            selectedRow = -1;
            selectedColumn = -1;
        }

        // The select press toggles the selection; empty and blocked cells cannot be selected.
        if (GameCanvas.isPressed(16416L, 16416L)) {
            if (selectedColumn == -1) {
                if (cursorColumn >= 0 && cursorRow >= 0 && grid[cursorColumn][cursorRow] != 18
                    && grid[cursorColumn][cursorRow] != -1) {
                    repositionArrows();
                    selectedColumn = cursorColumn;
                    selectedRow = cursorRow;
                }
            } else {
                selectedRow = -1;
                selectedColumn = -1;
            }
        } else if (GameCanvas.isPressed(4096L, 4096L)) {
               // Only battles have the item and spell menu.
               if (type == 0) {
                nextMode = 10;
                initMenu();
            }
        } else if (!GameState.isNewGame && GameCanvas.isPressed(1L, 1L)) {
            // Outside a new game these presses end the board as a win (mode 14) or a loss (mode
            // 15).
            nextMode = 14;
        } else if (!GameState.isNewGame && GameCanvas.isPressed(512L, 512L)) {
            nextMode = 15;
        }
    }

    /**
     * Makes the chosen swap with animation codes, then resolves runs after a three-frame slide.
     */
    public static void confirmMove() {
        swapGems(selectedColumn, selectedRow, cursorColumn, cursorRow, true);
        nextMode = 6;
        dirty = true;
        startShift(3);
    }

    /**
     * Clears the selection and resolves runs through advanceStage. Battles also reset the popup
     * delays so this move's damage texts start at once.
     */
    public static void resetSelection(int type) {
        if (type == 0) {
            popupDelays[1] = 0;
            popupDelays[0] = 0;
        }

        selectedRow = -1;
        selectedColumn = -1;
        advanceStage();
        nextMode = 7;
    }

    /**
     * Drops gems into empty cells, starts a slide sized by the longest drop, and moves on to the
     * settle check.
     */
    public static void finishTurn() {
        int longestMove = applyGravity();
        // + binds tighter than >>, so frames is (3 + longestMove) / 2: 1 frame for no drop, 2 for
        // a one-cell drop and 4 for a five-cell drop.
        int frames = 3 + longestMove >> 1;

        // gemsFell makes processBattle play the landing sound once.
        if (longestMove > 0) {
            gemsFell = true;
        }
        startShift(frames);
        nextMode = 8;
    }

    /**
     * Runs after gravity. Battles loop back to match resolution until the board is stable, then
     * apply queued damage and check the end; minigames rescan and run their own end checks.
     */
    public static void processBattle(int type) {
        if (type == 0) {
            // New runs formed by falling gems are resolved before any damage, so cascades finish
            // first.
            if (!isStable()) {
                nextMode = 6;
                if (gemsFell) {
                    TextUtil.playSound(2, 0);
                    gemsFell = false;
                }
                return;
            }

            int rawDamage;
            // Each side's raw queued damage is kept before rollBlock lowers it, so resolveDamage
            // can report how much was blocked.
            for (int side = 0; side < SIDE_COUNT; side++) {
                rawDamage = pendingDamage[side];
                rollBlock(side);
                int damage = pendingDamage[side];

                if (rawDamage > 0 || damage > 0) {
                    resolveDamage(side, rawDamage, damage);
                }
            }

            // The end check comes after damage from this move's runs.
            int victory = checkVictory();
            if (victory == 0) {
                nextMode = 14;
                return;
            } else if (victory == 1) {
                nextMode = 15;
                return;
            }

            // With no move possible the board is rebuilt in mode 9.
            if (!hasPotentialMatch()) {
                nextMode = 9;
                return;
            } else {
                if (gemsFell) {
                    TextUtil.playSound(2, 0);
                    gemsFell = false;
                }

                // An extra move goes back to scanning without updateTurn, so the turn does not
                // pass.
                if (extraMove[currentSide]) {
                    extraMove[currentSide] = false;
                    nextMode = 3;
                } else {
                    nextMode = 2;
                }
            }

                return;
        }

        // Minigames rescan here; any run formed by falling gems sends play back to resolution.
        findAllMatches();
        if (pendingCount > 0) {
            nextMode = 6;
            return;
        }

        switch (type) {
        // Bash: win when the counter reaches 0, lose when the turns run out, reshuffle when no
        // move exists.
        case 1:
                hitPoints[0] -= pendingDamage[0];
                pendingDamage[0] = 0;

                if (hitPoints[0] <= 0) {
                    nextMode = 14;
                    turnsTaken++;
                    break;
                }
                if (turnsTaken >= turnLimit) {
                    nextMode = 15;
                    turnsTaken++;
                    break;
                }

            if (!hasPotentialMatch()) {
                nextMode = 9;
                break;
            } else {
                nextMode = 2;
                break;
            }

        // Treasure: every second turn one more bottom line becomes blocked, and the cursor moves
        // up off it.
        case 2:
                if (turnsTaken % 2 == 0) {
                    // turnsTaken 4 blocks line y 1, so line y 0 was blocked at turnsTaken 2.
                    int index = turnsTaken / 2 - 1;

                    for (int row = 0; row < rows; row++) {
                        setTile(row, index, 18);
                    }

                    if (cursorRow == index) {
                        cursorRow++;
                    }
                }

                // Play continues while lines remain and a move exists; otherwise the board ends in
                // mode 14.
                if (turnsTaken < 2 * cols && hasPotentialMatch()) {
                    nextMode = 2;
                } else {
                    nextMode = 14;
                    turnsTaken++;
                }
                break;

        // Disarm: a loss at 0 hit points or no turns left, a win when all five resources reach 0.
        case 3: {
                if (hitPoints[0] <= 0 || turnsTaken >= turnLimit) {
                    nextMode = 15;
                    turnsTaken++;
                    break;
                }

                boolean allDead = true;

                // One non-zero resource means the board is not cleared yet.
                for (int i = 0; i < 5; i++) {
                    if (curStats[0][i] > 0) {
                        allDead = false;
                        break;
                    }
                }

                if (allDead) {
                    nextMode = 14;
                    turnsTaken++;
                    break;
                }

                if (!hasPotentialMatch()) {
                    nextMode = 9;
                    break;
                } else {
                    nextMode = 2;
                    break;
                }

            }

        // Lockpick: each open slot whose cell now holds its target gem is marked solved by
        // negating it, and the counter drops by one.
        case 4:
            for (int i = 0; i < maxHitPoints[0]; i++) {
                // Solved slots are negative, so each one counts only once.
                if (targetGems[i] > 0) {
                    int gemRow = slotColumn(i);
                    int gemCol = slotRow(i, maxHitPoints[0]);
                    if (grid[gemRow][gemCol] == targetGems[i]) {
                        targetGems[i] = -targetGems[i];
                        hitPoints[0]--;
                        addPopup(TextUtil.getTextShorts(52), 0, 0, GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight >> 1) + 33, 0, -1, 30, 0, 0);
                        if (hitPoints[0] > 0) {
                            TextUtil.setParam(40, "" + hitPoints[0]);
                            addPopup(TextUtil.getTextShorts( 53), 0, 0, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 0, 1, 30, 0, 0);
                        }
                    }
                }
            }
            // Any points queued in pendingDamage[0] also count against the counter.
            hitPoints[0] -= pendingDamage[0];
            pendingDamage[0] = 0;

            if (hitPoints[0] <= 0) {
                nextMode = 14;
                turnsTaken++;
                break;
            }

            if (turnsTaken >= turnLimit) {
                nextMode = 15;
                turnsTaken++;
                break;
            }

            if (!hasPotentialMatch()) {
                nextMode = 9;
                break;
            } else {
                nextMode = 2;
                break;
            }

        // Build: the points queued when bottom cells were blocked lower the counter, and a popup
        // reports what is left.
        case 5: {
                hitPoints[0] -= pendingDamage[0];

                if (hitPoints[0] <= 0) {
                    nextMode = 14;
                    turnsTaken++;
                    break;
                }

                if (turnsTaken >= turnLimit) {
                    nextMode = 15;
                    turnsTaken++;
                    break;
                }

                // pendingDamage[0] still holds this move's points here, so the popup shows only
                // after a move that closed cells.
                if (hitPoints[0] > 0 && pendingDamage[0] > 0) {
                    TextUtil.setParam(40, "" + hitPoints[0]);
                    addPopup(TextUtil.getTextShorts( 53), 0, 0, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 0, 1, 30, 0, 0);
                }

                pendingDamage[0] = 0;

                if (!hasPotentialMatch()) {
                    nextMode = 9;
                    break;
                } else {
                    nextMode = 2;
                    break;
                }
            }

        // Board type 6: the counter was lowered in updateActions, and queued points are subtracted
        // as well.
        case 6: {
                hitPoints[0] -= pendingDamage[0];
                if (hitPoints[0] <= 0) {
                    nextMode = 14;
                    turnsTaken++;
                    break;
                }
                if (turnsTaken >= turnLimit) {
                    nextMode = 15;
                    turnsTaken++;
                    break;
                }
            }

            // A board with no possible move is reshuffled; otherwise the next turn starts.
            if (!hasPotentialMatch()) {
                nextMode = 9;
                break;
            } else {
                nextMode = 2;
                break;
            }

        default:
            break;
        }
    }

    /**
     * Runs every tick in mode 9: removes up to six tiles per tick until none are left, then
     * refills until a move exists.
     */
    public static void reshuffleBoard(int type) {
        // True only once no removable tile remains, so the refill starts from an empty board.
        if (removeRandomTiles(6)) {
            do {
                refillBoard();
            } while (!hasPotentialMatch());

            // A battle reshuffle resets both sides' resources to 0, then rechecks the board in
            // mode 8.
            if (type == 0) {
                for (int c = 0; c < 5; c++) {
                    curStats[1][c] = 0;
                    curStats[0][c] = 0;
                }
                nextMode = 8;
                gemsFell = false;
            } else {
                nextMode = 2;
            }
        }

        dirty = true;
    }

    /**
     * Ends a won board. Battles add rewards, experience, gold and achievements, then unload and
     * show results; minigames in campaign mode add their rewards, and outside it go to screen 46.
     */
    public static void handleVictory(int type) {
        if (type == 0) {
            // resultFlags bit 1 marks a win, 4 is set when addExperience returns true, and 32 when
            // an achievement unlocked.
            GameCanvas.addStat(0, 2, 1);
           GameCanvas.resultFlags = 0;
            computeRewards();
          GameCanvas.resultFlags |= 1;

            // In campaign mode quest experience and gold are added to the board's reward.
            if (GameCanvas.campaignMode) {
                experienceReward += GameData.getQuestXp();
            }
            if (GameState.addExperience(experienceReward)) { 
                   GameCanvas.resultFlags |= 4;
            }

            if (GameCanvas.campaignMode) {
                goldReward += GameData.getQuestGold();
            }
           GameState.addGold(goldReward);

            // The achievement checks run in order; each sets lastAchievement, so the last one
            // unlocked is the one recorded.
            if (GameCanvas.achievementsEnabled) {
                if (GameCanvas.perfectBattle && !GameCanvas.hasAchievement(6)) {
                   GameCanvas.unlockAchievement(6);
                   GameCanvas.lastAchievement = 6;
                     GameCanvas.resultFlags |= 32;
                }

                if (!GameCanvas.hasAchievement(2)) {
                    // With extraTurns[1] below -100 the enemy never moves and turnsTaken counts
                    // only the player's turns. Otherwise (turnsTaken - 1) / 2 is 0 for turnsTaken
                    // 1 or 2, which is within the first round.
                    boolean firstTurnWin = false;
                    if (extraTurns[1] < -100) {
                        firstTurnWin = turnsTaken - 1 == 0;
                    } else {
                        firstTurnWin = (turnsTaken - 1) / 2 == 0;
                    }

                    if (firstTurnWin) {
                       GameCanvas.unlockAchievement(2);
                        GameCanvas.lastAchievement = 2;
                         GameCanvas.resultFlags |= 32;
                    }
                }

                // A win with exactly 1 hit point left unlocks achievement 4.
                if (!GameCanvas.hasAchievement(4) && hitPoints[0] == 1) {
                    GameCanvas.unlockAchievement(4);
                   GameCanvas.lastAchievement = 4;
                     GameCanvas.resultFlags |= 32;
                }

                if (!GameCanvas.hasAchievement(0) && monsterId == 52) {
                   GameCanvas.unlockAchievement(0); 
                   GameCanvas.lastAchievement = 0;
                    GameCanvas.resultFlags |= 32;
                }

                if (!GameCanvas.hasAchievement(1) && GameCanvas.bigMatch) {
                    GameCanvas.unlockAchievement(1);
                    GameCanvas.lastAchievement = 1;
                    GameCanvas.resultFlags |= 32;
                }
            }

           // The flag is reset for the next battle before the level is unloaded.
           GameCanvas.perfectBattle = false;
            unloadLevel();
            GameCanvas.showResults();
        } else {
            // Minigame wins are counted in the same stat as battle wins.
            GameCanvas.addStat(0, 2, 1);
            if (GameCanvas.campaignMode) {
                 GameCanvas.resultFlags = 0;
                computeRewards();
                GameCanvas.resultFlags |= 1;

                // Treasure experience is weight × sideLevels[1] / 10.
                if (type == BOARD_TREASURE) {
            experienceReward = GameData.weight * sideLevels[1] / 10;
                }

                if (GameCanvas.campaignMode) {
                    experienceReward += GameData.getQuestXp();
                }
                if (GameState.addExperience(experienceReward)) { //经验
                    GameCanvas.resultFlags |= 4;
                }

                if (GameCanvas.campaignMode) {
                    goldReward += GameData.getQuestGold();
                }
                 GameState.addGold(goldReward);

                // Board type 1 gives materials; types 4 and 5 give them unless skipReward was set,
                // which is used up here.
                switch (type) {
                case 1: GameCanvas.giveMaterials(true);  break;
                case 4:
                case 5:
                    if (GameCanvas.skipReward) { GameCanvas.skipReward = false; break; }
                    GameCanvas.giveMaterials(false);break;
                    default: 
                break;
                }

                unloadLevel();
                GameCanvas.showResults();
            } else {
               // Outside campaign mode a minigame win returns to screen 46 without rewards.
               TextUtil.clearCache();
           unloadLevel();
               GameCanvas.goTo(46);
            }
        }
    }

    /**
     * Ends a lost board. Battles check achievements, add experience and show results; minigames
     * add experience only in campaign mode, then run command 29 or go to screen 46.
     */
    public static void handleDefeat(int type) {
        if (type == 0) {
           GameCanvas.addStat(0, 3, 1);

            if (GameCanvas.achievementsEnabled) {
                if (GameCanvas.perfectBattle && !GameCanvas.hasAchievement(6)) {
                   GameCanvas.unlockAchievement(6);
                   GameCanvas.lastAchievement = 6;
                     GameCanvas.resultFlags |= 32;
                }
                // Losing within the first round, with turnsTaken 1 or 2, unlocks achievement 3.
                if (!GameCanvas.hasAchievement(3) && (turnsTaken - 1) / 2 == 0) {
                   GameCanvas.unlockAchievement(3);
                   GameCanvas.lastAchievement = 3;
                    GameCanvas.resultFlags |= 32;
                }
                if (!GameCanvas.hasAchievement(5) && hitPoints[1] == 1) {
                   GameCanvas.unlockAchievement(5);
                   GameCanvas.lastAchievement = 5;
                    GameCanvas.resultFlags |= 32;
                }
            }

            // Loss rewards give half the experience for the damage dealt; see computeRewards.
            computeRewards();
          GameCanvas.resultFlags |= 2;
            if (GameState.addExperience(experienceReward)) {
                GameCanvas.resultFlags |= 4;
            }

            unloadLevel();
            GameCanvas.showResults();
           GameCanvas.perfectBattle = false;
        } else {
            // The minigame loss reward is 10 experience, applied only in campaign mode.
            computeRewards();
          GameCanvas.resultFlags |= 2;

            if (GameCanvas.campaignMode) {
                if (GameState.addExperience(experienceReward)) {
                    GameCanvas.resultFlags |= 4;
                }
            }

            unloadLevel();
            GameCanvas.addStat(0, 3, 1);
            if (GameCanvas.campaignMode) {
                 TextUtil.clearCache();
                 GameCanvas.runCommand(29);
            } else {
                 TextUtil.clearCache();
               GameCanvas.goTo(46);
            }
        }
    }

    /**
     * Menu mode: popups and burst sprites are cleared every tick while the menu has control.
     */
    public static void updateMenu() {
        clearPopups();
        clearSprites();
        handleMenuInput();
    }

    /**
     * Picks the target cell for a spell. The enemy picks a random matching cell; the player moves
     * the cursor freely and confirms a cell the mask accepts.
     */
    public static void handleCursorMove() {
        // The enemy goes straight to casting with whatever cell pickRandomCell chose.
        if (currentSide == SIDE_ENEMY) {
            pickRandomCell();
            nextMode = 12;
            return;
        }

        // Unlike handleInput, the cursor may pass over blocked cells here, since spells may target
        // any cell.
        if (GameCanvas.isPressed( 131076L,  131136L)) {
            if (cursorRow < cols - 1) {
                cursorRow++;
                dirty = true;
            }
        } else if (GameCanvas.isPressed(262400L, 262160L)) {
            if (cursorRow > 0) {
                cursorRow--;
                dirty = true;
            }
        } else if (GameCanvas.isPressed(32784L, 32772L)) {
            if (cursorColumn > 0) {
                cursorColumn--;
                dirty = true;
            }
        } else if (GameCanvas.isPressed( 65600L,  65792L)) {
            if (cursorColumn < rows - 1) {
                cursorColumn++;
                dirty = true;
            }
        } else if (GameCanvas.isPressed( 16416L,  16416L)) {
            // The cursor becomes the selection, so castSpell's effects can read the target from
            // selectedColumn and selectedRow.
            selectedColumn = cursorColumn;
            selectedRow = cursorRow;

            // A mask of -1 accepts any cell. Otherwise the cell's type bit must be in the mask,
            // and a refused cell keeps the player picking.
            switch (targetCellMask) {
            case -1:
                nextMode = 12;
                break;

            default:
                if ((cellFlagFor(grid[selectedColumn][selectedRow]) & targetCellMask) != 0) {
                    nextMode = 12;
                }
                break;
            }

            dirty = true;
        } else if (GameCanvas.isPressed(8192L, 8192L)) {
            // Back cancels the spell and returns to input.
            selectedRow = -1;
            selectedColumn = -1;
            nextMode = 4;
            return;
        }
    }

    /**
     * Casts ItemEffects.activeSpell in two ticks: step 0 shows the caption and a 9-frame slide,
     * step 1 applies cooldown, cost and effect and returns to match resolution.
     */
    public static void castSpell() {
        if (modeStep == 0) {
            showStatusCaption(currentSide, ItemEffects.activeSpell);
            startShift(9);
        } else if (modeStep == 1) {
            // The slot index is needed to write the spell's cooldown.
            int spellSlot = ItemEffects.slotOf(currentSide, ItemEffects.activeSpell);
           // A positive cooldown starts at once, whether or not the spell takes effect.
           int cooldown = ItemEffects.getCooldown(ItemEffects.activeSpell, currentSide);
            if (cooldown > 0) {
                spellCooldowns[currentSide][spellSlot] = cooldown;
            }
            int casterLuck = GameState.getIntelligence(currentSide);
            // The target's morale roll, lowered by the caster's intelligence, decides whether the
            // spell is stopped. A stopped spell shows text 45 over the target and pays no cost.
            if (rollChance(currentTarget, casterLuck)) {
                TextUtil.setFont(0);
                TextUtil.setColor(0);
                int popupX = getPopupX(currentTarget);
                int yPos = getPopupY();
                short[] popupData = TextUtil.getTextShorts( 45);
                int halfWidth = TextUtil.getStringWidth( 45) >> 1;
                // The popup is kept at least 5 pixels inside the screen edges.
                if (popupX - halfWidth < 5) {
                    popupX = 5 + halfWidth + 1;
                } else if (popupX + halfWidth > GameCanvas.screenWidth / 2 + GameCanvas.screenWidth / 2 - 5) {
                    popupX = GameCanvas.screenWidth / 2 + GameCanvas.screenWidth / 2 - 5 - halfWidth - 1;
                }

                addPopup(popupData, 0, 0, popupX, yPos, 0, 0, 10, 0,
                        currentTarget == SIDE_PLAYER ? 1 : 2);
            } else {
                // A cooldown of -1 is stored only when the spell takes effect.
                if (cooldown == -1) {
                    spellCooldowns[currentSide][spellSlot] = -1;
                }
                int statChanges[] = ItemEffects.loadCost(ItemEffects.activeSpell);

                // Each resource cost is paid; a class 3 player also adds each cost to a stat
                // counter.
                for (int i = 0; i < 5; i++) {
                    adjustResource(currentSide, i, -statChanges[i]);
                    if (currentSide == SIDE_PLAYER && GameState.classIds[GameState.currentSlot] == 3) {
                        GameCanvas.addStat(4, 2, statChanges[i]);
                    }
                }

                // The spell's own effect runs after its cost has been paid.
                ItemEffects.applyEffect(ItemEffects.activeSpell);
            }

            // Bit 3 is added to the panel redraw flags, and match resolution follows because the
            // spell may have changed tiles.
            dirtyFlags |= 8;
            nextMode = 6;
            dirty = true;
            startShift(1);
        }

        // Counting up moves from step 0 to step 1. Step 1 runs only after the slide, since
        // updateState holds the mode while shiftFrame is above 0.
        modeStep++;
    }

    /**
     * Uses TileMap.selectedCell: pays its ammo cost, runs the item and goes to the settle check
     * after a 9-frame slide.
     */
    public static void consumeItem() {
        int cost = TileMap.getValueWithBase(TileMap.selectedCell, 0);
        ammo[currentSide] -= cost;
        TileMap.useItem(TileMap.selectedCell);
        dirty = true;
        startShift(9);
        TextUtil.playSound(6, 0);
        nextMode = 8;
    }

    /**
     * Raw cell write with no animation code and no checks.
     */
    public static void setTile(int row, int col, int celltype) {
        grid[row][col] = celltype;
    }

    /**
     * Draws the menu screen over the lower area: the tab and item lists, or the detail panel of
     * the selected spell, item or effect.
     */
    public static void paintScene(Graphics g) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(0x15100D);

        // In landscape only the right half below the side panels is cleared; in portrait the whole
        // width is.
        if (GameCanvas.screenHeight < GameCanvas.screenWidth) {
            g.fillRect(0 + GameCanvas.screenWidth / 2, GameCanvas.screenHeight - 128 - 26 - 1 - 7, GameCanvas.screenWidth - (0 + GameCanvas.screenWidth / 2),
                    GameCanvas.screenHeight - 26 - (GameCanvas.screenHeight - 128 - 26 - 1 - 7));
        } else {
            int y = 0 + (GameCanvas.screenHeight - 128 - 26 - 1 - 8 - 0);
            g.fillRect(0, y, GameCanvas.screenWidth, (GameCanvas.screenHeight - 26) - y);
        }

        // The lists are shown until detail view opens. The soft-key bar is drawn only when the
        // second list exists.
        if (!detailShown) {
            if (GameCanvas.listCount > 0) {
               GameCanvas.lists[0].paint(g, GameCanvas.screenWidth >> 1);
            }
            if (GameCanvas.listCount > 1) {
               GameCanvas.lists[1].paint(g, GameCanvas.screenWidth >> 1);
                GameCanvas.drawSoftKeyBar(g, 0, GameCanvas.screenHeight - 26 - (TextUtil.lineHeight + 8) - 2, GameCanvas.screenWidth);
            }
        } else if (ItemEffects.activeSpell != -1) {
            // The detail panel shows the spell for the player's tabs (0 and 1) or the opponent's
            // (2 and 3).
            ItemEffects.drawItemPanel(g, ItemEffects.activeSpell, GameCanvas.lists[0].getSelected() > 1 ? 1 : 0, 0, GameCanvas.screenHeight - 128 - 26 - 1 - 7, GameCanvas.screenWidth,
                    GameCanvas.screenHeight - 26 - (GameCanvas.screenHeight - 128 - 26 - 1 - 7) - 5, 15);
        } else if (TileMap.selectedCell != -1) {
            TileMap.drawItemInfo(g, TileMap.selectedCell, 0, GameCanvas.screenHeight - 128 - 26 - 1 - 7, GameCanvas.screenWidth, false, false, false, false);
        } else if (TileMap.scrollOffset != -1) {
            drawEffectLabel(g, TileMap.scrollOffset, GameCanvas.lists[0].getSelected() > 1 ? 1 : 0, 0, GameCanvas.screenHeight - 128 - 26 - 1 - 7, GameCanvas.screenWidth,
                    GameCanvas.screenHeight - 26 - (GameCanvas.screenHeight - 128 - 26 - 1 - 7) - 5, 15);
        }
    }

  // Bit 0 redraws the left panel, bit 1 the right one.
  public static void drawDirtyPanels(Graphics g) {
    if ((dirtyFlags & 1) != 0) {
      drawSidePanel(g, 0, 0, 0,
          GameCanvas.screenWidth / 2,
          GameCanvas.screenHeight - 128 - 26 - 1 - 8 - 0);
      // Each bit is cleared once drawn, so a panel is redrawn only when something asks for it
      // again.
      dirtyFlags &= ~1;
    }
    if ((dirtyFlags & 2) != 0) {
      drawSidePanel(g, 1, GameCanvas.screenWidth / 2, 0,
          GameCanvas.screenWidth / 2,
          GameCanvas.screenHeight - 128 - 26 - 1 - 8 - 0);
      dirtyFlags &= ~2;
    }
  }

  /**
   * Draws one side's card: background, portrait, a highlight for the acting side, hit points,
   * name, five resources, turns left, ammo, attack and block.
   */
  public static void drawSidePanel(Graphics g, int side, int panelX, int panelY,
      int panelW, int panelH) {
    // The card is filled in the active colour when this side is acting.
    drawCard(g, side, side == currentSide);
    g.setClip(panelX, panelY, panelW, panelH);
    TextUtil.setFont(0);
    TextUtil.setColor(0);
    if (side == 0) {
      GameCanvas.sprites[GameState.heroPortraits[GameState.classIds[GameState.currentSlot]][GameState.portraits[GameState.currentSlot]]]
          .drawFrame(g, 0, 35, 15, 0);
    } else {
      GameCanvas.sprites[GameData.monsterPortraits[monsterId]].drawFrame(g, 0, GameCanvas.screenWidth - 85, 15, 0);
    }
    // Only the acting side gets the highlight frame with text 154; it is 12 pixels shorter in
    // portrait.
    if (side == currentSide) {
      PagedList.drawPanel(g, currentSide == SIDE_PLAYER ? 4 : 5,
          panelX, panelY, panelW,
          GameCanvas.screenHeight < GameCanvas.screenWidth
              ? panelH
              : panelH - 12, 1380365, 15, false,
          TextUtil.getTextShorts(154), 1);
    }
    // The hit-point label is centred across the card's width, just below the name line.
    int ratioX = side == 0 ? 1 : 1 + GameCanvas.screenWidth / 2;
    int ratioY = 0 + TextUtil.lineHeight + 5;
    TextUtil.setFont(1);
    TextUtil.setColor(0);
    int lineH = TextUtil.lineHeight;
    drawRatioLabel(g, hitPoints[side],
        maxHitPoints[side], ratioX,
        ratioY, panelW - 2, lineH);
    TextUtil.setFont(0);
    TextUtil.setColor(0);
    int textX = side == 0 ? 0 : GameCanvas.screenWidth / 2;
    int textW = GameCanvas.screenWidth / 2 - 10;
    int textH = TextUtil.lineHeight;
    drawTextBlock(g, side,
        nameTexts[side], maxHitPoints[side], textX,
        0, textW,
        textH);
    int iconH = 12;
    int iconW = 17;
    int iconX = side == 0 ? 0 : GameCanvas.screenWidth - 85;
    int iconY = 85;
    TextUtil.setFont(1);
    // The five resources are stacked in landscape and laid out in a row in portrait.
    for (int i = 0; i < 5; i++) {
      drawIconWithText(g, i, curStats[side][i], iconX,
          iconY, iconW, iconH);
      iconX += GameCanvas.screenHeight < GameCanvas.screenWidth ? 0 : iconW;
      iconY += GameCanvas.screenHeight < GameCanvas.screenWidth ? iconH : 0;
    }
    TextUtil.setFont(0);
    TextUtil.setColor(0);
    int ammoX = side == 0 ? 8 : GameCanvas.screenWidth - 8 - 16;
    int badgeY = 48;
    int badgeW = 16;
    int badgeH = 16;
    // Only the player's card shows turns left, and only when there is a limit.
    if (turnLimit > 0 && side == 0) {
      drawStatBadge(g, turnLimit - turnsTaken + 1, 8, badgeY,
          badgeW, badgeH);
    }
    drawCenteredBadge(g, ammo[side], ammoX, 64, badgeW,
        badgeH);
    // The attack and block badges sit next to the centre line of the screen, on the inner edge of
    // each card.
    int badgeX = side == 0 ? 0 + GameCanvas.screenWidth / 2 - 5 - 16
        : GameCanvas.screenWidth / 2 + 5;
    drawNumberBadge(g, getSkullDamage(side), badgeX, badgeY, badgeW, badgeH);
    drawIconNumber(g, blockChance(side), badgeX, 64, badgeW, badgeH);
    TextUtil.setFont(0);
    TextUtil.setColor(0);
  }

  /**
   * Fills one half of the strip above the board; the highlight colour marks the acting side.
   */
  public static void drawCard(Graphics g, int side, boolean active) {
    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    int x = side == 0 ? 0
        : GameCanvas.screenWidth / 2;
    int y = 0;
    int w = GameCanvas.screenWidth / 2;
    int h = GameCanvas.screenHeight - 128 - 26 - 1 - 8 - 0;
    g.setColor(active ? 93549 : 14135);
    g.fillRect(x, y, w, h);
  }

  public static void drawRatioLabel(Graphics g, int value, int max, int x, int y,
      int w, int h) {
    drawRatioLabelAligned(g, value, max, x, y, w, h, 3);
  }

  public static void drawRatioLabelAligned(Graphics g, int value, int max, int x, int y,
      int w, int h, int anchor) {
    TextUtil.drawText(g,
        TextUtil.toChars(value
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
    TextUtil.drawWrapped(g, text, x, y, w,
        TextUtil.countLines(text, w) * TextUtil.lineHeight,
        0, anchor);
  }

  /**
   * Draws frame 68 behind the number, both centred in the box.
   */
  public static void drawNumberBadge(Graphics g, int value, int x, int y, int w,
      int h) {
    GameCanvas.sprites[24].drawFrame(g, 68,
        x + w / 2, y + h / 2, 0);
    TextUtil.setFont(1);
    TextUtil.drawText(g,
        TextUtil.toChars(""
            + value),
        x + w / 2, y + h / 2, 3);
    TextUtil.setFont(0);
    TextUtil.setColor(0);
  }

  public static void drawIconNumber(Graphics g, int value, int x, int y, int w, int h) {
    GameCanvas.sprites[24].drawFrame(g, 69,
        x + w / 2, y + h / 2, 0);
    TextUtil.setFont(1);
    TextUtil.drawText(g,
        TextUtil.toChars(""
            + value),
        x + w / 2, y + h / 2, 3);
    TextUtil.setFont(0);
    TextUtil.setColor(0);
  }

  /**
   * Draws the resource's icon at the box corner with its number centred in the box.
   */
  public static void drawIconWithText(Graphics g, int index, int value, int x, int y,
      int w, int h) {
    int aniId = iconForSlot(index);
    GameCanvas.sprites[24].drawFrame(g, aniId, x, y, 0);
    short[] text = TextUtil.toChars(""
        + value);
    TextUtil.drawText(g, text, x + w / 2, y + h / 2, 3);
  }

  public static void drawStatBadge(Graphics g, int value, int x, int y, int w, int h) {
    GameCanvas.sprites[24].drawFrame(g, 100,
        x + w / 2, y + h / 2, 0);
    TextUtil.setFont(1);
    TextUtil.drawText(g,
        TextUtil.toChars(""
            + value),
        x + w / 2, y + h / 2, 3);
    TextUtil.setFont(0);
    TextUtil.setColor(0);
  }

  /**
   * Draws frame 10 at the box corner with the number at the given centre point.
   */
  public static void drawTextOverlay(Graphics g, int value, int x, int y, int countX,
      int countY, int countW, int countH) {
    GameCanvas.sprites[24].drawFrame(g, 10, x, y, 0);
    TextUtil.setFont(1);
    TextUtil.drawText(g,
        TextUtil.toChars(""
            + value),
        countX, countY, 3);
    TextUtil.setFont(0);
    TextUtil.setColor(0);
  }

  /**
   * Centres the number in the box, over frame 10 at the corner.
   */
  public static void drawCenteredBadge(Graphics g, int value, int x, int y, int w,
      int h) {
    drawTextOverlay(g, value, x, y, x + w / 2,
        y + h / 2, w, h);
  }

  /**
   * Draws the backdrop for a spell's name below the board top. Its height comes from the name's
   * line count at full width, and the caption itself is a popup.
   */
  public static void drawTopBanner(Graphics g, int spellId) {
    int x = 0;
    int y = GameCanvas.screenHeight - 128 - 26 - 1
        + 32 + 5;
    int width = GameCanvas.screenWidth;
    int padding = 38;
    TextUtil.setFont(0);
    TextUtil.setColor(0);
    // The name is upper-cased before measuring, as showStatusCaption does before showing it.
    int lines = TextUtil.countLines(TextUtil.toChars(TextUtil.toText(TextUtil.getTextShorts(3904
        + spellId)).toUpperCase()), GameCanvas.screenWidth);
    int spacing = TextUtil.lineSpacing();
    // 38 pixels of padding plus the wrapped height: 2 lines with 12-pixel lines and 2-pixel
    // spacing give 38 + 12 = 50.
    int height = padding + ((lines - 1) * (TextUtil.lineHeight + spacing) - spacing);
    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    // Semi-transparent black backdrop
    GameCanvas.fillPanel(g, x, y, width, height, -1157627904);
  }

  /**
   * Draws the backdrop for an item's name, sized to the name's lines plus one more line and
   * another when paused.
   */
  public static void drawBottomBanner(Graphics g, int itemId) {
    int x = 0;
    int y = GameCanvas.screenHeight - 128 - 26 - 1
        + 16 + 5;
    int width = GameCanvas.screenWidth;
    TextUtil.setFont(0);
    TextUtil.setColor(0);
    int lineH = TextUtil.lineHeight;
    int lines = TextUtil.countLines(TextUtil.toChars(TileMap.getName(itemId)
        .toUpperCase()), GameCanvas.screenWidth);
    TextUtil.setFont(0);
    TextUtil.setColor(0);
    int spacing = TextUtil.lineSpacing();
    // Wrapped height plus one line: 2 lines at 12 plus spacing 2 give 26, plus 12.
    int height = lines * (lineH + spacing) - spacing
        + TextUtil.lineHeight
        + (paused ? TextUtil.lineHeight : 0);
    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    GameCanvas.fillPanel(g, x, y, width, height, -1157627904);
  }

  /**
   * Frame of sprite 24 used as each resource's icon; unknown slots give frame 0.
   */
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

  /**
   * Opens the battle menu: a four-entry tab list with select codes 100 to 103, then the player's
   * item and spell list below it.
   */
  public static void initMenu() {
    GameCanvas.clearMenus();
    // The tab list is 28 pixels high, starting 7 pixels above the board area.
    GameCanvas.setListArea(0,
        GameCanvas.screenHeight - 128 - 26 - 1 - 7,
        GameCanvas.screenWidth, 28);
    detailShown = false;
    // listMode and itemCount are set before the labels are filled.
    GameCanvas.listMode = 3;
    GameCanvas.itemCount = 4;
    GameCanvas.itemSelectCodes = new int[GameCanvas.itemCount];
    GameCanvas.itemLabels = new String[GameCanvas.itemCount];
    GameCanvas.itemLabels[0] = TextUtil.getString(102);
    GameCanvas.itemSelectCodes[0] = 100;
    GameCanvas.itemLabels[1] = TextUtil.getString(198);
    GameCanvas.itemSelectCodes[1] = 101;
    GameCanvas.itemLabels[2] = TextUtil.getString(103);
    GameCanvas.itemSelectCodes[2] = 102;
    GameCanvas.itemLabels[3] = TextUtil.getString(104);
    GameCanvas.itemSelectCodes[3] = 103;
    GameCanvas.layoutItems();
    GameCanvas.menuCursor = 0;
    setupMenuItems(true);
  }

  /**
   * Fills the second list with a side's two hand items and its spells, up to 7 entries. Only the
   * player's side gets confirm codes, so the opponent's list can be browsed but not used.
   */
  public static void setupMenuItems(boolean localSide) {
    TileMap.shownSide = localSide ? 0 : 1;
    TextUtil.setFont(0);
    TextUtil.setColor(0);
    // The list fills the space between the tab list and the soft-key bar.
    GameCanvas.setListArea(0,
        GameCanvas.screenHeight - 128 - 26 - 1 - 7
            + 28,
        GameCanvas.screenWidth, GameCanvas.screenHeight - 26 - (TextUtil.lineHeight + 8) - 2 - 5
            - (GameCanvas.screenHeight - 128 - 26
                - 1 - 7 + 28));
    GameCanvas.listCount = 1;
    GameCanvas.listMode = 4;
    GameCanvas.listFlags = 16;
    // Entries are appended at GameCanvas.itemCount, and seven slots fit two items and five spells.
    GameCanvas.itemIcons = new int[7];
    GameCanvas.itemIds = new int[7];
    GameCanvas.itemKinds = new int[7];
    GameCanvas.itemChecked = new boolean[7];
    if (localSide) {
      GameCanvas.itemConfirmCodes = new int[7];
    }
    GameCanvas.itemLabels = new String[7];
    // Equipment slot 3 first, then slot 2, then spells. itemKinds is 0 for items and 1 for spells,
    // and selectMenuItem reads it.
    int id = equippedItems[localSide ? 0 : 1][3];
    if (id != -1) {
      GameCanvas.itemLabels[GameCanvas.itemCount] = TileMap.getName(id);
      GameCanvas.itemIcons[GameCanvas.itemCount] = TileMap.getPanelKind(id);
      GameCanvas.itemIds[GameCanvas.itemCount] = id;
      GameCanvas.itemKinds[GameCanvas.itemCount] = 0;
      GameCanvas.itemChecked[GameCanvas.itemCount] = TileMap.canUse(localSide
          ? 0 : 1, id);
      if (localSide) {
        GameCanvas.itemConfirmCodes[GameCanvas.itemCount] = 104;
      }
      GameCanvas.itemCount++;
    }
    // Slot 2 is listed the same way as slot 3.
    id = equippedItems[localSide ? 0 : 1][2];
    if (id != -1) {
      GameCanvas.itemLabels[GameCanvas.itemCount] = TileMap.getName(id);
      GameCanvas.itemIcons[GameCanvas.itemCount] = TileMap.getPanelKind(id);
      GameCanvas.itemIds[GameCanvas.itemCount] = id;
      GameCanvas.itemChecked[GameCanvas.itemCount] = TileMap.canUse(localSide
          ? 0 : 1, id);
      GameCanvas.itemKinds[GameCanvas.itemCount] = 0;
      if (localSide) {
        GameCanvas.itemConfirmCodes[GameCanvas.itemCount] = 104;
      }
      GameCanvas.itemCount++;
    }
    // Empty spell slots are skipped, so list positions do not match slot numbers.
    for (int i = 0; i < SPELL_SLOTS; i++) {
      id = spellSlots[localSide ? 0 : 1][i];
      if (id == -1) {
        continue;
      }
      GameCanvas.itemLabels[GameCanvas.itemCount] = ItemEffects.getLabel(id);
      GameCanvas.itemIcons[GameCanvas.itemCount] = ItemEffects.getIconIndex(id);
      GameCanvas.itemIds[GameCanvas.itemCount] = id;
      GameCanvas.itemChecked[GameCanvas.itemCount] = ItemEffects.canCast(localSide
          ? 0 : 1, id);
      GameCanvas.itemKinds[GameCanvas.itemCount] = 1;
      if (localSide) {
        GameCanvas.itemConfirmCodes[GameCanvas.itemCount] = 104;
      }
      GameCanvas.itemCount++;
    }
    TextUtil.setFont(0);
    TextUtil.setColor(0);
    GameCanvas.layoutItems();
    // The first entry is selected straight away, so the detail view has something to show.
    selectMenuItem(0, localSide);
    if (localSide) {
      updateSoftKeys();
    } else {
      GameCanvas.setSoftKeys(154, 136);
    }
  }

  /**
   * Fills the second list with a side's active effects, kind 2 with the slot index as id.
   */
  public static void setupSideMenu(boolean localSide) {
    TileMap.shownSide = localSide ? 0 : 1;
    ItemEffects.activeSpell = -1;
    TileMap.selectedCell = -1;
    GameCanvas.setListArea(0,
        GameCanvas.screenHeight - 128 - 26 - 1 - 7
            + 28,
        GameCanvas.screenWidth, GameCanvas.screenHeight - 26 - (TextUtil.lineHeight + 8) - 2 - 5
            - (GameCanvas.screenHeight - 128 - 26
                - 1 - 7 + 28));
    GameCanvas.listCount = 1;
    GameCanvas.listMode = 4;
    GameCanvas.listFlags = 16;
    GameCanvas.itemIds = new int[7];
    GameCanvas.itemKinds = new int[7];
    GameCanvas.itemChecked = new boolean[7];
    GameCanvas.itemLabels = new String[MAX_EFFECT_SLOTS];
    // Free slots are skipped, so the list only shows active effects.
    for (int i = 0; i < MAX_EFFECT_SLOTS; i++) {
      if (effectCodes[localSide ? 0 : 1][i]
          == 0) {
        continue;
      }
      GameCanvas.itemLabels[GameCanvas.itemCount] = TextUtil.toText(effectLabels[localSide
          ? 0 : 1][i]);
      GameCanvas.itemIds[GameCanvas.itemCount] = i;
      GameCanvas.itemKinds[GameCanvas.itemCount] = 2;
      GameCanvas.itemChecked[GameCanvas.itemCount] = false;
      GameCanvas.itemCount++;
    }
    GameCanvas.layoutItems();
    selectMenuIndex(0, localSide);
    GameCanvas.setSoftKeys(154, 136);
  }

  /**
   * Makes the entry at index the active item or spell and clears the other two selections.
   */
  public static void selectMenuItem(int index, boolean localSide) {
    ItemEffects.activeSpell = -1;
    TileMap.selectedCell = -1;
    TileMap.scrollOffset = -1;
    switch (GameCanvas.itemKinds[index]) {
      case 0: {
        TileMap.selectedCell = GameCanvas.itemIds[index];
        break;
      }
      case 1: {
        ItemEffects.activeSpell = GameCanvas.itemIds[index];
        break;
      }
    }
  }

  /**
   * Maps a list position to an effect slot by counting only active slots: with slots 0 and 3
   * active, index 1 gives slot 3.
   */
  public static void selectMenuIndex(int index, boolean localSide) {
    ItemEffects.activeSpell = -1;
    TileMap.selectedCell = -1;
    TileMap.scrollOffset = -1;
    int menuIdx = -1;
    for (int i = 0; i < MAX_EFFECT_SLOTS; i++) {
      if (effectCodes[localSide ? 0 : 1][i]
          == 0) {
        continue;
      }
      menuIdx++;
      if (index == menuIdx) {
        TileMap.scrollOffset = i;
        break;
      }
    }
  }

  /**
   * Runs the battle menu for one tick: back closes the detail view or the menu, the second list
   * moves and opens details, and the tab list switches sides and content.
   */
  public static void handleMenuInput() {
    if (GameCanvas.listCount == 0) {
      initMenu();
      return;
    }
    GameCanvas.redrawFlags |= 0xffffffff;
    // Back first leaves the detail view; a second back closes the menu and returns to scanning.
    if (GameCanvas.isPressed(8192L, 8192L)) {
      if (detailShown) {
        if (GameCanvas.listCount > 1) {
          GameCanvas.lists[1].scrollViewport = false;
        }
        detailShown = false;
        if (GameCanvas.lists[0].getSelected() == 0) {
          updateSoftKeys();
        } else {
          GameCanvas.setSoftKeys(154, 136);
        }
        return;
      }
      GameCanvas.clearMenus();
      nextMode = 3;
      dirty = true;
      return;
    }
    // -3 from the list ends the tick.
    if (GameCanvas.listCount > 1 && !detailShown) {
      if (GameCanvas.lists[1].handleInput() == -3) {
        return;
      }
      // The confirm press opens the detail view of the current entry.
      if (GameCanvas.isPressed(2L, 2L)) {
        detailShown = true;
        GameCanvas.setSoftKeys(154, 136);
        ItemEffects.hintShown = false;
        GameCanvas.lists[1].scrollViewport = true;
        return;
      }
    }
    // In detail view only the hint text box scrolls.
    if (detailShown) {
      if (ItemEffects.hintShown) {
        GameCanvas.scrollTextBox();
      }
      return;
    }
    GameCanvas.lists[0].handleInput();
    if (GameCanvas.listCount == 1) {
      return;
    }
    // Tabs 0 and 1 show the player's side and tabs 2 and 3 the opponent's.
    boolean localSide = GameCanvas.lists[0].getSelected() > 1 ? false : true;
    // Tabs 0 and 2 list items and spells; tabs 1 and 3 list effects.
    if (GameCanvas.lists[1].moved) {
      if (GameCanvas.lists[0].getSelected() == 0
          || GameCanvas.lists[0].getSelected() == 2) {
        selectMenuItem(GameCanvas.lists[1].getSelected(), localSide);
      } else {
        selectMenuIndex(GameCanvas.lists[1].getSelected(), localSide);
      }
    }
    updateSoftKeys();
  }

  /**
   * Label 135 for the confirm key is used only on the player's item tab with a usable selection;
   * otherwise it falls back to 154.
   */
  static void updateSoftKeys() {
    if (GameCanvas.listCount > 1 && GameCanvas.lists[0].getSelected() == 0) {
      if (ItemEffects.activeSpell != -1) {
        if (ItemEffects.canCast(0, ItemEffects.activeSpell)) {
          GameCanvas.setSoftKeys(135, 136);
        } else {
          GameCanvas.setSoftKeys(154, 136);
        }
      } else if (TileMap.selectedCell != -1) {
        if (TileMap.canUse(0, TileMap.selectedCell)) {
          GameCanvas.setSoftKeys(135, 136);
        } else {
          GameCanvas.setSoftKeys(154, 136);
        }
      }
    } else {
      GameCanvas.setSoftKeys(154, 136);
    }
  }

  /**
   * Confirms the selected entry of the player's list: a castable spell goes to casting or target
   * picking, a usable item to item use; anything else is ignored.
   */
  static void applySelection() {
    selectMenuItem(GameCanvas.lists[1].getSelected(), true);
    if (ItemEffects.activeSpell != -1) {
      if (ItemEffects.canCast(0, ItemEffects.activeSpell)) {
        targetCellMask = ItemEffects.getTargetMask(ItemEffects.activeSpell);
        switch (targetCellMask) {
          case 0: {
            nextMode = 12;
            break;
          }
          default: {
            selectedRow = -1;
            selectedColumn = -1;
            nextMode = 11;
            break;
          }
        }
        dirty = true;
      }
    } else if (TileMap.selectedCell != -1) {
      if (TileMap.canUse(0, TileMap.selectedCell)) {
        nextMode = 13;
        dirty = true;
      }
    }
  }

  /**
   * Sets up a battle board: layout, match table, spawn tables, both sides' stats and who moves
   * first, then enters setup mode and screen 70.
   */
  public static void initRound() {
    GameCanvas.clearMenus();
    boardType = 0;
    nextBoardType = 0;
    experienceReward = 0;
    // In campaign mode monster 0 uses layout 11, and other monsters keep the layout from
    // initLevel. Outside campaign mode one of layouts 0 to 10 is picked at random.
    if (GameCanvas.campaignMode) {
      if (monsterId == 0) {
        boardLayout = 11;
      }
    } else {
      boardLayout = (GameCanvas.random.nextInt() & 2147483647) % 11;
    }
    loadLevel(boardLayout);
    initMatchTable();
    turnsTaken = 0;
    turnLimit = 0;
    // Slot 0 gets the main battle table and slot 1 the wildcard table, which gem 11 and long runs
    // draw from.
    byte[][] table = getSpawnTable(1);
    setSpawnTable(0, table, (byte) table.length);
    table = getSpawnTable(2);
    setSpawnTable(1, table, (byte) table.length);
    layoutBoard();
    // Arrays are created only after the board is set, but before either side is filled in.
    allocateArrays();
    prepareLocalSide();
    prepareOpponentSide();
    GameCanvas.prepareBattle();
    // Monsters 54 and 45 always move first. Otherwise initiative decides, with a coin flip on a
    // tie.
    if ((monsterId == 54) || (monsterId == 45)) {
      currentSide = SIDE_ENEMY;
    } else {
      currentSide = SIDE_PLAYER;
      // A negative extraTurns[1], such as -9999 from skill 1, means the enemy does not move, so
      // the player starts. prepareOpponentSide must have run before this check.
      if (extraTurns[1] >= 0) {
        int playerInitiative = GameState.getStatWithItems(1);
        if (GameData.statValues[1] > playerInitiative) {
          currentSide = SIDE_ENEMY;
        } else
          if (GameData.statValues[1] == playerInitiative) {
            if ((GameCanvas.random.nextInt() & 2147483647) % 2 == 1) {
              currentSide = SIDE_ENEMY;
            }
          }
      }
    }
    // The target is always the other side.
    currentTarget = flipBit(currentSide);
    nextMode = 1;
    TextUtil.stopSounds();
    // The track list advances to the next battle track.
    playBattleMusic(GameData.isBoss, true);
    GameCanvas.goTo(70);
  }

  /**
   * Plays boss music or the next normal track. With two tracks and index 0, nextTrack moves to 1;
   * the following call wraps back to 0.
   */
  public static void playBattleMusic(boolean specialTrack, boolean nextTrack) {
    if (GameCanvas.soundMode == 1
        || GameCanvas.soundMode == 3) {
      // The boss track is not part of the cycle.
      if (specialTrack) {
        TextUtil.playSound(32772, -1);
      } else {
        // Cycle through the alternating tracks
        if (nextTrack) {
          battleMusicIndex++;
        }
        // Wraps once the index passes the end, so the list repeats.
        if (battleMusicIndex == battleMusicIds.length) {
          battleMusicIndex = 0;
        }
        if (battleMusicIds[battleMusicIndex] != -1) {
          TextUtil.playSound(battleMusicIds[battleMusicIndex],
              -1);
        }
      }
    }
  }

  /**
   * Fills side 0 from the save: name, level, hit points, resources, gem bonuses, ammo, equipment
   * and active spells, then AI weights and base attack and block.
   */
  public static void prepareLocalSide() {
    loadPlayerName();
    sideLevels[0] = GameState.levels[GameState.currentSlot];
    hitPoints[0] = maxHitPoints[0] = GameState.getCurrentHp();
    chosenHandItem[0] = -1;
    for (int i = 0; i < 5; i++) {
      maxStats[0][i] = GameState.getMaxMana(i, 0);
      curStats[0][i] = GameState.getStartMana(i, 0);
      typeBonuses[0][i] = GameState.getGemBonus(i, 0);
    }
    ammo[0] = GameState.getStartMana(5, 0);
    for (int i = 0; i < 6; i++) {
      equippedItems[0][i] = GameState.getEquippedItem(i);
    }
    // Spell slots past the active count are -1, which every spell loop skips.
    for (int i = 0; i < SPELL_SLOTS; i++) {
      if (i < GameState.activeCount) {
        spellSlots[0][i] =
            GameState.learnedSkills[GameState.activeSkills[i]];
      } else {
        spellSlots[0][i] = -1;
      }
    }
    // Weights are worked out after the spells are known, since they come from spell costs.
    recalcWeights(0);
    baseAttack[0] = getBaseAttack(0);
    baseBlockChance[0] = getBaseBlockChance(0);
  }

  /**
   * Fills side 1 from the monster data, then applies its innate skill and any monster-specific
   * changes to the board and the player.
   */
  public static void prepareOpponentSide() {
    loadOpponentName();
    sideLevels[1] = GameData.monsterLevel;
    hitPoints[1] = maxHitPoints[1] = GameData.computeMonsterHp();
    chosenHandItem[1] = -1;
    for (int i = 0; i < 5; i++) {
      maxStats[1][i] = GameState.getMaxMana(i, 1);
      curStats[1][i] = GameState.getStartMana(i, 1);
      typeBonuses[1][i] = GameState.getGemBonus(i, 1);
    }
    // Each equipment slot is filled with its own percent chance from GameData.equipChances;
    // otherwise it stays -1.
    for (int i = 0; i < 6; i++) {
      if ((GameCanvas.random.nextInt() & 2147483647) % 100 < GameData.equipChances[i]) {
        int kind = TileMap.getKind(
            GameData.monsterEquipment[i]);
        int variant = TileMap.getVariant(
            GameData.monsterEquipment[i]);
        int typeLevel = TileMap.getLevel(
            GameData.monsterEquipment[i]);
        equippedItems[1][i] =
            TileMap.pickItem(kind, i, -1, sideLevels[1], 0, typeLevel, variant);
      } else {
        equippedItems[1][i] = -1;
      }
    }
    // An item in slot 3 whose equip slot is 50 also fills slot 2.
    if (equippedItems[1][3] != -1) {
      if (TileMap.getEquipSlot(equippedItems[1][3]) == 50) {
        equippedItems[1][2] = equippedItems[1][3];
      }
    }
    for (int i = 0; i < SPELL_SLOTS; i++) {
      spellSlots[1][i] = GameData.monsterSpells[i];
    }
    recalcWeights(1);
    baseAttack[1] = getBaseAttack(1);
    baseBlockChance[1] = getBaseBlockChance(1);
    // seedOffset is scaled from the save's difficulty cap.
    GameData.seedOffset = GameData.getScaledValue(
        GameState.maxLevelCap[GameState.currentSlot]);
    applySkillEffect(1, GameData.innateSkill);
    // Some monsters change the player's equipment, spells or spawn weights. The spawn tables
    // already exist here because initRound installs them first.
    switch (monsterId) {
      case 3: {
        applySkillEffect(1, 5);
        equippedItems[0][2] = 10007;
        equippedItems[0][3] = 10007;
        break;
      }
      // Monster 4: both sides get skills, gems 9 and 10 stop spawning, gem 2 gets weight 50, the
      // player gets fixed items and no spells, and the monster starts at 25 hit points.
      case 4: {
        applySkillEffect(0, 3);
        applySkillEffect(1, 2);
        setSpawnWeight(0, 9, (byte) 0);
        setSpawnWeight(0, 10, (byte) 0);
        setSpawnWeight(0, 2, (byte) 50);
        equippedItems[0][3] = 10026;
        equippedItems[0][2] = 10026;
        for (int i = 0; i < SPELL_SLOTS; i++) {
          spellSlots[0][i] = -1;
        }
        hitPoints[1] = 25;
        break;
      }
      // Monster 71: 999 hit points, the player keeps only spell 132 and no hand items, and the
      // battle has a 25-turn limit.
      case 71: {
        hitPoints[1] = maxHitPoints[1] = 999;
        equippedItems[0][3] = -1;
        equippedItems[0][2] = -1;
        for (int i = 0; i < SPELL_SLOTS; i++) {
          spellSlots[0][i] = -1;
        }
        spellSlots[0][0] = 132;
        setSpawnWeight(0, 9, (byte) 0);
        setSpawnWeight(0, 10, (byte) 0);
        turnLimit = 25;
        break;
      }
      case 70: {
        hitPoints[1] = maxHitPoints[1] = 999;
        setSpawnWeight(0, 8, (byte) 75);
        setSpawnWeight(0, 9, (byte) 0);
        setSpawnWeight(0, 10, (byte) 0);
        for (int i = 0; i < SPELL_SLOTS; i++) {
          spellSlots[0][i] = -1;
        }
        equippedItems[0][3] = 10009;
        equippedItems[0][2] = 10009;
        turnLimit = 25;
        break;
      }
      case 59: {
        if (GameCanvas.campaignMode) {
          equippedItems[0][3] = 10002;
          equippedItems[0][2] = 10002;
        }
        break;
      }
      case 42: {
        equippedItems[0][2] = 10014;
        equippedItems[0][3] = 10014;
        break;
      }
      // Monster 0 gets skill 1, so the enemy never takes a turn, and it has no spells.
      case 0: {
        applySkillEffect(1, 1);
        for (int i = 0; i < SPELL_SLOTS; i++) {
          spellSlots[1][i] = -1;
        }
        break;
      }
      default: {
        break;
      }
    }
  }

  /**
   * Base skull damage before effects; getSkullDamage adds effect bonuses on top.
   */
  public static int getBaseAttack(int side) {
    return GameState.getStrengthBonus(side);
  }

  /**
   * Base block chance before effects.
   */
  public static int getBaseBlockChance(int side) {
    return GameState.getBlockChance(side);
  }

  // Bit flag for a cell type; 0 for types that are never targeted.
  public static int cellFlagFor(int cellType) {
    int flag = 0;
    switch (cellType) {
      case 0: {
        flag = (1 << 0);
        break;
      }
      case 1: {
        flag = (1 << 1);
        break;
      }
      case 2: {
        flag = (1 << 2);
        break;
      }
      case 3: {
        flag = (1 << 3);
        break;
      }
      case 4: {
        flag = (1 << 4);
        break;
      }
      // Tiles 8, 9 and 10 take bits 5, 6 and 7, so a mask of 63 covers the basic gems plus tile 8.
      case 8: {
        flag = (1 << 5);
        break;
      }
      case 9: {
        flag = (1 << 6);
        break;
      }
      case 10: {
        flag = (1 << 7);
        break;
      }
    }
    return flag;
  }

  // Scans the grid from a random start for a cell matching the current target mask.
  public static void pickRandomCell() {
    // If no cell matches the mask, the selection keeps its previous value.
    int total = cols * rows;
    int pos = 0 + (GameCanvas.random.nextInt() & 2147483647) % (total - 1 - 0 + 1);
    for (int i = 0; i < total; i++) {
      int row = pos / cols;
      int col = pos % cols;
      int cellType = grid[row][col];
      int cellFlag = cellFlagFor(cellType);
      // row here is the x index and col the y index, so they go into selectedColumn and
      // selectedRow in grid[x][y] order.
      if ((cellFlag & targetCellMask) != 0) {
        selectedColumn = row;
        selectedRow = col;
        break;
      } else {
        pos = (pos + 1) % total;
      }
    }
  }

  /**
   * Popup x for each side: 60 from the left for the player, screenWidth - 60 for the enemy.
   */
  public static int getPopupX(int side) {
    int offsetX = 25;
    int baseX = side == 0 ? 35 : GameCanvas.screenWidth - 85;
    return baseX + offsetX;
  }

  /**
   * Centres one text line at y 50.
   */
  public static int getPopupY() {
    return 50 - (TextUtil.lineHeight >> 1);
  }

    /**
     * Percent roll that succeeds when 0 to 99 is at most morale minus penalty. Morale 30 and
     * penalty 10 succeed 21 times in 100.
     */
    public static boolean rollChance(int player, int penalty) {
        int luck = GameState.getMorale(player);
        return 0 + (GameCanvas.random.nextInt() & 0x7fffffff) % 100 <= luck - penalty;
    }

    /**
     * Shows an item's name, and its damage and critical text when given, sliding in from the
     * user's side. It stops at the centre for 2 ticks, then slides out, chaining three popups per
     * line with delays.
     */
    public static void showItemUsePopups(int side, int itemId, int damage, boolean critical) {
        TextUtil.setFont(0);
        TextUtil.setColor(0);
        short[] text = TextUtil.toChars(TextUtil.toText(TileMap.getNameChars(itemId)).toUpperCase());
        int lines = TextUtil.countLines(text, GameCanvas.screenWidth);
        int lineHeight = TextUtil.lineHeight;
        TextUtil.setFont(0);
        TextUtil.setColor(0);
        int y = GameCanvas.screenHeight - 128 - 26 - 1 + 16 + 5;
        int startX;
        int deltaX;
        if (side == 0) {
            // With a 240-wide screen the text starts at x -120 and moves 80 per tick, so after 3
            // ticks it is at the centre, 120.
            startX = -GameCanvas.screenWidth / 2;
            deltaX = GameCanvas.screenWidth / 3;
        } else {
            startX = GameCanvas.screenWidth + GameCanvas.screenWidth / 2;
            deltaX = -GameCanvas.screenWidth / 3;
        }
        // entra pela lateral, para no centro e sai pelo outro lado
        int delay = 0;
        // The second popup starts when the first expires and the third after the second.
        addPopup(text, 0, 0, startX, y, deltaX, 0, 3, delay, 0);
        delay += 3;
        addPopup(text, 0, 0, GameCanvas.screenWidth / 2, y, 0, 0, 2, delay, 0);
        delay += 3;
        addPopup(text, 0, 0, GameCanvas.screenWidth / 2, y, deltaX, 0, 2, delay, 0);
        // Each later line starts below the name's wrapped lines.
        int lineY = y + lines * lineHeight;
        if (damage > 0) {
            int damageDelay = 0;
            String suffix = TextUtil.toText(TextUtil.getTextShorts(46));
            short[] damageText = TextUtil.toChars(new StringBuffer().append(damage).append(suffix).toString());
            addPopup(damageText, 0, 0, startX, lineY, deltaX, 0, 3, damageDelay, 0);
            damageDelay += 3;
            addPopup(damageText, 0, 0, GameCanvas.screenWidth / 2, lineY, 0, 0, 2, damageDelay, 0);
            damageDelay += 3;
            addPopup(damageText, 0, 0, GameCanvas.screenWidth / 2, lineY, deltaX, 0, 2, damageDelay, 0);
            lineY += TextUtil.lineHeight;
        }
        if (critical) {
            int critDelay = 0;
            short[] critText = TextUtil.getTextShorts(47);
            addPopup(critText, 0, 0, startX, lineY, deltaX, 0, 3, critDelay, 0);
            critDelay += 3;
            addPopup(critText, 0, 0, GameCanvas.screenWidth / 2, lineY, 0, 0, 2, critDelay, 0);
            critDelay += 3;
            addPopup(critText, 0, 0, GameCanvas.screenWidth / 2, lineY, deltaX, 0, 2, critDelay, 0);
            GameCanvas.refreshView();
        }
    }

    /**
     * Shows the spell's upper-cased name with the same slide-in, hold and slide-out as
     * showItemUsePopups, starting 3 pixels into the backdrop area of drawTopBanner.
     */
    public static void showStatusCaption(int side, int spellId) {
        TextUtil.setFont(0);
        TextUtil.setColor(0);
        int y = GameCanvas.screenHeight - 128 - 26 - 1 + 32 + 5 + 19 - 16;
        int startX;
        int deltaX;
        if (side == 0) {
            startX = -GameCanvas.screenWidth / 2;
            deltaX = GameCanvas.screenWidth / 3;
        } else {
            startX = GameCanvas.screenWidth + GameCanvas.screenWidth / 2;
            deltaX = -GameCanvas.screenWidth / 3;
        }
        int delay = 0;
        short[] text = TextUtil.toChars(TextUtil.toText(TextUtil.getTextShorts(3904 + spellId)).toUpperCase());
        addPopup(text, 0, 0, startX, y, deltaX, 0, 3, delay, 0);
        delay += 3;
        addPopup(text, 0, 0, GameCanvas.screenWidth / 2, y, 0, 0, 2, delay, 0);
        delay += 3;
        addPopup(text, 0, 0, GameCanvas.screenWidth / 2, y, deltaX, 0, 2, delay, 0);
    }

    // Retorna true se alguma acao ficou disponivel desde a ultima chamada
    public static boolean updateAvailableActions() {
        // The previous mask is kept so the result can report bits that were not set before.
        byte previous = availableActions;
        int bit;
        for (bit = 0; bit < SPELL_SLOTS; bit++) {
            if (ItemEffects.canCast(0, spellSlots[0][bit])) {
                availableActions |= 1 << bit;
            } else {
                availableActions &= ~(1 << bit);
            }
        }
        // bit is 5 after the spell loop, so slot 3's item uses bit 5 and slot 2's item bit 6.
        if (TileMap.canUse(0, equippedItems[0][3])) {
            availableActions |= 1 << bit;
        } else {
            availableActions &= ~(1 << bit);
        }
        bit++;
        if (TileMap.canUse(0, equippedItems[0][2])) {
            availableActions |= 1 << bit;
        } else {
            availableActions &= ~(1 << bit);
        }
        // Only bits that went from 0 to 1 count: from 0b0000001 to 0b0000011 gives true, and
        // losing a bit gives false.
        return (~previous & availableActions) != 0;
    }

    /**
     * The player's name from the save, converted for drawing.
     */
    public static void loadPlayerName() {
        nameTexts[0] = TextUtil.toChars(GameState.names[GameState.currentSlot]);
    }

    /**
     * The monster's name is text 1384 + monsterId.
     */
    public static void loadOpponentName() {
        nameTexts[1] = TextUtil.toChars(TextUtil.getString(1384 + monsterId));
    }

    /**
     * Bash panel, drawn only when bit 0 is set: the counter as hitPoints / max, turns left and
     * icon 34.
     */
    public static void drawHitPointsPanel(Graphics graphics) {
        if ((dirtyFlags & 1) == 0) {
            return;
        }
        dirtyFlags &= ~1;
        beginPanel(graphics);
        drawFraction(graphics, 0, hitPoints[0], maxHitPoints[0], 5, 0 + (GameCanvas.screenHeight - 128 - 26 - 1 - 8 - 0) / 4, GameCanvas.screenWidth - 60 - 10 - 5,
                (GameCanvas.screenHeight - 128 - 26 - 1 - 8 - 0) / 4);
        paintScorePanel(graphics);
        paintPlayerIcon(graphics, 34);
    }

    /**
     * Bash AI score: value × multiplier, tripled for status tiles, plus 100 for length 5 or more
     * or 50 for 4.
     */
    public static int scoreFavoredMatch(int match) {
        int score = actions[match][1] * actions[match][2];
        if (isStatusType(actions[match][0])) {
            score *= 3;
        }
        int length = actions[match][5] > 0 ? actions[match][5] : -actions[match][5];
        if (length >= 5) {
            score += 100;
        } else if (length >= 4) {
            score += 50;
        }
        return score;
    }

    /**
     * Treasure panel, drawn only when bit 0 is set: collected resource 0, turns left and icon 32.
     */
    public static void drawResourcePanel(Graphics graphics) {
        if ((dirtyFlags & 1) == 0) {
            return;
        }
        dirtyFlags &= ~1;
        beginPanel(graphics);
        drawNumber(graphics, 3, curStats[currentSide][0], 5, 0 + (GameCanvas.screenHeight - 128 - 26 - 1 - 8 - 0) / 4, GameCanvas.screenWidth - 60 - 10 - 5,
                (GameCanvas.screenHeight - 128 - 26 - 1 - 8 - 0) / 4);
        paintScorePanel(graphics);
        paintPlayerIcon(graphics, 32);
    }

    /**
     * Treasure AI score. Tiles 19 to 21 scale the value by their tier, and 22 and 23 square it and
     * multiply by 150 or 750.
     */
    public static int scoreTieredMatch(int match) {
        int score = actions[match][1] * actions[match][2];
        switch (actions[match][0]) {
            case 19:
                score *= 1;
                break;
            case 20:
                score *= 2;
                break;
            case 21:
                score *= 3;
                break;
            case 22:
                // `score *= score * 150` squares the score: 3 × 3 × 150 = 1350.
                score *= score * 150 * 1;
                break;
            case 23:
                score *= score * 150 * 5;
                break;
            default:
                break;
        }
        if ((actions[match][5] > 0 ? actions[match][5] : -actions[match][5]) >= 5) {
            score += 100;
        } else if ((actions[match][5] > 0 ? actions[match][5] : -actions[match][5]) >= 4) {
            score += 50;
        }
        return score;
    }

    // Coloca pecas do tipo 23 em celulas aleatorias que nao sejam 18, 22 ou 23
    public static void placeRandomTiles(int count) {
        // Places count tiles of 23 on random cells at or above the blocked lines (y from
        // turnsTaken / 2). The loop needs a free cell to exist in that area.
        for (int placed = 0; placed < count; placed++) {
            int column;
            int row;
            int tile;
            do {
                column = 0 + (GameCanvas.random.nextInt() & 0x7fffffff) % (rows - 1 - 0 + 1);
                // y starts at turnsTaken / 2, above the lines that board type 2 has blocked.
                row = turnsTaken / 2 + (GameCanvas.random.nextInt() & 0x7fffffff) % (cols - 1 - turnsTaken / 2 + 1);
                tile = grid[column][row];
            } while (tile == 18 || tile == 22 || tile == 23);
            setTile(column, row, 23);
        }
    }

    /**
     * Panel for board type 4, drawn only when bit 0 is set: turns left and icon 34.
     */
    public static void drawPanelFrame(Graphics graphics) {
        if ((dirtyFlags & 1) == 0) {
            return;
        }
        dirtyFlags &= ~1;
        beginPanel(graphics);
        paintScorePanel(graphics);
        paintPlayerIcon(graphics, 34);
    }

    /**
     * Width of the open bottom gap on board type 5 for each level; levels outside 1 to 5 give 0.
     */
    public static int bonusForLevel(int level) {
        int bonus = 0;
        switch (level) {
            case 1:
                bonus = 2;
                break;
            case 2:
                bonus = 4;
                break;
            case 3:
                bonus = 4;
                break;
            case 4:
                bonus = 6;
                break;
            case 5:
                bonus = 8;
                break;
            default:
                break;
        }
        return bonus;
    }

    /**
     * Build AI score: value × multiplier plus the length bonus, then ×100 for runs starting on row
     * y 0, which close bottom cells.
     */
    public static int scoreMatchWeighted(int match) {
        int score = actions[match][1] * actions[match][2];
        int length = actions[match][5];
        if ((length > 0 ? length : -length) >= 5) {
            score += 100;
        } else if ((length > 0 ? length : -length) >= 4) {
            score += 50;
        }
        // A run of three with value 3 on y 0 scores 300.
        if (actions[match][4] == 0) {
            score *= 100;
        }
        return score;
    }

    /**
     * Draws the five resources as current/max, one column of 5 in landscape or a 3-by-2 grid in
     * portrait.
     */
    public static void drawResourceList(Graphics graphics) {
        int left = 5;
        int top = 10;
        int width = GameCanvas.screenWidth - 60 - 10 - 5;
        int height = (GameCanvas.screenHeight - 128 - 26 - 1 - 8 - 20) / 2;
        left += 5;
        width -= 10;
        height -= 10;
        TextUtil.setFont(1);
        TextUtil.setColor(0);
        int gridRows;
        int gridColumns;
        // In landscape cells are tall and narrow; in portrait the five cells wrap over two rows.
        if (GameCanvas.screenHeight < GameCanvas.screenWidth) {
            gridRows = 5;
            gridColumns = 1;
        } else {
            gridRows = 2;
            gridColumns = 3;
        }
        int cellWidth = width / gridColumns;
        int cellHeight = height / gridRows;
        for (int index = 0; index < 5; index++) {
            int gridRow = index / gridColumns;
            int x = left + index % gridColumns * cellWidth;
            int y = top + gridRow * cellHeight;
            int frame = resourceIconFrame(index);
            GameCanvas.sprites[24].drawFrame(graphics, frame, x, y, 0);
            int textX = x + (GameCanvas.sprites[24].frameWidth(frame) + 1);
            TextUtil.drawText(graphics, TextUtil.toChars(new StringBuffer().append(curStats[0][index]).append("/").append(maxStats[0][index]).toString()), textX + 2,
                    y + cellHeight / 2, 6);
        }
    }

    /**
     * Hit-point line under the resource list: icon 88 left of centre and the fraction centred in
     * the right half.
     */
    public static void drawHitPointsLine(Graphics graphics) {
        TextUtil.setFont(0);
        TextUtil.setColor(0);
        int left = 5;
        int top = 10 + (GameCanvas.screenHeight - 128 - 26 - 1 - 8 - 20) / 2;
        int width = GameCanvas.screenWidth - 60 - 10 - 5;
        int height = (GameCanvas.screenHeight - 128 - 26 - 1 - 8 - 20) / 2 / 2;
        int halfWidth = width / 2;
        int centerX = left + halfWidth;
        GameCanvas.sprites[24].drawFrame(graphics, 88, centerX - 23, top, 0);
        TextUtil.drawText(graphics, TextUtil.toChars(new StringBuffer().append(hitPoints[0]).append(" / ").append(maxHitPoints[0]).toString()), centerX + halfWidth / 2,
                top + height / 2, 3);
    }

    /**
     * Frame of each resource's icon in sprite 24.
     */
    public static int resourceIconFrame(int resource) {
        switch (resource) {
            case 0:
                return 82;
            case 1:
                return 84;
            case 2:
                return 85;
            case 3:
                return 86;
            case 4:
                return 87;
            default:
                return 0;
        }
    }

    /**
     * Disarm panel, drawn only when bit 0 is set: resources, hit points, turns left and icon 30.
     */
    public static void drawStatusPanel(Graphics graphics) {
        if ((dirtyFlags & 1) == 0) {
            return;
        }
        dirtyFlags &= ~1;
        beginPanel(graphics);
        drawResourceList(graphics);
        drawHitPointsLine(graphics);
        TextUtil.setFont(0);
        TextUtil.setColor(0);
        drawFraction(graphics, 2, turnLimit - turnsTaken + 1, turnLimit, 5, 10 + (GameCanvas.screenHeight - 128 - 26 - 1 - 8 - 20) / 2 + (GameCanvas.screenHeight - 128 - 26 - 1 - 8 - 20) / 2 / 2,
                GameCanvas.screenWidth - 60 - 10 - 5, (GameCanvas.screenHeight - 128 - 26 - 1 - 8 - 20) / 2 / 2);
        paintPlayerIcon(graphics, 30);
    }

    /**
     * Resource drained by a disarm tile. Tiles 24 and 26 to 29 map to 0 to 4; others, such as 25,
     * map to 0.
     */
    public static int resourceIndexForTile(int tile) {
        int index = 0;
        switch (tile) {
            case 24:
                index = 0;
                break;
            case 26:
                index = 1;
                break;
            case 27:
                index = 2;
                break;
            case 28:
                index = 3;
                break;
            case 29:
                index = 4;
                break;
            default:
                break;
        }
        return index;
    }

    /**
     * Disarm AI score: status tiles multiply the value by -100, so a run of three 30s scores -300
     * unless a length bonus offsets it.
     */
    public static int scoreAvoidedMatch(int match) {
        int score = actions[match][1] * actions[match][2];
        if (isStatusType(actions[match][0])) {
            score *= -100;
        }
        if ((actions[match][5] > 0 ? actions[match][5] : -actions[match][5]) >= 5) {
            score += 100;
        } else if ((actions[match][5] > 0 ? actions[match][5] : -actions[match][5]) >= 4) {
            score += 50;
        }
        return score;
    }

    /**
     * Marks every counted cell of board type 6 with frame 89, in place.
     */
    public static void drawMarkedCells(Graphics graphics) {
        int cellCount = rows * cols;
        for (int cell = 0; cell < cellCount; cell++) {
            if (visited[cell]) {
                int column = cell / cols;
                int row = cell % cols;
                drawTile(graphics, getBoardSpriteId(), 89, column, row, false);
            }
        }
    }

    /**
     * Board type 6 panel: cells counted so far (max - current) out of max, turns left and icon 36.
     */
    public static void drawDamagePanel(Graphics graphics) {
        if ((dirtyFlags & 1) == 0) {
            return;
        }
        dirtyFlags &= ~1;
        beginPanel(graphics);
        int current = hitPoints[0];
        int max = maxHitPoints[0];
        drawFraction(graphics, 4, max - current, max, 5, 0 + (GameCanvas.screenHeight - 128 - 26 - 1 - 8 - 0) / 4, GameCanvas.screenWidth - 60 - 10 - 5,
                (GameCanvas.screenHeight - 128 - 26 - 1 - 8 - 0) / 4);
        paintScorePanel(graphics);
        paintPlayerIcon(graphics, 36);
    }

    /**
     * Cells to count on board type 6: 40 at level 1.
     */
    public static int thresholdForLevel(int level) {
        return 35 + 5 * level;
    }

    /**
     * Plain score: value × multiplier plus the length bonus.
     */
    public static int baseMatchScore(int match) {
        int score = actions[match][1] * actions[match][2];
        if ((actions[match][5] > 0 ? actions[match][5] : -actions[match][5]) >= 5) {
            score += 100;
        } else if ((actions[match][5] > 0 ? actions[match][5] : -actions[match][5]) >= 4) {
            score += 50;
        }
        return score;
    }

    /**
     * Draws each lock slot's gem frame; frame 0 is used for tiles without a listed frame.
     */
    public static void drawTargetGems(Graphics graphics) {
        for (int slot = 0; slot < maxHitPoints[0]; slot++) {
            int gem = targetGems[slot];
            int column = slotColumn(slot);
            // An open slot (positive) is drawn at its slot cell; a solved one (negative) sits on
            // the bottom row in place of the blocked tile, which paintTiles skips.
            int row = gem > 0 ? slotRow(slot, maxHitPoints[0]) : 0;
            int frame = 0;
            switch (gem > 0 ? gem : -gem) {
                case 31:
                    frame = 96;
                    break;
                case 32:
                    frame = 99;
                    break;
                case 33:
                    frame = 98;
                    break;
                case 34:
                    frame = 97;
                    break;
                default:
                    break;
            }
            drawTile(graphics, getBoardSpriteId(), frame, column, row, false);
        }
    }

    /**
     * Build panel, drawn only when bit 0 is set: turns left and icon 34.
     */
    public static void drawEmptyPanel(Graphics graphics) {
        if ((dirtyFlags & 1) == 0) {
            return;
        }
        dirtyFlags &= ~1;
        beginPanel(graphics);
        paintScorePanel(graphics);
        paintPlayerIcon(graphics, 34);
    }

    /**
     * x of each lock slot: pairs alternate outward from the centre of an 8-wide board, 2 and 5,
     * then 1 and 6, then 0 and 7.
     */
    public static int slotColumn(int slot) {
        int column = 0;
        switch (slot) {
            case 0:
                column = 2;
                break;
            case 1:
                column = 5;
                break;
            case 2:
                column = 1;
                break;
            case 3:
                column = 6;
                break;
            case 4:
                column = 0;
                break;
            case 5:
                column = 7;
                break;
            default:
                break;
        }
        return column;
    }

    /**
     * y of each lock slot. The first pair sits at y 2 and the last at y 6; the middle pair sits at
     * y 4 when more than three slots exist, otherwise at y 5.
     */
    public static int slotRow(int slot, int slotCount) {
        int row = 0;
        switch (slot) {
            case 0:
            case 1:
                row = 2;
                break;
            case 2:
            case 3:
                if (slotCount > 3) {
                    row = 4;
                    break;
                }
                row = 5;
                break;
            case 4:
            case 5:
                row = 6;
                break;
            default:
                break;
        }
        return row;
    }

    /**
     * Same as the full version with persistent false.
     */
    public static int addEffect(int player, int type, int turns, short[] label) {
        return addEffect(player, type, turns, label, false);
    }

    public static int addEffect(int player, int type, int turns, short[] label, boolean persistent) {
        // o efeito 14 impede os efeitos 5 e 34
        for (int slot = 0; slot < MAX_EFFECT_SLOTS; slot++) {
            switch (effectCodes[player][slot]) {
                case 14:
                    if (type != 5 && type != 34) {
                        break;
                    }
                    return -1;
                default:
                    break;
            }
        }
        // A slot with the same type and an equal label is an existing copy of this effect.
        // arraysEqual needs both labels to be non-null.
        int slot = 0;
        while (slot < MAX_EFFECT_SLOTS) {
            if (effectCodes[player][slot] != type || !arraysEqual(effectLabels[player][slot], label)) {
                slot++;
                continue;
            }
            // A timed, non-persistent copy does not replace an existing one that lasts as long or
            // longer: 3 turns left and a new 2 gives -1, while 4 replaces it.
            if (turns != 0 && !persistent && turns <= effectTurns[player][slot]) {
                return -1;
            }
            // The old copy is removed without the sound, then the new one takes the first free
            // slot.
            clearEffect(player, slot, false);
            break;
        }
        // The new effect goes into the first free slot, which may come before the cleared one.
        for (int free = 0; free < MAX_EFFECT_SLOTS; free++) {
            if (effectCodes[player][free] == 0) {
                effectCodes[player][free] = type;
                effectTurns[player][free] = turns;
                effectPersistent[player][free] = persistent;
                effectLabels[player][free] = label;
                // The sound plays only when GameCanvas.gameState is 70, the screen that initRound
                // switches to.
                if (GameCanvas.gameState == 70) {
                    TextUtil.playSound(4, 0);
                }
                return free;
            }
        }
        return -1;
    }

    /**
     * Removes an effect with the removal sound.
     */
    public static void removeEffect(int player, int slot) {
        clearEffect(player, slot, true);
    }

    /**
     * Empties a slot and its attribute record. notify plays the removal sound.
     */
    public static void clearEffect(int player, int slot, boolean notify) {
        int type = effectCodes[player][slot];
        effectCodes[player][slot] = 0;
        effectTurns[player][slot] = 0;
        effectPersistent[player][slot] = false;
        effectLabels[player][slot] = null;
        removeEffectAttribute(player, slot);
        if (notify) {
            TextUtil.playSound(7, 0);
        }
    }

    /**
     * Removes every copy of the given type.
     */
    public static void removeEffectsOfType(int player, int type) {
        for (int slot = 0; slot < MAX_EFFECT_SLOTS; slot++) {
            if (effectCodes[player][slot] == type) {
                removeEffect(player, slot);
            }
        }
    }

    /**
     * Removes every non-persistent effect of the side.
     */
    public static void removeTemporaryEffects(int player) {
        for (int slot = 0; slot < MAX_EFFECT_SLOTS; slot++) {
            if (effectCodes[player][slot] != 0 && !effectPersistent[player][slot]) {
                removeEffect(player, slot);
            }
        }
    }

    /**
     * Counts down timed effects and removes those reaching 0. Effects added with 0 turns never
     * count down.
     */
    public static void tickEffects(int player) {
        for (int slot = 0; slot < MAX_EFFECT_SLOTS; slot++) {
            if (effectTurns[player][slot] > 0) {
                effectTurns[player][slot]--;
                if (effectTurns[player][slot] == 0) {
                    removeEffect(player, slot);
                }
            }
        }
    }

    /**
     * Adds flat bonuses to runs of three or more: agility for tile 8, the gem bonus for basic gems
     * and skull damage for 9 and 10. All of the actor's effects then act on the run.
     */
    public static void applyMatchBonuses(int match) {
        // Single cells queued by tile 10 get no flat bonus, but the effects still apply to them.
        if ((actions[match][5] > 0 ? actions[match][5] : -actions[match][5]) > 2) {
            int type = actions[match][0];
            int bonus = 0;
            if (type != 9 && type != 10) {
                if (type == 8) {
                    bonus = GameState.getAgilityBonus(currentSide);
                } else if (isBasicType(type)) {
                    bonus = typeBonuses[currentSide][type];
                }
            } else {
                bonus = getSkullDamage(currentSide);
            }
            actions[match][1] += bonus;
        }
        // Every active effect of the actor runs through applyEffectCode, which changes only types
        // 1, 2, 9, 17, 18 and 32.
        for (int slot = 0; slot < MAX_EFFECT_SLOTS; slot++) {
            if (effectCodes[currentSide][slot] != 0) {
                applyEffectCode(slot, currentSide, match);
            }
        }
    }

    /**
     * Only effect types 1 and 2 on the target react to the actor's runs.
     */
    public static void applyOpponentReactions(int match) {
        for (int slot = 0; slot < MAX_EFFECT_SLOTS; slot++) {
            int type = effectCodes[currentTarget][slot];
            if (type != 0) {
                switch (type) {
                    case 1:
                    case 2:
                        applyEffectCode(slot, currentTarget, match);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Damage to a side: deferred damage is queued for processBattle, while immediate damage is
     * absorbed, applied, clamped at 0, shown, and may trigger a revive.
     */
    public static void addDamage(int player, int amount, boolean immediate) {
        if (!immediate) {
            pendingDamage[player] += amount;
        } else {
            // drainAmount may pay some of the damage from resources or cancel it entirely.
            int absorbed = drainAmount(player, amount);
            int taken = amount - absorbed;
            hitPoints[player] -= taken;
            if (player == 0 && taken > 0)
                GameCanvas.perfectBattle = false;
            hitPoints[player] = 0 >= hitPoints[player] ? 0 : hitPoints[player];
            showBattleText(player, amount, 0, absorbed, taken);
            if (hitPoints[player] <= 0) {
                tryRevive(player);
            }
        }
    }

    /**
     * Heals up to the maximum and shows only the amount healed: at 45 of 50, healing 10 shows +5.
     */
    public static void heal(int player, int amount) {
        int healed = amount;
        hitPoints[player] += amount;
        if (hitPoints[player] > maxHitPoints[player]) {
            healed = amount - (hitPoints[player] - maxHitPoints[player]);
            hitPoints[player] = maxHitPoints[player];
        }
        showValueGain(player, healed);
    }

    /**
     * Skull damage: base attack, raised by effect 8 (percent plus flat) and effect 31, clamped at
     * 0. Base 10 with effect 8 at 50 percent plus 2 gives 17.
     */
    public static int getSkullDamage(int player) {
        int power = baseAttack[player];
        for (int slot = 0; slot < MAX_EFFECT_SLOTS; slot++) {
            int type = effectCodes[player][slot];
            if (type == 8) {
                int percent = getEffectAttribute(player, slot, 0);
                int flat = getEffectAttribute(player, slot, 1);
                power += power * percent / 100 + flat;
            } else if (type == 31) {
                int amount = getEffectAttribute(player, slot, 0);
                // Effect 31 adds 2 × amount / 10, where amount grows by one each turn in
                // processTurnEffects; at 5 it adds 1.
                power = power + power * 0 / 100 + 2 * amount / 10;
            }
        }
        return 0 >= power ? 0 : power;
    }

    /**
     * Block roll: on a block, at least 1 and up to (damage + 1) × dodge / 100 of the queued damage
     * is removed, and effect 13 reacts to the blocked amount.
     */
    public static void rollBlock(int player) {
        if (pendingDamage[player] == 0) {
            return;
        }
        int damage = pendingDamage[player];
        int remaining = pendingDamage[player];
        if (0 + (GameCanvas.random.nextInt() & 0x7fffffff) % 100 < blockChance(player)) {
            // Damage 9 with dodge 50 blocks (10 × 50) / 100 = 5, leaving 4.
            int blocked = 1 >= (damage + 1) * getDodgeChance(player) / 100 ? 1 : (damage + 1) * getDodgeChance(player) / 100;
            remaining = damage - blocked;
            TextUtil.playSound(7, 0);
            // Effect 13 turns the blocked amount into immediate damage to a side taken from its
            // attributes.
            for (int slot = 0; slot < MAX_EFFECT_SLOTS; slot++) {
                switch (effectCodes[player][slot]) {
                    case 13:
                        updateScriptDamage(blocked, getEffectAttribute(player, slot, 0), getEffectAttribute(player, slot, 1), getEffectAttribute(player, slot, 2));
                        break;
                    default:
                        break;
                }
            }
        }
        pendingDamage[player] = remaining;
    }

    /**
     * Applies a side's damage after the block: absorption first, then reflection to the other
     * side, hit-point loss, texts, a revive check and on-hit effects. total is the raw damage and
     * amount what is left after the block.
     */
    public static void resolveDamage(int player, int total, int amount) {
        if (pendingDamage[player] == 0) {
            return;
        }
        // The difference between raw and post-block damage is reported as blocked.
        int blocked = total - amount;
        int absorbed = drainAmount(player, amount);
        if (absorbed > amount) {
            absorbed = amount;
        }
        int taken = amount - absorbed;
        // Reflection is the sum of computeNoBonus over the side's effects, capped at the damage
        // taken.
        int reflected = 0;
        for (int slot = 0; slot < MAX_EFFECT_SLOTS; slot++) {
            int type = effectCodes[player][slot];
            if (type != 0) {
                reflected += computeNoBonus(type, player, taken);
            }
        }
        if (reflected > 0) {
            if (reflected > taken) {
                reflected = taken;
            }
            // Reflected damage hits the other side at once.
            addDamage(flipBit(player), reflected, true);
        }
        hitPoints[player] = 0 >= hitPoints[player] - taken ? 0 : hitPoints[player] - taken;
        if (player == 0 && taken > 0)
            GameCanvas.perfectBattle = false;
        pendingDamage[player] = 0;
        showBattleText(player, total, blocked, absorbed, taken);
        if (hitPoints[player] <= 0) {
            tryRevive(player);
        }
        // On-hit effects run only when the side survived, including a survival by revive.
        if (hitPoints[player] > 0) {
            applyOnHitEffects(player, amount);
        }
    }

    /**
     * Block chance after effects, never below 0.
     */
    public static int blockChance(int player) {
        int chance = effectiveStat(player, baseBlockChance[player]);
        return 0 >= chance ? 0 : chance;
    }

    /**
     * Adds to a resource and clamps it between 0 and the side's maximum.
     */
    public static void adjustResource(int player, int resource, int amount) {
        curStats[player][resource] += amount;
        if (curStats[player][resource] > maxStats[player][resource]) {
            curStats[player][resource] = maxStats[player][resource];
        } else if (curStats[player][resource] < 0) {
            curStats[player][resource] = 0;
        }
    }

    /**
     * Starts from GameState's base block chance; each effect 7 scales it with computeScaledValue,
     * using value and the effect's attributes.
     */
    public static int effectiveStat(int player, int value) {
        int stat = GameState.getBaseBlockChance(player);
        for (int slot = 0; slot < MAX_EFFECT_SLOTS; slot++) {
            switch (effectCodes[player][slot]) {
                case 7:
                    // stat + (value + stat) × attr1 / 100 + attr0: stat 10, value 10, attr1 50 and
                    // attr0 2 give 10 + 10 + 2 = 22.
                    stat = computeScaledValue(stat, value, getEffectAttribute(player, slot, 0), getEffectAttribute(player, slot, 1));
                    break;
                default:
                    break;
            }
        }
        return stat;
    }

  /**
   * Item hit on side: effect 7 is removed. Effect 15 drains half the item's damage from each
   * resource of the side named in its attribute, then is removed.
   */
  public static void applyItemHit(int side, int itemCode, int damage) {
    for(int e = 0; e < MAX_EFFECT_SLOTS; e++) {
      switch(BattleController.effectCodes[side][e]) {
        case 7:
          removeEffect(side, e);
          break;

        // Item damage 10 drains 5 from each of the five resources.
        case 15: {
          int itemDamage = GameState.getItemDamage(TileMap.selectedCell, side);

          int targetSide = getEffectAttribute(side, e, 0);

          for(int resource = 0; resource < 5; resource++) {
            adjustResource(targetSide, resource, -itemDamage * 50 / 100);
          }

          removeEffect(side, e);
          break;
        }

        default:
          break;
      }
    }
  }

  /**
   * True when the side has the effect type with the given value at that attribute index.
   */
  public static boolean hasEffectWithValue(int side, int effect, int attributeIndex, int value) {
    boolean result = false;

    for(int i = 0; i < MAX_EFFECT_SLOTS; i++) {
      if(effect == BattleController.effectCodes[side][i] && value == getEffectAttribute(side, i, attributeIndex)) {
        result = true;
        break;
      }
    }

    return result;
  }

  /**
   * True when any slot of the side holds the type.
   */
  public static boolean hasEffect(int side, int effect) {
    boolean result = false;

    for(int i = 0; i < MAX_EFFECT_SLOTS; i++) {
      if(effect == BattleController.effectCodes[side][i]) {
        result = true;
        break;
      }
    }

    return result;
  }

  /**
   * Share of damage a block stops: 50 by default, and effect 12 sets its own value (a later slot
   * wins). The result is capped at 75.
   */
  public static int getDodgeChance(int side) {
    int chance = 50;

    for(int i = 0; i < MAX_EFFECT_SLOTS; i++) {
      switch(BattleController.effectCodes[side][i]) {
        case 12:
          chance = getEffectAttribute(side, i, 0);
          break;

        default:
          break;
      }
    }

    // Capped at 75, so even skill 11's value of 75 never stops all of the damage.
    if(75 <= chance) {
      chance = 75;
    }

    return chance;
  }

  /**
   * Queues the damage texts of a hit over the side's portrait: the raw total, then the blocked
   * text, the absorbed text and the amount taken when it differs. Each lasts 10 ticks, and
   * popupDelays chains them.
   */
  public static final void showBattleText(int side, int total, int blocked, int absorbed, int taken) {
    int popupX = getPopupX(side);

    final int popupY = getPopupY();

    TextUtil.setFont(0);
    TextUtil.setColor(0);

    // Class 2 players count damage blocked and class 0 players damage absorbed, each in its own
    // stat.
    if(side == 0) {
      byte classId = GameState.classIds[GameState.currentSlot];

      if(classId == 2) {
        GameCanvas.addStat(3, 2, blocked);
      } else if(classId == 0) {
        GameCanvas.addStat(1, 2, absorbed);
      }
    }

    // Each text lasts 10 ticks; the side's delay grows by 10 per text, so they appear one after
    // another.
    final int step = 10;

    final int dirtyArea = side == 0 ? 1 : 2;

    TextUtil.setFont(0);
    TextUtil.setColor(0);

    int textWidth = TextUtil.stringWidth("" + total);

    TextUtil.setFont(0);
    TextUtil.setColor(0);

    int halfWidth = textWidth >> 1;

    int textPos = popupX;

    // The total is kept at least 5 pixels from either screen edge.
    if(textPos - halfWidth < 5) {
      textPos = 5 + halfWidth + 1;
    } else if(textPos + halfWidth > GameCanvas.screenWidth / 2 + GameCanvas.screenWidth / 2 - 5) {
      textPos = GameCanvas.screenWidth / 2 + GameCanvas.screenWidth / 2 - 5 - halfWidth - 1;
    }

    addPopup(TextUtil.toChars("" + total), 0, 0, textPos, popupY, 0, 0, step, popupDelays[side], dirtyArea);

    // The delay keeps growing across hits until resetSelection sets it back to 0 for the next
    // move.
    popupDelays[side] += step;

    if(blocked > 0) {
      textWidth = TextUtil.getStringWidth(48);
      halfWidth = textWidth >> 1;

      if(popupX - halfWidth < 5) {
        popupX = 5 + halfWidth + 1;
      } else if(popupX + halfWidth > GameCanvas.screenWidth / 2 + GameCanvas.screenWidth / 2 - 5) {
        popupX = GameCanvas.screenWidth / 2 + GameCanvas.screenWidth / 2 - 5 - halfWidth - 1;
      }

      addPopup(TextUtil.getTextShorts(48), 0, 0, popupX, popupY, 0, 0, step, popupDelays[side], dirtyArea);

      popupDelays[side] += step;
    }

    if(absorbed > 0) {
      textWidth = TextUtil.getStringWidth(49);
      halfWidth = textWidth >> 1;

      if(popupX - halfWidth < 5) {
        popupX = 5 + halfWidth + 1;
      } else if(popupX + halfWidth > GameCanvas.screenWidth / 2 + GameCanvas.screenWidth / 2 - 5) {
        popupX = GameCanvas.screenWidth / 2 + GameCanvas.screenWidth / 2 - 5 - halfWidth - 1;
      }

      addPopup(TextUtil.getTextShorts(49), 0, 0, popupX, popupY, 0, 0, step, popupDelays[side], dirtyArea);

      popupDelays[side] += step;
    }

    // The amount taken is shown only when something was blocked or absorbed.
    if(total != taken) {
      addPopup(TextUtil.toChars("" + taken), 0, 0, popupX, popupY, 0, 0, step, popupDelays[side], dirtyArea);

      popupDelays[side] += step;
    }
  }

  /**
   * Shows "+value" over the side's portrait, chained after that side's other texts; 0 shows
   * nothing.
   */
  public static final void showValueGain(int side, int value) {
    if(value == 0) {
      return;
    }

    TextUtil.setFont(0);
    TextUtil.setColor(0);

    final int popupX = getPopupX(side);
    final int popupY = getPopupY();

    final int step = 10;

    final int dirtyArea = side == 0 ? 1 : 2;

    addPopup(TextUtil.toChars("+" + value), 0, 0, popupX, popupY, 0, 0, step, popupDelays[side], dirtyArea);

    popupDelays[side] += step;
  }

  /**
   * Centred two-line revive notice for 15 ticks. In landscape it also redraws both panels.
   */
  public static final void showRevivedBanner(int side) {
    TextUtil.setFont(0);
    TextUtil.setColor(0);

    final int lifeTime = 15;

    int dirtyArea = GameCanvas.screenHeight < GameCanvas.screenWidth ? 3 : 0;

    addPopup(TextUtil.getTextShorts(50), 0, 0, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 0, -1, lifeTime, 0, dirtyArea);

    TextUtil.setFont(0);
    TextUtil.setColor(0);

    addPopup(TextUtil.getTextShorts(51), 0, 0, GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight >> 1) + (TextUtil.lineHeight << 1), 0, -1, lifeTime, 0, dirtyArea);
  }

  /**
   * Compares two text arrays by value. Both must be non-null, because a.length and b.length are
   * read.
   */
  public static boolean arraysEqual(short[] a, short[] b) {
    int count = a.length;

    if(count != b.length) {
      return false;
    }

    for(int i = 0; i < count; i++) {
      if(a[i] != b[i]) {
        return false;
      }
    }

    return true;
  }

  /**
   * Builds the match table once; later calls keep the existing table until unloadLevel drops it.
   */
  public static void initMatchTable() {
    if(BattleController.gemsMatch != null) {
      return;
    }

    BattleController.gemsMatch = new boolean[36][36];

    // Basic gems 0 to 4 match themselves and wildcards 12 to 17, but not each other.
    boolean[] row = BattleController.gemsMatch[0];
    row[17] = true;
    row[16] = true;
    row[15] = true;
    row[14] = true;
    row[13] = true;
    row[12] = true;
    row[0] = true;

    row = BattleController.gemsMatch[3];
    row[17] = true;
    row[16] = true;
    row[15] = true;
    row[14] = true;
    row[13] = true;
    row[12] = true;
    row[3] = true;

    row = BattleController.gemsMatch[2];
    row[17] = true;
    row[16] = true;
    row[15] = true;
    row[14] = true;
    row[13] = true;
    row[12] = true;
    row[2] = true;

    row = BattleController.gemsMatch[1];
    row[17] = true;
    row[16] = true;
    row[15] = true;
    row[14] = true;
    row[13] = true;
    row[12] = true;
    row[1] = true;

    row = BattleController.gemsMatch[2];
    row[17] = true;
    row[16] = true;
    row[15] = true;
    row[14] = true;
    row[13] = true;
    row[12] = true;
    row[2] = true;

    row = BattleController.gemsMatch[4];
    row[17] = true;
    row[16] = true;
    row[15] = true;
    row[14] = true;
    row[13] = true;
    row[12] = true;
    row[4] = true;

    // Tiles 5 to 8 match only themselves, so wildcards do not join them.
    BattleController.gemsMatch[5][5] = true;
    BattleController.gemsMatch[6][6] = true;
    BattleController.gemsMatch[7][7] = true;
    BattleController.gemsMatch[8][8] = true;

    // Tiles 9 and 10 match each other, so mixed runs of both are possible.
    row = BattleController.gemsMatch[9];
    row[10] = true;
    row[9] = true;

    row = BattleController.gemsMatch[10];
    row[10] = true;
    row[9] = true;

    // Each wildcard 12 to 17 matches every wildcard and basic gems 0 to 4, mirroring the gem rows
    // above.
    row = BattleController.gemsMatch[12];
    row[17] = true;
    row[16] = true;
    row[15] = true;
    row[14] = true;
    row[13] = true;
    row[12] = true;
    row[4] = true;
    row[1] = true;
    row[2] = true;
    row[3] = true;
    row[0] = true;

    row = BattleController.gemsMatch[13];
    row[17] = true;
    row[16] = true;
    row[15] = true;
    row[14] = true;
    row[13] = true;
    row[12] = true;
    row[4] = true;
    row[1] = true;
    row[2] = true;
    row[3] = true;
    row[0] = true;

    row = BattleController.gemsMatch[14];
    row[17] = true;
    row[16] = true;
    row[15] = true;
    row[14] = true;
    row[13] = true;
    row[12] = true;
    row[4] = true;
    row[1] = true;
    row[2] = true;
    row[3] = true;
    row[0] = true;

    row = BattleController.gemsMatch[15];
    row[17] = true;
    row[16] = true;
    row[15] = true;
    row[14] = true;
    row[13] = true;
    row[12] = true;
    row[4] = true;
    row[1] = true;
    row[2] = true;
    row[3] = true;
    row[0] = true;

    row = BattleController.gemsMatch[16];
    row[17] = true;
    row[16] = true;
    row[15] = true;
    row[14] = true;
    row[13] = true;
    row[12] = true;
    row[4] = true;
    row[1] = true;
    row[2] = true;
    row[3] = true;
    row[0] = true;

    row = BattleController.gemsMatch[17];
    row[17] = true;
    row[16] = true;
    row[15] = true;
    row[14] = true;
    row[13] = true;
    row[12] = true;
    row[4] = true;
    row[1] = true;
    row[2] = true;
    row[3] = true;
    row[0] = true;

    // Minigame tiles 19 to 35 match only themselves.
    BattleController.gemsMatch[19][19] = true;
    BattleController.gemsMatch[20][20] = true;
    BattleController.gemsMatch[21][21] = true;
    BattleController.gemsMatch[22][22] = true;
    BattleController.gemsMatch[23][23] = true;
    BattleController.gemsMatch[24][24] = true;
    BattleController.gemsMatch[25][25] = true;
    BattleController.gemsMatch[26][26] = true;
    BattleController.gemsMatch[27][27] = true;
    BattleController.gemsMatch[28][28] = true;
    BattleController.gemsMatch[29][29] = true;
    BattleController.gemsMatch[30][30] = true;
    BattleController.gemsMatch[31][31] = true;
    BattleController.gemsMatch[32][32] = true;
    BattleController.gemsMatch[33][33] = true;
    BattleController.gemsMatch[34][34] = true;
    BattleController.gemsMatch[35][35] = true;
  }

  /**
   * Only blocked tile 18 stops gravity and refills, and removeRandomTiles never takes it.
   */
  public static boolean isTargetless(int tile) {
    return 18 == tile;
  }

  /**
   * Empty and blocked cells cannot be pulled down by applyGravity.
   */
  public static boolean isActive(int tile) {
    switch(tile) {
      case -1:
      case 18:
        return false;
    }

    return true;
  }

  // Base action types
  public static boolean isBasicType(int tile) {
    switch(tile) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
        return true;
    }

    return false;
  }

  /**
   * Tiles 7, 9, 10 and 30 count as status tiles: damage in battles, the bash counter, and negative
   * scores for the disarm AI.
   */
  public static boolean isStatusType(int tile) {
    switch(tile) {
      case 7:
      case 9:
      case 10:
      case 30:
        return true;
    }

    return false;
  }

  /**
   * Wildcards 12 to 17 have factors 2 to 7. Other tiles return 0, which scanMatches uses to pick
   * the run's type.
   */
  public static int getMultiplier(int tile) {
    int result = 0;

    switch(tile) {
      case 12:
        result = 2;
        break;
      case 13:
        result = 3;
        break;
      case 14:
        result = 4;
        break;
      case 15:
        result = 5;
        break;
      case 16:
        result = 6;
        break;
      case 17:
        result = 7;
        break;
    }

    return result;
  }

  /**
   * Adds a skill's effects to a side, all persistent and labelled with text 88 + skill - 1, with
   * attributes in the order their effect code reads them. Skill 0 and unknown skills add nothing.
   */
  public static void applySkillEffect(int side, int skill) {
    if(skill == 0) {
      // No action
      return;
    }

    switch(skill) {
      case 1: {
        BattleController.extraTurns[side] = -9999;
        break;
      }
      // Skill 2 adds effect 2 with (1, 0, mask 1), healing the owner on runs of gem 0, and effect
      // 1 with (1, 0, mask 4), which triggers on gem 2.
      case 2: {
        int slot = addEffect(side, 2, 0, TextUtil.getTextShorts(88 + skill - 1), true);

        addEffectAttribute(side, slot, 1);
        addEffectAttribute(side, slot, 0);
        addEffectAttribute(side, slot, 1);

        slot = addEffect(side, 1, 0, TextUtil.getTextShorts(88 + skill - 1), true);

        addEffectAttribute(side, slot, 1);
        addEffectAttribute(side, slot, 0);
        addEffectAttribute(side, slot, 4);

        break;
      }
      case 3: {
        int slot = addEffect(side, 1, 0, TextUtil.getTextShorts(88 + skill - 1), true);

        addEffectAttribute(side, slot, 1);
        addEffectAttribute(side, slot, 0);
        addEffectAttribute(side, slot, 1);

        break;
      }
      // Skill 4: revive with a 25 percent chance, restoring 10 hit points.
      case 4: {
        int slot = addEffect(side, EFFECT_REVIVE, 0, TextUtil.getTextShorts(88 + skill - 1), true);

        addEffectAttribute(side, slot, 25);
        addEffectAttribute(side, slot, 10);

        break;
      }
      case 5: {
        int slot = addEffect(side, 3, 0, TextUtil.getTextShorts(88 + skill - 1), true);

        addEffectAttribute(side, slot, 5);
        addEffectAttribute(side, slot, 0);
        addEffectAttribute(side, slot, 100);

        break;
      }
      case 6: {
        int slot = addEffect(side, 31, 0, TextUtil.getTextShorts(88 + skill - 1), true);

        addEffectAttribute(side, slot, 0);

        break;
      }
      case 7: {
        addEffect(side, 29, 0, TextUtil.getTextShorts(88 + skill - 1), true);
        break;
      }
      case 8: {
        int slot = addEffect(side, 2, 0, TextUtil.getTextShorts(88 + skill - 1), true);

        addEffectAttribute(side, slot, 1);
        addEffectAttribute(side, slot, 0);
        addEffectAttribute(side, slot, 4);

        slot = addEffect(side, 1, 0, TextUtil.getTextShorts(88 + skill - 1), true);

        addEffectAttribute(side, slot, 1);
        addEffectAttribute(side, slot, 0);
        addEffectAttribute(side, slot, 1);

        break;
      }
      // Skill 9: effect 27 adds -3 to extraTurns each turn, and effect 28 adds 3 to all five
      // resources (mask 31) each turn.
      case 9: {
        int slot = addEffect(side, 27, 0, TextUtil.getTextShorts(88 + skill - 1), true);

        addEffectAttribute(side, slot, 97 - 100);

        slot = addEffect(side, 28, 0, TextUtil.getTextShorts(88 + skill - 1), true);

        addEffectAttribute(side, slot, 31);
        addEffectAttribute(side, slot, 3);

        break;
      }
      case 10: {
        int slot = addEffect(side, 30, 0, TextUtil.getTextShorts(88 + skill - 1), true);

        addEffectAttribute(side, slot, 1);
        addEffectAttribute(side, slot, 0);

        break;
      }
      // Skill 11 sets the dodge share to 75, the most getDodgeChance allows.
      case 11: {
        int slot = addEffect(side, 12, 0, TextUtil.getTextShorts(88 + skill - 1), true);

        addEffectAttribute(side, slot, 75);
        break;
      }
      // Skill 12: effect 3 with (1, 0, 100), which heals 1 × max hit points + 1 at every turn
      // start where the roll passes.
      case 12: {
        int slot = addEffect(side, 3, 0, TextUtil.getTextShorts(88 + skill - 1), true);

        addEffectAttribute(side, slot, 1);
        addEffectAttribute(side, slot, 0);
        addEffectAttribute(side, slot, 100);

        break;
      }
      // Skill 13 adds two effect 32 heals: 1 per value on tile 9 runs (bit 6) and 5 per value on
      // tile 10 runs (bit 7).
      case 13: {
        int slot = addEffect(side, 32, 0, TextUtil.getTextShorts(88 + skill - 1), true);

        addEffectAttribute(side, slot, 1);
        addEffectAttribute(side, slot, 0);
        addEffectAttribute(side, slot, 1 << 6);

        slot = addEffect(side, 32, 0, TextUtil.getTextShorts(88 + skill - 1), true);

        addEffectAttribute(side, slot, 5);
        addEffectAttribute(side, slot, 0);
        addEffectAttribute(side, slot, 1 << 7);

        break;
      }
      // Skill 14 lasts 1 turn, so the first tickEffects removes it.
      case 14: {
        addEffect(side, 33, 1, TextUtil.getTextShorts(88 + skill - 1), true);
        break;
      }
    }
  }

  /**
   * Runs one effect on a match. Types 1, 2 and 32 read (multiplier, base, mask); 9 scales the
   * run's value, and 17 and 18 end on a status run.
   */
  public static void applyEffectCode(int slot, int side, int match) {
    int actionType = actions[match][0];

    int actionValue = actions[match][1];

    switch(effectCodes[side][slot]) {
      // Effect 1 queues damage on the effect's owner when the run's tile is in the mask;
      // applyOpponentReactions calls it for the target.
      case 1: {
        int multi = getEffectAttribute(side, slot, 0);
        int base = getEffectAttribute(side, slot, 1);

        int mask = getEffectAttribute(side, slot, 2);

        int bit = cellFlagFor(actionType);

        if((bit & mask) != 0) {
          addDamage(side, actionValue * multi + base, false);
        }

        break;
      }

      // Effect 2 heals its owner by value × multiplier + base when the tile is in the mask.
      case 2: {
        int multi = getEffectAttribute(side, slot, 0);
        int base = getEffectAttribute(side, slot, 1);

        int mask = getEffectAttribute(side, slot, 2);

        int bit = cellFlagFor(actionType);

        if((bit & mask) != 0) {
          heal(side, actionValue * multi + base);
        }

        break;
      }

      // Effect 9 scales basic runs by multi / 100 and adds base; a mask of 63 also covers tile 8.
      // A value of 6 with 150 and 1 becomes 10.
      case 9: {
        int multi = getEffectAttribute(side, slot, 0);
        int base = getEffectAttribute(side, slot, 1);

        int mask = getEffectAttribute(side, slot, 2);
        int initialValue = actions[match][1];

        if((mask == -1 || (mask & cellFlagFor(actionType)) != 0) && isBasicType(actionType)) {
          actions[match][1] = actions[match][1] * multi / 100 + base;
        } else if(mask == 63 && (isBasicType(actionType) || actionType == 8)) {
          actions[match][1] = actions[match][1] * multi / 100 + base;
        }

        // A positive value never drops below 1, so scaling cannot cancel a run.
        if(initialValue > 0 && actions[match][1] < 1) {
          actions[match][1] = 1;
        }

        break;
      }

      // Effects 17 and 18 end as soon as the side matches a status tile.
      case 17:
      case 18:
        if(isStatusType(actionType)) {
          removeEffect(side, slot);
        }

        break;

      case 32: {
        int multi = getEffectAttribute(side, slot, 0);
        int base = getEffectAttribute(side, slot, 1);

        int mask = getEffectAttribute(side, slot, 2);

        int bit = cellFlagFor(actionType);

        if((bit & mask) != 0) {
          heal(side, actionValue * multi + base);
        }

        break;
      }

      default:
        break;
    }

  }

  /**
   * Runs a side's per-turn effects at the start of its turn: healing, damage, lost turns, drains,
   * counters and boosts.
   */
  public static void processTurnEffects(int side) {
    for(int e = 0; e < MAX_EFFECT_SLOTS; e++) {
      switch(effectCodes[side][e]) {

        // Effect 3 heals only when no effect 4 or 18 is present, and only when a 0 to 99 roll is
        // at most its threshold.
        case 3: {
          boolean flag = true;

          for(int j = 0; j < MAX_EFFECT_SLOTS && flag; j++) {
            switch(effectCodes[side][j]) {
              case 4:
                flag = false;
                break;

              case 18:
                flag = false;
                break;

              default:
                break;
            }
          }

          if(flag) {
            int off = getEffectAttribute(side, e, 0);
            int multi = getEffectAttribute(side, e, 1);
            int threshold = getEffectAttribute(side, e, 2);

            if((GameCanvas.random.nextInt() & 0x7fffffff) % 100 <= threshold) {
              heal(side, multi * maxHitPoints[side] + off);
            }
          }

          break;
        }

        // Effects 4 and 18 deal immediate damage of max hit points × percent / 100 + flat: max 80
        // at 10 percent plus 2 gives 10.
        case 4:
        case 18: {
          final int off = getEffectAttribute(side, e, 0);

          final int multi = getEffectAttribute(side, e, 1);

          addDamage(side, maxHitPoints[side] * multi / 100 + off, true);

          break;
        }

        // Effect 5 makes updateTurn skip this side's move.
        case 5:
          BattleController.loseTurn = true;

          break;

        // Effect 10 drains its resource each turn and ends once the resource is 0.
        case 10: {
          int drain = getEffectAttribute(side, e, 4);

          if(drain > 0) {
            int resource = getEffectAttribute(side, e, 1);

            adjustResource(side, resource, -drain);

            if(curStats[side][resource] == 0) {
              removeEffect(side, e);
            }
          }

          break;
        }

        // Effect 22 stores the counts of tiles 9 and 10, which applyStartEffects later adds into
        // damage.
        case 22: {
          setEffectAttribute(side, e, 0, countTiles(9));

          setEffectAttribute(side, e, 1, countTiles(10));
          break;
        }

        // Effect 23 draws a fresh 1 to 100 each turn, which attackBonus adds.
        case 23: {
          int value = (GameCanvas.random.nextInt() & 0x7fffffff) % 100 + 1;

          setEffectAttribute(side, e, 0, value);

          break;
        }

        // Effect 27 changes extraTurns by its value each turn; skill 9 uses -3.
        case 27:
          extraTurns[side] += getEffectAttribute(side, e, 0);

          break;

        // Effect 28 changes each resource whose bit is in the mask, and ammo for bit 5.
        case 28: {
          int mask = getEffectAttribute(side, e, 0), modifier = getEffectAttribute(side, e, 1);

          for(int resource = 0; resource < 5; resource++) {
            int bit = cellFlagFor(resource);

            if((bit & mask) != 0) {
              adjustResource(side, resource, modifier);
            }
          }

          if((0x20 & mask) != 0) {
            ammo[side] += modifier;
          }

          break;
        }

        // Effect 30 queues damage on the other side of max hit points × multiplier + offset.
        case 30: {
          final int off = getEffectAttribute(side, e, 0);

          final int mult = getEffectAttribute(side, e, 1);

          final int damage = maxHitPoints[flipBit(side)] * mult + off;

          addDamage(flipBit(side), damage, false);

          break;
        }

        // Effect 31 counts its own turns, raising getSkullDamage over time.
        case 31: {
          int turns = getEffectAttribute(side, e, 0);
          turns++;

          setEffectAttribute(side, e, 0, turns);

          break;
        }

        // Effect 33 places a tile from spawn slot 1 with a 25 percent chance each turn.
        case 33:
          if((GameCanvas.random.nextInt() & 0x7fffffff) % 100 < 25) {
            applyRandomBoost();
          }

          break;

        default:
          break;
      }
    }
  }

  /**
   * Places a tile from spawn slot 1 on a random cell that is not blocked; if the roll lands on a
   * blocked cell, nothing happens.
   */
  public static void applyRandomBoost() {
    int i = (GameCanvas.random.nextInt() & 0x7fffffff) % rows;
    int j = (GameCanvas.random.nextInt() & 0x7fffffff) % cols;

    if(grid[i][j] != 18) {
      setTile(i, j, pickWeightedGem(1));
    }
  }

  /**
   * Does nothing; updateTurn calls it for each active effect of the acting side.
   */
  public static void skipEffect(int effectCode, int side) {
  }

  /**
   * Effect 13: immediate damage of multiplier × blocked + base to the side given in its
   * attributes.
   */
  public static void updateScriptDamage(int blocked, int mult, int base, int target) {
    addDamage(target, mult * blocked + base, true);

    return;
  }

  /**
   * Effect 19 adds its stored effect type, with its stored turns, to its stored target side, using
   * its own label.
   */
  public static void applyOnHitEffects(int side, int damage) {
    for(int e = 0; e < MAX_EFFECT_SLOTS; e++) {
      switch(effectCodes[side][e]) {
        case 19: {
          final int effectType = getEffectAttribute(side, e, 0);

          final int targetSide = getEffectAttribute(side, e, 1);

          final int turns = getEffectAttribute(side, e, 2);

          addEffect(targetSide, effectType, turns, effectLabels[side][e]);
          break;
        }
        default:
          break;
      }

    }

    return;
  }

  /**
   * Reflection per effect; it always returns 0.
   */
  public static int computeNoBonus(int value, int x, int value2) {
    return 0;
  }

  /**
   * Attack gained from effects 6 and 34 (percent plus flat) and 23 (random), returned on top of
   * the weapon bonus. Base 10 with 50 percent and 0 flat gives the weapon bonus plus 5.
   */
  public static int attackBonus(int side, int base) {
    int start = base;
    for(int e = 0; e < MAX_EFFECT_SLOTS; e++) {
      switch(effectCodes[side][e]) {
        case 6: {
          int percent = getEffectAttribute(side, e, 0);
          int flat = getEffectAttribute(side, e, 1);

          base = base + (base * percent / 100) + flat;
          break;
        }

        case 23:
          base += getEffectAttribute(side, e, 0);

          break;

        case 34: {
          int percent = getEffectAttribute(side, e, 0);
          int flat = getEffectAttribute(side, e, 1);

          base = base + (base * percent / 100) + flat;

          break;
        }

        default:
          break;

      }
    }

    // Only the gain over base is returned, added to the weapon bonus.
    return GameState.getWeaponBonus(side) + base - start;
  }

  /**
   * value + (sum + value) × factor / 100 + scalar.
   */
  public static int computeScaledValue(int value, int sum, int scalar, int factor) {
    return value + (sum + value) * factor / 100 + scalar;
  }

  /**
   * Damage absorbed by effects. Effect 10 pays up to base × mult / 100 + off from a resource, and
   * effect 29 absorbs everything unless effect 24 is present.
   */
  public static int drainAmount(int side, int base) {
    int amount = 0;

    for(int e = 0; e < MAX_EFFECT_SLOTS; e++) {
      switch(effectCodes[side][e]) {
        case 10: {
          int resource = getEffectAttribute(side, e, 1);

          int off = getEffectAttribute(side, e, 2);

          int mult = getEffectAttribute(side, e, 3);

          // With base 10, mult 50 and off 0 the limit is 5. A resource of 3 absorbs 3, and the
          // effect is removed because it could not cover the limit.
          int limit = base * mult / 100 + off;

          amount = curStats[side][resource] <= limit ? curStats[side][resource] : limit;

          // The effect's attributes are read above, before the removal erases its record.
          if(amount < limit) {
            removeEffect(side, e);
          }

          adjustResource(side, resource, -amount);

          break;
        }

        // Effect 29 absorbs the full base unless effect 24 is present.
        case 29:
          if(!hasEffect(side, 24)) {
            amount += base;
          }

          break;

        default:
          break;
      }
    }

    return amount;
  }

  /**
   * Effect 20 heals the attacker by damage × attr0 / 100 + attr1: 10 damage at 50 percent plus 1
   * heals 6.
   */
  public static void onDamageDealt(int damage) {
    for(int e = 0; e < MAX_EFFECT_SLOTS; e++) {
      switch(effectCodes[currentSide][e]) {
        case 20:
          int off = getEffectAttribute(currentSide, e, 0);
          int mult = getEffectAttribute(currentSide, e, 1);

          off = damage * off / 100 + mult;

          if(off > 0) {
            heal(currentSide, off);
          }

          break;

        default:
          break;
      }
    }

    return;
  }

  /**
   * Attack items trigger the target's effect 21, which hits the attacker with a share of the
   * attacker's own max hit points.
   */
  public static void onItemUsed(int itemCode) {
    if(!TileMap.isAttack(itemCode)) {
      return;
    }

    for(int e = 0; e < MAX_EFFECT_SLOTS; e++) {
      switch(effectCodes[currentTarget][e]) {
        case 21: {
          int percent = getEffectAttribute(currentTarget, e, 0);

          int flat = getEffectAttribute(currentTarget, e, 1);

          int dmg = maxHitPoints[currentSide];

          dmg = dmg * percent / 100 + flat;

          if(dmg > 0) {
            addDamage(currentSide, dmg, false);
          }

          break;
        }

        default:
          break;
      }
    }

    return;
  }

  /**
   * Redraws both side panels.
   */
  public static void updateDisplay() {
    dirtyFlags |= 3;
    dirty = true;
  }

  /**
   * Effect 22 queues the stored tile counts as damage on the target.
   */
  public static void applyStartEffects() {
    for(int e = 0; e < MAX_EFFECT_SLOTS; e++) {
      switch(effectCodes[currentSide][e]) {
        case 22: {
          int damage = getEffectAttribute(currentSide, e, 0) + getEffectAttribute(currentSide, e, 1);

          addDamage(currentTarget, damage, false);
          break;
        }

        default:
          break;
      }
    }

    return;
  }

    /**
     * On 0 hit points each revive effect rolls its chance and, when it passes, sets hit points to
     * its stored value.
     */
    public static void tryRevive(int side) {
        for(int slot = 0; slot < MAX_EFFECT_SLOTS; slot++) {

            switch(effectCodes[side][slot]) {

                case EFFECT_REVIVE:
                    int chance = getEffectAttribute(side,slot,0);
                    int hp = getEffectAttribute(side,slot,1);
                    if (0 + (GameCanvas.random.nextInt() & 0x7fffffff) % 100 < chance) {
                        hitPoints[side] = hp;
                        showRevivedBanner(side);
                    }
                    break;
            }
        }
    }

    /**
     * Draws an effect's detail panel with text 53 + type, and its duration below the wrapped text.
     */
    public static void drawEffectLabel(Graphics g, int slot, int side, int x, int y, int width, int height, int flags) {
        TextUtil.setFont(0);
        TextUtil.setColor(0);
        //effect background
        PagedList.drawPanel(g, 2, x, y, width, height, 0x15100D, flags, true, TextUtil.getTextShorts(53 + effectCodes[side][slot]), 20);
        drawEffectTurns(g, slot, side, 0, y + TextUtil.countLines(53 + effectCodes[side][slot], width - 10 - 6) * TextUtil.lineHeight + 5 + 3, GameCanvas.screenWidth);
    }

    /**
     * Shows an effect's remaining duration with icon 35, or text 381 for 0.
     */
    public static void drawEffectTurns(Graphics g, int slot, int side, int x, int y, int width) {
        Sprite sprite = GameCanvas.sprites[26];
        int icow = sprite.frameWidth(35);
        int icoh = sprite.frameHeight(35);
        int h = TextUtil.lineHeight >= icoh ? TextUtil.lineHeight : icoh;

        // Durations count side-turns, so (turns + 1) / 2 shows rounds: 5 shows 3.
        int n = (effectTurns[side][slot] + 1) / 2;

        short[] txt;
        int txw;
        if (n == 0) {
            txt = TextUtil.getTextShorts(381);
            txw = TextUtil.getStringWidth(381);
        } else {
            String number = n + "";
            txt = TextUtil.toChars(number);
            txw = TextUtil.stringWidth(number);
        }

        int posX = x + (width - (icow + 2 + txw + 5)) / 2;
        int posY = y + h;
        int belowBaseline = TextUtil.lineHeight - TextUtil.baseline();
        sprite.drawFrame(g, 35, posX, posY - icoh, 0);
        TextUtil.drawText(g, txt, posX + icow + 2, posY + belowBaseline, 20 + 16);

    }

    // -----------------------------------------------------------------------------
    // EFFECT ATTRIBUTES
    // -----------------------------------------------------------------------------
    public static void addEffectAttribute(int side, int slot, int data) {
        // Records are packed back to back as [slot, count, values...], and -1 marks free space. A
        // value is appended to the slot's record or starts a new one at the first free spot;
        // records are skipped by 2 + count.
        for (int i = 0; i < MAX_EFFECTS_ROW; ) {
            int code = effectAttributes[side][i];
            // In free space the count reads -1, which is treated as 0.
            int dLen = (effectAttributes[side][i + 1] < 0) ? 0 : effectAttributes[side][i + 1];
            if (code == -1 || code == slot) {
                effectAttributes[side][i] = slot;
                effectAttributes[side][i + 1] = dLen + 1;
                // Starting empty, adding 7 then 9 to slot 3 gives [3, 2, 7, 9]; slot 5 then
                // follows as [5, 1, value].
                effectAttributes[side][i + 1 + dLen + 1] = data;
                break;
            }
            i++;
            i += 1 + dLen;
        }
    }

    /**
     * Overwrites one value of a slot's record; slot -1 is ignored.
     */
    public static void setEffectAttribute(int side, int slot, int attributeIndex, int data) {
        if (slot == -1) { return; }
        int i = 0;
        while (i < MAX_EFFECTS_ROW) {
            int code = effectAttributes[side][i];
            int dLen = effectAttributes[side][i + 1];
            if (code == slot) {
                effectAttributes[side][i + 2 + attributeIndex] = data;
                break;
            }
            i++;
            i += 1 + dLen;
        }
    }

    /**
     * Reads one value of a slot's record.
     */
    public static int getEffectAttribute(int side, int slot, int attributeIndex) {
        int data = 0;
        int i = 0;
        while (i < MAX_EFFECTS_ROW) {
            int code = effectAttributes[side][i];
            int dLen = effectAttributes[side][i + 1];
            if (code == slot) {
                data = effectAttributes[side][i + 2 + attributeIndex];
                break;
            }
            i++;
            i += 1 + dLen;
        }
        return data;
    }

    /**
     * Removes a slot's record by shifting later records left and filling the freed tail with -1.
     */
    public static void removeEffectAttribute(int side, int slot) {
        int i = 0;
        while (i < MAX_EFFECTS_ROW) {
            int code = effectAttributes[side][i];
            if (code == -1) { break; }
            int len = effectAttributes[side][i + 1];
            if (code == slot) {
                // With [3, 2, 7, 9, 5, 1, 1], removing slot 3 copies from index 4, leaving [5, 1,
                // 1, -1...].
                int from = i + 2 + len;
                System.arraycopy(effectAttributes[side], from, effectAttributes[side], i, MAX_EFFECTS_ROW - from);
                int n = MAX_EFFECTS_ROW - from;
                for (int j = n + i; j < MAX_EFFECTS_ROW; j++) {
                    effectAttributes[side][j] = -1;
                }
                break;
            }
            i++;
            i += 1 + len;
        }
    }
    // -----------------------------------------------------------------------------
    // POPUP TEXT STUFF
    // -----------------------------------------------------------------------------
    static void addPopup(short[] text, int font, int color, int x, int y, int speedx, int speedy, int lifeTime, int delay, int setDirty){
        // Uses the 128-pixel board area as the default top and bottom limits.
        addPopup(text, font, color, x, y, speedx, speedy, lifeTime, delay, setDirty, GameCanvas.screenHeight - 128 - 26 - 1, GameCanvas.screenHeight - 128 - 26 - 1 + 128);
    }

 /*

    Function: addPopup()

    Adds a popup text that moves across the screen.

    Parameters:

    t - text buffer
    f, color - font and color id
    x, y - starting position
    speedx, speedy - drawing speed
    lifeTime - for how long does the popup exist in frames
    delay - how long the popup waits before it actually gets drawn in frames
    setDirty - what area to clear when animated
    minY,maxY - top and bottom limits the popup may move between; lifeTime is cut to stay inside them

    */

    static void addPopup(short[] text, int font, int color, int x, int y, int speedx, int speedy, int lifeTime, int delay, int setDirty, int minY,int maxY) {
        // When all 16 are in use the oldest is dropped to make room.
        if (popupCount == popupParams.length / 9) { // 9 values per popup
            removePopup(0);
        }
        int i = popupCount * 9;

        popupCount++;
        popupTexts[i / 9] = text;
        if(font==0) {
            font=0;
            color=0;
        }
        int oldfont = TextUtil.currentFont;
        TextUtil.setFont(font);
        int h = TextUtil.lineHeight;
        if(speedy >0 && 0+h + lifeTime * speedy + y  > maxY) {
            lifeTime = (maxY - y-h) / speedy;
            }else if(speedy<0 && y+lifeTime*speedy<minY){
                lifeTime = -(y-minY)/speedy;
            }
        TextUtil.setFont(oldfont);

        popupParams[i + 0] = ( short ) font;
        popupParams[i + 1] = ( short ) color;
        popupParams[i + 2] = ( short ) x;
        popupParams[i + 3] = ( short ) y;
        popupParams[i + 4] = ( short ) speedx;
        popupParams[i + 5] = ( short ) speedy;
        popupParams[i + 6] = ( short ) lifeTime;
        popupParams[i + 7] = ( short ) delay;
        popupParams[i + 8] = ( short ) setDirty;
    }

    static void drawPopups(Graphics g) {
        for (int i = 0; i < popupCount; i++) {
            int j = i * 9;
            if(popupParams[j + 7]<=0) {//IF DELAY IS OVER
                TextUtil.setFont(popupParams[j + 0]);//SET FONT
                TextUtil.setColor(popupParams[j + 1]);
                int rawLines = TextUtil.countLines(popupTexts[i], GameCanvas.screenWidth);
                int gap = TextUtil.lineSpacing();
                int totalHeight = rawLines * (TextUtil.lineHeight + gap) - gap;
                int totalWidth = GameCanvas.screenWidth;
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                TextUtil.drawWrapped(g, popupTexts[i], popupParams[j + 2] - totalWidth / 2, popupParams[j + 3], totalWidth, totalHeight, 0, 2 + 1);   //CENTERING X
            }
        }
    }

    static void updatePopups() {
        for (int i = 0; i < popupCount; i++) {
            int j = i * 9;
            if(popupParams[j + 7]>0){
                popupParams[j + 7]--;
            }else{
                short vx = popupParams[j + 4];
                short vy = popupParams[j + 5];
                popupParams[j + 2] = (short) (popupParams[j + 2] + vx);
                popupParams[j + 3] = (short) (popupParams[j + 3] + vy);
                if(vx!=0 || vy!=0){
                    dirtyFlags |= popupParams[j + 8];
                }
                if(popupParams[j + 3]> boardTop + boardHeight-TextUtil.lineHeight/2){
                    GameCanvas.redrawFlags =-1;
                }
                if (--popupParams[j + 6] < 0) {
                    dirtyFlags |= popupParams[j + 8];
                    removePopup(i--);
                }
            }
        }
    }

    static void removePopup(int i) {
        if (popupCount > 0) {
            for (int j = (i + 1) * 9; j < popupCount * 9; j++) {
                popupParams[j - 9] = popupParams[j];
            }
            for (int j = i + 1; j < popupCount; j++) {
                popupTexts[j - 1] = popupTexts[j];
            }
            popupCount--;
        }
    }

    static void clearPopups() {
        while (popupCount > 0) {
            removePopup(popupCount - 1);
        }
    }


    // -----------------------------------------------------------------------------
    // SPRITES STUFF
    // -----------------------------------------------------------------------------
    public static void addSprite(int col, int row, int frame, byte layer) {
        if (spriteCount == MAX_SPRITES) {
            removeSprite(0);
        }
        if(GameCanvas.sprites[28] == null) GameCanvas.loadImage(28);
        SpriteAnimation sprite = new SpriteAnimation(0, GameCanvas.sprites[28]);
        sprite.setPosition(boardLeft + col * cellWidth, boardTop + boardHeight - cellHeight - row * cellHeight);
        sprite.setSequence((short)frame);
        sprite.pageIndex = layer;
        sprites[spriteCount] = sprite;
        spriteCount++;
    }

    public static void removeSprite(int i) {
        for (int j = i + 1; j < spriteCount; j++) {
            sprites[j - 1] = sprites[j];
        }
        spriteCount--;
        sprites[spriteCount] = null;
    }

    public static void drawSprites(Graphics g) {
        g.setClip(boardLeft, boardTop, boardWidth, boardHeight);
        for (int i = 0; i < spriteCount; i++) {
            sprites[i].draw(g);
        }
    }

    public static void updateSprites() {
        for (int i = 0; i < spriteCount;) {
            sprites[i].advance();
            if (sprites[i].isDone()) { // if animation ended, remove sprite
                removeSprite(i);
            } else {
                i++;
            }
        }
    }

    public static void clearSprites() {
        while (spriteCount > 0) {
            sprites[spriteCount - 1] = null;
            spriteCount--;
        }
    }
}
