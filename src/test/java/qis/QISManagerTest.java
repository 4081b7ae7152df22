package qis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import IOCommand.CmdStruct;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.jupiter.api.Test;

import properties.AppState;

import utils.PortChecker;

class QISManagerTest
{
	@Test
	void startsQisAndPassesTheVersionCheck() throws Exception
	{
		QISIOServer server = StandInQis.server();

		// no QIS answered on the configured port, so QISManager started one there
		assertTrue(PortChecker.isServicePresent("localhost", Integer.getInteger("qis.port"), 2000));
		assertTrue(server.isConnected());
		assertEquals("v1.0.0", server.getVersion());
		assertTrue(AppState.getInstance().isComplete(AppState.AppPhase.CONNECTED_TO_QIS));
	}

	@Test
	void qisClosingMidReplyEndsTheCommandAndTheSocket() throws Exception
	{
		// a QIS that greets, answers half a reply line to the first command and hangs up
		try (ServerSocket qis = new ServerSocket(0, 1, InetAddress.getByName("localhost")))
		{
			Thread.ofVirtual().start(() -> {
				try (Socket client = qis.accept())
				{
					OutputStream out = client.getOutputStream();
					out.write("QIS\r\n".getBytes(StandardCharsets.UTF_8));
					while (client.getInputStream().read() > '\n') { } // up to the command's line end
					out.write("partial".getBytes(StandardCharsets.UTF_8));
				}
				catch (Exception ignored) { }
			});
			QISSocketConnection connection = new QISSocketConnection("localhost", qis.getLocalPort());
			assertTrue(connection.connect());
			assertTimeoutPreemptively(Duration.ofSeconds(10), () -> connection.executeCommand(new CmdStruct("$list")));
			assertFalse(connection.socketIsOpen());
		}
	}
}
