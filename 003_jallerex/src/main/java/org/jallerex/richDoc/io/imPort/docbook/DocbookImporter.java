/*
 * Imports a DocBook XML book into the rich-document model. run parses the main file with a
 * recursive-descent SAX parser: each element handler adds a model node to its parent and returns
 * the handler for that element's children. Any tag a handler does not accept throws through
 * unexpectedTag. While parsing, elements with an id are recorded in userIdToElement; after
 * parsing, that map turns xref placeholders into real link targets. The document then gets its
 * table-of-contents pages and is saved. The same stream factory opens both the XML file and the
 * image files it references.
 */
package org.jallerex.richDoc.io.imPort.docbook;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.jallerex.richDoc.drawing.model.BitmapBox;
import org.jallerex.richDoc.drawing.model.Drawing;
import org.jallerex.richDoc.io.ConsoleProfileLogger;
import org.jallerex.richDoc.io.IProfileLogger;
import org.jallerex.richDoc.io.imPort.ImporterBase;
import org.jallerex.richDoc.io.imPort.ImporterProfileBase;
import org.jallerex.richDoc.model.Cell;
import org.jallerex.richDoc.model.DescriptionList;
import org.jallerex.richDoc.model.Floating;
import org.jallerex.richDoc.model.Footnote;
import org.jallerex.richDoc.model.HyperLink;
import org.jallerex.richDoc.model.ICompoundContentElement;
import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.model.IStyleElement;
import org.jallerex.richDoc.model.List;
import org.jallerex.richDoc.model.ListItem;
import org.jallerex.richDoc.model.Page;
import org.jallerex.richDoc.model.Paragraph;
import org.jallerex.richDoc.model.ParagraphFragment;
import org.jallerex.richDoc.model.PreserveIdTarget;
import org.jallerex.richDoc.model.Section;
import org.jallerex.richDoc.model.Table;
import org.jallerex.richDoc.model.TocPage;
import org.jallerex.richDoc.model.UriRef;
import org.jallerex.utils.gui.progress.InterruptException;
import org.jallerex.utils.io.IInputStreamFactory;
import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.io.InputStreamFactoryWrapper;
import org.jallerex.utils.lang.ArrayUtils;
import org.jallerex.utils.lang.CollectionUtils;
import org.jallerex.utils.lang.Exceptions;
import org.jallerex.utils.lang.NotImplementedException;
import org.jallerex.utils.lang.OptionsCache;
import org.jallerex.utils.lang.PatternSet;
import org.jallerex.utils.misc.FileCacheBase;
import org.jallerex.utils.profile.Profile;
import org.jallerex.utils.swing.MySwingUtils;
import org.jallerex.utils.xml.ElementHandlerAdapter;
import org.jallerex.utils.xml.IElementHandler;
import org.jallerex.utils.xml.RecursiveDescentSaxHandler;
import org.xml.sax.Attributes;

public class DocbookImporter extends ImporterBase {

    private DocbookImporterProfile profile;
    private PatternSet patternSet = new PatternSet(IOUtils.caseSensitiveFs());
    /**
     * Opens the main XML file and every graphic fileref, all resolved against the profile's input
     * path; streams it opens are released through its closeStream.
     */
    private IInputStreamFactory factory;
    /**
     * Maps DocBook id attributes to the elements that carry them. It is filled by register during
     * parsing and read only by resolveHyperlinks afterwards, so xrefs may point forward in the
     * document.
     */
    private Hashtable<String, IContentElement> userIdToElement = new Hashtable<String, IContentElement>();

    /**
     * this.profile is assigned before the lines below use it to read the include and exclude
     * patterns, the input path and the document class.
     */
    public DocbookImporter(Profile profile, Locale locale, IProfileLogger logger) throws IOException {
        super(profile, locale, logger);
        this.profile = new DocbookImporterProfile(profile);
        patternSet.addInclude(this.profile.getIncludeFile());
        patternSet.addExclude(this.profile.getExcludeFile());
        factory = InputStreamFactoryWrapper.createInputStreamFactory(this.profile.getInputPath());
        document.setDocumentClass(this.profile.getDocumentClass());
    }

