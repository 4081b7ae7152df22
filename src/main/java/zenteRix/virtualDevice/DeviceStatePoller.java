package zenteRix.virtualDevice;

import IOCommand.CmdStruct;
import IOCommand.CmdStructUtilities;

import norroRen.DataPollEntry;

import fixtures.FixtureProperties;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import qis.QISIOServer;
import qis.QISManager;

import utils.listeners.QChangeHandler;
import utils.listeners.QChangeListener;

/**
 * Polls a virtual device once per second: *tst? for the test state, then run:int? for interrupts.
 * Results are fired to registered device and fixture listeners.
 */
public class DeviceStatePoller
{
  private static final Logger LOGGER = LoggerFactory.getLogger( DeviceStatePoller.class );

  //Observer to invoke anyone registered for changes to device properties 
  private final QChangeHandler<DeviceProperties> deviceRegisteredListeners;

  //Observer to invoke anyone registered for changes to fixture properties
  private final QChangeHandler<FixtureProperties> fixtureRegisteredListeners;

  //Single threaded executor
  private final ScheduledExecutorService executor;

  //The virtual device that is monitored
  private final VirtualDevice virtualDevice;

  //Future for a task running in the scheduled executor
  private ScheduledFuture<?> future;

  //The interrupt state as a String from calling run:int?
  private final AtomicReference<String> interruptState = new AtomicReference<>();

  /**
   * Last validity reported by run:int?; listeners are told only when it changes.
   */
  private boolean deviceInvalidOrNoLongerValid = false;

  /**
   * Zero until the first successful run:int?, so the first logged interval is the full current
   * epoch time.
   */
  private long lastPollTime;

  /**
   * Set when run:int? reports FAULT; on devices with fault interrupts it makes the next poll send
   * *tst?.
   */
  private boolean faultPresent = false;

  /**
   * Constructor, add listeners after constructing
   * 
   * @param virtualDevice The virtual device to monitor.
   */
  public DeviceStatePoller( VirtualDevice virtualDevice )
  {
    this.virtualDevice = virtualDevice;
    this.deviceRegisteredListeners = new QChangeHandler<>();
    this.fixtureRegisteredListeners = new QChangeHandler<>();
    // A single thread means polls never overlap, so the non-atomic poll fields are touched by one
    // thread at a time.
    this.executor = Executors.newSingleThreadScheduledExecutor( Thread.ofVirtual().factory() );
    // Polling starts here with a 1 ms delay, so listeners added after construction can miss the
    // first results.
    togglePolling( true );

  }

  /**
   * Adds change listener for device properties polled as {@link DeviceProperties}
   * 
   * @param cl The change listener
   * 
   */
  public void addDevicePropertiesListener( QChangeListener<DeviceProperties> cl )
  {
    deviceRegisteredListeners.addListener( cl );
  }

  /**
   * Adds change listener for fixture properties polled as {@link FixtureProperties}
   * 
   * @param cl The change listener
   * 
   */
  public void addDeviceFixturePropertiesListener( QChangeListener<FixtureProperties> cl )
  {
    fixtureRegisteredListeners.addListener( cl );
  }

  /**
   * Method to toggle polling on or off.
   * 
   * @param enable If true, enable polling any subsequent calls will have no effect.
   *               If false, stop polling, any subsequent calls will have no effect.
   * 
   */
  public void togglePolling( boolean enable )
  {
    if ( enable && ( future == null ) )
      future = executor.scheduleAtFixedRate( this::doPoll, 1, 1000, TimeUnit.MILLISECONDS );
    else if ( !enable && ( future != null ) )
    {
      // cancel(false) lets a running poll finish. Clearing the future lets a later enable schedule
      // again.
      future.cancel( false );
      future = null;
    }
  }

  /**
   * Called during exit to shutdown the thread pool executor
   * 
   */
  public void shutdown()
  {
    executor.shutdown();
  }

