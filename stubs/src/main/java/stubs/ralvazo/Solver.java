/*
 * Stand-in for the solver programs of the application folder (stubs/dynshell/SolverFree.exe,
 * SolverStudent.exe, SolverPro.exe and SolverRemote.exe run it). An equation solver of the whole
 * modelling language is out of its reach: it solves the system parameters alone. It reads the plain
 * model file that stubs/native/jdc.c describes; each system parameter "NAME = expression;" of the
 * data part (and each formal parameter with its default value in a .mod file) is a variable, its
 * expression made of numbers, "time", the parameters before it, + - * / ^, parentheses and sin,
 * cos, exp, sqrt. Modules and elements are passed over.
 * It writes to the -o file the table that 006's PlotLoader reads, titled by the last '*' line: the
 * time from 0 to 1 in steps of 0.01 and each parameter; or else the errors with their line numbers.
 *   -p port       realtime simulation instead: on a connection it answers "ok", then each line
 *                 "get NAME" with the value, "set NAME value" and "run step" (time moves on by
 *                 step) with "ok", a failed one with "error", up to "exit"; the table holds the steps.
 *   -a host:port  solves on the maintenance service of RalvazoServer instead.
 * The other options of its callers (-m roots, -u name, -e email, -c, --hidden, --infinite) are
 * accepted and not used.
 * Usage: Solver <model> -o <output> [-p port | -a host:port]
 */
