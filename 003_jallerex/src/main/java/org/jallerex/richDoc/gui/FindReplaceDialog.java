/*
 * Runs find and replace over a rich document in a single shared dialog, and lists each match or
 * replacement in a results table. Find and Replace start jobs through an InterruptibleJobManager.
 * find() and replace() clear the shared static result list on the event thread, then pass a
 * FindVisitor or ReplaceVisitor to the current document or, in document scope, to every document
 * in the table of contents. The visitors slide a Window over the editable words and spaces, test
 * it for the search text, and add Hit or Replacement rows that the two table models read straight
 * from the static lists. Double-clicking a row resolves its stored pointer and selects that
 * element in the view. The dialog saves the scope, the find text and the replace markup in
 * OptionsCache on dispose and reads them back when it is built.
 */
package org.jallerex.richDoc.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultButtonModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jallerex.richDoc.RichField;
import org.jallerex.richDoc.RichView;
import org.jallerex.richDoc.model.CloneContext;
import org.jallerex.richDoc.model.ContentVisitorAdapter;
import org.jallerex.richDoc.model.Document;
import org.jallerex.richDoc.model.DocumentVisitor;
import org.jallerex.richDoc.model.ElementPointer;
import org.jallerex.richDoc.model.ICompoundContentElement;
import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.model.IElementPointer;
import org.jallerex.richDoc.model.IInlineElement;
import org.jallerex.richDoc.model.IStyleElement;
import org.jallerex.richDoc.model.Paragraph;
import org.jallerex.richDoc.model.ParagraphFragment;
import org.jallerex.richDoc.model.Section;
import org.jallerex.richDoc.model.Space;
import org.jallerex.richDoc.model.StyleElement;
import org.jallerex.richDoc.model.Word;
import org.jallerex.richDoc.search.Window;
import org.jallerex.richDoc.swing.RichFieldTableRenderer;
import org.jallerex.utils.gui.InterruptibleJobManager;
import org.jallerex.utils.gui.progress.ProgressDialog;
import org.jallerex.utils.lang.OptionsCache;
import org.jallerex.utils.lang.StringNC;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.lemmatizer.Lemmatizer;
import org.jallerex.utils.swing.CompactTitlePanel;
import org.jallerex.utils.swing.DoubleClickTrigger;
import org.jallerex.utils.swing.GBContext;
import org.jallerex.utils.swing.MyCheckBox;
import org.jallerex.utils.swing.MyComboBox;
import org.jallerex.utils.swing.MyDialog;
import org.jallerex.utils.swing.MySwingUtils;
import org.jallerex.utils.swing.MyTable;
import org.jallerex.utils.swing.SimpleListCellRenderer;
import org.jallerex.utils.swing.SimpleTableModel;

public class FindReplaceDialog extends MyDialog
{

   /**
    * Single instance that createDialog reuses; dispose sets it back to null, so the next call
    * builds a new dialog.
    */
   private static FindReplaceDialog dlg;

   private RichView view;
   private MyComboBox comboScopes;
   private JTextField textFind;
   private RichField textReplace;
   private CompactTitlePanel resultsPanel;
   private JButton buttonFind;
   private JButton buttonReplace;

   /**
    * Creates the dialog once, or rebinds the existing one to the given view. The scope list is
    * rebuilt on reuse because the new document may have one file or several. All text in the find
    * field is selected, so typing replaces the previous search.
    */
   public static FindReplaceDialog createDialog(RichView view, boolean replace)
   {
      if (dlg == null)
         dlg = new FindReplaceDialog(view);
      else
      {
         Object scope = dlg.comboScopes.getSelectedItem();
         dlg.view = view;
         dlg.comboScopes.setModel(new DefaultComboBoxModel(dlg.getScopes()));
         dlg.comboScopes.setSelectedItem(scope);
      }

      if (!dlg.isVisible())
         dlg.setVisible(true);
      dlg.requestFocus();

      dlg.textFind.requestFocus();
      dlg.textFind.setSelectionStart(0);
      dlg.textFind.setSelectionEnd(dlg.textFind.getText().length());

      dlg.enableReplace(replace);
      return dlg;
   }

   /**
    * Synchronized lists, because the search job appends rows while the table models on the event
    * thread read them.
    */
   private static List<Hit> hits = Collections
         .synchronizedList(new ArrayList<Hit>());
   private static List<Replacement> replacements = Collections
         .synchronizedList(new ArrayList<Replacement>());

