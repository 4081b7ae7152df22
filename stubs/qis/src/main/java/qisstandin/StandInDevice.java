// STAND-IN for the devices the QIS stand-in offers (power modules, breakers): not real devices.
package qisstandin;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * STAND-IN for one device the QIS stand-in offers ({@link #offered}): a device with a supply (its
 * definition, settings, patterns and stream), a breaker (its signals, sources, hot-swap, glitching,
 * lanes, triggering, power injection sync and measurements), or both; it refuses the commands of
 * what it lacks. It keeps every setting, so a query returns what was last set; a reset restores the
 * defaults. Its stream has two sample-rate groups: group 0, a sine on 12 V and on its current, and
 * group 1, the 5 V output and its current; each is sampled at its group's sample time
 * ("stream:avg:&lt;group&gt;", by default 1 mS and 10 mS) from the stream's start.
 */
final class StandInDevice
{
  /** Default sample time of each stream group. */
  private static final String[] GROUP_SAMPLE_TIMES = { "1mS", "10mS" };
  private static final int MAX_STRIPES_PER_GET = 4096;
  private static final String[] BREAKER_SIGNALS = { "12V_POWER", "3V3_POWER", "PRSNT", "PERST", "LANE0", "LANE1" };
  private static final int BREAKER_SOURCES = 4;

  /** The same definition as the program's DeviceConfig/QTL1999.xml. */
  private static final String DEFAULT_DEVICE_XML = """
    <?xml version="1.0" encoding="UTF-8"?>
    <Device>
      <Identity><Description>Power Module (stand-in)</Description><Class>PPM</Class><Part>QTL1999</Part><FwVersion>1.0</FwVersion></Identity>
      <Supply>
        <Channel name="12V"><Param name="Type" value="Physical"/><Param name="StreamGroup" value="0"/><Param name="NominalVoltage" value="12000mV"/><Param name="MaxVoltage" value="14000mV"/><Param name="OutputLimit" value="true"/></Channel>
        <Channel name="5V"><Param name="Type" value="Physical"/><Param name="StreamGroup" value="1"/><Param name="NominalVoltage" value="5000mV"/><Param name="MaxVoltage" value="6000mV"/><Param name="OutputLimit" value="true"/></Channel>
        <Channel name="3V3"><Param name="Type" value="Alternate"/><Param name="PhysicalChannel" value="5V"/><Param name="NominalVoltage" value="3300mV"/><Param name="MaxVoltage" value="4000mV"/><Param name="OutputLimit" value="true"/></Channel>
        <Feature name="PowerControl" value="1"><Param name="OutputModeCheck" value="true"/></Feature>
        <Feature name="OutputModeSwitch" value="1"><ParamList name="Modes"><Value>5V</Value><Value>3V3</Value></ParamList></Feature>
        <Feature name="PatternGenerator" value="1"/>
        <Feature name="Breaker" value="1"/>
      </Supply>
      <Triggering>
        <Feature name="RecordTrigger" value="1">
          <ParamList name="TriggerOptions"><Value>NONE</Value><Value>EXT</Value></ParamList>
          <ParamList name="TriggerType"><Value>RISING</Value><Value>FALLING</Value></ParamList>
        </Feature>
        <Feature name="TriggerOut" value="1"><ParamList name="TriggerOptions"><Value>NONE</Value><Value>RECORD</Value></ParamList></Feature>
        <Feature name="PatternTrigger" value="1">
          <ParamList name="TriggerOptions"><Value>MANUAL</Value><Value>EXTERNAL</Value></ParamList>
          <ParamList name="TriggerType"><Value>RISING</Value><Value>FALLING</Value></ParamList>
        </Feature>
      </Triggering>
      <Measure/>
      <SelfTest><Feature name="FaultReporting"><Param name="SupportsFaultInterrupt" value="False"/></Feature></SelfTest>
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

  /** A power analysis module: the power module's supply and stream, without its output modes, patterns and breaker. */
  private static final String PAM_DEVICE_XML = """
    <?xml version="1.0" encoding="UTF-8"?>
    <Device>
      <Identity><Description>Power Analysis Module (stand-in)</Description><Class>PAM</Class><Part>QTL1998</Part><FwVersion>1.0</FwVersion></Identity>
      <Supply>
        <Channel name="12V"><Param name="Type" value="Physical"/><Param name="StreamGroup" value="0"/><Param name="NominalVoltage" value="12000mV"/><Param name="MaxVoltage" value="14000mV"/></Channel>
        <Channel name="5V"><Param name="Type" value="Physical"/><Param name="StreamGroup" value="1"/><Param name="NominalVoltage" value="5000mV"/><Param name="MaxVoltage" value="6000mV"/></Channel>
        <Feature name="PowerControl" value="1"/>
      </Supply>
      <Triggering/>
      <Measure/>
    </Device>""";

  final String rawName;
  final String description;
  /** The definition "config:supports?" answers; null for a breaker-only device (no supply, no stream). */
  private final String deviceXml;
  /** What "breaker:support?" answers; null when not asked (the program reads a breaker-only device's from its files). */
  private final String breakerXml;
  private final boolean breaker;
  /** Settings by lower-case command name (without "?"), in their set form. */
  private final Map<String, String> settings = new LinkedHashMap<>();

  /** Settings that exist per channel or group, created with their default when first used. */
  private static final Map<Pattern, String> SETTING_FAMILIES = Map.of(
    Pattern.compile( "trig:[^: ]+:polarity" ), "OFF",
    Pattern.compile( "trig:[^: ]+:level" ), "0",
    Pattern.compile( "fix:[^: ]+:shunt" ), "0.1",
    Pattern.compile( "sig:[^: ]+:volt" ), "0",
    Pattern.compile( "config:output:[^: ]+:(pulldown|capacitance)" ), "OFF",
    Pattern.compile( "config:output:limit:[^: ]+:voltage" ), "0" );

  /** Pattern points per channel (lower case), in time order, each "time,&lt;n&gt;mV,&lt;0|1&gt;". */
  private final Map<String, List<String>> patterns = new LinkedHashMap<>();
  /** When the running pattern ends (System.nanoTime), Long.MAX_VALUE while it cycles; 0 when stopped. */
  private long patternEndNanos;

  private boolean streaming;
  private long streamStartNanos;
  /** Per group: its sample period during the stream and the stripes sent of it. */
  private final long[] periodNanos = new long[ GROUP_SAMPLE_TIMES.length ];
  private final long[] groupStripesSent = new long[ GROUP_SAMPLE_TIMES.length ];
  private long stripesSent;
  private long stripesRead;
  /** Stripes sent while stream validation is on (the device checks each; the stand-in's are all right). */
  private long stripesChecked;

  private StandInDevice( String rawName, String description, String deviceXml, String breakerXml, boolean breaker )
  {
    this.rawName = rawName;
    this.description = description;
    this.deviceXml = deviceXml;
    this.breakerXml = breakerXml;
    this.breaker = breaker;
    reset();
  }

  /**
   * The devices offered, in "$list" order: the power module with a breaker (deviceXml, if given,
   * replaces its definition), a breaker-only device with measurements (part QTL2999), one with only
   * its self voltage (QTL2998), and a power analysis module.
   */
  static List<StandInDevice> offered( String deviceXml )
  {
    return List.of( new StandInDevice( "TCP::QTL1999-02-001", "Power Module (stand-in)", deviceXml != null ? deviceXml : DEFAULT_DEVICE_XML,
                                       BREAKER_SUPPORT_XML, true ),
                    new StandInDevice( "TCP::QTL2999-01-001", "Breaker (stand-in)", null, null, true ),
                    new StandInDevice( "TCP::QTL2998-01-001", "Breaker, self voltage only (stand-in)", null, null, true ),
                    new StandInDevice( "TCP::QTL1998-01-001", "Power Analysis Module (stand-in)", PAM_DEVICE_XML, null, false ) );
  }

  private void reset()
  {
    settings.clear();
    settings.put( "run:pow", "ON" );
    if ( deviceXml != null )
      resetSupply();
    if ( breaker )
      resetBreaker();
  }

  private void resetSupply()
  {
    settings.put( "conf:out:mode", "5V" );
    settings.put( "record:trigger:pre", "10" );
    settings.put( "record:trigger:mode", "NONE" );
    settings.put( "record:trigger:type", "RISING" );
    settings.put( "stream mode trigger", "OFF" );
    settings.put( "trigger:out:mode", "NONE" );
    settings.put( "stream stats", "OFF" );
    for ( int group = 0; group < GROUP_SAMPLE_TIMES.length; group++ )
      settings.put( "stream:avg:" + group, GROUP_SAMPLE_TIMES[ group ] );
    settings.put( "validation stream", "OFF" );
    settings.put( "conf:run:trig:mode", "OFF" );
    settings.put( "config:output:limit:12v:voltage", "14000" );
    settings.put( "config:output:limit:5v:voltage", "6000" );
    settings.put( "config:output:limit:3v3:voltage", "4000" );
    settings.put( "pattern:repeat", "1" );
    settings.put( "pat:trig:ext", "OFF" );
    settings.put( "pat:trig:ext:type", "RISING" );
    settings.put( "sig:12v:volt", "12000" );
    settings.put( "sig:5v:volt", "5000" );
    settings.put( "sig:3v3:volt", "3300" );
    patterns.clear();
    patternEndNanos = 0;
    settings.put( "config:output:12v:pulldown", "OFF" );
    settings.put( "config:output:12v:capacitance", "OFF" );
    settings.put( "fix:12v:shunt", "0.1" );
  }

  private void resetBreaker()
  {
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
      default -> key.replaceFirst( "^signal:([^: ]+):voltage$", "sig:$1:volt" );
    };
  }

  /**
   * @return the reply lines (without the prompt) to a device command
   */
  synchronized String handle( String command )
  {
    String lower = command.toLowerCase( Locale.ROOT );
    if ( !has( lower ) )
      return unknown( command );
    switch ( lower )
    {
      case "*tst?":
        return "OK";
      case "run:int?":
        return "NONE";
      case "*idn?":
        return rawName.substring( rawName.indexOf( "::" ) + 2 ) + " " + description;
      case "fix:idn?":
        return "QTL1999-FIX-01 Stand-in fixture";
      case "config:supports?":
        return deviceXml.strip();
      case "breaker:support?":
        return breakerXml.strip();
      case "close", "fault reset", "run:glit", "stream mode resolution default":
        return "OK";
      case "conf:def:state", "conf:def:fact":
        reset();
        return "OK";
      case "*rst":
        streaming = false;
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
        return "{\"stripesChecked\":" + stripesChecked + ",\"errors\":[]}";
      case "stream text header preview":
        return "{\"0\":[\"12V,Voltage,V\",\"12V,Current,A\"],\"1\":[\"5V,Voltage,V\",\"5V,Current,A\"]}";
      case "stream start":
        streaming = true;
        streamStartNanos = System.nanoTime();
        stripesSent = 0;
        stripesChecked = 0;
        for ( int group = 0; group < periodNanos.length; group++ )
        {
          long period = timeNanos( settings.get( "stream:avg:" + group ) );
          periodNanos[ group ] = period > 0 ? period : timeNanos( GROUP_SAMPLE_TIMES[ group ] );
          groupStripesSent[ group ] = 0;
        }
        return "OK";
      case "stream stop", "stream terminate":
        streaming = false;
        return "OK";
      case "stream?":
        return ( streaming ? "Running" : "Stopped: User" ) + "\nStripes Buffered: 0 of 64";
      case "stream text header":
        return streamStartNanos == 0 ? "Header Not Available"
               : "version=2\ngroup=0," + periodNanos[ 0 ] + "\n12V,Voltage,V\n12V,Current,A\ngroup=1," + periodNanos[ 1 ]
                 + "\n5V,Voltage,V\n5V,Current,A";
      default:
        break;
    }
    if ( lower.startsWith( "run:pattern" ) || lower.contains( ":pattern:" ) )
      return pattern( lower, command );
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

  /** Whether the device has what the command is about: a supply (definition, stream, patterns, fixture) or a breaker. */
  private boolean has( String lower )
  {
    if ( lower.startsWith( "stream" ) || lower.startsWith( "validation " ) || lower.startsWith( "config:supports" ) || lower.startsWith( "fix:" )
         || lower.contains( "pattern" ) )
      return deviceXml != null;
    if ( lower.startsWith( "breaker:" ) )
      return breakerXml != null;
    return breaker || !( lower.startsWith( "meas:" ) || lower.startsWith( "run:hotswap" ) || lower.equals( "run:glit" ) );
  }

  /**
   * @return the key if it is a setting (a per-channel one is created with its default), else null
   */
  private String known( String key )
  {
    if ( settings.containsKey( key ) )
      return key;
    for ( Map.Entry<Pattern, String> family : SETTING_FAMILIES.entrySet() )
      if ( deviceXml != null && family.getKey().matcher( key ).matches() )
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

  /**
   * The pattern generator: "SIGnal:&lt;ch&gt;:PATtern:ADD time,&lt;n&gt;mV,&lt;0|1&gt;", ":DELete &lt;i&gt;", ":CLEAR",
   * ":DUMP" (a title line, then "i,time,&lt;n&gt;mV,&lt;0|1&gt;" lines or NO POINTS); "RUN:PATtern
   * &lt;n|cycle|stop|end&gt;" and "RUN:PATtern?" (RUNNING or STOPPED: n runs end after n pattern lengths).
   */
  private String pattern( String lower, String command )
  {
    if ( lower.equals( "run:pattern?" ) )
      return patternEndNanos != 0 && System.nanoTime() < patternEndNanos ? "RUNNING" : "STOPPED";
    if ( lower.startsWith( "run:pattern " ) )
    {
      String option = lower.substring( "run:pattern ".length() ).trim();
      long lengthNanos = 0;
      for ( List<String> points : patterns.values() )
        for ( String point : points )
          lengthNanos = Math.max( lengthNanos, timeNanos( point.split( "," )[ 0 ] ) );
      switch ( option )
      {
        case "stop", "end" -> patternEndNanos = 0;
        case "cycle" -> patternEndNanos = Long.MAX_VALUE;
        default ->
        {
          if ( !option.matches( "\\d+" ) )
            return unknown( command );
          patternEndNanos = System.nanoTime() + Math.max( 1, lengthNanos ) * Long.parseLong( option );
        }
      }
      return "OK";
    }
    String[] parts = lower.split( ":", 4 );
    if ( parts.length < 4 || !( parts[ 0 ].equals( "signal" ) || parts[ 0 ].equals( "sig" ) ) )
      return unknown( command );
    List<String> points = patterns.computeIfAbsent( parts[ 1 ], k -> new ArrayList<>() );
    String op = parts[ 3 ];
    if ( op.equals( "clear" ) )
      points.clear();
    else if ( op.equals( "dump" ) )
    {
      StringBuilder dump = new StringBuilder( parts[ 1 ].toUpperCase( Locale.ROOT ) + " PATTERN" );
      for ( int i = 0; i < points.size(); i++ )
        dump.append( '\n' ).append( i ).append( ',' ).append( points.get( i ) );
      return points.isEmpty() ? dump + "\nNO POINTS" : dump.toString();
    }
    else if ( op.startsWith( "add " ) )
    {
      String point = command.substring( command.length() - op.length() + 4 ).trim();
      String[] items = point.split( "," );
      if ( items.length != 3 || timeNanos( items[ 0 ] ) < 0 || !items[ 1 ].toLowerCase( Locale.ROOT ).matches( "-?\\d+mv" )
           || !items[ 2 ].matches( "[01]" ) )
        return "FAIL: 0x41 -Bad pattern point " + point;
      points.add( point );
      points.sort( Comparator.comparingLong( p -> timeNanos( p.split( "," )[ 0 ] ) ) );
    }
    else if ( op.startsWith( "delete " ) )
    {
      String index = op.substring( "delete ".length() ).trim();
      if ( !index.matches( "\\d+" ) || Integer.parseInt( index ) >= points.size() )
        return "FAIL: 0x41 -No pattern point " + index;
      points.remove( Integer.parseInt( index ) );
    }
    else
      return unknown( command );
    return "OK";
  }

  /** A pattern time ("250uS", "10mS", "1S") in ns; -1 if it is none. */
  private static long timeNanos( String time )
  {
    var m = Pattern.compile( "(\\d+)(us|ms|s)" ).matcher( time.trim().toLowerCase( Locale.ROOT ) );
    if ( !m.matches() )
      return -1;
    long value = Long.parseLong( m.group( 1 ) );
    return switch ( m.group( 2 ) )
    {
      case "us" -> value * 1_000L;
      case "ms" -> value * 1_000_000L;
      default -> value * 1_000_000_000L;
    };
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
   * frames it), then in little endian the stripe count of each group by group id and the stripes
   * of the groups, fastest group first, each stripe the group's two channel values as doubles.
   * Samples due since the last call are sent (none when stopped).
   */
  synchronized byte[] streamData()
  {
    int groups = periodNanos.length;
    int[] stripes = new int[ groups ];
    int total = 0;
    for ( int group = 0; streaming && group < groups; group++ )
    {
      long due = ( System.nanoTime() - streamStartNanos ) / periodNanos[ group ] - groupStripesSent[ group ];
      stripes[ group ] = Math.clamp( due, 0, MAX_STRIPES_PER_GET );
      total += stripes[ group ];
    }
    int size = 8 + 4 * groups + total * 2 * Double.BYTES;
    ByteBuffer buffer = ByteBuffer.allocate( size ).order( ByteOrder.LITTLE_ENDIAN );
    buffer.putInt( 5 );
    buffer.order( ByteOrder.BIG_ENDIAN ).putInt( size ).order( ByteOrder.LITTLE_ENDIAN );
    for ( int count : stripes )
      buffer.putInt( count );
    Integer[] fastestFirst = new Integer[ groups ];
    Arrays.setAll( fastestFirst, group -> group );
    Arrays.sort( fastestFirst, Comparator.comparingLong( group -> periodNanos[ group ] ) );
    for ( int group : fastestFirst )
    {
      for ( int i = 0; i < stripes[ group ]; i++ )
      {
        double t = ( groupStripesSent[ group ] + i ) * periodNanos[ group ] / 1e9;
        double wave = Math.sin( 2 * Math.PI * t );
        buffer.putDouble( group == 0 ? 12.0 + 0.5 * wave : 5.0 + 0.05 * wave );
        buffer.putDouble( group == 0 ? 1.0 + 0.2 * wave : 0.5 + 0.1 * wave );
      }
      groupStripesSent[ group ] += stripes[ group ];
    }
    stripesSent += stripes[ 0 ];
    stripesRead += stripes[ 0 ];
    if ( settings.get( "validation stream" ).equalsIgnoreCase( "on" ) )
      stripesChecked += total;
    return buffer.array();
  }
}
