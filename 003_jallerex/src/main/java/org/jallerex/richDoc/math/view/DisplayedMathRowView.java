/*
 * Shows one row of a displayed equation. Alignment code uses its marker search, its bounds-checked
 * tab and glue probes, and move to shift the tail of the row. Its context menu offers a toggle for
 * the row's equation number.
 */
package org.jallerex.richDoc.math.view;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JSeparator;

import org.jallerex.richDoc.math.model.DisplayedMathRow;
import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.ActionContext;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IMeasureContext;
import org.jallerex.richDoc.view.IViewElement;
import org.jallerex.utils.swing.MenuTitle;

public class DisplayedMathRowView extends RowView
{
    public DisplayedMathRowView(IContentElement model, ICompoundViewElement parent, IStyles localStyles)
    {
        super(model, parent, localStyles);
    }

    /**
     * This returns the index of the first align marker at or after startIndex, or -1 if there is
     * none.
     */
    public int findMarker(int startIndex)
    {
        for(int i = startIndex; i < children.size(); ++i)
        {
            if(getChild(i) instanceof IAlignMarkerView) { return i; }
        }
        return -1;
    }
    /**
     * The bounds check lets callers probe neighbouring indices, such as marker minus one, without
     * an exception.
     */
    public boolean hasTab(int i) { return 0 <= i && i < children.size() && getChild(i) instanceof TabView; }
    public boolean hasGlue(int i) { return 0 <= i && i < children.size() && getChild(i) instanceof GlueView; }
    public void move(int startIndex, double offset)
    {
        // The row widens by offset, and every child from startIndex onward shifts right. For
        // example, width 100 with offset 5 becomes 105. Earlier children stay where they are.
        size = size.plus(offset, 0);
        for(int i = startIndex; i < children.size(); ++i)
        {
            IViewElement child = getChild(i);
            // Only glue exactly at startIndex is stretched. The children after it still move, so
            // the gap fills the shifted space.
            if(i==startIndex && child instanceof GlueView)
            {
                // Expands the leading glue box instead of moving it.
                child.setSize(child.getSize().plus(offset, 0));
            }
            else
            {
                child.setLocation(child.getLocation().plus(offset, 0));
            }
        }
    }

    @Override
	public DisplayedMathRow getModel() { return (DisplayedMathRow)super.getModel(); }
    /**
     * A displayed row is never split across pages.
     */
    @Override
	public boolean canSpanPages(IMeasureContext context) { return false; }
    public String getNumberString()
    {
        return getModel().getHyperlinkText(true, null, null);
    }

    @Override
	public JComponent[] getContextMenu(ActionContext context, MouseEvent event)
    {
        ArrayList<JComponent> menu = new ArrayList<JComponent>();
        // Without per-row numbering the menu comes back empty.
        if(getModel().getContentParent().hasNumberPerRow())
        {
            menu.add(new JSeparator());
            menu.add(new MenuTitle(("Equation Row " + getModel().getHyperlinkText(true, null, null))));
            JCheckBoxMenuItem itemHasNumber = new JCheckBoxMenuItem(new AbstractAction("Has Numebr")
                {
                    @Override
                    public void actionPerformed(ActionEvent e)
                    {
                        // This flips the row's number flag.
                        getModel().setHasNumber(!getModel().hasNumber(), true);
                    }
                });
            // The check state is read once, when the menu is built.
            itemHasNumber.setSelected(getModel().hasNumber());
            menu.add(itemHasNumber);
        }
        return menu.toArray(new JComponent[menu.size()]);
    }
}
