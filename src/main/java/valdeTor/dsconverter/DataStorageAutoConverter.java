/*
 * Upgrades a recording in place to the running data storage version. convert first handles the
 * data000 and data101 indexes: each .idx file present is read, turned into RecordingMetaData and
 * written as a .dat file of the same name beside it. Only then is the .qps file's dsVersion set,
 * so a failed index step leaves the version unchanged. errorMsg names the step that failed.
 */
package valdeTor.dsconverter;

import FileIndex.IdxFileReader;
import FileIndex.RecordingMetaData;

import application.QPSFile;

import dataSource.DataStorage;

import java.io.File;
import java.util.Map;

public class DataStorageAutoConverter {

  protected String srcRecDir;
  protected double srcDSVersionNumber;
  protected double dstDSVersionNumber;
  protected String errorMsg;

  public DataStorageAutoConverter(String srcRecDir, double srcDSVersionNumber, double dstDSVersionNumber) {
    this.srcRecDir              = srcRecDir;
    this.srcDSVersionNumber     = srcDSVersionNumber;
    this.dstDSVersionNumber     = dstDSVersionNumber;
  }

  public boolean convert() {
    boolean ok = updateIdxFiles();
    if (!ok) {
      return false;
    }
    ok = updateQPSFile();
    if (!ok) {
      return false;
    }
    return true;
  }

  private boolean updateIdxFiles() {
    // Each index file is optional; a missing one is skipped without error.
    String data000Idx = srcRecDir + File.separator + "data000.idx";
    File data000IdxFile = new File(data000Idx);
    if (data000IdxFile.exists()) {
      IdxFileReader data000IdxReader = new IdxFileReader(data000Idx);
      boolean ok = data000IdxReader.read();
      if (!ok) {
        errorMsg = "Error reading data000.idx file";
        return false;
      }
      RecordingMetaData rmd = data000IdxReader.toRecordingMetaData();
      // The metadata's target is set to the .dat path before write, so the new file sits beside
      // the .idx one.
      rmd.setIdxFile(srcRecDir + File.separator + "data000.dat");
      ok = rmd.write();
      if (!ok) {
        errorMsg = "Error writing data000.dat";
        return false;
      }
    }
    String data101Idx = srcRecDir + File.separator + "data101.idx";
    File data101IdxFile = new File(data101Idx);
    if (data101IdxFile.exists()) {
      IdxFileReader data101IdxReader = new IdxFileReader(data101Idx);
      boolean ok = data101IdxReader.read();
      if (!ok) {
        errorMsg = "Error reading data101.idx file";
        return false;
      }
      RecordingMetaData rmd = data101IdxReader.toRecordingMetaData();
      rmd.setIdxFile(srcRecDir + File.separator + "data101.dat");
      ok = rmd.write();
      if (!ok) {
        errorMsg = "Error writing data101.dat";
        return false;
      }
    }
    return true;
  }

  /**
   * The version string comes from the running DataStorage, not from dstDSVersionNumber.
   * Map.put also adds "dsVersion" when the key is missing, as it is in a version 1 .qps file.
   */
  private boolean updateQPSFile() {
    String dsVersionStr = DataStorage.getInstance().getDataFormatVersion().getDataStorageVersionString();
    QPSFile qpsFile = QPSFile.fromQPSDir(srcRecDir);
    // fromQPSDir gives null when no .qps file is found in srcRecDir.
    if (qpsFile == null) {
      errorMsg = "Error locating the .qps file in the destination directory";
      return false;
    }
    Map<String,String> values = qpsFile.read();
    values.put("dsVersion", dsVersionStr);
    qpsFile.update(values);
    return true;
  }
}
