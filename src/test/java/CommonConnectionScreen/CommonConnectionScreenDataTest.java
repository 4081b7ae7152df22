package CommonConnectionScreen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testsupport.FxTestSupport.onFx;

import java.util.List;

import javafx.application.Platform;

import org.junit.jupiter.api.Test;

import qis.QISIOServer;
import qis.StandInQis;

class CommonConnectionScreenDataTest
{
	@Test
	void qisDeviceListReachesTheScreenData() throws Exception
	{
		QISIOServer server = StandInQis.server();
		CommonConnectionScreenData data = CommonConnectionScreenData.getInstance();
		Platform.runLater(() -> data.watch(server));

		long end = System.currentTimeMillis() + 10_000;
		List<CommonConnectionScreenData.DeviceListEntry> devices = List.of();
		while (devices.isEmpty() && System.currentTimeMillis() < end)
		{
			Thread.sleep(200);
			devices = onFx(() -> List.copyOf(data.getDevices()));
		}
		assertEquals(4, devices.size());
		assertEquals(StandInQis.DEVICE, devices.getFirst().rawName());
		assertEquals("QTL1999-02-001", devices.getFirst().userName());
	}

	@Test
	void linesNamingNoDeviceAreSkipped()
	{
		CommonConnectionScreenData data = new CommonConnectionScreenData();
		data.setDeviceList(List.of("No devices found", "2) USB::QTL2000-01-007"));
		assertEquals(1, data.getDevices().size());
		assertEquals("USB::QTL2000-01-007", data.getDevices().getFirst().rawName());
		assertTrue(data.getDevices().getFirst().details().isEmpty());
	}
}
