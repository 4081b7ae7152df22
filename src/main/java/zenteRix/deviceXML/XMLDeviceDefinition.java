package zenteRix.deviceXML;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.File;
import java.io.InputStream;
import java.io.IOException;
import java.io.StringReader;

/**
 * A device definition, read from the device's XML ("config:supports?" reply or its file under the
 * DeviceConfig folder):
 * <pre>
 * &lt;Device&gt;
 *   &lt;Identity&gt;&lt;Description/&gt;&lt;Class/&gt;&lt;Part/&gt;&lt;FwVersion/&gt;&lt;/Identity&gt;
 *   &lt;Supply&gt;&lt;Channel name=".."&gt;&lt;Param/&gt;..&lt;/Channel&gt;&lt;Feature name=".." value=".."&gt;..&lt;/Feature&gt;&lt;/Supply&gt;
 *   &lt;Triggering&gt;&lt;Feature/&gt;..&lt;/Triggering&gt;
 *   &lt;Measure&gt;&lt;Feature/&gt;..&lt;/Measure&gt;
 *   &lt;SelfTest&gt;&lt;Feature/&gt;&lt;/SelfTest&gt;
 * &lt;/Device&gt;
 * </pre>
 */
@XmlRootElement(name = "Device")
@XmlAccessorType(XmlAccessType.FIELD)
public class XMLDeviceDefinition
{
	/** Where the definition files ship inside the program, for a DeviceConfig folder without them. */
	static final String BUNDLED_FOLDER = "/DeviceConfig/";

	@XmlElement(name = "Identity")
	public Identity Identity;

	@XmlElement(name = "Supply")
	public Supply supply = new Supply();

	@XmlElement(name = "Triggering")
	public Features triggering;

	@XmlElement(name = "Measure")
	public Features measure = new Features();

	@XmlElement(name = "SelfTest")
	public SelfTest selfTest;

	private static JAXBContext context;

	private static synchronized JAXBContext context() throws JAXBException
	{
		if (context == null)
			context = JAXBContext.newInstance(XMLDeviceDefinition.class);
		return context;
	}

	/**
	 * Reads path + fileName; when the DeviceConfig folder has no such file, the copy shipped with
	 * the program is read.
	 */
	public static XMLDeviceDefinition createFromXML(String path, String fileName)
	{
		try
		{
			File file = new File(path, fileName);
			if (file.isFile())
				return (XMLDeviceDefinition) context().createUnmarshaller().unmarshal(file);
			try (InputStream in = XMLDeviceDefinition.class.getResourceAsStream(BUNDLED_FOLDER + fileName))
			{
				if (in == null)
					throw new IllegalArgumentException("No device definition " + fileName + " in " + path);
				return (XMLDeviceDefinition) context().createUnmarshaller().unmarshal(in);
			}
		}
		catch (JAXBException | IOException e)
		{
			throw new IllegalArgumentException("Cannot read device definition " + fileName, e);
		}
	}

	public static XMLDeviceDefinition createFromXML(String xml)
	{
		try
		{
			return (XMLDeviceDefinition) context().createUnmarshaller().unmarshal(new StringReader(xml));
		}
		catch (JAXBException e)
		{
			throw new IllegalArgumentException("Cannot read device definition", e);
		}
	}
}
