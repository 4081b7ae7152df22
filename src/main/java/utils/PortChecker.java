package utils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Port probes used to find or start QIS.
 */
public class PortChecker
{
	private PortChecker()
	{
	}

	/** True when something accepts a connection on host:port within timeoutMs. */
	public static boolean isServicePresent(String host, int port, int timeoutMs)
	{
		try (Socket socket = new Socket())
		{
			socket.connect(new InetSocketAddress(host, port), timeoutMs);
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/** True when a server socket can be bound on the port here. */
	public static boolean isServerSocketAvailable(int port)
	{
		try (ServerSocket ignored = new ServerSocket(port))
		{
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}
}
