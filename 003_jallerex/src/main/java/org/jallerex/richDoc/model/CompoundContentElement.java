/*
 * Keeps an ordered list of children and sets each child's content parent whenever it is added,
 * removed or replaced. When the element belongs to a document, a change made with notify set fires
 * an event that carries an undo record able to reverse it, and moves between elements add one undo
 * record for the whole move. Numbering, vertical padding, output, spell checking and cloning all
 * walk the children recursively. A locale or editability set here overrides the inherited one;
 * null falls back to the parent's.
 */
package org.jallerex.richDoc.model;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.jallerex.richDoc.style.Style;
import org.jallerex.richDoc.style.StyleValue;
import org.jallerex.richDoc.view.CaretModel;
import org.jallerex.utils.algorithms.ArgConditional;
import org.jallerex.utils.algorithms.DefaultComparator;
import org.jallerex.utils.i18n.MyLocalizable;
import org.jallerex.utils.lang.ArrayUtils;
import org.jallerex.utils.lang.CollectionUtils;
import org.jallerex.utils.lang.Serializer;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.swing.undo.AbstractUndoRecord;
import org.jallerex.utils.xml.ElementHandlerAdapter;
import org.jallerex.utils.xml.IElementHandler;
import org.jallerex.utils.xml.RecursiveDescentSaxHandler;
import org.xml.sax.Attributes;

/**
 * Base class of the content elements that hold an ordered list of children. Changes made with
 * notify set are reported to the document's listeners and recorded for undo.
 */
