package zenteRix.deviceXML;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

/**
 * Who the device is. Class names its family: PPM, PAM, PPM_PAM, PAM_AC or Breaker.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Identity
{
	@XmlElement(name = "Description")
	public String Description;

	@XmlElement(name = "Class")
	public String Class;

	@XmlElement(name = "Part")
	public String Part;

	@XmlElement(name = "FwVersion")
	public String FwVersion;

	private boolean isClass(String name)
	{
		return Class != null && Class.trim().equalsIgnoreCase(name);
	}

	public boolean isPPM()
	{
		return isClass("PPM");
	}

	/** A power analysis module; a PPM_PAM is one too. */
	public boolean isPAM()
	{
		return isClass("PAM") || isPPM_PAM();
	}

	public boolean isPPM_PAM()
	{
		return isClass("PPM_PAM");
	}

	public boolean isPAM_AC()
	{
		return isClass("PAM_AC");
	}

	public boolean isBreakerMeasureDevice()
	{
		return isClass("Breaker");
	}
}
