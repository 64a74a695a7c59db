/*
 * Typed read-only view over a Profile for HTML export: each getter looks up one fixed key and
 * casts or converts the stored value to the type the exporter expects. Nothing is cached, so every
 * call reads the profile again.
 */
package org.jallerex.richDoc.io.export.html;

import java.io.File;
import java.nio.charset.Charset;

import org.jallerex.richDoc.io.ProfileBase;
import org.jallerex.utils.profile.Profile;

public class HtmlExporterProfile extends ProfileBase {

    protected HtmlExporterProfile(Profile profile) {
        super(profile);
    }

    public String getStyleSheetPath() {
        return profile.getValueAsString("styleSheetPath");
    }

    public String getStyleSheetLocalPath() {
        return profile.getValueAsString("styleSheetLocalPath");
    }

    /**
     * Reads the "splitLevel" key; unboxing throws NullPointerException if the value is missing,
     * and a value that is not an Integer gives ClassCastException.
     */
    public int getLevel() {
        return (Integer) profile.getValue("splitLevel");
    }

    public Charset getCharset() {
        return (Charset) profile.getValue("characterEncoding");
    }

    public boolean getCondensedCode() {
        return (Boolean) profile.getValue("condensedCode");
    }

    public boolean checkBrokenLinks() {
        return (Boolean) profile.getValue("checkBrokenLinks");
    }


    public boolean createTopNavigation() {
        return (Boolean) profile.getValue("createTopNavigation");
    }

    public boolean createTableOfContentsFrame() {
        return (Boolean) profile.getValue("createTableOfContentsFrame");
    }

    public boolean createBottomNavigation() {
        return (Boolean) profile.getValue("createBottomNavigation");
    }

    public boolean createListOfChildLinks() {
        return (Boolean) profile.getValue("createListOfChildLinks");
    }

    public String getBottomLine() {
        return profile.getValueAsString("bottomLine");
    }

    /**
     * Unlike the other getters, this one and getContentFrameName read the expanded value of their
     * key rather than the raw one.
     */
    public File getChmOutputPath() {
        return (File) profile.getExpandedValue("chmOutputPath");
    }

    public String getContentFrameName() {
        return (String) profile.getExpandedValue("contentFrameName");
    }
}
