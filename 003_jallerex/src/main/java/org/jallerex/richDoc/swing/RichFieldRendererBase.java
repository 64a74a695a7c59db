package org.jallerex.richDoc.swing;

import org.jallerex.richDoc.RichField;

/**
 * Base class for read-only rich field cell renderers. They paint their background, so a selected
 * cell shows its colour.
 */
public abstract class RichFieldRendererBase extends RichField {
	public RichFieldRendererBase() {
		super(false);
		setOpaque(true);
	}

	/**
	 * Prefix of the UIManager keys for font and colours.
	 */
	protected String uiName() {
		return "Label";
	}

	@Override
	protected String getUIName() {
		return uiName();
	}
}