  /**
   * The scheduled executor will call this method on the schedule provided.
   * The Executor will never execute another poll until this one completes its execution
   * 
   */
  private void doPoll()
  {
    QISIOServer qisioServer = QISManager.getInstance().getQISIOServer();
    if ( ( qisioServer == null ) || !qisioServer.isConnected() )
    {
      LOGGER.warn( "No connection to QIS, cannot poll device state" );
      return;
    }

    /*
     * Get test state of device
     */
    final CmdStruct cmd_tst = new CmdStruct( virtualDevice.getDeviceConnection().makeDeviceCmdString( "*tst?" ) );

    // Without fault interrupts *tst? is sent on every poll; with them, only after a FAULT has been
    // seen.
    boolean testStateQueried = !virtualDevice.isSupportsFaultInterrupts() || faultPresent;
    if ( testStateQueried )
    {
      qisioServer.executeCommand( cmd_tst );

      // Cleared once queried, so the next poll skips *tst? unless another FAULT arrives.
      faultPresent = false;
    }

    DeviceProperties deviceProperties_tst = new DeviceProperties();
    String testState = "";
    // An empty response leaves testState blank, which counts as a valid connection below.
    if ( !cmd_tst.response.isEmpty() )
    {
      testState = cmd_tst.response.getFirst();
    }

    deviceProperties_tst.setTestState( testState );
    deviceProperties_tst.setTestStateResponse( cmd_tst.response );

    /* If fault interrupts are supported we can infer device and fan health
     * using that, any test state failure response is invalid or no longer valid */
    boolean valid = !testState.contains( "Invalid or No Longer Valid" );
    deviceProperties_tst.setIsValidConnection( valid );

    /*
     * If we support fault interrupts and have told the device to not return a tst?,
     * ensure that the test state reflects this
     */
    if ( !testStateQueried )
      deviceProperties_tst.setTestState( "OK" );

    deviceRegisteredListeners.fire( deviceProperties_tst );
    /*
     * Wait briefly before sending the next command
     */
    try
    {
      // Leaves 100 ms between *tst? and run:int?. An interrupt ends this poll without sending
      // run:int?.
      Thread.sleep( 100 );
    }
    catch ( InterruptedException e )
    {
      LOGGER.error( "Interrupted while sleeping between device state poll commands", e );
      return;
    }

    /*
     * Get the interrupt state of the device
     */

    final CmdStruct cmd_int = new CmdStruct( virtualDevice.getDeviceConnection().makeDeviceCmdString( "run:int?" ) );
    qisioServer.executeCommand( cmd_int );
    // A failed response clears interruptState and skips all interrupt handling.
    boolean ok = DataPollEntry.DataPollEntryHandler.isTwoLineResponseSuccess( cmd_int );
    if ( !ok )
    {
      //Device cannot be interrupted
      interruptState.set( "" );
    }
    else
    {
      String res = cmd_int.response.getFirst();
      long currentTime = System.currentTimeMillis();
      // Example: polls at 1000 ms and 2000 ms give 1000. This is logged only for devices with
      // fault interrupts.
      long timeSinceLastPoll = ( currentTime - lastPollTime );
      lastPollTime = currentTime;
      if ( virtualDevice.isSupportsFaultInterrupts() )
      {
        LOGGER.debug( "run int? - response: " + res + " Time Since Last Poll: " + timeSinceLastPoll + "ms" );
      }
      boolean isInvalid = res.contains( "Invalid or No Longer Valid" );

      if ( res.contains( "FAULT" ) )
      {
        faultPresent = true;
      }

      // On a validity change both device and fixture listeners are told, and the rest of this poll
      // is skipped.
      if ( isInvalid != deviceInvalidOrNoLongerValid )
      {
        deviceInvalidOrNoLongerValid = isInvalid;
        DeviceProperties deviceProperties = new DeviceProperties();
        deviceProperties.setTestState( testState );
        deviceProperties.setTestStateResponse( cmd_tst.response );
        deviceProperties.setIsValidConnection( !isInvalid );
        deviceRegisteredListeners.fire( deviceProperties );

        FixtureProperties fp = new FixtureProperties( virtualDevice );
        fp.setIsValidConnection( !isInvalid );
        fixtureRegisteredListeners.fire( fp );

        return;
      }

      if ( deviceInvalidOrNoLongerValid )
      {
        //If we are invalid we don't really care about the remaining messages
        return;
      }

      interruptState.set( cmd_int.response.getFirst() );
      // If there are interrupts, copy out the interrupt state and inform the user.
      String[] interruptStateTokens = interruptState.get().split( "," );
      // Tokens are upper-cased for comparison only; interruptState keeps the device's original
      // text for listeners.
      for ( int i = 0; i < interruptStateTokens.length; i++ )
      {
        interruptStateTokens[ i ] = interruptStateTokens[ i ].toUpperCase();
      }

      // Only the first token is checked, so "none" or "NONE,..." means no interrupts.
      if ( !interruptStateTokens[ 0 ].equals( "NONE" ) )
      {
        /*
         * Update list of device properties so the panel devices can be notified
         */
        DeviceProperties deviceProperties = new DeviceProperties();
        deviceProperties.setTestState( testState );
        deviceProperties.setTestStateResponse( cmd_tst.response );
        deviceProperties.setInterruptState( interruptState.get() );

        deviceRegisteredListeners.fire( deviceProperties );

        /*
         * Send device FW commands based on specific interrupt strings
         */
        List<String> tokenList = Arrays.asList( interruptStateTokens );



        /* FIXTURE CHANGE interrupt has been raised indicating a fixture connect/disconnect) */
        if ( tokenList.contains( "FIX_CHANGE" ) )
        {
          if ( virtualDevice.getIdentity().isPPM() )
          {
            CmdStruct outputModeCmd = new CmdStruct( virtualDevice.getDeviceConnection().makeDeviceCmdString( "conf:out:mode?" ) );
            qisioServer.executeCommand( outputModeCmd );
            boolean fail = CmdStructUtilities.isTwoLineResponseFAIL( outputModeCmd.response );
            // Returning here means the common and breaker controllers do not see this poll's
            // tokens.
            if ( fail )
              return;

            String response = outputModeCmd.response.getFirst();
            if ( response.equals( "DISABLED" ) )
            {
              //Configure default output mode before fixture change completed. can't expect to get a valid changed fix:idn? after powerup
              FixtureProperties fixtureProperties = new FixtureProperties( virtualDevice );
              fixtureProperties.setIsValidConnection( false );
              fixtureProperties.setInterruptStates( interruptState.get() );
              fixtureRegisteredListeners.fire( fixtureProperties );
            }
            else
            {
              FixtureProperties fixtureProperties = new FixtureProperties( virtualDevice, interruptState.get(), cmd_int.response );
              fixtureRegisteredListeners.fire( fixtureProperties );
            }
          }
          else
          {
            //Get the fixture id from the device
            CmdStruct fixtureIdCmd = new CmdStruct( virtualDevice.getDeviceConnection().makeDeviceCmdString( "fix:idn?" ) );
            qisioServer.executeCommand( fixtureIdCmd );
            boolean fail = CmdStructUtilities.isTwoLineResponseFAIL( fixtureIdCmd.response );
            if ( fail )
            {
              //Latest fixture information has been deleted
              FixtureProperties fixtureProperties = new FixtureProperties( virtualDevice );
              fixtureProperties.setIsValidConnection( false );
              fixtureProperties.setInterruptStates( interruptState.get() );
              fixtureRegisteredListeners.fire( fixtureProperties );
            }
            else
            {
              FixtureProperties fixtureProperties = new FixtureProperties( virtualDevice, interruptState.get(), cmd_int.response );
              fixtureRegisteredListeners.fire( fixtureProperties );
            }

          }
        }

        // Both controllers receive the upper-cased tokens.
        if ( virtualDevice.commonController != null )
          virtualDevice.commonController.processInterruptStrings( tokenList );

        if ( virtualDevice.supportsBreaker() )
        {
          virtualDevice.getBreakerController().processInterruptStrings( tokenList );
        }
      }
    }
  }
}
