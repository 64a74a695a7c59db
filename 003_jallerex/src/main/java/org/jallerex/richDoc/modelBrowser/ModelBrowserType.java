/*
 * Enumerates the model browser's filtering modes; each one decides through isBrowserObject whether
 * a content element appears as a node. TOC keeps browser-eligible sections. PARAGRAPHS keeps
 * block-level elements, but not section titles or a paragraph that is its list item's only child.
 * TARGETS keeps sections plus a fixed set of referable block types, and LEAVES keeps anything that
 * flags itself as a browser object.
 */
package org.jallerex.richDoc.modelBrowser;

import org.jallerex.richDoc.drawing.model.BitmapBox;
import org.jallerex.richDoc.math.model.DisplayedMath;
import org.jallerex.richDoc.math.model.DisplayedMathRow;
import org.jallerex.richDoc.math.model.MathWord;
import org.jallerex.richDoc.model.DescriptionList;
import org.jallerex.richDoc.model.Floating;
import org.jallerex.richDoc.model.Group;
import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.model.IInlineElement;
import org.jallerex.richDoc.model.List;
import org.jallerex.richDoc.model.ListItem;
import org.jallerex.richDoc.model.Paragraph;
import org.jallerex.richDoc.model.Section;
import org.jallerex.richDoc.model.VerticalPadding;

public enum ModelBrowserType
{
	TOC
	{
		@Override
		public boolean isBrowserObject(IContentElement child)
		{
			return child.isModelBrowserObject() && (child instanceof Section);
		}
	},
	PARAGRAPHS
	{
		@Override
		public boolean isBrowserObject(IContentElement child)
		{
			return child.isModelBrowserObject() && !isInline(child) && !Paragraph.isSectionTitle(child) && !isSingleListItemChild(child);
		}
	},
	TARGETS 
	{
		@Override
		public boolean isBrowserObject(IContentElement child)
		{
			// In this mode only sections must pass isModelBrowserObject. Floatings, description
			// lists, lists, list items, displayed math, math rows and groups are accepted by type
			// alone.
			return (child.isModelBrowserObject() && child instanceof Section) || child instanceof Floating || 
				child instanceof DescriptionList || child instanceof List ||
				child instanceof ListItem || child instanceof DisplayedMath || child instanceof Group ||
				child instanceof DisplayedMathRow;
		}
	},
	LEAVES
	{
		@Override
		public boolean isBrowserObject(IContentElement child)
		{
			return child.isModelBrowserObject();
		}
	};

	public abstract boolean isBrowserObject(IContentElement child);

	private static boolean isInline(IContentElement child)
	{
		// Bitmap boxes, vertical padding and math words implement the inline interface, yet they
		// are not treated as inline here, so PARAGRAPHS can still list them.
		return (child instanceof IInlineElement) && !(child instanceof BitmapBox) && !(child instanceof VerticalPadding) && !(child instanceof MathWord);
	}

	protected boolean isSingleListItemChild(IContentElement child)
	{
		// Example: a list item holding one paragraph shows only the item, while with two
		// paragraphs both paragraphs are shown. The instanceof test guards the later
		// getContentParent call against null.
		return child instanceof Paragraph && child.getContentParent() instanceof ListItem && child.getContentParent().getChildCount() == 1;
	}

}
