/*
 * Builds or refreshes a per-locale "slave" zip beside the book: a copy of every master document
 * whose IDs all get the suffix "_" + locale, with earlier translated paragraphs carried over.
 * updateSlave backs up any existing slave, then scanOldSlave reads it and fills three instance
 * fields: the paragraphs that carry a lastMaster value, the old user index and the old string
 * table. New externals are then cloned from the master's with suffixed IDs, and each master
 * document is cloned, relinked, merged with the stored paragraphs and written into the zip.
 * scanOldSlave must run before convertUserIndex and the document visit, since both read the fields
 * it fills.
 */
package org.jallerex.richDoc.app;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

import org.jallerex.richDoc.docStructure.SectionProxy;
import org.jallerex.richDoc.model.Bibliography;
import org.jallerex.richDoc.model.CloneContext;
import org.jallerex.richDoc.model.ContentElement;
import org.jallerex.richDoc.model.Document;
import org.jallerex.richDoc.model.DocumentBuildContext;
import org.jallerex.richDoc.model.DocumentExternals;
import org.jallerex.richDoc.model.DocumentVisitor;
import org.jallerex.richDoc.model.ElementProxy;
import org.jallerex.richDoc.model.HyperLink;
import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.model.IStyleElement;
import org.jallerex.richDoc.model.IndexEntry;
import org.jallerex.richDoc.model.Paragraph;
import org.jallerex.richDoc.model.Section;
import org.jallerex.richDoc.model.StringTable;
import org.jallerex.richDoc.model.StyleElement;
import org.jallerex.richDoc.model.UserIndex;
import org.jallerex.richDoc.model.WriteXmlContext;
import org.jallerex.richDoc.style.StyleValue;
import org.jallerex.utils.gui.progress.ProgressDialog;
import org.jallerex.utils.io.IInputStreamFactory;
import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.io.InputStreamFactoryWrapper;
import org.jallerex.utils.io.ZipOutputStreamFactory;
import org.jallerex.utils.lang.Exceptions;
import org.jallerex.utils.lang.PathUtils;
import org.jallerex.utils.lang.RunnableArg;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.lang.XmlMarkup;

public class LocalizedSlaveProcessor
{
  private BookManager manager;
  /**
   * Target locale; its toString is the suffix for the zip name and for every cloned ID, e.g.
   * Locale.GERMANY gives "_de_DE".
   */
  private Locale locale;
  /**
   * Used only to load the old slave documents in scanOldSlave.
   */
  private Locale uiLocale;
  private ProgressDialog dialog;

  public LocalizedSlaveProcessor(BookManager manager, ProgressDialog dialog,
      Locale locale, Locale uiLocale)
  {
    this.manager = manager;
    this.locale = locale;
    this.uiLocale = uiLocale;
    this.dialog = dialog;
  }

