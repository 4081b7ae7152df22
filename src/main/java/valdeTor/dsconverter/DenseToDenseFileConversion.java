/*
 * Converts a dense channel data file, in which record k sits at byte offset k times the source
 * value size, into a new dense file that holds another value type. convert creates the destination
 * file and then reads the source in 2048-byte chunks. Each chunk is turned into doubles by
 * ArrayUtilities, which is given the source and double no-value markers. The doubles are then
 * turned into the destination type, again with the matching markers, and the bytes are appended.
 * Either the whole file or an inclusive record range is copied; for a range, the bounds become
 * byte offsets before reading starts. On success the shared progress task, if one is present,
 * counts one more processed file.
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

public class DenseToDenseFileConversion extends FileConversion {

    /**
     * Class that performs the dense to dense file conversions.
     *
     */

    protected DataStorageConverter dataStorageConverter;

    protected File srcFile;
    protected File dstFile;
    protected ChannelDataType srcDataType;
    protected ChannelDataType dstDataType;
    /**
     * When true, recordRange is never read, and the whole source is copied.
     */
    protected boolean allRecords;
    /**
     * Holds record numbers, not bytes. getEnd is inclusive, because the end offset is computed
     * from end plus one.
     */
    protected Range recordRange;
    protected String errorMsg;


    public DenseToDenseFileConversion(DataStorageConverter dataStorageConverter,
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
     * Returns true only after every chunk has been converted and written. errorMsg explains a
     * failure to create the file or an unsupported data type.
     */
    public boolean convert() {
        errorMsg = "OK";

        boolean createOK;
        try {
            // createNewFile returns false if the file already exists, so an existing destination
            // is never overwritten and writing always starts into an empty file.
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

        int srcDataSizeBytes = srcDataType.dataSizeBytes();

        // Try-with-resources closes both channels and files on every exit, including the early
        // returns for an unsupported data type.
        try (RandomAccessFile reader = new RandomAccessFile(srcFile, "r") ;
             FileChannel srcChannel = reader.getChannel() ;
             RandomAccessFile writer = new RandomAccessFile(dstFile, "rw") ;
             FileChannel dstChannel = writer.getChannel()) {


            long fileSizeBytes = srcChannel.size();

            long startFilePos = -1;
            long endFilePos = -1;

            // For all records, reading starts at byte 0 and ends when the channel reports end of
            // file.
            if (allRecords) {
                startFilePos = 0l;
                endFilePos = fileSizeBytes / srcDataSizeBytes;
            }
            else
            {
                long startRecNumber = this.recordRange.getStart();
                long endRecNumber = this.recordRange.getEnd();
                // Example: with 2-byte shorts and the range 1000..1499, reading starts at byte
                // 2000 and the end offset is 3000, one past the last byte of record 1499.
                startFilePos = startRecNumber * srcDataSizeBytes;
                endFilePos = (endRecNumber + 1) * srcDataSizeBytes;
            }

            srcChannel.position(startFilePos);

            // 2048 is a multiple of every value size handled below (1, 2, 4, 8), so full reads
            // from a record-aligned start keep records whole.
            int bufferSizeBytes = 2048;
            ByteBuffer srcBuffer = ByteBuffer.allocate(bufferSizeBytes);

            double[] srcDoubleValues ;

            boolean continueRead = true;

            while (continueRead) {
                // rewind sets the position back to 0 without changing the limit, which stays at
                // capacity. So each read refills the buffer from its start, and the second rewind
                // lets the typed views below decode from index 0.
                srcBuffer.rewind();

                int numBytesRead = srcChannel.read(srcBuffer);
                srcBuffer.rewind();

                // At end of file the flag is cleared, and continue ends the loop without writing
                // anything more.
                if (numBytesRead == -1) {
                    continueRead = false;  // -1 means end of file
                    continue;
                }

                long filePos = srcChannel.position();
                int numBytes = numBytesRead;

                // Continuing the 1000..1499 short example, the first read ends at byte 4048, which
                // is 1048 past the end offset 3000. Only the first 1000 bytes (500 shorts, records
                // 1000 to 1499) are kept, and the loop ends after writing them. If the file ends
                // first, the end-of-file check stops the loop instead.
                if (!allRecords && filePos >= endFilePos) {
                    long overlap = filePos - endFilePos;
                    numBytes = (int) (numBytesRead - overlap);
                    continueRead = false;
                }

                // The views and getters read in the buffer's default big-endian order, and
                // numBytes divided by the value size gives the element count.
                if (srcDataType.isByte()) {
                    byte[] srcValues = new byte[numBytes];
                    srcBuffer.get(srcValues) ;

                    srcDoubleValues = ArrayUtilities.toDoubleArray(
                            srcValues,
                            ChannelDataType.byteNoValueAvailable(),
                            ChannelDataType.doubleNoValueAvailable());
                }
                else if (srcDataType.isShort()) {
                    short[] srcValues = new short[numBytes / 2];
                    srcBuffer.asShortBuffer().get(srcValues) ;

                    srcDoubleValues = ArrayUtilities.toDoubleArray(
                            srcValues,
                            ChannelDataType.shortNoValueAvailable(),
                            ChannelDataType.doubleNoValueAvailable());
                }
                else if (srcDataType.isInt()) {
                    int[] srcValues = new int[numBytes / 4];
                    srcBuffer.asIntBuffer().get(srcValues) ;

                    srcDoubleValues = ArrayUtilities.toDoubleArray(
                            srcValues,
                            ChannelDataType.intNoValueAvailable(),
                            ChannelDataType.doubleNoValueAvailable());
                }
                else if (srcDataType.isLong()) {
                    long[] srcValues = new long[numBytes / 8];
                    srcBuffer.asLongBuffer().get(srcValues) ;

                    srcDoubleValues = ArrayUtilities.toDoubleArray(
                            srcValues,
                            ChannelDataType.longNoValueAvailable(),
                            ChannelDataType.doubleNoValueAvailable());
                }
                else if (srcDataType.isFloat()) {
                    float[] srcValues = new float[numBytes / 4];
                    srcBuffer.asFloatBuffer().get(srcValues) ;

                    srcDoubleValues = ArrayUtilities.toDoubleArray(
                            srcValues,
                            ChannelDataType.floatNoValueAvailable(),
                            ChannelDataType.doubleNoValueAvailable());
                }
                else if (srcDataType.isDouble()) {
                    double[] srcValues = new double[numBytes / 8];
                    srcBuffer.asDoubleBuffer().get(srcValues) ;

                    // Double sources skip conversion entirely.
                    srcDoubleValues = srcValues;
                }
                else {
                    // Stops the conversion; any chunks already written stay in the destination
                    // file. The message names the destination path.
                    this.errorMsg = "Invalid src data type for data file : " + this.dstFile.getAbsolutePath();
                    return false;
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
                    // The buffer is sized as element count times destination value size; for
                    // example, 500 values converted to int take 2000 bytes.
                    dstBuffer = ByteBuffer.allocate(srcDoubleValues.length * 1);
                    dstBuffer.put(dstValues) ;
                }
                else if (dstDataType.isShort()) {
                    short[] dstValues = ArrayUtilities.toShortArray(
                            srcDoubleValues,
                            ChannelDataType.shortNoValueAvailable(),
                            ChannelDataType.doubleNoValueAvailable());
                    dstBuffer = ByteBuffer.allocate(srcDoubleValues.length * 2);
                    dstBuffer.asShortBuffer().put(dstValues) ;
                }
                else if (dstDataType.isInt()) {
                    int[] dstValues = ArrayUtilities.toIntArray(
                            srcDoubleValues,
                            ChannelDataType.intNoValueAvailable(),
                            ChannelDataType.doubleNoValueAvailable());
                    dstBuffer = ByteBuffer.allocate(srcDoubleValues.length * 4);
                    dstBuffer.asIntBuffer().put(dstValues) ;
                }
                else if (dstDataType.isLong()) {
                    long[] dstValues = ArrayUtilities.toLongArray(
                            srcDoubleValues,
                            ChannelDataType.longNoValueAvailable(),
                            ChannelDataType.doubleNoValueAvailable());
                    dstBuffer = ByteBuffer.allocate(srcDoubleValues.length * 8);
                    dstBuffer.asLongBuffer().put(dstValues) ;
                }
                else if (dstDataType.isFloat()) {
                    float[] dstValues = ArrayUtilities.toFloatArray(
                            srcDoubleValues,
                            ChannelDataType.floatNoValueAvailable(),
                            ChannelDataType.doubleNoValueAvailable());
                    dstBuffer = ByteBuffer.allocate(srcDoubleValues.length * 4);
                    dstBuffer.asFloatBuffer().put(dstValues) ;
                }
                else if (dstDataType.isDouble()) {
                    dstBuffer = ByteBuffer.allocate(srcDoubleValues.length * 8);
                    dstBuffer.asDoubleBuffer().put(srcDoubleValues) ;
                }
                else {
                    this.errorMsg = "Invalid dst data type for data file : " + this.dstFile.getAbsolutePath();
                    return false;
                }

                // Needed after the byte case, whose put advances the position to the end. Without
                // it that chunk would write nothing. The typed-view puts leave the buffer's own
                // position at 0.
                dstBuffer.rewind() ;
                // Each write advances the destination channel position, so chunks are appended in
                // read order.
                dstChannel.write(dstBuffer) ;
            }
        }
        catch(IOException exception) {
            return false;
        }

        // Progress is counted only after a successful copy. A null converter or a null progress
        // task simply skips the count.
        if (dataStorageConverter != null && dataStorageConverter.progressTask != null) {
            dataStorageConverter.progressTask.incrementNumberProcessedFiles();
        }

        return true;
    }

}
