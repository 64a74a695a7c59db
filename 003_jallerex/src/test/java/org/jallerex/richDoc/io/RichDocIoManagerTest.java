package org.jallerex.richDoc.io;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.ZipFile;

import org.jallerex.richDoc.io.imPort.latex.LatexImporter;
import org.jallerex.utils.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The import/export command line, run as its own program (it ends with System.exit).
 */
public class RichDocIoManagerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private String run(String... args) throws Exception {
		ArrayList<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-Duser.home=" + folder.getRoot(), "-cp", System.getProperty("java.class.path"), RichDocIoManager.class.getName()));
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).directory(folder.getRoot()).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes());
		process.waitFor();
		return output;
	}

	@Test
	public void modeRunsWithStoredProfileAndCommandLineValues() throws Exception {
		IOUtils.saveTextFile(new File(folder.getRoot(), "in.tex"),
				"\\documentclass{article}\n\\begin{document}\n\\section{Intro}\nHello.\n\\end{document}\n");
		File profiles = new File(folder.getRoot(), "jallerex/profiles/" + LatexImporter.class.getName());
		profiles.mkdirs();
		IOUtils.saveTextFile(new File(profiles, "mine.profile.xml"), "<profile><field name=\"outputPath\" value=\"book.zip\"/></profile>");
		run("-mode", "LatexImporter", "-profile", "mine", "-inputPath", "in.tex");
		try (ZipFile zip = new ZipFile(new File(folder.getRoot(), "book.zip"))) {
			assertTrue(IOUtils.loadTextFile(zip.getInputStream(zip.getEntry("toc.xml"))).contains("<title>Intro</title>"));
		}

		String help = run("-mode", "LatexImporter", "-h");
		assertTrue(help, help.contains("-inputPath <value>") && help.contains("-outputPath <value>"));
		String error = run("-mode", "LatexExport");
		assertTrue(error, error.contains("Invalid mode LatexExport"));
	}
}
