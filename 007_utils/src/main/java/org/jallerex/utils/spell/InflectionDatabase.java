/*
 * Reads inflection rules from a plain-text affix file or from XML, and writes them back as XML.
 * The text reader is a chain of loops: load, readRules and readFlags. Each loop returns the header
 * line that stopped it, so its caller can act on that line without reading it again. Rule sets are
 * kept per flag, separately for prefixes and suffixes, in maps that keep the order in which the
 * sets were read.
 */
package org.jallerex.utils.spell;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.LinkedHashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.xml.ElementHandlerAdapter;
import org.jallerex.utils.xml.IElementHandler;
import org.jallerex.utils.xml.RecursiveDescentSaxHandler;
import org.jallerex.utils.xml.XmlWriter;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;

public class InflectionDatabase {

	/**
	 * A later set with the same flag replaces the value but keeps the key's original position in
	 * iteration and in XML output.
	 */
	private LinkedHashMap<Character, InflectionRuleSet> suffixRules = new LinkedHashMap<Character, InflectionRuleSet>();
	private LinkedHashMap<Character, InflectionRuleSet> prefixRules = new LinkedHashMap<Character, InflectionRuleSet>();

	public void writeXml(XmlWriter writer) {
		writer.writeStartElement("inflectionDatabase");
		writeRules(writer, "prefixRules", prefixRules);
		writeRules(writer, "suffixRules", suffixRules);
		writer.writeEndElement("inflectionDatabase");
	}

	private void writeRules(XmlWriter writer, String tagName, LinkedHashMap<Character, InflectionRuleSet> rules) {
		writer.writeStartElement(tagName);
		for(InflectionRuleSet set : rules.values()) {
			set.writeXml(writer);
		}
		writer.writeEndElement(tagName);
	}

