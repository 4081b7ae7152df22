/*
 * Finds or launches the QIS server and builds the one QISIOServer connection the rest of the app
 * uses. createInstance makes the single manager, and its constructor at once starts a background
 * task. That task picks a QIS (explicit host/ports, an existing one on the configured port, or a
 * newly started QISProcess), waits for it, connects a QISSocketConnection, tells QIS about this
 * QPS process and checks its version. Callers reach the resulting server through the ready future,
 * a blocking getter, or a non-blocking getter that gives null until the task has succeeded. The
 * qisProcess field is set only when this class started QIS, and stop uses it to decide whether to
 * shut that process down.
 */
package qis;

import appBase.AppVersion;

import application.QISProcess;
import application.QPSProcess;
import application.userMessages.UserMessageDialog;

import com.elsano.qc.jfxutils.JavaFXUtilities;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import properties.AppConfigManager;
import properties.AppState;
import properties.ConfigManager;

import utils.PortChecker;

public class QISManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(QISManager.class);

    /**
     * Set once by createInstance and never reset, so only one manager can be made that way per
     * process.
     */
    private static QISManager INSTANCE;

    /**
     * Completes with the connected server, or exceptionally when startup times out or the
     * connection fails; a System.exit inside the task ends the whole process instead.
     */
    private final CompletableFuture<QISIOServer> serverReadyFuture;
    /**
     * Non-null only when this manager launched QIS itself; it selects the "yes"/"no" flag sent in
     * $addQPSInstance and whether stop touches the process.
     */
    private QISProcess qisProcess = null;

    /**
     * Throws on a second call, so the forceNewProcessIfNoOverrides choice of the first caller is
     * the one that sticks.
     */
    public static synchronized QISManager createInstance(boolean forceNewProcessIfNoOverrides) {
        if (INSTANCE != null) {
            throw new IllegalStateException("QISManager instance already created");
        }
        INSTANCE = new QISManager(forceNewProcessIfNoOverrides);
        return INSTANCE;
    }

    public QISManager(boolean forceNewProcessIfNoOverrides) {
        // supplyAsync with no executor runs the whole startup on the common ForkJoinPool, so the
        // constructor returns at once while the blocking port probes, process start and connection
        // happen off the caller's thread.
        serverReadyFuture = CompletableFuture.supplyAsync(() -> {

            // Try first to connect to explicitly specified QIS
            // Then either start a new instance or use an existing one on the configured port

            AppConfigManager appProperties = ConfigManager.getInstance().getAppConfigManager();
            String qisHost = appProperties.getQisHost();
            int qisPort = appProperties.getQisPort();
            int qisRestPort = appProperties.getQisRestPort();

            // Already completed so that when an existing QIS is reused the timed get below returns
            // at once; only the two start branches replace it with the process's ready future.
            CompletableFuture<Void> waitForQisStartup = CompletableFuture.completedFuture(null);
            boolean showAlreadyRunningMessage = false;

            // Whether the user specified the ports; selects the log message used when a port is unavailable
            boolean startQisAtSpecifiedPorts = appProperties.isQisPortOverridden() || appProperties.isQisRestPortOverridden();

            // first check if user has specified explicit QIS host/ports
            if (appProperties.isQisHostOverridden() || appProperties.isQisPortOverridden() || appProperties.isQisRestPortOverridden()) {
                // Connect to the explicitly specified external QIS
                LOGGER.info("Connecting to explicitly specified QIS host/ports: {}:{}/{}", qisHost, qisPort, qisRestPort);

                qisHost = appProperties.getQisHost();
                // Both the command port and the REST port must answer within 2000 ms; because of
                // &&, the REST port is probed only if the command port answers.
                boolean qisFound = PortChecker.isServicePresent(qisHost, qisPort, 2000) &&
                        PortChecker.isServicePresent(qisHost, qisRestPort, 2000);
                if (!qisFound) {
                    LOGGER.error("Could not connect to specified QIS host {}:{}", qisHost, qisPort);
                    System.err.println("Could not connect to specified QIS host " + qisHost + ":" + qisPort);
                    // Only an overridden host makes a failed probe fatal; with only port overrides
                    // the code falls through and may start a local QIS instead.
                    if (appProperties.isQisHostOverridden()) {
                        System.exit(1);
                    }
                } else {
                    LOGGER.info("Found existing QIS instance on {}:{}", qisHost, qisPort);
                    showAlreadyRunningMessage = true;
                }
            }

            // This flag is checked only when no explicitly specified QIS answered above.
            if (showAlreadyRunningMessage) {
                LOGGER.info("Using explicitly specified QIS on {}:{}", qisHost, qisPort);
            } else if (forceNewProcessIfNoOverrides) {
                // Start new local QIS on the first free ports
                LOGGER.info("Forcing start of new QIS process");

                // try the default port and increment until we find an available port if the default is not available
                while (!PortChecker.isServerSocketAvailable(qisPort)) {
                    // Scans upward from each configured port until a server socket can be bound,
                    // e.g. if port P is taken and P+1 is free, QIS starts on P+1; the two scans
                    // are independent, and the new command port is the one connected to below.
                    qisPort++;
                }
                while (!PortChecker.isServerSocketAvailable(qisRestPort)) {
                    qisRestPort++;
                }
                LOGGER.info("Starting QIS on ports {} and {}", qisPort, qisRestPort);
                qisProcess = new QISProcess(qisPort, qisRestPort, true);
                qisProcess.run();
                waitForQisStartup = qisProcess.getReadyFuture();
            } else {
                // the requested port may already be occupied - check for existing QIS instance there
                boolean qisFound = PortChecker.isServicePresent(qisHost, qisPort, 2000);
                // Unlike the explicit case, only the command port is probed here; if something
                // answers, it is reused without starting a process.
                if (!qisFound) {
                    // try and start on the requested port
                    String portLogMsg = startQisAtSpecifiedPorts ? "Specified QIS port {} is not available to start QIS on"
                            : "Default QIS port {} is not available to start QIS on";
                    // Without forcing, ports are not searched: a port that neither serves QIS nor
                    // can be bound ends the application with exit code 1.
                    if (!PortChecker.isServerSocketAvailable(qisPort)) {
                        LOGGER.error(portLogMsg, qisPort);
                        System.err.println("Port " + qisPort + " is not available to start QIS on");
                        System.exit(1);
                    }
                    if (!PortChecker.isServerSocketAvailable(qisRestPort)) {
                        LOGGER.error(portLogMsg, qisRestPort);
                        System.err.println("Port " + qisRestPort + " is not available to start QIS on");
                        System.exit(1);
                    }
                    LOGGER.info("Starting QIS on ports {} and {}", qisPort, qisRestPort);
                    qisProcess = new QISProcess(qisPort, qisRestPort, true);
                    qisProcess.run();
                    waitForQisStartup = qisProcess.getReadyFuture();
                } else {
                    LOGGER.info("Found existing QIS instance on {}:{}", qisHost, qisPort);
                    showAlreadyRunningMessage = true;
                }
            }

            // wait for QIS instance started here to start up to timeout if not already present
            try {
                // A timeout, interruption or failed ready future is rethrown unchecked, which
                // completes serverReadyFuture exceptionally so isServerReady stays false.
                waitForQisStartup.get(10, TimeUnit.SECONDS);
            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                LOGGER.error("QIS took too long to start", e);
                throw new RuntimeException(e);
            }

            // the QIS process has started -- connect to it
            QISSocketConnection qisConnection = new QISSocketConnection(qisHost, qisPort);
            // connect retries the socket and reads the QIS handshake but does not throw, so a
            // false result is turned into an exception here to fail the future.
            boolean connected = qisConnection.connect();
            if (!connected) {
                String errMsg = "Could not connect to QIS on " + qisHost + ":" + qisPort;
                LOGGER.error(errMsg);
                throw new RuntimeException(errMsg);
            }
            LOGGER.info("Connected to QIS on {}:{}", qisHost, qisPort);

            QISIOServer server = new QISIOServer(qisConnection);

            // The command is sent asynchronously and its reply is only logged, so a refusal from
            // QIS does not stop the server from being returned.
            doNotifyQisOfQPSProcess(server);

            doQisVersionCheck(server, showAlreadyRunningMessage);

            LOGGER.info("QISIOServer is ready");
            return server;
        });
    }

    /**
     * Uses whether qisProcess is set to tell QIS if this QPS instance started it ("yes") or
     * attached to an existing one ("no"), along with this process's pid.
     */
    private void doNotifyQisOfQPSProcess(QISIOServer server) {
        QPSProcess qpsProcess = new QPSProcess();
        String command;
        if (qisProcess != null) {
            // we started a new QIS process
            command = "$addQPSInstance " + qpsProcess.pid() + " yes";
        } else {
            // we connected to existing QIS
            command = "$addQPSInstance " + qpsProcess.pid() + " no";
        }

        server.sendCommandAsync(command, deviceResponseObject -> {
            if (!deviceResponseObject.isOK) {
                String logMsg = "Unable to inform the QIS instance of this QPS instance.";
                if (!deviceResponseObject.rawDeviceResponse.isEmpty()) {
                    // Only the first line of the raw reply is added to the warning.
                    logMsg += " Reason: " + deviceResponseObject.rawDeviceResponse.getFirst();
                }
                LOGGER.warn(logMsg);
            }
        }, error -> {
            LOGGER.error("Error sending $addQPSInstance command to QIS: {}", error);
        });
    }

    private void doQisVersionCheck(QISIOServer server, boolean showAlreadyRunningMessage) {
        String actualQisVersion = server.getVersion();
        // guard against the possibility we got something weird back (from a random thing on that port?)
        if (!AppVersion.QIS_VERSION_NUMBER_PATTERN.matcher(actualQisVersion).matches()) {
            // A reply that does not look like a version number returns here, skipping both marking
            // the CONNECTED_TO_QIS phase complete and every dialog.
            return;
        }
        // chop leading 'v'
        if (actualQisVersion.startsWith("v")) {
            // For example a reply "v1.2" becomes "1.2" before the case-insensitive comparison with
            // the expected version.
            actualQisVersion = actualQisVersion.substring(1);
        }
        String expectedQisVersion = AppVersion.getExpectedQisVersion();
        AppState.getInstance().setToComplete(AppState.AppPhase.CONNECTED_TO_QIS);
        LOGGER.info("Connected to QIS v:" + actualQisVersion);

        // Three outcomes: a mismatch with a reused QIS, a mismatch otherwise, or a matching reused
        // QIS; a matching QIS that this manager started shows nothing. Dialogs go through
        // runOnFxThread because this code runs on the background startup thread.
        if (!expectedQisVersion.equalsIgnoreCase(actualQisVersion) && showAlreadyRunningMessage) {
            String content = "This version of QPS requires QIS " + expectedQisVersion + ". QIS " + actualQisVersion + " was already running and may not be compatible. We recommend you close this and relaunch QPS.";
            JavaFXUtilities.runOnFxThread(() -> UserMessageDialog.showError("QIS Version Error",
                    content,
                    UserMessageDialog.DuplicateBehaviour.REPLACE,
                    UserMessageDialog.DialogShowBehaviour.SHOW_IF_NOT_DUPLICATE,
                    UserMessageDialog.NotificationBehaviour.ACTIVE));
        } else if (!expectedQisVersion.equalsIgnoreCase(actualQisVersion)) {
            String content = "This version of QPS requires QIS " + expectedQisVersion + ". QIS " + actualQisVersion + " was found and may not be compatible. We recommend you close this and relaunch QPS.";
            JavaFXUtilities.runOnFxThread(() -> UserMessageDialog.showError("QIS Version Error",
                    content,
                    UserMessageDialog.DuplicateBehaviour.REPLACE,
                    UserMessageDialog.DialogShowBehaviour.SHOW_IF_NOT_DUPLICATE,
                    UserMessageDialog.NotificationBehaviour.ACTIVE));
        } else if (showAlreadyRunningMessage) {
            String content = "QPS connected to an existing running instance of QIS.\nPlease check that the recording settings are correct before streaming.";
            JavaFXUtilities.runOnFxThread(() -> UserMessageDialog.showInfo("QIS Status",
                    content,
                    UserMessageDialog.DuplicateBehaviour.REPLACE,
                    UserMessageDialog.DialogShowBehaviour.DO_NOT_SHOW,
                    UserMessageDialog.NotificationBehaviour.ACTIVE));
        }
    }

    /**
     * Only a QIS this manager started is stopped; a reused one is left running. When the process
     * is ready and the connection is up, QIS is asked to shut down over that connection, otherwise
     * the process is stopped directly. The QISIOServer is shut down last so shutdownQIS can still
     * use it.
     */
    public void stop() {
        if (qisProcess != null && qisProcess.isRunning()) {
            if (qisProcess.isReady() && isServerReady() && isServerConnected()) {
                // attempt to clean shutdown QIS
                getQISIOServer().shutdownQIS();
            } else {
                qisProcess.stop();
            }
        }
        if (isServerReady()) {
            getQISIOServer().shutdown();
        }
    }

    public QISIOServer getQISIOServerBlocking() {
        // Blocks until startup ends; if it failed, join throws a CompletionException wrapping the
        // cause.
        return serverReadyFuture.join();
    }

    public CompletableFuture<QISIOServer> getQISIOServerReadyFuture() {
        return serverReadyFuture;
    }

    /**
     * Never blocks: join is reached only after isServerReady shows the future completed normally,
     * otherwise null is returned.
     */
    public QISIOServer getQISIOServer() {
        if (isServerReady()) {
            return serverReadyFuture.join();
        }
        return null;
    }

    public boolean isServerReady() {
        // A cancelled future also counts as completed exceptionally, so it reads as not ready.
        return serverReadyFuture.isDone() && !serverReadyFuture.isCompletedExceptionally();
    }

    public boolean isServerConnected() {
        QISIOServer server = getQISIOServer();
        return server != null && server.isConnected();
    }

    /**
     * Throws rather than creating lazily, so createInstance must run first during startup.
     */
    public static synchronized QISManager getInstance() {
        if (INSTANCE == null) {
            throw new IllegalStateException("QISManager instance not yet created");
        }
        return INSTANCE;
    }

    public static synchronized boolean isInstanceCreated() {
        return INSTANCE != null;
    }

}
