/*
 * Holds one user-index entry as markup strings: components is an array of paths, each an array of
 * paragraph markup, and sorting, matching and HTML output parse that markup on demand through
 * Paragraph.fromMarkup. writeXml and the inner XmlHandler are the two halves of persistence and
 * use the same "element"/"p" layout that getComponentsMarkup builds. decoratingClone derives the
 * copy for a localized book, recording the master components in currentMaster; commitLocalization
 * later moves that value into lastMaster.
 */
package org.jallerex.richDoc.model;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import org.jallerex.richDoc.app.LocalizedSlaveProcessor;
import org.jallerex.utils.lang.ArrayUtils;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.xml.ElementHandlerAdapter;
import org.jallerex.utils.xml.IElementHandler;
import org.jallerex.utils.xml.RawElementHandler;
import org.jallerex.utils.xml.XmlContentType;
import org.jallerex.utils.xml.XmlWriter;
import org.xml.sax.Attributes;

/**
 * An entry of the user index. Its components are paths of paragraph markup, such as {"fruit",
 * "apple"}; an entry may be listed under several paths. It may carry a glossary definition, the
 * targets it points to, and for a localized book the master components it was translated from.
 */
public class IndexEntry implements Comparable<IndexEntry>
{
	/**
	 * Orders component paths by the plain text of their parts, with a collator if given.
	 */
	public static class ParagraphComparator implements Comparator<String[]>
	{
		/**
		 * When null, parts are compared with compareToIgnoreCase instead.
		 */
		private Collator collator;

		public ParagraphComparator(Collator collator)
		{
			this.collator = collator;
		}

		@Override
		public int compare(String[] a, String[] b)
		{
			// Only the shared prefix is compared part by part, on plain text, so markup differing
			// only in formatting ties; e.g. {"fruit", "apple"} against {"Fruit"} ties on the first
			// part and then returns 2 - 1 = 1, putting the shorter path first.
			for (int i = 0; i < Math.min(a.length, b.length); i++)
			{
				// Each comparison parses both parts anew, so a sort parses the same markup many
				// times.
				String ta = Paragraph.fromMarkup(a[i]).getText();
				String tb = Paragraph.fromMarkup(b[i]).getText();
				int c = collator != null ? collator.compare(ta, tb) : ta.compareToIgnoreCase(tb);
				if (c != 0)
					return c;
			}
			return a.length - b.length;
		}
	}

	/**
	 * Collator-free comparator that compareTo uses.
	 */
	public static final ParagraphComparator PARAGRAPH_COMPARATOR = new ParagraphComparator(null);

	private String id;
	/**
	 * Null until set, e.g. after the id-only constructor and before XmlHandler reads an "element";
	 * getComponentParagraphs, matches and toString allow null, while getAsHtmlMarkup,
	 * getSingleComponentName, compareTo and getComponentsMarkup need it set.
	 */
	private String[][] components;
	private String glossaryDef;
	private String lastMaster;
	private String currentMaster;
	/**
	 * Starts empty and setTargets turns null into an empty array, so loops over targets never meet
	 * null.
	 */
	private IIndexEntryTarget[] targets = new IIndexEntryTarget[0];

	public IndexEntry()
	{
		// Each entry made this way gets its id from StringUtils.createUniqueToken.
		this(StringUtils.createUniqueToken());
	}

	public IndexEntry(String id)
	{
		this.id = id;
	}

	public IndexEntry(String[][] components)
	{
		this();
		this.components = components;
	}

	public IndexEntry(Paragraph[][] components)
	{
		this();
		// Converts each path of paragraphs to a path of markup strings via toMarkup.
		this.components = new String[components.length][];
		for (int i = 0; i < components.length; i++)
			this.components[i] = toMarkup(components[i]);
	}

	public static String[] toMarkup(Paragraph[] paragraphs)
	{
		String[] markup = new String[paragraphs.length];
		for (int i = 0; i < paragraphs.length; i++)
			markup[i] = paragraphs[i].getAsMarkup(false);
		return markup;
	}

	public String getId()
	{
		return id;
	}

	public String[][] getComponents()
	{
		return components;
	}

	public void setComponents(String[][] components)
	{
		this.components = components;
	}

	public Paragraph[][] getComponentParagraphs()
	{
		// Null components give null rather than an empty array.
		if (components == null)
			return null;
		Paragraph[][] paragraphs = new Paragraph[components.length][];
		for (int i = 0; i < components.length; i++)
		{
			paragraphs[i] = new Paragraph[components[i].length];
			for (int j = 0; j < components[i].length; j++)
				paragraphs[i][j] = Paragraph.fromMarkup(components[i][j]);
		}
		return paragraphs;
	}

	/**
	 * The first part of the first path, as the glossary lists it.
	 */
	public Paragraph getSingleComponentName()
	{
		// Requires components with at least one path holding at least one part.
		return Paragraph.fromMarkup(components[0][0]);
	}