   /**
    * Every column returns the whole Hit; the renderer set in the constructor picks the title or
    * the fragment by column index.
    */
   private SimpleTableModel<Hit> findModel = new SimpleTableModel<Hit>(
         new String[] { "Section", "Occurence" })
   {

      @Override
      public Hit getValueAt(int rowIndex, int columnIndex)
      {
         return hits.get(rowIndex);
      }

      @Override
      public int getRowCount()
      {
         return hits.size();
      }

      @Override
      public boolean isCellEditable(int rowIndex, int columnIndex)
      {
         return false;
      }

      @Override
      public void setValueAt(Object aValue, int rowIndex, int columnIndex)
      {
      }

   };

   /**
    * Same arrangement as findModel, but over the replacements list; replace() swaps the table to
    * this model.
    */
   private SimpleTableModel<Replacement> replaceModel = new SimpleTableModel<Replacement>(
         new String[] { "Section", "Replacement" })
   {

      @Override
      public Replacement getValueAt(int rowIndex, int columnIndex)
      {
         return replacements.get(rowIndex);
      }

      @Override
      public int getRowCount()
      {
         return replacements.size();
      }

      @Override
      public boolean isCellEditable(int rowIndex, int columnIndex)
      {
         return false;
      }

      @Override
      public void setValueAt(Object aValue, int rowIndex, int columnIndex)
      {
      }

   };

   private MyTable table;
   /**
    * Disabling labelReplace also disables the Replace button, because its button model below
    * checks that label.
    */
   public void enableReplace(boolean replace)
   {
      setTitle(replace ? "Replace" : "Find");
      labelReplace.setEnabled(replace);
      textReplace.setEnabled(replace);
   }

   private FindReplaceDialog(RichView view)
   {
      super(MySwingUtils.getFrameAncestor(view));
      this.view = view;
      getContentPane().setLayout(new BorderLayout(0, 10));
      getContentPane().add(createTopPanel(), BorderLayout.PAGE_START);
      resultsPanel = new CompactTitlePanel("Results",
            new JScrollPane(table = new MyTable(findModel)));
      getContentPane().add(resultsPanel, BorderLayout.CENTER);
      // Double-click navigation: if the row belongs to another document, that document is
      // activated first. The pointer is then resolved against the view's current root section in a
      // later event. A null result, meaning the element is no longer there, leaves the selection
      // unchanged.
      table.addMouseListener(new DoubleClickTrigger()
      {
         @Override
         protected void doubleClicked(MouseEvent e)
         {
            int row = table.getSelectedRow();
            // -1 means no row is selected.
            if (row == -1)
               return;
            final Result result = (Result) table.getModel().getValueAt(row, 0);
            String docId = result.getDocId();
            final RichView view = FindReplaceDialog.this.view;
            if (!docId.equals(view.getDocument().getRootSection().getID()))
               view.getDocument().getExternals().getManager()
                     .setActiveDocument(docId);
                     SwingUtilities.invokeLater(new Runnable()
                     {
                        @Override
                        public void run()
                        {
                           IContentElement element = result.getPointer()
                                 .resolve(view.getDocument().getRootSection());
                           if (element != null)
                           {
                              view.setSelection(view.locateView(element));
                              view.requestFocus();
                           }
                        }
                     });

                     
         }
      });
      
      table.setDefaultRenderer(Object.class, new RichFieldTableRenderer()
      {

         @Override
         protected Paragraph getCellParagraph(Object value, int row, int column)
         {
            // Column 0 shows the section title only when it differs from the previous row's title,
            // so consecutive results from one section appear as a group under one title.
            if (value instanceof Result)
            {
               String title = ((Result) value).getSectionTitle();
               switch (column)
               {
               case 0:
                  return row > 0
                        && ((Result) table.getModel().getValueAt(row - 1, 0))
                              .getSectionTitle().equals(title) ? Paragraph
                        .createEmptyParagraph()
                        : Paragraph.fromMarkup(title);
               default:
                  return Paragraph
                        .fromMarkup(((Result) value).getFragment());

               }
            }

             return Paragraph.createEmptyParagraph();
         }

      });
      
      getContentPane().add(
            createButtonPanel(new AbstractButton[] {
                  buttonFind = new JButton(new AbstractAction("Find")
                  {
                     @Override
                     public void actionPerformed(ActionEvent e)
                     {
                        // 0 and 1 select the find and replace jobs, in the order they are
                        // registered with addJob further down.
                        manager.start(0);
                     }
                  }),

                  buttonReplace = new JButton(new AbstractAction("Replace")
                  {
                     @Override
                     public void actionPerformed(ActionEvent e)
                     {
                        if (replaceWarningConfirmed())
                           manager.start(1);
                     }

                  }),

                  manager.createStopButton() }), BorderLayout.PAGE_END);

      // The button counts as enabled only while the replace label is enabled, which ties it to
      // enableReplace without setting the button's state separately.
      buttonReplace.setModel(new DefaultButtonModel()
      {
         @Override
         public boolean isEnabled()
         {
            return super.isEnabled() && labelReplace.isEnabled();
         }
      });

      getRootPane().setDefaultButton(buttonFind);
      manager.addJob(buttonFind, new Runnable()
      {

         @Override
         public void run()
         {
            find();
         }
      });

      manager.addJob(buttonReplace, new Runnable()
      {

         @Override
         public void run()
         {
            replace();
         }
      });

      pack();
   }

