/*
 * Looks up localized strings in per-package i18n resource bundles for a class and locale,
 * optionally formatting them with MessageFormat arguments. Instances supply a fixed locale and a
 * class, which defaults to their own runtime class.
 */
package org.jallerex.utils.i18n;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.jallerex.utils.logging.LoggerUtils;

public class MyLocalizable {

    private Locale locale;
    private Class clazz;

    public MyLocalizable(Locale locale) {
        this.locale = locale;
    }

    public MyLocalizable(Locale locale, Class clazz) {
        this.locale = locale;
        this.clazz = clazz;
    }

    public Class getClazz() {
        return clazz != null ? clazz : getClass();
    }

    public String s(String key) {
        return s(getClazz(), getLocale(), key);
    }

    public String s(String key, Object... args) {
        return new MessageFormat(s(getClazz(), getLocale(), key)).format(args);
    }

    public static String s(Class clazz, Locale locale, String key, Object... args) {
        return new MessageFormat(s(clazz, locale, key)).format(args);
    }

    public String s(Locale locale, String key) {
        return s(getClazz(), locale, key);
    }

    /**
     * A missing key, or a missing bundle, falls back to English once; if English also lacks it,
     * the key itself comes back, so "title" is returned unchanged. A null locale skips the
     * fallback and returns the key on a miss, though the bundle lookup treats null as English.
     */
    public static String s(Class clazz, Locale locale, String key) {
        try {
            ResourceBundle bundle = ResourceBundleUtils.getBundle(clazz, locale);
            String value = bundle.getString(key);
            return value;
        } catch (MissingResourceException e) {
            if ((locale != null) && (!locale.equals(Locale.ENGLISH))) {
                return s(clazz, Locale.ENGLISH, key);
            } else {
                return key;
            }
        }
    }

    private static void fine(String message) {
        LoggerUtils.fine(MyLocalizable.class, message);
    }

    public void locAction() {
    }

    public Locale getLocale() {
        return locale;
    }
}
