/*
 * Sets up a battle against monster 8 on one emulator and canvas, booted once and shared by every
 * test. Each test calls start() to begin the battle again, then writes gems straight into
 * BattleController.grid and runs canvas frames until the game reaches the state it checks. All
 * state is static (BattleController, GameCanvas, GameState), so each test first resets it through
 * start() and then overrides only the fields it needs, such as block chance, HP, mana or ammo.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/* A quick battle set up as command 16 sets it up (initLevel, the loader 75, initRound), driven through the board's own update */
public class BattleTest {
	static GameCanvas canvas;

	@BeforeClass
	public static void boot() throws Exception {
		Emulator.start();
		canvas = new GameCanvas(null, null);
		GameCanvas.startGame();
		GameState.currentSlot = 0;
		GameState.resetSlot(0);
		// Seeding once at boot fixes the random sequence from here on, so the same test order
		// gives the same rolls.
		GameCanvas.random.setSeed(2);
	}

	/* the battle against monster 8 runs, past its intro, until the hero's turn waits for a move */
	static void start() {
		GameCanvas.campaignMode = false;
		BattleController.initLevel(8, 0);
		canvas.frame();
		// Capped at 600 frames. While the game is in state 27 it waits for a key, so key -5 is
		// pressed instead of running a frame.
		for (int i = 0; i < 600 && (GameCanvas.gameState != 70 || BattleController.mode != 4 || BattleController.currentSide != 0); i++)
			if (GameCanvas.gameState == 27)
				press(-5);
			else
				canvas.frame();
		assertEquals(70, GameCanvas.gameState);
		assertEquals(4, BattleController.mode);
		assertEquals(0, BattleController.currentSide);
	}

	/* red, green and blue in no run */
	static void fill() {
		for (int i = 0; i < BattleController.rows; i++)
			for (int j = 0; j < BattleController.cols; j++)
				BattleController.grid[i][j] = (i + 2 * j) % 3;
	}

	/* no run, but for the gem m at (x, y), (x + 1, y) and (x + 2, y + 1) */
	static void arrange(int m, int x, int y) {
		fill();
		// For arrange(9, 2, 4) the cells (2,4), (3,4) and (4,5) hold 9. Swapping (4,5) with (4,4)
		// completes (2,4), (3,4), (4,4).
		BattleController.grid[x][y] = BattleController.grid[x + 1][y] = BattleController.grid[x + 2][y + 1] = m;
	}

	/* the hero moves (x + 2, y + 1) down; the board runs until the turn has passed or the battle is over */
	static void move(int x, int y) {
		BattleController.selectedColumn = x + 2;
		BattleController.selectedRow = y + 1;
		BattleController.cursorColumn = x + 2;
		BattleController.cursorRow = y;
		// Stops after 300 frames, or as soon as state 70 ends or the side to move changes.
		for (int i = 0; i < 300 && GameCanvas.gameState == 70 && BattleController.currentSide == 0; i++)
			canvas.frame();
	}

	static void press(int key) {
		canvas.keyPressed(key);
		canvas.keyReleased(key);
		canvas.frame();
	}

	@Test
	public void threeSkullsTakeTheirCountAndTheHerosSkullBonusFromTheMonster() {
		start();
		BattleController.baseBlockChance[1] = 0;
		int hp = BattleController.hitPoints[1];
		arrange(9, 2, 4);
		move(2, 4);
		assertEquals(1, BattleController.currentSide);
		// Three skulls remove 3 HP, plus the hero's skull damage, with the monster's block chance
		// set to zero.
		assertEquals(hp - 3 - BattleController.getSkullDamage(0), BattleController.hitPoints[1]);
	}

	@Test
	public void aSpellWithoutItsManaIsRefusedFromTheBattleMenu() {
		start();
		int spell = BattleController.spellSlots[0][0];
		press(-6);
		canvas.frame();
		assertEquals(10, BattleController.mode);
		PagedList actions = GameCanvas.lists[1];
		int row = 0;
		while (actions.rowValues[row] != spell)
			row++;
		actions.selectRow(row);
		// All five mana pools are emptied, so choosing the spell must leave the menu in mode 10.
		// Refilling them to their maximums then lets mode 12 follow.
		for (int i = 0; i < 5; i++)
			BattleController.curStats[0][i] = 0;
		press(-5);
		canvas.frame();
		assertEquals(10, BattleController.mode);
		for (int i = 0; i < 5; i++)
			BattleController.curStats[0][i] = BattleController.maxStats[0][i];
		press(-5);
		canvas.frame();
		assertEquals(12, BattleController.mode);
	}

