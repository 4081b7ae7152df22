package IOCommand;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DeviceResponseObjectTest
{
	private static DeviceResponseObject reply(String... lines)
	{
		CmdStruct cmd = new CmdStruct("TCP::QTL1999-02-001 run:pow?");
		for (String line : lines)
			cmd.addReplyStr(line);
		return new DeviceResponseObject(cmd);
	}

	@Test
	void busyRefusalCarriesItsErrorCode()
	{
		DeviceResponseObject r = reply("FAIL: 0x61 -Device busy", ">");
		assertTrue(r.isFAIL);
		assertFalse(r.isSUCCESS || r.isTwoLineResponse || r.isTIMEOUT);
		assertEquals("0x61", r.errorCode);
		assertEquals("Device busy", r.errorDescription);
	}

	@Test
	void valueAndPromptIsATwoLineSuccess()
	{
		DeviceResponseObject r = reply("12", ">");
		assertTrue(r.isSUCCESS && r.isTwoLineResponse);
		assertFalse(r.isOK || r.isFAIL);
		assertEquals(12, r.responseValueInt);
		assertEquals(java.util.List.of("12"), r.getTrimmedResponseLines());
	}

	@Test
	void replyWithoutPromptIsATimeout()
	{
		assertTrue(reply().isTIMEOUT);
		assertTrue(reply("partial").isTIMEOUT);
		assertTrue(reply("Fail: No QIS connection found\r\n>").isFAIL);
	}

	@Test
	void jsonReply()
	{
		DeviceResponseObject r = reply("{\"dev\": [\"e1\"]}", ">");
		assertTrue(r.isJson);
		assertEquals("{\"dev\": [\"e1\"]}", r.responseJsonRaw);
	}
}
