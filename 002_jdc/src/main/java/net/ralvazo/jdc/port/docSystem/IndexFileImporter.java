/*
 * Standalone tool that reads an indented-free outline of sections and topics and writes
 * indexFile.xml describing an example collection. nextLine keeps the current line and its tokens
 * in shared fields; each parse method expects those fields to hold the line it handles, and it
 * advances past that line. Each top-level section becomes a rootFolder whose directory and type
 * depend on whether its title is submodels. Nested sections become folder elements and topics
 * become file elements. After a section's items, the subdirectories and model files on disk that
 * the outline did not name are written as disabled entries.
 */
package net.ralvazo.jdc.port.docSystem;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashSet;

import org.jallerex.utils.algorithms.DefaultComparator;
import org.jallerex.utils.lang.PathUtils;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.misc.debug.DebugUtils;
import org.jallerex.utils.xml.XmlWriter;

public class IndexFileImporter {
	public static void main(String[] args) throws IOException {
		new IndexFileImporter().run();
	}

	private XmlWriter writer;
	private static final String THEINDEX = "c:\\user\\jdoe\\examples\\release\\theindex";
	private static final String COLLECTION_DIR = "c:\\user\\jdoe\\examples\\release";
	/**
	 * Current trimmed line that is neither blank nor a comment; null at end of input.
	 */
	private String line;
	private BufferedReader reader;

	private void run() throws IOException {
		reader = null;
		writer = null;
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(THEINDEX), StringUtils.UTF8));
			writer = new XmlWriter("indexFile.xml");
			// Primes line and tokens before the loop reads tokens[1].
			nextLine();
			
			writer.writeStartElement("index");
			// Each pass consumes one top-level section through its end line, because parseSection
			// advances the reader.
			while (line != null) {
				// The second token is the section title; 'submodels' in any case selects the
				// submodels tree and .mod files, and anything else selects examples and .prb.
				boolean submodel = "submodels".compareToIgnoreCase(tokens[1]) == 0;  
				String dir = COLLECTION_DIR + (submodel ? "\\submodels" : "\\examples");
				writer.writeStartElement("rootFolder", "path", dir, "type", submodel ? "mod" : "prb");
				parseSection(true, submodel, new File(dir));
				writer.writeEndElement("rootFolder");
			}
			writer.writeEndElement("index");
		} finally {
			if (reader != null) {
				reader.close();
			}
			if (writer != null) {
				writer.close();
			}
		}
	}

	private String[] tokens;

	private File parseSection(boolean root, boolean submodel, File dir) throws IOException {
		if (dir.getName().compareToIgnoreCase("rectilinear") == 0) {
			DebugUtils.breakpoint();
		}
		// Spaces become hyphens, e.g. 'Rigid bodies' becomes Rigid-bodies, and that name is used
		// both as the folder name and as the subdirectory path.
		String sectionName = tokens[1].replace(' ', '-');
		HashSet<File> items = new HashSet<File>();
		if (!root) {
			writer.writeStartElement("folder", "name", sectionName);
		}
		assert hasField(0, "section");
		nextLine();
		File subdir = new File(dir + (root ? "" : "/" + sectionName));
		// If input ends before an end line, tokens is null, isEnd is false, and parseItem throws
		// 'invalid line null'.
		while (!isEnd()) {
			parseItem(subdir, items, submodel);
		}

		if (!isEnd()) {
			throw new IllegalArgumentException("missing end of section " + sectionName);
		}
		nextLine();
		// Accepts directories and files with a .prb or .mod extension in any case; the result is
		// null when subdir does not exist, which skips the disabled pass.
		File[] files = subdir.listFiles(new FileFilter() {

			@Override
			public boolean accept(File pathname) {
				if (pathname.isDirectory()) {
					return true;
				}
				String ext = PathUtils.getExtension(pathname);
				return ext != null && ("prb".compareToIgnoreCase(ext) == 0 ||
							"mod".compareToIgnoreCase(ext) == 0);
			}
		});
		if (files != null) {
			for (File f : files) {
				// items holds the bare names returned by parseSection and parseTopic, so this
				// finds entries on disk that are absent from the outline.
				if (!items.contains(new File(f.getName()))) {	
					writer.writeElement(f.isDirectory() ? "folder" : "file", "name", f.getName(), "disabled", "true");
				}
			}
		}
		if (!root) {
			writer.writeEndElement("folder");
		}
		// Returned as a bare name so that the caller's items set can match names from a directory
		// listing.
		return new File(sectionName);
	}

	private void parseItem(File dir, HashSet<File> items, boolean submodel) throws IOException {
		if (hasField(0, "section")) {
			items.add(parseSection(false, submodel, dir));
		} else if (hasField(0, "topic")) {
			items.add(parseTopic(submodel));
		} else {
			throw new IllegalArgumentException("invalid line " + line);
		}
	}

	private File parseTopic(boolean submodel) throws IOException {
		String topicName = tokens[1];
		// E.g. the topic pendulum in the submodels tree gives pendulum.mod.
		String fileName = topicName + "." + (submodel ? "mod" : "prb");
		writer.writeElement("file", "name", fileName);
		nextLine();
		return new File(fileName);
	}

	private boolean isEnd() {
		return hasField(0, "end");
	}

	private boolean hasField(int index, String value) {
		return tokens != null && tokens.length > index && DefaultComparator.equal(tokens[index], value);
	}

	/**
	 * Skips blank lines and lines starting with ';', trims, and splits with quote handling; it
	 * returns the previous line.
	 */
	private String nextLine() throws IOException {
		String line = this.line;
		do {
			this.line = reader.readLine();
			if (this.line != null) {
				this.line = this.line.trim();
			}
		} while (this.line != null && (this.line.length() == 0 || this.line.startsWith(";")));
		if (this.line != null) {
			tokens = StringUtils.splitQuotedTokens(this.line);
		} else {
			tokens = null;
		}
		return line;
	}
}
