package dataSource;

/**
 * How a stream is kept: NONE for a recording opened from disk, RECORD for a stream saved as a
 * recording, PREVIEWSTREAM for a live preview whose files are deleted when its views close.
 */
public enum StreamRecordModes
{
	NONE,
	RECORD,
	PREVIEWSTREAM
}
