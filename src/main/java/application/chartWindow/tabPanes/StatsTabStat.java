package application.chartWindow.tabPanes;

/**
 * The statistics the statistics tab can show for each channel, in display order.
 */
public enum StatsTabStat {
	MIN("Min"),
	MAX("Max"),
	MEAN("Mean"),
	RMS("RMS");

	private final String displayName;

	StatsTabStat(String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayName() {
		return displayName;
	}
}
