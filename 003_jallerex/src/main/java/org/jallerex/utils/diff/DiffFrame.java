/*
 * Runs a diff from the command line and shows it in a window. main parses the arguments and builds
 * the frame around a DiffView. A DiffEngine then writes into that view's output, going entry by
 * entry when both arguments are zip files. Only after that is the document built and the frame
 * shown.
 */
package org.jallerex.utils.diff;

import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.io.IOException;
import java.util.LinkedList;

import javax.swing.JScrollPane;

import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.lang.OptionsCache;
import org.jallerex.utils.swing.MyFrame;
import org.jallerex.utils.swing.MySwingUtils;

public class DiffFrame extends MyFrame {

	private DiffView richView;

	private static class Line {
		private String text;
		private OutputType type;

		public Line(String text, OutputType type) {
			this.text = text;
			this.type = type;
		}
	}

	private LinkedList<Line> lines = new LinkedList<Line>();
	private boolean newLine = true;

	public DiffFrame(String path1, String path2) {

		setTitle("Diff");

		makeMainWindow(true);

		richView = new DiffView(path1, path2);
		getContentPane().add(new JScrollPane(richView));
	}

	public static void main(String[] args) throws IOException {

		MySwingUtils.initLookAndFeel();

		new OptionsCache("diff.xml");

		DiffArguments parsedArgs = new DiffArguments(args);

		DiffFrame frame = new DiffFrame(parsedArgs.getFile1(), parsedArgs
				.getFile2());

		DiffEngine diffEngine = new DiffEngine(parsedArgs, frame.getOutput());

		if (IOUtils.isZipFile(args[0]) && IOUtils.isZipFile(args[1]))
			diffEngine.diffZipFiles();
		else
			diffEngine.diffSingleFiles();

		// The view turns its collected lines into a document only here, after the engine has
		// finished writing.
		frame.richView.buildDocument();

		// When no saved frame state is restored, pack sizes the frame to the document, within the
		// screen so that a long document scrolls.
		if (!OptionsCache.restoreFrameState(frame)) {
			frame.pack();
			Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
			frame.setSize(Math.min(frame.getWidth(), screen.width), Math.min(frame.getHeight(), screen.height));
		}
		frame.setVisible(true);
	}

	private DiffEngineOutput getOutput() {
		return richView.getOutput();
	}

	/**
	 * Appends text to the current line and starts a new line with this type only after println, so
	 * a line keeps the type of its first fragment.
	 */
	protected void print(String text, OutputType type) {
		Line line;
		if (newLine) {
			line = new Line("", type);
			lines.addLast(line);
		} else {
			line = lines.getLast();
		}
		line.text += text;
		newLine = false;
	}

	protected void println(String text, OutputType type) {
		print(text, type);
		newLine = true;
	}

}
