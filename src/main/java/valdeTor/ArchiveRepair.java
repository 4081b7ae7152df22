package valdeTor;

import FileIndex.ChannelRecord;
import FileIndex.RecordingMetaData;

import application.QPSIndexFiles;

import Channels.ChannelDataType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mends the record range of a recording whose index files were not brought up to date, e.g. when
 * the program stopped while recording: a device group's range is set from the records its dense
 * data files hold, and the user group (data001) takes group 0's range.
 */
public class ArchiveRepair
{
	private static final Logger LOGGER = LoggerFactory.getLogger (ArchiveRepair.class);

	private final File recDir;

	public ArchiveRepair (String recDir)
	{
		this.recDir = new File (recDir);
	}

	public boolean inNeedOfRepair ()
	{
		return !repairs ().isEmpty ();
	}

	/**
	 * Writes the mended index files; false when one cannot be written.
	 */
	public boolean repair ()
	{
		for (RecordingMetaData rmd : repairs ())
		{
			LOGGER.info ("Repairing record range of {}: {} records from {}", rmd.idxFile, rmd.numberRecords, rmd.firstRecordNumber);
			if (!rmd.write ()) return false;
		}
		return true;
	}

	/**
	 * The index files whose range differs from the data, with the range mended.
	 */
	private List<RecordingMetaData> repairs ()
	{
		List<RecordingMetaData> repairs = new ArrayList<> ();
		File[] idxFiles = QPSIndexFiles.fromRecDir (recDir).recDirIndexFiles ();
		if (idxFiles == null) return repairs;

		RecordingMetaData group0 = null;
		RecordingMetaData user = null;
		for (File idxFile : idxFiles)
		{
			RecordingMetaData rmd = new RecordingMetaData (idxFile);
			if (!rmd.read ()) continue;
			if ("data001".equalsIgnoreCase (rmd.fileName))
			{
				user = rmd;
				continue;
			}
			long records = denseRecords (rmd);
			if (records >= 0 && records != rmd.numberRecords)
			{
				rmd.numberRecords = records;
				rmd.lastRecordNumber = rmd.firstRecordNumber + records - 1;
				repairs.add (rmd);
			}
			if (rmd.groupId == 0) group0 = rmd;
		}
		if (user != null && group0 != null && (user.numberRecords != group0.numberRecords
				|| user.firstRecordNumber != group0.firstRecordNumber || user.lastRecordNumber != group0.lastRecordNumber))
		{
			user.numberRecords = group0.numberRecords;
			user.firstRecordNumber = group0.firstRecordNumber;
			user.lastRecordNumber = group0.lastRecordNumber;
			repairs.add (user);
		}
		return repairs;
	}

	/**
	 * The whole records all dense data files of the group hold; -1 when it has none.
	 */
	private long denseRecords (RecordingMetaData rmd)
	{
		long records = -1;
		for (ChannelRecord channelRecord : rmd.channelRecords)
		{
			if (!channelRecord.storageType ().isDense () || channelRecord.index >= rmd.fileNames.size ()) continue;
			File dataFile = new File (recDir, rmd.fileName + File.separator + rmd.fileNames.get (channelRecord.index));
			int size = new ChannelDataType (channelRecord.getDataType ()).dataSizeBytes ();
			if (!dataFile.exists () || size <= 0) continue;
			long fileRecords = dataFile.length () / size;
			records = records < 0 ? fileRecords : Math.min (records, fileRecords);
		}
		return records;
	}
}
