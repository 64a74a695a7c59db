/*
 * Copies an XML document element by element into an XmlWriter during a parse, letting subclasses
 * change attributes, choose per-element child handlers or drop text. Each handler writes a child's
 * start tag and attributes and returns a handler for that child's content; it later writes the end
 * tag in endChildElement. All handlers in one run share one writer. The file constructors run the
 * whole job: they parse the file with this object as root handler, write into a temporary file,
 * then rename it over the original.
 */
package org.jallerex.utils.xml;

import java.io.File;
import java.io.IOException;

import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.lang.StringUtils;
import org.xml.sax.Attributes;

/**
 * base class for eventual xml transform tasks
 * add xml event filtering before event processing
 */
public class XmlTransformer extends ElementHandlerAdapter {

	protected XmlWriter writer;
	/**
	 * When false, characters drops all text, and start tags are written as NODES so the writer
	 * indents children.
	 */
	private boolean hasText = true;
	/**
	 * When false, spaces, carriage returns and line feeds are trimmed from each text run via
	 * StringUtils.trim.
	 */
	private boolean hasWhitespace = false;

	public XmlTransformer(final XmlWriter writer) {
		this(writer, true, false);
	}

	public XmlTransformer(final XmlWriter writer, final boolean hasText, final boolean hasWhitespace) {
		this.writer = writer;
		this.hasText = hasText;
		this.hasWhitespace = hasWhitespace;
	}

	/**
	 * Transforms the given file in place.
	 * 
	 * @param file
	 *            file to be rewritten
	 * @throws IOException
	 */

	public XmlTransformer(final File file) throws IOException {
		this(file, true, false);
	}

	public XmlTransformer(final File file, final boolean hasText, final boolean hasWhitespace) throws IOException {
		// extract only needed content
		final File tmp = IOUtils.getTempFile();
		try {
			writer = XmlWriter.createWriter(tmp);
			this.hasText = hasText;
			this.hasWhitespace = hasWhitespace;
			RecursiveDescentSaxHandler.parse(file, this);
			writer.close();
			// Set to null only after a successful close, so the finally block closes the writer
			// only when parsing or closing failed first.
			writer = null;
			// replace original file with the transformed one
			IOUtils.rename(tmp, file);
		} finally {
			if (writer != null) {
				writer.close();
			}
			tmp.delete();
		}
	}

	public IElementHandler startChildElement(final String tagName, final Attributes attributes, final XmlTransformer tf) {
		writeStartElement(tagName);
		// write attributes
		for (int i = 0; i < attributes.getLength(); i++) {
			final String name = attributes.getQName(i);
			final String value = attributes.getValue(i);
			transformAttribute(tagName, name, value);
		}
		return tf;
	}

	@Override
	public IElementHandler startChildElement(final String tagName, final Attributes attributes) {
		return startChildElement(tagName, attributes, childHandler(tagName, attributes));
	}

	protected void writeStartElement(final String tagName) {
		// MIXED keeps text inline with no added padding or newlines; NODES lets the writer indent
		// children when text is dropped.
		writer.writeStartElement(tagName, hasText() ? XmlContentType.MIXED : XmlContentType.NODES);
	}

	protected void transformAttribute(String tagName, String name, String value) {
		// does not do any basic transformation.
		writer.writeAttributeString(name, value);
	}

	protected XmlTransformer childHandler(String tagName, Attributes attributes) {
		// The child shares this writer and the same text and whitespace flags; override to use
		// another handler for some tags.
		return new XmlTransformer(writer, hasText, hasWhitespace);
	}

	@Override
	public void endChildElement(final String tagName) {
		// The end tag is written by the parent's handler, because the SAX handler calls
		// endChildElement on the handler below the popped one.
		writer.writeEndElement(tagName);
	}

	@Override
	public void characters(final String characters) {
		if (hasText()) {
			String nonWhitespace = characters;
			if (!hasWhitespace()) {
				nonWhitespace = StringUtils.trim(characters, " \r\n");
			}
			// If trimming leaves an empty string, writeString writes nothing.
			writer.writeString(nonWhitespace);
		}
	}

	protected boolean hasWhitespace() {
		return hasWhitespace;
	}

	protected boolean hasText() {
		return hasText;
	}
}
