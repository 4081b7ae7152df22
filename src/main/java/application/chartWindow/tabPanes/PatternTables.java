/*
 * Holds the tab's pattern table controls keyed by channel name, in a TreeMap ordered by
 * ChannelNameComparator, and applies operations across them. Clearing and querying act on each
 * table in key order. Pushing to the device hands the whole map to a PatternLoadTaskWorker run
 * through a progress dialog, and display updates go to the tab pane's pattern display.
 */
package application.chartWindow.tabPanes;

import application.chartWindow.tabPanes.controls.PatternLoadTaskWorker;
import application.chartWindow.tabPanes.controls.PatternTableControl;

import java.util.Map;
import java.util.TreeMap;

import utils.comparators.ChannelNameComparator;

public class PatternTables {

	protected PatternsTabPane patternsTabPane;
	/**
	 * getPatternTables returns this same map, not a copy, so callers see and can change it.
	 */
	protected Map<String, PatternTableControl> patternTables;
 
	public PatternTables(
			PatternsTabPane patternsTabPane) {
		this.patternsTabPane = patternsTabPane;
		// The comparator alone decides key order and which keys count as equal.
		this.patternTables = new TreeMap<String, PatternTableControl>(new ChannelNameComparator());
	}
	
	public void addPatternTable(String channel, PatternTableControl patternTableControl) {
		// A second control under an equal key replaces the first.
		patternTables.put(channel, patternTableControl);
	}
	
	public Map<String, PatternTableControl> getPatternTables() {
		return this.patternTables;
	}
	
	public PatternTableControl patternTable(String channel) {
		return this.patternTables.get(channel);
	}
	
	/**
	 * True when a control is stored under this key; PatternFileIO uses it to drop sections for
	 * unknown channels.
	 */
	public boolean isPatternTable(String channel) {
		PatternTableControl patternTable = patternTables.get(channel);
		return patternTable != null;
	}
	
	/* --------------------------------------------------------------------------
	 * Remove all PatternEntries from all the Pattern Tables on the tab.
	 * --------------------------------------------------------------------------
	 */
	
	public void clearTables() {
		for (Map.Entry<String, PatternTableControl> entry : patternTables.entrySet()) {
			PatternTableControl patternTable = entry.getValue();
			patternTable.clearTable();
		}
	}
	
	/* --------------------------------------------------------------------------
	 * Update the display of all patterns
	 * --------------------------------------------------------------------------
	 */

	public void updateDisplay() {
		patternsTabPane.patternDisplay.updateDisplay();
	}

	/* --------------------------------------------------------------------------
	 * Update all the patterns on the device
	 * --------------------------------------------------------------------------
	 */
	
	public void updateDevice() {
		PatternLoadTaskWorker task = new PatternLoadTaskWorker(patternsTabPane, patternTables);
		PatternFileIOProgressDialog progressDialog = new PatternFileIOProgressDialog(patternsTabPane, task);
		// The dialog is linked to the task before show starts the task's thread, so this call must
		// come first.
		task.setProgressDialog(progressDialog);
		progressDialog.show();
	}
	
	public void queryDevice() {
	  	// Each table queries the device for its own channel.
	  	for (Map.Entry<String, PatternTableControl> entry : patternTables.entrySet()) {
	  		PatternTableControl patternTable = entry.getValue();
			patternTable.queryDevice();
	  	}
	}
}
