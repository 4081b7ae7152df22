package zenteRix.deviceXML;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;

/**
 * A named value in a device definition: &lt;Param name="..." value="..."/&gt;.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Param
{
	@XmlAttribute(name = "name")
	private String name;

	@XmlAttribute(name = "value")
	private String value;

	public String getName()
	{
		return name;
	}

	public String getValue()
	{
		return value;
	}
}
