package qis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
}
