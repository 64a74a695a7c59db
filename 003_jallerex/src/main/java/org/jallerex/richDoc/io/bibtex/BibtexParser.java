/*
 * Recursive-descent parser over BibtexTokenType tokens that turns each @type{label, field = value,
 * ...} record into BibRecord entries of a BibDomain. BibtexImport runs it twice: with preprocess
 * set it only walks the syntax and sends warnings to the progress dialog, and without it it
 * creates records silently. A record type whose spec has a superordinate gets a chain of parent
 * records. Fields the record's spec does not accept go to the nearest parent that does. Author and
 * editor lists are split into numbered fields, with names turned into first-last order.
 */
package org.jallerex.richDoc.io.bibtex;

import java.io.IOException;
import java.io.Reader;
import java.util.TreeMap;

import org.jallerex.richDoc.bibliography.BibDomain;
import org.jallerex.richDoc.bibliography.BibRecord;
import org.jallerex.richDoc.bibliography.types.BibType;
import org.jallerex.richDoc.bibliography.types.BibTypeEntry;
import org.jallerex.richDoc.bibliography.types.BibTypes;
import org.jallerex.richDoc.io.imPort.latex.LatexDocumentParser;
import org.jallerex.utils.gui.progress.ProgressDialog;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.regex.RegexParser;
import org.jallerex.utils.regex.RegexTokenizer;
import org.jallerex.utils.regex.TokenType;

