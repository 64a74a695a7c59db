/*
 * Holds the elements of one schematic read from a text file with one element per line, and paints
 * them. Loading dispatches on each line's first token to build a Part, Label, Connector,
 * VectorEntry, Text or DRectangle, or to set the title or model flag. Drawing first finds the bus
 * connectors, then lets each element paint itself while counting connector ends in a shared table,
 * and finally fills a dot wherever more than two ends meet. getBoundingRect unions the element
 * bounds for layout.
 */
package net.ralvazo.jdc.port.diagram;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;

import javax.swing.JScrollPane;

import net.ralvazo.jdc.JdcEditor;
import net.ralvazo.jdc.port.symbol.SymbolPin;

import org.jallerex.richDoc.view.DrawContext;
import org.jallerex.richDoc.view.IMeasureContext;
import org.jallerex.utils.geom.geom2d.Circle;
import org.jallerex.utils.geom.geom2d.IntPoint;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.metadata.Debug;
import org.jallerex.utils.metadata.TemporaryMethod;
import org.jallerex.utils.metadata.Test;
import org.jallerex.utils.swing.MyFrame;
import org.jallerex.utils.swing.MySwingUtils;

public class Diagram {
	private ArrayList<ISelectable> selectables = new ArrayList<ISelectable>();
	private String title;
	/** Set when the diagram file contains a "model" line */
	@SuppressWarnings("unused")
	private boolean model;
	public static Diagram load( File path ) throws IOException {
		Diagram diagram = new Diagram();
		BufferedReader reader = null;
		// A path that is not a regular file yields an empty diagram instead of an error.
		if( path.isFile() ) {
			try {
				reader = new BufferedReader( new FileReader( path ) );
				diagram.loadImpl(reader, path);
			} finally {
				// The reader is closed even when parsing throws.
				if( reader != null )
					reader.close();
			}
		}
		return diagram;
	}
	public String getTitle() {
		return title;
	}
	private void loadImpl( BufferedReader reader, File path ) throws IOException {
		String line;
		while( ( line = reader.readLine() ) != null ) {
			String[] tokens = StringUtils.splitQuotedTokens(line);
			if( tokens[0].equals("part") ) {
				// Only parts receive the diagram's path.
				selectables.add( Part.load(tokens, path) );
			} else if( tokens[0].equals("label") || tokens[0].equals("port") ) {
				selectables.add( Label.load(tokens) );
			} else if( tokens[0].equals("connector") ) {
				selectables.add( Connector.load(tokens) );
			} else if( tokens[0].equals("vectorentry") ) {
				selectables.add( VectorEntry.load(tokens) );
			} else
			if(tokens[0].equals("text") ) {
				selectables.add( Text.load(tokens) );
			} else if( tokens[0].equals("rectangle") ) {
				selectables.add( DRectangle.load(tokens) );
			} else if( tokens[0].equals("title") ) {
				// The title is the second token of its line.
				title = tokens[1];
			} else if( tokens[0].equals("model") ) {
				model = true;
			} else {
				// Any unknown keyword aborts the whole load with an unchecked exception, which
				// load does not catch.
				throw new RuntimeException( "unrecognized diagram element " + tokens[0] );
			}
		}
	}
	public ArrayList<ISelectable> getSelectables() {
		return selectables;
	}
	public void draw(DrawContext context, DiagramBoxView view) {
	    // Draw the elements, then mark points where more than two connector ends meet
		Hashtable<IntPoint, Integer> junctions = new Hashtable<IntPoint, Integer>();
		context.getGraphics().setColor(Color.BLACK);
		// Buses must be known before drawing, because each Connector picks its "bus" or
		// "connector" style from this set.
		HashSet<Connector> buses = collectBuses();
		for( ISelectable s : selectables )
			s.draw(context, view, junctions, buses);
		// The style falls back to 20 and black when the view sets no junction values.
		float junctionSize = view.getStyleValue("junctionSize", context, 20.0f);
		context.getGraphics().setColor(view.getStyleValue("junctionColor", context, Color.BLACK));
		// A count above 2 means three or more ends share a rounded point; a plain two-wire bend
		// gets no dot.
		for( IntPoint p : junctions.keySet() )
            if( junctions.get(p) > 2 )
                context.getGraphics().fill(new Circle(new Point(p), junctionSize).toAwt());
	}

