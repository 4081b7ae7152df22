/*
 * Keeps per-channel statistics for one recorded channel: a channel info record, a read-only handle
 * on its data file, a string key and a set of StatsBins that hold the statistics.
 * generateFileFromExistingRecording clears the bins and reads every data file whose name shares
 * this channel's group-and-channel prefix. For each file it asks CacheStats, by key, whether the
 * data is dense or sparse, then either decodes fixed-size values in chunks into the subclass's
 * addValues or builds bins directly from sparse index/value pairs. Aggregate queries are passed on
 * to the bins, while statsForRange rereads one record range from the file itself and opens that
 * file first through CacheStats when no file is open. close clears the bins and releases the file
 * handle.
 */
package utils.stats;

import Channels.ChannelDataType;
import Channels.ChannelInfoRecord;
import Channels.ChannelSourceType;

import com.elsano.qc.files.sparse.CombinedSparseFileReader;
import com.elsano.qc.files.sparse.CombinedSparseIndexValueFile;
import com.elsano.qc.files.sparse.SparseFile;
import com.elsano.qc.utils.BinarySearchUtilities;
import com.elsano.qc.utils.DataType;
import com.elsano.qc.utils.Range;
import com.elsano.qc.utils.StorageType;
import com.elsano.qc.utils.arrays.ArrayUtilities;
import com.elsano.qc.utils.arrays.IntermediateValueType;
import com.elsano.qc.utils.arrays.SparseArray;
import com.elsano.qc.utils.pairs.IndexValuePair;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ChannelRecord
{
    private static final Logger LOGGER = LoggerFactory.getLogger(ChannelRecord.class);

    protected ChannelInfoRecord cir;
    protected File cirDataFile;
    /**
     * raf and fileChannel are opened together from the same file, and fileChannel is the channel
     * of raf, so closing one affects the other.
     */
    protected RandomAccessFile raf;
    protected FileChannel fileChannel;
    /**
     * Set true only once the data file has been opened read-only. statsFromFile checks it to
     * decide whether it must first work out the file path from CacheStats.
     */
    protected boolean fileChannelInitialised;
    /**
     * Created in each constructor with a reference back to this record. setBins can replace it,
     * and close empties it.
     */
    protected StatsBins bins;
    /**
     * Key in the form group:name:type. It is the lookup key for storage type, data type and data
     * file name in CacheStats.
     */
    protected String cirKey;

    //===============================================================================================================
    // constructors/destructors/basic methods
    //===============================================================================================================

    //constructor
    public ChannelRecord(ChannelInfoRecord cir,
                         File cirDataFile)
    {
        this.cir = cir;
        this.cirDataFile = cirDataFile;
        fileChannelInitialised = false;
        // A missing file is logged and not thrown, so the record is still built, with no open
        // channel and the flag false.
        try
        {
            // A null file is allowed. The record then starts without a channel, and statsFromFile
            // resolves the file the first time it is needed.
            if (cirDataFile != null)
            {
                raf = new RandomAccessFile(cirDataFile, "r");
                fileChannel = raf.getChannel();
                fileChannelInitialised = true;
            }
        } catch (FileNotFoundException exception) {LOGGER.error("Error finding file", exception);}
        // The key is built from the info record here. The three-argument constructor takes the
        // caller's key instead.
        this.cirKey = ChannelRecord.cirKey(cir);
        // The bins are created only after the key, info record and file fields are assigned.
        bins = new StatsBins(this);
    }

    //constructor
    public ChannelRecord(ChannelInfoRecord cir,
                         String cirKey,
                         File cirDataFile)
    {
        this.cir = cir;
        this.cirDataFile = cirDataFile;
        fileChannelInitialised = false;
        try
        {
            if (cirDataFile != null)
            {
                raf = new RandomAccessFile(cirDataFile, "r");
                fileChannel = raf.getChannel();
                fileChannelInitialised = true;
            }
        } catch (FileNotFoundException exception) {LOGGER.error("Error finding file", exception);}
        // The supplied key is stored as given, without the lowercasing or the dev/user/unknown
        // suffix that cirKey(cir) adds.
        this.cirKey = cirKey;
        bins = new StatsBins(this);
    }

    //cirKey
    public String cirKey()
    {
        return cirKey;
    }

    //getCir
    public ChannelInfoRecord getCir()
    {
        return cir;
    }

    //getChannelSourceType
    public ChannelSourceType getChannelSourceType()
    {
        return cir.getChannelSourceType();
    }

    //getDt_nS
    public double getDt_nS()
    {
        // The sample interval comes from the info record in nanoseconds. getDt_S divides it by
        // 1e9, so 1,000,000 ns becomes 0.001 s.
        return cir.getSampleTime_nS();
    }

    //getDt_S
    public double getDt_S()
    {
        return getDt_nS() / 1e9;
    }

    //getCirDataFile
    public File getCirDataFile()
    {
        return cirDataFile;
    }

    //setCirDataFile
    public boolean setCirDataFile(String cirDataFile)
    {
        // A relative path is resolved by File against the process working directory.
        return setCirDataFile(new File(cirDataFile));
    }

    //setCirDataFile
    public boolean setCirDataFile(File cirDataFile)
    {
        // The new path is stored before the open is tried. If the file is missing, the record
        // keeps that path, the flag stays false and the method returns false.
        this.cirDataFile = cirDataFile;
        fileChannelInitialised = false;
        try
        {
            raf = new RandomAccessFile(cirDataFile, "r");
            fileChannel = raf.getChannel();
            fileChannelInitialised = true;
            return true;
        } catch (FileNotFoundException exception) {LOGGER.error("Error finding file", exception);return false;}
    }

    //cirDataFileDir
    public String cirDataFileDir()
    {
        // File.getParent returns null when the path has no parent part.
        return cirDataFile.getParent();
    }

    //isFileChannelInitialised
    public boolean isFileChannelInitialised() {return fileChannelInitialised;}

    //getBins
    public StatsBins getBins() {return bins;}

    //setBins
    public void setBins(StatsBins bins)
    {
        this.bins = bins;
    }

    //getBinSize
    public int getBinSize()
    {
        // Bin size is held by StatsBins. The sparse reader multiplies it by the bin number to get
        // each bin's record range.
        return bins.getBinSize();
    }

    //setBinSize
    public void setBinSize(int binSize)
    {
        bins.setBinSize(binSize);
    }

    //findBinFromStartRecNo
    public StatsBin findBinFromStartRecNo(long startRecNo)
    {
        return bins.findBinFromStartRecNo(startRecNo);
    }

    //close
    public synchronized void close()
    {
        // The bins are cleared first, so count, min and the other aggregates reflect no data once
        // the record is closed.
        bins.clear();
        try
        {
            if (raf != null) raf.close();
            // Closing a RandomAccessFile also closes its channel, so the isOpen test avoids
            // closing it a second time.
            if ((fileChannel != null) && (fileChannel.isOpen())) fileChannel.close();
        } catch (IOException exception) {LOGGER.error("I/O exception", exception);}
    }

    //fileStatsBinsLines
    public List<String> fileStatsBinsLines (String versionNumber)
    {
        return bins.fileStatsBinsLines(versionNumber);
    }

    //fileStatsBinBuffer
    public ByteBuffer fileStatsBinBuffer (String versionNumber)
    {
        return bins.fileStatsBinBuffer(versionNumber);
    }

    //===============================================================================================================
    // read existing data file/generate properties or bins
    //===============================================================================================================

    //NB: we need to analyse each of the data files that corresponds to the channel
    public boolean generateFileFromExistingRecording()
    {
        // Clearing first means regenerating starts from empty bins instead of adding to totals
        // from an earlier pass.
        bins.clear();
        // These are the sibling files matched by name prefix, and the record's own file is among
        // them.
        File []cirDataFiles = cirDataFiles();
        for (int i = 0; i < cirDataFiles.length; i++)
        {
            // This record's own file is read through the channel this record already holds. Every
            // other file gets its own channel, which is closed after a successful read.
            if (!cirDataFiles[i].getAbsoluteFile().equals(cirDataFile.getAbsoluteFile()))
            {
                try
                {
                    RandomAccessFile raf = new RandomAccessFile(cirDataFiles[i], "r");
                    FileChannel fc = raf.getChannel();
                    // A failed read ends the whole pass with false. Values already added from
                    // earlier files stay in the bins.
                    boolean ok = readFileAndAddValues(fc);
                    if (ok)
                    {
                        raf.close();
                        fc.close();
                    }
                    else
                        return false;
                } catch (FileNotFoundException exception) {LOGGER.error("Error finding file", exception);}
                catch (IOException exception) {LOGGER.error("I/O exception", exception);}
            }
            else
            {
                // The record's own channel is read but not closed, because later range queries go
                // through the same fileChannel.
                boolean ok = readFileAndAddValues(fileChannel);
                if (ok)
                {
                    //all ok
                }
                else
                    return false;
            }
        }
        // Reached only when every matched file was read without a false result from the reader.
        return true;
    }

    //readFileAndAddValues
    private boolean readFileAndAddValues(FileChannel fc)
    {
        // Storage type is looked up by key in CacheStats. A null result means the channel cannot
        // be classed, and the read fails.
        StorageType storageType = CacheStats.getInstance().channelStorageTypeFromIdxFiles(cirKey);
        if (storageType == null)
        {
            LOGGER.error("Error identifying the channel storage type");
            return false;
        }
        boolean readOK;
        // Dense files get the channel to decode. The sparse path opens its own SparseFile instead.
        if (storageType.isDense())
            readOK = readFileAndAddValues_dense(fc);
        else
            readOK = readFileAndAddValues_sparse();
        return readOK;
    }

    //readFileAndAddValues_dense
    private boolean readFileAndAddValues_dense(FileChannel fc)
    {
        // The data type sets the byte width of each stored value and the decoding branch used
        // below.
        ChannelDataType chDataType = CacheStats.getInstance().channelDataTypeFromIdxFiles(cirKey);
        if (chDataType == null) {LOGGER.error("Error identifying the channel data type");return false;}
        int dataSizeBytes = chDataType.dataSizeBytes();
        try
        {
            long fileChannelBytes = fc.size();
            // A zero-length file returns false, which makes generateFileFromExistingRecording
            // return false too.
            if (fileChannelBytes == 0) return false;    //empty data file
            // Reads go in chunks of 2048 values. For 2-byte shorts that is a 4096-byte buffer.
            int numValues = 2048;
            double[] values = new double[numValues];
            ByteBuffer bBuffer = ByteBuffer.allocate(numValues*dataSizeBytes);
            long filePosition = 0;
            boolean keepReading = true;
            long totalBytesRead = 0;
            while (keepReading)
            {
                bBuffer.clear();
                // A positional read leaves the channel's own position unchanged. The last chunk
                // may return fewer bytes than the buffer holds.
                int bytesRead  = fc.read(bBuffer, filePosition);
                // Only whole values count. An int chunk of 1000 bytes gives 250 values.
                int numValuesRead = bytesRead / dataSizeBytes;
                // After the read the buffer position is at bytesRead. Rewinding moves it back to
                // zero so decoding starts at the first byte. The typed views decode in big-endian
                // order, the ByteBuffer default.
                bBuffer.rewind();
                // Each integer and float branch fills an array sized to the bytes actually read.
                // It converts that array to doubles, swapping the type's no-value marker for the
                // double one, and replaces values with the result.
                if (chDataType.isByte())
                {
                    byte[] tmpByteArray = new byte[bytesRead / 1];
                    bBuffer.get(tmpByteArray);
                    values = ArrayUtilities.toDoubleArray(tmpByteArray, ChannelDataType.byteNoValueAvailable(), ChannelDataType.doubleNoValueAvailable());
                }
                else if (chDataType.isShort())
                {
                    short[] tmpShortArray = new short[bytesRead / 2];
                    bBuffer.asShortBuffer().get(tmpShortArray);
                    values = ArrayUtilities.toDoubleArray(tmpShortArray, ChannelDataType.shortNoValueAvailable(), ChannelDataType.doubleNoValueAvailable());
                }
                else if (chDataType.isInt())
                {
                    int[] tmpIntArray = new int[bytesRead / 4];
                    bBuffer.asIntBuffer().get(tmpIntArray);
                    values = ArrayUtilities.toDoubleArray(tmpIntArray, ChannelDataType.intNoValueAvailable(), ChannelDataType.doubleNoValueAvailable());
                }
                else if (chDataType.isLong())
                {
                    long[] tmpLongArray = new long[bytesRead / 8];
                    bBuffer.asLongBuffer().get(tmpLongArray);
                    values = ArrayUtilities.toDoubleArray(tmpLongArray, ChannelDataType.longNoValueAvailable(), ChannelDataType.doubleNoValueAvailable());
                }
                else if (chDataType.isFloat())
                {
                    float[] tmpFloatArray = new float[bytesRead / 4];
                    bBuffer.asFloatBuffer().get(tmpFloatArray);
                    values = ArrayUtilities.toDoubleArray(tmpFloatArray, ChannelDataType.floatNoValueAvailable(), ChannelDataType.doubleNoValueAvailable());
                }
                else
                {
                    // Doubles need no conversion, so they are copied into the reused 2048-element
                    // array up to numValuesRead.
                    bBuffer.asDoubleBuffer().get(values, 0, numValuesRead);  //TODO: need to check here and change 'no value available' entries to double equivalent
                }
                // Passing the count stops stale entries beyond this chunk's values from being
                // added.
                addValues(values, numValuesRead);
                totalBytesRead += bytesRead;
                // The loop stops once the bytes read reach the file size. A 10000-byte int file
                // with 8192-byte chunks reads 8192 bytes, then 1808, and stops at 10000.
                if (totalBytesRead >= fileChannelBytes) keepReading = false;
                filePosition += bytesRead;
            }
            return true;
        }
        catch (IOException exception) {LOGGER.error("I/O exception", exception);return false;}
    }

    //readFileAndAddValues_sparse (PREV)
    private boolean readFileAndAddValues_sparse_PREV()
    {
        try
        {
            ChannelDataType chDataType = CacheStats.getInstance().channelDataTypeFromIdxFiles(cirKey);
            if (chDataType == null) {LOGGER.error("Error determining the channel data type for key: {}", cirKey);return false;}
            DataType valueType = chDataType.getDataType();
            SparseFile sparseFile = new SparseFile(cirDataFile);
            boolean openOK = sparseFile.open();
            if (!openOK) LOGGER.error("Error opening sparse file");
            CombinedSparseIndexValueFile combinedSparseIndexValueFile = new CombinedSparseIndexValueFile(sparseFile, valueType, false);

            if (combinedSparseIndexValueFile.isFileEmpty()) return true;
            long fileLastIndex = combinedSparseIndexValueFile.lastIndexValue().getIndex();

            IntermediateValueType intermediateValueType = IntermediateValueType.VALUE;
            long indexRange =  1000;  //TODO: reduce range if number being retrieved would be large?
            long startIndex = 0;
            long endIndex;
            endIndex = startIndex + indexRange - 1;
            if (endIndex > fileLastIndex) endIndex = fileLastIndex;

            boolean keepIterating = true;
            while (keepIterating)
            {
                double[] values = combinedSparseIndexValueFile.getDenseValuesAsDoubles(startIndex, endIndex, intermediateValueType);
                int numValuesRead = values.length;
                addValues(values, numValuesRead);
                startIndex = endIndex + 1;
                endIndex = startIndex + indexRange - 1;
                if (startIndex > fileLastIndex)
                    keepIterating = false;
                if (endIndex > fileLastIndex) endIndex = fileLastIndex;
            }
            return true;
        }
        catch (IOException exception) {LOGGER.error("I/O exception", exception);return false;}
    }

    //readFileAndAddValues_sparse (test1)
    private boolean readFileAndAddValues_sparse_test1()
    {
        try
        {
            ChannelDataType chDataType = CacheStats.getInstance().channelDataTypeFromIdxFiles(cirKey);
            if (chDataType == null) {LOGGER.error("Error determining the channel data type for key: {}", cirKey);return false;}
            DataType valueType = chDataType.getDataType();
            SparseFile sparseFile = new SparseFile(cirDataFile);
            boolean openOK = sparseFile.open();
            if (!openOK) LOGGER.error("Error opening sparse file");
            CombinedSparseIndexValueFile combinedSparseIndexValueFile = new CombinedSparseIndexValueFile(sparseFile, valueType, false);

            if (combinedSparseIndexValueFile.isFileEmpty())
            {
                combinedSparseIndexValueFile.close();
                return true;
            }

            //read all sparse array entries
            SparseArray sparseArray = new SparseArray(valueType);

            CombinedSparseFileReader reader = new CombinedSparseFileReader(sparseFile, valueType);
            while(reader.hasNext())
            {
                SparseArray subSparseArray = reader.next();
                sparseArray.add(subSparseArray);
            }

            long fileLastIndex = combinedSparseIndexValueFile.lastIndexValue().getIndex();

            IntermediateValueType intermediateValueType = IntermediateValueType.VALUE;

            //TODO: here set start stop to thousands? retrieve, then go onto next set of 1000? but how to handle last?
            long numberDenseValues = sparseArray.numberDenseValues();

            //choose the iteration range from the number of dense values
            long indexRange;
            if (numberDenseValues <= 10000000L)
                indexRange =  10000;
            else if (numberDenseValues <= 100000000L)
                indexRange =  100000;
            else
                indexRange =  1000000;


            long startIndex = 0;
            long endIndex;
            endIndex = startIndex + indexRange - 1;
            if (endIndex > fileLastIndex) endIndex = fileLastIndex;

            boolean keepIterating = true;
            while (keepIterating)
            {
                double[] values = sparseArray.getDenseValuesAsDoublesOpt(startIndex, endIndex, intermediateValueType);
                int numValuesRead = values.length;
                addValues(values, numValuesRead);
                startIndex = endIndex + 1;
                endIndex = startIndex + indexRange - 1;
                if (startIndex > fileLastIndex)
                    keepIterating = false;
                if (endIndex > fileLastIndex) endIndex = fileLastIndex;
            }

            boolean closeOK = sparseFile.close();
            if (!closeOK)
            {
                LOGGER.error("Error closing sparse file");
            }
            return true;
        }
        catch (IOException exception) {LOGGER.error("I/O exception", exception);return false;}
    }

    //readFileAndAddValues_sparse
    private boolean readFileAndAddValues_sparse()
    {
        try
        {
            ChannelDataType chDataType = CacheStats.getInstance().channelDataTypeFromIdxFiles(cirKey);
            if (chDataType == null) {LOGGER.error("Error determining the channel data type for key: {}", cirKey);return false;}
            DataType valueType = chDataType.getDataType();
            SparseFile sparseFile = new SparseFile(cirDataFile);
            boolean openOK = sparseFile.open();
            if (!openOK) LOGGER.error("Error opening sparse file");
            CombinedSparseIndexValueFile combinedSparseIndexValueFile = new CombinedSparseIndexValueFile(sparseFile, valueType, false);

            // An empty sparse file counts as a successful read and adds no bins.
            if (combinedSparseIndexValueFile.isFileEmpty())
            {
                combinedSparseIndexValueFile.close();
                return true;
            }

            //read all sparse array entries
            SparseArray sparseArray = new SparseArray(valueType);

            CombinedSparseFileReader reader = new CombinedSparseFileReader(sparseFile, valueType);
            while(reader.hasNext())
            {
                SparseArray subSparseArray = reader.next();
                sparseArray.add(subSparseArray);
            }

            // The index array is fetched once and reused for every bin's range lookup and for the
            // binary search.
            long[] sparseArrayIndices = sparseArray.indices();

            //iterate through bins using this sparse array
            Range indexRange = new Range();
            int binSize = getBinSize();

            // Here bins are built directly, not through addValues. Their count comes from
            // CacheStats and their width from the current bin size.
            int numberBins = CacheStats.getInstance().getNumberBinsFromFiles();

            for (long i = 0; i < numberBins; i++)
            {
                // Bins are fixed-width and contiguous from record 0. With binSize 1000 and i = 3
                // the bin covers records 3000 to 3999.
                long startRecNo = i * binSize;
                long endRecNo = startRecNo + binSize - 1;

                // Each bin is added before it is filled, and values go straight into that bin's
                // statistics object.
                StatsBin bin = new StatsBin(this, startRecNo, endRecNo);
                bins.addBin(bin);
                QStatistics indexBinStats = bin.getStatistics();
                indexRange.setStartEnd(startRecNo, endRecNo);

                //add all values to index bin, distance to them for integral calcs?

                List<IndexValuePair> sparseArrayPairs = sparseArray.getInRange(sparseArrayIndices, indexRange);
                if (sparseArrayPairs.isEmpty())
                {
                    //use previous value
                    long sparseArrayLeftIndex = BinarySearchUtilities.binarySearch_leftmost(sparseArrayIndices, startRecNo);
                    // The leftmost binary-search result for the bin's start record chooses which
                    // stored entry stands in for a bin with no entries of its own.
                    double value = sparseArray.get(sparseArrayIndices, sparseArrayLeftIndex).getValueAsDouble();
                    // Non-finite values such as NaN are left out, so they never enter a bin's
                    // statistics.
                    if (Double.isFinite(value))
                    {
                        indexBinStats.addValue(value);
                    }
                }
                else
                {
                    for (IndexValuePair sparseArrayPair : sparseArrayPairs)
                    {
                        double value = sparseArrayPair.getValueAsDouble();
                        if (Double.isFinite(value))
                        {
                            indexBinStats.addValue(value);
                        }
                    }
                }
            }

            // A failed close is only logged, and the read still reports success.
            boolean closeOK = sparseFile.close();
            if (!closeOK)
            {
                LOGGER.error("Error closing sparse file");
            }
            return true;
        }
        catch (IOException exception) {LOGGER.error("I/O exception", exception);return false;}
    }

    //isSingleDataFile
    private boolean isSingleDataFile()
    {
        File []cirDataFiles = cirDataFiles();
        return (cirDataFiles.length == 1);
    }

    //cirDataFiles
    private File[] cirDataFiles()
    {
        String dataFile = cirDataFile.getAbsolutePath();
        // The group-channel prefix is the file name up to its last underscore.
        // /rec/eeg/eeg_chan_2.bin gives eeg_chan.
        int last_underscore_index = dataFile.lastIndexOf('_');
        // With no underscore, or no separator in the path, only the record's own file is used.
        if (last_underscore_index == -1)
            return new File[]{cirDataFile};
        int last_separator_index = dataFile.lastIndexOf(File.separator);
        if (last_separator_index == -1)
            return new File[]{cirDataFile};
        String dataGroupChannel = dataFile.substring(last_separator_index + 1, last_underscore_index).toLowerCase();
        String cirDataFileDir = cirDataFileDir();
        File dataDir = new File(cirDataFileDir);
        File[] dataDirFiles = dataDir.listFiles(new FilenameFilter()
        {
            @Override
            public boolean accept(File dir, String name)
            {
                // The match is a case-insensitive prefix match, so eeg_chan also matches any name
                // that begins with it.
                return name.toLowerCase().startsWith(dataGroupChannel);
            }
        });
        return dataDirFiles;
    }

    //===============================================================================================================
    // combined bins stats analysis methods
    //===============================================================================================================

    //count
    public long count()
    {
        // Every aggregate below is taken from the bins as they stand now. After close or a fresh
        // clear they reflect no data.
        return bins.count();
    }

    //min
    public double min()
    {
        return bins.min();
    }

    //max
    public double max()
    {
        return bins.max();
    }

    //mean
    public double mean()
    {
        return bins.mean();
    }

    //rms
    public double rms()
    {
        return bins.rms();
    }

    //sum
    public double sum()
    {
        return bins.sum();
    }

    //sumSqs
    public double sumSqs()
    {
        return bins.sumSqs();
    }

    //integral
    public double integral()
    {
        return bins.integral();
    }

    //startRecNo
    public long startRecNo()
    {
        // The record range runs from the first bin's start to the last bin's end.
        // statsFromDenseDataFile also uses the first bin's start as the record at file offset
        // zero.
        return bins.firstBinStartRecNo();
    }

    //endRecNo
    public long endRecNo()
    {
        return bins.lastBinEndRecNo();
    }

    //recordRange
    public Range recordRange()
    {
        // A new Range object is built on each call from the two bin bounds.
        return new Range(startRecNo(), endRecNo());
    }

    //isDeviceRecord: device/sparse/timeline
    public boolean isDeviceRecord()
    {
        // The answer comes from the runtime subclass, not from the key or from the channel source
        // type.
        if ((this instanceof ChannelStats) || (this instanceof TimelineDevChannelsStats))
            return true;
        return false;
    }

    //isSparseRecord: device/sparse/timeline
    public boolean isSparseRecord()
    {
        // Sparse and timeline-sparse subclasses count as sparse records.
        if ((this instanceof SparseChannelStats) || (this instanceof TimelineSparseChannelsStats))
            return true;
        return false;
    }

    //statsFromBinsOnly
    public StatsProperties statsFromBinsOnly(long startRecNo, long endRecNo)
    {
       return bins.statsFromBinsOnly(startRecNo, endRecNo);
    }

    //stats
    public StatsProperties stats(long startRecNo, long endRecNo)
    {
        // Both bin-based forms are computed by StatsBins. statsForRange below works from the data
        // file instead.
        return bins.stats(startRecNo, endRecNo);
    }

    //statsForRange
    public StatsProperties statsForRange(long startRecNo, long endRecNo)
    {
        // Bypasses the bins and rereads the range from the data file, which may first need
        // opening.
        return statsFromFile(startRecNo, endRecNo);
    }

    //===============================================================================================================
    // utility methods
    //===============================================================================================================

    //typeFromKey
    public String typeFromKey()
    {
        // Returns the text after the last colon, so eeg:chan1:dev gives dev. A key with no colon
        // is returned whole, because lastIndexOf gives -1.
        int lastColonIndex = cirKey.lastIndexOf(":");
        return cirKey.substring(lastColonIndex + 1);
    }

    //statsTypeFromKey
    public StatsType statsTypeFromKey(String cirKey)
    {
        StatsType statsType;
        String type = typeFromKey();
        // dev, user and tl map to the main, sparse and timeline stats types. Any other suffix,
        // including unknown, gives null.
        if (type.equals("dev"))
            statsType = StatsType.MAINSTREAM;
        else if (type.equals("user"))
            statsType = StatsType.SPARSEDATA;
        else if (type.equals("tl"))
            statsType = StatsType.TIMELINE;
        else
            statsType = null;
        return statsType;
    }

    //isTimelineStats
    public boolean isTimelineStats()
    {
        String type = typeFromKey();
        // A tl suffix can only come from a key passed to the three-argument constructor, since
        // cirKey(cir) produces dev, user or unknown.
        return type.equals("tl");
    }

    //===============================================================================================================
    // non bin-based methods (calculate at runtime)
    //===============================================================================================================

    //statsFromFile
    //TODO: should really extend use of this method to any stats from recording file + thread it + test thread closure
    private StatsProperties statsFromFile(long startRecNo, long endRecNo)
    {
        // With no open file, the path is rebuilt from CacheStats. The subdirectory is the file
        // name up to its first underscore, so eeg_chan_1.bin is looked for at
        // recordingDir/eeg/eeg_chan_1.bin.
        if (!fileChannelInitialised)
        {
            File recDir = CacheStats.getInstance().getRecordingDir();
            String dataFileNameStr = CacheStats.getInstance().dataFileNameFromIdxFiles(cirKey);
            String dataDir = dataFileNameStr.substring(0, dataFileNameStr.indexOf("_"));
            File cirDataFile = new File(recDir + File.separator + dataDir + File.separator + dataFileNameStr);
            boolean cirDataFileOK = setCirDataFile(cirDataFile);
            if (!cirDataFileOK)
                return null;
            fileChannelInitialised = true;
        }

        //identify storage type (dense/sparse)
        StorageType storageType = CacheStats.getInstance().channelStorageTypeFromIdxFiles(cirKey);
        // A missing storage type or data type gives null, not an exception, so callers must check
        // for null.
        if (storageType == null) {LOGGER.error("Error identifying the channel storage type");return null;}

        ChannelDataType chDataType = CacheStats.getInstance().channelDataTypeFromIdxFiles(cirKey);
        if (chDataType == null) {LOGGER.error("Error identifying the channel data type");return null;}
        StatsProperties statsProperties;
        // Dense files are read by byte offset through the record's channel. Sparse files are
        // expanded through a fresh SparseFile.
        if (storageType.isDense())
            statsProperties = statsFromDenseDataFile(chDataType, startRecNo, endRecNo);
        else
            statsProperties = statsFromSparseDataFile(chDataType, startRecNo, endRecNo);
        return statsProperties;
    }

    //statsFromDenseDataFile
    private StatsProperties statsFromDenseDataFile(ChannelDataType chDataType, long startRecNo, long endRecNo)
    {
        int dataSizeBytes = chDataType.dataSizeBytes();
        // Record numbers are absolute, and the first bin's start is taken as the record at the
        // start of the file. This needs at least one bin.
        long recordingStartRecNo = bins.firstBin().getStartRecNo();
        try
        {
            // The range is inclusive and must fit in an int. Records 1500 to 1599 give 100 values.
            int numValues = (int) (endRecNo - startRecNo + 1);
            double[] values = new double[numValues];
            ByteBuffer bBuffer = ByteBuffer.allocate(numValues*dataSizeBytes);
            // With the first bin starting at 1000, startRecNo 1500 and 4-byte ints, the read
            // starts at byte 2000 into a 400-byte buffer.
            long filePosition = (startRecNo - recordingStartRecNo)*dataSizeBytes;
            // Near the end of the file fewer bytes may come back, and numValuesRead counts only
            // the whole values received.
            int bytesRead  = fileChannel.read(bBuffer, filePosition);
            int numValuesRead = bytesRead / dataSizeBytes;
            bBuffer.rewind();
            if (chDataType.isByte())
            {
                byte[] tmpByteArray = new byte[bytesRead / 1];
                bBuffer.get(tmpByteArray);
                values = ArrayUtilities.toDoubleArray(tmpByteArray, ChannelDataType.byteNoValueAvailable(), ChannelDataType.doubleNoValueAvailable());
            }

            else if (chDataType.isShort())
            {
                short[] tmpShortArray = new short[bytesRead / 2];
                bBuffer.asShortBuffer().get(tmpShortArray);
                values = ArrayUtilities.toDoubleArray(tmpShortArray, ChannelDataType.shortNoValueAvailable(), ChannelDataType.doubleNoValueAvailable());
            }
            else
            if (chDataType.isInt())
            {
                int[] tmpIntArray = new int[bytesRead / 4];
                bBuffer.asIntBuffer().get(tmpIntArray);
                values = ArrayUtilities.toDoubleArray(tmpIntArray, ChannelDataType.intNoValueAvailable(), ChannelDataType.doubleNoValueAvailable());
            }
            else
            if (chDataType.isLong())
            {
                long[] tmpLongArray = new long[bytesRead / 8];
                bBuffer.asLongBuffer().get(tmpLongArray);
                values = ArrayUtilities.toDoubleArray(tmpLongArray, ChannelDataType.longNoValueAvailable(), ChannelDataType.doubleNoValueAvailable());
            }
            else
            if (chDataType.isFloat())
            {
                float[] tmpFloatArray = new float[bytesRead / 4];
                bBuffer.asFloatBuffer().get(tmpFloatArray);
                values = ArrayUtilities.toDoubleArray(tmpFloatArray, ChannelDataType.floatNoValueAvailable(), ChannelDataType.doubleNoValueAvailable());
            }
            else
            {
                bBuffer.asDoubleBuffer().get(values, 0, numValuesRead);  //TODO: need to check here and change 'no value available' entries to double equivalent
            }
            // The statistics get the values read, their count and the sample interval in seconds.
            return new StatsProperties(values, numValuesRead, cir.getSampleTime_nS()/1e9);
        }
        catch (IOException exception) {LOGGER.error("I/O exception", exception);return null;}
    }

    //statsFromSparseDataFile
    private StatsProperties statsFromSparseDataFile(ChannelDataType chDataType, long startRecNo, long endRecNo)
    {
        try
        {
            DataType valueType = chDataType.getDataType();
            // Each call opens its own SparseFile and closes it before returning. A failed open or
            // an empty file gives null.
            SparseFile sparseFile = new SparseFile(cirDataFile);
            boolean openOK = sparseFile.open();
            if (!openOK)
            {
                LOGGER.error("Error opening sparse file");
                return null;
            }
            CombinedSparseIndexValueFile combinedSparseIndexValueFile = new CombinedSparseIndexValueFile(sparseFile, valueType, false);
            if (combinedSparseIndexValueFile.isFileEmpty())
            {
                sparseFile.close();
                return null;
            }

            IntermediateValueType intermediateValueType = IntermediateValueType.VALUE;
            // The sparse entries between the two record numbers are expanded into one double per
            // record, with VALUE as the intermediate value mode.
            double[] values = combinedSparseIndexValueFile.getDenseValuesAsDoubles(startRecNo, endRecNo, intermediateValueType);
            if (!sparseFile.close()) LOGGER.error("Error closing sparse file");
            return new StatsProperties(values, values.length, cir.getSampleTime_nS()/1e9);
        }
        catch (IOException exception) {LOGGER.error("I/O exception", exception);return null;}
    }

    //===============================================================================================================
    // abstract methods
    //===============================================================================================================

    abstract public boolean addValue(double value);

    /**
     * Subclasses decide how values reach the bins. The dense reader calls the count form with only
     * the filled part of its array.
     */
    abstract public boolean addValues(double[] values);

    /**
     * numValues limits how much of the array is used, so a longer reused buffer can be passed
     * safely.
     */
    abstract public boolean addValues(double[] values, int numValues);

    /**
     * Takes a slice of the array given by offset and length.
     */
    abstract public boolean addValues(double[] values, int offset, int length);

    /**
     * Form for a single value tied to an explicit record index, with an endMarker flag passed
     * through to the subclass.
     */
    abstract public boolean addValue(long index, double value, boolean endMarker);

    //===============================================================================================================
    // static methods
    //===============================================================================================================

    //cirKey
    public static String cirKey(ChannelInfoRecord cir)
    {
        // Builds the key as lowercase group:name:type. Group EEG, name Chan1 and MAINSTREAM give
        // eeg:chan1:dev, USER_DATA gives user, and any other source type gives unknown.
        String type;
        ChannelSourceType channelSourceType = cir.getChannelSourceType();
        if (channelSourceType == ChannelSourceType.MAINSTREAM)
            type = "dev"; //main/user/tl
        else if (channelSourceType == ChannelSourceType.USER_DATA)
            type = "user";
        else
            type = "unknown";
        return cir.getGroup().toLowerCase() + ":" + cir.getName().toLowerCase() + ":" + type;
    }
}
