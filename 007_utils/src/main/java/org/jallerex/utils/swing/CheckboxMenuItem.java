/*
 * A check box menu item built from an action, with its initial checked state given explicitly.
 */
package org.jallerex.utils.swing;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;

public class CheckboxMenuItem extends JCheckBoxMenuItem
{

  public CheckboxMenuItem(Action action, boolean selected)
  {
    super(action);
    setState(selected);
  }

}
