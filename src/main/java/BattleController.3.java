class BattleController {
	public static int mode;
	public static int comboCount;
	public static int cursor;
	public static int matchCount;
	public static int activeUnit;

	public static boolean active;
	public static boolean paused;
	public static int boardType;
	public static boolean[][] blockedCells;
	public static int cols;
	public static int rows;
	public static int[][] grid;
	public static byte[][] cellFlags;
	public static int[][] actions;
	public static int pendingCount;
	public static int animStep;
	public static byte[][][] layers = new byte[2][][];
	public static int[] costs = new int[2];
	public static int stateBonus;
	public static int animFrame;
	public static int chosenItem;
	public static int cursorCol;
	public static int boardPixelHeight;
	public static int currentSide;
	public static int currentTarget;

	public static int gapX;
 	public static int gapY;
	public static boolean dirty;
	public static int dirtyFlags;
	public static int lastKey;
  	public static int levelSub;
 	public static int boardTop;
	public static int boardHeight;
	public static int cellHeight;
	public static int savedX;
	public static int savedY;
	public static int[] activeSlots;
	public static SpriteAnimation currentMap;
	public static SpriteAnimation[] arrowSprites = new SpriteAnimation[4];
	public static int bonusScore;
	public static boolean[] visited;
	public static int[] effectCodes2 = new int[6];
	public static int[] attackStats = {32770, 32771};
	public static byte buttonBits;
	public static boolean blinkEnabled;
	public static int[] bonusPlaces;
	public static int[] baseValues;
	public static int[][] curStats;
	public static int[][] colScores;
	public static int[] ammo;
	public static int[] pendingDamage;
	public static int[][] skillTable;
	public static int[] chosenTarget;
	public static int[][] costTable;
	public static int[][] durability;
	public static boolean[] flinching;
	public static int[] stats;
	

	// Clears the matched tiles, then applies every queued match according to the board type.
	public static void updateActions() {
		int statusShown = 0;
		int k;
		int kind;
		int amount;
		int mult;
		int x;
		int y;
		int span;
		int i;
		int absSpan;
		for (int idx = 0; idx < pendingCount; idx++) {
			x = actions[idx][3];
			y = actions[idx][4];
			span = actions[idx][5];
			int n = (span > 0) ? span : (-span);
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

			if (mode != 1) {
				short[] labelA = null;
				short[] labelB = null;

				int labelBColor = 0;
				absSpan = (span > 0) ? span : (-span);
				if (absSpan == 8) {
					GameEngine.bigMatch = true;
				}
				absSpan = (span > 0) ? span : (-span);
				if (absSpan == 5) {
					labelA = Resources.getText(13);

					switch (boardType) {
					case 0:
						labelB = Resources.getText(15);
						break;
					case 1:
					case 4:
					case 5:
					case 6:
						labelB = Resources.getText(17);
						break;
					case 2:
						labelB = Resources.getText(19);
						labelBColor = 0;
						break;
					case 3:
						labelB = Resources.getText(21);
						break;
					default:
						break;
					}
					Resources.playSound(6, 0);
					statusShown = 1;
				} else {
					absSpan = (span > 0) ? span : (-span);
					if (absSpan == 4) {
						labelA = Resources.getText(12);
						switch (boardType) {
						case 0:
							labelB = Resources.getText(14);
							break;
						case 1:
						case 4:
						case 5:
						case 6:
							labelB = Resources.getText(16);
							break;
						case 2:
							labelB = Resources.getText(18);
							labelBColor = 0;
							break;
						case 3:
							labelB = Resources.getText(20);
							break;
						default:
							break;
						}
						GameEngine.playEffect(5, 0);
						statusShown = 1;
					}
				}
				if (labelA != null) {
					int ty = slotPosY(idx, false);
					Resources.setFont(0);
					Resources.setFontStyle(0);						int h1 = Resources.fontHeight;
					Resources.setFont(0);
					Resources.setFontStyle(0);					if (labelB != null && ty >= (GameEngine.screenHeight - 128 - 26 - 1) + 128 - (h1 + Resources.fontHeight)) {
						int fh = Resources.lineSpacing();						int bh = Resources.countLines(labelB, GameEngine.screenWidth) * (Resources.fontHeight + fh) - fh;
						ty -= h1 + bh;
					}
					addPopup(labelA, 0, 0, GameEngine.screenWidth >> 1, ty, 0, -1, 7, 0, 4);
					if (labelB != null) {
						Resources.setFont(0);
						Resources.setFontStyle(0);
						int visualCenter = ty + Resources.fontHeight;
						addPopup(labelB, 0, labelBColor, GameEngine.screenWidth >> 1, visualCenter,
								0, -1, 7, 0, 4);
					}
				}
			}
			switch (boardType) {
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
			case 1: {
				if (isStatusType(kind) && bonusPlaces[0] > 0) {
					k = amount * mult;
					while (k > 0 && bonusPlaces[0] > 0) {
						k--;
						bonusPlaces[0]--;
						if (bonusPlaces[0] > 0 && bonusPlaces[0] % 10 == 0) {
							Resources.setParam(40, "" + bonusPlaces[0]);
							addPopup(Resources.getText(23), 0, 0, GameEngine.screenWidth >> 1, GameEngine.screenHeight >> 1, 0, -1, 30, 0, 0);
						}
					}
					if (statusShown == 0) {
						GameEngine.playEffect(1, 0);
					}
				} else if (statusShown == 0) {
					GameEngine.playEffect(3, 0);
				}

				int half = (((span > 0) ? span : (-span)) - 1) / 2;
				if (span > 0) {
					setTile(x + half, y, 7);
				} else {
					setTile(x, y + half, 7);
				}
				absSpan = (span > 0) ? span : (-span);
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
			case 2: {
				if (statusShown == 0) {
					GameEngine.playEffect(0, 0);
				}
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
			case 3: {
				if (kind == 30) {
					bonusPlaces[0]--;
					break;
				}
				if ((span > 0 ? span : -span) == 4) {
					bonusPlaces[0] = (baseValues[0] <= bonusPlaces[0] + 1) ? baseValues[0] : bonusPlaces[0] + 1;
				} else if ((span > 0 ? span : -span) == 5) {
					bonusPlaces[0] = (baseValues[0] <= bonusPlaces[0] + 2) ? baseValues[0] : bonusPlaces[0] + 2;
				} else if (statusShown == 0) {
					GameEngine.playEffect(6, 0);
				}
				int statIndex = mapStatusIndex(kind);
				if (curStats[0][statIndex] > 0) {
					adjustStat(0, statIndex, -(((span > 0) ? span : (-span))));
					if (curStats[0][statIndex] == 0) {
						int base = boardTop + (boardHeight >> 1);
						addPopup(Resources.getText(24), 0, 0, GameEngine.screenWidth >> 1, base, 0, -1, 30, 0, 0);
						Resources.setFont(0);
						Resources.setFontStyle(0);
						base += Resources.fontHeight;
						addPopup(Resources.getText(25), 0, 0, GameEngine.screenWidth >> 1, base, 0, -1, 30, 0, 0);
					}
				}
				break;
			}
			case 4: {
				if ((span > 0 ? span : -span) == 4) {
					grantExtraTurn(1);
				} else if (((span > 0) ? span : (-span)) == 5) {
					grantExtraTurn(2);
				} else if (statusShown == 0) {
					GameEngine.playEffect(0, 0);
				}
				break;
			}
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

					if (statusShown == 0) {
						GameEngine.playEffect(6, 0);

					}
				}
				break;
			}
			case 6: {
				if (((span > 0) ? span : (-span)) == 4) {
					grantExtraTurn(1);
				} else if (((span > 0) ? span : (-span)) == 5) {
					grantExtraTurn(2);
				} else if (statusShown == 0) {
					GameEngine.playEffect(2, 0);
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
					if (!(visited[cellX * cols + cellY])) {
						visited[cellX * cols + cellY] = true;

						if (bonusPlaces[0] > 0) {
							bonusPlaces[0]--;
							if (bonusPlaces[0] % 10 == 0 && bonusPlaces[0] > 0) {
								Resources.setParam(40, "" + bonusPlaces[0]);
								addPopup(Resources.getText(22), 0, 0, GameEngine.screenWidth >> 1, GameEngine.screenHeight >> 1, 0, 1, 30, 0, 0);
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

	public static void clearTile(int x, int y) {
		if (grid[x][y] == -1) {
			return;
		}

		addSprite(x, y, 0, colorCode(grid[x][y]));
		setTile(x, y, -1);
	}

	public static void queueTile(int x, int y) {
		if (x < 0 || x >= rows || y < 0 || y >= cols) {
			return;
		}
		int kind = grid[x][y];
		if (kind == -1) {
			return;
		}
		int idx = x * cols + y;

		addAction(x, y);

	}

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

	public static void applyAction(int index) {
		applyBonusToUnit(index);

		refreshEnemyEffects(index);

		if (((actions[index][5] > 0 ? actions[index][5] : -actions[index][5])) >= 4) {
			flinching[currentSide] = true;
		}

		if (actions[index][2] == 0) {
			actions[index][2] = 1;

		}
		actions[index][1] *= actions[index][2];
		int kind = actions[index][0];
		if (isBasicType(kind)) {
			showGainText(index);
			adjustStat(currentSide, actions[index][0], actions[index][1]);
		} else if (isStatusType(kind)) {
			showGainTextAt(index);
			int amount = actions[index][1];
			if (currentSide == 0 && GameState.classIds[GameState.currentSlot] == 1) {
				GameEngine.recordStat(2, 2, amount);
			}

			applyCounterDamage(amount);

			pendingDamage[currentTarget] += amount;
		} else if (kind == 8) {
			showGainText(index);
			ammo[currentSide] += actions[index][1];
		}

	}

	public static void showGainText(int index) {
		int posX = getSlotX(index);
		int posY = slotPosY(index, true);
		addPopup(Resources.toText("+" + actions[index][1]), 1, colorCode(actions[index][0]), posX, posY - Resources.fontHeight / 2, 0, 1, 7, 0, 4);
	}

	public static void showGainTextAt(int index) {
		showGainText(index);
	}

	public static int chooseItem(int unit) {
		int start = (GameEngine.random.nextInt() & 0x7fffffff) % 5;
		for (int j = 0; j < 5; j++) {
			int slot = (start + j) % 5;
			int itemId = costTable[unit][slot];
			if (itemId == -1) {
				continue;
			}
			boolean usable = false;
			int flags = ItemEffects.getMapping(itemId);
			switch (flags) {
			case 0:
			case -1:
				usable = true;
				break;

			default:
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
				boolean exceeds = statsExceed(unit, itemId);
				if (durability[unit][slot] == 0 && !exceeds) {
					int chance = ItemEffects.getAvailability(itemId);
					if ((GameEngine.random.nextInt() & 0x7fffffff) % 100 < chance) {
						return itemId;
					}
				}
			}
		}

		return -1;
	}

	public static int chooseAiMode(int actor, int diff) {
		if (chosenTarget[actor] == -1) {
			boolean canFirst = hasTarget(actor, skillTable[actor][3]);
			boolean canSecond = hasTarget(actor, skillTable[actor][2]);
			if (canFirst && !canSecond) {
				chosenTarget[actor] = skillTable[actor][3];
			} else if (canSecond && !canFirst) {
				chosenTarget[actor] = skillTable[actor][2];
			} else if (canSecond && canFirst) {
				if ((GameEngine.random.nextInt() & 0x7fffffff) % 2 == 0) {
					chosenTarget[actor] = skillTable[actor][3];
				} else {
					chosenTarget[actor] = skillTable[actor][2];
				}
			}
		}

		chosenItem = chooseItem(actor);
		int bonusPct = 0;
		if (GameState.maxLevelCap[GameState.currentSlot] == 1) {
			bonusPct = 50;
		} else if (GameState.maxLevelCap[GameState.currentSlot] == 2) {
			bonusPct = 25;
		}
		int result;
		if (animFrame < 5000
				&& ((GameEngine.random.nextInt() & 0x7fffffff) % 201 - 100) > bonusPct && TileMap.canBuild(actor, chosenTarget[actor])) {
			result = 1;
		} else if (animFrame < 5000 && ((GameEngine.random.nextInt() & 0x7fffffff) % 101) > bonusPct
				&& ItemEffects.canPlace(actor, chosenItem)) {
			result = 2;
		} else {
			result = 3;
		}

		return result;
	}

	public static boolean hasTarget(int actor, int target) {
		if (target == -1) {
			return false;
		}
		return true;
	}

	public static void initMenu() {
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < cols; col++) {
				if (grid[row][col] != 18) {
					grid[row][col] = -1;
				}
			}
		}
	}

	public static void setSavedPosition(int pos) {
		savedX = pos;
		savedY = pos;
	}

	public static void toggleSide() {
		currentSide = flipBit(currentSide);
		currentTarget = flipBit(currentTarget);

		dirtyFlags |= 3;

	}

	public static int flipBit(int value) {
		return (value ^ 1);
	}

	public static int scoreAction(int side, int actionIndex, int noiseRange) {

		int base = actions[actionIndex][1] * actions[actionIndex][2];
		int kind = actions[actionIndex][0];
		int score;
		if (isStatusType(kind)) {
			score = base * 300;
		} else if (isBasicType(kind)) {
			score = base * colScores[side][kind];
		} else {
			score = base * 100;
		}
		if (((actions[actionIndex][5] > 0 ? actions[actionIndex][5] : -actions[actionIndex][5])) >= 5) {
			score += 10000;
		} else if (((actions[actionIndex][5] > 0 ? actions[actionIndex][5] : -actions[actionIndex][5])) >= 4) {
			score += 5000;
		}

		if (side == 0) {
			score *= getBonus(kind);
		}

		if (noiseRange > 0) {
			int noise = -noiseRange * 100 + (GameEngine.random.nextInt() & 0x7fffffff) % (noiseRange * 100 - -noiseRange * 100 + 1);
			int candidate = animFrame + noise;
			score = (0 >= candidate) ? 0 : candidate;

		}

		return score;
	}

	public static boolean statsExceed(int unit, int item) {
		stats = ItemEffects.loadStats(item);
		for (int i = 0; i < 5; i++) {
			if (stats[i] > curStats[unit][i]) {
				return true;
			}
		}
		return false;
	}

	public static void recalcWeights(int unit) {
		for (int slot = 0; slot < 5; slot++) {
			colScores[unit][slot] = 0;
		}
		for (int slot = 0; slot < 5; slot++) {
			int itemId = costTable[unit][slot];
			if (itemId == -1) {
				continue;
			}
			int[] itemStats = ItemEffects.loadStats(itemId);
			for (int stat = 0; stat < 5; stat++) {
				colScores[unit][stat] += itemStats[stat];
			}
		}

		int total = 0;
		for (int stat = 0; stat < 5; stat++) {
			total += colScores[unit][stat];
		}

		if (total > 0) {
			for (int stat = 0; stat < 5; stat++) {
				colScores[unit][stat] = colScores[unit][stat] * 100 / total;
			}
		} else {
			for (int stat = 0; stat < 5; stat++) {
				colScores[unit][stat] = 100;
			}
		}
	}

	public static void initLevel(int key, int sub) {
		lastKey = key;
		levelSub = sub;
		buttonBits = 0;

		blinkEnabled = false;
		applyBoardStep(0, 0);

	}

	public static void startLevel() {
		GameEngine.prepareStart();

		showIntro();
		GameEngine.setMode(1, false);
		active = true;

		if (boardType == 0) {
			GameEngine.setLabels(819, 194);
		} else {
			GameEngine.setLabels(154, 194);

		}

		dirtyFlags |= 0xffffffff;

		GameEngine.setTimer(70);

	}

	public static void showIntro() {

		if (GameEngine.gameMode == 1
				|| GameEngine.gameMode == 3) {
			if (boardType == 0) {
				if (GameEngine.altLayout) {
					slotPosY(GameData.hasBonusD, false);
				} else {
					slotPosY(GameData.hasBonusD, true);
				}
			} else {
				Resources.playSound(32768, -1);
			}
		}
	}

	public static void unloadLevel() {

		GameEngine.stopAll();
		clearPopups();
		clearSprites();

		releaseSprites();
		if (GameEngine.introEnabled) {
			Resources.releaseIntro();
			Resources.setCaching(true);
			GameEngine.resources[GameData.hpTable[lastKey]] = null;

			GameEngine.resources[196] = null;

		}
		GameEngine.resources[28] = null;
		GameEngine.resources[34] = null;
		GameEngine.resources[32] = null;
		GameEngine.resources[36] = null;
		GameEngine.resources[GameData.selectedKind] = null;
		GameEngine.resources[30] = null;
		Resources.unloadGroup(1);

		grid = null;
		cellFlags = null;
		visited = null;
		actions = null;
		blockedCells = null;
		layers[0] = null;
		layers[1] = null;
		costTable = null;
		GameData.releaseData();
		activeSlots = null;
		GameEngine.freeMemory();
		GameEngine.setReady(false);
		GameEngine.clearInput();
		GameEngine.resetTimers();

		System.gc();
		GameEngine.waitMillis(800L);
		Resources.setFont(0);
		Resources.setFontStyle(0);
	}

	public static void refreshPanel() {

		GameEngine.loadResource(28, false, false);
		for (int i = 0; i < 1; i++) {
			GameEngine.resources[28].data.prepare(i);

		}
	}

	public static void createSprites() {
		currentMap = new SpriteAnimation(0, GameEngine.resources[24]);
		currentMap.setFrame((short) 2);
		for (int i = 0; i < 4; i++) {
			arrowSprites[i] = new SpriteAnimation(0, GameEngine.resources[24]);
			arrowSprites[i].setFrame((short) (9 + i));
		}
	}

	public static void releaseSprites() {
		currentMap = null;
		for (int i = 0; i < 4; i++) {
			arrowSprites[i] = null;
		}
	}

	// Performs one loading step per call, advancing the engine's load counter.
	public static void advanceStep() {
		switch (GameEngine.loadStep++) {
		case 1:
			GameEngine.showLoading = true;
			break;
		case 2:

			Resources.preload(6);
			Resources.preload(7);
			Resources.preload(8);
			Resources.preload(9);
			Resources.preload(10);
			Resources.preload(11);
			Resources.preload(12);
			Resources.preload(13);
			break;
		case 3:
			Resources.loadFonts(1);

			break;
		case 4:

			GameEngine.loadResource(24, true, false);

			break;
		case 5:

			refreshPanel();
			if (comboCount == 0) {
				GameEngine.loadResource(GameData.hpTable[lastKey], false, false);
				GameEngine.loadResource(196, false, false);

			}
			break;
		case 6:

			if (comboCount == 0 && GameData.pendingCode > 0) {

				Loader.close();
				break;
			}

			Loader.close();
			break;
		case 7:

			GameEngine.setActive(false);
			break;

		case 8:
			GameEngine.resetView();
			if (comboCount != 0) {

				GameEngine.loadLevelData(1234 + comboCount - 1);
			}
			break;
		case 9:
			if (comboCount == 0) {
				GameData.loadPlayerStats(lastKey);
			}
			break;
		case 10:

			createSprites();

			break;
		case 11:

			mode = 0;
			if (comboCount == 0) {
				if (GameEngine.introEnabled) {
					GameEngine.prepareDialog(27);
					int lineH = 12 + Resources.fontHeight + 2 + 5 + 65 + 4 + 5;
					if (GameData.hpTable[lastKey] == 70) {
						Resources.setFont(0);
						Resources.setFontStyle(0);
						lineH += Resources.fontHeight;
						Resources.setFont(0);
						Resources.setFontStyle(0);
					}
					int boxMode = 1;
					int drawY = GameEngine.screenHeight - lineH - 2 - 24;
					GameEngine.openTextBox(2, lineH, GameEngine.screenWidth - 4, drawY, 1240
							+ lastKey, boxMode);
				} else {
					initRound();
				}
			} else {
				initLevel2(comboCount, matchCount);
			}

			if (boardType > 0) {
				Resources.playSound(32768, -1);
			}
			break;
		default:
			break;
		}
		if (GameData.callback != null) {
			GameData.callback.run();
		}
	}

	public static int checkVictory() {
		if (bonusPlaces[1] <= 0) {
			return 0;
		}
		if (bonusPlaces[0] <= 0) {
			return 1;
		}
		if (boardPixelHeight > 0 && !flinching[currentSide] && gapX >= boardPixelHeight) {
			return 1;
		}

		return -1;
	}

}
