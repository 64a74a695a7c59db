/*
 * A single-line text field whose preferred and maximum heights are fixed to its minimum height.
 * Layouts can stretch it sideways but never taller.
 */
package org.jallerex.utils.swing;

import java.awt.Dimension;

import javax.swing.JTextField;

public class MyTextField extends JTextField {
    public MyTextField() {
    }

    public MyTextField(String text) {
        super(text);
    }

    @Override public Dimension getPreferredSize() {
        return new Dimension(super.getPreferredSize().width, getMinimumSize().height);
    }

    @Override public Dimension getMaximumSize() {
        return new Dimension(Integer.MAX_VALUE, getMinimumSize().height);
    }

    /**
     * Returns this so the call can be chained.
     */
    public MyTextField setPrefSize(Dimension preferredSize) {
        super.setPreferredSize(preferredSize);
        return this;
    }
}
