package IOCommand;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * One command sent to QIS and what came back: the reply text lines (the last one normally the
 * ">" prompt) or, for stream data, the binary reply in bBuffer.
 */
public class CmdStruct
{
	public String command;
	public final List<String> response = new ArrayList<>();
	public ByteBuffer bBuffer;

	public CmdStruct()
	{
		this.command = "";
	}

	public CmdStruct(String command)
	{
		this.command = command;
	}

	public void addReplyStr(String reply)
	{
		response.add(reply);
	}
}
