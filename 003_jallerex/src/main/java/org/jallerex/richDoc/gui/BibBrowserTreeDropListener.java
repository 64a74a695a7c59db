/*
 * Moves bibliography entities by drag and drop inside the browser tree. processDrop both tests a
 * drop (drop false) and performs it (drop true), returning null to refuse. It maps the dragged
 * nodes to entities and classifies them as records, domains or mixed. From the drop point it finds
 * the target domain and position. It refuses drops inside a record, drops into a dragged domain's
 * own subtree, mixed selections dropped between rows, and positions on the wrong side of the
 * subdomains/items boundary. When dropping, it detaches the entities and re-adds them. A domain's
 * children are indexed as one list, with subdomains first and items after them.
 */
package org.jallerex.richDoc.gui;

import java.awt.Point;
import java.awt.dnd.DnDConstants;

import javax.swing.tree.TreePath;

import org.jallerex.richDoc.bibliography.BibDomain;
import org.jallerex.richDoc.bibliography.BibEntity;
import org.jallerex.richDoc.bibliography.BibRecord;
import org.jallerex.richDoc.gui.BibBrowserDialog.BibBrowserDomainNode;
import org.jallerex.richDoc.gui.BibBrowserDialog.BibBrowserNode;
import org.jallerex.utils.lang.CollectionUtils;
import org.jallerex.utils.swing.DragDropTree;
import org.jallerex.utils.swing.DropListener;
import org.jallerex.utils.swing.DropPosition;
import org.jallerex.utils.swing.DropPosition.Position;
import org.jallerex.utils.swing.ITreeDndEvent;

public class BibBrowserTreeDropListener extends DropListener {

    /**
     * combine folds the kinds of entity found so far, where null means that none has been seen
     * yet. For example, records combined with records stays records, records combined with domains
     * gives mixed, and once the result is mixed it stays mixed.
     */
    private enum TreeSelectionType {
        records{
            @Override
            protected TreeSelectionType combine(TreeSelectionType type) {
                return type == records || type == null ? records : mixed;
            }
        },
            domains{
                @Override
                protected TreeSelectionType combine(TreeSelectionType type) {
                    return type == domains || type == null ? domains : mixed;
                }
            },
            mixed{
                @Override
                protected TreeSelectionType combine(TreeSelectionType type) {
                    return mixed;
                }
            };

        protected abstract TreeSelectionType combine(TreeSelectionType type);
        /**
         * This overloads the enum's generated valueOf(String); an entity that is neither a domain
         * nor a record throws IllegalArgumentException.
         */
        public static TreeSelectionType valueOf(BibEntity entity) {
            if (entity instanceof BibDomain)
                return domains;
            else if (entity instanceof BibRecord)
                return records;
            else
                throw new IllegalArgumentException();
        }
    }

