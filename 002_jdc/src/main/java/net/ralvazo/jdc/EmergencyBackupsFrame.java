/*
 * Lists the files in the backup directory for a given file in a modal dialog, newest ordering
 * reversed from the IOUtils modified-time comparator, and returns the one the user picks. The
 * constructor builds the sorted array, wraps it in a two-column table model and sets renderers;
 * showDialog creates the dialog, runs it and maps the selected row back to a File.
 */
package net.ralvazo.jdc;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import javax.swing.JScrollPane;
import javax.swing.JTable;

import org.jallerex.utils.io.FileFilter;
import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.swing.ArrayTableModel;
import org.jallerex.utils.swing.MyDialog;
import org.jallerex.utils.swing.MyTable;
import org.jallerex.utils.swing.SimpleTableCellRenderer;
import org.jallerex.utils.swing.TableUtils;
import org.jallerex.utils.text.Format;

/**
 * Shows a table with list of emergency backups in the backup directory.
 */
public class EmergencyBackupsFrame extends MyDialog
{
	private MyTable table;
	private ArrayTableModel<File> model;
	
	public EmergencyBackupsFrame(Component parent, File file)
	{
		File[] files = JdcEditor.getBackupDir(file).listFiles(
			new FileFilter());
		// Reversing the comparator puts the array in the order that the table rows show, and
		// showDialog reads the selection by row index from this same array through the model.
		Arrays.sort(files, Collections.reverseOrder(
			new IOUtils.FileModifiedComparator()));

		getContentPane().setLayout(new BorderLayout());
		
		/* table of files */
		table = new MyTable(model = new ArrayTableModel<File>(files, 
				new String[] {"#", "Backup"}));
		table.setShowGrid(true);
		getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
		
		/* configure table */
		table.getColumnModel().getColumn(0).setCellRenderer(new SimpleTableCellRenderer()
		{
			protected String getCellText(JTable table, Object value, int row,
				int column)
			{
				// The value is ignored and the text comes from the view row, so row 0 shows "1."
				// and row 9 shows "10.".
				return (row + 1) + ".";
			}
		});
		table.getColumnModel().getColumn(1).setCellRenderer(new SimpleTableCellRenderer()
		{
			protected String getCellText(Object value)
			{
				// The cell value is cast to File, so the model hands the File itself to this
				// column and the text is its modification time.
				return Format.formatDateSec(new Date(((File)value).lastModified()));
			}
		});
		table.registerDoubleClick();
		// The column is fixed to the width of "999.", enough for row labels up to three digits.
		TableUtils.setFixedWidth(table, 0, "999.");
	}
	
	/**
	 * Show the modal dialog box and return selected file
	 * @return the selected file (as saved in the backup directory)
	 */ 
	public static File showDialog(Component parent, File file)
	{
		EmergencyBackupsFrame dialog = new EmergencyBackupsFrame(parent,
			file);
		if (dialog.launchOkCancelDialog(parent, "Emergency backups for file " +
			file.getName()))
		{
			int row = dialog.table.getSelectedRow(); 
			// A row of -1 means nothing is selected, so even a confirmed dialog falls through to
			// null.
			if (row != -1)
				return dialog.model.getValueAt(row, 0);
		}

		// Reached when the dialog is not confirmed or no row is selected.
		return null;
	}
}
