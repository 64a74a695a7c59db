/*
 * Prints a book's sections into a zip archive that sits next to the book file, working on a
 * low-priority background thread. printToFile starts the thread. printImpl then loads or creates
 * the element page map kept in that archive and collects the sections whose documents changed
 * since the archive was written, or every section when reuse is off. It runs up to three passes.
 * Each pass lays out the pending documents in one shared read-only RichView, records where the
 * following section starts, and queues again any section whose placement moved, so page numbers
 * settle.
 */
package org.jallerex.richDoc.app;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PrinterException;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;

import org.jallerex.richDoc.RichView;
import org.jallerex.richDoc.RichView.StyleCategory;
import org.jallerex.richDoc.docStructure.SectionProxy;
import org.jallerex.richDoc.io.IProfileLogger;
import org.jallerex.richDoc.io.ProfileBase;
import org.jallerex.richDoc.model.Document;
import org.jallerex.richDoc.model.DocumentVisitor;
import org.jallerex.richDoc.print.IRichViewPrinterProgressListener;
import org.jallerex.richDoc.print.RichViewPrinter;
import org.jallerex.utils.colors.ColorManager;
import org.jallerex.utils.concurrent.Concurrents;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.geom.geom2d.Size;
import org.jallerex.utils.gui.progress.ProgressDialog;
import org.jallerex.utils.i18n.MyLocalizable;
import org.jallerex.utils.io.IInputStreamFactory;
import org.jallerex.utils.io.IOutputStreamFactory;
import org.jallerex.utils.io.ZipInputStreamFactory;
import org.jallerex.utils.io.ZipOutputStreamFactory;
import org.jallerex.utils.lang.CollectionUtils;
import org.jallerex.utils.lang.Exceptions;
import org.jallerex.utils.lang.LowPriorityThread;
import org.jallerex.utils.lang.OptionsCache;
import org.jallerex.utils.lang.PathUtils;
import org.jallerex.utils.printing.ElementPageMap;
import org.jallerex.utils.printing.ElementPageMap.Domain;
import org.jallerex.utils.printing.PaperSize;
import org.jallerex.utils.swing.MySwingUtils;

public class BookPrinter extends MyLocalizable
{
    /**
     * The view made here is never editable and is reused for every document this printer lays out.
     */
    public BookPrinter(BookManager manager, IProfileLogger logger, Locale locale) throws IOException
    {
        super(locale);
        this.manager = manager;
        view = new RichView();
        view.setEditable(false);
        this.logger = logger;
    }
    
    private BookManager manager;
    private RichView view;
    private IInputStreamFactory factory;
    /**
     * When true, an existing archive is kept and only sections modified after it are printed. When
     * false, the archive is rewritten with an empty map and every section is printed.
     */
    private boolean reusePreviousMap = true;
    /**
     * Filled by printImpl and read again by doPrintingIteration to find sections needing a
     * reprint, so passes must run after printImpl has set it.
     */
    private Iterable<SectionProxy> sections;
    private static BufferedImage logo;
    /**
     * Written by the progress listener and read by printReport for the status text.
     */
    private int currentPage;
    private String currentTitle;
    /**
     * When non-null, only the section found in the table of contents under this id is printed.
     */
    private String sectionId;
    private ProfileBase profile;
    private IProfileLogger logger;
    
    protected static final String PDF_OUTPUT = "c:\\user\\jdoe\\KSMSA\\books\\test.pdf";
    
    public void setReusePreviousMap(boolean reusePreviousMap)
    {
        this.reusePreviousMap = reusePreviousMap;
    }
    
    /**
     * If the archive is missing or reuse is off, an empty map is first written into a new archive,
     * so the input factory always opens an existing file. That fresh map is returned directly;
     * otherwise the map is loaded from the archive. The opened factory stays in the field, and
     * printImpl closes it.
     */
    private ElementPageMap loadPageMap() throws IOException
    {
        File file = getPrintFileName();
        ElementPageMap map = null;
        if (!file.isFile() || !reusePreviousMap)
        {
            map = new ElementPageMap();
            ZipOutputStreamFactory zipOut = null;
            try
            {
                zipOut = new ZipOutputStreamFactory(file);
                map.write(zipOut);
            }
            finally
            {
                // Closing in finally ends the archive even when writing the map fails.
                if (zipOut != null) zipOut.close();
            }
        }
        factory = new ZipInputStreamFactory(file);
        if (map == null) map = ElementPageMap.load(factory);
        return map;
    }
    
    public File getPrintFileName()
    {
        return getPrintFileName(manager.getFile());
    }
    
