/*
 * PDF exporter settings; it adds nothing to ProfileBase and only passes the profile up.
 */
package org.jallerex.richDoc.io.export.pdf;

import org.jallerex.richDoc.io.ProfileBase;
import org.jallerex.utils.profile.Profile;

public class PdfExporterProfile extends ProfileBase {

    protected PdfExporterProfile(Profile profile) {
        super(profile);
    }
}
