import javax.microedition.lcdui.Graphics;

class BattleController {
    public static int phase;
    public static int phaseTimer;
    public static int cursorColumn;
    public static int cursorRow;
    public static boolean cursorVisible;
    public static boolean inputLocked;
    public static int animationFrame;
    public static boolean[][] cellSelected;
    public static int rowCount;
    public static int columnCount;
    public static int[][] tiles;
    public static int[][] matches;
    public static int matchCount;
    public static int comboLevel;
    public static int[] pendingScores;
    public static int[] selectedCell = new int[2];
    public static int swapColumn;
    public static int swapRow;
    public static int fallOffset;
    public static int currentPlayer;
    public static int opponentPlayer;
    public static int rowStart;
    public static int rowEnd;
    public static boolean awaitingInput;
    public static boolean matchFound;
    public static int redrawFlags;
    public static int scrollOffset;
    public static int delayTimer;
    public static int opponentIndex;
    public static int resultCode;
    public static byte[][] directionOffsets = {{0, 0}, {0, 1}, {1, 1}, {1, 0}, {1, -1}, {0, -1}, {-1, -1}, {-1, 0}, {-1, 1}};
    public static int hintColumn;
    public static int hintRow;
    public static int hintTimer;
    public static int messageId;
    public static int messageTimer;
    public static int shakeTimer;
    public static int bonusPoints;
    public static int experienceGained;
    public static int[] rewardItems;
    public static SpriteSheet boardSprite;
    public static SpriteSheet[] portraitSprites = new SpriteSheet[4];
    public static boolean[] markedCells;
    public static int[] slotEffects = new int[6];
    public static boolean paused = false;
    public static byte availableActions;
    public static short[][] nameTexts;
    public static int[] hitPoints;
    public static int[] maxHitPoints;
    public static int[][] resources;
    public static int[][] maxResources;
    public static int[] pendingDamage;
    public static int[] baseAttack;
    public static int[] baseBlockChance;
    public static int[][] equippedItems;
    public static int[][] equippedSkills;
    public static int[][] effectTypes;
    public static int[][] effectTurns;
    public static boolean[][] effectPersistent;
    public static short[][][] effectLabels;
    public static int[][] typeBonuses;

    public static boolean rollChance(int player, int penalty) {
        int luck = PlayerProfile.luck(player);
        return 0 + (GameCanvas.random.nextInt() & 0x7fffffff) % 100 <= luck - penalty;
    }

    public static void showItemPopup(int side, int itemId, int count, boolean showHint) {
        TextRenderer.setFont(0);
        TextRenderer.setColor(0);
        short[] text = TextRenderer.encode(TextRenderer.decode(ItemCatalog.name(itemId)).toUpperCase());
        int lines = TextRenderer.wrapLines(text, GameCanvas.screenWidth);
        int lineHeight = TextRenderer.lineHeight;
        TextRenderer.setFont(0);
        TextRenderer.setColor(0);
        int y = GameCanvas.screenHeight - 128 - 26 - 1 + 16 + 5;
        int startX;
        int deltaX;
        if (side == 0) {
            startX = -GameCanvas.screenWidth / 2;
            deltaX = GameCanvas.screenWidth / 3;
        } else {
            startX = GameCanvas.screenWidth + GameCanvas.screenWidth / 2;
            deltaX = -GameCanvas.screenWidth / 3;
        }
        // entra pela lateral, para no centro e sai pelo outro lado
        int delay = 0;
        animateText(text, 0, 0, startX, y, deltaX, 0, 3, delay, 0);
        delay += 3;
        animateText(text, 0, 0, GameCanvas.screenWidth / 2, y, 0, 0, 2, delay, 0);
        delay += 3;
        animateText(text, 0, 0, GameCanvas.screenWidth / 2, y, deltaX, 0, 2, delay, 0);
        int lineY = y + lines * lineHeight;
        if (count > 0) {
            int countDelay = 0;
            String suffix = TextRenderer.decode(TextRenderer.text(46));
            short[] countText = TextRenderer.encode(new StringBuffer().append(count).append(suffix).toString());
            animateText(countText, 0, 0, startX, lineY, deltaX, 0, 3, countDelay, 0);
            countDelay += 3;
            animateText(countText, 0, 0, GameCanvas.screenWidth / 2, lineY, 0, 0, 2, countDelay, 0);
            countDelay += 3;
            animateText(countText, 0, 0, GameCanvas.screenWidth / 2, lineY, deltaX, 0, 2, countDelay, 0);
            lineY += TextRenderer.lineHeight;
        }
        if (showHint) {
            int hintDelay = 0;
            short[] hintText = TextRenderer.text(47);
            animateText(hintText, 0, 0, startX, lineY, deltaX, 0, 3, hintDelay, 0);
            hintDelay += 3;
            animateText(hintText, 0, 0, GameCanvas.screenWidth / 2, lineY, 0, 0, 2, hintDelay, 0);
            hintDelay += 3;
            animateText(hintText, 0, 0, GameCanvas.screenWidth / 2, lineY, deltaX, 0, 2, hintDelay, 0);
            GameCanvas.refresh();
        }
    }

