/*
 * Models a paragraph as an ordered list of inline children: words, spaces, breaks and other inline
 * elements, each with a chain of style parents that forms nested spans such as hyperlinks and
 * auto-text fragments. Static factories and the parse methods turn plain text or markup into these
 * children, splitting lines into runs separated by Break elements and whitespace into Space items.
 * updateConsistency and the padding helpers put empty editable Words next to children that cannot
 * hold the caret. The XML and HTML writers walk the children and open or close style ancestors
 * only where neighbouring children's style parents differ. Title paragraphs carry a number prefix
 * held in an AutoTextFragment, which is rebuilt when numbering changes and read back by the prefix
 * getters.
 */
package org.jallerex.richDoc.model;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Set;

import javax.swing.Icon;

import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.style.MutableStyle;
import org.jallerex.richDoc.style.Style;
import org.jallerex.richDoc.style.StyleTemplate;
import org.jallerex.richDoc.view.CaretModel;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IViewElement;
import org.jallerex.richDoc.view.ParagraphView;
import org.jallerex.utils.lang.ArrayUtils;
import org.jallerex.utils.lang.BooleanGauge;
import org.jallerex.utils.lang.Exceptions;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.lang.RunnableArg;
import org.jallerex.utils.lang.Serializer;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.misc.debug.DebugUtils;
import org.jallerex.utils.xml.ElementHandlerAdapter;
import org.jallerex.utils.xml.IElementHandler;
import org.jallerex.utils.xml.RecursiveDescentSaxHandler;
import org.jallerex.utils.xml.XmlContentType;
import org.jallerex.utils.xml.XmlWriter;
import org.xml.sax.Attributes;

/**
 * Several methods insert empty Word children so that positions next to children that cannot hold
 * the caret stay editable; the XML writer and isEmpty skip or ignore those empty words.
 */
public class Paragraph extends CompoundContentElement<IInlineElement> {

	/**
	 * Memo of super.isContentDeletable(): null until first asked, then reused by this instance;
	 * clone resets it to null so the copy computes its own value on first use.
	 */
	private Boolean contentDeletableCache;

	public Paragraph(String tagName, String clazz, String id) {
		super(tagName, clazz, id);
	}

	public Paragraph(String tagName, String clazz, String id, Locale locale) {
		super(tagName, clazz, id, locale);
	}

	/**
	 * Parses through parseLine, so each run of whitespace becomes one breakable Space and
	 * listeners are notified; the title must not be null, since parseLine calls text.contains on
	 * it.
	 */
	public static Paragraph createTitleParagraph(String title) {
		Paragraph paragraph = new Paragraph("title", null, null);
		paragraph.parseLine(title, null);
		return paragraph;
	}

	public static Paragraph createTitleParagraph() {
		return new Paragraph("title", null, null);
	}

	/**
	 * Unlike createTitleParagraph, this goes through parsePreformated, so newlines become Break
	 * children and spaces are split one by one; a null title gives an empty paragraph.
	 */
	public static Paragraph createNormalParagraph(String title) {
		return createParagraph("p", title);
	}

	/**
	 * Builds a paragraph whose parsed words sit under one HyperLink, and following the link runs
	 * the given action. The paragraph starts without the padding Word, though parseLine may still
	 * add one when the link's children are not editable.
	 */
	public static Paragraph createLink(String title, final Runnable action) {
		Paragraph p = createEmptyParagraph(false);
		HyperLink h = HyperLink.createNew(p, new RunnableHyperlinkTarget(title) {
			@Override
			public void run() {
				action.run();
			}
		});
		p.parseLine(title, h);
		return p;
	}

	public static Paragraph createNormalParagraph(IInlineElement... elements) {
		Paragraph paragraph = new Paragraph("p", null, null);
		paragraph.addChildren(elements, 0);
		return paragraph;
	}

	/**
	 * Null entries are skipped, so the returned array can be shorter than titles.
	 */
	public static Paragraph[] createNormalParagraphs(String... titles) {
		ArrayList<Paragraph> paras = new ArrayList<Paragraph>(titles.length);
		for (String title : titles) {
			if (title != null) {
				paras.add(createNormalParagraph(title));
			}
		}
		return paras.toArray(new Paragraph[paras.size()]);
	}

	public static Paragraph createParagraph(String tagName, String title) {
		Paragraph paragraph = new Paragraph(tagName, null, null);
		if (title != null) {
			paragraph.parsePreformated(title, null, false);
		}
		return paragraph;
	}

	public static Paragraph createPreformated(String text) {
		Paragraph paragraph = new Paragraph("pre", null, null);
		if (text != null) {
			paragraph.parsePreformated(text, null, false);
		}
		return paragraph;
	}

	public static Paragraph createEmptyParagraph() {
		return createEmptyParagraph(true);
	}

	/**
	 * The single empty Word gives a caret position in an otherwise childless paragraph; isEmpty
	 * still reports true for such a paragraph.
	 */
	public static Paragraph createEmptyParagraph(boolean addEmptyWord) {
		Paragraph paragraph = new Paragraph("p", null, null);
		if (addEmptyWord) {
			paragraph.addChild(new Word(null, ""));
		}
		return paragraph;
	}

	@Override
	public int addChild(int index, IInlineElement element) {
		// instanceof is false for null, so a null element is rejected here with
		// IllegalArgumentException, as is a non-inline element passed through a raw-typed call.
		if (!(element instanceof IInlineElement)) {
			throw new IllegalArgumentException();
		}
		return super.addChild(index, element);
	}

