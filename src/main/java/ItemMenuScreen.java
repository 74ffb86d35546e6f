/*
 * Runs a set of game menu screens: the battle intro and versus slide, the stash and loot transfer
 * lists, hero creation and class info, equipment, item upgrades, level-up stat choice and preview,
 * status pages, journal, skills, save slots, healing, quick play, sound options and the monster
 * pick loader. Most screens follow an open, handle, draw pattern. The open method fills
 * GameCanvas's shared item arrays and calls layoutItems. The handle method reads keys and list
 * input each frame. The draw method paints the result. Because the code resets listCount to 1
 * before rebuilding a second list and then reads lists[1], each layoutItems call acts as appending
 * one list. The static fields below carry state between these calls and between visits.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Every member is static, so one copy of this state serves all screens and survives leaving a
 * screen; labelWidth, for example, only grows once raised.
 */
class ItemMenuScreen {
	/**
	 * Frames left in the versus slide; animateVersus counts it down from 15 and refills it to 15
	 * when it reaches zero.
	 */
	static int animTimer = 15;
	/**
	 * Start x of the hero portrait in the versus scene; animateVersus adds one per frame and
	 * resetPositions restores 5.
	 */
	static int heroX = 5;
	/**
	 * Start x of the hero name; it moves left one pixel per frame while the portrait moves right.
	 */
	static int heroNameX = 20;
	/**
	 * Monster portrait start, 50 plus 5 pixels in from the right edge; computed from screenWidth
	 * at class load, so resetPositions recomputes it after each slide.
	 */
	static int monsterX = GameCanvas.screenWidth - 50 - 5;
	/**
	 * Monster name start, 20 pixels in from the right edge; it moves right while the portrait
	 * moves left.
	 */
	static int monsterNameX = GameCanvas.screenWidth - 5 - 15;
	/**
	 * Page of the class info screen: 0 draws drawClassValues, 1 draws drawStartingStats; set by
	 * handleClassInfoInput.
	 */
	static int tab = 0;
	/**
	 * Focused row on the hero creation screen, 0 to 3; openCreateHero enables only the list whose
	 * position equals it, and 3 is the single confirm button.
	 */
	static int selected = 0;
	/**
	 * Row of the equipment item list to select again after a rebuild; openEquipList also reads it
	 * to choose soft keys, so it must be a valid row when the list is not empty.
	 */
	static int selectedItem = 0;
	/**
	 * True when the selected item can still be upgraded and its kind needs at least one forge
	 * material; set by openUpgradeDetail and read by the detail input and draw methods.
	 */
	static boolean canUpgrade = false;
	/**
	 * Stat index 0 to 4 picked on the stat choice screen; openStatPreview builds its rows from it.
	 */
	static int chosenStat = 0;
	/**
	 * Number of rows in the stash or loot transfer list: material rows first, then item rows.
	 */
	static int count = 0;
	/**
	 * Row labels for the stash or loot list, parallel to icons and ids.
	 */
	static String[] names = null;
	/**
	 * Row icons for the stash or loot list.
	 */
	static int[] icons = null;
	/**
	 * Row codes: a material code for stock rows, an item code for the rest.
	 */
	static int[] ids;
	/**
	 * Stack sizes, one per material row only, so item rows past the stock count have no entry.
	 */
	static int[] counts = null;
	/**
	 * Loot is rolled only on the first open of the loot menu; openLootMenu clears this after
	 * loadLoot.
	 */
	static boolean firstVisit = true;
	/**
	 * Stash rows are built only while this is true; openStashMenu clears it after loadStash.
	 */
	static boolean needsRefresh = true;
	/**
	 * Item row count of the stash; openStashList and openLootList also reuse it as the hero's
	 * inventory row count while building the hero tab.
	 */
	static int ownedCount = 0;
	/**
	 * Material row count at the head of the stash arrays.
	 */
	static int stockCount = 0;
	/**
	 * Item code that loadStash places in the stash's owned row.
	 */
	static int pendingId = -1;
	/**
	 * Last selected row of the shop's stock tab, restored when the shop list is rebuilt.
	 */
	static int shopRow = 0;
	/**
	 * Stat index 0 to 4 shown by openStatDetail, taken from the status list row.
	 */
	static int category = 0;
	/**
	 * Cursor position.
	 */
	static int cursor = 0;
	/**
	 * Quick play difficulty, one-based: openQuickPlay selects row difficulty - 1.
	 */
	static int difficulty = 1;
	/**
	 * Quick play game index in the full range that includes the skipped entry 2; rows above 2 sit
	 * one lower in the list.
	 */
	static int minigameIndex = 0;
	/**
	 * Common width for the sound menu option lists; raised to the widest label and never lowered.
	 */
	static int labelWidth = 80;
	/**
	 * Widest monster name on the pick screen, recomputed on each openMonsterPick.
	 */
	static int maxLabelWidth = 0;
	/**
	 * Monster rows loaded in load step 1; column 0 is the monster kind and column 1 decides
	 * between story gating and the level window.
	 */
	static byte[][] monsterTable;
	/**
	 * Monster kinds offered on the pick screen; sized to the table's row count, so it cannot run
	 * out while each row adds at most one key.
	 */
	static byte[] monsterKeys;
	/**
	 * Number of valid entries in monsterKeys; resetForLoad and unload clear it.
	 */
	static int monsterKeyCount = 0;
	/**
	 * Row the pick list starts on, chosen at random in openMonsterPick.
	 */
	static int pendingPick = 0;

	/**
	 * Draws the title background and centres text 383 in the space left below the header. For a
	 * 320 pixel screen, 16 pixel lines and 3 lines of text: 320 - 26 - 48 - 30 = 216, so the strip
	 * starts at y 108.
	 */
	static void drawFooter(Graphics graphic) {
		GameCanvas.drawBackground(graphic, 0, 306);
		int pagedListTop = 26;
		int pagedListHeight = GameCanvas.screenHeight - pagedListTop
				- TextUtil.countLines(383, GameCanvas.screenWidth - 4)* TextUtil.lineHeight  - 30;
		GameCanvas.drawTextStrip(graphic, 2,
				pagedListHeight >> 1, GameCanvas.screenWidth - 4, 383);
	}

	/**
	 * Opens the monster description box below the name line and the portrait panel. The fixed part
	 * adds up to lineHeight + 93, so with 16 pixel lines the box starts at y 109 and ends 26
	 * pixels above the bottom.
	 */
	static void openMonsterIntro() {
		int boxTop = 12 + TextUtil.lineHeight + 2 + 5 + 65 + 4 + 5;

		// Portrait 70 gets an extra caption line in drawMonsterIntro, so the box moves down one
		// line to stay clear of it.
		if (GameData.monsterPortraits[BattleController.monsterId] == 70) {
			TextUtil.setFont(0);
			TextUtil.setColor(0);
			// The font is set just before this read, so the added height is measured in font 0,
			// the font drawMonsterIntro uses for the caption.
			boxTop += TextUtil.lineHeight;
			TextUtil.setFont(0);
			TextUtil.setColor(0);
		}

		// Text ids 1240 onward hold one description per monster id.
		GameCanvas.openTextBox(2, boxTop, GameCanvas.screenWidth - 4,
				GameCanvas.screenHeight - boxTop - 26,
				1240 + BattleController.monsterId, 1);
	}

	/**
	 * Each frame this scrolls the intro text and maps the two soft key masks to the last two
	 * command codes of the current menu row.
	 */
	static void handleMonsterIntroInput() {
		if (GameCanvas.scrollTextBox()) {
			// Scrolling moves text over the portrait area, so every redraw bit is set to repaint
			// the whole screen.
			GameCanvas.redrawFlags |= 0xFFFFFFFF;
		}

		// Indexing from the end of menuCodes[menuIndex] works for rows of any length, but the row
		// needs at least two codes.
		if (GameCanvas.isPressed(8192L, 8192L)) {
			GameCanvas
					.runCommand(GameCanvas.menuCodes[GameCanvas.menuIndex][GameCanvas.menuCodes[GameCanvas.menuIndex].length - 1]);
		} else if (GameCanvas.isPressed(20512L, 20512L)) {
			GameCanvas
					.runCommand(GameCanvas.menuCodes[GameCanvas.menuIndex][GameCanvas.menuCodes[GameCanvas.menuIndex].length - 2]);
		}
	}

	/**
	 * Layout must stay in step with openMonsterIntro: the title sits at y 12 and the portrait row
	 * starts lineHeight + 7 below the top.
	 */
	static void drawMonsterIntro(Graphics graphic) {
		GameCanvas.drawBackground(graphic, 0, 154);

		GameCanvas.drawTextAt(graphic, 1312 + BattleController.monsterId,
				GameCanvas.screenWidth >> 1, 12);

		int startY = 12 + TextUtil.lineHeight + 2 + 5;
		// The panel is 3 pixels wider on each side than the 50 pixel portrait centred at
		// screenWidth/2 - 25, giving its width of 56.
		int panelX = (GameCanvas.screenWidth >> 1) - 25 - 3;
		int panelY = startY - 3;
		PagedList.drawPanel(graphic, 2, panelX, panelY, 56, 68 + 3, 0x9A8677,
				15, true, null, 0);

		GameCanvas.sprites[GameData.monsterPortraits[BattleController.monsterId]].drawFrame(
				graphic, 0, (GameCanvas.screenWidth >> 1) - 25, startY, 24);

		// Same portrait test as openMonsterIntro; the caption is placed 76 pixels below the
		// portrait row, where the text box was moved down by one line to make room.
		if (GameData.monsterPortraits[BattleController.monsterId] == 70) {
			startY += 71 + 5;
			TextUtil.drawText(graphic, 437, GameCanvas.screenWidth >> 1,
					startY, 1);
			TextUtil.setFont(0);
			TextUtil.setColor(0);
		}

		GameCanvas.drawTextBox(graphic);
	}

	/**
	 * Restores the versus start positions. monsterX and monsterNameX are recomputed from the
	 * current screenWidth.
	 */
	static void resetPositions() {
		heroX = 5;
		heroNameX = 20;
		monsterX = GameCanvas.screenWidth - 50 - 5;
		monsterNameX = GameCanvas.screenWidth - 5 - 15;
	}

	/**
	 * Called each frame of the versus scene. For 15 frames the hero portrait slides right and the
	 * monster portrait slides left by one pixel, while the names move the other way. For example,
	 * heroX goes from 5 to 20 and heroNameX from 20 to 5. On the frame after that, the positions
	 * and timer reset and the round starts.
	 */
	static void animateVersus() {
		if (animTimer > 0) {
			--animTimer;
			--heroNameX;
			++heroX;
			++monsterNameX;
			--monsterX;
			return;
		}
		// Refilling the timer and positions before initRound lets the next versus scene start from
		// the same layout.
		animTimer = 15;
		resetPositions();
		GameCanvas.setSoftKeys(154, 154);
		BattleController.initRound();
	}

	/**
	 * Paints the versus scene from the positions animateVersus moves. The hero name is below the
	 * centre line and the hero portrait at it. Text 213 is at the centre. The monster portrait and
	 * its name sit 71 and 91 pixels above the centre.
	 */
	static void drawVersus(Graphics graph) {
		graph.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		TextUtil.setFont(0);
		TextUtil.setColor(0);

		PagedList.drawTiledBackground(graph, 0, 0, GameCanvas.screenWidth, 0);
		PagedList.drawTiledBackground(graph, 0, GameCanvas.screenHeight - 0,
				GameCanvas.screenWidth, 0);
		PagedList.drawPanel(graph, 0, 0, 0, GameCanvas.screenWidth,
				GameCanvas.screenHeight - 0, 0x15100D, 12, true, null, 0);
		PagedList.fillBackground(graph, 0, 7, GameCanvas.screenWidth,
				GameCanvas.screenHeight - 0 - 14);

		// The slot's name string is turned into characters because drawText here takes a char
		// array.
		TextUtil.drawText(graph,
				TextUtil.toChars(GameState.names[GameState.currentSlot]),
				heroNameX, (GameCanvas.screenHeight >> 1) + 71 + 20, 6);

		// The portrait sprite index comes from the hero's class and the slot's portrait choice.
		GameCanvas.sprites[GameState.heroPortraits[GameState.classIds[GameState.currentSlot]][GameState.portraits[GameState.currentSlot]]]
				.drawFrame(graph, 0, heroX, GameCanvas.screenHeight >> 1, 0);

		TextUtil.setFont(0);
		TextUtil.setColor(0);
		TextUtil.drawText(graph, 213, GameCanvas.screenWidth >> 1,
				GameCanvas.screenHeight >> 1, 3);

		GameCanvas.sprites[GameData.monsterPortraits[BattleController.monsterId]].drawFrame(
				graph, 0, monsterX, (GameCanvas.screenHeight >> 1) - 71, 24);

		TextUtil.setFont(0);
		TextUtil.setColor(0);
		TextUtil.drawText(graph, 1312 + BattleController.monsterId, monsterNameX,
				(GameCanvas.screenHeight >> 1) - 20 - 71, 10);
	}

	/**
	 * Rebuilds empty stash arrays with one item row and no material rows. counts is left as it
	 * was, so it keeps whatever array it last held.
	 */
	static void resetStashLists() {
		names = null;
		icons = null;
		ownedCount = 1;
		stockCount = 0;
		count = ownedCount + stockCount;
		ids = new int[count];
		names = new String[count];
		icons = new int[count];
	}

	/**
	 * Builds stash rows in the same way loadLoot builds loot rows. Indices below stockCount would
	 * roll random materials and merge duplicates through isNewDrop. Every other row takes
	 * pendingId. Since resetStashLists sets stockCount to 0 and ownedCount to 1, the result is a
	 * single row holding pendingId.
	 */
	static void loadStash() {
		resetStashLists();
		int stock = stockCount;
		int index = 0;
		// index trails i whenever a duplicate material is merged, so rows stay packed at the front
		// of the arrays.
		for (int i = 0; i < count; ++i) {
			int handled = 0;
			if (i < stock) {
				int drop = TileMap.randomMaterial();
				if (isNewDrop(drop, i)) {
					icons[index] = TileMap.getMaterialIcon(drop);
					names[index] = TextUtil.getString(809 + drop);
					ids[index++] = drop;
					counts[index - 1] = 1;
				}
				handled = 1;
			}
			if (handled == 0) {
				int itemId = pendingId;
				icons[index] = TileMap.getPanelKind(itemId);
				names[index] = TileMap.getName(itemId);
				ids[index++] = itemId;
			}
		}
		// count is recomputed after the loop because merges can change the totals it was built
		// from.
		count = stockCount + ownedCount;
	}

	/**
	 * Builds the second list of the stash screen. Type 3 lists the hero's side: first the
	 * inventory rows from filter mode 3, then materials from filter type 6. Any other type lists
	 * the stash arrays when they hold rows. Both layouts use two label cells per row, so the
	 * per-row arrays are half of itemCount.
	 */
	static void openStashList(byte listType) {
		ownedCount = 0;
		// Dropping to one list means the following layoutItems rebuilds the second list instead of
		// adding a third.
		GameCanvas.listCount = 1;
		GameCanvas.setListArea(0, 63, GameCanvas.screenWidth,
				GameCanvas.screenHeight
						- 26
						- (TextUtil.lineHeight + 8)
						- 5 - 5 - 63 - TextUtil.lineHeight);
		GameCanvas.listFlags = 16;
		GameCanvas.listMode = 1;
		if (listType == 3) {
			GameCanvas.listMode = 1;
			GameCanvas.columnCount = 2;
			TileMap.filterMode = listType;
			TileMap.refreshList();
			int ownedTotal = TileMap.listCount;
			// refreshList is called again below with another filter, so the inventory positions
			// are copied out before TileMap.listCodes is overwritten.
			int[] ownedCodes = new int[ownedTotal];
			for (int i = 0; i < TileMap.listCount; ++i) {
				ownedCodes[i] = TileMap.listCodes[i];
			}
			ownedCount = ownedTotal;
			TileMap.filterMode = 0;
			TileMap.filterType = 6;
			TileMap.refreshList();
			// Two label cells per row: 3 inventory rows and 2 material rows give itemCount 10 and
			// five entries in each per-row array.
			GameCanvas.itemCount = (ownedCount + TileMap.listCount)
					* GameCanvas.columnCount;
			GameCanvas.itemLabels = new String[GameCanvas.itemCount];
			GameCanvas.itemIcons = new int[GameCanvas.itemCount >> 1];
			GameCanvas.itemFlags = new byte[GameCanvas.itemCount >> 1];
			GameCanvas.itemKinds = new int[GameCanvas.itemCount >> 1];
			GameCanvas.itemIds = new int[GameCanvas.itemCount >> 1];
			GameCanvas.itemChecked = new boolean[GameCanvas.itemCount >> 1];
			int labelPos = 0;
			for (int i = 0; i < ownedCount; ++i) {
				int itemId = GameState.inventory[ownedCodes[i]];
				GameCanvas.itemLabels[labelPos] = TileMap.getName(itemId);
				// The second cell of an inventory row is a blank placeholder; only material rows
				// show a number.
				GameCanvas.itemLabels[labelPos + 1] = " ";
				labelPos += 2;
				GameCanvas.itemIcons[i] = TileMap.getPanelKind(itemId);
				int code = ownedCodes[i];
				// Flag 1 marks an inventory position held in any of the six equip slots.
				GameCanvas.itemFlags[i] = code == GameState.equipSlots[0]
						|| code == GameState.equipSlots[1]
						|| code == GameState.equipSlots[2]
						|| code == GameState.equipSlots[3]
						|| code == GameState.equipSlots[4]
						|| code == GameState.equipSlots[5] ? (byte) 1 : (byte) 0;
				GameCanvas.itemKinds[i] = 0;
				GameCanvas.itemIds[i] = itemId;
				GameCanvas.itemChecked[i] = false;
			}
			int pos = 0;
			for (int i = 0; i < TileMap.listCount; ++i) {
				byte code = TileMap.listCodes[i];
				// Material rows start after the 2 × ownedCount label cells used by inventory rows;
				// text ids 809 onward hold material names.
				GameCanvas.itemLabels[ownedCount * GameCanvas.columnCount + pos] = TextUtil
						.getString(809 + code);
				GameCanvas.itemLabels[ownedCount * GameCanvas.columnCount + pos
						+ 1] = new StringBuffer().append("")
						.append(GameState.materials[code]).toString();
				pos += 2;
				GameCanvas.itemIcons[ownedCount + i] = TileMap
						.getMaterialIcon(code);
				GameCanvas.itemFlags[ownedCount + i] = 0;
				GameCanvas.itemKinds[ownedCount + i] = 0;
				GameCanvas.itemIds[ownedCount + i] = code;
				GameCanvas.itemChecked[ownedCount + i] = false;
			}
		} else if (count > 0) {
			GameCanvas.listMode = 1;
			GameCanvas.columnCount = 2;
			GameCanvas.itemCount = GameCanvas.columnCount * count;
			GameCanvas.itemIcons = new int[GameCanvas.itemCount >> 1];
			GameCanvas.itemLabels = new String[GameCanvas.itemCount];
			int pos = 0;
			for (int i = 0; i < count; ++i) {
				GameCanvas.itemLabels[pos] = names[i];
				// Only stock rows have a stack size; item rows get an empty second cell.
				if (i < stockCount) {
					GameCanvas.itemLabels[pos + 1] = new StringBuffer()
							.append("").append(counts[i]).append(" ")
							.toString();
				} else {
					GameCanvas.itemLabels[pos + 1] = "";
				}
				pos += 2;
				GameCanvas.itemIcons[i] = icons[i];
			}
		}
		GameCanvas.layoutItems();
		updateStashSoftKeys();
	}

	/**
	 * Opens the stash screen: a two-tab bar (text 225 and the hero's name), then the stash list.
	 * Image 54 is loaded here and released when the screen is left with no rows remaining.
	 */
	static void openStashMenu() {
		GameCanvas.loadImage(54);
		GameCanvas.setListArea(0, 30, GameCanvas.screenWidth,
				28);
		GameCanvas.listMode = 3;
		GameCanvas.itemCount = 2;
		GameCanvas.itemSelectCodes = new int[GameCanvas.itemCount];
		GameCanvas.itemLabels = new String[GameCanvas.itemCount];
		GameCanvas.itemLabels[0] = TextUtil.getString(225);
		GameCanvas.itemSelectCodes[0] = 124;
		GameCanvas.itemLabels[1] = GameState.names[GameState.currentSlot];
		GameCanvas.itemSelectCodes[1] = 125;
		GameCanvas.layoutItems();
		// Stash rows are built once and then kept, so taking and storing items edit the arrays in
		// place rather than rebuilding them.
		if (needsRefresh) {
			loadStash();
			needsRefresh = false;
		}
		openStashList((byte) 0);
	}

	/**
	 * Moves the selected stash row to the hero. A material row adds its whole stack, at least 1.
	 * An item row is refused while the inventory holds 24 items. The removed row is closed up by
	 * shifting later rows left.
	 */
	static void takeStashItem() {
		int index = GameCanvas.lists[1].getSelected();
		if (index < stockCount) {
			GameState.addMaterial(ids[index], counts[index] > 1 ? counts[index]
					: 1);
			--stockCount;
		} else {
			// A full inventory leaves every array and counter untouched.
			if (GameState.inventoryCount >= 24) {
				return;
			}
			GameState.addItem(ids[index]);
			--ownedCount;
		}
		// Example: 3 stock rows and 2 item rows, taking row 1. stockCount becomes 2 and count 4.
		// Then counts[1] takes counts[2], and ids, names and icons shift for rows 1 to 3.
		--count;
		for (int i = index; i < count; ++i) {
			// After the decrement, stockCount is the new size of the stock region, so only stack
			// sizes that remain stock rows are shifted.
			if (i < stockCount) {
				counts[i] = counts[i + 1];
			}
			ids[i] = ids[i + 1];
			names[i] = names[i + 1];
			icons[i] = icons[i + 1];
		}
		openStashList((byte) 0);
	}

