package zenteRix.deviceXML;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

import java.util.ArrayList;
import java.util.List;

/**
 * A block of features (Triggering, Measure).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Features
{
	@XmlElement(name = "Feature")
	public List<Feature> features = new ArrayList<>();
}
