/*
 * Turns editor actions on a RichView into document edits: inserting block, math and wrapping
 * elements at the caret, and copying and pasting through the system clipboard. Paste enters at
 * pasteSelection, which runs pasteImpl inside one atomic document action. pasteImpl picks a single
 * route from the clipboard flavors: HTML is converted through a temporary import, and serialized
 * elements, rich-document markup and plain text each have their own route. Each route ends in
 * insertNewElements, pasteToRow, a paragraph merge or a drawing append. Copy clones the selected
 * model and puts a RichViewTransferable on the clipboard. All methods work through the
 * ActionContext's view, caret and selection.
 */
package org.jallerex.richDoc.view;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jallerex.i18n.I18nBundle;
import org.jallerex.richDoc.RichView;
import org.jallerex.richDoc.docStructure.SectionProxy;
import org.jallerex.richDoc.drawing.model.Drawing;
import org.jallerex.richDoc.drawing.model.IDrawingElement;
import org.jallerex.richDoc.drawing.view.DrawingView;
import org.jallerex.richDoc.io.ConsoleProfileLogger;
import org.jallerex.richDoc.io.imPort.html.HtmlImporter;
import org.jallerex.richDoc.math.model.DisplayedMathRow;
import org.jallerex.richDoc.math.model.IMathBox;
import org.jallerex.richDoc.math.model.InlineMath;
import org.jallerex.richDoc.math.model.MathWord;
import org.jallerex.richDoc.math.model.Row;
import org.jallerex.richDoc.math.model.RowBase;
import org.jallerex.richDoc.math.view.MathWordView;
import org.jallerex.richDoc.model.CloneContext;
import org.jallerex.richDoc.model.CompoundContentElement;
import org.jallerex.richDoc.model.ContentElement;
import org.jallerex.richDoc.model.Document;
import org.jallerex.richDoc.model.DocumentBuildContext;
import org.jallerex.richDoc.model.DocumentClass;
import org.jallerex.richDoc.model.Floating;
import org.jallerex.richDoc.model.ICompoundContentElement;
import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.model.IInlineElement;
import org.jallerex.richDoc.model.IStyleElement;
import org.jallerex.richDoc.model.ITitledElement;
import org.jallerex.richDoc.model.Paragraph;
import org.jallerex.richDoc.model.Section;
import org.jallerex.richDoc.model.VerticalPadding;
import org.jallerex.richDoc.model.WordBase;
import org.jallerex.utils.i18n.MyLocalizable;
import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.jnlpSafe.JnlpManager;
import org.jallerex.utils.lang.ArrayUtils;
import org.jallerex.utils.lang.ClipboardUtils;
import org.jallerex.utils.lang.CollectionUtils;
import org.jallerex.utils.lang.Exceptions;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.profile.Profile;
import org.jallerex.utils.profile.ProfileTemplate;
import org.jallerex.utils.xml.ElementHandlerAdapter;
import org.jallerex.utils.xml.IElementHandler;
import org.jallerex.utils.xml.RawElementHandler;
import org.jallerex.utils.xml.RecursiveDescentSaxHandler;
import org.xml.sax.Attributes;

public class ActionControllerBase extends MyLocalizable {
    /**
     * Source of the view, and through it the caret, document and locale, that every action here
     * works on.
     */
    protected ActionContext context;
    
    /**
     * Passes a null class on to the two-argument constructor.
     */
    public ActionControllerBase(ActionContext context) {
        this(context, null);
    }
    
    /**
     * The locale comes from the context's view when this object is built, so the view must already
     * exist.
     */
    public ActionControllerBase(ActionContext context, Class clazz) {
        super(context.getRichView().getLocale(), clazz);
        this.context = context;
    }
    
    public RichView getRichView() {
        return context.getRichView();
    }
    
    public ActionContext getContext() {
        return context;
    }
    
    public Caret getCaret() {
        return context.getRichView().getCaret();
    }

    /**
     * Returns the active element itself when it has the requested type, otherwise its nearest
     * ancestor of that type; null when nothing is active.
     */
    protected <T extends IViewElement> T getActiveView(Class<T> clazz) {
        IViewElement active = context.getRichView().getActiveElement();
        if (active == null)
            return null;
        else if (clazz.isInstance(active))
            return (T)active;
        else
            return ViewElement.getAncestorOfType(active, clazz);
    }
    
