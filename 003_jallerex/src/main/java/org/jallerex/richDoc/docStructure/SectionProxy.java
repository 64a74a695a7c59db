/*
 * Represents a document's section hierarchy as a table-of-contents tree of lightweight nodes, each
 * holding an id, a title in markup form, numbering strings, an optional locale and display flags.
 * Child lists set and clear each node's parent link, so every traversal (locale inheritance,
 * paths, levels, navigation, HTML references) works by walking parent pointers or child lists. A
 * tree is built from the Section model with createSectionNode, or parsed from toc.xml by a SAX
 * handler in which each nested element gets an XmlHandler bound to the node it fills. writeXml
 * writes the same element layout back out. getNext and getPrevious step through nodes in document
 * order, optionally only to nodes that carry their own file.
 */
package org.jallerex.richDoc.docStructure;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.geom.Rectangle2D;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.Icon;
import javax.swing.tree.TreePath;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.jallerex.richDoc.model.ContentElement;
import org.jallerex.richDoc.model.Document;
import org.jallerex.richDoc.model.DocumentClass;
import org.jallerex.richDoc.model.IHyperlinkTarget;
import org.jallerex.richDoc.model.Paragraph;
import org.jallerex.richDoc.model.Section;
import org.jallerex.utils.io.IInputStreamFactory;
import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.io.IOutputStreamFactory;
import org.jallerex.utils.io.SignatureSkipStream;
import org.jallerex.utils.lang.CollectionUtils;
import org.jallerex.utils.lang.Exceptions;
import org.jallerex.utils.lang.IconProvider;
import org.jallerex.utils.lang.IdProvider;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.lang.TooltipProvider;
import org.jallerex.utils.lang.UrlUtils;
import org.jallerex.utils.math.MathUtils;
import org.jallerex.utils.swing.MyTreeNode;
import org.jallerex.utils.xml.ElementHandlerAdapter;
import org.jallerex.utils.xml.IElementHandler;
import org.jallerex.utils.xml.RawElementHandler;
import org.jallerex.utils.xml.RecursiveDescentSaxHandler;
import org.jallerex.utils.xml.XmlContentType;
import org.jallerex.utils.xml.XmlWriter;
import org.xml.sax.Attributes;

