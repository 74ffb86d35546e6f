import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/* The save slots and the global record, in MicroEmulator's record store */
public class SaveTest {

	@BeforeClass
	public static void boot() throws Exception {
		HeroTest.boot();
	}


	/* job: an empty slot starts a new hero of the class and gender chosen (the class page shows its values, and
	   to the right its growth rates), the story loader saves it, and it is read back from its slot */
	@Test
	public void aNewHeroIsSavedAndReadBackFromItsSlot() {
		// -1 marks slot 2 as empty, so choosing it opens hero creation.
		GameState.setSlotValue((byte) 2, -1);
		GameCanvas.goTo(GameCanvas.SCREEN_SLOTS);
		HeroTest.press(HeroTest.RIGHT);
		HeroTest.press(HeroTest.RIGHT);
		HeroTest.press(HeroTest.OK);
		assertEquals(2, GameState.currentSlot);
		assertEquals(GameCanvas.SCREEN_CREATE, GameCanvas.gameState);
		HeroTest.press(HeroTest.DOWN);
		HeroTest.press(HeroTest.RIGHT);
		HeroTest.press(HeroTest.FIRE);
		assertEquals(GameCanvas.SCREEN_CLASS, GameCanvas.gameState);
		HeroTest.press(HeroTest.RIGHT);
		assertEquals(1, ItemMenuScreen.tab);
		HeroTest.press(HeroTest.LEFT);
		assertEquals(0, ItemMenuScreen.tab);
		HeroTest.press(HeroTest.OK);
		HeroTest.press(HeroTest.DOWN);
		HeroTest.press(HeroTest.RIGHT);
		// The name is the female name at the selected list row.
		String name = GameState.names[2];
		assertEquals(name, GameState.femaleNames[GameCanvas.lists[0].getSelected()]);
		HeroTest.press(HeroTest.DOWN);
		HeroTest.press(HeroTest.FIRE);
		assertEquals(GameCanvas.SCREEN_STORY, GameCanvas.gameState);
		// The loader has saved the hero by step 19.
		while (GameCanvas.loadStep < 19)
			HeroTest.canvas.frame();
		// Slot 2 is marked empty again in memory, so the 1 read back comes from the store.
		GameState.setSlotValue((byte) 2, -1);
		GameState.loadGlobalState();
		GameState.loadAllSaves();
		assertEquals(1, GameState.saveSlotIds[2]);
		assertEquals(name, GameState.names[2]);
		assertEquals(1, GameState.classIds[2]);
		assertEquals(1, GameState.portraits[2]);
		assertEquals(1, GameState.levels[2]);
	}

	@Test
	public void deletingASlotEmptiesItInTheGlobalRecord() {
		GameState.currentSlot = 1;
		GameState.saveSlot(1, true);
		GameState.setSlotValue((byte) 1, 1);
		GameCanvas.goTo(GameCanvas.SCREEN_SLOTS);
		HeroTest.press(HeroTest.RIGHT);
		HeroTest.press(HeroTest.DOWN);
		HeroTest.press(HeroTest.FIRE);
		// The slot is marked used again after the delete, so the -1 read back comes from the
		// store.
		GameState.setSlotValue((byte) 1, 1);
		GameState.loadGlobalState();
		assertEquals(-1, GameState.saveSlotIds[1]);
	}

	/* a hero slot keeps its name, class, level, gold, items and spells */
	@Test
	public void aSlotSavedIsReadBackByLoadSlotAndLoadAllSaves() {
		GameState.currentSlot = 0;
		// With slot 0 current, resetSlot(2) gives a hero whose classIds[0] reads back as 2.
		GameState.resetSlot(2);
		GameState.names[0] = "Artos";
		GameState.levels[0] = 7;
		GameState.gold[0] = 345;
		GameState.addItem(54);
		GameState.addItem(1062);
		GameState.addLearnedSkill(40);
		GameState.saveSlot(0, true);
		// Resetting slot 0 before loadSlot means every value checked comes from the store.
		GameState.resetSlot(0);
		GameState.loadSlot(0, true);
		assertEquals(2, GameState.inventoryCount);
		assertEquals(1062, GameState.inventory[1]);
		// Slot 0 comes back holding pack index 1, which is item 1062.
		assertEquals(1, GameState.equipSlots[0]);
		// The hero starts with one spell, so 40 is the second, and both come back active.
		assertEquals(2, GameState.skillCount);
		assertEquals(40, GameState.learnedSkills[1]);
		assertEquals(2, GameState.activeCount);
		// The slot is marked used so that loadAllSaves reads slot 0.
		GameState.setSlotValue((byte) 0, 1);
		GameState.loadAllSaves();
		assertEquals("Artos", GameState.names[0]);
		assertEquals(2, GameState.classIds[0]);
		assertEquals(7, GameState.levels[0]);
		assertEquals(345, GameState.gold[0]);
	}

	/* the global record keeps the story progress, the last slot, the slots used and the achievements */
	@Test
	public void theGlobalRecordIsReadBackWithTheAchievements() {
		GameCanvas.setStoryProgress(2);
		GameCanvas.lastSaveSlot = 1;
		GameState.setSlotValue((byte) 0, 1);
		GameCanvas.achievements[3] = true;
		GameCanvas.statistics[2][1] = 77;
		GameState.saveGlobalState();
		// Each value is overwritten after the save, so what loadGlobalState gives back comes from
		// the store.
		GameCanvas.setStoryProgress(0);
		GameCanvas.lastSaveSlot = -1;
		GameState.setSlotValue((byte) 0, -1);
		GameCanvas.achievements[3] = false;
		GameCanvas.statistics[2][1] = 0;
		GameState.loadGlobalState();
		assertEquals(2, GameCanvas.storyProgress);
		assertEquals(1, GameCanvas.lastSaveSlot);
		assertEquals(1, GameState.saveSlotIds[0]);
		assertTrue(GameCanvas.achievements[3]);
		assertEquals(77, GameCanvas.statistics[2][1]);
	}

	/* the camp's "Main menu" saves the global record with the hero: a battle won is kept in the statistics */
	@Test
	public void theCampsMainMenuKeepsTheStatistics() {
		GameState.currentSlot = 0;
		GameCanvas.saveReady = true;
		GameCanvas.goTo(GameCanvas.SCREEN_HUB);
		int wins = GameCanvas.statistics[0][2];
		GameCanvas.addStat(0, 2, 1);
		// CMD_MAINMENU saves the global record, so the win count cleared in memory comes back from
		// it.
		GameCanvas.runCommand(GameCanvas.CMD_MAINMENU);
		GameCanvas.statistics[0][2] = 0;
		GameState.loadGlobalState();
		assertEquals(wins + 1, GameCanvas.statistics[0][2]);
	}
}
