class BattleController
{
	public static int					state;
	public static int					nextState;
	public static int					stateTimer;
	public static int					menuItem;
	public static int					menuSide;
	public static int					battleType;
	public static boolean[][]			matches;
	public static int					columns;
	public static int					rows;
	public static int[][]				board;
	public static int[][]				combos;
	public static int					matchCount;
	public static int					selection;
	public static int[]					statModifiers;
	public static int[]					sideScores		= new int[2];
	public static int					scrollOffset;
	public static int					animFrame;
	public static int					animTimer;
	public static int					animDelay;
	public static String				message;
	public static int					hintColumn;
	public static int					hintRow;
	public static int					dropRow;
	public static int					activeSide;
	public static int					progress;
	public static int					targetProgress;
	public static boolean				stateChanged;
	public static int					redrawFlags;
	public static int					cursorColumn;
	public static int					cursorRow;
	public static int					opponentId;
	public static int					boardX;
	public static int					boardY;
	public static int					boardHeight;
	public static int					cellWidth;
	public static int					cellHeight;
	public static SpriteAnimation		cursorSprite;
	public static SpriteAnimation[]		arrowSprites	= new SpriteAnimation[4];
	public static int					rewardItem;
	public static int					rewardExperience;
	public static int[]					itemCounts		= new int[10];
	public static boolean[]				itemFlags;
	public static boolean				turnResult;
	public static short[][]				sideNames;
	public static int[]					health;
	public static int[]					maxHealth;
	public static int[][]				items;
	public static int[][]				itemAmounts;
	public static int[][]				itemTimers;
	public static int[]					attack;
	public static int[]					defense;
	public static int[]					level;
	public static int[]					experience;
	public static int[][]				attributes;
	public static int[]					portraits;
	public static int[][]				baseStats;
	public static int[][]				bonusStats;
	public static boolean[]				alive;
	public static int[]					gold;
	public static int[]					bluckCounts;
	public static int[][]				skills;
	public static int[][]				skillLevels;
	public static boolean[][]			skillReady;
	public static int[][]				boardSlots;
	public static short[][][]			skillTexts;
	public static int[][]				effects;
	public static int[]					turns;

	public static void allocateArrays()
	{
		sideNames = new short[2][];
		health = new int[2];
		maxHealth = new int[2];
		items = new int[2][5];
		itemAmounts = new int[2][5];
		itemTimers = new int[2][5];
		attack = new int[2];
		defense = new int[2];
		level = new int[2];
		experience = new int[2];
		attributes = new int[2][6];
		portraits = new int[2];
		baseStats = new int[2][5];
		bonusStats = new int[2][5];
		statModifiers = new int[5];
		alive = new boolean[2];
		gold = new int[2];
		bluckCounts = new int[2];
		skills = new int[2][10];
		skillLevels = new int[2][10];
		skillReady = new boolean[2][10];
		boardSlots = new int[2][10 * 10];
		for (int i = 0; i < (10 * 10); i++)
		{
			boardSlots[0][i] = -1;
			boardSlots[1][i] = -1;
		}
		skillTexts = new short[2][10][];
		effects = new int[2][5];
		turns = new int[2];
	}

	public static void releaseArrays()
	{
		sideNames = null;
		health = null;
		maxHealth = null;
		items = null;
		itemAmounts = null;
		itemTimers = null;
		attack = null;
		defense = null;
		level = null;
		experience = null;
		attributes = null;
		portraits = null;
		baseStats = null;
		bonusStats = null;
		statModifiers = null;
		alive = null;
		gold = null;
		bluckCounts = null;
		skills = null;
		skillLevels = null;
		skillReady = null;
		boardSlots = null;
		skillTexts = null;
		effects = null;
		turns = null;
	}

