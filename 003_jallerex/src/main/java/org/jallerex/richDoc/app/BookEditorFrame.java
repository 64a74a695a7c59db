/*
 * Main window of the book editor. At most one BookManager at a time ties the rich text view and
 * the section tree to a book file, and every open path goes through openBook(), which disposes the
 * old manager first. The frame keeps the last book and the last folder in OptionsCache so the next
 * start can reopen them. It also lists recent books, each wrapped as a BookFile, in a history
 * table. Import commands bring sections or documents from another book, from the scratch pad, or
 * from a profile-driven importer into the open book.
 */
package org.jallerex.richDoc.app;

import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.logging.Level;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.jallerex.richDoc.RichView;
import org.jallerex.richDoc.app.menu.BookEditorFrameMenu;
import org.jallerex.richDoc.docStructure.SectionProxy;
import org.jallerex.richDoc.docStructure.SectionProxyTreeCellRenderer;
import org.jallerex.richDoc.gui.wizNew.NewDocumentWizard;
import org.jallerex.richDoc.io.IProfileLogger;
import org.jallerex.richDoc.io.imPort.ImporterBase;
import org.jallerex.richDoc.model.Document;
import org.jallerex.richDoc.model.DocumentBuildContext;
import org.jallerex.richDoc.model.JarImageSourceInfo;
import org.jallerex.richDoc.model.Paragraph;
import org.jallerex.richDoc.model.Section;
import org.jallerex.richDoc.swing.RichBaloon;
import org.jallerex.richDoc.swing.RichFieldTableRenderer;
import org.jallerex.utils.gui.progress.ProgressDialog;
import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.io.ZipInputStreamFactory;
import org.jallerex.utils.lang.ArrayUtils;
import org.jallerex.utils.lang.OptionsCache;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.lang.TimeSpanFormat;
import org.jallerex.utils.lang.TooltipProvider;
import org.jallerex.utils.logging.CmdLineLogSpecs;
import org.jallerex.utils.logging.LoggerUtils;
import org.jallerex.utils.misc.cmdLine.CmdLineProcessor;
import org.jallerex.utils.misc.console.ConsoleDialog;
import org.jallerex.utils.misc.splash.SplashScreenWithVersion;
import org.jallerex.utils.profile.Profile;
import org.jallerex.utils.swing.DragDropTree;
import org.jallerex.utils.swing.MyDialog;
import org.jallerex.utils.swing.MyMenu;
import org.jallerex.utils.swing.MySwingUtils;
import org.jallerex.utils.swing.SimpleTableCellRenderer;
import org.jallerex.utils.swing.TreeModelBase;

public class BookEditorFrame extends RichDocEditorFrameBase {

    private BookManager manager;
    private BookEditorFrameMenu menuBar;

    @Override
    protected void lruItemClicked(Object id) {
        openBook(((BookFile)id).getFile());

    }

    @Override
    public void setVisible(boolean visible) {
        // The renderers are installed before the frame becomes visible so the history table never
        // paints with default cell text.
        installHistoryRenderer(tableLru);
        super.setVisible(visible);
    }

    @Override
    protected void installHistoryRenderer(JTable table) {

        table.getColumnModel().getColumn(0).setCellRenderer(new RichFieldTableRenderer() {

            @Override
            protected Paragraph getCellParagraph(Object value,
                                                 int row,
                                                 int column) {
                String title = null;
                if (value instanceof BookFile) {
                    // Column 0 shows the book's document title read from the file, rendered as
                    // markup; a missing title falls back to a single space.
                    title = Document.getTitle(((BookFile)value).getFile());
                }
                return Paragraph.fromMarkup(title != null ? title : " ");
            }

        });

        table.getColumnModel().getColumn(1).setCellRenderer(new SimpleTableCellRenderer() {

            @Override
            protected String getCellText(Object value) {
                File path = ((BookFile)value).getFile();
                long mod = path.lastModified();
                // A last-modified time of 0 means the file is missing or unreadable, so "N/A" is
                // shown instead of an elapsed time.
                return mod != 0L ? new TimeSpanFormat(System.currentTimeMillis() - mod).format() : "N/A";
            }

        });

        super.installHistoryRenderer(table);
    }