    @Override
    protected ImporterProfileBase createProfile(Profile profile) {
        return this.profile = new DocbookImporterProfile(profile);
    }

    @Override
    public void run() throws IOException {
        parseXmlFile(profile.getMainFile());
        postprocessDocument();
        resolveHyperlinks();
        saveDocument();
    }

    /**
     * When both are enabled, the TocPage built with 1 comes before the one built with 3, because i
     * advances after each insertion. For example, with root children [title, subtitle, chapter], i
     * is 2: the first TocPage goes to index 2 and the second to index 3, both still ahead of the
     * chapter.
     */
    private void postprocessDocument() {

        int i = findFirstSectionIndex();
        if (profile.createShortToc()) {
            rootSection.addChild(i++, new TocPage(1));
        }
        if (profile.createToc()) {
            rootSection.addChild(i++, new TocPage(3));
        }
    }

    /**
     * Counts the leading root children whose tag name contains "title", which covers both "title"
     * and "subtitle" from bookParser. Returns 0 for an empty root and the child count if every
     * child is a title.
     */
    private int findFirstSectionIndex() {
        int i = 0;
        while (i < rootSection.getChildCount()) {
            if (!rootSection.getChild(i).getTagName().contains("title")) {
                break;
            }
            i++;
        }
        return i;
    }

    private void resolveHyperlinks() {
        for (IStyleElement e : rootSection.getStyleElements()) {
            if (e instanceof HyperLink) {
                resolveHyperlink((HyperLink) e);
            }
        }
    }

    /**
     * Looks the target up by its string form. If no element was registered under it, the link
     * keeps its placeholder target.
     */
    private void resolveHyperlink(HyperLink link) {
        IContentElement element = userIdToElement.get(link.getTarget().toString());
        if (element != null) {
            link.setTarget(element);
        }
    }

    /**
     * Static, so every importer instance shares it. It is handed to the parser as its cache, and
     * its directory lies under the user's home.
     */
    private static FileCacheBase cache = new FileCacheBase() {

        @Override
        protected String iGetCacheDir() {
            return IOUtils.safeGetUserHome() + "/jallerex/var/.dtdCache";
        }

    };

    /**
     * Only a "book" root element is accepted.
     */
    private void parseXmlFile(final String fileName) throws IOException {
        InputStream stream = null;
        try {
            stream = factory.getInputStream(fileName);
            // Wrapping the stream in BufferedInputStream gives the mark/reset support that
            // declaredEncoding needs to peek at the header and rewind before the reader consumes
            // it.
            InputStream in = new BufferedInputStream(stream);
            RecursiveDescentSaxHandler.parse(new InputStreamReader(in, declaredEncoding(in)),
                    new ElementHandlerAdapter() {

                        @Override
                        public IElementHandler startChildElement(String tagName, Attributes attributes) {
                            if ("book".equals(tagName)) {
                                return bookParser(attributes);
                            }
                            throw unexpectedTag(tagName);
                        }

                    }, cache, factory);
        } catch (InterruptException ie) {
            // An interrupt ends parsing quietly. Whatever was built so far stays in the document,
            // and run carries on with post-processing and saving.
            return; // partial document
        } finally {
            if (stream != null) {
                // Closes the factory's own stream rather than the buffered wrapper, so the factory
                // receives the object it handed out.
                factory.closeStream(stream);
            }
        }
    }

