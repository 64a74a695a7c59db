/*
 * Adds list lookup to the drop event wrapper, where the drop list is the component of the
 * DropTarget that raised the event.
 */
package org.jallerex.utils.swing;

import java.awt.Component;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetEvent;

public class SwingListDndEvent extends SwingDndEvent implements IListDndEvent {
	
	
	public SwingListDndEvent(DropTargetEvent dtde) {
		super(dtde);
	}

	@Override
	public DragDropList getDropList() {
		Object source = dtde.getSource();
		if (source==null || !(source instanceof DropTarget)) return null;
		Component component = ((DropTarget)source).getComponent();
		// Null is returned when that component is not a DragDropList.
		if (component==null || !(component instanceof DragDropList)) return null;
		return (DragDropList)component;
	}

}
