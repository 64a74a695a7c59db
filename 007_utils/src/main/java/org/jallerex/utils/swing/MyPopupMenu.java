/*
 * A popup menu that shows mnemonic underlines while it paints under the Windows look and feel. It
 * also applies a selection path, stored by `setSelectedPath`, on its next paint and then discards
 * it.
 */
package org.jallerex.utils.swing;

import com.sun.java.swing.plaf.windows.WindowsLookAndFeel;

import java.awt.Graphics;

import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;

public class MyPopupMenu extends JPopupMenu {
    private MenuElement[] selectedPath;

    @Override
    public void paint(Graphics g) {
        WindowsLookAndFeel.setMnemonicHidden(false);
        super.paint(g);
        WindowsLookAndFeel.setMnemonicHidden(true);

        if (selectedPath != null) {
            MenuSelectionManager.defaultManager().setSelectedPath(selectedPath);
            // Clearing the path means it is applied once, not on every repaint.
            selectedPath = null;
        }
    }

    public void setSelectedPath(MenuElement... selectedPath) {
        this.selectedPath = selectedPath;
    }
}
