package CommonConnectionScreen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import IOCommand.CmdStruct;

import org.junit.jupiter.api.Test;

import qis.QISIOServer;
import qis.StandInQis;

class DeviceRecoverTest
{
	private static String send(QISIOServer server, String command)
	{
		CmdStruct cmd = new CmdStruct(StandInQis.DEVICE + " " + command);
		server.executeCommand(cmd);
		return cmd.response.getFirst().trim();
	}

	@Test
	void recoverRestartsTheDeviceToItsDefaultsAndWaitsForItsSelfTest() throws Exception
	{
		QISIOServer server = StandInQis.server();
		assertEquals("OK", send(server, "conf:out:mode 3V3"));

		assertTrue(new DeviceRecover(null).recover(StandInQis.DEVICE));
		assertEquals("5V", send(server, "conf:out:mode?"));
	}
}
