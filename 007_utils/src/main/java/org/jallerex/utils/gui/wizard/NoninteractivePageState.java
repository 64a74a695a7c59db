package org.jallerex.utils.gui.wizard;

/**
 * WizardPanel.enableButtons derives Back and Next from this state.
 */
public enum NoninteractivePageState {
	/**
	 * Page is doing the actual work
	 */
	WORKING,

	/**
	 * Page finished the work successfully
	 */
	SUCCESS,

	/**
	 * Page encountered an error
	 */
	FAILURE
}
