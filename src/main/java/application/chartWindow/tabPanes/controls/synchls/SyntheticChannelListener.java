package application.chartWindow.tabPanes.controls.synchls;

import application.chartWindow.tabPanes.controls.xml.recordingTab.SyntheticChannelEntry;

import java.util.List;

/**
 * Told the synthetic channel entries whenever they change.
 */
public interface SyntheticChannelListener {
	void syntheticChannelsChanged(List<SyntheticChannelEntry> entries);
}
