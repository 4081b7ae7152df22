package zenteRix.controller;

/**
 * Told of errors from a controller or its device.
 */
@FunctionalInterface
public interface ErrorListener
{
	void notifyError(String error);
}
