/*
 * A JTree supporting drag and drop of selected nodes, a right-click popup menu, Delete-key removal
 * and a painted drop-position marker. A mouse press is recorded, and once a drag passes 5 pixels
 * the DropListener's drag source is set from the selection. Then either a Swing TransferHandler
 * export starts or, in lightweight mode, later drag motions and the release go to the listener
 * directly as LightweightDndEvent objects. The listener reports the target through
 * setDropPosition, which paintComponent draws. Subclasses hook in through createPopupMenu,
 * canDelete, deleteNodes and afterDrop.
 */
package org.jallerex.utils.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetContext;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.security.AccessControlException;
import java.util.EventObject;

import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.plaf.UIResource;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.jallerex.utils.lang.ArrayUtils;
import org.jallerex.utils.lang.CollectionUtils;
import org.jallerex.utils.lang.OptionsCache;

public class DragDropTree extends JTree {

	public class DragDropCellEditor extends DefaultTreeCellEditor {
		public DragDropCellEditor(JTree tree) {
			super(tree, null);
		}

		@Override
		protected boolean shouldStartEditingTimer(EventObject event) {
			// Turning off the edit timer stops a click, pause and second click from starting an
			// edit.
			return false;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Ignores the edit action while a drag is in progress, so dragging a node does not
			// open its editor.
			if (!isDragging()) {
				super.actionPerformed(e);
			}
		}
	}

	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		updateBackground();
	}

	/**
	 * Read once when the class loads; DragDropList also checks this flag.
	 */
	public final static boolean LIGHTWEIGHT_DND = isLightweightDndEnabled();
	
	protected String getPropertyPrefix() {
		return "Tree";
	}

	private void updateBackground() { //we need a color when disabled
		Color background = getBackground();

		// Only a UIResource background, one from the look and feel, is replaced; the disabled
		// color comes from TextField.disabledBackground, and the comparison below is by reference.
		if (background instanceof UIResource) {
			Color newColor = null;
			String prefix = getPropertyPrefix();
			if (!isEnabled()) {
				newColor = UIManager.getColor("TextField.disabledBackground");
		    }
		    else {
		    	newColor = UIManager.getColor(prefix + ".background");
		    }

	    	if (newColor!=null && newColor != background) {
	    		setBackground(newColor);
	    	}
		}

		// just in case the look and feel didn't call this, which sometimes
		// happens
		repaint();
	}

	private static boolean isLightweightDndEnabled() {
		try {
			// True when either the system property or the OptionsCache entry equals "true"; a
			// restricted environment throwing AccessControlException yields false, and since both
			// lookups share one try, OptionsCache is skipped if getProperty throws.
			return "true".equals(System.getProperty("org.jallerex.utils.swing.DragDropTree.lightweightDnd")) ||
					"true".equals(OptionsCache.get("org.jallerex.utils.swing.DragDropTree.lightweightDnd"));
		}
		catch (AccessControlException e) {
			return false;
		}
	}

	/**
	 * Constructors without a listener leave dropListener null, and then processMouseMotionEvent
	 * returns before any handling.
	 */
	public DragDropTree(TreeModel model, DropListener dropListener) {
		super(model);
		setDropListener(dropListener);
		init();
	}

	public DragDropTree(TreeModel model) {
		super(model);
		init();
	}

	public DragDropTree(DropListener dropListener) {
		setDropListener(dropListener);
		init();
	}

	public DragDropTree() {
		init();
	}

	private void init() {
		setCellRenderer(new SimpleTreeCellRenderer());
		setCellEditor(new DragDropCellEditor(this));
		addMouseListener(new PopupTrigger() {
			protected void popupTriggered(MouseEvent e) {
				TreePath activePath = getPathForLocation(e.getX(), e.getY());
				// Right-clicking an unselected row selects only that row, while right-clicking
				// inside the selection keeps it; the popup appears only if createPopupMenu returns
				// a menu, and by default it returns none.
				if (activePath != null && !getSelectionModel().isPathSelected(activePath)) {
					getSelectionModel().setSelectionPath(activePath);
				}

				TreePath path = getSelectionPath();
				if (path == null) {
					return;
				}

				JPopupMenu popupMenu = createPopupMenu(path.getLastPathComponent());
				if (popupMenu != null) {
					popupMenu.show(e.getComponent(), e.getX(), e.getY());
				}
			}});
		addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_DELETE) {
					TreePath[] paths = getSelectionPaths();
					if (paths == null || paths.length == 0) {
						return;
					}
					Object[] objects = CollectionUtils.transformArray(paths, new CollectionUtils.Transformer<TreePath, Object>(){public Object transform(TreePath value) {
						return value.getLastPathComponent();
					}}, Object.class);
					// Delete acts only with a TreeModelBase model and when canDelete approves,
					// which by default it does not; only then is the key consumed.
					if (getModel() instanceof TreeModelBase) {
						MyTreeNode[] nodes = ArrayUtils.specializeArray(objects, MyTreeNode.class);

						if (canDelete(nodes)) {
							deleteNodes(nodes);
							e.consume();
						}
					}
				}
			}
		});
	}

	protected void deleteNodes(MyTreeNode[] nodes) {
		TreeModelBase model = (TreeModelBase)getModel();
		for (MyTreeNode n : nodes) {
			model.removeNode(n);
		}
	}

	protected JPopupMenu createPopupMenu(Object selectedObject) {
		return null;
	}

	public void setDropListener(DropListener dropListener) {
		this.dropListener = dropListener;
		setDropTarget(new DropTarget(this, dropListener));
	}

	private MouseEvent firstMouseEvent = null;
	private boolean dragging = false;

	public boolean isDragging() {
		return dragging;
	}

    private boolean special;

	protected void processMouseEvent(MouseEvent e) {
	    if (e.getID() == MouseEvent.MOUSE_PRESSED) {
		    firstMouseEvent = e;
            // Records whether the press used button 3, exposed through isDraggingSpecial.
            special = e.getButton()==MouseEvent.BUTTON3;
        }
	    else if (e.getID() == MouseEvent.MOUSE_RELEASED) {
	        if (dragging) {
	            if (LIGHTWEIGHT_DND) {
	                // In lightweight mode the release itself is the drop, with Ctrl choosing copy
	                // over move.
	                dropListener.drop(new LightweightDndEvent(e));
	            }
	            firstMouseEvent = null;
	            dragging = false;
	        }
	    }
	    super.processMouseEvent(e);
	}

	public boolean isDraggingSpecial() {
		return special;
	}

	/**
	 * Wraps a MouseEvent for lightweight drag and drop; acceptDrag and dropComplete do nothing,
	 * and context and transferable are null, so listeners must handle those.
	 */
	private class LightweightDndEvent implements ITreeDndEvent {
	    private MouseEvent event;

	    public LightweightDndEvent(MouseEvent e) {
	        event = e;
	    }

	    public DragDropTree getDropTree() {
	        return DragDropTree.this;
	    }

	    public Point getLocation() {
	        return event.getPoint();
	    }

	    public int getDropAction() {
	        return event.isControlDown() ? DnDConstants.ACTION_COPY : DnDConstants.ACTION_MOVE;
	    }

	    public void acceptDrag(int none) {
	    }

	    public void dropComplete(boolean success) {
	    }

	    public DropTargetContext getContext() {
	        return null;
	    }

		public Transferable getTransferable() {
			return null;
		}
	}

	protected void processMouseMotionEvent(MouseEvent e) {
	    // Without a drop listener every motion event, drag or not, stops here and never reaches
	    // JTree.
	    if(dropListener==null) return;
	    if (e.getID() == MouseEvent.MOUSE_DRAGGED && dragging && LIGHTWEIGHT_DND) {
            dropListener.dragOver(new LightweightDndEvent(e));
	    }
		else if (e.getID() == MouseEvent.MOUSE_DRAGGED &&
				firstMouseEvent != null &&
				getSelectionPaths()!=null) {
			initDragSource();
			// Controls for the default drop action
			int ctrlMask = MouseEvent.CTRL_DOWN_MASK;
			int action = (e.getModifiersEx() & ctrlMask) == ctrlMask ?
					DnDConstants.ACTION_COPY : DnDConstants.ACTION_MOVE;
			// If a drag has been initiated
			int dx =
					Math.abs(e.getX() - firstMouseEvent.getX());
			int dy =
					Math.abs(e.getY() - firstMouseEvent.getY());
			//Arbitrarily define a 5-pixel shift as the
			//official beginning of a drag.
			if (dx > 5 || dy > 5) {
				// Ends any cell edit before the drag starts; the new handler then replaces the
				// tree's transfer handler on each drag start.
				stopEditing();
				TransferHandler handler = new MyTransferHandler(dropListener.getDragSource());
				setTransferHandler(handler);
				// you call exportAsDrag on the TransferHandler of the tree
				// (not the JTree itself) and tell it what to do with the
				// mouseEvent that initiated the drag.
				if(!LIGHTWEIGHT_DND)
					handler.exportAsDrag(this, firstMouseEvent, action);

				//CLEANUP
				//Be sure to set firstMouseEvent back to null
				//or else the next event that occurs might be considered
				//another drag event and a duplicate drag and drop
				//gesture might be initiated again!!!
				firstMouseEvent = null;
				dragging = true;
				//And this consumes the event (kills it forever)
				e.consume();
			}
		}
		if (!e.isConsumed()) {
			super.processMouseMotionEvent(e);
		}
	}

	protected void initDragSource() {
		TreePath[] paths = getSelectionPaths();
		// Multi-selection drag, off by default, uses every selected path's last component;
		// otherwise only a single selected path sets a source, and with several paths selected the
		// previous source is kept.
		if (multiSelectionDragEnabled) {
			setDragSource(ArrayUtils.specializeArray(CollectionUtils.transformArray(
							paths, new CollectionUtils.Transformer<TreePath, Object>() {
								public Object transform(TreePath value) {
									return value.getLastPathComponent();
								}}, Object.class)));
		}
		else if (paths.length == 1) {
			setDragSource(paths[0].getLastPathComponent());
		}
	}
	
	private DropListener dropListener;
	private boolean multiSelectionDragEnabled = false;
	protected DropPosition dropPosition;
	private Rectangle dropPositionBounds;

	public void setMultiSelectionDragEnabled(boolean multiSelectionDragEnabled) {
		this.multiSelectionDragEnabled = multiSelectionDragEnabled;
	}

	public boolean isMultiSelectionDragEnabled() {
		return multiSelectionDragEnabled;
	}

	protected void setDragSource(Object source) {
		if (dropListener != null) {
			dropListener.setDragSource(source);
		}
	}
	
	protected Object getDragSource() {
		return dropListener.getDragSource();
	}

	private Rectangle repaintDropPosition() {
		if (dropPosition != null) {
			// Uses the bounds of the target path's row for the repaint, and the bounds are kept so
			// the next call can erase this marker.
			Rectangle bounds = getPathBounds(dropPosition.getPath());
			repaint(bounds);
			return bounds;
		}
		return null;
	}


	public void setDropPosition(DropPosition value) {
		if (dropPositionBounds != null) {
			repaint(dropPositionBounds);
		}
		dropPosition = value;
		dropPositionBounds = repaintDropPosition();
	}

	public void resetHint() {
	}

	public void addNotify() {
		super.addNotify();
		// Registers for tooltips only while the tree is displayable, and removeNotify undoes this.
		ToolTipManager.sharedInstance().registerComponent(this);
	}

	public void removeNotify() {
		super.removeNotify();
		ToolTipManager.sharedInstance().unregisterComponent(this);
	}


	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (dropPosition != null) {
			// Recomputed on each paint instead of using the stored bounds, so the marker follows
			// expansions since setDropPosition.
			Rectangle bounds = getPathBounds(dropPosition.getPath());
			if (bounds != null) {
				Color oldColor = g.getColor();
				dropPosition.getPosition().drawBounds(g, bounds);
				g.setColor(oldColor);
			}
		}
	}

	public void scrollToAndSelect(TreePath path) {
		TreeUtils.scrollToAndSelect(this ,path);
	}
	public void scrollToAndSelect(MyTreeNode node) {
		TreeUtils.scrollToAndSelect(this, node);
	}

	public void afterDrop(Object dragSource) {
		//Nothing to do for a default implementation.
	}

	protected boolean canDelete(MyTreeNode[] objects) {
		return false;
	}

	public <T extends MyTreeNode> T getSelectedNode(Class<T> clazz) {
		TreePath path = getSelectionPath();
		if (path == null) {
			return null;
		}
		Object object = path.getLastPathComponent();
		// Looks only at the first selected path and returns null when nothing is selected or its
		// node is not of the given type.
		return clazz.isInstance(object) ? (T)object : null;
	}

	public DragDropTree registerDoubleClick() {
		this.addMouseListener(new DoubleClickTrigger(){
			protected void doubleClicked(MouseEvent e) {
				// A double-click closes the enclosing MyDialog with OK_OPTION when one exists; the
				// method returns this so calls can be chained.
				MyDialog d = MySwingUtils.getAncestorOfClass((Component)e.getSource(), MyDialog.class);
				if (d != null) {
					d.endDialog(JOptionPane.OK_OPTION);
				}
			}
		});
		return this;
	}

}
