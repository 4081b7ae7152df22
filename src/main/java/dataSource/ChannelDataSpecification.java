package dataSource;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

/**
 * The data specification of a channel as the device describes it (element channelDataSpecification
 * of a channel record): the value type name, where the values come from, and the greatest step
 * expected between two consecutive samples (used by stream validation).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ChannelDataSpecification
{
	/** value type name: BYTE, SHORT, INT, LONG, FLOAT or DOUBLE */
	public String type = "";

	/** the source of the values (e.g. the device measurement that feeds the channel) */
	public String source = "";

	/** greatest difference expected between consecutive samples; null when not specified */
	public Double greatestDataDiff = null;

	public ChannelDataSpecification()
	{
	}

	public Double getGreatestDataDiff()
	{
		return greatestDataDiff;
	}
}