    /**
     * Reads the encoding from the XML declaration at the start of the stream, or UTF-8 when none
     * is declared. The stream is reset to its start afterwards.
     */
    private static String declaredEncoding(InputStream in) throws IOException {
        // The mark limit equals the buffer size, so reset stays valid after up to 256 bytes have
        // been read.
        byte[] head = new byte[256];
        in.mark(head.length);
        int n = 0;
        int r;
        // Loops because a single read may return fewer bytes than asked for. It stops when the
        // buffer is full or read returns 0 or -1.
        while (n < head.length && (r = in.read(head, n, head.length - n)) > 0) {
            n += r;
        }
        in.reset();
        Matcher m = Pattern.compile("<\\?xml[^>]*?encoding\\s*=\\s*[\"']([A-Za-z0-9._-]+)[\"']")
                .matcher(new String(head, 0, n, "ISO-8859-1"));
        return m.find() ? m.group(1) : "UTF-8";
    }

    protected IElementHandler bookParser(Attributes attributes) {
        return new ElementHandlerAdapter() {

            @Override
            public IElementHandler startChildElement(String tagName,
                    Attributes attributes) {

                if ("bookinfo".equals(tagName)) {
                    return bookInfo();
                } else if ("title".equals(tagName) || "subtitle".equals(tagName)) {
                    // Book-level title and subtitle become paragraphs directly in the root
                    // section, keeping their own tag names. findFirstSectionIndex later skips past
                    // them.
                    return para(rootSection, tagName, attributes);
                } else if ("bookinfo".equals(tagName)) {
                    return bookInfo();
                } else if (isTag(tagName, SECTION_TAGS)) {
                    return section(rootSection, tagName, attributes);
                }
                throw unexpectedTag(tagName);
            }
        };
    }
    /**
     * Tags that open a nested Section. Only the first six are renamed by TAG_MAP. "sidebar" and
     * "example" keep their names, which is what lets section() single out sidebars.
     */
    private static final String[] SECTION_TAGS =
    {"preface", "chapter", "appendix", "sect1", "sect2", "sect3", "sidebar",
        "example"};
    /**
     * Wrapper tags that add no node; their children go into the enclosing section.
     */
    private static final String[] IGNORED_TAGS =
    {"simplesect"};
    public static final String BLOCK_TAGS[] =
    {"blockquote", "note", "tip", "warning"};
    /**
     * Tags parsed as paragraphs. "para" is renamed to "p", and the rest keep their names as the
     * paragraph tag.
     */
    private static final String PARA_TAGS[] =
    {"para", "title", "subtitle", "screen", "programlisting"};
    public static final String[] PARA_FRAGMENT_TAGS =
    {"emphasis", "quote", "literal", "citetitle", "email", "author", "firstname",
        "surname", "foreignphrase", "command", "filename", "firstterm", "option",
        "computeroutput", "replaceable", "parameter", "structname", "function",
        "sgmltag", "structfield", "guimenu", "guimenuitem", "systemitem"};
    private static final String[] LIST_TAGS =
    {"orderedlist", "itemizedlist"};

    /**
     * DocBook tags that the document model knows under another name; the other tags keep theirs.
     */
    private static Hashtable<String, String> TAG_MAP = CollectionUtils.constructHashtable(
            new String[]{"preface", "chapter", "appendix", "sect1", "sect2", "sect3", "para", "orderedlist", "itemizedlist"},
            new String[]{"section", "section", "section", "section", "section", "section", "p", "ol", "ul"});

    /**
     * Returns the TAG_MAP entry for the tag, or the tag itself when none exists. For example,
     * "chapter" becomes "section", while "emphasis" stays "emphasis".
     */
    private String mapTag(String tagName) {
        return CollectionUtils.maybeMap(tagName, TAG_MAP);
    }

    private boolean isTag(String tagName, String[] tags) {
        return ArrayUtils.contains(tagName, tags);
    }

    /**
     * Only elements with a non-null user id are recorded. A repeated id overwrites the earlier
     * entry, so xrefs to it resolve to the element parsed last. The element is returned so the
     * call can wrap a constructor.
     */
    private <T extends IContentElement> T register(T element) {
        if (element.getUserId() != null) {
            userIdToElement.put(element.getUserId(), element);
        }
        return element;
    }

