package zenteRix.deviceXML;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;

import java.util.ArrayList;
import java.util.List;

/**
 * A device capability, e.g. &lt;Feature name="PowerControl" value="1"&gt; with its Params and
 * ParamLists.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Feature
{
	@XmlAttribute(name = "name")
	private String name;

	@XmlAttribute(name = "value")
	private String value;

	@XmlElement(name = "Param")
	private List<Param> param = new ArrayList<>();

	@XmlElement(name = "ParamList")
	private List<ParamList> paramList = new ArrayList<>();

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	public List<Param> getParam()
	{
		return param;
	}

	public List<ParamList> getParamList()
	{
		return paramList;
	}
}
