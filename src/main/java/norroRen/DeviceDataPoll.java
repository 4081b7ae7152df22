/*
 * Runs one background thread per instance, which takes entries from a priority queue highest
 * first, executes their poll against the device command interface and passes them on to a shared
 * response queue. Interactive entries rank above interactive responses, and both rank above
 * routine data polls. A priority watermark can hold back routine polls while interactive ones
 * continue. stop clears the queue and adds an empty top-priority entry, so the blocked thread
 * wakes and exits.
 */
package norroRen;

import java.util.Comparator;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.PriorityBlockingQueue;

public class DeviceDataPoll implements Runnable{
    public static final int highestPriority = Integer.MAX_VALUE;
    public static final int interactivePriority = highestPriority - 1;
    public static final int lowestPriority = 0;
    /**
     * Disabling raises this to 1, so entries at lowestPriority (0) are held back while anything at
     * 1 or above still runs.
     */
    private int priorityWaterMark = lowestPriority; // only poll items at or above this priority
    private static int threadCount = 0;

    private final DeviceCommandInterface deviceCommandInterface;
    Comparator<DataPollEntry> pollEntrySorter = Comparator
       .comparing(DataPollEntry::getPriority)
       .reversed();
    PriorityBlockingQueue<DataPollEntry> pollQ = new PriorityBlockingQueue<>(32, pollEntrySorter);
    private final ConcurrentLinkedQueue<DataPollEntry> responseQ;
    private boolean terminate = false;

    public DeviceDataPoll(DeviceCommandInterface deviceCommandInterface, ConcurrentLinkedQueue<DataPollEntry> responseQ) {
        this.deviceCommandInterface = deviceCommandInterface;
        this.responseQ = responseQ;
        
        // Polling begins as soon as the object is built.
        Thread t1 = new Thread(this);
        t1.setName("DeviceDataPoll " + threadCount++);
        t1.start();
    }

    public void setPollEnable(boolean enable){
        if (enable){
            priorityWaterMark = lowestPriority;
        } else {
            priorityWaterMark = 1;
        }
    }

    public void addAsInteractive(DataPollEntry entry){
        entry.setPriority(interactivePriority);
        // Clearing reIssue keeps the entry's GUI-complete listener from re-queueing it as a data
        // poll.
        entry.setReIssue(false);
        pollQ.add(entry);
    }

    public void addAsInteractiveResponse(DataPollEntry entry){
        entry.setPriority(interactivePriority - 1);
        entry.setReIssue(false);
        pollQ.add(entry);
    }

    public void addAsDataPoll(DataPollEntry entry){
        entry.setPriority(lowestPriority);
        pollQ.add(entry);
    }

    public void stop(){
        if (terminate){
            return;
        }
        terminate = true;

        pollQ.clear();
        // Given highestPriority, the empty entry reaches the waiting take() ahead of anything
        // added after the clear.
        DataPollEntry empty = DataPollEntry.newEmptyEntry();
        empty.setPriority(highestPriority);
        pollQ.add(empty);
    }

    @Override
    public void run() {
        DataPollEntry entry ;
        while (!terminate){
            // remove top priority entry
            try {
                try {
                    entry = pollQ.take();
                } catch (InterruptedException e1) {
                    terminate = true;
                    continue;
                }

                if (entry.isEmpty()){
                    terminate = true;
                    continue;
                }

                if (isPriority(entry)){
                    entry.pollData(deviceCommandInterface);
                    // Each polled entry is handed to responseQ.
                    responseQ.add(entry);
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException ignored) {
                    }
                } else {
                    // below the watermark, put it back after a delay
                    try {
                        // Held-back entries are retried every 100 ms, so while polling is disabled
                        // the thread keeps cycling them through the queue.
                        Thread.sleep(100);
                        pollQ.add(entry);
                    } catch (InterruptedException e) {
                        terminate = true;
                    }
                }

            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    private boolean isPriority(DataPollEntry entry){
        return entry.getPriority() >= priorityWaterMark;
    }

    public DeviceCommandInterface getDeviceCommandInterface() {
        return deviceCommandInterface;
    }
}
