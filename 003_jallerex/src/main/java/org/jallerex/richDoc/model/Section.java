package org.jallerex.richDoc.model;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

import javax.swing.Icon;

import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.style.Style;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IViewElement;
import org.jallerex.richDoc.view.SectionView;
import org.jallerex.utils.algorithms.DefaultComparator;
import org.jallerex.utils.lang.CollectionUtils;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.lang.Serializer;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.swing.undo.AbstractUndoRecord;
import org.jallerex.utils.text.NumberStyle;
import org.jallerex.utils.xml.IElementHandler;
import org.jallerex.utils.xml.RawElementHandler;
import org.jallerex.utils.xml.XmlContentType;
import org.xml.sax.Attributes;

/**
 * A numbered section in a document. A section can contain subsections
 * recursively. Subsection numbers depend on their parent number.
 * <p>
 * The section model is composed of an optional title paragraph and
 * recursive subsections.
 * <p>
 * Note that the title is formatted dynamically: if the paragraph is edited,
 * the getTitle method reflects the new value.
 */
public class Section extends Page implements ITitledElement {
	private boolean hasNumber = true;

	private boolean showInToc = true;

	private String explicitTitle;
	
	protected String number;

    /**
     * Every constructor calls getID() and discards the result, so the call is made only for its
     * effect on the element.
     */
    public Section() {
        this("section");
    }

    public Section(String tagName) {
        super(tagName);
        getID();
    }

    public Section(String tagName, String clazz, String id) {
        super(tagName, clazz, id);
        getID();
    }

    public Section(String tagName, String clazz, String id, Locale locale) {
        super(tagName, clazz, id, locale);
        getID();
    }

    public Section(String tagName, String clazz, String id, String userId, Locale locale) {
        super(tagName, clazz, id, userId, locale);
        getID();
    }

    /**
     * Obtains the title paragraph of this section, if it exists.
     * @return Paragraph, may be null.
     */
    @Override
    public Paragraph getTitleParagraph() {
    	// The title paragraph counts only if it is the first child and is flagged as a section
    	// title. A title paragraph anywhere else is treated as ordinary content.
    	if (children.size() != 0 && children.get(0) instanceof Paragraph && ((Paragraph) children.get(0)).isSectionTitle())
    		return (Paragraph) children.get(0);
    	return null;
    }

    public String getTitlePlain() {
    	if (explicitTitle != null)
    		return Paragraph.fromMarkup(explicitTitle).getText();
    	
    	Paragraph para = getTitleParagraph();
    	return para != null? para.getText(): null;
    }
    
    /**
     * Returns the formatted title, in markup, without level prefix (such as 
     * "12.3:" or "Section 13:").
     * @return String or null.
     */
    @Override
    public String getDecoratedTitle() {
    	if (explicitTitle != null)
    		return explicitTitle;
    	
    	Paragraph para = getTitleParagraph();
    	return para != null? para.getAsMarkup(false, true): null;
    }

    /**
     * Returns the formatted title, in markup, without level prefix (such as 
     * "12.3:" or "Section 13:").
     * @return String or null.
     */
    @Override
    public String getTitle() {
    	if (explicitTitle != null)
    		return explicitTitle;
    	
    	Paragraph para = getTitleParagraph();
    	if (para == null)
    		return null;
    	
    	// A non-editable title paragraph is cloned first, so the markup is taken from the copy and
    	// the original is left untouched.
    	if (!para.isEditable())
    		para = CloneContext.clone(para);
    	
    	return para.getAsMarkup(new GetMarkupContext()
    			.setRootTag(false).setWriteUneditable(false).setExternalize(true));
    }

    public void setExplicitTitle(String title) {
    	this.explicitTitle = title;
    }

    @Override
    public String getLocalNumber() {
        return number;
    }

    public String getDecoratedNumber() {
        return getDecoratedNumber(this);
    }
    
    /**
     * Set label value. Use null to indicate no label is to be assigned.
     * @param number Value, may be null.
     */
    @Override
    public void setLocalNumber(String number) {
		// Nothing happens when the number is unchanged, so no change event fires. Assigning a
		// non-null number also switches hasNumber on, and assigning null switches it off. The
		// document is notified only when the section is attached to one.
		if (!DefaultComparator.equal(number, this.number)) {
	    	String oldNumber = this.number;
	    	this.number = number;
	        // the number setting overrides hasNumber()
	        hasNumber = number != null;
	        Document doc = getDocument();
	        if (doc != null)
	        	doc.fireNumberChanged(this, oldNumber, number);
		}
    }
    
