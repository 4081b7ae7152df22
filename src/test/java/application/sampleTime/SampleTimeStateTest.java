package application.sampleTime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testsupport.FxTestSupport.await;

import application.LiveChartWindowTest;
import application.chartWindow.tabPanes.ExecuteCommand;

import dataSource.LiveSource;

import java.util.List;

import org.junit.jupiter.api.Test;

import qis.QISManager;

import zenteRix.virtualDevice.VirtualDevice;

/**
 * The stand-in's device has two sample-rate groups: the live sample time state is multi-rate from
 * the start, and a group's sample time it sends becomes that group's period in the next stream.
 */
class SampleTimeStateTest
{
	@Test
	void aDeviceWithTwoStreamGroupsIsMultiRateAndAGroupsSampleTimeReachesItsStream() throws Exception
	{
		VirtualDevice virtualDevice = LiveChartWindowTest.openDevice();
		LiveSource liveSource = new LiveSource(null, QISManager.getInstance().getQISIOServerBlocking(),
				virtualDevice.getDeviceConnection().getRawDeviceName());
		try
		{
			SampleTimeState state = new SampleTimeState(virtualDevice, null);
			assertTrue(state.isMultiRate());
			assertEquals(List.of(0, 1), state.getGrpNumbers());
			assertEquals(List.of("12V", "5V"), state.getDeviceGroups());
			assertEquals(2, state.getGroupFixtureChannelsMap().get(1).size());

			state.sendSampleTimeUpdateToDevice(1, "100mS");
			await(() -> "100mS".equals(ExecuteCommand.executeCommand(virtualDevice, "stream:avg:1?").responseString));

			assertTrue(liveSource.cmdStartStream());
			assertTrue(liveSource.saveHeaderFromCmd(liveSource.cmdReadStreamHeader().response));
			assertTrue(liveSource.streamHeader.isMultiRate());
			assertEquals(1_000_000L, liveSource.streamHeader.getSamplePeriod_nS(0));
			assertEquals(100_000_000L, liveSource.streamHeader.getSamplePeriod_nS(1));
		}
		finally
		{
			liveSource.cmdTerminateStream();
			virtualDevice.shutdown();
		}
	}
}
