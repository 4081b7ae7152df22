package zenteRix.model;

/**
 * The output power state of a device, as "run:pow?" reports it.
 */
public enum PowerState
{
	UNKNOWN,
	OUTPUT_ON,
	OUTPUT_OFF,
	OUTPUT_DISABLED;

	/** "up"/"on" and "down"/"off" in any case; anything else is UNKNOWN. */
	public static PowerState fromDeviceString(String deviceString)
	{
		if (deviceString == null)
			return UNKNOWN;
		return switch (deviceString.trim().toLowerCase())
		{
			case "up", "on" -> OUTPUT_ON;
			case "down", "off" -> OUTPUT_OFF;
			case "disabled" -> OUTPUT_DISABLED;
			default -> UNKNOWN;
		};
	}
}
