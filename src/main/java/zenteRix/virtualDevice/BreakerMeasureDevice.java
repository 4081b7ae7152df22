package zenteRix.virtualDevice;

import application.userMessages.UserMessageDialog;

import breaker.controller.BreakerOverridingStreamDelegate;
import breaker.controller.HardwareBreakerController;
import breaker.controller.LiveMeasurementWorker;
import breaker.controller.MeasurementBinWorker;
import breaker.controller.SimpleMockBreakerController;
import breaker.model.support.BreakerSupport;

import dataSource.DeviceChannels;
import dataSource.OverridingStreamDelegate;

import deviceUI.ChartMode;
import deviceUI.DeviceConnection;

import norroRen.DeviceUIController;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import measure.Measure;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import zenteRix.controller.ErrorListener;
import zenteRix.controller.HardwareCommonController;
import zenteRix.deviceXML.Feature;
import zenteRix.deviceXML.Features;
import zenteRix.deviceXML.Identity;
import zenteRix.deviceXML.Supply;

/**
 * Special {@link VirtualDevice} class representing a device with breaker controller support
 */
public class BreakerMeasureDevice extends VirtualDevice
{

  private static final Logger LOGGER = LoggerFactory.getLogger( BreakerMeasureDevice.class );

  /**
   * The breaker support for the device
   */
  private final BreakerSupport breakerSupport;

  /**
   * Responsible for taking live measurements using the breaker controller
   */
  private LiveMeasurementWorker liveMeasurementWorker;

  /**
   * A stream delegate that is used to place the stream in live measurement mode
   */
  private BreakerOverridingStreamDelegate breakerOverridingStreamDelegate;

  /**
   * Responsible for polling worker for measurements and placing them in selected bin sizes
   */
  private MeasurementBinWorker measurementBinWorker;

  /**
   * The default sample period ms
   */
  private final static int DEFAULT_SAMPLE_PERIOD_MS = 200;

  /**
   * Completes once commonController.initialize() has run. Exceptions are caught and logged inside
   * the task, so the future completes normally even when initialization failed.
   */
  private CompletableFuture<Void> commonControllerFuture;

  /**
   * Completes once the breaker controller, workers and delegate are built. A failure is logged
   * inside the task and then rethrown, so the future completes exceptionally.
   */
  private CompletableFuture<Void> breakerSetupFuture;

  /**
   * Constructor
   * 
   * @param rawDeviceName      The raw device name which must contain a part number corresponding to a
   *                           {@link BreakerSupport} instance.
   * @param deviceUIController Interface object giving us access to elements we need from the main application
   * @param mode               The starting measurement mode
   * @param breakerSupport     The breaker support to use with the device  
   */
  public BreakerMeasureDevice( String rawDeviceName, DeviceUIController deviceUIController, ChartMode mode,
                               BreakerSupport breakerSupport )
  {
    this.isDeviceResponding = true;
    this.breakerSupport = breakerSupport;
    // Common features must come first: initBreakerSupport reads deviceConnection and
    // commonController, which are created here.
    initCommonFeatures( rawDeviceName, deviceUIController );
    initBreakerSupport( breakerSupport, false );
    setChartMode( mode );
  }

  /**
   * Constructor
   * 
   * @param rawDeviceName            The raw device name
   * @param deviceUIController       Interface object giving us access to elements we need from the main application 
   * @param mode                     The starting measurement mode
   * @param mockBreakerSupportFile   The breaker support to create a mock device with 
   */
  public BreakerMeasureDevice( String rawDeviceName, DeviceUIController deviceUIController, ChartMode mode,
                               File mockBreakerSupportFile )
  {
    this.isDeviceResponding = true;
    this.breakerSupport = BreakerSupport.fromFile( mockBreakerSupportFile );
    initCommonFeatures( rawDeviceName, deviceUIController );
    initBreakerSupport( breakerSupport, true );
    setChartMode( mode );
  }

