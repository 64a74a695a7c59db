/*
 * Computes and tracks the text selection of a RichView as selection modes set on its view tree.
 * From the view's anchor and caret it finds the deepest element that contains both words and
 * orders the two carets. It then marks the elements between them with STARTS, FULL, ENDS or
 * CONTAINS, or hands the work to the table when that element is a table. selectionRoot is shared
 * with the rest of the package: it is cleared when the selection is invalidated, and
 * deleteSelection needs it still set. Repaints cover the absolute bounds of the selection root
 * shifted by the view's user offset.
 */
package org.jallerex.richDoc;

import java.util.HashSet;
import java.util.Set;

import org.jallerex.richDoc.model.CompoundContentElement;
import org.jallerex.richDoc.model.ContentElement;
import org.jallerex.richDoc.model.Document;
import org.jallerex.richDoc.model.ICompoundContentElement;
import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.model.WordBase;
import org.jallerex.richDoc.view.Caret;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IMeasureContext;
import org.jallerex.richDoc.view.ITableView;
import org.jallerex.richDoc.view.IViewElement;
import org.jallerex.richDoc.view.SelectionMode;
import org.jallerex.richDoc.view.ViewElement;
import org.jallerex.richDoc.view.WordViewBase;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.lang.CollectionUtils;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.logging.LoggerUtils;
import org.jallerex.utils.metadata.Debug;

public class SelectionProcessor {

    private final RichView richView;

    /**
     * Deepest view element containing the whole selection, or null when nothing is selected;
     * package-visible so RichView can read and reset it.
     */
    IViewElement selectionRoot;

    SelectionProcessor(RichView view) {
        richView = view;
    }

    void reset() {
        selectionRoot = null;
    }

    /**
     * The repaint must come before selectionRoot is cleared, since redrawSelection takes its area
     * from the root's bounds.
     */
    void invalidateSelection() {
        if (selectionRoot == null) return;
        redrawSelection();
        invalidateSelection(selectionRoot);
        selectionRoot = null;
    }

    private void invalidateSelection(IViewElement view) {
        ViewElement.setSelectionMode(view, SelectionMode.EMPTY);
    }

    private void redrawSelection() {
        if (selectionRoot != null) {
            Rectangle bounds = ViewElement.getAbsoluteBounds(selectionRoot).move(new Point(richView.getUserOffset()));
            richView.repaintUserRect(bounds);
        }
    }

    /**
     * The old selection is cleared and repainted first, then the new root is marked FULL and its
     * area repainted.
     */
    void setSelectionRoot(IViewElement selectionRoot) {
        invalidateSelection();
        this.selectionRoot = selectionRoot;
        if (this.selectionRoot != null) {
            ViewElement.setSelectionMode(this.selectionRoot, SelectionMode.FULL);
            redrawSelection();
        }
    }

    /**
     * Adds e and each of its ancestors up to the tree root; the recursion depth equals the
     * element's depth.
     */
    private static void parents(Set<IViewElement> s, IViewElement e) {
        s.add(e);
        if (e.getParent() != null) parents(s, e.getParent());
    }

    private static Set<IViewElement> parents(IViewElement e) {
        Set<IViewElement> s = new HashSet<IViewElement>();
        parents(s, e);
        return s;
    }

    /**
     * The common ancestors are the intersection of both ancestor sets; removing every element that
     * is the parent of another common ancestor leaves the deepest one. Example: a and b both in
     * paragraph P inside section S give {a,P,S} and {b,P,S}, intersection {P,S}, parents {S},
     * result P. When a equals b the result is a itself; with no shared ancestor the result is
     * null.
     */
    static IViewElement commonParent(IViewElement a, IViewElement b) {
        Set<IViewElement> sa = parents(a);
        Set<IViewElement> sb = parents(b);
        Set<IViewElement> g = new HashSet<IViewElement>();
        Set<IViewElement> isect = CollectionUtils.intersect(sa, sb);
        for (IViewElement e : isect) {
            if (e.getParent() != null) g.add(e.getParent());
        }

        isect = CollectionUtils.substract(isect, g);
        return isect.isEmpty() ? null : isect.iterator().next();
    }

