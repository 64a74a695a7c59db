/*
 * Typed accessors for HTML import settings, each reading one named value from the inherited
 * profile and casting it. Fragment patterns, content start and end markers, ignored tags, section
 * numbering, print font size, the filtered-output file and the character encoding are all read
 * this way. A stored value of the wrong type raises ClassCastException.
 */
package org.jallerex.richDoc.io.imPort.html;

import java.io.File;
import java.nio.charset.Charset;

import org.jallerex.richDoc.io.imPort.ImporterProfileBase;
import org.jallerex.utils.profile.Profile;

public class HtmlImporterProfile extends ImporterProfileBase {

	public HtmlImporterProfile(Profile profile) {
		super(profile);
	}

	public String[] getExcludePatterns() {
		return (String[]) profile.getValue("excludeFragment");
	}

	public String[] getReplacePatterns() {
		return (String[]) profile.getValue("replaceFragment");
	}

	public String getContentStart() {
		return (String) profile.getValue("contentStart");
	}

	/**
	 * Unboxing the stored Boolean throws NullPointerException when the profile holds no value, and
	 * the same holds for the other boolean and float getters.
	 */
	public boolean includeContentStart() {
		return (Boolean) profile.getValue("includeContentStart");
	}

	public String getContentEnd() {
		return (String) profile.getValue("contentEnd");
	}

	public boolean includeContentEnd() {
		return (Boolean) profile.getValue("includeContentEnd");
	}

	public String[] getIgnoreTags() {
		return (String[]) profile.getValue("ignoreTags");
	}

	public boolean numberSections() {
		return (Boolean) profile.getValue("numberSections");
	}

	public float getPrintFontSize() {
		return (Float) profile.getValue("printFontSize");
	}

	public File getOutputFiltered() {
		return (File) profile.getValue("outputFiltered");
	}

	public Charset getEncoding() {
		return (Charset) profile.getValue("characterEncoding");
	}
}
