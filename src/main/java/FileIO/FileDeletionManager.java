package FileIO;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deletes recording directories in the background, one at a time, retrying a few times while
 * files are still held. shutdown() lets the pending deletions finish.
 */
public class FileDeletionManager
{
	private static final Logger LOGGER = LoggerFactory.getLogger (FileDeletionManager.class);
	private static final FileDeletionManager instance = new FileDeletionManager ();
	private static final int ATTEMPTS = 5;

	private final ExecutorService executor = Executors.newSingleThreadExecutor (runnable ->
	{
		Thread thread = new Thread (runnable, "file-deletion");
		thread.setDaemon (true);
		return thread;
	});

	private FileDeletionManager ()
	{
	}

	public static FileDeletionManager getInstance ()
	{
		return instance;
	}

	public void delete (File dir)
	{
		executor.submit (() -> deleteNow (dir));
	}

	private void deleteNow (File dir)
	{
		for (int attempt = 1; attempt <= ATTEMPTS; attempt++)
		{
			try
			{
				FileUtils.deleteDirectory (dir);
				return;
			} catch (IOException e)
			{
				if (attempt == ATTEMPTS)
				{
					LOGGER.error ("Unable to delete {}", dir, e);
					return;
				}
				try
				{
					Thread.sleep (200L * attempt);
				} catch (InterruptedException interrupted)
				{
					Thread.currentThread ().interrupt ();
					return;
				}
			}
		}
	}

	/**
	 * Takes no more deletions and waits up to 10 s for the pending ones.
	 */
	public void shutdown ()
	{
		executor.shutdown ();
		try
		{
			if (!executor.awaitTermination (10, TimeUnit.SECONDS)) LOGGER.warn ("File deletions still pending at shutdown");
		} catch (InterruptedException e)
		{
			Thread.currentThread ().interrupt ();
		}
	}
}
