/*
 * Compound content element whose children are math boxes.
 */
package org.jallerex.richDoc.math.model;

import org.jallerex.richDoc.model.ICompoundContentElement;

public interface IMath extends ICompoundContentElement<IMathBox>
{
}