    @Override
    protected RichView createRichView() {
        return new RichView() {

            @Override
            public java.awt.Frame printPreview() {
                // Print preview is replaced by printing the whole book to a file with the PRINT
                // style category; returning null means no preview frame is opened.
                manager.printToFile(StyleCategory.PRINT);
                return null;
            };

        };
    }

    public BookEditorFrame(boolean shutdownOnClose,
                           final File file) {
        super(shutdownOnClose);

        RichBaloon.installExceptionHandler(this);
        setIconImage(ResourceManager.getImage("bookEditorIcon32.png", BookEditorFrame.class));

        // Deferred to the event thread so the frame is fully built before a book is loaded; the
        // splash screen is disposed in finally even if opening fails.
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                try {
                    if (file != null) {
                        // A book given on the command line also becomes the one reopened on the
                        // next start.
                        setRestoreLastBook(file);
                        openBook(file);
                    }
                    else {
                        String lastBook = OptionsCache.get(BookEditorFrame.class, "lastBook");
                        // The remembered book is reopened only if it still exists as a file;
                        // otherwise the UI starts disabled, with no book.
                        if (lastBook != null && new File(lastBook).isFile()) {
                            openBook(new File(lastBook));
                        }
                        else {
                            enableUi(false);
                        }
                    }
                    BookEditorFrameMenu.create(BookEditorFrame.this);
                }
                finally {
                    SplashScreenWithVersion.disposeLater();
                }
            }
        });

    }

    @Override
    protected void addMenuBar() {
        setJMenuBar(menuBar = BookEditorFrameMenu.create(this));
    }

    @Override
    protected Object createLruItem(String item) {
        File file = new File(item);
        return file.isFile() ? new BookFile(file) : null;
    }

    @Override
    protected String getFrameTitle() {
        return "Book Editor";
    }

    public static void main(final String[] args2) throws IOException {
        MySwingUtils.initLookAndFeel();
        ConsoleDialog.initialize();
        LoggerUtils.setConsoleOutput(java.util.logging.Logger.getLogger("org.jallerex."), Level.FINEST);
        String[] args = args2;
        if (!ArrayUtils.contains("-nosplash", args)) {
            new SplashScreenWithVersion(ScratchPadMain.class, "bookEditor", "1.0.11 beta", "25 Jul, 2008");
        }
        else {
            // The flag is removed here so the command-line parser does not get an unknown
            // argument.
            args = ArrayUtils.deleteValue(args, "-nosplash");
        }
        BookEditorCmdLine cmdLine = new BookEditorCmdLine(args);
        new BookEditorFrame(true, cmdLine.fileName != null ? new File(cmdLine.fileName) : null);
    }

    private static class BookEditorCmdLine extends CmdLineLogSpecs {

        private String fileName;
        private String[] classPath;
        private String optionsFile;

        public BookEditorCmdLine(final String[] args) {
            super(args);
        }

        /**
         * Only one positional argument is allowed: the book file to open.
         */
        protected void processArg() {
            if (fileName != null) {
                error("only one argument expected");
            }
            fileName = next();
        }

        @Override
        protected void processFlag() {
            if (equals("-options")) {
                optionsFile = next();
            }
            else if (equals("-cp")) {
                // Each -cp value is a semicolon-separated list, and repeated -cp flags add to the
                // same array.
                classPath = ArrayUtils.addValues(classPath, next().split(";"));
            }
            else if (equals("-lang")) {
                // Sets the default locale for Swing components created after this point.
                JComponent.setDefaultLocale(StringUtils.getLocale(next()));
            }
            else {
                super.processFlag();
            }
        }

        /**
         * Shows the message and exits with status 1; the throw only satisfies the return type and
         * is never reached.
         */
        protected CmdLineProcessor.Exception error(final String message) {
            MySwingUtils.showError(null, message);
            System.exit(1);
            throw new IllegalStateException();
        }

        @Override
        protected void postCheck() {
            // Runs after all arguments are parsed. The options cache is created here, before any
            // OptionsCache.get or put, and the default file lives under the user's home folder.
            JarImageSourceInfo.setClassPath(classPath);
            new OptionsCache(optionsFile != null ? optionsFile : IOUtils.getUserHome() +
                "/jallerex/.options/.bookEditor.xml");
            super.postCheck();
        }
    }

    private BookEditorTree getTreeIndex() {
        // Safe cast only because createTreeIndex() always builds a BookEditorTree.
        return (BookEditorTree)treeGlobalToc;
    }

    @Override
    protected DragDropTree createTreeIndex() {
        return new BookEditorTree(new BookEditorTreeController(this));
    }

    @Override
    public void dispose() {
        super.dispose();
    }

    public void save() {
        if (manager != null) {
            manager.saveCurrent();
            // The status message is shown for 5000 ms, that is five seconds.
            setMessage(s("documentSaved"), 5000);
        }
    }

    public void newBook() {
        // The wizard returns null when cancelled, and then nothing changes.
        File file = NewDocumentWizard.launch(this);
        if (file != null) {
            resetManager();
            openBook(file);
        }
    }

    public void openBook(final File file) {
        // Runs on the AWT thread because the view, the tree and the menus are changed.
        MySwingUtils.invokeInAwt(new Runnable() {

            @Override
            public void run() {
                // The path is remembered before loading, so it is stored even when loading throws.
                setRestoreLastBook(file);
                resetManager();
                try {
                    manager = new BookManager(richView, getTreeIndex(), file, getLocale());
                    bookOpened(file);
                }
                catch (IOException e) {
                    ProgressDialog.reportException(BookEditorFrame.this, e);
                    // When loading fails, the old manager has already been reset, so the UI is
                    // disabled until another book opens.
                    enableUi(false);
                }
            }
        });
    }

    /**
     * Disposes the current manager if there is one, and clears its document from the view, so that
     * reopening the same book loads the document again. The field is cleared here and set again only
     * in openBook().
     */
    private void resetManager() {
        if (manager != null) {
            manager.dispose();
            manager = null;
            richView.setDocument(null);
        }
    }

    public void openBook() {
        try {
            File file = getOpenPath();
            if (file != null) {
                openBook(file);
            }
        }
        catch (Throwable e) {
            // Any failure, including from the file chooser, is reported in a dialog instead of
            // reaching the caller.
            ProgressDialog.reportException(this, e);
        }
    }

    private void setRestoreLastBook(File bookPath) {
        OptionsCache.put(getClass(), "lastBook", bookPath.getAbsolutePath());
    }

    public File getOpenPath() {
        // The chooser starts in the last folder used, or "." the first time.
        JFileChooser chooser = new JFileChooser(new File(OptionsCache.get(getClass(), "dir", ".")));
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            File bookPath = chooser.getSelectedFile();
            OptionsCache.put(getClass(), "dir", bookPath.getParent());
            // The zip extension is passed to StringUtils.addExtension because books are stored as
            // zip archives.
            return StringUtils.addExtension(bookPath, "zip");
        }
        return null;
    }

    public BookManager getManager() {
        return manager;
    }

    public void importFromScratchPad() throws IOException {
        // Asks the user to pick an item from the scratch pad index; a null answer means nothing is
        // imported.
        SectionProxy scratchNode = ScratchPadFrame.findItem(this, SectionProxy.load(ScratchPadFrame.INDEX_NAME));
        if (scratchNode != null) {
            // Each scratch pad item is kept as a separate XML file named by its ID inside the
            // scratch pad folder.
            Document doc = Document.load(new DocumentBuildContext(new File(ScratchPadFrame.DIR +
                "/" +
                scratchNode.getID() +
                ".xml")));
            manager.importDocument(doc);
        }
    }

    public void importFromBook() throws IOException {
        File book = MySwingUtils.askForFileOpen(this, getClass(), "importBook");
        if (book == null) {
            return;
        }

        // Only the table of contents is loaded at first, so the user can pick a section before any
        // document content is read.
        SectionProxy toc = SectionProxy.load(book);

        DragDropTree tree = new DragDropTree(new TreeModelBase(toc));
        tree.registerDoubleClick();
        tree.setCellRenderer(new SectionProxyTreeCellRenderer());

        if (MyDialog.launchOkCancelDialog(this, "Select section to import", new JScrollPane(tree))) {

            SectionProxy selected = tree.getSelectedNode(SectionProxy.class);

            if (selected == null) {
                return;
            }

            // The selected node may be a section nested inside a file, so the nearest ancestor
            // stored in its own file tells which XML entry in the zip to load.
            SectionProxy fileSection = selected.getParentHavingFile();

            ZipInputStreamFactory factory = null;
            try {
                factory = new ZipInputStreamFactory(book);
                DocumentBuildContext context = new DocumentBuildContext(fileSection.getID() +
                    ".xml",
                    factory);
                context.setVerticalPadding(true);
                Document doc = Document.load(context);

                Section section = doc.getRootSection();
                if (fileSection != selected) {
                    // A nested selection is looked up by its ID inside the loaded file's document;
                    // otherwise the file's root section is used.
                    section = (Section)doc.getContentElementById(selected.getID());
                }

                // Detached from the loaded document before it is added to the open book.
                section.remove();

                // The imported section becomes a child of the section that contains the caret's
                // current word.
                Section currentSection = richView.getCaret()
                                                 .getWord()
                                                 .getModel()
                                                 .getAncestorOfType(Section.class);

                currentSection.addChild(section);
            }
            finally {
                if (factory != null) {
                    // The zip is closed even if loading or inserting fails.
                    factory.close();
                }
            }

        }

    }

    public void importFrom(Class<? extends ImporterBase> clazz) {
        Profile profile = ImporterBase.askForProfile(clazz, getLocale());
        if (profile == null) {
            return;
        }
        setMessage(s("importing"));
        try {
            // Importers are built by reflection, so each importer class must have a public
            // constructor taking (Profile, Locale, IProfileLogger) and a public no-argument run()
            // method.
            ImporterBase importer =
                    clazz.getConstructor(Profile.class, Locale.class, IProfileLogger.class)
                         .newInstance(profile,
                getLocale(),
                                      new RichDocEditorFrameBase.Logger());
            clazz.getMethod("run").invoke(importer);
            // The importer writes a book to the profile's expanded "outputPath", and that book is
            // then opened.
            File outPath = (File)profile.getExpandedValue("outputPath");
            openBook(outPath);
        }
        catch (Throwable e) {
            ProgressDialog.reportException(this, e);
        }
        finally {
            // The "importing" status is cleared whether the import succeeds or fails.
            setMessage(null);
        }
    }

    /**
     * History entry for one book file; the file path is also its tooltip.
     */
    public static class BookFile implements TooltipProvider {

        private File file;

        public BookFile(File file) {
            this.file = file;
        }

        public File getFile() {
            return file;
        }

        @Override
        public String getTooltip(Locale locale) {
            return file.getAbsolutePath();
        }

        @Override
        public String toString() {
            return file.toString();
        }

        /**
         * The same file is one entry, so reopening a book moves it to the top of the history.
         */
        @Override
        public boolean equals(Object o) {
            return o instanceof BookFile && ((BookFile)o).file.equals(file);
        }

        @Override
        public int hashCode() {
            return file.hashCode();
        }

    }

    private void bookOpened(final File file) {
        // Adds the book to the history, turns the UI back on, and refreshes the menu items so they
        // match the new manager.
        addToRecentlyUsedList(new BookFile(file));
        enableUi(true);
        MyMenu.refreshItems(menuBar);
    }

}
