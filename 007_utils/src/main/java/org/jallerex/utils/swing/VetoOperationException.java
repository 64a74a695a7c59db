/*
 * Checked exception that adds nothing beyond Exception itself.
 */
package org.jallerex.utils.swing;

public class VetoOperationException extends Exception {

}
