package zenteRix.deviceXML;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

import java.util.ArrayList;
import java.util.List;

/**
 * The PolledMeasurements block of a device definition: measurements the device offers by query
 * rather than in its stream, one feature each.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class PolledMeasurements
{
	@XmlElement(name = "Feature")
	private List<Feature> features = new ArrayList<>();

	public List<Feature> getFeatures()
	{
		return features;
	}
}
