package dataSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Channels.ChannelInfoRecord;

import FileIO.IndexedFileSet;
import FileIO.StreamFileSet;
import FileIO.StreamOutFile;

import FileIndex.InternalIndexRecord;
import FileIndex.StreamFileIndexType;

import dataSource.buffers.SourceDataBuffer;
import dataSource.buffers.SourceDataBufferList;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import norroRen.DeviceInfoBase;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testsupport.FxTestSupport;

import utils.stats.CacheConfig;
import utils.stats.CacheStats;
import utils.stats.StatsProperties;
import utils.stats.StatsTimelineCacheLive;

/**
 * A stream's samples go through the live source (header, stream buffer) into a recording, which
 * opens again by path with the same values and statistics; a user channel is added and logged.
 */
class StreamRecordingTest
{
	private static final double[][] SAMPLES = {{1, 10}, {2, 20}, {3, 30}, {4, 40}, {5, 50}, {6, 60}, {7, 70}, {8, 80}};

	@TempDir
	Path tempDir;

	private SourceDataGroupList lastBlock;

	@BeforeAll
	static void settings()
	{
		FxTestSupport.settings();
	}

	/** records SAMPLES (two channels, 1 ms) into dir/rec and returns the recording path */
	private String record() throws Exception
	{
		StreamSource live = new StreamSource(new DeviceInfoBase("USB:DEV-1", "dev1"), new DeviceChannels(), null, "USB:DEV-1", StreamRecordModes.RECORD);
		assertTrue(live.saveHeaderFromCmd(List.of("version=2", "group=0,1000000", "Power,V,V", "Power,I,A", ">")));
		StreamHeader_V2 header = live.streamHeader;

		// the ppm stream buffer: header length 4, values per stripe, stripe count, first record, stripes
		ByteBuffer bb = ByteBuffer.allocate(16 + SAMPLES.length * 16);
		bb.putInt(4).putInt(2).putInt(SAMPLES.length).putInt(0);
		for (double[] stripe : SAMPLES) bb.putDouble(stripe[0]).putDouble(stripe[1]);
		bb.flip();
		bb.getInt();
		live.groupDataToFileQ = new LinkedBlockingQueue<>();
		assertEquals(SAMPLES.length, live.ppmStreamBufferToFile(bb, 4));
		SourceDataGroupList block = live.groupDataToFileQ.take();
		lastBlock = block;

		String recDir = tempDir.resolve("rec").toString();
		new File(recDir).mkdirs();
		IndexedFileSet group0 = new IndexedFileSet(recDir + File.separator, "data", header, 0, StreamFileIndexType.BUFFER, n -> {});
		group0.writeDataList(block.getOuterGroupBufferList()[0]);
		group0.closeIndexRecord();
		for (StreamOutFile out : group0.getOutFiles()) out.closeRW();
		group0.getStreamFileIndex().close();
		return recDir;
	}

	@Test
	void recordingOpensWithTheStreamedValuesAndRangeStats() throws Exception
	{
		String recDir = record();

		FileSource archive = new FileSource(recDir, new DeviceChannels(), false);
		assertEquals(SAMPLES.length, archive.getRecordCount());
		ArrayList<ChannelInfoRecord> channels = new ArrayList<>(archive.streamHeader.getDetailsList(0));
		assertEquals(2, channels.size());

		// values, read back through the index of the reopened recording
		IndexedFileSet set0 = archive.fileSet.indexedFileSets.get(0);
		ReadSolution solution = new ReadSolution(set0.getStreamFileIndex().getIndexListForRange(1, 0, -1, SAMPLES.length), 0);
		InternalIndexRecord iir = solution.rangeList.get(0);
		StreamFileSet files = new StreamFileSet(false, set0.getStreamFileIndex(), iir.getFileNameStrs());
		files.fileSetIndexRecord = iir;
		SourceDataBufferList block = new DataStreamView(channels, solution, new StreamFileSet[] {files}).getNextBlock(SAMPLES.length);
		for (int c = 0; c < 2; c++)
		{
			SourceDataBuffer sdb = block.getSourceDataBuffer(c);
			assertEquals(SAMPLES.length, sdb.getValidDataElementLen());
			for (int i = 0; i < SAMPLES.length; i++) assertEquals(SAMPLES[i][c], sdb.getDataDouble()[i], 0.0);
		}

		// statistics over records 2..5 through the file source's read
		ReadRequestBlock rrb = new ReadRequestBlock();
		rrb.requestedChannels = channels;
		rrb.bufferDataStats = new BufferDataStats[] {new BufferDataStatsFull(), new BufferDataStatsFull()};
		rrb.statsFlag = true;
		rrb.reqStartRecordNumber = 2;
		rrb.reqEndRecordNumber = 5;
		rrb.requestLength = 4;
		archive.readData(rrb, "test", partial -> {});
		GroupedSourceDataBufferLists result = rrb.returnQueue.poll();
		assertNotNull(result);
		assertEquals(SourceDataBufferListErrorCode.Ok, result.errorCode);
		BufferDataStatsFull current = (BufferDataStatsFull) result.getGroupedList().getFirst().getSourceDataBuffer(1).bufferDataStats;
		assertEquals(4, current.getCount());
		assertEquals(30.0, current.getMeasuredDataMin(), 0.0);
		assertEquals(60.0, current.getMeasuredDataMax(), 0.0);
		assertEquals(45.0, current.getMean(), 1e-9);
		archive.shutdown();
	}

