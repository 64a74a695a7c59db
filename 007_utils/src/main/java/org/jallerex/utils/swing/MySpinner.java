/*
 * A spinner on the given model that takes the look and feel's text field font each time its UI is
 * installed.
 */
package org.jallerex.utils.swing;

import javax.swing.JSpinner;
import javax.swing.SpinnerModel;
import javax.swing.UIManager;

public class MySpinner extends JSpinner {
    public MySpinner(SpinnerModel model) {
        super.setModel(model);
    }
    
    public void updateUI() {
        super.updateUI();
        setFont(UIManager.getFont("TextField.font"));
    }
}
