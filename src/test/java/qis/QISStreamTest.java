package qis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import IOCommand.CmdStruct;

import dataSource.DeviceChannels;
import dataSource.LiveSource;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.jupiter.api.Test;

class QISStreamTest
{
	@Test
	void streamDeliversSamplesToTheLiveSource() throws Exception
	{
		LiveSource liveSource = new LiveSource(new DeviceChannels(), StandInQis.server(), StandInQis.DEVICE);

		assertTrue(liveSource.cmdStartStream());
		Thread.sleep(100);
		CmdStruct cmd = liveSource.cmdReadStreamData();
		liveSource.cmdStopStream();

		// bulk reply read by QISSocketConnection: header (5, total size), the stripe count of each
		// of the two groups, then the samples, fastest group first
		ByteBuffer data = cmd.bBuffer;
		assertNotNull(data);
		data.order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(5, data.getInt());
		assertEquals(data.limit(), data.order(ByteOrder.BIG_ENDIAN).getInt());
		int stripes = data.order(ByteOrder.LITTLE_ENDIAN).getInt();
		int slowStripes = data.getInt();
		assertTrue(stripes > 0);
		assertEquals(16 + (stripes + slowStripes) * 16, data.limit());
		assertEquals(12.0, data.getDouble(), 1e-9);
		assertTrue(liveSource.cmdQueryStream().response.getFirst().toLowerCase().startsWith("stopped"));
	}
}
