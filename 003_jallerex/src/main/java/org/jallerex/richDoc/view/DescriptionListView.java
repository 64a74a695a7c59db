/*
 * Shows a description list as a page-level compound view and gives it a context menu for inserting
 * items and a trailing paragraph. Each action edits the DescriptionList model or its parent, then
 * finds the view for the new element through the RichView and puts the caret at the start of its
 * first word. The current position is taken from the direct child of this view that holds the
 * caret word.
 */
package org.jallerex.richDoc.view;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;

import org.jallerex.richDoc.RichView;
import org.jallerex.richDoc.math.view.ContextMenuControllerBase;
import org.jallerex.richDoc.model.DescriptionList;
import org.jallerex.richDoc.model.ICompoundContentElement;
import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.model.ListItem;
import org.jallerex.richDoc.model.Paragraph;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.utils.swing.MenuTitle;

public class DescriptionListView extends PageView<IViewElement>
{
    public DescriptionListView(DescriptionList contentElement, 
                               ICompoundViewElement parent,
                               IStyles styles)
    {
        super(contentElement, parent, styles);
    }

    public DescriptionList getModel()
    {
        return (DescriptionList)super.getModel();
    }

    @Override
    public JComponent[] getContextMenu(ActionContext context, MouseEvent event)
    {
        return new ContextMenuController(context).getContextMenu();
    }

    private class ContextMenuController extends ContextMenuControllerBase
    {
        public ContextMenuController(ActionContext context)
        {
            super(context);
        }

        protected void createMenu()
        {
            menu.add(new JSeparator());
            menu.add(new MenuTitle(s("descriptionList"), DescriptionListView.this.getModel().getIcon()));

            menu.add(new JMenuItem(new AbstractAction(s("addItemBeforeThisItem"))
            {
                public void actionPerformed(ActionEvent e)
                {
                    // An offset of 0 inserts at the current term's own index, which puts the new
                    // item before that term.
                    addItem(0);
                }
            }));

            menu.add(new JMenuItem(new AbstractAction(s("addItemAfterThisItem"))
            {
                public void actionPerformed(ActionEvent e)
                {
                    // An offset of 2 skips the current term and the ListItem that follows it, so
                    // the new item goes after that pair.
                    addItem(2);
                }
            }));

            menu.add(new JMenuItem(new AbstractAction(s("addParagraphAfterThisList"))
            {
                public void actionPerformed(ActionEvent e)
                {
                    Paragraph newPara = Paragraph.createEmptyParagraph();
                    DescriptionList list = DescriptionListView.this.getModel();
                    ICompoundContentElement parent = list.getContentParent();

                    // The paragraph is placed directly after the list in the list's content
                    // parent.
                    parent.addChild(parent.indexOf(list) + 1, newPara, true);
                    RichView richView = getRichView();
                    richView.setCaret(new Caret(findFirstWord(richView.locateView(newPara)), 0), true);
                }
            }));
        }

        private void addItem(int indexOffset)
        {
            Paragraph currentItem = getCurrentTerm();
            DescriptionList list = DescriptionListView.this.getModel();
            // The index is measured from the term paragraph, so it does not matter whether the
            // caret sits in the term or in its description.
            int index = list.indexOf(currentItem) + indexOffset;

            list.addNewItem(index);
            RichView richView = getRichView();
            // The view is looked up after addNewItem so that the caret can be placed in the newly
            // created child.
            IViewElement newItemView = richView.locateView(list.getChild(index));
            richView.setCaret(new Caret(findFirstWord(newItemView), 0), true);
        }

        private Paragraph getCurrentTerm()
        {
            IContentElement currentItem = DescriptionListView.this.containingImmediateChild(getCaret().getWord()).getModel();

            // When the caret is inside a ListItem, the step goes back to the child just before it.
            // That child is then cast as a Paragraph and treated as the term.
            if (currentItem instanceof ListItem)
                currentItem = DescriptionListView.this.getModel()
                        .getChild(DescriptionListView.this.getModel().indexOf(currentItem) - 1);

            return (Paragraph)currentItem;
        }
    }
}
