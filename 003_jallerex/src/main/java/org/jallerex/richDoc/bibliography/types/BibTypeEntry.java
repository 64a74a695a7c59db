/*
 * Holds one type's field specification as read from types.xml by BibTypes. It records name, code,
 * an optional superordinate entry, required and optional field names, alternative names and
 * constraint groups. The package-private add methods build it during parsing, and the public
 * getters read it afterwards.
 */
package org.jallerex.richDoc.bibliography.types;

import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import org.jallerex.utils.lang.ArrayUtils;

public class BibTypeEntry
{
    private String name, code;
    private BibTypeEntry superordinate;

    private String[] requiredFields, optionalFields, altNames;
    /**
     * Each map goes from a group key to the required fields that named that group. They are filled
     * only through addRequiredField.
     */
    private Hashtable<String, String[]> andOr, xor;

    BibTypeEntry(String name, String code, BibTypeEntry superordinate)
    {
        this.name = name;
        this.code = code;
        this.superordinate = superordinate;
    }

    public String getName()
    {
        return name;
    }

    public BibType getType()
    {
        // valueOf throws IllegalArgumentException if name is not a BibType constant.
        return BibType.valueOf(name);
    }

    public BibTypeEntry getSuperordinate()
    {
        return superordinate;
    }

    public String getCode()
    {
        return code;
    }

    public List<String> getRequiredFields()
    {
        // Arrays.asList gives a fixed-size view backed by the array, so callers cannot add or
        // remove. An empty list is returned until a field is added.
        return requiredFields != null ? Arrays.asList(requiredFields) : Collections.<String> emptyList();
    }

    public List<String> getOptionalFields()
    {
        return optionalFields != null ? Arrays.asList(optionalFields) : Collections.<String> emptyList();
    }

    void addRequiredField(String fieldName, String andOr, String xor)
    {
        // Example: addRequiredField("author", "g1", null) appends author, maps "g1" to [author] in
        // andOr, and still creates an empty xor table.
        requiredFields = ArrayUtils.addValue(requiredFields, fieldName);
        this.andOr = addConstraint(this.andOr, andOr, fieldName);
        this.xor = addConstraint(this.xor, xor, fieldName);
    }

    private Hashtable<String, String[]> addConstraint(Hashtable<String, String[]> table, String andOr, String fieldName)
    {
        if (table == null)
            table = new Hashtable<String, String[]>();
        // A null group is skipped, which also keeps the null key out of Hashtable, since Hashtable
        // rejects null keys.
        if (andOr != null)
            table.put(andOr, ArrayUtils.addValue(table.get(andOr), fieldName));
        return table;
    }

    void addOptionalField(String fieldName)
    {
        optionalFields = ArrayUtils.addValue(optionalFields, fieldName);
    }

    void addAltName(String fieldName)
    {
        altNames = ArrayUtils.addValue(altNames, fieldName);
    }

    public boolean containsField(String fieldName)
    {
        // This check is case-sensitive and does not look at altNames.
        return getRequiredFields().contains(fieldName) || getOptionalFields().contains(fieldName);
    }
}
