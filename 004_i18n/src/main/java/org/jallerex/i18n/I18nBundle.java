/*
 * Builds a per-locale table of key-to-text entries by merging one properties file per package,
 * where the package list is read once from descriptor.xml. Each table is cached per locale behind
 * a soft reference, so memory pressure may drop it and the next getBundle rebuilds it. The public
 * localize shortens the key by dot segments until a match, then falls back to the parent locale
 * and to English, ending at the key itself. add edits a package's English file on disk and empties
 * the cache so that later lookups reload.
 */
package org.jallerex.i18n;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.xml.ElementHandlerAdapter;
import org.jallerex.utils.xml.IElementHandler;
import org.jallerex.utils.xml.RecursiveDescentSaxHandler;
import org.xml.sax.Attributes;

public class I18nBundle extends Hashtable<String, String> {

    /**
     * A cleared soft reference is treated like a missing entry by getBundle, which then rebuilds
     * that locale's bundle.
     */
    private static Hashtable<Locale, SoftReference<I18nBundle>> refs = new Hashtable<Locale, SoftReference<I18nBundle>>();

    /**
     * Filled lazily on first use and then reused for every locale; its order decides which package
     * wins on a duplicate key.
     */
    private static String[] packageList;

    private Locale locale;

    public I18nBundle(Locale locale) {
        this.locale = locale;
    }

    public Locale getLocale() {
        return locale;
    }

    /**
     * Example: "menu.file.open" in de_DE tries "menu.file.open", "menu.file" and "menu" in the
     * de_DE bundle, then repeats this in the parent locale from StringUtils.getParentLocale, and,
     * when no parent exists, in English.
     */
    public static String localize(String s, Locale locale) {
        String ls = localize(s, I18nBundle.getBundle(locale));
        if (ls == null) {
            Locale parentLocale = StringUtils.getParentLocale(locale);
            // The English test ends the recursion: a parentless English lookup returns s instead
            // of calling itself again.
            if (parentLocale == null && !locale.equals(Locale.ENGLISH)) {
                return localize(s, Locale.ENGLISH);
            } else {
                return (parentLocale != null ? localize(s, parentLocale) : s);
            }
        }
        return ls;
    }

    /**
     * Each miss drops the last dot segment, so "a.b.c" falls back to "a.b" and then "a". A dotless
     * key that misses yields null, which makes the caller move to another locale.
     */
    private static String localize(String s, I18nBundle bundle) {
        String result = bundle.get(s);
        if (result == null) {
            int lastDotIndex = s.lastIndexOf('.');
            if (lastDotIndex != -1) {
                return localize(s.substring(0, lastDotIndex), bundle);
            }
        }
        return result;
    }

    public static I18nBundle getBundle(Locale locale) {
        I18nBundle bundle = null;
        SoftReference<I18nBundle> ref = refs.get(locale);
        if (ref != null) {
            bundle = ref.get();
        }
        // A missing or collected entry causes a full reload of every package for this locale.
        if (bundle == null) {
            bundle = new I18nBundle(locale);
            bundle.load(locale);
            refs.put(locale, new SoftReference<I18nBundle>(bundle));
        }
        return bundle;
    }

    public static String[] getPackageList() {
        if (packageList == null) {
            final ArrayList<String> list = new ArrayList<String>();
            // Root children must be "packages" elements that hold only "package" elements. Any
            // other tag makes the handler throw through unexpectedTag. Each package's name
            // attribute is collected in document order.
            RecursiveDescentSaxHandler.parse(ResourceManager.getInputStream("descriptor.xml", I18nBundle.class),
                    new ElementHandlerAdapter() {
                        @Override
                        public IElementHandler startChildElement(final String tagName, Attributes attributes) {
                            if ("packages".equals(tagName)) {
                                return new ElementHandlerAdapter() {
                                    @Override
                                    public IElementHandler startChildElement(String tagName, Attributes attributes) {
                                        if ("package".equals(tagName)) {
                                            list.add(attributes.getValue("name"));
                                            return NOP;
                                        }
                                        throw unexpectedTag(tagName);
                                    }
                                };
                            }
                            throw unexpectedTag(tagName);
                        }
                    });
            packageList = list.toArray(new String[list.size()]);
        }
        return packageList;
    }

    private void load(Locale locale) {
        String[] packages = getPackageList();
        for (String pkg : packages) {
            load(locale, pkg);
        }
    }

    /**
     * Package "org/jallerex/x" with locale de_DE reads "org/jallerex/x/i18n_de_DE.properties". A missing
     * file is skipped, and a key repeated in a later package overwrites the earlier value.
     */
    private void load(Locale locale, String pkg) {
        try {
            String path = pkg + "/i18n" + "_" + locale + ".properties";
            InputStream is = this.getClass().getClassLoader().getResourceAsStream(path);
            if (is != null) {
                Properties p = new Properties();
                p.load(is);
                // Properties is a Hashtable of Object to Object, so the raw cast lets its entries
                // go into this String map.
                putAll((Map) p);
                is.close();
            }
        } catch (IOException e) {
            // silently consume
        }
    }

    /**
     * Works on the file system under the class's code base, not through the class loader. It adds
     * or replaces the key in pkg's English file and rewrites the whole file. If the file cannot be
     * opened, the IOException is printed and nothing is written.
     */
    public static void add(String key, String value, String pkg) {
        try {
            String codeBase = ResourceManager.getCodeBase(I18nBundle.class);
            File file = new File(codeBase + pkg + "/i18n_en.properties");
            InputStream is = null;
            FileOutputStream os = null;
            Properties p = new Properties();
            try {
                is = new FileInputStream(file);
                p.load(is);
                // The input is closed before the output stream truncates the same file for
                // rewriting. The finally block closes it a second time.
                is.close();
                os = new FileOutputStream(file);
                p.put(key, value);
                p.store(os, null);
                // Drops the cached bundles of every locale, so the next getBundle call reloads
                // them.
                refs.clear();
            } finally {
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
