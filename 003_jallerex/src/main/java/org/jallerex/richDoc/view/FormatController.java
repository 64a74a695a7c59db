/*
 * Applies and removes inline formatting on a rich document, either over the current selection or
 * at a bare caret, and also inserts language spans, index marks, cross-reference links and inline
 * math. Each formatting request supplies a FormattingContext, which builds the new fragment and
 * recognises an existing one, and a FormatApplication runs it inside one atomic document action.
 * If every selected inline already sits under a matching fragment, the inlines are lifted out of
 * it. Otherwise they are regrouped under a new fragment, and enclosing fragments that also cover
 * unselected neighbours are cloned so those neighbours keep their old styling.
 */
package org.jallerex.richDoc.view;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashSet;

import javax.swing.JOptionPane;

import org.jallerex.richDoc.RichDocEditorToolbar;
import org.jallerex.richDoc.gui.IndexEditorDlg;
import org.jallerex.richDoc.math.model.InlineMath;
import org.jallerex.richDoc.model.CloneContext;
import org.jallerex.richDoc.model.Document;
import org.jallerex.richDoc.model.ElementProxyIndex;
import org.jallerex.richDoc.model.HyperLink;
import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.model.IHyperlinkTarget;
import org.jallerex.richDoc.model.IInlineElement;
import org.jallerex.richDoc.model.IStyleElement;
import org.jallerex.richDoc.model.IndexEntry;
import org.jallerex.richDoc.model.Paragraph;
import org.jallerex.richDoc.model.ParagraphFragment;
import org.jallerex.richDoc.model.StyleElement;
import org.jallerex.richDoc.model.Word;
import org.jallerex.richDoc.model.WordBase;
import org.jallerex.richDoc.modelBrowser.LinkTargetsDialog;
import org.jallerex.richDoc.style.StyleValue;
import org.jallerex.utils.lang.FontFamily;
import org.jallerex.utils.swing.MySwingUtils;
import org.jallerex.utils.swing.lang.SelectLanguageDialog;

public class FormatController
{
	private ActionContext context;
	private IContentElement model;
	/**
	 * Optional fixed caret given to the constructor; when it is null, getCaret falls back to the
	 * view's live caret.
	 */
	private Caret caret;

	/**
	 * Formatting context for a plain tag such as a bold or italic element, identified only by its
	 * tag name.
	 */
	static class SimpleFragmentContext implements FormattingContext
	{
		private String tagName;

		public SimpleFragmentContext(final String tagName)
		{
			this.tagName = tagName;
		}

		@Override
		public ParagraphFragment createFragment(final IStyleElement parent)
		{
			return new ParagraphFragment(tagName, parent);
		}

		@Override
		public boolean matches(final IStyleElement fragment)
		{
			// A fragment with the same tag but a custom style does not count, so toggling a tag
			// never strips a styled fragment.
			return fragment instanceof ParagraphFragment
					&& fragment.getTagName().equals(tagName)
					&& fragment.getCustomStyle() == null;
		}
	}

	public FormatController(final ActionContext context,
			final IContentElement model)
	{
		this.context = context;
		this.model = model;
	}

	public FormatController(final ActionContext context,
			final IContentElement model, final Caret caret)
	{
		this.context = context;
		this.model = model;
		this.caret = caret;
	}

	/**
	 * Asks for a locale in a modal dialog and wraps the selection or caret spot in a span carrying
	 * it; on cancel the caret and anchor are returned as a selection.
	 */
	public Selection language()
	{
		final SelectLanguageDialog dialog = new SelectLanguageDialog(
				MySwingUtils.getFrameAncestor(context.getRichView()), null);
		dialog.setVisible(true);
		if (dialog.getReturnCode() == JOptionPane.OK_OPTION
				&& dialog.getSelectedLocale() != null)
		{
			return new FormatApplication(new FormattingContext()
				{
					@Override
					public ParagraphFragment createFragment(
							final IStyleElement parent)
					{
						final ParagraphFragment frag = new ParagraphFragment(
								"span", parent);
						frag.setLocale(dialog.getSelectedLocale());
						return frag;
					}

					@Override
					public boolean matches(final IStyleElement fragment)
					{
						// Never matching means isAttributeSet is false, so a language span is
						// always added and never toggled off.
						return false;
					}
				}).applyFragment();
		}
		else
		{
			return new Selection(getCaret(), getAnchor());
		}
	}

