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
}