    public static void showStatusCaption(int side, int captionIndex) {
        TextRenderer.setFont(0);
        TextRenderer.setColor(0);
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
        short[] text = TextRenderer.encode(TextRenderer.decode(TextRenderer.text(3904 + captionIndex)).toUpperCase());
        animateText(text, 0, 0, startX, y, deltaX, 0, 3, delay, 0);
        delay += 3;
        animateText(text, 0, 0, GameCanvas.screenWidth / 2, y, 0, 0, 2, delay, 0);
        delay += 3;
        animateText(text, 0, 0, GameCanvas.screenWidth / 2, y, deltaX, 0, 2, delay, 0);
    }

    // Retorna true se alguma acao ficou disponivel desde a ultima chamada
    public static boolean updateAvailableActions() {
        int counter = 0;
        byte previous = availableActions;
        int bit;
        for (bit = 0; bit < 5; bit++) {
            if (SkillBook.isUsable(0, equippedSkills[0][bit])) {
                availableActions |= 1 << bit;
            } else {
                availableActions &= ~(1 << bit);
            }
        }
        if (ItemCatalog.isAvailable(0, equippedItems[0][3])) {
            availableActions |= 1 << bit;
        } else {
            availableActions &= ~(1 << bit);
        }
        bit++;
        if (ItemCatalog.isAvailable(0, equippedItems[0][2])) {
            availableActions |= 1 << bit;
        } else {
            availableActions &= ~(1 << bit);
        }
        return (~previous & availableActions) != 0;
    }

    public static void loadPlayerName() {
        String name = PlayerProfile.names[PlayerProfile.selectedName];
        nameTexts[0] = TextRenderer.encode(name);
    }

    public static void loadOpponentName() {
        String name = TextRenderer.string(1384 + opponentIndex);
        nameTexts[1] = TextRenderer.encode(name);
    }

    public static void drawHitPointsPanel(Graphics graphics) {
        if ((redrawFlags & 1) == 0) {
            return;
        }
        redrawFlags &= ~1;
        beginPanel(graphics);
        drawBar(graphics, 0, hitPoints[0], maxHitPoints[0], 5, 0 + (GameCanvas.screenHeight - 128 - 26 - 1 - 8 - 0) / 4, GameCanvas.screenWidth - 60 - 10 - 5,
                (GameCanvas.screenHeight - 128 - 26 - 1 - 8 - 0) / 4);
        drawPanelButtons(graphics);
        drawPanelTitle(graphics, 34);
    }

    public static int scoreFavoredMatch(int match) {
        int score = matches[match][1] * matches[match][2];
        if (isFavoredType(matches[match][0])) {
            score *= 3;
        }
        int length = matches[match][5] > 0 ? matches[match][5] : -matches[match][5];
        if (length >= 5) {
            score += 100;
        } else if (length >= 4) {
            score += 50;
        }
        return score;
    }

