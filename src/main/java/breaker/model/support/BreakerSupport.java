package breaker.model.support;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import utils.CommonFiles;

/**
 * What a breaker module offers, read from its breaker support XML: the signals it switches, the
 * number of sources a signal can be assigned to, the hot-swap delay range, glitch lengths, lane
 * widths, trigger options, power injection sync and the measurements it can take.
 */
public class BreakerSupport
{
  private final String part;
  private final List<Signal> signals;
  private final int sourceCount;
  private final int maxDelayMs;
  private final int delayStepMs;
  private final List<String> glitchLengths;
  private final int maxGlitchCycles;
  private final List<String> laneWidths;
  private final List<String> triggerInputs;
  private final List<String> triggerOutputs;
  private final boolean powerInjectionSync;
  private final List<Measurement> measurements;

  private BreakerSupport( Element root )
  {
    this.part = root.getAttribute( "part" );
    List<Signal> signalList = new ArrayList<>();
    for ( Element e : children( root, "Signal" ) )
      signalList.add( new Signal( e.getAttribute( "name" ), e.getAttribute( "group" ), intAttr( e, "defaultSource", 1 ) ) );
    this.signals = Collections.unmodifiableList( signalList );

    Element sources = first( root, "Sources" );
    this.sourceCount = intAttr( sources, "count", 1 );
    this.maxDelayMs = intAttr( sources, "maxDelayMs", 0 );
    this.delayStepMs = intAttr( sources, "delayStepMs", 1 );

    Element glitching = first( root, "Glitching" );
    this.glitchLengths = listAttr( glitching, "lengths" );
    this.maxGlitchCycles = intAttr( glitching, "maxCycles", 1 );
    this.laneWidths = listAttr( first( root, "LaneWidths" ), "values" );
    Element triggering = first( root, "Triggering" );
    this.triggerInputs = listAttr( triggering, "inputs" );
    this.triggerOutputs = listAttr( triggering, "outputs" );
    Element powerInjection = first( root, "PowerInjection" );
    this.powerInjectionSync = powerInjection != null && Boolean.parseBoolean( powerInjection.getAttribute( "sync" ) );

    List<Measurement> measurementList = new ArrayList<>();
    for ( Element e : children( root, "Measurement" ) )
      measurementList.add( new Measurement( e.getAttribute( "name" ), e.getAttribute( "type" ), e.getAttribute( "signal" ),
                                            e.getAttribute( "units" ) ) );
    this.measurements = Collections.unmodifiableList( measurementList );
  }

  /**
   * Read a breaker support file.
   *
   * @throws IllegalArgumentException if the file cannot be read or is not breaker support XML
   */
  public static BreakerSupport fromFile( File file )
  {
    try
    {
      return fromStream( Files.newInputStream( file.toPath() ) );
    }
    catch ( Exception e )
    {
      throw new IllegalArgumentException( "Cannot read breaker support file " + file, e );
    }
  }

  /**
   * Read breaker support XML as reported by a device.
   */
  public static BreakerSupport fromXml( String xml )
  {
    try
    {
      return fromStream( new ByteArrayInputStream( xml.getBytes( StandardCharsets.UTF_8 ) ) );
    }
    catch ( Exception e )
    {
      throw new IllegalArgumentException( "Invalid breaker support XML", e );
    }
  }

  /**
   * The breaker support of a breaker-only device: its part's file (e.g. QTL2999.xml) in the
   * breaker config folder, else the copy shipped with the program.
   *
   * @return null when there is none: the device is no breaker-only device
   */
  public static BreakerSupport ofBreakerOnlyDevice( String partFileName )
  {
    if ( partFileName == null )
      return null;
    File file = new File( CommonFiles.getApplicationBreakerConfigPath(), partFileName );
    if ( file.isFile() )
      return fromFile( file );
    InputStream shipped = BreakerSupport.class.getResourceAsStream( "/DeviceConfig/breaker/" + partFileName );
    try
    {
      return shipped == null ? null : fromStream( shipped );
    }
    catch ( Exception e )
    {
      throw new IllegalArgumentException( "Invalid breaker support " + partFileName, e );
    }
  }

  private static BreakerSupport fromStream( InputStream in ) throws Exception
  {
    try ( in )
    {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setFeature( "http://apache.org/xml/features/disallow-doctype-decl", true );
      Document document = factory.newDocumentBuilder().parse( in );
      Element root = document.getDocumentElement();
      if ( !root.getTagName().equals( "BreakerSupport" ) )
        throw new IllegalArgumentException( "Root element is " + root.getTagName() + ", not BreakerSupport" );
      return new BreakerSupport( root );
    }
  }

  private static List<Element> children( Element root, String tag )
  {
    NodeList nodes = root.getElementsByTagName( tag );
    List<Element> result = new ArrayList<>();
    for ( int i = 0; i < nodes.getLength(); i++ )
      result.add( (Element) nodes.item( i ) );
    return result;
  }

  private static Element first( Element root, String tag )
  {
    List<Element> list = children( root, tag );
    return list.isEmpty() ? null : list.getFirst();
  }

  private static int intAttr( Element e, String name, int defaultValue )
  {
    if ( e == null || e.getAttribute( name ).isBlank() )
      return defaultValue;
    return Integer.parseInt( e.getAttribute( name ).trim() );
  }

  private static List<String> listAttr( Element e, String name )
  {
    if ( e == null || e.getAttribute( name ).isBlank() )
      return List.of();
    return Arrays.stream( e.getAttribute( name ).split( "," ) ).map( String::trim ).toList();
  }

  public String getPart()
  {
    return part;
  }

  public List<Signal> getSignals()
  {
    return signals;
  }

  public int getSourceCount()
  {
    return sourceCount;
  }

  public int getMaxDelayMs()
  {
    return maxDelayMs;
  }

  public int getDelayStepMs()
  {
    return delayStepMs;
  }

  public List<String> getGlitchLengths()
  {
    return glitchLengths;
  }

  public int getMaxGlitchCycles()
  {
    return maxGlitchCycles;
  }

  public List<String> getLaneWidths()
  {
    return laneWidths;
  }

  public List<String> getTriggerInputs()
  {
    return triggerInputs;
  }

  public List<String> getTriggerOutputs()
  {
    return triggerOutputs;
  }

  public boolean isPowerInjectionSync()
  {
    return powerInjectionSync;
  }

  public List<Measurement> getMeasurementsAsList()
  {
    return measurements;
  }

  /**
   * A signal the breaker can switch, assigned to one of the sources.
   */
  public record Signal(String name, String group, int defaultSource)
  {
  }

  /**
   * A measurement the breaker can take; a null-free signal name is empty when it is not tied to
   * one signal (for example the breaker's own supply voltage, type "selfvoltage").
   */
  public record Measurement(String name, String type, String signal, String units)
  {
    public String getType()
    {
      return type;
    }
  }
}