	@Test
	void userChannelIsAddedAndLoggedValuesReadBack() throws Exception
	{
		String recDir = record();

		StreamSource source = new StreamSource(new DeviceChannels(), recDir);
		assertTrue(source.createUserChannel("Mark", "User", "V", "no"));
		ChannelInfoRecord mark = source.channelInfoRecord("User", "Mark");
		assertNotNull(mark);
		// 1 ms records: 2.5 ms falls in record 2
		assertTrue(source.logValueAt_nS(mark, 2_500_000L, 5.0));
		assertTrue(source.logValueAt_nS(mark, 5_000_000L, 7.0));
		assertEquals(7.0, mark.getMostRecentValue(), 0.0);
		source.getRwFileSource().flush();
		source.shutdown();

		// reopened, the user channel is part of the recording and holds its values from record 2 on
		StreamSource reopened = new StreamSource(new DeviceChannels(), recDir);
		ChannelInfoRecord again = reopened.channelInfoRecord("User", "Mark");
		assertNotNull(again);
		ReadRequestBlock rrb = new ReadRequestBlock();
		// the user channel alone: its group is not the first; records 0 and 1 hold no value
		rrb.requestedChannels = new ArrayList<>(List.of(again));
		rrb.bufferDataStats = new BufferDataStats[] {new BufferDataStatsFull()};
		rrb.statsFlag = true;
		rrb.reqStartRecordNumber = 0;
		rrb.reqEndRecordNumber = 7;
		rrb.requestLength = 8;
		reopened.getRwFileSource().readData(rrb, "test", partial -> {});
		BufferDataStatsFull stats = (BufferDataStatsFull) rrb.bufferDataStats[0];
		assertEquals(5.0, stats.getMeasuredDataMin(), 0.0);
		assertEquals(7.0, stats.getMeasuredDataMax(), 0.0);
		reopened.shutdown();
	}

	@Test
	void liveStatsCacheGivesRangeStatsWhenTheRecordingOpensAgain() throws Exception
	{
		String recDir = record();
		CacheConfig.setIsLiveCaching(true);
		CacheStats.getInstance().setBinSize(4);
		StatsTimelineCacheLive cache = new StatsTimelineCacheLive();
		assertTrue(cache.isEnabled());
		cache.initialise(recDir);
		cache.start();
		cache.cache(lastBlock);
		// the cache works on its own thread: wait for both full bins of both channels
		File statsDat = new File(recDir, "stats" + File.separator + "stats.dat");
		for (int i = 0; i < 200 && Files.readAllLines(statsDat.toPath()).stream().filter(l -> l.contains(":dev,")).count() < 4; i++)
			Thread.sleep(10);
		cache.stop();
		CacheConfig.setIsLiveCaching(false);

		new CacheConfig(recDir).configure();
		assertTrue(CacheStats.getInstance().isInitialised());
		Map<String, StatsProperties> whole = CacheStats.getInstance().statsFromBinsOnly(0, 7);
		assertEquals(8, whole.get("power:i:dev").count);
		assertEquals(45.0, whole.get("power:i:dev").mean(), 1e-9);
		// records 2..5 cut both bins: their parts come from the data file
		StatsProperties part = CacheStats.getInstance().stats(2, 5).get("power:v:dev");
		assertEquals(4, part.count);
		assertEquals(3.0, part.min, 0.0);
		assertEquals(6.0, part.max, 0.0);
		CacheStats.getInstance().close();
	}
}
