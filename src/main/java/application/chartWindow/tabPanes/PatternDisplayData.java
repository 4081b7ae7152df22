package application.chartWindow.tabPanes;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.paint.Color;

/**
 * The preview data of one pattern channel: its points, its base and maximum voltage (mV), its trace
 * colour and whether it is drawn. An alternate channel shares the primary's point list.
 */
public class PatternDisplayData {
	public String channelType;
	public List<PatternDataPoint> dataPoints = new ArrayList<>();
	public boolean toDraw = false;
	public long workingVoltage;
	public long baseVoltage;
	public long maxVoltage;
	public Color drawColor;

	public PatternDisplayData(long baseVoltage, long maxVoltage, Color drawColor) {
		this.baseVoltage = baseVoltage;
		this.workingVoltage = baseVoltage;
		this.maxVoltage = maxVoltage;
		this.drawColor = drawColor;
	}

	/** The time of the latest point (uS), 0 with no points. */
	public long getMaxTimeUS() {
		long max = 0;
		for (PatternDataPoint p : dataPoints) max = Math.max(max, p.uSTime);
		return max;
	}

	public int size() {
		return dataPoints.size();
	}

	public void clear() {
		dataPoints.clear();
	}

	public void add(PatternDataPoint point) {
		dataPoints.add(point);
	}

	/** The point at index, or null past the end (the preview walks the list until null). */
	public PatternDataPoint get(int index) {
		return index >= 0 && index < dataPoints.size() ? dataPoints.get(index) : null;
	}
}