    /**
     * Looks the key up in I18nBundle using the locale this controller was built with.
     */
    protected String localize(String key) {
        return I18nBundle.localize(key, getLocale());
    }
    
    /**
     * Runs as one atomic action so the insert, caret move and padding update form a single
     * document change.
     */
    public void insertBlockElement(final IContentElement element) {
        final RichView view = getRichView();
        view.getDocument().runAtomicAction("Insert Element", new Runnable() {
            @Override
            public void run() {
                // A caret on vertical padding treats the padding itself as the block; otherwise
                // the block is the container of the caret's word.
                IContentElement currentBlock = view.getCaret().getWord().getModel();
                if (!(currentBlock instanceof VerticalPadding))
                    currentBlock = currentBlock.getContentParent();
                ICompoundContentElement parent = currentBlock.getContentParent();
                // Inside a Floating, the new element goes after the whole Floating in its
                // container, not after the block inside it.
                Floating f = ContentElement.getAncestorOfType(parent, Floating.class);
                if (f != null) {
                    parent = f.getContentParent();
                    currentBlock = f;
                }
                parent.addChild(parent.indexOf(currentBlock) + 1, element, true);
                IViewElement elementView = view.locateView(element);
                // Titled elements get their title text selected so typing replaces it; other
                // elements just receive the caret.
                if (element instanceof ITitledElement) 
                    selectTitle((CompoundContentElement)element, elementView.getParent());
                else
                    view.setCaret(elementView);

                if (parent instanceof ICompoundContentElement) 
                    CompoundContentElement.updateVerticalPadding(parent, true);
                view.requestFocus();
                view.requestFocusInWindow();
            }});
    }
    
    /**
     * Has three routes: into a math row at the caret, as inline math inside a paragraph, or as
     * sibling blocks after the current block. elements must be non-empty unless the caret is in a
     * row, since elements[0] is read.
     */
    public void insertNewElements(IContentElement ... elements) {
        RichView view = getRichView();        
        IContentElement currentBlock = getCurrentBlock(view);
        if (currentBlock instanceof RowBase) {
            pasteToRow((RowBase)currentBlock, elements);
            return;
        }
            
        // Only elements[0] is used on this route, and it is cast to Row, so math boxes arriving
        // here must be rows.
        if (elements[0] instanceof IMathBox) {
            if (currentBlock instanceof VerticalPadding) 
                currentBlock = VerticalPadding.makeParagraph(currentBlock);
            // Inline math needs a paragraph; any other block makes the call return with no change.
            if (!(currentBlock instanceof Paragraph))
                return;
            Paragraph p = (Paragraph)currentBlock;
            int index = view.getCaret() != null? p.indexOf(view.getCaret().getWord().getModel()): -1;
            // When the caret's word is not in this paragraph the math goes first; otherwise the
            // word is split at the caret and the math goes before the returned part.
            if (index == -1)
                index = 0;
            else
                index = p.indexOf(getCaret().breakWord());
            Row row = (Row)elements[0];
            // Displayed math is moved into a plain Row so that inline math always wraps a plain
            // row; the displayed row is left empty.
            if (row instanceof DisplayedMathRow) {
                Row newRow = Row.createNew();
                row.moveChildrenTo(newRow);
                row = newRow;
            }
            InlineMath math = InlineMath.createNew(row);
            p.addChild(index, math);
            p.updateConsistency(index);
            view.setCaret(view.locateView(math));
            return;
        }
            
        ICompoundContentElement parent = currentBlock.getContentParent();
        // Inserted right after the current block, keeping the given order; the caret goes to the
        // last inserted element.
        parent.addChildren(elements, parent.indexOf(currentBlock) + 1);
        CompoundContentElement.updateVerticalPaddingClosure(parent, true);
        IViewElement elementView = view.locateView(elements[elements.length - 1]);        
        view.setCaret(elementView);
        view.requestFocusInWindow();
    }

