public final class BigEndianWriter
{
	// writes val big-endian into dest[0..3]
	static void writeBigEndianInt(final byte[] dest, final int offset, final int val)
	{
		// Most significant byte first: 0x01020304 is written as 1, 2, 3, 4.
		dest[0] = (byte)(val >> 24);
		dest[1] = (byte)(val >> 16);
		dest[2] = (byte)(val >> 8);
		dest[3] = (byte)val;
	}
}
