/*
 * Lays out the given components in one horizontal row centered along the X axis, with stretchable
 * glue taking up the spare width on both sides.
 */
package org.jallerex.utils.swing;

import java.awt.Component;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

/**
 * Panel that centers given components along X axis.
 */
public class CenterPanel extends JPanel
{
  public CenterPanel(Component component)
  {
    this(new Component[] { component });
  }

  public CenterPanel(Component[] components)
  {
    this.setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
    // Equal glue before and after the components splits any extra width evenly, so the row stays
    // centered; an empty array leaves only the two glues.
    this.add(Box.createHorizontalGlue());
    for (int i = 0; i < components.length; i++)
      this.add(components[i]);
    this.add(Box.createHorizontalGlue());
  }
}