   /**
    * Asks for confirmation only for document scope on a multi-file document, the case where the
    * Replace job edits other documents through visitDocuments; every other case goes ahead without
    * asking.
    */
   protected boolean replaceWarningConfirmed()
   {
      if (comboScopes.getSelectedItem() == Scope.DOCUMENT
            && isMultisectionDocument()
            && !MySwingUtils
                  .askYesNo(
                        this,
                        "You are going to perform modification of data that are not currently loaded in memory. This operation cannot be undone. Are you sure you want to continue?"))
         return false;

      return true;

   }

   /**
    * Instance initializers run before the constructor body, so this manager exists before the
    * constructor's Find and Replace actions refer to it.
    */
   InterruptibleJobManager manager = new InterruptibleJobManager();
   /**
    * The three checkboxes are created in createOptionsPanel; each visitor reads their state once,
    * when it is constructed.
    */
   private MyCheckBox checkStemming;
   private MyCheckBox checkWholeWords;
   private MyCheckBox checkCaseSensitive;
   private JLabel labelReplace;



   /**
    * Row data shared by hits and replacements: the section title for column 0, the root section ID
    * of the owning document for switching documents, and a pointer for locating the element.
    */
   private abstract static class Result
   {
      protected String sectionTitle;
      protected String docId;
      protected IElementPointer pointer;

      public String getSectionTitle()
      {
         return sectionTitle;
      }

      public abstract String getFragment();

      public IElementPointer getPointer()
      {
         return pointer;
      }
      
      public String getDocId()
      {
         return docId;
      }
   }

   /**
    * contains fragment safe to use outside the window
    * 
    */
   private static class Hit extends Result
   {
      private String fragment;

      public Hit(IStyleElement[] elements)
      {
         this(-1, -1, elements);
      }

      /**
       * elements must not be empty, because the document, section title and pointer all come from
       * elements[0]. Offsets of -1 mark a hit that covers its elements whole, as whole-word
       * matching produces. The fragment is built here, while the elements are still valid, which
       * the class comment refers to.
       */
      public Hit(int startIndex, int endIndex, IStyleElement[] elements)
      {
         super();
         Document doc = StyleElement.getDocument(elements[0]);
         this.docId = doc.getRootSection().getID();
         sectionTitle = StyleElement.getStyleAncestorOfType(elements[0],
               Section.class).getDecoratedTitle();

         this.fragment = StyleElement.createNeighborhoodFragment(startIndex,
               endIndex, elements);
         this.pointer =StyleElement.getStyleAncestorOfType(elements[0],
         IContentElement.class).createPointer();
      }

      @Override
      public String getFragment()
      {
         return fragment;
      }

   }

   /**
    * Holds values that doReplacement computes after the edit, so it takes them ready-made instead
    * of deriving them from elements.
    */
   private static class Replacement extends Result
   {
      private String fragment;

      public Replacement(String title, String docId, String fragment, ElementPointer pointer)
      {
         super();
         this.fragment = fragment;
         this.sectionTitle = title;
         this.docId = docId;
         this.pointer = pointer;
      }

