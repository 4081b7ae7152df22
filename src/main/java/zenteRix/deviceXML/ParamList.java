package zenteRix.deviceXML;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;

import java.util.ArrayList;
import java.util.List;

/**
 * A named list of values: &lt;ParamList name="..."&gt;&lt;Value&gt;...&lt;/Value&gt;...&lt;/ParamList&gt;.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ParamList
{
	@XmlAttribute(name = "name")
	private String name;

	@XmlElement(name = "Value")
	private List<String> values = new ArrayList<>();

	public String getName()
	{
		return name;
	}

	public List<String> getValueList()
	{
		return values;
	}
}
