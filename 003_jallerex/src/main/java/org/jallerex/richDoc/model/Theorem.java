/*
 * A numbered theorem block built on Section but kept out of section handling and the table of
 * contents. Its title paragraph is locked and holds the number prefix, so XML output skips it and
 * the XML handler rebuilds it on reading. Numbers come from the style's "scope" and "numberStyle"
 * values.
 */
package org.jallerex.richDoc.model;

import java.util.Locale;

import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.style.Style;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IViewElement;
import org.jallerex.richDoc.view.TheoremView;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.text.NumberStyle;
import org.xml.sax.Attributes;

public class Theorem extends Section {
	
	public Theorem(String iclazz, String id) {
		super("theorem", iclazz, id);
	}
	
	public Theorem(String iclazz) {
		this(iclazz, null);
	}
	protected Theorem(String name, String iclazz, String id, String userId, Locale locale){
		super(name, iclazz, id, userId, locale);
	}
	/**
	 * Returning false here and in hasSubsections keeps a theorem from acting as a section level
	 * although it extends Section.
	 */
	public boolean isSection(){
		return false;
	}
	public boolean hasSubsections() {
		return false;
	}
	@Override
	public Theorem getLastLeafPage() {
		return null;
	}
	
	public static Theorem createNewTheorem(String iclazz, Document document, Locale locale){
		Theorem theorem = new Theorem(iclazz);
		Paragraph titlePara = Paragraph.createTitleParagraph("");		
		titlePara.setEditable(false);
		theorem.addChild(titlePara);

		return theorem;
	}
	@Override
	public String humanReadableName() {
        return "Theorem '" + StringUtils.shorten(getDecoratedTitle(), 40) + "'";
	}
	@Override
	public String getLocalNumber(StructuredCounter counter) {
		// Without a style, or without an Integer "scope" in it, the result is "?" and the counter
		// is not advanced; otherwise the style-named counter is incremented at that scope and
		// formatted by numberStyle.
		Integer scope = null;
		Style style = getStyle();
		if (style != null) {
			scope = (Integer)style.getValue("scope");
		}
		if (scope == null) return "?";
        return NumberStyle.fromString((String)style.getValue("numberStyle")).
        		 toString(counter.increment(style.getName(), scope));
	}

	@Override
	protected void writeChildren(WriteXmlContext context) {
		// Only children whose areChildrenEditable is true are written.
		for (IContentElement c: children) {
			if(c.areChildrenEditable()) c.writeXml(context);
		}
	}
	

	public static class XmlHandler extends CompoundContentElement.XmlHandlerBase {
		public XmlHandler(DocumentBuildContext context, IStyleElement parent, String tagName, Attributes attributes){
			super(context, tagName, attributes, (ICompoundContentElement)parent);
			Paragraph titlePara = Paragraph.createTitleParagraph("");
			Theorem theorem = (Theorem)this.element;
			theorem.addChild(titlePara, false);
			// Numbering happens while reading, so counters advance in document order.
			theorem.number = theorem.getLocalNumber(context.getCounter());
			
			
			ElementProxy elementName = context.getElementProxy(theorem.getID());
			String prefix = null;
			
			// A proxy known for this ID supplies its decorated number as prefix; otherwise the
			// title derives its own, and a null prefix leaves the title empty.
			if (elementName != null) {
					prefix = elementName.getDecoratedNumber();				
			} else {
				prefix = titlePara.getTitlePrefix(true);
			}
			if (prefix != null) {
				titlePara.parsePreformated(prefix, null, false);
			}
				
			titlePara.setEditable(false);
		}
		@Override
		protected ContentElement createElement(String name, String iclazz, String id, String userId, Locale locale) {
			return new Theorem(name, iclazz, id, userId, locale);
		}

	}
	@Override
	public IViewElement createView(ICompoundViewElement parent, IStyles styles) {
		return new TheoremView(this, parent, styles);
	}
	@Override
	public boolean showInToc() {
		return false;
	}
}
