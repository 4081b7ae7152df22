/*
 * Wraps DenseFileToSparseFileConverter so that a dense-to-sparse conversion is driven like the
 * other conversions. convert passes the stored files, the underlying data types of both channel
 * types, the range settings and the source's first record number to that converter. On failure it
 * copies the converter's error message. On success it counts one processed file on the shared
 * progress task, if one is present.
 */
package valdeTor.dsconverter;

import Channels.ChannelDataType;

import com.elsano.qc.files.dense.DenseFileToSparseFileConverter;
import com.elsano.qc.utils.Range;

import java.io.File;

public class DenseToSparseFileConversion {

    /**
     * Class that performs the dense to sparse file conversions.
     *
     */

    protected DataStorageConverter dataStorageConverter;

    protected File srcFile;
    protected File dstFile;
    protected ChannelDataType srcDataType;
    protected ChannelDataType dstDataType;
    protected boolean allRecords;
    protected Range recordRange;
    /**
     * Passed through unchanged; only the library converter reads it.
     */
    protected long srcFirstRecordNumber;
    protected String errorMsg;

    public DenseToSparseFileConversion(DataStorageConverter dataStorageConverter,
                                       File srcFile,
                                       File dstFile,
                                       ChannelDataType srcDataType,
                                       ChannelDataType dstDataType,
                                       boolean allRecords,
                                       Range recordRange,
                                       long srcFirstRecordNumber) {
        this.dataStorageConverter = dataStorageConverter;
        this.srcFile = srcFile;
        this.dstFile = dstFile;
        this.srcDataType = srcDataType;
        this.dstDataType = dstDataType;
        this.allRecords = allRecords;
        this.recordRange = recordRange;
        this.srcFirstRecordNumber = srcFirstRecordNumber;
    }


    public boolean convert() {
        this.errorMsg = "OK";

        DenseFileToSparseFileConverter converter =
                new DenseFileToSparseFileConverter(
                        this.srcFile,
                        this.dstFile,
                        this.srcDataType.getDataType(),
                        this.dstDataType.getDataType(),
                        this.allRecords,
                        this.recordRange,
                        this.srcFirstRecordNumber);

        // Creating the destination and all I/O happen inside the library converter, so this class
        // sets no message of its own besides "OK".
        boolean convertOK = converter.convert();
        if (!convertOK) {
            this.errorMsg = converter.getErrorMsg() ;
            return false;
        }

        // A null converter or a null progress task skips the count.
        if (dataStorageConverter != null && dataStorageConverter.progressTask != null) {
            dataStorageConverter.progressTask.incrementNumberProcessedFiles();
        }

        return true;
    }

}
