package application;

import java.util.concurrent.atomic.AtomicBoolean;

import appBase.AboutDialog;
import appBase.AppVersion;
import externalInterface.TelnetServer;
import application.notification.exceptions.NotificationHandler;
import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;
import javafx.util.Duration;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import properties.ConfigManager;
import qis.QISManager;

/**
 * The program's start: loads the settings, finds or starts QIS, loads the main window bound to
 * qpsMainController and hands over to its initialise(). The shutdown tasks run once, from a shutdown
 * hook when the controller ends the JVM with System.exit (also on JavaFX's stop, a window close).
 */
public class qpsMain extends Application
{
	private static final Logger LOGGER = LogManager.getLogger();
	private static final long SHUTDOWN_WAIT_MS = 10000;

	private qpsMainController controller;
	private final AtomicBoolean shutdownDone = new AtomicBoolean( false );

	public static void main( String[] args )
	{
		CommandLineArgs.getInstance().parse( args );
		launch( args );
	}

	@Override
	public void start( Stage primaryStage ) throws Exception
	{
		Thread.setDefaultUncaughtExceptionHandler( ( thread , exception ) ->
		{
			LOGGER.error( "Uncaught exception in thread " + thread.getName() , exception );
			// The notification needs a showing window to sit on (none before the main window shows)
			if ( Globals.primaryStage == null || !Globals.primaryStage.isShowing() ) return;
			NotificationHandler.getInstance().showUncaughtExceptionNotification( "Unexpected error" ,
					exception.toString() , Duration.seconds( 10 ) , NotificationHandler.ShowType.SHOW_ERROR , thread , exception );
		} );

		ConfigManager.getInstance().initialise();
		ConfigManager.getInstance().load();

		QISManager.createInstance( false );

		// the automation interface; qpsMainController stops it at shutdown
		TelnetServer.start();

		Globals.primaryStage = primaryStage;
		Globals.applicationIcons.add( new Image( AboutDialog.class.getResourceAsStream( "icons/QPS_16x16.png" ) ) );
		primaryStage.getIcons().addAll( Globals.applicationIcons );

		FXMLLoader loader = new FXMLLoader( qpsMain.class.getResource( "qpsMain.fxml" ) );
		Parent root = loader.load();
		controller = loader.getController();
		Globals.qpsMainController = controller;

		Scene scene = new Scene( root );
		scene.getStylesheets().addAll( AboutDialog.class.getResource( "AppStyleSheet.css" ).toExternalForm() ,
				qpsMain.class.getResource( "application.css" ).toExternalForm() ,
				qpsMain.class.getResource( "ChartWindow.css" ).toExternalForm() );
		primaryStage.setScene( scene );
		primaryStage.setTitle( AppVersion.getAppName() + " " + AppVersion.getQualifiedAppVersion() );

		// The controller's own exits end the JVM with System.exit, which skips stop().
		Runtime.getRuntime().addShutdownHook( new Thread( this::runShutdownTasks , "qps-shutdown" ) );

		controller.initialise();
	}

	@Override
	public void stop()
	{
		// A window close ends the program as File > Exit does (views closed, then System.exit):
		// the views' poll threads would otherwise keep the JVM up.
		if ( controller != null ) controller.shutdown();
		runShutdownTasks();
	}

	private void runShutdownTasks()
	{
		if ( controller != null && shutdownDone.compareAndSet( false , true ) )
		{
			// Bounded: at JVM exit QISProcess's own hook may be destroying QIS while its $shutdown
			// waits for a reply that never comes.
			Thread tasks = new Thread( controller::doShutdownTasks , "qps-shutdown-tasks" );
			tasks.setDaemon( true );
			tasks.start();
			try
			{
				tasks.join( SHUTDOWN_WAIT_MS );
			}
			catch ( InterruptedException e )
			{
				Thread.currentThread().interrupt();
			}
		}
	}
}
