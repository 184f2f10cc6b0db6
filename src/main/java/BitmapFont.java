import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont
{
	private boolean loaded;
	private byte[] widths;
	private Image image;
	private int charHeight;
	private int charCount;
	private int[] positions;
	private String fontName;

	public BitmapFont(final String name)
	{
		fontName = name;
		load();
	}

	/**
	 * Reads an unsigned 16-bit little-endian value; returns -1 if the stream ends first.
	 */
	private static int readShort(final InputStream stream) throws IOException
	{
		int lsb = stream.read();
		int msb = stream.read();
		if (lsb >= 0 && msb >= 0)
		{
			// Bytes 0x34 then 0x12 give 0x1234, which is 4660.
			return (msb << 8) + lsb;
		}
		return -1;
	}

	/**
	 * Loads the glyph offsets from the ".prp" resource and the glyph
	 * strip from the ".png" image of the font's name.
	 */
	private void load()
	{
		if (loaded)
		{
			unload();
		}

		try
		{
			final InputStream inputStream =
				getClass().getResourceAsStream(fontName + ".prp");

			charCount = readShort(inputStream);
			positions = new int[charCount];
			widths = new byte[charCount];

			// Offsets give each glyph's left edge in the strip image.
			positions[0] = readShort(inputStream);
			for (int i = 1; i < charCount; ++i)
			{
				positions[i] = readShort(inputStream);
				// A glyph's width is the gap to the next offset: offsets 0 and 7 give width 7.
				widths[i - 1] = (byte)(positions[i] - positions[i - 1]);
			}
			inputStream.close();
			image = Image.createImage(fontName + ".png");
			charHeight = image.getHeight();
			// The last glyph extends to the image's right edge, since no later offset follows.
			widths[charCount - 1] = (byte)(image.getWidth() - positions[charCount - 1]);

			loaded = true;
		}
		catch (Exception ex)
		{
			System.out.println("createImage throws exception " + ex);
			ex.printStackTrace();
			// loaded stays false, so later draws and width queries treat the font as unloaded.
			unload();
		}
	}

	/**
	 * Draws the given string on one line starting at x, y.
	 * Characters outside the font are skipped.
	 */
	public final void drawString(final Graphics gfx, final int x, final int y, final String str)
	{
		if (!loaded)
		{
			gfx.drawString("Font isn't loaded!", 0, 0, 0);
			System.out.println("Can't draw string: Font isn't loaded");
			return;
		}

		int tempX = x;

		final int clipX = gfx.getClipX();
		final int clipY = gfx.getClipY();
		final int clipW = gfx.getClipWidth();
		final int clipH = gfx.getClipHeight();
		for (int i = 0; i < str.length(); ++i)
		{
			char c = str.charAt(i);

			// Glyphs are indexed by character code; codes at or past charCount are skipped.
			if (c < 0 || c >= charCount) continue;
			int w = widths[c];

			// Newline and codes 30 and 31 advance by zero.
			if (c == '\n' || c == 31 || c == 30)
			{
				w = 0;
			}

			// Control codes are not drawn, but a carriage return still advances by its table
			// width.
			if (c != 0 && c != '\n' && c != '\r' && c != 31 && c != 30)
			{
				final int srcX = positions[c];
				// Clipping to the glyph cell and shifting the strip left by srcX shows only this
				// glyph.
				gfx.setClip(tempX, y, w, charHeight);
				gfx.drawImage(image, tempX - srcX, y, Graphics.LEFT | Graphics.TOP);
			}
			tempX += w;
		}

		// Restores the caller's clip, which each glyph draw replaced.
		gfx.setClip(clipX, clipY, clipW, clipH);
	}

	/**
	 * Returns the width of the given character in this font.
	 */
	public final int charWidth(final char c)
	{
		if (!loaded)
		{
			System.out.println("Can't get char width: Font isn't loaded");
			return 0;
		}
		if (c == '\n' || c == 31 || c == 30)
		{
			return 0;
		}
		else if (c >= 0 && c < charCount)
		{
			return widths[c];
		}
		return 0;
	}

	/**
	 * Returns the image height in pixels of all character in this font.
	 */
	public final int getCharHeight()
	{
		return charHeight;
	}

	/**
	 * Releases the font's image and glyph tables.
	 */
	private void unload()
	{
		if (!loaded)
		{
			return;
		}

		fontName = "";
		image = null;
		positions = null;
		widths = null;
		charHeight = 0;
	}
}
