package valdeTor;

import Channels.ChannelInfoRecord;

import FileIndex.RecordingMetaData;

import annotations.Annotation;

import application.ChartWindowController;
import application.Globals;
import application.QPSFile;

import calculate.DataFilesReader;

import com.elsano.qc.utils.Range;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import javafx.beans.value.ObservableValue;
import javafx.stage.DirectoryChooser;

import location.WindowLocationManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import application.userMessages.UserMessageDialog;
import properties.ConfigManager;

/**
 * What the File menu's Save and Export items act on for the open chart window: saving the
 * recording (or the part of it shown in the main chart) to a folder the user picks, through
 * SaveRecordingDialog, and exporting its channels to CSV, one file per sample rate.
 */
public class RecordingSaveExport implements Globals.SaveInterface, Globals.ExportToCSVInterface, Globals.TimelineMenuInterface
{
	private static final Logger LOGGER = LogManager.getLogger();

	private final ChartWindowController chartWindowController;

	public RecordingSaveExport(ChartWindowController chartWindowController)
	{
		this.chartWindowController = chartWindowController;
	}

	/** Makes this the object behind the Save and Export menu items. */
	public static void register(ChartWindowController chartWindowController)
	{
		RecordingSaveExport saveExport = new RecordingSaveExport(chartWindowController);
		Globals.saveClass = saveExport;
		Globals.exportToCSVClass = saveExport;
		Globals.timelineMenuClass = saveExport;
	}

	@Override
	public ObservableValue<Boolean> canSave()
	{
		return chartWindowController.getIsChartDataAvailableProperty().not().or(chartWindowController.getIsStreamRunningProperty());
	}

	@Override
	public String saveAllData()
	{
		return save(true, null, null);
	}

	/** What Save and Open does with the saved copy: opens its .qps the way File > Open does. */
	static final Consumer<String> OPEN_COPY = dst -> ValdeTor.selectValdeTor(new File(dst, new File(dst).getName() + "." + QPSFile.EXT).getPath(), true);

	@Override
	public void saveAndOpen()
	{
		save(true, null, OPEN_COPY);
	}

	@Override
	public void saveTimelineRangeAction()
	{
		save(false, shownRange(fastestPeriod_uS()), null);
	}

	/** Asks for the folder to save into; the copy gets the recording's folder name. */
	private String save(boolean allRecords, Range range, Consumer<String> onSaved)
	{
		String src = chartWindowController.recordingPath();
		if (src == null || !new File(src).isDirectory())
		{
			UserMessageDialog.showWarning("Save Recording", "There is no recording to save.");
			return null;
		}
		DirectoryChooser chooser = new DirectoryChooser();
		chooser.setTitle("Save Recording In");
		File archiveRoot = new File(ConfigManager.getInstance().getUserConfigManager().getArchiveRoot());
		if (archiveRoot.isDirectory()) chooser.setInitialDirectory(archiveRoot);
		File parent = chooser.showDialog(Globals.primaryStage);
		return parent == null ? null : saveIn(parent, allRecords, range, onSaved);
	}

	/**
	 * Saves the recording, or the range of it (records of its fastest group, the annotations inside
	 * it), as a copy in parent; returns the copy's .qps file, the path the recent list keeps.
	 */
	String saveIn(File parent, boolean allRecords, Range range, Consumer<String> onSaved)
	{
		String src = chartWindowController.recordingPath();
		File dst = new File(parent, new File(src).getName() + (allRecords ? "" : "_region"));
		if (dst.exists() || dst.getAbsoluteFile().equals(new File(src).getAbsoluteFile()))
		{
			UserMessageDialog.showError("Save Recording", dst + " already exists.");
			return null;
		}
		SaveRecordingDialog dialog = new SaveRecordingDialog(src, dst.getPath(), allRecords, range);
		dialog.setOnSaveCompleted(() -> {
			if (!allRecords) keepAnnotationsInside(dst, range);
			if (onSaved != null) onSaved.accept(dst.getPath());
		});
		dialog.startSave();
		return new File(dst, dst.getName() + "." + QPSFile.EXT).getPath();
	}

	private static void keepAnnotationsInside(File recDir, Range range)
	{
		try
		{
			Annotation.write(recDir, Annotation.read(recDir).stream()
					.filter(a -> range.isInRange(a.getStartRecordNumber()) && range.isInRange(a.getEndRecordNumber())).toList());
		}
		catch (IOException e)
		{
			LOGGER.error("Unable to keep the annotations of {}", recDir, e);
		}
	}

	@Override
	public void exportAllToCSV()
	{
		exportCSV(false);
	}

