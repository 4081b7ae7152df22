package CommonConnectionScreen;

import IOCommand.CmdStruct;
import IOCommand.DeviceResponseObject;

import application.ConnectionVerification;
import application.Globals;
import application.QPSFile;

import appBase.AppVersion;

import breaker.model.support.BreakerSupport;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import norroRen.DeviceInfoBase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import properties.ConfigManager;

import qis.QISIOServer;
import qis.QISManager;

/**
 * The connection screen: lists the devices QIS offers and the recordings under the archive root,
 * and hands the choice back through CommonConnectionScreenData (a device also through the stream
 * control properties' device strings; a recording is opened the way File > Open opens it). A chosen
 * device is checked with its self test ("*tst?") before the screen returns.
 */
public class CommonConnectionScreen_2
{
	private static final Logger LOGGER = LoggerFactory.getLogger(CommonConnectionScreen_2.class);

	private final Stage owner;
	private final CommonConnectionScreenData data;
	private final Set<String> failedDevices = new HashSet<>();
	private Stage stage;
	private ListView<CommonConnectionScreenData.DeviceListEntry> deviceListView;
	private ListView<String> recordingListView;
	private String chosenDeviceRaw;

	public CommonConnectionScreen_2(Stage owner, CommonConnectionScreenData data)
	{
		this.owner = owner;
		this.data = data;
	}

	public Stage getStage()
	{
		return stage;
	}

	public boolean isShowing()
	{
		return stage != null && stage.isShowing();
	}

	private void build()
	{
		stage = new Stage();
		stage.setTitle(AppVersion.getAppName() + " - Connect");
		stage.initModality(Modality.APPLICATION_MODAL);
		if (owner != null)
			stage.initOwner(owner);

		deviceListView = new ListView<>(data.getDevices());
		Button connectButton = new Button("Connect");
		connectButton.disableProperty().bind(deviceListView.getSelectionModel().selectedItemProperty().isNull());
		connectButton.setOnAction(e -> chooseDevice(deviceListView.getSelectionModel().getSelectedItem()));

		recordingListView = new ListView<>();
		Button openButton = new Button("Open Recording");
		openButton.disableProperty().bind(recordingListView.getSelectionModel().selectedItemProperty().isNull());
		openButton.setOnAction(e -> chooseRecording(recordingListView.getSelectionModel().getSelectedItem()));

		Button exitButton = new Button("Exit");
		exitButton.setOnAction(e -> {
			data.exitRequested = true;
			stage.close();
		});
		stage.setOnCloseRequest(e -> data.exitRequested = chosenDeviceRaw == null && data.recording == null);

		VBox root = new VBox(8, new Label("Devices"), deviceListView, connectButton,
				new Label("Recordings"), recordingListView, openButton, new HBox(exitButton));
		VBox.setVgrow(deviceListView, Priority.ALWAYS);
		root.setPadding(new Insets(10));
		stage.setScene(new Scene(root, 480, 520));
	}

	/** Recordings (their .qps files) in the folders of the archive root. */
	static List<String> findRecordings(String archiveRoot)
	{
		List<String> recordings = new ArrayList<>();
		File[] dirs = archiveRoot == null ? null : new File(archiveRoot).listFiles(File::isDirectory);
		if (dirs != null)
		{
			for (File dir : dirs)
			{
				QPSFile qpsFile = QPSFile.fromQPSDir(dir.getAbsolutePath());
				if (qpsFile != null)
					recordings.add(qpsFile.getQPSFile().getAbsolutePath());
			}
		}
		recordings.sort(null);
		return recordings;
	}

	void chooseDevice(CommonConnectionScreenData.DeviceListEntry entry)
	{
		chosenDeviceRaw = entry.rawName();
		data.setConnectionType(CommonConnectionScreenData.ConnectionType.DEVICE);
		data.recording = null;
		Globals.STREAM_CONTROL_PROPERTIES.setRawDeviceString(entry.rawName());
		Globals.STREAM_CONTROL_PROPERTIES.setUserDeviceString(entry.userName());
		Globals.standaloneBreakerSupport = BreakerSupport.ofBreakerOnlyDevice(new DeviceInfoBase(entry.rawName(), entry.userName()).getXMLFileName());
		if (stage != null)
			stage.close();
	}

	void chooseRecording(String qpsFile)
	{
		chosenDeviceRaw = null;
		data.setConnectionType(CommonConnectionScreenData.ConnectionType.RECORDING);
		data.recording = qpsFile;
		Globals.STREAM_CONTROL_PROPERTIES.setRawDeviceString(null);
		Globals.STREAM_CONTROL_PROPERTIES.setUserDeviceString(null);
		if (stage != null)
			stage.close();
		valdeTor.ValdeTor.selectValdeTor(qpsFile, true);
	}

	/**
	 * Shows the screen until a choice is made or it is closed, then checks a chosen device. Runs
	 * on the JavaFX thread.
	 */
	public ConnectionVerification showModal()
	{
		if (stage == null)
			build();
		chosenDeviceRaw = null;
		if (QISManager.isInstanceCreated())
			QISManager.getInstance().getQISIOServerReadyFuture().thenAccept(server ->
					javafx.application.Platform.runLater(() -> data.watch(server)));
		recordingListView.getItems().setAll(findRecordings(ConfigManager.getInstance().getUserConfigManager().getArchiveRoot()));
		stage.showAndWait();

		if (chosenDeviceRaw == null)
			return ConnectionVerification.valid();
		QISIOServer server = QISManager.isInstanceCreated() ? QISManager.getInstance().getQISIOServer() : null;
		return verify(server, chosenDeviceRaw);
	}

	/** The device's self test through QIS, as a verification result. */
	ConnectionVerification verify(QISIOServer server, String rawDevice)
	{
		if (server == null || !server.isConnected())
			return new ConnectionVerification(ConnectionVerification.Verification.CONNECTION_ERROR, "No QIS connection found");
		CmdStruct cmd = new CmdStruct(rawDevice + " *tst?");
		server.executeCommand(cmd);
		DeviceResponseObject response = new DeviceResponseObject(cmd);
		if (response.isTIMEOUT)
			return new ConnectionVerification(ConnectionVerification.Verification.TIMEOUT, "");
		String message = response.isFAIL ? response.errorDescription : response.responseString.trim();
		if (response.isFAIL && message.toLowerCase().contains("qis"))
			return new ConnectionVerification(ConnectionVerification.Verification.CONNECTION_ERROR, message);
		if (response.isFAIL || message.toUpperCase().contains("FAIL"))
		{
			LOGGER.warn("Device {} failed its self test: {}", rawDevice, message);
			ConnectionVerification.Verification verification = failedDevices.add(rawDevice)
					? ConnectionVerification.Verification.FAIL : ConnectionVerification.Verification.PAST_FAIL;
			return new ConnectionVerification(verification, message);
		}
		return ConnectionVerification.valid();
	}
}
