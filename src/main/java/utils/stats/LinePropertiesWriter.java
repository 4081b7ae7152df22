package utils.stats;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes bin statistics as text lines to a cache file: a header ("version=", "binSize=",
 * "numberBins=") and then one line per bin, "key,startRecNo,endRecNo,count,min,max,sum,sumSqs,
 * integral". Closing the file writes its properties file (stats.properties or tl.properties) beside
 * it.
 */
public class LinePropertiesWriter
{
	private static final Logger LOGGER = LoggerFactory.getLogger(LinePropertiesWriter.class);

	public final File file;
	private final boolean isTextFile;
	private final Map<String, ChannelRecord> channelStats;
	private final boolean isTimeline;
	private int numberBins;
	private int binSize;
	private String versionNumber = "1.0";
	private BufferedWriter writer;
	private int binsWritten = 0;

	public LinePropertiesWriter(File file, boolean isTextFile, Map<String, ChannelRecord> channelStats, int numberBins, int binSize, boolean isTimeline)
	{
		this.file = file;
		this.isTextFile = isTextFile;
		this.channelStats = channelStats;
		this.numberBins = numberBins;
		this.binSize = binSize;
		this.isTimeline = isTimeline;
	}

	public File getFile()
	{
		return file;
	}

	public boolean isTextFile()
	{
		return isTextFile;
	}

	public void setVersionNumber(String versionNumber)
	{
		this.versionNumber = versionNumber;
	}

	public void setBinSize(int binSize)
	{
		this.binSize = binSize;
	}

	public void setNumberBins(int numberBins)
	{
		this.numberBins = numberBins;
	}

	/** opens the file for writing from its start and writes the header */
	public synchronized void openFile()
	{
		try
		{
			file.getParentFile().mkdirs();
			writer = new BufferedWriter(new FileWriter(file, false));
			binsWritten = 0;
			writeHeader();
		}
		catch (IOException exception)
		{
			LOGGER.error("Error opening cache file {}", file, exception);
			writer = null;
		}
	}

	public synchronized void closeFile()
	{
		if (writer == null) return;
		try
		{
			writer.close();
		}
		catch (IOException exception)
		{
			LOGGER.error("Error closing cache file {}", file, exception);
		}
		writer = null;
		propertiesFile().setGenerateSuccess(true);
	}

	public CachePropertiesFile propertiesFile()
	{
		String name = isTimeline ? "tl.properties" : "stats.properties";
		return new CachePropertiesFile(new File(file.getParentFile(), name), versionNumber, binSize,
				numberBins >= 0 ? numberBins : binsWritten);
	}

	public synchronized void writeHeader() throws IOException
	{
		if (writer == null) return;
		writer.write("version=" + versionNumber);
		writer.newLine();
		writer.write("binSize=" + binSize);
		writer.newLine();
		writer.write("numberBins=" + numberBins);
		writer.newLine();
	}

	/** writes the record's bins (a live record holds just its live bin) */
	public synchronized void writeChannelRecord(ChannelRecord channelRecord) throws IOException
	{
		if (writer == null) return;
		for (String line : channelRecord.fileStatsBinsLines(versionNumber))
		{
			writer.write(line);
			writer.newLine();
			binsWritten++;
		}
		writer.flush();
	}

	/** writes every record's bins */
	public synchronized void writeAll() throws IOException
	{
		synchronized (channelStats)
		{
			for (ChannelRecord channelRecord : channelStats.values())
			{
				if (channelRecord != null) writeChannelRecord(channelRecord);
			}
		}
	}
}
