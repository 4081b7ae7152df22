package FileIO;

import static org.junit.jupiter.api.Assertions.*;

import Channels.ChannelInfoRecord;

import FileIndex.StreamFileIndex;
import FileIndex.StreamFileIndexType;

import dataSource.DataStorage;
import dataSource.StreamHeader_V2;
import dataSource.buffers.SourceDataBufferList;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testsupport.FxTestSupport;

class IndexedFileSetTest
{
	private static double current (long recNo)
	{
		return recNo * 0.5;
	}

	private static double digital (long recNo)
	{
		return (recNo / 4) % 2;
	}

	@Test
	void recordedGroupIsWrittenToIndexAndDataFilesAndReadBackOnReopen (@TempDir Path dir) throws IOException
	{
		FxTestSupport.settings ();
		DataStorage.getInstance ().getDataFormatVersion ().initialise ();
		String recDir = dir.toFile ().getPath () + File.separator;

		// a device header: one group at 1 ms, an analogue and a digital channel
		StreamHeader_V2 header = new StreamHeader_V2 (List.of ("version=2", "group=0,1000000", "Current,I1,mA", "Digital,D0,bit"));
		IndexedFileSet writer = new IndexedFileSet (recDir, "data", header, 0, StreamFileIndexType.BUFFER, n -> { });
		List<ChannelInfoRecord> cirs = header.getDetailsList (0);
		for (int block = 0; block < 2; block++)
		{
			SourceDataBufferList list = new SourceDataBufferList (cirs, block * 10L, 10);
			double[] i1 = new double[10];
			double[] d0 = new double[10];
			for (int k = 0; k < 10; k++)
			{
				i1[k] = current (block * 10L + k);
				d0[k] = digital (block * 10L + k);
			}
			list.getSourceDataBuffer (0).setData (i1, 0, 10);
			list.getSourceDataBuffer (1).setData (d0, 0, 10);
			writer.writeDataList (list);
		}
		writer.closeIndexRecord ();
		for (StreamOutFile outFile : writer.getOutFiles ()) outFile.closeRW ();
		writer.getStreamFileIndex ().close ();

		// reopen as the program does for a recording on disk
		StreamFileSet reopened = new StreamFileSet (recDir);
		StreamFileIndex index = reopened.getStreamFileIndex ();
		assertEquals (20L, index.getNoRecords ());
		assertEquals (19L, index.getLastRecordNumber ());
		List<ChannelInfoRecord> readCirs = index.header.getDetailsList (0);
		assertEquals ("I1", readCirs.get (0).getChannel ());
		assertTrue (readCirs.get (0).getChannelStorageType ().isDense ());
		assertTrue (readCirs.get (1).getChannelStorageType ().isSparse ());   // digital channels sparse in 2.2

		StreamFileSet reader = new StreamFileSet (false, index, index.firstIndexRecord.getFileNameStrs ());
		assertTrue (reader.getInFiles ().get (1).isSparseFile ());
		SourceDataBufferList read = reader.readData (new ArrayList<> (readCirs), 5, 12);
		double[] i1 = read.getSourceDataBuffer (0).getDataDouble ();
		double[] d0 = read.getSourceDataBuffer (1).getDataDouble ();
		for (int k = 0; k < 12; k++)
		{
			assertEquals (current (5 + k), i1[k], 1e-12, "I1 record " + (5 + k));
			assertEquals (digital (5 + k), d0[k], 1e-12, "D0 record " + (5 + k));
		}
		reader.closeDataFilesRO ();
	}
}
