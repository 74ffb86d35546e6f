import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextUtilTest {

	@BeforeClass
	public static void boot() throws Exception {
		Emulator.start();
	}

	@Test
	public void getStringReadsItsLineOfTheTextFile() {
		assertEquals("Puzzle Quest 2", TextUtil.getString(0));
	}

	@Test
	public void aParameterIsSubstitutedIntoTheStringThatShowsIt() {
		TextUtil.setParam(14, "17");
		TextUtil.setParam(15, "9");
		String s = TextUtil.getString(223);
		assertTrue(s.indexOf("17") >= 0 && s.indexOf("9") >= 0 && s.indexOf('{') < 0);
	}

	@Test
	public void aLongStringIsWrappedIntoLinesThatFitTheWidth() {
		TextUtil.setFont(0);
		short[] text = TextUtil.toChars("The hero walks into the dark forest where the goblins wait behind every old tree");
		short[][] lines = TextUtil.wrap(text, 100);
		assertTrue(lines.length > 1);
		assertEquals(lines.length, TextUtil.countLines(text, 100));
		for (int i = 0; i < lines.length; i++)
			assertTrue(TextUtil.charsWidth(lines[i]) <= 100);
	}

	@Test
	public void aStringBecomesCharsAndBack() {
		assertEquals("Gold: 120", TextUtil.toText(TextUtil.toChars("Gold: 120")));
	}

	@Test
	public void aSoundWhileSoundIsOffPlaysNothing() {
		GameCanvas.soundOn = false;
		TextUtil.playSound(6, 0);
		assertNull(TextUtil.players[TextUtil.slot(6)]);
		GameCanvas.soundOn = true;
	}
}
