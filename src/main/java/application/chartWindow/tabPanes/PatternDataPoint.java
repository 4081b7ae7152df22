package application.chartWindow.tabPanes;

/**
 * One point of the pattern preview: time from the pattern start (uS), voltage (mV, relative to the
 * channel base voltage) and whether the trace ramps (interpolate) or steps to it.
 */
public class PatternDataPoint {
	public final long uSTime;
	public final int mVolts;
	public final boolean interpolate;

	public PatternDataPoint(long uSTime, int mVolts, boolean interpolate) {
		this.uSTime = uSTime;
		this.mVolts = mVolts;
		this.interpolate = interpolate;
	}
}
