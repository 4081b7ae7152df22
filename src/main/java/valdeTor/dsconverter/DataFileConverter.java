/*
 * Converts one data file of a recording into the destination recording, choosing the method from
 * the source and destination storage types. Dense to dense and sparse to sparse become a plain
 * file copy when all records are kept and the data type is unchanged; otherwise a conversion class
 * for that storage pair does the work. Dense to sparse always goes through
 * DenseToSparseFileConversion, and sparse to dense is refused with a logged error. The destination
 * keeps the source file's directory name and file name under dstRecDir.
 */
package valdeTor.dsconverter;

import Channels.ChannelDataType;

import com.elsano.qc.utils.Range;
import com.elsano.qc.utils.StorageType;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataFileConverter {

  private static final Logger LOGGER = LoggerFactory.getLogger(DataFileConverter.class);

  /**
   * Optional: the direct copy counts a processed file on its progressTask only when both are
   * non-null.
   */
  protected DataStorageConverter dataStorageConverter;
  protected DataFileProperties dataFileProperties;
  protected String dstRecDir;
  protected ChannelDataType srcDataType;
  protected ChannelDataType dstDataType;
  protected StorageType srcStorageType;
  protected StorageType dstStorageType;
  /**
   * Set only by the direct copy path: OK on success, or a message naming the source file on
   * failure.
   */
  protected String errorMsg;
  protected boolean allRecords;
  protected Range recordRange;

  public DataFileConverter(DataStorageConverter dataStorageConverter,
      DataFileProperties dataFileProperties,
      String dstRecDir,
      ChannelDataType srcDataType,
      ChannelDataType dstDataType,
      StorageType srcStorageType,
      StorageType dstStorageType,
      boolean allRecords,
      Range recordRange) {
    this.dataStorageConverter = dataStorageConverter;
    this.dataFileProperties = dataFileProperties;
    this.dstRecDir = dstRecDir;
    this.srcDataType = srcDataType;
    this.dstDataType = dstDataType;
    this.srcStorageType = srcStorageType;
    this.dstStorageType = dstStorageType;
    this.allRecords = allRecords;
    this.recordRange = recordRange;
  }

  public boolean convert() {
    File srcFile = dataFileProperties.getFile();
    String dataDirName = dataFileProperties.dataDirName();
    String dataFileName = dataFileProperties.dataFileName();
    // For dstRecDir /out and source /rec/data000/ch1.dat this is /out/data000/ch1.dat.
    File dstFile = new File(dstRecDir + File.separator + dataDirName + File.separator + dataFileName);
    boolean ok;
    if (srcStorageType.isDense() && dstStorageType.isDense()) {
      if (allRecords && srcDataType.equals(dstDataType)) {
        ok = convert_direct_copy();
      } else {
        DenseToDenseFileConversion denseToDenseFileConversion = new DenseToDenseFileConversion(dataStorageConverter,
            srcFile,
            dstFile,
            srcDataType,
            dstDataType,
            allRecords,
            recordRange);
        ok = denseToDenseFileConversion.convert();
      }
    } else
    if (srcStorageType.isDense() && dstStorageType.isSparse()) {
      // Unlike the other conversions, this one also receives the source's first record number.
      DenseToSparseFileConversion denseToSparseFileConversion = new DenseToSparseFileConversion(dataStorageConverter,
          srcFile,
          dstFile,
          srcDataType,
          dstDataType,
          allRecords,
          recordRange,
          dataFileProperties.srcFirstRecordNumber);
      ok = denseToSparseFileConversion.convert();
    } else
    if (srcStorageType.isSparse() && dstStorageType.isDense()) {
      LOGGER.error("Converting from sparse to dense storage is not supported");
      ok = false;
    } else
    if (srcStorageType.isSparse() && dstStorageType.isSparse()) {
      // Sparse to sparse is a byte copy only when all records are kept and the data type is
      // unchanged. Otherwise the pairs are rewritten, cut to the record range.
      if (allRecords && srcDataType.equals(dstDataType)) {
        ok = convert_direct_copy();
      } else {
        ok = new SparseToSparseFileConversion(dataStorageConverter, srcFile, dstFile, srcDataType, dstDataType,
            allRecords, recordRange).convert();
      }
    } else {
      // Reached when either storage type reports neither dense nor sparse.
      LOGGER.error("Unknown conversion method");
      ok = false;
    }
    return ok;
  }

  private boolean convert_direct_copy() {
    errorMsg = "OK";
    File srcFile = dataFileProperties.getFile();
    String dataDirName = dataFileProperties.dataDirName();
    String dataFileName = dataFileProperties.dataFileName();
    File dstFile = new File(dstRecDir + File.separator + dataDirName + File.separator + dataFileName);
    try {
      // copyFile also creates the destination's parent directory when it does not exist.
      FileUtils.copyFile(srcFile, dstFile);

    } catch (IOException exception) {
      errorMsg = "Error copying data file: " + srcFile.getAbsolutePath();
      return false;
    }
    if (dataStorageConverter!=null && dataStorageConverter.progressTask!=null) {
      dataStorageConverter.progressTask.incrementNumberProcessedFiles();
    }
    return true;
  }
}
