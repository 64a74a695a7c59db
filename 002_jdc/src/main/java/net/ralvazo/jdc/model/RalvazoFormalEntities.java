/*
 * A table section titled "Interface" that lists the formal entities from the model database's
 * system info. Its two overridden hooks supply the symbol map and turn each symbol into a row of
 * three cells: the name in code style, a fixed LaTeX-parsed "$[-]$" cell and the symbol's comment.
 * The XmlHandler calls update when the element's end tag is read, after its children have been
 * built.
 */
package net.ralvazo.jdc.model;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;

import net.ralvazo.jdc.RalvazoDatabase;
import net.ralvazo.jdc.JdcEditor;

import org.jallerex.richDoc.io.imPort.latex.LatexDocumentParser;
import org.jallerex.richDoc.model.Cell;
import org.jallerex.richDoc.model.ContentElement;
import org.jallerex.richDoc.model.DocumentBuildContext;
import org.jallerex.richDoc.model.IStyleElement;
import org.jallerex.richDoc.model.Paragraph;
import org.jallerex.richDoc.model.Section;
import org.jallerex.richDoc.model.Table;
import org.jallerex.richDoc.model.Updateable;
import org.jallerex.utils.lang.StringNC;
import org.xml.sax.Attributes;

public class RalvazoFormalEntities extends RalvazoTableSection implements
		Updateable {

	public RalvazoFormalEntities() {
		// Section name "formalEntities" with title "Interface"; the tag name is set to match.
		super("formalEntities", "Interface");
		setTagName("formalEntities");
	}

	/**
	 * Reads the same user-data key as RalvazoData, so both follow the editor's current file.
	 */
	@Override
	public File getRalvazoDocumentPath() {
		return (File) getDocument().getUserData().get(
				JdcEditor.class.getName() + ".file");
	}

	public static class XmlHandler extends
			Section.XmlHandler {
		public XmlHandler(DocumentBuildContext context, IStyleElement parent,
				String tagName, Attributes attributes) {
			super(context, parent, tagName, attributes);
		}

		protected ContentElement createElement(String tagName, String clazz,
				String id, String userId, Locale locale) {
			return new RalvazoFormalEntities();
		}

		/**
		 * update runs only after the section's children, including its table, have been read.
		 */
		public void endElement(String tagName) {
			((RalvazoFormalEntities) element).update();
		}

	}

	@Override
	protected Cell[] createRow(Table table, RalvazoDatabase.NamedSymbol s) {
		ArrayList<Cell> row = new ArrayList<Cell>();
		row.add(Cell.createNew(Paragraph.fromMarkup("<code>" + s.getName()
				+ "</code>")));
		// The middle cell shows the same parsed "$[-]$" fragment for every symbol.
		row.add(Cell.createNew(Paragraph.fromMarkup(LatexDocumentParser
				.parseFragment("$[-]$"))));
		row.add(Cell.createNew(s.getComment()));
		return row.toArray(new Cell[row.size()]);
	}

	@Override
	protected LinkedHashMap<StringNC, ? extends RalvazoDatabase.NamedSymbol> getSymbolMap(
			RalvazoDatabase.SystemInfo sysinfo) {
		return sysinfo.getFormalEntities();
	}

	/**
	 * The table starts empty; rows are added only when update runs.
	 */
	public static RalvazoFormalEntities createRalvazoFormalEntitiesSection() {
		RalvazoFormalEntities entities = new RalvazoFormalEntities();
		Table table = Table.createNew(false);
		entities.addChild(table);
		return entities;
	}
}
