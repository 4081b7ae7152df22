package application.chartWindow.tabPanes.controls.performance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testsupport.FxTestSupport.await;
import static testsupport.FxTestSupport.onFx;
import static testsupport.FxTestSupport.runFx;

import Channels.ChannelInfoRecord;
import Channels.ChannelSourceType;

import IOCommand.CmdStruct;

import application.ChartWindow;
import application.ChartWindowController;
import application.LiveChartWindowTest;

import deviceUI.ChartMode;

import jakarta.xml.bind.JAXBContext;

import java.io.StringReader;
import java.util.List;

import javafx.scene.Parent;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;
import javafx.stage.Window;

import norroRen.DeviceUIController;

import org.junit.jupiter.api.Test;

import qis.QISIOServer;
import qis.StandInQis;

import zenteRix.virtualDevice.VirtualDevice;

/** Stream validation: the device checks its stream, the channel's committed values are checked and the breaks recorded. */
class DeviceStreamValidationRecordsTest
{
	@Test
	void recordsTheRecordsThatBreakTheCounter() throws Exception
	{
		// a 16-bit counter: steps of 1, wrapping from 65535 to 0
		ChannelInfoRecord counter = (ChannelInfoRecord) JAXBContext.newInstance(ChannelInfoRecord.class).createUnmarshaller()
				.unmarshal(new StringReader("<channel><name>Counter</name><channelDataSpecification><type>SHORT</type>"
						+ "<greatestDataDiff>65535</greatestDataDiff></channelDataSpecification></channel>"));
		DeviceStreamValidationRecords records = new DeviceStreamValidationRecords();
		counter.setDeviceStreamValidationRecords(records, 0);
		assertTrue(counter.isStreamValidationEnabled());

		for (double value : new double[] {65534, 65535, 0, 1, 3, 4})
		{
			counter.setMostRecentNewValue(value);
			counter.commitMostRecentValue();
		}

		DeviceStreamValidationRecords.ChannelRecords channel = records.getChannelRecords().getFirst();
		assertEquals(6, channel.getValuesProcessed());
		assertEquals(List.of(5L), channel.getErrorRecNos());
		assertEquals(1, records.getTotalErrorCount());
	}

	@Test
	void validationWindowShowsTheFiguresOfAPamDevicesStream() throws Exception
	{
		// a power analysis module, built from the definition it reports as the main controller builds it
		String pam = "TCP::QTL1998-01-001";
		QISIOServer server = StandInQis.server();
		CmdStruct definition = new CmdStruct(pam + " config:supports?");
		server.executeCommand(definition);
		VirtualDevice device = new VirtualDevice(pam, new DeviceUIController(server),
				String.join("", definition.response.subList(0, definition.response.size() - 1)), ChartMode.LiveIdle);
		ChartWindow window = null;
		try
		{
			window = LiveChartWindowTest.openLiveView(device);
			ChartWindowController controller = window.getChartWindowController();
			DeviceStreamValidationWindow validation = onFx(() -> new DeviceStreamValidationWindow(controller));
			runFx(validation::show);
			Parent pane = onFx(() -> Window.getWindows().stream().filter(w -> w instanceof Stage stage && "Device Stream Validation".equals(stage.getTitle()))
					.findFirst().orElseThrow().getScene().getRoot());
			runFx(() -> ((CheckBox) pane.lookup(".check-box")).setSelected(true));
			runFx(controller::startStream);
			// the device's count of the stripes it checked, polled each second while the stream runs
			TextArea text = (TextArea) pane.lookup(".text-area");
			await(() -> text.getText().matches("(?s).*\"stripesChecked\": [1-9].*"));
			runFx(controller::stopStream);
			await(() -> !controller.getIsStreamRunningProperty().get());
			runFx(validation::onShutdown);
		}
		finally
		{
			LiveChartWindowTest.close(window, device);
		}
	}

	@Test
	void aChannelWithoutAGreatestStepIsNotValidated()
	{
		ChannelInfoRecord channel = new ChannelInfoRecord("Current", "I", "A", "Power", true, ChannelSourceType.MAINSTREAM, true, 1000);
		DeviceStreamValidationRecords records = new DeviceStreamValidationRecords();
		channel.setDeviceStreamValidationRecords(records, 0);

		assertFalse(channel.isStreamValidationEnabled());
		assertTrue(records.getChannelRecords().isEmpty());
	}
}
