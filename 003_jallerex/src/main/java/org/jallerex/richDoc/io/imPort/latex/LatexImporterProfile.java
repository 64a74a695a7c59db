/*
 * Importer profile for LaTeX that adds the source character encoding, read from the profile's
 * characterEncoding value as a Charset.
 */
package org.jallerex.richDoc.io.imPort.latex;

import java.nio.charset.Charset;

import org.jallerex.richDoc.io.imPort.ImporterProfileBase;
import org.jallerex.utils.profile.Profile;

public class LatexImporterProfile extends ImporterProfileBase {
	public LatexImporterProfile(Profile profile) {
		super(profile);
	}

	public Charset getEncoding() {
		return (Charset) profile.getValue("characterEncoding");
	}
}
