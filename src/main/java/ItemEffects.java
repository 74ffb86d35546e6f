/*
 * Resolves and draws spell or item abilities for a tile-grid battle, with all battle state held in
 * static fields of BattleController. Each code selects a row of spellTable, whose columns 0 to 4
 * hold costs and columns 5 and 6 hold cooldowns, used by loadCost, getCooldown and the drawing
 * methods. Callers set currentSide, currentTarget and, for codes where getTargetMask returns
 * nonzero, selectedColumn and selectedRow, then call applyEffect, which hands any code it does not
 * handle to applyExtendedEffect. The effects change the grid, curStats, hitPoints, ammo, extraMove
 * and timed effects, and several grid effects pass cells to addAction and then call updateActions
 * once. getAiChance gives each code a weight, may set targetCellMask as a side effect, and
 * spellTable must be filled before any of these lookups run.
 */
import javax.microedition.lcdui.Graphics;

class ItemEffects
{

    ItemEffects()
    {
    }

    /**
     * Copies the five cost columns of the spell's row into the shared BattleController.spellCost
     * array and returns that same array, so the next call overwrites what an earlier caller
     * received.
     */
    public static int[] loadCost(int spell)
    {
        for(int i = 0; i < 5; i++)
            BattleController.spellCost[i] = spellTable[spell][i];

        return BattleController.spellCost;
    }

    /**
     * Column 5 holds the player's cooldown and column 6 the other side's, so any side value other
     * than SIDE_PLAYER reads column 6.
     */
    public static int getCooldown(int spell, int side)
    {
        return side != BattleController.SIDE_PLAYER ? spellTable[spell][6] : spellTable[spell][5];
    }

    /**
     * Castable only when the spell is not -1, no effect slot of the side holds code 16 or 17,
     * statsExceed reports false, and the cooldown counter at the spell's slot is zero.
     */
    public static boolean canCast(int side, int spell)
    {
        if(spell == -1)
            return false;
        // Scans every effect slot of the side and returns false at the first slot holding 16 or
        // 17; all other codes fall through the switch and the scan goes on.
        for(int i = 0; i < BattleController.MAX_EFFECT_SLOTS; i++)
            switch(BattleController.effectCodes[side][i])
            {
            case 16:
            case 17:
                return false;
            }

        if(BattleController.statsExceed(side, spell))
            return false;
        // The slot index comes from the given side's spell list, while the cooldown below is read
        // from the currentSide row of spellCooldowns.
        int slot = slotOf(side, spell);
        return BattleController.spellCooldowns[BattleController.currentSide][slot] == 0;
    }

    /**
     * Linear scan of the side's spell slots that returns the first index holding the spell, so
     * with duplicates the lowest slot wins, and returns -1 when the spell is absent.
     */
    public static int slotOf(int side, int spell)
    {
        int slot = -1;
        for(int i = 0; i < BattleController.SPELL_SLOTS; i++)
        {
            if(BattleController.spellSlots[side][i] != spell)
                continue;
            slot = i;
            break;
        }

        return slot;
    }

    /**
     * Returns 0 for codes not listed; every code given a nonzero mask here reads the cell at
     * selectedColumn and selectedRow in applyEffect or applyExtendedEffect.
     */
    public static int getTargetMask(int code)
    {
        int mask = 0;
        switch(code)
        {
        case 60:
            mask = 1;
            break;

        case 70:
            mask = 4;
            break;

        case 94:
        case 104:
            // 15 is the union of flags 1, 2, 4 and 8, the values getAiChance stores in
            // targetCellMask for four of the five basic tile counts.
            mask = 15;
            break;

        case 22:
        case 71:
            // 31 is the union of all five flags 1, 2, 4, 8 and 16 that getAiChance can store in
            // targetCellMask.
            mask = 31;
            break;

        case 101:
            mask = 16;
            break;

        case 17:
        case 30:
        case 79:
        case 100:
            // -1 sets every bit, so any bitwise test of this mask against a nonzero flag succeeds.
            mask = -1;
            break;
        }
        return mask;
    }

