/*
 * Holds the state of one deep-clone pass: a map from each master to its clone, so that registered
 * elements are reused and shared references stay shared; the root set that bounds the pass; the
 * unique-id flag; and an optional caret selection that limits copying to a text range. Elements
 * clone their references through cloneObject, and register records a clone for later reuse.
 * cloneObject also switches an in-selection flag on at the start word and off at the end word.
 * setSelectionBoundary must therefore run before cloning, and the flag only means something if
 * elements are visited in document order.
 */
package org.jallerex.richDoc.model;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.jallerex.richDoc.drawing.model.Drawing;
import org.jallerex.richDoc.drawing.model.IDrawingElement;
import org.jallerex.richDoc.view.Caret;
import org.jallerex.utils.lang.IntRange;
import org.jallerex.utils.lang.StringUtils;

public class CloneContext {
    /** Map of all currently cloned objects */
    private HashMap<IStyleElement, IStyleElement> clonedObjects = new HashMap<>();
    /** True if every cloned element should get a new unique ID, false otherwise. */
    private boolean uniqueId;
    /** The roots of all elements to be cloned. */
    private Set<IStyleElement> roots = new HashSet<>();
    /** If set, the words in all fragments between the two will be copied, splitting where necessary. */
    private Caret[] carets;

    
    
    /**
     * Called with no arguments, as fromIterables does, this gives an empty root set, and
     * isInContext then accepts every element.
     */
    public CloneContext(IStyleElement... roots) {
        this.roots = new HashSet<>(Arrays.asList(roots));
    }

    public CloneContext(boolean uniqueId, IStyleElement... roots) {
        this.roots = new HashSet<>(Arrays.asList(roots));
        this.uniqueId = uniqueId;
    }

    /**
     * The roots field is already an empty set, so these constructors only add to it.
     */
    public CloneContext(IStyleElement root) {
        this.roots.add(root);
    }

    public CloneContext(IStyleElement root, boolean uniqueId) {
        this.roots.add(root);
        this.uniqueId = uniqueId;
    }

    public static CloneContext fromIterables(Iterable<? extends IStyleElement> roots) {
        CloneContext context = new CloneContext();
        for (IStyleElement e: roots) {
            context.roots.add(e);
        }
        return context;
    }

    public boolean isRoot(IStyleElement element) {
        return roots.contains(element);
    }

    /**
     * Sets whether cloned ids should be unique.
     * @param uniqueId
     */
    public void setUniqueId(boolean uniqueId) {
        this.uniqueId = uniqueId;
    }
    
    public boolean hasUniqueId() {
        return uniqueId;
    }
    
    /**
     * Returns the registered clone of the master object if present, otherwise clones it.
     * Returns null if the master is null.
     * @param master
     * @return
     */
    public <T extends IStyleElement> T cloneObject(T master) {
        if (master == null) {
            return null;
        }
        
        if (master == selStart) {
            inSelection = true;
        }
        if (master == selEnd) {
            inSelection = false;
        }
        
        IStyleElement clone;
        // A registered clone is reused. Otherwise the master clones itself with this context, and
        // that clone is reused later only if it gets registered.
        if (clonedObjects.containsKey(master)) {
            clone = clonedObjects.get(master);
        } else {
            clone = master.clone(this);
        }
        return (T)clone;
    }
    
    public CloneContext register(IStyleElement master, IStyleElement clone) {
        clonedObjects.put(master, clone);
        return this;
    }

    /**
     * Adds an element to the roots.
     * @param root
     */
    public void addRoot(IStyleElement root) {
        roots.add(root);
    }

    /**
     * For each content child, climbs its style parents to the one directly under element and adds
     * that one as a root. If the climb ends at a null style parent, null is added.
     */
    public void addStyleChildrenToRoot(ICompoundContentElement<?> element) {
        for (IContentElement c: element) {
            roots.add(getStyleChild(element, c));
        }
    }

    private IStyleElement getStyleChild(ICompoundContentElement<?> parent, IStyleElement child) {
        if (child.getStyleParent() == parent) {
            return child;
        }
        if (child.getStyleParent() == null) {
            return null;
        }
        return getStyleChild(parent, child.getStyleParent());
    }

    /**
     * Accepts everything when there are no roots. Otherwise it climbs style parents until it finds
     * a root (true) or runs out of parents (false).
     */
    public boolean isInContext(IStyleElement element) {
        if (roots.isEmpty()) {
            return true;
        }
        if (isRoot(element)) {
            return true;
        }
        IStyleElement parent = element.getStyleParent();
        if (parent == null) {
            return false;
        }
        return isInContext(parent);
    }

    private Set<IContentElement> selStartPath;
    private WordBase selStart, selEnd;
    private boolean inSelection;
    
    /**
     * Drawing elements take the answer of their enclosing Drawing. With no selection everything is
     * selected. Otherwise an element is selected while the flag is on or if it lies on the parent
     * path of the start word.
     */
    public boolean isInSelection(IContentElement element) {
        if (element instanceof IDrawingElement) {
            return isInSelection(ContentElement.getAncestorOfType(element, Drawing.class));
        } else {
            if (selStart == null) {
                return true;
            }
            return inSelection || selStartPath.contains(element);
        }
    }
    
    /**
     * carets[0] marks the start word and carets[1] the end word. A null array clears carets but
     * leaves any earlier start and end words in place.
     */
    public void setSelectionBoundary(Caret[] carets) {
        this.carets = carets;
        if(carets != null) {
            selStart = carets[0].getWord().getModel();
            selStartPath = ContentElement.getParents(selStart);
            selEnd = carets[1].getWord().getModel();
        }
    }
    
    /**
     * Returns the selected range of the given word if it is involved in copying.
     * @param word
     * @return
     */
    public IntRange getSelectionRange(WordBase word) {
        // Example: with the start word "hello" at position 2 and the end in another word, the
        // start word gives the range 2 to 5. An end caret at position 3 gives 0 to 3 for the end
        // word, and one word holding both carets at 2 and 4 gives 2 to 4.
        if (carets == null) {
            return null;
        }
        if (word == carets[0].getWord().getModel()) {
            if (word == carets[1].getWord().getModel()) {
                return new IntRange(carets[0].getPosition(), carets[1].getPosition());
            } else {
                return new IntRange(carets[0].getPosition(), word.getText().length());
            }
        } else if (word == carets[1].getWord().getModel()) {
            return new IntRange(0, carets[1].getPosition());
        } else {
            return null;
        }
    }
    
    /**
     * Uses a fresh context rooted at element, so no clones are shared with any other call.
     */
    public static <T extends IStyleElement> T clone(T element) {
        return new CloneContext(element).cloneObject(element);
    }

    public static <T extends IStyleElement> T[] clone(T[] elements) {
        // The array is copied first to keep its runtime element type. Each entry is then cloned in
        // its own context, so references shared between entries are not kept shared.
        T[] clone = elements.clone();
        for (int i = 0; i < clone.length; i++) {
            clone[i] = clone(elements[i]);
        }
        return clone;
    }

    /**
     * The argument is ignored; every call returns a new unique token.
     */
    public String createCloneID(String id) {
        return StringUtils.createUniqueToken();
    }

    public IndexEntry[] cloneIndexEntries(IndexEntry[] indexEntries) {
        // Returns the same array instance without copying it.
        return indexEntries;
    }
}