    /**
     * Vertical padding counts as a block of its own; any other word's block is its content parent.
     */
    private IContentElement getCurrentBlock(RichView view) {
        WordBase word = view.getCaret().getWord().getModel();
        if (word instanceof VerticalPadding)
            return word;
        else
            return word.getContentParent();
    }

    /**
     * A Floating's title lives in its title paragraph, so that paragraph is searched instead.
     */
    public void selectTitle(CompoundContentElement newTitledElement, ICompoundViewElement parent) {
        RichView view = getRichView();
        if (newTitledElement instanceof Floating)
            newTitledElement = ((Floating)newTitledElement).getTitleParagraph();
        IViewElement firstWord = ViewElement.findFirstWord(newTitledElement.locateView(parent));
        // One following sibling that does not allow child edits is stepped over, then the loop
        // advances to the first editable WordView; it expects such a word to exist in the title.
        if (ViewElement.getNextSibling(firstWord) != null && !ViewElement.getNextSibling(firstWord).getModel().areChildrenEditable())
            firstWord = ViewElement.getNextSibling(firstWord);
        while (!firstWord.getModel().areChildrenEditable() || (!(firstWord instanceof WordView)))
            firstWord = ViewElement.getNextSibling(firstWord);
        WordViewBase lastWord = ViewElement.findLastWord(newTitledElement.locateView(parent));
        // The selection spans from the last word's last caret to the first editable word's first
        // caret, covering the whole title.
        view.setSelection(lastWord.lastCaret(), ((WordView)firstWord).firstCaret());
    }

    /**
     * Accepts either one row, whose children are pasted, or one math box; any other input is
     * ignored without change.
     */
    private void pasteToRow(RowBase target, IContentElement[] elements) {
        RichView view = getRichView();        
        if (elements.length == 1 && elements[0] instanceof RowBase) {
            RowBase row = (RowBase)elements[0];
            elements = row.getChildrenArray();
            // The source row is emptied so its children can be attached to the target row.
            row.removeChildren(0, row.getChildCount());
        } else if (elements.length == 1 && elements[0] instanceof IMathBox)
            ;
        else
            return;

        // Splitting the caret's word at the caret position gives the index where the boxes are
        // inserted.
        MathWordView caretWord = ((MathWordView)view.getCaret().getWord())
                .breakWord(view.getCaret().getPosition());
        int index = target.indexOf(caretWord.getModel());

        target.addChildren(Arrays.asList(elements).<IMathBox>toArray(new IMathBox[elements.length]), index);
        // Empty boxes are merged at both edges of the inserted run. With 3 elements at index 2,
        // the second call starts at 4 and returns the adjusted index of the last one.
        target.consolidateEmptyBoxes(index);
        int newIndex = target.consolidateEmptyBoxes(index + elements.length - 1);
        // The caret goes to the end of the MathWord just before newIndex when there is one,
        // otherwise to the child at newIndex.
        MathWordView newWord = (MathWordView)view.locateView(
                target.getChild(target.getChild(newIndex - 1) instanceof MathWord? newIndex - 1: newIndex));
        view.setCaret(newWord.lastCaret());
    }

    /**
     * When the caret is at the very start of a paragraph, that paragraph is wrapped by element; in
     * any other place element is inserted after the current block.
     */
    public void insertNewElementAround(ICompoundContentElement element) {
        RichView view = getRichView();    
        IContentElement currentBlock = getCurrentBlock(view);
        if (currentBlock instanceof Paragraph) {
            Paragraph para = (Paragraph)currentBlock;
            if (view.getCaret().getPosition() == 0 && para.indexOf(view.getCaret().getWord().getModel()) == 0) {
                ICompoundContentElement parent = para.getContentParent();
                // The first paragraph inside element acts as the slot the current paragraph will
                // take.
                Paragraph innerPara = (Paragraph)ContentElement.findFirstWord(element).getContentParent();
                // Two swaps: element takes the paragraph's place in its parent, then the paragraph
                // replaces the slot paragraph inside element.
                CompoundContentElement.replace(parent, para, element);
                CompoundContentElement.replace(innerPara.getContentParent(), innerPara, para);
                view.setCaret(new Caret(ViewElement.findFirstWord(view.locateView(para)), 0));
                view.requestFocusInWindow();
                CompoundContentElement.updateVerticalPaddingClosure(parent, true);
                return;
            }
        }
        insertNewElements(element);
    }