	public static InflectionDatabase load(String fileName, String charset) throws IOException {
		BufferedReader reader = null;
		try {
			Charset cs = Charset.forName(charset);
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), cs));
			return load(reader);
		}
		finally {
			if(reader != null) reader.close();
		}
	}

	public static InflectionDatabase load(BufferedReader reader) throws IOException {
		InflectionDatabase db = new InflectionDatabase();
		for(String line = reader.readLine(); line != null; ) {
			line = line.trim();
			// Not an else-if: when the prefix section ends at a "suffixes" header, the second
			// check handles that line in the same pass.
			if("prefixes".equals(line)) {
				line = db.readRules(reader, true, db.prefixRules);
			}
			if("suffixes".equals(line)) {
				line = db.readRules(reader, false, db.suffixRules);
			}
			else {
				line = reader.readLine();
			}
		}
		return db;
	}

	private String readRules(BufferedReader reader, boolean prefix, LinkedHashMap<Character, InflectionRuleSet> rules) throws IOException {
		// Lines before the first flag line, such as blank lines, are skipped; end of input returns
		// null, which ends load's loop.
		for(String line = reader.readLine(); line != null; ) {
			line = line.trim();
			if("prefixes".equals(line) || "suffixes".equals(line)) {
				return line;
			}
			if(line.startsWith("flag")) {
				line = readFlags(line, reader, prefix, rules);
			}
			else {
				line = reader.readLine();
			}
		}
		return null;
	}

	private String readFlags(String line, BufferedReader reader, boolean prefix, LinkedHashMap<Character, InflectionRuleSet> rules) throws IOException {
		// Example: "flag *A:" gives the head "*A", which is handed to InflectionRuleSet.
		String head = StringUtils.removeTail(StringUtils.removeHead(line, "flag"), ":").trim();
		line = reader.readLine();
		InflectionRuleSet set = new InflectionRuleSet(head);
		rules.put(set.getFlag(), set);
		for(; line != null; line = reader.readLine()) {
			line = line.trim();
			// A new flag line or section header ends this set and is returned to the caller
			// unconsumed.
			if(line.startsWith("flag") || "prefixes".equals(line) || "suffixes".equals(line)) {
				return line;
			}
			InflectionRule rule = parseRule(prefix, line);
			// Lines with no '>' yield null and are skipped.
			if(rule != null) {
				set.addRule(rule);
			}
		}
		return null;
	}

	private InflectionRule parseRule(boolean prefix, String line) {
		int index;
		InflectionRule rule = new InflectionRule(prefix);
		// Anything after '#' becomes the rule's comment and is cut off before the rule is split.
		if((index = line.indexOf('#')) != -1) {
			rule.setComment(line.substring(index+1).trim());
			line = line.substring(0, index).trim();
		}
		index = line.indexOf('>');
		if(index == -1) {
			return null;
		}
		// Example: "Y > -Y,IES" splits into the pattern part "Y", the remove part "-Y" (its
		// leading '-' passed to removeHead) and the replacement "IES"; with no comma, as in "E >
		// R", the whole tail is the replacement.
		rule.setPattern(StringUtils.removeChars(line.substring(0, index).trim(), " ."));
		String ruleTail = line.substring(index+1).trim();
		index = ruleTail.indexOf(',');
		if(index == -1) {
			rule.setReplacement(StringUtils.removeChars(ruleTail, '-'));
		}
		else {
			rule.setRemove(StringUtils.removeHead(ruleTail.substring(0, index).trim(), "-").trim());
			rule.setReplacement(StringUtils.removeChars(ruleTail.substring(index+1), '-').trim());
		}
		return rule;
	}

	public void save(File file) throws IOException {
		XmlWriter writer = null;
		try {
			writer = new XmlWriter(new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), StringUtils.UTF8)));
			writeXml(writer);
		}
		finally {
			if(writer != null) writer.close();
		}
	}

	/**
	 * Returns a view of the map's values, so it reflects later changes and is not a copy.
	 */
	public Collection<InflectionRuleSet> prefixRules() {
		return prefixRules.values();
	}

	public Collection<InflectionRuleSet> suffixRules() {
		return suffixRules.values();
	}

	public static InflectionDatabase loadXml(File file) throws IOException {
		BufferedInputStream stream = null;
		try {
			stream = new BufferedInputStream(new FileInputStream(file));
			return loadXml(stream);
		}
		finally {
			if(stream != null) stream.close();
		}
	}

	public static InflectionDatabase loadXml(InputStream inputStream) {
		try {
			final InflectionDatabase db = new InflectionDatabase();
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			SAXParser parser = factory.newSAXParser();
			// Handlers nest by depth: the root must be inflectionDatabase, its children
			// prefixRules or suffixRules, and their children ruleSet. Each ruleSet is registered
			// by flag before its own XmlHandler reads its rules, and any other tag throws.
			parser.parse(
				new InputSource(new InputStreamReader(inputStream, StringUtils.UTF8)),
				new RecursiveDescentSaxHandler(
						new ElementHandlerAdapter() {
							public IElementHandler startChildElement(String tagName,
									Attributes attributes) {
								if("inflectionDatabase".equals(tagName)) {
									return new ElementHandlerAdapter() {
										public IElementHandler startChildElement(String tagName,
												Attributes attributes) {
											if("prefixRules".equals(tagName)) {
												return parseRules(db.prefixRules, true);
											}
											if("suffixRules".equals(tagName)) {
												return parseRules(db.suffixRules, false);
											}
											throw unexpectedTag(tagName);
										}

										private IElementHandler parseRules(
												final LinkedHashMap<Character, InflectionRuleSet> rules,
												final boolean prefix) {
											return new ElementHandlerAdapter() {
												public IElementHandler startChildElement(
														String tagName, Attributes attributes) {
													if("ruleSet".equals(tagName)) {
														InflectionRuleSet set = new InflectionRuleSet(attributes);
														rules.put(set.getFlag(), set);
														return set.new XmlHandler(prefix);
													}
													throw unexpectedTag(tagName);
												}};
										}};
								}
								throw unexpectedTag(tagName);
							}}));
			return db;
		}
		catch(Exception e) {
			// Every failure, including parser setup and malformed XML, is rethrown unchecked with
			// the cause kept.
			throw new RuntimeException(e);
		}
	}


}
