package application.chartWindow.tabPanes.controls.xml.recordingTab;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;

/**
 * A synthetic (function) channel: a channel computed from recorded channels by an expression, e.g.
 * power from voltage and current.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class SyntheticChannelEntry {
	@XmlAttribute public String name;
	@XmlAttribute public String group;
	@XmlAttribute public String expression;
	@XmlAttribute public String units;
	@XmlAttribute public boolean enabled;

	public SyntheticChannelEntry() {
	}

	public SyntheticChannelEntry(String name, String group, String expression, String units, boolean enabled) {
		this.name = name;
		this.group = group;
		this.expression = expression;
		this.units = units;
		this.enabled = enabled;
	}
}