	/**
	 * True when the child at index is a Word and each neighbour is either absent or cannot hold
	 * the caret, so that Word is the only caret spot there; for [non-caret, Word, non-caret],
	 * index 1 gives true.
	 */
	private boolean isRequiredEmptyWord(int index) {
		IInlineElement child = getChild(index);
		return (child instanceof Word) && (((index == 0) || !(getChild(index - 1).canContainCaret())) && ((index == children.size() - 1) || !(getChild(index + 1).canContainCaret())));
	}

	@Override
	public IInlineElement removeChild(int index, boolean notify) {
		return removeChild(index, notify, false);
	}

	/**
	 * With update set, removal goes through removeChildren(index, index, true), which also runs
	 * updateConsistency at index; the caret model it returns is dropped, and the child found at
	 * index before the call is returned.
	 */
	public IInlineElement removeChild(int index, boolean notify, boolean update) {
		if (update) {
			IInlineElement removed = getChild(index);
			removeChildren(index, index, true);
			return removed;
		}
		else {
			return super.removeChild(index, notify);
		}
	}

	@Override
	public void removeChildren(int start, int end) {
		removeChildren(start, end, false);
	}

	/**
	 * Returns null when update is false; otherwise updateConsistency(start) repairs the junction
	 * where the removed range was and returns where the caret should go.
	 */
	public CaretModel removeChildren(int start, int end, boolean update) {
		super.removeChildren(start, end);
		if (!update) {
			return null;
		}
		return updateConsistency(start);
	}

	@Override
	public CaretModel updateConsistency(int index) {
		if (getChildCount() == 0) {
			addChild(new Word(""));
		}
		else if (index == 0) {
			if (!isEditableWord(getChild(0))) {
				super.addChild(0, createEmptyWord(getChild(0).getStyleParent()));
			}
		}
		else if (index == getChildCount()) {
			if (!isEditableWord(getChild(index - 1))) {
				super.addChild(createEmptyWord(getChild(index - 1).getStyleParent()));
			}
		}
		else {
			IInlineElement before = getChild(index - 1);
			IInlineElement after = getChild(index);
			if (!isEditableWord(before) && !isEditableWord(after)) {
				super.addChild(index, createEmptyWord(before.getStyleParent()));
			}
			else if (isEditableWord(before) && ((WordBase) before).isJoinableWith(after)) {
				WordBase beforeWord = (WordBase) before;
				int pos = beforeWord.getText().length();
				beforeWord.add((WordBase) after);
				// Drops the absorbed word with notification; the override of removeChild leads to
				// the same superclass call, so no further consistency pass runs.
				super.removeChild(index, true);
				return new CaretModel(beforeWord, pos);
			}
		}
		// Caret choice in order: start of the Word at index, else end of the Word before, else
		// start of the Word after index; null when none of these is an editable Word.
		if ((index < getChildCount()) && Word.isEditableWord(getChild(index))) {
			return new CaretModel((WordBase) getChild(index), 0);
		}
		else if ((index > 0) && Word.isEditableWord(getChild(index - 1))) {
			return CaretModel.lastCaret((WordBase) getChild(index - 1));
		}
		else if ((index < getChildCount() - 1) && Word.isEditableWord(getChild(index + 1))) {
			return new CaretModel((WordBase) getChild(index + 1), 0);
		}
		return null;
	}

	/**
	 * Returns the child at index when it is a caret-capable Word, otherwise casts the previous
	 * child to Word; null only when index is at or past the end.
	 */
	public Word getCaretHolder(int index) {
		if (index >= getChildCount()) {
			return null;
		}
		if (getChild(index).canContainCaret() && getChild(index) instanceof Word) {
			return (Word) getChild(index);
		}
		return (Word) getChild(index - 1);
	}

	/**
	 * True for nested compound elements and for children that cannot hold the caret.
	 */
	private boolean needsSpaces(IContentElement element) {
		return (element instanceof ICompoundContentElement) || (!element.canContainCaret());
	}

	/**
	 * Walks up from styleParent to the first ancestor whose children are editable, so the new Word
	 * is never placed inside a span that forbids editing; if no such ancestor exists, the Word
	 * gets a null style parent.
	 */
	private Word createEmptyWord(IStyleElement styleParent) {
		while ((styleParent != null) && !styleParent.areChildrenEditable()) {
			styleParent = styleParent.getStyleParent();
		}
		return new Word(styleParent, "");
	}

	private boolean isEditableWord(IContentElement child) {
		return child.canContainCaret() && child instanceof Word;
	}

	/**
	 * Skips empty Words and, unless the context asks for uneditable content, children whose style
	 * parent is not content-deletable. When the style parent changes, the chain is closed up to
	 * the common ancestor and reopened down to the new parent, so neighbouring children in the
	 * same span share one XML element.
	 */
	@Override
	protected void writeChildren(WriteXmlContext context) {
		IStyleElement lastP = this;
		for (IContentElement element : children) {
			if (Word.isEmptyWord(element)) {
				continue;
			}

			IStyleElement thisP = element.getStyleParent();
			if (thisP.isContentDeletable() || context.isWriteUneditable()) {
				if (thisP != lastP) {
					IStyleElement common = commonParent(thisP, lastP);
					closeElements(context, lastP, common);
					openElements(context, common, thisP);
					lastP = thisP;
				}
				element.writeXml(context);
			}
		}
		// Closes whatever style elements are still open, back up to the paragraph itself.
		closeElements(context, lastP, this);
	}

	@Override
	protected void writeStartElementStart(WriteXmlContext context) {
		context.getWriter().writeStartElement(tagName, XmlContentType.MIXED);
	}

	/**
	 * Both pre and screen count as preformatted; copySelectionAsText then skips reflowing the
	 * text.
	 */
	public boolean isPreformated() {
		return "pre".equals(tagName) || "screen".equals(tagName);
	}

	@Override
	public void writeHtml(WriteHtmlContext context) throws IOException {
		writeHtml(context, getHtmlTag());
	}