    /**
     * Returns a fixed-size list of the path of sections that this section is contained in.
     * This includes this section itself, as the last section of the path. The path is
     * top-down, i.e. the first section is the top section, and the last section is this section.
     * This section  is also on the path: the return array has length at least 1. The last 
     * element of the return array is this section.
     * @return Array, not null, of sections. 
     */
    public Section[] getSectionPath() {
    	// The list is filled root-first by recursion, so index 0 is the top section and the last
    	// entry is this section.
    	ArrayList<Section> list = new ArrayList<Section>();
    	getSectionPath(list);
    	return list.toArray(new Section[list.size()]);
    }
    
    private void getSectionPath(ArrayList<Section> list) {
    	if (getContentParent() instanceof Section)
    		((Section) getContentParent()).getSectionPath(list);
    	list.add(this);
    }
    
    /**
     * Obtains the section path numbering, top-down. See {@link #getSectionPath()}.
     * @param element Content element, not null.
     * @return Array, not null, numbers, may be empty (0).
     */
    public static String[] getSectionNumbers(IContentElement element) {
    	return findSectionPage(element).getSectionNumbers();
    }
    
    /**
     * Obtains the section path numbering, top-down. See {@link #getSectionPath()}.
     * @return Array, not null, numbers, may be empty (0).
     */
    public String[] getSectionNumbers() {
    	// Sections on the path whose number is null add no entry, so this array can be shorter
    	// than the section path. For example, a path of sections numbered "1", null and "2" yields
    	// ["1", "2"].
    	ArrayList<String> list = new ArrayList<String>();
    	getSectionNumbers(list);
    	return list.toArray(new String[list.size()]);
    }
    
    private void getSectionNumbers(ArrayList<String> list) {
    	ICompoundContentElement parent = getContentParent(); 
    	if (parent instanceof Section)
    		((Section) parent).getSectionNumbers(list);
    	if (number != null)
    		list.add(number);
    }

    public int getLevel() {
    	// A section whose parent is not a section, such as a top-level section, is level 0. Each
    	// section ancestor adds 1.
    	if (getContentParent() == null || !(getContentParent() instanceof Section))
    		return 0;
    	else {
    		int parentLevel = ((Section) getContentParent()).getLevel();
    		return parentLevel != -1? parentLevel + 1: -1;
    	}
    }

    public void setTitle(String title) {
		Paragraph paragraph = Paragraph.createTitleParagraph(title);
    	// An existing title paragraph is replaced, not duplicated. The new title always goes to
    	// child index 0, where getTitleParagraph looks for it.
    	if (children.size() > 0 && children.get(0) instanceof Paragraph && ((Paragraph) children.get(0)).isSectionTitle())
    		removeChild(0);
	    addChild(0, paragraph);
	    // The prefix is updated only after the paragraph is inserted, so it reflects the section's
	    // place in the document.
	    getTitleParagraph().updateTitlePrefix();
    }
    
    @Override
	public String toString() {
		String title = getDecoratedTitle();
		return title != null? title: "#untitled#";
	}

	@Override
	public String getTargetTitle() {
		return "Section XX";
	}

	/**
     * Create a new Section model object without a title.
     */
    public static Section createNewSection() {
    	return createNewSection(null);
    }
    
    /**
     * Create a special section, which has no number.
     * @return Section.
     */
    public static Section createUnnumberedSection() {
    	Section section = new Section("section");
    	// The flag is set directly, so no number change is fired and no undo step is recorded.
    	section.hasNumber = false;
    	return section;
    }

    /**
     * Create a new Section model object.
     * @param title Section title, will be parsed in markup format. Null to create a section
     * without a title.
     * @param content Content appended after the title.
     */
    public static Section createNewSection(String title, IContentElement...content) {
    	Section section = new Section("section");
        if (title != null)
            section.addChild(Paragraph.createTitleParagraph(title));
        // Content goes after the title paragraph, if there is one, so the title stays at index 0.
        if (content.length > 0)
        	section.addChildren(content, section.getChildCount());
        return section;
    }

    public static final Icon SECTION_ICON = ResourceManager.getIcon("section.png", Section.class);

    private static final boolean DEBUG = false;

    @Override
    public Icon getIcon() {
        return SECTION_ICON;
    }