    /**
     * Second half of the effect dispatch, reached through the default branch of applyEffect; codes
     * handled in neither switch do nothing.
     */
    public static void applyExtendedEffect(int code)
    {
        switch(code)
        {
        case 0:
            // Adds two to the caster's extra-turn counter instead of setting a flag, so repeated
            // casts stack.
            BattleController.extraTurns[BattleController.currentSide] += 2;
            break;

        case 6:
            // Three damage to the target and one to the caster, applied in that order.
            BattleController.addDamage(BattleController.currentTarget, 3, false);
            BattleController.addDamage(BattleController.currentSide, 1, false);
            break;

        case 8:
        {
            // Six random picks: each starts at a random cell and walks forward in row-major order,
            // wrapping at the end, until it finds a cell that is not -1, which is queued with
            // addAction.
            int cells = BattleController.rows * BattleController.cols;
            for(int n = 0; n < 6; n++)
            {
                // Masking with 0x7fffffff clears the sign bit so the remainder is never negative;
                // for a 6 by 8 grid the cell count is 48 and pos falls in 0 to 47.
                int pos = 0 + (GameCanvas.random.nextInt() & 0x7fffffff) % (cells - 1 - 0 + 1);
                for(int tries = 0; tries < cells; tries++)
                {
                    // Row-major decoding of the linear position: with 8 columns, position 19 gives
                    // row 2 and column 3.
                    int row = pos / BattleController.cols;
                    int col = pos % BattleController.cols;
                    if(BattleController.grid[row][col] != -1)
                    {
                        BattleController.addAction(row, col);
                        break;
                    }
                    // The grid is not changed between picks, so a later pick may land on a cell
                    // already queued; if every cell is -1 the walk ends after one pass and nothing
                    // is queued for that pick.
                    pos = (pos + 1) % cells;
                }

            }

            // One updateActions call after all six picks handles every queued cell together.
            BattleController.updateActions();
            break;
        }

        case 9:
        {
            // Counts are taken before replaceTiles removes the tiles, since afterwards both counts
            // would be zero; 7 and 4 such tiles heal 11.
            int total = BattleController.countTiles(9) + BattleController.countTiles(10);
            replaceTiles(9, -1);
            replaceTiles(10, -1);
            BattleController.heal(BattleController.currentSide, total);
            break;
        }

        case 10:
            BattleController.heal(BattleController.currentSide, 3);
            BattleController.extraMove[BattleController.currentSide] = true;
            break;

        case 22:
        {
            // The grid is indexed as grid[selectedColumn][selectedRow], so selectedColumn serves
            // as the row index here and in every setTile call that uses the selection.
            int tile = BattleController.grid[BattleController.selectedColumn][BattleController.selectedRow];
            // Read before replaceTiles so the threshold test sees the value as it was when the
            // spell resolved.
            int redMana = BattleController.curStats[BattleController.currentSide][0];
            // Every tile matching the selected cell's value becomes 9, including the selected cell
            // itself.
            replaceTiles(tile, 9);
            if(redMana >= 25)
                BattleController.extraMove[BattleController.currentSide] = true;
            break;
        }

        case 23:
        {
            // Finds the first cell equal to 18 walking forward from a random start and turns only
            // that one into 10.
            int cells = BattleController.cols * BattleController.rows;
            int pos = 0 + (GameCanvas.random.nextInt() & 0x7fffffff) % (cells - 1 - 0 + 1);
            for(int tries = 0; tries < cells; tries++)
            {
                int row = pos / BattleController.cols;
                int col = pos % BattleController.cols;
                if(BattleController.grid[row][col] == 18)
                {
                    BattleController.setTile(row, col, 10);
                    break;
                }
                pos = (pos + 1) % cells;
            }

            // The extra move is granted even when the walk finds no 18 tile and the grid is
            // unchanged.
            BattleController.extraMove[BattleController.currentSide] = true;
            break;
        }

        case 24:
        {
            // Two points of healing per tile of value 2, counted before those tiles are cleared: 6
            // tiles heal 12.
            int gain = BattleController.countTiles(2) * 2;
            replaceTiles(2, -1);
            BattleController.heal(BattleController.currentSide, gain);
            break;
        }

        case 25:
        {
            int redMana = BattleController.curStats[BattleController.currentSide][0];
            // Picks any cell, whatever it currently holds, and sets it to 10; the row and column
            // ranges are 0 to rows-1 and 0 to cols-1.
            BattleController.setTile(0 + (GameCanvas.random.nextInt() & 0x7fffffff) % (BattleController.rows - 1 - 0 + 1),
                    0 + (GameCanvas.random.nextInt() & 0x7fffffff) % (BattleController.cols - 1 - 0 + 1), 10);
            if(redMana >= 12)
                BattleController.extraMove[BattleController.currentSide] = true;
            break;
        }

        case 26:
        {
            // Integer division rounds down, so 7 tiles of value 0 deal 3 damage; the count is
            // taken before the tiles are removed.
            int damage = BattleController.countTiles(0) / 2;
            replaceTiles(0, -1);
            BattleController.addDamage(BattleController.currentTarget, damage, false);
            break;
        }

        case 27:
        {
            // addEffect returns an index that the following addEffectAttribute calls use,
            // attaching the values 0 and 50 in that order.
            int effect = BattleController.addEffect(BattleController.currentSide, 6, 6, TextUtil.getTextShorts(3931));
            BattleController.addEffectAttribute(BattleController.currentSide, effect, 0);
            BattleController.addEffectAttribute(BattleController.currentSide, effect, 50);
            break;
        }

        case 28:
            // Sets the target's stat 1 to zero directly rather than through adjustResource.
            BattleController.curStats[BattleController.currentTarget][1] = 0;
            replaceTiles(3, 1);
            break;

        case 29:
            // Chooses one of the five values 0 to 4 at random and queues every tile of it for
            // destruction.
            clearTiles(0 + (GameCanvas.random.nextInt() & 0x7fffffff) % 5, true);
            break;

        case 32:
            BattleController.addDamage(BattleController.currentTarget, 6, false);
            // Six damage to the target and six added to the caster's stat 0.
            BattleController.adjustResource(BattleController.currentSide, 0, 6);
            break;

        case 33:
            // The type passed here, 16, is one of the two codes canCast looks for in effectCodes.
            BattleController.addEffect(BattleController.currentTarget, 16, 6, TextUtil.getTextShorts(3937));
            break;

        case 34:
        {
            // Type 16 effects go on both sides for 4, and the target also gets a type 4 effect
            // with attributes 4 and 0.
            BattleController.addEffect(BattleController.currentSide, 16, 4, TextUtil.getTextShorts(3938));
            BattleController.addEffect(BattleController.currentTarget, 16, 4, TextUtil.getTextShorts(3938));
            int effect = BattleController.addEffect(BattleController.currentTarget, 4, 4, TextUtil.getTextShorts(3938));
            BattleController.addEffectAttribute(BattleController.currentTarget, effect, 4);
            BattleController.addEffectAttribute(BattleController.currentTarget, effect, 0);
            GameCanvas.refreshView();
            break;
        }

        case 35:
        {
            // Equipment slot 3 is read; -1 means nothing equipped, and the effect then does
            // nothing.
            int weapon = BattleController.equippedItems[BattleController.currentSide][3];
            if(weapon != -1)
            {
                int weaponDamage = GameState.getItemDamage(weapon, BattleController.currentSide);
                if(weaponDamage > 0)
                {
                    // The weapon damage is applied as two separate hits, unlike code 118, which
                    // applies one hit of twice the value.
                    BattleController.addDamage(BattleController.currentTarget, weaponDamage, false);
                    BattleController.addDamage(BattleController.currentTarget, weaponDamage, false);
                }
            }
            break;
        }

        case 36:
        {
            // Picks one random column and queues, from the bottom row upward, each of its cells
            // for which isTargetless is false.
            int col = 0 + (GameCanvas.random.nextInt() & 0x7fffffff) % (BattleController.cols - 1 - 0 + 1);
            for(int row = BattleController.rows - 1; row >= 0; row--)
            {
                if(!BattleController.isTargetless(BattleController.grid[row][col]))
                    BattleController.addAction(row, col);
            }

            BattleController.updateActions();
            // The flat 8 damage follows updateActions, so it lands after the queued column has
            // been handled.
            BattleController.addDamage(BattleController.currentTarget, 8, false);
            GameCanvas.refreshView();
            break;
        }

        case 37:
            // Adds 10 ammo directly, with no upper bound applied here.
            BattleController.ammo[BattleController.currentSide] += 10;
            break;

        case 38:
        {
            // Tiles of value 8 are counted before removal and converted one for one into ammo.
            int count = BattleController.countTiles(8);
            replaceTiles(8, -1);
            BattleController.ammo[BattleController.currentSide] += count;
            break;
        }

        case 39:
            // A fixed 999 damage, the same as code 132.
            BattleController.addDamage(BattleController.currentTarget, 999, false);
            GameCanvas.refreshView();
            break;

        case 40:
        {
            // Here damage is applied before the tiles are removed; the count was already captured,
            // so the order does not change the amount.
            int count = BattleController.countTiles(2);
            BattleController.addDamage(BattleController.currentTarget, count, false);
            replaceTiles(2, -1);
            break;
        }

        case 41:
            // Fourteen placements of tile value 2 restricted by mask 251; see scatterTiles.
            scatterTiles(251, 2, 14);
            break;

        case 42:
            // Mask -1 lets scatterTiles place value 3 in any cell, ten times.
            scatterTiles(-1, 3, 10);
            break;

        case 43:
        {
            // Two effects on the target, type 17 and type 18, both lasting 7; 17 is one of the
            // codes canCast checks.
            BattleController.addEffect(BattleController.currentTarget, 17, 7, TextUtil.getTextShorts(3947));
            int effect = BattleController.addEffect(BattleController.currentTarget, 18, 7, TextUtil.getTextShorts(3947));
            BattleController.addEffectAttribute(BattleController.currentTarget, effect, 3);
            BattleController.addEffectAttribute(BattleController.currentTarget, effect, 0);
            break;
        }

        case 44:
            // Clears every cell for which isTargetless is false by calling setTile directly,
            // without queuing through addAction.
            for(int row = 0; row < BattleController.rows; row++)
            {
                for(int col = 0; col < BattleController.cols; col++)
                    if(!BattleController.isTargetless(BattleController.grid[row][col]))
                        BattleController.setTile(row, col, -1);

            }

            BattleController.extraMove[BattleController.currentSide] = true;
            break;

        case 45:
        {
            // The type 5 effect carries 45 as its first attribute, which is what code 129 and
            // getAiChance code 45 look for with hasEffectWithValue(target, 5, 0, 45).
            int first = BattleController.addEffect(BattleController.currentTarget, 5, 8, TextUtil.getTextShorts(3949));
            BattleController.addEffectAttribute(BattleController.currentTarget, first, 45);
            int second = BattleController.addEffect(BattleController.currentTarget, 6, 8, TextUtil.getTextShorts(3949));
            BattleController.addEffectAttribute(BattleController.currentTarget, second, 0);
            BattleController.addEffectAttribute(BattleController.currentTarget, second, 100);
            break;
        }

        case 48:
            replaceTiles(0, 4);
            replaceTiles(1, 4);
            break;

        case 49:
        {
            // A type 4 effect on the target lasting 20, with attributes 1 and 0.
            int effect = BattleController.addEffect(BattleController.currentTarget, 4, 20, TextUtil.getTextShorts(3953));
            BattleController.addEffectAttribute(BattleController.currentTarget, effect, 1);
            BattleController.addEffectAttribute(BattleController.currentTarget, effect, 0);
            break;
        }

        case 50:
        {
            // The caster's type 19 effect stores the target's side index as its second attribute,
            // between the values 5 and 3.
            int effect = BattleController.addEffect(BattleController.currentSide, 19, 6, TextUtil.getTextShorts(3954));
            BattleController.addEffectAttribute(BattleController.currentSide, effect, 5);
            BattleController.addEffectAttribute(BattleController.currentSide, effect, BattleController.currentTarget);
            BattleController.addEffectAttribute(BattleController.currentSide, effect, 3);
            break;
        }

        case 51:
        {
            // Type 5 on the target with first attribute 51, and type 34 with attributes -100 and
            // 0; code 86 removes both of these types from its own caster.
            int first = BattleController.addEffect(BattleController.currentTarget, 5, 3, TextUtil.getTextShorts(3955));
            BattleController.addEffectAttribute(BattleController.currentTarget, first, 51);
            int second = BattleController.addEffect(BattleController.currentTarget, 34, 7, TextUtil.getTextShorts(3955));
            BattleController.addEffectAttribute(BattleController.currentTarget, second, -100);
            BattleController.addEffectAttribute(BattleController.currentTarget, second, 0);
            break;
        }

        case 53:
        {
            // Tiles of value 3 are counted, removed, and the count becomes the second attribute of
            // a type 8 effect on the caster.
            int count = BattleController.countTiles(3);
            replaceTiles(3, -1);
            int effect = BattleController.addEffect(BattleController.currentSide, 8, 7, TextUtil.getTextShorts(3957));
            BattleController.addEffectAttribute(BattleController.currentSide, effect, 0);
            BattleController.addEffectAttribute(BattleController.currentSide, effect, count);
            break;
        }

        case 54:
        {
            int row;
            int col;
            do
            {
                // Row and column are drawn from the interior only, 1 to rows-2 and 1 to cols-2;
                // with 8 rows the row is 1 plus a value in 0 to 5.
                row = 1 + (GameCanvas.random.nextInt() & 0x7fffffff) % (BattleController.rows - 2 - 1 + 1);
                col = 1 + (GameCanvas.random.nextInt() & 0x7fffffff) % (BattleController.cols - 2 - 1 + 1);
            } while(BattleController.grid[row][col] == -1);
            // The nine neighbor offsets are applied without a bounds check, unlike codes 17, 60,
            // 70 and 93, which test each shifted cell.
            for(int n = 0; n < 9; n++)
                BattleController.addAction(row + BattleController.neighborOffsets[n][0], col + BattleController.neighborOffsets[n][1]);

            BattleController.updateActions();
            break;
        }

        case 55:
        {
            // Type 34 on the target for 11 with attributes 0 and -25.
            int effect = BattleController.addEffect(BattleController.currentTarget, 34, 11, TextUtil.getTextShorts(3959));
            BattleController.addEffectAttribute(BattleController.currentTarget, effect, 0);
            BattleController.addEffectAttribute(BattleController.currentTarget, effect, -25);
            break;
        }

        case 56:
        {
            // Multiplication binds before division: a stat 4 of 12 gives 9 + 24 / 8 = 12 turns.
            int turns = 9 + 2 * BattleController.curStats[BattleController.currentSide][4] / 8;
            int effect = BattleController.addEffect(BattleController.currentTarget, 8, turns, TextUtil.getTextShorts(3960));
            BattleController.addEffectAttribute(BattleController.currentTarget, effect, 0);
            BattleController.addEffectAttribute(BattleController.currentTarget, effect, -4);
            break;
        }

        case 58:
        {
            // Moves the caster's whole stat 3 into ammo and then subtracts the same amount from
            // the stat.
            int amount = BattleController.curStats[BattleController.currentSide][3];
            BattleController.ammo[BattleController.currentSide] += amount;
            BattleController.adjustResource(BattleController.currentSide, 3, -amount);
            break;
        }

        case 59:
        {
            // The random stat value is drawn but not read afterwards in this case.
            int stat = 0 + (GameCanvas.random.nextInt() & 0x7fffffff) % 5;
            int cells = BattleController.cols * BattleController.rows;
            int pos = 0 + (GameCanvas.random.nextInt() & 0x7fffffff) % (cells - 1 - 0 + 1);
            boolean found = false;
            // Walks forward from a random cell until a basic tile is found, so the loop needs at
            // least one basic tile on the grid or it does not end.
            do
            {
                int row = pos / BattleController.cols;
                int col = pos % BattleController.cols;
                int tile = BattleController.grid[row][col];
                if(BattleController.isBasicType(tile))
                {
                    BattleController.setTile(row, col, -1);
                    // The tile value found is used as an index into the target's curStats, so the
                    // damage equals the target's stat for that tile value.
                    BattleController.addDamage(BattleController.currentTarget, BattleController.curStats[BattleController.currentTarget][tile], false);
                    found = true;
                }
                pos++;
                pos %= cells;
            } while(!found);
            break;
        }

        case 60:
        {
            int count = 0;
            // Examines the 3 by 3 block around the selected cell, skipping shifted positions
            // outside the grid, counting value 0 tiles and queuing each valid cell.
            for(int n = 0; n < 9; n++)
            {
                int row = BattleController.selectedColumn + BattleController.neighborOffsets[n][0];
                int col = BattleController.selectedRow + BattleController.neighborOffsets[n][1];
                if(row >= 0 && row < BattleController.rows && col >= 0 && col < BattleController.cols)
                {
                    if(BattleController.grid[row][col] == 0)
                        count++;
                    BattleController.addAction(row, col);
                }
            }

            BattleController.updateActions();
            // Damage starts at 6 and doubles once per counted tile beyond the first: 0 or 1 tiles
            // give 6, 3 tiles give 24, 5 give 96.
            int damage = 6;
            for(int n = 0; n < count - 1; n++)
                damage *= 2;

            BattleController.addDamage(BattleController.currentTarget, damage, false);
            break;
        }

        case 61:
            // Adds 5 to stats 0, 3, 2 and 1 of the caster; stat 4 is left alone.
            BattleController.adjustResource(BattleController.currentSide, 0, 5);
            BattleController.adjustResource(BattleController.currentSide, 3, 5);
            BattleController.adjustResource(BattleController.currentSide, 2, 5);
            BattleController.adjustResource(BattleController.currentSide, 1, 5);
            break;

        case 63:
        {
            // Stat 1 of 23 gives 8 + 23 / 5 = 12 damage.
            int damage = 8 + BattleController.curStats[BattleController.currentSide][1] / 5;
            BattleController.addDamage(BattleController.currentTarget, damage, false);
            GameCanvas.refreshView();
            break;
        }

        case 64:
        {
            // Tiles of value 4 are counted and removed; two points per tile become a type 6 effect
            // lasting 0, created only when at least one tile was found.
            int count = BattleController.countTiles(4);
            replaceTiles(4, -1);
            int amount = count * 2;
            if(amount > 0)
            {
                int effect = BattleController.addEffect(BattleController.currentSide, 6, 0, TextUtil.getTextShorts(3968));
                BattleController.addEffectAttribute(BattleController.currentSide, effect, 0);
                BattleController.addEffectAttribute(BattleController.currentSide, effect, amount);
            }
            break;
        }

        case 101:
        {
            int count = 0;
            // First pass covers the whole column at index selectedRow, counting value 4 tiles and
            // queuing every cell.
            for(int row = 0; row < BattleController.rows; row++)
            {
                if(BattleController.grid[row][BattleController.selectedRow] == 4)
                    count++;
                BattleController.addAction(row, BattleController.selectedRow);
            }

            for(int col = 0; col < BattleController.cols; col++)
            {
                // The crossing cell was already counted and queued in the column pass, so the row
                // pass skips it to avoid doing either twice.
                if(col == BattleController.selectedRow)
                    continue;
                if(BattleController.grid[BattleController.selectedColumn][col] == 4)
                    count++;
                BattleController.addAction(BattleController.selectedColumn, col);
            }

            BattleController.updateActions();
            // Six damage per value 4 tile on the cross: 3 such tiles deal 18.
            BattleController.addDamage(BattleController.currentTarget, count * 6, false);
            break;
        }

        case 102:
        {
            // Value 0 tiles are counted and turned into value 3; the caster gains a type 6 effect
            // lasting 20 with five times the count, only when the count is positive.
            int count = BattleController.countTiles(0);
            replaceTiles(0, 3);
            if(count > 0)
            {
                int effect = BattleController.addEffect(BattleController.currentSide, 6, 20, TextUtil.getTextShorts(4006));
                BattleController.addEffectAttribute(BattleController.currentSide, effect, 0);
                BattleController.addEffectAttribute(BattleController.currentSide, effect, count * 5);
            }
            break;
        }

        case 103:
        {
            // Stat 2 of 16 gives turns 10 + 2 = 12 and an effect duration of 12 * 2 + 1 = 25.
            int turns = 10 + BattleController.curStats[BattleController.currentSide][2] / 8;
            // Nothing happens when getSkullDamage for the target is zero or less; otherwise the
            // caster gains the value and the target gets a matching effect with the negated value.
            int value = BattleController.getSkullDamage(BattleController.currentTarget);
            if(value > 0)
            {
                int gain = BattleController.addEffect(BattleController.currentSide, 6, turns * 2 + 1, TextUtil.getTextShorts(4007));
                BattleController.addEffectAttribute(BattleController.currentSide, gain, 0);
                BattleController.addEffectAttribute(BattleController.currentSide, gain, value);
                int loss = BattleController.addEffect(BattleController.currentTarget, 6, turns * 2 + 1, TextUtil.getTextShorts(4007));
                BattleController.addEffectAttribute(BattleController.currentTarget, loss, 0);
                BattleController.addEffectAttribute(BattleController.currentTarget, loss, -value);
            }
            break;
        }

        case 104:
        {
            // The selected tile's value is used as the stat index; with a target stat of 15 the
            // target loses 7 and the caster gains 7.
            int tile = BattleController.grid[BattleController.selectedColumn][BattleController.selectedRow];
            int half = BattleController.curStats[BattleController.currentTarget][tile] / 2;
            BattleController.adjustResource(BattleController.currentTarget, tile, -half);
            BattleController.adjustResource(BattleController.currentSide, tile, half);
            break;
        }

        case 105:
        {
            int damage = 0;
            // Every basic tile anywhere is removed with setTile and adds 2 damage; 20 basic tiles
            // give 40.
            for(int row = 0; row < BattleController.rows; row++)
            {
                for(int col = 0; col < BattleController.cols; col++)
                {
                    if(BattleController.isBasicType(BattleController.grid[row][col]))
                    {
                        damage += 2;
                        BattleController.setTile(row, col, -1);
                    }
                }

            }

            // The only addDamage call in this code that passes true as the third argument.
            BattleController.addDamage(BattleController.currentTarget, damage, true);
            break;
        }

        case 106:
            BattleController.addDamage(BattleController.currentTarget, 20, false);
            GameCanvas.refreshView();
            break;

        case 107:
        {
            int effect = BattleController.addEffect(BattleController.currentTarget, 9, 17, TextUtil.getTextShorts(4011));
            BattleController.addEffectAttribute(BattleController.currentTarget, effect, 50);
            BattleController.addEffectAttribute(BattleController.currentTarget, effect, 0);
            BattleController.addEffectAttribute(BattleController.currentTarget, effect, 1);
            break;
        }

        case 108:
        {
            int effect = BattleController.addEffect(BattleController.currentSide, 23, 21, TextUtil.getTextShorts(4012));
            BattleController.addEffectAttribute(BattleController.currentSide, effect, 0);
            break;
        }

        case 109:
            BattleController.addDamage(BattleController.currentTarget, 40, false);
            BattleController.addEffect(BattleController.currentTarget, 16, 2, TextUtil.getTextShorts(4013));
            GameCanvas.refreshView();
            break;

        case 110:
        {
            int effect = BattleController.addEffect(BattleController.currentTarget, 4, 11, TextUtil.getTextShorts(4014));
            BattleController.addEffectAttribute(BattleController.currentTarget, effect, 10);
            BattleController.addEffectAttribute(BattleController.currentTarget, effect, 0);
            GameCanvas.refreshView();
            break;
        }

        case 111:
        {
            int effect = BattleController.addEffect(BattleController.currentTarget, 4, 201, TextUtil.getTextShorts(4015));
            BattleController.addEffectAttribute(BattleController.currentTarget, effect, 3);
            BattleController.addEffectAttribute(BattleController.currentTarget, effect, 0);
            break;
        }

        case 112:
        {
            // Takes the target's whole stat 0, removes it, deals that much damage to the target
            // and heals the caster by the same amount.
            int redMana = BattleController.curStats[BattleController.currentTarget][0];
            BattleController.adjustResource(BattleController.currentTarget, 0, -redMana);
            BattleController.addDamage(BattleController.currentTarget, redMana, false);
            BattleController.heal(BattleController.currentSide, redMana);
            break;
        }

        case 113:
        {
            // Damage is 3 plus the caster's stat 4, and the full damage, three more than the stat
            // held, is then subtracted from that stat.
            int damage = 3 + BattleController.curStats[BattleController.currentSide][4];
            BattleController.addDamage(BattleController.currentTarget, damage, false);
            BattleController.adjustResource(BattleController.currentSide, 4, -damage);
            break;
        }

        case 114:
        {
            int greenMana = BattleController.curStats[BattleController.currentTarget][3];
            int redMana = BattleController.curStats[BattleController.currentTarget][0];
            int yellowMana = BattleController.curStats[BattleController.currentTarget][1];
            int blueMana = BattleController.curStats[BattleController.currentTarget][2];
            int purpleMana = BattleController.curStats[BattleController.currentTarget][4];
            // Thirty percent of the target's five stats summed, rounded down: a sum of 37 gives
            // 111 / 10 = 11 damage; all five stats are then reduced by their full values.
            int damage = 3 * (greenMana + redMana + yellowMana + blueMana + purpleMana) / 10;
            BattleController.addDamage(BattleController.currentTarget, damage, false);
            BattleController.adjustResource(BattleController.currentTarget, 0, -redMana);
            BattleController.adjustResource(BattleController.currentTarget, 1, -yellowMana);
            BattleController.adjustResource(BattleController.currentTarget, 2, -blueMana);
            BattleController.adjustResource(BattleController.currentTarget, 3, -greenMana);
            BattleController.adjustResource(BattleController.currentTarget, 4, -purpleMana);
            GameCanvas.refreshView();
            break;
        }

        case 115:
        {
            // The type 24 effect is added only when the target lacks type 25; code 130 and
            // getAiChance code 130 test for type 24.
            if(!BattleController.hasEffect(BattleController.currentTarget, 25))
                BattleController.addEffect(BattleController.currentTarget, 24, 11, TextUtil.getTextShorts(4019));
            BattleController.addDamage(BattleController.currentTarget, 10, false);
            GameCanvas.refreshView();
            break;
        }

        case 116:
            // Sets hit points straight to zero without addDamage; dirtyFlags gains bit 1 when the
            // target is the player and bit 2 otherwise.
            BattleController.hitPoints[BattleController.currentTarget] = 0;
            BattleController.dirtyFlags |= BattleController.currentTarget == BattleController.SIDE_PLAYER ? 1 : 2;
            break;

        case 117:
        {
            // Type 4 with attributes 5 and 0, plus type 34 with attributes -50 and 0, both on the
            // target and both lasting 6.
            int first = BattleController.addEffect(BattleController.currentTarget, 4, 6, TextUtil.getTextShorts(4021));
            BattleController.addEffectAttribute(BattleController.currentTarget, first, 5);
            BattleController.addEffectAttribute(BattleController.currentTarget, first, 0);
            int second = BattleController.addEffect(BattleController.currentTarget, 34, 6, TextUtil.getTextShorts(4021));
            BattleController.addEffectAttribute(BattleController.currentTarget, second, -50);
            BattleController.addEffectAttribute(BattleController.currentTarget, second, 0);
            GameCanvas.refreshView();
            break;
        }

        case 118:
        {
            // Same equipment check as code 35, but the doubled weapon damage is dealt as a single
            // hit.
            int weapon = BattleController.equippedItems[BattleController.currentSide][3];
            if(weapon != -1)
            {
                int weaponDamage = GameState.getItemDamage(weapon, BattleController.currentSide);
                if(weaponDamage > 0)
                {
                    BattleController.addDamage(BattleController.currentTarget, 2 * weaponDamage, false);
                    GameCanvas.refreshView();
                }
            }
            break;
        }

        case 119:
        {
            int blueMana = BattleController.curStats[BattleController.currentTarget][2];
            // Damage is 20 minus the target's stat 2, but at least 1: stat 7 gives 13, stat 25
            // gives 1.
            int damage = 20 - blueMana >= 1 ? 20 - blueMana : 1;
            BattleController.addDamage(BattleController.currentTarget, damage, false);
            BattleController.addEffect(BattleController.currentTarget, 16, 2, TextUtil.getTextShorts(4023));
            GameCanvas.refreshView();
            break;
        }

        case 120:
        {
            // Row is drawn from 0 to rows-2 and column from 1 to cols-1, so the 2 by 2 block
            // written below, one row down and one column left, stays inside the grid.
            int row = 0 + (GameCanvas.random.nextInt() & 0x7fffffff) % (BattleController.rows - 2 - 0 + 1);
            int col = 1 + (GameCanvas.random.nextInt() & 0x7fffffff) % (BattleController.cols - 1 - 1 + 1);
            BattleController.setTile(row, col, 0);
            BattleController.setTile(row + 1, col, 0);
            BattleController.setTile(row, col - 1, 0);
            BattleController.setTile(row + 1, col - 1, 0);
            break;
        }

        case 121:
        {
            int redMana = BattleController.curStats[BattleController.currentSide][0];
            // Stat 0 of 20 gives 25 + 5 = 30 damage, and the caster's whole stat 0 is removed
            // before the damage is dealt.
            int damage = 25 + redMana / 4;
            BattleController.adjustResource(BattleController.currentSide, 0, -redMana);
            BattleController.addDamage(BattleController.currentTarget, damage, false);
            GameCanvas.refreshView();
            break;
        }

        case 122:
            // Queues every tile of value 9 and commits, then does the same for value 10, so there
            // are two updateActions calls.
            clearTiles(9, true);
            clearTiles(10, true);
            break;

        case 123:
        {
            // Counts tiles of values 9 and 10 without removing them; ten points per tile become a
            // type 6 effect on the caster lasting 10.
            int amount = 10 * (BattleController.countTiles(9) + BattleController.countTiles(10));
            int effect = BattleController.addEffect(BattleController.currentSide, 6, 10, TextUtil.getTextShorts(4027));
            BattleController.addEffectAttribute(BattleController.currentSide, effect, 0);
            BattleController.addEffectAttribute(BattleController.currentSide, effect, amount);
            break;
        }

        case 124:
        {
            // Type 4 on the target with duration 0 and attributes 2 and 0.
            int effect = BattleController.addEffect(BattleController.currentTarget, 4, 0, TextUtil.getTextShorts(4028));
            BattleController.addEffectAttribute(BattleController.currentTarget, effect, 2);
            BattleController.addEffectAttribute(BattleController.currentTarget, effect, 0);
            break;
        }

        case 125:
        {
            // A random stat index 0 to 4: the target takes damage equal to that stat, the caster
            // takes half of it, and the target's stat is then reduced by the full amount.
            int color = 0 + (GameCanvas.random.nextInt() & 0x7fffffff) % 5;
            int mana = BattleController.curStats[BattleController.currentTarget][color];
            BattleController.addDamage(BattleController.currentTarget, mana, false);
            BattleController.addDamage(BattleController.currentSide, mana / 2, false);
            BattleController.adjustResource(BattleController.currentTarget, color, -mana);
            break;
        }

        case 126:
        {
            int effect = BattleController.addEffect(BattleController.currentTarget, 4, 20, TextUtil.getTextShorts(4030));
            BattleController.addEffectAttribute(BattleController.currentTarget, effect, 6);
            BattleController.addEffectAttribute(BattleController.currentTarget, effect, 0);
            GameCanvas.refreshView();
            break;
        }

        case 127:
        {
            // Heals the caster by twice the target's stat 4, then removes that stat from the
            // target.
            int purpleMana = BattleController.curStats[BattleController.currentTarget][4];
            BattleController.heal(BattleController.currentSide, 2 * purpleMana);
            BattleController.adjustResource(BattleController.currentTarget, 4, -purpleMana);
            break;
        }

        case 128:
        {
            // Two caster effects lasting 24, type 6 with attributes 50 and 0 and type 21 with 0
            // and 5, plus an extra move.
            int first = BattleController.addEffect(BattleController.currentSide, 6, 24, TextUtil.getTextShorts(4032));
            BattleController.addEffectAttribute(BattleController.currentSide, first, 50);
            BattleController.addEffectAttribute(BattleController.currentSide, first, 0);
            int second = BattleController.addEffect(BattleController.currentSide, 21, 24, TextUtil.getTextShorts(4032));
            BattleController.addEffectAttribute(BattleController.currentSide, second, 0);
            BattleController.addEffectAttribute(BattleController.currentSide, second, 5);
            BattleController.extraMove[BattleController.currentSide] = true;
            break;
        }

        case 129:
        {
            int amount = 5;
            // Amount 5 doubles to 10 when the target carries a type 5 effect whose first attribute
            // is 45, as code 45 creates.
            if(BattleController.hasEffectWithValue(BattleController.currentTarget, 5, 0, 45))
                amount *= 2;
            int effect = BattleController.addEffect(BattleController.currentTarget, 4, 8, TextUtil.getTextShorts(4033));
            BattleController.addEffectAttribute(BattleController.currentTarget, effect, amount);
            BattleController.addEffectAttribute(BattleController.currentTarget, effect, 0);
            GameCanvas.refreshView();
            break;
        }

        case 130:
        {
            int damage = 5;
            // Base 5 damage rises to 30 when the target carries a type 24 effect such as code 115
            // adds.
            if(BattleController.hasEffect(BattleController.currentTarget, 24))
                damage += 25;
            BattleController.addDamage(BattleController.currentTarget, damage, false);
            GameCanvas.refreshView();
            break;
        }

        case 131:
        {
            // Type 22 on the caster lasting 21, with two attributes both 0.
            int effect = BattleController.addEffect(BattleController.currentSide, 22, 21, TextUtil.getTextShorts(4035));
            BattleController.addEffectAttribute(BattleController.currentSide, effect, 0);
            BattleController.addEffectAttribute(BattleController.currentSide, effect, 0);
            break;
        }

        case 132:
            BattleController.addDamage(BattleController.currentTarget, 999, false);
            break;

        default:
            break;
        }
    }

