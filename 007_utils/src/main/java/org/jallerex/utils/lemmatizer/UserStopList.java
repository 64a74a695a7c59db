/*
 * Keeps per-locale lists of user stop words, read from and written to an XML file in which a
 * stopList element holds language elements, each holding word elements with a value attribute.
 * getInstance caches one loaded instance per File in a softly referenced table, so a lookup either
 * returns the cached object or parses the file again. Parsing runs through nested handlers that
 * fill stopLists. addStopWord and isStopWord then edit and query that map, and save writes it back
 * in the same layout.
 */
package org.jallerex.utils.lemmatizer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.lang.ArrayUtils;
import org.jallerex.utils.lang.CollectionUtils;
import org.jallerex.utils.lang.Exceptions;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.xml.ElementHandlerAdapter;
import org.jallerex.utils.xml.IElementHandler;
import org.jallerex.utils.xml.RecursiveDescentSaxHandler;
import org.jallerex.utils.xml.XmlWriter;
import org.xml.sax.Attributes;

public class UserStopList
{
    public static final File FILE = new File(Lemmatizer.DIR + "/userStop.xml");

    /**
     * A soft reference lets the garbage collector drop the whole cache under memory pressure; the
     * next getInstance then builds a new table and reloads from disk.
     */
    private static SoftReference<Hashtable<File, UserStopList>> instanceRef;

    /**
     * Insertion order keeps languages in the order they were first loaded or added, which is the
     * order save writes them.
     */
    private LinkedHashMap<Locale, String[]> stopLists = new LinkedHashMap<Locale, String[]>();
    private File file;

    public UserStopList(File file)
    {
        this.file = file;
    }

    public static UserStopList getInstance()
    {
        return getInstance(FILE);
    }

    public static UserStopList getInstance(File file)
    {
        UserStopList instance = null;
        Hashtable<File, UserStopList> table = null;

        // Either the reference or the table it held may be gone; both cases fall through to
        // loading the file.
        if (instanceRef != null) {
            table = instanceRef.get();
        }
        if (table != null) {
            instance = table.get(file);
        }

        if (instance == null) {
            try {
                instance = load(file);
            }
            catch (IOException e) {
                // The parse failure is rethrown unchecked, so callers of getInstance need not
                // declare IOException.
                throw Exceptions.wrap(e);
            }

            // A new table is created only when none exists or the old one was collected.
            if (table == null) {
                table = new Hashtable<File, UserStopList>();
                instanceRef = new SoftReference<Hashtable<File, UserStopList>>(table);
            }

            table.put(file, instance);
        }

        return instance;
    }

    private static UserStopList load(File file) throws IOException
    {
        UserStopList instance = new UserStopList(file);
        // A missing file gives an empty instance rather than an error, so a later save creates the
        // file.
        if (file.isFile()) {
            RecursiveDescentSaxHandler.parse(file, instance.new XmlHandler());
        }
        return instance;
    }

    public void save() throws IOException
    {
        save(file);
    }

    public void save(File file) throws IOException
    {
        XmlWriter writer = null;

        try {
            IOUtils.mkdirs(file);
            // Output is UTF-8, and the finally block closes the writer even when writing fails
            // partway.
            writer = new XmlWriter(new PrintWriter(new OutputStreamWriter(new BufferedOutputStream(
                    new FileOutputStream(file)), StringUtils.UTF8)));

            writer.writeStartElement("stopList");

            for (Locale locale : stopLists.keySet()) {
                writer.writeStartElement("language", "value", locale.toString());
                for (String word : stopLists.get(locale)) {
                    writer.writeElement("word", "value", word);
                }
                writer.writeEndElement("language");
            }

            writer.writeEndElement("stopList");
        }
        finally {
            if (writer != null) {
                writer.close();
            }
        }
    }

    private class XmlHandler extends ElementHandlerAdapter
    {
        public IElementHandler startChildElement(String tagName, Attributes attributes)
        {
            // Each nesting level returns the handler for the next level, and any tag other than
            // the expected one throws what unexpectedTag returns.
            if ("stopList".equals(tagName)) {
                return new ElementHandlerAdapter()
                {
                    public IElementHandler startChildElement(String tagName, Attributes attributes)
                    {
                        if ("language".equals(tagName)) {
                            final Locale locale = StringUtils.getLocale(attributes.getValue("value"));

                            // Collects the values of the word elements inside this one language
                            // element.
                            final ArrayList<String> words = new ArrayList<String>();
                            return new ElementHandlerAdapter()
                            {
                                public IElementHandler startChildElement(String tagName, Attributes attributes)
                                {
                                    if ("word".equals(tagName)) {
                                        words.add(attributes.getValue("value"));
                                        // A word element has nothing inside it to read, so its
                                        // children go to the NOP handler.
                                        return NOP;
                                    }
                                    throw unexpectedTag(tagName);
                                }

                                public void endElement(String tagName)
                                {
                                    // The list is stored when the language element ends, and a
                                    // second element for the same locale replaces the first list.
                                    stopLists.put(locale, words.toArray(new String[words.size()]));
                                }
                            };
                        }
                        throw unexpectedTag(tagName);
                    }
                };
            }
            throw unexpectedTag(tagName);
        }
    }

    public void addStopWord(String word, Locale locale)
    {
        String[] array = stopLists.get(locale);
        array = ArrayUtils.addValue(array, word);
        // Sorting after each add keeps the array in the order that the binary search in isStopWord
        // relies on.
        Arrays.sort(array);
        stopLists.put(locale, array);
    }

    public boolean isStopWord(String word, Locale locale)
    {
        String[] array = stopLists.get(locale);
        // A locale with no list has no stop words.
        if (array == null) {
            return false;
        }
        return CollectionUtils.binarySearch(Arrays.asList(array), word) != -1;
    }

    public LinkedHashMap<Locale, String[]> getStopLists()
    {
        // The live map is returned, so changes made through it go straight into what save writes.
        return stopLists;
    }
}