package stubs.ralvazo;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Solver {
	private static final Pattern PARAMETER = Pattern.compile("\\s*([A-Za-z_]\\w*)\\s*=(.*)", Pattern.DOTALL);
	private static final Pattern TOKEN = Pattern.compile("\\s*(?:(\\d*\\.?\\d+(?:[eE][-+]?\\d+)?)|([A-Za-z_]\\w*))");

	private final Map<String, String> parameters = new LinkedHashMap<String, String>();
	private final StringBuilder errors = new StringBuilder();
	private String title = "", analysis = "";
	private int statements;
	private double time;

	public static void main(String[] args) throws IOException {
		File model = null, output = null;
		String address = null;
		int port = 0;
		for (int i = 0; i < args.length; i++) {
			if ("-o".equals(args[i]))
				output = new File(args[++i]);
			else if ("-p".equals(args[i]))
				port = Integer.parseInt(args[++i]);
			else if ("-a".equals(args[i]))
				address = args[++i];
			else if ("-m".equals(args[i]) || "-u".equals(args[i]) || "-e".equals(args[i]))
				i++;
			else if (!args[i].startsWith("-"))
				model = new File(args[i]);
		}
		if (address != null) {
			solveRemotely(address, model, output);
			return;
		}
		Solver solver = new Solver(model);
		if (solver.errors.length() > 0) {
			write(output, solver.errors.toString());
			System.err.print(solver.errors);
			System.exit(1);
		}
		List<double[]> rows = new ArrayList<double[]>();
		if (port != 0)
			solver.serve(port, rows);
		else
			for (int i = 0; i <= 100; i++) {
				solver.time = i / 100.;
				rows.add(solver.row());
			}
		write(output, solver.table(rows));
	}

	public Solver(File model) throws IOException {
		int part = 0, number = 0, start = 0;
		String statement = "";
		for (String line : Files.readAllLines(model.toPath(), StandardCharsets.ISO_8859_1)) {
			number++;
			if (line.startsWith("*:")) {
				title = line.substring(2).trim();
			} else if (line.startsWith("*")) {
				if (part++ == 1 && !statement.isBlank())
					statement(statement, start, model);
				statement = "";
				analysis = line.substring(1).replace(";", "").trim();
			} else if (part == 1) {
				// ':' starts a comment (or documentation) up to the end of the line
				String[] pieces = line.replaceFirst(":.*", "").split(";", -1);
				for (int i = 0; i < pieces.length; i++) {
					if (statement.isBlank())
						start = number;
					statement += pieces[i] + "\n";
					if (i < pieces.length - 1 && !statement.isBlank()) {
						statement(statement, start, model);
						statement = "";
					}
				}
			}
		}
		if (part == 1 && !statement.isBlank())
			statement(statement, start, model);
	}

	private void statement(String statement, int line, File model) {
		boolean first = statements++ == 0;
		Matcher m = PARAMETER.matcher(statement);
		if (m.matches())
			parameter(m.group(1), m.group(2), line);
		else if (first && model.getName().endsWith(".mod") && statement.contains("/"))
			// the formal nodes and, after '/', the formal parameters with their default values
			for (String formal : statement.substring(statement.indexOf('/') + 1).split(","))
				if ((m = PARAMETER.matcher(formal)).matches())
					parameter(m.group(1), m.group(2), line);
	}

	private void parameter(String name, String expression, int line) {
		try {
			new Expression(expression).parse();
			parameters.put(name, expression);
		} catch (RuntimeException e) {
			errors.append("Error in line " + line + ": " + name + " = " + expression.trim().replaceAll("\\s+", " ") + ": " + e.getMessage() + "\n");
		}
	}

	private double value(String name) {
		if ("time".equals(name))
			return time;
		String expression = parameters.get(name);
		if (expression == null)
			throw new IllegalArgumentException("unknown name " + name);
		return new Expression(expression).parse();
	}

	private double[] row() {
		double[] row = new double[parameters.size() + 1];
		row[0] = time;
		int i = 0;
		for (String name : parameters.keySet())
			row[++i] = value(name);
		return row;
	}

	private String table(List<double[]> rows) {
		StringBuilder b = new StringBuilder("# " + analysis + "\n" + title + "\n  1 ... time\n");
		int i = 1;
		for (String name : parameters.keySet())
			b.append("  ").append(++i).append(" ... ").append(name).append('\n');
		b.append("      time ").append(String.join(" ", parameters.keySet())).append('\n');
		for (double[] row : rows) {
			for (double value : row)
				b.append(String.format(Locale.ROOT, " %14.6e", value));
			b.append('\n');
		}
		return b.toString();
	}

	/**
	 * Realtime simulation for one client, up to "exit" or the end of its connection.
	 */
	private void serve(int port, List<double[]> rows) throws IOException {
		rows.add(row());
		try (ServerSocket server = new ServerSocket(port); Socket socket = server.accept()) {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
			out.println("ok");
			String line;
			while ((line = in.readLine()) != null && !"exit".equals(line.trim())) {
				String[] words = line.trim().split("\\s+");
				String reply = "ok";
				try {
					if ("get".equals(words[0]))
						reply = String.valueOf(value(words[1]));
					else if ("set".equals(words[0]) && parameters.containsKey(words[1]))
						parameters.put(words[1], String.valueOf(Double.parseDouble(words[2])));
					else if ("run".equals(words[0])) {
						time += Double.parseDouble(words[1]);
						rows.add(row());
					} else
						reply = "error";
				} catch (RuntimeException e) {
					reply = "error";
				}
				out.println(reply);
			}
		}
	}

	/**
	 * Puts the model to the maintenance service, which runs the solver on it, and writes the output
	 * that comes back.
	 */
	private static void solveRemotely(String address, File model, File output) throws IOException {
		int colon = address.lastIndexOf(':');
		String text = new String(Files.readAllBytes(model.toPath()));
		try (Socket socket = new Socket(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)))) {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			Writer out = new OutputStreamWriter(socket.getOutputStream());
			out.write("client SolverRemote\nservice solver\nput in:" + text.length() + ":\nrun solver in -o out\nget out:\ncommit\n" + text);
			out.flush();
			String line;
			while (!(line = in.readLine()).startsWith("file "))
				if (line.startsWith("abort "))
					throw new IOException("The solver service aborted: " + line.substring(6));
			while (!"commit".equals(in.readLine()));
			StringWriter result = new StringWriter();
			in.transferTo(result);
			Files.write(output.toPath(), result.toString().getBytes());
		}
	}

	private static void write(File output, String text) throws IOException {
		Files.write(output.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
	}

	/**
	 * Evaluates an expression at the solver's time, by recursive descent.
	 */
	private class Expression {
		private final String text;
		private int pos;

		Expression(String text) {
			this.text = text.trim();
		}

		double parse() {
			double value = sum();
			if (pos < text.length())
				throw new IllegalArgumentException("unexpected " + text.substring(pos).trim());
			return value;
		}

		private boolean eat(char c) {
			while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
				pos++;
			if (pos < text.length() && text.charAt(pos) == c) {
				pos++;
				return true;
			}
			return false;
		}

		private double sum() {
			double value = product();
			while (true) {
				if (eat('+'))
					value += product();
				else if (eat('-'))
					value -= product();
				else
					return value;
			}
		}

		private double product() {
			double value = factor();
			while (true) {
				if (eat('*'))
					value *= factor();
				else if (eat('/'))
					value /= factor();
				else
					return value;
			}
		}

		private double factor() {
			if (eat('-'))
				return -factor();
			double value = atom();
			return eat('^') ? Math.pow(value, factor()) : value;
		}

		private double atom() {
			if (eat('('))
				return closed(sum());
			Matcher m = TOKEN.matcher(text).region(pos, text.length());
			if (!m.lookingAt())
				throw new IllegalArgumentException("a value expected at " + (pos < text.length() ? text.substring(pos) : "the end"));
			pos = m.end();
			if (m.group(1) != null)
				return Double.parseDouble(m.group(1));
			if (!eat('('))
				return value(m.group(2));
			double arg = closed(sum());
			switch (m.group(2)) {
			case "sin":
				return Math.sin(arg);
			case "cos":
				return Math.cos(arg);
			case "exp":
				return Math.exp(arg);
			case "sqrt":
				return Math.sqrt(arg);
			}
			throw new IllegalArgumentException("unknown function " + m.group(2));
		}

		private double closed(double value) {
			if (!eat(')'))
				throw new IllegalArgumentException("')' expected");
			return value;
		}
	}
}
