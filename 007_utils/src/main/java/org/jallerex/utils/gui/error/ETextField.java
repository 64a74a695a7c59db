package org.jallerex.utils.gui.error;

import org.jallerex.utils.swing.MyTextField;

/**
 * Derives severity from the message alone: any non-null message is an ERROR, never a warning or
 * info.
 */
public abstract class ETextField extends MyTextField implements ErrorManageable {

	public ETextField(String value) {
		super(value);
	}

	public ETextField() {
	}

	@Override
	public Severity getSeverity() {
		return getMessage() != null ? Severity.ERROR : Severity.NONE;
	}
}
