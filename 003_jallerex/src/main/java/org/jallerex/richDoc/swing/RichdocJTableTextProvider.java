/*
 * Collects cells one at a time into a rich-document table with class "border", then either returns
 * its markup or puts it on the clipboard next to a plain text. A cell is built from a Paragraph
 * when one is passed, and from the text otherwise.
 */
package org.jallerex.richDoc.swing;

import org.jallerex.richDoc.model.Cell;
import org.jallerex.richDoc.model.Paragraph;
import org.jallerex.richDoc.model.Table;
import org.jallerex.richDoc.view.RichViewTransferable;
import org.jallerex.utils.jnlpSafe.JnlpManager;
import org.jallerex.utils.swing.MyTable;

public class RichdocJTableTextProvider implements
		MyTable.RichdocJTableTextProvider {

	private Table table = Table.createNew(false);

	public RichdocJTableTextProvider() {
		table.setClazz("border");
	}
	
	public void addCell(int column, int row, String text, Object para) {
		Cell cell;
		if (para instanceof Paragraph) {
			cell = Cell.createNew((Paragraph) para);
		} else {
			cell = Cell.createNew(text);
		}
		table.addCell(column, row, cell);
		// The first row is marked "head" when cell (0,0) arrives, which relies on getRow(0)
		// existing right after that addCell.
		if (row == 0 && column == 0) {
			table.getRow(0).setClazz("head");
		}
	}

	public String getMarkup() {
		return table.getAsMarkup();
	}

	public void flush(String text) {
		JnlpManager.getInstance().setClipboardContents(new RichViewTransferable(text, table));
	}

}
