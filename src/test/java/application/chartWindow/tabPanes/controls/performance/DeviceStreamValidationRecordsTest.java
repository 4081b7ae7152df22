package application.chartWindow.tabPanes.controls.performance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Channels.ChannelInfoRecord;
import Channels.ChannelSourceType;

import jakarta.xml.bind.JAXBContext;

import java.io.StringReader;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Stream validation: the channel's committed values are checked and the breaks recorded. */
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
	void aChannelWithoutAGreatestStepIsNotValidated()
	{
		ChannelInfoRecord channel = new ChannelInfoRecord("Current", "I", "A", "Power", true, ChannelSourceType.MAINSTREAM, true, 1000);
		DeviceStreamValidationRecords records = new DeviceStreamValidationRecords();
		channel.setDeviceStreamValidationRecords(records, 0);

		assertFalse(channel.isStreamValidationEnabled());
		assertTrue(records.getChannelRecords().isEmpty());
	}
}
