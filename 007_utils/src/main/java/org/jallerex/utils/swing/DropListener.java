/*
 * Drop-target logic for a DragDropTree. On each dragOver it records the pointer, asks processDrop
 * whether and how the drag may land, then shows or clears the drop marker and accepts or rejects
 * the drag. Hovering inside a collapsed node starts a one-shot one-second timer that expands it.
 * On drop it calls processDrop with drop set to true, calls afterDrop on the tree when that
 * returns a result, clears the marker and resets the timer state. The base processDrop overloads
 * return null, so subclasses supply the actual rules. The drag source must first be set through
 * setDragSource.
 */
package org.jallerex.utils.swing;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public abstract class DropListener extends DropTargetAdapter
{
	/**
	 * Last pointer position from dragOver; getDestPath and drop read it, so dragOver must have run
	 * first.
	 */
	protected Point location;
	protected Object dragSource;
	/**
	 * Position recorded when a moved pointer last stopped the expand timer.
	 */
	Point oldLocation;

	// expands the hovered node after the pointer rests on it for a while
	Timer expandTimer = new Timer(1000, new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			DropListener.this.onTimerFired();
		}
	});
	/**
	 * Row under the pointer when the last dragOver accepted; the timer expands this path.
	 */
	TreePath expandPath;
	DragDropTree dropTree;

	public DropListener() {
		// One-shot, so each pause over a node expands it at most once.
		expandTimer.setRepeats(false);
	}

	protected TreePath getDestPath(ITreeDndEvent e) {
		TreePath destPath = e.getDropTree().getPathForLocation(location.x,
				location.y);
		return destPath;
	}

	/**
	 * action defaults to ACTION_NONE, which dragOver treats as a rejection even when pos is set.
	 */
	public static class ProcessDropResult {
		public int action = DnDConstants.ACTION_NONE;
		public DropPosition pos = null;

		public ProcessDropResult() {
			
		}
		
		public ProcessDropResult(DropPosition pos) {
			this.pos = pos;
		}

		public ProcessDropResult(int action, DropPosition pos) {
			this.action = action;
			this.pos = pos;
		}
		
		@Override
		public String toString() {
			return getActionString() + " " + pos;
		}

		private String getActionString() {
			// Only none, copy and move have names; any other value, such as ACTION_COPY_OR_MOVE or
			// ACTION_LINK, prints "?".
			switch (action) {
			case DnDConstants.ACTION_NONE:
				return "none";
			case DnDConstants.ACTION_COPY:
				return "copy";
			case DnDConstants.ACTION_MOVE:
				return "move";
			default:
				return "?";
			}
		}
	}

	protected Class<?> getElementClass() {
		return Object.class;
	}

	/**
	 * Returns null when no row lies under the stored location or no drag source is set. Otherwise
	 * it builds a DropPosition from the row bounds and pointer, and dispatches to the array or
	 * single-object overload.
	 */
	protected ProcessDropResult processDrop(ITreeDndEvent dtde,
			boolean drop, int dropAction, Point mousePosition) {
		TreePath destPath = getDestPath(dtde);
		if (destPath == null)
			return null;
		Object destObject = destPath.getLastPathComponent();
		Object dragSource = this.dragSource;
		if (dragSource == null)
			return null;
		Rectangle bounds = dtde.getDropTree().getPathBounds(destPath);
		if(dragSource instanceof Object[]) {
			return processDrop(dtde.getDropTree().getModel(), destObject, (Object[]) dragSource, dropAction, drop, new DropPosition(bounds, location, destPath));
		} else {
			return processDrop(dtde.getDropTree().getModel(), destObject, dragSource, dropAction, drop, new DropPosition(bounds, location, destPath));
		}
	}

	/**
	 * Base version rejects everything; override to handle a multi-object drag.
	 */
	protected ProcessDropResult processDrop(TreeModel model, Object destObject, Object[] dragSource, int dropAction, boolean drop, DropPosition position) {
		return null;
	}
	
	/**
	 * Base version rejects everything; override to handle a single dragged object.
	 */
	protected ProcessDropResult processDrop(TreeModel model, Object destObject, Object dragSource, int dropAction, boolean drop, DropPosition position) {
		return null;
	}

	/**
	 * Leaving the tree cancels any pending expansion and removes the marker; the tree can be null
	 * here, so it is checked.
	 */
	@Override
	public void dragExit(DropTargetEvent dte) {
		expandTimer.stop();
		expandPath = null;
		DragDropTree tree = new SwingTreeDndEvent(dte).getDropTree();
		if (tree != null) {
			tree.setDropPosition(null);
			tree.resetHint();
		}
	}

	@Override
	public void drop(DropTargetDropEvent dtde) {
		drop(new SwingTreeDndEvent(dtde));
	}
	
	/**
	 * Skips processDrop when no dragOver has set a location, and reports dropComplete(true)
	 * whether or not a result came back.
	 */
	public void drop(ITreeDndEvent dtde) {
		ProcessDropResult result = location!=null?processDrop(dtde, true,
				dtde.getDropAction(), null):null;
		if (result != null) {
			DragDropTree tree = dtde.getDropTree();
			tree.afterDrop(dragSource);
		}
		dtde.getDropTree().setDropPosition(null);
		dtde.dropComplete(true);
		
		expandTimer.stop();
		expandPath = null;
		oldLocation = null;
	}

	/**
	 * Checks both fields because dragExit and drop clear expandPath while the timer may still
	 * fire.
	 */
	private void onTimerFired() {
		if(expandPath != null && dropTree != null) {
			dropTree.expandPath(expandPath);
		}
	}
	
	@Override
	public void dragOver(DropTargetDragEvent dtde) {
		dragOver(new SwingTreeDndEvent(dtde));
	}
	
	/**
	 * A running timer is stopped whenever the pointer moves, so a node only expands after the
	 * pointer rests on it for the full 1000 ms.
	 */
	public void dragOver(ITreeDndEvent dtde) {
		dropTree = dtde.getDropTree();
		if(dropTree == null) return;
		location = dtde.getLocation();
		if(expandTimer.isRunning() && !location.equals(oldLocation)) {
			expandTimer.stop();
			oldLocation = location;
		}
		// Cleared before processing so a rejected position never keeps an old path to expand.
		expandPath = null;

		ProcessDropResult result = processDrop(dtde, false, dtde
				.getDropAction(), dtde.getLocation());
		
		if (result != null && result.action != DnDConstants.ACTION_NONE) {
			dropTree.setDropPosition(result.pos);
			expandPath = dropTree.getPathForLocation(location.x, location.y);
			dtde.acceptDrag(result.action);
		} else {
			dropTree.setDropPosition(null);
			dropTree.resetHint();
			dtde.acceptDrag(DnDConstants.ACTION_NONE);
		}
		
		// expandPath is non-null only after an accepted result, so result.pos can be read here.
		// The timer starts only for an INSIDE drop on a collapsed node when no timer is already
		// running.
		if(expandPath != null && result.pos.getPosition() == DropPosition.Position.INSIDE && !expandTimer.isRunning() && !dropTree.isExpanded(expandPath)) {
			expandTimer.start();
		}
	}

	/**
	 * Package-private: other classes in this package set the source before a drag reaches the
	 * tree.
	 */
	void setDragSource(Object dragSource) {
		this.dragSource = dragSource;
	}
	
	public Object getDragSource() {
		return dragSource;
	}

	/**
	 * Same lookup as the event-based overload, taking the tree directly; location must already be
	 * set.
	 */
	protected TreePath getDestPath(DragDropTree tree) {
		TreePath destPath = tree.getPathForLocation(location.x,
				location.y);
		return destPath;
	}

}
