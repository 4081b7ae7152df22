package CommonConnectionScreen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testsupport.FxTestSupport.await;
import static testsupport.FxTestSupport.onFx;
import static testsupport.FxTestSupport.runFx;

import IOCommand.CmdStruct;

import application.CommandLineArgs;
import application.ConnectionVerification;
import application.Globals;
import application.SourceInfoBlock;
import application.qpsMainController;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

import qis.QISIOServer;
import qis.StandInQis;

class CommonConnectionScreen_2Test
{
	@Test
	void listedDeviceChosenOnTheScreenIsHandedBack() throws Exception
	{
		StandInQis.server();
		CommonConnectionScreenData data = new CommonConnectionScreenData();
		CommonConnectionScreen_2 screen = new CommonConnectionScreen_2(null, data);
		CompletableFuture<ConnectionVerification> result = new CompletableFuture<>();
		Platform.runLater(() -> result.complete(screen.showModal()));

		// once QIS's list reaches the screen, the user picks the device
		long end = System.currentTimeMillis() + 10_000;
		while (System.currentTimeMillis() < end)
		{
			boolean picked = onFx(() -> {
				boolean listed = screen.isShowing() && !data.getDevices().isEmpty();
				if (listed)
					screen.chooseDevice(data.getDevices().getFirst());
				return listed;
			});
			if (picked)
				break;
			Thread.sleep(100);
		}

		assertTrue(result.get(10, TimeUnit.SECONDS).isValid());
		assertEquals(StandInQis.DEVICE, Globals.STREAM_CONTROL_PROPERTIES.getRawDeviceString());
		assertEquals("QTL1999-02-001", Globals.STREAM_CONTROL_PROPERTIES.getUserDeviceString());
		assertEquals(CommonConnectionScreenData.ConnectionType.DEVICE, data.getConnectionType());
	}

	@Test
	void selfVoltageBreakerChosenOpensTheStandaloneBreakerWindowThatDrivesIt() throws Exception
	{
		QISIOServer server = StandInQis.server();
		String breaker = "TCP::QTL2998-01-001";
		CommonConnectionScreen_2 screen = new CommonConnectionScreen_2(null, new CommonConnectionScreenData());
		screen.chooseDevice(new CommonConnectionScreenData.DeviceListEntry(breaker, "QTL2998-01-001", ""));

		// the main controller opens the choice as checkCCSData hands it on, here after a device view:
		// only the breaker window stays
		AtomicBoolean shutDown = new AtomicBoolean();
		qpsMainController main = new qpsMainController()
		{
			@Override
			public void shutdown() { shutDown.set(true); }
		};
		Globals.primaryStage = mainWindow();
		runFx(Globals.primaryStage::show);
		runFx(() -> main.sourceSelected(new SourceInfoBlock(server, null, "QTL2998-01-001", breaker, Globals.standaloneBreakerSupport)));
		try
		{
			assertFalse(onFx(Globals.primaryStage::isShowing));
			Button pull = pullButton();
			runFx(pull::fire);
			await(() -> {
				CmdStruct state = new CmdStruct(breaker + " hotswap:state?");
				server.executeCommand(state);
				return "PULLED".equals(state.response.getFirst());
			});

			// the connection screen from its File > New Connection closed with nothing chosen only cancels
			CommonConnectionScreenData.getInstance().exitRequested = true;
			runFx(main::checkCCSData);
			assertFalse(shutDown.get());
		}
		finally
		{
			runFx(main::closeWindows);
		}

		// any other device is no breaker-only device
		screen.chooseDevice(new CommonConnectionScreenData.DeviceListEntry(StandInQis.DEVICE, "QTL1999-02-001", ""));
		assertNull(Globals.standaloneBreakerSupport);
	}

	@Test
	void deviceGivenWithConnectAtTheStartOpensAsTheScreensChoiceDoes() throws Exception
	{
		StandInQis.server();
		qpsMainController main = new qpsMainController();
		Globals.primaryStage = mainWindow();
		Globals.STREAM_CONTROL_PROPERTIES.setRawDeviceString(null);

		// a string without its TCP:: is told of and leaves File > New Connection the screen
		CommandLineArgs.getInstance().parse(new String[] {"-connect", "QTL2998-01-001"});
		runFx(main::showCCS);
		assertFalse(CommandLineArgs.getInstance().contains_connect());

		// a breaker-only device gets the standalone breaker window, as when chosen on the screen
		// (QIS is ready, so the window opens in the check showCCS queues, before the next FX job)
		CommandLineArgs.getInstance().parse(new String[] {"-connect", "TCP::QTL2998-01-001"});
		runFx(main::showCCS);
		try
		{
			assertEquals("Pull", pullButton().getText());
		}
		finally
		{
			runFx(main::closeWindows);
		}
	}

	private static Stage mainWindow() throws Exception
	{
		return onFx(() -> {
			Stage stage = new Stage();
			stage.setScene(new Scene(new Pane()));
			return stage;
		});
	}

	/** The Pull button of a showing window: the standalone breaker window's. */
	private static Button pullButton() throws Exception
	{
		return onFx(() -> (Button) Window.getWindows().stream().filter(Window::isShowing)
				.flatMap(window -> window.getScene().getRoot().lookupAll(".button").stream())
				.filter(node -> "Pull".equals(((Button) node).getText())).findFirst().orElseThrow());
	}

	@Test
	void chosenDeviceIsCheckedByItsSelfTest() throws Exception
	{
		QISIOServer server = StandInQis.server();
		CommonConnectionScreen_2 screen = new CommonConnectionScreen_2(null, new CommonConnectionScreenData());

		assertTrue(screen.verify(server, StandInQis.DEVICE).isValid());

		// a device that refuses: asked about once, then not again
		ConnectionVerification first = screen.verify(server, "TCP::QTL0000-00-000");
		assertEquals(ConnectionVerification.Verification.FAIL, first.getVerification());
		assertTrue(first.getErrorMessage().contains("Invalid or No Longer Valid"));
		assertEquals(ConnectionVerification.Verification.PAST_FAIL,
				screen.verify(server, "TCP::QTL0000-00-000").getVerification());
	}
}
