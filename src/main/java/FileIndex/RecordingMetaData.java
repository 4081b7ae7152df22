package FileIndex;

import Channels.ChannelInfoRecord;

import application.QPSIndexFiles;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The metadata of one channel group, kept in the group's dataNNN.dat index file in the recording
 * directory. The file is text: "key=value" lines for the group values, then one "channel=" line per
 * channel (tab separated, see ChannelRecord) and one "file=" line per data file, in channel index
 * order.
 */
public class RecordingMetaData
{
	static final String FORMAT_LINE = "#QPS recording metadata 2";

	public String idxFile;
	public String errorMsg;

	public int groupId;
	/** -1 marks a multi-rate recording. */
	public int deviceHeaderVersion;
	/** For multi-rate recordings, the device group of this data group. */
	public int deviceChannelsInfo;
	public int deviceSamplePeriod_uS;

	public long firstRecordNumber;
	public long lastRecordNumber = -1;
	public long numberRecords;

	public int numChannelDescriptors;
	/** The data directory, e.g. data000. */
	public String fileName;
	/** Data file names, indexed by channel record index. */
	public List<String> fileNames = new ArrayList<> ();
	public List<ChannelRecord> channelRecords = new ArrayList<> ();

	public RecordingMetaData (File idxFile)
	{
		this.idxFile = idxFile.getAbsolutePath ();
	}

	public RecordingMetaData (String idxFile)
	{
		this.idxFile = idxFile;
	}

	public RecordingMetaData (RecordingMetaData other)
	{
		idxFile = other.idxFile;
		errorMsg = other.errorMsg;
		groupId = other.groupId;
		deviceHeaderVersion = other.deviceHeaderVersion;
		deviceChannelsInfo = other.deviceChannelsInfo;
		deviceSamplePeriod_uS = other.deviceSamplePeriod_uS;
		firstRecordNumber = other.firstRecordNumber;
		lastRecordNumber = other.lastRecordNumber;
		numberRecords = other.numberRecords;
		numChannelDescriptors = other.numChannelDescriptors;
		fileName = other.fileName;
		fileNames = new ArrayList<> (other.fileNames);
		channelRecords = new ArrayList<> ();
		for (ChannelRecord channelRecord : other.channelRecords)
		{
			channelRecords.add (new ChannelRecord (channelRecord));
		}
	}

	public void setIdxFile (String idxFile)
	{
		this.idxFile = idxFile;
	}

	/**
	 * Replaces the values held with those of the file. Returns false, with errorMsg set, when the
	 * file cannot be read or a line cannot be parsed.
	 */
	public boolean read ()
	{
		List<String> lines;
		try
		{
			lines = Files.readAllLines (new File (idxFile).toPath (), StandardCharsets.UTF_8);
		} catch (IOException e)
		{
			errorMsg = "Error reading " + idxFile + ": " + e.getMessage ();
			return false;
		}
		if (lines.isEmpty () || !lines.getFirst ().equals (FORMAT_LINE))
		{
			errorMsg = "Not a recording metadata file: " + idxFile;
			return false;
		}
		fileNames = new ArrayList<> ();
		channelRecords = new ArrayList<> ();
		try
		{
			for (String line : lines.subList (1, lines.size ()))
			{
				if (line.isEmpty ()) continue;
				int eq = line.indexOf ('=');
				if (eq < 0)
				{
					errorMsg = "Bad line in " + idxFile + ": " + line;
					return false;
				}
				String key = line.substring (0, eq);
				String value = line.substring (eq + 1);
				switch (key)
				{
					case "groupId" -> groupId = Integer.parseInt (value);
					case "deviceHeaderVersion" -> deviceHeaderVersion = Integer.parseInt (value);
					case "deviceChannelsInfo" -> deviceChannelsInfo = Integer.parseInt (value);
					case "deviceSamplePeriod_uS" -> deviceSamplePeriod_uS = Integer.parseInt (value);
					case "firstRecordNumber" -> firstRecordNumber = Long.parseLong (value);
					case "lastRecordNumber" -> lastRecordNumber = Long.parseLong (value);
					case "numberRecords" -> numberRecords = Long.parseLong (value);
					case "numChannelDescriptors" -> numChannelDescriptors = Integer.parseInt (value);
					case "fileName" -> fileName = value;
					case "file" -> fileNames.add (value);
					case "channel" ->
					{
						ChannelRecord channelRecord = ChannelRecord.fromLine (value);
						if (channelRecord == null)
						{
							errorMsg = "Bad channel line in " + idxFile + ": " + value;
							return false;
						}
						channelRecords.add (channelRecord);
					}
					default -> { } // keys of other versions are ignored
				}
			}
		} catch (NumberFormatException e)
		{
			errorMsg = "Bad number in " + idxFile + ": " + e.getMessage ();
			return false;
		}
		errorMsg = null;
		return true;
	}

