/*
 * A radio-button menu item built from an action with an initial selected state.
 */
package org.jallerex.utils.swing;

import javax.swing.Action;
import javax.swing.JRadioButtonMenuItem;

public class RadioButtonMenuItem extends JRadioButtonMenuItem {
    public RadioButtonMenuItem(Action action, boolean selected) {
        super(action);
        setSelected(selected);
    }
}