  public void updateSlave() throws IOException
  {
    // The slave name is the book path with its extension removed, plus "_" + locale + ".zip".
    File slavePath = new File(
        PathUtils.removeExtension(manager.getBookPath()) + "_" + locale
            + ".zip");
    // The backup is taken before anything else runs, because the ZipOutputStreamFactory opened
    // later on the same path rewrites it; scanOldSlave still reads the original file first.
    if (slavePath.isFile())
    {
      File backup = PathUtils.getBackupName(slavePath);
      IOUtils.copyFile(slavePath, backup);
    }
    scanOldSlave(slavePath);

    dialog.setTitle("Creating new slave");
    // One-element array so the anonymous visitor and the finally block can share a factory that is
    // only created inside the try.
    final ZipOutputStreamFactory[] outFactory = new ZipOutputStreamFactory[1];
    final DocumentExternals newExternals = new DocumentExternals(locale);
    final DocumentExternals externals = manager.getExternals();
    newExternals.setToc(externals.getToc().deepClone());
    newExternals.setElementProxyIndex(
        externals.getElementProxyIndex().decoratingClone("_" + locale));
    // A string table loaded from the old slave takes precedence; only when there was none is the
    // master's table object set.
    if (oldStringTable != null)
      newExternals.setStringTable(oldStringTable);
    else
      newExternals.setStringTable(manager.getExternals().getStringTable());
    // clone whole externals, creating new IDs
    final UserIndex newUserIndex = convertUserIndex(newExternals, externals);
    // The returned bibliography is not used here; the clone is already stored in newExternals,
    // with no ID suffixing.
    convertBibliography(newExternals, externals);
    // The TOC was deep-cloned above, so suffixing these IDs leaves the master TOC unchanged;
    // proxies with a null ID are skipped.
    for (SectionProxy p : newExternals.getToc().getChildrenClosure(false))
      if (p.getID() != null)
        p.setId(p.getID() + "_" + locale);

    try
    {
      outFactory[0] = new ZipOutputStreamFactory(slavePath);
      // The visitor returns whether forceParagraphIds gave the master document new paragraph IDs,
      // so that result is what visitAllDocuments receives.
      manager.visitAllDocuments(new DocumentVisitor()
      {
        @Override
        public boolean visitDocument(Document document)
        {
          dialog.setSubTitle(document.getTitlePlainNonNull());
          try
          {
            CloneContext context = new CloneContext()
            {
              @Override
              public String createCloneID(String id)
              {
                // Every clone ID is the master ID plus the same suffix, so links, index entries
                // and old paragraphs can be found again as master ID + "_" + locale.
                return id + "_" + locale; //$NON-NLS-1$
              }

              
              // Maps each master index entry onto the new user index by suffixed ID, e.g. "e7"
              // with locale de looks up "e7_de"; entries with no match are dropped, and an empty
              // result gives null, not an empty array.
              @Override
              public IndexEntry[] cloneIndexEntries(IndexEntry[] indexEntries)
              {
                ArrayList<IndexEntry> cloned = new ArrayList<>();

                for (IndexEntry e : indexEntries)
                {
                  IndexEntry newE = newUserIndex != null
                      ? newUserIndex.getEntryById(e.getId() + "_" + locale)
                      : null;
                  if (newE != null)
                    cloned.add(newE);
                }
                return !cloned.isEmpty()
                    ? cloned.toArray(new IndexEntry[cloned.size()])
                    : null;
              }
            };
            context.setUniqueId(true);
            // Runs before cloning so each master paragraph has an ID and its clone gets the same
            // suffixed ID on every run; that stable ID is what reuseSlaveParagraphs matches
            // against. This changes the master document itself.
            boolean originalChanged = forceParagraphIds(document.getRootSection());
            Document clone = context.cloneObject(document);
            clone.setLocale(locale);
            clone.setExternals(newExternals);
            // Links are retargeted only after the clone has the new externals, and old
            // translations are merged in before numbering and saving.
            fixProxiedHyperlinks(clone, newExternals);
            reuseSlaveParagraphs(oldSlaveParagraphs, clone.getRootSection(), newExternals);

            // Each clone becomes its own zip entry named clone ID + ".xml", written as a fragment
            // into the shared factory.
            WriteXmlContext writeContext = new WriteXmlContext(outFactory[0],
                clone.getID() + ".xml"); //$NON-NLS-1$
            writeContext.setFragment(true);
            BookManager.updateExternals(clone, newExternals, null);
            BookManager.renumberFile(clone, newExternals, null, true);
            clone.save(writeContext, false);
            writeContext.close(false);
            return originalChanged;
          }
          catch (IOException e)
          {
            // visitDocument cannot throw a checked IOException, so it is wrapped.
            throw Exceptions.wrap(e);
          }
        }
      }, true);

      // Externals are saved after all documents so they include what updateExternals added for
      // each clone.
      newExternals.save(outFactory[0]);
    }
    finally
    {
      // The null check covers a failure inside the ZipOutputStreamFactory constructor, before any
      // factory exists.
      if (outFactory[0] != null)
        outFactory[0].close();
    }
  }


  /**
   * Gives glossary definition paragraphs IDs in the master, clones the index with suffixed IDs
   * (passing the old slave paragraphs to decoratingClone), then copies lastMaster and components
   * from matching old entries. Returns null when the master has no user index.
   */
  private UserIndex convertUserIndex(DocumentExternals newExternals,
      DocumentExternals externals)
  {
    UserIndex newUserIndex;
    if (externals.getUserIndex() != null)
    {
      forceUserIndexIds(externals, externals.getUserIndex());
      newExternals
          .setUserIndex(externals.getUserIndex().decoratingClone("_" + locale, externals, oldSlaveParagraphs)); //$NON-NLS-1$
      newUserIndex = newExternals.getUserIndex();
      reuseUserIndex(newUserIndex);
    }
    else
      newUserIndex = null;
    return newUserIndex;
  }


