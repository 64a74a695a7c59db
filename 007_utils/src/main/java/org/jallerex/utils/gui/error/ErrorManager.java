/*
 * Coordinates ErrorPanels and a single ErrorLabel. Each refresh updates every panel's icon and
 * tooltip, then shows the first non-null message, in panel creation order, in the label. Listeners
 * fire only when the label's text really changes.
 */
package org.jallerex.utils.gui.error;

import java.util.ArrayList;

import org.jallerex.utils.lang.BooleanGauge;

public class ErrorManager {
	ArrayList<ErrorPanel> panels = new ArrayList<ErrorPanel>();

	private ErrorLabel label;

	private ArrayList<StateChangedListener> listeners = new ArrayList<StateChangedListener>();

	public ErrorManager() {
	}

	public ErrorPanel createPanel(ErrorManageable component) {
		ErrorPanel panel = new ErrorPanel(component);
		panels.add(panel);
		return panel;
	}

	public ErrorLabel createLabel() {
		// Replaces any earlier label; only the latest one receives messages.
		return label = new ErrorLabel();
	}

	public void updateComponents() {
		BooleanGauge labelSet = new BooleanGauge(false);
		for (ErrorPanel panel : panels) {
			// Called for every panel, even after the label has its message, so each icon stays
			// current.
			String message = panel.updateMessage();
			if (message != null && label != null) {
				if (!labelSet.set()) {
					// only the first message found is shown in the label
					if (label.setErrorText(message, panel.getSeverity())) {
						fireStateChanged();
					}
				}
			}
		}
		// if after all that, we still haven't set the label new text, empty it
		if (!labelSet.getValue() && label != null) {
			if (label.setErrorText(null)) {
				fireStateChanged();
			}
		}
	}

	private void fireStateChanged() {
		for (StateChangedListener l : listeners) {
			l.stateChanged();
		}
	}

	public void addStateChangedListener(StateChangedListener l) {
		listeners.add(l);
	}

	public void removeStateChangedListener(StateChangedListener l) {
		listeners.remove(l);
	}

	/**
	 * Returns the first panel's message, which need not have the worst severity.
	 */
	public String getMessage() {
		for (ErrorPanel panel : panels) {
			String message = panel.getMessage();
			if (message != null) {
				return message;
			}
		}
		return null;
	}

	public Severity getSeverity() {
		Severity worst = Severity.NONE;
		for (ErrorPanel panel : panels) {
			Severity sev = panel.getSeverity();
			// Ordinal order ranks severity, so panels at WARNING and ERROR give ERROR.
			if (sev.ordinal() > worst.ordinal()) {
				worst = sev;
			}
		}
		return worst;
	}

}
