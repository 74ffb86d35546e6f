/*
 * Plays the camp screens through press(), which sends a key press and its release and then runs
 * one frame, the same path that device keys take. boot starts the game, loads the quests and
 * allocates the flags once. Before each test, hero() resets slot 0, gives it 1000 gold, sets the
 * hint flags so that no help dialog opens, and goes back to the hub. The asserts then read the
 * statics of GameState, GameCanvas, ItemMenuScreen and TileMap.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/* The hero's jobs from the camp, played with the keys as GameCanvas runs them */
public class HeroTest {
	/**
	 * Key codes as keyPressed receives them; INFO is the character key '1'.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, OK = -6, BACK = -7, INFO = '1';
	static GameCanvas canvas;

	@BeforeClass
	public static void boot() throws Exception {
		Emulator.start();
		canvas = new GameCanvas(null, null);
		GameCanvas.startGame();
		GameData.loadQuests();
		GameData.allocateFlags();
	}

	/* an Assassin of level 1 with 1000 gold in slot 1, in the camp, who has seen the first-visit hints */
	@Before
	public void hero() {
		GameState.currentSlot = 0;
		GameState.resetSlot(0);
		GameState.gold[0] = 1000;
		GameState.helpShownFlags[0] = -1;
		GameCanvas.saveReady = true;
		GameCanvas.goTo(GameCanvas.SCREEN_HUB);
	}

	static void press(int keyCode) {
		canvas.keyPressed(keyCode);
		canvas.keyReleased(keyCode);
		// The release comes before the frame, so the frame sees the press only through the latch.
		canvas.frame();
	}

	@Test
	public void aStoryStepWonMovesTheStoryOnAndItsRewardIsTaken() {
		GameData.currentRow = 0;
		GameCanvas.campaignMode = true;
		// With campaignMode on, result flag 1 is a story step won: prepareSave moves currentRow
		// from 0 to 1, stores it in slot 0's savedStoryRow, and opens the reward screen.
		GameCanvas.resultFlags = 1;
		GameCanvas.prepareSave();
		assertEquals(1, GameData.currentRow);
		assertEquals(1, GameState.savedStoryRow[0]);
		assertEquals(GameCanvas.SCREEN_REWARD, GameCanvas.gameState);
		press(DOWN);
		press(FIRE);
		assertEquals(GameCanvas.SCREEN_STASH, GameCanvas.gameState);
		// The second reward row opens the stash with item 54 pending, and a fire puts it at pack
		// index 0.
		assertEquals(54, ItemMenuScreen.pendingId);
		press(FIRE);
		assertEquals(1, GameState.inventoryCount);
		assertEquals(54, GameState.inventory[0]);
		press(BACK);
		assertEquals(GameCanvas.SCREEN_HUB, GameCanvas.gameState);
	}

	@Test
	public void theJournalListsTheQuestsReachedAndThoseDone() {
		GameData.currentRow = 3;
		GameCanvas.runCommand(GameCanvas.CMD_JOURNAL);
		// With currentRow 3 the first tab lists 4 quests and the tab to its right lists 3. Row 2's
		// text is string 444 + opcodeMap[2].
		assertEquals(4, GameCanvas.lists[1].rowCount);
		press(RIGHT);
		assertEquals(3, GameCanvas.lists[1].rowCount);
		assertEquals(TextUtil.getString(444 + GameData.opcodeMap[2]), TextUtil.toText(GameCanvas.lists[1].rowData[2]));
	}

	/* the first visit's help, closed, leaves the screen's own soft keys */
	@Test
	public void theStatusTabsLeadToAnAttributesDetail() {
		// Hint flag 0 lets the first-visit help open; OK is pressed until no dialog is left, and
		// then the right soft key is 136.
		GameState.helpShownFlags[0] = 0;
		GameCanvas.runCommand(GameCanvas.CMD_STATUS);
		canvas.frame();
		while (GameCanvas.dialogOpen)
			press(OK);
		assertEquals(136, GameCanvas.rightSoftKey);
		press(RIGHT);
		// RIGHT shows a tab with ten rows. DOWN and then INFO open detail screen 62 with category
		// 1.
		assertEquals(10, GameCanvas.lists[1].rowData.length);
		press(DOWN);
		press(INFO);
		assertEquals(62, GameCanvas.gameState);
		assertEquals(1, ItemMenuScreen.category);
	}

	@Test
	public void equippingMovesTheItemIntoItsSlotAndItsInfoOpens() {
		// Item 54 sits at pack index 0 and item 55 at pack index 1. RIGHT picks the tab and DOWN
		// the second row. Fire stores pack index 1 in equipSlots[1], a second fire takes it off
		// (-1), and INFO shows item 55 on screen 59.
		GameState.addItem(54);
		GameState.addItem(55);
		GameCanvas.runCommand(GameCanvas.CMD_EQUIP);
		press(RIGHT);
		press(DOWN);
		press(FIRE);
		assertEquals(1, GameState.equipSlots[1]);
		press(FIRE);
		assertEquals(-1, GameState.equipSlots[1]);
		press(INFO);
		assertEquals(59, GameCanvas.gameState);
		assertEquals(55, TileMap.shownItem);
	}

