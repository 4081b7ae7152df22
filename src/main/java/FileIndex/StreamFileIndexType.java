package FileIndex;

/**
 * How a stream file index is kept: BUFFER keeps the index records in memory and writes the group's
 * .dat metadata whenever a record is started or closed.
 */
public enum StreamFileIndexType
{
	BUFFER
}
