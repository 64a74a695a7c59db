/*
 * Base for view elements that own an ordered list of child views, and for drawing, hit testing,
 * caret search and deletion across them. Coordinates passed to children are relative to this
 * element's top-left corner, so each level subtracts its own offset before recursing. Keyboard
 * navigation between children goes through an inner controller; when no neighbouring child can
 * take the caret, it falls back to the inherited handling. Style lookups are memoized per name and
 * must be cleared through invalidateStyleCache, which also recurses into every child.
 */
package org.jallerex.richDoc.view;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.jallerex.richDoc.control.AbstractKeyboardController;
import org.jallerex.richDoc.control.KeyStroke;
import org.jallerex.richDoc.control.KeyStrokeType;
import org.jallerex.richDoc.model.ContentElement;
import org.jallerex.richDoc.model.ICompoundContentElement;
import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.model.IStyleElement;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.utils.algorithms.ArgConditional;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Rectangle;

public abstract class CompoundViewElement<C extends IViewElement>
    extends ViewElement
    implements ICompoundViewElement<C>
{
    /**
     * Kept in display order; the index of a child here matches the order used for drawing, hit
     * testing and neighbour navigation.
     */
    protected ArrayList<C> children = new ArrayList<C>();

    public CompoundViewElement(IContentElement contentElement, ICompoundViewElement parent, IStyles styles)
    {
        super(contentElement, parent, styles);
    }

    public ICompoundContentElement getModel()
    {
        return (ICompoundContentElement)super.getModel();
    }

    public List<C> getChildren()
    {
        return children;
    }

    public Iterator<C> iterator()
    {
        return children.iterator();
    }

    public void draw(Point location, DrawContext context)
    {
        // A null result from prepareDraw means nothing is drawn, and the children are skipped as
        // well.
        Rectangle bounds = prepareDraw(location, context, true);

        if (bounds == null)
            return;

        for (IViewElement element : children)
        {
            // Children receive this element's top-left corner as their origin, so their own
            // positions stay relative to this element.
            element.draw(bounds.getTopLeft(), context);
        }
    }

    public void addChild(int index, C element)
    {
        children.add(index, element);
        // The child's parent link is set here so that upward walks such as
        // containingImmediateChild and isAncestorOf can reach this element.
        element.setParent(this);
    }

    public void addChild(C element)
    {
        addChild(children.size(), element);
    }

    public int indexOf(C element)
    {
        return children.indexOf(element);
    }

    public int getChildCount()
    {
        return children.size();
    }

    public C getChild(int index)
    {
        return children.get(index);
    }

    public C removeChild(int index)
    {
        // Returns the removed element.
        return children.remove(index);
    }

    public void removeChildren(ArgConditional<C> remove)
    {
        // Uses the iterator's own remove so that elements can be dropped while the list is being
        // walked.
        for (Iterator<C> it = getChildren().iterator(); it.hasNext(); )
        {
            C e = it.next();
            if (remove.evaluate(e))
                it.remove();
        }
    }

    public <X extends C>void removeChildren(final Class<X> clazz)
    {
        removeChildren(new ArgConditional<C>() {
            public boolean evaluate(C arg) {
                return clazz.isInstance(arg);
            }
        });
    }

    public void invalidateLayout()
    {
        super.invalidateLayout();

        for (IViewElement element : children)
            element.invalidateLayout();
    }

    protected IViewElement containingImmediateChild(IViewElement child)
    {
        // Walks up from the given element until it meets one of our direct children. For example,
        // a caret word inside a paragraph that is our child returns that paragraph. It returns
        // null when the element lies outside this subtree.
        for(; child != null; child = child.getParent())
        {
            if (children != null && children.contains(child))
                return child;
        }

        return null;
    }

    /**
     * Looks for child (direct or indirect) which is immediate child of
     * given <b>view</b>.
     * @param view the view
     * @param child the child from which we start looking for view
     * @return immediate child of view or null (if it is not found)
     */
    public static IViewElement containingImmediateChild(ICompoundViewElement view, IViewElement child)
    {
        for(; child != null; child = child.getParent())
        {
            if (view.getChildren().contains(child))
                return child;
        }

        return null;
    }

    public CaretResult findCaret(Point location, IMeasureContext context)
    {
        // Hidden elements and elements without bounds never offer a caret position.
        if (isHidden(context))
            return null;

        Rectangle bounds = getBounds();

        if (bounds == null)
            return null;

        double distance = bounds.getDistance(location);

        // Points more than 50 units away from the bounds are rejected without visiting any child.
        if (distance > 50)
            return null;

        // The set orders the candidates by CaretResult's own ordering, and the first one is
        // returned. Candidates that compare as equal are kept only once.
        TreeSet<CaretResult> results = new TreeSet<CaretResult>();

        // The point is moved into this element's local coordinates before the children see it.
        location = location.minus(bounds.getTopLeft());

        for (IViewElement element : children)
        {
             CaretResult result = element.findCaret(location, context);

             if (result != null)
                 results.add(result);
        }

        if (results.isEmpty())
            return null;

        return results.first();
    }

    public IViewElement findElementAtLocation(Point location, IMeasureContext context)
    {
        // The hit test uses the draw bounds, but the translation below uses the layout bounds'
        // top-left corner, which matches the origin that children are drawn at.
        Rectangle drawBounds = getDrawBounds(context);

        //we have at least one point inside our borders
        if (drawBounds != null && drawBounds.contains(location))
        {
            Rectangle bounds = getBounds();

            location = location.minus(bounds.getTopLeft());

            //lets look for something more specific among our children
            for (IViewElement element : children)
            {
                // Children are tried in list order, and the first one that reports a hit wins.
                IViewElement view = element.findElementAtLocation(location, context);

                if (view != null)
                    return view;
            }

            //we are direct holder of point
            return this;
        }
        else
            return null; //not among our children
    }

    public double maxWidth(IMeasureContext context)
    {
        double width = 0;

        for (IViewElement element : children)
        {
            // The widest child is taken and the left and right margins are added. For example,
            // children of 100 and 150 with margins of 10 and 5 give 165.
            width = Math.max(width, element.maxWidth(context));
        }

        return width + getMarginLeft(context) + getMarginRight(context);
    }

    public Selection processKeyStroke(Caret caret, KeyStroke stroke, ActionContext context)
    {
        // The controller returns null for strokes it does not handle or cannot resolve among the
        // children, and the inherited handling then takes over.
        Selection newSelection = new KeyboardController(caret, stroke, context).process();
        return newSelection != null ? newSelection : super.processKeyStroke(caret, stroke, context);
    }

    protected boolean maybeRemoveSelectedObject(KeyStroke stroke, ActionContext context)
    {
        // This applies only to a forward delete while this whole element is the selected object.
        // The model element is removed, and the view's selected elements are then reset with an
        // empty argument list.
        if ((stroke.getType() == KeyStrokeType.DELETE_AFTER) && context.getRichView().isSelectedElement(this))
        {
            ContentElement.remove(getModel());
            context.getRichView().setSelectedElements();
            return true;
        }
        else
            return false;
    }

    private class KeyboardController extends AbstractKeyboardController
    {
        public KeyboardController(Caret caret, KeyStroke stroke, ActionContext context)
        {
            super(caret, stroke, context);
        }

        public Selection process()
        {
            // Only horizontal character and word moves and vertical line moves are handled here.
            // Every other stroke type yields null.
            switch (stroke.getType())
            {
                case CHAR_RIGHT:
                    return charRight();

                case CHAR_LEFT:
                    return charLeft();

                case WORD_RIGHT:
                    return wordRight();

                case WORD_LEFT:
                    return wordLeft();

                case LINE_UP:
                    return lineUpDown(-1);

                case LINE_DOWN:
                    return lineUpDown(1);

                default:
                    return null;
            }
        }

        private Selection lineUpDown(int direction)
        {
            IViewElement child = containingImmediateChild(caret.getWord());

            int index;
            
            // If the caret is not inside any child, LINE_DOWN starts at the first child and
            // LINE_UP at the last child.
            if (child == null)
            //caret is outside of children, we go to first or last child object
                index = (direction == 1) ? 0 : children.size() - 1;
            else
                index = children.indexOf(child) + direction;

            // An index that runs past either end of the children passes the stroke to the
            // inherited handling. This includes an empty child list, where up gives -1 and down
            // gives 0, which equals the size.
            if (index == -1 || index == children.size())
                return CompoundViewElement.super.processKeyStroke(caret, stroke, context);
            else
                return children.get(index).processKeyStroke(caret, stroke, context);
        }

        private Selection wordLeft()
        {
            IViewElement child = containingImmediateChild(caret.getWord());
            // If the caret is outside the children, indexOf returns -1, the index starts at -2,
            // the loop does not run and the inherited handling is used.
            int index = children.indexOf(child) - 1;
            WordViewBase word = null;

            // A child that holds no word, such as a drawing, is passed over.
            while (word == null && index >= 0)
                word = findLastWord(children.get(index--));

            if (word == null)
                return CompoundViewElement.super.processKeyStroke(caret, stroke, context);

            return new Selection(word.lastCaret());
        }

        private Selection wordRight()
        {
            IViewElement child = containingImmediateChild(caret.getWord());
            // If the caret is outside the children, indexOf returns -1 and the search starts at
            // the first child.
            int index = children.indexOf(child) + 1;
            WordViewBase word = null;

            // Children that contain no word are skipped until one yields a first word.
            while (word == null && index < children.size())
                word = findFirstWord(children.get(index++));

            if (word == null)
                return CompoundViewElement.super.processKeyStroke(caret, stroke, context);

            return new Selection(word.firstCaret());
        }

        private Selection charLeft()
        {
            IViewElement child = containingImmediateChild(caret.getWord());
            int index = children.indexOf(child) - 1;
            WordViewBase word = null;

            while (word == null && index >= 0)
                word = findLastWord(children.get(index--));

            if (word == null)
                return CompoundViewElement.super.processKeyStroke(caret, stroke, context);

            // The caret lands after the last character of the nearest preceding word.
            return new Selection(word.lastCaret());
        }

        private Selection charRight()
        {
            IViewElement child = containingImmediateChild(caret.getWord());
            int index = children.indexOf(child) + 1;
            WordViewBase word = null;

            while (word == null && index < children.size())
                word = findFirstWord(children.get(index++));

            if (word == null)
                return CompoundViewElement.super.processKeyStroke(caret, stroke, context);

            // The caret lands before the first character of the nearest following word.
            return new Selection(new Caret(word, 0));
        }
    }

    public void deleteSelection(Caret caret,
                                Caret anchor,
                                IMeasureContext context)
    {
        // Only elements that the current selection touches take part in the deletion.
        if (getSelectionMode() == SelectionMode.EMPTY)
        //we are not part of deletion selection
            return;

        super.deleteSelection(caret, anchor, context);

        IViewElement start = null, end = null;
        IContentElement removeStart = null, removeEnd = null;

        // A copy is iterated because the child deletions below can change the live children list.
        ArrayList<IViewElement> copy = new ArrayList<IViewElement>(children);

        for (IViewElement element : copy)
        {
            // Each child is sorted by how the selection covers it. The child holding the selection
            // start and the child holding its end are remembered. A child that holds both ends
            // deletes inside itself. Fully covered children mark a contiguous model range from the
            // first to the last.
            if (element.getSelectionMode() == SelectionMode.STARTS)
                start = element;
            else
            if (element.getSelectionMode() == SelectionMode.ENDS)
                end = element;
            else
            if (element.getSelectionMode() == SelectionMode.CONTAINS)
            //element contains both start and end, delete selection within this object
                element.deleteSelection(caret, anchor, context);
            else
            if (element.getSelectionMode() == SelectionMode.FULL)
            {
                if (removeStart == null)
                    removeStart = element.getModel();

                removeEnd = element.getModel();
            }
        }

        int startIndex = -1;

        if (end != null)
        {
            // The end child is trimmed before the start child, and both are trimmed before the
            // covered range is removed.
            end.deleteSelection(caret, anchor, context);
        }

        if (start != null)
            start.deleteSelection(caret, anchor, context);

        if (removeStart != null)
        {
            startIndex = getModel().indexOf(removeStart);
            // The end index is exclusive, so adding 1 includes removeEnd. For example, with
            // children A (STARTS), B and C (FULL) and D (ENDS), B through C are removed, and A and
            // D are joined below.
            getModel().removeChildren(startIndex, getModel().indexOf(removeEnd) + 1);
        }

        if (start != null && end != null)
            //join last and first
            start.getModel().join(end.getModel());

        if (startIndex != -1)
        {
            // A non-null caret model means the content and view have drifted apart at the removal
            // point. The caret it yields is placed in this view, and its word's selection is
            // cleared.
            CaretModel caretModel = getModel().updateConsistency(startIndex);

            if (caretModel != null)
            //content and view model is desynchronized, synchronize it with caret model
            {
                Caret newCaret = caretModel.getCaret(this);
                newCaret.getWord().setSelectionMode(null, null, SelectionMode.EMPTY);
            }
        }
    }

    public WordViewBase findLastWord()
    {
        return findLastWord(this);
    }

    /**
     * Holds the view created for each style model under this element. Every entry's style parent
     * is itself resolved through this same cache.
     */
    private Hashtable<IStyleElement, IViewStyleElement> styleElementCache
        = new Hashtable<IStyleElement, IViewStyleElement>();

    public IViewStyleElement getViewStyleElement(IStyleElement model, IStyles styles)
        throws Exception
    {
        // Resolution stops at this element's own model, which is its own style view.
        if (model == getModel())
            return this;

        IViewStyleElement view = styleElementCache.get(model);

        if (view == null)
        {
            // The style parent's view is resolved first, recursively, so a whole chain of missing
            // views is built from the top down.
            view = model.createView(getViewStyleElement(model.getStyleParent(), styles), styles);
            styleElementCache.put(model, view);
        }
        else
        if (view.getStyleParent().getModel() != view.getModel().getStyleParent())
        //style parent of this view no longer points to corresponding style view of corresponding style model
            view.setStyleParent(getViewStyleElement(view.getModel().getStyleParent(), styles));

        return view;
    }

    /**
     * These three caches memoize the inherited style answers per style name. They stay valid only
     * until invalidateStyleCache is called.
     */
    private HashMap<String, Object> styleValuesCache = new HashMap<String, Object>();
    private HashMap<String, Boolean> inheritableStylesCache = new HashMap<String, Boolean>();
    private HashMap<String, Boolean> hasStyleValueCache = new HashMap<String, Boolean>();

    public void invalidateStyleCache(IStyles styles)
    {
        super.invalidateStyleCache(styles);

        styleValuesCache.clear();
        inheritableStylesCache.clear();
        hasStyleValueCache.clear();

        for (IViewElement element : children)
            element.invalidateStyleCache(styles);
    }

    @Override
    public Object getStyleValue(String name, IMeasureContext context)
    {
        // containsKey is checked rather than testing for null, so a null style value is cached too
        // and is not recomputed each time.
        if (!styleValuesCache.containsKey(name))
        {
            Object value = super.getStyleValue(name, context);
            styleValuesCache.put(name, value);

            return value;
        }

        return styleValuesCache.get(name);
    }

    @Override
    public boolean isStyleInheritable(String name)
    {
        if (!inheritableStylesCache.containsKey(name))
        {
            boolean value = super.isStyleInheritable(name);
            inheritableStylesCache.put(name, value);

            return value;
        }

        return inheritableStylesCache.get(name);
    }

    @Override
    public boolean hasStyleValue(String name)
    {
        if (!hasStyleValueCache.containsKey(name))
        {
            boolean value = super.hasStyleValue(name);
            hasStyleValueCache.put(name, value);

            return value;
        }

        return hasStyleValueCache.get(name);
    }

    public boolean canSpanPages(IMeasureContext context)
    {
        return true;
    }

    public boolean isAncestorOf(IViewElement child)
    {
        return isAncestorOf(this, child);
    }

    public static boolean isAncestorOf(ICompoundViewElement ancestor, IViewElement child)
    {
        // The walk starts at the parent, so an element never counts as its own ancestor. It ends
        // with false at the root.
        ICompoundViewElement parent = child.getParent();

        if (parent == null)
            return false;

        if (parent == ancestor)
            return true;

        return isAncestorOf(ancestor, parent);
    }

    @Override
    public void drawParts(Point point,
                          Set<IViewElement> leaves,
                          CoordinateTransformer translator,
                          DrawContext context){}

    protected boolean shouldDrawParts(IMeasureContext context)
    {
        // Parts are drawn only if this element and every ancestor up to the root allow spanning
        // pages.
        for (ICompoundViewElement<?> e = this; e != null; e = e.getParent())
            if(!e.canSpanPages(context))
                return false;
        return true;
    }

    public <C extends IViewElement>C[] getAllChildrenOfType(Class<C> clazz)
    {
        ArrayList<Object> list = new ArrayList<Object>();
        collectAllChildren(this, list, clazz);
        // The array is created reflectively so that its runtime component type is the requested
        // class.
        return list.toArray((C[])Array.newInstance(clazz, list.size()));
    }

    private static <C extends IViewElement>void collectAllChildren(IViewElement element,
                                                                   ArrayList<Object> list,
                                                                   Class<C> clazz)
    {
        // The walk is depth-first in child order, and it tests the starting element itself.
        // Calling it on an element that matches the class therefore includes that element in the
        // result.
        if (clazz.isInstance(element))
            list.add(element);

        if (element instanceof ICompoundViewElement)
        {
            ICompoundViewElement<IViewElement> cElement = (ICompoundViewElement<IViewElement>)element;

            for (IViewElement e : cElement)
                collectAllChildren(e, list, clazz);
        }
    }
}
