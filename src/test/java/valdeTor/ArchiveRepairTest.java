package valdeTor;

import static org.junit.jupiter.api.Assertions.*;

import FileIO.IndexedFileSet;
import FileIO.StreamOutFile;

import FileIndex.RecordingMetaData;
import FileIndex.StreamFileIndexType;

import dataSource.DataStorage;
import dataSource.StreamHeader_V2;
import dataSource.buffers.SourceDataBufferList;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArchiveRepairTest
{
	@Test
	void aRecordingCutShortGetsTheRecordRangeOfItsDataFilesOnOpen (@TempDir Path dir) throws IOException
	{
		DataStorage.getInstance ().getDataFormatVersion ().setDataStorageVersion ("2.0");
		String recDir = dir.toFile ().getPath () + File.separator;
		StreamHeader_V2 header = new StreamHeader_V2 (List.of ("version=2", "group=0,1000000", "Current,I1,mA"));
		IndexedFileSet writer = new IndexedFileSet (recDir, "data", header, 0, StreamFileIndexType.BUFFER, n -> { });
		writer.writeDataList (new SourceDataBufferList (header.getDetailsList (0), 0, 25));
		// the program stops here: the data is on disk, the index still says no records
		for (StreamOutFile outFile : writer.getOutFiles ()) outFile.closeRW ();
		RecordingMetaData before = new RecordingMetaData (new File (recDir, "data000.dat"));
		assertTrue (before.read ());
		assertEquals (0, before.numberRecords);

		assertTrue (ValdeTor.repairRecording (recDir));

		RecordingMetaData after = new RecordingMetaData (new File (recDir, "data000.dat"));
		assertTrue (after.read ());
		assertEquals (25, after.numberRecords);
		assertEquals (24, after.lastRecordNumber);
		assertFalse (new ArchiveRepair (recDir).inNeedOfRepair ());
		DataStorage.getInstance ().getDataFormatVersion ().initialise ();
	}
}
