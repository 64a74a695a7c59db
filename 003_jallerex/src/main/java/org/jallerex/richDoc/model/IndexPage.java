/*
 * Generates a read-only alphabetical index page from the document's user index. An inner Builder,
 * registered as a reference while the XML is read and also run by rebuild, clears the page and
 * fills one inner page. It writes one paragraph per key level, indents nested levels with en
 * dashes, marks the first entry of each new initial letter, and appends page references to each
 * leaf key. Collation follows the page's locale.
 */
package org.jallerex.richDoc.model;

import java.text.Collator;
import java.text.RuleBasedCollator;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;
import java.util.TreeMap;

import org.jallerex.utils.lang.CollectionUtils;
import org.jallerex.utils.lang.Serializer;
import org.jallerex.utils.lang.StringUtils;
import org.xml.sax.Attributes;

public class IndexPage extends Page {
  private boolean newPage;

  public IndexPage() {
	this(null);
  }

  public IndexPage(String id) {
	super("indexPage", null, id);
  }

  public void rebuild() {
	removeAllChildren();
	new Builder().build(true);
  }

  private class Builder extends ElementReference {
	private Locale locale;
	private String prevChar;
	private Collator collator;
	private Page innerPage = new Page("page", "index");

	public void update(Serializer serializer) {
	  build(false);
	}

	private void build(boolean notify) {
	  IndexPage.this.removeAllChildren();
	  locale = IndexPage.this.getLocale();
	  build();
	  IndexPage.this.contentEditableChanged();
	  IndexPage.this.addChild(innerPage);
	}

	private void build() {
	  Document document = IndexPage.this.getDocument();
	  // Falls back to English collation when the page has no locale.
	  collator = Collator.getInstance(locale != null ? locale : Locale.ENGLISH);
	  UserIndex userIndex = document.getExternals().getUserIndex();
	  if (userIndex != null) {
		TreeMap<String[], ArrayList<IIndexEntryTarget>> indexMap = userIndex.buildIndexMap(IndexPage.this.getLocale());
		printKeys(indexMap);
	  }
	}

	private void printKeys(TreeMap<String[], ArrayList<IIndexEntryTarget>> indexMap) {
	  String prevKey[] = null;
	  // Seeds prevChar with the upper-cased first character of the first key's plain text, so the
	  // very first entry does not get the new-letter class. An empty map gives an empty string.
	  prevChar = !indexMap.isEmpty() ? 
		StringUtils.getFirstCharacter(Paragraph.fromMarkup(indexMap.keySet().iterator().next()[0]).getText(),
									  collator).toUpperCase() : "";
	  for (String key[] : indexMap.keySet()) {
		// Each key is a path of levels. For [Fruit, Apple] the level is 1, so Fruit is printed
		// first as a heading without targets, unless the previous key already shared it, and then
		// Apple is printed with its targets.
		int level = key.length - 1;
		for (int j = 0; j < level; ++j) {
		  if (!matches(prevKey, key, j)) {
			printKey(key[j], j, null);
		  }
		}
		ArrayList<IIndexEntryTarget> contents = indexMap.get(key);
		printKey(key[level], level, contents.toArray(new IIndexEntryTarget[contents.size()]));
		prevKey = key;
	  }
	}

	/**
	 * Compares levels 0 through level case-insensitively. A previous [Fruit, Apple] and a key
	 * [fruit, Pear] match at level 0, so Fruit is not printed again. A null or too short previous
	 * key never matches.
	 */
	private boolean matches(String[] prevKey, String[] key, int level) {
	  if (prevKey == null)
		return false;
	  for (int i = 0; i <= level; ++i) {
		if (i >= prevKey.length ||
			prevKey[i].compareToIgnoreCase(key[i]) != 0)
		  return false;
	  }
	  return true;
	}

	private void printKey(String markup, int level, IIndexEntryTarget[] targets) {
	  Paragraph p = Paragraph.fromMarkup(markup);
	  // Adds one en dash and a space per nesting level, and none at level 0.
	  p.parseLine(StringUtils.createString("\u2013 ", level), null, 0);
	  p.setClazz("index");
	  if (level == 0) {
		String thisChar = StringUtils.getFirstCharacter(p.getText(), (RuleBasedCollator) collator).toUpperCase();
		if (!Objects.equals(thisChar, prevChar)) {
		  prevChar = thisChar;
		  p.setClazz("indexNewLetter");
		}
	  }
	  if (targets != null) {
		// Two no-break spaces separate the entry text from its page references, which are built
		// from the targets' IDs.
		p.parseLine("\u00A0\u00A0", null);
		p.addChild(new PageRefs(CollectionUtils.transformArray(targets,
			new CollectionUtils.Transformer<IIndexEntryTarget, String>() {
			  public String transform(IIndexEntryTarget value) {
				return value.getID();
			  }
			}, String.class)));
	  }
	  innerPage.addChild(p);
	}
  }
  
  public static class XmlHandler extends CompoundContentElement.XmlHandlerBase {
	public XmlHandler(DocumentBuildContext context, IStyleElement parent, String tagName, Attributes attributes) {
	  super(context, tagName, attributes, (ICompoundContentElement) parent);
	  // The Builder is queued among the context's references, whose update call builds the index
	  // contents.
	  context.getReferences().add(((IndexPage) element).new Builder());
	}

	protected ContentElement createElement(String tagName, String clazz,
										   String id, String userId,
										   Locale locale) {
	  return new IndexPage(id);
	}
  }

  public boolean isContentDeletable() {
	return false;
  }

  public boolean areChildrenEditable() {
	return false;
  }

  /**
   * Set when the index is to start on a new page.
   */
  public void setNewPage(boolean newPage) {
	this.newPage = newPage;
  }
}
