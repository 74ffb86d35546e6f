/*
 * Plays the minigame board types 1 to 6 through canvas.frame(). start() queues a board with
 * setNextBoard, passes help screen 73 with CMD_START, and runs frames until mode 4. Each test then
 * writes the grid and the counters directly: arrange leaves no run but one planted shape, and a
 * single swap completes it. swap runs frames while screen 70 is showing, keeps the end mode 14 or
 * 15, and asserts that screen 46 is back. hitPoints[0], turnsTaken or curStats are set so that
 * this one match decides the game.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/* Each minigame started as the quick-play menu starts it, one move made through the board's own update, to its end */
public class MinigameTest {
	static GameCanvas canvas;

	@BeforeClass
	public static void boot() throws Exception {
		Emulator.start();
		canvas = new GameCanvas(null, null);
		GameCanvas.startGame();
		GameState.currentSlot = 0;
		GameState.resetSlot(0);
		GameState.helpShownFlags[0] = -1;
	}

	/* commands 56-61: the help screen 73, Start, the loader 75, then the board waits for the player's move */
	static void start(int type) {
		GameCanvas.campaignMode = false;
		BattleController.setNextBoard(type, 1);
		canvas.frame();
		assertEquals(73, GameCanvas.gameState);
		GameCanvas.runCommand(GameCanvas.CMD_START);
		// Up to 300 frames, since the loader screen 75 runs over several of them.
		for (int i = 0; i < 300 && BattleController.mode != 4; i++)
			canvas.frame();
		assertEquals(type, BattleController.boardType);
		assertEquals(4, BattleController.mode);
	}

	/* a board of the three gems b that holds no run, but for the gem m at (x, y), (x + 1, y) and (x + 2, y + 1) */
	static void arrange(int[] b, int m, int x, int y) {
		for (int i = 0; i < BattleController.rows; i++)
			for (int j = 0; j < BattleController.cols; j++)
				if (BattleController.grid[i][j] != 18)
					BattleController.grid[i][j] = b[(i + 2 * j) % 3];
		// Swapping (x + 2, y + 1) with (x + 2, y) brings the third m into line with the two at (x,
		// y) and (x + 1, y).
		BattleController.grid[x][y] = BattleController.grid[x + 1][y] = BattleController.grid[x + 2][y + 1] = m;
	}

	/* the player swaps (x + 2, y + 1) down, the board runs to its end: 14 won, 15 lost, and the quick-play menu is back */
	static int move(int x, int y) {
		return swap(x + 2, y + 1, x + 2, y);
	}

	static int swap(int fromX, int fromY, int toX, int toY) {
		BattleController.selectedColumn = fromX;
		BattleController.selectedRow = fromY;
		BattleController.cursorColumn = toX;
		BattleController.cursorRow = toY;
		int end = 0;
		// At most 500 frames; the last mode of 14 or 15 seen on the board is kept, and the loop
		// ends when the screen leaves 70.
		for (int i = 0; i < 500 && GameCanvas.gameState == 70; i++) {
			canvas.frame();
			if (BattleController.mode == 14 || BattleController.mode == 15)
				end = BattleController.mode;
		}
		assertEquals(46, GameCanvas.gameState);
		return end;
	}

	@Test
	public void bashIsWonWhenFistsBreakTheDoorAndLostWhenTheTurnsRunOut() {
		start(1);
		BattleController.hitPoints[0] = 3;
		arrange(new int[] { 0, 1, 2 }, 7, 2, 4);
		assertEquals(14, move(2, 4));
		start(1);
		// With turnsTaken already at turnLimit, the match of gem 3 ends the board as lost (15).
		BattleController.turnsTaken = BattleController.turnLimit;
		arrange(new int[] { 0, 1, 2 }, 3, 2, 4);
		assertEquals(15, move(2, 4));
	}

	@Test
	public void treasureIsWonWhenTheLastColumnIsClosed() {
		start(2);
		// turnsTaken is set to twice the column count before the winning match of gem 22.
		BattleController.turnsTaken = 2 * BattleController.cols;
		arrange(new int[] { 19, 20, 21 }, 22, 2, 4);
		assertEquals(14, move(2, 4));
	}

	@Test
	public void disarmIsWonWhenTheCountersAreEmptyAndLostOnTheLastTrap() {
		start(3);
		// All five counters of curStats[0] are 0 except index 3, which is 3, and a match of gem 28
		// wins. In the second game a match of gem 30 with hitPoints[0] at 1 loses.
		for (int i = 0; i < 5; i++)
			BattleController.curStats[0][i] = i == 3 ? 3 : 0;
		arrange(new int[] { 24, 26, 27 }, 28, 2, 4);
		assertEquals(14, move(2, 4));
		start(3);
		BattleController.hitPoints[0] = 1;
		arrange(new int[] { 24, 26, 27 }, 30, 2, 4);
		assertEquals(15, move(2, 4));
	}

	@Test
	public void lockpickIsWonWhenTheLastKeyIsInItsLockAndLostWhenTheTurnsRunOut() {
		start(4);
		int key = BattleController.targetGems[0];
		int[] b = new int[3];
		// b takes the first three codes from 31 up that are neither the key nor 35; if the key is
		// 32, b is {31, 33, 34}.
		for (int g = 31, n = 0; n < 3; g++)
			if (g != key && g != 35)
				b[n++] = g;
		BattleController.targetGems[1] = -BattleController.targetGems[1];
		BattleController.hitPoints[0] = 1;
		arrange(b, 35, 2, 5);
		// The key is placed at slotColumn(0), slotRow(0, 2), and targetGems[1] is negated
		// beforehand.
		BattleController.grid[BattleController.slotColumn(0)][BattleController.slotRow(0, 2)] = key;
		assertEquals(14, move(2, 5));
		start(4);
		BattleController.turnsTaken = BattleController.turnLimit;
		arrange(new int[] { 31, 32, 33 }, 35, 2, 5);
		assertEquals(15, move(2, 5));
	}

	@Test
	public void buildIsWonWhenAVerticalMatchFillsTheLastOpenCellAndLostWhenTheTurnsRunOut() {
		start(5);
		BattleController.hitPoints[0] = 1;
		arrange(new int[] { 24, 25, 26 }, 27, 5, 3);
		// Gem 28 at (3, 0), (3, 1) and (4, 2): swapping (4, 2) into (3, 2) lines up three along
		// the second index at column 3.
		BattleController.grid[3][0] = BattleController.grid[3][1] = BattleController.grid[4][2] = 28;
		assertEquals(14, swap(4, 2, 3, 2));
		start(5);
		BattleController.turnsTaken = BattleController.turnLimit;
		arrange(new int[] { 24, 25, 26 }, 27, 2, 3);
		assertEquals(15, move(2, 3));
	}

	@Test
	public void searchIsWonWhenEnoughCellsAreMatchedAndLostWhenTheTurnsRunOut() {
		start(6);
		BattleController.hitPoints[0] = 3;
		arrange(new int[] { 0, 1, 2 }, 3, 2, 4);
		assertEquals(14, move(2, 4));
		start(6);
		BattleController.turnsTaken = BattleController.turnLimit;
		arrange(new int[] { 0, 1, 2 }, 3, 2, 4);
		assertEquals(15, move(2, 4));
	}
}
