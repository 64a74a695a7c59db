/*
 * Typed view over a Profile for LaTeX export; getters read fixed keys and cast their values, and
 * getCharset and isAsciiCharacterEncoding are derived from the stored CharacterEncoding.
 */
package org.jallerex.richDoc.io.export.latex;

import java.io.File;
import java.nio.charset.Charset;

import org.jallerex.richDoc.io.ProfileBase;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.profile.Profile;

public class LatexExportProfile extends ProfileBase {

    protected LatexExportProfile(Profile profile) {
        super(profile);
    }

    /**
     * A null, empty or "/" localPath yields "", meaning no prefix; any other value is passed
     * through StringUtils.removeQuotes with "/" and then gets a slash appended.
     */
    public String getPathPrefix() {
        String value = (String) profile.getValue("localPath");
        if (value != null && value.length() != 0 && !value.equals("/")) {
            return StringUtils.removeQuotes(value, "/") + "/";
        } else {
            return "";
        }
    }

    public double getMaxWidth() {
        // The value is stored as a Float and widened to double; a missing value throws
        // NullPointerException on unboxing.
        return (Float) profile.getValue("maxWidth");
    }

    public double getMaxHeight() {
        return (Float) profile.getValue("maxHeight");
    }

    /**
     * Throws NullPointerException if no encoding is stored.
     */
    public Charset getCharset() {
        return getCharacterEncoding().getCharset();
    }

    public CharacterEncoding getCharacterEncoding() {
        return (CharacterEncoding) profile.getValue("characterEncoding");
    }

    public boolean isAsciiCharacterEncoding() {
        return getCharacterEncoding() == CharacterEncoding.ascii;
    }

    public String getMainFile() {
        return profile.getValue("mainFile").toString();
    }

    public Finishing getFinishingMode() {
        return (Finishing) profile.getValue("finishingMode");
    }

    public File getFinishingDir() {
        return new File(profile.getValueAsString("finishDir"));
    }

    public String getFinishingMainFile() {
        return profile.getValueAsString("finishMainFile");
    }

    @Override
    public Object getValue(String key) {
        return profile.getValue(key);
    }
}
