package CommonConnectionScreen;

import IOCommand.CmdStruct;
import IOCommand.CmdStructUtilities;
import IOCommand.DeviceResponseObject;

import application.userMessages.UserMessageDialog;

import com.elsano.qc.jfxutils.JavaFXUtilities;

import java.util.Optional;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import qis.QISIOServer;
import qis.QISManager;

/**
 * Recovers a device that stopped responding properly: restarts it ("*rst") through QIS, waits
 * until it answers its self test again, then runs the given continuation (reconnect) on the
 * JavaFX thread.
 */
public class DeviceRecover
{
	private static final Logger LOGGER = LoggerFactory.getLogger(DeviceRecover.class);

	static final long WAIT_MS = 20_000;
	private static final long POLL_MS = 500;

	private final Stage owner;

	public DeviceRecover(Stage owner)
	{
		this.owner = owner;
	}

	/**
	 * @param skipConfirmation recover without asking the user first
	 * @param rawDevice        the device's QIS name
	 * @param onRecovered      run once the device answers again
	 */
	public void onRecoverDevice(boolean skipConfirmation, String rawDevice, Runnable onRecovered)
	{
		if (!skipConfirmation)
		{
			Alert alert = new Alert(Alert.AlertType.CONFIRMATION,
					"The device " + rawDevice + " will be restarted and the connection reopened.", ButtonType.OK, ButtonType.CANCEL);
			alert.setTitle("Recover Device");
			alert.setHeaderText("Recover device");
			if (owner != null)
				alert.initOwner(owner);
			Optional<ButtonType> answer = alert.showAndWait();
			if (answer.isEmpty() || answer.get() != ButtonType.OK)
				return;
		}
		Thread.ofVirtual().name("device-recover").start(() -> {
			if (recover(rawDevice))
				JavaFXUtilities.runOnFxThread(onRecovered);
			else
				JavaFXUtilities.runOnFxThread(() -> UserMessageDialog.showError("Recover Device",
						"The device " + rawDevice + " did not respond after a restart."));
		});
	}

	/** Restarts the device and waits for its self test to answer; false if it refuses or never does. */
	boolean recover(String rawDevice)
	{
		QISIOServer server = QISManager.isInstanceCreated() ? QISManager.getInstance().getQISIOServer() : null;
		if (server == null)
			return false;
		CmdStruct restart = new CmdStruct(rawDevice + " *rst");
		server.executeCommand(restart);
		// a device that restarts at once may not answer; only a refusal stops the recovery
		if (new DeviceResponseObject(restart).isFAIL)
		{
			LOGGER.error("Device {} refused the restart: {}", rawDevice, restart.response);
			return false;
		}
		long end = System.currentTimeMillis() + WAIT_MS;
		while (System.currentTimeMillis() < end)
		{
			CmdStruct test = new CmdStruct(rawDevice + " *tst?");
			server.executeCommand(test);
			if (CmdStructUtilities.isTwoLineResponseSuccess(test))
				return true;
			try
			{
				Thread.sleep(POLL_MS);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
				return false;
			}
		}
		LOGGER.error("Device {} did not answer after a restart", rawDevice);
		return false;
	}
}
