/*
 * Exports a book to a set of HTML pages and, optionally, a compiled help (CHM) file. run first
 * writes every page by visiting the book's documents: the first document builds the shared
 * table-of-contents tree newToc and the externals that all later documents reuse. It then copies
 * the stylesheet and, if asked, writes a frameset with one TOC frame page per tree node. Page
 * writing goes through one shared WriteHtmlContext and RichView, and navigation bars read
 * currentSection and newToc while a page is written. The CHM step comes last because it reads
 * newToc and mainFile, which only the HTML step sets.
 */
package org.jallerex.richDoc.io.export.html;

import java.awt.Color;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Locale;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.jallerex.richDoc.RichView;
import org.jallerex.richDoc.app.BookManager;
import org.jallerex.richDoc.docStructure.SectionProxy;
import org.jallerex.richDoc.io.ConsoleProfileLogger;
import org.jallerex.richDoc.io.IProfileLogger;
import org.jallerex.richDoc.io.ProfileBase;
import org.jallerex.richDoc.io.export.ExporterBase;
import org.jallerex.richDoc.model.CloneContext;
import org.jallerex.richDoc.model.Document;
import org.jallerex.richDoc.model.DocumentExternals;
import org.jallerex.richDoc.model.DocumentVisitor;
import org.jallerex.richDoc.model.ElementProxy;
import org.jallerex.richDoc.model.ElementProxyIndex;
import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.model.IStyleElement;
import org.jallerex.richDoc.model.Paragraph;
import org.jallerex.richDoc.model.Section;
import org.jallerex.richDoc.model.StyleElement;
import org.jallerex.richDoc.model.TocPage;
import org.jallerex.richDoc.model.UriRef;
import org.jallerex.richDoc.model.WriteHtmlContext;
import org.jallerex.utils.html.crawler.LinkChecker;
import org.jallerex.utils.io.AbstractOutputStreamFactory;
import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.io.IOutputStreamFactory;
import org.jallerex.utils.lang.BooleanGauge;
import org.jallerex.utils.lang.Exceptions;
import org.jallerex.utils.lang.OptionsCache;
import org.jallerex.utils.lang.PathUtils;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.metadata.Test;
import org.jallerex.utils.profile.Profile;
import org.jallerex.utils.profile.ProfileTemplate;
import org.jallerex.utils.swing.TreeUtils;
import org.jallerex.utils.xml.XmlContentType;
import org.jallerex.utils.xml.XmlWriter;

public class HtmlExporter extends ExporterBase {

    /**
     * Typed copy of the profile, assigned in createProfile while the superclass constructor runs;
     * it has no initializer, so that value survives.
     */
    private HtmlExporterProfile profile;
    private IOutputStreamFactory outFactory;
    private WriteHtmlContext context;
    private RichView view;
    private SectionProxy newToc;
    private Section currentSection;
    private String mainFile;
    protected DocumentExternals externals;

    public HtmlExporter(Profile profile, Locale locale,
            IProfileLogger logger) {
        super(profile, locale, logger);
    }

    @Override
    protected ProfileBase createProfile(Profile profile) {
        return this.profile = new HtmlExporterProfile(profile);
    }

    @Override
    public void run() throws IOException {
        // Order matters: createHtmlFiles sets newToc and mainFile, which the CHM project and its
        // contents file depend on.
        createHtmlFiles();
        maybeCreateCollectionHhc(profile.getChmOutputPath());
    }

