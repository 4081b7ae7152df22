package zenteRix.virtualDevice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import application.chartWindow.tabPanes.ExecuteCommand;

import deviceUI.ChartMode;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import norroRen.DeviceUIController;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import qis.QISIOServer;
import qis.StandInQis;

import utils.CommonFiles;

import zenteRix.controller.CommonController;
import zenteRix.model.CommonDeviceState;
import zenteRix.model.PowerState;

class VirtualDeviceTest
{
	private VirtualDevice virtualDevice;

	@BeforeEach
	void open() throws Exception
	{
		QISIOServer server = StandInQis.server();
		// as qpsMainController.createVirtualDevice does without a live definition
		virtualDevice = new VirtualDevice(StandInQis.DEVICE, new DeviceUIController(server),
				CommonFiles.getApplicationDeviceConfigPath(), "QTL1999.xml", ChartMode.LiveIdle);
	}

	@AfterEach
	void close()
	{
		virtualDevice.shutdown();
	}

	private static void await(BooleanSupplier condition) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 10_000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
			Thread.sleep(50);
		assertTrue(condition.getAsBoolean());
	}

	@Test
	void opensOnTheListedDeviceAndItsStatePollerRuns() throws Exception
	{
		CompletableFuture<DeviceProperties> polled = new CompletableFuture<>();
		virtualDevice.getDeviceStatePoller().addDevicePropertiesListener(polled::complete);

		DeviceProperties properties = polled.get(5, TimeUnit.SECONDS);
		assertEquals("OK", properties.getTestState());
		assertTrue(properties.getIsValidConnection());
		assertTrue(virtualDevice.getIdentity().isPPM());
		assertEquals(StandInQis.DEVICE, virtualDevice.getDeviceConnection().getRawDeviceName());
	}

	@Test
	void powerAndOutputModeReachTheDeviceAndReadBack() throws Exception
	{
		CommonController controller = virtualDevice.getCommonController();
		// initialisation reads the device state in the background
		await(() -> controller.getCommonDeviceState() != null
				&& !CommonDeviceState.UNKNOWN_OUTPUT_MODE.equals(controller.getCommonDeviceState().getOutputMode()));
		CommonDeviceState state = controller.getCommonDeviceState();

		controller.runPowerEvent(PowerState.OUTPUT_OFF);
		await(() -> state.getPowerState() == PowerState.OUTPUT_OFF);
		assertEquals("OFF", ExecuteCommand.executeCommand(virtualDevice, "run:pow?").responseString);

		controller.runPowerEvent(PowerState.OUTPUT_ON);
		await(() -> state.getPowerState() == PowerState.OUTPUT_ON);
		assertEquals("ON", ExecuteCommand.executeCommand(virtualDevice, "run:pow?").responseString);

		assertTrue(controller.applyOutputMode("3V3"));
		assertEquals("3V3", state.getOutputMode());
		assertEquals("3V3", ExecuteCommand.executeCommand(virtualDevice, "conf:out:mode?").responseString);
	}
}
