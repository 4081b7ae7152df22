/*
 * Builds the content of the "Triggering" tab from FXML and fills it according to the device
 * identity. For PPM, PAM, PPM_PAM and PAM_AC identities it adds a Configure button that opens a
 * TriggeringTableWindow. It also adds a grid summarising the configured triggers, which the window
 * refreshes through a callback, and a trigger-out source combo box kept in step with the
 * CommonController in both directions. For breaker measure devices the trigger-out and
 * trigger-table panes are removed instead. An auto-annotation control is created for every device,
 * and incoming data reaches the auto-annotation manager only while that control reports streaming.
 */
package application.chartWindow.tabPanes.triggering;

import application.ChartWindowController;
import application.chartWindow.tabPanes.EnableType;
import application.chartWindow.tabPanes.RecordingTabPane;
import application.chartWindow.tabPanes.base.TabContent;
import application.chartWindow.tabPanes.controls.autoanno.TriggerAutoAnnoControl;

import com.elsano.qc.jfxutils.JavaFXUtilities;

import dataSource.SourceDataGroupList;

import java.io.IOException;
import java.net.URL;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.geometry.HPos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

import zenteRix.controller.CommonController;
import zenteRix.deviceXML.Identity;
import zenteRix.virtualDevice.VirtualDevice;

public final class TriggeringTabPane implements TabContent
{

	private final ChartWindowController chartWindowController;
	
	private final VirtualDevice virtualDevice;
	
	/**
	 * Stays null for identities outside the four streaming kinds, which is why setOutputMode and
	 * onSetToDefaultState check it first.
	 */
	private TriggeringTableWindow triggeringTableWindow;

	private final TriggeringTabPaneUI controller;
	
	private TriggerAutoAnnoControl triggerAutoAnnoControl;
	/**
	 * Created only in the streaming branch, before the table window can call
	 * onTriggeringTableDetailsChanged, which writes into it.
	 */
	private GridPane triggerDetailsGridPane;
	
	public TriggeringTabPane(ChartWindowController chartWindowController, VirtualDevice virtualDevice)
	{
		this.chartWindowController = chartWindowController;
		this.virtualDevice = virtualDevice;

		// Creates a managed UI object for this tab
		
		final URL url = RecordingTabPane.class.getResource( "/application/chartWindow/tabPanes/triggering/TriggeringTabPaneUI.fxml" );
		final FXMLLoader fxmlLoader = new FXMLLoader();
		if( FXMLLoader.getDefaultClassLoader() == null )
			FXMLLoader.setDefaultClassLoader( this.getClass().getClassLoader() );
		fxmlLoader.setLocation( url );
		fxmlLoader.setBuilderFactory( new JavaFXBuilderFactory() );
		
		try
		{
			// Reads from a stream opened on the same URL; the location set above is still used to
			// resolve relative references in the FXML.
			fxmlLoader.load( url.openStream() );
			
			controller = fxmlLoader.getController();			
		}
		catch( IOException e )
		{
			// The IOException is wrapped unchecked, so a missing or broken layout makes
			// construction fail.
			throw new RuntimeException(e);
		}
				
		// Runs before the identity checks, so the auto-annotation control exists for every device
		// type, including ones that match neither branch below.
		initLiveConnection();
		
		controller.titledPanesVBox.setStyle("-fx-background-color : -fx-elsano-color-002;");
		
		Identity identity = virtualDevice.getIdentity();
		if (identity.isPPM_PAM() || identity.isPAM() || identity.isPPM() || identity.isPAM_AC())
		{
			int row = 0;
			ColumnConstraints leftColumn = new ColumnConstraints();
			leftColumn.setHgrow(Priority.ALWAYS);
			leftColumn.setFillWidth(true);
			leftColumn.setHalignment(HPos.LEFT);
			// The single column grows to take spare width and left-aligns its content.
			controller.thresholdTriggerPane.getColumnConstraints().addAll(leftColumn);
			
			// The details callback refers to triggerDetailsGridPane, which is created a few lines
			// below and before onContentUpdate is called at the end of this branch.
			triggeringTableWindow = new TriggeringTableWindow(this::onTriggeringTableDetailsChanged, virtualDevice);
			Button showTriggeringTableWindowButton = new Button("Configure");
			showTriggeringTableWindowButton.setOnAction(event -> triggeringTableWindow.show());
			controller.thresholdTriggerPane.addRow(row, showTriggeringTableWindowButton);
			row++;

			// Add trigger details GridPane
			triggerDetailsGridPane = new GridPane(10, 10);
			// The summary grid spans two columns and one row.
			controller.thresholdTriggerPane.add(triggerDetailsGridPane, 0, row, 2, 1);
			row++;

			controller.thresholdTriggerPane.addRow(row);
			row++;
			
			CommonController commonController = virtualDevice.getCommonController();
			if (commonController != null)
			{
				controller.triggerOutActionCB.setItems(FXCollections.observableList(commonController.getTriggerOutSources()));
				// The initial selection comes from the device state that the controller already
				// holds.
				controller.triggerOutActionCB.getSelectionModel().select(commonController.getCommonDeviceState().getOutputTriggerSource());
				// runOnFxThread keeps the selection change on the FX thread, whatever thread
				// reports the state.
				commonController.addStateListener(state -> {
					JavaFXUtilities.runOnFxThread(() -> {
						controller.triggerOutActionCB.getSelectionModel().select(state.getOutputTriggerSource());
					});
				});
				// Any selection change, including one made by the state listener above, is passed
				// to applyTriggerOutSource.
				controller.triggerOutActionCB.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
					commonController.applyTriggerOutSource(newValue);
				});
			}
			