      @Override
      public String getSectionTitle()
      {
         return sectionTitle;
      }

      @Override
      public String getFragment()
      {
         return fragment;
      }

   }

   /**
    * Replaces by reusing FindVisitor's matching with a different hit handler. The replacement
    * paragraph is read from the Replace field once, when the visitor is created.
    */
   public class ReplaceVisitor extends FindVisitor
   {
      private Paragraph replacement = textReplace.getParagraph();
      private boolean modified;
      /**
       * Replacements waiting for each paragraph to finish, keyed by the paragraph object.
       */
      private Hashtable<Paragraph, LinkedList<Runnable>> pendingOperations = new Hashtable<>();

      public ReplaceVisitor()
      {
      }

      /**
       * Returns true once any hit is seen, even when sameStyleParent rejects that hit and nothing
       * is changed.
       */
      @Override
      public boolean visitDocument(Document document)
      {

         document.getRootSection().visitContent(new ContentVisitor()
         {
            // Both the whole-word hits (offsets -1) and the substring hits of the base
            // ContentVisitor arrive here.
            @Override
            protected void searchHit(final int startIndex, final int endIndex,
                  final IInlineElement[] elements)
            {
               modified = true;

               // A hit is edited only if every matched element has the same style parent; other
               // hits are skipped without a row.
               if (sameStyleParent(elements))
               {

                  final Paragraph para = (Paragraph) elements[0]
                        .getContentParent();
                  
                  // replacements are queued per paragraph and run in reverse
                  // order once the paragraph has been fully visited
                  LinkedList<Runnable> queue = pendingOperations.get(para);
                  if (queue == null)
                  {
                     queue = new LinkedList<>();
                     pendingOperations.put(para, queue);
                  }
                  
                  // addFirst makes later matches in a paragraph run first, so editing near the end
                  // does not shift the child positions or word offsets that earlier queued matches
                  // still depend on.
                  queue.addFirst(new Runnable(){

                     @Override
                     public void run()
                     {
                        final Document doc = StyleElement.getDocument(elements[0]);
                        // Each replacement is its own atomic action named "Replace" on the owning
                        // document.
                        doc.runAtomicAction("Replace", new Runnable(){

                           @Override
                           public void run()
                           {
                              doReplacement(doc, startIndex, endIndex, elements, para);
                           }});
                     }});
                  
               }
            }



            // Runs the queued replacements only after the paragraph has been fully visited and the
            // window cleared, so children are never changed during the traversal. The entry is
            // removed first, so it runs once.
            @Override
            public void elementTerminated(final ICompoundContentElement<?> group)
            {
               super.elementTerminated(group);
               final LinkedList<Runnable> queue = pendingOperations.get(group);
               if (queue != null)
               {
                  pendingOperations.remove(group);
                  for (Runnable r : queue)
                     r.run();
               }
            }
         });
         return modified;
      }
      
