/*
 * Keeps nanosecond time ranges for a user import: the recording span, a custom-channel span and an
 * input start and end. The recording span is derived from the open stream's indexed file sets, and
 * the custom-channel span is set by the caller. The input start and end are clamped into both of
 * the other spans. setRecordingStartEndTimes and setCustomChannelsStartEndTimes must run before
 * the input setters, because every range starts at 0 nS and clamping against that would force each
 * input to zero. The getters hand out the stored TimeUnit objects themselves.
 */
package csvUtils.importer.user;

import FileIO.IndexedFileSet;
import FileIO.StreamFileSet;

import FileIndex.StreamFileIndex;

import application.ChartWindowController;
import application.Globals;

import com.elsano.qc.utils.TimeUnit;
import com.elsano.qc.utils.UnitConverter;
import com.elsano.qc.utils.Utilities;

import dataSource.FileSource;
import dataSource.StreamHeader_V2;
import dataSource.StreamSource;

import java.io.File;
import java.util.List;

public class TimeRanges
{
	private final ChartWindowController chartWindowController;
	protected       TimeUnit   recordingStartTime;
	protected       TimeUnit   recordingEndTime;
	protected       TimeUnit   customChannelsStartTime;
	protected       TimeUnit   customChannelsEndTime;
	protected       TimeUnit   inputStartTime;
	protected       TimeUnit   inputEndTime;
	
	
	/*==========================================
	 * Construction
	 */
	public TimeRanges()
	{
		// The controller is captured once here, so a chart window assigned to Globals afterwards
		// is not seen.
		this.chartWindowController  = Globals.chartWindowClass;
		recordingStartTime          = new TimeUnit(0.0, "nS");
		recordingEndTime            = new TimeUnit(0.0, "nS");
		customChannelsStartTime     = new TimeUnit(0.0, "nS");
		customChannelsEndTime       = new TimeUnit(0.0, "nS");
		inputStartTime              = new TimeUnit(0.0, "nS");
		inputEndTime                = new TimeUnit(0.0, "nS");	
	}
	
	
	/*==========================================
	 * Accessors
	 */
	public TimeUnit getRecordingStartTime() 
	{
		return recordingStartTime;
	}
	
	public TimeUnit getRecordingEndTime() 
	{
		return recordingEndTime;
	}
	
	public TimeUnit getCustomChannelsStartTime() 
	{
		return customChannelsStartTime;
	}
	
	public TimeUnit getCustomChannelsEndTime() 
	{
		return customChannelsEndTime;
	}
	
	public TimeUnit getInputStartTime() 
	{
		return inputStartTime;
	}

	public TimeUnit getInputEndTime() 
	{
		return inputEndTime;
	}

	public void setInputStartTime(final long time, final String units) 
	{
		final UnitConverter uc   = new UnitConverter("nS");	
		double         time_nS   = uc.convertToBaseUnits_ValueOnly(time, units);
		
		// The recording span is clamped first and the custom-channel span second, so the later
		// clamp wins when the spans do not overlap. Example: recording 0–1000 nS, custom 2000–3000
		// nS, input 500 nS passes the first pair and is raised to 2000 nS.
		if (time_nS < recordingStartTime.getTime())
		{
			time_nS = recordingStartTime.getTime();
		}
		if (time_nS > recordingEndTime.getTime())
		{
			time_nS = recordingEndTime.getTime();
		}
		
		if (time_nS < customChannelsStartTime.getTime())
		{
			time_nS = customChannelsStartTime.getTime();
		}
		if (time_nS > customChannelsEndTime.getTime())
		{
			time_nS = customChannelsEndTime.getTime();
		}
		
		
		inputStartTime.setTime(time_nS);
	}

