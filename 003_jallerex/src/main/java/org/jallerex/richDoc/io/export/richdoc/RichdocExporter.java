/*
 * Exports a book of documents into one output written through a stream factory at the profile's
 * output path. processBook visits each document and removes TOC and index pages when configured.
 * It also records element locations in a merged index and writes the document split at the
 * configured level, collecting the IDs of split sections. run then marks those sections in a
 * shared toc taken from the first document. It writes that toc, the element index, the style
 * files, the user index and any bibliography. After the output is closed it may add a fulltext
 * search index to it.
 */
package org.jallerex.richDoc.io.export.richdoc;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Locale;

import org.jallerex.richDoc.app.BookManager;
import org.jallerex.richDoc.docStructure.SectionProxy;
import org.jallerex.richDoc.io.IProfileLogger;
import org.jallerex.richDoc.io.ProfileBase;
import org.jallerex.richDoc.io.export.ExporterBase;
import org.jallerex.richDoc.model.ContentElement;
import org.jallerex.richDoc.model.Document;
import org.jallerex.richDoc.model.DocumentExternals;
import org.jallerex.richDoc.model.DocumentVisitor;
import org.jallerex.richDoc.model.ElementProxy;
import org.jallerex.richDoc.model.ElementProxyIndex;
import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.model.IIndexEntryTarget;
import org.jallerex.richDoc.model.IndexEntry;
import org.jallerex.richDoc.model.IndexEntryTargetProxy;
import org.jallerex.richDoc.model.IndexPage;
import org.jallerex.richDoc.model.Section;
import org.jallerex.richDoc.model.TocPage;
import org.jallerex.richDoc.model.WriteXmlContext;
import org.jallerex.richDoc.search.IndexFile;
import org.jallerex.richDoc.style.StyleFile;
import org.jallerex.richDoc.style.StyleValue;
import org.jallerex.utils.io.AbstractOutputStreamFactory;
import org.jallerex.utils.io.IInputStreamFactory;
import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.io.IOutputStreamFactory;
import org.jallerex.utils.io.InputStreamFactoryWrapper;
import org.jallerex.utils.lang.Exceptions;
import org.jallerex.utils.profile.Profile;

public class RichdocExporter extends ExporterBase {

   public RichdocExporter(Profile profile, Locale locale, IProfileLogger logger) {
      super(profile, locale, logger);
   }

   /**
    * IDs of sections that the splitting writer put into their own files, gathered across all
    * documents; updateToc turns them into hasFile flags.
    */
   private HashSet<String> splitSections = new HashSet<String>();
   private IOutputStreamFactory zipOut;
   private WriteXmlContext context;
   /**
    * Deep clone of the first visited document's toc, shared by all documents; later documents only
    * fill in missing decorated numbers on it.
    */
   private SectionProxy toc;
   /**
    * Taken from the first visited document; the styles, user index and bibliography written at the
    * end all come from it.
    */
   protected DocumentExternals externals;
   /**
    * Element proxies merged from every document, each carrying the ID of the split section that
    * holds its element.
    */
   private ElementProxyIndex index = new ElementProxyIndex();
   /**
    * Assigned only in createProfile; every method reads its options through this field, so it must
    * be set before run.
    */
   private ProfileBase profile;

   @Override
   public void run() throws IOException
   {
      zipOut = null;
      try {
         zipOut = AbstractOutputStreamFactory.createFactory(profile.getOutputPath());
         context = new WriteXmlContext(zipOut, null);
         context.setSplitLevel(getSplitLevel());
         processBook();
         // Must follow processBook, which fills splitSections, and precede writeUserIndex, whose
         // getOuterId depends on the hasFile flags set here.
         updateToc(toc);
         toc.write(zipOut);
         index.writeXml(zipOut);
         saveStyles(externals.getDocumentStyles(), "documentStyles.xml");
         saveStyles(externals.getViewStyles(), "viewStyles.xml");
         writeUserIndex();
         // The help viewer reads it to number the cites and fill the bibliography page.
         if (externals.hasBibliography()) {
            externals.getBibliography().writeXml(zipOut);
         }
         context.close();
      } finally {
         if (zipOut != null) {
            zipOut.close();
         }
      }

      // Runs only after the output is closed, because indexing reads the finished output and then
      // reopens it for modification; the option defaults to true.
      if (profile.getValue("fulltextSearchIndex", true).booleanValue()) {
         generateFulltextSearchIndex();
      }
   }

   private void generateFulltextSearchIndex() throws IOException {
      info("Building fulltext search index.");
      File outName = IOUtils.getTempFile();
      try {
         IndexFile.buildIndexFile(outName.getPath(), profile.getOutputPath().getPath());
         IInputStreamFactory inf = null;
         try {
            inf = InputStreamFactoryWrapper.createInputStreamFactory(profile.getOutputPath());
            // The temporary index is copied in as fulltext.idx, and finishModification commits the
            // change before the factory is closed.
            IOutputStreamFactory outf = inf.createModificationFactory();
            IOUtils.copyStream(outf, "fulltext.idx", outName.getPath());
            inf.finishModification();
         } finally {
            if (inf != null) {
               inf.close();
            }
         }
      } finally {
         // The temporary file is deleted even when building or copying fails.
         outName.delete();
      }
   }

