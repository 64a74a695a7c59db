package org.jallerex.utils.swing;

import javax.swing.Action;
import javax.swing.DefaultButtonModel;
import javax.swing.JMenuItem;

public class MyMenuItem extends JMenuItem {
    public MyMenuItem() {
        init();
    }

    public MyMenuItem(Action action) {
        super(action);
        init();
    }

    private void init() {
        // We need a button model that returns the enabled state
        // based on the isEnabled() method in this class
        // since we are overriding this method here
        setModel(new DefaultButtonModel() {
            public boolean isEnabled() {
                return MyMenuItem.this.isEnabled();
            }
        });
    }

    /**
     * With an action, its state wins over setEnabled; without one, the item's own flag is used.
     */
    @Override
    public boolean isEnabled() {
        Action a = this.getAction();
        return a != null? a.isEnabled(): super.isEnabled();
    }
}
