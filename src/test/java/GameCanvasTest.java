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
}
