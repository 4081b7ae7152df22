package application;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static testsupport.FxTestSupport.onFx;
import static testsupport.FxTestSupport.runFx;

import java.util.function.Supplier;

import javafx.scene.control.MenuItem;

import org.junit.jupiter.api.Test;

import qis.StandInQis;

/** The QIS terminal sends what is typed to QIS (the stand-in) and shows the reply, failures too. */
class QISTerminalTest
{
	@Test
	void sendsTheTypedCommandAndShowsTheReply() throws Exception
	{
		StandInQis.server();
		MenuItem menuItem = new MenuItem();
		QISTerminal terminal = onFx(() -> new QISTerminal(menuItem));

		type(terminal, "$version");
		waitFor(() -> terminal.outputArea.getText().contains("v1.0.0"));
		assertTrue(terminal.outputArea.getText().startsWith("> $version\n"));

		// a refused command shows QIS's own reply, not a generic error
		type(terminal, "NoSuchDevice hello");
		waitFor(() -> terminal.outputArea.getText().contains("FAIL: 0x42"));
		assertTrue(onFx(() -> !menuItem.isDisable()));
		runFx(terminal::shutdown);
	}

	private static void type(QISTerminal terminal, String command) throws Exception
	{
		runFx(() -> {
			terminal.commandField.setText(command);
			terminal.send();
		});
	}

	private static void waitFor(Supplier<Boolean> condition) throws Exception
	{
		long end = System.currentTimeMillis() + 10_000;
		while (!onFx(condition::get))
		{
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(50);
		}
	}
}
