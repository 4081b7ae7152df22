/*
 * Rewrites a recording into dstRecDir in the running data storage version, optionally keeping only
 * a record range. compress reads the source version from the recording's .qps file, then hands
 * both versions, the record selection and the progress task to a new DataStorageConverter and
 * returns its result.
 */
package valdeTor.dsconverter;

import application.QPSFile;

import com.elsano.qc.utils.Range;

import dataSource.DataStorage;

public class DataStorageCompressor {
  protected String srcRecDir;
  protected String  dstRecDir;
  protected boolean allRecords;
  protected Range recordRange;
  protected ProgressBarTask progressTask;
  private DataStorageConverter dataStorageConverter;
  private String errorMsg;

  public DataStorageCompressor(String srcRecDir, String dstRecDir, ProgressBarTask progressTask) {
    // Keeps all records, with no record range.
    this(srcRecDir, dstRecDir, true, null, progressTask);
  }

  public DataStorageCompressor(String srcRecDir, String dstRecDir,
      boolean allRecords,
      Range recordRange,
      ProgressBarTask progressTask) {
    this.srcRecDir    = srcRecDir;
    this.dstRecDir    = dstRecDir;
    this.allRecords   = allRecords;
    this.recordRange  = recordRange;
    this.progressTask = progressTask;
  }

  public String getErrorMsg() {
    // The own message applies only when no converter was made, which is when compress found no
    // .qps file or has not run; otherwise the converter's message is returned.
    if (dataStorageConverter == null) {
      return errorMsg;
    }
    return dataStorageConverter.getErrorMsg();
  }

  public boolean compress() {
    QPSFile qpsFile = QPSFile.fromQPSDir(srcRecDir);
    if (qpsFile == null) {
      dataStorageConverter = null;
      errorMsg = "No .qps file found in " + srcRecDir;
      return false;
    }
    double srcDSVersionNumber = qpsFile.dsVersionNumber();
    double dstDSVersionNumber = DataStorage.getInstance().getDataFormatVersion().getDataStorageVersion();
    dataStorageConverter = new DataStorageConverter(srcRecDir, dstRecDir, srcDSVersionNumber, dstDSVersionNumber,
        allRecords, recordRange,
        progressTask);
    return dataStorageConverter.convert();
  }
}
