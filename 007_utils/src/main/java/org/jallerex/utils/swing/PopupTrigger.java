/*
 * Funnels every mouse event into one popup check. When an event is the platform's popup trigger,
 * it is consumed and passed to popupTriggered.
 */
package org.jallerex.utils.swing;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

public abstract class PopupTrigger implements MouseListener {
    public void mousePressed(MouseEvent e) {
        checkTrigger(e);
    }

    public void mouseReleased(MouseEvent e) {
        checkTrigger(e);
    }

    public void mouseClicked(MouseEvent e) {
        checkTrigger(e);
    }

    public void mouseEntered(MouseEvent e) {
        checkTrigger(e);
    }

    public void mouseExited(MouseEvent e) {
        checkTrigger(e);
    }

    /**
     * Popup triggers come on press or release depending on the platform, which is why every
     * handler calls this check. The event is consumed before the subclass sees it.
     */
    private void checkTrigger(MouseEvent e) {
        if(e.isPopupTrigger()) {
            e.consume();
            popupTriggered(e);
        }
    }

    protected abstract void popupTriggered(MouseEvent e);
}
