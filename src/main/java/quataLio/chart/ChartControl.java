package quataLio.chart;

import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.VBox;

/**
 * The ChartControl extends ScrollPane and implements the right-hand control panel for the Chart class. Each x-y pair of
 * data sets to be plotted has a row in the ChartControl panel which can be used to control the x-y pair or remove the
 * pair from the chart. A new x-y pair is added by clicking the "Add DataSet" button.
 */
public class ChartControl extends ScrollPane {
	//==================================================================================================================
	// Variables
	//==================================================================================================================

	// general variables
	protected ChartBorderPane chartBorderPane;

	// ScrollPane and VBox components
	private Button addDataSetButton;
	private Button addCombinedDataSetButton;
	private FlowPane dataSetFlowPane;
	private VBox contentVBox;

	// layout constants
	private static final double RIGHT_GAP = 8;
	/**
	 * The horizontal bar is never shown, so update widens the panel by this amount to keep the
	 * vertical bar from covering the rows.
	 */
	private static final double SCROLL_BAR_WIDTH = 16;

	// static class variables
	private static int dataSetControlIDCounter = 0; // unique ID for each DataSetControl added.

	//==================================================================================================================
	// Constructor
	//==================================================================================================================

	//------------------------------------------------------------------------------------------------------------------
	/**
	 * Constructor for the ChartControl.
	 * @param chartBorderPane the ChartBorderPane.
	 */
	public ChartControl(ChartBorderPane chartBorderPane) {
		this.chartBorderPane = chartBorderPane;

		// build the ChartControl panel
		buildUI();

		// add the listeners
		addListeners();

		// initialise the panel
		initialise();
	} // end Constructor

	//==================================================================================================================
	// Methods
	//==================================================================================================================

	//------------------------------------------------------------------------------------------------------------------
	/** Build the UI. */
	private void buildUI() {
		// set the scrollPane policies
		setHbarPolicy(ScrollBarPolicy.NEVER);
		// Rows are added only vertically, so only a vertical scroll bar is ever needed.
		setVbarPolicy(ScrollBarPolicy.AS_NEEDED);

		// ScrollPane component is a VBox containing 2 buttons and a FlowPane.
		contentVBox = new VBox();
		contentVBox.setSpacing(5);
		contentVBox.setPadding(new Insets(3, RIGHT_GAP, 0, 2));

		// build buttons
		addDataSetButton = new Button("Add DataSet");
		addCombinedDataSetButton = new Button("Add Combined DataSet");

		// build the FlowPane, rows added as required
		dataSetFlowPane = new FlowPane(Orientation.VERTICAL);
		dataSetFlowPane.setColumnHalignment(HPos.LEFT);

		// add components to the VBox and the VBox to the ChartControl.
		contentVBox.getChildren().addAll(addDataSetButton, addCombinedDataSetButton, dataSetFlowPane);
		setContent(contentVBox);

	} // end buildUI

	//------------------------------------------------------------------------------------------------------------------
	/** Add the listeners. */
	private void addListeners() {

		// add the listener to addDataSetButton
		addDataSetButton.setOnAction(e -> addDataSetButton());

		// add the listener to addCombinedDataSetButton
		addCombinedDataSetButton.setOnAction(e -> addCombinedDataSetButton());
	} // end addListeners

	//------------------------------------------------------------------------------------------------------------------
	/** Initialise the UI. */
	private void initialise() { }

	//------------------------------------------------------------------------------------------------------------------
	/**
	 * Add a x-y DataSet to the control panel; This method is called when the user clicks the "Add DataSet" button. <br>
	 * Add a xyDataSetControl to the next row of the flowPane. A row is basically in the control panel for a pair
	 * of data sets; the data sets are plotted in the Chart.
	 */
	private void addDataSetButton() {
		// The ID is taken before the increment and links the row to its SelectedDataSet and to its
		// entry in selectedDataSetsRanges.
		int dataSetID = dataSetControlIDCounter;
		DataSetControl dataSetControl = new XYDataSetControl(this, dataSetID);
		dataSetFlowPane.getChildren().add(dataSetControl);
		dataSetControlIDCounter++;
	} // end addDataSetButton

	//------------------------------------------------------------------------------------------------------------------
	/**
	 * Add a combined DataSet to the control panel; This method is called when the user clicks the "Add Combined
	 * DataSet" button. <br>
	 * Add a CombinedDataSetControl to the next row of the flowPane. The GUI displays a row per combined data set; a
	 * combined data set is a data set derived from other data sets.
	 */
	private void addCombinedDataSetButton() {
		int dataSetID = dataSetControlIDCounter;
		DataSetControl dataSetControl = new CombinedDataSetControl(this, dataSetID);
		dataSetFlowPane.getChildren().add(dataSetControl);
		dataSetControlIDCounter++;
	} // end addCombinedDataSetButton

	//------------------------------------------------------------------------------------------------------------------
	/**
	 * Remove the DataSetControl with the dataSetID from the dataSetFlowPane and remove its data set from the
	 * selectedDataSets list.
	 * @param dataSetID the dataSetID.
	 */
	protected void removeDataSetControl(int dataSetID) {

		// loop through the rows to find the DataSetControl with the dataSetID
		DataSetControl dataSetControl = null;
		for (int i = 0; i < dataSetFlowPane.getChildren().size(); i++) {
			Node node = dataSetFlowPane.getChildren().get(i);
			// Every child of dataSetFlowPane is cast to DataSetControl, so only DataSetControl
			// rows may be added to it.
			dataSetControl = (DataSetControl) node;

			if (dataSetControl.dataSetID == dataSetID) {
				// The row is removed by index and the loop stops at once, so the shifted indices
				// are never visited.
				dataSetFlowPane.getChildren().remove(i);
				break;
			}

		}

		// remove the data set(s) from the selectedDataSets list
		chartBorderPane.chart.selectedDataSets.removeSelectedDataSetByDataSetID(dataSetID);

	} // end removeDataSetControl

