/*
 * Base for importers that build a new Document and save it as XML. The constructor gets a typed
 * profile from the subclass's createProfile and sets the document locale from it. It then attaches
 * one empty root section for subclasses to fill. saveDocument writes the result to the profile's
 * output path.
 */
package org.jallerex.richDoc.io.imPort;

import java.io.IOException;
import java.util.Locale;

import javax.swing.Icon;

import org.jallerex.richDoc.app.BookEditorFrame;
import org.jallerex.richDoc.io.IProfileLogger;
import org.jallerex.richDoc.io.PorterBase;
import org.jallerex.richDoc.model.Document;
import org.jallerex.richDoc.model.Section;
import org.jallerex.richDoc.model.WriteXmlContext;
import org.jallerex.utils.i18n.MyLocalizable;
import org.jallerex.utils.icons.CompoundIcon;
import org.jallerex.utils.icons.IconAltRight;
import org.jallerex.utils.lang.ClassUtils;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.profile.Profile;
import org.jallerex.utils.profile.ProfilePanel;
import org.jallerex.utils.swing.Banner;

public abstract class ImporterBase extends PorterBase {
    protected Document document;
    protected Locale language;
    protected Section rootSection;
    private ImporterProfileBase profile;
    public ImporterBase(Profile profile, Locale locale, IProfileLogger logger) {
	super(locale, logger);
	// Runs before the subclass's own field initializers, so createProfile must not rely on
	// subclass fields.
	this.profile = createProfile(profile);
	document = new Document();
	document.setLocale(this.profile.getLanguage());
	rootSection = Section.createNewSection();
	document.addChild(rootSection);

    }
    protected abstract ImporterProfileBase createProfile(Profile profile);
    protected void saveDocument() throws IOException {
	WriteXmlContext cx;
	int splitLevel = profile.getDocumentClass().getSplitLevel();
	// A "splitLevel" profile value overrides the document class default, and -1 selects the
	// context without a split level.
	if (profile.getValue("splitLevel") != null) {
	    splitLevel = profile.getValue("splitLevel", 0);
	}
	if (splitLevel == -1) {
	    cx = new WriteXmlContext(profile.getOutputPath());
	}            
	else {
	    cx = new WriteXmlContext(profile.getOutputPath(), splitLevel);
	}
	// A language set during import takes the place of the profile language.
	if (language != null) {
	    document.setLocale(language);
	}
	document.save(cx);
    }
    /**
     * The banner pairs the importer icon and the editor icon with an arrow, and its English titles
     * are keyed by the importer's short class name and that name plus "-title".
     */
    public static Profile askForProfile(Class<? extends ImporterBase> importerClass, Locale ownerLocale) {
	final Icon sourceIcon = ResourceManager.getIcon("icon48.png", importerClass);
	final Icon targetIcon = ResourceManager.getIcon("bookEditorIcon48.png", BookEditorFrame.class);
	final Icon arrowIcon = new IconAltRight().setDimension(24, 16);

	return ProfilePanel.askForProfile(importerClass, null,
		new Banner.BannerSpec(
			MyLocalizable.s(importerClass, Locale.ENGLISH, ClassUtils.getShortClassName(importerClass)),
			MyLocalizable.s(importerClass, Locale.ENGLISH, ClassUtils.getShortClassName(importerClass) + "-title"),
			new CompoundIcon(10, sourceIcon, arrowIcon, targetIcon)),
		ownerLocale);
    }
}
