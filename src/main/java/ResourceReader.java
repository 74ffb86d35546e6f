/*
 * Reads numbered data blocks from a set of bank resources named baseName plus a bank number,
 * keeping one stream open on the current bank. open records the name and bankStarts, the table of
 * first block numbers. seekTo and readBlock map a block number to its bank, load that bank's table
 * of block sizes when the bank changes, and move the stream to the block. position tracks the
 * stream's byte offset so forward moves need only a skip. The byte readers consume data after
 * seekTo, and close drops the stream and tables so the next access reopens a bank.
 */
import java.io.IOException;
import java.io.InputStream;

class ResourceReader {
    static String baseName;
    static int totalBlocks;
    /**
     * Ascending first block numbers, one per bank plus an end value; bank i holds blocks
     * bankStarts[i] through bankStarts[i+1]-1.
     */
    static int[] bankStarts;
    static int currentBank;
    static String currentName;
    static int blockCount;
    static int[] blockOffsets;
    static int[] blockSizes;
    static InputStream stream;
    /**
     * Byte offset of the stream within the current bank resource; each read method advances it by
     * the bytes it consumes.
     */
    static int position;

    static void open(String name, int totalBlocks, int[] bankStarts) {
        ResourceReader.baseName = name;
        ResourceReader.totalBlocks = totalBlocks;
        ResourceReader.bankStarts = bankStarts;
        // -1 matches no bank, so the first seek loads a bank header.
        ResourceReader.currentBank = -1;
    }

    static void close() {
        blockOffsets = null;
        blockSizes = null;
        try {
            stream.close();
        } catch (Exception ex) {
        }
        stream = null;
        System.gc();
        currentBank = -1;
    }

    /**
     * Returns true once the stream sits at the start of the block. It returns false if anything
     * throws, including a block outside every bank, which indexes bankStarts at -1. Example: with
     * bankStarts {0, 3, 7}, block 5 is relative block 2 of bank 1, which holds 4 blocks.
     */
    static boolean seekTo(int block) {
        try {
            int bankIndex = -1;
            for (int i = 0; i < bankStarts.length - 1; i++) {
                if (block >= bankStarts[i] && block < bankStarts[i + 1]) {
                    bankIndex = i;
                    break;
                }
            }
            if (currentBank != bankIndex) {
                currentBank = bankIndex;
                blockCount = bankStarts[currentBank + 1] - bankStarts[currentBank];
                blockOffsets = new int[blockCount];
                blockSizes = new int[blockCount];
                currentName = new StringBuffer().append(baseName).append(currentBank).toString();
                if (stream != null) {
                    stream.close();
                    stream = null;
                }
                stream = GameCanvas.openResource(currentName);
                // Each bank begins with one 4-byte size per block, so the data starts after
                // blockCount*4 bytes and each offset is the previous offset plus the previous
                // size: 4 blocks with sizes 10 and 20 first give offsets 16, 26 and 46.
                position = blockCount * 4;
                blockOffsets[0] = position;
                for (int i = 0; i < blockCount; i++) {
                    blockSizes[i] = ByteReader.readIntFromStream(stream);
                }
                for (int i = 1; i < blockCount; i++) {
                    blockOffsets[i] = blockOffsets[i - 1] + blockSizes[i - 1];
                }
            }
            int relative = block - bankStarts[currentBank];
            if (blockOffsets[relative] > position) {
                skip(blockOffsets[relative] - position);
            } else if (blockOffsets[relative] < position) {
                stream.close();
                stream = GameCanvas.openResource(currentName);
                skip(blockOffsets[relative]);
            }
            position = blockOffsets[relative];
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    // the stream may skip fewer bytes than asked
    static void skip(long n) throws IOException {
        while (n > 0)
            n -= stream.skip(n);
    }

    /**
     * An IOException returns 0 and leaves position unchanged.
     */
    static byte readByte() {
        try {
            byte b = (byte) stream.read();
            position++;
            return b;
        } catch (IOException ex) {
            return 0;
        }
    }

    /**
     * Masks to 0..255 so the caller gets an unsigned value.
     */
    static short readUnsignedByte() {
        try {
            short b = (short) (stream.read() & 255);
            position++;
            return b;
        } catch (IOException ex) {
            return 0;
        }
    }

    /**
     * The first byte is the low half, so bytes 0x34 then 0x12 give 0x1234; the cast makes values
     * above 0x7FFF negative.
     */
    static short readShort() {
        try {
            short val = (short) (((stream.read() & 255) + ((stream.read() & 255) << 8)));
            position += 2;
            return val;
        } catch (IOException ex) {
            return 0;
        }
    }

    /**
     * Moves the stream exactly as seekTo does, then reads the whole block into a new array sized
     * from the header. It leaves position just past the block, so reading blocks in increasing
     * order never reopens the resource. Returns null if anything throws.
     */
    static byte[] readBlock(int block) {
        try {
            int bankIndex = -1;
            for (int i = 0; i < bankStarts.length - 1; i++) {
                if (block >= bankStarts[i] && block < bankStarts[i + 1]) {
                    bankIndex = i;
                    break;
                }
            }
            if (currentBank != bankIndex) {
                currentBank = bankIndex;
                blockCount = bankStarts[currentBank + 1] - bankStarts[currentBank];
                blockOffsets = new int[blockCount];
                blockSizes = new int[blockCount];
                currentName = new StringBuffer().append(baseName).append(currentBank).toString();
                if (stream != null) {
                    stream.close();
                    stream = null;
                }
                stream = GameCanvas.openResource(currentName);
                position = blockCount * 4;
                blockOffsets[0] = position;
                for (int i = 0; i < blockCount; i++) {
                    blockSizes[i] = ByteReader.readIntFromStream(stream);
                }
                for (int i = 1; i < blockCount; i++) {
                    blockOffsets[i] = blockOffsets[i - 1] + blockSizes[i - 1];
                }
            }
            int relative = block - bankStarts[currentBank];
            if (blockOffsets[relative] > position) {
                skip(blockOffsets[relative] - position);
            } else if (blockOffsets[relative] < position) {
                stream.close();
                stream = GameCanvas.openResource(currentName);
                skip(blockOffsets[relative]);
            }
            int size = blockSizes[relative];
            byte[] data = new byte[size];
            // read may fill the array over several calls, so the loop runs until size bytes have
            // arrived.
            for (int n = 0; n < size;)
                n += stream.read(data, n, size - n);
            position = blockOffsets[relative] + size;
            return data;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
}