    /**
     * The id attribute becomes the section's user id and is registered for xref lookup. A sidebar
     * is kept out of the TOC and left unnumbered.
     */
    protected IElementHandler section(final Section section, final String tagName, Attributes attributes) {
        final Section newSection = register(
                new Section(mapTag(tagName), null, null, attributes.getValue("id"), null));
        if (newSection.getTagName().equals("sidebar")) {
            newSection.setShowInToc(false);
            newSection.setHasNumber(false);
        }
        section.addChild(newSection);
        return new ElementHandlerAdapter() {

            @Override
            public IElementHandler startChildElement(String tagName, Attributes attributes) {
                return parseSection(newSection, tagName, attributes);
            }
        };
    }

    /**
     * Nested section tags recurse. An ignored wrapper gets a handler that feeds its children back
     * into this same section, so a simplesect's paragraphs land directly in newSection. Anything
     * else is treated as block content.
     */
    private IElementHandler parseSection(final Section newSection,
            String tagName,
            Attributes attributes) {
        if (isTag(tagName, SECTION_TAGS)) {
            return section(newSection, tagName, attributes);
        } else if (isTag(tagName, IGNORED_TAGS)) {
            return new ElementHandlerAdapter() {

                @Override
                public IElementHandler startChildElement(String tagName, Attributes attributes) {
                    return parseSection(newSection, tagName, attributes);
                }
            };
        } else {
            return parseBlockContent(newSection, tagName, attributes);
        }
    }

    protected IElementHandler para(ICompoundContentElement element, String tagName, Attributes attributes) {
        Paragraph para = new Paragraph(tagName, null, null);
        element.addChild(para);
        return parsePara(para);
    }

    /**
     * Text directly inside the paragraph is added with no style fragment. Inline tags start a
     * fragment chain whose parent is the paragraph itself.
     */
    private IElementHandler parsePara(final Paragraph para) {
        return new ElementHandlerAdapter() {

            @Override
            public IElementHandler startChildElement(String tagName, Attributes attributes) {
                return parseFragment(para, para, tagName, attributes);
            }

            public void characters(String characters) {
                parseLine(para, null, characters);
            }
        };
    }

    /**
     * Each new fragment takes the enclosing fragment as its style parent. Text inside literal
     * inside emphasis is therefore styled by a chain of both. The DocBook class attribute becomes
     * the fragment's class.
     */
    private IElementHandler parseFragment(final Paragraph para, final IStyleElement frag,
            String tagName, Attributes attributes) {

        if (isTag(tagName, PARA_FRAGMENT_TAGS)) {
            ParagraphFragment newFrag = new ParagraphFragment(
                    mapTag(tagName), attributes.getValue("class"), null, frag);
            return paraFragment(para, newFrag);
        } else if ("xref".equals(tagName)) {
            return xref(para, frag, tagName, attributes);
        } else if ("ulink".equals(tagName)) {
            return ulink(para, frag, tagName, attributes);
        } else if ("footnote".equals(tagName)) {
            return footnote(para, frag, tagName, attributes);
        }
        throw ElementHandlerAdapter.unexpectedTag(tagName);
    }

    /**
     * Always throws. The return type lets it stand in an expression where a compound element is
     * expected.
     */
    private ICompoundContentElement todo() {
        throw new NotImplementedException();
    }

    protected IElementHandler paraFragment(final Paragraph para, final IStyleElement frag) {
        return new ElementHandlerAdapter() {

            @Override
            public IElementHandler startChildElement(String tagName, Attributes attributes) {
                return parseFragment(para, frag, tagName, attributes);
            }

            @Override
            public void characters(String characters) {
                parseLine(para, frag, characters);
            }
        };
    }