	/**
	 * Separate connectors which belong to buses from regular connectors
	 * @return The set of bus connectors
	 */
	private HashSet<Connector> collectBuses() {
		HashSet<Connector> buses = new HashSet<Connector>();
		// Seed points: the start of each vector entry and the placed active point of each vector
		// pin of each part.
		HashSet<IntPoint> busPoints = new HashSet<IntPoint>();
		// Collect all bus points
		for( ISelectable s : selectables )
			if( s instanceof VectorEntry )
				busPoints.add(((VectorEntry)s).getStart().round());
			else if( s instanceof Part ) {
				Part part = (Part)s;
				for( SymbolPin pin : part.getSymbol().getPins() )
					if( pin.isVector() ) {
						// The pin point is placed like its part: mirrored by negating x, turned by
						// the rotation in quarter turns of PI/2, then moved by the part's
						// position.
						Point p = pin.getActivePoint();
						if( part.isMirrored() )
							p = p.scale(-1.0, 1.0);
						p = p.rotate(Math.PI * part.getRotation() / 2);
						busPoints.add(p.plus(part.getPosition()).round());
					}
			}
		
		// Collect all connectors that contact a bus point
		int prevSize = 0;
		// The loop repeats until a pass adds no point, so bus status spreads along chains: a
		// connector touching a bus point adds its far end, which can then capture the next
		// connector.
		while( prevSize != busPoints.size() ) {
			prevSize = busPoints.size();
			for( ISelectable s : selectables )
				if( s.getClass() == Connector.class ) {
					Connector c = (Connector)s;
					if( !buses.contains(c) && ( busPoints.contains(c.getStart().round()) || busPoints.contains(c.getEnd().round()) ) ) {
						buses.add(c);
						busPoints.add(c.getStart().round());
						busPoints.add(c.getEnd().round());
					}
				} 
		}
		return buses;
	}
	@Debug
	private void debugDraw( DrawContext context ) {
		context.getGraphics().setColor(new Color(255, 192, 192));
		// Fills element bounds in pink, then the visible tags of taggable elements in green, moved
		// by their owner's position.
		for( ISelectable s : selectables )
			context.getGraphics().fill(s.getBoundingRect(context).toAwt());
		context.getGraphics().setColor(new Color(192, 255, 192));
		for( ISelectable s : selectables )
			if( s instanceof ITaggable )
				for( Tag t : ( (ITaggable)s).getVisibleTags() )
					context.getGraphics().fill(t.getBoundingRect(context).move(((ITaggable)s).getPosition()).toAwt());
	}
	/**
	 * Null element bounds are skipped, and an empty diagram gives a 1 by 1 rectangle at the
	 * origin, so callers never get null.
	 */
	public Rectangle getBoundingRect(IMeasureContext context) {
		Rectangle rect = null;
		for( ISelectable s : selectables ) {
			Rectangle r = s.getBoundingRect(context);
			if( r != null )
				rect = rect != null ? rect.union(r) : r;
		}
		return rect != null ? rect : new Rectangle(0.0, 0.0, 1.0, 1.0);
	}
	
	private static final String TEST_PATH = "c:\\Program Files\\Ralvazo\\data\\PWR.prb";
	
	@Test @TemporaryMethod
	public static void main( String[] args ) {
		// Opens an editor on TEST_PATH inside an 800 by 800 window.
		MySwingUtils.initLookAndFeel();
	    MyFrame frame = new MyFrame();
	    frame.setSize(800, 800);
	    JdcEditor editor = new JdcEditor();
	    editor.setDocument(new File(TEST_PATH));
	    frame.getContentPane().add( new JScrollPane( editor ) );
	    
	    frame.makeMainWindow();
	    frame.setLocationRelativeTo(null);
	    frame.setVisible(true);
	}
}