    /**
     * Within one word the positions are compared. Otherwise element must be compound: the children
     * lying on each word's ancestor path are found and their indices compared. Any other element
     * type throws UnsupportedOperationException.
     */
    static boolean before(Set bound1, Set bound2, Caret c1, Caret c2, IViewElement element) {
        if (c1.getWord() == c2.getWord()) {
            return c1.getPosition() < c2.getPosition();
        } else {
            IViewElement e1 = null;
            IViewElement e2 = null;

            if (element instanceof ICompoundViewElement) {
                ICompoundViewElement<IViewElement> compound = (ICompoundViewElement<IViewElement>) element;

                for (IViewElement child : compound) {
                    if (bound1.contains(child)) {
                        e1 = child;
                    } else if (bound2.contains(child)) {
                        e2 = child;
                    }
                }

                return compound.indexOf(e1) < compound.indexOf(e2);
            }

            throw new UnsupportedOperationException();
        }
    }

    /**
     * returns true if c1 lies before c2; false if either caret is null.
     */
    public static boolean before(Caret c1, Caret c2) {
        if (c1 == null || c2 == null) return false;
        WordViewBase a = c1.getWord();
        WordViewBase b = c2.getWord();
        IViewElement parent = commonParent(a, b);
        return before(parents(a), parents(b), c1, c2, parent);
    }

    /**
     * Marks element with mode, then walks its children. The child on the start path gets STARTS
     * and opens the range; following children get FULL until the child on the end path, which gets
     * ENDS and stops the walk. Children of a FULL or ENDS element start inside the range. Example:
     * words w1..w4 in one paragraph, selection from w2 to w4: w1 untouched, w2 STARTS, w3 FULL, w4
     * ENDS.
     */
    private void calculateSelection(Set leftBound, Set rightBound, IViewElement element, Caret cursor, Caret anchor, SelectionMode mode) {
        element.setSelectionMode(cursor, anchor, mode);

        boolean inside = mode == SelectionMode.FULL || mode == SelectionMode.ENDS;
        if (element instanceof ICompoundViewElement) {
            ICompoundViewElement<?> compound = (ICompoundViewElement<?>) element;
            for (IViewElement child : compound) {
                if (leftBound.contains(child)) {
                    inside = true;
                    calculateSelection(leftBound, rightBound, child, cursor, anchor, SelectionMode.STARTS);
                } else if (inside) {
                    if (rightBound.contains(child)) {
                        calculateSelection(leftBound, rightBound, child, cursor, anchor, SelectionMode.ENDS);
                        break;
                    } else {
                        calculateSelection(leftBound, rightBound, child, cursor, anchor, SelectionMode.FULL);
                    }
                }
            }

            // A STARTS element whose first and last children are both fully selected is promoted
            // to FULL; only these two children are checked.
            if (compound.getChildCount() > 0 && mode == SelectionMode.STARTS
                    && compound.getChild(0).getSelectionMode() == SelectionMode.FULL
                    && compound.getChild(compound.getChildCount() - 1).getSelectionMode() == SelectionMode.FULL) {
                element.setSelectionMode(null, null, SelectionMode.FULL);
            }

            // An ENDS element whose first child ended up EMPTY holds no selected content, so it is
            // demoted to EMPTY.
            if (compound.getChildCount() > 0 && mode == SelectionMode.ENDS
                    && compound.getChild(0).getSelectionMode() == SelectionMode.EMPTY) {
                element.setSelectionMode(null, null, SelectionMode.EMPTY);
            }
        }
    }

    /**
     * Does nothing without a caret or when the caret equals the anchor (a collapsed selection);
     * otherwise the anchor must be non-null.
     */
    void calculateSelection() {
        if (richView.caret == null || richView.caret.equals(richView.anchor)) return;
        WordViewBase start = richView.anchor.getWord();
        WordViewBase end = richView.caret.getWord();

        selectionRoot = commonParent(start, end);
        // When the caret lies before the anchor, as in a backward drag, start and end are swapped
        // so that start is always the earlier word.
        if (before(parents(end), parents(start), richView.caret, richView.anchor, selectionRoot)) {
            start = richView.caret.getWord();
            end = richView.anchor.getWord();
        }

        if (selectionRoot instanceof ITableView) {
            ((ITableView) selectionRoot).calculateTableSelection(start, end);
        } else {
            Set leftBound = parents(start);
            Set rightBound = parents(end);

            calculateSelection(leftBound, rightBound, selectionRoot, richView.caret, richView.anchor, SelectionMode.CONTAINS);
        }

        printSelection();

        redrawSelection();
    }

    @Debug
    private void printSelection() {
        if (selectionRoot != null) {
            LoggerUtils.fine(getClass(), "- Selection " + StringUtils.createString('-', 60));
            printSelection(selectionRoot, 0);
        } else {
            LoggerUtils.fine(getClass(), "- no selection - ");
        }
    }

