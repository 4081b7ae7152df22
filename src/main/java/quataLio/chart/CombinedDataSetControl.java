/*
 * Provides a chart-side panel for a data set whose Y values come from an expression over other
 * data sets, plotted against an X data set picked from a combo box. The constructor builds the
 * controls, wires their listeners and only then fills the combo, so selecting the default "None"
 * entry already runs the selection handler. Selection changes and update() both lead into
 * xyAxisSelected, which adds, refreshes or removes this control's entry in the chart's shared
 * selected-data-set list, keyed by dataSetID, and recomputes its axis ranges. The show/hide,
 * attributes, axes and delete buttons act on that same entry or on the owning chart control, then
 * redraw the chart.
 */
package quataLio.chart;

import com.elsano.qc.utils.pairs.DoubleMinMax;

import java.util.List;
import java.util.Objects;
import java.util.SortedSet;
import java.util.TreeSet;

import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

public class CombinedDataSetControl extends DataSetControl 
{

  protected String yAxisDataSeName;
  /**
   * Created once in initialise and handed to every SelectedXCombinedYDataSet this control creates,
   * so the lhs reported by yAxisDataSetName comes from this same object.
   */
  protected CombinedExpression expression;
  /**
   * Holds "None" followed by the sorted names of data sets usable on the X axis; its selected item
   * is what xAxisDataSetName returns.
   */
  protected ComboBox<String> xAxisCombo;
  protected Button editExpressionButton;

  private ToggleButton showHideButton;
  private Button attributesPopupButton;
  private Button deleteButton;
  private Button axesPopupButton;
  
  public CombinedDataSetControl(ChartControl chartControl, int dataSetID)
  {
    super(chartControl, dataSetID);
    
    buildUI();
    
    addListeners();
    
    // Runs after addListeners, so its select("None") fires xyAxisSelected while expression is
    // still null; that is harmless only because the "None" path never reads expression.
    initialise();
  }
  
  private void buildUI()
  {
    VBox vbox = new VBox();
    vbox.setSpacing(5);
    vbox.setPadding(new Insets(5, 5, 5, 5));
    
    // Inline CSS draws a one-pixel solid black border, inset by 2, around the whole panel.
    String cssLayout = "-fx-border-color: black;\n"
                     + "-fx-border-insets: 2;\n"
                     + "-fx-border-width: 1;\n"
                     + "-fx-border-style: solid;\n";

    vbox.setStyle(cssLayout);
    
    xAxisCombo = new ComboBox<String>();
    
    editExpressionButton = new Button("Edit");

    showHideButton = new ToggleButton("");
    attributesPopupButton = new Button();
    deleteButton = new Button();
    axesPopupButton = new Button();

    editExpressionButton.setTooltip(new Tooltip("Edit the expression"));

    // showHide later replaces this toggle's graphic with view.png or hide.png whenever the toggle
    // changes and an entry exists.
    ChartUtilities.assignButtonImageTooltip(showHideButton, "view.png", "Show or hide the data set", true);
    ChartUtilities.assignButtonImageTooltip(attributesPopupButton, "gear.png", "Edit dataset chart attributes");
    ChartUtilities.assignButtonImageTooltip(deleteButton, "trash-can.png", "Delete dataset");
    ChartUtilities.assignButtonImageTooltip(axesPopupButton, "chart.png", "Edit axes ranges");

    GridPane buttonGridPane = new GridPane();
    buttonGridPane.setHgap(5);
    buttonGridPane.setVgap(5);

    // Two-by-two grid: show/hide and attributes on the top row, axes and delete below.
    buttonGridPane.add(showHideButton, 0, 0, 1, 1);
    buttonGridPane.add(attributesPopupButton, 1, 0, 1, 1);
    buttonGridPane.add(axesPopupButton, 0, 1, 1, 1);
    buttonGridPane.add(deleteButton, 1, 1, 1, 1);
    
    getChildren().add(vbox);
    vbox.getChildren().addAll(xAxisCombo, editExpressionButton, buttonGridPane);
  }
  