	/**
	 * Moves the selected row of the hero tab into the stash and reopens that tab. Rows past the
	 * inventory are materials, whose codes come from TileMap.listCodes. This relies on
	 * openStashList(3) having left the material filter as the last refreshList.
	 */
	static void storeStashItem() {
		int index = GameCanvas.lists[1].getSelected();
		if (index > GameState.inventoryCount - 1) {
			int found = 0;
			byte code = TileMap.listCodes[index - GameState.inventoryCount];
			// A material already in stock only has its stack size raised by the hero's amount.
			for (int i = 0; i < stockCount; ++i) {
				if (ids[i] == code) {
					found = 1;
					counts[i] += GameState.materials[code];
					break;
				}
			}
			// A new material is inserted as the last stock row and the item rows move up one
			// place. Example: 2 stock rows and 1 item row become 3 and 1. Entries 0 and 1 are
			// copied, entry 2 is the new material, and entry 3 takes old entry 2.
			if (found == 0) {
				++stockCount;
				++count;
				int[] newIds = new int[count];
				int[] newIcons = new int[count];
				String[] newNames = new String[count];
				int[] newCounts = new int[stockCount];
				for (int i = 0; i < stockCount - 1; ++i) {
					newIds[i] = ids[i];
					newNames[i] = names[i];
					newCounts[i] = counts[i];
					newIcons[i] = icons[i];
				}
				newIds[stockCount - 1] = code;
				// The name is cut to fit the row width left beside the 24 pixel icon.
				newNames[stockCount - 1] = TileMap.truncateText(
						TextUtil.getString(809 + code),
						GameCanvas.screenWidth - 6 - 24);
				newCounts[stockCount - 1] = GameState.materials[code];
				newIcons[stockCount - 1] = TileMap.getMaterialIcon(code);
				for (int i = stockCount; i < count; ++i) {
					newIds[i] = ids[i - 1];
					newNames[i] = names[i - 1];
					newIcons[i] = icons[i - 1];
				}
				ids = newIds;
				names = newNames;
				counts = newCounts;
				icons = newIcons;
			}
			// The hero's whole stack of this material has moved, so the stock drops to zero.
			GameState.materials[code] = 0;
		} else {
			// An inventory item is appended after all existing rows, then removed from the hero's
			// inventory.
			++ownedCount;
			++count;
			int[] newIds = new int[count];
			int[] newIcons = new int[count];
			String[] newNames = new String[count];
			for (int i = 0; i < count - 1; ++i) {
				newIds[i] = ids[i];
				ids[i] = GameState.inventory[index];
				newNames[i] = names[i];
				newIcons[i] = icons[i];
			}
			ids = newIds;
			ids[count - 1] = GameState.inventory[index];
			names = newNames;
			names[count - 1] = TileMap.getName(GameState.inventory[index]);
			icons = newIcons;
			icons[count - 1] = TileMap.getPanelKind(ids[count - 1]);
			GameState.removeItem(index);
		}
		openStashList((byte) 3);
	}

	/**
	 * Per-frame input for the stash screen. List input comes first. Then three keys are handled:
	 * select opens the info screen for the row, the 8192 mask saves and leaves, and the 20512 mask
	 * runs the transfer command for the current tab.
	 */
	static void handleStashInput() {
		for (int i = 0; i < GameCanvas.listCount; ++i) {
			// A list result of -3 ends this frame's handling, after the soft keys are brought up
			// to date.
			if (GameCanvas.lists[i].handleInput() == -3) {
				updateStashSoftKeys();
				return;
			}
			if (GameCanvas.lists[i].moved) {
				updateStashSoftKeys();
			}
		}
		// The info screen needs a second list to read from.
		if (GameCanvas.isPressed(2L, 2L) && GameCanvas.listCount > 1) {
			// Clearing all shown values makes the info screen show only the one set below.
			clearSelection();
			int index = GameCanvas.lists[1].getSelected();
			if (GameCanvas.lists[0].getSelected() == 1) {
				if (index < GameState.inventoryCount) {
					TileMap.shownItem = GameState.inventory[index];
				} else {
					int seen = 0;
					int slot;
					// Finds the n-th material the hero owns, with n = index - inventoryCount.
					// Example: materials {0,3,0,5}, 2 inventory items, row 3 gives n = 1. The loop
					// counts slot 1 and stops at slot 3.
					for (slot = 0; slot < GameState.materials.length
							&& (seen != index - GameState.inventoryCount || GameState.materials[slot] <= 0); ++slot) {
						if (GameState.materials[slot] > 0) {
							++seen;
						}
					}
					TileMap.shownCounter = slot;
				}
			} else {
				// On the stash tab, rows below stockCount are materials and the rest are items.
				if (index > stockCount - 1) {
					TileMap.shownItem = ids[index];
				} else {
					TileMap.shownCounter = ids[index];
				}
			}
			GameCanvas.goTo(59);
		}
		if (GameCanvas.isPressed(8192L, 8192L)) {
			// Saving is attempted only once GameCanvas.saveReady is set.
			if (GameCanvas.saveReady) {
				GameData.syncState();
				GameState.saveSlot(GameState.currentSlot, true);
			}
			// With rows left the player goes to screen 69. With an empty stash the image is freed
			// and a save is prepared.
			if (count > 0) {
				GameCanvas.goTo(69);
			} else {
				GameCanvas.sprites[54] = null;
				if (GameCanvas.saveReady) {
					GameCanvas.prepareSave();
				}
			}
		}
		if (GameCanvas.isPressed(20512L, 20512L)) {
			if (GameCanvas.lists[0].getSelected() == 0) {
				// The take command runs only when the stash has rows to take.
				if (count > 0) {
					GameCanvas.runCommand(19);
				}
			} else {
				GameCanvas.runCommand(79);
			}
			updateStashSoftKeys();
		}
	}

	/**
	 * Lists the rewards of the entry GameData.lastSelected, one row per reward, in the area
	 * between the header text and the soft key bar.
	 */
	static void openRewardList() {
		GameCanvas.setListArea(
				0,
				30 + TextUtil.lineHeight + 5,
				GameCanvas.screenWidth,
				GameCanvas.screenHeight
						- 26
						- (TextUtil.lineHeight + 8)
						- 5
						- 5
						- (30 + TextUtil.lineHeight + 5));
		GameCanvas.listMode = 4;
		GameCanvas.itemCount = GameData.rewardCount[GameData.lastSelected];
		GameCanvas.itemIcons = new int[GameCanvas.itemCount];
		GameCanvas.itemKinds = new int[GameCanvas.itemCount];
		GameCanvas.itemIds = new int[GameCanvas.itemCount];
		GameCanvas.itemChecked = new boolean[GameCanvas.itemCount];
		GameCanvas.listFlags = 16;
		GameCanvas.itemConfirmCodes = new int[GameCanvas.itemCount];
		GameCanvas.itemLabels = new String[GameCanvas.itemCount];
		for (int i = 0; i < GameCanvas.itemCount; ++i) {
			// Each reward's kind, level and variant are packed into one item code by
			// TileMap.encode. The same call is repeated below for the icon and id.
			GameCanvas.itemLabels[i] = TileMap
					.getName(TileMap.encode(
							GameData.rewardKinds[GameData.lastSelected][i],
							GameData.rewardLevels[GameData.lastSelected][i],
							GameData.rewardVariants[GameData.lastSelected][i]));
			GameCanvas.itemConfirmCodes[i] = 33;
			int code = TileMap
					.encode(GameData.rewardKinds[GameData.lastSelected][i],
							GameData.rewardLevels[GameData.lastSelected][i],
							GameData.rewardVariants[GameData.lastSelected][i]);
			GameCanvas.itemIcons[i] = TileMap.getPanelKind(code);
			GameCanvas.itemIds[i] = code;
			GameCanvas.itemKinds[i] = 0;
			GameCanvas.itemChecked[i] = false;
		}
		GameCanvas.layoutItems();
		GameCanvas.setSoftKeys(135, 154);
	}

	/**
	 * Select opens item info screen 59 for the reward under the cursor.
	 */
	static void handleRewardInput() {
		for (int i = 0; i < GameCanvas.listCount; ++i) {
			if (GameCanvas.lists[i].handleInput() == -3) {
				return;
			}
		}
		if (GameCanvas.isPressed(2L, 2L)) {
			clearSelection();
			int index = GameCanvas.lists[0].getSelected();
			TileMap.shownItem = GameCanvas.itemIds[index];
			GameCanvas.goTo(59);
		}
	}

	/**
	 * Draws the header text 224 with the height its line count needs, then the soft key bar and
	 * the reward list.
	 */
	static void drawRewardList(Graphics graph) {
		GameCanvas.drawBackground(graph, 0, 225);
		TextUtil.setFont(0);
		TextUtil.setColor(0);
		GameCanvas.drawTextBlock(graph, 0, 30,
				GameCanvas.screenWidth,
				TextUtil.countLines(224, GameCanvas.screenWidth) * TextUtil.lineHeight,
				224, 17);
		GameCanvas.drawSoftKeyBar(graph, 0, GameCanvas.screenHeight - 26
				- (TextUtil.lineHeight + 8) - 5, GameCanvas.screenWidth);
		for (int i = 0; i < GameCanvas.listCount; ++i) {
			GameCanvas.lists[i].paint(graph, GameCanvas.screenWidth >> 1);
		}
	}

	/**
	 * Sets the stash soft keys from the tab and row; the right key is always 438. The hero tab
	 * offers 415 when the hero has inventory or materials. The stash tab offers 349 on an item row
	 * while the inventory is below 24, and on a material row. Every other case shows 154.
	 */
	public static void updateStashSoftKeys() {
		if (GameCanvas.listCount > 1) {
			int index = GameCanvas.lists[1].getSelected();
			if (GameCanvas.lists[0].getSelected() == 1) {
				// TileMap.listCount here is what the last refreshList left behind: on the hero
				// tab, that is the material filter.
				if (GameState.inventoryCount <= 0
						&& TileMap.listCount <= 0) {
					GameCanvas.setSoftKeys(154, 438);
				} else {
					GameCanvas.setSoftKeys(415, 438);
				}
			} else if (index > stockCount - 1) {
				if (GameState.inventoryCount < 24) {
					GameCanvas.setSoftKeys(349, 438);
				} else {
					GameCanvas.setSoftKeys(154, 438);
				}
			} else if (stockCount > 0) {
				GameCanvas.setSoftKeys(349, 438);
			} else {
				GameCanvas.setSoftKeys(154, 438);
			}
		} else {
			GameCanvas.setSoftKeys(154, 438);
		}
	}

	/**
	 * Builds four stacked rows 30 pixels apart from x 60: a random name choice, a class choice, a
	 * portrait choice and a confirm button. Only the list whose position equals selected is
	 * enabled. The slot is reset for the current class and the name is preset from the random
	 * pick.
	 */
	static void openCreateHero() {
		GameCanvas.setListArea(60, 109,
				GameCanvas.screenWidth - 60, 30);
		GameCanvas.listMode = 2;
		GameCanvas.itemCount = 10;
		GameCanvas.itemSelectCodes = new int[10];
		GameCanvas.itemConfirmCodes = new int[10];
		// Masking off the sign bit keeps the modulo non-negative, so the pick is 0 to 9 and
		// matches a name index.
		GameCanvas.initialSelection = 0
				+ (GameCanvas.random.nextInt() & 0x7FFFFFFF) % 10;
		// Portrait 0 draws from the male name table, any other value from the female table.
		GameState.names[GameState.currentSlot] = GameState.portraits[GameState.currentSlot] == 0 ? GameState.maleNames[GameCanvas.initialSelection]
				: GameState.femaleNames[GameCanvas.initialSelection];
		GameCanvas.itemLabels = new String[GameCanvas.itemCount];
		GameCanvas.listEnabled = selected == 0;
		for (int i = 0; i < GameCanvas.itemCount; ++i) {
			GameCanvas.itemLabels[i] = GameState.portraits[GameState.currentSlot] == 0 ? GameState.maleNames[i]
					: GameState.femaleNames[i];
			GameCanvas.itemSelectCodes[i] = 85;
			GameCanvas.itemConfirmCodes[i] = 81;
		}
		GameCanvas.layoutItems();
		GameCanvas.setListArea(60, 139,
				GameCanvas.screenWidth - 60, 30);
		GameCanvas.listEnabled = selected == 1;
		GameCanvas.listMode = 2;
		// The class list starts on GameCanvas.heroClass, which resetSlot also uses below.
		GameCanvas.initialSelection = GameCanvas.heroClass;
		GameCanvas.itemCount = 4;
		GameCanvas.itemSelectCodes = new int[4];
		GameCanvas.itemConfirmCodes = new int[4];
		GameCanvas.itemLabels = new String[GameCanvas.itemCount];
		for (int i = 0; i < GameCanvas.itemCount; ++i) {
			GameCanvas.itemLabels[i] = TextUtil
					.getString(GameState.classNameIds[i]);
			GameCanvas.itemSelectCodes[i] = 86;
			GameCanvas.itemConfirmCodes[i] = 81;
		}
		GameCanvas.layoutItems();
		GameCanvas.setListArea(60, 169,
				GameCanvas.screenWidth - 60, 30);
		GameCanvas.listEnabled = selected == 2;
		GameCanvas.listMode = 2;
		GameCanvas.initialSelection = GameState.portraits[GameState.currentSlot];
		GameCanvas.itemCount = 2;
		GameCanvas.itemSelectCodes = new int[2];
		GameCanvas.itemConfirmCodes = new int[2];
		GameCanvas.itemLabels = new String[GameCanvas.itemCount];
		GameCanvas.itemLabels[0] = TextUtil.getString(266);
		GameCanvas.itemSelectCodes[0] = 87;
		GameCanvas.itemConfirmCodes[0] = 81;
		GameCanvas.itemLabels[1] = TextUtil.getString(267);
		GameCanvas.itemSelectCodes[1] = 87;
		GameCanvas.itemConfirmCodes[1] = 81;
		GameCanvas.layoutItems();
		// The fourth row holds a single confirm entry; listMode 0 differs from the choice rows
		// above.
		GameCanvas.setListArea(60, 199,
				GameCanvas.screenWidth - 60, 30);
		GameCanvas.listEnabled = selected == 3;
		GameCanvas.listMode = 0;
		GameCanvas.itemCount = 1;
		GameCanvas.itemLabels = new String[GameCanvas.itemCount];
		GameCanvas.itemLabels[0] = TextUtil.getString(384);
		GameCanvas.itemConfirmCodes = new int[1];
		GameCanvas.itemConfirmCodes[0] = 88;
		GameCanvas.layoutItems();
		for (int i = 0; i < GameCanvas.listCount; ++i) {
			GameCanvas.lists[i].setItemWidth(90);
		}
		GameState.resetSlot(GameCanvas.heroClass);
		// The left soft key shows 264 only while the confirm row has focus.
		GameCanvas.setSoftKeys(selected == 3 ? 264 : 247, 136);
	}

	/**
	 * Tracks which row is enabled in selected, passes input to the lists, and moves focus between
	 * rows with the two direction masks.
	 */
	static void handleCreateHeroInput() {
		for (int i = 0; i < GameCanvas.listCount; ++i) {
			if (GameCanvas.lists[i].isEnabled()) {
				selected = i;
			}
			if (GameCanvas.lists[i].handleInput() == -3) {
				return;
			}
		}
		if (GameCanvas.isPressed(262400L, 262160L)) {
			// moveCursor returns the newly focused list. Landing on the last list, the confirm
			// button, changes the soft key and sets redraw bit 4.
			if (GameCanvas.moveCursor(true) == GameCanvas.listCount - 1) {
				GameCanvas.setSoftKeys(264, 136);
				GameCanvas.redrawFlags |= 4;
			} else {
				GameCanvas.setSoftKeys(247, 136);
			}
		} else if (GameCanvas.isPressed(131076L, 131136L)) {
			if (GameCanvas.moveCursor(false) == GameCanvas.listCount - 1) {
				GameCanvas.setSoftKeys(264, 136);
				GameCanvas.redrawFlags |= 4;
			} else {
				GameCanvas.setSoftKeys(247, 136);
			}
		} else if (GameCanvas.isPressed(8192L, 8192L)) {
			// Focus returns to the name row for the next visit before leaving.
			selected = 0;
			GameCanvas.runCommand(2);
		}
	}

	/**
	 * The portrait and the row labels are drawn only for a redraw that is not exactly bit 4. A
	 * focus move onto the confirm button sets only bit 4, and then only the lists repaint.
	 */
	static void drawCreateHero(Graphics graph) {
		graph.setClip(0, 0, GameCanvas.screenWidth,
				GameCanvas.screenHeight);
		GameCanvas.drawBackground(graph, 0, 263);

		if (GameCanvas.redrawFlags != 0 && GameCanvas.redrawFlags != 4) {
			GameCanvas.drawPortrait(graph, (GameCanvas.screenWidth >> 1)
					- 25 - 3, 33);
		}
		TextUtil.setFont(0);
		TextUtil.setColor(0);
		int lineGap = 15;
		int anchor = 10;
		int labelX = 60;
		if (GameCanvas.redrawFlags != 0 && GameCanvas.redrawFlags != 4) {
			// The labels sit 15 pixels into the 30 pixel rows that start at y 109, 139 and 169.
			TextUtil.drawText(graph, 385, labelX, 109 + lineGap,
					anchor);
			TextUtil.drawText(graph, 386, labelX, 139 + lineGap,
					anchor);
			TextUtil.drawText(graph, 387, labelX, 169 + lineGap,
					anchor);
		}
		for (int i = 0; i < GameCanvas.listCount; ++i) {
			GameCanvas.lists[i].paint(graph, -1);
		}
	}

	/**
	 * Places the class description below the values drawn by drawClassInfo. Landscape screens
	 * leave 33 pixels plus five lines. Portrait screens leave 67 pixels plus six lines, adding
	 * room for the 29 pixel icon row and the header. Text ids 565 onward hold one description per
	 * class.
	 */
	static void openClassInfo() {
		TextUtil.setColor(3);
		int top;
		if (GameCanvas.screenHeight < GameCanvas.screenWidth) {
			top = 33 + 5 * TextUtil.lineHeight;
		} else {
			top = 67 + 6 * TextUtil.lineHeight;
		}
		GameCanvas.openTextBox(2, top,
				GameCanvas.screenWidth - 4,
				GameCanvas.screenHeight - 26 - top, 565 + GameCanvas.heroClass,
				20);
		GameCanvas.setSoftKeys(407, 136);
	}

	/**
	 * Scrolls the description and switches the page with the two direction masks; 4096 runs
	 * command 112, and the 8192 mask plays sound 3 before leaving.
	 */
	static void handleClassInfoInput() {
		GameCanvas.scrollTextBox();
		if (GameCanvas.isPressed(32784L, 32772L))
			tab = 0;
		if (GameCanvas.isPressed(65600L, 65792L))
			tab = 1;
		if (GameCanvas.isPressed(4096L, 4096L)) {
			GameCanvas.runCommand(112);
		}
		if (GameCanvas.isPressed(8192L, 8192L)) {
			TextUtil.playSound(3, 0);
			GameCanvas.runCommand(2);
		}
	}

	/**
	 * Draws four label/value rows: labels anchored left at startX, values right-aligned at
	 * screenWidth - startX. Returns the next y after an extra blank line. The third value is a
	 * text id, 403 + class, instead of a number.
	 */
	static int drawClassValues(Graphics graph, int startX, int y) {
		TextUtil.drawText(graph, 277, startX, y, 20);
		TextUtil.drawText(
				graph,
				TextUtil.toChars(new StringBuffer()
						.append("")
						.append(GameState.baseHp[GameCanvas.heroClass])
						.toString()), GameCanvas.screenWidth - startX, y, 24);
		y += TextUtil.lineHeight;
		TextUtil.drawText(graph, 278, startX, y, 20);
		TextUtil.drawText(graph, TextUtil.toChars(new StringBuffer().append("")
				.append(GameState.hpGrowth[GameCanvas.heroClass]).toString()),
				GameCanvas.screenWidth - startX, y, 24);
		y += TextUtil.lineHeight;
		TextUtil.drawText(graph, 276, startX, y, 20);
		TextUtil.drawText(graph, 403 + GameCanvas.heroClass,
				GameCanvas.screenWidth - startX, y, 24);
		y += TextUtil.lineHeight;
		TextUtil.drawText(graph, 275, startX, y, 20);
		TextUtil.drawText(
				graph,
				TextUtil.toChars(new StringBuffer()
						.append("")
						.append(GameState.classBaseMana[GameCanvas.heroClass])
						.toString()), GameCanvas.screenWidth - startX, y, 24);
		y += TextUtil.lineHeight << 1;
		return y;
	}

	/**
	 * Draws the class's five starting stats, labels 162 to 166, one line each. Returns the y below
	 * the last row.
	 */
	static int drawStartingStats(Graphics graph, int startX, int y) {
		for (int i = 0; i < 5; ++i) {
			TextUtil.drawText(graph, 162 + i, startX, y, 20);
			TextUtil.drawText(
					graph,
					TextUtil.toChars(new StringBuffer()
							.append("")
							.append(GameState.startingStats[GameCanvas.heroClass][i])
							.toString()), GameCanvas.screenWidth - startX, y, 24);
			y += TextUtil.lineHeight;
		}
		return y;
	}

