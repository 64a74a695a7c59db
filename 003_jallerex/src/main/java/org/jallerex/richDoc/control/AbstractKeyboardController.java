/*
 * Base for handlers of a single key stroke. A subclass receives caret, stroke and context at
 * construction and implements process, which acts on them and returns a Selection.
 */
package org.jallerex.richDoc.control;

import org.jallerex.richDoc.view.ActionContext;
import org.jallerex.richDoc.view.Caret;
import org.jallerex.richDoc.view.Selection;

public abstract class AbstractKeyboardController
{
	protected Caret caret;
	protected KeyStroke stroke;
	protected ActionContext context;

	public AbstractKeyboardController(Caret caret, KeyStroke stroke, ActionContext context)
	{
		this.caret = caret;
		this.stroke = stroke;
		this.context = context;
	}
	
	public abstract Selection process();
}
