/*
 * A text field that reports an error while its text is empty or whitespace only.
 */
package org.jallerex.utils.gui.error;

public class RequiredTextField extends ETextField {

	public RequiredTextField() {
	}

	public RequiredTextField(String value) {
		super(value);
	}

	@Override
	public String getMessage() {
		if (getText().trim().length() == 0) {
			return "This field is required";
		}
		return null;
	}
}
