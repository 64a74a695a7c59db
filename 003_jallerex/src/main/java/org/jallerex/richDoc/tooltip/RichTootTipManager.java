/*
 * Declares an empty class with no fields, methods or constructors.
 */
package org.jallerex.richDoc.tooltip;

public class RichTootTipManager {

}