    /**
     * Returns true even when there is no caret or no paragraph to paste into, so pasteImpl stops
     * at the text route.
     */
    private boolean pastePlainText(String text) {
        RichView view = getRichView();    
        if (view.getCaret() != null) {
            ICompoundViewElement parent = maybeExpandPadding();
            if (parent instanceof ParagraphView) 
                view.setSelection(pastePlainText((ParagraphView)parent, text, view.getCaret()));
        }
        return true;
    }

    /**
     * Inserts text into paraView's paragraph at the caret and returns a collapsed selection at the
     * anchor of the inserted range.
     */
    private Selection pastePlainText(ParagraphView paraView, String text, Caret caret) {
        RichView view = getRichView();        
        WordBase word = caret.breakWord(false);
        Paragraph para = paraView.getModel();
        IStyleElement styleParent;
        int index;
        // breakWord(false) returning null means there is no word after the caret: the text goes
        // after the caret's word and takes its style from the paragraph's last child, or none when
        // the paragraph is empty.
        if (word == null) {
            index = para.indexOf(caret.getWord().getModel()) + 1;
            IInlineElement lastChild = para.getLastChild();
            styleParent = lastChild != null? lastChild.getStyleParent(): null;
        } else {
            styleParent = word.getStyleParent();
            index = para.indexOf(word);
        }
        int oldIndex = index;
        // Both parsers return the index just past the last inserted item, so the inserted range is
        // oldIndex to index - 1.
        if (para.isPreformated())
            index = para.parsePreformated(text, styleParent, index, true);
        else
            index = para.parseLine(text, styleParent, index);
        Selection selection = new Selection(
                getSelectionStartCaret(view, para, oldIndex), 
                ((WordView)view.locateView(para.getCaretHolder(index - 1))).lastCaret());
        // The range is widened to word boundaries and collapsed to its anchor; the paragraph is
        // then spell-checked.
        selection = paraView.updateWordBoundary(selection);
        view.spellCheck(para);
        return new Selection(selection.getAnchor());        
    }

    /**
     * Moves all children of sourcePara into destPara at the caret, which leaves sourcePara empty.
     */
    private Selection pasteParagraph(Paragraph sourcePara, ParagraphView destPara) {
        RichView view = getRichView();        
        WordBase word = view.getCaret().breakWord(false);
        Paragraph para = destPara.getModel();
        int index; 
        if (word == null) 
            index = para.indexOf(view.getCaret().getWord().getModel()) + 1;
        else
            index = para.indexOf(word);
        // Counted before the move, because the move empties sourcePara and the count is needed to
        // find the last moved element.
        int length = sourcePara.getChildCount();
        sourcePara.moveChildrenTo(destPara.getModel(), index);
        Selection selection = new Selection(
                getSelectionStartCaret(view, para, index), 
                ((WordView)view.locateView(para.getCaretHolder(index + length - 1))).lastCaret());
        selection = destPara.updateWordBoundary(selection);
        view.spellCheck(para);
        return new Selection(selection.getAnchor());        
    }
    
    /**
     * A word at index starts the selection at its first caret; any other inline element uses the
     * last caret of the caret holder at that index.
     */
    private Caret getSelectionStartCaret(RichView view, Paragraph para, int index) {
        IInlineElement startElement = para.getChild(index);
        if (startElement instanceof WordBase) 
            return ((WordViewBase)view.locateView(startElement)).firstCaret();
        else
            return ((WordView)view.locateView(para.getCaretHolder(index))).lastCaret();
    }
    
    /**
     * A caret on vertical padding has that padding turned into a paragraph and the caret moved
     * into it, so pastes always get a real container.
     */
    private ICompoundViewElement maybeExpandPadding() {
        RichView view = getRichView();        
        ICompoundViewElement parent;
        if (view.getCaret().getWord() instanceof VerticalPaddingView) {
            parent = ((VerticalPaddingView)view.getCaret().getWord()).makeParagraph();
            view.setCaret(parent);
        } else
            parent = view.getCaret().getWord().getParent();
        return parent;
    }

