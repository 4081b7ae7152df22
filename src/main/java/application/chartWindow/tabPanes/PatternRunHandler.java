/*
 * Connects the pattern editor's load, save, run and stop controls to a PatternFileIO and to
 * commands sent through the PatternsTabPane. Run turns the repeat controls into a command option
 * and, only when patternRun returns no error, locks the Run button, shows the Running indicator
 * and starts a RunPatternThread on a one-thread scheduler. Stop Now and Stop At End send "stop" or
 * "end" and then refresh from the device on a new thread. The indicator ignores mouse input, so
 * only this class changes it, and shutdown ends the poller and releases the scheduler's thread.
 */
package application.chartWindow.tabPanes;

import IOCommand.DeviceResponseObject;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.event.EventType;
import javafx.scene.input.MouseEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * 
******************************************************************************
 
 
 This class manages the parts of the Pattern Editor dialog about saving/loading files and running the pattern.
 
 The run button starts a polling thread that reads the run state from the device once a second. When the
 device reports that the pattern has stopped, the poller stops itself, resets the run state indicator,
 re-enables the run button and refreshes the pattern tables from the device.
 *
 ******************************************************************************
 * 
*/

public class PatternRunHandler {

	private final static Logger LOGGER = LoggerFactory.getLogger(PatternRunHandler.class);
	protected PatternsTabPane patternsTabPane = null;
	protected PatternsTabPaneUI controller = null;
	
	/**
	 * One thread, so polls never overlap; every new poller reuses it.
	 */
	private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
	/**
	 * The current poller; startPoller stops the previous one before replacing it.
	 */
	private RunPatternThread poller = null;
	/**
	 * Set to "RUNNING" on Run and overwritten by each poll with the device's reply.
	 */
	private String runningState;
	
	/**
	 * Shared by both indicator states, each of which adds its own background colour.
	 */
	private static final String INDICATOR_STYLE =
			"-fx-opacity: 1; " +	
			"-fx-text-fill: white; " +
			"-fx-font-weight: bold; ";
	
	public PatternRunHandler(PatternsTabPane patternsTabPane) {
		this.patternsTabPane = patternsTabPane;
		this.controller = patternsTabPane.controller;
		init();
	}

	private void init() {
		// One instance per handler, so the chooser and its remembered folder persist between loads
		// and saves.
		PatternFileIO patternFileIO = new PatternFileIO(patternsTabPane);
		PatternEditorWindowUI editorController = patternsTabPane.patternEditorWindow.getController();
		
		editorController.patternLoadBtn.setOnAction(event -> {
			// The device and display are updated only after a successful load; cancelling or an
			// error changes neither.
			if(patternFileIO.loadFromFile()) {
				patternsTabPane.patternTables.updateDevice();
				patternsTabPane.patternTables.updateDisplay();
			}
		});

		editorController.patternSaveBtn.setOnAction(event -> {
			patternFileIO.saveToFile();
		});

		for (EventType<MouseEvent> clickEvent :
				List.of(MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED)) {
			controller.patternStoppedBtn.addEventFilter(clickEvent, event -> {
				event.consume();
			});
		}
		
		controller.patternStoppedBtn.setFocusTraversable(false);
		
		controller.patternRunPatternBtn.setDisable(false);
		controller.patternRunPatternBtn.setOnAction(event -> {
			// null means the run command was accepted; on a message nothing else changes.
			String error = runPattern();
			if(error != null) {
				patternsTabPane.showPatternError("Unable to run the pattern", error);
				return;
			}
			
			/*
			 * Disable the run button and switch the indicator to running.
			 */
			controller.patternRunPatternBtn.setDisable(true);
			showRunningIndicator();
			
			/*
			 * Start the poller and stop when appropriate to poll runState message
			 */
			runningState = "RUNNING";
			startPoller();
		});
		
		showStoppedIndicator();

		// The indicator and Run button are reset at once, while the poller keeps polling until the
		// device reports STOPPED.
		controller.patternStopNowBtn.setOnAction(event -> {
			showStoppedIndicator();
			controller.patternRunPatternBtn.setDisable(false);
			stopPatternNow();
		});

		// The indicator is not reset here; the poller resets it when the device reports STOPPED.
		controller.patternStopAtEndBtn.setOnAction(event -> {
			controller.patternRunPatternBtn.setDisable(false);
			stopPatternAtCycleEnd();
		});
	}
	
	/*
	 * ---------------------------------------------------------------
	 * Stops the poller and shuts down the scheduled executor
	 * ---------------------------------------------------------------
	 */
	
	public void shutdown() {
		// poller is null if Run was never pressed.
		if(poller != null) {
			poller.stop();
		}
		scheduler.shutdown();
	}
	
	/*
	 * ---------------------------------------------------------------
	 * Optical indicator to show that pattern is running
	 * ---------------------------------------------------------------
	 */
	