    /**
     * Primary effect dispatcher for the caster currentSide against currentTarget; any code without
     * a case here goes to applyExtendedEffect.
     */
    public static void applyEffect(int code)
    {
        switch(code)
        {
        case 1:
        {
            // Half the value 0 tiles, rounded down, as damage; unlike code 26 the tiles stay on
            // the grid.
            int damage = BattleController.countTiles(0) / 2;
            BattleController.addDamage(BattleController.currentTarget, damage, false);
            break;
        }

        case 2:
        {
            int count = BattleController.countTiles(0);
            replaceTiles(0, -1);
            // Quarter of the removed value 0 tiles: 7 give 1, 3 give 0 and add no effect; this
            // addEffect call passes an extra true argument.
            int amount = count / 4;
            if(amount > 0)
            {
                int effect = BattleController.addEffect(BattleController.currentSide, 8, 0, TextUtil.getTextShorts(3906), true);
                BattleController.addEffectAttribute(BattleController.currentSide, effect, 0);
                BattleController.addEffectAttribute(BattleController.currentSide, effect, amount);
            }
            break;
        }

        case 3:
            // Fourteen placements of value 0 tiles where cellFlagFor of the cell shares a bit with
            // mask 16254.
            scatterTiles(16254, 0, 14);
            break;

        case 4:
            // Subtracts 10 from each of the target's five stats through adjustResource.
            for(int stat = 0; stat < 5; stat++)
                BattleController.adjustResource(BattleController.currentTarget, stat, -10);

            break;

        case 5:
            BattleController.addDamage(BattleController.currentTarget, 3, false);
            // Three damage plus an extra move for the caster.
            BattleController.extraMove[BattleController.currentSide] = true;
            GameCanvas.refreshView();
            break;

        case 7:
        {
            int count = BattleController.countTiles(3);
            replaceTiles(3, -1);
            // Two points per removed value 3 tile; with none, no effect is created.
            int amount = count * 2;
            if(amount > 0)
            {
                int effect = BattleController.addEffect(BattleController.currentSide, 6, 0, TextUtil.getTextShorts(3911));
                BattleController.addEffectAttribute(BattleController.currentSide, effect, 0);
                BattleController.addEffectAttribute(BattleController.currentSide, effect, amount);
            }
            break;
        }

        case 11:
        {
            // 12 tiles of values 9 and 10 give turns 1 + 2 = 3 and a duration of 6; the count is
            // taken before removal.
            int turns = 1 + (BattleController.countTiles(9) + BattleController.countTiles(10)) / 5;
            replaceTiles(9, -1);
            replaceTiles(10, -1);
            int effect = BattleController.addEffect(BattleController.currentTarget, 5, 2 * turns, TextUtil.getTextShorts(3915));
            BattleController.addEffectAttribute(BattleController.currentTarget, effect, 11);
            break;
        }

        case 12:
        {
            int effect = BattleController.addEffect(BattleController.currentTarget, 6, 7, TextUtil.getTextShorts(3916));
            BattleController.addEffectAttribute(BattleController.currentTarget, effect, -75);
            BattleController.addEffectAttribute(BattleController.currentTarget, effect, 0);
            BattleController.extraMove[BattleController.currentSide] = true;
            // Marks the target's side in dirtyFlags, bit 1 for the player and bit 2 for the other
            // side, after adding a type 6 effect with -75 as its first attribute.
            BattleController.dirtyFlags |= BattleController.currentTarget == BattleController.SIDE_PLAYER ? 1 : 2;
            break;
        }

        case 13:
        {
            int count = BattleController.countTiles(2);
            replaceTiles(2, -1);
            // Removed value 2 tiles are added one for one to the caster's stat 0.
            BattleController.adjustResource(BattleController.currentSide, 0, count);
            break;
        }

        case 14:
        {
            // A type 7 effect lasting 1 with attributes 0, 50 and 1, followed by an extra move.
            int effect = BattleController.addEffect(BattleController.currentSide, 7, 1, TextUtil.getTextShorts(3918));
            BattleController.addEffectAttribute(BattleController.currentSide, effect, 0);
            BattleController.addEffectAttribute(BattleController.currentSide, effect, 50);
            BattleController.addEffectAttribute(BattleController.currentSide, effect, 1);
            BattleController.extraMove[BattleController.currentSide] = true;
            break;
        }

        case 15:
        {
            // Read before the ten-tile scatter so the threshold of 25 tests the stat as it was at
            // cast time.
            int redMana = BattleController.curStats[BattleController.currentSide][0];
            scatterTiles(-1, 10, 3);
            if(redMana >= 25)
                BattleController.extraMove[BattleController.currentSide] = true;
            break;
        }

        case 16:
        {
            // One point per 25 hit points missing, rounded down: 100 missing gives 4 and 24
            // missing gives 0, which still creates the effect.
            int amount = (BattleController.maxHitPoints[BattleController.currentSide] - BattleController.hitPoints[BattleController.currentSide]) / 25;
            int effect = BattleController.addEffect(BattleController.currentSide, 8, 0, TextUtil.getTextShorts(3920), true);
            BattleController.addEffectAttribute(BattleController.currentSide, effect, 0);
            BattleController.addEffectAttribute(BattleController.currentSide, effect, amount);
            BattleController.extraMove[BattleController.currentSide] = true;
            break;
        }

        case 17:
            // Eight damage, then the 3 by 3 block around the selected cell is queued, skipping
            // positions outside the grid.
            BattleController.addDamage(BattleController.currentTarget, 8, false);
            for(int n = 0; n < 9; n++)
            {
                int row = BattleController.selectedColumn + BattleController.neighborOffsets[n][0];
                int col = BattleController.selectedRow + BattleController.neighborOffsets[n][1];
                if(row >= 0 && row < BattleController.rows && col >= 0 && col < BattleController.cols)
                    BattleController.addAction(row, col);
            }

            BattleController.updateActions();
            break;

        case 18:
        {
            int effect = BattleController.addEffect(BattleController.currentSide, 8, 13, TextUtil.getTextShorts(3922));
            BattleController.addEffectAttribute(BattleController.currentSide, effect, 100);
            BattleController.addEffectAttribute(BattleController.currentSide, effect, 0);
            break;
        }

        case 19:
            BattleController.addDamage(BattleController.currentTarget, 10, false);
            // Queues the last two columns of every row, so the grid needs at least two columns.
            for(int row = 0; row < BattleController.rows; row++)
            {
                BattleController.addAction(row, BattleController.cols - 1);
                BattleController.addAction(row, BattleController.cols - 2);
            }

            BattleController.updateActions();
            break;

        case 20:
        {
            // Type 20 on the caster lasting 13 with attributes 25 and 0.
            int effect = BattleController.addEffect(BattleController.currentSide, 20, 13, TextUtil.getTextShorts(3924));
            BattleController.addEffectAttribute(BattleController.currentSide, effect, 25);
            BattleController.addEffectAttribute(BattleController.currentSide, effect, 0);
            break;
        }

        case 21:
            // Adds 50 ammo and an extra move.
            BattleController.ammo[BattleController.currentSide] += 50;
            BattleController.extraMove[BattleController.currentSide] = true;
            break;

        case 30:
        {
            int next;
            // Steps the selected tile forward: 12 becomes 14, 13 becomes 15, 14 becomes 16, 15 to
            // 17 become 17, and any other value becomes 13.
            switch(BattleController.grid[BattleController.selectedColumn][BattleController.selectedRow])
            {
            case 12:
                next = 14;
                break;

            case 13:
                next = 15;
                break;

            case 14:
                next = 16;
                break;

            case 15:
            case 16:
            case 17:
                next = 17;
                break;

            default:
                next = 13;
                break;
            }
            BattleController.setTile(BattleController.selectedColumn, BattleController.selectedRow, next);
            break;
        }

        case 31:
        {
            // Stat 2 of 10 gives 5 + 3 = 8 damage.
            int damage = 5 + BattleController.curStats[BattleController.currentSide][2] / 3;
            BattleController.addDamage(BattleController.currentTarget, damage, false);
            GameCanvas.refreshView();
            break;
        }

        case 46:
        {
            int purpleMana = BattleController.curStats[BattleController.currentSide][4];
            // A type 10 effect with first attribute 46, which the damage multipliers of codes 47,
            // 62, 65, 67, 73, 75 and 76 test with hasEffectWithValue(side, 10, 0, 46).
            int effect = BattleController.addEffect(BattleController.currentSide, 10, 0, TextUtil.getTextShorts(3950));
            BattleController.addEffectAttribute(BattleController.currentSide, effect, 46);
            BattleController.addEffectAttribute(BattleController.currentSide, effect, 4);
            BattleController.addEffectAttribute(BattleController.currentSide, effect, 0);
            BattleController.addEffectAttribute(BattleController.currentSide, effect, 100);
            BattleController.addEffectAttribute(BattleController.currentSide, effect, 2);
            // The extra move is granted only when stat 4, read before the effect was added, is 13
            // or less.
            if(purpleMana <= 13)
                BattleController.extraMove[BattleController.currentSide] = true;
            break;
        }

        case 47:
        {
            // Damage is the count of value 2 tiles times a multiplier; see code 62 for how the
            // multiplier is built.
            int count = BattleController.countTiles(2);
            int multiplier = 1;
            if(BattleController.hasEffectWithValue(BattleController.currentSide, 10, 0, 46))
                multiplier *= 2;
            if(BattleController.hasEffect(BattleController.currentTarget, 5))
                multiplier *= 2;
            if(BattleController.hasEffectWithValue(BattleController.currentTarget, 11, 0, 69))
                multiplier *= 2;
            int damage = count * multiplier;
            // The tiles become value 4 after the count was taken, so the conversion does not
            // change the damage.
            replaceTiles(2, 4);
            BattleController.addDamage(BattleController.currentTarget, damage, false);
            break;
        }

        case 52:
            // Adds 4 to the target's stat 0; if that brings it exactly to its maximum, the target
            // takes damage equal to the maximum and loses half of it again.
            BattleController.adjustResource(BattleController.currentTarget, 0, 4);
            if(BattleController.curStats[BattleController.currentTarget][0] == BattleController.maxStats[BattleController.currentTarget][0])
            {
                BattleController.addDamage(BattleController.currentTarget, BattleController.maxStats[BattleController.currentTarget][0], false);
                BattleController.adjustResource(BattleController.currentTarget, 0, -BattleController.maxStats[BattleController.currentTarget][0] / 2);
                // Leaving here skips the extra move and the dirty flag, so both apply only when
                // the maximum was not reached.
                break;
            }
            BattleController.extraMove[BattleController.currentSide] = true;
            BattleController.dirtyFlags |= BattleController.currentTarget == BattleController.SIDE_PLAYER ? 1 : 2;
            break;

        case 57:
            // A type 11 effect with no attributes; the multiplier checks need a type 11 effect
            // whose first attribute is 69, which only code 69 attaches.
            BattleController.addEffect(BattleController.currentTarget, 11, 6, TextUtil.getTextShorts(3961));
            break;

        case 62:
        {
            int count = BattleController.countTiles(0);
            // Multiplier starts at 1 and doubles for each of three conditions: the caster holds a
            // type 10 effect with first attribute 46, the target holds any type 5 effect, and the
            // target holds a type 11 effect with first attribute 69; with all three, 6 tiles deal
            // 48.
            int multiplier = 1;
            if(BattleController.hasEffectWithValue(BattleController.currentSide, 10, 0, 46))
                multiplier *= 2;
            if(BattleController.hasEffect(BattleController.currentTarget, 5))
                multiplier *= 2;
            if(BattleController.hasEffectWithValue(BattleController.currentTarget, 11, 0, 69))
                multiplier *= 2;
            int damage = count * multiplier;
            replaceTiles(0, 4);
            BattleController.addDamage(BattleController.currentTarget, damage, false);
            break;
        }

        case 65:
        {
            int count = BattleController.countTiles(1);
            int multiplier = 1;
            if(BattleController.hasEffectWithValue(BattleController.currentSide, 10, 0, 46))
                multiplier *= 2;
            if(BattleController.hasEffect(BattleController.currentTarget, 5))
                multiplier *= 2;
            if(BattleController.hasEffectWithValue(BattleController.currentTarget, 11, 0, 69))
                multiplier *= 2;
            int damage = count * multiplier;
            replaceTiles(1, 4);
            BattleController.addDamage(BattleController.currentTarget, damage, false);
            break;
        }

        case 66:
        {
            // Duration 4 * 2 = 8, with attributes 0, 1 and 63 in that order.
            int effect = BattleController.addEffect(BattleController.currentTarget, 9, 4 * 2, TextUtil.getTextShorts(3970));
            BattleController.addEffectAttribute(BattleController.currentTarget, effect, 0);
            BattleController.addEffectAttribute(BattleController.currentTarget, effect, 1);
            BattleController.addEffectAttribute(BattleController.currentTarget, effect, 63);
            break;
        }

        case 67:
        {
            int count = BattleController.countTiles(3);
            int multiplier = 1;
            if(BattleController.hasEffectWithValue(BattleController.currentSide, 10, 0, 46))
                multiplier *= 2;
            if(BattleController.hasEffect(BattleController.currentTarget, 5))
                multiplier *= 2;
            if(BattleController.hasEffectWithValue(BattleController.currentTarget, 11, 0, 69))
                multiplier *= 2;
            int damage = count * multiplier;
            replaceTiles(3, 4);
            BattleController.addDamage(BattleController.currentTarget, damage, false);
            break;
        }

        case 68:
            BattleController.adjustResource(BattleController.currentSide, 4, 5);
            BattleController.extraMove[BattleController.currentSide] = true;
            break;

        case 69:
        {
            // Stat 3 of 16 gives turns 4 + 2 = 6 and a duration of 12; the effect's first
            // attribute is 69, the value the multiplier checks look for.
            int turns = 4 + BattleController.curStats[BattleController.currentSide][3] / 8;
            int effect = BattleController.addEffect(BattleController.currentTarget, 11, turns * 2, TextUtil.getTextShorts(3973));
            BattleController.addEffectAttribute(BattleController.currentTarget, effect, 69);
            BattleController.extraMove[BattleController.currentSide] = true;
            break;
        }

        case 70:
        {
            int count = 0;
            // Counts value 2 tiles in the valid cells of the 3 by 3 block around the selection and
            // queues them all before the effects are built.
            for(int n = 0; n < 9; n++)
            {
                int row = BattleController.selectedColumn + BattleController.neighborOffsets[n][0];
                int col = BattleController.selectedRow + BattleController.neighborOffsets[n][1];
                if(row >= 0 && row < BattleController.rows && col >= 0 && col < BattleController.cols)
                {
                    if(BattleController.grid[row][col] == 2)
                        count++;
                    BattleController.addAction(row, col);
                }
            }

            BattleController.updateActions();
            int first = BattleController.addEffect(BattleController.currentTarget, 6, 21, TextUtil.getTextShorts(3974));
            BattleController.addEffectAttribute(BattleController.currentTarget, first, 0);
            // Both target effects scale with the count: 3 tiles give -75 on the type 6 effect and
            // -3 on the type 8 effect, each lasting 21.
            BattleController.addEffectAttribute(BattleController.currentTarget, first, -25 * count);
            int second = BattleController.addEffect(BattleController.currentTarget, 8, 21, TextUtil.getTextShorts(3974));
            BattleController.addEffectAttribute(BattleController.currentTarget, second, 0);
            BattleController.addEffectAttribute(BattleController.currentTarget, second, -1 * count);
            break;
        }

        case 71:
        {
            // The selected tile value picks the target stat to halve; 9 becomes 5 after losing 4,
            // and the selected cell is emptied.
            int tile = BattleController.grid[BattleController.selectedColumn][BattleController.selectedRow];
            int half = BattleController.curStats[BattleController.currentTarget][tile] / 2;
            BattleController.setTile(BattleController.selectedColumn, BattleController.selectedRow, -1);
            BattleController.adjustResource(BattleController.currentTarget, tile, -half);
            BattleController.extraMove[BattleController.currentSide] = true;
            BattleController.dirtyFlags |= BattleController.currentTarget == BattleController.SIDE_PLAYER ? 1 : 2;
            break;
        }

        case 72:
        {
            // Type 5 on the target with first attribute 72, which also satisfies the any-type-5
            // multiplier test, and type 7 on the caster with attributes 0 and 100.
            int first = BattleController.addEffect(BattleController.currentTarget, 5, 6, TextUtil.getTextShorts(3976));
            BattleController.addEffectAttribute(BattleController.currentTarget, first, 72);
            int second = BattleController.addEffect(BattleController.currentSide, 7, 6, TextUtil.getTextShorts(3976));
            BattleController.addEffectAttribute(BattleController.currentSide, second, 0);
            BattleController.addEffectAttribute(BattleController.currentSide, second, 100);
            break;
        }

        case 73:
        {
            // gain starts at stat 3 and doubles under the caster's type 10 effect with first
            // attribute 46; healing is gain capped at the missing hit points, and the stat drops
            // by its own value capped the same way.
            int missing = BattleController.maxHitPoints[BattleController.currentSide] - BattleController.hitPoints[BattleController.currentSide];
            int gain = BattleController.curStats[BattleController.currentSide][3];
            if(BattleController.hasEffectWithValue(BattleController.currentSide, 10, 0, 46))
                gain *= 2;
            // With stat 3 at 10 and 15 missing, a doubled gain of 20 heals 15 while spending only
            // 10; without doubling it heals 10 and spends 10.
            int spent = BattleController.curStats[BattleController.currentSide][3] <= missing ? BattleController.curStats[BattleController.currentSide][3] : missing;
            int restored = gain <= missing ? gain : missing;
            BattleController.heal(BattleController.currentSide, restored);
            BattleController.curStats[BattleController.currentSide][3] -= spent;
            break;
        }

        case 74:
        {
            // Passes the item in equipment slot 3 to TileMap.useItem when one is equipped.
            int weapon = BattleController.equippedItems[BattleController.currentSide][3];
            if(weapon != -1)
            {
                TileMap.useItem(weapon);
                GameCanvas.refreshView();
            }
            break;
        }

        case 75:
        {
            int firstWeapon = BattleController.equippedItems[BattleController.currentSide][2];
            int secondWeapon = BattleController.equippedItems[BattleController.currentSide][3];
            // Both slots 2 and 3 must be filled; their damages are summed, multiplied as in code
            // 62, and dealt only if positive.
            if(firstWeapon != -1 && secondWeapon != -1)
            {
                int total = GameState.getItemDamage(firstWeapon, BattleController.currentSide) + GameState.getItemDamage(secondWeapon, BattleController.currentSide);
                int multiplier = 1;
                if(BattleController.hasEffectWithValue(BattleController.currentSide, 10, 0, 46))
                    multiplier *= 2;
                if(BattleController.hasEffect(BattleController.currentTarget, 5))
                    multiplier *= 2;
                if(BattleController.hasEffectWithValue(BattleController.currentTarget, 11, 0, 69))
                    multiplier *= 2;
                int damage = total * multiplier;
                if(damage > 0)
                    BattleController.addDamage(BattleController.currentTarget, damage, false);
            }
            break;
        }

        case 76:
        {
            int count = BattleController.countTiles(4);
            // Starts at 2 instead of 1, so the multiplier ranges from 2 to 16 and 6 tiles deal
            // between 12 and 96.
            int multiplier = 2;
            if(BattleController.hasEffectWithValue(BattleController.currentSide, 10, 0, 46))
                multiplier *= 2;
            if(BattleController.hasEffect(BattleController.currentTarget, 5))
                multiplier *= 2;
            if(BattleController.hasEffectWithValue(BattleController.currentTarget, 11, 0, 69))
                multiplier *= 2;
            int damage = count * multiplier;
            replaceTiles(4, -1);
            BattleController.addDamage(BattleController.currentTarget, damage, false);
            break;
        }

        case 77:
        {
            int count = BattleController.countTiles(4);
            replaceTiles(4, -1);
            // Five points per removed value 4 tile; with none, no effect is created.
            int amount = count * 5;
            if(amount > 0)
            {
                int effect = BattleController.addEffect(BattleController.currentSide, 6, 0, TextUtil.getTextShorts(3981));
                BattleController.addEffectAttribute(BattleController.currentSide, effect, 0);
                BattleController.addEffectAttribute(BattleController.currentSide, effect, amount);
            }
            break;
        }

        case 78:
        {
            // Damage is 1 plus a fifth of the caster's skull damage, and the caster's temporary
            // effects are cleared afterwards.
            int damage = 1 + BattleController.getSkullDamage(BattleController.currentSide) / 5;
            BattleController.addDamage(BattleController.currentTarget, damage, false);
            BattleController.removeTemporaryEffects(BattleController.currentSide);
            break;
        }

        case 79:
            BattleController.setTile(BattleController.selectedColumn, BattleController.selectedRow, 8);
            break;

        case 80:
        {
            // Takes up to 5 ammo from the target and gives the caster exactly what was taken: 3 in
            // stock moves 3.
            int amount = BattleController.ammo[BattleController.currentTarget] <= 5 ? BattleController.ammo[BattleController.currentTarget] : 5;
            BattleController.ammo[BattleController.currentTarget] -= amount;
            if(amount > 0)
                BattleController.ammo[BattleController.currentSide] += amount;
            break;
        }

        case 81:
        {
            // Stat 1 of 14 gives turns 2 + 2 = 4 and a type 5 effect lasting 8 with attribute 81.
            int turns = 2 + BattleController.curStats[BattleController.currentSide][1] / 7;
            int effect = BattleController.addEffect(BattleController.currentTarget, 5, 2 * turns, TextUtil.getTextShorts(3985));
            BattleController.addEffectAttribute(BattleController.currentTarget, effect, 81);
            GameCanvas.refreshView();
            break;
        }

        case 82:
        {
            // Stat 1 of 12 gives turns 5 + 2 = 7 and a duration of 15.
            int turns = 5 + BattleController.curStats[BattleController.currentSide][1] / 6;
            int effect = BattleController.addEffect(BattleController.currentSide, 12, 2 * turns + 1, TextUtil.getTextShorts(3986));
            BattleController.addEffectAttribute(BattleController.currentSide, effect, 75);
            BattleController.extraMove[BattleController.currentSide] = true;
            break;
        }

        case 83:
        {
            // Half the value 8 tiles become ammo, 7 tiles giving 3, and those tiles turn into
            // value 3.
            int amount = BattleController.countTiles(8) / 2;
            replaceTiles(8, 3);
            if(amount > 0)
                BattleController.ammo[BattleController.currentSide] += amount;
            break;
        }

        case 84:
        {
            // Stat 2 of 12 gives turns 7 and duration 15; the target's side index is stored as the
            // third attribute.
            int turns = 5 + BattleController.curStats[BattleController.currentSide][2] / 6;
            int effect = BattleController.addEffect(BattleController.currentSide, 13, turns * 2 + 1, TextUtil.getTextShorts(3988));
            BattleController.addEffectAttribute(BattleController.currentSide, effect, 0);
            BattleController.addEffectAttribute(BattleController.currentSide, effect, 5);
            BattleController.addEffectAttribute(BattleController.currentSide, effect, BattleController.currentTarget);
            break;
        }

        case 85:
        {
            int count = BattleController.countTiles(8);
            replaceTiles(8, -1);
            // One hit point per removed value 8 tile.
            if(count > 0)
                BattleController.heal(BattleController.currentSide, count);
            break;
        }

        case 86:
        {
            // Adds type 14 to the caster and then strips the caster's own type 5 and type 34
            // effects; getAiChance code 45 is zero while the target holds type 14.
            int turns = 8 + BattleController.curStats[BattleController.currentSide][1] / 6;
            BattleController.addEffect(BattleController.currentSide, 14, turns * 2, TextUtil.getTextShorts(3990));
            BattleController.removeEffectsOfType(BattleController.currentSide, 5);
            BattleController.removeEffectsOfType(BattleController.currentSide, 34);
            break;
        }

        case 87:
            replaceTiles(1, 8);
            break;

        case 88:
        {
            // A type 15 effect lasting 0 whose only attribute is the target's side index.
            int effect = BattleController.addEffect(BattleController.currentSide, 15, 0, TextUtil.getTextShorts(3992));
            BattleController.addEffectAttribute(BattleController.currentSide, effect, BattleController.currentTarget);
            break;
        }

        case 89:
            // Fifteen placements of value 8 tiles on cells whose cellFlagFor shares a bit with
            // mask 16191.
            scatterTiles(16223, 8, 15);
            break;

        case 90:
        {
            int turns = 5;
            // Half the target's skull damage moves from target to caster as a pair of type 6
            // effects lasting 10, and dirtyFlags value 3 marks both sides.
            int amount = BattleController.getSkullDamage(BattleController.currentTarget) / 2;
            if(amount > 0)
            {
                int loss = BattleController.addEffect(BattleController.currentTarget, 6, turns * 2, TextUtil.getTextShorts(3994));
                BattleController.addEffectAttribute(BattleController.currentTarget, loss, 0);
                BattleController.addEffectAttribute(BattleController.currentTarget, loss, -amount);
                int gain = BattleController.addEffect(BattleController.currentSide, 6, turns * 2, TextUtil.getTextShorts(3994));
                BattleController.addEffectAttribute(BattleController.currentSide, gain, 0);
                BattleController.addEffectAttribute(BattleController.currentSide, gain, amount);
                BattleController.dirtyFlags |= 3;
            }
            // The extra move is granted even when the amount is zero and no effect was added.
            BattleController.extraMove[BattleController.currentSide] = true;
            break;
        }

        case 91:
        {
            // Returning here ends the call as a break would, since nothing follows the switch; no
            // bonus applies without an item in slot 2.
            if(BattleController.equippedItems[BattleController.currentSide][2] == -1)
                return;
            // A caster skull damage of 25 gives 3 to each of the five stats.
            int bonus = BattleController.getSkullDamage(BattleController.currentSide) / 10 + 1;
            for(int stat = 0; stat < 5; stat++)
                BattleController.adjustResource(BattleController.currentSide, stat, bonus);

            break;
        }

        case 92:
            // Places one value 10 tile per 25 hit points the caster is missing, so fewer than 25
            // missing places none.
            scatterTiles(16191, 10, (BattleController.maxHitPoints[BattleController.currentSide] - BattleController.hitPoints[BattleController.currentSide]) / 25);
            break;

        case 93:
            // For every value 8 tile, queues each valid cell of its 3 by 3 block; the grid is not
            // changed until updateActions, so only tiles present before the scan trigger.
            for(int row = 0; row < BattleController.rows; row++)
            {
                for(int col = 0; col < BattleController.cols; col++)
                    if(BattleController.grid[row][col] == 8)
                    {
                        for(int n = 0; n < 9; n++)
                        {
                            int nRow = row + BattleController.neighborOffsets[n][0];
                            int nCol = col + BattleController.neighborOffsets[n][1];
                            if(nRow >= 0 && nRow < BattleController.rows && nCol >= 0 && nCol < BattleController.cols)
                                BattleController.addAction(nRow, nCol);
                        }

                    }

            }

            BattleController.updateActions();
            break;

        case 94:
        {
            // Every cell matching the selected tile's value, the selected cell included, is
            // queued.
            int tile = BattleController.grid[BattleController.selectedColumn][BattleController.selectedRow];
            for(int row = 0; row < BattleController.rows; row++)
            {
                for(int col = 0; col < BattleController.cols; col++)
                    if(BattleController.grid[row][col] == tile)
                        BattleController.addAction(row, col);

            }

            BattleController.updateActions();
            break;
        }

        case 95:
        {
            // Stat 1 is emptied and each 5 points become a 4 damage hit: 23 gives 4 hits for 16
            // damage in total.
            int hits = BattleController.curStats[BattleController.currentSide][1] / 5;
            BattleController.curStats[BattleController.currentSide][1] = 0;
            for(int n = 0; n < hits; n++)
                BattleController.addDamage(BattleController.currentTarget, 4, false);

            break;
        }

        case 96:
        {
            // Type 10 with first attribute 96, which getAiChance code 96 tests to avoid casting it
            // twice.
            int effect = BattleController.addEffect(BattleController.currentSide, 10, 0, TextUtil.getTextShorts(4000));
            BattleController.addEffectAttribute(BattleController.currentSide, effect, 96);
            BattleController.addEffectAttribute(BattleController.currentSide, effect, 2);
            BattleController.addEffectAttribute(BattleController.currentSide, effect, 0);
            BattleController.addEffectAttribute(BattleController.currentSide, effect, 100);
            BattleController.addEffectAttribute(BattleController.currentSide, effect, 2);
            break;
        }

        case 97:
        {
            int redMana = BattleController.curStats[BattleController.currentSide][0];
            // The caster's stat 0 is zeroed directly and its former value becomes the first
            // attribute of a type 7 effect.
            BattleController.curStats[BattleController.currentSide][0] = 0;
            int effect = BattleController.addEffect(BattleController.currentSide, 7, 0, TextUtil.getTextShorts(4001));
            BattleController.addEffectAttribute(BattleController.currentSide, effect, redMana);
            BattleController.addEffectAttribute(BattleController.currentSide, effect, 0);
            BattleController.addEffectAttribute(BattleController.currentSide, effect, 1);
            break;
        }

        case 98:
        {
            // A third of the target's ammo as damage, rounded down, and the target's ammo is then
            // emptied.
            int damage = BattleController.ammo[BattleController.currentTarget] / 3;
            BattleController.ammo[BattleController.currentTarget] = 0;
            if(damage > 0)
            {
                BattleController.addDamage(BattleController.currentTarget, damage, false);
                GameCanvas.refreshView();
            }
            break;
        }

        case 99:
            // Every value 8 tile becomes value 2.
            replaceTiles(8, 2);
            break;

        case 100:
        {
            // The selected cell becomes value 10 regardless of what it held.
            BattleController.setTile(BattleController.selectedColumn, BattleController.selectedRow, 10);
            break;
        }

        default:
            applyExtendedEffect(code);
            break;
        }
    }

