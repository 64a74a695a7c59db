/*
 * A drawing-document element that places a library symbol at a position; XML holds only the
 * library name, the symbol name and the coordinates, and the Symbol is looked up lazily.
 * XmlHandler reads those attributes, and writeStartElementAttributes writes them back. getSymbol
 * resolves the symbol through RalvazoFileDatabase relative to the directory of the document's
 * file, caches it, and notifies the parent Drawing. size is not stored in XML; it stays ZERO until
 * SymbolBoxView sets it while measuring.
 */
package net.ralvazo.jdc.port.symbol;

import java.io.File;
import java.util.Locale;

import net.ralvazo.jdc.RalvazoFileDatabase;
import net.ralvazo.jdc.JdcEditor;
import net.ralvazo.jdc.model.RalvazoSection;

import org.jallerex.richDoc.drawing.model.Drawing;
import org.jallerex.richDoc.drawing.model.GeometryChangedListener;
import org.jallerex.richDoc.drawing.model.IDrawingElement;
import org.jallerex.richDoc.drawing.model.SnapPoint;
import org.jallerex.richDoc.model.ContentElement;
import org.jallerex.richDoc.model.Document;
import org.jallerex.richDoc.model.DocumentBuildContext;
import org.jallerex.richDoc.model.ICompoundContentElement;
import org.jallerex.richDoc.model.IStyleElement;
import org.jallerex.richDoc.model.WriteXmlContext;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IViewElement;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.geom.geom2d.Size;
import org.xml.sax.Attributes;

public class SymbolBox extends ContentElement implements IDrawingElement {

	private Point position = Point.ZERO;
	private Size size = Size.ZERO;
	private Symbol symbol;
	private String libraryName;
	private String symbolName;
	
	public SymbolBox() {
		super("symbol");
	}

	public SymbolBox(String tagName, String clazz, String id) {
		super(tagName, clazz, id);
	}
	
	@Override
	public void writeXml(WriteXmlContext context) {
		// In compatibility mode nothing is written, so the box is left out of that output
		// entirely.
		if (!RalvazoSection.richDocCompatMode(context))
			super.writeXml(context);
	}

	public void move(Point offset) {
		position = position.plus(offset);
	}

	public boolean isLinkable() {
		return true;
	}

	/**
	 * Returns null rather than an empty array; the box offers no snap points, and the listener
	 * methods below register nothing.
	 */
	public SnapPoint[] getSnapPoints() {
		return null;
	}

	public void addChangedListener(GeometryChangedListener listener) {
	}

	public void removeChangedListener(GeometryChangedListener listener) {
	}

	public SnapPoint createSnapPoint(String type) {	
		return null;
	}

	/**
	 * Before the view has measured the box, size is ZERO and this rectangle collapses to the
	 * position.
	 */
	public Rectangle getBoundingRect() {
		return new Rectangle(position, size);
	}

	public IViewElement createView(ICompoundViewElement parent, IStyles styles) {
		return new SymbolBoxView(this, parent, styles);
	}

	public Point getPosition() {
		return position;
	}

	public Size getSize() {
		return size;
	}

	public void setSize(Size size) {
		this.size = size;
	}

	public static class XmlHandler extends XmlHandlerBase {
		public XmlHandler(DocumentBuildContext context, IStyleElement parent, String tagName, Attributes attributes) {
			super(context, tagName, attributes, (ICompoundContentElement)parent);
			SymbolBox box = (SymbolBox)element;
			box.libraryName = attributes.getValue("library");
			box.symbolName = attributes.getValue("symbol");			
			// Position comes from the same x and y attributes that writeStartElementAttributes
			// writes.
			box.position = Point.parsePoint(attributes);
		}

		@Override
		protected ContentElement createElement(String tagName, String clazz, String id, String userId, Locale locale) {
			return new SymbolBox(tagName, clazz, id);
		}
	}

	@Override
	protected void writeStartElementAttributes(WriteXmlContext context) {
		super.writeStartElementAttributes(context);
		context.getWriter().writeAttributeString("library", libraryName);
		context.getWriter().writeAttributeString("symbol", symbolName);
		// Only the position is written; size is rebuilt from the symbol on the next measure.
		context.getWriter().writeAttrs(new String[] {"x", Drawing.format(position.getX()), 
				"y", Drawing.format(position.getY())});
	}

	private void updateSymbol() {
		// Looks the symbol up only while the cache is empty, so a lookup that returns null is
		// repeated on every call. The document's user data must hold a File under the JdcEditor
		// class name plus ".file"; the library is searched relative to that file's directory.
		if (symbol == null) {
			Document doc = getDocument();
			File file = (File)doc.getUserData().get(JdcEditor.class.getName() + ".file");
			symbol = RalvazoFileDatabase.getInstance().findRalvazoSymbol(libraryName, symbolName, file.getParentFile());
			// Notifies the drawing once the symbol has been resolved, so that it can be laid out
			// again.
			fireChange();
		}
	}
	
	public void fireChange() {
		// Symbol box should be child of Drawing
		ICompoundContentElement parent = getContentParent();
		// Outside a Drawing the change is not passed on.
		if (parent instanceof Drawing) {
			((Drawing)parent).fireChange();
		}
	}

	public Symbol getSymbol() {
		updateSymbol();
		return symbol;
	}

	public static SymbolBox createNew(String libraryName, String symbolName) {
		SymbolBox box = new SymbolBox();
		box.libraryName = libraryName;
		box.symbolName = symbolName;
		return box;
	}

	/**
	 * Pre-fills the cache so getSymbol never searches the database; the symbol must already belong
	 * to a library.
	 */
	public static SymbolBox createNew(Symbol symbol) {
		SymbolBox box = new SymbolBox();
		box.symbol = symbol;
		box.libraryName = symbol.getLibrary().getName();
		box.symbolName = symbol.getName();
		return box;
	}
}
