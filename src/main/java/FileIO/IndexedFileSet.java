/*
 * Writes and reads one group of channel data streams, one data file per data element, and ties
 * those files to a StreamFileIndex whose current index record holds the file names and the record
 * range written so far. The constructors set up the index and one base directory per element, and
 * the writing constructors then open an output file per element and start an index record at
 * record 0. writeDataList passes a list of per-element buffers through writeToFile, which turns
 * each buffer's typed array into bytes, and then advances the index record's last record number
 * and record count. On the split path, the current record is closed, every file rolls to its next
 * number, and a new record carries on from the following record number. The index, the per-element
 * counts and the current index record are state shared by all of these methods.
 */
package FileIO;

import Channels.ChannelDataType;
import Channels.ChannelInfoRecord;
import Channels.ChannelSourceType;

import FileIO.sparse.SparseStreamOutFile;

import FileIndex.InternalIndexRecord;
import FileIndex.StreamFileIndex;
import FileIndex.StreamFileIndexType;

import com.elsano.qc.utils.StorageType;
import com.elsano.qc.utils.Utilities;

import dataSource.DataFormatVersion;
import dataSource.DataStorage;
import dataSource.LoopRecordingManager;
import dataSource.StreamHeaderBase;
import dataSource.StreamHeader_V2;
import dataSource.buffers.SourceDataBuffer;
import dataSource.buffers.SourceDataBufferList;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import properties.ConfigManager;

public class IndexedFileSet extends FileSet
{
	private final static Logger LOGGER = LoggerFactory.getLogger (IndexedFileSet.class);

	/**
	 * Records written to each element's current data file, with one slot per data element; the
	 * slots are reset to 0 when the files roll over in dataBufferListToFileSpan.
	 */
	private final int			currentFileDataRecordCount[];
	/**
	 * Index record that writes extend; it is replaced when the files roll over, and
	 * closeIndexRecord finalizes it.
	 */
	protected InternalIndexRecord currentIndexRecord;

	private final String fullBaseDir;
	private final String baseDataName;                                  // base string for datafile names
	private StreamHeaderBase streamHeader;                                    // data stream header typically used with this channel
	private final String indexFileName;                               // String name of index file used with this stream file set

	/**
	 * Called with 1 each time a data file is opened; it stays a no-op for the constructors that
	 * don't set it.
	 */
	private Consumer<Integer> fileCreatedIncrementConsumer = (integer) -> {};

	/**
	 * Builds the index file name from the header entry, then creates the index, one base directory
	 * per data element, and the output files. Entry 0 gives data set number 0 and any other entry
	 * adds 100, so entry 3 with base name "data" gives index "data103" and data directories
	 * fullBaseDir + "data103" + separator.
	 */
	public IndexedFileSet (String fullBaseDir, String baseDataName, StreamHeader_V2 streamHeader, int useHeaderEntry,
						   StreamFileIndexType startingIndexType, Consumer<Integer> fileCreatedIncrementConsumer) throws IOException
	{
		this.fullBaseDir = fullBaseDir;
		this.baseDataName = baseDataName;
		this.setStreamHeader (streamHeader);
		this.fileCreatedIncrementConsumer = fileCreatedIncrementConsumer;

		int dataSetNumber;
		if (useHeaderEntry == 0)
		{
			dataSetNumber = 0;
		} else
		{
			dataSetNumber = useHeaderEntry + 100;
		}

		indexFileName = baseDataName + String.format("%03d", dataSetNumber);
		StreamFileIndex streamFileIndex = new StreamFileIndex (fullBaseDir, indexFileName, streamHeader, useHeaderEntry, startingIndexType);

		this.setStreamFileIndex(streamFileIndex);
		
		int numElements = streamFileIndex.getNumDataElements (useHeaderEntry);

		currentIndexRecord = null;
		currentFileDataRecordCount = new int[numElements];

		for (int i = 0; i < numElements; i++)
		{
			currentFileDataRecordCount[i] = 0;
			// Every element gets an entry with the same path, and createDataFilesRW makes one
			// output file per entry, in this order.
			fileBaseDir.add (fullBaseDir + indexFileName + fileSeparator);
		}

		// Must come after fileBaseDir is filled, because the number of output files is taken from
		// its size.
		createDataFilesRW (indexFileName);

	}