	/**
	 * Paints the class info screen. On portrait screens it first draws the class's two stat icons,
	 * one each side of centre, plus a page header. It then draws the page chosen by tab and
	 * finally the description box.
	 */
	static void drawClassInfo(Graphics graph) {
		graph.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		int y = 33;
		int pad = 10;
		GameCanvas.drawBackground(graph, 0, 258 + GameCanvas.heroClass);

		TextUtil.setFont(0);
		TextUtil.setColor(0);
		if (GameCanvas.screenHeight >= GameCanvas.screenWidth) {
			GameCanvas.drawIconAt(graph,
					GameState.primaryStatIcons[GameCanvas.heroClass],
					(GameCanvas.screenWidth >> 1) - 24 - 2, y);
			GameCanvas.drawIconAt(graph,
					GameState.secondaryStatIcons[GameCanvas.heroClass],
					(GameCanvas.screenWidth >> 1) + 1, y);
			// The icon row takes 29 pixels: 24 pixel icons plus spacing.
			y += 29;
		}
		switch (tab) {
		case 0: {
			if (GameCanvas.screenHeight >= GameCanvas.screenWidth) {
				GameCanvas.drawHeaderText(graph, 408, 0, y,
						GameCanvas.screenWidth);
				y += TextUtil.lineHeight + 5;
			}
			y = drawClassValues(graph, pad, y);
			break;
		}
		case 1: {
			if (GameCanvas.screenHeight >= GameCanvas.screenWidth) {
				GameCanvas.drawHeaderText(graph, 409, 0, y,
						GameCanvas.screenWidth);
				y += TextUtil.lineHeight + 5;
			}
			y = drawStartingStats(graph, pad, y);
			break;
		}
		}
		GameCanvas.drawTextBox(graph);
	}

	/**
	 * Restores the detail screen's default soft keys and forces a full repaint.
	 */
	static void resetDetailKeys() {
		GameCanvas.setSoftKeys(154, 136);
		GameCanvas.redrawFlags |= 0xFFFFFFFF;
	}

	/**
	 * Draws info for whichever shown value is set, checking the item first, then the special, then
	 * the material counter. The first and last boolean flags passed differ per kind. With all
	 * three at -1, the value clearSelection sets, nothing is drawn.
	 */
	static void drawItemInfo(Graphics graph) {
		if (TileMap.shownItem == -1 && TileMap.shownCounter == -1
				&& TileMap.shownSpecial == -1) {
			return;
		}
		GameCanvas.drawBackground(graph, 0, 395);
		if (TileMap.shownItem != -1) {
			TileMap.drawItemInfo(graph, TileMap.shownItem, 0,
					30, GameCanvas.screenWidth, false, false, true, false);
		} else if (TileMap.shownSpecial != -1) {
			TileMap.drawItemInfo(graph, TileMap.shownSpecial, 0,
					30, GameCanvas.screenWidth, false, false, true, true);
		} else {
			TileMap.drawItemInfo(graph, TileMap.shownCounter, 0,
					30, GameCanvas.screenWidth, true, false, true, false);
		}
	}

	/**
	 * Fills the equipment item list for one tab. Type 6 lists materials with name and count in two
	 * columns. Type 7 lists trophies, labelled from text 765 onward. Other types list inventory
	 * items of that slot, with equip state and confirm codes. Soft keys are then set from
	 * selectedItem.
	 */
	public static void openEquipList(int listType) {
		GameCanvas.setListArea(0, 63, GameCanvas.screenWidth,
				GameCanvas.screenHeight
						- 26
						- (TextUtil.lineHeight + 8)
						- 5
						- 63 - 5 - TextUtil.lineHeight);
		GameCanvas.listCount = 1;
		TileMap.filterMode = 0;
		TileMap.filterType = listType;
		TileMap.refreshList();
		// Item tabs use list mode 4 and material and trophy tabs use mode 1; the item-only arrays
		// are allocated only for item tabs, and only the item branch below writes them.
		if (listType != 6 && listType != 7) {
			GameCanvas.listMode = 4;
		} else {
			GameCanvas.listMode = 1;
		}
		GameCanvas.listFlags = 16;
		GameCanvas.itemCount = TileMap.listCount;
		GameCanvas.itemIcons = new int[TileMap.listCount];
		GameCanvas.itemFlags = new byte[TileMap.listCount];
		if (listType == 6) {
			GameCanvas.columnCount = 2;
			// Two label cells per material row, so itemCount doubles while the icon and flag
			// arrays stay one per row.
			GameCanvas.itemCount = TileMap.listCount << 1;
		} else {
			GameCanvas.columnCount = 1;
		}
		if (listType != 6 && listType != 7) {
			GameCanvas.itemConfirmCodes = new int[TileMap.listCount];
			GameCanvas.itemKinds = new int[TileMap.listCount];
			GameCanvas.itemIds = new int[TileMap.listCount];
			GameCanvas.itemChecked = new boolean[TileMap.listCount];
		}
		GameCanvas.itemLabels = new String[GameCanvas.itemCount];
		for (int i = 0; i < TileMap.listCount; ++i) {
			if (listType == 6) {
				GameCanvas.itemIcons[i] = TileMap
						.getMaterialIcon(TileMap.listCodes[i]);
				GameCanvas.itemFlags[i] = (byte) 0;
				GameCanvas.itemLabels[i * 2] = TextUtil.getString(809
						+ TileMap.listCodes[i]);
				GameCanvas.itemLabels[(i * 2) + 1] = new StringBuffer()
						.append("")
						.append(GameState.materials[TileMap.listCodes[i]])
						.toString();
			} else if (listType == 7) {
				GameCanvas.itemIcons[i] = TileMap
						.getTrophyIcon(TileMap.listCodes[i]);
				GameCanvas.itemLabels[i] = TextUtil.getString(765
						+ TileMap.listCodes[i]);
			} else {
				int itemId = GameState.inventory[TileMap.listCodes[i]];
				GameCanvas.itemIcons[i] = TileMap.getPanelKind(itemId);
				if (TileMap.filterType < 6) {
					GameCanvas.itemFlags[i] = (byte) (TileMap.listCodes[i] == GameState.equipSlots[TileMap.filterType] ? 1
							: 0);
				}
				GameCanvas.itemLabels[i] = TileMap.getName(itemId);
				// Confirm code 66 for the item already in this slot, 65 for an item the hero can
				// equip, 0 otherwise; the soft keys below follow the same three-way rule.
				GameCanvas.itemConfirmCodes[i] = TileMap.listCodes[i] == GameState.equipSlots[listType] ? 66
						: GameState.canEquip(itemId) ? 65 : 0;
				GameCanvas.itemIds[i] = itemId;
				GameCanvas.itemKinds[i] = 0;
				GameCanvas.itemChecked[i] = false;
			}
		}
		GameCanvas.layoutItems();
		// This list is the second one, so the saved row is restored only when it exists.
		if (GameCanvas.listCount > 1) {
			GameCanvas.lists[1].selectRow(selectedItem);
		}
		if (listType == 6 || listType == 7
				|| TileMap.listCount == 0) {
			GameCanvas.setSoftKeys(154, 136);
		} else {
			// selectedItem indexes TileMap.listCodes here, so it must be below TileMap.listCount.
			if (TileMap.listCodes[selectedItem] == GameState.equipSlots[TileMap.filterType]) {
				GameCanvas.setSoftKeys(177, 136);
			} else {
				if (GameState.canEquip(GameState.inventory[TileMap.listCodes[selectedItem]])) {
					GameCanvas.setSoftKeys(176, 136);
				} else {
					GameCanvas.setSoftKeys(154, 136);
				}
			}
		}
	}

	/**
	 * Opens the equipment screen: image 54 is loaded, then a bar of seven tabs labelled from text
	 * 167 onward, each selecting code 99, followed by the tab 0 item list.
	 */
	static void openEquipMenu() {
		GameCanvas.loadImage(54);
		TileMap.selectedCell = 0;
		GameCanvas.setListArea(0, 30, GameCanvas.screenWidth,
				28);
		GameCanvas.listMode = 3;
		GameCanvas.itemCount = 7;
		GameCanvas.itemSelectCodes = new int[GameCanvas.itemCount];
		GameCanvas.itemLabels = new String[GameCanvas.itemCount];
		for (int i = 0; i < GameCanvas.itemCount; ++i) {
			GameCanvas.itemLabels[i] = TextUtil.getString(167 + i);
			GameCanvas.itemSelectCodes[i] = 99;
		}
		GameCanvas.layoutItems();
		openEquipList(0);
	}

	/**
	 * Per-frame input for equipment. It waits while a dialog is open. It shows help text 1229 the
	 * first time per slot, then updates soft keys on a cursor move, opens info on select, and
	 * saves and leaves on the 8192 mask.
	 */
	public static void handleEquipInput() {
		if (GameCanvas.dialogOpen) {
			return;
		}
		// Bit 0x80 of the slot's help flags records that this help was shown, so it appears once
		// per save slot.
		if ((GameState.helpShownFlags[GameState.currentSlot] & 0x80) == 0) {
			GameCanvas.showMessage(1229);
			GameCanvas.dialogOpen = true;
			GameState.helpShownFlags[GameState.currentSlot] |= 0x80;
			GameData.openMessage();
		}
		for (int i = 0; i < GameCanvas.listCount; ++i) {
			if (GameCanvas.lists[i].handleInput() == -3) {
				return;
			}
		}
		if (GameCanvas.listCount > 1) {
			// Soft keys depend on equip state only on item tabs; tabs 6 and 7 keep the ones set
			// when the list was built.
			if (GameCanvas.lists[1].moved
					&& (GameCanvas.lists[0].getSelected() != 6 
					&& GameCanvas.lists[0].getSelected() !=7 ) ) {
				int index = GameCanvas.lists[GameCanvas.listCount - 1].getSelected();
				if (TileMap.listCodes[index] == GameState.equipSlots[TileMap.filterType]) {
					GameCanvas.setSoftKeys(177, 136);
				} else {
					if (GameState.canEquip(GameState.inventory[TileMap.listCodes[index]])) {
						GameCanvas.setSoftKeys(176, 136);
					} else {
						GameCanvas.setSoftKeys(154, 136);
					}
				}
			}
		} else {
			GameCanvas.setSoftKeys(154, 136);
		}
		// Info needs a non-empty item list; the row is kept in selectedItem so the list can
		// reselect it later.
		if (GameCanvas.isPressed(2L, 2L) && GameCanvas.listCount > 1 && TileMap.listCount > 0) {
			selectedItem = GameCanvas.lists[1].getSelected();
			clearSelection();
			if (GameCanvas.lists[0].getSelected() == 6) {
				TileMap.shownCounter = TileMap.listCodes[GameCanvas.lists[1].getSelected()];
			} else {
				if (GameCanvas.lists[0].getSelected() == 7) {
					TileMap.shownSpecial = TileMap.listCodes[GameCanvas.lists[1]
							.getSelected()];
				} else {
					TileMap.shownItem = GameState.inventory[TileMap.listCodes[GameCanvas.lists[1]
							.getSelected()]];
				}
			}
			GameCanvas.goTo(59);
			GameCanvas.redrawFlags |= 0xFFFFFFFF;
		}
		if (GameCanvas.isPressed(8192L, 8192L)) {
			// The slot is written only when something changed, and the flag is cleared first.
			if (GameState.isDirty) {
				GameState.isDirty = false;
				GameState.saveSlot(GameState.currentSlot,
						GameCanvas.saveReady);
			}
			GameCanvas.sprites[54] = null;
			GameCanvas.runCommand(2);
		}
	}

	/**
	 * Resets every shown value to -1 so drawItemInfo starts with nothing selected, and allows the
	 * hint to show again.
	 */
	public static void clearSelection() {
		TileMap.shownItem = -1;
		TileMap.shownCounter = -1;
		TileMap.shownSpecial = -1;
		ItemEffects.hintShown = false;
	}

	/**
	 * Rebuilds the current tab's item list while keeping its cursor row. Dropping to one list
	 * makes layoutItems in openEquipList replace the old item list.
	 */
	public static void refreshEquipList() {
		int index = 0;
		if (GameCanvas.listCount > 1) {
			index = GameCanvas.lists[1].getSelected();
		}
		GameCanvas.listCount = 1;
		selectedItem = index;
		openEquipList(GameCanvas.lists[0].getSelected());
	}

	/**
	 * Paints the tabs and items. The inventory count, shown out of 24, is drawn only on a redraw.
	 * The soft key bar shows only when an item list with rows exists.
	 */
	public static void drawEquipList(Graphics graph) {
		GameCanvas.drawBackground(graph, 0, 175);
		for (int i = 0; i < GameCanvas.listCount; ++i) {
			GameCanvas.lists[i].paint(graph, GameCanvas.screenWidth >> 1);
		}
		if (GameCanvas.redrawFlags != 0) {
			TextUtil.drawText(
					graph,
					TextUtil.toChars(new StringBuffer()
							.append(TextUtil.getString(175)).append(": ")
							.append(GameState.inventoryCount).append("/")
							.append(24).toString()),
					GameCanvas.screenWidth >> 1,
					GameCanvas.screenHeight
							- 26
							- (TextUtil.lineHeight + 8)
							- 5
							- TextUtil.lineHeight, 17);
		}
		if (GameCanvas.listCount > 1 && TileMap.listCount > 0) {
			GameCanvas.drawSoftKeyBar(graph, 0, GameCanvas.screenHeight
					- 26 - (TextUtil.lineHeight + 8) - 5,
					GameCanvas.screenWidth);
		}
	}

	/**
	 * Resets the selected cell, refreshes the list with filter mode 3 and moves to screen 55.
	 */
	public static void openUpgradeMenu() {
		TileMap.filterMode = 3;
		TileMap.selectedCell = 0;
		TileMap.refreshList();
		GameCanvas.goTo(55);
	}

	/**
	 * Lists the filter mode 3 items and flags each one with TileMap.trySpend(itemId, true): 0 when
	 * it returns true, 2 when false. The left soft key is 320 when the selected row's mark is 0
	 * and 264 otherwise. An empty list leaves only the 154 key.
	 */
	public static void openUpgradeList() {
		TileMap.filterMode = 3;
		TileMap.refreshList();
		if (TileMap.listCount > 0) {
			GameCanvas.setListArea(
					0,
					30,
					GameCanvas.screenWidth,
					GameCanvas.screenHeight
							- 26
							- (TextUtil.lineHeight + 8) - 5 - 5 - 30);
			GameCanvas.listMode = 1;
			GameCanvas.listFlags = 16;
			GameCanvas.itemCount = TileMap.listCount;
			GameCanvas.itemIcons = new int[TileMap.listCount];
			GameCanvas.itemFlags = new byte[TileMap.listCount];
			GameCanvas.itemConfirmCodes = new int[TileMap.listCount];
			GameCanvas.itemLabels = new String[GameCanvas.itemCount];
			for (int i = 0; i < TileMap.listCount; ++i) {
				int itemId = GameState.inventory[TileMap.listCodes[i]];
				GameCanvas.itemIcons[i] = TileMap.getPanelKind(itemId);
				GameCanvas.itemFlags[i] = (byte) (TileMap
						.trySpend(itemId, true) ? 0 : 2);
				GameCanvas.itemLabels[i] = TileMap.getName(itemId);
				GameCanvas.itemConfirmCodes[i] = 77;
			}
			GameCanvas.layoutItems();
			// -1 means no row chosen yet, so the first row is selected on the first visit.
			if (TileMap.selectedIndex == -1) {
				TileMap.selectedIndex = 0;
			}
			// Without a list to select in, only the keys are set and the method ends.
			if (GameCanvas.listCount <= 0) {
				GameCanvas.setSoftKeys(154, 136);
				return;
			}
			GameCanvas.lists[0].selectRow(TileMap.selectedIndex);
		}
		if (TileMap.listCount > 0) {
			if (GameCanvas.lists[0].rowMarks[GameCanvas.lists[0].getSelected()] == 0) {
				GameCanvas.setSoftKeys(320, 136);
			} else {
				GameCanvas.setSoftKeys(264, 136);
			}
		} else {
			GameCanvas.setSoftKeys(154, 136);
		}
	}

	/**
	 * Builds the upgrade detail screen for inventory position TileMap.selectedIndex. It sets
	 * canUpgrade and the soft keys. When an upgrade is possible, it builds a header list (texts
	 * 351 and 350) and then a three-column cost table: material name, amount needed, amount owned,
	 * with a final gold row.
	 */
	public static void openUpgradeDetail() {
		canUpgrade = false;
		int itemId = GameState.inventory[TileMap.selectedIndex];
		int kind = TileMap.getKind(itemId);
		int level = TileMap.getVariant(itemId);
		// Variant 4 is the last one, so an item at 4 can never be upgraded.
		if (level < 4) {
			for (int i = 0; i < 10; ++i) {
				if (TileMap.forgeMaterials[kind][i] > 0) {
					canUpgrade = true;
				}
			}
		}
		if (TileMap.trySpend(GameState.inventory[TileMap.selectedIndex], true)) {
			GameCanvas.setSoftKeys(320, 136);
		} else {
			GameCanvas.setSoftKeys(154, 136);
		}
		// Without an upgrade path no lists are built; drawUpgradeDetail shows text 503 instead.
		if (!canUpgrade) {
			return;
		}
		GameCanvas.setListArea(0, 30,
				GameCanvas.screenWidth, 28);
		GameCanvas.listMode = 1;
		GameCanvas.listFlags = 16;
		GameCanvas.scrollViewport = true;
		GameCanvas.listEnabled = false;
		GameCanvas.columnCount = 2;
		GameCanvas.itemCount = 2;
		GameCanvas.itemLabels = new String[GameCanvas.itemCount];
		GameCanvas.colAnchors = new int[GameCanvas.columnCount];
		GameCanvas.colAnchors[0] = 10;
		GameCanvas.colAnchors[1] = 10;
		GameCanvas.itemLabels[0] = new StringBuffer()
				.append(TextUtil.getString(351)).append(" ").toString();
		GameCanvas.itemLabels[1] = new StringBuffer()
				.append(TextUtil.getString(350)).append(" ").toString();
		GameCanvas.layoutItems();
		int top = 58;
		GameCanvas.setListArea(0, top,
				GameCanvas.screenWidth,
				GameCanvas.screenHeight - 26 - (TextUtil.lineHeight + 8)
						- 10 - top);
		GameCanvas.listMode = 1;
		GameCanvas.listFlags = 16;
		GameCanvas.scrollViewport = true;
		GameCanvas.listEnabled = true;
		GameCanvas.columnCount = 3;
		GameCanvas.itemCount = 0;
		// Room for 11 rows: up to ten materials plus the gold row.
		GameCanvas.itemLabels = new String[11 * GameCanvas.columnCount];
		GameCanvas.itemIcons = new int[11];
		GameCanvas.colAnchors = new int[GameCanvas.columnCount];
		GameCanvas.colAnchors[0] = 6;
		GameCanvas.colAnchors[2] = GameCanvas.colAnchors[1] = 10;
		GameCanvas.colWidthHints = new int[GameCanvas.columnCount];
		GameCanvas.colWidthHints[1] = GameCanvas.colWidthHints[0] = -1;
		GameCanvas.colWidthHints[2] = TextUtil.getStringWidth(350) + 1;
		GameCanvas.itemTrends = new int[6 * GameCanvas.columnCount];
		int goldCost = 0;
		if (level < 4) {
			for (int i = 0; i < 10; ++i) {
				if (TileMap.forgeMaterials[kind][i] > 0) {
					// The icon array is per row, so the row index is the cell count divided by the
					// column count; material i uses icon i + 3.
					GameCanvas.itemIcons[GameCanvas.itemCount
							/ GameCanvas.columnCount] = i + 3;
					GameCanvas.itemTrends[GameCanvas.itemCount] = -1;
					GameCanvas.itemLabels[GameCanvas.itemCount++] = TextUtil
							.getString(809 + i);
					// Needed amount = level factor × (5 for materials above 6, else 1) × the
					// kind's base amount. Example: factor 2, material 8, base 3 gives 30, and the
					// gold cost rises by 30 × 100 = 3000.
					int needed = TileMap.forgeLevelFactors[level + 1]
							* (i > 6 ? 5 : 1) * TileMap.forgeMaterials[kind][i];
					GameCanvas.itemTrends[GameCanvas.itemCount] = -1;
					GameCanvas.itemLabels[GameCanvas.itemCount++] = new StringBuffer()
							.append("").append(needed).append(" ").toString();
					// Trend 1 marks the owned cell when the hero has less than needed.
					if (needed > GameState.materials[i]) {
						GameCanvas.itemTrends[GameCanvas.itemCount] = 1;
					} else {
						GameCanvas.itemTrends[GameCanvas.itemCount] = -1;
					}
					GameCanvas.itemLabels[GameCanvas.itemCount++] = new StringBuffer()
							.append("").append(GameState.materials[i])
							.append(" ").toString();
					goldCost += needed * 100;
				}
			}
		}
		// The closing gold row uses icon 0 and compares the hero's gold with the summed cost.
		GameCanvas.itemIcons[GameCanvas.itemCount
				/ GameCanvas.columnCount] = 0;
		GameCanvas.itemTrends[GameCanvas.itemCount] = -1;
		GameCanvas.itemLabels[GameCanvas.itemCount++] = TextUtil.getString(230);
		GameCanvas.itemTrends[GameCanvas.itemCount] = -1;
		GameCanvas.itemLabels[GameCanvas.itemCount++] = new StringBuffer()
				.append("").append(goldCost).append(" ").toString();
		if (GameState.gold[GameState.currentSlot] < goldCost) {
			GameCanvas.itemTrends[GameCanvas.itemCount] = 1;
		} else {
			GameCanvas.itemTrends[GameCanvas.itemCount] = -1;
		}
		GameCanvas.itemLabels[GameCanvas.itemCount++] = new StringBuffer()
				.append("").append(GameState.gold[GameState.currentSlot])
				.append(" ").toString();
		GameCanvas.layoutItems();
	}

	/**
	 * Shows info for the item this upgrade would produce: same kind and level with the variant one
	 * higher. At variant 4 or above, -1 is passed instead.
	 */
	public static void drawUpgradePreview(Graphics graph) {
		GameCanvas.drawBackground(graph, 0, 412);
		int nextItem = -1;
		int itemId = GameState.inventory[TileMap.selectedIndex];
		int level = TileMap.getVariant(itemId);
		if (level < 4) {
			nextItem = TileMap.encode(TileMap.getKind(itemId), TileMap.getLevel(itemId), level + 1);
		}
		TileMap.drawItemInfo(graph, nextItem, 0, 30,
				GameCanvas.screenWidth, false, false, true, false);
	}