	public static void applyStateBonus()
	{
		rewardItem = 0;
		switch (battleType)
		{
		case 0:
			for (int i = 0; i < 10; i++)
				itemCounts[i] = 0;
			if (state == 14)
			{
				rewardItem = PlayerStats.rollBonus();
				rewardExperience = maxHealth[1] * PlayerStats.experienceRate / 10;
				int bluckCount = bluckCounts[0];
				if (0 + (GameCanvas.random.nextInt() & 0x7fffffff) % 100 < 50 + bluckCount)
					itemCounts[7] += 1 + (GameCanvas.random.nextInt() & 0x7fffffff) % (1 + bluckCount / 10 - 1 + 1);
				if (0 + (GameCanvas.random.nextInt() & 0x7fffffff) % 100 < 50 + bluckCount)
					itemCounts[9] += 1 + (GameCanvas.random.nextInt() & 0x7fffffff) % (1 + bluckCount / 10 - 1 + 1);
				if (0 + (GameCanvas.random.nextInt() & 0x7fffffff) % 100 < 50 + bluckCount)
					itemCounts[8] += 1 + (GameCanvas.random.nextInt() & 0x7fffffff) % (1 + bluckCount / 10 - 1 + 1);
				if ((PlayerStats.favoredItem != -1)
						&& (0 + (GameCanvas.random.nextInt() & 0x7fffffff) % 100 < (75 + (bluckCount / 2))))
					itemCounts[PlayerStats.favoredItem] += 1 + (GameCanvas.random.nextInt() & 0x7fffffff) % (1 + bluckCount / 10 - 1 + 1);
				if (0 + (GameCanvas.random.nextInt() & 0x7fffffff) % 100 < (bluckCount / 2))
				{
					int slot = 0 + (GameCanvas.random.nextInt() & 0x7fffffff) % 10;
					itemCounts[slot] += 1 + (GameCanvas.random.nextInt() & 0x7fffffff) % (1 + bluckCount / 20 - 1 + 1);
				}
				// set bonus counters
				for (int i = 0; i < 10; i++)
				{
					if (itemCounts[i] > 0)
						Inventory.addCounter(i, itemCounts[i]);
				}
			}
			else
			{
				rewardItem = 0;
				rewardExperience = (maxHealth[1] - health[1]) * PlayerStats.experienceRate / 10 / 2; // only half experience
			}
			break;
		case 1:
		case 3:
		case 4:
		case 5:
		case 6:
			if ((state == 14))
				rewardExperience = 50;
			else
				rewardExperience = 10;
			break;
		case 2:
			rewardItem = items[activeSide][0];
			break;
		default:
			break;
		}
	}

	public static boolean removeRandomTiles(int count)
	{
		int cellCount = rows * columns;
		boolean nothingRemoved = true;
		for (int n = 0; n < count; n++)
		{
			// start at a random cell and take the first removable tile after it
			int index = 0 + (GameCanvas.random.nextInt() & 0x7fffffff) % (cellCount - 1 - 0 + 1);
			for (int step = 0; step < cellCount; step++)
			{
				int row = index / columns;
				int col = index % columns;
				int tile = board[row][col];
				if (tile != -1 && !isProtectedTile(tile))
				{
					addSprite(row, col, 2, colorCode(board[row][col]));
					setTile(row, col, -1);
					nothingRemoved = false;
					break;
				}
				index = (index + 1) % cellCount;
			}
			if (nothingRemoved)
				break;
		}
		beginAnimation(2);
		return nothingRemoved;
	}

	public static void repositionArrows()
	{
		for (int i = 0; i < 4; i++)
		{
			int newX = boardX + (cursorColumn * cellWidth);
			int newY = boardY + boardHeight - (cursorRow * cellHeight) - (cellHeight);
			arrowSprites[i].setPosition(newX, newY);
		}
	}

	public static int pickUnusedType(int value)
	{
		int unusedTypes = 31 & ~typeMask(value);
		// start at a random type and step to the next one allowed by the mask
		int tileType = (0 + (GameCanvas.random.nextInt() & 0x7FFFFFFF) % (4 - (0) + 1));
		while ((typeMask(tileType) & unusedTypes) == 0)
		{
			tileType++;
			tileType %= 5;
		}
		return tileType;
	}

	public static void resolveBoard()
	{
		int value;
		do
		{
			for (int row = 0; row < rows; row++)
			{
				for (int col = 0; col < columns; col++)
				{
					value = board[row][col];
					if (isBasicType(value))
						setTile(row, col, pickUnusedType(value));
				}
			}
			findMatches();
		} while (matchCount > 0);
	}

	public static void decreaseProgress(int amount)
	{
		progress = ((0 >= (progress - amount)) ? 0 : (progress - amount));
	}

	public static int getComboX(int combo)
	{
		int x = (boardX + (combos[combo][3] * cellWidth) + (cellWidth / 2));
		int comboHoriz = combos[combo][5];
		if (comboHoriz > 1)
			x += (cellWidth * (comboHoriz / 2));
		return x;
	}