    /**
     * Paragraphs that report themselves preformatted, and every programlisting, go through
     * parsePreformated. All other text goes through parseLine. The check runs for each chunk of
     * characters, including text inside fragments.
     */
    private void parseLine(Paragraph para, IStyleElement frag, String characters) {
        if (!para.isPreformated() && !para.getTagName().equals("programlisting")) {
            para.parseLine(characters, frag);
        } else {
            para.parsePreformated(characters, frag, false);
        }
    }

    /**
     * An xref has no text of its own, so a literal "X" is inserted carrying a HyperLink. Its
     * PreserveIdTarget holds the linkend until resolveHyperlinks swaps in the registered element.
     * Children are left to the no-op handler.
     */
    protected IElementHandler xref(Paragraph para, IStyleElement frag, String tagName, Attributes attributes) {
        String linkEnd = attributes.getValue("linkend");
        HyperLink link = new HyperLink("hyperLink", frag);
        link.setTarget(new PreserveIdTarget(linkEnd));
        para.parseLine("X", link);
        return ElementHandlerAdapter.NOP;
    }

    /**
     * The footnote is styled under the enclosing fragment and placed inside the paragraph. Its
     * body is parsed as block content into the footnote's own page, so paragraphs and lists may
     * appear inside it.
     */
    protected IElementHandler footnote(Paragraph para, IStyleElement frag, String tagName,
            Attributes attributes) {
        final Footnote footnote = Footnote.createNew();
        footnote.setStyleParent(frag, true);
        para.addChild(footnote);
        return new ElementHandlerAdapter() {

            @Override
            public IElementHandler startChildElement(String tagName, Attributes attributes) {
                return parseBlockContent(footnote.getPage(), tagName, attributes);
            }
        };
    }

    /**
     * The URL string itself becomes the visible text of the link. Whatever the ulink element
     * contains is passed to the no-op handler and is not added to the paragraph.
     */
    protected IElementHandler ulink(Paragraph para, IStyleElement frag, String tagName,
            Attributes attributes) {
        String url = attributes.getValue("url");
        UriRef link = new UriRef(frag, url);
        para.parseLine(url, link);
        return ElementHandlerAdapter.NOP;
    }

    protected IElementHandler block(final ICompoundContentElement parent) {
        return new ElementHandlerAdapter() {

            @Override
            public IElementHandler startChildElement(String tagName, Attributes attributes) {
                return parseBlockContent(parent, tagName, attributes);
            }
        };
    }

    private ICompoundContentElement createBlock(String tagName, Attributes attributes) {
        if (isTag(tagName, BLOCK_TAGS)) {
            return new Page(tagName);
        } else {
            return todo();
        }
    }

    /**
     * This is the dispatcher shared by sections, blocks, footnotes and list items. For example,
     * "para" creates a paragraph tagged "p" in the parent, and "note" adds a Page whose children
     * are dispatched here again. A refentry adds no node to the parent.
     */
    protected IElementHandler parseBlockContent(final ICompoundContentElement parent,
            String tagName, Attributes attributes) {
        if (isTag(tagName, BLOCK_TAGS)) {
            ICompoundContentElement block = createBlock(tagName, attributes);
            parent.addChild(block);
            return block(block);
        } else if (isTag(tagName, PARA_TAGS)) {
            return para(parent, mapTag(tagName), attributes);
        } else if ("variablelist".equals(tagName)) {
            return variablelist(parent, tagName, attributes);
        } else if (isTag(tagName, LIST_TAGS)) {
            return list(parent, tagName, attributes);
        } else if ("figure".equals(tagName)) {
            return figure(parent, tagName, attributes);
        } else if ("table".equals(tagName)) {
            return table(parent, tagName, attributes);
        } else if ("refentry".equals(tagName)) {
            return refentry(tagName, attributes);
        }
        throw ElementHandlerAdapter.unexpectedTag(tagName);
    }

