package zenteRix.deviceXML;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;

import java.util.ArrayList;
import java.util.List;

/**
 * A supply channel, e.g. &lt;Channel name="5V"&gt; with Params Type, NominalVoltage, MaxVoltage.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Channel
{
	@XmlAttribute(name = "name")
	private String name;

	@XmlElement(name = "Param")
	private List<Param> param = new ArrayList<>();

	public String getName()
	{
		return name;
	}

	public List<Param> getParam()
	{
		return param;
	}
}