	/**
	 * Works like the first constructor, but takes the index file name as given and uses groupId as
	 * the header entry for both the index and the element count.
	 */
	public IndexedFileSet (String fullBaseDir, String baseDataName, StreamHeader_V2 streamHeader, String indexFileName, int groupId,
						   StreamFileIndexType startingIndexType, Consumer<Integer> fileCreatedIncrementConsumer) throws IOException
	{
		this.fullBaseDir = fullBaseDir;
		this.baseDataName = baseDataName;
		this.setStreamHeader (streamHeader);
		this.fileCreatedIncrementConsumer = fileCreatedIncrementConsumer;

		this.indexFileName = indexFileName;

		StreamFileIndex streamFileIndex = new StreamFileIndex (fullBaseDir, indexFileName, streamHeader, groupId, startingIndexType);

		this.setStreamFileIndex(streamFileIndex);
		
		int numElements = streamFileIndex.getNumDataElements (groupId);
		currentFileDataRecordCount = new int[numElements];
		currentIndexRecord = null;

		for (int i = 0; i < numElements; i++)
		{
			currentFileDataRecordCount[i] = 0;
			fileBaseDir.add (fullBaseDir + indexFileName + fileSeparator);
		}

		createDataFilesRW (indexFileName);

	}

	/**
	 * Shares the source's index and its count array, which is the same array object, so counts
	 * written through either set are seen by both; it opens no files and starts with no current
	 * index record.
	 */
	public IndexedFileSet (IndexedFileSet s) throws IOException
	{
		this.fullBaseDir = s.fullBaseDir;
		this.baseDataName = s.baseDataName;

		this.indexFileName = s.indexFileName;
		this.setStreamHeader (s.streamHeader);

		this.currentFileDataRecordCount = s.currentFileDataRecordCount;

		currentIndexRecord = null;
		this.setStreamFileIndex(s.getStreamFileIndex());
	}

	/**
	 * Attaches to an index that already exists under that name in fullBaseDir, for group 0, with
	 * the base data name fixed to "data"; no output files are opened and no index record is
	 * started.
	 */
	public IndexedFileSet (String fullBaseDir, String indexFileName, StreamHeaderBase streamHeader) throws IOException
	{
		// The separator is appended here, so each element directory is fullBaseDir + separator +
		// indexFileName + separator.
		this.fullBaseDir = fullBaseDir + FileSet.fileSeparator;
		this.indexFileName = indexFileName;
		this.baseDataName = "data";
		this.setStreamHeader (streamHeader);
		this.setStreamFileIndex(new StreamFileIndex (indexFileName, this.fullBaseDir));
		
		int numElements = getStreamFileIndex().getNumDataElements(0);
		
		currentIndexRecord = null;
		currentFileDataRecordCount = new int[numElements];
		for (int i = 0; i < numElements; i++)
		{
			currentFileDataRecordCount[i] = 0;
			fileBaseDir.add (this.fullBaseDir + indexFileName + fileSeparator);
		}
	}

	/**
	 * Opens one output file per fileBaseDir entry and picks its type from the channel record at
	 * the same position. Loop recording comes first; otherwise storage version 2.1 makes every
	 * file sparse, and 2.2 makes digital channels sparse when the user config asks for it and
	 * makes user channels sparse doubles; anything else gets a plain stream file. The names of the
	 * opened files seed a new index record that starts at record 0.
	 */
	private void createDataFilesRW (String defaultIndexName)
	{
		String fileNames[] = new String[fileBaseDir.size()];
		long dt_nS = streamFileIndex.header.getSamplePeriod_nS();
		int groupId = streamFileIndex.getGroupId();
		
		DataFormatVersion dataFormatVersion = DataStorage.getInstance().getDataFormatVersion();
		double dataStorageVersion = dataFormatVersion.getDataStorageVersion();
		
		for (int i = 0; i < fileBaseDir.size(); i++)
		{
			ChannelInfoRecord cir = streamFileIndex.header.getDetailsList(groupId).get(i);
			
			try
			{
				if (LoopRecordingManager.getInstance().isEnabled())
				{
					outFiles.add (new LoopStreamOutFile (cir, fileBaseDir.get(i), defaultIndexName, i, 0, (int)dt_nS));
				}
				else if (dataStorageVersion == 2.1)
				{
					outFiles.add (new SparseStreamOutFile (cir, fileBaseDir.get(i), defaultIndexName, i, 0));
				}
				else if (dataStorageVersion == 2.2)
				{
					boolean isSparseDigitalStorage = ConfigManager.getInstance().getUserConfigManager().getIsSparseDigitalStorage();
					if (cir.isDigital() && isSparseDigitalStorage)
					{
						outFiles.add(new SparseStreamOutFile(cir, fileBaseDir.get(i), defaultIndexName, i, 0));
					}
					else if (cir.isUserChannel())
					{
						// The channel record itself is changed to double, user-data source and
						// sparse storage, so writeToFile and readFromFile later handle this
						// channel as doubles.
						cir.setChannelDataType(ChannelDataType.makeDouble());
						cir.setChannelSourceType(ChannelSourceType.USER_DATA);
						cir.setChannelStorageType(StorageType.SPARSE);
						outFiles.add(new SparseStreamOutFile(cir, fileBaseDir.get(i), defaultIndexName, i, 0));
					}
					else
					{
						outFiles.add(new StreamOutFile(fileBaseDir.get(i), defaultIndexName, i, 0));
						
					}
				}
				else
				{
					outFiles.add (new StreamOutFile (fileBaseDir.get(i), defaultIndexName, i, 0));
				}
				// get(i) relies on outFiles being empty before this loop, so that the file added
				// in this pass sits at position i.
				outFiles.get(i).open();
				
				fileNames[i] = outFiles.get(i).fileName();
				if (fileCreatedIncrementConsumer != null)
				{
					fileCreatedIncrementConsumer.accept(Integer.valueOf(1));
				}
			} catch (FileNotFoundException e)
			{
				// The failure is logged and the loop carries on; if it happened before the name
				// was taken, that element's entry in fileNames stays null.
				LOGGER.error ("Error creating data file for writing: {}", fileBaseDir.get(i) + defaultIndexName,
						e);
			}
		}

		currentIndexRecord = getStreamFileIndex().getNewIndexRecord (fileNames, 0L);
	}

