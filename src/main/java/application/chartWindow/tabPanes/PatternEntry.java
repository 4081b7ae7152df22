package application.chartWindow.tabPanes;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One point of a channel's power pattern: its index, its time from the pattern start (with units,
 * e.g. "250uS", "10mS", "1S"), its voltage in mV relative to the channel's base voltage, and
 * whether the output ramps to it (interpolate) or steps.
 * <p>
 * Text forms:
 * <ul>
 * <li>line description / device dump line: {@code idx,time,<v>mv,interp} (commas or white space;
 * the index may be left out);</li>
 * <li>device command argument ({@link #asCmdString()}): {@code time,<v>mV,interp};</li>
 * <li>pattern file line ({@link #asFileString()}): {@code time,<v>,interp}.</li>
 * </ul>
 * interp is 1 or 0 (true/false and on/off are read too).
 */
public class PatternEntry {

	private int index;
	private String time;
	private String timeUnits;
	private String voltage;
	private boolean interpolate;

	public PatternEntry(String line) {
		List<String> items = new ArrayList<>();
		for (String s : line.trim().split("[,\\s]+")) {
			if (!s.isEmpty()) items.add(s);
		}
		int first;
		if (items.size() == 4) {
			index = Integer.parseInt(items.get(0));
			first = 1;
		} else if (items.size() == 3) {
			first = 0;
		} else {
			throw new IllegalArgumentException("'" + line + "' is not a pattern point");
		}
		time = items.get(first);
		timeUnits = unitsOf(time);
		voltage = stripVoltageUnits(items.get(first + 1));
		interpolate = parseFlag(items.get(first + 2));
	}

	public PatternEntry(PatternEntry other) {
		this(other.index, other.time, other.timeUnits, other.voltage, other.interpolate);
	}

	public PatternEntry(int index, String time, String units, String voltage, boolean interpolate) {
		this.index = index;
		this.time = time;
		this.timeUnits = units;
		this.voltage = voltage;
		this.interpolate = interpolate;
	}

	public int getIndex() { return index; }
	public void setIndex(int index) { this.index = index; }
	public String getTime() { return time; }
	public void setTime(String time) { this.time = time; }
	public String getTimeUnits() { return timeUnits; }
	public void setTimeUnits(String timeUnits) { this.timeUnits = timeUnits; }
	public String getVoltage() { return voltage; }
	public void setVoltage(String voltage) { this.voltage = voltage; }
	public boolean isInterpolate() { return interpolate; }
	public void setInterpolate(boolean interpolate) { this.interpolate = interpolate; }

	/** The time in microseconds; NumberFormatException when the time text is not number+unit (uS, mS, S). */
	public long getTimeUS() {
		String t = time == null ? "" : time.trim();
		String units = unitsOf(t).toLowerCase(Locale.ROOT);
		long value = Long.parseLong(t.substring(0, t.length() - units.length()).trim());
		switch (units) {
			case "us": return value;
			case "ms": return value * 1000L;
			case "s": return value * 1000000L;
			default: throw new NumberFormatException("'" + time + "' has no time unit (uS, mS or S)");
		}
	}

	/** The voltage in mV; NumberFormatException when it is not an integer. */
	public int getVoltageInt() {
		if (voltage == null) throw new NumberFormatException("no voltage");
		return Integer.parseInt(stripVoltageUnits(voltage.trim()));
	}

	public String asCmdString() {
		return time + "," + voltage + "mV," + (interpolate ? "1" : "0");
	}

	public String asFileString() {
		return time + "," + voltage + "," + (interpolate ? "1" : "0");
	}

	@Override
	public String toString() {
		return index + "," + asCmdString();
	}

	private static String unitsOf(String text) {
		int i = text.length();
		while (i > 0 && Character.isLetter(text.charAt(i - 1))) i--;
		return text.substring(i);
	}

	private static String stripVoltageUnits(String text) {
		String lower = text.toLowerCase(Locale.ROOT);
		if (lower.endsWith("mv")) return text.substring(0, text.length() - 2);
		return text;
	}

	private static boolean parseFlag(String text) {
		String t = text.trim().toLowerCase(Locale.ROOT);
		switch (t) {
			case "1": case "true": case "on": case "yes": case "i": return true;
			case "0": case "false": case "off": case "no": case "s": return false;
			default: throw new IllegalArgumentException("'" + text + "' is not an interpolate flag (1 or 0)");
		}
	}
}
