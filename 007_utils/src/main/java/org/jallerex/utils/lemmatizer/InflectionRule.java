/*
 * Rewrites word endings for one rule read from a rule element's attributes. A word matches when,
 * uppercased, it ends with the uppercased pattern regex. getBaseForm swaps the inflected suffix
 * for the base suffix, and getInflectedForm does the reverse, keeping the result only if it
 * matches.
 */
package org.jallerex.utils.lemmatizer;

import java.util.regex.Pattern;

import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.xml.XmlWriter;
import org.xml.sax.Attributes;

public class InflectionRule {

	private String pattern;
	private String base;
	private String inflected;
	private String comment;
	
	
	public InflectionRule(Attributes attributes, boolean prefix) {
		pattern = attributes.getValue("pattern");
		inflected = attributes.getValue("inflected");
		base = attributes.getValue("base");
		comment = attributes.getValue("comment");
	}
	
	
	public void writeXml(XmlWriter writer) {
		writer.writeStartElement("rule", new String[] { "pattern", "inflected" }, 
				new String[] { pattern, inflected });
		if (base != null) writer.writeAttributeString("base", base);
		if (comment != null) writer.writeAttributeString("comment", comment);
		writer.writeEndElement("rule");
	}

	
	public void setComment(String comment) {
		this.comment = comment;
	}
	
	
	public void setPattern(String pattern) {
		this.pattern = pattern;
		// Dropping the cached regex makes the next getPattern call compile the new pattern.
		compiledPattern = null;
	}
	
	
	public void setBase(String base) {
		this.base = base;
	}
	
	
	public void setInflected(String inflected) {
		this.inflected = inflected;
	}
	
	
	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append(pattern).append(": ");
		b.append(inflected).append(" > ");
		if (base != null) b.append(base);
		else b.append(" -");
		if (comment != null) b.append(" # ").append(comment);
		return b.toString();
	}
	
	
	private Pattern compiledPattern;
	

	/**
	 * Compiled on first use as .*(PATTERN) and matched against uppercased text, so any letter case
	 * in the rule or the word gives the same result.
	 */
	public Pattern getPattern() {
		if (compiledPattern == null) {
			String upattern = pattern.toUpperCase();
			compiledPattern = Pattern.compile(".*(" + upattern + ")");
		}
		return compiledPattern;
	}
	
	
	public String getInflectedForm(String text) {
		// Example with pattern IES, inflected ies and base y: city ends with y, becomes cit and
		// then cities, which matches .*(IES) once uppercased. With no base, the inflected suffix
		// is simply appended to the whole word.
		if (base != null && !StringUtils.endsWithNoCase(text, base)) return null;
		if (base != null) text = text.substring(0, text.length() - base.length());		
	
		text = text + inflected.toLowerCase();
		return getPattern().matcher(text.toUpperCase()).matches() ? text : null;
	}
	
	
	public String getBaseForm(String text) {
		if (!matches(text)) return null;
		// A match is taken to mean the word ends with the inflected text, since exactly that many
		// characters are cut off.
		text = text.substring(0, text.length() - inflected.length());
		if (base != null) {
			// If the last kept letter is lower case, the base suffix is lowercased; otherwise it
			// is appended as written in the rule. So cities with base Y gives city.
			boolean lower = text.length() > 0 && Character.isLowerCase(text.charAt(text.length() - 1));
			text = text + (lower ? base.toLowerCase() : base);
		}
		return text;
	}
	
	
	
	public boolean matches(String text) {
		return getPattern().matcher(text.toUpperCase()).matches();
	}
	
	
	
}
