/*
 * Lets each line or fill style report whether it needs DefineShape3 output.
 */
package org.jallerex.richDoc.io.export.swf;

public interface SwfStyle {
	boolean needsShape3();
}
