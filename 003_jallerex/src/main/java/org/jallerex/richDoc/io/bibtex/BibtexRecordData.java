/*
 * Plain holder for a BibTeX record's type, label and field map, all of them private.
 */
package org.jallerex.richDoc.io.bibtex;

import java.util.HashMap;

import org.jallerex.richDoc.bibliography.types.BibType;

public class BibtexRecordData
    {
    private BibType type;
    private String label;
    private HashMap<String, String> fields = new HashMap<String, String>();
    }
