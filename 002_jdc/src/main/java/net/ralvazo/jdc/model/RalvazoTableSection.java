/*
 * Keeps a section's table in step with the symbols that the database holds for the document's
 * file. The Table is the section's second child; column 0 of each row holds the symbol name.
 * update runs updateImpl, which matches table rows against the subclass's symbol map by name, then
 * deletes and reinserts rows so the table follows the map's order. Subclasses supply the symbol
 * map and build new rows, and getComment reads a row's text back out as printable ASCII.
 */
package net.ralvazo.jdc.model;

import java.io.File;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import net.ralvazo.jdc.RalvazoDatabase;
import net.ralvazo.jdc.JdcEditor;
import net.ralvazo.jdc.port.docSystem.DocSystemImporter;

import org.jallerex.richDoc.io.imPort.latex.LatexDocumentParser;
import org.jallerex.richDoc.math.model.OperatorBox;
import org.jallerex.richDoc.math.model.Row;
import org.jallerex.richDoc.model.Cell;
import org.jallerex.richDoc.model.Paragraph;
import org.jallerex.richDoc.model.Table;
import org.jallerex.richDoc.model.TableRow;
import org.jallerex.richDoc.model.Updateable;
import org.jallerex.richDoc.model.WordBase;
import org.jallerex.richDoc.model.WriteXmlContext;
import org.jallerex.utils.algorithms.ArgConditional;
import org.jallerex.utils.lang.CollectionUtils;
import org.jallerex.utils.lang.StringNC;
import org.jallerex.utils.lang.StringUtils;

public abstract class RalvazoTableSection extends RalvazoSection implements Updateable{

	public RalvazoTableSection(String tag, String clazz) {
		super(tag, clazz);
	}



	@Override
	protected void writeStartElementAttributes(WriteXmlContext ctx) {
		if (richDocCompatMode(ctx))
			ctx.getWriter().writeAttributeString("id", getID());
	}

	/**
	 * Holds a row's cells between deletion and reinsertion; removed marks rows whose name is no
	 * longer in the symbol map.
	 */
	private static class RowSpec {
		private Cell[] cells;
		private boolean removed;
		@Override
		public String toString() {
			StringBuilder b = new StringBuilder();
			for (Cell c : cells) {
				b.append(StringUtils.trim(c.getAsText(), "\r\n ")+" ");
			}
			return b.toString();
		}
		public RowSpec(Cell[] cells, boolean removed) {
			super();
			this.cells = cells;
			this.removed = removed;
		}
	}

	public void update() {
		getDocument().runSilentAction(new Runnable() {
			public void run() {
				updateImpl();
			}
		});
	}

	/**
	 * Example: table rows [A,B] and map [B,A,C] give oldRows A→0, B→1 and newRows B→0, A→1, C→2;
	 * rows 1 then 0 are deleted, and B, A, C are inserted at 0, 1, 2.
	 */
	private void updateImpl() {
		RalvazoDatabase.SystemInfo sysinfo=getSystemInfo();
		Table table=getTable();
		if (table==null)
			return;
		HashSet<Integer> duplicateRows=new HashSet<Integer>();
		Hashtable<StringNC,Integer> oldRows=getTableRows(duplicateRows);
		Hashtable<StringNC,Integer> newRows=getNewRows(sysinfo);

		TreeSet<Integer> rowsToRemove=new TreeSet<Integer>();
		TreeMap<Integer,RowSpec> rowsToInsert=new TreeMap<Integer, RowSpec>();

		// Rows whose names left the map are kept, appended after all current symbols, starting at
		// this index.
		int deletedRowIndex=newRows.size();

		for (StringNC oldName : oldRows.keySet()) {
			Integer newRow=newRows.get(oldName);
			Integer oldRow=oldRows.get(oldName);
			if (!oldRow.equals(newRow)) {
				rowsToRemove.add(oldRow);
				RowSpec tableRow=new RowSpec(table.getRowCells(oldRow),false);
				if (newRow!=null)
					rowsToInsert.put(newRow, tableRow);
				else {
					rowsToInsert.put(deletedRowIndex++, tableRow);
					tableRow.removed=true;
				}
			}
			else {//the row exists in table and in sysinfo
				TableRow<Cell> tableRow=table.getRow(oldRow);
				if ("removed".equals(tableRow.getClazz()))
					tableRow.setClazz(null);
				RalvazoDatabase.NamedSymbol symbol = getSymbolMap(sysinfo).get(oldName);
				if (symbol instanceof RalvazoDatabase.Secondary) {
					String value=((RalvazoDatabase.Secondary)symbol).getValue();
					// An empty value is written as "0".
					if (value.length()==0)
						value="0";
					updateValue(table,oldRow,value);
				}
			}
		}
		rowsToRemove.addAll(duplicateRows);

		for (StringNC newName : newRows.keySet()) {
			if (oldRows.get(newName)==null) {
				RalvazoDatabase.NamedSymbol symbol = getSymbolMap(sysinfo).get(newName);
				Cell[] row = createRow(table,symbol);
				rowsToInsert.put(newRows.get(newName),new RowSpec(row,false));
			}
		}
		// Deleting from the highest index down keeps the lower indices valid.
		for (int row : (List<Integer>) (List) CollectionUtils.createReversedList(rowsToRemove))
			table.deleteRow(row);

		// TreeMap iteration is ascending, so each insert lands at its final index.
		for (int rowIndex : rowsToInsert.keySet()) {
			RowSpec row=rowsToInsert.get(rowIndex);
			table.insertRow(rowIndex,row.cells);
			table.getRow(rowIndex).setClazz(row.removed?"removed":null);
		}
	}



