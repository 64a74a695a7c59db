/*
 * Placeholder for a menu that shows a label with an animated clock icon while menu items are
 * produced in the background. The constructor immediately starts a low-priority thread that calls
 * the producer. On the AWT thread the placeholder then swaps itself for the produced items at its
 * own position and repacks a popup parent. A Swing timer cycles the icon frames, running only
 * between addNotify and removeNotify.
 */
package org.jallerex.utils.swing;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

import org.jallerex.utils.concurrent.Concurrents;
import org.jallerex.utils.gui.clock.ClockLabel;
import org.jallerex.utils.lang.Exceptions;
import org.jallerex.utils.lang.LowPriorityThread;

public class LazyMenuItem extends JLabel
{

   /**
    * Current clock frame, advanced by the timer and read by the icon when painting.
    */
   int imageIndex = 0;

   public LazyMenuItem(String text, final Callable<JMenuItem[]> producer)
   {
      super(text);
      setIcon(new Icon()
      {

         @Override
         public void paintIcon(Component c, Graphics g, int x, int y)
         {
            ClockLabel.getSmallIcon(imageIndex).paintIcon(c, g, x, y);
         }

         @Override
         public int getIconWidth()
         {
            // Size comes from frame 0, so every frame is painted into the same box.
            return ClockLabel.getSmallIcon(0).getIconWidth();
         }

         @Override
         public int getIconHeight()
         {
            return ClockLabel.getSmallIcon(0).getIconHeight();
         }
      });
      setBorder(new EmptyBorder(0, 20, 0, 0));

      new LowPriorityThread("LazyMenuItem:" + text)
      {
         @Override
         public void run()
         {
            try
            {
               final JMenuItem[] items = producer.call();
               MySwingUtils.invokeInAwt(new Runnable()
               {
                  @Override
                  public void run()
                  {
                     JComponent parent = (JComponent) LazyMenuItem.this.getParent();
                     // If the placeholder was already taken out of its container, the produced
                     // items are discarded.
                     if (parent == null)
                        return;
                     synchronized (parent)
                     {
                        int index = Arrays.asList(parent.getComponents()).indexOf(LazyMenuItem.this);
                        if (index != -1)
                        {
                           parent.remove(index);
                           // index++ keeps the items in order: with the placeholder at 2, items
                           // land at 2, 3 and so on.
                           for (JMenuItem item : items)
                              parent.add(item, index++);
                        }
                        if (parent instanceof JPopupMenu)
                           ((JPopupMenu) parent).pack();
                     }
                  }
               });
            }
            catch (Exception e)
            {
               // A producer failure is rethrown on the background thread, and the placeholder
               // stays in the menu.
               throw Exceptions.wrap(e);
            }
         }
      }.start();
   }

   /**
    * Every 500 ms moves to the next frame, wrapping at the frame count, and repaints the 30-pixel
    * strip starting at x 20, just right of the empty left border, where the icon sits.
    */
   Timer timer = new Timer(500, new ActionListener()
   {
      @Override
      public void actionPerformed(ActionEvent e)
      {

         imageIndex = (imageIndex + 1) % ClockLabel.getSmallIconCount();
         repaint(20, 0, 30, getHeight());
      }
   });

   @Override
   public void removeNotify()
   {
      timer.stop();
      super.removeNotify();
   }

   @Override
   public void addNotify()
   {
      timer.start();
      super.addNotify();
   }

   /**
    * Demo: clicking the frame's content pane opens a popup whose Loading entry becomes One and Two
    * after two seconds.
    */
   public static void main(String[] args)
   {
      final MyFrame frame = new MyFrame();
      frame.makeMainWindow();
      frame.setSize(500, 500);
      frame.setVisible(true);
      ((JComponent) frame.getContentPane()).addMouseListener(new MouseAdapter()
      {
         @Override
         public void mouseClicked(MouseEvent e)
         {
            JPopupMenu menu = new JPopupMenu();
            menu.add(new LazyMenuItem("Loading", new Callable<JMenuItem[]>()
            {

               @Override
               public JMenuItem[] call() throws Exception
               {
                  Concurrents.sleep(2000);
                  return new JMenuItem[] { new JMenuItem("One"), new JMenuItem("Two") };
               }
            }));
            menu.show(frame.getContentPane(), 10, 100);
         }
      });
   }
}
