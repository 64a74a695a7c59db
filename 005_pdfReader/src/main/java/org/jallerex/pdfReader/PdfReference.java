/*
 * Holds an indirect reference as an object number only: the generation is dropped when "N G R"
 * text is parsed and always written out as 0. Equality and hash code follow that number, so
 * references work as map keys. translate renumbers a reference in place from a table; a number
 * missing from the table becomes 0 and a message goes to stderr.
 */
package org.jallerex.pdfReader;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

public class PdfReference implements IPdfEntity {
    private int index;

    public PdfReference(int index) {
        this.index = index;
    }

    /**
     * Uses only the first space-separated token, so "12 0 R" gives 12.
     */
    public PdfReference(String spec) {
        String[] tokens = spec.split(" ");
        index = Integer.parseInt(tokens[0]);
    }

    /**
     * Takes its number from a reference or an IndirectObject; any other type fails with a
     * ClassCastException.
     */
    public PdfReference(Object object) {
        this(object instanceof PdfReference
                ? ((PdfReference) object).getIndex()
                : ((IndirectObject) object).getIndex());

    }

    public int getIndex() {
        return index;
    }

    @Override
    public String toString() {
        return "=>" + index;
    }

    @Override
    public void write(OutputStream outStream) throws IOException {
        IndirectObject.write(outStream, toPdfString());
    }

    public String toPdfString() {
        return index + " 0 R";
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof PdfReference
                && ((PdfReference) obj).index == index;
    }

    @Override
    public int hashCode() {
        return index;
    }

    @Override
    public PdfReference clone() {
        try {
            return (PdfReference) super.clone();
        } catch(CloneNotSupportedException e) {
            throw new IllegalStateException();
        }
    }

    @Override
    public void translate(Hashtable<Integer, Integer> translationTable) {
        Integer newIndex = translationTable.get(index);
        if(newIndex == null) {
            System.err.println("No translate index for PDF reference [" + toPdfString() + "]");
            newIndex = 0;
        }

        index = newIndex;
    }
}