    /**
     * Name text is id 3904 plus the code, the same id drawItemPanel reads for the title.
     */
    public static String getLabel(int code)
    {
        return TextUtil.getString(3904 + code);
    }

    /**
     * Description text is id 4037 plus the code, the same id drawItemPanel passes to openTextBox.
     */
    public static int getTextId(int code)
    {
        return 4037 + code;
    }

    /**
     * When destroy is false nothing is queued and updateActions is not called, so the call has no
     * effect at all.
     */
    public static void clearTiles(int type, boolean destroy)
    {
        for(int r = 0; r < BattleController.rows; r++)
        {
            for(int c = 0; c < BattleController.cols; c++)
                if(BattleController.grid[r][c] == type && destroy)
                    BattleController.addAction(r, c);

        }

        if(destroy)
            BattleController.updateActions();
    }

    /**
     * Every tile equal to before is set to after, and a sprite coloured by the old tile is added
     * at that cell.
     */
    public static void replaceTiles(int before, int after)
    {
        for(int r = 0; r < BattleController.rows; r++)
        {
            for(int c = 0; c < BattleController.cols; c++)
                if(BattleController.grid[r][c] == before)
                {
                    // The colour is read before setTile because afterwards the cell holds the new
                    // value.
                    byte color = BattleController.colorCode(BattleController.grid[r][c]);
                    BattleController.setTile(r, c, after);
                    BattleController.addSprite(r, c, 1, color);
                }

        }

    }