	/**
	 * Updates soft keys on a cursor move using the same mark rule as openUpgradeList. Select
	 * stores the row in TileMap.selectedIndex and opens info for that row's item.
	 */
	public static void handleUpgradeListInput() {
		for (int i = 0; i < GameCanvas.listCount; ++i) {
			GameCanvas.lists[i].handleInput();
		}
		if (GameCanvas.listCount > 0 && GameCanvas.lists[0].moved) {
			if (TileMap.listCount > 0) {
				if (GameCanvas.lists[0].rowMarks[GameCanvas.lists[0].getSelected()] == 0) {
					GameCanvas.setSoftKeys(320, 136);
				} else {
					GameCanvas.setSoftKeys(264, 136);
				}
			} else {
				GameCanvas.setSoftKeys(154, 136);
			}
		}
		if (GameCanvas.isPressed(2L, 2L) && TileMap.listCount > 0) {
			ItemEffects.hintShown = false;
			clearSelection();
			TileMap.selectedIndex = GameCanvas.lists[0].getSelected();
			TileMap.shownItem = GameState.inventory[TileMap
					.listCodes[GameCanvas.lists[0].getSelected()]];
			GameCanvas.goTo(59);
		}
		if (GameCanvas.isPressed(8192L, 8192L)) {
			GameCanvas.runCommand(2);
		}
	}

	/**
	 * The 8192 mask leaves even when no upgrade is possible. Only with canUpgrade do the lists,
	 * the confirm key and the preview key respond. The confirm key runs command 73 only when
	 * trySpend returns true.
	 */
	static void handleUpgradeDetailInput() {
		if (GameCanvas.isPressed(8192L, 8192L)) {
			GameCanvas.runCommand(2);
		}
		if (!canUpgrade) {
			return;
		}
		for (int i = 0; i < GameCanvas.listCount; ++i) {
			GameCanvas.lists[i].handleInput();
		}
		if (GameCanvas.isPressed(20512L, 20512L)) {
			if (TileMap.trySpend(
					GameState.inventory[TileMap.selectedIndex], true)) {
				GameCanvas.runCommand(73);
			}
		}
		if (GameCanvas.isPressed(2L, 2L)) {
			ItemEffects.hintShown = false;
			GameCanvas.goTo(65);
			GameCanvas.redrawFlags |= 0xFFFFFFFF;
		}
	}

	public static void drawUpgradeList(Graphics graph) {
		GameCanvas.drawBackground(graph, 0, 331);
		for (int i = 0; i < GameCanvas.listCount; ++i) {
			GameCanvas.lists[i].paint(graph, GameCanvas.screenWidth >> 1);
		}
		if (TileMap.listCount > 0) {
			GameCanvas.drawSoftKeyBar(graph, 0, GameCanvas.screenHeight - 26
					- (TextUtil.lineHeight + 8) - 5, GameCanvas.screenWidth);
		}
	}

	/**
	 * With an upgrade path, paints the cost lists and soft key bar; otherwise only background 502
	 * and the wrapped text 503.
	 */
	static void drawUpgradeDetail(Graphics graph) {
		if (canUpgrade) {
			GameCanvas.drawBackground(graph, 0, 331);
			for (int i = 0; i < GameCanvas.listCount; ++i) {
				GameCanvas.lists[i].paint(graph, GameCanvas.screenWidth >> 1);
			}
			GameCanvas.drawSoftKeyBar(graph, 0, GameCanvas.screenHeight - 26
					- (TextUtil.lineHeight + 8) - 5, GameCanvas.screenWidth);
		} else {
			GameCanvas.drawBackground(graph, 0, 502);
			TextUtil.drawWrapped(graph, 503, 5, 35,
					GameCanvas.screenWidth - 10,
					TextUtil.countLines(503, GameCanvas.screenWidth - 10)* TextUtil.lineHeight,
					0, 17);
		}
	}

	/**
	 * Fills text parameters 14 and 15 with the slot's level and its class's HP growth, then forces
	 * a full repaint.
	 */
	static void prepareLevelUpText() {
		TextUtil.setParam(14, new StringBuffer().append("")
				.append(GameState.levels[GameState.currentSlot]).toString());
		TextUtil
				.setParam(15,
						new StringBuffer()
								.append("")
								.append(GameState.hpGrowth[GameState.classIds[GameState.currentSlot]])
								.toString());
		GameCanvas.redrawFlags |= 0xFFFFFFFF;
		GameCanvas.setSoftKeys(153, 154);
	}

	/**
	 * Builds the stat preview: a header cell reading "current/current+1" for chosenStat, then a
	 * two-column list of values derived from the stat. Each one-point value is read with the stat
	 * raised by one and then restored, so the hero's stats end where they started. Rows specific
	 * to the stat come first, then the mana, bonus and rate rows common to all five.
	 */
	static void openStatPreview() {
		GameCanvas.setListArea(
				0,
				30 + TextUtil.lineHeight,
				GameCanvas.screenWidth, 28);
		GameCanvas.listMode = 1;
		GameCanvas.listFlags = 16;
		GameCanvas.scrollViewport = true;
		GameCanvas.listEnabled = false;
		GameCanvas.columnCount = 1;
		GameCanvas.itemCount = 0;
		GameCanvas.itemLabels = new String[GameCanvas.columnCount];
		GameCanvas.colAnchors = new int[GameCanvas.columnCount];
		GameCanvas.colAnchors[0] = 10;
		GameCanvas.colWidthHints = new int[GameCanvas.columnCount];
		GameCanvas.colWidthHints[0] = -1;
		int stat = GameState.getStatWithItems(chosenStat);
		GameCanvas.itemLabels[GameCanvas.itemCount++] = new StringBuffer()
				.append("").append(stat).append("/").append(stat + 1).append(" ")
				.toString();
		GameCanvas.layoutItems();
		GameCanvas.setListArea(0, 30,
				GameCanvas.screenWidth, GameCanvas.screenHeight
						- 26 - 30 - 5);
		GameCanvas.listMode = 1;
		GameCanvas.listFlags = 16;
		GameCanvas.scrollViewport = true;
		GameCanvas.columnCount = 2;
		GameCanvas.itemCount = 0;
		GameCanvas.colAnchors = new int[GameCanvas.columnCount];
		GameCanvas.colAnchors[0] = 6;
		GameCanvas.colAnchors[1] = 10;
		GameCanvas.colWidthHints = new int[GameCanvas.columnCount];
		GameCanvas.colWidthHints[0] = -1;
		// The value column is as wide as the longest expected value text.
		GameCanvas.colWidthHints[1] = TextUtil.stringWidth("+99/+99 ");
		GameCanvas.itemLabels = new String[25];
		// each entry shows the current value and the value after one more point
		switch (chosenStat) {
		case 0: {
			GameCanvas.itemLabels[GameCanvas.itemCount++] = new StringBuffer()
					.append("").append(TextUtil.getString(333)).toString();
			int strengthNow = GameState.getStrength(0);
			++GameState.baseStats[0];
			int strengthNext = GameState.getStrength(0);
			--GameState.baseStats[0];
			GameCanvas.itemLabels[GameCanvas.itemCount++] = new StringBuffer()
					.append("+").append(strengthNow).append("/+").append(strengthNext)
					.append(" ").toString();
			GameCanvas.itemLabels[GameCanvas.itemCount++] = new StringBuffer()
					.append("").append(TextUtil.getString(334)).toString();
			int strengthBonusNow = GameState.getStrengthBonus(0);
			++GameState.baseStats[0];
			int strengthBonusNext = GameState.getStrengthBonus(0);
			--GameState.baseStats[0];
			GameCanvas.itemLabels[GameCanvas.itemCount++] = new StringBuffer()
					.append("+").append(strengthBonusNow).append("/+").append(strengthBonusNext)
					.append(" ").toString();
			break;
		}
		case 1: {
			GameCanvas.itemLabels[GameCanvas.itemCount++] = new StringBuffer()
					.append("").append(TextUtil.getString(336)).toString();
			// For stat 1 the after value is simply one more than the current stat.
			stat = GameState.getStatWithItems(1);
			GameCanvas.itemLabels[GameCanvas.itemCount++] = new StringBuffer()
					.append("+").append(stat).append("/+").append(stat + 1)
					.append(" ").toString();
			GameCanvas.itemLabels[GameCanvas.itemCount++] = new StringBuffer()
					.append("").append(TextUtil.getString(337)).toString();
			int agilityBonusNow = GameState.getAgilityBonus(0);
			++GameState.baseStats[1];
			int agilityBonusNext = GameState.getAgilityBonus(0);
			--GameState.baseStats[1];
			GameCanvas.itemLabels[GameCanvas.itemCount++] = new StringBuffer()
					.append("+").append(agilityBonusNow).append("/+").append(agilityBonusNext)
					.append(" ").toString();
			break;
		}
		case 2: {
			GameCanvas.itemLabels[GameCanvas.itemCount++] = new StringBuffer()
					.append("").append(TextUtil.getString(380)).toString();
			int resistNow = GameState.getIntelligence(0);
			++GameState.baseStats[2];
			int resistNext = GameState.getIntelligence(0);
			--GameState.baseStats[2];
			GameCanvas.itemLabels[GameCanvas.itemCount++] = new StringBuffer()
					.append("+").append(resistNow).append("/+").append(resistNext)
					.append(" ").toString();
			GameCanvas.itemLabels[GameCanvas.itemCount++] = new StringBuffer()
					.append("").append(TextUtil.getString(338)).toString();
			int turnsNow = GameState.getMinigameTurnBonus();
			++GameState.baseStats[2];
			int turnsNext = GameState.getMinigameTurnBonus();
			--GameState.baseStats[2];
			GameCanvas.itemLabels[GameCanvas.itemCount++] = new StringBuffer()
					.append("+").append(turnsNow).append("/+").append(turnsNext)
					.append(" ").toString();
			GameCanvas.itemLabels[GameCanvas.itemCount++] = new StringBuffer()
					.append("").append(TextUtil.getString(339)).toString();
			int intelligenceBonusNow = GameState.getIntelligenceBonus();
			++GameState.baseStats[2];
			int intelligenceBonusNext = GameState.getIntelligenceBonus();
			--GameState.baseStats[2];
			GameCanvas.itemLabels[GameCanvas.itemCount++] = new StringBuffer()
					.append("+").append(intelligenceBonusNow).append("/+").append(intelligenceBonusNext)
					.append(" ").toString();
			break;
		}
		case 3: {
			GameCanvas.itemLabels[GameCanvas.itemCount++] = new StringBuffer()
					.append("").append(TextUtil.getString(340)).toString();
			int staminaNow = GameState.getStamina(0);
			++GameState.baseStats[3];
			int staminaNext = GameState.getStamina(0);
			--GameState.baseStats[3];
			GameCanvas.itemLabels[GameCanvas.itemCount++] = new StringBuffer()
					.append("+").append(staminaNow).append("/+").append(staminaNext)
					.append(" ").toString();
			GameCanvas.itemLabels[GameCanvas.itemCount++] = new StringBuffer()
					.append("").append(TextUtil.getString(341)).toString();
			// The after value passes the stat raised by one through GameState.getStatTier.
			int hpPerLevelNow = GameState.getStatTier(GameState
					.getStatWithItems(3));
			++GameState.baseStats[3];
			int hpPerLevelNext = GameState.getStatTier(GameState
					.getStatWithItems(3));
			--GameState.baseStats[3];
			GameCanvas.itemLabels[GameCanvas.itemCount++] = new StringBuffer()
					.append("+").append(hpPerLevelNow).append("/+").append(hpPerLevelNext)
					.append(" ").toString();
			break;
		}
		case 4: {
			GameCanvas.itemLabels[GameCanvas.itemCount++] = new StringBuffer()
					.append("").append(TextUtil.getString(343)).toString();
			int moraleNow = GameState.getMorale(0);
			++GameState.baseStats[4];
			int moraleNext = GameState.getMorale(0);
			--GameState.baseStats[4];
			GameCanvas.itemLabels[GameCanvas.itemCount++] = new StringBuffer()
					.append("+").append(moraleNow).append("/+").append(moraleNext)
					.append(" ").toString();
			GameCanvas.itemLabels[GameCanvas.itemCount++] = new StringBuffer()
					.append("").append(TextUtil.getString(342)).toString();
			int weaponBonusNow = GameState.getWeaponBonus(0);
			++GameState.baseStats[4];
			int weaponBonusNext = GameState.getWeaponBonus(0);
			--GameState.baseStats[4];
			GameCanvas.itemLabels[GameCanvas.itemCount++] = new StringBuffer()
					.append("+").append(weaponBonusNow).append("/+").append(weaponBonusNext)
					.append(" ").toString();
			break;
		}
		}
		// Text ids 269, 279 and 285 onward hold one label per stat for the three shared rows.
		GameCanvas.itemLabels[GameCanvas.itemCount++] = new StringBuffer()
				.append("").append(TextUtil.getString(269 + chosenStat))
				.toString();
		int manaNow = GameState.getStartMana(0 + chosenStat, 0);
		++GameState.baseStats[0 + chosenStat];
		int manaNext = GameState.getStartMana(0 + chosenStat, 0);
		--GameState.baseStats[0 + chosenStat];
		GameCanvas.itemLabels[GameCanvas.itemCount++] = new StringBuffer()
				.append("+").append(manaNow).append("/+").append(manaNext).append(" ")
				.toString();
		GameCanvas.itemLabels[GameCanvas.itemCount++] = new StringBuffer()
				.append("").append(TextUtil.getString(279 + chosenStat))
				.toString();
		int bonusNow = GameState.getGemBonus(chosenStat, 0);
		++GameState.baseStats[0 + chosenStat];
		int bonusNext = GameState.getGemBonus(chosenStat, 0);
		--GameState.baseStats[0 + chosenStat];
		GameCanvas.itemLabels[GameCanvas.itemCount++] = new StringBuffer()
				.append("+").append(bonusNow).append("/+").append(bonusNext).append(" ")
				.toString();
		GameCanvas.itemLabels[GameCanvas.itemCount++] = new StringBuffer()
				.append("").append(TextUtil.getString(285 + chosenStat))
				.toString();
		int rateNow = GameState.getSpeedStat(chosenStat);
		++GameState.baseStats[0 + chosenStat];
		int rateNext = GameState.getSpeedStat(chosenStat);
		--GameState.baseStats[0 + chosenStat];
		GameCanvas.itemLabels[GameCanvas.itemCount++] = new StringBuffer()
				.append("+").append(rateNow).append("/+").append(rateNext).append(" ")
				.toString();
		GameCanvas.itemIcons = null;
		GameCanvas.layoutItems();
		GameCanvas.setSoftKeys(154, 136);
		GameCanvas.redrawFlags |= 0xFFFFFFFF;
	}

	/**
	 * Lists the five stats as "+1 name" rows with icons 13 to 17 and confirm code 34, and starts
	 * chosenStat at 0. The array index is itemCount, which the loop increments, so itemCount must
	 * be 0 on entry.
	 */
	static void openStatChoice() {
		GameCanvas.setListArea(0, 30 + TextUtil.lineHeight + 5,
				GameCanvas.screenWidth, GameCanvas.screenHeight
						- 26 - (TextUtil.lineHeight + 8) - 5
						- (30 + TextUtil.lineHeight + 5) - 5);
		GameCanvas.listMode = 1;
		GameCanvas.listFlags = 16;
		chosenStat = 0;
		GameCanvas.itemIcons = new int[5];
		GameCanvas.itemConfirmCodes = new int[5];
		GameCanvas.itemLabels = new String[5];
		for (int i = 0; i < 5; ++i) {
			GameCanvas.itemLabels[GameCanvas.itemCount] = new StringBuffer()
					.append("+1 ").append(TextUtil.getString(162 + i))
					.toString();
			GameCanvas.itemConfirmCodes[GameCanvas.itemCount] = 34;
			GameCanvas.itemIcons[GameCanvas.itemCount] = 13 + i;
			++GameCanvas.itemCount;
		}
		GameCanvas.layoutItems();
		GameCanvas.setSoftKeys(135, 154);
		GameCanvas.redrawFlags |= 0xFFFFFFFF;
	}

	/**
	 * chosenStat follows the cursor every frame, so the preview on screen 58 matches the last
	 * highlighted row.
	 */
	static void handleStatChoiceInput() {
		for (int i = 0; i < GameCanvas.listCount; ++i) {
			if (GameCanvas.lists[i].handleInput() == -3) {
				return;
			}
		}
		chosenStat = GameCanvas.lists[0].getSelected();
		if (GameCanvas.isPressed(2L, 2L)) {
			GameCanvas.goTo(58);
		}
	}

	static void handleStatPreviewInput() {
		for (int i = 0; i < GameCanvas.listCount; ++i) {
			if (GameCanvas.lists[i].handleInput() == -3) {
				return;
			}
		}
		if (GameCanvas.isPressed(8192L, 8192L)) {
			GameCanvas.runCommand(2);
		}
	}

	/**
	 * Draws a header row laid out from the right: the "/348" cell at the right edge, text 347 left
	 * of it, and the stat name filling the rest from x 0. The lists paint after it.
	 */
	static void drawStatPreview(Graphics graph) {
		GameCanvas.drawBackground(graph, 0, 397);
		int x = GameCanvas.screenWidth - TextUtil.getStringWidth(348)
				- TextUtil.stringWidth("  ");
		GameCanvas.drawTextCell(
				graph,
				x,
				30,
				TextUtil.getStringWidth(348) + TextUtil.stringWidth("  "),
				TextUtil.lineHeight,
				new StringBuffer().append("/")
						.append(TextUtil.getString(348)).append(" ")
						.toString(), 4);
		x -= TextUtil.getStringWidth(347);
		GameCanvas.drawTextCell(graph, x, 30,
				TextUtil.getStringWidth(347), TextUtil.lineHeight,
				TextUtil.getString(347), 4);
		GameCanvas.drawTextCell(graph, 0, 30, x, TextUtil.lineHeight,
				new StringBuffer().append(" ")
						.append(TextUtil.getString(162 + chosenStat)).toString(),
				4);
		for (int i = 0; i < GameCanvas.listCount; ++i) {
			GameCanvas.lists[i].paint(graph, GameCanvas.screenWidth >> 1);
		}
	}

	/**
	 * Opens the learned skill's text below the header and a 40 pixel banner; the box top adds
	 * header 30, a line plus 6, a 5 pixel gap, the banner and 3 pixels.
	 */
	static void openSkillLearned() {
		GameCanvas.openTextBox(
				0,
				30 + (6 + TextUtil.lineHeight) + 5 + 40 + 3,
				GameCanvas.screenWidth,
				GameCanvas.screenHeight
						- 26
						- (30 + (6 + TextUtil.lineHeight) + 5 + 40 + 3),
				ItemEffects.getTextId(GameState.pendingSkill), 20);
	}

	static void handleSkillLearnedInput() {
		GameCanvas.scrollTextBox();
		if (GameCanvas.isPressed(20512L, 20512L)) {
			GameCanvas.goTo(GameCanvas.SCREEN_HUB);
		}
	}

	/**
	 * Draws the header text, then the banner with the skill name centred 8 pixels inside it on a
	 * redraw, then the text box.
	 */
	static void drawSkillLearned(Graphics graph) {
		GameCanvas.drawBackground(graph, 0, 222);
		TextUtil.setFont(0);
		TextUtil.setColor(0);
		String text = ItemEffects.getLabel(GameState.pendingSkill);
		GameCanvas.drawTextBlock(graph, 0, 30,
				GameCanvas.screenWidth,
				TextUtil.countLines(311, GameCanvas.screenWidth) * TextUtil.lineHeight,
				311, 17);
		TextUtil.setFont(0);
		TextUtil.setColor(0);
		if (GameCanvas.redrawFlags != 0) {
			PagedList.drawPanel(graph, 2, 0,
					30
							+ (TextUtil.lineHeight + 6)
							+ 5, GameCanvas.screenWidth, 40, 0x664B4B, 12,
					true, null, 20);
			GameCanvas
					.drawSubtitle(
							graph,
							GameCanvas.screenWidth
									- TextUtil.stringWidth(text) >> 1,
							30
									+ (TextUtil.lineHeight + 6)
									+ 5 + 8,
							GameCanvas.screenWidth, text);
		}
		GameCanvas.drawTextBox(graph);
	}

	/**
	 * Draws header text 224, the stat list and the soft key bar.
	 */
	static void drawStatChoice(Graphics graph) {
		GameCanvas.drawBackground(graph, 0, 222);
		TextUtil.setFont(0);
		TextUtil.setColor(0);
		GameCanvas.drawTextBlock(graph, 0, 30,
				GameCanvas.screenWidth,
				TextUtil.countLines(224, GameCanvas.screenWidth)* TextUtil.lineHeight,
				224, 17);
		GameCanvas.lists[0].paint(graph, GameCanvas.screenWidth >> 1);
		GameCanvas.drawSoftKeyBar(graph, 0, GameCanvas.screenHeight - 26
				- (TextUtil.lineHeight + 8) - 5, GameCanvas.screenWidth);
	}

	/**
	 * Goes to screen 57 when a skill was learned during this level-up; otherwise returns to the
	 * hub screen.
	 */
	static void handleLevelUpInput() {
		if (GameCanvas.isPressed(20512L, 20512L)) {
			if (GameState.pendingSkill != -1) {
				GameCanvas.goTo(57);
				GameCanvas.redrawFlags |= 0xFFFFFFFF;
			} else {
				GameCanvas.goTo(GameCanvas.SCREEN_HUB);
			}
		}
	}

