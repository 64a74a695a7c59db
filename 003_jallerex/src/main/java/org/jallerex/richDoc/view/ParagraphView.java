/*
 * Lays out, draws and edits a paragraph made of inline view elements. measure first regenerates
 * style prefix and postfix words when children changed, then lays the children out. For justified,
 * wrappable text it tries FineLayoutProcessor, which can split words at hyphenation points and
 * keeps its result in altChildren; otherwise, or when that fails, doNormalLayout fills lines
 * greedily from children. While altChildren is non-null, getChild, getChildCount, getChildren,
 * iterator and indexOf read it instead of children. draw paints underline and strike-through runs,
 * then the visible children. KeyboardController turns key strokes into caret moves and model
 * edits.
 */
package org.jallerex.richDoc.view;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;
import javax.swing.JToolBar;

import org.jallerex.richDoc.RichView;
import org.jallerex.richDoc.control.AbstractKeyboardController;
import org.jallerex.richDoc.control.KeyStroke;
import org.jallerex.richDoc.control.KeyStrokeType;
import org.jallerex.richDoc.gui.LocalizationFrame;
import org.jallerex.richDoc.model.AutoTextFragment;
import org.jallerex.richDoc.model.Break;
import org.jallerex.richDoc.model.CloneContext;
import org.jallerex.richDoc.model.DescriptionList;
import org.jallerex.richDoc.model.Document;
import org.jallerex.richDoc.model.HorizontalAlignment;
import org.jallerex.richDoc.model.ICompoundContentElement;
import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.model.IInlineElement;
import org.jallerex.richDoc.model.IStyleElement;
import org.jallerex.richDoc.model.InlineBitmap;
import org.jallerex.richDoc.model.ListItem;
import org.jallerex.richDoc.model.Paragraph;
import org.jallerex.richDoc.model.Section;
import org.jallerex.richDoc.model.Space;
import org.jallerex.richDoc.model.UriRef;
import org.jallerex.richDoc.model.Word;
import org.jallerex.richDoc.model.WordBase;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.utils.geom.geom2d.Insets;
import org.jallerex.utils.geom.geom2d.Line;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.geom.geom2d.Size;
import org.jallerex.utils.hyphen.Hyphenator;
import org.jallerex.utils.i18n.MyLocalizable;
import org.jallerex.utils.lang.ArrayUtils;
import org.jallerex.utils.lang.CollectionUtils;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.lang.XmlMarkup;
import org.jallerex.utils.swing.MenuTitle;

/**
 * Children are inline views placed on numbered lines. Layout stores each child's location and line
 * index, which alignment, decoration drawing and caret movement read later.
 */
