/*
 * XmlWriter that writes into an in-memory StringWriter instead of a file, with formatting off so
 * no indentation or newlines are added. toString and getContent flush the PrintWriter before
 * reading the buffer, so everything written so far is included.
 */
package org.jallerex.utils.xml;

import java.io.PrintWriter;
import java.io.StringWriter;

public class XmlBuffer extends XmlWriter {

    private StringWriter swriter = new StringWriter();

    public XmlBuffer() {
        this(false);
    }

    public XmlBuffer(boolean writeDecl) {
        writer = new PrintWriter(swriter);
        setFormat(false);
        if (writeDecl) {
            writeXmlDecl(false);
        }
    }

    @Override
	public String toString() {
        flush();
        return swriter.toString();
    }

    /**
     * return xml content without surrounding tag
     **/

    public String getContent() {
        flush();
        return removeRootElement(swriter.toString());
    }

    @Override
	public XmlBuffer writeElement(String elementName, String... attrs) {
        // Narrows the return type so chained calls keep the XmlBuffer type.
        return (XmlBuffer)super.writeElement(elementName, attrs);
    }
}
