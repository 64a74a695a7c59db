/*
 * Numbered math element that computes its local number from a StructuredCounter and accepts a
 * decorated number set from outside.
 */
package org.jallerex.richDoc.math.model;

import org.jallerex.richDoc.model.INumberedElement;
import org.jallerex.richDoc.model.StructuredCounter;

public interface IDisplayedMathStructure extends INumberedElement
{
	public String getLocalNumber(StructuredCounter counter);

	public void setDecoratedNumber(String decoratedNumber);

	@Override
	public String getExistingDecoratedNumber();
}