   // sets outer ids of section targets in user index before writing it
   private void writeUserIndex() throws IOException {
      if (externals.getUserIndex() == null) {
         return;
      }
      for (IndexEntry e : externals.getUserIndex()) {
         IIndexEntryTarget[] targets = e.getTargets();
         if (targets != null) {
            for (int i=0; i<targets.length; i++) {
               ((IndexEntryTargetProxy)targets[i]).setOuterId(getOuterId(targets[i].getInnerSectionID()));
            }
         }
      }
      externals.getUserIndex().writeXml(zipOut);
   }

   private String getOuterId(String sectionId) {
      SectionProxy proxy = toc.locateNode(sectionId);
      // Climbs to the nearest ancestor that has its own file; with split level 1, a level-3
      // section resolves to its level-1 ancestor if that one was split out.
      while (proxy != null && !proxy.hasFile()) {
         proxy = proxy.getParent();
      }
      // If the section is not in the toc or no ancestor has a file, the section's own ID is used.
      return proxy != null ? proxy.getID() : sectionId;
   }

   private void saveStyles(StyleFile styles, String fileName) throws IOException {
      if (styles != null) {
         styles.save(zipOut, fileName);
      }
   }

   private void updateToc(SectionProxy section) {
      // Flags are set false for every other section, so hasFile reflects only this export.
      if (splitSections.contains(section.getID())) {
         section.setHasFile(true);
      } else {
         section.setHasFile(false);
      }

      for (SectionProxy child : section) {
         updateToc(child);
      }
   }

   private void processBook() throws IOException {
         BookManager.visitBook(profile.getInputPath(), new DocumentVisitor() {
         @Override
         public boolean visitDocument(Document document) {
            // Only the first document's toc is kept.
            if (toc == null) {
               toc = document.getToc().deepClone();
            }
            for (IContentElement element : document.getRootSection().getChildrenClosure(true)) {
               if (element instanceof TocPage) {
                  // omitToc and omitIndex default to true, so these pages are dropped unless the
                  // profile turns the option off.
                  if (profile.getValue("omitToc", true).booleanValue())  {
                     ContentElement.remove(element);
                  }
               }
               if (element instanceof IndexPage) {
                  if (profile.getValue("omitIndex", true).booleanValue())  {
                     ContentElement.remove(element);
                  }
               }
               if (profile.getValue("omitLocalizationInfo", true).booleanValue()) {
                  ContentElement.setCustomStyleValue(element, new StyleValue("currentMaster", null));
                  ContentElement.setCustomStyleValue(element, new StyleValue("lastMaster", null));
               }

               // place information about elements that are in this chapter into the index
               if (element.hasID()) {
                  ElementProxy proxy = document.getExternals().getElementProxyIndex().get(element.getID());
                  if (proxy != null) {
                     // The clone gets the outer ID, leaving the proxy in the document's own index
                     // unchanged.
                     proxy = proxy.clone();
                     proxy.setOuterId(getSplitSectionId(element));
                     index.put(proxy.getID(), proxy);
                  }
               }

               // toc sections without a decorated number get the number of the section in the document
               if (element.hasID() && element instanceof Section) {
                  SectionProxy proxy = toc.locateNode(element.getID());
                  // Decorated numbers already in the toc are kept; only missing ones are filled
                  // in.
                  if (proxy != null && proxy.getDecoratedNumber() == null) {
                     proxy.setDecoratedNumber(ContentElement.getDecoratedNumber((Section)element));
                  }
               }
            }

            if (externals == null) {
               externals = document.getExternals();
            }
            logger.info(document.getTitlePlainNonNull());
            try {
               // Writing starts at the document's own node in its toc, looked up by the document
               // ID.
               writeDocument(document, document.getToc().locateNode(document.getID()));
            } catch (IOException e) {
               // visitDocument cannot throw checked exceptions, so the IOException is wrapped.
               throw Exceptions.wrap(e);
            }
            return false;
         }
      }, getLocale());
   }

   protected String getSplitSectionId(IContentElement element) {
      // Reached after climbing past the top parent: the element lies in no split section.
      if (element == null) {
         return null;
      }
      if (element.hasID() && element instanceof Section) {
         // A section qualifies only if it has an ID, is shown in the toc and has level at most the
         // split level; with the default of 0, a level-1 section never qualifies.
         if (((Section)element).showInToc() && ((Section)element).getLevel() <= getSplitLevel()) {
            return element.getID();
         }
      }
      return getSplitSectionId(element.getContentParent());
   }

   private Integer getSplitLevel() {
      return profile.getValue("splitLevel", 0);
   }

   protected void writeDocument(Document document, SectionProxy node) throws IOException {
      Document.SplittingWriter writer = document.new SplittingWriter(context);
      // The writer starts from a clone of the document's toc node at that node's level; the IDs of
      // the sections it wrote as separate files are then added to splitSections.
      writer.writeDocumentSections(node.clone(), document.getRootSection(), node.getLevel());
      splitSections.addAll(writer.getSplitSections());
   }

   @Override
   protected ProfileBase createProfile(Profile profile) {
      // Also stores the created profile in the field that the other methods read.
      return this.profile = new ProfileBase(profile) {
      };
   }

}
