/*
 * Copies an X3D XML file to an output file element by element, driven by a recursive SAX handler.
 * When setTime has been called, any element whose DEF matches a rule gets its rotation attribute
 * replaced by that rule's value for the first plot at that time. Without a time, a trailer is
 * written inside Scene instead: a looping TimeSensor named Timer whose cycle equals the end of the
 * first plot vector's range, followed by each rule's own X3D. setTime must therefore be called
 * before rewrite to pick the mode.
 */
package net.ralvazo.jdc.g3d;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import org.jallerex.plot.Plot;
import org.jallerex.plot.Plots;
import org.jallerex.utils.xml.ElementHandlerAdapter;
import org.jallerex.utils.xml.IElementHandler;
import org.jallerex.utils.xml.RecursiveDescentSaxHandler;
import org.jallerex.utils.xml.XmlWriter;
import org.xml.sax.Attributes;

public class X3dRewriter {
	private File input;
	private File output;
	private ArrayList<Rule> rules;
	private XmlWriter writer;
	private Plots plots;
	private Double time;
	/**
	 * Keyed by the rule's X3D node name; a later rule with the same name replaces an earlier one.
	 */
	private Hashtable<String, Rule> defToRule = new Hashtable<String, Rule>();

	public X3dRewriter(File input, File output, ArrayList<Rule> rules, Plots plots) {
		this.input = input;
		this.output = output;
		this.rules = rules;

		this.plots = plots;

		for (Rule r : rules) {
			defToRule.put(r.getX3dNode(), r); // TODO this can be buggy because
												// multiple rules can have same
												// x3dNode defined
		}
	}

	/**
	 * The writer is closed in the finally block even when parsing throws.
	 */
	public void rewrite() throws IOException {
		try {
			this.writer = XmlWriter.createWriter(this.output);
			RecursiveDescentSaxHandler.parse(this.input, new Handler());
		} finally {
			if (this.writer != null)
				this.writer.close();
		}
	}

	/**
	 * Every element returns a new Handler, so the whole tree is echoed at every depth.
	 */
	private class Handler extends ElementHandlerAdapter {
		public IElementHandler startChildElement(String tagName, Attributes attributes) {
			writer.writeStartElement(tagName, new String[0]);

			String def = attributes.getValue("DEF");
			// Names already written by a rule; an empty set when nothing was replaced.
			Set<String> used = Collections.emptySet();

			if (def != null && time != null) {
				Rule rule = defToRule.get(def);
				if (rule != null) {
					writer.writeAttributeString("rotation", rule.getValue(plots.get(0), time));
					used = new HashSet<String>();
					used.add("rotation");
				}
			}

			// Remaining attributes are copied in source order, skipping a rotation that was
			// replaced above.
			for (int i = 0; i < attributes.getLength(); i++) {
				String name = attributes.getQName(i);
				if (!used.contains(name))
					writer.writeAttributeString(name, attributes.getValue(i));
			}

			return new Handler();
		}

		public void endChildElement(String tagName) {
			// The trailer is written before Scene's end tag, so its elements become children of
			// Scene.
			if ("Scene".equals(tagName) && time == null) {
				writeTrailer();
			}

			writer.writeEndElement(tagName);
		}
	}

	/**
	 * Writes nothing when no plots were given.
	 */
	public void writeTrailer() {
		if (plots == null)
			return;

		Plot plot = plots.get(0);
		writer.writeStartElement("TimeSensor", new String[] { "DEF", "Timer", "cycleInterval",
				String.valueOf(plot.getVector(0).getRange().getTo()), "loop", "true" });
		writer.writeEndElement("TimeSensor");

		for (Rule r : rules)
			r.writeX3d(writer, plot);
	}

	/**
	 * Returns this so the call can be chained before rewrite.
	 */
	public X3dRewriter setTime(double time) {
		this.time = time;
		return this;
	}
}
