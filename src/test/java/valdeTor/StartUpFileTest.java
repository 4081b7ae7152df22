package valdeTor;

import static org.junit.jupiter.api.Assertions.*;

import Channels.ChannelInfoRecord;

import FileIndex.ChannelRecord;
import FileIndex.RecordingMetaData;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartUpFileTest
{
	private static final String[][] CHANNELS = { { "Current", "I1" }, { "Current", "I2" }, { "Voltage", "V1" } };

	/** data000.dat and one 3-byte data file per channel, holding the channel's index. */
	private static void makeRecording (File recDir) throws IOException
	{
		File dataDir = new File (recDir, "data000");
		dataDir.mkdirs ();
		RecordingMetaData rmd = new RecordingMetaData (new File (recDir, "data000.dat"));
		rmd.fileName = "data000";
		rmd.deviceSamplePeriod_uS = 100;
		rmd.numberRecords = 3;
		rmd.lastRecordNumber = 2;
		for (int i = 0; i < CHANNELS.length; i++)
		{
			String fileName = String.format ("data000_%03d_000000000", i);
			rmd.channelRecords.add (new ChannelRecord (i, CHANNELS[i][0], CHANNELS[i][1], "A", "true", "10", "BYTE", "DENSE"));
			rmd.fileNames.add (fileName);
			Files.write (new File (dataDir, fileName).toPath (), new byte[] { (byte) i, (byte) i, (byte) i });
		}
		rmd.numChannelDescriptors = CHANNELS.length;
		assertTrue (rmd.write ());
	}

	private static ChannelInfoRecord channel (String group, String channel)
	{
		ChannelInfoRecord cir = new ChannelInfoRecord ();
		cir.setGroup (group);
		cir.setChannel (channel);
		return cir;
	}

	@Test
	void channelsMarkedForDeletionAreGoneOnTheNextOpen (@TempDir Path dir) throws IOException
	{
		File recDir = dir.toFile ();
		makeRecording (recDir);

		assertTrue (new StartUpFile (recDir).saveChannelsToDelete (List.of (channel ("Current", "I2"))));
		assertTrue (new File (recDir, "startUp.properties").exists ());

		// the next open of the recording runs the pending edits first
		assertTrue (new StartUpFile (recDir).load ());

		assertFalse (new File (recDir, "startUp.properties").exists ());
		File[] dataFiles = new File (recDir, "data000").listFiles ();
		assertEquals (2, dataFiles.length);
		RecordingMetaData rmd = new RecordingMetaData (new File (recDir, "data000.dat"));
		assertTrue (rmd.read ());
		assertEquals (2, rmd.numChannelDescriptors);
		assertNull (rmd.groupChannelChannelRecord ("Current", "I2"));
		ChannelRecord v1 = rmd.groupChannelChannelRecord ("Voltage", "V1");
		assertEquals (1, v1.index);
		assertEquals (List.of ("data000_000_000000000", "data000_001_000000000"), rmd.fileNames);
		// V1's data moved to the file of index 1
		assertArrayEquals (new byte[] { 2, 2, 2 }, Files.readAllBytes (new File (recDir, "data000/data000_001_000000000").toPath ()));
	}

	@Test
	void aChannelNotInTheRecordingFailsAndStaysPending (@TempDir Path dir) throws IOException
	{
		File recDir = dir.toFile ();
		makeRecording (recDir);
		new StartUpFile (recDir).saveChannelsToDelete (List.of (channel ("Power", "P9")));

		assertFalse (new StartUpFile (recDir).load ());

		assertTrue (new File (recDir, "startUp.properties").exists ());
		assertEquals (3, new File (recDir, "data000").listFiles ().length);
	}
}