	/**
	 * Clones the caret's paragraph cut to the view's selection boundary, so the markup holds only
	 * the selected content.
	 */
	protected String getSelectionMarkup()
	{
		final ParagraphView para = (ParagraphView) context.getRichView()
				.getCaret().getWord().getParent();
		final CloneContext cloner = new CloneContext(para.getModel());
		cloner.setSelectionBoundary(context.getRichView()
				.getSelectionBoundary());
		final String selection = cloner.cloneObject(para.getModel())
				.getAsMarkup(false);
		return selection;
	}

	/**
	 * Wraps the selection in an index span that is registered as a target of the entry, then opens
	 * the index editor with that entry selected.
	 */
	public Selection index(final IndexEntry entry)
	{
		final Selection selection = new FormatApplication(new FormattingContext()
			{
				@Override
				public ParagraphFragment createFragment(
						final IStyleElement parent)
				{
					final ParagraphFragment frag = new ParagraphFragment(
							"span", parent);
					frag.setClazz("index");
					// An entry without components gets one built from the selected markup as its
					// single heading.
					if (entry.getComponents() == null)
					{
						entry.setComponents(new String[][]
							{
							{ getSelectionMarkup() } });
					}
					entry.addTarget(frag);
					frag.setIndexEntries(entry);
					return frag;
				}

				@Override
				public boolean matches(final IStyleElement fragment)
				{
					return ParagraphFragment.isFragment(fragment, "span")
							&& "index".equals(fragment.getClass());
				}
			}).applyFragment();
		final IndexEditorDlg dlg = IndexEditorDlg.createDialog(context
				.getRichView());
		dlg.updateIndexEntryMap();
		dlg.selectEntry(entry);
		return selection;
	}

	public Caret getCaret()
	{
		return caret != null ? caret : context.getRichView().getCaret();
	}

	public Caret getAnchor()
	{
		return context.getRichView().getAnchor();
	}

	/**
	 * Lets the user pick a link target, which is either a content element or a key looked up in
	 * the document's element proxy index, and inserts a non-editable link at the caret; it returns
	 * null when nothing is picked or the key is unknown.
	 */
	public Selection hyperLink()
	{
		final Object elementOrId = LinkTargetsDialog
				.show("Select Cross-reference Target", model, true);
		if (elementOrId == null)
		{
			return null;
		}

		// Splits the caret word at the caret and keeps the part after it, so the link is parsed in
		// front of that part.
		final WordBase word = getCaret().getWord().getWord()
				.breakWord(getCaret().getPosition())[1];
		final Paragraph para = (Paragraph) word.getContentParent();

		IHyperlinkTarget element;
		if (elementOrId instanceof IContentElement)
		{
			element = (IContentElement) elementOrId;
		}
		else
		{
			final ElementProxyIndex elementProxyIndex = para.getDocument()
					.getExternals().getElementProxyIndex();
			element = elementProxyIndex.get(elementOrId);
		}
		if (element == null)
		{
			return null;
		}
		final HyperLink link = HyperLink.createNew(word.getStyleParent(),
				element);
		link.setContentEditable(false);
		// Parses the link's auto text into the paragraph at the split point, and the caret goes to
		// the start of the word after the link.
		para.parseLine(link.getAutoText(), link, para.indexOf(word));
		return new Selection(((WordView) context.getRichView().locateView(word))
				.firstCaret());
	}

