package FileIO.sparse;

import Channels.ChannelDataType;
import Channels.ChannelInfoRecord;

import FileIO.StreamInFile;

import com.elsano.qc.files.sparse.CombinedSparseIndexValueFile;
import com.elsano.qc.files.sparse.SparseFile;
import com.elsano.qc.utils.DataType;
import com.elsano.qc.utils.Utilities;
import com.elsano.qc.utils.arrays.IntermediateValueType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Presents a sparse index/value file as a dense byte stream. Byte positions map to record indices
 * by dividing by the value size.
 */
public class SparseStreamInFile extends StreamInFile
  {
  private final ChannelInfoRecord channelInfoRecord;
  private final CombinedSparseIndexValueFile sparseIndexValueFile;
  private long readFilePosBytes;
  private boolean isLive;

  public SparseStreamInFile (ChannelInfoRecord cir,
                             final String fileBaseDir,
                             final String baseFileName, boolean isLive)
    {
    super (fileBaseDir, baseFileName);

    this.channelInfoRecord = cir;
    this.isLive = isLive;

    ChannelDataType channelDataType = cir.getChannelDataType ();
    DataType valueType = channelDataType.getDataType ();
    String indexValueFileStr = fileBaseDir + File.separator + baseFileName;
    File indexValueFile = new File (indexValueFileStr);
    SparseFile sparseFile = new SparseFile (indexValueFile);
    sparseIndexValueFile = new CombinedSparseIndexValueFile (sparseFile, valueType, isLive);
    }

  public ChannelInfoRecord getchannelInfoRecord ()
    {
    return channelInfoRecord;
    }

  @Override
  public long position ()
    {
    return readFilePosBytes;
    }

  /**
   * Any position is accepted without bounds checks. read() does not advance it, so callers set it
   * before each read.
   */
  @Override
  public boolean position (long pos)
    {
    // store the byte position; it is converted to record indices on read
    readFilePosBytes = pos;
    return true;
    }

  @Override
  public int read (ByteBuffer buff) throws IOException
    {
    // - the buffer length in bytes - this will be a multiple of the dense sample size
    // - the stored file position is the start byte - the start of the buffer is this position
    // - so, the end range is file start + buffer length
    int reqNumberBytes = buff.capacity ();
    int valueTypeSizeBytes = sparseIndexValueFile.valueTypeSizeBytes ();
    int reqNumberRecords = reqNumberBytes / valueTypeSizeBytes;
    long startIndex = readFilePosBytes / valueTypeSizeBytes;
    long endIndex = startIndex + reqNumberRecords - 1; // - 1 because of how endIndex works

    // keep the end index from going negative
    endIndex = Utilities.clampToZero (endIndex);

    // Digital channels hold the last value between sparse points, while other channels
    // interpolate.
    IntermediateValueType intermediateValueType = IntermediateValueType.INTERPOLATED;
    if (channelInfoRecord.isDigital ()) intermediateValueType = IntermediateValueType.VALUE;

    return sparseIndexValueFile.getDenseValuesAsBuffer (startIndex, endIndex, intermediateValueType, buff);
    }


  @Override
  public void open () throws FileNotFoundException
    {
    super.open ();

    sparseIndexValueFile.open ();
    SparseFile indexValueFile = sparseIndexValueFile.getIndexValueFile ();
    // The sparse file's handles are added to the base-class lists so the base class can reach
    // them.
    raFiles.add (indexValueFile.getRandomAccessFile ());
    fileChannels.add (indexValueFile.getFileChannel ());
    }

  @Override
  public void closeRW ()
    {
    sparseIndexValueFile.close ();
    }

  @Override
  public void closeRO ()
    {
    // Input and output streams share the same close; the handle super.open() made is closed too.
    closeRW (); // same for an input as for an output stream
    super.closeRO ();
    }

  @Override
  public boolean isSparseFile ()
    {
    return true;
    }



  }