    /**
     * Only a refnamediv child is accepted, and its content is handed to an empty adapter. A
     * refentry therefore contributes nothing to the model.
     */
    private IElementHandler refentry(String tagName, Attributes attributes) {
        return new ElementHandlerAdapter() {

            @Override
            public IElementHandler startChildElement(String tagName, Attributes attributes) {
                if ("refnamediv".equals(tagName)) {
                    return new ElementHandlerAdapter() {
                    };
                }
                throw unexpectedTag(tagName);
            }
        };
    }

    /**
     * Keeps the cell position across all rows of one table, shared by its thead and tbody
     * handlers. The table gets the class "border".
     */
    private static class TableContext {

        private int col;
        private int row;
        private Table table;
        private boolean head;

        public TableContext(Table table) {
            super();
            this.table = table;
            table.setClazz("border");
        }

        /**
         * Every cell starts with one empty paragraph, which the entry's text fills. On the first
         * cell of a header row, the table's last row is given the class "head". For example, after
         * newRow(true), the cell at (0,0) marks row 0 as the head row.
         */
        public Cell newCell() {
            Cell cell = Cell.createNew(Paragraph.createEmptyParagraph(false));
            table.addCell(col, row, cell);
            if (col == 0 && head) {
                table.getRow(table.getRows() - 1).setClazz("head");
            }
            col++;
            return cell;
        }

        /**
         * The row index advances only if the previous row received at least one cell. The first
         * row is therefore 0, and a row with no entries reuses its index. For example, three head
         * cells leave col at 3, so newRow(false) moves to row 1.
         */
        public void newRow(boolean head) {
            if (col > 0) {
                row++;
            }
            col = 0;
            this.head = head;
        }
    }

    /**
     * The table is wrapped in a Floating with an empty title, which a title child fills. One
     * context spans the whole table, so tbody rows continue numbering after the thead rows. Within
     * tgroup, only thead and tbody are accepted.
     */
    private IElementHandler table(ICompoundContentElement element, String tagName, Attributes attributes) {
        final Floating table = Floating.createNewTable(
                "", Table.createNew(false));
        element.addChild(table);
        final TableContext context = new TableContext((Table) table.getContent());

        return new ElementHandlerAdapter() {

            @Override
            public IElementHandler startChildElement(String tagName, Attributes attributes) {
                if ("title".equals(tagName)) {
                    return parsePara(table.getTitleParagraph());
                } else if ("tgroup".equals(tagName)) {
                    return new ElementHandlerAdapter() {

                        @Override
                        public IElementHandler startChildElement(String tagName, Attributes attributes) {
                            if ("thead".equals(tagName) || "tbody".equals(tagName)) {
                                return tablePart(context, tagName);
                            }
                            throw unexpectedTag(tagName);
                        }
                    };
                }
                throw unexpectedTag(tagName);
            }
        };
    }

    /**
     * Each entry becomes the next cell in the current row. Its text and inline tags go into the
     * cell's paragraph, which is also the style parent of those fragments.
     */
    protected IElementHandler tablePart(final TableContext context, final String tagName) {
        final boolean head = "thead".equals(tagName);
        return new ElementHandlerAdapter() {

            @Override
            public IElementHandler startChildElement(String tagName, Attributes attributes) {
                if ("row".equals(tagName)) {
                    context.newRow(head);
                    return new ElementHandlerAdapter() {

                        @Override
                        public IElementHandler startChildElement(String tagName, Attributes attributes) {
                            if ("entry".equals(tagName)) {
                                Cell cell = context.newCell();
                                Paragraph para = (Paragraph) cell.getChild(0);
                                return DocbookImporter.this.paraFragment(para, para);
                            }
                            throw unexpectedTag(tagName);
                        }
                    };
                }
                throw unexpectedTag(tagName);
            }
        };
    }

