/*
 * Places a diagram inside a drawing at a position and scale, and lazily loads its Diagram from the
 * edited document's path with the extension changed to "dia". The XmlHandler reads the x, y and
 * scale attributes back, and writeStartElementAttributes writes them out. updateDiagram loads the
 * file once and reports bad symbols or read errors through the document's custom notifications,
 * and update clears the cache and reloads. getCustomStyleTemplate declares the style keys the view
 * reads, such as junctionColor and junctionSize.
 */
package net.ralvazo.jdc.port.diagram;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.Locale;

import javax.swing.Icon;

import net.ralvazo.jdc.JdcEditor;
import net.ralvazo.jdc.model.RalvazoSection;
import net.ralvazo.jdc.port.symbol.BadSymbol;
import net.ralvazo.jdc.port.symbol.Symbol;

import org.jallerex.richDoc.drawing.model.Drawing;
import org.jallerex.richDoc.drawing.model.GeometryChangedListener;
import org.jallerex.richDoc.drawing.model.IDrawingElement;
import org.jallerex.richDoc.drawing.model.SnapPoint;
import org.jallerex.richDoc.model.ContentElement;
import org.jallerex.richDoc.model.Document;
import org.jallerex.richDoc.model.DocumentBuildContext;
import org.jallerex.richDoc.model.ICompoundContentElement;
import org.jallerex.richDoc.model.IStyleElement;
import org.jallerex.richDoc.model.Updateable;
import org.jallerex.richDoc.model.WriteXmlContext;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.style.StyleTemplateGroup;
import org.jallerex.richDoc.style.StyleTemplateItem;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IViewElement;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.geom.geom2d.Size;
import org.jallerex.utils.lang.PathUtils;
import org.jallerex.utils.lang.ResourceManager;
import org.xml.sax.Attributes;

public class DiagramBox extends ContentElement implements IDrawingElement, Updateable {
	private Point position = Point.ZERO;
	/**
	 * The size stays zero, making the bounding rectangle empty, until setSize is called.
	 */
	private Size size = Size.ZERO;
	private double scale = 1.0;
	/**
	 * Stays null until the first getDiagram or update.
	 */
	private Diagram diagram;
	public DiagramBox() {
		super("diagram");
	}
	
	public double getScale() {
		return scale;
	}
	
	public void setScale(double scale) {
		this.scale = scale;
	}
	
	public DiagramBox(String tagName, String clazz, String id) {
		super(tagName, clazz, id);
	}
	
	@Override
	public void writeXml( WriteXmlContext context ) {
		if( !RalvazoSection.richDocCompatMode( context ) )
			super.writeXml(context);
	}
	
	@Override
	protected void writeStartElementAttributes(WriteXmlContext context) {
		super.writeStartElementAttributes(context);
		// Only position and scale are saved; size is not written.
		context.getWriter().writeAttrs( new String[] {
				"x", Drawing.format(position.getX()),
				"y", Drawing.format(position.getY()),
				"scale", Drawing.format(scale)
		} );
	}
	
	/**
	 * Move the diagram box by the given offset
	 */
	public void move(Point offset) {
		// The position is replaced by the sum, e.g. (5, 5) moved by (1, -2) becomes (6, 3).
		position = position.plus(offset);
	}
	
	public boolean isLinkable() {
		return true;
	}
	
	public SnapPoint[] getSnapPoints() {
		return null;
	}
	
	/**
	 * Listener registration is ignored; the geometry listener methods keep no state.
	 */
	public void addChangedListener(GeometryChangedListener listener) {}
	public void removeChangedListener(GeometryChangedListener listener) {}
	
	public SnapPoint createSnapPoint(String type) {
		return null;
	}
	
	public Rectangle getBoundingRect() {
		// Scale applies to the size only; the position is used as is.
		return new Rectangle(position, size.scale(scale));
	}
	
	public Point getPosition() {
		return position;
	}
	
	public void setSize(Size size) {
		this.size = size;		
	}

	public IViewElement createView(ICompoundViewElement parent, IStyles styles) {
		return new DiagramBoxView(this, parent, styles);
	}

