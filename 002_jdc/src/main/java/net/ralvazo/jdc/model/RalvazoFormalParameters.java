/*
 * Shows a system's formal parameters as a table section whose rows come from the RALVAZO database
 * rather than from hand editing. getSymbolMap collects the parameters keyed by name in their
 * original order. createRow turns each one into a three-cell row: name and value, a fixed unit
 * cell, and the comment. The XML handler calls update() once the saved element has been read.
 */
package net.ralvazo.jdc.model;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;

import net.ralvazo.jdc.RalvazoDatabase;
import net.ralvazo.jdc.JdcEditor;
import net.ralvazo.jdc.port.docSystem.DocSystemImporter;

import org.jallerex.richDoc.io.imPort.latex.LatexDocumentParser;
import org.jallerex.richDoc.math.model.InlineMath;
import org.jallerex.richDoc.math.model.MathWord;
import org.jallerex.richDoc.model.Cell;
import org.jallerex.richDoc.model.ContentElement;
import org.jallerex.richDoc.model.DocumentBuildContext;
import org.jallerex.richDoc.model.IStyleElement;
import org.jallerex.richDoc.model.Paragraph;
import org.jallerex.richDoc.model.Section;
import org.jallerex.richDoc.model.Table;
import org.jallerex.utils.lang.StringNC;
import org.xml.sax.Attributes;

public class RalvazoFormalParameters extends RalvazoTableSection {
    public RalvazoFormalParameters() {
        super("formalParameters", "External Parameters");
        setTagName("formalParameters");
    }

    @Override
    public File getRalvazoDocumentPath() {
        // The key is the JdcEditor class name plus ".file"; RalvazoModuleParameters reads the same
        // key, so both must change together.
        return (File) getDocument().getUserData().get(JdcEditor.class.getName() + ".file");
    }

    /**
     * Extends Section.XmlHandler rather than RalvazoSection.XmlHandler, so no key or title
     * attributes are read; the no-argument constructor supplies both.
     */
    public static class XmlHandler extends Section.XmlHandler {
        public XmlHandler(DocumentBuildContext context, IStyleElement parent,
            String qName, Attributes attrs)
        {
            super(context, parent, qName, attrs);
        }

        protected ContentElement createElement(String tagName, String clazz, String id, String userId, Locale locale)
        {
            return new RalvazoFormalParameters();
        }

        /**
         * Rebuilds the rows from the RALVAZO file once the saved element has been fully read.
         */
        public void endElement(String tagName) {
            ((RalvazoFormalParameters)element).update();
        }
    }

    @Override
    protected Cell[] createRow(Table table, RalvazoDatabase.NamedSymbol s) {
        ArrayList<Cell> row = new ArrayList<Cell>();
        // The cast holds because getSymbolMap here only stores Secondary values. The LaTeX string
        // starts with "=" and has no left side; the name is filled in next.
        Paragraph valuePara = Paragraph.fromMarkup(LatexDocumentParser.parseFragment("$="+DocSystemImporter.convertExpression(((RalvazoDatabase.Secondary)s).getValue())+"$"));
        // Inserts the name as an mtext word of class code at position 0 inside the first inline
        // math, so it stands before "=" and never passes through the LaTeX parser. For a parameter
        // k the cell reads k = followed by the converted value.
        valuePara.getFirstGrandchildOfType(InlineMath.class).getChild(0).addChild(0, MathWord.createNew("mtext", "code", s.getName()));
        row.add(Cell.createNew(valuePara));
        // Every row gets the same "[-]" math in this cell, whatever the symbol.
        row.add(Cell.createNew(Paragraph.fromMarkup(LatexDocumentParser.parseFragment("$[-]$"))));
        row.add(Cell.createNew(s.getComment()));
        return row.toArray(new Cell[row.size()]);
    }

    @Override
    protected LinkedHashMap< StringNC, ? extends RalvazoDatabase.NamedSymbol > getSymbolMap(RalvazoDatabase.SystemInfo sysinfo) {
        LinkedHashMap<StringNC, RalvazoDatabase.Secondary> map = new LinkedHashMap<StringNC, RalvazoDatabase.Secondary>();
        // Putting an equal key again replaces the earlier value but keeps its first position in
        // the LinkedHashMap.
        for (RalvazoDatabase.Secondary s : sysinfo.getFormalParameters())
            map.put(new StringNC(s.getName()), s);
        return map;
    }

    /**
     * Builds the section with one empty table that has no rows yet.
     */
    public static RalvazoFormalParameters createRalvazoFormalParametersSection() {
        RalvazoFormalParameters retv = new RalvazoFormalParameters();
        Table t = Table.createNew(false);
        retv.addChild(t);
        return retv;
    }

    @Override
    protected Cell getValueVell(Table table, int row) {
        // Here the value shares column 0 with the name. In RalvazoSystemParameters it is in column
        // 1.
        return table.getCellAt(0, row);
    }
}
