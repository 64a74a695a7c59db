/*
 * Writes parsed elements back out as XML text into one StringBuilder shared by a handler and every
 * child handler it creates, so the output follows document order. The no-argument root has no tag
 * and writes nothing of its own.
 */
package org.jallerex.utils.xml;

import org.xml.sax.Attributes;

public class RawElementHandler extends ElementHandlerAdapter {
	public RawElementHandler() {
		buffer = new StringBuilder();
	}

	public RawElementHandler(StringBuilder buffer, String tagName, Attributes attributes) {
		this.buffer = buffer;
		this.tagName = tagName;
		// The start tag stays open until text or a child arrives (then ">") or the element ends
		// (then " />"): <a x="1"/> becomes <a x="1" />, and with the text hi it becomes <a
		// x="1">hi</a>.
		buffer.append("<").append(tagName);
		for (int i = 0; i < attributes.getLength(); i++) {
			buffer.append(" ").append(attributes.getQName(i)).append("=\"").append(
					XmlWriter.xmlEscape(attributes.getValue(i))).append("\"");
		}
	}

	@Override
	public void endElement(String tagName) {
		if (this.tagName != null) {
			if (!content) {
				buffer.append(" />");
			} else {
				buffer.append("</").append(this.tagName).append(">");
			}
		}
	}

	@Override
	public void characters(String characters) {
		if (!content && tagName != null) {
			buffer.append(">");
			content = true;
		}
		buffer.append(XmlWriter.xmlEscape(characters));
	}

	public IElementHandler startChildElement(String tagName, Attributes attributes) {
		if (this.tagName != null && !content) {
			buffer.append(">");
			content = true;
		}
		return createChildHandler(tagName, attributes);
	}

	protected RawElementHandler createChildHandler(String tagName, Attributes attributes) {
		return new RawElementHandler(buffer, tagName, attributes);
	}

	public String toString() {
		return buffer.toString();
	}

	public void reset() {
		buffer.setLength(0);
	}

	protected StringBuilder buffer;
	private String tagName;
	private boolean content;
}