  private void addListeners()
  {
    // The new value is passed on, but xyAxisSelected ignores its argument and reads the selection
    // back through xAxisDataSetName.
    xAxisCombo.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) ->
    {
      xyAxisSelected(newValue);
    });
    
    editExpressionButton.setOnAction(event -> 
    {
      editExpressionButton();
    });
    
    // Fires on every toggle change, including when showHide finds no entry and returns early,
    // which leaves the toggle flipped but its graphic and the chart unchanged.
    showHideButton.selectedProperty().addListener((observable, oldValue, newValue) ->
    {
      showHide();
    });
    
    attributesPopupButton.setOnAction((ActionEvent event) ->
    {
      attributesPopup();
    });
    
    deleteButton.setOnAction((ActionEvent event) ->
    {
      delete();
    });
    
    axesPopupButton.setOnAction((ActionEvent event) ->
    {
      axesPopup();
    });
  }
  
  private void initialise()
  {
    // Clearing first keeps items from being duplicated when the list is rebuilt; "None" is later
    // compared as a literal string.
    xAxisCombo.getItems().clear();
    
    // Add a 'None' option
    
    xAxisCombo.getItems().add("None");
    
    // Sort the data set names
    
    SortedSet<String> xAxisSortedDataSetNames = new TreeSet<>();
    SortedSet<String> yAxisSortedDataSetNames = new TreeSet<>();
    
    DataSets dataSets = chartControl.chartBorderPane.chart.dataSets;
    
    // The TreeSet keeps names in natural string order and collapses duplicates, so two data sets
    // sharing a name appear once in the combo.
    for (int i = 0; i < dataSets.numberDataSets(); i++)
    {
      DataSet dataSet = dataSets.getDataSet(i);
      
      String dataSetName = dataSet.dataSetName;
      
      DataSetType dataSetType = dataSet.getDataSetType();
      
      // XY-capable data sets are offered as X candidates as well; types matching none of the three
      // checks are skipped.
      if (dataSetType.isXAxisDataSet())
      {
        xAxisSortedDataSetNames.add(dataSetName);
      }
      else if (dataSetType.isYAxisDataSet())
      {
        yAxisSortedDataSetNames.add(dataSetName);
      }
      else if (dataSetType.isXYAxesDataSet())
      {
        xAxisSortedDataSetNames.add(dataSetName);
        yAxisSortedDataSetNames.add(dataSetName);
      }
    }
    
    // Add all X Axis data sets in order to the X Axis combo box

    for (String xAxisDataSetName : xAxisSortedDataSetNames)
    {
      xAxisCombo.getItems().add(xAxisDataSetName);
    }
    
    // Set the 'None' X Axis data set name as the default.
    
    xAxisCombo.getSelectionModel().select("None");
    
    yAxisDataSeName = "";
    
    expression = new CombinedExpression();
  }
  
  /**
   * The argument is ignored by xyAxisSelected; calling this re-reads the current X selection,
   * recomputes the ranges and redraws.
   */
  public void update()
  {
    xyAxisSelected("");
  }
  
  private void xyAxisSelected_PREV(String xAxisSelection)
  {
    SelectedDataSets selectedDataSets = new SelectedDataSets();
    
    String xAxisDataSetName = xAxisDataSetName();
    
    if (!xAxisDataSetName.equals("None"))
    {
      DataSet xDataSet = chartControl.chartBorderPane.chart.dataSets.getDataSetFromDataSetName(xAxisDataSetName);
      
      List <DataSet> yDataSets = chartControl.chartBorderPane.chart.dataSets.dataSets;
      
      SelectedDataSet selectedDataSet = new SelectedXCombinedYDataSet(dataSetID, xDataSet, yDataSets, expression);
      
      selectedDataSets.addSelectedDataSet(selectedDataSet);
    }
    
    // Check for empty selection
    
    if (selectedDataSets.isEmpty())
    {
      return;
    }
    
    if (selectedDataSets.containsDuplicateDataSet())
    {
      return;
    }
    
    chartControl.chartBorderPane.chart.selectedDataSets.set(selectedDataSets);
    
    chartControl.chartBorderPane.chart.update();
  }
  
  /**
   * Works on the chart's live SelectedDataSets rather than a fresh copy, so additions and removals
   * here are seen by everything else holding that list.
   */
  private void xyAxisSelected(String xAxisSelection)
  {
    // Selected Data Sets
    
    SelectedDataSets selectedDataSets = chartControl.chartBorderPane.chart.selectedDataSets;
    
    String xAxisDataSetName = xAxisDataSetName();
    
    if (!xAxisDataSetName.equals("None"))
    {
      // An existing entry under this ID is reused, so its attributes such as showDataSet survive
      // an X change; only a missing entry is created, with every chart data set offered as a Y
      // candidate.
      SelectedDataSet selectedDataSet = selectedDataSets.getSelectedDataSetByDataSetID(dataSetID);
      DataSet xDataSet = chartControl.chartBorderPane.chart.dataSets.getDataSetFromDataSetName(xAxisDataSetName);
      
      if (selectedDataSet == null)
      {
        List <DataSet> yDataSets = chartControl.chartBorderPane.chart.dataSets.dataSets;

        selectedDataSet = new SelectedXCombinedYDataSet(dataSetID, xDataSet, yDataSets, expression);

        selectedDataSets.addSelectedDataSet(selectedDataSet);
      }
      // Covers the reused entry, whose X may differ from the new selection.
      selectedDataSet.setXDataSet(xDataSet);
      
      AxesRanges axesRanges = chartControl.chartBorderPane.chart.selectedDataSetsRanges.getAxesRanges(dataSetID);
      
      // The cast expects the entry under this ID to be a SelectedXCombinedYDataSet, as this
      // control creates it.
      CombinedDataSetEvaluator evaluator = new CombinedDataSetEvaluator((SelectedXCombinedYDataSet)selectedDataSet);
      
      // X range is the X data set's own min/max; Y range comes from evaluating the expression at
      // each shared index, falling back to 0..1 when no value is a number.
      DoubleMinMax xMinMax = evaluator.xAxisRange();
      DoubleMinMax yMinMax = evaluator.yAxisRange();

      axesRanges.setXAxisRange(xMinMax);
      axesRanges.setYAxisRange(yMinMax);
    }
    else if (selectedDataSets.getSelectedDataSetByDataSetID(dataSetID) != null)
    {
      // X set back to "None": the combined data set leaves the chart, as an XY row's does
      selectedDataSets.removeSelectedDataSetByDataSetID(dataSetID);
      chartControl.chartBorderPane.chart.update();
      return;
    }
    
    // Check for empty selection
    
    if (selectedDataSets.isEmpty())
    {
      // No redraw when nothing is selected at all, e.g. "None" chosen, no entry here and no other
      // control has one either.
      return;
    }
    
    chartControl.chartBorderPane.chart.update();
  }
  
  private void editExpressionButton()
  {
    CombinedDataSetPopup popup = new CombinedDataSetPopup(this);
    
    popup.show(editExpressionButton);
  }
  
  private void showHide()
  {
    String xAxisDataSetName = xAxisDataSetName();
    String yAxisDataSetName = yAxisDataSetName();

    // Looked up by this control's ID, as xyAxisSelected stores it (a combined set's Y name is its
    // first data set, not the expression's lhs). With no entry yet the chart is left as it was.
    SelectedDataSet selectedDataSet = chartControl.chartBorderPane.chart.selectedDataSets.getSelectedDataSetByDataSetID(dataSetID);
    
    if (selectedDataSet == null)
    {
      return;
    }
    
    // Visibility is written on the entry, so the chart reads it from there on update, not from the
    // button.
    boolean selected = showHideButton.isSelected();
            
    selectedDataSet.selectedDataSetAttributes.showDataSet = selected;
    
    if (selected)
    {
      // Button showing a view image
      
      int buttonWH = 15;

      // requireNonNull fails fast with a NullPointerException if the resource is missing; the name
      // resolves relative to DataSetControl's package.
      Image showButtonImage = new Image(Objects.requireNonNull(DataSetControl.class.getResourceAsStream("view.png")));

      ImageView showButtonImageView = new ImageView (showButtonImage);

      showButtonImageView.setPreserveRatio(true);
      // Both fits are 15 with preserveRatio, so the image scales to fit inside a 15x15 box.
      showButtonImageView.setFitHeight(buttonWH);
      showButtonImageView.setFitWidth(buttonWH);

      showHideButton.setGraphic (showButtonImageView);
    }
    else
    {
      // Button showing a hide image
      
      int buttonWH = 15;

      Image hideButtonImage = new Image (Objects.requireNonNull(DataSetControl.class.getResourceAsStream("hide.png")));

      ImageView hideButtonImageView = new ImageView (hideButtonImage);

      hideButtonImageView.setPreserveRatio(true);
      hideButtonImageView.setFitHeight(buttonWH);
      hideButtonImageView.setFitWidth(buttonWH);

      showHideButton.setGraphic (hideButtonImageView);
    }
    
    chartControl.chartBorderPane.chart.update();
  }
  
  private void attributesPopup()
  {
    DataSetAttributesPopup dataSetPopup = new DataSetAttributesPopup(this);
    
    dataSetPopup.show(attributesPopupButton);
  }
  
  private void axesPopup()
  {
    DataSetAxesPopup dataSetPopup = new DataSetAxesPopup(this);
    
    dataSetPopup.show(axesPopupButton);
  }
  
  private void delete()
  {
    chartControl.removeDataSetControl(dataSetID);
    // The redraw follows removal so the chart reflects the change in the same action.
    chartControl.chartBorderPane.chart.update();
  }

  @Override
  public String xAxisDataSetName()
  {
    // Gives the literal "None" when no X data set is chosen, which xyAxisSelected tests with
    // equals.
    return xAxisCombo.getSelectionModel().getSelectedItem();
  }
  
  @Override
  public String yAxisDataSetName()
  {
    // Taken from the expression's left-hand side rather than any combo, so it is only as current
    // as the shared CombinedExpression object.
    return expression.lhs();
  }
}
