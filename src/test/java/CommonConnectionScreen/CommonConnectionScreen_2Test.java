package CommonConnectionScreen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testsupport.FxTestSupport.onFx;

import application.ConnectionVerification;
import application.Globals;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import org.junit.jupiter.api.Test;

import qis.QISIOServer;
import qis.StandInQis;

class CommonConnectionScreen_2Test
{
	@Test
	void listedDeviceChosenOnTheScreenIsHandedBack() throws Exception
	{
		StandInQis.server();
		CommonConnectionScreenData data = new CommonConnectionScreenData();
		CommonConnectionScreen_2 screen = new CommonConnectionScreen_2(null, data);
		CompletableFuture<ConnectionVerification> result = new CompletableFuture<>();
		Platform.runLater(() -> result.complete(screen.showModal()));

		// once QIS's list reaches the screen, the user picks the device
		long end = System.currentTimeMillis() + 10_000;
		while (System.currentTimeMillis() < end)
		{
			boolean picked = onFx(() -> {
				boolean listed = screen.isShowing() && !data.getDevices().isEmpty();
				if (listed)
					screen.chooseDevice(data.getDevices().getFirst());
				return listed;
			});
			if (picked)
				break;
			Thread.sleep(100);
		}

		assertTrue(result.get(10, TimeUnit.SECONDS).isValid());
		assertEquals(StandInQis.DEVICE, Globals.STREAM_CONTROL_PROPERTIES.getRawDeviceString());
		assertEquals("QTL1999-02-001", Globals.STREAM_CONTROL_PROPERTIES.getUserDeviceString());
		assertEquals(CommonConnectionScreenData.ConnectionType.DEVICE, data.getConnectionType());
	}

	@Test
	void chosenDeviceIsCheckedByItsSelfTest() throws Exception
	{
		QISIOServer server = StandInQis.server();
		CommonConnectionScreen_2 screen = new CommonConnectionScreen_2(null, new CommonConnectionScreenData());

		assertTrue(screen.verify(server, StandInQis.DEVICE).isValid());

		// a device that refuses: asked about once, then not again
		ConnectionVerification first = screen.verify(server, "TCP::QTL0000-00-000");
		assertEquals(ConnectionVerification.Verification.FAIL, first.getVerification());
		assertTrue(first.getErrorMessage().contains("Invalid or No Longer Valid"));
		assertEquals(ConnectionVerification.Verification.PAST_FAIL,
				screen.verify(server, "TCP::QTL0000-00-000").getVerification());
	}
}
