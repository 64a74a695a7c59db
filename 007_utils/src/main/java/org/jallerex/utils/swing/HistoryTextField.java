/*
 * Editable combo box that remembers up to 20 earlier entries in OptionsCache. Entries live under
 * the key followed by an index (key0, key1, ...) and the current text under the key itself. The
 * constructor loads them into a list that the combo model shares, and addToHistory, called from
 * commit or disposed, moves the current text to the front before disposed writes the list back.
 */
package org.jallerex.utils.swing;

import java.util.LinkedList;

import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.jallerex.utils.lang.OptionsCache;

public class HistoryTextField extends JComboBox implements DisposeListener
{

   private static final int HISTORY_SIZE = 20;

   private LinkedList<String> history = new LinkedList<String>();

   private String key;

   private ListComboModel<String> model;

   public HistoryTextField(String key)
   {
      this(key, null);
   }

   /**
    * Prefixes the key with the class name, giving e.g. a.b.Search.query for key query.
    */
   public HistoryTextField(Class clazz, String key, String text)
   {
      this(clazz.getName() + "." + key, text);
   }

   public HistoryTextField(String key, String text)
   {
      setEditable(true);
      this.key = key;
      loadHistory();
      setModel(model = new ListComboModel<String>(history));
      String lastText = OptionsCache.get(key);
      setText(lastText != null ? lastText
            : text);
   }

   public HistoryTextField setText(String text)
   {
      getField().setText(text);
      return this;
   }

   public String getText()
   {
      return getField().getText();
   }

   public HistoryTextField selectAll()
   {
      getField().selectAll();
      return this;
   }

   private JTextField getField()
   {
      return (JTextField) getEditor().getEditorComponent();
   }

   @Override
   public void disposed()
   {
      addToHistory();
      saveHistory();
   }

   private void loadHistory()
   {
      // Reading stops at the first missing index, so a gap ends the history.
      for (int i = 0; i < HISTORY_SIZE; i++)
      {
         String value = OptionsCache.get(key + i);
         if (value == null)
            break;
         history.add(value);
      }
   }

   private void saveHistory()
   {
      int i = 0;
      for (String token : history)
      {
         OptionsCache.put(key + i, token);
         ++i;
      }
   }

   private void addToHistory()
   {
      String text = getText();
      OptionsCache.put(key, text);
      // Empty text is saved as the current value but never enters the history; an existing copy is
      // removed first, so each entry appears once.
      if (text.length() > 0)
      {
         history.remove(text);
         history.addFirst(text);
         while (history.size() > HISTORY_SIZE)
            history.removeLast();
      }
      model.fireListChanged();
      setText(text);
   }

   public void commit()
   {
      addToHistory();
   }
}
