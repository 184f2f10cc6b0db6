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
	 * Each firing passes the index fixed at construction to update.
	 */
	public final void run()
	{
		owner.update(index);
	}
}
