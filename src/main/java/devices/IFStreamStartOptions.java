package devices;

import dataSource.StreamSource;

/**
 * Device-specific settings sent to a live source just before its stream starts.
 */
public interface IFStreamStartOptions
{
	void sendOptionsTo(StreamSource streamSource);
}
