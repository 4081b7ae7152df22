package FileIO;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A data file of one channel, read from a byte position.
 */
public abstract class DataInFileBase
{
	public boolean isOpen;

	public abstract void open () throws FileNotFoundException;

	public abstract void closeRO ();

	public abstract void closeRW ();

	public abstract long position ();

	/**
	 * False when the position cannot be set.
	 */
	public abstract boolean position (long pos);

	/**
	 * Fills buff from the position; the number of bytes read, -1 at the end of the file.
	 */
	public abstract int read (ByteBuffer buff) throws IOException;

	public boolean isSparseFile ()
	{
		return false;
	}
}
