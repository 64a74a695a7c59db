/*
 * A JList whose items the user can reorder by dragging, by Up and Down buttons, and delete with a
 * button or the Delete key. A mouse press is remembered, and once a drag moves more than 5 pixels
 * from it, the selected indices become the drop listener's drag source and a transfer handler
 * export starts (skipped in lightweight mode). SimpleDropListener.processDrop then removes those
 * items from the model and reinserts them at the drop index. setDropPosition stores an index and
 * its cell bounds, which paintComponent draws as an insertion marker. The button factories keep
 * references so listSelectionChanged can enable them for the current selection. Reordering and
 * deleting cast the model to ListListModel, so they require that model type.
 */
package org.jallerex.utils.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.StringSelection;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.TransferHandler;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jallerex.utils.jnlpSafe.JnlpManager;
import org.jallerex.utils.lang.ArrayUtils;

public class DragDropList extends JList {

	private ListDropListener drop;
	
	public DragDropList() {
		init();
	}

	public DragDropList(Object[] listData) {
		// Passes an Arrays.asList view of the array to a ListListModel, so the list gets the model
		// type that getListModel expects.
		this(new ListListModel(Arrays.asList(listData)));
	}

	public DragDropList(ListModel model) {
		init();
		setModel(model);
	}

	private void init() {
		setDragEnabled(true);
		// The default listener is installed during construction, so drop is non-null unless
		// setDropListener(null) is called later.
		setDropListener(new SimpleDropListener());
		setCellRenderer(new SimpleListCellRenderer());

		getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				listSelectionChanged();
			}});
	}

	public void setDropListener(ListDropListener drop) {
		this.drop = drop;
		// Each call builds a new DropTarget bound to the given listener, and that listener also
		// stores the drag source set in initDragSource.
		setDropTarget(new DropTarget(this, drop));
	}

	/**
	 * Holds the press that may start a drag, and is cleared once the drag starts or a release ends
	 * it; dragging is true from drag start until the next release.
	 */
	private MouseEvent firstMouseEvent;
	private boolean dragging;

	protected void processMouseEvent(MouseEvent e) {
		if (e.getID() == MouseEvent.MOUSE_PRESSED) {
			firstMouseEvent = e;
		}
		else if (e.getID() == MouseEvent.MOUSE_RELEASED) {
			// A release without a drag leaves firstMouseEvent in place, and the next press
			// overwrites it.
			if (dragging) {
				if (DragDropTree.LIGHTWEIGHT_DND) {
				}
				firstMouseEvent = null;
				dragging = false;
			}
		}
		super.processMouseEvent(e);
	}

	/**
	 * The DropListener set up the position as bouds of the element, on which
	 * to draw, as long as we drag the elementl
	 */
	protected Integer dropPosition;
	private Rectangle dropPositionBounds;

	private Rectangle repaintDropPosition() {
		if (dropPosition != null) {
			// Clamps so that a position equal to the size, meaning after the last item, uses the
			// last cell: with 4 items, position 4 maps to cell 3. On an empty list the index is -1
			// and no bounds come back, so nothing is repainted.
			int bindex = Math.min(dropPosition, getModel().getSize()-1);
			Rectangle bounds = getCellBounds(bindex, bindex);
			if (bounds != null) {
				repaint(bounds);
			}
			return bounds;
		}
		return null;
	}


	public void setDropPosition(Integer value) {
		if (dropPositionBounds != null) {
			// Repaints the old marker area first so the previous indicator is erased before the
			// new one appears.
			repaint(dropPositionBounds);
		}
		dropPosition = value;
		dropPositionBounds = repaintDropPosition();
	}

	/**
	 * Painting the only thing extra is the drop position
	 */
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		// Refreshes button states on every repaint, so they also follow model changes that fire no
		// selection event.
		listSelectionChanged();
		if (dropPosition != null) {
			if (dropPositionBounds != null) {
				Color oldColor = g.getColor();
				// A position equal to the size draws BELOW the last cell, and any other position
				// draws ABOVE its cell: with 3 items, position 3 is below cell 2 and position 1 is
				// above cell 1.
				DropPosition.Position p = (dropPosition == getModel().getSize() ? DropPosition.Position.BELOW : DropPosition.Position.ABOVE);
				p.drawBounds(g, dropPositionBounds);
				g.setColor(oldColor);
			}
		}
	}


	protected void processMouseMotionEvent(MouseEvent e) {
		if (e.getID() == MouseEvent.MOUSE_DRAGGED && dragging && DragDropTree.LIGHTWEIGHT_DND) {
			// lightweight drag feedback is not handled for lists
		}
		else if (e.getID() == MouseEvent.MOUSE_DRAGGED &&
				firstMouseEvent != null &&
				getSelectedValue()!=null) {
			// Runs on every drag event before the threshold is passed, so the drag source follows
			// the current selection.
			initDragSource();
			// Controls for the default drop action
			int action = (e.isControlDown() ? DnDConstants.ACTION_COPY
					: DnDConstants.ACTION_MOVE);
			// If a drag has been initiated
			int dx =
				Math.abs(e.getX() - firstMouseEvent.getX());
			int dy =
				Math.abs(e.getY() - firstMouseEvent.getY());
			//Arbitrarily define a 5-pixel shift as the
			//official beginning of a drag.
			if (dx > 5 || dy > 5) {
				// The handler carries the drag source just recorded, and, unlike in the tree, it
				// is not installed with setTransferHandler.
				TransferHandler handler = new MyTransferHandler(drop.getDragSource());

				// you call exportAsDrag on the TransferHandler of the list
				// and tell it what to do with the
				// mouseEvent that initiated the drag.
				if (!DragDropTree.LIGHTWEIGHT_DND) {
					// In lightweight mode no export starts, but dragging still becomes true.
					handler.exportAsDrag(this, firstMouseEvent, action);
				}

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
		// Only the event that started the drag is consumed, so it alone is kept from JList's own
		// motion handling.
		if (!e.isConsumed()) {
			super.processMouseMotionEvent(e);
		}
	}

	protected void initDragSource() {
		int[] indices = getSelectedIndices();
		// The source is the int[] of selected indices in ascending order; with multi-selection
		// drag disabled and several rows selected it is null, which makes processDrop reject the
		// drop.
		if (multiSelectionDragEnabled || indices.length == 1) {
			setDragSource(getSelectedIndices());
		}
		else setDragSource(null);
	}

	protected void setDragSource(Object source) {
		if (drop != null) {
			drop.setDragSource(source);
		}
	}


	private boolean multiSelectionDragEnabled = true;

	public void setMultiSelectionDragEnabled(boolean multiSelectionDragEnabled) {
		this.multiSelectionDragEnabled = multiSelectionDragEnabled;
	}

	/**
	 * Delegates to the UI's locationToIndex, which picks the nearest cell and gives -1 for an
	 * empty list.
	 */
	public int getItemIndex(Point location) {
		return getUI().locationToIndex(this, location);
	}

	public void afterDrop(Object dragSource) {
		//Nothing to do for a default implementation.
	}


/////////////////////// DROPLISTENER ///////////////////////

	/* override the processDrop method if you want to
	 * get some change in the drop after the drop.
	 * either after removal of the elements to be dragged
	 */
	public class SimpleDropListener extends ListDropListener {
		/**
		 * drop is false while hovering, when the call only checks the target; returning null
		 * rejects it.
		 */
		protected ProcessDropResult processDrop(IListDndEvent e, boolean drop, int dropAction, Point mousePosition) {
			if (getDragSource() == null) {
				return null;
			}
			int[] sourceIndices = (int[])getDragSource();
			int destIndex = getDestIndex(e);
			// Rejects targets inside or next to the dragged span: for source {2,3}, targets 2, 3
			// and 4 are refused because 4 < 3+2. Only the first and last index are checked, so
			// gaps in the selection count as inside.
			if (destIndex>=sourceIndices[0] && destIndex<sourceIndices[sourceIndices.length-1]+2) return null;

			if (drop) {
				// After the check above, a target past the first index is also past all of them,
				// so removing them shifts it left by their count: source {1,2} with target 5
				// inserts at 3.
				if (destIndex>sourceIndices[0]) {
					destIndex -= sourceIndices.length;
				}
				List items = getListModel().deleteItems(sourceIndices);
				getListModel().addItems(destIndex, items.toArray(new Object[items.size()]));
				// Selects the reinserted block, which now occupies destIndex to destIndex+n-1.
				getSelectionModel().setSelectionInterval(destIndex, destIndex+sourceIndices.length-1);

				selectionCopiedOrMoved();
			}
			// The same result is returned for hover and drop, but destIndex is adjusted only on a
			// real drop.
			return new ProcessDropResult(DnDConstants.ACTION_MOVE, destIndex);
		}
	}

	/**
	 * Called after the selection has been copied or moved by a drop.
	 */
	public void selectionCopiedOrMoved() {
		// nothing to do here.
	}


////////////////////// BUTTONS //////////////////////////

	private JButton upButton;
	private JButton downButton;
	private JButton deleteButton;
	private ArrayList<JButton> itemButtons = new ArrayList<JButton>();

	/**
	 * Up needs a selection not starting at row 0, Down one not ending at the last row, and item
	 * buttons, Delete among them, need any selection.
	 */
	protected void listSelectionChanged() {
		int[] indices = getSelectedIndices();
		if (upButton != null) {
			upButton.setEnabled(indices.length > 0 && indices[0] > 0);
		}
		if (downButton != null) {
			downButton.setEnabled(indices.length > 0 && indices[indices.length-1] < getModel().getSize()-1);
		}
		for (JButton itemButton : itemButtons) {
			itemButton.setEnabled(indices.length > 0);
		}
	}

	public JButton createUpButton() {
		// Assigns the field as a side effect so listSelectionChanged can update the button; a
		// later call replaces the tracked button.
		return upButton = createButton(new AbstractAction("Up") {
			public void actionPerformed(ActionEvent e) {
				moveSelection(-1);
			}	
		}, KeyEvent.VK_U);
	}

	public JButton createButton(final AbstractAction action) {
		return createButton(action, -1);
	}

	public JButton createButton(final AbstractAction action, int mnemonic) {
		JButton button = new JButton(action);
		button.setFocusable(false);
		if (mnemonic != -1) {
			button.setMnemonic(mnemonic);
		}
		return button;
	}

	protected void moveSelection(int dir) {
		int[] indices = getSelectedIndices();
		// Removes the selected items, shifts their indices with ArrayUtils.offset by dir (-1 for
		// Up, 1 for Down), reinserts the items there and reselects them.
		List items = getListModel().deleteItems(indices);
		indices = ArrayUtils.offset(indices, dir);
		getListModel().addItems(items.toArray(new Object[items.size()]), indices);
		setSelectedIndices(indices);
	}

	public JButton createDownButton() {
		downButton = new JButton(new AbstractAction("Down") {
			public void actionPerformed(ActionEvent e) {
				moveSelection(1);
			}
		});
		downButton.setFocusable(false);
		downButton.setMnemonic(KeyEvent.VK_D);
		return downButton;
	}

	public JButton createDeleteButton() {
		return createDeleteButton(false);
	}

	public JButton createDeleteButton(boolean low) {
		// Registered as an item button, so it is enabled only while something is selected; the
		// call below also wires the Delete key.
		deleteButton = createItemButton(new AbstractAction("Delete") {
			public void actionPerformed(ActionEvent e) {
				deleteSelection();
			}
		}, low);
		enableDeletion();
		deleteButton.setFocusable(false);
		return deleteButton;
	}

	public void enableDeletion() {
		addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if ((e.getKeyCode() == KeyEvent.VK_DELETE)) {
					deleteSelection();
					e.consume();
				}
			}});
	}

	protected ListListModel getListModel() {
		return (ListListModel)getModel();
	}
	
	protected void deleteSelection() {
		// A subclass can throw VetoOperationException from deletingSelection to cancel before the
		// model changes.
		try { deletingSelection(); }
		catch (VetoOperationException e) {
			return;
		}

		int index = getSelectedIndex();
		List deleted = getListModel().deleteItems(getSelectedIndices());
		int size = getModel().getSize();
		if (size > 0) {
			// Selects the row now at the old first selected index, clamped to the end: deleting
			// row 4 of 5 leaves 4 items and selects 3. An emptied list gets no selection.
			setSelectedIndex(Math.min(index, size-1));
		}
		selectionDeleted(deleted);
	}

	protected void selectionDeleted(List deleted) {
	}

	protected void deletingSelection() throws VetoOperationException {
	}


	public JButton createItemButton(final Action action) {
		return createItemButton(action, false);
	}

	public JButton createItemButton(final Action action, boolean low) {
		JButton button = (low ? new LowButton(action) : new JButton(action));
		itemButtons.add(button);
		return button;
	}

	public JPanel createCompoundPanel(JButton...buttons) {
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(new JScrollPane(this), BorderLayout.CENTER);
		panel.add(createButtonPanel(buttons), BorderLayout.LINE_END);
		return panel;
	}

	/**
	 * Caller buttons come first, then freshly built Up, Down and Delete buttons that replace any
	 * tracked earlier ones; the glue with weighty 1 takes the spare vertical space.
	 */
	public JPanel createButtonPanel(JButton...buttons) {
		JPanel panel = new JPanel(new GridBagLayout());
		GBContext c = new GBContext(1);
		c.setFillBoth();
		c.setInsets(new Insets(2, 2, 2, 2));
		for (JButton button : buttons) {
			panel.add(button, c.next());
		}
		panel.add(createUpButton(), c.next());
		panel.add(createDownButton(), c.next());
		panel.add(createDeleteButton(), c.next());
		panel.add(Box.createGlue(), c.weighty(1).next());
		return panel;
	}
	
	public void copyToClipboard() {
		ListCellRenderer r = getCellRenderer();
		// Copies only with a SimpleListCellRenderer, otherwise nothing happens; each row's text is
		// followed by CRLF, the last row included.
		if (r instanceof SimpleListCellRenderer) {
			SimpleListCellRenderer sr = (SimpleListCellRenderer)r;
			ListModel model = getModel();
			
			StringBuilder b = new StringBuilder();
			
			for (int i = 0; i < model.getSize(); i++) {
				Object value = model.getElementAt(i);
				b.append(sr.getCellText(this, value, i, false, false)).append("\r\n");
			}
			
			JnlpManager.getInstance().setClipboardContents(new StringSelection(b.toString()));
		}
		
	}
}