	/**
	 * Climbs from the caret word to the style ancestor whose own parent is a content element, that
	 * is, the outermost fragment under the paragraph, and cancels it.
	 */
	public Caret cancelFormatting()
	{
		final Caret caret = getCaret();
		final WordBase word = caret.getWord().getWord();
		IStyleElement styleElement;
		for (styleElement = word.getStyleParent(); !(styleElement
				.getStyleParent() instanceof IContentElement); styleElement = styleElement
				.getStyleParent())
			;
		StyleElement.cancel(styleElement);
		RichDocEditorToolbar.update();
		return caret;
	}

	public Selection applyFormatting(final String tagName)
	{
		final Selection selection = applyFormatting(new SimpleFragmentContext(
				tagName));
		RichDocEditorToolbar.update();
		return selection;
	}

	public Selection applyFormatting(final FontFamily family)
	{
        final Selection selection = applyFormatting(new FormattingContext()
        {
            @Override
            public ParagraphFragment createFragment(final IStyleElement parent)
            {
                final ParagraphFragment fragment = new ParagraphFragment("span", parent);
                fragment.setCustomStyleValue(new StyleValue("fontName", family));
                return fragment;
            }

            @Override
            public boolean matches(IStyleElement fragment)
            {
                return family == null;
            }
        });
        RichDocEditorToolbar.update();
        return selection;
	}

	public Selection applyFormatting(final FormattingContext context)
	{
		return new FormatApplication(context).applyFragment();
	}

	/**
	 * Strategy used by FormatApplication: createFragment builds the new fragment under a given
	 * parent, and matches tells whether an existing style element is one of its kind, which
	 * decides between adding and removing.
	 */
	public interface FormattingContext
	{
		ParagraphFragment createFragment(IStyleElement parent);

		boolean matches(IStyleElement fragment);
	}

	private enum FragmentStatus
	{
		INSIDE, OUTSIDE, OVERLAP, NONE
	}

	/**
	 * One formatting run; its fields are filled by collectInlines and then read by the set and
	 * reset methods, so a new instance is needed for each application.
	 */
	private class FormatApplication
	{
		private FormattingContext fragmentContext;
		private LinkedHashSet<IInlineViewElement> inlines;
		/**
		 * Maps each overlapping fragment to the clone made for the selected part, so each one is
		 * cloned at most once per run.
		 */
		private Hashtable<IStyleElement, IStyleElement> createdFragments = new Hashtable<IStyleElement, IStyleElement>();
		/**
		 * The nearest unselected inlines before and after the selected run inside a paragraph
		 * view; null when the selection reaches the paragraph edge.
		 */
		private IInlineViewElement beforeSelection;
		private IInlineViewElement afterSelection;
		private IInlineViewElement firstSelected;
		private IInlineViewElement lastSelected;
		/**
		 * Every style-parent change goes through this redirector, which is passed to
		 * fireStyleParentsChanged and finished once the edit is done.
		 */
		private StyleParentRedirector redirector = new StyleParentRedirector();

		public FormatApplication(final FormattingContext context)
		{
			fragmentContext = context;
		}

		public Selection applyFragment()
		{
			if (FormatController.this.context == null)
			{
				return null;
			}
			final Document doc = FormatController.this.context.getRichView()
					.getDocument();
			// The Runnable cannot assign a local variable, so the result is passed out through a
			// one-element array.
			final Selection[] selection = new Selection[1];
			doc.runAtomicAction("Formatting", new Runnable()
				{
					@Override
					public void run()
					{
						if (FormatController.this.context.getRichView()
								.hasSelection())
						{
							selection[0] = applySelectionFragment();
						}
						else
						{
							selection[0] = new Selection(
									applySingularFragment());
						}
						// Listeners are told about the style-parent changes only after all of them
						// have been made in the atomic action.
						doc.fireStyleParentsChanged(redirector);
						redirector.finish(doc, "Formatting");
                    }
				});
			return selection[0];
		}