	private void showStoppedIndicator() {
		controller.patternStoppedBtn.setSelected(false);
		controller.patternStoppedBtn.setText("Stopped");
		controller.patternStoppedBtn.setStyle(
				PatternRunHandler.INDICATOR_STYLE +
				"-fx-background-color: #c62828;");
	}

	private void showRunningIndicator() {
		controller.patternStoppedBtn.setSelected(true);
		controller.patternStoppedBtn.setText("Running");
		controller.patternStoppedBtn.setStyle(
				PatternRunHandler.INDICATOR_STYLE +
				"-fx-background-color: #2e9e3e;");
	}

	/**
	 * CYCLE gives "cycle", COUNT with 3 gives "3", ONCE gives "1"; any other mode, null included,
	 * or COUNT without a count returns an error and sends nothing.
	 */
	private String runPattern() {
		String repeatMode = controller.patternRepeatModeCB.getValue();
		Integer repeatCount = controller.patternRepeatCountSpin.getValue();
		String option;
		if("CYCLE".equals(repeatMode)) {
			option = "cycle";
		}
		else if("COUNT".equals(repeatMode) && repeatCount != null) {
			option = Integer.toString(repeatCount.intValue());
		}
		else if("ONCE".equals(repeatMode)) {
			option = "1";
		}
		else {
			return "The repeat mode has not been set";
		}
		return patternsTabPane.patternRun(option);
	}

	/**
	 * Scheduled at a fixed rate; stop sets the flag and cancels the future without interrupting a
	 * poll already in progress.
	 */
	private class RunPatternThread implements Runnable {
    	/**
    	 * Volatile because startPoller assigns it on the FX thread while run executes on the
    	 * scheduler thread.
    	 */
    	private volatile ScheduledFuture<?> future;
    	private volatile boolean stopped = false;
    	
    	void stop() {
    		stopped = true;
    		ScheduledFuture<?> f = future;
    		if(f != null) {
    			f.cancel(false);
    		} 
     	}
    	
		@Override
		public void run() {
			// With a zero initial delay the first poll can start before the future is stored; the
			// flag then ends every later poll even if cancel had no future to act on.
			if(stopped) {
				return;
			}

			// A failed read is logged and only this poll is skipped; catching it keeps later
			// fixed-rate runs scheduled, which an escaping exception would stop.
			try {
				runningState = patternsTabPane.cmdGetRunPattern();
			}
			catch (RuntimeException e) {
				LOGGER.error("Unable to read the run state", e);
				return;
			}
			
			// Only the exact reply "STOPPED" ends polling.
			if("STOPPED".equals(runningState)) {
				stop();
				
				// Controls may only be changed on the FX thread, and this code runs on the
				// scheduler thread.
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						showStoppedIndicator();
						controller.patternRunPatternBtn.setDisable(false);
						queryDevice();
					}
				});
			}
		}
	}

	private void startPoller() {
		if(poller != null) {
			poller.stop();
		}
		
		poller = new RunPatternThread();
		// First poll immediately, then one every second.
		poller.future = scheduler.scheduleAtFixedRate(poller, 0, 1, TimeUnit.SECONDS);
	}
	
	private void stopPatternNow() {
		patternsTabPane.cmdRunPattern("stop");
		queryDevice();
	}

	private void stopPatternAtCycleEnd() {
		patternsTabPane.cmdRunPattern("end");
		queryDevice();
	}

	/*
	 * Querying the device issues a command for every channel, so do this in a separate
	 * worker thread
	 */
	protected void queryDevice() {
		// Each call starts its own thread, so refreshes never block the caller.
		new Thread(new QueryDeviceThread()).start();
	}

	private class QueryDeviceThread implements Runnable {
		@Override
		public void run() {
			try {
				refreshFromDevice();
			}
			catch (RuntimeException e) {
				LOGGER.error("Unable to refresh the patterns from the device", e);
			}
		}
		
		private void refreshFromDevice() {
			// The tables refresh themselves first, then each channel's voltage is read, e.g.
			// "sig:12v:volt?" for channel "12v".
			patternsTabPane.patternTables.queryDevice();
			
			Set<String> channels = patternsTabPane.patternTables.getPatternTables().keySet();
			Iterator<String> it = channels.iterator();
			while(it.hasNext()) {
				String channel = it.next();
				DeviceResponseObject devResObj = ExecuteCommand.executeCommand(
						patternsTabPane.getVirtualDevice(),
						"sig:" + channel + ":volt?");
				// Failed replies are skipped and keep the earlier stored value; successful ones
				// are stored as a decimal string.
				if(devResObj.isSUCCESS) {
					int valueInt = devResObj.responseValueInt;
					String value = Integer.toString(valueInt);
					patternsTabPane.getVirtualDevice().getVirtualDeviceState().setDeviceStateProperty(
							patternsTabPane,
							"sig:" + channel + ":volt?",
							value);
				}
			}
		}
	}
}
