/*
 * Shows a table over DatabaseActivityModel in a scroll pane, with HistoryRenderer drawing the
 * history column, and repaints it once a second. The timer starts in addNotify and stops in
 * removeNotify, so it runs only while the panel is part of a displayable hierarchy.
 */
package org.jallerex.utils.db.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JScrollPane;
import javax.swing.Timer;

import org.jallerex.utils.db.DbMgr;
import org.jallerex.utils.swing.MyPanel;
import org.jallerex.utils.swing.MyTable;

public class DatabaseActivityPanel extends MyPanel {
	private MyTable table;
	private Timer timer;
	public DatabaseActivityPanel(DbMgr mgr) {
		table = new MyTable(new DatabaseActivityModel(mgr));
		timer = new Timer(1000, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				tick();
			}
		});
		
		JScrollPane scroll = new JScrollPane(table);
		add(scroll);

		// Column 2 holds history queues; without this renderer they would be shown through the
		// default Object renderer.
		table.getColumnModel().getColumn(2).setCellRenderer(new HistoryRenderer());
	}
	
	@Override
	public void addNotify() {
		super.addNotify();
		timer.start();
	}
	
	@Override
	public void removeNotify() {
		timer.stop();
		super.removeNotify();
	}
	
	protected void tick() {
		// the model fires no events, so repaint to show current values
		table.repaint();
	}
}