		private Selection applySelectionFragment()
		{
			final Selection[] newSelection = new Selection[]
				{ new Selection(FormatController.this.getCaret(),
						FormatController.this.getAnchor()) };
			// collectInlines may split the boundary words and replaces the selection in the array
			// to follow the new word objects.
			inlines = collectInlines(newSelection);

			// The whole selection is toggled as a unit: it is removed only if every inline already
			// carries the attribute, otherwise it is applied to all.
			if (isAttributeSet())
			{
				resetSelectionFragment();
			}
			else
			{
				setSelectionFragment();
			}
			return newSelection[0];
		}

		/**
		 * One new fragment is created per paragraph, under that paragraph's outside fragment, and
		 * every selected inline's top ancestor below the outside fragment is moved into it.
		 */
		private void setSelectionFragment()
		{
			Paragraph currentPara = null;
			IStyleElement outsideFragment = null;
			IStyleElement newFragment = null;
			l1: for (final IInlineViewElement element : inlines)
			{
				final IInlineElement model = element.getModel();
				if (!(model.getContentParent() instanceof Paragraph))
				{
					continue;
				}
				// Inlines arrive in document order, so a change of content parent means a new
				// paragraph and a fresh fragment.
				if (model.getContentParent() != currentPara)
				{
					currentPara = (Paragraph) model.getContentParent();
					outsideFragment = findOutsideFragment(currentPara);
					newFragment = fragmentContext
							.createFragment(outsideFragment);
				}

				IStyleElement prevStyle = null;
				IStyleElement style;
				for (style = model; style.getStyleParent() != outsideFragment; style = style
						.getStyleParent())
				{
					// A later inline can already reach the new fragment through a clone shared
					// with an earlier one, so it is skipped.
					if (style.getStyleParent() == newFragment)
					{
						continue l1; // inline is already in the new fragment
					}
					style = redirectOverlappingFragment(outsideFragment, style,
							prevStyle);
					prevStyle = style;
				}
				// The top ancestor itself may still overlap unselected content and is split before
				// being moved.
				style = redirectOverlappingFragment(outsideFragment, style,
						prevStyle);
				redirector.redirect(style, newFragment);
			}
		}

		private IStyleElement redirectOverlappingFragment(
				final IStyleElement outsideFragment,
				final IStyleElement overlapping, final IStyleElement subordinate)
		{
			final IStyleElement split = maybeSplitOverlappingFragment(
					outsideFragment, overlapping, subordinate);
			if (split != null)
			{
				redirector.redirect(subordinate, split);
				return split;
			}
			return overlapping;
		}

		/**
		 * Returns null when the element is the outside fragment or covers no unselected neighbour.
		 * Otherwise it clones the element, first splitting its own parent recursively, so the
		 * clone hangs under the split parent.
		 */
		private IStyleElement maybeSplitOverlappingFragment(
				final IStyleElement outsideFragment,
				final IStyleElement overlapping, final IStyleElement subordinate)
		{
			if (overlapping == outsideFragment || !isOverlapping(overlapping))
			{
				return null;
			}
			IStyleElement clone = createdFragments.get(overlapping);
			if (clone == null)
			{
				final CloneContext context = new CloneContext();
				final IStyleElement oldParent = overlapping.getStyleParent();
				IStyleElement parent = maybeSplitOverlappingFragment(
						outsideFragment, oldParent, overlapping);
				if (parent == null)
				{
					parent = oldParent;
				}
				// Registering both the old parent and the chosen parent makes the clone attach to
				// the split parent instead of the original.
				context.register(oldParent, parent);
				context.register(parent, parent);

				clone = context.cloneObject(overlapping);
				createdFragments.put(overlapping, clone);
			}
			return clone;
		}

		private boolean isOverlapping(final IStyleElement element)
		{
			if (beforeSelection != null
					&& StyleElement.isStyleAncestorOf(element,
							beforeSelection.getModel()))
			{
				return true;
			}
			if (afterSelection != null
					&& StyleElement.isStyleAncestorOf(element,
							afterSelection.getModel()))
			{
				return true;
			}
			return false;
		}