	private void closeOutFile (int fileIdx)
	{
		outFiles.get (fileIdx).closeRW();
	}

	/**
	 * Rolls one element on to its next data file: it closes the current file, raises the file
	 * number, opens the new file and reports it to the consumer.
	 */
	private void openNextOutFile (int fileIdx)
	{
		try
		{
			closeOutFile (fileIdx);
			outFiles.get(fileIdx).incFileNumber();
			outFiles.get(fileIdx).open();
			fileCreatedIncrementConsumer.accept(Integer.valueOf(1));
		} catch (FileNotFoundException e)
		{
			LOGGER.error ("Error opening next output data file for writing", e);
		}
	}

	/**
	 * Copies numElements values, starting at startIdx in the buffer's typed array, into a byte
	 * buffer of the right size and writes it to the element's output file. The size comes from the
	 * channel's data type; for example, 500 shorts of 2 bytes each give 1000 bytes. numBytes is
	 * returned whether or not the write worked, since failures are only logged.
	 */
	private long writeToFile (int fileIdx, int startIdx, int numElements, SourceDataBuffer dataBuffer)
	{
		int groupId = streamFileIndex.getGroupId();
		ChannelInfoRecord cir = streamFileIndex.header.getDetailsList(groupId).get(fileIdx);
		ChannelDataType channelDataType = cir.getChannelDataType();
		
		int dataByteLength = channelDataType.dataSizeBytes();
		int numBytes = numElements*dataByteLength;
		
		try
		{
			ByteBuffer fileWriteByteBuffer = fileWriteByteBuffer (fileIdx, numBytes);
			
			if (channelDataType.isByte())
			{
				fileWriteByteBuffer.put (dataBuffer.getDataByte(), startIdx, numElements);
			}
			else if (channelDataType.isShort())
			{
				fileWriteByteBuffer.asShortBuffer().put (dataBuffer.getDataShort(), startIdx, numElements);
			}
			else if (channelDataType.isInt())
			{
				fileWriteByteBuffer.asIntBuffer().put (dataBuffer.getDataInt(), startIdx, numElements);
			}
			else if (channelDataType.isLong())
			{
				fileWriteByteBuffer.asLongBuffer().put (dataBuffer.getDataLong(), startIdx, numElements);
			}
			else if (channelDataType.isFloat())
			{
				fileWriteByteBuffer.asFloatBuffer().put (dataBuffer.getDataFloat(), startIdx, numElements);
			}
			else if (channelDataType.isDouble())
			{
				fileWriteByteBuffer.asDoubleBuffer().put (dataBuffer.getDataDouble(), startIdx, numElements);
			}
			
			// Puts through a typed view don't move the byte buffer's own position, while the byte
			// put does; rewinding makes the write start at the first byte in both cases.
			fileWriteByteBuffer.rewind();
			outFiles.get(fileIdx).write (fileWriteByteBuffer);	
		} catch (IOException | NullPointerException e)
		{
			LOGGER.error ("Error writing data to file index {}", fileIdx, e);
		}

		return numBytes;
	}

