/*
 * Imports a LaTeX file into a document. The profile supplies the input path, output path, language
 * and the fineCounter flag. run parses the file, sets the locale on the document and its root
 * section, and saves the result split at the document class's split level. main lets the user pick
 * a profile in a dialog, runs the import once, then exits.
 */
package org.jallerex.richDoc.io.imPort.latex;

import java.io.IOException;
import java.util.Locale;

import org.jallerex.richDoc.io.ConsoleProfileLogger;
import org.jallerex.richDoc.io.IProfileLogger;
import org.jallerex.richDoc.io.imPort.ImporterBase;
import org.jallerex.richDoc.io.imPort.ImporterProfileBase;
import org.jallerex.richDoc.model.Document;
import org.jallerex.richDoc.model.WriteXmlContext;
import org.jallerex.utils.lang.OptionsCache;
import org.jallerex.utils.profile.Profile;
import org.jallerex.utils.swing.MySwingUtils;

public class LatexImporter extends ImporterBase {
	private LatexImporterProfile profile;

	public LatexImporter(Profile profile, Locale locale, IProfileLogger logger) throws IOException {
		super(profile, locale, logger);
	}

	@Override
	protected ImporterProfileBase createProfile(Profile profile) {
		// Keeps the typed profile so that run can use its getters.
		return this.profile = new LatexImporterProfile(profile);
	}

	@Override
	public void run() throws IOException {
		LatexDocumentParser parser = new LatexDocumentParser(profile.getInputPath());
		parser.setFineNumbers(profile.getValue("fineCounter", false));
		Document doc = parser.parse();
		WriteXmlContext context = new WriteXmlContext(profile.getOutputPath(), doc.getDocumentClass().getSplitLevel());
		doc.setLocale(profile.getLanguage());
		doc.getRootSection().setLocale(profile.getLanguage());
		doc.save(context);
	}

	public static void main(String[] args) throws IOException {
		MySwingUtils.initLookAndFeel();
		new OptionsCache(".test.xml");
		Profile profile = askForProfile(LatexImporter.class, Locale.ENGLISH);
		if (profile != null) {
			LatexImporter importer = new LatexImporter(profile, Locale.ENGLISH, new ConsoleProfileLogger());
			importer.run();
		}
		// Exits explicitly so that threads started by the Swing dialog cannot keep the JVM alive.
		System.exit(0);

	}
}
