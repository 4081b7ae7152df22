package application;

/**
 * The stream state as the user controls see it. STOPPED and STOPPING let the toggle start a stream;
 * STARTING and RUNNING let it stop the stream.
 */
public enum StreamControlState
{
	STOPPED,
	STARTING,
	RUNNING,
	STOPPING
}
