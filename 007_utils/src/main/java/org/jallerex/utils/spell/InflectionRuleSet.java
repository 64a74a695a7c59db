package org.jallerex.utils.spell;

import java.util.ArrayList;
import java.util.Iterator;

import org.jallerex.utils.xml.ElementHandlerAdapter;
import org.jallerex.utils.xml.IElementHandler;
import org.jallerex.utils.xml.XmlWriter;
import org.xml.sax.Attributes;

/**
 * The rules of one affix flag. A flag marked combinable ("flag *A:" in the text form) may be
 * joined with affixes of the other kind.
 */
public class InflectionRuleSet implements Iterable<InflectionRule> {

	private char flag;
	private boolean combinable;
	private ArrayList<InflectionRule> rules = new ArrayList<InflectionRule>();

	/**
	 * From the head of a "flag" line: "*A" or "A".
	 */
	public InflectionRuleSet(String head) {
		combinable = head.startsWith("*");
		flag = head.charAt(head.length() - 1);
	}

	public InflectionRuleSet(Attributes attributes) {
		flag = attributes.getValue("flag").charAt(0);
		combinable = Boolean.parseBoolean(attributes.getValue("combinable"));
	}

	public char getFlag() {
		return flag;
	}

	public void addRule(InflectionRule rule) {
		rules.add(rule);
	}

	public Iterator<InflectionRule> iterator() {
		return rules.iterator();
	}

	public void writeXml(XmlWriter writer) {
		writer.writeStartElement("ruleSet", "flag", String.valueOf(flag), "combinable", String.valueOf(combinable));
		for (InflectionRule rule : rules) {
			rule.writeXml(writer);
		}
		writer.writeEndElement("ruleSet");
	}

	/**
	 * Reads the rule elements of a ruleSet element into this set.
	 */
	public class XmlHandler extends ElementHandlerAdapter {
		private boolean prefix;

		public XmlHandler(boolean prefix) {
			this.prefix = prefix;
		}

		@Override
		public IElementHandler startChildElement(String tagName, Attributes attributes) {
			if (!"rule".equals(tagName)) {
				throw unexpectedTag(tagName);
			}
			addRule(new InflectionRule(attributes, prefix));
			return NOP;
		}
	}
}
