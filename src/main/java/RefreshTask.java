import java.util.TimerTask;

final class RefreshTask extends TimerTask
{
	private final Controller owner;

	RefreshTask(final Controller owner)
	{
		this.owner = owner;
	}

	/**
	 * Runs on the Timer thread; each firing repeats the held touch through scrollStep on the owner.
	 */
	public final void run()
	{
		owner.scrollStep();
	}
}
