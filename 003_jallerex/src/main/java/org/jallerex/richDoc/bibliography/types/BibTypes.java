/*
 * Loads the bibliography type registry from the types.xml resource and caches it behind a
 * SoftReference. The JVM may drop it under memory pressure, and the next getInstance then parses
 * the file again. A nested SAX handler walks types, then globalField or type, then required,
 * optional or altName. It fills one entry per BibType and collects every field name it sees. The
 * lookups then answer type specs, field-name membership and case-insensitive name correction.
 */
package org.jallerex.richDoc.bibliography.types;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;

import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.xml.ElementHandlerAdapter;
import org.jallerex.utils.xml.IElementHandler;
import org.jallerex.utils.xml.RecursiveDescentSaxHandler;
import org.xml.sax.Attributes;

public class BibTypes
{
    /**
     * A soft reference, so the registry can be reclaimed and later rebuilt by getInstance.
     */
    private static SoftReference<BibTypes> instanceRef;

    private Hashtable<BibType, BibTypeEntry> entries = new Hashtable<BibType, BibTypeEntry>();
    private HashSet<String> fields = new HashSet<String>();

    public static BibTypes getInstance()
    {
        BibTypes instance = null;
        // get() is read once into a local, so a collection after the null check cannot make this
        // method return null.
        if (instanceRef != null)
            instance = instanceRef.get();
        if (instance == null)
        {
            instance = load();
            instanceRef = new SoftReference<BibTypes>(instance);
        }
        return instance;
    }

    private static BibTypes load()
    {
        BibTypes instance = new BibTypes();

        RecursiveDescentSaxHandler.parse(ResourceManager
                .getInputStream("types.xml", BibTypes.class), 
                instance.new XmlHandler());
        return instance;
    }

    private class XmlHandler extends ElementHandlerAdapter
    {
        /**
         * Kept in document order. Each type gets, as required fields, only the global fields
         * declared before it.
         */
        private ArrayList<String> globalFields = new ArrayList<String>();

        @Override
        public IElementHandler startChildElement(String tagName, Attributes attributes)
        {
            if ("types".equals(tagName))
            {
                return new ElementHandlerAdapter()
                {
                    @Override
                    public IElementHandler startChildElement(String tagName, Attributes attributes)
                    {
                        // Any tag other than globalField or type under types aborts parsing
                        // through unexpectedTag.
                        if ("globalField".equals(tagName))
                        {
                            globalFields.add(attributes.getValue("name"));
                            return NOP;
                        }
                        else if ("type".equals(tagName))
                            return parseType(attributes);
                        else
                            throw unexpectedTag(tagName);
                    }
                };
            }
            else
                throw unexpectedTag(tagName);
        }

        private IElementHandler parseType(Attributes attributes)
        {
            String name = attributes.getValue("name");
            String code = attributes.getValue("code");

            String subordinateOf = attributes.getValue("subordinateOf");

            // The superordinate is looked up among entries already parsed. A type declared later
            // gives a null superordinate, and a name that is not a constant makes valueOf throw
            // IllegalArgumentException.
            final BibTypeEntry entry = new BibTypeEntry(name, code,
                    subordinateOf != null ? entries.get(BibType.valueOf(subordinateOf)) : null);
            BibType type = BibType.valueOf(name);
            // A repeated type name replaces the earlier entry.
            entries.put(type, entry);

            // Global fields are added with no group, so they take no part in andOr or xor
            // constraints.
            for (String global : globalFields)
                entry.addRequiredField(global, null, null);

            return new ElementHandlerAdapter()
            {
                @Override
                public IElementHandler startChildElement(String tagName, Attributes attributes)
                {
                    String fieldName = attributes.getValue("name");
                    // The name is recorded before the tag is checked, so required, optional and
                    // altName names all count as field names. A null from a missing attribute is
                    // stored too, which is why isFieldName checks for null.
                    fields.add(fieldName);
                    if ("required".equals(tagName))
                    {
                        entry.addRequiredField(fieldName, attributes.getValue("andOr"), attributes
                                .getValue("xor"));
                        return NOP;
                    }
                    else if ("optional".equals(tagName))
                    {
                        entry.addOptionalField(fieldName);
                        return NOP;
                    }
                    else if ("altName".equals(tagName))
                    {
                        entry.addAltName(fieldName);
                        return NOP;
                    }
                    else
                        throw unexpectedTag(tagName);
                }
            };
        }
    }

    public static void main(String[] args)
    {
        // Only forces a parse of types.xml, which surfaces errors in the resource.
        getInstance();
    }

    public BibTypeEntry getEntryByType(BibType type)
    {
        return entries.get(type);
    }

    public boolean isFieldName(String fieldName)
    {
        return fieldName != null && fields.contains(fieldName);
    }

    public String getCorrectName(String fieldName)
    {
        // A linear scan over a HashSet. If fields holds "title", "TITLE" returns "title". When
        // several stored names differ only in case, the one returned depends on iteration order. A
        // null argument throws once fields is non-empty.
        for (String value : fields)
        {
            if (value.compareToIgnoreCase(fieldName) == 0)
                return value;
        }
        return null;
    }
}