	protected void updateValue(Table table, int row, String value) {
		updateValue(getValueVell(table,row), value);
	}

	/**
	 * The base version always throws; a subclass whose map yields Secondary symbols must override
	 * this, because updateImpl updates those rows.
	 */
	protected Cell getValueVell(Table table, int row) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Keeps everything up to the first "=" operator and replaces what follows it with the value,
	 * parsed as LaTeX math; if no "=" box is found the cell stays unchanged.
	 */
	protected void updateValue(Cell cell, String value) {
		OperatorBox box=cell.getFirstGrandchildOfType(OperatorBox.class, new ArgConditional<OperatorBox>() {
			public boolean evaluate(OperatorBox box) {
				return "=".equals(box.getText());
			}
		});
		if (box!=null) {
			Row parentRow=(Row)box.getContentParent();
			int index=parentRow.indexOf(box);
			Paragraph frag=LatexDocumentParser.parseFragmentAsPara("$"+DocSystemImporter.convertExpression(value)+"$");
			Row newRow = frag.getFirstGrandchildOfType(Row.class);
			parentRow.removeChildren(index+1, parentRow.getChildCount());
			newRow.moveChildrenTo(parentRow);
		}
	}



	protected abstract  Cell[] createRow(Table table,RalvazoDatabase.NamedSymbol symbol);
	private RalvazoDatabase.SystemInfo getSystemInfo() {
		File file=getRalvazoDocumentPath();

		RalvazoDatabase.SystemInfo sysinfo = RalvazoDatabase.getInstance().getFileSystemInfo(file);
		return sysinfo;
	}

	/**
	 * Row numbers follow the LinkedHashMap's order; a null sysinfo gives an empty map.
	 */
	private Hashtable<StringNC, Integer> getNewRows(RalvazoDatabase.SystemInfo sysinfo) {
		Hashtable<StringNC,Integer> newRows=new Hashtable<StringNC,Integer>();
		if (sysinfo!=null) {
			int row=0;
			for (StringNC key : getSymbolMap(sysinfo).keySet())
				newRows.put(key,row++);
		}
		return newRows;
	}

	public Hashtable<StringNC,Integer> getTableRows() {
		return getTableRows(new HashSet<Integer>());
	}
	/**
	 * Each row is keyed by the first non-empty word in column 0; rows without one are skipped, and
	 * a repeated name keeps its first row while the later indices go to duplicateRows.
	 */
	private Hashtable<StringNC,Integer> getTableRows(Set<Integer> duplicateRows) {
		Table table=getTable();
		if (table==null)
			return null;
		Hashtable<StringNC,Integer> oldRows=new Hashtable<StringNC,Integer>();
		for (int i=0;i<table.getRows();i++) {
			WordBase word=table.getCellAt(0, i).getFirstGrandchildOfType(WordBase.class,new ArgConditional<WordBase>() {
				public boolean evaluate(WordBase arg) {
					return arg.getText().length()>0;
				}
			});
			if (word!=null) {
				String text=word.getText();
				StringNC textNC = new StringNC(text);
				if (!oldRows.containsKey(textNC))
					oldRows.put(textNC,i);
				else
					duplicateRows.add(i);
			}
		}
		return oldRows;
	}



	/**
	 * Returns null unless the second child is a Table.
	 */
	private Table getTable() {
		if (getChildCount()>1 && (getChild(1) instanceof Table))
			return (Table)getChild(1);
		else
			return null;
	}

	public File getRalvazoDocumentPath() {
		return (File)getDocument().getUserData().get(JdcEditor.class.getName()+".file");
	}


	protected abstract LinkedHashMap<StringNC, ? extends RalvazoDatabase.NamedSymbol> getSymbolMap(RalvazoDatabase.SystemInfo sysinfo);

	/**
	 * A null index gives "???". Example: dimension "kg" and comment "mass" give "kg mass"; the
	 * space is added only when both are non-empty.
	 */
	public String getComment(Integer index, int column) {
		if (index==null)
			return "???";
		Table table=(Table)getChild(1);
		Cell[] row=table.getRowCells(index);
		String dimension=((Paragraph)row[column].getChild(0)).getAsText().trim();
		String comment=((Paragraph)row[column+1].getChild(0)).getAsText().trim();
		if (comment.length()>0 && dimension.length()>0)
			dimension+=" ";
		return fixComment(StringUtils.consolidateWhitespaces(dimension+comment));
	}
	/**
	 * Ω becomes "Ohm", characters 32–127 are kept, and every other character becomes '?'; for
	 * example "5 Ω" gives "5 Ohm".
	 */
	private String fixComment(String comment) {
		StringBuilder b = new StringBuilder(comment.length());
		for (int i=0;i<comment.length();i++) {
			char c=comment.charAt(i);
			if (c=='\u03a9')
				b.append("Ohm");
			else if (c>=32 && c<128)
				b.append(c);
			else b.append('?');
		}
		return b.toString();
	}
}
