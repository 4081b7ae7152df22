package application.chartWindow.tabPanes;

import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

/**
 * The head of a tab: a title, a short description below it, and a settings button on the right
 * that calls back when pressed.
 */
public class TabTitleBox {

	private final BorderPane borderPane = new BorderPane();
	private final Button configButton = new Button("\u2699");

	public TabTitleBox(String title, String description, String configTooltip, Callback<ActionEvent, Void> configCallback) {
		Label titleLabel = new Label(title);
		titleLabel.getStyleClass().add("tabTitle");
		Label descriptionLabel = new Label(description);
		descriptionLabel.getStyleClass().add("tabDescription");
		descriptionLabel.setWrapText(true);

		VBox texts = new VBox(2);
		if (title != null && !title.isEmpty()) texts.getChildren().add(titleLabel);
		texts.getChildren().add(descriptionLabel);

		configButton.getStyleClass().add("tabConfigButton");
		configButton.setTooltip(new Tooltip(configTooltip));
		configButton.setOnAction(event -> configCallback.call(event));
		BorderPane.setAlignment(configButton, Pos.TOP_RIGHT);

		borderPane.getStyleClass().add("tabTitleBox");
		borderPane.setPadding(new Insets(5));
		borderPane.setCenter(texts);
		BorderPane.setAlignment(texts, Pos.CENTER_LEFT);
		borderPane.setRight(configButton);
	}

	public BorderPane titleBorderPane() {
		return borderPane;
	}

	public Node getConfigButton() {
		return configButton;
	}
}
