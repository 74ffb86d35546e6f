/*
 * Checks TextUtil's string table, parameter substitution, word wrap, char conversion, and the
 * gating of sound on GameCanvas.soundOn, with the emulator started first.
 */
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
		assertEquals("Door", TextUtil.getString(0));
	}

	@Test
	public void aParameterIsSubstitutedIntoTheStringThatShowsIt() {
		TextUtil.setParam(14, "17");
		TextUtil.setParam(15, "9");
		String s = TextUtil.getString(223);
		// Parameters 14 and 15 fill string 223; no '{' left means every placeholder was replaced.
		assertTrue(s.indexOf("17") >= 0 && s.indexOf("9") >= 0 && s.indexOf('{') < 0);
	}

	@Test
	public void aLongStringIsWrappedIntoLinesThatFitTheWidth() {
		TextUtil.setFont(0);
		short[] text = TextUtil.toChars("The hero walks into the dark forest where the goblins wait behind every old tree");
		// Wraps at 100 pixels in font 0: countLines must agree with wrap, and every line must fit.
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
	public void aSoundPlaysOnlyWhileSoundIsOn() {
		final java.util.Vector calls = new java.util.Vector();
		// A Proxy Player records each method name and returns 0 for int and long methods and null
		// for the rest, so playSound runs without a real player.
		TextUtil.players[TextUtil.slot(6)] = (javax.microedition.media.Player) java.lang.reflect.Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class[] { javax.microedition.media.Player.class },
				new java.lang.reflect.InvocationHandler() {
					public Object invoke(Object proxy, java.lang.reflect.Method m, Object[] args) {
						calls.addElement(m.getName());
						return m.getReturnType() == int.class ? (Object) new Integer(0) : m.getReturnType() == long.class ? (Object) new Long(0) : null;
					}
				});
		GameCanvas.soundOn = false;
		TextUtil.playSound(6, 0);
		// With sound off, start is never called on the player.
		assertFalse(calls.contains("start"));
		GameCanvas.soundOn = true;
		TextUtil.playSound(6, 0);
		assertTrue(calls.contains("start"));
		// Clearing the slot keeps later tests from using this proxy.
		TextUtil.players[TextUtil.slot(6)] = null;
	}
}