	/**
	 * Centres a panel holding text 223 vertically. Its height is lines × lineHeight + 10. Example:
	 * 4 lines of 16 pixels on a 320 pixel screen gives height 74 at y 160 - 37 = 123.
	 */
	static void drawLevelUp(Graphics graph) {
		GameCanvas.drawBackground(graph, 0, 222);
		TextUtil.setFont(0);
		TextUtil.setColor(0);
		PagedList.drawPanel(
				graph,
				2,
				5,
				(GameCanvas.screenHeight >> 1)
						- (TextUtil.countLines(223, GameCanvas.screenWidth - 20)* TextUtil.lineHeight + 10 >> 1),
				GameCanvas.screenWidth - 20 + 10,
				TextUtil.countLines(223, GameCanvas.screenWidth - 20)* TextUtil.lineHeight + 10,
				0, 0, false, TextUtil.getTextShorts(223), 20);
	}

	/**
	 * Sizes the loot arrays from the current side's counters: entry 1 is material drops, entry 2
	 * is item drops. Only the material rows get a stack size slot.
	 */
	static void resetLootLists() {
		names = null;
		icons = null;
		count = BattleController.curStats[BattleController.currentSide][1]
				+ BattleController.curStats[BattleController.currentSide][2];
		ids = new int[count];
		names = new String[count];
		icons = new int[count];
		counts = new int[BattleController.curStats[BattleController.currentSide][1]];
	}

	/**
	 * Searches the first limit codes for code. On a match, the row's stack grows by one and the
	 * side's material counter drops by one, so the duplicate takes no row of its own. Returns true
	 * when the code is new.
	 */
	static boolean isNewDrop(int code, int limit) {
		for (int i = 0; i < limit; ++i) {
			if (ids[i] == code) {
				--BattleController.curStats[BattleController.currentSide][1];
				++counts[i];
				return false;
			}
		}
		return true;
	}

	/**
	 * Rolls loot for the current side. The first stock rolls are random materials, with duplicates
	 * merged into one row. The rest are random items at the hero's level. Example: 3 material
	 * rolls and 2 items with drops 4, 4, 7 give rows 4 (stack 2), 7, item, item, and count 4.
	 */
	static void loadLoot() {
		resetLootLists();
		int stock = BattleController.curStats[BattleController.currentSide][1];
		int index = 0;
		for (int i = 0; i < count; ++i) {
			int handled = 0;
			if (i < stock) {
				int drop = TileMap.randomMaterial();
				// index lags i after a merge, so items fill the slots the merged materials left
				// free.
				if (isNewDrop(drop, i)) {
					icons[index] = TileMap.getMaterialIcon(drop);
					names[index] = TextUtil.getString(809 + drop);
					ids[index++] = drop;
					counts[index - 1] = 1;
				}
				handled = 1;
			}
			if (handled == 0) {
				int code = TileMap
						.randomItem(GameState.levels[GameState.currentSlot]);
				icons[index] = TileMap.getPanelKind(code);
				names[index] = TileMap.getName(code);
				ids[index++] = code;
			}
		}
		// Merges lowered the material counter, so count is recomputed from the updated counters.
		count = BattleController.curStats[BattleController.currentSide][1]
				+ BattleController.curStats[BattleController.currentSide][2];
	}

	/**
	 * Same layout as openStashList, but stock rows are counted by the current side's material
	 * counter instead of stockCount.
	 */
	static void openLootList(byte listType) {
		ownedCount = 0;
		GameCanvas.listCount = 1;
		GameCanvas.setListArea(0, 63, GameCanvas.screenWidth,
				GameCanvas.screenHeight
						- 26
						- (TextUtil.lineHeight + 8)
						- 5 - 5 - 63 - TextUtil.lineHeight);
		GameCanvas.listFlags = 16;
		GameCanvas.listMode = 1;
		if (listType == 3) {
			GameCanvas.listMode = 1;
			GameCanvas.columnCount = 2;
			TileMap.filterMode = listType;
			TileMap.refreshList();
			int ownedTotal = TileMap.listCount;
			int[] ownedCodes = new int[ownedTotal];
			for (int i = 0; i < TileMap.listCount; ++i) {
				ownedCodes[i] = TileMap.listCodes[i];
			}
			ownedCount = ownedTotal;
			TileMap.filterMode = 0;
			TileMap.filterType = 6;
			TileMap.refreshList();
			GameCanvas.itemCount = (ownedCount + TileMap.listCount)
					* GameCanvas.columnCount;
			GameCanvas.itemLabels = new String[GameCanvas.itemCount];
			GameCanvas.itemIcons = new int[GameCanvas.itemCount >> 1];
			GameCanvas.itemFlags = new byte[GameCanvas.itemCount >> 1];
			GameCanvas.itemKinds = new int[GameCanvas.itemCount >> 1];
			GameCanvas.itemIds = new int[GameCanvas.itemCount >> 1];
			GameCanvas.itemChecked = new boolean[GameCanvas.itemCount >> 1];
			int labelPos = 0;
			for (int i = 0; i < ownedCount; ++i) {
				int itemId = GameState.inventory[ownedCodes[i]];
				GameCanvas.itemLabels[labelPos] = TileMap.getName(itemId);
				GameCanvas.itemLabels[labelPos + 1] = " ";
				labelPos += 2;
				GameCanvas.itemIcons[i] = TileMap.getPanelKind(itemId);
				int code = ownedCodes[i];
				GameCanvas.itemFlags[i] = code == GameState.equipSlots[0]
						|| code == GameState.equipSlots[1]
						|| code == GameState.equipSlots[2]
						|| code == GameState.equipSlots[3]
						|| code == GameState.equipSlots[4]
						|| code == GameState.equipSlots[5] ? (byte) 1 : (byte) 0;
				GameCanvas.itemKinds[i] = 0;
				GameCanvas.itemIds[i] = itemId;
				GameCanvas.itemChecked[i] = false;
			}
			int pos = 0;
			for (int i = 0; i < TileMap.listCount; ++i) {
				byte code = TileMap.listCodes[i];
				GameCanvas.itemLabels[ownedCount * GameCanvas.columnCount + pos] = TextUtil
						.getString(809 + code);
				GameCanvas.itemLabels[ownedCount * GameCanvas.columnCount + pos
						+ 1] = new StringBuffer().append("")
						.append(GameState.materials[code]).toString();
				pos += 2;
				GameCanvas.itemIcons[ownedCount + i] = TileMap.getMaterialIcon(code);
				GameCanvas.itemFlags[ownedCount + i] = 0;
				GameCanvas.itemKinds[ownedCount + i] = 0;
				GameCanvas.itemIds[ownedCount + i] = code;
				GameCanvas.itemChecked[ownedCount + i] = false;
			}
		} else if (count > 0) {
			GameCanvas.listMode = 1;
			GameCanvas.columnCount = 2;
			GameCanvas.itemCount = GameCanvas.columnCount * count;
			GameCanvas.itemIcons = new int[GameCanvas.itemCount >> 1];
			GameCanvas.itemLabels = new String[GameCanvas.itemCount];
			int pos = 0;
			for (int i = 0; i < count; ++i) {
				GameCanvas.itemLabels[pos] = names[i];
				// Rows below the material counter show their stack size; item rows get an empty
				// cell.
				if (i < BattleController.curStats[BattleController.currentSide][1]) {
					GameCanvas.itemLabels[pos + 1] = new StringBuffer()
							.append("").append(counts[i]).append(" ")
							.toString();
				} else {
					GameCanvas.itemLabels[pos + 1] = "";
				}
				pos += 2;
				GameCanvas.itemIcons[i] = icons[i];
			}
		}
		GameCanvas.layoutItems();
		updateLootSoftKeys();
	}

	/**
	 * Places a 61 pixel list area just above the bottom 26 + 5 pixels.
	 */
	static void layoutLootFooter() {
		GameCanvas.setListArea(
				0,
				GameCanvas.screenHeight
						- 26
						- 5 - 61, GameCanvas.screenWidth, 61);
	}

	/**
	 * Opens the loot screen: image 54, a two-tab bar (text 344 and the hero's name), and the loot
	 * list. The loot is rolled only on the first open.
	 */
	static void openLootMenu() {
		GameCanvas.loadImage(54);
		GameCanvas.setListArea(0, 30, GameCanvas.screenWidth,
				28);
		GameCanvas.listMode = 3;
		GameCanvas.itemCount = 2;
		GameCanvas.itemSelectCodes = new int[GameCanvas.itemCount];
		GameCanvas.itemLabels = new String[GameCanvas.itemCount];
		GameCanvas.itemLabels[0] = TextUtil.getString(344);
		GameCanvas.itemSelectCodes[0] = 107;
		GameCanvas.itemLabels[1] = GameState.names[GameState.currentSlot];
		GameCanvas.itemSelectCodes[1] = 108;
		GameCanvas.layoutItems();
		if (firstVisit) {
			loadLoot();
			firstVisit = false;
		}
		openLootList((byte) 0);
		updateLootSoftKeys();
	}

	/**
	 * Gives the selected loot row to the hero with the stash rules: materials add their full
	 * stack, items need an inventory below 24, and later rows shift left. The side's counters play
	 * the part of stockCount and ownedCount.
	 */
	static void takeLoot() {
		int index = GameCanvas.lists[1].getSelected();
		if (index < BattleController.curStats[BattleController.currentSide][1]) {
			GameState.addMaterial(ids[index], counts[index] > 1 ? counts[index]
					: 1);
			BattleController.curStats[BattleController.currentSide][1]--;
		} else {
			if (GameState.inventoryCount >= 24) {
				return;
			}
			GameState.addItem(ids[index]);
			BattleController.curStats[BattleController.currentSide][2]--;
		}
		--count;
		for (int i = index; i < count; ++i) {
			if (i < BattleController.curStats[BattleController.currentSide][1]) {
				counts[i] = counts[i + 1];
			}
			ids[i] = ids[i + 1];
			names[i] = names[i + 1];
			icons[i] = icons[i + 1];
		}
		openLootList((byte) 0);
	}

	/**
	 * Puts a hero row into the loot, as storeStashItem does for the stash: an existing material
	 * stack grows, a new material is inserted at the end of the material rows, and an item is
	 * appended at the end. The side's counters are updated instead of the stash counters.
	 */
	static void storeLoot() {
		int index = GameCanvas.lists[1].getSelected();
		if (index > GameState.inventoryCount - 1) {
			int found = 0;
			byte code = TileMap.listCodes[index - GameState.inventoryCount];
			for (int i = 0; i < BattleController.curStats[BattleController.currentSide][1]; ++i) {
				if (ids[i] == code) {
					found = 1;
					counts[i] += GameState.materials[code];
					break;
				}
			}
			if (found == 0) {
				BattleController.curStats[BattleController.currentSide][1]++;
				++count;
				int[] newIds = new int[count];
				int[] newIcons = new int[count];
				String[] newNames = new String[count];
				int[] newCounts = new int[BattleController.curStats[BattleController.currentSide][1]];
				for (int i = 0; i < BattleController.curStats[BattleController.currentSide][1] - 1; ++i) {
					newIds[i] = ids[i];
					newNames[i] = names[i];
					newCounts[i] = counts[i];
					newIcons[i] = icons[i];
				}
				newIds[BattleController.curStats[BattleController.currentSide][1] - 1] = code;
				newNames[BattleController.curStats[BattleController.currentSide][1] - 1] = TileMap
						.truncateText(TextUtil.getString(809 + code),
								GameCanvas.screenWidth - 6 - 24);
				newCounts[BattleController.curStats[BattleController.currentSide][1] - 1] = GameState.materials[code];
				newIcons[BattleController.curStats[BattleController.currentSide][1] - 1] = TileMap
						.getMaterialIcon(code);
				for (int i = BattleController.curStats[BattleController.currentSide][1]; i < count; ++i) {
					newIds[i] = ids[i - 1];
					newNames[i] = names[i - 1];
					newIcons[i] = icons[i - 1];
				}
				ids = newIds;
				names = newNames;
				counts = newCounts;
				icons = newIcons;
			}
			GameState.materials[code] = 0;
		} else {
			BattleController.curStats[BattleController.currentSide][2]++;
			++count;
			int[] newIds = new int[count];
			int[] newIcons = new int[count];
			String[] newNames = new String[count];
			for (int i = 0; i < count - 1; ++i) {
				newIds[i] = ids[i];
				ids[i] = GameState.inventory[index];
				newNames[i] = names[i];
				newIcons[i] = icons[i];
			}
			ids = newIds;
			ids[count - 1] = GameState.inventory[index];
			names = newNames;
			names[count - 1] = TileMap
					.getName(GameState.inventory[index]);
			icons = newIcons;
			icons[count - 1] = TileMap.getPanelKind(ids[count - 1]);
			GameState.removeItem(index);
		}
		openLootList((byte) 3);
	}

	/**
	 * Passes input to each list in turn and stops at the first that returns -3.
	 */
	static void pollLists() {
		for (int i = 0; i < GameCanvas.listCount; ++i) {
			if (GameCanvas.lists[i].handleInput() == -3) {
				return;
			}
		}
	}

	/**
	 * Recentres GameCanvas.centerX and draws text 440 wrapped 5 pixels in from each side.
	 */
	static void drawLootHint(Graphics graph) {
		GameCanvas.centerX = GameCanvas.screenWidth >> 1;
		GameCanvas.drawBackground(graph, 0, 441);
		TextUtil.setFont(0);
		TextUtil.setColor(0);
		int h = TextUtil.countLines(440, GameCanvas.screenWidth - 10) * TextUtil.lineHeight;
		TextUtil.drawWrapped(graph, 440, 5, 40,
				GameCanvas.screenWidth - 10, h, 0, 20);
	}

	/**
	 * Same soft key rule as updateStashSoftKeys, with the side's material counter in place of
	 * stockCount.
	 */
	static void updateLootSoftKeys() {
		if (GameCanvas.listCount > 1) {
			int index = GameCanvas.lists[1].getSelected();
			if (GameCanvas.lists[0].getSelected() == 1) {
				if (GameState.inventoryCount <= 0
						&& TileMap.listCount <= 0) {
					GameCanvas.setSoftKeys(154, 438);
				} else {
					GameCanvas.setSoftKeys(415, 438);
				}
			} else if (index > BattleController.curStats[BattleController.currentSide][1] - 1) {
				if (GameState.inventoryCount < 24) {
					GameCanvas.setSoftKeys(349, 438);
				} else {
					GameCanvas.setSoftKeys(154, 438);
				}
			} else if (BattleController.curStats[BattleController.currentSide][1] > 0) {
				GameCanvas.setSoftKeys(349, 438);
			} else {
				GameCanvas.setSoftKeys(154, 438);
			}
		} else {
			GameCanvas.setSoftKeys(154, 438);
		}
	}

	/**
	 * Same flow as handleStashInput, with the side's material counter marking the stock rows; the
	 * two transfer directions run commands 76 and 78.
	 */
	static void handleLootInput() {
		for (int i = 0; i < GameCanvas.listCount; ++i) {
			if (GameCanvas.lists[i].handleInput() == -3) {
				updateLootSoftKeys();
				return;
			}
			if (GameCanvas.lists[i].moved) {
				updateLootSoftKeys();
			}
		}
		if (GameCanvas.isPressed(2L, 2L) && GameCanvas.listCount > 1) {
			clearSelection();
			int index = GameCanvas.lists[1].getSelected();
			if (GameCanvas.lists[0].getSelected() == 1) {
				if (index < GameState.inventoryCount) {
					TileMap.shownItem = GameState.inventory[index];
				} else {
					int seen = 0;
					int slot;
					for (slot = 0; slot < GameState.materials.length
							&& (seen != index - GameState.inventoryCount || GameState.materials[slot] <= 0); ++slot) {
						if (GameState.materials[slot] > 0) {
							++seen;
						}
					}
					TileMap.shownCounter = slot;
				}
			} else {
				if (index > BattleController.curStats[BattleController.currentSide][1] - 1) {
					TileMap.shownItem = ids[index];
				} else {
					TileMap.shownCounter = ids[index];
				}
			}
			GameCanvas.goTo(59);
		}
		if (GameCanvas.isPressed(8192L, 8192L)) {
			if (GameCanvas.saveReady) {
				GameData.syncState();
				GameState.saveSlot(GameState.currentSlot, true);
			}
			if (count > 0) {
				GameCanvas.goTo(69);
			} else {
				GameCanvas.sprites[54] = null;
				if (GameCanvas.saveReady) {
					GameCanvas.prepareSave();
				}
			}
		}
		if (GameCanvas.isPressed(20512L, 20512L)) {
			if (GameCanvas.lists[0].getSelected() == 0) {
				if (count > 0) {
					GameCanvas.runCommand(76);
				}
			} else {
				GameCanvas.runCommand(78);
			}
			updateLootSoftKeys();
		}
	}

	/**
	 * Paints the loot lists and the inventory count out of 24. The soft key bar appears once the
	 * item list exists.
	 */
	public static void drawLootList(Graphics graph) {
		GameCanvas.drawBackground(graph, 0, 344);
		for (int i = 0; i < GameCanvas.listCount; ++i) {
			GameCanvas.lists[i].paint(graph, GameCanvas.screenWidth >> 1);
		}
		TextUtil.drawText(
				graph,
				TextUtil.toChars(new StringBuffer()
						.append(TextUtil.getString(175)).append(": ")
						.append(GameState.inventoryCount).append("/")
						.append(24).toString()),
				GameCanvas.screenWidth >> 1,
				GameCanvas.screenHeight
						- 26
						- (TextUtil.lineHeight + 8) - 5 - TextUtil.lineHeight, 17);
		if (GameCanvas.listCount > 1) {
			GameCanvas.drawSoftKeyBar(graph, 0, GameCanvas.screenHeight
					- 26 - (TextUtil.lineHeight + 8) - 5,
					GameCanvas.screenWidth);
		}
	}

	/**
	 * Builds the shop's second list. Filter mode 2 lists the current shop's stock, flagged 2 when
	 * the hero cannot afford an item. Other modes list the hero's inventory, flagged 1 for
	 * equipped items. Soft keys are then chosen from the tab and the saved row.
	 */
	public static void openShopList(int filterMode) {
		GameCanvas.setListArea(0, 63,
				GameCanvas.screenWidth, GameCanvas.screenHeight
						- 26 - (TextUtil.lineHeight + 8) - 5 - 5 - 24 - 63
						- 5);
		GameCanvas.listCount = 1;
		TileMap.filterMode = (byte) filterMode;
		TileMap.refreshList();
		GameCanvas.listMode = 4;
		GameCanvas.listFlags = 16;
		GameCanvas.itemCount = TileMap.listCount;
		GameCanvas.itemIcons = new int[TileMap.listCount];
		GameCanvas.itemConfirmCodes = new int[TileMap.listCount];
		GameCanvas.itemKinds = new int[TileMap.listCount];
		GameCanvas.itemIds = new int[TileMap.listCount];
		GameCanvas.itemChecked = new boolean[TileMap.listCount];
		GameCanvas.itemFlags = new byte[TileMap.listCount];
		GameCanvas.itemLabels = new String[GameCanvas.itemCount];
		for (int i = 0; i < TileMap.listCount; ++i) {
			int code;
			if (TileMap.filterMode == 2) {
				code = TileMap.stock[TileMap.currentList][i];
				GameCanvas.itemFlags[i] = (byte) (GameState.gold[GameState.currentSlot] >= TileMap
						.computeValue(code) ? 0 : 2);
				GameCanvas.itemConfirmCodes[i] = 46;
			} else {
				code = GameState.inventory[TileMap.listCodes[i]];
				int type = TileMap.getEquipSlot(GameState.inventory[TileMap.listCodes[i]]);
				// For equip slot types 50 and 51 the item counts as equipped when it sits in slot
				// 3 or slot 2; other types check their own slot.
				GameCanvas.itemFlags[i] = (byte) (type != 50 && type != 51
						&& TileMap.listCodes[i] == GameState.equipSlots[type]
						|| (type == 50 || type == 51)
						&& (TileMap.listCodes[i] == GameState.equipSlots[3] || TileMap.listCodes[i] == GameState.equipSlots[2]) ? 1
						: 0);
				GameCanvas.itemConfirmCodes[i] = 52;
			}
			GameCanvas.itemKinds[i] = 0;
			GameCanvas.itemIds[i] = code;
			GameCanvas.itemChecked[i] = false;
			GameCanvas.itemIcons[i] = TileMap.getPanelKind(code);
			GameCanvas.itemLabels[i] = TileMap.getName(code);
		}
		GameCanvas.layoutItems();
		int selectedButton = GameCanvas.lists[0].getSelected();
		if (GameCanvas.listCount > 1) {
			if (selectedButton == 0) {
				// Only the stock tab restores shopRow; it was saved from that tab.
				GameCanvas.lists[1].selectRow(shopRow);
			}
			// Buying (244) needs the stock tab, enough gold for the selected item and fewer than
			// 24 items; the other tab shows 178.
			if (selectedButton == 0
					&& GameState.gold[GameState.currentSlot] >= TileMap
							.computeValue(TileMap.stock[TileMap.currentList][GameCanvas.lists[1]
									.getSelected()])
					&& GameState.inventoryCount < 24) {
				GameCanvas.setSoftKeys(244, 136);
			} else if (selectedButton == 1) {
				GameCanvas.setSoftKeys(178, 136);
			} else {
				GameCanvas.setSoftKeys(154, 136);
			}
		} else {
			GameCanvas.setSoftKeys(154, 136);
		}
	}

	/**
	 * Opens the shop: image 54, a tab bar with the shop's title (text 388 plus the shop's offset)
	 * and the hero's name, then the stock list.
	 */
	static void openShopMenu() {
		GameCanvas.loadImage(54);
		GameCanvas.setListArea(0, 30,
				GameCanvas.screenWidth, 28);
		GameCanvas.listMode = 3;
		GameCanvas.itemCount = 2;
		GameCanvas.itemSelectCodes = new int[GameCanvas.itemCount];
		GameCanvas.itemLabels = new String[GameCanvas.itemCount];
		GameCanvas.itemLabels[0] = TextUtil
				.getString(388 + TileMap.slotOffsets[TileMap.currentList]);
		GameCanvas.itemSelectCodes[0] = 105;
		GameCanvas.itemLabels[1] = GameState.names[GameState.currentSlot];
		GameCanvas.itemSelectCodes[1] = 106;
		GameCanvas.layoutItems();
		openShopList(2);
	}

