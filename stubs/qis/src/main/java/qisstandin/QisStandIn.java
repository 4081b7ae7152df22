// STAND-IN for QIS (the device server) and the devices it offers (StandInDevice.offered): not the real QIS.
package qisstandin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * STAND-IN for QIS (the server through which the program reaches its devices) and the devices it
 * offers (see {@link StandInDevice#offered}). It is not QIS: it offers only what the program sends,
 * on this machine only (127.0.0.1), so the program runs and is tested where no QIS or device exists.
 * <p>
 * Wire form: on accept it writes a banner; then each "\r\n"-terminated command line is answered
 * with its value lines and a "&gt;" prompt line in one write ("stream get" is answered in binary).
 * "$..." commands are the server's; "&lt;device&gt; &lt;command&gt;" go to the device.
 * <p>
 * Start: java -jar stubs/qis/target/qis-standin-1.0.0-SNAPSHOT.jar [--port 9722] [--rest-port 9780]
 * [--device-xml FILE] (the first device's definition). The REST port only accepts connections (the
 * program only checks it is there).
 */
public final class QisStandIn implements AutoCloseable
{
  public static final int DEFAULT_PORT = 9722;
  public static final int DEFAULT_REST_PORT = 9780;
  /** What "$version" answers: "v" + the app.expected.qis.version the program checks. */
  public static final String VERSION = "v1.0.0";

  private final ServerSocket commandServer;
  private final ServerSocket restServer;
  private final List<StandInDevice> devices;
  private volatile boolean running = true;

  /**
   * Start listening. A port of 0 takes a free port; a rest port below 0 opens no REST port.
   */
  public QisStandIn( int port, int restPort, String deviceXml ) throws IOException
  {
    InetAddress loopback = InetAddress.getLoopbackAddress();
    this.devices = StandInDevice.offered( deviceXml );
    this.commandServer = new ServerSocket( port, 50, loopback );
    this.restServer = restPort < 0 ? null : new ServerSocket( restPort, 50, loopback );
    daemon( "standin-accept", this::acceptCommands );
    if ( restServer != null )
      daemon( "standin-rest", this::acceptRest );
  }

  public QisStandIn( int port ) throws IOException
  {
    this( port, -1, null );
  }

  public int getPort()
  {
    return commandServer.getLocalPort();
  }

  public String getDeviceName()
  {
    return devices.getFirst().rawName;
  }

  private static void daemon( String name, Runnable runnable )
  {
    Thread thread = new Thread( runnable, name );
    thread.setDaemon( true );
    thread.start();
  }

  private void acceptCommands()
  {
    while ( running )
    {
      try
      {
        Socket socket = commandServer.accept();
        daemon( "standin-client", () -> serve( socket ) );
      }
      catch ( IOException e )
      {
        return;
      }
    }
  }

  private void acceptRest()
  {
    while ( running )
    {
      try ( Socket socket = restServer.accept() )
      {
        socket.getOutputStream().flush();
      }
      catch ( IOException e )
      {
        if ( restServer.isClosed() )
          return;
      }
    }
  }

  private void serve( Socket socket )
  {
    try ( socket; InputStream in = socket.getInputStream(); OutputStream out = socket.getOutputStream() )
    {
      out.write( ( "QIS stand-in " + VERSION + "\r\n>" ).getBytes( StandardCharsets.UTF_8 ) );
      out.flush();
      String line;
      while ( running && ( line = readLine( in ) ) != null )
      {
        if ( line.isBlank() )
          continue;
        out.write( answer( line.trim() ) );
        out.flush();
      }
    }
    catch ( IOException e )
    {
      // The program closed the connection (or a probe connected and left).
    }
  }

  private static String readLine( InputStream in ) throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    int b;
    while ( ( b = in.read() ) != -1 )
    {
      if ( b == '\n' )
        return bytes.toString( StandardCharsets.UTF_8 ).replace( "\r", "" );
      bytes.write( b );
    }
    return bytes.size() > 0 ? bytes.toString( StandardCharsets.UTF_8 ) : null;
  }

  byte[] answer( String command )
  {
    if ( command.startsWith( "$" ) )
      return text( serverCommand( command ) );
    int space = command.indexOf( ' ' );
    String target = space < 0 ? command : command.substring( 0, space );
    StandInDevice device = devices.stream().filter( d -> d.rawName.equalsIgnoreCase( target ) ).findFirst().orElse( null );
    if ( device == null )
      return text( "FAIL: 0x42 -Device " + target + " Invalid or No Longer Valid" );
    String deviceCommand = space < 0 ? "" : command.substring( space + 1 ).trim();
    if ( deviceCommand.equalsIgnoreCase( "stream get" ) )
      return device.streamData();
    return text( device.handle( deviceCommand ) );
  }

  private String serverCommand( String command )
  {
    String lower = command.toLowerCase();
    if ( lower.equals( "$version" ) )
      return VERSION;
    if ( lower.equals( "$list" ) || lower.startsWith( "$list " ) )
    {
      StringBuilder list = new StringBuilder();
      for ( int i = 0; i < devices.size(); i++ )
        list.append( i == 0 ? "" : "\n" ).append( i + 1 ).append( ") " ).append( devices.get( i ).rawName ).append( ' ' )
            .append( devices.get( i ).description );
      return list.toString();
    }
    if ( lower.equals( "$scanerrors" ) )
      return "{}";
    if ( lower.startsWith( "$addqpsinstance " ) || lower.equals( "$hideterminal" ) || lower.equals( "$showterminal" )
         || lower.startsWith( "$showterminal " ) )
      return "OK";
    if ( lower.equals( "$shutdown" ) )
    {
      daemon( "standin-shutdown", this::close );
      return "OK";
    }
    return "FAIL: 0x40 -Unknown command " + command;
  }

  private static byte[] text( String reply )
  {
    return ( reply.replace( "\n", "\r\n" ).replace( "\r\r\n", "\r\n" ) + "\r\n>" ).getBytes( StandardCharsets.UTF_8 );
  }

  @Override
  public void close()
  {
    running = false;
    try
    {
      commandServer.close();
      if ( restServer != null )
        restServer.close();
    }
    catch ( IOException e )
    {
      // closing anyway
    }
  }

  public static void main( String[] args ) throws Exception
  {
    int port = DEFAULT_PORT;
    int restPort = DEFAULT_REST_PORT;
    String deviceXml = null;
    for ( int i = 0; i < args.length; i++ )
    {
      switch ( args[ i ] )
      {
        case "--port" -> port = Integer.parseInt( args[ ++i ] );
        case "--rest-port" -> restPort = Integer.parseInt( args[ ++i ] );
        case "--device-xml" -> deviceXml = Files.readString( Path.of( args[ ++i ] ) );
        default ->
        {
          System.err.println( "usage: QisStandIn [--port N] [--rest-port N] [--device-xml FILE]" );
          System.exit( 2 );
        }
      }
    }
    QisStandIn standIn = new QisStandIn( port, restPort, deviceXml );
    System.out.println( "QIS stand-in " + VERSION + " on 127.0.0.1:" + standIn.getPort() + " (rest " + restPort + "), device "
                        + standIn.getDeviceName() );
    while ( standIn.running )
      Thread.sleep( 500 );
  }
}
