package qis;

import application.QISProcess;

import java.io.File;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import testsupport.FxTestSupport;

/**
 * Test support: one QISManager for the test JVM, which starts the QIS stand-in (stubs/qis) through
 * the program's own QISProcess path, on free ports of this machine given as settings (the host
 * is left at its default, this machine: an overridden host that does not answer ends the program).
 */
public final class StandInQis
{
	/** The device the stand-in offers. */
	public static final String DEVICE = "TCP::QTL1999-02-001";

	private StandInQis()
	{
	}

	public static synchronized QISIOServer server() throws Exception
	{
		if (!QISManager.isInstanceCreated())
		{
			FxTestSupport.startFx();
			System.setProperty("qis.port", Integer.toString(freePort()));
			System.setProperty("qis.rest.port", Integer.toString(freePort()));
			String java = ProcessHandle.current().info().command().orElse("java");
			System.setProperty(QISProcess.QIS_COMMAND, java + " -cp " + standInClasses() + " qisstandin.QisStandIn");
			FxTestSupport.settings();
			QISManager.createInstance(false);
		}
		return QISManager.getInstance().getQISIOServerReadyFuture().get(30, TimeUnit.SECONDS);
	}

	private static String standInClasses()
	{
		File jar = new File("stubs/qis/target/qis-standin-1.0.0-SNAPSHOT.jar");
		return jar.isFile() ? jar.getAbsolutePath() : new File("stubs/qis/target/classes").getAbsolutePath();
	}

	private static int freePort() throws Exception
	{
		try (ServerSocket socket = new ServerSocket(0))
		{
			return socket.getLocalPort();
		}
	}
}
