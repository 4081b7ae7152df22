package FileIO;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A channel's data file opened for writing, named &lt;base&gt;_&lt;CCC&gt;_&lt;FFFFFFFFF&gt; with the channel
 * index CCC and the file number F, e.g. data000_002_000000000. Writes append to the file.
 */
public class StreamOutFile extends DataInFileBase
{
	private static final Logger LOGGER = LoggerFactory.getLogger (StreamOutFile.class);

	protected final String fileBaseDir;
	protected final String baseFileName;
	protected final int fileIndex;
	protected int fileNumber;
	protected RandomAccessFile raFile;
	protected FileChannel fileChannel;

	public StreamOutFile (String fileBaseDir, String baseFileName, int fileIndex, int fileNumber)
	{
		this.fileBaseDir = fileBaseDir;
		this.baseFileName = baseFileName;
		this.fileIndex = fileIndex;
		this.fileNumber = fileNumber;
	}

	public String fileName ()
	{
		return baseFileName + "_" + String.format ("%03d", fileIndex) + "_" + String.format ("%09d", fileNumber);
	}

	public File file ()
	{
		return new File (fileBaseDir, fileName ());
	}

	/**
	 * Creates the directory and the file when missing and positions at the end of the file.
	 */
	@Override
	public void open () throws FileNotFoundException
	{
		new File (fileBaseDir).mkdirs ();
		raFile = new RandomAccessFile (file (), "rw");
		fileChannel = raFile.getChannel ();
		try
		{
			fileChannel.position (fileChannel.size ());
		} catch (IOException e)
		{
			throw new FileNotFoundException ("Cannot position at the end of " + file () + ": " + e.getMessage ());
		}
		isOpen = true;
	}

	public void write (ByteBuffer buff) throws IOException
	{
		while (buff.hasRemaining ())
		{
			fileChannel.write (buff);
		}
	}

	public void incFileNumber ()
	{
		fileNumber++;
	}

	@Override
	public long position ()
	{
		try
		{
			return fileChannel.position ();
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
			fileChannel.position (pos);
			return true;
		} catch (IOException e)
		{
			return false;
		}
	}

	@Override
	public int read (ByteBuffer buff) throws IOException
	{
		return fileChannel.read (buff);
	}

	@Override
	public void closeRW ()
	{
		if (raFile == null) return;
		try
		{
			raFile.close ();
		} catch (IOException e)
		{
			LOGGER.error ("Error closing {}", file (), e);
		}
		raFile = null;
		fileChannel = null;
		isOpen = false;
	}

	@Override
	public void closeRO ()
	{
		closeRW ();
	}
}
