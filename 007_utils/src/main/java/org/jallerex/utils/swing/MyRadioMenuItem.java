/*
 * A radio menu item whose selected state comes from its `MyAbstractAction` rather than from its
 * model. Any other Action, or none at all, reads as not selected.
 */
package org.jallerex.utils.swing;

import javax.swing.Action;
import javax.swing.JRadioButtonMenuItem;

/**
 * ActionとしてMyAbstractActionを持つ場合
 */
public class MyRadioMenuItem extends JRadioButtonMenuItem {
    public MyRadioMenuItem(Action action) {
        super(action);
    }

    public boolean isSelected() {
        Action action = getAction();
        if (action instanceof MyAbstractAction) {
            return ((MyAbstractAction) action).isSelected();
        }
        return false;
    }
}