    @Override
	protected void writeStartElementAttributes(WriteXmlContext context) {
        super.writeStartElementAttributes(context);
        // Only "false" is ever written, since a missing attribute reads back as true. A section
        // without a title paragraph is always written as unnumbered and hidden from the table of
        // contents, whatever its flags say.
        if (!hasNumber || getTitleParagraph() == null)
        	context.getWriter().writeAttributeString("hasNumber", "false");
        if (!showInToc || getTitleParagraph() == null)
        	context.getWriter().writeAttributeString("showInToc", "false");
    }

    @Override
    public void writeXml(WriteXmlContext context) {
        super.writeXml(context);
    }

    @Override
	protected void writeChildren(WriteXmlContext context) {
    	// The explicit title is written as raw markup ahead of the regular children. XmlHandler
    	// reads it back through a RawElementHandler.
    	if (explicitTitle != null) {
			context.getWriter().writeStartElement("explicitTitle", XmlContentType.MIXED, new String[0]);
    		context.getWriter().writeRaw(explicitTitle);
    		context.getWriter().writeEndElement("explicitTitle");
    	}
        super.writeChildren(context);
    }

    @Override
    public String humanReadableName() {
    	return "Section '" + StringUtils.shorten(getDecoratedTitle(), 40) + "'";
    }

    @Override
    public boolean hasNumber() {
    	return hasNumber;
    }

    public void setHasNumber(boolean hasNumber) {
    	setHasNumber(hasNumber, false);
    }

    /**
     * Sets whether this section is numbered.
     * @param hasNumber True to number this section.
     * @param notify True to renumber the document and record an undo step.
     */
    public void setHasNumber(boolean hasNumber, boolean notify) {
    	// Without notify, only the flag changes and the current number is kept. With notify, the
    	// number is cleared and the document is renumbered.
    	final boolean oldHasNumber = this.hasNumber;
    	this.hasNumber = hasNumber;
    	if (notify) {
    		String oldNumber = number;
    		number = null;
    		Document doc = getDocument();
    		// The update runs silently on every path: now, on undo and on redo. It refreshes the
    		// title prefix before renumbering.
    		Runnable update = new Runnable() {
    			@Override
    			public void run() {
    				doc.fireContentChanged(Section.this);
    				Paragraph titlePara = Section.this.getTitleParagraph();
    				if (titlePara != null)
    					titlePara.updateTitlePrefix();
    				doc.updateNumbers();
    			}
    		};
    		if (doc != null) {
    			doc.runSilentAction(update);
    			// Undo restores the previous flag and number, and redo sets the flag back to
    			// the new value.
    			doc.addUndoRecord(new AbstractUndoRecord("Update numbering") {
    				public void undo() {
    					Section.this.hasNumber = oldHasNumber;
    					Section.this.number = oldNumber;
    					doc.runSilentAction(update);
    				}

    				public void redo() {
    					Section.this.hasNumber = hasNumber;
    					Section.this.number = null;
    					doc.runSilentAction(update);
    				}
    			});
    			doc.fireNumberChanged(this, oldNumber, number);
    		}
    	}
    }

    public void setShowInToc(boolean showInToc) {
    	this.showInToc = showInToc;
    	fireContentChanged();
    }

    /**
     * Computes this section's number from its style's scope and number style.
     * @param counter Counter, not null.
     * @return Number, or null if this section is unnumbered or has no scope.
     */
    @Override
    public String getLocalNumber(StructuredCounter counter) {
    	// If the style is missing or has no "scope", null is returned and the counter is left
    	// untouched. Otherwise the scope is reset before the count for this style name is
    	// incremented, and the count is formatted with the style's "numberStyle".
    	if (hasNumber) {
    		Style style = getStyle();
    		Integer scope = null;
    		if (style != null)
    			scope = (Integer) style.getValue("scope");
    		if (scope == null)
    			return null;
    		counter.resetScope(scope);
    		return NumberStyle.fromString((String) style.getValue("numberStyle"))
    				.toString(counter.increment(style.getName(), scope.intValue()));
    	}
    	return null;
    }

    /**
     * Build the next Section model object from an XML stream.
     */
    public static class XmlHandler extends Page.XmlHandler {
    	
    	private RawElementHandler expTitleParser;
    	
