/*
 * Exports documents to HTML in batch and can then assemble the results into a browsable website or
 * a compiled help file. processFile turns each source file into a sibling ".html.zip" archive
 * through the editor's HTML export, and skips archives that are newer than their inputs unless
 * forced. postProcess then builds a collection website, a help project, or both, by unpacking
 * those archives through addToCollectionWeb into one output tree with stub stylesheets and
 * generated table-of-contents pages. fileContents, explicitFiles, stylesheetsWritten and
 * firstTocFile are instance state shared across these passes. The help build must write its table
 * of contents before its project file, because unpacking archives there adds solution pages to
 * explicitFiles.
 */
package net.ralvazo.jdc.batch;

import java.awt.Color;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.ralvazo.jdc.JdcEditor;
import net.ralvazo.jdc.cmdl.JdcShowHtml;
import net.ralvazo.jdc.tree.Disablable;
import net.ralvazo.jdc.tree.RalvazoFile;
import net.ralvazo.jdc.tree.RalvazoFolder;
import net.ralvazo.jdc.tree.RalvazoNode;
import net.ralvazo.jdc.tree.RalvazoPath;
import net.ralvazo.jdc.tree.RalvazoRootFolder;
import net.ralvazo.jdc.tree.RalvazoRootNode;
import net.ralvazo.jdc.tree.RalvazoShortcut;
import net.ralvazo.jdc.tree.IRalvazoFolder;

import org.jallerex.richDoc.io.export.html.HtmlExporter;
import org.jallerex.richDoc.model.WriteHtmlContext;
import org.jallerex.utils.io.AbstractOutputStreamFactory;
import org.jallerex.utils.io.DirectoryOutputStreamFactory;
import org.jallerex.utils.io.IInputStreamFactory;
import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.io.IOutputStreamFactory;
import org.jallerex.utils.io.ZipOutputStreamFactory;
import org.jallerex.utils.lang.ArrayUtils;
import org.jallerex.utils.lang.BooleanGauge;
import org.jallerex.utils.lang.Exceptions;
import org.jallerex.utils.lang.PathUtils;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.lang.StateProvider;
import org.jallerex.utils.lang.StringNC;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.profile.Profile;
import org.jallerex.utils.swing.TreeUtils;
import org.jallerex.utils.xml.RawElementHandler;
import org.jallerex.utils.xml.RecursiveDescentSaxHandler;
import org.jallerex.utils.xml.XmlBuffer;
import org.jallerex.utils.xml.XmlContentType;
import org.jallerex.utils.xml.XmlWriter;
import org.xml.sax.Attributes;

/**
 * Batch export conversion into html files.
 *
 */
public class HtmlBatchProcessor extends BatchProcessorBase {

    /**
     * Builds this exporter's launch panel from the localized "exportToHtml" label and title and
     * the exporter's 48-pixel icon.
     */
    public static JPanel createPanel() {
        return createPanel(s(HtmlBatchProcessor.class, JComponent.getDefaultLocale(), "exportToHtml"), 
                s(HtmlBatchProcessor.class, JComponent.getDefaultLocale(), "exportToHtmlTitle"), 
                HtmlBatchProcessor.class, 
                ResourceManager.getIcon("icon48.png", HtmlExporter.class));
    }

    @Override
    protected void postProcess(Profile profile) throws IOException {
        // The website is built first and the help file second; both default to off. The help build
        // unpacks archives again into its own temporary directory.
        if (profile.getValue("createCollectionWeb", false)) {
            createCollectionWeb((File) profile.getExpandedValue("collectionWebPath"));
        }
        if (profile.getValue("createHtmlHelp",false)) {
            createCollectionHhc((File) profile.getExpandedValue("htmlHelpPath"));
        }
    }

    /**
     * Cache of header and footer text keyed by profile variable name. A variable with no file is
     * stored as an empty string, because a Hashtable cannot hold null, so the profile is consulted
     * only once per name.
     */
    private Hashtable<String, String> fileContents = new Hashtable<String, String>();

    /**
     * Relative paths appended to the help project file, one per line, after the bundled template
     * text.
     */
    private ArrayList<String> explicitFiles = new ArrayList<String>();

