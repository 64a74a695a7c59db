package net.ralvazo.jdc.versioning;

import java.util.Date;

import javax.swing.Icon;
import javax.swing.JTable;

import org.jallerex.utils.lang.PathUtils;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.swing.ArrayTableModel;
import org.jallerex.utils.swing.MyTable;
import org.jallerex.utils.swing.SimpleTableCellRenderer;

/**
 * A table over tab-separated log lines, one line per row. Each cell takes the field for its model
 * column, so reordered columns still show the right field. The date field is formatted and the
 * file field gets an extension icon.
 */
public class LogTable extends MyTable
{
	/**
	 * The field order matches the default columns; hgdate renders seconds and a zone offset
	 * separated by a space.
	 */
	public static final String LOG_TEMPLATE = "{rev}\t{date|hgdate}\t{author}\t{tags}\t{desc}\n";

	public LogTable(String[] lines)
	{
		setModel(new ArrayTableModel(lines, columnNames));
		setShowGrid(true);
		registerColumnWidthsCache(getClass().getName() + ".log");
		setDefaultRenderer(Object.class, new SimpleTableCellRenderer()
		{
			@Override
			protected String getCellText(JTable table, Object value, int row, int column)
			{
				column = table.getColumnModel().getColumn(column).getModelIndex();
				String s = StringUtils.getComponent(value.toString(), column, '\t');
				if (column == dateColumn)
					s = StatusPanel.FORMAT.format(new Date(Long.parseLong(StringUtils.getBefore(s, " ")) * 1000));
				return s;
			}

			@Override
			protected Icon getCellIcon(JTable table, Object value, int row, int column)
			{
				column = table.getColumnModel().getColumn(column).getModelIndex();
				if (column != fileColumn)
					return super.getCellIcon(table, value, row, column);
				return StatusPanel.getExtIcon(PathUtils.getExtension(StringUtils.getComponent(value.toString(), column,
						'\t')));
			}
		});
	}

	/**
	 * Field initializers run before the constructor body, so the constructor already sees these
	 * defaults.
	 */
	private String[] columnNames = new String[] { "", "Date", "Author", "Tags", "Summary" };

	public LogTable setColumnNames(String... columnNames)
	{
		this.columnNames = columnNames;
		// The model is rebuilt from the current row array, so renaming columns keeps the rows.
		setModel(new ArrayTableModel(((ArrayTableModel)getModel()).getArray(), columnNames));
		return this;
	}

	private int dateColumn = 1;

	/**
	 * -1 matches no model index, so by default no cell gets a file icon.
	 */
	private int fileColumn = -1;

	public LogTable setDateColumn(int dateColumn)
	{
		this.dateColumn = dateColumn;
		return this;
	}

	public LogTable setFileColumn(int fileColumn)
	{
		this.fileColumn = fileColumn;
		return this;
	}
}