	public static int getComboY(int combo, boolean allowTop)
	{
		int y = boardY + boardHeight - (combos[combo][4] * cellHeight) - (cellHeight / 2);
		int deltaRow = combos[combo][5];
		if (deltaRow < -1)
			y += (cellHeight * (deltaRow / 2));
		// keep the text clear of the top edge of the board
		if (!allowTop && y <= boardY + 16)
			y += 16;
		return y;
	}

	public static void advanceState()
	{
		if (state == nextState)
			return;

		switch (state)
		{
		case 1:
			GameCanvas.keyMask |= 0xffffffff;
			break;
		case 3:
			if (nextState != 4)
				GameCanvas.maskKeys(1380365);
			break;
		case 4:
			GameCanvas.maskKeys(1380365);
			break;
		case 5:
			if (state == 5)
				GameCanvas.keyMask |= 1;
			break;
		case 10:
		case 11:
			redrawFlags |= 3;
			GameCanvas.keyMask |= 0xffffffff;
			break;
		case 16:
			redrawFlags = -1;
			GameCanvas.keyMask |= 1;
			break;
		default:
			break;
		}
		state = nextState;
		stateTimer = 0;
		stateChanged = true;

		int textOptions = 0;
		short[] lines = null;
		int ini = -1;
		int tgState = 0;
		int clipBot = boardY + boardHeight;
		int clipTop = boardY;
		int y = (clipBot + clipTop) >> 1;
		int screenOffsetX = 0;
		switch (nextState)
		{
		case 1:
			clearSprites();
			clearPopups();
			tgState = 5;
			if (battleType == 0)
			{
				GameCanvas.setSoftkeys(819, 194);
				if (activeSide == 0)
				{
					lines = TextManager.getText(26);
				}
				else
				{
					lines = TextManager.getText(27);
				}
				if ((GameCanvas.screenHeight < GameCanvas.screenWidth))
				{
					screenOffsetX = 3;
				}
			}
			else
			{
				GameCanvas.setSoftkeys(154, 194);
				switch (battleType)
				{
				case 1:
					lines = TextManager.getText(28);
					break;
				case 2:
					lines = TextManager.getText(29);
					break;
				case 3:
					lines = TextManager.getText(30);
					break;
				case 4:
					lines = TextManager.getText(31);
					break;
				case 5:
					lines = TextManager.getText(32);
					clipTop = GameCanvas.screenHeight - 96 - 52 - 1;
					clipBot = GameCanvas.screenHeight - 96 - 52 - 1 + 96;
					break;
				case 6:
					lines = TextManager.getText(33);
					break;
				default:
					break;
				}
				textOptions = 0;
			}
			break;
		case 2:
			redrawFlags |= 3;
			switch (battleType)
			{
			case 1:
			{
				int numRowsToWin = targetProgress - progress;
				switch (numRowsToWin)
				{
				case 1:
					lines = TextManager.getText(35);
					break;
				case 2:
				case 3:
					TextManager.setParam(40, new StringBuffer().append("").append(numRowsToWin)
							.toString()); // fill in the number
					lines = TextManager.getText(34);
					break;
				default:
					break;
				}
				textOptions = 0;
				break;
			}
			case 2:
				if (progress % 2 == 0 && progress > 0)
				{
					int bluckCount = (columns - (progress / 2));
					if (bluckCount == 1)
					{
						lines = TextManager.getText(37);
					}
					else
					{
						TextManager.setParam(40, new StringBuffer().append("").append(bluckCount)
								.toString()); // fill in the number
						lines = TextManager.getText(36);
					}
					ini = 1;
					textOptions = 0;
				}
				break;
			default:
				break;
			}
			break;
		case 3:
		case 4:
			if (battleType == 0)
			{
				GameCanvas.setSoftkeys(819, 194);
				if (activeSide == 0 && state == 3)
					turnResult = evaluateTurn();
			}
			else
			{
				GameCanvas.setSoftkeys(154, 194);
			}
			break;
		case 8:
			if (battleType == 0)
			{
				redrawFlags |= activeSide == 0 ? 1 : 2;
			}
			else
			{
				redrawFlags |= 1;
			}
			break;
		case 9:
			if (battleType == 0)
			{
				lines = TextManager.getText(38);
			}
			else
			{
				lines = TextManager.getText(39);
				textOptions = 0;
			}
			TextManager.setValue(10, 0);
			ini = 1;
			break;
		case 10:
			redrawFlags |= 3;
			break;
		case 11:
			GameCanvas.setSoftkeys(154, 136);
			redrawFlags |= 3;
			break;
		case 14:
			lines = TextManager.getText(40);
			y -= 33;
			if ((GameCanvas.screenHeight < GameCanvas.screenWidth))
			{
				screenOffsetX = 3;
			}
			break;
		case 15:
			if (battleType == 0)
			{
				lines = TextManager.getText(41);
			}
			else
			{
				lines = TextManager.getText(42);
			}
			ini = 1;
			break;
		default:
			break;
		}
		if (lines != null)
		{
			addPopup(lines, textOptions, 0, (GameCanvas.screenWidth >> 1), y, 0, ini, 30, tgState, screenOffsetX, clipTop, clipBot);
		}
	}

