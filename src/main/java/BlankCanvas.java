/*
 * Supplies a Canvas whose paint method draws nothing at all.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class BlankCanvas extends Canvas
{
	// paints nothing
	protected final synchronized void paint(final Graphics g){}
}
