/*
 * Read-only text pane that sets its preferred height to fit its wrapped text and uses the label
 * background colour. The constructor and every setBounds call lay the text out at the given width,
 * then take the view rectangle of the document end; its bottom (y plus height) becomes the
 * preferred height.
 */
package org.jallerex.utils.swing;

import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JTextPane;
import javax.swing.UIManager;
import javax.swing.text.BadLocationException;

public class LabelPane extends JTextPane
{

   public LabelPane(String message, int width)
   {
      setEditable(false);
      setText(message);
      // Lays the text out at the target width before measuring.
      setBounds(0, 0, width, Integer.MAX_VALUE);
      try
      {
         Rectangle r = modelToView(getDocument().getLength());
         if (r != null)
         {
            int desiredHeight = r.y + r.height;
            setPreferredSize(new Dimension(width, desiredHeight));
         }
      }
      catch (BadLocationException e)
      {
         e.printStackTrace();
      }
      setBackground(UIManager.getColor("Label.background"));
   }

   @Override
   public void setBounds(int x, int y, int width, int height)
   {
      super.setBounds(x, y, width, height);
      try
      {

         Rectangle r = super.modelToView(getDocument().getLength());
         if (r != null)
         {
            int desiredHeight = r.y + r.height;
            // Preferred size is only replaced when the given height differs from the measured one.
            if (height != desiredHeight)
            {
               setPreferredSize(new Dimension(width, desiredHeight));
            }
         }
      }
      catch (BadLocationException e)
      {
         e.printStackTrace();
      }
   }
}
