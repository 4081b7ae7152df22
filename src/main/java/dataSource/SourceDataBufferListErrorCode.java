package dataSource;

/**
 * Result of reading a source data buffer list.
 */
public enum SourceDataBufferListErrorCode
{
	Ok,
	NoDataForRange
}
