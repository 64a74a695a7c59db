/*
 * Text pane rendering its text as a single HTML hyperlink in the component's own font; activating
 * the link runs the stored Runnable.
 */
package org.jallerex.utils.swing;

import java.io.IOException;
import java.io.StringReader;

import javax.swing.JTextPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLEditorKit;

public class Link extends JTextPane
{
   public Link(String text, Runnable action)
   {
      init();
      setText(text);
      setAction(action);
   }

   public Link(Runnable action)
   {
      init();
      setAction(action);
   }

   private void init()
   {
      setEditable(false);
      setFocusable(false);
      setOpaque(false);
      setEditorKit(new HTMLEditorKit());
      addHyperlinkListener(new HyperlinkListener()
      {
         @Override
         public void hyperlinkUpdate(HyperlinkEvent e)
         {
            if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED))
            {
               // Reads the field at activation time, so a later setAction takes effect without
               // registering the listener again.
               action.run();
            }
         }
      });
   }

   @Override
   public void setText(String text)
   {
      try
      {
         // read replaces the whole document with a body carrying the current font name and size
         // and an anchor with an empty href around the text.
         read(new StringReader("<body style=\"font-family: " + getFont().getName() + "; font-size: "
               + getFont().getSize() + "\"><a href=\"\">" + text + "</a></body>"), null);
      }
      catch (IOException e)
      {
         e.printStackTrace();
      }
   }

   private Runnable action;

   public void setAction(Runnable action)
   {
      this.action = action;
   }
}
