package application.chartWindow.tabPanes.controls;

import java.util.Locale;

/**
 * The sample averaging (sample time) of a recording stream: the value in use, the range it is
 * clamped to, and sending a new value to the device.
 */
public abstract class RecordingStreamSampling {

	/** The shortest and longest sample times (nS). */
	public static final long MIN_SAMPLE_TIME_NS = 1_000L;
	public static final long MAX_SAMPLE_TIME_NS = 1_000_000_000L;

	protected int numberFixtureGroups = 1;

	/** The sample time in use, e.g. "1mS". */
	public abstract String sampleAveraging();

	/** Sends a new sample time for a group to the device; returns whether the device took it. */
	public abstract boolean setStreamResampleForSpecificGroup(String sampleTime, int groupNumber);

	public void setNumberFixtureGroups(int numberFixtureGroups) {
		this.numberFixtureGroups = numberFixtureGroups;
	}

	public int getNumberFixtureGroups() {
		return numberFixtureGroups;
	}

	/**
	 * The time number+units clamped to the allowed range. A time inside the range comes back as
	 * given; a clamped one in uS when strictMicro (else in the given units). Units: nS, uS, mS, S.
	 */
	public String clampTime(String number, String units, boolean strictMicro) {
		double value = Double.parseDouble(number.trim());
		long factor = unitFactor_nS(units);
		double nanos = value * factor;
		if (nanos >= MIN_SAMPLE_TIME_NS && nanos <= MAX_SAMPLE_TIME_NS) {
			return number.trim() + units.trim();
		}
		double clamped = Math.max(MIN_SAMPLE_TIME_NS, Math.min(MAX_SAMPLE_TIME_NS, nanos));
		if (strictMicro) {
			return format(clamped / 1000.0) + "uS";
		}
		return format(clamped / factor) + units.trim();
	}

	protected static long unitFactor_nS(String units) {
		return switch (units.trim().toLowerCase(Locale.ROOT)) {
			case "ns" -> 1L;
			case "us" -> 1_000L;
			case "ms" -> 1_000_000L;
			case "s" -> 1_000_000_000L;
			default -> throw new NumberFormatException("'" + units + "' is not a time unit");
		};
	}

	private static String format(double value) {
		return value == Math.rint(value) ? Long.toString((long) value) : Double.toString(value);
	}
}
