package zenteRix.deviceXML;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

/**
 * The self-test block: &lt;SelfTest&gt;&lt;Feature name="FaultReporting"&gt;...&lt;/SelfTest&gt;.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class SelfTest
{
	@XmlElement(name = "Feature")
	private Feature feature;

	public Feature getFeature()
	{
		return feature;
	}
}
