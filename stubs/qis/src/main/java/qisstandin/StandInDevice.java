// STAND-IN for QIS (the device server) and one power-measurement device with a breaker: not the real QIS.
package qisstandin;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * STAND-IN for one power-measurement device (part QTL1999) with a breaker (its signals, sources,
 * hot-swap, glitching, lanes, triggering, power injection sync and measurements). It keeps every
 * setting, so a query returns what was last set; a reset restores the defaults. Its stream is a
 * sine on 12 V and on its current, sampled every millisecond from the stream's start.
 */
final class StandInDevice
{
  static final String DESCRIPTION = "Power Module (stand-in)";

  /** Stream sample period. */
  private static final long SAMPLE_PERIOD_NS = 1_000_000L;
  private static final int MAX_STRIPES_PER_GET = 4096;
  private static final String[] BREAKER_SIGNALS = { "12V_POWER", "3V3_POWER", "PRSNT", "PERST", "LANE0", "LANE1" };
  private static final int BREAKER_SOURCES = 4;

  private static final String DEFAULT_DEVICE_XML = """
    <?xml version="1.0" encoding="UTF-8"?>
    <Device>
      <Identity><Description>Power Module (stand-in)</Description><Class>PPM</Class><Part>QTL1999</Part><FwVersion>1.0</FwVersion></Identity>
      <Supply>
        <Channel name="12V"><Param name="Voltage" value="12"/></Channel>
        <Feature name="PowerControl" value="1"><Param name="OutputModeCheck" value="1"/></Feature>
        <Feature name="Breaker" value="1"/>
      </Supply>
      <Triggering>
        <Feature name="RecordTrigger" value="1">
          <ParamList name="TriggerOptions"><Value>NONE</Value><Value>EXT</Value></ParamList>
          <ParamList name="TriggerType"><Value>RISING</Value><Value>FALLING</Value></ParamList>
        </Feature>
        <Feature name="TriggerOut" value="1"><ParamList name="TriggerOptions"><Value>NONE</Value><Value>RECORD</Value></ParamList></Feature>
      </Triggering>
      <Measure/>
    </Device>""";

  private static final String BREAKER_SUPPORT_XML = """
    <?xml version="1.0" encoding="UTF-8"?>
    <BreakerSupport part="QTL2999">
      <Sources count="4" maxDelayMs="2000" delayStepMs="10"/>
      <Signals>
        <Signal name="12V_POWER" group="Power" defaultSource="1"/>
        <Signal name="3V3_POWER" group="Power" defaultSource="1"/>
        <Signal name="PRSNT" group="Sideband" defaultSource="2"/>
        <Signal name="PERST" group="Sideband" defaultSource="3"/>
        <Signal name="LANE0" group="Data" defaultSource="4"/>
        <Signal name="LANE1" group="Data" defaultSource="4"/>
      </Signals>
      <Glitching lengths="1us,10us,100us,1ms,10ms,100ms" maxCycles="1000"/>
      <LaneWidths values="x1,x2"/>
      <Triggering inputs="NONE,EXT,SW" outputs="NONE,HOTSWAP,GLITCH"/>
      <PowerInjection sync="true"/>
      <Measurements>
        <Measurement name="12V Voltage" type="voltage" signal="12V_POWER" units="V"/>
        <Measurement name="12V Current" type="current" signal="12V_POWER" units="A"/>
        <Measurement name="Self Voltage" type="selfvoltage" signal="" units="V"/>
      </Measurements>
    </BreakerSupport>""";

  final String rawName = "TCP::QTL1999-02-001";
  private final String deviceXml;
  /** Settings by lower-case command name (without "?"), in their set form. */
  private final Map<String, String> settings = new LinkedHashMap<>();

  /** Settings that exist per channel or group, created with their default when first used. */
  private static final Map<Pattern, String> SETTING_FAMILIES = Map.of(
    Pattern.compile( "trig:[^: ]+:polarity" ), "OFF",
    Pattern.compile( "trig:[^: ]+:level" ), "0",
    Pattern.compile( "stream:avg:\\d+" ), "1" );

  private boolean streaming;
  private long streamStartNanos;
  private long stripesSent;
  private long stripesRead;

  StandInDevice( String deviceXml )
  {
    this.deviceXml = deviceXml != null ? deviceXml : DEFAULT_DEVICE_XML;
    reset();
  }

