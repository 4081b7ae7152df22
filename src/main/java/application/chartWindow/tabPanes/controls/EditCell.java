/*
 * Shows a cell's value as plain text and swaps in a TextField while editing. Edits commit on
 * Enter, or when focus leaves the field with text that differs from the last committed text. If
 * validateOnCommit is set and isFullyValid fails, the commit is refused and the alert timer
 * flashes the field. The flash alternates red and white for about 400 ms, then leaves the field
 * red only when persistence was requested. testVetoTextChange and isFullyValid do nothing here and
 * accept everything, so subclasses override them to add checks.
 */
package application.chartWindow.tabPanes.controls;

import javafx.animation.AnimationTimer;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.Event;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.util.StringConverter;

/**
 * A table cell edited through a TextField, with optional validation that
 * flashes the field red when the text is not valid.
 */
public class EditCell<S, T> extends TableCell<S, T> {

    /**
     * Set as the cell's graphic; it is only visible while the content display is GRAPHIC_ONLY,
     * which startEdit switches on.
     */
    private final TextField textField = new TextField();
    private final StringConverter<T> converter;
    private EditCell<S, T>.TimerMethod alertTimer = new TimerMethod();
    protected boolean validateOnCommit = false;
    /**
     * Reset to null by each startEdit, so the focus-loss check below compares against null until a
     * commit succeeds.
     */
    private String lastCommittedText;
    /**
     * True only while the focus-loss commit runs, so a validation failure there leaves the field
     * red after the flash.
     */
    private boolean persistHighlight;

