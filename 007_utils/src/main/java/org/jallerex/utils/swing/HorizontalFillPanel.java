/*
 * Wraps one component in a GridBagLayout cell with horizontal fill, so it takes the cell's full
 * width; setBrdr sets the border and returns the panel for chaining.
 */
package org.jallerex.utils.swing;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;
import javax.swing.border.Border;

public class HorizontalFillPanel extends JPanel
{

   public HorizontalFillPanel(Component component)
   {
      super(new GridBagLayout());      
      GridBagConstraints c = new GridBagConstraints();
      c.fill = GridBagConstraints.HORIZONTAL;
      add(component, c);
   }
   
   public HorizontalFillPanel setBrdr(Border border)
   {
      super.setBorder(border);
      return this;
   }
}