	/**
	 * Writes one buffer per element, with buffer i going to output file i, and returns the bytes
	 * written. The first buffer's valid length counts as the record count for the whole list and
	 * decides whether the write is split across a file rollover.
	 */
	public long writeDataList (SourceDataBufferList dataList)
	{
		long retVal = 0;

		SourceDataBuffer firstSDB = dataList.getSourceDataBuffer(0);

		if (currentFileDataRecordCount[0] + firstSDB.getValidDataElementLen() >= Long.MAX_VALUE)
		{
			retVal = dataBufferListToFileSpan (dataList, retVal, firstSDB);
		} else
		{
			retVal = dataBufferListToFile (dataList, retVal, firstSDB);
		}
		return retVal;
	}

	/**
	 * Splits a write across two files. The first splitFirstRecordCount values of each buffer go to
	 * the current files and index record; then the record is closed, every element rolls to its
	 * next file, a new record starts at the old last record number plus one, and the remaining
	 * values go there. The retVal passed in is added to and returned.
	 */
	public long dataBufferListToFileSpan (SourceDataBufferList dataList, long retVal, SourceDataBuffer firstSDB)
	{
		int splitFirstRecordCount = (int)(Long.MAX_VALUE - currentFileDataRecordCount[0]);
		int secondRecordCount = firstSDB.getValidDataElementLen() - splitFirstRecordCount;

		for (int i = 0; i < dataList.size(); i++)
		{
			SourceDataBuffer sdb = dataList.getSourceDataBuffer(i);

			retVal += this.writeToFile(i, 0, splitFirstRecordCount, sdb);
		}

		currentIndexRecord.fileIndexRecord.setLastRecNo(currentIndexRecord.fileIndexRecord.getLastRecNo() + splitFirstRecordCount);
		currentIndexRecord.fileIndexRecord.setNRecords(currentIndexRecord.fileIndexRecord.getNRecords() + splitFirstRecordCount);

		long endingRecordNo = currentIndexRecord.fileIndexRecord.getLastRecNo();

		/* close the index record and create a new index record */

		this.getStreamFileIndex().closeIndexRecord (currentIndexRecord);
		// Cleared so that no closed record stays current while the files roll over.
		currentIndexRecord = null;

		String fileNames[] = new String[dataList.size()];
		for (int i = 0; i < dataList.size(); i++)
		{
			openNextOutFile (i);
			fileNames[i] = outFiles.get(i).fileName();
			// Counts restart for the new files, and only the second part is added to them below.
			currentFileDataRecordCount[i] = 0;
		}
		currentIndexRecord = this.getStreamFileIndex().getNewIndexRecord (fileNames, endingRecordNo + 1);

		for (int i = 0; i < dataList.size(); i++)
		{
			SourceDataBuffer sdb = dataList.getSourceDataBuffer(i);

			retVal += this.writeToFile(i, splitFirstRecordCount, secondRecordCount, sdb);
			currentFileDataRecordCount[i] += secondRecordCount;
		}

		currentIndexRecord.fileIndexRecord.setLastRecNo(currentIndexRecord.fileIndexRecord.getLastRecNo() + secondRecordCount);
		currentIndexRecord.fileIndexRecord.setNRecords(currentIndexRecord.fileIndexRecord.getNRecords() + secondRecordCount);

		return retVal;
	}

	/**
	 * Writes each buffer's valid elements in full to its element's file and adds them to that
	 * element's count, then advances the index record's last record number and record count by the
	 * first buffer's length.
	 */
	public long dataBufferListToFile (SourceDataBufferList dataList, long retVal, SourceDataBuffer firstSDB)
	{
		for (int i = 0; i < dataList.size(); i++)
		{
			SourceDataBuffer sdb = dataList.getSourceDataBuffer(i);
			int numElements = sdb.getValidDataElementLen();
			retVal += this.writeToFile(i, 0, numElements, sdb);
			currentFileDataRecordCount[i] += sdb.getValidDataElementLen();
		}
        
		currentIndexRecord.fileIndexRecord.setLastRecNo(currentIndexRecord.fileIndexRecord.getLastRecNo() + firstSDB.getValidDataElementLen());
		currentIndexRecord.fileIndexRecord.setNRecords(currentIndexRecord.fileIndexRecord.getNRecords() + firstSDB.getValidDataElementLen());
		
		return retVal;
	}

