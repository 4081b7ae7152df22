/*
 * Bundles a device poll action and a GUI update action with a queue priority, a re-issue flag and
 * an empty marker, for DeviceDataPoll to run on its poll thread. A DataPollEntryHandler supplies
 * both actions at once. With re-issue on, the entry re-queues itself as a data poll each time the
 * handler's GUI-complete counter changes, and guiUpdateComplete changes that counter by adding
 * one.
 */
package norroRen;

import IOCommand.CmdStruct;

import javafx.beans.property.IntegerProperty;

@SuppressWarnings("unused")
public class DataPollEntry {
    private DataPollInterface dataPollInterface = null;
    private GUIUpdateInterface guiUpdateInterface = null;
    private boolean empty = false;
    private boolean reIssue;
    /**
     * Stays at the top priority until one of DeviceDataPoll's add methods sets it.
     */
    private int priority = DeviceDataPoll.highestPriority;
    private DeviceDataPoll myDeviceDataPoll;

    public DataPollEntry(){
        this.reIssue = false;
    }

    public DataPollEntry(DataPollEntryHandler dataPollEntryHandler, boolean reIssue, DeviceDataPoll deviceDataPoll){
        this.reIssue = reIssue;
        myDeviceDataPoll = deviceDataPoll;

        // The listener is never removed here, but it checks reIssue each time it fires, so
        // clearing the flag later stops the re-queueing.
        if (this.reIssue && dataPollEntryHandler.getGUIUpdateCompleteProperty() != null) {
            dataPollEntryHandler.getGUIUpdateCompleteProperty().addListener((observable, oldValue, newValue) -> {
                if (this.reIssue && (myDeviceDataPoll != null)){
                    myDeviceDataPoll.addAsDataPoll(this);
                }
            });
        }

        setDataPollEntryHandler(dataPollEntryHandler);
    }

    public void pollData(DeviceCommandInterface deviceCommandInterface){
        if (dataPollInterface != null){
            dataPollInterface.executePoll(deviceCommandInterface);
        }
    }

    public void updateGUI(){
        if (guiUpdateInterface != null){
            guiUpdateInterface.executeGUIUpdate();
        }
    }

    public void setDataPoll(DataPollInterface poll){
        dataPollInterface = poll;
    }

    public void setGUIUpdate(GUIUpdateInterface update){
        guiUpdateInterface = update;
    }

    public void setDataPollEntryHandler(DataPollEntryHandler eif){
        setDataPoll(eif);
        setGUIUpdate(eif);
    }

    /**
     * An empty entry carries no actions; DeviceDataPoll treats one as the signal to end its
     * thread.
     */
    public static DataPollEntry newEmptyEntry(){
        DataPollEntry entry = new DataPollEntry();
        entry.setEmpty(true);
        return entry;
    }

    private void setEmpty(boolean value){
        empty = value;
    }

    public boolean isEmpty(){
        return empty;
    }

    public void setReIssue(boolean reIssue){
        this.reIssue = reIssue;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }


    @FunctionalInterface
    public interface DataPollInterface{
        void executePoll(DeviceCommandInterface deviceCommandInterface);
    }

    public interface GUIUpdateInterface{
        void executeGUIUpdate();
        IntegerProperty getGUIUpdateCompleteProperty();

        default void guiUpdateComplete(IntegerProperty completeTrigger){
            completeTrigger.set(completeTrigger.get() + 1);
        }
    }

    public interface DataPollEntryHandler extends DataPollInterface, GUIUpdateInterface {
        static boolean isTwoLineResponseSuccess(CmdStruct cmd) {
            // Success means exactly two response lines, with the first not starting with FAIL in
            // any letter case.
            return (cmd.response.size() == 2) && !cmd.response.get(0).toUpperCase().startsWith("FAIL");
        }
    }
}
