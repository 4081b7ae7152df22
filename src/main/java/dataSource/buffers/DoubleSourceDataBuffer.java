package dataSource.buffers;

/**
 * A source data buffer of double values.
 */
public class DoubleSourceDataBuffer extends SourceDataBuffer
{
	/**
	 * @param startRecNumber first record number, -1 for a buffer that holds no records yet
	 * @param numberElements capacity in values
	 */
	public DoubleSourceDataBuffer(long startRecNumber, int numberElements)
	{
		super(startRecNumber, numberElements);
	}
}
