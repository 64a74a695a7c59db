/*
 * A JList that, once registerDoubleClick is called, ends the enclosing MyDialog with OK on a
 * double click.
 */
package org.jallerex.utils.swing;

import java.awt.Component;
import java.awt.event.MouseEvent;

import javax.swing.JList;
import javax.swing.ListModel;

public class MyList extends JList {
	public MyList(ListModel dataModel) {
		super(dataModel);
	}
	public MyList() {
		super();
	}
	public void registerDoubleClick() {
		addMouseListener(new DoubleClickTrigger() {

			protected void doubleClicked(MouseEvent e) {
				// Outside a MyDialog no ancestor is found and the double click does nothing.
				MyDialog d = MySwingUtils.getAncestorOfClass((Component)e.getSource(), MyDialog.class);
				if (d != null) {
					d.endDialog(MyDialog.OK);
				}
			}
		});
	}


}