    /**
     * Walks the tree depth first. A disabled path returns before its children are visited, so its
     * whole subtree is left out. Each enabled file reads its own ".html.zip" and lists the entries
     * that end in ".swf" or ".x3d". For long local name "a/b.prb" and entry "m1.swf", this adds
     * "a/b/m1.swf" and "a/b/m1.png".
     */
    private void buildListOfExplicitFiles(RalvazoNode node) throws IOException {
        if (node instanceof RalvazoPath) {
            RalvazoPath path = (RalvazoPath) node;
            if (path.isDisabled()) {
                return;
            }
            if (path instanceof RalvazoFile) {
                // A file whose archive does not exist makes FileInputStream throw, and that aborts
                // the whole help build.
                String zip = path.getFile() + ".html.zip";
                ZipInputStream zipIn = null;
                try {
                    zipIn = new ZipInputStream(new BufferedInputStream(new FileInputStream(zip)));
                    ZipEntry entry;
                    while ((entry = zipIn.getNextEntry()) != null) {
                        if (!(entry.getName().endsWith(".swf") 
                                || entry.getName().endsWith(".x3d"))) {
                            continue;
                        }
                        String localPath 
                            = PathUtils.removeExtension(((RalvazoFile) path).getLongLocalFileName()) 
                                + "/" + entry.getName();
                        explicitFiles.add(localPath);
                        // Each listed media entry is paired with a PNG of the same base name.
                        explicitFiles.add(PathUtils.changeExtension(localPath, "png"));
                    }
                } finally {
                    if (zipIn != null) {
                        zipIn.close();
                    }
                }
            }
        }
        for (RalvazoNode child : node.getChildren()) {
            buildListOfExplicitFiles(child);
        }
    }

    /**
     * Works in a throwaway directory: it lists the media files, writes file.hhc and project.hhp,
     * adds an optional title page and the stylesheets, runs the help compiler, and copies file.chm
     * to the htmlHelpPath setting. The finally block erases the directory even when compiling
     * fails.
     */
    private void createCollectionHhc(File outPath) throws IOException {
        //use hhw to compile hhc
        logger.info(s("creatingCollectionHhwFile"));

        // A unique token keeps separate runs from sharing one temp directory.
        File tmpDir = new File(IOUtils.getTempDir() + "/dyn/" + StringUtils.createUniqueToken());

        buildListOfExplicitFiles(getRootNode());

        tmpDir.mkdirs();
        try {
            // Must run before createHhpFile, because addHhwTocItem appends solution pages to
            // explicitFiles while it unpacks archives.
            createHhwTocFile(tmpDir);
            createHhpFile(tmpDir);

            File titleFile = (File)profile.getExpandedValue("hhwTitlePage");
            // The title page becomes index.html only when it exists as a regular file; otherwise
            // nothing of that name is written here.
            if (titleFile != null && titleFile.isFile()) {
                IOUtils.copyFile(titleFile, new File(tmpDir + "/index.html"));
            }

            for (String file : new String[] { 
                    "problem.css", 
                    "submodel.css", 
                    "style.css"
                    }) {
                IOUtils.saveBinaryFile(tmpDir + "/" + file,
                        ResourceManager.getInputStream(file, getClass()));
            }

            // The compiler is started with the temp directory as its working directory, so the
            // relative "project.hhp" resolves there. Its output is logged at INFO. The copy below
            // expects file.chm to be in that same directory afterwards.
            logger.logProcess(Runtime.getRuntime().exec(
                    new String[] {((File) profile.getExpandedValue("hhwExecutable")).toString(), "project.hhp"}, 
                    null, 
                    tmpDir), Level.INFO);

            IOUtils.copyFile(tmpDir + "/file.chm", 
                    ((File) profile.getExpandedValue("htmlHelpPath")).getPath());
        } finally {
            IOUtils.eraseDirectory(tmpDir, true);
        }
    }

    /** 
     * Creates file.hhc for hhw
     */
    private void createHhwTocFile(File tmpDir) throws IOException {
        XmlWriter writer = null;
        IInputStreamFactory input = null;
        try {
            writer = new XmlWriter(new PrintWriter(
                    new OutputStreamWriter(
                            new BufferedOutputStream(
                                    new FileOutputStream(tmpDir + "/" + "file.hhc")) 
                            , StringUtils.UTF8)), false, false);
            writer.writeRaw("<!DOCTYPE HTML PUBLIC \"-//IETF//DTD HTML//EN\">\r\n");
            writer.writeStartElement("html");
            writer.writeStartElement("body");
            writer.writeStartElement("ul");
            // Archives are unpacked straight into the temp directory, so the pages the table of
            // contents links to sit beside project.hhp.
            DirectoryOutputStreamFactory out = new DirectoryOutputStreamFactory(tmpDir);
            for (RalvazoNode node : getRootNode().getChildren()) {
                // Every top-level child is cast to Disablable without a check, so root children
                // must implement it. Deeper levels test with instanceof first.
                if (!((Disablable) node).isDisabled()) {
                    addHhwTocItem(writer, tmpDir, out, node);
                }
            }
            writer.writeEndElement("ul");
            writer.writeEndElement("body");
            writer.writeEndElement("html");
        } finally {
            if (writer != null) {
                writer.close();
            }
            if (input != null) {
                input.close();
            }
        }
    }

