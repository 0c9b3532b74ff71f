/*
 * Combines two consecutive bytes into a signed 16-bit value; readShort always uses big-endian
 * order, so bytes 0x01, 0x02 give 258.
 */
package app.core;

public final class ByteReader
{
    public static short readShort(byte[] data, int offset)
    {
        return readShortOrder(data, offset, (byte)1);
    }

    private static short readShortOrder(byte[] data, int offset, byte bigEndian)
    {
        if (bigEndian == 0) {
            // Little-endian branch: the first byte is the low one.
            return (short) ((data[offset] & 0xFF) + (short)(data[offset + 1] & 0xFF) * 256);
        }
        
        return (short)((short)(data[offset] & 0xFF) * 256 + (data[offset + 1] & 0xFF));
    }
}