        public XmlHandler(DocumentBuildContext context, IStyleElement parent, String tagName, Attributes attributes) {
            super(context, tagName, attributes, (ICompoundContentElement) parent);

            Section page = (Section) element;
            
            // A "false" value in either the "hasNumber" or the "numbering" attribute turns
            // numbering off.
            page.hasNumber = !"false".equals(attributes.getValue("hasNumber"))
            		&& !"false".equals(attributes.getValue("numbering"));
            
            // top-level sections of a level-0 document are unnumbered
            if (page.getContentParent() instanceof Document && page.getDocument().getLevel() == 0)
            	page.hasNumber = false;

            page.showInToc = !"false".equals(attributes.getValue("showInToc"));

            // A number is assigned while parsing only if none is set yet. This advances the build
            // context's counter in document order.
            if (page.number == null)
            	page.number = page.getLocalNumber(context.getCounter());
            
            maybeCreateMinitoc(context);
        }
        
        private void maybeCreateMinitoc(final DocumentBuildContext context) {
        	Style pstyle = element.getStyle();
            if (pstyle != null) {
            	String title = (String) pstyle.getValue("minitocTitle");
            	if (title != null) {
                	// The mini table of contents is built as a deferred reference, so it runs
                	// after reading ends and can look up this section in the document's table of
                	// contents.
                	context.getReferences().add(new ElementReference() {
    					@Override
    					public void update(Serializer serializer) {
                        	TocPage page = new TocPage();
            	            page.setTitle(title);
            	            page.setAutoGenerated(true);
            	            int index = 0;
            	            Section section = (Section) XmlHandler.this.element;
            	            // The mini table of contents goes after the title paragraph when there
            	            // is one, otherwise at index 0. The bound check keeps getChild(0) off
            	            // an empty section.
            	            if (index < section.getChildCount() && Paragraph.isSectionTitle(section.getChild(0)))
            	            	index++;
            	            page.setLevel((Integer) pstyle.getValue("minitocDepth"));
            	            page.buildToc(section.getDocument().getToc().locateNode(XmlHandler.this.element.getID()));
            	            // The page is inserted only when buildToc leaves it with exactly two
            	            // children. Otherwise it is dropped.
            	            if (page.getChildCount() == 2)
                	            section.addChild(index, page, false);
    					}                		
                	});
            	}
            }
        }
        
        @Override
        protected ContentElement createElement(String tagName, String clazz, String id, String userId, Locale locale) {
        	// 'note' is read as an alias for 'section'
        	if (tagName.equals("note"))
        		tagName = "section";
        	return new Section(tagName, clazz, id, userId, locale);
        }

        @Override
		public IElementHandler startChildElement(String tagName, Attributes attributes) {
        	if ("explicitTitle".equals(tagName)) {
        		return expTitleParser = new RawElementHandler();
        	}
        	else
        		return super.startChildElement(tagName, attributes);
		}
        
        @Override
		public void endChildElement(String tagName) {
        	if ("explicitTitle".equals(tagName))
        		((Section) element).explicitTitle = expTitleParser.toString();
        	else
        		super.endChildElement(tagName);
		}
    }

    @Override
    public IViewElement createView(ICompoundViewElement parent, IStyles styles) {
    	return new SectionView(this, parent, styles);
    }

    @Override
    public String getTitlePrefix() {
		Paragraph titlePara = getTitleParagraph();
		return titlePara != null? titlePara.getTitlePrefix(true): null;
    }

    /**
     * Returns a label referencing this section, with section prefix (numbers), such as
     * "Section 1.2".
     * @param includeName True to prepend the type name.
     * @param morph To override the default morphology, set this. Optional.
     * @param locale To override the section's locale, set this. Optional.
     * @return Label, may be null.
     */
    @Override
    public String getHyperlinkText(boolean includeName, String morph, Locale locale) {
		Paragraph titlePara = getTitleParagraph();
		if (titlePara == null)
			return "#no title#";

		// Spaces, newlines and non-breaking spaces are trimmed from the prefix.
		String ref = StringUtils.trim(titlePara.getTitlePrefix(false), " \n\u00A0");
		if (includeName) {
			String name = getTypeName(morph);
			if (ref == null)
		        ref = name;
		    else if (name != null)
		    	ref = name + "\u00A0" + ref;
		}
		return ref;
    }