	/* a one-handed weapon goes into the hand whose tab it is equipped from; an off-hand item equipped beside a
	   two-handed weapon frees both its hands */
	@Test
	public void aOneHandedWeaponGoesIntoTheHandOfItsTabAndAnOffHandItemFreesATwoHander() {
		GameState.addItem(0);
		GameState.addItem(7);
		GameState.addItem(33);
		GameCanvas.runCommand(GameCanvas.CMD_EQUIP);
		press(RIGHT);
		press(RIGHT);
		press(RIGHT);
		// Three RIGHTs reach the tab of equipSlots[3]. Firing on pack index 0 fills slot 3 and
		// leaves slot 2 empty.
		press(FIRE);
		assertEquals(-1, GameState.equipSlots[2]);
		assertEquals(0, GameState.equipSlots[3]);
		// Both hand slots are then given pack index 1, and firing on the third row (pack index 2)
		// fills slot 3 and clears slot 2.
		GameState.equipSlots[2] = GameState.equipSlots[3] = 1;
		press(DOWN);
		press(DOWN);
		press(FIRE);
		assertEquals(-1, GameState.equipSlots[2]);
		assertEquals(2, GameState.equipSlots[3]);
	}

	@Test
	public void theSpellBookKeepsAtMostFiveActiveSpells() {
		// Skills 1 to 5 are learned, and five DOWNs reach the row of skill 5. Fire leaves
		// activeCount at 5 and skill 5 off. Turning skill 4 off first lets skill 5 on, and the
		// count stays 5.
		for (int s = 1; s < 6; s++)
			GameState.addLearnedSkill(s);
		GameCanvas.runCommand(GameCanvas.CMD_SPELLS);
		for (int i = 0; i < 5; i++)
			press(DOWN);
		press(FIRE);
		assertEquals(5, GameState.activeCount);
		assertFalse(GameState.skillActive[5]);
		press(UP);
		press(FIRE);
		press(DOWN);
		press(FIRE);
		assertFalse(GameState.skillActive[4]);
		assertTrue(GameState.skillActive[5]);
		assertEquals(5, GameState.activeCount);
	}

	@Test
	public void buyingTakesThePriceAndPutsTheItemInThePackAndSellingPays() {
		ItemMenuScreen.shopRow = 0;
		GameCanvas.runCommand(GameCanvas.CMD_SHOPS);
		press(FIRE);
		assertEquals(39, GameCanvas.gameState);
		// The second stock row's item and the stock count are read before buying, so the asserts
		// can price the item with computeValue and expect one fewer in stock. RIGHT then moves to
		// the selling tab, where fire sells pack index 0 for computeRefund.
		int code = TileMap.stock[0][1];
		int stock = TileMap.stockCounts[0];
		press(DOWN);
		press(FIRE);
		assertEquals(1000 - TileMap.computeValue(code), GameState.gold[0]);
		assertEquals(code, GameState.inventory[0]);
		assertEquals(stock - 1, TileMap.stockCounts[0]);
		press(RIGHT);
		press(FIRE);
		assertEquals(0, GameState.inventoryCount);
		assertEquals(1000 - TileMap.computeValue(code) + TileMap.computeRefund(code), GameState.gold[0]);
	}

	@Test
	public void nothingIsBoughtWithoutTheGoldOrIntoAFullPack() {
		ItemMenuScreen.shopRow = 0;
		TileMap.openStockList(0);
		int code = TileMap.stock[0][0];
		// Gold one below the price of the first stock row: runCommand(46) buys nothing. Then, with
		// 24 items in the pack and 1000 gold, it takes no gold and leaves the stock row as it was.
		GameState.gold[0] = TileMap.computeValue(code) - 1;
		GameCanvas.runCommand(46);
		assertEquals(0, GameState.inventoryCount);
		GameState.gold[0] = 1000;
		for (int i = 0; i < 24; i++)
			GameState.addItem(38);
		GameCanvas.runCommand(46);
		assertEquals(24, GameState.inventoryCount);
		assertEquals(1000, GameState.gold[0]);
		assertEquals(code, TileMap.stock[0][0]);
	}

	/* kind 54 takes 2 of material 3 and 5 of material 8 and 700 gold to a variant 1 (Fine) */
	@Test
	public void theForgeTakesTheMaterialsAndGoldAndRaisesTheVariant() {
		GameState.addItem(54);
		GameState.materials[3] = 2;
		GameState.materials[8] = 5;
		GameState.gold[0] = 700;
		GameCanvas.runCommand(GameCanvas.CMD_FORGE);
		// The first fire picks the item and opens the forge screen. The second fire forges it into
		// code 1054, kind 54 with variant 1 in the thousands, and leaves screen 55. Two more fires
		// change nothing, since materials and gold are now 0.
		press(FIRE);
		assertEquals(GameCanvas.SCREEN_FORGE, GameCanvas.gameState);
		press(FIRE);
		assertEquals(1054, GameState.inventory[0]);
		assertEquals(0, GameState.materials[3] + GameState.materials[8] + GameState.gold[0]);
		assertEquals(55, GameCanvas.gameState);
		press(FIRE);
		press(FIRE);
		assertEquals(1054, GameState.inventory[0]);
	}

