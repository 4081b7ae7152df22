package application.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javafx.application.Platform;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.FileAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.layout.PatternLayout;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The log viewer shows the log file log4j writes, and then what is logged after. */
class LogViewerDialogTest
{
	@TempDir
	Path tempDir;

	@Test
	void showsTheLogAsItGrows() throws Exception
	{
		try
		{
			Platform.startup(() -> {});
		}
		catch (IllegalStateException alreadyStarted)
		{
			// started by an earlier test
		}
		File logFile = tempDir.resolve("qps.log").toFile();
		LoggerContext context = (LoggerContext) LogManager.getContext(false);
		Configuration config = context.getConfiguration();
		FileAppender appender = FileAppender.newBuilder().setName("LogViewerDialogTest").withFileName(logFile.getPath())
				.setLayout(PatternLayout.createDefaultLayout(config)).setConfiguration(config).build();
		appender.start();
		config.addAppender(appender);
		config.getRootLogger().addAppender(appender, Level.WARN, null);
		context.updateLoggers();
		try
		{
			LogManager.getLogger().warn("first entry");
			LogViewerDialog viewer = onFx(() -> new LogViewerDialog(logFile));
			onFx(() -> {
				viewer.readNewText();
				return null;
			});
			assertTrue(onFx(viewer::getText).contains("first entry"));

			// only what was logged since is added
			LogManager.getLogger().warn("second entry");
			onFx(() -> {
				viewer.readNewText();
				return null;
			});
			String text = onFx(viewer::getText);
			assertTrue(text.contains("second entry"));
			assertEquals(text.indexOf("first entry"), text.lastIndexOf("first entry"));
		}
		finally
		{
			config.getRootLogger().removeAppender(appender.getName());
			context.updateLoggers();
			appender.stop();
		}
	}

	private static <T> T onFx(Supplier<T> supplier) throws Exception
	{
		CompletableFuture<T> result = new CompletableFuture<>();
		Platform.runLater(() -> {
			try
			{
				result.complete(supplier.get());
			}
			catch (Throwable t)
			{
				result.completeExceptionally(t);
			}
		});
		return result.get(10, TimeUnit.SECONDS);
	}
}
