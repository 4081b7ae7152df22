/*
 * Converts a sparse channel data file into a new sparse file with values of another type. The
 * source is a sequence of pairs, each an 8-byte long record index followed by one value of the
 * source type. convert reads fixed-size chunks from the start of the file and splits each chunk
 * into index and value arrays. It converts the values to doubles and then to the destination type,
 * passing the no-value markers of both types, and writes the pairs back interleaved in the same
 * order. For a record range, the nested RangeFilter keeps its state across chunks. It drops pairs
 * outside the inclusive range, and it writes the last value seen before the start at the start
 * index when the first kept index lies later. Reading stops at end of file, or as soon as an index
 * past the range is seen.
 */
package valdeTor.dsconverter;

import Channels.ChannelDataType;

import com.elsano.qc.utils.Range;
import com.elsano.qc.utils.arrays.ArrayUtilities;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;

/**
 * Sparse-to-sparse file conversion.
 */

public class SparseToSparseFileConversion extends FileConversion {

    /**
     * Filters pairs chunk by chunk, keeping state between calls: the last value before start,
     * whether the range has begun, and the output of the latest call. It relies on indices rising
     * through the file, since it stops at the first index above end.
     */
    private static class RangeFilter {
        private final long start;
        private final long end;
        /**
         * Set by every pair whose index is below start, so carryInValue holds the latest such
         * value.
         */
        private boolean hasCarryIn = false;
        private double carryInValue;
        /**
         * Once true, no further carry-in pair is emitted, so at most one synthetic pair at start
         * is ever produced.
         */
        private boolean rangeStarted = false;
        /**
         * Replaced on each filter call, and empty until the first call.
         */
        private long[] outIndices = new long[0];
        private double[] outValues = new double[0];

        RangeFilter(long start, long end) {
            this.start = start;
            this.end = end;
        }

        /**
         * Copies the in-range pairs among the first n entries into outIndices and outValues. It
         * returns true once an index above end has been seen, which tells the caller to stop
         * reading. Example with start 10, end 20 and indices 5, 8, 12, 25 holding a, b, c, d: 5
         * and 8 leave the carry at b. 12 begins the range and emits (10, b) and then (12, c). 25
         * breaks with true, so the output is (10, b), (12, c).
         */
        boolean filter(long[] indices, double[] values, int n, boolean isLastBatch) {
            // One extra slot, because a call can add a synthetic pair at start on top of up to n
            // kept pairs.
            long[] fIndices = new long[n + 1];
            double[] fValues = new double[n + 1];
            int m = 0;
            boolean pastEnd = false;

            for (int i = 0; i < n; i++) {
                long index = indices[i];

                if (index < start) {
                    hasCarryIn = true;
                    carryInValue = values[i];
                    continue;
                }
                if (index > end) {
                    pastEnd = true;
                    break;
                }

                if (!rangeStarted) {
                    rangeStarted = true;
                    // When the first kept index equals start, no synthetic pair is added, because
                    // a real pair already sits there.
                    if (index > start && hasCarryIn) {
                        fIndices[m] = start;
                        fValues[m] = carryInValue;
                        m++;
                    }
                }

                fIndices[m] = index;
                fValues[m] = values[i];
                m++;
            }

            // Handles a range that holds no source pairs. With indices 5 and 25 and start 10, the
            // value at 5 is still written at index 10 once 25 is passed or the file ends. Without
            // a carry-in, nothing is written.
            if ((pastEnd || isLastBatch) && !rangeStarted && hasCarryIn) {
                rangeStarted = true;
                fIndices[m] = start;
                fValues[m] = carryInValue;
                m++;
            }

            // Trims to the m filled slots, so indices() and values() always have equal length and
            // may be empty.
            outIndices = Arrays.copyOf(fIndices, m);
            outValues = Arrays.copyOf(fValues, m);
            return pastEnd;
        }

        long[] indices() {
            return outIndices;
        }

        double[] values() {
            return outValues;
        }
    }

