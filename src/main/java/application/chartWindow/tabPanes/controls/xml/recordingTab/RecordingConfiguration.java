package application.chartWindow.tabPanes.controls.xml.recordingTab;

import java.util.ArrayList;
import java.util.List;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * The recording setup of the recording tab, saved with each recording
 * (recordingConfiguration.xml): the synthetic channels recorded with it.
 */
@XmlRootElement(name = "RecordingConfiguration")
@XmlAccessorType(XmlAccessType.FIELD)
public class RecordingConfiguration {

	@XmlElement(name = "SyntheticChannel")
	private List<SyntheticChannelEntry> syntheticChannels = new ArrayList<>();

	public List<SyntheticChannelEntry> getSyntheticChannels() {
		return syntheticChannels;
	}

	public void setSyntheticChannels(List<SyntheticChannelEntry> syntheticChannels) {
		this.syntheticChannels = new ArrayList<>(syntheticChannels);
	}
}