public class ParagraphView extends CompoundViewElement<IInlineViewElement> {
    /**
     * Background that getStyleValue returns for "backColor" on screen when the paragraph has both
     * "currentMaster" and "lastMaster" markup and the two differ.
     */
    public static final Color LOCALIZATION_MODIFIED = new Color(0xff, 0xe6, 0xff);
    /**
     * Background that getStyleValue returns for "backColor" on screen when "currentMaster" is set
     * but "lastMaster" is absent.
     */
    public static final Color LOCALIZATION_NEW = new Color(0xe6, 0xf0, 0xff);
    /**
     * Width passed to the last measure(width, context) call, so that measure(context) lays out
     * again at that same width.
     */
    private double lastWidth;
    /**
     * Non-null only while a fine (justified) layout is in effect. It holds the placed sequence,
     * with hyphenated fragment views in place of whole words. It is cleared by invalidateLayout,
     * at the start of measure, and when the fine layout fails.
     */
    private ArrayList<IInlineViewElement> altChildren;
    /**
     * Distance from the paragraph's top edge, top margin included, to the baseline of its first
     * line. Either layout path sets it.
     */
    private double firstLineBaselineOffset;
    /**
     * Cached result of super.isPrintable: it is computed on the first call and reused from then
     * on.
     */
    private Boolean printable;
    /**
     * Set whenever a child is added or removed, so that the next measure regenerates the prefix
     * and postfix auto text before layout.
     */
    private boolean dirty;
    public ParagraphView(Paragraph contentElement, ICompoundViewElement parent, IStyles styles) {
        super(contentElement, parent, styles);
    }
    /**
     * Dropping altChildren makes the child accessors fall back to the model-backed list until the
     * next layout.
     */
    @Override public void invalidateLayout() {
        super.invalidateLayout();
        altChildren = null;
    }
    /**
     * Before any width has been given, lastWidth is 0, so doNormalLayout widens the layout to
     * maxWidth, the widest unbreakable run plus margins.
     */
    @Override public Size measure(IMeasureContext context) {
        return measure(lastWidth, context);
    }
    /**
     * Baseline of the first line, taken from the first child's y position plus its ascent. It is 0
     * when there are no children, or when the first child has no location, as happens to a leading
     * breakable element that doNormalLayout hides.
     */
    public double getBaselineAscent() {
        if (getChildCount() == 0)
            return 0;
        Point loc = getChild(0).getLocation();
        return loc != null ? loc.getY() + getChild(0).getBaselineAscent() : 0;
    }
    /**
     * Auto text is regenerated before the cache check because it adds and removes children. While
     * a size is cached, that size is returned whatever width is passed.
     */
    @Override public Size measure(double width, IMeasureContext context) {
        if (dirty)
            updateAutoText(context);
        if (size != null)
            return size;
        lastWidth = width;
        // A hidden paragraph takes zero size, and its children keep whatever locations they had.
        if (isHidden(context)) {
            size = Size.ZERO;
            return size;
        }
        HorizontalAlignment alignment = getHorizontalAlignment(context);
        // Clearing altChildren first means that preLayout, doNormalLayout and
        // doHorizontalAlignment all work on the model-backed children, even if an earlier fine
        // layout had succeeded.
        altChildren = null;
        preLayoutNotification(context);
        boolean wrappable = isWrappable(context);
        // Fine layout is attempted only for justified, wrappable, non-preformatted text with a
        // positive width. If it finds no acceptable arrangement of lines, the greedy layout runs
        // instead.
        if (wrappable && !getModel().isPreformated() && width > 0 && alignment == HorizontalAlignment.justified) {
            if (!(doFineLayout(width, context)))
                doNormalLayout(width, context, alignment, wrappable);
        }
        else
            doNormalLayout(width, context, alignment, wrappable);
        return size;
    }
    @Override public Paragraph getModel() {
        return (Paragraph)super.getModel();
    }
    /**
     * Greedy line filling. Each line first skips leading breakable elements, then adds elements
     * until their total width passes the line width at a point after some break opportunity. It
     * then rewinds to the last break opportunity and places everything before it on one shared
     * baseline.
     */
    private void doNormalLayout(double width, IMeasureContext context, HorizontalAlignment alignment, boolean wrappable) {
        Font font = getFont(context);
        FontMetrics metrics = context.getGraphics().getFontMetrics(font);
        Hashtable<Integer, InlineFillView> inlineFills = new Hashtable<Integer, InlineFillView>();
        float fontSize = getFontSize(context);
        // lineSpacing is expressed in font-size units, and it defaults to the font leading divided
        // by the font size. For a 12pt font with leading 2, the spacing is about 0.167, so
        // interLineSpace is 2.
        double spacing = getSafeFloatStyleValue("lineSpacing", context, metrics.getLeading() / fontSize);
        Insets insets = getMarginInsets(context);
        double interLineSpace = spacing * fontSize;
        double y = insets.getTop();
        int index = 0;
        // The width is raised to maxWidth so that the widest unbreakable run, plus margins, always
        // fits on a line.
        width = Math.max(width, maxWidth(context));
        double innerWidth = width - insets.getWidth();
        // max tracks the paragraph width. A full-width paragraph starts at the full width; any
        // other paragraph grows from 0 to its widest line.
        double max = isFullWidth(context) ? width : 0;
        float minWidth = getStyleValue("minWidth", context, (float)0).floatValue();
        // minWidth is in font-size units: a minWidth of 10 with a 12pt font gives at least 120.
        if (minWidth > 0)
            max = Math.max(minWidth * fontSize, max);
        boolean preformated = getModel().isPreformated();
        float indent = 0;
        float hangingIndent = 0;
        // Indents apply only to left alignment. Other alignments start each line at the margin and
        // let doHorizontalAlignment shift it.
        if (alignment == HorizontalAlignment.left) {
            indent = Math.max(getSafeFloatStyleValue("indent", context, 0), getParaIndent(context));
            hangingIndent = getSafeFloatStyleValue("hangingIndent", context, 0);
        }
        for (int line = 0; index < children.size(); line++) {
            // The first line uses indent and every later line uses hangingIndent, both multiplied
            // by the font size.
            float lineIndent = (line == 0 ? indent : hangingIndent) * fontSize;
            double maxLineWidth = innerWidth - lineIndent;
            double x = insets.getLeft() + lineIndent;
            double w = 0;
            double a = 0;
            double d = 0;
            // Breakable elements at the start of a line, such as the space at which the previous
            // line broke, are unlocated and hidden. The loop stops at a BreakView so that the
            // BreakView can end the line.
            for (;index < children.size() && !(children.get(index) instanceof BreakView) && isBreakable(children.get(index)); index++) {
                IInlineViewElement element = children.get(index);
                element.setLocation(null);
                SpaceView.setVisible(element, false);
            }
            // lastBreakable is the index of the latest break opportunity on this line. When the
            // line breaks there, that element begins the next line and the skip loop above hides
            // it.
            int lastBreakable = -1;
            int i;
            for (i = index; i < children.size(); i++) {
                IInlineViewElement item = children.get(i);
                // The map keeps one fill per line, the last one met during the scan, because
                // Hashtable.put replaces the earlier entry. Each fill is reset to width 0 so that
                // it is measured before stretching.
                if (item instanceof InlineFillView && isFullWidth(context) && width > 0) {
                    InlineFillView fill = (InlineFillView)item;
                    fill.setWidth(0);
                    inlineFills.put(line, fill);
                }
                IInlineElement content = item.getModel();
                if (item instanceof BreakView)
                    break;
                // Preformatted or non-wrapping text records no break opportunity, so the whole
                // paragraph stays on a single line until a BreakView.
                if (content.isBreakable() && !preformated && wrappable)
                    lastBreakable = i;
                Size s = item.measure(maxLineWidth, context);
                w += s.getWidth();
                // Example with a line width of 100 and children A(50), space(5), B(60): after A, w
                // is 50; the space sets lastBreakable to 1 and w becomes 55; B brings w to 115, so
                // the scan stops. i rewinds to 1, A fills the line, and the next line starts at
                // the hidden space.
                if (w > maxLineWidth && lastBreakable != -1)
                    break;
                // Ascent and descent are maxima over the items scanned, and they set the line's
                // baseline and its height.
                double baseAscent = item.getBaselineAscent();
                double baseDescent = s.getHeight() - baseAscent;
                a = Math.max(a, baseAscent);
                d = Math.max(d, baseDescent);
            }
            // i is rewound only on overflow. A line that ended at a BreakView or at the last child
            // keeps i where the scan stopped.
            if (lastBreakable != -1 && w > maxLineWidth) {
                i = lastBreakable;
            }
            for (int j = index; j < i; j++) {
                IInlineViewElement item = children.get(j);
                Size s = item.getSize();
                double baseAscent = item.getBaselineAscent();
                // Placing each item at y + a - its ascent puts every baseline on the line at y +
                // a.
                item.setLocation(new Point(x, y + a - baseAscent));
                item.setLineIndex(line);
                SpaceView.setVisible(item, true);
                x += s.getWidth();
            }
            // x is now the right edge of the last placed item, so max becomes the widest line plus
            // the right margin.
            max = Math.max(max, x + insets.getRight());
            y += a + d + interLineSpace;
            index = i;
            // The BreakView is stepped over and receives no location here, so the next line starts
            // right after it.
            if (index < children.size() && children.get(index) instanceof BreakView)
                index++;
            // The first line's baseline is recorded with the top margin included, to match
            // getFirstLineBaselineOffset.
            if (line == 0)
                firstLineBaselineOffset = a + insets.getTop();
        }
        // Fills are stretched so that each line's content reaches the right margin, and only for
        // full-width paragraphs with a positive width.
        if (!inlineFills.isEmpty() && isFullWidth(context) && width > 0) {
            stretchInlineFills(width - insets.getRight(), inlineFills, context);
        }
        // Lines are aligned within the content box, which is the laid-out width capped at the
        // available width, minus the margins.
        doHorizontalAlignment(alignment, Math.min(max, width) - insets.getWidth(), context);
        // The interline space added after the last line is taken back, and the bottom margin is
        // added in its place.
        y += insets.getBottom() - interLineSpace;
        size = new Size(max, y);
    }
    /**
     * Returns the paraIndent style only for a "p" paragraph whose nearest earlier sibling,
     * skipping excessive floating views, is also a "p". The first paragraph, or one that follows
     * another kind of element, gets 0.
     */
    private float getParaIndent(IMeasureContext context) {
        if (!getModel().getTagName().equals("p"))
            return 0;
        // Walks backwards through the parent's children, starting just before this view.
        int index = parent.indexOf(this) - 1;
        while (index >= 0) {
            IViewElement child = parent.getChild(index);
            if (FloatingView.isExcessiveFloating(child))
                index--;
            else if (!"p".equals(child.getModel().getTagName()))
                return 0;
            else
                return getSafeFloatStyleValue("paraIndent", context, 0);
        }
        return 0;
    }
    /**
     * Groups visible children by their line index and aligns each group separately. Left alignment
     * leaves the layout unchanged. getLeftPad gives the fraction of each line's free space that is
     * placed to its left.
     */
    private void doHorizontalAlignment(HorizontalAlignment alignment, double alignWidth, IMeasureContext context) {
        if (alignment != HorizontalAlignment.left) {
            double relPad = alignment.getLeftPad();
            IInlineViewElement prevChild = null;
            int lineStartIndex = 0;
            int line = 0;
            for (int i = 0; i < getChildCount(); i++) {
                IInlineViewElement child = getChild(i);
                if (!child.isVisible(context))
                    continue;
                // A change of line index closes the previous line. That line ends at i - 1, and
                // alignLine skips any invisible children in the range.
                if (child.getLineIndex() != line) {
                    if (prevChild != null)
                        alignLine(alignWidth, relPad, prevChild, lineStartIndex, i - 1, context);
                    lineStartIndex = i;
                    line = child.getLineIndex();
                }
                prevChild = child;
            }
            if (prevChild != null)
                alignLine(alignWidth, relPad, prevChild, lineStartIndex, getChildCount() - 1, context);
        }
    }
    /**
     * Measures a line from its first child's x position to the right edge of its last visible
     * child, and shifts every visible child in the range by the same pad. Lines that are as wide
     * as the content box or wider stay where they are.
     */
    private void alignLine(double alignWidth, double relPad, IInlineViewElement prevChild, int lineStartIndex, int lineEnd, IMeasureContext context) {
        double lineWidth = prevChild.getLocation().getX() + prevChild.getSize().getWidth() - getChild(lineStartIndex).getLocation().getX();
        if (lineWidth < alignWidth) {
            // Example: with alignWidth 200, lineWidth 150 and relPad 0.5, every child on the line
            // moves right by 25.
            double pad = (alignWidth - lineWidth) * relPad;
            for (int i = lineStartIndex; i <= lineEnd; i++) {
                IInlineViewElement child = getChild(i);
                if (child.isVisible(context))
                    child.setLocation(child.getLocation().plus(pad, 0));
            }
        }
    }
    /**
     * Iterates over a copied array, so the loop does not depend on the child list staying
     * unchanged during preLayout.
     */
    private void preLayoutNotification(IMeasureContext context) {
        for (IInlineViewElement element: children.toArray(new IInlineViewElement[getChildCount()]))
            element.preLayout(context);
    }
    /**
     * Rebuilds generated prefix and postfix words. It first removes the words it generated last
     * time. Then it walks the children in order: whenever the style parent changes, it closes the
     * old style chain up to the common ancestor, inserting postfixes, and opens the new chain down
     * from it, inserting prefixes. At the end it closes everything up to this paragraph.
     */
    private void updateAutoText(IMeasureContext context) {
        IViewStyleElement lastP = this;
        Paragraph para = getModel();
        for (IInlineViewElement element: children.toArray(new IInlineViewElement[getChildCount()])) {
            // Earlier generated words are removed from the model, so each regeneration starts
            // without them and no prefix or postfix is duplicated.
            if (isAutoText(element.getModel()))
                para.removeChild(element.getModel());
            else {
                IViewStyleElement thisP = element.getStyleParent();
                // A change of style parent between neighbouring children is the only point at
                // which style elements start or end.
                if (thisP != lastP) {
                    IViewStyleElement common = commonParent(thisP, lastP);
                    closeElements(element, lastP, common, context);
                    openElements(element, common, thisP, context);
                    lastP = thisP;
                }
            }
        }
        // Closing from the last style parent up to this paragraph appends the postfixes of any
        // style elements still open at the end of the paragraph.
        closeElements(null, lastP, this, context);
        // The flag is cleared only after all the insertions and removals above.
        dirty = false;
    }
    /**
     * Walks up the style parents. Reaching a content element, or null, means the element is
     * ordinary text; meeting a StyleAutoText first means it is a generated word.
     */
    private boolean isAutoText(IStyleElement e) {
        if (e instanceof IContentElement || e == null)
            return false;
        if (e instanceof StyleAutoText)
            return true;
        return isAutoText(e.getStyleParent());
    }
    /**
     * Recurses from child up to parent, and at each level inserts that level's postfix before the
     * element, or at the end of the paragraph when the element is null. Because each insertion
     * goes to the element's current index, the inner postfix comes first and the outer postfixes
     * follow it.
     */
    private void closeElements(IInlineViewElement element, IViewStyleElement child, IViewStyleElement parent, IMeasureContext context) {
        if (child != parent) {
            String postfix = (String)child.getStyleValue("postfix", context);
            if (postfix != null) {
                IInlineElement model = element != null ? element.getModel() : null;
                Paragraph para = getModel();
                // Example: with the element at index 4, the inner postfix is inserted at 4 and the
                // element moves to 5; the outer postfix is then inserted at 5, after the inner
                // one.
                int index = model != null ? para.indexOf(model) : para.getChildCount();
                // When there is no element, the new word takes its style parent from the
                // paragraph's current last child.
                para.addChild(index, new Word(new StyleAutoText((model != null ? model : para.getChild(para.getChildCount() - 1)).getStyleParent()), postfix), true);
            }
            closeElements(element, child.getStyleParent(), parent, context);
        }
    }
    /**
     * Marker style parent for generated words. isAutoText recognises it, so these words can be
     * removed before each regeneration.
     */
    private class StyleAutoText extends AutoTextFragment {
        public StyleAutoText(IStyleElement parent) {
            super(parent);
        }
    }
    /**
     * Recurses to the outer ancestors before adding this level's prefix. Since each prefix goes in
     * at the element's current index, the outer prefix ends up first, followed by the inner
     * prefix, and then the element.
     */
    private void openElements(IInlineViewElement element, IViewStyleElement parent, IViewStyleElement child, IMeasureContext context) {
        if (child != parent) {
            openElements(element, parent, child.getStyleParent(), context);
            String prefix = (String)child.getStyleValue("prefix", context);
            if (prefix != null) {
                IInlineElement model = element.getModel();
                Paragraph para = getModel();
                // The element's model must still be in the paragraph, because its index is where
                // the prefix goes.
                int index = para.indexOf(model);
                para.addChild(index, new Word(new StyleAutoText(model.getStyleParent()), prefix), true);
            }
        }
    }
    public double getFirstLineBaselineOffset() {
        return firstLineBaselineOffset;
    }
    /**
     * Reads the four margins separately and runs FineLayoutProcessor over the inner width. On
     * failure it returns false with altChildren cleared, so that measure falls back to the greedy
     * layout.
     */
    private boolean doFineLayout(double width, IMeasureContext context) {
        Font font = getFont(context);
        FontMetrics metrics = context.getGraphics().getFontMetrics(font);
        float fontSize = getFontSize(context);
        double spacing = getSafeFloatStyleValue("lineSpacing", context, metrics.getLeading() / fontSize);
        double interLineSpace = spacing * fontSize;
        double top = getMarginTop(context);
        double bottom = getMarginBottom(context);
        double left = getMarginLeft(context);
        double right = getMarginRight(context);
        double innerWidth = width - (left + right);
        Hashtable<Integer, InlineFillView> inlineFills = new Hashtable<Integer, InlineFillView>();
        FineLayoutProcessor processor = new FineLayoutProcessor(context, innerWidth, left, top, interLineSpace, inlineFills);
        // layout already creates and fills altChildren, so a failure here must clear it, or the
        // accessors would expose a partial list.
        if (!processor.layout()) {
            altChildren = null;
            return false;
        }
        if (!inlineFills.isEmpty() && isFullWidth(context)) {
            stretchInlineFills(width - right, inlineFills, context);
        }
        // processor.y already contains the top margin and ends one interline space below the last
        // line. The height therefore subtracts that space and adds the bottom margin. The width is
        // the full width, or the widest line plus the side margins.
        size = new Size((isFullWidth(context) ? width : processor.getWidth() + left + right), processor.y + bottom - interLineSpace);
        return true;
    }
    /**
     * Looks up in whichever list getChild reads, so the indices it returns can be passed straight
     * back to getChild.
     */
    @Override public int indexOf(IInlineViewElement element) {
        return altChildren != null ? altChildren.indexOf(element) : children.indexOf(element);
    }
    /**
     * For each recorded line, the gap between the last visible element and the right edge is
     * shared among the fills from the recorded one to the line's end. Each fill is widened by that
     * share, and every later visible element shifts by the widths added so far. Example: with
     * right 300, the last element ending at 240 and two fills, pad is 30; elements after the first
     * fill move 30, and those after the second move 60.
     */
    private void stretchInlineFills(double right, Hashtable<Integer, InlineFillView> inlineFills, IMeasureContext context) {
        for (int line: inlineFills.keySet()) {
            InlineFillView fill = inlineFills.get(line);
            int index = indexOf(fill);
            int fillCount = 1;
            for (int i = index + 1; i < getChildCount() && getChild(i).getLineIndex() == line; i++)
                if (getChild(i) instanceof InlineFillView)
                    fillCount++;
            IViewElement lastElement = getLastElementOnLine(index, context);
            // A pad of zero or less means the line already reaches the right edge, and the line is
            // left as it is.
            double pad = (right - (lastElement.getLocation().getX() + lastElement.getSize().getWidth())) / fillCount;
            if (pad <= 0)
                continue;
            double offset = 0;
            // The offset grows only after a fill has been widened, so elements before the first
            // fill do not move.
            for (int i = index; i < getChildCount() && getChild(i).getLineIndex() == line; i++) {
                IInlineViewElement child = getChild(i);
                if (offset > 0 && child.isVisible(context))
                    child.setLocation(child.getLocation().plus(offset, 0));
                if (child instanceof InlineFillView) {
                    InlineFillView f = (InlineFillView)child;
                    f.setWidth(pad);
                    offset += pad;
                }
            }
        }
    }
    /**
     * Scans forward to the last element with the same line index, then steps back over invisible
     * trailing elements such as hidden spaces, and returns the element whose right edge is
     * reached.
     */
    private IInlineViewElement getLastElementOnLine(int index, IMeasureContext context) {
        int line = getChild(index).getLineIndex();
        int i;
        for (i = index; i < getChildCount() && getChild(i).getLineIndex() == line; i++);
        i--;
        // The backward step stops at the first visible element at or before the line's end.
        while (!getChild(i).isVisible(context))
            i--;
        return getChild(i);
    }
    /**
     * Identifies one hyphenated piece of a host word view: the character range from start
     * (inclusive) to end (exclusive) of the host's text.
     */
    private static class HyphenatedWordFragmentInfo {
        private WordView host;
        private int start;
        private int end;
        public HyphenatedWordFragmentInfo(WordView host, int start, int end) {
            this.host = host;
            this.start = start;
            this.end = end;
        }
        @Override public boolean equals(Object obj) {
            if (!(obj instanceof HyphenatedWordFragmentView))
                return false;
            HyphenatedWordFragmentInfo peer = (HyphenatedWordFragmentInfo)obj;
            return host.getText().equals(peer.host.getText()) && start == peer.start && end == peer.end && host.getStyleParent() == peer.host.getStyleParent();
        }
        @Override public int hashCode() {
            return host.getText().hashCode() ^ start ^ end ^ System.identityHashCode(host.getStyleParent());
        }
    }
    /**
     * Word view that shares the host's model and style parent but shows only its part of the text.
     * A part that ends before the end of the word gets a trailing hyphen.
     */
    private static class HyphenatedWordFragmentView extends WordView {
        private HyphenatedWordFragmentInfo info;
        public HyphenatedWordFragmentView(HyphenatedWordFragmentInfo info) {
            super(info.host.getModel(), info.host.getParent(), null);
            setStyleParent(info.host.getStyleParent());
            this.info = info;
        }
        /**
         * Example: for "hyphen", range 0..3 shows "hyp-" and range 3..6 shows "hen".
         */
        @Override public String getText() {
            String superText = super.getText();
            String text = superText.substring(info.start, info.end);
            if (info.end != superText.length())
                text = text + "-";
            return text;
        }
    }
    /**
     * Unit of fine layout between two break opportunities. spaceBefore is the breakable space that
     * begins the chunk. isContinuation marks a chunk that continues a word split at a hyphenation
     * point, so no space comes before it.
     */
    private static class Chunk {
        private IInlineViewElement[] views;
        private SpaceView spaceBefore;
        private boolean isContinuation;
        public Chunk(boolean isContinuation) {
            this.isContinuation = isContinuation;
        }
        public Chunk(SpaceView spaceBefore) {
            this.spaceBefore = spaceBefore;
        }
        public Chunk() { }
        public void add(IInlineViewElement element) {
            // Grows the array by one element on each call.
            views = views == null ? new IInlineViewElement[]{element} : ArrayUtils.addValue(views, element);
        }
        @Override public String toString() {
            StringBuilder b = new StringBuilder("(");
            if (views != null)
                b.append(StringUtils.join(views, "┆ "));
            b.append(")");
            return b.toString();
        }
    }
    /**
     * Chunks between two BreakViews, which are justified independently of each other. It starts
     * with one empty chunk, so material that precedes the first space has somewhere to go.
     */
    private static class Domain extends AbstractList<Chunk> {
        /**
         * Chunks that are still empty after collection are removed through this list's iterator in
         * collectDomains.
         */
        ArrayList<Chunk> chunks = new ArrayList<Chunk>(CollectionUtils.createList(new Chunk[]{new Chunk()}));
        @Override public boolean add(Chunk chunk) {
            return chunks.add(chunk);
        }
        public Chunk last() {
            return chunks.get(chunks.size() - 1);
        }
        @Override public String toString() {
            StringBuilder b = new StringBuilder();
            for (Chunk chunk: chunks) {
                if (!chunk.isContinuation)
                    b.append(" ");
                b.append(chunk);
            }
            return b.toString();
        }
        @Override public int size() {
            return chunks.size();
        }
        @Override public Iterator<Chunk> iterator() {
            return chunks.iterator();
        }
        @Override public Chunk get(int index) {
            return chunks.get(index);
        }
    }
    /**
     * Cell of the dynamic-programming table. badness is the lowest total for laying out the first
     * n chunks with a line break after chunk n - 1, and parent is the cell where the previous line
     * ended. Following parent links rebuilds all the breaks.
     */
    private static class BadnessInstance {
        private BadnessInstance parent;
        private double badness;
        private int n;
        public BadnessInstance(BadnessInstance parent, double badness, int n) {
            this.parent = parent;
            this.badness = badness;
            this.n = n;
        }
        @Override public String toString() {
            StringBuilder b = new StringBuilder();
            b.append(n).append(":").append(badness);
            if (parent != null)
                b.append(" ").append(parent.n);
            return b.toString();
        }
    }
    /**
     * Runs one fine layout. y and line keep advancing across domains as applyLayout places lines.
     * maxWidth is the widest line. indent and hangingIndent are stored already multiplied by the
     * font size.
     */
    private class FineLayoutProcessor {
        private double innerWidth;
        private IMeasureContext context;
        private double y;
        private int line;
        private double left;
        private double interLineSpace;
        private double maxWidth = 0;
        private Hashtable<Integer, InlineFillView> inlineFills;
        private double indent;
        private double hangingIndent;
        public FineLayoutProcessor(IMeasureContext context, double innerWidth, double left, double top, double interLineSpace, Hashtable<Integer, InlineFillView> inlineFills) {
            this.context = context;
            this.innerWidth = innerWidth;
            this.left = left;
            this.y = top;
            this.interLineSpace = interLineSpace;
            this.inlineFills = inlineFills;
            float fontSize = getFontSize(context);
            // Unlike doNormalLayout, the indent here does not depend on alignment, because fine
            // layout only runs for justified text.
            indent = Math.max(getSafeFloatStyleValue("indent", context, 0), getParaIndent(context)) * fontSize;
            hangingIndent = getSafeFloatStyleValue("hangingIndent", context, 0) * fontSize;
        }
        private double getEffectiveWidth(boolean firstLine) {
            return innerWidth - getIndent(firstLine);
        }
        private double getIndent(boolean firstLine) {
            return firstLine ? indent : hangingIndent;
        }
        public double getWidth() {
            return maxWidth;
        }
        /**
         * Lays out the domains in order. Only the first domain's first line uses the first-line
         * indent. Any domain that cannot be laid out stops the whole run with false.
         */
        public boolean layout() {
            ArrayList<Domain> domains = collectDomains();
            altChildren = new ArrayList<>();
            boolean first = true;
            for (Domain domain: domains) {
                if (!processDomain(domain, first))
                    return false;
                first = false;
            }
            return true;
        }
        /**
         * Row r describes layouts with r + 1 lines. Row 0 holds a first line of n chunks. In later
         * rows, the last line holds i chunks, i from 2 to n - 1, placed after the best cell ending
         * at n - i. A row with no reachable cell fails the domain.
         */
        private boolean processDomain(Domain domain, boolean first) {
            ArrayList<BadnessInstance[]> array = new ArrayList<BadnessInstance[]>();
            //  A[r][n] = min (A[r - 1][n - i] + B[n - i, n])
            //  A[r][n], A[0][n] = B[0, n]
            //  B[i, j] = squared extra width per space of a line holding chunks i..j-1
            //  A[r][*] corresponds to the state of the algorithm
            //  after typesetting first r lines
            int lastR = Integer.MAX_VALUE;
            // lastR is lowered to the first row in which some layout uses up every chunk, so no
            // further rows are built after that one.
            for (int r = 0; r <= lastR; r++) {
                BadnessInstance[] row = new BadnessInstance[domain.size() + 1];
                array.add(row);
                boolean success = false;
                // n begins at 2r: every line after the first holds at least two chunks, so r
                // further lines need about 2r chunks.
                for (int n = 2 * r; n <= domain.size(); n++) {
                    boolean exhausted = n == domain.size();
                    if (r != 0) {
                        BadnessInstance[] prevRow = array.get(r - 1);
                        BadnessInstance bestPrev = null;
                        double bestBadness = Double.MAX_VALUE;
                        // Each larger i adds an earlier chunk to the line. Once a line is too
                        // wide, every longer candidate is too, so the loop breaks.
                        for (int i = 2; i < n; i++) {
                            BadnessInstance prevInstance = prevRow[n - i];
                            if (prevInstance != null) {
                                double lineBadness = lineBadness(domain, n, i, false);
                                // Double.MAX_VALUE from lineBadness means the line's material and
                                // natural spaces exceed the width.
                                if (lineBadness == Double.MAX_VALUE)
                                    break;
                                // The last line of a domain is never stretched, so it costs
                                // nothing. This also admits a last line with no spaces, which
                                // would otherwise be rejected.
                                if (exhausted) {
                                    lineBadness = 0;
                                    lastR = r;
                                }
                                // -Double.MAX_VALUE means the line has no space to stretch, so it
                                // cannot be justified and is not recorded.
                                if (lineBadness != -Double.MAX_VALUE) {
                                    double badness = lineBadness + prevInstance.badness;
                                    if (badness < bestBadness) {
                                        bestBadness = badness;
                                        bestPrev = prevInstance;
                                    }
                                }
                            }
                        }
                        if (bestPrev != null) {
                            row[n] = new BadnessInstance(bestPrev, bestBadness, n);
                            success = true;
                        }
                    }
                    else {
                        // The first line of the first domain is measured against the width left
                        // after the first-line indent.
                        double lineBadness = lineBadness(domain, n, n, first);
                        if (lineBadness == Double.MAX_VALUE)
                            break;
                        if (exhausted) {
                            lineBadness = 0;
                            lastR = r;
                        }
                        if (lineBadness != -Double.MAX_VALUE) {
                            row[n] = new BadnessInstance(null, lineBadness, n);
                            success = true;
                        }
                    }
                }
                // No line arrangement reached any n in this row, so justification is impossible
                // for this domain.
                if (!success)
                    return false;
            }
            // Among the last row's cells, only those that have consumed every chunk count, and the
            // one with the lowest badness is chosen.
            BadnessInstance[] lastRow = array.get(array.size() - 1);
            BadnessInstance bestInstance = null;
            double bestBadness = Double.MAX_VALUE;
            for (int i = 0; i < lastRow.length; i++) {
                if (lastRow[i] != null && lastRow[i].badness < bestBadness && lastRow[i].n == domain.size()) {
                    bestInstance = lastRow[i];
                    bestBadness = bestInstance.badness;
                }
            }
            applyLayout(domain, bestInstance, domain.size(), first);
            return true;
        }
        /**
         * Applies the earlier lines first, by recursing through the parent links, then places the
         * chunks from stop up to last - 1 as one line. Views are collected backwards so that
         * consecutive fragments of one word on the same line merge: a continuation's end carries
         * back to the preceding fragment. For example, "hyp-" and "hen" on one line become a
         * single "hyphen" fragment.
         */
        private void applyLayout(Domain domain, BadnessInstance instance, int last, boolean first) {
            boolean firstLine = first && instance == null;
            if (instance != null)
                applyLayout(domain, instance.parent, instance.n, first);
            double spaceWidth = 0;
            double materialWidth = 0;
            LinkedList<SpaceView> spaces = new LinkedList<SpaceView>();
            LinkedList<IInlineViewElement> material = new LinkedList<>();
            int hyphFragmentEnd = -1;
            // A null instance means this is the domain's first line, which starts at chunk 0.
            int stop = instance == null ? 0 : instance.n;
            double a = 0;
            double d = 0;
            for (int i = last - 1; i >= stop; i--) {
                Chunk chunk = domain.get(i);
                boolean isFirst = i == stop;
                for (int y = chunk.views.length; --y >= 0;) {
                    // A continuation chunk that is not first on the line contributes no view of
                    // its own. Only its end offset passes to the earlier fragment.
                    if (y == 0 && !isFirst && chunk.isContinuation) {
                        if (hyphFragmentEnd == -1)
                            hyphFragmentEnd = ((HyphenatedWordFragmentView)chunk.views[0]).info.end;
                    }
                    else {
                        IInlineViewElement view = chunk.views[y];
                        if (view instanceof HyphenatedWordFragmentView) {
                            HyphenatedWordFragmentView hView = (HyphenatedWordFragmentView)view;
                            if (hyphFragmentEnd == -1)
                                hyphFragmentEnd = hView.info.end;
                            // A new fragment view is built and measured even when its range is
                            // unchanged, so its size reflects the merged text.
                            view = new HyphenatedWordFragmentView(new HyphenatedWordFragmentInfo(hView.info.host, hView.info.start, hyphFragmentEnd));
                            view.measure(context);
                        }
                        materialWidth += view.measure(context).getWidth();
                        material.addFirst(view);
                        Size s = view.getSize();
                        double baseAscent = view.getBaselineAscent();
                        double baseDescent = s.getHeight() - baseAscent;
                        a = Math.max(a, baseAscent);
                        d = Math.max(d, baseDescent);
                        // The space before the first chunk on a line is left out, so the line
                        // starts flush with its indent.
                        if (y == 0 && !isFirst && chunk.spaceBefore != null) {
                            double width = chunk.spaceBefore.measure(context).getWidth();
                            spaceWidth += width;
                            spaces.addFirst(chunk.spaceBefore);
                            material.addFirst(chunk.spaceBefore);
                        }
                        hyphFragmentEnd = -1;
                    }
                }
            }
            // Example: with an effective width of 300, material of 250 and four spaces of 5, the
            // required space is 50, so each space grows by (50 - 20) / 4 = 7.5, to 12.5.
            double effectiveWidth = getEffectiveWidth(firstLine);
            double requiredSpace = effectiveWidth - materialWidth;
            double extensionPerSpace = (requiredSpace - spaceWidth) / spaces.size();
            // Spaces on a domain's last line keep their natural width, so only the widths actually
            // used count toward maxWidth.
            if (last == domain.size())
                // the last line of the domain. Spaces should not be extended
                maxWidth = Math.max(maxWidth, materialWidth + spaceWidth);
            else {
                maxWidth = Math.max(maxWidth, effectiveWidth);
                for (SpaceView space: spaces)
                    space.setSize(new Size(space.getSize().getWidth() + extensionPerSpace, space.getSize().getHeight()));
            }
            // Lines start at the left margin plus the first-line or hanging indent.
            double x = left + getIndent(firstLine);
            for (IInlineViewElement element: material) {
                altChildren.add(element);
                Size s = element.getSize();
                double baseAscent = element.getBaselineAscent();
                element.setLocation(new Point(x, y + a - baseAscent));
                x += s.getWidth();
                element.setLineIndex(line);
                // Only the first fill found on each line is recorded for later stretching.
                if (element instanceof InlineFillView && !inlineFills.containsKey(line) && isFullWidth(context))
                    inlineFills.put(line, (InlineFillView)element);
                SpaceView.setVisible(element, true);
            }
            line++;
            // y already contains the top margin here, so the baseline offset is measured from the
            // paragraph's top edge.
            if (first && instance == null)
                firstLineBaselineOffset = y + a;
            y += a + d + interLineSpace;
        }
        private void printLayout(Domain domain, BadnessInstance instance, int last) {
            if (instance != null)
                printLayout(domain, instance.parent, instance.n);
            for (int i = instance == null ? 0 : instance.n; i < last; i++) {
                Chunk chunk = domain.get(i);
                System.out.print(chunk);
            }
            System.out.println();
        }
        /**
         * Measures a candidate line holding the i chunks before chunk n, merging hyphenated
         * fragments exactly as applyLayout does. The result is the squared extra width per space,
         * so the sum of squares favours spreading slack evenly across lines. Example: with width
         * 300, material 260 and three spaces of 5, the required space is 40 and the extension is
         * 25 / 3 ≈ 8.33, so the badness is about 69.4.
         */
        private double lineBadness(Domain domain, int n, int i, boolean firstLine) {
            int spacesCount = 0;
            int hyphFragmentEnd = -1;
            double materialWidth = 0;
            double spaceWidth = 0;
            // Walks backwards so that a continuation chunk's end offset is known before the
            // fragment it extends is reached.
            for (int x = n - 1; x >= n - i; x--) {
                Chunk chunk = domain.get(x);
                boolean isFirst = x == n - i;
                if (!isFirst && chunk.spaceBefore != null) {
                    spaceWidth += chunk.spaceBefore.measure(context).getWidth();
                    spacesCount++;
                }
                for (int y = chunk.views.length; --y >= 0;) {
                    if (y == 0 && !isFirst && chunk.isContinuation) {
                        if (hyphFragmentEnd == -1)
                            hyphFragmentEnd = ((HyphenatedWordFragmentView)chunk.views[0]).info.end;
                    }
                    else if (chunk.views[y] instanceof SpaceView) {
                        spaceWidth += ((SpaceView)chunk.views[y]).measure(context).getWidth();
                        spacesCount++;
                    }
                    else {
                        IInlineViewElement view = chunk.views[y];
                        // A fragment merged back to the whole word is measured as the host view
                        // itself. Other merged ranges go through getHyphenatedView.
                        if (y == chunk.views.length - 1 && hyphFragmentEnd != -1) {
                            HyphenatedWordFragmentView hView = (HyphenatedWordFragmentView)view;
                            if (hView.info.start == 0 && hyphFragmentEnd == hView.info.host.getText().length())
                                view = hView.info.host;
                            else
                                view = getHyphenatedView(new HyphenatedWordFragmentInfo(hView.info.host, hView.info.start, hyphFragmentEnd));
                        }
                        materialWidth += view.measure(context).getWidth();
                        hyphFragmentEnd = -1;
                    }
                }
            }
            // A line with no stretchable space cannot be justified.
            if (spacesCount == 0)
                return -Double.MAX_VALUE;
            double requiredSpace = getEffectiveWidth(firstLine) - materialWidth;
            // The line is too wide even before its spaces are stretched.
            if (requiredSpace < spaceWidth)
                return Double.MAX_VALUE;
            // Both the spaceBefore of non-first chunks and space views inside chunks are counted
            // as stretchable.
            double extensionPerSpace = (requiredSpace - spaceWidth) / spacesCount;
            return extensionPerSpace * extensionPerSpace;
        }
        /**
         * getHyphenatedView looks up this map before it creates a new fragment view for a range.
         */
        private Hashtable<HyphenatedWordFragmentInfo, HyphenatedWordFragmentView> hyphenatedFragments = new Hashtable<HyphenatedWordFragmentInfo, ParagraphView.HyphenatedWordFragmentView>();
        private HyphenatedWordFragmentView getHyphenatedView(HyphenatedWordFragmentInfo info) {
            if (hyphenatedFragments.containsKey(info))
                return hyphenatedFragments.get(info);
            HyphenatedWordFragmentView hview = new HyphenatedWordFragmentView(info);
            hyphenatedFragments.put(info, hview);
            return hview;
        }
        /**
         * Splits the children into domains at each BreakView. A breakable space opens a new chunk
         * as its spaceBefore. A plain WordView is cut at each hyphenation position: a fragment
         * ends the current chunk and a continuation chunk begins. Any other element joins the
         * current chunk. Example: "example" with positions {2, 4} gives fragments 0..2, 2..4 and
         * 4..7, with the last two in continuation chunks.
         */
        public ArrayList<Domain> collectDomains() {
            ArrayList<Domain> domains = new ArrayList<Domain>();
            domains.add(new Domain());
            for (IViewElement element: ParagraphView.this.children) {
                if (element instanceof BreakView) {
                    domains.add(new Domain());
                    continue;
                }
                else if (element instanceof SpaceView && ((SpaceView)element).getModel().isBreakable()) {
                    domains.get(domains.size() - 1).add(new Chunk((SpaceView)element));
                    continue;
                }
                else if (element.getClass() == WordView.class) {
                    WordView view = (WordView)element;
                    int[] h = null;
                    Locale lang = view.getModel().getLocale();
                    h = Hyphenator.hyphenate(view.getWord().getText(), lang);
                    if (h == null || h.length == 0)
                        domains.get(domains.size() - 1).last().add(view);
                    else {
                        int last = 0;
                        for (int i = 0; i < h.length; i++) {
                            domains.get(domains.size() - 1).last().add(getHyphenatedView(new HyphenatedWordFragmentInfo(view, last, h[i])));
                            domains.get(domains.size() - 1).add(new Chunk(true));
                            last = h[i];
                        }
                        domains.get(domains.size() - 1).last().add(getHyphenatedView(new HyphenatedWordFragmentInfo(view, last, view.getWord().getText().length())));
                    }
                }
                else {
                    domains.get(domains.size() - 1).last().add((IInlineViewElement)element);
                }
            }
            // Chunks that received no views are removed, together with any spaceBefore they hold,
            // such as the initial chunk when the paragraph begins with a space.
            for (Domain domain: domains) {
                Iterator<Chunk> iter = domain.iterator();
                while (iter.hasNext())
                    if (iter.next().views == null)
                        iter.remove();
            }
            return domains;
        }
    }
    private boolean isBreakable(IInlineViewElement element) {
        return element.getModel().isBreakable();
    }
    /**
     * Hit test with one unit of slack around the drawn bounds. The point is converted to
     * paragraph-relative coordinates, the visible children are asked in order, and the first hit
     * wins. The paragraph itself is returned when no child matches.
     */
    @Override public IViewElement findElementAtLocation(Point location, IMeasureContext context) {
        Rectangle drawBounds = getDrawBounds(context).inflate(1, 1);
        if (!drawBounds.contains(location))
            return null;
        Rectangle bounds = getBounds();
        // Child locations are relative to the paragraph's top-left corner, so the point is shifted
        // into the same frame.
        location = location.minus(bounds.getTopLeft());
        for (IViewElement e: children) {
            IInlineViewElement element = (IInlineViewElement)e;
            if (!element.isVisible(context))
                continue;
            IViewElement view = element.findElementAtLocation(location, context);
            if (view != null)
                return view;
        }
        return this;
    }
    private static enum LineType {
        underlined,
        strikeThrough
    }
    /**
     * The localization highlight applies only on screen, that is when there is no context or the
     * context is not printing. If the current and last markup are equal, the normal style lookup
     * runs.
     */
    @Override public Object getStyleValue(String name, IMeasureContext context) {
        if (name.equals("backColor") && (context == null || !context.isPrinting())) {
            XmlMarkup current = getModel().getCustomStyleValue("currentMaster", (XmlMarkup)null);
            if (current != null) {
                XmlMarkup last = getModel().getCustomStyleValue("lastMaster", (XmlMarkup)null);
                if (last == null)
                    return LOCALIZATION_NEW;
                if (!last.equals(current))
                    return LOCALIZATION_MODIFIED;
            }
        }
        return super.getStyleValue(name, context);
    }
    /**
     * Underline and strike-through are drawn by the paragraph rather than by its children, so any
     * child carrying either style requires drawing here.
     */
    @Override public boolean needsDrawing(IMeasureContext context) {
        for (IViewElement e: getChildren()) {
            if (Boolean.TRUE.equals(e.getStyleValue("underlined", context)) || Boolean.TRUE.equals(e.getStyleValue("strikeThrough", context)))
                return true;
        }
        return super.needsDrawing(context);
    }
    /**
     * Draws only the decoration lines. The first child found among the leaves gives the paragraph
     * origin: that leaf's absolute bounds moved back by its own location.
     */
    @Override public void drawParts(Point point, Set<IViewElement> leaves, CoordinateTransformer translator, DrawContext context) {
        IViewElement leaf = null;
        for (IViewElement v: getChildren()) {
            if (leaves.contains(v)) {
                leaf = v;
                break;
            }
        }
        if (leaf != null) {
            // Subtracting the leaf's location leaves the paragraph's top-left corner in absolute
            // coordinates.
            Rectangle bounds = ViewElement.getAbsoluteBounds(leaf).move(leaf.getLocation().neg());
            drawDecoratedText(context, translator.transform(bounds.getTopLeft()), getChildren());
        }
    }
    /**
     * prepareDraw yields the paragraph bounds, or null when there is nothing to draw. Decorations
     * are drawn before the children, so the text is painted over the lines.
     */
    @Override public void draw(Point location, DrawContext context) {
        Rectangle bounds = prepareDraw(location, context, true);
        if (bounds == null || isHidden(context))
            return;
        List<IInlineViewElement> children = altChildren != null ? altChildren : this.children;
        // A very long paragraph is trimmed to the children near the clip rectangle before drawing.
        if (children.size() > 1000)
            children = optimize(context, altChildren != null ? altChildren : this.children);
        drawDecoratedText(context, bounds.getTopLeft(), children);
        for (IInlineViewElement e: children) {
            if (e.isVisible(context))
                e.draw(bounds.getTopLeft(), context);
        }
    }
    /**
     * Tracks, for each line type, the element where the current run started. A run ends when the
     * style turns off, the line changes, or the style parent changes, and a line is then drawn
     * from the run start to the previous visible element. Runs still open at the end are drawn
     * after the loop.
     */
    private void drawDecoratedText(DrawContext context, Point location, List<IInlineViewElement> children) {
        int prevLineIndex = -1;
        IViewStyleElement prevStyleParent = null;
        float fontSize = getFontSize(context);
        IInlineViewElement[] lineStart = new IInlineViewElement[LineType.values().length];
        IInlineViewElement prevElement = null;
        boolean[] state = new boolean[LineType.values().length];
        for (IInlineViewElement e: children) {
            if (e.isVisible(context)) {
                for (ParagraphView.LineType t: ParagraphView.LineType.values())
                    state[t.ordinal()] = Boolean.TRUE.equals(e.getStyleValue(t.toString(), context));
                int lineIndex = e.getLineIndex();
                // Each run ends on the previous element, so the element that breaks the run is not
                // covered.
                for (ParagraphView.LineType t: ParagraphView.LineType.values())
                    if ((!state[t.ordinal()] || lineIndex != prevLineIndex || prevStyleParent != e.getStyleParent()) && lineStart[t.ordinal()] != null) {
                        drawLine(location, context, fontSize, lineStart[t.ordinal()], prevElement, t);
                        lineStart[t.ordinal()] = null;
                    }
                // A new run starts when the style is on and no run is open, or when the element
                // begins a new line.
                for (ParagraphView.LineType t: ParagraphView.LineType.values())
                    if (state[t.ordinal()] && (lineStart[t.ordinal()] == null || lineIndex != prevLineIndex))
                        lineStart[t.ordinal()] = e;
                prevLineIndex = lineIndex;
                prevStyleParent = e.getStyleParent();
                prevElement = e;
            }
        }
        // Runs still open after the last visible element are drawn here, for each type the last
        // element still has.
        for (ParagraphView.LineType t: ParagraphView.LineType.values())
            if (state[t.ordinal()] && lineStart[t.ordinal()] != null) {
                drawLine(location, context, fontSize, lineStart[t.ordinal()], prevElement, t);
            }
    }
    /**
     * Chooses a sublist of children around the clip rectangle, converted to paragraph coordinates.
     * The sublist starts at the first child whose bottom passes the clip top. It ends after the
     * complete line of the first child below the clip bottom, or at the end of the list. Without a
     * clip, or with no match, the full list is returned.
     */
    private List<IInlineViewElement> optimize(DrawContext context, ArrayList<IInlineViewElement> children) {
        int firstIndex = -1;
        int lastIndex = -1;
        int lastLineIndex = -1;
        Rectangle bounds = context.getClipRectangle();
        if (bounds == null)
            return children;
        bounds = bounds.move(getAbsoluteBounds().getTopLeft().neg());
        int i;
        for (i = 0; i < children.size(); i++) {
            IInlineViewElement c = children.get(i);
            // Children without a location, such as hidden spaces, never mark the start.
            if (firstIndex == -1 && c.getLocation() != null && c.getLocation().getY() + c.getSize().getHeight() > bounds.getTop())
                firstIndex = i;
            // After the first child below the clip bottom is found, the end index follows every
            // later child until the next line begins.
            if (lastIndex == -1 && c.getLocation() != null && c.getLocation().getY() > bounds.getBottom()) {
                lastIndex = i;
                lastLineIndex = c.getLineIndex();
            }
            else if (lastIndex != -1)
                lastIndex = i;
            // The child that opens the following line sets the exclusive end of the sublist.
            if (lastLineIndex != -1 && c.getLineIndex() == lastLineIndex + 1)
                break;
        }
        // The scan reached the end of the list, so the sublist extends to the last child.
        if (i == children.size())
            lastIndex = i;
        if (firstIndex == -1 && lastIndex == -1)
            return children;
        if (firstIndex == -1)
            firstIndex = 0;
        if (lastIndex == -1)
            lastIndex = children.size();
        return children.subList(firstIndex, lastIndex);
    }
    /**
     * Draws a horizontal line across a run, offset from the baseline and scaled to the font: an
     * underline 0.15 font sizes below the baseline, a strike-through 0.3 above it. The stroke is
     * 0.04 font sizes wide. For 12pt this gives 1.8 below, 3.6 above, and a 0.48 stroke.
     */
    private void drawLine(Point location, DrawContext context, float fontSize, IInlineViewElement start, IInlineViewElement end, LineType type) {
        Stroke oldStroke = context.getGraphics().getStroke();
        context.getGraphics().setColor(ViewElement.getForeColor(start, context));
        double offset;
        switch (type) {
            case underlined:
                // Screen y grows downwards, so the positive offset puts the underline below the
                // baseline and the negative offset puts the strike-through above it.
                offset = fontSize * 0.15;
                break;
            case strikeThrough:
                offset = -fontSize * 0.3;
                break;
            default:
                throw new IllegalArgumentException();
        }
        // A butt cap keeps the line from running past the run's end points.
        context.getGraphics().setStroke(new BasicStroke(fontSize * 0.04f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER));
        context.getGraphics().draw(new Line(
            start.getLocation().plus(0, start.getBaselineAscent() + offset),
            end.getLocation().plus(end.getSize().getWidth(), end.getBaselineAscent() + offset)
        ).move(location).toAwt());
        // The previous stroke is restored, but the foreground colour is left as set above.
        context.getGraphics().setStroke(oldStroke);
    }
    /**
     * While a fine layout is active, the count, the list, the iterator and getChild all read
     * altChildren.
     */
    @Override public int getChildCount() {
        return altChildren != null ? altChildren.size() : super.getChildCount();
    }
    @Override public List<IInlineViewElement> getChildren() {
        return altChildren != null ? altChildren : super.getChildren();
    }
    @Override public Iterator<IInlineViewElement> iterator() {
        return altChildren != null ? altChildren.iterator() : super.iterator();
    }
    /**
     * A new controller is created for each stroke and holds that stroke's caret and context.
     */
    @Override public Selection processKeyStroke(Caret caret, KeyStroke stroke, ActionContext context) {
        return new KeyboardController(caret, stroke, context).process();
    }
    /**
     * Reads the model-backed children: a position holds an editable word when its model is a
     * WordBase that can contain the caret.
     */
    private boolean isEditableWord(int index) {
        IInlineElement model = children.get(index).getModel();
        if (!(model instanceof WordBase))
            return false;
        return model.canContainCaret();
    }
    /**
     * Inserts the elements before the word that caret.breakWord returns. If no editable word
     * precedes that position, an empty word is added first so the caret can stand before the new
     * content. Each element takes the word's style parent. All edits form one undo group, and the
     * caret goes to the start of the word after the insertion.
     */
    public Caret insert(Caret caret, RichView richView, IInlineElement[] elements) {
        Document doc = getModel().getDocument();
        WordViewBase wordView = null;
        if (doc != null)
            doc.startUndoGroup("Add elements");
        try {
            // Positions in the view's children are used directly as model indices from here on.
            WordBase word = caret.breakWord();
            wordView = (WordViewBase)richView.locateView(word);
            int index = children.indexOf(wordView);
            // The empty word is placed at the found index, and the index moves past it so that the
            // elements follow it.
            if (index == 0 || !isEditableWord(index - 1))
                getModel().addChild(index++, new Word(word.getStyleParent(), ""));
            // Each addChild at the advancing index keeps the elements in their given order.
            for (int i = 0; i < elements.length; i++) {
                elements[i].setStyleParent(word.getStyleParent(), true);
                getModel().addChild(index++, elements[i]);
            }
        }
        finally {
            if (doc != null)
                doc.endUndoGroup();
        }
        return new Caret(wordView, 0);
    }
    /**
     * Dispatches each stroke type to one handler. Types it does not handle return null.
     */
    private class KeyboardController extends AbstractKeyboardController {
        public KeyboardController(Caret caret, KeyStroke stroke, ActionContext context) {
            super(caret, stroke, context);
        }
        /**
         * A CHAR_TYPED stroke that reaches the paragraph inserts a space.
         */
        @Override public Selection process() {
            if (stroke.getType() == KeyStrokeType.CHAR_RIGHT)
                return charRight();
            if (stroke.getType() == KeyStrokeType.CHAR_LEFT)
                return charLeft();
            if (stroke.getType() == KeyStrokeType.WORD_RIGHT)
                return wordRight();
            if (stroke.getType() == KeyStrokeType.WORD_LEFT)
                return wordLeft();
            if (stroke.getType() == KeyStrokeType.LINE_UP)
                return lineUpDown(-1);
            if (stroke.getType() == KeyStrokeType.LINE_DOWN)
                return lineUpDown(+1);
            if (stroke.getType() == KeyStrokeType.CHAR_TYPED)
                return insertSpace();
            if (stroke.getType() == KeyStrokeType.NEW_LINE)
                return newLine();
            if (stroke.getType() == KeyStrokeType.LINE_BREAK)
                return lineBreak();
            if (stroke.getType() == KeyStrokeType.LINE_BEGINNING)
                return lineBeginning();
            if (stroke.getType() == KeyStrokeType.LINE_END)
                return lineEnd();
            if (stroke.getType() == KeyStrokeType.DELETE_AFTER)
                return deleteAfter();
            if (stroke.getType() == KeyStrokeType.PASTE)
                return pasteBitmap();
            if (stroke.getType() == KeyStrokeType.OTHER)
                return other(stroke, caret);
            return null;
        }
        /**
         * When the caret is at the end of its word and the next child is an editable word, the
         * stroke is passed to that word from its first caret. Otherwise the caret jumps to the
         * start of the next editable word, and when none follows, the parent handles the stroke.
         */
        private Selection wordRight() {
            int index = children.indexOf(caret.getWord());
            // The caret word's text length equal to the caret position means the caret is at the
            // end of the word.
            if (index + 1 < children.size() && isEditableWord(index + 1) && caret.getWord().getModel().getText().length() == caret.getPosition()) {
                // not the last word, has a successor
                WordView nextWord = (WordView)children.get(index + 1);
                return nextWord.processKeyStroke(nextWord.firstCaret(), stroke, context);
            }
            // Skips non-editable children such as spaces and inline objects.
            for (index += 1; index < children.size() && !isEditableWord(index); index++);
            if (index < children.size())
                return new Selection(((WordView)children.get(index)).firstCaret());
            // push up
            return getParent().processKeyStroke(caret, stroke, context);
        }
        /**
         * Moves to the start of the nearest editable word before the caret word, or passes the
         * stroke to the parent when there is none.
         */
        private Selection wordLeft() {
            int index;
            for (index = children.indexOf(caret.getWord()) - 1; index >= 0 && !isEditableWord(index); index--);
            if (index >= 0)
                return new Selection(((WordView)children.get(index)).firstCaret());
            else
                return getParent().processKeyStroke(caret, stroke, context);
        }
        public boolean isContentWord(int index) {
            IInlineViewElement child = getChild(index);
            return child instanceof WordView && ((Word)child.getModel()).isContentWord();
        }
        /**
         * Control-only shortcuts apply formatting (B, U, I, T), create a link (L) or insert math
         * (M). Control+Shift shortcuts apply code (C) or strike (S) formatting, or commit
         * localization (Enter). Any other combination, including ones with Alt, returns null.
         */
        private Selection other(KeyStroke stroke, Caret caret) {
            FormatController controller = new FormatController(context, getModel(), caret);
            if (stroke.isControlDown() && !stroke.isShiftDown() && !stroke.isAltDown()) {
                switch (stroke.getKeyCode()) {
                case KeyEvent.VK_B:
                    return controller.applyFormatting("b");
                case KeyEvent.VK_U:
                    return controller.applyFormatting("u");
                case KeyEvent.VK_I:
                    return controller.applyFormatting("i");
                case KeyEvent.VK_L:
                    return controller.hyperLink();
                case KeyEvent.VK_T:
                    return controller.applyFormatting("tt");
                case KeyEvent.VK_M:
                    return controller.insertMath();
                }
            }
            else if (stroke.isShiftDown() && stroke.isControlDown()) {
                switch (stroke.getKeyCode()) {
                case KeyEvent.VK_C:
                    return controller.applyFormatting("code");
                case KeyEvent.VK_S:
                    return controller.applyFormatting("strike");
                // Committing localization does not move the caret, so the method falls through and
                // returns null.
                case KeyEvent.VK_ENTER:
                    LocalizationFrame.maybeCommmit();
                    break;
                }
            }
            return null;
        }
        /**
         * Deletes forward from the end of the caret word. At the paragraph's last child, the
         * superclass handles the stroke. A next child that cannot be deleted stops with null. A
         * run of non-word children up to the next editable word is removed. If the next child is
         * an editable word, the delete goes to it at position 0.
         */
        private Selection deleteAfter() {
            int index = children.indexOf(caret.getWord());
            // The caret word is the last child, so there is nothing left in this paragraph to
            // delete forward.
            if (index == children.size() - 1)
                return ParagraphView.super.processKeyStroke(caret, stroke, context);
            index++;
            if (!children.get(index).getModel().isContentDeletable())
                return null;
            // The removal range ends just before the next editable word, so the caret can land in
            // that word afterwards.
            if (!isEditableWord(index)) {
                int end;
                for (end = index + 1; !isEditableWord(end); end++);
                CaretModel caretPos = getModel().removeChildren(index, end, true);
                return new Selection(caretPos.getCaret(ParagraphView.this));
            }
            else {
                // The next child is an editable word, so deleting its first character is left to
                // that word.
                WordView newWord = (WordView)children.get(index);
                return newWord.processKeyStroke(new Caret(newWord, 0), stroke, context);
            }
        }
        private boolean isRequiredEmptyWord(int index) {
            IInlineViewElement child = getChild(index);
            return child instanceof WordView && (index == 0 || !getChild(index - 1).getModel().canContainCaret()) && (index == children.size() - 1 || !getChild(index + 1).getModel().canContainCaret());
        }
        /**
         * Returns the start of the first WordView on the caret's line, scanning from the front of
         * the list.
         */
        private Selection lineBeginning() {
            int lineIndex = caret.getWord().getLineIndex();
            for (int i = 0; ; i++) {
                IInlineViewElement item = children.get(i);
                if (item instanceof WordView && item.getLineIndex() == lineIndex)
                    return new Selection(new Caret((WordView) item, 0));
            }
        }
        /**
         * Returns the end of the last WordView on the caret's line, scanning from the back of the
         * list.
         */
        private Selection lineEnd() {
            int lineIndex = caret.getWord().getLineIndex();
            for (int i = children.size() - 1; ; i--) {
                IInlineViewElement item = children.get(i);
                if (item instanceof WordView && item.getLineIndex() == lineIndex)
                    return new Selection(new Caret((WordView) item, ((WordView)item).getText().length()));
            }
        }
        private Selection insertSpace() {
            Space space = new Space(null, !stroke.isControlDown());
            Caret caret = insert(space);
            // insert gives the space the style parent of the word at the caret, so a space typed
            // inside a link starts out as part of that link.
            if (space.getStyleParent() instanceof UriRef) {
                UriRef uriRef = (UriRef)space.getStyleParent();
                String content = uriRef.getContentText();
                if (content.startsWith("http://")) {
                    space.setStyleParent(uriRef.getStyleParent(), true);
                    if (caret.getWord().getModel().getStyleParent() == uriRef)
                        caret.getWord().getModel().setStyleParent(uriRef.getStyleParent(), true);
                }
            }
            return new Selection(caret);
        }
        /**
         * Pastes only when the clipboard offers exactly one data flavor and its data is a
         * BufferedImage; otherwise it returns null. Any failure is rethrown as a RuntimeException.
         */
        private Selection pasteBitmap() {
            try {
                Clipboard clip = Toolkit.getDefaultToolkit().getSystemClipboard();
                Transferable content = clip.getContents(null);
                DataFlavor[] flavors = content.getTransferDataFlavors();
                if (flavors.length != 1)
                    return null;
                Object data = content.getTransferData(flavors[0]);
                if (!(data instanceof BufferedImage))
                    return null;
                return new Selection(insert(InlineBitmap.createNew((BufferedImage)data)));
            }
            catch (Throwable e) {
                throw new RuntimeException(e);
            }
        }
        private Caret insert(IInlineElement element) {
            return ParagraphView.this.insert(caret, context.getRichView(), new IInlineElement[] { element });
        }
        /**
         * Special cases such as titles, list items and paragraph ends are tried first, and only
         * otherwise is the paragraph split at the caret.
         */
        private Selection newLine() {
            Caret caret = specialNewLine();
            if (caret != null)
                return new Selection(caret);
            return breakParagraph();
        }
        /**
         * Splits the paragraph at the caret inside one undo group. A clone keeps the children from
         * the caret word onwards, and the original keeps those before it. The clone is inserted
         * right after the original, and the caret goes to the clone's first word.
         */
        private Selection breakParagraph() {
            Document doc = getModel().getDocument();
            if (doc != null)
                doc.startUndoGroup("Break Paragraph");
            try {
                WordBase word = caret.breakWord();
                Paragraph paraModel = getModel();
                int index = paraModel.indexOf(word);
                ICompoundContentElement parentContent = paraModel.getContentParent();
                // The clone copies all the children and attributes, and the two halves are trimmed
                // below.
                CloneContext cloneContext = new CloneContext(paraModel);
                Paragraph newParagraph = paraModel.clone(cloneContext);
                // Only the first half keeps the title flag.
                newParagraph.setTitle(false);
                // The original keeps the children before the caret word.
                paraModel.removeChildren(index, paraModel.getChildCount());
                // The original must end with an editable word so the caret can still reach its
                // end.
                if (paraModel.getChildCount() == 0 || !Word.isEditableWord(paraModel.getChild(paraModel.getChildCount() - 1)))
                    paraModel.addChild(new Word(""));
                // The clone drops the children that stay in the original.
                newParagraph.removeChildren(0, index);
                if (paraModel.getChildCount() == 0)
                    paraModel.addChild(new Word(null, ""));
                // The clone goes immediately after the original in the same parent.
                parentContent.addChild(parentContent.indexOf(paraModel) + 1, newParagraph, true);
                return new Selection(((WordView)context.getRichView().locateView(newParagraph.findFirstWord())).firstCaret());
            }
            finally {
                if (doc != null)
                    doc.endUndoGroup();
            }
        }
        /**
         * Handles new-line cases that do not split text. At the start of a section title, it adds
         * an empty paragraph at the end of the previous section and the caret stays where it is.
         * At the end of the paragraph, it adds a new list item or a new normal paragraph. Any
         * other case returns null, so the paragraph is split.
         */
        private Caret specialNewLine() {
            if (caretIsAtParagraphStart() && getModel().isSectionTitle()) {
                Section sec = (Section)getModel().getContentParent();
                Section prev = sec.getPrevious();
                if (prev == null)
                    return null;
                int index = prev.getChildCount();
                // When the previous section is this section's parent, the paragraph goes before
                // this section instead of at the parent's end.
                if (prev == sec.getContentParent())
                    index = prev.indexOf(sec);
                prev.addChild(index, Paragraph.createEmptyParagraph());
                return caret;
            }
            // Everything below requires the caret to be at the end of the paragraph's last child.
            if (!caretIsAtParagraphEnd())
                return null;
            // Only the last paragraph of a list item continues the list.
            if (shouldCreateListNewItem())
                return createNewItem();
            // At the end of any other paragraph, an empty normal paragraph follows, and the caret
            // moves to its first word.
            Paragraph paraModel = getModel();
            ICompoundContentElement parentContent = paraModel.getContentParent();
            Paragraph newPara = Paragraph.createNormalParagraph("");
            parentContent.addChild(parentContent.indexOf(paraModel) + 1, newPara, true);
            return findFirstWord(newPara.locateView(getParent())).firstCaret();
        }
        private boolean shouldCreateListNewItem() {
            ICompoundContentElement parent = getModel().getContentParent();
            return (parent instanceof ListItem) && parent.indexOf(ParagraphView.this.getModel()) == parent.getChildCount() - 1;
        }
        private boolean caretIsAtParagraphEnd() {
            return caret.getPosition() == caret.getWord().getText().length() && (getModel().indexOf(caret.getWord().getModel()) == getModel().getChildCount() - 1);
        }
        private boolean caretIsAtParagraphStart() {
            return caret.getPosition() == 0 && (getModel().indexOf(caret.getWord().getModel()) == 0);
        }
        /**
         * For a List, a new ListItem is inserted after this one; for a DescriptionList, the list
         * adds a new item after it. The caret goes to the new item's first word. Any other parent
         * gives null.
         */
        private Caret createNewItem() {
            ListItem thisItem = (ListItem)getModel().getContentParent();
            ICompoundContentElement parent = thisItem.getContentParent();
            if (parent instanceof org.jallerex.richDoc.model.List) {
                ListItem newItem = ListItem.createNewItem();
                org.jallerex.richDoc.model.List list = (org.jallerex.richDoc.model.List)parent;
                list.addChild(list.indexOf(thisItem) + 1, newItem);
                return new Caret((WordView)context.getRichView().locateView(newItem.findFirstWord()), 0);
            }
            else if (parent instanceof DescriptionList) {
                DescriptionList list = (DescriptionList)parent;
                int index = list.indexOf(thisItem) + 1;
                list.addNewItem(index);
                return findFirstWord(context.getRichView().locateView(list.getChild(index))).firstCaret();
            }
            return null;
        }
        /**
         * Inserts a Break model before the word that breakWord returns and puts the caret at that
         * word's start. No undo group is opened here.
         */
        private Selection lineBreak() {
            WordBase word = caret.breakWord();
            Paragraph paraModel = getModel();
            int index = paraModel.indexOf(word);
            paraModel.addChild(index, new Break());
            WordView wordView = (WordView)context.getRichView().locateView(word);
            return new Selection(new Caret(wordView, 0));
        }
        /**
         * Moves to the line above or below. The target is the WordView on that line that is
         * horizontally nearest to the caret, with distance 0 when it overlaps the caret's x
         * position. Beyond the first or last line, the parent handles the stroke.
         */
        private Selection lineUpDown(int direction) {
            Rectangle cursorPosition = caret.getWord().getCaretBounds(context, caret);
            Rectangle relativePosition = relativize(cursorPosition);
            double minDist = 1e9;
            if (children.size() == 0)
                return ParagraphView.super.processKeyStroke(caret, stroke, context);
            int lastLineIndex = children.get(children.size() - 1).getLineIndex();
            int lineIndex;
            // A caret word that is not a direct child is nested inside another element, so moving
            // down enters the first line and moving up enters the last line.
            if (children.contains(caret.getWord()))
                lineIndex = caret.getWord().getLineIndex() + direction;
            else
                lineIndex = direction == 1 ? 0 : lastLineIndex;
            // Line -1 or a line past the last one lies outside this paragraph.
            if (lineIndex == -1 || lineIndex > lastLineIndex)
                return getParent().processKeyStroke(caret, stroke, context);
            WordView found = null;
            // Only WordViews on the target line are candidates, and the first one at the smallest
            // distance wins.
            for (IViewElement e: children) {
                IInlineViewElement element = (IInlineViewElement)e;
                if (element instanceof WordView && element.getLineIndex() == lineIndex) {
                    Rectangle childBounds = ViewElement.getBounds(element);
                    double dist;
                    if (childBounds.getRight() < relativePosition.getLeft())
                        dist = relativePosition.getLeft() - childBounds.getRight();
                    else if (relativePosition.getLeft() < childBounds.getLeft())
                        dist = childBounds.getLeft() - relativePosition.getLeft();
                    else
                        dist = 0;
                    if (dist < minDist) {
                        minDist = dist;
                        found = (WordView)element;
                    }
                }
            }
            if (found == null)
                return null;
            Caret caret;
            // Looks for a caret at the old caret's position within the found word, and falls back
            // to the word's last caret.
            CaretResult caretRes = found.findCaret(relativePosition.getTopLeft(), context, Double.MAX_VALUE);
            if (caretRes != null)
                caret = caretRes.getCaret();
            else
                caret = found.lastCaret();
            // A word whose children cannot be edited is entered at its first or last word,
            // depending on the direction of the move.
            if (!caret.getWord().getModel().areChildrenEditable()) {
                WordViewBase word = direction == 1 ? findFirstWord(caret.getWord()) : findLastWord(caret.getWord());
                if (word == null)
                    return null;
                return new Selection(direction == 1 ? word.firstCaret() : word.lastCaret());
            }
            return new Selection(caret);
        }
        /**
         * Steps back to the nearest preceding child that can hold the caret, passing to the parent
         * at the first child. If the caret's word and every child passed are editable words
         * directly in this paragraph, the stroke is sent again to the new word. The end of one
         * word and the start of the next would otherwise count as two caret stops.
         */
        private Selection charLeft() {
            int index = children.indexOf(containingImmediateChild(caret.getWord()));
            // skip starts true only when the caret word belongs directly to this paragraph.
            boolean skip = caret.getWord().getParent() == ParagraphView.this;
            IInlineViewElement element;
            do {
                if (index == 0)
                    return getParent().processKeyStroke(caret, stroke, context);
                element = children.get(--index);
                // Any non-word or nested child stepped over turns skip off for the rest of the
                // move.
                skip &= WordBase.isEditableWord(element.getModel()) && element.getParent() == ParagraphView.this;
            }
            while (!element.getModel().canContainCaret());
            Selection newSelection = new Selection(element.lastCaret());
            // The repeated stroke moves the caret one more character inside the new word.
            if (skip)
                newSelection = newSelection.getCaret().getWord().processKeyStroke(newSelection.getCaret(), stroke, context);
            return newSelection;
        }
        /**
         * Mirror of charLeft: it steps forward to the next child that can hold the caret, and may
         * repeat the stroke in that word.
         */
        private Selection charRight() {
            int index = children.indexOf(containingImmediateChild(caret.getWord()));
            boolean skip = caret.getWord().getParent() == ParagraphView.this;
            IInlineViewElement element;
            do {
                if (index == children.size() - 1)
                    return getParent().processKeyStroke(caret, stroke, context);
                element = children.get(++index);
                skip &= WordBase.isEditableWord(element.getModel()) && caret.getWord().getParent() == ParagraphView.this;
            }
            while (!element.getModel().canContainCaret());
            Selection newSelection = new Selection(element.firstCaret());
            if (skip)
                newSelection = newSelection.getCaret().getWord().processKeyStroke(newSelection.getCaret(), stroke, context);
            return newSelection;
        }
    }
    @Override public IInlineViewElement getChild(int index) {
        return altChildren != null ? altChildren.get(index) : super.getChild(index);
    }
    /**
     * While a fine layout is active, additions go to altChildren; either way dirty is set so auto
     * text is rebuilt.
     */
    @Override public void addChild(IInlineViewElement element) {
        if (altChildren != null)
            altChildren.add(element);
        else
            super.addChild(element);
        dirty = true;
    }
    @Override public void addChild(int index, IInlineViewElement element) {
        if (altChildren != null)
            altChildren.add(index, element);
        else
            super.addChild(index, element);
        dirty = true;
    }
    /**
     * Removal goes to the superclass list and marks auto text for regeneration.
     */
    @Override public IInlineViewElement removeChild(int index) {
        dirty = true; return super.removeChild(index);
    }
    @Override public String toString() {
        return "Paragraph View: " + getModel().getText();
    }
    private boolean isWrappable(IMeasureContext context) {
        return getStyleValue("textWrap", context, true);
    }
    /**
     * Returns the widest run of elements that cannot be broken, plus margins. When wrapping is on,
     * a breakable element resets the run. When wrapping is off, the run is the whole paragraph.
     * Example: "ab"(20) space "cdef"(40) gives 40 plus margins when wrapping and 20 + space width
     * + 40 plus margins when not.
     */
    @Override public double maxWidth(IMeasureContext context) {
        double maxWidth = 0;
        double buffer = 0;
        boolean wrappable = isWrappable(context);
        for (IViewElement e: children) {
            IInlineViewElement element = (IInlineViewElement)e;
            // Breakable elements themselves add nothing to a run when wrapping.
            if (element.getModel().isBreakable() && wrappable)
                buffer = 0;
            else
                buffer += element.maxWidth(context);
            maxWidth = Math.max(maxWidth, buffer);
        }
        return maxWidth + getMarginInsets(context).getWidth();
    }
    @Override public boolean hasToolbar() {
        return true;
    }
    /**
     * The toolbar controller reuses the first existing toolbar passed in.
     */
    @Override public JToolBar[] getToolbars(ActionContext context, JToolBar[] oldToolbars) {
        return new JToolBar[]{new ParagraphToolbarController(context, oldToolbars[0], getModel()).getToolbar()};
    }
    @Override public JComponent[] getContextMenu(final ActionContext context, MouseEvent event) {
        final ArrayList<JComponent> menu = new ArrayList<>();
        new MyLocalizable(context.getRichView().getLocale()) {
            public void locAction() {
                menu.add(new JSeparator());
                menu.add(new MenuTitle(
                    s("paragraphX", new Object[]{StringUtils.shorten(getModel().getText(), 30)}),
                    getModel().getIcon()
                ));
                menu.add(new JMenuItem(new AbstractAction(s("deleteThisParagraph")) {
                    @Override public void actionPerformed(ActionEvent e) {
                        ICompoundViewElement parent = getParent();
                        // Before the paragraph is removed, the caret target is chosen: the first
                        // word of the next sibling, or failing that the end of the previous
                        // sibling's last word.
                        int index = parent.indexOf(ParagraphView.this);
                        WordViewBase caretWord = null;
                        int caretPos = 0;
                        if (index < parent.getChildCount() - 1)
                            caretWord = findFirstWord(parent.getChild(index + 1));
                        else if (index > 0) {
                            caretWord = findLastWord(parent.getChild(index - 1));
                            if (caretWord != null)
                                caretPos = caretWord.getText().length();
                        }
                        getModel().getContentParent().removeChild(getModel());
                        if (caretWord != null)
                            context.getRichView().setCaret(new Caret(caretWord, caretPos));
                    }
                }));
                // The check item toggles the tag between "pre" and "p", which switches
                // preformatted layout.
                JCheckBoxMenuItem itemPreformated = new JCheckBoxMenuItem(new AbstractAction(s("isPreformated")) {
                    @Override public void actionPerformed(ActionEvent e) {
                        if (getModel().getTagName().equals("pre"))
                            getModel().setTagName("p");
                        else
                            getModel().setTagName("pre");
                    }
                });
                itemPreformated.setSelected(getModel().getTagName().equals("pre"));
                menu.add(itemPreformated);
            }
        }.locAction();
        return menu.toArray(new JComponent[menu.size()]);
    }
    /**
     * The line count is the last child's line index plus one, or 0 for an empty paragraph.
     */
    public int getLineCount() {
        return getChildCount() != 0 ? getChild(getChildCount() - 1).getLineIndex() + 1 : 0;
    }
    public Selection updateWordBoundary(Caret caret) {
        return updateWordBoundary(new Selection(caret));
    }
    /**
     * Normalises word boundaries after an edit. A mixed-content caret word is split into tokens,
     * and the caret word keeps the token that contains the caret. Otherwise the caret word, and
     * the anchor word when different, merge with joinable neighbours. Empty words first take a
     * neighbour's style.
     */
    public Selection updateWordBoundary(Selection selection) {
        WordBase caretWord = selection.getCaret().getWord().getWord();
        WordBase anchorWord = null;
        if (selection.getAnchor() != null)
            anchorWord = selection.getAnchor().getWord().getWord();
        // When the anchor shares the caret's word, that word is handled only once.
        if (anchorWord == caretWord)
            anchorWord = null;
        Paragraph para = getModel();
        fixEmptyWordStyleParent(caretWord, para);
        if (anchorWord != null)
            fixEmptyWordStyleParent(anchorWord, para);
        // Example: tokens of lengths 3 and 4 with the caret at 5. The first token becomes a new
        // word before the caret word and the caret drops to 2. The second token stays in the caret
        // word with the caret at 2.
        if (caretWord.isMixedContent()) {
            int index = para.indexOf(caretWord);
            int caretPosition = selection.getCaret().getPosition();
            String[] tokens = StringUtils.tokenize(caretWord.getText());
            boolean beforeCaret = true;
            for (int i = 0; i < tokens.length; i++) {
                // A caret exactly at a token boundary stays in the earlier token.
                if (beforeCaret && caretPosition <= tokens[i].length()) {
                    caretWord.setText(tokens[i]);
                    selection = new Selection(new Caret(selection.getCaret().getWord(), caretPosition), selection.getAnchor());
                    index++;
                    beforeCaret = false;
                }
                else {
                    // Tokens before the caret token go before the caret word. Later tokens follow
                    // it, and insertion continues at the index that addChild returns.
                    WordBase thisWord = new Word(caretWord.getStyleParent(), tokens[i]);
                    index = para.addChild(index,  thisWord);
                    thisWord.spellCheck();
                    if (beforeCaret)
                        caretPosition -= tokens[i].length();
                }
            }
        }
        else {
            // Joining is tried for the caret word and then for the anchor word, with each call
            // receiving the selection already adjusted.
            selection = maybeJoinWords(selection, para, caretWord);
            if (anchorWord != null)
                selection = maybeJoinWords(selection, para, anchorWord);
        }
        return selection;
    }
    /**
     * Merges the word with a joinable previous word view and then a joinable next word view,
     * provided they share its style parent. When the previous word merges in, caret and anchor
     * offsets in the word shift by its length. Example: "foo" + "bar" with the caret at 1 in "bar"
     * gives "foobar" with the caret at 4.
     */
    private Selection maybeJoinWords(Selection selection, Paragraph para, WordBase word) {
        int thisIndex = para.indexOf(word);
        if (thisIndex == -1)
            return selection;
        int prevIndex = thisIndex - 1;
        int nextIndex = thisIndex + 1;
        if (prevIndex >= 0 && getChild(prevIndex) instanceof WordView) {
            Word prevWord = (Word)getChild(prevIndex).getModel();
            Word thisWord = (Word)getChild(prevIndex + 1).getModel();
            // Joining needs the same style parent object as well as isJoinableWith, so differently
            // styled neighbours stay separate.
            if (prevWord.isJoinableWith(thisWord) && prevWord.getStyleParent() == thisWord.getStyleParent()) {
                int prevLength = prevWord.getText().length();
                thisWord.setText(prevWord.getText() + thisWord.getText());
                if (selection.getCaret().getWord().getModel() == thisWord)
                    selection = new Selection(new Caret(selection.getCaret().getWord(), selection.getCaret().getPosition() + prevLength), selection.getAnchor());
                // An anchor inside the removed previous word keeps its offset but is moved onto
                // the caret's word view.
                if (selection.getAnchor() != null && selection.getAnchor().getWord().getModel() == thisWord)
                    selection = new Selection(selection.getCaret(), new Caret(selection.getAnchor().getWord(), selection.getAnchor().getPosition() + prevLength));
                else if (selection.getAnchor() != null && selection.getAnchor().getWord().getModel() == prevWord)
                    selection = new Selection(selection.getCaret(), new Caret(selection.getCaret().getWord(), selection.getAnchor().getPosition()));
                para.removeChild(prevIndex);
                nextIndex--;
            }
        }
        // After a merge with the previous word, nextIndex has been decremented, so the word still
        // sits at nextIndex - 1.
        if (nextIndex < children.size() && getChild(nextIndex) instanceof WordView) {
            Word thisWord = (Word)getChild(nextIndex - 1).getModel();
            Word nextWord = (Word)getChild(nextIndex).getModel();
            if (thisWord.isJoinableWith(nextWord) && thisWord.getStyleParent() == nextWord.getStyleParent()) {
                if (selection.getAnchor() != null && selection.getAnchor().getWord().getModel() == nextWord)
                    selection = new Selection(selection.getCaret(), new Caret(selection.getCaret().getWord(), selection.getAnchor().getPosition() + thisWord.getText().length()));
                thisWord.setText(thisWord.getText() + nextWord.getText());
                para.removeChild(nextIndex);
            }
        }
        return selection;
    }
    /**
     * An empty word takes the style parent of the previous caret-capable Word, or else of the next
     * one, so typing into it continues the neighbouring style.
     */
    private void fixEmptyWordStyleParent(WordBase word, Paragraph para) {
        if (word.getText().length() == 0) {
            int index = para.indexOf(word);
            if (index > 0 && para.getChild(index - 1) instanceof Word && para.getChild(index - 1).canContainCaret())
                word.setStyleParent(para.getChild(index - 1).getStyleParent(), true);
            else if (index >= 0 && index < para.getChildCount() - 1 && para.getChild(index + 1) instanceof Word && para.getChild(index + 1).canContainCaret())
                word.setStyleParent(para.getChild(index + 1).getStyleParent(), true);
        }
    }
    /**
     * Computed on the first call only; the context of later calls is not consulted.
     */
    @Override public boolean isPrintable(IMeasureContext context) {
        if (printable == null)
            printable = super.isPrintable(context);
        return printable;
    }
    /**
     * A title is an element with the "title" tag whose parent is a SectionView.
     */
    public static boolean isTitle(IViewElement element) {
        return "title".equals(element.getModel().getTagName()) && element.getParent() != null && element.getParent() instanceof SectionView;
    }
}