    public static void drawResourcePanel(Graphics graphics) {
        if ((redrawFlags & 1) == 0) {
            return;
        }
        redrawFlags &= ~1;
        beginPanel(graphics);
        drawCounter(graphics, 3, resources[currentPlayer][0], 5, 0 + (GameCanvas.screenHeight - 128 - 26 - 1 - 8 - 0) / 4, GameCanvas.screenWidth - 60 - 10 - 5,
                (GameCanvas.screenHeight - 128 - 26 - 1 - 8 - 0) / 4);
        drawPanelButtons(graphics);
        drawPanelTitle(graphics, 32);
    }

    public static int scoreTieredMatch(int match) {
        int score = matches[match][1] * matches[match][2];
        switch (matches[match][0]) {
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
                score *= score * 150 * 1;
                break;
            case 23:
                score *= score * 150 * 5;
                break;
            default:
                break;
        }
        if ((matches[match][5] > 0 ? matches[match][5] : -matches[match][5]) >= 5) {
            score += 100;
        } else if ((matches[match][5] > 0 ? matches[match][5] : -matches[match][5]) >= 4) {
            score += 50;
        }
        return score;
    }

    // Coloca pecas do tipo 23 em celulas aleatorias que nao sejam 18, 22 ou 23
    public static void placeRandomTiles(int count) {
        for (int placed = 0; placed < count; placed++) {
            int column;
            int row;
            int tile;
            do {
                column = 0 + (GameCanvas.random.nextInt() & 0x7fffffff) % (columnCount - 1 - 0 + 1);
                row = rowStart / 2 + (GameCanvas.random.nextInt() & 0x7fffffff) % (rowCount - 1 - rowStart / 2 + 1);
                tile = tiles[column][row];
            } while (tile == 18 || tile == 22 || tile == 23);
            setTile(column, row, 23);
        }
    }

    public static void drawPanelFrame(Graphics graphics) {
        if ((redrawFlags & 1) == 0) {
            return;
        }
        redrawFlags &= ~1;
        beginPanel(graphics);
        drawPanelButtons(graphics);
        drawPanelTitle(graphics, 34);
    }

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

    public static int scoreMatchWeighted(int match) {
        int score = matches[match][1] * matches[match][2];
        int length = matches[match][5];
        if ((length > 0 ? length : -length) >= 5) {
            score += 100;
        } else if ((length > 0 ? length : -length) >= 4) {
            score += 50;
        }
        if (matches[match][4] == 0) {
            score *= 100;
        }
        return score;
    }