  private void reset()
  {
    settings.clear();
    settings.put( "run:pow", "ON" );
    settings.put( "conf:out:mode", "5V" );
    settings.put( "record:trigger:pre", "10" );
    settings.put( "record:trigger:mode", "NONE" );
    settings.put( "record:trigger:type", "RISING" );
    settings.put( "stream mode trigger", "OFF" );
    settings.put( "trigger:out:mode", "NONE" );
    settings.put( "stream stats", "OFF" );
    settings.put( "validation stream", "OFF" );
    settings.put( "conf:run:trig:mode", "OFF" );
    settings.put( "config:output:limit:12v:voltage", "12.5" );
    settings.put( "config:output:limit:5v:voltage", "5.5" );
    settings.put( "config:output:limit:3v3:voltage", "3.6" );
    settings.put( "pattern:repeat", "1" );
    settings.put( "run:pattern", "STOP" );
    settings.put( "pat:trig:ext", "OFF" );
    settings.put( "pat:trig:ext:type", "RISING" );
    settings.put( "sig:12v:volt", "12" );
    settings.put( "config:output:12v:pulldown", "OFF" );
    settings.put( "config:output:12v:capacitance", "OFF" );
    settings.put( "fix:12v:shunt", "0.1" );
    // breaker
    String[] defaultSources = { "1", "1", "2", "3", "4", "4" };
    for ( int i = 0; i < BREAKER_SIGNALS.length; i++ )
    {
      settings.put( "sig:" + BREAKER_SIGNALS[ i ].toLowerCase( Locale.ROOT ) + ":sour", defaultSources[ i ] );
      settings.put( "sig:" + BREAKER_SIGNALS[ i ].toLowerCase( Locale.ROOT ) + ":glit:en", "OFF" );
    }
    for ( int source = 1; source <= BREAKER_SOURCES; source++ )
      settings.put( "sour:" + source + ":del", "0" );
    settings.put( "hotswap:state", "PLUGGED" );
    settings.put( "glit:len", "1us" );
    settings.put( "glit:cyc", "1" );
    settings.put( "lane:width", "x2" );
    settings.put( "trig:in", "NONE" );
    settings.put( "trig:out", "NONE" );
    settings.put( "pinj:sync", "OFF" );
  }

  /** Other spellings the program uses for the same setting. */
  private static String canonical( String key )
  {
    return switch ( key )
    {
      case "run:power" -> "run:pow";
      case "config:output:mode" -> "conf:out:mode";
      case "stream stats enabled" -> "stream stats";
      case "signal:12v:voltage" -> "sig:12v:volt";
      default -> key;
    };
  }

  /**
   * @return the reply lines (without the prompt) to a device command
   */
  synchronized String handle( String command )
  {
    String lower = command.toLowerCase( Locale.ROOT );
    switch ( lower )
    {
      case "*tst?":
        return "OK";
      case "run:int?":
        return "NONE";
      case "*idn?":
        return "QTL1999-02-001 " + DESCRIPTION;
      case "fix:idn?":
        return "QTL1999-FIX-01 Stand-in fixture";
      case "config:supports?":
        return deviceXml.strip();
      case "breaker:support?":
        return BREAKER_SUPPORT_XML.strip();
      case "close", "fault reset", "run:glit", "stream mode resolution default":
        return "OK";
      case "conf:def:state", "conf:def:fact":
        reset();
        return "OK";
      case "run:pow up", "run:pow down":
        settings.put( "run:pow", lower.endsWith( "up" ) ? "ON" : "OFF" );
        return "OK";
      case "run:hotswap plug", "run:hotswap pull":
        settings.put( "hotswap:state", lower.endsWith( "plug" ) ? "PLUGGED" : "PULLED" );
        return "OK";
      case "stream stats enable", "stream stats disable":
        settings.put( "stream stats", lower.endsWith( "enable" ) ? "ON" : "OFF" );
        return "OK";
      case "stream stats?":
        return "{\"stripesRead\":" + stripesRead + ",\"stripesSent\":" + stripesSent + "}";
      case "validation stream errors?":
        return "{\"errors\":[]}";
      case "stream text header preview":
        return "{\"0\":[\"12V,Voltage,V\",\"12V,Current,A\"]}";
      case "stream start":
        streaming = true;
        streamStartNanos = System.nanoTime();
        stripesSent = 0;
        return "OK";
      case "stream stop", "stream terminate":
        streaming = false;
        return "OK";
      case "stream?":
        return ( streaming ? "Running" : "Stopped: User" ) + "\nStripes Buffered: 0 of 64";
      case "stream text header":
        return streamStartNanos == 0 ? "Header Not Available"
               : "version=2\ngroup=0," + SAMPLE_PERIOD_NS + "\n12V,Voltage,V\n12V,Current,A";
      default:
        break;
    }
    if ( lower.startsWith( "stream mode power " ) )
      return "OK";
    if ( lower.startsWith( "meas:" ) && lower.endsWith( "?" ) )
      return measurement( lower );
    if ( lower.endsWith( "?" ) )
    {
      String key = known( canonical( lower.substring( 0, lower.length() - 1 ).trim() ) );
      return key != null ? settings.get( key ) : unknown( command );
    }
    // A setting: its name, a space and the value (names may hold spaces: the longest known one).
    int lastSpace = lower.lastIndexOf( ' ' );
    String key = lastSpace < 0 ? null : known( canonical( lower.substring( 0, lastSpace ) ) );
    int valueStart = lastSpace + 1;
    if ( key == null )
      for ( String name : settings.keySet() )
        if ( lower.startsWith( name + " " ) && ( key == null || name.length() > key.length() ) )
        {
          key = name;
          valueStart = name.length() + 1;
        }
    if ( key == null )
      return unknown( command );
    settings.put( key, command.substring( valueStart ).trim() );
    return "OK";
  }

