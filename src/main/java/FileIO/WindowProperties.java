package FileIO;

import FileIndex.RecordingMetaData;

import application.QPSIndexFiles;

import com.elsano.qc.utils.Utilities;
import com.elsano.qc.utils.pairs.LongLongPair;
import com.elsano.qc.utils.pairs.ObjectObjectPair;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Properties;

import utils.stats.CacheConfig;

/**
 * Reads and writes window.properties in a recording directory, whose window.start and window.end
 * keys hold ISO-8601 durations that this class converts to and from microseconds.
 */
public class WindowProperties
  {
  private final File recDir;

  /**
   * Only one trailing separator is removed, so "rec/" and "rec" give the same File.
   */
  public WindowProperties (final String recDir)
    {
    String recDirStr = recDir;
    // remove the trailing file separator - if any - to make comparisons easier
    if (recDir.endsWith (File.separator)) recDirStr = recDir.substring (0, recDir.length ()-1);
    this.recDir = new File (recDirStr);
    }

  public WindowProperties (final File recDir)
    {
    this.recDir = recDir;
    }


  public File windowPropertiesFile ()
    {
    String windowPropertiesPath = recDir + File.separator + "window.properties";
    return new File (windowPropertiesPath);
    }

  /**
   * Any IOException, including a missing file, gives null instead of an exception, so callers must
   * check for null.
   */
  public Properties load ()
    {
    Properties winProps = new Properties ();
    try (FileInputStream in = new FileInputStream (windowPropertiesFile ()))
      {
      winProps.load (in);
      return winProps;
      } catch (IOException exception)
      {
      return null;
      }
    }

  /**
   * Returns false on any IOException, leaving the caller to report the failure.
   */
  public boolean store (Properties winProps)
    {
    try
      {
      String comments = "Times are ISO-8601 duration format PnDTnHnMn.nS";
      try (FileOutputStream out = new FileOutputStream (windowPropertiesFile ()))
        {
        winProps.store (out, comments);
        }
      return true;
      } catch (IOException exception)
      {
      return false;
      }
    }

  /**
   * Returns null when the file cannot be loaded. A missing key or malformed value makes
   * Duration.parse throw.
   */
  public LongLongPair windowStartEndTimes_us ()
    {
    Properties winProps = load ();
    if (winProps == null) return null;

    String winStartTimeStr = winProps.getProperty ("window.start");
    String winEndTimeStr = winProps.getProperty ("window.end");
    Duration winStartTimeFromFile = Duration.parse (winStartTimeStr);
    Duration winEndTimeFromFile = Duration.parse (winEndTimeStr);
    // Dividing nanoseconds by 1000 drops anything below a microsecond, e.g. PT0.0000015S gives 1
    // µs.
    long winStartRecTime_uS = winStartTimeFromFile.toNanos () / 1000;
    long winEndRecTime_uS = winEndTimeFromFile.toNanos () / 1000;


    return new LongLongPair (winStartRecTime_uS, winEndRecTime_uS);
    }

  public boolean isStartEndTimesInTimelineRange ()
    {
    QPSIndexFiles qpsIndexFiles = QPSIndexFiles.fromRecDir (recDir);
    File data000IndexFile = qpsIndexFiles.data000IndexFile ();
    if (data000IndexFile == null) return false;
    RecordingMetaData rmd = new RecordingMetaData (data000IndexFile);
    boolean readOK = rmd.read ();
    if (!readOK) return false;

    long startRecNumber = rmd.firstRecordNumber;
    long endRecNumber = rmd.lastRecordNumber;
    int dt_uS = rmd.deviceSamplePeriod_uS;

    // Record time is record number times sample period, e.g. record 2000 at 4 µs is 8000 µs. A
    // long times an int is computed as a long.
    long startRecTime_uS = startRecNumber * dt_uS;
    long endRecTime_uS = endRecNumber * dt_uS;

    Properties winProps = load ();
    if (winProps == null) return false;

    String winStartTimeStr = winProps.getProperty ("window.start");
    String winEndTimeStr = winProps.getProperty ("window.end");
    Duration winStartTimeFromFile = Duration.parse (winStartTimeStr);
    Duration winEndTimeFromFile = Duration.parse (winEndTimeStr);
    long winStartRecTime_uS = winStartTimeFromFile.toNanos () / 1000;
    long winEndRecTime_uS = winEndTimeFromFile.toNanos () / 1000;

    // Both bounds are inclusive, so a window exactly matching the recording counts as in range.
    return ((winStartRecTime_uS >= startRecTime_uS) && (winEndRecTime_uS <= endRecTime_uS));
    }

  /**
   * Proposes a window of 20% of the timeline, centred on its midpoint. For 0 to 1,000,000 µs, the
   * centre is 500,000 and 10% is 100,000, giving 400,000 to 600,000 µs.
   */
  public boolean updateWindowPropertiesToMatchTimeline (long tlStartTime_uS, long tlEndTime_uS, int dt_uS)
    {

    long timeRange_uS = tlEndTime_uS - tlStartTime_uS;
    long halfTimeRange_uS = timeRange_uS / 2;
    long tlHalfTime_uS = tlStartTime_uS + halfTimeRange_uS;

    long tenPercent_recTime_uS = timeRange_uS / 10;

    long startTime_uS = tlHalfTime_uS - tenPercent_recTime_uS;
    long endTime_uS = tlHalfTime_uS + tenPercent_recTime_uS;

    // special case - small recording - win start/end may not match start and end times
    // ensure that the proposed start and end times are within range of the tl start and end times
    startTime_uS = Utilities.clamp (startTime_uS, tlStartTime_uS, tlEndTime_uS);
    endTime_uS = Utilities.clamp (endTime_uS, tlStartTime_uS, tlEndTime_uS);


    // Microseconds become nanoseconds because Duration is built from nanos here.
    long startTime_nS = startTime_uS * 1000;
    long endTime_nS = endTime_uS * 1000;

    Duration startTime_Duration = Duration.ofNanos (startTime_nS);
    Duration endTime_Duration = Duration.ofNanos (endTime_nS);

    // The existing file is loaded so other keys survive the rewrite. If it cannot be loaded,
    // nothing is written and false is returned.
    Properties winProps = load ();
    if (winProps == null) return false;

    winProps.setProperty ("window.start", startTime_Duration.toString ());
    winProps.setProperty ("window.end", endTime_Duration.toString ());

    return this.store (winProps);
    }

  /**
   * a recording is large when its number of records is >= the cache config's large dataset record range
   * @return true if recording is large, false if not
   */
  public boolean isLargeRecording ()
    {
    QPSIndexFiles qpsIndexFiles = QPSIndexFiles.fromRecDir (recDir);
    File data000IndexFile = qpsIndexFiles.data000IndexFile ();
    if (data000IndexFile == null) return false;
    RecordingMetaData rmd = new RecordingMetaData (data000IndexFile);
    boolean readOK = rmd.read ();
    if (!readOK) return false;
    long numberRecords = rmd.numberRecords;

    CacheConfig cacheConfig = new CacheConfig ();
    int largeDatasetRecRange = cacheConfig.getLargeDatasetRecRange ();

    return numberRecords >= largeDatasetRecRange;
    }

  /**
   * the time span covered by the cache config's large dataset record range at the recording's
   * sample period.
   * @return Duration of the threshold, or null if the index file is missing or cannot be read
   */
  public Duration largeRecordingThresholdDuration ()
    {
    QPSIndexFiles qpsIndexFiles = QPSIndexFiles.fromRecDir (recDir);
    File data000IndexFile = qpsIndexFiles.data000IndexFile ();
    if (data000IndexFile == null) return null;

    RecordingMetaData rmd = new RecordingMetaData (data000IndexFile);
    boolean readOK = rmd.read ();
    if (!readOK) return null;

    int dt_uS = rmd.deviceSamplePeriod_uS;

    CacheConfig cacheConfig = new CacheConfig ();
    int largeDatasetRecRange = cacheConfig.getLargeDatasetRecRange ();
    // Both operands are widened before multiplying so a large record range times the period cannot
    // overflow int. For example, 10,000,000 records at 4 µs is 40,000,000 µs, or PT40S.
    long largeRecordingThreshold_uS = (long)largeDatasetRecRange * (long)dt_uS;

    return Duration.ofNanos (largeRecordingThreshold_uS * 1000);
    }

  /**
   * for a large recording, return window start/end times spanning around 5% more than the
   * large dataset record range (limited to the number of records in the recording)
   * @param isCentred true to centre the window on the recording, false to centre it on the
   * current window start-end times
   * @return Duration of the start and end times, or null if not a large recording or the index
   * file is missing or cannot be read
   */
  public ObjectObjectPair<Duration, Duration> largeRecordingStartEndTimes (boolean isCentred)
    {
    QPSIndexFiles qpsIndexFiles = QPSIndexFiles.fromRecDir (recDir);
    File data000IndexFile = qpsIndexFiles.data000IndexFile ();
    if (data000IndexFile == null) return null;

    RecordingMetaData rmd = new RecordingMetaData (data000IndexFile);
    boolean readOK = rmd.read ();
    if (!readOK) return null;

    long startRecNumber = rmd.firstRecordNumber;
    long endRecNumber = rmd.lastRecordNumber;
    long numberRecords = rmd.numberRecords;
    int dt_uS = rmd.deviceSamplePeriod_uS;

    long startRecTime_uS = startRecNumber * dt_uS;
    long endRecTime_uS = endRecNumber * dt_uS;

    CacheConfig cacheConfig = new CacheConfig ();
    int largeDatasetRecRange = cacheConfig.getLargeDatasetRecRange ();
    // Recordings below the threshold get null, not a window.
    if (numberRecords < largeDatasetRecRange) return null;


    // centre of the recording
    long timeRange_uS = endRecTime_uS - startRecTime_uS;
    long halfTimeRange_uS = timeRange_uS / 2;
    long centreTime_uS = startRecTime_uS + halfTimeRange_uS;

    // give a 5% margin on the number of records in the window
    long windowRecordRange = (long)(1.05 * (double)largeDatasetRecRange);
    windowRecordRange = Math.clamp (windowRecordRange, 0L, numberRecords);
    long windowTimeRange_uS = windowRecordRange * dt_uS;
    long windowHalfTimeRange_uS = windowTimeRange_uS / 2;

    Duration startTime_Duration;
    Duration endTime_Duration;

    if (isCentred)
      {
      // always centred on the recording
      long windowStart_uS = centreTime_uS - windowHalfTimeRange_uS;
      // Each end is clamped separately, so a window near a recording edge may come out shorter
      // than windowTimeRange_uS.
      windowStart_uS = Math.clamp (windowStart_uS, startRecTime_uS, endRecTime_uS);
      long windowEnd_uS = centreTime_uS + windowHalfTimeRange_uS;
      windowEnd_uS = Math.clamp (windowEnd_uS, startRecTime_uS, endRecTime_uS);

      startTime_Duration = Duration.ofNanos (windowStart_uS * 1000);
      endTime_Duration = Duration.ofNanos (windowEnd_uS * 1000);
      }
    else
      {
      // not centre, trying to be smart 'reusing' the previous start-end times.
      // must be clamped to the start-end values of the recording
      LongLongPair currentWinStartEndTimes = windowStartEndTimes_us ();
      if (currentWinStartEndTimes == null) return null;
      long currentWinStartTime_uS = currentWinStartEndTimes.getP ();
      long currentWinEndTime_uS = currentWinStartEndTimes.getQ ();
      //centre of current window times
      long currentWinCentreTime_uS = currentWinStartTime_uS + (currentWinEndTime_uS - currentWinStartTime_uS)/2;

      long newWinStartTime_uS = currentWinCentreTime_uS - windowHalfTimeRange_uS;
      // Start is floored at the recording's first record time.
      newWinStartTime_uS = Math.max (newWinStartTime_uS, startRecTime_uS);
      long newWinEndTime_uS = newWinStartTime_uS + windowTimeRange_uS;
      // Moving the start back keeps the full window length when the end would pass the recording
      // end.
      if (newWinEndTime_uS > endRecTime_uS)
        {
        // end of range outside of recording times - clamp to end
        newWinStartTime_uS = endRecTime_uS - windowTimeRange_uS;
        newWinEndTime_uS = endRecTime_uS;
        }

      startTime_Duration = Duration.ofNanos (newWinStartTime_uS * 1000);
      endTime_Duration = Duration.ofNanos (newWinEndTime_uS * 1000);
      }

    return new ObjectObjectPair<> (startTime_Duration, endTime_Duration);
    }

  }