	/**
	 * Passes input to both lists. Soft keys and shopRow update on a cursor move. Select opens item
	 * info and the 8192 mask frees image 54 and leaves.
	 */
	public static void handleShopInput() {
		for (int i = 0; i < GameCanvas.listCount; ++i) {
			GameCanvas.lists[i].handleInput();
		}
		if (TileMap.listCount > 0) {
			if (GameCanvas.listCount > 1 && GameCanvas.lists[1].moved) {
				int selectedButton = GameCanvas.lists[0].getSelected();
				if (selectedButton == 0) {
					shopRow = GameCanvas.lists[1].getSelected();
				}
				if (selectedButton == 0
						&& GameState.gold[GameState.currentSlot] >= TileMap
								.computeValue(TileMap.stock[TileMap.currentList][GameCanvas.lists[1]
										.getSelected()])
						&& GameState.inventoryCount < 24) {
					GameCanvas.setSoftKeys(244, 136);
				} else if (selectedButton == 1) {
					GameCanvas.setSoftKeys(178, 136);
				} else {
					GameCanvas.setSoftKeys(154, 136);
				}
			}
		} else if (TileMap.listCount == 0) {
			GameCanvas.setSoftKeys(154, 136);
			// Setting the count to -1 after an empty refresh makes both branches false on later
			// frames, so the keys are set once.
			TileMap.listCount = -1;
		}
		if (GameCanvas.isPressed(2L, 2L) && TileMap.listCount > 0) {
			ItemEffects.hintShown = false;
			clearSelection();
			if (TileMap.filterMode == 2) {
				TileMap.shownItem = TileMap.stock[TileMap.currentList][GameCanvas.lists[1]
						.getSelected()];
			} else {
				TileMap.shownItem = GameState.inventory[TileMap.listCodes[GameCanvas.lists[1]
						.getSelected()]];
			}
			GameCanvas.goTo(59);
		}
		if (GameCanvas.isPressed(8192L, 8192L)) {
			GameCanvas.sprites[54] = null;
			GameCanvas.runCommand(2);
		}
	}

	/**
	 * Paints the lists, then a footer row 24 pixels above the soft key bar: gold icon and amount
	 * on the left, inventory count out of 24 right-aligned.
	 */
	public static void drawShopList(Graphics graph) {
		GameCanvas.drawBackground(graph, 0, 323);
		for (int i = 0; i < GameCanvas.listCount; ++i) {
			GameCanvas.lists[i].paint(graph, GameCanvas.screenWidth >> 1);
		}
		GameCanvas.drawIconAt(graph, 0, 1,
				GameCanvas.screenHeight - 26 - (TextUtil.lineHeight + 8) - 5 - 5 - 24);
		TextUtil.drawText(
				graph,
				TextUtil.toChars(new StringBuffer()
						.append("")
						.append(GameState.gold[GameState.currentSlot])
						.toString()), 26, GameCanvas.screenHeight
						- 26
						- (TextUtil.lineHeight + 8) - 5 - 5 - 24, 20);
		TextUtil.drawText(
				graph,
				TextUtil.toChars(new StringBuffer()
						.append(TextUtil.getString(175)).append(": ")
						.append(GameState.inventoryCount).append("/")
						.append(24).toString()), GameCanvas.screenWidth - 1,
				GameCanvas.screenHeight - 26 - (TextUtil.lineHeight + 8)
						- 5 - 5 - 24, 24);
		int shownCode;
		if (TileMap.listCount > 0) {
			GameCanvas.drawSoftKeyBar(graph, 0, GameCanvas.screenHeight
					- 26 - (TextUtil.lineHeight + 8) - 5,
					GameCanvas.screenWidth);
		}
		if (GameCanvas.listCount > 1) {
			if (TileMap.filterMode == 2) {
				shownCode = TileMap.stock[TileMap.currentList][GameCanvas.lists[1]
						.getSelected()];
			} else {
				shownCode = GameState.inventory[TileMap.listCodes[GameCanvas.lists[1]
						.getSelected()]];
			}
		}
	}

	/**
	 * Lists the derived values of stat category as label/value pairs: the rows specific to the
	 * stat, then the shared mana, bonus and rate rows, each shown with a leading sign or space.
	 * Every row gets that stat's icon, 13 + category.
	 */
	static void openStatDetail() {
		GameCanvas.setListArea(
				0,
				35 + TextUtil.lineHeight + 5, GameCanvas.screenWidth,
				GameCanvas.screenHeight - 26 - 5
						- (35 + TextUtil.lineHeight + 5));
		GameCanvas.listMode = 1;
		GameCanvas.listFlags = 16;
		GameCanvas.scrollViewport = true;
		GameCanvas.columnCount = 2;
		GameCanvas.itemCount = 0;
		GameCanvas.itemLabels = new String[25];
		GameCanvas.colAnchors = new int[GameCanvas.columnCount];
		GameCanvas.colAnchors[0] = 6;
		GameCanvas.colAnchors[1] = 6;
		switch (category) {
		case 0:
			GameCanvas.itemLabels[GameCanvas.itemCount++] = new StringBuffer()
					.append("").append(TextUtil.getString(333)).toString();
			GameCanvas.itemLabels[GameCanvas.itemCount++] = new StringBuffer()
					.append("+").append(GameState.getStrength(0)).toString();
			GameCanvas.itemLabels[GameCanvas.itemCount++] = new StringBuffer()
					.append("").append(TextUtil.getString(334)).toString();
			GameCanvas.itemLabels[GameCanvas.itemCount++] = new StringBuffer()
					.append("+")
					.append(GameState.getStatTier(GameState
							.getStatWithItems(0))).toString();
			break;
		case 1:
			GameCanvas.itemLabels[GameCanvas.itemCount++] = new StringBuffer()
					.append("").append(TextUtil.getString(336)).toString();
			GameCanvas.itemLabels[GameCanvas.itemCount++] = new StringBuffer()
					.append("+").append(GameState.getStatWithItems(1))
					.toString();
			GameCanvas.itemLabels[GameCanvas.itemCount++] = new StringBuffer()
					.append("").append(TextUtil.getString(337)).toString();
			GameCanvas.itemLabels[GameCanvas.itemCount++] = new StringBuffer()
					.append("+").append(GameState.getAgilityBonus(0)).toString();
			break;
		case 2:
			GameCanvas.itemLabels[GameCanvas.itemCount++] = new StringBuffer()
					.append("").append(TextUtil.getString(380)).toString();
			GameCanvas.itemLabels[GameCanvas.itemCount++] = new StringBuffer()
					.append("+").append(GameState.getIntelligence(0)).toString();
			GameCanvas.itemLabels[GameCanvas.itemCount++] = new StringBuffer()
					.append("").append(TextUtil.getString(338)).toString();
			GameCanvas.itemLabels[GameCanvas.itemCount++] = new StringBuffer()
					.append("+").append(GameState.getMinigameTurnBonus()).toString();
			GameCanvas.itemLabels[GameCanvas.itemCount++] = new StringBuffer()
					.append("").append(TextUtil.getString(339)).toString();
			GameCanvas.itemLabels[GameCanvas.itemCount++] = new StringBuffer()
					.append("+").append(GameState.getIntelligenceBonus()).toString();
			break;
		case 3:
			GameCanvas.itemLabels[GameCanvas.itemCount++] = new StringBuffer()
					.append("").append(TextUtil.getString(340)).toString();
			GameCanvas.itemLabels[GameCanvas.itemCount++] = new StringBuffer()
					.append("+").append(GameState.getStamina(0)).toString();
			GameCanvas.itemLabels[GameCanvas.itemCount++] = new StringBuffer()
					.append("").append(TextUtil.getString(341)).toString();
			GameCanvas.itemLabels[GameCanvas.itemCount++] = new StringBuffer()
					.append("+")
					.append(GameState.getStatTier(GameState
							.getStatWithItems(3))).toString();
			break;
		case 4:
			GameCanvas.itemLabels[GameCanvas.itemCount++] = new StringBuffer()
					.append("").append(TextUtil.getString(343)).toString();
			GameCanvas.itemLabels[GameCanvas.itemCount++] = new StringBuffer()
					.append("+").append(GameState.getMorale(0)).toString();
			GameCanvas.itemLabels[GameCanvas.itemCount++] = new StringBuffer()
					.append("").append(TextUtil.getString(342)).toString();
			GameCanvas.itemLabels[GameCanvas.itemCount++] = new StringBuffer()
					.append("+").append(GameState.getWeaponBonus(0)).toString();
			break;
		default:
			break;
		}
		GameCanvas.itemLabels[GameCanvas.itemCount++] = new StringBuffer()
				.append("").append(TextUtil.getString(269 + category))
				.toString();
		GameCanvas.itemLabels[GameCanvas.itemCount++] = new StringBuffer()
				.append("+")
				.append(GameState.getStartMana(0 + category, 0)).toString();
		GameCanvas.itemLabels[GameCanvas.itemCount++] = new StringBuffer()
				.append("").append(TextUtil.getString(279 + category))
				.toString();
		GameCanvas.itemLabels[GameCanvas.itemCount++] = new StringBuffer()
				.append("+").append(GameState.getGemBonus(category, 0))
				.toString();
		GameCanvas.itemLabels[GameCanvas.itemCount++] = new StringBuffer()
				.append("").append(TextUtil.getString(285 + category))
				.toString();
		GameCanvas.itemLabels[GameCanvas.itemCount++] = new StringBuffer()
				.append(" ").append(GameState.getMaxMana(category, 0))
				.toString();
		GameCanvas.itemIcons = new int[GameCanvas.itemCount];
		for (int i = 0; i < GameCanvas.itemCount; ++i) {
			GameCanvas.itemIcons[i] = 13 + category;
		}
		GameCanvas.layoutItems();
		GameCanvas.setSoftKeys(154, 136);
	}

	static void handleStatDetailInput() {
		for (int i = 0; i < GameCanvas.listCount; ++i) {
			if (GameCanvas.lists[i].handleInput() == -3) {
				return;
			}
		}
		if (GameCanvas.isPressed(8192L, 8192L)) {
			GameCanvas.runCommand(2);
		}
	}

	/**
	 * Shared setup for the status pages: a scrolling two-column list from y 63 down to 31 pixels
	 * above the bottom, with rows 24 apart. listCount is set to 1 so the next layoutItems replaces
	 * the page list.
	 */
	static void setupStatList() {
		GameCanvas.setListArea(
				0,
				63, GameCanvas.screenWidth, GameCanvas.screenHeight
						- 26
						- 5 - 63);
		GameCanvas.listMode = 1;
		GameCanvas.listEnabled = true;
		GameCanvas.scrollViewport = true;
		GameCanvas.listFlags = 16;
		GameCanvas.listTop = 63;
		GameCanvas.listHeight = GameCanvas
				.screenHeight
				- 26
				- 5 - 63;
		GameCanvas.rowSpacing = 24;
		GameCanvas.columnCount = 2;
		GameCanvas.listCount = 1;
	}

	/**
	 * Opens the status screen with five tabs (select codes 92 to 96) and loads image 24.
	 */
	static void openStatusMenu() {
		GameCanvas.setListArea(0, 30,
				GameCanvas.screenWidth, 28);
		GameCanvas.listMode = 3;
		GameCanvas.itemCount = 5;
		GameCanvas.itemLabels = new String[GameCanvas.itemCount];
		GameCanvas.itemSelectCodes = new int[GameCanvas.itemCount];
		GameCanvas.itemLabels[0] = TextUtil.getString(313);
		GameCanvas.itemSelectCodes[0] = 92;
		GameCanvas.itemLabels[1] = TextUtil.getString(314);
		GameCanvas.itemSelectCodes[1] = 93;
		GameCanvas.itemLabels[2] = TextUtil.getString(255);
		GameCanvas.itemSelectCodes[2] = 94;
		GameCanvas.itemLabels[3] = TextUtil.getString(256);
		GameCanvas.itemSelectCodes[3] = 95;
		GameCanvas.itemLabels[4] = TextUtil.getString(257);
		GameCanvas.itemSelectCodes[4] = 96;
		GameCanvas.layoutItems();
		GameCanvas.loadImage(24);
		GameCanvas.setSoftKeys(154, 136);
	}

	static void resetListCount() {
		GameCanvas.listCount = 1;
	}

	/**
	 * Status page with the five stats, values including items. Rows are packed 12 apart and the
	 * list is shortened to leave room for the soft key bar. category restarts at 0 so it matches
	 * the first row.
	 */
	static void openAttributeList() {
		setupStatList();
		GameCanvas.itemCount = 10;
		GameCanvas.colAnchors = new int[2];
		GameCanvas.colAnchors[0] = 6;
		GameCanvas.colAnchors[1] = 10;
		GameCanvas.itemIcons = new int[5];
		GameCanvas.rowSpacing = 12;
		GameCanvas.scrollViewport = false;
		GameCanvas.listEnabled = true;
		GameCanvas.listHeight = GameCanvas.screenHeight
				- 26
				- (TextUtil.lineHeight + 8) - 5 - 5 - 63;
		category = 0;
		GameCanvas.itemLabels = new String[GameCanvas.itemCount];
		for (int i = 0; i < 5; ++i) {
			GameCanvas.itemIcons[i] = 13 + i;
			GameCanvas.itemLabels[2 * i] = TextUtil.getString(162 + i);
			GameCanvas.itemLabels[2 * i + 1] = new StringBuffer().append("")
					.append(GameState.getStatWithItems(0 + i)).append("  ")
					.toString();
		}
		GameCanvas.layoutItems();
	}

	/**
	 * Mana page: five start mana rows with icons 0 to 4, plus an action point row using icon 10,
	 * for 12 label cells.
	 */
	static void openManaList() {
		setupStatList();
		GameCanvas.itemCount = 12;
		GameCanvas.scrollViewport = true;
		GameCanvas.itemIcons = new int[6];
		GameCanvas.itemLabels = new String[GameCanvas.itemCount];
		for (int i = 0; i < 5; ++i) {
			GameCanvas.itemIcons[i] = 0 + i;
			GameCanvas.itemLabels[2 * i] = new StringBuffer()
					.append("").append(TextUtil.getString(269 + i))
					.toString();
			GameCanvas.itemLabels[2 * i + 1] = new StringBuffer().append("")
					.append(GameState.getStartMana(0 + i, 0)).append(" ")
					.toString();
		}
		GameCanvas.itemLabels[10] = TextUtil.getString(274);
		GameCanvas.itemLabels[11] = new StringBuffer()
				.append(GameState.getStartActionPoints()).append(" ").toString();
		GameCanvas.itemIcons[5] = 10;
		GameCanvas.layoutItems();
	}

	/**
	 * Bonus page: five bonus rows plus a final row from text 284 showing getAgilityBonus, with
	 * icon 10.
	 */
	static void openBonusList() {
		setupStatList();
		GameCanvas.itemCount = 12;
		GameCanvas.scrollViewport = true;
		GameCanvas.itemIcons = new int[6];
		GameCanvas.itemLabels = new String[GameCanvas.itemCount];
		for (int i = 0; i < 5; ++i) {
			GameCanvas.itemIcons[i] = 0 + i;
			GameCanvas.itemLabels[2 * i] = TextUtil.getString(279 + i);
			GameCanvas.itemLabels[2 * i + 1] = new StringBuffer().append("")
					.append(GameState.getGemBonus(i, 0)).append("  ")
					.toString();
		}
		GameCanvas.itemLabels[10] = TextUtil.getString(284);
		GameCanvas.itemLabels[11] = new StringBuffer()
				.append(GameState.getAgilityBonus(0)).append(" ").toString();
		GameCanvas.itemIcons[5] = 10;
		GameCanvas.layoutItems();
	}

	/**
	 * Rate page: five rows of getMaxMana values, one per stat.
	 */
	static void openRateList() {
		setupStatList();
		GameCanvas.itemCount = 10;
		GameCanvas.scrollViewport = true;
		GameCanvas.itemIcons = new int[5];
		GameCanvas.itemLabels = new String[GameCanvas.itemCount];
		for (int i = 0; i < 5; ++i) {
			GameCanvas.itemIcons[i] = 0 + i;
			GameCanvas.itemLabels[2 * i] = TextUtil.getString(285 + i);
			GameCanvas.itemLabels[2 * i + 1] = new StringBuffer().append("")
					.append(GameState.getMaxMana(i, 0)).append("  ").toString();
		}
		GameCanvas.layoutItems();
	}

	/**
	 * Shows help text 1227 once per slot, using bit 0x8. On the second tab the cursor row becomes
	 * category, and select opens detail screen 62.
	 */
	static void handleStatusInput() {
		if (GameCanvas.dialogOpen) {
			return;
		}
		if ((GameState.helpShownFlags[GameState.currentSlot] & 0x8) == 0) {
			GameCanvas.showMessage(1227);
			GameCanvas.dialogOpen = true;
			GameState.helpShownFlags[GameState.currentSlot] |= 0x8;
			GameData.openMessage();
		}
		for (int i = 0; i < GameCanvas.listCount; ++i) {
			if (GameCanvas.lists[i].handleInput() == -3) {
				return;
			}
		}
		if (GameCanvas.isPressed(8192L, 8192L)) {
			GameCanvas.runCommand(2);
		}
		if (GameCanvas.lists[0].getSelected() == 1) {
			category = GameCanvas.lists[1].getSelected();
			if (GameCanvas.isPressed(2L, 2L)) {
				GameCanvas.goTo(62);
				GameCanvas.redrawFlags |= 0xFFFFFFFF;
			}
		}
	}

	/**
	 * The first tab draws the hero card only on a redraw: name, class, portrait and five icon rows
	 * 27 pixels apart, with text centred on the 24 pixel icon. Other tabs paint the page list, and
	 * the second tab also draws the soft key bar.
	 */
	static void drawStatus(Graphics graph) {
		GameCanvas.drawBackground(graph, 0, 315);
		TextUtil.setFont(0);
		TextUtil.setColor(0);
		GameCanvas.lists[0].paint(graph, GameCanvas.screenWidth >> 1);
		if (GameCanvas.lists[0].getSelected() == 0) {
			if (GameCanvas.redrawFlags == 0) {
				return;
			}
			int rowY = 58;

			GameCanvas.drawLabelText(graph,
					TextUtil.toChars(GameState.names[GameState.currentSlot]),
					20, 20, 0, rowY, GameCanvas.screenWidth >> 1);
			GameCanvas.drawLabel(graph,
					GameState.classNameIds[GameState.classIds[GameState.currentSlot]],
					GameCanvas.screenWidth >> 1, 20, GameCanvas.screenWidth >> 1,
					rowY, GameCanvas.screenWidth >> 1);
			int y = rowY + (TextUtil.lineHeight + 2);
			GameCanvas.drawPortrait(graph, 20, y);
			int x = GameCanvas.screenWidth >> 1;
			int textX = (GameCanvas.screenWidth >> 1) + 24 - 2;
			GameCanvas.drawIconAt(graph, 18, x, y);
			TextUtil.drawText(
					graph,
					TextUtil.toChars(new StringBuffer()
							.append(" ")
							.append(TextUtil.getString(228))
							.append(": ")
							.append(GameState.levels[GameState.currentSlot])
							.toString()), textX, y
							+ ((24 - TextUtil.lineHeight) >> 1), 20);
			y += 27;
			int currentHp = GameState.getCurrentHp();
			int maxHp = GameState.computeMaxHp();
			// A damaged hero gets icon 82 and the missing amount: max 50 and current 35 reads
			// "50(-15)".
			GameCanvas.drawIconAt(graph, maxHp > currentHp ? 82
					: 2, x, y);
			if (maxHp > currentHp) {
				TextUtil.drawText(
						graph,
						TextUtil.toChars(new StringBuffer()
								.append(" ")
								.append(TextUtil.getString(399))
								.append(": ")
								.append(maxHp)
								.append("(-")
								.append(maxHp - currentHp)
								.append(")").toString()), textX, y
								+ ((24 - TextUtil.lineHeight) >> 1), 20);
			} else {
				TextUtil.drawText(
						graph,
						TextUtil.toChars(new StringBuffer()
								.append(" ")
								.append(TextUtil.getString(399))
								.append(": ")
								.append(maxHp)
								.toString()), textX, y
								+ ((24 - TextUtil.lineHeight) >> 1), 20);
			}
			y += 27;
			GameCanvas.drawIconAt(graph, 1, x, y);
			TextUtil.drawText(
					graph,
					TextUtil.toChars(new StringBuffer()
							.append(" ")
							.append(TextUtil.getString(400))
							.append(": ")
							.append(GameState.totalExp[GameState.currentSlot])
							.toString()), textX, y
							+ ((24 - TextUtil.lineHeight) >> 1), 20);
			y += 27;
			GameCanvas.drawIconAt(graph, 0, x, y);
			TextUtil.drawText(
					graph,
					TextUtil.toChars(new StringBuffer()
							.append(" ")
							.append(TextUtil.getString(230))
							.append(": ")
							.append(GameState.gold[GameState.currentSlot])
							.toString()), textX, y
							+ ((24 - TextUtil.lineHeight) >> 1), 20);
			y += 27;
			GameCanvas.drawIconAt(graph, 40, x, y);
			TextUtil.drawText(
					graph,
					TextUtil.toChars(new StringBuffer()
							.append(" ")
							.append(TextUtil.getString(401))
							.append(": ")
							.append(GameState.getStrengthBonus(0))
							.toString()), textX, y
							+ ((24 - TextUtil.lineHeight) >> 1), 20);
			y += 27;
			GameCanvas.drawIconAt(graph, 41, x, y);
			TextUtil.drawText(
					graph,
					TextUtil.toChars(new StringBuffer()
							.append(" ")
							.append(TextUtil.getString(336))
							.append(": ")
							.append(GameState.getBlockChance(0))
							.toString()), textX, y
							+ ((24 - TextUtil.lineHeight) >> 1), 20);
		} else {
			GameCanvas.lists[1].paint(graph, GameCanvas.screenWidth >> 1);
			if (GameCanvas.lists[0].getSelected() == 1) {
				GameCanvas.drawSoftKeyBar(graph, 0, GameCanvas.screenHeight
						- 26 - (TextUtil.lineHeight + 8) - 5,
						GameCanvas.screenWidth);
			}
		}
	}

