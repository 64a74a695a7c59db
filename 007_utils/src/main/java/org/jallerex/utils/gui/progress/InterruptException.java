/*
 * Unchecked, so methods may throw it without declaring it.
 */
package org.jallerex.utils.gui.progress;

public class InterruptException extends RuntimeException {
}
