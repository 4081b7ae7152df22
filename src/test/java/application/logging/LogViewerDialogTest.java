package application.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testsupport.FxTestSupport.onFx;
import static testsupport.FxTestSupport.runFx;
import static testsupport.FxTestSupport.startFx;

import java.io.File;
import java.nio.file.Path;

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
		startFx();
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
			runFx(viewer::readNewText);
			assertTrue(onFx(viewer::getText).contains("first entry"));

			// only what was logged since is added
			LogManager.getLogger().warn("second entry");
			runFx(viewer::readNewText);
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
}
