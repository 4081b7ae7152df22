package quataLio.chart;

import javafx.scene.text.Font;

/**
 * A class for holding the dimensions of the ChartBorderPane components.
 * This class is only used in the ChartBorderPane class to clarify and collect all the rules for sizing the
 * top, bottom, left, right and centre elements of the Chart control panel.
 */
public class ChartBorderPaneDimensions {
	//==================================================================================================================
	// Variables
	//==================================================================================================================

	// general variables
	protected ChartBorderPane chartBorderPane;

	// dimensions
	protected double topW, topH, leftW, leftH, bottomW, bottomH, rightW, rightH, centreW, centreH;

	//==================================================================================================================
	// Constructor
	//==================================================================================================================
	public ChartBorderPaneDimensions(ChartBorderPane chartBorderPane) {
		this.chartBorderPane = chartBorderPane;
	}
	//==================================================================================================================
	// Methods
	//==================================================================================================================

	//------------------------------------------------------------------------------------------------------------------
	/** Calculate the dimensions. */
	public void calculate() {
		// get the full ChartBorderPane dimensions
		double chartBorderPaneW = chartBorderPane.getWidth();
		double chartBorderPaneH = chartBorderPane.getHeight();

		// get the selectedDataSets number of data sets
		int numberSelectedDataSets = chartBorderPane.chart.selectedDataSets.numberDataSets();

		// calculate the top component dimensions
		topW = chartBorderPaneW;
		// The top strip has a fixed height of 32 whatever the pane size, and its width always
		// spans the full pane.
		topH = 32;

		// calculate the right component dimensions (note min width is 164)
		int minRightW = 164;
		// With no data sets there is no name to measure, so the minimum width is used and
		// computeStringWidth is never given a null name.
		if (chartBorderPane.chart.dataSets.isEmpty()) {
			rightW = minRightW;
		}
		else {
			// find the longest dataSet name
			String dataSetNameMax = null;
			// This starts below any possible string length, so the first data set always becomes
			// the longest and dataSetNameMax is non-null after the loop.
			int dataSetNameLengthMax = -2147483647;
			for (int i = 0; i < chartBorderPane.chart.dataSets.numberDataSets(); i++) {
				DataSet dataSet = chartBorderPane.chart.dataSets.getDataSet(i);
				String dataSetName = dataSet.dataSetName;
				int dataSetNameLength = dataSetName.length();
				// The strict comparison keeps the earliest name when lengths tie. Length is a
				// character count, so the chosen name may not be the widest one on screen.
				if (dataSetNameLength > dataSetNameLengthMax) {
					dataSetNameMax = dataSetName;
					dataSetNameLengthMax = dataSetNameLength;
				}
			}
			double dataSetNameMaxW = ChartUtilities.computeStringWidth(Font.getDefault(), dataSetNameMax);
			// For example, a name 80 px wide gives 1.75 * 80 = 140, which is raised to 164. A name
			// 100 px wide gives 175.
			rightW = 1.75 * dataSetNameMaxW;
			if (rightW < minRightW) {
				rightW = minRightW;
			}
		}

		// calculate the left component dimensions
		if (numberSelectedDataSets == 0) {
			leftW = 30;
		}
		else {
			double gutterGap = chartBorderPane.chart.chartAttributes.leftBorderGap;
			double yAxisW = chartBorderPane.chart.chartAttributes.yAxisW;
			// For example, a gap of 10 with 3 selected sets and a y-axis width of 50 gives 10 + 3
			// * 50 = 160.
			leftW = gutterGap + (numberSelectedDataSets * yAxisW);
		}

		// calculate the bottom component dimensions
		bottomW = chartBorderPaneW;
		// prefHeight(-1) asks for the height with no width limit. Before the button bar exists,
		// the bottom strip takes no height.
		bottomH = (chartBorderPane.chartButtonBar == null) ? 0 : chartBorderPane.chartButtonBar.prefHeight(-1d);

		// Now the left and right component heights can be calculated.
		leftH = chartBorderPaneH - topH - bottomH;
		rightH = chartBorderPaneH - topH - bottomH;

		// calculate the centre component dimensions
		centreW = chartBorderPaneW - leftW - rightW;
		centreH = chartBorderPaneH - topH - bottomH;

	} // end calculate

}
// end ChartBorderPaneDimensions class
