package application.notification.exceptions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testsupport.FxTestSupport.onFx;

import java.nio.file.Files;
import java.nio.file.Path;

import javafx.scene.control.TextArea;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testsupport.FxTestSupport;

class ExceptionReportTest
{
    private static final IllegalStateException EXCEPTION = new IllegalStateException("boom in the test");

    @BeforeAll
    static void startFx()
    {
        FxTestSupport.startFx();
    }

    @Test
    void reportDialogShowsTheReport() throws Exception
    {
        String report = onFx(() -> {
            ViewReportDialog2 dialog = new ViewReportDialog2(Thread.currentThread(), EXCEPTION);
            dialog.show();
            String text = dialog.reportText();
            dialog.hide();
            return text;
        });
        assertTrue(report.startsWith("Elsano Power Studio v"), report);
        assertTrue(report.contains("java.lang.IllegalStateException: boom in the test"), report);
        assertTrue(report.contains("Thread: JavaFX Application Thread"), report);
    }

    @Test
    void reportIsSavedToTheFileAndViewedWhole(@TempDir Path dir) throws Exception
    {
        Path file = dir.resolve("reports").resolve("report.txt");
        UncaughtExceptionDialog dialog = new UncaughtExceptionDialog(Thread.currentThread(), EXCEPTION);
        onFx(() -> {
            dialog.show();
            dialog.controller.fileTextField.setText(file.toString());
            dialog.controller.saveButton.fire();
            return null;
        });
        String saved = Files.readString(file);
        assertTrue(saved.contains("java.lang.IllegalStateException: boom in the test"), saved);
        assertFalse(dialog.controller.viewButton.isDisabled());

        // the report viewer reads the file named in the dialog, first line included
        ViewReportDialog viewer = new ViewReportDialog(dialog);
        String viewed = onFx(() -> {
            viewer.show();
            Stage stage = (Stage) Window.getWindows().stream()
                    .filter(window -> "View Exception Report".equals(((Stage) window).getTitle())).findFirst().orElseThrow();
            return ((TextArea) stage.getScene().lookup(".text-area")).getText();
        });
        assertEquals(saved.endsWith("\n") ? saved : saved + "\n", viewed);
    }

    @Test
    void emptyPathIsRefused() throws Exception
    {
        UncaughtExceptionDialog dialog = new UncaughtExceptionDialog(Thread.currentThread(), EXCEPTION);
        onFx(() -> {
            dialog.show();
            dialog.controller.fileTextField.setText("   ");
            dialog.controller.saveButton.fire();
            return null;
        });
        assertEquals("Enter the file to save the report to.", dialog.controller.statusLabel.getText());
        assertTrue(dialog.controller.viewButton.isDisabled());
    }
}
