/*
 * Writes XML as a stream while keeping a chain of open elements, so start tags can be held back
 * until their contents are known. writeStartElement only pushes an Element onto the chain headed
 * by stackPeek, and attributes are collected on it. Its start tag, with any pending ancestor tags,
 * is printed only when text, a comment, an entity, a child's end or getRawWriter forces it out.
 * writeEndElement checks the name against the innermost element, prints the closing form and pops.
 * Each element's content type decides layout: NODES elements get a newline after the start tag and
 * indented children, while TEXT and MIXED are written inline.
 */
package org.jallerex.utils.xml;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;

import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.misc.debug.DebugUtils;
import org.jallerex.utils.regex.FindReplaceEngine;
import org.xml.sax.Attributes;

public class XmlWriter {

	/**
	 * Protected so XmlBuffer can assign it; every byte of output goes through it.
	 */
	protected PrintWriter writer;
	/**
	 * When false, pad returns an empty string and println prints nothing, so elements are not
	 * indented or broken onto lines.
	 */
	private boolean format = true;
	/**
	 * Even when true, only empty elements of type NODES are closed as " />"; TEXT, MIXED and
	 * VERBOSE_SYNTAX get "></name>".
	 */
	private boolean shortEmptyTags = true;

	public void close() throws IOException {
		// Does not check for open elements; call check first for that.
		writer.close();
	}

	public void check() throws IOException {
		// A non-null stackPeek means some start tag was not ended; the message lists the open path
		// from the root, e.g. " <a> <b>".
		if (stackPeek != null) {
			throw new IOException("there are unclosed elements:\n" + stackPeek.printStack());
		}
	}

	public void silentClose() {
		try {
			close();
		} catch (IOException e) {
			// Turns the declared IOException into an unchecked one.
			throw new RuntimeException(e);
		}
	}

	public XmlWriter(final String pathName) throws IOException {
		this(createWriter(pathName), true, true);
	}

	public XmlWriter(final String pathName, final boolean standalone, boolean writeXmlDecl) throws IOException {
		this(createWriter(pathName), standalone, writeXmlDecl);
	}

