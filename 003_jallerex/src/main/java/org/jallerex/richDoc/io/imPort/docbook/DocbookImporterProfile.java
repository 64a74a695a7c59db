/*
 * Typed accessors over a Profile's values. Each accessor looks up one fixed key and casts the
 * result to the expected type. The boolean and float accessors unbox their values, so an absent
 * key throws NullPointerException.
 */
package org.jallerex.richDoc.io.imPort.docbook;

import java.io.File;
import java.util.Locale;

import org.jallerex.richDoc.io.imPort.ImporterProfileBase;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.profile.Profile;

public class DocbookImporterProfile extends ImporterProfileBase {

    public DocbookImporterProfile(Profile profile) {
        super(profile);
    }

    public String getMainFile() {
        return (String) profile.getValue("mainFile");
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

    @Override
    public Locale getLanguage() {
        // The language is stored as a string and turned into a Locale by StringUtils.getLocale.
        return StringUtils.getLocale((String) profile.getValue("language"));
    }

    public boolean createToc() {
        return (Boolean) profile.getValue("createToc");
    }

    public boolean createShortToc() {
        return (Boolean) profile.getValue("createShortToc");
    }
}