  /**
   * Clones the master bibliography into newExternals without renaming anything; returns null when
   * the master has none.
   */
  private Bibliography convertBibliography(DocumentExternals newExternals,
      DocumentExternals externals)
  {
    Bibliography newBibliography;
    if (externals.getBibliography() != null)
    {
      newExternals.setBibliography(externals.getBibliography().clone());
      newBibliography = newExternals.getBibliography();
    }
    else
      newBibliography = null;
    return newBibliography;
  }

  /**
   * Cloned hyperlinks still point at master proxies; each one is looked up again in the new
   * externals by its target ID + "_" + locale. Only links whose style parent has editable children
   * are changed, and targets of other types are left as they are.
   */
  protected void fixProxiedHyperlinks(Document clone,
      DocumentExternals newExternals)
  {
    for (IStyleElement element : clone.getRootSection().getStyleElements())
    {
      if (element instanceof HyperLink
          && element.getStyleParent().areChildrenEditable())
      {
        HyperLink h = (HyperLink) element;
        if (h.getTarget() instanceof ElementProxy)
          h.setTarget(newExternals.getElementProxyIndex()
              .get(((ElementProxy) h.getTarget()).getID() + "_" + locale));
        else if (h.getTarget() instanceof SectionProxy)
          h.setTarget(newExternals.getToc().locateNode(
              ((SectionProxy) h.getTarget()).getID() + "_" + locale));
      }
    }
  }

  /**
   * Each glossary definition is parsed into a Section, its paragraphs get IDs, and it is written
   * back as markup (no root tag, uneditable parts included) so the IDs stay in the master entry
   * before the index is cloned.
   */
  private void forceUserIndexIds(DocumentExternals externals, UserIndex userIndex)
  {
    for (IndexEntry entry : userIndex)
    {
      Section sec = entry.getGlossaryDef(externals);
      if (sec != null)
      {
        forceParagraphIds(sec);
        entry.setGlossaryDef(sec.getAsMarkup(
            new ContentElement.GetMarkupContext().setRootTag(false).setWriteUneditable(true)));
      }
    }
  }

  /**
   * Snapshot of a paragraph from the old slave: its inner markup and the master markup recorded as
   * lastMaster, both kept as strings.
   */
  public static class OldSlaveParagraph
  {
    private String markup;
    private String lastMaster;

    public OldSlaveParagraph(String markup, XmlMarkup lastMaster)
    {
      this.markup = markup;
      this.lastMaster = lastMaster != null ? lastMaster.getMarkup() : null;
    }

    @Override
    public String toString()
    {
      // Shortened to 120 characters for display.
      return StringUtils.shorten(markup, 120);
    }
  }

  /**
   * Keyed by the paragraph ID found in the slave, which already carries the locale suffix. Filled
   * only by scanOldSlave.
   */
  private Hashtable<String, OldSlaveParagraph> oldSlaveParagraphs = new Hashtable<>();
  private UserIndex oldUserIndex;
  private StringTable oldStringTable;

  /**
   * If no slave file exists, nothing is loaded and the fields keep their defaults: an empty table
   * and null index and string table. Otherwise the externals are read first for the index, the
   * string table and glossary paragraphs, the factory is closed, and then every slave document is
   * scanned using uiLocale.
   */
  private void scanOldSlave(File slavePath) throws IOException
  {
    dialog.setTitle("Scanning old slave");

    if (slavePath.isFile())
    {
      IInputStreamFactory factory = null;
      try
      {
        factory = InputStreamFactoryWrapper.createInputStreamFactory(slavePath);
        DocumentExternals externals = new DocumentExternals();
        externals.maybeLoad(factory);
        oldUserIndex = externals.getUserIndex();
        oldStringTable = externals.getStringTable();
        if (oldUserIndex != null)
          for (IndexEntry entry : oldUserIndex)
          {
            Section sec = entry.getGlossaryDef(externals);
            if (sec != null)
              saveSlaveParagraphs(sec);
          }
      }
      finally
      {
        if (factory != null)
          factory.close();
      }

      BookManager.visitBook(slavePath, new DocumentVisitor()
      {
        @Override
        public boolean visitDocument(Document document)
        {
          dialog.setSubTitle(document.getTitlePlainNonNull());
          saveSlaveParagraphs(document.getRootSection());
          return false;
        }
      }, uiLocale);
    }
  }

