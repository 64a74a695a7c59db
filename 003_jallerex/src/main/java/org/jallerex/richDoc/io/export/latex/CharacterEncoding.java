/*
 * Lists the character encodings offered for LaTeX export; each constant supplies a charset name,
 * getCharset turns that name into a Charset, and getTitle looks up a localized title keyed by the
 * constant's name.
 */
package org.jallerex.richDoc.io.export.latex;

import java.nio.charset.Charset;
import java.util.Locale;

import org.jallerex.utils.i18n.MyLocalizable;
import org.jallerex.utils.lang.TitleProvider;

public enum CharacterEncoding implements TitleProvider {

    ascii {
        @Override
        public String getCharsetName() {
            return "ascii";
        }
    },
    westernEuropeanIso {
        @Override
        public String getCharsetName() {
            return "iso-8859-1";
        }
    },
    centralEuropeanIso {
        @Override
        public String getCharsetName() {
            return "iso-8859-2";
        }
    },
    westernEuropeanWindows {
        @Override
        public String getCharsetName() {
            return "windows-1252";
        }
    },
    centralEuropeanWindows {
        @Override
        public String getCharsetName() {
            return "windows-1250";
        }
    };

    /**
     * Returns null only if a constant yields a null name; Charset.forName throws when the running
     * JVM does not support the named charset.
     */
    public Charset getCharset() {
        final String name = getCharsetName();
        return name != null ? Charset.forName(name) : null;
    }

    public abstract String getCharsetName();

    @Override
    public String getTitle(Locale locale) {
        return MyLocalizable.s(getClass(), locale, toString());
    }
}
