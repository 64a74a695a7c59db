/*
 * Text, font, tooltip and icon accessors that a renderer component provides.
 */
package org.jallerex.utils.swing;

import java.awt.Font;

import javax.swing.Icon;

public interface RendererComponent {
    void setText(String text);

    String getText();

    void setFont(Font font);

    Font getFont();

    void setToolTipText(String text);

    void setIcon(Icon icon);
}
