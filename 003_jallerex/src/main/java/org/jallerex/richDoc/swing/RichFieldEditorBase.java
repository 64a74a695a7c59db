package org.jallerex.richDoc.swing;

import org.jallerex.richDoc.RichField;

/**
 * Base class for editable rich field cell editors.
 *
 */
public abstract class RichFieldEditorBase extends RichField {
	public RichFieldEditorBase() {
		// Every editor subclass passes true to the RichField constructor.
		super(true);
	}
}
