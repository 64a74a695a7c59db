/*
 * Contract for views of inline content placed on lines, with a line index, caret positions at both
 * ends, a baseline ascent for aligning on the line, and a pre-layout measuring step.
 */
package org.jallerex.richDoc.view;

import org.jallerex.richDoc.model.IInlineElement;

public interface IInlineViewElement extends IViewElement
{
	public void setLineIndex(int index);

	public int getLineIndex();

	public IInlineElement getModel();

	public boolean isEmpty();

	public Caret firstCaret();

	public Caret lastCaret();

	public double getBaselineAscent();

	public void preLayout(IMeasureContext context);
}
