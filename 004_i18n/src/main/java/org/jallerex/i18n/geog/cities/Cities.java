/*
 * Translates city names through per-locale properties resources beside this class, looked up with
 * MyLocalizable. translateFromEnglish turns an English name into a key with
 * StringUtils.convertToCase_xX and keeps the given name when no translation exists. getEnglishName
 * works the other way: it scans each non-English resource for a value equal to the name and
 * localizes the matching key into English.
 */
package org.jallerex.i18n.geog.cities;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.jallerex.utils.i18n.MyLocalizable;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.lang.StringUtils;

public class Cities {

    public static String getDisplayCity(String city, Locale inLocale) {
        return MyLocalizable.s(Cities.class, inLocale, city);
    }

    public static String translateFromEnglish(String city, Locale inLocale) {
        if (city == null) {
            return null;
        }
        String cityKey = StringUtils.convertToCase_xX(city);
        String result = MyLocalizable.s(Cities.class, inLocale, cityKey);
        // MyLocalizable.s handing back the key unchanged is read as "no translation".
        if (!cityKey.equals(result)) {
            return result;
        } else {
            return city;
        }
    }

    public static String getEnglishName(String city) {
        for (Locale l : getSupportedLocales()) {
            if (!l.equals(Locale.ENGLISH)) {
                // try-with-resources closes each stream. An IOException is printed and the scan
                // moves on to the next locale.
                try (InputStream in = ResourceManager.getInputStream("i18n_" + l + ".properties", Cities.class)) {
                    Properties p = new Properties();
                    p.load(in);
                    for (Map.Entry<Object, Object> entry : p.entrySet()) {
                        if (city.equals(entry.getValue())) {
                            // The first match wins, and German is scanned before Czech.
                            return getDisplayCity((String) entry.getKey(), Locale.ENGLISH);
                        }
                    }
               } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached when no non-English file holds the name as a value.
        return null;
    }

    public static Locale[] getSupportedLocales() {
        return new Locale[] {Locale.ENGLISH, Locale.GERMAN, new Locale("cs")};
    }
}
