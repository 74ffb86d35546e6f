/*
 * Drives GameCanvas's static key and list state directly: key events followed by frame(), staged
 * list fields followed by layoutItems(), and goTo and back for navigation. The canvas is built
 * with null arguments once the emulator runs. All tests share these statics, so the list tests
 * reset listCount and the list area before they stage anything.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameCanvasTest {
	static GameCanvas canvas;

	@BeforeClass
	public static void boot() throws Exception {
		Emulator.start();
		canvas = new GameCanvas(null, null);
	}

	@Test
	public void keyPressSetsItsBitForOneFrame() {
		// Each key is released before frame() runs, yet its bit still shows on that frame, so the
		// press is latched and not read from the held keys. The bit is gone by the next frame. The
		// same mask is passed as both arguments.
		int[] codes = { -6, -1, '5' };
		long[] masks = { 4096L, 131076L, 16416L };
		for (int i = 0; i < codes.length; i++) {
			canvas.keyPressed(codes[i]);
			canvas.keyReleased(codes[i]);
			canvas.frame();
			assertTrue(GameCanvas.isPressed(masks[i], masks[i]));
			canvas.frame();
			assertFalse(GameCanvas.isPressed(masks[i], masks[i]));
		}
	}

	@Test
	public void layoutItemsMakesAListOfTheStagedFieldsAndResetsThem() {
		GameCanvas.listCount = 0;
		GameCanvas.setListArea(0, 30, 240, 200);
		GameCanvas.listMode = 1;
		GameCanvas.columnCount = 2;
		GameCanvas.itemCount = 4;
		// With two columns, the four labels make two rows of two cells, and label index 2 ("b")
		// lands at rowData[2]; the two confirm codes give one per row.
		GameCanvas.itemLabels = new String[] { "a", "1", "b", "2" };
		GameCanvas.itemConfirmCodes = new int[] { 91, 91 };
		GameCanvas.initialSelection = 1;
		GameCanvas.layoutItems();
		PagedList list = GameCanvas.lists[0];
		assertEquals(1, GameCanvas.listCount);
		assertEquals(2, list.rowCount);
		assertEquals(2, list.colCount);
		assertEquals("b", TextUtil.toText(list.rowData[2]));
		assertEquals(91, list.confirmCodes[1]);
		assertEquals(1, list.getSelected());
		// After layout the staged fields are back at itemCount 0, columnCount 1 and null labels,
		// so the next list starts from nothing.
		assertEquals(0, GameCanvas.itemCount);
		assertEquals(1, GameCanvas.columnCount);
		assertNull(GameCanvas.itemLabels);
	}

	@Test
	public void fireOnARowRunsItsConfirmCode() {
		GameCanvas.listCount = 0;
		GameCanvas.setListArea(0, 30, 240, 200);
		GameCanvas.listMode = 1;
		GameCanvas.itemCount = 3;
		GameCanvas.itemLabels = new String[] { "a", "b", "c" };
		GameCanvas.itemConfirmCodes = new int[] { 91, 91, 91 };
		GameCanvas.initialSelection = 2;
		GameCanvas.layoutItems();
		canvas.keyPressed(-5);
		canvas.keyReleased(-5);
		// Copying the latched keys into keysPressed, without calling frame(), lets handleInput see
		// the fire key.
		GameCanvas.keysPressed = GameCanvas.keysLatched;
		// Confirm code 91 on selected row 2 sets difficulty to 3, and handleInput returns -3.
		assertEquals(-3, GameCanvas.lists[0].handleInput());
		assertEquals(3, ItemMenuScreen.difficulty);
		GameCanvas.itemLabels = new String[0];
		GameCanvas.itemConfirmCodes = new int[0];
		// listCount was not reset, so this empty layout becomes lists[1], and handleInput on it
		// returns 0.
		GameCanvas.layoutItems();
		assertEquals(0, GameCanvas.lists[1].handleInput());
	}

	/* two lists on one screen, the second laid out after the first with marks of its own */
	@Test
	public void twoListsKeepTheirOwnMarksAndEachTakesTheKeys() {
		GameCanvas.listCount = 0;
		GameCanvas.setListArea(0, 30, 240, 200);
		GameCanvas.itemCount = 3;
		GameCanvas.itemLabels = new String[] { "a", "b", "c" };
		GameCanvas.itemFlags = new byte[] { 1, 0, 1 };
		GameCanvas.layoutItems();
		GameCanvas.itemCount = 3;
		GameCanvas.itemLabels = new String[] { "d", "e", "f" };
		GameCanvas.itemFlags = new byte[] { 0, 2, 0 };
		GameCanvas.itemConfirmCodes = new int[] { 91, 91, 91 };
		GameCanvas.initialSelection = 1;
		GameCanvas.layoutItems();
		// The first list keeps its own mark for row 0 after the second list is laid out with other
		// flags.
		assertEquals(1, GameCanvas.lists[0].rowMarks[0]);
		ItemMenuScreen.difficulty = 0;
		canvas.keyPressed(-5);
		canvas.keyReleased(-5);
		GameCanvas.keysPressed = GameCanvas.keysLatched;
		// pollLists hands the fire key to the lists; it lands on the second one, whose selected
		// row 1 sets difficulty to 2.
		ItemMenuScreen.pollLists();
		assertEquals(2, ItemMenuScreen.difficulty);
	}

	@Test
	public void goToClearsTheListsAndOpensItsScreen() {
		GameCanvas.goTo(GameCanvas.SCREEN_HUB);
		GameCanvas.goTo(46);
		GameCanvas.goTo(73);
		GameCanvas.goTo(46);
		// After hub, 46, 73 and 46 again, a single back lands on the hub and not on 73.
		GameCanvas.back();
		assertEquals(GameCanvas.SCREEN_HUB, GameCanvas.gameState);
		GameCanvas.listCount = 3;
		GameCanvas.goTo(GameCanvas.SCREEN_PAUSE);
		assertEquals(GameCanvas.SCREEN_PAUSE, GameCanvas.gameState);
		// goTo drops the three stale lists, and the pause screen builds one list whose first row
		// confirms CMD_RESUME.
		assertEquals(1, GameCanvas.listCount);
		assertEquals(GameCanvas.CMD_RESUME, GameCanvas.lists[0].confirmCodes[0]);
	}
}
