package application;

import annotations.Annotation;

import breaker.model.support.BreakerSupport;

import java.util.ArrayList;
import java.util.Collection;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.image.Image;
import javafx.stage.Stage;

/**
 * Application wide state shared by the main window, the chart window and the dialogs.
 * The start code sets the stage, the main controller and the icons; the chart window registers
 * itself and the objects behind the save / export / timeline menu items.
 */
public class Globals
{
    private Globals()
    {
    }

    /** What the File > Save menu items act on (set by the open view). */
    public interface SaveInterface
    {
        /** Saves all data of the open view; returns the saved recording's path (null if not saved). */
        String saveAllData();

        void saveAndOpen();

        /** True while there is nothing that can be saved (bound to the menus' disable state). */
        ObservableValue<Boolean> canSave();
    }

    /** What File > Export > CSV (whole trace) acts on. */
    public interface ExportToCSVInterface
    {
        void exportAllToCSV();
    }

    /** What the timeline range items of the Export menu act on. */
    public interface TimelineMenuInterface
    {
        void saveTimelineRangeAction();

        void exportTimelineRangeAction();
    }

    /** The stream state the main menus follow. */
    public interface StreamingInterface
    {
        ReadOnlyBooleanProperty getIsChartDataAvailableProperty();

        ReadOnlyBooleanProperty getIsStreamRunningProperty();
    }

    public static Stage primaryStage;

    public static qpsMainController qpsMainController;

    public static ChartWindowController chartWindowClass;

    public static SaveInterface saveClass;

    public static ExportToCSVInterface exportToCSVClass;

    public static TimelineMenuInterface timelineMenuClass;

    public static StreamingInterface streamingInterfaceClass;

    public static final StreamControlProperties STREAM_CONTROL_PROPERTIES = new StreamControlProperties();

    public static final Collection<Image> applicationIcons = new ArrayList<>();

    /** Set to a recording's directory or .qps path to open it; the main controller listens. */
    public static final StringProperty selectedArchive = new SimpleStringProperty("");

    /** True when the connection screen is not to be shown at start. */
    public static boolean hideCCS = false;

    public static boolean exitRequested = false;

    public static String windowTitleBase;

    public static QPSStateChange qpsStateChange = QPSStateChange.INITIAL;

    /** The breaker support of a standalone breaker chosen on the connection screen, else null. */
    public static BreakerSupport standaloneBreakerSupport;

    /** Follows the disable state of the CSV export menu item. */
    public static final BooleanProperty csvExportDisabledProperty = new SimpleBooleanProperty(true);

    /** Annotations raised outside the chart window (e.g. by a breaker) for the open view to show. */
    public static final ObservableList<Annotation> annotations = FXCollections.observableArrayList();

    public static MenuItem mnuStatsGridWin;

    public static Menu mnuDisplayChart;

    public static Menu mnuDisplayTimeline;
}