    /**
     * Emits one sitemap entry as an li with an object holding a Name param. A file also gets a
     * Local param pointing to its unpacked index.html, and is unpacked in help mode. Enabled
     * children are nested in a ul that is opened lazily, so a node with no enabled children gets
     * no empty list.
     */
    private void addHhwTocItem(XmlWriter writer, File tmpDir, DirectoryOutputStreamFactory out, RalvazoNode node) throws IOException {
        writer.writeRaw("<li>");
        writer.writeStartElement("object", "type", "text/sitemap");
        // Shortcuts are replaced by their target, so the target's title, type and children are
        // used.
        node = RalvazoShortcut.resolve(node);
        writer.writeElement("param", "name", "Name", "value", getTitle(node));
        if (node instanceof RalvazoFile) {
            RalvazoFile ralvazoFile = (RalvazoFile) node;
            addToCollectionWeb(out, ralvazoFile, true);
            // Stripping the extension gives the unpacked page directory: "a\b.prb" becomes
            // "a/b/index.html" once backslashes are turned into slashes.
            String dir = PathUtils.changeExtension(ralvazoFile.getLongLocalFileNameFixed(), null);
            writer.writeElement("param",
                    "name", "Local",
                    "value", dir.replace("\\", "/") 
                    + "/index.html");
        }
        writer.writeEndElement("object");
        // The gauge starts true. reset() yields true only for the first enabled child and leaves
        // it false, so the ul opens once, and the close below runs only if it was opened.
        BooleanGauge first = new BooleanGauge(true); 
        for (RalvazoNode sub : node.getChildren()) {
            if (sub instanceof Disablable && ((Disablable) sub).isDisabled()) {
                continue;
            }
            if (first.reset()) {
                writer.writeStartElement("ul");
            }
            addHhwTocItem(writer, tmpDir, out, sub);
        }
        if (!first.getValue()) {
            writer.writeEndElement("ul");
        }
    }

