package zenteRix.deviceXML;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XMLDeviceDefinitionTest
{
	@Test
	void shippedDefinitionIsReadWhenTheDeviceConfigFolderLacksIt(@TempDir Path emptyDeviceConfig)
	{
		XMLDeviceDefinition def = XMLDeviceDefinition.createFromXML(emptyDeviceConfig + "/", "QTL1999.xml");

		assertTrue(def.Identity.isPPM());
		assertEquals("QTL1999", def.Identity.Part);
		assertEquals("12V", def.supply.getSupplyChannels().getFirst().getName());
		Feature powerControl = def.supply.getFeatures().getFirst();
		assertEquals("PowerControl", powerControl.getName());
		assertEquals("OutputModeCheck", powerControl.getParam().getFirst().getName());
		Feature recordTrigger = def.triggering.features.getFirst();
		assertEquals(List.of("RISING", "FALLING"), recordTrigger.getParamList().get(1).getValueList());
		assertEquals("FaultReporting", def.selfTest.getFeature().getName());
	}
}
