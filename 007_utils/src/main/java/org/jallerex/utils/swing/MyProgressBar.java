/*
 * A progress bar that paints its string, the percentage by default, over the bar.
 */
package org.jallerex.utils.swing;

import java.awt.Dimension;

import javax.swing.JProgressBar;

public class MyProgressBar extends JProgressBar {
    public MyProgressBar() {
        setStringPainted(true);
    }
    
    public Dimension getPreferredSize() {
        return super.getPreferredSize();
    }
}
