/*
 * Paints a table cell as a small line chart of a FixedLengthLongQueue. Samples are scaled against
 * a maximum adjusted by NiceNumber, drawn one pixel apart and right-aligned in a 14-pixel band,
 * and that maximum is printed at the top left. One renderer instance serves every cell:
 * getTableCellRendererComponent only stores the value that the following paint uses.
 */
package org.jallerex.utils.db.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

import org.jallerex.utils.lang.FixedLengthLongQueue;
import org.jallerex.utils.lang.NiceNumber;
import org.jallerex.utils.math.MathUtils;
import org.jallerex.utils.text.Format;

public class HistoryRenderer extends JComponent implements TableCellRenderer {
	private Object value;

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		this.value = value;
		return this;
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if(!(value instanceof FixedLengthLongQueue)) return;
		FixedLengthLongQueue queue = (FixedLengthLongQueue)value;
		
		// Reads size and elements under the queue's monitor, so both stay consistent with any
		// writer that locks the same queue.
		synchronized (queue) {
		if(queue.size() < 2) return;

		// max starts at 1, so an all-zero history still gives a non-zero divisor below.
		long max = 1;
		for(int i=0; i<queue.size(); i++)
			max = Math.max(queue.get(i), max);
		
		max = Math.round(NiceNumber.getLowestNiceNumberBase(max));
		
		// draw plot
		final int HEIGHT = 14;
		
		int prevY = -1;
		// Starting at width minus size puts the newest sample at the right edge; for example, a
		// 200-pixel cell with 60 samples starts at x=140.
		int x = getWidth() - queue.size();
		g.setColor(new Color(0xf0, 0xf0, 0xf0));
		g.fillRect(0, 0, getWidth(), HEIGHT+1);
		
		g.setColor(Color.GRAY);
		for(int i=0; i<queue.size(); i++, x++) {
			// The product and division are done in long arithmetic, and the result is subtracted
			// from HEIGHT because screen y grows downward.
			int y = MathUtils.round(queue.get(i) * HEIGHT / max);
			if(prevY != -1)
				g.drawLine(x, HEIGHT-prevY, x+1, HEIGHT-y);
			prevY = y;

		}
		
		// draw value with an outline so it stays readable over the plot
		g.setColor(new Color(0xf0, 0xf0, 0xf0));
		g.drawString(Format.formatNum(max), 0, 12);
		g.drawString(Format.formatNum(max), 2, 12);
		g.drawString(Format.formatNum(max), 1, 13);
		g.drawString(Format.formatNum(max), 1, 11);
		
		g.setColor(new Color(0, 0, 0x80));
		g.drawString(Format.formatNum(max), 1, 12);
		}
    }
}