    /**
     * Paragraphs are merged inline at the caret; any other element must be compound, or the cast
     * fails. Always reports true.
     */
    protected boolean pasteElement(IContentElement element) {
    	if (element instanceof Paragraph) 
    		pasteParagraph((Paragraph)element);
    	else
    		pasteComplexElements((ICompoundContentElement)element);
    	return true;
    }

	private void pasteParagraph(Paragraph paragraph) {
		// Cloned because the move that follows empties the paragraph, so the copy is emptied
		// rather than the object taken from the clipboard.
		paragraph = paragraph.clone(new CloneContext(paragraph, true));
		ICompoundViewElement parent = maybeExpandPadding();
		if (parent instanceof ParagraphView) 
			getRichView().setSelection(pasteParagraph(paragraph, (ParagraphView)parent));
	}

	private void pasteComplexElements(ICompoundContentElement<?> element) {
        element = element.clone(new CloneContext(element, false));
        IContentElement[] elements;
        // A pasted Section contributes its children rather than itself; they are detached from the
        // clone first so they can be reparented.
        if (element instanceof Section) {
            elements = CompoundContentElement.getChildrenArray(element);
            element.removeChildren(0, element.getChildCount());
        }  else
        	elements = new IContentElement[] { element };
        insertNewElements(elements);
	}

    public boolean pasteSelection() {
        // A one-element array carries the result out of the Runnable; it starts false, which is
        // what is returned when pasteImpl does not return normally and control gets past the
        // catch.
        final boolean[] value = new boolean[1];
        getRichView().getDocument().runAtomicAction("Paste Selection", new Runnable() {
            @Override
            public void run() {
                try {
                    value[0] = pasteImpl();
                } catch (Throwable e) {
                    Exceptions.wrap(e);
                }
            }});
        return value[0];
    }
    
    /**
     * HTML wins and is handled alone. Every other flavor is then read before choosing, and the
     * priority is single element, element array, rich markup, plain text.
     */
    private boolean pasteImpl() throws UnsupportedFlavorException, IOException {
        Transferable content = JnlpManager.getInstance().getClipboardContents();
        DataFlavor[] flavors = content.getTransferDataFlavors();        
        String html = getHtmlMarkup(content, flavors);
        if (html != null) 
            return parseHtml(html);

        String markup = getRichDocMarkup(content, flavors);

        // Plain text is read while skipping serialized-object flavors.
        String plainText = ClipboardUtils.getText(content, 
                "application/x-java-serialized-object", flavors);
        
        IContentElement[] elements = getSelectedElements(content, flavors);
        IContentElement element = getSelectedElement(content, flavors);

        if (element != null) 
            return pasteElement(element);        
        if (elements != null)
            return pasteObjects(elements);
        if (markup != null) 
            return pasteFromMarkup(markup);
        if (plainText != null) 
            return pastePlainText(plainText);
        return false;
    }


    /**
     * Converts the HTML by running HtmlImporter on a temporary input and zip output, then loading
     * the document stored in the zip under the id of its table of contents.
     */
    private boolean parseHtml(String html) {
        String dir = IOUtils.getTempDir();
        // A unique token keeps concurrent pastes from sharing temporary paths; the zip sits next
        // to the input as the same path plus .zip.
        File tmp = new File(dir, "jallerex/richDoc/import/" + StringUtils.createUniqueToken());
        IOUtils.mkdirs(tmp);
        File out = new File(tmp + ".zip");
        
        try {
            Profile profile = ProfileTemplate.getTemplate(HtmlImporter.class).getProfile("default");
            profile.setValue("inputPath", tmp);
            profile.setValue("outputPath", out);
            profile.setValue("documentClass", DocumentClass.article);
            IOUtils.saveTextFile(tmp, html);
            HtmlImporter importer = new HtmlImporter(profile, Locale.ENGLISH, new ConsoleProfileLogger());
            importer.run();
            
            SectionProxy toc = SectionProxy.load(out);
            String id = toc.getID();
            
            Document doc;
            ZipFile file = null;
            try {
                file = new ZipFile(out);
                ZipEntry e = file.getEntry(id + ".xml");
                // The zip is closed in the finally block whether or not loading succeeds.
                doc = Document.load(new DocumentBuildContext(file.getInputStream(e)));
            } finally {
                if (file != null)
                    file.close();
            }
            
            Section root = doc.detachRoot();
            IContentElement[] array = root.getChildrenArray();
            // A leading title paragraph is retagged as an ordinary paragraph so the pasted content
            // gets no document title.
            if (array.length > 0 && "title".equals(array[0].getTagName()))
                ((Paragraph)array[0]).setTagName("p");
            // Children are detached from the imported root before being pasted into the live
            // document.
            root.removeAllChildren();
            pasteObjects(array);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            tmp.delete();
            out.delete();
        }
    }