    /**
     * Places count tiles of the given type; each placement walks from a random cell to the first
     * cell whose cellFlagFor shares a bit with mask, or to any cell when mask is -1.
     */
    public static void scatterTiles(int mask, int type, int count)
    {
        int n = 0;
        while(n < count) 
        {
            boolean placed = false;
            // If a full pass finds no matching cell, another random start is tried, so a mask that
            // no cell matches makes this loop endless; a count of zero or less places nothing.
            while(!placed) 
            {
                int cells = BattleController.rows * BattleController.cols;
                int pos = 0 + (GameCanvas.random.nextInt() & 0x7fffffff) % (cells - 1 - 0 + 1);
                for(int tries = 0; tries < cells; tries++)
                {
                    int r = pos / BattleController.cols;
                    int c = pos % BattleController.cols;
                    if(mask == -1 || (BattleController.cellFlagFor(BattleController.grid[r][c]) & mask) != 0)
                    {
                        // A cell already holding the type can be picked again, so fewer distinct
                        // cells than count may change.
                        BattleController.setTile(r, c, type);
                        placed = true;
                        break;
                    }
                    pos = (pos + 1) % cells;
                }

            }

            n++;
        }
    }

    /**
     * Lays out from the top: a name panel sized to the wrapped name, the cost row, the cooldown
     * line when the cooldown is positive, then the description text box in the remaining height.
     */
    public static void drawItemPanel(Graphics g, int code, int side, int ix, int iy, int w, int h, int flag)
    {
        short name[] = TextUtil.getTextShorts(3904 + code);
        // Panel height is the number of wrapped lines times lineHeight plus 10, wrapping the name
        // to w minus 10.
        int nameH = TextUtil.lineHeight * TextUtil.countLines(name, w - 10) + 10;
        iy += 2;
        int top = iy;
        PagedList.drawPanel(g, 2, ix, iy, w, nameH, 6703947, 12, true, name, 3);
        // The cost row is drawn across the full screen width from x 0, not within ix and w, and
        // its return value is the next free y.
        int y = drawItemRow(g, code, 0, iy + (nameH + 5), GameCanvas.screenWidth, false);
        // Column 5 for the player's side and column 6 otherwise, as in getCooldown.
        byte cooldown = spellTable[code][side == BattleController.SIDE_PLAYER ? 5 : 6];
        if(cooldown > 0)
        {
            y += 5;
            // Parameter 27 is set to the cooldown before string 439 is drawn centered on the
            // panel.
            TextUtil.setParam(27, (new StringBuffer()).append("").append(cooldown).toString());
            TextUtil.drawText(g, TextUtil.toChars(TextUtil.getString(439)), ix + (w >> 1), y, Graphics.HCENTER | Graphics.BOTTOM);
            y += TextUtil.lineHeight;
        }
        // The text box is opened only while hintShown is false, so later calls draw the box
        // already open; its height is whatever is left of h below y.
        if(!hintShown)
        {
            GameCanvas.openTextBox(ix, y, w, h - (y - top), 4037 + code, Graphics.TOP | Graphics.LEFT);
            hintShown = true;
        }
        GameCanvas.drawTextBox(g);
    }