		/**
		 * Finds the deepest style element shared by an unselected neighbour and the selected
		 * inlines of this paragraph; the new fragment goes under it so that enclosing styling is
		 * kept. The first or last inline of the paragraph stands in when the selection starts or
		 * ends in another paragraph.
		 */
		private IStyleElement findOutsideFragment(final Paragraph para)
		{
			if (beforeSelection == null && afterSelection == null)
			{
				return para;
			}
			final IInlineElement last = lastSelected.getModel()
					.getContentParent() == para ? lastSelected.getModel()
					: para.getChild(para.getChildCount() - 1);
			final IInlineElement first = firstSelected.getModel()
					.getContentParent() == para ? firstSelected.getModel()
					: para.getChild(0);

			final IStyleElement can1 = beforeSelection != null ? StyleElement
					.commonParent(beforeSelection.getModel(), last, para) : null;
			final IStyleElement can2 = afterSelection != null ? StyleElement
					.commonParent(afterSelection.getModel(), first, para)
					: null;
			if (can1 == null && can2 == null)
			{
				return para;
			}
			if (can1 == null)
			{
				return can2;
			}
			if (can2 == null || can2 == can1)
			{
				return can1;
			}
			// Both candidates are ancestors of the selected inlines, so one contains the other and
			// the inner one is returned.
			if (StyleElement.isStyleAncestorOf(can1, can2))
			{
				return can2;
			}
			if (StyleElement.isStyleAncestorOf(can2, can1))
			{
				return can1;
			}
			assert (false);
			return para;
		}

		private void setSelectionAttribute(final IStyleElement style)
		{
			final FragmentStatus status = getFragmentStatus(style);
			if (status == FragmentStatus.OUTSIDE)
			{
				IStyleElement newFragment = createdFragments.get(style);
				if (newFragment == null)
				{
					newFragment = fragmentContext.createFragment(style);
				}
			}
		}

		private FragmentStatus getFragmentStatus(final IStyleElement style)
		{
			StyleElement.getContent(style);
			return null;
		}

		/**
		 * Cuts a boundary word so only its selected characters remain in the returned view,
		 * updating the selection to the new words. For ENDS it returns null when nothing precedes
		 * the caret, so the word drops out.
		 */
		private IInlineViewElement splitWord(final IInlineViewElement element,
				final Selection[] selection)
		{
			IInlineElement model = element.getModel();
			IInlineViewElement newWord = element;
			if (element.getSelectionMode() == SelectionMode.STARTS)
			{
				final Caret c = element == selection[0].getCaret().getWord() ? selection[0]
						.getCaret()
						: selection[0].getAnchor();
				model = ((Word) model).breakWord(c.getPosition())[1];
				newWord = (IInlineViewElement) FormatController.this.context
						.getRichView().locateView(model);
				selection[0] = fixSelection(selection[0], c, new Caret(
						(WordViewBase) newWord, 0));
			}
			else if (element.getSelectionMode() == SelectionMode.ENDS)
			{
				final Caret c = element == selection[0].getCaret().getWord() ? selection[0]
						.getCaret()
						: selection[0].getAnchor();
				if (((Word) model).breakWord(c.getPosition())[0] == null)
				{
					newWord = null;
				}
				selection[0] = fixSelection(selection[0], c, new Caret(
						(WordView) element, c.getPosition()));
			}
			else if (element.getSelectionMode() == SelectionMode.CONTAINS)
			{
				// Caret and anchor both lie in this word; for "abcdef" with anchor 1 and caret 4,
				// breaking at 1 keeps "bcdef", breaking that at 3 cuts off "ef", and the selection
				// becomes 0 to 3 on "bcd".
				final int caretPos = selection[0].getCaret().getPosition();
				final int anchorPos = selection[0].getAnchor().getPosition();
				final int lower = Math.min(caretPos, anchorPos);
				final int upper = Math.max(caretPos, anchorPos);
				model = ((Word) model).breakWord(lower)[1];
				((Word) model).breakWord(upper - lower);
				newWord = (IInlineViewElement) FormatController.this.context
						.getRichView().locateView(model);
				selection[0] = new Selection(new Caret((WordView) newWord, 0),
						new Caret((WordView) newWord, upper - lower));
			}
			return newWord;
		}

