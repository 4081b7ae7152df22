package application;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import properties.AppConfigManager;
import properties.ConfigManager;

import utils.PortChecker;

/**
 * A QIS server started by this program. The launch command is the setting qis.command (a JVM
 * system property, -Dqis.command="..."); the ports are passed on as "--port N --rest-port M".
 * The server is ready once its command port answers on the configured QIS host.
 */
public class QISProcess
{
	private static final Logger LOGGER = LoggerFactory.getLogger(QISProcess.class);

	/** The setting naming the QIS launch command. */
	public static final String QIS_COMMAND = "qis.command";

	private static final long READY_POLL_MS = 200;

	private final int port;
	private final int restPort;
	private final boolean stopOnExit;
	private final CompletableFuture<Void> readyFuture = new CompletableFuture<>();
	private Process process;

	/**
	 * @param stopOnExit stop the server when this program's JVM ends
	 */
	public QISProcess(int port, int restPort, boolean stopOnExit)
	{
		this.port = port;
		this.restPort = restPort;
		this.stopOnExit = stopOnExit;
	}

	/** Starts the server; getReadyFuture completes when it answers, or fails if it ends first. */
	public void run()
	{
		AppConfigManager config = ConfigManager.getInstance().getAppConfigManager();
		String launch = System.getProperty(QIS_COMMAND);
		if (launch == null || launch.isBlank())
		{
			readyFuture.completeExceptionally(new IllegalStateException("No QIS launch command set (qis.command)"));
			return;
		}
		List<String> command = new ArrayList<>(List.of(launch.trim().split("\\s+")));
		command.addAll(List.of("--port", Integer.toString(port), "--rest-port", Integer.toString(restPort)));
		try
		{
			// QIS's own output goes to this program's console
			process = new ProcessBuilder(command).inheritIO().start();
			LOGGER.info("Started QIS: {}", command);
		}
		catch (IOException e)
		{
			LOGGER.error("Failed to start QIS with {}", command, e);
			readyFuture.completeExceptionally(e);
			return;
		}
		if (stopOnExit)
			Runtime.getRuntime().addShutdownHook(new Thread(this::stop, "qis-stop"));

		String host = config.getQisHost();
		Thread.ofVirtual().name("qis-ready").start(() -> {
			while (process.isAlive())
			{
				if (PortChecker.isServicePresent(host, port, 1000))
				{
					readyFuture.complete(null);
					return;
				}
				try
				{
					Thread.sleep(READY_POLL_MS);
				}
				catch (InterruptedException e)
				{
					readyFuture.completeExceptionally(e);
					return;
				}
			}
			readyFuture.completeExceptionally(new IllegalStateException("QIS ended with exit code " + process.exitValue()));
		});
	}

	public CompletableFuture<Void> getReadyFuture()
	{
		return readyFuture;
	}

	public boolean isRunning()
	{
		return process != null && process.isAlive();
	}

	public boolean isReady()
	{
		return readyFuture.isDone() && !readyFuture.isCompletedExceptionally() && isRunning();
	}

	/** Ends the server, forcibly if it has not ended after 5 s. */
	public void stop()
	{
		if (process == null || !process.isAlive())
			return;
		process.destroy();
		try
		{
			if (!process.waitFor(5, TimeUnit.SECONDS))
				process.destroyForcibly();
		}
		catch (InterruptedException e)
		{
			process.destroyForcibly();
			Thread.currentThread().interrupt();
		}
	}
}
