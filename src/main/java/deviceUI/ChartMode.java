package deviceUI;

/**
 * What a chart window shows: nothing decided yet, a live device (idle until it streams) or a
 * recording.
 */
public enum ChartMode
{
	Unknown,
	LiveIdle,
	Archive
}
