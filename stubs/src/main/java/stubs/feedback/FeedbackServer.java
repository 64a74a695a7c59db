/*
 * Stand-in for the remote feedback service that 003's FeedbackFrame posts its bug and enhancement
 * reports to (/jallerexWeb/feedback/submit/<type>, reached on localhost:8080 when the LOCAL
 * system property is set), on the JDK's HTTP server. Each posted report is stored as
 * <dir>/<type>/<n>.xml and answered with 200.
 * Usage: FeedbackServer [-p port (8080)] [-d dir (~/.feedbackServer)]
 */
package stubs.feedback;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class FeedbackServer {
	private static final String PATH = "/jallerexWeb/feedback/submit/";

	private final File dir;
	private HttpServer server;

	public FeedbackServer(File dir) {
		this.dir = dir;
	}

	public static void main(String[] args) throws IOException {
		int port = 8080;
		File dir = new File(System.getProperty("user.home"), ".feedbackServer");
		for (int i = 0; i < args.length; i++) {
			if ("-p".equals(args[i]))
				port = Integer.parseInt(args[++i]);
			else if ("-d".equals(args[i]))
				dir = new File(args[++i]);
		}
		new FeedbackServer(dir).start(port);
		System.out.println("Feedback server stand-in on http://localhost:" + port + PATH + ", reports in " + dir);
	}

	public void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext(PATH, this::receive);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void receive(HttpExchange x) throws IOException {
		try {
			String type = x.getRequestURI().getPath().substring(PATH.length());
			if (!"POST".equals(x.getRequestMethod()) || !type.matches("\\w+")) {
				x.sendResponseHeaders(400, -1);
				return;
			}
			File typeDir = new File(dir, type);
			typeDir.mkdirs();
			File file = new File(typeDir, (typeDir.list().length + 1) + ".xml");
			Files.write(file.toPath(), x.getRequestBody().readAllBytes());
			System.out.println("Report stored in " + file);
			x.sendResponseHeaders(200, -1);
		} finally {
			x.close();
		}
	}
}