    protected File srcFile;
    protected File dstFile;
    protected ChannelDataType srcDataType;
    protected ChannelDataType dstDataType;
    protected boolean allRecords;
    /**
     * Inclusive index bounds, read only when allRecords is false. Pairs are selected by index
     * value, not by file offset.
     */
    protected Range recordRange;
    protected String errorMsg;

    /**
     * Class that performs the sparse to sparse file conversions.
     *
     */

    protected DataStorageConverter dataStorageConverter;


    public SparseToSparseFileConversion(DataStorageConverter dataStorageConverter,
                                        File srcFile,
                                        File dstFile,
                                        ChannelDataType srcDataType,
                                        ChannelDataType dstDataType,
                                        boolean allRecords,
                                        Range recordRange) {
        this.dataStorageConverter = dataStorageConverter;
        this.srcFile = srcFile;
        this.dstFile = dstFile;
        this.srcDataType = srcDataType;
        this.dstDataType = dstDataType;
        this.allRecords = allRecords;
        this.recordRange = recordRange;
    }


    /**
     * Returns true once every chunk has been written. errorMsg explains a failure to create the
     * file or an unsupported data type.
     */
    public boolean convert() {
        errorMsg = "OK";

        boolean createOK;
        try {
            // createNewFile returns false when the file already exists, so an existing destination
            // is never overwritten and writing starts into an empty file.
            createOK = this.dstFile.createNewFile();
            if (!createOK) {
                this.errorMsg = "Error creating destination recording directory data file: " + this.dstFile.getAbsolutePath();
                return false ;
            }
        } catch (IOException exception) {
            this.errorMsg = "Error creating destination recording directory data file: " + this.dstFile.getAbsolutePath();
            return false ;
        }

        //
        // Open streams on source (read) and destination (write) data files
        //

        int pairSizeBytes = pairSizeBytes(srcDataType.getDataType()) ;

        try (RandomAccessFile reader = new RandomAccessFile(srcFile, "r");
             FileChannel srcChannel = reader.getChannel() ;
             RandomAccessFile writer = new RandomAccessFile(dstFile, "rw") ;
             FileChannel dstChannel = writer.getChannel()) {

            // Reading always starts at byte 0, because a sparse file's offsets do not follow from
            // record numbers. The range is selected by index value instead.
            srcChannel.position(0);

            // When all records are wanted there is no filter, so every pair is copied.
            RangeFilter rangeFilter = allRecords
                    ? null
                    : new RangeFilter(recordRange.getStart(), recordRange.getEnd());

            int bufferSizeBytes = bufferSizeBytes(srcDataType.getDataType());
            ByteBuffer srcBuffer = ByteBuffer.allocate(bufferSizeBytes);

            boolean continueRead = true;

            while (continueRead) {
                // rewind resets the position to 0 but keeps the limit at capacity, so each read
                // refills from the start and decoding begins at index 0.
                srcBuffer.rewind();
                int numBytesRead = srcChannel.read(srcBuffer);
                srcBuffer.rewind();

                // At end of file the loop ends after this pass. With a range filter, this pass
                // still runs with zero pairs, so the filter can emit a pending carry-in pair as
                // the last batch.
                if (numBytesRead == -1) {
                    continueRead = false ;
                    numBytesRead = 0;
                }

                // Without a filter, an empty read has nothing to write.
                if (numBytesRead <= 0 && rangeFilter == null) {
                    continue;
                }

                // Integer division counts only the whole pairs in this read.
                int numberPairsRead = numBytesRead / pairSizeBytes ;

                long[] indices = new long[numberPairsRead];
                byte[] tmpByteArray = new byte[numberPairsRead];
                short[] tmpShortArray = new short[numberPairsRead];
                int[] tmpIntArray = new int[numberPairsRead];
                long[] tmpLongArray = new long[numberPairsRead];
                float[] tmpFloatArray = new float[numberPairsRead];
                double[] tmpDoubleArray = new double[numberPairsRead];

                for (int i = 0; i < numberPairsRead; i++) {
                    // ByteBuffer reads big-endian by default, so the source's indices and values
                    // are read as big-endian, each value right after its index.
                    long index = srcBuffer.getLong();
                    indices[i] = index;
                    if (srcDataType.isByte()) {
                        byte value = srcBuffer.get();
                        tmpByteArray[i] = value;
                    } else if (srcDataType.isShort()) {
                        short value = srcBuffer.getShort();
                        tmpShortArray[i] = value;
                    } else if (srcDataType.isInt()) {
                        int value = srcBuffer.getInt();
                        tmpIntArray[i] = value;
                    } else if (srcDataType.isLong()) {
                        long value = srcBuffer.getLong();
                        tmpLongArray[i] = value;
                    } else if (srcDataType.isFloat()) {
                        float value = srcBuffer.getFloat();
                        tmpFloatArray[i] = value;
                    } else if (srcDataType.isDouble()) {
                        double value = srcBuffer.getDouble();
                        tmpDoubleArray[i] = value;
                    }
                }

                double[] srcDoubleValues;

                // ArrayUtilities receives the source and double no-value markers along with the
                // values. Double sources pass through unconverted.
                if (srcDataType.isByte()) {
                    srcDoubleValues =
                            ArrayUtilities.toDoubleArray(
                                    tmpByteArray,
                                    ChannelDataType.byteNoValueAvailable(),
                                    ChannelDataType.doubleNoValueAvailable());
                }
                else if (srcDataType.isShort()) {
                    srcDoubleValues =
                            ArrayUtilities.toDoubleArray(
                                    tmpShortArray,
                                    ChannelDataType.shortNoValueAvailable(),
                                    ChannelDataType.doubleNoValueAvailable());
                }
                else if (srcDataType.isInt()) {
                    srcDoubleValues =
                            ArrayUtilities.toDoubleArray(
                                    tmpIntArray,
                                    ChannelDataType.intNoValueAvailable(),
                                    ChannelDataType.doubleNoValueAvailable());
                }
                else if (srcDataType.isLong()) {
                    srcDoubleValues =
                            ArrayUtilities.toDoubleArray(
                                    tmpLongArray,
                                    ChannelDataType.longNoValueAvailable(),
                                    ChannelDataType.doubleNoValueAvailable());
                }
                else if (srcDataType.isFloat()) {
                    srcDoubleValues =
                            ArrayUtilities.toDoubleArray(
                                    tmpFloatArray,
                                    ChannelDataType.floatNoValueAvailable(),
                                    ChannelDataType.doubleNoValueAvailable());
                }
                else if (srcDataType.isDouble()) {
                    srcDoubleValues = tmpDoubleArray ;
                }
                else {
                    this.errorMsg = "Invalid src data type for data file : " + this.dstFile.getAbsolutePath();
                    return false;
                }

                if (rangeFilter != null) {
                    // !continueRead is true only on the end-of-file pass, which marks it as the
                    // last batch.
                    boolean pastEnd = rangeFilter.filter(indices, srcDoubleValues, numberPairsRead, !continueRead);
                    if (pastEnd) {
                        continueRead = false;
                    }

                    // numberPairsRead is reset to the kept count so the write loops match the
                    // filtered arrays. With a carry-in pair, these can even be one longer than the
                    // chunk.
                    indices = rangeFilter.indices();
                    srcDoubleValues = rangeFilter.values();
                    numberPairsRead = indices.length;
                }

                //
                // Write the destination values to the new dst file
                //

                ByteBuffer dstBuffer ;

                if (dstDataType.isByte()) {
                    byte[] dstValues = ArrayUtilities.toByteArray(
                            srcDoubleValues,
                            ChannelDataType.byteNoValueAvailable(),
                            ChannelDataType.doubleNoValueAvailable());
                    // Each pair takes 8 index bytes plus the destination value size. For example,
                    // 3 pairs converted to short need 3 × 8 + 3 × 2 = 30 bytes.
                    int dstBufferSizeBytes = indices.length * 8 + srcDoubleValues.length * 1 ;
                    dstBuffer = ByteBuffer.allocate(dstBufferSizeBytes);
                    // Writes the index and then the value, in the same layout and big-endian order
                    // as the source.
                    for (int i = 0; i < numberPairsRead; i++) {
                        dstBuffer.putLong(indices[i]);
                        dstBuffer.put(dstValues[i]) ;
                    }
                }
                else if (dstDataType.isShort()) {
                    short[] dstValues = ArrayUtilities.toShortArray(
                            srcDoubleValues,
                            ChannelDataType.shortNoValueAvailable(),
                            ChannelDataType.doubleNoValueAvailable());

                    int dstBufferSizeBytes = indices.length * 8 + srcDoubleValues.length * 2 ;
                    dstBuffer = ByteBuffer.allocate(dstBufferSizeBytes);
                    for (int i = 0; i < numberPairsRead; i++) {
                        dstBuffer.putLong(indices[i]);
                        dstBuffer.putShort(dstValues[i]) ;
                    }
                }
                else if (dstDataType.isInt()) {
                    int[] dstValues = ArrayUtilities.toIntArray(
                            srcDoubleValues,
                            ChannelDataType.intNoValueAvailable(),
                            ChannelDataType.doubleNoValueAvailable());

                    int dstBufferSizeBytes = indices.length * 8 + srcDoubleValues.length * 4 ;
                    dstBuffer = ByteBuffer.allocate(dstBufferSizeBytes);
                    for (int i = 0; i < numberPairsRead; i++) {
                        dstBuffer.putLong(indices[i]);
                        dstBuffer.putInt(dstValues[i]) ;
                    }
                }
                else if (dstDataType.isLong()) {
                    long[] dstValues = ArrayUtilities.toLongArray(
                            srcDoubleValues,
                            ChannelDataType.longNoValueAvailable(),
                            ChannelDataType.doubleNoValueAvailable());

                    int dstBufferSizeBytes = indices.length * 8 + srcDoubleValues.length * 8 ;
                    dstBuffer = ByteBuffer.allocate(dstBufferSizeBytes);
                    for (int i = 0; i < numberPairsRead; i++) {
                        dstBuffer.putLong(indices[i]);
                        dstBuffer.putLong(dstValues[i]) ;
                    }
                }
                else if (dstDataType.isFloat()) {
                    float[] dstValues = ArrayUtilities.toFloatArray(
                            srcDoubleValues,
                            ChannelDataType.floatNoValueAvailable(),
                            ChannelDataType.doubleNoValueAvailable());

                    int dstBufferSizeBytes = indices.length * 8 + srcDoubleValues.length * 4 ;
                    dstBuffer = ByteBuffer.allocate(dstBufferSizeBytes);
                    for (int i = 0; i < numberPairsRead; i++) {
                        dstBuffer.putLong(indices[i]);
                        dstBuffer.putFloat(dstValues[i]) ;
                    }
                }
                else if (dstDataType.isDouble()) {
                    int dstBufferSizeBytes = indices.length * 8 + srcDoubleValues.length * 8 ;
                    dstBuffer = ByteBuffer.allocate(dstBufferSizeBytes);
                    for (int i = 0; i < numberPairsRead; i++) {
                        dstBuffer.putLong(indices[i]);
                        dstBuffer.putDouble(srcDoubleValues[i]) ;
                    }
                }
                else {
                    // Stops the conversion; pairs from earlier chunks stay in the destination
                    // file.
                    this.errorMsg = "Invalid dst data type for data file : " + this.dstFile.getAbsolutePath();
                    return false;
                }

                // The relative puts leave the position at the buffer's end, so rewind is required
                // before write, or nothing would be written.
                dstBuffer.rewind() ;
                // Each write appends at the channel's current position, keeping the pairs in
                // source order. An empty buffer writes nothing.
                dstChannel.write(dstBuffer) ;
            }
        } catch (IOException exception) {
            return false;
        }

        // Only a successful conversion counts as processed. A null converter or a null progress
        // task skips the count.
        if (dataStorageConverter != null && dataStorageConverter.progressTask != null) {
            dataStorageConverter.progressTask.incrementNumberProcessedFiles();
        }

        return true;
    }

}
