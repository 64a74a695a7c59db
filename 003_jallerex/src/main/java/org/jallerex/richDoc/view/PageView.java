/*
 * Lays out a page's child blocks as a vertical stack, measuring each against the page's inner
 * width, shifting it by its horizontal alignment and caching the result in size. Style lookups
 * fall back to an optional root style when the page's own styles lack a value. Keystrokes go first
 * to maybeRemoveSelectedObject, then to an inner controller that handles forward delete at a block
 * boundary by merging the block with the next one in the model. Anything it does not handle goes
 * to the compound element's default handling.
 */
package org.jallerex.richDoc.view;

import org.jallerex.richDoc.control.AbstractKeyboardController;
import org.jallerex.richDoc.control.KeyStroke;
import org.jallerex.richDoc.control.KeyStrokeType;
import org.jallerex.richDoc.model.HorizontalAlignment;
import org.jallerex.richDoc.model.ICompoundContentElement;
import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.model.List;
import org.jallerex.richDoc.model.ListItem;
import org.jallerex.richDoc.model.PageBase;
import org.jallerex.richDoc.model.Paragraph;
import org.jallerex.richDoc.model.Section;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.style.Style;
import org.jallerex.utils.geom.geom2d.Insets;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Size;

public class PageView<C extends IViewElement> extends CompoundViewElement<C> {

	/**
	 * Width of the last measure(width, ...) call, reused when measure is called without a width.
	 */
	protected double lastWidth;
	/**
	 * Fallback style, consulted only after the page's own style lookup yields nothing.
	 */
	Style rootStyle;
	
	public PageView(IContentElement contentElement, ICompoundViewElement parent, IStyles styles) {
		super(contentElement, parent, styles);
	}
	
	@Override
	public Size measure(IMeasureContext context) {
		return measure(lastWidth, context);
	}
	
	@Override
	public Size measure(double width, IMeasureContext context) {
		// A cached size is returned as is, even for a different width, until something clears
		// size.
		if (size != null) {
			return size;
		}
		
		Integer multicolumn = (Integer)getStyleValue("multiColumn", context);
		
		lastWidth = width;
		Insets insets = getMarginInsets(context); 
		double y = insets.getTop();
		double maxInnerWidth;
		// A page that is not full width is widened to at least its widest content.
		if (!isFullWidth(context)) {
			width = Math.max(width, maxWidth(context));
		}
		maxInnerWidth = width - insets.getWidth();
		// When printing full width in n columns, each child gets one column's width: with 600
		// inner, 3 columns, clearance 1.0 and font size 12, (600 - 1.0*12*2)/3 = 192.
		if (isFullWidth(context) && context.isPrinting() && multicolumn != null && multicolumn.intValue() > 1) {
			maxInnerWidth = (maxInnerWidth - getSafeFloatStyleValue("multiColumnClearance", context, 1.0f) * getFontSize(context) * (multicolumn.intValue() - 1)) / multicolumn.intValue();
		}
		// Full-width pages align children against the whole inner width; other pages align against
		// the widest child.
		double totalWidth = (isFullWidth(context) ? maxInnerWidth : 0.0);


		// The first pass measures every child so the widest is known before any is placed.
		for (IViewElement m : children) {
			Size itemSize = m.measure(maxInnerWidth, context);
			totalWidth = Math.max(totalWidth, itemSize.getWidth());
		}
		
		for (IViewElement m : children) {
			Size itemSize = m.getSize();
			HorizontalAlignment alignment = ViewElement.getStyleValue(m, "horizontalAlignment", context,	HorizontalAlignment.left);
			// getLeftPad scales the free space, so a child 100 narrower than totalWidth is shifted
			// right by 100 times that factor.
			m.setLocation(new Point(insets.getLeft() + alignment.getLeftPad() * (totalWidth - itemSize.getWidth()), y));
			y += itemSize.getHeight();
		}
		
		totalWidth += insets.getWidth();

		size = new Size(totalWidth, y + insets.getBottom());
		return size;
	}