    /**
     * Returns the title prefix the next sibling section would get, such as "Section 1.3".
     * @param includeName True to include the type name.
     * @return Prefix, may be null.
     */
    public String getNextSiblingTitlePrefix(boolean includeName) {
    	if (!hasNumber())
    		return null;
    	
    	Style pstyle = getStyle();
    	if (pstyle == null)
    		return null;
    	
        String prefix = (String) pstyle.getValue("titlePrefix");
        String name = getModelName(null, pstyle, getLocale());
        if (prefix == null)
        	return null;

        String thisNum = getLocalNumber();
        if (thisNum == null)
        	return null;

        // The next sibling's number is this section's number advanced by the style's number style.
        thisNum = NumberStyle.fromString((String) pstyle.getValue("numberStyle")).increment(thisNum);
        	
        return StringUtils.trim(interpretPrefix(prefix, name, includeName, 
        		getSectionNumbers(this), thisNum));
    }

    /**
     * Returns the title prefix the first child section would get, such as "Section 1.2.1".
     * @param includeName True to include the type name.
     * @return Prefix, may be null.
     */
    public String getSubsectionTitlePrefix(boolean includeName) {
    	if (!hasNumber())
    		return null;

    	// The dummy section is never inserted into the document. With this section as its style
    	// parent, style lookup resolves as it would for a child section. The prefix is built with
    	// "1" as the local number.
    	Section dummy = new Section();
    	dummy.setStyleParent(this, false);
    	// getDocument() must be non-null here.
    	Style pstyle = locateStyle(dummy, getDocument().getStyles());
    	if (pstyle == null)
    		return null;

        String prefix = (String) pstyle.getValue("titlePrefix");
        String name = getModelName(null, pstyle, getLocale());
        if (prefix == null)
        	return null;
    	String value = StringUtils.trim(interpretPrefix(prefix, name, includeName, getSectionNumbers(dummy), "1"));
    	return value;
    }

    /**
     * Determines whether the element is a section that is shown in the table of contents.
     * @param element Element, not null.
     * @return boolean, false otherwise.
     */
    public static boolean isTocSection(IContentElement element) {
		return element instanceof Section && ((Section) element).showInToc();
	}
    
    /**
     * This iterator looks one item ahead: the next matching section is found eagerly, so hasNext
     * only checks the cached value. When exhausted, next() returns null instead of throwing.
     */
    private class SubsectionsIterator implements Iterator<Section> {

    	private boolean tocOnly;
		private Section next;
		private Iterator<IContentElement> iterator;
		
		public SubsectionsIterator(boolean tocOnly) {
			this.iterator = iterator();
			this.tocOnly = tocOnly;
			next = findNext();
		}
		
		private Section findNext() {
			while (iterator.hasNext()) {
				IContentElement child = iterator.next();
				if (child instanceof Section && (!tocOnly || ((Section) child).showInToc()))
					return (Section) child;
			}
			return null;
		}
		
		@Override
		public boolean hasNext() {
			return next != null;
		}
		
		@Override
		public Section next() {
			Section next = this.next;
			this.next = findNext();
			return next;
		}
		
		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
    	
    }
    
    /**
     * Find the subsections of this element. This call does not cache the returned
     * iterable, which can be iterated only once.
     * @param tocOnly If true, use only subsections that are shown in the table of contents, otherwise all sections.
     * @return Iterable, not null.
     */
    public Iterable<Section> getSubsections(final boolean tocOnly) {
    	// A new iterator is created on every call, so each returned iterable walks the children
    	// once.
    	return new CollectionUtils.OneTimeIterable<Section>(new SubsectionsIterator(tocOnly));
    }

    /**
     * Create an iterable over a (recursive) section. This ignores non-section elements.
     * @param tocOnly Use only subsections that are shown in the table of contents.
     * @param reflexive True to include this section in the output 
     * @return Iterable, not null.
     */
    public Iterable<Section> getSubsectionsClosure(final boolean tocOnly, boolean reflexive) {
    	return CollectionUtils.closureIterable(this, new CollectionUtils.Transformer<Section, Iterable<Section>> () {
			@Override
			public Iterable<Section> transform(Section value) {
				return value.getSubsections(tocOnly);
			}
    	}, reflexive);
    }

    /**
     * Check whether this section has subsections.
     * @param tocOnly If true, count only subsections shown in the table of contents.
     * @return True if at least one subsection (not recursively) matches, false otherwise.
     */
	public boolean hasSubsections(boolean tocOnly) {
    	// A fresh iterable is created on each call, so repeated checks are independent.
    	return getSubsections(tocOnly).iterator().hasNext();
    }

