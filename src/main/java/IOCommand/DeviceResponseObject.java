package IOCommand;

import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Classifies the reply to one command. A text reply ends with a line starting with ">" (the
 * prompt); the lines before it are the value (none for a bare prompt, which is still a success). A first line starting with FAIL is a refusal,
 * optionally carrying a hex error code such as "FAIL: 0x61 -Busy". A reply without the prompt
 * (nothing read, or the read timed out) is a timeout.
 */
public class DeviceResponseObject
{
	private static final Pattern ERROR_CODE = Pattern.compile("(0x[0-9a-fA-F]+)\\s*[-:]?\\s*(.*)");
	private static final Pattern INT_VALUE = Pattern.compile("-?\\d+");

	public final String command;
	public final List<String> rawDeviceResponse;
	public boolean isOK;
	public boolean isSUCCESS;
	public boolean isFAIL;
	public boolean isTIMEOUT;
	public boolean isXML;
	public boolean isJson;
	public boolean isMultilineResponse;
	public boolean isTwoLineResponse;
	public String errorCode = "";
	public String errorDescription = "";
	public String responseString = "";
	public String responseJsonRaw = "";
	public int responseValueInt;

	private final List<String> valueLines = new ArrayList<>();

	public DeviceResponseObject(CmdStruct cmd)
	{
		command = cmd.command;
		rawDeviceResponse = new ArrayList<>(cmd.response);

		// entries may hold several lines (e.g. "Fail: ...\r\n>"), so split them first
		boolean promptFound = false;
		int lineCount = 0;
		for (String entry : rawDeviceResponse)
		{
			for (String line : entry.split("\\R", -1))
			{
				if (promptFound)
					break;
				lineCount++;
				if (line.startsWith(">"))
					promptFound = true;
				else
					valueLines.add(line);
			}
		}
		while (!valueLines.isEmpty() && valueLines.getLast().isBlank())
			valueLines.removeLast();

		responseString = String.join("\n", valueLines);
		String first = valueLines.isEmpty() ? "" : valueLines.getFirst().trim();

		isFAIL = first.toUpperCase().startsWith("FAIL");
		if (isFAIL)
		{
			String rest = first.substring(4).replaceFirst("^[\\s:]+", "");
			Matcher m = ERROR_CODE.matcher(rest);
			if (m.matches())
			{
				errorCode = m.group(1);
				errorDescription = m.group(2);
			}
			else
			{
				errorDescription = rest;
			}
		}
		isTIMEOUT = !isFAIL && !promptFound;

		boolean answered = promptFound && !isFAIL;
		isTwoLineResponse = answered && lineCount == 2 && valueLines.size() == 1;
		isMultilineResponse = answered && valueLines.size() > 1;
		isSUCCESS = answered;
		isOK = isSUCCESS && valueLines.size() == 1 && first.equalsIgnoreCase("OK");

		String text = responseString.trim();
		isXML = isSUCCESS && text.startsWith("<");
		if (isSUCCESS && (text.startsWith("{") || text.startsWith("[")))
		{
			try
			{
				JsonParser.parseString(text);
				isJson = true;
				responseJsonRaw = text;
			}
			catch (RuntimeException e)
			{
				isJson = false;
			}
		}

		Matcher m = INT_VALUE.matcher(first);
		if (isSUCCESS && m.lookingAt())
		{
			try
			{
				responseValueInt = Integer.parseInt(m.group());
			}
			catch (NumberFormatException ignored)
			{
			}
		}
	}

	/** The value lines (prompt excluded), each trimmed, empty ones dropped. */
	public List<String> getTrimmedResponseLines()
	{
		List<String> lines = new ArrayList<>();
		for (String line : valueLines)
		{
			if (!line.isBlank())
				lines.add(line.trim());
		}
		return lines;
	}
}
