package FileIO;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A dense data file opened for reading: raw values, record k at k times the value size. The first
 * handle in the lists is the file's own.
 */
public class StreamInFile extends DataInFileBase
{
	private static final Logger LOGGER = LoggerFactory.getLogger (StreamInFile.class);

	protected final String fileBaseDir;
	protected final String baseFileName;
	protected final List<RandomAccessFile> raFiles = new ArrayList<> ();
	protected final List<FileChannel> fileChannels = new ArrayList<> ();

	public StreamInFile (String fileBaseDir, String baseFileName)
	{
		this.fileBaseDir = fileBaseDir;
		this.baseFileName = baseFileName;
	}

	@Override
	public void open () throws FileNotFoundException
	{
		RandomAccessFile raFile = new RandomAccessFile (fileBaseDir + baseFileName, "r");
		raFiles.add (raFile);
		fileChannels.add (raFile.getChannel ());
		isOpen = true;
	}

	@Override
	public long position ()
	{
		try
		{
			return fileChannels.getFirst ().position ();
		} catch (IOException e)
		{
			return -1;
		}
	}

	@Override
	public boolean position (long pos)
	{
		try
		{
			fileChannels.getFirst ().position (pos);
			return true;
		} catch (IOException e)
		{
			LOGGER.error ("Error positioning {}{}", fileBaseDir, baseFileName, e);
			return false;
		}
	}

	@Override
	public int read (ByteBuffer buff) throws IOException
	{
		FileChannel channel = fileChannels.getFirst ();
		int total = 0;
		while (buff.hasRemaining ())
		{
			int n = channel.read (buff);
			if (n < 0) return total == 0 ? -1 : total;
			total += n;
		}
		return total;
	}

	@Override
	public void closeRO ()
	{
		for (RandomAccessFile raFile : raFiles)
		{
			try
			{
				raFile.close ();
			} catch (IOException e)
			{
				LOGGER.error ("Error closing {}{}", fileBaseDir, baseFileName, e);
			}
		}
		raFiles.clear ();
		fileChannels.clear ();
		isOpen = false;
	}

	@Override
	public void closeRW ()
	{
		closeRO ();
	}
}