	public boolean matches(String prefix)
	{
		// Case-insensitive prefix test on the plain text of the first part of the first path only;
		// e.g. a first part "Apple" matches "ap", while null components give false.
		return components != null
				&& getSingleComponentName().getText().toLowerCase().startsWith(prefix.toLowerCase());
	}

	public String getAsHtmlMarkup()
	{
		StringBuilder b = new StringBuilder();
		// Paths are joined by "; " and parts within a path by ", "; e.g.
		// {{"fruit","apple"},{"pome"}} becomes "fruit, apple; pome", each part as HTML.
		for (String[] path : components)
		{
			if (b.length() > 0)
				b.append("; ");
			for (int i = 0; i < path.length; i++)
				b.append(i > 0 ? ", " : "").append(Paragraph.fromMarkup(path[i]).getAsHtmlMarkup(false));
		}
		return b.toString();
	}

	// ========================= Glossary =========================

	public String getGlossaryDefMarkup()
	{
		return glossaryDef;
	}

	public void setGlossaryDef(String markup)
	{
		glossaryDef = markup;
	}

	/**
	 * The definition as a new section, parsed with the given externals; null without one.
	 */
	public Section getGlossaryDef(DocumentExternals externals)
	{
		if (glossaryDef == null)
			return null;
		// Builds a fresh section on every call, so edits to it do not reach the stored markup.
		Section section = new Section("section");
		section.addFromMarkup(glossaryDef, externals);
		return section;
	}

	// ========================= Targets =========================

	public IIndexEntryTarget[] getTargets()
	{
		return targets;
	}

	public void setTargets(IIndexEntryTarget[] targets)
	{
		this.targets = targets != null ? targets : new IIndexEntryTarget[0];
	}

	public void addTarget(IIndexEntryTarget target)
	{
		targets = ArrayUtils.addValue(targets, target, IIndexEntryTarget.class);
	}

	public void removeTarget(IIndexEntryTarget target)
	{
		targets = ArrayUtils.deleteValue(targets, target);
	}

	public List<IndexEntryAssociation> getAssocs()
	{
		ArrayList<IndexEntryAssociation> assocs = new ArrayList<IndexEntryAssociation>();
		for (IIndexEntryTarget target : targets)
			assocs.add(new IndexEntryAssociation(this, target));
		return assocs;
	}

	// ========================= Localization =========================

	public String getLastMaster()
	{
		return lastMaster;
	}

	public void setLastMaster(String lastMaster)
	{
		this.lastMaster = lastMaster;
	}

	public String getCurrentMaster()
	{
		return currentMaster;
	}

	/**
	 * After this currentMaster is null, so writeXml no longer writes a "currentMaster" element.
	 */
	public void commitLocalization()
	{
		lastMaster = currentMaster;
		currentMaster = null;
	}

	/**
	 * The components as "element" items holding one "p" per part.
	 */
	private String getComponentsMarkup()
	{
		// Parts are appended unescaped because they already are markup; e.g. {{"a","b"}} gives
		// "<element><p>a</p><p>b</p></element>".
		StringBuilder b = new StringBuilder();
		for (String[] path : components)
		{
			b.append("<element>");
			for (String part : path)
				b.append("<p>").append(part).append("</p>");
			b.append("</element>");
		}
		return b.toString();
	}

	/**
	 * The copy for a localized book: ids get the postfix, the master components become the current
	 * master, and glossary paragraphs translated before are taken over.
	 */
	public IndexEntry decoratingClone(String postfix, DocumentExternals externals,
			Hashtable<String, LocalizedSlaveProcessor.OldSlaveParagraph> oldSlaveParagraphs)
	{
		IndexEntry clone = new IndexEntry(id + postfix);
		// Shares the same array with the original, so changes to the inner arrays show in both.
		clone.components = components;
		clone.currentMaster = getComponentsMarkup();
		Section sec = getGlossaryDef(externals);
		if (sec != null)
		{
			// Must run before the section is turned back into markup, so the reused paragraphs are
			// part of the stored definition.
			LocalizedSlaveProcessor.reuseSlaveParagraphs(oldSlaveParagraphs, sec, externals);
			clone.glossaryDef = sec.getAsMarkup(new ContentElement.GetMarkupContext().setRootTag(false)
					.setWriteUneditable(true));
		}
		// Each target becomes a proxy whose three ids get the postfix while the fragment stays;
		// e.g. id "t1" with postfix "_de" becomes "t1_de".
		for (IIndexEntryTarget t : targets)
			clone.addTarget(new IndexEntryTargetProxy(t.getID() + postfix, t.getInnerSectionID() + postfix,
					t.getOuterSectionID() + postfix, t.getFragment()));
		return clone;
	}

	// ========================= Comparison =========================

