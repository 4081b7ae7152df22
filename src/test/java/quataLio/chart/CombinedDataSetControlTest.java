package quataLio.chart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static testsupport.FxTestSupport.onFx;
import static testsupport.FxTestSupport.startFx;

import javafx.scene.control.Button;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A combined data set row of the statistics chart ("Add Combined DataSet"): it is plotted against the
 * X data set picked last, and its eye button hides it.
 */
class CombinedDataSetControlTest
{
	@BeforeAll
	static void setUp()
	{
		startFx();
	}

	private static DataSet dataSet(String name, String key, DataSetType type, double... values)
	{
		DataSet dataSet = new DataSet();
		dataSet.setDataSetName(name);
		dataSet.dataSetNameKey = key;
		dataSet.setDataSetType(type);
		dataSet.getDataValues().addDataValues(values);
		return dataSet;
	}

	@Test
	void combinedDataSetTakesTheNewXAndHides() throws Exception
	{
		onFx(() -> {
			Chart chart = new Chart(null, "Statistics", 800, 600);
			DataSets dataSets = new DataSets();
			dataSets.addDataSet(dataSet("region:start", "A", DataSetType.X_AXIS_DATASET, 1, 2, 3));
			dataSets.addDataSet(dataSet("region:duration", "B", DataSetType.X_AXIS_DATASET, 10, 20, 30));
			dataSets.addDataSet(dataSet("power:current:mean", "C", DataSetType.Y_AXIS_DATASET, 0.5, 0.6, 0.7));
			chart.setDataSets(dataSets);

			VBox content = (VBox) chart.chartBorderPane.chartControl.getContent();
			((Button) content.getChildren().get(1)).fire();
			CombinedDataSetControl row = (CombinedDataSetControl) ((FlowPane) content.getChildren().get(2)).getChildren().getLast();
			row.expression.setExpression("twice = C * 2");
			row.xAxisCombo.getSelectionModel().select("region:start");
			row.xAxisCombo.getSelectionModel().select("region:duration");

			SelectedDataSet selected = chart.selectedDataSets.getSelectedDataSetByDataSetID(row.dataSetID);
			assertEquals("region:duration", selected.getXDataSet().getDataSetName());
			assertEquals(30, chart.selectedDataSetsRanges.getAxesRanges(row.dataSetID).getXAxisMax());

			VBox rowBox = (VBox) row.getChildren().getFirst();
			ToggleButton showHide = (ToggleButton) ((GridPane) rowBox.getChildren().get(2)).getChildren().getFirst();
			showHide.setSelected(false);
			assertFalse(selected.selectedDataSetAttributes.showDataSet);

			// X back to None: the combined data set leaves the chart
			row.xAxisCombo.getSelectionModel().select("None");
			assertNull(chart.selectedDataSets.getSelectedDataSetByDataSetID(row.dataSetID));
			return null;
		});
	}
}
