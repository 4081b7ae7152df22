package breaker.view.standalone;

import breaker.controller.SimpleMockBreakerController;
import breaker.model.support.BreakerSupport;

import java.io.File;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import properties.ConfigManager;

/**
 * Demo application that shows the standalone breaker window with a mock controller.
 */
public class BreakerOnlyMainDemo extends Application {


    @Override
    public void start(Stage primaryStage) throws Exception {
        // Configuration is pointed at the unit-test files before it is initialised and loaded;
        // this order must be kept.
        final ConfigManager configManager = ConfigManager.getInstance();
        configManager.initialiseToUnitTestFiles();
        configManager.initialise();
        configManager.load();

        primaryStage.setTitle( "CCS Screen Bypass" );

        // The path is relative to the working directory, so the demo expects to run from the
        // project root. Forward slashes work as separators on Windows as well.
        BreakerSupport breakerSupport = BreakerSupport.fromFile(new File("src/test/resources/breaker/model/support/test_breaker_support_2.xml"));
        SimpleMockBreakerController mockBreakerController = new SimpleMockBreakerController(breakerSupport);
        // Initialised before the window is built, because the BreakerOnlyMain constructor builds
        // every panel from this controller.
        mockBreakerController.initialize();

        // New Connection does nothing here. Close stops FX and the JVM; onCloseRunnable runs on a
        // pool thread, so System.exit ends the process.
        BreakerOnlyMain breakerOnlyMain = new BreakerOnlyMain(mockBreakerController, () -> {}, () -> {Platform.exit(); System.exit(0);});

        Group rootGroup = new Group();
        Scene rootScene = new Scene( rootGroup, 500, 500 );

        Button showMain = new Button("Show");
        showMain.setOnAction( event -> {
            breakerOnlyMain.show();
            // The breaker stage is owned by Globals.primaryStage, not by this stage, so closing
            // this launcher stage leaves the breaker window open.
            primaryStage.close();
        });

        VBox vBox = new VBox(showMain);

        rootGroup.getChildren().add( vBox );

        primaryStage.setScene( rootScene );
        primaryStage.show();
    }

    public static void main(String[] args) {
        launch( args );
    }

}
