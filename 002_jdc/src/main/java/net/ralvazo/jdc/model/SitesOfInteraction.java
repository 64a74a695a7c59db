/*
 * A table of interaction sites in which each row holds a name, a math dots operator and a
 * description. addNewSite appends one such row, and addRow puts the dots into column 1 of the row
 * it adds. createSitesSection wraps a table with one default site in a "sites" RalvazoSection. In
 * compat mode the table is written with the plain "table" tag.
 */
package net.ralvazo.jdc.model;

import java.util.Locale;

import org.jallerex.richDoc.model.Cell;
import org.jallerex.richDoc.model.ContentElement;
import org.jallerex.richDoc.model.DocumentBuildContext;
import org.jallerex.richDoc.model.IStyleElement;
import org.jallerex.richDoc.model.Paragraph;
import org.jallerex.richDoc.model.Section;
import org.jallerex.richDoc.model.Table;
import org.jallerex.richDoc.model.WriteXmlContext;
import org.jallerex.utils.geom.geom2d.IntPoint;
import org.xml.sax.Attributes;

public class SitesOfInteraction extends Table {
	public SitesOfInteraction() {
		super("sites",null,null);
	}

	@Override
	protected String getXmlTagName(WriteXmlContext ctx) {
		if (RalvazoSection.richDocCompatMode(ctx))
			return "table";
		else
			return super.getXmlTagName(ctx);
	}

	public SitesOfInteraction(String tagName, String clazz, String title) {
		super(tagName, clazz, title);
	}

	static public class XmlHandler extends Table.XmlHandler {
		public XmlHandler(DocumentBuildContext builder, IStyleElement parent, String name, Attributes attrs) {
			super(builder, parent, name, attrs);
		}

		protected ContentElement createElement(String tagName, String clazz, 
				String title, String comment, Locale lang)
		{
			return new SitesOfInteraction(tagName, clazz, title);
		}
	}



	public void addNewSite() {
		addNewSite("A","");
	}
	public void addNewSite(String name,String desc) {
		addNewSite(Paragraph.createNormalParagraph(name), Paragraph.createNormalParagraph(desc));
	}
	/**
	 * The new row index equals the current row count, so cells go below the last row.
	 */
	public void addNewSite(Paragraph name,Paragraph desc) {
		int row = getRows();
		addCell(0,row,Cell.createNew(name));
		addCell(1,row,Cell.createNew(dots()));
		addCell(2,row,Cell.createNew(desc));
	}
	private Paragraph dots() {
		return Paragraph.fromMarkup(
				"<math><op text=\"dots\"/></math>");
	}
	/**
	 * The inherited row is created first, and then its column-1 content is replaced with dots.
	 */
	@Override
	public void addRow() {
		int row = getRows();
		super.addRow();
		Cell cell = getCellAt(new IntPoint(1,row));
		cell.removeAllChildren();
		cell.addChild(dots());
	}
	/**
	 * The initial site is named "A" and has an empty description.
	 */
	static public Section createSitesSection() {
		Section sec = new RalvazoSection("sites",null);
		SitesOfInteraction sites = new SitesOfInteraction();
		sites.addNewSite();
		sec.addChild(sites);
		return sec;
	}
}
