/*
 * Wraps one ErrorManageable in a horizontal row: the component, a 5-pixel gap, then a label
 * showing its severity icon with its message as tooltip.
 */
package org.jallerex.utils.gui.error;

import java.awt.Component;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jallerex.utils.swing.MyDialog;

public class ErrorPanel extends JPanel {

	private JLabel label;

	private ErrorManageable managedComponent;

	public ErrorPanel(ErrorManageable component) {
		managedComponent = component;
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		// The component must also be a Component, or this cast throws.
		add((Component) component);
		add(MyDialog.createHorizontalStrut(5));
		add(label = new JLabel());
	}

	public String updateMessage() {
		String message = managedComponent.getMessage();
		// When there is no message, both the icon and the tooltip are cleared.
		label.setIcon(message != null ? ErrorLabel.getIcon(managedComponent.getSeverity()) : null);
		label.setToolTipText(message);
		return message;
	}

	public Severity getSeverity() {
		return managedComponent.getSeverity();
	}

	public String getMessage() {
		return managedComponent.getMessage();
	}

}
