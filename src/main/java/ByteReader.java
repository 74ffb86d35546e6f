/*
 * Static helpers decode unsigned bytes and 16- and 32-bit integers from a byte array at an offset,
 * and read one 32-bit integer from a stream. All of them are little-endian except
 * readUnsignedShortBE.
 */
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Byte reading routines.
 */
class ByteReader
{
    
    static short readUnsignedByte(byte [] data, int offset)
    {
          return (short)(data[offset] & 0xFF);
    }
    
    static short readShort(byte [] data, int offset)
    {
          // The cast to short turns sums above 32767 negative: bytes 0xFF, 0xFF give -1.
          return (short)((data[offset] & 0xFF) + ((data[offset + 1] & 0xFF) << 8));
    }
    
    static int readUnsignedShortBE(byte [] data, int offset)
    {
        // Big-endian order: bytes 0x12, 0x34 give 0x1234.
        return (((data[offset] & 0xFF) << 8) + (data[offset + 1] & 0xFF ) & 0xFFFF);
    }
    
    static int readUnsignedShortLE(byte [] data, int offset)
    {
        return ((data[offset] & 0xFF) + ((data[offset + 1] & 0xFF) << 8));
    }
    
    static int readIntLE(byte [] data, int offset)
    {
        return (data[offset] & 0xFF) | 
         ((data[offset + 1] & 0xFF) << 8) |
         ((data[offset + 2] & 0xFF) << 16) |
         ((data[offset + 3] & 0xFF) << 24);
    }

    static int readIntFromStream(InputStream stream) throws IOException
    {
		final int b0 = stream.read();
                final int b1 = stream.read();
                final int b2 = stream.read();
                final int b3 = stream.read();
		// read returns -1 at end of stream, so the OR is negative when any of the four bytes is
		// missing.
		if ((b0 | b1 | b2 | b3) < 0)
			throw new EOFException();
		return b0 + (b1 << 8) + (b2 << 16) + (b3 << 24);
    }
    
}
