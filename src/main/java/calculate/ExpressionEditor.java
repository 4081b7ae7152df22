package calculate;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

/**
 * Where the user writes an expression over channels, naming each by its key in the channel
 * selector (e.g. "ch1 * ch2 / 1000").
 */
public class ExpressionEditor {

    private final TextField expressionField = new TextField();
    private final VBox node;

    public ExpressionEditor(String prompt) {
        expressionField.setPromptText(prompt);
        node = new VBox(4, new Label("Expression"), expressionField);
    }

    public String getExpression() {
        return expressionField.getText() == null ? "" : expressionField.getText().trim();
    }

    public void setExpression(String expression) {
        expressionField.setText(expression);
    }

    public void setEditable(boolean editable) {
        expressionField.setEditable(editable);
    }

    public Node getNode() {
        return node;
    }
}
