/*
 * Typed getters for importer settings, each reading one named profile key and casting it, so a
 * value of another type under that key throws ClassCastException.
 */
package org.jallerex.richDoc.io.imPort;

import java.util.Locale;

import org.jallerex.richDoc.io.ProfileBase;
import org.jallerex.richDoc.model.DocumentClass;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.profile.Profile;

public class ImporterProfileBase extends ProfileBase{

    public ImporterProfileBase(Profile profile) {
	super(profile);
    }
    public String [] getIncludeFile() {
	return (String[]) profile.getValue("includeFile");
    }
    public String [] getExcludeFile() {
	return (String[]) profile.getValue("excludeFile");
    }
    /**
     * The language is stored as a string and converted by StringUtils.
     */
    public Locale getLanguage() {
	return StringUtils.getLocale((String) profile.getValue("language"));
    }
    public DocumentClass getDocumentClass() {
	return (DocumentClass) profile.getValue("documentClass");
    }
}