public class SectionProxy implements Iterable<SectionProxy>, Cloneable, IconProvider, MyTreeNode<SectionProxy>,
        IdProvider, IHyperlinkTarget, TooltipProvider {
    /**
     * Marks a node that has its own page: it selects the file icon, makes the node displayable,
     * stops the getParentHavingFile search and becomes the page name in getHtmlRef.
     */
    protected boolean hasFile = false;
    protected String title;
    protected String clazz;
    /**
     * May contain the two-character sequence backslash-n and trailing non-breaking spaces;
     * decodeDecoratedNumber and getBareDecoratedNumber clean these up.
     */
    private String decoratedNumber;
    private String localNumber;
    protected String id;
    /**
     * The node's own locale; null means getLocale falls back to the parent chain.
     */
    private Locale locale;
    /**
     * Set and cleared only by the list built in createChildList, so nodes get a parent by being
     * added to a child list, not through a constructor.
     */
    protected SectionProxy parent;
    protected DocumentClass docClazz;
    protected boolean modified;
    protected boolean showInToc = true; // shown in the table of contents by default
    /**
     * Created lazily by getChildren. Methods that read parent.children directly rely on the
     * parent's list existing, which holds because a parent link is only set by adding to that
     * list.
     */
    private List<SectionProxy> children;
    /**
     * Only matters for nodes without a file: isDisplayable ORs it with hasFile, and it is written
     * to XML only when hasFile is false.
     */
    private boolean displayable = false;

    /** does not include children */
    public SectionProxy(String id, String title, boolean hasFile, Locale locale) {
        this.id = id;
        this.title = title;
        this.hasFile = hasFile;
        this.locale = locale;
    }

    /**
     * Leaves locale null, so getLocale returns the nearest ancestor's locale.
     */
    public SectionProxy(String id, String title, boolean hasFile) {
        this.id = id;
        this.title = title;
        this.hasFile = hasFile;
    }

    public SectionProxy(String id, String title, boolean hasFile, boolean displayable) {
        this.id = id;
        this.title = title;
        this.hasFile = hasFile;
        this.displayable = displayable;
    }

    /**
     * Builds an empty parent-linking list on first call, so callers can add to the result directly
     * and the new child gets its parent set.
     */
    public List<SectionProxy> getChildren() {
        if (children == null) {
            children = createChildList(0);
        }
        return children;
    }

    /**
     * Walks up until a node has its own locale; for example, a child with none under a German root
     * returns German, and a tree with no locale anywhere returns null.
     */
    public Locale getLocale() {
        if (locale != null) {
            return locale;
        }
        if (parent != null) {
            return parent.getLocale();
        }
        return null;
    }

    public Locale getSelfLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    /**
     * Subclasses ArrayList so the four add and remove overloads keep child.parent consistent with
     * membership. Other list operations such as set or addAll leave parent links unchanged.
     */
    private ArrayList<SectionProxy> createChildList(int size) {
        return new ArrayList<SectionProxy>(size) {

            @Override
            public void add(int index, SectionProxy node) {
                super.add(index, node);
                node.parent = SectionProxy.this;
            }

            @Override
            public boolean add(SectionProxy node) {
                node.parent = SectionProxy.this;
                return super.add(node);
            }

            @Override
            public SectionProxy remove(int index) {
                SectionProxy element = super.remove(index);
                // remove(int) throws on a bad index, so null here only means a null entry was
                // stored.
                if (element != null) {
                    element.parent = null;
                }
                return element;
            }

            @Override
            public boolean remove(Object o) {
                boolean removed = super.remove(o);
                if (removed) {
                    ((SectionProxy) o).parent = null;
                }
                return removed;
            }

        };
    }

    public String getDecoratedNumber() {
        return decoratedNumber;
    }

    /**
     * Swaps the literal backslash-n marker for two spaces inline or a real newline otherwise, for
     * example "1.2\nA" inline becomes "1.2  A".
     */
    public String decodeDecoratedNumber(boolean inline) {
        return decoratedNumber != null ? StringUtils.simpleReplace(decoratedNumber, "\\n", inline ? "  " : "\n")
                : null;
    }

    public String getLocalNumber() {
        return localNumber;
    }

    public void setDecoratedNumber(String decoratedNumber) {
        this.decoratedNumber = decoratedNumber;
    }

    /**
     * Chooses a file or folder image, then wraps it only when this node has its own locale, so
     * inherited locales draw no badge.
     */
    public Icon getIcon() {
        Icon icon;
        if (hasFile()) {
            icon = ResourceManager.getIcon(modified ? "fileModified.png" : "file.png", SectionProxy.class);
        } else {
            icon = ResourceManager.getIcon(displayable ? "displayableFolder.png" : "folder.png", SectionProxy.class);
        }
        if (locale == null) {
            return icon;
        }
        return new Icon() {

            public void paintIcon(Component c, Graphics g, int x, int y) {
                icon.paintIcon(c, g, x, y);
                // Reads the field again at paint time, so a locale cleared after the icon was made
                // stops the badge from being drawn.
                if (locale != null) {
                    Font oldFont = g.getFont();
                    Font f = new Font("Dialog", Font.BOLD, 7);
                    FontMetrics m = g.getFontMetrics(f);

                    // Draws the uppercase language code in 7-point bold, right-aligned on the
                    // bottom edge over a half-transparent white box 90% of the ascent high. On a
                    // 16-pixel-wide icon with text 10 pixels wide the box starts at x plus 6.
                    String text = locale.getLanguage().toUpperCase();
                    Rectangle2D b = m.getStringBounds(text, g);
                    g.setColor(new Color(255, 255, 255, 128));
                    int h = MathUtils.round(m.getAscent() * 0.9);
                    int w = MathUtils.round(b.getWidth());
                    int xx = icon.getIconWidth() - w;
                    g.fillRect(x + xx, y + icon.getIconHeight() - h, w, h);
                    g.setColor(new Color(0, 80, 120));
                    g.setFont(f);
                    g.drawString(text, x + xx, y + icon.getIconHeight());

                    // Restores the caller's font so later painting by the tree renderer is
                    // unaffected.
                    g.setFont(oldFont);
                }
            }

            public int getIconWidth() {
                return icon.getIconWidth();
            }

            public int getIconHeight() {
                return icon.getIconHeight();
            }

        };
    }

    /**
     * Writes this node and then its subtree depth-first in child order, the same order XmlHandler
     * adds nodes back when reading. Attributes are given as name and value pairs; optional ones
     * pass null when they hold their default.
     */
    public void writeXml(XmlWriter writer, boolean root) throws IOException {
        writer.writeStartElement("node", new String[] {
                "id",
                id,
                "docClass",
                docClazz != null ? docClazz.toString() : null,
                "class",
                clazz,
                "decoratedNumber",
                decoratedNumber,
                "localNumber",
                localNumber,
                "show",
                showInToc ? null : "false",
                "displayable",
                !hasFile && displayable ? String.valueOf(displayable) : null,
                "hasFile",
                String.valueOf(hasFile),
                "locale",
                locale != null ? locale.toString() : null
        });
        // Only the outermost node element carries the schema reference.
        if (root) {
            writer.writeNoNamespaceSchemaLocation(Document.getRichdocSchemaNamespace("node"));
        }
        if (title != null) {
            writer.writeStartElement("title", XmlContentType.MIXED, new String[0]);
            // Written raw because the title is held as markup; escaping it again would
            // double-encode entities and tags.
            writer.writeRaw(title);
            writer.writeEndElement("title");
        }
        for (SectionProxy child : getChildren()) {
            child.writeXml(writer, false);
        }
        writer.writeEndElement("node");
    }

    public void setDisplayable(boolean displayable) {
        this.displayable = displayable;
    }

    public boolean isDisplayable() {
        return displayable || hasFile();
    }

    /**
     * Each instance fills the SectionProxy it was created from; nested node elements get their own
     * handler through group.new XmlHandler(), so deeper children attach to the right parent.
     */
    class XmlHandler extends ElementHandlerAdapter {
        private RawElementHandler raw;

        @Override
        public IElementHandler startChildElement(String tagName, Attributes attributes) {
            // Accepts both node and group elements. The title attribute is escaped because the
            // field holds markup, and a nested title element replaces it later in endChildElement.
            if ("node".equals(tagName) || "group".equals(tagName)) {
                SectionProxy group = new SectionProxy(attributes.getValue("id"),
                        XmlWriter.xmlEscape(attributes.getValue("title")),
                        "true".equals(attributes.getValue("hasFile")),
                        "true".equals(attributes.getValue("displayable")));
                group.showInToc = !"false".equals(attributes.getValue("show"));
                String docClazz = attributes.getValue("docClass");
                if (docClazz != null) {
                    group.docClazz = DocumentClass.fromString(docClazz);
                }
                group.decoratedNumber = attributes.getValue("decoratedNumber");
                group.localNumber = attributes.getValue("localNumber");
                group.clazz = attributes.getValue("class");
                setLocale(attributes, group);
                getChildren().add(group);
                return group.new XmlHandler();
            }
            // A leaf element: hasFile counts as true unless the attribute says false, and NOP is
            // returned so nothing nested is attached to it.
            if ("item".equals(tagName)) {
                SectionProxy item = new SectionProxy(attributes.getValue("id"), attributes.getValue("title"),
                        "true".equals(attributes.getValue("displayable")));
                item.hasFile = !"false".equals(attributes.getValue("hasFile"));
                setLocale(attributes, item);
                item.showInToc = !"false".equals(attributes.getValue("show"));
                getChildren().add(item);
                return NOP;
            }
            // Keeps the raw handler in a field until the matching endChildElement reads its
            // captured markup.
            if ("title".equals(tagName)) {
                return (raw = new RawElementHandler());
            } else {
                // Any other tag aborts the parse; load turns this into an IOException.
                throw new IllegalArgumentException("unexpected tag " + tagName);
            }
        }

        /**
         * Sets a locale only when the attribute is present, so a missing attribute leaves the node
         * inheriting from its parent.
         */
        private void setLocale(Attributes attributes, SectionProxy item) {
            String locale = attributes.getValue("locale");
            if (locale != null) {
                item.locale = StringUtils.getLocale(locale);
            }
        }

        @Override
        public void endChildElement(String tagName) {
            if ("title".equals(tagName)) {
                title = StringUtils.trim(raw.toString());
                raw = null;
            }
        }

    }

    /**
     * Returns null when no child list was ever created; a bad index still throws from the list.
     */
    public SectionProxy removeChild(int index) {
        if (children == null) {
            return null;
        }
        SectionProxy node = children.remove(index);
        node.parent = null;
        return node;
    }

    /**
     * Iterates direct children only, creating the empty list if needed.
     */
    public Iterator<SectionProxy> iterator() {
        return getChildren().iterator();
    }

    public void write(IOutputStreamFactory factory) throws IOException {
        write(factory, "toc.xml");
    }

    /**
     * The writer is flushed but not closed, because the factory owns the stream and closes it in
     * the finally block.
     */
    public void write(IOutputStreamFactory factory, String localName) throws IOException {
        OutputStream index = factory.createFile(localName);
        try {
            XmlWriter writer = new XmlWriter(new PrintWriter(new OutputStreamWriter(index, StringUtils.UTF8)));
            writeXml(writer, true);
            writer.flush();
        } finally {
            factory.closeStream(index);
        }
    }

    /**
     * Closing the writer also closes the underlying file stream, including when writeXml throws.
     */
    public void write(String fileName) throws IOException {
        XmlWriter writer = null;
        try {
            writer = new XmlWriter(new PrintWriter(new OutputStreamWriter(
                    new BufferedOutputStream(new FileOutputStream(fileName)), StringUtils.UTF8)));
            writeXml(writer, true);
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }

    /**
     * With true, keeps only direct children that have their own file, so a folder holding files
     * further down is left out; with false, returns this node as an iterable of its direct
     * children.
     */
    public Iterable<SectionProxy> getChildren(boolean hasFile) {
        if (hasFile) {
            return CollectionUtils.filter(this, new CollectionUtils.Filter<SectionProxy>() {

                public boolean matches(SectionProxy value) {
                    return value.hasFile();
                }

            });
        }
        return this;
    }

    public Iterable<SectionProxy> getShownChildren() {
        return CollectionUtils.filter(this, new CollectionUtils.Filter<SectionProxy>() {

            public boolean matches(SectionProxy value) {
                return value.isShownInToc();
            }

        });
    }

    /**
     * True when at least one direct child passes the same filter as getChildren(boolean).
     */
    public boolean hasChildren(boolean hasFile) {
        return getChildren(hasFile).iterator().hasNext();
    }

    public boolean hasChildrenClosure(boolean hasFile) {
        return getChildrenClosure(hasFile).iterator().hasNext();
    }

    /**
     * The transformer returns each node itself, letting closureIterable expand every node into its
     * direct children. The file filter is applied after the walk, so nodes without a file are
     * still descended into while only nodes with a file are returned.
     */
    public Iterable<SectionProxy> getChildrenClosure(boolean hasFile) {
        Iterable<SectionProxy> it = CollectionUtils.closureIterable(this,
                new CollectionUtils.Transformer<SectionProxy, Iterable<SectionProxy>>() {

                    public Iterable<SectionProxy> transform(SectionProxy value) {
                        return value;
                    }

                }, true);
        if (!hasFile) {
            return it;
        }
        return CollectionUtils.filter(it, new CollectionUtils.Filter<SectionProxy>() {

            public boolean matches(SectionProxy value) {
                return value.hasFile();
            }

        });
    }

    /**
     * For a zip archive, reads its toc.xml entry; the archive stays open until load(stream) has
     * fully parsed the tree.
     */
    public static SectionProxy load(File file) throws IOException {
        if (IOUtils.isZipFile(file)) {
            ZipFile zip = null;
            try {
                zip = new ZipFile(file);
                InputStream stream = zip.getInputStream(new ZipEntry("toc.xml"));
                return load(stream);
            } finally {
                if (zip != null) {
                    zip.close();
                }
            }
        } else {
            InputStream stream = null;
            try {
                stream = new BufferedInputStream(new FileInputStream(file));
                return load(stream);
            } finally {
                if (stream != null) {
                    stream.close();
                }
            }
        }
    }

    /**
     * The caller owns the stream and closes it. Every failure, including parser set-up, is
     * rethrown as an IOException.
     */
    public static SectionProxy load(InputStream stream) throws IOException {
        try {
            SAXParserFactory parserFactory = SAXParserFactory.newInstance();
            // do not resolve external entities or DTDs
            parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            SAXParser parser = parserFactory.newSAXParser();
            // A throwaway container whose handler receives the top-level element as its only
            // child; removeChild(0) then detaches that element so the returned root has no parent.
            SectionProxy group = new SectionProxy(null, null, false);
            parser.parse(new SignatureSkipStream(stream), new RecursiveDescentSaxHandler(group.new XmlHandler()));
            SectionProxy root = group.removeChild(0);
            return root;
        } catch (Exception e) {
            throw Exceptions.wrap(e, IOException.class);
        }
    }

    public static SectionProxy load(IInputStreamFactory factory) throws IOException {
        return load(factory, "toc.xml");
    }

    /**
     * A missing entry gives null rather than an exception, so callers can treat the absence of a
     * TOC as an empty result; other IO errors propagate.
     */
    public static SectionProxy load(IInputStreamFactory factory, String localName) throws IOException {
        InputStream stream = null;
        try {
            stream = factory.getInputStream(localName);
            return load(stream);
        } catch (FileNotFoundException e) {
            return null;
        } finally {
            if (stream != null) {
                factory.closeStream(stream);
            }
        }
    }

    /**
     * Recurses through createSectionNode, which calls this method again for each subsection, so
     * the whole Section subtree is mirrored.
     */
    public void addSubSections(Section section) {
        for (Section subSection : section.getSubsections(false)) {
            getChildren().add(createSectionNode(subSection));
        }
    }

    /**
     * Checks this node first and then its descendants. getID assigns a new id to any visited node
     * whose id is null, so a search can change the tree's ids.
     */
    public SectionProxy locateNode(String id) {
        if (id == null) {
            return null;
        }
        if (id.equals(this.id)) {
            return this;
        }
        for (SectionProxy node : getChildrenClosure(false)) {
            if (node.getID().equals(id)) {
                return node;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        // Used as the display text, for example in Swing trees; untitled nodes show a fixed
        // placeholder.
        String title = getTitlePlain();
        return title != null ? title : "#untitled#";
    }

    public String getTitle() {
        return title;
    }

    /**
     * Without a '<' the title is treated as escaped text, so "A &amp; B" becomes "A & B";
     * otherwise it is parsed as paragraph markup and its text is taken.
     */
    public String getTitlePlain() {

        if (title == null) {
            return null;
        }
        if (title.indexOf('<') == -1) {
            return XmlWriter.xmlUnescape(title);
        }
        return Paragraph.fromMarkup(title).getText();
    }

    public String getDecoratedTitlePlain() {
        String title = getDecoratedTitle();
        if (title == null) {
            return null;
        }
        if (title.indexOf('<') == -1) {
            return XmlWriter.xmlUnescape(title);
        }
        return Paragraph.fromMarkup(title).getText();
    }

    /**
     * getBareDecoratedNumber never returns null, so only the empty check matters. With number
     * "1.2" and title "Intro" the result is "1.2", two non-breaking spaces, then "Intro"; with no
     * number it is the title alone.
     */
    public String getDecoratedTitle() {
        String num = getBareDecoratedNumber();
        if (title != null && num != null && num.length() > 0) {
            return num + "\u00A0\u00A0" + title;
        }
        if (num != null && num.length() > 0) {
            return num;
        }
        return title;
    }

    /**
     * Assigns a timestamp id on first request. writeXml, writeAttributes, getShortName and
     * getHtmlRef read the field directly, so they see null until this has run.
     */
    public String getID() {
        if (id == null) {
            id = createNewId();
        }
        return id;
    }

    public String getClazz() {
        return clazz;
    }

    /**
     * Static, so the suffix keeps counting across all nodes and never restarts with the timestamp.
     */
    private static int counter = 0;

    /**
     * Appends the counter with at least two digits, so 7 gives "07" and 123 gives "123".
     */
    public static String createNewId() {
        Date date = new Date();
        return new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-").format(date)
                + new DecimalFormat("00").format(counter++);
    }

    public void setTitle(String value) {
        title = value;
    }

    public final SectionProxy getParent() {
        return parent;
    }

    /**
     * Returns false for the node itself and for null; compare hasAncestor, which returns true for
     * null.
     */
    public boolean hasParentClosure(SectionProxy group) {
        if (getParent() == null) {
            return false;
        }
        if (getParent() == group) {
            return true;
        }
        return getParent().hasParentClosure(group);
    }

    public boolean hasFile() {
        return hasFile;
    }

    public void setHasFile(boolean hasFile) {
        this.hasFile = hasFile;
    }

    /**
     * Uses the id field as is, without generating one.
     */
    public String getShortName() {
        return id + ".xml";
    }

    public void setModified(boolean value) {
        modified = value;
    }

    public final boolean isModified() {
        return modified;
    }

    /**
     * Returns this node if it has a file, otherwise the nearest ancestor with one, or null when
     * none exists up to the root.
     */
    public SectionProxy getParentHavingFile() {
        if (hasFile()) {
            return this;
        }
        if (parent == null) {
            return null;
        }
        return parent.getParentHavingFile();
    }

    /**
     * Writes the same attribute names XmlHandler reads for node and group elements, with the title
     * as an attribute; docClass, class and locale are not written here.
     */
    protected void writeAttributes(XmlWriter writer) {
        if (id != null) {
            writer.writeAttributeString("id", id);
        }
        if (decoratedNumber != null) {
            writer.writeAttributeString("decoratedNumber", decoratedNumber);
        }
        if (localNumber != null) {
            writer.writeAttributeString("localNumber", localNumber);
        }
        if (title != null) {
            writer.writeAttributeString("title", title);
        }
        if (!showInToc) {
            writer.writeAttributeString("show", "false");
        }
        writer.writeAttributeString("hasFile", String.valueOf(hasFile));
        if (!hasFile && displayable) {
            writer.writeAttributeString("displayable", String.valueOf(displayable));
        }
    }

    public void setShowInToc(boolean showInToc) {
        this.showInToc = showInToc;
    }

    public boolean isShownInToc() {
        return showInToc;
    }

    /**
     * A section is shown in the TOC only when it is flagged to show and has a title paragraph.
     * Nodes built this way never have their own file, and their subsections are added recursively.
     */
    public static SectionProxy createSectionNode(Section section) {
        SectionProxy node = new SectionProxy(section.getID(), section.getTitle(), false, section.getLocale());
        node.setShowInToc(section.showInToc() && section.getTitleParagraph() != null);
        node.clazz = section.getClazz();
        node.setDecoratedNumber(ContentElement.getDecoratedNumber(section));
        node.localNumber = section.getLocalNumber();
        node.setHasFile(false);
        node.addSubSections(section);
        return node;
    }

    /**
     * Appends the same two non-breaking spaces that getBareDecoratedNumber strips again.
     */
    private static String getExistingTitlePrefix(Section section) {
        if (section.getTitleParagraph() == null) {
            return null;
        }

        String prefix = section.getTitleParagraph().getExistingTitlePrefix();
        if (prefix != null) {
            prefix = prefix + "\u00A0\u00A0";
        }
        return prefix;
    }

    /**
     * Takes the decorated number from the existing title prefix, not from
     * ContentElement.getDecoratedNumber as createSectionNode does.
     */
    public void updateNumbers(Section section) {
        localNumber = section.getLocalNumber();
        decoratedNumber = getExistingTitlePrefix(section);
    }

    /**
     * Builds the root-first node array that Swing's TreePath expects, for example [root, A, B] for
     * node B under A.
     */
    public TreePath getPath() {
        ArrayList<SectionProxy> list = new ArrayList<SectionProxy>();
        getPath(list);
        return new TreePath(list.toArray(new SectionProxy[list.size()]));
    }

    /**
     * Recurses before appending, which puts ancestors first in the list.
     */
    protected void getPath(ArrayList<SectionProxy> list) {
        if (parent != null) {
            parent.getPath(list);
        }
        list.add(this);
    }

    /**
     * Keeps the same index and goes through the parent's list methods, so the old node's parent is
     * cleared and the new node's parent is set; the root cannot be replaced.
     */
    public void replace(SectionProxy newNode) {
        SectionProxy parent = getParent();
        if (parent == null) {
            return;
        }
        int index = parent.children.indexOf(this);
        parent.getChildren().remove(index);
        parent.getChildren().add(index, newNode);
    }

    /**
     * Shallow copy: sharing the child list would let the clone's additions set parent links to the
     * original, so children and parent are cleared and the clone starts detached.
     */
    @Override
    public SectionProxy clone() {
        try {
            SectionProxy clone = (SectionProxy) super.clone();
            clone.children = null;
            clone.parent = null;
            return clone;
        } catch (CloneNotSupportedException e) {
            throw new InternalError();
        }
    }

    /**
     * The new list is made by clone.createChildList so copied children point to the clone; a list
     * that was never created stays null in the copy.
     */
    public SectionProxy deepClone() {
        SectionProxy clone = clone();
        if (children != null) {
            clone.children = clone.createChildList(getChildren().size());
            for (SectionProxy child : children) {
                clone.children.add(child.deepClone());
            }
        }
        return clone;
    }

    /**
     * The root is level 0 and each step down adds one.
     */
    public int getLevel() {
        return parent != null ? parent.getLevel() + 1 : 0;
    }

    /**
     * Removes backslash-n markers, then passes the result twice through removeTail with a
     * non-breaking space, undoing the pair getExistingTitlePrefix appends. Returns an empty
     * string, never null, when there is no number.
     */
    public String getBareDecoratedNumber() {
        if (decoratedNumber == null) {
            return "";
        }

        return StringUtils.removeTail(StringUtils.removeTail(
                StringUtils.simpleReplace(decoratedNumber, "\\n", ""), "\u00A0"), "\u00A0");
    }

    /**
     * Previous in document order: the deepest last descendant of the nearest earlier sibling that
     * qualifies, otherwise the parent. With the file filter, siblings without a file anywhere in
     * their subtree are skipped; the parent fallback does not apply the filter.
     */
    public SectionProxy getPrevious(boolean hasFile) {
        if (parent == null) {
            return null;
        }
        int index = parent.children.indexOf(this);
        for (int i = index - 1; i >= 0; i--) {
            SectionProxy n = parent.children.get(i);
            if (!hasFile || n.hasFile || n.hasChildrenClosure(true)) {
                return n.getRightmostLeaf(hasFile);
            }
        }
        return parent;
    }

    /**
     * Follows the last qualifying child at each level; a node without a qualifying child returns
     * itself.
     */
    private SectionProxy getRightmostLeaf(boolean hasFile) {
        if (children != null) {
            for (int i = children.size() - 1; i >= 0; i--) {
                SectionProxy n = getChildren().get(i);
                if (!hasFile || n.hasFile || n.hasChildrenClosure(hasFile)) {
                    return n.getRightmostLeaf(hasFile);
                }
            }
        }
        return this;
    }

    public SectionProxy getNext(boolean hasFile) {
        return getNext(hasFile, true);
    }

    /**
     * Pre-order successor. allowChild is false while climbing so a subtree already passed is not
     * entered again.
     */
    private SectionProxy getNext(boolean hasFile, boolean allowChild) {
        if (allowChild) {
            // As with the siblings below, a child without a file is entered for the files under it.
            for (SectionProxy n : getChildren()) {
                if (!hasFile || n.hasChildrenClosure(true)) {
                    return hasFile ? n.getFirstHavingFile() : n;
                }
            }
        }
        if (parent == null) {
            return null;
        }
        int index = parent.children.indexOf(this);
        for (int i = index + 1; i < parent.children.size(); i++) {
            SectionProxy n = parent.children.get(i);
            // A qualifying sibling is returned as is; one without a file is still entered when a
            // file exists below it.
            if (!hasFile || n.hasFile) {
                return n;
            }
            if (n.hasChildrenClosure(true)) {
                return n.getFirstHavingFile();
            }
        }
        // Climbs one level and searches after the parent, with its children excluded.
        return parent.getNext(hasFile, false);
    }

    /**
     * Returns this node or the first node with a file in pre-order below it, or null when the
     * subtree has none.
     */
    private SectionProxy getFirstHavingFile() {
        if (hasFile) {
            return this;
        }
        for (SectionProxy n : getChildren()) {
            if (n.hasFile || n.hasChildrenClosure(true)) {
                return n.getFirstHavingFile();
            }
        }
        return null;
    }

    public String getStyleName() {
        StringBuilder b = new StringBuilder();
        getStyleName(b);
        return b.toString();
    }

    /**
     * Writes one "section" per level, joined by dots, so a level-2 node gives
     * "section.section.section".
     */
    private void getStyleName(StringBuilder b) {
        if (parent != null) {
            parent.getStyleName(b);
            b.append('.');
        }
        b.append("section");
    }

    /**
     * Maps the descendant walk to ids, so calling it can assign ids to nodes that had none.
     */
    public Iterable<String> getChildrenIDs(boolean hasFile) {
        return CollectionUtils.transform(getChildrenClosure(hasFile),
                new CollectionUtils.Transformer<SectionProxy, String>() {

            public String transform(SectionProxy value) {
                return value.getID();
            }

        });
    }

    /**
     * Null for the root and for a first child; identity is used because equals is not overridden.
     */
    public SectionProxy getPreviousSibling() {
        if (parent == null) {
            return null;
        }
        int index = parent.children.indexOf(this);
        if (index == 0) {
            return null;
        }
        return parent.children.get(index - 1);
    }

    public SectionProxy getNextSibling() {
        if (parent == null) {
            return null;
        }
        int index = parent.children.indexOf(this);
        if (index >= parent.children.size() - 1) {
            return null;
        }
        return parent.children.get(index + 1);
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * With the name, spaces become non-breaking so the link text stays on one line. Without it the
     * bare number is never null, so "??" appears only when there is neither title nor number.
     */
    public String getHyperlinkText(boolean includeName, String morph, Locale locale) {
        String text = includeName ? getDecoratedTitle() : getBareDecoratedNumber();
        if (includeName && text != null) {
            text = text.replace(' ', '\u00A0');
        }
        return text != null ? text : "??";
    }

    /**
     * With a file ancestor "ch1", node "s3" gives "ch1.html#s3" and "ch1" itself gives "ch1.html";
     * with no file ancestor the result is only the anchor "#s3".
     */
    public String getHtmlRef() {
        SectionProxy fileParent = getParentHavingFile();
        String htmlRef;
        if (fileParent == null) {
            htmlRef = "#" + UrlUtils.letterEscape(id);
        } else {
            String outerId = fileParent.getID();
            htmlRef = UrlUtils.urlEscape(outerId) + ".html";
            if (!outerId.equals(id)) {
                htmlRef = htmlRef + "#" + UrlUtils.letterEscape(id);
            }
        }
        return htmlRef;
    }

    public String getTooltipText() {
        return title;
    }

    public String getTooltip(Locale locale) {
        return getID();
    }

    public void setClazz(String clazz) {
        this.clazz = clazz;
    }

    public DocumentClass getDocClazz() {
        return docClazz;
    }

    public void setDocClazz(DocumentClass docClazz) {
        this.docClazz = docClazz;
    }

    /**
     * Follows parent links to the node that has none.
     */
    public SectionProxy getRoot() {
        if (parent == null) {
            return this;
        }
        return parent.getRoot();
    }

    /**
     * Reaching the root compares its null parent, so hasAncestor(null) returns true for every
     * node.
     */
    public boolean hasAncestor(SectionProxy ancestor) {
        if (parent == ancestor) {
            return true;
        }
        if (parent == null) {
            return false;
        }
        return parent.hasAncestor(ancestor);
    }

    public boolean isMultipageSco() {
        return "multipageSCO".equals(getClazz());
    }

    /**
     * Updates only nodes whose own locale equals oldLanguage, recursing through all descendants;
     * nodes that inherit are not changed. oldLanguage must not be null.
     */
    public void changeLanguage(Locale oldLanguage, Locale newLanguage) {
        if (oldLanguage.equals(locale)) {
            locale = newLanguage;
        }
        for (SectionProxy sub : this) {
            sub.changeLanguage(oldLanguage, newLanguage);
        }
    }

}
