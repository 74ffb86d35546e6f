/*
 * Checks that the game's packed data banks match the plain-text tables in src/main/data. The first
 * test reads items.txt, drops comment and blank lines, splits each row on whitespace, and compares
 * columns 1 and 2 with two short arrays, columns 3 to 7 with five byte arrays, and the ten digits
 * of column 8 with a byte matrix, over all 77 rows. The second test loads sprite 16, checks some
 * frame sizes, and draws frame 22 onto a white image to see where its colour stops.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class DataBankTest {

	@BeforeClass
	public static void boot() throws Exception {
		Emulator.start();
	}

	/* ar blocks 18-25, read by GameState's loaders, hold the columns of src/main/data/items.txt */
	@Test
	public void arBankHoldsTheItemTable() throws Exception {
		List rows = new ArrayList();
		BufferedReader in = new BufferedReader(new FileReader("src/main/data/items.txt"));
		// Rows starting with '#' and blank rows are skipped, so entry k of rows lines up with
		// index k of every loaded array; column 0 is never compared.
		for (String line; (line = in.readLine()) != null;)
			if (!line.startsWith("#") && line.trim().length() > 0)
				rows.add(line.trim().split("\\s+"));
		in.close();
		short[][] shorts = { GameState.loadShortArray(18), GameState.loadShortArray(19) };
		byte[][] bytes = new byte[5][];
		for (int b = 0; b < 5; b++)
			bytes[b] = GameState.loadByteArray(20 + b);
		byte[][] forge = GameState.loadByteMatrix(25);
		// Both counts are checked before the loop, so a short table or matrix fails here and not
		// with an index error inside it.
		assertEquals(77, rows.size());
		assertEquals(77, forge.length);
		for (int k = 0; k < 77; k++) {
			String[] row = (String[]) rows.get(k);
			for (int b = 0; b < 2; b++)
				assertEquals(Integer.parseInt(row[1 + b]), shorts[b][k]);
			for (int b = 0; b < 5; b++)
				assertEquals(Integer.parseInt(row[3 + b]), bytes[b][k]);
			// Column 8 is a run of digit characters, so charAt(i) - '0' turns the character '7'
			// into the number 7 before comparing it with forge[k][i].
			for (int i = 0; i < 10; i++)
				assertEquals(row[8].charAt(i) - '0', forge[k][i]);
		}
	}

	/* sprite 16 of src/main/data/sprites.txt: 64 frames, 16x16 but for the panel parts; frame 22 is 80x40 of 2a1f18 */
	@Test
	public void spriteLoadsWithTheFramesOfItsTable() {
		GameCanvas.loadImage(16);
		Sprite sprite = GameCanvas.sprites[16];
		assertEquals(64, sprite.frameCount);
		int[][] sizes = { { 0, 4, 16 }, { 1, 16, 4 }, { 22, 80, 40 }, { 23, 12, 12 }, { 63, 16, 16 } };
		for (int i = 0; i < sizes.length; i++) {
			assertEquals(sizes[i][1], sprite.frameWidth(sizes[i][0]));
			assertEquals(sizes[i][2], sprite.frameHeight(sizes[i][0]));
		}
		// A 90x50 image leaves a 5-pixel white border around the 80x40 frame drawn at (5, 5).
		Image image = Image.createImage(90, 50);
		Graphics g = image.getGraphics();
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, 90, 50);
		sprite.drawFrame(g, 22, 5, 5, 0);
		int[] pixels = new int[90 * 50];
		image.getRGB(pixels, 0, 90, 0, 0, 90, 50);
		// The index is y * 90 + x: (5, 5) is the frame's top-left pixel, (84, 44) is its
		// bottom-right pixel (5 + 80 - 1, 5 + 40 - 1), and (85, 45) lies just outside it. The mask
		// drops the alpha byte that getRGB returns.
		assertEquals(0x2A1F18, pixels[5 * 90 + 5] & 0xFFFFFF);
		assertEquals(0x2A1F18, pixels[44 * 90 + 84] & 0xFFFFFF);
		assertEquals(0xFFFFFF, pixels[45 * 90 + 85] & 0xFFFFFF);
	}
}
