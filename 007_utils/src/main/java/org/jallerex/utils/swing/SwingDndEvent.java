/*
 * Wraps an AWT drop-target event, either a drag-over or a drop, behind IDndEvent. The drop action
 * is read once in the constructor from whichever of the two subtypes is given; for other events it
 * stays 0. Drag-only and drop-only operations check for or cast to the matching subtype.
 */
package org.jallerex.utils.swing;

import java.awt.Component;
import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetContext;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;

import javax.swing.JTree;

public class SwingDndEvent implements IDndEvent {

	protected DropTargetEvent dtde;

	private int action;

	public SwingDndEvent(DropTargetEvent dtde) {
		this.dtde = dtde;
		if (dtde instanceof DropTargetDragEvent) {
			this.action = ((DropTargetDragEvent)dtde).getDropAction();
		} else if (dtde instanceof DropTargetDropEvent) {
			this.action = ((DropTargetDropEvent)dtde).getDropAction();
		}
	}

	public DragDropTree getDropTree() {
		Object source = dtde.getSource();
		// The component is found through the DropTarget that raised the event, and any other
		// source gives null.
		if (source==null || !(source instanceof DropTarget)) return null;
		Component component = ((DropTarget)source).getComponent();
		if (component==null || !(component instanceof JTree)) return null;
		return (DragDropTree)component;
	}

	@Override
	public DropTargetContext getContext() {
		return dtde.getDropTargetContext();
	}

	@Override
	public Point getLocation() {
		// Reads the location through a drag-event cast, so the wrapped event must be a
		// DropTargetDragEvent.
		return ((DropTargetDragEvent)dtde).getLocation();
	}

	@Override
	public int getDropAction() {
		return action;
	}

	@Override
	public void acceptDrag(int operation) {
		// For a drop event this call does nothing.
		if (dtde instanceof DropTargetDragEvent) {
			((DropTargetDragEvent)dtde).acceptDrag(operation);
		}
	}

	@Override
	public void dropComplete(boolean success) {
		((DropTargetDropEvent)dtde).dropComplete(success);
	}

	@Override
	public Transferable getTransferable() {
		// Drag events give null here; only a drop event's transferable is returned.
		if (dtde instanceof DropTargetDropEvent) {
			return ((DropTargetDropEvent)dtde).getTransferable();
		} else {
			return null;
		}
	}

}
