/*
 * Joins IMathBox and ICompoundContentElement for math boxes that hold children of type C.
 */
package org.jallerex.richDoc.math.model;

import org.jallerex.richDoc.model.ICompoundContentElement;
import org.jallerex.richDoc.model.IContentElement;

public interface ICompoundMathBox<C extends IContentElement> extends IMathBox, ICompoundContentElement<C>
{
}
