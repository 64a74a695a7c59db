/*
 * Base class for exporters: it hands the locale and logger to PorterBase, then lets the subclass
 * wrap the raw Profile through createProfile. The static askForProfile methods build a banner and
 * ask the user to pick or edit a profile of the given exporter type.
 */
package org.jallerex.richDoc.io.export;

import java.util.Locale;

import javax.swing.Icon;

import org.jallerex.richDoc.app.BookEditorFrame;
import org.jallerex.richDoc.io.IProfileLogger;
import org.jallerex.richDoc.io.PorterBase;
import org.jallerex.richDoc.io.ProfileBase;
import org.jallerex.utils.i18n.MyLocalizable;
import org.jallerex.utils.icons.CompoundIcon;
import org.jallerex.utils.icons.IconAltRight;
import org.jallerex.utils.lang.ClassUtils;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.profile.Profile;
import org.jallerex.utils.profile.ProfileDefaultValues;
import org.jallerex.utils.profile.ProfilePanel;
import org.jallerex.utils.swing.Banner;

public abstract class ExporterBase extends PorterBase {

    private ProfileBase profile;

    protected ExporterBase(Profile profile, Locale locale,
            IProfileLogger logger) {
        super(locale, logger);
        // This runs before subclass field initializers, so a subclass that stores the wrapped
        // profile in its own field must declare that field without an initializer, or the value
        // set here is overwritten.
        this.profile = createProfile(profile);
    }

    protected abstract ProfileBase createProfile(Profile profile);

    public static Profile askForProfile(Class type, Locale locale) {
        return askForProfile(type, locale, null);
    }

    public static Profile askForProfile(Class type, Locale locale,
            ProfileDefaultValues values) {
        final Icon sourceIcon = ResourceManager.safeGetIcon("bookEditorIcon48.png", BookEditorFrame.class);
        final Icon targetIcon = ResourceManager.safeGetIcon("icon48.png", type);
        // The banner's title and subtitle are looked up in English under the short class name and
        // that name plus "-title". The icon shows the book editor icon, an arrow, then the
        // exporter's own icon, spaced 10 apart.
        return ProfilePanel.askForProfile(type, values,
                new Banner.BannerSpec(
                        MyLocalizable.s(type, Locale.ENGLISH, ClassUtils.getShortClassName(type)),
                        MyLocalizable.s(type, Locale.ENGLISH, ClassUtils.getShortClassName(type)
                                + "-title"),
                        new CompoundIcon(10, new Icon[]{sourceIcon, new IconAltRight().setDimension(24, 16), targetIcon})),
                locale);
    }

}
