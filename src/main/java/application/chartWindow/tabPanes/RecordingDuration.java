package application.chartWindow.tabPanes;

import application.StreamControlProperties;
import application.StreamControlState;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;

/**
 * Stops a recording once it has run for the maximum recording time, when one is set. The clock
 * starts with the first data of a stream (setRecordingState(true)) and is cleared when the stream
 * stops.
 */
public class RecordingDuration {

	private final StreamControlProperties streamControlProperties;
	private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread thread = new Thread(r, "RecordingDuration");
		thread.setDaemon(true);
		return thread;
	});
	private final ChangeListener<StreamControlState> stateListener;

	private volatile boolean maximumRecordingTimeSet = false;
	private volatile double maximumRecordingTimeS = 0;
	private volatile boolean recording = false;
	private ScheduledFuture<?> stopTask;

	public RecordingDuration(StreamControlProperties streamControlProperties) {
		this.streamControlProperties = streamControlProperties;
		stateListener = (obs, was, now) -> {
			if (now == StreamControlState.STOPPED) setRecordingState(false);
		};
		streamControlProperties.streamControlStateProperty().addListener(stateListener);
	}

	public void setMaximumRecordingTimeSet(boolean set) {
		maximumRecordingTimeSet = set;
		reschedule();
	}

	/** The maximum time in SECS, MINS or HOURS. */
	public void setMaximumRecordingTimeAndUnits(double time, String units) {
		double factor = switch (units == null ? "SECS" : units) {
			case "MINS" -> 60.0;
			case "HOURS" -> 3600.0;
			default -> 1.0;
		};
		maximumRecordingTimeS = time * factor;
		reschedule();
	}

	public double getMaximumRecordingTimeS() {
		return maximumRecordingTimeS;
	}

	public boolean isMaximumRecordingTimeSet() {
		return maximumRecordingTimeSet;
	}

	/** True from the first data of a stream until it stops. */
	public boolean isStreamRunning() {
		return recording;
	}

	public synchronized void setRecordingState(boolean recording) {
		this.recording = recording;
		reschedule();
	}

	// (re)starts the stop clock from now when recording with a maximum time, else cancels it
	private synchronized void reschedule() {
		if (stopTask != null) {
			stopTask.cancel(false);
			stopTask = null;
		}
		if (recording && maximumRecordingTimeSet && maximumRecordingTimeS > 0) {
			long delayMs = Math.max(1, Math.round(maximumRecordingTimeS * 1000));
			stopTask = scheduler.schedule(() -> Platform.runLater(() -> {
				if (recording) streamControlProperties.onToggleRecording(false, false);
			}), delayMs, TimeUnit.MILLISECONDS);
		}
	}

	public void shutdown() {
		streamControlProperties.streamControlStateProperty().removeListener(stateListener);
		scheduler.shutdownNow();
	}
}
