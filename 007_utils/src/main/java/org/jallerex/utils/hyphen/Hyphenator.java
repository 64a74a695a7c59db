/*
 * Finds hyphenation break points in words using per-locale pattern and exception tries that are
 * loaded from zipped XML files under the user's home directory. The static lookup caches one
 * loaded instance per locale behind soft references and falls back to the parent locale when no
 * file exists. For a word, a matching exception entry decides the breaks outright. Otherwise every
 * pattern that matches at any position of the dot-framed word puts a weight between letters, and
 * odd weights become breaks.
 */
package org.jallerex.utils.hyphen;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.security.AccessControlException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.jallerex.utils.lang.ArrayUtils;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.xml.ElementHandlerAdapter;
import org.jallerex.utils.xml.IElementHandler;
import org.jallerex.utils.xml.RecursiveDescentSaxHandler;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Hyphenator {

    private Locale locale;

    /**
     * Both tries are filled only while getHyphenatorImpl parses the XML file and are only read
     * afterwards.
     */
    private PatternTrie patternTrie = new PatternTrie();

    private ExceptionTrie exceptionTrie = new ExceptionTrie();

    public Hyphenator(Locale locale) {
        this.locale = locale;
    }

    /**
     * Returns an empty array, not null, when no hyphenator can be obtained for the locale.
     */
    public static int[] hyphenate(String word, Locale locale) {
        Hyphenator hyph = getHyphenator(locale);
        return hyph != null ? hyph.hyphenate(word) : new int[0];
    }

    /**
     * Returns indices into word, in ascending order, before which a break may go. The dots around
     * the lowercased word let patterns match at its start and end.
     */
    public int[] hyphenate(String word) {
        String patWord = "." + word.toLowerCase() + ".";
        // A word listed in the exceptions breaks at its listed hyphens alone. A hyphen at value
        // index j stands before word character j minus the hyphens ahead of it.
        ExceptionTrie exception = exceptionTrie;
        // The walk starts at 1 and stops before the last index, so only the word's letters are
        // matched and the framing dots are not. The node counts as an exception only if it holds a
        // pattern after the last letter.
        for (int i = 1; exception != null && i < patWord.length() - 1; i++) {
            exception = exception.getFollowUp(patWord.charAt(i));
        }
        if (exception != null && exception.getPattern() != null) {
            ArrayList<Integer> hyphens = new ArrayList<Integer>();
            for (int j = 0; j < exception.getPattern().length(); j++) {
                if (exception.getPattern().charAt(j) == '-') {
                    // For "ex-am-ple", the hyphens at value indices 2 and 5 give breaks 2 and 4.
                    hyphens.add(j - hyphens.size());
                }
            }
            return ArrayUtils.toIntArray(hyphens);
        }
        // vals[k] holds the highest weight seen for the gap before word letter k, so it has one
        // slot per letter.
        int[] vals = new int[patWord.length() - 2];
        // Every start position is tried, the dots included, because patterns may begin with the
        // leading dot.
        for (int i = 0; i < patWord.length(); i++) {
            scanPosition(vals, patWord, i);
        }
        ArrayList<Integer> breaks = new ArrayList<Integer>();
        // collect odd-valued break positions
        for (int i = 1; i < patWord.length() - 1; i++) {
            // The bounds keep at least two letters on each side of a break. For ".table." (length
            // 7), only i = 2 and 3 qualify, and a pattern "a1b" sets vals[2] to 1, giving
            // "ta-ble".
            if (i > 1 && i < patWord.length() - 3 && vals[i] % 2 == 1) {
                breaks.add(i);
            }
        }
        return ArrayUtils.toIntArray(breaks);
    }

    /**
     * Follows the trie from the root along patWord, starting at posFromWordStart, and applies each
     * pattern met on the way. As a result, every pattern that is a prefix of the remaining text is
     * applied, shortest first.
     */
    private void scanPosition(int[] vals, String patWord, int posFromWordStart) {
        PatternTrie trie = patternTrie;
        int index = posFromWordStart;
        while (trie != null && index < patWord.length()) {
            if (trie.getPattern() != null) {
                applyPattern(vals, trie.getPattern(), posFromWordStart);
            }
            char ch = patWord.charAt(index);
            trie = trie.getFollowUp(ch);
            index++;
        }
        // The loop exits once the text is used up, without checking the node reached by the last
        // character, so a pattern ending at the final dot is applied here.
        if (trie != null && trie.getPattern() != null) {
            applyPattern(vals, trie.getPattern(), posFromWordStart);
        }
    }

    /**
     * Walks the pattern while index holds the patWord position of the next letter. A digit is the
     * weight of the gap before that letter, which is vals[index - 1] because patWord has a leading
     * dot. Taking the maximum lets the strongest overlapping pattern win.
     */
    private void applyPattern(int[] vals, String pattern, int valPos) {
        int index = valPos;
        for (int i = 0; i < pattern.length(); i++) {
            char ch = pattern.charAt(i);
            if (Character.isDigit(ch)) {
                // A digit just before the trailing dot gives index - 1 equal to vals.length, which
                // would be a break after the last letter, so it is dropped.
                if (index - 1 < vals.length) {
                    vals[index - 1] = Math.max(vals[index - 1], ch - '0');
                }
            } else {
                index++;
            }
        }
    }

    /**
     * Soft references let the garbage collector reclaim hyphenators under memory pressure, and a
     * cleared entry is reloaded on the next request. Accessed only inside the synchronized
     * getHyphenator.
     */
    private static HashMap<Locale, SoftReference<Hyphenator>> cache
            = new HashMap<Locale, SoftReference<Hyphenator>>();

    /**
     * Set during class initialisation, while HYPHEN_DIR is computed, if reading user.home is
     * refused. From then on getHyphenator returns null for every locale.
     */
    private static boolean accessRestriction;

    private static String getUserHome() {
        try {
            return System.getProperty("user.home");
        } catch (AccessControlException ex) {
            accessRestriction = true;
            return "";
        }
    }

    /**
     * Evaluated once when the class loads. Each zip file below it is named by the locale's
     * toString, such as de_CH.zip.
     */
    private static final String HYPHEN_DIR = getUserHome() + "/jallerex/richDoc/hyphen";

    public static synchronized Hyphenator getHyphenator(Locale locale) {
        if (accessRestriction || locale == null) {
            // access restricted or Locale not resolvable
            return null;
        } else {
            Hyphenator h = null;
            SoftReference<Hyphenator> ref = cache.get(locale);
            if (ref != null) {
                h = ref.get();
            }
            // Reloads both when the entry is missing and when the referenced hyphenator was
            // collected. Any failure while loading, parse errors included, is rethrown as an
            // unchecked exception.
            if (h == null) {
                try {
                    h = getHyphenatorImpl(locale);
                } catch (Throwable ex) {
                    throw new RuntimeException(ex);
                }
                // The result is stored under the requested locale even when it came from a parent
                // locale's file or is null. A null result is searched for again on the next call.
                cache.put(locale, new SoftReference<Hyphenator>(h));
            }
            return h;
        }
    }

    private static Hyphenator getHyphenatorImpl(Locale locale)
    throws IOException,
        ParserConfigurationException,
        SAXException {

        String fileName = HYPHEN_DIR + "/" + locale.toString() + ".zip";
        if (!(new File(fileName)).isFile()) {
            // Falls back through the public method, re-entering its lock, so the parent's result
            // is also cached under the parent locale.
            return getHyphenator(StringUtils.getParentLocale(locale));
        } else {

            ZipInputStream stream = null;
            final Hyphenator h = new Hyphenator(locale);
            try {
                stream = new ZipInputStream(new FileInputStream(fileName));
                // Only the first entry is parsed, and reads from the stream then yield that
                // entry's bytes alone.
                stream.getNextEntry(); // the pattern file is the first archive entry
                SAXParserFactory factory = SAXParserFactory.newInstance();
                // do not resolve external entities or DTDs
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                SAXParser parser = factory.newSAXParser();
                // Handlers are nested by element depth. The root accepts only hyphenation, which
                // accepts patterns and exceptions, and those accept only pattern and exception
                // elements, in any order and number. Any other tag aborts loading.
                parser.parse(new InputSource(stream),
                    new RecursiveDescentSaxHandler(new ElementHandlerAdapter() {
                        public IElementHandler startChildElement(String name, Attributes attrs) {
                            if ("hyphenation".equals(name)) {
                                return new ElementHandlerAdapter() {

                                    public IElementHandler startChildElement(String name, Attributes attrs) {
                                        if ("patterns".equals(name)) {
                                            return parseItems("pattern", h.patternTrie);
                                        } else if ("exceptions".equals(name)) {
                                            return parseItems("exception", h.exceptionTrie);
                                        } else {
                                            throw unexpectedTag(name);
                                        }
                                    }

                                };
                            } else {
                                throw unexpectedTag(name);
                            }
                        }

                        private IElementHandler parseItems(final String expTagName,
                                final HyphenTrie trie) {
                            return new ElementHandlerAdapter() {
                                public IElementHandler startChildElement(String name,
                                        Attributes attrs) {
                                    if (name.equals(expTagName)) {
                                        // The value attribute goes into the trie unchanged, so a
                                        // repeated letter sequence throws from addValue and aborts
                                        // loading.
                                        h.addItem(trie, attrs.getValue("value"));
                                        return NOP;
                                    } else {
                                        throw unexpectedTag(name);
                                    }
                                }
                            };
                        }

                    })
                );
            } finally {
                if (stream != null) {
                    stream.close();
                }
            }
            // Returned only after the whole file has parsed, so a partly filled hyphenator never
            // reaches the cache.
            return h;
        }
    }

    private void addItem(HyphenTrie trie, String value) {
        trie.addValue(value, 0);
    }

}
