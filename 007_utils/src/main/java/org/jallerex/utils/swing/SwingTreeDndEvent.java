/*
 * Tree variant of the drop event wrapper, exposing the tree that the drop target belongs to
 * through ITreeDndEvent.
 */
package org.jallerex.utils.swing;

import java.awt.Component;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetEvent;

import javax.swing.JTree;

public class SwingTreeDndEvent extends SwingDndEvent implements ITreeDndEvent {

	public SwingTreeDndEvent(DropTargetEvent dtde) {
		super(dtde);
	}

	@Override
	public DragDropTree getDropTree() {
		Object source = dtde.getSource();
		if (source==null || !(source instanceof DropTarget)) return null;
		Component component = ((DropTarget)source).getComponent();
		// Null is returned when the source is not a DropTarget or its component is not a JTree.
		if (component==null || !(component instanceof JTree)) return null;
		return (DragDropTree)component;
	}

}