	/**
	 * A null htmlTag, as getAsHtmlMarkup passes, suppresses the paragraph element and writes only
	 * the inline content; a paragraph whose class is hidden writes nothing at all.
	 */
	public void writeHtml(WriteHtmlContext context, String htmlTag) throws IOException {
		if (context.isHiddenClass(getClazz())) {
			return;
		}

		boolean supressTag = supressTag(htmlTag);
		if (!supressTag) {
			context.getWriter().writeStartElement(htmlTag, XmlContentType.MIXED);
			// The align attribute is only written when the custom horizontalAlignment differs from
			// left, which is the default.
			HorizontalAlignment ha = getCustomStyleValue("horizontalAlignment", HorizontalAlignment.left);
			if (ha != HorizontalAlignment.left) {
				context.getWriter().writeAttributeString("align", ha.toString());
			}
		}

		// Class fallbacks when none is set: a title written as p gets title, a paragraph inside a
		// Cell gets table, and a heading tag starting with h takes its container's class.
		String htmlClass = getClazz();
		if ((htmlClass == null) && (!supressTag) && (htmlTag.equals("p")) && (tagName.equals("title"))) {
			htmlClass = "title";
		}
		else if ((htmlClass == null) && (!supressTag) && getContentParent() instanceof Cell) {
			htmlClass = "table";
		}

		if ("Solution".equals(getText())) {
			DebugUtils.breakpoint();
		}

		if ((htmlClass == null) && (getContentParent() != null) && (getContentParent().getClazz() != null) && (htmlTag != null) && (htmlTag.startsWith("h"))) {
			htmlClass = getContentParent().getClazz();
		}

		if (!supressTag) {
			context.getWriter().writeAttributeString("class", htmlClass);
		}
		// An InlineFill child is not written. Instead, the content after the first fill is wrapped
		// in a right-aligned div, opened at the first non-empty child after the fill, so a
		// trailing fill with nothing after it yields no div. Later fills are written as ordinary
		// children because fill is already true.
		IStyleElement lastP = this;
		boolean fill = false;
		boolean pendingFill = false;
		for (IInlineElement element : children) {
			if (context.isHiddenClass(element.getClazz())) {
				continue;
			}

			IStyleElement thisP = element.getStyleParent();
			if (thisP != lastP) {
				IStyleElement common = commonParent(thisP, lastP);
				closeHtmlElements(context.getWriter(), lastP, common);
				openHtmlElements(context, common, thisP);
				lastP = thisP;
			}
			if ((element instanceof InlineFill) && (!fill)) {
				pendingFill = true;
				continue;
			}
			if (pendingFill && !Word.isEmptyWord(element)) {
				context.getWriter().writeStartElement("div", "align", "right");
				pendingFill = false;
				fill = true;
			}
			element.writeHtml(context);
		}
		// Closes the style spans still open back to the paragraph, then the fill div if one was
		// opened, then the paragraph tag.
		closeHtmlElements(context.getWriter(), lastP, this);
		if (fill) {
			context.getWriter().writeEndElement("div");
		}
		if (!supressTag) {
			context.getWriter().writeEndElement(htmlTag);
		}
	}

	protected boolean supressTag(String htmlTag) {
		if (htmlTag == null) {
			return true;
		}
		if ("p".equals(htmlTag) && (getClazz() == null)) {
			return ((((getContentParent() instanceof Page) && !(getContentParent() instanceof Section)) && (getContentParent().getChildCount() == 1)) || ((getContentParent() instanceof ListItem) && (getContentParent().getContentParent() != null) && getContentParent().getContentParent().getTagName().equals("todo"))) || (htmlTag == null);
		}
		return false;
	}

	/**
	 * Closes recursively from child up to, but not including, parent, innermost first; parent must
	 * lie on child's style-parent chain.
	 */
	private void closeHtmlElements(XmlWriter writer, IStyleElement child, IStyleElement parent) {
		if (child == parent) {
			return;
		}
		child.closeHtml(writer);
		closeHtmlElements(writer, child.getStyleParent(), parent);
	}

	/**
	 * Opens outermost first by recursing towards parent before opening child, the reverse order of
	 * closeHtmlElements, so the tags nest.
	 */
	private void openHtmlElements(WriteHtmlContext context, IStyleElement parent, IStyleElement child) {
		if (child == parent) {
			return;
		}
		openHtmlElements(context, parent, child.getStyleParent());
		child.openHtml(context);
	}

	/**
	 * XML counterpart of closeHtmlElements, with the same requirement that parent is on child's
	 * style-parent chain.
	 */
	public static void closeElements(WriteXmlContext context, IStyleElement child, IStyleElement parent) {
		if (child == parent) {
			return;
		}
		child.closeXml(context);
		closeElements(context, child.getStyleParent(), parent);
	}

	/**
	 * XML counterpart of openHtmlElements: recursion reaches the common ancestor first, so outer
	 * spans open before inner ones.
	 */
	public static void openElements(WriteXmlContext context, IStyleElement parent, IStyleElement child) {
		if (child == parent) {
			return;
		}
		openElements(context, parent, child.getStyleParent());
		child.openXml(context);
	}

	/**
	 * A section title becomes a heading one level below its section's level, e.g. level 1 gives
	 * h2; other titles and unknown tags become p, while pre and dt keep their names.
	 */
	private String getHtmlTag() {
		if (isSectionTitle()) {
			return "h" + (getParentSection().getLevel() + 1);
		}
		if (tagName.equals("title")) {
			return "p";
		}
		if (tagName.equals("pre")) {
			return "pre";
		}
		if (tagName.equals("dt")) {
			return "dt";
		}
		return "p";
	}

	private Section getParentSection() {
		return (Section) getContentParent();
	}

