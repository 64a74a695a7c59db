/*
 * Builds a dialog that shows a DatabaseActivityPanel for the given DbMgr above a Clear button.
 * Pressing Clear resets the manager's statistics object, which the panel's table reads on every
 * refresh.
 */
package org.jallerex.utils.db.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;

import org.jallerex.utils.db.DbMgr;
import org.jallerex.utils.swing.MyDialog;
import org.jallerex.utils.swing.MySwingUtils;

public class DatabaseActivityDialog extends MyDialog {
	private JButton clear;
	private DbMgr mgr;
	public DatabaseActivityDialog(Frame frame, DbMgr mgr) {
		super(frame);
		this.mgr = mgr;
		
		getContentPane().setLayout(MySwingUtils.createGapBorderLayout());

		setTitle("Database Activity");

		getContentPane().add(new DatabaseActivityPanel(mgr), BorderLayout.CENTER);

		getContentPane().add(createButtPanel(), BorderLayout.PAGE_END);
		
		// pack sizes the dialog from its children's preferred sizes, so it has to run after the
		// panel and the button row are added.
		pack();
	}

	private Component createButtPanel() {
		Box box = new Box(BoxLayout.X_AXIS);
		box.add(clear = new JButton("Clear"));
		clear.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				mgr.getStat().reset();
			}
		});
		return box;
	}
}