    private void createHtmlFiles() throws IOException {
        outFactory = null;
        // With a TOC frameset, index.html becomes the frameset, so the main page moves to
        // contents.html.
        mainFile = profile.createTableOfContentsFrame() ? "contents.html"
                : "index.html";
        try {
            // The factory is closed in the finally block even when processing throws; it stays
            // null if its creation fails.
            outFactory = AbstractOutputStreamFactory.createFactory(profile.getOutputPath().getAbsolutePath());
            view = new RichView();
            view.setEditable(false);
            // Hooks into page writing: the head gets a stylesheet link, and after the body
            // preamble the top navigation bar is written.
            context = new WriteHtmlContext(null, view, outFactory) {

                @Override
                protected void writeHeadSection() {
                    super.writeHeadSection();
                    String localPath = profile.getStyleSheetLocalPath();
                    // A local path of "-" turns off the stylesheet link.
                    if (!"-".equals(localPath)) {
                        getWriter().writeElement("link", new String[]{"rel",
                            "stylesheet", "href", localPath, "type", "text/css"});
                    }
                }

                @Override
                protected void writeBodyPreamble() {
                    super.writeBodyPreamble();
                    // Reads currentSection, which writeDocument assigns before it starts writing
                    // the page header.
                    maybeWriteNavigation(writer, profile.createTopNavigation(), true);
                }
            };
            context.parseChmLinkage(profile.getInputPath());
            context.setBackgroundColor((Color) profile.getValue("backgroundColor"));
            context.setInlineMathCorrection(profile.getValue("inlineMathCorrection", 0));
            if (profile.getValue("supressHeader", false)) {
                // The supressHeader option turns off header writing in the context.
                context.setWriteHeader(false, false);
            }
            context.putUserValue("imageMagickConvert",
                    (File) profile.getValue("imageMagickConvert"));
            // Condensed code turns formatting off.
            context.setFormat(!profile.getCondensedCode());
            context.setCharset(profile.getCharset());
            // Writes all pages; this also sets newToc, which createFrameset needs.
            processSourceBook();
            // Either way the stylesheet is written under its local path name: from the profile's
            // file if one is set, otherwise from the bundled style.css.
            if (profile.getStyleSheetPath() != null) {
                IOUtils.copyStream(outFactory,
                        profile.getStyleSheetLocalPath(), profile.getStyleSheetPath());
            } else {
                IOUtils.copyStream(outFactory,
                        profile.getStyleSheetLocalPath(), ResourceManager.getInputStream("style.css",
                                getClass()));
            }
            if (profile.createTableOfContentsFrame()) {
                createFrameset();
            }
        } finally {
            if (outFactory != null) {
                outFactory.close();
            }
        }
    }

    private void createFrameset() throws IOException {
        // Copies the images that the TOC frame items link to.
        for (String file : new String[]{"plus.png", "minus.png", "item.png",
                "empty.png"}) {
            IOUtils.copyStream(outFactory, file, ResourceManager.getInputStream(file, getClass()));
        }
        OutputStream stream = null;
        try {
            // index.html holds a frameset with a 360-pixel TOC frame on the left and a content
            // frame, named by the profile, that opens at contents.html.
            stream = outFactory.createFile("index.html");
            XmlWriter writer = new XmlWriter(new PrintWriter(
                    new OutputStreamWriter(stream, profile.getCharset())), false, false);
            WriteHtmlContext.writeHtmlDecl(writer);
            writer.writeStartElement("html");
            writer.writeElement("title", newToc.getTitle());
            writer.writeStartElement("head");
            WriteHtmlContext.writeHeadSection(writer, profile.getCharset());
            writer.writeEndElement("head");
            writer.writeStartElement("frameset", "cols", "360, *", "border",
                    "0", "marginheight", "5");
            writer.writeElement("frame", "name", "TOC", "marginheight", "0",
                    "marginwidth", "0", "src", "toc.html");
            writer.writeElement("frame", "name", profile.getContentFrameName(),
                    "src", "contents.html");
            writer.writeEndElement("frameset");
            writer.writeEndElement("html");
            writer.flush();
        } finally {
            if (stream != null) {
                outFactory.closeStream(stream);
            }
        }
        // Writes toc.html for the root and one toc-ID.html per section node.
        createTocFrameFile(outFactory, newToc, newToc);
    }

    /**
     * Writes one TOC frame page per node, in which the path down to that node is expanded. The
     * root's page is "toc.html" and every other node's is "toc-" plus its ID. Each page lists all
     * children of root. For a root with child A, which has child B: toc.html shows A collapsed,
     * while toc-A.html and toc-B.html both show A expanded with B under it.
     */
    private void createTocFrameFile(IOutputStreamFactory outFactory,
            SectionProxy root, SectionProxy node) throws IOException {
        if (node != null) {
            OutputStream out = outFactory.createFile("toc"
                    + (node != root ? "-" + node.getID() : "") + ".html");
            XmlWriter writer = new XmlWriter(new PrintWriter(
                    new OutputStreamWriter(out, profile.getCharset())), false, false);
            WriteHtmlContext.writeHtmlHeader(writer, null, profile.getCharset());
            writer.writeStartElement("div");
            for (SectionProxy subNode : root.getChildren(true)) {
                addTocFrameItem(writer, subNode, node, 0);
            }
            writer.writeEndElement("div");
            writer.writeEndElement("body");
            writer.writeEndElement("html");
            writer.flush();
            outFactory.closeStream(out);
        }
        for (SectionProxy subNode : node.getChildren(true)) {
            createTocFrameFile(outFactory, root, subNode);
        }
    }