class BibtexParser extends RegexParser
    {
    private BibDomain domain;
    private boolean preprocess;
    private ProgressDialog dialog;
    /**
     * Built on first use as a case-insensitive lookup from type name to BibType.
     */
    private TreeMap<String, BibType> fieldMap;

    public BibtexParser(BibDomain domain, Reader reader, ProgressDialog dialog, boolean preprocess) throws IOException
        {
        super(reader);

        this.domain = domain;
        this.preprocess = preprocess;
        this.dialog = dialog;
        }

    protected RegexTokenizer<BibtexTokenType> createTokenizer(Reader reader) throws IOException
        {
        RegexTokenizer<BibtexTokenType> tokenizer = new RegexTokenizer<BibtexTokenType>(reader);
        tokenizer.addTokens(BibtexTokenType.values());

        return tokenizer;
        }

    @Override
    public BibtexParser parse()
        {
        // token is the current token held by RegexParser; it becomes null at the end of input.
        while (token != null)
            parseTopLevel();

        return this;
        }

    protected void parseTopLevel()
        {
        // Only records are allowed at top level; any other token throws, which ends the whole
        // parse.
        if (token.getType() == BibtexTokenType.recordQualifier)
            parseRecord();
        else
            throw error("unexpected " + token);
        }

    /**
     * Parses a record from the stream.
     */
    private void parseRecord()
        {
        // The qualifier's leading @ is dropped and the rest lower-cased, e.g. @Article gives
        // "article".
        String typeString = nextToken().getValue().substring(1).toLowerCase();

        compare(BibtexTokenType.recordStart);

        String label = compare(BibtexTokenType.identifier).getValue();

        // For an unknown type the record is still read to the closing brace so that parsing stays
        // in step, but nothing is stored.
        BibType type = getTypeCaseInsensitive(typeString);

        BibTypeEntry spec = null;
        if (type != null)
            spec = type.getSpec();
        else
            warning("Unknown type " + typeString + ", ignoring record " + label);

        BibRecord record = null;
        if (type != null && ! preprocess)
            {
            record = new BibRecord(label, type);
            // Each created record gets language "en"; createSuperRecords copies it to the parent
            // records.
            record.setValue("language", "en");
            domain.getItems().add(record);

            createSuperRecords(record);
            }

        skip(BibtexTokenType.comma);

        do
            {
            String fieldName = compare(BibtexTokenType.identifier).getValue().toLowerCase();
            compare(BibtexTokenType.equals);
            // A value is a bare identifier or a quoted literal. Quotes are removed and the LaTeX
            // markup is parsed into the stored text.
            String value = LatexDocumentParser.parseFragment(StringUtils.removeQuotes(compare(new TokenType[]{BibtexTokenType.identifier, BibtexTokenType.stringLiteral}).getValue()));

            // "bookTitle" is matched directly; other names go through BibTypes, and a null result
            // marks an unknown field.
            String correctName = fieldName.compareToIgnoreCase("bookTitle") == 0 /*hack*/ ? "bookTitle" : BibTypes.getInstance().getCorrectName(fieldName);

            if (spec != null && ! preprocess)
                {
                if (correctName != null)
                    {
                    BibRecord fieldContainer = getFieldContainer(record, correctName);
                    if (fieldContainer != null)
                        {
                        if (correctName.equals("author") || correctName.equals("editor"))
                            setMultiValue(fieldContainer, correctName, value);
                        else
                            fieldContainer.setValue(correctName.equals("bookTitle") ? "title" : correctName, value);
                        }
                    else
                        warning("Field " + fieldName + " is not valid for " + type.toString());
                    }
                else
                    warning("Unknown field " + fieldName + " is not valid for " + type.toString());
                }

            skip(BibtexTokenType.comma);
            }
        while (token != null && ! skip(BibtexTokenType.recordEnd));
        }

    /**
     * Climbs the parent chain. For a record R with parent P, a field missing from R's spec but
     * present in P's lands on P. If no record in the chain accepts the field, the result is null
     * and the caller warns. bookTitle is resolved as "title" starting at the parent and is never
     * stored on R itself.
     */
    private BibRecord getFieldContainer(BibRecord record, String fieldName)
        {
        if (fieldName.equals("bookTitle"))
            return record.getSuperordinate() != null ? getFieldContainer(record.getSuperordinate(), "title") : null;

        if (record.getType().getSpec().containsField(fieldName))
            return record;

        return record.getSuperordinate() != null ? getFieldContainer(record.getSuperordinate(), fieldName) : null;
        }

    private void createSuperRecords(BibRecord record)
        {
        BibTypeEntry spec = record.getType().getSpec();
        BibTypeEntry zuperSpec = spec.getSuperordinate();

        if (zuperSpec != null)
            {
            // The parent's label is the parent spec's code followed by the child's user id. The
            // recursion adds one record per level of the spec chain to the domain.
            BibRecord zuperRecord = new BibRecord(zuperSpec.getCode() + record.getUserId(), zuperSpec.getType());
            zuperRecord.setValue("language", record.getValue("language"));
            domain.getItems().add(zuperRecord);
            record.setSuperordinate(zuperRecord);
            createSuperRecords(zuperRecord);
            }
        }

    private void setMultiValue(BibRecord record, String fieldName, String value)
        {
        // "A and B and C" becomes fieldName0, fieldName1 and fieldName2. The split needs the exact
        // text " and " with single spaces.
        String[] comps = value.split(" and ");
        for (int i = 0; i < comps.length; i++)
            record.setValue(fieldName + i, canonizePersonName(comps[i]));
        }

    private String canonizePersonName(String personName)
        {
        // Only the first ", " is used: "Knuth, Donald" becomes "Donald Knuth" with whitespace
        // consolidated. Names without it are returned unchanged.
        int x = personName.indexOf(", ");
        if (x != -1)
            return StringUtils.consolidateWhitespaces(personName.substring(x + 2) + " " + personName.substring(0, x), true);

        return personName;
        }

    private BibType getTypeCaseInsensitive(String typeString)
        {
        if (fieldMap == null)
            {
            fieldMap = new TreeMap<String, BibType>(String.CASE_INSENSITIVE_ORDER);
            for (BibType type : BibType.values())
                fieldMap.put(type.toString(), type);
            }

        return fieldMap.get(typeString);
        }

    private void warning(String message)
        {
        // Warnings are reported only in the preprocess pass, so they are not doubled by the second
        // pass.
        if (preprocess)
            dialog.addWarning(message);
        }
    }
