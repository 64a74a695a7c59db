/*
 * A button driven by an ArrowAction, with its border removed.
 */
package org.jallerex.utils.swing;

import javax.swing.JButton;

public class PlainButton extends JButton {
    public PlainButton(ArrowAction action) {
        super(action);
        setBorder(null);
    }
}