	public boolean isSectionTitle() {
		return "title".equals(getTagName()) && getContentParent() instanceof Section;
	}

	public void setTitle(boolean title) {
		if (!title && !"title".equals(tagName)) {
			return;
		}

		setTagName(title ? "title" : "p");
		if (!title) {
			cancelTitlePrefix();
		}
	}

	public String getText() {
		return getText(Collections.EMPTY_SET);
	}

	/**
	 * Writes the inline HTML with htmlTag null, so no inner paragraph tag and no images, inside
	 * one p wrapper; with tag false the wrapper is stripped. An IOException from the writer is
	 * rethrown unchecked.
	 */
	public String getAsHtmlMarkup(boolean tag) {
		try {
			StringWriter swriter = new StringWriter();
			XmlWriter writer = new XmlWriter(new PrintWriter(swriter), true, false);
			WriteHtmlContext context = new WriteHtmlContext(writer);
			context.setImageSupport(false);
			writer.writeStartElement("p");
			writeHtml(context, null);
			writer.writeEndElement("p");
			return tag ? swriter.toString() : XmlWriter.removeRootElement(swriter.toString());
		}
		catch (IOException e) {
			throw Exceptions.wrap(e);
		}
	}

	public String getText(Set hiddenClasses) {
		return getText(hiddenClasses, 0, children.size());
	}

	public String getText(int start, int length) {
		return getText(Collections.emptySet(), start, length);
	}

	/**
	 * Joins children from start to start+length-1, skipping hidden classes and elements whose
	 * visible custom style is false. Words add their text, a non-breakable Space adds a no-break
	 * space and a Break adds a newline; other types add nothing. The result is trimmed, so [Word
	 * a, Space, Word b, Space] gives "a b".
	 */
	public String getText(Set hiddenClasses, int start, int length) {
		StringBuilder b = new StringBuilder();
		for (int i = start; i < start + length; i++) {
			IContentElement element = children.get(i);
			if (hiddenClasses.contains(element.getClazz())) {
				continue;
			}
			if (!ContentElement.getCustomStyleValue(element, "visible", Boolean.valueOf(true)).booleanValue()) {
				continue;
			}
			if (element instanceof Word) {
				b.append(((Word) element).getText());
			}
			else if (element instanceof Space) {
				b.append(((Space) element).isBreakable() ? " " : "\u00a0");
			}
			else if (element instanceof Break) {
				b.append("\n");
			}
		}
		return b.toString().trim();
	}

	@Override
	public String toString() {
		return getText();
	}

	/**
	 * Climbs from an inline element to its paragraph and returns it if it is a section title. Any
	 * compound element that is not such a title ends the climb with null, so the search never goes
	 * past the enclosing paragraph.
	 */
	public static Paragraph findTitle(IContentElement element) {
		if (element instanceof Paragraph && ((Paragraph) element).isSectionTitle()) {
			return (Paragraph) element;
		}
		if (element instanceof ICompoundContentElement) {
			return null;
		}
		ICompoundContentElement parent = element.getContentParent();
		return parent != null ? findTitle(parent) : null;
	}

	@Override
	public boolean join(IContentElement next) {
		if (!((next instanceof Paragraph) || (next instanceof Section))) {
			return false;
		}
		if (next instanceof Section) {
			Paragraph titlePara = ((Page) next).getTitleParagraph();
			if (titlePara != null) {
				titlePara.setTitle(false);
			}
			Page parent = (Page) getContentParent();
			((CompoundContentElement) next).moveChildrenTo(parent, parent.indexOf(next));
			parent.removeChild(next);
			return true;
		}
		int index = getChildCount();
		((CompoundContentElement) next).moveChildrenTo(this);
		updateConsistency(index);
		next.getContentParent().removeChild(next);
		return true;
	}

	@Override
	public Icon getIcon() {
		return ResourceManager.getIcon("paragraph.png", Paragraph.class);
	}

	public static boolean isSectionTitle(IContentElement child) {
		return ((child instanceof Paragraph) && ((Paragraph) child).isSectionTitle());
	}

	public static boolean isTitle(IContentElement child) {
		return ((child instanceof Paragraph) && "title".equals(child.getTagName()));
	}

	public boolean isTitle() {
		return isTitle(this);
	}

	@Override
	public String humanReadableName() {
		return super.humanReadableName() + " '" + StringUtils.shorten(getText(), 40) + "'";
	}

	/**
	 * Only titles react, and only when isChanged reports that one of the changed numbered
	 * structures affects them.
	 */
	@Override
	public void numberingChanged(HashSet<INumberedElement> changedStructures) {
		if ("title".equals(tagName) && isChanged(changedStructures)) {
			updateTitlePrefix();
		}
	}

	/**
	 * Removes any existing auto-text prefix, then parses the newly computed prefix at the same
	 * index under a fresh AutoTextFragment, notifying listeners. When no prefix applies, the old
	 * one is simply removed.
	 */
	public void updateTitlePrefix() {
		int index = deleteOldPrefix();
		String prefix = getTitlePrefix(true);
		AutoTextFragment auto = new AutoTextFragment(this);
		if (prefix != null) {
			parsePreformated(prefix, auto, index, true);
		}
	}

	public void updateHyperlinks(HashSet<INumberedElement> changedStructures) {
		updateHyperlinks(new HashSet<IStyleElement>(), changedStructures);
	}

	public void updateHyperlinks() {
		updateHyperlinks(new HashSet<IStyleElement>(), null);
	}