	public void setInputEndTime(final long time, final String units)
	{
		final UnitConverter uc   = new UnitConverter("nS");	
		// Uses the same clamp order as setInputStartTime and is independent of inputStartTime, so
		// start and end may be set in either order.
		double         time_nS   = uc.convertToBaseUnits_ValueOnly(time, units);
		
		if (time_nS < recordingStartTime.getTime())
		{
			time_nS = recordingStartTime.getTime();
		}
		if (time_nS > recordingEndTime.getTime())
		{
			time_nS = recordingEndTime.getTime();
		}
		
		if (time_nS < customChannelsStartTime.getTime())
		{
			time_nS = customChannelsStartTime.getTime();
		}
		if (time_nS > customChannelsEndTime.getTime())
		{
			time_nS = customChannelsEndTime.getTime();
		}
		
		
		inputEndTime.setTime(time_nS);
	}
	
	
	/*==========================================
	 * Public methods
	 */
	public void setRecordingStartEndTimes()
	{
		// Starts with an inverted range so the first non-empty index set replaces both bounds. If
		// every set is skipped, these sentinel values are stored as the recording start and end.
		double minTime_nS = Double.MAX_VALUE;
		double maxTime_nS = -Double.MAX_VALUE;
		
		final StreamSource streamSource = chartWindowController.getStreamSource();
		final FileSource   fileSource   = streamSource.getRwFileSource();

		
		final StreamFileSet fileSet              = fileSource.fileSet;
		final List<IndexedFileSet> indexedFileSets = fileSet.getIndexedFileSets();

		for (int i = 0; i < indexedFileSets.size(); i+=1)
		{	
			final IndexedFileSet  indexedFileSet = indexedFileSets.get(i);
			String                indexFileName  = indexedFileSet.getIndexFileName();
			final StreamFileIndex streamFileIndex = indexedFileSet.getStreamFileIndex();
			final String          dirPath         = streamFileIndex.directoryPath;		
			// The index file name is used as a directory under the index's path, and its entries
			// are counted as channels.
			final File            file            = new File(dirPath + File.separator + indexFileName);
			streamFileIndex.getGroupId();

			File[] dataFiles = file.listFiles();
			final int numChannels = dataFiles.length;

			// An index set whose directory has no entries adds nothing to the span.
			if (numChannels == 0) 
			{
				continue;
			}

			long dataDirSizeBytes = Utilities.dirSizeBytes(file);
			Utilities.readableFileSize(dataDirSizeBytes, 3);
			streamFileIndex.getNoRecords();
			long firstRecNo       = streamFileIndex.getFirstRecordNumber();
			long lastRecNo        = streamFileIndex.getLastRecordNumber();

			final StreamHeader_V2 header = streamFileIndex.getHeader();
			double dt_nS  = header.getSamplePeriod_nS();

			// Record number times sample period gives the time. Example: records 100 to 500 at a
			// 10 nS period give 1000–5000 nS. Sets with different periods are merged into one
			// overall min and max.
			double firstTime_nS = dt_nS * firstRecNo;
			double lastTime_nS = dt_nS * lastRecNo;

			if (firstTime_nS < minTime_nS)
			{
				minTime_nS = firstTime_nS;
			}
			if (lastTime_nS > maxTime_nS)
			{
				maxTime_nS = lastTime_nS;
			}
		}			

		recordingStartTime.setTime(minTime_nS);
		recordingEndTime.setTime(maxTime_nS);
	}


	public void setCustomChannelsStartEndTimes(final long startTime, 
			                                   final long endTime,
			                                   final String units)
	{
		final UnitConverter uc   = new UnitConverter("nS");	
		double startTime_nS   = uc.convertToBaseUnits_ValueOnly(startTime, units);
		double endTime_nS     = uc.convertToBaseUnits_ValueOnly(endTime, units);
		
		// Both values are stored without clamping or ordering; the input setters later clamp
		// against them.
		customChannelsStartTime.setTime(startTime_nS);
		customChannelsEndTime.setTime(endTime_nS);
	}
	
	
}
