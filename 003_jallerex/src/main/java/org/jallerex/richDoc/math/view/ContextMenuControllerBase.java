/*
 * Collects Swing components for a context menu. getContextMenu first runs the createMenu hook,
 * which subclasses fill, and then returns the list as an array.
 */
package org.jallerex.richDoc.math.view;

import java.util.ArrayList;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.jallerex.richDoc.view.ActionContext;
import org.jallerex.richDoc.view.ActionControllerBase;

public class ContextMenuControllerBase extends ActionControllerBase
{
    protected ArrayList<JComponent> menu;

    public ContextMenuControllerBase(ActionContext actionContext) { this(actionContext, null); }
    public ContextMenuControllerBase(ActionContext actionContext, ArrayList<JComponent> menu)
    {
        super(actionContext);
        // A list passed in is kept and filled in place, not copied. A null list gets a fresh one.
        this.menu = menu != null ? menu : new ArrayList<JComponent>();
    }
    public JComponent[] getContextMenu() { createMenu(); return menu.toArray(new JComponent[menu.size()]); }
    protected void createMenu() { }

    public void addSubmenu(String resourceRoot, Action[] actions)
    {
        JMenu submenu = new JMenu(s(resourceRoot));
        for(Action action : actions)
        {
            submenu.add(new JMenuItem(action));
        }
        menu.add(submenu);
    }
}