	/**
	 * First pass: each distinct style parent of the children is examined once, tracked in
	 * processed, to collect non-editable hyperlinks whose target changed. Second pass: each such
	 * link's run of consecutive children is removed and regenerated with h.addAutoText at the same
	 * index. Removing the link from toUpdate keeps a link from being regenerated twice.
	 */
	private void updateHyperlinks(HashSet<IStyleElement> processed, HashSet<INumberedElement> changedStructures) {
		HashSet<HyperLink> toUpdate = new HashSet<HyperLink>();
		for (Iterator it = iterator(); it.hasNext();) {
			IContentElement e = (IInlineElement) it.next();
			updateHyperlinks(e.getStyleParent(), processed, toUpdate, changedStructures);
		}
		for (int i = 0; i < getChildCount(); i++) {
			IInlineElement e = getChild(i);
			if (toUpdate.contains(e.getStyleParent())) {
				HyperLink h = (HyperLink) e.getStyleParent();
				int j;
				for (j = i; (j < getChildCount()) && (getChild(j).getStyleParent() == h); j++) {
					;
				}
				removeChildren(i, j);
				h.addAutoText(i);
				toUpdate.remove(h);
			}
		}
	}

	private void updateHyperlinks(IStyleElement styleElement, HashSet<IStyleElement> processed, HashSet<HyperLink> toUpdate, HashSet<INumberedElement> changedStructures) {
		// Only the direct style parent is examined, not its ancestors; content elements such as
		// the paragraph itself are ignored.
		if ((styleElement instanceof IContentElement) || processed.contains(styleElement)) {
			return;
		}

		processed.add(styleElement);
		if ((styleElement instanceof HyperLink) && !styleElement.areChildrenEditable()) {
			HyperLink h = (HyperLink) styleElement;
			IContentElement target = h.getTargetContent();
			if ((target != null) && isChanged(target, changedStructures)) {
				toUpdate.add(h);
			}
		}
	}

	@Override
	public IInlineElement getChild(int index) {
		return super.getChild(index);
	}

	/**
	 * Skips leading empty Words, then follows the first real child's style parents. If an
	 * AutoTextFragment comes before the paragraph, the consecutive children under it are removed.
	 * Returns the index where the prefix began, or where one would go, which updateTitlePrefix
	 * uses as the insertion point; for [empty, prefix words, Intro] it returns 1. An all-empty
	 * paragraph returns the child count.
	 */
	public int deleteOldPrefix() {
		if (getChildCount() == 0) {
			return 0;
		}

		int i = 0;
		IInlineElement e = getChild(0);
		while (Word.isEmptyWord(e)) {
			i++;
			if (i >= getChildCount()) {
				return i;
			}
			e = getChild(i);
		}
		IStyleElement s = e;
		while ((s != null) && !(s instanceof Paragraph) && !(s instanceof AutoTextFragment)) {
			s = s.getStyleParent();
		}
		if (!(s instanceof AutoTextFragment)) {
			return i;
		}

		AutoTextFragment auto = (AutoTextFragment) s;
		int j = i;
		while ((j < getChildCount()) && StyleElement.isStyleAncestorOf(auto, getChild(j))) {
			j++;
		}
		removeChildren(i, j);
		return i;
	}

	/**
	 * Finds the first non-empty child and, if it lies under an AutoTextFragment, calls cancel on
	 * that fragment; no children are removed here.
	 */
	public void cancelTitlePrefix() {
		int i = 0;
		while ((i < getChildCount()) && Word.isEmptyWord(getChild(i))) {
			i++;
		}
		if (i < getChildCount()) {
			AutoTextFragment autoText = StyleElement.getStyleAncestorOfType(getChild(i), AutoTextFragment.class);
			if (autoText != null) {
				autoText.cancel();
			}
		}
	}

	/**
	 * Builds a Paragraph while a document is read. Text arrives through characters and is parsed
	 * as preformatted. Before each child element and at the end, an empty padding Word is added if
	 * the last child is not an editable Word.
	 */
	public static class XmlHandler extends ContentElement.XmlHandlerBase {

		public XmlHandler(final DocumentBuildContext context, IStyleElement parent, final String tagName, Attributes attributes) {
			super(context, tagName, attributes, (ICompoundContentElement) parent);
			final Paragraph para = (Paragraph) element;
			// For titles, the prefix is not computed now but added to the context's reference
			// list. When the reference is updated, the prefix comes from the container's element
			// proxy if the container has an ID, otherwise it is computed. It is then capitalized
			// and inserted at index 0 under a new AutoTextFragment, without notification.
			if ("title".equals(tagName)) {
				context.getReferences().add(new ElementReference() {
					@Override
					public void update(Serializer serializer) {
						ElementProxy proxy = null;
						if (para.getContentParent().hasID()) {
							proxy = context.getElementProxy(para.getContentParent().getID());
						}
						String prefix;
						if (proxy != null) {
							prefix = proxy.decodeDecoratedNumber();
						}
						else {
							prefix = para.getTitlePrefix(true);
						}
						if (prefix != null) {
							prefix = StringUtils.capitalizeFirst(prefix);
						}
						AutoTextFragment auto = new AutoTextFragment(para);
						if (prefix != null) {
							para.parsePreformated(prefix, auto, 0, false);
						}
					}
				});
			}
		}

		/**
		 * Takes an existing paragraph as the element instead of creating one through
		 * createElement.
		 */
		public XmlHandler(DocumentBuildContext context, final String tagName, Attributes attributes, Paragraph paragraph) {
			super(context, tagName, attributes);
			this.element = paragraph;
		}

		@Override
		protected boolean acceptsObject(String tagName) {
			// Any tag registered in the document's object registry is accepted as an embedded
			// object.
			return context.getDocument().getObjectRegistry().isRegisteredObjectTag(tagName);
		}

		@Override
		public IElementHandler startChildElement(String tagName, Attributes attributes) {
			Paragraph.maybeAddPaddingWord((Paragraph) element);
			return super.startChildElement(tagName, attributes);
		}

