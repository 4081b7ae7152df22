package utils.stats;

/**
 * The kind of a stats record, from the type part of its key: "dev" (device stream), "user" (sparse
 * user data) or "tl" (timeline).
 */
public enum StatsType
{
	MAINSTREAM,
	SPARSEDATA,
	TIMELINE
}
