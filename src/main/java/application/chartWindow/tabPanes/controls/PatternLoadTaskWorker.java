/*
 * A background task that loads the rows of each channel's pattern table into the device one
 * channel at a time, clearing each channel before adding its points and reporting progress against
 * the total point count. The constructor copies the table rows and dumps the device's current
 * patterns before the task runs. If the task is cancelled inside the add loop, every channel is
 * cleared and the dumped points are re-added. After a successful run, collected errors are shown
 * once the tables are re-read from the device. The progress dialog must be set before the task
 * runs, because call() uses it for each channel.
 */
package application.chartWindow.tabPanes.controls;

import application.chartWindow.tabPanes.PatternEntry;
import application.chartWindow.tabPanes.PatternFileIOProgressDialog;
import application.chartWindow.tabPanes.PatternsTabPane;

import com.elsano.qc.jfxutils.JavaFXUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.concurrent.Task;

import org.controlsfx.dialog.ProgressDialog;

public final class PatternLoadTaskWorker extends Task<Void> {

    protected PatternsTabPane patternsTabPane;
    protected Map<String, PatternTableControl> patternTables;

    protected PatternFileIOProgressDialog progressDialog;

    protected int totalNumPatternEntries;
    protected Map<String, String[]> currentPatterns;

    /**
     * Insertion order keeps channels in the order the table map gave them, and each list is a
     * copy, so later table edits do not change what gets loaded.
     */
    private final Map<String, List<PatternEntry>> entriesToLoad = new LinkedHashMap<>();

    /**
     * Synchronized because errors are added on the worker thread and read in reportErrors, which
     * runs from the success handler on the FX thread.
     */
    private final List<String> errors = Collections.synchronizedList(new ArrayList<>());


    /**
     * Create a task that loads the table patterns into the device.
     * 
     * @param patternsTabPane
     *        the pane that talks to the device
     * @param patternTables
     *        the pattern tables, keyed by channel ID
     */
    public PatternLoadTaskWorker(PatternsTabPane patternsTabPane, Map<String, PatternTableControl> patternTables) {
        this.patternsTabPane = patternsTabPane;
        this.patternTables = patternTables;

        // Both handlers run on the FX thread once the task reaches that state.
        this.setOnCancelled(event -> patternLoadTaskWorkerCancel());
        this.setOnSucceeded(event -> reportErrors());

        totalNumPatternEntries = 0;
        for (Map.Entry<String, PatternTableControl> entry : patternTables.entrySet()) {
            List<PatternEntry> channelEntries = new ArrayList<>(entry.getValue().getTable().getItems());
            entriesToLoad.put(entry.getKey(), channelEntries);

            totalNumPatternEntries += channelEntries.size();
        }

        // keep the device's current patterns so a cancelled load can restore them
        this.currentPatterns = new HashMap<>();
        for (String channelID : patternTables.keySet()) {
            // Each dump is the device's raw reply lines for that channel, which cancelLoad parses
            // to restore the old points.
            currentPatterns.put(channelID, patternsTabPane.cmdPatternDump(channelID));
        }
    }


    public int getTotalNumPatternEntries() {
        return totalNumPatternEntries;
    }


    public void setProgressDialog(PatternFileIOProgressDialog progressDialog) {
        this.progressDialog = progressDialog;
    }

    @Override
    protected Void call() throws Exception {
        int progressCounter = 0;
        for (Map.Entry<String, List<PatternEntry>> entry : entriesToLoad.entrySet()) {
            String channelID = entry.getKey();
            List<PatternEntry> channelEntries = entry.getValue();

            // Dialog text is changed on the FX thread, because this loop runs on the worker
            // thread.
            JavaFXUtilities.runOnFxThread(new Runnable() {
                @Override
                public void run() {
                    ProgressDialog dialog = progressDialog.getDialog();
                    dialog.setContentText("Loading " + channelID + " patterns ...");
                }
            });

            // A non-null reply is the device's error text. The channel's points are then counted
            // as done so progress still reaches the total. For example, with channels of 3 and 5
            // points, a failed first clear moves progress straight to 3 of 8.
            String clearError = patternsTabPane.patternClear(channelID);
            if (clearError != null) {
                errors.add(channelID.toUpperCase() + ": unable to clear the existing pattern - " + clearError);
                progressCounter += channelEntries.size();
                updateProgress(progressCounter, totalNumPatternEntries);
                continue;
            }

            for (int i = 0; i < channelEntries.size(); i++) {
                PatternEntry pe = channelEntries.get(i);

                String addError = patternsTabPane.patternAdd(channelID, pe.asCmdString());
                if (addError != null)
                    errors.add(channelID.toUpperCase() + " point " + (i + 1) + " (" + pe.asCmdString() + ") - "
                            + addError);

                progressCounter++;
                updateProgress(progressCounter, totalNumPatternEntries);

                // Cancellation is only checked after each point, so a channel whose clear fails or
                // that has no points is passed without a check.
                if (isCancelled()) {
                    cancelLoad();
                    return null;
                }
            }
        }

        return null;
    }


    private void reportErrors() {
        // Nothing is shown or re-queried when every point was accepted.
        if (errors.isEmpty())
            return;

        patternsTabPane.getPatternTables().queryDevice();
        patternsTabPane.getPatternDisplay().updateDisplay();

        // With 11 errors, the first 8 are listed followed by "... and 3 more".
        int maxShown = 8;
        StringBuilder message = new StringBuilder(
                "The device did not accept the following. The tables show what the device now holds.\n");
        for (int i = 0; i < Math.min(maxShown, errors.size()); i++)
            message.append("\n").append(errors.get(i));

        if (errors.size() > maxShown)
            message.append("\n... and ").append(errors.size() - maxShown).append(" more");

        patternsTabPane.showPatternError("Some of the pattern was not loaded", message.toString());
    }


    private void cancelLoad() {
        // Every channel is cleared, including channels the loop had not yet reached.
        for (String channelID : this.patternTables.keySet()) {
            patternsTabPane.patternClear(channelID);
        }

        for (Map.Entry<String, String[]> entry : currentPatterns.entrySet()) {
            String channelID = entry.getKey();
            String[] channelPatterns = entry.getValue();
            // A dump of two lines or fewer holds no pattern points, since its first and last lines
            // are skipped.
            if (channelPatterns == null || channelPatterns.length <= 2)
                continue;

            // the first and last dump lines are not pattern points
            for (int i = 1; i < channelPatterns.length - 1; i++) {
                if (channelPatterns[i].isEmpty() || channelPatterns[i].equals(">") || channelPatterns[i].equals("NO POINTS"))
                    continue;

                // A line that fails to parse is skipped so the remaining points are still
                // restored.
                try {
                    PatternEntry pe = new PatternEntry(channelPatterns[i]);

                    patternsTabPane.patternAdd(channelID, pe.asCmdString());
                } catch (RuntimeException ex) {
                }
            }
        }

        // cancelLoad runs on the worker thread, so the table and display refresh is posted to the
        // FX thread.
        Platform.runLater(() -> {
            patternsTabPane.getPatternTables().queryDevice();
            patternsTabPane.getPatternDisplay().updateDisplay();
        });
    }


    private void patternLoadTaskWorkerCancel() {
        // do nothing
    }
}
