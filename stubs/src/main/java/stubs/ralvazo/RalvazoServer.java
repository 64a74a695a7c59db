/*
 * Stand-in for the remote RALVAZO service that 001's Solver Client and Registration Wizard call:
 * /ralvazo/registration, /ralvazo/solver and /ralvazo/stopSolver, on the JDK's HTTP server.
 * Users live in <dir>/users.properties; a password "sent by e-mail" is written to
 * <dir>/mail/<email>.txt and to the console. A session solves its first file with the program
 * that -s names (run as: program <input> -o <output>); without one it answers with a plain
 * summary of the uploaded files.
 * It also runs the maintenance service of the realtime-simulation applet and SolverRemote on TCP
 * (see startService).
 * Usage: RalvazoServer [-p port (8080)] [-m service port (3000)] [-d dir (~/.ralvazoServer)] [-s solver]
 */
package stubs.ralvazo;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class RalvazoServer {
	private static final int CHUNK = 16384;

	private final File dir;
	private final String solver;
	private final Properties users = new Properties();
	private final Map<String, Process> running = new ConcurrentHashMap<String, Process>();
	private HttpServer server;
	private ServerSocket service;

	public RalvazoServer(File dir, String solver) throws IOException {
		this.dir = dir;
		this.solver = solver;
		dir.mkdirs();
		File file = new File(dir, "users.properties");
		if (file.isFile())
			try (InputStream in = new FileInputStream(file)) {
				users.load(in);
			}
	}

	public static void main(String[] args) throws IOException {
		int port = 8080, servicePort = 3000;
		File dir = new File(System.getProperty("user.home"), ".ralvazoServer");
		String solver = null;
		for (int i = 0; i < args.length; i++) {
			if ("-p".equals(args[i]))
				port = Integer.parseInt(args[++i]);
			else if ("-m".equals(args[i]))
				servicePort = Integer.parseInt(args[++i]);
			else if ("-d".equals(args[i]))
				dir = new File(args[++i]);
			else if ("-s".equals(args[i]))
				solver = new File(args[++i]).getAbsolutePath();
		}
		RalvazoServer server = new RalvazoServer(dir, solver);
		server.start(port);
		server.startService(servicePort);
		System.out.println("RALVAZO server stand-in on http://localhost:" + port + "/ralvazo/ and the maintenance service on port "
				+ servicePort + ", data in " + dir);
	}

	public void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/ralvazo/registration", handler(x -> {
			String reply;
			try {
				reply = register(parse(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			} catch (IllegalArgumentException e) {
				reply = error(e.getMessage(), true);
			}
			send(x, reply);
		}));
		server.createContext("/ralvazo/stopSolver", handler(x -> {
			Process p = running.remove(parse(readLine(x.getRequestBody())).getAttribute("id"));
			if (p != null)
				p.destroy();
			send(x, "<bool value=\"" + (p != null) + "\"/>\n");
		}));
		server.createContext("/ralvazo/solver", handler(this::solve));
		server.start();
	}

	public void stop() throws IOException {
		if (server != null)
			server.stop(0);
		if (service != null)
			service.close();
	}

	private interface Exchange {
		void handle(HttpExchange x) throws Exception;
	}

	private static HttpHandler handler(Exchange exchange) {
		return x -> {
			try {
				exchange.handle(x);
			} catch (Exception e) {
				e.printStackTrace();
				if (x.getResponseCode() == -1)
					send(x, error(e.toString(), false));
			} finally {
				x.close();
			}
		};
	}

	//=== Registration =======================================================

	private synchronized String register(Element request) throws IOException {
		String tag = request.getTagName();
		if ("registerUser".equals(tag)) {
			Element info = (Element) request.getElementsByTagName("registrationInfo").item(0);
			String email = checkPassword(info.getAttribute("email"), info.getAttribute("password"));
			users.setProperty(email + ".info", toMarkup(info));
			save();
			return "<void/>";
		}
		String email = request.getAttribute("email").trim().toLowerCase();
		String password = users.getProperty(email + ".password");
		if ("isUserWithPassword".equals(tag))
			return "<bool value=\"" + (password != null) + "\"/>";
		if ("createUserPassword".equals(tag)) {
			if (password != null || email.indexOf('@') < 1)
				throw new IllegalArgumentException("The e-mail address '" + email + "' cannot be registered.");
			users.setProperty(email + ".password", password = createPassword());
			save();
			mail(email, password);
			return "<void/>";
		}
		if ("sendPassword".equals(tag)) {
			if (password == null)
				throw new IllegalArgumentException("The e-mail address '" + email + "' is not registered.");
			mail(email, password);
			return "<void/>";
		}
		if ("getRegistrationInfo".equals(tag)) {
			checkPassword(email, request.getAttribute("password"));
			return users.getProperty(email + ".info",
					"<registrationInfo email=\"" + escape(email) + "\" password=\"" + escape(password) + "\"/>");
		}
		throw new IllegalArgumentException("Unknown request " + tag);
	}

	/**
	 * Returns the lowercased e-mail when the password is the one the server issued for it.
	 */
	private synchronized String checkPassword(String email, String password) {
		email = email.trim().toLowerCase();
		if (password == null || !password.equals(users.getProperty(email + ".password")))
			throw new IllegalArgumentException("Wrong e-mail or password.");
		return email;
	}

	private static String createPassword() {
		SecureRandom random = new SecureRandom();
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < 10; i++)
			b.append("abcdefghijkmnpqrstuvwxyz23456789".charAt(random.nextInt(32)));
		return b.toString();
	}

	private void mail(String email, String password) throws IOException {
		String text = "To: " + email + "\nYour RALVAZO password: " + password + "\n";
		File file = new File(dir, "mail/" + email + ".txt");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		System.out.print(text);
	}

	private void save() throws IOException {
		try (OutputStream out = new FileOutputStream(new File(dir, "users.properties"))) {
			users.store(out, "RALVAZO server stand-in users");
		}
	}

	//=== Solver =============================================================

	/**
	 * Request: a solverSession line, then the bytes of each file it lists. Reply: the session id,
	 * then chunk lines, each followed by its length of one deflate stream of the output.
	 */
	private void solve(HttpExchange x) throws Exception {
		InputStream in = x.getRequestBody();
		Element session = parse(readLine(in));
		Element auth = (Element) session.getElementsByTagName("authentication").item(0);
		x.sendResponseHeaders(200, 0);
		OutputStream out = x.getResponseBody();
		try {
			checkPassword(auth.getAttribute("email"), auth.getAttribute("password"));
		} catch (IllegalArgumentException e) {
			writeln(out, error(e.getMessage() + " Please run the Registration Wizard.", true));
			return;
		}
		File work = Files.createTempDirectory("ralvazoSession").toFile();
		try {
			ArrayList<File> inputs = new ArrayList<File>();
			NodeList files = session.getElementsByTagName("file");
			for (int i = 0; i < files.getLength(); i++) {
				Element f = (Element) files.item(i);
				InputStream data = new ByteArrayInputStream(in.readNBytes(Integer.parseInt(f.getAttribute("length"))));
				File file = new File(work, new File(f.getAttribute("name")).getName());
				Files.copy("true".equals(session.getAttribute("compress")) ? new InflaterInputStream(data) : data, file.toPath());
				inputs.add(file);
			}
			String id = UUID.randomUUID().toString();
			writeln(out, "<string value=\"" + id + "\"/>");
			byte[] output = solver != null ? runSolver(id, inputs.get(0), out) : summary(inputs);

			ByteArrayOutputStream z = new ByteArrayOutputStream();
			try (DeflaterOutputStream deflater = new DeflaterOutputStream(z)) {
				deflater.write(output);
			}
			byte[] bytes = z.toByteArray();
			for (int pos = 0; pos < bytes.length; pos += CHUNK) {
				int length = Math.min(CHUNK, bytes.length - pos);
				boolean last = pos + length == bytes.length;
				writeln(out, "<chunk finished=\"" + last + "\" progress=\"" + 100L * (pos + length) / bytes.length
						+ "\" length=\"" + length + "\"/>");
				out.write(bytes, pos, length);
			}
			out.flush();
		} finally {
			erase(work);
		}
	}

	/**
	 * Runs the solver on the input, with an empty chunk every half second while it works;
	 * /ralvazo/stopSolver ends it. Gives the output file, or the solver's messages without one.
	 */
	private byte[] runSolver(String id, File input, OutputStream out) throws Exception {
		File output = new File(input.getParentFile(), input.getName().replaceFirst("(\\.[^.]*)?$", ".o"));
		File log = new File(input.getParentFile(), "solver.log");
		Process p = new ProcessBuilder(solver, input.getPath(), "-o", output.getPath()).directory(input.getParentFile())
				.redirectErrorStream(true).redirectOutput(log).start();
		running.put(id, p);
		try {
			while (!p.waitFor(500, TimeUnit.MILLISECONDS))
				writeln(out, "<chunk finished=\"false\" progress=\"0\" length=\"0\"/>");
		} finally {
			running.remove(id);
		}
		return Files.readAllBytes((output.isFile() ? output : log).toPath());
	}

	private static byte[] summary(ArrayList<File> inputs) throws IOException {
		StringBuilder b = new StringBuilder("No solver program is set on this server (-s); the files received:\n");
		for (File f : inputs)
			b.append(f.getName()).append(": ").append(Files.readAllLines(f.toPath(), StandardCharsets.ISO_8859_1).size())
					.append(" lines, ").append(f.length()).append(" bytes\n");
		return b.toString().getBytes(StandardCharsets.UTF_8);
	}

	//=== Maintenance service ================================================

	/**
	 * One script a connection, up to "commit": "put NAME:SIZE:" (the file follows the script, SIZE
	 * characters), "allocate port!" (answered with "port N"), "run solver ARGS" (_PORT0_ stands for
	 * that port), "get NAME:". The solver (-s) runs on the files put, and each file got comes back as
	 * "file NAME:SIZE", then "commit" and the files' text.
	 */
	public void startService(int port) throws IOException {
		service = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		new Thread("Maintenance service") {
			public void run() {
				try {
					while (true) {
						Socket socket = service.accept();
						new Thread(() -> session(socket)).start();
					}
				} catch (IOException e) {
					// closed by stop()
				}
			}
		}.start();
	}

	private void session(Socket socket) {
		try (socket) {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			Writer out = new OutputStreamWriter(socket.getOutputStream());
			writeln(out, "RALVAZO maintenance service stand-in");
			Map<String, Integer> puts = new LinkedHashMap<String, Integer>();
			ArrayList<String> gets = new ArrayList<String>();
			String run = null, port = "0", line;
			while (!"commit".equals(line = in.readLine())) {
				if (line.startsWith("put "))
					puts.put(line.substring(4, line.indexOf(':')), Integer.parseInt(line.substring(line.indexOf(':') + 1, line.length() - 1)));
				else if (line.equals("allocate port!"))
					try (ServerSocket free = new ServerSocket(0)) {
						writeln(out, "port " + (port = String.valueOf(free.getLocalPort())));
					}
				else if (line.startsWith("run solver "))
					run = line.substring(11).replace("_PORT0_", port);
				else if (line.startsWith("get "))
					gets.add(line.substring(4, line.length() - 1));
			}
			if (solver == null || run == null) {
				writeln(out, "abort " + (solver == null ? "no solver program is set on this server (-s)" : "nothing to run"));
				return;
			}
			writeln(out, "commit");
			File work = Files.createTempDirectory(dir.toPath(), "session").toFile();
			try {
				for (Map.Entry<String, Integer> put : puts.entrySet()) {
					char[] text = new char[put.getValue()];
					for (int n = 0, count; n < text.length; n += count)
						if ((count = in.read(text, n, text.length - n)) == -1)
							return;
					Files.write(new File(work, put.getKey()).toPath(), new String(text).getBytes());
				}
				ArrayList<String> command = new ArrayList<String>(Arrays.asList(run.split(" ")));
				command.add(0, solver);
				File log = new File(work, "solver.log");
				new ProcessBuilder(command).directory(work).redirectErrorStream(true).redirectOutput(log).start().waitFor();
				StringBuilder files = new StringBuilder();
				for (String get : gets) {
					File file = new File(work, get);
					String text = new String(Files.readAllBytes((file.isFile() ? file : log).toPath()));
					writeln(out, "file " + get + ":" + text.length());
					files.append(text);
				}
				writeln(out, "commit");
				out.write(files.toString());
				out.flush();
			} finally {
				erase(work);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//=== Helpers ============================================================

	private static void erase(File dir) throws IOException {
		try (Stream<java.nio.file.Path> files = Files.walk(dir.toPath())) {
			files.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
		}
	}

	private static void writeln(Writer out, String line) throws IOException {
		out.write(line + "\n");
		out.flush();
	}

	private static Element parse(String markup) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(markup.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1 && b != '\n')
			line.write(b);
		return line.toString(StandardCharsets.UTF_8);
	}

	private static void writeln(OutputStream out, String line) throws IOException {
		out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	private static void send(HttpExchange x, String reply) throws IOException {
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		x.sendResponseHeaders(200, bytes.length);
		x.getResponseBody().write(bytes);
	}

	private static String error(String message, boolean user) {
		return "<error user=\"" + user + "\">" + escape(message.replace("\n", "\\n")) + "</error>";
	}

	private static String toMarkup(Element element) {
		StringBuilder b = new StringBuilder("<").append(element.getTagName());
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++)
			b.append(' ').append(attributes.item(i).getNodeName()).append("=\"").append(escape(attributes.item(i).getNodeValue())).append('"');
		return b.append("/>").toString();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