    public boolean showInToc() {
		return showInToc;
	}
    
	@Override
	public Section clone(CloneContext context) {
		Section clone = (Section) super.clone(context);
		return clone;
	}

	/**
	 * Obtain the next counter values from the counter. A top-level section of a document
	 * whose level is not 0 keeps an existing number.
	 * @param counter StructuredCounter; contains in its path the section counters.
	 */
	@Override
	public void updateNumber(StructuredCounter counter, HashSet<INumberedElement> changedStructures) {
		// A top-level section of a document whose level is not 0 keeps any number it already has.
		// It is renumbered only when its number is null.
		if (getLocalNumber() == null || !(getContentParent() instanceof Document ) || ((Document) getContentParent()).getLevel() == 0)
			super.updateNumber(counter, changedStructures);
	}

	@Override
	public ElementProxyType getType() {
		return ElementProxyType.section;
	}

	@Override
	public String getExistingDecoratedNumber() {
		Paragraph titlePara = getTitleParagraph();
		return titlePara != null? titlePara.getExistingTitlePrefix(): null;
	}
	
	/**
	 * Finds this section's last leaf section (recursive subsection). A leaf section
	 * is a section that does not include subsections. 
	 * @return Section, not null; 'this' if it has no subsections.
	 */
	public Section getLastLeafSection() {
		Section lastSection = null;
		// Only direct children are scanned. The last section among them is followed down
		// recursively.
		for (IContentElement element: children) {
			if (element instanceof Section)
				lastSection = (Section) element;
		}
		return lastSection != null? lastSection.getLastLeafSection(): this;
	}

	/**
	 * Finds the first subsection.
	 * @return Section, may be null.
	 */
	public Section getFirstSubsection() {
		for (IContentElement c: children)
			if (c instanceof Section)
				return (Section) c;
		return null;
	}
	
    /**
     * Gets the previous section in document order. If
     * the parent is not a section, null is returned.
     * @return Section, may be null; the parent if there is no earlier sibling section.
     */
    @Override
    public Section getPrevious() {
    	if (!(getContentParent() instanceof Section))
    		return null;
    	Section parent = (Section) getContentParent();

    	// find this section's index
    	int index = parent.children.indexOf(this);
    	
    	// find the previous section in the parent
    	for (int i = index - 1; i >= 0; i--) {
	    	IContentElement n = parent.children.get(i);
    		if (n instanceof Section)
    			return ((Section) n).getRightmostLeaf();
    	}
    	// the parent section is the previous
		return parent;
    }

	/**
	 * Finds the next section in the parent section.
	 * @return Section, may be null.
	 */
	public Section getNextSiblingSection() {
    	if (!(getContentParent() instanceof Section))
    		return null;
    	Section parent = (Section) getContentParent();

    	// find this section's index
    	int index = parent.children.indexOf(this);
    	
    	// find the next section in the parent
    	for (int i = index + 1;i < parent.getChildCount(); i++) {
	    	IContentElement n = parent.children.get(i);
    		if (n instanceof Section)
    			return (Section) n;
    	}
		return null;
	}
	
	/**
	 * Finds the last (lexical) subsection. Use this to find the previous section. Hence recursive.
	 * @return Section, not null; may be 'this'.
	 */
	private Section getRightmostLeaf() {
		if (children != null) {
			for (int i = children.size() - 1; i >= 0; i--) {
				IContentElement n = children.get(i);
				if (n instanceof Section)
					return ((Section) n).getRightmostLeaf();
			}
		}
		return this;
	}
	
	/**
	 * Adds a section at the given place, counting only subsections. If the index
	 * exceeds the number of subsections, the section is added at the end.
	 * @param index int, placement.
	 * @param section Section, not null, added.
	 */
	public void addSection(int index, Section section) {
		// An index of 0 or less goes through addChild without a position.
		if (index <= 0) {
			addChild(section);
			return;
		}
		int idx = 0;
		// idx counts every child, while index counts down only on sections. The new section is
		// inserted right after the index-th subsection. For example, with children [P, S1, P, S2]
		// and index 1, it is inserted at child position 2, just after S1.
		for (IContentElement e: children) {
			idx++;
			if (e instanceof Section)
				if (--index == 0) {
					addChild(idx, section);
					return;
				}
		}

		// Reached when there are fewer subsections than the index.
		addChild(section);
	}
}
