package dataSource;

/**
 * States of StreamSource's stream state machine.
 */
public enum StreamStates
{
	STOPPED,
	WAITHEADER,
	HEADERREAD,
	RUNNING,
	STOPPING
}
