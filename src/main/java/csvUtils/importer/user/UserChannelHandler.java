/*
 * Creates one user-defined channel on the currently attached stream source and records the reason
 * for any refusal in errorMsg. createChannel checks, in order, that a data source is present, that
 * the device channel list is not empty, that the group name does not belong to a device-only group
 * and that the channel does not already exist. It then asks the stream source to create the
 * channel and refreshes CacheStats. getErrorMsg is meaningful only after createChannel, and reads
 * "OK" on success.
 */
package csvUtils.importer.user;

import application.Globals;

import dataSource.DeviceChannels;
import dataSource.StreamSource;

import utils.stats.CacheStats;

public class UserChannelHandler
{
	protected String channelGroup;
	protected String channelName;
	protected String baseUnits;
	protected String usePrefix;

	protected String errorMsg;

	
	public UserChannelHandler(final String channelGroup,
            			      final String channelName,			
			                  final String baseUnits,
			                  final String usePrefix)
	{
		this.channelGroup    = channelGroup;
		this.channelName     = channelName;
		this.baseUnits       = baseUnits;
		this.usePrefix       = usePrefix;
	}
	
	
	/**
	 * Maps the flag to the strings "yes" and "no"; the other constructor stores whatever string
	 * the caller passes.
	 */
	public UserChannelHandler(final String channelGroup,
							  final String channelName,			
							  final String baseUnits,
							  final boolean usePrefix)
	{
		this.channelGroup    = channelGroup;
		this.channelName     = channelName;
		this.baseUnits       = baseUnits;
		
		if (usePrefix == true)
		{
			this.usePrefix       = "yes";
		}
		else
		{
			this.usePrefix       = "no";
		}
	}

	
	public String getErrorMsg()
	{
		return errorMsg;
	}


	public boolean createChannel()
	{
		// Reset on every call so a message from an earlier failure is not reported after a
		// success.
		errorMsg = "OK";
		
		boolean ok = validateDataSource();
		if (ok == false)
		{
			return false;
		}
		
		// This check must follow validateDataSource, because it dereferences the stream source
		// that validateDataSource has null-checked.
		ok = validateChannels();
		if (ok == false)
		{
			return false;
		}
		
		StreamSource  streamSource                = Globals.STREAM_CONTROL_PROPERTIES.getStreamSource();
		DeviceChannels deviceChannels             = streamSource.getDeviceChannels();
		
		// A name that is a device group is refused unless the file source also reports it as a
		// user group.
		boolean isUserGroup   = streamSource.getRwFileSource().isUserGroup(channelGroup);
		boolean isDeviceGroup = deviceChannels.isDeviceGroup(channelGroup);
		if ( (isUserGroup == false) && isDeviceGroup)
		{
			// we are trying to add a custom channel in a group that already exists as a 
			// non-custom-channel group in an extant device
			// - error out
			errorMsg = "A custom channel group name must be distinct from device group names";
			return false;
		}
		
		// An existing channel is reported as an error rather than overwritten.
		boolean isAlreadySparseChannel = streamSource.getRwFileSource().isUserChannel(channelGroup, channelName);
		if (isAlreadySparseChannel)
		{
			errorMsg = "Custom channel (" + channelGroup + ", " + channelName +") already exists";
			return false;
		}
		
		boolean createdSparseChannel = streamSource.createUserChannel(
				                              channelName,
				                              channelGroup,
				                              baseUnits,
				                              usePrefix);
		if (createdSparseChannel == false)
		{
			errorMsg = "Error creating channel";
			return false;
		}
		
		// Reached only after a successful create, so a failed attempt leaves CacheStats untouched.
		updateCacheStats();
		
		return true;
	}
	
	
    /*==================================================================
     * updateCacheStats()
     * 
     * A new channel has been added - so we must:
     * 
     * - update the channel information held by the CacheStats singleton
     * 
     * Note that calling this method when the CacheStats class is not 
     * enabled costs nothing
     */
    private static void updateCacheStats()
    {
		// Both checks must pass, so an enabled but uninitialised CacheStats is not updated.
		if (CacheStats.getInstance().isEnabled())
		{
			if (CacheStats.getInstance().isInitialised())
			{
				StreamSource  streamSource                = Globals.STREAM_CONTROL_PROPERTIES.getStreamSource();
				DeviceChannels deviceChannels = streamSource.getDeviceChannels();
				CacheStats.getInstance().updateDeviceChannels(deviceChannels);
			}
		}
    }
	
	
	/*==========================================
	 * Private methods
	 */
	private boolean validateDataSource()
	{
		if (Globals.STREAM_CONTROL_PROPERTIES.getStreamSource() == null)
		{
			errorMsg = "No attached data source";
			return false;
		}
		
		return true;
	}

	private boolean validateChannels()
	{
		if (Globals.STREAM_CONTROL_PROPERTIES.getStreamSource().getDeviceChannels().isEmpty())
		{
			errorMsg = "No channel information available";
			return false;
		}
		
		return true;
	}


}
