package breaker.controller;

import IOCommand.CmdStruct;
import IOCommand.DeviceResponseObject;

import breaker.model.support.BreakerSupport;

import java.util.stream.Collectors;

import norroRen.DeviceCommandInterface;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import qis.QISManager;

import zenteRix.controller.CommonController;

/**
 * Drives a breaker device through QIS: each command goes out as "&lt;raw device&gt; &lt;command&gt;" on
 * the device command interface and its reply is classified by {@link DeviceResponseObject}.
 */
public class HardwareBreakerController extends AbstractBreakerController
{
  private static final Logger LOGGER = LoggerFactory.getLogger( HardwareBreakerController.class );

  private final String rawDeviceName;
  private final CommonController commonController;

  /**
   * A breaker on a device whose breaker support is read from the device.
   */
  public HardwareBreakerController( String rawDeviceName, CommonController commonController, ErrorListener errorListener )
  {
    this( rawDeviceName, null, commonController, errorListener );
  }

  public HardwareBreakerController( String rawDeviceName, BreakerSupport breakerSupport, CommonController commonController,
                                    ErrorListener errorListener )
  {
    super( breakerSupport, errorListener );
    this.rawDeviceName = rawDeviceName;
    this.commonController = commonController;
  }

  /**
   * A standalone breaker, with no common controller.
   */
  public HardwareBreakerController( String rawDeviceName, BreakerSupport breakerSupport, ErrorListener errorListener )
  {
    this( rawDeviceName, breakerSupport, null, errorListener );
  }

  private DeviceResponseObject execute( String command )
  {
    CmdStruct cmdStruct = new CmdStruct( rawDeviceName + " " + command );
    // The QIS server is looked up per command: it may still be starting when the controller is made.
    DeviceCommandInterface commandInterface = QISManager.getInstance().getQISIOServerBlocking();
    commandInterface.executeCommand( cmdStruct );
    return new DeviceResponseObject( cmdStruct );
  }

  @Override
  protected boolean send( String command )
  {
    DeviceResponseObject response = execute( command );
    if ( response.isOK )
      return true;
    failed( command, response );
    return false;
  }

  @Override
  protected String query( String command )
  {
    DeviceResponseObject response = execute( command );
    if ( response.isFAIL || response.isTIMEOUT || response.responseString == null || response.responseString.isBlank() )
    {
      failed( command, response );
      return null;
    }
    return response.responseString.trim();
  }

  private void failed( String command, DeviceResponseObject response )
  {
    String reason = response.isTIMEOUT ? "timeout"
                    : response.isFAIL ? response.errorCode + " " + response.errorDescription
                    : String.valueOf( response.rawDeviceResponse );
    LOGGER.error( "Breaker command {} failed: {}", command, reason );
    notifyError( "Breaker command failed: " + command + " (" + reason + ")" );
  }

  @Override
  protected BreakerSupport loadBreakerSupport()
  {
    DeviceResponseObject response = execute( "breaker:support?" );
    if ( !response.isXML )
      throw new IllegalStateException( "Device " + rawDeviceName + " reported no breaker support" );
    String xml = response.getTrimmedResponseLines().stream()
                         .filter( line -> !line.startsWith( ">" ) )
                         .collect( Collectors.joining( "\n" ) );
    return BreakerSupport.fromXml( xml );
  }

  @Override
  protected void refreshState()
  {
    for ( BreakerSupport.Signal signal : breakerSupport.getSignals() )
    {
      Integer source = readInt( "sig:" + signal.name() + ":sour?" );
      if ( source != null )
        breakerState.setSignalSource( signal.name(), source );
      String glitch = query( "sig:" + signal.name() + ":glit:en?" );
      if ( glitch != null )
        breakerState.setSignalGlitchEnabled( signal.name(), glitch.equalsIgnoreCase( "on" ) );
    }
    for ( int source = 1; source <= breakerSupport.getSourceCount(); source++ )
    {
      Integer delay = readInt( "sour:" + source + ":del?" );
      if ( delay != null )
        breakerState.setSourceDelayMs( source, delay );
    }
    String plugged = query( "hotswap:state?" );
    if ( plugged != null )
      breakerState.setPlugged( plugged.equalsIgnoreCase( "plugged" ) );
    String glitchLength = query( "glit:len?" );
    if ( glitchLength != null )
      breakerState.setGlitchLength( glitchLength );
    Integer cycles = readInt( "glit:cyc?" );
    if ( cycles != null )
      breakerState.setGlitchCycles( cycles );
    if ( !breakerSupport.getLaneWidths().isEmpty() )
    {
      String laneWidth = query( "lane:width?" );
      if ( laneWidth != null )
        breakerState.setLaneWidth( laneWidth );
    }
    if ( !breakerSupport.getTriggerInputs().isEmpty() )
    {
      String triggerInput = query( "trig:in?" );
      if ( triggerInput != null )
        breakerState.setTriggerInput( triggerInput );
    }
    if ( !breakerSupport.getTriggerOutputs().isEmpty() )
    {
      String triggerOutput = query( "trig:out?" );
      if ( triggerOutput != null )
        breakerState.setTriggerOutput( triggerOutput );
    }
    if ( breakerSupport.isPowerInjectionSync() )
    {
      String sync = query( "pinj:sync?" );
      if ( sync != null )
        breakerState.setPowerInjectionSync( sync.equalsIgnoreCase( "on" ) );
    }
  }

  private Integer readInt( String command )
  {
    String reply = query( command );
    if ( reply == null )
      return null;
    try
    {
      return Integer.parseInt( reply );
    }
    catch ( NumberFormatException e )
    {
      notifyError( "Unreadable reply to " + command + ": " + reply );
      return null;
    }
  }

  @Override
  protected void reset( String command )
  {
    super.reset( command );
    // A reset also changes the device's power and output state.
    if ( commonController != null )
      commonController.refreshFullState();
  }
}
