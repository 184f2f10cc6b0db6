import java.util.TimerTask;

final class IndexedTask extends TimerTask
{
	private final Controller owner;
	private int index;

	IndexedTask(final Controller owner, final int index)
	{
		this.owner = owner;
		this.index = index;
	}

	/**
	 * Each firing passes the key code fixed at construction to handleKey, repeating a held key.
	 */
	public final void run()
	{
		owner.handleKey(index);
	}
}
