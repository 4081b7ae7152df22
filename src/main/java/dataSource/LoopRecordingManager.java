package dataSource;

import Channels.ChannelDataType;

import FileIndex.ChannelRecord;
import FileIndex.RecordingMetaData;

import application.ChartWindowController;
import application.QPSIndexFiles;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.time.Duration;

/**
 * Loop recording: the recording keeps only the last loop duration of data, each dense data file
 * being a ring (see FileIO.LoopStreamOutFile). Nothing in this program switches it on, so
 * recordings are written whole.
 */
public class LoopRecordingManager
{
	private static final LoopRecordingManager instance = new LoopRecordingManager ();

	private final boolean enabled = false;
	private final Duration loopDuration = Duration.ofMinutes (1);
	private ChartWindowController chartWindowController;
	private long loopStartTime_mS;

	private LoopRecordingManager ()
	{
	}

	public static LoopRecordingManager getInstance ()
	{
		return instance;
	}

	public boolean isEnabled ()
	{
		return enabled;
	}

	public void initialiseChartWindowController (ChartWindowController chartWindowController)
	{
		this.chartWindowController = chartWindowController;
	}

	/**
	 * A new loop starts now.
	 */
	public void resetTimeline ()
	{
		loopStartTime_mS = System.currentTimeMillis ();
	}

	/**
	 * The number of records of a loop at the sample period (at least one).
	 */
	public long loopRecords (long dt_nS)
	{
		return Math.max (1, loopDuration.toNanos () / Math.max (1, dt_nS));
	}

	/**
	 * Puts the ring files of a saved copy of a loop recording back in record order and makes its
	 * index describe the last loop only.
	 */
	public void save (File recDir) throws IOException
	{
		File[] idxFiles = QPSIndexFiles.fromRecDir (recDir).recDirIndexFiles ();
		if (idxFiles == null) return;
		for (File idxFile : idxFiles)
		{
			RecordingMetaData rmd = new RecordingMetaData (idxFile);
			if (!rmd.read ()) throw new IOException (rmd.errorMsg);
			long loopRecords = loopRecords (rmd.deviceSamplePeriod_uS * 1000L);
			if (rmd.numberRecords <= loopRecords) continue;
			long shiftRecords = rmd.numberRecords % loopRecords;
			for (ChannelRecord channelRecord : rmd.channelRecords)
			{
				if (!channelRecord.storageType ().isDense ()) continue;
				File dataFile = new File (recDir, rmd.fileName + File.separator + rmd.fileNames.get (channelRecord.index));
				rotate (dataFile, shiftRecords * new ChannelDataType (channelRecord.getDataType ()).dataSizeBytes ());
			}
			rmd.firstRecordNumber = rmd.lastRecordNumber - loopRecords + 1;
			rmd.numberRecords = loopRecords;
			if (!rmd.write ()) throw new IOException (rmd.errorMsg);
		}
	}

	/** Moves the first shiftBytes of the file to its end. */
	private static void rotate (File file, long shiftBytes) throws IOException
	{
		try (RandomAccessFile raFile = new RandomAccessFile (file, "rw"))
		{
			byte[] all = new byte[(int) raFile.length ()];
			raFile.readFully (all);
			int shift = (int) (shiftBytes % Math.max (1, all.length));
			raFile.seek (0);
			raFile.write (all, shift, all.length - shift);
			raFile.write (all, 0, shift);
		}
	}
}
