package zenteRix.virtualDevice;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A plain listener registry, safe to add to or remove from across threads.
 */
@Deprecated
public class VirtualDeviceState
{
        // Listeners notified of state changes of the current virtualDevice.
        private final ConcurrentLinkedQueue<VirtualDeviceStateChange> registeredControls = new ConcurrentLinkedQueue<>();

        // Adding listeners
        public void addListener(VirtualDeviceStateChange vdControl)
        {
                // Add listener to list.
                registeredControls.add(vdControl);
        }

        // Removing listeners
        public void removeListener(VirtualDeviceStateChange vdControl)
        {
                // Remove listener from list.
                registeredControls.remove(vdControl);
        }

        /**
         * Listeners run on the caller's thread in registration order. A listener that throws stops
         * delivery to the rest. Changes made during dispatch may or may not be seen.
         */
        public void setDeviceStateProperty(Object sender, String key, String value)
        {
                for (VirtualDeviceStateChange vdControl : registeredControls)
                {
                	vdControl.stateChange(sender, key, value);
                }
        }

        /**
         * Removes every listener, including ones added by other controls.
         */
        public void clear()
	    {
	    	registeredControls.clear();
	    }		
	    
}