	/**
	 * Writes the values held to idxFile, replacing the file.
	 */
	public boolean write ()
	{
		File file = new File (idxFile);
		try (BufferedWriter writer = Files.newBufferedWriter (file.toPath (), StandardCharsets.UTF_8))
		{
			writer.write (FORMAT_LINE);
			writer.newLine ();
			writeValue (writer, "groupId", groupId);
			writeValue (writer, "deviceHeaderVersion", deviceHeaderVersion);
			writeValue (writer, "deviceChannelsInfo", deviceChannelsInfo);
			writeValue (writer, "deviceSamplePeriod_uS", deviceSamplePeriod_uS);
			writeValue (writer, "firstRecordNumber", firstRecordNumber);
			writeValue (writer, "lastRecordNumber", lastRecordNumber);
			writeValue (writer, "numberRecords", numberRecords);
			writeValue (writer, "numChannelDescriptors", numChannelDescriptors);
			writeValue (writer, "fileName", fileName);
			for (ChannelRecord channelRecord : channelRecords)
			{
				writeValue (writer, "channel", channelRecord.toLine ());
			}
			for (String name : fileNames)
			{
				writeValue (writer, "file", name);
			}
		} catch (IOException e)
		{
			errorMsg = "Error writing " + idxFile + ": " + e.getMessage ();
			return false;
		}
		errorMsg = null;
		return true;
	}

	private static void writeValue (BufferedWriter writer, String key, Object value) throws IOException
	{
		writer.write (key + "=" + value);
		writer.newLine ();
	}

	/**
	 * The channel record of a data file, found through the file's position in fileNames; null when
	 * the file is not listed or no record has that index.
	 */
	public ChannelRecord dataFileNameToChannelRecord (String dataFileName)
	{
		int index = fileNames.indexOf (dataFileName);
		if (index < 0) return null;
		for (ChannelRecord channelRecord : channelRecords)
		{
			if (channelRecord.index == index) return channelRecord;
		}
		return null;
	}

	/**
	 * Group and channel are matched ignoring case; null when no record matches.
	 */
	public ChannelRecord groupChannelChannelRecord (String group, String channel)
	{
		for (ChannelRecord channelRecord : channelRecords)
		{
			if (channelRecord.getGroup ().equalsIgnoreCase (group) && channelRecord.getChannel ().equalsIgnoreCase (channel))
			{
				return channelRecord;
			}
		}
		return null;
	}

	/**
	 * The metadata of the recording's index file that lists the channel; null when none does or
	 * an index file cannot be read.
	 */
	public static RecordingMetaData channelRMD (File recDir, ChannelInfoRecord cir)
	{
		File[] idxFiles = QPSIndexFiles.fromRecDir (recDir).recDirIndexFiles ();
		if (idxFiles == null) return null;
		for (File idxFile : idxFiles)
		{
			RecordingMetaData rmd = new RecordingMetaData (idxFile);
			if (!rmd.read ()) return null;
			if (rmd.groupChannelChannelRecord (cir.getGroup (), cir.getChannel ()) != null) return rmd;
		}
		return null;
	}
}