  /**
   * Records each paragraph that has an ID and a lastMaster custom style value; others are skipped.
   * A later paragraph with the same ID replaces the earlier entry.
   */
  private void saveSlaveParagraphs(Section section)
  {
    for (IContentElement c : section.getChildrenClosure(false))
    {
      if (c instanceof Paragraph)
      {
        Paragraph para = (Paragraph) c;
        if (para.hasID())
        {
          OldSlaveParagraph paraEntry = new OldSlaveParagraph(
              para.getAsMarkup(new ContentElement.GetMarkupContext().setRootTag(false)),
              para.getCustomStyleValue("lastMaster", (XmlMarkup) null)); //$NON-NLS-1$
          if (paraEntry.lastMaster != null)
            oldSlaveParagraphs.put(para.getID(), paraEntry);
        }
      }
    }
  }

  /**
   * Old and new entries are matched by ID, both already suffixed; matching entries take the old
   * lastMaster and components. The index is sorted even when there is no old index.
   */
  private void reuseUserIndex(UserIndex newUserIndex)
  {
    if (oldUserIndex != null)
    {
      for (IndexEntry newEntry : newUserIndex)
      {
        IndexEntry oldEntry = oldUserIndex.getEntryById(newEntry.getId());
        if (oldEntry != null)
        {
          newEntry.setLastMaster(oldEntry.getLastMaster());
          newEntry.setComponents(oldEntry.getComponents());
        }
      }
    }
    newUserIndex.sort();
  }

  /**
   * For each editable paragraph of the clone, currentMaster is set to the master markup. If the
   * old slave had a paragraph with that ID, lastMaster is restored, currentMaster is cleared when
   * the master text equals lastMaster, and the children are replaced by the old translated
   * content; otherwise the paragraph keeps the master content.
   */
  public static void reuseSlaveParagraphs(Hashtable<String, OldSlaveParagraph> oldSlaveEntries,
      Section section, final DocumentExternals newExternals)
  {
    for (IContentElement c : section.getChildrenClosure(false))
    {
      if (c instanceof Paragraph && c.areChildrenEditable())
      {
        Paragraph para = (Paragraph) c;
        // Computed before any children are replaced, so it holds the master text rather than the
        // translation.
        XmlMarkup masterValue = new XmlMarkup(((Paragraph) c).getAsMarkup(
            new ContentElement.GetMarkupContext().setRootTag(false).setExternalize(true)));
        OldSlaveParagraph oldEntry = oldSlaveEntries.get(para.getID());
        if (oldEntry != null)
        {
          if (oldEntry.lastMaster != null)
            para.setCustomStyleValue(
                new StyleValue("lastMaster", new XmlMarkup(oldEntry.lastMaster))); //$NON-NLS-1$
          StyleElement.setCustomStyleValue(c,
              new StyleValue("currentMaster", masterValue //$NON-NLS-1$
                  .getMarkup().equals(oldEntry.lastMaster) ? null : masterValue));
          // The old markup is parsed in a build context bound to the new externals and locale, so
          // its references resolve against the slave.
          Paragraph newPara = Paragraph.fromMarkup(oldEntry.markup,
              para.getTagName(), new RunnableArg<DocumentBuildContext>() {

                @Override
                public void run(DocumentBuildContext arg)
                {
                  arg.getDocument();
                  arg.setExternals(newExternals);
                  arg.setLocale(newExternals.getLocale());
                }});
          // Only the children are swapped; the paragraph object keeps its ID and the style values
          // set above.
          para.removeAllChildren();
          newPara.moveChildrenTo(para);
        }
        else
          StyleElement.setCustomStyleValue(c,
              new StyleValue("currentMaster", masterValue)); //$NON-NLS-1$
      }
    }
  }

  /**
   * Calls getID, discarding the result, on each paragraph without an ID, and returns true if any
   * such paragraph was found.
   */
  public static boolean forceParagraphIds(Section sec)
  {
    boolean originalChanged = false;
    for (IContentElement c : sec.getChildrenClosure(false))
    {
      if (c instanceof Paragraph && !c.hasID())
      {
        c.getID();
        originalChanged = true;
      }
    }
    return originalChanged;
  }
}