	private static PrintWriter createWriter(final String pathName) throws IOException {
		return new PrintWriter(new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(pathName)), StringUtils.UTF8));
	}

	public XmlWriter(final PrintWriter writer) {
		this(writer, true, true);
	}

	public XmlWriter(File file) throws IOException {
		// Goes through the one-argument PrintWriter constructor, so a standalone declaration is
		// written.
		this(new PrintWriter(new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(file)), StringUtils.UTF8)));
	}

	public XmlWriter(final PrintWriter writer, final boolean standalone) {
		this(writer, standalone, true);
	}

	public XmlWriter(final PrintWriter writer, final boolean standalone, boolean writeXmlDecl) {
		this.writer = writer;
		// The declaration is printed immediately, before any element.
		if (writeXmlDecl) {
			writeXmlDecl(standalone);
		}
	}

	/**
	 * constructor for internal use only
	 */
	protected XmlWriter() {
		// Leaves writer null and writes no declaration; a subclass must assign writer before any
		// output, as XmlBuffer does.
		super();
	}

	protected void writeXmlDecl(final boolean standalone) {
		// Uses println, so the declaration ends with a newline whatever the format setting.
		writer.println("<?xml version='1.0' encoding='UTF-8'" + (standalone ? " standalone='yes'" : "") + "?>");
	}

	public static String xmlEscape(final String text) {
		if (text == null) {
			return text;
		}
		// Null comes back as null; line endings are first passed through consolidateEndlines with
		// "\n". Apostrophes are not in the rule list and pass through unchanged, which suits
		// attribute values quoted with double quotes.
		return ESCAPE_ENGINE.regexReplace(org.jallerex.utils.lang.StringUtils.consolidateEndlines(text, "\n"));
	}

	private static final FindReplaceEngine UNESCAPE_ENGINE =
			new FindReplaceEngine("&lt;", "<", "&gt;", ">", "&quot;", "\"", "&amp;", "&");

	private static final FindReplaceEngine ESCAPE_ENGINE = new FindReplaceEngine("<", "&lt;", ">", "&gt;", "\"", "&quot;", "&", "&amp;");
	static {
		// Control characters that XML 1.0 does not allow.
		ESCAPE_ENGINE.addRule("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F]", "?");
	}
	/**
	 * Innermost open element, or null when none is open; each Element links to its parent, forming
	 * the open-element chain.
	 */
	private Element stackPeek;

	public static String xmlUnescape(final String text) {
		if (text == null) {
			return text;
		}
		return UNESCAPE_ENGINE.regexReplace(org.jallerex.utils.lang.StringUtils.consolidateEndlines(text, "\n"));
	}

	public static void main(String[] args) {
		// Runs the escape and unescape self-checks, which throw InternalError on the first
		// mismatch.
		testXmlUnescape();
	}

	private static void testXmlUnescape() {
		testXmlUnescape("&lt;&amp;", "<&");
		testXmlUnescape("", "");
		testXmlUnescape("&quot;&amp;&quot;", "\"&\"");
		testXmlEscape("<>", "&lt;&gt;");
		testXmlEscape("\"&\"", "&quot;&amp;&quot;");
	}

	private static void testXmlUnescape(String escaped, String result) {
		if (!xmlUnescape(escaped).equals(result)) {
			throw new InternalError(escaped + " -> " + result + "" + xmlUnescape(escaped));
		}
	}

	private static void testXmlEscape(String unescaped, String result) {
		if (!xmlEscape(unescaped).equals(result)) {
			throw new InternalError(unescaped + " -> " + result + "" + xmlEscape(unescaped));
		}
	}

	public void writeStartElement(final String elementName, final String... attrs) {
		// Defaults to NODES, though an odd number of attrs still switches the element to TEXT.
		writeStartElement(elementName, XmlContentType.NODES, attrs);
	}

	public void writeNoNamespaceSchemaLocation(final String namespaceUrl) {
		// Adds two attributes to the innermost open element, so it must be called before that
		// element's start tag is printed.
		writeAttrs("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance", "xsi:noNamespaceSchemaLocation", namespaceUrl);
	}

	public void writeStartElementRaw(final String elementName, final String... attrs) {
		// Only the trailing text item is written unescaped; attribute values still go through
		// writeAttributeString and are escaped.
		writeStartElementRaw(elementName, XmlContentType.NODES, attrs);
	}

	public void writeStartElement(final String elementName, final String[] attrs, final String[] values) {
		writeStartElement(elementName);
		// Parallel arrays: values must be at least as long as attrs, and pairs with a null value
		// are skipped.
		for (int i = 0; i < attrs.length; i++) {
			if (values[i] != null) {
				writeAttributeString(attrs[i], values[i]);
			}
		}
	}

	public void writeStartElement(final String elementName, final XmlContentType type, final String... attrs) {
		if (elementName == null) {
			throw new NullPointerException();
		}
		if (stackPeek != null) {
			// Marking the parent keeps it from being closed as an empty element.
			stackPeek.setHasContent();
		}
		// Depth is 0 for a top-level element, else parent depth plus one. Example:
		// writeStartElement("p", NODES, "id", "7", "hi") pushes p as TEXT with id="7"; the text
		// then prints <p id="7">hi at once, with no newline after ">".
		stackPeek =
				new Element(stackPeek, elementName, stackPeek != null ? stackPeek.level + 1 : 0, (attrs.length & 1) == 1 ? XmlContentType.TEXT
						: type);
		writeAttrs(attrs);
	}

	public void writeStartElementRaw(final String elementName, final XmlContentType type, final String... attrs) {
		if (elementName == null) {
			throw new NullPointerException();
		}
		if (stackPeek != null) {
			stackPeek.setHasContent();
		}
		stackPeek =
				new Element(stackPeek, elementName, stackPeek != null ? stackPeek.level + 1 : 0, (attrs.length & 1) == 1 ? XmlContentType.TEXT
						: type);
		writeAttrsRaw(attrs);
	}

	public void writeAttrs(final String... attrs) {
		// Items are read as name/value pairs, and a null value skips its pair. A trailing odd item
		// is escaped text, which forces the start tag out, so later attributes on this element
		// throw IllegalStateException.
		for (int i = 0; i < attrs.length / 2; i++) {
			final String value = attrs[i * 2 + 1];
			if (value != null) {
				writeAttributeString(attrs[i * 2], value);
			}
		}
		if ((attrs.length & 1) == 1) {
			// normal content, still nodes and text can be mixed in
			// through element<br/>children
			writeString(attrs[attrs.length - 1]);
		}
	}

	private void writeAttrsRaw(final String[] attrs) {
		for (int i = 0; i < attrs.length / 2; i++) {
			final String value = attrs[i * 2 + 1];
			if (value != null) {
				writeAttributeString(attrs[i * 2], value);
			}
		}
		if ((attrs.length & 1) == 1) {
			// normal content, still nodes and text can be mixed in
			// through element<br/>children
			writeRaw(attrs[attrs.length - 1]);
		}
	}

	public XmlWriter writeElement(final String elementName, final String... attrs) {
		// Example with shortEmptyTags on: writeElement("br") prints "<br />", while
		// writeElement("b", "x") becomes TEXT and prints "<b>x</b>". Returns this for chaining.
		writeStartElement(elementName, attrs);
		writeEndElement(elementName);
		return this;
	}

	/**
	 * Nodes content type may be lost. Each element before and after this one
	 * may be formatted unexpectedly!
	 */
	public void writeElement(final String elementName, final XmlContentType type, final String... attrs) {
		writeStartElement(elementName, type, attrs);
		writeEndElement(elementName);
	}

	public void writeElementRaw(final String elementName, final String... attrs) {
		writeStartElementRaw(elementName, attrs);
		writeEndElement(elementName);
	}

	/**
	 * Nodes content type may be lost. Each element before and after this one
	 * may be formatted unexpectedly!
	 */
	public void writeElementRaw(final String elementName, final XmlContentType type, final String... attrs) {
		writeStartElementRaw(elementName, type, attrs);
		writeEndElement(elementName);
	}

	public void writeElement(final String elementName, final String[] attrs, final String[] values) {
		writeStartElement(elementName, attrs, values);
		writeEndElement(elementName);
	}

	public void writeElement(final String elementName, final String[] attrs, final String[] values, final String content) {
		// TEXT keeps the content inline and rules out the short form, so empty or null content
		// gives "<name></name>"; null values are skipped by writeAttributeString.
		writeStartElement(elementName, XmlContentType.TEXT);
		for (int i = 0; i < attrs.length; i++) {
			writeAttributeString(attrs[i], values[i]);
		}
		writeString(content);
		writeEndElement(elementName);
	}

	public void flush() {
		writer.flush();
	}

	public void writeAttributeString(final String name, final String value) {
		if ("colspan".equals(name)) {
			DebugUtils.breakpoint();
		}
		// Requires an open element whose start tag has not been printed; text, a child, a comment
		// or getRawWriter print it. The value is escaped before it is stored, and a null value is
		// ignored.
		if (stackPeek.startTagWritten) {
			throw new IllegalStateException("Cannot add attribute for already opened tag <" + stackPeek.name + ">");
		}
		if (value != null) {
			stackPeek.addAttribute(name, xmlEscape(value));
		}
	}

	/**
	 * Note: it is your responsibility to escape characters &lt;;,&quot;,&apos;
	 * which can break comments or attributes.
	 */
	public void writeAttributeStringRaw(final String name, final String value) {
		if (stackPeek.startTagWritten) {
			throw new IllegalStateException("Cannot add attribute for already opened tag <" + stackPeek.name + ">");
		}
		if (value != null) {
			// Stored exactly as given, inside double quotes.
			stackPeek.addAttribute(name, value);
		}
	}

	public void writeEndElement() {
		writeEndElement(stackPeek.getName());
	}

	public void writeEndElement(final String elementName) {
		// A name mismatch throws with the open-element path. With no open element, stackPeek is
		// null and this fails with NullPointerException.
		if (!stackPeek.getName().equals(elementName)) {
			throw new RuntimeException("tag does not match: " + elementName + "" + stackPeek.getName() + ", tag stack is " + stackPeek.printStack()
					+ " " + stackPeek);
		}
		stackPeek.finish(writer);
		// Popping only after finish lets finish use the parent's type to decide on the trailing
		// newline.
		stackPeek = stackPeek.parentElement;

	}

	public void writeComment(final String comment) {
		if (stackPeek != null) {
			stackPeek.setHasContent();
		}
		// Comment text is not escaped, and println always ends the comment with a newline.
		new Comment(stackPeek, comment).write(writer);
	}

	public void writeString(final String text) {
		if ((text != null) && (text.length() > 0)) {
			if (stackPeek != null) {
				stackPeek.setHasContent();
			}
			new Text(stackPeek, text).write(writer, true);
		}
	}

	public void writeString(final String pattern, final Object... args) {
		// The pattern follows MessageFormat rules, including its special handling of single
		// quotes; the result is then escaped.
		writeString(MessageFormat.format(pattern, args));
	}

	public void writeEntityRef(final String entity) {
		// Requires an open element; the name is printed between "&" and ";" without escaping.
		stackPeek.setHasContent();
		new EntityRef(stackPeek, entity).write(writer);
	}

	public PrintWriter getRawWriter() {
		// Prints all pending start tags and marks content, so the later end tag is a full closing
		// tag. Text the caller writes to the returned writer is not escaped and bypasses the
		// open-element chain.
		stackPeek.writeStartTags(writer);
		stackPeek.setHasContent();
		return writer;
	}

	/**
	 * Helper method to write xhtml content where '&lt;','&gt;','&quot;','&amp;'
	 * are already escaped
	 */
	public void writeRaw(final String text) {
		// Same path as writeString, except that the text is not escaped; null or empty text writes
		// nothing and does not mark the parent.
		if ((text != null) && (text.length() > 0)) {
			if (stackPeek != null) {
				stackPeek.setHasContent();
			}
			new Text(stackPeek, text).write(writer, false);
		}
	}

	public void writeRaw(final String pattern, final Object... args) {
		writeRaw(MessageFormat.format(pattern, args));
	}

	private static class Attribute {

		private String name;
		private String value;

		public Attribute(final String name, final String value) {
			this.name = name;
			this.value = value;
		}

		public String getName() {
			return name;
		}

		public String getValue() {
			return value;
		}

		public void write(final PrintWriter writer) {
			// The value is printed as stored: escaped by writeAttributeString, or as given by
			// writeAttributeStringRaw.
			writer.print(" " + name + "=\"" + value + "\"");
		}

	}

	private static abstract class Node {

		protected Element parentElement;

		public Node(final Element parentElement) {
			this.parentElement = parentElement;
		}

		protected int level() {
			// Gives the element's depth: 0 at top level, otherwise parent depth plus one; pad uses
			// it.
			return parentElement != null ? parentElement.level + 1 : 0;
		}
	}

	private static class Text extends Node {

		private String text;

		public Text(final Element parentElement, final String text) {
			super(parentElement);
			this.text = text;
		}

		public void write(final PrintWriter writer, final boolean escape) {
			if (parentElement != null) {
				// Forces out the start tags of all ancestors, outermost first, before printing the
				// text.
				parentElement.writeStartTags(writer);
			}
			writer.print(escape ? xmlEscape(text) : text);
		}
	}

	private static class Comment extends Node {

		private String text;

		public Comment(final Element parentElement, final String text) {
			super(parentElement);
			this.text = text;
		}

		public void write(final PrintWriter writer) {
			if (parentElement != null) {
				parentElement.writeStartTags(writer);
				parentElement.setHasContent();
			}
			writer.println("<!-- " + text + " -->");
		}
	}

	private static class EntityRef extends Node {

		private String id;

		public EntityRef(final Element parentElement, final String id) {
			super(parentElement);
			this.id = id;
		}

		public void write(final PrintWriter writer) {
			// Assumes a parent element; writeEntityRef always supplies the innermost open one.
			parentElement.writeStartTags(writer);
			writer.print("&" + id + ";");
		}
	}

	/**
	 * A non-static inner class so pad, println and finish read the enclosing writer's format and
	 * shortEmptyTags.
	 */
	private class Element extends Node {

		private String name;
		private ArrayList<Attribute> attributes = new ArrayList<Attribute>();
		/**
		 * Set by any child, text, comment, entity or getRawWriter call; finish uses it to choose
		 * between the empty forms and a full closing tag.
		 */
		private boolean hasContent = false;
		/**
		 * Once true, further attributes are rejected and the start tag is not printed again.
		 */
		private boolean startTagWritten;
		private int level;
		private XmlContentType type;

		public Element(final Element parentElement, final String name, final int level, final XmlContentType type) {
			super(parentElement);
			this.name = name;
			this.level = level;
			this.type = type;
		}

		public String printStack() {
			final StringBuilder b = new StringBuilder();
			printStack(b);
			return b.toString();
		}

		protected String pad() {
			// With format on, the padding is StringUtils.createString("  ", depth); with format
			// off it is empty.
			return format ? org.jallerex.utils.lang.StringUtils.createString("  ", level()) : "";
		}

		private void printStack(StringBuilder b) {
			if (parentElement != null) {
				parentElement.printStack(b);
			}
			b.append(" <").append(name).append(">");
		}

		public String getName() {
			return name;
		}

		public void setHasContent() {
			hasContent = true;
		}

		public void addAttribute(final String name, final String value) {
			attributes.add(new Attribute(name, value));
		}

		public void writeStartTagPrefix(PrintWriter writer) {
			// Prints "<name" and the attributes but not ">", so finish can still choose " />" or
			// ">".
			writer.print("<" + name);
			for (Attribute attribute : attributes) {
				attribute.write(writer);
			}
			startTagWritten = true;
		}

		void writeStartTags(PrintWriter writer) {
			if (parentElement != null) {
				// Recursing first prints ancestors before this element; tags already printed are
				// skipped in writeCompoundStartTag.
				parentElement.writeStartTags(writer);
			}
			writeCompoundStartTag(writer);
		}

		/**
		 * Method writes starting tag and adds \n if element has nodes.
		 */
		void writeCompoundStartTag(PrintWriter writer) {

			if (!startTagWritten) {
				// The element is indented only when its parent is NODES or it is top level, and a
				// newline follows ">" only when the element itself is NODES.
				if (parentHasNodes()) {
					writer.print(pad());
				}
				writeStartTagPrefix(writer);
				writer.print(">");
				if (hasNodes()) {
					println(writer);
				}
			}
		}

		private void println(final PrintWriter writer) {
			if (format) {
				writer.println();
			}
		}

		public void finish(final PrintWriter writer) {
			// elements are written as following:
			// parent stack is formatted
			// <parent1>
			// <parent2>
			// <self>
			// ^pad
			// </self>
			// <sibling>
			// ^pad
			// </sibling>
			// </parent2>
			// </parent1>
			if (parentElement != null) {
				parentElement.writeStartTags(writer);
			}
			if (!startTagWritten) {
				if (parentHasNodes()) {
					writer.print(pad());
				}
				// possible short empty tag
				writeStartTagPrefix(writer);
			}
			// Three endings: empty NODES with shortEmptyTags gives " />"; any other empty element
			// gives "></name>"; an element with content gets "</name>", padded first when it is
			// NODES. A newline follows only when the parent is NODES or the element is top level.
			if (!hasContent) {
				if (!shortEmptyTags || type == XmlContentType.VERBOSE_SYNTAX || type == XmlContentType.MIXED || type == XmlContentType.TEXT) {
					writer.print("></" + name + ">");
				} else {
					writer.print(" />");
				}

				if (parentHasNodes()) {
					println(writer);
				}
			} else {
				if (hasNodes()) {
					writer.print(pad());
				}
				writer.print("</" + name + ">");
				if (parentHasNodes()) {
					println(writer);
				}
			}
		}

		private boolean hasNodes() {
			return type == XmlContentType.NODES;
		}

		private boolean parentHasNodes() {
			// Top level counts as NODES, so root elements are padded and followed by a newline.
			return parentElement == null ? true : parentElement.type == XmlContentType.NODES;
		}

		@Override
		public String toString() {
			// Shows only the name, not the attributes; it appears in the tag-mismatch message.
			return "<" + name + "/>";
		}
	}

	public void setFormat(boolean value) {
		// Affects only padding and newlines printed after the call; the declaration and comments
		// always end with a newline.
		format = value;
	}

	public boolean isFormat() {
		return format;
	}

	public void setShortEmptyTags(boolean shortEmptyTags) {
		this.shortEmptyTags = shortEmptyTags;
	}

	public void writeStartElement(final String elementName, final Attributes attributes) {
		writeStartElement(elementName);
		for (int i = 0; i < attributes.getLength(); i++) {
			// Copies SAX attributes by qualified name; values are escaped like any other
			// attribute.
			writeAttributeString(attributes.getQName(i), attributes.getValue(i));
		}

	}

	/**
	 * Return XML content without first and last tag if there are any.<br>
	 * For example passing strings:
	 * 
	 * <pre>
	 * ""
	 * " "
	 * &quot;&lt;tag /&gt;&quot;
	 * </pre>
	 * 
	 * return values respectively:
	 * 
	 * <pre>
	 * ""
	 * " "
	 * ""
	 * </pre>
	 * 
	 * @param markup
	 *            xml
	 * @return content between the first '&gt;' and the last '&lt;', or after the
	 *         first '&gt;' when no '&lt;' follows it
	 */
	public static String removeRootElement(final String markup) {
		// Traces: "<a>x</a>" gives s=2, e=4, so "x"; "<a/>" gives e=0 < s=3, so the text after '>'
		// is "", and "<a><b/></a>" gives "<b/>".
		if (markup.endsWith(" />")) {
			return "";
		}
		int s = markup.indexOf('>');
		int e = markup.lastIndexOf('<');
		if (s == -1 || e == -1) {
			return markup;
		}
		return e < s ? markup.substring(s + 1) : markup.substring(s + 1, e);
	}

	public static XmlWriter createWriter(final File file) throws IOException {
		// Unlike the XmlWriter(File) constructor, adds no BufferedOutputStream; both write a
		// standalone declaration.
		return new XmlWriter(new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), StringUtils.UTF8)));
	}

	public static XmlWriter createWriter(OutputStream stream) throws IOException {
		// The stream is passed through IOUtils.buffer and encoded as UTF-8, and a standalone
		// declaration is written at once.
		return new XmlWriter(new PrintWriter(new OutputStreamWriter(IOUtils.buffer(stream), StringUtils.UTF8)));
	}
}
