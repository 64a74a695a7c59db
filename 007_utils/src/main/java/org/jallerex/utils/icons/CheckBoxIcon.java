/*
 * Paints an offscreen JCheckBox as a 16x16 icon, so a check box can be drawn wherever only an Icon
 * fits. Callers set its state with setSelected, setEnabled and setBlended before painting.
 * Blending covers the painted box with the host's background passed through
 * ColorManager.transparent at 0.5.
 */
package org.jallerex.utils.icons;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;

import org.jallerex.utils.colors.ColorManager;

public class CheckBoxIcon implements Icon {
    JCheckBox box = new JCheckBox("");
    
    public CheckBoxIcon() {
        box.setSize(16, 16);
        box.setOpaque(false);
        box.setBorder(null);
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        // Shifts the box two pixels right; the translate at the end undoes both offsets so the
        // caller's Graphics origin is left unchanged.
        x += 2;
        g.translate(x, y);
        // Drawn greyed if either this icon or the host component is disabled.
        box.setEnabled(enabled && c.isEnabled());
        box.paint(g);
        if (blended) {
            // The cast means blending needs a JComponent host.
            g.setColor(ColorManager.transparent(((JComponent) c).getBackground(), 0.5));
            g.fillRect(0, 0, getIconWidth(), getIconHeight());
        }
        g.translate(-x, -y);
    }
    
    private boolean enabled = true;
    private boolean blended;
    
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    
    public void setSelected(boolean selected) {
        box.setSelected(selected);
    }

    @Override
    public int getIconWidth() {
        return 16;
    }

    @Override
    public int getIconHeight() {
        return 16;
    }

    
    public void setBlended(boolean blended) {
        this.blended = blended;
    }
}