      /**
       * Splits partly matched words at the match offsets, inserts clones of the replacement before
       * the matched elements, builds a preview with the old elements marked as deleted, removes
       * the old elements and records a Replacement row.
       */
      private void doReplacement(final Document doc, final int startIndex, final int endIndex, IInlineElement[] elements, final Paragraph para)
      {
            String sectionTitle = doc.getToc()
                  .locateNode(elements[0].getInnerSectionID())
                  .getDecoratedTitle();

            // The end is cut before the start, so startIndex, which counts from the original
            // word's start, is still correct. Example: "ab" matched in "xabc" gives startIndex 1
            // and endIndex 3; cutting at 3 keeps "xab", then cutting at 1 keeps "ab". With one
            // element, elements[0] and the last slot are the same entry, so the second cut sees
            // the first cut's result.
            if (endIndex>0 && elements[elements.length-1] instanceof Word)
               elements[elements.length-1] = 
               ((Word)elements[elements.length-1]).breakWord(endIndex)[0]; 

            if (startIndex>0 && elements[0] instanceof Word)
               elements[0] = 
               ((Word)elements[0]).breakWord(startIndex)[1]; 

            // Position of the first matched element after any split, which is where the clones are
            // inserted.
            int index = para.indexOf(elements[0]);

            // Nearest style element containing both ends of the match inside para; the clones are
            // attached to it so they take on the surrounding style.
            IStyleElement common = StyleElement.commonParent(elements[0].getStyleParent(), 
                  elements[elements.length-1].getStyleParent(), para);
            
            // The clones are made from the replacement paragraph's children. redirectParent then
            // attaches each clone's style chain to common wherever that chain ends without a
            // parent.
            CloneContext context = new CloneContext(replacement);
            context.addStyleChildrenToRoot(replacement);
            context.register(replacement, null);
            
            IInlineElement[] clonedElements = new IInlineElement[replacement
                  .getChildCount()];
            for (int i = 0; i < clonedElements.length; i++)
            {
               clonedElements[i] = context
                     .cloneObject(replacement.getChild(i));
               redirectParent(clonedElements[i], common);
            }
            // The inserted clones push the matched elements right. Example: a 3-element match at
            // index 4 with 2 replacement children leaves clones at 4 and 5 and the old elements at
            // 6 to 8.
            int newIndex = index + clonedElements.length;
            para.addChildren(clonedElements, index);

            // The preview is made from a copy, so the "del" spans that mark the old elements never
            // reach the real paragraph.
            Paragraph paraClone = CloneContext.clone(para);

            // mark the replaced elements as deleted in the preview copy
            for (int i = newIndex; i < newIndex + elements.length; i++)
               paraClone.getChild(i).setStyleParent(
                     new ParagraphFragment("span", "del", paraClone.getChild(i).getStyleParent()), false);

            // The preview fragment covers the inserted clones followed by the struck-out old
            // elements.
            String fragment = StyleElement.createNeighborhoodFragment(paraClone
                  .getChildrenArray(index, newIndex + elements.length));

            para.removeChildren(newIndex, newIndex + elements.length);

            // Both joins are repaired, the later one first, so any joining there cannot shift the
            // earlier position index.
            para.updateConsistency(index + clonedElements.length);
            para.updateConsistency(index);
            
            // The pointer targets the first inserted element, so double-clicking the row selects
            // the new text. Where that element was joined to the word before it, as the empty word
            // of an empty replacement field is, it targets that word, and with nothing inserted it
            // targets the paragraph.
            IContentElement target = clonedElements.length == 0 ? para
                  : para.indexOf(clonedElements[0]) != -1 ? clonedElements[0] : para.getChild(index - 1);
            final Replacement rep = new Replacement(sectionTitle, doc.getRootSection().getID(), fragment,
                  target.createPointer());
            replacements.add(rep);
            // This uses the visitor's own row counter; searchHit is overridden here, so it counts
            // only replacements and never hits.
            replaceModel.fireRowsInserted(ReplaceVisitor.this.index, ReplaceVisitor.this.index);
            ReplaceVisitor.this.index++;

      }

      /**
       * Walks up the style-parent chain and sets o as the parent at the first element that has
       * none. A chain that reaches a Paragraph is left unchanged.
       */
      private void redirectParent(IStyleElement child, IStyleElement o)
      {
         if (child.getStyleParent() instanceof Paragraph)
            return;
         if (child.getStyleParent() == null)
            child.setStyleParent(o, false);
         else
            redirectParent(child.getStyleParent(), o);
      }

      /**
       * Compares parents by identity; a single element, or an empty array, counts as sharing a
       * parent.
       */
      protected boolean sameStyleParent(IStyleElement[] elements)
      {
         IStyleElement parent = null;
         for (IStyleElement e : elements)
            if (parent == null)
               parent = e.getStyleParent();
            else if (parent != e.getStyleParent())
               return false;

         return true;
      }

   }

   /**
    * Holds the search options, read from the controls when the visitor is created. Initializers
    * run in the order written: bases needs text and the flags above it, and window needs bases
    * through getTextLength.
    */
   private class FindVisitor implements DocumentVisitor
   {
      protected int index = 0;
      private boolean caseSens = checkCaseSensitive.isSelected();
      private boolean wholeWords = checkWholeWords.isSelected();
      private boolean stemming = checkStemming.isSelected();
      private String text = textFind.getText();
      private String[] bases = createSearchTextBases();
      /**
       * The size passed is the longest search form when matching whole words, and 1024 otherwise.
       */
      private Window<IInlineElement> window = new Window<IInlineElement>(
            wholeWords ? getTextLength() : 1024);

