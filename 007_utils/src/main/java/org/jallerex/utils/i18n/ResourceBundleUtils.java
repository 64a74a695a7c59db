/*
 * Caches ResourceBundles per locale and class. The bundle name is the class's package plus
 * ".i18n", so org.app.Foo uses org.app.i18n, and a null locale means English.
 */
package org.jallerex.utils.i18n;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.ResourceBundle;

import org.jallerex.utils.lang.StringUtils;

public class ResourceBundleUtils {

    private static final Hashtable<Locale, HashMap<Class<?>, ResourceBundle>> resourceBundleCache = new Hashtable<Locale, HashMap<Class<?>, ResourceBundle>>();

    public static synchronized ResourceBundle getBundle(Class clazz, Locale locale) {
        if (locale == null) {
            locale = Locale.ENGLISH;
        }
        HashMap<Class<?>, ResourceBundle> localeTable = resourceBundleCache.get(locale);
        if (localeTable == null) {
            resourceBundleCache.put(locale, localeTable = new HashMap<Class<?>, ResourceBundle>());
        }
        if (localeTable.containsKey(clazz)) {
            return localeTable.get(clazz);
        }
        String className = clazz.getName();
        String baseName = StringUtils.getBeforeLast(className, ".", className) + ".i18n";
        // If no bundle exists, ResourceBundle.getBundle throws MissingResourceException before
        // anything is cached, so the next call tries the lookup again.
        ResourceBundle bundle = ResourceBundle.getBundle(baseName, locale);
        localeTable.put(clazz, bundle);
        return bundle;
    }
}