    private boolean parseRtf(String rtf) {
        return false;
    }

    /**
     * Markup wrapped in a selection element holds several elements. Each child's raw markup is
     * gathered as a string, rebuilt through ContentElement.fromMarkup and pasted as an array; any
     * other markup is one element.
     */
    private boolean pasteFromMarkup(String markup) {
        if (markup.startsWith("<selection>")) {
            final ArrayList<String> markups = new ArrayList<String>();
            RecursiveDescentSaxHandler.parse(new StringReader(markup), new ElementHandlerAdapter() {
                private RawElementHandler raw;
                @Override
                public IElementHandler startChildElement(String tagName, Attributes attributes) {
                    return raw = new RawElementHandler() {
                        @Override
                        public void endChildElement(String tagName) {
                            // The raw text gathered so far becomes one entry, and the handler is
                            // reset so the next element starts empty.
                            markups.add(raw.toString());
                            raw.reset();
                        }};
                }});
            return pasteObjects(
                    CollectionUtils.transformArray(markups.toArray(new String[markups.size()]), 
                            new CollectionUtils.Transformer<String, IContentElement>() {
                        @Override
                        public IContentElement transform(String markup) {
                            return ContentElement.fromMarkup(markup);
                        }}, 
                        IContentElement.class));
        } else
            return pasteElement(ContentElement.fromMarkup(markup));
    }

    /**
     * Requests RTF as a stream and decodes its bytes with the platform charset, accepts a String
     * directly, and returns null for any other data.
     */
    protected String getRtfMarkup(Transferable content, DataFlavor[] flavors) 
            throws UnsupportedFlavorException, IOException {
        DataFlavor f = new DataFlavor(
                "text/rtf;class=" + InputStream.class.getName(), 
                "");
        Object data = content.getTransferData(f);
        if (data instanceof InputStream)
            return new String(IOUtils.loadBinaryFile((InputStream)data));
        else if (data instanceof String)
            return (String)data;
        else
            return null;
    }