	@Test
	public void theHealerCuresAnInjuryForItsPriceOnlyWithTheGold() {
		int full = GameState.baseMaxHp[0];
		GameState.currentHp[0] = full - 5;
		// 3 gold is too little and OK leaves the HP as it is. With 100 gold, OK restores the 5
		// missing points and costs 5 gold here (100 to 95).
		GameState.gold[0] = 3;
		GameCanvas.runCommand(GameCanvas.CMD_HEAL);
		press(OK);
		assertEquals(full - 5, GameState.currentHp[0]);
		GameState.gold[0] = 100;
		press(OK);
		assertEquals(full, GameState.currentHp[0]);
		assertEquals(95, GameState.gold[0]);
	}

	/* a level up (to 4, where the Assassin learns spell 1) gives a stat point, then shows the level and the spell */
	@Test
	public void aLevelUpGivesAStatPointThenShowsTheNewSpell() {
		GameState.levels[0] = 3;
		// totalExp is set to the threshold in expNeeded[3], so addExperience(1) crosses into level
		// 4 and returns true; that gives result flag 4, and HP is refilled to computeMaxHp.
		GameState.totalExp[0] = GameState.expNeeded[3];
		GameCanvas.campaignMode = false;
		GameCanvas.resultFlags = GameState.addExperience(1) ? 4 : 0;
		assertEquals(GameState.computeMaxHp(), GameState.getCurrentHp());
		GameCanvas.prepareSave();
		assertEquals(GameCanvas.SCREEN_STATPOINT, GameCanvas.gameState);
		press(DOWN);
		// INFO on a stat row opens detail screen 58; after BACK, DOWN and fire spend the point on
		// baseStats[1], and baseMaxHp is recomputed.
		press(INFO);
		assertEquals(58, GameCanvas.gameState);
		press(BACK);
		press(DOWN);
		press(FIRE);
		assertEquals(GameState.startingStats[0][1] + 1, GameState.baseStats[1]);
		assertEquals(GameState.computeMaxHp(), GameState.baseMaxHp[0]);
		assertEquals(GameCanvas.SCREEN_LEVELUP, GameCanvas.gameState);
		press(FIRE);
		// Past the level screen comes spell screen 57 with pendingSkill 1, and then the hub.
		assertEquals(57, GameCanvas.gameState);
		assertEquals(1, GameState.pendingSkill);
		press(FIRE);
		assertEquals(GameCanvas.SCREEN_HUB, GameCanvas.gameState);
	}

	@Test
	public void theSoundOptionsAreKeptInTheGlobalRecord() {
		GameCanvas.soundOn = true;
		GameCanvas.musicVolume = 2;
		GameCanvas.runCommand(GameCanvas.CMD_OPTIONS);
		// RIGHT, DOWN and LEFT turn the sound off and lower the music volume from 2 to 1; BACK
		// stores them in the global record.
		press(RIGHT);
		press(DOWN);
		press(LEFT);
		press(BACK);
		// The statics are set back to on and 2 before loading, so the loaded values can only come
		// from the saved record.
		GameCanvas.soundOn = true;
		GameCanvas.musicVolume = 2;
		GameState.loadGlobalState();
		assertFalse(GameCanvas.soundOn);
		assertEquals(1, GameCanvas.musicVolume);
		assertEquals(GameCanvas.SCREEN_HUB, GameCanvas.gameState);
	}

	@Test
	public void theCreditsOpenFromTheMainMenuAndGoBack() {
		GameCanvas.goTo(GameCanvas.SCREEN_MAIN);
		press(DOWN);
		press(DOWN);
		press(FIRE);
		assertEquals(GameCanvas.SCREEN_CREDITS, GameCanvas.gameState);
		press(BACK);
		assertEquals(GameCanvas.SCREEN_MAIN, GameCanvas.gameState);
	}

	/* statistics: all heroes and the hero's class; an achievement is saved as it is unlocked */
	@Test
	public void goldAndExperienceAreCountedAndAnAchievementIsKept() {
		// Row 0, column 1 counts gold and row 1, column 0 counts experience. They are read first,
		// so the asserts expect them to rise by 25 and 10.
		int gold = GameCanvas.statistics[0][1];
		int xp = GameCanvas.statistics[1][0];
		GameState.addGold(25);
		GameState.addExperience(10);
		assertEquals(gold + 25, GameCanvas.statistics[0][1]);
		assertEquals(xp + 10, GameCanvas.statistics[1][0]);
		GameCanvas.unlockAchievement(5);
		// Clearing the flag and the gold count in memory and then loading brings both back, so
		// unlockAchievement had already saved the record.
		GameCanvas.achievements[5] = false;
		GameCanvas.statistics[0][1] = 0;
		GameState.loadGlobalState();
		assertTrue(GameCanvas.hasAchievement(5));
		assertEquals(gold + 25, GameCanvas.statistics[0][1]);
	}
}
