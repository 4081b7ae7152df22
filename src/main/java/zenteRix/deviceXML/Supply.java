package zenteRix.deviceXML;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

import java.util.ArrayList;
import java.util.List;

/**
 * The power supply part of a device definition: its channels and features.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Supply
{
	@XmlElement(name = "Channel")
	private List<Channel> channels = new ArrayList<>();

	@XmlElement(name = "Feature")
	private List<Feature> features = new ArrayList<>();

	public List<Channel> getSupplyChannels()
	{
		return channels;
	}

	public List<Feature> getFeatures()
	{
		return features;
	}
}
