/*
 * Collects the DataFileProperties of a conversion and analyses them in parallel.
 * determineProperties wraps each file's own determineProperties in a task, runs all tasks on a
 * work-stealing pool and checks the results in list order, returning false at the first failure.
 */
package valdeTor.dsconverter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataFilesProperties {
  private static final Logger LOGGER = LoggerFactory.getLogger(DataFilesProperties.class);

  protected DataStorageConverter dataStorageConverter;
  /**
   * Holds references to the entries; addDataFile with a collection adds the other collection's
   * objects, not copies, and getDataFiles returns this live list.
   */
  protected List<DataFileProperties> dataFiles;
  protected String errorMsg;

  public DataFilesProperties(DataStorageConverter dataStorageConverter) {
    this.dataStorageConverter = dataStorageConverter;
    dataFiles = new ArrayList<>();
  }

  public void addDataFile(DataFileProperties dataFileProperties) {
    dataFiles.add(dataFileProperties);
  }

  public void addDataFile(DataFilesProperties dataFilesProperties) {
    dataFiles.addAll(dataFilesProperties.dataFiles);
  }

  public List<DataFileProperties> getDataFiles() {
    return dataFiles;
  }

  public int numberDataFiles() {
    return dataFiles.size();
  }

  public void clear() {
    dataFiles.clear();
  }

  public boolean determineProperties() {
    errorMsg = "OK";
    List<Callable<Boolean>> callables = new ArrayList<>();
    for(DataFileProperties dataFile:dataFiles) {
      // Runtime exceptions are logged with the file path and rethrown, so they reach future.get as
      // an ExecutionException.
      callables.add(() -> {
            boolean ok;
            try {
                ok = dataFile.determineProperties();
            } catch (RuntimeException exception) {
              LOGGER.error("Exception determining properties of data file {}", dataFile.getFile().getAbsolutePath(), exception);
              throw exception;
            }
            if (!ok) {
              // Written from worker threads; when several files fail, the message left is from
              // whichever set it last.
              errorMsg = "Error determining properties of data file " + dataFile.getFile().getAbsolutePath();
            }
            return ok;
          }
      );
    }

    // Closing the executor at the end of this block waits for every submitted task, so an early
    // return still lets the remaining analyses finish.
    try (ExecutorService executor = Executors.newWorkStealingPool()) {
      List<Future<Boolean>> futures = new ArrayList<>();
      for(Callable<Boolean> callable:callables) {
        futures.add(executor.submit(callable));
      }
      // With an empty list there are no futures and the method returns true.
      for(Future<Boolean> future:futures) {
        try {
          boolean result = future.get();
          if (!result) return false;
        } catch (InterruptedException exception) {
          errorMsg = "determineProperties() InterruptedException exception: " + exception.getMessage();
          return false;
        } catch (ExecutionException exception) {
          errorMsg = "determineProperties() ExecutionException exception: " + exception.getMessage();
          return false;
        }
      }
    }
    if (!errorMsg.equals("OK")) {
      LOGGER.error("Error determining data file properties: " + errorMsg);
    }
    return true;
  }
}
