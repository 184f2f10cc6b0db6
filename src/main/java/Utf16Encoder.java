public final class Utf16Encoder
{
	int recordId;
	String text;

	/**
	 * Encodes the text as big-endian 16-bit units behind a four-byte prefix.
	 */
	final byte[] encode()
	{
		// encode each character as a 16-bit unit
		char[] chars = text.toCharArray();
		// Two bytes per character, so five characters need ten bytes.
		byte[] tempBytes = new byte[chars.length << 1];
		for (int i = 0; i < chars.length; ++i)
		{
			// High byte first: 'A' (0x0041) becomes bytes 0x00, 0x41.
			tempBytes[i << 1] = (byte)(chars[i] >> 8);
			tempBytes[(i << 1) + 1] = (byte)chars[i];
		}

		// four-byte prefix, written as zero
		byte[] encodedBytes = new byte[4 + tempBytes.length];
		BigEndianWriter.writeBigEndianInt(encodedBytes, 0, 0);

		// copy the encoded string data to the new array
		System.arraycopy(tempBytes, 0, encodedBytes, 4, tempBytes.length);

		return encodedBytes;
	}
}