	/**
	 * Paints the detail list, then a header with the stat name on the left and text 347 plus the
	 * stat's value on the right half.
	 */
	static void drawStatDetail(Graphics graph) {
		GameCanvas.drawBackground(graph, 0, 397);
		for (int i = 0; i < GameCanvas.listCount; ++i) {
			GameCanvas.lists[i].paint(graph, GameCanvas.screenWidth >> 1);
		}
		TextUtil.setFont(0);
		TextUtil.setColor(0);
		int half = GameCanvas.screenWidth >> 1;
		GameCanvas.drawLabel(graph, 162 + category, 5, 20, 0,
				35,
				GameCanvas.screenWidth >> 1);
		GameCanvas.drawLabelText(
				graph,
				TextUtil.toChars(new StringBuffer()
						.append(TextUtil.getString(347))
						.append(" ")
						.append(GameState.getStatWithItems(0 + category))
						.toString()), (GameCanvas.screenWidth >> 1) + half - 5,
				24, GameCanvas.screenWidth >> 1, 35, half);
	}

	/**
	 * Lists every known quest by its title text 1573 + 42 × quest. The same id is stored in
	 * itemIds so drawJournal can recover the quest. Unknown quests are skipped, so itemCount can
	 * be below the array size.
	 */
	static void openJournalList() {
		GameCanvas.setListArea(
				0,
				63,
				GameCanvas.screenWidth,
				GameCanvas.screenHeight
						- 30
						- 28 - 26 - 15 - TextUtil.lineHeight * 3);
		GameCanvas.listCount = 1;
		GameCanvas.listMode = 1;
		GameCanvas.listFlags = 16;
		GameCanvas.itemIds = new int[GameData.entryCount];
		int index = 0;
		GameCanvas.itemLabels = new String[GameData.entryCount];
		for (int i = 0; i < GameData.entryCount; ++i) {
			if (GameData.questKnown[i]) {
				GameCanvas.itemIds[index] = 1573 + 42 * i;
				GameCanvas.itemLabels[index++] = TextUtil
						.getString(1573 + 42 * i);
			}
		}
		GameCanvas.itemCount = index;
		GameCanvas.layoutItems();
	}

	/**
	 * Lists finished quests by title text 444 + quest, mapping each entry through
	 * GameData.opcodeMap. Does nothing when there are no entries.
	 */
	static void openCompletedQuestList() {
		if (GameData.entryCount == 0) {
			return;
		}
		GameCanvas.setListArea(0, 63,
				GameCanvas.screenWidth, GameCanvas.screenHeight
						- 63 - 26 - 5);
		GameCanvas.listCount = 1;
		GameCanvas.listMode = 1;
		GameCanvas.listFlags = 16;
		GameCanvas.scrollViewport = true;
		int index = 0;
		GameCanvas.itemLabels = new String[GameData.entryCount];
		for (int i = 0; i < GameData.entryCount; ++i) {
			byte quest = GameData.opcodeMap[i];
			if (GameData.questDone[quest]) {
				GameCanvas.itemLabels[index++] = TextUtil.getString(444
						+ quest);
			}
		}
		GameCanvas.itemCount = index;
		GameCanvas.layoutItems();
	}

	/**
	 * Opens the journal with two tabs (texts 239 and 240) and the known quest list.
	 */
	static void openJournalMenu() {
		GameCanvas.setListArea(0, 30,
				GameCanvas.screenWidth, 28);
		GameCanvas.listMode = 3;
		GameCanvas.itemCount = 2;
		GameCanvas.itemSelectCodes = new int[2];
		GameCanvas.itemLabels = new String[GameCanvas.itemCount];
		GameCanvas.itemLabels[0] = TextUtil.getString(239);
		GameCanvas.itemSelectCodes[0] = 97;
		GameCanvas.itemLabels[1] = TextUtil.getString(240);
		GameCanvas.itemSelectCodes[1] = 98;
		GameCanvas.layoutItems();
		openJournalList();
		GameCanvas.setSoftKeys(154, 136);
	}

	/**
	 * Shows help text 1232 once per slot, using bit 0x1000, then handles list input and leaving.
	 */
	static void handleJournalInput() {
		if (GameCanvas.dialogOpen) {
			return;
		}
		if ((GameState.helpShownFlags[GameState.currentSlot] & 0x1000) == 0) {
			GameCanvas.showMessage(1232);
			GameCanvas.dialogOpen = true;
			GameState.helpShownFlags[GameState.currentSlot] |= 0x1000;
			GameData.openMessage();
		}
		for (int i = 0; i < GameCanvas.listCount; ++i) {
			if (GameCanvas.lists[i].handleInput() == -3) {
				return;
			}
		}
		if (GameCanvas.isPressed(8192L, 8192L)) {
			GameCanvas.runCommand(2);
		}
	}

	/**
	 * On the first tab, draws the selected quest's current step text in a panel just below the
	 * list. Quest texts come in blocks of 42, so (id - 1573) / 42 gives the quest index. The step
	 * text is id + 4 + 6 × step: quest 2 at step 1 gives 1657 + 10 = 1667.
	 */
	static void drawJournal(Graphics graph) {
		GameCanvas.drawBackground(graph, 0, 157);
		for (int i = 0; i < GameCanvas.listCount; ++i) {
			GameCanvas.lists[i].paint(graph, GameCanvas.screenWidth >> 1);
		}
		if (GameCanvas.listCount > 1
				&& GameCanvas.lists[0].getSelected() == 0 && GameCanvas.redrawFlags != 0) {
			int index = GameCanvas.lists[1].getSelected();
			int group = (GameCanvas.lists[1].rowValues[index] - 1573) / 42;
			short[] wrap = TextUtil.getTextShorts(GameCanvas.lists[1].rowValues[index]
					+ 4 + 6 * GameData.questSteps[group]);
			PagedList.drawPanel(graph, 2, 0,
					63 + (GameCanvas.screenHeight - 30 - 28 - 26 - 15 - TextUtil.lineHeight * 3) + 5,
					GameCanvas.screenWidth, TextUtil.lineHeight * 3, 0x15100D, 15, true, wrap, 20);
		}
	}

	/**
	 * Lists the learned skills with icon, label and an active flag, and makes the first one the
	 * shown spell. Left soft key: 177 when the first skill is active, 176 while active skills are
	 * fewer than the spell slots, 154 otherwise. itemCount serves as the write index, so it must
	 * be 0 on entry.
	 */
	public static void openSkillList() {
		BattleController.detailShown = false;
		GameCanvas.setListArea(0, 30,
				GameCanvas.screenWidth, GameCanvas.screenHeight
						- 26 - (TextUtil.lineHeight + 8) - 5 - 5 - 30);
		GameCanvas.listFlags = 16;
		GameCanvas.listMode = 4;
		GameCanvas.itemIcons = new int[GameState.skillCount];
		GameCanvas.itemFlags = new byte[GameState.skillCount];
		GameCanvas.itemKinds = new int[GameState.skillCount];
		GameCanvas.itemChecked = new boolean[GameState.skillCount];
		GameCanvas.itemIds = new int[GameState.skillCount];
		GameCanvas.itemConfirmCodes = new int[GameState.skillCount];
		ItemEffects.activeSpell = GameState.learnedSkills[0];
		GameCanvas.itemLabels = new String[GameState.skillCount];
		for (int i = 0; i < GameState.skillCount; ++i) {
			int skill = GameState.learnedSkills[i];
			GameCanvas.itemLabels[GameCanvas.itemCount] = ItemEffects
					.getLabel(skill);
			GameCanvas.itemIcons[GameCanvas.itemCount] = ItemEffects
					.getIconIndex(skill);
			if (GameState.skillActive[i]) {
				GameCanvas.itemFlags[GameCanvas.itemCount] = (byte) 1;
			} else {
				GameCanvas.itemFlags[GameCanvas.itemCount] = (byte) 0;
			}
			GameCanvas.itemIds[GameCanvas.itemCount] = skill;
			GameCanvas.itemKinds[GameCanvas.itemCount] = 1;
			GameCanvas.itemChecked[GameCanvas.itemCount] = false;
			GameCanvas.itemConfirmCodes[GameCanvas.itemCount] = 80;
			++GameCanvas.itemCount;
		}
		GameCanvas.layoutItems();
		GameCanvas
				.setSoftKeys(
						GameState.skillActive[0] ? 177
								: GameState.activeCount < BattleController.SPELL_SLOTS ? 176 : 154, 136);
	}

	/**
	 * Handles the skill list and its detail view. The 8192 mask closes the detail view when open;
	 * otherwise it saves a changed slot and leaves. While detail is shown only the text scrolls.
	 * Select opens detail, and a cursor move changes the shown spell and the keys.
	 */
	public static void handleSkillInput() {
		if (GameCanvas.dialogOpen) {
			return;
		}
		if (GameCanvas.isPressed(8192L, 8192L)) {
			if (BattleController.detailShown) {
				BattleController.detailShown = false;
				GameCanvas
						.setSoftKeys(
								GameState.skillActive[GameCanvas
										.firstListSelection()] ? 177
										: GameState.activeCount < BattleController.SPELL_SLOTS ? 176 : 154,
								136);
				GameCanvas.bannerState = 1;
				GameCanvas.redrawFlags |= 0xFFFFFFFF;
				return;
			}
			if (GameState.isDirty) {
				GameState.isDirty = false;
				GameState.saveSlot(GameState.currentSlot, false);
			}
			GameCanvas.runCommand(2);
		}
		if (BattleController.detailShown) {
			GameCanvas.scrollTextBox();
			return;
		}
		GameCanvas.lists[0].handleInput();
		if (GameCanvas.isPressed(2L, 2L)) {
			BattleController.detailShown = true;
			ItemEffects.hintShown = false;
			GameCanvas.bannerState = 1;
			GameCanvas.redrawFlags |= 1;
			GameCanvas.setSoftKeys(154, 136);
			return;
		}
		if (GameCanvas.lists[0].moved) {
			ItemEffects.activeSpell = GameState.learnedSkills[GameCanvas.lists[0]
					.getSelected()];
			GameCanvas
					.setSoftKeys(
							GameState.skillActive[GameCanvas
									.firstListSelection()] ? 177
									: GameState.activeCount < BattleController.SPELL_SLOTS ? 176 : 154,
							136);
		}
	}

	/**
	 * Draws the panel of the currently shown spell below the header.
	 */
	public static void drawSkillDetail(Graphics graph) {
		GameCanvas.drawBackground(graph, 0, 396);
		TextUtil.setFont(0);
		TextUtil.setColor(0);
		ItemEffects.drawItemPanel(graph, ItemEffects.activeSpell, 0, 0, 35,
				GameCanvas.screenWidth, GameCanvas.screenHeight - 35 - 26
						- 5, 0);
	}

	/**
	 * Shows either the skill list with its soft key bar or, when detail is open, the spell panel.
	 */
	public static void drawSkillList(Graphics graph) {
		if (!BattleController.detailShown) {
			GameCanvas.drawBackground(graph, 0, 183);
			GameCanvas.lists[0].paint(graph, GameCanvas.screenWidth >> 1);
			GameCanvas.drawSoftKeyBar(graph, 0, GameCanvas.screenHeight
					- 26 - (TextUtil.lineHeight + 8) - 5,
					GameCanvas.screenWidth);
		} else {
			drawSkillDetail(graph);
		}
	}

	/**
	 * Opens the save slot screen on slot 0 with three tabs labelled text 394 plus the slot number.
	 * Empty slots, marked -1, confirm with code 50.
	 */
	static void openSlotMenu() {
		GameState.currentSlot = 0;
		GameCanvas.setListArea(0, 33,
				GameCanvas.screenWidth, 28);
		GameCanvas.listMode = 2;
		GameCanvas.itemCount = 3;
		GameCanvas.itemSelectCodes = new int[3];
		GameCanvas.itemConfirmCodes = new int[3];
		GameCanvas.itemLabels = new String[GameCanvas.itemCount];
		for (int i = 0; i < 3; ++i) {
			GameCanvas.itemLabels[i] = new StringBuffer()
					.append(TextUtil.getString(394)).append(i + 1).toString();
			GameCanvas.itemSelectCodes[i] = 110;
			if (GameState.saveSlotIds[i] == -1) {
				GameCanvas.itemConfirmCodes[i] = 50;
			} else {
				GameCanvas.itemConfirmCodes[i] = 0;
			}
		}
		GameCanvas.layoutItems();
		openSlotActions();
	}

	/**
	 * For an occupied slot, adds a two-button action list below the slot card, whose height is 71
	 * + lineHeight + 10 from y 66. Empty slots keep a single list.
	 */
	static void openSlotActions() {
		GameCanvas.listCount = 1;
		if (GameState.saveSlotIds[GameState.currentSlot] != -1) {
			GameCanvas
					.setListArea(
							0,
							66 + (71 + TextUtil.lineHeight + 10),
							GameCanvas.screenWidth,
							GameCanvas.screenHeight
									- 26
									- (66 + (71 + TextUtil.lineHeight + 10)) - 5);
			GameCanvas.listMode = 0;
			GameCanvas.itemCount = 2;
			GameCanvas.itemLabels = new String[GameCanvas.itemCount];
			GameCanvas.itemLabels[0] = TextUtil.getString(153);
			GameCanvas.itemLabels[1] = TextUtil.getString(246);
			GameCanvas.itemConfirmCodes = new int[2];
			GameCanvas.itemConfirmCodes[0] = 55;
			GameCanvas.itemConfirmCodes[1] = 49;
			GameCanvas.layoutItems();
		}
		// The left soft key is 135 when the action list exists, 247 otherwise.
		GameCanvas.setSoftKeys(GameCanvas.listCount > 1 ? 135 : 247, 136);
	}

	/**
	 * The 8192 mask leaves and 4096 starts code 50 on an empty slot. A direction press or hold
	 * runs command 110.
	 */
	static void handleSlotInput() {
		for (int i = 0; i < GameCanvas.listCount; ++i) {
			if (GameCanvas.lists[i].handleInput() == -3) {
				return;
			}
		}
		if (GameCanvas.isPressed(8192L, 8192L)) {
			GameCanvas.runCommand(2);
		} else if (GameCanvas.isPressed(4096L, 4096L)) {
			if (GameState.saveSlotIds[GameState.currentSlot] == -1) {
				GameCanvas.runCommand(50);
			}
		}
		if (GameCanvas.isPressed(32784L, 32772L)
				|| GameCanvas.isHeld(32784L, 32772L)) {
			GameCanvas.runCommand(110);
		} else if (GameCanvas.isPressed(65600L, 65792L)
				|| GameCanvas.isHeld(65600L, 65792L)) {
			GameCanvas.runCommand(110);
		}
	}

	/**
	 * For an occupied slot, draws on a redraw a card with portrait and name on the left and three
	 * icon rows on the right: level, gold, HP. The action list is painted after the card. The
	 * first row is at 69 + lineHeight - 7, so y 78 with 16 pixel lines.
	 */
	static void drawSlot(Graphics graph) {
		graph.setClip(0, 0, GameCanvas.screenWidth,
				GameCanvas.screenHeight);
		GameCanvas.drawBackground(graph, 0, 262);
		TextUtil.setFont(0);
		TextUtil.setColor(0);
		GameCanvas.lists[0].paint(graph, GameCanvas.screenWidth >> 1);
		if (GameState.saveSlotIds[GameState.currentSlot] != -1) {
			int x = 0;
			int cy = 0;
			if (GameCanvas.redrawFlags != 0) {
				PagedList.drawPanel(graph, 1, 5, 66,
						GameCanvas.screenWidth - 10,
						71 + TextUtil.lineHeight + 10, 0, 15, false, null, 0);
				GameCanvas.drawPortrait(
						graph,
						(GameCanvas.screenWidth >> 1) - 50 - 10,
						69 + TextUtil.lineHeight);
				TextUtil.drawText(
						graph,
						TextUtil.toChars(new StringBuffer().append("")
								.append(GameState.names[GameState.currentSlot])
								.toString()), (GameCanvas.screenWidth >> 1)
								- 50 - 10 + 25, 66 + 3, 17);
				cy = 69
						+ TextUtil.lineHeight + 71 - 6 - 72;
				x = (GameCanvas.screenWidth >> 1) + 10;
				GameCanvas.drawIconAt(graph, 18, x, cy);
				TextUtil.drawText(
						graph,
						TextUtil.toChars(new StringBuffer()
								.append("")
								.append(GameState.levels[GameState.currentSlot])
								.toString()), x + 24 + 2, cy
								+ ((24 - TextUtil.lineHeight) >> 1), 20);
				cy += 27;
				x = (GameCanvas.screenWidth >> 1) + 10;
				GameCanvas.drawIconAt(graph, 0, x, cy);
				TextUtil.drawText(
						graph,
						TextUtil.toChars(new StringBuffer().append("")
								.append(GameState.gold[GameState.currentSlot])
								.toString()), x + 24 + 2, cy
								+ ((24 - TextUtil.lineHeight) >> 1), 20);
				cy += 27;
				x = (GameCanvas.screenWidth >> 1) + 10;
				int currentHp = GameState.currentHp[GameState.currentSlot];
				int baseMax = GameState.baseMaxHp[GameState.currentSlot];
				GameCanvas.drawIconAt(graph, baseMax > currentHp ? 82 : 2, x, cy);
				if (baseMax > currentHp) {
					TextUtil.drawText(
							graph,
							TextUtil.toChars(new StringBuffer().append("")
									.append(baseMax).append("(-")
									.append(baseMax - currentHp).append(")")
									.toString()), x + 24 + 2, cy
									+ ((24 - TextUtil.lineHeight) >> 1), 20);
				} else {
					TextUtil.drawText(
							graph,
							TextUtil.toChars(new StringBuffer().append("")
									.append(baseMax).toString()), x + 24 + 2,
							cy + ((24 - TextUtil.lineHeight) >> 1), 20);
				}
			}
			GameCanvas.lists[1].paint(graph, GameCanvas.centerX);
		}
	}

	/**
	 * Offers the heal keys 129/130 only when HP is missing and the missing amount is below the
	 * hero's gold; otherwise 154/438. At full HP the keys stay as they were.
	 */
	static void updateHealKeys() {
		int currentHp = GameState.currentHp[GameState.currentSlot];
		int missing = GameState.baseMaxHp[GameState.currentSlot] - currentHp;
		if (missing > 0) {
			if (missing < GameState.gold[GameState.currentSlot]) {
				GameCanvas.setSoftKeys(129, 130);
			} else {
				GameCanvas.setSoftKeys(154, 438);
			}
		}
	}

	/**
	 * Heals only under the same strict test as updateHealKeys; an equal amount of gold is not
	 * enough.
	 */
	static void handleHealInput() {
		if (GameCanvas.isPressed(4096L, 4096L) && GameState.baseMaxHp[GameState.currentSlot]
				- GameState.currentHp[GameState.currentSlot] < GameState.gold[GameState.currentSlot]) {
			GameState.healForGold();
			GameCanvas.refreshMenus();
		}
		if (GameCanvas.isPressed(8192L, 8192L)) {
			GameCanvas.runCommand(2);
		}
	}

	/**
	 * Shows text 500 when the missing HP is more than the hero's gold, text 499 otherwise. The
	 * missing amount is shown below the text.
	 */
	static void drawHeal(Graphics graph) {
		GameCanvas.drawBackground(graph, 0, 321);
		int textId = 499;
		int currentHp = GameState.currentHp[GameState.currentSlot];
		int baseMax = GameState.baseMaxHp[GameState.currentSlot];
		if (baseMax - currentHp > GameState.gold[GameState.currentSlot]) {
			textId = 500;
		}
		int lines = TextUtil.countLines(textId, GameCanvas.screenWidth - 10);
		TextUtil.drawWrapped(graph, textId, 5, 80, GameCanvas.screenWidth - 10,
				lines * TextUtil.lineHeight, 0, 17);
		TextUtil.drawText(
				graph,
				TextUtil.toChars(new StringBuffer()
						.append(TextUtil.getString(501)).append(" ")
						.append(baseMax - currentHp).toString()),
				GameCanvas.screenWidth >> 1, 80 + lines * TextUtil.lineHeight + 5, 17);
	}