    private void addTocFrameItem(XmlWriter writer, SectionProxy node,
            SectionProxy selected, int level) throws IOException {
        writer.writeStartElement("table", "class", "minitoc");
        writer.writeStartElement("tr", "valign", "top");
        writer.writeStartElement("td");
        // Indents with a spacer image 12 pixels wide per level, so level 2 gives 24.
        if (level > 0) {
            writer.writeElement("img", "src", "empty.png", "width", String.valueOf(level * 12), "height", "1");
        }
        writer.writeEndElement("td");
        // A node is drawn open when it is the selected node or one of its ancestors.
        boolean expaned = node == selected
                || TreeUtils.isAncestorOf(node, selected);
        writer.writeStartElement("td");
        if (!node.hasChildren(true)) {
            writer.writeElement("img", new String[]{"border", "0", "alt", "*",
                "src", "item.png"});
        } else {
            // The minus icon of an open node links to its parent's TOC page, which closes it. The
            // plus icon of a closed node links to that node's own TOC page, which opens it.
            writer.writeStartElement("a", XmlContentType.MIXED, "href",
                    expaned ? getParentUrl(node) + ".html" : "toc-"
                    + node.getID() + ".html");
            writer.writeElement("img", new String[]{"border", "0", "alt",
                expaned ? "-" : "+", "src", expaned ? "minus.png"
                : "plus.png"});
            writer.writeEndElement("a");
        }
        writer.writeEndElement("td");
        // Title link
        writer.writeStartElement("td");
        // The title opens the section's page in the content frame.
        writer.writeStartElement("a", XmlContentType.MIXED, "href", node.getID() + ".html",
                "target", profile.getContentFrameName());
        writer.writeString(node.getTitle());
        writer.writeEndElement("a");
        writer.writeEndElement("td");
        // Clean
        writer.writeEndElement("tr");
        writer.writeEndElement("table");
        // Children
        if (expaned) {
            for (SectionProxy subNode : node.getChildren(true)) {
                addTocFrameItem(writer, subNode, selected, level + 1);
            }
        }
    }

    /**
     * Top-level nodes get "toc" and deeper nodes get "toc-" plus the parent's ID; the caller
     * appends ".html".
     */
    private String getParentUrl(SectionProxy node) {
        return node.getParent() != newToc ? "toc-" + node.getParent().getID() : "toc";
    }

    /**
     * Skipped unless createChmFile is set, which defaults to true. A directory output is used in
     * place. Any other output path is read as a zip archive and unpacked into a fresh temp
     * directory, which is erased in the finally block.
     */
    private void maybeCreateCollectionHhc(File outPath) throws IOException {
        if (!profile.getValue("createChmFile", true)) {
            return;
        }
        logger.info("Creating collection .chm File.");
        // Prepare output
        File tmpDir = null;
        File dir;
        if (profile.getOutputPath().isDirectory()) {
            dir = profile.getOutputPath();
        } else {
            tmpDir = tmpDir = new File(IOUtils.getTempDir() + "/jallerex/"
                    + StringUtils.createUniqueToken());
            tmpDir.mkdirs();
            dir = tmpDir;
            ZipInputStream zip = null;
            try {
                zip = new ZipInputStream(new BufferedInputStream(
                        new FileInputStream(profile.getOutputPath())));
                ZipEntry e;
                while ((e = zip.getNextEntry()) != null) {
                    // Each entry is saved under its own name inside the temp directory.
                    IOUtils.saveBinaryFile(dir + "/"
                            + e.getName(), zip);
                }
            } finally {
                if (zip != null) {
                    zip.close();
                }
            }
        }
        try {
            // The project file and the contents file must exist before the help compiler runs.
            createHhpFile(dir);
            createHhwTocFile(dir);
            // Runs the hhwExecutable program with the project file name as its argument and the
            // output directory as its working directory; the process output goes to the logger at
            // INFO level.
            logger.logProcess(Runtime.getRuntime().exec(
                    new String[]{((File) profile.getExpandedValue("hhwExecutable")).toString(), getHhpFileName()},
                    null, dir), Level.INFO);
        } finally {
            if (tmpDir != null) {
                IOUtils.eraseDirectory(tmpDir, true);
            }
        }
    }

