/*
 * Holds a memory benchmark's two byte counts for one class, renders them as an HTML table row, and
 * round-trips them through a small XML file named after the class file.
 */
package org.jallerex.utils.bench;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import org.jallerex.utils.lang.ClassUtils;
import org.jallerex.utils.lang.PathUtils;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.text.Format;
import org.jallerex.utils.xml.ElementHandlerAdapter;
import org.jallerex.utils.xml.IElementHandler;
import org.jallerex.utils.xml.RecursiveDescentSaxHandler;
import org.jallerex.utils.xml.XmlWriter;
import org.xml.sax.Attributes;

public class MemBenchmarkResult {

	/**
	 * Bytes consumed by the first instance, including one-time costs.
	 */
	private long firstInstance;
	/**
	 * Average bytes per further instance.
	 */
	private long nextInstance;
	private Class clazz;

	/**
	 * Used by fromXml, which fills the counts while parsing.
	 */
	public MemBenchmarkResult(Class clazz) {
		this.clazz = clazz;
	}

	public MemBenchmarkResult(long firstInstance, long nextInstance, Class clazz) {
		this.firstInstance = firstInstance;
		this.nextInstance = nextInstance;
		this.clazz = clazz;
	}

	public long getFirstInstance() {
		return firstInstance;
	}

	public long getNextInstance() {
		return nextInstance;
	}

	public void formatHtml(XmlWriter writer) {
		writer.writeStartElement("tr");
		writer.writeElement("td", StringUtils.removeTail(ClassUtils.getShortClassName(clazz), "Benchmark"));
		writer.writeElement("td", "align", "right", Format.formatBytes(firstInstance));
		// Above 1000 bytes the exact count is appended, e.g. 4096 shows the formatted value plus "
		// (4096B)".
		writer.writeElement("td", "align", "right", Format.formatBytes(nextInstance) + (nextInstance > 1000 ? (" (" + nextInstance + "B)") : ""));
		// Reports an eighth of nextInstance, with the exact value appended above 8000 bytes.
		writer.writeElement("td", "align", "right", Format.formatNum(nextInstance / 8) + (nextInstance > 1000 * 8 ? (" (" + nextInstance / 8 + "B)") : ""));
		writer.writeEndElement("tr");
	}

	public void writeXml(String mainDir) throws IOException {
		String fileName = mainDir + "/" + PathUtils.changeExtension(ClassUtils.getClassFileName(clazz), "xml");
		XmlWriter writer = null;
		try {
			writer = new XmlWriter(new PrintWriter(new FileWriter(fileName)));
			writer.writeStartElement("memBench");
			writer.writeElement("firstInstance", "size", String.valueOf(firstInstance));
			writer.writeElement("nextInstance", "size", String.valueOf(nextInstance));
			writer.writeEndElement("memBench");
		} finally {
			if (writer != null) {
				writer.close();
			}
		}
	}

	/**
	 * The root must be memBench with only firstInstance and nextInstance children; any other tag
	 * throws through unexpectedTag. An absent element leaves its count at 0, while an element
	 * without a size attribute makes Long.parseLong throw NumberFormatException.
	 */
	public static MemBenchmarkResult fromXml(String path, final Class clazz) throws IOException {
		final MemBenchmarkResult result = new MemBenchmarkResult(clazz);
		RecursiveDescentSaxHandler.parse(path, new ElementHandlerAdapter() {
			public IElementHandler startChildElement(String tagName, Attributes attributes) {
				if ("memBench".equals(tagName)) {
					return new ElementHandlerAdapter() {
						public IElementHandler startChildElement(String tagName, Attributes attributes) {
							if ("firstInstance".equals(tagName)) {
								result.firstInstance = Long.parseLong(attributes.getValue("size"));
								return NOP;
							} else if ("nextInstance".equals(tagName)) {
								result.nextInstance = Long.parseLong(attributes.getValue("size"));
								return NOP;
							}
							throw unexpectedTag(tagName);
						}
					};
				}
				throw unexpectedTag(tagName);
			}
		});
		return result;
	}	
}