    /**
     * Any failure, including a clipboard without an HTML flavor, gives null, so pasteImpl moves on
     * to the other flavors.
     */
    protected String getHtmlMarkup(Transferable content, DataFlavor[] flavors) {
        try {
            DataFlavor f = new DataFlavor(
                    "text/html;class=" + String.class.getName(), 
                    "");
            Object data = content.getTransferData(f);
            return (data instanceof String)? (String)data: null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the data of the first flavor equal to the rich-view markup flavor, which must be a
     * String.
     */
    protected String getRichDocMarkup(Transferable content, DataFlavor[] flavors) 
            throws UnsupportedFlavorException, IOException {
        for (DataFlavor flavor: flavors) {
            if (flavor.equals(RichViewTransferable.richViewFlavorMarkup)) 
                return (String)content.getTransferData(flavor);
        }
        return null;
    }

    /**
     * With nothing selected the objects go in as blocks at the caret. Otherwise they are appended
     * to the selected drawing, or to the drawing holding the first selected element, or refused
     * with false.
     */
    private boolean pasteObjects(IContentElement[] objects) {
        RichView view = getRichView();        
        IViewElement[] selected = view.getSelectedElements();
        if (selected.length == 0) {
            insertNewElements(objects);
            return true; 
        }
        DrawingView drawing = null;
        if (selected[0] instanceof DrawingView) 
            drawing = (DrawingView)selected[0];
        else if (selected[0].getParent() instanceof DrawingView)
            drawing = (DrawingView)selected[0].getParent();
        if (drawing == null)
            return false;
        
        Drawing model = drawing.getModel();        
        // The view child count is read before the append so that the new views are exactly the
        // sublist from this index to the end.
        int index = drawing.getChildCount();
        // Every object must be convertible to a drawing element to be added to the drawing model.
        model.addChildren(
                ArrayUtils.<IDrawingElement>specializeArray(objects, IDrawingElement.class), 
                model.getChildCount());
        
        view.setSelectedElements(
                drawing.getChildren().subList(index, drawing.getChildCount()).
                        toArray(new IViewElement[0]));
        
        return true;
    }

    /**
     * Returns the data of the first serialized-object flavor that holds an element array, skipping
     * such flavors that hold anything else.
     */
    private IContentElement[] getSelectedElements(Transferable content, DataFlavor[] flavors) 
            throws UnsupportedFlavorException, IOException {
        for (DataFlavor flavor: flavors) {
            if (flavor.getMimeType().startsWith("application/x-java-serialized-object")) {
                Object object = content.getTransferData(flavor);
                if (object instanceof IContentElement[])
                    return (object instanceof IContentElement[])? (IContentElement[])object: null;
            }
        }
        return null;
    }

    /**
     * Same scan as getSelectedElements, but for a single element.
     */
    private IContentElement getSelectedElement(Transferable content, DataFlavor[] flavors) 
            throws UnsupportedFlavorException, IOException {
        for (DataFlavor flavor: flavors) {
            if (flavor.getMimeType().startsWith("application/x-java-serialized-object")) {
                Object object = content.getTransferData(flavor);
                if (object instanceof IContentElement)
                    return (object instanceof IContentElement)? (IContentElement)object: null;
            }
        }
        return null;
    }

    /**
     * A caret (text) selection is copied as a cloned subtree; with no such selection, the selected
     * drawing elements are copied.
     */
    public void copySelection(boolean changeIds) {
        if (getRichView().hasSelection()) 
            copyCaretSelection(changeIds);
        else
            copyDrawingSelection();
    }
    
    private void copyCaretSelection(boolean changeIds) {
        RichView view = getRichView();        
        IViewElement selRoot = view.getSelectionRoot();
        // An inline root is replaced by its parent so the clone is made from a block-level
        // element.
        if (selRoot instanceof IInlineViewElement)
            selRoot = selRoot.getParent();
        // The clone is limited by the view's selection boundary, and changeIds decides whether the
        // copy gets unique ids.
        CloneContext context = new CloneContext(selRoot.getModel());
        context.setUniqueId(changeIds);
        context.setSelectionBoundary(view.getSelectionBoundary());
        IContentElement copy = context.cloneObject(selRoot.getModel());
        StringBuilder buffer = new StringBuilder();
        // The copy is rendered as text with width 80, and the clipboard gets both that text and
        // the copied model.
        copy.copySelectionAsText(buffer, 80);
        JnlpManager.getInstance().setClipboardContents(new RichViewTransferable(buffer.toString(), copy));
    }

    private void copyDrawingSelection() {
        RichView view = getRichView();        
        IViewElement[] selectedElements = view.getSelectedElements();
        IContentElement[] models = new IContentElement[selectedElements.length];
        IContentElement[] modelCopies = new IContentElement[selectedElements.length];
        int i = 0;
        for (IViewElement e: selectedElements)
            models[i++] = e.getModel();
        // One clone context serves all selected elements, so they are cloned together.
        CloneContext cc = createSelectionCloneContext(view);
        for (i = 0; i < models.length; i++)
            modelCopies[i] = cc.cloneObject(models[i]);
        JnlpManager.getInstance().setClipboardContents(new RichViewTransferable(modelCopies));
    }

    /**
     * Builds a clone context from the models of every selected element, with unique ids switched
     * on for the copies.
     */
    public static CloneContext createSelectionCloneContext(RichView view) {
        IViewElement[] selectedElements = view.getSelectedElements();
        CloneContext context = CloneContext.fromIterables(
                CollectionUtils.transform(selectedElements, new CollectionUtils.Transformer<IViewElement, IContentElement>() {
                    @Override
                    public IContentElement transform(IViewElement value) {
                        return value.getModel();
                    }}));
        context.setUniqueId(true);
        return context;
    }    
}