    private void printSelection(IViewElement view, int level) {
        LoggerUtils.fine(getClass(), StringUtils.createString("  ", level) + view.getSelectionMode() + " " + view);
        if (view instanceof ICompoundViewElement) {
            for (IViewElement sub : (ICompoundViewElement<IViewElement>) view) {
                if (sub.getSelectionMode() != SelectionMode.EMPTY) {
                    printSelection(sub, level + 1);
                }
            }
        }
    }

    /**
     * Needs selectionRoot set. The front and back words, the word before the front and its length,
     * and a fallback word are captured first, because the deletion may remove them from the
     * document. All edits form one undo group, closed in finally even when deletion throws. When
     * front and back are the same word, the caret keeps the start position: deleting positions 2
     * to 4 of "hello" leaves the caret at 2. Otherwise the caret goes to position 0 of the
     * surviving back word.
     */
    public Caret deleteSelection(IMeasureContext context) {
        Caret[] sel = richView.getSelectionBoundary();
        WordBase front = sel[0].getWord().getWord();
        WordBase back = sel[1].getWord().getWord();
        IContentElement root = selectionRoot.getModel();
        WordViewBase caretWord = findCaretBeforeSelection(sel[0].getWord());
        IContentElement rootModel = selectionRoot.getModel();
        Document document = richView.getDocument();

        try {
            document.startUndoGroup("Delete selection");
            IContentElement beforeFront = front.getPreviousSibling();
            int beforeFrontLength = 0;
            if (beforeFront instanceof WordBase) {
                beforeFrontLength = ((WordBase) beforeFront).getText().length();
            }
            selectionRoot.deleteSelection(richView.caret, richView.anchor, context);
            int position = front == back ? sel[0].getPosition() : 0;

            // Caret and anchor are cleared and the selection modes reset; the caller places the
            // returned caret.
            richView.anchor = null;
            richView.caret = null;
            invalidateSelection();

            // Padding is only updated while the root model still belongs to a document.
            if (rootModel instanceof ICompoundContentElement && ContentElement.getDocument(rootModel) != null) {
                CompoundContentElement.updateVerticalPadding((ICompoundContentElement<?>) rootModel, true);
            }

            // The returned caret is the first that applies: null after a caret reset when the root
            // itself left the document, then the back word, the front word, the end of the
            // preceding word, the fallback word, and finally the first word of the root page.
            if (ContentElement.getDocument(root) == null) {
                richView.resetCaret();
                return null;
            } else if (back.getDocument() != null) {
                return new Caret((WordViewBase) richView.locateView(back), position);
            } else if (front.getDocument() != null) {
                return new Caret((WordViewBase) richView.locateView(front), sel[0].getPosition());
            } else if (beforeFront instanceof WordBase) {
                return new Caret((WordViewBase) richView.locateView(beforeFront), beforeFrontLength);
            } else if (caretWord.getModel().getDocument() != null) {
                return caretWord.lastCaret();
            } else {
                return richView.getRootPage().findFirstWord().firstCaret();
            }
        } finally {
            document.endUndoGroup();
        }
    }

    /**
     * Walks up from the front word. In a STARTS compound it takes the last word among the leading
     * unselected children, stopping at the first child that is selected. Reaching selectionRoot
     * yields the root's first word instead.
     */
    private WordViewBase findCaretBeforeSelection(IViewElement element) {
        if (element == selectionRoot) {
            return ViewElement.findFirstWord(selectionRoot);
        } else if (element.getSelectionMode() == SelectionMode.STARTS && element instanceof ICompoundViewElement) {
            WordViewBase word = null;
            ICompoundViewElement<?> comp = (ICompoundViewElement<?>) element;
            for (IViewElement child : comp) {
                if (child.getSelectionMode() != SelectionMode.EMPTY) break;
                WordViewBase w = ViewElement.findLastWord(child);
                if (w != null) {
                    word = w;
                }
            }
            if (word != null) {
                return word;
            }
        }

        return findCaretBeforeSelection(element.getParent());
    }

    /**
     * Marks view and every descendant FULL, passing null carets since no boundary falls inside.
     */
    public static void setFullSelection(IViewElement view) {
        view.setSelectionMode(null, null, SelectionMode.FULL);
        if (view instanceof ICompoundViewElement) {
            for (IViewElement v : (ICompoundViewElement<IViewElement>) view) {
                setFullSelection(v);
            }
        }
    }
}