	public static byte colorCode(int value)
	{
		byte selection = 0;
		if (isBasicType(value))
			selection = (byte)(1 + value);
		return selection;
	}

	public static void showHintBanner()
	{
		short[] text = TextManager.getText(43);
		int y = boardY + boardHeight - (hintRow * cellHeight) - cellHeight / 2;
		int clipBot = (GameCanvas.screenHeight - 128 - 26 - 1) + 128;
		int clipTop = (GameCanvas.screenHeight - 128 - 26 - 1);
		if (battleType == 5)
		{
			clipTop = GameCanvas.screenHeight - 96 - 52 - 1;
			clipBot = (GameCanvas.screenHeight - 96 - 52 - 1) + 96;
		}
		if ((y >= boardY + boardHeight - 16))
			y -= 16; // text height
		addPopup(text, 0, 0, (GameCanvas.screenWidth >> 1), y, 0, 1, 30, 0, 0, clipTop, clipBot);
	}

	public static void setupMenuNavigation(int item, int side)
	{
		menuItem = item;
		menuSide = side;
		switch (menuItem)
		{
		case 1:
			Menu.scrollPos = 0;
			break;
		case 2:
			Menu.scrollPos = 1;
			break;
		case 3:
			Menu.scrollPos = 2;
			break;
		case 4:
			Menu.scrollPos = 3;
			break;
		case 5:
			Menu.scrollPos = 4;
			break;
		case 6:
			Menu.scrollPos = 5;
			break;
		default:
			Menu.scrollPos = -1;
			break;
		}
		if (Menu.scrollPos != -1)
			TextManager.updateScroll();
		GameCanvas.refresh();
		GameCanvas.postEvent(68);
	}

