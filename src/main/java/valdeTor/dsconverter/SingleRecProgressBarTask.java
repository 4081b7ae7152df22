package valdeTor.dsconverter;

import javafx.scene.Scene;
import javafx.scene.control.ProgressBar;
import javafx.stage.Window;

/**
 * The progress of converting or saving one recording, shown as the files done on a progress bar.
 */
public class SingleRecProgressBarTask extends ProgressBarTask
{
	private final ProgressBar progressBar;

	public SingleRecProgressBarTask (ProgressBar progressBar)
	{
		this.progressBar = progressBar;
	}

	@Override
	protected void showProgress ()
	{
		progressBar.setProgress (fileProgress ());
	}

	/**
	 * While the bar's window is showing.
	 */
	@Override
	protected boolean isDisplayed ()
	{
		Scene scene = progressBar.getScene ();
		Window window = scene == null ? null : scene.getWindow ();
		return window != null && window.isShowing ();
	}
}