      protected class ContentVisitor extends ContentVisitorAdapter
      {
         @Override
         public void visitWord(Word word)
         {
            // Only words whose content is editable join the window. The interrupt check after each
            // word lets the Stop button end the job by throwing Interrupt, which find() and
            // replace() catch.
            if (word.areChildrenEditable())
            {
               window.add(word);
               testMatch();
               if (manager.isInterruptReq())
                  throw new InterruptibleJobManager.Interrupt();
            }
         }

         @Override
         public void visitSpace(Space space)
         {
            if (space.areChildrenEditable())
            {
               window.add(space);
               testMatch();
               super.visitSpace(space);
            }
         }

         /**
          * Any other inline element clears the window, so a match never spans it.
          */
         @Override
         public void visitOther(IInlineElement element)
         {
            window.clear();
         }

         private void testMatch()
         {
            if (wholeWords)
               testMatchWholeWords();
            else
               testMatchAny();
         }

         /**
          * Clearing at the start and end of each compound element keeps matches inside a single
          * paragraph or block.
          */
         @Override
         public void elementStarted(ICompoundContentElement<?> group)
         {
            window.clear();
         }

         @Override
         public void elementTerminated(ICompoundContentElement<?> group)
         {
            window.clear();
         }

         /**
          * The window text must end with one of the forms; the list is then the trailing elements
          * covering that many characters. A null list is ignored, and only the first form that
          * matches is reported.
          */
         private void testMatchWholeWords()
         {
            StringNC windowText = new StringNC(window.toString(), caseSens);
            for (String text : bases)
            {
               if (windowText.endsWith(text))
               {
                  List<IInlineElement> list = window
                        .getLastElementsOfLength(text.length());
                  if (list != null)
                     searchHit(list.toArray(new IInlineElement[list.size()]));
                  break;
               }
            }
         }

         protected void searchHit(IInlineElement[] elements)
         {
            searchHit(-1, -1, elements);
         }

         protected void searchHit(int startIndex, int endIndex,
               IInlineElement[] elements)
         {
            hits.add(new Hit(startIndex, endIndex, elements));
            findModel.fireRowsInserted(index, index);
            index++;
         }

         /**
          * Reports every occurrence that reaches into the newest element; occurrences that end
          * earlier were already reported when an earlier element was added. Example: window "foo
          * bar" (length 7), last element "bar": the threshold is 7-3+1=5, so "oo" (end 3) is
          * skipped and "ba" (end 6) is reported.
          */
         private void testMatchAny()
         {
            StringNC windowText = new StringNC(window.toString(), caseSens);
            int i = 0;
            while ((i = windowText.indexOf(text, i)) != -1)
            {
               int end = i + FindVisitor.this.text.length();

               // only report matches that reach into the last added element
               if (window.getLength()
                     - window.getLast().toString().length()
                     + 1 > end)
               {
                  i++;
                  continue;
               }

               // Maps the character range to elements by adding up their lengths. Example: "o b"
               // in "foo"," ","bar" gives i=2 and end=5, so the hit is all three elements with
               // startIndex 2 in "foo" and endIndex 5-4=1 in "bar".
               ArrayList<IInlineElement> elements = new ArrayList<IInlineElement>();
               int length = 0;
               int startIndex = -1, endIndex = 0;
               for (IInlineElement element : window)
               {
                  int thisLength = element.toString().length();
                  if (length + thisLength > i)
                  {
                     elements.add(element);
                     if (startIndex == -1)
                        startIndex = i - length;
                  }
                  length += thisLength;

                  if (length >= end)
                  {
                     endIndex = end - (length - thisLength);
                     break;
                  }

               }
               searchHit(startIndex, endIndex, elements
                     .toArray(new IInlineElement[elements.size()]));
               // Advancing by one character, not by the match length, also finds overlapping
               // occurrences.
               i++;
            }
         }

         /**
          * Compound elements whose children are not editable are skipped entirely.
          */
         @Override
         public boolean shouldProcessElement(ICompoundContentElement comp)
         {
            return comp.areChildrenEditable();
         }

      } // class ContentVisitor

      @Override
      public boolean visitDocument(Document document)
      {
         document.getRootSection().visitContent(new ContentVisitor());
         return false; // don't modify document
      }

      /**
       * Window size for whole-word matching: the longest inflected form, or the raw text length
       * when there are no forms.
       */
      private int getTextLength()
      {
         if (bases != null)
         {
            int length = 0;
            for (String base : bases)
               length = Math.max(base.length(), length);

            return length;
         }
         else
            return text.length();
      }