		@Override
		public void endElement(String tagName) {
			Paragraph.maybeAddPaddingWord((Paragraph) element);
		}

		protected IStyleElement getStyleParent() {
			return element;
		}

		@Override
		protected ContentElement createElement(String tagName, String clazz, String id, String userId, Locale locale) {
			return new Paragraph(tagName, clazz, id, locale);
		}

		public void characters(String characters) {
			((Paragraph) element).parsePreformated(characters, getStyleParent(), false);
		}
	}

	/**
	 * Appends an empty Word when the paragraph is empty or its last child is not an editable Word,
	 * so a trailing object or non-editable span still leaves a caret position after it.
	 */
	private static void maybeAddPaddingWord(Paragraph para) {
		if (para.getChildCount() == 0  ||  !(Word.isEditableWord(para.getChild(para.getChildCount() - 1)))) {
			para.addChild(new Word(null, ""));
		}
	}

	public int parsePreformated(String text, IStyleElement styleParent, boolean notify) {
		return parsePreformated(text, styleParent, children.size(), notify);
	}

	/**
	 * Text passes through StringUtils.consolidateEndlines and is split on newline with limit -1,
	 * so trailing empty lines survive: "a\nb\n" gives lines a, b and an empty one. Each line is
	 * parsed with a single-space pattern, and Breaks are placed between lines. Returns the index
	 * after the inserted children; with notify, a single notification covers the whole range.
	 */
	public int parsePreformated(String text, IStyleElement styleParent, int index, boolean notify) {
		text = StringUtils.consolidateEndlines(text, "\n");
		String[] lines = text.split("\\n", -1);
		int startIndex = index;

		for (int i = 0; i < lines.length; i++) {
			index = parseLine(lines[i], styleParent, index, " ", false);
			if (i == lines.length - 1) {
				continue;
			}
			addChild(index++, new Break(styleParent), false);
		}

		if (notify) {
			notifyChildrenAdded(ArrayUtils.createIntegerSeries(startIndex, 1, index - startIndex), children.subList(startIndex, index).toArray(new IInlineElement[index - startIndex]));
		}

		return index;
	}

	/**
	 * When children are not editable, the whole text counts as the prefix. Otherwise the first
	 * non-empty child must be under an AutoTextFragment, and the text from index 0 through the
	 * last consecutive child under that same fragment is returned; null when there is no such
	 * child or fragment.
	 */
	public String getExistingTitlePrefix() {
		if (!areChildrenEditable()) {
			return getText();
		}

		int s = 0;
		for (; (s < getChildCount()) && (Word.isEmptyWord(getChild(s))); s++) {}
		if (s >= getChildCount()) {
			return null;
		}

		AutoTextFragment auto = StyleElement.getStyleAncestorOfType(getChild(s), AutoTextFragment.class);
		if (auto == null) {
			return null;
		}

		int e = s + 1;
		for (; (e < getChildCount()) && (StyleElement.getStyleAncestorOfType(getChild(e), AutoTextFragment.class) == auto); e++) {}

		return getText(0, e);
	}

	/**
	 * Same search as getExistingTitlePrefix, but the fragment's children are written as
	 * unformatted XML with auto text enabled, inside a temporary e root that is stripped from the
	 * result.
	 */
	public String getExistingTitlePrefixMarkup() {
		if (!areChildrenEditable()) {
			return getText();
		}

		int s = 0;
		for (; (s < getChildCount()) && (Word.isEmptyWord(getChild(s))); s++) {}
		if (s >= getChildCount()) {
			return null;
		}

		AutoTextFragment auto = StyleElement.getStyleAncestorOfType(getChild(s), AutoTextFragment.class);
		if (auto == null) {
			return null;
		}

		StringWriter swriter = new StringWriter();
		XmlWriter writer = new XmlWriter(new PrintWriter(swriter), false, false);
		writer.writeStartElement("e", XmlContentType.MIXED);
		WriteXmlContext context = new WriteXmlContext(writer);
		context.setWriteAutoText(true);
		context.setFormat(false);
		for (int i = s; i < getChildCount(); i++) {
			IInlineElement child = getChild(i);
			if (StyleElement.getStyleAncestorOfType(child, AutoTextFragment.class) != auto) {
				break;
			}
			child.writeXml(context);
		}
		writer.writeEndElement("e");
		writer.flush();
		return XmlWriter.removeRootElement(swriter.toString());
	}

	public String getTitlePrefix(boolean includeName) {
		return getTitlePrefix(includeName, null);
	}

	/**
	 * Null unless the container is a numbered element that has a number and a style with a
	 * titlePrefix value. The pattern is expanded by interpretPrefix using the model name for morph
	 * and locale, the section number path and the container's local number. An empty expansion
	 * also yields null.
	 */
	public String getTitlePrefix(boolean includeName, String morph) {
		if (!(getContentParent() instanceof INumberedElement)) {
			return null;
		}
		INumberedElement parent = (INumberedElement) getContentParent();
		if (!parent.hasNumber()) {
			return null;
		}
		Style pstyle = parent.getStyle();
		if (pstyle == null) {
			return null;
		}
		String prefix = (String) pstyle.getValue("titlePrefix");
		String name = getModelName(morph, pstyle, getLocale());
		if (prefix == null) {
			return null;
		}
		String[] indices = Section.getSectionNumbers(this);
		prefix = interpretPrefix(prefix, name, includeName, indices, parent.getLocalNumber());
		return prefix.length() > 0 ? prefix : null;
	}

	public void parseMarkup(String markup, IStyleElement styleParent) {
		parseMarkup(markup, styleParent, getChildCount());
	}

