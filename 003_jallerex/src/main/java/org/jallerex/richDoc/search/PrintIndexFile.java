/*
 * Command-line tool that opens the index file named by its one positional argument and prints it
 * to a text file, closing the index even if printing fails.
 */
package org.jallerex.richDoc.search;

import java.io.IOException;

import org.jallerex.utils.lang.PathUtils;
import org.jallerex.utils.misc.cmdLine.CmdLineProcessor;

public class PrintIndexFile {
	private Args args;

	private static class Args extends CmdLineProcessor {
		private String input;
		private String output;

		public Args(String[] args) {
			super(args);
		}

		protected void processArg() {
			// Only one positional argument is accepted; a second one is reported as an error.
			if (input == null)
				input = next();
			else
				error("too many arguments");
		}

		@Override
		protected void processFlag() {
			// "-o" takes the following argument as the output path; other flags go to the base
			// processor.
			if (equals("-o"))
				output = next();
			else
				super.processFlag();
		}

		protected void postCheck() {
			if (input == null)
				error("no input file specified");
		}

		public String getInput() {
			return input;
		}

		public String getOutput() {
			// Without -o, the output path is the input path with its extension changed to "txt".
			return output != null ? output : PathUtils.changeExtension(input,
					"txt");
		}
	}

	public PrintIndexFile(Args args) {
		this.args = args;
	}

	public static void main(String[] args) throws IOException {
		new PrintIndexFile(new Args(args)).print();
	}

	private void print() throws IOException {
		IndexFile file = null;
		try {
			file = new IndexFile(args.getInput());
			file.print(args.getOutput());
		} finally {
			// The file stays null if the constructor throws, so close is only called on an opened
			// index.
			if (file != null)
				file.close();
		}
	}
}
