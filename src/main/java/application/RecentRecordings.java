package application;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import utils.CommonFiles;

import valdeTor.ValdeTor;

/**
 * File, Recent Recordings: the last recordings opened or saved (their .qps paths, newest first,
 * kept in recent-recordings.txt in the configuration folder). Choosing one opens it (the stage
 * is the owner of the opening's messages, which ValdeTor places on the main stage).
 */
public class RecentRecordings {

    private static final Logger LOGGER = LogManager.getLogger();
    static final int MAX_RECORDINGS = 10;
    static final String FILE_NAME = "recent-recordings.txt";

    private final Menu menu;
    private final boolean mainApplication;
    private final File file;
    private final List<String> recordings = new ArrayList<>();

    public RecentRecordings(Menu menu, boolean mainApplication, Stage stage) {
        this(menu, mainApplication, stage, new File(CommonFiles.getConfigurationDirectory(), FILE_NAME));
    }

    RecentRecordings(Menu menu, boolean mainApplication, Stage stage, File file) {
        this.menu = menu;
        this.mainApplication = mainApplication;
        this.file = file;
        load();
        updateMenu();
        // a recording saved in the background is listed once its copy is there, when the File menu
        // next opens (a disabled or empty submenu never shows)
        menu.getParentMenu().addEventHandler(Menu.ON_SHOWING, event -> updateMenu());
    }

    private void load() {
        if (!file.exists()) {
            return;
        }
        try {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                if (!line.isBlank() && recordings.size() < MAX_RECORDINGS) {
                    recordings.add(line.trim());
                }
            }
        } catch (IOException e) {
            LOGGER.warn("Cannot read {}", file, e);
        }
    }

    private void save() {
        try {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), recordings, StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOGGER.warn("Cannot write {}", file, e);
        }
    }

    /** Puts the recording (its .qps path) at the top of the list. */
    public void add(String qpsFilePath) {
        if (qpsFilePath == null || qpsFilePath.isBlank()) {
            return;
        }
        String path = new File(qpsFilePath).getAbsolutePath();
        recordings.remove(path);
        recordings.addFirst(path);
        while (recordings.size() > MAX_RECORDINGS) {
            recordings.removeLast();
        }
        save();
    }

    List<String> getRecordings() {
        return recordings;
    }

    /** Rebuilds the menu: one item per recording that still exists. */
    public void updateMenu() {
        menu.getItems().clear();
        for (String path : recordings) {
            if (!new File(path).exists()) {
                continue;
            }
            MenuItem item = new MenuItem(path);
            item.setMnemonicParsing(false);
            // opening sets Globals.selectedArchive, whose listener shows the recording
            item.setOnAction(event -> ValdeTor.selectValdeTor(path, mainApplication));
            menu.getItems().add(item);
        }
        // locked while recording, as File > Open is: opening another recording ends the stream and
        // drops its recording
        menu.setDisable(menu.getItems().isEmpty() || Globals.streamingInterfaceClass != null
                && Globals.streamingInterfaceClass.getIsStreamRunningProperty().get());
    }
}