      /**
       * Inflected forms are used only when stemming and whole words are both selected and a
       * lemmatizer exists for the document locale. Otherwise the search text is the only form.
       */
      private String[] createSearchTextBases()
      {
         if (stemming && wholeWords)
         {
            Lemmatizer lemm = Lemmatizer.getLemmatizer(view.getDocument()
                  .getLocale());
            if (lemm != null)
               return lemm.getInflectedForms(textFind.getText());
         }
         return new String[] { text };
      }

   }

   /**
    * Runs as the Find job. The list is cleared and the model swapped on the event thread, waiting
    * for that to finish, so the table never reads a half-cleared list. The finally block sets the
    * count title even after an interrupt or an I/O error.
    */
   protected void find()
   {
      runOnEventThread(new Runnable()
      {
         @Override
         public void run()
         {
            hits.clear();
            resultsPanel.setTitle("Searching...");
            table.setModel(findModel);
            findModel.fireTableChanged();
         }
      });
      Scope scope = (Scope) comboScopes.getSelectedItem();
      boolean interrupted = false;
      try
      {
         visit(scope, new FindVisitor());
      }
      catch (InterruptibleJobManager.Interrupt e)
      {
         interrupted = true;
      }
      catch (IOException e)
      {
         ProgressDialog.reportException(this, e);
      }
      finally
      {
         setResultsTitle(MessageFormat.format("{0} matche(s) found.",
               hits.size()), interrupted);
      }
   }

   /**
    * Runs as the Replace job, following the same steps as find() but using the replacement list
    * and replaceModel.
    */
   protected void replace()
   {
      runOnEventThread(new Runnable()
      {
         @Override
         public void run()
         {
            replacements.clear();
            resultsPanel.setTitle("Replacing...");
            table.setModel(replaceModel);
            replaceModel.fireTableChanged();
         }
      });
      Scope scope = (Scope) comboScopes.getSelectedItem();
      boolean interrupted = false;
      try
      {
         visit(scope, new ReplaceVisitor());
      }
      catch (InterruptibleJobManager.Interrupt e)
      {
         interrupted = true;
      }
      catch (IOException e)
      {
         ProgressDialog.reportException(this, e);
      }
      finally
      {
         setResultsTitle(MessageFormat.format("Done {0} replacement(s).",
               replacements.size()), interrupted);

      }
   }

   /**
    * Visits every document listed in the table of contents only when the document has a table of
    * contents and a document manager and the scope is not SECTION; otherwise it visits just the
    * current document.
    */
   private void visit(Scope scope, FindVisitor visitor) throws IOException
   {
      if (getDocument().getToc() != null && isMultisectionDocument()
            && scope!=Scope.SECTION)
      {
         getDocument().getExternals().getManager()
               .visitDocuments(getDocument().getToc().getChildrenIDs(true),	visitor);
      }
      else
         visitor.visitDocument(getDocument());
   }

   /**
    * Multi-file handling depends only on whether the document's externals expose a manager.
    */
   private boolean isMultisectionDocument()
   {
      return getDocument().getExternals().getManager() != null;
   }

   
   /**
    * Runs r at once on the event thread; from other threads it blocks until r has run there. If
    * the wait is interrupted, the thread's interrupt flag is restored and the method returns, so r
    * may still run afterwards. A failure inside r is rethrown with its cause wrapped in a
    * RuntimeException.
    */
   private static void runOnEventThread(Runnable r)
   {
      if (SwingUtilities.isEventDispatchThread())
      {
         r.run();
         return;
      }
      try
      {
         SwingUtilities.invokeAndWait(r);
      }
      catch (InterruptedException e)
      {
         Thread.currentThread().interrupt();
      }
      catch (InvocationTargetException e)
      {
         throw new RuntimeException(e.getCause());
      }
   }

   private  void setResultsTitle(String title, boolean interrupted)
   {
      if (interrupted)
         title += " [interrupted]";
      resultsPanel.setTitle(title);
   }

   private Component createTopPanel()
   {
      Box box = new Box(BoxLayout.Y_AXIS);
      box.add(createFindReplacePanel());
      box.add(Box.createVerticalStrut(10));
      box.add(createScopePanel());
      box.add(Box.createVerticalStrut(5));
      box.add(createOptionsPanel());
      return box;
   }