	@Override
	public int compareTo(IndexEntry o)
	{
		// Only the first paths are compared, case-insensitively and without a locale, so entries
		// whose other paths differ can still compare as 0.
		return PARAGRAPH_COMPARATOR.compare(components[0], o.components[0]);
	}

	public static Comparator<IndexEntry> localeComparator(Locale locale)
	{
		// One collator is created per returned comparator and reused for all its comparisons.
		final ParagraphComparator comparator = new ParagraphComparator(Collator.getInstance(locale));
		return new Comparator<IndexEntry>()
		{
			@Override
			public int compare(IndexEntry a, IndexEntry b)
			{
				return comparator.compare(a.components[0], b.components[0]);
			}
		};
	}

	/**
	 * With byContent, entries with equal components are equal; otherwise only the same entry.
	 */
	public boolean equals(IndexEntry other, boolean byContent)
	{
		// equals(Object) is not overridden, so hash-based collections still compare entries by
		// identity.
		return byContent ? Arrays.deepEquals(components, other.components) : this == other;
	}

	public int hashCode(boolean byContent)
	{
		// hashCode(false) is Object's identity hash, matching equals(other, false).
		return byContent ? Arrays.deepHashCode(components) : hashCode();
	}

	@Override
	public String toString()
	{
		// Falls back to the id while components is null.
		return components != null ? Arrays.deepToString(components) : id;
	}

	// ========================= XML =========================

	public void writeXml(XmlWriter writer)
	{
		writer.writeStartElement("indexEntry", XmlContentType.MIXED, "id", id);
		if (components != null)
			writer.writeRaw(getComponentsMarkup());
		writeRaw(writer, "glossaryDef", glossaryDef);
		writeRaw(writer, "lastMaster", lastMaster);
		writeRaw(writer, "currentMaster", currentMaster);
		// Each target is an empty element carrying its three ids and fragment as attributes.
		for (IIndexEntryTarget t : targets)
			writer.writeElement("target", "id", t.getID(), "innerId", t.getInnerSectionID(), "outerId",
					t.getOuterSectionID(), "fragment", t.getFragment());
		writer.writeEndElement("indexEntry");
	}

	private static void writeRaw(XmlWriter writer, String tagName, String markup)
	{
		// Null fields write nothing, so on reading they stay null.
		if (markup == null)
			return;
		writer.writeStartElement(tagName, XmlContentType.MIXED);
		writer.writeRaw(markup);
		writer.writeEndElement(tagName);
	}

	/**
	 * An inner class: it writes straight into the fields of the entry it belongs to. The raw field
	 * holds the handler of the child being read, which endChildElement reads back, so children
	 * must be handled one at a time.
	 */
	public class XmlHandler extends ElementHandlerAdapter
	{
		/**
		 * Collects the paths of all "element" children read so far.
		 */
		private ArrayList<String[]> paths = new ArrayList<String[]>();
		private RawElementHandler raw;

		@Override
		public IElementHandler startChildElement(String tagName, Attributes attributes)
		{
			if ("element".equals(tagName))
				return new ElementHandlerAdapter()
				{
					private ArrayList<String> parts = new ArrayList<String>();

					@Override
					public IElementHandler startChildElement(String tagName, Attributes attributes)
					{
						if (!"p".equals(tagName))
							throw unexpectedTag(tagName);
						// Replaces raw for every "p", so the nested endChildElement reads the part
						// just finished.
						return raw = new RawElementHandler();
					}

					@Override
					public void endChildElement(String tagName)
					{
						parts.add(raw.toString());
					}

					@Override
					public void endElement(String tagName)
					{
						paths.add(parts.toArray(new String[parts.size()]));
						// Rebuilt after each "element", so after the last one components holds
						// every path in order; with no "element" children it keeps its earlier
						// value.
						components = paths.toArray(new String[paths.size()][]);
					}
				};
			if ("target".equals(tagName))
			{
				// Absent attributes arrive as null, since Attributes.getValue returns null for
				// them.
				addTarget(new IndexEntryTargetProxy(attributes.getValue("id"), attributes.getValue("innerId"),
						attributes.getValue("outerId"), attributes.getValue("fragment")));
				return NOP;
			}
			if ("glossaryDef".equals(tagName) || "lastMaster".equals(tagName) || "currentMaster".equals(tagName))
				return raw = new RawElementHandler();
			// Any other child tag ends parsing with the exception from unexpectedTag.
			throw unexpectedTag(tagName);
		}

		@Override
		public void endChildElement(String tagName)
		{
			// Only the three raw-text tags are assigned here; ends of "element" and "target"
			// children change nothing.
			if ("glossaryDef".equals(tagName))
				glossaryDef = raw.toString();
			else if ("lastMaster".equals(tagName))
				lastMaster = raw.toString();
			else if ("currentMaster".equals(tagName))
				currentMaster = raw.toString();
		}
	}
}
