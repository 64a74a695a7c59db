/*
 * Lays components out left to right with 5-pixel gaps and trailing glue that soaks up extra width,
 * so they stay at the left edge. getMaximumSize keeps the height at the preferred height.
 */
package org.jallerex.utils.swing;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.border.Border;

public class LeftPanel extends JPanel
{
   public LeftPanel(Component... components)
   {
      setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
      if (components.length == 1)
      {
         add(components[0]);
         super.add(createGlue());
         this.validate();
      }
      else
      {

         for (Component c : components)
         {
            if (getComponentCount() > 0)
               super.add(createPad());
            super.add(c);
         }
         super.add(createGlue());
         this.validate();
      }
   }

   private Component createPad()
   {
      return Box.createHorizontalStrut(5);
   }

   private Component createGlue()
   {
      return Box.createHorizontalGlue();
   }

   @Override
   public Dimension getMaximumSize()
   {
      return new Dimension(super.getMaximumSize().width, this.getPreferredSize().height);
   }

   @Override
   public Component add(Component c)
   {
      // New components go before the trailing glue, with a gap when another component is already
      // present; for [A, gap, B, glue], add(C) gives [A, gap, B, gap, C, glue].
      if (getComponentCount() > 1)
         super.add(createPad(), getComponentCount() - 1);
      super.add(c, getComponentCount() - 1);
      return c;
   }

   public LeftPanel setBrdr(Border border)
   {
      super.setBorder(border);
      return this;
   }
}