    /**
     * Names a file in the same directory as the document: a dot, then the document name with its
     * extension changed to kprn.zip.
     */
    public static File getPrintFileName(File docPath)
    {
        return new File(docPath.getParent(), "." + PathUtils.changeExtension(docPath.getName(), "kprn.zip"));
    }
    
    /**
     * Returns the started thread so callers can join it. An IOException during printing is shown
     * in a dialog over the manager's view rather than thrown to the caller.
     */
    public Thread printToFile(final StyleCategory media) throws IOException
    {
        LowPriorityThread thread = new LowPriorityThread(s("printing"))
        {
            @Override
            public void run()
            {
                try
                {
                    printImpl(media);
                }
                catch (IOException e)
                {
                    ProgressDialog.reportException(manager.getView(), e);
                }
            }
        };
        thread.start();
        return thread;
    }
    
    private void printImpl(StyleCategory media) throws IOException
    {
        try
        {
            // Read before loadPageMap, which may rewrite the archive and move its time forward. A
            // missing archive gives 0, so every section modified after time 0 counts as dirty.
            long printFileModified = getPrintFileName().lastModified();
            ElementPageMap pageMap = loadPageMap();
            LinkedHashSet<String> dirtyFiles = new LinkedHashSet<String>();
            if (sectionId != null)
            {
                sections = Collections.singleton(manager.getToc().locateNode(sectionId));
            }
            else
            {
                sections = manager.getToc().getChildrenClosure(true);
            }
            for (SectionProxy proxy : sections)
            {
                // With reuse on, a section last modified at or before the archive time is skipped;
                // with reuse off, every section is queued.
                if (reusePreviousMap && manager.getLastModified(proxy.getID()) <= printFileModified) continue;
                dirtyFiles.add(proxy.getID());
            }
            // At most three passes run, and the loop stops early once a pass leaves no section to
            // reprint.
            for (int i = 0; i < 3 && !dirtyFiles.isEmpty(); i++)
            {
                doPrintingIteration(pageMap, dirtyFiles, media);
            }
        }
        finally
        {
            // Closes the factory opened by loadPageMap even when a pass throws.
            if (factory != null) factory.close();
        }
    }

    /**
     * When backColor is null nothing is drawn. Otherwise the whole page is filled with a gradient
     * from backColor to ColorManager.modifyColor(backColor, 0.5, 0), built on a copy of the page
     * rectangle scaled by 0.2 and 1.
     */
    public static void printPresentationBackground(Graphics2D g, Size size, int pageIndex, Color backColor, float fontSize)
    {
        if (backColor != null)
        {
            Rectangle r = new Rectangle(0, 0, size.getWidth(), size.getHeight());
            g.setPaint(r.scale(0.2, 1).createGradientPaint(backColor, ColorManager.modifyColor(backColor, 0.5, 0)));
            g.fill(r.toAwt());
        }
    }
    
    /**
     * Opens one modification of the archive and prints each dirty document into it. It then
     * compares the new page map with a snapshot taken first, queues any section whose placement
     * changed, and writes the updated map into the same modification.
     */
    private void doPrintingIteration(final ElementPageMap pageMap, final LinkedHashSet<String> dirtyFiles,
        final StyleCategory media) throws IOException
    {
        // A one-element holder lets the anonymous visitor use the factory, while the finally block
        // can still tell whether creating it succeeded.
        final IOutputStreamFactory[] outFactory = new IOutputStreamFactory[1];
        try
        {
            outFactory[0] = factory.createModificationFactory();
            // The snapshot must be taken before printing so needsReprint compares against the
            // previous pass.
            final ElementPageMap oldPageMap = pageMap.clone();
            // Iterates over a copy because the visitor removes entries from dirtyFiles during the
            // visit.
            manager.visitDocuments(CollectionUtils.createCopy(dirtyFiles), new DocumentVisitor()
            {
                public boolean visitDocument(Document document)
                {
                    try
                    {
                        currentTitle = document.getTitlePlainNonNull();
                        printDocument(document, outFactory[0], pageMap, media, new IRichViewPrinterProgressListener()
                        {
                            public void calculatingLinearView()
                            {
                                printReport(s("measuring"));
                            }
                            
                            public void pageLayedOut(int page)
                            {
                                currentPage = page;
                                printReport(s("pageBreaking"));
                            }

                            public void flushingPages()
                            {
                                printReport(s("flusing"));
                            }

                            public void pagesFlushed()
                            {
                                printReport(null);
                            }
                        });
                        // Only a document whose printing returned normally leaves the set; the
                        // check after the visit can add it back.
                        dirtyFiles.remove(document.getID());
                    }
                    catch (Throwable e)
                    {
                        Exceptions.wrap(e);
                    }
                    return false;
                }
            }, false);
            // Every section of the current run is checked, not just those printed in this pass,
            // since a shifted start page moves the sections after it.
            for (SectionProxy proxy : sections)
            {
                if (pageMap.needsReprint(proxy.getID(), oldPageMap)) dirtyFiles.add(proxy.getID());
            }
            pageMap.write(outFactory[0]);
        }
        finally
        {
            // Clears the status line after every pass, whether it succeeded or failed.
            printMessage(null);
            // finishModification is called only when a modification was actually opened.
            if (outFactory[0] != null) factory.finishModification();
        }
    }
    