	@Override
	public Style getSharedStyle() {
		return sharedStyle;
	}

	public void setRootStyle(Style style) {
		this.rootStyle = style;
	}

	public void setSharedStyle(Style sharedStyle) {
		this.sharedStyle = sharedStyle;
	}

	@Override
	public boolean hasStyleValue(String name) {
		return super.hasStyleValue(name) || rootStyle != null && rootStyle.hasValue(name);
	}

	@Override
	public Object getStyleValue(String name, IMeasureContext context) {
		Object value = super.getStyleValue(name, context);
		if (value != null) {
			return value;
		} else {
			return (rootStyle != null ? rootStyle.getValue(name) : null);
		}
	}

	@Override
	public boolean isStyleInheritable(String name) {
		// The page's own style decides when it defines the value; otherwise the root style does,
		// and with neither the value is not inherited.
		if (super.hasStyleValue(name)) {
			return super.isStyleInheritable(name);
		} else if (rootStyle != null) {
			return rootStyle.isInheritable(name);
		} else {
			return false; 
		}
	}
	
	@Override
	public Float getAccumulatedFloatStyleValue(String name, IMeasureContext context) {
		// If the page's own chain yields null, the root style is not consulted; otherwise a root
		// value multiplies it, e.g. 1.2 times a root 1.5 gives 1.8. The root value must be a
		// Float.
		Float value = super.getAccumulatedFloatStyleValue(name, context);
		if (value == null) {
			return value;
		} else if (rootStyle != null && rootStyle.hasValue(name)) {
			return new Float(((Float)rootStyle.getValue(name)).floatValue() * value);
		} else {
			return value;
		}
	}

	@Override
	public PageBase getModel() {
		return (PageBase)super.getModel();
	}

	private class KeyboardController extends AbstractKeyboardController {

		public KeyboardController(Caret caret, KeyStroke stroke, ActionContext context) {
			super(caret, stroke, context);
		}

		@Override
		public Selection process() {
			// Only forward delete is handled; returning null sends any other stroke to the default
			// handling.
			if (stroke.getType() == KeyStrokeType.DELETE_AFTER) {
				return deleteAfter();
			} else {
				return null;
			}
		}

		private Selection deleteAfter() {
			// Works on the direct child of this page that holds the caret, merging it with the
			// block after it.
			IViewElement child = containingImmediateChild(caret.getWord());
			int index = children.indexOf(child) + 1;
			if (index == children.size()) {
				// At the last child there is nothing to merge, so the default handling runs
				// directly; calling the outer override would loop back into this controller.
				return PageView.super.processKeyStroke(caret, stroke, context);
			} else {
				IViewElement nextBlock = children.get(index);
				if (child instanceof ParagraphView && nextBlock instanceof ParagraphView) {
					return joinTwoParagraphs((ParagraphView)child, (ParagraphView)nextBlock);
				} else if (child instanceof PageView && nextBlock instanceof PageView) {
					return joinTwoPages((PageView)child, (PageView)nextBlock);
				} else if (child instanceof ParagraphView && nextBlock instanceof PageView) {
					return joinParagraphAndPage((ParagraphView)child, (PageView)nextBlock);
				} else if (child instanceof PageView && nextBlock instanceof ParagraphView) {
					return null;
				} else {
					return null;
				}
			}
		}

		private Selection joinParagraphAndPage(ParagraphView child, PageView nextBlock) {
			// ListView and SectionView blocks arrive here as PageView instances; other page kinds
			// are left alone.
			if (nextBlock instanceof ListView) {
				return jointParagraphAndList(child, (ListView)nextBlock);
			} else if (nextBlock instanceof SectionView) {
				return joinParagraphAndSection(child, (SectionView)nextBlock);
			} else {
				return null;
			}
		}