	@Override
	public void exportTimelineRangeAction()
	{
		exportCSV(true);
	}

	private void exportCSV(boolean shownOnly)
	{
		File recDir = new File(chartWindowController.recordingPath());
		String dirSetting = ConfigManager.getInstance().getAppConfigManager().getDefaultCSVDirectory();
		File outDir = dirSetting == null || dirSetting.isEmpty() ? recDir : new File(dirSetting);
		try
		{
			List<File> written = new ArrayList<>();
			Map<Integer, Long> lastRecords = new TreeMap<>();
			for (Map.Entry<Integer, List<ChannelInfoRecord>> group : channelsByPeriod(recDir, lastRecords).entrySet())
			{
				int period_uS = group.getKey();
				Range range = shownOnly ? shownRange(period_uS)
						: new Range(RecordingMetaData.channelRMD(recDir, group.getValue().getFirst()).firstRecordNumber, lastRecords.get(period_uS));
				File csv = new File(outDir, recDir.getName() + (shownOnly ? "_region" : "") + "_" + period_uS + "uS.csv");
				writeCSV(csv, recDir, group.getValue(), period_uS, range);
				written.add(csv);
			}
			UserMessageDialog.showInfo("CSV Export", written.isEmpty() ? "No channels to export." : "Exported to " + written);
		}
		catch (IOException e)
		{
			LOGGER.error("CSV export failed", e);
			UserMessageDialog.showError("CSV Export", "The export failed: " + e.getMessage());
		}
	}

	/** Time column (uS), then one column per channel, one row per record. */
	static void writeCSV(File csv, File recDir, List<ChannelInfoRecord> channels, int period_uS, Range range) throws IOException
	{
		DataFilesReader reader = new DataFilesReader(recDir, channels);
		List<double[]> columns = new ArrayList<>();
		int rows = 0;
		for (ChannelInfoRecord cir : channels)
		{
			double[] values = reader.valuesInRange(cir.grpCh(), range).toDoubleArray();
			columns.add(values);
			rows = Math.max(rows, values.length);
		}
		long firstRecord = Math.max(range.getStart(), 0);
		try (PrintWriter out = new PrintWriter(csv, StandardCharsets.UTF_8))
		{
			// The header the CSV importers read: "Time <unit>", then "<channel> <group> <unit>"
			StringBuilder header = new StringBuilder("Time uS");
			for (ChannelInfoRecord cir : channels)
				header.append(',').append(cir.getName()).append(' ').append(cir.getGroup()).append(' ').append(cir.getUnits());
			out.println(header);
			for (int row = 0; row < rows; row++)
			{
				StringBuilder line = new StringBuilder(Long.toString((firstRecord + row) * period_uS));
				for (double[] column : columns)
				{
					line.append(',');
					// no value (a sparse channel before its first) is an empty cell, as the importers read it
					if (row < column.length && column[row] != ChannelInfoRecord.NoValueAvailable) line.append(column[row]);
				}
				out.println(line);
			}
		}
	}

	/** The channels by sample period; lastRecords gets each period's last record number. */
	private Map<Integer, List<ChannelInfoRecord>> channelsByPeriod(File recDir, Map<Integer, Long> lastRecords)
	{
		Map<Integer, List<ChannelInfoRecord>> byPeriod = new TreeMap<>();
		for (ChannelInfoRecord cir : new ArrayList<>(chartWindowController.getChannelManager().getDeviceChannels().getObservableList()))
		{
			RecordingMetaData rmd = RecordingMetaData.channelRMD(recDir, cir);
			if (rmd != null && rmd.deviceSamplePeriod_uS > 0)
			{
				byPeriod.computeIfAbsent(rmd.deviceSamplePeriod_uS, k -> new ArrayList<>()).add(cir);
				long last = rmd.lastRecordNumber >= 0 ? rmd.lastRecordNumber : rmd.firstRecordNumber + rmd.numberRecords - 1;
				lastRecords.merge(rmd.deviceSamplePeriod_uS, last, Math::max);
			}
		}
		return byPeriod;
	}

	private int fastestPeriod_uS()
	{
		return channelsByPeriod(new File(chartWindowController.recordingPath()), new TreeMap<>()).keySet().stream().findFirst().orElse(1);
	}

	/** The records of the main chart's window at the given sample period. */
	private Range shownRange(int period_uS)
	{
		WindowLocationManager location = chartWindowController.getMainChartWindowLocationManager();
		Duration start = location.getWindowStartTime();
		Duration end = location.getCurrentWindowLocation().getEndTime();
		return new Range(start.toNanos() / 1000 / period_uS, end.toNanos() / 1000 / period_uS);
	}
}
