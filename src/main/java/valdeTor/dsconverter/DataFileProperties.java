/*
 * Holds the settings for one data file to convert and, once analysed, its value statistics. The
 * caller sets the file, data types and storage types; determineProperties then runs the dense or
 * sparse analyser on the source file with the record selection and keeps its result.
 * getMinMaxValues, isContainsNonIntegerValues and dataTypeFromMinMaxValues read that result
 * afterwards. DataFileConverter uses the file path and srcFirstRecordNumber to build and drive the
 * conversion.
 */
package valdeTor.dsconverter;

import Channels.ChannelDataType;

import com.elsano.qc.files.dense.DenseFileProperties;
import com.elsano.qc.files.sparse.SparseFileProperties;
import com.elsano.qc.utils.Range;
import com.elsano.qc.utils.StorageType;
import com.elsano.qc.utils.pairs.DoubleMinMax;

import dataSource.DataFormatVersion;

import java.io.File;

public class DataFileProperties {
  protected DataStorageConverter dataStorageConverter;

  protected File file;
  protected ChannelDataType srcDataType;
  protected ChannelDataType dstDataType;
  protected StorageType srcStorageType;
  protected StorageType dstStorageType;
  protected boolean isDigital;
  /**
   * Null until determineProperties succeeds; the methods that read statistics need it set.
   */
  protected com.elsano.qc.files.DataFileProperties fileProperties;

  protected boolean allRecords;
  protected Range recordRange;
  /**
   * Stays 0 unless set; passed on to the dense to sparse conversion.
   */
  protected long srcFirstRecordNumber;

  public DataFileProperties(DataStorageConverter dataStorageConverter,
      boolean allRecords,
      Range recordRange) {
    this.dataStorageConverter = dataStorageConverter;
    file = null;
    srcDataType = ChannelDataType.makeUnknown();
    dstDataType = ChannelDataType.makeUnknown();
    srcStorageType = StorageType.UNKNOWN;
    dstStorageType = StorageType.UNKNOWN;
    isDigital = false;
    this.allRecords = allRecords;
    this.recordRange = recordRange;
  }

  public File getFile() {
    return file;
  }

  public void setFile(File file) {
    this.file = file;
  }

  public void setSrcFirstRecordNumber(long srcFirstRecordNumber) {
    this.srcFirstRecordNumber = srcFirstRecordNumber;
  }

  public ChannelDataType getSrcDataType() {
    return srcDataType;
  }

  public void setSrcDataType(ChannelDataType srcDataType) {
    this.srcDataType = srcDataType;
  }

  public ChannelDataType getDstDataType() {
    return dstDataType;
  }

  public void setDstDataType(ChannelDataType dstDataType) {
    this.dstDataType = dstDataType;
  }

  public StorageType getSrcStorageType() {
    return srcStorageType;
  }

  public void setSrcStorageType(StorageType srcStorageType) {
    this.srcStorageType = srcStorageType;
  }

  public StorageType getDstStorageType() {
    return dstStorageType;
  }

  public void setDstStorageType(StorageType dstStorageType) {
    this.dstStorageType = dstStorageType;
  }

  public DoubleMinMax getMinMaxValues() {
    return new DoubleMinMax(fileProperties.getStats().min(),
        fileProperties.getStats().max());
  }

  public boolean isDigital() {
    return isDigital;
  }

  public void setDigital(boolean digital) {
    isDigital = digital;
  }

  public boolean isContainsNonIntegerValues() {
    return fileProperties.isContainsNonIntegerValues();
  }

  public File dataDir() {
    // The file must have a parent path; for /rec/data000/ch1.dat the data dir is /rec/data000, so
    // dataDirName gives data000 and dataFileName gives ch1.dat.
    return new File(file.getParent());
  }

  public String dataDirName() {
    File dataDir = dataDir();
    return dataDir.getName();
  }

  public String dataFileName()                  {
    return file.getName();
  }

  public ChannelDataType dataTypeFromMinMaxValues() {
    // Digital channels always get the byte type, whatever their statistics.
    if (isDigital) {
      return ChannelDataType.makeByte();
    } else {
      return DataFormatVersion.dataTypeFromMinMaxValues(getMinMaxValues());
    }
  }

  public boolean determineProperties() {
    // Any storage type for which isDense is false goes to the sparse analyser.
    if (srcStorageType.isDense()) {
      DenseFileProperties denseFileProperties = new DenseFileProperties(file,
          srcDataType.getDataType(),
          allRecords,
          recordRange);
      boolean analyseOK = denseFileProperties.analyse();
      if (!analyseOK) {
        return false;
      }
      fileProperties = denseFileProperties.getFileProperties();
    } else {
      SparseFileProperties sparseFileProperties = new SparseFileProperties(file,
          srcDataType.getDataType(),
          allRecords,
          recordRange);
      boolean analyseOK = sparseFileProperties.analyse();
      if (!analyseOK) {
        return false;
      }
      fileProperties = sparseFileProperties.getFileProperties();
    }

    // For digital files the minimum is forced to 0.0 after analysis, so the range read by
    // getMinMaxValues starts at zero.
    if (isDigital) {
      fileProperties.getStats().setMin(0.0);
    }
    // A processed file is counted only when analysis succeeded.
    if (dataStorageConverter!=null && dataStorageConverter.progressTask!=null) {
      dataStorageConverter.progressTask.incrementNumberProcessedFiles();
    }
    return true;
  }
}
