package FileIndex;

import com.elsano.qc.utils.Utilities;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import utils.pairs.StringPair;

/**
 * Reads a version 1 index file (data000.idx, data101.idx). It is text: a format line, "key=value"
 * lines for the sample period and record range, and one "channel=" line per channel with group,
 * channel, units and data file name, tab separated, in data file order. Version 1 channels are all
 * dense doubles.
 */
public class IdxFileReader
{
	static final String FORMAT_LINE = "#QPS index 1";

	private final String idxFile;
	private int samplePeriod_uS;
	private long firstRecordNumber;
	private long lastRecordNumber = -1;
	private final List<String[]> channels = new ArrayList<> ();

	public IdxFileReader (String idxFile)
	{
		this.idxFile = idxFile;
	}

	public boolean read ()
	{
		List<String> lines;
		try
		{
			lines = Files.readAllLines (new File (idxFile).toPath (), StandardCharsets.UTF_8);
		} catch (IOException e)
		{
			return false;
		}
		if (lines.isEmpty () || !lines.getFirst ().equals (FORMAT_LINE)) return false;
		channels.clear ();
		try
		{
			for (String line : lines.subList (1, lines.size ()))
			{
				if (line.isEmpty ()) continue;
				int eq = line.indexOf ('=');
				if (eq < 0) return false;
				String value = line.substring (eq + 1);
				switch (line.substring (0, eq))
				{
					case "samplePeriod_uS" -> samplePeriod_uS = Integer.parseInt (value);
					case "firstRecordNumber" -> firstRecordNumber = Long.parseLong (value);
					case "lastRecordNumber" -> lastRecordNumber = Long.parseLong (value);
					case "channel" ->
					{
						String[] fields = value.split ("\t", -1);
						if (fields.length != 4) return false;
						channels.add (fields);
					}
					default -> { }
				}
			}
		} catch (NumberFormatException e)
		{
			return false;
		}
		return true;
	}

	/**
	 * Key is the group, value the channel, in file order.
	 */
	public StringPair[] groupChannels ()
	{
		StringPair[] pairs = new StringPair[channels.size ()];
		for (int i = 0; i < pairs.length; i++)
		{
			pairs[i] = new StringPair (channels.get (i)[0], channels.get (i)[1]);
		}
		return pairs;
	}

	/**
	 * The version 2 metadata of the same group: dataNNN gives group 0 for data000 and nn for
	 * data1nn; every channel is a dense double. idxFile is still the .idx path: callers set the
	 * .dat path before writing.
	 */
	public RecordingMetaData toRecordingMetaData ()
	{
		RecordingMetaData rmd = new RecordingMetaData (idxFile);
		String dataDirName = Utilities.filenameNoExtension (new File (idxFile).getName ());
		int dataSetNumber = Integer.parseInt (dataDirName.substring (dataDirName.length () - 3));
		int groupId = dataSetNumber >= 100 ? dataSetNumber - 100 : dataSetNumber;

		rmd.groupId = groupId;
		rmd.deviceHeaderVersion = 1;
		rmd.deviceChannelsInfo = groupId;
		rmd.deviceSamplePeriod_uS = samplePeriod_uS;
		rmd.firstRecordNumber = firstRecordNumber;
		rmd.lastRecordNumber = lastRecordNumber;
		rmd.numberRecords = lastRecordNumber - firstRecordNumber + 1;
		rmd.fileName = dataDirName;
		rmd.numChannelDescriptors = channels.size ();
		for (int i = 0; i < channels.size (); i++)
		{
			String[] fields = channels.get (i);
			rmd.channelRecords.add (new ChannelRecord (i, fields[0], fields[1], fields[2], "true", "1000000", "DOUBLE",
					ChannelRecord.DENSE));
			rmd.fileNames.add (fields[3]);
		}
		return rmd;
	}
}