    /**
     * Writes file.hhc, the CHM contents tree, as nested lists of sitemap objects starting from
     * newToc, encoded as UTF-8.
     */
    private void createHhwTocFile(File tmpDir) throws IOException {
        XmlWriter writer = null;
        try {
            writer = new XmlWriter(new PrintWriter(new OutputStreamWriter(
                    new BufferedOutputStream(new FileOutputStream(tmpDir
                    + "/file.hhc")), StringUtils.UTF8)), false, false);
            writer.writeRaw("<!DOCTYPE HTML PUBLIC \"-//IETF//DTD HTML//EN\">\r\n");
            writer.writeStartElement("html");
            writer.writeStartElement("body");
            writer.writeStartElement("ul");
            addTocItem(writer, tmpDir, newToc);
            writer.writeEndElement("ul");
            writer.writeEndElement("body");
            writer.writeEndElement("html");
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }

    /**
     * Each node becomes a list item with its title and page name; its children go into a nested
     * list that is opened before the first child and closed only if it was opened.
     */
    private void addTocItem(XmlWriter writer, File tmpDir, SectionProxy node) throws IOException {
        writer.writeRaw("<li>");
        writer.writeStartElement("object", "type", "text/sitemap");
        writer.writeElement("param", "name", "Name", "value", node.getTitle());
        writer.writeElement("param", "name", "Local", "value",
                node.getID() + ".html");
        writer.writeEndElement("object");
        BooleanGauge first = new BooleanGauge(true);
        for (SectionProxy sub : node.getChildren(true)) {
            if (first.reset()) {
                writer.writeStartElement("ul");
            }
            addTocItem(writer, tmpDir, sub);
        }
        if (!first.getValue()) {
            writer.writeEndElement("ul");
        }
    }

    /**
     * Writes the CHM project file, naming the compiled output, file.hhc as its contents and
     * mainFile as the default topic. Its FILES section lists the main page and the stylesheet.
     */
    private void createHhpFile(File dir) throws IOException {
        PrintWriter writer = null;
        try {
            writer = new PrintWriter(new FileWriter(dir + "/" + getHhpFileName()));
            writer.println("[OPTIONS]");
            writer.println("Compatibility=1.1 or later");
            writer.println("Compiled file=" + profile.getChmOutputPath());
            writer.println("Contents file=file.hhc");
            writer.println("Default topic=" + mainFile);
            writer.println("Display compile progress=No");
            writer.println("Full-text search=Yes");
            writer.println("Language=0x409 English (United States)");
            writer.println("");
            writer.println("[FILES]");
            writer.println(mainFile);
            writer.println(profile.getStyleSheetLocalPath());
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }

    private String getHhpFileName() {
        // The project name comes from the CHM output name with its extension changed, so book.chm
        // gives book.hhp.
        return PathUtils.changeExtension(profile.getChmOutputPath().getName(), "hhp");
    }

    /**
     * The top bar puts its rule after the links and the bottom bar puts it before them. Links come
     * in the order Next, Up, Previous, and each is written only if that neighbour exists.
     */
    private void maybeWriteNavigation(XmlWriter writer, boolean enabled, boolean top) {
        if (!enabled) {
            return;
        }
        if (!top) {
            writer.writeElement("hr", "size", "1");
        }
        // The root page gets no links; on the bottom bar its rule has already been written.
        if (currentSection.getID().equals(newToc.getID())) {
            return;
        }
        SectionProxy thisToc = newToc.locateNode(currentSection.getID());
        SectionProxy next = thisToc.getNext(true);
        SectionProxy up = thisToc.getParent();
        SectionProxy prev = thisToc.getPrevious(true);
        writer.writeStartElement("p");
        if (next != null) {
            writeLink(writer, "Next", next);
        }
        if (up != null) {
            writeLink(writer, "Up", up);
        }
        if (prev != null) {
            writeLink(writer, "Previous", prev);
        }
        writer.writeEndElement("p");
        if (top) {
            writer.writeElement("hr", "size", "1");
        }
    }

    private void writeLink(XmlWriter writer, String title, SectionProxy proxy) {
        writer.writeElement("b", title + ": ");
        writer.writeStartElement("a", "class", "href", "href",
                proxy.getID() + ".html");
        if (proxy.getDecoratedTitle() != null) {
            // Titles are cut to 60 characters by StringUtils.shorten.
            writer.writeString(" " + StringUtils.shorten(proxy.getDecoratedTitlePlain(), 60));
        } else {
            writer.writeElement("i", "no title");
        }
        writer.writeEndElement("a");
        writer.writeString(" ");
    }

    // ------------------------------------------------------------------------
    // Document processing
    // ------------------------------------------------------------------------
    private void processSourceBook() throws IOException {
        // The first visit builds newToc and the externals, and every later document gets those
        // same externals. The root section of each document is written with the profile's split
        // level.
        DocumentVisitor visitor = new DocumentVisitor() {

            private boolean first = true;

            @Override
            public boolean visitDocument(Document document) {
                try {
                    if (first) {
                        if (document.getTitleMarkup() != null) {
                            // The title markup is saved to title.txt only if the document has one.
                            IOUtils.saveTextFile(outFactory,
                                    "title.txt", document.getTitleMarkup());
                        }
                        updateExternals(document);
                        externals = document.getExternals();
                        first = false;
                    } else {
                        document.setExternals(externals);
                    }
                    logger.info(document.getTitlePlainNonNull());
                    if (profile.checkBrokenLinks()) {
                        checkBrokenLinks(document);
                    }
                    writeDocument(document.getRootSection(),
                            newToc.locateNode(document.getID()),
                            profile.getLevel(), document);
                } catch (IOException e) {
                    // The visitor method cannot throw IOException, so it is wrapped.
                    throw Exceptions.wrap(e);
                }
                return false;
            }
        };
        BookManager.visitBook(profile.getInputPath(), visitor, getLocale());
    }

    protected void checkBrokenLinks(Document document) {
        for (IStyleElement e : document.getRootSection().getStyleElements()) {
            if (e instanceof UriRef) {
                final String url = ((UriRef) e).getUri();
                if (url == null) {
                    logger.warning("blind hyperlink near \r\n"
                            + StyleElement.getStyleAncestorOfType(e, Paragraph.class).getAsText(), null);
                } else if (url.startsWith("http://")) {
                    new LinkChecker(new String[]{url}) {
                        public void reportError(String link, String message) {
                            logger.warning("link " + link + " got error message " + message, null);
                        }
                    }.doCheck();
                }
            }
        }
    }

    // ------------------------------------------------------------------------
    // Document externals mgmt.
    // ------------------------------------------------------------------------
    protected void updateExternals(Document document)  {
        // With no stored TOC, the tree is built from the root section. Otherwise the stored tree
        // is reused: page flags are recomputed, element proxies are pointed at the page that holds
        // them, and the root is renamed.
        if (document.getExternals().getToc() == null) {
            newToc = SectionProxy.createSectionNode(document.getRootSection());
        } else {
            newToc = document.getToc();
            updateSectionLevels(newToc, 0);
            // Remap ElementProxy objects to their new closest containing node.
            ElementProxyIndex proxyIndex = document.getExternals().getElementProxyIndex();
            for (ElementProxy proxy : proxyIndex.values()) {
                String inner = proxy.getInnerId();
                if (inner != null) {
                    SectionProxy innerProxy = newToc.locateNode(inner);
                    if (innerProxy != null) {
                        // The outer ID becomes that of the node's getParentHavingFile result, that
                        // is, the page the element ends up on.
                        proxy.setOuterId(innerProxy.getParentHavingFile().getID());
                    }
                }
            }
            // Create artificial root ID and eventually update roots document ID.
            String rootId = PathUtils.getShortName(mainFile, false);
            newToc.setId(rootId);
            document.getRootSection().setID(rootId);
            document.getToc().setId(rootId);
        }
    }

    /**
     * Recursion continues only into nodes that have a page or lie above the profile's level. A
     * node with a page passes level 0 to its children; any other node passes its level plus one.
     * newLevel is computed from the old hasFile value, before the flag is reset to "shown in TOC,
     * or root".
     */
    private void updateSectionLevels(SectionProxy section, int level) {
        if (section.hasFile() || level < profile.getLevel()) {
            int newLevel = section.hasFile() ? 0 : level + 1;
            section.setHasFile(section.isShownInToc()
                    || section.getParent() == null);
            for (SectionProxy subSection : section) {
                updateSectionLevels(subSection, newLevel);
            }
        }
    }

    // If level > 0 , we'll pick root of the split parts from newToc at this level.
    protected void writeDocument(Section section, SectionProxy node,
            int level, Document rootDocument) throws IOException {
        // Look for sub-level TOC's
        if (level > 0) {
            // Clone needed for independent processing
            section = CloneContext.clone(section);
            // Child TOC sections are written as their own pages with one level less and removed,
            // through the iterator, from the clone only. For example, at level 1 each such child
            // is written at level 0 and keeps its own subsections inline. Child pages are written
            // before this page.
            Iterator<IContentElement> it = section.iterator();
            while (it.hasNext()) {
                IContentElement e = it.next();
                if (Section.isTocSection(e)) {
                    writeDocument((Section) e, node.locateNode(e.getID()),
                            level - 1, rootDocument);
                    it.remove();
                }
            }
        }
        // Set document on view
        Document document = new Document();
        document.setStyles(rootDocument.getStyles());
        document.setLevel(rootDocument.getLevel());
        document.setExternals(externals);
        document.addChild(section);
        view.setDocument(document);
        // Compute HTML name
        context.setLocalName(section.getID() + ".html");
        context.createHtmlWriter();
        // Set before the header is written, because the top navigation hook reads it.
        currentSection = section;
        context.maybeWriteHeader(section.getTitlePlain());
        // Write document body
        section.writeHtml(context);
        // Write navigation bar
        maybeWriteTableOfChildLinks(section, node, level);
        maybeWriteNavigation(context.getWriter(), profile.createBottomNavigation(), false);
        // Write context custom bottom line
        maybeWriteBottomLine();
        // Write context custom footer
        context.maybeWriteFooter();
        // Close context
        context.closeHtmlWriter();
        // Between sections, process scheduled jobs
        context.runPendingJobs();
    }

    private void maybeWriteBottomLine() {
        if (profile.getBottomLine() != null) {
            context.getWriter().writeElement("hr", new String[]{"align",
                "left", "size", "1", "width", "300", "class", "bottomLine"});
            context.getWriter().writeElement("i",
                    new String[]{profile.getBottomLine()});
        }
    }

    private void maybeWriteTableOfChildLinks(Section section,
            SectionProxy node, int level) {
        // The list of child links is written only when the level is above 0 or is -1, when the
        // section contains no TocPage, and when the profile asks for it.
        if ((level > 0 || level == -1) && !hasToc(section)
                && profile.createListOfChildLinks()) {
            writeLocalToc(context.getWriter(), node);
        }
    }

    private boolean hasToc(Section section) {
        for (IContentElement element : section.getChildrenClosure(false)) {
            if (element instanceof TocPage) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lists the children that are shown in the TOC and have their own page. The table is opened
     * only before the first such child, and it is closed only if it was opened.
     */
    private void writeLocalToc(XmlWriter writer, SectionProxy node) {
        BooleanGauge first = new BooleanGauge(true);
        for (SectionProxy child : node) {
            if (child.isShownInToc() && child.hasFile()) {
                if (first.reset()) {
                    writer.writeElement("br");
                    writer.writeStartElement("table", "class", "toc");
                }
                writer.writeStartElement("tr");
                writer.writeStartElement("td");
                writer.writeElement("a", "class", "href", "href", child.getID()
                        + ".html", child.getDecoratedTitle());
                writer.writeEndElement("td");
                writer.writeEndElement("tr");
            }
        }
        if (!first.getValue()) {
            writer.writeEndElement("table");
        }
    }

    // ------------------------------------------------------------------------
    // Test code
    // ------------------------------------------------------------------------
    @Test
    public static void main(String[] args) throws IOException {
        // Test entry point: it loads options from ".test.xml" and runs the exporter with the last
        // profile used for this template, if there is one.
        new OptionsCache(".test.xml");
        Profile profile = ProfileTemplate.getTemplate(
                HtmlExporter.class).getLastProfile();
        try {
            if (profile != null) {
                HtmlExporter exporter = new HtmlExporter(profile, Locale.getDefault(), new ConsoleProfileLogger());
                exporter.run();
            }
            System.exit(0);
        } finally {
            // Exit 1 at abnormal termination
            System.exit(1);
        }
    }
}
