package valdeTor.dsconverter;

import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;

/**
 * Counts the files and recording directories a conversion has processed and, run on a thread of
 * its own, shows the progress every 100 ms until the work is complete or the display is gone.
 */
public abstract class ProgressBarTask implements Runnable
{
	private static final long UPDATE_PERIOD_mS = 100;

	protected final AtomicInteger numberFilesToProcess = new AtomicInteger ();
	protected final AtomicInteger numberProcessedFiles = new AtomicInteger ();
	protected final AtomicInteger numberDirsToProcess = new AtomicInteger ();
	protected final AtomicInteger numberProcessedDirs = new AtomicInteger ();

	public void setNumberFilesToProcess (int numberFilesToProcess)
	{
		this.numberFilesToProcess.set (numberFilesToProcess);
	}

	public void setNumberDirsToProcess (int numberDirsToProcess)
	{
		this.numberDirsToProcess.set (numberDirsToProcess);
	}

	public void incrementNumberProcessedFiles ()
	{
		numberProcessedFiles.incrementAndGet ();
	}

	public void incrementNumberProcessedDirs ()
	{
		numberProcessedDirs.incrementAndGet ();
	}

	/**
	 * Files processed as a fraction of those to process, 0 before the total is known.
	 */
	public double fileProgress ()
	{
		int total = numberFilesToProcess.get ();
		return total > 0 ? Math.min (1.0, numberProcessedFiles.get () / (double) total) : 0.0;
	}

	public boolean isComplete ()
	{
		int total = numberFilesToProcess.get ();
		return total > 0 && numberProcessedFiles.get () >= total;
	}

	/** Shows the progress; runs on the JavaFX thread. */
	protected abstract void showProgress ();

	/** False once there is nothing left to show the progress on. */
	protected abstract boolean isDisplayed ();

	@Override
	public void run ()
	{
		while (true)
		{
			Platform.runLater (this::showProgress);
			if (isComplete () || !isDisplayed ()) return;
			try
			{
				Thread.sleep (UPDATE_PERIOD_mS);
			} catch (InterruptedException e)
			{
				Thread.currentThread ().interrupt ();
				return;
			}
		}
	}
}
