package application.chartWindow.tabPanes;

import application.chartWindow.tabPanes.controls.PatternLoadTaskWorker;

import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.Modality;
import javafx.stage.StageStyle;

import org.controlsfx.dialog.ProgressDialog;

/**
 * Runs a PatternLoadTaskWorker on a new thread behind a ControlsFX progress dialog.
 */
public final class PatternFileIOProgressDialog {

	private PatternsTabPane patternsTabPane;
	private PatternLoadTaskWorker taskWorker;
	private ProgressDialog dialog;
	
	/* 
	 * Only displays the dialog if there are a large number of points
	 */
	private final int numPatternEntriesToShowDialog = 10;
	
	public PatternFileIOProgressDialog(PatternsTabPane patternsTabPane, PatternLoadTaskWorker task) {
		this.patternsTabPane = patternsTabPane;
		this.taskWorker = task;
	}

	public void show() {
		dialog = new ProgressDialog(taskWorker);

		dialog.initOwner(patternsTabPane.patternEditorWindow.getDialogOwner());
		dialog.initStyle(StageStyle.TRANSPARENT);
		dialog.setGraphic(null);

		dialog.initStyle(StageStyle.TRANSPARENT);
		dialog.setTitle("Loading Patterns");
		dialog.setContentText("Loading patterns ...");
		dialog.setHeaderText(null);
		dialog.setGraphic(null);
		// The last initStyle call before showing applies, so the dialog uses UTILITY style.
		dialog.initStyle(StageStyle.UTILITY);
		dialog.initModality(Modality.NONE);
				
		/*
		 * Offer only a Cancel button, which cancels the load task
		 */
		DialogPane dialogPane = dialog.getDialogPane();
		dialogPane.getButtonTypes().setAll(ButtonType.CANCEL);
		// Closing the dialog in any way, not only with Cancel, cancels the load task.
		dialog.setOnCloseRequest(closeRequest -> {
			taskWorker.cancel();
		});

		// The task starts whether or not the dialog is shown.
		new Thread(taskWorker).start();
		
		/*
		 * For a very small number of points there is no real point in a dialog
		 */
		int totalNumPatternEntries = taskWorker.getTotalNumPatternEntries();
		// With 9 entries the load runs without a dialog. getDialog still returns the dialog, even
		// though it was never shown.
		if(totalNumPatternEntries >= numPatternEntriesToShowDialog) {
			dialog.show();
		}
	}
	
	public ProgressDialog getDialog() {
		return dialog;
	}
}