			// Called last, after the summary grid and trigger-out controls are in place.
			triggeringTableWindow.onContentUpdate();

		}
		else if (identity.isBreakerMeasureDevice())
		{
			triggeringTableWindow = null;
			controller.titledPanesVBox.getChildren().remove(controller.triggerOutTitledPane);
			controller.titledPanesVBox.getChildren().remove(controller.triggerTableTitledPane);
		}
	}

	private void initLiveConnection()
	{
		boolean isNormalStreamingDevice = virtualDevice.getIdentity().isPPM()
				|| virtualDevice.getIdentity().isPAM()
				|| virtualDevice.getIdentity().isPPM_PAM()
				|| virtualDevice.getIdentity().isPAM_AC();
		boolean isBreakerMeasureDevice = virtualDevice.getIdentity().isBreakerMeasureDevice();
		
		CommonController commonController = virtualDevice.getCommonController();
		
		// False only for a breaker measure device that is not one of the four streaming kinds; for
		// example, a PAM device or an identity of neither kind gets the channel value controls.
		boolean allowChannelValueControls = isNormalStreamingDevice || !isBreakerMeasureDevice;
		triggerAutoAnnoControl = new TriggerAutoAnnoControl(
				this,
				true,
				allowChannelValueControls,
				true,
				chartWindowController.getChannelManager(),
				chartWindowController.getAutoAnnotationManager(),
				chartWindowController.getIsStreamRunningProperty(),
				commonController);
	}
	
	public ChartWindowController getChartWindowController()
	{
		return chartWindowController;
	}
	
	/**
	 * Gets the UI object bound to this virtual tab pane
	 */
	public TriggeringTabPaneUI getTriggeringTabPaneUI()
	{
		return controller;
	}
	
	public void setOutputMode(String outputMode) {
		if (triggeringTableWindow != null) {
			triggeringTableWindow.setOutputMode(outputMode);
		}
	}

	public TriggeringTabPaneUI getController()
	{
		return controller;
	}
	
	@Override
	public String getName()
	{
		return "Triggering";
	}
	
	@Override
	public Node getContentNode()
	{
		return controller.titledPanesVBox;
	}
	
	@Override
	public void onSetToDefaultState()
	{
		if (triggeringTableWindow != null) {
			triggeringTableWindow.onSetToDefaultState();
		}
	}

	@Override
	public void onTabSelected(boolean selected)
	{
		return;
	}
	
	@Override
	public void onControlsDisable(EnableType enableType, boolean disabled)
	{
	}
	
	@Override
	public void disableAll()
	{
		// Disables each direct child of the box separately rather than the box itself.
		this.controller.titledPanesVBox.getChildren().forEach(n -> n.setDisable(true));
	}

	@Override
	public void shutdown()
	{
	}
	
	public void dataAvailableCallback(SourceDataGroupList dataGroupList)
	{
		if (triggerAutoAnnoControl != null) {
			// Data is dropped unless the control reports a running stream.
			if (!triggerAutoAnnoControl.getIsStreaming())
				return;
			chartWindowController.getAutoAnnotationManager().handle(dataGroupList);
		}
	}
	
	public VirtualDevice getVirtualDevice()
	{
		return virtualDevice;
	}

	/**
	 * Rebuilds the whole grid on each call: row 0 holds the bold headers, followed by one row per
	 * detail, or by a single two-column message when the list is empty.
	 */
	private void onTriggeringTableDetailsChanged(List<TriggeringTable.TriggerDetail> triggerDetails) {
		triggerDetailsGridPane.getChildren().clear();

		int row = 0;

		Label channelHeaderLabel = new Label("Channel");
		channelHeaderLabel.setStyle("-fx-font-weight: bold;");
		triggerDetailsGridPane.add(channelHeaderLabel, 0, row);

		Label detailsHeaderLabel = new Label("Details");
		detailsHeaderLabel.setStyle("-fx-font-weight: bold;");
		triggerDetailsGridPane.add(detailsHeaderLabel, 1, row);
		row++;
		
		if (triggerDetails.isEmpty()) {
			Label emptyLabel = new Label("No triggers configured");
			emptyLabel.setWrapText(true);
			triggerDetailsGridPane.add(emptyLabel, 0, row, 2, 1);
		} else {
			for (TriggeringTable.TriggerDetail triggerDetail : triggerDetails) {
				int col = 0;
				Label channelLabel = new Label(triggerDetail.channel());
				channelLabel.setWrapText(true);
				triggerDetailsGridPane.add(channelLabel, col, row);
				col++;
				
				// combine trigger polarity and level into a single string that will be displayed in the trigger details panel
				String detail = "";
				String polarity = triggerDetail.polarity();
				
				if(!polarity.isEmpty()) {
					detail += polarity;
				}
				String level = triggerDetail.level();
				if(!level.isEmpty()) {
					detail += " " + level;
				}
				detail = detail.trim();
				
				Label detailLabel = new Label(detail);
				detailLabel.setWrapText(true);
				triggerDetailsGridPane.add(detailLabel, col, row);
				col++;
				
				row++;
			}
		}
	}
}