	//------------------------------------------------------------------------------------------------------------------
	/**
	 * Handle a x-axis or y-axis combo box data set selection change - legacy implementation.
	 * <br>
	 * Build a new selectedDataSets list; if it differs from the current selectedDataSets then set it as
	 * selectedDataSets and request a Chart update. The new list must not be empty, must not be the same as the
	 * current list, and must not contain duplicate data sets.
	 * @param dataSetID the dataSetID.
	 */
	protected void xyAxisSelected_PREV(int dataSetID) {

		// build a new SelectedDataSets list.
		SelectedDataSets selectedDataSets = new SelectedDataSets();

		// loop through all the rows and add the selected data sets to selectedDataSets
		for (int i = 0; i < dataSetFlowPane.getChildren().size(); i++) {
			Node node = dataSetFlowPane.getChildren().get(i);
			DataSetControl dataSetControl = (DataSetControl) node;

			// get the data set names
			String xAxisDataSetName = dataSetControl.xAxisDataSetName();
			String yAxisDataSetName = dataSetControl.yAxisDataSetName();

			// "None" marks an axis not yet chosen, and a row with either axis unset adds nothing.
			if (!xAxisDataSetName.equals("None") && !yAxisDataSetName.equals("None")) {
				DataSet xDataSet = chartBorderPane.chart.dataSets.getDataSetFromDataSetName(xAxisDataSetName);
				DataSet yDataSet = chartBorderPane.chart.dataSets.getDataSetFromDataSetName(yAxisDataSetName);
				SelectedDataSet selectedDataSet = new SelectedXYDataSet(dataSetID, xDataSet, yDataSet);
				selectedDataSets.addSelectedDataSet(selectedDataSet);
			}

		}

		// check if the chart should be updated.
		// if the selectedDataSets is empty, don't update
		if (selectedDataSets.isEmpty()) { return; }

		// if selectedDataSets matches current selectedDataSets list, don't update
		if (chartBorderPane.chart.selectedDataSets.isSame(selectedDataSets)) { return; }

		// if selectedDataSets contains a duplicate data set, don't update
		if (selectedDataSets.containsDuplicateDataSet()) { return; }

		// update selectedDataSets and update the chart.
		chartBorderPane.chart.selectedDataSets.set(selectedDataSets);
		chartBorderPane.chart.update();

	} // end xyAxisSelected_PREV

	//------------------------------------------------------------------------------------------------------------------
	/**
	 * Handle a x-axis or y-axis combo box data set selection change.
	 * <br>
	 * Replace the SelectedDataSet for the dataSetID if its axes changed, add it once both axes are chosen, and
	 * update the chart.
	 * @param dataSetID the dataSetID.
	 */
	protected void xyAxisSelected(int dataSetID) {
		Chart chart = chartBorderPane.chart;
		SelectedDataSets selectedDataSets = chart.selectedDataSets;

		// Find the DataSetControl for dataSetID
		DataSetControl control = null;
		for (Node node : dataSetFlowPane.getChildren()) {
			if (((DataSetControl) node).dataSetID == dataSetID) {
				control = (DataSetControl) node;
				break;
			}
		}
		// An unknown ID returns without updating the chart.
		if (control == null) return;

		// Get X and Y axis names.
		String xAxisDataSetName = control.xAxisDataSetName();
		String yAxisDataSetName = control.yAxisDataSetName();

		// Check for existing SelectedDataSet for this dataSetID
		SelectedDataSet existing = selectedDataSets.getSelectedDataSetByDataSetID(dataSetID);

		// If existing and axes differ, remove it and its range
		if (existing != null &&
			(!existing.xDataSetName().equals(xAxisDataSetName) || !existing.yDataSetName().equals(
			yAxisDataSetName))) {
			selectedDataSets.removeSelectedDataSetByDataSetID(dataSetID);
			// The range for the old pair is dropped so it is not applied to the new pair.
			chart.selectedDataSetsRanges.remove(dataSetID);
			existing = null;
		}

		// If not existing and both axes are valid and not "None", create SelectedDataSet
		boolean complete = (xAxisDataSetName != null) && (yAxisDataSetName != null) &&
			!xAxisDataSetName.equals("None") && !yAxisDataSetName.equals("None");
		if (existing == null && complete) {
			DataSet xDataSet = chart.dataSets.getDataSetFromDataSetName(xAxisDataSetName);
			DataSet yDataSet = chart.dataSets.getDataSetFromDataSetName(yAxisDataSetName);
			selectedDataSets.addSelectedDataSet(new SelectedXYDataSet(dataSetID, xDataSet, yDataSet));
		}

		// Always update chart
		chart.update();
	} // end xyAxisSelected

	//------------------------------------------------------------------------------------------------------------------
	/** Update the panel; Adjust the width to accommodate the panel content and the scroll bar. */
	public void update() {
		double w = chartBorderPane.borderPaneDimensions.rightW;
		// rightW is the lower bound, and the content width plus the scroll bar wins if it is
		// larger. For example, rightW 164 with content 170 gives 186.
		w = Math.max(w, contentVBox.prefWidth(-1) + SCROLL_BAR_WIDTH);

		setPrefWidth(w);
		// Setting the minimum as well as the preferred width keeps the parent layout from
		// shrinking the panel below the content.
		setMinWidth(w);
	} // end update

} // end ChartControl class
