// Stand-in for the update server and the statistics server (not the real services), on loopback:
// java -cp bukkit-standin.jar standin.WebService PORT [RESOURCE=VERSION...]
// A GET with the query resource=ID answers that resource's version as plain text; each POST is
// printed as one line, "submission: " and what it held.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

public final class WebService {

	public static void main(String[] args) throws IOException {
		start(args);
	}

	public static HttpServer start(String... args) throws IOException {
		Map<String, String> versions = new HashMap<>();
		for (int i = 1; i < args.length; i++) {
			String[] pair = args[i].split("=", 2);
			versions.put(pair[0], pair[1]);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			String answer = "";
			if (exchange.getRequestMethod().equals("POST")) {
				System.out.println("submission: " + new BufferedReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).readLine());
			} else {
				answer = versions.get(String.valueOf(exchange.getRequestURI().getQuery()).replaceFirst("^resource=", ""));
			}
			byte[] body = String.valueOf(answer).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.out.println("WebService listening on port " + server.getAddress().getPort());
		return server;
	}
}