   /**
    * The change listener keeps the stemming option usable only while whole-word matching is
    * selected. updateStemming is also called once to set the starting state.
    */
   private Component createOptionsPanel()
   {
      JPanel panel = new JPanel(new GridLayout(2, 2));
      panel.add(checkCaseSensitive = new MyCheckBox("caseSensitive", getClass(),
            getLocale()));
      panel.add(checkWholeWords = new MyCheckBox("wholeWords", getClass(),
            getLocale()));
      checkWholeWords.getModel().addChangeListener(new ChangeListener()
      {
         @Override
         public void stateChanged(ChangeEvent e)
         {
            updateStemming();
         }
      });

      panel.add(checkStemming = new MyCheckBox("stemming", getClass(),
            getLocale()));
      updateStemming();
      return panel;
   }

   private void updateStemming()
   {
      checkStemming.setEnabled(checkWholeWords.isSelected());
   }

   /**
    * The saved scope name is restored when possible. Any failure, for example a saved name that is
    * no longer a Scope constant and makes valueOf throw, leaves the combo's default selection in
    * place.
    */
   private Component createScopePanel()
   {
      Box box = new Box(BoxLayout.X_AXIS);
      box.add(new JLabel("Scope: "));
      box.add(comboScopes = new MyComboBox(getScopes()));
      comboScopes.setPreferredSizeByContent(true);
      comboScopes.setRenderer(new SimpleListCellRenderer()
      {
         @Override
         protected String getCellText(Object value)
         {
            return ((Scope) value).getTitle(getDocument(), getLocale());
         }
      });

      try
      {
         comboScopes.setSelectedItem(Scope.valueOf(OptionsCache.get(getClass(),
               "scope", Scope.SECTION.toString())));
      }
      catch (Throwable e)
      {
      }

      box.add(Box.createHorizontalGlue());
      return box;
   }

   /**
    * Document scope covers every file of a multi-file document; section scope covers only the
    * currently loaded root section.
    */
   private enum Scope
   {
      DOCUMENT
      {
         @Override
         public String getTitle(Document document, Locale locale)
         {
            String title;
            if (document.getToc() != null)
               title = document.getToc().getTitlePlain();
            else
               title = document.getTitlePlain();

            // The label is just "Document" when no title is available.
            return "Document" + (title != null ? " "+title : "");
         }
      },
      SECTION
      {
         @Override
         public String getTitle(Document document, Locale locale)
         {
            return StringUtils.consolidateWhitespaces(document.getRootSection().getTitlePlain());
         }
      };

      public abstract String getTitle(Document document, Locale locale);
   }

   /**
    * SECTION is offered, and listed first, only when the document spans several files.
    */
   private Scope[] getScopes()
   {
      if (!getDocument().hasMultipleFiles())
         return new Scope[] { Scope.DOCUMENT };
      return new Scope[] { Scope.SECTION, Scope.DOCUMENT };
   }

   private Document getDocument()
   {
      return view.getDocument();
   }

   /**
    * Two-column grid with labels on the left; the find text and the replace markup start from the
    * values saved in OptionsCache.
    */
   private Component createFindReplacePanel()
   {
      JPanel panel = new JPanel();
      panel.setLayout(new GridBagLayout());
      GBContext c = new GBContext(2);
      c.setInsets(new Insets(2, 2, 2, 2));
      panel.add(new JLabel("Find:"), c.alignRight().next());
      panel.add(
            textFind = new JTextField(OptionsCache.get(getClass(), "find")),
            c.weightx(1).hfill().next());
      panel.add(labelReplace = new JLabel("Replace:"), c.alignRight().next());
      panel.add(textReplace = new RichField(Paragraph.fromMarkup(OptionsCache
            .get(getClass(), "replace"))), c.hfill().next());
      return panel;
   }

   /**
    * Saves the options before the dialog is disposed, and clears the shared instance so that
    * createDialog builds a new one.
    */
   @Override
   public void dispose()
   {
      Object scope = comboScopes.getSelectedItem();
      if (scope != null)
         OptionsCache.put(getClass(), "scope", scope.toString());
      OptionsCache.put(getClass(), "find", textFind.getText());
      OptionsCache.put(getClass(), "replace",
            textReplace.getParagraph().getAsMarkup(false));
      super.dispose();

      dlg = null;
   }
}