    /**
     * Copies the bundled project.hhp template into place, then reopens it in append mode and adds
     * every collected explicit path on its own line.
     */
    private void createHhpFile(File tmpDir) throws IOException {
        String dest = tmpDir + "/project.hhp";
        IOUtils.copyStream(dest,
                ResourceManager.getReader("project.hhp", getClass()));

        PrintWriter writer = null;
        try {
            writer = new PrintWriter(new BufferedWriter(new FileWriter(dest, true)));
            for (String explicitFile : explicitFiles) {
                writer.println(explicitFile);
            }
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }

    /**
     * Unpacks every processed file into the output in website mode, then writes the
     * table-of-contents pages and static assets. The factory is closed even on failure.
     * deleteOldFiles defaults to true.
     */
    private void createCollectionWeb(File outPath) throws IOException {
        checkInterrupt();
        logger.info(s("creatingCollectionWeb"));
        IOutputStreamFactory out = null;
        try {
            out = AbstractOutputStreamFactory.createFactory(outPath, profile.getValue("deleteOldFiles", true));
            for (RalvazoFile f : allFiles) {
                addToCollectionWeb(out, f, false);
            }
            createHtmlToc(out);
        } finally {
            if (out != null) {
                out.close();
            }
        }
        // Clearing lets a later build write stub stylesheets into its own output again.
        stylesheetsWritten.clear();
    }

    /**
     * Writes one TOC page per enabled folder, then the bundled icons and stylesheets and the
     * frameset index.html. It also writes any additional files, each under its bare name at the
     * output root, so two with the same name end up in one file.
     */
    private void createHtmlToc(IOutputStreamFactory out) throws IOException {
        createHtmlToc(out, getRootNode(), getRootNode());
        for (String file : new String[] {
                "plus.png", 
                "minus.png", 
                "item.png", 
                "empty.png",
                "problem.css", 
                "submodel.css", 
                "style.css"
                }) {
            IOUtils.copyStream(out, file, ResourceManager.getInputStream(file, getClass()));
        }
        String index = ResourceManager.loadTextFile("index.html", getClass());
        if (firstTocFile != null && profile.getValue("expandFirstTocItem",false)) {
            // replace swaps every "toc.html" in the template, so the first folder's page opens
            // expanded instead of the collapsed root page.
            index = index.replace("toc.html", firstTocFile);
        }
        IOUtils.saveTextFile(out, "index.html", index);
        File[] files = (File[]) profile.getValue("additionalFiles");
        if (files != null) {
            for (File f : files) {
                IOUtils.copyStream(out, f.getName(), f);
            }
        }

        File titleFile = (File)profile.getExpandedValue("webTitlePage");
        if (titleFile != null) {
            IOUtils.copyStream(out,"title.html",titleFile.getAbsolutePath());
        }
    }

    /**
     * Name of the first non-root TOC page written, in depth-first order. Only the first assignment
     * takes effect, and nothing here resets it.
     */
    private String firstTocFile;

    /**
     * Writes a page for the root and for each folder or folder shortcut. Every page draws the full
     * tree from root, with the selected folder and its ancestors expanded. A disabled path returns
     * before its children are visited. The root's page is "toc.html"; any other folder's is "toc-"
     * plus its full name, e.g. "toc-x.html".
     */
    private void createHtmlToc(IOutputStreamFactory out, RalvazoNode root, RalvazoNode selected) throws IOException {
        if (selected instanceof RalvazoPath) {
            if (((RalvazoPath) selected).isDisabled()) {
                return;
            }
        }
        if (selected instanceof IRalvazoFolder
                || RalvazoShortcut.isFolder(selected)
                || selected instanceof RalvazoRootNode) {
            String fileName 
                = "toc" 
                + ((selected == root) ? "" : "-" + ((IRalvazoFolder)RalvazoShortcut.resolve(selected)).getFullName()) 
                + ".html";
            // The root page is excluded, so this records the first real folder page.
            if (firstTocFile == null && !"toc.html".equals(fileName)) {
                firstTocFile = fileName;
            }
            OutputStream outStream = out.createFile(fileName);
            XmlWriter writer = new XmlWriter(new PrintWriter(new OutputStreamWriter(outStream, StringUtils.UTF8)), false, false);
            // Header and footer are raw text from the tocHeader and tocFooter profile files, or
            // nothing if they are unset.
            writer.writeRaw(getFileContents("tocHeader"));
            writer.writeStartElement("div");
            for (RalvazoNode subNode : root.getChildren()) {
                writeHtmlTocItem(writer, subNode, selected, 0);
            }
            writer.writeEndElement("div");
            writer.writeRaw(getFileContents("tocFooter"));
            // The writer wraps the factory's stream and is never closed itself, so it must be
            // flushed before the factory closes that stream.
            writer.flush();
            out.closeStream(outStream);
        }
        for (RalvazoNode subNode : selected.getChildren()) {
            createHtmlToc(out, root, subNode);
        }
    }

    private String getFileContents(String varName) throws IOException {
        String contents = fileContents.get(varName);
        if (contents == null) {
            File file = (File) profile.getExpandedValue(varName);
            if (file != null) {
                contents = IOUtils.loadTextFile(file);
            } else {
                contents = "";
            }
            fileContents.put(varName, contents);
        }
        return contents;
    }

    /**
     * Renders one node as a single-row table, indented by a spacer image level*12 pixels wide
     * (level 2 gives 24). It recurses into children only when the node is expanded, so collapsed
     * branches write nothing below them.
     */
    private void writeHtmlTocItem(XmlWriter writer, RalvazoNode node, RalvazoNode selected, int level) throws IOException {
        // The disabled check runs on the unresolved node, so a disabled shortcut hides even an
        // enabled target. Every child must implement StateProvider.
        if (((StateProvider) node).isDisabled()) {
            return;
        }
        node = RalvazoShortcut.resolve(node);
        if (node instanceof RalvazoFolder) {
            // Only RalvazoFolder is tested for content. Other folder kinds are shown even when
            // empty.
            if (!((RalvazoFolder) node).hasFiles()) {
                return;
            }
        }
        writer.writeStartElement("table", "cellpadding", "1", "cellspacing", "0");
        writer.writeStartElement("tr", "valign", "baseline");
        writer.writeStartElement("td");
        if (level > 0) {
            writer.writeElement("img", 
                    "src", "empty.png",
                    "width", String.valueOf(level * 12),
                    "height", "1");
        }
        writer.writeEndElement("td");
        // A node is expanded when it is the selected folder (a shortcut compares by its target) or
        // one of its ancestors. Its icon link then goes to the parent's page, collapsing it; a
        // collapsed folder links to its own page.
        boolean expaned = node == RalvazoShortcut.resolve(selected) || TreeUtils.isAncestorOf(node, selected);
        if (node instanceof IRalvazoFolder) {
            writer.writeStartElement("td");
            writer.writeStartElement("a", XmlContentType.MIXED, "href", 
                    expaned ? getParentUrl((IRalvazoFolder) node) 
                            : "toc-" + ((IRalvazoFolder) node).getFullName() + ".html");
            writer.writeElement("img",
                    "border", "0",
                    "alt", expaned ? "-" : "+",
                    "src", expaned ? "minus.png" : "plus.png");
            writer.writeEndElement("a");
            writer.writeEndElement("td");
            writer.writeStartElement("td");
            String title = ((IRalvazoFolder) node).getTitle();
            if (node instanceof RalvazoRootFolder) {
                // Root folders of type "prb" take the renameExamples title and all others take
                // renameSubmodels. An empty setting keeps the folder's own title.
                String atitle = "prb".equals(((RalvazoRootFolder) node).getType())
                                    ? profile.getValue("renameExamples", "")
                                    : profile.getValue("renameSubmodels", "");
                if (atitle.length() > 0) {
                    title = atitle;
                }
            }
            writer.writeString(title);
            writer.writeEndElement("td");
        } else {
            writer.writeStartElement("td");
            writer.writeElement("img",
                    "border", "0",
                    "alt", "*",
                    "src", "item.png");
            writer.writeEndElement("td");
            writer.writeStartElement("td");
            RalvazoFile ralvazoFile = (RalvazoFile) node;
            String name = ralvazoFile.getLongLocalFileNameFixed();
            writer.writeStartElement("a", XmlContentType.MIXED, 
                    "href", PathUtils.changeExtension(name.replace("\\", "/"), null) + "/index.html",
                    "target", "TEXT");
            writer.writeString(getRalvazoFileTitle(ralvazoFile));
            writer.writeEndElement("a");
            writer.writeEndElement("td");
        }
        writer.writeEndElement("tr");
        writer.writeEndElement("table");
        if (expaned) {
            for (RalvazoNode subNode : node.getChildren()) {
                writeHtmlTocItem(writer, subNode, selected, level + 1);
            }
        }
    }

    /**
     * Top-level folders sit under the root node, whose page is toc.html. Deeper folders return to
     * their parent folder's page.
     */
    private String getParentUrl(IRalvazoFolder node) {
        if (node.getParent() instanceof RalvazoRootNode) {
            return "toc.html";
        }
        return "toc-" + ((IRalvazoFolder)node.getParent()).getFullName() + ".html";
    }

    /**
     * Directories that already got a stub stylesheet in the current output.
     */
    private HashSet<String> stylesheetsWritten = new HashSet<String>();
    
    /**
     * Copies one file's archive into the output under its name minus extension, rewriting
     * index.html on the way according to the "cw" (website) or "hhw" (help) option set. When the
     * solution is shown externally, it also writes a separate solution.html.
     */
    private void addToCollectionWeb(IOutputStreamFactory out, RalvazoFile f, boolean hhc) throws IOException {
        ZipInputStream stream = null;
        boolean isSubmodel = RalvazoFile.isSubmodel(f.getFile());
        String name = f.getLongLocalFileNameFixed();
        // A name with no directory part gives null, so no stub is written.
        String dir = PathUtils.getDir(name);
        // getDir is applied twice, so a stub stylesheet lands two levels above the file name. For
        // "a/b/c.prb" that is "a/problem.css". Pages live under "a/b/c/" and link
        // "../../problem.css", which is this stub, and the stub imports the copy at the output
        // root, here "../problem.css". A directory gets a stub only once until stylesheetsWritten
        // is cleared.
        if (dir != null) {
            dir = PathUtils.getDir(dir);
            if (dir != null && !stylesheetsWritten.contains(dir)) {
                stylesheetsWritten.add(dir);
                String styleName = isSubmodel ? "submodel" : "problem";
                OutputStream outStream = out.createFile(dir + "/" + styleName + ".css");
                String up = "";
                // One "../" per non-empty segment, splitting on either slash, so "x\y" gives
                // "../../".
                for (String part : dir.split("[/\\\\]")) {
                    if (part.length() > 0) {
                        up += "../";
                    }
                }
                outStream.write(ArrayUtils.getBytes(StringUtils.UTF8.encode("@import url(" + up + styleName + ".css);")));
                out.closeStream(outStream);
            }
        }
        String prefix = PathUtils.changeExtension(name, null);
        OutputStream outStream;
        String opt = hhc ? "hhw" : "cw";
        // The website always uses the submit form. The help build uses it only when
        // hhwUseSubmitFormInsteadOfData is set.
        boolean submitForm = !hhc || profile.getValue("hhwUseSubmitFormInsteadOfData", false);
        // Option names are built from the mode prefix, e.g. "cwHideDataByDefault" or
        // "hhwHideDataByDefault"; all four default to true.
        boolean showSolutionExternally = profile.getValue(opt + "ShowSolutionInExternalWindow", true);
        boolean hideData = profile.getValue(opt + "HideDataByDefault", true);
        boolean paramsForm = profile.getValue(opt + "ParameterListIsForm", true);
        boolean swapSections = profile.getValue(opt + "DataSectionAfterResultsSection", true);
        try {
            stream = new ZipInputStream(new BufferedInputStream(
                    new FileInputStream(f.getFile() + ".html.zip")));
            ZipEntry entry;
            while ((entry = stream.getNextEntry()) != null) {
                // Each entry keeps its archived time stamp in the output.
                outStream = out.createFile(prefix + "/" + entry.getName(), entry.getTime());
                String solution = null;
                if ("index.html".equals(entry.getName())) {
                    // index.html is staged in a temp file, because the filters read and rewrite a
                    // file in place. The order matters: blocks are removed first, then data hiding
                    // and the parameter form, then the section swap, and the solution is extracted
                    // last.
                    File tmp = IOUtils.getTempFile();
                    IOUtils.saveBinaryFile(tmp, stream);
                    // Without a submit form, the online form is dropped, plus the mhh buttons for
                    // submodels. With one, the buttons are always dropped, and problem files also
                    // lose the highlighted data.
                    if (!submitForm) {
                        JdcShowHtml.filterIndexFile(tmp, "onlineForm");
                        if (isSubmodel) {
                            JdcShowHtml.filterIndexFile(tmp, "mhhButtons");
                        }
                    } else {
                        JdcShowHtml.filterIndexFile(tmp, "mhhButtons");
                        if (!isSubmodel) {
                            JdcShowHtml.filterIndexFile(tmp, "highlightedData");
                            if (hideData) {
                                hideData(tmp);
                            }
                            if (paramsForm) {
                                paramsForm(tmp);
                            }
                        }
                    }
                    if (swapSections) {
                        swapSections(tmp);
                    }
                    if (showSolutionExternally) {
                        // The solution markup is captured before that section is replaced by the
                        // bundled solutionCode.txt snippet.
                        solution = JdcShowHtml.getSection(tmp, "section/solution");
                        JdcShowHtml.replaceIndexFile(tmp, ResourceManager.loadTextFile("solutionCode.txt", getClass()), "section/solution");
                        if (hhc && !isSubmodel) {
                            // Only problem files in the help build add their solution page to the
                            // project's explicit file list.
                            explicitFiles.add(PathUtils.removeExtension(f.getLongLocalFileName()) + "/solution.html");
                        }
                    }
                    IOUtils.saveBinaryFile(outStream, tmp);
                    tmp.delete();
                } else {
                    IOUtils.copyStream(outStream, stream);
                }
                out.closeStream(outStream);
                // solution is set only while handling index.html, so each archive yields at most
                // one solution.html. It carries the index entry's time stamp.
                if (showSolutionExternally && solution != null) {
                    outStream = out.createFile(prefix + "/solution.html", entry.getTime());
                    XmlBuffer writer = new XmlBuffer();
                    WriteHtmlContext.writeHtmlDecl(writer);
                    writer.writeStartElement("head");
                    writer.writeElement("meta", "http-equiv", "content-type", "content", "text/html; charset=UTF-8");
                    writer.writeElement("title", s("solution") + ": " + f.getTitle());
                    // The solution page sits beside index.html, so the same two-level relative
                    // path reaches the problem stub stylesheet.
                    writer.writeElement("link", "rel", "stylesheet", "href", getStyleSheetPath(false), "type", "text/css");
                    writer.writeEndElement("head");
                    writer.writeStartElement("body");
                    writer.writeRaw(solution);
                    writer.writeEndElement("body");
                    writer.writeEndElement("html");
                    IOUtils.saveTextFile(outStream, writer.toString(), StringUtils.UTF8);
                    out.closeStream(outStream);
                }
            }
        } finally {
            if (stream != null) {
                stream.close();
            }
        }
    }

    /**
     * Moves the results block ahead of the data block, comment markers included. With the layout
     * "P D M R S" (D is data, M the text between, R results), the result is "P R M D S". Nothing
     * changes if any marker is missing or data already follows results, so a second call has no
     * effect.
     */
    private void swapSections(File file) throws IOException {
        String content = IOUtils.loadTextFile(file);
        int dataStart = content.indexOf("<!-- begin/section/data -->");
        String dataEndMark = "<!-- end/section/data -->";
        int dataEnd = content.indexOf(dataEndMark);

        int resultsStart = content.indexOf("<!-- begin/section/resul -->");
        String resultsEndMark = "<!-- end/section/resul -->";
        int resultsEnd = content.indexOf(resultsEndMark);

        if (dataStart == -1 || dataEnd == -1 
                || resultsStart == -1 || resultsEnd == -1) {
            return;
        }
        if (dataStart > resultsStart) {
            return;
        }

        String data = content.substring(dataStart, dataEnd + dataEndMark.length());
        String results = content.substring(resultsStart, resultsEnd + resultsEndMark.length());

        content = content.substring(0, dataStart)
            + results
            + content.substring(dataEnd + dataEndMark.length(), resultsStart)
            + data
            + content.substring(resultsEnd + resultsEndMark.length());

        IOUtils.saveTextFile(file, content);
    }

    /**
     * Takes the first table inside the systemParameters section, which must start before the
     * section's end marker, and rebuilds it. Every child of the table element (a row, when there
     * is no tbody) collects each of its cells into its own buffer. A row with exactly five cells
     * gains a sixth cell holding a text input, named by the first cell's content and set to the
     * second's.
     */
    private void paramsForm(File file) throws IOException {
        String content = IOUtils.loadTextFile(file);
        int tableStart = content.indexOf("<!-- begin/section/systemParameters -->");
        if (tableStart == -1) {
            return;
        }
        int sectionEnd = content.indexOf("<!-- end/section/systemParameters -->");
        if (sectionEnd == -1) {
            return;
        }
        tableStart = content.indexOf("<table", tableStart);
        if (tableStart == -1) {
            return;
        }
        if (tableStart > sectionEnd) {
            return;
        }
        int tableEnd = content.indexOf("</table>", tableStart);
        if (tableEnd == -1) {
            return;
        }
        tableEnd += "</table>".length();
        String table = content.substring(tableStart, tableEnd);
        RawElementHandler handler = new RawElementHandler() {
            @Override
            protected RawElementHandler createChildHandler(String tagName, Attributes attributes) {
                return new RawElementHandler(buffer, tagName, attributes) {
                    @Override
                    protected RawElementHandler createChildHandler(String tagName, Attributes attributes) {
                        return new RawElementHandler(buffer, tagName, attributes) {

                            private ArrayList<StringBuilder> buffers = new ArrayList<StringBuilder>();

                            @Override
                            protected RawElementHandler createChildHandler(String tagName, Attributes attributes) {
                                StringBuilder subBuffer = new StringBuilder();
                                buffers.add(subBuffer);
                                return new RawElementHandler(subBuffer, tagName, attributes);
                            }

                            @Override
                            public void endChildElement(String tagName) {
                                // Copies the cell that just ended back into the row, so the
                                // original cells are kept ahead of the added input.
                                buffer.append(buffers.get(buffers.size() - 1));
                                super.endChildElement(tagName);
                            }

                            @Override
                            public void endElement(String tagName) {
                                if (buffers.size() == 5) {
                                    String name = XmlWriter.removeRootElement(buffers.get(0).toString());
                                    String value = XmlWriter.removeRootElement(buffers.get(1).toString());
                                    // E.g. cells "k" and "3" give <td><input size="10" name="k"
                                    // value="3" /></td>. The text is inserted as it stands,
                                    // without escaping.
                                    buffer.append("<td><input size=\"10\" name=\"" 
                                            + name + "\" value=\"" 
                                            + value + "\"" 
                                            + " /></td>");
                                }
                                super.endElement(tagName);
                            }
                        };
                    }
                };
            }
        };
        RecursiveDescentSaxHandler.parse(new StringReader(table), handler);
        // The root handler's string form is the rebuilt table, spliced over the original span.
        content = content.substring(0, tableStart)
            + handler
            + content.substring(tableEnd);
        IOUtils.saveTextFile(file, content);
    }

    /**
     * Inserts the hideDataCode.txt snippet right before the online form marker. When the data
     * section's end marker exists, it also inserts a closing div before it. Nothing is changed
     * when the form marker is absent.
     */
    private void hideData(File file) throws IOException {
        String content = IOUtils.loadTextFile(file);
        int formStart = content.indexOf("<!-- begin/onlineForm -->");
        if (formStart == -1) {
            return;
        }
        content = content.substring(0, formStart)
            + ResourceManager.loadTextFile("hideDataCode.txt", getClass())
            + content.substring(formStart);
        formStart = content.indexOf("<!-- end/section/data -->");
        if (formStart != -1) {
            content = content.substring(0, formStart)
                + "</div>"
                + content.substring(formStart);
        }
        IOUtils.saveTextFile(file, content);
    }

    @Override
    protected void processFile(File file) throws IOException {
        checkInterrupt();
        info(s("processingX"), file.getName());
        File destFile = new File(file + ".html.zip");
        if (!force) {
            // The sibling .dia and .anim files count as inputs too, so editing either one forces a
            // re-export.
            if (isUpToDate(
                    destFile, 
                    file,
                    PathUtils.changeExtension(file, "dia"),
                    PathUtils.changeExtension(file, "anim"))) {
                logger.fine(s("upToDateSkipping"));
                return;
            }
        }
        boolean isSubmodel = new StringNC("mod").equals(PathUtils.getExtension(file));
        logger.fine(s("loadingDocument"));
        JdcEditor edit = new JdcEditor();
        loadDocument(file, edit);
        logger.fine(s("exporting"));
        writeHtml(destFile, isSubmodel, edit);
    }

    /**
     * Reports stale when the destination is older than the source or than any existing extra
     * input, or when simulation is enabled and the ".o" output predates the source. A missing
     * destination has lastModified 0, so it is always stale. Extra inputs that don't exist are
     * ignored.
     */
    private boolean isUpToDate(File destFile, File file, File ... files) {
        File outFile = PathUtils.changeExtension(file, "o");
        if (outFile.isFile() 
                && outFile.lastModified() < file.lastModified()
                && profile.getValue("runSimulation", RunSimulationMode.never) != RunSimulationMode.never) {
            return false;
        }
        if (destFile.lastModified() < file.lastModified()) {
            return false;
        }
        for (File f : files) {
            if (f.isFile() && destFile.lastModified() < f.lastModified()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Writes into a zip when the destination ends in "zip" and into a directory otherwise. The
     * export context adds a stylesheet link to each page head and uses the problem or submodel
     * background colour.
     */
    public void writeHtml(File destFile, final boolean isSubmodel, JdcEditor edit)
            throws IOException {
        IOutputStreamFactory out = null;
        try {
            if ("zip".equals(PathUtils.getExtension(destFile))) {
                out = new ZipOutputStreamFactory(destFile);
            } else {
                out = new DirectoryOutputStreamFactory(destFile);
            }
            addExtraFiles(out, isSubmodel);
            WriteHtmlContext context = new WriteHtmlContext("index.html", edit, out) {
                @Override
                protected void writeHeadSection() {
                    super.writeHeadSection();
                    XmlWriter writer = getWriter();
                    writer.writeElement("link", 
                            "rel", "stylesheet",
                            "href", HtmlBatchProcessor.this.getStyleSheetPath(isSubmodel),
                            "type", "text/css");
                }
            };
            context.putUserValue("imageMagickConvert", (File) profile.getValue("imageMagickConvert"));
            context.setBackgroundColor((Color) (isSubmodel 
                    ? profile.getValue("submodelFileBackground") 
                    : profile.getValue("problemFileBackground")));
            edit.getDocument().exportToHtml(context);
        } catch (Throwable e) {
            if (out != null) {
                out.close();
            }
            out = null;
            destFile.delete();
            throw Exceptions.wrap(e);
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Hook for subclasses to add files to each archive before the export; this class adds none.
     */
    protected void addExtraFiles(IOutputStreamFactory factory, boolean isSubmodel) throws IOException {
    }

    /**
     * Pages end up two directories below the stub stylesheet's directory: "a/b/c/index.html"
     * resolves to "a/problem.css".
     */
    protected String getStyleSheetPath(boolean isSubmodel) {
        return "../../" + (isSubmodel ? "submodel.css" : "problem.css");
    }

}
