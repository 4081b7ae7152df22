package application;

/**
 * This running program as QIS sees it.
 */
public class QPSProcess
{
	private final ProcessHandle handle = ProcessHandle.current();

	public long pid()
	{
		return handle.pid();
	}
}