    public static void drawResourceList(Graphics graphics) {
        int left = 5;
        int top = 10;
        int width = GameCanvas.screenWidth - 60 - 10 - 5;
        int height = (GameCanvas.screenHeight - 128 - 26 - 1 - 8 - 20) / 2;
        left += 5;
        width -= 10;
        height -= 10;
        TextRenderer.setFont(1);
        TextRenderer.setColor(0);
        int offsetX = 0;
        int offsetY = 0;
        int gridRows;
        int gridColumns;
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
            TextRenderer.draw(graphics, TextRenderer.encode(new StringBuffer().append(resources[0][index]).append("/").append(maxResources[0][index]).toString()), textX + 2,
                    y + cellHeight / 2, 6);
        }
    }

    public static void drawHitPointsLine(Graphics graphics) {
        TextRenderer.setFont(0);
        TextRenderer.setColor(0);
        int left = 5;
        int top = 10 + (GameCanvas.screenHeight - 128 - 26 - 1 - 8 - 20) / 2;
        int width = GameCanvas.screenWidth - 60 - 10 - 5;
        int height = (GameCanvas.screenHeight - 128 - 26 - 1 - 8 - 20) / 2 / 2;
        int halfWidth = width / 2;
        int centerX = left + halfWidth;
        GameCanvas.sprites[24].drawFrame(graphics, 88, centerX - 23, top, 0);
        TextRenderer.draw(graphics, TextRenderer.encode(new StringBuffer().append(hitPoints[0]).append(" / ").append(maxHitPoints[0]).toString()), centerX + halfWidth / 2,
                top + height / 2, 3);
    }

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

    public static void drawStatusPanel(Graphics graphics) {
        if ((redrawFlags & 1) == 0) {
            return;
        }
        redrawFlags &= ~1;
        beginPanel(graphics);
        drawResourceList(graphics);
        drawHitPointsLine(graphics);
        TextRenderer.setFont(0);
        TextRenderer.setColor(0);
        drawBar(graphics, 2, rowEnd - rowStart + 1, rowEnd, 5, 10 + (GameCanvas.screenHeight - 128 - 26 - 1 - 8 - 20) / 2 + (GameCanvas.screenHeight - 128 - 26 - 1 - 8 - 20) / 2 / 2,
                GameCanvas.screenWidth - 60 - 10 - 5, (GameCanvas.screenHeight - 128 - 26 - 1 - 8 - 20) / 2 / 2);
        drawPanelTitle(graphics, 30);
    }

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

    public static int scoreAvoidedMatch(int match) {
        int score = matches[match][1] * matches[match][2];
        if (isFavoredType(matches[match][0])) {
            score *= -100;
        }
        if ((matches[match][5] > 0 ? matches[match][5] : -matches[match][5]) >= 5) {
            score += 100;
        } else if ((matches[match][5] > 0 ? matches[match][5] : -matches[match][5]) >= 4) {
            score += 50;
        }
        return score;
    }

    public static void drawMarkedCells(Graphics graphics) {
        int cellCount = columnCount * rowCount;
        for (int cell = 0; cell < cellCount; cell++) {
            if (markedCells[cell]) {
                int column = cell / rowCount;
                int row = cell % rowCount;
                drawCellIcon(graphics, currentIconSheet(), 89, column, row, false);
            }
        }
    }

    public static void drawDamagePanel(Graphics graphics) {
        if ((redrawFlags & 1) == 0) {
            return;
        }
        redrawFlags &= ~1;
        beginPanel(graphics);
        int current = hitPoints[0];
        int max = maxHitPoints[0];
        drawBar(graphics, 4, max - current, max, 5, 0 + (GameCanvas.screenHeight - 128 - 26 - 1 - 8 - 0) / 4, GameCanvas.screenWidth - 60 - 10 - 5,
                (GameCanvas.screenHeight - 128 - 26 - 1 - 8 - 0) / 4);
        drawPanelButtons(graphics);
        drawPanelTitle(graphics, 36);
    }

    public static int thresholdForLevel(int level) {
        return 35 + 5 * level;
    }

    public static int baseMatchScore(int match) {
        int score = matches[match][1] * matches[match][2];
        if ((matches[match][5] > 0 ? matches[match][5] : -matches[match][5]) >= 5) {
            score += 100;
        } else if ((matches[match][5] > 0 ? matches[match][5] : -matches[match][5]) >= 4) {
            score += 50;
        }
        return score;
    }

    public static void drawSlotEffects(Graphics graphics) {
        for (int slot = 0; slot < maxHitPoints[0]; slot++) {
            int effect = slotEffects[slot];
            int column = slotColumn(slot);
            int row = effect > 0 ? slotRow(slot, maxHitPoints[0]) : 0;
            int frame = 0;
            switch (effect > 0 ? effect : -effect) {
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
            drawCellIcon(graphics, currentIconSheet(), frame, column, row, false);
        }
    }

    public static void drawEmptyPanel(Graphics graphics) {
        if ((redrawFlags & 1) == 0) {
            return;
        }
        redrawFlags &= ~1;
        beginPanel(graphics);
        drawPanelButtons(graphics);
        drawPanelTitle(graphics, 34);
    }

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

    public static int addEffect(int player, int type, int turns, short[] label) {
        return addEffect(player, type, turns, label, false);
    }

    public static int addEffect(int player, int type, int turns, short[] label, boolean persistent) {
        // o efeito 14 impede os efeitos 5 e 34
        for (int slot = 0; slot < 10; slot++) {
            switch (effectTypes[player][slot]) {
                case 14:
                    if (type != 5 && type != 34) {
                        break;
                    }
                    return -1;
                default:
                    break;
            }
        }
        int slot = 0;
        while (slot < 10) {
            if (effectTypes[player][slot] != type || !sameText(effectLabels[player][slot], label)) {
                slot++;
                continue;
            }
            if (turns != 0 && !persistent && turns <= effectTurns[player][slot]) {
                return -1;
            }
            clearEffect(player, slot, false);
            break;
        }
        for (int free = 0; free < 10; free++) {
            if (effectTypes[player][free] == 0) {
                effectTypes[player][free] = type;
                effectTurns[player][free] = turns;
                effectPersistent[player][free] = persistent;
                effectLabels[player][free] = label;
                if (GameCanvas.gameState == 70) {
                    GameCanvas.playSound(4, 0);
                }
                return free;
            }
        }
        return -1;
    }

    public static void removeEffect(int player, int slot) {
        clearEffect(player, slot, true);
    }

    public static void clearEffect(int player, int slot, boolean notify) {
        int type = effectTypes[player][slot];
        effectTypes[player][slot] = 0;
        effectTurns[player][slot] = 0;
        effectPersistent[player][slot] = false;
        effectLabels[player][slot] = null;
        onEffectRemoved(player, slot);
        if (notify) {
            GameCanvas.playSound(7, 0);
        }
    }

    public static void removeEffectsOfType(int player, int type) {
        for (int slot = 0; slot < 10; slot++) {
            if (effectTypes[player][slot] == type) {
                removeEffect(player, slot);
            }
        }
    }

    public static void removeTemporaryEffects(int player) {
        for (int slot = 0; slot < 10; slot++) {
            if (effectTypes[player][slot] != 0 && !effectPersistent[player][slot]) {
                removeEffect(player, slot);
            }
        }
    }

    public static void tickEffects(int player) {
        for (int slot = 0; slot < 10; slot++) {
            if (effectTurns[player][slot] > 0) {
                effectTurns[player][slot]--;
                if (effectTurns[player][slot] == 0) {
                    removeEffect(player, slot);
                }
            }
        }
    }

    public static void applyMatchBonuses(int match) {
        if ((matches[match][5] > 0 ? matches[match][5] : -matches[match][5]) > 2) {
            int type = matches[match][0];
            int bonus = 0;
            if (type != 9 && type != 10) {
                if (type == 8) {
                    bonus = PlayerProfile.matchBonus(currentPlayer);
                } else if (hasTypeBonus(type)) {
                    bonus = typeBonuses[currentPlayer][type];
                }
            } else {
                bonus = attackPower(currentPlayer);
            }
            matches[match][1] += bonus;
        }
        for (int slot = 0; slot < 10; slot++) {
            if (effectTypes[currentPlayer][slot] != 0) {
                applyEffectToMatch(slot, currentPlayer, match);
            }
        }
    }

    public static void applyOpponentReactions(int match) {
        for (int slot = 0; slot < 10; slot++) {
            int type = effectTypes[opponentPlayer][slot];
            if (type != 0) {
                switch (type) {
                    case 1:
                    case 2:
                        applyEffectToMatch(slot, opponentPlayer, match);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public static void addDamage(int player, int amount, boolean immediate) {
        if (!immediate) {
            pendingDamage[player] += amount;
        } else {
            int absorbed = absorbedDamage(player, amount);
            int taken = amount - absorbed;
            hitPoints[player] -= taken;
            hitPoints[player] = 0 >= hitPoints[player] ? 0 : hitPoints[player];
            showDamage(player, amount, 0, absorbed, taken);
            if (hitPoints[player] <= 0) {
                onDefeated(player);
            }
        }
    }

    public static void heal(int player, int amount) {
        int healed = amount;
        hitPoints[player] += amount;
        if (hitPoints[player] > maxHitPoints[player]) {
            healed = amount - (hitPoints[player] - maxHitPoints[player]);
            hitPoints[player] = maxHitPoints[player];
        }
        onHealed(player, healed);
    }

    public static int attackPower(int player) {
        int power = baseAttack[player];
        for (int slot = 0; slot < 10; slot++) {
            int type = effectTypes[player][slot];
            if (type == 8) {
                int percent = effectParam(player, slot, 0);
                int flat = effectParam(player, slot, 1);
                power += power * percent / 100 + flat;
            } else if (type == 31) {
                int amount = effectParam(player, slot, 0);
                power = power + power * 0 / 100 + 2 * amount / 10;
            }
        }
        return 0 >= power ? 0 : power;
    }

    public static void rollBlock(int player) {
        if (pendingDamage[player] == 0) {
            return;
        }
        int damage = pendingDamage[player];
        int remaining = pendingDamage[player];
        int unused = 0;
        if (0 + (GameCanvas.random.nextInt() & 0x7fffffff) % 100 < blockChance(player)) {
            int blocked = 1 >= (damage + 1) * blockPercent(player) / 100 ? 1 : (damage + 1) * blockPercent(player) / 100;
            remaining = damage - blocked;
            TextRenderer.startEffect(7, 0);
            for (int slot = 0; slot < 10; slot++) {
                switch (effectTypes[player][slot]) {
                    case 13:
                        triggerBlockEffect(blocked, effectParam(player, slot, 0), effectParam(player, slot, 1), effectParam(player, slot, 2));
                        break;
                    default:
                        break;
                }
            }
        }
        pendingDamage[player] = remaining;
    }

    public static void resolveDamage(int player, int total, int amount) {
        if (pendingDamage[player] == 0) {
            return;
        }
        int blocked = total - amount;
        int absorbed = absorbedDamage(player, amount);
        if (absorbed > amount) {
            absorbed = amount;
        }
        int taken = amount - absorbed;
        int reflected = 0;
        for (int slot = 0; slot < 10; slot++) {
            int type = effectTypes[player][slot];
            if (type != 0) {
                reflected += reflectedDamage(type, player, taken);
            }
        }
        if (reflected > 0) {
            if (reflected > taken) {
                reflected = taken;
            }
            addDamage(opponentOf(player), reflected, true);
        }
        hitPoints[player] = 0 >= hitPoints[player] - taken ? 0 : hitPoints[player] - taken;
        pendingDamage[player] = 0;
        showDamage(player, total, blocked, absorbed, taken);
        if (hitPoints[player] <= 0) {
            onDefeated(player);
        }
        if (hitPoints[player] > 0) {
            onDamaged(player, amount);
        }
    }

    public static int blockChance(int player) {
        int chance = modifiedBlockChance(player, baseBlockChance[player]);
        return 0 >= chance ? 0 : chance;
    }

    public static void adjustResource(int player, int resource, int amount) {
        resources[player][resource] += amount;
        if (resources[player][resource] > maxResources[player][resource]) {
            resources[player][resource] = maxResources[player][resource];
        } else if (resources[player][resource] < 0) {
            resources[player][resource] = 0;
        }
    }

    public static int effectiveStat(int player, int value) {
        int stat = PlayerProfile.baseStat(player);
        for (int slot = 0; slot < 10; slot++) {
            switch (effectTypes[player][slot]) {
                case 7:
                    stat = modifyStat(stat, value, effectParam(player, slot, 0), effectParam(player, slot, 1));
                    break;
                default:
                    break;
            }
        }
        return stat;
    }
}