	/**
	 * Builds two rows: a game choice and a difficulty choice. Game labels come from texts 304 to
	 * 309 with 306 skipped, so game 3 sits in row 2. The difficulty list starts disabled, and both
	 * lists get a 90 pixel item width.
	 */
	static void openQuickPlay() {
		GameCanvas.titleId = 46;
		GameCanvas.setListArea(
				0,
				126 + TextUtil.lineHeight + 2,
				GameCanvas.screenWidth, 28);
		GameCanvas.listMode = 2;
		GameCanvas.itemCount = 5;
		GameCanvas.itemLabels = new String[GameCanvas.itemCount];
		for (int i = 0; i < 6; ++i) {
			// Skipping index 2 shifts the later labels down one: 307, 308 and 309 land in rows 2,
			// 3 and 4.
			if (i == 2) {
				continue;
			}
			if (i > 2) {
				GameCanvas.itemLabels[i - 1] = TextUtil.getString(304 + i);
				continue;
			}
			GameCanvas.itemLabels[i] = TextUtil.getString(304 + i);
		}
		GameCanvas.itemSelectCodes = new int[GameCanvas.itemCount];
		for (int i = 0; i < GameCanvas.itemCount; ++i) {
			GameCanvas.itemSelectCodes[i] = 111;
		}
		GameCanvas.layoutItems();
		// The same skip is reversed when restoring the saved game: index 4 selects row 3.
		GameCanvas.lists[GameCanvas.listCount - 1].selectRow(minigameIndex > 2 ? minigameIndex - 1 : minigameIndex);
		GameCanvas.setListArea(
				0,
				126 + TextUtil.lineHeight + 2
						+ 28
						+ 10
						+ TextUtil.lineHeight + 2,
				GameCanvas.screenWidth, 28);
		GameCanvas.listEnabled = false;
		GameCanvas.listMode = 2;
		GameCanvas.itemCount = 5;
		GameCanvas.itemLabels = new String[GameCanvas.itemCount];
		GameCanvas.itemLabels[0] = TextUtil.getString(302);
		GameCanvas.itemLabels[1] = TextUtil.getString(298);
		GameCanvas.itemLabels[2] = TextUtil.getString(303);
		GameCanvas.itemLabels[3] = TextUtil.getString(299);
		GameCanvas.itemLabels[4] = TextUtil.getString(300);
		GameCanvas.itemSelectCodes = new int[GameCanvas.itemCount];
		for (int i = 0; i < GameCanvas.itemCount; ++i) {
			GameCanvas.itemSelectCodes[i] = 91;
		}
		GameCanvas.layoutItems();
		GameCanvas.lists[GameCanvas.listCount - 1]
				.selectRow(difficulty - 1);
		for (int i = 0; i < GameCanvas.listCount; ++i) {
			GameCanvas.lists[i].setItemWidth(90);
		}
		GameCanvas.setSoftKeys(293, 136);
	}

	/**
	 * The second game row has no difficulty choice, so focus cannot move there. Confirm runs
	 * command 56 plus the game index, adding 1 from row 2 on to match the skipped entry: row 2
	 * runs 59.
	 */
	static void handleQuickPlayInput() {
		for (int i = 0; i < GameCanvas.listCount; ++i) {
			if (GameCanvas.lists[i].handleInput() == -3) {
				return;
			}
		}
		if (GameCanvas.lists[0].getSelected() != 1) {
			if (GameCanvas.isPressed(262400L, 262160L)) {
				GameCanvas.moveCursor(true);
			} else if (GameCanvas.isPressed(131076L, 131136L)) {
				GameCanvas.moveCursor(false);
			}
		}
		if (GameCanvas.isPressed(8192L, 8192L)) {
			GameCanvas.runCommand(2);
		}
		if (GameCanvas.isPressed(20512L, 20512L)) {
			if (GameCanvas.lists[0].getSelected() >= 2) {
				GameCanvas.runCommand(56
						+ GameCanvas.lists[0].getSelected() + 1);
			} else {
				GameCanvas.runCommand(56
						+ GameCanvas.lists[0].getSelected());
			}
		}
	}

	/**
	 * Draws the picked game's picture, frame 90 plus the game index with the same skip, centred
	 * below y 48 on a redraw. The difficulty label and list are left out for game row 1.
	 */
	static void drawQuickPlay(Graphics graph) {
		GameCanvas.drawBackground(graph, 10, 210);
		if (GameCanvas.redrawFlags != 0) {
			int frame = 90 + GameCanvas.lists[0].getSelected();
			if (GameCanvas.lists[0].getSelected() >= 2) {
				++frame;
			}
			int frameHeight = GameCanvas.sprites[24].frameHeight(frame);
			GameCanvas.sprites[24].drawFrame(graph, frame,
					GameCanvas.screenWidth >> 1, 48 + (frameHeight >> 1), 0);
			PagedList.drawPanel(graph, 1, 5, 38,
					GameCanvas.screenWidth - 10, 83, 0, 15, false, null, 0);
		}
		TextUtil.setFont(0);
		TextUtil.setColor(0);
		GameCanvas.drawLabel(
				graph,
				325,
				(GameCanvas.screenWidth >> 1) - 78 + 78,
				1,
				(GameCanvas.screenWidth >> 1) - 78,
				126 + TextUtil.lineHeight + 2
						- TextUtil.lineHeight - 2, 156);
		if (GameCanvas.lists[0].getSelected() != 1) {
			GameCanvas.drawLabel(
					graph,
					297,
					(GameCanvas.screenWidth >> 1) - 78 + 78,
					1,
					(GameCanvas.screenWidth >> 1) - 78,
					126 + TextUtil.lineHeight + 2
							+ 28
							+ 10
							+ TextUtil.lineHeight + 2
							- TextUtil.lineHeight - 2,
					156);
		}
		for (int i = 0; i < GameCanvas.listCount; ++i) {
			if (GameCanvas.lists[0].getSelected() == 1 && i > 0) {
				continue;
			}
			GameCanvas.lists[i].paint(graph, GameCanvas.centerX);
		}
	}

	/**
	 * Draws the lists, then the current game's name (text 304 + minigameIndex) in a panel below
	 * the header.
	 */
	static void drawMinigameHelp(Graphics graph) {
		GameCanvas.drawBackground(graph, 0, 398);
		for (int i = 0; i < GameCanvas.listCount; ++i) {
			GameCanvas.lists[i].paint(graph, GameCanvas.centerX);
		}
		TextUtil.setFont(0);
		TextUtil.setColor(0);
		PagedList.drawPanel(graph, 2, 0, 35,
				GameCanvas.screenWidth, (TextUtil.lineHeight + 10), 0x664B4B, 12, true,
				TextUtil.getTextShorts(304 + minigameIndex), 3);
	}

	/**
	 * Places the credits list below a 50 pixel header and one line of text.
	 */
	static void layoutCredits() {
		GameCanvas.setListArea(0, 50 + TextUtil.lineHeight,
				GameCanvas.screenWidth, GameCanvas.screenHeight
						- 26 - (50 + TextUtil.lineHeight));
	}

	static void handleCreditsInput() {
		for (int i = 0; i < GameCanvas.listCount; ++i) {
			if (GameCanvas.lists[i].handleInput() == -3) {
				return;
			}
		}
	}

	/**
	 * Forces a full redraw every frame, then draws header text 310 and the credits lists.
	 */
	static void drawCredits(Graphics graph) {
		GameCanvas.bannerState = 1;
		GameCanvas.redrawFlags = -1;
		GameCanvas.drawBackground(graph, 0, 316);
		TextUtil.setFont(0);
		TextUtil.setColor(0);
		GameCanvas.drawTextStrip(graph, 0, 50,
				GameCanvas.screenWidth, 310);
		for (int i = 0; i < GameCanvas.listCount; ++i) {
			GameCanvas.lists[i].paint(graph, GameCanvas.screenWidth >> 1);
		}
	}

	/**
	 * Builds two centred choice rows: sound on or off (starting on 0 when sound is on) and a
	 * three-step music setting starting at musicVolume. Both lists share labelWidth, which grows
	 * to the widest music label.
	 */
	static void openSoundMenu() {
		GameCanvas.setListArea(
				0,
				(GameCanvas.screenHeight >> 1)
						- 30 - 30,
				GameCanvas.screenWidth, 30);
		GameCanvas.listMode = 2;
		GameCanvas.initialSelection = GameCanvas.soundOn ? 0 : 1;
		GameCanvas.itemCount = 2;
		GameCanvas.itemLabels = new String[GameCanvas.itemCount];
		GameCanvas.itemSelectCodes = new int[GameCanvas.itemCount];
		GameCanvas.itemLabels[0] = TextUtil.getString(147);
		GameCanvas.itemSelectCodes[0] = 74;
		GameCanvas.itemLabels[1] = TextUtil.getString(148);
		GameCanvas.itemSelectCodes[1] = 74;
		GameCanvas.layoutItems();
		GameCanvas.setListArea(
				0,
				(GameCanvas.screenHeight >> 1)
						- 30 - 30 + 30 + 30,
				GameCanvas.screenWidth, 30);
		GameCanvas.listEnabled = false;
		GameCanvas.listMode = 2;
		GameCanvas.itemCount = 3;
		GameCanvas.itemLabels = new String[GameCanvas.itemCount];
		GameCanvas.initialSelection = GameCanvas.musicVolume;
		GameCanvas.itemLabels[0] = TextUtil.getString(148);
		GameCanvas.itemLabels[1] = TextUtil.getString(250);
		GameCanvas.itemLabels[2] = TextUtil.getString(251);
		for (int i = 0; i < GameCanvas.itemCount; ++i) {
			if (labelWidth < TextUtil.stringWidth(GameCanvas.itemLabels[i])) {
				labelWidth = TextUtil.stringWidth(GameCanvas.itemLabels[i]);
			}
		}
		GameCanvas.itemSelectCodes = new int[GameCanvas.itemCount];
		for (int i = 0; i < GameCanvas.itemCount; ++i) {
			GameCanvas.itemSelectCodes[i] = 82;
		}
		GameCanvas.layoutItems();
		for (int i = 0; i < GameCanvas.listCount; ++i) {
			GameCanvas.lists[i].setItemWidth(labelWidth);
		}
		GameCanvas.setSoftKeys(154, 136);
	}

	/**
	 * Moves focus between the two rows with the direction masks; leaving saves the global settings
	 * first.
	 */
	static void handleSoundInput() {
		for (int i = 0; i < GameCanvas.listCount; ++i) {
			if (GameCanvas.lists[i].handleInput() == -3) {
				return;
			}
		}
		if (GameCanvas.isPressed(262400L, 262160L)) {
			GameCanvas.moveCursor(true);
		} else if (GameCanvas.isPressed(131076L, 131136L)) {
			GameCanvas.moveCursor(false);
		}
		if (GameCanvas.isPressed(8192L, 8192L)) {
			GameState.saveGlobalState();
			GameCanvas.runCommand(2);
		}
	}

	/**
	 * Draws headers 379 and 138 above the two rows in a box as wide as the labels plus two arrow
	 * frames and 12 pixels.
	 */
	static void drawSoundMenu(Graphics graph) {
		GameCanvas.drawBackground(graph, 0, 132);
		int y = (GameCanvas.screenHeight >> 1) - 30 - 30
				- TextUtil.lineHeight - 2;
		TextUtil.setFont(0);
		TextUtil.setColor(0);
		int boxW = (labelWidth + (GameCanvas.sprites[16].frameWidth(24) << 1)) + 12;
		int boxX = (GameCanvas.screenWidth >> 1) - (boxW >> 1);
		if ((((GameCanvas.screenHeight >> 1) - 30 - 30)) - (TextUtil.lineHeight + 2) 
				== ((GameCanvas.screenHeight >> 1) - 30 - 30)
				+ ((30 - TextUtil.lineHeight) >> 1)) {
			boxX = (GameCanvas.screenWidth >> 1) - 93;
		}
		GameCanvas.drawHeaderText(graph, 379, boxX, y, boxW);
		GameCanvas.drawHeaderText(graph, 138, boxX, y + TextUtil.lineHeight
				+ 2 + 30 + (30 - TextUtil.lineHeight - 2),
				boxW);
		for (int i = 0; i < GameCanvas.listCount; ++i) {
			GameCanvas.lists[i].paint(graph, GameCanvas.screenWidth >> 1);
		}
	}

	/**
	 * Adds the kind in column 0 of a table row to the offered monsters.
	 */
	static void addMonsterFromRow(int row) {
		monsterKeys[monsterKeyCount++] = monsterTable[row][0];
	}

	/**
	 * Adds a kind directly, used for the fixed first-battle pair.
	 */
	static void addMonsterKey(int key) {
		monsterKeys[monsterKeyCount++] = (byte) key;
	}

	/**
	 * Starts loading mode with a reset load counter and font 1 in use.
	 */
	static void beginLoading() {
		GameCanvas.resetLoad();
		TextUtil.setFont(0);
		TextUtil.setColor(0);
		TextUtil.useFont(1);
		GameCanvas.setLoading(true);
	}

	/**
	 * Runs one loading step per call, chosen by the value of GameCanvas.loadStep before its
	 * increment, then advances the loading animation. Step 1 loads the monster table, steps 2 and
	 * 3 preload texts, and step 4 builds the offered monster list. Step 5 loads image 196 and
	 * moves to screen 49; counts past 5 match no case.
	 */
	static void runLoadStep() {
		switch (GameCanvas.loadStep++) {
		case 1: {
			monsterTable = GameState.loadByteMatrix(14);
			monsterKeys = new byte[monsterTable.length];
			break;
		}
		case 2: {
			TextUtil.preload(32769);
			TextUtil.preload(32770);
			TextUtil.preload(32771);
			TextUtil.preload(32772);
			TextUtil.preload(32773);
			break;
		}
		case 3: {
			TextUtil.preload(6);
			TextUtil.preload(7);
			TextUtil.preload(8);
			TextUtil.preload(9);
			TextUtil.preload(10);
			TextUtil.preload(11);
			TextUtil.preload(12);
			TextUtil.preload(13);
			break;
		}
		case 4: {
			// A slot whose saved story row is 0 is offered kinds 8 and 5 only.
			if (GameState.savedStoryRow[GameState.currentSlot] == 0) {
				addMonsterKey(8);
				addMonsterKey(5);
			} else {
				for (int row = 0; row < monsterTable.length; ++row) {
					byte kind = monsterTable[row][0];
					// Rows with column 1 above -1 are offered once the story row reaches a set
					// value for their kind; other such rows are never offered.
					if (monsterTable[row][1] > -1) {
						if (kind == 35 && GameData.currentRow >= 69) {
							addMonsterFromRow(row);
							continue;
						}
						if (kind == 15 && GameData.currentRow >= 44) {
							addMonsterFromRow(row);
							continue;
						}
						if (kind == 51 && GameData.currentRow >= 286) {
							addMonsterFromRow(row);
							continue;
						}
						if (kind == 52 && GameData.currentRow >= 287) {
							addMonsterFromRow(row);
							continue;
						}
						if (kind == 65 && GameData.currentRow >= 285) {
							addMonsterFromRow(row);
							continue;
						}
						if (kind == 44 && GameData.currentRow >= 118) {
							addMonsterFromRow(row);
							continue;
						}
						continue;
					}
					// level window per kind: first row is the minimum, second the maximum
					int[][] levelRanges = {
							{ 0, 0, 0, 0, 0, 1, 9, 10, 1, 4, 5, 3, 6,
							0, 8, 0, 0, 0, 5, 6, 5, 7, 12, 10, 11, 9, 16, 13,
							14, 15, 8, 11, 10, 15, 10, 0, 11, 15, 15, 12, 30,
							30, 0, 23, 0, 32, 35, 31, 30, 14, 25, 0, 0, 36,
							34, 20, 20, 32, 28, 27, 18, 24, 15, 26, 20, 0, 17,
							0, 27, 16, 0, 0 },
							{ 0, 0, 0, 0, 0, 15, 29, 30, 20, 14, 15,
							13, 26, 0, 35, 0, 0, 0, 25, 31, 30, 40, 50, 20,
							21, 19, 50, 33, 34, 45, 18, 31, 40, 40, 30, 0, 21,
							40, 45, 32, 50, 50, 0, 50, 0, 42, 50, 41, 40, 34,
							35, 0, 0, 46, 44, 40, 35, 50, 48, 47, 38, 34, 40,
							46, 40, 0, 37, 0, 47, 36, 0, 0 } };
					// Example: kind 9 has the window 4 to 14, so a level 10 hero gets that row and
					// a level 15 hero does not.
					if (levelRanges[0][kind] <= GameState.levels[GameState.currentSlot]
							&& levelRanges[1][kind] >= GameState.levels[GameState.currentSlot]) {
						addMonsterFromRow(row);
					}
					levelRanges = null;
				}
			}
			break;
		}
		case 5: {
			GameCanvas.loadImage(196);
			GameCanvas.goTo(49);
		}
		}
		if (GameData.loadingAnimation != null)
			GameData.loadingAnimation.advance();
	}

	/**
	 * Frees the portrait sprite of each offered monster, then asks the VM to collect.
	 */
	static void releaseSprites() {
		for (int i = 0; i < monsterKeyCount; ++i) {
			byte key = monsterKeys[i];
			GameCanvas.sprites[GameData.monsterPortraits[key]] = null;
		}
		System.gc();
	}

	/**
	 * Drops the monster list and table, text group 1, image 196 and the battle stats, then asks
	 * the VM to collect.
	 */
	static void unload() {
		releaseSprites();
		monsterKeys = null;
		monsterKeyCount = 0;
		monsterTable = null;
		TextUtil.freeTexts(1);
		GameCanvas.sprites[196] = null;
		GameData.clearStats();
		System.gc();
	}

	/**
	 * Clears the offered monster count so load step 4 starts a fresh list, clears canvas state and
	 * cached texts, and pushes screen 66.
	 */
	static void resetForLoad() {
		monsterKeyCount = 0;
		GameCanvas.clearState();
		TextUtil.clearCache();
		GameCanvas.pushScreen(66);
	}

	/**
	 * Writes the label for every index from start up to end, with select code 90 and confirm code
	 * 16; each label stays at its own index.
	 */
	static void fillLabels(int start, int end, int[] textIds) {
		for (int i = start; i < end; ++i) {
			GameCanvas.itemLabels[i] = TextUtil.getString(textIds[i]);
			GameCanvas.itemSelectCodes[i] = 90;
			GameCanvas.itemConfirmCodes[i] = 16;
		}
	}

	/**
	 * Starts loading and builds the monster pick row from the offered kinds, names from text 1312
	 * onward. The start row is random from 0 to count - 1. With no offered monsters the modulo
	 * divides by zero and Java throws ArithmeticException. The two fillLabels calls together cover
	 * every index once.
	 */
	static void openMonsterPick() {
		maxLabelWidth = 0;
		GameCanvas.titleId = 49;
		beginLoading();
		GameCanvas.setListArea((GameCanvas.screenWidth >> 1)
				- (GameCanvas.screenWidth >> 1), GameCanvas.screenHeight
				- 26 - 5 - 28, GameCanvas.screenWidth, 28);
		GameCanvas.listMode = 2;
		GameCanvas.itemCount = monsterKeyCount;
		GameCanvas.itemSelectCodes = new int[GameCanvas.itemCount];
		GameCanvas.itemConfirmCodes = new int[GameCanvas.itemCount];
		int start = 0
				+ (GameCanvas.random.nextInt() & 0x7FFFFFFF)
				% (GameCanvas.itemCount - 1 - 0 + 1);
		int[] labelIds = new int[GameCanvas.itemCount];
		GameCanvas.itemLabels = new String[GameCanvas.itemCount];
		TextUtil.setFont(0);
		TextUtil.setColor(0);
		for (int i = 0; i < GameCanvas.itemCount; ++i) {
			labelIds[i] = 1312 + monsterKeys[i];
			if (maxLabelWidth < TextUtil.getStringWidth(labelIds[i])) {
				maxLabelWidth = TextUtil.getStringWidth(labelIds[i]);
			}
		}
		fillLabels(start, GameCanvas.itemCount, labelIds);
		fillLabels(0, start, labelIds);
		GameCanvas.layoutItems();
		// monsterId is read from the list before it is moved to the random start row.
		BattleController.monsterId = monsterKeys[GameCanvas.lists[GameCanvas.listCount - 1]
				.getSelected()];
		pendingPick = start;
		GameCanvas.lists[GameCanvas.listCount - 1].selectRow(pendingPick);
		// Every entry gets the widest name plus 10 pixels, so the row does not change width while
		// scrolling.
		GameCanvas.lists[GameCanvas.listCount - 1]
				.setItemWidth(maxLabelWidth + 10);
		layoutMonsterInfo();
		GameCanvas.setSoftKeys(211, 212);
	}

	/**
	 * Unloads the battle level first, then the pick screen's data.
	 */
	static void unloadAll() {
		BattleController.unloadLevel();
		unload();
	}

	/**
	 * Scrolls the description and passes input to the list. The 8192 mask unloads everything,
	 * resets the load step and leaves.
	 */
	static void handleMonsterPickInput() {
		if (GameCanvas.scrollTextBox()) {
			GameCanvas.redrawFlags |= 0xFFFFFFFF;
		}
		for (int i = 0; i < GameCanvas.listCount; ++i) {
			if (GameCanvas.lists[i].handleInput() == -3) {
				return;
			}
		}
		if (GameCanvas.isPressed(8192L, 8192L)) {
			unloadAll();
			GameCanvas.loadStep = 0;
			GameCanvas.setLoading(false);
			GameCanvas.runCommand(2);
		}
	}

	/**
	 * The box starts at y 111, just below the 71 pixel portrait panel at y 35 plus 5 pixels, and
	 * ends above the pick row.
	 */
	static void layoutMonsterInfo() {
		int y = 111;
		int h = GameCanvas.screenHeight - 26 - 5 - 28 - y;
		GameCanvas.openTextBox(0, y, GameCanvas.screenWidth, h,
				1240 + BattleController.monsterId, 1);
	}

	/**
	 * Draws the portrait panel on a redraw, then the description box and the pick row.
	 */
	static void drawMonsterPick(Graphics graph) {
		GameCanvas.drawBackground(graph, 10, 296);
		if (GameCanvas.redrawFlags != 0) {
			PagedList.drawPanel(graph, 2, (GameCanvas.screenWidth >> 1)
					- 25 - 3, 35, 56, 71, 0x9A8677, 15,
					true, null, 0);
			GameCanvas.sprites[GameData.monsterPortraits[BattleController.monsterId]]
					.drawFrame(graph, 0, (GameCanvas.screenWidth >> 1)
							- 25, 38, 0);
		}
		GameCanvas.drawTextBox(graph);
		for (int i = 0; i < GameCanvas.listCount; ++i) {
			GameCanvas.lists[i].paint(graph, GameCanvas.screenWidth >> 1);
		}
	}
}
