/**
 * Writes an int into four consecutive bytes of an array, highest byte first.
 */
public final class BigEndianWriter
{
	// writes val big-endian into dest[offset..offset + 3]
	static void writeBigEndianInt(final byte[] dest, final int offset, final int val)
	{
		// Each cast keeps only the shifted value's low byte.
		dest[offset] = (byte)(val >> 24);
		dest[offset + 1] = (byte)(val >> 16);
		dest[offset + 2] = (byte)(val >> 8);
		dest[offset + 3] = (byte)val;
	}
}
