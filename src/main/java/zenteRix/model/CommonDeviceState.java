package zenteRix.model;

/**
 * A shared object representing device state which can be modified by the
 * various objects involved in sending device state commands.
 * 
 */
public class CommonDeviceState
{
  /** Used when we don't know the output mode. */
  public static final String UNKNOWN_OUTPUT_MODE = "UNKNOWN";

  /** The device power state. */
  private PowerState powerState = PowerState.UNKNOWN;

  /** Clear text output mode state sent to downstream listeners */
  private String outputMode = UNKNOWN_OUTPUT_MODE;

  /** The pre-trigger % */
  private int recordTriggerPrePercentage = 0;

  /**
   * This flag and the one below start off; this class only stores them, so whatever reads them
   * decides what enabling means.
   */
  private boolean devicePerformanceStatsEnabled = false;

  public boolean isDevicePerformanceStatsEnabled()
  {
    return devicePerformanceStatsEnabled;
  }

  public void setDevicePerformanceStatsEnabled( boolean devicePerformanceStatsEnabled )
  {
    this.devicePerformanceStatsEnabled = devicePerformanceStatsEnabled;
  }

  private boolean deviceStreamValidationEnabled = false;

  public boolean isDeviceStreamValidationEnabled()
  {
    return deviceStreamValidationEnabled;
  }

  public void setDeviceStreamValidationEnabled( boolean p_deviceStreamValidationEnabled )
  {
    this.deviceStreamValidationEnabled = p_deviceStreamValidationEnabled;
  }

  /** The record trigger source current device state */
  private String recordTriggerSource = null;

  /** The trigger type current device state */
  private String triggerType = null;

  /** The trigger acquisition is enabled on current device state */
  private boolean triggerChannelEnabled = false;

  /** The Output trigger source from conf:aux:out:trig?. */
  private String outputTriggerSource = null;

  /**
   * Starts as PowerState.UNKNOWN; the setter accepts any value including null, so readers cannot
   * assume a non-null state.
   */
  public PowerState getPowerState()
  {
    return powerState;
  }

  public void setPowerState( PowerState powerState )
  {
    this.powerState = powerState;
  }

  public String getOutputMode()
  {
    return outputMode;
  }

  /**
   * The value is stored as given. UNKNOWN_OUTPUT_MODE is the value until the first update, so
   * listeners can tell when no mode has been reported.
   */
  public void setOutputMode( String outputMode )
  {
    this.outputMode = outputMode;
  }

  public int getRecordTriggerPrePercentage()
  {
    return recordTriggerPrePercentage;
  }

  /**
   * There is no range check, so values outside 0 to 100 are stored unchanged.
   */
  public void setRecordTriggerPrePercentage( int recordTriggerPrePercentage )
  {
    this.recordTriggerPrePercentage = recordTriggerPrePercentage;
  }

  /**
   * The current Trigger source, use TriggerDialogState::triggerSources for the
   * full interpretation.
   * 
   * @return The current Trigger source
   */
  public String getRecordTriggerSource()
  {
    // Null until first set, unlike the output mode, which starts at UNKNOWN_OUTPUT_MODE.
    return this.recordTriggerSource;
  }

  /**
   * Set the current Trigger source, use TriggerDialogState::triggerSources for
   * the valid values.
   * 
   * @param recordTriggerSource The current Trigger source
   */
  public void setRecordTriggerSource( String recordTriggerSource )
  {
    this.recordTriggerSource = recordTriggerSource;
  }

  /**
   * The current Trigger type enabled, use TriggerDialogState::triggerTypes for
   * the valid values.
   * 
   * @return The current Trigger type
   */
  public String getTriggerType()
  {
    return this.triggerType;
  }

  /**
   * Set the current Trigger type enabled, use TriggerDialogState::triggerTypes
   * for the valid values.
   * 
   * @param triggerType The current Trigger type
   */
  public void setTriggerType( String triggerType )
  {
    this.triggerType = triggerType;
  }

  /**
   * Get whether the trigger acquisition is enabled TriggerDialogState
   * 
   * @return The current trigger acquisition is enabled state
   */
  public boolean isTriggerChannelEnabled()
  {
    return this.triggerChannelEnabled;
  }

  /**
   * Set the current trigger acquisition is enabled state
   * 
   * @param triggerChannelEnabled The current trigger acquisition is enabled
   *                              state
   */
  public void setTriggerChannelEnabled( boolean triggerChannelEnabled )
  {
    this.triggerChannelEnabled = triggerChannelEnabled;
  }

  /**
   * Get the Trigger Source, use TriggerDialogState::outputTriggerSources for the
   * full interpretation.
   * 
   * @return The current Output trigger source
   */
  public String getOutputTriggerSource()
  {
    // Null until first set.
    return outputTriggerSource;
  }

  /**
   * Set the Output trigger source, use TriggerDialogState.outputTriggerSources
   * for the valid values.
   * 
   * @param outputTriggerSource The current Output trigger source
   */
  public void setOutputTriggerSource( String outputTriggerSource )
  {
    this.outputTriggerSource = outputTriggerSource;
  }

}
