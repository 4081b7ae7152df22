package application;

import java.time.Duration;

import properties.StatsGridProperties;

/**
 * What a chart window keeps when it closes and is given again when a window opens on the same
 * source: the stats grid settings and the main chart's zoom.
 */
public class ChartWindowPersistentData {

	private StatsGridProperties statsGridProperties;
	private Duration mainChartDuration;

	public StatsGridProperties getStatsGridProperties() {
		return statsGridProperties;
	}

	public void setStatsGridProperties(StatsGridProperties statsGridProperties) {
		this.statsGridProperties = statsGridProperties;
	}

	public Duration getMainChartDuration() {
		return mainChartDuration;
	}

	public void setMainChartDuration(Duration mainChartDuration) {
		this.mainChartDuration = mainChartDuration;
	}
}
