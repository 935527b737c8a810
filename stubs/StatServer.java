// Stand-in for the statistics collector that the telveza SDK reports to; not the real server.
// It prints the path and query of every request and answers 200 with an empty body.
// Run: java stubs/StatServer.java [port]   (port 8080 by default, on localhost)

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

/**
 * Answers every path with 200 and no body, even paths StatManagerTest answers with 404.
 */
public class StatServer {

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange -> {
			System.out.println(exchange.getRequestURI());
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		System.out.println("StatServer listening on http://localhost:" + port);
	}
}
