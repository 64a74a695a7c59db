/*
 * Maps single characters to LaTeX replacement text loaded from the characters.txt resource, read
 * as UTF-8. One shared table is held through a soft reference, so it is built on the first
 * getInstance call and rebuilt later only if the garbage collector has cleared it.
 */
package org.jallerex.richDoc.io.export.latex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.SoftReference;
import java.util.Hashtable;

import org.jallerex.utils.lang.Exceptions;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.lang.StringUtils;

public class LatexCharsTable {

    private static SoftReference<LatexCharsTable> instanceRef;

    public static LatexCharsTable getInstance() {
        LatexCharsTable instance = null;
        if (instanceRef != null) {
            instance = instanceRef.get();
        }
        if (instance == null) {
            try {
                instance = createInstanceImpl();
                // The reference is stored only after a successful load, so a failed read is
                // retried on the next call.
                instanceRef = new SoftReference<LatexCharsTable>(instance);
            } catch (IOException e) {
                throw Exceptions.wrap(e);
            }
        }
        return instance;
    }

    private Hashtable<Character, String> table = new Hashtable<Character, String>();

    /**
     * Returns null for characters with no entry.
     */
    public String get(char c) {
        return table.get(c);
    }

    private static LatexCharsTable createInstanceImpl() throws IOException {
        final LatexCharsTable instance = new LatexCharsTable();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(
                ResourceManager.getInputStream("characters.txt", LatexCharsTable.class),
                StringUtils.UTF8
            ));
            String line;
            while ((line = reader.readLine()) != null) {
                // Splits at the first space: a line "x abc def" maps 'x' to "abc def". Lines
                // without a space, or whose key is not exactly one char, are skipped. A later line
                // for the same char overwrites an earlier one.
                final int x = line.indexOf(' ');
                if (x != -1) {
                    final String ch = line.substring(0, x);
                    final String replacement = line.substring(x + 1);
                    if (ch.length() == 1) {
                        instance.table.put(ch.charAt(0), replacement);
                    }
                }
            }
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
        return instance;
    }
}
