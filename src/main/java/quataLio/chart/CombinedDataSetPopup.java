package quataLio.chart;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

import org.controlsfx.control.PopOver;

/**
 * The expression editor of a combined data set: lists the data sets with their keys (A, B, ...)
 * and takes an expression "name[units] = formula" over those keys. Apply keeps it if it evaluates,
 * otherwise shows why not.
 */
public class CombinedDataSetPopup
{
    private final CombinedDataSetControl control;
    private final PopOver popOver;
    private final TextField expressionField = new TextField();
    private final Label messageLabel = new Label();

    public CombinedDataSetPopup(CombinedDataSetControl control)
    {
        this.control = control;

        DataSets dataSets = control.chartControl.chartBorderPane.chart.dataSets;
        GridPane keys = new GridPane();
        keys.setHgap(10);
        keys.setVgap(2);
        for (int i = 0; i < dataSets.numberDataSets(); i++)
        {
            DataSet dataSet = dataSets.getDataSet(i);
            if (dataSet.dataSetNameKey == null)
                dataSet.dataSetNameKey = ChartUtilities.expressionKey(i);
            String units = dataSet.getUnits().isEmpty() ? "" : " (" + dataSet.getUnits() + ")";
            keys.addRow(i, new Label(dataSet.dataSetNameKey), new Label(dataSet.dataSetName + units));
        }

        expressionField.setText(control.expression.getExpression());
        expressionField.setPromptText("name[units] = A * B");
        expressionField.setPrefColumnCount(24);
        Button applyButton = new Button("Apply");
        applyButton.setOnAction(e -> apply());
        expressionField.setOnAction(e -> apply());

        VBox vbox = new VBox(5, new Label("Data set keys"), keys, new Label("Expression"), expressionField, applyButton, messageLabel);
        vbox.setPadding(new Insets(5, 10, 5, 10));
        popOver = new PopOver(vbox);
        popOver.setTitle("Combined Data Set");
        popOver.setHeaderAlwaysVisible(true);
        popOver.setAnimated(false);
        popOver.setDetachable(false);
        popOver.setAutoHide(true);
        popOver.setArrowLocation(PopOver.ArrowLocation.TOP_LEFT);
    }

    String getMessage()
    {
        return messageLabel.getText();
    }

    void setExpressionText(String text)
    {
        expressionField.setText(text);
    }

    // keeps the expression when it has a name and every key it uses is a data set; then redraws
    void apply()
    {
        CombinedExpression candidate = new CombinedExpression(expressionField.getText());
        if (candidate.lhs().isEmpty())
        {
            messageLabel.setText("Give the result a name: name = formula");
            return;
        }
        DataSets dataSets = control.chartControl.chartBorderPane.chart.dataSets;
        SelectedXCombinedYDataSet trial = new SelectedXCombinedYDataSet(-1, dataSets.numberDataSets() > 0 ? dataSets.getDataSet(0) : new DataSet(),
                dataSets.dataSets, candidate);
        CombinedDataSetEvaluator evaluator = new CombinedDataSetEvaluator(trial);
        if (!evaluator.unknownKeys().isEmpty())
        {
            messageLabel.setText("Unknown keys: " + String.join(", ", evaluator.unknownKeys()));
            return;
        }
        evaluator.yDataValue(0);
        if (evaluator.errorMsg != null && evaluator.errorMsg.startsWith("Invalid"))
        {
            messageLabel.setText(evaluator.errorMsg);
            return;
        }
        control.expression.setExpression(candidate.getExpression());
        messageLabel.setText("");
        control.update();
    }

    public void show(Button owner)
    {
        popOver.show(owner);
    }
}