  /**
   * @return the key if it is a setting (a per-channel one is created with its default), else null
   */
  private String known( String key )
  {
    if ( settings.containsKey( key ) )
      return key;
    for ( Map.Entry<Pattern, String> family : SETTING_FAMILIES.entrySet() )
      if ( family.getKey().matcher( key ).matches() )
      {
        settings.put( key, family.getValue() );
        return key;
      }
    return null;
  }

  private static String unknown( String command )
  {
    return "FAIL: 0x40 -Unknown command " + command;
  }

  /** Breaker measurements: a slow sine around the nominal value; zero on a pulled power signal. */
  private String measurement( String query )
  {
    String[] parts = query.substring( 0, query.length() - 1 ).split( ":" );
    double nominal = switch ( parts[ 1 ] )
    {
      case "voltage" -> 12.0;
      case "current" -> 1.0;
      case "selfvoltage" -> 3.3;
      default -> Double.NaN;
    };
    if ( Double.isNaN( nominal ) )
      return unknown( query );
    boolean pulled = parts.length > 2 && settings.get( "hotswap:state" ).equals( "PULLED" );
    double phase = 2 * Math.PI * ( System.nanoTime() / 1e9 ) / 4.0;
    return String.format( Locale.ROOT, "%.4f", pulled ? 0.0 : nominal * ( 1 + 0.05 * Math.sin( phase ) ) );
  }

  /**
   * "stream get": first int (little endian) 5, then the total size in bytes (big endian, as QIS
   * frames it), then in little endian the stripe count of group 0 and per stripe the two channel
   * values as doubles. Samples due since the last call are sent (none when stopped).
   */
  synchronized byte[] streamData()
  {
    int stripes = 0;
    if ( streaming )
    {
      long due = ( System.nanoTime() - streamStartNanos ) / SAMPLE_PERIOD_NS - stripesSent;
      stripes = (int) Math.clamp( due, 0, MAX_STRIPES_PER_GET );
    }
    int size = 12 + stripes * 2 * Double.BYTES;
    ByteBuffer buffer = ByteBuffer.allocate( size ).order( ByteOrder.LITTLE_ENDIAN );
    buffer.putInt( 5 );
    buffer.order( ByteOrder.BIG_ENDIAN ).putInt( size ).order( ByteOrder.LITTLE_ENDIAN );
    buffer.putInt( stripes );
    for ( int i = 0; i < stripes; i++ )
    {
      double t = ( stripesSent + i ) * SAMPLE_PERIOD_NS / 1e9;
      double wave = Math.sin( 2 * Math.PI * t );
      buffer.putDouble( 12.0 + 0.5 * wave );
      buffer.putDouble( 1.0 + 0.2 * wave );
    }
    stripesSent += stripes;
    stripesRead += stripes;
    return buffer.array();
  }
}