    public EditCell(StringConverter<T> converter) {

        this.converter = converter;

        // Keeps the non-editing text in step with the item; a null item shows no text.
        itemProperty().addListener((obx, oldItem, newItem) -> {
            if (newItem == null) {
                setText(null);
            } else {
                setText(converter.toString(newItem));
            }
        });
        setGraphic(getTextField());
        setContentDisplay(ContentDisplay.TEXT_ONLY);
        getTextField().setOnAction(evt -> commitEdit(this.converter.fromString(getTextField().getText())));

        getTextField().focusedProperty().addListener((obs, wasFocused, isNowFocused) -> {

            // On regaining focus, an invalid value flashes again without persisting; a valid value
            // clears persistence so the next flash ends white.
            if (isNowFocused) { // user clicked on the field for some reason

                if (validateOnCommit) {
                    if (!isFullyValid()) {
                        notifyBadCharacter(false);
                    } else {
                        alertTimer.setPersistHighlight(false);
                    }
                }

            } else { // focus lost
                // user is clicking somewhere else

                // test if we might need to validate the text
                if (!getTextField().getText().equals(lastCommittedText)) {
                    // Leaving the field with changed text commits it, so edits are not lost when
                    // the user clicks elsewhere.
                    persistHighlight = true;
                    commitEdit(converter.fromString(getTextField().getText()));
                    persistHighlight = false;
                }
            }
        });
        getTextField().textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                testVetoTextChange(oldValue, newValue);
            }
        });
        // An event filter runs before the TextField handles the key, so consuming the event here
        // stops its default handling.
        getTextField().addEventFilter(KeyEvent.KEY_PRESSED, event -> {

            KeyCode code = event.getCode();
            if (code == KeyCode.ESCAPE) {
                // Escape puts the item's text back in the field before cancelling, discarding the
                // typed text.
                getTextField().setText(converter.toString(getItem()));
                cancelEdit();
                event.consume();
            } else if (code == KeyCode.TAB) {
                // Tab is consumed while the text is invalid, so focus cannot move on to the next
                // control.
                if (validateOnCommit) {
                    if (!isFullyValid()) {
                        notifyBadCharacter(false);
                        event.consume();
                        return;
                    }
                }
            }
        });
    }

    /**
     * Called whenever the text of the field changes.
     *
     * @param oldValue old value
     * @param newValue new value
     */
    public void testVetoTextChange(String oldValue, String newValue) {
    }

    public boolean isFullyValid() {
        return true;
    }

    public static <S> EditCell<S, String> createStringEditCell() {
        return new EditCell<S, String>(IDENTITY_CONVERTER);
    }

    @Override
    public void startEdit() {
        super.startEdit();
        lastCommittedText = null;
        getTextField().setText(converter.toString(this.getItem()));
        setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        getTextField().requestFocus();
        alertTimer.setPersistHighlight(false);
        highlightOff();
    }

    @Override
    public void cancelEdit() {
        super.cancelEdit();
        setContentDisplay(ContentDisplay.TEXT_ONLY);
    }

    @Override
    public void commitEdit(T item) {
        // An invalid value flashes and returns early, leaving lastCommittedText and the item
        // unchanged and the cell still editing.
        if (validateOnCommit) {
            if (!isFullyValid()) {
                notifyBadCharacter(persistHighlight);
                return;
            }
        }
        lastCommittedText = converter.toString(item);

        // If the cell is no longer editing and the value changed, a CellEditEvent is built and
        // fired on the column directly, so the column's commit handler still receives the new
        // value.
        if (!isEditing() && !item.equals(getItem())) {
            TableView<S> table = getTableView();
            if (table != null) {
                TableColumn<S, T> column = getTableColumn();
                TableColumn.CellEditEvent<S, T> event = new TableColumn.CellEditEvent<>(table,
                        new TablePosition<S, T>(table, getIndex(), column),
                        TableColumn.editCommitEvent(), item);
                Event.fireEvent(column, event);
            }
        }
        super.commitEdit(item);

        setContentDisplay(ContentDisplay.TEXT_ONLY);
    }

    public void setinvalidateChangeListener(ChangeListener<String> changeListener) {
        getTextField().textProperty().addListener(changeListener);
    }

    public void setTextFieldText(String value) {
        getTextField().setText(value);
    }

    private class TimerMethod extends AnimationTimer {
        private long startTime;
        private boolean running;
        private boolean persistHighlight = false;

        public TimerMethod() {
        }

        @Override
        public void handle(long now) {

            // Elapsed time is split into 100 ms bands. For example, 50 ms shows white, 150 ms red,
            // 250 ms white and 350 ms red; from 400 ms the persist flag picks the final colour and
            // the timer stops.
            long deltaTime = System.currentTimeMillis() - startTime;

            if (deltaTime < 100) {
                effectOn(false);
            } else if (deltaTime < 200) {
                effectOn(true);
            } else if (deltaTime < 300) {
                effectOn(false);
            } else if (deltaTime < 400) {
                effectOn(true);
            } else {
                effectOn(isPersistHighlight());
                stop();
                running = false;
            }

        }

        private void effectOn(boolean b) {
            if (b) {
                highlightOn();
            } else {
                highlightOff();
            }
        }

        public void startTimer(boolean persistHighlight) {
            setPersistHighlight(persistHighlight);
            startTime = System.currentTimeMillis();
            // Calling this while the timer is running only resets startTime, which restarts the
            // flash sequence without calling start a second time.
            if (!running) {
                running = true;
                start();
            }

        }

        protected boolean isPersistHighlight() {
            return persistHighlight;
        }

        protected void setPersistHighlight(boolean persistHighlight) {
            this.persistHighlight = persistHighlight;
        }

    }

    private void highlightOff() {
        getTextField().setStyle("-fx-control-inner-background: white; -fx-text-fill: black;");
    }

    private void highlightOn() {
        getTextField().setStyle("-fx-control-inner-background: red; -fx-text-fill: white;");
    }

    protected void notifyBadCharacter(boolean persistHighlight) {
        alertTimer.startTimer(persistHighlight);
    }

    TextField getTextField() {
        return textField;
    }

    /**
     * Passes strings through unchanged in both directions; createStringEditCell uses it for String
     * columns.
     */
    public static final StringConverter<String> IDENTITY_CONVERTER = new StringConverter<String>() {

        @Override
        public String toString(String object) {
            return object;
        }

        @Override
        public String fromString(String string) {
            return string;
        }
    };
}