    /**
     * Same as drawItemRowAt with alignX -1, which turns off the left clamp.
     */
    public static int drawItemRow(Graphics g, int code, int ix, int iy, int w, boolean withCooldown)
    {
        return drawItemRowAt(g, code, ix, iy, w, withCooldown, -1);
    }

    public static int drawItemRowAt(Graphics g, int code, int ix, int iy, int w, boolean withCooldown, int alignX)
    {
        Sprite icons = GameCanvas.sprites[26];
        int costIconW = icons.frameWidth(27);
        // The icon height is the taller of frames 27 and 35, and the row height is the larger of
        // that and lineHeight.
        int iconH = icons.frameHeight(27) >= icons.frameHeight(35) ? icons.frameHeight(27) : icons.frameHeight(35);
        int rowH = TextUtil.lineHeight <= iconH ? iconH : TextUtil.lineHeight;
        int side = 0;
        // The side defaults to 0 and switches to 1 only in game state 70 with battle mode 10 when
        // the first list's selection is above 1.
        if(GameCanvas.gameState == 70 && BattleController.mode == 10)
            side = GameCanvas.lists[0].getSelected() <= 1 ? 0 : 1;
        byte cooldown = spellTable[code][side != BattleController.SIDE_PLAYER ? 6 : 5];
        int slotW[] = new int[6];
        int slotsW = 0;
        // Slot widths for five costs plus the cooldown: a cost of 12 with a 10 pixel icon and 14
        // pixel text takes 10 + 2 + 14 + 5 = 31; zero costs and, without withCooldown, the
        // cooldown slot take none.
        for(int i = 0; i <= 5; i++)
        {
            slotW[i] = 0;
            if(i < 5)
            {
                if(spellTable[code][i] > 0)
                    slotW[i] = costIconW + 2 + TextUtil.stringWidth((new StringBuffer()).append("").append(spellTable[code][i]).toString()) + 5;
            } else
            if(withCooldown && cooldown > 0)
                slotW[i] = icons.frameWidth(35) + 2 + TextUtil.stringWidth((new StringBuffer()).append("").append(cooldown).toString()) + 5;
            slotsW += slotW[i];
        }

        // Centres the used slots within w; when alignX is positive and the centred start falls
        // left of it, the row starts one pixel right of alignX.
        int px = ix + (w - slotsW) / 2;
        if(alignX > 0 && px < alignX)
            px = alignX + 1;
        // ry is the baseline shared by the icons and text: the bottom of the row less the text's
        // ascent part.
        int ry = (iy + rowH) - (TextUtil.lineHeight - TextUtil.getDescent());
        int ty = TextUtil.lineHeight - TextUtil.getDescent();
        for(int i = 0; i <= 5; i++)
        {
            String s = null;
            if(i < 5)
            {
                if(spellTable[code][i] > 0)
                {
                    icons.drawFrame(g, 27 + i, px, ry - icons.frameHeight(27 + i), 0);
                    s = (new StringBuffer()).append("").append(spellTable[code][i]).toString();
                }
            } else
            if(withCooldown && cooldown > 0)
            {
                // Shows remaining over total: the first of the player's slots holding this code
                // contributes its cooldown counter, so a cooldown of 5 with 2 left shows 3/5.
                int left = cooldown;
                icons.drawFrame(g, 35, px, ry - iconH, 0);
                for(int j = 0; j < BattleController.SPELL_SLOTS; j++)
                {
                    if(BattleController.spellSlots == null || BattleController.spellSlots[GameCanvas.playerIndex][j] != code)
                        continue;
                    left -= BattleController.spellCooldowns[GameCanvas.playerIndex][j];
                    break;
                }

                // Without spellSlots only the total cooldown is shown.
                s = (new StringBuffer()).append(BattleController.spellSlots != null ? (new StringBuffer()).append(left).append("/").toString() : "").append(cooldown).toString();
            }
            if(s != null)
            {
                TextUtil.drawText(g, TextUtil.toChars(s), px + (i >= 5 ? icons.frameWidth(35) : costIconW) + 2, ry + ty, Graphics.LEFT | Graphics.BOTTOM);
                // The pen only moves for slots that drew text, matching the zero widths given to
                // empty slots.
                px += slotW[i];
            }
        }

        // Returns the y just below the row.
        ry += rowH;
        return ry;
    }