	/**
	 * Parses the markup into a temporary paragraph and moves all its children here at index. When
	 * styleParent is another element, the moved range is wrapped in it. Returns the index just
	 * after the moved children.
	 */
	public int parseMarkup(String markup, IStyleElement styleParent, int index) {
		Paragraph para = fromMarkup(markup);
		int size = para.getChildCount();
		para.moveChildrenTo(this, index);
		if ((styleParent != null) && (styleParent != this)) {
			apply(styleParent, index, index + size);
		}
		return index + size;
	}

	/**
	 * endIndex is exclusive: children in [startIndex, endIndex) are passed together to
	 * ParagraphFragment.apply.
	 */
	public void apply(IStyleElement styleParent, int startIndex, int endIndex) {
		IInlineElement[] elements = new IInlineElement[endIndex - startIndex];
		for (int i = startIndex; i < endIndex; i++) {
			elements[i - startIndex] = getChild(i);
		}
		ParagraphFragment.apply(styleParent, elements, true);
	}

	/**
	 * Each run of whitespace becomes one breakable Space here, unlike parsePreformated, which
	 * splits on single spaces.
	 */
	public void parseLine(String text, IStyleElement styleParent) {
		parseLine(text, styleParent, children.size(), "\\s+", true);
	}

	public int parseLine(String text, IStyleElement styleParent, int index) {
		return parseLine(text, styleParent, index, "\\s+", true);
	}

	/**
	 * Tabs are first expanded to stops every 4 columns. An empty line at the paragraph start or
	 * after a Break becomes one empty Word. Otherwise text is split on pattern with limit -1, each
	 * part is tokenized further, and a breakable Space goes between parts. Leading or trailing
	 * separators yield empty parts, which add an empty Word only when no editable Word precedes
	 * them.
	 */
	private int parseLine(String text, IStyleElement styleParent, int index, String pattern, boolean notify) {
		final int tabSize = 4;
		if (text.contains("\t")) {
			text = StringUtils.untabify(text, tabSize);
		}
		if ((text.length() == 0) && ((index == 0) || (getChild(index - 1) instanceof Break))) {
			return addChild(index++, new Word(styleParent, ""), notify);
		}
		String[] tokens = text.split(pattern, -1);
		int oldIndex = index;
		for (int i = 0; i < tokens.length; i++) {
			String[] subTokens = StringUtils.tokenize(tokens[i]);
			boolean endsWithEditable = (index > 0) && Word.isEditableWord(children.get(index - 1));
			if (subTokens.length == 0) {
				if (!endsWithEditable) {
					index = addChild(index, new Word(styleParent, ""), false);
				}
			}
			else {
				// When parsing into a style parent whose children are not editable, an empty Word
				// under that parent's own parent comes first, giving the caret a spot outside the
				// span.
				if (!endsWithEditable && (styleParent != null) && !(styleParent.areChildrenEditable()) && (i == 0)) {
					index = addChild(index, new Word(styleParent.getStyleParent(), ""), false);
				}
				for (int j = 0; j < subTokens.length; j++) {
					IInlineElement tokenItem = createTokenItem(styleParent, subTokens[j]);
					// An empty editable Word right before the first sub-token is replaced by that
					// token, but only in non-notifying calls; for example, parsePreformated run
					// after maybeAddPaddingWord reuses the padding slot instead of keeping it.
					if ((j == 0) && endsWithEditable && Word.isEditableWord(tokenItem) && !notify && ((Word) children.get(index - 1)).getText().length() == 0) {
						index--;
						removeChild(index);
					}
					index = addChild(index, tokenItem, false);
				}
			}
			if (i != tokens.length - 1) {
				index = addChild(index, new Space(styleParent, true), false);
			}
		}

		if (notify) {
			notifyChildrenAdded(ArrayUtils.createIntegerSeries(oldIndex, index - oldIndex), getChildrenArray(oldIndex, index));
		}

		return index;
	}

	/**
	 * A sub-token starting with a space-class character becomes a Space, breakable only if that
	 * character is a plain space; anything else becomes a Word. Sub-tokens must be non-empty
	 * because charAt(0) is read.
	 */
	private IInlineElement createTokenItem(IStyleElement styleParent, String string) {
		if (StringUtils.getCharClass(string.charAt(0)) == StringUtils.CharClass.space) {
			return new Space(styleParent, string.charAt(0) == ' ');
		}
		return new Word(styleParent, string);
	}

	@Override
	public void cleanUp() {
		boolean space = false;
		for (Iterator<IInlineElement> iter = children.iterator(); iter.hasNext();) {
			IContentElement element = (IInlineElement) iter.next();
			if ((element instanceof Space) && ((Space) element).isBreakable()) {
				if (space) {
					iter.remove();
				}
				space = true;
			}
			else if (element instanceof Word) {
				Word word = (Word) element;
				if (word.getText().length() == 0) {
					iter.remove();
				}
				else {
					space = false;
				}
			}
		}
	}

	@Override
	public boolean isContentDeletable() {
		if (contentDeletableCache == null) {
			contentDeletableCache = super.isContentDeletable();
		}
		return contentDeletableCache;
	}

	@Override
	public IViewElement createView(ICompoundViewElement parent, IStyles styles) {
		return new ParagraphView(this, parent, styles);
	}

	@Override
	public Paragraph clone(CloneContext context) {
		// Clears the cache so the clone computes its own deletability on first use.
		Paragraph clone = (Paragraph) super.clone(context);
		clone.contentDeletableCache = null;
		return clone;
	}

