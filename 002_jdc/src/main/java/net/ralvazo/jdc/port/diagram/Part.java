/*
 * Places a library symbol in a diagram at a position, rotation and mirroring, with optional name
 * and value tags. load parses tokens and resolves the symbol through RalvazoFileDatabase,
 * substituting a BadSymbol when the lookup fails. Bounds and pin junctions both mirror first, then
 * rotate by quarter turns, then offset by the position. Tags are laid out relative to the position
 * without rotation.
 */
package net.ralvazo.jdc.port.diagram;

import java.io.File;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Hashtable;

import net.ralvazo.jdc.RalvazoFileDatabase;
import net.ralvazo.jdc.port.symbol.BadSymbol;
import net.ralvazo.jdc.port.symbol.Symbol;
import net.ralvazo.jdc.port.symbol.SymbolPin;

import org.jallerex.richDoc.view.DrawContext;
import org.jallerex.richDoc.view.IMeasureContext;
import org.jallerex.utils.geom.geom2d.IntPoint;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.lang.CollectionUtils;
import org.jallerex.utils.lang.StringUtils;

public class Part extends Selectable implements ITaggable
{
	private File path;
	private Tag value;
	private Tag name;
	private Point position;
	private int rotation;
	private boolean mirrored;
	private Symbol symbol;
	
	public Part(Symbol symbol, File path)
	{
		this.symbol = symbol;
		this.path = path;
	}
	
	public boolean isMirrored()
	{
		return mirrored;
	}
	
	public int getRotation()
	{
		return rotation;
	}

	public static Part load(String[] tokens, File path)
	{
		// Tokens 1 to 4 hold library, symbol name and position, and token 5 holds the rotation.
		// Fewer than 6 tokens throw.
		if(tokens.length<6)
			throw new RuntimeException();
		
		String library = StringUtils.removeTail(tokens[1], ".lbr");
		String symbolName = tokens[2];
		// The symbol is looked up by library name without its ".lbr" suffix, relative to the
		// folder of the diagram file.
		Symbol symbol = RalvazoFileDatabase.getInstance().findRalvazoSymbol(library, symbolName, path.getParentFile());
		if(symbol==null)
		{
			symbol = new BadSymbol(MessageFormat.format("Symbol not found: library {0}, symbol {1}.", library+".lbr", symbolName));
		}
		Part part = new Part(symbol, path);
		part.position = parsePoint(tokens, 3);
		
		int tags;
		
		// Lengths 7, 11 and 15 carry a separate mirror token at index 6, with tags from index 7.
		// For any other length, bit 4 of the rotation token marks mirroring and tags start at
		// index 6. A name needs 4 more tokens and a value 4 after that, otherwise Tag.load returns
		// null.
		if(tokens.length==7 || tokens.length==11 || tokens.length==15)
		{
			part.rotation = Integer.parseInt(tokens[5]) & 3;
			part.mirrored = "1".equals(tokens[6]);
			tags = 7;
		}
		else
		{
			part.rotation = Integer.parseInt(tokens[5]) & 3;
			part.mirrored = ((Integer.parseInt(tokens[5])) & 4)!=0;
			tags = 6;
		}
		
		part.name = Tag.load(tokens, tags);
		part.value = Tag.load(tokens, tags+4);
		
		// Symbols of type "0" keep their tags but hide them.
		if("0".equals(part.symbol.getRalvazoType()))
		{
			if(part.name!=null)
				part.name.setVisible(false);
			if(part.value!=null)
				part.value.setVisible(false);
		}
		
		return part;
	}

	@Override
	public Rectangle getBoundingRect(IMeasureContext context)
	{
		Rectangle border = symbol.getBorderWithPins();
		
		// Pin segments are joined in case they reach past the symbol border.
		for(SymbolPin pin : symbol.pins)
			border = border.union(new Rectangle(pin.getActivePoint(), pin.getPassivePoint()));
		
		if(mirrored)
			border = border.scale(-1, 1);
		// Mirroring flips x before the quarter-turn rotation about the origin, matching the order
		// used for the junction points in draw.
		border = border.rotateRectangle(Point.ZERO, rotation * Math.PI / 2);
		
		if(name!=null && name.isVisible())
			border = border.union(name.getBoundingRect(context));
		if(value!=null && value.isVisible())
			border = border.union(value.getBoundingRect(context));
		
		return border.move(position);
	}

	public void draw(DrawContext context, DiagramBoxView view, Hashtable<IntPoint, Integer> junctions, HashSet<Connector> buses)
	{
		context.getGraphics();
		
		configure(context, view, "pin");
		for(SymbolPin p : symbol.getPins())
		{
			// Vector pins take the "bus" style, all others the "pin" style.
			if(p.isVector())
				configure(context, view, "bus");
			else
				configure(context, view, "pin");
			p.draw(context.getGraphics(), position, rotation, mirrored);
		}
		
		for(SymbolPin pin : symbol.getPins())
		{
			// Each pin's active point is transformed like the bounds and counted once at its
			// rounded diagram position.
			Point p = pin.getActivePoint();
			if(mirrored)
				p = p.scale(-1,  1);
			p = p.rotate(rotation * Math.PI / 2);
			
			CollectionUtils.increment(junctions, p.plus(position).round());
		}
		
		configure(context, view, "part");
		symbol.drawBody(context.getGraphics(), position, rotation, mirrored);
		
		if(name!=null)
			name.draw(context, position);
		if(value!=null)
			value.draw(context, position);
	}

	@Override
	public Tag[] getVisibleTags()
	{
		if(name!=null && name.isVisible() && value!=null && value.isVisible())
			return new Tag[] {name, value};
		if(name!=null && name.isVisible())
			return new Tag[] {name};
		if(value!=null && value.isVisible())
			return new Tag[] {value};
		return new Tag[0];
	}
	
	@Override
	public Point getPosition()
	{
		return position;
	}

	public Symbol getSymbol()
	{
		return symbol;
	}
}
