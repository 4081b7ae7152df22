package testsupport;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import application.ChartWindow;
import application.ChartWindowPersistentData;
import application.TreeBaseEntry;
import application.TreeFileEntry;

import csvUtils.importer.recording.csvfile.CSVRecordingImporter;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;

import properties.ConfigManager;

/** Test support shared by the test classes: settings, the JavaFX toolkit, work on the FX thread, recordings. */
public final class FxTestSupport
{
	private FxTestSupport()
	{
	}

	/** The settings from the unit-test files. */
	public static void settings()
	{
		ConfigManager.getInstance().initialiseToUnitTestFiles();
		ConfigManager.getInstance().initialise();
	}

	/** The settings from the unit-test files, loaded. */
	public static void loadedSettings()
	{
		settings();
		ConfigManager.getInstance().load();
	}

	/** Starts the JavaFX toolkit once; windows the tests close must not end it. */
	public static void startFx()
	{
		try
		{
			Platform.startup(() -> {});
		}
		catch (IllegalStateException alreadyStarted)
		{
			// toolkit already running
		}
		Platform.setImplicitExit(false);
	}

	/** Runs the callable on the FX thread and returns its result; what it throws is thrown here. */
	public static <T> T onFx(Callable<T> callable) throws Exception
	{
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Throwable> failure = new AtomicReference<>();
		CountDownLatch latch = new CountDownLatch(1);
		Platform.runLater(() -> {
			try
			{
				result.set(callable.call());
			}
			catch (Throwable t)
			{
				failure.set(t);
			}
			latch.countDown();
		});
		assertTrue(latch.await(20, TimeUnit.SECONDS));
		if (failure.get() instanceof Exception e) throw e;
		if (failure.get() != null) throw new AssertionError(failure.get());
		return result.get();
	}

	public static void runFx(Runnable runnable) throws Exception
	{
		onFx(() -> {
			runnable.run();
			return null;
		});
	}

	/** Waits up to 20 s for the condition, then asserts it. */
	public static void await(BooleanSupplier condition) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 20_000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
			Thread.sleep(50);
		assertTrue(condition.getAsBoolean());
	}

	/** A recording named name in dir, imported from the CSV file. */
	public static File recordingFromCsv(File csv, File dir, String name)
	{
		CSVRecordingImporter importer = new CSVRecordingImporter();
		File recDir = importer.importFiles(List.of(csv), dir, name);
		assertNotNull(recDir, importer.getErrorMsg());
		return recDir;
	}

	/** The recording "rec" in dir, imported from dir/rec.csv holding csvText. */
	public static File recordingFromCsv(Path dir, String csvText) throws Exception
	{
		File csv = dir.resolve("rec.csv").toFile();
		Files.writeString(csv.toPath(), csvText);
		return recordingFromCsv(csv, dir.toFile(), "rec");
	}

	public static ChartWindow openChartWindow(TreeBaseEntry entry) throws Exception
	{
		return onFx(() -> new ChartWindow(entry, new ChartWindowPersistentData()));
	}

	/** The recording at path, opened in a chart window. */
	public static ChartWindow openRecording(String path) throws Exception
	{
		return openChartWindow(new TreeFileEntry(path));
	}
}