	@Deprecated
	public String getAsMarkup(boolean tags, boolean autoPrefix, boolean externalize) {
		Paragraph copy = new CloneContext(this).cloneObject(this);
		if (externalize) {
			copy.externalize(getDocument());
		}
		String text = copy.getAsMarkupImpl();
		if (!tags) {
			text = XmlWriter.removeRootElement(text);
		}
		if (autoPrefix) {
			String prefix = getExistingTitlePrefixMarkup();
			if (prefix != null) {
				text = XmlWriter.xmlEscape(StringUtils.simpleReplace(prefix, "\n", "\u00a0\u00a0")) + text;
			}
		}
		return text;
	}

	@Deprecated
	private String getAsMarkupImpl() {
		return getAsMarkup(this, true, false);
	}

	public static Paragraph fromMarkup(String text) {
		return fromMarkup(text, "p");
	}

	public static Paragraph fromMarkup(String text, String tagName) {
		return fromMarkup(text, tagName, (RunnableArg<DocumentBuildContext>) null);
	}

	public static Paragraph fromMarkup(String text, String tagName, final IObjectRegistry registry) {
		return fromMarkup(text, tagName, new RunnableArg<DocumentBuildContext>() {
			@Override
			public void run(DocumentBuildContext arg) {
				if (registry != null) {
					arg.setRegistry(registry);
				}
			}
		});
	}

	/**
	 * Null text gives null. A p with no '<' is unescaped and parsed as plain text. Otherwise the
	 * text is wrapped in the tag and parsed with SAX: a style child fills the custom style, other
	 * children go through the object registry, and padding Words keep caret spots. The subclass
	 * falls back to the build context's locale.
	 */
	public static Paragraph fromMarkup(String text, String tagName, RunnableArg<DocumentBuildContext> contextUpdater) {
		if (text == null) {
			return null;
		}

		if (tagName.equals("p") && (text.indexOf('<') == -1)) {
			Paragraph para = new Paragraph(tagName, null, null);
			para.parsePreformated(XmlWriter.xmlUnescape(text), null, false);
			return para;
		}

		text = "<" + tagName + ">" + text + "</" + tagName + ">";
		StringReader reader = new StringReader(text);
		final DocumentBuildContext context = new DocumentBuildContext(reader);
		final Paragraph para = new Paragraph(tagName, null, null) {
			@Override
			public Locale getLocale() {
				Locale locale = super.getLocale();
				return locale != null ? locale : context.getLocale();
			}
		};
		if (contextUpdater != null) {
			contextUpdater.run(context);
		}

		RecursiveDescentSaxHandler.parse(reader, new ElementHandlerAdapter() {
			@Override
			public IElementHandler startChildElement(final String tagName, Attributes attributes) {
				return new ElementHandlerAdapter() {

					@Override
					public IElementHandler startChildElement(final String tagName, Attributes attributes) {
						if ("style".equals(tagName)) {
							return (para.customStyle = new MutableStyle()).new XmlHandler(context);
						}
						Paragraph.maybeAddPaddingWord(para);
						return context.getDocument().getObjectRegistry().createHandler(context, tagName, attributes, para);
					}

					public void characters(String characters) {
						para.parsePreformated(characters, null, false);
					}

					@Override
					public void endElement(String tagName) {
						Paragraph.maybeAddPaddingWord(para);
					}
				};
			}
		});
		context.finish(para);
		return para;
	}

	/**
	 * Strips document-specific data from every style element (index entries, ids and custom
	 * styles) and lets Externalizable elements adapt themselves to doc. Index spans are collected
	 * and cancelled only after the loop, so cancelling does not change the elements during the
	 * iteration.
	 */
	public void externalize(Document doc) {
		LinkedList<ParagraphFragment> indexSpans = new LinkedList<ParagraphFragment>();
		for (IStyleElement e : getStyleElements()) {
			e.setIndexEntries((IndexEntry[]) null);
			e.setID(null);
			if (e instanceof Externalizable) {
				((Externalizable) e).externalize(doc);
			}
			e.setCustomStyle(null, false);
			if ("span".equals(e.getTagName()) && "index".equals(e.getClazz()) && e instanceof ParagraphFragment) {
				indexSpans.add((ParagraphFragment) e);
			}
		}

		for (ParagraphFragment e : indexSpans) {
			e.cancel();
		}
	}

	@Override
	public void copySelectionAsText(StringBuilder buffer, int width) {
		StringBuilder b = new StringBuilder();
		for (IInlineElement e : children) {
			e.copySelectionAsText(b, width);
		}
		String para = b.toString();
		if (!isPreformated()) {
			para = org.jallerex.utils.paragraph.Paragraph.format(para, width, "\n");
		}
		if (isSectionTitle() || getTagName().equals("dt")) {
			para = para.toUpperCase();
		}
		buffer.append(para);
		buffer.append("\n");
		if (para.trim().length() > 0) {
			buffer.append("\n");
		}
	}

	@Override
	public boolean isEmpty() {
		if (getChildCount() == 0) {
			return true;
		}
		if (getChildCount() == 1 && ((Word.isEmptyWord(getChild(0))))) {
			return true;
		}
		return false;
	}

	@Override
	public boolean relevantProperty(String propertyName) {
		return StyleTemplate.getInstance().hasProperty(propertyName, "font", "margins", "color", "formatting", "alignment");
	}

	/**
	 * Each line is parsed as preformatted text, so newlines inside a line also become Breaks;
	 * BooleanGauge first decides whether a Break is added before it.
	 */
	public static Paragraph createPreformated(String... lines) {
		Paragraph p = new Paragraph("pre", null, null);
		BooleanGauge first = new BooleanGauge(true);
		for (String l : lines) {
			if (!first.reset()) {
				p.addChild(new Break());
			}
			p.parsePreformated(l, null, false);
		}
		return p;
	}

	/**
	 * Compares the trimmed visible text from toString, ignoring case.
	 */
	public int compareToIgnoreCase(Paragraph peer) {
		return toString().compareToIgnoreCase(peer.toString());
	}
}
