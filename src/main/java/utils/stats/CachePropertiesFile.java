package utils.stats;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The properties file beside a cache file (stats.properties, tl.properties): version, bin size,
 * number of bins and whether the cache file was generated completely.
 */
public class CachePropertiesFile
{
	private static final Logger LOGGER = LoggerFactory.getLogger(CachePropertiesFile.class);

	public static final String VERSION = "version";
	public static final String BIN_SIZE = "binSize";
	public static final String NUMBER_BINS = "numberBins";
	public static final String GENERATE_SUCCESS = "generateSuccess";

	private final File file;
	private final String version;
	private final int binSize;
	private final int numberBins;

	public CachePropertiesFile(File file, String version, int binSize, int numberBins)
	{
		this.file = file;
		this.version = version;
		this.binSize = binSize;
		this.numberBins = numberBins;
	}

	public File getFile()
	{
		return file;
	}

	public boolean setGenerateSuccess(boolean success)
	{
		Properties p = new Properties();
		p.setProperty(VERSION, version);
		p.setProperty(BIN_SIZE, String.valueOf(binSize));
		p.setProperty(NUMBER_BINS, String.valueOf(numberBins));
		p.setProperty(GENERATE_SUCCESS, String.valueOf(success));
		return store(file, p);
	}

	/** writes p to file, making its folder first; false (logged) when it can't be written */
	static boolean store(File file, Properties p)
	{
		file.getParentFile().mkdirs();
		try (Writer writer = new FileWriter(file))
		{
			p.store(writer, null);
			return true;
		}
		catch (IOException exception)
		{
			LOGGER.error("Error writing {}", file, exception);
			return false;
		}
	}
}