		private Selection fixSelection(final Selection selection,
				final Caret oldCaret, final Caret newCaret)
		{
			if (oldCaret == selection.getCaret())
			{
				return new Selection(newCaret, selection.getAnchor());
			}
			else if (oldCaret == selection.getAnchor())
			{
				return new Selection(selection.getCaret(), newCaret);
			}
			else
			{
				return selection;
			}
		}

		/**
		 * Precondition: every inline has a matching ancestor, as isAttributeSet checked. The child
		 * of that ancestor on the path is moved to the ancestor's parent, lifting the inline out
		 * of the fragment.
		 */
		private void resetSelectionFragment()
		{
			for (final IInlineViewElement e : inlines)
			{
				IStyleElement p = e.getModel();
				IStyleElement s;
				for (s = p.getStyleParent(); !fragmentContext.matches(s); s = s
						.getStyleParent())
				{
					p = s;
				}
				redirector.redirect(p, s.getStyleParent());
			}
		}

		/**
		 * True only if every inline has a matching fragment above it below the paragraph; an empty
		 * set gives true.
		 */
		private boolean isAttributeSet()
		{
			for (final IInlineViewElement inline : inlines)
			{
				if (!isAttributeSet(inline.getModel()))
				{
					return false;
				}
			}
			return true;
		}

		/**
		 * Walks up the style parents and stops without a match at a paragraph or at the top.
		 */
		private boolean isAttributeSet(final IStyleElement element)
		{
			if (element == null || element instanceof Paragraph)
			{
				return false;
			}
			if (fragmentContext.matches(element))
			{
				return true;
			}
			else
			{
				return isAttributeSet(element.getStyleParent());
			}
		}

		/**
		 * With no selection, formatting applies to an empty word at the caret. If the caret is at
		 * the start or end of a non-empty word, a new empty word with the same style parent is
		 * inserted before or after it, and the caret moves there.
		 */
		private Caret applySingularFragment()
		{
			Caret caret = FormatController.this.getCaret();
			WordViewBase word = caret.getWord();
			if (caret.getWord().getModel().getText().length() > 0
					&& (caret.getPosition() == 0 || caret.isEndOfWord()))
			{
				final Paragraph para = (Paragraph) caret.getWord().getModel()
						.getContentParent();
				int index = para.indexOf(caret.getWord().getModel());
				if (caret.isEndOfWord())
				{
					// At the end of the word the new empty word goes after it, not before.
					++index;
				}
				final Word newWord = new Word(caret.getWord().getModel()
						.getStyleParent(), "");
				para.addChild(index, newWord, true);
				word = (WordViewBase) FormatController.this.context
						.getRichView().locateView(newWord);
				caret = word.firstCaret();
			}

			final boolean isSet = isAttributeSet(word.getModel());
			if (isSet)
			{
				resetSingularFragment(word);
			}
			else
			{
				setSingularFragment(word);
			}
			return caret;
		}

		private void setSingularFragment(final WordViewBase word)
		{
			redirector.redirect(word.getModel(), fragmentContext
					.createFragment(word.getModel().getStyleParent()));
		}

		/**
		 * Finds the matching fragment above the word, then gives the word a cloned style chain in
		 * which that fragment is replaced by its own parent, so the fragment no longer applies to
		 * this word.
		 */
		private void resetSingularFragment(final WordViewBase word)
		{
			IStyleElement styleToRemove;
			for (styleToRemove = word.getStyleParent().getModel(); !fragmentContext
					.matches(styleToRemove); styleToRemove = styleToRemove
					.getStyleParent())
				;
			StyleElement.maybeMoveDown(styleToRemove, redirector);
			final CloneContext ccontext = new CloneContext();
			ccontext.register(styleToRemove, styleToRemove.getStyleParent());
			redirector.redirect(word.getModel(), ccontext.cloneObject(word
					.getModel().getStyleParent()));
		}