public abstract class CompoundContentElement<C extends IContentElement> extends ContentElement
		implements ICompoundContentElement<C> {

	/**
	 * Changes made to this list directly skip setContentParent and the document events.
	 */
	protected ArrayList<C> children = new ArrayList<C>();

	/**
	 * Set explicitly on this element; null means the locale is inherited.
	 */
	private Locale locale;

	/**
	 * Null means the editability is inherited from the style parent.
	 */
	private Boolean editable;

	public CompoundContentElement(String tagName) {
		super(tagName);
	}

	public CompoundContentElement(String tagName, String clazz) {
		super(tagName, clazz);
	}

	public CompoundContentElement(String tagName, String clazz, String id) {
		super(tagName, clazz, id);
	}

	public CompoundContentElement(String tagName, String clazz, String id, String userId) {
		super(tagName, clazz, id, userId);
	}

	public CompoundContentElement(String tagName, String clazz, String id, Locale locale) {
		super(tagName, clazz, id);
		this.locale = locale;
	}

	public CompoundContentElement(String tagName, String clazz, String id, String userId, Locale locale) {
		super(tagName, clazz, id, userId);
		this.locale = locale;
	}

	// ========================= Children =========================

	@Override
	public List<C> getChildren() {
		// Returns the live list, so changes through it are neither parented nor reported.
		return children;
	}

	@Override
	public Iterator<C> iterator() {
		return children.iterator();
	}

	@Override
	public int getChildCount() {
		return children.size();
	}

	@Override
	public C getChild(int index) {
		return children.get(index);
	}

	@Override
	public int indexOf(C child) {
		return children.indexOf(child);
	}

	public C getLastChild() {
		// Null when there are no children.
		return children.isEmpty() ? null : children.get(children.size() - 1);
	}

	public Word findFirstWord() {
		return findFirstWord(this);
	}

	/**
	 * The first descendant of the given type, depth first; null if there is none.
	 */
	public <T> T getFirstGrandchildOfType(Class<T> type) {
		return getFirstGrandchildOfType(type, null);
	}

	/**
	 * The first descendant of the given type that the condition, if any, accepts.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getFirstGrandchildOfType(Class<T> type, ArgConditional<T> condition) {
		// The closure is not reflexive, so this element itself is never returned; the type is
		// checked before the unchecked cast to T.
		for (IContentElement e : getChildrenClosure(false))
			if (type.isInstance(e) && (condition == null || condition.evaluate((T) e)))
				return (T) e;
		return null;
	}

	public boolean isEmpty() {
		return children.isEmpty();
	}

	public IContentElement[] getChildrenArray() {
		return getChildrenArray(0, children.size());
	}

	/**
	 * end is exclusive.
	 */
	public IContentElement[] getChildrenArray(int start, int end) {
		// With start 1 and end 3 this returns children 1 and 2; bounds outside the list make
		// subList throw.
		return children.subList(start, end).toArray(new IContentElement[end - start]);
	}

	@SuppressWarnings("unchecked")
	public <T> T[] getChildrenArray(Class<T> clazz) {
		// The array is created with clazz as its component type, so a child that is not a clazz
		// makes toArray throw ArrayStoreException.
		return children.toArray((T[]) java.lang.reflect.Array.newInstance(clazz, children.size()));
	}

	public static IContentElement[] getChildrenArray(ICompoundContentElement<?> element) {
		return element.getChildren().toArray(new IContentElement[element.getChildCount()]);
	}

	/**
	 * Returns the child of this element that is descendant or equal, or null outside this subtree.
	 */
	public IContentElement containingImmediateChild(IContentElement descendant) {
		// Starts at descendant itself, so a direct child returns itself; the walk follows content
		// parents up to the root.
		for (IContentElement e = descendant; e != null; e = e.getContentParent())
			if (e.getContentParent() == this)
				return e;
		return null;
	}

	/**
	 * Returns the index after the added child.
	 */
	public int addChild(int index, C child) {
		return addChild(index, child, true);
	}

	@Override
	public int addChild(C child) {
		return addChild(children.size(), child, true);
	}

	@Override
	public int addChild(C child, boolean notify) {
		return addChild(children.size(), child, notify);
	}

	@Override
	public int addChild(int index, C child, boolean notify) {
		// The child is in the list and parented before the event fires, and the undo record holds
		// one-element arrays for index and child.
		children.add(index, child);
		child.setContentParent(this);
		if (notify) {
			Document doc = getDocument();
			if (doc != null)
				doc.fireChildAdded(this, index, child, new ChildrenAddedUndoRecord(this, new int[] { index },
						new IContentElement[] { child }));
		}
		// Inserting at 3 returns 4, so feeding the result back into the next call keeps the
		// insertions in order.
		return index + 1;
	}

	/**
	 * Inserts the children one after another from index and returns the index after the last.
	 */
	@Override
	public int addChildren(C[] elements, int index) {
		int[] indices = ArrayUtils.createIntegerSeries(index, elements.length);
		addChildren(elements, indices);
		// Inserting three elements at 2 returns 5.
		return index + elements.length;
	}

	/**
	 * The indices must ascend, each counted after the earlier insertions.
	 */
	@Override
	public void addChildren(C[] elements, int[] indices) {
		// Each index counts the elements already inserted: x and y at {1, 3} into [a, b, c] give
		// [a, x, b, c] and then [a, x, b, y, c].
		for (int i = 0; i < elements.length; i++) {
			children.add(indices[i], elements[i]);
			elements[i].setContentParent(this);
		}
		// One event and one undo record cover all the elements, and only after every insertion is
		// done.
		notifyChildrenAdded(indices, elements);
	}

	public void notifyChildrenAdded(int[] indices, IContentElement[] elements) {
		Document doc = getDocument();
		// An empty array or an element outside a document fires nothing.
		if (doc != null && elements.length > 0)
			doc.fireChildrenAdded(this, indices, elements, new ChildrenAddedUndoRecord(this, indices, elements));
	}

	public C removeChild(int index) {
		return removeChild(index, true);
	}

	@Override
	public C removeChild(int index, boolean notify) {
		// The removed child is detached by clearing its content parent before any event fires.
		C child = children.remove(index);
		child.setContentParent(null);
		if (notify) {
			Document doc = getDocument();
			if (doc != null)
				doc.fireChildRemoved(this, index, child, new ChildrenRemovedUndoRecord(this, index, child));
		}
		return child;
	}

	@Override
	public C removeChild(C child) {
		// A child that is not present gives index -1, which ArrayList.remove rejects with an
		// exception.
		return removeChild(indexOf(child), true);
	}

	public C removeChild(C child, boolean notify) {
		return removeChild(indexOf(child), notify);
	}

	/**
	 * end is exclusive.
	 */
	@Override
	public void removeChildren(int start, int end) {
		removeChildren(ArrayUtils.createIntegerSeries(start, end - start));
	}

	@Override
	public void removeChildren(C[] elements) {
		// Elements that are not children here are dropped by indexOf and so are not removed.
		removeChildren(indexOf(this, elements));
	}

	/**
	 * Removes from the highest index down, so the others stay valid.
	 */
	@Override
	public void removeChildren(int[] indices) {
		// The copy keeps the caller's array in its order; sorting lets removed[i] line up with
		// indices[i] and gives the undo record the ascending order addChildren needs. {4, 1}
		// becomes {1, 4}, and child 4 is removed before child 1.
		indices = indices.clone();
		Arrays.sort(indices);
		IContentElement[] removed = new IContentElement[indices.length];
		for (int i = indices.length - 1; i >= 0; i--) {
			removed[i] = children.remove(indices[i]);
			removed[i].setContentParent(null);
		}
		Document doc = getDocument();
		if (doc != null && indices.length > 0)
			doc.fireChildrenRemoved(this, indices, removed, new ChildrenRemovedUndoRecord(this, indices, removed));
	}

	public void removeAllChildren() {
		// All children go in one removal, one event and one undo record.
		removeChildren(0, children.size());
	}

	public static void removeAllChildren(ICompoundContentElement element) {
		element.removeChildren(0, element.getChildCount());
	}

	/**
	 * The indices of elements in parent, sorted; elements outside parent are left out.
	 */
	public static int[] indexOf(ICompoundContentElement parent, IContentElement[] elements) {
		// Elements not found (index -1) are skipped, so the result can be shorter than elements.
		ArrayList<Integer> list = new ArrayList<Integer>();
		for (IContentElement e : elements) {
			int index = parent.indexOf(e);
			if (index >= 0)
				list.add(index);
		}
		Collections.sort(list);
		return ArrayUtils.toIntArray(list);
	}

	public static boolean isAncestorOf(ICompoundContentElement ancestor, IContentElement element) {
		// The walk starts at the parent, so an element is never its own ancestor.
		for (IContentElement p = element.getContentParent(); p != null; p = p.getContentParent())
			if (p == ancestor)
				return true;
		return false;
	}

	/**
	 * Puts element in place of the child at index without telling the document.
	 */
	public void replaceNoNotify(int index, C element) {
		// The old child is detached first; no event and no undo record are made.
		children.get(index).setContentParent(null);
		children.set(index, element);
		element.setContentParent(this);
	}

	public static void replace(ICompoundContentElement parent, IContentElement oldChild, IContentElement newChild) {
		replace(parent, parent.indexOf(oldChild), newChild);
	}

	public static void replace(ICompoundContentElement parent, int index, IContentElement newChild) {
		// Replacement is a removal followed by an insertion at the same index, each reported with
		// its own undo record.
		parent.removeChild(index, true);
		parent.addChild(index, newChild, true);
	}

	@Override
	public CaretModel updateConsistency(int index) {
		// The base class changes nothing and returns no caret.
		return null;
	}

	/**
	 * Parses a sequence of elements and appends them as children.
	 */
	public void addFromMarkup(String markup) {
		addFromMarkup(markup, null);
	}

	/**
	 * With externals, the markup is read against them and in their locale.
	 */
	public void addFromMarkup(String markup, DocumentExternals externals) {
		// The wrapping <t> element lets markup with several top-level elements parse as one
		// document; the outer handler passes over <t> and the inner one creates each top-level
		// element through the object registry with this element as parent.
		StringReader reader = new StringReader("<t>" + markup + "</t>");
		final DocumentBuildContext context = new DocumentBuildContext(reader);
		if (externals != null) {
			context.getDocument();
			context.setExternals(externals);
			context.setLocale(externals.getLocale());
		}
		RecursiveDescentSaxHandler.parse(reader, new ElementHandlerAdapter() {
			@Override
			public IElementHandler startChildElement(String tagName, Attributes attributes) {
				return new ElementHandlerAdapter() {
					@Override
					public IElementHandler startChildElement(String tagName, Attributes attributes) {
						return context.getDocument().getObjectRegistry().createHandler(context, tagName, attributes,
								CompoundContentElement.this);
					}
				};
			}
		});
		context.finish(this);
	}

	public Iterable<Word> getWords() {
		ArrayList<Word> words = new ArrayList<Word>();
		// Collects Words at every depth below this element, in the closure's order; this element
		// itself is not included.
		for (IContentElement e : getChildrenClosure(false))
			if (e instanceof Word)
				words.add((Word) e);
		return words;
	}

	// ========================= Moving =========================

	public void moveChildrenTo(ICompoundContentElement target) {
		moveChildrenTo(target, target.getChildCount());
	}

	public void moveChildrenTo(ICompoundContentElement target, int targetIndex) {
		moveChildrenTo(target, 0, children.size(), targetIndex);
	}

	public static void moveChildren(ICompoundContentElement source, ICompoundContentElement target) {
		((CompoundContentElement<?>) source).moveChildrenTo(target);
	}

	/**
	 * Moves count children from start on to target at targetIndex. Style elements that hung below
	 * this element now hang below target. Within one document the children are reported as moved;
	 * into or out of a document, as added or removed.
	 */
	public void moveChildrenTo(final ICompoundContentElement target, final int start, final int count,
			final int targetIndex) {
		// Both documents are looked up before anything moves, so the choice between move and
		// remove/add events reflects where the children started.
		Document doc = getDocument();
		Document targetDoc = getDocument(target);
		for (int i = 0; i < count; i++) {
			// Removing at start every time takes the next child, because the rest shift down:
			// start 2, count 3 takes children 2, 3 and 4 and puts them at targetIndex, +1 and +2
			// in the same order.
			C child = children.remove(start);
			redirectStyleParent(child, this, target);
			// Added without notify, since the events below report the step instead.
			target.addChild(targetIndex + i, child, false);
			if (doc != null && doc == targetDoc)
				doc.fireChildMoved(this, start, target, targetIndex + i, child);
			else {
				if (doc != null)
					doc.fireChildRemoved(this, start, child, null);
				if (targetDoc != null)
					targetDoc.fireChildAdded((CompoundContentElement<?>) target, targetIndex + i, child, null);
			}
		}
		// The undo record goes to the source's document, or the target's if the source has none.
		Document undoDoc = doc != null ? doc : targetDoc;
		if (undoDoc != null && count > 0)
			undoDoc.addUndoRecord(new AbstractUndoRecord("Move") {
				@Override
				public void undo() {
					((CompoundContentElement<?>) target).moveChildrenTo(CompoundContentElement.this, targetIndex, count, start);
				}

				@Override
				public void redo() {
					// Redo repeats the move with the same arguments.
					moveChildrenTo(target, start, count, targetIndex);
				}
			});
	}

	private static void redirectStyleParent(IContentElement child, IStyleElement source, IStyleElement target) {
		// A child whose style parent is the source itself is left as it is. Otherwise the chain of
		// non-content style elements above the child is walked to the one that hangs directly
		// below the source, and only that one is re-hung below the target; if the chain reaches a
		// content element or ends, nothing changes.
		IStyleElement e = child.getStyleParent();
		if (e == source)
			return;
		while (e != null && !(e instanceof IContentElement) && e.getStyleParent() != source)
			e = e.getStyleParent();
		if (e != null && !(e instanceof IContentElement))
			e.setStyleParent(target, false);
	}

	// ========================= Closure =========================

	public Iterable<IContentElement> getChildrenClosure(boolean reflexive) {
		// Each compound element contributes its children, anything else contributes none;
		// reflexive decides whether this element itself comes first.
		return CollectionUtils.closureIterable((IContentElement) this,
				new CollectionUtils.Transformer<IContentElement, Iterable<IContentElement>>() {
					@Override
					public Iterable<IContentElement> transform(IContentElement value) {
						if (value instanceof ICompoundContentElement)
							return (ICompoundContentElement<IContentElement>) value;
						return Collections.emptyList();
					}
				}, reflexive);
	}

	public Iterable<IStyleElement> getStyleElements() {
		return getStyleElements(this);
	}

	// ========================= Vertical Padding =========================

	/**
	 * A paragraph or padding holds the caret itself, a section pads its own content, and a titled
	 * element starts with its title paragraph. Any other block needs a padding on that side for
	 * the caret.
	 */
	public static boolean needsPadding(IContentElement element, boolean after) {
		// With after set, any other block needs a padding after it; before it, a titled element
		// does not.
		if (element instanceof Paragraph || element instanceof VerticalPadding || element instanceof Section)
			return false;
		return after || !(element instanceof ITitledElement);
	}

	public void updateVerticalPaddingClosure(boolean notify) {
		updateVerticalPaddingClosure(this, notify);
	}

	public static void updateVerticalPaddingClosure(ICompoundContentElement<?> element, boolean notify) {
		// The compounds are gathered first so the paddings added or removed below do not change
		// the tree while it is being walked.
		ArrayList<ICompoundContentElement> compounds = new ArrayList<ICompoundContentElement>();
		for (IContentElement e : ((CompoundContentElement<?>) element).getChildrenClosure(true))
			if (e instanceof ICompoundContentElement)
				compounds.add((ICompoundContentElement) e);
		for (ICompoundContentElement c : compounds)
			updateVerticalPadding(c, notify);
	}

	/**
	 * In a page of blocks, puts a padding where the caret could not go otherwise: at an edge or
	 * between two blocks that need one, and in an empty page. Paddings elsewhere are removed.
	 */
	public static void updateVerticalPadding(ICompoundContentElement element, boolean notify) {
		// Only pages are padded, and lists are left alone even when they are pages.
		if (!(element instanceof Page) || element instanceof IList)
			return;
		IContentElement before = null;
		int i = 0;
		// The loop runs one step past the last child, with child null there, to check the edge
		// after the last block. An empty page gets one padding at i = 0; at i = 1 the previous
		// element is that padding, so none is added.
		while (i <= element.getChildCount()) {
			IContentElement child = i < element.getChildCount() ? element.getChild(i) : null;
			boolean needed = (before == null || needsPadding(before, true)) && (child == null || needsPadding(child, false));
			if (child instanceof VerticalPadding) {
				IContentElement next = i + 1 < element.getChildCount() ? element.getChild(i + 1) : null;
				// A padding stays only while its neighbours still need it and the next child is
				// not also a padding, so a run of paddings shrinks to its last one.
				if ((before == null || needsPadding(before, true)) && (next == null || needsPadding(next, false))
						&& !(next instanceof VerticalPadding)) {
					before = child;
					i++;
				}
				else
					element.removeChild(i, notify);
			}
			else if (needed && !(before instanceof VerticalPadding)) {
				// The child count grows by one, and the loop bound is read again on each step.
				element.addChild(i, new VerticalPadding(), notify);
				before = element.getChild(i);
				// Stepping past the new padding puts i back on the child that was checked, which
				// is looked at again with the padding as the element before it.
				i++;
			}
			else {
				before = child;
				i++;
			}
		}
	}

	// ========================= Numbering =========================

	@Override
	public void updateNumbers(StructuredCounter counter, HashSet<INumberedElement> changedStructures) {
		// The element takes its number before its children, so numbers follow document order.
		if (this instanceof INumberedElement)
			updateNumber(counter, changedStructures);
		for (C child : children)
			child.updateNumbers(counter, changedStructures);
	}

	/**
	 * Takes the next number from the counter; a changed number is reported.
	 */
	public void updateNumber(StructuredCounter counter, HashSet<INumberedElement> changedStructures) {
		INumberedElement numbered = (INumberedElement) this;
		String oldNumber = numbered.getLocalNumber();
		String newNumber = getLocalNumber(counter);
		// Only a changed number is stored, recorded in changedStructures and reported to the
		// document.
		if (!DefaultComparator.equal(oldNumber, newNumber)) {
			numbered.setLocalNumber(newNumber);
			changedStructures.add(numbered);
			Document doc = getDocument();
			if (doc != null)
				doc.fireNumberChanged(this, oldNumber, newNumber);
		}
	}

	@Override
	public void numberingChanged(HashSet<INumberedElement> changedStructures) {
		for (C child : children)
			child.numberingChanged(changedStructures);
	}

	/**
	 * Expands a style's titlePrefix: {name} gives the name when includeName is set, {n} the n-th
	 * section number and {*} the local number. "{name} {0}.{*}" gives "Figure 2.3".
	 */
	public static String interpretPrefix(String prefix, String name, boolean includeName, String[] indices,
			String localNumber, Locale locale) {
		// A name in braces is a key, looked up through RichViewLoc in the given locale.
		if (name != null && name.startsWith("{"))
			name = RichViewLoc.ss(StringUtils.removeQuotes(name, "{", "}"), locale);
		StringBuilder b = new StringBuilder();
		int i = 0;
		while (i < prefix.length()) {
			// A '{' with no '}' after it is copied as a plain character.
			int end = prefix.charAt(i) == '{' ? prefix.indexOf('}', i) : -1;
			if (end == -1) {
				b.append(prefix.charAt(i++));
				continue;
			}
			String key = prefix.substring(i + 1, end);
			if ("name".equals(key)) {
				if (includeName && name != null)
					b.append(name);
			}
			else if ("*".equals(key)) {
				if (localNumber != null)
					b.append(localNumber);
			}
			else if (key.matches("\\d+")) {
				int n = Integer.parseInt(key);
				// An index past the end of indices adds nothing: "({1})" with one index gives
				// "()".
				if (n < indices.length)
					b.append(indices[n]);
			}
			else
				b.append(prefix, i, end + 1);
			i = end + 1;
		}
		return b.toString();
	}

	protected String interpretPrefix(String prefix, String name, boolean includeName, String[] indices,
			String localNumber) {
		return interpretPrefix(prefix, name, includeName, indices, localNumber, getLocale());
	}

	/**
	 * The localized "name" of the style, in the given morphology such as "pl.gen".
	 */
	protected String getTypeName(String morph) {
		// Without a style there is no name.
		Style style = getStyle();
		if (style == null)
			return null;
		String name = (String) style.getValue("name");
		// With no morphology, "0", no name or a name that is not a key in braces, the name comes
		// from getModelName.
		if (morph == null || "0".equals(morph) || name == null || !name.startsWith("{"))
			return getModelName(morph, style, getLocale());
		// The key is the name without braces plus "." and the morphology: "{figure}" with "pl.gen"
		// looks up "figure.pl.gen".
		return MyLocalizable.s(Document.class, getLocale(), StringUtils.removeQuotes(name, "{", "}") + "." + morph);
	}

	// ========================= Output =========================

	@Override
	protected void writeXmlBody(WriteXmlContext context) {
		writeChildren(context);
	}

	protected void writeChildren(WriteXmlContext context) {
		for (C child : children)
			child.writeXml(context);
	}

	@Override
	protected void writeStartElementAttributes(WriteXmlContext context) {
		super.writeStartElementAttributes(context);
		// Only a locale set on this element is written, so an inherited one is not repeated in the
		// markup.
		if (locale != null)
			context.getWriter().writeAttributeString("language", locale.toString());
	}

	/**
	 * An element with an id gets an anchor, which the next word writes.
	 */
	@Override
	public void writeHtml(WriteHtmlContext context) throws IOException {
		// The anchor waits in the context and is written by the next word, so it lands inside the
		// element's first text.
		if (hasID())
			context.enqueueAnchor(getID());
		for (C child : children)
			child.writeHtml(context);
	}

	@Override
	public void copySelectionAsText(StringBuilder buffer, int width) {
		for (C child : children)
			child.copySelectionAsText(buffer, width);
	}

	// ========================= Misc =========================

	@Override
	public Locale getLocale() {
		return locale != null ? locale : super.getLocale();
	}

	@Override
	public void setLocale(Locale locale) {
		this.locale = locale;
		fireContentChanged();
	}

	public void spellCheck() {
		// Words are checked directly and compounds recursively; other children are skipped.
		for (C child : children) {
			if (child instanceof WordBase)
				((WordBase) child).spellCheck();
			else if (child instanceof CompoundContentElement)
				((CompoundContentElement<?>) child).spellCheck();
		}
	}

	public CompoundContentElement<C> setHorizontalAlignment(HorizontalAlignment alignment) {
		setCustomStyleValue(new StyleValue("horizontalAlignment", alignment, true));
		return this;
	}

	public HorizontalAlignment getHorizontalAlignment() {
		return getCustomStyleValue("horizontalAlignment", (HorizontalAlignment) null);
	}

	public VerticalAlignment getVerticalAlignment() {
		return getCustomStyleValue("verticalAlignment", (VerticalAlignment) null);
	}

	public CompoundContentElement<C> setVerticalAlignment(VerticalAlignment alignment) {
		setCustomStyleValue(new StyleValue("verticalAlignment", alignment, false));
		return this;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
		fireContentChanged();
	}

	@Override
	public boolean isEditable() {
		return editable != null ? editable : super.isEditable();
	}

	@Override
	public void cleanUp() {
		for (C child : children)
			child.cleanUp();
	}

	@Override
	public void register(Serializer serializer) {
		super.register(serializer);
		for (C child : children)
			child.register(serializer);
	}

	@Override
	public boolean isWhite() {
		// True for an element without children, as for one whose children are all white.
		for (C child : children)
			if (!child.isWhite())
				return false;
		return true;
	}

	/**
	 * Children are cloned in order while they are in the context's selection.
	 */
	@Override
	public CompoundContentElement<C> clone(CloneContext context) {
		CompoundContentElement<C> clone = (CompoundContentElement<C>) super.clone(context);
		// A new list keeps the clone from sharing children with the original.
		clone.children = new ArrayList<C>();
		// Children outside the selection are dropped: a selection of children 2 and 3 out of 5
		// gives a clone with two children.
		for (C child : children)
			if (context.isInSelection(child))
				clone.children.add(context.cloneObject(child));
		return clone;
	}
}
