/*
 * Combines the drawing element and compound content contracts for containers of C children.
 */
package org.jallerex.richDoc.drawing.model;

import org.jallerex.richDoc.model.ICompoundContentElement;
import org.jallerex.richDoc.model.IContentElement;

public interface ICompoundDrawingElement<C extends IContentElement> extends IDrawingElement, ICompoundContentElement<C> {
}