		/**
		 * Gathers the selected inline views in document order, splits the first and last at the
		 * selection ends, and returns them without duplicates.
		 */
		private LinkedHashSet<IInlineViewElement> collectInlines(
				final Selection[] newSelection)
		{
			final ArrayList<IInlineViewElement> list = new ArrayList<IInlineViewElement>();
			IViewElement root = FormatController.this.context.getRichView()
					.getSelectionRoot();
			// When the selection lies within one inline, its parent is used and marked CONTAINS so
			// that the single word is split at both ends.
			if (root instanceof IInlineViewElement)
			{
				root = root.getParent();
				root.setSelectionMode(FormatController.this.getCaret(),
						FormatController.this.context.getRichView().getAnchor(),
						SelectionMode.CONTAINS);
			}
			collectInlines(list, root);
			if (!list.isEmpty())
			{
				list.set(0, splitWord(list.get(0), newSelection));
				if (list.size() > 1)
				{
					final IInlineViewElement selected = splitWord(
							list.get(list.size() - 1), newSelection);
					// A last word with nothing selected before the caret is dropped.
					if (selected == null)
					{
						list.remove(list.size() - 1);
					}
					else
					{
						list.set(list.size() - 1, selected);
					}
				}
			}
			return new LinkedHashSet<IInlineViewElement>(list);
		}

		/**
		 * Depth-first walk that records selected inlines and first and last selected, skipping
		 * vertical padding and empty compound elements. Neighbours are recorded only for children
		 * of paragraph views, and later paragraphs overwrite earlier ones.
		 */
		private void collectInlines(final ArrayList<IInlineViewElement> list,
				final IViewElement element)
		{
			if (element instanceof IInlineViewElement
					&& !(element instanceof VerticalPaddingView))
			{
				lastSelected = (IInlineViewElement) element;
				if (firstSelected == null)
				{
					firstSelected = lastSelected;
				}
				list.add((IInlineViewElement) element);
			}
			else if ((element instanceof ICompoundViewElement)
					&& element.getSelectionMode() != SelectionMode.EMPTY)
			{
				boolean selectionEncountered = false;
				IInlineViewElement beforeSelection = null;
				IInlineViewElement afterSelection = null;
				for (final IViewElement child : (ICompoundViewElement<IViewElement>) element)
				{
					// Unselected paragraph children before the first selected one keep updating
					// beforeSelection, so the closest one wins; only the first one after is kept.
					if (child.getSelectionMode() == SelectionMode.EMPTY
							&& element instanceof ParagraphView)
					{
						if (!selectionEncountered)
						{
							beforeSelection = (IInlineViewElement) child;
						}
						else if (afterSelection == null)
						{
							afterSelection = (IInlineViewElement) child;
						}
					}
					else
					{
						selectionEncountered = true;
						collectInlines(list, child);
					}
				}
				if (beforeSelection != null)
				{
					this.beforeSelection = beforeSelection;
				}
				if (afterSelection != null)
				{
					this.afterSelection = afterSelection;
				}
			}
		}
	}

	public Selection insertMath()
	{
		final InlineMath math = InlineMath.createNew();
		return insertInlineElement(math);
	}

	/**
	 * Breaks the caret word and inserts the element in front of the part after the caret, inside
	 * one atomic action, then puts the caret on the first word inside the inserted element's view.
	 */
	public Selection insertInlineElement(final IInlineElement element)
	{
		final Paragraph para = (Paragraph) getCaret().getWord().getModel()
				.getContentParent();
		final Document doc = para.getDocument();
		doc.runAtomicAction("Insert Element", new Runnable()
			{
				@Override
				public void run()
				{
					final WordBase broken = getCaret().breakWord();
					final int index = para.indexOf(broken);
					para.addChild(index, element);
					// Lets the paragraph restore its consistency around the insertion point after
					// the structural change.
					para.updateConsistency(index);
				}
			});
		final WordViewBase caretWord = ViewElement.findFirstWord(context
				.getRichView().locateView(element));
		return new Selection(new Caret(caretWord, 0));
	}
}