	public static int getModifier(int type)
	{
		int mod = 1;
		switch (opponentId)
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

	public static boolean hasPotentialMatch()
	{
		for (int row = 0; row < rows; row++)
		{
			for (int col = 0; col < columns; col++)
			{
				if (board[row][col] != 18)
				{
					// tile moved to the next column
					if (col < columns - 1 && board[row][col + 1] != 18)
					{
						if (row > 1 && board[row][col] != -1 && board[row - 1][col + 1] != -1 && board[row - 2][col + 1] != -1
								&& matches[board[row][col]][board[row - 1][col + 1]] && matches[board[row][col]][board[row - 2][col + 1]]
								&& matches[board[row - 1][col + 1]][board[row - 2][col + 1]])
						{
							return true;
						}
						if (row > 0 && row < rows - 1 && board[row][col] != -1 && board[row - 1][col + 1] != -1
								&& board[row + 1][col + 1] != -1 && matches[board[row][col]][board[row - 1][col + 1]]
								&& matches[board[row][col]][board[row + 1][col + 1]] && matches[board[row - 1][col + 1]][board[row + 1][col + 1]])
						{
							return true;
						}
						if (row < rows - 2 && board[row][col] != -1 && board[row + 1][col + 1] != -1 && board[row + 2][col + 1] != -1
								&& matches[board[row][col]][board[row + 1][col + 1]] && matches[board[row][col]][board[row + 2][col + 1]]
								&& matches[board[row + 1][col + 1]][board[row + 2][col + 1]])
						{
							return true;
						}
						if (col < columns - 3 && board[row][col] != -1 && board[row][col + 2] != -1 && board[row][col + 3] != -1
								&& matches[board[row][col]][board[row][col + 2]] && matches[board[row][col]][board[row][col + 3]]
								&& matches[board[row][col + 2]][board[row][col + 3]])
						{
							return true;
						}
					}
					// tile moved to the previous column
					if (col > 0 && board[row][col - 1] != 18)
					{
						if (row > 1 && board[row][col] != -1 && board[row - 1][col - 1] != -1 && board[row - 2][col - 1] != -1
								&& matches[board[row][col]][board[row - 1][col - 1]] && matches[board[row][col]][board[row - 2][col - 1]]
								&& matches[board[row - 1][col - 1]][board[row - 2][col - 1]])
						{
							return true;
						}
						if (row > 0 && row < rows - 1 && board[row][col] != -1 && board[row - 1][col - 1] != -1
								&& board[row + 1][col - 1] != -1 && matches[board[row][col]][board[row - 1][col - 1]]
								&& matches[board[row][col]][board[row + 1][col - 1]] && matches[board[row - 1][col - 1]][board[row + 1][col - 1]])
						{
							return true;
						}
						if (row < rows - 2 && board[row][col] != -1 && board[row + 1][col - 1] != -1 && board[row + 2][col - 1] != -1
								&& matches[board[row][col]][board[row + 1][col - 1]] && matches[board[row][col]][board[row + 2][col - 1]]
								&& matches[board[row + 1][col - 1]][board[row + 2][col - 1]])
						{
							return true;
						}
						if (col > 2 && board[row][col] != -1 && board[row][col - 2] != -1 && board[row][col - 3] != -1
								&& matches[board[row][col]][board[row][col - 2]] && matches[board[row][col]][board[row][col - 3]]
								&& matches[board[row][col - 2]][board[row][col - 3]])
						{
							return true;
						}
					}
					// tile moved to the next row
					if (row < rows - 1 && board[row + 1][col] != 18)
					{
						if (col > 1 && board[row][col] != -1 && board[row + 1][col - 1] != -1 && board[row + 1][col - 2] != -1
								&& matches[board[row][col]][board[row + 1][col - 1]] && matches[board[row][col]][board[row + 1][col - 2]]
								&& matches[board[row + 1][col - 1]][board[row + 1][col - 2]])
						{
							return true;
						}
						if (col > 0 && col < columns - 1 && board[row][col] != -1 && board[row + 1][col + 1] != -1
								&& board[row + 1][col - 1] != -1 && matches[board[row][col]][board[row + 1][col + 1]]
								&& matches[board[row][col]][board[row + 1][col - 1]] && matches[board[row + 1][col + 1]][board[row + 1][col - 1]])
						{
							return true;
						}
						if (col < columns - 2 && board[row][col] != -1 && board[row + 1][col + 1] != -1 && board[row + 1][col + 2] != -1
								&& matches[board[row][col]][board[row + 1][col + 1]] && matches[board[row][col]][board[row + 1][col + 2]]
								&& matches[board[row + 1][col + 1]][board[row + 1][col + 2]])
						{
							return true;
						}
						if (row < rows - 3 && board[row][col] != -1 && board[row + 2][col] != -1 && board[row + 3][col] != -1
								&& matches[board[row][col]][board[row + 2][col]] && matches[board[row][col]][board[row + 3][col]]
								&& matches[board[row + 2][col]][board[row + 3][col]])
						{
							return true;
						}
					}
					// tile moved to the previous row
					if (row > 0 && board[row - 1][col] != 18)
					{
						if (col > 1 && board[row][col] != -1 && board[row - 1][col - 1] != -1 && board[row - 1][col - 2] != -1
								&& matches[board[row][col]][board[row - 1][col - 1]] && matches[board[row][col]][board[row - 1][col - 2]]
								&& matches[board[row - 1][col - 1]][board[row - 1][col - 2]])
						{
							return true;
						}
						if (col > 0 && col < columns - 1 && board[row][col] != -1 && board[row - 1][col + 1] != -1
								&& board[row - 1][col - 1] != -1 && matches[board[row][col]][board[row - 1][col + 1]]
								&& matches[board[row][col]][board[row - 1][col - 1]] && matches[board[row - 1][col + 1]][board[row - 1][col - 1]])
						{
							return true;
						}
						if (col < columns - 2 && board[row][col] != -1 && board[row - 1][col + 1] != -1 && board[row - 1][col + 2] != -1
								&& matches[board[row][col]][board[row - 1][col + 1]] && matches[board[row][col]][board[row - 1][col + 2]]
								&& matches[board[row - 1][col + 1]][board[row - 1][col + 2]])
						{
							return true;
						}
						if (row > 2 && board[row][col] != -1 && board[row - 2][col] != -1 && board[row - 3][col] != -1
								&& matches[board[row][col]][board[row - 2][col]] && matches[board[row][col]][board[row - 3][col]]
								&& matches[board[row - 2][col]][board[row - 3][col]])
						{
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	public static int getHeaderHeight()
	{
		return (6 + 12 + 6);
	}

	public static int getFooterHeight()
	{
		return (6 + 12 + 6);
	}
}
