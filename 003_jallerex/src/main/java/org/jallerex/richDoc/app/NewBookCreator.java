/*
 * Writes a skeleton book into an output stream factory: a TOC that is a single chain of nested
 * sections, one empty Document for each section that has a file, and an element proxy index.
 * Section titles are localized strings chosen by DocumentClass, and a non-blank spec title
 * replaces the root title. Callers run createWholeDocument and then close, which writes the index
 * and closes the factory.
 */
package org.jallerex.richDoc.app;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

import org.jallerex.richDoc.docStructure.SectionProxy;
import org.jallerex.richDoc.model.Document;
import org.jallerex.richDoc.model.DocumentClass;
import org.jallerex.richDoc.model.DocumentExternals;
import org.jallerex.richDoc.model.ElementProxyIndex;
import org.jallerex.richDoc.model.WriteXmlContext;
import org.jallerex.utils.i18n.MyLocalizable;
import org.jallerex.utils.io.IOutputStreamFactory;
import org.jallerex.utils.io.ZipOutputStreamFactory;
import org.jallerex.utils.lang.StringUtils;

public class NewBookCreator extends MyLocalizable
{
    private IOutputStreamFactory factory;
    private DocumentClass docClass;
    private Locale language;
    /**
     * Filled by update for each created document and written out only in close.
     */
    ElementProxyIndex index = new ElementProxyIndex();
    private SectionProxy toc;
    private DocumentExternals externals;
    private NewBookSpec bookSpec;

    /**
     * Opens a zip on the spec's file and starts from empty externals; the spec is kept so its
     * title can replace the root title.
     */
    public NewBookCreator(NewBookSpec bookSpec) throws IOException
    {
      super(bookSpec.getLanguage());
      this.bookSpec=bookSpec;
      factory=new ZipOutputStreamFactory(new BufferedOutputStream(new FileOutputStream(bookSpec.getFile())));
      docClass=bookSpec.getClazz();
      language=bookSpec.getLanguage();
      externals=new DocumentExternals();
    }

    /**
     * Uses the given factory and externals; bookSpec stays null, so default titles are always
     * used.
     */
    public NewBookCreator(IOutputStreamFactory factory,
        DocumentClass docClass, Locale language, DocumentExternals externals)
        throws IOException
    {
      super(language);
      this.factory = factory;
      this.docClass = docClass;
      this.language = language;
      this.externals = externals;
    }

    public void createWholeDocument() throws IOException
    {
      try
      {
        // The TOC is written before any document, and the root is built at level 0.
        toc=createNewToc();
        toc.setDocClazz(docClass);
        toc.write(factory);
        externals.setToc(toc);
        createDocumentSection(toc,0);
      }
      finally
      {
      }
    }

    /**
     * The index must be written before the factory closes, so this runs after createWholeDocument.
     */
    public void close() throws IOException
    {
      index.writeXml(factory);
      if (factory!=null)
        factory.close();
    }


    /**
     * Level -1 tells the private overload to take the level from the proxy itself.
     */
    void createDocumentSection(SectionProxy section) throws IOException
    {
      createDocumentSection(section, -1);
    }
    /**
     * Recurses with level + 1 per depth, e.g. partedBook gives book 0, part 1, chapter 2. Only
     * proxies with a file produce a document, saved as ID + ".xml" and added to the index.
     */
    private void createDocumentSection(SectionProxy proxy,int level) throws IOException
    {
      if (level==-1)
        level=proxy.getLevel();
      if (proxy.hasFile())
      {
        Document doc=Document.createNew(proxy.getTitle());
        doc.setExternals(externals);
        doc.getRootSection().setID(proxy.getID());
        doc.getRootSection().setClazz(proxy.getClazz());
        doc.setDocumentClass(docClass);
        doc.setLocale(language);
        doc.setLevel(level);
        doc.save(new WriteXmlContext(factory,proxy.getID()+".xml"),false); //$NON-NLS-1$
        index.update(doc);
      }
      for (SectionProxy subSection : proxy)
        createDocumentSection(subSection,level+1);
    }

    /**
     * Titles are listed root first; each later title is nested one level under the previous. Any
     * other class throws UnsupportedOperationException.
     */
    protected SectionProxy createNewToc() throws IOException
    {
      switch (docClass)
      {
        case article:
        case note:
          return createNewToc(s("articleTitle")); //$NON-NLS-1$
        case book:
        case fineCounterBook:
          return createNewToc(s("newBook"), s("newChapter")); //$NON-NLS-1$ //$NON-NLS-2$
        case presentation:
          return createNewToc(s("newPresentation"), s("newSlide")); //$NON-NLS-1$ //$NON-NLS-2$
        case partedBook:
          return createNewToc(s("newBook"), s("newPart"), s("newChapter")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        case articleCollection:
          return createNewToc(s("newCollection"), s("article")); //$NON-NLS-1$ //$NON-NLS-2$
        case scormCourse:
          return createNewCourseToc();
        default:
          throw new UnsupportedOperationException();
      }
    }

    /**
     * Course and activity are set to have no file, so only the third-level content object becomes
     * a document.
     */
    private SectionProxy createNewCourseToc() throws IOException
    {
      SectionProxy toc = createNewToc(s("newCourse"), s("newActivity"), s("newContentObject")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      toc.setHasFile(false);
      toc.getChildren().get(0).setHasFile(false);
      return toc;
    }
    /**
     * Each title becomes one section with a unique token ID, added as the only child of the
     * previous one, so the result is a chain, not siblings. A spec title overwrites titles[0] in
     * the caller's array.
     */
    protected SectionProxy createNewToc(String... titles) throws IOException
    {
      SectionProxy root = null;
      SectionProxy parent = null;
      // a title given in the spec replaces the default root title
      if (bookSpec != null && bookSpec.getTitle() != null
          && !bookSpec.getTitle().trim().isEmpty())
      {
        titles[0] = bookSpec.getTitle();
      }
      for (String title : titles)
      {
        SectionProxy section = new SectionProxy(
            StringUtils.createUniqueToken(), title, true);
        if (root == null)
          root = section;
        else
          parent.getChildren().add(section);
        parent = section;
      }
      return root;
    }

}