	public static class XmlHandler extends ContentElement.XmlHandlerBase {
		public XmlHandler( DocumentBuildContext context, IStyleElement parent, String tagName, Attributes attributes ) {
			super(context, tagName, attributes, (ICompoundContentElement)parent);
			DiagramBox box =  (DiagramBox)element;
			// The position is read only when x is present; otherwise it stays at zero.
			if( attributes.getValue("x") != null )
				box.position = Point.parsePoint(attributes);
			// A missing scale attribute keeps the default of 1.0.
			if( attributes.getValue("scale") != null )
				box.scale = Double.parseDouble(attributes.getValue("scale"));
			// ignore unknown attributes
		}
		protected ContentElement createElement( String tagName, String clazz, String id, String userId, Locale locale ) {
			return new DiagramBox( tagName, clazz, id );
		}
	}

	/**
	 * Loads the diagram from its file if necessary.
	 */
	private void updateDiagram() {
		if( diagram == null ) {
			Document doc = getDocument();
			// This is the same user data key RalvazoPlotBox uses to find the edited document's
			// file.
			File file = (File)(doc.getUserData().get( JdcEditor.class.getName() + ".file" ));
			try {
				// Diagram.load returns an empty diagram for a missing file, so only read errors
				// reach the catch.
				diagram = Diagram.load( PathUtils.changeExtension(file, "dia") );
				// Check symbols
				for( ISelectable s : diagram.getSelectables() )
					if( s instanceof Part ) {
						Symbol symbol = ((Part)s).getSymbol();
						if( symbol instanceof BadSymbol ) {
							// Each bad symbol fires its own notification, and loading continues.
							doc.fireCustomNotification(diagram, new Exception(((BadSymbol)symbol).getMessage()));
						}
					}
			} catch(IOException ex) {
				// An empty diagram is cached on failure, so the failed read is not repeated on
				// every access until update clears it.
				diagram = new Diagram();
				doc.fireCustomNotification(diagram, new Exception("Error during loading a diagram."));
				ex.printStackTrace();
			}
			fireChange();
		}
	}
	public void fireChange() {
		// Passes the change to the enclosing Drawing.
		getAncestorOfType( Drawing.class ).fireChange();
	}
	/**
	 * Returns the diagram of this DiagramBox, loading it if necessary
	 */
	public Diagram getDiagram() {
		updateDiagram();
		return diagram;
	}
	@Override
	public Icon getIcon() {
		return ResourceManager.getIcon("dia.png", JdcEditor.class);
	}
	
	public StyleTemplateGroup getCustomStyleTemplate() {
		StyleTemplateGroup root = new StyleTemplateGroup(null, null);
		StyleTemplateGroup groupDiagram = new StyleTemplateGroup(root, "diagram" );
		// Each prefix gets a Color and a LineWidth key, e.g. "bus" gives busColor and
		// busLineWidth.
		addPair(groupDiagram, "connector" );
		addPair(groupDiagram, "part" );
		addPair(groupDiagram, "pin" );
		addPair(groupDiagram, "bus" );
		addPair(groupDiagram, "entry" );
		// Junction parameters
		groupDiagram.add( new StyleTemplateItem( groupDiagram, "junctionColor", Color.class, false, null, Color.BLACK ) );
		groupDiagram.add( new StyleTemplateItem( groupDiagram, "junctionSize", Float.class, false, null, 20.0f ) );
		root.getChildren().add(groupDiagram);
		return root;
	}
	
	private void addPair(StyleTemplateGroup group, String prefix) {
		group.add( new StyleTemplateItem( group, prefix + "Color", Color.class, false, null, Color.BLACK ) );
		// The line width defaults to 0.01 in the unit "%".
		group.add( new StyleTemplateItem( group, prefix + "LineWidth", Float.class, false, "%", 0.01f ) );	
	}
	
	public void update() {
		// Clearing the cache first forces updateDiagram to reread the file before contents and
		// drawing are notified.
		diagram = null;
		updateDiagram();
		fireContentChanged();
		fireChange();
	}

}