    /**
     * The figure takes its id attribute and is registered, so xrefs can target figures as well as
     * sections. The image is read as soon as the graphic tag starts.
     */
    protected IElementHandler figure(ICompoundContentElement parent, String tagName,
            Attributes attributes) {
        final Floating figure = Floating.createNewFigure("");
        parent.addChild(figure);
        figure.setUserID(attributes.getValue("id"));
        register(figure);
        return new ElementHandlerAdapter() {

            @Override
            public IElementHandler startChildElement(String tagName, Attributes attributes) {
                if ("title".equals(tagName)) {
                    return parsePara(figure.getTitleParagraph());
                } else if ("graphic".equals(tagName)) {
                    readGraphic(figure, attributes.getValue("fileref"));
                    return NOP;
                }
                throw unexpectedTag(tagName);
            }
        };
    }

    /**
     * The fileref is opened through the same factory as the XML. If ImageIO returns null, as it
     * does for an unsupported format, the figure is left without a bitmap. I/O failures are
     * rethrown through Exceptions.wrap.
     */
    protected void readGraphic(Floating figure, String value) {
        try {
            InputStream stream = null;
            try {
                stream = factory.getInputStream(value);
                BufferedImage image = ImageIO.read(stream);
                if (image != null) {
                    BitmapBox box = BitmapBox.createNew(image);
                    ((Drawing) figure.getContent()).addChild(box);
                }
            } finally {
                if (stream != null) {
                    factory.closeStream(stream);
                }
            }
        } catch (IOException ie) {
            throw Exceptions.wrap(ie);
        }
    }

    /**
     * varlistentry adds no node of its own. Its terms become "dt" paragraphs and its listitems
     * become "dd" items, both added directly to the one DescriptionList in document order.
     */
    protected IElementHandler variablelist(ICompoundContentElement element, String tagName,
            Attributes attributes) {
        final DescriptionList list = new DescriptionList();
        element.addChild(list);

        return new ElementHandlerAdapter() {

            @Override
            public IElementHandler startChildElement(String tagName, Attributes attributes) {
                if ("varlistentry".equals(tagName)) {
                    return new ElementHandlerAdapter() {

                        @Override
                        public IElementHandler startChildElement(String tagName, Attributes attributes) {
                            if ("term".equals(tagName)) {
                                return para(list, "dt", attributes);
                            } else if ("listitem".equals(tagName)) {
                                return listItem("dd", list, attributes);
                            }
                            throw unexpectedTag(tagName);
                        }
                    };
                }
                throw unexpectedTag(tagName);
            }
        };
    }

    /**
     * The item is added to the list first. Its body is then parsed as block content, so items can
     * hold paragraphs, nested lists or tables.
     */
    protected IElementHandler listItem(String tagName, ICompoundContentElement list,
            Attributes attributes) {
        ListItem item = new ListItem(tagName, null, null, null, null);
        list.addChild(item);
        return block(item);
    }

    /**
     * orderedlist becomes "ol" and itemizedlist becomes "ul". Only listitem children are accepted,
     * each becoming an "li" item.
     */
    protected IElementHandler list(ICompoundContentElement parent, final String tagName,
            Attributes attributes) {
        final List list = new List(mapTag(tagName), null, null);
        parent.addChild(list);
        return new ElementHandlerAdapter() {

            @Override
            public IElementHandler startChildElement(String tagName, Attributes attributes) {
                if ("listitem".equals(tagName)) {
                    return listItem("li", list, attributes);
                }
                throw unexpectedTag(tagName);
            }
        };
    }

    /**
     * Book metadata is skipped entirely, children included.
     */
    protected IElementHandler bookInfo() {
        return ElementHandlerAdapter.NOP;
    }

    /**
     * Asks for a profile interactively. If that returns null, nothing is imported. System.exit
     * ends the JVM even while UI threads are still alive.
     */
    public static void main(String[] args) throws IOException {
        MySwingUtils.initLookAndFeel();
        new OptionsCache(".test.xml");
        Profile profile = askForProfile(DocbookImporter.class, Locale.getDefault());
        if (profile != null) {
            DocbookImporter importer = new DocbookImporter(profile, Locale.getDefault(), new ConsoleProfileLogger());
            importer.run();
        }
        System.exit(0);
    }
}