  private void initCommonFeatures( String rawDeviceName, DeviceUIController deviceUIController )
  {
    this.deviceUIController = deviceUIController;
    this.deviceConnection = new DeviceConnection( rawDeviceName, deviceUIController.getDeviceDataPoll() );

    this.identity = createIdentity( rawDeviceName );
    this.supply = createSupply();
    this.vSupply = new VSupply( this, supply );
    this.triggering = new Features();
    // The breaker device exposes no triggering or measure features, so both lists are empty.
    triggering.features = Collections.emptyList();
    Features measureFeatures = new Features();
    measureFeatures.features = Collections.emptyList();

    this.measure = new Measure( this, measureFeatures );
    // initCommonController reads identity and triggering, so both are assigned above this call.
    initCommonController( supply );
    this.virtualDeviceState = new VirtualDeviceState();
    this.deviceStatePoller = new DeviceStatePoller( this );
    this.deviceStream = new BreakerMeasureDeviceStream( this );

  }

  /**
   * Create the Identity object from the device that is connected
   * 
   * @param rawDeviceName The devices raw device name
   * @return Identity object with a description and class of "Breaker", whose part is the part number found in
   *         the raw device name, or the raw device name itself if none is found
   */
  private static Identity createIdentity( String rawDeviceName )
  {
    /* The regex to grab the part from the raw device name */
    Pattern partPattern = Pattern.compile( "(?<part>QTL\\d{4}).*" );

    /* We need to match the part to a breaker support file.  This regex will grab the part number to 
     * use so that we can find the breaker file.  If this does not match, the part number is the raw device name 
     * passed in. 
     */
    Matcher matcher = partPattern.matcher( rawDeviceName );

    Identity identity = new Identity();
    identity.Description = "Breaker";

    //This is used by the DeviceUtilities class to determine the device type
    identity.Class = "Breaker";

    if ( matcher.matches() )
    {
      identity.Part = matcher.group( "part" );
    }
    else
    {
      identity.Part = rawDeviceName;
    }
    identity.FwVersion = "foo";
    return identity;
  }

  /**
   * Creates a {@link Supply} object.  We are only interested in if 
   * the device has power control and it is set to 1 (we probably 
   * don't even need this for the breaker device).
   * 
   * @return The supply object
   */
  private static Supply createSupply()
  {
    Supply result = new Supply();
    Feature feature = new Feature();
    feature.setName( "PowerControl" );
    feature.setValue( "1" );
    result.getFeatures().add( feature );
    return result;
  }

  private void initCommonController( Supply supply )
  {
    ErrorListener commonErrorListener = error -> UserMessageDialog
      .showError( "Device Error", error, UserMessageDialog.DuplicateBehaviour.REPLACE,
                  UserMessageDialog.DialogShowBehaviour.ALWAYS_SHOW, UserMessageDialog.NotificationBehaviour.ACTIVE );

    //We set the instantiate breaker safety check to false at this point
    this.commonController = new HardwareCommonController( this.deviceConnection.getRawDeviceName(), supply, identity,
                                                          fixture, false, false, triggering, commonErrorListener );

    // Keeps the virtual supply's output mode in step with every state update from the common
    // controller.
    this.commonController.addStateListener( state -> vSupply.setCurrentOPMode( state.getOutputMode() ) );

    // Initialization runs off the constructing thread; anything that needs it finished goes
    // through waitForSetupComplete.
    this.commonControllerFuture = CompletableFuture.runAsync( () -> {
      try
      {
        commonController.initialize();
      }
      catch ( Exception e )
      {
        LOGGER.error( "Initialization failure", e );
      }
    } );
  }