    /**
     * When drop is false, nothing is changed and the result only says whether and where a move
     * would be allowed; when true, the same checks run and the model is then edited.
     */
    protected ProcessDropResult processDrop(ITreeDndEvent dtde, boolean drop, int dropAction, Point mousePosition) {
        TreePath destPath = getDestPath(dtde);

        if (destPath == null)
            return null;

        BibEntity destEntity = ((BibBrowserNode)destPath.getLastPathComponent()).getEntity();
        // The inherited dragSource holds the dragged tree nodes; each node is replaced by the
        // entity it wraps.
        BibEntity[] dragSource = CollectionUtils.transformArray((Object[]) this.dragSource, new CollectionUtils.Transformer<Object, BibEntity>() {
            public BibEntity transform(Object o) {
                return ((BibBrowserNode)o).getEntity();
            }
        }, BibEntity.class);

        if (dragSource == null)
            return null;

        TreeSelectionType type = getTreeSelectionType(dragSource);

        DragDropTree tree = dtde.getDropTree();
        // DropPosition compares the mouse location with the destination row's bounds to decide
        // whether the drop is above, below or inside that row.
        DropPosition pos = new DropPosition(tree.getPathBounds(destPath), location, destPath);

        // Only a domain can receive a drop inside it; a record row accepts drops only above or
        // below it.
        if (!(destEntity instanceof BibDomain) && pos.getPosition() == Position.INSIDE)
            return null;

        // Inside a domain, that domain becomes the new parent; above or below a row, the new
        // parent is the row entity's own parent.
        BibDomain parentDomain = pos.getPosition() == Position.INSIDE ? (BibDomain)destEntity : destEntity.getParent();

        // cycle
        if (wouldFormCycle(parentDomain, (Object[]) this.dragSource))
            return null;
        
        if (pos.getPosition() == Position.INSIDE) {
            // Every dragged entity is detached before any is added, and each is then appended at
            // the end of the parent's subdomains or items.
            if (drop) {
                for (BibEntity entity : dragSource)
                    entity.removeFromParent();

                for (BibEntity entity : dragSource) {
                    if (entity instanceof BibDomain)
                        parentDomain.getSubdomains().add((BibDomain)entity);
                    else
                        parentDomain.getItems().add((BibRecord)entity);
                }
            }
        }
        else {
            // mixing records and domains is not supported
            if (type == TreeSelectionType.mixed)
                return null;

            // Example: with 2 subdomains in the parent, a destination item at items index 1 gets
            // combined index 3, and a drop BELOW it makes that 4.
            int index = indexOf(destEntity);

            if (pos.getPosition() == Position.BELOW)
                index++;

            // The insertion point must lie on the side of the subdomains/items boundary that fits
            // the dragged kind.
            if (!positionMatches(parentDomain, index, type))
                return null;
            
            if (drop) {
                // This must run before removeFromParent, because updateIndex reads each entity's
                // current parent and position.
                index = updateIndex(index, parentDomain, dragSource);

                // This converts the combined index to an index into the items list. A record-only
                // selection leaves the subdomain count unchanged, so for example 4 minus 2
                // subdomains gives items index 2.
                if (dragSource[0] instanceof BibRecord)
                    index -= parentDomain.getSubdomains().size();
                
                for (BibEntity entity : dragSource)
                    entity.removeFromParent();

                for (BibEntity entity : dragSource) {
                    if (entity instanceof BibDomain)
                        parentDomain.getSubdomains().add(index++, (BibDomain)entity);
                    else
                        parentDomain.getItems().add(index++, (BibRecord)entity);
                }
            }
        }
        return new ProcessDropResult(DnDConstants.ACTION_MOVE, pos);
    }


    /**
     * Dragged entities that already sit under the target parent before the insertion point will
     * disappear when they are detached, so each one moves the index back by one. Example: dragging
     * the entity at combined index 1 to index 4 in the same parent gives index 3.
     */
    private int updateIndex(int index, BibDomain parentDomain, BibEntity[] entities) {
        for (BibEntity entity : entities) {
            if (entity.getParent() == parentDomain) {
                int thisIndex = indexOf(entity);
                if (thisIndex < index)
                    index--;
            }
        }
    
        return index;
    }

    /**
     * Example: with 2 subdomains, domains may go at index 0 to 2, and records at index 2 or later,
     * so index 2 suits both kinds. A mixed selection is refused before this is called.
     */
    private boolean positionMatches(BibDomain parentDomain, int index, TreeSelectionType type) {
        switch (type) {
            case domains:
                return index <= parentDomain.getSubdomains().size();
            case records:
                return index >= parentDomain.getSubdomains().size();
            default:
                throw new InternalError();
        }
    }

    /**
     * The returned index is a position in the parent's combined child order. A domain's index is
     * its place among the subdomains, and a record's index is its place among the items plus the
     * number of subdomains.
     */
    private int indexOf(BibEntity destEntity) {
        BibDomain parentDomain = destEntity.getParent();
        
        return destEntity instanceof BibDomain ?
            parentDomain.getSubdomains().indexOf(destEntity) :
            parentDomain.getItems().indexOf(destEntity) + parentDomain.getSubdomains().size();
    }

    /**
     * This scans the raw nodes, so only domain nodes are tested, each with isAncestorOf against
     * the target parent using the true flag.
     */
    private boolean wouldFormCycle(BibDomain parentDomain, Object[] dragSource) {
        for (Object node : dragSource) {
            if (node instanceof BibBrowserDomainNode && ((BibBrowserDomainNode)node).getEntity().isAncestorOf(parentDomain, true))
                return true;
        }
        return false;
    }

    /**
     * The kind of each entity is folded through combine, and an empty array gives null.
     */
    private TreeSelectionType getTreeSelectionType(BibEntity[] objects) {
        TreeSelectionType type = null;
        
        for (BibEntity entity : objects) {
            TreeSelectionType thisType = TreeSelectionType.valueOf(entity);
            type = type != null ? type.combine(thisType) : thisType;
        }
        
        return type;
    }

}
