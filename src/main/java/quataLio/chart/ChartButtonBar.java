/*
 * Builds the strip of controls shown below the chart, holding a "Close" button and an info icon
 * that opens a help popover. The constructor stores the border pane, then calls buildUI, then
 * addListeners. buildUI calls buildInfoBubble to create infoNode before placing both nodes in the
 * bar. Pressing Close hides the chart through the border pane's chart reference.
 */
package quataLio.chart;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;

import org.controlsfx.control.PopOver;

import utils.javafx.InfoCircle;

/**
 * The ChartButtonBar implements the info and close buttons in the Chart class. The buttons allow users access the
 * info bubble and close the Chart class.
 */
public class ChartButtonBar extends ButtonBar {
	//==================================================================================================================
	// Variables
	//==================================================================================================================

	// general variables
	protected ChartBorderPane chartBorderPane;

	// UI
	protected Button closeButton;
	/**
	 * Assigned only by buildInfoBubble, from the node that InfoCircle.createNode returns; it is
	 * null until buildUI has run.
	 */
	protected Node infoNode;

	//==================================================================================================================
	// Constructor
	//==================================================================================================================

	//------------------------------------------------------------------------------------------------------------------
	/**
	 * Constructor for the ChartButtonBar.
	 * @param chartBorderPane the chartBorderPane.
	 */
	public ChartButtonBar(ChartBorderPane chartBorderPane) {
		// Must be set before the close action can run, because that handler reaches the chart
		// through this field when clicked.
		this.chartBorderPane = chartBorderPane;

		// build the ChartButtonBar
		buildUI();

		// add the listeners
		addListeners();
	} // end Constructor

	//==================================================================================================================
	// Methods
	//==================================================================================================================

	//------------------------------------------------------------------------------------------------------------------
	/** Build the UI. */
	private void buildUI() {
		// build the components
		setPadding(new Insets(6, 10, 6, 10));
		// Created in buildUI, which runs before addListeners; calling addListeners first would
		// dereference a null closeButton.
		closeButton = new Button("Close");
		// ButtonBar places its children by their ButtonData and the platform button order, not by
		// the order they were added.
		ButtonBar.setButtonData(closeButton, ButtonData.CANCEL_CLOSE);
		// Must run before the next line and before addAll, since infoNode is only assigned inside
		// buildInfoBubble; otherwise null would be added to the bar.
		buildInfoBubble();
		// Giving the info node the same ButtonData as Close puts the two in the same cancel/close
		// group of the bar.
		ButtonBar.setButtonData(infoNode, ButtonData.CANCEL_CLOSE);

		// add the components to the ChartButtonBar
		getButtons().addAll(closeButton, infoNode);
	} // end buildUI

	//------------------------------------------------------------------------------------------------------------------
	/** Add the listeners. */
	private void addListeners() {
		// listener for the closeButton
		closeButton.setOnAction(e -> {
			// Hides the chart through the border pane's chart reference, read at the moment the
			// button is clicked.
			chartBorderPane.chart.hide();
		});
	} // end addListeners

	//------------------------------------------------------------------------------------------------------------------
	/** Build the info bubble. */
	private void buildInfoBubble() {
		// Help text for the popover: a "\n\n" pair separates paragraphs and headed sections, and
		// the empty "" literals between them add no characters.
		String text =
			"This chart plots the values in the Statistics grid so you can see how they change from one region to" +
			" the next." +
			" Each statistic in the grid, such as a channel's Min, Max or Mean, is a data set with one value per" +
			" region. The region Start, End and Duration times are also available for use on the x-axis.\n\n" +
			"" +
			"Adding Data Sets\n\n" +
			"" +
			"Add DataSet: Adds a row to the right-hand panel. Choose the data set to use for the x-axis and the data" +
			" set to plot on the y-axis. The pair is plotted once both are chosen.\n\n" +
			"" +
			"Add Combined DataSet: Plots a y-axis calculated from other data sets. Click \"Edit\" to open the" +
			" expression editor, where each data set is given a key (A, B, C, ...). Enter an expression using these" +
			" keys, for example \"Y = A * B\", set the units, and click \"Verify Expression\" to check it.\n\n" +
			"" +
			"Data Set Controls\n\n" +
			"" +
			"Eye: Show or hide the data set.\n" +
			"Gear: Change the line thickness and colour, the point size and colour, and whether lines and points" +
			" are shown.\n" +
			"Chart: Set the x and y axis ranges for the data set, or reset them to the data set's range.\n" +
			"Bin: Delete the data set.\n\n" +
			"" +
			"Toolbar\n\n" +
			"" +
			"Camera: Save a snapshot of the chart as a PNG image.\n" +
			"Grid: Show or hide the grid lines.\n" +
			"Line Segment: Join points with straight lines or with a smooth curve.\n" +
			"Regression: Draw a best-fit line or polynomial through each data set, with a choice of polynomial" +
			" degree. Hover over the fitted equation to see it in full.\n" +
			"Refresh: Reset the chart.\n\n" +
			"" +
			"Zooming\n\n" +
			"" +
			"Use the mouse wheel or drag to the right to zoom in. Drag to the left to return the axes to their" +
			" full range.\n\n" +
			"" +
			"Hover over a point to see its (x, y) value.\n";
		// The title passed here begins with a space, and the popover's arrow is anchored at its
		// bottom-right corner.
		InfoCircle infoCircle = new InfoCircle(text, 8, 300, 340, " Statistics Chart Info",
			PopOver.ArrowLocation.BOTTOM_RIGHT);
		// The created node is kept in the field so that buildUI can assign its ButtonData and add
		// it to the bar.
		infoNode = infoCircle.createNode();
	} // end buildInfoBubble

} // end ChartButtonBar class
