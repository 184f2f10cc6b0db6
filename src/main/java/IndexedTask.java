import java.util.TimerTask;

final class IndexedTask extends TimerTask
{
	private final Controller owner;
	private int keyCode;

	IndexedTask(final Controller owner, final int keyCode)
	{
		this.owner = owner;
		this.keyCode = keyCode;
	}

	/**
	 * Each firing passes the key code fixed at construction to handleKey, repeating a held key.
	 */
	public final void run()
	{
		owner.handleKey(keyCode);
	}
}
