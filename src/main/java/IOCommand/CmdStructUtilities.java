package IOCommand;

import java.util.List;

/**
 * Checks on the usual reply shape of a device command: one value line followed by the ">" prompt.
 */
public class CmdStructUtilities
{
	private CmdStructUtilities()
	{
	}

	/** Exactly two lines, the first not starting with FAIL (any case). */
	public static boolean isTwoLineResponseSuccess(CmdStruct cmd)
	{
		return !isTwoLineResponseFAIL(cmd.response);
	}

	/** A successful two-line reply whose value is OK. */
	public static boolean isTwoLineResponseOK(CmdStruct cmd)
	{
		return isTwoLineResponseSuccess(cmd) && cmd.response.get(0).trim().equalsIgnoreCase("OK");
	}

	/** Anything but a two-line reply whose first line does not start with FAIL. */
	public static boolean isTwoLineResponseFAIL(List<String> response)
	{
		return response == null || response.size() != 2 || response.get(0).toUpperCase().startsWith("FAIL");
	}
}
