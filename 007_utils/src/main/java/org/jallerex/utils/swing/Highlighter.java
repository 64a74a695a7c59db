/*
 * Scans a text with a forward-moving cursor and records an attribute set for each character range,
 * for colouring a StyledDocument. The peek, next, follows and skip helpers move offset, while
 * addAttribute and addNext fill a map of ranges. Once that map passes 50 entries and the editor
 * reports incremental highlighting, the editor's flush is called with this instance. commit
 * returns only the ranges that are new or changed against the map of an earlier run, and apply
 * writes such a map into a document.
 */
package org.jallerex.utils.swing;

import java.awt.Color;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JMenu;
import javax.swing.text.AttributeSet;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.jallerex.utils.lang.IntRange;
import org.jallerex.utils.lang.StringUtils;

public class Highlighter
{

   protected FlowSyntaxHighlightingEditor editor;

   protected String text;

   private static AttributeSet BASIC_ATTRIBUTES = attributeSet(new Color(0, 0, 0));

   protected AttributeSet getBasicAttributes()
   {
      return BASIC_ATTRIBUTES;
   }

   /**
    * Sets the flag on the given set itself and returns it, so the set must be mutable; for example
    * bold(attributeSet(Color.RED)) yields red bold text.
    */
   protected static AttributeSet italic(AttributeSet set)
   {
      StyleConstants.setItalic((MutableAttributeSet) set, true);
      return set;
   }
   protected static AttributeSet underline(AttributeSet set)
   {
      StyleConstants.setUnderline((MutableAttributeSet) set, true);
      return set;
   }

   protected static AttributeSet bold(AttributeSet set)
   {
      StyleConstants.setBold((MutableAttributeSet) set, true);
      return set;
   }

   protected static AttributeSet attributeSet(Color color)
   {
      MutableAttributeSet mas = new SimpleAttributeSet();
      StyleConstants.setForeground(mas, color);
      return mas;
   }

   protected static AttributeSet attributeSetUnderline(Color color)
   {
      MutableAttributeSet mas = new SimpleAttributeSet();
      StyleConstants.setForeground(mas, color);
      StyleConstants.setUnderline(mas, true);
      return mas;
   }

   private Hashtable<IntRange, AttributeSet> attributes = new Hashtable<IntRange, AttributeSet>();

   /**
    * Scan cursor into text, moved by the scanning helpers and addNext.
    */
   protected int offset;

   /**
    * Baseline from an earlier pass that commit compares against; null makes every collected range
    * count as changed.
    */
   private Map<IntRange, AttributeSet> oldAttributes;

   public Highlighter(FlowSyntaxHighlightingEditor editor, String text, Map<IntRange, AttributeSet> oldAttributes)
   {
      this.text = text;
      this.editor = editor;
      this.oldAttributes = oldAttributes;
   }

   public void parse()
   {
      oldAttributes = attributes;
   }

   protected void skipWhite()
   {
      while (!end() && Character.isWhitespace(peek()))
      {
         offset++;
      }
   }

   protected void skipLine()
   {
      // Stops just past the next newline, or at the end of the text when the last line has none.
      while (!end() && !follows("\n"))
         skip();
      if (!end())
         skip();
   }

   /**
    * Like next, does no bounds check: String.charAt throws once end() is true, so callers test
    * end() first.
    */
   protected char peek()
   {
      return text.charAt(offset);
   }

   protected char next()
   {
      return text.charAt(offset++);
   }

   protected boolean end()
   {
      return offset >= text.length();
   }

   protected boolean follows(String token)
   {
      return StringUtils.follows(text, offset, token);
   }

   protected boolean follows(char c)
   {
      return offset < text.length() && text.charAt(offset) == c;
   }

   public synchronized void addAttribute(IntRange range, AttributeSet set)
   {
      addAttribute(range.getFrom(), range.getTo(), set);
   }

   public synchronized void addAttribute(int from, int to, AttributeSet set)
   {
      // Empty or inverted ranges are dropped, yet the flush check below still runs.
      if (from < to)
         attributes.put(new IntRange(from, to), set);
      if (attributes.size() > 50 && editor.incrementalHighlight())
         editor.flush(this);
   }

   /**
    * Marks the next count characters from the cursor and moves past them; count 0 marks nothing.
    */
   public void addNext(int count, AttributeSet set)
   {
      addAttribute(offset, offset + count, set);
      offset += count;
   }

   public void addNext(AttributeSet set)
   {
      addNext(1, set);
   }

   public synchronized void apply(StyledDocument document, Map<IntRange, AttributeSet> change)
   {
      // The final true replaces each range's existing attributes instead of merging with them.
      for (IntRange r : change.keySet())
         document.setCharacterAttributes(r.getFrom(), r.getWidth(), change.get(r), true);
   }

   public synchronized Map<IntRange, AttributeSet> commit()
   {
      IntRange[] oldKeys = oldAttributes != null ? oldAttributes.keySet().toArray(new IntRange[oldAttributes.size()])
            : new IntRange[0];
      IntRange[] newKeys = attributes.keySet().toArray(new IntRange[attributes.size()]);
      Arrays.sort(oldKeys);
      Arrays.sort(newKeys);
      int from = -1;
      int to = -1;
      LinkedHashMap<IntRange, AttributeSet> change = new LinkedHashMap<IntRange, AttributeSet>();
      Iterator<IntRange> it = Arrays.asList(oldKeys).iterator();
      IntRange o = it.hasNext() ? it.next() : null;
      for (IntRange r : newKeys)
      {
         int c = o != null ? o.compareTo(r) : 1;
         // Advance through the old ranges until one is not ordered before r; when they run out c
         // stays 1 and r counts as new.
         while (c < 0 && o != null)
         {
            o = it.hasNext() ? it.next() : null;
            c = o != null ? o.compareTo(r) : 1;
         }
         // A range that compares equal and carries an equal attribute set is left out; for example
         // with old {A: red} and new {A: red, B: green} only B is returned.
         if (c == 0)
         {
            AttributeSet a_old = oldAttributes.get(o), a_new = attributes.get(r);
            if (a_old.equals(a_new))
               continue;
         }
         if (from == -1)
            from = r.getFrom();
         to = Math.max(to, r.getTo());
         change.put(r, attributes.get(r));
      }
      return change;
   }

   public Map<IntRange, AttributeSet> resetAttributes()
   {
      // Hands the collected map to the caller and starts a fresh one, so later addAttribute calls
      // do not touch the returned map.
      Hashtable<IntRange, AttributeSet> old = attributes;
      attributes = new Hashtable<IntRange, AttributeSet>();
      return old;
   }

   protected void skip()
   {
      offset++;
   }

   protected void skip(char c)
   {
      if (c == peek())
      {
         offset++;
      }
   }

   protected void skip(String text)
   {
      if (follows(text))
         offset += text.length();
   }

   protected String remaining()
   {
      return text.substring(offset);
   }

   public JMenu createMenu()
   {
      return null;
   }

   public void initialize()
   {
   }
}
