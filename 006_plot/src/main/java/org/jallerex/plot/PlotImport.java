/*
 * Holds a plot import's file name, table number and independent number. They come either from the
 * constructor or from XML attributes, and writeXml writes them out as an "import" element with the
 * same three attribute names. A missing or non-numeric table or independent attribute makes
 * Integer.parseInt throw NumberFormatException.
 */
package org.jallerex.plot;

import org.jallerex.utils.xml.XmlWriter;
import org.xml.sax.Attributes;

public class PlotImport {
    private int table;
    private int independent;
    private String fileName;

    public PlotImport(String fileName, int table, int independent) {
        this.fileName = fileName;
        this.independent = independent;
        this.table = table;
    }    

    public PlotImport(Attributes attributes) {
        fileName = attributes.getValue("file");
        table = Integer.parseInt(attributes.getValue("table"));
        independent = Integer.parseInt(attributes.getValue("independent"));
    }

    public String getFileName() {
        return fileName;
    }

    public int getIndependent() {
        return independent;
    }

    public int getTable() {
        return table;
    }
    
    public void writeXml(XmlWriter writer) {
        writer.writeElement(
                "import",
                new String[] { "file", fileName,
                               "table" , String.valueOf(table),
                               "independent", String.valueOf(independent)
                });
    }
}