		/**
		 * Requires the list to have at least one item with at least one child. The first item's
		 * leading paragraph is merged into this paragraph, its remaining blocks move out to follow
		 * the paragraph, and the list is removed once it has no items left.
		 */
		private Selection jointParagraphAndList(ParagraphView child, ListView nextBlock) {
			List list = nextBlock.getModel();
			ListItem item = list.getChild(0);
			Paragraph para = child.getModel();
			ICompoundContentElement parent = para.getContentParent();
			IContentElement firstItemChild = item.getChild(0);
			if (firstItemChild instanceof Paragraph) {
				((Paragraph)firstItemChild).moveChildrenTo(para);
				item.removeChild(0);
			}
			int index = parent.indexOf(para) + 1;
			item.moveChildrenTo(parent, index);
			list.removeChild(0);
			if (list.getChildCount() == 0) {
				list.remove();
			}
			
			return new Selection(caret);
		}

		private Selection joinParagraphAndSection(ParagraphView child, SectionView nextBlock) {
			// An empty paragraph is dropped and the caret moves to the section's first word
			// instead of merging.
			if (child.getModel().isEmpty()) {
				child.getModel().remove();
				return new Selection(nextBlock.findFirstWord().firstCaret());
			} else {
				// Otherwise the section dissolves: its first paragraph, no longer a title, joins
				// this paragraph, and its other children move into this page after the paragraph.
				cancelTitle(nextBlock);
				PageBase parent = PageView.this.getModel();
				int index = parent.indexOf(child.getModel()) + 1;
				Section section = nextBlock.getModel();
				if (section.getChildCount() > 0 && section.getChild(0) instanceof Paragraph) {
					Paragraph firstSecPara = (Paragraph)section.getChild(0);
					firstSecPara.setTitle(false);
					firstSecPara.moveChildrenTo(child.getModel());
					firstSecPara.remove();
				}
				section.moveChildrenTo(parent, index);
				section.remove();
				return new Selection(caret);
			}
		}

		private void cancelTitle(SectionView nextBlock) {
			if (nextBlock.getModel().getChildCount() > 0 && Paragraph.isSectionTitle(nextBlock.getModel().getChild(0))) {
				((Paragraph)nextBlock.getModel().getChild(0)).setTitle(false);
			}
		}

		private Selection joinTwoPages(PageView child, PageView nextBlock) {
			// An empty paragraph at the caret is removed and the caret jumps to the next page's
			// first word.
			if (caret.getWord().getParent() instanceof ParagraphView && ((Paragraph)caret.getWord().getParent().getModel()).isEmpty()) {
				((Paragraph)caret.getWord().getParent().getModel()).remove();
				return new Selection(nextBlock.findFirstWord().firstCaret());
			} else { 
				PageBase secondPage = nextBlock.getModel();
				PageBase lastPageOfFirst = child.getModel().getLastLeafPage();
				// When getLastLeafPage of the first page is a page other than itself, the next
				// page is appended as a child of the first page; otherwise its children move into
				// the first page and it is removed from this page.
				if (lastPageOfFirst != child.getModel()) {
					child.getModel().addChild(nextBlock.getModel());
					return new Selection(caret);
				} else {
					if (nextBlock instanceof SectionView) {
						cancelTitle((SectionView)nextBlock);
					}
					secondPage.moveChildrenTo(lastPageOfFirst);
					PageView.this.getModel().removeChild(secondPage);
					child.invalidateContent(context, false);
					return new Selection(caret);				
				}
			}
		}

		private Selection joinTwoParagraphs(ParagraphView child, ParagraphView nextBlock) {
			nextBlock.getModel().moveChildrenTo(child.getModel());
			PageView.this.getModel().removeChild(nextBlock.getModel());
			PageView.this.invalidateContent(context, false);

			return child.updateWordBoundary(new Selection(caret));
		}
	}

	@Override
	public Selection processKeyStroke(Caret caret, KeyStroke stroke, ActionContext context) {
		// A stroke that removes a selected object is consumed here and yields no new selection.
		if (maybeRemoveSelectedObject(stroke, context)) {
			return null;
		}

		Selection newSelection = new KeyboardController(caret, stroke, context).process();
		if (newSelection != null) {
			return newSelection;
		} else {
			return super.processKeyStroke(caret, stroke, context);
		}
	}
}
