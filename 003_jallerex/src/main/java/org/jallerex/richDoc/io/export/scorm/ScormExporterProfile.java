/*
 * Reads the SCORM exporter's settings from the profile: stylesheet source and local paths, page
 * charset, bottom line, SCORM version (default cam13) and whether empty activities are omitted
 * (default true).
 */
package org.jallerex.richDoc.io.export.scorm;

import java.nio.charset.Charset;

import org.jallerex.richDoc.io.ProfileBase;
import org.jallerex.utils.profile.Profile;

public class ScormExporterProfile extends ProfileBase {

	protected ScormExporterProfile(Profile profile) {
		super(profile);
	}

	public String getStyleSheetPath() {
		return profile.getValueAsString("styleSheetPath");
	}

	public String getStyleSheetLocalPath() {
		return profile.getValueAsString("styleSheetLocalPath");
	}

	public Charset getCharset() {
		// The cast expects the profile to hold a Charset for this key.
		return (Charset) profile.getValue("characterEncoding");
	}

	public String getBottomLine() {
		return profile.getValueAsString("bottomLine");
	}

	public ScormVersion getScormVersion() {
		return profile.getValue("compatibility", ScormVersion.cam13);
	}

	public boolean omitEmptyActivities() {
		return profile.getValue("omitEmptyActivities", true);
	}
	
}
