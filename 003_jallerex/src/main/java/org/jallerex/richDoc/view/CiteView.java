/*
 * Presents a citation in the document view, adding a hover tooltip and a context menu drawn from
 * the citation's bibliography record. The tooltip parses the record's paragraph text for the
 * citation's locale as markup and wraps the resulting HTML for Swing.
 */
package org.jallerex.richDoc.view;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JMenuItem;

import org.jallerex.richDoc.bibliography.IBibRecord;
import org.jallerex.richDoc.model.Cite;
import org.jallerex.richDoc.model.IStyleElement;
import org.jallerex.richDoc.model.Paragraph;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.utils.swing.MenuTitle;

public class CiteView extends ParagraphFragmentView
{
    public CiteView(IStyleElement modelElement,
                    IViewStyleElement styleParent,
                    IStyles styles)
    {
        super(modelElement, styleParent, styles);
    }

    @Override
    public Cite getModel()
    {
        return (Cite)super.getModel();
    }

    @Override
    public String getTooltipText()
    {
        IBibRecord item = getModel().getRecord();
        // A citation with no attached record shows no tooltip.
        if (item == null)
            return null;
        // The record text is parsed into a Paragraph first so that its markup comes out as
        // formatted HTML rather than raw text.
        Paragraph para = Paragraph.fromMarkup(item.getParagraphText(getModel().getLocale()));

        return "<html>" + para.getAsHtmlMarkup(true) + "</html>";
    }

    @Override
    public JComponent[] getContextMenu(ActionContext context, MouseEvent event)
    {
        ArrayList<JComponent> list = new ArrayList<JComponent>();
        list.add(new MenuTitle("Citation"));

        final IBibRecord record = getModel().getRecord();
        // The add action is offered only when the citation has a record and an index of -1; when
        // the menu is built, that record is captured for the action to add to the document's
        // bibliography.
        if (getModel().getCiteIndex() == -1 && record != null)
        {

            list.add(new JMenuItem(new AbstractAction("Add this item to the citation list")
            {
                public void actionPerformed(ActionEvent e)
                {
                    getModel().getDocument().getBibliography().add(record);
                }
            }));
        }

        if (list.size() == 0)
            list.clear();

        return list.toArray(new JComponent[list.size()]);
    }
}
