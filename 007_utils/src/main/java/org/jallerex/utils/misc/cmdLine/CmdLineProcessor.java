/*
 * Base for command-line parsers whose constructor parses the given arguments at once, using the
 * cursor pos. Each argument that starts with "-" goes to processFlag and every other argument goes
 * to processArg. Subclasses override these two methods and consume arguments with equals,
 * startsWith and next, then postCheck runs at the end. Parsing runs inside this superclass
 * constructor, so subclass field initializers have not yet run when the overrides are called.
 * Errors are nested Exception instances with messages localized against this class's resources.
 */
package org.jallerex.utils.misc.cmdLine;

import java.text.MessageFormat;
import java.util.Locale;

import org.jallerex.utils.gui.progress.InterruptException;
import org.jallerex.utils.i18n.MyLocalizable;
import org.jallerex.utils.lang.Exceptions;

public abstract class CmdLineProcessor extends MyLocalizable {

	String[] args;

	/**
	 * Index of the next unconsumed argument; every processFlag or processArg override must advance
	 * it, or process never leaves its loop.
	 */
	private int pos;

	public class Exception extends RuntimeException {

		public Exception(String message) {
			super(message);
		}

	}

	public CmdLineProcessor() {
		this(null, true);
	}

	public CmdLineProcessor(String[] args) {
		this(args, true);
	}

	/**
	 * With exitOnError false, failures are rethrown wrapped. Otherwise the message is printed,
	 * except for an InterruptException, and the JVM exits with status 1.
	 */
	public CmdLineProcessor(String[] args, boolean exitOnError) {
		super(Locale.getDefault());
		this.args = args;
		try {
			if (args != null)
				process();
		} catch (Throwable e) {
			e = Exceptions.unwrap(e);
			if (!exitOnError)
				throw Exceptions.wrap(e);
			if (!(e instanceof InterruptException))
				System.err.println(e.getMessage());
			System.exit(1);
		}
	}

	private void process() {
		while (pos < args.length) {
			String arg = peek();
			if (arg.startsWith("-")) {
				processFlag();
			} else {
				processArg();
			}
		}
		postCheck();
	}

	protected void postCheck() {
	}

	/**
	 * Consumes the argument only on an exact match: for args ["-v"], equals("-v") returns true and
	 * moves pos to 1.
	 */
	protected boolean equals(String expected) {
		if (!peek().equals(expected)) {
			return false;
		} else {
			pos++;
			return true;
		}
	}

	protected boolean startsWith(String expected) {
		if (!peek().startsWith(expected)) {
			return false;
		} else {
			pos++;
			return true;
		}
	}

	protected int nextInt() {
		return Integer.parseInt(next());
	}

	protected long nextLong() {
		return Long.parseLong(next());
	}

	protected double nextDouble() {
		return Double.parseDouble(next());
	}

	/**
	 * The finally block advances pos after peek has produced the value.
	 */
	protected String next() {
		try {
			return peek();
		} finally {
			pos++;
		}
	}

	protected String peek() {
		return peek(0);
	}

	/**
	 * Looking past the end reports the last argument: for args ["-n"] with pos 1, the message is
	 * the "argumentExpectedAfterX" text filled with "-n".
	 */
	protected String peek(int distance) {
		if (args.length == 0) {
			error(s("noArgumentsSpecified"));
		}
		if (pos + distance >= args.length) {
			error(s("argumentExpectedAfterX"), args[args.length - 1]);
		}
		return args[pos + distance];
	}

	protected void processArg() {
		throw error(s("invalidArgumentX"), next());
	}

	protected void processFlag() {
		throw unexpectedFlag(next());
	}

	protected Exception unexpectedFlag(String flag) {
		return error(s("invalidFlagX"), flag);
	}

	/**
	 * Keys are always resolved against CmdLineProcessor's own resources, whatever the subclass.
	 */
	@Override
	public String s(String key) {
		return s(CmdLineProcessor.class, getLocale(), key);
	}

	/**
	 * Never returns, though declared to; the return type lets callers write "throw error(...)" so
	 * the compiler sees the branch end.
	 */
	protected Exception error(String message) {
		throw new Exception(message);
	}

	protected Exception error(String message, Object... args) {
		throw new Exception(MessageFormat.format(message, args));
	}

	protected Exception interrupt() {
		throw new InterruptException();
	}

}