	/* the hero's weapon from the battle menu hits for its card's figure; a battle stays perfect until the
	   hero loses HP (to the monster's skulls, the one match on the board) */
	@Test
	public void aWeaponHitsForItsCardAndAHitOnTheHeroIsNoPerfectBattle() {
		GameState.addItem(0);
		// Item 0 is equipped only while start() builds the battle, then removed from the slot.
		GameState.equipSlots[3] = 0;
		start();
		GameState.equipSlots[3] = -1;
		BattleController.baseBlockChance[0] = BattleController.baseBlockChance[1] = 0;
		int hp = BattleController.hitPoints[1];
		BattleController.ammo[0] = 9;
		arrange(9, 2, 4);
		press(-6);
		canvas.frame();
		press(-5);
		for (int i = 0; i < 300 && BattleController.currentSide == 0; i++)
			canvas.frame();
		int hit = GameState.getItemDamage(0, 0);
		// A critical hit doubles the card's damage.
		assertEquals(hp - (BattleController.criticalHit ? 2 * hit : hit), BattleController.hitPoints[1]);
		// The perfect-battle flag must still match whether the hero is at full HP.
		assertEquals(BattleController.hitPoints[0] == BattleController.maxHitPoints[0], GameCanvas.perfectBattle);
		for (int i = 0; i < 600 && BattleController.hitPoints[0] == BattleController.maxHitPoints[0]; i++)
			canvas.frame();
		assertFalse(GameCanvas.perfectBattle);
	}

	/* kinds 41 to 45 are the potions of the five mana colours: 43 fills colour 3 */
	@Test
	public void aManaPotionFillsItsOwnColour() {
		start();
		// Colour 2 is zeroed as well, to show that the potion fills colour 3 alone.
		BattleController.curStats[0][2] = BattleController.curStats[0][3] = 0;
		TileMap.useItem(43);
		assertEquals(0, BattleController.curStats[0][2]);
		assertEquals(TileMap.getSpecialAmount(43), BattleController.curStats[0][3]);
	}

	@Test
	public void aBattleWonGivesItsExperienceAndGoldAndALineOfEightItsAchievement() {
		start();
		int exp = GameState.totalExp[0];
		int gold = GameState.gold[0];
		BattleController.hitPoints[1] = 1;
		arrange(9, 2, 4);
		// Sets every cell of column index 4 to 9 except (4,4). The move puts a 9 there, completing
		// the full line.
		for (int i = 0; i < BattleController.rows; i++)
			if (i != 4)
				BattleController.grid[i][4] = 9;
		move(2, 4);
		assertEquals(GameCanvas.SCREEN_RESULTS, GameCanvas.gameState);
		assertEquals(1, GameCanvas.resultFlags & 1);
		assertEquals(1, GameCanvas.lastAchievement);
		assertEquals(32, GameCanvas.resultFlags & 32);
		// Experience is the monster's maximum HP times GameData.weight, over 10.
		assertEquals(BattleController.maxHitPoints[1] * GameData.weight / 10, BattleController.experienceReward);
		assertEquals(exp + BattleController.experienceReward, GameState.totalExp[0]);
		assertTrue(BattleController.goldReward > 0);
		assertEquals(gold + BattleController.goldReward, GameState.gold[0]);
	}

	/* state 5 has made the monster's swap */
	@Test
	public void theMonstersTurnSwapsTwoNeighboursIntoAMatch() {
		start();
		arrange(4, 2, 4);
		move(2, 4);
		for (int i = 0; i < 300 && BattleController.mode != 5; i++)
			canvas.frame();
		assertEquals(1, BattleController.currentSide);
		int fromX = BattleController.selectedColumn, fromY = BattleController.selectedRow;
		int toX = BattleController.cursorColumn, toY = BattleController.cursorRow;
		// A Manhattan distance of 1 means the two swapped cells are neighbours.
		assertEquals(1, Math.abs(fromX - toX) + Math.abs(fromY - toY));
		assertFalse(BattleController.isStable());
	}

	@Test
	public void theScanFindsARowOfThreeAndAColumnOfFour() {
		start();
		fill();
		for (int i = 0; i < 3; i++)
			BattleController.grid[1 + i][2] = 3;
		for (int j = 0; j < 4; j++)
			BattleController.grid[6][1 + j] = 4;
		BattleController.findAllMatches();
		assertEquals(2, BattleController.pendingCount);
		int[][] found = BattleController.actions;
		// The order of the two entries is not asserted, so the entry starting with gem 4 is
		// located first.
		int column = found[0][0] == 4 ? 0 : 1;
		assertArrayEquals(new int[] { 4, 4, 1, 6, 1, -4 }, found[column]);
		assertArrayEquals(new int[] { 3, 3, 1, 1, 2, 3 }, found[1 - column]);
	}

	@Test
	public void gravityAndRefillLeaveNoHole() {
		start();
		fill();
		for (int j = 0; j < 3; j++)
			BattleController.grid[5][j] = 3;
		// Saves the five cells above the run of three at (5,0)-(5,2), which gravity must drop by
		// three places.
		int[] above = new int[5];
		for (int j = 0; j < 5; j++)
			above[j] = BattleController.grid[5][3 + j];
		BattleController.findAllMatches();
		BattleController.updateActions();
		assertEquals(-1, BattleController.grid[5][0]);
		BattleController.applyGravity();
		for (int j = 0; j < 5; j++)
			assertEquals(above[j], BattleController.grid[5][j]);
		for (int i = 0; i < BattleController.rows; i++)
			for (int j = 0; j < BattleController.cols; j++)
				assertTrue(BattleController.grid[i][j] != -1);
	}
}