  private void initBreakerSupport( BreakerSupport breakerSupport, boolean mockDevice )
  {
    breaker.controller.ErrorListener breakerErrorListener = error -> UserMessageDialog
      .showError( "Breaker Error", error, UserMessageDialog.DuplicateBehaviour.REPLACE,
                  UserMessageDialog.DialogShowBehaviour.ALWAYS_SHOW, UserMessageDialog.NotificationBehaviour.ACTIVE );
    if ( !mockDevice )
      this.breakerController = new HardwareBreakerController( this.deviceConnection.getRawDeviceName(), breakerSupport,
                                                              this.commonController, breakerErrorListener );
    else
      this.breakerController = new SimpleMockBreakerController( breakerSupport, this.commonController,
                                                                breakerErrorListener );

    // This task does not wait on commonControllerFuture, so the two initializations can overlap.
    this.breakerSetupFuture = CompletableFuture.runAsync( () -> {
      try
      {
        this.breakerController.initialize();
        this.liveMeasurementWorker = new LiveMeasurementWorker( this.breakerController );
        // The bin worker reads the live worker's measurements, so the live worker must exist
        // first.
        this.measurementBinWorker = new MeasurementBinWorker( liveMeasurementWorker.getLiveMeasurements() );
        int samplePeriodUs = DEFAULT_SAMPLE_PERIOD_MS * 1000;
        this.breakerOverridingStreamDelegate = new BreakerOverridingStreamDelegate( this.deviceConnection.getRawDeviceName(),
                                                                                    this, this.measurementBinWorker,
                                                                                    samplePeriodUs );
      }
      catch ( Exception e )
      {
        LOGGER.error( "Breaker initialization failure", e );
        throw new IllegalStateException( "Breaker initialization failure", e );
      }
    } );
  }

  public BreakerSupport getBreakerSupport()
  {
    return breakerSupport;
  }

  public LiveMeasurementWorker getLiveMeasurementWorker()
  {
    return liveMeasurementWorker;
  }

  @Override
  public void onStreamStart( DeviceChannels deviceChannels )
  {
    super.onStreamStart( deviceChannels );
    // Blocks until both setup tasks finish. The workers are created inside the breaker task and
    // are null until it has run.
    waitForSetupComplete();
    // Enabled measurements are passed on before measuring starts so the bin worker knows which
    // ones to bin.
    this.measurementBinWorker.setEnabledMeasurements( this.liveMeasurementWorker.getEnabledMeasurements() );
    this.liveMeasurementWorker.startMeasuring( 0, DEFAULT_SAMPLE_PERIOD_MS, TimeUnit.MILLISECONDS );
    // Measuring starts at once and binning after a 200 ms delay; both then repeat every 200 ms.
    this.measurementBinWorker.startBinning( DEFAULT_SAMPLE_PERIOD_MS, DEFAULT_SAMPLE_PERIOD_MS, TimeUnit.MILLISECONDS );
  }

  @Override
  public void onStreamStop()
  {
    super.onStreamStop();
    // Binning stops before measuring, the reverse of the start order.
    this.measurementBinWorker.stopBinning();
    this.liveMeasurementWorker.stopMeasuring();
  }

  @Override
  public boolean hasOverridingStreamDelegate()
  {
    return true;
  }

  @Override
  public OverridingStreamDelegate getOverridingStreamDelegate()
  {
    // The delegate is assigned only by the breaker setup task, so this waits for it. If that task
    // failed, the wait throws an IllegalStateException.
    waitForSetupComplete();
    return breakerOverridingStreamDelegate;
  }

  public long getSamplePeriodMs()
  {
    return DEFAULT_SAMPLE_PERIOD_MS;
  }

  private void waitForSetupComplete()
  {
    try
    {
      // Both futures are set during construction; a missing one is treated as a failure to start.
      if ( this.commonControllerFuture == null || this.breakerSetupFuture == null )
        throw new IllegalStateException( "Unable to start measurement stream" );
      this.commonControllerFuture.get();
      this.breakerSetupFuture.get();
    }
    catch ( ExecutionException | InterruptedException e )
    {
      // An interrupt or a task failure becomes an unchecked IllegalStateException, so callers
      // handle no checked exceptions.
      throw new IllegalStateException( "Unable to start measurement stream", e );
    }
  }

  @Override
  public void shutdown()
  {
    super.shutdown();
    // The workers exist only if breaker setup got that far, hence the null checks.
    if ( this.liveMeasurementWorker != null )
      this.liveMeasurementWorker.shutdown();
    if ( this.measurementBinWorker != null )
      this.measurementBinWorker.shutdown();
  }
}
