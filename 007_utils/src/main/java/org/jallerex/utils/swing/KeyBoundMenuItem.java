/*
 * Menu item that keeps the accelerator of its action. Whenever that keystroke's binding is
 * processed, it copies the action's enabled state onto itself before normal handling, so the
 * shortcut is judged against the action's current state.
 */
package org.jallerex.utils.swing;

import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

public class KeyBoundMenuItem extends JMenuItem
{
   private KeyStroke stroke;

   public KeyBoundMenuItem(Action action)
   {
      super(action);
      stroke = (KeyStroke) action.getValue(Action.ACCELERATOR_KEY);
   }

   @Override
   protected boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed)
   {
      if (ks.equals(stroke))
      {
         setEnabled(getAction().isEnabled());
      }
      return super.processKeyBinding(ks, e, condition, pressed);
   }
}
