package zenteRix.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import qis.StandInQis;

import utils.CommonFiles;

import zenteRix.deviceXML.XMLDeviceDefinition;

class HardwareCommonControllerTest
{
	@Test
	void aCommandTheDeviceRefusesComesBackAsAnError() throws Exception
	{
		StandInQis.server();
		XMLDeviceDefinition def = XMLDeviceDefinition.createFromXML(CommonFiles.getApplicationDeviceConfigPath(), "QTL1999.xml");
		CompletableFuture<String> error = new CompletableFuture<>();
		// a device QIS does not know refuses every command
		HardwareCommonController controller = new HardwareCommonController("TCP::QTL0000-00-000", def.supply,
				def.Identity, null, true, false, def.triggering, error::complete);

		controller.initialize();

		assertEquals("An error occurred while sending commands to the device", error.get(5, TimeUnit.SECONDS));
	}
}
