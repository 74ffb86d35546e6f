/*
 * Writes small bank files into the root of the test class path and reads them back through
 * ResourceReader. Bank tb0 starts with a 4-byte header entry per block, holding the block's length
 * in its first byte and three zero bytes (here 3, 2 and 4), and then the blocks' bytes in order.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

public class ResourceReaderTest {

	@Test
	public void readBlockSkipsForwardAndReopensForAnEarlierBlock() throws Exception {
		byte[][] blocks = { { 1, 2, 3 }, { 4, 5 }, { 6, 7, 8, 9 } };
		FileOutputStream out = new FileOutputStream(new File(new File(getClass().getResource("/").toURI()), "tb0"));
		for (int i = 0; i < blocks.length; i++)
			out.write(new byte[] { (byte) blocks[i].length, 0, 0, 0 });
		for (int i = 0; i < blocks.length; i++)
			out.write(blocks[i]);
		out.close();
		ResourceReader.open("tb", 3, new int[] { 0, 3 });
		// Blocks 1 and 2 are read going forward; block 0 lies behind the read position, so the
		// reader has to go back to the start of the file.
		assertArrayEquals(blocks[1], ResourceReader.readBlock(1));
		assertArrayEquals(blocks[2], ResourceReader.readBlock(2));
		assertArrayEquals(blocks[0], ResourceReader.readBlock(0));
		ResourceReader.close();
	}

	/* a bank that ends inside its header can't be read */
	@Test
	public void aBankCutInsideItsHeaderIsNotFound() throws Exception {
		FileOutputStream out = new FileOutputStream(new File(new File(getClass().getResource("/").toURI()), "tc0"));
		// Only two bytes, fewer than one 4-byte header entry, so seekTo(0) returns false.
		out.write(new byte[] { 5, 0 });
		out.close();
		ResourceReader.open("tc", 1, new int[] { 0, 1 });
		assertFalse(ResourceReader.seekTo(0));
		ResourceReader.close();
	}
}
