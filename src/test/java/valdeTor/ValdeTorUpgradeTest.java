package valdeTor;

import static org.junit.jupiter.api.Assertions.*;

import FileIndex.ChannelRecord;
import FileIndex.RecordingMetaData;

import application.QPSFile;

import dataSource.DataStorage;
import dataSource.StreamHeader_V2;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ValdeTorUpgradeTest
{
	@Test
	void aVersion1RecordingGetsVersion2MetadataAndVersion (@TempDir Path dir) throws IOException
	{
		File recDir = dir.toFile ();
		File qps = new File (recDir, "rec.qps");
		QPSFile.fromQPSFile (qps).update (Map.of ("Started", "2020 01 02 03:04:05", "Device", "dev"));
		Files.write (new File (recDir, "data000.idx").toPath (), List.of ("#QPS index 1", "samplePeriod_uS=250",
				"firstRecordNumber=0", "lastRecordNumber=99", "channel=Current\tI1\tmA\tI1.dat", "channel=Digital\tD0\tbit\tD0.dat"));
		new File (recDir, "data000").mkdirs ();
		Files.write (new File (recDir, "data000/I1.dat").toPath (), new byte[800]);
		Files.write (new File (recDir, "data000/D0.dat").toPath (), new byte[800]);
		DataStorage.getInstance ().getDataFormatVersion ().initialise ();

		assertTrue (ValdeTor.isV1DataStorage (qps));
		ValdeTor.checkAndConvertOldRecording (qps);

		assertFalse (ValdeTor.isV1DataStorage (qps));
		assertEquals (DataStorage.getInstance ().getDataFormatVersion ().getDataStorageVersionString (), QPSFile.fromQPSFile (qps).dsVersion ());
		RecordingMetaData rmd = new RecordingMetaData (new File (recDir, "data000.dat"));
		assertTrue (rmd.read ());
		assertEquals (100, rmd.numberRecords);
		assertEquals (250, rmd.deviceSamplePeriod_uS);
		ChannelRecord d0 = rmd.dataFileNameToChannelRecord ("D0.dat");
		assertEquals ("D0", d0.getChannel ());
		assertTrue (d0.isDigital ());
		assertTrue (d0.storageType ().isDense ());
		assertEquals ("DOUBLE", d0.getDataType ().toUpperCase ());
		// the upgraded recording opens: its header lists both channels at the v1 sample period
		StreamHeader_V2 header = new StreamHeader_V2 (recDir.getPath ());
		assertEquals (2, header.getDetailsList (0).size ());
		assertEquals (250_000, header.getSamplePeriod_nS ());
		assertTrue (new ArchiveValidation (recDir.getPath ()).validate ());
	}

	@Test
	void aFileThatIsNotARecordingIsLeftAsItIs (@TempDir Path dir) throws IOException
	{
		File qps = new File (dir.toFile (), "x.qps");
		Files.writeString (qps.toPath (), "this is not a recording\n");
		DataStorage.getInstance ().getDataFormatVersion ().initialise ();

		// what opening a recording runs first
		ValdeTor.checkAndConvertOldRecording (qps);

		assertEquals ("this is not a recording\n", Files.readString (qps.toPath ()));
	}
}
