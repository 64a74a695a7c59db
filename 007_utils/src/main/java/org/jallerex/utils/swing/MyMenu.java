/*
 * Keeps the entries of a menu in step with their Actions: each time the popup opens,
 * `refreshItems` walks the menu and updates every item before the popup is shown.
 * `processMenuHierarchy` does the walk. It recurses through menu bars and menus and runs a
 * callback on each menu and menu item. `refreshItems` supplies a callback that copies the enabled
 * state and the name from each item's Action, and the selection state for `MyRadioMenuItem`.
 */
package org.jallerex.utils.swing;

import java.awt.Component;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

import org.jallerex.utils.lang.RunnableArg;

public class MyMenu extends JMenu {
    public MyMenu(String text) {
        super(text);
    }

    @Override
    public void setPopupMenuVisible(boolean b) {
        // Items are refreshed only when the popup opens, and before super shows it, so the first
        // paint already shows current values.
        if (b) {
            refreshItems(this);
        }
        super.setPopupMenuVisible(b);
    }

    /**
     * MenuBarやMenu内部のメニューやメニューアイテムに対して再帰的に処理を適用。
     * @param comp
     * @param action
     */
    public static void processMenuHierarchy(JComponent comp, final RunnableArg<JMenuItem> action) {
        // The bar itself never reaches the action, but a nested menu does, before its children. A
        // child that is neither a menu bar nor a menu item, such as a separator, is skipped.
        if (comp instanceof JMenuBar) {
            JMenuBar menu = (JMenuBar) comp;
            for (int i = 0; i < menu.getComponentCount(); i++) {
                Component child = menu.getComponent(i);
                processMenuHierarchy((JComponent) child, action);
            }
        } else if (comp instanceof JMenu) {
            JMenu menu = (JMenu) comp;
            action.run(menu);
            for (int i = 0; i < menu.getMenuComponentCount(); i++) {
                Component child = menu.getMenuComponent(i);
                processMenuHierarchy((JComponent) child, action);
            }
        } else if (comp instanceof JMenuItem) {
            action.run((JMenuItem) comp);
        }
    }

    /**
     * MenuBarやMenu内部のメニューやメニューアイテムに対して再帰的に更新処理を行う。
     *
     * @param comp
     */
    public static void refreshItems(JComponent comp) {
        processMenuHierarchy(comp, new RunnableArg<JMenuItem>() {
            public void run(JMenuItem arg) {
                Action action = arg.getAction();
                if (action != null) {
                    arg.setEnabled(action.isEnabled());

                    // `MyRadioMenuItem.isSelected` reads from its `MyAbstractAction`, so this
                    // copies that state into the button model.
                    if (arg instanceof MyRadioMenuItem) {
                        arg.setSelected(((MyRadioMenuItem) arg).isSelected());
                    }

                    // The text comes from the Action's NAME, so renaming the Action shows up at
                    // the next opening.
                    arg.setText((String) action.getValue(Action.NAME));
                }
            }
        });
    }
}