    public static int getIconIndex(int code)
    {
        // Frame index into the icon set; codes not listed keep 59.
        int idx = 59;
        switch(code)
        {
        case 0:
            idx = 42;
            break;

        case 1:
        case 5:
        case 6:
        case 17:
        case 19:
        case 26:
        case 31:
        case 32:
        case 36:
        case 39:
        case 40:
        case 43:
        case 47:
        case 59:
        case 62:
        case 63:
        case 65:
        case 67:
        case 76:
        case 78:
        case 95:
        case 98:
        case 105:
        case 106:
        case 109:
        case 113:
        case 115:
        case 118:
        case 119:
        case 121:
        case 125:
        case 130:
        case 132:
            idx = 47;
            break;

        case 2:
        case 16:
        case 18:
        case 53:
            idx = 48;
            break;

        case 3:
            idx = 67;
            break;

        case 4:
        case 66:
            idx = 78;
            break;

        case 7:
        case 27:
        case 64:
        case 77:
        case 82:
        case 102:
        case 103:
        case 108:
        case 123:
        case 128:
            idx = 52;
            break;

        case 8:
        case 29:
        case 54:
        case 60:
        case 93:
        case 101:
        case 122:
            idx = 61;
            break;

        case 9:
        case 10:
        case 24:
        case 73:
        case 85:
        case 127:
            idx = 55;
            break;

        case 11:
        case 45:
        case 50:
        case 72:
        case 81:
            idx = 64;
            break;

        case 12:
        case 70:
            idx = 53;
            break;

        case 13:
            idx = 79;
            break;

        case 14:
        case 97:
        case 131:
            idx = 50;
            break;

        case 15:
        case 100:
            idx = 57;
            break;

        case 20:
        case 112:
            idx = 73;
            break;

        case 21:
        case 37:
        case 38:
        case 58:
        case 83:
            idx = 60;
            break;

        case 22:
        case 23:
        case 25:
        case 92:
            idx = 56;
            break;

        case 28:
        case 71:
        case 88:
        case 114:
            idx = 59;
            break;

        case 30:
            idx = 70;
            break;

        case 33:
        case 34:
            idx = 62;
            break;

        case 35:
        case 74:
        case 75:
            idx = 66;
            break;

        case 41:
        case 42:
        case 48:
        case 87:
        case 120:
            idx = 54;
            break;

        case 44:
            idx = 43;
            break;

        case 46:
        case 96:
            idx = 65;
            break;

        case 49:
        case 117:
        case 124:
        case 126:
        case 129:
            idx = 51;
            break;

        case 51:
        case 55:
            idx = 72;
            break;

        case 52:
            idx = 80;
            break;

        case 56:
            idx = 49;
            break;

        case 57:
        case 69:
            idx = 71;
            break;

        case 61:
            idx = 77;
            break;

        case 68:
        case 91:
        case 94:
            idx = 58;
            break;

        case 79:
        case 89:
            idx = 69;
            break;

        case 80:
            idx = 74;
            break;

        case 84:
            idx = 44;
            break;

        case 86:
            idx = 45;
            break;

        case 90:
            idx = 75;
            break;

        case 99:
            idx = 68;
            break;

        case 104:
            idx = 76;
            break;

        case 107:
            idx = 81;
            break;

        case 110:
        case 111:
            idx = 63;
            break;

        case 116:
            idx = 46;
            break;

        default:
            break;
        }
        return idx;
    }

