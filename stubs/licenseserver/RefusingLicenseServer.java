/*
 * Stand-in for the license server (licenses.example), which can't be had here. It refuses every
 * request with 403 Forbidden and never hands out an unlock code. stubs/hosts points
 * licenses.example at this machine, where it listens on the loopback address, port 80.
 */
package licenseserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class RefusingLicenseServer implements AutoCloseable
{
	private final HttpServer server;

	public RefusingLicenseServer() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
		server.createContext("/", exchange -> {
			exchange.getRequestBody().readAllBytes();
			exchange.sendResponseHeaders(403, -1);
			exchange.close();
		});
		server.start();
	}

	@Override
	public void close()
	{
		server.stop(0);
	}
}
