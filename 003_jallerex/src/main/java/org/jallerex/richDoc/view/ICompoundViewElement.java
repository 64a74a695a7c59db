/*
 * Contract for view elements that contain child views. It is iterable over its children and
 * supports insertion, removal and index lookup, and it tracks the compound content element it
 * shows. It also maps model style elements to view style elements and draws either whole or only
 * chosen parts through a coordinate transformer.
 */
package org.jallerex.richDoc.view;

import java.util.List;
import java.util.Set;

import org.jallerex.richDoc.model.ICompoundContentElement;
import org.jallerex.richDoc.model.IStyleElement;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.utils.geom.geom2d.Point;

public interface ICompoundViewElement<C extends IViewElement> extends IViewElement,
		Iterable<C>
{
	public List< ? extends C> getChildren();

	public void addChild(int index, C child);

	public void addChild(C child);

	public int indexOf(C child);

	public int getChildCount();

	public C getChild(int index);

	public C removeChild(int index);

	public IViewStyleElement getViewStyleElement(IStyleElement source,
			IStyles styles) throws Exception;

	public ICompoundContentElement getModel();

	public boolean needsDrawing(IMeasureContext context);

	public void drawParts(Point location, Set<IViewElement> parts,
			CoordinateTransformer transformer, DrawContext context);
}
