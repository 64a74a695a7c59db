/*
 * Shows words of a document and gets a shared style only when the Word carries a tag name. When it
 * gains the caret, it opens the LocalizationFrame for the selected index entry or the paragraph if
 * they hold master markers, and otherwise clears the frame unless the view lives inside one. When
 * it loses the caret, it clears the frame if the paragraph has a currentMaster.
 */
package org.jallerex.richDoc.view;

import org.jallerex.richDoc.gui.IndexEditorDlg;
import org.jallerex.richDoc.gui.LocalizationFrame;
import org.jallerex.richDoc.model.IndexEntry;
import org.jallerex.richDoc.model.Paragraph;
import org.jallerex.richDoc.model.Word;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.utils.lang.XmlMarkup;
import org.jallerex.utils.swing.MySwingUtils;

public class WordView extends WordViewBase implements IInlineViewElement
{

	public WordView(Word contentElement,
			ICompoundViewElement parent,
			IStyles styles)
	{
		// Passing null styles skips locating a shared style for untagged words.
		super(contentElement, parent,
				(contentElement.getTagName() != null)? styles : null);
	}

	
	@Override
	public Word getModel() {
		return (Word)super.getModel();
	}
	
	@Override
	public void gainingCaret(Caret oldCaret, DrawContext context)
	{
		super.gainingCaret(oldCaret, context);
		// The index-entry editor takes precedence: its selected entry's masters decide, and the
		// paragraph's own markers are checked only in other views.
		Paragraph para = (Paragraph)getModel().getContentParent();
		if (para != null)
			if (context.getRichView() instanceof IndexEditorDlg.IndexEntryRichView)
			{
				IndexEntry entry = ((IndexEditorDlg.IndexEntryRichView) context.getRichView()).getSelectedEntry();
				if (entry.getCurrentMaster() != null || entry.getLastMaster() != null) 
				{
					LocalizationFrame.set(entry, context.getRichView());
					return ;
				}
			} else if (para.getCustomStyleValue("currentMaster", (XmlMarkup)null) != null
					|| para.getCustomStyleValue("lastMaster", (XmlMarkup)null) != null)
			{
				LocalizationFrame.set((ParagraphView)getParent(), context.getRichView());
				return ;
			}
		// A rich view inside the LocalizationFrame itself must not reset that frame.
		if (MySwingUtils.getAncestorOfClass(context.getRichView(), LocalizationFrame.class) != null)
			return ;
		LocalizationFrame.reset();
	}
	
	@Override
	public void losingCaret(Caret newCaret, DrawContext context)
	{
		super.losingCaret(newCaret, context);
		// Only currentMaster triggers the reset here; a paragraph with just lastMaster keeps the
		// frame.
		Paragraph para = (Paragraph)getModel().getContentParent();
		if (para != null 
				&& para.getCustomStyleValue("currentMaster", (XmlMarkup)null) != null)
			LocalizationFrame.reset();
	}



}
