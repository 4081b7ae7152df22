package application;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Starts a new QPS (same Java, same JVM options plus vmArgs, same program) that opens a recording
 * (-open) or connects to a device (-connect), then shuts this one down.
 */
public class RestartQPS {

    private static final Logger LOGGER = LogManager.getLogger();

    private final qpsMainController mainController;
    private final List<String> vmArgs;
    private final List<String> programArgs = new ArrayList<>();

    /** Restart connected to the device. */
    public RestartQPS(qpsMainController mainController, String deviceString, List<String> vmArgs) {
        this.mainController = mainController;
        this.vmArgs = vmArgs;
        programArgs.add("-connect");
        programArgs.add(deviceString);
    }

    /** Restart with the recording of the .qps file open. */
    public RestartQPS(qpsMainController mainController, File qpsFile, List<String> vmArgs) {
        this.mainController = mainController;
        this.vmArgs = vmArgs;
        programArgs.add("-open");
        programArgs.add(qpsFile.getAbsolutePath());
    }

    /** The command line of the new QPS. */
    List<String> command() {
        List<String> command = new ArrayList<>();
        command.add(ProcessHandle.current().info().command()
                .orElse(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java"));
        command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        command.addAll(vmArgs);
        String mainModule = System.getProperty("jdk.module.main");
        if (mainModule != null) {
            command.add("-p");
            command.add(System.getProperty("jdk.module.path"));
            String mainClass = System.getProperty("jdk.module.main.class");
            command.add("-m");
            command.add(mainClass != null ? mainModule + "/" + mainClass : mainModule);
        } else {
            command.add("-cp");
            command.add(System.getProperty("java.class.path"));
            command.add(qpsMain.class.getName());
        }
        command.addAll(programArgs);
        return command;
    }

    public void restart() {
        List<String> command = command();
        LOGGER.info("Restarting QPS: {}", command);
        try {
            new ProcessBuilder(command).inheritIO().start();
        } catch (Exception e) {
            LOGGER.error("Cannot restart QPS", e);
            return;
        }
        if (mainController != null) {
            mainController.shutdown();
        } else {
            System.exit(0);
        }
    }
}