    /**
     * Builds "[page] ", the printing text, the book title, then ": title" when a document title is
     * known and " [message]" when given. For example, page 12, book Guide, document Intro and a
     * null message give "[12] … Guide: Intro" with no trailing bracket.
     */
    private void printReport(String message)
    {
        printMessage("[" + currentPage + "] " 
            + s("printing") + " " + manager.getExternals().getToc().getTitlePlain() 
            + (currentTitle != null ? ": " + currentTitle : "")
            + (message != null ? " [" + message + "]" : ""));
    }
    
    /**
     * The message goes to the status bar of the enclosing RichDocEditorFrameBase, if one exists,
     * and to the logger when set.
     */
    private void printMessage(String message)
    {
        RichDocEditorFrameBase view = MySwingUtils.getAncestorOfClass(
            manager.getView(), RichDocEditorFrameBase.class);
        if (view != null) view.setMessage(message);
        if (logger != null) logger.info(message);
    }
    
    /**
     * When set, the profile's page settings replace the A4 portrait default in printDocument.
     */
    public void setProfile(ProfileBase profile)
    {
        this.profile = profile;
    }
    
    /**
     * Prints the document starting at the page stored in its domain, or at 0 when it has none, and
     * gets back the page where the next section begins. For example, a section started at page 10
     * that returns 14 gives the next section a domain at 14, unless it already starts there.
     */
    protected void printDocument(Document document, IOutputStreamFactory outFactory, ElementPageMap pageMap,
        StyleCategory media, IRichViewPrinterProgressListener listener) throws PrinterException
    {
        view.setDocument(document);
        RichViewPrinter printer = new RichViewPrinter(view, view.getStyles(media), media, true, null, pageMap);
        printer.setProgressListener(listener);
        Domain domain = pageMap.getDomain(document.getID());
        if (profile != null)
            printer.setProfile(profile);
        else printer.setPageFormat(PaperSize.A4.getPortrait());
        int nextPage = printer.printToFile(outFactory, domain != null ? domain.getPage() : 0, document.getID());
        SectionProxy nextSec = document.getToc().locateNode(document.getID()).getNext(true);
        // A following section that already starts on that page keeps its domain, and with it the
        // targets of its last printing, when it is not printed again.
        Domain next = nextSec != null ? pageMap.getDomain(nextSec.getID()) : null;
        if (nextSec != null && (next == null || next.getPage() != nextPage))
        {
            pageMap.createPrintDomain(nextSec.getID(), nextPage);
        }
    }
    
    /**
     * Opens an editor frame, waits on a separate thread until the manager's view holds a document,
     * then prints with PRINT styles, waits for that thread and exits.
     */
    public static void main(String[] args) throws IOException
    {
        MySwingUtils.initLookAndFeel();
        new OptionsCache(".test.xml");
        final BookEditorFrame frame = new BookEditorFrame(true, null);
        frame.setVisible(true);
        new Thread()
        {
            public void run()
            {
                // Polls every 50 ms and ignores interrupts, so the loop ends only once a document
                // is present.
                while (getDocument() == null)
                {
                    try { Thread.sleep(50); } catch (InterruptedException e) {}
                }
                try
                {
                    testPrint();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            
            private Document getDocument()
            {
                if (frame.getManager() == null) return null;
                RichView view = frame.getManager().getView(); 
                return view != null ? view.getDocument() : null;
            }
            
            private void testPrint() throws IOException
            {
                Thread thread = frame.getManager().printToFile(StyleCategory.PRINT);
                Concurrents.join(thread);
                // Exits the JVM once printing is done, which also closes the frame.
                System.exit(0);
            }
        }.start();
    }

    public void setLogger(IProfileLogger logger)
    {
        this.logger = logger;
    }

    /**
     * Affects the next printImpl run; null restores printing of the whole book.
     */
    public void setSectionID(String sectionId)
    {
        this.sectionId = sectionId;
    }
}