    /**
     * Weight for the AI choosing this code: 50 by default, 0 when the board or stats make it
     * pointless, 100 for codes 5 and 116.
     */
    public static int getAiChance(int code)
    {
        int chance = 50;
        switch(code)
        {
        case 1:
            if(BattleController.countTiles(0) < 5)
                chance = 0;
            break;

        case 4:
        {
            // Skipped when the target's five stats total less than 20, since code 4 removes 10
            // from each.
            int sum = 0;
            for(int i = 0; i < 5; i++)
                sum += BattleController.curStats[BattleController.currentTarget][i];

            if(sum < 20)
                chance = 0;
            break;
        }

        case 5:
            chance = 100;
            break;

        case 9:
        case 122:
        case 123:
            if(BattleController.countTiles(9) + BattleController.countTiles(10) < 4)
                chance = 0;
            break;

        case 10:
            if(BattleController.hitPoints[BattleController.currentSide] == BattleController.maxHitPoints[BattleController.currentSide])
                chance = 0;
            break;

        case 16:
            // Integer division: with a maximum of 100, 25 hit points give 4 and keep the weight,
            // while 26 give 3 and set it to 0.
            if(BattleController.maxHitPoints[BattleController.currentSide] / BattleController.hitPoints[BattleController.currentSide] < 4)
                chance = 0;
            break;

        case 22:
        case 104:
        {
            // Picks the most common basic tile type and stores its flag in targetCellMask
            int redCount = BattleController.countTiles(0);
            int greenCount = BattleController.countTiles(3);
            int blueCount = BattleController.countTiles(2);
            int purpleCount = BattleController.countTiles(4);
            int yellowCount = BattleController.countTiles(1);
            // Comparisons are strict, so a tie keeps the value counted earlier in the order 0, 3,
            // 2, 4, 1; a winning count below 5 clears targetCellMask.
            int best = redCount;
            BattleController.targetCellMask = 1;
            if(best < greenCount)
            {
                best = greenCount;
                BattleController.targetCellMask = 8;
            }
            if(best < blueCount)
            {
                best = blueCount;
                BattleController.targetCellMask = 4;
            }
            if(best < purpleCount)
            {
                best = purpleCount;
                BattleController.targetCellMask = 16;
            }
            if(best < yellowCount)
            {
                best = yellowCount;
                BattleController.targetCellMask = 2;
            }
            if(best < 5)
            {
                chance = 0;
                BattleController.targetCellMask = 0;
            }
            break;
        }

        case 23:
            if(BattleController.countTiles(18) == 0)
            {
                chance = 0;
                break;
            }
            // A random weight from 10 to 50 when at least one value 18 tile exists.
            chance = 10 + (GameCanvas.random.nextInt() & 0x7fffffff) % 41;
            break;

        case 24:
            if(BattleController.hitPoints[BattleController.currentSide] == BattleController.maxHitPoints[BattleController.currentSide])
                chance = 0;
            break;

        case 40:
            if(BattleController.countTiles(2) < 10)
                chance = 0;
            break;

        case 45:
            // Skipped while the target holds type 14 or already carries the type 5 effect with
            // first attribute 45 that code 45 creates.
            if(BattleController.hasEffect(BattleController.currentTarget, 14) || BattleController.hasEffectWithValue(BattleController.currentTarget, 5, 0, 45))
                chance = 0;
            break;

        case 46:
            if(BattleController.curStats[BattleController.currentSide][4] < 10 || BattleController.hasEffectWithValue(BattleController.currentSide, 10, 0, 46))
                chance = 0;
            break;

        case 47:
            if(BattleController.countTiles(2) < 6)
                chance = 0;
            break;

        case 48:
            if(BattleController.countTiles(0) + BattleController.countTiles(1) < 8)
                chance = 0;
            break;

        case 53:
            if(BattleController.countTiles(3) < 5)
                chance = 0;
            break;

        case 58:
            if(BattleController.curStats[BattleController.currentSide][3] < 5)
                chance = 0;
            break;

        case 62:
            if(BattleController.countTiles(0) < 6)
                chance = 0;
            break;

        case 63:
            if(BattleController.curStats[BattleController.currentSide][1] < 5)
                chance = 0;
            break;

        case 65:
            if(BattleController.countTiles(1) < 6)
                chance = 0;
            break;

        case 67:
            if(BattleController.countTiles(3) < 6)
                chance = 0;
            break;

        case 73:
            if(BattleController.hitPoints[BattleController.currentSide] == BattleController.maxHitPoints[BattleController.currentSide] || BattleController.curStats[BattleController.currentSide][3] < 5)
                chance = 0;
            break;

        case 76:
            if(BattleController.countTiles(4) < 6)
                chance = 0;
            break;

        case 77:
            if(BattleController.countTiles(4) < 6)
                chance = 0;
            break;

        case 83:
            if(BattleController.countTiles(8) < 5)
                chance = 0;
            break;

        case 87:
            if(BattleController.countTiles(1) < 6)
                chance = 0;
            break;

        case 94:
            // A low random weight from 1 to 5.
            chance = 1 + (GameCanvas.random.nextInt() & 0x7fffffff) % 5;
            break;

        case 95:
            if(BattleController.curStats[BattleController.currentSide][1] < 10)
                chance = 0;
            break;

        case 96:
            if(BattleController.curStats[BattleController.currentSide][2] < 10 || BattleController.hasEffectWithValue(BattleController.currentSide, 10, 0, 96))
                chance = 0;
            break;

        case 99:
            if(BattleController.countTiles(8) < 10)
                chance = 0;
            break;

        case 112:
            // Skipped when the caster has at least three quarters of its hit points, 60 of 80 for
            // example, or a negative stat 0.
            if(BattleController.hitPoints[BattleController.currentSide] >= (3 * BattleController.maxHitPoints[BattleController.currentSide]) / 4 || BattleController.curStats[BattleController.currentSide][0] < 0)
                chance = 0;
            break;

        case 113:
            if(BattleController.curStats[BattleController.currentSide][4] < 8)
                chance = 0;
            break;

        case 116:
            chance = 100;
            break;

        case 121:
            if(BattleController.curStats[BattleController.currentSide][0] < 12)
                chance = 0;
            break;

        case 127:
            if(BattleController.curStats[BattleController.currentTarget][4] < 10)
                chance = 0;
            break;

        case 130:
            // Certain when the target carries a type 24 effect, which raises code 130's damage
            // from 5 to 30, and zero otherwise.
            if(BattleController.hasEffect(BattleController.currentTarget, 24))
            {
                chance = 100;
                break;
            }
            chance = 0;
            break;

        default:
            break;
        }
        return chance;
    }

    /**
     * One byte row per code: columns 0 to 4 are costs, column 5 the player's cooldown and column 6
     * the other side's; it must be assigned before any lookup here.
     */
    static byte spellTable[][];
    /**
     * Starts at -1, the value canCast rejects as no spell.
     */
    public static int activeSpell = -1;
    /**
     * Set by drawItemPanel after it opens the description box.
     */
    static boolean hintShown = false;

}
