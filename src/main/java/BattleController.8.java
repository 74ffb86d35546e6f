class BattleController {
  public static int cursor;
  public static int matchCount;
  public static int currentSide;
  public static boolean active;
  public static boolean paused;
  public static int boardType;

  // Which effect codes may stand together, indexed [code][code]
  public static boolean[][] blockedCells;

  public static int rows;

  // [0] - action type, [1] - action value
  public static int[][] actions;
  public static int pendingCount;
  public static int[] bonusScores;
  public static int[] costs = new int[2];
  public static int applyStateBonus;
  public static int animFrame;
  public static int activeUnit;
  public static int currentTarget;
  public static int gapX;
  public static int gapY;
  public static boolean damaged;
  public static int boardWidth;
  public static int savedX;
  public static int savedY;
  public static SpriteAnimation[] arrowSprites = new SpriteAnimation[4];
  public static int bonusScore;
  public static int actionCount;
  public static int[] bonusTallies = new int[10];
  public static boolean[] visited;
  public static int[] attackStats = new int[6];
  public static boolean critFlag;
  public static int countdownTimer;
  public static int[] specialCodes = {32770, 32771};
  public static int specialIndex = 0;
  public static int[] baseValues;
  public static int[][] curStats;
  public static int[] ammo;
  public static int[] energyValues;
  public static int[][] effectCodes;
  public static short[][][] effectArgs;

  // Vertical offset of the next popup line, per side
  public static int[] scratch;

  public static void applyTurnEffects(int unit, int i, int j) {
    for(int e = 0; e < 10; e++) {
      switch(BattleController.effectCodes[unit][e]) {
        case 7:
          removeEffect(unit, e);
          break;

        case 15: {
          int c = UnitStats.getRegenRate(Board.selectedCell, unit);

          int effect = getRowAttribute(unit, e, 0);

          for(int type = 0; type < 5; type++) {
            adjustStat(effect, type, -c * 50 / 100);
          }

          removeEffect(unit, e);
          break;
        }

        default:
          break;
      }
    }
  }

  public static boolean hasEffectWithValue(int unit, int effect, int column, int value) {
    boolean result = false;

    for(int i = 0; i < 10; i++) {
      if(effect == BattleController.effectCodes[unit][i] && value == getRowAttribute(unit, i, column)) {
        result = true;
        break;
      }
    }

    return result;
  }

  public static boolean hasEffect(int unit, int effect) {
    boolean result = false;

    for(int i = 0; i < 10; i++) {
      if(effect == BattleController.effectCodes[unit][i]) {
        result = true;
        break;
      }
    }

    return result;
  }

  public static int getDodgeChance(int unit) {
    int chance = 50;

    for(int i = 0; i < 10; i++) {
      switch(BattleController.effectCodes[unit][i]) {
        case 12:
          chance = getRowAttribute(unit, i, 0);
          break;

        default:
          break;
      }
    }

    if(75 <= chance) {
      chance = 75;
    }

    return chance;
  }

  public static final void showBattleText(int velocity, int offset, int resolution, int baseSize, int sz) {
    int charPos = getPanelY(velocity);

    final int centerOffset = getCenterOffset();

    RenderUtils.setFontStyle(0);
    RenderUtils.setAlignment(0);

    if(velocity == 0) {
      byte status = UnitStats.sideModes[UnitStats.activeSide];

      if(status == 2) {
        GameCanvas.addTextLine(3, 2, resolution);
      } else if(status == 0) {
        GameCanvas.addTextLine(1, 2, baseSize);
      }
    }

    final int step = 10;

    final int colorIndex = velocity == 0 ? 1 : 2;

    RenderUtils.setFontStyle(0);
    RenderUtils.setAlignment(0);

    int text_width = RenderUtils.measureText("" + offset);

    RenderUtils.setFontStyle(0);
    RenderUtils.setAlignment(0);

    int hw = text_width >> 1;

    int textPos = charPos;

    if(textPos - hw < 5) {
      textPos = 5 + hw + 1;
    } else if(textPos + hw > GameCanvas.canvasWidth / 2 + GameCanvas.canvasWidth / 2 - 5) {
      textPos = GameCanvas.canvasWidth / 2 + GameCanvas.canvasWidth / 2 - 5 - hw - 1;
    }

    addPopup(RenderUtils.toChars("" + offset), 0, 0, textPos, centerOffset, 0, 0, step, scratch[velocity], colorIndex);

    scratch[velocity] += step;

    if(resolution > 0) {
      text_width = RenderUtils.getWidthOf(48);
      hw = text_width >> 1;

      if(charPos - hw < 5) {
        charPos = 5 + hw + 1;
      } else if(charPos + hw > GameCanvas.canvasWidth / 2 + GameCanvas.canvasWidth / 2 - 5) {
        charPos = GameCanvas.canvasWidth / 2 + GameCanvas.canvasWidth / 2 - 5 - hw - 1;
      }

      addPopup(RenderUtils.getMessage(48), 0, 0, charPos, centerOffset, 0, 0, step, scratch[velocity], colorIndex);

      scratch[velocity] += step;
    }

    if(baseSize > 0) {
      text_width = RenderUtils.getWidthOf(49);
      hw = text_width >> 1;

      if(charPos - hw < 5) {
        charPos = 5 + hw + 1;
      } else if(charPos + hw > GameCanvas.canvasWidth / 2 + GameCanvas.canvasWidth / 2 - 5) {
        charPos = GameCanvas.canvasWidth / 2 + GameCanvas.canvasWidth / 2 - 5 - hw - 1;
      }

      addPopup(RenderUtils.getMessage(49), 0, 0, charPos, centerOffset, 0, 0, step, scratch[velocity], colorIndex);

      scratch[velocity] += step;
    }

    if(offset != sz) {
      addPopup(RenderUtils.toChars("" + sz), 0, 0, charPos, centerOffset, 0, 0, step, scratch[velocity], colorIndex);

      scratch[velocity] += step;
    }
  }

  public static final void showValueGain(int velocity, int value) {
    if(value == 0) {
      return;
    }

    RenderUtils.setFontStyle(0);
    RenderUtils.setAlignment(0);

    final int charPos = getPanelY(velocity);
    final int centerOffset = getCenterOffset();

    final int x = 0;

    final int step = 10;

    final int colorIndex = velocity == 0 ? 1 : 2;

    addPopup(RenderUtils.toChars("+" + value), 0, 0, charPos, centerOffset, 0, 0, step, scratch[velocity], colorIndex);

    scratch[velocity] += step;
  }

  public static final void showResultBanner(int velocity) {
    RenderUtils.setFontStyle(0);
    RenderUtils.setAlignment(0);

    final int charPos = getPanelY(velocity);
    final int centerOffset = getCenterOffset();

    final int x = 0;

    final int elevation = 15;

    int colorIndex = GameCanvas.canvasHeight < GameCanvas.canvasWidth ? 3 : 0;

    addPopup(RenderUtils.getMessage(50), 0, 0, GameCanvas.canvasWidth >> 1, GameCanvas.canvasHeight >> 1, 0, -1, elevation, 0, colorIndex);

    RenderUtils.setFontStyle(0);
    RenderUtils.setAlignment(0);

    addPopup(RenderUtils.getMessage(51), 0, 0, GameCanvas.canvasWidth >> 1, (GameCanvas.canvasHeight >> 1) + (RenderUtils.lineHeight << 1), 0, -1, elevation, 0, colorIndex);
  }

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

  public static void initReachTable() {
    if(BattleController.blockedCells != null) {
      return;
    }

    BattleController.blockedCells = new boolean[36][36];

    boolean[] row = BattleController.blockedCells[0];
    row[17] = true;
    row[16] = true;
    row[15] = true;
    row[14] = true;
    row[13] = true;
    row[12] = true;
    row[0] = true;

    row = BattleController.blockedCells[3];
    row[17] = true;
    row[16] = true;
    row[15] = true;
    row[14] = true;
    row[13] = true;
    row[12] = true;
    row[3] = true;

    row = BattleController.blockedCells[2];
    row[17] = true;
    row[16] = true;
    row[15] = true;
    row[14] = true;
    row[13] = true;
    row[12] = true;
    row[2] = true;

    row = BattleController.blockedCells[1];
    row[17] = true;
    row[16] = true;
    row[15] = true;
    row[14] = true;
    row[13] = true;
    row[12] = true;
    row[1] = true;

    row = BattleController.blockedCells[2];
    row[17] = true;
    row[16] = true;
    row[15] = true;
    row[14] = true;
    row[13] = true;
    row[12] = true;
    row[2] = true;

    row = BattleController.blockedCells[4];
    row[17] = true;
    row[16] = true;
    row[15] = true;
    row[14] = true;
    row[13] = true;
    row[12] = true;
    row[4] = true;

    BattleController.blockedCells[5][5] = true;
    BattleController.blockedCells[6][6] = true;
    BattleController.blockedCells[7][7] = true;
    BattleController.blockedCells[8][8] = true;

    row = BattleController.blockedCells[9];
    row[10] = true;
    row[9] = true;

    row = BattleController.blockedCells[10];
    row[10] = true;
    row[9] = true;

    row = BattleController.blockedCells[12];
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

    row = BattleController.blockedCells[13];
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

    row = BattleController.blockedCells[14];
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

    row = BattleController.blockedCells[15];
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

    row = BattleController.blockedCells[16];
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

    row = BattleController.blockedCells[17];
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

    BattleController.blockedCells[19][19] = true;
    BattleController.blockedCells[20][20] = true;
    BattleController.blockedCells[21][21] = true;
    BattleController.blockedCells[22][22] = true;
    BattleController.blockedCells[23][23] = true;
    BattleController.blockedCells[24][24] = true;
    BattleController.blockedCells[25][25] = true;
    BattleController.blockedCells[26][26] = true;
    BattleController.blockedCells[27][27] = true;
    BattleController.blockedCells[28][28] = true;
    BattleController.blockedCells[29][29] = true;
    BattleController.blockedCells[30][30] = true;
    BattleController.blockedCells[31][31] = true;
    BattleController.blockedCells[32][32] = true;
    BattleController.blockedCells[33][33] = true;
    BattleController.blockedCells[34][34] = true;
    BattleController.blockedCells[35][35] = true;
  }

  public static boolean isTargetless(int action) {
    return 18 == action;
  }

  public static boolean isActive(int action) {
    switch(action) {
      case -1:
      case 18:
        return false;
    }

    return true;
  }

  // Base action types
  public static boolean isBasicType(int action) {
    switch(action) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
        return true;
    }

    return false;
  }

  public static boolean isStatusType(int status) {
    switch(status) {
      case 7:
      case 9:
      case 10:
      case 30:
        return true;
    }

    return false;
  }

  public static int getLevelBonus(int i) {
    int result = 0;

    switch(i) {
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

  public static void applySkillEffect(int unit, int skill) {
    if(skill == 0) {
      // No action
      return;
    }

    switch(skill) {
      case 1: {
        BattleController.energyValues[unit] = -9999;
        break;
      }
      case 2: {
        int sid = addEffectChecked(unit, 2, 0, RenderUtils.getMessage(88 + skill - 1), true);

        addRowAttribute(unit, sid, 1);
        addRowAttribute(unit, sid, 0);
        addRowAttribute(unit, sid, 1);

        sid = addEffectChecked(unit, 1, 0, RenderUtils.getMessage(88 + skill - 1), true);

        addRowAttribute(unit, sid, 1);
        addRowAttribute(unit, sid, 0);
        addRowAttribute(unit, sid, 4);

        break;
      }
      case 3: {
        int sid = addEffectChecked(unit, 1, 0, RenderUtils.getMessage(88 + skill - 1), true);

        addRowAttribute(unit, sid, 1);
        addRowAttribute(unit, sid, 0);
        addRowAttribute(unit, sid, 1);

        break;
      }
      case 4: {
        int sid = addEffectChecked(unit, 26, 0, RenderUtils.getMessage(88 + skill - 1), true);

        addRowAttribute(unit, sid, 25);
        addRowAttribute(unit, sid, 10);

        break;
      }
      case 5: {
        int sid = addEffectChecked(unit, 3, 0, RenderUtils.getMessage(88 + skill - 1), true);

        addRowAttribute(unit, sid, 5);
        addRowAttribute(unit, sid, 0);
        addRowAttribute(unit, sid, 100);

        break;
      }
      case 6: {
        int sid = addEffectChecked(unit, 31, 0, RenderUtils.getMessage(88 + skill - 1), true);

        addRowAttribute(unit, sid, 0);

        break;
      }
      case 7: {
        addEffectChecked(unit, 29, 0, RenderUtils.getMessage(88 + skill - 1), true);
        break;
      }
      case 8: {
        int sid = addEffectChecked(unit, 2, 0, RenderUtils.getMessage(88 + skill - 1), true);

        addRowAttribute(unit, sid, 1);
        addRowAttribute(unit, sid, 0);
        addRowAttribute(unit, sid, 4);

        sid = addEffectChecked(unit, 1, 0, RenderUtils.getMessage(88 + skill - 1), true);

        addRowAttribute(unit, sid, 1);
        addRowAttribute(unit, sid, 0);
        addRowAttribute(unit, sid, 1);

        break;
      }
      case 9: {
        int sid = addEffectChecked(unit, 27, 0, RenderUtils.getMessage(88 + skill - 1), true);

        addRowAttribute(unit, sid, 97 - 100);

        sid = addEffectChecked(unit, 28, 0, RenderUtils.getMessage(88 + skill - 1), true);

        addRowAttribute(unit, sid, 31);
        addRowAttribute(unit, sid, 3);

        break;
      }
      case 10: {
        int sid = addEffectChecked(unit, 30, 0, RenderUtils.getMessage(88 + skill - 1), true);

        addRowAttribute(unit, sid, 1);
        addRowAttribute(unit, sid, 0);

        break;
      }
      case 11: {
        int sid = addEffectChecked(unit, 12, 0, RenderUtils.getMessage(88 + skill - 1), true);

        addRowAttribute(unit, sid, 75);
        break;
      }
      case 12: {
        int sid = addEffectChecked(unit, 3, 0, RenderUtils.getMessage(88 + skill - 1), true);

        addRowAttribute(unit, sid, 1);
        addRowAttribute(unit, sid, 0);
        addRowAttribute(unit, sid, 100);

        break;
      }
      case 13: {
        int sid = addEffectChecked(unit, 32, 0, RenderUtils.getMessage(88 + skill - 1), true);

        addRowAttribute(unit, sid, 1);
        addRowAttribute(unit, sid, 0);
        addRowAttribute(unit, sid, 1 << 6);

        sid = addEffectChecked(unit, 32, 0, RenderUtils.getMessage(88 + skill - 1), true);

        addRowAttribute(unit, sid, 5);
        addRowAttribute(unit, sid, 0);
        addRowAttribute(unit, sid, 1 << 7);

        break;
      }
      case 14: {
        addEffectChecked(unit, 33, 1, RenderUtils.getMessage(88 + skill - 1), true);
        break;
      }
    }
  }

  public static void applyEffectCode(int eid, int unit, int skillId) {
    int off = actions[skillId][0];

    int action = actions[skillId][1];

    switch(effectCodes[unit][eid]) {
      case 1: {
        int multi = getRowAttribute(unit, eid, 0);
        int base = getRowAttribute(unit, eid, 1);

        int msk = getRowAttribute(unit, eid, 2);

        int bit = cellFlagFor(off);

        if((bit & msk) != 0) {
          damageUnit(unit, action * multi + base, false);
        }

        break;
      }

      case 2: {
        int multi = getRowAttribute(unit, eid, 0);
        int base = getRowAttribute(unit, eid, 1);

        int msk = getRowAttribute(unit, eid, 2);

        int bit = cellFlagFor(off);

        if((bit & msk) != 0) {
          addBonusAmount(unit, action * multi + base);
        }

        break;
      }

      case 9: {
        int multi = getRowAttribute(unit, eid, 0);
        int base = getRowAttribute(unit, eid, 1);

        int msk = getRowAttribute(unit, eid, 2);
        int initialValue = actions[skillId][1];

        if((msk == -1 || (msk & cellFlagFor(off)) != 0) && isBasicType(off)) {
          actions[skillId][1] = actions[skillId][1] * multi / 100 + base;
        } else if(msk == 63 && (isBasicType(off) || off == 8)) {
          actions[skillId][1] = actions[skillId][1] * multi / 100 + base;
        }

        if(initialValue > 0 && actions[skillId][1] < 1) {
          actions[skillId][1] = 1;
        }

        break;
      }

      case 17:
      case 18:
        if(isStatusType(off)) {
          removeEffect(unit, eid);
        }

        break;

      case 32: {
        int multi = getRowAttribute(unit, eid, 0);
        int base = getRowAttribute(unit, eid, 1);

        int msk = getRowAttribute(unit, eid, 2);

        int bit = cellFlagFor(off);

        if((bit & msk) != 0) {
          addBonusAmount(unit, action * multi + base);
        }

        break;
      }

      default:
        break;
    }

  }

  public static void processTurnEffects(int unit) {
    for(int e = 0; e < 10; e++) {
      switch(effectCodes[unit][e]) {

        case 3: {
          boolean flag = true;

          for(int j = 0; j < 10 && flag; j++) {
            switch(effectCodes[unit][j]) {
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
            int off = getRowAttribute(unit, e, 0);
            int multi = getRowAttribute(unit, e, 1);
            int threshold = getRowAttribute(unit, e, 2);

            if((GameCanvas.random.nextInt() & 0x7fffffff) % 100 <= threshold) {
              addBonusAmount(unit, multi * baseValues[unit] + off);
            }
          }

          break;
        }

        case 4:
        case 18: {
          final int off = getRowAttribute(unit, e, 0);

          final int multi = getRowAttribute(unit, e, 1);

          damageUnit(unit, baseValues[unit] * multi / 100 + off, true);

          break;
        }

        case 5:
          BattleController.damaged = true;

          break;

        case 10: {
          int hp = getRowAttribute(unit, e, 4);

          if(hp > 0) {
            int idx = getRowAttribute(unit, e, 1);

            adjustStat(unit, idx, -hp);

            if(curStats[unit][idx] == 0) {
              removeEffect(unit, e);
            }
          }

          break;
        }

        case 22: {
          int lv = countTiles(9);

          setRowAttribute(unit, e, 0, lv);

          int lv2 = countTiles(10);

          setRowAttribute(unit, e, 1, lv2);
          break;
        }

        case 23: {
          int value = (GameCanvas.random.nextInt() & 0x7fffffff) % 100 + 1;

          setRowAttribute(unit, e, 0, value);

          break;
        }

        case 27:
          energyValues[unit] += getRowAttribute(unit, e, 0);

          break;

        case 28: {
          int type = getRowAttribute(unit, e, 0), modifier = getRowAttribute(unit, e, 1);

          for(int r = 0; r < 5; r++) {
            int state = cellFlagFor(r);

            if((state & type) != 0) {
              adjustStat(unit, r, modifier);
            }
          }

          if((0x20 & type) != 0) {
            ammo[unit] += modifier;
          }

          break;
        }

        case 30: {
          final int off = getRowAttribute(unit, e, 0);

          final int mult = getRowAttribute(unit, e, 1);

          final int damage = baseValues[flipBit(unit)] * mult + off;

          damageUnit(flipBit(unit), damage, false);

          break;
        }

        case 31: {
          int turns = getRowAttribute(unit, e, 0);
          turns++;

          setRowAttribute(unit, e, 0, turns);

          break;
        }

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

  public static void skipEffect(int unit, int action) {
  }

  public static void updateScriptDamage(int unit, int mult, int base, int offset) {
    damageUnit(offset, mult * unit + base, true);

    return;
  }

  public static void playAnimations(int unit, int action) {
    for(int e = 0; e < 10; e++) {
      switch(effectCodes[unit][e]) {
        case 19: {
          final int offset = getRowAttribute(unit, e, 0);

          final int skill = getRowAttribute(unit, e, 1);

          final int count = getRowAttribute(unit, e, 2);

          addEffect(skill, offset, count, effectArgs[unit][e]);
          break;
        }
        default:
          break;
      }

    }

    return;
  }

  public static int computeNoBonus(int value, int x, int value2) {
    return 0;
  }

  public static int applyBoostsToValue(int amount, int base) {
    for(int e = 0; e < 10; e++) {
      switch(effectCodes[amount][e]) {
        case 6: {
          int off = getRowAttribute(amount, e, 0);
          int mult = getRowAttribute(amount, e, 1);

          base = base + (base * off / 100) + mult;
          break;
        }

        case 23:
          base += getRowAttribute(amount, e, 0);

          break;

        case 34: {
          int off = getRowAttribute(amount, e, 0);
          int mult = getRowAttribute(amount, e, 1);

          base = base + (base * off / 100) + mult;

          break;
        }

        default:
          break;

      }
    }

    return base;
  }

  public static int computeScaledValue(int value, int sum, int scalar, int factor) {
    return value + (sum + value) * factor / 100 + scalar;
  }

  public static int drainAmount(int unit, int base) {
    int amount = 0;

    for(int e = 0; e < 10; e++) {
      switch(effectCodes[unit][e]) {
        case 10: {
          int idx = getRowAttribute(unit, e, 1);

          int off = getRowAttribute(unit, e, 2);

          int mult = getRowAttribute(unit, e, 3);

          int limit = base * mult / 100 + off;

          amount = curStats[unit][idx] <= limit ? curStats[unit][idx] : limit;

          if(amount < limit) {
            removeEffect(unit, e);
          }

          adjustStat(unit, idx, -amount);

          break;
        }

        case 29:
          if(!hasEffect(unit, 24)) {
            amount += base;
          }

          break;

        default:
          break;
      }
    }

    return amount;
  }

  public static void applyCounterDamage(int skillId) {
    for(int e = 0; e < 10; e++) {
      switch(effectCodes[activeUnit][e]) {
        case 20:
          int off = getRowAttribute(activeUnit, e, 0);
          int mult = getRowAttribute(activeUnit, e, 1);

          off = skillId * off / 100 + mult;

          if(off > 0) {
            addBonusAmount(activeUnit, off);
          }

          break;

        default:
          break;
      }
    }

    return;
  }

  public static void applyFollowUp(int i) {
    if(!Board.isDisabled(i)) {
      return;
    }

    for(int e = 0; e < 10; e++) {
      switch(effectCodes[currentTarget][e]) {
        case 21: {
          int off = getRowAttribute(currentTarget, e, 0);

          int percent = getRowAttribute(currentTarget, e, 1);

          int dmg = baseValues[activeUnit];

          dmg = dmg * off / 100 + percent;

          if(dmg > 0) {
            damageUnit(activeUnit, dmg, false);
          }

          break;
        }

        default:
          break;
      }
    }

    return;
  }

  public static void applyStartEffects() {
    for(int e = 0; e < 10; e++) {
      switch(effectCodes[activeUnit][e]) {
        case 22: {
          int off = getRowAttribute(activeUnit, e, 0) + getRowAttribute(activeUnit, e, 1);

          damageUnit(currentTarget, off, false);
          break;
        }

        default:
          break;
      }
    }

    return;
  }
}
