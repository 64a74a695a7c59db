/*
 * Shows the system parameters as a table section of class System with four cells per row: raw
 * name, rendered name and value, a fixed unit cell and the comment. Rows come from the system's
 * parameter map through getSymbolMap and createRow, and the XML handler calls update() after the
 * element is read. Column 0 holds the raw name, so the value cell is looked up in column 1.
 */
package net.ralvazo.jdc.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;

import net.ralvazo.jdc.RalvazoDatabase;
import net.ralvazo.jdc.port.docSystem.DocSystemImporter;

import org.jallerex.richDoc.io.imPort.latex.LatexDocumentParser;
import org.jallerex.richDoc.model.Cell;
import org.jallerex.richDoc.model.ContentElement;
import org.jallerex.richDoc.model.DocumentBuildContext;
import org.jallerex.richDoc.model.IStyleElement;
import org.jallerex.richDoc.model.Paragraph;
import org.jallerex.richDoc.model.Section;
import org.jallerex.richDoc.model.Table;
import org.jallerex.richDoc.model.TableColumn;
import org.jallerex.utils.lang.IntRange;
import org.jallerex.utils.lang.StringNC;
import org.xml.sax.Attributes;

public class RalvazoSystemParameters extends RalvazoTableSection {
    public RalvazoSystemParameters() {
        super("systemParameters", "System Parameters");
        setTagName("systemParameters");
    }

    /**
     * Like the formal parameters handler, it creates the element through the no-argument
     * constructor instead of reading key or title attributes.
     */
    public static class XmlHandler extends Section.XmlHandler {
        public XmlHandler(DocumentBuildContext context, IStyleElement parent,
            String qName, Attributes attrs)
        {
            super(context, parent, qName, attrs);
        }

        protected ContentElement createElement(String tagName, String clazz, String id, String userId, Locale locale)
        {
            return new RalvazoSystemParameters();
        }

        public void endElement(String tagName) {
            ((RalvazoSystemParameters)element).update();
        }
    }

    public static RalvazoSystemParameters createSystemParametersSection() {
        RalvazoSystemParameters retv = new RalvazoSystemParameters();
        {
            Table t = Table.createNew(false);
            t.setClazz("System");
            // Column 0 gets the class "hidden": it holds the raw symbol name, which column 1
            // repeats in rendered form.
            TableColumn tc = t.registerTableColumn(new IntRange(0,1));
            tc.setClazz("hidden");

            retv.addChild(t);
        }

        return retv;
    }

    @Override
    protected LinkedHashMap< StringNC, ? extends RalvazoDatabase.NamedSymbol > getSymbolMap(RalvazoDatabase.SystemInfo sysinfo) {
        // Returns the system's own map; no copy is made here.
        return sysinfo.getSystemParameters();
    }

    @Override
    protected Cell[] createRow(Table table, RalvazoDatabase.NamedSymbol s) {
        ArrayList<Cell> row = new ArrayList<Cell>();
        // Every system parameter must be a Secondary; any other symbol fails this cast.
        RalvazoDatabase.Secondary secondary = (RalvazoDatabase.Secondary) s;
        row.add(Cell.createNew(s.getName()));
        // The name is converted by updateSystemParameterString before "$name=value$" is built,
        // while column 0 keeps the raw name.
        String name = DocSystemImporter.updateSystemParameterString(s.getName());
        row.add(Cell.createNew(Paragraph.fromMarkup(LatexDocumentParser.parseFragment("$"+name+"="+DocSystemImporter.convertExpression(secondary.getValue())+"$"))));
        // The unit cell is always "[-]".
        row.add(Cell.createNew(Paragraph.fromMarkup(LatexDocumentParser.parseFragment("$[-]$"))));
        row.add(Cell.createNew(s.getComment()));
        return row.toArray(new Cell[row.size()]);
    }

    @Override
    protected Cell getValueVell(Table table, int row) {
        return table.getCellAt(1, row);
    }
}
