public final class UnsignedBytes
{
	public static boolean flag = false;

	/**
	 * Converts the byte argument into a character value with values
	 * ranging from 0 to 255.
	 */
	public static char toUnsignedChar(final byte value)
	{
		// Masking drops sign extension, so byte -1 becomes 255, not 65535.
		return (char)(value & 0xFF);
	}
}