	/**
	 * Finalizes the current index record in the index; the record stays set as current afterwards.
	 */
	public void closeIndexRecord ()
	{
		this.getStreamFileIndex().closeIndexRecord (currentIndexRecord);
	}

	/**
	 * Reads from the element's input file starting at record startRecNo, which is clamped to 0, at
	 * a byte offset of startRecNo times the element size; for example, record 10 of a 4-byte int
	 * channel starts at byte 40. The byte count read is stored on the buffer, and the buffer's
	 * valid length, not numElements, sets how many values are decoded into a new array the size of
	 * the buffer.
	 */
	private void readFromFile (int fileIdx, long startRecNo, int numElements, SourceDataBuffer dataBuffer)
	{
		int groupId = streamFileIndex.getGroupId();
		ChannelInfoRecord cir = streamFileIndex.header.getDetailsList(groupId).get(fileIdx);
		ChannelDataType channelDataType = cir.getChannelDataType();
		
		int dataByteLength = channelDataType.dataSizeBytes();

		try
		{
			startRecNo = Utilities.clampToZero(startRecNo);
			inFiles.get(fileIdx).position (startRecNo * dataByteLength);
			int numBytes = numElements*dataByteLength;
			ByteBuffer bBuffer = fileReadByteBuffer (fileIdx, numBytes);
			int bytesRead = inFiles.get(fileIdx).read (bBuffer);
			bBuffer.rewind();
			
			dataBuffer.setDiskReadByteCount (bytesRead);
			
			if (channelDataType.isByte())
			{
				byte bArray[] = new byte[dataBuffer.getNumberElements()];
				bBuffer.get(bArray, 0, dataBuffer.getValidDataElementLen());
				dataBuffer.setData(bArray, 0, dataBuffer.getValidDataElementLen());
			}
			else if (channelDataType.isShort())
			{
				short sArray[] = new short[dataBuffer.getNumberElements()];
				bBuffer.asShortBuffer().get(sArray, 0, dataBuffer.getValidDataElementLen());
				dataBuffer.setData(sArray, 0, dataBuffer.getValidDataElementLen());
			}
			else if (channelDataType.isInt())
			{
				int iArray[] = new int[dataBuffer.getNumberElements()];
				bBuffer.asIntBuffer().get(iArray, 0, dataBuffer.getValidDataElementLen());
				dataBuffer.setData(iArray, 0, dataBuffer.getValidDataElementLen());
			}
			else if (channelDataType.isLong())
			{
				long lArray[] = new long[dataBuffer.getNumberElements()];
				bBuffer.asLongBuffer().get(lArray, 0, dataBuffer.getValidDataElementLen());
				dataBuffer.setData(lArray, 0, dataBuffer.getValidDataElementLen());
			}
			else if (channelDataType.isFloat())
			{
				float fArray[] = new float[dataBuffer.getNumberElements()];
				bBuffer.asFloatBuffer().get(fArray, 0, dataBuffer.getValidDataElementLen());
				dataBuffer.setData(fArray, 0, dataBuffer.getValidDataElementLen());
			}
			else if (channelDataType.isDouble())
			{
				double dArray[] = new double[dataBuffer.getNumberElements()];
				bBuffer.asDoubleBuffer().get(dArray, 0, dataBuffer.getValidDataElementLen());
				dataBuffer.setData(dArray, 0, dataBuffer.getValidDataElementLen());
			}
			
			
		} catch (IOException e)
		{
			LOGGER.error ("Error reading data from file index {}", fileIdx, e);
		}

	}

	/**
	 * Reads exactly the records that the buffer describes: its start record number and its valid
	 * length.
	 */
	private void readData (int fileIdx, SourceDataBuffer dataBuffer)
	{
		readFromFile (fileIdx, dataBuffer.getStartRecNumber(), dataBuffer.getValidDataElementLen(), dataBuffer);
	}

	public StreamHeaderBase getStreamHeader()
	{
		return streamHeader;
	}

	public void setStreamHeader(StreamHeaderBase streamHeader)
	{
		this.streamHeader = streamHeader;
	}


	public String getIndexFileName()
	{
		return indexFileName;
	}

	/**
	 * Throws NullPointerException when no index record is current, as after the copy or index-only
	 * constructor.
	 */
	public String[] fileNames()     // returns the file names of the current index record
	{
		return currentIndexRecord.fileIndexRecord.getFileNameStrs();
	}

	/**
	 * True only when the index file name equals "data001", ignoring case.
	 */
	public boolean isSparseDataSet()
	{
		return indexFileName.equalsIgnoreCase ("data001");
	}
}
