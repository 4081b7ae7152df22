package norroRen;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

/**
 * Hands finished polls to the JavaFX thread: every 20 ms the entries the poll thread has put on
 * the response queue get their GUI update run there, in order.
 */
public class UIUpdater
{
	private final ConcurrentLinkedQueue<DataPollEntry> responseQ;
	private final DeviceDataPoll deviceDataPoll;
	private final ScheduledExecutorService executor;

	public UIUpdater(ConcurrentLinkedQueue<DataPollEntry> responseQ, DeviceDataPoll deviceDataPoll)
	{
		this.responseQ = responseQ;
		this.deviceDataPoll = deviceDataPoll;
		this.executor = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "UIUpdater");
			t.setDaemon(true);
			return t;
		});
		executor.scheduleWithFixedDelay(this::drain, 20, 20, TimeUnit.MILLISECONDS);
	}

	private void drain()
	{
		List<DataPollEntry> entries = new ArrayList<>();
		DataPollEntry entry;
		while ((entry = responseQ.poll()) != null)
			entries.add(entry);
		if (!entries.isEmpty())
			Platform.runLater(() -> entries.forEach(DataPollEntry::updateGUI));
	}

	/** Stops the updates and the poll thread that feeds them. */
	public void stop()
	{
		executor.shutdownNow();
		deviceDataPoll.stop();
		responseQ.clear();
	}
}
