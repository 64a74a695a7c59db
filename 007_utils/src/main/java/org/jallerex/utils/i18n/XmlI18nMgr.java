/*
 * Resolves localized strings from XML files on the class path, named after the class's local path
 * plus "/i18n" and an optional locale suffix. A lookup tries the locale, then each parent locale,
 * and finally the file without a suffix, returning the first table that holds the key. Parsed
 * tables, including misses, sit in a softly referenced cache that the garbage collector may clear,
 * after which the files are parsed again.
 */
package org.jallerex.utils.i18n;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;

import org.jallerex.utils.lang.ClassUtils;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.xml.ElementHandlerAdapter;
import org.jallerex.utils.xml.IElementHandler;
import org.jallerex.utils.xml.RawElementHandler;
import org.jallerex.utils.xml.RecursiveDescentSaxHandler;
import org.xml.sax.Attributes;

public class XmlI18nMgr {

    private static SoftReference<HashMap<String, Hashtable<String, String>>> cacheRef;

    /**
     * With locale fr_CA the first key tried is baseName_fr_CA, then whatever
     * StringUtils.getParentLocale yields, and so on until the locale becomes null and plain
     * baseName is checked last. The method is synchronized and is the only caller of getTableImpl,
     * so the unsynchronized cache is only touched under this lock.
     */
    private static synchronized Hashtable<String, String> getTable(String baseName, String key, Locale locale) {
        while (true) {
            String tableKey = baseName + (locale != null ? "_" + locale : "");
            Hashtable<String, String> table = getTableImpl(tableKey);
            if ((table != null) && table.containsKey(key)) {
                return table;
            }
            if (locale == null) {
                return null;
            }
            locale = StringUtils.getParentLocale(locale);
        }
    }

    /**
     * Returns null when no file in the locale chain holds the key.
     */
    public static String s(String key, Class clazz, Locale locale) {
        String baseName = ClassUtils.getLocalClassPath(clazz) + "/i18n";
        Hashtable<String, String> table = getTable(baseName, key, locale);
        if (table == null) {
            return null;
        }
        if (!table.containsKey(key)) {
            Locale parentLoc = StringUtils.getParentLocale(locale);
            if (parentLoc != null) {
                return s(key, clazz, parentLoc);
            } else {
                return null;
            }
        }
        return table.get(key);
    }

    private static Hashtable<String, String> getTableImpl(String key) {
        HashMap<String, Hashtable<String, String>> cache = getCache();
        // Uses containsKey rather than a null check, because a missing resource is cached as null
        // and must not be looked up again.
        if (cache.containsKey(key)) {
            return cache.get(key);
        }
        Hashtable<String, String> table = null;
        InputStream stream = XmlI18nMgr.class.getClassLoader().getResourceAsStream(key + ".xml");
        if (stream != null) {
            final Hashtable<String, String> newTable = new Hashtable<String, String>();
            // The expected layout is profile elements as root children. Each field inside a
            // profile maps its key attribute to the field's raw content, and other tags under a
            // profile get NOP. Any other root child throws.
            RecursiveDescentSaxHandler.parse(stream, new ElementHandlerAdapter() {
                @Override
                public IElementHandler startChildElement(String tagName, Attributes attributes) {
                    if ("profile".equals(tagName)) {
                        return new ElementHandlerAdapter() {
                            private RawElementHandler handler;
                            private String key;

                            @Override
                            public IElementHandler startChildElement(String tagName, Attributes attributes) {
                                if ("field".equals(tagName)) {
                                    // The key is held until the field's end tag, when the content
                                    // collected by the handler is stored under it.
                                    this.key = attributes.getValue("key");
                                    return handler = new RawElementHandler();
                                }
                                return NOP;
                            }

                            @Override
                            public void endChildElement(String tagName) {
                                if ("field".equals(tagName)) {
                                    newTable.put(key, handler.toString());
                                }
                            }
                        };
                    } else {
                        throw unexpectedTag(tagName);
                    }
                }
            });
            table = newTable;
        }
        cache.put(key, table);
        return table;
    }

    /**
     * Recreates the map when it was never made or has been reclaimed, so the caller always gets a
     * usable cache.
     */
    private static HashMap<String, Hashtable<String, String>> getCache() {
        HashMap<String, Hashtable<String, String>> cache = null;
        if (cacheRef != null) {
            cache = cacheRef.get();
        }
        if (cache == null) {
            cache = new HashMap<String, Hashtable<String, String>>();
            cacheRef = new SoftReference<HashMap<String, Hashtable<String, String>>>(cache);
        }
        return cache;
    }
}
