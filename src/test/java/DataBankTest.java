import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class DataBankTest {

	@BeforeClass
	public static void boot() throws Exception {
		Emulator.start();
	}

	/* ar blocks 18-25 hold the columns of src/main/data/items.txt: two short arrays, five byte arrays, a byte matrix */
	@Test
	public void arBankHoldsTheItemTable() throws Exception {
		List rows = new ArrayList();
		BufferedReader in = new BufferedReader(new FileReader("src/main/data/items.txt"));
		for (String line; (line = in.readLine()) != null;)
			if (!line.startsWith("#") && line.trim().length() > 0)
				rows.add(line.trim().split("\\s+"));
		in.close();
		ResourceReader.open("ar", 38, TextUtil.arIndex);
		byte[][] blocks = new byte[8][];
		for (int b = 0; b < 8; b++)
			blocks[b] = ResourceReader.readBlock(18 + b);
		ResourceReader.close();
		assertEquals(77, rows.size());
		for (int b = 0; b < 8; b++)
			assertEquals(77, blocks[b][0]);
		assertEquals(10, blocks[7][1]);
		for (int k = 0; k < 77; k++) {
			String[] row = (String[]) rows.get(k);
			for (int b = 0; b < 2; b++)
				assertEquals(Integer.parseInt(row[1 + b]), ByteReader.readShort(blocks[b], 2 + 2 * k));
			for (int b = 2; b < 7; b++)
				assertEquals(Integer.parseInt(row[1 + b]), blocks[b][2 + k]);
			for (int i = 0; i < 10; i++)
				assertEquals(row[8].charAt(i) - '0', blocks[7][2 + 10 * k + i]);
		}
	}
}
